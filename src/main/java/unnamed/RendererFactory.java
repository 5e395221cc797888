/*
 * Hands out a new Renderer wrapping the given graphics on each call.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class RendererFactory {

    public static Renderer getRenderer(Graphics g) {
        return new Renderer(g);
    }
}
