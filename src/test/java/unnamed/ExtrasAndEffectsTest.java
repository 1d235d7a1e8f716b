package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.load;
import static unnamed.GameDriver.op;
import static unnamed.GameDriver.script;
import static unnamed.GameDriver.text;

import java.lang.reflect.Proxy;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * One game run, in name order: on the prologue's text page small scripts are put into the
 * game's script buffer (as ScriptTest does) to ask for music, a sound effect, vibration and a
 * screen shake; script opcode 56 then plays scenario events: the mini-game's, the first one (answered)
 * and the last night's (credits roll, trial-end screen, day 20), which returns to the title;
 * Extras then shows those events unlocked and replays the first; last, the MIDlet is suspended
 * and resumed.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExtrasAndEffectsTest {

    @Test
    public void a_scriptsPlayMusicAndSoundEffects() throws Exception {
        GameDriver.newGame();
        GameDriver.waitFor(8966, 20000);
        // music 2 and sound effect 1 of the common data
        script();
        op(12, 0, 2, 11, 0, 1);
        text(9101, "A");
        run();
        assertSame(GameScreen.musicPlayers[2], SoundPlayer.current);
        assertEquals(Player.STARTED, effect(1).getState());
    }

    @Test
    public void b_vibrationAndScreenShakeFollowTheScript() throws Exception {
        final int[] vibrated = { 0 };
        final Device device = DeviceFactory.getDevice();
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
                new Class[] { Device.class }, (proxy, method, args) -> {
                    if (method.getName().equals("vibrate")) {
                        vibrated[0] = (Integer) args[0];
                    }
                    return method.invoke(device, args);
                }));
        int x = MainCanvas.offsetX;
        boolean shaken = false;
        try {
            script();
            op(64, 3, 65, 4, 1);
            text(9103, "C");
            load();
            GameDriver.press(GameDriver.FIRE);
            for (long end = System.currentTimeMillis() + 2000; GameDriver.current() != 8966
                    || GameState.originX != x; Thread.sleep(5)) {
                shaken |= GameState.originX != x;
                assertTrue(System.currentTimeMillis() < end);
            }
        } finally {
            DeviceFactory.setDevice(device);
        }
        assertEquals(300, vibrated[0]);
        assertTrue(shaken);
    }

    @Test
    public void c_miniGameSpeedsUpWhileUpIsHeldAndEndsEarlyOnTheLeftSoftKey() throws Exception {
        // op 56: the event of category 1, sub index 2 (pack e1, downloaded first), whose second
        // step is the mini-game
        script();
        op(56, 1, 2);
        text(9104, "D");
        load();
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(9987, 20000);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor(8966, 20000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(10498, 3000);
        int[] flags = (int[]) GameDriver.field("flags");
        GameView view = (GameView) BaseCanvas.mainCanvas;
        view.keyPressed(GameDriver.UP);
        Thread.sleep(500);
        view.keyReleased(GameDriver.UP);
        assertTrue(flags[101] > 5000 && flags[99] > 0);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitFor(8966, 3000);
        // ended before 100 frames: result 4, on which the event's script branches
        assertEquals(4, GameDriver.state(164));
        assertTrue(((String[]) GameDriver.field("labels"))[5].contains("\u653e\u68c4"));
    }

    @Test
    public void d_lastNightRollsTheCreditsShowsTheTrialEndAndReturnsToTheTitle() throws Exception {
        // op 56 to the first event (category 1, sub index 0), answered with its first answer
        script();
        op(56, 1, 0);
        text(9105, "E");
        load();
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(8966, 20000);
        GameDriver.pressUntil(GameDriver.FIRE, 8973, 3);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(8966, 3000);
        // then op 56 to the last night's event (category 1, sub index 4)
        script();
        op(56, 1, 4);
        text(9106, "F");
        load();
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(8966, 20000);
        GameDriver.pressUntil(GameDriver.FIRE, 12034, 4);
        int[] flags = (int[]) GameDriver.field("flags");
        // FIRE held runs through the pages; the left soft key ends the roll
        int page = flags[168];
        GameView view = (GameView) BaseCanvas.mainCanvas;
        view.keyPressed(GameDriver.FIRE);
        Thread.sleep(800);
        view.keyReleased(GameDriver.FIRE);
        assertTrue(flags[168] >= page + 2 && flags[168] < 18);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitFor(11265, 3000);
        Thread.sleep(500);
        assertEquals(11265, GameDriver.current());
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(2049, 10000);
    }

    @Test
    public void e_extrasShowSeenEventsUnlockedAndReplayOneUntilTheRightSoftKey() throws Exception {
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(2053, 10000);
        // New game, System, Extras (no save, so no Continue): UP wraps to the last
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(9730, 3000);
        int[] flags = (int[]) GameDriver.field("flags");
        // events 0, 2 and 6 were seen
        assertEquals(300 / ((StageInfo[]) GameDriver.field("actions")).length, flags[85]);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(9732, 3000);
        // category 1 holds events 0, 2, 4 and 6; unseen ones are locked (-1)
        int[] entries = (int[]) GameDriver.field("replayEntries");
        assertEquals(0, entries[0]);
        assertEquals(2, entries[1]);
        assertEquals(-1, entries[2]);
        assertEquals(6, entries[3]);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(9732, GameDriver.current());
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(8966, 10000);
        // in the replay only the answer given before may be picked
        GameDriver.pressUntil(GameDriver.FIRE, 8973, 3);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(8973, GameDriver.current());
        // the refusal plays the error sound (common sound 17)
        assertNotNull(effect(17));
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(8966, 3000);
        assertEquals(1, GameDriver.state(88));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor(9732, 5000);
        assertEquals(0, GameDriver.state(88));
    }

    @Test
    public void f_suspendStopsTheMusicAndResumeRestartsIt() throws Exception {
        SoundPlayer music = SoundPlayer.current;
        assertTrue(music != null);
        KTG_AYANO.getInstance().pauseApp();
        assertNull(SoundPlayer.current);
        Thread.sleep(300);
        assertFalse(SoundPlayer.vibrateEnabled);
        KTG_AYANO.getInstance().startApp();
        assertSame(music, SoundPlayer.current);
        assertFalse(KTG_AYANO.paused);
    }

    /** The player of common sound effect n, made when it first played. */
    private static Player effect(int n) {
        return (Player) GameDriver.get(PackReader.class, ((PackReader[]) GameDriver.field("sounds"))[n], "player");
    }

    /** Loads the script and ends the page on screen with FIRE, so the game runs it. */
    private static void run() throws Exception {
        load();
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(8966, 3000);
    }
}
