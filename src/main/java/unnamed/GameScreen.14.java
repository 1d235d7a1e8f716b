package unnamed;
import java.io.DataInputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends Scene implements Tables, UiConstants, Drawable {
    public boolean loadMailTexts() {
        boolean failed = false;
        this.menuLabels = new String[150];
        DataInputStream dataInputStream = null;
        byte[] lineBytes = new byte[128];
        System.gc();
        byte[] data;
        try {
            dataInputStream = StreamUtil.openResource("/mailText.dat");
            data = new byte[dataInputStream.readInt()];
            StreamUtil.readFully(dataInputStream, data);
            StreamUtil.close(dataInputStream);
            dataInputStream = null;
        } catch (Exception e) {
            StreamUtil.close(dataInputStream);
            return false;
        } catch (Error e) {
            StreamUtil.close(dataInputStream);
            return false;
        }
        this.effectCount = 0;
        for (int i = 0; i < 10; i++) {
            if (this.pendingTimers[(i * 3) + 0] != 0) {
                this.effectCount++;
                try {
                    int mailId = this.pendingTimers[(i * 3) + 1];
                    int pos = this.menuValues[mailId][21];
                    // 大端整数：该邮件的行数
                    int lineCount = (data[pos] << 24) | (data[pos + 1] << 16) | (data[pos + 2] << 8) | data[pos + 3];
                    System.out.println(new StringBuffer().append("aID:").append(mailId).append("  size:").append(lineCount).toString());
                    int pageOffset = getPageOffset(mailId);
                    pos += 4;
                    for (int line = 0; line < lineCount; line++) {
                        int len = (data[pos] << 24) | (data[pos + 1] << 16) | (data[pos + 2] << 8) | data[pos + 3];
                        pos += 4;
                        // Slot i owns menuLabels[i*15 .. i*15+14], so a record may hold at most 15
                        // lines. Ten slots times 15 gives the 150-entry array. Zero-length lines
                        // stay null.
                        this.menuLabels[(i * 15) + line] = null;
                        if (len > 0) {
                            for (int k = 0; k < len; k++) {
                                lineBytes[k] = data[pos + k];
                            }
                            // The shown text comes from MessageTable at pageOffset + line. The
                            // record's bytes are only stepped over, but pos must still advance by
                            // len so the next length is read from the right place.
                            this.menuLabels[(i * 15) + line] = expandPlaceholders(MessageTable.messages[pageOffset + (line * 1)]);
                        }
                        pos += len;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    failed = true;
                    break;
                }
            }
        }
        // This is true only when a slot's record throws while being parsed. A failure to read the
        // resource returns false earlier.
        return failed;
    }

    public int getPageOffset(int mailId) {
        switch (mailId) {
            case 0:
                return 0;
            case 1:
                return 6;
            case 2:
                return 12;
            case 3:
                return 18;
            case 4:
                return 24;
            case 5:
                return 30;
            case 6:
                return 36;
            case 7:
                return 42;
            case 8:
                return 49;
            case 9:
                return 57;
            case 10:
                return 63;
            case 11:
                return 70;
            case 12:
                return 76;
            case 13:
                return 84;
            case 14:
                return 91;
            case 15:
                return 97;
            case 16:
                return 104;
            case 17:
                return 111;
            case 18:
                return 118;
            case 19:
                return 124;
            case 20:
                return 131;
            case 21:
                return 139;
            case 22:
                return 144;
            case 23:
                return 151;
            case 24:
                return 158;
            case 25:
                return 165;
            case 26:
                return 171;
            // Ids outside 0..26 give -1, which would make the message index start below zero.
            default:
                return -1;
        }
    }

    public void clearMailTexts() {
        if (this.menuLabels != null) {
            for (int length = this.menuLabels.length - 1; length >= 0; length--) {
                this.menuLabels[length] = null;
            }
            this.menuLabels = null;
        }
        System.gc();
    }

    public int countActiveSlots() {
        this.state[171] = 0;
        for (int i = 0; i < 10; i++) {
            // Only flag value 1 is counted here, while loadMailTexts treats any nonzero flag as
            // active.
            if (this.pendingTimers[(3 * i) + 0] == 1) {
                this.state[171]++;
            }
        }
        return this.state[171];
    }

    public void updateSlots() {
        // This runs once per change of state[60]. state[170] caches the last value handled.
        if (this.state[60] != this.state[170]) {
            this.state[171] = 0;
            this.state[170] = this.state[60];
            for (int i = 0; i < 9; i++) {
                int entry;
                do {
                    entry = -1;
                    // The prioritized search runs only on the first pass of a round. After a pick,
                    // cellGrid[i][3] equals state[60], so later passes in the do-loop can only take
                    // entries from findAnyEntry.
                    if (this.cellGrid[i][0] == 1 && this.cellGrid[i][3] != this.state[60] && getBit(i, this.state, 169) == 1 && this.state[111 + i] == 0 && this.state[60] - this.cellGrid[i][3] >= this.cellGrid[i][4]) {
                        entry = findPrioritizedEntry(i);
                    }
                    if (entry == -1 && getBit(i, this.state, 169) == 1) {
                        entry = findAnyEntry(i);
                    }
                    if (entry != -1) {
                        pushHistory(entry);
                        // Marking the entry's bit in the delivered set (words 5..8 of the row)
                        // keeps both finders from choosing it again. Without this the do-loop
                        // would never end.
                        setBit(this.menuValues[entry][3], 1, this.cellGrid[i], 5);
                        this.cellGrid[i][4] = 3;
                        this.cellGrid[i][3] = this.state[60];
                        this.cellGrid[i][0] = 2;
                        // Entries whose column 0 is 1 leave the row available at once, with status
                        // 1 and cooldown 0. Other picks set status 2 and a cooldown of 3.
                        if (this.menuValues[entry][0] == 1) {
                            this.cellGrid[i][0] = 1;
                            this.cellGrid[i][4] = 0;
                        }
                        this.cellGrid[i][1]++;
                    }
                } while (entry != -1);
            }
        }
    }

    public int findPrioritizedEntry(int i) {
        int best = -1;
        int bestPriority = -1;
        // menuCount is used here as the number of menuValues rows scanned.
        for (int j = 0; j < this.menuCount; j++) {
            // Bit sets in a cellGrid row start at word 5 (delivered) and word 9 (checks bypassed).
            // Each spans four words, so menuValues[][3] must be below 128 or the delivered set
            // spills into word 9.
            if (this.menuValues[j][4] == i && getBit(this.menuValues[j][3], this.cellGrid[i], 5) == 0) {
                if (getBit(this.menuValues[j][3], this.cellGrid[i], 9) == 0) {
                    // A candidate without the bypass bit must have state[60] within columns 7..8.
                    // For rows 0..4, state[95+i] must also be within columns 9..10, and a linked
                    // action (column 6) must have its flag set.
                    if (this.state[60] < this.menuValues[j][7] || this.state[60] > this.menuValues[j][8]
                            || i < 5 && (this.state[95 + i] < this.menuValues[j][9] || this.state[95 + i] > this.menuValues[j][10])) {
                        continue;
                    }
                    int actionIndex = this.menuValues[j][6];
                    if (actionIndex > -1 && actionIndex < this.actions.length && !this.bgSprite.isSet(this.actions[actionIndex].getValue(1))) {
                        continue;
                    }
                }
                // Highest column 5 wins. Because the comparison is strict, on equal priority the
                // lowest index is kept.
                if (bestPriority < this.menuValues[j][5]) {
                    best = j;
                    bestPriority = this.menuValues[j][5];
                }
            }
        }
        return best;
    }

    public int findAnyEntry(int i) {
        int found = -1;
        for (int j = 0; j < this.menuCount; j++) {
            if (this.menuValues[j][4] == i && getBit(this.menuValues[j][3], this.cellGrid[i], 5) == 0 && (getBit(this.menuValues[j][3], this.cellGrid[i], 9) != 0 || (this.menuValues[j][6] >= 0 && this.menuValues[j][6] < this.actions.length && this.bgSprite.isSet(this.actions[this.menuValues[j][6]].getValue(1))))) {
                // Keeps overwriting, so the highest matching index is returned.
                found = j;
            }
        }
        return found;
    }

    public void pushHistory(int entry) {
        // The history holds 10 triples of (flag, entry, state[60] at push). Shifting moves the
        // triples down one place and drops the oldest, in slot 9, so slot 0 is always the newest.
        for (int slot = 9; slot > 0; slot--) {
            for (int k = 0; k < 3; k++) {
                this.pendingTimers[(3 * slot) + k] = this.pendingTimers[(3 * (slot - 1)) + k];
            }
        }
        this.pendingTimers[0] = 1;
        this.pendingTimers[1] = entry;
        this.pendingTimers[2] = this.state[60];
    }

    public void setAnimation(int type, int looping) {
        if (type < 0) {
            type = 0;
        }
        // type is clamped to 0..2 because moveTable is indexed by it.
        if (type > 2) {
            type = 2;
        }
        this.flags[170] = type;
        this.flags[171] = 0;
        this.flags[172] = 0;
        this.flags[173] = Tables.moveTable[this.flags[170]].length;
        this.flags[174] = looping;
    }

    public void advanceAnimation2() {
        this.flags[171]++;
        // The frame advances once every 5 calls. At the end it stays on the last frame unless
        // looping is nonzero, in which case it wraps to 0.
        if (this.flags[171] > 4) {
            this.flags[171] = 0;
            this.flags[172]++;
            if (this.flags[172] >= this.flags[173]) {
                this.flags[172] = this.flags[173] - 1;
                if (this.flags[174] != 0) {
                    this.flags[172] = 0;
                }
            }
        }
    }

    public void drawAnimFrame(Graphics graphics, int x, int y, int transform, int anchor) {
        Image image = this.images[21];
        int frame = Tables.moveTable[this.flags[170]][this.flags[172]];
        Image background = this.images[22];
        if (frame == 2) {
            background = this.images[23];
        }
        drawImage(graphics, background, x, y, transform, anchor);
        // Frames are 50x49 cells in one strip, so frame 2 is read from x = 100. That frame also
        // uses images[23] as its background.
        drawImageRegion(graphics, image, x, y, frame * 50, 0, 50, 49, transform, anchor);
    }

    // 读取从 offset 开始的 int 数组中第 bit 位
    public int getBit(int bit, int[] words, int offset) {
        // For example, bit 37 at offset 5 reads words[6], shift 5. Bits must be non-negative.
        int index = offset + (bit / 32);
        int shift = bit % 32;
        if ((words[index] & (1 << shift)) != 0) {
            return 1;
        }
        return 0;
    }

    public int countBits(int count, int[] words, int offset) {
        int total = 0;
        for (int bit = 0; bit < count; bit++) {
            if (getBit(bit, words, offset) != 0) {
                total++;
            }
        }
        return total;
    }

    public void setBit(int bit, int value, int[] words, int offset) {
        int index = offset + (bit / 32);
        int shift = bit % 32;
        if (value == 0) {
            // XOR with -1 inverts the mask, clearing only that bit.
            words[index] = words[index] & ((1 << shift) ^ (-1));
        } else {
            words[index] = words[index] | (1 << shift);
        }
    }

    public Image loadImage(int type, int index) {
        // Every record must fit in this 26624-byte buffer.
        byte[] data = new byte[26624];
        DataInputStream dataInputStream = null;
        if (this.imageCache == null) {
            this.imageCache = new Image[9];
            this.scrollA = -1;
            this.scrollB = -1;
        }
        // Any change of type empties the whole cache, including entries that other types had
        // filled.
        if (this.scrollB != type) {
            clearImageCache();
        }
        this.scrollB = type;
        if (type == 1) {
            if (index < 0) {
                this.scrollA = -1;
                this.imageCache[0] = null;
                return null;
            }
            if (this.imageCache[0] == null) {
                this.scrollA = -1;
            }
            // Type 1 keeps a single decoded image in slot 0, keyed by the index in scrollA.
            if (this.scrollA == index) {
                return this.imageCache[0];
            }
            this.imageCache[0] = null;
            this.scrollA = -1;
            try {
                dataInputStream = this.dataTable.openStream();
                // One header byte is skipped. After it, every record is an unsigned-short length
                // followed by that many bytes, and the first index records are skipped.
                dataInputStream.read();
                for (int n = 0; n < index; n++) {
                    StreamUtil.skip(dataInputStream, dataInputStream.readUnsignedShort());
                }
                int size = dataInputStream.readUnsignedShort();
                StreamUtil.readFully(dataInputStream, data, 0, size);
                this.imageCache[0] = TextRenderer.createImage(data, 0, size);
                this.scrollA = index;
                StreamUtil.close(dataInputStream);
                dataInputStream = null;
            } catch (Throwable th) {
                return null;
            }
            return this.imageCache[0];
        } else if (type == 0) {
            if (this.imageCache[0] == null) {
                try {
                    dataInputStream = StreamUtil.openResource("/KTG_r001.dat");
                    dataInputStream.readInt();
                    dataInputStream.read();
                    // Type 0 decodes records 0..6 into slots 0..6 in one pass. Types 2 and 3 skip
                    // ahead to record 7 or 8 and fill only slots 7 or 8.
                    for (int n = 0; n <= 6; n++) {
                        int size = dataInputStream.readUnsignedShort();
                        StreamUtil.readFully(dataInputStream, data, 0, size);
                        this.imageCache[n] = TextRenderer.createImage(data, 0, size);
                    }
                    StreamUtil.close(dataInputStream);
                    dataInputStream = null;
                } catch (Throwable th) {
                    return null;
                }
            }
            // index is used directly as the slot, so callers must pass the slot that matches the
            // type.
            return this.imageCache[index];
        } else if (type == 2) {
            if (this.imageCache[7] == null) {
                try {
                    dataInputStream = StreamUtil.openResource("/KTG_r001.dat");
                    dataInputStream.readInt();
                    dataInputStream.read();
                    for (int n = 0; n < 7; n++) {
                        StreamUtil.skip(dataInputStream, dataInputStream.readUnsignedShort());
                    }
                    int size = dataInputStream.readUnsignedShort();
                    StreamUtil.readFully(dataInputStream, data, 0, size);
                    this.imageCache[7] = TextRenderer.createImage(data, 0, size);
                    StreamUtil.close(dataInputStream);
                    dataInputStream = null;
                } catch (Throwable th) {
                    return null;
                }
            }
            return this.imageCache[index];
        } else if (type == 3) {
            if (this.imageCache[8] == null) {
                try {
                    dataInputStream = StreamUtil.openResource("/KTG_r001.dat");
                    dataInputStream.readInt();
                    dataInputStream.read();
                    for (int n = 0; n < 8; n++) {
                        StreamUtil.skip(dataInputStream, dataInputStream.readUnsignedShort());
                    }
                    int size = dataInputStream.readUnsignedShort();
                    StreamUtil.readFully(dataInputStream, data, 0, size);
                    this.imageCache[8] = TextRenderer.createImage(data, 0, size);
                    StreamUtil.close(dataInputStream);
                    dataInputStream = null;
                } catch (Throwable th) {
                    return null;
                }
            }
            return this.imageCache[index];
        }
        return null;
    }

    public void clearImageCache() {
        if (this.imageCache != null) {
            for (int length = this.imageCache.length - 1; length >= 0; length--) {
                this.imageCache[length] = null;
            }
        }
        this.scrollB = -1;
        System.gc();
    }

    public boolean ensureImages(int start, int count) {
        // A count of 0 inside the bounds returns true without loading anything.
        if (start < 0 || start + count > this.images2.length) {
            return false;
        }
        boolean loaded = true;
        for (int n = 0; n < count; n++) {
            if (this.images2[n + start] == null) {
                loaded = false;
            }
        }
        if (loaded) {
            return true;
        }
        // To make room, the first state[29] images and the image cache are dropped before the
        // requested range is decoded.
        clearImageCache();
        for (int n = this.state[29] - 1; n >= 0; n--) {
            this.images2[n] = null;
        }
        for (int n = 0; n < count; n++) {
            this.images2[n + start] = TextRenderer.createImage(this.animations[n + start].data, 0, this.animations[n + start].length);
        }
        System.gc();
        return true;
    }

    public void openMenu() {
        this.painter.showMenu(0, 1);
    }

    public void refreshView() {
        this.owner.refresh();
    }

    public final void closeMenu() {
        this.painter.hideMenu();
    }

    public static int pixelsToCells(int pixels) {
        // Integer division, so 159 pixels gives 1 cell.
        return pixels / 80;
    }

    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
        }
    }

    public int getScreenWidth() {
        PrintStream printStream = System.out;
        StringBuffer stringBuffer = new StringBuffer().append("gSystem.screenWidth");
        MainCanvas mainCanvas = this.owner;
        printStream.println(stringBuffer.append(MainCanvas.screenWidth).toString());
        MainCanvas mainCanvas2 = this.owner;
        return MainCanvas.screenWidth;
    }

    public int getScreenHeight() {
        MainCanvas mainCanvas = this.owner;
        return MainCanvas.screenHeight;
    }

    public int getOffsetX() {
        MainCanvas mainCanvas = this.owner;
        return MainCanvas.offsetX;
    }

    public int getOffsetY() {
        MainCanvas mainCanvas = this.owner;
        return MainCanvas.offsetY;
    }

    private void setDebugView(boolean enabled) {
        this.bufferReady = enabled;
        if (this.bufferReady) {
            // The back buffer is created once and cleared to black. Disabling releases it.
            if (this.backImage == null) {
                System.out.println(new StringBuffer().append("+++++++++++++++++++++").append(getScreenWidth()).append(getScreenHeight()).toString());
                this.backImage = TextRenderer.createBlankImage(getScreenWidth(), getScreenHeight());
                this.backGraphics = this.backImage.getGraphics();
                this.backGraphics.setColor(0);
                this.backGraphics.fillRect(0, 0, getScreenWidth(), getScreenHeight());
                return;
            }
            return;
        }
        this.backImage = null;
        this.backGraphics = null;
    }

    public void startSelection(int target, int mode) {
        this.flags[176] = mode;
        this.flags[177] = target;
        this.flags[178] = 0;
        this.flags[180] = 0;
        this.flags[181] = 0;
        this.flags[182] = this.hintIndex;
        setHint(7);
        // flags[178] starts from the last chosen slot in state[186]. flags[182] holds the previous
        // hint so cancelling can restore it.
        this.flags[178] = this.state[186];
    }

    public boolean updateMenuState() {
        // The phase is read once, so a phase change made in this call takes effect on the next
        // call.
        int phase = this.flags[180];
        if (phase == 0) {
            setAnimation(2, 1);
            this.flags[180] = 1;
            setChannel(5, 1);
        }
        if (phase == 1) {
            if (this.state[19] == 16) {
                // The confirmation choice starts at 1. Only choice 0 commits in phase 2.
                this.flags[18] = 1;
                // In mode 2 confirming is ignored unless the chosen slot holds a save.
                if (this.flags[176] != 2 || hasSaveAt(this.flags[178])) {
                    this.flags[180] = 2;
                    this.cachedWidth = 272;
                }
            }
            if (this.state[19] == 12) {
                // Adding 2 mod 3 steps the slot back (0→2→1→0), and state[19] 15 steps it forward.
                this.flags[178] = this.flags[178] + 2;
                this.flags[178] = this.flags[178] % 3;
                switch (this.PAGE) {
                    case 0:
                        this.PAGE = 1;
                        break;
                    case 1:
                        this.PAGE = 2;
                        break;
                    case 2:
                        this.PAGE = 0;
                        break;
                }
                this.cachedWidth = 276;
            }
            if (this.state[19] == 15) {
                this.flags[178] = this.flags[178] + 1;
                this.flags[178] = this.flags[178] % 3;
                switch (this.PAGE) {
                    case 0:
                        this.PAGE = 1;
                        break;
                    case 1:
                        this.PAGE = 2;
                        break;
                    case 2:
                        this.PAGE = 0;
                        break;
                }
                this.cachedWidth = 276;
            }
            if (this.state[19] == 17) {
                this.cachedWidth = 272;
                setHint(this.flags[182]);
                return true;
            }
            pushEvent(8960);
            pushEvent(3073);
            pushEvent(8964);
        }
        if (phase == 2) {
            if (this.state[19] == 16) {
                this.cachedWidth = 272;
                if (this.flags[18] == 0) {
                    this.state[186] = this.flags[178];
                    if (this.flags[176] == 1) {
                        // Mode 1 writes the slot and flags and then shows phase 3. Other modes go
                        // to phase 4 to load.
                        saveSlot(this.flags[177], this.flags[178]);
                        saveFlags();
                        this.flags[180] = 3;
                        setAnimation(0, 1);
                    } else {
                        this.flags[180] = 4;
                        setAnimation(0, 1);
                        setChannel(-1, -1);
                    }
                } else {
                    this.flags[180] = 1;
                }
            }
            if (this.state[19] == 13 || this.state[19] == 14) {
                // 13 and 14 both toggle the choice between 0 and 1.
                this.flags[18] = (this.flags[18] + 1) % 2;
                this.cachedWidth = 276;
            }
            if (this.state[19] == 17) {
                this.flags[180] = 1;
                this.cachedWidth = 272;
            }
            pushEvent(8960);
            pushEvent(8961);
            pushEvent(3073);
        }
        if (phase == 3) {
            if (this.state[19] == 17 || this.state[19] == 16 || this.state[19] == 15) {
                this.flags[180] = 1;
                this.cachedWidth = 272;
                setAnimation(2, 1);
            }
            pushEvent(8960);
            pushEvent(3073);
            pushEvent(8962);
            pushEvent(5381);
        }
        if (phase == 4) {
            if (this.state[19] == 16 || this.state[19] == 15) {
                this.animTimers.clear();
                loadSlot(this.flags[178]);
                // Returning true ends the selection. That happens on cancel in phase 1 or after a
                // load here.
                this.stateMachine.push(this.state[24]);
                this.state[176] = 7;
                startWipe(0, 16777215, 2);
                this.flags[181] = 2;
                return true;
            }
            pushEvent(8960);
            pushEvent(3073);
            pushEvent(8963);
            pushEvent(5381);
        }
        advanceAnimation2();
        return false;
    }
}
