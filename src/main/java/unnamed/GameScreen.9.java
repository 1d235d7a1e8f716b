package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends Scene implements Drawable, MenuLayout,
		Drawable2 {
	public int scrollX;

	private void advanceState(int code_) {
		// counters[8] is a frame counter wrapping 0..255. drawScreen derives the marker bounce from
		// it.
		counters[8]++;
		counters[8] &= 0xff;
		if (code_ == 2048) {
			releaseResources();
			loadImage(0, 1);
			cachedLen = 256;
			clearFlags(0, 13);
			pushEvent(769);
			flags[12] = 0;
			if (getCompletionPercent() == 100) {
				flags[12] = 1;
			}
			flags[3] = 86 - 16;
			flags[4] = -1;
			flags[2] = 0;

			initOrbits();

			stateMachine.push(2049);
			applyDelay(10);
			setChannel(-1, -1);

			state[88] = 0;
			flags[0] = -1;

		}
		// The blocks run in order on one code_, so 2054, 2055 and 2052 reassign code_ to reach the
		// later blocks in the same call. Reordering the blocks would break that.
		if (code_ == 2054) {

			loadImage(0, 1);
			cachedLen = 256;
			setChannel(10 + 0, 8 + 0);
			code_ = 2052;
			state[88] = 0;
		}
		if (code_ == 2055) {
			releaseResources();
			loadImage(0, 1);
			cachedLen = 256;
			clearFlags(0, 13);
			flags[12] = 0;
			if (getCompletionPercent() == 100) {
				flags[12] = 1;
			}

			initOrbits();
			flags[3] = 150 - 8;
			flags[4] = 148 - 0;

			flags[0] = -2;// move to end, so we will select the last item

			closeMenu();
			code_ = 2052;

			state[88] = 0;
		}
		if (code_ == 2049) {
			updateOrbits();

			if (state[19] == 16) {
				cachedWidth = 272;
				stateMachine.push(2050);
				pushEvent(769);
			}

			if (state[19] != 16) {
				// flags[2] cycles 0..19 and the label shows while it is below 12, so it is visible
				// 12 frames of every 20.
				flags[2]++;
				flags[2] %= 20;
				stateMachine.push(2049);
				pushEvent(769);
			}
		}

		if (code_ == 2050) {
			updateOrbits();

			// flags[3] starts at 70 and moves 16 per frame: 70, 86 ... 134, 150, clamped to 142.
			// That is 5 frames, or one when state[19] is 16.
			flags[3] += 16;
			if (state[19] == 16)// skip animation
			{
				flags[3] = 150 - 8;
			}
			if (flags[3] >= 150 - 8) {
				flags[3] = 150 - 8;
				flags[4] = 148 - 6;
				stateMachine.push(2051);

				pushEvent(769);
			} else {
				stateMachine.push(2050);
				pushEvent(769);
			}
		}

		if (code_ == 2051) {
			updateOrbits();
			// From 142, 2 per frame reaches 148 after 3 frames.
			flags[4] += 2;

			if (flags[4] >= 148) {
				flags[4] = 148;
				stateMachine.push(2052);
				pushEvent(769);

			} else {
				stateMachine.push(2051);
				pushEvent(769);
			}
		}

		if (code_ == 2052) {

			boolean found = false;
			for (int i = 0; i < actions.length; i++) {
				if (board.isSet(actions[i].getValue(1))) {
					found = true;
					break;
				}
			}

			flags[7] = 0;
			// Option 1 is listed only when state[8] is nonzero, and option 3 only when some
			// action's flag is set. With neither, flags[8..9] hold 0 and 2, and flags[7] is 2.
			for (int i = 0; i < 4; i++) {

				if ((state[8] != 0 || i != 1) && (found || i != 3)) {
					flags[8 + flags[7]] = i;// menu options
					flags[7]++;
				}
			}

			if (flags[0] == -1) {
				flags[0] = state[8] == 1 ? 1 : 0;
			}
			// -2 selects the last option, and -1 selects option 1 when state[8] is 1, otherwise
			// option 0.
			if (flags[0] == -2) {
				flags[0] = flags[7] - 1;
			}
			flags[5] = 0;
			flags[6] = 2;

			setChannel(10 + 0, 8 + 0);
			pushEvent(770);
			closeMenu();

			// Switching to 2053 here runs the first selection frame at once, without waiting for
			// another pop.
			code_ = 2053;

		}
		if (code_ == 2053) {

			updateOrbits();

			// The step flips past the bounds, so flags[5] swings through -2, 0, 2, 4.
			flags[5] += flags[6];
			if (flags[5] > 2) {
				flags[6] = -2;
			}
			if (flags[5] < 0) {
				flags[6] = 2;

			}
			if (state[19] == 17) {
				stateMachine.push(6147);
				return;
			}

			if (state[19] == 18) {
				cachedWidth = 272;
				openMenu();
				stateMachine.push(2048);
				stateMachine.push(2304);
				startWipe(1, 16723326, 2);

				return;
			}
			if (state[19] == 12) {
				cachedWidth = 276;
				// Adding count-1 instead of subtracting 1 keeps the value non-negative for the
				// modulo. With 3 items, 0 becomes 2.
				flags[0] += flags[7] - 1;
				flags[0] %= flags[7];

				stateMachine.push(2053);
				pushEvent(770);
				return;
			}
			if (state[19] == 15) {
				cachedWidth = 276;
				flags[0]++;
				flags[0] %= flags[7];
				stateMachine.push(2053);
				pushEvent(770);
				return;
			}
			if (state[19] == 16) {
				cachedWidth = 272;
				openMenu();
				int new_page = flags[8 + flags[0]];
				if (new_page == 0) {
					stateMachine.push(2560);
					startWipe(0, 0x00FFFFFF, 2);
					return;
				}

				if (new_page == 1) {
					startSelection(0, 2);
					stateMachine.push(2056);
					return;
				}

				if (new_page == 2) {
					stateMachine.push(2054);
					stateMachine.push(8704);

					return;
				}

				if (new_page == 3) {
					stateMachine.push(9728);
					return;
				}

			}

			stateMachine.push(2053);
			pushEvent(770);
		}
		if (code_ == 2056) {

			if (updateMenuState()) {
				// When flags[181] is 2, nothing is pushed.
				if (flags[181] != 2) {
					stateMachine.push(2054);
					pushEvent(770);
				}
			} else {
				stateMachine.push(2056);
			}
			return;
		}

	}

	private void drawMenu(Graphics g, int stackState_) {

		// draw menu page
		int side = 2;
		fillBackground(g, 0x00FFFFFF, 2);

		drawOrbits(g, 1);
		int frame = 2;
		int frame2 = 3;
		if (flags[12] == 1) {
			frame2 = 5;
		}
		if (stackState_ != 769) {
			drawImage(g, loadImage(0, 1), 120, 96, 1, 3);
		}

		drawImage(g, loadImage(0, frame), flags[3], 90, 1, 20);
		// flags[4] is -1 after 2048, which hides this image until 2050 places it.
		if (flags[4] > 0) {
			drawImage(g, loadImage(0, frame2), flags[4], 90, 1, 20);
		}
		drawImage(g, loadImage(0, 0), 120, 60, 1, 3);
		painter.applyColor(g, 0); // black
		fillRect(g, 0, 0, 240, 15, 1, 0x14); // top bar
		fillRect(g, 0, 240, 240, 262 - 236, 1, 0x24); // bottom bar
		painter.applyColor(g, 0x003b3b3b); // grey
		fillRect(g, 0, 7, 240, 3, 1, 0x14); // top stripe
		fillRect(g, 0, 224, 240, 4, 1, 0x24); // bottom stripe
		fillRect(g, 0, 235, 240, 2, 1, 0x24); // second bottom stripe
		drawImage(g, loadImage(0, 6), 120, 230, 1, 0x21);
		if (stackState_ == 769) {
			// blinking label during the intro animation
			if (flags[2] < 12) {
				painter.applyColor(g, 16723326);
				drawLabel(g, labels[11], 120 - 3, 171, 1, 3);
			}
			return;
		}
		// menu entries, centred vertically
		int BUTTON_HEIGHT = 21;
		int BUTTON_OFFSET = BUTTON_HEIGHT / 2;
		// The block of entries is centred on y=157. With 3 entries the top is 157-31=126, and
		// labels sit at 136, 157 and 178.
		int MENU_ACTION_TOP = 157 - BUTTON_HEIGHT * flags[7] / 2;
		for (int i = 0; i < flags[7]; i++) {

			int textWidth = 0;
			int y = MENU_ACTION_TOP + (i * BUTTON_HEIGHT) + BUTTON_OFFSET;

			// Display the selected action and unselected
			if (i == flags[0]) {
				painter.applyColor(g, 16746990);
				fillRect(g, 60, y - 1, 255, 2 + 1, 1, 0x00000003);
				painter.applyColor(g, 16723326);
			} else {
				painter.applyColor(g, 8947848);

			}
			// and draw the action
			int frameId = flags[8 + i];
			drawLabel(g, labels[frameId + 12], 117 + 3, y - 1, 1, 0x00000003);

		}
	}

	public void initOrbits() {
		clearOrbits();
		for (int i = 0; i < 4; i++) {// prepare orbits
			setOrbitMotion(i, 3, i * 21, (i + 3) * 3 + 2, (i + 1) * 7,
					(6 - i) * 4 + 2);
			setOrbitColors(i, 16755370, 16564131, 16505231);
		}
		setOrbit(0, 214, 0, 100, 100);
		setOrbit(1, 26, 12, 68, 68);
		setOrbit(2, 8, 234, 90, 90);
		setOrbit(3, 226, 230, 60, 60);
	}

	public void updateOrbits() {
		stepOrbits();
	}

	public void clearOrbits() {
		// Only the live 48 values are cleared. The two saved copies at 48..143 are kept.
		for (int i = 0; i < 48; i++) {
			palette[i] = 0;
		}
	}

	public void setOrbitPosition(int index, int x, int y) {
		int i = index * 12;
		// index*12 is computed before the check but used only after it, so indexes outside 0..3
		// are ignored.
		if (index < 0 || index >= 4) {
			return;
		}
		palette[1 + i] = x;
		palette[2 + i] = y;
	}

	public int getOrbitX(int index) {
		int i = index * 12;
		if (index < 0 || index >= 4) {
			return 0;
		}
		return palette[1 + i];
	}

	public int getOrbitY(int index) {
		int i = index * 12;
		if (index < 0 || index >= 4) {
			return 0;
		}
		return palette[2 + i];
	}

	public void setOrbit(int index, int x, int y, int sx, int sy) {
		int i = index * 12;
		if (index < 0 || index >= 4) {
			return;
		}
		palette[1 + i] = x;
		palette[2 + i] = y;
		palette[3 + i] = sx;
		palette[4 + i] = sy;
	}

	public void setOrbitMotion(int index, int type, int angle,
			int angleSpeed, int sizeAngle, int sizeSpeed) {
		int i = index * 12;
		if (index < 0 || index >= 4) {
			return;
		}
		palette[0 + i] = type;
		palette[5 + i] = angle;
		palette[6 + i] = angleSpeed;
		palette[7 + i] = sizeAngle;
		palette[8 + i] = sizeSpeed;
	}

	public void setOrbitColors(int index, int colorOuter, int colorMid,
			int colorInner) {
		int i = index * 12;
		if (index < 0 || index >= 4) {
			return;
		}
		palette[9 + i] = colorOuter;
		palette[10 + i] = colorMid;
		palette[11 + i] = colorInner;
	}

	public void stepOrbits() {
		for (int i = 0; i < 4; i++) {
			int j = i * 12;
			palette[5 + j] += palette[6 + j];
			palette[5 + j] %= 360;
			if (palette[5 + j] < 0) {
				palette[5 + j] = 360 - palette[5 + j];
			}
			palette[7 + j] += palette[8 + j];
			palette[7 + j] %= 360;
			if (palette[7 + j] < 0) {
				palette[7 + j] = 360 - palette[7 + j];
			}
		}
	}

	public void drawOrbits(Graphics g, int side) {
		int i;
		int x;
		int y;
		int w;
		int h;
		int w2;
		int h2;
		int ox;
		int oy;

		for (i = 0; i < 4; i++) {
			int j = i * 12;
			int sizeScale = 100;
			x = palette[1 + j];
			y = palette[2 + j];
			w = palette[3 + j];
			h = palette[4 + j];

			if (palette[0 + j] == 0) {
				continue;
			}
			// bit 2: pulsing size
			if (((palette[0 + j] & 0x02) == 0x02)) {
				// sizeAngle 0..359 becomes |a-180|, so 0..180. Divided by 8 that gives 0..22, a
				// scale of 100..122 percent.
				int sizeAngle = palette[7 + j] % 360;

				if (sizeAngle < 0) {
					sizeAngle = -sizeAngle;
				}
				sizeAngle -= 180;
				if (sizeAngle < 0) {
					sizeAngle = -sizeAngle;
				}
				sizeScale = sizeAngle / 8;
				sizeScale += 100;
			}
			w = w * sizeScale / 100;
			h = h * sizeScale / 100;
			// Rings shrink by a third each. At w=100 the diameters are 100, 67 and 34.
			w2 = w / 3;
			h2 = h / 3;
			ox = 0;
			oy = 0;

			// bit 1: inner circles move around the centre
			if ((palette[0 + j] & 0x01) == 0x01) {
				int cx = cosOf(palette[5 + j]);
				int sy = sinOf(palette[5 + j]);
				ox = cx * w2 / 4096 / 2 / 2;
				oy = sy * h2 / 4096 / 2 / 2;
			}

			painter.applyColor(g, palette[9 + j]);
			fillArc(g, x, y, w, h, 0, 360, side, 0x00000003);

			// The offset is added twice, so the middle and inner rings sit progressively further
			// off-centre along the angle.
			x += ox;
			y += oy;

			painter.applyColor(g, palette[10 + j]);
			fillArc(g, x, y, w - w2, h - h2, 0, 360, side, 0x00000003);

			x += ox;
			y += oy;

			painter.applyColor(g, palette[11 + j]);
			fillArc(g, x, y, w - w2 * 2, h - h2 * 2, 0, 360, side,
					0x00000003);

		}

	}

	public void shiftOrbitFrames() {
		// Copying from the highest slot down moves copy 1 to 2 before copy 0 overwrites 1.
		for (int i = 2; i > 0; i--) {
			int n = 48;
			for (int j = 0; j < 48; j++) {
				palette[n * i + j] = palette[n * (i - 1) + j];
			}
		}
	}

	public void restoreOrbitFrame() {
		int n;

		// Copies the saved values at 48..143 down to 0..95.
		for (n = 0; n < 96; n++) {
			palette[n] = palette[48 + n];
		}
	}

	public void resetEffects2() {
		for (int i = 0; i < 4; i++) {
			effectStateA[0 + i * 4] = 0;
			// Random start timers stagger the four effects.
			effectStateA[3 + i * 4] = GameState.nextRandom(5);
		}
	}

	public void updateEffects(int x, int y, int rangeX, int rangeY) {
		for (int i = 0; i < 4; i++) {
			effectStateA[3 + i * 4]--;
			if (effectStateA[3 + i * 4] < 0) {
				int kind = effectStateA[0 + i * 4];

				// A new position is taken only when the effect is back at kind 0, so a sequence
				// stays in one place.
				if (kind == 0) {
					effectStateA[1 + i * 4] = x + getCharWidth(rangeX);
					effectStateA[2 + i * 4] = y + getCharWidth(rangeY);
				}
				// effectKinds holds two successor kinds for each kind 0..6, 14 entries in all. The
				// next kind is picked from the current kind's pair.
				effectStateA[0 + i * 4] = effectKinds[kind * 2
						+ GameState.nextRandom(2)];

				// A timer of 0 makes the effect advance again on the next call. Only the first
				// countdown is random.
				effectStateA[3 + i * 4] = 0;
			}
		}
	}

	public void drawEffects(final Graphics g, int side) {
		for (int i = 0; i < 4; i++) {
			Image img = null;
			switch (effectStateA[0 + i * 4]) {
			case 1:
			case 4:
				img = images[18];
				break;
			case 2:
			case 5:
				img = images[19];
				break;
			case 3:
			case 6:
				img = images[20];
				break;
			default:
				break;
			}
			if (img != null) {
				drawImage(g, img, effectStateA[1 + i * 4], effectStateA[2 + i * 4],
						side, 3);
			}
			// Kinds 4..6 also get an outline the size of their image. These kinds always map to an
			// image in the switch above.
			if (effectStateA[0 + i * 4] >= 4) {
				painter.applyColor(g, 16777215);
				drawArc(g, effectStateA[1 + i * 4],
						effectStateA[2 + i * 4], img.getWidth(),
						img.getHeight(), 0, 360, side, 3);
			}
		}
	}

	private void processCommand(int stackState_) {
		counters[8]++;
		counters[8] &= 0xff;
		switch (stackState_) {
		case 3328:
			stateMachine.clear();
			clearFlags(15, 34);
			if (state[160] != 2)
				cachedWidth = 270;
			cachedLen = 265;
			if (state[160] != 2 && state[61] == 5) {
				cachedLen = 267;
			}
			// When state[160] is 2, the list in flags[23..] and its count in flags[20] keep their
			// previous values.
			if (state[160] != 2) {
				int yesList[] = { 1, 2, 4, 5, 6, 7 };

				for (int i = 0; i < yesList.length; i++) {
					flags[23 + i] = yesList[i];// menu options

				}
				flags[20] = yesList.length;
			}
			// This is the row count, rounded up. 6 items give 2 rows.
			flags[21] = flags[20] / 3;
			if (flags[20] % 3 != 0)
				flags[21]++;

			setHint(0);
			closeMenu();
			flags[15] = 0;
			flags[17] = -1;
			flags[16] = -1;
			pushEvent(1281);
			pushEvent(1283);
			state[54] = 0;
			state[2] = 1;

			// altSprites holds 12 entries, so flags[20] must not exceed 12.
			if (altSprites == null) {
				altSprites = new StageInfo[12];
			}

			for (int i = 0; i < flags[20]; i++) {
				if (flags[23 + i] == 0x00000009) {
					altSprites[i] = chooseAction(1, 9, 6);
				} else {
					altSprites[i] = chooseAction(0, flags[23 + i], state[61]);

				}
			}

		// Case 3328 has no break, so setup falls through to 3329 and then into 3331's input
		// handling in the same call.
		case 3329:
			setChannel(4, 13 + 1);
		case 3331:
			if (state[19] == 17) {
				cachedWidth = 272;
				stateMachine.push(3329);
				stateMachine.push(8705);
			} else if (state[19] == 18) {// back
				cachedWidth = 272;
				setChannel(5, -1);
				flags[18] = 1;
				startSelection(3328, 1);
				stateMachine.push(3332);
			} else if (flags[15] == 0) {
				pushEvent(1281);
				if (state[19] != 15 && state[19] != 16
						&& (state[20] & 0x400) != 1024) {
					pushEvent(1283);
					pushEvent(5381);
				} else {
					flags[15] = 1;
					flags[17] = 0;

					cachedWidth = 272;
					pushEvent(1282);
				}
				stateMachine.push(3331);
			}// first time highlighted
			else if (flags[15] > 0) {
				if (state[19] == 16) {
					openMenu();

					flags[16] = flags[17];
					cachedWidth = 272;
					state[62] = flags[23 + flags[16]];

					// Entry value 9 takes its own path, to 4610 with state[61] set to 6.
					if (flags[23 + flags[16]] == 9) {
						state[62] = 24;
						stateMachine.push(4610);
						state[61] = 6;
						startWipe(1, 16777215, 2);
					} else {
						pushEvent(3073);
						stateMachine.push(3584);
						startWipe(1, 16777215, 2);
					}
				} else {
					if (state[19] == 14) {
						cachedWidth = 276;
						flags[17]++;
						flags[17] %= flags[20];
					}
					if (state[19] == 13) {
						cachedWidth = 276;
						flags[17] += flags[20] - 1;
						flags[17] %= flags[20];
					}
					if (state[19] == 15) {
						cachedWidth = 276;
						// Moving past the end keeps the column parity. With 6 items, 5 becomes 7,
						// then 1.
						flags[17] += 2;
						if (flags[17] >= flags[20]) {
							flags[17] %= 2;
						}
						flags[17] %= flags[20];
					}
					if (state[19] == 12) {
						cachedWidth = 276;
						int col = flags[17];
						flags[17] -= 2;
						if (flags[17] < 0) {
							flags[17] = (flags[21] - 1) * 2 + col % 3;
							if (flags[17] >= flags[20]) {
								flags[17] -= 2;
							}
						}
					}
					System.out
							.println("reg[ INDEX_SELECT_CURSOR_POS ]==========="
									+ flags[17]);
					pushEvent(1281);
					pushEvent(1282);
					stateMachine.push(3331);
				}
			}
			break;
		case 3332:

			if (updateMenuState()) {
				stateMachine.push(3329);
			} else {
				stateMachine.push(3332);
			}
			break;
		default:
			break;
		}
	}

	public void updateScroll() {
		scrollX--;
		// The text scrolls left one pixel per call and restarts at the right edge.
		if (scrollX < 0) {
			scrollX = BaseCanvas.getWidth();
		}
	}

	private void drawScreen(final Graphics g, int stackState_) {

		if (stackState_ == 1281) {
			// actions in two columns
			int LABEL_WIDTH = state[22] + 8;
			int WIDTH_HALF = LABEL_WIDTH / 2;
			int MENU_WIDTH = state[21] * 6 - 10;
			int MENU_LEFT = 120 - 3 * MENU_WIDTH / 2;
			int MENU_TOP = 84 - flags[21] * LABEL_WIDTH / 2;
			final int cursor = flags[17];

			fillBackground(g, 0x00FFFFFF, 2);

			// This sets state[64] as a side effect of drawing.
			if (state[160] == 2) {
				state[64] = 2;
			} else {
				state[64] = 1;
			}
			drawTalkFrame(g);

			// flags[17] is -1 until the first input after 3328, so no highlight is drawn at first.
			if (flags[17] >= 0) {
				int itemX = MENU_LEFT + flags[17] % 2 * MENU_WIDTH;
				int itemY = MENU_TOP + flags[17] / 2 * LABEL_WIDTH;
				int x = itemX + MENU_WIDTH / 2;
				int y = itemY + WIDTH_HALF;
				painter.applyColor(g, 60928);
				fillRect(g, x + 38, y - 3, MENU_WIDTH - 4, LABEL_WIDTH - 1, 1,
						0x00000003);
			}

			for (int i = 0; i < flags[20]; i++) {
				// Items fill two columns, i%2 for the column and i/2 for the row.
				int itemX = MENU_LEFT + i % 2 * MENU_WIDTH;
				int itemY = MENU_TOP + i / 2 * LABEL_WIDTH;

				int x = itemX + MENU_WIDTH / 2;
				int y = itemY + WIDTH_HALF;

				String re = labels[25 + flags[23 + i]];

				int dx = 0;
				if (altSprites[i] != null && altSprites[i].getValue(13) != 0) {
					dx = state[21] / 2;
					// The appended wide space lengthens the label so the marker drawn after it has
					// room. dx shifts it to stay centred.
					re = new StringBuffer().append(re).append("\u3000")
							.toString();

				}

				drawBorderedText(g, re, x + dx + 38, y, 1, 0x00000003,
						5583616, 5583616);

				if (altSprites[i] != null && altSprites[i].getValue(13) != 0) {
					// bouncing marker next to the label
					int dy = counters[8] % 6 / 2 * 3;

					drawImage(g, images[24], x + painter.textWidth(re) / 2 - dx
							+ 40, y - dy, 1, 6);
				}

			}

			painter.applyColor(g, 5343487);
			fillRect(g, 0, 2, 240, 26, 1, 0x00000014);
			painter.applyColor(g, 16744703);
			fillRect(g, 0, 5, 240, 20, 1, 0x00000014);

			painter.applyColor(g, 5963811);
			drawLabel(g, labels[21], scrollX, 17, 1, 6);
			String t = new StringBuffer().append("\u3000")
					.append(labels[154 + state[61]]).toString();
			if (state[158] != 2) {
				t = new StringBuffer().append("\u3000")
						.append(labels[145 + state[61]]).toString();
			}
			drawLabel(g, t, scrollX, 17, 1, 10);
			drawDate(g, scrollX - painter.textWidth(t), 17, 1);
		} else if (stackState_ == 1282) {
			drawTextBox(g, 3, 168, 234, 70);
			painter.applyColor(g, 0x00FFFFFF);

			drawLine(g, labels[23], 0, 0x00FFFFFF);
			drawLine(g, labels[24], 1, 0x00FFFFFF);
		} else if (stackState_ == 1283) {
			drawTextBox(g, 3, 168, 234, 70);
			painter.applyColor(g, 0x00FFFFFF);

			drawLine(g, labels[23], 0, 0x00FFFFFF);
			drawLine(g, labels[24], 1, 0x00FFFFFF);
		}

		if (stackState_ == 1284) {
			int wx = 0;
			int wy = 0;
			int wz = 0;
			int LABEL_WIDTH = 15;
			int WIDTH_HALF = LABEL_WIDTH / 2;
			drawBounded(g, state[21] * 10, 240, state[22] * 3, 46);

			drawTextBox(g, 3, 168, 234, 70);
			painter.applyColor(g, 0x00FFFFFF);

			int title = 212;
			if (flags[176] == 2) {
				title = 213;
			}
			drawLabel(g, labels[title], 120, 180 + WIDTH_HALF, 1, 3);

			// two choices, the one in flags[18] highlighted
			int i = 163;
			int box = 1;
			int idx = 0;
			// This draws labels 163 and 164 and highlights the one whose position equals
			// flags[18]. The back key sets flags[18] to 1.
			while (i <= 164) {
				if (idx == flags[18]) {
					drawStyledText(g, labels[i], 120, 180 + box * LABEL_WIDTH
							+ WIDTH_HALF, 0, 16764125, 1, 3);
				} else {
					painter.applyColor(g, 0x00FFFFFF);
					drawLabel(g, labels[i], 120, 180 + box * LABEL_WIDTH
							+ WIDTH_HALF, 1, 3);
				}
				i++;
				box++;
				idx++;
			}

		}

	}

}
