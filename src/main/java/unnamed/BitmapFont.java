package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font read from a .ssf file (big endian, DataInputStream):
 * <pre>
 * short ascent, short descent, short lineSpacing
 * int   colour (0xRRGGBB)
 * short glyph count, then per glyph (sorted by char, must include '?'):
 *   char code, byte advance (includes 1 px spacing), byte width (0..8),
 *   ascent + descent bytes, one per row, bit 0x80 = leftmost pixel
 * </pre>
 * lineHeight = ascent + descent - lineSpacing, so the line pitch is
 * always ascent + descent.
 */
public final class BitmapFont {
    public int ascent;
    public int descent;
    public int lineHeight;
    public int lineSpacing;

    // glyph image and advance width, indexed by char code
    private Image[] images;
    private byte[] advances;

    // clip rectangle for the one-line drawString
    private boolean clip;
    private int clipX;
    private int clipY;
    private int clipW;
    private int clipH;

    public BitmapFont(DataInputStream in, int[][] unused) throws IOException {
        ascent = in.readShort();
        descent = in.readShort();
        lineSpacing = in.readShort();
        lineHeight = ascent + descent - lineSpacing;
        int colour = 0xFF000000 | in.readInt();
        int count = in.readShort();
        int h = ascent + descent;
        char[] codes = new char[count];
        byte[] adv = new byte[count];
        Image[] img = new Image[count];
        int[] argb = new int[8 * h];
        int q = 0;
        for (int i = 0; i < count; i++) {
            codes[i] = in.readChar();
            adv[i] = in.readByte();
            int w = in.readByte();
            for (int y = 0; y < h; y++) {
                int mask = in.readUnsignedByte();
                for (int x = 0; x < w; x++) {
                    argb[y * w + x] = (mask & (0x80 >> x)) != 0 ? colour : 0;
                }
            }
            if (w > 0) {
                img[i] = Image.createRGBImage(argb, w, h, true);
            }
            if (codes[i] == '?') {
                q = i;
            }
        }
        // chars missing from the file are drawn as '?'
        int size = codes[count - 1] + 1;
        images = new Image[size];
        advances = new byte[size];
        for (int c = 0; c < size; c++) {
            images[c] = img[q];
            advances[c] = adv[q];
        }
        for (int i = 0; i < count; i++) {
            images[codes[i]] = img[i];
            advances[codes[i]] = adv[i];
        }
    }

    /** Index of the glyph used for c. */
    private int glyph(char c) {
        return c < advances.length ? c : '?';
    }

    /** Draws text[start..end) at (x, y) if g is not null; returns its width. */
    private int run(Graphics g, char[] text, int start, int end, int x, int y) {
        int px = x;
        for (int i = start; i < end; i++) {
            int c = glyph(text[i]);
            if (g != null && images[c] != null) {
                g.drawImage(images[c], px, y, Graphics.TOP | Graphics.LEFT);
            }
            px += advances[c];
        }
        return px - x;
    }

    public final int measure(char[] chars) {
        return run(null, chars, 0, chars.length, 0, 0);
    }

    /** Word-wraps text to width; returns {start, end} pairs (end exclusive). */
    public final short[][] wrapText(String text, int width) {
        Vector lines = new Vector();
        int n = text.length();
        int start = 0;
        while (start < n) {
            int i = start;
            int lineW = 0;
            int space = -1;
            char c = 0;
            // take characters while they fit (at least one per line)
            while (i < n && (c = text.charAt(i)) != '\n') {
                int cw = advances[glyph(c)];
                if (lineW + cw > width && i > start) {
                    break;
                }
                if (c == ' ') {
                    space = i;
                }
                lineW += cw;
                i++;
            }
            int end = i;
            int next = i + 1;
            if (i < n && c != '\n') {
                // wrap at the last space, or inside a too long word
                if (c != ' ' && space > start) {
                    end = space;
                }
                next = end;
                while (end > start && text.charAt(end - 1) == ' ') {
                    end--;
                }
                while (next < n && text.charAt(next) == ' ') {
                    next++;
                }
                if (next < n && text.charAt(next) == '\n') {
                    next++;
                }
            }
            lines.addElement(new short[] {(short) start, (short) end});
            start = next;
        }
        short[][] result = new short[lines.size()][];
        lines.copyInto(result);
        return result;
    }

    /** Draws wrapped lines firstLine.. of text, one per ascent + descent, clipped to the box. */
    public final void drawChars(Graphics g, char[] text, int x, int y, int w, int h,
            int align, int firstLine, int lineCount) {
        short[][] lines = wrapText(new String(text), w);
        int pitch = lineHeight + lineSpacing;
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.setClip(x, y, w, h);
        int last = Math.min(firstLine + lineCount, lines.length);
        for (int i = firstLine, top = 0; i < last && top < h; i++, top += pitch) {
            int lx = x;
            if (align == 1 || align == 3) {
                int lw = run(null, text, lines[i][0], lines[i][1], 0, 0);
                lx += align == 1 ? w - lw : (w - lw) / 2;
            }
            run(g, text, lines[i][0], lines[i][1], lx, y + top);
        }
        g.setClip(cx, cy, cw, ch);
    }

    public final void drawString(Graphics g, String text, int x, int y, int w, int h, int align) {
        drawChars(g, text.toCharArray(), x, y, w, h, align, 0, h);
    }

    /** One line at top-left (x, y), clipped to the clip area when it is on. */
    public final void drawString(Graphics g, String text, int x, int y, int anchor) {
        char[] chars = text.toCharArray();
        if (clip) {
            int cx = g.getClipX();
            int cy = g.getClipY();
            int cw = g.getClipWidth();
            int ch = g.getClipHeight();
            g.setClip(clipX, clipY, clipW, clipH);
            run(g, chars, 0, chars.length, x, y);
            g.setClip(cx, cy, cw, ch);
        } else {
            run(g, chars, 0, chars.length, x, y);
        }
    }

    public final void setClipArea(boolean on, int x, int y, int w, int h) {
        clip = on;
        clipX = x;
        clipY = y;
        clipW = w;
        clipH = h;
    }
}
