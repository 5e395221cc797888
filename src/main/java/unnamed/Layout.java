package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Text metrics shared by the screens; the canvas sets them from the font.
 */
public final class Layout {
    public static int lineHeight;

    public static int ascent;

    public static int rowHeight;

    public static int baseline;

    /** System font; null while the bitmap font is used */
    public static Font font;
}
