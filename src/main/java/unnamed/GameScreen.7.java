package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends Scene implements Tables, UiConstants, Drawable {

    // buffer3: one byte per entry, indexed by state[179]. Each bit enables one menu line, and a
    // cleared bit greys that line out.
    // helpTexts: lines of text for each page. state[26] selects the page shown.

    // direction: 1 up, 2 down, 3 right, 4 left
    private void drawArrow(Graphics g, int x, int y, int color, int direction, int mode, int anchor) {
        this.painter.applyColor(g, color);
        if (direction == 1) {
            int left = GameState.alignX(x, 10, anchor);
            int top = GameState.alignY(y, 6, anchor);
            // Each column grows one pixel taller toward the middle, so columns 4 and 5 reach the
            // apex at top + 1.
            fillRect(g, left, top + 5, 1, 1, mode, 20);
            fillRect(g, left + 1, top + 4, 1, 2, mode, 20);
            fillRect(g, left + 2, top + 3, 1, 3, mode, 20);
            fillRect(g, left + 3, top + 2, 1, 4, mode, 20);
            fillRect(g, left + 4, top + 1, 1, 5, mode, 20);
            fillRect(g, left + 5, top + 1, 1, 5, mode, 20);
            fillRect(g, left + 6, top + 2, 1, 4, mode, 20);
            fillRect(g, left + 7, top + 3, 1, 3, mode, 20);
            fillRect(g, left + 8, top + 4, 1, 2, mode, 20);
            fillRect(g, left + 9, top + 5, 1, 1, mode, 20);
        }
        if (direction == 2) {
            int left = GameState.alignX(x, 10, anchor);
            int top = GameState.alignY(y, 6, anchor);
            fillRect(g, left, top, 1, 1, mode, 20);
            fillRect(g, left + 1, top, 1, 2, mode, 20);
            fillRect(g, left + 2, top, 1, 3, mode, 20);
            fillRect(g, left + 3, top, 1, 4, mode, 20);
            fillRect(g, left + 4, top, 1, 5, mode, 20);
            fillRect(g, left + 5, top, 1, 5, mode, 20);
            fillRect(g, left + 6, top, 1, 4, mode, 20);
            fillRect(g, left + 7, top, 1, 3, mode, 20);
            fillRect(g, left + 8, top, 1, 2, mode, 20);
            fillRect(g, left + 9, top, 1, 1, mode, 20);
        }
        if (direction == 3) {
            int left = GameState.alignX(x, 5, anchor);
            int top = GameState.alignY(y, 10, anchor);
            fillRect(g, left, top + 0, 1, 1, mode, 20);
            fillRect(g, left, top + 1, 2, 1, mode, 20);
            fillRect(g, left, top + 2, 3, 1, mode, 20);
            fillRect(g, left, top + 3, 4, 1, mode, 20);
            fillRect(g, left, top + 4, 5, 1, mode, 20);
            fillRect(g, left, top + 5, 5, 1, mode, 20);
            fillRect(g, left, top + 6, 4, 1, mode, 20);
            fillRect(g, left, top + 7, 3, 1, mode, 20);
            fillRect(g, left, top + 8, 2, 1, mode, 20);
            fillRect(g, left, top + 9, 1, 1, mode, 20);
        }
        if (direction == 4) {
            int left = GameState.alignX(x, 5, anchor);
            int top = GameState.alignY(y, 10, anchor);
            // The upper half, rows 0 to 4, is drawn first, then the mirrored lower half, rows 9 to
            // 5, each row right-aligned to left + 4.
            fillRect(g, left + 4, top + 0, 1, 1, mode, 20);
            fillRect(g, left + 3, top + 1, 2, 1, mode, 20);
            fillRect(g, left + 2, top + 2, 3, 1, mode, 20);
            fillRect(g, left + 1, top + 3, 4, 1, mode, 20);
            fillRect(g, left + 0, top + 4, 5, 1, mode, 20);
            fillRect(g, left + 4, top + 9, 1, 1, mode, 20);
            fillRect(g, left + 3, top + 8, 2, 1, mode, 20);
            fillRect(g, left + 2, top + 7, 3, 1, mode, 20);
            fillRect(g, left + 1, top + 6, 4, 1, mode, 20);
            fillRect(g, left + 0, top + 5, 5, 1, mode, 20);
        }
    }

    private void drawImage(Graphics g, Image image, int x, int y, int mode, int anchor) {
        if (image == null) {
            return;
        }
        // The painter takes anchor before mode, so every wrapper here swaps the last two
        // arguments when forwarding.
        this.painter.drawImageAligned(g, image, x, y, anchor, mode);
    }

    private void drawImageRegion(Graphics g, Image image, int x, int y, int srcX, int srcY, int width, int height, int mode, int anchor) {
        if (image == null) {
            return;
        }
        this.painter.drawImageClipped(g, image, srcX, srcY, width, height, x, y, anchor, mode);
    }

    private void drawRect(Graphics g, int x, int y, int width, int height, int mode, int anchor) {
        this.painter.drawRectAligned(g, x, y, width, height, anchor, mode);
    }

    private void fillRect(Graphics g, int x, int y, int width, int height, int mode, int anchor) {
        this.painter.fillRectAligned(g, x, y, width, height, anchor, mode);
    }

    private void fillArc(Graphics g, int x, int y, int width, int height, int startAngle, int arcAngle, int mode, int anchor) {
        this.painter.fillArcAligned(g, x, y, width, height, startAngle, arcAngle, anchor, mode);
    }

    private void drawArc(Graphics g, int x, int y, int width, int height, int startAngle, int arcAngle, int mode, int anchor) {
        this.painter.drawArcAligned(g, x, y, width, height, startAngle, arcAngle, anchor, mode);
    }

    // layout selects the area that is filled
    private void fillBackground(Graphics g, int color, int layout) {
        int width = 228;
        int height = 110;
        int left = 6;
        int top = 32;
        int mode = 1;
        if (layout == 1) {
            left = 12;
            top = 7;
            width = 216;
            height = 135;
        }
        if (layout == 2) {
            left = 0;
            top = 0;
            width = 240;
            height = 240;
        }
        if (layout == 0) {
            top = 0;
            left = 0;
            width = 240;
            height = 142;
        }
        if (layout == 4) {
            left = 0;
            top = 0;
            width = 240;
            height = 168;
        }
        if (layout == 5) {
            left = 0;
            top = 0;
            width = 240;
            height = 168;
        }
        if (layout == 3) {
            left = 0;
            top = 0;
            // Only layout 3 takes its size from state and uses mode 0, where the others use mode
            // 1.
            width = this.state[10];
            height = this.state[11];
            mode = 0;
        }
        this.painter.applyColor(g, color);
        fillRect(g, left, top, width, height, mode, 20);
    }

    // fills every other pixel in a checkerboard pattern
    private void drawChecker(Graphics g, int x, int y, int width, int height, int color, int flags, int anchor) {
        // Bit 1 shifts the origin by state[12] and state[13] before alignment.
        if ((flags & 1) != 0) {
            x += this.state[12];
            y += this.state[13];
        }
        int left = GameState.alignX(x, width, anchor);
        int top = GameState.alignY(y, height, anchor);
        this.painter.applyColor(g, color);
        for (int row = 0; row < height; row += 1) {
            for (int col = 0; col < width; col += 1) {
                // A pixel is drawn when row + col is odd, so row 0 fills columns 1, 3, 5. Each
                // pixel is its own call, about width * height / 2 in all.
                if (((row % 2) == 0 && (col % 2) != 0) || ((row % 2) != 0 && (col % 2) == 0)) {
                    fillRect(g, left + col, top + row, 1, 1, 0, 20);
                }
            }
        }
    }

    private void drawLine(Graphics g, int x1, int y1, int x2, int y2, int mode) {
        this.painter.drawLineAligned(g, x1, y1, x2, y2, mode);
    }

    private void drawBanner(Graphics g, int x, int y, int width, int backColor, int frameColor, int textColor, String text) {
        this.painter.applyColor(g, backColor);
        fillRect(g, x, y + 4, width - 4 - 6 + 6, 20, 1, 20);
        fillRect(g, x + width - 4 - 6 - 1, y + 4, 12, 16, 1, 20);
        // The white highlight lines go down before the frame color, so the frame strokes drawn
        // later overlap them.
        this.painter.applyColor(g, 16777215);
        drawLine(g, x, y + 3, x + width - 3 - 1, y + 3, 1);
        drawLine(g, x + width - 3 + 3, y + 3, x + width - 3, y + 23 - 14, 1);
        drawLine(g, x + width - 3 + 5, y + 3 + 9 - 3 + 6, x + width - 14 + 6, y + 23 - 3 - 1 + 6, 1);
        drawLine(g, x + width - 3 + 5, y + 3 + 9 - 4 + 6, x + width - 14 + 6, y + 23 - 3 - 1 + 6, 1);
        drawLine(g, x + 5, y + 4 + 15 + 5, x + width - 14, y + 4 + 15 + 5, 1);
        this.painter.applyColor(g, frameColor);
        fillRect(g, x, y, width + 3, 3, 1, 20);
        fillRect(g, x + width - 3 + 3, y, 3, 17, 1, 20);
        fillRect(g, x - 1, y + 4 + 15 + 1 + 5, width - 14 + 7, 3, 1, 20);
        drawLine(g, x + width - 3 + 4, y + 3 + 9 - 2 + 6, x + width - 14 + 5, y + 23 - 3 + 6, 1);
        drawLine(g, x + width - 3 + 5, y + 3 + 9 - 2 + 6, x + width - 14 + 5, y + 23 - 3 + 1 + 6, 1);
        drawLine(g, x + width - 3 + 4, y + 3 + 9 - 3 + 6, x + width - 14 + 3, y + 23 - 3 + 2 - 1 + 6, 1);
        this.painter.applyColor(g, textColor);
        // 36 matches Graphics.BOTTOM | Graphics.LEFT.
        drawLabel(g, text, x, y + 4 + 15 - 1 + 9, 1, 36);
    }

    private void drawTitleBanner(Graphics g, int x, int y, int width, int backColor, int frameColor, int textColor, String text) {
        this.painter.applyColor(g, backColor);
        fillRect(g, x, y + 4 - 6 - 6, width - 4 - 6, 22, 1, 20);
        fillRect(g, x + width - 4 - 6, y + 4 - 6 - 6, 6, 20, 1, 20);
        this.painter.applyColor(g, 16777215);
        drawLine(g, x - 8, y + 3 - 6 - 7, x + width - 3 - 1 - 5, y + 3 - 6 - 7, 1);
        drawLine(g, x + width - 3 - 1, y + 3 - 6, x + width - 3 - 1, y + 23 - 14 + 6, 1);
        drawLine(g, x + width - 3 - 1, y + 3 + 9 - 3, x + width - 14 - 0, y + 23 - 3 - 1, 1);
        drawLine(g, x + width - 3 - 1, y + 3 + 9 - 4, x + width - 14 - 1, y + 23 - 3 - 1, 1);
        drawLine(g, x, y + 19, x + width - 14, y + 19, 1);
        this.painter.applyColor(g, frameColor);
        fillRect(g, x, y - 6 - 5, width - 1, 3, 1, 20);
        fillRect(g, x + width - 3 - 1, y + 1 - 6 - 4, 3, 15, 1, 20);
        fillRect(g, x, y + 23 - 3 - 8, width - 14, 3, 1, 20);
        drawLine(g, x + width - 3 + 0, y + 3 + 9 - 3 - 4, x + width - 14 - 0, y + 23 - 3 + 0 - 8, 1);
        drawLine(g, x + width - 3 + 1, y + 3 + 9 - 3 - 4, x + width - 14 - 0, y + 23 - 3 + 1 - 8, 1);
        drawLine(g, x + width - 3 + 2, y + 3 + 9 - 3 - 4, x + width - 14 - 0, y + 23 - 3 + 2 - 8, 1);
        this.painter.applyColor(g, textColor);
        drawLabel(g, text, x + 8, y + 4 - 6 + 15 + 1, 1, 36);
    }

    private void drawLabelPlate(Graphics g, int x, int y, int width, int backColor, int frameColor) {
        this.painter.applyColor(g, backColor);
        fillRect(g, x + 1, y + 4, width - 4 - 6 + 1, 18, 1, 20);
        fillRect(g, x + width - 4 - 6 + 1, y + 4, 7, 11, 1, 20);
        this.painter.applyColor(g, 16777215);
        drawLine(g, x, y + 3, x + width - 3 - 1, y + 3, 1);
        drawLine(g, x + width - 3, y + 3, x + width - 3, y + 23 - 14, 1);
        drawLine(g, x + width - 3 + 1, y + 3 + 9 - 1, x + width - 14 + 2, y + 23 - 3 + 1, 1);
        drawLine(g, x + width - 3 + 1, y + 3 + 9 - 2, x + width - 14 + 1, y + 23 - 3 + 1, 1);
        drawLine(g, x, y + 22, x + width - 14, y + 22, 1);
        drawLine(g, x + width - 3 - 2, y + 3 + 1, x + width - 3 - 2, y + 3 + 1, 1);
        this.painter.applyColor(g, frameColor);
        fillRect(g, x, y, width - 1, 3, 1, 20);
        fillRect(g, x + width - 3 + 2, y + 1, 3, 10, 1, 20);
        fillRect(g, x, y + 23 - 3 + 3, width - 14 + 2, 3, 1, 20);
        drawLine(g, x + width - 3 + 2, y + 3 + 9 - 1, x + width - 14 + 2, y + 23 - 3 + 2, 1);
        drawLine(g, x + width - 3 + 3, y + 3 + 9 - 1, x + width - 14 + 2, y + 23 - 3 + 3, 1);
        drawLine(g, x + width - 3 + 4, y + 3 + 9 - 1, x + width - 14 + 2, y + 23 - 3 + 4, 1);
    }

    private void drawFrame(Graphics g, int x, int y, int width, int height, int color) {
        this.painter.applyColor(g, color);
        // Every bar starts one pixel in, so the four outer corner pixels stay unpainted.
        fillRect(g, x + 1, y, width - 2, 3, 1, 20);
        fillRect(g, x, y + 1, 3, height - 2, 1, 20);
        fillRect(g, x + width - 3, y + 1, 3, height - 2, 1, 20);
        fillRect(g, x + 1, y + height - 3, width - 2, 3, 1, 20);
    }

    private void drawFilledFrame(Graphics g, int x, int y, int width, int height, int frameColor, int fillColor) {
        this.painter.applyColor(g, fillColor);
        // The fill goes first so the frame drawn next stays on top of it.
        fillRect(g, x + 1, y + 1, width - 2, height - 2, 1, 20);
        drawFrame(g, x, y, width, height, frameColor);
    }

    // fills the screen around the given rectangle
    public void fillOutside(Graphics g, int x, int y, int width, int height, int color) {
        this.painter.applyColor(g, color);
        fillRect(g, 0, 0, x, 240, 1, 20);
        fillRect(g, 240, 0, 240 - (x + width), 240, 1, 24);
        fillRect(g, 0, 0, 240, y, 1, 20);
        fillRect(g, 0, 240, 240, 240 - (y + height), 1, 36);
    }

    private void drawTextBox(Graphics g, int x, int y, int width, int height) {
        // With no title, the title slot is painted over in the state[180] color instead of drawing
        // a banner.
        if (this.hintText == null || this.hintText.equals("")) {
            this.painter.applyColor(g, this.state[180]);
            fillRect(g, 0, 165, 71, 29, 1, 20);
        } else {
            // The title kinds listed use one banner color, and every other kind uses the second.
            if (this.hintIndex == 0 || this.hintIndex == 8 || this.hintIndex == 17 || this.hintIndex == 18 || this.hintIndex == 19 || this.hintIndex == 20 || this.hintIndex == 21 || this.hintIndex == 22) {
                drawTitleBanner(g, 0, 147, 71, 2013592, 16723326, 16777215, this.hintText);
            } else {
                drawTitleBanner(g, 0, 147, 71, 16544788, 16723326, 16777215, this.hintText);
            }
        }
        this.painter.applyColor(g, 5963811);
        fillRect(g, x + 4, y + 4 - 7, width - 8, height - 8 + 8, 1, 20);
        this.painter.applyColor(g, 16777215);
        drawRect(g, x + 3, y + 3 - 7, width - 7 + 10, height - 7 + 10 - 3, 1, 20);
        drawLine(g, x + width - 5, y + 4, x + width - 5, y + 4, 1);
        drawLine(g, x + 4, y + height - 5, x + 4, y + height - 5, 1);
        drawFrame(g, x, y - 8, width, height + 9, 16723326);
    }

    private void drawMessageScreen(Graphics g) {
        fillBackground(g, 16777215, 2);
        drawFrame(g, 3, 29, 234, 116, 16746990);
        // Setting state[180] to white and the hintText to empty makes drawTextBox clear the title
        // slot to match this white background.
        this.state[180] = 16777215;
        this.hintText = "";
        this.hintIndex = 10;
        drawTextBox(g, 3, 168, 234, 70);
        this.painter.applyColor(g, 16723326);
        int half = 15 / 2;
        String str = "";
        if (this.state[88] == 1) {
            str = this.labels[0];
        } else if (this.state[60] > 21) {
            if (this.state[63] == 5) {
                str = this.labels[1];
            } else {
                str = this.labels[2];
            }
        } else if (this.state[158] != 2) {
            str = this.labels[145 + this.state[61]];
        } else {
            str = this.labels[154 + this.state[61]];
        }
        // The message is centered a quarter of its width left of 120, and the suffix starts a
        // quarter right of it. For a width of 80, that is at 100 and at 140.
        drawBorderedText(g, str, 120 - (this.painter.textWidth(str) / 4), 87, 1, 3, 16723326, 16723326);
        String suffix = "";
        int count = 0;
        while (true) {
            int current = count;
            // labels[3] is repeated state[175] % 5 times, 0 to 4. For example, 7 gives two copies.
            if (current >= this.state[175] % 5) {
                break;
            }
            StringBuffer sb = new StringBuffer();
            sb.append(suffix);
            sb.append(this.labels[3]);
            suffix = sb.toString();
            count = current + 1;
        }
        drawBorderedText(g, suffix, 120 + (this.painter.textWidth(str) / 4), 87, 1, 6, 16723326, 16723326);
    }

    private void drawMenuPage(Graphics g, StringBuffer[] items, int pageCount, int page, int style, int selected, int itemCount) {
        int lineHeight = 21;
        int halfLine = lineHeight / 2;
        drawTextBox(g, 3, 168, 234, 70);
        // Three lines per page. When itemCount is 3 or fewer, all three lines are drawn, so items
        // must then hold at least three entries.
        for (int line = 0; line < 3 && (itemCount <= 3 || (page * 3) + line < itemCount); line++) {
            int highlightColor = 0;
            int textColor = 16777215;
            if (this.state[88] == 1) {
                // Each page shift moves the bit by 3. For example, counters[6] = 1 and line 2
                // test bit 5.
                int bit = 1 << (line + (3 * this.counters[6]));
                if ((this.buffer3[this.state[179]] & bit) == 0) {
                    highlightColor = 8947848;
                    textColor = 8947848;
                }
            }
            if (selected == line) {
                // Line centers fall at y 185, 206 and 227.
                drawStyledText(g, items[(line + (page * 3))].toString(), 18, ((180 + (lineHeight * line)) + halfLine) - 5, highlightColor, 16764125, 1, 6);
            } else {
                this.painter.applyColor(g, textColor);
                drawLabel(g, items[(line + (page * 3))].toString(), 18, ((180 + (lineHeight * line)) + halfLine) - 5, 1, 6);
            }
        }
        // Both arrows are cleared separately, because clearScrollArrows handles only one bit per
        // call.
        clearScrollArrows(g, 1, 0);
        clearScrollArrows(g, 2, 0);
        if (page != pageCount && pageCount - 1 > 0) {
            drawScrollArrows(g, 2, 0);
        }
        if (page != 0) {
            drawScrollArrows(g, 1, 0);
        }
    }

    // mask bit 1: up arrow, bit 2: down arrow
    private void drawScrollArrows(Graphics g, int mask, int offset) {
        if ((mask & 1) != 0) {
            drawArrow(g, 216, 171 + offset, 16777215, 1, 1, 17);
        }
        if ((mask & 2) != 0) {
            drawArrow(g, 216, 224 + offset, 16777215, 2, 1, 17);
        }
    }

    private void clearScrollArrows(Graphics g, int mask, int offset) {
        // Clearing redraws the arrow in the text box fill color 5963811, so it only hides the
        // arrow on that background.
        this.painter.applyColor(g, 5963811);
        if ((mask & 1) != 0) {
            drawArrow(g, 216, 171 + offset, 5963811, 1, 1, 17);
        } else {
            // Because of the else, mask 3 clears only the up arrow.
            if ((mask & 2) != 0) {
                drawArrow(g, 216, 224 + offset, 5963811, 2, 1, 17);
            }
        }
    }

    private void drawPagedText(Graphics g) {
        // With no helpTexts set, nothing is drawn, not even the background.
        if (this.helpTexts == null) {
            return;
        }
        renderFrame(g, 1, 1);
        int page = this.state[26];
        int length = this.helpTexts[page].length;
        int maxWidth = 0;
        // The width is measured over every page, not just the current one, so the box keeps its
        // position when paging. The result ends between the widest line and 2 pixels more.
        for (int p = 0; p < this.helpTexts.length; p++) {
            for (int line = 0; line < this.helpTexts[p].length; line++) {
                if (this.painter.textWidth(this.helpTexts[p][line]) > maxWidth) {
                    maxWidth = this.painter.textWidth(this.helpTexts[p][line]);
                    maxWidth += 2;
                }
            }
        }
        int left = GameState.alignX(120, maxWidth, 1);
        int height = this.state[22] * 19 + 2;
        int top = GameState.alignY(120, height, 2);
        fillBackground(g, 16723326, 2);
        this.painter.applyColor(g, 16777215);
        try {
            this.painter.applyColor(g, 16777215);
            for (int line = 0; line < length; line++) {
                drawLabel(g, this.helpTexts[page][line], left + 1, top + 1, 1, 20);
                top += this.state[22] + 2;
            }
        } catch (Exception e) {
            this.state[4] = 1;
            return;
        }
        // Arrows show when state[23] % 8 is 5, 6 or 7, so they blink.
        if (this.state[23] % 8 > 4) {
            if (page > 0) {
                // The left arrow needs an earlier page and the right arrow a later one. They are
                // anchored at the screen edges with 36 and 40 (bottom-left and bottom-right).
                drawArrow(g, 0, 120, 16777215, 4, 1, 36);
            }
            if (page < this.helpTexts.length - 1) {
                drawArrow(g, 240, 120, 16777215, 3, 1, 40);
            }
        }
    }
}
