/*
 * Wraps a MIDP media Player for one sound and tracks a single static current player shared by all
 * instances. play stops the previous current sound and starts this one. stopCurrent, setPaused,
 * pauseCurrent with releaseLock, and setVolume all act on current. lockCount counts nested
 * pauseCurrent calls, and while it is above zero stops do not rewind and setPaused leaves the
 * player alone.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer implements PlayerListener {
  public volatile Player player;
  private VolumeControl volumeControl;
  public int loopCount;
  public static SoundPlayer current;
  public static boolean paused;
  public static int lockCount;
  public static int volumeLevel = 20;
  public static boolean vibrateEnabled = true;
  public MediaCallback listener;
  public String mimeType;
  public static boolean pendingFlag = false;
  public static boolean resumeAllowed = false;
  public String sourceUrl;

  public static SoundPlayer open(String url) throws IOException {
    return openWithType(url, null);
  }

  public static SoundPlayer openWithType(String url, String preferredType)
      throws IOException {
    SoundPlayer instance = new SoundPlayer();
    // The content type defaults to MIDI when none is given.
    instance.mimeType = preferredType == null ? "audio/midi" : preferredType;
    try {
      try {
        instance.sourceUrl = url;
        instance.player = Manager.createPlayer(MidiLoader.locate(url),
            instance.mimeType);
      } catch (MediaException e) {
        // Retry with the other 3GPP content type
        if (instance.mimeType.equals("video/3gpp"))
          instance.mimeType = "audio/3gpp";
        else
          instance.mimeType = "video/3gpp";
        // Any failed type other than video/3gpp, including the MIDI default, is retried as
        // video/3gpp.
        instance.sourceUrl = url;
        instance.player = Manager.createPlayer(MidiLoader.locate(url),
            instance.mimeType);
      }
      instance.player.realize();
      try {
        instance.volumeControl = (VolumeControl) instance.player
            .getControl("javax.microedition.media.control.VolumeControl");
      } catch (Exception e) {
        instance.volumeControl = null;
      }
      instance.applyVolume();
      instance.player.addPlayerListener(instance);
    } catch (Throwable t) {
    }
    // Every failure after creation is swallowed, so the returned instance can hold a null or
    // unrealized player, which is why the methods below check player for null.
    return instance;
  }

  public void play(int loops) {
    try {
      // While paused nothing is started, yet this player still becomes current with its loop
      // count, so a later unpause or releaseLock can start it.
      if (!paused) {
        if (current != null && current.player != null) {
          // 400 == Player.STARTED
          if (current.player.getState() == Player.STARTED)
            current.player.stop();
          current.player.deallocate();
        }
        if (player != null) {
          // below 300 == not yet PREFETCHED
          if (player.getState() < Player.PREFETCHED) {
            player.prefetch();
            try {
              volumeControl = (VolumeControl) player
                  .getControl("javax.microedition.media.control.VolumeControl");
            } catch (Exception e) {
              volumeControl = null;
            }
            applyVolume();
          }
          // A loops value of 0 maps to -1, which plays forever; a value of 3 plays three times.
          player.setLoopCount(loops == 0 ? -1 : loops);
          player.start();
        }
      }
    } catch (Throwable t) {
    }
    current = this;
    loopCount = loops;
  }

  public static void stopCurrent() {
    if (current != null) {
      try {
        if (current.player != null) {
          if (current.player.getState() == Player.STARTED) {
            current.player.stop();
            if (lockCount == 0)
              current.player.setMediaTime(0L);
          }
          current.player.deallocate();
        }
      } catch (Throwable t) {
        // On any failure the player reference is dropped, and current is cleared either way.
        current.player = null;
      }
      current = null;
    }
  }

  public static void setPaused(boolean pausedState) {
    if (paused != pausedState) {
      paused = pausedState;
      if (lockCount == 0 && current != null) {
        if (pausedState) {
          try {
            if (current.player != null) {
              if (current.player.getState() == Player.STARTED)
                ;
              // Pausing deallocates the current player but keeps it as current.
              current.player.deallocate();
            }
          } catch (Throwable t) {
          }
        } else if (current.loopCount == 0 && resumeAllowed)
          current.play(current.loopCount);
      }
    }
  }

  /**
   * Stops the current sound through stopCurrent after raising lockCount, so the sound is not
   * rewound. It then restores current so that releaseLock can restart it. Each call needs a
   * matching releaseLock.
   */
  public static void pauseCurrent() {
    lockCount++;
    if (current != null) {
      SoundPlayer saved = current;
      stopCurrent();
      current = saved;
    }
  }

  public static void releaseLock() {
    // Restarts with play(0) only for an endlessly looping sound, and only once the last lock is
    // released. For example, two pauseCurrent calls need two releaseLock calls.
    if (--lockCount == 0 && !paused && current != null
        && current.loopCount == 0)
      current.play(0);
  }

  public static void setVibrateEnabled(boolean enabled) {
    vibrateEnabled = enabled;
  }

  public static void vibrate(int durationMs) {
    if (vibrateEnabled)
      BaseCanvas.vibrator.vibrate(durationMs);
  }

  public void playerUpdate(Player p, String event, Object data) {
    // Events are compared by reference with the PlayerListener constants. The ended flag becomes
    // true on start or when an endless sound ends. It becomes false on stop or when a counted
    // sound ends.
    if (event == PlayerListener.END_OF_MEDIA)
      if (loopCount == 0)
        setEnded(true);
      else
        setEnded(false);
    if (event == PlayerListener.STARTED)
      setEnded(true);
    if (event == PlayerListener.STOPPED)
      setEnded(false);
    if (event == PlayerListener.END_OF_MEDIA && listener != null)
      listener.onEnded(sourceUrl);
  }

  private void applyVolume() {
    if (volumeControl != null)
      volumeControl.setLevel(volumeLevel);
  }

  /**
   * The level is kept for all later players. Only a current player that is started gets it at
   * once; others receive it in openWithType or play.
   */
  public static void setVolume(int level) {
    volumeLevel = level;
    if (current != null && current.player != null
        && current.player.getState() == Player.STARTED)
      current.applyVolume();
  }

  private static void setEnded(boolean isEnded) {
    ended = isEnded;
  }

  private SoundPlayer() {
  }

  private static boolean ended = false;
}
