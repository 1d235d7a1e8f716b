package unnamed;

import javax.microedition.lcdui.Graphics;

public class GameScreen extends BaseCanvas
        implements Drawable, MenuLayout, Drawable2
{

    private void drawMenuLabels(Graphics graphics)
    {
        drawBanner(graphics, state[92], 1, 109, 16776192, 16723326, 5963811, labels[25 + state[161]]);
        // In this mode only the title frame is drawn.
        if (state[88] == 1) {
            return;
        }
        if (state[158] != 2)
            drawBanner(graphics, state[94], 26, 81, 16776192, 16723326, 5963811, labels[145 + state[162]]);
        else
            drawBanner(graphics, state[94], 26, 81, 16776192, 16723326, 5963811, labels[154 + state[162]]);
        if (state[151] == 0)
            drawDate(graphics, 230, 20, 1);
    }

    private void drawFrame(Graphics graphics)
    {
        painter.applyColor(graphics, 5343487);
        fillRect(graphics, 0, -2, 240, 27, 1, 20);
        painter.applyColor(graphics, 16744703);
        fillRect(graphics, 0, 2, 240, 20, 1, 20);
        painter.applyColor(graphics, 5963811);
        drawLabel(graphics, labels[25 + state[161]], 6, 15, 1, 6);
    }

    private void drawDate(Graphics graphics, int x, int y, int anchor)
    {
        String str = "" + state[153] + "月" + state[155] + "日" + "(" + labels[393 + state[156]] + ")";
        painter.applyColor(graphics, 5963811);
        drawLabel(graphics, str, x, y, anchor, 10);
        // This colour is set after the date is drawn, so it only affects what is drawn next.
        if ((state[60] == 41) || (state[158] == 1))
            painter.applyColor(graphics, 255);
        else if (state[158] == 2)
            painter.applyColor(graphics, 16711680);
    }

    private void setMode(int mode)
    {
        closeMenu();
        state[86] = 3587;
        state[27] = 9;
        // Modes 3840..3843 map to states 4099, 4098, 4100 and 4101. Any other mode leaves state[87]
        // as it was.
        switch (mode) {
        case 3840:
            state[87] = 4099; break;
        case 3841:
            state[87] = 4098; state[27] = 6; break;
        case 3842:
            state[87] = 4100; break;
        case 3843:
            state[87] = 4101;
        }

        stateMachine.push(1282);
    }

    private void enterState(int code)
    {
        state[89] = 0;
        state[189] = 0;
        state[191] = 0;

        if (state[88] == 1) {
            state[89] = 1;
        }

        int i = 0;
        // A value of -1 in state[63] means there are no resources to load.
        if (state[63] != -1) {
            selectAction(state[63]);
        }
        switch (code) {
        case 4097:
            stopBanner();
            state[179] = 0;
            selectAction(6);
            stateMachine.push(8961);
            stateMachine.push(8960);
            cursorR = 0;
            break;
        case 4096:
            stateMachine.push(8961);
            stateMachine.push(8960);
            break;
        case 4098:
            stopBanner();
            stateMachine.push(8961);
            stateMachine.push(8960);
            break;
        case 4099:
            stopBanner();
            stateMachine.push(8961);
            stateMachine.push(8960);
            break;
        case 4100:
            stopBanner();
            stateMachine.push(8961);
            stateMachine.push(8960);
            // States 4100 and 4101 start at jump table entries 2 and 3.
            setScriptPosition(buffer[2]);
            break;
        case 4101:
            stopBanner();
            stateMachine.push(8961);
            stateMachine.push(8960);
            setScriptPosition(buffer[3]);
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
        state[90] = cursorY;
        running = true;
        state[180] = 16777215;
        state[182] = 0;
        state[192] = 0;
    }

    private void dispatch(int event)
    {
        if (state[70] == 1) {
            endScript();
        } else {
            // While skipping, state 18 ends the script at once with both box sizes reset.
            if (((state[88] == 1) || (state[89] == 1)) && (state[19] == 18)) {
                cachedLen = 512;
                cachedWidth = 272;
                stopBanner();
                state[70] = 1;
                state[151] = 0;
                endScript();
                return;
            }
            // While state[191] is set, the dialog opens first and the same event is posted again to
            // run after it.
            if ((state[88] == 0) && (state[89] == 0) && 
                (state[189] == 1) && (state[19] != -1)) {
                state[189] = 0;
                if (state[191] == 1) {
                    setChannel(4, 13);
                    stateMachine.push(event);
                    return;
                }
            }
            switch (event) {
            case 8960:
                state[187] = 0;
                state[70] = 0;
                state[54] = 0;
                setHint(10);

                state[152] = 0;
                state[55] = 16777215;
                pushEvent(5393);

                pushEvent(3073);
                chunkIndex = 0;
                // Integer division truncates toward zero, so only values of 100 or more, or -100
                // or less, are reset.
                if (state[53] / 100 != 0) {
                    state[53] = -1;
                }
                break;
            case 8961:
                // run commands for as long as they ask to continue
                int next;
                // The first event that is not 8961 is posted back so it reaches the normal queue.
                do {
                    runCommand();
                    next = stateMachine.pop();
                } while (next == 8961);
                stateMachine.push(next);
                break;
            case 8962:
            case 8966:
            case 8967:
            case 8968:
            case 8969:
            case 8970:
            case 8971:
                processState(event);
                break;
            case 8972:
            case 8973:
            case 8974:
                processChoiceState(event);
            }
        }
    }

    // Ends the script: the name tag and the skip mode are cleared. Nothing is pushed, because the
    // continuation in state[86] is already on the stack.
    private void endScript()
    {
        setHint(10);
        state[189] = 0;
    }

    // Executes the next command of the loaded script
    private void runCommand()
    {
        int i = 0;
        int j = 0;

        // Running past the end of the script counts as the end of the script, the same as opcode
        // 4.
        if (state[90] >= script.length) {
            if (sprite != null) {
                applyAction(sprite);
            }
            state[70] = 1;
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
        k = script[(state[90]++)] & 0xFF;

        if (k == 1) {
            StringBuffer text = new StringBuffer(128);

            counters[1] = readByteUnsigned();

            state[188] = readIntUnsigned();

            Object temp = null;
            String str;
            if (state[192] == 0) {
                state[191] = 1;
                if (!helper.isSet(state[188])) {
                    state[191] = 0;
                    state[189] = 0;
                }

                appendScriptText(text);
                str = text.toString();
                System.out.println("tempStr0=========:" + str);
            } else {
                if (!helper.isSet(state[188])) {
                    state[191] = 0;
                    state[189] = 0;
                }

                appendScriptText(text);
                // chars still holds the previous fragment at this point.
                String prefix = new String(chars);

                str = prefix + text.toString();

                System.out.println("tempStr1=========:" + str);
            }

            // A backslash ends this fragment. The text before it is kept with a '*' appended, and
            // state[192] makes the next opcode 1 prepend the whole kept fragment, '*' included.
            // Posting 8961 keeps running commands instead of waiting on display.
            int index = str.indexOf("\\");
            if (index != -1) {
                str = str.substring(0, index);
                str += '*';
                state[192] = 1;
                stateMachine.push(8961);
            } else {
                state[192] = 0;
                stateMachine.push(8962);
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
            counters[0] = readShort();

            counters[2] = readByteUnsigned();

            counters[6] = readByteUnsigned();
            // Option lines go into lines[0..n-1], and only lines[0..7] are cleared per command, so
            // more than 8 options cannot be held. The first option has no offset word; options
            // 2..n store theirs in counters[8..].
            for (i = 0; i < counters[2]; i++)
                appendScriptChars(lines[i]);

            for (i = 1; i < counters[2]; i++) {
                counters[(i + 7)] = readShort();
            }
            // Pushes a return position onto indexA, which opcode 3 pops. The position is the end
            // of this command plus the skip length read first.
            indexA[(chunkIndex++)] = (state[90] + counters[0]);

            stateMachine.push(8972);
        }

        if ((k == 14) || (k == 15))
        {
            i = state[54];
            int color = 16777215;
            int mode = 0;
            state[67] = -1;
            state[64] = -1;
            setHint(10);
            stopBanner();
            pushEvent(3073);

            if (readByteUnsigned() > 0) {
                // Three bytes give an RGB colour. For example, 32, 64, 96 gives 0x204060. Without
                // the flag byte the colour stays white.
                color = readByteUnsigned() << 16 | readByteUnsigned() << 8 | readByteUnsigned();
            }
            if (k == 15) {
                mode = 1;
            }
            stateMachine.push(8961);
            state[54] = 2;
            startWipe(mode, color, state[54]);
        }

        if (k == 10) {
            state[54] = (readByteUnsigned() == 1 ? 1 : 0);
            pushEvent(5376);
            stateMachine.push(8961);
        }

        if (k == 20) {
            state[54] = (readByteUnsigned() == 1 ? 6 : 0);

            stateMachine.push(8961);
        }

        if (k == 5) {
            counters[0] = readByteUnsigned();
            counters[1] = readByteUnsigned();
            counters[2] = readByteUnsigned();
            state[55] = (counters[0] << 16 | counters[1] << 8 | counters[2]);

            stateMachine.push(8961);
            pushEvent(5386);
            pushEvent(5376);
        }

        if (k == 6) {
            state[67] = -1;
            // The id is the first byte × 200 plus the second, e.g. 1, 5 gives 205. An id of 99
            // means the one in state[62].
            state[64] = (readByteUnsigned() * 200);
            state[64] += readByteUnsigned();
            if (state[64] == 99) {
                state[64] = state[62];
            }

            if (state[54] != 1)
                state[54] = 0;
            // This byte is read only to move past it.
            readByteUnsigned();

            if (state[54] == 0) {
                pushEvent(5387);
                stateMachine.push(8961);
                return;
            }
            stateMachine.push(8961);
            if (state[54] != 1)
                state[54] = 0;
            // Bit 0x400 of state[20] is tested here. In this state the background is not drawn
            // directly, only triggered.
            if ((state[43] == 1) && ((state[189] == 1) || ((state[20] & 0x400) == 1024))) {
                if (state[54] == 1) {
                    stopBanner();
                }
                pushEvent(5387);
            } else {
                startFade(state[64], 1, 16, state[54]);
            }
        }

        if (k == 7) {
            i = readByteUnsigned() * 200;
            state[67] = i;
            int frame = readByteUnsigned();
            state[67] += frame;
            if (i == 0) {
                state[65] = frame;
            }
            int kind = readByteUnsigned();
            // In the same state as in opcode 6, the image is never shown. Kind 2 also clears the
            // image id.
            if ((state[43] == 1) && ((state[189] == 1) || ((state[20] & 0x400) == 1024))) {
                if (kind == 2) {
                    state[67] = -1;
                }
                kind = 0;
            }
            if (kind == 1) {
                stateMachine.push(8961);
                startSlide(state[67], 0);
                return;
            }
            if (kind == 2) {
                stateMachine.push(8961);
                startSlide(state[67], 1);
                return;
            }
            stateMachine.push(8961);
            pushEvent(5389);
            pushEvent(5376);
        }

        if ((k == 8) || (k == 9)) {
            int slot = readByteUnsigned();
            int value = readByteUnsigned();
            // A 255 in either byte forces slot 0 and value 255.
            if ((slot == 255) || (value == 255)) {
                slot = 0;
                value = 255;
            }
            if ((slot != 0) && (slot >= 1) && (slot <= 8))
            {
                state[65] = (slot - 1 + 1);
            }

            state[68] = value;

            stateMachine.push(8961);
        }

        if (k == 3) {
            // Pops return positions, repeating while the popped position holds another opcode 3.
            // This lets nested blocks that end together unwind in one step. chunkIndex must be
            // positive on entry.
            do {
                state[90] = indexA[(--chunkIndex)];
            } while (script[state[90]] == 3);
            stateMachine.push(8961);
        }

        if (k == 0) {
            i = readByteUnsigned();
            int target = readByteUnsigned();

            int matched = 0;
            // With one argument or fewer the jump is unconditional.
            if (i > 1) {
                int left = readByteUnsigned();
                int op = readByteUnsigned();
                int right = readByteUnsigned();
                int index = readByteUnsigned();
                // Script indices are 1-based.
                index--;

                // Unlisted kinds (5, 14 and above 19) compare the raw byte itself.
                if (left == 0)
                    left = state[88];
                else if (left == 1)
                    left = state[164];
                else if (left == 2)
                    left = state[95 + index];
                else if (left == 4)
                    left = state[111 + index];
                else if (left == 6)
                    left = state[172];
                else if (left == 7) {
                    // The totals are refreshed first so state[171] is current when it is read.
                    updateSlots();
                    countActiveSlots();
                    left = state[171];
                } else if (left == 8)
                    left = state[60];
                else if (left == 9) {
                    left = 0;
                    if (state[158] == 2)
                        left = 1;
                } else if (left == 10)
                    left = state[156];
                else if (left == 11)
                    left = state[61];
                else if (left == 3) {
                    // For a bit test, op 0 matches when the bit is set and op 1 when it is clear.
                    // Both are turned into an equality test against 1 or 0.
                    if (op == 0) {
                        left = getBit(right, state, 103 + index);
                        right = 1;
                    } else if (op == 1) {
                        left = getBit(right, state, 103 + index);
                        right = 0;
                        op = 0;
                    } else {
                        left = countBits(20, state, 103 + state[63]) * 5;
                    }
                } else if (left == 12)
                    left = 0;
                else if (left == 13)
                    left = state[173];
                else if (left == 15)
                    left = state[135 + index];
                else if (left == 16) {
                    // Matches when bgSprite contains the value. Left 0 against right 0 gives
                    // equality.
                    op = 0;
                    left = 1;
                    if (bgSprite.isSet(right)) {
                        left = 0;
                    }
                    right = 0;
                } else if (left == 17)
                    left = state[62];
                else if (left == 19)
                    left = getCompletionPercent();
                else if (left == 18) {
                    // Kind 18 adds the 1 back, so it reads state[143 + raw byte], unlike opcodes
                    // 66/67.
                    left = state[(143 + index + 1)];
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
                    state[90] = (cursorY + buffer[target]);
                    chunkIndex = 0;
                }
            }
            else {
                state[90] = (cursorY + buffer[target]);
                chunkIndex = 0;
            }
            stateMachine.push(8961);
        }

        if (k == 16) {
            i = readByteUnsigned();
            int amount = readByte();
            int index = readByteUnsigned();
            index--;

            if (i == 2)
                adjustValue(index, amount, 1);
            else if (i == 4) {
                // Kind 4 values are clamped to 0..100 after every change, here and in opcode 17.
                state[(111 + index)] += amount;
                if (state[(111 + index)] < 0) {
                    state[(111 + index)] = 0;
                }
                if (state[(111 + index)] > 100) {
                    state[(111 + index)] = 100;
                }
            } else if (i == 8) {
                state[60] += amount;
            } else if (i == 15) {
                state[(135 + index)] += amount;
            }
            stateMachine.push(8961);
        }

        if (k == 17) {
            i = readByteUnsigned();
            int value = readByte();
            int index = readByteUnsigned();
            index--;

            if (i == 4) {
                state[(111 + index)] = value;
                if (state[(111 + index)] < 0) {
                    state[(111 + index)] = 0;
                }
                if (state[(111 + index)] > 100) {
                    state[(111 + index)] = 100;
                }
            } else if (i == 6) {
                state[172] = 0;
                if (value != 0) {
                    state[172] = getCharWidth(value);
                }
            } else if (i == 13) {
                state[173] = value;
            }

            if (i == 3) {
                setBit(value, 1, state, 103 + index);

                setBit(value, 1, state, 45 + index);
            }
            if (i == 5) {
                // Only the first time: bit index of state[169] marks the grid row as initialised,
                // so repeats leave cellGrid[index] alone.
                if (getBit(index, state, 169) == 0) {
                    setBit(index, 1, state, 169);
                    cellGrid[index][4] = 0;
                    cellGrid[index][0] = 1;
                }
            }
            // This chain is separate from the one above. Kinds 14, 8 and 15 are still checked
            // after kinds 3 and 5.
            if (i == 14) {
                setBit(value, 1, cellGrid[index], 9);
            } else if (i == 8) {
                state[60] = value;
            } else if (i == 15) {
                state[(135 + index)] = value;
            }
            stateMachine.push(8961);
        }

        if (k == 18) {
            setHint(10);

            pushEvent(3073);
            stateMachine.push(8961);
            // The delay is the byte × 80, e.g. 5 gives 400.
            pause(readByteUnsigned() * 80);
        }

        if (k == 19) {
            owner.clearKeys();
            stateMachine.push(8961);
            stateMachine.push(6146);
        }

        if (k == 12) {
            int side = readByteUnsigned();
            int offset = readByteUnsigned();

            // Bit 0x100 flags an explicit size. Side 1 adds 100, so offset 20 gives 0x100 | 120 =
            // 376. offset + 100 must stay below 256 to keep the bit pattern intact. 512, set by
            // opcode 13 and dispatch, does not have the 0x100 bit.
            if (side == 0)
                cachedLen = (0x100 | offset);
            else {
                cachedLen = (0x100 | (offset + 100));
            }

            stateMachine.push(8961);
        }

        if (k == 11) {
            int side = readByteUnsigned();
            int offset = readByteUnsigned();

            if (side == 0)
                cachedWidth = (0x100 | offset);
            else {
                cachedWidth = (0x100 | (offset + 100));
            }

            stateMachine.push(8961);
        }

        if (k == 13) {
            cachedLen = 512;

            stateMachine.push(8961);
        }

        if (k == 4) {
            if (sprite != null) {
                applyAction(sprite);
            }

            state[151] = 0;
            endScript();
            state[70] = 1;
        }

        if (k == 38) {
            // This opcode does nothing and moves on to the next command.
            stateMachine.push(8961);
            return;
        }

        if (k == 43) {
            running = (readByteUnsigned() == 1);
            stateMachine.push(8961);
        }

        if (k == 45) {
            i = readByteUnsigned();
            // 10 and 0 pass through, 11..42 map to 1..32, and anything else shows the portrait for
            // state[63].
            if (i == 10)
                setHint(10);
            else if (i == 0)
                setHint(0);
            else if ((i >= 11) && (i < 43))
                setHint(1 + (i - 11));
            else {
                setHint(1 + state[63]);
                state[65] = state[63];
            }
            stateMachine.push(8961);
        }

        if (k == 46) {
            stateMachine.push(8961);
            showBanner(state[62], state[61]);
        }

        if (k == 47) {
            stateMachine.push(8961);
            stopBanner();
        }

        if (k == 51) {
            state[165] = readByteUnsigned();
            // No 8961 is posted, so the command loop stops until this event is handled. The same
            // applies to opcodes 61 and 62.
            stateMachine.push(10496);
        }

        if (k == 52) {
            i = readByteUnsigned();
            for (int n = 0; n < i; n++) {
                StringBuffer text = new StringBuffer(128);
                appendScriptText(text);
                labels[(203 + n)] = text.toString();
            }
            stateMachine.push(8961);
        }

        if (k == 53) {
            // Same encoding as the box sizes: 0x100 | byte. Opcode 54 sets 512.
            cachedLines = (0x100 | readByteUnsigned());
            stateMachine.push(8961);
        }

        if (k == 54) {
            cachedLines = 512;
            stateMachine.push(8961);
        }

        if (k == 56) {
            if (sprite != null) {
                applyAction(sprite);
            }

            int column = readByteUnsigned();
            int row = readByteUnsigned();

            state[71] = 0;
            state[27] = 1;
            state[78] = column;
            state[79] = row;
            pageD.openRecord(state[78], state[79]);
            pageD.select(state[36]);
            writeLog(pageD, 1);

            // The first action at this column and row becomes current. If none matches, sprite
            // keeps its previous value.
            for (int n = 0; n < actions.length; n++) {
                if ((actions[n].getValue(2) != column) || 
                    (actions[n].getValue(3) != row))
                    continue;
                int action = actions[n].getValue(1);
                state[179] = action;
                sprite = actions[n];
                break;
            }

            // The target state is stored before 1282 is posted, in the same way as setMode.
            state[86] = 8988;
            state[87] = 4096;

            if (pageD.exists()) {
                writeLog(pageD, 2);

                stateMachine.push(1282);
            } else {
                writeLog(pageD, 1);
                setup(pageD, 1282);
                leaveMenu(9987, 768);
            }
        }

        if (k == 57) {
            i = readByteUnsigned();
            state[62] = i;
            stateMachine.push(8961);
        }

        if (k == 58) {
            i = readByte();
            state[61] = i;
            state[162] = state[61];
            stateMachine.push(8961);
        }

        if (k == 59) {
            i = readByteUnsigned();
            state[60] = i;
            stateMachine.push(8961);
        }

        if (k == 60) {
            i = readByteUnsigned();
            state[151] = i;
            stateMachine.push(8961);
        }

        if (k == 61) {
            state[166] = readByteUnsigned();
            stateMachine.push(12032);
        }

        if (k == 62) {
            if (sprite != null) {
                applyAction(sprite);
            }

            stateMachine.push(11264);
        }

        if (k == 63) {
            state[182] = readByteUnsigned();

            stateMachine.push(8961);
        }

        if (k == 64) {
            playEffect(readByteUnsigned());
            stateMachine.push(8961);
        }

        if (k == 65) {
            int effect = readByteUnsigned();
            int param = readByteUnsigned();
            stateMachine.push(8961);
            setCursor2(effect, param);
        }

        if (k == 66) {
            int slot = readByteUnsigned();
            int kind = readByteUnsigned();
            int index = readByteUnsigned();
            index--;

            if (kind == 2) {
                // indexTable starts as null, so it must be allocated before opcodes 66 or 67 run.
                indexTable[slot] = state[95 + index];
            }

            if (kind == 3) {
                indexTable[slot] = state[103 + index];
            }

            if (kind == 18) {
                indexTable[slot] = state[143 + index];
            }

            refreshView();
            stateMachine.push(8961);
        }

        if (k == 67) {
            int slot = readByteUnsigned();
            int kind = readByteUnsigned();
            int index = readByteUnsigned();
            index--;

            if (kind == 2) {
                state[95 + index] = indexTable[slot];
            }

            if (kind == 3) {
                state[103 + index] = indexTable[slot];
            }

            if (kind == 18) {
                state[143 + index] = indexTable[slot];
            }

            stateMachine.push(8961);
        }

        if (k == 69) {
            i = readByte();
            int destIndex = readByte();
            int source = readByte();
            int sourceIndex = readByte();
            // Source 20 uses sourceIndex as a literal, and other unlisted sources use the source
            // byte itself. Unlike opcodes 0, 16, 17, 66 and 67, the indices here are taken as
            // read, without subtracting 1.
            if (source == 2)
                source = state[95 + sourceIndex];
            else if (source == 4)
                source = state[111 + sourceIndex];
            else if (source == 18)
                source = state[143 + sourceIndex];
            else if (source == 20)
                source = sourceIndex;
            if (i == 2)
                state[(95 + destIndex)] = source;
            else if (i == 4)
                state[(111 + destIndex)] = source;
            else if (i == 18) {
                state[(143 + destIndex)] = source;
            }
            stateMachine.push(8961);
        }

        if (k == 70) {
            i = readByte();
            int destIndex = readByte();
            int source = readByte();
            int sourceIndex = readByte();
            if (source == 2)
                source = state[95 + sourceIndex];
            else if (source == 4)
                source = state[111 + sourceIndex];
            else if (source == 18)
                source = state[143 + sourceIndex];
            else if (source == 20)
                source = sourceIndex;
            if (i == 2)
                state[(95 + destIndex)] += source;
            else if (i == 4)
                state[(111 + destIndex)] += source;
            else if (i == 18) {
                state[(143 + destIndex)] += source;
            }
            stateMachine.push(8961);
        }

        if (k == 71) {
            i = readByte();
            int destIndex = readByte();
            int source = readByte();
            int sourceIndex = readByte();
            if (source == 2)
                source = state[95 + sourceIndex];
            else if (source == 4)
                source = state[111 + sourceIndex];
            else if (source == 18)
                source = state[143 + sourceIndex];
            else if (source == 20)
                source = sourceIndex;
            if (i == 2)
                state[(95 + destIndex)] -= source;
            else if (i == 4)
                state[(111 + destIndex)] -= source;
            else if (i == 18) {
                state[(143 + destIndex)] -= source;
            }
            stateMachine.push(8961);
        }
    }
}
