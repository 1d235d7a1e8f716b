package unnamed;

import javax.microedition.lcdui.Graphics;

public class GameScreen extends Scene implements Tables, UiConstants, Drawable {

    /**
	 * 修改游戏建立存档界面
	 */
    private void onStateEvent(int event) {
        // Cases 2561, 2564 and 2566 do their setup and fall through into 2562, 2565 and 2567. Each
        // of those re-sends its own id to stay in the same state until a key changes it.
        switch (event) {
            case 2560:
                flags[13] = 1;
                flags[14] = 0;
                // The two entries are edited as working copies in slots 2 and 3. Slots 4 and 5 are
                // overwritten only when the dialog is confirmed in case 2567.
                texts[2] = new String(texts[4]);
                texts[3] = new String(texts[5]);
                // A blank entry is replaced by a fixed default string so later drawing and copying
                // always have text.
                if (texts[2].trim().equals("")) {
                    texts[2] = "\u6457\u5aa8";
                }
                if (texts[3].trim().equals("")) {
                    texts[3] = "\u63d8\u698a";
                }
                shiftOrbitFrames();
                clearOrbits();
                for (int i = 0; i < 4; i++) {
                    setOrbitMotion(i, 2, 0, 0, 7, 14);
                    setOrbitColors(i, 16747757, 16759513, 16752268);
                }
                // Same four orbit positions and sizes as the options menu; only the colors differ.
                setOrbit(0, 228, 18, 100, 100);
                setOrbit(1, 27, 41, 68, 68);
                setOrbit(2, 15, 217, 90, 90);
                setOrbit(3, 222, 230, 60, 60);
                cachedLen = 268;
                stateMachine.push(2564);
                break;
            case 2561:
                setChannel(5, -1);
                state[16] = 0;
            case 2562:
                stepOrbits();
                if (state[19] == 16) {
                    cachedWidth = 272;
                    // On select, row 2 returns to the menu, row 0 starts text input for texts[3],
                    // and row 1 continues to confirmation if both names are set or back to entry
                    // otherwise.
                    if (flags[13] == 2) {
                        stateMachine.clear();
                        restoreOrbitFrame();
                        stateMachine.push(2054);
                        cachedLen = 256;
                        openMenu();
                        return;
                    }
                    if (flags[13] == 0) {
                        stateMachine.push(2562);
                        stateMachine.push(2563);
                        applyDelay(100);
                    } else if (flags[13] == 1) {
                        if (texts[2] != null && texts[3] != null) {
                            stateMachine.push(2566);
                        } else {
                            stateMachine.push(2564);
                        }
                        pushEvent(1024);
                    } else {
                        stateMachine.push(2562);
                    }
                } else {
                    if (state[19] == 17) {
                        cachedWidth = 272;
                        stateMachine.clear();
                        restoreOrbitFrame();
                        stateMachine.push(2054);
                        cachedLen = 256;
                        openMenu();
                        return;
                    }
                    if (state[19] == 12) {
                        cachedWidth = 276;
                        flags[13] += 2;
                        // Adding 2 modulo 3 steps the cursor back through rows 0..2, so 0 wraps to
                        // 2. Row 2 leaves the screen on select, row 0 opens text input and row 1
                        // goes on to confirmation.
                        flags[13] %= 3;
                    }
                    if (state[19] == 15) {
                        cachedWidth = 276;
                        flags[13]++;
                        flags[13] %= 3;
                    }
                    stateMachine.push(2562);
                    pushEvent(1024);
                }
                break;
            case 2563:
                texts[3] = TextRenderer.inputText(texts[3]);
                break;
            case 2564:
                setChannel(6, -1);
                // Setting the key to -1 makes case 2565 keep waiting until a key other than 18
                // arrives.
                state[19] = -1;
            case 2565:
                stepOrbits();
                if (state[19] == -1 || state[19] == 18) {
                    stateMachine.push(2565);
                } else {
                    cachedWidth = 272;
                    stateMachine.push(2561);
                }
                pushEvent(1024);
                pushEvent(1025);
                break;
            case 2566:
                flags[14] = 0;
                setChannel(2, 3);
            case 2567:
                stepOrbits();
                // Confirming on the second button (flags[14] == 1) or pressing key 17 commits the
                // copies to slots 4/5 and 0/1 and saves the options. Confirming on the first
                // button or pressing key 18 returns to the entry screen instead.
                if (state[19] == 16 && flags[14] == 1 || state[19] == 17) {
                    cachedWidth = 272;
                    texts[4] = new String(texts[2]);
                    texts[5] = new String(texts[3]);
                    texts[0] = new String(texts[4]);
                    texts[1] = new String(texts[5]);
                    saveOptions();
                    stateMachine.push(4613);
                } else {
                    if (state[19] == 16 && flags[14] == 0 || state[19] == 18) {
                        cachedWidth = 272;
                        stateMachine.push(2561);
                        pushEvent(1024);
                        pushEvent(1026);
                        return;
                    }
                    if (state[19] == 13 || state[19] == 14) {
                        cachedWidth = 276;
                        flags[14]++;
                        flags[14] %= 2;
                    }
                    stateMachine.push(2567);
                    pushEvent(1024);
                    pushEvent(1026);
                }
                break;
            default:
                break;
        }
    }

