package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. startApp builds the canvas, the scene manager and the game scene, then runs the
 * scene loop on its own thread.
 */
public class KTG_AYANO extends MIDlet implements Runnable {

    /**
     * Set by pauseApp; MainCanvas.checkPlayback restarts the music and clears it when the canvas
     * is shown again.
     */
    public static boolean paused;

    private static KTG_AYANO instance;

    private MainCanvas main;

    public static KTG_AYANO getInstance() {
        return instance;
    }

    /**
     * The app parameters from the resource "fi"; at least 10 entries.
     */
    public String[] getAppArgs() {
        return DialogUtil.readParameters(10);
    }

    protected void startApp() {
        // A second call is a resume: everything is already running. The host may send the canvas
        // no show notice, so the resume does what that notice does (the music plays again).
        if (this.main != null) {
            BaseCanvas.onVisibilityChanged(1);
            return;
        }
        instance = this;
        BaseCanvas.midlet = this;
        BaseCanvas.vibrator = Display.getDisplay(this);
        BaseCanvas.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // The canvas comes first: MainCanvas and GameScreen read its size when they are built.
        final GameView view = new GameView();
        BaseCanvas.mainCanvas = view;
        BaseCanvas.returnCanvas = view;
        this.main = new MainCanvas(this);
        BaseCanvas.screen = this.main;
        Display.getDisplay(this).setCurrent(view);
        this.main.setScene(new GameScreen(), 0);
        new Thread(this).start();
    }

    protected void pauseApp() {
        paused = true;
        this.main.setPaused(true);
        SoundPlayer.stopCurrent();
        TrackMixer.stopAll();
    }

    protected void destroyApp(final boolean unconditional) {
        SoundPlayer.stopCurrent();
        TrackMixer.closeAll();
    }

    public void exitApp() {
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * Runs the scene loop, which returns only by an exception.
     */
    public void run() {
        try {
            this.main.runLoop();
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }
}
