package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * A logical screen drawn on the one canvas (GameView) that the MIDlet shows. GameView passes its
 * paint, key and visibility events to the current screen.
 */
public abstract class BaseCanvas {

    /**
     * The current logical screen (the MainCanvas).
     */
    public static BaseCanvas screen;

    /**
     * The GameView on the display.
     */
    public static Canvas mainCanvas;

    /**
     * The GameView again, as the canvas that dialogs return to.
     */
    public static Canvas returnCanvas;

    /**
     * Optional layer drawn over the screen; null for none.
     */
    public static BaseCanvas overlay;

    public static Font font;

    public static MIDlet midlet;

    /**
     * The MIDlet's display, which vibrates.
     */
    public static Display vibrator;

    /**
     * 1 while the canvas is shown, 2 while it is hidden.
     */
    public static int visibilityState;

    /**
     * Colour the canvas is cleared to before each paint; -1 keeps what was drawn before, which the
     * layered drawing of the scenes needs.
     */
    public int backgroundColor = -1;

    public BaseCanvas backgroundLayer;

    public static int getWidth() {
        return mainCanvas.getWidth();
    }

    public static int getHeight() {
        return mainCanvas.getHeight();
    }

    /**
     * Milliseconds per frame.
     */
    public static int getTickPeriod() {
        return 80;
    }

    /**
     * Colours are given as 0xRRGGBB and used as they are.
     */
    public static int colorFor(final int color) {
        return color;
    }

    public static void sleep(final long ms) {
        try {
            Thread.sleep(ms);
        } catch (final InterruptedException e) {
        }
    }

    /**
     * 1 = the canvas was shown, 2 = hidden.
     */
    public static void onVisibilityChanged(final int event) {
        visibilityState = event;
        screen.checkPlayback();
    }

    /**
     * Opens the address in app parameter 8 (the title's right soft key), e.g. in the phone's
     * browser.
     */
    public static void openSite(final int command, final String[] args) {
        try {
            midlet.platformRequest(KTG_AYANO.getInstance().getAppArgs()[8]);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    public abstract void paint(Graphics g);

    public void draw(final Graphics g) {
        paint(g);
    }

    public void drawOverlay(final Graphics g) {
    }

    public abstract void onKey(int keyCode, int gameAction);

    public void onKeyPressed(final int keyCode, final int gameAction) {
        onKey(keyCode, gameAction);
    }

    public void onKeyReleased(final int keyCode, final int gameAction) {
    }

    public void onPointerPressed(final int x, final int y) {
    }

    public void onSizeChanged(final int w, final int h) {
    }

    public Displayable getDisplayable() {
        return mainCanvas;
    }

    /**
     * Called when the canvas is shown or hidden.
     */
    public abstract void checkPlayback();

    /**
     * Asks for a repaint of the canvas.
     */
    public void flushScreen() {
        mainCanvas.repaint();
    }

    /**
     * The soft-key labels are drawn by the scene in its footer, so there is nothing to set here.
     */
    public void applySoftKeys(final String left, final String right) {
    }

    /**
     * There is no device mode to switch on this host; vibration follows the option itself
     * (GameScreen.playEffect).
     */
    public void setMode(final int mode) {
    }

    /**
     * Any command closes the form that DialogUtil.showForm waits on.
     */
    public void commandAction(final Command c, final Displayable d) {
        DialogUtil.dismissed = true;
    }
}
