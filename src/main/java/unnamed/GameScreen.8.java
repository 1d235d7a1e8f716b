package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;

import javax.microedition.lcdui.Graphics;

public class GameScreen extends BaseCanvas implements Drawable, MenuLayout, Drawable2
{
	
	private void drawMenuItem(Graphics g, int itemId)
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
		renderFrame(g, 12, 16);
		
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
	
	private void openEvent(int eventId)
        {
            // Replaying the event that is already open is skipped. resetState and resetSession
            // clear state[53] to -1 so it can play again.
            if (state[53] == eventId && state[69] == 1) return;
            try
            {
                // Ids ending in 26 are ignored.
                if(eventId % 100 == 26) return;
                // Ids below 100 go through toIndex. Larger ids index sprites directly.
                if(eventId / 100 == 0)
                {
                    eventId = toIndex(eventId);
                    sprites[eventId].play(0);
                    if(eventId == -1) return;
                    System.out.println("id:"+eventId);
                }
                else
                {
                    sprites[eventId].play(0);
                }
                
                state[53] = eventId;
                cachedLen = 0x0;
                state[69] = 1;
            }
        catch (Throwable e) {}
        
            // Set even when play throws, since the catch is empty. Not set on the early returns.
            frameCount = eventId;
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
	
	private void resetScene(int id)
	{
	}
	
	private void showCard(int id) 
	{
		try
		{
			if(bones == null) return;
			if(bones[id] == null) return;
			// The track is attached only when option state[38] is 1. Null tables or entries are
			// ignored.
			if(state[38] == 1)
			{
				TrackMixer.attachTrack(bones[id],1);
			}
			cachedLines = 0;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
	}
	
	private void resetState()
	{
		SoundPlayer.stopCurrent();
		state[53] = -1;
		state[69] = 0;
                cachedLen = 0;
	}
	
	private void resetEffects()
	{
		TrackMixer.playAll();
		cachedWidth = 0;
		
	}
	
	private void resetPlayback()
	{
		TrackMixer.stopAll();
		cachedLines = 0;
	}
	
	private void resetSession() 
	{
	    TrackMixer.restartAll();
	    cachedWidth = 0;
            cachedLen = 0;
	    cachedLines = 0;
	    state[69] = 0;
	    state[53] = -1;
	}

	// LZ-style decoding: one flag byte per 8 tokens, a set bit marks a back-reference
	private int decompress(DataInputStream dis, byte[] dst, int offset) 
	{
	    int mask = 0;
	    int maskCount = 0;
	    int srcPos = 0;
	    int pos;
	    byte[] src = new byte[offset];
	    try
	    {
		pos = dis.readInt();
		StreamUtil.readFully(dis, src,0,offset);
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
		painter.saveRecord("KTGSave", buffer2);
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
		dos.writeUTF(texts[4]);
		dos.writeUTF(texts[5]);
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
		texts[4] = dis.readUTF();
		texts[5] = dis.readUTF();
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
	 * 1085 bytes, plus both UTF strings and bgSprite. The total must stay within one 1224-byte
	 * slot.
	 */
	private void writeState(DataOutputStream dos, int slot) throws Exception
	{
		int i;
		// A non-zero first byte is what hasAnySave and hasSaveAt treat as an occupied slot.
		dos.write(101);
		dos.writeLong(Calendar.getInstance().getTime().getTime());
		dos.writeUTF(texts[0]);
		dos.writeUTF(texts[1]);
		dos.writeInt(slot);
		for (i = 54; i <= 174; i++)
		{
			dos.writeInt(state[i]);
		}
		bgSprite.write(dos);
		for (i = 0; i < 9; i++)
		{
			for (int j = 0; j < 13; j++)
			{
				dos.writeInt(cellGrid[i][j]);
			}
		}
		for (i = 0; i < 30; i++)
		{
			dos.writeInt(pendingTimers[i]);
		}
	}
	
	private void readState(DataInputStream dis) throws Exception
	{
		int i;
		dis.read();
		dis.readLong();
		texts[0] = dis.readUTF();
		texts[1] = dis.readUTF();
		// The slot number written by writeState is restored into state[24]. The marker byte and
		// timestamp are skipped.
		state[24] = dis.readInt();
		for (i = 54; i <= 174; i++)
		{
			state[i] = dis.readInt();
		}
		refreshItemInfo();
		bgSprite.read(dis);
		for (i = 0; i < 9; i++)
		{
			for (int j = 0; j < 13; j++)
			{
				cellGrid[i][j] = dis.readInt();
			}
		}
		for (i = 0; i < 30; i++)
		{
			pendingTimers[i] = dis.readInt();
		}
	}
	
	private void saveSlot(int slot, int locationId) 
	{
	    ByteArrayOutputStream baos = null;
	    DataOutputStream dos = null;
	    try
	    {
		baos = new ByteArrayOutputStream(1224);
		
		dos = new DataOutputStream(baos);
		
		writeState(dos, slot);
		dos.flush();
		byte[] buffer = baos.toByteArray();
		int len = buffer.length;
                // Slot locationId occupies bytes 1224*locationId onward in buffer2. A longer
                // record would overwrite the start of the next slot. The whole buffer is rewritten
                // each time.
                for (int i=len-1;i >= 0;i--){
                    buffer2[i+1224*locationId] = buffer[i];
                }
                painter.saveRecord("KTGSave", buffer2);
             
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
                // If the record is missing or short, the exception is swallowed and buffer2 keeps
                // its previous contents.
                StreamUtil.readFully(dis, buffer2, 0, buffer2.length);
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
		if (buffer2[j] != 0) 
		{
			long s = getDayTimestamp(i);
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

	private boolean hasSaveAt(int selectedSlot) 
	{
	    boolean hasSaves = false;
		
	    if (buffer2[1224 * selectedSlot] != 0) 
		{
			hasSaves = true;
		}
		return hasSaves;
	}

	private boolean loadSlot(int locationId) 
	{
	    DataInputStream dis = null;
	    boolean loaded = false;
	    try 
	    {
		dis = new DataInputStream(new ByteArrayInputStream(buffer2));
	    	StreamUtil.skip(dis, locationId * 1224);
	    	readState(dis);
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
		
		board.write(dos);
		
		for (i = 0; i < buffer3.length; i++)
		{
			dos.writeByte(buffer3[i]);
		}
		
		for (i = 0; i < indexTable.length; i++)
		{
			dos.writeInt(indexTable[i]);
		}
                
		for (i = 45; i <= 52; i++)
		{
			dos.writeInt(state[i]);
		}
		
		helper.write(dos);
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
			
	    	board.read(dis);
			
	    	int i;
			
	    	for (i = 0; i < buffer3.length; i++)
			{
                            buffer3[i] = dis.readByte();
			}
			
	    	for (i = 0; i < indexTable.length; i++)
			{
                            indexTable[i] = dis.readInt();
			}
			
	    	for (i = 45; i <= 52; i++)
			{
				state[i] = dis.readInt();
			}
			
	    	helper.read(dis);
	    }
	    catch (RecordNotFoundException e)
	    {
                board.clear();
                 
                for (int i = 0; i < buffer3.length; i++)
                {
                    buffer3[i] = 0;
                }
			
                for (int i = 0; i < indexTable.length; i++)
                {
                    indexTable[i] = 0;
                }
			
                for (int i = 45; i <= 50; i++)
                {
                    state[i] = 0;
                }
			
                helper.clear();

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
	    			state[80] = file.getFlag();
		   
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
	
	private void setChannel(int channel, int vol) 
	{
	    int id = channel;
	    int value = vol;
	    // -1 means default: channel 0, volume 1.
	    if(id == -1) id = 0;
	    if(value == -1) value = 1;
            painter.setColorPair(id,value);
	}
	
	private void applyDelay(int delayMs) 
	{
	    // The delay is stored as a frame count before state 6144 is pushed.
	    state[14] = pixelsToCells(delayMs);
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
}
