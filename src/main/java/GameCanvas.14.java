import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

	static Graphics screen = null;
	private static long lastTickA;
	public static GloftBRC3 engine;
	private static long frameStartTime;
	public static long startX;
	private static long blinkTime;
	private static String statusText = "";

	private static long timeLimit;

	public static int level;
	public static int phase;
	public static int result;
	private static long phaseStartTime;
	private static int[][] buttonStates;
	private static boolean flagA;
	private static int currentLevel;
	private static int[][] pathData;
	private static int lastCase;
	private static int answerSlot;
	private static int scoreGained;
	private static String header;
	private static int countdown;
	private static int inputLength;
	private static boolean cursorBlink;
	public static int selectedIndex3;
	private static boolean active;
	private static boolean needsReload;
	public static int cursorX7;
	public static int[][] grid;
	private static int tileCount;
	private static int[] cellValues;
	private static int columnBase;
	private static int currentRing;
	private static int baseY2;
	public static int cursorY3;
	public static int clipX2;
	public static int stepSpeed;
	public static int mode;
	public static int[][] gridCells2;
	private static int answerTimer;
	private static byte[] dataBlock;
	private static int pendingAction;
	private static int[][] effectGrid;
	private static int[] colorTable;
	private static int cursorTargetY;
	private static int[][] effectTable;
	private static int[] recentScores;
	private static int optionCount;
	private static int answerIndex2;
	private static int choiceCount;
	private static int[] choices;
	private static int[] answerRow;
	private static int[] deckOrder;
	private static int[] usedSlots;
	private static int deckSize;
	private static int pickIndex;
	private static int selectedIndex2;
	private static int countdown2;
	private static int gridCols;
	private static int gridRows;
	private static int extraCount;
	private static int colorSteps;
	private static int colorStep;
	private static int keyMask;
	private static int[] bonusIds;
	private static int[][] animFrames;
	private static int cursorIndex2;
	private static byte[] animBytes;
	private static int[] animIndex;
	private static byte[] animData;
	private static int chunkCount;
	private static int[] animTimes;
	private static int[][] animSets;
	private static int triangleTotal;
	private static int vertexCount;
	private static int[] rewardIds;
	private static int lastChunk;
	private static int[] animRefs;
	public static int pointCount;
	static int trailReady;
	static int centerX;
	public static Sprite[] sprites;
	private static Object[] resources;
	private static int highlightColor;
	private static int counterA;
	public static String[] strings;
	private static boolean actionPending;
	private static boolean needsLayout2;
	private static velocityY pendingEvent;

	private static void drawDoubledLine(int x1, int y1, int x2, int y2, boolean thin) {
		screen.drawLine(x1, y1, x2, y2);
		screen.drawLine(x1 + 1, y1, x2 + 1, y2);
		// A thin line is 2 px, copied right and down; otherwise it is 3 px in both directions.
		if (!thin) {
			screen.drawLine(x1 - 1, y1, x2 - 1, y2);
		}
		screen.drawLine(x1, y1 + 1, x2, y2 + 1);
		if (!thin) {
			screen.drawLine(x1, y1 - 1, x2, y2 - 1);
		}
	}

	private static void drawMesh(int[] mesh, int originX, int originY, int scale, boolean filled, boolean labeled, boolean thin) {
		int length = mesh.length;
		int[] pointA = new int[4];
		int[] pointB = new int[4];
		for (int index = 0; index < length; index++) {
			// Bit 512 marks an edge. Bits 0-7 give the target point and bits 16-23 the colour
			// index.
			if ((mesh[index] & 512) != 0) {
				setSpriteBounds(pointA, index, originX, originY, scale);
				setSpriteBounds(pointB, mesh[index] & 255, originX, originY, scale);
				int color = mesh[index] >> 16 & 255;
				screen.setColor(colorTable[color]);
				drawDoubledLine(pointA[0], pointA[1], pointB[0], pointB[1], thin);
				if (filled) {
					drawDoubledLine(pointB[0], pointB[1], pointB[2], pointB[3], thin);
				}
				if (filled) {
					// Unlabeled meshes use the second set of frames, 8 further on.
					sprites[65].setFrame(labeled ? color : color + 8);
					int group = index / 4;
					drawLayer(65, group + 0, pointA[0], pointA[1]);
					drawLayer(65, 4, pointB[2], pointB[3]);
					if (labeled) {
						drawLayer(65, group + 5, pointA[0], pointA[1]);
					}
				}
			}
		}
	}

	private static void drawRotorRing(int cy, int cx, int offset) {
		int length = effectGrid.length;
		// Each cell is 90 px wide and the row of cells is centred in the 360 px width. With 3
		// cells the start is (360 - 270) / 2 = 45, so cells centre at x = 90, 180 and 270. The
		// value named angle is used as an x coordinate.
		int startAngle = 360 - length * 90 >> 1;
		for (int index = 0; index < length; index++) {
			// The offset rotates which mesh is drawn in which cell.
			int angle = startAngle + 45 + (index + offset) % length * 90;
			drawLayer(66, 3, angle, cy);
			drawMesh(effectGrid[index], angle, cy, 72, false, false, true);
			drawRectOutline(screen, angle - 36, cy - 36, 74, 74, 0);
		}
	}

	private static void setupLevel() {
		timeLimit = effectTable[level][1];
		optionCount = effectTable[level][0];
		choiceCount = effectTable[level][2];
		choices = new int[optionCount];
		answerRow = new int[optionCount];
		deckOrder = new int[choiceCount];
		selectedIndex2 = keyToSlot(choiceCount);
		phase = 0;
		// A deck index maps to a value as recentScores[pick / 10] + pick % 10; pick 23 gives
		// recentScores[2] + 3. Every pick below is marked here, so no value is used twice across
		// the list and the answer buttons.
		usedSlots = new int[deckSize = recentScores.length * 10];
		// pick distinct entries for the list to memorise
		for (int i = 0; i < choices.length; i++) {
			int[] choicesRef = choices;
			int slot = i;
			int pick;
			// This retries until it finds a free slot. optionCount plus choiceCount - 1 must not
			// exceed deckSize, or the loop never ends.
			do {
				pick = ScaleUtil.randomIntInRange(0, deckSize - 1);
			} while (usedSlots[pick] > 0);
			usedSlots[pick] = 1;
			choicesRef[slot] = recentScores[pick / 10] + pick % 10;
		}
		// answerIndex2 holds a position in choices until the value is read out further down.
		answerIndex2 = ScaleUtil.randomIntInRange(0, choices.length - 1);
		int[] taken = new int[choices.length];
		for (int i = 0; i < answerRow.length - 1; i++) {
			int pick;
			do {
				pick = ScaleUtil.randomIntInRange(0, choices.length - 1);
			} while (taken[pick] > 0 || pick == answerIndex2);
			taken[pick] = 1;
			answerRow[i] = choices[pick];
		}
		// The last row is always the item asked about. The earlier rows hold every other choice,
		// in random order.
		answerRow[answerRow.length - 1] = choices[answerIndex2];
		pickIndex = ScaleUtil.randomIntInRange(0, deckOrder.length - 1);
		// From here answerIndex2 holds the answer's value, not its position. The line above must
		// run first.
		answerIndex2 = choices[answerIndex2];
		// fill the other answer slots, preferably from the same group of ten as the answer
		for (int i = 0; i < deckOrder.length; i++) {
			// The answer's own deck slot was marked while choices were picked, so a wrong option
			// can never equal it.
			if (i != pickIndex) {
				int[] deckRef = deckOrder;
				int slot = i;
				int offset;
				int rangeStart;
				// Wrong options come from the answer's group of ten deck slots, counted from
				// recentScores[0]. An offset of 27 gives slots 20 to 29.
				int rangeEnd = (rangeStart = (offset = answerIndex2 - recentScores[0]) / 10 * 10) + 10;
				int pick;
				do {
					int usedInRange = 0;
					for (int k = rangeStart; k < rangeEnd; k++) {
						usedInRange += usedSlots[k];
					}
					// When all ten slots in that group are taken, the pick falls back to the whole
					// deck so the loop can end.
					if (usedInRange == 10) {
						pick = ScaleUtil.randomIntInRange(0, deckSize - 1);
					} else {
						pick = ScaleUtil.randomIntInRange(rangeStart, rangeEnd - 1);
					}
				} while (usedSlots[pick] > 0);
				usedSlots[pick] = 1;
				deckRef[slot] = recentScores[pick / 10] + pick % 10;
			} else {
				deckOrder[i] = answerIndex2;
			}
		}
		// -1 means no answer has been confirmed yet.
		countdown2 = -1;
	}

	private static void updateLevel() {
		if (needsLayout2) {
			drawSlotMarkers();
		}
		if (needsReload) {
			// The level must be set up before the slot buttons are placed, because their count
			// comes from deckOrder.
			prepareLevel();
			setupLevel();
			needsReload = false;
			clearButtons();
			drawSlotMarkers();
			addButton(0, 585, 35, 55, 201, false);
		}
		if (checkTimeout()) {
			queueState(12);
		}
		switch (phase) {
		case 0:
			if (updateTimeLeft() <= 0) {
				// phaseStartTime restarts so the answer phase can fade in. A touch made during the
				// memorise phase is dropped.
				phase = 1;
				phaseStartTime = 0;
				pendingEvent = null;
				actionPending = false;
			}
			break;
		case 1:
			tickTimer();
			if (countdown2 < 0) {
				// Up to three options sit in one row that wraps left and right. Four options form
				// a 2x2 grid: left and right swap within a row, up and down move by 2.
				if (choiceCount <= 3) {
					if (checkKeyRepeat(516)) {
						selectedIndex2 = (selectedIndex2 + choiceCount - 1) % choiceCount;
					} else if (checkKeyRepeat(2049)) {
						selectedIndex2 = (selectedIndex2 + 1) % choiceCount;
					}
				} else if (checkKeyRepeat(516) || checkKeyRepeat(2049)) {
					if (selectedIndex2 < 2) {
						selectedIndex2 = (selectedIndex2 + 1) % 2;
					} else {
						selectedIndex2 = 2 + (selectedIndex2 - 2 + 1) % 2;
					}
				} else if (checkKeyRepeat(130) || checkKeyRepeat(8200)) {
					selectedIndex2 = (selectedIndex2 + 2) % 4;
				}
			}
			// Button ids below 201 are the answer slots; 201 is the corner button.
			if (pendingEvent != null && pendingEvent.buttonId < 201) {
				selectedIndex2 = pendingEvent.buttonId;
			}
			// After confirmation the result is held back for 10 updates before the next state is
			// queued.
			if (countdown2 >= 0) {
				if (countdown2 == 10) {
					if (deckOrder[selectedIndex2] == answerIndex2) {
						result = 1;
					} else {
						result = -1;
					}
					queueState(11);
				} else {
					countdown2++;
				}
			}
			// The key confirms only once. A touch on any answer slot also confirms.
			if ((checkKeyPressed(1040) && countdown2 < 0) || (actionPending && pendingEvent != null && pendingEvent.buttonId != 201)) {
				pendingEvent = null;
				actionPending = false;
				countdown2 = 0;
			}
			break;
		default:
			break;
		}
	}

	private static void drawResult() {
		drawLevelBanner();
		drawTimerHud(-1, -1);
		drawSelectionLabel();
		if (active) {
			// More than five items use two columns of ceil(optionCount / 2) rows. Seven items give
			// 4 rows, so frame 3 is used.
			int columns = optionCount <= 5 ? 1 : 2;
			sprites[32].alpha = 143;
			int textY;
			if (columns == 1) {
				sprites[32].drawFrame(screen, optionCount - 1, 180, 255, 0);
				textY = ScreenLayout.trackLengths[optionCount - 1];
			} else {
				sprites[32].drawFrame(screen, optionCount / 2 + optionCount % 2 - 1, 97, 255, 0);
				sprites[32].drawFrame(screen, optionCount / 2 + optionCount % 2 - 1, 263, 255, 0);
				textY = ScreenLayout.trackLengths[optionCount / 2 + optionCount % 2 - 1];
			}
			switch (phase) {
			case 0:
				drawMessageBox(strings[1428], 60, false);
				drawTimeBar(timeLimit, effectTable[level][1], 180, 120);
				// fade the list in and out
				if (effectTable[level][1] - timeLimit < 500) {
					sprites[1].setAlpha((int) ((effectTable[level][1] - timeLimit) / 2));
				} else if (timeLimit < 500) {
					sprites[1].setAlpha((int) (timeLimit / 2));
				} else {
					sprites[1].setAlpha(255);
				}
				if (columns == 1) {
					for (int i = 0; i < choices.length; i++) {
						measureTextWidth(strings[choices[i]], 180, textY, 4112, 0);
						textY += 40;
					}
				} else {
					for (int i = 0; i < choices.length; i++) {
						if (i % 2 == 0) {
							measureTextWidth(strings[choices[i]], 97, textY, 4112, 0);
						} else {
							measureTextWidth(strings[choices[i]], 263, textY, 4112, 0);
							textY += 40;
						}
					}
				}
				sprites[1].setAlpha(255);
				break;
			case 1:
				drawMessageBox(strings[531], 60, false);
				if (phaseStartTime < 500) {
					sprites[1].setAlpha((int) (phaseStartTime / 2));
				} else {
					sprites[1].setAlpha(255);
				}
				if (columns == 1) {
					for (int i = 0; i < answerRow.length; i++) {
						// The last row, the one being asked about, stays blank until an answer is
						// confirmed.
						if (i == answerRow.length - 1) {
							if (countdown2 >= 0) {
								if (result == 1) {
									measureTextWidth(strings[answerRow[i]], 180, textY, 4120, 0);
								} else if (result == -1) {
									measureTextWidth(strings[answerRow[i]], 180, textY, 4121, 0);
								} else {
									measureTextWidth(strings[deckOrder[selectedIndex2]], 180, textY, 4114, 0);
								}
							}
						} else {
							measureTextWidth(strings[answerRow[i]], 180, textY, 4112, 0);
						}
						textY += 40;
					}
				} else {
					for (int i = 0; i < answerRow.length; i++) {
						if (i == answerRow.length - 1) {
							if (countdown2 >= 0) {
								if (i % 2 == 0) {
									if (result == 1) {
										measureTextWidth(strings[answerRow[i]], 97, textY, 4120, 0);
									} else if (result == -1) {
										measureTextWidth(strings[answerRow[i]], 97, textY, 4121, 0);
									} else {
										measureTextWidth(strings[deckOrder[selectedIndex2]], 97, textY, 4114, 0);
									}
								} else{
									if (result == 1) {
										measureTextWidth(strings[answerRow[i]], 263, textY, 4120, 0);
									} else if (result == -1) {
										measureTextWidth(strings[answerRow[i]], 263, textY, 4121, 0);
									} else {
										measureTextWidth(strings[deckOrder[selectedIndex2]], 263, textY, 4114, 0);
									}
									textY += 40;
								}
							}
						} else {
							if (i % 2 == 0) {
								measureTextWidth(strings[answerRow[i]], 97, textY, 4112, 0);
							} else {
								measureTextWidth(strings[answerRow[i]], 263, textY, 4112, 0);
								textY += 40;
							}							
						}
					}
				}
				sprites[1].setAlpha(255);
				int[] positions = ScreenLayout.trackPoints[0];
				if (choiceCount == 3) {
					positions = ScreenLayout.trackPoints[1];
				} else if (choiceCount == 4) {
					positions = ScreenLayout.trackPoints[2];
				}
				for (int i = 0; i < deckOrder.length; i++) {
					measureTextWidth(strings[deckOrder[i]], positions[i << 1], positions[(i << 1) + 1], 4112, 0);
					if (selectedIndex2 == i) {
						if (result == 1) {
							drawAnimSprite(45, 13, 0, positions[i << 1], positions[(i << 1) + 1] + 7);
						} else if (result == -1) {
							drawAnimSprite(45, 12, 0, positions[i << 1], positions[(i << 1) + 1] + 7);
							drawAnimSprite(45, 13, 0, positions[pickIndex << 1], positions[(pickIndex << 1) + 1] + 7);
						} else if (countdown2 < 0) {
							drawAnimSprite(45, 11, blinkTime, positions[i << 1], positions[(i << 1) + 1] + 7);
						} else {
							drawAnimSprite(45, 11, 0, positions[i << 1], positions[(i << 1) + 1] + 7);
						}
					}
				}
				break;
			default:
				break;
			}
		}
	}

	private static void drawTimeBar(long elapsed, long total, int x, int y) {
		// The bar fills 240 px from x = 60. Elapsed 1500 of 3000 gives 120 px. total must not be
		// zero.
		int width = (int) (elapsed * 240 / total);
		computeHudLevel();
		sprites[17].setFrame(highlightColor);
		sprites[17].drawFrame(screen, 0, 180, y, 0);
		screen.setClip(60, 0, width, 640);
		sprites[17].drawFrame(screen, 1, 180, y, 0);
		screen.setClip(0, 0, 360, 640);
	}

	private static void drawSlotMarkers() {
		int[] positions = ScreenLayout.trackPoints[0];
		if (choiceCount == 3) {
			positions = ScreenLayout.trackPoints[1];
		} else if (choiceCount == 4) {
			positions = ScreenLayout.trackPoints[2];
		}
		for (int i = 0; i < deckOrder.length; i++) {
			addButton(positions[i << 1] - 50 - 30, positions[(i << 1) + 1] - 6 - 20, 160, 66, i, false);
		}
	}

	private static void loadBoard3(int index) {
		int[] board;
		// Board rows are laid out as cols, rows, tile count, extras + 1, palette count and repeat
		// length.
		gridCols = (board = ((int[][]) resources[14])[index])[0];
		gridRows = board[1];
		tileCount = board[2];
		extraCount = board[3] - 1;
		keyMask = bonusIds[extraCount];
		colorSteps = board[4];
		colorStep = board[5];
		boolean[] used = new boolean[keyMask];
		cellValues = new int[tileCount];
		int colorOffset = ScaleUtil.randomInt(0, 100) % colorSteps;
		// low 16 bits: tile frame, high 16 bits: palette
		for (int i = 0; i < tileCount; i++) {
			// Tiles from colorStep onward reuse the frame of tile i % colorStep and shift its
			// palette by i / colorStep. With colorStep 3 and 4 palettes, tile 7 takes tile 1's
			// frame with its palette moved by 2, mod 4.
			if (colorStep != 0 && i >= colorStep) {
				int col = cellValues[i % colorStep] & 65535;
				int row = cellValues[i % colorStep] >> 16 & 65535;
				row = (row + i / colorStep) % colorSteps;
				cellValues[i] = col + (row << 16);
			} else {
				cellValues[i] = ScaleUtil.randomInt(0, keyMask - 1);
				// Linear probing keeps frames distinct. keyMask must be at least the number of
				// tiles drawn here, or this loop never ends.
				while (used[cellValues[i]]) {
					cellValues[i] = (cellValues[i] + 1) % keyMask;
				}
				used[cellValues[i]] = true;
				int row = (colorOffset + i) % colorSteps;
				cellValues[i] += row << 16;
			}
		}
		animFrames = new int[gridCols][gridRows];
		for (int i = 0; i < tileCount; i++) {
			int cell;
			int col = (cell = ScaleUtil.randomInt(0, gridCols * gridRows - 1)) % gridCols;
			int row = cell / gridCols;
			int tries = gridCols * gridRows;
			// 0 marks an empty cell, so tiles are stored as index + 1. If there are more tiles
			// than cells, the tries run out and a tile overwrites a filled cell.
			while (animFrames[col][row] != 0 && tries >= 0) {
				col = (cell = (cell + 1) % (gridCols * gridRows)) % gridCols;
				row = cell / gridCols;
				tries--;
			}
			animFrames[col][row] = i + 1;
		}
		for (int col = 0; col < gridCols; col++) {
			for (int row = 0; row < gridRows; row++) {
				// Cells left empty get a random tile; the others go back to 0-based indices.
				if (animFrames[col][row] == 0) {
					animFrames[col][row] = ScaleUtil.randomInt(0, tileCount - 1);
				} else {
					animFrames[col][row]--;
				}
			}
		}
		currentRing = keyToSlot(tileCount);
		baseY2 = 725;
		phase = 0;
		cursorIndex2 = 0;
	}

	private static void updateCursorCell() {
		int row = cursorIndex2 / gridCols;
		int col = cursorIndex2 % gridCols;
		columnBase = animFrames[col][row];
	}

	private static void updateBoard() {
		if (needsReload) {
			prepareLevel();
			loadBoard3(level);
			needsReload = false;
		}
		if (phase == 0) {
			baseY2 = ScaleUtil.clamp(baseY2, 12, 520);
			cursorTargetY = ScaleUtil.clamp(cursorTargetY, 30, 180);
			if (baseY2 == 520 && cursorTargetY == 180) {
				phase = 1;
				cursorIndex2 = 0;
				updateCursorCell();
				phaseStartTime = 0;
			}
		}
		if (phase == 1) {
			handleInput2();
			tickTimer();
			// Only a positive result moves the cursor on. It stops on the last cell.
			if (result != 0 && result != -1) {
				if (++cursorIndex2 < gridRows * gridCols) {
					result = 0;
					counterA = 0;
					updateCursorCell();
				}
			}
		}
		if (checkTimeout()) {
			queueState(12);
		}
	}

	private static void drawBoardGrid(int unused, int y, boolean flag, int count) {
		int gridWidth = gridCols * 48;
		int gridHeight = gridRows * 48;
		int left = 180 - (gridWidth >> 1);
		int top = y - (gridHeight >> 1);
		drawRectOutline(screen, left, top, gridWidth + 2, gridHeight + 2, 28976);
		drawRectOutline(screen, left - 1, top - 1, gridWidth + 2, gridHeight + 2, 2272312);
		int drawn = 0;
		for (int row = 0; row < gridRows; row++) {
			for (int col = 0; col < gridCols; col++) {
				int frame = cellValues[animFrames[col][row]] & 65535;
				// The tile frame is offset past the frames of the first extraCount bonus sets.
				for (int k = 0; k < extraCount; k++) {
					frame += bonusIds[k];
				}
				int palette = cellValues[animFrames[col][row]] >> 16 & 65535;
				int cellX = left + col * 48;
				int cellY = top + row * 48;
				sprites[67].setFrame(palette);
				if (!flag) {
					drawLayer(67, frame, cellX, cellY);
				} else {
					// checkerboard colour for cells not yet revealed
					int fillColor = col % 2 == 1 ? 16775321 : 16299601;
					if (row % 2 == 1) {
						fillColor = col % 2 == 0 ? 16775321 : 16299601;
					}
					// Cells are revealed in row-major order. The marker goes on the first hidden
					// cell, index count.
					if (drawn < count) {
						drawLayer(67, frame, cellX, cellY);
					} else {
						fillRectColor(screen, cellX, cellY, 48, 48, fillColor);
					}
					drawn++;
					if (drawn == count + 1) {
						drawLayer(67, 146, cellX, cellY);
					}
				}
			}
		}
	}

	private static void loadPackedData() {
		// 260 x 260 matches the region drawn at (50, 80) by drawTriangles.
		animRefs = new int[260 * 260];
		for (int i = 0; i < animRefs.length; i++) {
			animRefs[i] = -822057985;
		}
		ScaleUtil.setData(animBytes = (byte[]) resources[15]);
		animIndex = new int[chunkCount = ScaleUtil.readInt()];
		for (int i = 0; i < animIndex.length; i++) {
			animIndex[i] = ScaleUtil.readInt();
		}
		lastChunk = -1;
		loadChunk(level);
	}

	private static byte[] extractChunk(int[] offsets, byte[] data, int index) {
		// Chunk data starts after a 2-byte header plus 2 bytes per offset. Offsets are cumulative
		// chunk ends. With offsets {10, 25, 40}, index 1 starts at 2 + 6 + 10 = 18 with size 15.
		int start = 2 + (offsets.length << 1);
		int size = offsets[index];
		if (index > 0) {
			start = 2 + (offsets.length << 1) + offsets[index - 1];
			size = offsets[index] - offsets[index - 1];
		}
		byte[] chunk = new byte[size];
		System.arraycopy(data, start, chunk, 0, size);
		return chunk;
	}

	private static void loadChunk(int levelIndex) {
		int first = 0;
		int last = rewardIds[0];
		// Each band of 11 levels draws from its own chunk range; the first band covers levels 0 to
		// 11.
		if (levelIndex > 11) {
			first = rewardIds[0];
			last = rewardIds[1];
		}
		if (levelIndex > 22) {
			first = rewardIds[1];
			last = rewardIds[2];
		}
		if (levelIndex > 33) {
			first = rewardIds[2];
			last = rewardIds[3];
		}
		if (levelIndex > 44) {
			first = rewardIds[3];
			last = rewardIds[4];
		}
		if (levelIndex > 55) {
			first = rewardIds[4];
			last = rewardIds[5];
		}
		if (levelIndex > 66) {
			first = rewardIds[5];
			last = rewardIds[6];
		}
		if (levelIndex > 77) {
			first = rewardIds[6];
			last = rewardIds[7];
		}
		if (levelIndex > 88) {
			first = rewardIds[7];
			last = rewardIds[8];
		}
		int chunkIndex;
		// This re-rolls so the same chunk never comes twice in a row. A range that can only give
		// lastChunk never ends.
		do {
			chunkIndex = ScaleUtil.randomInt(first, last);
		} while (lastChunk == chunkIndex);
		lastChunk = chunkIndex;
		animData = extractChunk(animIndex, animBytes, chunkIndex);
		int pos = 0;
		byte[] data = animData;
		pos++;
		// vertex coordinates as signed 16-bit pairs
		animTimes = new int[(vertexCount = data[0] & 255) << 1];
		for (int i = 0; i < animTimes.length; i++) {
			// The high byte keeps its sign and the low byte does not. Bytes 0xFF, 0xF6 give -10.
			animTimes[i] = animData[pos] << 8 | animData[pos + 1] & 255;
			pos += 2;
		}
		// triangles as three vertex indices each
		animSets = new int[triangleTotal = animData[pos++] & 255][3];
		for (int i = 0; i < animSets.length; i++) {
			animSets[i][0] = animData[pos++] & 255;
			animSets[i][1] = animData[pos++] & 255;
			animSets[i][2] = animData[pos++] & 255;
		}
		// The expected answer is the triangle count.
		scoreGained = triangleTotal;
		header = strings[533];
		resetInput();
	}

	private static void updateTriangles() {
		// The timeout is checked before a pending reload.
		if (checkTimeout()) {
			queueState(12);
		}
		if (needsReload) {
			prepareLevel();
			loadChunk(level);
			needsReload = false;
		}
		updateFrame();
	}

	private static void drawTriangles() {
		drawLevelBanner();
		drawTimerHud(-1, -1);
		drawSelectionLabel();
		if (active) {
			drawTiledRegion(animRefs, 50, 80, 260, 260);
			screen.setColor(18822);
			screen.drawRect(50, 80, 260, 260);
			screen.drawRect(49, 79, 262, 262);
			screen.drawRect(48, 78, 264, 264);
			for (int i = 0; i < animSets.length; i++) {
				int tri = i;
				screen.setColor(16777215);
				for (int edge = 0; edge < 3; edge++) {
					// Vertices are relative to (180, 210), the centre of the 260 px box.
					int x1 = animTimes[animSets[tri][edge] << 1] + 180;
					int y1 = animTimes[(animSets[tri][edge] << 1) + 1] + 210;
					int x2 = animTimes[animSets[tri][(edge + 1) % 3] << 1] + 180;
					int y2 = animTimes[(animSets[tri][(edge + 1) % 3] << 1) + 1] + 210;
					screen.drawLine(x1, y1, x2, y2);
				}
			}
			if (result == -1) {
				measureTextWidth(strings[524] + triangleTotal, 180, 255, 4121, 0);
			}
			cursorBlink = false;
			drawStatus();
		}
	}

	private static void drawIntro() {
		clearButtons();
		addButton(0, 585, 70, 55, 201, false);
		int layout = 0;
		if (choiceCount == 3) {
			layout = 1;
		} else if (choiceCount == 4) {
			layout = 2;
		}
		// Slot button ids run from 0 to choiceCount - 1, matching selectedIndex2.
		for (int i = 0; i < choiceCount; i++) {
			addButton(ScreenLayout.laneRoutes[layout][i << 1], ScreenLayout.laneRoutes[layout][(i << 1) + 1], 60, 80, i, false);
		}
		needsLayout2 = false;
	}

}
