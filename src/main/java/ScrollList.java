/*
 * Most of the list state is static and so shared by every instance, including firstIndex, which
 * paintList reads as a page number and animate reads as the top line. moveUp and moveDown step the
 * page for paintList. setItems resets the shared state and the instance's scrollY, and it must run
 * before drawing.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws a list of strings either one page at a time with a scrollbar, or scrolling upward line by line.
 */
public class ScrollList {

    public String[] items;
    public int height = 0;
    public int width = 0;
    public static int marginX = 0;
    public static int topMargin = 20;
    public static int lineHeight = 18;
    public static int lineSpacing = 2;
    public static int textColor = 0xF7FF1A;

    public static boolean needsRedraw = true;
    public static int scrollbarWidth = 11;
    public static int backgroundColor = 0x333333;
    public static int trackColor = 0x000000;
    public static int scrollbarColor = 0x809F94;
    public static int thumbColor = 0xBDEC1E;
    public static int barPadding = 4;
    public static int scrollStart = 0 - lineHeight;
    public static int firstIndex = 0;
    public static int scrollIndex = 0;
    /**
     * Field initialisers run before the constructor assigns height, so this starts at 0; reset
     * later sets the real half-height.
     */
    public int scrollY = height / 2;
    public static boolean itemsChanged = true;
    public static int frameTime = 0;
    
    public static int pageCount = 0;
    public static boolean finished = false;

    public ScrollList(int w, int h) {
        width = w;
        height = h;
    }

    private void reset() {

        needsRedraw = true;
        firstIndex = 0;
        scrollIndex = 0;
        frameTime = 0;
        finished = false;
        scrollY = height / 2;
    }

    public void setItems(String[] s) {
        reset();
        items = s;
        itemsChanged = true;

    }

    public static void moveDown() {
        needsRedraw = true;
        firstIndex++;
        scrollIndex++;
    }

    public static void moveUp() {
        needsRedraw = true;
        firstIndex--;
        scrollIndex--;
    }


    public void paintList(Graphics g, int textAlign, int tab) {
        if (needsRedraw) {

            int itemHeight = lineHeight + lineSpacing;
            // lines that fit between the top and bottom margins

            int linesShown = (height - 2 * topMargin) / (itemHeight);
            // keep paging (allow for last page having fewer lines)

            pageCount = 0;
            // The last page may be partial: 23 items at 10 per page give 3 pages. An empty list
            // gives 0 pages, and firstIndex then clamps to 0.
            if (items.length % linesShown == 0) {
                pageCount = items.length / linesShown;
            } else {
                pageCount = items.length / linesShown + 1;
            }
            if (firstIndex > pageCount - 1) {
                firstIndex = pageCount - 1;
            }
            if (firstIndex < 0) {
                firstIndex = 0;
            }

            GraphicsUtil.fillRectClipped(g, 0, 0, width, height, backgroundColor);

            // draw scrollbar background and thumb
            if (pageCount > 1) {
                GraphicsUtil.fillRectClipped(g, width - scrollbarWidth, barPadding + 4, scrollbarWidth, height - 2 * barPadding - 8,
                        trackColor);
                GraphicsUtil.fillRectClipped(g, width - scrollbarWidth + 1, barPadding + 4 + 1, scrollbarWidth - 2, height - 2
                        * barPadding - 8 - 1, scrollbarColor);
                int thumbMargin = 1;
                int trackHeight = height - 2 * barPadding - 8 - thumbMargin;
                // Each page gets an equal slice of the track, e.g. height 240 and 3 pages give
                // (240-17)/3 = 74 pixels per thumb step.
                int thumbHeight = trackHeight / pageCount;
                if (scrollIndex > pageCount - 1) {
                    scrollIndex = pageCount - 1;
                } else if (scrollIndex < 0) {
                    scrollIndex = 0;
                }
                GraphicsUtil.fillRectClipped(g, width - scrollbarWidth + 1, barPadding + 4 + 1 + scrollIndex * thumbHeight,
                        scrollbarWidth - 2, thumbHeight, thumbColor);
                // The top arrow appears only when an earlier page exists, and the bottom one only
                // when a later page exists.
                if (scrollIndex != 0) {
                    GraphicsUtil.drawArrow(g, width - scrollbarWidth + 1, 1, 2, 0xFFFFFF, 0xFFFFFF);
                }
                if (scrollIndex != pageCount - 1) {
                    GraphicsUtil.drawArrow(g, width - scrollbarWidth + 1, height - barPadding - 1, 3, 0xFFFFFF, 0xFFFFFF);
                }
            }

            textColor = 0x99FF00;
            int maxWidth = 0;
            String maxString = "";

            // Alignment -1 sizes a fixed column as tab wide characters and centres every row on
            // that column rather than on its own text width.
            if (textAlign == -1) {
                for (int i = 0; i < tab; i++) {
                    maxString += "的";
                }
                maxWidth = g.getFont().stringWidth(maxString);
            }

            // draw the entries
            for (int line = 0; (line < linesShown) && (firstIndex * linesShown + line < items.length); line++) {
                switch (textAlign) {
                case -1:
                    GraphicsUtil.drawLabel(g, items[firstIndex * linesShown + line], pageCount > 1 ? (GameCanvas.sw
                            - scrollbarWidth - maxWidth)
                            / 2 : (GameCanvas.sw - maxWidth) / 2, (topMargin + itemHeight * line), textColor);
                    break;
				
               case 0:

                    g.setClip(0, 0, GameCanvas.sw, GameCanvas.sh);
                    g.setColor((textColor));
                    g.setFont(Font.getFont (Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL) );
                    g.drawString(items[firstIndex * linesShown + line], GameCanvas.sw / 2, (topMargin + itemHeight * line),
                            Graphics.TOP | Graphics.HCENTER);
                    break;

                default:
                    break;
                }

            }
        }

    }

