package unnamed;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen
        extends Scene
        implements Tables, UiConstants, Drawable
{
    /**
     * Centres a 240-pixel area plus a 20-pixel margin on the screen. A 320-pixel-wide screen gives
     * (320 - 260) / 2 = 30, and a 240-pixel one gives -10, so the value goes negative on screens
     * narrower than 260.
     */
    public static int screenOffsetX = (BaseCanvas.getWidth() - 240 - 20) / 2;
    public static SoundPlayer[] sprites;
    public static int sceneCounter = 0;
    private boolean running;
    private IntStack stateMachine;
    private int[] counters2;
    private int[] state;
    private TextRenderer painter;
    private String[] labels;
    private String[] appParams;
    private int[] flags;
    private int[][][] mapData;
    private int[][][] frameTable;
    private byte[] buffer2;
    private FlagSet bgSprite;
    private FlagSet board;
    private byte[] buffer3 = null;
    private int[] indexTable = null;
    private FlagSet helper;
    private HistoryBuffer animTimers;
    private String[] texts;
    private Image[] images;
    private StageInfo[] actions;
    private StageInfo sprite;
    private StageInfo[] altSprites;
    private PackReader[] frames;
    private PackReader[] altFrames;
    private StreamDrainer[] bones;
    private int[] frameStack;
    private byte[] script;
    private int[] buffer;
    private int cursorX;
    private int cursorY;
    private int cursorR;
    private boolean dirty;
    private StringBuffer[] lines;
    private char[] chars;
    private int[] counters;
    private int[] indexA;
    private int chunkIndex = 0;
    private Image[] images2;
    private ByteChunk[] animations;
    private int[] dialogIds;
    private int baseOffset;
    private int dialogCount;
    private int chapter;
    private int[] cache;
    private int actionCode;
    private int tickCount;
    private int animTimer;
    private int[] iconIndexes;
    private int itemCount;
    private int lastZ;
    private int scrollA;
    private int scrollB;
    private Image[] imageCache;
    private ByteChunk dataTable = null;
    private SaveFile connection;
    private SaveFile inventory;
    private SaveFile currentReader;
    private SaveFile pageD;
    public int pendingAction;
    public SaveFile currentPage;
    private String[][] helpTexts;
    private String hintText;
    private int hintIndex;
    private int[] palette = new int[144];
    public Image logo = null;
    public Graphics bufferGraphics = null;
    public TextRenderer renderer = null;
    public static final int[] effectKinds = {1, 1, 2, 4, 3, 5, 0, 6, 5, 0, 6, 0, 0, 0};
    public int[] effectStateA = new int[16];
    public int[] bulletX = new int[70];
    public int[] bulletY = new int[70];
    public int bulletCount;
    public static int footerHeight = 18;
    private StringBuffer keyBuffer = new StringBuffer(32);
    private int cachedLen;
    private int cachedWidth;
    private int cachedLines;
    public static int frameCount = 0;
    private static int bitmapWidth;
    private byte[] bitmapA;
    private String[] textCache;
    private int lastX = -9999;
    private int lastY = -9999;
    private int lastW = -9999;
    private int lastH = -9999;
    // Sine table, one entry per degree, scaled by 4096.
    public static final int[] SIN_TABLE = {0, 71, 142, 214, 285, 356, 428, 499, 570, 640, 711, 781, 851, 921, 990, 1060, 1128,
            1197, 1265, 1333, 1400, 1467, 1534, 1600, 1665, 1730, 1795, 1859, 1922, 1985, 2047, 2109, 2170, 2230, 2290,
            2349, 2407, 2464, 2521, 2577, 2632, 2687, 2740, 2793, 2845, 2896, 2946, 2995, 3043, 3091, 3137, 3183, 3227,
            3271, 3313, 3355, 3395, 3435, 3473, 3510, 3547, 3582, 3616, 3649, 3681, 3712, 3741, 3770, 3797, 3823, 3848,
            3872, 3895, 3916, 3937, 3956, 3974, 3990, 4006, 4020, 4033, 4045, 4056, 4065, 4073, 4080, 4086, 4090, 4093,
            4095, 4095, 4095, 4093, 4090, 4086, 4080, 4073, 4065, 4056, 4045, 4033, 4020, 4006, 3991, 3974, 3956, 3937,
            3917, 3895, 3872, 3849, 3824, 3797, 3770, 3741, 3712, 3681, 3649, 3616, 3582, 3547, 3511, 3473, 3435, 3395,
            3355, 3313, 3271, 3227, 3183, 3137, 3091, 3044, 2995, 2946, 2896, 2845, 2793, 2740, 2687, 2633, 2577, 2521,
            2465, 2407, 2349, 2290, 2231, 2170, 2109, 2048, 1986, 1923, 1859, 1795, 1731, 1666, 1600, 1534, 1468, 1401,
            1333, 1266, 1197, 1129, 1060, 991, 921, 851, 781, 711, 641, 570, 499, 428, 357, 286, 214, 143, 71, 0, -71,
            -142, -213, -285, -356, -427, -498, -569, -640, -710, -781, -851, -921, -990, -1059, -1128, -1197, -1265,
            -1333, -1400, -1467, -1533, -1600, -1665, -1730, -1795, -1859, -1922, -1985, -2047, -2109, -2170, -2230,
            -2290, -2348, -2407, -2464, -2521, -2577, -2632, -2686, -2740, -2793, -2844, -2895, -2946, -2995, -3043,
            -3090, -3137, -3182, -3227, -3270, -3313, -3354, -3395, -3434, -3473, -3510, -3546, -3582, -3616, -3649,
            -3681, -3712, -3741, -3770, -3797, -3823, -3848, -3872, -3895, -3916, -3937, -3956, -3974, -3990, -4006,
            -4020, -4033, -4045, -4056, -4065, -4073, -4080, -4085, -4090, -4093, -4095, -4095, -4095, -4093, -4090,
            -4086, -4080, -4073, -4065, -4056, -4045, -4033, -4020, -4006, -3991, -3974, -3956, -3937, -3917, -3895,
            -3873, -3849, -3824, -3797, -3770, -3742, -3712, -3681, -3649, -3616, -3582, -3547, -3511, -3473, -3435,
            -3396, -3355, -3314, -3271, -3228, -3183, -3138, -3091, -3044, -2996, -2946, -2896, -2845, -2793, -2741,
            -2687, -2633, -2578, -2522, -2465, -2408, -2349, -2291, -2231, -2171, -2110, -2048, -1986, -1923, -1860,
            -1796, -1731, -1666, -1601, -1535, -1468, -1401, -1334, -1266, -1198, -1129, -1060, -991, -922, -852, -782,
            -711, -641, -570, -499, -428, -357, -286, -215, -143, -72};
    // Cosine table, one entry per degree, scaled by 4096.
    public static final int[] COS_TABLE = {4096, 4095, 4093, 4090, 4086, 4080, 4073, 4065, 4056, 4045, 4033, 4020, 4006, 3991,
            3974, 3956, 3937, 3917, 3895, 3872, 3848, 3823, 3797, 3770, 3741, 3712, 3681, 3649, 3616, 3582, 3547, 3510,
            3473, 3435, 3395, 3355, 3313, 3271, 3227, 3183, 3137, 3091, 3043, 2995, 2946, 2896, 2845, 2793, 2740, 2687,
            2632, 2577, 2521, 2465, 2407, 2349, 2290, 2230, 2170, 2109, 2048, 1985, 1923, 1859, 1795, 1731, 1666, 1600,
            1534, 1468, 1401, 1333, 1265, 1197, 1129, 1060, 991, 921, 851, 781, 711, 640, 570, 499, 428, 357, 285, 214,
            143, 71, 0, -71, -142, -214, -285, -356, -427, -498, -569, -640, -711, -781, -851, -921, -990, -1059, -1128,
            -1197, -1265, -1333, -1400, -1467, -1534, -1600, -1665, -1730, -1795, -1859, -1922, -1985, -2047, -2109,
            -2170, -2230, -2290, -2349, -2407, -2464, -2521, -2577, -2632, -2687, -2740, -2793, -2845, -2896, -2946,
            -2995, -3043, -3091, -3137, -3183, -3227, -3271, -3313, -3355, -3395, -3435, -3473, -3510, -3547, -3582,
            -3616, -3649, -3681, -3712, -3741, -3770, -3797, -3823, -3848, -3872, -3895, -3916, -3937, -3956, -3974,
            -3990, -4006, -4020, -4033, -4045, -4056, -4065, -4073, -4080, -4085, -4090, -4093, -4095, -4095, -4095,
            -4093, -4090, -4086, -4080, -4073, -4065, -4056, -4045, -4033, -4020, -4006, -3991, -3974, -3956, -3937,
            -3917, -3895, -3872, -3849, -3824, -3797, -3770, -3742, -3712, -3681, -3649, -3616, -3582, -3547, -3511,
            -3473, -3435, -3395, -3355, -3314, -3271, -3227, -3183, -3138, -3091, -3044, -2995, -2946, -2896, -2845,
            -2793, -2741, -2687, -2633, -2578, -2522, -2465, -2407, -2349, -2290, -2231, -2170, -2110, -2048, -1986,
            -1923, -1860, -1796, -1731, -1666, -1600, -1534, -1468, -1401, -1334, -1266, -1198, -1129, -1060, -991,
            -921, -852, -782, -711, -641, -570, -499, -428, -357, -286, -214, -143, -72, 0, 70, 142, 213, 285, 356, 427,
            498, 569, 640, 710, 780, 851, 920, 990, 1059, 1128, 1196, 1265, 1332, 1400, 1467, 1533, 1599, 1665, 1730,
            1795, 1858, 1922, 1985, 2047, 2109, 2170, 2230, 2289, 2348, 2407, 2464, 2521, 2577, 2632, 2686, 2740, 2792,
            2844, 2895, 2945, 2995, 3043, 3090, 3137, 3182, 3227, 3270, 3313, 3354, 3395, 3434, 3473, 3510, 3546, 3582,
            3616, 3649, 3681, 3711, 3741, 3770, 3797, 3823, 3848, 3872, 3895, 3916, 3937, 3956, 3974, 3990, 4006, 4020,
            4033, 4045, 4056, 4065, 4073, 4080, 4085, 4090, 4093, 4095};
    public int LEVEL = 10;
    public int tickPeriod;
    public static final int[] effectKindsA = {7, 225, 0, 228, 7, 231, 7, 234, 7, 237, 7, 240, 7, 243, 0, 246, 7, 249, 7, 84, 7,
            87, 7, 96, 7, 90, 7, 93};
    public static final int[] effectKindsB = {7, 8, 12, 3, 4, 10, 11};
    public static final int[] effectKindsC = {-1, -1, 23, 24, 25, -111, -11, 1};
    public static final int[] effectKindsD = {0, 1, 2, 23};
    public static final int[] effectKindsE = {7, 8, 9, 3, 4, 12, 1};
    public static final int[] effectKindsF = {0, 1, 2, 23};
    public static final int[] effectKindsG = {-1, -1, -1, 5, 6, 12, 1};
    private int paletteIndex;
    public int[][] cellGrid = new int[9][13];
    public int[] pendingTimers = new int[30];
    public int effectCount = 0;
    public String[] menuLabels = null;
    public int[][] menuValues = (int[][]) null;
    public int menuCount = 0;
    public String[] subLabels = null;
    public int subCount = 0;
    private boolean bufferReady = false;
    private Image backImage;
    private Graphics backGraphics;
    public int PAGE = 0;
    
    public GameScreen() {
        this.tickPeriod = BaseCanvas.getTickPeriod();
        new SoundSwitch();
        this.appParams = KTG_AYANO.getInstance().getAppArgs();
        for (int i = 0; i < this.appParams.length; ++i) {
            System.out.println("appParam[" + i + "]:" + this.appParams[i]);
        }
        // Holds 193 entries; the highest index written in this class is 185.
        this.state = new int[193];
        for (int i = 0; i < 193; ++i) {
            this.state[i] = 0;
        }
        this.state[4] = 0;
        this.state[2] = 0;
        this.running = true;
        // Requires at least ten app arguments; index 9 equal to "1" is the only value that sets
        // state[183].
        final String s = this.appParams[9];
        this.state[183] = 0;
        if (s.equals("1")) {
            this.state[183] = 1;
        }
        this.stateMachine = new IntStack(32);
        this.counters2 = new int[16];
        this.state[53] = -1;
        new TrackMixer();
        // parseInt throws NumberFormatException if argument 6 is not a decimal integer. Only the
        // value 1 turns the debug view on.
        if (Integer.parseInt(this.appParams[6]) == 1) {
            this.setDebugView(true);
        }
        // A failed MIDI load is printed and otherwise ignored, so sprites may stay null
        // afterwards.
        try {
            GameScreen.sprites = MidiLoader.load("mid", null);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public void onEnter() {
        this.painter = new TextRenderer();
        this.painter.attach(this.owner);
        this.painter.init();
        this.painter.chooseFont(1, 12);
        this.state[10] = this.getScreenWidth();
        this.state[11] = this.getScreenHeight();
        this.state[12] = this.getOffsetX();
        this.state[13] = this.getOffsetY();
        // The width comes from app argument 4. A non-numeric value throws NumberFormatException,
        // and a negative one makes the array allocation below throw. The field is static, so every
        // instance shares the latest value.
        bitmapWidth = Integer.parseInt(KTG_AYANO.getInstance().getAppArgs()[4]);
        this.bitmapA = new byte[bitmapWidth];
        this.buffer2 = new byte[3672];
        this.state[36] = 1;
        // state[36] becomes 2 only if state[35] already holds 1 when this runs.
        if (this.state[35] == 1) {
            this.state[36] = 2;
        }
        this.connection = SaveFile.createDefault();
        this.inventory = SaveFile.forLevel(1);
        this.pageD = new SaveFile();
        this.state[185] = 0;
        // Pushes 0 onto the state machine before any resources are loaded.
        this.stateMachine.push(0);
    }
    
    /**
     * Any failure while reading resources sets state[4] to 1 and returns at once. Fields assigned
     * later in this method then keep their previous values, so callers must check state[4] before
     * using them.
     */
    public void loadResources() throws Exception {
        this.hintText = "";
        this.hintIndex = 10;
        for (int i = 0; i < 8; ++i) {
            this.state[95 + i] = 0;
            this.state[103 + i] = 0;
            this.state[111 + i] = 0;
        }
        // The image is created only once. If createBlankImage returns null, bufferGraphics stays
        // null and later code must allow for that.
        if (this.logo == null) {
            this.logo = TextRenderer.createBlankImage(220, 140);
            if (this.logo != null) {
                this.bufferGraphics = this.logo.getGraphics();
            }
        }
        this.animTimers = new HistoryBuffer(10);
        this.state[182] = 0;
        this.flags = new int[187];
        this.state[54] = 2;
        this.state[87] = -1;
        this.state[86] = -1;
        this.state[85] = -1;
        this.cursorR = -1;
        this.state[78] = -1;
        this.state[79] = -1;
        this.state[80] = -1;
        this.state[81] = 0;
        DataInputStream dataInputStream = null;
        this.openMenu();
        try {
            dataInputStream = StreamUtil.openResource("/str.bin");
            System.out.println("RES_STR_NAME=========/str.bin");
            this.labels = new String[786];
            // Reads exactly 786 strings. A shorter file makes readUTF throw, which the Throwable
            // handler below turns into the state[4] failure path.
            for (int j = 0; j < 786; ++j) {
                this.labels[j] = dataInputStream.readUTF();
                // Empty strings become null, except entry 4, which keeps its empty value.
                if (j != 4 && this.labels[j].equals("")) {
                    this.labels[j] = null;
                }
                System.out.println("appString[" + j + "]" + this.labels[j]);
            }
            StreamUtil.close(dataInputStream);
            // The help file is read only when state[183] is 0. Otherwise helpTexts stays unset.
            if (this.state[183] == 0) {
                dataInputStream = StreamUtil.openResource("/datafolder_help.bin");
                // The group count is one byte, so at most 255. At end of stream read() returns -1,
                // and new String[-1] throws NegativeArraySizeException, which the handler below
                // catches.
                final int read = dataInputStream.read();
                this.helpTexts = new String[read][];
                for (int k = 0; k < read; ++k) {
                    final int read2 = dataInputStream.read();
                    this.helpTexts[k] = new String[read2];
                    for (int l = 0; l < read2; ++l) {
                        this.helpTexts[k][l] = dataInputStream.readUTF();
                    }
                }
                StreamUtil.close(dataInputStream);
            }
        }
        catch (Throwable t) {
            StreamUtil.close(dataInputStream);
            this.state[4] = 1;
            return;
        }
        try {
            dataInputStream = StreamUtil.openResource("/KTG_r000.dat");
            // The leading int is passed to ByteChunk as the size to read from the same stream.
            final int int1 = dataInputStream.readInt();
            this.dataTable = new ByteChunk(dataInputStream, int1);
            StreamUtil.close(dataInputStream);
            dataInputStream = null;
        }
        catch (Throwable t2) {
            StreamUtil.close(dataInputStream);
            this.state[4] = 1;
            return;
        }
        if (!this.loadMailData()) {
            StreamUtil.close(dataInputStream);
            this.state[4] = 1;
            return;
        }
        this.texts = new String[6];
        for (int i = 0; i < 6; ++i) {
            this.texts[i] = new String();
            System.out.println("playerName[" + i + "]" + this.texts[i]);
        }
        this.state[1] = 0;
        this.state[37] = 1;
        this.state[32] = 40;
        this.state[41] = 40;
        this.state[40] = 40;
        this.state[39] = 0;
        this.state[33] = 1;
        this.state[34] = 1;
        this.state[38] = 0;
        this.state[42] = 1;
        this.state[43] = 0;
        this.state[44] = 1;
        this.state[42] = 0;
        this.state[35] = 0;
        this.state[36] = 1;
        // The defaults above must be written before loadOptions and applyAudioState, so that
        // anything those two store into state takes precedence.
        this.loadOptions();
        this.applyAudioState();
        System.out.println("appData[ OPTION_VOICE_VOL ] ==" + this.state[39]);
        TrackMixer.setMasterVolume(100);
        TrackMixer.printVolume(0, this.state[39]);
        this.state[8] = 0;
        if (this.hasAnySave()) {
            this.state[8] = 1;
        }
        // Push order matters: 256 goes in first. On first boot, 9985 and then 10240 are pushed on
        // top of it.
        this.stateMachine.push(256);
        System.out.println("zMotion.BUILT_IN:" + false);
        System.out.println("appData[ IS_FIRST_BOOT ]:" + this.state[1]);
        System.out.println("appData[ IS_3GCX ]:" + this.state[183]);
        // state[1] was cleared above, so this branch runs only if loadOptions set it back to 1. It
        // also requires state[183] to be 0, and it clears state[1] again so the branch runs once.
        if (this.state[1] == 1 && this.state[183] == 0) {
            this.state[1] = 0;
            this.state[16] = 0;
            this.stateMachine.push(9985);
            this.stateMachine.push(10240);
        }
        this.state[151] = 0;
    }
    
    /**
     * Maps n to a stored code: 2 to 12, 4 to 13, 5 to 16, 6 to 14, 8 to 15. Any other n is stored
     * unchanged in state[19], and n2 goes into state[20].
     */
    private void setCursor(final int n, final int n2) {
        int n3;
        if (n == 2) {
            n3 = 12;
        }
        else if (n == 6) {
            n3 = 14;
        }
        else if (n == 8) {
            n3 = 15;
        }
        else if (n == 4) {
            n3 = 13;
        }
        else if (n == 5) {
            n3 = 16;
        }
        else {
            n3 = n;
        }
        this.state[19] = n3;
        this.state[20] = n2;
    }
    
    /**
     * updateScroll runs outside the try block, so its exceptions are not caught here.
     */
    public void update() {
        System.currentTimeMillis();
        System.currentTimeMillis();
        this.updateScroll();
        // Every Throwable from tick is passed to onError and sets state[4] to 1, the same flag the
        // resource loader uses for a failed load.
        try {
            this.tick();
        }
        catch (Exception t) {
            this.onError(t);
            this.state[4] = 1;
        }
        catch (Error t2) {
            this.onError(t2);
            this.state[4] = 1;
        }
        catch (Throwable t3) {
            this.onError(t3);
            this.state[4] = 1;
        }
    }
}
