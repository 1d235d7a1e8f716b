package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Reads the header and the entries of a pack file.
 */
public class PackReader {

    private boolean compressed;

    private int count;

    private String label;

    /**
     * The sound effect (MIDI) the pack holds, and the player made from it when it first plays.
     */
    private byte[] data;

    private Player player;

    public PackReader(final InputStream stream) throws Throwable {
        this.parse(stream);
    }

    private void parse(final InputStream stream) throws Throwable {
        final DataInputStream dataStream = new DataInputStream(stream);
        System.out.println(dataStream);
        // Read the packfile headers.
        this.count = dataStream.read();
        this.compressed = dataStream.read() == 1;
        // A nonzero flag byte means a UTF label follows; otherwise the label stays null.
        if (stream.read() != 0) {
            this.label = dataStream.readUTF();
        }
        // Read the entries in the package.
        for (int cnt = 0; cnt < this.count; cnt++) {
            // Each entry is a 4-byte big-endian length followed by that many bytes. The loop
            // consumes them all.
            final int entrySize = dataStream.readInt();
            // Read the entry.
            final byte[] entry = new byte[entrySize];
            StreamUtil.readFully(stream, entry, 0, entrySize);
            // A pack holds one sound; it is kept for play.
            this.data = entry;
        }
    }

    /**
     * Plays the sound once from its start at the music volume (SoundPlayer.volumeLevel, state[32]),
     * beside the music. Nothing plays while sound is switched off or the volume is 0.
     */
    public void play() {
        if (SoundPlayer.paused || SoundPlayer.volumeLevel == 0)
            return;
        try {
            if (this.player == null) {
                this.player = Manager.createPlayer(new ByteArrayInputStream(this.data), "audio/midi");
                this.player.realize();
            }
            this.player.stop();
            this.player.setMediaTime(0L);
            final VolumeControl control = (VolumeControl) this.player
                .getControl("javax.microedition.media.control.VolumeControl");
            if (control != null)
                control.setLevel(SoundPlayer.volumeLevel);
            this.player.start();
        } catch (final Throwable t) {
        }
    }

    public String getLabel() {
        return this.label;
    }

}
