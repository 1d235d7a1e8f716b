/*
 * Drives one game run through the title screen and system menu, with each test picking up where
 * the previous one left off; NAME_ASCENDING makes the a_ to l_ prefixes set that order. Test a
 * starts the game and wraps MicroEmulator in a recording proxy. Later tests rely on what earlier
 * ones leave behind: the volume and vibration set in d and e are what i expects loadOptions to
 * restore. The tests read the game's flags and state arrays directly and wait for state codes
 * through GameDriver.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/**
 * Title screen and system menu, in one game run: the title's items, keys and soft keys, and every
 * entry of the system menu from the title and in play. Calls the game makes to the platform
 * (platformRequest, notifyDestroyed) are recorded on their way to MicroEmulator.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest {

    /**
     * Static, so the recorded calls outlive the new test instance that JUnit creates for each
     * method and can be checked by later tests.
     */
    private static final List<String> platformCalls = new ArrayList<String>();

    /**
     * Reads the game's flags array afresh on each call, so checks made after a key press see
     * current values.
     */
    private static int[] flags() {
        return (int[]) GameDriver.field("flags");
    }

    /** The title's item ids, in order. */
    private static String titleItems() {
        String s = "";
        // flags()[7] holds the item count and flags()[8..] the item ids, so a title with items 0
        // and 2 yields "02".
        for (int i = 0; i < flags()[7]; i++) {
            s += flags()[8 + i];
        }
        return s;
    }

    private static void openSystemMenu() throws Exception {
        // Moves down until the highlighted title item has id 2; flags()[0] is the cursor index
        // into the id list.
        while (flags()[8 + flags()[0]] != 2) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(8706, 3000);
    }

    /** FIRE ends the title's intro (2049) and its logo slide. */
    private static void skipIntro() throws Exception {
        GameDriver.waitFor(2049, 5000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(2053, 3000);
    }

    /** Moves the system menu's cursor to the entry with the given id. */
    private static void select(int id) throws Exception {
        // The entry id under the cursor comes from a chain of lookups: flags()[63] indexes
        // flags()[59..], and that value indexes the id list at flags()[67..]. The loop stops after
        // 10 presses, so an id that is not on the page fails the assertion below instead of
        // looping forever.
        for (int i = 0; i < 10 && flags()[67 + flags()[59 + flags()[63]]] != id; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        assertEquals(id, flags()[67 + flags()[59 + flags()[63]]]);
    }

    @Test
    public void a_titleOffersContinueOnlyWithASaveAndExtrasOnlyOnceAnEventWasSeen() throws Exception {
        GameDriver.start();
        final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { MicroEmulator.class }, new InvocationHandler() {
                    // Only platformRequest, with its first argument, and notifyDestroyed are
                    // recorded. Every call, including those, is still forwarded to the real
                    // emulator, so the game runs as it would without the proxy.
                    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                        if (m.getName().equals("platformRequest") || m.getName().equals("notifyDestroyed")) {
                            platformCalls.add(m.getName() + (m.getName().equals("platformRequest") ? " " + args[0] : ""));
                        }
                        return m.invoke(emulator, args);
                    }
                }));
        GameDriver.toTitle();
        skipIntro();
        // With no save and no seen event, only items 0 and 2 are offered, and the cursor starts on
        // the first of them.
        assertEquals("02", titleItems());
        assertEquals(0, flags()[0]);
        // a save (saveSlot sets state[8]) and a seen event (finishAction sets its gallery flag)
        ((int[]) GameDriver.field("state"))[8] = 1;
        StageInfo[] actions = (StageInfo[]) GameDriver.field("actions");
        ((FlagSet) GameDriver.field("everSeenFlags")).set(actions[0].getValue(1));
        openSystemMenu();
        // Leaving the menu rebuilds the title's items, which now include 1 and 3.
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitFor(2053, 3000);
        assertEquals("0123", titleItems());
        ((int[]) GameDriver.field("state"))[8] = 0;
    }

    @Test
    public void b_upAndDownWrapAroundTheItems() throws Exception {
        while (flags()[0] != 0) {
            GameDriver.press(GameDriver.UP);
        }
        // At index 0, UP wraps to the last index, which is count - 1, and DOWN then wraps back to
        // 0.
        GameDriver.press(GameDriver.UP);
        assertEquals(flags()[7] - 1, flags()[0]);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(0, flags()[0]);
    }

    @Test
    public void c_rightSoftKeyOpensAppParameter8AndGoesBackToTheTitle() throws Exception {
        // The request's URL is application argument 8, and the intro then plays again.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor(2049, 3000);
        assertTrue(platformCalls.contains("platformRequest " + KTG_AYANO.getInstance().getAppArgs()[8]));
        skipIntro();
    }

    @Test
    public void d_volumeStepsBy20WrapsFrom0To100AndStopsThere() throws Exception {
        openSystemMenu();
        select(10);
        // From 40, two LEFT steps of 20 reach 0, and a third LEFT wraps to 100. RIGHT at 100 stays
        // at 100, and a final LEFT leaves 80, the value test i expects to be saved.
        assertEquals(40, GameDriver.state(32));
        // a level of 100 as loadOptions reads it, before any step this run
        int[] state = (int[]) GameDriver.field("state");
        state[32] = 100;
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(100, state[32]);
        state[32] = 40;
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.LEFT);
        assertEquals(0, GameDriver.state(32));
        GameDriver.press(GameDriver.LEFT);
        assertEquals(100, GameDriver.state(32));
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(100, GameDriver.state(32));
        GameDriver.press(GameDriver.LEFT);
        assertEquals(80, GameDriver.state(32));
    }

    @Test
    public void e_vibrationTurnsOffAndOn() throws Exception {
        select(2);
        assertEquals(1, GameDriver.state(34));
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(0, GameDriver.state(34));
    }

    @Test
    public void f_dataSettingsAskBeforeTheRestartAndSwitchTheDownloadNotice() throws Exception {
        select(4);
        // Entry 4 opens a page of further entries; flags()[63] is back to 0 once LEFT_SOFT leaves
        // it at the end.
        GameDriver.press(GameDriver.FIRE);
        select(12);
        GameDriver.press(GameDriver.FIRE);
        // FIRE on entry 12 waits at 10001 until LEFT_SOFT returns to the menu, and state[35] is 0
        // afterwards.
        GameDriver.waitFor(10001, 3000);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitFor(8706, 3000);
        assertEquals(0, GameDriver.state(35));
        select(13);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(0, GameDriver.state(37));
        GameDriver.press(GameDriver.LEFT);
        assertEquals(1, GameDriver.state(37));
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals(0, flags()[63]);
    }

    @Test
    public void g_manualTurnsItsFiftyPages() throws Exception {
        select(5);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(8707, 3000);
        // Pages run from 0 to 49: LEFT from page 0 wraps to 49, and two RIGHT presses pass 0 and
        // land on 1.
        GameDriver.press(GameDriver.LEFT);
        assertEquals(49, flags()[62]);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1, flags()[62]);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitFor(8706, 3000);
    }

    @Test
    public void h_galleryResetAsksThenClearsAndSaysSo() throws Exception {
        FlagSet seen = (FlagSet) GameDriver.field("everSeenFlags");
        int flag = ((StageInfo[]) GameDriver.field("actions"))[0].getValue(1);
        select(15);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(8712, 3000);
        // Pressing FIRE straight away at the prompt returns to the menu and keeps the flag. Moving
        // LEFT before FIRE clears it and shows 8713.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(8706, 3000);
        assertTrue(seen.isSet(flag));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(8713, 3000);
        assertFalse(seen.isSet(flag));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(8706, 3000);
    }

    @Test
    public void i_closingSavesTheOptionsThatTheNextStartLoads() throws Exception {
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitFor(2053, 3000);
        int[] state = (int[]) GameDriver.field("state");
        // These values are overwritten before loading, so getting back 80 and 0 shows that closing
        // the menu stored the values left by tests d and e.
        state[32] = 40;
        state[34] = 1;
        GameDriver.call("loadOptions");
        assertEquals(80, state[32]);
        assertEquals(0, state[34]);
    }

    @Test
    public void k_returnToTitleInPlayAsksFirst() throws Exception {
        // Choosing item 0 from the title leads through 2565, 2562 and 2567 into play. The
        // 20-second wait covers the time taken before 8966 appears.
        while (flags()[8 + flags()[0]] != 0) {
            GameDriver.press(GameDriver.UP);
        }
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(2565, 3000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(2562, 3000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(2567, 3000);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitFor(8966, 20000);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitFor(8706, 3000);
        select(7);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(8710, 3000);
        // FIRE on the prompt first returns to the menu. FIRE, RIGHT, FIRE then confirms, and the
        // run restarts at the title intro.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(8706, 3000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(2049, 5000);
    }

    @Test
    public void l_leftSoftKeyOnTheTitleQuits() throws Exception {
        // Test k leaves the run in the intro, so the intro is skipped first. The recorded calls
        // are then cleared so that only this key press's calls are compared.
        skipIntro();
        platformCalls.clear();
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals(6147, GameDriver.current());
        assertEquals("[notifyDestroyed]", platformCalls.toString());
    }
}
