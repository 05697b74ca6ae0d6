import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{

    static Graphics graphics = null;
    private static long lastTickA;

    public static GloftBRC3 engine;
    private static long frameStartTime;
    public static long frameDelta;
    private static long animTime;
    private static boolean finished;
    private static boolean gameOverFlag;
    private static long blinkTime;
    
    private static String statusText = "";
    private static int cursorFrame;
    private static int currentLevel;
    public static int sequenceIndex;
    public static int[] cellState;
    public static int[] animFrames3;
    public static int[][] board;
    private static int charIndex;
    private static int[] scratchValues;
    private static int scratchCount;
    private static int[][] levelTable;
    private static byte[][] soundBanks;
    private static boolean blinkVisible;
    private static boolean exitRequested;
    private static boolean highlightActive;
    private static int[] keyMap;
    private static int keyState;
    private static byte[] keyPressCount;
    private static byte[] keyReleaseCount;
    private static int accumulatedTicks;
    private static int idleTicks2;
    private static boolean repeatFlag;
    private static int repeatCountdown;
    private static int previousStatus;
    public static boolean isPaused;
    public static Sprite[] sprites;
    private static Object[] resources;
    private static byte[] levelBytes;	
    private static int[] flagBits;
    private static int animOffset2;
    private static int gameMode2;
    private static int modeB;
    private static int colorIndex3;
    private static int[][] menuTable;
    private static int highlightColor;
    private static Player musicPlayer;
    private static byte[][] soundData;	
    private static String[] soundTypes;	
    private static int[] soundLengths;	
    public static int screenId;		
    private static int activeState;	
    public static String[] strings;
    public static int cursorX;		
    public static int cursorY;		
    public static int cursorZ;
    
    public static int[] levelRows;	
    private static Event pendingEvent;

	/**
	 * Draws nothing unless activeState equals screenId; -1 means no label, action1 is the right
	 * bar, action0 the left.
	 */
	private static void drawOptionLabels(int action0, int action1) {
		if (activeState != screenId) {
			return;
		}
		int highlight = highlightColor;
		if (action1 != -1) {
			if (highlightActive) {
				// The palette switches to 8 for two of every four blinkTime steps.
				if (blinkTime % 4L < 2L) {
					sprites[54].setPalette(8);
				} else {
					sprites[54].setPalette(highlight);
				}
				blinkVisible = true;
			} else {
				sprites[54].setPalette(highlight);
			}
			if (action1 == 6) {
				drawScrollBar(280, 80);
				drawLayer(3, action1, 365, 594);
			} else {
				// Bars are at least 60 wide; a 40-pixel label plus 8 becomes 60, so the bar starts
				// at 300 and the text is centred at 330.
				int barWidth = measureMaxWidth(strings[action1], 16) + 8;
				if (barWidth < 60) {
					barWidth = 60;
				}
				drawScrollBar(360 - barWidth, barWidth);
				measureTextWidth(strings[action1],
						360 - barWidth / 2, 601, highlight + 16, 0);
			}
		}
		if (action0 != -1) {
			if (exitRequested) {
				if (blinkTime % 4L < 2L) {
					sprites[54].setPalette(8);
				} else {
					sprites[54].setPalette(highlight);
				}
				blinkVisible = true;
			} else {
				sprites[54].setPalette(highlight);
			}
			if (cursorFrame == 4) {
				drawLayer(54, 20, 2, 611);
				return;
			}
			int barWidth = measureMaxWidth(strings[action0], 16);
			if (barWidth < 60) {
				barWidth = 60;
			}
			drawScrollBar(0, barWidth + 8 + 1);
			measureTextWidth(strings[action0], barWidth / 2, 601,
					highlight + 16, 0);
		}
	}
	
	private static void drawScrollBar(int x, int width) {
		drawLayer(54, 16, x + 2, 640);
		drawLayer(54, 17, x + width - 2, 640);
		graphics.setClip(x + 2, 0, width - 4, 640);
		// Frame 18 repeats every 8 pixels between the caps, and the clip trims the last one; width
		// 60 draws 56 / 8 + 1 = 8 pieces.
		int count = (width - 4) / 8 + 1;
		for (int n = 0; n < count; n++) {
			drawLayer(54, 18, x + 2 + n * 8, 640);
		}
		resetClip();
	}

    private static void drawSprites( int buff[], int x, int y, int width, int height )
    {
        drawTiledRegion( buff, 0, y, 360, height );
        sprites[54].paintFrame( graphics, 10, 0xb4, y, 0 );
        sprites[54].paintFrame( graphics, 11, 0xb4, y + height, 0 );
    }

    /**
     * The region is first clipped to the 360x640 screen; nothing is drawn when it is empty.
     */
    private static void drawTiledRegion( int at[], int startX, int startY, int regionWidth, int regionHeight )
    {
        int x = startX;
        int y = startY;
        int w = regionWidth;
        int h = regionHeight;
        int bottomY;
        if( startX < 0 )
        {
            x = 0;
        }
        if( startY < 0 )
        {
            y = 0;
            h = regionHeight + startY;
        }
        if( x + w > 360 )
        {
            w = 360 - x;
        }
        if( y + h > 640 )
        {
            h = 640 - y;
        }
        if( w <= 0 || h <= 0 )
        {
            return;
        }
        // The tile height equals the clipped height, so the loop draws once.
        int tileH = h;
        for( bottomY = 0; bottomY < h; bottomY += tileH )
        {
            if( bottomY + tileH <= h )
            {
                drawRgbRegion( graphics, at, 0, w, x, y + bottomY, w, tileH );
                continue;
            }
            drawRgbRegion( graphics, at, 0, w, x, y + bottomY, w, h - bottomY );
            bottomY = h;
        }
    }

    /**
     * Clips the destination to the 360x640 screen and moves the start offset past clipped columns
     * and rows.
     */
    private static void drawRgbRegion( Graphics g, int rgbData[], int offset, int stride, int x, int y, int width, int height )
    {
        int off = offset;
        int w = width;
        int h = height;
        int i = x;
        int j = y;
        if( i < 0 )
        {
            w += i;
            off = -i;
            i = 0;
        } else
        if( i + w > 360 )
        {
            w -= (i + w) - 360;
        }
        if( j < 0 )
        {
            h += j;
            off -= j * stride;
            j = 0;
        } else
        if( j + h > 640 )
        {
            h -= (j + h) - 640;
        }
        int rgb[] = new int[w * h];
        if( w > 0 && h > 0 )
        {
            System.arraycopy( rgbData, off, rgb, 0, rgb.length );
        }
        g.drawImage( Image.createRGBImage( rgb, w, h, true ), i, j, 0 );
    }

    /* ================================================================================================================
     *  InputController
     * ================================================================================================================
     */

    private static void refreshPieces()
    {
        keyState = 0;
        for( int i = 0; i < 19; i++)
        {
        	keyReleaseCount[ i ] = (keyPressCount[ i ] = 0);
        }

    }

    public final void keyPressed( int keyCode ) {
		animTime = 0L;

		// These codes change no key state, though animTime is still reset.
		switch (keyCode) {
		case -37:
		case -36:
		case -11:
		case -8:
		case -25:
		case -20:
		case -10:
		case -3:
		case -4:
		case -12:
			break;
		default:
			setKeyState(true, findKeyIndex(keyCode));
			// Holds the first key code still down; only releasing that same key clears it.
			if (idleTicks2 == 0) {
				idleTicks2 = keyCode;
			}
			break;
		}
	}

	/**
	 * Each key keeps two queued events (1 pressed, -1 released, 0 empty), so a press and release
	 * inside one frame are both seen; a third event replaces both with the latest pair.
	 */
	private static void setKeyState(boolean pressed, int index) {
		if (keyPressCount[index] == 0) {
			keyPressCount[index] = (byte)(pressed ? 1 : -1);
		} else if (keyReleaseCount[index] == 0) {
			keyReleaseCount[index] = (byte)(pressed ? 1 : -1);
		} else if (pressed) {
			keyReleaseCount[index] = 1;
			keyPressCount[index] = -1;
		} else {
			keyPressCount[index] = 1;
			keyReleaseCount[index] = -1;
		}
	}

	private static int findKeyIndex(int keyCode) {
		for (int index = 0; index < 19; index++) {
			if (keyMap[index] == keyCode) {
				return index;
			}
		}
		// Unmapped key codes land on index 0.
		return 0;
	}

	public final void keyReleased(int keyCode) {
		setKeyState(false, findKeyIndex(keyCode));
		if (idleTicks2 == keyCode) {
			idleTicks2 = 0;
		}
		accumulatedTicks = 0;
	}

    private static void setKeyBits( int bits )
    {
        keyState |= bits;
    }

    private static void clearKeyBits( int bits )
    {
        keyState &= ~bits;
    }

    /**
     * A key whose second queued event is a release loses its held bit unless its first event is a
     * press.
     */
    private static void releaseStaleKeys()
    {
        for( int i = 0; i < 19; i++ )
        {
            if( keyReleaseCount[ i ] == -1 )
            {
                if( keyPressCount[ i ] != 1 )
                {
                    clearKeyBits( 1 << i );
                    keyReleaseCount[ i ] = 0;
                }
            }
        }

    }

    private static boolean isKeyHeld( int bits )
    {
        if( (keyState & bits) != 0 )
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Fires on a fresh press, then, once held past 500 accumulated ticks, each time the countdown
     * runs out; with frameDelta 50 the countdown reaches 0 after ten calls and the next call
     * fires.
     */
    private static boolean checkKeyRepeat( int bits )
    {
        if( checkKeyPressed( bits ) )
        {
            repeatCountdown = 500;
            return true;
        } else if( !(repeatFlag = isKeyHeld( bits ) && accumulatedTicks > 500) )
        {
            return false;
        } else if( repeatCountdown <= 0 )
        {
            repeatCountdown = 500;
            return true;
        } else
        {
            repeatCountdown = (int)((long)repeatCountdown - frameDelta );
            return false;
        }
    }

    /**
     * True only when the bit is set now but was not in previousStatus; a hit also drops
     * pendingEvent.
     */
    private static boolean checkKeyPressed( int bits )
    {
        if( (previousStatus & bits) != 0 )
        {
            return false;
        }
        if( (keyState & bits) != 0 )
        {
        	pendingEvent = null;
        	return true;
        } else
        {
            return false;
        }
    }


    public static void clearDirty()
    {
        isPaused = false;
    }

    /**
     * Value v sets bit v % 32 of word v / 32 + 2, leaving words 0 and 1 alone; 70 sets bit 6 of
     * word 4.
     */
    private static void markFlagBits( int values[] )
    {
        for( int i = 0; i < values.length; i++ )
        {
            int v = values[ i ];
            int idx = v / 32;
            int bit = v % 32;
            flagBits[ idx + 2 ] |= 1 << bit;
        }

    }
	
	// Low 3 bits of flags select the cache mode; bits 13-20 and 21-28 give the cached range
	private static void applySpriteFrame(int type, int slot, int flags) {
		if (slot == 40) {
			int shade = colorIndex3;
			boolean gradient1 = gameMode2 == 2
					|| (gameMode2 == 1 && modeB == 1);
			boolean hollow = gameMode2 == 3
					|| (gameMode2 == 1 && modeB == 2);
			if (gradient1) {
				shade = 5;
			}
			if (hollow) {
				shade = 6;
			}
			if (currentLevel == 5) {
				flags = 1161;
			} else if (currentLevel == 13) {
				flags = 1033;
			} else {
				// Mode 1 with bit 3 set builds only the palette whose bit is 16 << n; shade 5
				// gives 512 | 9 = 521. 1161 selects palettes 3 and 6, 1033 only palette 6; neither
				// sets bit 12, so both use the full range.
				flags = 16 << shade | 9;
			}
		}
		Sprite spr = sprites[slot];
		int frameMode = flags & 7;
		boolean fillFrame = (flags & 8) == 0;
		// With bit 12 clear, the range from bits 13-28 is ignored and the whole sprite is cached
		// (0 to -1).
		boolean forceZero = (flags & 4096) == 0;
		int param1 = (flags >> 13) & 0xFF;
		int param2 = (flags >> 21) & 0xFF;
		// Cache settings are reset on every call before the mode is applied.
		spr.noCache = false;
		spr.paletteImages = null;
		// Mode 4 only marks the sprite uncached, and mode 0 leaves it with the caches reset just
		// above.
		if (frameMode == 4) {
			spr.noCache = true;
			return;
		}
		if (frameMode == 0) {
			return;
		}
		if (forceZero) {
			param1 = 0;
			param2 = -1;
		}
		// Bits 22, 23 and 24 lie inside the param2 field (bits 21-28), so when bit 12 is set they
		// also change the cached range.
		boolean lockAnim = (flags & 8388608) == 8388608;
		spr.releaseAfterCache = lockAnim;
		spr.cacheOption = (flags & 16777216) == 16777216;
		if (frameMode == 2) {
			spr.cacheModules(param1, param2);
			if (lockAnim) {
				spr.releaseData();
			}
		}
		if (frameMode == 3) {
			spr.cacheModules(0, -1);
			if (lockAnim) {
				spr.releaseData();
			}
			spr.cacheFrames(param1, param2);
			spr.frameCache = null;
		}
		if (frameMode == 1) {
			for (int n = 0; n < spr.paletteCount; n++) {
				if (fillFrame
						|| (flags & 16 << n) != 0) {
					spr.buildPaletteImages(n, param1, param2, -1);
					spr.setPalette(n);
				} else if (spr.paletteImages != null) {
					spr.paletteImages[n] = null;
				}
			}
		}
		if (frameMode == 5) {
			spr.cacheModules(param1, param2);
			if (lockAnim) {
				spr.releaseData();
			}
			for (int n = 0; n < spr.paletteCount; n++) {
				if (fillFrame
						|| (flags & 16 << n) != 0) {
					spr.setPalette(n);
					spr.buildPaletteRgb(n, param1, param2);
				} else if (spr.paletteRgb != null) {
					spr.paletteRgb[n] = null;
				}
			}
			spr.frameCache = null;
		}
		// Bit 22 set skips finishCaching.
		boolean prop2 = (flags & 4194304) == 4194304;
		if (!prop2) {
			spr.finishCaching(frameMode != 1);
		}
	}

	private static void loadNextResource() {
		try {
			loadResource(140 + (animOffset2 << 1));
		} catch (Exception ex) {
		}
	}

	// Each resource record is 9 bytes: type, slot, unused, packed args (big-endian int), file number, entry index
	private static void loadResource(int slot) throws Exception {
		int base = slot * 9;
		byte type = levelBytes[base];
		int slot2 = levelBytes[base + 1] & 0xFF;
		int fileNumber = levelBytes[base + 7] & 0xFF;
		int fileIndex = levelBytes[base + 8] & 0xFF;

		// The four packed-argument bytes sit at record offsets 3 to 6, most significant first;
		// bytes 00 00 04 89 give 1161.
		base += 3;
		int packedArgs = (levelBytes[base + 3] & 0xFF)
				| ((levelBytes[base + 2] & 0xFF) << 8)
				| ((levelBytes[base + 1] & 0xFF) << 16)
				| ((levelBytes[base] & 0xFF) << 24);

		switch (type) {
		case 0: // Sprite
		case 4:
		{
			if (sprites[slot2] != null) return;

			ScaleUtil.openPack("/" + fileNumber);
			sprites[slot2] = new Sprite();
			sprites[slot2].load(ScaleUtil.readEntry(fileIndex), 0, 0, -1);
			
			// Sprite 46 gets fixed palette caches instead of the packed flags
			if (slot2 == 46) { 
				sprites[slot2].buildPaletteImages(0, 0, -1, -1);
				sprites[slot2].buildPaletteImages(1, 0, 0, -1);
				sprites[slot2].buildPaletteImages(1, 1, -1, 0);
				sprites[slot2].buildPaletteImages(2, 0, 0, -1);
				sprites[slot2].buildPaletteImages(2, 1, -1, 0);
				sprites[slot2].buildPaletteImages(3, 0, 0, -1);
				sprites[slot2].buildPaletteImages(3, 1, -1, 0);
				sprites[slot2].buildPaletteImages(4, 0, 0, -1);
				sprites[slot2].buildPaletteImages(4, 1, -1, 0);
				return;
			}

			if (packedArgs != 0) {
				applySpriteFrame(slot, slot2, packedArgs);
			}
			break;
		}

		case 1: // Text Strings
		{
			ScaleUtil.openPack("/" + fileNumber);
			byte[] textBlob = ScaleUtil.readEntry(fileIndex);
			ScaleUtil.closePack();
			
			ScaleUtil.openPack("/" + (fileNumber + 1));
			byte[] offsetsBlob = ScaleUtil.readEntry(0);
			ScaleUtil.closePack();

			int readIdx = 0;
			int stringCount = (offsetsBlob[readIdx++] & 0xFF) + ((offsetsBlob[readIdx++] & 0xFF) << 8);
			short[] offsets = new short[stringCount + 1];
			// offsets[0] stays 0; the table holds only the start of strings 1 to count-1, and the
			// end of the last one is the text length.
			for (int n = 0; n < stringCount - 1; n++) {
				offsets[n + 1] = (short) ((offsetsBlob[readIdx++] & 0xFF) + ((offsetsBlob[readIdx++] & 0xFF) << 8));
			}
			offsets[stringCount] = (short) textBlob.length;

			strings = new String[stringCount];
			for (int n = 0; n < stringCount; n++) {
				int startOffset = offsets[n] & 0xFFFF;
				// One byte after each string is left out; offsets 0 and 6 give a 5-byte first
				// string.
				int len = ((offsets[n + 1] & 0xFFFF) - (offsets[n] & 0xFFFF)) - 1;
				StringBuffer sb = new StringBuffer(len / 2 + 2);
				
				int pos = startOffset;
				while (pos < startOffset + len) {
					if ((textBlob[pos] & 128) == 0) {
						// ASCII char
						sb.append((char) (textBlob[pos++] & 255));
					} else if ((textBlob[pos] & 224) == 192) {
						// UTF-8 2-byte
						if (pos + 1 >= startOffset + len || (textBlob[pos + 1] & 192) != 128) throw new Exception();
						// Two-byte sequence: C3 A9 becomes (3 << 6) | 0x29 = 0xE9.
						sb.append((char) (((textBlob[pos++] & 31) << 6) | (textBlob[pos++] & 63)));
					} else if ((textBlob[pos] & 240) == 224) {
						// UTF-8 3-byte
						if (pos + 2 >= startOffset + len || (textBlob[pos + 1] & 192) != 128 || (textBlob[pos + 2] & 192) != 128) throw new Exception();
						sb.append((char) (((textBlob[pos++] & 15) << 12) | ((textBlob[pos++] & 63) << 6) | (textBlob[pos++] & 63)));
					} else {
						// A malformed or 4-byte sequence aborts the whole load; loadNextResource
						// swallows the exception.
						throw new Exception();
					}
					// Set on each pass of the loop, so a string with no bytes stays null.
					strings[n] = sb.toString();
				}
			}
			break;
		}

		case 2: // Background Image
			if (ScaleUtil.background != null) return;
			ScaleUtil.openPack("/22");
			ScaleUtil.loadBackground(1, 2, 0);
			break;

		case 7: // Generic Data Blob
		{
			if (resources[slot2] != null) {
				// Dropping the old reference before reading lets its memory go; slot 22 keeps its
				// old object until the assignment below replaces it.
				if (slot2 != 22) { 
					resources[slot2] = null;
				}
			}
			ScaleUtil.openPack("/" + fileNumber);
			byte[] rawRes = ScaleUtil.readEntry(fileIndex);
			
			if (slot2 == 15) { // kept as raw bytes
				resources[slot2] = rawRes;
			} else {
				ScaleUtil.setBuffer(rawRes);
				resources[slot2] = readObjectArray(rawRes);
			}
			break;
		}

		case 8: // Apply Frame Data
			applySpriteFrame(fileIndex, levelBytes[(fileIndex * 9) + 1], packedArgs);
			break;

		case 9: // Audio
		{
			ScaleUtil.openPack("/" + fileNumber);
			byte[] audioBytes = ScaleUtil.readEntry(fileIndex);
			int id = slot2;
			int len = packedArgs;
			
			// A sound id is filled once; later records for the same id are ignored until it is
			// unloaded.
			if (soundData[id] == null) {
				try {
					// Simple signature check for MIME type
					String mime = "audio/midi";
					if (audioBytes[0] == 77 && audioBytes[1] == 84 && audioBytes[2] == 104 && audioBytes[3] == 100) mime = "audio/midi"; // MThd
					else if (audioBytes[0] == 82 && audioBytes[1] == 73 && audioBytes[2] == 70 && audioBytes[3] == 70) mime = "audio/x-wav"; // RIFF
					else if (audioBytes[0] == 35 && audioBytes[1] == 33 && audioBytes[2] == 65 && audioBytes[3] == 77) mime = "audio/amr"; // #!AM
					else if (audioBytes[0] == 77 && audioBytes[1] == 77 && audioBytes[2] == 77 && audioBytes[3] == 68) mime = "audio/x-smaf"; // MMMD
					
					soundTypes[id] = mime;
					soundData[id] = new byte[audioBytes.length];
					System.arraycopy(audioBytes, 0, soundData[id], 0, audioBytes.length);
					soundLengths[id] = len;
				} catch (Exception e) {
					soundData[id] = null;
				}
			}
			break;
		}

		case 10: // Raw Data Blob
			ScaleUtil.openPack("/" + fileNumber);
			resources[slot2] = ScaleUtil.readEntry(fileIndex);
			break;

		case 11: // Byte Table Group
		{
			ScaleUtil.openPack("/" + fileNumber);
			byte[] tileBytes = ScaleUtil.readEntry(fileIndex);
			
			// A count byte, then per entry a length byte followed by its data
			int pos = 0;
			// Count and lengths are signed bytes, so each entry holds at most 127 bytes; 2, 3, a,
			// b, c, 1, d gives entries {a, b, c} and {d}.
			int count = tileBytes[pos++];
			soundBanks = new byte[count][];
			for (int i = 0; i < count; i++) {
				int len = tileBytes[pos++];
				soundBanks[i] = new byte[len];
				System.arraycopy(tileBytes, pos, soundBanks[i], 0, len);
				pos += len;
			}
			break;
		}

		default:
			break;
		}
	}

	private static void unloadResource(int index) {
		int base = index * 9;
		byte type = levelBytes[base];
		byte slot = levelBytes[base + 1];

		switch (type) {
		case 9: // Audio
			byte soundSlot = slot;
			stopPlayer(slot);
			if (soundData[soundSlot] != null) {
				if (musicPlayer != null) {
					musicPlayer.close();
					musicPlayer = null;
					soundData[soundSlot] = null;
				}
			}
			break;
		case 0: // Sprite
			// Caches are cleared before the sprite slot is emptied.
			if (sprites[slot] != null) {
				sprites[slot].paletteRgb = null;
				sprites[slot].frameCache = null;
				sprites[slot].moduleCache = null;
				sprites[slot].paletteImages = null;
			}
			sprites[slot] = null;
			break;
		case 11: // Byte Table Group
			soundBanks = null;
			break;
		case 7: // Generic Data
			resources[slot] = null;
			break;
		default:
			break;
		}
	}

	private static Object readObjectArray(byte[] data) {
		Object resultArray;
		// The high nibble picks the stored width, the low 3 bits the element type, bit 3 a 16-bit
		// length; 0x2A reads an int[] with a 16-bit length and 32-bit values.
		int typeByte = ScaleUtil.readByte();
		int dataKind = typeByte >> 4;
		int elemType = typeByte & 7;
		int length = (typeByte & 8) != 0 ? ScaleUtil.readShort() : ScaleUtil.readByte();

		switch (elemType) {
		case 0: // byte[]
			byte[] result = new byte[length];
			for (int n = 0; n < length; n++) {
				result[n] = (byte)ScaleUtil.readByte();
			}
			resultArray = result;
			break;

		case 1: // short[]
			short[] resultShorts = new short[length];
			if (dataKind == 0) {
				for (int n = 0; n < length; n++) {
					resultShorts[n] = (byte)ScaleUtil.readByte();
				}
			} else {
				for (int n = 0; n < length; n++) {
					resultShorts[n] = (short) ScaleUtil.readShort();
				}
			}
			resultArray = resultShorts;
			break;

		case 2: // int[]
			int[] resultInts = new int[length];
			if (dataKind == 0) {
				for (int n = 0; n < length; n++) {
					resultInts[n] = (byte)ScaleUtil.readByte();
				}
			} else if (dataKind == 1) {
				for (int n = 0; n < length; n++) {
					resultInts[n] = (short) ScaleUtil.readShort();
				}
			} else {
				for (int n = 0; n < length; n++) {
					resultInts[n] = ScaleUtil.readInt();
				}
			}
			resultArray = resultInts;
			break;

		// Types 3-7 nest: the low two bits pick byte, short or int (3 also gives int), and kind 2
		// makes one level of arrays, otherwise two.
		default: // Object array
			Object[] resultObjs;
			int subType = elemType & 3;
			if (subType == 0) {
				resultObjs = (dataKind == 2) ? (Object[]) new byte[length][] : (Object[]) new byte[length][][];
			} else if (subType == 1) {
				resultObjs = (dataKind == 2) ? (Object[]) new short[length][] : (Object[]) new short[length][][];
			} else {
				resultObjs = (dataKind == 2) ? (Object[]) new int[length][] : (Object[]) new int[length][][];
			}
			
			for (int n = 0; n < length; n++) {
				// Each child starts with its own type byte, read from the buffer set by
				// ScaleUtil.setBuffer.
				resultObjs[n] = readObjectArray(data);
			}
			resultArray = resultObjs;
			break;
		}
		return resultArray;
	}

	// Groups below 5 use two values per item, the rest three
	private static int lookupStat(int index) {
		int groupIdx = index / 5;
		int itemIdx = index % 5;
		int rowLen = groupIdx < 5 ? 2 : 3;
		return menuTable[groupIdx][itemIdx * rowLen + 1];
	}
}
