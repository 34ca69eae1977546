/*
 * Static drawing helpers in which each draw call sets its own clip rectangle first, so
 * sprite-sheet pieces are shown by clipping to the destination and offsetting the whole image. A
 * screen-transition effect keeps its state in static fields: startTransitionSized or
 * startTransition fills them, and updateTransition is then called once per frame, drawing one step
 * and returning true when done, so only one transition runs at a time. The class also holds
 * digit-strip renderers, a clock-seeded random source and simple frame counters.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GraphicsUtil
{
  /**
   * Shared by countFrames and resetFrameCounter.
   */
  public static int frameCounter = 0;
  /**
   * Ten independent counters, indexed 0 to 9, for incrementSlot and resetSlot.
   */
  public static int[] slotCounters = new int[10];
  /**
   * Seeded from the clock once, when the class loads.
   */
  private static Random random = new Random(System.currentTimeMillis());
  /**
   * Transition state written by the start methods and read by updateTransition. For type 10,
   * cellSize, tileSize, rowStart and rowCount are the growth per step of the left, right, top and
   * bottom panels; for type 20, tileSize is the band's row height and cellSize its width.
   */
  public static int transitionType;
  public static int stepTarget;
  public static int stepIndex;
  public static int stepSize;
  public static boolean transitionDone;
  public static int screenWidth;
  public static int screenHeight;
  public static int fillColor;
  public static int cellSize;
  public static int startOffset;
  public static int tileSize;
  public static int rowStart;
  public static int endOffset;
  public static int rowOffset;
  public static int rowCount;
  public static int rowEnd;
  public static int[] shuffleBuffer;

  public static void noop(int x, int y, int value)
  {
  }

  /**
   * Always returns true; graphics is not read.
   */
  public static boolean isReady(Graphics graphics)
  {
    return true;
  }

  public static void reset()
  {
  }

  /**
   * Sets up a transition whose stepIndex climbs from 0. For type 10 it ends at steps, when the
   * four panels meet at (splitX, splitY).
   */
  public static void startTransitionSized(int width, int height, int type, int steps, int splitX, int splitY, int color)
  {
    transitionDone = false;
    transitionType = type;
    stepIndex = 0;
    screenWidth = width;
    screenHeight = height;
    switch (transitionType)
    {
      case 10:
        stepSize = 1;
        stepTarget = steps;
        fillColor = color;
        // Growth per step is rounded up, and the start is pushed left so the last step lands
        // exactly on the split: splitX 100 over 8 steps gives 13 per step from -4, and -4 + 8 * 13
        // = 100.
        cellSize = (splitX / steps + (splitX % steps == 0 ? 0 : 1));
        startOffset = (splitX - cellSize * steps);
        // The right panel is computed the same way and grows leftward from endOffset; rowStart and
        // rowCount do the same for the top and bottom panels.
        tileSize = ((screenWidth - splitX) / steps + ((screenWidth - splitX) % steps == 0 ? 0 : 1));
        endOffset = (splitX + tileSize * steps);
        rowStart = (splitY / steps + (splitY % steps == 0 ? 0 : 1));
        rowOffset = (splitY - rowStart * steps);
        rowCount = ((screenHeight - splitY) / steps + ((screenHeight - splitY) % steps == 0 ? 0 : 1));
        rowEnd = (splitY + rowCount * steps);
        break;
      case 20:
        stepSize = 2;
        // Type 20 runs stepIndex up to (height + width) / splitX + 1 in steps of 2, with the band
        // starting one full band width (height + width + splitX) left of the screen.
        stepTarget = ((screenHeight + screenWidth) / splitX + 1);
        tileSize = splitX;
        cellSize = (screenHeight + screenWidth + splitX);
        startOffset = (-cellSize);
        break;
      case 30:
        // Type 30 sets only the step size; drawing reuses the other geometry fields as they were
        // left.
        stepSize = 2;
        break;
      case 40:
        // Type 40 draws nothing and just counts ten frames.
        stepTarget = 10;
        stepIndex = 0;
        stepSize = 1;
    }
  }

  /**
   * Runs the effect from its end state: for type 10, stepIndex counts down from steps to 0,
   * shrinking the panels away from the split point.
   */
  public static void startTransition(int width, int height, int type, int steps, int splitX, int splitY, int color)
  {
    transitionDone = false;
    transitionType = type;
    screenWidth = width;
    screenHeight = height;
    switch (transitionType)
    {
      case 10:
        transitionDone = false;
        stepIndex = steps;
        stepTarget = 0;
        stepSize = -1;
        fillColor = color;
        cellSize = (splitX / steps + (splitX % steps == 0 ? 0 : 1));
        startOffset = (splitX - cellSize * steps);
        tileSize = ((screenWidth - splitX) / steps + ((screenWidth - splitX) % steps == 0 ? 0 : 1));
        endOffset = (splitX + tileSize * steps);
        rowStart = (splitY / steps + (splitY % steps == 0 ? 0 : 1));
        rowOffset = (splitY - rowStart * steps);
        rowCount = ((screenHeight - splitY) / steps + ((screenHeight - splitY) % steps == 0 ? 0 : 1));
        rowEnd = (splitY + rowCount * steps);
        break;
      case 20:
        stepSize = 2;
        tileSize = splitX;
        cellSize = (screenHeight + screenWidth + splitX);
        startOffset = (-cellSize);
        // Type 20 starts where the sized version stops and runs until stepIndex reaches (cellSize
        // + width + height) / tileSize + 1.
        stepIndex = ((screenHeight + screenWidth) / splitX + 1);
        stepTarget = ((cellSize + screenWidth + screenHeight) / tileSize + 1);
        break;
      case 30:
        stepSize = 2;
        break;
      case 40:
        stepTarget = 10;
        stepIndex = 0;
        stepSize = 1;
    }
  }

  public static boolean updateTransition(Graphics graphics)
  {
    if (!transitionDone)
      switch (transitionType)
      {
        case 10:
          // Steps before drawing, so the first frame already shows step 1, or steps - 1 when
          // counting down. The == test needs stepIndex to hit stepTarget exactly, which unit steps
          // ensure.
          stepIndex += stepSize;
          if (stepIndex == stepTarget)
            transitionDone = true;
          // Each panel is filled black and edged with a one-pixel line in fillColor, in the order
          // left, top, right, bottom.
          fillRectClipped(graphics, startOffset, 0, stepIndex * cellSize, screenHeight, 0);
          fillRectClipped(graphics, startOffset + stepIndex * cellSize, 0, 1, screenHeight, fillColor);
          fillRectClipped(graphics, 0, rowOffset, screenWidth, stepIndex * rowStart, 0);
          fillRectClipped(graphics, 0, rowOffset + stepIndex * rowStart, screenWidth, 1, fillColor);
          fillRectClipped(graphics, endOffset - stepIndex * tileSize, 0, stepIndex * tileSize, screenHeight, 0);
          fillRectClipped(graphics, endOffset - stepIndex * tileSize, 0, 1, screenHeight, fillColor);
          // The bottom panel starts one pixel right of the left panel's edge line and runs for the
          // full screen width.
          fillRectClipped(graphics, startOffset + stepIndex * cellSize + 1, rowEnd - stepIndex * rowCount, screenWidth, stepIndex * rowCount, 0);
          fillRectClipped(graphics, startOffset + stepIndex * cellSize + 1, rowEnd - stepIndex * rowCount, screenWidth, 1, fillColor);
          break;
        case 20:
          stepIndex += stepSize;
          if (stepIndex >= stepTarget)
            transitionDone = true;
          // Draws one tileSize-high strip per row, each shifted one tile left of the row above.
          // This gives a stair-stepped diagonal edge that advances stepSize tiles per frame.
          for (int j = 0; j < screenHeight / tileSize + 1; j++)
            fillRectClipped(graphics, startOffset + (stepIndex - j) * tileSize, j * tileSize, cellSize, tileSize, fillColor);
          break;
        case 30:
          stepIndex += stepSize;
          if (stepIndex >= stepTarget)
            transitionDone = true;
          for (int m = 0; m < screenHeight / tileSize + 1; m++)
            fillRectClipped(graphics, startOffset + (stepIndex - m) * tileSize, m * tileSize, cellSize, tileSize, fillColor);
          break;
        case 40:
          stepIndex += stepSize;
          if (stepIndex >= stepTarget)
            transitionDone = true;
          break;
      }
    return transitionDone;
  }

  public static void noopRegion(int x, int y, int width, int height)
  {
  }

  public static void noopDraw(Graphics graphics, int x, int y, int width, int height)
  {
  }

  public static void fillRectClipped(Graphics graphics, int x, int y, int width, int height, int color)
  {
    // negative sizes are flipped so the rectangle grows the other way
    if (width < 0)
    {
      // Example: x 50 with width -20 becomes x 30 with width 20.
      x += width;
      width = -width;
    }
    if (height < 0)
    {
      y += height;
      height = -height;
    }
    // The clip stays set to this rectangle after the call.
    graphics.setClip(x, y, width, height);
    graphics.setColor(color);
    graphics.fillRect(x, y, width, height);
  }

  public static void drawLineClipped(Graphics graphics, int x1, int y1, int x2, int y2, int color)
  {
    // Only the horizontal ends are pulled inside the screen, x1 to at least 1 and x2 to at most sw
    // - 1; y values are drawn as given.
    if (x1 <= 0)
      x1 = 1;
    if (x2 >= GameCanvas.sw)
      x2 = GameCanvas.sw - 1;
    graphics.setClip(0, 0, GameCanvas.sw, GameCanvas.sh);
    graphics.setColor(color);
    graphics.drawLine(x1, y1, x2, y2);
  }

  public static void drawImageClipped(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int width, int height)
  {
    // Skipped only when the target starts at or past the right or bottom edge; targets starting
    // off the top or left are still drawn, partly clipped.
    if ((x < GameCanvas.sw) && (y < GameCanvas.sh))
    {
      // Clipping to the destination and drawing the whole image shifted by (srcX, srcY) shows just
      // the piece of the given size at (srcX, srcY).
      graphics.setClip(x, y, width, height);
      graphics.drawImage(image, x - srcX, y - srcY, 0);
    }
  }

  public static void drawPaddedDigits(Graphics graphics, Image image, int x, int y, int srcX, int srcY, String text, int digitWidth, int digitHeight, int minLength)
  {
    if (!text.equals(""))
    {
      // Pads with zeros up to minLength and draws longer text in full; 7 with minLength 4 becomes
      // 0007.
      if (text.length() < minLength) {
        int padding = minLength - text.length();
        for (int j = 0; j < padding; j++)
          text = "0" + text;
      }
      // digits are drawn right-aligned, ending at x
      graphics.setClip(x - digitWidth * text.length(), y, digitWidth * text.length(), digitHeight);
      // Walks from the last character, placing the k-th from the right at x - (k + 1) *
      // digitWidth; digit d is taken from srcX + d * digitWidth in the glyph strip.
      for (int k = 0; k < text.length(); k++)
        drawImageClipped(graphics, image, x - (k + 1) * digitWidth, y, srcX + Character.digit(text.charAt(text.length() - 1 - k), 10) * digitWidth, srcY, digitWidth, digitHeight);
    }
  }

  public static void drawText(Graphics graphics, int color, String text, int x, int y, int anchor)
  {
    graphics.setClip(0, 0, GameCanvas.sw, GameCanvas.sh);
    graphics.setColor(color);
    // System face, plain style, small size.
    graphics.setFont(Font.getFont(0, 0, 8));
    graphics.drawString(text, x, y, anchor);
  }

  public static int randomInt(int bound)
  {
    // The shift pair clears the sign bit, so the remainder falls in 0 to bound - 1. bound must be
    // positive; zero throws ArithmeticException.
    return (random.nextInt() << 1 >>> 1) % bound;
  }

  public static int[] shuffle(int[] values)
  {
    int length = values.length;
    // Works in place: each position in turn is swapped with a random one, possibly itself, and the
    // same array is returned.
    for (int j = 0; j < length; j++)
    {
      int swapIndex = randomInt(length);
      int temp = values[j];
      values[j] = values[swapIndex];
      values[swapIndex] = temp;
    }
    return values;
  }

  public static void resetFrameCounter()
  {
    frameCounter = 0;
  }

  public static boolean countFrames(int limit)
  {
    frameCounter += 1;
    // True on every (limit + 1)-th call, after which the count restarts: with limit 2, the third
    // call returns true.
    if (frameCounter > limit)
    {
      frameCounter = 0;
      return true;
    }
    return false;
  }

  public static void resetSlot(int slot)
  {
    slotCounters[slot] = 0;
  }

  public static boolean incrementSlot(int slot, int limit)
  {
    slotCounters[slot] += 1;
    // Same rhythm as countFrames, but per slot.
    if (slotCounters[slot] > limit)
    {
      slotCounters[slot] = 0;
      return true;
    }
    return false;
  }

  public static void drawLabel(Graphics graphics, String text, int x, int y, int color)
  {
    graphics.setClip(0, 0, GameCanvas.sw, GameCanvas.sh);
    graphics.setColor(color);
    graphics.setFont(Font.getFont(0, 0, 8));
    // Anchor 20 is TOP | LEFT.
    graphics.drawString(text, x, y, 20);
  }

  public static void drawCenteredText(Graphics graphics, String text, int color, int x, int y, int width, int height)
  {
    graphics.setFont(Font.getFont(0, 0, 8));
    int textWidth = graphics.getFont().stringWidth(text);
    int textHeight = graphics.getFont().getHeight();
    // Centres the text within the box; text larger than the box is cut by the clip.
    int textX = x + (width - textWidth) / 2;
    int textY = y + (height - textHeight) / 2;
    graphics.setClip(x, y, width, height);
    graphics.setColor(color);
    graphics.drawString(text, textX, textY, 0);
  }

  public static void drawArrow(Graphics graphics, int x, int y, int direction, int bodyColor, int edgeColor)
  {
    graphics.setColor(bodyColor);
    graphics.setClip(x, y, 9, 9);
    switch (direction)
    {
      case 0:
        for (int j = 0; j < 5; j++)
          graphics.drawLine(x + j, y + 4 - j, x + j, y + 4 + j);
        graphics.setColor(edgeColor);
        graphics.drawLine(x, y + 4, x + 4, y);
        graphics.drawLine(x, y + 4, x + 4, y + 8);
        graphics.drawLine(x + 4, y, x + 4, y + 8);
        break;
      case 1:
        for (int k = 0; k < 5; k++)
          graphics.drawLine(x + k, y + k, x + k, y + 8 - k);
        graphics.setColor(edgeColor);
        graphics.drawLine(x, y, x + 4, y + 4);
        graphics.drawLine(x, y + 8, x + 4, y + 4);
        graphics.drawLine(x, y, x, y + 8);
        break;
      case 2:
        for (int m = 0; m < 5; m++)
          graphics.drawLine(x + 4 - m, y + m, x + 4 + m, y + m);
        graphics.setColor(edgeColor);
        graphics.drawLine(x + 4, y, x, y + 4);
        graphics.drawLine(x + 4, y, x + 8, y + 4);
        graphics.drawLine(x, y + 4, x + 8, y + 4);
        break;
      case 3:
        for (int n = 0; n < 5; n++)
          graphics.drawLine(x + n, y + n, x + 8 - n, y + n);
        graphics.setColor(edgeColor);
        graphics.drawLine(x, y, x + 4, y + 4);
        graphics.drawLine(x + 8, y, x + 4, y + 4);
        graphics.drawLine(x, y, x + 8, y);
    }
  }

  public static void drawTiles(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int tileWidth, int tileHeight, int[] tiles)
  {
    // tiles are laid out 7 per row in the source image; negative entries are skipped
    for (int i = 0; i < tiles.length; i++)
      if (tiles[i] >= 0)
      {
        // Skipped entries do not advance x, so drawn tiles stay contiguous; tile 9 comes from
        // column 2, row 1 of the sheet.
        int tile = tiles[i];
        drawImageClipped(graphics, image, x, y, srcX + tile % 7 * tileWidth, srcY + tile / 7 * tileHeight, tileWidth, tileHeight);
        x += tileWidth;
      }
  }

  public static void drawDigits(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int value, int digitWidth, int digitHeight)
  {
    // Left-aligned from x with no padding; each character should be a decimal digit, since its
    // value picks the glyph.
    String text = "" + value;
    graphics.setClip(x, y, digitWidth * text.length(), digitHeight);
    for (int i = 0; i < text.length(); i++)
      drawImageClipped(graphics, image, x + i * digitWidth, y, srcX + Character.digit(text.charAt(i), 10) * digitWidth, srcY, digitWidth, digitHeight);
  }

  public static void drawDigitString(Graphics graphics, Image image, int x, int y, int srcX, int srcY, String text, int digitWidth, int digitHeight, int minLength)
  {
    if (!text.equals(""))
    {
      if (text.length() < minLength) {
        int padding = minLength - text.length();
        for (int j = 0; j < padding; j++)
          text = "0" + text;
      }
      // Same as drawPaddedDigits but left-aligned, starting at x.
      graphics.setClip(x, y, digitWidth * text.length(), digitHeight);
      for (int k = 0; k < text.length(); k++)
        drawImageClipped(graphics, image, x + k * digitWidth, y, srcX + Character.digit(text.charAt(k), 10) * digitWidth, srcY, digitWidth, digitHeight);
    }
  }
}
