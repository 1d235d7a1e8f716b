package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import javax.microedition.lcdui.Image;

import com.sun.net.httpserver.HttpServer;

/**
 * Test helper: runs the MIDlet in MicroEmulator's headless device with a fresh record store, and
 * serves stubs/dataserver on this machine (port 8765, app argument 5) as the data server does.
 * Keys go in through GameView, as the emulator sends them.
 */
public final class GameDriver {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private static GameScreen game;

    private GameDriver() {
    }

    /** Starts the game once per test JVM and returns its scene. */
    public static synchronized GameScreen start() throws Exception {
        return start(true);
    }

    /** Starts the game once per test JVM, with or without the data server, and returns its scene. */
    public static synchronized GameScreen start(boolean dataServer) throws Exception {
        if (game != null) {
            return game;
        }
        File home = Files.createTempDirectory(new File("target").getAbsoluteFile().toPath(), "home").toFile();
        System.setProperty("user.home", home.getAbsolutePath());
        if (dataServer) {
            serve(new File("stubs/dataserver"));
        }
        Thread host = new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--device",
                        "org/microemu/device/large/device.xml", "unnamed.KTG_AYANO" });
            }
        });
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + 60000;
        while (game == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            Scene[] scenes = (Scene[]) get(MainCanvas.class, null, "scenes");
            if (scenes != null && scenes[0] != null && get(GameScreen.class, scenes[0], "painter") != null) {
                game = (GameScreen) scenes[0];
            }
        }
        if (game == null) {
            throw new IllegalStateException("the MIDlet did not start");
        }
        return game;
    }

    /** First start on an empty record store: the help pages and the settings closed, the download notice accepted. */
    public static void download() throws Exception {
        start();
        waitFor(10242, 60000);
        press(RIGHT_SOFT);
        waitFor(9985, 3000);
        press(RIGHT_SOFT);
        waitFor(9987, 5000);
        press(RIGHT_SOFT);
    }

    /** First start on an empty record store, up to the title. */
    public static void toTitle() throws Exception {
        download();
        waitFor(2049, 30000);
    }

    /** From the first start: New game, the default names confirmed with the left soft key (the prologue starts). */
    public static void newGame() throws Exception {
        toTitle();
        for (int code : new int[] { 2049, 2053, 2565, 2562 }) {
            waitFor(code, 30000);
            press(FIRE);
        }
        waitFor(2567, 3000);
        press(LEFT_SOFT);
    }

    public static void playUntil(int code) throws Exception {
        playUntil(code, null);
    }

    /**
     * Answers each screen that waits (its code unchanged for 400 ms) until the game runs the code:
     * the right soft key on the notices, a move and FIRE on a choice, FIRE elsewhere. The watch,
     * if any, runs at each look at the game, the last one included.
     */
    public static void playUntil(int code, Runnable watch) throws Exception {
        int last = -1;
        long since = System.currentTimeMillis(), end = since + 120000;
        for (int at = current();; at = current()) {
            if (watch != null) {
                watch.run();
            }
            if (at == code) {
                return;
            }
            if (at != last) {
                last = at;
                since = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - since > 400) {
                if (at == 8973) {
                    press(DOWN);
                }
                press(at >= 9987 && at <= 10000 ? RIGHT_SOFT : FIRE);
                last = -1;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + code + " not reached; at " + at);
            }
            Thread.sleep(20);
        }
    }

    private static void serve(final File root) {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
            server.createContext("/", exchange -> {
                File f = new File(root, exchange.getRequestURI().getPath());
                byte[] body = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
                exchange.sendResponseHeaders(f.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            });
            server.start();
        } catch (Exception e) {
            // a data server already listens on this port (python3 -m http.server 8765)
        }
    }

    /**
     * A restart on the same record store: a new game scene, built as startApp builds it, goes into
     * the running MainCanvas through its own scene swap (nextScene, then the frame loop ends).
     */
    public static synchronized GameScreen restart() throws Exception {
        GameScreen next = new GameScreen();
        Field scene = MainCanvas.class.getDeclaredField("nextScene"), status = MainCanvas.class.getDeclaredField("status");
        scene.setAccessible(true);
        status.setAccessible(true);
        scene.set(null, next);
        status.set(null, 0);
        long end = System.currentTimeMillis() + 10000;
        while (get(GameScreen.class, next, "painter") == null) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("the new scene did not start");
            }
            Thread.sleep(50);
        }
        return game = next;
    }

    /**
     * Presses and releases one key (MIDP key code or a character such as '*'), waits until the game
     * has taken it from its queue, then lets three frames pass.
     */
    public static void press(int keyCode) throws Exception {
        GameView view = (GameView) BaseCanvas.mainCanvas;
        view.keyPressed(keyCode);
        Thread.sleep(40);
        view.keyReleased(keyCode);
        for (long end = System.currentTimeMillis() + 5000; !get(MainCanvas.class, BaseCanvas.screen, "head")
                .equals(get(MainCanvas.class, BaseCanvas.screen, "tail")) && System.currentTimeMillis() < end;) {
            Thread.sleep(20);
        }
        Thread.sleep(300);
    }

    /** Moves the home menu's cursor down to the row and selects it. */
    public static void homeRow(int row) throws Exception {
        for (int i = 0; ((int[]) field("flags"))[34] != row; i++) {
            if (i == 5) {
                throw new AssertionError("home row " + row + " not reached; at " + current());
            }
            press(DOWN);
        }
        press(FIRE);
        until(() -> current() != 4870, 3000);
    }

    /** Paints one layer with the named paint method on a white image of the canvas's size. */
    public static Image paint(String method, int layer) throws Exception {
        Image image = Image.createImage(240 + 2 * GameState.originX, 240 + 2 * GameState.originY);
        call(method, image.getGraphics(), layer);
        return image;
    }

    /** Counts the pixels not white in the rectangle of one painted layer (see paint). */
    public static int inked(String method, int layer, int x, int y, int w, int h) throws Exception {
        Image image = paint(method, layer);
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, x, y, w, h);
        int inked = 0;
        for (int p : rgb) {
            inked += (p & 0xffffff) == 0xffffff ? 0 : 1;
        }
        return inked;
    }

    /** The state code the game ran last. */
    public static int current() {
        return ((IntStack) get(GameScreen.class, game, "stateMachine")).lastValue;
    }

    /** Waits until the game runs the given state code; fails after the timeout. */
    public static void waitFor(int code, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (current() != code) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + code + " not reached; at " + current());
            }
            Thread.sleep(20);
        }
    }

    /** Presses a key until the game runs the given state code. */
    public static void pressUntil(int keyCode, int code, int times) throws Exception {
        for (int i = 0; i < times && current() != code; i++) {
            press(keyCode);
        }
        waitFor(code, 3000);
    }

    public static int state(int index) {
        return ((int[]) get(GameScreen.class, game, "state"))[index];
    }

    /** A field of the game scene (or of another object) by name. */
    public static Object field(String name) {
        return get(GameScreen.class, game, name);
    }

    /** Waits until the condition holds; fails after the timeout. */
    public static void until(java.util.function.BooleanSupplier condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached; at " + current());
            }
            Thread.sleep(20);
        }
    }

    /** Runs a method of the game scene by name and argument count (from the test thread). */
    public static Object call(String name, Object... args) throws Exception {
        for (java.lang.reflect.Method m : GameScreen.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(game, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    public static Object get(Class<?> type, Object target, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The script being written by script(), op() and text(), and its data view. */
    public static ByteArrayOutputStream code;

    public static DataOutputStream out;

    public static void script() {
        code = new ByteArrayOutputStream();
        out = new DataOutputStream(code);
    }

    public static void op(int... bytes) {
        for (int b : bytes) {
            code.write(b);
        }
    }

    /** op 1: speaker, u32 text id, u16 length, UTF-16 chars. */
    public static void text(int id, String s) throws Exception {
        op(1, 0);
        out.writeInt(id);
        out.writeShort(s.length());
        out.writeChars(s);
    }

    /** Stores the script with its jump table as a scene file holds it (s32 size, LZ groups of 8). */
    public static void load(int... table) throws Exception {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(data);
        d.writeInt(0);
        d.writeInt(table.length);
        for (int t : table) {
            d.writeInt(t);
        }
        code.writeTo(d);
        byte[] plain = data.toByteArray();
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        new DataOutputStream(file).writeInt(plain.length);
        for (int i = 0; i < plain.length; i += 8) {
            file.write(0);
            file.write(plain, i, Math.min(8, plain.length - i));
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(file.toByteArray()));
        GameDriver.call("decompress", in, GameDriver.field("script"), file.size() - 4);
        GameDriver.call("readHeader");
    }
}
