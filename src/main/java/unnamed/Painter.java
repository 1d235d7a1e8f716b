/*
 * Wraps MIDP Graphics calls that draw shapes, images and text at anchored positions, using one
 * shared static font and its metrics. Each draw method takes a mode: a mode of 1 offsets the point
 * by the inherited originX and originY. Most methods then place the shape with the inherited
 * alignX and alignY, while the arc methods apply the anchor bits themselves. drawStringAligned
 * reads font and lineHeight, so chooseFont must run before it.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Painter extends GameState {
  /**
   * These fields are shared by all instances and are set only by chooseFont.
   */
  public static Font font;
  public static int spaceWidth;
  public static int lineHeight;
  public static int baseline;
  public static int descent;
  public static Command[] menuCommands;
  public static int[] offsetPair = new int[2];
  public static int[] sizePair = new int[2];

  public void resetLabels() {
    super.resetLabels();
    // Builds 19 SCREEN commands (type 1), so Drawable.labels and commandPriorities need at least 19
    // entries.
    menuCommands = new Command[19];
    for (int i = 0; i < 19; i++)
      menuCommands[i] = new Command(Drawable.labels[i], Command.SCREEN,
          Drawable.commandPriorities[i]);
  }

  /**
   * left and right are indices into Drawable.labels.
   */
  public final void setSoftKeys(int left, int right) {
    setLabels(Drawable.labels[left], Drawable.labels[right]);
  }

  public final void chooseFont(int size, int maxLineHeight) {
    font = canvas.getFont(size);
    // Step down one size if the font is too tall for the line
    if (font.getHeight() > maxLineHeight && size > 1) {
      size--;
      font = canvas.getFont(size);
    }
    spaceWidth = font.stringWidth(" ");
    lineHeight = font.getHeight();
    baseline = font.getBaselinePosition();
    // This is the pixel count below the baseline: a height of 16 with a baseline of 13 gives 3.
    descent = lineHeight - baseline;
  }

  public final void applyFont(Graphics g) {
    g.setFont(font);
  }

  public final void applyColor(Graphics g, int color) {
    g.setColor(BaseCanvas.colorFor(color));
  }

  public final void fillRectAligned(Graphics g, int x, int y, int w, int h,
      int anchor, int mode) {
    // Mode 1 shifts the point by originX and originY; any other mode uses it as given.
    if (mode == 1) {
      x += originX;
      y += originY;
    }
    g.fillRect(alignX(x, w, anchor), alignY(y, h, anchor), w, h);
  }

  public final void drawRectAligned(Graphics g, int x, int y, int w, int h,
      int anchor, int mode) {
    System.out.println("drawRect-----------------");
    if (mode == 1) {
      x += originX;
      y += originY;
    }
    g.drawRect(alignX(x, w, anchor), alignY(y, h, anchor), w, h);
  }

  public final void drawLineAligned(Graphics g, int x1, int y1, int x2, int y2,
      int mode) {
    if (mode == 1) {
      x1 += originX;
      y1 += originY;
      x2 += originX;
      y2 += originY;
    }
    g.drawLine(x1, y1, x2, y2);
  }

  public final void fillArcAligned(Graphics g, int x, int y, int w, int h,
      int startAngle, int endAngle, int anchor, int mode) {
    if (mode == 1) {
      x += originX;
      y += originY;
    }
    // Each anchor bit is checked on its own, so RIGHT and HCENTER together shift x by w plus w/2.
    // With w of 40, HCENTER alone moves x left by 20.
    if ((anchor & Graphics.RIGHT) != 0)
      x -= w;
    if ((anchor & Graphics.HCENTER) != 0)
      x -= w / 2;
    if ((anchor & Graphics.BOTTOM) != 0)
      y -= h;
    if ((anchor & Graphics.VCENTER) != 0)
      y -= h / 2;
    // Nothing is drawn when the two angle arguments are equal.
    if (startAngle - endAngle != 0)
      g.fillArc(x, y, w, h, startAngle, endAngle);
  }

  public final void drawArcAligned(Graphics g, int x, int y, int w, int h,
      int startAngle, int endAngle, int anchor, int mode) {
    if (mode == 1) {
      x += originX;
      y += originY;
    }
    if ((anchor & Graphics.RIGHT) != 0)
      x -= w;
    if ((anchor & Graphics.HCENTER) != 0)
      x -= w / 2;
    if ((anchor & Graphics.BOTTOM) != 0)
      y -= h;
    if ((anchor & Graphics.VCENTER) != 0)
      y -= h / 2;
    if (startAngle - endAngle != 0)
      g.drawArc(x, y, w, h, startAngle, endAngle);
  }

  public final void drawImageAligned(Graphics g, Image image, int x, int y,
      int anchor, int mode) {
    if (mode == 1) {
      x += originX;
      y += originY;
    }
    g.drawImage(image, alignX(x, image.getWidth(), anchor), alignY(y, image
        .getHeight(), anchor), Graphics.TOP | Graphics.LEFT);
  }

  public final void drawImageClipped(Graphics g, Image image, int srcX,
      int srcY, int width, int height, int destX, int destY, int anchor, int mode) {
    // Clamps the source rectangle to the image. For a 100-wide image, srcX 80 with width 40 leaves
    // a width of 20. If the result is empty, nothing is drawn.
    if (srcX < 0)
      srcX = 0;
    if (srcY < 0)
      srcY = 0;
    if (srcX + width > image.getWidth())
      width = image.getWidth() - srcX;
    if (srcY + height > image.getHeight())
      height = image.getHeight() - srcY;
    if (width <= 0)
      return;
    if (height <= 0)
      return;
    if (mode == 1) {
      destX += originX;
      destY += originY;
    }
    // The current clip is saved and then restored after drawing, because setClip replaces the clip
    // rather than intersecting with it.
    int prevClipX = g.getClipX();
    int prevClipY = g.getClipY();
    int prevClipW = g.getClipWidth();
    int prevClipH = g.getClipHeight();
    int finalX = alignX(destX, width, anchor);
    int finalY = alignY(destY, height, anchor);
    g.setClip(finalX, finalY, width, height);
    System.out.println("-------------drawClip-----------");
    // The whole image is shifted so that the source corner lands on the clip corner. For example,
    // finalX 10 with srcX 30 places the image at x -20, and the clip hides everything outside the
    // region.
    g.drawImage(image, finalX - srcX, finalY - srcY, Graphics.TOP | Graphics.LEFT);
    g.setClip(prevClipX, prevClipY, prevClipW, prevClipH);
  }

  public final void drawStringAligned(Graphics g, String text, int x, int y,
      int anchor, int mode) {
    if (mode == 1) {
      x += originX;
      y += originY;
    }
    // The width comes from the shared font and the height from lineHeight, so the anchor treats
    // the text as a single line.
    int finalX = alignX(x, font.stringWidth(text), anchor);
    int finalY = alignY(y, lineHeight, anchor);
    System.out.println(new StringBuffer().append("str=======").append(text)
        .toString());
    g.drawString(text, finalX, finalY, Graphics.TOP | Graphics.LEFT);
  }
}
