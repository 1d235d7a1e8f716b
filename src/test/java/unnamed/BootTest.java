package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** First start: help pages, settings, the common data downloaded from the data server, the title. */
public class BootTest {

    @Test
    public void firstStartDownloadsTheCommonDataAndShowsTheTitle() throws Exception {
        GameDriver.start();
        GameDriver.waitFor(10240, 20000);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1, GameDriver.state(26));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor(9985, 3000);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor(9987, 5000);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor(2048, 30000);
        assertNotNull(GameDriver.field("actions"));
    }
}
