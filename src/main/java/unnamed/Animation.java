/*
 * Plays frame animations from a FrameSet, which is read from a binary resource, plus one sprite
 * sheet image. After loading, the constructor records each animation's vertical extent and selects
 * animation 0. Callers then call drawAndAdvance once per frame; it draws the current frame and
 * moves on after the frame has been shown for its tick count. setAnimation switches and restarts a
 * sequence with loopsLeft at -1, so it repeats until changed.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Animation {
	
	/**
	 * 索引
	 */
    public int animIndex;
    public FrameSet sheet;
    public int frameIndex;
    public byte frameTick;
    public int currentFrame;
    
    /**
     * 播放完成
     */
    public boolean done;
    public int loopsLeft;
    public boolean[] flipped;
    public short[] frameBounds;

    public Animation(String framesPath, String imagePath) {
        loopsLeft = -1;
        flipped = new boolean[4];
        try {
        	sheet = new FrameSet();
            DataInputStream dataInputStream = new
                DataInputStream(framesPath.getClass().getResourceAsStream(framesPath));
            sheet.load(dataInputStream);
            dataInputStream.close();
            sheet.sheet = Image.createImage(imagePath);

            computeBounds();
            // Set to -1 so the equality guard in setAnimation does not skip selecting animation 0.
            animIndex = -1;
            setAnimation(0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void computeBounds() {
        int offset = 0;
        // Three shorts per animation: the top, the height and half the height, taken over all its
        // frames. Example: extents ranging from -30 to 10 give a height of 40 and a half of 20.
        frameBounds = new short[sheet.frameCounts.length * 3];
        int top = 0;
        int bottom = 0;
        for (int anim = 0; anim < sheet.frameCounts.length; ++anim) {
            for (int i = 0; i < sheet.frameCounts[anim]; ++i) {
                int frame = sheet.getFrameIndex(anim, i);
                int[] verticalExtent = sheet.getVerticalExtent(frame);
                if (i == 0) {
                    top = verticalExtent[0];
                    bottom = verticalExtent[1];
                }
                else {
                    if (top > verticalExtent[0]) {
                        top = verticalExtent[0];
                    }
                    if (bottom < verticalExtent[1]) {
                        bottom = verticalExtent[1];
                    }
                }
            }
            frameBounds[offset] = (short) top;
            frameBounds[offset + 1] = (short) (bottom - top);
            frameBounds[offset + 2] = (short) (frameBounds[offset + 1] >> 1);
            offset += 3;
        }
    }

    public final void setAnimation(int n) {
        if (n == animIndex) {
            return;
        }
        loopsLeft = -1;
        done = false;
        animIndex = n;
        frameIndex = 0;
        frameTick = 0;
        currentFrame = sheet.getFrameIndex(animIndex, frameIndex);
    }

    public final boolean drawAndAdvance(Graphics g, int x, int y) {
        // A negative frame index means there is nothing to draw, so the call reports no finished
        // loop.
        if (currentFrame < 0) {
            return false;
        }
        if (done) {
            return true;
        }
        boolean finishedLoop = false;
        // loopsLeft is decremented at the start of each loop while it is positive. A value of -1
        // is never decremented, so such an animation never stops. Example: loopsLeft 2 becomes 1,
        // then 0 at the start of the second loop, and the end of that loop sets done.
        if (frameIndex == 0 && frameTick == 0) {
            if (this.loopsLeft > 0) {
                --this.loopsLeft;
            }
        }

        sheet.drawAnimation(g, x, y, flipped[0], false, currentFrame);
        ++frameTick;
        // Each frame entry occupies two values. The one at 2*frameIndex+1 is how many calls the
        // frame stays up; for example, frameIndex 2 reads position 5.
        if (frameTick < sheet.frameIndices[animIndex][(frameIndex << 1) + 1]) {
            return false;
        }
        ++frameIndex;
        if (frameIndex > sheet.frameCounts[animIndex] - 1) {
            finishedLoop = true;
            if (this.loopsLeft == 0) {
                done = true;
                // frameIndex stays on the last frame. After this, every call returns true at once
                // without drawing.
                --frameIndex;
            }
            else {
                frameIndex = 0;
            }
        }
        currentFrame = sheet.getFrameIndex(animIndex, frameIndex);
        frameTick = 0;
        return finishedLoop;
    }

    public final int[] getFrameData(int n) {
        int[] array = new int[4];
        for (int i = 0; i < array.length; ++i) {
            // Reads four values per frame from the FrameSet's own frameBounds, not from the
            // per-animation array built in this class.
            array[i] = sheet.frameBounds[n * 4 + i];
        }
        return array;
    }
}
