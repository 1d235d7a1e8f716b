package unnamed;

/**
 * The sound on/off option (state[33]).
 */
public class SoundSwitch {

    /**
     * Whether a paused endless sound may start again when sound is switched back on.
     */
    public static void setActive(final boolean active) {
        SoundPlayer.resumeAllowed = active;
    }

    public static void applyState(final boolean on) {
        SoundPlayer.setPaused(!on);
    }
}