    private void paintState3(Graphics graphics, int state) {
        int label_height;
        int label_width;
        switch (state) {
            case 1024:
                renderFrame(graphics, 12, 16);
                fillBackground(graphics, 16777215, 2);
                painter.applyColor(graphics, 16769788);
                fillRect(graphics, 7, 32, 226, 196, 1, 20);
                drawOrbits(graphics, 1);
                fillOutside(graphics, 5, 30, 230, 200, 16777215);
                drawFrame(graphics, 4, 29, 232, 202, 16746990);
                painter.applyColor(graphics, 5343487);
                fillRect(graphics, 0, 2, 240, 26, 1, 20);
                painter.applyColor(graphics, 16744703);
                fillRect(graphics, 0, 5, 240, 20, 1, 20);

                painter.applyColor(graphics, 5963811);
                drawLabel(graphics, labels[406], 6, 15, 1, 6);
                drawOutlinedLabel(graphics, labels[403], 62, 97, 1, 6, 16544788, 16544788);
                if (texts[2] != null) {
                    // This replaces the stored default with another literal inside the working
                    // copy itself, so the replacement stays after the frame and is what gets
                    // copied back on confirm.
                    if (texts[2].equals("\u6457\u5aa8")) {
                        texts[2] = "\u85e4\u5bab";
                    }
                    drawOutlinedLabel(graphics, texts[2], 103, 97, 1, 6, 16544788, 16544788);
                }
                drawOutlinedLabel(graphics, labels[404], 62, 135, 1, 6, 16544788, 16544788);
                drawFilledFrame(graphics, 98, 118, 74, 28, 16746990, 16777215);
                if (texts[3] != null) {
                    painter.applyColor(graphics, 0);
                    if (texts[3].equals("\u63d8\u698a")) {
                        texts[3] = "\u54f2\u6717";
                    }
                    drawLabel(graphics, texts[3], 103, 135, 1, 6);
                }
                drawOutlinedLabel(graphics, labels[22], 120, 198, 1, 3, 16544788, 16544788);
                drawOutlinedLabel(graphics, labels[405], 120, 174, 1, 3, 16544788, 16544788);
                int px[] = {62, 108, 108};
                int py[] = {135, 174, 198};
                // Only the row matching flags[13] gets the marker, 9 px left of its px entry. A
                // value outside 0..2 draws no marker.
                for (int i = 0; i < 3; i++) {
                    if (i != flags[13]) {
                        continue;
                    }
                    drawArrow(graphics, px[i] - 5 - 4, py[i] + 1, 16720809, 3, 1, 6);
                    return;
                }
                break;
            case 1025:
                renderFrame(graphics, 12, 16);
                // Five rows of (text height + 4); with state[22] = 16 this gives 100. The box is
                // then centred on the 240 px screen, so a 120 px wide label gets x = 60.
                label_height = (this.state[22] + 4) * 5;

                label_width = Math.max(painter.textWidth(labels[400]), painter.textWidth(labels[401])) + 16;

                int x = (240 - label_width) / 2;
                int y = (240 - (label_height + 4)) / 2;

                drawFilledFrame(graphics, x - 1, y - 6, label_width + 4, label_height - 14, 16746990, 16777215);
                painter.applyColor(graphics, 5963811);

                for (int i = 0; i < 3; i++) {
                    // Three lines stacked one line pitch (text height + 4) apart, starting one
                    // pitch below y minus 6.
                    drawLabel(graphics, labels[400 + i], x + 8, y + (this.state[22] + 4) + i * (this.state[22] + 4) - 6, 1, 20);
                }
                break;
            case 1026:
                int dt;
                renderFrame(graphics, 12, 16);
                // With state[22] = 16 this gives 104, and y = (240 - 108) / 2 - 4 = 62.
                label_height = this.state[22] * 6 + 8;
                label_width = painter.textWidth(labels[408]) + 8;

                x = (240 - label_width) / 2;
                y = (240 - (label_height + 4)) / 2 - 4;

                drawFilledFrame(graphics, x, y, label_width + 4, label_height + 4, 16746990, 16777215);
                int line_y = y + this.state[22];
                painter.applyColor(graphics, 5963811);

                // x + dt reduces to 120 - 2 * state[21], so the two names sit mirrored about the
                // box; with state[21] = 20 the left one is anchored at 80.
                dt = 120 - this.state[21] * 2 - x;
                drawLabel(graphics, texts[2], x + dt, line_y + 2 + 4, 1, 17);
                drawLabel(graphics, texts[3], (x + label_width) - dt, line_y + 2 + 4, 1, 17);

                line_y += this.state[22] * 2;
                drawLabel(graphics, labels[408], x + label_width / 2, line_y + 2 + 4, 1, 17);

                line_y += this.state[22] * 2;

                int w = 40;
                // Here flags[14] == 1 highlights labels[163]. In the 5891 dialog the highlight
                // belongs to labels[163] when flags[61] == 0.
                if (flags[14] == 1) {
                    drawStyledText(graphics, labels[163], x + w, line_y + 2, 0, 16764125, 1, 17);
                    painter.applyColor(graphics, 5963811);
                    drawLabel(graphics, labels[164], (x + label_width) - w, line_y + 2, 1, 17);
                    break;
                }
                painter.applyColor(graphics, 5963811);
                drawLabel(graphics, labels[163], x + w, line_y + 2, 1, 17);
                drawStyledText(graphics, labels[164], (x + label_width) - w, line_y + 2, 0, 16764125, 1, 17);
                break;
            default:
                break;
        }
    }

