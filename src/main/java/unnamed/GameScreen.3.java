package unnamed;
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public class GameScreen extends Scene implements Drawable, MenuLayout, Drawable2 {
	
	private void loadChunk(int code) {
		DataInputStream reader = null;
		try {
			if (state[38] == 1 && bones != null) {
				while (lastZ < itemCount) {
					currentReader = new SaveFile();
					currentReader.openSlot(iconIndexes[lastZ] & 0xffff);
					currentReader.select(state[36]);
					bones[lastZ] = null;
					if (!currentReader.exists()) {
						saveProgress(currentReader);
						writeLog(currentReader, 1);
						setup(currentReader, 1282);
						leaveMenu(9987, 768);
						return;
					} else {
						reader = currentReader.openStream(true);
						// [2] Chunk Desc.
						reader.read();
						for (int j = 0; j < ((iconIndexes[lastZ] >> 16) & 0xffff); j++) {
							StreamUtil.skip(reader, reader.readUnsignedShort());
						}

						// [3] Data
						int c3 = reader.readUnsignedShort();
						bones[lastZ] = new StreamDrainer(reader, c3);
						StreamUtil.close(reader);
						reader = null;
						currentReader = null;
						System.gc();

						lastZ++;
						continue;
					}
				}
			}
		} catch (BrokenDataException e) {
			StreamUtil.close(reader);
			saveProgress(currentReader);
			writeLog(currentReader, 1);
			setup(currentReader, 1282);
			stateMachine.push(768);
			leaveMenu(9994, 9987);
			return;
		} catch (SecurityException e) {
			leaveMenu(9995, code);
			StreamUtil.close(reader);
			return;
		} catch (DataVersionException e) {
			StreamUtil.close(reader);
			saveProgress(currentReader);
			writeLog(currentReader, 1);
			setup(currentReader, 1282);
			stateMachine.push(768);
			leaveMenu(10000, 9987);
			return;
		} catch (Throwable t) {
			StreamUtil.close(reader);
			state[6]++;
			if (state[6] >= 10) {
				state[71] = 0;
				writeLog(pageD, 1);
				stateMachine.clear();
				leaveMenu(9996, 0x1803);
				return;
			}
			pause(1000L);
			stateMachine.push(1285);
			return;
		}
		if (state[86] != -1) {
			stateMachine.push(state[86]);
		}

		if (state[87] != -1) {
			stateMachine.push(state[87]);
		}
		state[86] = -1;
		state[87] = -1;
		state[85] = -1;

		applyDelay(500);
		return;
	}
	
	private void loadImages(int code) {
		byte[] buf = new byte[12288];
		DataInputStream r = null;
		System.gc();
		
		try {
			while (chapter < dialogCount) {
				currentReader = new SaveFile();
				currentReader.openWorld(dialogIds[chapter] & 0xffff);
				currentReader.select(state[36]);
				if (!currentReader.exists()) {
					saveProgress(currentReader);
					writeLog(currentReader, 1);
					setup(currentReader, 1282);
					leaveMenu(9987, 768);
					return;
				} else {
					r = currentReader.openStream(true);
					r.read();
					for (int j = 0; j < ((dialogIds[chapter] >> 16) & 0xffff); j++) {
						StreamUtil.skip(r, r.readUnsignedShort());
					}

					// [3] Data
					int c = r.readUnsignedShort();
					if (baseOffset + chapter < state[29]) {
						animations[(baseOffset + chapter)] = new ByteChunk(r, c);
					} else {
						// Read data to buffer first
						StreamUtil.readFully(r, buf, 0, c);
						// Put into images
						images2[(baseOffset + chapter)] = TextRenderer.createImage(buf, 0, c);
					}
					StreamUtil.close(r);
					r = null;
					currentReader = null;
					System.gc();
					chapter++;
					continue;
				}
			}

		} catch (BrokenDataException e) {
			StreamUtil.close(r);
			saveProgress(currentReader);
			writeLog(currentReader, 1);
			setup(currentReader, 1282);
			stateMachine.push(768);
			leaveMenu(9994, 9987);
			return;
		} catch (SecurityException e) {
			leaveMenu(9995, code);
			StreamUtil.close(r);
			return;
		} catch (DataVersionException e) {
			StreamUtil.close(r);
			saveProgress(currentReader);
			writeLog(currentReader, 1);
			setup(currentReader, 1282);
			stateMachine.push(768);
			leaveMenu(10000, 9987);
			return;
		} catch (Throwable t) {
			StreamUtil.close(r);
			state[6]++;
			if (state[6] >= 10) {
				state[71] = 0;
				writeLog(pageD, 1);
				stateMachine.clear();
				leaveMenu(9996, 0x1803);
				return;
			}
			pause(1000L);
			stateMachine.push(1287);
			return;
		}
		buf = null;
		stateMachine.push(1288);
		return;
	}
	private void loadFrames(int code) {
		DataInputStream reader = null;
		System.gc();
		
		try {
			while (animTimer < tickCount) {
				currentReader = new SaveFile();
				currentReader.openWorld(cache[animTimer] & 0xffff);
				currentReader.select(state[36]);
				if (!currentReader.exists()) {
					saveProgress(currentReader);
					writeLog(currentReader, 1);
					setup(currentReader, 1282);
					leaveMenu(9987, 768);
					return;
				} else {
					reader = currentReader.openStream(true);
					// [2] Chunk Desc.
					reader.read();
					for (int j = 0; j < ((cache[animTimer] >> 16) & 0xffff); j++) {
						StreamUtil.skip(reader, reader.readUnsignedShort());
					}

					// [3] Data
					reader.readUnsignedShort();

					// Build PackReader
					altFrames[actionCode + animTimer] = new PackReader(reader);

					StreamUtil.close(reader);
					reader = null;
					currentReader = null;
					System.gc();

					animTimer++;
					continue;
				}
			}
		} catch (BrokenDataException e) {
			StreamUtil.close(reader);
			saveProgress(currentReader);
			writeLog(currentReader, 1);
			setup(currentReader, 1282);
			stateMachine.push(768);
			leaveMenu(9994, 9987);
			return;
		} catch (SecurityException e) {
			leaveMenu(9995, code);
			StreamUtil.close(reader);
			return;
		} catch (DataVersionException e) {
			StreamUtil.close(reader);
			saveProgress(currentReader);
			writeLog(currentReader, 1);
			setup(currentReader, 1282);
			stateMachine.push(768);
			leaveMenu(10000, 9987);
			return;
		} catch (Throwable t) {
			StreamUtil.close(reader);
			state[6]++;
			if (state[6] >= 10) {
				state[71] = 0;
				writeLog(pageD, 1);
				stateMachine.clear();
				leaveMenu(9996, 0x1803);
				return;
			}
			pause(1000L);
			stateMachine.push(1289);
			return;
		}
		
		stateMachine.push(1284);
	}
	
	private synchronized void releaseResources() {
		animTimers.clear();
		resetPlayback();
		clearImageCache();
		if (bones != null) {
			for (int i = bones.length - 1; i >= 0; i--) {
				bones[i] = null;
			}
			bones = null;
		}
		if (altFrames != null) {
			for (int i = altFrames.length - 1; i >= 0; i--) {
				altFrames[i] = null;
			}
			altFrames = null;
		}
		iconIndexes = null;
		cache = null;
		dialogIds = null;
		if (images2 != null) {
			if (state[29] > images2.length) {
				state[29] = images2.length;
			}
			for (int i = state[29] - 1; i >= 0; i--) {
				images2[i] = null;
			}
			for (int i = images2.length - 1; i >= 0; i--) {
				images2[i] = null;
			}
			images2 = null;
		}
		if (animations != null) {
			for (int i = animations.length - 1; i >= 0; i--) {
				if (animations[i] != null) {
					animations[i].clear();
				}
				animations[i] = null;
			}
			animations = null;
		}
		System.gc();
	}

	private void handleAction(int action) {
		switch (action) {
		case 3584: {
			state[54] = 0;
			state[63] = -1;
			
			// Try to find a matching action first
			sprite = chooseAction(0, state[62], state[61]);
			if (sprite != null) {
				state[179] = sprite.getValue(1);
				int act = sprite.getValue(2) - 1;
				state[135+act]++;
				selectAction(act);
				stateMachine.push(4352);
				break;
			} else {
				// Otherwise fall back to a weighted random pick
				int spare = pickActionIndex();
				if (spare < 0) {
					stateMachine.push(3841);
					break;
				}
				selectAction(spare);
				adjustValue(spare, 1, 0);
				state[135+spare]++;
				stateMachine.push(3840);
				break;
			}
		}
		case 3587: {
			if (state[60] >= 20) {
				stateMachine.push(2048);
				break;
			}
			

			state[54] = 0;
			
			if(state[174]!=99)
			{
				if(state[61]<7)
					state[61]=state[174];
				state[174]=99;
			}
			else
				state[61]++;
			
			if (state[158] == 0) {
				if(state[61]<=0)
				{
					refreshItemInfo();
					stateMachine.push(4608);
				}
				else if (state[61] == 1) {
					stateMachine.push(4609);
				}
				else if (state[61] >7) {
					stateMachine.push(4864);
				} else if (state[61] > 6) {
					handleCommand(4611);
				} else if (state[61] == 6) { 
					if (state[160] != 2) {
						stateMachine.push(4610);
					} else {
						handleCommand(4611);
					}
				} else {
					stateMachine.push(3328);
				}
			} else if (state[158] == 1) {
				state[61] =(state[61]==4)?state[61]+1:state[61];
				if(state[61] == 1)
				{
					stateMachine.push(4609);
				}
				else if (state[61] > 7) {
					stateMachine.push(4864);
				} else if (state[61] > 6) {
					handleCommand(4611);
				} else if (state[61] == 6) {
					if (state[160] != 2) {
						stateMachine.push(4610);
					} else {
						handleCommand(4611);
					}
				} else {
					stateMachine.push(3328);
				}
			} else if (state[158] == 2) {
				if (state[61] == 1 || state[61] == 3 || state[61] == 5) {
					state[61]++;
				}
				if (state[61] > 7) {
					stateMachine.push(4864);
				} else if (state[61] >= 6) {
					handleCommand(4611);
				} else {
					state[54] = 0;
					state[63] = -1;
					sprite = chooseAction(1, state[62], state[61]);
					if (sprite != null) {
						state[179] = sprite.getValue(1);
						int act = sprite.getValue(2) - 1;
						state[135+act]++;
						selectAction(act);
						stateMachine.push(4352);
					} else {
						handleCommand(4614);
					}
				}
			}
			refreshAvailability();
			break;
		}
		}
	}

	private void selectAction(int act) {
		state[63] = act;
		state[65] = act;
		state[68] = 0;
	}
	
	private int pickActionIndex() {
		
		int c=state[62];
		if(state[160] != 2){
			if(c>=9)
				return -1;
		}
		else{
			c-=27;
			if(c>=6)
				return -1;
		}
		
		if(state[61]>=6)
			return -1;
		int type;
		if(state[158] != 2)
		{
			if(state[160] != 2)
				type=state[61]-2;
			else
				type=4;
		}
		else
		{
			if(state[61]==2)
				type=5;
			else
				type=6;
		}

		int[] rnd = {
		mapData[type][0][c], mapData[type][1][c],
		mapData[type][2][c], mapData[type][3][c],
		mapData[type][4][c], mapData[type][5][c]
		};
		// Five extra slots stay empty (-1)
		int total = rnd[0] + rnd[1] + rnd[2] + rnd[3] + rnd[4] + rnd[5] + 5;

		if (total <= 0) {
			// No weights at all
			return -1;
		}
		
		// Generate
		int[] weap = new int[total];
		int p = 0;
		for (int i = 0; i < weap.length; i++) {
			weap[i] = -1;
		}
		
		// Fill slots by weight
		for (int k = 0; k < 6; k++) {
			for (int i = 0; i < rnd[k]; i++, p++) {
				weap[p] = k;
			}
		}
		// Draw
		int col = weap[getCharWidth(total)];
		if(col != -1) {
			// check if this weapon is full
			int id = -1;
			for (int i = 0; i < actions.length; i++) {
				if (actions[i].getValue(2) - 1 == col) {
					id = i;
					break;
				}
			}
			if (id == -1) {
				return -1;
			}
			if (!bgSprite.isSet(actions[id].getValue(1))) {
				return -1;
			}
			if (frameTable[col][state[60]][0] <= state[61] && frameTable[col][state[60]][1] >= state[61]) {
				return col;
			}
			return -1;
		}
		return col;
	}
	
	private int pickWeightedIndex() {
		int c=state[61];
		
		int[] rnd = { 1, 1, 1, 1, 1, 1 };
		
		for (int i = 0; i < 6; i++) {
			// check if this weapon is full
			
			int id = -1;
			for (int j = 0; j < actions.length; j++) {
				if (actions[j].getValue(2) - 1 == i) {
					id = j;
					break;
				}
			}
			if (id == -1) {
				rnd[i] = 0;
			} else if (!bgSprite.isSet(actions[id].getValue(1))) {
				rnd[i] = 0;
				continue;
			} else {
				rnd[i] += state[95 + i] / 10;
			}
			
			if (frameTable[i][state[60]][0] > state[61] || frameTable[i][state[60]][1] < state[61]) {
				rnd[i] = 0;
				continue;
			} 
		}
		
		int total = rnd[0] + rnd[1] + rnd[2] + rnd[3] + rnd[4] + rnd[5];
		
		if (total <= 0) {
			// No weights at all
			return -1;
		}
		
		// Generate
		int[] weap = new int[total];
		int p = 0;
		for (int i = 0; i < weap.length; i++) {
			weap[i] = -1;
		}
		
		// Fill slots by weight
		for (int k = 0; k < 6; k++) {
			for (int i = 0; i < rnd[k]; i++, p++) {
				weap[p] = k;
			}
		}
		// Draw
		int col = weap[getCharWidth(total)];
		if(col==5)
			return -1;
		if(col != -1) {
			// check if this weapon is full
			int id = -1;
			for (int i = 0; i < actions.length; i++) {
				if (actions[i].getValue(2) - 1 == col) {
					id = i;
					break;
				}
			}
			if (id == -1) {
				return -1;
			}
			if (!bgSprite.isSet(actions[id].getValue(1))) {
				return -1;
			}
			if (frameTable[col][state[60]][0] <= state[61] && frameTable[col][state[60]][1] >= state[61]) {
				return col;
			}
			return -1;
		}
		return col;
	}
	
	private int getBucket(int type) {
		char[] delimiter={	};
		
		if(type>5)
			return 0;
		
		int value = state[95 + type];
		for (int i = 0; i < 7; i++) {
			if (value < delimiter[type * 8 + i + 1]) {
				return i;
			}
		}
		return 7;
	}
	
	private void adjustValue(int weapon, int nows, int style) {
		// Update value, clamped to 0..100
		state[95 + weapon] += nows;
		if (state[95 + weapon] > 100) {
			state[95 + weapon] = 100;
		}
		if (state[95 + weapon] < 0) {
			state[95 + weapon] = 0;
		}
	}

	private int findLowestBit(int n, int type) {
		for (int i = 0; i < 24; i++) {
			if( ((n >> i) & 0x01) == 0x01){
				if(type!=0)
					i+=27;
				return i;
				}
		}
		return -1;
	}
	
	private StageInfo chooseAction(int type, int stage, int slot) {
		slot+=0;
		int chap = state[60];
		Vector sel = new Vector(actions.length);
		for (int i = 0; i < actions.length; i++) {
			boolean is = false;
			if (type == 0) {
				if ((actions[i].getValue(0) != 0 || state[160] == 2) && (actions[i].getValue(0) == 0 || state[160] != 2)) {
					is = false;
				} else {
					if (stage >= 27) {
						stage -= 27;
					}
					is = actions[i].isOpen(chap, slot, stage);
				}
			} else {
				is = actions[i].isAvailable(chap, slot);
			}
			if (is) {
				// Required value
				if (state[95 + (actions[i].getValue(2) - 1)] < actions[i].getValue(12)) {
					is = false;
				}
				// Prerequisite
				int dep = actions[i].getValue(7);
				if (dep != 0) {
					if (!bgSprite.isSet(actions[(dep % 1000)].getValue(1))) {
						is = false;
					}

					if ((dep / 1000) != 0 && bgSprite.isSet(actions[(dep / 1000)].getValue(1))) {
						is = false;
					}
				}

				// Custom0
				int c = actions[i].getValue(5);
				if (c != 99 && getBit(c, state, 103 + (actions[i].getValue(2) - 1)) == 0) {
					is = false;
				}
				// Custom1
				c = actions[i].getValue(6);
				if (c != 99 && getBit(c, state, 103 + (actions[i].getValue(2) - 1)) != 0) {
					is = false;
				}
				// Parent
				int par = actions[i].getValue(2) - 1;
				if (actions[i].getValue(3) != 0) {
					int pp = -1;
					for (int j = 0; j < actions.length; j++) {
						if (actions[j].getValue(2) - 1 == par) {
							pp = j;
							break;
						}
					}
					if (pp == -1) {
						is = false;
					} else if (!bgSprite.isSet(actions[pp].getValue(1))) {
						is = false;
					}
					if (actions[i].getValue(4) != 0) {
						if (state[173] == actions[i].getValue(4)) {
							is = false;
						}
					}
				}
			}
			if (is) {
				if (!bgSprite.isSet(actions[i].getValue(1))) {
					sel.addElement(actions[i]);
				}
			}
		}
		// Find a proper action
		
		if (sel.isEmpty()) {
			return null;
		} else if (sel.size() == 1) {
			return (StageInfo) sel.elementAt(0);
		}

		// Keep only the kind with the highest value
		sel = filterByHighest(sel);

		if (sel.isEmpty()) {
			return null;
		}
		for(int v=0;v<sel.size();v++){
		}

		// Keep the actions with the highest 12th value
		sel = keepMatching(sel, 12, 1);

		if (sel.size() == 1) {
			return (StageInfo) sel.elementAt(0);
		}
		for(int v=0;v<sel.size();v++){
			StageInfo tmp=(StageInfo) sel.elementAt(v);
		}
		// Keep the actions with the lowest 3rd value
		sel = keepMatching(sel, 3, 0);

		if (sel.size() == 1) {
			return (StageInfo) sel.elementAt(0);
		}
		for(int v=0;v<sel.size();v++){
			StageInfo tmp=(StageInfo) sel.elementAt(v);
		}

		return (StageInfo) sel.elementAt(getCharWidth(sel.size()));
	}
	
	private Vector filterByHighest(Vector sel) {
		int size = sel.size();
		if(size<2)
			return sel;
		// Find the kind with the biggest value and keep it
		int mx = -1;
		int mxid = 0;
		for (int i = 0; i < 5; i++) {
		}
		
		for (int i = 0; i < size; i++) {
			int s = ((StageInfo) sel.elementAt(i)).getValue(2) - 1;
			if(mx < state[95+s]) {
				mxid = s;
				mx = state[95+s];
			}
			else if(mx == state[95+s] && getCharWidth(2) == 0) {
				// Ties are broken at random
				mxid = s;
			}
		}
		int i = 0;
		while (i < sel.size()) {
			if (mxid != ((StageInfo) sel.elementAt(i)).getValue(2) - 1) {
				sel.removeElementAt(i);
			} else {
				i++;
			}
		}
		return sel;
	}
	private Vector keepMatching(Vector sel, int id, int mode) {
		// Sort by the given value: mode 1 descending, mode 0 ascending
		int size = sel.size();
		for (int i = 0; i < size; i++) {
			for (int j = (size - 1); j > i; j--) {
				StageInfo a = (StageInfo) sel.elementAt(j);
				StageInfo b = (StageInfo) sel.elementAt(j - 1);
				if ((a.getValue(id) > b.getValue(id) && mode == 1) ||
						(a.getValue(id) < b.getValue(id) && mode == 0)) {
					sel.setElementAt(a, j - 1);
					sel.setElementAt(b, j - 0);
				}
			}
		}
		// Keep only the elements matching the first one's value
		int mx = ((StageInfo) sel.elementAt(0)).getValue(id);
		int i = 1;
		while (i < sel.size()) {
			if (mx != ((StageInfo) sel.elementAt(i)).getValue(id)) {
				sel.removeElementAt(i);
			} else {
				i++;
			}
		}
		return sel;
	}
	private void applyAction(StageInfo info) {
		int weapon = info.getValue(2) - 1;
		bgSprite.set(info.getValue(1));
		board.set(info.getValue(1));
		info.getValue(1);
		
		saveFlags();
	}

	private void startAction(int action) {
		switch (action) {
		case 4352: {
			state[86] = 8988;
			state[87] = 0x1000;
			state[176] = state[61];

			int type=sprite.getKind();
			int id = sprite.getValue(3);
			state[27] = type;
			
			pageD.loadFrom(this.sprite);
			pageD.select(state[36]);
			state[82] = pageD.getNumber();
			state[83] = pageD.getCategory();
			state[84] = pageD.getKind();
			state[71] = 0;
			state[27] = 1;
			if (!pageD.exists()) {
				writeLog(pageD, 1);
				setup(pageD, 1282);
				leaveMenu(9987, 768);
			} else {
				writeLog(pageD, 2);
				stateMachine.push(1282);
			}
			
			state[175] = 0;
			
			pushEvent(5394);
			break;
		}
		}
	}
}
