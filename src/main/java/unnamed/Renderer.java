package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws a region of an image flipped or turned, with Nokia's values
 * (8192 flip horizontal, 16384 flip vertical, 180 rotate 180).
 */
public final class Renderer {
    private Graphics g;

    private int srcX, srcY, srcW, srcH;

    public Renderer(Graphics g) {
        this.g = g;
    }

    /** Picks the region of the image to draw */
    public final void setSourceRect(int x, int y, int w, int h) {
        srcX = x;
        srcY = y;
        srcW = w;
        srcH = h;
    }

    public final void drawImage(Image image, int x, int y, int manipulation) {
        int transform = Sprite.TRANS_ROT180;
        if (manipulation == 8192) {
            transform = Sprite.TRANS_MIRROR;
        } else if (manipulation == 16384) {
            transform = Sprite.TRANS_MIRROR_ROT180;
        }
        g.drawRegion(image, srcX, srcY, srcW, srcH, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