    private void handleEvent(int message) {
        // Orbits are advanced on every event, before the message is handled.
        stepOrbits();
        switch (message) {
            case 8704:
            case 8705:
                shiftOrbitFrames();
                clearOrbits();
                // All four orbits share one motion and one color set; only their positions and
                // sizes differ.
                for (int i = 0; i < 4; i++) {
                    setOrbitMotion(i, 2, 0, 0, 7, 14);
                    setOrbitColors(i, 9306013, 12189665, 9301503);
                }
                setOrbit(0, 228, 18, 100, 100);
                setOrbit(1, 27, 41, 68, 68);
                setOrbit(2, 15, 217, 90, 90);
                setOrbit(3, 222, 230, 60, 60);
                closeMenu();
                flags[59] = 0;
                setChannel(5, -1);
                flags[58] = 0;
                flags[64] = 0;
                flags[63] = 0;
                // 8705 differs from 8704 only by starting with page id 1 at depth 0 and setting
                // flags[58].
                if (message == 8705) {
                    flags[58] = 1;
                    flags[64] = 1;
                }
            case 8714:
                int[] pg = null;
                int pg_len = 0;
                // flags[63] is the submenu depth, flags[64 + depth] the page id at that depth and
                // flags[59 + depth] the cursor at that depth. A page id outside 0..3 leaves pg_len
                // at 0, so the list comes out empty.
                switch (flags[64 + flags[63]]) {
                    case 0:
                        pg = Tables.layoutA;
                        pg_len = pg.length;
                        break;

                    case 1:
                        pg = Tables.layoutB;
                        pg_len = pg.length;
                        break;

                    case 2:
                        pg = Tables.layoutC;
                        pg_len = pg.length;
                        break;

                    case 3:
                        pg = Tables.layoutD;
                        pg_len = pg.length;
                        break;
                }
                // Rebuild the visible entries of the current page, leaving out entry 3
                // and, while state[183] is 1, entry 4
                flags[66] = 0;
                for (int i = 0; i < pg_len; i++) {
                    if (pg[i] == 3) {
                        continue;
                    }
                    if (state[183] == 1 && pg[i] == 4) {
                        continue;
                    }
                    flags[67 + flags[66]] = pg[i];
                    flags[66]++;
                }

                stateMachine.push(8706);
                break;
        }
        // The current key value is read once, after the list rebuild above, and every branch below
        // tests this copy.
        int kc = state[19];
        if (message == 8706) {
            // act is the entry id under the cursor of the current depth, not its row number.
            int act = flags[67 + flags[59 + flags[63]]];
            if (kc == 17) {
                // At depth 0 the back key saves options and leaves the menu. Deeper in, it only
                // pops one level and rebuilds that page.
                if (flags[63] == 0) {
                    cachedWidth = 272;
                    saveOptions();
                    setChannel(-1, -1);
                    restoreOrbitFrame();
                    return;
                }
                flags[63]--;
                stateMachine.push(8714);
                return;
            }
            if (kc == 12) {
                cachedWidth = 276;
                // Adding count - 1 and taking the remainder steps the cursor back with
                // wrap-around; with 5 entries, cursor 0 becomes 4. This needs flags[66] to be
                // above zero.
                flags[59 + flags[63]] += flags[66] - 1;
                flags[59 + flags[63]] %= flags[66];
            }
            if (kc == 15) {
                cachedWidth = 276;
                flags[59 + flags[63]]++;
                flags[59 + flags[63]] %= flags[66];
            }
            if (act == 0) {
                System.out.println("-------------sssv-----------");
                if (kc == 16) {
                    try {
                        cachedWidth = 272;
                        System.out.println("exception1========");
                        // Entering a submenu pushes one depth level, sets that level's page id and
                        // resets its cursor to the top before the page is rebuilt.
                        flags[63]++;
                        flags[64 + flags[63]] = 2;
                        System.out.println("exception2========");
                        flags[59 + flags[63]] = 0;
                        System.out.println("exception3========");
                        stateMachine.push(8714);
                        stateMachine.push(8711);
                        System.out.println("exception4========");
                    } catch (Exception e) {
                        System.out.println("exception=========" + e.toString());
                    }
                    return;
                }
            }

            if (act == 1 && (kc == 13 || kc == 14 || kc == 16)) {
                cachedWidth = 272;
                toggleAudio();
            }
            if (act == 2 && (kc == 13 || kc == 14 || kc == 16)) {
                cachedWidth = 272;
                toggleMusic();
            }
            if (act == 3 && (kc == 13 || kc == 14 || kc == 16)) {
                cachedWidth = 272;
                state[42] ^= 1;
            }
            if (act == 4 && kc == 16) {
                cachedWidth = 272;
                flags[63]++;
                flags[64 + flags[63]] = 3;
                flags[59 + flags[63]] = 0;
                stateMachine.push(8714);
                stateMachine.push(8711);
                return;
            }
            if (act == 5) {
                System.out.println("--------手册指南--------");
                if (kc == 16) {
                    cachedWidth = 272;
                    pushEvent(5889);
                    stateMachine.push(8707);
                    stateMachine.push(8711);
                    return;
                }
            }
            if (act == 6 && kc == 16) {
                cachedWidth = 272;
                stateMachine.push(8706);
                stateMachine.push(11776);
                return;
            }
            if (act == 7 && kc == 16) {
                cachedWidth = 272;
                // The confirmation dialog opens with option 1 selected. Only option 0 carries out
                // the action on select.
                flags[61] = 1;
                stateMachine.push(8710);
                stateMachine.push(8711);
                return;
            }
            if (act == 8 && kc == 16) {
                if (flags[63] == 0) {
                    cachedWidth = 272;
                    saveOptions();
                    setChannel(-1, -1);
                    restoreOrbitFrame();
                    return;
                }
                flags[63]--;
                stateMachine.push(8714);
                stateMachine.push(8711);
                return;
            }

            if (act == 10) {
                int vol = 0;
                if (kc == 13) {
                    cachedWidth = 272;
                    // state[32] is kept as a multiple of 20 in 0..100, and sceneCounter is its step
                    // 0..5. Stepping left wraps 0 to 5, so 40 becomes 20. Stepping right stops at
                    // 5.
                    sceneCounter = state[32] / 20;
                    sceneCounter = (6 + --sceneCounter) % 6;
                    TrackMixer.setSoundLevel(sceneCounter);
                    state[32] = sceneCounter * 20;
                    saveOptions();
                }
                if (kc == 14 && state[32] < 100) {
                    cachedWidth = 272;
                    sceneCounter = state[32] / 20;
                    sceneCounter = ++sceneCounter % 6;
                    TrackMixer.setSoundLevel(sceneCounter);
                    state[32] = sceneCounter * 20;
                    saveOptions();
                }
            }
            if (act == 11) {
                System.out.println("-=================aaa");

                if (kc == 13) {
                    cachedLines = 256;
                    // The level moves in steps of 20 clamped to 0..100 and is mirrored into
                    // state[39], which the dialog divides by 20 for display.
                    int vp = Math.max(0, TrackMixer.getLevel(0) - 20);
                    TrackMixer.printVolume(0, vp);
                    state[39] = vp;
                }
                if (kc == 14 && TrackMixer.getLevel(0) < 100) {
                    System.out.println("right==========");
                    cachedLines = 256;
                    int vp = Math.min(100, TrackMixer.getLevel(0) + 20);
                    TrackMixer.printVolume(0, vp);
                    state[39] = vp;
                }

            }
            if (act == 12 && (kc == 13 || kc == 14 || kc == 16)) {
                cachedWidth = 272;
                stateMachine.push(message);
                stateMachine.push(10001);
                return;
            }
            if (act == 13 && (kc == 13 || kc == 14 || kc == 16)) {
                cachedWidth = 272;
                state[37] ^= 1;
            }
            if (act == 14) {
                System.out.println("vocie1=============");
                if (kc == 13 || kc == 14 || kc == 16) {
                    cachedWidth = 272;
                    state[38] ^= 1;
                }
            }

            if (act == 15 && kc == 16) {
                cachedWidth = 272;
                flags[61] = 1;
                pushEvent(5891);
                stateMachine.push(8712);
                stateMachine.push(8711);
                return;
            }

            if (act == 16 && (kc == 13 || kc == 14 || kc == 16)) {
                cachedWidth = 272;
                state[43] ^= 1;
            }
            if (act == 17 && (kc == 13 || kc == 14 || kc == 16)) {
                cachedWidth = 272;
                state[44] ^= 1;
            }

            // Falling through to here redraws the list and stays in the same state. Branches that
            // return above skip this and leave the state change to what they sent.
            pushEvent(5888);
            stateMachine.push(message);
        }
        if (message == 8707) {
            if (kc == 17) {
                cachedWidth = 272;
                stateMachine.push(8706);
                return;
            }
            if (kc == 13) {
                cachedWidth = 276;
                // Adding 49 modulo 50 steps back through pages 0..49, so page 0 wraps to 49.
                flags[62] += 49;
                flags[62] %= 50;
            }
            if (kc == 14) {
                cachedWidth = 276;
                flags[62]++;
                flags[62] %= 50;
            }
            pushEvent(5889);
            stateMachine.push(message);
        }
        if (message == 8710) {
            if (kc == 17) {
                cachedWidth = 271;
                stateMachine.push(8706);
                return;
            }
            if (kc == 13 || kc == 14) {
                cachedWidth = 276;
                flags[61]++;
                flags[61] %= 2;
            }
            if (kc == 16) {
                cachedWidth = 271;
                // Option 0 saves options and restarts the state machine at 0x800, discarding the
                // menu state.
                if (flags[61] == 0) {
                    saveOptions();
                    setChannel(-1, -1);
                    cachedLen = 512;
                    state[2] = 0;
                    stateMachine.clear();
                    stateMachine.push(0x800);
                    startWipe(0, 0xffffff, 2);
                    return;
                }
                stateMachine.push(8706);
                stateMachine.push(8711);
                return;
            }
            pushEvent(5890);
            stateMachine.push(message);
        }
        if (message == 8711) {
            closeMenu();
        }
        if (message == 8712) {
            if (kc == 17) {
                cachedWidth = 271;
                stateMachine.push(8706);
                return;
            }
            if (kc == 13 || kc == 14) {
                cachedWidth = 276;
                flags[61]++;
                flags[61] %= 2;
            }
            if (kc == 16) {
                cachedWidth = 271;
                // Option 0 clears the board, resets flags[12], saves the flags, then shows the
                // notice screen 8713.
                if (flags[61] == 0) {
                    board.clear();
                    flags[12] = 0;
                    saveFlags();
                    stateMachine.push(8713);
                    stateMachine.push(8711);
                    return;
                }
                stateMachine.push(8706);
                stateMachine.push(8711);
                return;
            }
            pushEvent(5891);
            stateMachine.push(message);
        }
        if (message == 8713) {
            if (kc == 17 || kc == 16) {
                cachedWidth = 271;
                stateMachine.push(8706);
                return;
            }
            pushEvent(5892);
            stateMachine.push(message);
        }
    }

