package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * Runs through PhoneRunner, so this class and the game share one class loader and one emulator.
 */
@RunWith(PhoneRunner.class)
public class DrawingTest {
    private static final int PAPER = 0xFFFFAA;

    private final BitmapFont font;

    /**
     * The MIDlet is started first; the font is the static one its canvas draws with.
     */
    public DrawingTest() {
        Phone.start();
        font = PetGameCanvas.mainFont;
    }

    private static Image paper() {
        Image image = Image.createImage(128, 160);
        Graphics g = image.getGraphics();
        g.setColor(PAPER);
        g.fillRect(0, 0, 128, 160);
        return image;
    }

    /** Columns of the row band [y, y + h) that hold ink */
    private static boolean[] inkColumns(Image image, int y, int h) {
        // A Graphics must be taken before getRGB, or the pixels drawn so far are not read.
        image.getGraphics();
        int[] rgb = new int[128 * h];
        image.getRGB(rgb, 0, 128, 0, y, 128, h);
        boolean[] ink = new boolean[128];
        // The band is read row by row at 128 pixels a row, so i % 128 is the column.
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xFFFFFF) != PAPER) {
                ink[i % 128] = true;
            }
        }
        return ink;
    }

    private String[] lines(String text, int width) {
        short[][] pairs = font.wrapText(text, width);
        String[] lines = new String[pairs.length];
        for (int i = 0; i < pairs.length; i++) {
            lines[i] = text.substring(pairs[i][0], pairs[i][1]);
        }
        return lines;
    }

    @Test
    public void wrapsAtSpacesAndNewlinesWithinTheWidth() {
        String text = "feed the panda\nwash it";
        // The width fits "feed the" exactly, so "panda" wraps to the next line.
        String[] lines = lines(text, font.measure("feed the".toCharArray()));
        assertEquals(3, lines.length);
        assertEquals("feed the", lines[0]);
        assertEquals("panda", lines[1]);
        assertEquals("wash it", lines[2]);
        // A trailing newline does not add an empty line.
        assertEquals(1, lines("word\n", 100).length);
        // A word twice the width, with no space in it, is split into two lines.
        assertEquals(2, lines("abcdefabcdef", font.measure("abcdef".toCharArray())).length);
    }

    @Test
    public void textIsDarkOnTheLightPanelsWhateverColourIsAsked() {
        Image image = paper();
        TextLayout layout = new TextLayout("Panda", 128, Layout.lineHeight, 1, null, true, font);
        layout.setStyle((byte) 3, 0, 0xFFFFFF, 0);
        layout.draw(image.getGraphics(), 0, 0);
        image.getGraphics();
        int[] rgb = new int[128 * Layout.lineHeight];
        image.getRGB(rgb, 0, 128, 0, 0, 128, Layout.lineHeight);
        int dark = 0;
        for (int i = 0; i < rgb.length; i++) {
            int c = rgb[i] & 0xFFFFFF;
            if (c != PAPER) {
                // Dark means red, green and blue summing to less than 200.
                assertTrue(Integer.toHexString(c), ((c >> 16) + (c >> 8 & 0xFF) + (c & 0xFF)) < 200);
                dark++;
            }
        }
        assertTrue(dark > 20);
        // centred: ink on both sides of the middle, none at the edges
        boolean[] ink = inkColumns(image, 0, Layout.lineHeight);
        assertTrue(ink[60] || ink[64] || ink[68]);
        assertTrue(!ink[0] && !ink[127]);
    }

    @Test
    public void textPagesByRowsAndScrollsWithUpAndDown() {
        // Width 40 with one row a page, so every wrapped line is its own page.
        TextLayout layout = new TextLayout("one two three four five six", 40, Layout.ascent, 1, null, true, font);
        assertEquals(layout.pageData.length, layout.pageCount);
        assertTrue(layout.pageCount > 2);
        KeyInput.init();
        KeyInput.onPress(2);
        KeyInput.poll();
        layout.scroll((byte) 1);
        assertEquals(1, layout.currentPage);
        // There is one poll but two scrolls: the first goes back to page 0, the second stays
        // there.
        KeyInput.onPress(1);
        KeyInput.poll();
        layout.scroll((byte) 1);
        layout.scroll((byte) 1);
        assertEquals(0, layout.currentPage);
    }

    @Test
    public void oneLineTextKeepsToTheClipAreaOnlyWhileItIsOn() {
        Image image = paper();
        // Ink must stay in columns 20 to 49, that is x 20 with width 30.
        font.setClipArea(true, 20, 0, 30, 20);
        font.drawString(image.getGraphics(), "WWWWWWWWWWWWWWWW", 0, 0, 20);
        boolean[] ink = inkColumns(image, 0, 10);
        assertTrue(ink[25]);
        for (int x = 0; x < 128; x++) {
            assertTrue("column " + x, !ink[x] || (x >= 20 && x < 50));
        }
        // mainFont is static and shared with the canvas, so its clip is turned off again.
        font.setClipArea(false, 0, 0, 128, 160);
        font.drawString(image.getGraphics(), "WWWWWWWWWWWWWWWW", 0, 0, 20);
        ink = inkColumns(image, 0, 10);
        assertTrue(ink[2] && ink[80]);
    }

    @Test
    public void rendererFlipsAndTurnsTheSourceRegion() {
        Image source = Image.createImage(4, 2);
        Graphics s = source.getGraphics();
        s.setColor(0xFF0000);
        s.fillRect(0, 0, 4, 2);
        s.setColor(0x0000FF);
        s.fillRect(0, 0, 1, 1);
        // The painted image is drawn as an immutable copy.
        source = Image.createImage(source);
        int[] manipulations = { 8192, 16384, 180 };
        // Where the blue pixel, painted at (0, 0) of the 4 by 2 source, must land for each
        // manipulation.
        int[][] blueAt = { { 3, 0 }, { 0, 1 }, { 3, 1 } };
        for (int i = 0; i < manipulations.length; i++) {
            Image target = paper();
            Renderer renderer = RendererFactory.getRenderer(target.getGraphics());
            renderer.setSourceRect(0, 0, 4, 2);
            renderer.drawImage(source, 0, 0, manipulations[i]);
            target.getGraphics();
            int[] rgb = new int[1];
            target.getRGB(rgb, 0, 1, blueAt[i][0], blueAt[i][1], 1, 1);
            assertEquals("manipulation " + manipulations[i], 0x0000FF, rgb[0] & 0xFFFFFF);
        }
    }

    @Test
    public void animationBoundsSpanTheHeightOfEveryFrameOfEachAnimation() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // a header, one piece 4 wide and 10 high, frame 0 with it at (1, -2), frame 1 at (0, 5)
        short[] head = { 0, 0, 0, 0, 0, 1, 0, 0, 4, 10, 2, 1, 0, 0, 1, -2, 1, 0, 0, 0, 5 };
        for (int i = 0; i < head.length; i++) {
            out.writeShort(head[i]);
        }
        // no frame bounds or anchors
        out.write(new byte[2 * 16]);
        // animation 0 shows frame 0, animation 1 frames 0 and 1
        short[] animations = { 2, 1, 0, 1, 2, 0, 1, 1, 1 };
        for (int i = 0; i < animations.length; i++) {
            out.writeShort(animations[i]);
        }
        // no animation flags or offsets
        out.write(new byte[2 + 2 * 8]);
        final byte[] frames = bytes.toByteArray();
        // The context strips the leading slash, so "/frames.dat" arrives as "frames.dat";
        // Phone.restart puts the loader back.
        MIDletResourceLoader.classLoader = new ClassLoader(Phone.class.getClassLoader()) {
            public InputStream getResourceAsStream(String name) {
                return name.equals("frames.dat") ? new ByteArrayInputStream(frames) : super.getResourceAsStream(name);
            }
        };
        // Animation 0 spans y -2 to 8: height 10, half 5. Animation 1 also has frame 1 at 5 plus
        // 10, so it spans -2 to 15: height 17, half 17 / 2 = 8.
        Animation animation = new Animation("/frames.dat", "/res/bg0.png");
        // top, height and half height of each
        assertArrayEquals(new short[] { -2, 10, 5, -2, 17, 8 }, animation.frameBounds);
    }
}
