package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends Scene implements Tables, UiConstants, Drawable {

    private void startSlide(int mode, int direction) {
        state[54] = 5;
        flags[53] = state[54];
        if (direction == 0) {
            state[167] = -60;
            state[168] = 20;
            stateMachine.push(7937);
        } else {
            state[167] = 0;
            state[168] = 8;
            stateMachine.push(7939);
        }
    }

    private void startFade(int value, int color, int steps, int kind) {
        state[64] = value;
        state[59] = steps;
        state[54] = kind;
        if (kind == 4) {
            // Only kind 4 keeps the start value in cursorR.
            this.cursorR = value;
        }
        if (kind == 2) {
            // A fade of kind 2 clears dirty, while startWipe of kind 2 sets it.
            dirty = false;
        }
        stateMachine.push(7681);
    }

    private void initFade(int mode, int direction) {
        // Index 3 takes the screen height; the other entries are fixed heights per kind.
        int[] heights = {110, 135, 240, state[11], 168, 140, 159};
        flags[55] = state[59];
        flags[53] = state[54];
        flags[57] = 0;
        for (int index = 0; index < 7; index++) {
            if (index == flags[48]) {
                // The step spreads the height over steps-1 frames, so 110 over 11 steps gives 11
                // per frame. state[59] must not be 1, or this divides by zero. If flags[48]
                // is outside 0..6, the loop ends without setting a step and flags[57] stays
                // 0.
                flags[56] = heights[index] / (flags[55] - 1) * 1;
                flags[57] = -flags[56];
                return;
            }
        }
    }

    private void startWipe(int direction, int color, int kind) {
        state[58] = color;
        state[54] = kind;
        if (direction == 0) {
            stateMachine.push(6656);
        }
        if (direction == 1) {
            stateMachine.push(6912);
        }
        if (kind == 2) {
            dirty = true;
        }
    }

    // First seven entries are for direction 0, the next seven for the other direction
    private void initWipeLines(int direction) {
        int[] lengths = {228, 216, 240, -1, 240, 140, 240, 110, 135, 240, -1, 168, 140, 159};
        int[] lineCounts = {16, 16, 24, -1, 24, 14, 16, 10, 19, 30, -1, 11, 14, 16};
        int offset = direction == 0 ? 0 : 7;
        flags[47] = state[58];
        flags[48] = state[54];
        // flags[48] must be 0..6, or this reads outside both tables. For example, direction 0
        // with kind 0 gives 16 lines spaced 228/16 = 14 pixels apart.
        flags[49] = lineCounts[flags[48] + offset];
        int index = offset;
        int kind = 0;
        while (index < offset + 7) {
            if (kind == flags[48]) {
                flags[50] = lengths[index] / flags[49];
                // The offset starts one spacing below zero. With the clamp in drawLayers, every
                // line sits at its base position until the offset climbs past 0.
                flags[51] = -flags[50];
                break;
            }
            index++;
            kind++;
        }
    }

    private void initWipeShift(int direction) {
        // Kind 3 spans the screen size instead of a fixed length.
        int[] lengths = {228, 216, 240, state[10], 240, 140, 240, 110, 135, 240, state[11], 168, 140, 159};
        int offset = direction == 0 ? 0 : 7;
        flags[47] = state[58];
        flags[48] = state[54];
        // Unlike initWipeLines, this wipe starts at 0, and its span is the full length rather than
        // a per-line spacing.
        flags[51] = 0;
        int index = offset;
        int kind = 0;
        while (index < offset + 7) {
            if (kind == flags[48]) {
                flags[50] = lengths[index];
                break;
            }
            index++;
            kind++;
        }
    }

    private void initBlend() {
        flags[59] = state[56];
        // The blend starts with both its current and start values at state[56]. Layer groups 4864
        // and 5120 fill with the current value.
        flags[60] = flags[59];
        flags[61] = state[54];
        flags[58] = 0;
    }

    private int centerOffset(int size, int content) {
        return (size - content) / 2;
    }

    private void handleHelp(int screen) {
        int key = state[19];
        if (screen == 10240) {
            state[26] = 0;
            state[25] = helpTexts.length;
            setChannel(-1, 12);
            state[54] = 2;
            stateMachine.push(10242);
            pushEvent(6912);
        }
        if (screen == 10242) {
            if (key == 13) {
                state[26] = Math.max(0, state[26] - 1);
            }
            if (key == 14) {
                // The page stays within 0..state[25]-1. Key 18 returns without pushing, which
                // closes help.
                state[26] = Math.min(state[26] + 1, state[25] - 1);
            }
            if (key == 18) {
                setChannel(-1, -1);
                return;
            }
            stateMachine.push(screen);
            pushEvent(6912);
        }
    }

    private void leaveMenu(int next, int previous) {
        state[2] = 0;
        setChannel(-1, -1);
        if (previous != -1) {
            stateMachine.push(previous);
        }
        stateMachine.push(next);
        startWipe(1, 16723326, 2);
    }

    private void handleOptions(int screen) {
        int key = state[19];
        state[2] = 0;
        // Each screen stays open only by queuing its layer and pushing itself again. Returning
        // without a push leaves that screen.
        switch (screen) {
            case 9984:
                setChannel(-1, 6);
                if (key == 18) {
                    state[16] = 0;
                    stateMachine.push(9985);
                    return;
                }
                pushEvent(6659);
                stateMachine.push(screen);
                return;
            case 9985:
                {
                    int optionType = Tables.layoutE[state[16]];
                    setChannel(-1, 6);
                    if (key == 12) {
                        // Adding count-1 before the modulo steps back without going negative, so
                        // option 0 wraps to the last option.
                        state[16] += Tables.layoutECount - 1;
                        state[16] %= Tables.layoutECount;
                    }
                    if (key == 15) {
                        state[16]++;
                        state[16] %= Tables.layoutECount;
                    }
                    if (optionType == 12 && (key == 13 || key == 14)) {
                        // state[36] follows the toggle: it is 2 while state[35] is 1, and 1
                        // otherwise.
                        state[35] ^= 1;
                        state[36] = 1;
                        if (state[35] == 1) {
                            state[36] = 2;
                        }
                    }
                    if (optionType == 13 && (key == 13 || key == 14)) {
                        state[37] ^= 1;
                    }
                    if (optionType == 14 && (key == 13 || key == 14)) {
                        System.out.println("--------------v++++++++---------");
                        state[38] ^= 1;
                    }
                    if (optionType == 2 && (key == 13 || key == 14)) {
                        toggleMusic();
                    }
                    if (optionType == 9 && key == 16) {
                        saveOptions();
                        closeMenu();
                        return;
                    }
                    if (key == 18) {
                        saveOptions();
                        closeMenu();
                        return;
                    }
                    pushEvent(6660);
                    stateMachine.push(screen);
                    return;
                }
            case 9986:
                setChannel(-1, 6);
                if (key == 18) {
                    closeMenu();
                    return;
                }
                pushEvent(6656);
                stateMachine.push(screen);
                return;
            case 9987:
                // With state[37] at 0 this screen closes at once, because nothing is pushed.
                if (state[37] == 0) {
                    return;
                }
                setChannel(-1, 6);
                if (key == 18) {
                    closeMenu();
                    return;
                }
                pushEvent(6657);
                stateMachine.push(screen);
                return;
            case 9988:
                setChannel(3, 2);
                if (key == 18) {
                    closeMenu();
                    setup(currentReader, 1282);
                    leaveMenu(9987, 768);
                    return;
                }
                if (key == 17) {
                    writeLog(currentReader, 0);
                    stateMachine.clear();
                    stateMachine.push(1536);
                    startWipe(1, 0, 2);
                    return;
                }
                pushEvent(6658);
                stateMachine.push(screen);
                return;
            case 9989:
                setChannel(-1, 6);
                if (key == 18) {
                    closeMenu();
                    return;
                }
                pushEvent(6669);
                stateMachine.push(screen);
                return;
            case 9990:
                setChannel(10, 11);
                if (key == 17) {
                    stateMachine.push(6147);
                    return;
                }
                if (key == 18) {
                    closeMenu();
                    return;
                }
                pushEvent(6663);
                stateMachine.push(screen);
                return;
            case 9991:
                setChannel(10, 11);
                if (key == 17) {
                    stateMachine.push(6147);
                    return;
                }
                if (key == 18) {
                    closeMenu();
                    return;
                }
                pushEvent(6664);
                stateMachine.push(screen);
                return;
            case 9992:
                setChannel(10, 11);
                if (key == 17) {
                    stateMachine.push(6147);
                    return;
                }
                if (key == 18) {
                    closeMenu();
                    return;
                }
                pushEvent(6665);
                stateMachine.push(screen);
                return;
            case 9993:
                setChannel(10, 11);
                if (key == 17) {
                    stateMachine.push(6147);
                    return;
                }
                if (key == 18) {
                    closeMenu();
                    return;
                }
                pushEvent(6666);
                stateMachine.push(screen);
                return;
            case 9994:
                setChannel(-1, 6);
                if (key == 18) {
                    closeMenu();
                    return;
                }
                pushEvent(6667);
                stateMachine.push(screen);
                return;
            case 9995:
                setChannel(10, 11);
                if (key == 17) {
                    stateMachine.push(6147);
                    return;
                }
                if (key == 18) {
                    closeMenu();
                    return;
                }
                pushEvent(6668);
                stateMachine.push(screen);
                return;
            case 9996:
                setChannel(10, -1);
                if (key == 17) {
                    closeMenu();
                    return;
                }
                pushEvent(6672);
                stateMachine.push(screen);
                return;
            case 9997:
                setChannel(10, 11);
                if (key == 17) {
                    stateMachine.push(6147);
                    return;
                }
                if (key == 18) {
                    stateMachine.push(768);
                    state[16] = 0;
                    stateMachine.push(9985);
                    return;
                }
                pushEvent(6673);
                stateMachine.push(screen);
                return;
            case 9998:
                setChannel(10, -1);
                if (key == 17) {
                    stateMachine.push(6147);
                    return;
                }
                pushEvent(6674);
                stateMachine.push(screen);
                return;
            case 9999:
                setChannel(5, -1);
                if (key == 17) {
                    return;
                }
                pushEvent(6673);
                stateMachine.push(screen);
                return;
            case 10000:
                setChannel(-1, 6);
                if (key == 18) {
                    return;
                }
                pushEvent(6675);
                stateMachine.push(screen);
                return;
            case 10001:
                setChannel(5, 10);
                if (key == 17) {
                    setChannel(5, -1);
                    return;
                }
                if (key == 18) {
                    state[35] ^= 1;
                    state[36] = 1;
                    if (state[35] == 1) {
                        state[36] = 2;
                    }
                    saveOptions();
                    stateMachine.push(6147);
                    return;
                }
                pushEvent(6676);
                stateMachine.push(screen);
                return;
            default:
                return;
        }
    }

    // Paints through the back buffer when it is enabled
    public void paint(Graphics graphics) {
        if (bufferReady) {
            if (backImage != null) {
                drawLayers(backGraphics);
                // Anchor 20 is TOP|LEFT, so the buffer is drawn from the screen origin. With
                // bufferReady set but no buffer, no layers are drawn, but the soft keys still are.
                graphics.drawImage(backImage, 0, 0, 20);
            }
        } else {
            drawLayers(graphics);
        }
        // Layers may leave a narrower clip, so the full screen is restored before the footer is
        // drawn.
        graphics.setClip(0, 0, BaseCanvas.getWidth(), BaseCanvas.getHeight());
        drawSoftKeys(graphics);
    }

    // Draws every queued layer, then masks the area outside the play field
    public void drawLayers(Graphics graphics) {
        int unusedIndex = -1;
        // Each pass pops one queued layer id. popEvent must lower state[9], or this loop never
        // ends.
        while (state[9] > 0) {
            int layer = popEvent();
            renderFrame(graphics, 12, 14);
            // The high byte picks the layer group and the low byte the variant; for example, 3073
            // & 0xff00 = 3072.
            switch (layer & 0xff00) {
                case 256:
                    {
                        int y = 0;
                        int x = 0;
                        renderFrame(graphics, 1, 1);
                        int lineHeight = painter.textHeight();
                        fillBackground(graphics, 16723326, 3);
                        painter.applyColor(graphics, 16777215);
                        // Each line of this screen is drawn one painter.textHeight() below the
                        // previous one.
                        drawLabel(graphics, "[ \u9519\u8bef ]", 4, y, 1, 20);
                        int y2 = y + lineHeight;
                        drawLabel(graphics,
                                "\u7d99\u7d9a\u3067\u304d\u306a\u3044\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f",
                                4, y2, 1, 20);
                        int y3 = y2 + lineHeight;
                        drawLabel(graphics,
                                "\uff36\u30a2\u30d7\u30ea(Java[TM])\u3092\u7d42\u4e86\u3057\u3066\u304f\u3060\u3055\u3044",
                                4, y3, 1, 20);
                        int y4 = y3 + lineHeight;
                        continue;
                    }
                case 512:
                    drawLoadingBar(graphics, layer);
                    continue;
                case 768:
                    drawMenu(graphics, layer);
                    continue;
                case 1024:
                    paintState3(graphics, layer);
                    continue;
                case 1280:
                    drawScreen(graphics, layer);
                    continue;
                case 2304:
                    paintOverlay(graphics, layer);
                    continue;
                case 2816:
                    paintList(graphics, layer);
                    continue;
                case 3072:
                    // Only 3073, 3075 and 3076 draw anything in this group.
                    if (layer == 3073) {
                        drawTextBox(graphics, 3, 168, 234, 70);
                    }
                    if (layer == 3075) {
                        drawMenuLabels(graphics);
                    }
                    if (layer == 3076) {
                        drawFrame(graphics);
                    }
                    continue;
                case 3584:
                    {
                        int x = 6;
                        int y = 32;
                        int width = 228;
                        int height = 110;
                        int mode = 1;
                        if (flags[48] == 1) {
                            int leftX = 12;
                            y = 7;
                            height = 135;
                        }
                        if (flags[48] == 2) {
                            y = 0;
                            height = 240;
                        }
                        painter.applyColor(graphics, flags[47]);
                        if (flags[48] == 0) {
                            // Kind 0 also draws a frame and two bars before the lines.
                            drawRect(graphics, 11, 6, 217, 136, 1, 20);
                            fillRect(graphics, 11, 6, 218, 9, 1, 20);
                            fillRect(graphics, 11, 125, 218, 8, 1, 20);
                        }
                        for (int column = 0; column < flags[49]; column++) {
                            // Later lines get a larger head start, so they move first. With
                            // spacing 14, 16 lines and flags[51] = -14, line 15 gets -14 +
                            // 210/16 = -1, which is still clamped to 0. The clamp keeps each
                            // offset within 0..spacing.
                            int shift = flags[51] + flags[50] * column / flags[49];
                            int atLeastZero = shift < 0 ? 0 : shift;
                            int clamped = atLeastZero > flags[50] ? flags[50] : atLeastZero;
                            fillRect(graphics, column * flags[50] + clamped - 1, y, 2, height, mode, 20);
                        }
                        // Once the offset reaches a full spacing the lines have closed the gaps,
                        // so the whole area is filled in one go.
                        if (flags[51] >= flags[50]) {
                            fillBackground(graphics, flags[47], flags[48]);
                        }
                        continue;
                    }
                case 3840:
                    {
                        int mode = 1;
                        int width = 228;
                        int x = 6;
                        int y = 32;
                        if (flags[48] == 1) {
                            width = 216;
                            x = 12;
                            y = 7;
                        }
                        if (flags[48] == 2) {
                            x = 0;
                            y = 0;
                            width = 240;
                        }
                        if (flags[48] == 4) {
                            x = 0;
                            y = 0;
                            width = 240;
                        }
                        painter.applyColor(graphics, flags[47]);
                        if (flags[48] == 0) {
                            fillRect(graphics, 11, 6, 218, 9, 1, 20);
                            fillRect(graphics, 11, 125, 218, 8, 1, 20);
                        }
                        for (int row = 0; row < flags[49]; row++) {
                            int shift = flags[51] + flags[50] * row / flags[49];
                            int atLeastZero = shift < 0 ? 0 : shift;
                            int clamped = atLeastZero > flags[50] ? flags[50] : atLeastZero;
                            fillRect(graphics, x, y + row * flags[50] + clamped - 1, width, 2, mode, 20);
                        }
                        if (flags[51] >= flags[50]) {
                            fillBackground(graphics, flags[47], flags[48]);
                        }
                        continue;
                    }
                case 4096:
                    {
                        int x = 6;
                        int y = 32;
                        int height = 110;
                        int mode = 1;
                        int width = 228;
                        if (flags[48] == 1) {
                            x = 12;
                            y = 7;
                            height = 135;
                            width = 216;
                        }
                        if (flags[48] == 2) {
                            x = 0;
                            y = 0;
                            height = 240;
                            width = 240;
                        }
                        if (flags[48] == 3) {
                            x = 0;
                            y = 0;
                            // Kind 3 covers the whole screen, state[10] by state[11], and uses
                            // mode 0, unlike the other kinds.
                            width = state[10];
                            height = state[11];
                            mode = 0;
                        }
                        painter.applyColor(graphics, flags[47]);
                        // Even lines grow from the left, odd lines from the right
                        for (int line = 0; line < height; line++) {
                            if (line % 2 == 0) {
                                fillRect(graphics, x, line + y, flags[51], 1, mode, 20);
                            } else {
                                fillRect(graphics, width - flags[51], line + y, flags[51], 1, mode, 20);
                            }
                        }
                        continue;
                    }
                case 4352:
                    drawChoiceFrame(graphics);
                    continue;
                case 4608:
                    drawTalkFrame(graphics);
                    drawWipeChar(graphics, layer);
                    continue;
                case 4864:
                case 5120:
                    fillBackground(graphics, flags[60], flags[61]);
                    continue;
                case 5376:
                    drawStateLayer(graphics, layer);
                    continue;
                case 5888:
                    paintDialog(graphics, layer);
                    continue;
                case 6144:
                    {
                        String[] lines = this.textCache;
                        // The box is centered within 240 pixels; with state[22] = 16 and 3 lines
                        // it is 52 tall and starts at 94.
                        int top = 0 + centerOffset(240, state[22] * lines.length + 4);
                        painter.applyColor(graphics, 5963811);
                        fillRect(graphics, 0, top, 240, state[22] * lines.length + 4, 1, 20);
                        painter.applyColor(graphics, 0);
                        for (int line = 0; line < lines.length; line++) {
                            System.out.println(new StringBuffer().append("text[i]===========").append(lines[line])
                                    .toString());
                            drawLabel(graphics, lines[line], 0, top + state[22] * line + 1, 1, 20);
                        }
                        continue;
                    }
                case 6400:
                    paintMailPanel(graphics, layer);
                    continue;
                case 6656:
                    drawMenuItem(graphics, layer);
                    continue;
                case 6912:
                    drawPagedText(graphics);
                    continue;
                case 7168:
                    drawPlayScreen(graphics, layer);
                    continue;
                case 7424:
                    paintState(graphics, layer);
                    continue;
                case 7936:
                    paintTrialEnd(graphics, layer);
                    continue;
                case 8192:
                    paintMailPage(graphics, layer);
                    continue;
                case 8704:
                    paintScroll(graphics, layer);
                    continue;
                case 8960:
                    drawState(graphics, layer);
                    continue;
                default:
                    continue;
            }
        }
        // The masks are painted after all layers, so nothing drawn beyond the play field stays
        // visible.
        painter.applyColor(graphics, 0);
        fillRect(graphics, 0, 0, state[12], state[11], 0, 20);
        fillRect(graphics, state[10], 0, state[12], state[11], 0, 24);
        fillRect(graphics, 0, 0, state[10], state[13], 0, 20);
        fillRect(graphics, 0, state[11], state[10], state[13] + 1, 0, 36);
        renderFrame(graphics, 12, 14);
    }

    public void drawSoftKeys(Graphics graphics) {
        graphics.setColor(0);
        // The strip is one pixel taller than footerHeight; with a height of 320 it starts at y 301
        // and is 19 tall.
        graphics.fillRect(0, BaseCanvas.getHeight() - footerHeight - 1, BaseCanvas.getWidth(), footerHeight + 1);
        graphics.setColor(16777215);
        graphics.drawString(MainCanvas.softkeyLeft, 1, BaseCanvas.getHeight() - footerHeight - 1, 0x10 | 4);
        // The right label is right-aligned by measuring it with the scene font, leaving a 1-pixel
        // margin.
        graphics.drawString(MainCanvas.softkeyRight, BaseCanvas.getWidth() - BaseCanvas.font.stringWidth(MainCanvas.softkeyRight) - 1,
                BaseCanvas.getHeight() - footerHeight - 1, 0x10 | 4);
    }

    private void drawProgress(Graphics graphics) {
        int loaded = state[177];
        int total = 7;
        int percent = 0;
        int unusedValue = 0;
        if (total > 0) {
            // Seven load steps make up the bar; 3 done gives 300/7 = 42 percent and a bar 84 of
            // 200 pixels wide.
            percent = loaded * 100 / total;
        }
        int barWidth = percent * 200 / 100;
        // A value of -1 marks completion and forces a full bar, whatever percent came out above.
        if (loaded == -1) {
            barWidth = 200;
            int fullPercent = 100;
        }
        renderFrame(graphics, 12, 16);
        int lineGap = state[22];
        int barY = drawTextLines(graphics, labels, 662, 666, false) + lineGap;
        painter.applyColor(graphics, 16723326);
        fillRect(graphics, 20, barY, 202, 10, 1, 20);
        drawChecker(graphics, 20, barY, 200, 8, 5963811, 1, 20);
        for (int row = 0; row < 8; row++) {
            // Each of the 8 rows is shaded 10 more than the row above, giving a vertical gradient.
            painter.applyColor(graphics, darkenColor(16544788, row * 10));
            fillRect(graphics, 20, barY + row, barWidth, 1, 1, 20);
        }
    }

    // Ids below 200 come from the first image set, the rest from the second
    private Image lookupImage(int id, int kind) {
        // Any id of 200 or more uses the second set with only id % 200 kept, so 205 and 405 both
        // give index 5.
        int group = id / 200;
        int index = id % 200;
        if (group == 0) {
            if (kind == 0) {
                return this.images[0 + index];
            }
            if (kind == 2) {
                // Kind 2 ignores the id. state[65] and state[68] select a frame in rows of 8, so
                // state[65] = 2 and state[68] = 3 give index 11.
                int face = state[65];
                face--;
                return loadImage(1, face * 8 + state[68]);
            }
            if (kind == 1) {
                // Kind 1 counts from 1 and starts at slot 3, so index 1 returns images[3].
                return this.images[3 + (index - 1)];
            }
            return this.images[index];
        }
        if (kind == 0) {
            ensureImages(state[28] + index, 1);
            return images2[state[28] + index];
        }
        if (kind == 1) {
            return images2[state[29] + index];
        }
        ensureImages(index, 1);
        return images2[index];
    }

    private void drawLoadingBar(Graphics graphics, int layer) {
        if (layer == 516) {
            drawProgress(graphics);
            return;
        }
        // This is progress over 47 loading steps; 20 done gives 2000/47 = 42 percent.
        int percent = state[7] * 100 / 47;
        // The box holds two text lines plus 52 pixels of padding and bar space, so 16-pixel lines
        // give a height of 84.
        int boxHeight = state[22] * 2 + 8 + 32 + 12;
        int boxY = (state[11] - boxHeight) / 2;
        String message = new StringBuffer().append(labels[8]).append(percent).append(labels[9]).toString();
        fillBackground(graphics, 0, 3);
        fillBackground(graphics, 16723326, 2);
        painter.applyColor(graphics, 16777215);
        graphics.fillRect(0, boxY, state[10], boxHeight);
        painter.applyColor(graphics, 16544788);
        graphics.fillRect(0, boxY + 2, state[10], boxHeight - 4);
        painter.applyColor(graphics, 16777215);
        drawLabel(graphics, message, state[10] / 2, boxY + 8, 0, 17);
        drawLabel(graphics, labels[10], state[10] / 2, boxY + boxHeight - state[22] - 4, 0, 17);
        for (int cell = 0; cell < 10; cell++) {
            // A cell lights up once percent reaches its upper tenth, so cell 0 needs 10 and cell 9
            // needs 100.
            if (percent > (cell + 1) * 10 - 1) {
                painter.applyColor(graphics, 16776192);
            } else {
                painter.applyColor(graphics, 5963811);
            }
            int stripeHeight = 2;
            int unusedA = 0;
            int unusedB = 0;
            // Each cell is drawn as slanted stripes
            for (int row = 0; row < 20; row += stripeHeight) {
                int inset = 0;
                int shrink = 0;
                if (row == 0) {
                    shrink = 2;
                }
                if (row == 20 - stripeHeight) {
                    inset = 2;
                    shrink = 2;
                }
                // Each 2-pixel stripe moves one pixel left, which slants the cell. The first
                // stripe is 2 narrower, and the last is also inset by 2, trimming the corners.
                graphics.fillRect((state[10] - 140) / 2 + cell * 14 - row / stripeHeight + inset + 10,
                        boxY + state[22] + 12 + row, 12 - shrink, stripeHeight);
            }
        }
    }

    private void animateBanner() {
        if (state[152] == 1) {
            if (state[91] != 0) {
                state[92] += state[91];
                // Speed drops by 4 each call, and movement stops only when it reaches exactly 0,
                // so start speeds must be multiples of 4. From 56 the steps add up to 56+52+...+4
                // = 420, which brings state[92] from -420 to exactly 0.
                state[91] -= 4;
            }
            if (state[93] != 0) {
                state[94] += state[93];
                // The same scheme applies here: 48 down to 4 takes 12 calls and adds up to 312, so
                // state[94] lands exactly on 0 from -312.
                state[93] -= 4;
            }
        }
    }

    private void showBanner(int first, int second) {
        state[161] = first;
        state[162] = second;
        startBanner();
    }

    private void startBanner() {
        state[152] = 1;
        // Each start offset equals the sum of its decelerating steps in animateBanner, so both
        // parts come to rest at 0.
        state[92] = -420;
        state[91] = 56;
        state[94] = -312;
        state[93] = 48;
    }

    private void stopBanner() {
        state[152] = 0;
    }

    private void refreshItemInfo() {
        state[153] = getMonthNumber(state[60]);
        state[154] = getWeekIndex(state[60]);
        state[155] = getDayOfMonth(state[60]);
        state[156] = getWeekday(state[60]);
        // Special items count as class 2 and are always available; other items need state[61] of
        // at least 5.
        if (isSunday(state[60])) {
            state[158] = 2;
        } else if (state[156] == 6) {
            state[158] = 1;
        } else {
            state[158] = 0;
        }
        refreshAvailability();
    }

    private void refreshAvailability() {
        if (state[158] == 2) {
            state[159] = 1;
        } else if (state[158] == 1) {
            // Classes 1 and 0 use the same threshold of 5.
            if (state[61] >= 5) {
                state[159] = 1;
            } else {
                state[159] = 0;
            }
        } else if (state[61] >= 5) {
            state[159] = 1;
        } else {
            state[159] = 0;
        }
    }

    private void setHint(int index) {
        hintIndex = index;
        if (index == 0) {
            hintText = texts[1];
        } else if (index == 10) {
            hintText = "";
        } else if (index >= 1 && index <= 33) {
            hintText = labels[361 + (index - 1)];
        } else {
            hintText = "";
        }
    }
}
