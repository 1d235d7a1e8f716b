/*
 * Walks a new game in one run with GameDriver: title, intro, name screen with its input box,
 * confirmation, prologue, home menu and next day. The test methods run in name order and each
 * starts where the previous one stopped; a1 to a6 share the name screen and the saved options, and
 * b1 to b6 share the game that follows. Most checks read flags, state and playerNames by field
 * name. inked and glyph compare painted pixels, and enterName drives the emulator's TextBox
 * directly.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * New game in one game run, in name order: the name screen and its input box, the confirmation,
 * the new-game reset and prologue, the home menu and the next day.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {

    /**
     * These strings are compared against playerNames. FAMILY and GIVEN are the names the name
     * screen starts with, and TARO is the given name typed in and kept from a3 onwards.
     */
    private static final String FAMILY = "\u85e4\u5bab", GIVEN = "\u54f2\u6717", TARO = "\u592a\u90ce";

    @Test
    public void a1_newGameShowsTheIntroThenTheNameScreenWithTheDefaultNames() throws Exception {
        // From the title, FIRE leads to the menu (2053) and then to the intro (2565), where
        // RIGHT_SOFT changes nothing. FIRE then opens the name screen (2562) with its cursor on
        // row 1.
        GameDriver.toTitle();
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(2053, 5000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(2565, 3000);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(2565, GameDriver.current());
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(2562, 3000);
        assertEquals(1, flags()[13]);
        assertEquals(FAMILY, playerNames()[2]);
        assertEquals(GIVEN, playerNames()[3]);
    }

    @Test
    public void a2_theLeftSoftKeyAndTheBackRowReturnToTheTitle() throws Exception {
        // LEFT_SOFT returns to the title menu. DOWN from row 1 reaches row 2, whose FIRE also goes
        // back to the title.
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitFor(2053, 3000);
        nameScreen();
        GameDriver.press(GameDriver.DOWN);
        assertEquals(2, flags()[13]);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(2053, 3000);
        nameScreen();
    }

    @Test
    public void a3_theGivenNameIsTypedInTheBoxWhileTheMusicPauses() throws Exception {
        // UP from row 1 selects row 0, the given name. enterName also checks that the music lock
        // count is 1 while the box is open and 0 after it closes.
        GameDriver.press(GameDriver.UP);
        assertEquals(0, flags()[13]);
        assertEquals(TARO, enterName(TARO, true));
    }

    @Test
    public void a4_blankHalfWidthAndMixedInputKeepTheOldName() throws Exception {
        // A new name is taken only when each of its characters is accepted. Empty input, a space,
        // plain letters and a mix all keep TARO, while the escaped two-character string replaces
        // it. The last call puts TARO back for the later tests.
        assertEquals(TARO, enterName("", false));
        assertEquals(TARO, enterName(" ", false));
        assertEquals(TARO, enterName("ab", false));
        assertEquals(TARO, enterName("a\u592a", false));
        assertEquals("\uff21\uff22", enterName("\uff21\uff22", false));
        assertEquals(TARO, enterName(TARO, false));
    }

    @Test
    public void a5_theConfirmationTogglesGoesBackOrCommitsTheNames() throws Exception {
        // The confirmation (2567) opens on choice 0, where FIRE goes back. RIGHT_SOFT also goes
        // back.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(2567, 3000);
        assertEquals(0, flags()[14]);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(2562, 3000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(2567, 3000);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor(2562, 3000);
        GameDriver.press(GameDriver.FIRE);
        // RIGHT, LEFT, LEFT moves the choice 0 to 1, 1 to 0, and 0 to 1, so the two choices toggle
        // in both directions.
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.LEFT);
        assertEquals(1, flags()[14]);
        GameDriver.press(GameDriver.FIRE);
        // Each name-screen code shifted right by 8 gives 10 (2562 >> 8 and 2567 >> 8 are both 10),
        // so the loop waits until the game has left those screens.
        while (GameDriver.current() >> 8 == 10) {
            Thread.sleep(20);
        }
        String[] names = playerNames();
        // Committing copies the family and given names into entries 0 and 1 and into entries 4 and
        // 5.
        assertEquals(FAMILY + TARO + FAMILY + TARO, names[0] + names[1] + names[4] + names[5]);
    }

    @Test
    public void a6_theNamesAreSavedWithTheOptions() throws Exception {
        // In the KTGConf record the two names follow 13 bytes of other options, as two UTF
        // strings.
        java.io.DataInputStream in = ((TextRenderer) GameDriver.field("painter")).openRecord("KTGConf");
        in.skip(13);
        assertEquals(FAMILY + TARO, in.readUTF() + in.readUTF());
    }

    @Test
    public void b1_thePrologueNightEndsInTheHomeMenu() throws Exception {
        // Day 0 is the prologue night. After it, state 27 reads 5 and flags[35] reads 114 at the
        // home menu.
        assertEquals(0, GameDriver.state(60));
        GameDriver.playUntil(4870);
        assertEquals(5, GameDriver.state(27));
        assertEquals(114, flags()[35]);
    }

    @Test
    public void b2_theHomeMenuRowsWrapAndMarkUnreadMailAndTheSpecialScene() throws Exception {
        // The cursor starts on row 0 and UP wraps to row 4. Later, two DOWN presses go from 4 to 0
        // to 1, so the rows wrap at both ends.
        assertEquals(0, flags()[34]);
        GameDriver.press(GameDriver.UP);
        assertEquals(4, flags()[34]);
        int[] state = (int[]) GameDriver.field("state");
        // Raising state[171] and state[150] adds ink to the right of rows 1 and 2. Both are
        // cleared again so that the later tests see the rows unmarked.
        int mail = inked(1), scene = inked(2);
        state[171] = 1;
        state[150] = 1;
        assertTrue(inked(1) > mail);
        assertTrue(inked(2) > scene);
        state[171] = 0;
        state[150] = 0;
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(1, flags()[34]);
    }

    @Test
    public void b3_eachNightTakesAPointFromTheCharactersNotMetButNotOnAHoliday() throws Exception {
        int[] state = (int[]) GameDriver.field("state");
        // After a night with state[136] at 1, state[95] falls from 10 to 9 and state[96] stays at
        // 10. With state[158] at 2, the second night leaves state[95] at 9.
        state[95] = 10;
        state[96] = 10;
        state[136] = 1;
        GameDriver.homeRow(2);
        GameDriver.playUntil(4870);
        assertEquals("9 10 0", state[95] + " " + state[96] + " " + state[97]);
        state[158] = 2;
        GameDriver.homeRow(2);
        GameDriver.playUntil(4870);
        state[158] = 0;
        assertEquals(9, state[95]);
    }

    @Test
    public void b5_aSecondNewGameClearsWhatTheFirstLeft() throws Exception {
        // restart may take long, hence the 30-second wait for 2049. The name screen still shows
        // TARO, which was read back from the saved options.
        GameDriver.restart();
        GameDriver.waitFor(2049, 30000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(2053, 5000);
        nameScreen();
        assertEquals(TARO, playerNames()[3]);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(2567, 3000);
        // Values from earlier play, together with a sender's column 3, are changed on the
        // confirmation screen. After LEFT_SOFT commits the new game, all of them are back at 0,
        // and the column is back at -10.
        int[] state = (int[]) GameDriver.field("state");
        state[150] = 3;
        state[171] = 2;
        ((int[][]) GameDriver.field("senderStates"))[0][3] = 5;
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.playUntil(4870);
        assertEquals("0 0 0 0 0 -10", state[60] + " " + state[95] + " " + state[136] + " " + state[150] + " " + state[171] + " "
                + ((int[][]) GameDriver.field("senderStates"))[0][3]);
    }

    @Test
    public void b6_theCountdownShowsTheDaysLeftInDigitsAndFireStartsTheNextDay() throws Exception {
        GameDriver.homeRow(4);
        GameDriver.waitFor(4880, 5000);
        // Row 4 opens the countdown (4880) with flags[44] at 18. FIRE sets flags[41] to 239.
        assertEquals(18, flags()[44]);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(239, flags()[41]);
        // The two digit cells painted by drawHomeMenu must match, pixel for pixel, the cells at
        // (16,16) and (128,16) of image 3,8.
        Image sheet = (Image) GameDriver.call("loadImage", 3, 8);
        Image shown = GameDriver.paint("drawHomeMenu", 2308);
        int x = flags()[42] + 80 + GameState.originX, y = 210 + GameState.originY;
        assertEquals(glyph(sheet, 16, 16) + glyph(sheet, 128, 16), glyph(shown, x, y) + glyph(shown, x + 16, y));
        GameDriver.press(GameDriver.FIRE);
        // The loop keeps pressing nothing and fails after five seconds if state[60] has not left
        // day 0.
        for (long end = System.currentTimeMillis() + 5000; GameDriver.state(60) == 0; Thread.sleep(20)) {
            assertTrue("no new day", System.currentTimeMillis() < end);
        }
    }

    /**
     * Reads one 16-by-16 block and masks off the alpha byte so that only colour is compared. The
     * array is returned as a string so that assertEquals shows the difference.
     */
    private static String glyph(Image image, int x, int y) {
        int[] rgb = new int[256];
        image.getRGB(rgb, 0, 16, x, y, 16, 16);
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] &= 0xffffff;
        }
        return java.util.Arrays.toString(rgb);
    }

    /** Paints the home menu rows (layer 2307) and counts the pixels that are not white right of the row's label. */
    private static int inked(int row) throws Exception {
        // h is the row height from state 22. x lies 1 pixel right of the label, which is drawn 12
        // pixels in, and y is the row's centre line minus half a row. For example, h = 16 and row
        // 1 give y = originY + 52 + 18 - 8, which is originY + 62. The counted strip ends 100
        // pixels from originX.
        int x = GameState.originX, y = GameState.originY, h = GameDriver.state(22);
        x += 12 + ((TextRenderer) GameDriver.field("painter")).textWidth(((String[]) GameDriver.field("labels"))[220 + row]) + 1;
        y += 52 + row * (h + 2) - h / 2;
        return GameDriver.inked("drawHomeMenu", 2307, x, y, GameState.originX + 100 - x, h);
    }

    private static void nameScreen() throws Exception {
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(2565, 3000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(2562, 3000);
    }

    /**
     * FIRE opens the box. The box's first command is then run through the display, as the user's
     * soft key would run it, and the given name is returned.
     */
    private static String enterName(String text, boolean music) throws Exception {
        GameDriver.press(GameDriver.FIRE);
        long end = System.currentTimeMillis() + 3000;
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // the box takes commands once it is shown and has its listener, as a user sees its soft key
        while (!(display.getCurrent() instanceof TextBox) || GameDriver.get(Displayable.class, display.getCurrent(), "listener") == null) {
            assertTrue("no input box", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        // music is true only in a3, where the first box checks the SoundPlayer lock: 1 while
        // typing and 0 after the box closes.
        Displayable box = display.getCurrent();
        if (music) {
            assertEquals(1, GameDriver.get(SoundPlayer.class, null, "lockCount"));
        }
        ((TextBox) box).setString(text);
        // getCommands is not public on Displayable, so reflection is used to reach the box's
        // command list.
        java.lang.reflect.Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        display.commandAction((Command) ((java.util.Vector<?>) commands.invoke(box)).elementAt(0), box);
        GameDriver.waitFor(2562, 3000);
        if (music) {
            assertEquals(0, GameDriver.get(SoundPlayer.class, null, "lockCount"));
        }
        return playerNames()[3];
    }

    private static int[] flags() {
        return (int[]) GameDriver.field("flags");
    }

    private static String[] playerNames() {
        return (String[]) GameDriver.field("playerNames");
    }
}
