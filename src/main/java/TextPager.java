/*
 * Splits an array of text lines into fixed-height pages and draws one page at a time. All state is
 * static, so only one pager is active at once. setup must run before render or any paging, because
 * it computes linesPerPage and pageCount and returns to page 0.
 */
import javax.microedition.lcdui.Graphics;

public class TextPager {

    public static int x;
    public static int y;
    public static int lineHeight;
    public static int font;
    public static String[] lines;
    public static int linesPerPage;
    public static int pageCount;
    public static int page;
    public static int scrollPos;
    public static int scrollTick;
    public static int anchor;

    public static void setup(int x, int y, int width, int height, int lineHeight, String[] lines, int font, int anchor) {
        TextPager.anchor = anchor;
        TextPager.x = x;
        TextPager.y = y;
        TextPager.lineHeight = lineHeight;
        TextPager.font = font;
        TextPager.lines = lines;
        // Example: height 100 with lineHeight 16 gives 6 lines per page, so 14 lines need 3 pages,
        // the last holding 2. height must be at least lineHeight, or the division below throws.
        linesPerPage = height / TextPager.lineHeight;
        pageCount = TextPager.lines.length / linesPerPage;
        if (TextPager.lines.length % linesPerPage != 0) {
            pageCount++;
        }
        page = 0;
    }

    public static void render(Graphics g) {
        // Stops early on the last page when it holds fewer than linesPerPage lines.
        for (int i = 0; i < linesPerPage && page * linesPerPage + i < lines.length; i++) {
            GraphicsUtil.drawText(g, font, lines[page * linesPerPage + i], x, y + lineHeight * i, anchor);
        }
    }

    public static void nextPage() {
        if (page < pageCount - 1) {
            page++;
        }
        // The scroll counters reset even when the page is already the last one.
        scrollPos = 0;
        scrollTick = 0;
    }

    public static void prevPage() {
        if (page > 0) {
            page--;
        }
        scrollPos = 0;
        scrollTick = 0;
    }

    /**
     * Returns -1 for a single page, 1 on the first page, 3 on the last and 2 in between, which
     * tells the caller which page arrows apply.
     */
    public static int getArrowState() {
        int state = -1;
        if (pageCount > 1) {
            if (page == 0) {
                state = 1;
            } else if (page == pageCount - 1) {
                state = 3;
            } else {
                state = 2;
            }
        }
        return state;
    }
}
