package unnamed;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;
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
    public static SoundPlayer[] musicPlayers;
    public static int volumeStep = 0;
    private boolean running;
    private IntStack stateMachine;
    private int[] layerQueue;
    private int[] state;
    private TextRenderer painter;
    private String[] labels;
    private String[] appParams;
    private int[] flags;
    private int[][][] encounterWeights;
    private int[][][] encounterRanges;
    private byte[] saveSlots;
    private FlagSet gameSeenFlags;
    private FlagSet everSeenFlags;
    private byte[] choiceFlags = null;
    private int[] storedValues = null;
    private FlagSet textReadFlags;
    private HistoryBuffer dialogHistory;
    private String[] playerNames;
    private Image[] images;
    private StageInfo[] actions;
    private StageInfo currentAction;
    private StageInfo[] placeActions;
    private PackReader[] sounds;
    private PackReader[] sceneSounds;
    private StreamDrainer[] voices;
    private int[] charOffsets;
    private byte[] script;
    private int[] jumpTable;
    private int scriptHeader;
    private int scriptBase;
    private int fadeImageIndex;
    private boolean dirty;
    private StringBuffer[] lines;
    private char[] chars;
    private int[] counters;
    private int[] returnStack;
    private int returnDepth = 0;
    private Image[] sceneImages;
    private ByteChunk[] pictureData;
    private int[] pictureIds;
    private int pictureBase;
    private int pictureIdCount;
    private int pictureLoadIndex;
    private int[] soundIds;
    private int soundIdBase;
    private int soundIdCount;
    private int soundLoadIndex;
    private int[] voiceIds;
    private int voiceIdCount;
    private int voiceLoadIndex;
    private int cachedImageIndex;
    private int cachedImageType;
    private Image[] imageCache;
    private ByteChunk dataTable = null;
    private SaveFile statusFile;
    private SaveFile commonFile;
    private SaveFile currentReader;
    private SaveFile sceneFile;
    public int pendingAction;
    public SaveFile downloadTarget;
    private String[][] helpTexts;
    private String hintText;
    private int hintIndex;
    private int[] orbitData = new int[144];
    public Image playBuffer = null;
    public Graphics bufferGraphics = null;
    public TextRenderer renderer = null;
    public static final int[] effectKinds = {1, 1, 2, 4, 3, 5, 0, 6, 5, 0, 6, 0, 0, 0};
    public int[] effectState = new int[16];
    public int[] replayEntries = new int[70];
    public int[] replayKeys = new int[70];
    public int replayCount;
    public static int footerHeight = 18;
    private StringBuffer measureBuffer = new StringBuffer(32);
    private int musicRequest;
    private int soundRequest;
    private int voiceRequest;
    public static int musicIndex = 0;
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
    public static final int[] hintPages = {7, 225, 0, 228, 7, 231, 7, 234, 7, 237, 7, 240, 7, 243, 0, 246, 7, 249, 7, 84, 7,
            87, 7, 96, 7, 90, 7, 93};
    public static final int[] countGlyphs1 = {7, 8, 12, 3, 4, 10, 11};
    public static final int[] countGlyphs2 = {-1, -1, 23, 24, 25, -111, -11, 1};
    public static final int[] zeroCountGlyphs1 = {0, 1, 2, 23};
    public static final int[] zeroCountGlyphs2 = {7, 8, 9, 3, 4, 12, 1};
    public static final int[] negativeCountGlyphs1 = {0, 1, 2, 23};
    public static final int[] negativeCountGlyphs2 = {-1, -1, -1, 5, 6, 12, 1};
    private int audioTick;
    public int[][] senderStates = new int[9][13];
    public int[] mailSlots = new int[30];
    public int mailCount = 0;
    public String[] mailTexts = null;
    public int[][] mailParams = null;
    public int mailParamCount = 0;
    public String[] mailWords = null;
    public int mailWordCount = 0;
    private boolean bufferReady = false;
    private Image backImage;
    private Graphics backGraphics;
    public int selectedSlot = 0;
    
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
        this.state[183] = 0;
        if (this.appParams[9].equals("1")) {
            this.state[183] = 1;
        }
        this.stateMachine = new IntStack(32);
        this.layerQueue = new int[16];
        this.state[53] = -1;
        new TrackMixer();
        // parseInt throws NumberFormatException if argument 6 is not a decimal integer. Only the
        // value 1 turns the debug view on.
        if (Integer.parseInt(this.appParams[6]) == 1) {
            this.setDebugView(true);
        }
        // A failed MIDI load is printed and otherwise ignored, so musicPlayers may stay null
        // afterwards.
        try {
            GameScreen.musicPlayers = MidiLoader.load("mid", null);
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
        this.saveSlots = new byte[3672];
        this.state[36] = 1;
        // state[36] becomes 2 only if state[35] already holds 1 when this runs.
        if (this.state[35] == 1) {
            this.state[36] = 2;
        }
        this.statusFile = SaveFile.createDefault();
        this.commonFile = SaveFile.forCommonData(1);
        this.sceneFile = new SaveFile();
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
            this.state[STATE_AFFECTION + i] = 0;
            this.state[STATE_EVENT_BITS + i] = 0;
            this.state[STATE_ANGER + i] = 0;
        }
        // The image is created only once. If createBlankImage returns null, bufferGraphics stays
        // null and later code must allow for that.
        if (this.playBuffer == null) {
            this.playBuffer = TextRenderer.createBlankImage(220, 140);
            if (this.playBuffer != null) {
                this.bufferGraphics = this.playBuffer.getGraphics();
            }
        }
        this.dialogHistory = new HistoryBuffer(10);
        this.state[182] = 0;
        this.flags = new int[187];
        this.state[54] = 2;
        this.state[87] = -1;
        this.state[86] = -1;
        this.state[85] = -1;
        this.fadeImageIndex = -1;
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
            this.dataTable = new ByteChunk(dataInputStream, dataInputStream.readInt());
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
        this.playerNames = new String[6];
        for (int i = 0; i < 6; ++i) {
            this.playerNames[i] = new String();
            System.out.println("playerName[" + i + "]" + this.playerNames[i]);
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
        TrackMixer.setLevel(0, this.state[39]);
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
     * Maps key to a stored code: 2 to 12, 4 to 13, 5 to 16, 6 to 14, 8 to 15. Any other key is stored
     * unchanged in state[19], and held goes into state[20].
     */
    private void handleKeys(final int key, final int held) {
        int code;
        if (key == 2) {
            code = 12;
        }
        else if (key == 6) {
            code = 14;
        }
        else if (key == 8) {
            code = 15;
        }
        else if (key == 4) {
            code = 13;
        }
        else if (key == 5) {
            code = 16;
        }
        else {
            code = key;
        }
        this.state[19] = code;
        this.state[20] = held;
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

	/**
	 * Runs one frame. Exactly one code is popped and handled; a handler continues a step on the
	 * next frame by pushing a code, and the codes are LIFO, so when nothing is pushed the code
	 * stacked beneath resumes.
	 */
	public void tick() throws Exception, Error, Throwable
    {
        int code = stateMachine.pop();

        // Resuming from a pause turns vibration off and reapplies the audio state before the frame
        // is drawn.
        if(owner.isPaused()){  owner.setPaused(false);SoundPlayer.setVibrateEnabled(false);applyAudioState();  }
	    this.painter.prepare();

		handleKeys(GameState.keyAction, GameState.keyState);

        handled:
        {
            // the high byte selects the state group, the low byte the step inside it
            groups:
            switch (code & 0xFF00)
            {
                case 0:
                    loadResources();
                    break handled;

                case 256:
                    handleBoot(code);
                    break handled;

                case 512:
                    checkSaveData(code);
                    break handled;

                case 768:
                    downloadFile(code);
                    break handled;

                case 1280:
                    handleLoading(code);
                    break handled;

                case 1536:
                    releaseResources();
                    resetSession();
                    state[2] = 0;
                    // The stack is cleared so that no earlier code resumes after the title.
                    stateMachine.clear();
                    stateMachine.push(2048);
                    startWipe(1, 16777215, 2);
                    break handled;

                case 2048:
                    handleTitle(code);
                    break handled;

                // the title's right soft key (2304) opens app parameter [8]
                case 2304:
                    BaseCanvas.openSite(0, null);
                    break handled;

                case 2560:
                    handleNameEntry(code);
                    break handled;

                case 3328:
                    handlePlaceMenu(code);
                    break handled;

                case 3584:
                    handleAction(code);
                    break handled;

                case 3840:
                    state[70] = 0;
                    startEncounter(code);
                    break handled;

                case 4096:
                    state[70] = 0;
                    startScript(code);
                    break handled;

                case 4352:
                    startAction(code);
                    break handled;

                case 4608:
                    handleSchedule(code);
                    break handled;

                case 4864:
                    handleHomeMenu(code);
                    break handled;

                case 6144:
                    switch (code)
                    {
                        case 6144:
                            state[15] = 0;
                            break;
                        case 6145:
                            break;
                        case 6146:
                            // Waits here, one frame at a time, while state[19] is -1.
                            if (state[19] == -1)
                            {
                                stateMachine.push(6146);
                            }
                            break handled;
                        case 6147:
                            // Only sets the exit flag; the app exits at the end of this frame,
                            // after drawing.
                            state[4] = 1;
                            break handled;
                        default:
                            break handled;
                    }

                    // Counts state[15] from 0 up to state[14], one step per frame; closeMenu runs
                    // on every step, including the last.
                    if (++state[15] < state[14])
                    {
                        stateMachine.push(6145);
                    }

                    closeMenu();
                    break handled;

                case 6656:
                    switch (code)
                    {
                        case 6656:
                            initWipeLines(0);
                            break;
                        case 6657:
                            break;
                        default:
                            break handled;
                    }
                    // Grows by 2 per frame until it reaches flags[50]; flags[47] is copied to
                    // state[180] only then.
                    flags[51] += 2;
                    if (flags[51] >= flags[50])
                    {
                        playEffect(20);
                        state[180] = flags[47];
                    }
                    else
                    {
                        stateMachine.push(6657);
                    }
                    queueLayer(3584);
                    break handled;

                case 6912:
                    switch (code)
                    {
                        case 6912:
                            initWipeLines(1);
                            break;
                        case 6913:
                            break;
                        default:
                            break handled;
                    }
                    flags[51] += 2;
                    if (flags[51] >= flags[50])
                    {
                        playEffect(20);
                        state[180] = flags[47];
                    }
                    else
                    {
                        stateMachine.push(6913);
                    }
                    queueLayer(3840);
                    break handled;

                case 7168:
                    switch (code)
                    {
                        case 7168:
                            initWipeShift(0);
                            break;
                        case 7169:
                            break;
                        default:
                            break groups;
                    }
                    // Steps by 20, so it can pass flags[50]; the overshoot is clamped back to
                    // flags[50].
                    flags[51] += 20;
                    if (flags[51] <= flags[50])
                    {
                        stateMachine.push(7169);
                    }
                    else
                    {
                        flags[51] = flags[50];
                        playEffect(20);
                        state[180] = flags[47];
                    }
                    queueLayer(4096);
                    break;

                case 7680:
                    break;

                case 7936:
                    switch (code)
                    {
                        case 7937:
                        case 7938:
                            // Slides state[167] by a velocity that drops by 4 per frame, and ends
                            // clamped at 0.
                            state[167] += state[168];
                            state[168] -= 4;
                            if (state[167] >= 0)
                            {
                                state[167] = 0;
                            }
                            else
                            {
                                stateMachine.push(7938);
                            }
                            queueLayer(4608);
                            queueLayer(3073);
                            break;
                        case 7939:
                        case 7940:
                            // Velocity grows by 8 per frame; the slide stops clamped at 168 and
                            // sets state[67] to -1.
                            state[167] += state[168];
                            state[168] += 8;
                            if (state[167] >= 168)
                            {
                                state[167] = 168;
                                state[67] = -1;
                            }
                            else
                            {
                                stateMachine.push(7940);
                            }
                            queueLayer(4609);
                            queueLayer(3073);
                            break;
                        default:
                            break;
                    }
                    if (state[152] != 0)
                    {
                        animateBanner();
                        queueLayer(3075);
                    }
                    break handled;

                case 8192:
                    switch (code)
                    {
                        case 8192:
                            initBlend();
                            break;
                        case 8193:
                            break;
                        default:
                            break handled;
                    }
                    // When state[19] is not -1 the fade jumps straight to 255 and ends in one
                    // frame.
                    if (state[19] != -1)
                    {
                        flags[58] = 255;
                    }
                    else
                    {
                        flags[58] += 10;
                    }
                    flags[60] = darkenColor(flags[59], flags[58]);
                    if (flags[60] > 0)
                    {
                        stateMachine.push(8193);
                    }
                    queueLayer(4864);
                    break handled;

                case 8448:
                    switch (code)
                    {
                        case 8448:
                            initBlend();
                            break;
                        case 8449:
                            break;
                        default:
                            break handled;
                    }
                    if (state[19] != -1)
                    {
                        flags[58] = 255;
                    }
                    else
                    {
                        flags[58] += 10;
                    }
                    flags[60] = brightenColor(flags[59], flags[58]);
                    // Repeats until the returned color reaches 0xFFFFFF.
                    if (flags[60] < 16777215)
                    {
                        stateMachine.push(8449);
                    }
                    queueLayer(5120);
                    break handled;

                case 8704:
                    handleSystemMenu(code);
                    break handled;

                case 8960:
                    if (state[70] == 0)
                    {
                        dispatch(code);
                    }
                    else
                    {
                        leaveScript(code);
                    }

                    if (state[152] != 0)
                    {
                        animateBanner();
                        queueLayer(3075);
                    }
                    break handled;

                case 9728:
                    handleGallery(code);
                    break handled;

                case 9984:
                    handleMessageBox(code);
                    break handled;

                case 10240:
                    handleHelp(code);
                    break handled;

                case 10496:
                    handleMiniGame(code);
                    break handled;

                case 10752:
                    handleStatusScreen(code);
                    break handled;

                case 11264:
                    runStartState(code);
                    break handled;

                case 11520:
                    handleMail(code);
                    break handled;

                case 12032:
                    runScrollScene(code);
                    break handled;

                case 12288:
                    animateShake(code);
                    break handled;

                default:
                    break handled;
            }

            // Only group 7168 (through plain break) and group 7680 reach here; every other group
            // leaves the block with break handled. Codes other than 7681 and 7683 stop here.
            switch (code)
            {
                case 7681:
                    initFade(1, 0);

                    if (state[54] == 1)
                    {
                        stopBanner();
                    }

                    state[55] = 16777215;

                    queueLayer(5393);
                    if (state[54] != 6)
                    {
                        queueLayer(3073);
                    }
                    break;

                case 7683:
                    break;

                default:
                    break handled;
            }

            // Modes 0 and 1 advance by 2 per frame, other modes by 4; only mode 0 resets state[54]
            // and dirty when done.
            if ((flags[53] == 0) || (flags[53] == 1))
            {
                flags[57] += 2;
            }
            else
            {
                flags[57] += 4;
            }

            if (flags[57] >= flags[56])
            {
                if (flags[53] == 0)
                {
                    state[54] = 0;
                    dirty = false;
                }
            }
            else
            {
                stateMachine.push(7683);
            }

            queueLayer(4353);
        }

        // Volume is reapplied every frame from state[32].
        SoundPlayer.setVolume(state[32]);

		 if( musicRequest != 0 )
		{
			// Each request is dispatched every frame while it is non-zero; 0x01 passes the low
			// byte as the argument, 0x02 resets.
			int addr =  musicRequest & 0xff00;

			if( addr == 0x0100 )
			{
				playMusic( musicRequest & 0x00ff);
			}else if( addr == 0x0200 )
			{
				stopMusic();
			}
		}

		 if( soundRequest != 0 )
		{
			int addr =  soundRequest & 0xff00;

			if( addr == 0x0100 )
			{
				playSound( soundRequest & 0x00ff);
			}else if( addr == 0x0200 )
			{
				resumeVoice();
			}
		}

		 if( voiceRequest != 0 )
		{
			int addr =  voiceRequest & 0xff00;

			if( addr == 0x0100 )
			{
				playVoice( voiceRequest & 0x00ff);
			}else if( addr == 0x0200 )
			{
				stopVoice();
			}
		}

		// frame counter, kept non-negative
		state[23] = state[23] + 1 & 0x7fffffff;

        tickAudioState();

		this.painter.flush();
        this.painter.commit();

		if( state[4] == 1 )
		{
			KTG_AYANO.getInstance().exitApp();
		}

		owner.flushScreen();
    }

    private void handleBoot(int code)
    {
        try
        {
            if (code == 256)
            {
                state[177] = 0;
                state[178] = 0;
                if (state[183] != 0)
                {
                    stateMachine.push(1280);
                }
                else
                {
                    // The stack is LIFO, so 257 runs before 258.
                    stateMachine.push(258);
                    stateMachine.push(257);
                }
            }
            // 257 checks the data store, 258 goes on to the common data, and 261 fetches the
            // common data when it is missing.
            if (code == 257)
            {
                stateMachine.push(513);
            }
            if (code == 258)
            {
                stateMachine.push(1280);
            }
            if (code == 261)
            {
                recoverFile(commonFile, 1280);
                writeLog(commonFile, 1);
                showMessage(9987, 768);
            }
            return;
        }
        catch (SecurityException e)
        {
            showMessage(9995, code);
            return;
        }
    }

    private void checkSaveData(int code)
    {
        try
        {
            if (code == 512)
            {
                // 512 shows the message and falls on into the 513 check in the same call.
                showMessage(9984, 513);
            }
            if (code != 513)
            {
                return;
            }
            // Status 1 means the data is usable; 3 and any other status show different messages
            // and both go back to 512.
            statusFile.select(state[36]);
            int status = statusFile.getStatus();
            if (status != 1)
            {
                if (status == 3)
                {
                    showMessage(9990, 512);
                    return;
                }
                showMessage(9991, 512);
                return;
            }
            return;
        }
        catch (SecurityException e)
        {
            showMessage(9995, code);
            return;
        }
    }

    /**
     * 768 shows the progress screen, and 769 downloads the file that recoverFile recorded from the data
     * server (app argument 5), then goes on at the step recoverFile recorded.
     */
    private void downloadFile(int code)
    {
        state[177] = 1;
        queueLayer(516);
        if (code == 768)
        {
            setSoftKeys(UNSET, UNSET);
            state[6] = 0;
            stateMachine.push(769);
            return;
        }
        try
        {
            downloadTarget.select(state[36]);
            downloadTarget.download(appParams[5]);
            state[177] = -1;
            writeLog(downloadTarget, 0);
            stateMachine.push(pendingAction);
        }
        catch (SecurityException e)
        {
            showMessage(9995, code);
        }
        catch (Exception e)
        {
            if (++state[6] >= 10)
            {
                stateMachine.clear();
                showMessage(9996, 6147);
                return;
            }
            BaseCanvas.sleep(1000L);
            stateMachine.push(769);
        }
    }

    /**
     * Copies the option file fields into state; when the kind is 1 they are also stored as the
     * selection fields that 1290 uses for sceneFile.
     */
    public void recoverFile(SaveFile file, int next)
    {
        this.pendingAction = next;
        this.downloadTarget = file;
        resetStatus();
        releaseResources();
        state[78] = this.downloadTarget.getNumber();
        state[79] = this.downloadTarget.getCategory();
        state[81] = this.downloadTarget.getKind();
        state[80] = this.downloadTarget.getFileNumber();
        if (state[81] == 1)
        {
            state[82] = this.downloadTarget.getNumber();
            state[83] = this.downloadTarget.getCategory();
            state[84] = this.downloadTarget.getKind();
        }
    }

    // Clears the download progress cells that writeLog records.
    private void resetStatus()
    {
        state[71] = 0;
        state[72] = 0;
        state[75] = 0;
        state[76] = 0;
        state[77] = 0;
    }

    private void handleLoading(int code)
    {
        setSoftKeys(UNSET, UNSET);
        // Only the scene and resource steps 1282 to 1289 count progress in state[175]; 1282
        // restarts it at 1, and each later call adds one.
        if (code != 1280 && code != 1281 && code != 1290)
        {
            if (1282 == code)
            {
                state[175] = 0;
            }
            state[175]++;
            queueLayer(5394);
        }
        // Even codes start a step and reset the retry count (and the load index where there is
        // one); the following odd code resumes without resetting, and falls through to the same
        // loader.
        switch (code)
        {
            case 1280:
                state[6] = 0;
                state[27] = 10;
                state[7] = 0;
                loadCommonData(code);
                return;
            case 1281:
                state[27] = 10;
                state[7] = 0;
                loadCommonData(code);
                return;
            case 1282:
                state[6] = 0;
                // falls through
            case 1283:
                loadSceneData(code);
                break;
            case 1284:
                state[6] = 0;
                voiceLoadIndex = 0;
                // falls through
            case 1285:
                loadVoices(code);
                break;
            case 1286:
                state[6] = 0;
                pictureLoadIndex = 0;
                // falls through
            case 1287:
                loadImages(code);
                break;
            case 1288:
                state[6] = 0;
                soundLoadIndex = 0;
                // falls through
            case 1289:
                loadSounds(code);
                break;
            case 1290:
                state[185] = 1;
                // The common-data file is no longer needed once loaded.
                commonFile = null;
                switch (state[27])
                {
                    case 10:
                        if (checkResume() == 1)
                        {
                            currentReader = new SaveFile();
                            // set takes the kind, category and number in that order.
                            currentReader.set(state[81], state[79], state[78]);
                            currentReader.select(state[36]);
                            sceneFile.set(state[84], state[83], state[82]);
                            sceneFile.select(state[36]);
                            if (state[85] != -1)
                            {
                                state[86] = state[85];
                                writeLog(currentReader, 1);
                            }
                            showMessage(9988, -1);
                            return;
                        }
                        stateMachine.push(1536);
                        startWipe(0, 0, 3);
                        return;
                    default:
                        startWipe(0, 0, 2);
                        closeMenu();
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Reads back the event log that writeLog wrote and returns its type. Type 1 (a download was
     * left pending) also restores the state stored with it; a missing log gives 0.
     */
    private int checkResume()
    {
        DataInputStream stream = null;
        int type = 0;
        try
        {
            stream = painter.openRecord("KTG_EventLog");
            stream.read();
            stream.readUTF();
            if (stream.read() == 1)
            {
                state[72] = stream.read();
                state[71] = stream.read();
                state[75] = stream.readInt();
                state[76] = stream.readInt();
                state[77] = stream.readInt();
                readState(stream);
                state[88] = stream.read();
                state[86] = stream.readInt();
                state[87] = stream.readInt();
                state[78] = stream.read();
                state[79] = stream.readShort();
                state[81] = stream.readShort();
                state[80] = stream.readShort();
                state[82] = stream.read();
                state[83] = stream.readShort();
                state[84] = stream.readShort();
                state[85] = stream.readInt();
                state[27] = stream.readShort();
                type = 1;
            }
        }
        catch (Throwable e)
        {
        }
        StreamUtil.close(stream);
        return type;
    }

    private void loadCommonData(int code)
    {
        // Each image is read into this one shared buffer, so its length must not exceed 11264
        // bytes.
        byte data[] = new byte[11264];
        DataInputStream stream = null;
        state[7] = 0;
        try
        {
            commonFile.select(state[36]);
            if (!commonFile.exists())
            {
                state[177] = 0;
                // Pushed in reverse so 257 runs first, then 261.
                stateMachine.push(261);
                stateMachine.push(257);
                return;
            }
            stream = commonFile.openStream(true);
            int imageCount = stream.read();
            images = new Image[imageCount];
            for (int i = 0; i < imageCount; i++)
            {
                int length = stream.readUnsignedShort();
                StreamUtil.readFully(stream, data, 0, length);
                images[i] = TextRenderer.createImage(data, 0, length);
                state[7]++;
                // Progress is reported every tenth item to limit redraws during loading: after 10,
                // 20, 30 items.
                if (state[7] % 10 == 0)
                {
                    queueLayer(515);
                    refreshView();
                }
            }
            int soundCount = stream.read();
            System.out.print(new StringBuffer().append("num====================").append(soundCount).toString());
            sounds = new PackReader[soundCount];
            for (int i = 0; i < soundCount; i++)
            {
                sounds[i] = new PackReader(stream);
                System.out.println(new StringBuffer().append("sound[i]==============").append(sounds[i].getLabel()).toString());
                state[7]++;
                if (state[7] % 10 == 0)
                {
                    queueLayer(515);
                    refreshView();
                }
            }
            actions = new StageInfo[stream.readShort()];
            for (int i = 0; i < actions.length; i++)
            {
                // Java evaluates constructor arguments left to right, so these reads take the
                // entity fields in file order; reordering the arguments would misread every later
                // field.
                actions[i] = new StageInfo(stream.read(), stream.readShort(), stream.read(), stream.read(), stream.read(),
                        stream.readShort(), stream.readShort(), stream.readInt(), stream.readInt(), stream.read(),
                        stream.read(), stream.readInt(), stream.readShort(), stream.read(), stream.readUTF());
            }
            gameSeenFlags = new FlagSet(actions.length);
            everSeenFlags = new FlagSet(actions.length);
            choiceFlags = new byte[actions.length];
            storedValues = new int[256];
            encounterWeights = new int[7][6][9];
            for (int i = 0; i < 7; i++)
            {
                for (int j = 0; j < 6; j++)
                {
                    for (int k = 0; k < 9; k++)
                    {
                        encounterWeights[i][j][k] = stream.read();
                    }
                }
            }
            int rows = stream.read();
            int columns = stream.read();
            encounterRanges = new int[rows][columns][2];
            for (int i = 0; i < rows; i++)
            {
                for (int j = 0; j < columns; j++)
                {
                    encounterRanges[i][j][0] = stream.read();
                    encounterRanges[i][j][1] = stream.read();
                }
            }
            readHeader(stream, charOffsets = new int[8]);
            // The stored count is in records of three ints; a count of 4 reads 12 ints.
            SaveFile.table = new int[stream.readInt() * 3];
            for (int i = 0; i < SaveFile.table.length; i++)
            {
                SaveFile.table[i] = stream.readInt();
            }
            // The trailing int is read and ignored.
            stream.readInt();
            textReadFlags = new FlagSet(10240);
            StreamUtil.close(stream);
            stream = null;
            System.gc();
            loadFlags();
            state[7]++;
            queueLayer(515);
            refreshView();
            // These buffers are allocated only after the file is closed and the resources are
            // prepared; a failure earlier leaves them from any previous load.
            script = new byte[40960];
            jumpTable = new int[256];
            lines = new StringBuffer[16];
            counters = new int[16];
            returnStack = new int[4];
            for (int i = 0; i < lines.length; i++)
            {
                lines[i] = new StringBuffer(16);
            }
        }
        catch (BrokenDataException e)
        {
            StreamUtil.close(stream);
            saveProgress(commonFile);
            writeLog(commonFile, 1);
            recoverFile(commonFile, 1280);
            showMessage(9994, 768);
            return;
        }
        catch (SecurityException e)
        {
            StreamUtil.close(stream);
            showMessage(9995, code);
            return;
        }
        catch (DataVersionException e)
        {
            StreamUtil.close(stream);
            saveProgress(commonFile);
            writeLog(commonFile, 1);
            recoverFile(commonFile, 1280);
            showMessage(9994, 768);
            return;
        }
        catch (Throwable e)
        {
            StreamUtil.close(stream);
            // give up after ten failed attempts, otherwise retry after a pause
            if (++state[6] >= 10)
            {
                stateMachine.clear();
                showMessage(9996, 6147);
                return;
            }
            BaseCanvas.sleep(1000L);
            // Retries through 1281, which keeps state[6] and skips the 1280 reset.
            stateMachine.push(1281);
            return;
        }
        stateMachine.push(1290);
        System.gc();
    }

    private void readHeader(DataInputStream stream, int values[]) throws Exception
    {
        for (int i = 0; i < 8; i++)
        {
            values[i] = stream.readInt();
        }
    }

    private void loadSceneData(int code)
    {
        int total = 0;
        int starts[] = new int[4];
        int soundStarts[] = new int[2];
        releaseResources();
        DataInputStream stream = null;
        Vector pictureList = new Vector(32);
        Vector pictureIdList = new Vector(32);
        Vector soundList = new Vector(8);
        Vector soundIdList = new Vector(8);
        Vector markerIdList = new Vector(8);
        state[2] = 1;
        try
        {
            if (state[27] == 3)
            {
                stream = StreamUtil.openResource("/KTG_OPENING.dat");
                state[2] = 0;
                currentAction = null;
            }
            else if (state[27] == 4)
            {
                stream = StreamUtil.openResource("/KTG_MORNING.dat");
                state[2] = 0;
                currentAction = null;
            }
            else if (state[27] == 5)
            {
                stream = StreamUtil.openResource("/KTG_NIGHT.dat");
                state[2] = 0;
                currentAction = null;
            }
            else if (state[27] == 6)
            {
                stream = StreamUtil.openResource("/KTG_NOENC.dat");
                state[2] = 0;
                currentAction = null;
            }
            else if (state[27] == 9)
            {
                // The scene number in state[63] is stored 0-based; value 2 opens "/KTG_3JOU.dat".
                stream = StreamUtil.openResource(new StringBuffer().append("/KTG_").append(state[63] + 1).append("JOU.dat").toString());
                state[2] = 0;
                currentAction = null;
            }
            else if (state[27] == 7)
            {
                stream = StreamUtil.openResource("/KTG_HOLIDAY.dat");
                state[2] = 0;
                currentAction = null;
            }
            else if (state[27] == 8)
            {
                stream = StreamUtil.openResource("/KTG_SUSPENSE.dat");
                state[2] = 0;
                currentAction = null;
            }
            else
            {
                // A missing selected file is handled like broken data: cleared, marked and rebuilt
                // from step 1282.
                if (!sceneFile.exists())
                {
                    saveProgress(sceneFile);
                    writeLog(sceneFile, 1);
                    recoverFile(sceneFile, 1282);
                    stateMachine.push(768);
                    showMessage(9994, 9987);
                    return;
                }
                stream = sceneFile.openStream(true);
                // Skips one byte, then every earlier entry by its u16 length, then this entry's
                // own length, so the stream sits at the picture count.
                stream.read();
                // skip the entries stored before this scene
                for (int i = 0; i < sceneFile.getSkipCount(); i++)
                {
                    StreamUtil.skip(stream, stream.readUnsignedShort());
                }
                stream.readUnsignedShort();
            }
            System.gc();
            // Always 0 here: embedded pictures start at index 0 of the picture arrays.
            state[28] = total;
            int pictureCount = stream.read();
            if (pictureCount > 0)
            {
                total += pictureCount;
                for (int i = 0; i < pictureCount; i++)
                {
                    int length = stream.readUnsignedShort();
                    pictureList.addElement(new ByteChunk(stream, length));
                }
            }
            System.gc();
            for (int pass = 0; pass < 2; pass++)
            {
                starts[pass] = total;
                int count = stream.read();
                total += count;
                pictureIds = null;
                for (int i = 0; i < count; i++)
                {
                    stream.readUnsignedShort();
                    int id = stream.readInt();
                    // In the first id list only, id 100 is replaced by an id built from state[62],
                    // with 6, 7 and 5 mapped to levels 21, 15 and 4 first.
                    if (pass == 0 && id == 100)
                    {
                        int level;
                        if (state[62] == 6)
                        {
                            level = 21;
                        }
                        else if (state[62] == 7)
                        {
                            level = 15;
                        }
                        else if (state[62] == 5)
                        {
                            level = 4;
                        }
                        else
                        {
                            level = state[62];
                        }
                        // The high 16 bits hold level mod 20 and the low 16 bits hold level / 20 +
                        // 1; level 21 gives (1 << 16) + 2 = 65538, level 15 gives 983041.
                        id = (level % 20 << 16) + (level / 20 + 1);
                    }
                    pictureIdList.addElement(new Integer(id));
                }
            }
            // pictureBase equals the number of embedded pictures; state[29] marks where the second
            // id list starts.
            pictureBase = starts[0];
            state[29] = starts[1];
            if (pictureList.size() + pictureIdList.size() > 0)
            {
                // Sized for embedded pictures plus id entries; only the first entries are filled
                // here, the rest by the picture-loading step.
                pictureData = new ByteChunk[pictureList.size() + pictureIdList.size()];
                sceneImages = new Image[pictureList.size() + pictureIdList.size()];
                for (int i = 0; i < pictureList.size(); i++)
                {
                    sceneImages[i] = null;
                    pictureData[i] = (ByteChunk) pictureList.elementAt(i);
                }
                pictureList.removeAllElements();
            }
            System.gc();
            pictureIdCount = pictureIdList.size();
            if (pictureIdCount > 0)
            {
                pictureIds = new int[pictureIdCount];
                for (int i = 0; i < pictureIdCount; i++)
                {
                    Integer id = (Integer) pictureIdList.elementAt(i);
                    pictureIds[i] = id.intValue();
                }
                pictureIdList.removeAllElements();
            }
            System.gc();
            int soundTotal = 0;
            soundStarts[0] = 0;
            for (int pass = 0; pass < 2; pass++)
            {
                soundStarts[pass] = soundTotal;
                int count = stream.read();
                if (count > 0)
                {
                    soundTotal += count;
                    for (int i = 0; i < count; i++)
                    {
                        if (pass == 0)
                        {
                            stream.readUnsignedShort();
                            soundList.addElement(new PackReader(stream));
                        }
                        else
                        {
                            stream.readUnsignedShort();
                            soundIdList.addElement(new Integer(stream.readInt()));
                        }
                    }
                }
            }
            state[30] = soundStarts[0];
            // Embedded sounds come first, so the id-loaded sounds start right after them.
            soundIdBase = soundStarts[1];
            if (soundList.size() + soundIdList.size() > 0)
            {
                sceneSounds = new PackReader[soundList.size() + soundIdList.size()];
                for (int i = 0; i < soundList.size(); i++)
                {
                    sceneSounds[i] = (PackReader) soundList.elementAt(i);
                }
                soundList.removeAllElements();
            }
            System.gc();
            soundIdCount = soundIdList.size();
            if (soundIdCount > 0)
            {
                soundIds = new int[soundIdCount];
                for (int i = 0; i < soundIdCount; i++)
                {
                    Integer id = (Integer) soundIdList.elementAt(i);
                    soundIds[i] = id.intValue();
                }
                soundIdList.removeAllElements();
            }
            System.gc();
            int count = stream.read();
            for (int i = 0; i < count; i++)
            {
                stream.readUnsignedShort();
                markerIdList.addElement(new Integer(stream.readInt()));
            }
            if (!markerIdList.isEmpty())
            {
                voiceIdCount = markerIdList.size();
                // Markers are only sized here; their entries come from the marker step.
                voices = new StreamDrainer[markerIdList.size()];
                voiceIds = new int[markerIdList.size()];
                for (int i = 0; i < markerIdList.size(); i++)
                {
                    Integer id = (Integer) markerIdList.elementAt(i);
                    voiceIds[i] = id.intValue();
                }
                markerIdList.removeAllElements();
            }
            System.gc();
            int length = stream.readUnsignedShort();
            // script is allocated in loadCommonData, so the common data must be loaded before
            // any scene data.
            decompress(stream, script, length);
            readHeader();
            StreamUtil.close(stream);
            stream = null;
            System.gc();
        }
        catch (BrokenDataException e)
        {
            StreamUtil.close(stream);
            saveProgress(sceneFile);
            writeLog(sceneFile, 1);
            recoverFile(sceneFile, 1282);
            stateMachine.push(768);
            showMessage(9994, 9987);
            return;
        }
        catch (SecurityException e)
        {
            showMessage(9995, code);
            StreamUtil.close(stream);
            return;
        }
        catch (DataVersionException e)
        {
            StreamUtil.close(stream);
            saveProgress(sceneFile);
            writeLog(sceneFile, 1);
            recoverFile(sceneFile, 1282);
            stateMachine.push(768);
            showMessage(10000, 9987);
            return;
        }
        catch (Throwable e)
        {
            StreamUtil.close(stream);
            // give up after ten failed attempts, otherwise retry after a pause
            if (++state[6] >= 10)
            {
                state[71] = 0;
                writeLog(sceneFile, 1);
                stateMachine.clear();
                showMessage(9996, 6147);
                return;
            }
            BaseCanvas.sleep(1000L);
            stateMachine.push(1283);
            return;
        }
        // On success loading goes on to 1286, which resets pictureLoadIndex before loading pictures by id.
        stateMachine.push(1286);
    }
	
	private void loadVoices(int code) {
		DataInputStream reader = null;
		try {
			if (state[38] == 1 && voices != null) {
				while (voiceLoadIndex < voiceIdCount) {
					currentReader = new SaveFile();
					currentReader.setVoicePack(voiceIds[voiceLoadIndex] & 0xffff);
					currentReader.select(state[36]);
					voices[voiceLoadIndex] = null;
					if (!currentReader.exists()) {
						saveProgress(currentReader);
						writeLog(currentReader, 1);
						recoverFile(currentReader, 1282);
						showMessage(9987, 768);
						return;
					} else {
						reader = currentReader.openStream(true);
						// [2] Chunk Desc.
						reader.read();
						for (int j = 0; j < ((voiceIds[voiceLoadIndex] >> 16) & 0xffff); j++) {
							StreamUtil.skip(reader, reader.readUnsignedShort());
						}

						// [3] Data
						voices[voiceLoadIndex] = new StreamDrainer(reader, reader.readUnsignedShort());
						StreamUtil.close(reader);
						reader = null;
						currentReader = null;
						System.gc();

						voiceLoadIndex++;
						continue;
					}
				}
			}
		} catch (BrokenDataException e) {
			StreamUtil.close(reader);
			saveProgress(currentReader);
			writeLog(currentReader, 1);
			recoverFile(currentReader, 1282);
			stateMachine.push(768);
			showMessage(9994, 9987);
			return;
		} catch (SecurityException e) {
			showMessage(9995, code);
			StreamUtil.close(reader);
			return;
		} catch (DataVersionException e) {
			StreamUtil.close(reader);
			saveProgress(currentReader);
			writeLog(currentReader, 1);
			recoverFile(currentReader, 1282);
			stateMachine.push(768);
			showMessage(10000, 9987);
			return;
		} catch (Throwable t) {
			StreamUtil.close(reader);
			state[6]++;
			if (state[6] >= 10) {
				state[71] = 0;
				writeLog(sceneFile, 1);
				stateMachine.clear();
				showMessage(9996, 0x1803);
				return;
			}
			pause(1000L);
			stateMachine.push(1285);
			return;
		}
		if (state[86] != -1) {
			stateMachine.push(state[86]);
		}

		if (state[87] != -1) {
			stateMachine.push(state[87]);
		}
		state[86] = -1;
		state[87] = -1;
		state[85] = -1;

		applyDelay(500);
		return;
	}
	
	private void loadImages(int code) {
		byte[] buf = new byte[12288];
		DataInputStream r = null;
		System.gc();
		
		try {
			while (pictureLoadIndex < pictureIdCount) {
				currentReader = new SaveFile();
				currentReader.setMediaPack(pictureIds[pictureLoadIndex] & 0xffff);
				currentReader.select(state[36]);
				if (!currentReader.exists()) {
					saveProgress(currentReader);
					writeLog(currentReader, 1);
					recoverFile(currentReader, 1282);
					showMessage(9987, 768);
					return;
				} else {
					r = currentReader.openStream(true);
					r.read();
					for (int j = 0; j < ((pictureIds[pictureLoadIndex] >> 16) & 0xffff); j++) {
						StreamUtil.skip(r, r.readUnsignedShort());
					}

					// [3] Data
					int c = r.readUnsignedShort();
					if (pictureBase + pictureLoadIndex < state[29]) {
						pictureData[(pictureBase + pictureLoadIndex)] = new ByteChunk(r, c);
					} else {
						// Read data to buffer first
						StreamUtil.readFully(r, buf, 0, c);
						// Put into images
						sceneImages[(pictureBase + pictureLoadIndex)] = TextRenderer.createImage(buf, 0, c);
					}
					StreamUtil.close(r);
					r = null;
					currentReader = null;
					System.gc();
					pictureLoadIndex++;
					continue;
				}
			}

		} catch (BrokenDataException e) {
			StreamUtil.close(r);
			saveProgress(currentReader);
			writeLog(currentReader, 1);
			recoverFile(currentReader, 1282);
			stateMachine.push(768);
			showMessage(9994, 9987);
			return;
		} catch (SecurityException e) {
			showMessage(9995, code);
			StreamUtil.close(r);
			return;
		} catch (DataVersionException e) {
			StreamUtil.close(r);
			saveProgress(currentReader);
			writeLog(currentReader, 1);
			recoverFile(currentReader, 1282);
			stateMachine.push(768);
			showMessage(10000, 9987);
			return;
		} catch (Throwable t) {
			StreamUtil.close(r);
			state[6]++;
			if (state[6] >= 10) {
				state[71] = 0;
				writeLog(sceneFile, 1);
				stateMachine.clear();
				showMessage(9996, 0x1803);
				return;
			}
			pause(1000L);
			stateMachine.push(1287);
			return;
		}
		buf = null;
		stateMachine.push(1288);
		return;
	}
	private void loadSounds(int code) {
		DataInputStream reader = null;
		System.gc();
		
		try {
			while (soundLoadIndex < soundIdCount) {
				currentReader = new SaveFile();
				currentReader.setMediaPack(soundIds[soundLoadIndex] & 0xffff);
				currentReader.select(state[36]);
				if (!currentReader.exists()) {
					saveProgress(currentReader);
					writeLog(currentReader, 1);
					recoverFile(currentReader, 1282);
					showMessage(9987, 768);
					return;
				} else {
					reader = currentReader.openStream(true);
					// [2] Chunk Desc.
					reader.read();
					for (int j = 0; j < ((soundIds[soundLoadIndex] >> 16) & 0xffff); j++) {
						StreamUtil.skip(reader, reader.readUnsignedShort());
					}

					// [3] Data
					reader.readUnsignedShort();

					// Build PackReader
					sceneSounds[soundIdBase + soundLoadIndex] = new PackReader(reader);

					StreamUtil.close(reader);
					reader = null;
					currentReader = null;
					System.gc();

					soundLoadIndex++;
					continue;
				}
			}
		} catch (BrokenDataException e) {
			StreamUtil.close(reader);
			saveProgress(currentReader);
			writeLog(currentReader, 1);
			recoverFile(currentReader, 1282);
			stateMachine.push(768);
			showMessage(9994, 9987);
			return;
		} catch (SecurityException e) {
			showMessage(9995, code);
			StreamUtil.close(reader);
			return;
		} catch (DataVersionException e) {
			StreamUtil.close(reader);
			saveProgress(currentReader);
			writeLog(currentReader, 1);
			recoverFile(currentReader, 1282);
			stateMachine.push(768);
			showMessage(10000, 9987);
			return;
		} catch (Throwable t) {
			StreamUtil.close(reader);
			state[6]++;
			if (state[6] >= 10) {
				state[71] = 0;
				writeLog(sceneFile, 1);
				stateMachine.clear();
				showMessage(9996, 0x1803);
				return;
			}
			pause(1000L);
			stateMachine.push(1289);
			return;
		}
		
		stateMachine.push(1284);
	}
	
	private synchronized void releaseResources() {
		dialogHistory.clear();
		stopVoice();
		clearImageCache();
		if (voices != null) {
			for (int i = voices.length - 1; i >= 0; i--) {
				voices[i] = null;
			}
			voices = null;
		}
		if (sceneSounds != null) {
			for (int i = sceneSounds.length - 1; i >= 0; i--) {
				sceneSounds[i] = null;
			}
			sceneSounds = null;
		}
		voiceIds = null;
		soundIds = null;
		pictureIds = null;
		if (sceneImages != null) {
			if (state[29] > sceneImages.length) {
				state[29] = sceneImages.length;
			}
			for (int i = state[29] - 1; i >= 0; i--) {
				sceneImages[i] = null;
			}
			for (int i = sceneImages.length - 1; i >= 0; i--) {
				sceneImages[i] = null;
			}
			sceneImages = null;
		}
		if (pictureData != null) {
			for (int i = pictureData.length - 1; i >= 0; i--) {
				if (pictureData[i] != null) {
					pictureData[i].clear();
				}
				pictureData[i] = null;
			}
			pictureData = null;
		}
		System.gc();
	}

	private void handleAction(int action) {
		switch (action) {
		case 3584: {
			state[54] = 0;
			state[63] = -1;
			
			// Try to find a matching action first
			currentAction = chooseAction(0, state[62], state[61]);
			if (currentAction != null) {
				state[179] = currentAction.getValue(1);
				int act = currentAction.getValue(2) - 1;
				state[STATE_MEETINGS_TODAY+act]++;
				selectAction(act);
				stateMachine.push(4352);
				break;
			} else {
				// Otherwise fall back to a weighted random pick
				int spare = pickActionIndex();
				if (spare < 0) {
					stateMachine.push(3841);
					break;
				}
				selectAction(spare);
				adjustValue(spare, 1, 0);
				state[STATE_MEETINGS_TODAY+spare]++;
				stateMachine.push(3840);
				break;
			}
		}
		case 3587: {
			if (state[60] >= 20) {
				stateMachine.push(2048);
				break;
			}
			

			state[54] = 0;
			
			if(state[174]!=99)
			{
				if(state[61]<7)
					state[61]=state[174];
				state[174]=99;
			}
			else
				state[61]++;
			
			if (state[158] == 0) {
				if(state[61]<=0)
				{
					refreshDate();
					stateMachine.push(4608);
				}
				else if (state[61] == 1) {
					stateMachine.push(4609);
				}
				else if (state[61] >7) {
					stateMachine.push(4864);
				} else if (state[61] > 6) {
					handleSchedule(4611);
				} else if (state[61] == 6) { 
					if (state[160] != 2) {
						stateMachine.push(4610);
					} else {
						handleSchedule(4611);
					}
				} else {
					stateMachine.push(3328);
				}
			} else if (state[158] == 1) {
				state[61] =(state[61]==4)?state[61]+1:state[61];
				if(state[61] == 1)
				{
					stateMachine.push(4609);
				}
				else if (state[61] > 7) {
					stateMachine.push(4864);
				} else if (state[61] > 6) {
					handleSchedule(4611);
				} else if (state[61] == 6) {
					if (state[160] != 2) {
						stateMachine.push(4610);
					} else {
						handleSchedule(4611);
					}
				} else {
					stateMachine.push(3328);
				}
			} else if (state[158] == 2) {
				if (state[61] == 1 || state[61] == 3 || state[61] == 5) {
					state[61]++;
				}
				if (state[61] > 7) {
					stateMachine.push(4864);
				} else if (state[61] >= 6) {
					handleSchedule(4611);
				} else {
					state[54] = 0;
					state[63] = -1;
					currentAction = chooseAction(1, state[62], state[61]);
					if (currentAction != null) {
						state[179] = currentAction.getValue(1);
						int act = currentAction.getValue(2) - 1;
						state[STATE_MEETINGS_TODAY+act]++;
						selectAction(act);
						stateMachine.push(4352);
					} else {
						handleSchedule(4614);
					}
				}
			}
			refreshAvailability();
			break;
		}
		}
	}

	private void selectAction(int act) {
		state[63] = act;
		state[65] = act;
		state[68] = 0;
	}
	
	private int pickActionIndex() {
		
		int place=state[62];
		if(state[160] != 2){
			if(place>=9)
				return -1;
		}
		else{
			place-=27;
			if(place>=6)
				return -1;
		}
		
		if(state[61]>=6)
			return -1;
		int type;
		if(state[158] != 2)
		{
			if(state[160] != 2)
				type=state[61]-2;
			else
				type=4;
		}
		else
		{
			if(state[61]==2)
				type=5;
			else
				type=6;
		}

		int[] weights = {
		encounterWeights[type][0][place], encounterWeights[type][1][place],
		encounterWeights[type][2][place], encounterWeights[type][3][place],
		encounterWeights[type][4][place], encounterWeights[type][5][place]
		};
		// Five extra slots stay empty (-1)
		int total = weights[0] + weights[1] + weights[2] + weights[3] + weights[4] + weights[5] + 5;

		if (total <= 0) {
			// No weights at all
			return -1;
		}
		
		// Generate
		int[] slots = new int[total];
		int p = 0;
		for (int i = 0; i < slots.length; i++) {
			slots[i] = -1;
		}
		
		// Fill slots by weight
		for (int k = 0; k < 6; k++) {
			for (int i = 0; i < weights[k]; i++, p++) {
				slots[p] = k;
			}
		}
		// Draw
		int picked = slots[nextRandom(total)];
		if(picked != -1) {
			// check if this weapon is full
			int id = -1;
			for (int i = 0; i < actions.length; i++) {
				if (actions[i].getValue(2) - 1 == picked) {
					id = i;
					break;
				}
			}
			if (id == -1) {
				return -1;
			}
			if (!gameSeenFlags.isSet(actions[id].getValue(1))) {
				return -1;
			}
			if (encounterRanges[picked][state[60]][0] <= state[61] && encounterRanges[picked][state[60]][1] >= state[61]) {
				return picked;
			}
			return -1;
		}
		return picked;
	}
	
	private int pickWeightedIndex() {
		
		int[] weights = { 1, 1, 1, 1, 1, 1 };
		
		for (int i = 0; i < 6; i++) {
			// check if this weapon is full
			
			int id = -1;
			for (int j = 0; j < actions.length; j++) {
				if (actions[j].getValue(2) - 1 == i) {
					id = j;
					break;
				}
			}
			if (id == -1) {
				weights[i] = 0;
			} else if (!gameSeenFlags.isSet(actions[id].getValue(1))) {
				weights[i] = 0;
				continue;
			} else {
				weights[i] += state[STATE_AFFECTION + i] / 10;
			}
			
			if (encounterRanges[i][state[60]][0] > state[61] || encounterRanges[i][state[60]][1] < state[61]) {
				weights[i] = 0;
				continue;
			} 
		}
		
		int total = weights[0] + weights[1] + weights[2] + weights[3] + weights[4] + weights[5];
		
		if (total <= 0) {
			// No weights at all
			return -1;
		}
		
		// Generate
		int[] slots = new int[total];
		int p = 0;
		for (int i = 0; i < slots.length; i++) {
			slots[i] = -1;
		}
		
		// Fill slots by weight
		for (int k = 0; k < 6; k++) {
			for (int i = 0; i < weights[k]; i++, p++) {
				slots[p] = k;
			}
		}
		// Draw
		int picked = slots[nextRandom(total)];
		if(picked==5)
			return -1;
		if(picked != -1) {
			// check if this weapon is full
			int id = -1;
			for (int i = 0; i < actions.length; i++) {
				if (actions[i].getValue(2) - 1 == picked) {
					id = i;
					break;
				}
			}
			if (id == -1) {
				return -1;
			}
			if (!gameSeenFlags.isSet(actions[id].getValue(1))) {
				return -1;
			}
			if (encounterRanges[picked][state[60]][0] <= state[61] && encounterRanges[picked][state[60]][1] >= state[61]) {
				return picked;
			}
			return -1;
		}
		return picked;
	}
	
	private int getBucket(int type) {
		char[] delimiter={	};
		
		if(type>5)
			return 0;
		
		int value = state[STATE_AFFECTION + type];
		for (int i = 0; i < 7; i++) {
			if (value < delimiter[type * 8 + i + 1]) {
				return i;
			}
		}
		return 7;
	}
	
	private void adjustValue(int character, int amount, int style) {
		// Update value, clamped to 0..100
		state[STATE_AFFECTION + character] += amount;
		if (state[STATE_AFFECTION + character] > 100) {
			state[STATE_AFFECTION + character] = 100;
		}
		if (state[STATE_AFFECTION + character] < 0) {
			state[STATE_AFFECTION + character] = 0;
		}
	}

	private int findLowestBit(int n, int type) {
		for (int i = 0; i < 24; i++) {
			if( ((n >> i) & 0x01) == 0x01){
				if(type!=0)
					i+=27;
				return i;
				}
		}
		return -1;
	}
	
	private StageInfo chooseAction(int type, int stage, int slot) {
		int chap = state[60];
		Vector sel = new Vector(actions.length);
		for (int i = 0; i < actions.length; i++) {
			boolean is = false;
			if (type == 0) {
				if ((actions[i].getValue(0) != 0 || state[160] == 2) && (actions[i].getValue(0) == 0 || state[160] != 2)) {
					is = false;
				} else {
					if (stage >= 27) {
						stage -= 27;
					}
					is = actions[i].isOpen(chap, slot, stage);
				}
			} else {
				is = actions[i].isAvailable(chap, slot);
			}
			if (is) {
				// Required value
				if (state[STATE_AFFECTION + (actions[i].getValue(2) - 1)] < actions[i].getValue(12)) {
					is = false;
				}
				// Prerequisite
				int dep = actions[i].getValue(7);
				if (dep != 0) {
					if (!gameSeenFlags.isSet(actions[(dep % 1000)].getValue(1))) {
						is = false;
					}

					if ((dep / 1000) != 0 && gameSeenFlags.isSet(actions[(dep / 1000)].getValue(1))) {
						is = false;
					}
				}

				// Custom0
				int c = actions[i].getValue(5);
				if (c != 99 && getBit(c, state, STATE_EVENT_BITS + (actions[i].getValue(2) - 1)) == 0) {
					is = false;
				}
				// Custom1
				c = actions[i].getValue(6);
				if (c != 99 && getBit(c, state, STATE_EVENT_BITS + (actions[i].getValue(2) - 1)) != 0) {
					is = false;
				}
				// Parent
				int par = actions[i].getValue(2) - 1;
				if (actions[i].getValue(3) != 0) {
					int pp = -1;
					for (int j = 0; j < actions.length; j++) {
						if (actions[j].getValue(2) - 1 == par) {
							pp = j;
							break;
						}
					}
					if (pp == -1) {
						is = false;
					} else if (!gameSeenFlags.isSet(actions[pp].getValue(1))) {
						is = false;
					}
					if (actions[i].getValue(4) != 0) {
						if (state[173] == actions[i].getValue(4)) {
							is = false;
						}
					}
				}
			}
			if (is) {
				if (!gameSeenFlags.isSet(actions[i].getValue(1))) {
					sel.addElement(actions[i]);
				}
			}
		}
		// Find a proper action
		
		if (sel.isEmpty()) {
			return null;
		} else if (sel.size() == 1) {
			return (StageInfo) sel.elementAt(0);
		}

		// Keep only the kind with the highest value
		sel = filterByHighest(sel);

		if (sel.isEmpty()) {
			return null;
		}
		for(int v=0;v<sel.size();v++){
		}

		// Keep the actions with the highest 12th value
		sel = keepMatching(sel, 12, 1);

		if (sel.size() == 1) {
			return (StageInfo) sel.elementAt(0);
		}
		for(int v=0;v<sel.size();v++){
			StageInfo tmp=(StageInfo) sel.elementAt(v);
		}
		// Keep the actions with the lowest 3rd value
		sel = keepMatching(sel, 3, 0);

		if (sel.size() == 1) {
			return (StageInfo) sel.elementAt(0);
		}
		for(int v=0;v<sel.size();v++){
			StageInfo tmp=(StageInfo) sel.elementAt(v);
		}

		return (StageInfo) sel.elementAt(nextRandom(sel.size()));
	}
	
	private Vector filterByHighest(Vector sel) {
		int size = sel.size();
		if(size<2)
			return sel;
		// Find the kind with the biggest value and keep it
		int mx = -1;
		int mxid = 0;
		for (int i = 0; i < 5; i++) {
		}
		
		for (int i = 0; i < size; i++) {
			int s = ((StageInfo) sel.elementAt(i)).getValue(2) - 1;
			if(mx < state[STATE_AFFECTION+s]) {
				mxid = s;
				mx = state[STATE_AFFECTION+s];
			}
			else if(mx == state[STATE_AFFECTION+s] && nextRandom(2) == 0) {
				// Ties are broken at random
				mxid = s;
			}
		}
		int i = 0;
		while (i < sel.size()) {
			if (mxid != ((StageInfo) sel.elementAt(i)).getValue(2) - 1) {
				sel.removeElementAt(i);
			} else {
				i++;
			}
		}
		return sel;
	}
	private Vector keepMatching(Vector sel, int id, int mode) {
		// Sort by the given value: mode 1 descending, mode 0 ascending
		int size = sel.size();
		for (int i = 0; i < size; i++) {
			for (int j = (size - 1); j > i; j--) {
				StageInfo a = (StageInfo) sel.elementAt(j);
				StageInfo b = (StageInfo) sel.elementAt(j - 1);
				if ((a.getValue(id) > b.getValue(id) && mode == 1) ||
						(a.getValue(id) < b.getValue(id) && mode == 0)) {
					sel.setElementAt(a, j - 1);
					sel.setElementAt(b, j - 0);
				}
			}
		}
		// Keep only the elements matching the first one's value
		int mx = ((StageInfo) sel.elementAt(0)).getValue(id);
		int i = 1;
		while (i < sel.size()) {
			if (mx != ((StageInfo) sel.elementAt(i)).getValue(id)) {
				sel.removeElementAt(i);
			} else {
				i++;
			}
		}
		return sel;
	}
	private void applyAction(StageInfo info) {
		gameSeenFlags.set(info.getValue(1));
		everSeenFlags.set(info.getValue(1));
		
		saveFlags();
	}

	private void startAction(int action) {
		switch (action) {
		case 4352: {
			state[86] = 8988;
			state[87] = 0x1000;
			state[176] = state[61];

			int type=currentAction.getKind();
			state[27] = type;
			
			sceneFile.setScenarioOf(this.currentAction);
			sceneFile.select(state[36]);
			state[82] = sceneFile.getNumber();
			state[83] = sceneFile.getCategory();
			state[84] = sceneFile.getKind();
			state[71] = 0;
			state[27] = 1;
			if (!sceneFile.exists()) {
				writeLog(sceneFile, 1);
				recoverFile(sceneFile, 1282);
				showMessage(9987, 768);
			} else {
				writeLog(sceneFile, 2);
				stateMachine.push(1282);
			}
			
			state[175] = 0;
			
			queueLayer(5394);
			break;
		}
		}
	}

    private void startSlide(int mode, int direction) {
        state[54] = 5;
        flags[53] = state[54];
        if (direction == 0) {
            state[167] = -60;
            state[168] = 20;
            stateMachine.push(7937);
        } else {
            state[167] = 0;
            state[168] = 8;
            stateMachine.push(7939);
        }
    }

    private void startFade(int value, int color, int steps, int kind) {
        state[64] = value;
        state[59] = steps;
        state[54] = kind;
        if (kind == 4) {
            // Only kind 4 keeps the start value in fadeImageIndex.
            this.fadeImageIndex = value;
        }
        if (kind == 2) {
            // A fade of kind 2 clears dirty, while startWipe of kind 2 sets it.
            dirty = false;
        }
        stateMachine.push(7681);
    }

    private void initFade(int mode, int direction) {
        // Index 3 takes the screen height; the other entries are fixed heights per kind.
        int[] heights = {110, 135, 240, state[11], 168, 140, 159};
        flags[55] = state[59];
        flags[53] = state[54];
        flags[57] = 0;
        for (int index = 0; index < 7; index++) {
            if (index == flags[48]) {
                // The step spreads the height over steps-1 frames, so 110 over 11 steps gives 11
                // per frame. state[59] must not be 1, or this divides by zero. If flags[48]
                // is outside 0..6, the loop ends without setting a step and flags[57] stays
                // 0.
                flags[56] = heights[index] / (flags[55] - 1);
                flags[57] = -flags[56];
                return;
            }
        }
    }

    private void startWipe(int direction, int color, int kind) {
        state[58] = color;
        state[54] = kind;
        if (direction == 0) {
            stateMachine.push(6656);
        }
        if (direction == 1) {
            stateMachine.push(6912);
        }
        if (kind == 2) {
            dirty = true;
        }
    }

    // First seven entries are for direction 0, the next seven for the other direction
    private void initWipeLines(int direction) {
        int[] lengths = {228, 216, 240, -1, 240, 140, 240, 110, 135, 240, -1, 168, 140, 159};
        int[] lineCounts = {16, 16, 24, -1, 24, 14, 16, 10, 19, 30, -1, 11, 14, 16};
        int offset = direction == 0 ? 0 : 7;
        flags[47] = state[58];
        flags[48] = state[54];
        // flags[48] must be 0..6, or this reads outside both tables. For example, direction 0
        // with kind 0 gives 16 lines spaced 228/16 = 14 pixels apart.
        flags[49] = lineCounts[flags[48] + offset];
        int index = offset;
        int kind = 0;
        while (index < offset + 7) {
            if (kind == flags[48]) {
                flags[50] = lengths[index] / flags[49];
                // The offset starts one spacing below zero. With the clamp in drawLayers, every
                // line sits at its base position until the offset climbs past 0.
                flags[51] = -flags[50];
                break;
            }
            index++;
            kind++;
        }
    }

    private void initWipeShift(int direction) {
        // Kind 3 spans the screen size instead of a fixed length.
        int[] lengths = {228, 216, 240, state[10], 240, 140, 240, 110, 135, 240, state[11], 168, 140, 159};
        int offset = direction == 0 ? 0 : 7;
        flags[47] = state[58];
        flags[48] = state[54];
        // Unlike initWipeLines, this wipe starts at 0, and its span is the full length rather than
        // a per-line spacing.
        flags[51] = 0;
        int index = offset;
        int kind = 0;
        while (index < offset + 7) {
            if (kind == flags[48]) {
                flags[50] = lengths[index];
                break;
            }
            index++;
            kind++;
        }
    }

    private void initBlend() {
        flags[59] = state[56];
        // The blend starts with both its current and start values at state[56]. Layer groups 4864
        // and 5120 fill with the current value.
        flags[60] = flags[59];
        flags[61] = state[54];
        flags[58] = 0;
    }

    private int centerOffset(int size, int content) {
        return (size - content) / 2;
    }

    private void handleHelp(int screen) {
        int key = state[19];
        if (screen == 10240) {
            state[26] = 0;
            state[25] = helpTexts.length;
            setSoftKeys(UNSET, 12);
            state[54] = 2;
            stateMachine.push(10242);
            queueLayer(6912);
        }
        if (screen == 10242) {
            if (key == 13) {
                state[26] = Math.max(0, state[26] - 1);
            }
            if (key == 14) {
                // The page stays within 0..state[25]-1. Key 18 returns without pushing, which
                // closes help.
                state[26] = Math.min(state[26] + 1, state[25] - 1);
            }
            if (key == 18) {
                setSoftKeys(UNSET, UNSET);
                return;
            }
            stateMachine.push(screen);
            queueLayer(6912);
        }
    }

    private void showMessage(int next, int previous) {
        state[2] = 0;
        setSoftKeys(UNSET, UNSET);
        if (previous != -1) {
            stateMachine.push(previous);
        }
        stateMachine.push(next);
        startWipe(1, 16723326, 2);
    }

    private void handleMessageBox(int screen) {
        int key = state[19];
        state[2] = 0;
        // Each screen stays open only by queuing its layer and pushing itself again. Returning
        // without a push leaves that screen.
        switch (screen) {
            case 9984:
                setSoftKeys(UNSET, 6);
                if (key == 18) {
                    state[16] = 0;
                    stateMachine.push(9985);
                    return;
                }
                queueLayer(6659);
                stateMachine.push(screen);
                return;
            case 9985:
                {
                    int optionType = Tables.layoutE[state[16]];
                    setSoftKeys(UNSET, 6);
                    if (key == 12) {
                        // Adding count-1 before the modulo steps back without going negative, so
                        // option 0 wraps to the last option.
                        state[16] += Tables.layoutECount - 1;
                        state[16] %= Tables.layoutECount;
                    }
                    if (key == 15) {
                        state[16]++;
                        state[16] %= Tables.layoutECount;
                    }
                    if (optionType == 12 && (key == 13 || key == 14)) {
                        // state[36] follows the toggle: it is 2 while state[35] is 1, and 1
                        // otherwise.
                        state[35] ^= 1;
                        state[36] = 1;
                        if (state[35] == 1) {
                            state[36] = 2;
                        }
                    }
                    if (optionType == 13 && (key == 13 || key == 14)) {
                        state[37] ^= 1;
                    }
                    if (optionType == 14 && (key == 13 || key == 14)) {
                        System.out.println("--------------v++++++++---------");
                        state[38] ^= 1;
                    }
                    if (optionType == 2 && (key == 13 || key == 14)) {
                        toggleVibration();
                    }
                    if (optionType == 9 && key == 16) {
                        saveOptions();
                        closeMenu();
                        return;
                    }
                    if (key == 18) {
                        saveOptions();
                        closeMenu();
                        return;
                    }
                    queueLayer(6660);
                    stateMachine.push(screen);
                    return;
                }
            case 9986:
                setSoftKeys(UNSET, 6);
                if (key == 18) {
                    closeMenu();
                    return;
                }
                queueLayer(6656);
                stateMachine.push(screen);
                return;
            case 9987:
                // With state[37] at 0 this screen closes at once, because nothing is pushed.
                if (state[37] == 0) {
                    return;
                }
                setSoftKeys(UNSET, 6);
                if (key == 18) {
                    closeMenu();
                    return;
                }
                queueLayer(6657);
                stateMachine.push(screen);
                return;
            case 9988:
                setSoftKeys(3, 2);
                if (key == 18) {
                    closeMenu();
                    recoverFile(currentReader, 1282);
                    showMessage(9987, 768);
                    return;
                }
                if (key == 17) {
                    writeLog(currentReader, 0);
                    stateMachine.clear();
                    stateMachine.push(1536);
                    startWipe(1, 0, 2);
                    return;
                }
                queueLayer(6658);
                stateMachine.push(screen);
                return;
            case 9989:
                setSoftKeys(UNSET, 6);
                if (key == 18) {
                    closeMenu();
                    return;
                }
                queueLayer(6669);
                stateMachine.push(screen);
                return;
            case 9990:
                setSoftKeys(10, 11);
                if (key == 17) {
                    stateMachine.push(6147);
                    return;
                }
                if (key == 18) {
                    closeMenu();
                    return;
                }
                queueLayer(6663);
                stateMachine.push(screen);
                return;
            case 9991:
                setSoftKeys(10, 11);
                if (key == 17) {
                    stateMachine.push(6147);
                    return;
                }
                if (key == 18) {
                    closeMenu();
                    return;
                }
                queueLayer(6664);
                stateMachine.push(screen);
                return;
            case 9992:
                setSoftKeys(10, 11);
                if (key == 17) {
                    stateMachine.push(6147);
                    return;
                }
                if (key == 18) {
                    closeMenu();
                    return;
                }
                queueLayer(6665);
                stateMachine.push(screen);
                return;
            case 9993:
                setSoftKeys(10, 11);
                if (key == 17) {
                    stateMachine.push(6147);
                    return;
                }
                if (key == 18) {
                    closeMenu();
                    return;
                }
                queueLayer(6666);
                stateMachine.push(screen);
                return;
            case 9994:
                setSoftKeys(UNSET, 6);
                if (key == 18) {
                    closeMenu();
                    return;
                }
                queueLayer(6667);
                stateMachine.push(screen);
                return;
            case 9995:
                setSoftKeys(10, 11);
                if (key == 17) {
                    stateMachine.push(6147);
                    return;
                }
                if (key == 18) {
                    closeMenu();
                    return;
                }
                queueLayer(6668);
                stateMachine.push(screen);
                return;
            case 9996:
                setSoftKeys(10, UNSET);
                if (key == 17) {
                    closeMenu();
                    return;
                }
                queueLayer(6672);
                stateMachine.push(screen);
                return;
            case 9997:
                setSoftKeys(10, 11);
                if (key == 17) {
                    stateMachine.push(6147);
                    return;
                }
                if (key == 18) {
                    stateMachine.push(768);
                    state[16] = 0;
                    stateMachine.push(9985);
                    return;
                }
                queueLayer(6673);
                stateMachine.push(screen);
                return;
            case 9998:
                setSoftKeys(10, UNSET);
                if (key == 17) {
                    stateMachine.push(6147);
                    return;
                }
                queueLayer(6674);
                stateMachine.push(screen);
                return;
            case 9999:
                setSoftKeys(5, UNSET);
                if (key == 17) {
                    return;
                }
                queueLayer(6673);
                stateMachine.push(screen);
                return;
            case 10000:
                setSoftKeys(UNSET, 6);
                if (key == 18) {
                    return;
                }
                queueLayer(6675);
                stateMachine.push(screen);
                return;
            case 10001:
                setSoftKeys(5, 10);
                if (key == 17) {
                    setSoftKeys(5, UNSET);
                    return;
                }
                if (key == 18) {
                    state[35] ^= 1;
                    state[36] = 1;
                    if (state[35] == 1) {
                        state[36] = 2;
                    }
                    saveOptions();
                    stateMachine.push(6147);
                    return;
                }
                queueLayer(6676);
                stateMachine.push(screen);
                return;
            default:
                return;
        }
    }

    // Paints through the back buffer when it is enabled
    public void paint(Graphics graphics) {
        if (bufferReady) {
            if (backImage != null) {
                drawLayers(backGraphics);
                // Anchor 20 is TOP|LEFT, so the buffer is drawn from the screen origin. With
                // bufferReady set but no buffer, no layers are drawn, but the soft keys still are.
                graphics.drawImage(backImage, 0, 0, 20);
            }
        } else {
            drawLayers(graphics);
        }
        // Layers may leave a narrower clip, so the full screen is restored before the footer is
        // drawn.
        graphics.setClip(0, 0, BaseCanvas.getWidth(), BaseCanvas.getHeight());
        drawSoftKeys(graphics);
    }

    // Draws every queued layer, then masks the area outside the play field
    public void drawLayers(Graphics graphics) {
        // Each pass pops one queued layer id. popLayer must lower state[9], or this loop never
        // ends.
        while (state[9] > 0) {
            int layer = popLayer();
            setTextStyle(graphics, 12, 14);
            // The high byte picks the layer group and the low byte the variant; for example, 3073
            // & 0xff00 = 3072.
            switch (layer & 0xff00) {
                case 256:
                    {
                        int y = 0;
                        setTextStyle(graphics, 1, 1);
                        int lineHeight = painter.textHeight();
                        fillBackground(graphics, 16723326, 3);
                        painter.applyColor(graphics, 16777215);
                        // Each line of this screen is drawn one painter.textHeight() below the
                        // previous one.
                        drawLabel(graphics, "[ \u9519\u8bef ]", 4, y, 1, 20);
                        int y2 = y + lineHeight;
                        drawLabel(graphics,
                                "\u7d99\u7d9a\u3067\u304d\u306a\u3044\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f",
                                4, y2, 1, 20);
                        int y3 = y2 + lineHeight;
                        drawLabel(graphics,
                                "\uff36\u30a2\u30d7\u30ea(Java[TM])\u3092\u7d42\u4e86\u3057\u3066\u304f\u3060\u3055\u3044",
                                4, y3, 1, 20);
                        continue;
                    }
                case 512:
                    drawLoadingBar(graphics, layer);
                    continue;
                case 768:
                    drawTitle(graphics, layer);
                    continue;
                case 1024:
                    drawNameEntry(graphics, layer);
                    continue;
                case 1280:
                    drawPlaceMenu(graphics, layer);
                    continue;
                case 2304:
                    drawHomeMenu(graphics, layer);
                    continue;
                case 2816:
                    paintList(graphics, layer);
                    continue;
                case 3072:
                    // Only 3073, 3075 and 3076 draw anything in this group.
                    if (layer == 3073) {
                        drawTextBox(graphics, 3, 168, 234, 70);
                    }
                    if (layer == 3075) {
                        drawMenuLabels(graphics);
                    }
                    if (layer == 3076) {
                        drawHeaderBar(graphics);
                    }
                    continue;
                case 3584:
                    {
                        int y = 32;
                        int height = 110;
                        int mode = 1;
                        if (flags[48] == 1) {
                            y = 7;
                            height = 135;
                        }
                        if (flags[48] == 2) {
                            y = 0;
                            height = 240;
                        }
                        painter.applyColor(graphics, flags[47]);
                        if (flags[48] == 0) {
                            // Kind 0 also draws a frame and two bars before the lines.
                            drawRect(graphics, 11, 6, 217, 136, 1, 20);
                            fillRect(graphics, 11, 6, 218, 9, 1, 20);
                            fillRect(graphics, 11, 125, 218, 8, 1, 20);
                        }
                        for (int column = 0; column < flags[49]; column++) {
                            // Later lines get a larger head start, so they move first. With
                            // spacing 14, 16 lines and flags[51] = -14, line 15 gets -14 +
                            // 210/16 = -1, which is still clamped to 0. The clamp keeps each
                            // offset within 0..spacing.
                            int shift = flags[51] + flags[50] * column / flags[49];
                            int atLeastZero = shift < 0 ? 0 : shift;
                            int clamped = atLeastZero > flags[50] ? flags[50] : atLeastZero;
                            fillRect(graphics, column * flags[50] + clamped - 1, y, 2, height, mode, 20);
                        }
                        // Once the offset reaches a full spacing the lines have closed the gaps,
                        // so the whole area is filled in one go.
                        if (flags[51] >= flags[50]) {
                            fillBackground(graphics, flags[47], flags[48]);
                        }
                        continue;
                    }
                case 3840:
                    {
                        int mode = 1;
                        int width = 228;
                        int x = 6;
                        int y = 32;
                        if (flags[48] == 1) {
                            width = 216;
                            x = 12;
                            y = 7;
                        }
                        if (flags[48] == 2) {
                            x = 0;
                            y = 0;
                            width = 240;
                        }
                        if (flags[48] == 4) {
                            x = 0;
                            y = 0;
                            width = 240;
                        }
                        painter.applyColor(graphics, flags[47]);
                        if (flags[48] == 0) {
                            fillRect(graphics, 11, 6, 218, 9, 1, 20);
                            fillRect(graphics, 11, 125, 218, 8, 1, 20);
                        }
                        for (int row = 0; row < flags[49]; row++) {
                            int shift = flags[51] + flags[50] * row / flags[49];
                            int atLeastZero = shift < 0 ? 0 : shift;
                            int clamped = atLeastZero > flags[50] ? flags[50] : atLeastZero;
                            fillRect(graphics, x, y + row * flags[50] + clamped - 1, width, 2, mode, 20);
                        }
                        if (flags[51] >= flags[50]) {
                            fillBackground(graphics, flags[47], flags[48]);
                        }
                        continue;
                    }
                case 4096:
                    {
                        int x = 6;
                        int y = 32;
                        int height = 110;
                        int mode = 1;
                        int width = 228;
                        if (flags[48] == 1) {
                            x = 12;
                            y = 7;
                            height = 135;
                            width = 216;
                        }
                        if (flags[48] == 2) {
                            x = 0;
                            y = 0;
                            height = 240;
                            width = 240;
                        }
                        if (flags[48] == 3) {
                            x = 0;
                            y = 0;
                            // Kind 3 covers the whole screen, state[10] by state[11], and uses
                            // mode 0, unlike the other kinds.
                            width = state[10];
                            height = state[11];
                            mode = 0;
                        }
                        painter.applyColor(graphics, flags[47]);
                        // Even lines grow from the left, odd lines from the right
                        for (int line = 0; line < height; line++) {
                            if (line % 2 == 0) {
                                fillRect(graphics, x, line + y, flags[51], 1, mode, 20);
                            } else {
                                fillRect(graphics, width - flags[51], line + y, flags[51], 1, mode, 20);
                            }
                        }
                        continue;
                    }
                case 4352:
                    drawFade(graphics);
                    continue;
                case 4608:
                    drawTalkFrame(graphics);
                    drawSlidingCharacter(graphics, layer);
                    continue;
                case 4864:
                case 5120:
                    fillBackground(graphics, flags[60], flags[61]);
                    continue;
                case 5376:
                    drawStateLayer(graphics, layer);
                    continue;
                case 5888:
                    drawSystemMenu(graphics, layer);
                    continue;
                case 6144:
                    {
                        String[] lines = this.textCache;
                        // The box is centered within 240 pixels; with state[22] = 16 and 3 lines
                        // it is 52 tall and starts at 94.
                        int top = 0 + centerOffset(240, state[22] * lines.length + 4);
                        painter.applyColor(graphics, 5963811);
                        fillRect(graphics, 0, top, 240, state[22] * lines.length + 4, 1, 20);
                        painter.applyColor(graphics, 0);
                        for (int line = 0; line < lines.length; line++) {
                            System.out.println(new StringBuffer().append("text[i]===========").append(lines[line])
                                    .toString());
                            drawLabel(graphics, lines[line], 0, top + state[22] * line + 1, 1, 20);
                        }
                        continue;
                    }
                case 6400:
                    drawGallery(graphics, layer);
                    continue;
                case 6656:
                    drawMessageBox(graphics, layer);
                    continue;
                case 6912:
                    drawPagedText(graphics);
                    continue;
                case 7168:
                    drawPlayScreen(graphics, layer);
                    continue;
                case 7424:
                    drawStatusScreen(graphics, layer);
                    continue;
                case 7936:
                    paintTrialEnd(graphics, layer);
                    continue;
                case 8192:
                    paintMailPage(graphics, layer);
                    continue;
                case 8704:
                    paintScroll(graphics, layer);
                    continue;
                case 8960:
                    drawSaveLoad(graphics, layer);
                    continue;
                default:
                    continue;
            }
        }
        // The masks are painted after all layers, so nothing drawn beyond the play field stays
        // visible.
        painter.applyColor(graphics, 0);
        fillRect(graphics, 0, 0, state[12], state[11], 0, 20);
        fillRect(graphics, state[10], 0, state[12], state[11], 0, 24);
        fillRect(graphics, 0, 0, state[10], state[13], 0, 20);
        fillRect(graphics, 0, state[11], state[10], state[13] + 1, 0, 36);
        setTextStyle(graphics, 12, 14);
    }

    public void drawSoftKeys(Graphics graphics) {
        graphics.setColor(0);
        // The strip is one pixel taller than footerHeight; with a height of 320 it starts at y 301
        // and is 19 tall.
        graphics.fillRect(0, BaseCanvas.getHeight() - footerHeight - 1, BaseCanvas.getWidth(), footerHeight + 1);
        graphics.setColor(16777215);
        graphics.drawString(MainCanvas.softkeyLeft, 1, BaseCanvas.getHeight() - footerHeight - 1, 0x10 | 4);
        // The right label is right-aligned by measuring it with the scene font, leaving a 1-pixel
        // margin.
        graphics.drawString(MainCanvas.softkeyRight, BaseCanvas.getWidth() - BaseCanvas.font.stringWidth(MainCanvas.softkeyRight) - 1,
                BaseCanvas.getHeight() - footerHeight - 1, 0x10 | 4);
    }

    private void drawProgress(Graphics graphics) {
        int loaded = state[177];
        int total = 7;
        int percent = 0;
        if (total > 0) {
            // Seven load steps make up the bar; 3 done gives 300/7 = 42 percent and a bar 84 of
            // 200 pixels wide.
            percent = loaded * 100 / total;
        }
        int barWidth = percent * 200 / 100;
        // A value of -1 marks completion and forces a full bar, whatever percent came out above.
        if (loaded == -1) {
            barWidth = 200;
        }
        setTextStyle(graphics, 12, 16);
        int lineGap = state[22];
        int barY = drawTextLines(graphics, labels, 662, 666, false) + lineGap;
        painter.applyColor(graphics, 16723326);
        fillRect(graphics, 20, barY, 202, 10, 1, 20);
        drawChecker(graphics, 20, barY, 200, 8, 5963811, 1, 20);
        for (int row = 0; row < 8; row++) {
            // Each of the 8 rows is shaded 10 more than the row above, giving a vertical gradient.
            painter.applyColor(graphics, darkenColor(16544788, row * 10));
            fillRect(graphics, 20, barY + row, barWidth, 1, 1, 20);
        }
    }

    // Ids below 200 come from the first image set, the rest from the second
    private Image lookupImage(int id, int kind) {
        // Any id of 200 or more uses the second set with only id % 200 kept, so 205 and 405 both
        // give index 5.
        int group = id / 200;
        int index = id % 200;
        if (group == 0) {
            if (kind == 0) {
                return this.images[0 + index];
            }
            if (kind == 2) {
                // Kind 2 ignores the id. state[65] and state[68] select a frame in rows of 8, so
                // state[65] = 2 and state[68] = 3 give index 11.
                int face = state[65];
                face--;
                return loadImage(1, face * 8 + state[68]);
            }
            if (kind == 1) {
                // Kind 1 counts from 1 and starts at slot 3, so index 1 returns images[3].
                return this.images[3 + (index - 1)];
            }
            return this.images[index];
        }
        if (kind == 0) {
            ensureImages(state[28] + index, 1);
            return sceneImages[state[28] + index];
        }
        if (kind == 1) {
            return sceneImages[state[29] + index];
        }
        ensureImages(index, 1);
        return sceneImages[index];
    }

    private void drawLoadingBar(Graphics graphics, int layer) {
        if (layer == 516) {
            drawProgress(graphics);
            return;
        }
        // This is progress over 47 loading steps; 20 done gives 2000/47 = 42 percent.
        int percent = state[7] * 100 / 47;
        // The box holds two text lines plus 52 pixels of padding and bar space, so 16-pixel lines
        // give a height of 84.
        int boxHeight = state[22] * 2 + 8 + 32 + 12;
        int boxY = (state[11] - boxHeight) / 2;
        String message = new StringBuffer().append(labels[8]).append(percent).append(labels[9]).toString();
        fillBackground(graphics, 0, 3);
        fillBackground(graphics, 16723326, 2);
        painter.applyColor(graphics, 16777215);
        graphics.fillRect(0, boxY, state[10], boxHeight);
        painter.applyColor(graphics, 16544788);
        graphics.fillRect(0, boxY + 2, state[10], boxHeight - 4);
        painter.applyColor(graphics, 16777215);
        drawLabel(graphics, message, state[10] / 2, boxY + 8, 0, 17);
        drawLabel(graphics, labels[10], state[10] / 2, boxY + boxHeight - state[22] - 4, 0, 17);
        for (int cell = 0; cell < 10; cell++) {
            // A cell lights up once percent reaches its upper tenth, so cell 0 needs 10 and cell 9
            // needs 100.
            if (percent > (cell + 1) * 10 - 1) {
                painter.applyColor(graphics, 16776192);
            } else {
                painter.applyColor(graphics, 5963811);
            }
            int stripeHeight = 2;
            // Each cell is drawn as slanted stripes
            for (int row = 0; row < 20; row += stripeHeight) {
                int inset = 0;
                int shrink = 0;
                if (row == 0) {
                    shrink = 2;
                }
                if (row == 20 - stripeHeight) {
                    inset = 2;
                    shrink = 2;
                }
                // Each 2-pixel stripe moves one pixel left, which slants the cell. The first
                // stripe is 2 narrower, and the last is also inset by 2, trimming the corners.
                graphics.fillRect((state[10] - 140) / 2 + cell * 14 - row / stripeHeight + inset + 10,
                        boxY + state[22] + 12 + row, 12 - shrink, stripeHeight);
            }
        }
    }

    private void animateBanner() {
        if (state[152] == 1) {
            if (state[91] != 0) {
                state[92] += state[91];
                // Speed drops by 4 each call, and movement stops only when it reaches exactly 0,
                // so start speeds must be multiples of 4. From 56 the steps add up to 56+52+...+4
                // = 420, which brings state[92] from -420 to exactly 0.
                state[91] -= 4;
            }
            if (state[93] != 0) {
                state[94] += state[93];
                // The same scheme applies here: 48 down to 4 takes 12 calls and adds up to 312, so
                // state[94] lands exactly on 0 from -312.
                state[93] -= 4;
            }
        }
    }

    private void showBanner(int first, int second) {
        state[161] = first;
        state[162] = second;
        startBanner();
    }

    private void startBanner() {
        state[152] = 1;
        // Each start offset equals the sum of its decelerating steps in animateBanner, so both
        // parts come to rest at 0.
        state[92] = -420;
        state[91] = 56;
        state[94] = -312;
        state[93] = 48;
    }

    private void stopBanner() {
        state[152] = 0;
    }

    private void refreshDate() {
        state[153] = getMonthNumber(state[60]);
        state[154] = getWeekIndex(state[60]);
        state[155] = getDayOfMonth(state[60]);
        state[156] = getWeekday(state[60]);
        // Special items count as class 2 and are always available; other items need state[61] of
        // at least 5.
        if (isSunday(state[60])) {
            state[158] = 2;
        } else if (state[156] == 6) {
            state[158] = 1;
        } else {
            state[158] = 0;
        }
        refreshAvailability();
    }

    private void refreshAvailability() {
        if (state[158] == 2) {
            state[159] = 1;
        } else if (state[158] == 1) {
            // Classes 1 and 0 use the same threshold of 5.
            if (state[61] >= 5) {
                state[159] = 1;
            } else {
                state[159] = 0;
            }
        } else if (state[61] >= 5) {
            state[159] = 1;
        } else {
            state[159] = 0;
        }
    }

    private void setHint(int index) {
        hintIndex = index;
        if (index == 0) {
            hintText = playerNames[1];
        } else if (index == 10) {
            hintText = "";
        } else if (index >= 1 && index <= 33) {
            hintText = labels[361 + (index - 1)];
        } else {
            hintText = "";
        }
    }

    private void drawMenuLabels(Graphics graphics)
    {
        drawBanner(graphics, state[92], 1, 109, 16776192, 16723326, 5963811, labels[25 + state[161]]);
        // In this mode only the title frame is drawn.
        if (state[88] == 1) {
            return;
        }
        if (state[158] != 2)
            drawBanner(graphics, state[94], 26, 81, 16776192, 16723326, 5963811, labels[145 + state[162]]);
        else
            drawBanner(graphics, state[94], 26, 81, 16776192, 16723326, 5963811, labels[154 + state[162]]);
        if (state[151] == 0)
            drawDate(graphics, 230, 20, 1);
    }

    private void drawHeaderBar(Graphics graphics)
    {
        painter.applyColor(graphics, 5343487);
        fillRect(graphics, 0, -2, 240, 27, 1, 20);
        painter.applyColor(graphics, 16744703);
        fillRect(graphics, 0, 2, 240, 20, 1, 20);
        painter.applyColor(graphics, 5963811);
        drawLabel(graphics, labels[25 + state[161]], 6, 15, 1, 6);
    }

    private void drawDate(Graphics graphics, int x, int y, int anchor)
    {
        String str = "" + state[153] + "月" + state[155] + "日" + "(" + labels[393 + state[156]] + ")";
        painter.applyColor(graphics, 5963811);
        // Saturdays (and day 41) are drawn in blue, Sundays in red.
        if ((state[60] == 41) || (state[158] == 1))
            painter.applyColor(graphics, 255);
        else if (state[158] == 2)
            painter.applyColor(graphics, 16711680);
        drawLabel(graphics, str, x, y, anchor, 10);
    }

    private void startEncounter(int code)
    {
        closeMenu();
        state[86] = 3587;
        state[27] = 9;
        // Codes 3840..3843 map to states 4099, 4098, 4100 and 4101. Any other code leaves state[87]
        // as it was.
        switch (code) {
        case 3840:
            state[87] = 4099; break;
        case 3841:
            state[87] = 4098; state[27] = 6; break;
        case 3842:
            state[87] = 4100; break;
        case 3843:
            state[87] = 4101;
        }

        stateMachine.push(1282);
    }

    private void startScript(int code)
    {
        state[89] = 0;
        state[189] = 0;
        state[191] = 0;

        if (state[88] == 1) {
            state[89] = 1;
        }

        // A value of -1 in state[63] means there are no resources to load.
        if (state[63] != -1) {
            selectAction(state[63]);
        }
        switch (code) {
        case 4097:
            stopBanner();
            state[179] = 0;
            selectAction(6);
            stateMachine.push(8961);
            stateMachine.push(8960);
            fadeImageIndex = 0;
            break;
        case 4096:
            stateMachine.push(8961);
            stateMachine.push(8960);
            break;
        case 4098:
            stopBanner();
            stateMachine.push(8961);
            stateMachine.push(8960);
            break;
        case 4099:
            stopBanner();
            stateMachine.push(8961);
            stateMachine.push(8960);
            break;
        case 4100:
            stopBanner();
            stateMachine.push(8961);
            stateMachine.push(8960);
            // States 4100 and 4101 start at jump table entries 2 and 3.
            setScriptPosition(jumpTable[2]);
            break;
        case 4101:
            stopBanner();
            stateMachine.push(8961);
            stateMachine.push(8960);
            setScriptPosition(jumpTable[3]);
        }
    }

    // Reads the big-endian script header and its table of jump offsets
    private void readHeader()
    {
        // Starting again from byte 0 lets the same script be read again.
        scriptBase = 0;

        // The & 0xFF is needed because Java bytes are signed. Without it, a byte such as 0x80
        // would sign-extend and OR ones into the upper bits.
        this.scriptHeader = ((script[(this.scriptBase++)] & 0xFF) << 24);
        this.scriptHeader |= ((script[(this.scriptBase++)] & 0xFF) << 16);
        this.scriptHeader |= ((script[(this.scriptBase++)] & 0xFF) << 8);
        this.scriptHeader |= script[(this.scriptBase++)] & 0xFF;

        int i = ((script[(this.scriptBase++)] & 0xFF) << 24)
                | ((script[(this.scriptBase++)] & 0xFF) << 16)
                | ((script[(this.scriptBase++)] & 0xFF) << 8)
                | script[(this.scriptBase++)] & 0xFF;
        for (int j = 0; j < i; j++) {
            this.jumpTable[j] = ((script[(this.scriptBase++)] & 0xFF) << 24);
            this.jumpTable[j] |= ((script[(this.scriptBase++)] & 0xFF) << 16);
            this.jumpTable[j] |= ((script[(this.scriptBase++)] & 0xFF) << 8);
            this.jumpTable[j] |= script[(this.scriptBase++)] & 0xFF;
        }
        // The header length becomes the start of the command stream, and scriptBase keeps it as the
        // base for every jump. For example, with 3 offsets the header is 4 + 4 + 12 = 20 bytes, so
        // offset 5 jumps to byte 25.
        state[90] = scriptBase;
        running = true;
        state[180] = 16777215;
        state[182] = 0;
        state[192] = 0;
    }

    private void dispatch(int event)
    {
        if (state[70] == 1) {
            endScript();
        } else {
            // While skipping, state 18 ends the script at once: the music stops, a key sound plays.
            if (((state[88] == 1) || (state[89] == 1)) && (state[19] == 18)) {
                musicRequest = 512;
                soundRequest = 272;
                stopBanner();
                state[70] = 1;
                state[151] = 0;
                endScript();
                return;
            }
            // While state[191] is set, the dialog opens first and the same event is posted again to
            // run after it.
            if ((state[88] == 0) && (state[89] == 0) && 
                (state[189] == 1) && (state[19] != -1)) {
                state[189] = 0;
                if (state[191] == 1) {
                    setSoftKeys(4, 13);
                    stateMachine.push(event);
                    return;
                }
            }
            switch (event) {
            case 8960:
                state[187] = 0;
                state[70] = 0;
                state[54] = 0;
                setHint(10);

                state[152] = 0;
                state[55] = 16777215;
                queueLayer(5393);

                queueLayer(3073);
                returnDepth = 0;
                // Integer division truncates toward zero, so only values of 100 or more, or -100
                // or less, are reset.
                if (state[53] / 100 != 0) {
                    state[53] = -1;
                }
                break;
            case 8961:
                // run commands for as long as they ask to continue
                int next;
                // The first event that is not 8961 is posted back so it reaches the normal queue.
                do {
                    runCommand();
                    next = stateMachine.pop();
                } while (next == 8961);
                stateMachine.push(next);
                break;
            case 8962:
            case 8966:
            case 8967:
            case 8968:
            case 8969:
            case 8970:
            case 8971:
                handleText(event);
                break;
            case 8972:
            case 8973:
            case 8974:
                handleChoice(event);
            }
        }
    }

    // Ends the script: the name tag and the skip mode are cleared. Nothing is pushed, because the
    // continuation in state[86] is already on the stack.
    private void endScript()
    {
        setHint(10);
        state[189] = 0;
    }

    // Executes the next command of the loaded script
    private void runCommand()
    {
        int i = 0;

        // Running past the end of the script counts as the end of the script, the same as opcode
        // 4.
        if (state[90] >= script.length) {
            if (currentAction != null) {
                applyAction(currentAction);
            }
            state[70] = 1;
            return;
        }

        int k;
        for (k = 0; k < 16; k++) {
            counters[k] = 0;
        }
        for (k = 0; k < 8; k++) {
            lines[k].delete(0, lines[k].length());
        }
        System.gc();

        // The opcode is read as an unsigned byte. k is not changed afterwards, so only one of the
        // following branches runs.
        k = script[(state[90]++)] & 0xFF;

        if (k == 1) {
            StringBuffer text = new StringBuffer(128);

            counters[1] = readByteUnsigned();

            state[188] = readIntUnsigned();

            String str;
            if (state[192] == 0) {
                state[191] = 1;
                if (!textReadFlags.isSet(state[188])) {
                    state[191] = 0;
                    state[189] = 0;
                }

                appendScriptText(text);
                str = text.toString();
                System.out.println("tempStr0=========:" + str);
            } else {
                if (!textReadFlags.isSet(state[188])) {
                    state[191] = 0;
                    state[189] = 0;
                }

                appendScriptText(text);
                // chars still holds the previous fragment at this point.
                String prefix = new String(chars);

                str = prefix + text.toString();

                System.out.println("tempStr1=========:" + str);
            }

            // A backslash ends this fragment. The text before it is kept with a '*' appended, and
            // state[192] makes the next opcode 1 prepend the whole kept fragment, '*' included.
            // Posting 8961 keeps running commands instead of waiting on display.
            int index = str.indexOf("\\");
            if (index != -1) {
                str = str.substring(0, index);
                str += '*';
                state[192] = 1;
                stateMachine.push(8961);
            } else {
                state[192] = 0;
                stateMachine.push(8962);
            }
            System.out.println("tempStr:" + str);
            chars = str.toCharArray();
            counters[0] = chars.length;

            counters[5] = 0;


            System.gc();
        }

        if (k == 2)
        {
            counters[0] = readShort();

            counters[2] = readByteUnsigned();

            counters[6] = readByteUnsigned();
            // Option lines go into lines[0..n-1], and only lines[0..7] are cleared per command, so
            // more than 8 options cannot be held. The first option has no offset word; options
            // 2..n store theirs in counters[8..].
            for (i = 0; i < counters[2]; i++)
                appendScriptChars(lines[i]);

            for (i = 1; i < counters[2]; i++) {
                counters[(i + 7)] = readShort();
            }
            // Pushes a return position onto returnStack, which opcode 3 pops. The position is the end
            // of this command plus the skip length read first.
            returnStack[(returnDepth++)] = (state[90] + counters[0]);

            stateMachine.push(8972);
        }

        if ((k == 14) || (k == 15))
        {
            i = state[54];
            int color = 16777215;
            int mode = 0;
            state[67] = -1;
            state[64] = -1;
            setHint(10);
            stopBanner();
            queueLayer(3073);

            if (readByteUnsigned() > 0) {
                // Three bytes give an RGB colour. For example, 32, 64, 96 gives 0x204060. Without
                // the flag byte the colour stays white.
                color = readByteUnsigned() << 16 | readByteUnsigned() << 8 | readByteUnsigned();
            }
            if (k == 15) {
                mode = 1;
            }
            stateMachine.push(8961);
            state[54] = 2;
            startWipe(mode, color, state[54]);
        }

        if (k == 10) {
            state[54] = (readByteUnsigned() == 1 ? 1 : 0);
            queueLayer(5376);
            stateMachine.push(8961);
        }

        if (k == 20) {
            state[54] = (readByteUnsigned() == 1 ? 6 : 0);

            stateMachine.push(8961);
        }

        if (k == 5) {
            counters[0] = readByteUnsigned();
            counters[1] = readByteUnsigned();
            counters[2] = readByteUnsigned();
            state[55] = (counters[0] << 16 | counters[1] << 8 | counters[2]);

            stateMachine.push(8961);
            queueLayer(5386);
            queueLayer(5376);
        }

        if (k == 6) {
            state[67] = -1;
            // The id is the first byte × 200 plus the second, e.g. 1, 5 gives 205. An id of 99
            // means the one in state[62].
            state[64] = (readByteUnsigned() * 200);
            state[64] += readByteUnsigned();
            if (state[64] == 99) {
                state[64] = state[62];
            }

            if (state[54] != 1)
                state[54] = 0;
            // This byte is read only to move past it.
            readByteUnsigned();

            if (state[54] == 0) {
                queueLayer(5387);
                stateMachine.push(8961);
                return;
            }
            stateMachine.push(8961);
            if (state[54] != 1)
                state[54] = 0;
            // Bit 0x400 of state[20] is tested here. In this state the background is not drawn
            // directly, only triggered.
            if ((state[43] == 1) && ((state[189] == 1) || ((state[20] & 0x400) == 1024))) {
                if (state[54] == 1) {
                    stopBanner();
                }
                queueLayer(5387);
            } else {
                startFade(state[64], 1, 16, state[54]);
            }
        }

        if (k == 7) {
            i = readByteUnsigned() * 200;
            state[67] = i;
            int frame = readByteUnsigned();
            state[67] += frame;
            if (i == 0) {
                state[65] = frame;
            }
            int kind = readByteUnsigned();
            // In the same state as in opcode 6, the image is never shown. Kind 2 also clears the
            // image id.
            if ((state[43] == 1) && ((state[189] == 1) || ((state[20] & 0x400) == 1024))) {
                if (kind == 2) {
                    state[67] = -1;
                }
                kind = 0;
            }
            if (kind == 1) {
                stateMachine.push(8961);
                startSlide(state[67], 0);
                return;
            }
            if (kind == 2) {
                stateMachine.push(8961);
                startSlide(state[67], 1);
                return;
            }
            stateMachine.push(8961);
            queueLayer(5389);
            queueLayer(5376);
        }

        if ((k == 8) || (k == 9)) {
            int slot = readByteUnsigned();
            int value = readByteUnsigned();
            // A 255 in either byte forces slot 0 and value 255.
            if ((slot == 255) || (value == 255)) {
                slot = 0;
                value = 255;
            }
            if ((slot != 0) && (slot >= 1) && (slot <= 8))
            {
                state[65] = (slot - 1 + 1);
            }

            state[68] = value;

            stateMachine.push(8961);
        }

        if (k == 3) {
            // Pops return positions, repeating while the popped position holds another opcode 3.
            // This lets nested blocks that end together unwind in one step. returnDepth must be
            // positive on entry.
            do {
                state[90] = returnStack[(--returnDepth)];
            } while (script[state[90]] == 3);
            stateMachine.push(8961);
        }

        if (k == 0) {
            i = readByteUnsigned();
            int target = readByteUnsigned();

            int matched = 0;
            // With one argument or fewer the jump is unconditional.
            if (i > 1) {
                int left = readByteUnsigned();
                int op = readByteUnsigned();
                int right = readByteUnsigned();
                int index = readByteUnsigned();
                // Script indices are 1-based.
                index--;

                // Unlisted kinds (5, 14 and above 19) compare the raw byte itself.
                if (left == 0)
                    left = state[88];
                else if (left == 1)
                    left = state[164];
                else if (left == 2)
                    left = state[STATE_AFFECTION + index];
                else if (left == 4)
                    left = state[STATE_ANGER + index];
                else if (left == 6)
                    left = state[172];
                else if (left == 7) {
                    // The totals are refreshed first so state[171] is current when it is read.
                    updateSlots();
                    countActiveSlots();
                    left = state[171];
                } else if (left == 8)
                    left = state[60];
                else if (left == 9) {
                    left = 0;
                    if (state[158] == 2)
                        left = 1;
                } else if (left == 10)
                    left = state[156];
                else if (left == 11)
                    left = state[61];
                else if (left == 3) {
                    // For a bit test, op 0 matches when the bit is set and op 1 when it is clear.
                    // Both are turned into an equality test against 1 or 0.
                    if (op == 0) {
                        left = getBit(right, state, STATE_EVENT_BITS + index);
                        right = 1;
                    } else if (op == 1) {
                        left = getBit(right, state, STATE_EVENT_BITS + index);
                        right = 0;
                        op = 0;
                    } else {
                        left = countBits(20, state, STATE_EVENT_BITS + state[63]) * 5;
                    }
                } else if (left == 12)
                    left = 0;
                else if (left == 13)
                    left = state[173];
                else if (left == 15)
                    left = state[STATE_MEETINGS_TODAY + index];
                else if (left == 16) {
                    // Matches when gameSeenFlags contains the value. Left 0 against right 0 gives
                    // equality.
                    op = 0;
                    left = 1;
                    if (gameSeenFlags.isSet(right)) {
                        left = 0;
                    }
                    right = 0;
                } else if (left == 17)
                    left = state[62];
                else if (left == 19)
                    left = getCompletionPercent();
                else if (left == 18) {
                    // Kind 18 adds the 1 back, so it reads state[143 + raw byte], unlike opcodes
                    // 66/67.
                    left = state[(143 + index + 1)];
                }

                // Ops 0-5 are ==, !=, <, >, <= and >=. Any other op never matches.
                if ((op == 0) && (left == right)) {
                    matched = 1;
                }

                if ((op == 1) && (left != right)) {
                    matched = 1;
                }

                if ((op == 2) && (left < right)) {
                    matched = 1;
                }

                if ((op == 3) && (left > right)) {
                    matched = 1;
                }

                if ((op == 4) && (left <= right)) {
                    matched = 1;
                }

                if ((op == 5) && (left >= right)) {
                    matched = 1;
                }

                if (matched != 0) {
                    // Offsets in the table are relative to the end of the header, not to the start
                    // of the script. Jumping also clears the return stack that opcode 2 builds.
                    state[90] = (scriptBase + jumpTable[target]);
                    returnDepth = 0;
                }
            }
            else {
                state[90] = (scriptBase + jumpTable[target]);
                returnDepth = 0;
            }
            stateMachine.push(8961);
        }

        if (k == 16) {
            i = readByteUnsigned();
            int amount = readByte();
            int index = readByteUnsigned();
            index--;

            if (i == 2)
                adjustValue(index, amount, 1);
            else if (i == 4) {
                // Kind 4 values are clamped to 0..100 after every change, here and in opcode 17.
                state[(STATE_ANGER + index)] += amount;
                if (state[(STATE_ANGER + index)] < 0) {
                    state[(STATE_ANGER + index)] = 0;
                }
                if (state[(STATE_ANGER + index)] > 100) {
                    state[(STATE_ANGER + index)] = 100;
                }
            } else if (i == 8) {
                state[60] += amount;
            } else if (i == 15) {
                state[(STATE_MEETINGS_TODAY + index)] += amount;
            }
            stateMachine.push(8961);
        }

        if (k == 17) {
            i = readByteUnsigned();
            int value = readByte();
            int index = readByteUnsigned();
            index--;

            if (i == 4) {
                state[(STATE_ANGER + index)] = value;
                if (state[(STATE_ANGER + index)] < 0) {
                    state[(STATE_ANGER + index)] = 0;
                }
                if (state[(STATE_ANGER + index)] > 100) {
                    state[(STATE_ANGER + index)] = 100;
                }
            } else if (i == 6) {
                state[172] = 0;
                if (value != 0) {
                    state[172] = nextRandom(value);
                }
            } else if (i == 13) {
                state[173] = value;
            }

            if (i == 3) {
                setBit(value, 1, state, STATE_EVENT_BITS + index);

                setBit(value, 1, state, 45 + index);
            }
            if (i == 5) {
                // Only the first time: bit index of state[169] marks the grid row as initialised,
                // so repeats leave senderStates[index] alone.
                if (getBit(index, state, 169) == 0) {
                    setBit(index, 1, state, 169);
                    senderStates[index][4] = 0;
                    senderStates[index][0] = 1;
                }
            }
            // This chain is separate from the one above. Kinds 14, 8 and 15 are still checked
            // after kinds 3 and 5.
            if (i == 14) {
                setBit(value, 1, senderStates[index], 9);
            } else if (i == 8) {
                state[60] = value;
            } else if (i == 15) {
                state[(STATE_MEETINGS_TODAY + index)] = value;
            }
            stateMachine.push(8961);
        }

        if (k == 18) {
            setHint(10);

            queueLayer(3073);
            stateMachine.push(8961);
            // The delay is the byte × 80, e.g. 5 gives 400.
            pause(readByteUnsigned() * 80);
        }

        if (k == 19) {
            owner.clearKeys();
            stateMachine.push(8961);
            stateMachine.push(6146);
        }

        if (k == 12) {
            int side = readByteUnsigned();
            int offset = readByteUnsigned();

            // Bit 0x100 flags an explicit size. Side 1 adds 100, so offset 20 gives 0x100 | 120 =
            // 376. offset + 100 must stay below 256 to keep the bit pattern intact. 512, set by
            // opcode 13 and dispatch, does not have the 0x100 bit.
            if (side == 0)
                musicRequest = (0x100 | offset);
            else {
                musicRequest = (0x100 | (offset + 100));
            }

            stateMachine.push(8961);
        }

        if (k == 11) {
            int side = readByteUnsigned();
            int offset = readByteUnsigned();

            if (side == 0)
                soundRequest = (0x100 | offset);
            else {
                soundRequest = (0x100 | (offset + 100));
            }

            stateMachine.push(8961);
        }

        if (k == 13) {
            musicRequest = 512;

            stateMachine.push(8961);
        }

        if (k == 4) {
            if (currentAction != null) {
                applyAction(currentAction);
            }

            state[151] = 0;
            endScript();
            state[70] = 1;
        }

        if (k == 38) {
            // This opcode does nothing and moves on to the next command.
            stateMachine.push(8961);
            return;
        }

        if (k == 43) {
            running = (readByteUnsigned() == 1);
            stateMachine.push(8961);
        }

        if (k == 45) {
            i = readByteUnsigned();
            // 10 and 0 pass through, 11..42 map to 1..32, and anything else shows the portrait for
            // state[63].
            if (i == 10)
                setHint(10);
            else if (i == 0)
                setHint(0);
            else if ((i >= 11) && (i < 43))
                setHint(1 + (i - 11));
            else {
                setHint(1 + state[63]);
                state[65] = state[63];
            }
            stateMachine.push(8961);
        }

        if (k == 46) {
            stateMachine.push(8961);
            showBanner(state[62], state[61]);
        }

        if (k == 47) {
            stateMachine.push(8961);
            stopBanner();
        }

        if (k == 51) {
            state[165] = readByteUnsigned();
            // No 8961 is posted, so the command loop stops until this event is handled. The same
            // applies to opcodes 61 and 62.
            stateMachine.push(10496);
        }

        if (k == 52) {
            i = readByteUnsigned();
            for (int n = 0; n < i; n++) {
                StringBuffer text = new StringBuffer(128);
                appendScriptText(text);
                labels[(203 + n)] = text.toString();
            }
            stateMachine.push(8961);
        }

        if (k == 53) {
            // Same encoding as the music and sound requests: 0x100 | byte. Opcode 54 sets 512.
            voiceRequest = (0x100 | readByteUnsigned());
            stateMachine.push(8961);
        }

        if (k == 54) {
            voiceRequest = 512;
            stateMachine.push(8961);
        }

        if (k == 56) {
            if (currentAction != null) {
                applyAction(currentAction);
            }

            int column = readByteUnsigned();
            int row = readByteUnsigned();

            state[71] = 0;
            state[27] = 1;
            state[78] = column;
            state[79] = row;
            sceneFile.setScenario(state[78], state[79]);
            sceneFile.select(state[36]);
            writeLog(sceneFile, 1);

            // The first action at this column and row becomes current. If none matches, currentAction
            // keeps its previous value.
            for (int n = 0; n < actions.length; n++) {
                if ((actions[n].getValue(2) != column) || 
                    (actions[n].getValue(3) != row))
                    continue;
                int action = actions[n].getValue(1);
                state[179] = action;
                currentAction = actions[n];
                break;
            }

            // The target state is stored before 1282 is posted, in the same way as startEncounter.
            state[86] = 8988;
            state[87] = 4096;

            if (sceneFile.exists()) {
                writeLog(sceneFile, 2);

                stateMachine.push(1282);
            } else {
                writeLog(sceneFile, 1);
                recoverFile(sceneFile, 1282);
                showMessage(9987, 768);
            }
        }

        if (k == 57) {
            i = readByteUnsigned();
            state[62] = i;
            stateMachine.push(8961);
        }

        if (k == 58) {
            i = readByte();
            state[61] = i;
            state[162] = state[61];
            stateMachine.push(8961);
        }

        if (k == 59) {
            i = readByteUnsigned();
            state[60] = i;
            stateMachine.push(8961);
        }

        if (k == 60) {
            i = readByteUnsigned();
            state[151] = i;
            stateMachine.push(8961);
        }

        if (k == 61) {
            state[166] = readByteUnsigned();
            stateMachine.push(12032);
        }

        if (k == 62) {
            if (currentAction != null) {
                applyAction(currentAction);
            }

            stateMachine.push(11264);
        }

        if (k == 63) {
            state[182] = readByteUnsigned();

            stateMachine.push(8961);
        }

        if (k == 64) {
            playEffect(readByteUnsigned());
            stateMachine.push(8961);
        }

        if (k == 65) {
            int effect = readByteUnsigned();
            int param = readByteUnsigned();
            stateMachine.push(8961);
            startShake(effect, param);
        }

        if (k == 66) {
            int slot = readByteUnsigned();
            int kind = readByteUnsigned();
            int index = readByteUnsigned();
            index--;

            if (kind == 2) {
                // storedValues starts as null, so it must be allocated before opcodes 66 or 67 run.
                storedValues[slot] = state[STATE_AFFECTION + index];
            }

            if (kind == 3) {
                storedValues[slot] = state[STATE_EVENT_BITS + index];
            }

            if (kind == 18) {
                storedValues[slot] = state[143 + index];
            }

            refreshView();
            stateMachine.push(8961);
        }

        if (k == 67) {
            int slot = readByteUnsigned();
            int kind = readByteUnsigned();
            int index = readByteUnsigned();
            index--;

            if (kind == 2) {
                state[STATE_AFFECTION + index] = storedValues[slot];
            }

            if (kind == 3) {
                state[STATE_EVENT_BITS + index] = storedValues[slot];
            }

            if (kind == 18) {
                state[143 + index] = storedValues[slot];
            }

            stateMachine.push(8961);
        }

        if (k == 69) {
            i = readByte();
            int destIndex = readByte();
            int source = readByte();
            int sourceIndex = readByte();
            // Source 20 uses sourceIndex as a literal, and other unlisted sources use the source
            // byte itself. Unlike opcodes 0, 16, 17, 66 and 67, the indices here are taken as
            // read, without subtracting 1.
            if (source == 2)
                source = state[STATE_AFFECTION + sourceIndex];
            else if (source == 4)
                source = state[STATE_ANGER + sourceIndex];
            else if (source == 18)
                source = state[143 + sourceIndex];
            else if (source == 20)
                source = sourceIndex;
            if (i == 2)
                state[(STATE_AFFECTION + destIndex)] = source;
            else if (i == 4)
                state[(STATE_ANGER + destIndex)] = source;
            else if (i == 18) {
                state[(143 + destIndex)] = source;
            }
            stateMachine.push(8961);
        }

        if (k == 70) {
            i = readByte();
            int destIndex = readByte();
            int source = readByte();
            int sourceIndex = readByte();
            if (source == 2)
                source = state[STATE_AFFECTION + sourceIndex];
            else if (source == 4)
                source = state[STATE_ANGER + sourceIndex];
            else if (source == 18)
                source = state[143 + sourceIndex];
            else if (source == 20)
                source = sourceIndex;
            if (i == 2)
                state[(STATE_AFFECTION + destIndex)] += source;
            else if (i == 4)
                state[(STATE_ANGER + destIndex)] += source;
            else if (i == 18) {
                state[(143 + destIndex)] += source;
            }
            stateMachine.push(8961);
        }

        if (k == 71) {
            i = readByte();
            int destIndex = readByte();
            int source = readByte();
            int sourceIndex = readByte();
            if (source == 2)
                source = state[STATE_AFFECTION + sourceIndex];
            else if (source == 4)
                source = state[STATE_ANGER + sourceIndex];
            else if (source == 18)
                source = state[143 + sourceIndex];
            else if (source == 20)
                source = sourceIndex;
            if (i == 2)
                state[(STATE_AFFECTION + destIndex)] -= source;
            else if (i == 4)
                state[(STATE_ANGER + destIndex)] -= source;
            else if (i == 18) {
                state[(143 + destIndex)] -= source;
            }
            stateMachine.push(8961);
        }
    }

    private void handleText(int code) {
        switch (code) {
            case 8962: {
                // Clearing counters[6] restarts the three-line loop below; counters[3] is
                // not reset, so reading resumes where the last page stopped.
                this.counters[4] = 0;
                this.counters[6] = 0;
                this.counters[5] = 0;
                this.counters[2] = 0;
                this.queueLayer(5376);
                int n = 17;
                int n2 = 18;
                if (this.state[189] == 0) {
                    n = 4;
                    n2 = -1;
                }
                if (this.state[191] == 1 && this.state[88] == 0 && this.state[189] == 0) {
                    n = 4;
                    n2 = 13;
                }
                if (this.state[88] == 1) {
                    n = 4;
                    n2 = 5;
                }
                this.setSoftKeys(n, n2);
            }
            // falls through: lay out the next lines right away
            case 8971: {
                System.out.println(" \u8fdb\u5165\u5bf9\u8bdd\u903b\u8f91\u5904\u7406\uff01 ");
                this.labels[5] = this.labels[4];
                this.labels[6] = this.labels[4];
                this.labels[7] = this.labels[4];
                // split the text at '*' into up to three lines
                while (this.counters[6] < 3) {
                    // counters[3] is the read position and counters[0] the text end. The '*'
                    // is consumed but not copied, and a line with no chars keeps labels[4].
                    int n = 0;
                    int c = this.counters[3];
                    while (this.counters[3] < this.counters[0]) {
                        if (this.chars[this.counters[3]] == '*') {
                            ++this.counters[3];
                            break;
                        }
                        ++n;
                        ++this.counters[3];
                    }
                    if (n > 0) {
                        StringBuffer sb = new StringBuffer();
                        sb.append(this.chars, c, n);
                        this.labels[5 + this.counters[6]] = sb.toString();
                        System.out.println("appString[" + (5 + this.counters[6]) + "]:" + this.labels[5 + this.counters[6]]);
                    }
                    // Counts a line even when it is empty, so the loop always ends after three
                    // lines.
                    ++this.counters[6];
                }
                this.dialogHistory.add(this.hintIndex, this.labels[5], this.labels[6], this.labels[7]);
                this.stateMachine.push(8966);
                this.queueLayer(5379);
                break;
            }
            case 8966: {
                ++this.counters[8];
                // Keeps the counter in 0-255; it drives the arrow blink in event 5381.
                this.counters[8] &= 0xFF;
                if (this.state[19] == 12) {
                    this.stateMachine.push(8967);
                    break;
                }
                if (this.state[19] == 17) {
                    this.state[187] = 1;
                    this.soundRequest = 272;
                    this.stateMachine.push(8970);
                    this.stateMachine.push(8705);
                    break;
                }
                // Runs once, when state[189] is still 0; afterwards the state[189] == 1 test below
                // advances without waiting for a key.
                if (this.state[88] == 0 && this.state[89] == 0 && this.state[189] == 0 && this.state[191] == 1 && this.state[19] == 18) {
                    this.state[189] = 1;
                    this.setSoftKeys(UNSET, UNSET);
                }
                // Without one of these keys or bit 0x400 of state[20], stay in 8966 and draw the
                // blinking arrow.
                if (!(this.state[19] == 16 || this.state[19] == 15 || (this.state[20] & 0x400) == 1024 || this.state[189] == 1)) {
                    this.stateMachine.push(8966);
                    this.queueLayer(5381);
                    break;
                }
                // Text exhausted: set the flag in state[188], go to 8961 and drop the text buffer
                // before collecting.
                if (this.counters[3] >= this.counters[0]) {
                    this.textReadFlags.set(this.state[188]);
                    this.queueLayer(5376);
                    this.stateMachine.push(8961);
                    this.chars = null;
                    System.gc();
                    break;
                }
                this.stateMachine.push(8962);
                break;
            }
            case 8967: {
                // History browsing needs at least two entries; index 0 is shown again on leaving
                // in 8969.
                if (this.dialogHistory.size() > 1) {
                    this.flags[46] = 1;
                    this.stateMachine.push(8968);
                    this.setHint(this.dialogHistory.getSpeaker(this.flags[46]));
                    if (this.state[88] == 1) {
                        this.setSoftKeys(UNSET, 5);
                        break;
                    }
                    this.setSoftKeys(UNSET, UNSET);
                    break;
                }
                this.stateMachine.push(8966);
                break;
            }
            case 8968: {
                if (this.state[19] == 16) {
                    this.stateMachine.push(8969);
                    break;
                }
                // flags[46] stays within 1..size-1; stepping below 1 ends browsing.
                if (this.state[19] == 12 && this.flags[46] < this.dialogHistory.size() - 1) {
                    ++this.flags[46];
                    this.setHint(this.dialogHistory.getSpeaker(this.flags[46]));
                }
                if (this.state[19] == 15) {
                    --this.flags[46];
                    if (this.flags[46] < 1) {
                        this.stateMachine.push(8969);
                        break;
                    }
                    this.setHint(this.dialogHistory.getSpeaker(this.flags[46]));
                }
                this.stateMachine.push(8968);
                this.queueLayer(5376);
                this.queueLayer(2816);
                break;
            }
            case 8969: {
                this.setHint(this.dialogHistory.getSpeaker(0));
                this.stateMachine.push(8970);
                this.queueLayer(5376);
                this.queueLayer(5379);
                break;
            }
            case 8970: {
                this.setSoftKeys(4, UNSET);
                if (this.state[191] == 1 && this.state[88] == 0 && this.state[189] == 0) {
                    this.setSoftKeys(4, 13);
                }
                if (this.state[88] == 1) {
                    this.setSoftKeys(4, 5);
                }
                this.queueLayer(5389);
                this.queueLayer(5376);
                this.queueLayer(5379);
                if (this.state[152] != 0) {
                    this.queueLayer(3075);
                }
                // state[187] is set before 8705 is pushed and cleared here when the dialog
                // resumes.
                this.state[187] = 0;
                this.stateMachine.push(8966);
                break;
            }
            default:
                break;
        }
    }

    private void handleChoice(int code) {
        if (code == 8972) {
            // Saves state[189] and clears it for the choice; on confirm it is restored only when
            // state[44] is 0.
            this.state[190] = this.state[189];
            // -1 marks no selection; confirm with key 16 is ignored until a move sets an index.
            this.counters[3] = -1;
            this.counters[5] = this.counters[3];
            this.state[189] = 0;
            this.stateMachine.push(8974);
        }
        if (code == 8974) {
            this.setSoftKeys(4, UNSET);
            if (this.state[88] == 1) {
                this.setSoftKeys(4, 5);
            }
            this.queueLayer(5389);
            this.queueLayer(5383);
            if (this.state[152] != 0) {
                this.queueLayer(3075);
            }
            this.stateMachine.push(8973);
        }
        if (code == 8973) {
            if (this.state[19] == 17) {
                this.state[187] = 1;
                this.soundRequest = 272;
                this.stateMachine.push(8974);
                this.stateMachine.push(8705);
                return;
            }
            if (this.state[19] == 12) {
                // Steps back with wraparound: with 3 options, 0 becomes (0 + 2) % 3 = 2, and -1
                // (nothing selected) becomes 1. counters[2] must be above zero or % throws.
                this.counters[3] += this.counters[2] - 1;
                this.counters[3] %= this.counters[2];
                this.counters[5] = this.counters[3];
                this.queueLayer(5383);
                this.soundRequest = 276;
            }
            if (this.state[19] == 15) {
                ++this.counters[3];
                this.counters[3] %= this.counters[2];
                this.counters[5] = this.counters[3];
                this.queueLayer(5383);
                this.soundRequest = 276;
            }
            if (this.state[19] == 16 && this.counters[3] != -1) {
                if (this.state[88] != 1) {
                    if (this.state[179] >= 0) {
                        // remember which option was picked
                        this.choiceFlags[this.state[179]] |= 1 << this.counters[3] + 3 * this.counters[6];
                    }
                    this.state[90] += this.counters[7 + this.counters[3]];
                    this.stateMachine.push(8961);
                    this.soundRequest = 272;
                    if (this.state[44] == 0) {
                        this.state[189] = this.state[190];
                    }
                    return;
                }
                // only options picked before may be chosen
                // Uses the same bit as the record above; an option never picked gives sound 273
                // and stays in 8973.
                if ((this.choiceFlags[this.state[179]] & (1 << this.counters[3] + 3 * this.counters[6])) != 0) {
                    this.state[90] += this.counters[7 + this.counters[3]];
                    this.stateMachine.push(8961);
                    this.soundRequest = 272;
                    return;
                }
                this.soundRequest = 273;
            }
            this.stateMachine.push(8973);
        }
    }

    private void setScriptPosition(int offset) {
        // state[90] is the read cursor used by every readByte method, so offset is an offset from
        // scriptBase.
        this.state[90] = this.scriptBase + offset;
        this.state[70] = 0;
    }

    private void leaveScript(int code) {
        this.closeMenu();
        this.state[54] = 0;
        this.running = true;
        switch (code) {
            // Leaving with 8988 goes to 2048 only when state[60] is 20; otherwise both codes go to
            // 3587.
            case 8988: {
                if (this.state[60] == 20) {
                    this.stateMachine.push(2048);
                    break;
                }
                this.stateMachine.push(3587);
                break;
            }
            case 8989: {
                this.stateMachine.push(3587);
                break;
            }
            default:
                break;
        }
    }

    private int readByteUnsigned() {
        return this.script[this.state[90]++] & 0xFF;
    }

    private int readByte() {
        // Sign-extends, so byte 0xFF gives -1; readByteUnsigned gives 255.
        return this.script[this.state[90]++];
    }

    private int readShort() {
        // Big-endian: bytes 0x01 0x2C give 300. Each read advances the cursor in state[90].
        return this.readByteUnsigned() << 8 | this.readByteUnsigned();
    }

    private int readIntUnsigned() {
        // The result is a Java int, so a first byte of 0x80 or more yields a negative value.
        return this.readByteUnsigned() << 24 | this.readByteUnsigned() << 16 | this.readByteUnsigned() << 8 | this.readByteUnsigned();
    }

    // '$' and '&' take the next char as an index into playerNames and state; '%' inserts a text
    private void appendScriptText(StringBuffer stringBuffer) {
        // Count of 16-bit chars, each read as two big-endian bytes.
        int count = this.readShort();
        // Carries the pending marker to the next char: 1 after '$', 2 after '&'.
        int marker = 0;
        for (int i = 0; i < count; i++) {
            char c2 = (char) (this.readByteUnsigned() << 8 | this.readByteUnsigned());
            if (marker == 1) {
                marker = 0;
                // Only the one following char is parsed, so the index is 0-9; a non-digit throws
                // NumberFormatException.
                stringBuffer.append(this.playerNames[Integer.parseInt(String.valueOf(c2))]);
                System.out.println("buf0============" + stringBuffer);
            } else if (marker == 2) {
                marker = 0;
                stringBuffer.append(this.state[143 + Integer.parseInt(String.valueOf(c2))]);
                System.out.println("buf1============" + stringBuffer);
            } else if (c2 == '$') {
                marker = 1;
            } else if (c2 == '%') {
                stringBuffer.append(this.labels[352 + this.state[63]]);
                System.out.println("buf3============" + stringBuffer);
            } else if (c2 == '&') {
                marker = 2;
            } else {
                stringBuffer.append(c2);
            }
        }
    }

    /**
     * Replaces only the first "$0" and the first "$1": with playerNames[0] = "AB", "x$0y" becomes
     * "xABy".
     */
    private String expandPlaceholders(String string) {
        StringBuffer stringBuffer = new StringBuffer();
        String string2 = string;
        for (int i = 0; i < 2; i++) {
            int n = string2.indexOf("$" + i);
            stringBuffer.delete(0, stringBuffer.length());
            if (n != -1) {
                stringBuffer.append(string2.substring(0, n));
                stringBuffer.append(this.playerNames[i]);
                // Skips the two marker chars; "$0" and "$1" have the same length.
                stringBuffer.append(string2.substring(n + "$0".length()));
                string2 = stringBuffer.toString();
            }
        }
        return string2;
    }

    private void appendScriptChars(StringBuffer stringBuffer) {
        // Length is one unsigned byte here, so at most 255 chars, unlike the 16-bit count above.
        int n = this.readByteUnsigned();
        for (int i = 0; i < n; i++) {
            stringBuffer.append((char) (this.readByteUnsigned() << 8 | this.readByteUnsigned()));
        }
    }

    private void drawStateLayer(Graphics graphics, int layer) {
        if (layer == 5394) {
            this.drawMessageScreen(graphics);
        }
        if (layer == 5393) {
            this.fillBackground(graphics, this.state[55], 2);
        }
        if (layer == 5378 && this.chars != null) {
            // Draws the char just before the read position, so counters[3] must be at least 1;
            // counters[5] is the x cursor advanced after it.
            String string = String.valueOf(this.chars[this.counters[3] - 1]);
            this.fitFont(graphics, this.state[21] * 10, 240, this.state[22] * 3, 46);
            int n2 = 15;
            int n3 = n2 / 2;
            this.painter.applyColor(graphics, 0xFFFFFF);
            this.drawLabel(graphics, string, this.counters[5] + 20, 180 + this.counters[6] * n2 + n3, 1, 6);
            this.counters[5] += this.painter.textWidth(string);
        }
        if (layer == 5379) {
            System.out.println("\u5f00\u59cb\u5bf9\u8bdd\uff01");
            this.fitFont(graphics, this.state[21] * 10, 240, this.state[22] * 3, 46);
            this.painter.applyColor(graphics, 0xFFFFFF);
            for (int i = 0; i < 3; i++) {
                this.painter.applyColor(graphics, 0xFFFFFF);
                System.out.print(i);
                System.out.println("appString[STR_SERIF_TEXT]:" + this.labels[5 + i]);
                this.drawLine(graphics, this.labels[5 + i], i, 0xFFFFFF);
            }
        }
        if (layer == 5383) {
            int n2 = (this.counters[2] + 2) / 3;
            int n3 = this.counters[3] / 3;
            if (this.counters[3] == -1) {
                n3 = 0;
            }
            this.drawMenuPage(graphics, this.lines, n2, n3, this.counters[3], this.counters[5], this.counters[2]);
        }
        if (layer == 5386) {
            this.painter.applyColor(graphics, this.state[55]);
            this.fillRect(graphics, 12, 7, 216, 135, 1, 20);
        }
        if (layer == 5387) {
            this.drawTalkFrame(graphics);
        }
        if (layer == 5389) {
            this.drawTalkFrame(graphics);
            this.drawCharacter(graphics);
        }
        if (layer == 5376) {
            this.drawTextBox(graphics, 3, 168, 234, 70);
            this.clearScrollArrows(graphics, 1, 0);
            this.clearScrollArrows(graphics, 2, 0);
        }
        if (layer == 5381) {
            // blink the arrow
            if (this.counters[8] % 6 < 3) {
                this.clearScrollArrows(graphics, 2, 2);
                this.drawScrollArrows(graphics, 2, 0);
            } else {
                this.clearScrollArrows(graphics, 2, 0);
                this.drawScrollArrows(graphics, 2, 2);
            }
        }
    }

    private void drawTalkFrame(Graphics graphics) {
        int n = 6;
        int n2 = 32;
        int n3 = 20;
        // -1 means no image: only the background is drawn.
        if (this.state[64] == -1) {
            this.fillBackground(graphics, 0xFFFFFF, 4);
            return;
        }
        Image image = this.lookupImage(this.state[64], 0);
        if (this.state[54] == 2) {
            n = 120;
            n2 = 240;
            n3 = 33;
        }
        this.painter.applyColor(graphics, 0);
        // Mode 4 draws nothing, not even the background.
        if (this.state[54] == 4) {
            return;
        }
        if (this.dirty) {
            this.dirty = false;
        }
        this.fillBackground(graphics, 0xFFFFFF, 4);
        if (this.state[54] == 1) {
            n = 12;
            n2 = 7;
            this.drawFrame(graphics, 9, 4, 222, 141, 16746990);
        } else {
            this.drawFrame(graphics, 3, 29, 234, 116, 16746990);
        }
        // A non-zero state[182] replaces the image with a dark filled box.
        if (this.state[182] == 0) {
            this.drawImage(graphics, image, n, n2, 1, n3);
        } else {
            this.painter.applyColor(graphics, 0x202020);
            this.fillRect(graphics, 6, 32, 228, 110, 1, 20);
        }
    }

    private void drawFade(Graphics graphics) {
        if (this.state[64] == -1) {
            return;
        }
        Image image = this.lookupImage(this.state[64], 0);
        int n = 6;
        int n2 = 32;
        int n3 = 20;
        if (this.flags[53] == 2) {
            n = 120;
            n2 = 240 - image.getHeight();
            n3 = 17;
            if (this.flags[57] == 1) {
                this.fillBackground(graphics, 0xFFFFFF, 2);
            }
        }
        this.painter.applyColor(graphics, 0);
        if (this.flags[53] == 0) {
            this.drawFrame(graphics, 3, 29, 234, 116, 16746990);
        }
        if (this.flags[53] == 1) {
            this.drawFrame(graphics, 9, 4, 222, 141, 16746990);
            n = 12;
            n2 = 7;
        }
        if (this.flags[53] == 4) {
            n = 0;
            n2 = 0;
            image = this.images[this.fadeImageIndex];
        }
        if (this.flags[53] == 6) {
            image = this.loadImage(2, 7);
            n = 0;
            n2 = 40;
        }
        if (this.dirty && this.flags[53] != 4) {
            this.dirty = false;
        }
        // draw the image in strips, each revealed up to its own height
        for (int i = 0; i < this.flags[55]; i++) {
            // Reveal height per strip, clamped to 0..params[56]. With 4 strips of 30 and
            // flags[57] = -20: strips 0-2 get 0 and strip 3 gets -20 + 90 / 4 = 2, so lower
            // strips open first.
            int n4 = this.flags[57] + this.flags[56] * i / this.flags[55];
            int n5 = n4 < 0 ? 0 : n4;
            int n6 = n5 > this.flags[56] ? this.flags[56] : n5;
            this.drawImageRegion(graphics, image, n, n2 + this.flags[56] * i, 0, this.flags[56] * i, image.getWidth(), n6, 1, n3);
        }
    }

    private void drawSlidingCharacter(Graphics graphics, int n) {
        int n2 = 0;
        int n3 = 0;
        if (this.state[67] < 0) {
            return;
        }
        System.out.println("----------drawWipeCHARImg------------");
        Image image = this.lookupImage(this.state[67], 1);
        Image image2 = null;
        if (this.state[68] != 8 && this.state[68] != 0) {
            image2 = this.lookupImage(this.state[68], 2);
            // High 16 bits hold the x offset (sign kept by >>), low 16 bits the y offset:
            // 0x00100020 gives 16 and 32. state[65] is 1-based; 0 would index -1.
            n2 = this.charOffsets[this.state[65] - 1] >> 16;
            n3 = this.charOffsets[this.state[65] - 1] & 0xFFFF;
        }
        int n8 = 160;
        int n9 = 168;
        int n10 = 33;
        if (this.flags[53] == 2) {
            n8 = 120;
            n9 = 240;
            n10 = 33;
        }
        this.drawImage(graphics, image, n8 + this.state[167], n9, 1, n10);
        if (image2 != null) {
            System.out.println("--------fuImg----------");
            this.drawImage(graphics, image2, n8 + n2 + this.state[167], n9 - n3, 1, 17);
        }
    }

    private void drawCharacter(Graphics graphics) {
        int n = 0;
        int n2 = 0;
        Image image = null;
        if (this.state[67] < 0) {
            return;
        }
        Image image2 = this.lookupImage(this.state[67], 1);
        if (this.state[68] != 8 && this.state[68] != 0) {
            image = this.lookupImage(this.state[68], 2);
            n = this.charOffsets[this.state[65] - 1] >> 16;
            n2 = this.charOffsets[this.state[65] - 1] & 0xFFFF;
        }
        int n7 = 160;
        int n8 = 168;
        this.drawImage(graphics, image2, n7, n8, 1, 33);
        if (image != null) {
            this.drawImage(graphics, image, n7 + n, n8 - n2, 1, 17);
        }
    }

    private int nextRandom(int n) {
        return GameState.nextRandom(n);
    }

    private void clearFlags(int from, int to) {
        // Half-open: clears flags[from] up to flags[to - 1].
        for (int i = from; i < to; i++) {
            this.flags[i] = 0;
        }
    }

    private void queueLayer(int layer) {
        // Appends at slot state[9] and bumps it, so state[9] is the queue length; a full
        // layerQueue throws ArrayIndexOutOfBoundsException.
        this.layerQueue[this.state[9]++] = layer;
    }

    /**
     * Takes the oldest layer and shifts the rest left. Callers must check state[9] > 0 first,
     * since the count is decremented without a guard.
     */
    private int popLayer() {
        int n = this.layerQueue[0];
        for (int i = 1; i < this.state[9]; i++) {
            this.layerQueue[i - 1] = this.layerQueue[i];
            this.layerQueue[i] = 0;
        }
        this.state[9]--;
        return n;
    }

    private void fitFont(Graphics graphics, int width, int maxWidth, int height, int maxHeight) {
        // Switches to font size 16 when ten chars exceed 240 px or three lines exceed 46 px, e.g.
        // a 25 px char gives 250 > 240.
        if (width > maxWidth || height > maxHeight) {
            this.setTextStyle(graphics, 12, 16);
        }
    }

    public void updateFontMetrics(int size, int maxLineHeight) {
        this.painter.chooseFont(1, maxLineHeight);
        this.state[22] = this.painter.textHeight();
        // state[21] is the width of one sample char and state[22] the line height, both used by
        // fitFont.
        this.state[21] = this.painter.textWidth("\u3042");
    }

    public void setTextStyle(Graphics graphics, int size, int maxLineHeight) {
        this.updateFontMetrics(size, maxLineHeight);
        this.painter.applyFont(graphics);
    }

    public int darkenColor(int color, int amount) {
        // Per channel with a floor of 0: 0x80FF10 darkened by 0x20 gives 0x60DF00. Bits above 24
        // are dropped.
        int red = (color >> 16 & 0xFF) - amount;
        int green = (color >> 8 & 0xFF) - amount;
        int blue = (color & 0xFF) - amount;
        if (red < 0) {
            red = 0;
        }
        if (green < 0) {
            green = 0;
        }
        if (blue < 0) {
            blue = 0;
        }
        // Same packing as darkenColor; 0x80FF10 brightened by 0x20 gives 0xA0FF30 with a ceiling
        // of 255.
        return (red << 16) + (green << 8) + blue;
    }

    public int brightenColor(int color, int amount) {
        int red = (color >> 16 & 0xFF) + amount;
        int green = (color >> 8 & 0xFF) + amount;
        int blue = (color & 0xFF) + amount;
        if (red > 255) {
            red = 255;
        }
        if (green > 255) {
            green = 255;
        }
        if (blue > 255) {
            blue = 255;
        }
        return (red << 16) + (green << 8) + blue;
    }

    private void drawLabel(Graphics graphics, String string, int x, int y, int mode, int anchor) {
        if (string == null) {
            return;
        }
        System.out.println("s1==========" + string);
        // Passes anchor before mode, the reverse of this method's parameter order.
        this.painter.drawStringAligned(graphics, string, x, y, anchor, mode);
    }

    private void drawOutlinedLabel(Graphics graphics, String string, int x, int y, int mode, int anchor, int textColor, int shadowColor) {
        if (string == null) {
            return;
        }
        this.painter.applyColor(graphics, shadowColor);
        System.out.println("s2==========" + string);
        // Shadow copy one pixel to the right, drawn first so the main text covers it.
        this.painter.drawStringAligned(graphics, string, x + 1, y, anchor, mode);
        this.painter.applyColor(graphics, textColor);
        this.painter.drawStringAligned(graphics, string, x, y, anchor, mode);
        System.out.println("s3==========" + string);
    }

    private void drawBorderedText(Graphics graphics, String string, int x, int y, int mode, int anchor, int textColor, int outlineColor) {
        if (string == null) {
            return;
        }
        System.out.println("----frameColor-----Str===" + string);
        // Eight copies offset by one pixel in outlineColor, then the text in textColor on top.
        this.painter.applyColor(graphics, outlineColor);
        this.drawLabel(graphics, string, x, y - 1, mode, anchor);
        this.drawLabel(graphics, string, x + 1, y - 1, mode, anchor);
        this.drawLabel(graphics, string, x + 1, y, mode, anchor);
        this.drawLabel(graphics, string, x + 1, y + 1, mode, anchor);
        this.drawLabel(graphics, string, x, y + 1, mode, anchor);
        this.drawLabel(graphics, string, x - 1, y + 1, mode, anchor);
        this.drawLabel(graphics, string, x - 1, y, mode, anchor);
        this.drawLabel(graphics, string, x - 1, y - 1, mode, anchor);
        this.painter.applyColor(graphics, textColor);
        this.drawLabel(graphics, string, x, y, mode, anchor);
    }

    private void drawStyledText(Graphics graphics, String string, int x, int y, int textColor, int backColor, int mode, int anchor) {
        if (string == null) {
            return;
        }
        System.out.println("s4==========" + string);
        this.painter.drawTextBox(graphics, string, x, y, textColor, backColor, anchor, mode);
    }

    // '@' codes: 0-4 set a color, 'u' underline, 'b' strike through, 'n' plain
    private void drawMarkupText(Graphics graphics, String string, int x, int y, int color, boolean useColors, int mode, int anchor) {
        if (string == null) {
            return;
        }
        int left = GameState.alignX(x, this.measureMarkupWidth(string), anchor);
        int top = GameState.alignY(y, this.state[22], anchor);
        // With mode == 1 the text is shifted by state[12] and state[13].
        if (mode == 1) {
            left += this.state[12];
            top += this.state[13];
        }
        int pos = 0;
        int length = string.length();
        char[] cArray = string.toCharArray();
        int underline = 0;
        int strike = 0;
        while (pos < length) {
            char c = cArray[pos++];
            if (c == '@') {
                // Reads the code char without a bound check; a string ending in '@' throws
                // ArrayIndexOutOfBoundsException.
                switch (cArray[pos++]) {
                    case 'n': {
                        underline = 0;
                        strike = 0;
                        break;
                    }
                    case 'u': {
                        underline = 1;
                        break;
                    }
                    case 'b': {
                        strike = 1;
                        break;
                    }
                    case '0': {
                        // Color codes are skipped when useColors is false; underline and strike still
                        // apply.
                        if (!useColors) break;
                        this.painter.applyColor(graphics, color);
                        break;
                    }
                    case '1': {
                        if (!useColors) break;
                        this.painter.applyColor(graphics, 0xFF0000);
                        break;
                    }
                    case '2': {
                        if (!useColors) break;
                        this.painter.applyColor(graphics, 0xFF00FF);
                        break;
                    }
                    case '3': {
                        if (!useColors) break;
                        this.painter.applyColor(graphics, 0x00FFFF);
                        break;
                    }
                    case '4': {
                        if (!useColors) break;
                        this.painter.applyColor(graphics, 0xFFFF00);
                        break;
                    }
                    default:
                        break;
                }
                continue;
            }
            int advance = this.painter.charWidth(c);
            int lineHeight = this.painter.textHeight();
            this.painter.drawChar(graphics, c, left, top, 0, 20);
            if (underline != 0) {
                // Underline one pixel below the line height; strike through at half height.
                this.drawLine(graphics, left, top + lineHeight + 1, left + advance, top + lineHeight + 1, 0);
            }
            if (strike != 0) {
                this.drawLine(graphics, left, top + lineHeight / 2, left + advance, top + lineHeight / 2, 0);
            }
            left += advance;
        }
    }

    /**
     * Skips '@' and its code char the same way as drawMarkupText, so the width used for alignment
     * matches what is drawn.
     */
    private int measureMarkupWidth(String string) {
        char[] cArray = string.toCharArray();
        int i = 0;
        int n = cArray.length;
        this.measureBuffer.delete(0, this.measureBuffer.length());
        while (i < n) {
            char c = cArray[i++];
            if (c == '@') {
                i++;
                continue;
            }
            this.measureBuffer.append(c);
        }
        return this.painter.textWidth(this.measureBuffer.toString());
    }

    // choiceFlags: one byte per entry, indexed by state[179]. Each bit enables one menu line, and a
    // cleared bit greys that line out.
    // helpTexts: lines of text for each page. state[26] selects the page shown.

    // direction: 1 up, 2 down, 3 right, 4 left
    private void drawArrow(Graphics g, int x, int y, int color, int direction, int mode, int anchor) {
        this.painter.applyColor(g, color);
        if (direction == 1) {
            int left = GameState.alignX(x, 10, anchor);
            int top = GameState.alignY(y, 6, anchor);
            // Each column grows one pixel taller toward the middle, so columns 4 and 5 reach the
            // apex at top + 1.
            fillRect(g, left, top + 5, 1, 1, mode, 20);
            fillRect(g, left + 1, top + 4, 1, 2, mode, 20);
            fillRect(g, left + 2, top + 3, 1, 3, mode, 20);
            fillRect(g, left + 3, top + 2, 1, 4, mode, 20);
            fillRect(g, left + 4, top + 1, 1, 5, mode, 20);
            fillRect(g, left + 5, top + 1, 1, 5, mode, 20);
            fillRect(g, left + 6, top + 2, 1, 4, mode, 20);
            fillRect(g, left + 7, top + 3, 1, 3, mode, 20);
            fillRect(g, left + 8, top + 4, 1, 2, mode, 20);
            fillRect(g, left + 9, top + 5, 1, 1, mode, 20);
        }
        if (direction == 2) {
            int left = GameState.alignX(x, 10, anchor);
            int top = GameState.alignY(y, 6, anchor);
            fillRect(g, left, top, 1, 1, mode, 20);
            fillRect(g, left + 1, top, 1, 2, mode, 20);
            fillRect(g, left + 2, top, 1, 3, mode, 20);
            fillRect(g, left + 3, top, 1, 4, mode, 20);
            fillRect(g, left + 4, top, 1, 5, mode, 20);
            fillRect(g, left + 5, top, 1, 5, mode, 20);
            fillRect(g, left + 6, top, 1, 4, mode, 20);
            fillRect(g, left + 7, top, 1, 3, mode, 20);
            fillRect(g, left + 8, top, 1, 2, mode, 20);
            fillRect(g, left + 9, top, 1, 1, mode, 20);
        }
        if (direction == 3) {
            int left = GameState.alignX(x, 5, anchor);
            int top = GameState.alignY(y, 10, anchor);
            fillRect(g, left, top + 0, 1, 1, mode, 20);
            fillRect(g, left, top + 1, 2, 1, mode, 20);
            fillRect(g, left, top + 2, 3, 1, mode, 20);
            fillRect(g, left, top + 3, 4, 1, mode, 20);
            fillRect(g, left, top + 4, 5, 1, mode, 20);
            fillRect(g, left, top + 5, 5, 1, mode, 20);
            fillRect(g, left, top + 6, 4, 1, mode, 20);
            fillRect(g, left, top + 7, 3, 1, mode, 20);
            fillRect(g, left, top + 8, 2, 1, mode, 20);
            fillRect(g, left, top + 9, 1, 1, mode, 20);
        }
        if (direction == 4) {
            int left = GameState.alignX(x, 5, anchor);
            int top = GameState.alignY(y, 10, anchor);
            // The upper half, rows 0 to 4, is drawn first, then the mirrored lower half, rows 9 to
            // 5, each row right-aligned to left + 4.
            fillRect(g, left + 4, top + 0, 1, 1, mode, 20);
            fillRect(g, left + 3, top + 1, 2, 1, mode, 20);
            fillRect(g, left + 2, top + 2, 3, 1, mode, 20);
            fillRect(g, left + 1, top + 3, 4, 1, mode, 20);
            fillRect(g, left + 0, top + 4, 5, 1, mode, 20);
            fillRect(g, left + 4, top + 9, 1, 1, mode, 20);
            fillRect(g, left + 3, top + 8, 2, 1, mode, 20);
            fillRect(g, left + 2, top + 7, 3, 1, mode, 20);
            fillRect(g, left + 1, top + 6, 4, 1, mode, 20);
            fillRect(g, left + 0, top + 5, 5, 1, mode, 20);
        }
    }

    private void drawImage(Graphics g, Image image, int x, int y, int mode, int anchor) {
        if (image == null) {
            return;
        }
        // The painter takes anchor before mode, so every wrapper here swaps the last two
        // arguments when forwarding.
        this.painter.drawImageAligned(g, image, x, y, anchor, mode);
    }

    private void drawImageRegion(Graphics g, Image image, int x, int y, int srcX, int srcY, int width, int height, int mode, int anchor) {
        if (image == null) {
            return;
        }
        this.painter.drawImageClipped(g, image, srcX, srcY, width, height, x, y, anchor, mode);
    }

    private void drawRect(Graphics g, int x, int y, int width, int height, int mode, int anchor) {
        this.painter.drawRectAligned(g, x, y, width, height, anchor, mode);
    }

    private void fillRect(Graphics g, int x, int y, int width, int height, int mode, int anchor) {
        this.painter.fillRectAligned(g, x, y, width, height, anchor, mode);
    }

    private void fillArc(Graphics g, int x, int y, int width, int height, int startAngle, int arcAngle, int mode, int anchor) {
        this.painter.fillArcAligned(g, x, y, width, height, startAngle, arcAngle, anchor, mode);
    }

    private void drawArc(Graphics g, int x, int y, int width, int height, int startAngle, int arcAngle, int mode, int anchor) {
        this.painter.drawArcAligned(g, x, y, width, height, startAngle, arcAngle, anchor, mode);
    }

    // layout selects the area that is filled
    private void fillBackground(Graphics g, int color, int layout) {
        int width = 228;
        int height = 110;
        int left = 6;
        int top = 32;
        int mode = 1;
        if (layout == 1) {
            left = 12;
            top = 7;
            width = 216;
            height = 135;
        }
        if (layout == 2) {
            left = 0;
            top = 0;
            width = 240;
            height = 240;
        }
        if (layout == 0) {
            top = 0;
            left = 0;
            width = 240;
            height = 142;
        }
        if (layout == 4) {
            left = 0;
            top = 0;
            width = 240;
            height = 168;
        }
        if (layout == 5) {
            left = 0;
            top = 0;
            width = 240;
            height = 168;
        }
        if (layout == 3) {
            left = 0;
            top = 0;
            // Only layout 3 takes its size from state and uses mode 0, where the others use mode
            // 1.
            width = this.state[10];
            height = this.state[11];
            mode = 0;
        }
        this.painter.applyColor(g, color);
        fillRect(g, left, top, width, height, mode, 20);
    }

    // fills every other pixel in a checkerboard pattern
    private void drawChecker(Graphics g, int x, int y, int width, int height, int color, int flags, int anchor) {
        // Bit 1 shifts the origin by state[12] and state[13] before alignment.
        if ((flags & 1) != 0) {
            x += this.state[12];
            y += this.state[13];
        }
        int left = GameState.alignX(x, width, anchor);
        int top = GameState.alignY(y, height, anchor);
        this.painter.applyColor(g, color);
        for (int row = 0; row < height; row += 1) {
            for (int col = 0; col < width; col += 1) {
                // A pixel is drawn when row + col is odd, so row 0 fills columns 1, 3, 5. Each
                // pixel is its own call, about width * height / 2 in all.
                if (((row % 2) == 0 && (col % 2) != 0) || ((row % 2) != 0 && (col % 2) == 0)) {
                    fillRect(g, left + col, top + row, 1, 1, 0, 20);
                }
            }
        }
    }

    private void drawLine(Graphics g, int x1, int y1, int x2, int y2, int mode) {
        this.painter.drawLineAligned(g, x1, y1, x2, y2, mode);
    }

    private void drawBanner(Graphics g, int x, int y, int width, int backColor, int frameColor, int textColor, String text) {
        this.painter.applyColor(g, backColor);
        fillRect(g, x, y + 4, width - 4 - 6 + 6, 20, 1, 20);
        fillRect(g, x + width - 4 - 6 - 1, y + 4, 12, 16, 1, 20);
        // The white highlight lines go down before the frame color, so the frame strokes drawn
        // later overlap them.
        this.painter.applyColor(g, 16777215);
        drawLine(g, x, y + 3, x + width - 3 - 1, y + 3, 1);
        drawLine(g, x + width - 3 + 3, y + 3, x + width - 3, y + 23 - 14, 1);
        drawLine(g, x + width - 3 + 5, y + 3 + 9 - 3 + 6, x + width - 14 + 6, y + 23 - 3 - 1 + 6, 1);
        drawLine(g, x + width - 3 + 5, y + 3 + 9 - 4 + 6, x + width - 14 + 6, y + 23 - 3 - 1 + 6, 1);
        drawLine(g, x + 5, y + 4 + 15 + 5, x + width - 14, y + 4 + 15 + 5, 1);
        this.painter.applyColor(g, frameColor);
        fillRect(g, x, y, width + 3, 3, 1, 20);
        fillRect(g, x + width - 3 + 3, y, 3, 17, 1, 20);
        fillRect(g, x - 1, y + 4 + 15 + 1 + 5, width - 14 + 7, 3, 1, 20);
        drawLine(g, x + width - 3 + 4, y + 3 + 9 - 2 + 6, x + width - 14 + 5, y + 23 - 3 + 6, 1);
        drawLine(g, x + width - 3 + 5, y + 3 + 9 - 2 + 6, x + width - 14 + 5, y + 23 - 3 + 1 + 6, 1);
        drawLine(g, x + width - 3 + 4, y + 3 + 9 - 3 + 6, x + width - 14 + 3, y + 23 - 3 + 2 - 1 + 6, 1);
        this.painter.applyColor(g, textColor);
        // 36 matches Graphics.BOTTOM | Graphics.LEFT.
        drawLabel(g, text, x, y + 4 + 15 - 1 + 9, 1, 36);
    }

    private void drawTitleBanner(Graphics g, int x, int y, int width, int backColor, int frameColor, int textColor, String text) {
        this.painter.applyColor(g, backColor);
        fillRect(g, x, y + 4 - 6 - 6, width - 4 - 6, 22, 1, 20);
        fillRect(g, x + width - 4 - 6, y + 4 - 6 - 6, 6, 20, 1, 20);
        this.painter.applyColor(g, 16777215);
        drawLine(g, x - 8, y + 3 - 6 - 7, x + width - 3 - 1 - 5, y + 3 - 6 - 7, 1);
        drawLine(g, x + width - 3 - 1, y + 3 - 6, x + width - 3 - 1, y + 23 - 14 + 6, 1);
        drawLine(g, x + width - 3 - 1, y + 3 + 9 - 3, x + width - 14 - 0, y + 23 - 3 - 1, 1);
        drawLine(g, x + width - 3 - 1, y + 3 + 9 - 4, x + width - 14 - 1, y + 23 - 3 - 1, 1);
        drawLine(g, x, y + 19, x + width - 14, y + 19, 1);
        this.painter.applyColor(g, frameColor);
        fillRect(g, x, y - 6 - 5, width - 1, 3, 1, 20);
        fillRect(g, x + width - 3 - 1, y + 1 - 6 - 4, 3, 15, 1, 20);
        fillRect(g, x, y + 23 - 3 - 8, width - 14, 3, 1, 20);
        drawLine(g, x + width - 3 + 0, y + 3 + 9 - 3 - 4, x + width - 14 - 0, y + 23 - 3 + 0 - 8, 1);
        drawLine(g, x + width - 3 + 1, y + 3 + 9 - 3 - 4, x + width - 14 - 0, y + 23 - 3 + 1 - 8, 1);
        drawLine(g, x + width - 3 + 2, y + 3 + 9 - 3 - 4, x + width - 14 - 0, y + 23 - 3 + 2 - 8, 1);
        this.painter.applyColor(g, textColor);
        drawLabel(g, text, x + 8, y + 4 - 6 + 15 + 1, 1, 36);
    }

    private void drawLabelPlate(Graphics g, int x, int y, int width, int backColor, int frameColor) {
        this.painter.applyColor(g, backColor);
        fillRect(g, x + 1, y + 4, width - 4 - 6 + 1, 18, 1, 20);
        fillRect(g, x + width - 4 - 6 + 1, y + 4, 7, 11, 1, 20);
        this.painter.applyColor(g, 16777215);
        drawLine(g, x, y + 3, x + width - 3 - 1, y + 3, 1);
        drawLine(g, x + width - 3, y + 3, x + width - 3, y + 23 - 14, 1);
        drawLine(g, x + width - 3 + 1, y + 3 + 9 - 1, x + width - 14 + 2, y + 23 - 3 + 1, 1);
        drawLine(g, x + width - 3 + 1, y + 3 + 9 - 2, x + width - 14 + 1, y + 23 - 3 + 1, 1);
        drawLine(g, x, y + 22, x + width - 14, y + 22, 1);
        drawLine(g, x + width - 3 - 2, y + 3 + 1, x + width - 3 - 2, y + 3 + 1, 1);
        this.painter.applyColor(g, frameColor);
        fillRect(g, x, y, width - 1, 3, 1, 20);
        fillRect(g, x + width - 3 + 2, y + 1, 3, 10, 1, 20);
        fillRect(g, x, y + 23 - 3 + 3, width - 14 + 2, 3, 1, 20);
        drawLine(g, x + width - 3 + 2, y + 3 + 9 - 1, x + width - 14 + 2, y + 23 - 3 + 2, 1);
        drawLine(g, x + width - 3 + 3, y + 3 + 9 - 1, x + width - 14 + 2, y + 23 - 3 + 3, 1);
        drawLine(g, x + width - 3 + 4, y + 3 + 9 - 1, x + width - 14 + 2, y + 23 - 3 + 4, 1);
    }

    private void drawFrame(Graphics g, int x, int y, int width, int height, int color) {
        this.painter.applyColor(g, color);
        // Every bar starts one pixel in, so the four outer corner pixels stay unpainted.
        fillRect(g, x + 1, y, width - 2, 3, 1, 20);
        fillRect(g, x, y + 1, 3, height - 2, 1, 20);
        fillRect(g, x + width - 3, y + 1, 3, height - 2, 1, 20);
        fillRect(g, x + 1, y + height - 3, width - 2, 3, 1, 20);
    }

    private void drawFilledFrame(Graphics g, int x, int y, int width, int height, int frameColor, int fillColor) {
        this.painter.applyColor(g, fillColor);
        // The fill goes first so the frame drawn next stays on top of it.
        fillRect(g, x + 1, y + 1, width - 2, height - 2, 1, 20);
        drawFrame(g, x, y, width, height, frameColor);
    }

    // fills the screen around the given rectangle
    public void fillOutside(Graphics g, int x, int y, int width, int height, int color) {
        this.painter.applyColor(g, color);
        fillRect(g, 0, 0, x, 240, 1, 20);
        fillRect(g, 240, 0, 240 - (x + width), 240, 1, 24);
        fillRect(g, 0, 0, 240, y, 1, 20);
        fillRect(g, 0, 240, 240, 240 - (y + height), 1, 36);
    }

    private void drawTextBox(Graphics g, int x, int y, int width, int height) {
        // With no title, the title slot is painted over in the state[180] color instead of drawing
        // a banner.
        if (this.hintText == null || this.hintText.equals("")) {
            this.painter.applyColor(g, this.state[180]);
            fillRect(g, 0, 165, 71, 29, 1, 20);
        } else {
            // The title kinds listed use one banner color, and every other kind uses the second.
            if (this.hintIndex == 0 || this.hintIndex == 8 || this.hintIndex == 17 || this.hintIndex == 18 || this.hintIndex == 19 || this.hintIndex == 20 || this.hintIndex == 21 || this.hintIndex == 22) {
                drawTitleBanner(g, 0, 147, 71, 2013592, 16723326, 16777215, this.hintText);
            } else {
                drawTitleBanner(g, 0, 147, 71, 16544788, 16723326, 16777215, this.hintText);
            }
        }
        this.painter.applyColor(g, 5963811);
        fillRect(g, x + 4, y + 4 - 7, width - 8, height - 8 + 8, 1, 20);
        this.painter.applyColor(g, 16777215);
        drawRect(g, x + 3, y + 3 - 7, width - 7 + 10, height - 7 + 10 - 3, 1, 20);
        drawLine(g, x + width - 5, y + 4, x + width - 5, y + 4, 1);
        drawLine(g, x + 4, y + height - 5, x + 4, y + height - 5, 1);
        drawFrame(g, x, y - 8, width, height + 9, 16723326);
    }

    private void drawMessageScreen(Graphics g) {
        fillBackground(g, 16777215, 2);
        drawFrame(g, 3, 29, 234, 116, 16746990);
        // Setting state[180] to white and the hintText to empty makes drawTextBox clear the title
        // slot to match this white background.
        this.state[180] = 16777215;
        this.hintText = "";
        this.hintIndex = 10;
        drawTextBox(g, 3, 168, 234, 70);
        this.painter.applyColor(g, 16723326);
        String str = "";
        if (this.state[88] == 1) {
            str = this.labels[0];
        } else if (this.state[60] > 21) {
            if (this.state[63] == 5) {
                str = this.labels[1];
            } else {
                str = this.labels[2];
            }
        } else if (this.state[158] != 2) {
            str = this.labels[145 + this.state[61]];
        } else {
            str = this.labels[154 + this.state[61]];
        }
        // The message is centered a quarter of its width left of 120, and the suffix starts a
        // quarter right of it. For a width of 80, that is at 100 and at 140.
        drawBorderedText(g, str, 120 - (this.painter.textWidth(str) / 4), 87, 1, 3, 16723326, 16723326);
        String suffix = "";
        int count = 0;
        while (true) {
            int current = count;
            // labels[3] is repeated state[175] % 5 times, 0 to 4. For example, 7 gives two copies.
            if (current >= this.state[175] % 5) {
                break;
            }
            StringBuffer sb = new StringBuffer();
            sb.append(suffix);
            sb.append(this.labels[3]);
            suffix = sb.toString();
            count = current + 1;
        }
        drawBorderedText(g, suffix, 120 + (this.painter.textWidth(str) / 4), 87, 1, 6, 16723326, 16723326);
    }

    private void drawMenuPage(Graphics g, StringBuffer[] items, int pageCount, int page, int style, int selected, int itemCount) {
        int lineHeight = 21;
        int halfLine = lineHeight / 2;
        drawTextBox(g, 3, 168, 234, 70);
        // Three lines per page. When itemCount is 3 or fewer, all three lines are drawn, so items
        // must then hold at least three entries.
        for (int line = 0; line < 3 && (itemCount <= 3 || (page * 3) + line < itemCount); line++) {
            int highlightColor = 0;
            int textColor = 16777215;
            if (this.state[88] == 1) {
                // Each page shift moves the bit by 3. For example, counters[6] = 1 and line 2
                // test bit 5.
                int bit = 1 << (line + (3 * this.counters[6]));
                if ((this.choiceFlags[this.state[179]] & bit) == 0) {
                    highlightColor = 8947848;
                    textColor = 8947848;
                }
            }
            if (selected == line + (page * 3)) {
                // Line centers fall at y 185, 206 and 227.
                drawStyledText(g, items[(line + (page * 3))].toString(), 18, ((180 + (lineHeight * line)) + halfLine) - 5, highlightColor, 16764125, 1, 6);
            } else {
                this.painter.applyColor(g, textColor);
                drawLabel(g, items[(line + (page * 3))].toString(), 18, ((180 + (lineHeight * line)) + halfLine) - 5, 1, 6);
            }
        }
        // Both arrows are cleared separately, because clearScrollArrows handles only one bit per
        // call.
        clearScrollArrows(g, 1, 0);
        clearScrollArrows(g, 2, 0);
        if (page != pageCount - 1 && pageCount - 1 > 0) {
            drawScrollArrows(g, 2, 0);
        }
        if (page != 0) {
            drawScrollArrows(g, 1, 0);
        }
    }

    // mask bit 1: up arrow, bit 2: down arrow
    private void drawScrollArrows(Graphics g, int mask, int offset) {
        if ((mask & 1) != 0) {
            drawArrow(g, 216, 171 + offset, 16777215, 1, 1, 17);
        }
        if ((mask & 2) != 0) {
            drawArrow(g, 216, 224 + offset, 16777215, 2, 1, 17);
        }
    }

    private void clearScrollArrows(Graphics g, int mask, int offset) {
        // Clearing redraws the arrow in the text box fill color 5963811, so it only hides the
        // arrow on that background.
        this.painter.applyColor(g, 5963811);
        if ((mask & 1) != 0) {
            drawArrow(g, 216, 171 + offset, 5963811, 1, 1, 17);
        } else {
            // Because of the else, mask 3 clears only the up arrow.
            if ((mask & 2) != 0) {
                drawArrow(g, 216, 224 + offset, 5963811, 2, 1, 17);
            }
        }
    }

    private void drawPagedText(Graphics g) {
        // With no helpTexts set, nothing is drawn, not even the background.
        if (this.helpTexts == null) {
            return;
        }
        setTextStyle(g, 1, 1);
        int page = this.state[26];
        int length = this.helpTexts[page].length;
        int maxWidth = 0;
        // The width is measured over every page, not just the current one, so the box keeps its
        // position when paging. The result ends between the widest line and 2 pixels more.
        for (int p = 0; p < this.helpTexts.length; p++) {
            for (int line = 0; line < this.helpTexts[p].length; line++) {
                if (this.painter.textWidth(this.helpTexts[p][line]) > maxWidth) {
                    maxWidth = this.painter.textWidth(this.helpTexts[p][line]);
                    maxWidth += 2;
                }
            }
        }
        int left = GameState.alignX(120, maxWidth, 1);
        int height = this.state[22] * 19 + 2;
        int top = GameState.alignY(120, height, 2);
        fillBackground(g, 16723326, 2);
        this.painter.applyColor(g, 16777215);
        try {
            this.painter.applyColor(g, 16777215);
            for (int line = 0; line < length; line++) {
                drawLabel(g, this.helpTexts[page][line], left + 1, top + 1, 1, 20);
                top += this.state[22] + 2;
            }
        } catch (Exception e) {
            this.state[4] = 1;
            return;
        }
        // Arrows show when state[23] % 8 is 5, 6 or 7, so they blink.
        if (this.state[23] % 8 > 4) {
            if (page > 0) {
                // The left arrow needs an earlier page and the right arrow a later one. They are
                // anchored at the screen edges with 36 and 40 (bottom-left and bottom-right).
                drawArrow(g, 0, 120, 16777215, 4, 1, 36);
            }
            if (page < this.helpTexts.length - 1) {
                drawArrow(g, 240, 120, 16777215, 3, 1, 40);
            }
        }
    }
	
	private void drawMessageBox(Graphics g, int itemId)
	{
		switch(itemId)
		{
			case 0x1a01: // 6657
			{
				drawTextLines(g, labels, 0x2c7, 0x2d3, false);
			}
			break;
			
			case 0x1a02: // 6658
			{
				drawTextLines(g, labels, 0x2d4, 0x2de, false);
			}
			break;
			
			case 0x1a03: // 6659
			{
				drawTextLines(g, labels, 0x266, 0x274, false);
			}
			break;
			
			case 0x1a04: // 6660
			{
				// The first-boot settings (9985): the rows of Tables.layoutE with their values,
				// placed as the system menu places its option rows; the arrow marks state[16].
				setTextStyle(g, 12, 16);
				fillBackground(g, 16723326, 2);
				int top = 135 - 20 * Tables.layoutECount / 2;
				for (int i = 0; i < Tables.layoutECount; i++)
				{
					int action = Tables.layoutE[i];
					String tv = "";
					if (action == 2)
					{
						tv = labels[192] + labels[167 + state[34]] + labels[193];
					}
					if (action == 12)
					{
						tv = labels[192] + labels[190 + state[35]] + labels[193];
					}
					if (action == 13)
					{
						tv = labels[192] + labels[167 + state[37]] + labels[193];
					}
					painter.applyColor(g, 0x30488F);
					if (state[16] == i)
					{
						drawArrow(g, 13, top + i * 20, 0xFFFFFF, 3, 1, 20);
						painter.applyColor(g, 0xFFFFFF);
					}
					drawLabel(g, labels[172 + action], 24, top + i * 20, 1, 20);
					drawLabel(g, tv, 230, top + i * 20, 1, 24);
				}
			}
			break;
			
			case 0x1a07: // 6663
			case 0x1a08: // 6664
			{
				drawTextLines(g, labels, 0x275, 0x282, false);
			}
			break;
			
			case 0x1a0e: // 6670
			{
				drawTextLines(g, labels, 0x24f, 0x257, false);
			}
			break;
			
			case 0x1a11: // 6673
			{
				drawTextLines(g, labels, 0x258, 0x265, false);
			}
			break;
			
			case 0x1a10: // 6672
			{
				drawTextLines(g, labels, 0x2e8, 0x2f0, false);
			}
			break;
			
			case 0x1a13: // 6675
			{
				drawTextLines(g, labels, 0x2f1, 0x2fb, false);
			}
			break;
			
			case 0x1a0f: // 6671
			{
				// Drawn only once textCache is loaded. Each other case shows an inclusive range of
				// labels.
				if(textCache != null)
				{
					drawTextLines(g, textCache, 0, textCache.length - 1, false);
				}
			}
			break;
			
			case 0x1a09: // 6665
			case 0x1a0a: // 6666
			{
				drawTextLines(g, labels, 0x2ac, 0x2ba, false);
			}
			break;
			
			case 0x1a06: // 6662
			{
				drawPagedText(g);
			}
			break;
			
			case 0x1a0c: // 6668
			{
				drawTextLines(g, labels, 0x2bb, 0x2c6, false);
			}
			break;
			
			case 0x1a0d: // 6669
			{
				drawTextLines(g, labels, 0x29b, 0x2a0, false);
			}
			break;
			
			case 0x1a0b: // 6667
			{
				drawTextLines(g, labels, 0x2df, 0x2e7, false);
			}
			break;
			
			case 0x1a14: // 6676
			{
				drawTextLines(g, labels, 0x304, 0x311, false);
			}
			break;
			
			case 0x1a12: // 6674
			{
				drawTextLines(g, labels, 0x2fc, 0x303, false);
			}
			break;
		}
	}
	
	private int drawTextLines(Graphics g, String[] text, int start, int end, boolean needConnect)
	{
		int offset = 0;
		int xoffs = 120;
		int yoffs = 0;
		setTextStyle(g, 12, 16);
		
		int chlen = state[22];
		// Range is inclusive. end must not be below start, or lines is 0 and 240 / lines divides
		// by zero.
		int lines = end - start + 1;
		int w = 240 / lines;
		int halfW = w / 2;
		// Example: chlen 16 and 5 lines give vcenter (240 - 80) / 4 = 40. Lines then sit at 40 +
		// 18k, with a 2-pixel gap per line.
		int vcenter = (240 - chlen * lines) / 4;
		int xhspace = 2;
		fillBackground(g, 16723326, 2);
		
		for (int j2 = start; j2 <= end; j2++)
		{
			if (needConnect)
			{
				System.out.println("text[j]==========" + chars[j2]);
				yoffs = w * offset + halfW;
				
				painter.applyColor(g, 0x30488F);
				drawMarkupText(g, text[j2], xoffs + 1, yoffs + 1,0xFFFFFF,false,1,3);
				painter.applyColor(g, 0xFFFFFF);
				drawMarkupText(g, text[j2], xoffs, yoffs,0xFFFFFF,true,1,3);
			}
			else
			{
				yoffs = vcenter + offset * chlen + xhspace * offset;
				
				// Each line is drawn twice: a dark copy offset by one pixel, then the white text
				// on top.
				painter.applyColor(g, 0x30488F);
				drawMarkupText(g, text[j2], xoffs + 1, yoffs + 1,0xFFFFFF,false,1,17);
				painter.applyColor(g, 0xFFFFFF);
				drawMarkupText(g, text[j2], xoffs, yoffs,0xFFFFFF,true,1,17);
			}
			offset++;
		}
		
		// The extra step makes the returned y one blank line below the last line. Example: 5 lines
		// at vcenter 40 return 40 + 6 * 18 = 148.
		offset++;
		
		if (needConnect)
		{
			yoffs = w * offset + halfW;
		}
		else
		{
			yoffs = vcenter + offset * chlen + xhspace * offset;
		}
		
		return yoffs;
	}
	
	private void playMusic(int id)
        {
            // Replaying the music that is already playing is skipped. stopMusic and resetSession
            // clear state[53] to -1 so it can play again.
            if (state[53] == id && state[69] == 1) return;
            try
            {
                // Ids ending in 26 are ignored.
                if(id % 100 == 26) return;
                // Ids below 100 go through toIndex. Larger ids index musicPlayers directly.
                if(id / 100 == 0)
                {
                    id = toIndex(id);
                    if(id == -1) return;
                    musicPlayers[id].play(0);
                    System.out.println("id:"+id);
                }
                else
                {
                    musicPlayers[id].play(0);
                }
                
                state[53] = id;
                musicRequest = 0x0;
                state[69] = 1;
            }
        catch (Throwable e) {}
        
            // Set even when play throws, since the catch is empty. Not set on the early returns.
            musicIndex = id;
	}
	
	public static int toIndex(int id)
	{
		switch(id)
		{
			case 0:return 0;
			case 1:return 1;
			case 2:return 2;
			case 3:return 3;
			case 4:return 4;
			case 5:return 5;
			case 6:return 6;
			case 7:return 7;
			case 8:return 8;
			case 9:return 9;
			case 10:return 10;
			case 11:return 11;
			case 12:return 12;
			case 13:return 13;
			case 14:return 14;
			case 15:return 15;
			case 16:return 16;
			case 17:return 17;
			case 18:return 18;
			case 19:return 19;
			case 20:return 20;
			case 21:return 21;
			case 22:return 22;
			case 23:return 23;
			case 24:return 24;
			case 25:return 25;
			
			// 26 has no entry and yields -1. 27 shares index 25 with id 25.
			case 27:return 25;
		}
		return -1;
	}
	
	private void playSound(int id)
	{
		try
		{
			// Ids below 100 are the common data's sounds, ids from 100 the scene's (opcode 11 side 1).
			if(id < 100) sounds[id].play();
			else sceneSounds[id - 100].play();
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		soundRequest = 0;
	}
	
	private void playVoice(int id) 
	{
		try
		{
			if(voices == null) return;
			if(voices[id] == null) return;
			// The track is attached only when option state[38] is 1. Null tables or entries are
			// ignored.
			if(state[38] == 1)
			{
				TrackMixer.playTrack(voices[id],1);
			}
			voiceRequest = 0;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
	}
	
	private void stopMusic()
	{
		SoundPlayer.stopCurrent();
		state[53] = -1;
		state[69] = 0;
                musicRequest = 0;
	}
	
	private void resumeVoice()
	{
		TrackMixer.playAll();
		soundRequest = 0;
		
	}
	
	private void stopVoice()
	{
		TrackMixer.stopAll();
		voiceRequest = 0;
	}
	
	private void resetSession() 
	{
	    TrackMixer.closeAll();
	    soundRequest = 0;
            musicRequest = 0;
	    voiceRequest = 0;
	    state[69] = 0;
	    state[53] = -1;
	}

	// LZ-style decoding: one flag byte per 8 tokens, a set bit marks a back-reference
	private int decompress(DataInputStream dis, byte[] dst, int compressedLength) 
	{
	    int mask = 0;
	    int maskCount = 0;
	    int srcPos = 0;
	    int pos;
	    byte[] src = new byte[compressedLength];
	    try
	    {
		pos = dis.readInt();
		StreamUtil.readFully(dis, src,0,compressedLength);
		int cur = 0;
		while(cur < pos)
		{
			if(maskCount==0)
			{
				mask = src[srcPos++];
			}
			// Parsed as (maskCount + 1) & 7, so a new flag byte is loaded every 8 tokens. Only the
			// low bit is tested and the mask is shifted 8 times before reload, so sign extension
			// of the byte never matters.
			maskCount = maskCount + 1 & 7;
			if((mask & 1) == 0)
			{
				dst[cur++] = src[srcPos++];
			}
			else
			{
				// Distance is (byte >> 2) + 1 and length is (byte & 3) + 2, so 2 to 5 bytes.
				// Example: 0x0D copies 3 bytes starting 4 back.
				int curPos = cur - 1 -((src[srcPos]&0xff) >> 2);
				int len = (src[srcPos++]&3) + 2;
				do
				{
					// Copies byte by byte so an overlapping run works: distance 1 repeats the last
					// byte len times.
					dst[cur++] = dst[curPos++];
				}
				while(--len > 0);
			}
			mask >>= 1;
		}
	    }
	    catch (Exception e)
	    {
	        pos = -1;
	    }
	    src = null;
	    System.gc();
	    return pos;
	}
	
	private void saveAllRecords() 
	{
	    try
	    {
		saveOptions();
		painter.saveRecord("KTGSave", saveSlots);
		byte[] empty = new byte[1224];
		painter.saveRecord("KTG_CommonLog", empty);
		painter.saveRecord("KTG_EventLog", empty);
	    }
	    catch (Throwable e) {}
	}
	
	private void saveOptions() 
	{
	    ByteArrayOutputStream baos = new ByteArrayOutputStream(32);
	    DataOutputStream dos = new DataOutputStream(baos);
	    try 
	    {
		// write keeps only the low 8 bits, so every option value must be 0..255. loadOptions reads
		// the same 13 bytes in this order.
		dos.write(state[32]);
		dos.write(state[33]);
		dos.write(state[34]);
		dos.write(state[42]);
		dos.write(state[38]);
		dos.write(state[43]);
		dos.write(state[44]);
		dos.write(state[41]);
		dos.write(state[40]);
		dos.write(state[39]);
		dos.write(state[37]);
		dos.write(state[35]);
		dos.write(state[36]);
		dos.writeUTF(playerNames[4]);
		dos.writeUTF(playerNames[5]);
                System.out.println("appData[ OPTION_SOUND ]++++++"+state[32]);
		 
		dos.flush();

		int size = baos.size();
		// Pads the config record to a fixed 64 bytes.
		while(size < 64)
		{	
			baos.write(0);
			size++;
		}
		painter.saveRecord("KTGConf", baos.toByteArray());
	    }
	    catch (Throwable e) {}

	    StreamUtil.close(dos);
	    StreamUtil.close(baos);
	    closeMenu();
            state[19] = 0;
	    baos = null;
	    dos = null;
	}
	
	private void loadOptions() 
	{
	    DataInputStream dis = null;
	    try
	    {
		dis = new DataInputStream(painter.openRecord("KTGConf"));
		// read returns -1 at end of stream, so a truncated record yields -1 options.
		state[32] = dis.read();
		state[33] = dis.read();
		state[34] = dis.read();
		state[42] = dis.read();
		state[38] = dis.read();
		state[43] = dis.read();
		state[44] = dis.read();
		state[41] = dis.read();
		state[40] = dis.read();
		state[39] = dis.read();
		System.out.println("appData[ OPTION_SE_VOL ]   ======"+ state[40]);
		System.out.println("appData[ OPTION_VOICE_VOL ] ====="+ state[39]);
		state[37] = dis.read();
		state[35] = dis.read();
		state[36] = dis.read();
		playerNames[4] = dis.readUTF();
		playerNames[5] = dis.readUTF();
	    } 
	    catch (RecordNotFoundException e) 
	    {
	    	// With no stored config, current values are written as the defaults. The save and both
	    	// log records are reset too.
	    	state[1] = 1;
	    	// no stored config yet: write one
	    	saveAllRecords();
	    }
	    catch (Throwable e) {}
	    
	    closeMenu();
            state[19] = 0;
	    StreamUtil.close(dis);
	    dis = null;
	}

	/**
	 * Field order must match readState exactly. Fixed part: 1 + 8 + 4 + 121*4 + 117*4 + 30*4 =
	 * 1085 bytes, plus both UTF strings and gameSeenFlags. The total must stay within one 1224-byte
	 * slot.
	 */
	private void writeState(DataOutputStream dos, int resumeCode) throws Exception
	{
		int i;
		// A non-zero first byte is what hasAnySave and hasSaveAt treat as an occupied slot.
		dos.write(101);
		dos.writeLong(Calendar.getInstance().getTime().getTime());
		dos.writeUTF(playerNames[0]);
		dos.writeUTF(playerNames[1]);
		dos.writeInt(resumeCode);
		for (i = 54; i <= 174; i++)
		{
			dos.writeInt(state[i]);
		}
		gameSeenFlags.write(dos);
		for (i = 0; i < 9; i++)
		{
			for (int j = 0; j < 13; j++)
			{
				dos.writeInt(senderStates[i][j]);
			}
		}
		for (i = 0; i < 30; i++)
		{
			dos.writeInt(mailSlots[i]);
		}
	}
	
	private void readState(DataInputStream dis) throws Exception
	{
		int i;
		dis.read();
		dis.readLong();
		playerNames[0] = dis.readUTF();
		playerNames[1] = dis.readUTF();
		// The slot number written by writeState is restored into state[24]. The marker byte and
		// timestamp are skipped.
		state[24] = dis.readInt();
		for (i = 54; i <= 174; i++)
		{
			state[i] = dis.readInt();
		}
		refreshDate();
		gameSeenFlags.read(dis);
		for (i = 0; i < 9; i++)
		{
			for (int j = 0; j < 13; j++)
			{
				senderStates[i][j] = dis.readInt();
			}
		}
		for (i = 0; i < 30; i++)
		{
			mailSlots[i] = dis.readInt();
		}
	}
	
	private void saveSlot(int resumeCode, int slot) 
	{
	    ByteArrayOutputStream baos = null;
	    DataOutputStream dos = null;
	    try
	    {
		baos = new ByteArrayOutputStream(1224);
		
		dos = new DataOutputStream(baos);
		
		writeState(dos, resumeCode);
		dos.flush();
		byte[] buffer = baos.toByteArray();
		int len = buffer.length;
                // The slot occupies bytes 1224*slot onward in saveSlots. A longer
                // record would overwrite the start of the next slot. The whole buffer is rewritten
                // each time.
                for (int i=len-1;i >= 0;i--){
                    saveSlots[i+1224*slot] = buffer[i];
                }
                painter.saveRecord("KTGSave", saveSlots);
             
		state[8] = 1;	
	    }
	    catch (Throwable e) 
	    {}
		
		StreamUtil.close(dos);
		StreamUtil.close(baos);
		dos = null;
		baos = null;
		  
		closeMenu();
                state[19] = 0;
	}

	private boolean hasAnySave() 
	{
	    boolean result = false;
	    DataInputStream dis = null;
	    try 
	    {
		dis = painter.openRecord("KTGSave");
                // If the record is missing or short, the exception is swallowed and saveSlots keeps
                // its previous contents.
                StreamUtil.readFully(dis, saveSlots, 0, saveSlots.length);
	    }
	    catch (Exception e) 
	    {
	    }
	    StreamUtil.close(dis);
	    dis = null;
	    int i;
	    int j=0;
	    long nearestDate = 0L;
	    // Three slots, at offsets 0, 1224 and 2448. state[186] gets the slot with the largest day
	    // timestamp. On a tie the lower slot stays.
	    for (i = 0; i < 3; i++) 
	    {
	    	j = 1224 * i;
		if (saveSlots[j] != 0) 
		{
			long s = getSlotTimestamp(i);
                        if( nearestDate < s)
			{
				state[186] = i;
				nearestDate = s;
			}
			result = true;
		}
		
	    }
	    
	    return result;
	}

	private boolean hasSaveAt(int slot) 
	{
	    boolean hasSaves = false;
		
	    if (saveSlots[1224 * slot] != 0) 
		{
			hasSaves = true;
		}
		return hasSaves;
	}

	private boolean loadSlot(int slot) 
	{
	    DataInputStream dis = null;
	    boolean loaded = false;
	    try 
	    {
		dis = new DataInputStream(new ByteArrayInputStream(saveSlots));
	    	StreamUtil.skip(dis, slot * 1224);
	    	readState(dis);
	    	loaded = true;
	    }
	    catch (Exception e) 
	    {
	    }
	    StreamUtil.close(dis);
	    dis = null;
	    closeMenu();
            state[19] = 0;
	    return loaded;
	}

	private void saveFlags()
	{
	    ByteArrayOutputStream baos = new ByteArrayOutputStream(4110);
	    DataOutputStream dos = new DataOutputStream(baos);
	    
	    try 
	    {
		int i;
		
		everSeenFlags.write(dos);
		
		for (i = 0; i < choiceFlags.length; i++)
		{
			dos.writeByte(choiceFlags[i]);
		}
		
		for (i = 0; i < storedValues.length; i++)
		{
			dos.writeInt(storedValues[i]);
		}
                
		for (i = 45; i <= 52; i++)
		{
			dos.writeInt(state[i]);
		}
		
		textReadFlags.write(dos);
		dos.flush();
		
		int size = baos.size();
		
		// Pads the flag record to a fixed 4110 bytes. loadFlags must read the same fields in the
		// same order.
		while(size < 4110) 
		{	
			baos.write(0);
			size++;
		}
		painter.saveRecord("KTG_EVT_GFlg", baos.toByteArray());
	    }
	    catch (Throwable e) {}

	    StreamUtil.close(dos);
	    StreamUtil.close(baos);
	    closeMenu();
            state[19] = 0;
	}
	
	
	private void loadFlags()
	{
	    DataInputStream dis = null;
	    try
	    {
	    	dis = painter.openRecord("KTG_EVT_GFlg");
			
	    	everSeenFlags.read(dis);
			
	    	int i;
			
	    	for (i = 0; i < choiceFlags.length; i++)
			{
                            choiceFlags[i] = dis.readByte();
			}
			
	    	for (i = 0; i < storedValues.length; i++)
			{
                            storedValues[i] = dis.readInt();
			}
			
	    	for (i = 45; i <= 52; i++)
			{
				state[i] = dis.readInt();
			}
			
	    	textReadFlags.read(dis);
	    }
	    catch (RecordNotFoundException e)
	    {
                everSeenFlags.clear();
                 
                for (int i = 0; i < choiceFlags.length; i++)
                {
                    choiceFlags[i] = 0;
                }
			
                for (int i = 0; i < storedValues.length; i++)
                {
                    storedValues[i] = 0;
                }
			
                for (int i = 45; i <= 52; i++)
                {
                    state[i] = 0;
                }
			
                textReadFlags.clear();

                // Writes the freshly cleared flags so the record exists on the next load.
                saveFlags();
	    }
	    catch (Throwable e) 
	    {}
			
	    StreamUtil.close(dis);
	    dis = null;
	    closeMenu();
            state[19] = 0;
	}
	
	
	private void saveProgress(SaveFile file) 
	{
	    // These are cleared before writeLog copies them into the record header.
	    state[72] = 0;
	    state[71] = 0;
            
            writeLog(file,1);
	}
	
	
	private void writeLog(SaveFile file, int type)
	{
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    DataOutputStream dos = new DataOutputStream(baos);
	    
	    boolean bool = false;
	    // state[185] == 0 selects the common log, which holds only the header fields. Otherwise
	    // the event log also gets the full game state when type is 1.
	    if (state[185] == 0)
	    {
	    	bool = true;
	    }
	    try 
	    {
	    	dos.writeByte(1);
			
	    	if (bool)
	    	{
	    		dos.writeUTF(file.getPath());
	    		dos.writeByte(type);
	    		dos.writeByte(state[72]);
	    		dos.writeByte(state[71]);
                        
	    		dos.writeInt(state[75]);
	    		dos.writeInt(state[76]);
	    		dos.writeInt(state[77]);
	    	}
	    	
	    	if (!bool)
	    	{
	    		dos.writeUTF(file.getPath());
	    		dos.writeByte(type);
	    		dos.writeByte(state[72]);
	    		dos.writeByte(state[71]);
	    		dos.writeInt(state[75]);
	    		dos.writeInt(state[76]);
	    		dos.writeInt(state[77]);
	    		if (type == 1) 
	    		{
	    		    writeState(dos, 0);
			    
	    			dos.write(state[88]);
	    			dos.writeInt(state[86]);
	    			dos.writeInt(state[87]);

	    			state[78] = file.getNumber();
	    			state[79] = file.getCategory();
	    			state[81] = file.getKind();
	    			state[80] = file.getFileNumber();
		   
	    			if (state[81] == 1) 
					{
	    				state[82] = file.getNumber();
	    				state[83] = file.getCategory();
	    				state[84] = file.getKind();
					}

	    			dos.writeByte(state[78]);
	    			// writeShort and writeByte keep only the low 16 or 8 bits of these state
	    			// values.
	    			dos.writeShort(state[79]);
	    			dos.writeShort(state[81]);
	    			dos.writeShort(state[80]);

	    			dos.writeByte(state[82]);
	    			dos.writeShort(state[83]);
	    			dos.writeShort(state[84]);

	    			dos.writeInt(state[85]);
	    			dos.writeShort(state[27]);
	    		}
	    	}
	    	dos.flush();
			
	    	int size = baos.size();
			
	    	// Pads every log record to 1224 bytes, the same size as a save slot.
	    	while (size < 1224)
	    	{
	    		baos.write(0);
	    		size++;
	    	}

	    	if (bool)
	    	{
	            painter.saveRecord("KTG_CommonLog", baos.toByteArray());
	        }
	    	else
	        {
	            painter.saveRecord("KTG_EventLog", baos.toByteArray());
	        }
                 
                TextRenderer.clearState();

	    }
	    catch (Throwable localThrowable) {}
	    
	    StreamUtil.close(dos);
	    StreamUtil.close(baos);
	}
	
	private int defaultMode() 
	{
	    return 2;
	}

        public void onError(Throwable exp) {
        }
	
	private void setSoftKeys(int left, int right) 
	{
	    int id = left;
	    int value = right;
	    // -1 means the blank key: label 0 on the left, label 1 on the right.
	    if(id == UNSET) id = 0;
	    if(value == UNSET) value = 1;
            painter.setSoftKeys(id,value);
	}
	
	private void applyDelay(int delayMs) 
	{
	    // The delay is stored as a frame count before state 6144 is pushed.
	    state[14] = delayToFrames(delayMs);
	    stateMachine.push(6144);
	}
        
        public int sinOf(int degree)
        {
            // Java % keeps the sign of the dividend, so negative angles are shifted up. Example:
            // -30 % 360 is -30, giving index 330. The tables need 360 entries.
            int k = degree%360;
            int r = k<0?(360+k):k;
            return SIN_TABLE[r];
        }
        
        public int cosOf(int degree)
        {
            int k = degree%360;
            int r = k<0?(360+k):k;
            return COS_TABLE[r];
        }
	public int scrollX;

	private void handleTitle(int code) {
		// counters[8] is a frame counter wrapping 0..255. drawPlaceMenu derives the marker bounce from
		// it.
		counters[8]++;
		counters[8] &= 0xff;
		if (code == 2048) {
			releaseResources();
			loadImage(0, 1);
			musicRequest = 256;
			clearFlags(0, 13);
			queueLayer(769);
			flags[12] = 0;
			if (getCompletionPercent() == 100) {
				flags[12] = 1;
			}
			flags[3] = 86 - 16;
			flags[4] = -1;
			flags[2] = 0;

			initOrbits();

			stateMachine.push(2049);
			applyDelay(10);
			setSoftKeys(UNSET, UNSET);

			state[88] = 0;
			flags[0] = -1;

		}
		// The blocks run in order on one code, so 2054, 2055 and 2052 reassign code to reach the
		// later blocks in the same call. Reordering the blocks would break that.
		if (code == 2054) {

			loadImage(0, 1);
			musicRequest = 256;
			setSoftKeys(10, 8);
			code = 2052;
			state[88] = 0;
		}
		if (code == 2055) {
			releaseResources();
			loadImage(0, 1);
			musicRequest = 256;
			clearFlags(0, 13);
			flags[12] = 0;
			if (getCompletionPercent() == 100) {
				flags[12] = 1;
			}

			initOrbits();
			flags[3] = 150 - 8;
			flags[4] = 148 - 0;

			flags[0] = -2;// move to end, so we will select the last item

			closeMenu();
			code = 2052;

			state[88] = 0;
		}
		if (code == 2049) {
			updateOrbits();

			if (state[19] == 16) {
				soundRequest = 272;
				stateMachine.push(2050);
				queueLayer(769);
			}

			if (state[19] != 16) {
				// flags[2] cycles 0..19 and the label shows while it is below 12, so it is visible
				// 12 frames of every 20.
				flags[2]++;
				flags[2] %= 20;
				stateMachine.push(2049);
				queueLayer(769);
			}
		}

		if (code == 2050) {
			updateOrbits();

			// flags[3] starts at 70 and moves 16 per frame: 70, 86 ... 134, 150, clamped to 142.
			// That is 5 frames, or one when state[19] is 16.
			flags[3] += 16;
			if (state[19] == 16)// skip animation
			{
				flags[3] = 150 - 8;
			}
			if (flags[3] >= 150 - 8) {
				flags[3] = 150 - 8;
				flags[4] = 148 - 6;
				stateMachine.push(2051);

				queueLayer(769);
			} else {
				stateMachine.push(2050);
				queueLayer(769);
			}
		}

		if (code == 2051) {
			updateOrbits();
			// From 142, 2 per frame reaches 148 after 3 frames.
			flags[4] += 2;

			if (flags[4] >= 148) {
				flags[4] = 148;
				stateMachine.push(2052);
				queueLayer(769);

			} else {
				stateMachine.push(2051);
				queueLayer(769);
			}
		}

		if (code == 2052) {

			boolean found = false;
			for (int i = 0; i < actions.length; i++) {
				if (everSeenFlags.isSet(actions[i].getValue(1))) {
					found = true;
					break;
				}
			}

			flags[7] = 0;
			// Option 1 is listed only when state[8] is nonzero, and option 3 only when some
			// action's flag is set. With neither, flags[8..9] hold 0 and 2, and flags[7] is 2.
			for (int i = 0; i < 4; i++) {

				if ((state[8] != 0 || i != 1) && (found || i != 3)) {
					flags[8 + flags[7]] = i;// menu options
					flags[7]++;
				}
			}

			if (flags[0] == -1) {
				flags[0] = state[8] == 1 ? 1 : 0;
			}
			// -2 selects the last option, and -1 selects option 1 when state[8] is 1, otherwise
			// option 0.
			if (flags[0] == -2) {
				flags[0] = flags[7] - 1;
			}
			flags[5] = 0;
			flags[6] = 2;

			setSoftKeys(10, 8);
			queueLayer(770);
			closeMenu();

			// Switching to 2053 here runs the first selection frame at once, without waiting for
			// another pop.
			code = 2053;

		}
		if (code == 2053) {

			updateOrbits();

			// The step flips past the bounds, so flags[5] swings through -2, 0, 2, 4.
			flags[5] += flags[6];
			if (flags[5] > 2) {
				flags[6] = -2;
			}
			if (flags[5] < 0) {
				flags[6] = 2;

			}
			if (state[19] == 17) {
				stateMachine.push(6147);
				return;
			}

			if (state[19] == 18) {
				soundRequest = 272;
				openMenu();
				stateMachine.push(2048);
				stateMachine.push(2304);
				startWipe(1, 16723326, 2);

				return;
			}
			if (state[19] == 12) {
				soundRequest = 276;
				// Adding count-1 instead of subtracting 1 keeps the value non-negative for the
				// modulo. With 3 items, 0 becomes 2.
				flags[0] += flags[7] - 1;
				flags[0] %= flags[7];

				stateMachine.push(2053);
				queueLayer(770);
				return;
			}
			if (state[19] == 15) {
				soundRequest = 276;
				flags[0]++;
				flags[0] %= flags[7];
				stateMachine.push(2053);
				queueLayer(770);
				return;
			}
			if (state[19] == 16) {
				soundRequest = 272;
				openMenu();
				int new_page = flags[8 + flags[0]];
				if (new_page == 0) {
					stateMachine.push(2560);
					startWipe(0, 0x00FFFFFF, 2);
					return;
				}

				if (new_page == 1) {
					startSelection(0, 2);
					stateMachine.push(2056);
					return;
				}

				if (new_page == 2) {
					stateMachine.push(2054);
					stateMachine.push(8704);

					return;
				}

				if (new_page == 3) {
					stateMachine.push(9728);
					return;
				}

			}

			stateMachine.push(2053);
			queueLayer(770);
		}
		if (code == 2056) {

			if (updateSaveLoad()) {
				// When flags[181] is 2, nothing is pushed.
				if (flags[181] != 2) {
					stateMachine.push(2054);
					queueLayer(770);
				}
			} else {
				stateMachine.push(2056);
			}
			return;
		}

	}

	private void drawTitle(Graphics g, int layer) {

		// draw menu page
		fillBackground(g, 0x00FFFFFF, 2);

		drawOrbits(g, 1);
		int frame = 2;
		int frame2 = 3;
		if (flags[12] == 1) {
			frame2 = 5;
		}
		if (layer != 769) {
			drawImage(g, loadImage(0, 1), 120, 96, 1, 3);
		}

		drawImage(g, loadImage(0, frame), flags[3], 90, 1, 20);
		// flags[4] is -1 after 2048, which hides this image until 2050 places it.
		if (flags[4] > 0) {
			drawImage(g, loadImage(0, frame2), flags[4], 90, 1, 20);
		}
		drawImage(g, loadImage(0, 0), 120, 60, 1, 3);
		painter.applyColor(g, 0); // black
		fillRect(g, 0, 0, 240, 15, 1, 0x14); // top bar
		fillRect(g, 0, 240, 240, 262 - 236, 1, 0x24); // bottom bar
		painter.applyColor(g, 0x003b3b3b); // grey
		fillRect(g, 0, 7, 240, 3, 1, 0x14); // top stripe
		fillRect(g, 0, 224, 240, 4, 1, 0x24); // bottom stripe
		fillRect(g, 0, 235, 240, 2, 1, 0x24); // second bottom stripe
		drawImage(g, loadImage(0, 6), 120, 230, 1, 0x21);
		if (layer == 769) {
			// blinking label during the intro animation
			if (flags[2] < 12) {
				painter.applyColor(g, 16723326);
				drawLabel(g, labels[11], 120 - 3, 171, 1, 3);
			}
			return;
		}
		// menu entries, centred vertically
		int BUTTON_HEIGHT = 21;
		int BUTTON_OFFSET = BUTTON_HEIGHT / 2;
		// The block of entries is centred on y=157. With 3 entries the top is 157-31=126, and
		// labels sit at 136, 157 and 178.
		int MENU_ACTION_TOP = 157 - BUTTON_HEIGHT * flags[7] / 2;
		for (int i = 0; i < flags[7]; i++) {

			int y = MENU_ACTION_TOP + (i * BUTTON_HEIGHT) + BUTTON_OFFSET;

			// Display the selected action and unselected
			if (i == flags[0]) {
				painter.applyColor(g, 16746990);
				fillRect(g, 60, y - 1, 255, 2 + 1, 1, 0x00000003);
				painter.applyColor(g, 16723326);
			} else {
				painter.applyColor(g, 8947848);

			}
			// and draw the action
			int frameId = flags[8 + i];
			drawLabel(g, labels[frameId + 12], 117 + 3, y - 1, 1, 0x00000003);

		}
	}

	public void initOrbits() {
		clearOrbits();
		for (int i = 0; i < 4; i++) {// prepare orbits
			setOrbitMotion(i, 3, i * 21, (i + 3) * 3 + 2, (i + 1) * 7,
					(6 - i) * 4 + 2);
			setOrbitColors(i, 16755370, 16564131, 16505231);
		}
		setOrbit(0, 214, 0, 100, 100);
		setOrbit(1, 26, 12, 68, 68);
		setOrbit(2, 8, 234, 90, 90);
		setOrbit(3, 226, 230, 60, 60);
	}

	public void updateOrbits() {
		stepOrbits();
	}

	public void clearOrbits() {
		// Only the live 48 values are cleared. The two saved copies at 48..143 are kept.
		for (int i = 0; i < 48; i++) {
			orbitData[i] = 0;
		}
	}

	public void setOrbitPosition(int index, int x, int y) {
		int i = index * 12;
		// index*12 is computed before the check but used only after it, so indexes outside 0..3
		// are ignored.
		if (index < 0 || index >= 4) {
			return;
		}
		orbitData[1 + i] = x;
		orbitData[2 + i] = y;
	}

	public int getOrbitX(int index) {
		int i = index * 12;
		if (index < 0 || index >= 4) {
			return 0;
		}
		return orbitData[1 + i];
	}

	public int getOrbitY(int index) {
		int i = index * 12;
		if (index < 0 || index >= 4) {
			return 0;
		}
		return orbitData[2 + i];
	}

	public void setOrbit(int index, int x, int y, int sx, int sy) {
		int i = index * 12;
		if (index < 0 || index >= 4) {
			return;
		}
		orbitData[1 + i] = x;
		orbitData[2 + i] = y;
		orbitData[3 + i] = sx;
		orbitData[4 + i] = sy;
	}

	public void setOrbitMotion(int index, int type, int angle,
			int angleSpeed, int sizeAngle, int sizeSpeed) {
		int i = index * 12;
		if (index < 0 || index >= 4) {
			return;
		}
		orbitData[0 + i] = type;
		orbitData[5 + i] = angle;
		orbitData[6 + i] = angleSpeed;
		orbitData[7 + i] = sizeAngle;
		orbitData[8 + i] = sizeSpeed;
	}

	public void setOrbitColors(int index, int colorOuter, int colorMid,
			int colorInner) {
		int i = index * 12;
		if (index < 0 || index >= 4) {
			return;
		}
		orbitData[9 + i] = colorOuter;
		orbitData[10 + i] = colorMid;
		orbitData[11 + i] = colorInner;
	}

	public void stepOrbits() {
		for (int i = 0; i < 4; i++) {
			int j = i * 12;
			orbitData[5 + j] += orbitData[6 + j];
			orbitData[5 + j] %= 360;
			if (orbitData[5 + j] < 0) {
				orbitData[5 + j] = 360 - orbitData[5 + j];
			}
			orbitData[7 + j] += orbitData[8 + j];
			orbitData[7 + j] %= 360;
			if (orbitData[7 + j] < 0) {
				orbitData[7 + j] = 360 - orbitData[7 + j];
			}
		}
	}

	public void drawOrbits(Graphics g, int side) {
		int i;
		int x;
		int y;
		int w;
		int h;
		int w2;
		int h2;
		int ox;
		int oy;

		for (i = 0; i < 4; i++) {
			int j = i * 12;
			int sizeScale = 100;
			x = orbitData[1 + j];
			y = orbitData[2 + j];
			w = orbitData[3 + j];
			h = orbitData[4 + j];

			if (orbitData[0 + j] == 0) {
				continue;
			}
			// bit 2: pulsing size
			if (((orbitData[0 + j] & 0x02) == 0x02)) {
				// sizeAngle 0..359 becomes |a-180|, so 0..180. Divided by 8 that gives 0..22, a
				// scale of 100..122 percent.
				int sizeAngle = orbitData[7 + j] % 360;

				if (sizeAngle < 0) {
					sizeAngle = -sizeAngle;
				}
				sizeAngle -= 180;
				if (sizeAngle < 0) {
					sizeAngle = -sizeAngle;
				}
				sizeScale = sizeAngle / 8;
				sizeScale += 100;
			}
			w = w * sizeScale / 100;
			h = h * sizeScale / 100;
			// Rings shrink by a third each. At w=100 the diameters are 100, 67 and 34.
			w2 = w / 3;
			h2 = h / 3;
			ox = 0;
			oy = 0;

			// bit 1: inner circles move around the centre
			if ((orbitData[0 + j] & 0x01) == 0x01) {
				int cx = cosOf(orbitData[5 + j]);
				int sy = sinOf(orbitData[5 + j]);
				ox = cx * w2 / 4096 / 2 / 2;
				oy = sy * h2 / 4096 / 2 / 2;
			}

			painter.applyColor(g, orbitData[9 + j]);
			fillArc(g, x, y, w, h, 0, 360, side, 0x00000003);

			// The offset is added twice, so the middle and inner rings sit progressively further
			// off-centre along the angle.
			x += ox;
			y += oy;

			painter.applyColor(g, orbitData[10 + j]);
			fillArc(g, x, y, w - w2, h - h2, 0, 360, side, 0x00000003);

			x += ox;
			y += oy;

			painter.applyColor(g, orbitData[11 + j]);
			fillArc(g, x, y, w - w2 * 2, h - h2 * 2, 0, 360, side,
					0x00000003);

		}

	}

	public void shiftOrbitFrames() {
		// Copying from the highest slot down moves copy 1 to 2 before copy 0 overwrites 1.
		for (int i = 2; i > 0; i--) {
			int n = 48;
			for (int j = 0; j < 48; j++) {
				orbitData[n * i + j] = orbitData[n * (i - 1) + j];
			}
		}
	}

	public void restoreOrbitFrame() {
		int n;

		// Copies the saved values at 48..143 down to 0..95.
		for (n = 0; n < 96; n++) {
			orbitData[n] = orbitData[48 + n];
		}
	}

	public void initEffects() {
		for (int i = 0; i < 4; i++) {
			effectState[0 + i * 4] = 0;
			// Random start timers stagger the four effects.
			effectState[3 + i * 4] = GameState.nextRandom(5);
		}
	}

	public void updateEffects(int x, int y, int rangeX, int rangeY) {
		for (int i = 0; i < 4; i++) {
			effectState[3 + i * 4]--;
			if (effectState[3 + i * 4] < 0) {
				int kind = effectState[0 + i * 4];

				// A new position is taken only when the effect is back at kind 0, so a sequence
				// stays in one place.
				if (kind == 0) {
					effectState[1 + i * 4] = x + nextRandom(rangeX);
					effectState[2 + i * 4] = y + nextRandom(rangeY);
				}
				// effectKinds holds two successor kinds for each kind 0..6, 14 entries in all. The
				// next kind is picked from the current kind's pair.
				effectState[0 + i * 4] = effectKinds[kind * 2
						+ GameState.nextRandom(2)];

				// A timer of 0 makes the effect advance again on the next call. Only the first
				// countdown is random.
				effectState[3 + i * 4] = 0;
			}
		}
	}

	public void drawEffects(final Graphics g, int side) {
		for (int i = 0; i < 4; i++) {
			Image img = null;
			switch (effectState[0 + i * 4]) {
			case 1:
			case 4:
				img = images[18];
				break;
			case 2:
			case 5:
				img = images[19];
				break;
			case 3:
			case 6:
				img = images[20];
				break;
			default:
				break;
			}
			if (img != null) {
				drawImage(g, img, effectState[1 + i * 4], effectState[2 + i * 4],
						side, 3);
			}
			// Kinds 4..6 also get an outline the size of their image. These kinds always map to an
			// image in the switch above.
			if (effectState[0 + i * 4] >= 4) {
				painter.applyColor(g, 16777215);
				drawArc(g, effectState[1 + i * 4],
						effectState[2 + i * 4], img.getWidth(),
						img.getHeight(), 0, 360, side, 3);
			}
		}
	}

	private void handlePlaceMenu(int code) {
		counters[8]++;
		counters[8] &= 0xff;
		switch (code) {
		case 3328:
			stateMachine.clear();
			clearFlags(15, 34);
			if (state[160] != 2)
				soundRequest = 270;
			musicRequest = 265;
			if (state[160] != 2 && state[61] == 5) {
				musicRequest = 267;
			}
			// When state[160] is 2, the list in flags[23..] and its count in flags[20] keep their
			// previous values.
			if (state[160] != 2) {
				int yesList[] = { 1, 2, 4, 5, 6, 7 };

				for (int i = 0; i < yesList.length; i++) {
					flags[23 + i] = yesList[i];// menu options

				}
				flags[20] = yesList.length;
			}
			// This is the row count of the two columns, rounded up. 6 items give 3 rows.
			flags[21] = flags[20] / 2;
			if (flags[20] % 2 != 0)
				flags[21]++;

			setHint(0);
			closeMenu();
			flags[15] = 0;
			flags[17] = -1;
			flags[16] = -1;
			queueLayer(1281);
			queueLayer(1283);
			state[54] = 0;
			state[2] = 1;

			// placeActions holds 12 entries, so flags[20] must not exceed 12.
			if (placeActions == null) {
				placeActions = new StageInfo[12];
			}

			for (int i = 0; i < flags[20]; i++) {
				if (flags[23 + i] == 0x00000009) {
					placeActions[i] = chooseAction(1, 9, 6);
				} else {
					placeActions[i] = chooseAction(0, flags[23 + i], state[61]);

				}
			}

		// Case 3328 has no break, so setup falls through to 3329 and then into 3331's input
		// handling in the same call.
		case 3329:
			setSoftKeys(4, 13 + 1);
		case 3331:
			if (state[19] == 17) {
				soundRequest = 272;
				stateMachine.push(3329);
				stateMachine.push(8705);
			} else if (state[19] == 18) {// back
				soundRequest = 272;
				setSoftKeys(5, UNSET);
				flags[18] = 1;
				startSelection(3328, 1);
				stateMachine.push(3332);
			} else if (flags[15] == 0) {
				queueLayer(1281);
				if (state[19] != 15 && state[19] != 16
						&& (state[20] & 0x400) != 1024) {
					queueLayer(1283);
					queueLayer(5381);
				} else {
					flags[15] = 1;
					flags[17] = 0;

					soundRequest = 272;
					queueLayer(1282);
				}
				stateMachine.push(3331);
			}// first time highlighted
			else if (flags[15] > 0) {
				if (state[19] == 16) {
					openMenu();

					flags[16] = flags[17];
					soundRequest = 272;
					state[62] = flags[23 + flags[16]];

					// Entry value 9 takes its own path, to 4610 with state[61] set to 6.
					if (flags[23 + flags[16]] == 9) {
						state[62] = 24;
						stateMachine.push(4610);
						state[61] = 6;
						startWipe(1, 16777215, 2);
					} else {
						queueLayer(3073);
						stateMachine.push(3584);
						startWipe(1, 16777215, 2);
					}
				} else {
					if (state[19] == 14) {
						soundRequest = 276;
						flags[17]++;
						flags[17] %= flags[20];
					}
					if (state[19] == 13) {
						soundRequest = 276;
						flags[17] += flags[20] - 1;
						flags[17] %= flags[20];
					}
					if (state[19] == 15) {
						soundRequest = 276;
						// Moving past the end keeps the column parity. With 6 items, 5 becomes 7,
						// then 1.
						flags[17] += 2;
						if (flags[17] >= flags[20]) {
							flags[17] %= 2;
						}
						flags[17] %= flags[20];
					}
					if (state[19] == 12) {
						soundRequest = 276;
						int col = flags[17];
						flags[17] -= 2;
						if (flags[17] < 0) {
							flags[17] = (flags[21] - 1) * 2 + col % 3;
							if (flags[17] >= flags[20]) {
								flags[17] -= 2;
							}
						}
					}
					System.out
							.println("reg[ INDEX_SELECT_CURSOR_POS ]==========="
									+ flags[17]);
					queueLayer(1281);
					queueLayer(1282);
					stateMachine.push(3331);
				}
			}
			break;
		case 3332:

			if (updateSaveLoad()) {
				stateMachine.push(3329);
			} else {
				stateMachine.push(3332);
			}
			break;
		default:
			break;
		}
	}

	public void updateScroll() {
		scrollX--;
		// The text scrolls left one pixel per call and restarts at the right edge.
		if (scrollX < 0) {
			scrollX = BaseCanvas.getWidth();
		}
	}

	private void drawPlaceMenu(final Graphics g, int layer) {

		if (layer == 1281) {
			// actions in two columns
			int LABEL_WIDTH = state[22] + 8;
			int WIDTH_HALF = LABEL_WIDTH / 2;
			int MENU_WIDTH = state[21] * 6 - 10;
			int MENU_LEFT = 120 - 3 * MENU_WIDTH / 2;
			int MENU_TOP = 84 - flags[21] * LABEL_WIDTH / 2;

			fillBackground(g, 0x00FFFFFF, 2);

			// This sets state[64] as a side effect of drawing.
			if (state[160] == 2) {
				state[64] = 2;
			} else {
				state[64] = 1;
			}
			drawTalkFrame(g);

			// flags[17] is -1 until the first input after 3328, so no highlight is drawn at first.
			if (flags[17] >= 0) {
				int itemX = MENU_LEFT + flags[17] % 2 * MENU_WIDTH;
				int itemY = MENU_TOP + flags[17] / 2 * LABEL_WIDTH;
				int x = itemX + MENU_WIDTH / 2;
				int y = itemY + WIDTH_HALF;
				painter.applyColor(g, 60928);
				fillRect(g, x + 38, y - 3, MENU_WIDTH - 4, LABEL_WIDTH - 1, 1,
						0x00000003);
			}

			for (int i = 0; i < flags[20]; i++) {
				// Items fill two columns, i%2 for the column and i/2 for the row.
				int itemX = MENU_LEFT + i % 2 * MENU_WIDTH;
				int itemY = MENU_TOP + i / 2 * LABEL_WIDTH;

				int x = itemX + MENU_WIDTH / 2;
				int y = itemY + WIDTH_HALF;

				String re = labels[25 + flags[23 + i]];

				int dx = 0;
				if (placeActions[i] != null && placeActions[i].getValue(13) != 0) {
					dx = state[21] / 2;
					// The appended wide space lengthens the label so the marker drawn after it has
					// room. dx shifts it to stay centred.
					re = new StringBuffer().append(re).append("\u3000")
							.toString();

				}

				drawBorderedText(g, re, x + dx + 38, y, 1, 0x00000003,
						5583616, 5583616);

				if (placeActions[i] != null && placeActions[i].getValue(13) != 0) {
					// bouncing marker next to the label
					int dy = counters[8] % 6 / 2 * 3;

					drawImage(g, images[24], x + painter.textWidth(re) / 2 - dx
							+ 40, y - dy, 1, 6);
				}

			}

			painter.applyColor(g, 5343487);
			fillRect(g, 0, 2, 240, 26, 1, 0x00000014);
			painter.applyColor(g, 16744703);
			fillRect(g, 0, 5, 240, 20, 1, 0x00000014);

			painter.applyColor(g, 5963811);
			drawLabel(g, labels[21], scrollX, 17, 1, 6);
			String t = new StringBuffer().append("\u3000")
					.append(labels[154 + state[61]]).toString();
			if (state[158] != 2) {
				t = new StringBuffer().append("\u3000")
						.append(labels[145 + state[61]]).toString();
			}
			drawLabel(g, t, scrollX, 17, 1, 10);
			drawDate(g, scrollX - painter.textWidth(t), 17, 1);
		} else if (layer == 1282) {
			drawTextBox(g, 3, 168, 234, 70);
			painter.applyColor(g, 0x00FFFFFF);

			drawLine(g, labels[23], 0, 0x00FFFFFF);
			drawLine(g, labels[24], 1, 0x00FFFFFF);
		} else if (layer == 1283) {
			drawTextBox(g, 3, 168, 234, 70);
			painter.applyColor(g, 0x00FFFFFF);

			drawLine(g, labels[23], 0, 0x00FFFFFF);
			drawLine(g, labels[24], 1, 0x00FFFFFF);
		}

		if (layer == 1284) {
			int LABEL_WIDTH = 15;
			int WIDTH_HALF = LABEL_WIDTH / 2;
			fitFont(g, state[21] * 10, 240, state[22] * 3, 46);

			drawTextBox(g, 3, 168, 234, 70);
			painter.applyColor(g, 0x00FFFFFF);

			int title = 212;
			if (flags[176] == 2) {
				title = 213;
			}
			drawLabel(g, labels[title], 120, 180 + WIDTH_HALF, 1, 3);

			// two choices, the one in flags[18] highlighted
			int i = 163;
			int box = 1;
			int idx = 0;
			// This draws labels 163 and 164 and highlights the one whose position equals
			// flags[18]. The back key sets flags[18] to 1.
			while (i <= 164) {
				if (idx == flags[18]) {
					drawStyledText(g, labels[i], 120, 180 + box * LABEL_WIDTH
							+ WIDTH_HALF, 0, 16764125, 1, 3);
				} else {
					painter.applyColor(g, 0x00FFFFFF);
					drawLabel(g, labels[i], 120, 180 + box * LABEL_WIDTH
							+ WIDTH_HALF, 1, 3);
				}
				i++;
				box++;
				idx++;
			}

		}

	}


    /**
	 * 修改游戏建立存档界面
	 */
    private void handleNameEntry(int event) {
        // Cases 2561, 2564 and 2566 do their setup and fall through into 2562, 2565 and 2567. Each
        // of those re-sends its own id to stay in the same state until a key changes it.
        switch (event) {
            case 2560:
                flags[13] = 1;
                flags[14] = 0;
                // The two entries are edited as working copies in slots 2 and 3. Slots 4 and 5 are
                // overwritten only when the dialog is confirmed in case 2567.
                playerNames[2] = new String(playerNames[4]);
                playerNames[3] = new String(playerNames[5]);
                // A blank entry is replaced by a fixed default string so later drawing and copying
                // always have text.
                if (playerNames[2].trim().equals("")) {
                    playerNames[2] = "\u6457\u5aa8";
                }
                if (playerNames[3].trim().equals("")) {
                    playerNames[3] = "\u63d8\u698a";
                }
                shiftOrbitFrames();
                clearOrbits();
                for (int i = 0; i < 4; i++) {
                    setOrbitMotion(i, 2, 0, 0, 7, 14);
                    setOrbitColors(i, 16747757, 16759513, 16752268);
                }
                // Same four orbit positions and sizes as the options menu; only the colors differ.
                setOrbit(0, 228, 18, 100, 100);
                setOrbit(1, 27, 41, 68, 68);
                setOrbit(2, 15, 217, 90, 90);
                setOrbit(3, 222, 230, 60, 60);
                musicRequest = 268;
                stateMachine.push(2564);
                break;
            case 2561:
                setSoftKeys(5, UNSET);
                state[16] = 0;
            case 2562:
                stepOrbits();
                if (state[19] == 16) {
                    soundRequest = 272;
                    // On select, row 2 returns to the menu, row 0 starts text input for playerNames[3],
                    // and row 1 continues to confirmation if both names are set or back to entry
                    // otherwise.
                    if (flags[13] == 2) {
                        stateMachine.clear();
                        restoreOrbitFrame();
                        stateMachine.push(2054);
                        musicRequest = 256;
                        openMenu();
                        return;
                    }
                    if (flags[13] == 0) {
                        stateMachine.push(2562);
                        stateMachine.push(2563);
                        applyDelay(100);
                    } else if (flags[13] == 1) {
                        if (playerNames[2] != null && playerNames[3] != null) {
                            stateMachine.push(2566);
                        } else {
                            stateMachine.push(2564);
                        }
                        queueLayer(1024);
                    } else {
                        stateMachine.push(2562);
                    }
                } else {
                    if (state[19] == 17) {
                        soundRequest = 272;
                        stateMachine.clear();
                        restoreOrbitFrame();
                        stateMachine.push(2054);
                        musicRequest = 256;
                        openMenu();
                        return;
                    }
                    if (state[19] == 12) {
                        soundRequest = 276;
                        flags[13] += 2;
                        // Adding 2 modulo 3 steps the cursor back through rows 0..2, so 0 wraps to
                        // 2. Row 2 leaves the screen on select, row 0 opens text input and row 1
                        // goes on to confirmation.
                        flags[13] %= 3;
                    }
                    if (state[19] == 15) {
                        soundRequest = 276;
                        flags[13]++;
                        flags[13] %= 3;
                    }
                    stateMachine.push(2562);
                    queueLayer(1024);
                }
                break;
            case 2563:
                playerNames[3] = TextRenderer.inputText(playerNames[3]);
                break;
            case 2564:
                setSoftKeys(6, UNSET);
                // Setting the key to -1 makes case 2565 keep waiting until a key other than 18
                // arrives.
                state[19] = -1;
            case 2565:
                stepOrbits();
                if (state[19] == -1 || state[19] == 18) {
                    stateMachine.push(2565);
                } else {
                    soundRequest = 272;
                    stateMachine.push(2561);
                }
                queueLayer(1024);
                queueLayer(1025);
                break;
            case 2566:
                flags[14] = 0;
                setSoftKeys(2, 3);
            case 2567:
                stepOrbits();
                // Confirming on the second button (flags[14] == 1) or pressing key 17 commits the
                // copies to slots 4/5 and 0/1 and saves the options. Confirming on the first
                // button or pressing key 18 returns to the entry screen instead.
                if (state[19] == 16 && flags[14] == 1 || state[19] == 17) {
                    soundRequest = 272;
                    playerNames[4] = new String(playerNames[2]);
                    playerNames[5] = new String(playerNames[3]);
                    playerNames[0] = new String(playerNames[4]);
                    playerNames[1] = new String(playerNames[5]);
                    saveOptions();
                    stateMachine.push(4613);
                } else {
                    if (state[19] == 16 && flags[14] == 0 || state[19] == 18) {
                        soundRequest = 272;
                        stateMachine.push(2561);
                        queueLayer(1024);
                        queueLayer(1026);
                        return;
                    }
                    if (state[19] == 13 || state[19] == 14) {
                        soundRequest = 276;
                        flags[14]++;
                        flags[14] %= 2;
                    }
                    stateMachine.push(2567);
                    queueLayer(1024);
                    queueLayer(1026);
                }
                break;
            default:
                break;
        }
    }

    private void drawNameEntry(Graphics graphics, int layer) {
        int label_height;
        int label_width;
        switch (layer) {
            case 1024:
                setTextStyle(graphics, 12, 16);
                fillBackground(graphics, 16777215, 2);
                painter.applyColor(graphics, 16769788);
                fillRect(graphics, 7, 32, 226, 196, 1, 20);
                drawOrbits(graphics, 1);
                fillOutside(graphics, 5, 30, 230, 200, 16777215);
                drawFrame(graphics, 4, 29, 232, 202, 16746990);
                painter.applyColor(graphics, 5343487);
                fillRect(graphics, 0, 2, 240, 26, 1, 20);
                painter.applyColor(graphics, 16744703);
                fillRect(graphics, 0, 5, 240, 20, 1, 20);

                painter.applyColor(graphics, 5963811);
                drawLabel(graphics, labels[406], 6, 15, 1, 6);
                drawOutlinedLabel(graphics, labels[403], 62, 97, 1, 6, 16544788, 16544788);
                if (playerNames[2] != null) {
                    // This replaces the stored default with another literal inside the working
                    // copy itself, so the replacement stays after the frame and is what gets
                    // copied back on confirm.
                    if (playerNames[2].equals("\u6457\u5aa8")) {
                        playerNames[2] = "\u85e4\u5bab";
                    }
                    drawOutlinedLabel(graphics, playerNames[2], 103, 97, 1, 6, 16544788, 16544788);
                }
                drawOutlinedLabel(graphics, labels[404], 62, 135, 1, 6, 16544788, 16544788);
                drawFilledFrame(graphics, 98, 118, 74, 28, 16746990, 16777215);
                if (playerNames[3] != null) {
                    painter.applyColor(graphics, 0);
                    if (playerNames[3].equals("\u63d8\u698a")) {
                        playerNames[3] = "\u54f2\u6717";
                    }
                    drawLabel(graphics, playerNames[3], 103, 135, 1, 6);
                }
                drawOutlinedLabel(graphics, labels[22], 120, 198, 1, 3, 16544788, 16544788);
                drawOutlinedLabel(graphics, labels[405], 120, 174, 1, 3, 16544788, 16544788);
                int px[] = {62, 108, 108};
                int py[] = {135, 174, 198};
                // Only the row matching flags[13] gets the marker, 9 px left of its px entry. A
                // value outside 0..2 draws no marker.
                for (int i = 0; i < 3; i++) {
                    if (i != flags[13]) {
                        continue;
                    }
                    drawArrow(graphics, px[i] - 5 - 4, py[i] + 1, 16720809, 3, 1, 6);
                    return;
                }
                break;
            case 1025:
                setTextStyle(graphics, 12, 16);
                // Five rows of (text height + 4); with state[22] = 16 this gives 100. The box is
                // then centred on the 240 px screen, so a 120 px wide label gets x = 60.
                label_height = (this.state[22] + 4) * 5;

                label_width = Math.max(painter.textWidth(labels[400]), painter.textWidth(labels[401])) + 16;

                int x = (240 - label_width) / 2;
                int y = (240 - (label_height + 4)) / 2;

                drawFilledFrame(graphics, x - 1, y - 6, label_width + 4, label_height - 14, 16746990, 16777215);
                painter.applyColor(graphics, 5963811);

                for (int i = 0; i < 3; i++) {
                    // Three lines stacked one line pitch (text height + 4) apart, starting one
                    // pitch below y minus 6.
                    drawLabel(graphics, labels[400 + i], x + 8, y + (this.state[22] + 4) + i * (this.state[22] + 4) - 6, 1, 20);
                }
                break;
            case 1026:
                int dt;
                setTextStyle(graphics, 12, 16);
                // With state[22] = 16 this gives 104, and y = (240 - 108) / 2 - 4 = 62.
                label_height = this.state[22] * 6 + 8;
                label_width = painter.textWidth(labels[408]) + 8;

                x = (240 - label_width) / 2;
                y = (240 - (label_height + 4)) / 2 - 4;

                drawFilledFrame(graphics, x, y, label_width + 4, label_height + 4, 16746990, 16777215);
                int line_y = y + this.state[22];
                painter.applyColor(graphics, 5963811);

                // x + dt reduces to 120 - 2 * state[21], so the two names sit mirrored about the
                // box; with state[21] = 20 the left one is anchored at 80.
                dt = 120 - this.state[21] * 2 - x;
                drawLabel(graphics, playerNames[2], x + dt, line_y + 2 + 4, 1, 17);
                drawLabel(graphics, playerNames[3], (x + label_width) - dt, line_y + 2 + 4, 1, 17);

                line_y += this.state[22] * 2;
                drawLabel(graphics, labels[408], x + label_width / 2, line_y + 2 + 4, 1, 17);

                line_y += this.state[22] * 2;

                int w = 40;
                // Here flags[14] == 1 highlights labels[163]. In the 5891 dialog the highlight
                // belongs to labels[163] when flags[61] == 0.
                if (flags[14] == 1) {
                    drawStyledText(graphics, labels[163], x + w, line_y + 2, 0, 16764125, 1, 17);
                    painter.applyColor(graphics, 5963811);
                    drawLabel(graphics, labels[164], (x + label_width) - w, line_y + 2, 1, 17);
                    break;
                }
                painter.applyColor(graphics, 5963811);
                drawLabel(graphics, labels[163], x + w, line_y + 2, 1, 17);
                drawStyledText(graphics, labels[164], (x + label_width) - w, line_y + 2, 0, 16764125, 1, 17);
                break;
            default:
                break;
        }
    }

    private void handleSystemMenu(int message) {
        // Orbits are advanced on every event, before the message is handled.
        stepOrbits();
        switch (message) {
            case 8704:
            case 8705:
                shiftOrbitFrames();
                clearOrbits();
                // All four orbits share one motion and one color set; only their positions and
                // sizes differ.
                for (int i = 0; i < 4; i++) {
                    setOrbitMotion(i, 2, 0, 0, 7, 14);
                    setOrbitColors(i, 9306013, 12189665, 9301503);
                }
                setOrbit(0, 228, 18, 100, 100);
                setOrbit(1, 27, 41, 68, 68);
                setOrbit(2, 15, 217, 90, 90);
                setOrbit(3, 222, 230, 60, 60);
                closeMenu();
                flags[59] = 0;
                setSoftKeys(5, UNSET);
                flags[58] = 0;
                flags[64] = 0;
                flags[63] = 0;
                // 8705 differs from 8704 only by starting with page id 1 at depth 0 and setting
                // flags[58].
                if (message == 8705) {
                    flags[58] = 1;
                    flags[64] = 1;
                }
            case 8714:
                int[] pg = null;
                int pg_len = 0;
                // flags[63] is the submenu depth, flags[64 + depth] the page id at that depth and
                // flags[59 + depth] the cursor at that depth. A page id outside 0..3 leaves pg_len
                // at 0, so the list comes out empty.
                switch (flags[64 + flags[63]]) {
                    case 0:
                        pg = Tables.layoutA;
                        pg_len = pg.length;
                        break;

                    case 1:
                        pg = Tables.layoutB;
                        pg_len = pg.length;
                        break;

                    case 2:
                        pg = Tables.layoutC;
                        pg_len = pg.length;
                        break;

                    case 3:
                        pg = Tables.layoutD;
                        pg_len = pg.length;
                        break;
                }
                // Rebuild the visible entries of the current page, leaving out entry 3
                // and, while state[183] is 1, entry 4
                flags[66] = 0;
                for (int i = 0; i < pg_len; i++) {
                    if (pg[i] == 3) {
                        continue;
                    }
                    if (state[183] == 1 && pg[i] == 4) {
                        continue;
                    }
                    flags[67 + flags[66]] = pg[i];
                    flags[66]++;
                }

                stateMachine.push(8706);
                break;
        }
        // The current key value is read once, after the list rebuild above, and every branch below
        // tests this copy.
        int kc = state[19];
        if (message == 8706) {
            // act is the entry id under the cursor of the current depth, not its row number.
            int act = flags[67 + flags[59 + flags[63]]];
            if (kc == 17) {
                // At depth 0 the back key saves options and leaves the menu. Deeper in, it only
                // pops one level and rebuilds that page.
                if (flags[63] == 0) {
                    soundRequest = 272;
                    saveOptions();
                    setSoftKeys(UNSET, UNSET);
                    restoreOrbitFrame();
                    return;
                }
                flags[63]--;
                stateMachine.push(8714);
                return;
            }
            if (kc == 12) {
                soundRequest = 276;
                // Adding count - 1 and taking the remainder steps the cursor back with
                // wrap-around; with 5 entries, cursor 0 becomes 4. This needs flags[66] to be
                // above zero.
                flags[59 + flags[63]] += flags[66] - 1;
                flags[59 + flags[63]] %= flags[66];
            }
            if (kc == 15) {
                soundRequest = 276;
                flags[59 + flags[63]]++;
                flags[59 + flags[63]] %= flags[66];
            }
            if (act == 0) {
                System.out.println("-------------sssv-----------");
                if (kc == 16) {
                    try {
                        soundRequest = 272;
                        System.out.println("exception1========");
                        // Entering a submenu pushes one depth level, sets that level's page id and
                        // resets its cursor to the top before the page is rebuilt.
                        flags[63]++;
                        flags[64 + flags[63]] = 2;
                        System.out.println("exception2========");
                        flags[59 + flags[63]] = 0;
                        System.out.println("exception3========");
                        stateMachine.push(8714);
                        stateMachine.push(8711);
                        System.out.println("exception4========");
                    } catch (Exception e) {
                        System.out.println("exception=========" + e.toString());
                    }
                    return;
                }
            }

            if (act == 1 && (kc == 13 || kc == 14 || kc == 16)) {
                soundRequest = 272;
                toggleAudio();
            }
            if (act == 2 && (kc == 13 || kc == 14 || kc == 16)) {
                soundRequest = 272;
                toggleVibration();
            }
            if (act == 3 && (kc == 13 || kc == 14 || kc == 16)) {
                soundRequest = 272;
                state[42] ^= 1;
            }
            if (act == 4 && kc == 16) {
                soundRequest = 272;
                flags[63]++;
                flags[64 + flags[63]] = 3;
                flags[59 + flags[63]] = 0;
                stateMachine.push(8714);
                stateMachine.push(8711);
                return;
            }
            if (act == 5) {
                System.out.println("--------手册指南--------");
                if (kc == 16) {
                    soundRequest = 272;
                    queueLayer(5889);
                    stateMachine.push(8707);
                    stateMachine.push(8711);
                    return;
                }
            }
            if (act == 6 && kc == 16) {
                soundRequest = 272;
                stateMachine.push(8706);
                stateMachine.push(11776);
                return;
            }
            if (act == 7 && kc == 16) {
                soundRequest = 272;
                // The confirmation dialog opens with option 1 selected. Only option 0 carries out
                // the action on select.
                flags[61] = 1;
                stateMachine.push(8710);
                stateMachine.push(8711);
                return;
            }
            if (act == 8 && kc == 16) {
                if (flags[63] == 0) {
                    soundRequest = 272;
                    saveOptions();
                    setSoftKeys(UNSET, UNSET);
                    restoreOrbitFrame();
                    return;
                }
                flags[63]--;
                stateMachine.push(8714);
                stateMachine.push(8711);
                return;
            }

            if (act == 10) {
                if (kc == 13) {
                    soundRequest = 272;
                    // state[32] is kept as a multiple of 20 in 0..100, and volumeStep is its step
                    // 0..5. Stepping left wraps 0 to 5, so 40 becomes 20. Stepping right stops at
                    // 5.
                    volumeStep = state[32] / 20;
                    volumeStep = (6 + --volumeStep) % 6;
                    TrackMixer.setSoundLevel(volumeStep);
                    state[32] = volumeStep * 20;
                    saveOptions();
                }
                if (kc == 14 && state[32] < 100) {
                    soundRequest = 272;
                    volumeStep = state[32] / 20;
                    volumeStep = ++volumeStep % 6;
                    TrackMixer.setSoundLevel(volumeStep);
                    state[32] = volumeStep * 20;
                    saveOptions();
                }
            }
            if (act == 11) {
                System.out.println("-=================aaa");

                if (kc == 13) {
                    voiceRequest = 256;
                    // The level moves in steps of 20 clamped to 0..100 and is mirrored into
                    // state[39], which the dialog divides by 20 for display.
                    int vp = Math.max(0, TrackMixer.getLevel(0) - 20);
                    TrackMixer.setLevel(0, vp);
                    state[39] = vp;
                }
                if (kc == 14 && TrackMixer.getLevel(0) < 100) {
                    System.out.println("right==========");
                    voiceRequest = 256;
                    int vp = Math.min(100, TrackMixer.getLevel(0) + 20);
                    TrackMixer.setLevel(0, vp);
                    state[39] = vp;
                }

            }
            if (act == 12 && (kc == 13 || kc == 14 || kc == 16)) {
                soundRequest = 272;
                stateMachine.push(message);
                stateMachine.push(10001);
                return;
            }
            if (act == 13 && (kc == 13 || kc == 14 || kc == 16)) {
                soundRequest = 272;
                state[37] ^= 1;
            }
            if (act == 14) {
                System.out.println("vocie1=============");
                if (kc == 13 || kc == 14 || kc == 16) {
                    soundRequest = 272;
                    state[38] ^= 1;
                }
            }

            if (act == 15 && kc == 16) {
                soundRequest = 272;
                flags[61] = 1;
                queueLayer(5891);
                stateMachine.push(8712);
                stateMachine.push(8711);
                return;
            }

            if (act == 16 && (kc == 13 || kc == 14 || kc == 16)) {
                soundRequest = 272;
                state[43] ^= 1;
            }
            if (act == 17 && (kc == 13 || kc == 14 || kc == 16)) {
                soundRequest = 272;
                state[44] ^= 1;
            }

            // Falling through to here redraws the list and stays in the same state. Branches that
            // return above skip this and leave the state change to what they sent.
            queueLayer(5888);
            stateMachine.push(message);
        }
        if (message == 8707) {
            if (kc == 17) {
                soundRequest = 272;
                stateMachine.push(8706);
                return;
            }
            if (kc == 13) {
                soundRequest = 276;
                // Adding 49 modulo 50 steps back through pages 0..49, so page 0 wraps to 49.
                flags[62] += 49;
                flags[62] %= 50;
            }
            if (kc == 14) {
                soundRequest = 276;
                flags[62]++;
                flags[62] %= 50;
            }
            queueLayer(5889);
            stateMachine.push(message);
        }
        if (message == 8710) {
            if (kc == 17) {
                soundRequest = 271;
                stateMachine.push(8706);
                return;
            }
            if (kc == 13 || kc == 14) {
                soundRequest = 276;
                flags[61]++;
                flags[61] %= 2;
            }
            if (kc == 16) {
                soundRequest = 271;
                // Option 0 saves options and restarts the state machine at 0x800, discarding the
                // menu state.
                if (flags[61] == 0) {
                    saveOptions();
                    setSoftKeys(UNSET, UNSET);
                    musicRequest = 512;
                    state[2] = 0;
                    stateMachine.clear();
                    stateMachine.push(0x800);
                    startWipe(0, 0xffffff, 2);
                    return;
                }
                stateMachine.push(8706);
                stateMachine.push(8711);
                return;
            }
            queueLayer(5890);
            stateMachine.push(message);
        }
        if (message == 8711) {
            closeMenu();
        }
        if (message == 8712) {
            if (kc == 17) {
                soundRequest = 271;
                stateMachine.push(8706);
                return;
            }
            if (kc == 13 || kc == 14) {
                soundRequest = 276;
                flags[61]++;
                flags[61] %= 2;
            }
            if (kc == 16) {
                soundRequest = 271;
                // Option 0 clears the everSeenFlags, resets flags[12], saves the flags, then shows the
                // notice screen 8713.
                if (flags[61] == 0) {
                    everSeenFlags.clear();
                    flags[12] = 0;
                    saveFlags();
                    stateMachine.push(8713);
                    stateMachine.push(8711);
                    return;
                }
                stateMachine.push(8706);
                stateMachine.push(8711);
                return;
            }
            queueLayer(5891);
            stateMachine.push(message);
        }
        if (message == 8713) {
            if (kc == 17 || kc == 16) {
                soundRequest = 271;
                stateMachine.push(8706);
                return;
            }
            queueLayer(5892);
            stateMachine.push(message);
        }
    }

    private void drawSystemMenu(Graphics graphics, int layer) {
        setTextStyle(graphics, 12, 16);
        int tbHeight = this.state[22];
        int tbGap = 20 - tbHeight;
        setTextStyle(graphics, 12, 16);
        fillBackground(graphics, 16777215, 2);
        painter.applyColor(graphics, 14942181);
        fillRect(graphics, 7, 32, 226, 196, 1, 20);
        drawOrbits(graphics, 1);
        fillOutside(graphics, 5, 30, 230, 200, 16777215);
        drawFrame(graphics, 4, 29, 232, 202, 16746990);
        painter.applyColor(graphics, 5343487);
        fillRect(graphics, -3, 2, 240, 24, 1, 20);
        painter.applyColor(graphics, 16744703);
        fillRect(graphics, -3, 5, 240, 18, 1, 20);
        if (layer == 5888) {
            int nPg = flags[66];
            // Rows are always 20 px apart because tbGap is 20 minus the text height, so this
            // centres the list on y = 135; with 5 entries gy = 135 - 20 * 5 / 2 = 85.
            int gy = 135 - (tbHeight + tbGap) * nPg / 2;
            painter.applyColor(graphics, 5963811);
            drawLabel(graphics, labels[14], 16, 16, 1, 6);
            for (int i = 0; i < nPg; i++) {
                int col = 10066329;
                int action = flags[67 + i];
                if (flags[59 + flags[63]] == i) {
                    col = 16544788;
                    drawArrow(graphics, 13, gy + i * tbHeight + i * tbGap, 16720809, 3, 1, 20);
                }
                painter.applyColor(graphics, col);
                drawLabel(graphics, labels[172 + action], 24, gy + i * tbHeight + i * tbGap, 1, 20);
                String tv = "";
                if (action == 2) {
                    // Toggle values are 0 or 1 and pick between two consecutive labels, wrapped in
                    // labels[192] and labels[193].
                    tv = labels[192] + labels[167 + this.state[34]] + labels[193];
                }
                if (action == 3) {
                    tv = labels[192] + labels[170 + this.state[42]] + labels[193];
                }
                if (action == 10) {
                    String lb = labels[192];
                    // At either end of the 0..100 range, labels[194] replaces the opening or
                    // closing bracket label.
                    if (this.state[32] == 0) {
                        lb = labels[194];
                    }
                    tv = lb + this.state[32] / 20;
                    if (this.state[32] == 100) {
                        tv += labels[194];
                    } else {
                        tv += labels[193];
                    }
                }
                if (action == 11) {
                    String lb = labels[192];
                    if (this.state[39] == 0) {
                        lb = labels[194];
                    }
                    tv = lb + this.state[39] / 20;
                    if (this.state[39] == 100) {
                        tv += labels[194];
                    } else {
                        tv += labels[193];
                    }
                }
                if (action == 12) {
                    tv = labels[192] + labels[190 + this.state[35]] + labels[193];
                }
                if (action == 13) {
                    tv = labels[192] + labels[167 + this.state[37]] + labels[193];
                }
                if (action == 14) {
                    tv = labels[192] + labels[167 + this.state[38]] + labels[193];
                }
                if (action == 16) {
                    tv = labels[192] + labels[167 + this.state[43]] + labels[193];
                }
                if (action == 17) {
                    tv = labels[192] + labels[167 + this.state[44]] + labels[193];
                }
                painter.applyColor(graphics, col);
                drawLabel(graphics, tv, 230, gy + i * tbHeight + i * tbGap, 1, 24);
            }
        }
        if (layer == 5889) {
            painter.applyColor(graphics, 5963811);
            drawLabel(graphics, labels[410], 14, 16, 1, 6);
            // The page number is shown one-based out of a fixed 50.
            drawLabel(graphics, labels[192] + (flags[62] + 1) + labels[409] + 50 + labels[193], 236, 15, 1, 10);
            int p_y = 135 - (tbHeight + 4) * 7 / 2;
            painter.applyColor(graphics, 5963811);
            for (int i = 0; i < 7; i++) {
                // Each help page shows seven consecutive labels starting at 411 + page * 7, so
                // pages 0..49 need labels up to 760.
                drawLabel(graphics, labels[411 + i + flags[62] * 7], 9, p_y + 6, 1, 6);
                p_y += tbHeight;
            }
        }
        if (layer == 5890) {
            painter.applyColor(graphics, 5963811);
            drawLabel(graphics, labels[14], 6, 15, 1, 6);
            drawConfirmDialog(graphics, labels[195], flags[61]);
        }
        if (layer == 5891) {
            painter.applyColor(graphics, 5963811);
            drawLabel(graphics, labels[14], 14, 16, 1, 6);
            // The four text lines are centred as if six rows tall, leaving room for the button row
            // below them.
            int p_y = 135 - tbHeight * 6 / 2;
            painter.applyColor(graphics, 5963811);
            for (int i = 196; i <= 199; i++) {
                drawLabel(graphics, labels[i], 134, p_y, 1, 17);
                p_y += tbHeight;
            }
            int line_y = p_y + tbHeight;
            int w = 40;
            // The button row is centred on the width of the last text line.
            int bw = 8 + painter.textWidth(labels[199]);
            int bx = (240 - bw) / 2;
            if (flags[61] == 0) {
                drawStyledText(graphics, labels[163], bx + w, line_y + 2, 0, 16764125, 1, 17);
                painter.applyColor(graphics, 5963811);
                drawLabel(graphics, labels[164], (bx + bw) - w, line_y + 2, 1, 17);
            } else {
                painter.applyColor(graphics, 5963811);
                drawLabel(graphics, labels[163], bx + w, line_y + 2, 1, 17);
                drawStyledText(graphics, labels[164], (bx + bw) - w, line_y + 2, 0, 16764125, 1, 17);
            }
        }
        if (layer == 5892) {
            painter.applyColor(graphics, 5963811);
            drawLabel(graphics, labels[14], 6, 15, 1, 6);
            painter.applyColor(graphics, 5963811);
            drawLabel(graphics, labels[200], 120, 120, 1, 3);
        }
    }
    private static final int GS_HINT_PAGE = 4867;
    private static final int GS_MENU_OPENED = 4868;
    private static final int GS_SAVE_SCREEN = 4872;
    private static final int GS_SLIDE_IN = 4873;
    private static final int GS_MENU_RETURN = 4876;
    private static final int GS_MENU_START = 4877;
    private static final int UNSET = -1;

    public void drawConfirmDialog(Graphics g, String message, int selected)
    {
        int lineHeight = state[22];
        int innerHeight = lineHeight * 4;
        int innerWidth = painter.textWidth(labels[408]) + 8;
        // The box is centred on a 240 by 240 area. For example, lineHeight 12 gives an inner
        // height of 48 and a top of (240 - 52) / 2 = 94.
        int left = (240 - innerWidth) / 2;
        int top = (240 - (innerHeight + 4)) / 2;
        drawFilledFrame(g, left, top, innerWidth + 4, innerHeight + 4, 0xff89ee, 0xffffff);
        painter.applyColor(g, 0x5b0023);
        drawLabel(g, message, left + innerWidth / 2, top + 2 + 4, 1, 17);
        int choiceY = top + lineHeight * 2;
        int margin = 40;
        // 0 highlights the left choice, anything else the right one
        if(selected == 0)
        {
            drawStyledText(g, labels[163], left + margin, choiceY + 2, 0, 0xffccdd, 1, 17);
            painter.applyColor(g, 0x5b0023);
            drawLabel(g, labels[164], left + innerWidth - margin, choiceY + 2, 1, 17);
        } else
        {
            painter.applyColor(g, 0x5b0023);
            drawLabel(g, labels[163], left + margin, choiceY + 2, 1, 17);
            drawStyledText(g, labels[164], left + innerWidth - margin, choiceY + 2, 0, 0xffccdd, 1, 17);
        }
    }

    private void handleMiniGame(int code)
    {
label0:
        {
            if(code == 10496)
            {
                clearFlags(94, 107);
                flags[100] = 2;
                shiftOrbitFrames();
                clearOrbits();
                for(int i = 0; i < 4; i++)
                {
                    setOrbitMotion(i, 2, 0, 0, 7, (3 - i) * 4 + 2);
                    setOrbitColors(i, 0xff96cd, 0xffbfc7, 0xffc896);
                }

                setOrbit(0, 170, 18, 100, 100);
                setOrbit(1, 27, 20, 68, 68);
                setOrbit(2, 15, 120, 90, 90);
                setOrbit(3, 150, 130, 60, 60);
                initEffects();
                flags[105] = 0;
                flags[98] = 10000;
                flags[99] = 0;
                flags[103] = 203;
                flags[104] = 0;
                flags[101] = 5000;
                flags[106] = 0;
                setSoftKeys(6, UNSET);
                queueLayer(7168);
                stateMachine.push(10497);
            }
            if(code == 10497)
            {
                flags[102]++;
                // This waits 10 calls before the run starts. Pushing the same code again keeps
                // this state for another call.
                if(flags[102] >= 10)
                {
                    flags[102] = 0;
                    stateMachine.push(10498);
                } else
                {
                    queueLayer(7168);
                    stateMachine.push(code);
                }
            }
            if(code != 10498)
                break label0;
            flags[94]++;
            // The run lasts 240 frames unless key 17 ends it early.
            if(flags[94] >= 240)
            {
                flags[102] = 0;
                stateMachine.push(10500);
                break label0;
            }
            // The text page is 0..5, added to flags[103] (203) to pick strings 203..208.
            flags[104] = flags[94] / 40;
            if(state[19] == 17)
            {
                soundRequest = 272;
                flags[102] = 0;
                stateMachine.push(10500);
                break label0;
            }
            for(int i = 0; i < 4; i++)
            {
                int j = getOrbitX(i);
                int k = getOrbitY(i);
                // flags[101] stays in 2000..10000, so the orbits rise 2 to 10 px per frame,
                // wrapping from below -50 back to 190.
                k -= flags[101] / 1000;
                if(k < -50)
                    k = 190;
                setOrbitPosition(i, j, k);
            }
            stepOrbits();
            updateEffects(-10, -10, 220, 220);
            if((state[20] & 0x1000) == 4096 || (state[20] & 4) == 4)
            {
                // Keys 0x1000 or 4 raise speed and velocity, and 0x8000 or 0x100 lower them.
                // Holding keys from both sides cancels the change.
                flags[101] += 100;
                if(flags[101] > 10000)
                    flags[101] = 10000;
                flags[99] += 500;
                if(flags[99] > 8000)
                    flags[99] = 8000;
            }
            if((state[20] & 0x8000) == 32768 || (state[20] & 0x100) == 256)
            {
                flags[101] -= 100;
                if(flags[101] < 2000)
                    flags[101] = 2000;
                flags[99] -= 500;
                if(flags[99] < -8000)
                    flags[99] = -8000;
            }
            // With no direction key held, velocity decays by 500 toward 0. Every change is a
            // multiple of 500, so it settles on exactly 0.
            if((state[20] & 0x1000) == 0 && (state[20] & 0x8000) == 0 && (state[20] & 4) == 0 && (state[20] & 0x100) == 0)
            {
                if(flags[99] < 0)
                    flags[99] += 500;
                if(flags[99] > 0)
                    flags[99] -= 500;
            }
            flags[98] += flags[99];
            // Clamping position here keeps the section index at no more than 2.
            if(flags[98] > 239999)
            {
                flags[98] = 239999;
                flags[99] = 0;
            }
            if(flags[98] < 0)
            {
                flags[98] = 0;
                flags[99] = 0;
            }
            // flags[98] stays within 0..239999, so dividing by 1000 and then by 80 gives section
            // 0..2; for example, 165000 gives 2. Each frame adds one to flags[95], flags[96] or
            // flags[97].
            flags[95 + flags[98] / 1000 / 80]++;
            int i = flags[98] / 1000 / 80;
            int j = 30;
            if(i == 1)
                j = 20;
            if(i == 2)
                j = 10;
            flags[105]++;
            // The sound plays every 31, 21 or 11 frames in sections 0, 1 and 2, since the counter
            // resets only after passing j.
            if(flags[105] > j)
            {
                flags[105] = 0;
                playEffect(3);
            }
            // The prompt screen (7169) shows for 5 frames out of every 10. flags[106] flips every
            // 10 frames to alternate the prompt text.
            if(flags[94] % 10 < 5)
                queueLayer(7169);
            else
                queueLayer(7168);
            if(flags[94] % 10 == 9)
            {
                flags[106]++;
                flags[106] %= 2;
            }
            stateMachine.push(10498);
        }
        if(code == 10500)
        {
            flags[102]++;
            // This waits 5 calls before the result is computed.
            if(flags[102] >= 5)
            {
                flags[102] = 0;
                stateMachine.push(10499);
            } else
            {
                queueLayer(7168);
                stateMachine.push(code);
            }
        }
        if(code == 10499)
        {
            restoreOrbitFrame();
            // result: the section passed through most, 3 for an even spread, 4 when cut short
            int i = 0;
            // Ties keep the lower section, because only a strictly greater count replaces the
            // current best.
            int j = flags[95];
            if(flags[96] > j)
            {
                i = 1;
                j = flags[96];
            }
            if(j < flags[97])
            {
                i = 2;
                j = flags[97];
            }
            // An even spread means no section reached 160 frames and every section had at least
            // 48. Ending in under 100 frames overrides both results with 4.
            if(j < 160 && flags[95] >= 48 && flags[96] >= 48 && flags[97] >= 48)
                i = 3;
            if(flags[94] < 100)
                i = 4;
            state[164] = i;
            stateMachine.push(8961);
            startWipe(1, 0xffffff, 2);
            setSoftKeys(UNSET, UNSET);
        }
    }

    private void drawPlayScreen(Graphics g, int layer)
    {
        if(layer == 7168 || layer == 7169)
        {
            fillBackground(g, 0xffffff, 2);
            if(playBuffer != null)
            {
                painter.applyColor(bufferGraphics, 0xffbfdc);
                fillRect(bufferGraphics, 0, 0, 220, 140, 0, 20);
                drawOrbits(bufferGraphics, 0);
                ensureImages(state[165], 3);
                for(int i = 0; i < 3; i++)
                {
                    Image img;
                    // Falls back to selectImage when sceneImages is missing or too short to hold
                    // state[165] + i.
                    if(sceneImages != null && sceneImages.length > state[165] + i)
                        img = sceneImages[state[165] + i];
                    else
                        img = lookupImage(state[65], 1);
                    // Three images stacked 110 px apart scroll up with position. For example,
                    // flags[98] = 80000 puts the first at 35 - 80 + 110 = 65.
                    drawImage(bufferGraphics, img, 110, 35 - flags[98] / 1000 + 110 * (i + 1), 0, 33);
                }

                drawEffects(bufferGraphics, 0);
                drawImage(g, playBuffer, 10, 6,1,20);
            }
            drawFrame(g, 8, 4, 224, 144, 0xff89ee);
            drawTextBox(g, 3, 168, 234, 70);
            painter.applyColor(g, 0xffffff);
            // flags[103] + flags[104] picks strings 203..208.
            drawLine(g, labels[flags[103] + flags[104]], 1, 0xffffff);
            if(layer == 7169)
            {
                String message = labels[201];
                if(flags[106] == 1)
                    message = (new StringBuffer()).append(playerNames[1]).append(labels[202]).toString();
                drawOutlinedLabel(g, message, 230, 154, 1, 10, 0, 61951);
            }
        }
    }

    private void handleHomeMenu(int code)
    {
        counters[8]++;
        // counters[8] wraps within 0..255.
        counters[8] &= 0xff;
        switch(code)
        {
        // After adjusting, this case falls through into the 4877 reset.
        case 4864:
            if(state[158] != 2)
            {
                for(int i = 0; i < 6; i++)
                    if(state[STATE_MEETINGS_TODAY + i] == 0)
                        adjustValue(i, -1, 0);

            }
            // falls through

        case GS_MENU_START:
            releaseResources();
            state[161] = 36;
            stateMachine.clear();
            musicRequest = 266;
            flags[37] = 0;
            flags[38] = 0;
            stateMachine.push(GS_MENU_OPENED);
            stateMachine.push(GS_SLIDE_IN);
            setHint(10);
            state[65] = 7;
            state[67] = 7;
            state[68] = 0;
            state[64] = 0;
            state[54] = 5;
            flags[34] = 0;
            setSoftKeys(UNSET, UNSET);
            updateSlots();
            countActiveSlots();
            break;

        case 4865:
            flags[37] = 1;
            flags[38] = 3;
            if(state[176] >= 7)
                flags[37]++;
            // hintPages holds pairs. The even entry is the hint id and the odd entry is the
            // first of three string indexes drawn by 2305. flags[37] is the current page and
            // flags[38] the end page; state[176] >= 7 starts at page 2.
            setHint(hintPages[flags[37] * 2]);
            queueLayer(2304);
            queueLayer(2305);
            stateMachine.push(GS_HINT_PAGE);
            closeMenu();
            break;

        case GS_HINT_PAGE:
            if(state[19] == 16 || state[19] == 15 || (state[20] & 0x400) == 1024)
            {
                flags[37]++;
                // At the last page nothing is pushed, so this state ends.
                if(flags[37] >= flags[38])
                    break;
                setHint(hintPages[flags[37] * 2]);
            }
            queueLayer(2304);
            queueLayer(2305);
            queueLayer(5381);
            stateMachine.push(GS_HINT_PAGE);
            break;

        case GS_MENU_OPENED:
            setSoftKeys(4, UNSET);
            state[18] = delayToFrames(500);
            flags[35] = 10;
            queueLayer(2304);
            stateMachine.push(4869);
            setHint(10);
            break;

        case 4869:
            if(state[19] == 16)
                state[18] = 0;
            // Post-decrement keeps the state until the counter drops below zero. Key 16 cuts the
            // wait short.
            if(state[18]-- < 0)
            {
                queueLayer(2304);
                queueLayer(2307);
                stateMachine.push(4870);
            } else
            {
                // The height grows 10, 40, 70, 100 and is then clamped to 114, the full height
                // 2306 centres on.
                flags[35] += 30;
                if(flags[35] > 114)
                    flags[35] = 114;
                queueLayer(2304);
                queueLayer(2306);
                stateMachine.push(4869);
            }
            break;

        case 4870:
            // Key 17 cancels, pushing 4875 before 8705.
            if(state[19] == 17)
            {
                soundRequest = 272;
                stateMachine.push(4875);
                stateMachine.push(8705);
                break;
            }
            if(state[19] == 12)
            {
                soundRequest = 276;
                // Adding 4 mod 5 steps back one row with wrap, so 0 becomes 4.
                flags[34] += 4;
                flags[34] %= 5;
                queueLayer(2304);
                queueLayer(2307);
            }
            if(state[19] == 15)
            {
                soundRequest = 276;
                flags[34]++;
                flags[34] %= 5;
                queueLayer(2304);
                queueLayer(2307);
            }
            if(state[19] == 16)
            {
                soundRequest = 272;
                if(flags[34] == 0)
                {
                    stateMachine.push(GS_MENU_RETURN);
                    stateMachine.push(10752);
                }
                if(flags[34] == 1)
                    stateMachine.push(11520);
                if(flags[34] == 2)
                    handleSchedule(4615);
                if(flags[34] == 3)
                {
                    setSoftKeys(5, UNSET);
                    flags[18] = 1;
                    startSelection(GS_MENU_START, 1);
                    stateMachine.push(GS_SAVE_SCREEN);
                }
                if(flags[34] == 4)
                {
                    setSoftKeys(UNSET, UNSET);
                    flags[37] = 0;
                    flags[38] = 0;
                    stateMachine.push(4878);
                }
                break;
            }
            queueLayer(2304);
            queueLayer(2307);
            stateMachine.push(4870);
            break;

        case GS_SAVE_SCREEN:
            if(updateSaveLoad())
            {
                setSoftKeys(4, UNSET);
                stateMachine.push(4870);
                fadeImageIndex = 0;
                queueLayer(2304);
                queueLayer(2307);
                closeMenu();
            } else
            {
                stateMachine.push(GS_SAVE_SCREEN);
            }
            break;

        case GS_SLIDE_IN:
            startSlide(state[67], 0);
            break;

        case 4875:
            setSoftKeys(4, UNSET);
            stateMachine.push(4870);
            fadeImageIndex = 0;
            queueLayer(2304);
            queueLayer(2307);
            closeMenu();
            break;

        case GS_MENU_RETURN:
            state[161] = 36;
            stateMachine.clear();
            musicRequest = 266;
            flags[37] = 0;
            flags[38] = 0;
            stateMachine.push(GS_MENU_OPENED);
            setHint(10);
            state[65] = 7;
            state[67] = 7;
            state[68] = 0;
            state[64] = 0;
            state[54] = 5;
            setSoftKeys(UNSET, UNSET);
            break;

        case 4878:
            openMenu();
            musicRequest = 512;
            soundRequest = 269;
            stateMachine.push(4879);
            startWipe(0, 0xffffff, 2);
            break;

        case 4879:
            loadImage(3, 8);
            flags[39] = 0;
            // flags[44] is 18 - state[60]. Negative, zero and positive values pick different icon
            // tables in 2308.
            flags[44] = 19 - state[60] - 1;
            flags[40] = 100;
            flags[41] = 100;
            // A one-digit count loses its tens slot in the second row, so the row starts 16 px
            // further right to keep its right end in the same place.
            if(flags[44] < 10 && flags[44] > 0)
                flags[41] += 16;
            flags[42] = flags[41];
            stateMachine.push(4880);
            break;

        case 4880:
            // Phase 0 reveals the first row, phase 5 the second, and phase 6 waits for a key. A
            // key during a reveal finishes both rows at once.
            if(flags[39] == 0)
            {
                flags[40] += 8;
                if(flags[40] >= 240)
                {
                    flags[40] = 239;
                    flags[39] = 5;
                }
            }
            if(flags[39] == 5)
            {
                flags[41] += 8;
                if(flags[41] >= 240)
                {
                    flags[41] = 238;
                    flags[39] = 6;
                }
            }
            if(flags[39] == 6)
            {
                if(state[19] == 16 || (state[20] & 0x400) == 1024)
                {
                    stateMachine.push(4881);
                    break;
                }
            } else
            if(state[19] == 16 || (state[20] & 0x400) == 1024)
            {
                flags[40] = 239;
                flags[41] = 239;
                flags[39] = 6;
            }
            queueLayer(2308);
            stateMachine.push(4880);
            break;

        case 4881:
            // state[60] 41 leads to 2048, and every other value to 4612.
            if(state[60] == 41)
                stateMachine.push(2048);
            else
                stateMachine.push(4612);
            startWipe(0, 0, 2);
            break;
        }
    }

    private void drawHomeMenu(Graphics g, int layer)
    {
        if(layer == 2304)
        {
            drawTalkFrame(g);
            drawHeaderBar(g);
            drawSlidingCharacter(g, 4608);
            drawTextBox(g, 3, 168, 234, 70);
        }
        if(layer == 2305)
        {
            int index = hintPages[flags[37] * 2 + 1];
            painter.applyColor(g, 0xffffff);
            for(int i = 0; i < 3; i++)
                drawLine(g, labels[index + i], i, 0xffffff);

        }
        if(layer == 2306)
            drawFilledFrame(g, 4, 30 + (114 - flags[35]) / 2, 100, flags[35], 0xff2d7e, 0xffffff);
        if(layer == 2307)
        {
            drawFilledFrame(g, 4, 28, 100, 134, 0xff2d7e, 0xffffff);
            int rowGap = state[22] + 2;
            // Row spacing is the line height plus 2.
            fitFont(g, state[21] * 10, 240, state[22] * 3, 46);
            for(int row = 0; row < 5; row++)
            {
                if(flags[34] == row)
                    drawStyledText(g, labels[220 + row], 10, 52 + row * rowGap, 0, 0xff00, 1, 6);
                else
                {
                    painter.applyColor(g, 0);
                    drawLabel(g, labels[220 + row], 12, 52 + row * rowGap, 1, 6);
                }
                // labels[110] is appended after row 1 when state[171] is nonzero and after row 2
                // when state[150] is nonzero.
                if(row == 1 && state[171] != 0)
                {
                    painter.applyColor(g, 0xff2d7e);
                    drawLabel(g, labels[110], 12 + painter.textWidth(labels[220 + row]) + 2, 52 + row * rowGap, 1, 6);
                }
                if(row == 2 && state[150] != 0)
                {
                    painter.applyColor(g, 0xff2d7e);
                    drawLabel(g, labels[110], 12 + painter.textWidth(labels[220 + row]) + 2, 52 + row * rowGap, 1, 6);
                }
            }

        }
        if(layer == 2308)
        {
            fillBackground(g, 0xffffff, 2);
            int startX = 100;
            int startY = 192;
            int icons[] = null;
            int nextIcons2[] = null;
            int x;
            // Negative counts use negativeCountGlyphs1/2, zero uses zeroCountGlyphs1/2, and positive
            // counts use countGlyphs1/2.
            if(flags[44] < 0)
            {
                icons = negativeCountGlyphs1;
                nextIcons2 = negativeCountGlyphs2;
            } else
            if(flags[44] <= 0)
            {
                icons = zeroCountGlyphs1;
                nextIcons2 = zeroCountGlyphs2;
            } else
            {
                icons = countGlyphs1;
                nextIcons2 = countGlyphs2;
            }
            for(int index = 0; index < icons.length; index++)
            {
                int value = icons[index];
                if(value == -111)
                {
                    // The tens digit maps to glyph 13 + d. The sheet has 13 columns of 16 px, so
                    // 13..22 lie in row 1; for example, 20 is column 7, row 1. A zero tens digit
                    // becomes UNSET and draws nothing, but its slot stays empty because x comes
                    // from index.
                    value = flags[44] / 10 + 13;
                    if(value == 13)
                        value = UNSET;
                }
                if(value == -11)
                    value = flags[44] % 10 + 13;
                if(value >= 0)
                    drawImageRegion(g, loadImage(3, 8), startX + 16 * index, startY, 16 * (value % 13), 16 * (value / 13), 16, 16, 1, 20);
            }

            painter.applyColor(g, 0xffffff);
            // This white box, from flags[40] - 2 to the right edge, masks the part of the first
            // row not yet revealed.
            fillRect(g, flags[40] - 2, 192, 240 - flags[40], 26, 1, 20);
            x = flags[42];
            int y = 210;
            int cx = x;
            for(int col = 0; col < nextIcons2.length; col++)
            {
                int value = nextIcons2[col];
                if(value == -111)
                {
                    value = flags[44] / 10 + 13;
                    // This uses -2 rather than UNSET so that an empty tens digit takes no space in
                    // this row, because only values >= UNSET advance cx below.
                    if(value == 13)
                        value = -2;
                }
                if(value == -11)
                    value = flags[44] % 10 + 13;
                if(value >= 0)
                    drawImageRegion(g, loadImage(3, 8), cx, y, 16 * (value % 13), 16 * (value / 13), 16, 16, 1, 20);
                if(value >= UNSET)
                    cx += 16;
            }

            painter.applyColor(g, 0xffffff);
            // The same masking is applied to the second row, using flags[41].
            fillRect(g, flags[41], y, 240 - flags[41], 26, 1, 20);
        }
    }

    public void handleStatusScreen(int code)
    {
        counters[8]++;
        counters[8] &= 0xff;
        if(code == 10752)
        {
            state[161] = 51;
            flags[117] = 0;
            flags[120] = 160;
            flags[122] = 0;
            flags[123] = 0;
            stateMachine.push(10753);
            applyDelay(200);
            stateMachine.push(10756);
            setSoftKeys(5, UNSET);
        }
        if(code == 10753)
        {
            flags[122] = 9;
            flags[123] = 11;
            if(state[60] == 1)
            {
                flags[122] = 3;
                flags[123] = 9;
            }
            // Hint pages run 9..10, or 3..8 when state[60] is 1.
            setHint(hintPages[flags[122] * 2]);
            stateMachine.push(10754);
            queueLayer(7424);
            queueLayer(7426);
            queueLayer(7425);
            queueLayer(5381);
        }
        if(code == 10754)
        {
            if(state[19] == 17)
            {
                soundRequest = 272;
                stateMachine.push(10762);
                return;
            }
            if(state[19] == 16 || state[19] == 15 || (state[20] & 0x400) == 1024)
            {
                flags[122]++;
                // Past the last page, the page counters are cleared and the slide-in starts.
                if(flags[122] >= flags[123])
                {
                    flags[122] = 0;
                    flags[123] = 0;
                    stateMachine.push(10755);
                    return;
                }
                setHint(hintPages[flags[122] * 2]);
            }
            queueLayer(7424);
            queueLayer(7426);
            queueLayer(7425);
            queueLayer(5381);
            stateMachine.push(10754);
        }
        if(code == 10755)
        {
            if(state[19] == 17)
            {
                soundRequest = 272;
                stateMachine.push(10762);
                return;
            }
            if(state[19] == 16)
                flags[120] = 310;
            flags[120] += 20;
            if(flags[120] >= 310)
            {
                setSoftKeys(6, UNSET);
                flags[122] = 12;
                flags[123] = 13;
                flags[120] = 310;
                stateMachine.push(10757);
                queueLayer(7424);
                queueLayer(7426);
                queueLayer(7425);
                return;
            }
            queueLayer(7424);
            queueLayer(7426);
            queueLayer(7425);
            stateMachine.push(10755);
        }
        if(code == 10756)
        {
            int pairs[] = {
                1, 2, 3, 4, 5, 8
            };
            // pairs holds 1-based slot pairs. flags[117] 0..2 selects (1,2), (3,4) or (5,8),
            // giving indices 0/1, 2/3 or 4/7.
            flags[115] = pairs[flags[117] * 2] - 1;
            flags[116] = pairs[flags[117] * 2 + 1] - 1;
            flags[107] = state[STATE_DAY_START_AFFECTION + flags[115]];
            flags[108] = countBits(20, state, STATE_DAY_START_EVENT_BITS + flags[115]) * 5;
            flags[111] = state[STATE_AFFECTION + flags[115]];
            flags[112] = countBits(20, state, STATE_EVENT_BITS + flags[115]) * 5;
            // When nextBitIndex returns 0, the slot is shown as 9 with all four values zeroed.
            if(nextBitIndex(flags[115], 0, 103) == 0)
            {
                flags[115] = 9;
                flags[107] = 0;
                flags[108] = 0;
                flags[111] = 0;
                flags[112] = 0;
            }
            flags[109] = state[STATE_DAY_START_AFFECTION + flags[116]];
            flags[110] = countBits(20, state, STATE_DAY_START_EVENT_BITS + flags[116]) * 5;
            flags[113] = state[STATE_AFFECTION + flags[116]];
            flags[114] = countBits(20, state, STATE_EVENT_BITS + flags[116]) * 5;
            if(nextBitIndex(flags[116], 0, 103) == 0)
            {
                flags[116] = 9;
                flags[109] = 0;
                flags[110] = 0;
                flags[113] = 0;
                flags[114] = 0;
            }
            flags[118] = 0;
            for(int i = 0; i < 4; i++)
                if(flags[118] < flags[111 + i] - flags[107 + i])
                    flags[118] = flags[111 + i] - flags[107 + i];

            // flags[118] becomes the number of 5-unit steps needed for the largest rise. Drops
            // never count, since it starts at 0.
            flags[118] /= 5;
            queueLayer(7424);
            queueLayer(7426);
            queueLayer(7425);
        }
        if(code == 10757)
        {
            // Decrementing before the check gives flags[118] + 1 steps. For example, a gap of 23
            // gives 4, so five steps of 5 reach 25, which is clamped to 23.
            flags[118]--;
            for(int i = 0; i < 4; i++)
            {
                flags[107 + i] += 5;
                if(flags[107 + i] > flags[111 + i])
                    flags[107 + i] = flags[111 + i];
            }

            if(flags[118] < 0)
            {
                flags[122] = 13;
                flags[123] = 14;
                queueLayer(7424);
                queueLayer(7425);
                stateMachine.push(10758);
                return;
            }
            queueLayer(7424);
            queueLayer(7425);
            stateMachine.push(10757);
        }
        if(code == 10758)
        {
            if(state[19] == 17 || state[19] == 16)
            {
                setSoftKeys(5, UNSET);
                soundRequest = 272;
                flags[122] = 0;
                flags[123] = 0;
                stateMachine.push(10759);
                return;
            }
            // Keys 12 and 15 move between the three pairs without wrapping. Pushing 10757, a delay
            // and then 10756 recomputes the values for the new pair before they animate.
            if(state[19] == 12 && flags[117] > 0)
            {
                soundRequest = 276;
                flags[117]--;
                flags[122] = 12;
                flags[123] = 13;
                stateMachine.push(10757);
                applyDelay(100);
                stateMachine.push(10756);
                return;
            }
            if(state[19] == 15 && flags[117] < 2)
            {
                soundRequest = 276;
                flags[117]++;
                flags[122] = 12;
                flags[123] = 13;
                stateMachine.push(10757);
                applyDelay(100);
                stateMachine.push(10756);
                return;
            }
            queueLayer(7424);
            queueLayer(7425);
            stateMachine.push(10758);
        }
        if(code == 10759)
        {
            if(state[19] == 17)
            {
                soundRequest = 272;
                stateMachine.push(10762);
                return;
            }
            if(state[19] == 16)
                flags[120] = 160;
            flags[120] -= 20;
            if(flags[120] <= 160)
            {
                flags[119] = 3;
                flags[120] = 160;
                queueLayer(7424);
                queueLayer(7426);
                queueLayer(7425);
                stateMachine.push(10760);
                applyDelay(100);
                return;
            }
            queueLayer(7424);
            queueLayer(7426);
            queueLayer(7425);
            stateMachine.push(10759);
        }
        if(code == 10760)
        {
            flags[122] = 11;
            flags[123] = 12;
            setHint(hintPages[flags[122] * 2]);
            stateMachine.push(10761);
            queueLayer(7424);
            queueLayer(7426);
            queueLayer(7425);
            queueLayer(5381);
        }
        if(code == 10761)
        {
            if(state[19] == 17)
            {
                soundRequest = 272;
                stateMachine.push(10762);
                return;
            }
            if(state[19] == 16 || state[19] == 15 || (state[20] & 0x400) == 1024)
            {
                flags[122]++;
                if(flags[122] >= flags[123])
                {
                    stateMachine.push(10762);
                    return;
                }
                setHint(hintPages[flags[122] * 2]);
            }
            queueLayer(7424);
            queueLayer(7426);
            queueLayer(7425);
            queueLayer(5381);
            stateMachine.push(10761);
        }
        if(code == 10762)
        {
            setSoftKeys(UNSET, UNSET);
        }
    }
    public void drawStatusScreen(Graphics graphics, int stateCode) {
        if(stateCode == 7424) {
            fillBackground(graphics, 16777215, 2);
            drawHeaderBar(graphics);
            drawFilledFrame(graphics, 3, 25, 234, 116, 16746990, 16777115);
            int rowHeight = 46;
            painter.applyColor(graphics, 16544788);

            // draw three solid rows
            for(int i = 0; i < 3; i++) {
                fillRect(graphics, 20, 38 + i * rowHeight, 184, 3, 1, 20);
            }

            for(int i = 0; i < 2; i++) {
                int emptyGauge = 0;
                int battleType = flags[115 + i];

                // A positive state[111+type] marks the gauge empty: bar width 0, other colours and
                // labels[80] drawn over it. Type 9 skips this check.
                if(battleType != 9 && state[STATE_ANGER + battleType] > 0) {
                    emptyGauge = 1;
                }

                if(battleType != 9) {
                    int imageIndex = battleType;
                    // Types 6 and above share images[16].
                    if(imageIndex >= 6) {
                        imageIndex = 5;
                    }

                    drawImage(graphics, images[11 + imageIndex], 20, 46 + i * rowHeight, 1, 20);
                }

                // type 9 has no image: draw an empty box instead
                if(battleType == 9) {
                    painter.applyColor(graphics, 8629);
                    fillRect(graphics, 20, 46 + i * rowHeight, 32, 32, 1, 20);
                    // From here type 9 reads its label at 343+8, the same as type 8.
                    battleType--;
                }

                // gauge outline and background colors
                int color = 7169613;
                int backColor = 1980591;
                if(emptyGauge != 0) {
                    color = 0;
                    backColor = 5000011;
                }

                painter.applyColor(graphics, 0);
                drawLabel(graphics, this.labels[343 + battleType], 64, 52 + i * rowHeight, 1, 6);
                int x = 64;
                int y = 68 + i * rowHeight;
                int width = 104;
                int height = 10;
                painter.applyColor(graphics, color);
                // Two overlapping boxes, one a pixel narrower and one a pixel shorter, give the
                // outline cut corners.
                fillRect(graphics, x + 1, y, width - 2, height, 1, 20);
                fillRect(graphics, x, y + 1, width, height - 2, 1, 20);
                // An inset of 2 on each side puts a 100x6 bar inside the 104x10 outline.
                x += 2;
                y += 2;
                width -= 4;
                height -= 4;
                painter.applyColor(graphics, backColor);
                fillRect(graphics, x, y, width, height, 1, 20);
                painter.applyColor(graphics, 4127433);
                if(battleType == 0) {
                    painter.applyColor(graphics, 16744095);
                }

                int barWidth;
                if(emptyGauge != 0) {
                    barWidth = 0;
                } else {
                    // Bar widths sit at every other flag, so rows 0 and 1 read flags[107] and
                    // flags[109]. A width above 100 overruns the outline.
                    barWidth = flags[107 + i * 2];
                }

                fillRect(graphics, x, y, barWidth, height, 1, 20);

                if(emptyGauge != 0) {
                    painter.applyColor(graphics, 16776192);
                    drawBorderedText(graphics, this.labels[80], 114, 68 + i * rowHeight, 1, 3, 16544788, 0);
                }
            }

            drawArrow(graphics, 220, 35, 16723326, 1, 1, 17);
            drawArrow(graphics, 220, 133, 16723326, 2, 1, 17);
            painter.applyColor(graphics, 16723326);
            fillRect(graphics, 220, 46, 10, 82, 1, 17);
            fillRect(graphics, 220, 47, 12, 80, 1, 17);
            int cursorHeight = 26;
            // The cursor moves 26 px per index, starting at y 48.
            int cursorY = 48 + flags[117] * cursorHeight;
            painter.applyColor(graphics, 16746990);
            fillRect(graphics, 220, cursorY, 8, cursorHeight, 1, 17);
            fillRect(graphics, 220, cursorY + 1, 10, cursorHeight - 2, 1, 17);

            int buttonX = 102;
            int buttonY = 154;
            int buttonWidth = this.state[21];
            int buttonHeight = this.state[22];
            painter.applyColor(graphics, 7169613);
            fillRect(graphics, buttonX - 30, buttonY - 2, buttonWidth - 6, buttonHeight, 1, 6);
            painter.applyColor(graphics, 16744095);
            fillRect(graphics, buttonX - 28, buttonY - 2, buttonWidth - 10, buttonHeight - 4, 1, 6);
            int labelX = buttonX + this.state[21];
            painter.applyColor(graphics, 0);
            drawLabel(graphics, this.labels[81], labelX - 36, buttonY - 2, 1, 6);
            // The second button's position follows the width of its own label plus half of
            // state[21].
            int secondX = labelX + (painter.textWidth(this.labels[82]) + this.state[21] / 2);
            painter.applyColor(graphics, 7169613);
            fillRect(graphics, secondX - 42, buttonY - 2, buttonWidth - 6, buttonHeight, 1, 6);
            painter.applyColor(graphics, 4127433);
            fillRect(graphics, secondX - 40, buttonY - 2, buttonWidth - 10, buttonHeight - 4, 1, 6);
            int secondLabelX = secondX + this.state[21];
            painter.applyColor(graphics, 0);
            drawLabel(graphics, this.labels[82], secondLabelX - 48, buttonY - 2, 1, 6);
        }

        if(stateCode == 7425) {
            drawTextBox(graphics, 3, 168, 234, 70);
            // hintPages is read in pairs. The odd entry of pair flags[122] is the first of three
            // consecutive labels.
            int firstLine = hintPages[flags[122] * 2 + 1];
            painter.applyColor(graphics, 16777215);

            for(int i = 0; i < 3; ++i) {
                drawLine(graphics, labels[firstLine + i], i, 16777215);
            }
        }

        if(stateCode == 7426) {
            drawImage(graphics, lookupImage(state[65], 1), flags[120], 168, 1, 33);
        }

    }

    public void runStartState(int stage) {
        if(stage == 11264) {
            this.releaseResources();
            this.stateMachine.push(11265);
            this.setSoftKeys(UNSET, UNSET);
            this.startFade(0, 1, 16, 6);
        }

        if(stage == 11265) {
            // Input 16 moves on. Any other input pushes the 7936 paint event and re-pushes this
            // stage, so the sequence waits here until then.
            if(this.state[19] == 16) {
                this.soundRequest = 271;
                this.stateMachine.push(11266);
            } else {
                this.queueLayer(7936);
                this.stateMachine.push(11265);
            }
        }

        if(stage == 11266) {
            this.stateMachine.push(8961);
            this.startWipe(1, 16777215, 2);
            if(this.state[88] == 1) {
                this.setSoftKeys(5, UNSET);
            } else {
                this.setSoftKeys(UNSET, UNSET);
            }

            this.state[53] = -1;
        }

    }

    public void paintTrialEnd(Graphics graphics, int stateCode) {
        if(stateCode == 7936) {
            this.painter.applyColor(graphics, 5963811);
            // appParams[7] must be non-null because equals is called on it. "0" shows the image,
            // and any other value shows text.
            if(this.appParams[7].equals("0")) {
                drawImage(graphics, this.loadImage(2, 7), 0, 40, 1, 20);
            } else {
                this.drawLabel(graphics, "fin", 120, 120, 1, 3);
                this.drawLabel(graphics, "体験版はここまで！", 120, 140, 1, 3);
            }
        }

    }

    /**
     * Returns index+1 when bit 'bit' of state[base+index] is set, otherwise 0. Example: index 2
     * with the bit set returns 3, and with it clear returns 0.
     */
    public int nextBitIndex(int index, int bit, int base) {
        if((this.state[base + index] & 1 << bit) != 1 << bit) {
            index = -1;
        }

        ++index;
        return index;
    }

    private void runScrollScene(int stage) {
        if(stage == 12032) {
            // flags[166] is the fade progress, flags[167] the slide position within a page
            // (0..480), flags[168] the page and flags[169] the page count.
            this.flags[167] = 0;
            this.flags[166] = 0;
            this.flags[168] = 0;
            this.flags[169] = 18;
            this.setSoftKeys(6, UNSET);
            this.stateMachine.push(12033);
            this.startWipe(1, 0, 2);
        }

        if(stage == 12033) {
            // Steps of 10 reach 240 after 24 ticks.
            this.flags[166] += 10;
            if(this.flags[166] >= 240) {
                this.flags[167] = 0;
                this.flags[168] = 0;
                this.stateMachine.push(12034);
            } else {
                this.queueLayer(8704);
                this.stateMachine.push(12033);
            }
        }

        if(stage == 12034) {
            if(this.state[19] == 17) {
                this.soundRequest = 271;
                this.stateMachine.push(12035);
            } else {
                // The 65536 bit skips ahead: before the midpoint it jumps to 240, where the text
                // is centred, and after it to the end of the page. The +10 below still applies, so
                // 480 becomes 490 and the next page starts at once.
                if((this.state[20] & 65536) == 65536) {
                    if(this.flags[167] > 240) {
                        this.flags[167] = 480;
                    } else {
                        this.flags[167] = 240;
                    }
                }

                this.flags[167] += 10;
                // Each page lasts 48 ticks at 10 per tick. After flags[169] pages, 18 here, the
                // scene ends.
                if(this.flags[167] >= 480) {
                    this.flags[167] = 0;
                    ++this.flags[168];
                    if(this.flags[168] >= this.flags[169]) {
                        this.stateMachine.push(12035);
                        return;
                    }
                }

                this.queueLayer(8704);
                this.stateMachine.push(12034);
            }
        }

        if(stage == 12035) {
            this.stateMachine.push(8961);
            this.startWipe(1, 16777215, 2);
            if(this.state[88] == 1) {
                this.setSoftKeys(5, UNSET);
            } else {
                this.setSoftKeys(UNSET, UNSET);
            }
        }

    }

    private void paintScroll(Graphics graphics, int stateCode) {
        if(stateCode == 8704) {
            this.setTextStyle(graphics, 12, 16);
            this.fillBackground(graphics, 0, 2);
            this.ensureImages(this.state[166], 1);
            this.drawImage(graphics, this.sceneImages[this.state[166]], 12, 7, 1, 20);
            int lineHeight = this.state[22] + 4;
            // Centres five lines on y=200. Example: state[22]=12 gives lineHeight 16 and top 160.
            int top = 200 - lineHeight * 5 / 2;
            // Each page uses five consecutive labels, starting at 252.
            int firstLine = 252 + this.flags[168] * 5;
            this.painter.applyColor(graphics, 0xFFFFFF);
            // Below 240 the first line slides in from the left and the others from the right, both
            // reaching x=120 at 240. At 0 the first line sits at -120 and the rest at 360. Past
            // 240 both stay at 120.
            int headX = this.flags[167] - 240;
            int bodyX = 240 - this.flags[167];
            if(this.flags[167] > 240) {
                headX = 0;
                bodyX = 0;
            }

            headX += 120;
            bodyX += 120;
            this.drawLabel(graphics, this.labels[firstLine + 0], headX, top, 1, 3);
            int lineY = top + lineHeight;

            for(int line = 1; line < 5; line++) {
                this.drawLabel(graphics, this.labels[firstLine + line], bodyX, lineY, 1, 3);
                lineY += lineHeight;
            }

            // A black cover over the top shrinks as flags[166] grows, and it is gone once
            // flags[166] reaches 240.
            if(this.flags[166] < 240) {
                int coverHeight = 240 - this.flags[166];
                this.painter.applyColor(graphics, 0);
                this.fillRect(graphics, 0, 0, 240, coverHeight, 1, 20);
            }
        }

    }

    public void handleMail(int stateCode) {
        switch(stateCode) {
            case 11520:
                this.clearFlags(127, 163);
                this.stateMachine.push(11521);
                this.setSoftKeys(5, UNSET);
                break;
            case 11521:
            {
                this.updateSlots();
                this.countActiveSlots();
                this.clearMailTexts();
                this.loadMailTexts();
                this.flags[134] = this.mailCount;
                this.flags[135] = 0;
                // With no active slots, this goes to 11535, which shows only the empty state and
                // waits for input 16 or 17.
                if(this.mailCount == 0) {
                    this.stateMachine.push(11535);
                    break;
                }
                this.queueLayer(PAGE_BACKGROUND);
                this.queueLayer(PAGE_INBOX);
                this.stateMachine.push(11523);
                break;
            }
            case 11523:
                if(this.state[19] == 17) {
                    this.soundRequest = 271;
                    this.stateMachine.push(11536);
                    break;
                }
                if(this.state[19] == 16) {
                    this.soundRequest = 272;
                    this.stateMachine.push(11524);
                    break;
                }
                if(this.state[19] == 12) {
                    if(this.flags[128] > 0) {
                        this.flags[128]--;
                        if(this.flags[135] > this.flags[128]) {
                            this.flags[135]--;
                        }
                    } else {
                        this.flags[128] = this.mailCount - 1;
                        // Wrapping up from the first item selects the last and scrolls so the last
                        // four rows show, with 4 as the visible row count. Example: 6 items give
                        // selection 5 and top row 2. Fewer than 4 items keep the top at 0.
                        this.flags[135] = this.mailCount - 4;
                        if(this.flags[135] < 0) {
                            this.flags[135] = 0;
                        }
                    }
                    this.soundRequest = 276;
                    this.queueLayer(PAGE_BACKGROUND);
                    this.queueLayer(PAGE_INBOX);
                }
                if(this.state[19] == 15) {
                    if(this.flags[128] < this.mailCount - 1) {
                        this.flags[128]++;
                        // Scrolls down once the selection reaches the row just below the four
                        // visible ones.
                        if(this.flags[135] + 4 <= this.flags[128]) {
                            this.flags[135]++;
                        }
                    } else {
                        this.flags[128] = 0;
                        this.flags[135] = 0;
                    }
                    this.soundRequest = 276;
                    this.queueLayer(PAGE_BACKGROUND);
                    this.queueLayer(PAGE_INBOX);
                }
                this.stateMachine.push(11523);
                break;
            case 11524:
            {
                // mailSlots holds three ints per slot, so its 30 entries allow 10 slots and
                // flags[128] must stay below 10. Status 1 becomes 2 when the slot is opened, and
                // 11534 sets 3 after a reply.
                if(this.mailSlots[3 * this.flags[128] + 0] == 1) {
                    this.mailSlots[3 * this.flags[128] + 0] = 2;
                }
                this.flags[140] = this.mailSlots[3 * this.flags[128] + 1];
                int entry = this.flags[140];
                // Column 4 of the entry row picks the senderStates row updated in 11534, and senderStates has 9
                // rows. Column 22 is read as a line count.
                this.flags[141] = this.mailParams[entry][4];
                this.flags[138] = 0;
                this.flags[139] = this.mailParams[entry][22];
                this.flags[137] = 0;
                // With 7 lines visible, flags[136] is the highest scroll offset, and short texts
                // clamp it to 0.
                this.flags[136] = this.mailParams[entry][22] - 7;
                if(this.flags[136] < 0) {
                    this.flags[136] = 0;
                }
                this.flags[162] = 0;
                // A reply is offered only when the slot's status is not 3 and the entry's first
                // field is not 1. flags[162] gates input 18 in 11525.
                if(this.mailSlots[3 * this.flags[128] + 0] != 3 && this.mailParams[this.flags[140]][0] != 1) {
                    this.flags[162] = 1;
                    this.setSoftKeys(5, 7);
                }
                this.stateMachine.push(11525);
                break;
            }
            case 11525:
                if(this.state[19] != 17 && this.state[19] != 16) {
                    if(this.state[19] == 18 && this.flags[162] == 1) {
                        this.soundRequest = 271;
                        this.setSoftKeys(5, UNSET);
                        // The confirmation starts on option 1, which in 11526 returns to the
                        // message instead of composing.
                        this.flags[131] = 1;
                        this.stateMachine.push(11526);
                        break;
                    }
                    if(this.state[19] == 12 && this.flags[138] > 0) {
                        this.flags[138]--;
                        this.flags[137] = this.flags[138];
                        this.soundRequest = 276;
                    }
                    if(this.state[19] == 15 && this.flags[138] < this.flags[136]) {
                        this.flags[138]++;
                        this.flags[137] = this.flags[138];
                        this.soundRequest = 276;
                    }
                    this.stateMachine.push(11525);
                    this.queueLayer(PAGE_BACKGROUND);
                    this.queueLayer(PAGE_MAIL_BODY);
                    break;
                }
                this.setSoftKeys(5, UNSET);
                this.soundRequest = 271;
                this.queueLayer(PAGE_BACKGROUND);
                this.queueLayer(PAGE_INBOX);
                this.stateMachine.push(11523);
                break;
            case 11526:
                if(this.state[19] == 17) {
                    this.stateMachine.push(11524);
                    this.soundRequest = 271;
                    break;
                }
                if(this.state[19] == 13 || this.state[19] == 14) {
                    // Incrementing and then taking mod 2 toggles between 0 and 1.
                    this.flags[131]++;
                    this.flags[131] %= 2;
                    this.soundRequest = 276;
                }
                if(this.state[19] == 16) {
                    this.soundRequest = 272;
                    if(this.flags[131] == 0) {
                        this.stateMachine.push(11527);
                        break;
                    }
                    this.stateMachine.push(11524);
                    break;
                }
                this.stateMachine.push(11526);
                this.queueLayer(PAGE_BACKGROUND);
                this.queueLayer(PAGE_MAIL_BODY);
                this.queueLayer(PAGE_REPLY_CONFIRM);
                break;
            case 11527:
            {
                this.flags[129] = 0;
                this.flags[130] = 0;
                this.flags[142] = 0;
                this.flags[143] = 1;
                this.flags[144] = 2;
                int entry = this.flags[140];
                for(int i = 0; i < 15; i++) {
                    this.flags[145 + i] = -1;
                }
                for(int i = 0; i < 5; i++) {
                    int value = this.mailParams[entry][11 + i * 2];
                    this.flags[145 + i] = value - 3;
                }
                // fill the free slots with the lowest values not used yet
                int candidate = 0;
                // Fills every negative slot with the smallest non-negative value not already in
                // the list. When a candidate is taken, i steps back so the same slot retries with
                // the next candidate, and the loop ends because the candidate grows on every pass.
                // Example: entry values 3, 4, 7, 9, 12 store 0, 1, 4, 6, 9, so the ten free slots
                // get 2, 3, 5, 7, 8, 10, 11, 12, 13, 14.
                for(int i = 0; i < 15; i++) {
                    if(this.flags[145 + i] < 0) {
                        int used = 0;
                        for(int j = 0; j < 15; j++) {
                            if(candidate == this.flags[145 + j]) {
                                used = 1;
                                break;
                            }
                        }
                        if(used != 0) {
                            i--;
                        } else {
                            this.flags[145 + i] = candidate;
                        }
                        candidate++;
                    }
                }
                // randomly swap in higher values, keeping the entry's own values
                for(int i = 0; i < 15; i++) {
                    int pick = GameState.nextRandom(this.mailWordCount - 3);
                    if(pick >= 15) {
                        int found = 0;
                        for(int j = 0; j < 5; j++) {
                            if(this.flags[145 + i] == this.mailParams[entry][11 + j * 2] - 3) {
                                found = 1;
                            }
                        }
                        if(found == 0) {
                            for(int j = 0; j < 15; j++) {
                                if(this.flags[145 + j] == pick) {
                                    found = 1;
                                }
                            }
                            if(found == 0) {
                                this.flags[145 + i] = pick;
                            }
                        }
                    }
                }
                // sort ascending
                for(int i = 0; i < 14; i++) {
                    for(int j = i + 1; j < 15; j++) {
                        if(this.flags[145 + i] > this.flags[145 + j]) {
                            int swap = this.flags[145 + i];
                            this.flags[145 + i] = this.flags[145 + j];
                            this.flags[145 + j] = swap;
                        }
                    }
                }
                this.stateMachine.push(11528);
                break;
            }
            case 11528:
                if(this.state[19] == 17) {
                    this.soundRequest = 271;
                    this.stateMachine.push(11524);
                    break;
                }
                if(this.state[19] == 16) {
                    this.soundRequest = 272;
                    this.stateMachine.push(11529);
                    break;
                }
                if(this.state[19] == 12) {
                    // Adding 2 mod 3 steps back one of three choices, so 0 goes to 2.
                    this.flags[129] += 2;
                    this.flags[129] %= 3;
                    this.soundRequest = 276;
                }
                if(this.state[19] == 15) {
                    this.flags[129]++;
                    this.flags[129] %= 3;
                    this.soundRequest = 276;
                }
                this.stateMachine.push(11528);
                this.queueLayer(PAGE_BACKGROUND);
                this.queueLayer(PAGE_REPLY_TONE);
                break;
            case 11529:
                if(this.state[19] == 17) {
                    this.soundRequest = 271;
                    this.stateMachine.push(11528);
                    break;
                }
                if(this.state[19] == 16) {
                    this.soundRequest = 272;
                    this.stateMachine.push(11530);
                    break;
                }
                if(this.state[19] == 12) {
                    // The 15 choices form 5 rows of 3. Adding 12 or 3 mod 15 moves up or down a
                    // row, and adding 14 or 1 moves left or right, wrapping at the edges. Example:
                    // up from 1 gives 13.
                    this.flags[130] += 12;
                    this.flags[130] %= 15;
                    this.soundRequest = 276;
                }
                if(this.state[19] == 15) {
                    this.flags[130] += 3;
                    this.flags[130] %= 15;
                    this.soundRequest = 276;
                }
                if(this.state[19] == 13) {
                    this.flags[130] += 14;
                    this.flags[130] %= 15;
                    this.soundRequest = 276;
                }
                if(this.state[19] == 14) {
                    this.flags[130]++;
                    this.flags[130] %= 15;
                    this.soundRequest = 276;
                }
                this.stateMachine.push(11529);
                this.queueLayer(PAGE_BACKGROUND);
                this.queueLayer(PAGE_REPLY_TOPIC);
                break;
            case 11530:
                if(this.state[19] == 17) {
                    this.soundRequest = 271;
                    this.stateMachine.push(11529);
                    break;
                }
                if(this.state[19] == 16) {
                    this.soundRequest = 272;
                    this.flags[131] = 1;
                    this.stateMachine.push(11531);
                    break;
                }
                this.stateMachine.push(11530);
                this.queueLayer(PAGE_BACKGROUND);
                this.queueLayer(PAGE_REPLY_PREVIEW);
                break;
            case 11531:
                if(this.state[19] == 17) {
                    this.soundRequest = 271;
                    this.stateMachine.push(11530);
                    break;
                }
                if(this.state[19] == 13 || this.state[19] == 14) {
                    this.flags[131]++;
                    this.flags[131] %= 2;
                    this.soundRequest = 276;
                }
                if(this.state[19] == 16) {
                    this.soundRequest = 272;
                    if(this.flags[131] == 0) {
                        this.setSoftKeys(UNSET, UNSET);
                        this.stateMachine.push(11534);
                        break;
                    }
                    this.stateMachine.push(11528);
                    break;
                }
                this.stateMachine.push(11531);
                this.queueLayer(PAGE_BACKGROUND);
                this.queueLayer(PAGE_REPLY_PREVIEW);
                this.queueLayer(PAGE_SEND_CONFIRM);
                break;
            case 11532:
                this.counters[8]++;
                // Masking keeps the counter within 0..255.
                this.counters[8] &= 0xff;
                if(this.state[19] == 16) {
                    this.soundRequest = 272;
                    this.stateMachine.push(11533);
                    // flags[139] is reset here to count presses in 11533.
                    this.flags[139] = 0;
                    int animation = 0;
                    if(this.flags[138] > 3) {
                        animation = 1;
                    }
                    this.setAnimation(animation, 1);
                    this.setHint(7);
                    break;
                }
                this.stateMachine.push(11532);
                this.queueLayer(PAGE_BACKGROUND);
                this.queueLayer(PAGE_REPLY_PREVIEW);
                this.queueLayer(PAGE_REPLY_SENT);
                break;
            case 11533:
                this.counters[8]++;
                this.counters[8] &= 0xff;
                if(this.flags[173] != 0) {
                    this.advanceAnimation();
                }
                // Two presses of 16 or 15 advance flags[139], and the third returns to the list.
                if(this.flags[139] < 2) {
                    if(this.state[19] == 16 || this.state[19] == 15) {
                        this.flags[139]++;
                    }
                } else if(this.state[19] == 16 || this.state[19] == 15) {
                    this.soundRequest = 272;
                    this.queueLayer(PAGE_BACKGROUND);
                    this.queueLayer(PAGE_INBOX);
                    this.setSoftKeys(5, UNSET);
                    this.stateMachine.push(11523);
                    this.setHint(9);
                    break;
                }
                this.stateMachine.push(11533);
                this.queueLayer(PAGE_BACKGROUND);
                this.queueLayer(PAGE_REPLY_PREVIEW);
                this.queueLayer(PAGE_REPLY_SENT);
                this.queueLayer(PAGE_REPLY_RESULT);
                this.queueLayer(5381);
                break;
            case 11534:
            {
                int delta = 0;
                this.mailSlots[3 * this.flags[128] + 0] = 3;
                int entry = this.flags[140];
                for(int i = 0; i < 5; i++) {
                    int value = this.mailParams[entry][11 + i * 2];
                    // flags[142..144] hold 0, 1 and 2 and are matched against the raw entry
                    // values, while the 15-item list holds values minus 3 and is matched against
                    // value minus 3. Each match subtracts the weight stored right after the value.
                    if(this.flags[142 + this.flags[129]] == value) {
                        delta -= this.mailParams[entry][12 + i * 2];
                    }
                    int shifted = this.mailParams[entry][11 + i * 2] - 3;
                    if(this.flags[145 + this.flags[130]] == shifted) {
                        delta -= this.mailParams[entry][12 + i * 2];
                    }
                }
                this.senderStates[this.flags[141]][0] = 1;
                this.senderStates[this.flags[141]][3] = this.state[60];
                // Clamping to -3..3 keeps delta+3 within 0..6 for offsets. Example: two
                // matches weighing 2 each give -4, which is clamped to -3 and reads index 0.
                if(delta < -3) {
                    delta = -3;
                }
                if(delta > 3) {
                    delta = 3;
                }
                this.senderStates[this.flags[141]][4] += delta;
                delta += 3;
                // flags[138] is reused as the result index 0..6. 11532 picks animation 1 when it
                // is above 3, that is, when delta was positive.
                this.flags[138] = delta;
                this.adjustValue(this.flags[141], Tables.offsets[delta], 0);
                this.stateMachine.push(11532);
                break;
            }
            case 11535:
                if(this.state[19] != 16 && this.state[19] != 17) {
                    this.stateMachine.push(11535);
                    this.queueLayer(PAGE_BACKGROUND);
                    this.queueLayer(PAGE_INBOX);
                    this.queueLayer(8201);
                    break;
                }
                this.soundRequest = 271;
                this.stateMachine.push(11536);
                break;
            case 11536:
            {
                // The slots are recounted before the menu closes.
                this.countActiveSlots();
                this.closeMenu();
                this.stateMachine.push(GS_MENU_RETURN);
                break;
            }
            default:
                break;
        }

    }
	private static final int PAGE_BACKGROUND = 8192;
	private static final int PAGE_INBOX = 8193;
	private static final int PAGE_MAIL_BODY = 8194;
	private static final int PAGE_REPLY_CONFIRM = 8195;
	private static final int PAGE_REPLY_TONE = 8196;
	private static final int PAGE_REPLY_TOPIC = 8197;
	private static final int PAGE_REPLY_PREVIEW = 8198;
	private static final int PAGE_SEND_CONFIRM = 8199;
	private static final int PAGE_REPLY_SENT = 8200;
	private static final int PAGE_REPLY_RESULT = 8202;
	public static final int GALLERY_CATEGORIES = 6401;
	public static final int GALLERY_EVENTS = 6402;
	public static final int GALLERY_SETTINGS = 6403;

	public void paintMailPage(Graphics graphics, int page) {
		switch (page) {
		case PAGE_BACKGROUND:
			this.fillBackground(graphics, 16777215, 2);
			this.painter.applyColor(graphics, 5343487);
			this.fillRect(graphics, 0, 0, 240, 23, 1, 20);
			this.painter.applyColor(graphics, 16744703);
			this.fillRect(graphics, 0, 2, 240, 19, 1, 20);
			this.drawFilledFrame(graphics, 3, 24, 236, 141, 16746990, 16777115);
			this.drawTextBox(graphics, 3, 173, 234, 70);
			break;
		case PAGE_MAIL_BODY: {
			this.painter.applyColor(graphics, 5963811);
			this.drawLabel(graphics, this.labels[112], 2, 14, 1, 6);
			int left = 30;
			int top = 45;
			int lineHeight = this.state[22] - 3;
			this.painter.applyColor(graphics, 5963811);
			int line = 0;
			// Shows at most 7 lines, starting at offset flags[138] and stopping at flags[139].
			// Each mail owns 15 consecutive mailTexts entries starting at mail*15, so flags[139]
			// above 15 would read into the next mail.
			for (;line + this.flags[138] < this.flags[139] && line < 7; ++line) {
				this.drawLabel(graphics, this.mailTexts[this.flags[128] * 15 + line + this.flags[138]], left - 24, top + lineHeight * line - 4, 1, 6);
			}
			this.drawArrow(graphics, 228, 35, 16723326, 1, 1, 17);
			this.drawArrow(graphics, 228, 133, 16723326, 2, 1, 17);
			this.painter.applyColor(graphics, 16723326);
			this.fillRect(graphics, 228, 46, 10, 82, 1, 17);
			this.fillRect(graphics, 228, 47, 12, 80, 1, 17);
			// scroll bar thumb, scaled in hundredths of a pixel
			int thumbScale = 1108;
			if (this.flags[136] > 0) {
				// The track is 78 px, written as 7800 in hundredths. Example: flags[136] = 3 gives
				// scale 780, a thumb 7*780/100 = 54 px tall, moving 7.8 px per step of flags[137].
				thumbScale = 7800 / (7 + this.flags[136]);
			}
			int thumbY = 48 + this.flags[137] * thumbScale / 100;
			int thumbHeight = 7 * thumbScale / 100;
			this.painter.applyColor(graphics, 16746990);
			this.fillRect(graphics, 228, thumbY, 8, thumbHeight, 1, 17);
			this.fillRect(graphics, 228, thumbY + 1, 10, thumbHeight - 2, 1, 17);
			break;
		}
		case PAGE_INBOX: {
			this.painter.applyColor(graphics, 5963811);
			this.drawLabel(graphics, this.labels[111], 6, 14, 1, 6);
			this.painter.applyColor(graphics, 16544788);
			int divider = 0;
			for (;divider < 5; ++divider) {
				this.fillRect(graphics, 21, 37 + 25 * divider, 186, 2, 1, 20);
			}
			int row = 0;
			for (;row < 4; ++row) {
				int mail = this.flags[135] + row;
				if (mail < this.mailCount) {
					this.painter.applyColor(graphics, 5963811);
					// Entry mail*15 is a mail's first line and is used as its title in the list.
					this.drawLabel(graphics, this.mailTexts[mail * 15], 30, 53 + 25 * row + 2, 1, 6);
					if (mail == this.flags[128]) {
						this.drawArrow(graphics, 14, 53 + 25 * row, 16723326, 3, 1, 6);
					}
					// mailSlots uses 3 ints per mail, with slot 0 as the read state. State 1
					// draws "NEW!" and state 3 draws the other marker. At 30 ints, it holds 10
					// mails.
					int mailState = this.mailSlots[3 * mail + 0];
					if (mailState == 1) {
						this.painter.applyColor(graphics, 16723326);
						this.drawLabel(graphics, "NEW!", 169, 53 + 25 * row, 1, 6);
					}
					if (mailState == 3) {
						this.painter.applyColor(graphics, 16723326);
						this.drawLabel(graphics, "\u5df2\u7d93", 169, 53 + 25 * row, 1, 6);
					}
				}
			}
			this.drawArrow(graphics, 226, 35, 16723326, 1, 1, 17);
			this.drawArrow(graphics, 226, 133, 16723326, 2, 1, 17);
			this.painter.applyColor(graphics, 16723326);
			this.fillRect(graphics, 226, 46, 10, 82, 1, 17);
			this.fillRect(graphics, 226, 47, 12, 80, 1, 17);
			// scroll bar thumb, scaled in hundredths of a pixel
			int thumbScale = 1950;
			if (this.mailCount > 4) {
				// With more than 4 mails the thumb shrinks in proportion. Example: 10 mails give
				// scale 780, a thumb 31 px tall, moving 7.8 px per row of offset. With 4 or fewer,
				// 1950 = 7800/4 fills the whole 78 px track.
				thumbScale = 7800 / this.mailCount;
			}
			int thumbY = 48 + this.flags[135] * thumbScale / 100;
			int thumbHeight = 4 * thumbScale / 100;
			this.painter.applyColor(graphics, 16746990);
			this.fillRect(graphics, 226, thumbY, 8, thumbHeight, 1, 17);
			this.fillRect(graphics, 226, thumbY + 1, 10, thumbHeight - 2, 1, 17);
			break;
		}
		case PAGE_REPLY_CONFIRM: {
			int lineHeight = this.state[22];
			int textHeight = lineHeight * 5;
			int boxHeight = textHeight + 8;
			int boxWidth = this.painter.textWidth(this.labels[115]) + 8;
			// The dialog is centred in the 240-wide screen and in the upper 210 px, lifted by 4.
			// Example: lineHeight 16 gives boxHeight 88 and boxY = (210-92)/2-4 = 55.
			int boxX = (240 - boxWidth) / 2;
			int boxY = (210 - (boxHeight + 4)) / 2 - 4;
			this.drawFilledFrame(graphics, boxX, boxY, boxWidth + 4, boxHeight + 4, 16746990, 16777215);
			int titleY = boxY + lineHeight;
			this.painter.applyColor(graphics, 5963811);
			this.drawLabel(graphics, this.labels[115], 120, titleY, 1, 17);
			int choiceY = titleY + lineHeight * 2;
			int choiceInset = 40;
			// flags[131] picks the highlighted choice: 0 highlights labels[163], any other value
			// highlights labels[164].
			if (this.flags[131] == 0) {
				this.drawStyledText(graphics, this.labels[163], boxX + choiceInset, choiceY + 2, 0, 16764125, 1, 17);
				this.painter.applyColor(graphics, 5963811);
				this.drawLabel(graphics, this.labels[164], boxX + boxWidth - choiceInset, choiceY + 2, 1, 17);
			} else {
				this.painter.applyColor(graphics, 5963811);
				this.drawLabel(graphics, this.labels[163], boxX + choiceInset, choiceY + 2, 1, 17);
				this.drawStyledText(graphics, this.labels[164], boxX + boxWidth - choiceInset, choiceY + 2, 0, 16764125, 1, 17);
			}
			break;
		}
		case PAGE_REPLY_TONE: {
			this.painter.applyColor(graphics, 5963811);
			this.drawLabel(graphics, this.labels[113], 6, 13, 1, 6);
			int rowWidth = this.state[21] * 13;
			int rowHeight = this.state[22] + 2;
			int left = 15;
			int top = 41 + rowHeight;
			this.painter.applyColor(graphics, 5583616);
			this.drawLabel(graphics, this.labels[119], left, top, 1, 6);
			int itemX = left + this.state[21];
			int itemY = top + rowHeight;
			int item = 0;
			for (;item < 3; ++item) {
				if (this.flags[129] == item) {
					this.painter.applyColor(graphics, 60928);
					this.fillRect(graphics, itemX - 10, itemY, rowWidth - 30, rowHeight, 1, 6);
				}
				this.painter.applyColor(graphics, 5583616);
				// flags[142..144] hold indices into mailWords for the three rows; flags[129] is
				// the highlighted row.
				this.drawLabel(graphics, this.labels[121 + item] + this.mailWords[this.flags[142 + item]], itemX, itemY, 1, 6);
				itemY += rowHeight;
			}
			break;
		}
		case PAGE_REPLY_TOPIC: {
			this.painter.applyColor(graphics, 5963811);
			this.drawLabel(graphics, this.labels[113], 6, 13, 1, 6);
			int rowHeight = this.state[22];
			int left = 15;
			int top = 41 + rowHeight;
			this.painter.applyColor(graphics, 5583616);
			this.drawLabel(graphics, this.labels[120], left, top - 18, 1, 6);
			int cellWidth = this.state[21] * 6 - 30;
			int gridX = 120 - 3 * cellWidth / 2;
			int gridY = top + rowHeight;
			int cell = 0;
			for (;cell < 15; ++cell) {
				// 15 cells in 3 columns by 5 rows, centred on x = 120. Example: cell 7 is column
				// 1, row 2.
				int cellX = gridX + cell % 3 * cellWidth;
				int cellY = gridY + cell / 3 * rowHeight;
				int centerX = cellX + cellWidth / 2;
				if (this.flags[130] == cell) {
					this.painter.applyColor(graphics, 60928);
					this.fillRect(graphics, centerX + 2, cellY - 22, cellWidth - 3, rowHeight, 1, 3);
				}
				this.painter.applyColor(graphics, 5583616);
				// The +3 skips the first three mailWords, so a cell's stored value 0 maps to
				// mailWords[3].
				this.drawLabel(graphics, this.mailWords[this.flags[145 + cell] + 3], centerX, cellY - 18, 1, 3);
			}
			break;
		}
		case PAGE_REPLY_PREVIEW: {
			this.painter.applyColor(graphics, 5963811);
			this.drawLabel(graphics, this.labels[113], 6, 13, 1, 6);
			int rowHeight = this.state[22] + 2;
			int left = 15;
			int lineY = 41 + rowHeight;
			this.painter.applyColor(graphics, 5583616);
			this.drawLabel(graphics, this.labels[124] + this.mailWords[this.flags[142 + this.flags[129]]] + this.labels[125], left, lineY - 8, 1, 6);
			lineY += rowHeight * 2;
			this.painter.applyColor(graphics, 5583616);
			this.drawLabel(graphics, this.labels[126] + this.mailWords[this.flags[145 + this.flags[130]] + 3] + this.labels[127], left, lineY - 8, 1, 6);
			lineY += rowHeight * 2;
			this.painter.applyColor(graphics, 5583616);
			this.drawLabel(graphics, this.labels[128] + this.labels[343 + this.flags[141]] + this.labels[129], left, lineY - 8, 1, 6);
			break;
		}
		case PAGE_SEND_CONFIRM: {
			int lineHeight = this.state[22];
			int textHeight = lineHeight * 5;
			int boxHeight = textHeight + 8;
			int boxWidth = this.painter.textWidth(this.labels[116]) + 8;
			int boxX = (240 - boxWidth) / 2;
			int boxY = (210 - (boxHeight + 4)) / 2 - 4;
			this.drawFilledFrame(graphics, boxX, boxY, boxWidth + 4, boxHeight + 4, 16746990, 16777215);
			int titleY = boxY + lineHeight;
			this.painter.applyColor(graphics, 5963811);
			this.drawLabel(graphics, this.labels[116], 120, titleY, 1, 17);
			int choiceY = titleY + lineHeight * 2;
			int choiceInset = 40;
			if (this.flags[131] == 0) {
				this.drawStyledText(graphics, this.labels[163], boxX + choiceInset, choiceY + 2, 0, 16764125, 1, 17);
				this.painter.applyColor(graphics, 5963811);
				this.drawLabel(graphics, this.labels[164], boxX + boxWidth - choiceInset, choiceY + 2, 1, 17);
			} else {
				this.painter.applyColor(graphics, 5963811);
				this.drawLabel(graphics, this.labels[163], boxX + choiceInset, choiceY + 2, 1, 17);
				this.drawStyledText(graphics, this.labels[164], boxX + boxWidth - choiceInset, choiceY + 2, 0, 16764125, 1, 17);
			}
			break;
		}
		case PAGE_REPLY_SENT: {
			int lineHeight = this.state[22];
			int textHeight = lineHeight * 5;
			int boxHeight = textHeight + 8;
			int boxWidth = this.painter.textWidth(this.labels[115]) + 8;
			int boxX = (240 - boxWidth) / 2;
			int boxY = (210 - (boxHeight + 4)) / 2 - 4;
			this.drawFilledFrame(graphics, boxX, boxY, boxWidth + 4, boxHeight + 4, 16746990, 16777215);
			int messageY = boxY + lineHeight * 2;
			this.painter.applyColor(graphics, 5963811);
			this.drawLabel(graphics, this.labels[117], 120, messageY, 1, 17);
			break;
		}
		case 8201:
			// The empty inbox: one line in the first row of the empty list.
			this.painter.applyColor(graphics, 5963811);
			this.drawLabel(graphics, this.labels[114], 114, 55, 1, 3);
			break;
		case PAGE_REPLY_RESULT: {
			// Second-line labels start at 131 and third-line labels at 138. flags[138] at 7 or
			// more would make the second line read from the third group.
			int secondLine = 131 + this.flags[138];
			this.painter.applyColor(graphics, 16777215);
			this.drawLine(graphics, this.labels[130], 0, 16777215);
			if (this.flags[139] > 0) {
				this.drawLine(graphics, this.labels[secondLine], 1, 16777215);
				this.drawAnimFrame(graphics, 208, 164, 1, 33);
				if (this.flags[139] > 1) {
					int thirdLine = 138 + this.flags[138];
					this.drawLine(graphics, this.labels[thirdLine], 2, 16777215);
				}
			}
			break;
		}
		default:
			break;
		}
	}
	private void handleGallery(int event) {
		if (event == 9728) {
			this.flags[79] = 0;
			this.flags[81] = 0;
			this.clearOrbits();
			int orbit = 0;
			for (;orbit < 4; ++orbit) {
				this.setOrbitMotion(orbit, 2, 0, 0, 7, 14);
				this.setOrbitColors(orbit, 16771425, 14811017, 7733089);
			}
			this.setOrbit(0, 228, 18, 100, 100);
			this.setOrbit(1, 27, 41, 68, 68);
			this.setOrbit(2, 15, 217, 90, 90);
			this.setOrbit(3, 222, 230, 60, 60);
			this.flags[85] = this.getCompletionPercent();
			this.setSoftKeys(5, UNSET);
			this.stateMachine.push(9729);
			this.musicRequest = 256;
		}
		// This runs for every event, so the orbit animation keeps moving in all states.
		this.stepOrbits();
		if (event == 9729) {
			this.flags[80] = 6;
			this.stateMachine.push(9730);
		}
		if (event == 9730) {
			if (this.state[19] == 17) {
				this.soundRequest = 271;
				this.stateMachine.push(9733);
				return;
			}
			if (this.state[19] == 12) {
				// Keys 12 and 15 step by 2 only inside these ranges and by 1 elsewhere, always
				// wrapping modulo flags[80].
				if (this.flags[79] >= 2 && this.flags[79] <= 4) {
					this.flags[79] -= 2;
				} else {
					// Adding flags[80] - 1 instead of subtracting 1 keeps the value non-negative
					// before the modulo. Example: 0 with 6 categories becomes 5.
					this.flags[79] += this.flags[80] - 1;
				}
				this.flags[79] %= this.flags[80];
				this.soundRequest = 276;
			}
			if (this.state[19] == 15) {
				if (this.flags[79] >= 0 && this.flags[79] <= 2) {
					this.flags[79] += 2;
				} else {
					this.flags[79] += 1;
				}
				this.flags[79] %= this.flags[80];
				this.soundRequest = 276;
			}
			if (this.state[19] == 13) {
				this.flags[79] += this.flags[80] - 1;
				this.flags[79] %= this.flags[80];
				this.soundRequest = 276;
			}
			if (this.state[19] == 14) {
				this.flags[79] += 1;
				this.flags[79] %= this.flags[80];
				this.soundRequest = 276;
			}
			if (this.state[19] == 16) {
				this.soundRequest = 272;
				this.stateMachine.push(9731);
				return;
			}
			// While no exit key is pressed, the state re-pushes itself so selection stays active
			// on the next event. GALLERY_CATEGORIES is the mode drawGallery uses for the category view.
			this.queueLayer(GALLERY_CATEGORIES);
			this.stateMachine.push(9730);
		}
		if (event == 9731) {
			this.replayCount = 0;
			int action = 0;
			for (;action < this.actions.length; ++action) {
				// Categories are stored 1-based in value 2, while flags[79] is 0-based.
				if (this.actions[action].getValue(2) == this.flags[79] + 1) {
					// -1 marks an entry whose everSeenFlags flag is unset; the list shows it as a
					// placeholder, and confirming it does nothing. replayEntries and replayKeys hold
					// 70 slots, so at most 70 actions may match one category.
					this.replayEntries[this.replayCount] = -1;
					this.replayKeys[this.replayCount] = this.actions[action].getKey();
					if (this.everSeenFlags.isSet(this.actions[action].getValue(1))) {
						this.replayEntries[this.replayCount] = action;
					}
					// keep the list sorted by key: find the insert position, then swap the new entry down
					int insertAt = this.replayCount;
					int index = 0;
					for (;index < this.replayCount; ++index) {
						if (this.replayKeys[this.replayCount] < this.replayKeys[index]) {
							insertAt = index;
							break;
						}
					}
					int swap = insertAt;
					for (;swap < this.replayCount; ++swap) {
						int key = this.replayKeys[this.replayCount];
						this.replayKeys[this.replayCount] = this.replayKeys[swap];
						this.replayKeys[swap] = key;
						int entry = this.replayEntries[this.replayCount];
						this.replayEntries[this.replayCount] = this.replayEntries[swap];
						this.replayEntries[swap] = entry;
					}
					this.replayCount += 1;
				}
			}
			// A category with no entries goes straight back to category selection.
			if (this.replayCount == 0) {
				this.stateMachine.push(9729);
				return;
			} else {
				// flags[84] is the page count, rounded up; flags[82] is the number of rows on the
				// current page. Example: 16 entries give 3 pages, the last with 2 rows.
				this.flags[84] = this.replayCount / 7;
				if (this.replayCount % 7 != 0) {
					this.flags[84] += 1;
				}
				this.flags[81] = 0;
				this.flags[83] = 0;
				this.flags[82] = 7;
				if (this.flags[83] == this.flags[84] - 1 && this.replayCount % 7 != 0) {
					this.flags[82] = this.replayCount % 7;
				}
				this.stateMachine.push(9732);
			}
		}
		if (event == 9732) {
			if (this.state[19] == 17) {
				this.flags[81] = 0;
				this.flags[82] = 5;
				this.flags[83] = 0;
				this.flags[84] = 5;
				this.stateMachine.push(9729);
				this.soundRequest = 271;
				return;
			}
			if (this.state[19] == 12) {
				// Row movement wraps within the current page's row count, not the full list.
				this.flags[81] += this.flags[82] - 1;
				this.flags[81] %= this.flags[82];
				this.soundRequest = 276;
			}
			if (this.state[19] == 15) {
				this.flags[81] += 1;
				this.flags[81] %= this.flags[82];
				this.soundRequest = 276;
			}
			if (this.state[19] == 13) {
				// A page change resets the row to 0 and recomputes the row count, because the last
				// page may be short.
				this.flags[83] += this.flags[84] - 1;
				this.flags[83] %= this.flags[84];
				this.flags[81] = 0;
				this.flags[82] = 7;
				if (this.flags[83] == this.flags[84] - 1 && this.replayCount % 7 != 0) {
					this.flags[82] = this.replayCount % 7;
				}
				this.soundRequest = 276;
			}
			if (this.state[19] == 14) {
				this.flags[83] += 1;
				this.flags[83] %= this.flags[84];
				this.flags[81] = 0;
				this.flags[82] = 7;
				if (this.flags[83] == this.flags[84] - 1 && this.replayCount % 7 != 0) {
					this.flags[82] = this.replayCount % 7;
				}
				this.soundRequest = 276;
			}
			if (this.state[19] == 16) {
				// The selected index is the row plus page times 7, matching how drawGallery
				// lays out the list.
				this.flags[86] = this.flags[81] + this.flags[83] * 7;
				if (this.replayEntries[this.flags[86]] != -1) {
					this.stateMachine.push(9734);
					return;
				}
			}
			// GALLERY_EVENTS is the mode drawGallery uses for the entry list.
			this.queueLayer(GALLERY_EVENTS);
			this.stateMachine.push(9732);
		}
		// Empty playerNames[4] and playerNames[5] get defaults before being copied into playerNames[0] and playerNames[1].
		if (event == 9734) {
			this.dialogHistory.clear();
			int entry = this.replayEntries[this.flags[86]];
			this.state[88] = 1;
			this.state[151] = 1;
			if (this.playerNames[4] == null || this.playerNames[4].equals("")) {
				this.playerNames[4] = "4445";
			}
			if (this.playerNames[5] == null || this.playerNames[5].equals("")) {
				this.playerNames[5] = "444";
			}
			this.playerNames[0] = new String(this.playerNames[4]);
			this.playerNames[1] = new String(this.playerNames[5]);
			int category = this.actions[entry].getValue(2);
			int subIndex = this.actions[entry].getValue(3);
			this.state[179] = this.actions[entry].getValue(1);
			int lowestBit = this.findLowestBit(this.actions[entry].getValue(11), this.actions[entry].getValue(0));
			// state[62] is left unchanged when no bit is found.
			if (lowestBit >= 0) {
				this.state[62] = lowestBit;
			}
			this.selectAction(category - 1);
			this.state[71] = 0;
			this.state[27] = 1;
			this.sceneFile.setScenario(category, subIndex);
			this.sceneFile.select(this.state[36]);
			this.writeLog(this.sceneFile, 1);
			// state[86] stores 9735, the event that clears the flags set here and returns to the
			// list.
			this.state[86] = 9735;
			this.state[87] = 4096;
			this.state[85] = 9728;
			if (this.sceneFile.exists()) {
				this.writeLog(this.sceneFile, 2);
				this.stateMachine.push(1282);
				this.startWipe(1, 16777215, 2);
			} else {
				this.writeLog(this.sceneFile, 1);
				this.recoverFile(this.sceneFile, 1282);
				this.showMessage(9987, 768);
			}
		}
		// This undoes state[88] and state[151], which were set when the entry opened.
		if (event == 9735) {
			this.state[88] = 0;
			this.state[151] = 0;
			this.musicRequest = 256;
			this.setSoftKeys(5, UNSET);
			this.stateMachine.push(9732);
		}
		if (event == 9733) {
			this.stateMachine.push(2055);
			return;
		}
	}
	private void drawGallery(Graphics graphics, int layer) {
		this.setTextStyle(graphics, 12, 16);
		this.fillBackground(graphics, 16777215, 2);
		this.painter.applyColor(graphics, 16773549);
		this.fillRect(graphics, 7, 32, 226, 196, 1, 20);
		this.drawOrbits(graphics, 1);
		if (layer == GALLERY_CATEGORIES) {
			this.state[65] = 7;
			this.state[67] = 7;
			this.drawImage(graphics, this.lookupImage(this.state[65], 1), 100, 100, 1, 20);
		}
		this.fillOutside(graphics, 5, 30, 231, 201, 16777215);
		this.drawFrame(graphics, 1, 29, 238, 202, 16746990);
		this.painter.applyColor(graphics, 5343487);
		this.fillRect(graphics, 0, 0, 240, 25, 1, 20);
		this.painter.applyColor(graphics, 16744703);
		this.fillRect(graphics, 0, 3, 240, 19, 1, 20);
		if (layer == GALLERY_CATEGORIES) {
			this.painter.applyColor(graphics, 5963811);
			this.drawLabel(graphics, this.labels[99], 6, 13, 1, 6);
			int category = 0;
			for (;category < this.flags[80]; ++category) {
				int itemX = UiConstants.xPositions[category];
				int itemY = UiConstants.yPositions[category];
				if (category == this.flags[79]) {
					this.drawArrow(graphics, itemX - 8 - 7, itemY, 16723326, 3, 1, 6);
				}
				this.drawImage(graphics, this.images[11 + category], itemX + 0 - 8, itemY, 1, 6);
				this.painter.applyColor(graphics, 0);
				this.drawLabel(graphics, this.labels[102 + category], itemX + 38 - 15, itemY, 1, 6);
			}
			this.drawLabelPlate(graphics, 0, 194, 130, 16723326, 5853695);
			this.painter.applyColor(graphics, 16777215);
			this.drawLabel(graphics, this.labels[101], 45, 207, 1, 3);
			this.drawLabel(graphics, this.labels[4] + this.flags[85] + this.labels[109], 124, 207, 1, 10);
		}
		if (layer == GALLERY_EVENTS) {
			this.painter.applyColor(graphics, 5963811);
			this.drawLabel(graphics, this.labels[100], 6, 13, 1, 6);
			// The page number is shown 1-based over the page count flags[84].
			this.drawLabel(graphics, this.labels[192] + (this.flags[83] + 1) + this.labels[409] + this.flags[84] + this.labels[193], 230, 13, 1, 10);
			this.painter.applyColor(graphics, 0);
			this.drawLabel(graphics, this.labels[110], 24 - this.state[21], 46, 1, 6);
			this.drawLabel(graphics, this.labels[102 + this.flags[79]], 24, 46, 1, 6);
			this.painter.applyColor(graphics, 16544788);
			this.fillRect(graphics, 28, 58, 186, 3, 1, 20);
			this.drawImage(graphics, this.images[11 + this.flags[79]], 170, 38, 1, 20);
			int lineX = 36;
			int lineY = 76;
			int line = 0;
			for (;line < this.flags[82]; ++line) {
				// Row index matches the selection formula used when an entry is confirmed.
				int entry = this.replayEntries[line + this.flags[83] * 7];
				this.painter.applyColor(graphics, 0);
				if (entry == -1) {
					this.drawLabel(graphics, this.labels[108], lineX, lineY, 1, 6);
				} else {
					this.drawLabel(graphics, Phrases.phrases[entry], lineX, lineY, 1, 6);
				}
				if (this.flags[81] == line) {
					this.drawArrow(graphics, 18, lineY, 16723326, 3, 1, 6);
				}
				lineY += 22;
			}
		}
		if (layer == GALLERY_SETTINGS) {
			this.painter.applyColor(graphics, 5963811);
			this.drawLabel(graphics, this.labels[14], 6, 13, 1, 6);
		}
	}
	public void applyAudioState() {
		// applyState is only called while the switch is active: it is enabled before applying true
		// and disabled after applying false.
		if (this.state[33] == 1) {
			SoundSwitch.setActive(true);
			SoundSwitch.applyState(true);
		} else {
			SoundSwitch.applyState(false);
			SoundSwitch.setActive(false);
		}
		this.audioTick = 0;
	}
	public void tickAudioState() {
		// applyAudioState resets audioTick to 0 and the tick then adds 1, so the state is reapplied
		// every 10 ticks. Example: audioTick 10 triggers it, then counting restarts at 1.
		if (this.audioTick % 10 == 0) {
			this.applyAudioState();
		}
		this.audioTick += 1;
	}
	public void toggleAudio() {
		this.state[33] ^= 1;
		if (this.state[33] == 1) {
			SoundSwitch.setActive(true);
			SoundSwitch.applyState(true);
		} else {
			SoundSwitch.applyState(false);
			SoundSwitch.setActive(false);
		}
	}
	public void toggleVibration() {
		this.state[34] ^= 1;
		if (this.state[34] == 1) {
			this.painter.setMode(5);
		} else {
			this.painter.setMode(0);
		}
	}
	public void playEffect(int effect) {
		// Vibration follows state[34], the same flag toggleVibration flips.
		if (this.state[34] == 1) {
			SoundPlayer.vibrate(300);
		}
	}
	private void paintList(Graphics graphics, int mode) {
		if (mode == 2816) {
			this.painter.applyColor(graphics, 16746990);
			int line = 0;
			for (;line < 3; ++line) {
				// Draws up to 3 lines of entry flags[46] and stops at the first null line.
				String text = this.dialogHistory.getLine(this.flags[46], line);
				if (text == null) {
					return;
				}
				this.drawLine(graphics, text, line, 16746990);
			}
		}
	}
	public boolean loadMailData() {
		DataInputStream stream = null;
		try {
			// Format: an int row count, then 23 values per row. The counter mailParamCount is zeroed
			// on any read error, so callers must not trust mailParams then.
			stream = StreamUtil.openResource("/mailParam.dat");
			this.mailParamCount = stream.readInt();
			this.mailParams = new int[this.mailParamCount][23];
			int row = 0;
			for (;row < this.mailParamCount; ++row) {
				int column = 0;
				for (;column < 23; ++column) {
					// column 21 is stored as an int, all others as shorts
					if (column != 21) {
						// readShort sign-extends, so stored values above 32767 come back negative.
						this.mailParams[row][column] = stream.readShort();
					} else {
						this.mailParams[row][column] = stream.readInt();
					}
				}
			}
			StreamUtil.close(stream);
			stream = null;
		} catch (Exception e) {
			this.mailParamCount = 0;
			StreamUtil.close(stream);
			stream = null;
			return false;
		}
		try {
			stream = StreamUtil.openResource("/mailText.dat");
			// The first int is read and discarded; the second gives the number of UTF strings.
			stream.readInt();
			this.mailWordCount = stream.readInt();
			this.mailWords = new String[this.mailWordCount];
			int word = 0;
			for (;word < this.mailWordCount; ++word) {
				this.mailWords[word] = stream.readUTF();
				System.out.println("mailWord[" + word + "]" + this.mailWords[word]);
			}
			StreamUtil.close(stream);
			stream = null;
		} catch (Exception e) {
			// A failure here still leaves the mailParam.dat data loaded; true is returned only
			// when both files parse.
			this.mailWordCount = 0;
			StreamUtil.close(stream);
			stream = null;
			return false;
		}
		return true;
	}
    public boolean loadMailTexts() {
        boolean failed = false;
        this.mailTexts = new String[150];
        DataInputStream dataInputStream = null;
        byte[] lineBytes = new byte[128];
        System.gc();
        byte[] data;
        try {
            dataInputStream = StreamUtil.openResource("/mailText.dat");
            data = new byte[dataInputStream.readInt()];
            StreamUtil.readFully(dataInputStream, data);
            StreamUtil.close(dataInputStream);
            dataInputStream = null;
        } catch (Exception e) {
            StreamUtil.close(dataInputStream);
            return false;
        } catch (Error e) {
            StreamUtil.close(dataInputStream);
            return false;
        }
        this.mailCount = 0;
        for (int i = 0; i < 10; i++) {
            if (this.mailSlots[(i * 3) + 0] != 0) {
                this.mailCount++;
                try {
                    int mailId = this.mailSlots[(i * 3) + 1];
                    int pos = this.mailParams[mailId][21];
                    // 大端整数：该邮件的行数
                    int lineCount = (data[pos] << 24) | ((data[pos + 1] & 0xFF) << 16) | ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
                    System.out.println(new StringBuffer().append("aID:").append(mailId).append("  size:").append(lineCount).toString());
                    int pageOffset = getPageOffset(mailId);
                    pos += 4;
                    for (int line = 0; line < lineCount; line++) {
                        int len = (data[pos] << 24) | ((data[pos + 1] & 0xFF) << 16) | ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
                        pos += 4;
                        // Slot i owns mailTexts[i*15 .. i*15+14], so a record may hold at most 15
                        // lines. Ten slots times 15 gives the 150-entry array. Zero-length lines
                        // stay null.
                        this.mailTexts[(i * 15) + line] = null;
                        if (len > 0) {
                            for (int k = 0; k < len; k++) {
                                lineBytes[k] = data[pos + k];
                            }
                            // The shown text comes from MessageTable at pageOffset + line. The
                            // record's bytes are only stepped over, but pos must still advance by
                            // len so the next length is read from the right place.
                            this.mailTexts[(i * 15) + line] = expandPlaceholders(MessageTable.messages[pageOffset + line]);
                        }
                        pos += len;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    failed = true;
                    break;
                }
            }
        }
        // This is false when a slot's record throws while being parsed. A failure to read the
        // resource returns false earlier.
        return !failed;
    }

    public int getPageOffset(int mailId) {
        switch (mailId) {
            case 0:
                return 0;
            case 1:
                return 6;
            case 2:
                return 12;
            case 3:
                return 18;
            case 4:
                return 24;
            case 5:
                return 30;
            case 6:
                return 36;
            case 7:
                return 42;
            case 8:
                return 49;
            case 9:
                return 57;
            case 10:
                return 63;
            case 11:
                return 70;
            case 12:
                return 76;
            case 13:
                return 84;
            case 14:
                return 91;
            case 15:
                return 97;
            case 16:
                return 104;
            case 17:
                return 111;
            case 18:
                return 118;
            case 19:
                return 124;
            case 20:
                return 131;
            case 21:
                return 139;
            case 22:
                return 144;
            case 23:
                return 151;
            case 24:
                return 158;
            case 25:
                return 165;
            case 26:
                return 171;
            // Ids outside 0..26 give -1, which would make the message index start below zero.
            default:
                return -1;
        }
    }

    public void clearMailTexts() {
        if (this.mailTexts != null) {
            for (int length = this.mailTexts.length - 1; length >= 0; length--) {
                this.mailTexts[length] = null;
            }
            this.mailTexts = null;
        }
        System.gc();
    }

    public int countActiveSlots() {
        this.state[171] = 0;
        for (int i = 0; i < 10; i++) {
            // Only flag value 1 is counted here, while loadMailTexts treats any nonzero flag as
            // active.
            if (this.mailSlots[(3 * i) + 0] == 1) {
                this.state[171]++;
            }
        }
        return this.state[171];
    }

    public void updateSlots() {
        // This runs once per change of state[60]. state[170] caches the last value handled.
        if (this.state[60] != this.state[170]) {
            this.state[171] = 0;
            this.state[170] = this.state[60];
            for (int i = 0; i < 9; i++) {
                int entry;
                do {
                    entry = -1;
                    // The prioritized search runs only on the first pass of a round. After a pick,
                    // senderStates[i][3] equals state[60], so later passes in the do-loop can only take
                    // entries from findAnyEntry.
                    if (this.senderStates[i][0] == 1 && this.senderStates[i][3] != this.state[60] && getBit(i, this.state, 169) == 1 && this.state[STATE_ANGER + i] == 0 && this.state[60] - this.senderStates[i][3] >= this.senderStates[i][4]) {
                        entry = findPrioritizedEntry(i);
                    }
                    if (entry == -1 && getBit(i, this.state, 169) == 1) {
                        entry = findAnyEntry(i);
                    }
                    if (entry != -1) {
                        pushMail(entry);
                        // Marking the entry's bit in the delivered set (words 5..8 of the row)
                        // keeps both finders from choosing it again. Without this the do-loop
                        // would never end.
                        setBit(this.mailParams[entry][3], 1, this.senderStates[i], 5);
                        this.senderStates[i][4] = 3;
                        this.senderStates[i][3] = this.state[60];
                        this.senderStates[i][0] = 2;
                        // Entries whose column 0 is 1 leave the row available at once, with status
                        // 1 and cooldown 0. Other picks set status 2 and a cooldown of 3.
                        if (this.mailParams[entry][0] == 1) {
                            this.senderStates[i][0] = 1;
                            this.senderStates[i][4] = 0;
                        }
                        this.senderStates[i][1]++;
                    }
                } while (entry != -1);
            }
        }
    }

    public int findPrioritizedEntry(int row) {
        int best = -1;
        int bestPriority = -1;
        // mailParamCount is used here as the number of mailParams rows scanned.
        for (int j = 0; j < this.mailParamCount; j++) {
            // Bit sets in a senderStates row start at word 5 (delivered) and word 9 (checks bypassed).
            // Each spans four words, so mailParams[][3] must be below 128 or the delivered set
            // spills into word 9.
            if (this.mailParams[j][4] == row && getBit(this.mailParams[j][3], this.senderStates[row], 5) == 0) {
                if (getBit(this.mailParams[j][3], this.senderStates[row], 9) == 0) {
                    // A candidate without the bypass bit must have state[60] within columns 7..8.
                    // For rows 0..4, state[95+row] must also be within columns 9..10, and a linked
                    // action (column 6) must have its flag set.
                    if (this.state[60] < this.mailParams[j][7] || this.state[60] > this.mailParams[j][8]
                            || row < 5 && (this.state[STATE_AFFECTION + row] < this.mailParams[j][9] || this.state[STATE_AFFECTION + row] > this.mailParams[j][10])) {
                        continue;
                    }
                    int actionIndex = this.mailParams[j][6];
                    if (actionIndex > -1 && actionIndex < this.actions.length && !this.gameSeenFlags.isSet(this.actions[actionIndex].getValue(1))) {
                        continue;
                    }
                }
                // Highest column 5 wins. Because the comparison is strict, on equal priority the
                // lowest index is kept.
                if (bestPriority < this.mailParams[j][5]) {
                    best = j;
                    bestPriority = this.mailParams[j][5];
                }
            }
        }
        return best;
    }

    public int findAnyEntry(int row) {
        int found = -1;
        for (int j = 0; j < this.mailParamCount; j++) {
            if (this.mailParams[j][4] == row && getBit(this.mailParams[j][3], this.senderStates[row], 5) == 0 && (getBit(this.mailParams[j][3], this.senderStates[row], 9) != 0 || (this.mailParams[j][6] >= 0 && this.mailParams[j][6] < this.actions.length && this.gameSeenFlags.isSet(this.actions[this.mailParams[j][6]].getValue(1))))) {
                // Keeps overwriting, so the highest matching index is returned.
                found = j;
            }
        }
        return found;
    }

    public void pushMail(int entry) {
        // mailSlots holds 10 triples of (flag, entry, state[60] at push). Shifting moves the
        // triples down one place and drops the oldest, in slot 9, so slot 0 is always the newest.
        for (int slot = 9; slot > 0; slot--) {
            for (int k = 0; k < 3; k++) {
                this.mailSlots[(3 * slot) + k] = this.mailSlots[(3 * (slot - 1)) + k];
            }
        }
        this.mailSlots[0] = 1;
        this.mailSlots[1] = entry;
        this.mailSlots[2] = this.state[60];
    }

    public void setAnimation(int type, int looping) {
        if (type < 0) {
            type = 0;
        }
        // type is clamped to 0..2 because moveTable is indexed by it.
        if (type > 2) {
            type = 2;
        }
        this.flags[170] = type;
        this.flags[171] = 0;
        this.flags[172] = 0;
        this.flags[173] = Tables.moveTable[this.flags[170]].length;
        this.flags[174] = looping;
    }

    public void advanceAnimation() {
        this.flags[171]++;
        // The frame advances once every 5 calls. At the end it stays on the last frame unless
        // looping is nonzero, in which case it wraps to 0.
        if (this.flags[171] > 4) {
            this.flags[171] = 0;
            this.flags[172]++;
            if (this.flags[172] >= this.flags[173]) {
                this.flags[172] = this.flags[173] - 1;
                if (this.flags[174] != 0) {
                    this.flags[172] = 0;
                }
            }
        }
    }

    public void drawAnimFrame(Graphics graphics, int x, int y, int mode, int anchor) {
        Image image = this.images[21];
        int frame = Tables.moveTable[this.flags[170]][this.flags[172]];
        Image background = this.images[22];
        if (frame == 2) {
            background = this.images[23];
        }
        drawImage(graphics, background, x, y, mode, anchor);
        // Frames are 50x49 cells in one strip, so frame 2 is read from x = 100. That frame also
        // uses images[23] as its background.
        drawImageRegion(graphics, image, x, y, frame * 50, 0, 50, 49, mode, anchor);
    }

    // 读取从 offset 开始的 int 数组中第 bit 位
    public int getBit(int bit, int[] words, int offset) {
        // For example, bit 37 at offset 5 reads words[6], shift 5. Bits must be non-negative.
        int index = offset + (bit / 32);
        int shift = bit % 32;
        if ((words[index] & (1 << shift)) != 0) {
            return 1;
        }
        return 0;
    }

    public int countBits(int count, int[] words, int offset) {
        int total = 0;
        for (int bit = 0; bit < count; bit++) {
            if (getBit(bit, words, offset) != 0) {
                total++;
            }
        }
        return total;
    }

    public void setBit(int bit, int value, int[] words, int offset) {
        int index = offset + (bit / 32);
        int shift = bit % 32;
        if (value == 0) {
            // XOR with -1 inverts the mask, clearing only that bit.
            words[index] = words[index] & ((1 << shift) ^ (-1));
        } else {
            words[index] = words[index] | (1 << shift);
        }
    }

    public Image loadImage(int type, int index) {
        // Every record must fit in this 26624-byte buffer.
        byte[] data = new byte[26624];
        DataInputStream dataInputStream = null;
        if (this.imageCache == null) {
            this.imageCache = new Image[9];
            this.cachedImageIndex = -1;
            this.cachedImageType = -1;
        }
        // Any change of type empties the whole cache, including entries that other types had
        // filled.
        if (this.cachedImageType != type) {
            clearImageCache();
        }
        this.cachedImageType = type;
        if (type == 1) {
            if (index < 0) {
                this.cachedImageIndex = -1;
                this.imageCache[0] = null;
                return null;
            }
            if (this.imageCache[0] == null) {
                this.cachedImageIndex = -1;
            }
            // Type 1 keeps a single decoded image in slot 0, keyed by the index in cachedImageIndex.
            if (this.cachedImageIndex == index) {
                return this.imageCache[0];
            }
            this.imageCache[0] = null;
            this.cachedImageIndex = -1;
            try {
                dataInputStream = this.dataTable.openStream();
                // One header byte is skipped. After it, every record is an unsigned-short length
                // followed by that many bytes, and the first index records are skipped.
                dataInputStream.read();
                for (int n = 0; n < index; n++) {
                    StreamUtil.skip(dataInputStream, dataInputStream.readUnsignedShort());
                }
                int size = dataInputStream.readUnsignedShort();
                StreamUtil.readFully(dataInputStream, data, 0, size);
                this.imageCache[0] = TextRenderer.createImage(data, 0, size);
                this.cachedImageIndex = index;
                StreamUtil.close(dataInputStream);
                dataInputStream = null;
            } catch (Throwable th) {
                StreamUtil.close(dataInputStream);
                return null;
            }
            return this.imageCache[0];
        } else if (type == 0) {
            if (this.imageCache[0] == null) {
                try {
                    dataInputStream = StreamUtil.openResource("/KTG_r001.dat");
                    dataInputStream.readInt();
                    dataInputStream.read();
                    // Type 0 decodes records 0..6 into slots 0..6 in one pass. Types 2 and 3 skip
                    // ahead to record 7 or 8 and fill only slots 7 or 8.
                    for (int n = 0; n <= 6; n++) {
                        int size = dataInputStream.readUnsignedShort();
                        StreamUtil.readFully(dataInputStream, data, 0, size);
                        this.imageCache[n] = TextRenderer.createImage(data, 0, size);
                    }
                    StreamUtil.close(dataInputStream);
                    dataInputStream = null;
                } catch (Throwable th) {
                    StreamUtil.close(dataInputStream);
                    return null;
                }
            }
            // index is used directly as the slot, so callers must pass the slot that matches the
            // type.
            return this.imageCache[index];
        } else if (type == 2) {
            if (this.imageCache[7] == null) {
                try {
                    dataInputStream = StreamUtil.openResource("/KTG_r001.dat");
                    dataInputStream.readInt();
                    dataInputStream.read();
                    for (int n = 0; n < 7; n++) {
                        StreamUtil.skip(dataInputStream, dataInputStream.readUnsignedShort());
                    }
                    int size = dataInputStream.readUnsignedShort();
                    StreamUtil.readFully(dataInputStream, data, 0, size);
                    this.imageCache[7] = TextRenderer.createImage(data, 0, size);
                    StreamUtil.close(dataInputStream);
                    dataInputStream = null;
                } catch (Throwable th) {
                    StreamUtil.close(dataInputStream);
                    return null;
                }
            }
            return this.imageCache[index];
        } else if (type == 3) {
            if (this.imageCache[8] == null) {
                try {
                    dataInputStream = StreamUtil.openResource("/KTG_r001.dat");
                    dataInputStream.readInt();
                    dataInputStream.read();
                    for (int n = 0; n < 8; n++) {
                        StreamUtil.skip(dataInputStream, dataInputStream.readUnsignedShort());
                    }
                    int size = dataInputStream.readUnsignedShort();
                    StreamUtil.readFully(dataInputStream, data, 0, size);
                    this.imageCache[8] = TextRenderer.createImage(data, 0, size);
                    StreamUtil.close(dataInputStream);
                    dataInputStream = null;
                } catch (Throwable th) {
                    StreamUtil.close(dataInputStream);
                    return null;
                }
            }
            return this.imageCache[index];
        }
        return null;
    }

    public void clearImageCache() {
        if (this.imageCache != null) {
            for (int length = this.imageCache.length - 1; length >= 0; length--) {
                this.imageCache[length] = null;
            }
        }
        this.cachedImageType = -1;
        System.gc();
    }

    public boolean ensureImages(int start, int count) {
        // A count of 0 inside the bounds returns true without loading anything.
        if (start < 0 || start + count > this.sceneImages.length) {
            return false;
        }
        boolean loaded = true;
        for (int n = 0; n < count; n++) {
            if (this.sceneImages[n + start] == null) {
                loaded = false;
            }
        }
        if (loaded) {
            return true;
        }
        // To make room, the first state[29] images and the image cache are dropped before the
        // requested range is decoded.
        clearImageCache();
        for (int n = this.state[29] - 1; n >= 0; n--) {
            this.sceneImages[n] = null;
        }
        for (int n = 0; n < count; n++) {
            this.sceneImages[n + start] = TextRenderer.createImage(this.pictureData[n + start].data, 0, this.pictureData[n + start].length);
        }
        System.gc();
        return true;
    }

    public void openMenu() {
        this.painter.showMenu(0, 1);
    }

    public void refreshView() {
        this.owner.refresh();
    }

    public final void closeMenu() {
        this.painter.hideMenu();
    }

    public static int delayToFrames(int millis) {
        // Integer division, so 159 millis gives 1 frame.
        return millis / 80;
    }

    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
        }
    }

    public int getScreenWidth() {
        System.out.println(new StringBuffer().append("gSystem.screenWidth").append(MainCanvas.screenWidth).toString());
        return MainCanvas.screenWidth;
    }

    public int getScreenHeight() {
        return MainCanvas.screenHeight;
    }

    public int getOffsetX() {
        return MainCanvas.offsetX;
    }

    public int getOffsetY() {
        return MainCanvas.offsetY;
    }

    private void setDebugView(boolean enabled) {
        this.bufferReady = enabled;
        if (this.bufferReady) {
            // The back buffer is created once and cleared to black. Disabling releases it.
            if (this.backImage == null) {
                System.out.println(new StringBuffer().append("+++++++++++++++++++++").append(getScreenWidth()).append(getScreenHeight()).toString());
                this.backImage = TextRenderer.createBlankImage(getScreenWidth(), getScreenHeight());
                this.backGraphics = this.backImage.getGraphics();
                this.backGraphics.setColor(0);
                this.backGraphics.fillRect(0, 0, getScreenWidth(), getScreenHeight());
                return;
            }
            return;
        }
        this.backImage = null;
        this.backGraphics = null;
    }

    public void startSelection(int target, int mode) {
        this.flags[176] = mode;
        this.flags[177] = target;
        this.flags[178] = 0;
        this.flags[180] = 0;
        this.flags[181] = 0;
        this.flags[182] = this.hintIndex;
        setHint(7);
        // flags[178] and the drawn slot selectedSlot start from the last chosen slot in state[186].
        // flags[182] holds the previous hint so cancelling can restore it.
        this.flags[178] = this.selectedSlot = this.state[186];
    }

    public boolean updateSaveLoad() {
        // The phase is read once, so a phase change made in this call takes effect on the next
        // call.
        int phase = this.flags[180];
        if (phase == 0) {
            setAnimation(2, 1);
            this.flags[180] = 1;
            setSoftKeys(5, 1);
        }
        if (phase == 1) {
            if (this.state[19] == 16) {
                // The confirmation choice starts at 1. Only choice 0 commits in phase 2.
                this.flags[18] = 1;
                // In mode 2 confirming is ignored unless the chosen slot holds a save.
                if (this.flags[176] != 2 || hasSaveAt(this.flags[178])) {
                    this.flags[180] = 2;
                    this.soundRequest = 272;
                }
            }
            if (this.state[19] == 12) {
                // Adding 2 mod 3 steps the slot back (0→2→1→0), and state[19] 15 steps it forward.
                this.flags[178] = this.flags[178] + 2;
                this.flags[178] = this.flags[178] % 3;
                switch (this.selectedSlot) {
                    case 0:
                        this.selectedSlot = 2;
                        break;
                    case 1:
                        this.selectedSlot = 0;
                        break;
                    case 2:
                        this.selectedSlot = 1;
                        break;
                }
                this.soundRequest = 276;
            }
            if (this.state[19] == 15) {
                this.flags[178] = this.flags[178] + 1;
                this.flags[178] = this.flags[178] % 3;
                switch (this.selectedSlot) {
                    case 0:
                        this.selectedSlot = 1;
                        break;
                    case 1:
                        this.selectedSlot = 2;
                        break;
                    case 2:
                        this.selectedSlot = 0;
                        break;
                }
                this.soundRequest = 276;
            }
            if (this.state[19] == 17) {
                this.soundRequest = 272;
                setHint(this.flags[182]);
                return true;
            }
            queueLayer(8960);
            queueLayer(3073);
            queueLayer(8964);
        }
        if (phase == 2) {
            if (this.state[19] == 16) {
                this.soundRequest = 272;
                if (this.flags[18] == 0) {
                    this.state[186] = this.flags[178];
                    if (this.flags[176] == 1) {
                        // Mode 1 writes the slot and flags and then shows phase 3. Other modes go
                        // to phase 4 to load.
                        saveSlot(this.flags[177], this.flags[178]);
                        saveFlags();
                        this.flags[180] = 3;
                        setAnimation(0, 1);
                    } else {
                        this.flags[180] = 4;
                        setAnimation(0, 1);
                        setSoftKeys(UNSET, UNSET);
                    }
                } else {
                    this.flags[180] = 1;
                }
            }
            if (this.state[19] == 13 || this.state[19] == 14) {
                // 13 and 14 both toggle the choice between 0 and 1.
                this.flags[18] = (this.flags[18] + 1) % 2;
                this.soundRequest = 276;
            }
            if (this.state[19] == 17) {
                this.flags[180] = 1;
                this.soundRequest = 272;
            }
            queueLayer(8960);
            queueLayer(8961);
            queueLayer(3073);
        }
        if (phase == 3) {
            if (this.state[19] == 17 || this.state[19] == 16 || this.state[19] == 15) {
                this.flags[180] = 1;
                this.soundRequest = 272;
                setAnimation(2, 1);
            }
            queueLayer(8960);
            queueLayer(3073);
            queueLayer(8962);
            queueLayer(5381);
        }
        if (phase == 4) {
            if (this.state[19] == 16 || this.state[19] == 15) {
                this.dialogHistory.clear();
                loadSlot(this.flags[178]);
                // Returning true ends the selection. That happens on cancel in phase 1 or after a
                // load here.
                this.stateMachine.push(this.state[24]);
                this.state[176] = 7;
                startWipe(0, 16777215, 2);
                this.flags[181] = 2;
                return true;
            }
            queueLayer(8960);
            queueLayer(3073);
            queueLayer(8963);
            queueLayer(5381);
        }
        advanceAnimation();
        return false;
    }

  // Per-character state[] blocks (8 entries each)
  private static final int STATE_AFFECTION = 95;
  private static final int STATE_EVENT_BITS = 103;
  private static final int STATE_ANGER = 111;
  private static final int STATE_DAY_START_AFFECTION = 119;
  private static final int STATE_DAY_START_EVENT_BITS = 127;
  private static final int STATE_MEETINGS_TODAY = 135;

  // Screen shake state
  private static final int FLAG_SHAKE_PHASE = 183;
  private static final int FLAG_SHAKE_AXIS = 184;

  /**
   * This is the month length used when turning a day counter into a month and date.
   */
  private static final int DAYS_PER_MONTH = 29;
  private static final int DAYS_PER_WEEK = 7;
  private static final int BASE_WEEKDAY = 1;

  /**
   * The shake direction alternates each step depending on whether the phase is divisible by this
   * value.
   */
  private static final int SHAKE_PERIOD = 2;
  private static final int SHAKE_HORIZONTAL = 1;
  private static final int SHAKE_VERTICAL = 2;

  private static final int UI_DIALOG_TEXT_X = 6;

  /*
   * senderStates is cleared by command 4613, which also sets column 3 of each row to -10.
   */

  public void drawSaveLoad(Graphics g, int eventType) {
    if (eventType == 8960) {
      final int midX = 120;
      int textHeight = this.state[22] + 8;
      fillBackground(g, 16777215, 2);

      this.painter.applyColor(g, 5343487);
      fillRect(g, 0, 0, 240, 24, 1, 20);
      this.painter.applyColor(g, 16744703);
      fillRect(g, 0, 3, 240, 18, 1, 20);

      this.painter.applyColor(g, 0);
      if (this.flags[176] == 1) {
        drawLabel(g, this.labels[214], 6, 15, 1, 6);
      } else {
        drawLabel(g, this.labels[215], 6, 15, 1, 6);
      }
      drawFilledFrame(g, 3, 25, 234, 116, 16746990, 16777116);

      // The box is two text lines tall plus padding; state[22] + 8 is the height of one line.
      int boxHeight = textHeight * 2 + 8;
      int boxY = 40;

      if (this.selectedSlot == 0) {
        int itemColor = 4943359;
        int borderColor = 8323054;

        drawArrow(g, midX - 105 - 3, boxY - 12 + boxHeight / 2, 16723326, 1, 1, 3);
        drawArrow(g, midX - 105 - 3, boxY + boxHeight / 2, 16723326, 2, 1, 3);
        drawFilledFrame(g, midX - 105 + 6, boxY - 2, 210, boxHeight - 4 + 35, itemColor, borderColor);

        this.painter.applyColor(g, 0);
        String dayLabel = getSlotLabel(this.selectedSlot);
        String dateText = formatDate(getSlotTimestamp(this.selectedSlot));
        // With a date, the label is split at half its character count (7 characters give 3 + 4)
        // and drawn on two lines, with the date below. Without one, the label is drawn once on a
        // single line.
        if (dateText != null) {
          String firstHalf = getSlotLabel(this.selectedSlot).substring(0, getSlotLabel(this.selectedSlot).length() / 2);
          String secondHalf = getSlotLabel(this.selectedSlot).substring(getSlotLabel(this.selectedSlot).length() / 2, getSlotLabel(this.selectedSlot).length());
          drawLabel(g, firstHalf, midX, boxY + 4, 1, 17);
          drawLabel(g, secondHalf, midX, boxY + 25, 1, 17);
          drawLabel(g, dateText, midX, boxY + textHeight + 16, 1, 17);
        } else {
          drawLabel(g, dayLabel, midX, boxY + textHeight / 2 - 5, 1, 17);
        }
        drawAnimFrame(g, 208, 164, 1, 33);
      } else if (this.selectedSlot == 1) {
        int itemColor = 4943359;
        int borderColor = 8323054;

        drawArrow(g, midX - 105 - 3, boxY - 12 + boxHeight / 2, 16723326, 1, 1, 3);
        drawArrow(g, midX - 105 - 3, boxY + boxHeight / 2, 16723326, 2, 1, 3);
        drawFilledFrame(g, midX - 105 + 6, boxY - 2, 210, boxHeight - 4 + 35, itemColor, borderColor);

        this.painter.applyColor(g, 0);
        String dayLabel = getSlotLabel(this.selectedSlot);
        String dateText = formatDate(getSlotTimestamp(this.selectedSlot));
        if (dateText != null) {
          String firstHalf = getSlotLabel(this.selectedSlot).substring(0, getSlotLabel(this.selectedSlot).length() / 2);
          String secondHalf = getSlotLabel(this.selectedSlot).substring(getSlotLabel(this.selectedSlot).length() / 2, getSlotLabel(this.selectedSlot).length());
          drawLabel(g, firstHalf, midX, boxY + 4, 1, 17);
          drawLabel(g, secondHalf, midX, boxY + 25, 1, 17);
          drawLabel(g, dateText, midX, boxY + textHeight + 16, 1, 17);
        } else {
          drawLabel(g, dayLabel, midX, boxY + textHeight / 2 - 5, 1, 17);
        }
        drawAnimFrame(g, 208, 164, 1, 33);
        System.out.println((new StringBuffer()).append("drawid1===========").append(this.selectedSlot).toString());
      } else if (this.selectedSlot == 2) {
        int itemColor = 4943359;
        int borderColor = 8323054;

        drawArrow(g, midX - 105 - 3, boxY - 12 + boxHeight / 2, 16723326, 1, 1, 3);
        drawArrow(g, midX - 105 - 3, boxY + boxHeight / 2, 16723326, 2, 1, 3);
        drawFilledFrame(g, midX - 105 + 6, boxY - 2, 210, boxHeight - 4 + 35, itemColor, borderColor);

        this.painter.applyColor(g, 0);
        String dayLabel = getSlotLabel(this.selectedSlot);
        String dateText = formatDate(getSlotTimestamp(this.selectedSlot));
        if (dateText != null) {
          String firstHalf = getSlotLabel(this.selectedSlot).substring(0, getSlotLabel(this.selectedSlot).length() / 2);
          String secondHalf = getSlotLabel(this.selectedSlot).substring(getSlotLabel(this.selectedSlot).length() / 2, getSlotLabel(this.selectedSlot).length());
          drawLabel(g, firstHalf, midX, boxY + 4, 1, 17);
          drawLabel(g, secondHalf, midX, boxY + 25, 1, 17);
          drawLabel(g, dateText, midX, boxY + textHeight + 16, 1, 17);
        } else {
          drawLabel(g, dayLabel, midX, boxY + textHeight / 2 - 5, 1, 17);
        }
      }

      drawAnimFrame(g, 208, 164, 1, 33);
      System.out.println((new StringBuffer()).append("drawid2===========").append(this.selectedSlot).toString());
    }
    if (eventType == 8964) {
      int labelIndex = 216;
      // A value of 2 in flags[176] selects the alternate label in each pair.
      if (this.flags[176] == 2)
        labelIndex = 217;
      this.painter.applyColor(g, 16777215);
      drawLine(g, this.labels[labelIndex], 0, 16777215);
    }
    if (eventType == 8961) {
      int labelIndex = 212;
      if (this.flags[176] == 2)
        labelIndex = 213;
      drawConfirmDialog(g, this.labels[labelIndex], this.flags[18]);
    }
    if (eventType == 8962) {
      this.painter.applyColor(g, 16777215);
      drawLine(g, this.labels[210], 0, 16777215);
    }
    if (eventType == 8963) {
      this.painter.applyColor(g, 16777215);
      drawLine(g, this.labels[211], 0, 16777215);
    }
  }

  public void drawLine(Graphics g, String text, int lineNumber, int color) {
    int lineH = 19;

    System.out.println((new StringBuffer()).append("lineH=============").append(lineH).toString());

    // Line 0 is drawn at y = 180 + 9 - 8 = 181, and each further line adds 19 pixels.
    drawMarkupText(g, text, UI_DIALOG_TEXT_X + 1, 180 + lineNumber * lineH + lineH / 2 - 8, color, true, 1, 6);
  }

  // Each saved entry occupies 1224 bytes of saveSlots; a zero first byte marks an empty entry.
  public String getSlotLabel(int slot) {
    // Entries are fixed 1224-byte blocks in saveSlots, and a zero first byte marks an empty entry. A
    // slot with a zero first byte, or a record that fails to read, yields the same fixed
    // placeholder string.
    if (this.saveSlots[1224 * slot] == 0)
      return "\u7121\u6578\u64da";
    int itemEntrySize = 1224;

    DataInputStream dataInputStream = null;
    String name;
    int day;
    int labelIndex;
    try {
      dataInputStream = new DataInputStream(new ByteArrayInputStream(this.saveSlots));
      StreamUtil.skip(dataInputStream, slot * itemEntrySize);

      // Record layout: a flag byte, a long timestamp, two UTF strings joined with a space, an int
      // entry type, six skipped ints, the day, then the label index. Reads must stay in this
      // order.
      dataInputStream.read();
      dataInputStream.readLong();
      String firstName = dataInputStream.readUTF();

      name = (new StringBuffer()).append(firstName).append(" ").append(dataInputStream.readUTF()).toString();

      int entryType = dataInputStream.readInt();

      for (int i = 54; i < 60; i++)
        dataInputStream.readInt();

      day = dataInputStream.readInt();
      labelIndex = dataInputStream.readInt();

      // Entry type 4877 always uses label index 7, whatever value was stored.
      if (entryType == GS_MENU_START)
        labelIndex = 7;
    } catch (Exception exception) {
      StreamUtil.close(dataInputStream);
      return "\u7121\u6578\u64da";
    }
    StreamUtil.close(dataInputStream);

    String dayName;
    // Sunday entries take their names from labels[154 + index], all other days from labels[145 +
    // index].
    if (isSunday(day)) {
      dayName = this.labels[154 + labelIndex];
    } else {
      dayName = this.labels[145 + labelIndex];
    }

    return (new StringBuffer()).append(name).append(" ").append(formatLabel(day)).append(" ").append(dayName).toString();
  }

  private long getSlotTimestamp(int slot) {
    if (this.saveSlots[1224 * slot] == 0)
      return 0L;

    DataInputStream dataInputStream = null;
    long timestamp;
    try {
      dataInputStream = new DataInputStream(new ByteArrayInputStream(this.saveSlots));
      int offset = 1224;
      int position = slot * offset;
      StreamUtil.skip(dataInputStream, position);
      dataInputStream.read();
      // The timestamp is the long right after the flag byte. It returns 0 for an empty slot or a
      // read error, which formatDate turns into null.
      timestamp = dataInputStream.readLong();
    } catch (Exception exception) {
      StreamUtil.close(dataInputStream);
      return 0L;
    }
    StreamUtil.close(dataInputStream);
    return timestamp;
  }

  private String formatDate(long timeMs) {
    if (timeMs == 0L)
      return null;

    // Calendar fields used are YEAR, MONTH (zero-based, hence the +1), DAY_OF_MONTH, HOUR_OF_DAY,
    // MINUTE and SECOND. Nothing is zero-padded, so 9:05:03 prints as "9:5:3".
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(new Date(timeMs));

    String formattedDate = "" + calendar.get(1) + "/" + (calendar.get(2) + 1) + "/" + calendar.get(5) + " " + calendar.get(11) + ":" + calendar.get(12) + ":" + calendar.get(13);

    return formattedDate;
  }

  private String formatLabel(int day) {
    int month = getMonthNumber(day);
    int date = getDayOfMonth(day);
    int weekday = getWeekday(day);

    String formattedDate = (new StringBuffer()).append("").append(month).append("\u6708").append(date).append("\u65e5").append("(").append(this.labels[393 + weekday]).append(")").toString();
    return formattedDate;
  }

  private boolean isSunday(int day) {
    if (getWeekday(day) == 0)
      return true;

    return false;
  }

  private int getMonthNumber(int day) {
    // The day counter is offset by 20 and split into 29-day months starting at month 2. Day 0
    // gives 20/29 = 0, so month 2; day 9 gives 29/29 = 1, so month 3.
    int monthIndex = (day + 20) / DAYS_PER_MONTH;
    return monthIndex + 2;
  }

  private int getWeekIndex(int day) {
    return day / DAYS_PER_WEEK;
  }

  private int getDayOfMonth(int day) {
    int monthOffset = day + 20;
    int baseDate = getMonthNumber(day);
    int datum = baseDate - 2;

    // Day 0 gives 20 % 29 + 0 = 20; day 9 gives 0 + 1 = 1.
    return monthOffset % DAYS_PER_MONTH + datum;
  }

  private int getWeekday(int day) {
    // Day 0 gives weekday 1 and day 6 gives 0, which isSunday treats as Sunday. Java % keeps the
    // sign, so day must not be negative, or the labels[393 + weekday] lookup in formatLabel goes
    // below 393.
    int shifted = day + BASE_WEEKDAY;
    int weekday = shifted % DAYS_PER_WEEK;
    return weekday;
  }

  private void startShake(int phase, int axis) {
    this.flags[FLAG_SHAKE_PHASE] = phase;
    this.flags[FLAG_SHAKE_AXIS] = axis;
    this.stateMachine.push(12288);
  }

  // Shakes the view by alternating +/-20 offsets on the selected axes until the phase runs out.
  private void animateShake(int code) {
    // The phase counts down once per call, and each call pushes 12288 again until the phase drops
    // below zero. Setting phase 4 gives shifts of +20, -20, +20, -20, after which the offsets are
    // restored.
    this.flags[FLAG_SHAKE_PHASE]--;
    if (this.flags[FLAG_SHAKE_PHASE] < 0) {
      // Once the shake is over, the screen position goes back to MainCanvas's stored offsets.
      GameState.originX = MainCanvas.offsetX;
      GameState.originY = MainCanvas.offsetY;
    } else {
      int x = MainCanvas.offsetX;
      int y = MainCanvas.offsetY;
      int shift = 20;
      if (this.flags[FLAG_SHAKE_PHASE] % SHAKE_PERIOD == 0)
        shift = -20;
      // Axis is a bit mask: 1 shakes horizontally, 2 vertically, 3 both.
      if ((this.flags[FLAG_SHAKE_AXIS] & SHAKE_HORIZONTAL) == SHAKE_HORIZONTAL)
        x += shift;
      if ((this.flags[FLAG_SHAKE_AXIS] & SHAKE_VERTICAL) == SHAKE_VERTICAL)
        y += shift;
      GameState.originX = x;
      GameState.originY = y;
      this.stateMachine.push(12288);
    }

    // These events are pushed on every call, including the one that ends the shake.
    this.state[55] = 16777215;
    queueLayer(5393);
    queueLayer(5389);
    queueLayer(5376);
    queueLayer(5379);

    if (this.state[152] != 0)
      queueLayer(3075);
  }

  public void handleSchedule(int command) {
    switch (command) {
    case 4608:
      this.state[54] = 0;
      this.state[63] = -1;
      this.state[61] = 0;

      // A nonzero state[181] means command 4612 has already chosen this.currentAction, so it is reused
      // instead of chosen again. The flag is cleared either way.
      if (this.state[181] == 0)
        this.currentAction = chooseAction(1, this.state[62], this.state[61]);
      this.state[181] = 0;

      if (this.currentAction != null) {
        this.state[179] = this.currentAction.getValue(1);

        // Action value 2 is 1-based. It selects one of six counters at state[135..140], which
        // command 4612 resets.
        int actionIndex = this.currentAction.getValue(2) - 1;
        this.state[STATE_MEETINGS_TODAY + actionIndex]++;

        selectAction(actionIndex);
        this.stateMachine.push(4352);
        break;
      }

      if (this.state[158] == 2) {
        this.stateMachine.push(3587);
        break;
      }
      // otherwise continues with command 4609

    case 4609:
      this.state[54] = 0;
      this.state[63] = -1;
      this.state[61] = 1;

      this.currentAction = chooseAction(1, this.state[62], this.state[61]);
      if (this.currentAction != null) {
        this.state[179] = this.currentAction.getValue(1);

        int actionIndex = this.currentAction.getValue(2) - 1;
        this.state[STATE_MEETINGS_TODAY + actionIndex]++;

        selectAction(actionIndex);
        this.stateMachine.push(4352);
      }
      else {
        int skill = pickWeightedIndex();

        // A negative result means nothing could be picked.
        if (skill < 0) {
          this.state[62] = 24;

          setScriptPosition(1);
          this.stateMachine.push(3841);
        }
        else {
          int roll = GameState.nextRandom(2);

          if (roll != 0) {
            this.state[62] = 37;
          }
          else {
            this.state[62] = 18;
          }

          // Skill 5 always uses 18, whatever the roll gave.
          if (skill == 5)
            this.state[62] = 18;

          selectAction(skill);
          adjustValue(skill, 1, 0);
          this.state[STATE_MEETINGS_TODAY + skill]++;

          this.stateMachine.push(3842);
        }
      }
      break;

    case 4610:
      this.state[54] = 0;

      this.currentAction = chooseAction(1, this.state[62], this.state[61]);
      if (this.currentAction != null) {
        this.state[179] = this.currentAction.getValue(1);
        int actionIndex = this.currentAction.getValue(2) - 1;
        this.state[STATE_MEETINGS_TODAY + actionIndex]++;
        selectAction(actionIndex);
        this.stateMachine.push(4352);
      }
      else {
        this.state[86] = 8989;

        int skill = pickWeightedIndex();

        if (skill < 0) {
          this.stateMachine.push(3587);
        }
        else {
          int roll = GameState.nextRandom(2);

          if (roll != 0) {
            this.state[62] = 24;
          }
          else {
            this.state[62] = 18;
          }

          if (skill == 5)
            this.state[62] = 18;

          selectAction(skill);
          adjustValue(skill, 1, 0);

          this.state[STATE_MEETINGS_TODAY + skill]++;

          this.stateMachine.push(3843);
        }
      }
      break;

    case 4611:
      this.state[54] = 0;
      this.state[63] = -1;
      this.state[61] = 7;

      this.currentAction = chooseAction(1, this.state[62], this.state[61]);
      if (this.currentAction != null) {
        this.state[179] = this.currentAction.getValue(1);

        int actionIndex = this.currentAction.getValue(2) - 1;
        this.state[STATE_MEETINGS_TODAY + actionIndex]++;

        selectAction(actionIndex);
        this.stateMachine.push(4352);
      }
      else {
        this.state[87] = 4096;
        this.state[86] = 3587;
        this.state[27] = 5;

        this.stateMachine.push(1282);
        this.state[176] = this.state[61];
      }
      break;

    case 4612:
      // The counter stops at Integer.MAX_VALUE so it cannot wrap to negative.
      if (this.state[60] < Integer.MAX_VALUE) {
        ++this.state[60];
        refreshDate();
      }

      this.state[62] = 33;
      this.state[61] = 0;

      this.state[160] = 0;
      this.state[181] = 0;

      for (int p = 0; p < 6; p++) {
        this.state[STATE_MEETINGS_TODAY + p] = 0;
      }

      // state[95..102] is copied to state[119..126], and state[103..110] to state[127..134], so
      // each pass starts from the base slot values.
      for (int q = 0; q < 8; q++) {
        this.state[STATE_DAY_START_AFFECTION + q] = this.state[STATE_AFFECTION + q];
        this.state[STATE_DAY_START_EVENT_BITS + q] = this.state[STATE_EVENT_BITS + q];
      }

      this.state[63] = -1;

      this.currentAction = chooseAction(1, this.state[62], this.state[61]);
      if (this.currentAction != null) {
        // This must be set before pushing 4608, or 4608 would choose a new action and replace this
        // one.
        this.state[181] = 1;
        this.stateMachine.push(4608);
      }
      else {
        this.state[181] = 0;
        this.state[87] = 4096;
        this.state[86] = 3587;
        this.state[174] = 99;
        this.state[27] = 4;

        this.stateMachine.push(1282);
        this.state[176] = this.state[61];
        startWipe(0, 16777215, 2);
      }
      break;

    case 4613:
      openMenu();
      this.musicRequest = 512;

      // Value slots are zeroed along with their base, and the copied presence slots along with
      // presence A.
      for (int s = 0; s < 8; s++) {
        this.state[STATE_AFFECTION + s] = 0;
        this.state[STATE_DAY_START_AFFECTION + s] = this.state[STATE_AFFECTION + s];
        this.state[STATE_EVENT_BITS + s] = 0;
        this.state[STATE_DAY_START_EVENT_BITS + s] = this.state[STATE_EVENT_BITS + s];
        this.state[STATE_ANGER + s] = 0;
        this.state[STATE_MEETINGS_TODAY + s] = 0;
      }

      for (int t = 143; t <= 150; t++)
        this.state[t] = 0;

      this.state[173] = 0;

      // Clear the 9x13 grid, column 3 of each row starts at -10
      for (int row = 0; row < 9; row++) {
        for (int col = 0; col < 13; col++)
          this.senderStates[row][col] = 0;
        // After the reset, column 3 of every row holds -10 while all other cells hold 0.
        this.senderStates[row][3] = -10;
      }

      for (int ii = 0; ii < 30; ii++) {
        this.mailSlots[ii] = 0;
      }
      this.state[169] = 0;
      this.state[170] = 0;
      this.state[171] = 0;

      this.state[88] = 0;

      this.gameSeenFlags.clear();
      this.dialogHistory.clear();

      this.state[60] = 0;
      this.state[61] = 0;
      this.state[160] = 0;
      this.state[181] = 0;

      this.state[189] = 0;
      this.state[191] = 0;
      refreshDate();

      this.state[174] = 99;
      // After the full reset, the flow continues with command 4611.
      this.stateMachine.push(4611);
      startWipe(0, 16777215, 2);
      break;

    case 4614:
      this.state[54] = 0;
      this.state[63] = -1;
      this.state[87] = 4096;
      this.state[86] = 3587;
      this.state[27] = 7;

      this.stateMachine.push(1282);
      this.state[176] = this.state[61];
      break;

    case 4615:
      this.state[54] = 0;
      this.state[63] = -1;
      this.state[87] = 4096;
      this.state[86] = 4864;
      this.state[27] = 8;

      this.stateMachine.push(1282);
      startWipe(1, 16777215, 2);
      break;

    default:
      break;
    }
  }

  public int getCompletionPercent() {
    int setCount = 0;
    int totalCount = 0;

    for (int index = 0; index < this.actions.length; index++) {
      // Only actions with a nonzero value 2 count toward the total. Value 1 is the everSeenFlags flag
      // checked for completion.
      if (this.actions[index].getValue(2) != 0) {
        totalCount++;
        if (this.everSeenFlags.isSet(this.actions[index].getValue(1)))
          setCount++;
      }
    }

    int percent = setCount * 100 / totalCount;

    // Any nonzero progress shows at least 1%. For example, 1 of 150 counted actions rounds down to
    // 0 and is shown as 1.
    if (setCount > 0 && percent == 0)
      percent = 1;
    return percent;
  }
}
