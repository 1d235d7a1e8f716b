package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * A first start with the data server unreachable: after the download notice (9987) the game tries
 * ten times, then shows box 9996, whose left soft key ends the app (MicroEmulator shows its
 * launcher again).
 */
public class DownloadErrorTest {

    @Test
    public void withoutTheDataServerTheFirstDownloadGivesUpAfterTenTriesAndTheLeftSoftKeyEndsTheApp() throws Exception {
        GameDriver.start(false);
        GameDriver.download();
        GameDriver.waitFor(9996, 30000);
        assertEquals(10, GameDriver.state(6));
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.until(() -> MIDletBridge.getCurrentMIDlet() != KTG_AYANO.getInstance(), 3000);
    }
}
