package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Finds resources bundled in the jar and opens the background music.
 */
public class MidiLoader {

    /**
     * Number of background music pieces: ids 0 to 27, in the resources "/bgm0.mid" to
     * "/bgm27.mid".
     */
    private static final int COUNT = 28;

    /**
     * Resources are read from the jar on this host, so there is nothing to set up.
     */
    public static void initialize(final int capacity, final String name, final Object extra) {
    }

    /**
     * Returns the resource, or null if it is missing; a name without a leading '/' is taken
     * from the jar root as well.
     */
    public static InputStream locate(final String name) {
        return MidiLoader.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
    }

    public static DataInputStream openStream(final String name) throws IOException {
        final InputStream in = locate(name);
        if (in == null)
            throw new IOException("resource not found: " + name);
        return new DataInputStream(in);
    }

    /**
     * Opens every background music piece, indexed by id.
     */
    public static SoundPlayer[] load(final String ext, final MediaCallback callback) throws IOException {
        final SoundPlayer[] players = new SoundPlayer[COUNT];
        for (int i = 0; i < COUNT; i++) {
            players[i] = SoundPlayer.open("/bgm" + i + "." + ext);
            players[i].listener = callback;
        }
        return players;
    }
}
