package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends BaseCanvas implements Drawable, MenuLayout, Drawable2 {

    private void processState(int input) {
        switch (input) {
            case 8962: {
                // Clearing counters[6] restarts the three-line loop below; counters[3] is
                // not reset, so reading resumes where the last page stopped.
                this.counters[4] = 0;
                this.counters[6] = 0;
                this.counters[5] = 0;
                this.counters[2] = 0;
                this.pushEvent(5376);
                int n = 17;
                int n2 = 18;
                if (this.state[189] == 0) {
                    n = 4;
                    n2 = -1;
                }
                if (this.state[191] == 1 && this.state[88] == 0 && this.state[189] == 0) {
                    n = 4;
                    n2 = 13;
                }
                if (this.state[88] == 1) {
                    n = 4;
                    n2 = 5;
                }
                this.setChannel(n, n2);
            }
            // falls through: lay out the next lines right away
            case 8971: {
                System.out.println(" \u8fdb\u5165\u5bf9\u8bdd\u903b\u8f91\u5904\u7406\uff01 ");
                this.labels[5] = this.labels[4];
                this.labels[6] = this.labels[4];
                this.labels[7] = this.labels[4];
                // split the text at '*' into up to three lines
                while (this.counters[6] < 3) {
                    // counters[3] is the read position and counters[0] the text end. The '*'
                    // is consumed but not copied, and a line with no chars keeps labels[4].
                    int n = 0;
                    int c = this.counters[3];
                    while (this.counters[3] < this.counters[0]) {
                        if (this.chars[this.counters[3]] == '*') {
                            ++this.counters[3];
                            break;
                        }
                        ++n;
                        ++this.counters[3];
                    }
                    if (n > 0) {
                        StringBuffer sb = new StringBuffer();
                        sb.append(this.chars, c, n);
                        this.labels[5 + this.counters[6]] = sb.toString();
                        System.out.println("appString[" + (5 + this.counters[6]) + "]:" + this.labels[5 + this.counters[6]]);
                    }
                    // Counts a line even when it is empty, so the loop always ends after three
                    // lines.
                    ++this.counters[6];
                }
                this.animTimers.add(this.hintIndex, this.labels[5], this.labels[6], this.labels[7]);
                this.stateMachine.push(8966);
                this.pushEvent(5379);
                break;
            }
            case 8966: {
                ++this.counters[8];
                // Keeps the counter in 0-255; it drives the arrow blink in event 5381.
                this.counters[8] &= 0xFF;
                if (this.state[19] == 12) {
                    this.stateMachine.push(8967);
                    break;
                }
                if (this.state[19] == 17) {
                    this.state[187] = 1;
                    this.cachedWidth = 272;
                    this.stateMachine.push(8970);
                    this.stateMachine.push(8705);
                    break;
                }
                // Runs once, when state[189] is still 0; afterwards the state[189] == 1 test below
                // advances without waiting for a key.
                if (this.state[88] == 0 && this.state[89] == 0 && this.state[189] == 0 && this.state[191] == 1 && this.state[19] == 18) {
                    this.state[189] = 1;
                    this.setChannel(-1, -1);
                }
                // Without one of these keys or bit 0x400 of state[20], stay in 8966 and draw the
                // blinking arrow.
                if (!(this.state[19] == 16 || this.state[19] == 15 || (this.state[20] & 0x400) == 1024 || this.state[189] == 1)) {
                    this.stateMachine.push(8966);
                    this.pushEvent(5381);
                    break;
                }
                // Text exhausted: set the flag in state[188], go to 8961 and drop the text buffer
                // before collecting.
                if (this.counters[3] >= this.counters[0]) {
                    this.helper.set(this.state[188]);
                    this.pushEvent(5376);
                    this.stateMachine.push(8961);
                    this.chars = null;
                    System.gc();
                    break;
                }
                this.stateMachine.push(8962);
                break;
            }
            case 8967: {
                // History browsing needs at least two entries; index 0 is shown again on leaving
                // in 8969.
                if (this.animTimers.size() > 1) {
                    this.flags[46] = 1;
                    this.stateMachine.push(8968);
                    this.setHint(this.animTimers.getScore(this.flags[46]));
                    if (this.state[88] == 1) {
                        this.setChannel(-1, 5);
                        break;
                    }
                    this.setChannel(-1, -1);
                    break;
                }
                this.stateMachine.push(8966);
                break;
            }
            case 8968: {
                if (this.state[19] == 16) {
                    this.stateMachine.push(8969);
                    break;
                }
                // flags[46] stays within 1..size-1; stepping below 1 ends browsing.
                if (this.state[19] == 12 && this.flags[46] < this.animTimers.size() - 1) {
                    ++this.flags[46];
                    this.setHint(this.animTimers.getScore(this.flags[46]));
                }
                if (this.state[19] == 15) {
                    --this.flags[46];
                    if (this.flags[46] < 1) {
                        this.stateMachine.push(8969);
                        break;
                    }
                    this.setHint(this.animTimers.getScore(this.flags[46]));
                }
                this.stateMachine.push(8968);
                this.pushEvent(5376);
                this.pushEvent(2816);
                break;
            }
            case 8969: {
                this.setHint(this.animTimers.getScore(0));
                this.stateMachine.push(8970);
                this.pushEvent(5376);
                this.pushEvent(5379);
                break;
            }
            case 8970: {
                this.setChannel(4, -1);
                if (this.state[191] == 1 && this.state[88] == 0 && this.state[189] == 0) {
                    this.setChannel(4, 13);
                }
                if (this.state[88] == 1) {
                    this.setChannel(4, 5);
                }
                this.pushEvent(5389);
                this.pushEvent(5376);
                this.pushEvent(5379);
                if (this.state[152] != 0) {
                    this.pushEvent(3075);
                }
                // state[187] is set before 8705 is pushed and cleared here when the dialog
                // resumes.
                this.state[187] = 0;
                this.stateMachine.push(8966);
                break;
            }
            default:
                break;
        }
    }

    private void processChoiceState(int n) {
        if (n == 8972) {
            // Saves state[189] and clears it for the choice; on confirm it is restored only when
            // state[44] is 0.
            this.state[190] = this.state[189];
            // -1 marks no selection; confirm with key 16 is ignored until a move sets an index.
            this.counters[3] = -1;
            this.counters[5] = this.counters[3];
            this.state[189] = 0;
            this.stateMachine.push(8974);
        }
        if (n == 8974) {
            this.setChannel(4, -1);
            if (this.state[88] == 1) {
                this.setChannel(4, 5);
            }
            this.pushEvent(5389);
            this.pushEvent(5383);
            if (this.state[152] != 0) {
                this.pushEvent(3075);
            }
            this.stateMachine.push(8973);
        }
        if (n == 8973) {
            if (this.state[19] == 17) {
                this.state[187] = 1;
                this.cachedWidth = 272;
                this.stateMachine.push(8974);
                this.stateMachine.push(8705);
                return;
            }
            if (this.state[19] == 12) {
                // Steps back with wraparound: with 3 options, 0 becomes (0 + 2) % 3 = 2, and -1
                // (nothing selected) becomes 1. counters[2] must be above zero or % throws.
                this.counters[3] += this.counters[2] - 1;
                this.counters[3] %= this.counters[2];
                this.counters[5] = this.counters[3];
                this.pushEvent(5383);
                this.cachedWidth = 276;
            }
            if (this.state[19] == 15) {
                ++this.counters[3];
                this.counters[3] %= this.counters[2];
                this.counters[5] = this.counters[3];
                this.pushEvent(5383);
                this.cachedWidth = 276;
            }
            if (this.state[19] == 16 && this.counters[3] != -1) {
                if (this.state[88] != 1) {
                    if (this.state[179] >= 0) {
                        // remember which option was picked
                        int n3 = 1 << this.counters[3] + 3 * this.counters[6];
                        this.buffer3[this.state[179]] |= n3;
                    }
                    this.state[90] += this.counters[7 + this.counters[3]];
                    this.stateMachine.push(8961);
                    this.cachedWidth = 272;
                    if (this.state[44] == 0) {
                        this.state[189] = this.state[190];
                    }
                    return;
                }
                // only options picked before may be chosen
                int n4 = 1 << this.counters[3] + 3 * this.counters[6];
                // Uses the same bit as the record above; an option never picked gives sound 273
                // and stays in 8973.
                if ((this.buffer3[this.state[179]] & n4) != 0) {
                    this.state[90] += this.counters[7 + this.counters[3]];
                    this.stateMachine.push(8961);
                    this.cachedWidth = 272;
                    return;
                }
                this.cachedWidth = 273;
            }
            this.stateMachine.push(8973);
        }
    }

    private void setScriptPosition(int n) {
        // state[90] is the read cursor used by every readByte method, so n is an offset from
        // cursorY.
        this.state[90] = this.cursorY + n;
        this.state[70] = 0;
    }

    private void resetInput(int n) {
        this.closeMenu();
        this.state[54] = 0;
        this.running = true;
        switch (n) {
            // Leaving with 8988 goes to 2048 only when state[60] is 20; otherwise both codes go to
            // 3587.
            case 8988: {
                if (this.state[60] == 20) {
                    this.stateMachine.push(2048);
                    break;
                }
                this.stateMachine.push(3587);
                break;
            }
            case 8989: {
                this.stateMachine.push(3587);
                break;
            }
            default:
                break;
        }
    }

    private int readByteUnsigned() {
        return this.script[this.state[90]++] & 0xFF;
    }

    private int readByte() {
        // Sign-extends, so byte 0xFF gives -1; readByteUnsigned gives 255.
        return this.script[this.state[90]++];
    }

    private int readShort() {
        // Big-endian: bytes 0x01 0x2C give 300. Each read advances the cursor in state[90].
        return this.readByteUnsigned() << 8 | this.readByteUnsigned();
    }

    private int readIntUnsigned() {
        // The result is a Java int, so a first byte of 0x80 or more yields a negative value.
        return this.readByteUnsigned() << 24 | this.readByteUnsigned() << 16 | this.readByteUnsigned() << 8 | this.readByteUnsigned();
    }

    // '$' and '&' take the next char as an index into texts and state; '%' inserts a text
    private void appendScriptText(StringBuffer stringBuffer) {
        // Count of 16-bit chars, each read as two big-endian bytes.
        int n = this.readShort();
        // Carries the pending marker to the next char: 1 after '$', 2 after '&'.
        int n3 = 0;
        for (int i = 0; i < n; i++) {
            char c2 = (char) ((char) (this.readByteUnsigned() << 8) | (char) this.readByteUnsigned());
            if (n3 == 1) {
                n3 = 0;
                // Only the one following char is parsed, so the index is 0-9; a non-digit throws
                // NumberFormatException.
                stringBuffer.append(this.texts[Integer.parseInt(String.valueOf(c2))]);
                System.out.println("buf0============" + stringBuffer);
            } else if (n3 == 2) {
                n3 = 0;
                stringBuffer.append(this.state[143 + Integer.parseInt(String.valueOf(c2))]);
                System.out.println("buf1============" + stringBuffer);
            } else if (c2 == '$') {
                n3 = 1;
            } else if (c2 == '%') {
                stringBuffer.append(this.labels[352 + this.state[63]]);
                System.out.println("buf3============" + stringBuffer);
            } else if (c2 == '&') {
                n3 = 2;
            } else {
                stringBuffer.append(c2);
            }
        }
    }

    /**
     * Replaces only the first "$0" and the first "$1": with texts[0] = "AB", "x$0y" becomes
     * "xABy".
     */
    private String expandPlaceholders(String string) {
        StringBuffer stringBuffer = new StringBuffer();
        String string2 = string;
        for (int i = 0; i < 2; i++) {
            int n = string2.indexOf("$" + i);
            stringBuffer.delete(0, stringBuffer.length());
            if (n != -1) {
                stringBuffer.append(string2.substring(0, n));
                stringBuffer.append(this.texts[i]);
                // Skips the two marker chars; "$0" and "$1" have the same length.
                stringBuffer.append(string2.substring(n + "$0".length()));
                string2 = stringBuffer.toString();
            }
        }
        return string2.toString();
    }

    private void appendScriptChars(StringBuffer stringBuffer) {
        // Length is one unsigned byte here, so at most 255 chars, unlike the 16-bit count above.
        int n = this.readByteUnsigned();
        for (int i = 0; i < n; i++) {
            stringBuffer.append((char) ((char) (this.readByteUnsigned() << 8) | (char) this.readByteUnsigned()));
        }
    }

    private void drawStateLayer(Graphics graphics, int n) {
        if (n == 5394) {
            this.drawMessageScreen(graphics);
        }
        if (n == 5393) {
            this.fillBackground(graphics, this.state[55], 2);
        }
        if (n == 5378 && this.chars != null) {
            // Draws the char just before the read position, so counters[3] must be at least 1;
            // counters[5] is the x cursor advanced after it.
            String string = String.valueOf(this.chars[this.counters[3] - 1]);
            this.drawBounded(graphics, this.state[21] * 10, 240, this.state[22] * 3, 46);
            int n2 = 15;
            int n3 = n2 / 2;
            this.painter.applyColor(graphics, 0xFFFFFF);
            this.drawLabel(graphics, string, this.counters[5] + 20, 180 + this.counters[6] * n2 + n3, 1, 6);
            this.counters[5] += this.painter.textWidth(string);
        }
        if (n == 5379) {
            System.out.println("\u5f00\u59cb\u5bf9\u8bdd\uff01");
            this.drawBounded(graphics, this.state[21] * 10, 240, this.state[22] * 3, 46);
            this.painter.applyColor(graphics, 0xFFFFFF);
            for (int i = 0; i < 3; i++) {
                this.painter.applyColor(graphics, 0xFFFFFF);
                System.out.print(i);
                System.out.println("appString[STR_SERIF_TEXT]:" + this.labels[5 + i]);
                this.drawLine(graphics, this.labels[5 + i], i, 0xFFFFFF);
            }
        }
        if (n == 5383) {
            int n2 = this.counters[2] / 3;
            int n3 = this.counters[3] / 3;
            if (this.counters[3] == -1) {
                n3 = 0;
            }
            this.drawMenuPage(graphics, this.lines, n2, n3, this.counters[3], this.counters[5], this.counters[2]);
        }
        if (n == 5386) {
            this.painter.applyColor(graphics, this.state[55]);
            this.fillRect(graphics, 12, 7, 216, 135, 1, 20);
        }
        if (n == 5387) {
            this.drawTalkFrame(graphics);
        }
        if (n == 5389) {
            this.drawTalkFrame(graphics);
            this.drawWipeCharBase(graphics);
        }
        if (n == 5376) {
            this.drawTextBox(graphics, 3, 168, 234, 70);
            this.clearScrollArrows(graphics, 1, 0);
            this.clearScrollArrows(graphics, 2, 0);
        }
        if (n == 5381) {
            // blink the arrow
            if (this.counters[8] % 6 < 3) {
                this.clearScrollArrows(graphics, 2, 2);
                this.drawScrollArrows(graphics, 2, 0);
            } else {
                this.clearScrollArrows(graphics, 2, 0);
                this.drawScrollArrows(graphics, 2, 2);
            }
        }
    }

    private void drawTalkFrame(Graphics graphics) {
        int n = 6;
        int n2 = 32;
        int n3 = 20;
        // -1 means no image: only the background is drawn.
        if (this.state[64] == -1) {
            this.fillBackground(graphics, 0xFFFFFF, 4);
            return;
        }
        Image image = this.lookupImage(this.state[64], 0);
        if (this.state[54] == 2) {
            n = 120;
            n2 = 240;
            n3 = 33;
        }
        this.painter.applyColor(graphics, 0);
        // Mode 4 draws nothing, not even the background.
        if (this.state[54] == 4) {
            return;
        }
        if (this.dirty) {
            this.dirty = false;
        }
        this.fillBackground(graphics, 0xFFFFFF, 4);
        if (this.state[54] == 1) {
            n = 12;
            n2 = 7;
            this.drawFrame(graphics, 9, 4, 222, 141, 16746990);
        } else {
            this.drawFrame(graphics, 3, 29, 234, 116, 16746990);
        }
        // A non-zero state[182] replaces the image with a dark filled box.
        if (this.state[182] == 0) {
            this.drawImage(graphics, image, n, n2, 1, n3);
        } else {
            this.painter.applyColor(graphics, 0x202020);
            this.fillRect(graphics, 6, 32, 228, 110, 1, 20);
        }
    }

    private void drawChoiceFrame(Graphics graphics) {
        if (this.state[64] == -1) {
            return;
        }
        Image image = this.lookupImage(this.state[64], 0);
        int n = 6;
        int n2 = 32;
        int n3 = 20;
        if (this.flags[53] == 2) {
            n = 120;
            n2 = 240 - image.getHeight();
            n3 = 17;
            if (this.flags[57] == 1) {
                this.fillBackground(graphics, 0xFFFFFF, 2);
            }
        }
        this.painter.applyColor(graphics, 0);
        if (this.flags[53] == 0) {
            this.drawFrame(graphics, 3, 29, 234, 116, 16746990);
        }
        if (this.flags[53] == 1) {
            this.drawFrame(graphics, 9, 4, 222, 141, 16746990);
            n = 12;
            n2 = 7;
        }
        if (this.flags[53] == 4) {
            n = 0;
            n2 = 0;
            image = this.images[this.cursorR];
        }
        if (this.flags[53] == 6) {
            image = this.loadImage(2, 7);
            n = 0;
            n2 = 40;
        }
        if (this.dirty && this.flags[53] != 4) {
            this.dirty = false;
        }
        // draw the image in strips, each revealed up to its own height
        for (int i = 0; i < this.flags[55]; i++) {
            // Reveal height per strip, clamped to 0..params[56]. With 4 strips of 30 and
            // flags[57] = -20: strips 0-2 get 0 and strip 3 gets -20 + 90 / 4 = 2, so lower
            // strips open first.
            int n4 = this.flags[57] + this.flags[56] * i / this.flags[55];
            int n5 = n4 < 0 ? 0 : n4;
            int n6 = n5 > this.flags[56] ? this.flags[56] : n5;
            this.drawImageRegion(graphics, image, n, n2 + this.flags[56] * i, 0, this.flags[56] * i, image.getWidth(), n6, 1, n3);
        }
    }

    private void drawWipeChar(Graphics graphics, int n) {
        int n2 = 0;
        int n3 = 0;
        if (this.state[67] < 0) {
            return;
        }
        System.out.println("----------drawWipeCHARImg------------");
        Image image = this.lookupImage(this.state[67], 1);
        Image image2 = null;
        if (this.state[68] != 8 && this.state[68] != 0) {
            image2 = this.lookupImage(this.state[68], 2);
            // High 16 bits hold the x offset (sign kept by >>), low 16 bits the y offset:
            // 0x00100020 gives 16 and 32. state[65] is 1-based; 0 would index -1.
            n2 = this.frameStack[this.state[65] - 1] >> 16;
            n3 = this.frameStack[this.state[65] - 1] & 0xFFFF;
        }
        int n8 = 160;
        int n9 = 168;
        int n10 = 33;
        if (this.flags[53] == 2) {
            n8 = 120;
            n9 = 240;
            n10 = 33;
        }
        this.drawImage(graphics, image, n8 + this.state[167], n9, 1, n10);
        if (image2 != null) {
            System.out.println("--------fuImg----------");
            this.drawImage(graphics, image2, n8 + n2 + this.state[167], n9 - n3, 1, 17);
        }
    }

    private void drawWipeCharBase(Graphics graphics) {
        int n = 0;
        int n2 = 0;
        Image image = null;
        if (this.state[67] < 0) {
            return;
        }
        Image image2 = this.lookupImage(this.state[67], 1);
        if (this.state[68] != 8 && this.state[68] != 0) {
            image = this.lookupImage(this.state[68], 2);
            n = this.frameStack[this.state[65] - 1] >> 16;
            n2 = this.frameStack[this.state[65] - 1] & 0xFFFF;
        }
        int n7 = 160;
        int n8 = 168;
        this.drawImage(graphics, image2, n7, n8, 1, 33);
        if (image != null) {
            this.drawImage(graphics, image, n7 + n, n8 - n2, 1, 17);
        }
    }

    private int getCharWidth(int n) {
        return GameState.nextRandom(n);
    }

    private void clearFlags(int n, int n2) {
        // Half-open: clears flags[n] up to flags[n2 - 1].
        for (int i = n; i < n2; i++) {
            this.flags[i] = 0;
        }
    }

    private void pushEvent(int n) {
        // Appends at slot state[9] and bumps it, so state[9] is the queue length; a full
        // counters2 throws ArrayIndexOutOfBoundsException.
        this.counters2[this.state[9]++] = n;
    }

    /**
     * Takes the oldest event and shifts the rest left. Callers must check state[9] > 0 first,
     * since the count is decremented without a guard.
     */
    private int popEvent() {
        int n = this.counters2[0];
        for (int i = 1; i < this.state[9]; i++) {
            this.counters2[i - 1] = this.counters2[i];
            this.counters2[i] = 0;
        }
        this.state[9]--;
        return n;
    }

    private void drawBounded(Graphics graphics, int n, int n2, int n3, int n4) {
        // Switches to font size 16 when ten chars exceed 240 px or three lines exceed 46 px, e.g.
        // a 25 px char gives 250 > 240.
        if (n > n2 || n3 > n4) {
            this.renderFrame(graphics, 12, 16);
        }
    }

    public void updateFontMetrics(int n, int n2) {
        this.painter.chooseFont(1, n2);
        this.state[22] = this.painter.textHeight();
        // state[21] is the width of one sample char and state[22] the line height, both used by
        // drawBounded.
        this.state[21] = this.painter.textWidth("\u3042");
    }

    public void renderFrame(Graphics graphics, int n, int n2) {
        this.updateFontMetrics(n, n2);
        this.painter.applyFont(graphics);
    }

    public int darkenColor(int n, int n2) {
        // Per channel with a floor of 0: 0x80FF10 darkened by 0x20 gives 0x60DF00. Bits above 24
        // are dropped.
        int n3 = (n >> 16 & 0xFF) - n2;
        int n4 = (n >> 8 & 0xFF) - n2;
        int n5 = (n & 0xFF) - n2;
        if (n3 < 0) {
            n3 = 0;
        }
        if (n4 < 0) {
            n4 = 0;
        }
        if (n5 < 0) {
            n5 = 0;
        }
        // Same packing as darkenColor; 0x80FF10 brightened by 0x20 gives 0xA0FF30 with a ceiling
        // of 255.
        return (n3 << 16) + (n4 << 8) + n5;
    }

    public int brightenColor(int n, int n2) {
        int n3 = (n >> 16 & 0xFF) + n2;
        int n4 = (n >> 8 & 0xFF) + n2;
        int n5 = (n & 0xFF) + n2;
        if (n3 > 255) {
            n3 = 255;
        }
        if (n4 > 255) {
            n4 = 255;
        }
        if (n5 > 255) {
            n5 = 255;
        }
        return (n3 << 16) + (n4 << 8) + n5;
    }

    private void drawLabel(Graphics graphics, String string, int n, int n2, int n3, int n4) {
        if (string == null) {
            return;
        }
        System.out.println("s1==========" + string);
        // Passes n4 before n3, the reverse of this method's parameter order.
        this.painter.drawStringAligned(graphics, string, n, n2, n4, n3);
    }

    private void drawOutlinedLabel(Graphics graphics, String string, int n, int n2, int n3, int n4, int n5, int n6) {
        if (string == null) {
            return;
        }
        this.painter.applyColor(graphics, n6);
        System.out.println("s2==========" + string);
        // Shadow copy one pixel to the right, drawn first so the main text covers it.
        this.painter.drawStringAligned(graphics, string, n + 1, n2, n4, n3);
        this.painter.applyColor(graphics, n5);
        this.painter.drawStringAligned(graphics, string, n, n2, n4, n3);
        System.out.println("s3==========" + string);
    }

    private void drawBorderedText(Graphics graphics, String string, int n, int n2, int n3, int n4, int n5, int n6) {
        if (string == null) {
            return;
        }
        System.out.println("----frameColor-----Str===" + string);
        // Eight copies offset by one pixel in outline color n6, then the text in n5 on top.
        this.painter.applyColor(graphics, n6);
        this.drawLabel(graphics, string, n, n2 - 1, n3, n4);
        this.drawLabel(graphics, string, n + 1, n2 - 1, n3, n4);
        this.drawLabel(graphics, string, n + 1, n2, n3, n4);
        this.drawLabel(graphics, string, n + 1, n2 + 1, n3, n4);
        this.drawLabel(graphics, string, n, n2 + 1, n3, n4);
        this.drawLabel(graphics, string, n - 1, n2 + 1, n3, n4);
        this.drawLabel(graphics, string, n - 1, n2, n3, n4);
        this.drawLabel(graphics, string, n - 1, n2 - 1, n3, n4);
        this.painter.applyColor(graphics, n5);
        this.drawLabel(graphics, string, n, n2, n3, n4);
    }

    private void drawStyledText(Graphics graphics, String string, int n, int n2, int n3, int n4, int n5, int n6) {
        if (string == null) {
            return;
        }
        System.out.println("s4==========" + string);
        this.painter.drawTextBox(graphics, string, n, n2, n3, n4, n6, n5);
    }

    // '@' codes: 0-4 set a color, 'u' underline, 'b' strike through, 'n' plain
    private void drawMarkupText(Graphics graphics, String string, int n, int n2, int n3, boolean bl, int n4, int n5) {
        if (string == null) {
            return;
        }
        int n6 = GameState.alignX(n, this.measureMarkupWidth(string), n5);
        int n7 = GameState.alignY(n2, this.state[22], n5);
        // With n4 == 1 the text is shifted by state[12] and state[13].
        if (n4 == 1) {
            n6 += this.state[12];
            n7 += this.state[13];
        }
        int n8 = 0;
        int n9 = string.length();
        char[] cArray = string.toCharArray();
        int n10 = 0;
        int n11 = 0;
        while (n8 < n9) {
            char c = cArray[n8++];
            if (c == '@') {
                // Reads the code char without a bound check; a string ending in '@' throws
                // ArrayIndexOutOfBoundsException.
                switch (cArray[n8++]) {
                    case 'n': {
                        n10 = 0;
                        n11 = 0;
                        break;
                    }
                    case 'u': {
                        n10 = 1;
                        break;
                    }
                    case 'b': {
                        n11 = 1;
                        break;
                    }
                    case '0': {
                        // Color codes are skipped when bl is false; underline and strike still
                        // apply.
                        if (!bl) break;
                        this.painter.applyColor(graphics, n3);
                        break;
                    }
                    case '1': {
                        if (!bl) break;
                        this.painter.applyColor(graphics, 0xFF0000);
                        break;
                    }
                    case '2': {
                        if (!bl) break;
                        this.painter.applyColor(graphics, 0xFF00FF);
                        break;
                    }
                    case '3': {
                        if (!bl) break;
                        this.painter.applyColor(graphics, 0x00FFFF);
                        break;
                    }
                    case '4': {
                        if (!bl) break;
                        this.painter.applyColor(graphics, 0xFFFF00);
                        break;
                    }
                    default:
                        break;
                }
                continue;
            }
            int n12 = this.painter.charWidth(c);
            int n13 = this.painter.textHeight();
            this.painter.drawChar(graphics, c, n6, n7, 0, 20);
            if (n10 != 0) {
                // Underline one pixel below the line height; strike through at half height.
                this.drawLine(graphics, n6, n7 + n13 + 1, n6 + n12, n7 + n13 + 1, 0);
            }
            if (n11 != 0) {
                this.drawLine(graphics, n6, n7 + n13 / 2, n6 + n12, n7 + n13 / 2, 0);
            }
            n6 += n12;
        }
    }

    /**
     * Skips '@' and its code char the same way as drawMarkupText, so the width used for alignment
     * matches what is drawn.
     */
    private int measureMarkupWidth(String string) {
        char[] cArray = string.toCharArray();
        int i = 0;
        int n = cArray.length;
        this.keyBuffer.delete(0, this.keyBuffer.length());
        while (i < n) {
            char c = cArray[i++];
            if (c == '@') {
                i++;
                continue;
            }
            this.keyBuffer.append(c);
        }
        return this.painter.textWidth(this.keyBuffer.toString());
    }
}
