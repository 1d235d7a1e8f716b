package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The daily schedule in one game run, in name order: a new game's first day slot by slot, the
 * place menu, a Saturday and a Sunday, the day limit; then the event choice rules of chooseAction.
 * A trace lists what the schedule ran as "slot:what": the state[27] of each scene shown (1 event,
 * 4 morning, 5 night, 6 no encounter, 7 holiday, 9 encounter) or M for the place menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DayScheduleTest {

    @Test
    public void a1_weekdayRunsTheMorningAndCommuteScenesThenThePlaceMenu() throws Exception {
        GameDriver.newGame();
        assertEquals("7:5", playUntil(4870));
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("0:4 1:1 2:M", playUntil(3331));
        assertEquals(1, GameDriver.state(60));
        assertEquals(0, GameDriver.state(179));
    }

    @Test
    public void a2_placeMenuMarksAnEventPlaysItOnceThenGivesEncounters() throws Exception {
        int[] flags = (int[]) GameDriver.field("flags");
        StageInfo[] actions = (StageInfo[]) GameDriver.field("actions");
        StageInfo[] marked = (StageInfo[]) GameDriver.field("placeActions");
        GameDriver.press(GameDriver.UP);
        assertEquals(-1, flags[17]);
        assertSame(actions[1], marked[0]);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(0, flags[17]);
        // six places in two columns: UP from the top left wraps to the bottom left
        GameDriver.press(GameDriver.UP);
        assertEquals(4, flags[17]);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(0, flags[17]);
        GameDriver.press(GameDriver.FIRE);
        String day = playUntil(4870);
        assertTrue(day, day.startsWith("2:1 "));
        assertTrue(((FlagSet) GameDriver.field("gameSeenFlags")).isSet(1));
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        day = playUntil(3331);
        assertTrue(day, day.endsWith("2:M"));
        assertNull(marked[0]);
        assertSame(actions[2], marked[1]);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        day = playUntil(3331);
        assertTrue(day, day.matches("2:[69] 3:M"));
        assertEquals(1, GameDriver.state(62));
    }

    @Test
    public void a3_saturdaySkipsSlotFourAndSundayHasNoPlaceMenu() throws Exception {
        playUntil(4870);
        ((int[]) GameDriver.field("state"))[60] = 4;
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("0:4 2:M 3:M 5:M 7:5", playUntil(4870).replaceAll("\\d:[69] ", ""));
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("0:4 2:1 4:7 7:5", playUntil(4870).replaceAll("\\d:[69] ", ""));
        assertEquals(6, GameDriver.state(60));
    }

    @Test
    public void a4_theDayLimitReturnsToTheTitle() throws Exception {
        ((int[]) GameDriver.field("state"))[60] = 19;
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("0:4", playUntil(2049));
        assertEquals(20, GameDriver.state(60));
    }

    @Test
    public void b1_prerequisitesBitsAndThresholdsDecideWhichEventsCanHappen() throws Exception {
        StageInfo parent = event(0, 1, 0, 0, 0), child = event(1, 1, 1, 0, 0);
        assertSame(parent, choose(new StageInfo[] { parent, child }, 1));
        assertSame(child, choose(new StageInfo[] { parent, child }, 1, 0));
        StageInfo first = event(0, 1, 0, 0, 0), after = event(1, 2, 0, 2000, 0);
        StageInfo never = new StageInfo(0, 2, 3, 0, 0, 99, 99, 0, 0, 0, 7, -1, 0, 0, "");
        StageInfo[] table = { first, after, never };
        assertSame(after, choose(table, 1, 0));
        assertNull(choose(table, 1, 0, 2));
        // category 3, required bit 3, forbidden bit 5, Sundays (day 6) in slots 2 to 4 at place 4, value 30
        StageInfo bits = new StageInfo(0, 0, 3, 0, 0, 3, 5, 0, 1 << 6, 2, 4, 1 << 4, 30, 0, "");
        table = new StageInfo[] { bits };
        int[] state = (int[]) GameDriver.field("state");
        state[105] = 0;
        state[97] = 30;
        assertNull(choose(table, 4));
        state[105] = 1 << 3;
        assertSame(bits, choose(table, 4));
        assertNull(choose(table, 1));
        state[97] = 29;
        assertNull(choose(table, 4));
        state[97] = 30;
        state[105] |= 1 << 5;
        assertNull(choose(table, 4));
    }

    @Test
    public void b2_tiesGoToTheFondestCharacterThenPriorityThenSubIndexThenChance() throws Exception {
        int[] state = (int[]) GameDriver.field("state");
        StageInfo one = event(0, 1, 0, 0, 0), two = event(1, 2, 0, 0, 0);
        state[95] = 10;
        state[96] = 20;
        assertSame(two, choose(new StageInfo[] { one, two }, 1));
        state[95] = 20;
        StageInfo parent = event(0, 1, 0, 0, 0), low = event(1, 1, 1, 0, 5), high = event(2, 1, 2, 0, 10);
        StageInfo early = event(3, 1, 1, 0, 10), twin = event(4, 1, 1, 0, 10);
        assertSame(high, choose(new StageInfo[] { parent, low, high }, 1, 0));
        assertSame(early, choose(new StageInfo[] { parent, high, early }, 1, 0));
        int mask = 0;
        for (int i = 0; i < 40; i++) {
            StageInfo c = choose(new StageInfo[] { one, two }, 1);
            mask |= c == one ? 1 : 2;
            c = choose(new StageInfo[] { parent, high, early, twin }, 1, 0);
            mask |= c == early ? 4 : c == twin ? 8 : 0;
        }
        assertEquals(15, mask);
    }

    /** An event with this flag id for any day, slot and place: category, sub index, prerequisite, required value. */
    private static StageInfo event(int flag, int category, int sub, int dep, int value) {
        return new StageInfo(0, flag, category, sub, 0, 99, 99, dep, -1, 0, 7, -1, value, 0, "");
    }

    /**
     * The game's chooseAction for the place in slot 3 of day 6, over the table with the given flag
     * ids seen; the game's own table and seen flags are put back after.
     */
    private static StageInfo choose(StageInfo[] table, int place, int... seen) throws Exception {
        GameScreen game = GameDriver.start();
        FlagSet flags = new FlagSet(32);
        for (int s : seen) {
            flags.set(s);
        }
        Object actions = GameDriver.field("actions"), done = GameDriver.field("gameSeenFlags");
        ((int[]) GameDriver.field("state"))[60] = 6;
        Method choose = GameScreen.class.getDeclaredMethod("chooseAction", int.class, int.class, int.class);
        choose.setAccessible(true);
        try {
            put("actions", table);
            put("gameSeenFlags", flags);
            return (StageInfo) choose.invoke(game, 0, place, 3);
        } finally {
            put("actions", actions);
            put("gameSeenFlags", done);
        }
    }

    private static void put(String name, Object value) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(GameDriver.start(), value);
    }

    /**
     * GameDriver.playUntil; returns the trace of the text pages and choices ("slot:kind") and the
     * place menus ("slot:M") it passed.
     */
    private static String playUntil(int code) throws Exception {
        StringBuilder trace = new StringBuilder();
        String[] last = { "" };
        GameDriver.playUntil(code, () -> {
            int at = GameDriver.current();
            String now = at == 3331 ? GameDriver.state(61) + ":M"
                    : at == 8966 || at == 8973 ? GameDriver.state(61) + ":" + GameDriver.state(27) : last[0];
            if (!now.equals(last[0])) {
                trace.append(now).append(' ');
                last[0] = now;
            }
        });
        return trace.toString().trim();
    }
}
