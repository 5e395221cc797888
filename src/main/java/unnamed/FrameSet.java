/*
 * Loads a sprite description from a binary stream and draws its animations as pieces cut from one
 * sheet image; load must run and sheet must be set before drawing. pieceRects holds each piece's
 * source x, y, width and height. Each animation lists four shorts per piece: piece index, flip
 * flags, x offset and y offset. drawAnimation places and mirrors every piece, and drawPiece draws
 * it through a clip or through a Renderer, then restores the caller's clip.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameSet {
    public short[] pieceRects;
    public short[][] animations;

    public short[] frameBounds;

    public short[] frameAnchors;

    public short[][] frameIndices;
    public short[] frameCounts;
    public short[] pieceOffsets;

    public Image sheet;
    public int type;
    /**
     * Clip window applied to every piece, given as origin, width and height; the defaults are a
     * 4000 by 4000 window at 0,0.
     */
    public short clipOriginX = 0;
    public short clipOriginY = 0;
    public short clipWidth = 4000;
    public short clipHeight = 4000;

    /**
     * Working clip origin, reset to clipOrigin at the start of each drawAnimation.
     */
    public short curClipX = clipOriginX;
    public short curClipY = clipOriginY;

    public FrameSet() {
    }

    /**
     * Reads big-endian fields in fixed file order: a header of which only type is kept, then
     * pieces, animations, four bounds and four anchors per animation, frames, one dropped byte per
     * frame, and four offsets per frame.
     */
    public final void load(DataInputStream stream) throws Exception {
        stream.readShort();
        type = stream.readShort();
        stream.readInt();
        stream.readUTF();

        pieceRects = new short[stream.readShort() * 4];
        readShorts(stream, pieceRects, 0, pieceRects.length);

        short animCount = stream.readShort();
        animations = new short[animCount][];
        for (int i = 0; i < animCount; i++) {
            int pieceCount = stream.readUnsignedShort();
            animations[i] = new short[pieceCount * 4];
            readShorts(stream, animations[i], 0, animations[i].length);
        }

        frameBounds = new short[animCount * 4];
        readShorts(stream, frameBounds, 0, frameBounds.length);

        frameAnchors = new short[animCount * 4];
        readShorts(stream, frameAnchors, 0, frameAnchors.length);

        int frameCount = stream.readUnsignedShort();
        frameCounts = new short[frameCount];
        frameIndices = new short[frameCount][];
        pieceOffsets = new short[frameCount * 4];

        for (int i = 0; i < frameCount; i++) {
            int pieceCount = stream.readUnsignedShort();
            frameCounts[i] = (short) pieceCount;
            // Two shorts per piece; frameCounts keeps the piece count for the bounds checks in
            // getFrameIndex.
            frameIndices[i] = new short[pieceCount * 2];
            readShorts(stream, frameIndices[i], 0, frameIndices[i].length);
        }
        readBytes(stream, frameCount);
        readShorts(stream, pieceOffsets, 0, pieceOffsets.length);
    }

    /**
     * Returns the first short of the piece's pair, read unsigned, or -1 when frame or piece is out
     * of range; piece 2 reads element 4.
     */
    public final int getFrameIndex(int frame, int piece) {
        if (frame < 0 || frame >= frameCounts.length) {
            return -1;
        }
        if (piece < 0 || piece >= frameCounts[frame]) {
            return -1;
        }
        return frameIndices[frame][piece << 1] & 0xFFFF;
    }

    /**
     * Returns {top, bottom} over the animation's pieces from each y offset and source height.
     * Pieces at y -10 with height 8 and at y 0 with height 12 give {-10, 12}; an animation with no
     * pieces gives {0, 0}.
     */
    public final int[] getVerticalExtent(int animIndex) {
        int[] result = new int[2];
        short[] data = animations[animIndex];
        int top = 0;
        int bottom = 0;

        for (int i = 0; i < data.length; i += 4) {
            int pieceIdx = (data[i] & 0xFFFF) << 2;
            int pieceHeight = pieceRects[pieceIdx + 3];
            int posY = data[i + 3];

            if (i == 0) {
                top = posY;
                bottom = posY + pieceHeight;
            } else {
                if (top > posY) {
                    top = posY;
                }
                if (bottom < posY + pieceHeight) {
                    bottom = posY + pieceHeight;
                }
            }
        }

        result[0] = top;
        result[1] = bottom;
        return result;
    }

    public final void drawAnimation(Graphics g, int x, int y, boolean flipX, boolean flipY, int animIndex) {
        short[] data = animations[animIndex];
        curClipX = clipOriginX;
        curClipY = clipOriginY;

        for (int i = 0; i < data.length; i += 4) {
            int pieceIdx = (data[i] & 0xFFFF) << 2;
            int flags = data[i + 1] & 0xFFFF;

            short srcX = pieceRects[pieceIdx];
            short srcY = pieceRects[pieceIdx + 1];
            short srcW = pieceRects[pieceIdx + 2];
            short srcH = pieceRects[pieceIdx + 3];

            // A piece is mirrored when the whole-animation flip and its own flag bit disagree: bit
            // 0 is horizontal, bit 1 vertical.
            boolean flipPieceX = flipX ^ (flags & 1) != 0;
            boolean flipPieceY = flipY ^ (flags & 2) != 0;

            int drawX = x;
            int drawY = y;

            if (flipX) {
                drawX -= data[i + 2];
            } else {
                drawX += data[i + 2];
            }

            if (flipY) {
                drawY -= data[i + 3];
            } else {
                drawY += data[i + 3];
            }

            // A mirrored piece extends back from its anchor. With x 50, offset 10, width 8 and
            // flipX, drawX is 40 and the piece spans 32 to 40, the mirror of 60 to 68.
            int offX = drawX - (flipPieceX ? srcW : 0);
            int offY = drawY - (flipPieceY ? srcH : 0);

            int modeFlag = flipBits(flipPieceX, flipPieceY);
            drawPiece(g, srcX, srcY, srcW, srcH, modeFlag, offX, offY);
        }
    }

    // maps the flip flags to the draw mode used by drawPiece
    private static int flipBits(boolean h, boolean v) {
        if (!h && !v) {
            return 0;
        }
        if (h && !v) {
            return 2;
        }
        if (!h && v) {
            return 1;
        }
        return 3;
    }

    private void drawPiece(Graphics g, int srcX, int srcY, int srcW, int srcH, int modeFlag, int x, int y) {
        if (g == null) {
            return;
        }

        int savedClipX = g.getClipX();
        int savedClipY = g.getClipY();
        int savedClipW = g.getClipWidth();
        int savedClipH = g.getClipHeight();

        int cx, cy, cw, ch;

        // Unflipped pieces clip to the overlap of the piece and the window, then draw the whole
        // sheet shifted by the source position, so only the piece shows through.
        if (modeFlag == 0) {
            cx = Math.max(x, curClipX);
            cy = Math.max(y, curClipY);
            int cx2 = Math.min(x + srcW, curClipX + clipWidth);
            int cy2 = Math.min(y + srcH, curClipY + clipHeight);
            cw = cx2 - cx;
            ch = cy2 - cy;
        } else {
            // Flipped pieces clip only to the window, and the renderer's source rectangle limits
            // the drawing.
            cx = curClipX;
            cy = curClipY;
            cw = clipWidth;
            ch = clipHeight;
        }

        Renderer r = RendererFactory.getRenderer(g);
        g.setClip(cx, cy, cw, ch);

        switch (modeFlag) {
            case 0:
                g.drawImage(sheet, x - srcX, y - srcY, 0);
                break;
            case 1:
                r.setSourceRect(srcX, srcY, srcW, srcH);
                r.drawImage(sheet, x, y, 16384);
                break;
            case 2:
                r.setSourceRect(srcX, srcY, srcW, srcH);
                r.drawImage(sheet, x, y, 8192);
                break;
            case 3:
                r.setSourceRect(srcX, srcY, srcW, srcH);
                r.drawImage(sheet, x, y, 180);
                break;
        }

        // Restores the caller's clip so a piece's clip does not leak into later drawing.
        g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
    }

    private static byte[] readBytes(DataInputStream stream, int len) throws Exception {
        byte[] bytes = new byte[len];
        stream.readFully(bytes, 0, bytes.length);
        return bytes;
    }

    /**
     * Fills count shorts from offset onward; a stream that ends early raises DataInputStream's
     * EOFException.
     */
    private static void readShorts(DataInputStream stream, short[] array, int offset, int count) throws Exception {
        for (int i = 0; i < count; i++) {
            array[i + offset] = stream.readShort();
        }
    }
}
