package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One game run, in name order. First start: help pages, settings, the common data downloaded from
 * the data server, the title. Then a new game's first events find bad local copies of their
 * scenario packs: a broken one (box 9994), fetched again; a stale one (box 10000), left there and
 * fetched at the next start after the resume prompt (9988).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BootTest {

    @Test
    public void a1_firstStartDownloadsTheCommonDataAndShowsTheTitle() throws Exception {
        GameDriver.start();
        GameDriver.waitFor(10240, 20000);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1, GameDriver.state(26));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor(9985, 3000);
        // the third row is vibration (type 2): LEFT/RIGHT toggle it
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(0, GameDriver.state(34));
        GameDriver.press(GameDriver.LEFT);
        assertEquals(1, GameDriver.state(34));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor(9987, 5000);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor(2048, 30000);
        assertNotNull(GameDriver.field("actions"));
    }

    @Test
    public void a2_aBrokenScenarioCopyIsFetchedAgainAfterBox9994() throws Exception {
        byte[] e1 = Files.readAllBytes(Paths.get("stubs/dataserver/e1.dat"));
        // cut short: one byte less than the length recorded at download
        store("KTGD1e1.dat", copy(Arrays.copyOf(e1, e1.length - 1), e1.length));
        // a new game with the default names, its prologue, the home menu
        GameDriver.playUntil(2567);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.playUntil(4870);
        // the home menu's last row: the next day, whose commute slot plays event 0 (pack e1)
        GameDriver.press(GameDriver.UP);
        GameDriver.playUntil(9994);
        GameDriver.playUntil(8966);
        assertArrayEquals(copy(e1, e1.length), stored("KTGD1e1.dat"));
    }

    @Test
    public void a3_aStaleScenarioCopyShowsBox10000AndTheFetchLeftThereResumesAtTheNextStart() throws Exception {
        byte[] e2 = Files.readAllBytes(Paths.get("stubs/dataserver/e2.dat"));
        byte[] old = e2.clone();
        // its version byte differs from the pack's row in SaveFile.table
        old[0]++;
        store("KTGD1e2.dat", copy(old, old.length));
        // event 0 to its end, then the place menu's first place: event 1 (pack e2)
        GameDriver.playUntil(3331);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.playUntil(10000);
        assertArrayEquals(copy(old, old.length), stored("KTGD1e2.dat"));
        // quit there: the next start offers to resume (9988), fetches e2, then the picture and
        // voice packs the scene names, each after its notice
        GameDriver.restart();
        GameDriver.waitFor(9988, 30000);
        GameDriver.playUntil(8966);
        assertEquals(1, GameDriver.state(27));
        assertArrayEquals(copy(e2, e2.length), stored("KTGD1e2.dat"));
    }

    /** A local copy as SaveFile keeps it: the length recorded at download, then the bytes. */
    private static byte[] copy(byte[] file, int length) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(length);
        out.write(file);
        return bytes.toByteArray();
    }

    private static void store(String name, byte[] record) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        store.addRecord(record, 0, record.length);
        store.closeRecordStore();
    }

    private static byte[] stored(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }
}
