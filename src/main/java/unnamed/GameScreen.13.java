package unnamed;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends Scene implements Tables, UiConstants, Drawable {
	private static final int PAGE_MAIN = 8192;
	private static final int PAGE_MAIL = 8193;
	private static final int PAGE_STAGE_LIST = 8194;
	private static final int PAGE_SLEEPING = 8195;
	private static final int PAGE_CONFIG = 8196;
	private static final int PAGE_CHAR_SELECT = 8197;
	private static final int PAGE_CHAR_SPECIAL = 8198;
	private static final int PAGE_CUTSCENE = 8199;
	private static final int PAGE_STAGE_SELECT = 8200;
	private static final int PAGE_EXIT = 8202;
	public static final int move_UP = 6401;
	public static final int move_DOWN = 6402;
	public static final int move_LEFT = 6403;

	public void paintMailPage(Graphics graphics, int page) {
		switch (page) {
		case PAGE_MAIN:
			this.fillBackground(graphics, 16777215, 2);
			this.painter.applyColor(graphics, 5343487);
			this.fillRect(graphics, 0, 0, 240, 23, 1, 20);
			this.painter.applyColor(graphics, 16744703);
			this.fillRect(graphics, 0, 2, 240, 19, 1, 20);
			this.drawFilledFrame(graphics, 3, 24, 236, 141, 16746990, 16777115);
			this.drawTextBox(graphics, 3, 173, 234, 70);
			break;
		case PAGE_STAGE_LIST: {
			this.painter.applyColor(graphics, 5963811);
			this.drawLabel(graphics, this.labels[112], 2, 14, 1, 6);
			int left = 30;
			int top = 45;
			int lineHeight = this.state[22] - 3;
			this.painter.applyColor(graphics, 5963811);
			int line = 0;
			// Shows at most 7 lines, starting at offset flags[138] and stopping at flags[139].
			// Each mail owns 15 consecutive menuLabels entries starting at mail*15, so flags[139]
			// above 15 would read into the next mail.
			for (;line + this.flags[138] < this.flags[139] && line < 7; ++line) {
				this.drawLabel(graphics, this.menuLabels[this.flags[128] * 15 + line + this.flags[138]], left - 24, top + lineHeight * line - 4, 1, 6);
			}
			this.drawArrow(graphics, 228, 35, 16723326, 1, 1, 17);
			this.drawArrow(graphics, 228, 133, 16723326, 2, 1, 17);
			this.painter.applyColor(graphics, 16723326);
			this.fillRect(graphics, 228, 46, 10, 82, 1, 17);
			this.fillRect(graphics, 228, 47, 12, 80, 1, 17);
			// scroll bar thumb, scaled in hundredths of a pixel
			int thumbScale = 1108;
			if (this.flags[136] > 0) {
				// The track is 78 px, written as 7800 in hundredths. Example: flags[136] = 3 gives
				// scale 780, a thumb 7*780/100 = 54 px tall, moving 7.8 px per step of flags[137].
				thumbScale = 7800 / (7 + this.flags[136]);
			}
			int thumbY = 48 + this.flags[137] * thumbScale / 100;
			int thumbHeight = 7 * thumbScale / 100;
			this.painter.applyColor(graphics, 16746990);
			this.fillRect(graphics, 228, thumbY, 8, thumbHeight, 1, 17);
			this.fillRect(graphics, 228, thumbY + 1, 10, thumbHeight - 2, 1, 17);
			break;
		}
		case PAGE_MAIL: {
			this.painter.applyColor(graphics, 5963811);
			this.drawLabel(graphics, this.labels[111], 6, 14, 1, 6);
			this.painter.applyColor(graphics, 16544788);
			int divider = 0;
			for (;divider < 5; ++divider) {
				this.fillRect(graphics, 21, 37 + 25 * divider, 186, 2, 1, 20);
			}
			int row = 0;
			for (;row < 4; ++row) {
				int mail = this.flags[135] + row;
				if (mail < this.effectCount) {
					this.painter.applyColor(graphics, 5963811);
					// Entry mail*15 is a mail's first line and is used as its title in the list.
					this.drawLabel(graphics, this.menuLabels[mail * 15], 30, 53 + 25 * row + 2, 1, 6);
					if (mail == this.flags[128]) {
						this.drawArrow(graphics, 14, 53 + 25 * row, 16723326, 3, 1, 6);
					}
					// pendingTimers uses 3 ints per mail, with slot 0 as the read state. State 1
					// draws "NEW!" and state 3 draws the other marker. At 30 ints, it holds 10
					// mails.
					int mailState = this.pendingTimers[3 * mail + 0];
					if (mailState == 1) {
						this.painter.applyColor(graphics, 16723326);
						this.drawLabel(graphics, "NEW!", 169, 53 + 25 * row, 1, 6);
					}
					if (mailState == 3) {
						this.painter.applyColor(graphics, 16723326);
						this.drawLabel(graphics, "\u5df2\u7d93", 169, 53 + 25 * row, 1, 6);
					}
				}
			}
			this.drawArrow(graphics, 226, 35, 16723326, 1, 1, 17);
			this.drawArrow(graphics, 226, 133, 16723326, 2, 1, 17);
			this.painter.applyColor(graphics, 16723326);
			this.fillRect(graphics, 226, 46, 10, 82, 1, 17);
			this.fillRect(graphics, 226, 47, 12, 80, 1, 17);
			// scroll bar thumb, scaled in hundredths of a pixel
			int thumbScale = 1950;
			if (this.effectCount > 4) {
				// With more than 4 mails the thumb shrinks in proportion. Example: 10 mails give
				// scale 780, a thumb 31 px tall, moving 7.8 px per row of offset. With 4 or fewer,
				// 1950 = 7800/4 fills the whole 78 px track.
				thumbScale = 7800 / this.effectCount;
			}
			int thumbY = 48 + this.flags[135] * thumbScale / 100;
			int thumbHeight = 4 * thumbScale / 100;
			this.painter.applyColor(graphics, 16746990);
			this.fillRect(graphics, 226, thumbY, 8, thumbHeight, 1, 17);
			this.fillRect(graphics, 226, thumbY + 1, 10, thumbHeight - 2, 1, 17);
			break;
		}
		case PAGE_SLEEPING: {
			int lineHeight = this.state[22];
			int textHeight = lineHeight * 5;
			int boxHeight = textHeight + 8;
			int boxWidth = this.painter.textWidth(this.labels[115]) + 8;
			// The dialog is centred in the 240-wide screen and in the upper 210 px, lifted by 4.
			// Example: lineHeight 16 gives boxHeight 88 and boxY = (210-92)/2-4 = 55.
			int boxX = (240 - boxWidth) / 2;
			int boxY = (210 - (boxHeight + 4)) / 2 - 4;
			this.drawFilledFrame(graphics, boxX, boxY, boxWidth + 4, boxHeight + 4, 16746990, 16777215);
			int titleY = boxY + lineHeight;
			this.painter.applyColor(graphics, 5963811);
			this.drawLabel(graphics, this.labels[115], 120, titleY, 1, 17);
			int choiceY = titleY + lineHeight * 2;
			int choiceInset = 40;
			// flags[131] picks the highlighted choice: 0 highlights labels[163], any other value
			// highlights labels[164].
			if (this.flags[131] == 0) {
				this.drawStyledText(graphics, this.labels[163], boxX + choiceInset, choiceY + 2, 0, 16764125, 1, 17);
				this.painter.applyColor(graphics, 5963811);
				this.drawLabel(graphics, this.labels[164], boxX + boxWidth - choiceInset, choiceY + 2, 1, 17);
			} else {
				this.painter.applyColor(graphics, 5963811);
				this.drawLabel(graphics, this.labels[163], boxX + choiceInset, choiceY + 2, 1, 17);
				this.drawStyledText(graphics, this.labels[164], boxX + boxWidth - choiceInset, choiceY + 2, 0, 16764125, 1, 17);
			}
			break;
		}
		case PAGE_CONFIG: {
			this.painter.applyColor(graphics, 5963811);
			this.drawLabel(graphics, this.labels[113], 6, 13, 1, 6);
			int rowWidth = this.state[21] * 13;
			int rowHeight = this.state[22] + 2;
			int left = 15;
			int top = 41 + rowHeight;
			this.painter.applyColor(graphics, 5583616);
			this.drawLabel(graphics, this.labels[119], left, top, 1, 6);
			int itemX = left + this.state[21];
			int itemY = top + rowHeight;
			int item = 0;
			for (;item < 3; ++item) {
				if (this.flags[129] == item) {
					this.painter.applyColor(graphics, 60928);
					this.fillRect(graphics, itemX - 10, itemY, rowWidth - 30, rowHeight, 1, 6);
				}
				this.painter.applyColor(graphics, 5583616);
				// flags[142..144] hold indices into subLabels for the three rows; flags[129] is
				// the highlighted row.
				this.drawLabel(graphics, String.valueOf(this.labels[121 + item]) + this.subLabels[this.flags[142 + item]], itemX, itemY, 1, 6);
				itemY += rowHeight;
			}
			break;
		}
		case PAGE_CHAR_SELECT: {
			this.painter.applyColor(graphics, 5963811);
			this.drawLabel(graphics, this.labels[113], 6, 13, 1, 6);
			int rowHeight = this.state[22];
			int left = 15;
			int top = 41 + rowHeight;
			this.painter.applyColor(graphics, 5583616);
			this.drawLabel(graphics, this.labels[120], left, top - 18, 1, 6);
			int cellWidth = this.state[21] * 6 - 30;
			int gridX = 120 - 3 * cellWidth / 2;
			int gridY = top + rowHeight;
			int cell = 0;
			for (;cell < 15; ++cell) {
				// 15 cells in 3 columns by 5 rows, centred on x = 120. Example: cell 7 is column
				// 1, row 2.
				int cellX = gridX + cell % 3 * cellWidth;
				int cellY = gridY + cell / 3 * rowHeight;
				int centerX = cellX + cellWidth / 2;
				if (this.flags[130] == cell) {
					this.painter.applyColor(graphics, 60928);
					this.fillRect(graphics, centerX + 2, cellY - 22, cellWidth - 3, rowHeight, 1, 3);
				}
				this.painter.applyColor(graphics, 5583616);
				// The +3 skips the first three subLabels, so a cell's stored value 0 maps to
				// subLabels[3].
				this.drawLabel(graphics, this.subLabels[this.flags[145 + cell] + 3], centerX, cellY - 18, 1, 3);
			}
			break;
		}
		case PAGE_CHAR_SPECIAL: {
			this.painter.applyColor(graphics, 5963811);
			this.drawLabel(graphics, this.labels[113], 6, 13, 1, 6);
			int rowWidth = this.state[21] * 13;
			int rowHeight = this.state[22] + 2;
			int left = 15;
			int lineY = 41 + rowHeight;
			this.painter.applyColor(graphics, 5583616);
			this.drawLabel(graphics, String.valueOf(this.labels[124]) + this.subLabels[this.flags[142 + this.flags[129]]] + this.labels[125], left, lineY - 8, 1, 6);
			lineY += rowHeight * 2;
			this.painter.applyColor(graphics, 5583616);
			this.drawLabel(graphics, String.valueOf(this.labels[126]) + this.subLabels[this.flags[145 + this.flags[130]] + 3] + this.labels[127], left, lineY - 8, 1, 6);
			lineY += rowHeight * 2;
			this.painter.applyColor(graphics, 5583616);
			this.drawLabel(graphics, String.valueOf(this.labels[128]) + this.labels[343 + this.flags[141]] + this.labels[129], left, lineY - 8, 1, 6);
			break;
		}
		case PAGE_CUTSCENE: {
			int lineHeight = this.state[22];
			int textHeight = lineHeight * 5;
			int boxHeight = textHeight + 8;
			int boxWidth = this.painter.textWidth(this.labels[116]) + 8;
			int boxX = (240 - boxWidth) / 2;
			int boxY = (210 - (boxHeight + 4)) / 2 - 4;
			this.drawFilledFrame(graphics, boxX, boxY, boxWidth + 4, boxHeight + 4, 16746990, 16777215);
			int titleY = boxY + lineHeight;
			this.painter.applyColor(graphics, 5963811);
			this.drawLabel(graphics, this.labels[116], 120, titleY, 1, 17);
			int choiceY = titleY + lineHeight * 2;
			int choiceInset = 40;
			if (this.flags[131] == 0) {
				this.drawStyledText(graphics, this.labels[163], boxX + choiceInset, choiceY + 2, 0, 16764125, 1, 17);
				this.painter.applyColor(graphics, 5963811);
				this.drawLabel(graphics, this.labels[164], boxX + boxWidth - choiceInset, choiceY + 2, 1, 17);
			} else {
				this.painter.applyColor(graphics, 5963811);
				this.drawLabel(graphics, this.labels[163], boxX + choiceInset, choiceY + 2, 1, 17);
				this.drawStyledText(graphics, this.labels[164], boxX + boxWidth - choiceInset, choiceY + 2, 0, 16764125, 1, 17);
			}
			break;
		}
		case PAGE_STAGE_SELECT: {
			int lineHeight = this.state[22];
			int textHeight = lineHeight * 5;
			int boxHeight = textHeight + 8;
			int boxWidth = this.painter.textWidth(this.labels[115]) + 8;
			int boxX = (240 - boxWidth) / 2;
			int boxY = (210 - (boxHeight + 4)) / 2 - 4;
			this.drawFilledFrame(graphics, boxX, boxY, boxWidth + 4, boxHeight + 4, 16746990, 16777215);
			int messageY = boxY + lineHeight * 2;
			this.painter.applyColor(graphics, 5963811);
			this.drawLabel(graphics, this.labels[117], 120, messageY, 1, 17);
			break;
		}
		case PAGE_EXIT: {
			// Second-line labels start at 131 and third-line labels at 138. flags[138] at 7 or
			// more would make the second line read from the third group.
			int secondLine = 131 + this.flags[138];
			this.painter.applyColor(graphics, 16777215);
			this.drawLine(graphics, this.labels[130], 0, 16777215);
			if (this.flags[139] > 0) {
				this.drawLine(graphics, this.labels[secondLine], 1, 16777215);
				this.drawAnimFrame(graphics, 208, 164, 1, 33);
				if (this.flags[139] > 1) {
					int thirdLine = 138 + this.flags[138];
					this.drawLine(graphics, this.labels[thirdLine], 2, 16777215);
				}
			}
			break;
		}
		default:
			break;
		}
	}
	private void processEvent(int event) {
		if (event == 9728) {
			this.flags[79] = 0;
			this.flags[81] = 0;
			this.clearOrbits();
			int orbit = 0;
			for (;orbit < 4; ++orbit) {
				this.setOrbitMotion(orbit, 2, 0, 0, 7, 14);
				this.setOrbitColors(orbit, 16771425, 14811017, 7733089);
			}
			this.setOrbit(0, 228, 18, 100, 100);
			this.setOrbit(1, 27, 41, 68, 68);
			this.setOrbit(2, 15, 217, 90, 90);
			this.setOrbit(3, 222, 230, 60, 60);
			this.flags[85] = this.getCompletionPercent();
			this.setChannel(5, -1);
			this.stateMachine.push(9729);
			this.cachedLen = 256;
		}
		// This runs for every event, so the orbit animation keeps moving in all states.
		this.stepOrbits();
		if (event == 9729) {
			this.flags[80] = 6;
			this.stateMachine.push(9730);
		}
		if (event == 9730) {
			if (this.state[19] == 17) {
				this.cachedWidth = 271;
				this.stateMachine.push(9733);
				return;
			}
			if (this.state[19] == 12) {
				// Keys 12 and 15 step by 2 only inside these ranges and by 1 elsewhere, always
				// wrapping modulo flags[80].
				if (this.flags[79] >= 2 && this.flags[79] <= 4) {
					this.flags[79] -= 2;
				} else {
					// Adding flags[80] - 1 instead of subtracting 1 keeps the value non-negative
					// before the modulo. Example: 0 with 6 categories becomes 5.
					this.flags[79] += this.flags[80] - 1;
				}
				this.flags[79] %= this.flags[80];
				this.cachedWidth = 276;
			}
			if (this.state[19] == 15) {
				if (this.flags[79] >= 0 && this.flags[79] <= 2) {
					this.flags[79] += 2;
				} else {
					this.flags[79] += 1;
				}
				this.flags[79] %= this.flags[80];
				this.cachedWidth = 276;
			}
			if (this.state[19] == 13) {
				this.flags[79] += this.flags[80] - 1;
				this.flags[79] %= this.flags[80];
				this.cachedWidth = 276;
			}
			if (this.state[19] == 14) {
				this.flags[79] += 1;
				this.flags[79] %= this.flags[80];
				this.cachedWidth = 276;
			}
			if (this.state[19] == 16) {
				this.cachedWidth = 272;
				this.stateMachine.push(9731);
				return;
			}
			// While no exit key is pressed, the state re-pushes itself so selection stays active
			// on the next event. move_UP is the mode paintMailPanel uses for the category view.
			this.pushEvent(6401);
			this.stateMachine.push(9730);
		}
		if (event == 9731) {
			this.bulletCount = 0;
			int action = 0;
			for (;action < this.actions.length; ++action) {
				// Categories are stored 1-based in value 2, while flags[79] is 0-based.
				if (this.actions[action].getValue(2) == this.flags[79] + 1) {
					// -1 marks an entry whose board flag is unset; the list shows it as a
					// placeholder, and confirming it does nothing. bulletX and bulletY hold
					// 70 slots, so at most 70 actions may match one category.
					this.bulletX[this.bulletCount] = -1;
					this.bulletY[this.bulletCount] = this.actions[action].getKey();
					if (this.board.isSet(this.actions[action].getValue(1))) {
						this.bulletX[this.bulletCount] = action;
					}
					// keep the list sorted by key: find the insert position, then swap the new entry down
					int insertAt = this.bulletCount;
					int index = 0;
					for (;index < this.bulletCount; ++index) {
						if (this.bulletY[this.bulletCount] < this.bulletY[index]) {
							insertAt = index;
							break;
						}
					}
					int swap = insertAt;
					for (;swap < this.bulletCount; ++swap) {
						int key = this.bulletY[this.bulletCount];
						this.bulletY[this.bulletCount] = this.bulletY[swap];
						this.bulletY[swap] = key;
						int entry = this.bulletX[this.bulletCount];
						this.bulletX[this.bulletCount] = this.bulletX[swap];
						this.bulletX[swap] = entry;
					}
					this.bulletCount += 1;
				}
			}
			// A category with no entries goes straight back to category selection.
			if (this.bulletCount == 0) {
				this.stateMachine.push(9729);
				return;
			} else {
				// flags[84] is the page count, rounded up; flags[82] is the number of rows on the
				// current page. Example: 16 entries give 3 pages, the last with 2 rows.
				this.flags[84] = this.bulletCount / 7;
				if (this.bulletCount % 7 != 0) {
					this.flags[84] += 1;
				}
				this.flags[81] = 0;
				this.flags[83] = 0;
				this.flags[82] = 7;
				if (this.flags[83] == this.flags[84] - 1 && this.bulletCount % 7 != 0) {
					this.flags[82] = this.bulletCount % 7;
				}
				this.stateMachine.push(9732);
			}
		}
		if (event == 9732) {
			if (this.state[19] == 17) {
				this.flags[81] = 0;
				this.flags[82] = 5;
				this.flags[83] = 0;
				this.flags[84] = 5;
				this.stateMachine.push(9729);
				this.cachedWidth = 271;
				return;
			}
			if (this.state[19] == 12) {
				// Row movement wraps within the current page's row count, not the full list.
				this.flags[81] += this.flags[82] - 1;
				this.flags[81] %= this.flags[82];
				this.cachedWidth = 276;
			}
			if (this.state[19] == 15) {
				this.flags[81] += 1;
				this.flags[81] %= this.flags[82];
				this.cachedWidth = 276;
			}
			if (this.state[19] == 13) {
				// A page change resets the row to 0 and recomputes the row count, because the last
				// page may be short.
				this.flags[83] += this.flags[84] - 1;
				this.flags[83] %= this.flags[84];
				this.flags[81] = 0;
				this.flags[82] = 7;
				if (this.flags[83] == this.flags[84] - 1 && this.bulletCount % 7 != 0) {
					this.flags[82] = this.bulletCount % 7;
				}
				this.cachedWidth = 276;
			}
			if (this.state[19] == 14) {
				this.flags[83] += 1;
				this.flags[83] %= this.flags[84];
				this.flags[81] = 0;
				this.flags[82] = 7;
				if (this.flags[83] == this.flags[84] - 1 && this.bulletCount % 7 != 0) {
					this.flags[82] = this.bulletCount % 7;
				}
				this.cachedWidth = 276;
			}
			if (this.state[19] == 16) {
				// The selected index is the row plus page times 7, matching how paintMailPanel
				// lays out the list.
				this.flags[86] = this.flags[81] + this.flags[83] * 7;
				if (this.bulletX[this.flags[86]] != -1) {
					this.stateMachine.push(9734);
					return;
				}
			}
			// move_DOWN is the mode paintMailPanel uses for the entry list.
			this.pushEvent(6402);
			this.stateMachine.push(9732);
		}
		// Empty texts[4] and texts[5] get defaults before being copied into texts[0] and texts[1].
		if (event == 9734) {
			this.animTimers.clear();
			int entry = this.bulletX[this.flags[86]];
			this.state[88] = 1;
			this.state[151] = 1;
			if (this.texts[4] == null || this.texts[4].equals("")) {
				this.texts[4] = "4445";
			}
			if (this.texts[5] == null || this.texts[5].equals("")) {
				this.texts[5] = "444";
			}
			this.texts[0] = new String(this.texts[4]);
			this.texts[1] = new String(this.texts[5]);
			int category = this.actions[entry].getValue(2);
			int subIndex = this.actions[entry].getValue(3);
			this.state[179] = this.actions[entry].getValue(1);
			int lowestBit = this.findLowestBit(this.actions[entry].getValue(11), this.actions[entry].getValue(0));
			// state[62] is left unchanged when no bit is found.
			if (lowestBit >= 0) {
				this.state[62] = lowestBit;
			}
			this.selectAction(category - 1);
			this.state[71] = 0;
			this.state[27] = 1;
			this.pageD.openRecord(category, subIndex);
			this.pageD.select(this.state[36]);
			this.writeLog(this.pageD, 1);
			// state[86] stores 9735, the event that clears the flags set here and returns to the
			// list.
			this.state[86] = 9735;
			this.state[87] = 4096;
			this.state[85] = 9728;
			if (this.pageD.exists()) {
				this.writeLog(this.pageD, 2);
				this.stateMachine.push(1282);
				this.startWipe(1, 16777215, 2);
			} else {
				this.writeLog(this.pageD, 1);
				this.attach(this.pageD, 1282);
				this.leaveMenu(9987, 768);
			}
		}
		// This undoes state[88] and state[151], which were set when the entry opened.
		if (event == 9735) {
			this.state[88] = 0;
			this.state[151] = 0;
			this.cachedLen = 256;
			this.setChannel(5, -1);
			this.stateMachine.push(9732);
		}
		if (event == 9733) {
			this.stateMachine.push(2055);
			return;
		}
	}
	private void paintMailPanel(Graphics graphics, int mode) {
		this.renderFrame(graphics, 12, 16);
		int marginY = 20 - this.state[22];
		int column = 0;
		int row = 0;
		this.fillBackground(graphics, 16777215, 2);
		this.painter.applyColor(graphics, 16773549);
		this.fillRect(graphics, 7, 32, 226, 196, 1, 20);
		this.drawOrbits(graphics, 1);
		if (mode == move_UP) {
			this.state[65] = 7;
			this.state[67] = 7;
			this.drawImage(graphics, this.lookupImage(this.state[65], 1), 100, 100, 1, 20);
		}
		this.fillOutside(graphics, 5, 30, 231, 201, 16777215);
		this.drawFrame(graphics, 1, 29, 238, 202, 16746990);
		this.painter.applyColor(graphics, 5343487);
		this.fillRect(graphics, 0, 0, 240, 25, 1, 20);
		this.painter.applyColor(graphics, 16744703);
		this.fillRect(graphics, 0, 3, 240, 19, 1, 20);
		if (mode == move_UP) {
			this.painter.applyColor(graphics, 5963811);
			this.drawLabel(graphics, this.labels[99], 6, 13, 1, 6);
			int category = 0;
			for (;category < this.flags[80]; ++category) {
				int itemX = UiConstants.xPositions[category];
				int itemY = UiConstants.yPositions[category];
				if (category == this.flags[79]) {
					this.drawArrow(graphics, itemX - 8 - 7, itemY, 16723326, 3, 1, 6);
				}
				this.drawImage(graphics, this.images[11 + category], itemX + 0 - 8, itemY, 1, 6);
				this.painter.applyColor(graphics, 0);
				this.drawLabel(graphics, this.labels[102 + category], itemX + 38 - 15, itemY, 1, 6);
			}
			this.drawLabelPlate(graphics, 0, 194, 130, 16723326, 5853695);
			this.painter.applyColor(graphics, 16777215);
			this.drawLabel(graphics, this.labels[101], 45, 207, 1, 3);
			this.drawLabel(graphics, String.valueOf(this.labels[4]) + this.flags[85] + this.labels[109], 124, 207, 1, 10);
		}
		if (mode == move_DOWN) {
			this.painter.applyColor(graphics, 5963811);
			this.drawLabel(graphics, this.labels[100], 6, 13, 1, 6);
			// The page number is shown 1-based over the page count flags[84].
			this.drawLabel(graphics, String.valueOf(this.labels[192]) + (this.flags[83] + 1) + this.labels[409] + this.flags[84] + this.labels[193], 230, 13, 1, 10);
			this.painter.applyColor(graphics, 0);
			this.drawLabel(graphics, this.labels[110], 24 - this.state[21], 46, 1, 6);
			this.drawLabel(graphics, this.labels[102 + this.flags[79]], 24, 46, 1, 6);
			this.painter.applyColor(graphics, 16544788);
			this.fillRect(graphics, 28, 58, 186, 3, 1, 20);
			this.drawImage(graphics, this.images[11 + this.flags[79]], 170, 38, 1, 20);
			int lineX = 36;
			int lineY = 76;
			int line = 0;
			for (;line < this.flags[82]; ++line) {
				// Row index matches the selection formula used when an entry is confirmed.
				int entry = this.bulletX[line + this.flags[83] * 7];
				this.painter.applyColor(graphics, 0);
				if (entry == -1) {
					this.drawLabel(graphics, this.labels[108], lineX, lineY, 1, 6);
				} else {
					this.drawLabel(graphics, Phrases.phrases[entry], lineX, lineY, 1, 6);
				}
				if (this.flags[81] == line) {
					this.drawArrow(graphics, 18, lineY, 16723326, 3, 1, 6);
				}
				lineY += 22;
			}
		}
		if (mode == move_LEFT) {
			this.painter.applyColor(graphics, 5963811);
			this.drawLabel(graphics, this.labels[14], 6, 13, 1, 6);
		}
	}
	public void applyAudioState() {
		// applyState is only called while the switch is active: it is enabled before applying true
		// and disabled after applying false.
		if (this.state[33] == 1) {
			SoundSwitch.setActive(true);
			SoundSwitch.applyState(true);
		} else {
			SoundSwitch.applyState(false);
			SoundSwitch.setActive(false);
		}
		this.paletteIndex = 0;
	}
	public void tickAudioState() {
		// applyAudioState resets paletteIndex to 0 and the tick then adds 1, so the state is reapplied
		// every 10 ticks. Example: paletteIndex 10 triggers it, then counting restarts at 1.
		if (this.paletteIndex % 10 == 0) {
			this.applyAudioState();
		}
		this.paletteIndex += 1;
	}
	public void toggleAudio() {
		this.state[33] ^= 1;
		if (this.state[33] == 1) {
			SoundSwitch.setActive(true);
			SoundSwitch.applyState(true);
		} else {
			SoundSwitch.applyState(false);
			SoundSwitch.setActive(false);
		}
	}
	public void toggleMusic() {
		this.state[34] ^= 1;
		if (this.state[34] == 1) {
			this.painter.setMode(5);
		} else {
			this.painter.setMode(0);
		}
	}
	public void playEffect(int effect) {
		// Vibration follows state[34], the same flag toggleMusic flips.
		if (this.state[34] == 1) {
			SoundPlayer.vibrate(300);
		}
	}
	private void paintList(Graphics graphics, int mode) {
		if (mode == 2816) {
			this.painter.applyColor(graphics, 16746990);
			int line = 0;
			for (;line < 3; ++line) {
				// Draws up to 3 lines of entry flags[46] and stops at the first null line.
				String text = this.animTimers.getEntry(this.flags[46], line);
				if (text == null) {
					return;
				}
				this.drawLine(graphics, text, line, 16746990);
			}
		}
	}
	public boolean loadMailData() {
		DataInputStream stream = null;
		try {
			// Format: an int row count, then 23 values per row. The counter menuCount is zeroed
			// on any read error, so callers must not trust menuValues then.
			stream = StreamUtil.openResource("/mailParam.dat");
			this.menuCount = stream.readInt();
			this.menuValues = new int[this.menuCount][23];
			int row = 0;
			for (;row < this.menuCount; ++row) {
				int column = 0;
				for (;column < 23; ++column) {
					// column 21 is stored as an int, all others as shorts
					if (column != 21) {
						// readShort sign-extends, so stored values above 32767 come back negative.
						this.menuValues[row][column] = stream.readShort();
					} else {
						this.menuValues[row][column] = stream.readInt();
					}
				}
			}
			StreamUtil.close(stream);
			stream = null;
		} catch (Exception e) {
			this.menuCount = 0;
			StreamUtil.close(stream);
			stream = null;
			return false;
		}
		try {
			stream = StreamUtil.openResource("/mailText.dat");
			// The first int is read and discarded; the second gives the number of UTF strings.
			stream.readInt();
			this.subCount = stream.readInt();
			this.subLabels = new String[this.subCount];
			int word = 0;
			for (;word < this.subCount; ++word) {
				this.subLabels[word] = stream.readUTF();
				System.out.println("mailWord[" + word + "]" + this.subLabels[word]);
			}
			StreamUtil.close(stream);
			stream = null;
		} catch (Exception e) {
			// A failure here still leaves the mailParam.dat data loaded; true is returned only
			// when both files parse.
			this.subCount = 0;
			StreamUtil.close(stream);
			stream = null;
			return false;
		}
		return true;
	}
}