    private void paintDialog(Graphics graphics, int state) {
        renderFrame(graphics, 12, 16);
        int tbHeight = this.state[22];
        int tbGap = 20 - tbHeight;
        int scrollPx = 0;
        int scrollX = 0;
        int tbCharW = 0;
        renderFrame(graphics, 12, 16);
        fillBackground(graphics, 16777215, 2);
        painter.applyColor(graphics, 14942181);
        fillRect(graphics, 7, 32, 226, 196, 1, 20);
        drawOrbits(graphics, 1);
        fillOutside(graphics, 5, 30, 230, 200, 16777215);
        drawFrame(graphics, 4, 29, 232, 202, 16746990);
        painter.applyColor(graphics, 5343487);
        fillRect(graphics, -3, 2, 240, 24, 1, 20);
        painter.applyColor(graphics, 16744703);
        fillRect(graphics, -3, 5, 240, 18, 1, 20);
        if (state == 5888) {
            int nPg = flags[66];
            // Rows are always 20 px apart because tbGap is 20 minus the text height, so this
            // centres the list on y = 135; with 5 entries gy = 135 - 20 * 5 / 2 = 85.
            int gy = 135 - (tbHeight + tbGap) * nPg / 2;
            painter.applyColor(graphics, 5963811);
            drawLabel(graphics, labels[14], 16, 16, 1, 6);
            for (int i = 0; i < nPg; i++) {
                int col = 10066329;
                int action = flags[67 + i];
                if (flags[59 + flags[63]] == i) {
                    col = 16544788;
                    drawArrow(graphics, 13, gy + i * tbHeight + i * tbGap, 16720809, 3, 1, 20);
                }
                painter.applyColor(graphics, col);
                drawLabel(graphics, labels[172 + action], 24, gy + i * tbHeight + i * tbGap, 1, 20);
                String tv = "";
                if (action == 2) {
                    // Toggle values are 0 or 1 and pick between two consecutive labels, wrapped in
                    // labels[192] and labels[193].
                    tv = labels[192] + labels[167 + this.state[34]] + labels[193];
                }
                if (action == 3) {
                    tv = labels[192] + labels[170 + this.state[42]] + labels[193];
                }
                if (action == 10) {
                    String lb = labels[192];
                    // At either end of the 0..100 range, labels[194] replaces the opening or
                    // closing bracket label.
                    if (this.state[32] == 0) {
                        lb = labels[194];
                    }
                    tv = lb + this.state[32] / 20;
                    if (this.state[32] == 100) {
                        tv += labels[194];
                    } else {
                        tv += labels[193];
                    }
                }
                if (action == 11) {
                    String lb = labels[192];
                    if (this.state[39] == 0) {
                        lb = labels[194];
                    }
                    tv = lb + this.state[39] / 20;
                    if (this.state[39] == 100) {
                        tv += labels[194];
                    } else {
                        tv += labels[193];
                    }
                }
                if (action == 12) {
                    tv = labels[192] + labels[190 + this.state[35]] + labels[193];
                }
                if (action == 13) {
                    tv = labels[192] + labels[167 + this.state[37]] + labels[193];
                }
                if (action == 14) {
                    tv = labels[192] + labels[167 + this.state[38]] + labels[193];
                }
                if (action == 16) {
                    tv = labels[192] + labels[167 + this.state[43]] + labels[193];
                }
                if (action == 17) {
                    tv = labels[192] + labels[167 + this.state[44]] + labels[193];
                }
                painter.applyColor(graphics, col);
                drawLabel(graphics, tv, 230, gy + i * tbHeight + i * tbGap, 1, 24);
            }
        }
        if (state == 5889) {
            painter.applyColor(graphics, 5963811);
            drawLabel(graphics, labels[410], 14, 16, 1, 6);
            // The page number is shown one-based out of a fixed 50.
            drawLabel(graphics, labels[192] + (flags[62] + 1) + labels[409] + 50 + labels[193], 236, 15, 1, 10);
            int p_y = 135 - (tbHeight + 4) * 7 / 2;
            painter.applyColor(graphics, 5963811);
            for (int i = 0; i < 7; i++) {
                // Each help page shows seven consecutive labels starting at 411 + page * 7, so
                // pages 0..49 need labels up to 760.
                drawLabel(graphics, labels[411 + i + flags[62] * 7], 9, p_y + 6, 1, 6);
                p_y += tbHeight;
            }
        }
        if (state == 5890) {
            painter.applyColor(graphics, 5963811);
            drawLabel(graphics, labels[14], 6, 15, 1, 6);
            drawConfirmDialog(graphics, labels[195], flags[61]);
        }
        if (state == 5891) {
            painter.applyColor(graphics, 5963811);
            drawLabel(graphics, labels[14], 14, 16, 1, 6);
            // The four text lines are centred as if six rows tall, leaving room for the button row
            // below them.
            int p_y = 135 - tbHeight * 6 / 2;
            painter.applyColor(graphics, 5963811);
            for (int i = 196; i <= 199; i++) {
                drawLabel(graphics, labels[i], 134, p_y, 1, 17);
                p_y += tbHeight;
            }
            int line_y = p_y + tbHeight;
            int w = 40;
            // The button row is centred on the width of the last text line.
            int bw = 8 + painter.textWidth(labels[199]);
            int bx = (240 - bw) / 2;
            if (flags[61] == 0) {
                drawStyledText(graphics, labels[163], bx + w, line_y + 2, 0, 16764125, 1, 17);
                painter.applyColor(graphics, 5963811);
                drawLabel(graphics, labels[164], (bx + bw) - w, line_y + 2, 1, 17);
            } else {
                painter.applyColor(graphics, 5963811);
                drawLabel(graphics, labels[163], bx + w, line_y + 2, 1, 17);
                drawStyledText(graphics, labels[164], (bx + bw) - w, line_y + 2, 0, 16764125, 1, 17);
            }
        }
        if (state == 5892) {
            painter.applyColor(graphics, 5963811);
            drawLabel(graphics, labels[14], 6, 15, 1, 6);
            painter.applyColor(graphics, 5963811);
            drawLabel(graphics, labels[200], 120, 120, 1, 3);
        }
    }
}
