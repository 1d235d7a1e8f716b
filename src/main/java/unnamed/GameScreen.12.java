package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends Scene implements Tables, UiConstants, Drawable {
    public void paintState(Graphics graphics, int stateCode) {
        if(stateCode == 7424) {
            fillBackground(graphics, 16777215, 2);
            drawFrame(graphics);
            drawFilledFrame(graphics, 3, 25, 234, 116, 16746990, 16777115);
            int rowHeight = 46;
            painter.applyColor(graphics, 16544788);

            // draw three solid rows
            for(int i = 0; i < 3; i++) {
                fillRect(graphics, 20, 38 + i * rowHeight, 184, 3, 1, 20);
            }

            for(int i = 0; i < 2; i++) {
                int emptyGauge = 0;
                int battleType = flags[115 + i];

                // A positive state[111+type] marks the gauge empty: bar width 0, other colours and
                // labels[80] drawn over it. Type 9 skips this check.
                if(battleType != 9 && state[111 + battleType] > 0) {
                    emptyGauge = 1;
                }

                if(battleType != 9) {
                    int imageIndex = battleType;
                    // Types 6 and above share images[16].
                    if(imageIndex >= 6) {
                        imageIndex = 5;
                    }

                    drawImage(graphics, images[11 + imageIndex], 20, 46 + i * rowHeight, 1, 20);
                }

                // type 9 has no image: draw an empty box instead
                if(battleType == 9) {
                    painter.applyColor(graphics, 8629);
                    fillRect(graphics, 20, 46 + i * rowHeight, 32, 32, 1, 20);
                    // From here type 9 reads its label at 343+8, the same as type 8.
                    battleType--;
                }

                // gauge outline and background colors
                int color = 7169613;
                int backColor = 1980591;
                if(emptyGauge != 0) {
                    color = 0;
                    backColor = 5000011;
                }

                painter.applyColor(graphics, 0);
                drawLabel(graphics, this.labels[343 + battleType], 64, 52 + i * rowHeight, 1, 6);
                int x = 64;
                int y = 68 + i * rowHeight;
                int width = 104;
                int height = 10;
                painter.applyColor(graphics, color);
                // Two overlapping boxes, one a pixel narrower and one a pixel shorter, give the
                // outline cut corners.
                fillRect(graphics, x + 1, y, width - 2, height, 1, 20);
                fillRect(graphics, x, y + 1, width, height - 2, 1, 20);
                // An inset of 2 on each side puts a 100x6 bar inside the 104x10 outline.
                x += 2;
                y += 2;
                width -= 4;
                height -= 4;
                painter.applyColor(graphics, backColor);
                fillRect(graphics, x, y, width, height, 1, 20);
                painter.applyColor(graphics, 4127433);
                if(battleType == 0) {
                    painter.applyColor(graphics, 16744095);
                }

                int barWidth;
                if(emptyGauge != 0) {
                    barWidth = 0;
                } else {
                    // Bar widths sit at every other flag, so rows 0 and 1 read flags[107] and
                    // flags[109]. A width above 100 overruns the outline.
                    barWidth = flags[107 + i * 2];
                }

                fillRect(graphics, x, y, barWidth, height, 1, 20);

                if(emptyGauge != 0) {
                    painter.applyColor(graphics, 16776192);
                    drawBorderedText(graphics, this.labels[80], 114, 68 + i * rowHeight, 1, 3, 16544788, 0);
                }
            }

            drawArrow(graphics, 220, 35, 16723326, 1, 1, 17);
            drawArrow(graphics, 220, 133, 16723326, 2, 1, 17);
            painter.applyColor(graphics, 16723326);
            fillRect(graphics, 220, 46, 10, 82, 1, 17);
            fillRect(graphics, 220, 47, 12, 80, 1, 17);
            int cursorHeight = 26;
            // The cursor moves 26 px per index, starting at y 48.
            int cursorY = 48 + flags[117] * cursorHeight;
            painter.applyColor(graphics, 16746990);
            fillRect(graphics, 220, cursorY, 8, cursorHeight, 1, 17);
            fillRect(graphics, 220, cursorY + 1, 10, cursorHeight - 2, 1, 17);

            int buttonX = 102;
            int buttonY = 154;
            int buttonWidth = this.state[21];
            int buttonHeight = this.state[22];
            painter.applyColor(graphics, 7169613);
            fillRect(graphics, buttonX - 30, buttonY - 2, buttonWidth - 6, buttonHeight, 1, 6);
            painter.applyColor(graphics, 16744095);
            fillRect(graphics, buttonX - 28, buttonY - 2, buttonWidth - 10, buttonHeight - 4, 1, 6);
            int labelX = buttonX + this.state[21];
            painter.applyColor(graphics, 0);
            drawLabel(graphics, this.labels[81], labelX - 36, buttonY - 2, 1, 6);
            // The second button's position follows the width of its own label plus half of
            // state[21].
            int secondX = labelX + (painter.textWidth(this.labels[82]) + this.state[21] / 2);
            painter.applyColor(graphics, 7169613);
            fillRect(graphics, secondX - 42, buttonY - 2, buttonWidth - 6, buttonHeight, 1, 6);
            painter.applyColor(graphics, 4127433);
            fillRect(graphics, secondX - 40, buttonY - 2, buttonWidth - 10, buttonHeight - 4, 1, 6);
            int secondLabelX = secondX + this.state[21];
            painter.applyColor(graphics, 0);
            drawLabel(graphics, this.labels[82], secondLabelX - 48, buttonY - 2, 1, 6);
        }

        if(stateCode == 7425) {
            drawTextBox(graphics, 3, 168, 234, 70);
            // effectKindsA is read in pairs. The odd entry of pair flags[122] is the first of three
            // consecutive labels.
            int firstLine = effectKindsA[flags[122] * 2 + 1];
            painter.applyColor(graphics, 16777215);

            for(int i = 0; i < 3; ++i) {
                drawLine(graphics, labels[firstLine + i], i, 16777215);
            }
        }

        if(stateCode == 7426) {
            drawImage(graphics, lookupImage(state[65], 1), flags[120], 168, 1, 33);
        }

    }

    public void runStartState(int stage) {
        if(stage == 11264) {
            this.releaseResources();
            this.stateMachine.push(11265);
            this.setChannel(-1, -1);
            this.startFade(0, 1, 16, 6);
        }

        if(stage == 11265) {
            // Input 16 moves on. Any other input pushes the 7936 paint event and re-pushes this
            // stage, so the sequence waits here until then.
            if(this.state[19] == 16) {
                this.cachedWidth = 271;
                this.stateMachine.push(11266);
            } else {
                this.pushEvent(7936);
                this.stateMachine.push(11265);
            }
        }

        if(stage == 11266) {
            this.stateMachine.push(8961);
            this.startWipe(1, 16777215, 2);
            if(this.state[88] == 1) {
                this.setChannel(5, -1);
            } else {
                this.setChannel(-1, -1);
            }

            this.state[53] = -1;
        }

    }

    public void paintTrialEnd(Graphics graphics, int stateCode) {
        if(stateCode == 7936) {
            this.painter.applyColor(graphics, 5963811);
            // appParams[7] must be non-null because equals is called on it. "0" shows the image,
            // and any other value shows text.
            if(this.appParams[7].equals("0")) {
                drawImage(graphics, this.loadImage(2, 7), 0, 40, 1, 20);
            } else {
                this.drawLabel(graphics, "fin", 120, 120, 1, 3);
                this.drawLabel(graphics, "体験版はここまで！", 120, 140, 1, 3);
            }
        }

    }

    /**
     * Returns index+1 when bit 'bit' of state[base+index] is set, otherwise 0. Example: index 2
     * with the bit set returns 3, and with it clear returns 0.
     */
    public int nextBitIndex(int index, int bit, int base) {
        if((this.state[base + index] & 1 << bit) != 1 << bit) {
            index = -1;
        }

        ++index;
        return index;
    }

    private void runScrollScene(int stage) {
        if(stage == 12032) {
            // flags[166] is the fade progress, flags[167] the slide position within a page
            // (0..480), flags[168] the page and flags[169] the page count.
            this.flags[167] = 0;
            this.flags[166] = 0;
            this.flags[168] = 0;
            this.flags[169] = 18;
            this.setChannel(6, -1);
            this.stateMachine.push(12033);
            this.startWipe(1, 0, 2);
        }

        if(stage == 12033) {
            // Steps of 10 reach 240 after 24 ticks.
            this.flags[166] += 10;
            if(this.flags[166] >= 240) {
                this.flags[167] = 0;
                this.flags[168] = 0;
                this.stateMachine.push(12034);
            } else {
                this.pushEvent(8704);
                this.stateMachine.push(12033);
            }
        }

        if(stage == 12034) {
            if(this.state[19] == 17) {
                this.cachedWidth = 271;
                this.stateMachine.push(12035);
            } else {
                // The 65536 bit skips ahead: before the midpoint it jumps to 240, where the text
                // is centred, and after it to the end of the page. The +10 below still applies, so
                // 480 becomes 490 and the next page starts at once.
                if((this.state[20] & 65536) == 65536) {
                    if(this.flags[167] > 240) {
                        this.flags[167] = 480;
                    } else {
                        this.flags[167] = 240;
                    }
                }

                this.flags[167] += 10;
                // Each page lasts 48 ticks at 10 per tick. After flags[169] pages, 18 here, the
                // scene ends.
                if(this.flags[167] >= 480) {
                    this.flags[167] = 0;
                    ++this.flags[168];
                    if(this.flags[168] >= this.flags[169]) {
                        this.stateMachine.push(12035);
                        return;
                    }
                }

                this.pushEvent(8704);
                this.stateMachine.push(12034);
            }
        }

        if(stage == 12035) {
            this.stateMachine.push(8961);
            this.startWipe(1, 16777215, 2);
            if(this.state[88] == 1) {
                this.setChannel(5, -1);
            } else {
                this.setChannel(-1, -1);
            }
        }

    }

    private void paintScroll(Graphics graphics, int stateCode) {
        if(stateCode == 8704) {
            this.renderFrame(graphics, 12, 16);
            this.fillBackground(graphics, 0, 2);
            this.ensureImages(this.state[166], 1);
            this.drawImage(graphics, this.images2[this.state[166]], 12, 7, 1, 20);
            int lineHeight = this.state[22] + 4;
            // Centres five lines on y=200. Example: state[22]=12 gives lineHeight 16 and top 160.
            int top = 200 - lineHeight * 5 / 2;
            // Each page uses five consecutive labels, starting at 252.
            int firstLine = 252 + this.flags[168] * 5;
            this.painter.applyColor(graphics, 0xFFFFFF);
            // Below 240 the first line slides in from the left and the others from the right, both
            // reaching x=120 at 240. At 0 the first line sits at -120 and the rest at 360. Past
            // 240 both stay at 120.
            int headX = this.flags[167] - 240;
            int bodyX = 240 - this.flags[167];
            if(this.flags[167] > 240) {
                headX = 0;
                bodyX = 0;
            }

            headX += 120;
            bodyX += 120;
            this.drawLabel(graphics, this.labels[firstLine + 0], headX, top, 1, 3);
            int lineY = top + lineHeight;

            for(int line = 1; line < 5; line++) {
                this.drawLabel(graphics, this.labels[firstLine + line], bodyX, lineY, 1, 3);
                lineY += lineHeight;
            }

            // A black cover over the top shrinks as flags[166] grows, and it is gone once
            // flags[166] reaches 240.
            if(this.flags[166] < 240) {
                int coverHeight = 240 - this.flags[166];
                this.painter.applyColor(graphics, 0);
                this.fillRect(graphics, 0, 0, 240, coverHeight, 1, 20);
            }
        }

    }

    public void handleMenuState(int stateCode) {
        switch(stateCode) {
            case 11520:
                this.clearFlags(127, 163);
                this.stateMachine.push(11521);
                this.setChannel(5, -1);
                break;
            case 11521:
            {
                this.updateSlots();
                this.countActiveSlots();
                this.clearMailTexts();
                this.loadMailTexts();
                this.flags[134] = this.effectCount;
                this.flags[135] = 0;
                // With no active slots, this goes to 11535, which shows only the empty state and
                // waits for input 16 or 17.
                if(this.effectCount == 0) {
                    this.stateMachine.push(11535);
                    break;
                }
                this.pushEvent(8192);
                this.pushEvent(8193);
                this.stateMachine.push(11523);
                break;
            }
            case 11523:
                if(this.state[19] == 17) {
                    this.cachedWidth = 271;
                    this.stateMachine.push(11536);
                    break;
                }
                if(this.state[19] == 16) {
                    this.cachedWidth = 272;
                    this.stateMachine.push(11524);
                    break;
                }
                if(this.state[19] == 12) {
                    if(this.flags[128] > 0) {
                        this.flags[128]--;
                        if(this.flags[135] > this.flags[128]) {
                            this.flags[135]--;
                        }
                    } else {
                        this.flags[128] = this.effectCount - 1;
                        // Wrapping up from the first item selects the last and scrolls so the last
                        // four rows show, with 4 as the visible row count. Example: 6 items give
                        // selection 5 and top row 2. Fewer than 4 items keep the top at 0.
                        this.flags[135] = this.effectCount - 4;
                        if(this.flags[135] < 0) {
                            this.flags[135] = 0;
                        }
                    }
                    this.cachedWidth = 276;
                    this.pushEvent(8192);
                    this.pushEvent(8193);
                }
                if(this.state[19] == 15) {
                    if(this.flags[128] < this.effectCount - 1) {
                        this.flags[128]++;
                        // Scrolls down once the selection reaches the row just below the four
                        // visible ones.
                        if(this.flags[135] + 4 <= this.flags[128]) {
                            this.flags[135]++;
                        }
                    } else {
                        this.flags[128] = 0;
                        this.flags[135] = 0;
                    }
                    this.cachedWidth = 276;
                    this.pushEvent(8192);
                    this.pushEvent(8193);
                }
                this.stateMachine.push(11523);
                break;
            case 11524:
            {
                // pendingTimers holds three ints per slot, so its 30 entries allow 10 slots and
                // flags[128] must stay below 10. Status 1 becomes 2 when the slot is opened, and
                // 11534 sets 3 after a reply.
                if(this.pendingTimers[3 * this.flags[128] + 0] == 1) {
                    this.pendingTimers[3 * this.flags[128] + 0] = 2;
                }
                this.flags[140] = this.pendingTimers[3 * this.flags[128] + 1];
                int entry = this.flags[140];
                // Column 4 of the entry row picks the cellGrid row updated in 11534, and cellGrid has 9
                // rows. Column 22 is read as a line count.
                this.flags[141] = this.menuValues[entry][4];
                this.flags[138] = 0;
                this.flags[139] = this.menuValues[entry][22];
                this.flags[137] = 0;
                // With 7 lines visible, flags[136] is the highest scroll offset, and short texts
                // clamp it to 0.
                this.flags[136] = this.menuValues[entry][22] - 7;
                if(this.flags[136] < 0) {
                    this.flags[136] = 0;
                }
                this.flags[162] = 0;
                // A reply is offered only when the slot's status is not 3 and the entry's first
                // field is not 1. flags[162] gates input 18 in 11525.
                if(this.pendingTimers[3 * this.flags[128] + 0] != 3 && this.menuValues[this.flags[140]][0] != 1) {
                    this.flags[162] = 1;
                    this.setChannel(5, 7);
                }
                this.stateMachine.push(11525);
                break;
            }
            case 11525:
                if(this.state[19] != 17 && this.state[19] != 16) {
                    if(this.state[19] == 18 && this.flags[162] == 1) {
                        this.cachedWidth = 271;
                        this.setChannel(5, -1);
                        // The confirmation starts on option 1, which in 11526 returns to the
                        // message instead of composing.
                        this.flags[131] = 1;
                        this.stateMachine.push(11526);
                        break;
                    }
                    if(this.state[19] == 12 && this.flags[138] > 0) {
                        this.flags[138]--;
                        this.flags[137] = this.flags[138];
                        this.cachedWidth = 276;
                    }
                    if(this.state[19] == 15 && this.flags[138] < this.flags[136]) {
                        this.flags[138]++;
                        this.flags[137] = this.flags[138];
                        this.cachedWidth = 276;
                    }
                    this.stateMachine.push(11525);
                    this.pushEvent(8192);
                    this.pushEvent(8194);
                    break;
                }
                this.setChannel(5, -1);
                this.cachedWidth = 271;
                this.pushEvent(8192);
                this.pushEvent(8193);
                this.stateMachine.push(11523);
                break;
            case 11526:
                if(this.state[19] == 17) {
                    this.stateMachine.push(11524);
                    this.cachedWidth = 271;
                    break;
                }
                if(this.state[19] == 13 || this.state[19] == 14) {
                    // Incrementing and then taking mod 2 toggles between 0 and 1.
                    this.flags[131]++;
                    this.flags[131] %= 2;
                    this.cachedWidth = 276;
                }
                if(this.state[19] == 16) {
                    this.cachedWidth = 272;
                    if(this.flags[131] == 0) {
                        this.stateMachine.push(11527);
                        break;
                    }
                    this.stateMachine.push(11524);
                    break;
                }
                this.stateMachine.push(11526);
                this.pushEvent(8192);
                this.pushEvent(8194);
                this.pushEvent(8195);
                break;
            case 11527:
            {
                this.flags[129] = 0;
                this.flags[130] = 0;
                this.flags[142] = 0;
                this.flags[143] = 1;
                this.flags[144] = 2;
                int entry = this.flags[140];
                for(int i = 0; i < 15; i++) {
                    this.flags[145 + i] = -1;
                }
                for(int i = 0; i < 5; i++) {
                    int value = this.menuValues[entry][11 + i * 2];
                    this.flags[145 + i] = value - 3;
                }
                // fill the free slots with the lowest values not used yet
                int candidate = 0;
                // Fills every negative slot with the smallest non-negative value not already in
                // the list. When a candidate is taken, i steps back so the same slot retries with
                // the next candidate, and the loop ends because the candidate grows on every pass.
                // Example: entry values 3, 4, 7, 9, 12 store 0, 1, 4, 6, 9, so the ten free slots
                // get 2, 3, 5, 7, 8, 10, 11, 12, 13, 14.
                for(int i = 0; i < 15; i++) {
                    if(this.flags[145 + i] < 0) {
                        int used = 0;
                        for(int j = 0; j < 15; j++) {
                            if(candidate == this.flags[145 + j]) {
                                used = 1;
                                break;
                            }
                        }
                        if(used != 0) {
                            i--;
                        } else {
                            this.flags[145 + i] = candidate;
                        }
                        candidate++;
                    }
                }
                // randomly swap in higher values, keeping the entry's own values
                for(int i = 0; i < 15; i++) {
                    int pick = GameState.nextRandom(this.subCount - 3);
                    if(pick >= 15) {
                        int found = 0;
                        for(int j = 0; j < 5; j++) {
                            if(this.flags[145 + i] == this.menuValues[entry][11 + j * 2] - 3) {
                                found = 1;
                            }
                        }
                        if(found == 0) {
                            for(int j = 0; j < 15; j++) {
                                if(this.flags[145 + j] == pick) {
                                    found = 1;
                                }
                            }
                            if(found == 0) {
                                this.flags[145 + i] = pick;
                            }
                        }
                    }
                }
                // sort ascending
                for(int i = 0; i < 14; i++) {
                    for(int j = i + 1; j < 15; j++) {
                        if(this.flags[145 + i] > this.flags[145 + j]) {
                            int swap = this.flags[145 + i];
                            this.flags[145 + i] = this.flags[145 + j];
                            this.flags[145 + j] = swap;
                        }
                    }
                }
                this.stateMachine.push(11528);
                break;
            }
            case 11528:
                if(this.state[19] == 17) {
                    this.cachedWidth = 271;
                    this.stateMachine.push(11524);
                    break;
                }
                if(this.state[19] == 16) {
                    this.cachedWidth = 272;
                    this.stateMachine.push(11529);
                    break;
                }
                if(this.state[19] == 12) {
                    // Adding 2 mod 3 steps back one of three choices, so 0 goes to 2.
                    this.flags[129] += 2;
                    this.flags[129] %= 3;
                    this.cachedWidth = 276;
                }
                if(this.state[19] == 15) {
                    this.flags[129]++;
                    this.flags[129] %= 3;
                    this.cachedWidth = 276;
                }
                this.stateMachine.push(11528);
                this.pushEvent(8192);
                this.pushEvent(8196);
                break;
            case 11529:
                if(this.state[19] == 17) {
                    this.cachedWidth = 271;
                    this.stateMachine.push(11528);
                    break;
                }
                if(this.state[19] == 16) {
                    this.cachedWidth = 272;
                    this.stateMachine.push(11530);
                    break;
                }
                if(this.state[19] == 12) {
                    // The 15 choices form 5 rows of 3. Adding 12 or 3 mod 15 moves up or down a
                    // row, and adding 14 or 1 moves left or right, wrapping at the edges. Example:
                    // up from 1 gives 13.
                    this.flags[130] += 12;
                    this.flags[130] %= 15;
                    this.cachedWidth = 276;
                }
                if(this.state[19] == 15) {
                    this.flags[130] += 3;
                    this.flags[130] %= 15;
                    this.cachedWidth = 276;
                }
                if(this.state[19] == 13) {
                    this.flags[130] += 14;
                    this.flags[130] %= 15;
                    this.cachedWidth = 276;
                }
                if(this.state[19] == 14) {
                    this.flags[130]++;
                    this.flags[130] %= 15;
                    this.cachedWidth = 276;
                }
                this.stateMachine.push(11529);
                this.pushEvent(8192);
                this.pushEvent(8197);
                break;
            case 11530:
                if(this.state[19] == 17) {
                    this.cachedWidth = 271;
                    this.stateMachine.push(11529);
                    break;
                }
                if(this.state[19] == 16) {
                    this.cachedWidth = 272;
                    this.flags[131] = 1;
                    this.stateMachine.push(11531);
                    break;
                }
                this.stateMachine.push(11530);
                this.pushEvent(8192);
                this.pushEvent(8198);
                break;
            case 11531:
                if(this.state[19] == 17) {
                    this.cachedWidth = 271;
                    this.stateMachine.push(11530);
                    break;
                }
                if(this.state[19] == 13 || this.state[19] == 14) {
                    this.flags[131]++;
                    this.flags[131] %= 2;
                    this.cachedWidth = 276;
                }
                if(this.state[19] == 16) {
                    this.cachedWidth = 272;
                    if(this.flags[131] == 0) {
                        this.setChannel(-1, -1);
                        this.stateMachine.push(11534);
                        break;
                    }
                    this.stateMachine.push(11528);
                    break;
                }
                this.stateMachine.push(11531);
                this.pushEvent(8192);
                this.pushEvent(8198);
                this.pushEvent(8199);
                break;
            case 11532:
                this.counters[8]++;
                // Masking keeps the counter within 0..255.
                this.counters[8] &= 0xff;
                if(this.state[19] == 16) {
                    this.cachedWidth = 272;
                    this.stateMachine.push(11533);
                    // flags[139] is reset here to count presses in 11533.
                    this.flags[139] = 0;
                    int animation = 0;
                    if(this.flags[138] > 3) {
                        animation = 1;
                    }
                    this.setAnimation(animation, 1);
                    this.setHint(7);
                    break;
                }
                this.stateMachine.push(11532);
                this.pushEvent(8192);
                this.pushEvent(8198);
                this.pushEvent(8200);
                break;
            case 11533:
                this.counters[8]++;
                this.counters[8] &= 0xff;
                if(this.flags[173] != 0) {
                    this.advanceAnimation2();
                }
                // Two presses of 16 or 15 advance flags[139], and the third returns to the list.
                if(this.flags[139] < 2) {
                    if(this.state[19] == 16 || this.state[19] == 15) {
                        this.flags[139]++;
                    }
                } else if(this.state[19] == 16 || this.state[19] == 15) {
                    this.cachedWidth = 272;
                    this.pushEvent(8192);
                    this.pushEvent(8193);
                    this.setChannel(5, -1);
                    this.stateMachine.push(11523);
                    this.setHint(9);
                    break;
                }
                this.stateMachine.push(11533);
                this.pushEvent(8192);
                this.pushEvent(8198);
                this.pushEvent(8200);
                this.pushEvent(8202);
                this.pushEvent(5381);
                break;
            case 11534:
            {
                int delta = 0;
                this.pendingTimers[3 * this.flags[128] + 0] = 3;
                int entry = this.flags[140];
                for(int i = 0; i < 5; i++) {
                    int value = this.menuValues[entry][11 + i * 2];
                    // flags[142..144] hold 0, 1 and 2 and are matched against the raw entry
                    // values, while the 15-item list holds values minus 3 and is matched against
                    // value minus 3. Each match subtracts the weight stored right after the value.
                    if(this.flags[142 + this.flags[129]] == value) {
                        delta -= this.menuValues[entry][12 + i * 2];
                    }
                    int shifted = this.menuValues[entry][11 + i * 2] - 3;
                    if(this.flags[145 + this.flags[130]] == shifted) {
                        delta -= this.menuValues[entry][12 + i * 2];
                    }
                }
                this.cellGrid[this.flags[141]][0] = 1;
                this.cellGrid[this.flags[141]][3] = this.state[60];
                // Clamping to -3..3 keeps delta+3 within 0..6 for offsets. Example: two
                // matches weighing 2 each give -4, which is clamped to -3 and reads index 0.
                if(delta < -3) {
                    delta = -3;
                }
                if(delta > 3) {
                    delta = 3;
                }
                this.cellGrid[this.flags[141]][4] += delta;
                delta += 3;
                // flags[138] is reused as the result index 0..6. 11532 picks animation 1 when it
                // is above 3, that is, when delta was positive.
                this.flags[138] = delta;
                this.adjustValue(this.flags[141], Tables.offsets[delta], 0);
                this.stateMachine.push(11532);
                break;
            }
            case 11535:
                if(this.state[19] != 16 && this.state[19] != 17) {
                    this.stateMachine.push(11535);
                    this.pushEvent(8192);
                    this.pushEvent(8193);
                    this.pushEvent(8201);
                    break;
                }
                this.cachedWidth = 271;
                this.stateMachine.push(11536);
                break;
            case 11536:
            {
                // The slots are recounted before the menu closes.
                this.countActiveSlots();
                this.closeMenu();
                this.stateMachine.push(4876);
                break;
            }
            default:
                break;
        }

    }
}
