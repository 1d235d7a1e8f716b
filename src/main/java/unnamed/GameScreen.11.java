package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends Scene implements Tables, UiConstants, Drawable {
    private static final int GS_MENU_SELECTING = 4867;
    private static final int GS_MENU_OPENED = 4868;
    private static final int GS_TO_MENUSELECT = 4872;
    private static final int GS_SELECT_PLAYER = 4873;
    private static final int GS_TOSTATUS = 4876;
    private static final int GS_TUTORIAL = 4877;
    private static final int UNSET = -1;

    public void drawConfirmDialog(Graphics g, String message, int selected)
    {
        int lineHeight = state[22];
        int innerHeight = lineHeight * 4;
        int innerWidth = painter.textWidth(labels[408]) + 8;
        // The box is centred on a 240 by 240 area. For example, lineHeight 12 gives an inner
        // height of 48 and a top of (240 - 52) / 2 = 94.
        int left = (240 - innerWidth) / 2;
        int top = (240 - (innerHeight + 4)) / 2;
        drawFilledFrame(g, left, top, innerWidth + 4, innerHeight + 4, 0xff89ee, 0xffffff);
        painter.applyColor(g, 0x5b0023);
        drawLabel(g, message, left + innerWidth / 2, top + 2 + 4, 1, 17);
        int choiceY = top + lineHeight * 2;
        int margin = 40;
        // 0 highlights the left choice, anything else the right one
        if(selected == 0)
        {
            drawStyledText(g, labels[163], left + margin, choiceY + 2, 0, 0xffccdd, 1, 17);
            painter.applyColor(g, 0x5b0023);
            drawLabel(g, labels[164], left + innerWidth - margin, choiceY + 2, 1, 17);
        } else
        {
            painter.applyColor(g, 0x5b0023);
            drawLabel(g, labels[163], left + margin, choiceY + 2, 1, 17);
            drawStyledText(g, labels[164], left + innerWidth - margin, choiceY + 2, 0, 0xffccdd, 1, 17);
        }
    }

    private void updateState(int wipeOffset)
    {
label0:
        {
            if(wipeOffset == 10496)
            {
                clearFlags(94, 107);
                flags[100] = 2;
                shiftOrbitFrames();
                clearOrbits();
                for(int i = 0; i < 4; i++)
                {
                    setOrbitMotion(i, 2, 0, 0, 7, (3 - i) * 4 + 2);
                    setOrbitColors(i, 0xff96cd, 0xffbfc7, 0xffc896);
                }

                setOrbit(0, 170, 18, 100, 100);
                setOrbit(1, 27, 20, 68, 68);
                setOrbit(2, 15, 120, 90, 90);
                setOrbit(3, 150, 130, 60, 60);
                resetEffects2();
                flags[105] = 0;
                flags[98] = 10000;
                flags[99] = 0;
                flags[103] = 203;
                flags[104] = 0;
                flags[101] = 5000;
                flags[106] = 0;
                setChannel(6, -1);
                pushEvent(7168);
                stateMachine.push(10497);
            }
            if(wipeOffset == 10497)
            {
                flags[102]++;
                // This waits 10 calls before the run starts. Pushing the same code again keeps
                // this state for another call.
                if(flags[102] >= 10)
                {
                    flags[102] = 0;
                    stateMachine.push(10498);
                } else
                {
                    pushEvent(7168);
                    stateMachine.push(wipeOffset);
                }
            }
            if(wipeOffset != 10498)
                break label0;
            flags[94]++;
            // The run lasts 240 frames unless key 17 ends it early.
            if(flags[94] >= 240)
            {
                flags[102] = 0;
                stateMachine.push(10500);
                break label0;
            }
            // The text page is 0..5, added to flags[103] (203) to pick strings 203..208.
            flags[104] = flags[94] / 40;
            if(state[19] == 17)
            {
                cachedWidth = 272;
                flags[102] = 0;
                stateMachine.push(10500);
                break label0;
            }
            for(int i = 0; i < 4; i++)
            {
                int j = getOrbitX(i);
                int k = getOrbitY(i);
                // flags[101] stays in 2000..10000, so the orbits rise 2 to 10 px per frame,
                // wrapping from below -50 back to 190.
                k -= flags[101] / 1000;
                if(k < -50)
                    k = 190;
                setOrbitPosition(i, j, k);
            }
            stepOrbits();
            updateEffects(-10, -10, 220, 220);
            if((state[20] & 0x1000) == 4096 || (state[20] & 4) == 4)
            {
                // Keys 0x1000 or 4 raise speed and velocity, and 0x8000 or 0x100 lower them.
                // Holding keys from both sides cancels the change.
                flags[101] += 100;
                if(flags[101] > 10000)
                    flags[101] = 10000;
                flags[99] += 500;
                if(flags[99] > 8000)
                    flags[99] = 8000;
            }
            if((state[20] & 0x8000) == 32768 || (state[20] & 0x100) == 256)
            {
                flags[101] -= 100;
                if(flags[101] < 2000)
                    flags[101] = 2000;
                flags[99] -= 500;
                if(flags[99] < -8000)
                    flags[99] = -8000;
            }
            // With no direction key held, velocity decays by 500 toward 0. Every change is a
            // multiple of 500, so it settles on exactly 0.
            if((state[20] & 0x1000) == 0 && (state[20] & 0x8000) == 0 && (state[20] & 4) == 0 && (state[20] & 0x100) == 0)
            {
                if(flags[99] < 0)
                    flags[99] += 500;
                if(flags[99] > 0)
                    flags[99] -= 500;
            }
            flags[98] += flags[99];
            // Clamping position here keeps the section index at no more than 2.
            if(flags[98] > 239999)
            {
                flags[98] = 239999;
                flags[99] = 0;
            }
            if(flags[98] < 0)
            {
                flags[98] = 0;
                flags[99] = 0;
            }
            // flags[98] stays within 0..239999, so dividing by 1000 and then by 80 gives section
            // 0..2; for example, 165000 gives 2. Each frame adds one to flags[95], flags[96] or
            // flags[97].
            flags[95 + flags[98] / 1000 / 80]++;
            int i = flags[98] / 1000 / 80;
            int j = 30;
            if(i == 1)
                j = 20;
            if(i == 2)
                j = 10;
            flags[105]++;
            // The sound plays every 31, 21 or 11 frames in sections 0, 1 and 2, since the counter
            // resets only after passing j.
            if(flags[105] > j)
            {
                flags[105] = 0;
                playEffect(3);
            }
            // The prompt screen (7169) shows for 5 frames out of every 10. flags[106] flips every
            // 10 frames to alternate the prompt text.
            if(flags[94] % 10 < 5)
                pushEvent(7169);
            else
                pushEvent(7168);
            if(flags[94] % 10 == 9)
            {
                flags[106]++;
                flags[106] %= 2;
            }
            stateMachine.push(10498);
        }
        if(wipeOffset == 10500)
        {
            flags[102]++;
            // This waits 5 calls before the result is computed.
            if(flags[102] >= 5)
            {
                flags[102] = 0;
                stateMachine.push(10499);
            } else
            {
                pushEvent(7168);
                stateMachine.push(wipeOffset);
            }
        }
        if(wipeOffset == 10499)
        {
            restoreOrbitFrame();
            // result: the section passed through most, 3 for an even spread, 4 when cut short
            int i = 0;
            // Ties keep the lower section, because only a strictly greater count replaces the
            // current best.
            int j = flags[95];
            if(flags[96] > j)
            {
                i = 1;
                j = flags[96];
            }
            if(j < flags[97])
            {
                i = 2;
                j = flags[97];
            }
            // An even spread means no section reached 160 frames and every section had at least
            // 48. Ending in under 100 frames overrides both results with 4.
            if(j < 160 && flags[95] >= 48 && flags[96] >= 48 && flags[97] >= 48)
                i = 3;
            if(flags[94] < 100)
                i = 4;
            state[164] = i;
            stateMachine.push(8961);
            startWipe(1, 0xffffff, 2);
            setChannel(UNSET, UNSET);
        }
    }

    private void drawPlayScreen(Graphics g, int wipeOffset)
    {
        if(wipeOffset == 7168 || wipeOffset == 7169)
        {
            fillBackground(g, 0xffffff, 2);
            if(logo != null)
            {
                painter.applyColor(bufferGraphics, 0xffbfdc);
                fillRect(bufferGraphics, 0, 0, 220, 140, 0, 20);
                drawOrbits(bufferGraphics, 0);
                ensureImages(state[165], 3);
                for(int i = 0; i < 3; i++)
                {
                    Image img;
                    // Falls back to selectImage when images2 is missing or too short to hold
                    // state[165] + i.
                    if(images2 != null && images2.length > state[165] + i)
                        img = images2[state[165] + i];
                    else
                        img = lookupImage(state[65], 1);
                    // Three images stacked 110 px apart scroll up with position. For example,
                    // flags[98] = 80000 puts the first at 35 - 80 + 110 = 65.
                    drawImage(bufferGraphics, img, 110, 35 - flags[98] / 1000 + 110 * (i + 1), 0, 33);
                }

                drawEffects(bufferGraphics, 0);
                drawImage(g, logo, 10, 6,1,20);
            }
            drawFrame(g, 8, 4, 224, 144, 0xff89ee);
            drawTextBox(g, 3, 168, 234, 70);
            painter.applyColor(g, 0xffffff);
            // flags[103] + flags[104] picks strings 203..208.
            drawLine(g, labels[flags[103] + flags[104]], 1, 0xffffff);
            if(wipeOffset == 7169)
            {
                String message = labels[201];
                if(flags[106] == 1)
                    message = (new StringBuffer()).append(texts[1]).append(labels[202]).toString();
                drawOutlinedLabel(g, message, 230, 154, 1, 10, 0, 61951);
            }
        }
    }

    private void handleState(int wipeOffset)
    {
        counters[8]++;
        // counters[8] wraps within 0..255.
        counters[8] &= 0xff;
        switch(wipeOffset)
        {
        // After adjusting, this case falls through into the 4877 reset.
        case 4864:
            if(state[158] != 2)
            {
                for(int i = 0; i < 6; i++)
                    if(state[135 + i] == 0)
                        adjustValue(i, -1, 0);

            }
            // falls through

        case 4877:
            releaseResources();
            state[161] = 36;
            stateMachine.clear();
            cachedLen = 266;
            flags[37] = 0;
            flags[38] = 0;
            stateMachine.push(GS_MENU_OPENED);
            stateMachine.push(GS_SELECT_PLAYER);
            setHint(10);
            state[65] = 7;
            state[67] = 7;
            state[68] = 0;
            state[64] = 0;
            state[54] = 5;
            flags[34] = 0;
            setChannel(UNSET, -1);
            updateSlots();
            countActiveSlots();
            break;

        case 4865:
            flags[37] = 1;
            flags[38] = 3;
            if(state[176] >= 7)
                flags[37]++;
            // effectKindsA holds pairs. The even entry is the hint id and the odd entry is the
            // first of three string indexes drawn by 2305. flags[37] is the current page and
            // flags[38] the end page; state[176] >= 7 starts at page 2.
            setHint(effectKindsA[flags[37] * 2]);
            pushEvent(2304);
            pushEvent(2305);
            stateMachine.push(GS_MENU_SELECTING);
            closeMenu();
            break;

        case 4867:
            if(state[19] == 16 || state[19] == 15 || (state[20] & 0x400) == 1024)
            {
                flags[37]++;
                // At the last page nothing is pushed, so this state ends.
                if(flags[37] >= flags[38])
                    break;
                setHint(effectKindsA[flags[37] * 2]);
            }
            pushEvent(2304);
            pushEvent(2305);
            pushEvent(5381);
            stateMachine.push(GS_MENU_SELECTING);
            break;

        case 4868:
            setChannel(4, UNSET);
            state[18] = pixelsToCells(500);
            flags[35] = 10;
            pushEvent(2304);
            stateMachine.push(4869);
            setHint(10);
            break;

        case 4869:
            if(state[19] == 16)
                state[18] = 0;
            // Post-decrement keeps the state until the counter drops below zero. Key 16 cuts the
            // wait short.
            if(state[18]-- < 0)
            {
                pushEvent(2304);
                pushEvent(2307);
                stateMachine.push(4870);
            } else
            {
                // The height grows 10, 40, 70, 100 and is then clamped to 114, the full height
                // 2306 centres on.
                flags[35] += 30;
                if(flags[35] > 114)
                    flags[35] = 114;
                pushEvent(2304);
                pushEvent(2306);
                stateMachine.push(4869);
            }
            break;

        case 4870:
            // Key 17 cancels, pushing 4875 before 8705.
            if(state[19] == 17)
            {
                cachedWidth = 272;
                stateMachine.push(4875);
                stateMachine.push(8705);
                break;
            }
            if(state[19] == 12)
            {
                cachedWidth = 276;
                // Adding 4 mod 5 steps back one row with wrap, so 0 becomes 4.
                flags[34] += 4;
                flags[34] %= 5;
                pushEvent(2304);
                pushEvent(2307);
            }
            if(state[19] == 15)
            {
                cachedWidth = 276;
                flags[34]++;
                flags[34] %= 5;
                pushEvent(2304);
                pushEvent(2307);
            }
            if(state[19] == 16)
            {
                cachedWidth = 272;
                if(flags[34] == 0)
                {
                    stateMachine.push(GS_TOSTATUS);
                    stateMachine.push(10752);
                }
                if(flags[34] == 1)
                    stateMachine.push(11520);
                if(flags[34] == 2)
                    handleCommand(4615);
                if(flags[34] == 3)
                {
                    setChannel(5, UNSET);
                    flags[18] = 1;
                    startSelection(GS_TUTORIAL, 1);
                    stateMachine.push(GS_TO_MENUSELECT);
                }
                if(flags[34] == 4)
                {
                    setChannel(UNSET, UNSET);
                    flags[37] = 0;
                    flags[38] = 0;
                    stateMachine.push(4878);
                }
                break;
            }
            pushEvent(2304);
            pushEvent(2307);
            stateMachine.push(4870);
            break;

        case 4872:
            if(updateMenuState())
            {
                setChannel(4, UNSET);
                stateMachine.push(4870);
                cursorR = 0;
                pushEvent(2304);
                pushEvent(2307);
                closeMenu();
            } else
            {
                stateMachine.push(GS_TO_MENUSELECT);
            }
            break;

        case 4873:
            startSlide(state[67], 0);
            break;

        case 4875:
            setChannel(4, UNSET);
            stateMachine.push(4870);
            cursorR = 0;
            pushEvent(2304);
            pushEvent(2307);
            closeMenu();
            break;

        case 4876:
            state[161] = 36;
            stateMachine.clear();
            cachedLen = 266;
            flags[37] = 0;
            flags[38] = 0;
            stateMachine.push(4868);
            setHint(10);
            state[65] = 7;
            state[67] = 7;
            state[68] = 0;
            state[64] = 0;
            state[54] = 5;
            setChannel(UNSET, UNSET);
            break;

        case 4878:
            openMenu();
            cachedLen = 512;
            cachedWidth = 269;
            stateMachine.push(4879);
            startWipe(0, 0xffffff, 2);
            break;

        case 4879:
            loadImage(3, 8);
            flags[39] = 0;
            // flags[44] is 18 - state[60]. Negative, zero and positive values pick different icon
            // tables in 2308.
            flags[44] = 19 - state[60] - 1;
            flags[40] = 100;
            flags[41] = 100;
            // A one-digit count loses its tens slot in the second row, so the row starts 16 px
            // further right to keep its right end in the same place.
            if(flags[44] < 10 && flags[44] > 0)
                flags[41] += 16;
            flags[42] = flags[41];
            stateMachine.push(4880);
            break;

        case 4880:
            // Phase 0 reveals the first row, phase 5 the second, and phase 6 waits for a key. A
            // key during a reveal finishes both rows at once.
            if(flags[39] == 0)
            {
                flags[40] += 8;
                if(flags[40] >= 240)
                {
                    flags[40] = 239;
                    flags[39] = 5;
                }
            }
            if(flags[39] == 5)
            {
                flags[41] += 8;
                if(flags[41] >= 240)
                {
                    flags[41] = 238;
                    flags[39] = 6;
                }
            }
            if(flags[39] == 6)
            {
                if(state[19] == 16 || (state[20] & 0x400) == 1024)
                {
                    stateMachine.push(4881);
                    break;
                }
            } else
            if(state[19] == 16 || (state[20] & 0x400) == 1024)
            {
                flags[40] = 239;
                flags[41] = 239;
                flags[39] = 6;
            }
            pushEvent(2308);
            stateMachine.push(4880);
            break;

        case 4881:
            // state[60] 41 leads to 2048, and every other value to 4612.
            if(state[60] == 41)
                stateMachine.push(2048);
            else
                stateMachine.push(4612);
            startWipe(0, 0, 2);
            break;
        }
    }

    private void paintOverlay(Graphics g, int wipeOffset)
    {
        if(wipeOffset == 2304)
        {
            drawTalkFrame(g);
            drawFrame(g);
            drawWipeChar(g, 4608);
            drawTextBox(g, 3, 168, 234, 70);
        }
        if(wipeOffset == 2305)
        {
            int index = effectKindsA[flags[37] * 2 + 1];
            painter.applyColor(g, 0xffffff);
            for(int i = 0; i < 3; i++)
                drawLine(g, labels[index + i], i, 0xffffff);

        }
        if(wipeOffset == 2306)
            drawFilledFrame(g, 4, 30 + (114 - flags[35]) / 2, 100, flags[35], 0xff2d7e, 0xffffff);
        if(wipeOffset == 2307)
        {
            drawFilledFrame(g, 4, 28, 100, 134, 0xff2d7e, 0xffffff);
            int rowGap = state[22] + 2;
            // Row spacing is the line height plus 2.
            drawBounded(g, state[21] * 10, 240, state[22] * 3, 46);
            for(int row = 0; row < 5; row++)
            {
                if(flags[34] == row)
                    drawStyledText(g, labels[220 + row], 10, 52 + row * rowGap, 0, 0xff00, 1, 6);
                else
                {
                    painter.applyColor(g, 0);
                    drawLabel(g, labels[220 + row], 12, 52 + row * rowGap, 1, 6);
                }
                // labels[110] is appended after row 1 when state[171] is nonzero and after row 2
                // when state[150] is nonzero.
                if(row == 1 && state[171] != 0)
                {
                    painter.applyColor(g, 0xff2d7e);
                    drawLabel(g, labels[110], 12 + painter.textWidth(labels[220 + row]) + 2, 52 + row * rowGap, 1, 6);
                }
                if(row == 2 && state[150] != 0)
                {
                    painter.applyColor(g, 0xff2d7e);
                    drawLabel(g, labels[110], 12 + painter.textWidth(labels[220 + row]) + 2, 52 + row * rowGap, 1, 6);
                }
            }

        }
        if(wipeOffset == 2308)
        {
            fillBackground(g, 0xffffff, 2);
            int startX = 100;
            int startY = 192;
            int icons[] = null;
            int nextIcons2[] = null;
            int x;
            // Negative counts use effectKindsF/effectKindsG, zero uses effectKindsD/effectKindsE, and positive
            // counts use the digit tables.
            if(flags[44] < 0)
            {
                icons = effectKindsF;
                nextIcons2 = effectKindsG;
            } else
            if(flags[44] <= 0)
            {
                icons = effectKindsD;
                nextIcons2 = effectKindsE;
            } else
            {
                icons = effectKindsB;
                nextIcons2 = effectKindsC;
            }
            for(int index = 0; index < icons.length; index++)
            {
                int value = icons[index];
                if(value == -111)
                {
                    // The tens digit maps to glyph 13 + d. The sheet has 13 columns of 16 px, so
                    // 13..22 lie in row 1; for example, 20 is column 7, row 1. A zero tens digit
                    // becomes UNSET and draws nothing, but its slot stays empty because x comes
                    // from index.
                    value = flags[44] / 10 + 13;
                    if(value == 13)
                        value = UNSET;
                }
                if(value == -11)
                    value = flags[44] % 10 + 13;
                if(value >= 0)
                    drawImageRegion(g, loadImage(3, 8), startX + 16 * index, startY, 16 * (value % 13), 16 * (value / 13), 16, 16, 1, 20);
            }

            painter.applyColor(g, 0xffffff);
            // This white box, from flags[40] - 2 to the right edge, masks the part of the first
            // row not yet revealed.
            fillRect(g, flags[40] - 2, 192, 240 - flags[40], 26, 1, 20);
            x = flags[42];
            int y = 210;
            int cx = x;
            for(int col = 0; col < nextIcons2.length; col++)
            {
                int value = nextIcons2[col];
                if(value == -111)
                {
                    value = flags[44] / 10 + 13;
                    // This uses -2 rather than UNSET so that an empty tens digit takes no space in
                    // this row, because only values >= UNSET advance cx below.
                    if(value == 13)
                        value = -2;
                }
                if(value == -11)
                    value = flags[44] % 10 + 13;
                if(value >= 0)
                    drawImageRegion(g, loadImage(3, 8), cx, y, 16 * (value % 13), 16 * (value / 13), 16, 16, 1, 20);
                if(value >= UNSET)
                    cx += 16;
            }

            painter.applyColor(g, 0xffffff);
            // The same masking is applied to the second row, using flags[41].
            fillRect(g, flags[41], y, 240 - flags[41], 26, 1, 20);
        }
    }

    public void updateTransition(int wipeOffset)
    {
        counters[8]++;
        counters[8] &= 0xff;
        if(wipeOffset == 10752)
        {
            state[161] = 51;
            flags[117] = 0;
            flags[120] = 160;
            flags[122] = 0;
            flags[123] = 0;
            stateMachine.push(10753);
            applyDelay(200);
            stateMachine.push(10756);
            setChannel(5, UNSET);
        }
        if(wipeOffset == 10753)
        {
            flags[122] = 9;
            flags[123] = 11;
            if(state[60] == 1)
            {
                flags[122] = 3;
                flags[123] = 9;
            }
            // Hint pages run 9..10, or 3..8 when state[60] is 1.
            setHint(effectKindsA[flags[122] * 2]);
            stateMachine.push(10754);
            pushEvent(7424);
            pushEvent(7426);
            pushEvent(7425);
            pushEvent(5381);
        }
        if(wipeOffset == 10754)
        {
            if(state[19] == 17)
            {
                cachedWidth = 272;
                stateMachine.push(10762);
                return;
            }
            if(state[19] == 16 || state[19] == 15 || (state[20] & 0x400) == 1024)
            {
                flags[122]++;
                // Past the last page, the page counters are cleared and the slide-in starts.
                if(flags[122] >= flags[123])
                {
                    flags[122] = 0;
                    flags[123] = 0;
                    stateMachine.push(10755);
                    return;
                }
                setHint(effectKindsA[flags[122] * 2]);
            }
            pushEvent(7424);
            pushEvent(7426);
            pushEvent(7425);
            pushEvent(5381);
            stateMachine.push(10754);
        }
        if(wipeOffset == 10755)
        {
            if(state[19] == 17)
            {
                cachedWidth = 272;
                stateMachine.push(10762);
                return;
            }
            if(state[19] == 16)
                flags[120] = 310;
            flags[120] += 20;
            if(flags[120] >= 310)
            {
                setChannel(6, UNSET);
                flags[122] = 12;
                flags[123] = 13;
                flags[120] = 310;
                stateMachine.push(10757);
                pushEvent(7424);
                pushEvent(7426);
                pushEvent(7425);
                return;
            }
            pushEvent(7424);
            pushEvent(7426);
            pushEvent(7425);
            stateMachine.push(10755);
        }
        if(wipeOffset == 10756)
        {
            int pairs[] = {
                1, 2, 3, 4, 5, 8
            };
            // pairs holds 1-based slot pairs. flags[117] 0..2 selects (1,2), (3,4) or (5,8),
            // giving indices 0/1, 2/3 or 4/7.
            flags[115] = pairs[flags[117] * 2] - 1;
            flags[116] = pairs[flags[117] * 2 + 1] - 1;
            flags[107] = state[119 + flags[115]];
            flags[108] = countBits(20, state, 127 + flags[115]) * 5;
            flags[111] = state[95 + flags[115]];
            flags[112] = countBits(20, state, 103 + flags[115]) * 5;
            // When nextBitIndex returns 0, the slot is shown as 9 with all four values zeroed.
            if(nextBitIndex(flags[115], 0, 103) == 0)
            {
                flags[115] = 9;
                flags[107] = 0;
                flags[108] = 0;
                flags[111] = 0;
                flags[112] = 0;
            }
            flags[109] = state[119 + flags[116]];
            flags[110] = countBits(20, state, 127 + flags[116]) * 5;
            flags[113] = state[95 + flags[116]];
            flags[114] = countBits(20, state, 103 + flags[116]) * 5;
            if(nextBitIndex(flags[116], 0, 103) == 0)
            {
                flags[116] = 9;
                flags[109] = 0;
                flags[110] = 0;
                flags[113] = 0;
                flags[114] = 0;
            }
            flags[118] = 0;
            for(int i = 0; i < 4; i++)
                if(flags[118] < flags[111 + i] - flags[107 + i])
                    flags[118] = flags[111 + i] - flags[107 + i];

            // flags[118] becomes the number of 5-unit steps needed for the largest rise. Drops
            // never count, since it starts at 0.
            flags[118] /= 5;
            pushEvent(7424);
            pushEvent(7426);
            pushEvent(7425);
        }
        if(wipeOffset == 10757)
        {
            // Decrementing before the check gives flags[118] + 1 steps. For example, a gap of 23
            // gives 4, so five steps of 5 reach 25, which is clamped to 23.
            flags[118]--;
            for(int i = 0; i < 4; i++)
            {
                flags[107 + i] += 5;
                if(flags[107 + i] > flags[111 + i])
                    flags[107 + i] = flags[111 + i];
            }

            if(flags[118] < 0)
            {
                flags[122] = 13;
                flags[123] = 14;
                pushEvent(7424);
                pushEvent(7425);
                stateMachine.push(10758);
                return;
            }
            pushEvent(7424);
            pushEvent(7425);
            stateMachine.push(10757);
        }
        if(wipeOffset == 10758)
        {
            if(state[19] == 17 || state[19] == 16)
            {
                setChannel(5, UNSET);
                cachedWidth = 272;
                flags[122] = 0;
                flags[123] = 0;
                stateMachine.push(10759);
                return;
            }
            // Keys 12 and 15 move between the three pairs without wrapping. Pushing 10757, a delay
            // and then 10756 recomputes the values for the new pair before they animate.
            if(state[19] == 12 && flags[117] > 0)
            {
                cachedWidth = 276;
                flags[117]--;
                flags[122] = 12;
                flags[123] = 13;
                stateMachine.push(10757);
                applyDelay(100);
                stateMachine.push(10756);
                return;
            }
            if(state[19] == 15 && flags[117] < 2)
            {
                cachedWidth = 276;
                flags[117]++;
                flags[122] = 12;
                flags[123] = 13;
                stateMachine.push(10757);
                applyDelay(100);
                stateMachine.push(10756);
                return;
            }
            pushEvent(7424);
            pushEvent(7425);
            stateMachine.push(10758);
        }
        if(wipeOffset == 10759)
        {
            if(state[19] == 17)
            {
                cachedWidth = 272;
                stateMachine.push(10762);
                return;
            }
            if(state[19] == 16)
                flags[120] = 160;
            flags[120] -= 20;
            if(flags[120] <= 160)
            {
                flags[119] = 3;
                flags[120] = 160;
                pushEvent(7424);
                pushEvent(7426);
                pushEvent(7425);
                stateMachine.push(10760);
                applyDelay(100);
                return;
            }
            pushEvent(7424);
            pushEvent(7426);
            pushEvent(7425);
            stateMachine.push(10759);
        }
        if(wipeOffset == 10760)
        {
            flags[122] = 11;
            flags[123] = 12;
            setHint(effectKindsA[flags[122] * 2]);
            stateMachine.push(10761);
            pushEvent(7424);
            pushEvent(7426);
            pushEvent(7425);
            pushEvent(5381);
        }
        if(wipeOffset == 10761)
        {
            if(state[19] == 17)
            {
                cachedWidth = 272;
                stateMachine.push(10762);
                return;
            }
            if(state[19] == 16 || state[19] == 15 || (state[20] & 0x400) == 1024)
            {
                flags[122]++;
                if(flags[122] >= flags[123])
                {
                    stateMachine.push(10762);
                    return;
                }
                setHint(effectKindsA[flags[122] * 2]);
            }
            pushEvent(7424);
            pushEvent(7426);
            pushEvent(7425);
            pushEvent(5381);
            stateMachine.push(10761);
        }
        if(wipeOffset == 10762)
        {
            setChannel(UNSET, UNSET);
        }
    }
}
