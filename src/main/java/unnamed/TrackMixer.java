package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays the voice clips (WAV data kept by StreamDrainer) on channel 0, one clip at a time.
 */
public class TrackMixer {

    /**
     * Channel volumes 0 to 100; channel 0 is the voice (option state[39]).
     */
    private static int[] levels = { 100 };

    private static int masterVolume = 100;

    private static Player player;

    public static void setMasterVolume(final int volume) {
        masterVolume = volume;
    }

    /**
     * Sets the volume of channel ch (0 to 100); the clip now playing takes it at once.
     */
    public static void setLevel(final int ch, final int volume) {
        levels[ch] = volume;
        applyVolume();
    }

    public static int getLevel(final int ch) {
        return levels[ch];
    }

    /**
     * Background music volume step 0 to 5 (option state[32]).
     */
    public static void setSoundLevel(final int step) {
        SoundPlayer.setVolume(step * 20);
    }

    /**
     * Stops the clip now playing and plays this one loops times (0 = endlessly). A muted channel
     * plays nothing.
     */
    public static void playTrack(final StreamDrainer track, final int loops) {
        closeAll();
        if (levels[0] * masterVolume == 0)
            return;
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(track.data), "audio/x-wav");
            player.realize();
            applyVolume();
            player.setLoopCount(loops == 0 ? -1 : loops);
            player.start();
        } catch (final Exception e) {
            player = null;
        }
    }

    /**
     * Starts the stopped clip again from where it stopped.
     */
    public static void playAll() {
        try {
            if (player != null)
                player.start();
        } catch (final Exception e) {
        }
    }

    public static void stopAll() {
        try {
            if (player != null)
                player.stop();
        } catch (final Exception e) {
        }
    }

    /**
     * Stops the clip and lets it go, so nothing is left to start again.
     */
    public static void closeAll() {
        if (player != null)
            player.close();
        player = null;
    }

    private static void applyVolume() {
        if (player == null)
            return;
        final VolumeControl control = (VolumeControl) player
            .getControl("javax.microedition.media.control.VolumeControl");
        // Players without a volume control play at full volume.
        if (control != null)
            control.setLevel(levels[0] * masterVolume / 100);
    }
}
