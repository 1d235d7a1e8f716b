/*
 * Saves and loads through the game's own menus in one run, checking the KTGSave record byte by
 * byte, then restarts and loads again. The test methods run in name order. a2 stores a copy of the
 * state, the names and the event flags in static fields, which a6 compares after the load. The
 * static fields are needed because JUnit makes a new instance for each test method. slotList waits
 * until the slot list takes keys, and slot reads one 1224-byte block of the record.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Save and load in one game run, in name order: a save from the home menu (slot 1) and from the
 * place menu (slot 2), the overwrite confirmation; then a restart: the seen and read flags, the
 * Continue slot list and the load that resumes at the place menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveLoadTest {

    /**
     * These are snapshots shared between test methods: saved, names and events come from a2, slots
     * from a3, and seen from a4.
     */
    private static int[] saved;
    private static String[] names;
    private static byte[] seen, slots, events;

    @Test
    public void a1_theHomeMenuSavesIntoTheChosenSlotAndReturns() throws Exception {
        GameDriver.toTitle();
        // FIRE is pressed up to eight times to get from the title to the new-game confirmation,
        // and LEFT_SOFT then commits it.
        GameDriver.pressUntil(GameDriver.FIRE, 2567, 8);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.playUntil(4870);
        // Three DOWN presses from row 0 select row 3, the save row.
        for (int i = 0; i < 3; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
        slotList(4872);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.FIRE);
        // flags[180] at 3 marks the finished save. Slot 0 holds a leading byte of 101, a long, the
        // two names as UTF strings and the code 4877.
        assertEquals(3, flags()[180]);
        DataInputStream slot = slot(0);
        assertEquals(101, slot.read());
        slot.readLong();
        assertEquals(names()[0] + names()[1], slot.readUTF() + slot.readUTF());
        assertEquals(4877, slot.readInt());
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitFor(4870, 3000);
    }

    @Test
    public void a2_thePlaceMenuSavesTheDayAndPlaceIntoSlotTwo() throws Exception {
        // the home menu's last row: the next day
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.playUntil(3331);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        slotList(3332);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.LEFT);
        // The state is copied just before FIRE confirms, so the snapshot equals what the save
        // writes.
        saved = ((int[]) GameDriver.field("state")).clone();
        names = names().clone();
        events = flagSets("gameSeenFlags");
        GameDriver.press(GameDriver.FIRE);
        assertEquals(3, flags()[180]);
        DataInputStream slot = slot(1);
        // 9 bytes are the leading byte and the long (1 + 8). After the two names comes 3328, the
        // place-menu code saved with the slot.
        slot.skip(9);
        slot.readUTF();
        slot.readUTF();
        assertEquals(3328, slot.readInt());
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitFor(3331, 3000);
    }

    @Test
    public void a3_theOverwriteConfirmationStartsOnNoWhichKeepsTheSlot() throws Exception {
        // The bytes are copied so that the record can be compared after the confirmation is
        // refused.
        slots = record("KTGSave");
        GameDriver.press(GameDriver.RIGHT_SOFT);
        slotList(3332);
        // The list opens on slot 1, the slot saved last. Its FIRE asks for confirmation
        // (flags[180] = 2) with choice 1 preselected, and FIRE on that choice returns to the list
        // without writing anything.
        assertEquals(1, flags()[178]);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(2, flags()[180]);
        assertEquals(1, flags()[18]);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1, flags()[180]);
        assertArrayEquals(slots, record("KTGSave"));
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitFor(3331, 3000);
    }

    @Test
    public void a4_afterARestartTheTitleKnowsTheSeenEventsAndTheReadTextStaysRead() throws Exception {
        // Read text must exist before the restart, or comparing the flags afterwards would only
        // compare empty sets.
        seen = flagSets("everSeenFlags", "textReadFlags");
        FlagSet read = (FlagSet) GameDriver.field("textReadFlags");
        int count = 0;
        for (int i = 0; i < read.getSize(); i++) {
            count += read.isSet(i) ? 1 : 0;
        }
        assertTrue(count > 0);
        GameDriver.restart();
        GameDriver.waitFor(2049, 30000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(2053, 5000);
        // new game, Continue, settings, Extras
        assertEquals(4, flags()[7]);
        assertArrayEquals(seen, flagSets("everSeenFlags", "textReadFlags"));
    }

    @Test
    public void a5_continueStartsOnTheNewestSlotAndRefusesAnEmptyOne() throws Exception {
        // The title cursor starts on row 1. On the Continue list, slot 2 has never been saved, so
        // FIRE there leaves flags[180] at 1.
        assertEquals(1, flags()[0]);
        GameDriver.press(GameDriver.FIRE);
        slotList(2056);
        assertEquals(1, flags()[178]);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1, flags()[180]);
        // the slot drawn follows the cursor both ways
        GameDriver.press(GameDriver.UP);
        assertEquals(1, flags()[178]);
        assertEquals(1, GameDriver.field("selectedSlot"));
    }

    @Test
    public void a6_loadingSlotTwoResumesAtThePlaceMenuOfTheSavedDay() throws Exception {
        // The load confirmation starts on 1, and LEFT moves it off. flags[180] at 4 then marks the
        // load, and FIRE goes on to the place menu.
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1, flags()[18]);
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(4, flags()[180]);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(3331, 5000);
        int[] state = (int[]) GameDriver.field("state");
        assertEquals(1, state[60]);
        // Every entry from 60 to 174 must come back as saved in a2, including day 1 in state[60].
        for (int i = 60; i <= 174; i++) {
            assertEquals("state[" + i + "]", saved[i], state[i]);
        }
        assertEquals(names[0] + names[1], names()[0] + names()[1]);
        assertArrayEquals(events, flagSets("gameSeenFlags"));
        GameDriver.press(GameDriver.DOWN);
        assertEquals(0, flags()[17]);
    }

    private static DataInputStream slot(int index) throws Exception {
        // Each slot takes a fixed 1224 bytes, so slot n starts at 1224 × n; for example, slot 1
        // starts at byte 1224.
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(record("KTGSave")));
        in.skip(1224 * index);
        return in;
    }

    private static byte[] record(String name) throws Exception {
        DataInputStream in = ((TextRenderer) GameDriver.field("painter")).openRecord(name);
        byte[] all = new byte[in.available()];
        in.readFully(all);
        return all;
    }

    /** Waits until the slot list runs and takes keys (after its first frame). */
    private static void slotList(int code) throws Exception {
        GameDriver.waitFor(code, 3000);
        // The screen code appears before the list is ready. flags[180] turns 1 once the list takes
        // keys, and pressing earlier would lose the key.
        while (flags()[180] != 1) {
            Thread.sleep(20);
        }
    }

    /**
     * Flag sets of the game (everSeenFlags: seen events, textReadFlags: read text, gameSeenFlags: this game's
     * events) as they are stored.
     */
    private static byte[] flagSets(String... sets) throws Exception {
        // The sets are written one after another, in the order given, into a single byte array
        // that can be compared with assertArrayEquals.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (String set : sets) {
            ((FlagSet) GameDriver.field(set)).write(out);
        }
        return bytes.toByteArray();
    }

    private static int[] flags() {
        return (int[]) GameDriver.field("flags");
    }

    private static String[] names() {
        return (String[]) GameDriver.field("playerNames");
    }
}
