/*
 * Drives a single game run through the home menu's mail rows with GameDriver, which presses keys,
 * waits for screen codes and reads the game's arrays by field name. The test methods run in name
 * order (a1, a2, a3, b1, b2) and share that one run, so each leaves the game where the next one
 * starts. The a-tests go through the screens as a player would. b1 edits a mail and a sender
 * before replying, and b2 calls updateSlots directly after rewriting the sender table and the
 * slots.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The home menu's rows in one game run, in name order: the empty inbox of the first night, the
 * mails of the next night (read, reply), the status screen; then the rules of the reply's score
 * (11534) and of mail delivery (updateSlots).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MailTest {

    @Test
    public void a1_theFirstInboxIsEmptyAndTheNextNightBringsMailMarkedNewThatOpensWithItsText() throws Exception {
        // A new game played to the first home menu. The mail row at index 1 then leads to page
        // 11535, because no mail exists yet. The paint call must leave some non-white pixels in a
        // 240-pixel square that is widened by twice each origin offset.
        GameDriver.newGame();
        GameDriver.playUntil(4870);
        GameDriver.homeRow(1);
        GameDriver.waitFor(11535, 3000);
        assertTrue(GameDriver.inked("paintMailPage", 8201, 0, 0, 240 + 2 * GameState.originX,
                240 + 2 * GameState.originY) > 0);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(4870, 3000);
        // Row 4 starts the next day, and playing on reaches the next night's home menu with the
        // day's mail delivered.
        GameDriver.homeRow(4);
        GameDriver.playUntil(4870);
        // The value 2 here is read from state 171, the same entry that NewGameTest b2 raises to
        // mark the mail row as unread.
        assertEquals(2, GameDriver.state(171));
        GameDriver.homeRow(1);
        GameDriver.waitFor(11523, 3000);
        // The test relies on slots being the game's own array: slots[0] is checked again after
        // FIRE without a new fetch. The six values are joined into one string so that a mismatch
        // shows all of them at once.
        int[] slots = slots();
        assertEquals("1 7 1 1 0 1", slots[0] + " " + slots[1] + " " + slots[2] + " " + slots[3] + " " + slots[4] + " " + slots[5]);
        assertEquals(MessageTable.messages[42], mailTexts()[0]);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(11525, 3000);
        // Opening the first mail changes its slot from 1 to 2, which takes away the new mark that
        // the list showed.
        assertEquals(2, slots[0]);
        assertEquals(MessageTable.messages[48], mailTexts()[6]);
        // LEFT_SOFT leaves the opened mail and returns to the list, which is where a2 expects to
        // begin.
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitFor(11523, 3000);
    }

    @Test
    public void a2_aReplyScoresTheChosenToneAndWordAndChangesTheSendersAffection() throws Exception {
        // Both arrays are fetched once and read live after each key press. before keeps the
        // affection value in state[95] so that the change can be measured afterwards.
        int[] flags = flags(), state = (int[]) GameDriver.field("state");
        int before = state[95];
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor(11526, 3000);
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(11528, 3000);
        // Backing out to 11525 and starting the reply again checks that a step back keeps the
        // reply usable.
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitFor(11525, 3000);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(11528, 3000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(11529, 3000);
        // good is parameter 15 of mail 0 minus 3. The loop presses RIGHT until the word cell under
        // the cursor, flags[145 + cell], holds that value; for example, a parameter of 5 gives
        // good = 2. Each waitFor above fixes the screen code, so a lost key fails at its own step.
        int good = ((int[][]) GameDriver.field("mailParams"))[0][15] - 3;
        for (int cell = 0; flags[145 + cell] != good; cell++) {
            GameDriver.press(GameDriver.RIGHT);
        }
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(11531, 3000);
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(11532, 3000);
        // flags[138] reads 0 for this reply. In b1, the same entry reads 6 after a reply built to
        // be clamped.
        assertEquals(0, flags[138]);
        // The affection rises by exactly the first entry of Tables.offsets, and slot 3 moves from
        // the 1 it held after delivery to 3.
        assertEquals(before + Tables.offsets[0], state[95]);
        assertEquals(3, slots()[3]);
        // FIRE is pressed until the list (11523) returns, at most ten times, so the test does not
        // depend on how many result pages are shown.
        GameDriver.pressUntil(GameDriver.FIRE, 11523, 10);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitFor(4870, 3000);
    }

    @Test
    public void a3_theStatusScreenGrowsTheGaugesFromTheDaysStartAndShowsUnmetCharactersEmpty() throws Exception {
        // On entry, the gauges flags[107] and flags[111] take state 119 and state 95. The first
        // must be below the second, so the gauge has room to grow.
        int[] flags = flags();
        GameDriver.homeRow(0);
        GameDriver.waitFor(10754, 3000);
        assertEquals(GameDriver.state(119) + " " + GameDriver.state(95), flags[107] + " " + flags[111]);
        assertTrue(flags[107] < flags[111]);
        // FIRE is pressed as long as 10754 is current. On 10758 the growth has ended: flags[115]
        // is 0 and flags[107] has reached flags[111].
        while (GameDriver.current() == 10754) {
            GameDriver.press(GameDriver.FIRE);
        }
        GameDriver.waitFor(10758, 8000);
        assertEquals(0, flags[115]);
        assertEquals(flags[111], flags[107]);
        // DOWN moves to the next character. The loop polls for up to five seconds, because
        // flags[115] climbs to 9 over several frames and does not change at once.
        GameDriver.press(GameDriver.DOWN);
        for (long end = System.currentTimeMillis() + 5000; flags[115] != 9 && System.currentTimeMillis() < end;) {
            Thread.sleep(20);
        }
        assertEquals("1 9 9", flags[117] + " " + flags[115] + " " + flags[116]);
        GameDriver.waitFor(10758, 5000);
        // Two UP presses from row 1 leave the cursor at 0, so the cursor stops at the top row and
        // does not wrap.
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.UP);
        assertEquals(0, flags[117]);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitFor(10761, 5000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(4870, 8000);
    }

    @Test
    public void b2_mailComesFromEnabledCalmSendersOnceADayWithinItsDaysAfterTheCooldown() throws Exception {
        // start hands back the running GameScreen so that updateSlots can be called without the
        // menus. Each sender row is reset to 13 zeros with -10 in column 3, and state 111 to 119
        // are cleared, so all nine senders start alike.
        GameScreen game = GameDriver.start();
        int[] state = (int[]) GameDriver.field("state"), slots = slots();
        int[][] grid = (int[][]) GameDriver.field("senderStates");
        for (int row = 0; row < 9; row++) {
            grid[row] = new int[13];
            grid[row][3] = -10;
            state[111 + row] = 0;
        }
        // With every slot and state[169] at zero, five days of delivery add no mail, because no
        // sender bit is set.
        java.util.Arrays.fill(slots, 0);
        state[169] = 0;
        deliver(game, 5);
        assertEquals(0, slots[0]);
        // Bit 6 of state[169], together with grid[6][0] = 1, enables sender 6. One delivery then
        // writes 1, 7 and 1 into slots 0 to 2, raises column 0 to 2 and sets column 4 to 3.
        state[169] = 1 << 6;
        grid[6][0] = 1;
        deliver(game, 1);
        assertEquals("1 7 1 2 3", slots[0] + " " + slots[1] + " " + slots[2] + " " + grid[6][0] + " " + grid[6][4]);
        grid[6][0] = 1;
        // Delivering again on day 1 and then on day 2 adds nothing, and slot 3 stays 0.
        deliver(game, 1);
        deliver(game, 2);
        assertEquals(0, slots[3]);
        // Once column 3 is set to 0, the day-3 delivery goes through. Slot 1 becomes 8, slot 4
        // holds 7, and the sender's columns 0 and 4 read 1 and 0.
        grid[6][3] = 0;
        deliver(game, 3);
        assertEquals("8 7 1 0", slots[1] + " " + slots[4] + " " + grid[6][0] + " " + grid[6][4]);
        // state[117] is sender 6's entry in the block cleared above (111 + 6). At 10 it stops the
        // day-4 delivery, and slot 1 stays at 8.
        state[117] = 10;
        deliver(game, 4);
        assertEquals(8, slots[1]);
        state[117] = 0;
        // Each day re-arms the sender through columns 0 and 4, so only the daily rule limits
        // delivery. Eleven days take slot 1 from 8 to 19, while slots[28] and countActiveSlots
        // both read 10.
        for (int day = 5; day < 16; day++) {
            grid[6][0] = 1;
            grid[6][4] = 0;
            deliver(game, day);
        }
        assertEquals("19 10", slots[1] + " " + slots[28]);
        assertEquals(10, game.countActiveSlots());
    }

    @Test
    public void b1_theReplyDeltaIsClampedAndAMailAlreadyRepliedOffersNoReply() throws Exception {
        // b1 sorts before b2, so it runs on the home menu that a3 left, and the mail it opens is
        // the one a2 answered.
        int[] flags = flags(), state = (int[]) GameDriver.field("state");
        int[][] grid = (int[][]) GameDriver.field("senderStates");
        int[] mail = ((int[][]) GameDriver.field("mailParams"))[7];
        GameDriver.homeRow(1);
        GameDriver.waitFor(11523, 3000);
        // The mail parameter 14 is set to -9 and state[101] to 50. After the reply, state[101]
        // reads 45, a change of only 5, and the sender's column 4 moves from 3 to 6.
        mail[14] = -9;
        state[101] = 50;
        grid[6][4] = 3;
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(11528, 3000);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(11532, 3000);
        assertEquals("6 45 6", flags[138] + " " + state[101] + " " + grid[6][4]);
        // After the result pages, FIRE reopens the mail. RIGHT_SOFT now leaves the screen at
        // 11525, because an answered mail offers no reply.
        GameDriver.pressUntil(GameDriver.FIRE, 11523, 10);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(11525, GameDriver.current());
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitFor(4870, 3000);
    }

    /**
     * The tests treat state[60] as the current day, so it is written before updateSlots to decide
     * which day the delivery counts as.
     */
    private static void deliver(GameScreen game, int day) {
        ((int[]) GameDriver.field("state"))[60] = day;
        game.updateSlots();
    }

    private static int[] flags() {
        return (int[]) GameDriver.field("flags");
    }

    /**
     * This returns the game's live mailSlots array, so writes to it, such as the Arrays.fill in
     * b2, act on the game itself.
     */
    private static int[] slots() {
        return (int[]) GameDriver.field("mailSlots");
    }

    private static String[] mailTexts() {
        return (String[]) GameDriver.field("mailTexts");
    }
}
