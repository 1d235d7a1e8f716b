/*
 * Checks story scenes in two ways. First, the new game's first scene is loaded and paged with real
 * keys. Second, small scripts are built with GameDriver's script, op and text, put in the script
 * buffer by load, and run by the game. The test methods run in name order and share one run, and
 * each script ends on a text page so that the next test starts from a page. line reads the text
 * shown, and run loads a script and waits for its last page.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.load;
import static unnamed.GameDriver.op;
import static unnamed.GameDriver.out;
import static unnamed.GameDriver.script;
import static unnamed.GameDriver.text;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Story scenes: the new game's first scene loaded and paged, then small scripts put into the
 * game's script buffer the way the scene loader does (decompress, readHeader) and run by the
 * game's own runCommand once FIRE ends the page on screen. Each script ends on a text page.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {



    @Test
    public void a_newGameLoadsItsSceneBehindTheLoadingScreen() throws Exception {
        // Loading can take a while, hence the 20-second wait for 8966. The first line must contain
        // both player names joined together.
        GameDriver.newGame();
        GameDriver.waitFor(8966, 20000);
        assertEquals(5, GameDriver.state(27));
        assertEquals(4, GameDriver.state(175));
        String[] names = (String[]) GameDriver.field("playerNames");
        assertTrue(line(0).contains(names[0] + names[1]));
    }

    @Test
    public void b_textPagesTurnAndShowTheirHistoryAndTheMenu() throws Exception {
        String first = line(0);
        // DOWN turns the page and UP opens the history (8968). There, the line that flags[46]
        // selects equals the first page's line.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.until(() -> !first.equals(line(0)), 3000);
        GameDriver.press(GameDriver.UP);
        GameDriver.waitFor(8968, 2000);
        assertEquals(first, ((HistoryBuffer) GameDriver.field("dialogHistory")).getLine(((int[]) GameDriver.field("flags"))[46], 0));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(8966, 2000);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitFor(8706, 2000);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitFor(8966, 2000);
    }

    @Test
    public void c_choiceStartsUnselectedWrapsAndTakesTheBranch() throws Exception {
        // op 2: skip 24, four options in group 1; each branch sets value 0 to its number, then op 3
        script();
        op(2, 0, 24, 4, 1);
        for (int i = 0; i < 4; i++) {
            op(1);
            out.writeChars("ABCD".substring(i, i + 1));
        }
        op(0, 6, 0, 12, 0, 18);
        for (int i = 0; i < 4; i++) {
            op(69, 18, 0, 20, i, 3);
        }
        text(9001, "E");
        load();
        // FIRE ends the page and the choice (8973) opens with nothing selected, so FIRE there does
        // nothing. DOWN selects option 0 and UP wraps to option 3.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(8973, 2000);
        int[] counters = (int[]) GameDriver.field("counters");
        GameDriver.press(GameDriver.FIRE);
        assertEquals(8973, GameDriver.current());
        GameDriver.press(GameDriver.DOWN);
        GameDriver.until(() -> counters[3] == 0, 2000);
        GameDriver.press(GameDriver.UP);
        GameDriver.until(() -> counters[3] == 3, 2000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.until(() -> "E".equals(line(0)), 3000);
        assertEquals(3, GameDriver.state(143));
        // + binds tighter than <<, so 1 << 3 + 3 is 64, bit 6 of the group's byte at state(179).
        assertEquals(1 << 3 + 3, ((byte[]) GameDriver.field("choiceFlags"))[GameDriver.state(179)] & 1 << 3 + 3);
    }

    @Test
    public void d_rightSoftKeySkipsOnlyTextReadBefore() throws Exception {
        script();
        // F and FF share id 9011, so FF counts as read once F has been paged. The skip runs over
        // FF and stops on G, whose id 9012 is new, leaving state 189 at 0.
        text(9011, "F");
        text(9011, "FF");
        text(9012, "G");
        run("F");
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.until(() -> "FF".equals(line(0)), 3000);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.until(() -> "G".equals(line(0)), 3000);
        assertEquals(0, GameDriver.state(189));
    }

    @Test
    public void e_heldStarRunsThePagesUpToTheKeyWait() throws Exception {
        script();
        text(9021, "H");
        text(9022, "I*J*K*L");
        op(19);
        text(9023, "M");
        load();
        // Holding '*' runs the pages until op 19 waits for a key (6146). Only the two texts before
        // that wait are marked read.
        GameView view = (GameView) BaseCanvas.mainCanvas;
        view.keyPressed('*');
        GameDriver.waitFor(6146, 3000);
        view.keyReleased('*');
        FlagSet read = (FlagSet) GameDriver.field("textReadFlags");
        assertTrue(read.isSet(9021) && read.isSet(9022) && !read.isSet(9023));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.until(() -> "M".equals(line(0)), 3000);
    }

    @Test
    public void f_jumpsCompareAsTheirOpSays() throws Exception {
        // value 15/1 = 5; six compares (== != < > <= >=) against 5, 5, 6, 5, 5, 6 jump over the
        // add of their bit to value 18/0, so only the ones that fail add it; then a plain jump.
        script();
        op(17, 15, 5, 1, 69, 18, 0, 20, 0);
        int[] ops = { 0, 1, 2, 3, 4, 5 }, right = { 5, 5, 6, 5, 5, 6 };
        for (int i = 0; i < 6; i++) {
            op(0, 2, i, 15, ops[i], right[i], 1, 70, 18, 0, 20, 1 << i);
        }
        op(0, 1, 6, 70, 18, 0, 20, 64);
        text(9031, "N");
        // Each entry is the offset just past one guarded add: the first op takes 9 values and each
        // compare block 12, so entry i is 9 + 12 × (i + 1) for i from 0 to 5. The last block, the
        // plain jump, takes 8 values, so entry 6 is 9 + 72 + 8 = 89.
        int[] table = new int[7];
        for (int i = 0; i < 7; i++) {
            table[i] = 9 + 12 * (i + 1) + (i == 6 ? 8 - 12 : 0);
        }
        run("N", table);
        // The failing compares are != 5 against 5, > 5 against 5, and >= 5 against 6. They add
        // bits 2, 8 and 32, which makes 42, and the plain jump skips 64.
        assertEquals(2 | 8 | 32, GameDriver.state(143));
    }

    @Test
    public void g_valueChangesClampWhereTheOpcodeDoes() throws Exception {
        script();
        op(17, 4, 120, 1, 17, 4, 50, 2, 16, 4, -120, 2, 16, 2, 120, 3, 17, 15, -3, 3);
        op(69, 18, 1, 20, 7, 70, 18, 1, 4, 0, 66, 5, 18, 2, 69, 18, 1, 20, 0, 67, 5, 18, 2);
        text(9041, "O");
        run("O");
        // state 111 and state 97 stop at 100, and state 112 stops at 0. In contrast, state 137
        // keeps -3 and state 144 reaches 107.
        assertEquals(100, GameDriver.state(111));
        assertEquals(0, GameDriver.state(112));
        assertEquals(100, GameDriver.state(97));
        assertEquals(-3, GameDriver.state(137));
        assertEquals(107, GameDriver.state(144));
    }

    @Test
    public void h_bitFlagsAreSetAndTested() throws Exception {
        // set bit 4 of flag word 2, then: jump if set (taken), jump if clear (not), bit 5 clear (taken)
        script();
        op(69, 18, 0, 20, 0, 17, 3, 4, 2);
        op(0, 2, 0, 3, 0, 4, 2, 70, 18, 0, 20, 1);
        op(0, 2, 1, 3, 1, 4, 2, 70, 18, 0, 20, 2);
        op(0, 2, 2, 3, 1, 5, 2, 70, 18, 0, 20, 4);
        text(9051, "P");
        // Each table entry lands past one 12-value test block. Only the jump-if-clear test is not
        // taken, so only its bit 2 is added. Bit 4 shows as 16 in both state 104 and state 46.
        run("P", 9 + 12, 9 + 24, 9 + 36);
        assertEquals(2, GameDriver.state(143));
        assertEquals(16, GameDriver.state(104) & 16);
        assertEquals(16, GameDriver.state(46) & 16);
    }

    @Test
    public void i_textPlaceholdersAndJoins() throws Exception {
        script();
        op(69, 18, 2, 20, 9);
        text(9061, "$0$1&2%*Q\\");
        text(9062, "R");
        String[] names = (String[]) GameDriver.field("playerNames");
        run(names[0] + names[1] + "9" + ((String[]) GameDriver.field("labels"))[352 + GameDriver.state(63)]);
        assertEquals("Q", line(1));
        assertEquals("R", line(2));
    }

    @Test
    public void z_endOfAnEventScriptMarksItSeenAndSavesTheFlags() throws Exception {
        // op 56 jumps to the event at column 2, row 2 (a scenario pack fetched from the data server)
        script();
        op(56, 2, 2);
        text(9071, "S");
        load();
        GameDriver.press(GameDriver.FIRE);
        // The event pack can take long to load, hence the 20-second waits. id, the event's number,
        // is value 1 of the current action.
        GameDriver.waitFor(9987, 20000);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor(8966, 20000);
        int id = ((StageInfo) GameDriver.field("currentAction")).getValue(1);
        FlagSet seen = (FlagSet) GameDriver.field("everSeenFlags");
        Set<Integer> codes = new HashSet<Integer>();
        GameView view = (GameView) BaseCanvas.mainCanvas;
        // Screen codes are sampled every 20 ms for a second after each FIRE, for at most twelve
        // presses, so that short screens such as 8988 are caught. The loop stops once 3587 has
        // been seen.
        for (int i = 0; i < 12 && !codes.contains(3587); i++) {
            view.keyPressed(GameDriver.FIRE);
            view.keyReleased(GameDriver.FIRE);
            for (int t = 0; t < 50; t++, Thread.sleep(20)) {
                codes.add(GameDriver.current());
            }
        }
        assertTrue(codes.contains(8988) && codes.contains(3587));
        assertTrue(seen.isSet(id) && ((FlagSet) GameDriver.field("gameSeenFlags")).isSet(id));
        // The third int of the saved flag record must have the event's bit set, so the flags were
        // written as well as set in memory.
        RecordStore store = RecordStore.openRecordStore("KTG_EVT_GFlg", false);
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        saved.readInt();
        saved.readInt();
        assertTrue((saved.readInt() & 1 << id) != 0);
    }

    private static String line(int i) {
        return ((String[]) GameDriver.field("labels"))[5 + i];
    }

    /** Loads the script and ends the page on screen with FIRE, so the game runs it up to its last page. */
    private static void run(String last, int... table) throws Exception {
        // The wait needs both the expected text and the page screen (8966), because the text can
        // appear before the page takes keys.
        load(table);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.until(() -> last.equals(line(0)) && GameDriver.current() == 8966, 3000);
    }
}
