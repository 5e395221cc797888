package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * splits text into pages and handles scrolling / paging
 * when it is drawn.
 */
public final class TextLayout
{
    // font used for layout and drawing
    public BitmapFont font;
    // text to display
    public String text;
    // page layout
    // width
    public int width;
    // height
    public int height;
    // page turning style
    // enables pane scrolling behavior
    public boolean scrolling;
    // how many pixels to scroll with scrolling behavior
    public int scrollStep;
    /**
     * Pixels the text is shifted up while scrolling; only scrollForward and scrollBack change it.
     */
    public int scrollOffset;
    // internal page dividing management fare
    public int currentPage;
    /**
     * One {start, end} pair of indices into text for each wrapped line.
     */
    public short[][] pageData;
    public int pageCount;
    public int linesPerPage;
    // style set by setStyle
    public byte align;
    public int xOffset;

    /**
     * The height must be at least one line pitch (lineHeight plus lineSpacing), or linesPerPage is
     * 0 and the page count divides by zero.
     */
    public TextLayout(String text, int width, int height, BitmapFont font)
    {
        this.scrolling  = false;
        this.scrollStep = 1;
        // initialize layout
        this.font = font;
        this.text = text;
        this.width = width;
        this.height = height;
        // wrap the text into lines
        pageData = this.font.wrapText(this.text, width);
        // calculate max lines to display on the display window based on
        // the font size
        linesPerPage = height / (this.font.lineHeight + this.font.lineSpacing);
        // determine how many pages are needed
        pageCount = pageData.length / linesPerPage;
        // A partial last page counts as a page: 5 lines at 2 a page gives 5 / 2 = 2, plus 1, so 3
        // pages.
        if (pageData.length % linesPerPage != 0)
        {
            pageCount++;
        }
    }
    /**
     * Each line is joined with a newline after it, the last one too; a trailing newline adds no
     * empty wrapped line.
     */
    public TextLayout(String lines[], int width, int height, BitmapFont font)
    {
        this.scrolling  = false;
        this.scrollStep = 1;
        this.text = "";
        for (int i = 0; i < lines.length; i++)
        {
            this.text = this.text + lines[i] + "\n";
        }
        // initialize layout
        this.font = font;
        this.width = width;
        this.height = height;
        // wrap the text into lines
        pageData = this.font.wrapText(this.text, width);
        // calculate max lines to display on the display window based on
        // the font size
        linesPerPage = height / (this.font.lineHeight + this.font.lineSpacing);
        // determine how many pages are needed
        pageCount = pageData.length / linesPerPage;
        if (pageData.length % linesPerPage != 0)
        {
            pageCount++;
        }
    }
    // the form the canvas and the scenes use: rows lines a page, paged at the font's own pitch
    public TextLayout(String text, int width, int lineHeight, int rows, Font font, boolean keepLine, BitmapFont fontTable)
    {
        // The lineHeight, font and keepLine arguments are not used; the height is rows whole
        // pitches, so linesPerPage equals rows and rows = 1 gives one page per wrapped line.
        this(text, width, rows * (fontTable.lineHeight + fontTable.lineSpacing), fontTable);
    }
    public TextLayout(String lines[], int width, int lineHeight, int rows, Font font, boolean keepLine, BitmapFont fontTable)
    {
        this(lines, width, rows * (fontTable.lineHeight + fontTable.lineSpacing), fontTable);
    }

    /**
     * Only align and xOffset are kept; text comes out dark whatever colour is passed.
     */
    public void setStyle(byte align, int xOffset, int color, int unused)
    {
        this.align = align;
        this.xOffset = xOffset;
    }

    public void draw(Graphics graphics, int x, int y)
    {
        paint(graphics, x + xOffset, y, align);
    }

    // pages with the up and down keys
    public void scroll(byte step)
    {
        scrollStep = step;
        // Key bit 1 pages back and bit 2 forward; isHeld is true only in the poll after a press,
        // so holding a key turns one page.
        if (KeyInput.isHeld(1))
        {
            scrollBack();
        }
        else if (KeyInput.isHeld(2))
        {
            scrollForward();
        }
    }

    // draws the scrolled text or the current page
    public void paint(Graphics graphics, int x, int y, int align)
    {
        if (scrolling == true)
        {
            // The clip stays set on graphics after this returns.
            graphics.setClip(x, y, this.width, this.height);
            font.drawString(graphics, text, x, y - scrollOffset, this.width, 65535, align);
        }
        else
        {
            font.drawChars(graphics, text.toCharArray(), x, y, this.width, this.height, align, currentPage * linesPerPage, linesPerPage);
        }
    }

    /**
     * Returns true only when paging and already on the last page; scrolling always returns false.
     */
    public boolean scrollForward()
    {
        if (scrolling == true)
        {
            this.scrollOffset += scrollStep;
            return false;
        }
        else
        {
            if (currentPage < pageCount - 1)
            {
                currentPage++;
                return false;
            }
            return true;
        }
    }

    /**
     * Returns true only when paging and already on the first page; scrolling always returns false.
     */
    public boolean scrollBack()
    {
        if (scrolling == true)
        {
            this.scrollOffset -= scrollStep;
            return false;
        }
        else
        {
            if (currentPage > 0)
            {
                currentPage--;
                return false;
            }
            return true;
        }
    }
}
