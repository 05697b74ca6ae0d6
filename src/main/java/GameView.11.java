/*
 * Keeps the game's screen state in static fields and supplies the helpers the canvas loop uses.
 * Key presses are tracked as bits in one mask, with hold and auto-repeat timing. Resources
 * described by 9-byte records in packedData are loaded into and freed from the sprites, resources,
 * players, strings and levelBytes tables by slot. Round setup picks item ids, writes them into
 * saveData and resolves each one to a region. Backgrounds are drawn as colour gradients.
 * prepareChosenIds must run before advanceToNext, which steps lastEventTick through chosenIds, and
 * resetRoundState then clears the per-round counters.
 */
import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameView extends GameCanvas implements Runnable {
    public static int levelIndex2;

    private long startTime2;

    static Graphics graphics = null;
    public static GloftBRC3 engine;
    public static long frameDelta;

    private static int[] cells;

    private static int fixedOne = 262144;

    private static int boxWidth2 = 80;

    private static int fixedMaxX = 3276;

    private static int baseY = 40;

    private static int barWidth = 140;

    private static int fixedMinX = 2457;

    private static int fixedScale = 4096;

    private static boolean initialized = false;

    private static boolean keyPressedFlag = false;

    /**
     * Set at class initialisation from two fields declared above it, so both already hold their
     * values: 4096 - 2457 = 1639. The null cast only selects the class, because the fields are
     * static and nothing is dereferenced.
     */
    private static int fixedRange = ((GameView) null).fixedScale - ((GameView) null).fixedMinX;

    private static int selectedIndex;

    private static boolean commentsShown;

    /**
     * One flag per subMode value (0 to 2), set by advanceToNext when that mode's run of rounds
     * ends.
     */
    private static boolean[] channelActive = new boolean[3];

    private static int scrollOffset = -60;

    private static long countdown;

    private static int clockHour;

    private static int clockMinute;

    public static int clockDay;

    private static int state;

    private static int clockPhase;

    private static int stageTicks;

    private static ActorBank cacheRef;

    private static int frameCounter;

    private static int categoryIndex;

    private static int levelIndex;

    private static int inputTimer;

    private static boolean answered;

    private static int resultIndex;

    private static int cursorPos;

    private static byte[][] tileData;

    private static int attempts;

    private static int[] guessHistory;

    private static int[][] guessGrid;

    private static boolean showHints;

    private static boolean dialogOpen;

    private static boolean bonusShown;

    private static int hits;

    private static int baseScroll;

    private static int combo;

    private static int bonusTimer;

    private static int bonusCount;

    private static int bonusLimit;

    private static int combo2;

    private static int fadeSteps;

    private static int lifeTimer;

    private static boolean isPaused;

    private static int coinCount;

    private static int loseCount;

    private static int difficultyScale;

    private static int countdownSeconds;

    private static int endingTimer;

    private static boolean endingStarted;

    private static int nextScene;

    private static byte[][] levelBytes;

    /**
     * Bit i is set while key index i is down; clearReleasedKeys scans indexes 0 to 18.
     */
    private static int keyEvents;

    /**
     * Per-key state arrays: a key whose keyHeld entry is -1 and whose keyDown entry is not 1 has
     * its bit cleared by clearReleasedKeys.
     */
    private static byte[] keyDown;

    private static byte[] keyHeld;

    /**
     * How long the current key has been held, in frameDelta units; checkRepeatKey repeats only
     * past 500, and any key release resets it.
     */
    private static int heldTime;

    private static int lastKeyCode;

    private static boolean repeatFlag;

    /**
     * Countdown to the next auto-repeat, reduced by frameDelta on each check and reloaded to 500
     * whenever a repeat fires.
     */
    private static int repeatDelay;

    /**
     * Keys whose bits are set here are reported as not held by isKeyHeld, even when their event
     * bit is set.
     */
    private static int blockedMask;

    public static Sprite[] sprites;

    private static Object[] resources;

    /**
     * Sequence of 9-byte section records, addressed by section index times 9.
     */
    private static byte[] packedData;

    /**
     * setBitfieldBits writes only from word 2 onward.
     */
    private static int[] bitfield;

    private static int gameMode;

    private static int subMode;

    private static int regionIndex;

    private static boolean pauseMenuOpen;

    /**
     * Index of the current entry in chosenIds; -1 before the first round.
     */
    private static int lastEventTick;

    private static int[] chosenIds;

    /**
     * Rows 0 to 4 hold (code, id) pairs and rows 5 and 6 hold (code, id, region) triples.
     */
    private static int[][] itemGrid;

    private static int[] codeTable;

    private static int anchorScore;

    private static int[] hitOrder;

    private static int[] hitOrderB;

    private static int bestStage;

    private static int bestTime;

    private static int bestScore2;

    private static int[] resultScores;

    private static int lastChoice;

    private static int lastChoice2;

    private static int currentOption;

    private static int[] progressSteps;

    private static boolean hasLoaded;

    /**
     * Three ints per background style: start colour, end colour and gradient direction.
     */
    private static int[] colors;

    private static Player[] players;

    private static int currentPlayer;

    /**
     * Parameter word from each sound section's record; getPlayerSetting reads its low 4 bits.
     */
    private static int[] playerTimes;

    private static String[] strings;

    private static int[][] presetTable;

    /**
     * Persistent bytes: offset 84 holds a 1-based slot, 94 onward holds per-slot choices, 312 to
     * 316 the chosen ids, and 327 and 329 select the preset order for subMode 0 and 2.
     */
    private static byte[] saveData;

    private static int pendingCount;

    public final void keyReleased(int keyCode) {
		int key = keyCode;
		// The key code is mapped to a key index before its state is cleared.
		setKeyState(false, findKeyIndex(key));

		// Only the most recently pressed key is forgotten here, so releasing some other key keeps
		// tracking the latest press.
		if (lastKeyCode == key) {
			lastKeyCode = 0;
		}
		// Any release ends the current hold, so auto-repeat has to build up again from zero.
		heldTime = 0;
	}

    private static void setKeyFlag(int flag) {
        keyEvents |= flag;
    }

    private static void clearKeyFlag(int flag) {
        keyEvents &= ~flag;
    }

    private static void clearReleasedKeys() {
        for (int index = 0; index < 19; index++) {
            // A key is dropped only once it has been marked released and is no longer reported
            // down.
            if (keyHeld[index] == -1 && keyDown[index] != 1) {
                clearKeyFlag(1 << index);
                keyHeld[index] = 0;
            }
        }
    }

    private static boolean checkRepeatKey(int keyBit) {

		boolean held;
		// An unblocked key bit returns true on every call and reloads the repeat delay.
		if (held = isKeyHeld(keyBit)) {
			repeatDelay = 500;
			return true;
		}

		// Only reached when the key's bit is blocked or clear; a blocked key that has been held
		// past 500 then repeats on a timer. With frameDelta 100 the delay runs 500, 400, 300, 200,
		// 100, 0, and the sixth call returns true.
		if (!(repeatFlag = ((keyEvents & keyBit) != 0) && heldTime > 500)) {
			return false;
		}
		if (repeatDelay <= 0) {
			repeatDelay = 500;
			return true;
		}
		repeatDelay = (int) (repeatDelay - frameDelta);
		return false;
	}

    private static boolean isKeyHeld(int keyBit) {

		if ((blockedMask & keyBit) != 0) {
			return false;
		}

		boolean held;

		return held = (keyEvents & keyBit) != 0;
	}

    private static void setBitfieldBits(int[] values) {

		for (int i = 0; i < values.length; i++) {
			int value = values[i];
			// Each int word stores 32 flags: value 37 gives word 1, bit 5, so bit 5 of bitfield[3]
			// is set.
			int word = value / 32;
			int bit = value % 32;
			bitfield[word + 2] |= 1 << bit;
		}
	}

    private static void applyLayerFlags(int record, int spriteIndex, int flags) {
		Sprite[] list = sprites;
		// The low 3 bits select the mode; bit 3 clear means every slot, otherwise bits 4 and up
		// pick the slots; bit 12 clear replaces the two byte parameters from bits 13 to 20 and 21
		// to 28 with 0 and -1.
		int mode = flags & 7;

		boolean allSlots = (flags & 8) == 0;
		boolean reset = (flags & 4096) == 0;
		int pad1 = 0;
		int pad2 = 0;

		int param1 = flags >> 13 & 255;
		int param2 = flags >> 21 & 255;

		// Visibility and slot data are reset first, so mode 0 leaves a visible sprite with no
		// slots.
		list[spriteIndex].hidden = false;
		list[spriteIndex].slots = null;

		if (mode == 4) {
			list[spriteIndex].hidden = true;
			return;
		}

		if (mode == 0) {
			return;
		}

		if (reset) {
			param1 = 0;
			param2 = -1;
		}

		// For example, flags 1 is mode 1 with all slots and reset parameters, so each slot gets
		// setSlot(slot, 0, -1, -1) and animation is then switched off.
		if (mode == 1) {
			for (int slot = 0; slot < list[spriteIndex].slotCount; slot++) {
				// A slot left out of the mask is emptied, but only when a slot array already
				// exists.
				if (!allSlots && (flags & 16 << slot) == 0) {
					if (list[spriteIndex].slots != null) {
						list[spriteIndex].slots[slot] = null;
					}
				} else {
					list[spriteIndex].setSlot(slot, param1, param2, -1);
					list[spriteIndex].clearSlot(slot);
				}
			}
		}

		boolean flagC = (flags & 4194304) == 4194304;

		// When bit 22 is clear, animation is on for every mode that reaches this point except mode
		// 1.
		if (!flagC) {
			list[spriteIndex].setAnimated(mode != 1);
		}
	}

    // Each section record is 9 bytes: type, slot, then a 32-bit big-endian parameter at offset 3,
    // the resource file at offset 7 and the block inside it at offset 8.
    private static void loadSection(int index) {
		try {
			int base = index * 9;

			byte type = packedData[base];
			int slot = packedData[base + 1] & 255;

			int resId = packedData[base + 7] & 255;
			int blockIndex = packedData[base + 8] & 255;

			int offset = base + 3;
			// Combines the four bytes big-endian, so 00 00 01 02 gives 258.
			int extra = (packedData[offset + 3] & 255) + ((packedData[offset + 2] & 255) << 8)
					+ ((packedData[offset + 1] & 255) << 16) + ((packedData[offset] & 255) << 24);

			switch (type) {
			case 0:
			case 4: {
				Sprite[] list;
				// A slot that already holds a sprite is left untouched, so loading the same
				// section twice does nothing.
				if ((list = sprites)[slot] != null) {
					return;
				}

				RandomUtil.open(new StringBuffer().append("/").append(resId).toString());

				list[slot] = new Sprite();
				list[slot].load(RandomUtil.readBlock(blockIndex), 0, 0, -1);

				if (extra != 0) {
					applyLayerFlags(index, slot, extra);
					return;
				}
				break;
			}
			case 1: {
				RandomUtil.open(new StringBuffer().append("/").append(resId).toString());

				byte[] textBytes = RandomUtil.readBlock(blockIndex);

				RandomUtil.close();

				// The index for a text block is block 0 of the next resource number, so text in
				// "/5" takes its index from "/6".
				RandomUtil.open(new StringBuffer().append("/").append(resId + 1).toString());

				byte[] indexBytes = RandomUtil.readBlock(0);

				RandomUtil.close();
				int pos = 0;

				pos++;
				int count = indexBytes[0] & 255;

				pos++;
				int total;
				// The first two index bytes give the string count, low byte first; the rest are
				// 16-bit little-endian start offsets for strings 1 and up, with string 0 starting
				// at 0.
				short[] offsets = new short[(total = count + ((indexBytes[1] & 255) << 8)) + 1];

				for (int k = 0; k < total - 1; k++) {
					offsets[k + 1] = (short) ((indexBytes[pos++] & 255) + ((indexBytes[pos++] & 255) << 8));
				}

				// The text length closes the last string. Each string drops one byte before the
				// next start: with offsets 0, 6 and a 10-byte text, the strings are bytes 0 to 4
				// and 6 to 8.
				offsets[total] = (short) textBytes.length;
				strings = new String[total];

				for (int k = 0; k < total; k++) {
					strings[k] = new String(textBytes, offsets[k] & '\uffff',
							(offsets[k + 1] & '\uffff') - (offsets[k] & '\uffff') - 1, "UTF-8").toUpperCase();
				}
				break;
			}
			case 2:
				if (RandomUtil.reader != null) {
					return;
				}
				RandomUtil.open("/13");
				RandomUtil.start(1, 2, 0);
				return;
			case 7:
				// Slot 6 keeps its entry until the new object is assigned; any other slot is
				// cleared first.
				if (resources[slot] != null && slot != 6) {
					resources[slot] = null;
				}

				RandomUtil.open(new StringBuffer().append("/").append(resId).toString());

				byte[] data;

				// The block is handed to RandomUtil so readTypedObject can pull its fields from
				// the open stream.
				RandomUtil.load(data = RandomUtil.readBlock(blockIndex));

				resources[slot] = readTypedObject(data);
				break;
			case 9: {
				RandomUtil.open(new StringBuffer().append("/").append(resId).toString());

				byte[] soundBytes = RandomUtil.readBlock(blockIndex);

				data = soundBytes;
				int playerSlot = slot;

				// An existing player is kept, so the sound is created only once per slot.
				if (players[playerSlot] != null) {
					return;
				}

				currentPlayer = -1;
				ByteArrayInputStream stream = null;

				try {
					String mime = "audio/midi";

					// pick the content type from the file's magic bytes
					if (data[0] == 77 && data[1] == 84 && data[2] == 104 && data[3] == 100) {
						mime = "audio/midi";
					} else if (data[0] == 82 && data[1] == 73 && data[2] == 70 && data[3] == 70) {
						mime = "audio/x-wav";
					} else if (data[0] == 35 && data[1] == 33 && data[2] == 65 && data[3] == 77) {
						mime = "audio/amr";
					} else if (data[0] == 77 && data[1] == 77 && data[2] == 77 && data[3] == 68) {
						mime = "audio/x-smaf";
					}

					stream = new ByteArrayInputStream(data);
					players[playerSlot] = Manager.createPlayer(stream, mime);
					realizePlayer(playerSlot);
					playerTimes[playerSlot] = extra;
					stream.close();
				} catch (Exception e1) {
					players[playerSlot] = null;
					try {
						if (stream != null)
							stream.close();
					} catch (Exception e2) {
					}
				}
				break;
			}
			case 11: {
				RandomUtil.open(new StringBuffer().append("/").append(resId).toString());

				byte[] bytes = RandomUtil.readBlock(blockIndex);

				int pos = 0;
				pos++;
				byte count;
				// Layout is a count byte and then, for each block, a length byte followed by that
				// many bytes: 2, 3, a, b, c, 1, d gives blocks abc and d.
				levelBytes = new byte[count = bytes[0]][];
				pendingCount = count;

				for (int k = 0; k < count; k++) {
					byte length = bytes[pos++];
					levelBytes[k] = new byte[length];
					System.arraycopy(bytes, pos, levelBytes[k], 0, length);
					pos += length;
				}
				break;
			}
			}
		} catch (Throwable T) {
			// Every failure inside the load leaves through rethrow as an unchecked throw.
			throw rethrow(T);
		}
	}

    private static void unloadSection(int index) {
		int base = index * 9;

		byte type = packedData[base];
		byte slot = packedData[base + 1];

		// Type 4 sections fall to default here, so their sprites stay loaded.
		switch (type) {

		case 0:
			if (sprites[slot] != null) {
				sprites[slot].slots = null;
			}

			sprites[slot] = null;
			break;
		case 7:
			resources[slot] = null;
			break;
		case 9: {
			byte playerSlot = slot;
			// The player is stopped before it is closed, and the current-player marker is cleared
			// if it pointed at this slot.
			stopPlayer(slot);

			if (players[playerSlot] != null) {
				players[playerSlot].close();
				players[playerSlot] = null;

				if (currentPlayer == playerSlot) {
					currentPlayer = -1;
				}
			}
			break;
		}
		case 11:
			levelBytes = null;
			break;
		default:
			break;
		}
		// Each unload asks for a collection and yields so the freed data can be reclaimed before
		// the next load.
		System.gc();
		Thread.yield();
	}

    // Reads a typed array from the open stream: the header's low 3 bits give the element
    // type, bit 3 selects a 16-bit length and the high bits give the stored width or depth.
    private static Object readTypedObject(byte[] bytes) {
		Object result = null;
		int header;

		int width = (header = RandomUtil.readByte()) >> 4;
		int type = header & 7;

		int length;
		if ((header & 8) != 0) {
			length = RandomUtil.readShort();
		} else {
			length = RandomUtil.readByte();
		}

		Object value;

		// Types 1 and 2 widen their elements: width 0 reads sign-extended bytes, width 1 reads
		// shorts, and for int arrays any larger width reads ints.
		switch (type) {
		case 0: {
			Object spare3 = null;

			byte[] arr = new byte[length];

			for (int i = 0; i < length; i++) {
				arr[i] = (byte) RandomUtil.readByte();
			}

			value = arr;
			break;
		}
		case 1: {
			Object spare3 = null;

			short[] shorts = new short[length];

			if (width == 0) {
				for (int i = 0; i < length; i++) {
					shorts[i] = (byte) RandomUtil.readByte();
				}
			} else {
				for (int i = 0; i < length; i++) {
					shorts[i] = (short) RandomUtil.readShort();
				}
			}

			value = shorts;
			break;
		}
		case 2: {
			Object spare3 = null;

			int[] ints = new int[length];

			if (width == 0) {
				for (int i = 0; i < length; i++) {
					ints[i] = (byte) RandomUtil.readByte();
				}
			} else if (width == 1) {
				for (int i = 0; i < length; i++) {
					ints[i] = (short) RandomUtil.readShort();
				}
			} else {
				for (int i = 0; i < length; i++) {
					ints[i] = RandomUtil.readInt();
				}
			}

			value = ints;
			break;
		}
		default: {
			Object spare3 = null;
			Object spare4 = null;
			Object spare5 = null;
			Object spare6 = null;
			Object spare7 = null;
			Object spare8 = null;
			Object spare9 = null;

			int dim;
			int i;

			Object[] arrays;

			// Types 3 to 7 build nested arrays whose element kind is type & 3 (0 bytes, 1 shorts,
			// otherwise ints); width 2 makes two levels, any other width three. Header 0x26 is a
			// two-level int array with a one-byte length, and each element is read by recursion
			// with its own header.
			switch (dim = type & 3) {
			case 0: {
				if (width == 2) {
					byte[][] nested;
					arrays = (nested = new byte[length][]);
					break;
				}

				byte[][][] nested;
				arrays = (nested = new byte[length][][]);
				break;
			}
			case 1: {
				if (width == 2) {
					short[][] nested;
					arrays = (nested = new short[length][]);
					break;
				}

				short[][][] nested;
				arrays = (nested = new short[length][][]);
				break;
			}
			default: {
				if (width == 2) {
					int[][] nested;
					arrays = (nested = new int[length][]);
					break;
				}

				int[][][] nested;
				arrays = (nested = new int[length][][]);
				break;
			}
			}

			for (i = 0; i < length; i++) {
				arrays[i] = readTypedObject(bytes);
			}

			value = arrays;
			break;
		}
		}
		return value;
	}

	private static int getItemGridValue(int index) {
		// Five entries per row: index 7 gives itemGrid[1][5], and index 27 gives itemGrid[5][7].
		int row = index / 5;
		int column = index % 5;
		// the first five rows hold pairs, the later rows hold triples
		int stride = row < 5 ? 2 : 3;
		return itemGrid[row][column * stride + 1];
	}

	private static void prepareChosenIds() {
		bestStage = 0;
		bestTime = 100000;
		lastEventTick = -1;
		bestScore2 = 1;
		anchorScore = currentTrackIndex();
		resultScores = new int[5];

		if (subMode == 0) {
			lastChoice = currentTrackIndex();
		}

		if (subMode == 1) {
			// A positive stored slot is 1-based and becomes 0-based; zero or a negative value is
			// used as read.
			int slot;
			if ((slot = saveData[84]) > 0) {
				slot = saveData[84] - 1;
			}
			byte choice;
			lastChoice = choice = saveData[slot + 94];
		}

		if (subMode == 0) {
			chosenIds = new int[5];

			// The first two plays follow fixed orders, and later plays take column 1 or 3 of each
			// of rows 0 to 4.
			if (saveData[327] < 2) {
				if (saveData[327] == 0) {
					for (int k = 0; k < 5; k++) {
						chosenIds[k] = hitOrder[k];
						saveData[k + 312] = (byte) chosenIds[k];
					}
				} else {
					for (int k = 0; k < 5; k++) {
						chosenIds[k] = hitOrderB[k];
						saveData[k + 312] = (byte) chosenIds[k];
					}
				}
			} else {
				for (int k = 0; k < 5; k++) {
					chosenIds[k] = itemGrid[k][(RandomUtil.nextInt(0, 1) << 1) + 1];
					saveData[k + 312] = (byte) chosenIds[k];
				}
			}
			lastChoice2 = -1;
		} else {
			int first = 0;
			int group;
			if (subMode == 1) {
				group = 5;
			} else {
				group = 6;
			}

			chosenIds = new int[group == 5 ? 1 : 3];
			int[] used = new int[5];

			// subMode 1 plays the single preset id of row 5.
			if (group == 5) {
				chosenIds[0] = presetTable[5][0];

				for (int k = 0; k < 1; k++) {
					saveData[312] = (byte) chosenIds[0];
				}
			} else if (saveData[329] < 2) {
				if (saveData[329] == 0) {
					chosenIds[0] = presetTable[6][0];
					chosenIds[1] = presetTable[6][1];
					chosenIds[2] = presetTable[6][2];
				} else {
					chosenIds[0] = presetTable[6][3];
					chosenIds[1] = presetTable[6][4];
					chosenIds[2] = presetTable[6][RandomUtil.nextInt(0, 2)];
				}

				for (int k = 0; k < 3; k++) {
					saveData[k + 312] = (byte) chosenIds[k];
				}
			} else {
				// keep the previous pick out of the random draw
				if (lastChoice2 >= 0) {
					// Marking the last pick as used leaves four candidates for the three draws, so
					// the retry loop always ends.
					for (int k = 0; k < 5; k++) {
						if (lastChoice2 == presetTable[6][k]) {
							used[k] = 1;
							break;
						}
					}
				}

				for (int k = 0; k < 3; k++) {
					int pick;
					do {
						pick = RandomUtil.nextInt(0, 4);
					} while (used[pick] == 1);

					used[pick] = 1;
					chosenIds[k] = itemGrid[6][pick * 3 + 1];
					saveData[k + 312] = (byte) chosenIds[k];
				}
			}
			// Remembers the third stored id so the next random draw leaves it out.
			lastChoice2 = saveData[314];
		}
		levelIndex = 0;
	}

	private static void advanceToNext() {
		if (subMode == 0) {
			// subMode 0 plays five rounds, stepping lastEventTick from -1 to 4, and saves once
			// after the fifth if nothing is saved yet.
			if (lastEventTick < 4) {
				lastEventTick++;
				findRegion(categoryIndex = chosenIds[lastEventTick]);
				hasLoaded = false;
				nextScene = regionIndex;
				changeState(61);
				return;
			}

			if (!hasSavedProgress()) {
				saveProgress();
				saveRecords(true);
			}
			channelActive[subMode] = true;
			changeState(44);
			return;
		}

		// Other sub-modes advance once, from -1 to 0, so only chosenIds[0] is played before state
		// 45.
		if (lastEventTick < 0) {
			lastEventTick++;
			findRegion(categoryIndex = chosenIds[lastEventTick]);
			hasLoaded = false;
			int frames = 4;
			frameCounter = 4;
			changeState(0);
			return;
		}
		channelActive[subMode] = true;
		changeState(45);
	}

	private static void updateCurrentOption() {
		currentOption = regionIndex;

		boolean firstGroup = gameMode == 2 || (gameMode == 1 && subMode == 1);
		boolean secondGroup = gameMode == 3 || (gameMode == 1 && subMode == 2);

		if (firstGroup) {
			currentOption = 5;
		}
		if (secondGroup) {
			currentOption = 6;
		}
	}

	private static void findRegion(int index) {
		// Codes sit at even positions, so index 3 reads codeTable[6]; if nothing matches,
		// regionIndex keeps its old value.
		int code = codeTable[index << 1];

		for (int row = 0; row < 5; row++) {
			for (int k = 0; k < itemGrid[row].length / 2; k++) {
				if (code == itemGrid[row][k << 1]) {
					regionIndex = row;
					return;
				}
			}
		}

		for (int row = 5; row < 7; row++) {
			for (int k = 0; k < itemGrid[row].length / 3; k++) {
				if (code == itemGrid[row][k * 3]) {
					regionIndex = itemGrid[row][k * 3 + 2];
					return;
				}
			}
		}
	}

	private static void resetRoundState() {
		updateCurrentOption();
		stageTicks = 0;

		if (gameMode == 1) {
			if (subMode == 0) {
				// Starts five below the anchor, clamped to 0 to 89: an anchor of 3 gives 0, and
				// 100 gives 89.
				if ((clockDay = anchorScore - 5) < 0) {
					clockDay = 0;
				}
				if (clockDay > 89) {
					clockDay = 89;
				}
				clockHour = clockDay;
			} else if (subMode == 1) {
				clockHour = 0;
				clockDay = 0;
			} else {
				clockHour = 0;
				clockDay = 0;
			}
		} else {
			clockDay = clockHour = progressSteps[levelIndex];
		}

		if (hasSavedProgress() && gameMode == 1) {
			clockDay = 0;
		}

		baseScroll = clockDay;
		clockMinute = progressSteps[levelIndex + 1] - 1;
		hits = 0;
		combo2 = 0;
		combo = 0;
		bonusTimer = 0;
		bonusCount = 0;
		bonusLimit = 0;
		state = 0;
		isPaused = false;
		showHints = false;
		dialogOpen = false;
		bonusShown = false;
		pauseMenuOpen = false;
		fadeSteps = 15;

		// Only game modes 0 to 3 reset the countdown, to 50000 (50 seconds); any other mode keeps
		// it.
		if (gameMode != 0 && gameMode != 2 && gameMode != 3) {
			if (gameMode == 1) {
				long startCountdown = 50000L;
				countdown = 50000L;
				countdownSeconds = 50;
			}
		} else {
			long startCountdown = 50000L;
			countdown = 50000L;
			countdownSeconds = 50;
		}

		endingStarted = false;
		endingTimer = 0;
		lifeTimer = 0;
		coinCount = 0;
		loseCount = 0;
		difficultyScale = 0;
		hasLoaded = true;

		// The cached ActorBank is released and its vectors emptied before the next progress step
		// is applied.
		if (cacheRef != null) {
			cacheRef.release();
			ActorBank bank;
			(bank = cacheRef).entries.removeAllElements();
			bank.extras.removeAllElements();
			bank.entries = null;
			bank.extras = null;
			cacheRef = null;
		}
		applyProgressStep(progressSteps[3]);
	}

	private static void drawBackground(Graphics graphics, int x, int y, int style) {
		// x and y are not used: the fixed 128 by 160 area is always filled in 32 bands, with style
		// s reading colors[3s] to colors[3s+2].
		drawGradient(graphics, 0, 0, 128, 160, 32, colors[style * 3], colors[style * 3 + 1], colors[style * 3 + 2]);
	}

	// Fills the area with bands blending fromColor into toColor; directions 0 and 1 run
	// top to bottom, 2 and 3 left to right. Positions and colours step in 20.12 fixed point.
	private static void drawGradient(Graphics graphics, int x, int y, int width, int height, int steps,
			int fromColor, int toColor, int direction) {
		if (direction > 3 || direction < 0) {
			direction = 0;
		}

		boolean vertical = direction == 0 || direction == 1;
		int span = vertical ? height << 12 : width << 12;
		// A 160-pixel height in 32 steps gives a stepSize of 20480, so each band is 5 pixels tall.
		int stepSize = span / steps;

		int startRed = fromColor >> 16 & 255;
		int startGreen = fromColor >> 8 & 255;
		int startBlue = fromColor & 255;
		int endRed = toColor >> 16 & 255;
		int endGreen = toColor >> 8 & 255;
		int endBlue = toColor & 255;

		int redDelta = endRed - startRed << 12;
		int greenDelta = endGreen - startGreen << 12;
		int blueDelta = endBlue - startBlue << 12;

		// Each band's colour is start plus step times k, so the last band stops one step short of
		// toColor: a red ramp from 0 to 255 reaches about 247 in band 31.
		int redStep = redDelta / steps;
		int greenStep = greenDelta / steps;
		int blueStep = blueDelta / steps;

		int posX = x << 12;
		int posY = y << 12;

		for (int k = 0; k < steps; k++) {
			graphics.setColor((RandomUtil.fixedToInt((startRed << 12) + redStep * k) & 255) << 16
					| (RandomUtil.fixedToInt((startGreen << 12) + greenStep * k) & 255) << 8
					| RandomUtil.fixedToInt((startBlue << 12) + blueStep * k) & 255);

			if (vertical) {
				graphics.fillRect(RandomUtil.fixedToInt(posX), RandomUtil.fixedToInt(posY), width,
						RandomUtil.fixedToInt((y << 12) + stepSize * (k + 1) - posY));
				posY = (y << 12) + stepSize * (k + 1);
			} else {
				graphics.fillRect(RandomUtil.fixedToInt(posX), RandomUtil.fixedToInt(posY),
						RandomUtil.fixedToInt((x << 12) + stepSize * (k + 1) - posX), height);
				posX = (x << 12) + stepSize * (k + 1);
			}
		}
	}

	private static void drawRegionBackground() {
		boolean plain;
		// Game mode 2 and subMode 1 always use style 10; otherwise each region 0 to 4 has a
		// default style and an alternate for a few categories, and any other region draws nothing.
		if (plain = gameMode == 2 || subMode == 1) {
			drawBackground(graphics, 0, 0, 10);
			return;
		}

		if (regionIndex == 0) {
			if (categoryIndex != 20 && categoryIndex != 12 && categoryIndex != 26) {
				drawBackground(graphics, 0, 0, 6);
				return;
			}
			drawBackground(graphics, 0, 0, 7);
			return;
		}

		if (regionIndex == 1) {
			if (categoryIndex != 10 && categoryIndex != 17) {
				drawBackground(graphics, 0, 0, 8);
				return;
			}
			drawBackground(graphics, 0, 0, 9);
			return;
		}

		if (regionIndex == 2) {
			if (categoryIndex != 22 && categoryIndex != 8) {
				drawBackground(graphics, 0, 0, 2);
				return;
			}
			drawBackground(graphics, 0, 0, 3);
			return;
		}

		if (regionIndex == 3) {
			if (categoryIndex != 5 && categoryIndex != 13) {
				drawBackground(graphics, 0, 0, 4);
				return;
			}
			drawBackground(graphics, 0, 0, 5);
			return;
		}

		if (regionIndex == 4) {
			if (categoryIndex == 23 || categoryIndex == 18) {
				drawBackground(graphics, 0, 0, 1);
				return;
			}
			drawBackground(graphics, 0, 0, 0);
		}
	}

	private static int getPlayerSetting(int slot) {
		// A negative slot, such as a currentPlayer of -1, gives -1; otherwise the low 4 bits of
		// the stored parameter are returned, so 0x23 gives 3.
		if (slot < 0) {
			return -1;
		}
		return playerTimes[slot] & 15;
	}

}
