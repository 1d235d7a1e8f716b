package unnamed;

import java.util.Random;
import javax.microedition.lcdui.Graphics;

/**
 * Drawing origin, key state and soft keys shared by the painters.
 */
public class GameState {

    /**
     * Origin that mode 1 drawing adds: the play field's top-left corner, moved while the screen
     * shakes.
     */
    public static int originX;

    public static int originY;

    /**
     * Button polled this frame (MainCanvas code, -1 for none).
     */
    public static int keyAction;

    /**
     * Held button as a bit mask, 1 << MainCanvas code, kept until a key is released.
     */
    public static int keyState;

    private static Random random = new Random();

    public MainCanvas canvas;

    /**
     * RIGHT (8) gives x - w and HCENTER (1) gives x - w / 2; otherwise x.
     */
    public static int alignX(final int x, final int w, final int anchor) {
        if ((anchor & Graphics.RIGHT) != 0)
            return x - w;
        if ((anchor & Graphics.HCENTER) != 0)
            return x - w / 2;
        return x;
    }

    /**
     * BOTTOM (32) gives y - h and VCENTER (2) gives y - h / 2; otherwise y.
     */
    public static int alignY(final int y, final int h, final int anchor) {
        if ((anchor & Graphics.BOTTOM) != 0)
            return y - h;
        if ((anchor & Graphics.VCENTER) != 0)
            return y - h / 2;
        return y;
    }

    /**
     * Uniform value from 0 to n - 1; n must be positive.
     */
    public static int nextRandom(final int n) {
        return random.nextInt(n);
    }

    public void attach(final MainCanvas canvas) {
        this.canvas = canvas;
    }

    public void init() {
        originX = MainCanvas.offsetX;
        originY = MainCanvas.offsetY;
        resetLabels();
    }

    public void resetLabels() {
    }

    public void setLabels(final String left, final String right) {
        this.canvas.setSoftKeys(left, right);
    }

    /**
     * Polls one key for this frame.
     */
    public void prepare() {
        final GameView view = (GameView) BaseCanvas.mainCanvas;
        keyAction = this.canvas.pollKey();
        if (keyAction != -1) {
            keyState = 1 << keyAction;
        } else if (view.keysUp != 0) {
            // A release since the last pressed key was polled ends the hold.
            keyState = 0;
            view.keysUp = 0;
        }
    }

    /**
     * End of frame: nothing is buffered here, so there is nothing to do.
     */
    public void flush() {
    }

    public void commit() {
    }

    /**
     * The soft keys are drawn by the scene (full-screen canvas), so no command menu is shown.
     */
    public void showMenu(final int first, final int last) {
    }

    public void hideMenu() {
    }

    public void setMode(final int mode) {
        this.canvas.setMode(mode);
    }
}