    public void animate(Graphics g, long elapsedTime) {

        frameTime += elapsedTime;
        // frameTime accumulates the elapsed time, and a scroll step runs each time it reaches 150,
        // until finished is set.
        if (frameTime >= 150 && !finished) {
            frameTime = 0;
            
            int linesShown = 0; // lines that fit from the scroll start to the bottom, plus two extra
            int spacing = lineHeight + lineSpacing;
            // Covers the view from scrollStart (-18) down plus two spare lines, e.g. height 240
            // gives 258/20 + 2 = 14 lines.
            linesShown = (height - scrollStart) / spacing + 2;

            g.setClip(0, 0, width, height);
            g.setColor(0, 0, 0); // black background
            g.fillRect(0, 0, width, height);
            textColor = 0xffffff; // white foreground
            for (int line = 0; line < linesShown; line++) {
                if (firstIndex + line < items.length) {

                    int maxWidth = 0;
                    maxWidth = g.getFont().stringWidth(items[firstIndex + line]);
                    int textWidth = maxWidth;
                    int textLeft = (width - 2 * marginX - textWidth) / 2;
                    // Text wider than the view starts at the left edge instead of a negative x.
                    if (textLeft < 0) {
                        textLeft = 0; // align to left of margin
                    }
                    GraphicsUtil.drawCenteredText(g, items[firstIndex + line], textColor, textLeft, (scrollStart + scrollY) + (spacing) * line, textWidth, lineHeight);
                }
            }

            // Text rises 2 pixels per step; once a line has scrolled off, scrollY restarts at one
            // line pitch and the top index advances, so each line takes 10 steps.
            scrollY -= 2;
            if (scrollY<= 0) {
                scrollY = spacing;
                firstIndex++;
            }
            // Stops with about half a screen of text still showing, e.g. 30 items and 14 lines
            // stop at index 22.
            if (firstIndex > items.length - linesShown / 2 - 1) {
                firstIndex = items.length - linesShown / 2 - 1;
                finished=true;
            }

        }

    }

}
