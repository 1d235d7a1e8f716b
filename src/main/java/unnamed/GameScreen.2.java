package unnamed;
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public class GameScreen extends Scene
        implements Tables, UiConstants
        , Drawable
{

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

		setCursor(GameState.keyAction, GameState.keyState);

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
                    advanceState(code);
                    break handled;

                case 2304:
                    BaseCanvas.sendCommand(0, null);
                    break handled;

                case 2560:
                    onStateEvent(code);
                    break handled;

                case 3328:
                    processCommand(code);
                    break handled;

                case 3584:
                    handleAction(code);
                    break handled;

                case 3840:
                    state[70] = 0;
                    setMode(code);
                    break handled;

                case 4096:
                    state[70] = 0;
                    enterState(code);
                    break handled;

                case 4352:
                    startAction(code);
                    break handled;

                case 4608:
                    handleCommand(code);
                    break handled;

                case 4864:
                    handleState(code);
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
                    pushEvent(3584);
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
                    pushEvent(3840);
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
                    pushEvent(4096);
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
                            pushEvent(4608);
                            pushEvent(3073);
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
                            pushEvent(4609);
                            pushEvent(3073);
                            break;
                        default:
                            break;
                    }
                    if (state[152] != 0)
                    {
                        animateBanner();
                        pushEvent(3075);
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
                    pushEvent(4864);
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
                    pushEvent(5120);
                    break handled;

                case 8704:
                    handleEvent(code);
                    break handled;

                case 8960:
                    if (state[70] == 0)
                    {
                        dispatch(code);
                    }
                    else
                    {
                        resetInput(code);
                    }

                    if (state[152] != 0)
                    {
                        animateBanner();
                        pushEvent(3075);
                    }
                    break handled;

                case 9728:
                    processEvent(code);
                    break handled;

                case 9984:
                    handleOptions(code);
                    break handled;

                case 10240:
                    handleHelp(code);
                    break handled;

                case 10496:
                    updateState(code);
                    break handled;

                case 10752:
                    updateTransition(code);
                    break handled;

                case 11264:
                    runStartState(code);
                    break handled;

                case 11520:
                    handleMenuState(code);
                    break handled;

                case 12032:
                    runScrollScene(code);
                    break handled;

                case 12288:
                    animateCursor(code);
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

                    pushEvent(5393);
                    if (state[54] != 6)
                    {
                        pushEvent(3073);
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

            pushEvent(4353);
        }

        // Volume is reapplied every frame from state[32].
        SoundPlayer.setVolume(state[32]);

		 if( cachedLen != 0 )
		{
			// Each request is dispatched every frame while it is non-zero; 0x01 passes the low
			// byte as the argument, 0x02 resets.
			int addr =  cachedLen & 0xff00;

			if( addr == 0x0100 )
			{
				openEvent( cachedLen & 0x00ff);
			}else if( addr == 0x0200 )
			{
				resetState();
			}
		}

		 if( cachedWidth != 0 )
		{
			int addr =  cachedWidth & 0xff00;

			if( addr == 0x0100 )
			{
				resetScene( cachedWidth & 0x00ff);
			}else if( addr == 0x0200 )
			{
				resetEffects();
			}
		}

		 if( cachedLines != 0 )
		{
			int addr =  cachedLines & 0xff00;

			if( addr == 0x0100 )
			{
				showCard( cachedLines & 0x00ff);
			}else if( addr == 0x0200 )
			{
				resetPlayback();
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
                setup(inventory, 1280);
                writeLog(inventory, 1);
                leaveMenu(9987, 768);
            }
            return;
        }
        catch (SecurityException e)
        {
            leaveMenu(9995, code);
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
                leaveMenu(9984, 513);
            }
            if (code != 513)
            {
                return;
            }
            // Status 1 means the data is usable; 3 and any other status show different messages
            // and both go back to 512.
            connection.select(state[36]);
            int status = connection.getStatus();
            if (status != 1)
            {
                if (status == 3)
                {
                    leaveMenu(9990, 512);
                    return;
                }
                leaveMenu(9991, 512);
                return;
            }
            return;
        }
        catch (SecurityException e)
        {
            leaveMenu(9995, code);
            return;
        }
    }

    /**
     * 768 shows the progress screen, and 769 downloads the file that setup recorded from the data
     * server (app argument 5), then goes on at the step setup recorded.
     */
    private void downloadFile(int code)
    {
        state[177] = 1;
        pushEvent(516);
        if (code == 768)
        {
            state[6] = 0;
            stateMachine.push(769);
            return;
        }
        try
        {
            currentPage.select(state[36]);
            currentPage.download(appParams[5]);
            state[177] = -1;
            writeLog(currentPage, 0);
            stateMachine.push(pendingAction);
        }
        catch (SecurityException e)
        {
            leaveMenu(9995, code);
        }
        catch (Exception e)
        {
            if (++state[6] >= 10)
            {
                stateMachine.clear();
                leaveMenu(9996, 6147);
                return;
            }
            BaseCanvas.sleep(1000L);
            stateMachine.push(769);
        }
    }

    /**
     * Copies the option file fields into state; when the kind is 1 they are also stored as the
     * selection fields that 1290 uses for pageD.
     */
    public void setup(SaveFile sf_option, int f_decide)
    {
        this.pendingAction = f_decide;
        this.currentPage = sf_option;
        resetStatus();
        releaseResources();
        state[78] = this.currentPage.getNumber();
        state[79] = this.currentPage.getCategory();
        state[81] = this.currentPage.getKind();
        state[80] = this.currentPage.getFlag();
        if (state[81] == 1)
        {
            state[82] = this.currentPage.getNumber();
            state[83] = this.currentPage.getCategory();
            state[84] = this.currentPage.getKind();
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
        setChannel(-1, -1);
        // Only the scene and resource steps 1282 to 1289 count progress in state[175]; 1282
        // restarts it at 1, and each later call adds one.
        if (code != 1280 && code != 1281 && code != 1290)
        {
            if (1282 == code)
            {
                state[175] = 0;
            }
            state[175]++;
            pushEvent(5394);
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
                lastZ = 0;
                // falls through
            case 1285:
                loadChunk(code);
                break;
            case 1286:
                state[6] = 0;
                chapter = 0;
                // falls through
            case 1287:
                loadImages(code);
                break;
            case 1288:
                state[6] = 0;
                animTimer = 0;
                // falls through
            case 1289:
                loadFrames(code);
                break;
            case 1290:
                state[185] = 1;
                // The common-data file is no longer needed once loaded.
                inventory = null;
                switch (state[27])
                {
                    case 10:
                        if (checkResume() == 1)
                        {
                            currentReader = new SaveFile();
                            // set takes the kind, category and number in that order.
                            currentReader.set(state[81], state[79], state[78]);
                            currentReader.select(state[36]);
                            pageD.set(state[84], state[83], state[82]);
                            pageD.select(state[36]);
                            if (state[85] != -1)
                            {
                                state[86] = state[85];
                                writeLog(currentReader, 1);
                            }
                            leaveMenu(9988, -1);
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
            inventory.select(state[36]);
            if (!inventory.exists())
            {
                state[177] = 0;
                // Pushed in reverse so 257 runs first, then 261.
                stateMachine.push(261);
                stateMachine.push(257);
                return;
            }
            stream = inventory.openStream(true);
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
                    pushEvent(515);
                    refreshView();
                }
            }
            int soundCount = stream.read();
            System.out.print(new StringBuffer().append("num====================").append(soundCount).toString());
            frames = new PackReader[soundCount];
            for (int i = 0; i < soundCount; i++)
            {
                frames[i] = new PackReader(stream);
                System.out.println(new StringBuffer().append("sound[i]==============").append(frames[i].getLabel()).toString());
                state[7]++;
                if (state[7] % 10 == 0)
                {
                    pushEvent(515);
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
            bgSprite = new FlagSet(actions.length);
            board = new FlagSet(actions.length);
            buffer3 = new byte[actions.length];
            indexTable = new int[256];
            mapData = new int[7][6][9];
            for (int i = 0; i < 7; i++)
            {
                for (int j = 0; j < 6; j++)
                {
                    for (int k = 0; k < 9; k++)
                    {
                        mapData[i][j][k] = stream.read();
                    }
                }
            }
            int rows = stream.read();
            int columns = stream.read();
            frameTable = new int[rows][columns][2];
            for (int i = 0; i < rows; i++)
            {
                for (int j = 0; j < columns; j++)
                {
                    frameTable[i][j][0] = stream.read();
                    frameTable[i][j][1] = stream.read();
                }
            }
            readHeader(stream, frameStack = new int[8]);
            // The stored count is in records of three ints; a count of 4 reads 12 ints.
            SaveFile.table = new int[stream.readInt() * 3];
            for (int i = 0; i < SaveFile.table.length; i++)
            {
                SaveFile.table[i] = stream.readInt();
            }
            // The trailing int is read and ignored.
            stream.readInt();
            helper = new FlagSet(10240);
            StreamUtil.close(stream);
            stream = null;
            System.gc();
            loadFlags();
            state[7]++;
            pushEvent(515);
            refreshView();
            // These buffers are allocated only after the file is closed and the resources are
            // prepared; a failure earlier leaves them from any previous load.
            script = new byte[40960];
            buffer = new int[256];
            lines = new StringBuffer[16];
            counters = new int[16];
            indexA = new int[4];
            for (int i = 0; i < lines.length; i++)
            {
                lines[i] = new StringBuffer(16);
            }
        }
        catch (BrokenDataException e)
        {
            StreamUtil.close(stream);
            saveProgress(inventory);
            writeLog(inventory, 1);
            setup(inventory, 1280);
            leaveMenu(9994, 768);
            return;
        }
        catch (SecurityException e)
        {
            StreamUtil.close(stream);
            leaveMenu(9995, code);
            return;
        }
        catch (DataVersionException e)
        {
            StreamUtil.close(stream);
            saveProgress(inventory);
            writeLog(inventory, 1);
            setup(inventory, 1280);
            leaveMenu(9994, 768);
            return;
        }
        catch (Throwable e)
        {
            StreamUtil.close(stream);
            // give up after ten failed attempts, otherwise retry after a pause
            if (++state[6] >= 10)
            {
                stateMachine.clear();
                leaveMenu(9996, 6147);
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
                sprite = null;
            }
            else if (state[27] == 4)
            {
                stream = StreamUtil.openResource("/KTG_MORNING.dat");
                state[2] = 0;
                sprite = null;
            }
            else if (state[27] == 5)
            {
                stream = StreamUtil.openResource("/KTG_NIGHT.dat");
                state[2] = 0;
                sprite = null;
            }
            else if (state[27] == 6)
            {
                stream = StreamUtil.openResource("/KTG_NOENC.dat");
                state[2] = 0;
                sprite = null;
            }
            else if (state[27] == 9)
            {
                // The scene number in state[63] is stored 0-based; value 2 opens "/KTG_3JOU.dat".
                stream = StreamUtil.openResource(new StringBuffer().append("/KTG_").append(state[63] + 1).append("JOU.dat").toString());
                state[2] = 0;
                sprite = null;
            }
            else if (state[27] == 7)
            {
                stream = StreamUtil.openResource("/KTG_HOLIDAY.dat");
                state[2] = 0;
                sprite = null;
            }
            else if (state[27] == 8)
            {
                stream = StreamUtil.openResource("/KTG_SUSPENSE.dat");
                state[2] = 0;
                sprite = null;
            }
            else
            {
                // A missing selected file is handled like broken data: cleared, marked and rebuilt
                // from step 1282.
                if (!pageD.exists())
                {
                    saveProgress(pageD);
                    writeLog(pageD, 1);
                    setup(pageD, 1282);
                    stateMachine.push(768);
                    leaveMenu(9994, 9987);
                    return;
                }
                stream = pageD.openStream(true);
                // Skips one byte, then every earlier entry by its u16 length, then this entry's
                // own length, so the stream sits at the picture count.
                stream.read();
                // skip the entries stored before this scene
                for (int i = 0; i < pageD.getSkipCount(); i++)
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
                dialogIds = null;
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
            // baseOffset equals the number of embedded pictures; state[29] marks where the second
            // id list starts.
            baseOffset = starts[0];
            state[29] = starts[1];
            if (pictureList.size() + pictureIdList.size() > 0)
            {
                // Sized for embedded pictures plus id entries; only the first entries are filled
                // here, the rest by the picture-loading step.
                animations = new ByteChunk[pictureList.size() + pictureIdList.size()];
                images2 = new Image[pictureList.size() + pictureIdList.size()];
                for (int i = 0; i < pictureList.size(); i++)
                {
                    images2[i] = null;
                    animations[i] = (ByteChunk) pictureList.elementAt(i);
                }
                pictureList.removeAllElements();
            }
            System.gc();
            dialogCount = pictureIdList.size();
            if (dialogCount > 0)
            {
                dialogIds = new int[dialogCount];
                for (int i = 0; i < dialogCount; i++)
                {
                    Integer id = (Integer) pictureIdList.elementAt(i);
                    dialogIds[i] = id.intValue();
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
            actionCode = soundStarts[1];
            if (soundList.size() + soundIdList.size() > 0)
            {
                altFrames = new PackReader[soundList.size() + soundIdList.size()];
                for (int i = 0; i < soundList.size(); i++)
                {
                    altFrames[i] = (PackReader) soundList.elementAt(i);
                }
                soundList.removeAllElements();
            }
            System.gc();
            tickCount = soundIdList.size();
            if (tickCount > 0)
            {
                cache = new int[tickCount];
                for (int i = 0; i < tickCount; i++)
                {
                    Integer id = (Integer) soundIdList.elementAt(i);
                    cache[i] = id.intValue();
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
                itemCount = markerIdList.size();
                // Markers are only sized here; their entries come from the marker step.
                bones = new StreamDrainer[markerIdList.size()];
                iconIndexes = new int[markerIdList.size()];
                for (int i = 0; i < markerIdList.size(); i++)
                {
                    Integer id = (Integer) markerIdList.elementAt(i);
                    iconIndexes[i] = id.intValue();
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
            saveProgress(pageD);
            writeLog(pageD, 1);
            setup(pageD, 1282);
            stateMachine.push(768);
            leaveMenu(9994, 9987);
            return;
        }
        catch (SecurityException e)
        {
            leaveMenu(9995, code);
            StreamUtil.close(stream);
            return;
        }
        catch (DataVersionException e)
        {
            StreamUtil.close(stream);
            saveProgress(pageD);
            writeLog(pageD, 1);
            setup(pageD, 1282);
            stateMachine.push(768);
            leaveMenu(10000, 9987);
            return;
        }
        catch (Throwable e)
        {
            StreamUtil.close(stream);
            // give up after ten failed attempts, otherwise retry after a pause
            if (++state[6] >= 10)
            {
                state[71] = 0;
                writeLog(pageD, 1);
                stateMachine.clear();
                leaveMenu(9996, 6147);
                return;
            }
            BaseCanvas.sleep(1000L);
            stateMachine.push(1283);
            return;
        }
        // On success loading goes on to 1286, which resets chapter before loading pictures by id.
        stateMachine.push(1286);
    }
}
