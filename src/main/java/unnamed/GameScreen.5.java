package unnamed;

import javax.microedition.lcdui.Graphics;

public class GameScreen extends BaseCanvas
        implements Drawable, MenuLayout, Drawable2
{
    public static Vibrator[] sprites;
    private StateMachine stateMachine;
    private byte[] script;
    private boolean running;
    private int[] yTable;
    private int[] frameStack;
    private int[] buffer;
    private int[] vars;
    private int cursorX;
    private int cursorY;
    private char[] chars;
    private int cursor2;
    private StringBuffer[] lines;
    private int[] counters;
    private int[] indexB;
    private int counter = 0;
    private int chapter;
    private int[] dialogIds;
    private int[] cache;
    private int actionCode;
    private int tick;
    private int delay;
    private Page pageD;
    private ColorPainter painter;
    private Cell sprite;
    private Cell[] actions;
    private String[] labels;
    public int bulletCount;
    private int boxWidth;
    private int boxHeight;
    private int boxAlpha;
    private Filter bgSprite;
    private Filter helper;
    private String[] texts;
    private int[] scratch = null;
    private int[] flags;
    public static final int[] colorIndexes = new int[] { 7, 8, 12, 3, 4, 10, 11 };
    public static final int[] menuIds = new int[] { 0, 1, 2, 23 };
    public static final int[] SCENE_IDS_B = new int[] { 7, 8, 9, 3, 4, 12, 1 };
    public int lastKey;
    public int[][] grid = new int[9][13];
    public int musicTrack = 0;
    public int randomSeed = 0;

    private void drawMenuLabels(Graphics graphics)
    {
        drawTitledFrame(graphics, vars[92], 1, 109, 16776192, 16723326, 5963811, labels[25 + vars[161]]);
        // In this mode only the title frame is drawn.
        if (vars[88] == 1) {
            return;
        }
        if (vars[158] != 2)
            drawTitledFrame(graphics, vars[94], 26, 81, 16776192, 16723326, 5963811, labels[145 + vars[162]]);
        else
            drawTitledFrame(graphics, vars[94], 26, 81, 16776192, 16723326, 5963811, labels[154 + vars[162]]);
        if (vars[151] == 0)
            drawDate(graphics, 230, 20, 1);
    }

    private void drawFrame(Graphics graphics)
    {
        painter.setColor(graphics, 5343487);
        fillBox(graphics, 0, -2, 240, 27, 1, 20);
        painter.setColor(graphics, 16744703);
        fillBox(graphics, 0, 2, 240, 20, 1, 20);
        painter.setColor(graphics, 5963811);
        drawLabel(graphics, labels[25 + vars[161]], 6, 15, 1, 6);
    }

    private void drawDate(Graphics graphics, int x, int y, int anchor)
    {
        String str = "" + vars[153] + "月" + vars[155] + "日" + "(" + labels[393 + vars[156]] + ")";
        painter.setColor(graphics, 5963811);
        drawLabel(graphics, str, x, y, anchor, 10);
        // This colour is set after the date is drawn, so it only affects what is drawn next.
        if ((vars[60] == 41) || (vars[158] == 1))
            painter.setColor(graphics, 255);
        else if (vars[158] == 2)
            painter.setColor(graphics, 16711680);
    }

    private void setMode(int mode)
    {
        closeMenu();
        vars[86] = 3587;
        vars[27] = 9;
        // Modes 3840..3843 map to states 4099, 4098, 4100 and 4101. Any other mode leaves vars[87]
        // as it was.
        switch (mode) {
        case 3840:
            vars[87] = 4099; break;
        case 3841:
            vars[87] = 4098; vars[27] = 6; break;
        case 3842:
            vars[87] = 4100; break;
        case 3843:
            vars[87] = 4101;
        }

        stateMachine.post(1282);
    }

    private void enterState(int state)
    {
        vars[89] = 0;
        vars[189] = 0;
        vars[191] = 0;

        if (vars[88] == 1) {
            vars[89] = 1;
        }

        int i = 0;
        // A value of -1 in vars[63] means there are no resources to load.
        if (vars[63] != -1) {
            loadResources(vars[63]);
        }
        switch (state) {
        case 4097:
            resetDisplay();
            vars[179] = 0;
            selectAction(6);
            stateMachine.post(8961);
            stateMachine.post(8960);
            cursor2 = 0;
            break;
        case 4096:
            stateMachine.post(8961);
            stateMachine.post(8960);
            break;
        case 4098:
            resetDisplay();
            stateMachine.post(8961);
            stateMachine.post(8960);
            break;
        case 4099:
            resetDisplay();
            stateMachine.post(8961);
            stateMachine.post(8960);
            break;
        case 4100:
            resetDisplay();
            stateMachine.post(8961);
            stateMachine.post(8960);
            // States 4100 and 4101 start at jump table entries 2 and 3.
            startAt(buffer[2]);
            break;
        case 4101:
            resetDisplay();
            stateMachine.post(8961);
            stateMachine.post(8960);
            startAt(buffer[3]);
        }
    }

    // Reads the big-endian script header and its table of jump offsets
    private void readHeader()
    {
        // Starting again from byte 0 lets the same script be read again.
        cursorY = 0;

        // The & 0xFF is needed because Java bytes are signed. Without it, a byte such as 0x80
        // would sign-extend and OR ones into the upper bits.
        this.cursorX = ((script[(this.cursorY++)] & 0xFF) << 24);
        this.cursorX |= ((script[(this.cursorY++)] & 0xFF) << 16);
        this.cursorX |= ((script[(this.cursorY++)] & 0xFF) << 8);
        this.cursorX |= script[(this.cursorY++)] & 0xFF;

        int i = ((script[(this.cursorY++)] & 0xFF) << 24)
                | ((script[(this.cursorY++)] & 0xFF) << 16)
                | ((script[(this.cursorY++)] & 0xFF) << 8)
                | script[(this.cursorY++)] & 0xFF;
        for (int j = 0; j < i; j++) {
            this.buffer[j] = ((script[(this.cursorY++)] & 0xFF) << 24);
            this.buffer[j] |= ((script[(this.cursorY++)] & 0xFF) << 16);
            this.buffer[j] |= ((script[(this.cursorY++)] & 0xFF) << 8);
            this.buffer[j] |= script[(this.cursorY++)] & 0xFF;
        }
        // The header length becomes the start of the command stream, and cursorY keeps it as the
        // base for every jump. For example, with 3 offsets the header is 4 + 4 + 12 = 20 bytes, so
        // offset 5 jumps to byte 25.
        vars[90] = cursorY;
        running = true;
        vars[180] = 16777215;
        vars[182] = 0;
        vars[192] = 0;
    }

    private void dispatch(int event)
    {
        if (vars[70] == 1) {
            endScript();
        } else {
            // While skipping, state 18 ends the script at once with both box sizes reset.
            if (((vars[88] == 1) || (vars[89] == 1)) && (vars[19] == 18)) {
                boxWidth = 512;
                boxHeight = 272;
                resetDisplay();
                vars[70] = 1;
                vars[151] = 0;
                endScript();
                return;
            }
            // While vars[191] is set, the dialog opens first and the same event is posted again to
            // run after it.
            if ((vars[88] == 0) && (vars[89] == 0) && 
                (vars[189] == 1) && (vars[19] != -1)) {
                vars[189] = 0;
                if (vars[191] == 1) {
                    openDialog(4, 13);
                    stateMachine.post(event);
                    return;
                }
            }
            switch (event) {
            case 8960:
                vars[187] = 0;
                vars[70] = 0;
                vars[54] = 0;
                showPortrait(10);

                vars[152] = 0;
                vars[55] = 16777215;
                trigger(5393);

                trigger(3073);
                counter = 0;
                // Integer division truncates toward zero, so only values of 100 or more, or -100
                // or less, are reset.
                if (vars[53] / 100 != 0) {
                    vars[53] = -1;
                }
                break;
            case 8961:
                // run commands for as long as they ask to continue
                int next;
                // The first event that is not 8961 is posted back so it reaches the normal queue.
                do {
                    runCommand();
                    next = stateMachine.next();
                } while (next == 8961);
                stateMachine.post(next);
                break;
            case 8962:
            case 8966:
            case 8967:
            case 8968:
            case 8969:
            case 8970:
            case 8971:
                handleText(event);
                break;
            case 8972:
            case 8973:
            case 8974:
                handleChoice(event);
            }
        }
    }

    // Executes the next command of the loaded script
    private void runCommand()
    {
        int i = 0;
        int j = 0;

        // Running past the end of the script counts as the end of the script, the same as opcode
        // 4.
        if (vars[90] >= script.length) {
            if (sprite != null) {
                finishAction(sprite);
            }
            vars[70] = 1;
            return;
        }

        int k;
        for (k = 0; k < 16; k++) {
            counters[k] = 0;
        }
        for (k = 0; k < 8; k++) {
            lines[k].delete(0, lines[k].length());
        }
        System.gc();

        // The opcode is read as an unsigned byte. k is not changed afterwards, so only one of the
        // following branches runs.
        k = script[(vars[90]++)] & 0xFF;

        if (k == 1) {
            StringBuffer text = new StringBuffer(128);

            counters[1] = readByte();

            vars[188] = readId();

            Object temp = null;
            String str;
            if (vars[192] == 0) {
                vars[191] = 1;
                if (!helper.contains(vars[188])) {
                    vars[191] = 0;
                    vars[189] = 0;
                }

                readText(text);
                str = text.toString();
                System.out.println("tempStr0=========:" + str);
            } else {
                if (!helper.contains(vars[188])) {
                    vars[191] = 0;
                    vars[189] = 0;
                }

                readText(text);
                // chars still holds the previous fragment at this point.
                String prefix = new String(chars);

                str = prefix + text.toString();

                System.out.println("tempStr1=========:" + str);
            }

            // A backslash ends this fragment. The text before it is kept with a '*' appended, and
            // vars[192] makes the next opcode 1 prepend the whole kept fragment, '*' included.
            // Posting 8961 keeps running commands instead of waiting on display.
            int index = str.indexOf("\\");
            if (index != -1) {
                str = str.substring(0, index);
                str += '*';
                vars[192] = 1;
                stateMachine.post(8961);
            } else {
                vars[192] = 0;
                stateMachine.post(8962);
            }
            System.out.println("tempStr:" + str);
            chars = str.toCharArray();
            counters[0] = chars.length;

            counters[5] = 0;

            temp = null;

            System.gc();
        }

        if (k == 2)
        {
            counters[0] = readWord();

            counters[2] = readByte();

            counters[6] = readByte();
            // Option lines go into lines[0..n-1], and only lines[0..7] are cleared per command, so
            // more than 8 options cannot be held. The first option has no offset word; options
            // 2..n store theirs in counters[8..].
            for (i = 0; i < counters[2]; i++)
                readLine(lines[i]);

            for (i = 1; i < counters[2]; i++) {
                counters[(i + 7)] = readWord();
            }
            // Pushes a return position onto indexB, which opcode 3 pops. The position is the end
            // of this command plus the skip length read first.
            indexB[(counter++)] = (vars[90] + counters[0]);

            stateMachine.post(8972);
        }

        if ((k == 14) || (k == 15))
        {
            i = vars[54];
            int color = 16777215;
            int mode = 0;
            vars[67] = -1;
            vars[64] = -1;
            showPortrait(10);
            resetDisplay();
            trigger(3073);

            if (readByte() > 0) {
                // Three bytes give an RGB colour. For example, 32, 64, 96 gives 0x204060. Without
                // the flag byte the colour stays white.
                color = readByte() << 16 | readByte() << 8 | readByte();
            }
            if (k == 15) {
                mode = 1;
            }
            stateMachine.post(8961);
            vars[54] = 2;
            startFade(mode, color, vars[54]);
        }

        if (k == 10) {
            vars[54] = (readByte() == 1 ? 1 : 0);
            trigger(5376);
            stateMachine.post(8961);
        }

        if (k == 20) {
            vars[54] = (readByte() == 1 ? 6 : 0);

            stateMachine.post(8961);
        }

        if (k == 5) {
            counters[0] = readByte();
            counters[1] = readByte();
            counters[2] = readByte();
            vars[55] = (counters[0] << 16 | counters[1] << 8 | counters[2]);

            stateMachine.post(8961);
            trigger(5386);
            trigger(5376);
        }

        if (k == 6) {
            vars[67] = -1;
            // The id is the first byte × 200 plus the second, e.g. 1, 5 gives 205. An id of 99
            // means the one in vars[62].
            vars[64] = (readByte() * 200);
            vars[64] += readByte();
            if (vars[64] == 99) {
                vars[64] = vars[62];
            }

            if (vars[54] != 1)
                vars[54] = 0;
            // This byte is read only to move past it.
            readByte();

            if (vars[54] == 0) {
                trigger(5387);
                stateMachine.post(8961);
                return;
            }
            stateMachine.post(8961);
            if (vars[54] != 1)
                vars[54] = 0;
            // Bit 0x400 of vars[20] is tested here. In this state the background is not drawn
            // directly, only triggered.
            if ((vars[43] == 1) && ((vars[189] == 1) || ((vars[20] & 0x400) == 1024))) {
                if (vars[54] == 1) {
                    resetDisplay();
                }
                trigger(5387);
            } else {
                showBackground(vars[64], 1, 16, vars[54]);
            }
        }

        if (k == 7) {
            i = readByte() * 200;
            vars[67] = i;
            int frame = readByte();
            vars[67] += frame;
            if (i == 0) {
                vars[65] = frame;
            }
            int kind = readByte();
            // In the same state as in opcode 6, the image is never shown. Kind 2 also clears the
            // image id.
            if ((vars[43] == 1) && ((vars[189] == 1) || ((vars[20] & 0x400) == 1024))) {
                if (kind == 2) {
                    vars[67] = -1;
                }
                kind = 0;
            }
            if (kind == 1) {
                stateMachine.post(8961);
                showImage(vars[67], 0);
                return;
            }
            if (kind == 2) {
                stateMachine.post(8961);
                showImage(vars[67], 1);
                return;
            }
            stateMachine.post(8961);
            trigger(5389);
            trigger(5376);
        }

        if ((k == 8) || (k == 9)) {
            int slot = readByte();
            int value = readByte();
            // A 255 in either byte forces slot 0 and value 255.
            if ((slot == 255) || (value == 255)) {
                slot = 0;
                value = 255;
            }
            if ((slot != 0) && (slot >= 1) && (slot <= 8))
            {
                vars[65] = (slot - 1 + 1);
            }

            vars[68] = value;

            stateMachine.post(8961);
        }

        if (k == 3) {
            // Pops return positions, repeating while the popped position holds another opcode 3.
            // This lets nested blocks that end together unwind in one step. counter must be
            // positive on entry.
            do {
                vars[90] = indexB[(--counter)];
            } while (script[vars[90]] == 3);
            stateMachine.post(8961);
        }

        if (k == 0) {
            i = readByte();
            int target = readByte();

            int matched = 0;
            // With one argument or fewer the jump is unconditional.
            if (i > 1) {
                int left = readByte();
                int op = readByte();
                int right = readByte();
                int index = readByte();
                // Script indices are 1-based.
                index--;

                // Unlisted kinds (5, 14 and above 19) compare the raw byte itself.
                if (left == 0)
                    left = vars[88];
                else if (left == 1)
                    left = vars[164];
                else if (left == 2)
                    left = vars[95 + index];
                else if (left == 4)
                    left = vars[111 + index];
                else if (left == 6)
                    left = vars[172];
                else if (left == 7) {
                    // The totals are refreshed first so vars[171] is current when it is read.
                    refresh();
                    updateScore();
                    left = vars[171];
                } else if (left == 8)
                    left = vars[60];
                else if (left == 9) {
                    left = 0;
                    if (vars[158] == 2)
                        left = 1;
                } else if (left == 10)
                    left = vars[156];
                else if (left == 11)
                    left = vars[61];
                else if (left == 3) {
                    // For a bit test, op 0 matches when the bit is set and op 1 when it is clear.
                    // Both are turned into an equality test against 1 or 0.
                    if (op == 0) {
                        left = getBit(right, vars, 103 + index);
                        right = 1;
                    } else if (op == 1) {
                        left = getBit(right, vars, 103 + index);
                        right = 0;
                        op = 0;
                    } else {
                        left = countBits(20, vars, 103 + vars[63]) * 5;
                    }
                } else if (left == 12)
                    left = 0;
                else if (left == 13)
                    left = vars[173];
                else if (left == 15)
                    left = vars[135 + index];
                else if (left == 16) {
                    // Matches when bgSprite contains the value. Left 0 against right 0 gives
                    // equality.
                    op = 0;
                    left = 1;
                    if (bgSprite.contains(right)) {
                        left = 0;
                    }
                    right = 0;
                } else if (left == 17)
                    left = vars[62];
                else if (left == 19)
                    left = evaluate();
                else if (left == 18) {
                    // Kind 18 adds the 1 back, so it reads vars[143 + raw byte], unlike opcodes
                    // 66/67.
                    left = vars[(143 + index + 1)];
                }

                // Ops 0-5 are ==, !=, <, >, <= and >=. Any other op never matches.
                if ((op == 0) && (left == right)) {
                    matched = 1;
                }

                if ((op == 1) && (left != right)) {
                    matched = 1;
                }

                if ((op == 2) && (left < right)) {
                    matched = 1;
                }

                if ((op == 3) && (left > right)) {
                    matched = 1;
                }

                if ((op == 4) && (left <= right)) {
                    matched = 1;
                }

                if ((op == 5) && (left >= right)) {
                    matched = 1;
                }

                if (matched != 0) {
                    // Offsets in the table are relative to the end of the header, not to the start
                    // of the script. Jumping also clears the return stack that opcode 2 builds.
                    vars[90] = (cursorY + buffer[target]);
                    counter = 0;
                }
            }
            else {
                vars[90] = (cursorY + buffer[target]);
                counter = 0;
            }
            stateMachine.post(8961);
        }

        if (k == 16) {
            i = readByte();
            int amount = readValue();
            int index = readByte();
            index--;

            if (i == 2)
                addValue(index, amount, 1);
            else if (i == 4) {
                // Kind 4 values are clamped to 0..100 after every change, here and in opcode 17.
                vars[(111 + index)] += amount;
                if (vars[(111 + index)] < 0) {
                    vars[(111 + index)] = 0;
                }
                if (vars[(111 + index)] > 100) {
                    vars[(111 + index)] = 100;
                }
            } else if (i == 8) {
                vars[60] += amount;
            } else if (i == 15) {
                vars[(135 + index)] += amount;
            }
            stateMachine.post(8961);
        }

        if (k == 17) {
            i = readByte();
            int value = readValue();
            int index = readByte();
            index--;

            if (i == 4) {
                vars[(111 + index)] = value;
                if (vars[(111 + index)] < 0) {
                    vars[(111 + index)] = 0;
                }
                if (vars[(111 + index)] > 100) {
                    vars[(111 + index)] = 100;
                }
            } else if (i == 6) {
                vars[172] = 0;
                if (value != 0) {
                    vars[172] = lookup(value);
                }
            } else if (i == 13) {
                vars[173] = value;
            }

            if (i == 3) {
                setBit(value, 1, vars, 103 + index);

                setBit(value, 1, vars, 45 + index);
            }
            if (i == 5) {
                // Only the first time: bit index of vars[169] marks the grid row as initialised,
                // so repeats leave grid[index] alone.
                if (getBit(index, vars, 169) == 0) {
                    setBit(index, 1, vars, 169);
                    grid[index][4] = 0;
                    grid[index][0] = 1;
                }
            }
            // This chain is separate from the one above. Kinds 14, 8 and 15 are still checked
            // after kinds 3 and 5.
            if (i == 14) {
                setBit(value, 1, grid[index], 9);
            } else if (i == 8) {
                vars[60] = value;
            } else if (i == 15) {
                vars[(135 + index)] = value;
            }
            stateMachine.post(8961);
        }

        if (k == 18) {
            showPortrait(10);

            trigger(3073);
            stateMachine.post(8961);
            // The delay is the byte × 80, e.g. 5 gives 400.
            pause(readByte() * 80);
        }

        if (k == 19) {
            endScene();
            stateMachine.post(8961);
            stateMachine.post(6146);
        }

        if (k == 12) {
            int side = readByte();
            int offset = readByte();

            // Bit 0x100 flags an explicit size. Side 1 adds 100, so offset 20 gives 0x100 | 120 =
            // 376. offset + 100 must stay below 256 to keep the bit pattern intact. 512, set by
            // opcode 13 and dispatch, does not have the 0x100 bit.
            if (side == 0)
                boxWidth = (0x100 | offset);
            else {
                boxWidth = (0x100 | (offset + 100));
            }

            stateMachine.post(8961);
        }

        if (k == 11) {
            int side = readByte();
            int offset = readByte();

            if (side == 0)
                boxHeight = (0x100 | offset);
            else {
                boxHeight = (0x100 | (offset + 100));
            }

            stateMachine.post(8961);
        }

        if (k == 13) {
            boxWidth = 512;

            stateMachine.post(8961);
        }

        if (k == 4) {
            if (sprite != null) {
                finishAction(sprite);
            }

            vars[151] = 0;
            endScript();
            vars[70] = 1;
        }

        if (k == 38) {
            // This opcode does nothing and moves on to the next command.
            stateMachine.post(8961);
            return;
        }

        if (k == 43) {
            running = (readByte() == 1);
            stateMachine.post(8961);
        }

        if (k == 45) {
            i = readByte();
            // 10 and 0 pass through, 11..42 map to 1..32, and anything else shows the portrait for
            // vars[63].
            if (i == 10)
                showPortrait(10);
            else if (i == 0)
                showPortrait(0);
            else if ((i >= 11) && (i < 43))
                showPortrait(1 + (i - 11));
            else {
                showPortrait(1 + vars[63]);
                vars[65] = vars[63];
            }
            stateMachine.post(8961);
        }

        if (k == 46) {
            stateMachine.post(8961);
            showStatus(vars[62], vars[61]);
        }

        if (k == 47) {
            stateMachine.post(8961);
            resetDisplay();
        }

        if (k == 51) {
            vars[165] = readByte();
            // No 8961 is posted, so the command loop stops until this event is handled. The same
            // applies to opcodes 61 and 62.
            stateMachine.post(10496);
        }

        if (k == 52) {
            i = readByte();
            for (int n = 0; n < i; n++) {
                StringBuffer text = new StringBuffer(128);
                readText(text);
                labels[(203 + n)] = text.toString();
            }
            stateMachine.post(8961);
        }

        if (k == 53) {
            // Same encoding as the box sizes: 0x100 | byte. Opcode 54 sets 512.
            boxAlpha = (0x100 | readByte());
            stateMachine.post(8961);
        }

        if (k == 54) {
            boxAlpha = 512;
            stateMachine.post(8961);
        }

        if (k == 56) {
            if (sprite != null) {
                finishAction(sprite);
            }

            int column = readByte();
            int row = readByte();

            vars[71] = 0;
            vars[27] = 1;
            vars[78] = column;
            vars[79] = row;
            pageD.setPosition(vars[78], vars[79]);
            pageD.setLayer(vars[36]);
            setPageState(pageD, 1);

            // The first action at this column and row becomes current. If none matches, sprite
            // keeps its previous value.
            for (int n = 0; n < actions.length; n++) {
                if ((actions[n].get(2) != column) || 
                    (actions[n].get(3) != row))
                    continue;
                int action = actions[n].get(1);
                vars[179] = action;
                sprite = actions[n];
                break;
            }

            // The target state is stored before 1282 is posted, in the same way as setMode.
            vars[86] = 8988;
            vars[87] = 4096;

            if (pageD.isOpen()) {
                setPageState(pageD, 2);

                stateMachine.post(1282);
            } else {
                setPageState(pageD, 1);
                openPage(pageD, 1282);
                transition(9987, 768);
            }
        }

        if (k == 57) {
            i = readByte();
            vars[62] = i;
            stateMachine.post(8961);
        }

        if (k == 58) {
            i = readValue();
            vars[61] = i;
            vars[162] = vars[61];
            stateMachine.post(8961);
        }

        if (k == 59) {
            i = readByte();
            vars[60] = i;
            stateMachine.post(8961);
        }

        if (k == 60) {
            i = readByte();
            vars[151] = i;
            stateMachine.post(8961);
        }

        if (k == 61) {
            vars[166] = readByte();
            stateMachine.post(12032);
        }

        if (k == 62) {
            if (sprite != null) {
                finishAction(sprite);
            }

            stateMachine.post(11264);
        }

        if (k == 63) {
            vars[182] = readByte();

            stateMachine.post(8961);
        }

        if (k == 64) {
            playSound(readByte());
            stateMachine.post(8961);
        }

        if (k == 65) {
            int effect = readByte();
            int param = readByte();
            stateMachine.post(8961);
            showEffect(effect, param);
        }

        if (k == 66) {
            int slot = readByte();
            int kind = readByte();
            int index = readByte();
            index--;

            if (kind == 2) {
                // scratch starts as null, so it must be allocated before opcodes 66 or 67 run.
                scratch[slot] = vars[95 + index];
            }

            if (kind == 3) {
                scratch[slot] = vars[103 + index];
            }

            if (kind == 18) {
                scratch[slot] = vars[143 + index];
            }

            refreshView();
            stateMachine.post(8961);
        }

        if (k == 67) {
            int slot = readByte();
            int kind = readByte();
            int index = readByte();
            index--;

            if (kind == 2) {
                vars[95 + index] = scratch[slot];
            }

            if (kind == 3) {
                vars[103 + index] = scratch[slot];
            }

            if (kind == 18) {
                vars[143 + index] = scratch[slot];
            }

            stateMachine.post(8961);
        }

        if (k == 69) {
            i = readValue();
            int destIndex = readValue();
            int source = readValue();
            int sourceIndex = readValue();
            // Source 20 uses sourceIndex as a literal, and other unlisted sources use the source
            // byte itself. Unlike opcodes 0, 16, 17, 66 and 67, the indices here are taken as
            // read, without subtracting 1.
            if (source == 2)
                source = vars[95 + sourceIndex];
            else if (source == 4)
                source = vars[111 + sourceIndex];
            else if (source == 18)
                source = vars[143 + sourceIndex];
            else if (source == 20)
                source = sourceIndex;
            if (i == 2)
                vars[(95 + destIndex)] = source;
            else if (i == 4)
                vars[(111 + destIndex)] = source;
            else if (i == 18) {
                vars[(143 + destIndex)] = source;
            }
            stateMachine.post(8961);
        }

        if (k == 70) {
            i = readValue();
            int destIndex = readValue();
            int source = readValue();
            int sourceIndex = readValue();
            if (source == 2)
                source = vars[95 + sourceIndex];
            else if (source == 4)
                source = vars[111 + sourceIndex];
            else if (source == 18)
                source = vars[143 + sourceIndex];
            else if (source == 20)
                source = sourceIndex;
            if (i == 2)
                vars[(95 + destIndex)] += source;
            else if (i == 4)
                vars[(111 + destIndex)] += source;
            else if (i == 18) {
                vars[(143 + destIndex)] += source;
            }
            stateMachine.post(8961);
        }

        if (k == 71) {
            i = readValue();
            int destIndex = readValue();
            int source = readValue();
            int sourceIndex = readValue();
            if (source == 2)
                source = vars[95 + sourceIndex];
            else if (source == 4)
                source = vars[111 + sourceIndex];
            else if (source == 18)
                source = vars[143 + sourceIndex];
            else if (source == 20)
                source = sourceIndex;
            if (i == 2)
                vars[(95 + destIndex)] -= source;
            else if (i == 4)
                vars[(111 + destIndex)] -= source;
            else if (i == 18) {
                vars[(143 + destIndex)] -= source;
            }
            stateMachine.post(8961);
        }
    }
}
