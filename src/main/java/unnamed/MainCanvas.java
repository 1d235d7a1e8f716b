/*
 * Runs the game by turning key events into button codes and driving scenes frame by frame. Key
 * events become small button codes held in an eight-slot ring buffer. A scene loop swaps in a
 * pending scene, attaches the scene at sceneIndex and steps it about every 80 ms until status
 * leaves 1. Any throwable from painting or updating is stored in error and ends the frame loop by
 * setting status to -2. Scene slots, status, screen size and centering offsets are static, so
 * every instance shares them, and paint draws nothing until runLoop sets running.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class MainCanvas extends BaseCanvas implements CommandListener {

    /**
     * 0 until runLoop starts; while it is 0 paint returns without drawing.
     */
    private static int running;

    /**
     * 1 while a frame loop runs and -2 after an error; volatile because the paint and loop threads
     * both read and write it.
     */
    private static volatile int status;

    private static volatile int sceneIndex;

    private static volatile int pendingIndex;

    private static Scene currentScene;

    private static Scene nextScene;

    private static Scene[] scenes;

    private static boolean clearFlag;

    private static Exception error;

    public static int screenWidth;

    public static int screenHeight;

    public static int offsetX;

    public static int offsetY;

    private static MIDlet midlet;

    private static boolean paused;

    private static int mode;

    /**
     * Indexed with & 0x7; head is the next key to read, tail the next free slot, and head == tail
     * means empty.
     */
    private volatile int[] keyQueue;

    private volatile int head;

    private volatile int tail;

    private static boolean ready;

    private static boolean repainting;

    public static String softkeyLeft = " ";

    public static String softkeyRight = " ";

    /**
     * Creates a new scene manager for the given MIDlet.
     */
    public MainCanvas(final MIDlet midlet) {
        MainCanvas.midlet = midlet;
        MainCanvas.running = 0;
        MainCanvas.mode = 2;
        MainCanvas.ready = false;
        this.keyQueue = new int[8];

        System.out.println("getWidth" + getWidth());
        screenWidth = getWidth();
        // Leave room for the footer area at the bottom.
        screenHeight = getHeight() - GameScreen.footerHeight - 1;

        // Offsets that center the 240 x 240 area on larger screens.
        MainCanvas.offsetX = 0;
        MainCanvas.offsetY = 0;

        // A 320-pixel-wide screen gives offsetX = (320 - 240) / 2 = 40; screens 240 or narrower
        // keep 0.
        if (MainCanvas.screenWidth - 240 > 0)
            MainCanvas.offsetX = (MainCanvas.screenWidth - 240) / 2;
        if (MainCanvas.screenHeight - 240 > 0)
            MainCanvas.offsetY = (MainCanvas.screenHeight - 240) / 2;

        // sceneIndex and pendingIndex start at -1 until runLoop sets sceneIndex to 0.
        MainCanvas.scenes = new Scene[2];
        MainCanvas.sceneIndex = -1;
        MainCanvas.pendingIndex = -1;

        this.setMode(0);
        try {
            // A failure here is only printed; construction still completes.
            MidiLoader.initialize(200, "KTG_AYANO", null);
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Draws the current scene.
     */
    public final void paint(final Graphics g) {
        // Cleared on every paint call, even one that draws nothing, so the flag set by refresh
        // drops once a paint arrives.
        MainCanvas.repainting = false;
        if (MainCanvas.running == 0)
            return;
        if (MainCanvas.status == -2)
            return;
        try {
            MainCanvas.currentScene.paint(g);
        } catch (Throwable ex) {
            if (ex instanceof Exception) {
                MainCanvas.error = (Exception) ex;
            } else {
                MainCanvas.error = new Exception(ex.toString());
            }
            // Setting -2 also makes runFrame's loop stop after its current update.
            MainCanvas.status = -2;
        }
    }

    public final void refresh() {
        MainCanvas.repainting = true;
        flushScreen();
        // serviceRepaints waits for pending paint calls to finish before the extra 100 ms pause.
        returnCanvas.serviceRepaints();
        sleep(100);
    }

    public final synchronized void setSoftKeys(String lsString, String rsString) {
        // ready is false while the labels are being applied and true afterwards.
        ready = false;
        softkeyLeft = lsString;
        softkeyRight = rsString;
        applySoftKeys(softkeyLeft, softkeyRight);
        System.out.println("softkeyLLabel:" + MainCanvas.softkeyLeft);
        System.out.println("softkeyRLabel:" + MainCanvas.softkeyRight);
        ready = true;
    }

    public final int pollKey() {
        if (this.head == this.tail) {
            return -1;
        }
        final int buttonCode = this.keyQueue[this.head];
        // Advances with wraparound: head 7 becomes 0.
        this.head = (this.head + 1 & 0x7);
        return buttonCode;
    }

    public final void clearKeys() {
        this.head = this.tail;
    }

    // Ring buffer of 8 entries; new keys are dropped once 6 are pending.
    private void enqueueKey(final int key) {
        // Pending count taken modulo 8: head 5 and tail 2 give (2 - 5) & 7 = 5. At 6 pending the
        // key is dropped, so at most six keys wait.
        final int fillLevel = this.tail - (this.head & 0x7) & 0x7;
        if (fillLevel < 6) {
            this.keyQueue[this.tail] = key;
            this.tail = (this.tail + 1 & 0x7);
        }
    }

    public void checkPlayback() {
        // State 2 leaves the music alone; in state 1 paused music is started again and the flag
        // cleared so it starts only once.
        if (visibilityState == 2) {
            return;
        }
        if (visibilityState == 1) {
            if (KTG_AYANO.paused) {
                GameScreen.musicPlayers[GameScreen.musicIndex].play(0);
                // 清除恢复标记
                KTG_AYANO.paused = false;
            }
        }

    }

    public final int getType() {
        return 0;
    }

    /**
     * Keys with no button code are ignored.
     */
    public final synchronized void onKey(final int keyCode, final int gameAction) {
        final int button = mapKeyCode(keyCode, gameAction);
        if (button != -1) {
            this.enqueueKey(button);
        }
    }

    private int mapKeyCode(final int keyCode, final int gameAction) {
        // Key codes -6 and -7 are checked before game actions, so they always give 17 and 18.
        switch (keyCode) {
            case -6: {
                return 17;
            }
            case -7: {
                return 18;
            }
        }
        // Game actions win over digits: a digit key the device also maps to UP gives 12, not its
        // digit.
        switch (gameAction) {
            case Canvas.UP: {
                return 12;
            }
            case Canvas.DOWN: {
                return 15;
            }
            case Canvas.RIGHT: {
                return 14;
            }
            case Canvas.LEFT: {
                return 13;
            }
            case Canvas.FIRE: {
                return 16;
            }
        }
        switch (keyCode) {
            case Canvas.KEY_NUM0: {
                return 0;
            }
            case Canvas.KEY_NUM1: {
                return 1;
            }
            case Canvas.KEY_NUM2: {
                return 2;
            }
            case Canvas.KEY_NUM3: {
                return 3;
            }
            case Canvas.KEY_NUM4: {
                return 4;
            }
            case Canvas.KEY_NUM5: {
                return 5;
            }
            case Canvas.KEY_NUM6: {
                return 6;
            }
            case Canvas.KEY_NUM7: {
                return 7;
            }
            case Canvas.KEY_NUM8: {
                return 8;
            }
            case Canvas.KEY_NUM9: {
                return 9;
            }
            case Canvas.KEY_STAR: {
                return 10;
            }
            case Canvas.KEY_POUND: {
                return 11;
            }
            default:
                return -1;
        }
    }

    /**
     * Makes the scene at the specified index current and attaches it.
     */
    public final void selectScene(final int sceneIndex) {
        currentScene = scenes[sceneIndex];
        // pendingIndex is passed as it stands, which is -1 unless something has changed it.
        currentScene.attach(this, pendingIndex);
    }

    /**
     * Stores the given scene at the specified index.
     */
    public final void setScene(final Scene scene, final int sceneIndex) {
        // The old scene in the slot gets onHide before it is replaced.
        this.disposeScene(sceneIndex);
        scenes[sceneIndex] = scene;

    }

    /**
     * Disposes the scene at the specified index, and removes the scene.
     */
    private synchronized void disposeScene(final int sceneIndex) {
        if (scenes[sceneIndex] != null) {
            scenes[sceneIndex].onHide();
            scenes[sceneIndex] = null;
            System.gc();
        }
    }

    /**
     * Execute the scene loop.
     */
    public BaseCanvas runLoop() throws Exception {

        running = 1;
        sceneIndex = 0;
        clearFlag = false;
        // Never returns normally. Each pass may dispose the scene at pendingIndex and install
        // nextScene into the current slot, then attaches and runs the current scene. After an
        // error runFrame returns with status -2, and the next pass enters the same scene again
        // with status reset to 1.
        for (;;) {

            if (MainCanvas.clearFlag) {
                disposeScene(pendingIndex);
                MainCanvas.clearFlag = false;
            }

            // Update the next scene (if requested).
            if (MainCanvas.nextScene != null) {
                setScene(MainCanvas.nextScene, MainCanvas.sceneIndex);
                MainCanvas.nextScene = null;
            }

            // Attach the scene.
            selectScene(MainCanvas.sceneIndex);

            // Execute the frame loop.
            this.runFrame();
        }

    }

    /**
     * Manages the frame loop for the current scene.
     */
    private int runFrame() {
        long nowMs = 0;
        long lastFrameMs = 0;

        try {
            clearKeys();
            currentScene.onEnter();
            // Set after onEnter, so an error thrown by onEnter leaves status -2 without the loop
            // running.
            MainCanvas.status = 1;

            while (MainCanvas.status == 1) {

                currentScene.update();

                // Wait until at least 80 ms have passed since the last frame.
                do {
                    // The first frame passes at once because lastFrameMs is 0; after a frame at
                    // 1000 ms the next update waits until 1080 ms. If the clock moves back below
                    // lastFrameMs, the wait ends at once.
                    Thread.yield();
                    nowMs = System.currentTimeMillis();
                } while (lastFrameMs <= nowMs && nowMs < lastFrameMs + 80);

                lastFrameMs = nowMs;
            }
        } catch (Throwable ex) {
            if (ex instanceof Exception) {
                MainCanvas.error = (Exception) ex;
            } else {
                MainCanvas.error = new Exception(ex.toString());
            }
            MainCanvas.status = -2;
        }
        // runLoop ignores this return value.
        return MainCanvas.status;
    }

    public final void setPaused(final boolean flag) {
        // Static, so the flag is shared by all instances.
        MainCanvas.paused = flag;
    }

    public final boolean isPaused() {
        return MainCanvas.paused;
    }

    public final Font getFont(final int sizeIdx) {
        if (sizeIdx == 0) {
            return Font.getDefaultFont();
        }
        if (sizeIdx == 1) {
            return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
        if (sizeIdx == 2) {
            return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        }
        if (sizeIdx == 3) {
            return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        }
        // Any index other than 0 to 3 gives null.
        return null;
    }
}
