import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
	static Graphics graphics = null;
	public static GloftBRC3 m_MidletInstance;
	private static long loopStartTime;
	public static long frameDelta;
	private static long menuBlinkTime;
	private static String progressText = "";
	private static int[][] levelData;
	public static int level;
	private static int top;
	private static int levelIds;
	public static int phase;
	public static int result;
	private static int nbCategories;
	private static MenuList list;
	private static long timeMs;
	private static int timeMillis;
	private static int categoreNR;
	private static int nbTrys;
	public static int phase2;
	public static int[] m_State;
	private static boolean currentCategoryOk;
	private static boolean needsInit;
	private static int speedFast;
	private static int speedNormal;
	private static int speedSlow;
	private static int serieMax;
	private static boolean next;
	public static int questionPos;
	public static int[][] nbValues;
	private static int gridCount;
	private static int[] gridMarks;
	private static int targetGrid;
	private static int cursorGrid;
	private static int gridPanelY;
	public static int nbFailure;
	public static int balloonLevel;
	public static int ballonsX;
	private static byte[] imgData;
	private static byte[] tclData;
	private static int[][] categoryItems;
	private static int[] val;
	private static int clipX;
	private static int clipY;
	private static int clipWidth;
	private static int clipHeight;
	private static int listTop;
	private static int listBottom;
	private static int selectedItem;
	private static int goodAnswers;
	private static int badAnswers;
	private static int accuracy;
	private static int finalMark;
	private static int bestSerie;
	private static int averageSpeed;
	private static int timeRatio;
	private static int[] comments;
	private static int[] commentTextIds;
	private static byte[] commentColors;
	private static byte[] commentWeights;
	private static int oldMark;
	private static int markScore;
	private static boolean skipRequested;
	private static int pairCount;
	private static int shuffleCount;
	private static int[][] grids;
	private static int colorOffset;
	private static int panelY;
	private static int resultPanelY;
	private static long animFrame;
	private static int[][] categoryInfo;
	public static Sprite[] res;
	private static Object[] m_hLoadedResources;
	private static int[] resultBackground;
	private static int gameMode;
	private static int subMode;
	private static int categoryPos;
	private static long lastPressMillis;
	private static int lastCategory;
	private static int[] progress;
	private static int progressIndex;
	private static int selectionCount;
	public static String[] strings;
	private static byte[] saveData;
	private static boolean refreshButtons;

	private static void drawCategoryList() {
		drawBackground();
		drawSoftKeys(-1, -1);
		drawHud();
		if (currentCategoryOk) {
			drawTitle(strings[525], 75, false);
			switch (phase) {
				case 0:
				case 1:
					// In these modes the first pass is clipped to the list area.
					if ((gameMode == 2 || gameMode == 1 && subMode == 1) && phase == 0) {
						graphics.setClip(clipX, clipY, clipWidth, clipHeight);
					}
					for (int item = 0; item < categoryItems.length; item++) {
						if (categoryItems[item][0] != 0) {
							res[31].setPalette(categoryItems[item][1]);
							if (categoryItems[item][5] == 2) {
								drawFrame(31, categoryItems[item][8] + 18, categoryItems[item][2], categoryItems[item][3]);
							} else {
								drawFrame(31, categoryItems[item][8], categoryItems[item][2], categoryItems[item][3]);
							}
							if (categoryItems[item][5] == 1) {
								if (categoryItems[item][8] == 0) {
									drawAnim(31, 2, menuBlinkTime, categoryItems[item][2], categoryItems[item][3]);
								} else {
									drawAnim(31, 3, menuBlinkTime, categoryItems[item][2], categoryItems[item][3]);
								}
							}
						}
					}
					if ((gameMode == 2 || gameMode == 1 && subMode == 1) && phase == 0) {
						// draw the items a second time in the band below the list, then frame the list
						graphics.setClip(0, listBottom + 22, 360, 640 - listBottom);
						for (int item = 0; item < categoryItems.length; item++) {
							if (categoryItems[item][0] != 0) {
								res[31].setPalette(categoryItems[item][1]);
								if (categoryItems[item][5] == 2) {
									drawFrame(31, categoryItems[item][8] + 18, categoryItems[item][2], categoryItems[item][3]);
								} else {
									drawFrame(31, categoryItems[item][8], categoryItems[item][2], categoryItems[item][3]);
								}
								if (categoryItems[item][5] == 1) {
									if (categoryItems[item][8] == 0) {
										drawAnim(31, 2, menuBlinkTime, categoryItems[item][2], categoryItems[item][3]);
									} else {
										drawAnim(31, 3, menuBlinkTime, categoryItems[item][2], categoryItems[item][3]);
									}
								}
							}
						}
						graphics.setClip(0, 0, 360, 640);
						graphics.setColor(0);
						graphics.drawLine(23, listTop - 22, 337, listTop - 22);
						graphics.drawLine(23, listBottom + 22, 337, listBottom + 22);
						graphics.drawLine(23, listTop - 22, 23, listBottom + 22);
						graphics.drawLine(337, listTop - 22, 337, listBottom + 22);
					}
					if (result == -1) {
						drawAnim(45, 28, 0L, categoryItems[selectedItem][2], categoryItems[selectedItem][3]);
					}
					// res[31] is shared, so its palette is reset after the per-item changes.
					res[31].setPalette(0);
					// Advance once per draw until the last frame of animation 1, then hold there.
					if (phase != 0 && animFrame < res[31].getAnimLength(1) - 1) {
						animFrame += 1L;
					}
					break;
				default:
					break;
			}
		}
	}

	private static void printSpeedStats() {
		System.out.println(" - CATEGORIES VALUES :");
		System.out.println("\tANSWERS = " + goodAnswers + "/" + (badAnswers + goodAnswers));
		System.out.println("\tACCURACY = " + accuracy);
		bestSerie = serieMax;
		System.out.println("\tBEST SERIE = " + bestSerie);
		if (goodAnswers == 0) {
			averageSpeed = -1;
		} else {
			System.out.println("\tSPEED : FAST = " + speedFast + ", NORMAL = " + speedNormal + ", SLOW = " + speedSlow);
			// fast answers weigh 2, normal ones 1 and slow ones nothing
			int weighted = (speedFast << 1) + speedNormal;
			// Fixed point with 8 fraction bits, then rounded to the nearest whole step by the 128
			// thresholds below. Example: 3 fast, 1 normal, 5 good answers gives weighted 7,
			// 7*256/5 = 358, and 358-256 < 128 gives 1 (normal).
			averageSpeed = (weighted << 8) / goodAnswers;
			System.out.println("\t\ts_iSpeed = " + averageSpeed + ", number of answers = " + goodAnswers);
			// Bands are below 128 slow, below 384 normal, below 640 fast. A higher value only
			// happens if the speed counts exceed goodAnswers, and it falls back to normal.
			if (averageSpeed < 128) {
				averageSpeed = 0;
			} else if (averageSpeed - 256 < 128) {
				averageSpeed = 1;
			} else if (averageSpeed - 512 < 128) {
				averageSpeed = 2;
			} else {
				System.out.println("!!! CANNOT COMPUTE SPEED : " + averageSpeed);
				averageSpeed = 1;
			}
		}
		if (averageSpeed == -1) {
			System.out.println("\tAVG SPEED = -");
		} else if (averageSpeed <= 0) {
			System.out.println("\tAVG SPEED = SLOW");
		} else if (averageSpeed == 1) {
			System.out.println("\tAVG SPEED = NORMAL");
		} else {
			System.out.println("\tAVG SPEED = FAST");
		}
	}

	private static void printCategoryComments() {
		System.out.println(" - CATEGORIES COMMENTS :");
		comments = new int[4];
		int answered = goodAnswers + badAnswers;
		int column = 1;
		if (categoryInfo[categoreNR][0] == 3) {
			if (level < 33) {
				column = 1;
				System.out.println("Difficulty level  = EASY");
			} else if (level >= 33 && level < 66) {
				column = 4;
				System.out.println("Difficulty level  = MEDIUM");
			} else {
				column = 7;
				System.out.println("Difficulty level  = HARD");
			}
		}
		// Three consecutive columns hold the OK, GOOD and GREAT answer counts, scaled by
		// timeRatio. Type-3 categories pick the column triple by difficulty level.
		int needGreat = scaleValue(categoryInfo[categoreNR][column + 3 - 1], timeRatio, 50);
		int needGood = scaleValue(categoryInfo[categoreNR][column + 2 - 1], timeRatio, 50);
		int needOk = scaleValue(categoryInfo[categoreNR][column + 1 - 1], timeRatio, 50);
		System.out.println("\t\tnb answer need for BAD   = " + 1 + " (1)");
		System.out.println("\t\tnb answer need for OK    = " + needOk + " (" + categoryInfo[categoreNR][column + 1 - 1] + ")");
		System.out.println("\t\tnb answer need for GOOD  = " + needGood + " (" + categoryInfo[categoreNR][column + 2 - 1] + ")");
		System.out.println("\t\tnb answer need for GREAT = " + needGreat + " (" + categoryInfo[categoreNR][column + 3 - 1] + ")");
		if (answered >= needGreat && accuracy >= 90) {
			comments[0] = 3;
		} else if (answered >= needGood && accuracy >= 75 || answered < needGreat && answered >= needGood && accuracy >= 90) {
			comments[0] = 2;
		} else if (answered >= needOk && accuracy >= 50 || answered < needGood && answered >= needOk && accuracy >= 65) {
			comments[0] = 1;
		} else {
			comments[0] = 0;
		}
		System.out.println("\tANSWER COMMENT = " + comments[0]);
		if (accuracy >= 90) {
			comments[1] = 3;
		} else if (accuracy >= 75) {
			comments[1] = 2;
		} else if (accuracy >= 50) {
			comments[1] = 1;
		} else {
			comments[1] = 0;
		}
		// Great accuracy counts only as good when fewer answers than needGood were given. The same
		// cap applies to speed below.
		if (answered < needGood && comments[1] == 3) {
			comments[1] = 2;
		}
		System.out.println("\tACCURACY COMMENT = " + comments[1]);
		// A series is great at 10 or more in a row, or when every good answer was in one series of
		// at least needGreat.
		if (bestSerie < 10 && (bestSerie != goodAnswers || bestSerie < needGreat)) {
			if (bestSerie >= 5) {
				comments[2] = 2;
			} else if (bestSerie <= 1) {
				comments[2] = 0;
			} else if (bestSerie < 5) {
				comments[2] = 1;
			}
		} else {
			comments[2] = 3;
		}
		System.out.println("\tSERIE COMMENT = " + comments[2]);
		if (averageSpeed == 2) {
			comments[3] = 3;
		} else if (averageSpeed == 1) {
			comments[3] = 1;
		} else if (averageSpeed <= 0) {
			comments[3] = 0;
		}
		if (answered < needGood && comments[3] == 3) {
			comments[3] = 2;
		}
		System.out.println("\tSPEED COMMENT = " + comments[3]);
	}

	private static void printFinalMark() {
		System.out.println(" - FINAL MARK :");
		int total = 0;
		int great = 0;
		int bad = 0;
		int good = 0;
		int ok = 0;
		for (int n = 0; n < comments.length; ++n) {
			if (comments[n] == 3) {
				++great;
			} else if (comments[n] == 2) {
				++good;
			} else if (comments[n] == 1) {
				++ok;
			} else if (comments[n] == 0) {
				++bad;
			}
			total += comments[n] * commentWeights[n];
		}
		// Weighted comment sum times 256 over a fixed 5, rounded by the 128 thresholds. Example:
		// total 10 gives 2560/5 = 512, which is rank 2.
		int average = (total << 8) / 5;
		System.out.println("\tcomment average FLOAT = " + average);
		int rank;
		if (average < 128) {
			rank = 0;
		} else if (average - 256 < 128) {
			rank = 1;
		} else if (average - 512 < 128) {
			rank = 2;
		} else if (average - 768 < 128) {
			rank = 3;
		} else {
			System.out.println("!!! CANNOT COMPUTE COMMENT AVERAGE : " + average);
			rank = 1;
		}
		System.out.println("\tcomment average = " + rank);
		if (great == 4) {
			finalMark = 0;
		} else if (rank == 3) {
			finalMark = 1;
		} else if (rank != 2 && good < 3) {
			if (rank != 1 && ok < 3) {
				if (rank == 0) {
					if (bad == 2) {
						finalMark = 5;
					} else {
						finalMark = 6;
					}
				} else {
					System.out.println("WARNING !!! : no rank found");
				}
			} else if (bad > 0) {
				finalMark = 4;
			} else if (good >= 2) {
				finalMark = 2;
			} else {
				finalMark = 3;
			}
		} else if (great > 0) {
			if (great == 1 && bad == 0 || great > 1) {
				finalMark = 1;
			} else {
				finalMark = 2;
			}
		} else {
			finalMark = 2;
		}
		// Mark 0 needs all four comments great, and marks 0 and 1 need at least one great.
		// Otherwise the mark drops to the next level.
		if (finalMark == 0 && great < 4) {
			finalMark = 1;
		}
		if ((finalMark == 1 || finalMark == 0) && great == 0) {
			finalMark = 2;
		}
		if (finalMark == 1 || finalMark == 0) {
			markScore = 13;
		}
		if (finalMark == 2) {
			markScore = 11;
		}
		if (finalMark == 3) {
			markScore = 9;
		}
		if (finalMark == 4) {
			markScore = 7;
		}
		if (finalMark == 5) {
			markScore = 5;
		}
		if (finalMark == 6) {
			markScore = 3;
		}
		System.out.println("");
		System.out.println("\t=> FINAL MARK = " + finalMark);
		System.out.println("\t=> OLD MARK   = " + oldMark);
		lastCategory = categoryPos;
		boolean firstSpecialMode = gameMode == 2 || gameMode == 1 && subMode == 1;
		boolean secondSpecialMode = gameMode == 3 || gameMode == 1 && subMode == 2;
		int category = firstSpecialMode ? 5 : secondSpecialMode ? 6 : categoryPos;
		// Modes use the shared slots 5 and 6, and each category holds 5 entries. Example: category
		// 2, index 3 gives slot 13, so the mark byte is at 404+39+nbTrys and the play count is at
		// 521+52.
		int slot = category * 5 + findArrayIndex(category, categoreNR);
		// keep the best (lowest) mark per slot and difficulty
		if (gameMode != 1 && saveData[404 + slot * 3 + nbTrys] > finalMark) {
			saveData[404 + slot * 3 + nbTrys] = (byte) finalMark;
		}
		// The play count is stored as a 4-byte int per slot, and it grows even in mode 1, where no
		// mark is saved.
		int playCount = Utils.readInt(saveData, 521 + (slot << 2));
		Utils.writeInt(saveData, 521 + (slot << 2), playCount + 1);
		saveRecords(true);
	}

	private static void drawResultsScreen(boolean active, int y, int palette) {
		graphics.setColor(13684944);
		graphics.drawLine(0, y + 57, 360, y + 57);
		graphics.drawLine(0, y + 190, 360, y + 190);
		graphics.setColor(6034836);
		graphics.drawLine(0, y + 58, 360, y + 58);
		graphics.drawLine(0, y + 192, 360, y + 192);
		drawTiledRegion(resultBackground, 0, y + 60, 360, 130);
		// Lines appear in stages measured from lastPressMillis. The whole reveal ends at 3100 ms.
		if (System.currentTimeMillis() - lastPressMillis >= 1000L) {
			drawText(strings[1431], 7, y + 72, palette + 4096, 0);
			drawText("" + goodAnswers + "/" + (badAnswers + goodAnswers), 270, y + 72, palette + 4128, 0);
		}
		if (System.currentTimeMillis() - lastPressMillis >= 1400L) {
			graphics.setColor(16777215);
			graphics.drawLine(39, y + 103, 321, y + 103);
		}
		res[50].setPalette(palette);
		if (System.currentTimeMillis() - lastPressMillis >= 1600L) {
			drawFrame(50, 13, 180, y + 117);
			drawText(strings[507], 39, y + 117 - 4, palette, 0);
			drawText(replaceToken(strings[1502], "[V]", "" + accuracy), 270, y + 117 - 4, palette + 32, 0);
		}
		if (System.currentTimeMillis() - lastPressMillis >= 2200L) {
			drawFrame(50, 13, 180, y + 139);
			drawText(strings[1432], 39, y + 139 - 4, palette, 0);
			drawText("" + bestSerie, 270, y + 139 - 4, palette + 32, 0);
		}
		if (System.currentTimeMillis() - lastPressMillis >= 2800L) {
			drawFrame(50, 13, 180, y + 162);
			drawText(strings[1433], 39, y + 162 - 4, palette, 0);
			if (averageSpeed == 2) {
				drawText(strings[1417], 270, y + 162 - 4, palette + 32, 0);
			} else if (averageSpeed == 1) {
				drawText(strings[50], 270, y + 162 - 4, palette + 32, 0);
			} else if (averageSpeed == 0) {
				drawText(strings[1418], 270, y + 162 - 4, palette + 32, 0);
			} else {
				drawText("-", 270, y + 162 - 4, palette + 32, 0);
			}
		}
		if (System.currentTimeMillis() - lastPressMillis >= 1300L) {
			int color = palette;
			// A colour of -1 means the line keeps the screen palette.
			if (commentColors[comments[0]] != -1) {
				color = commentColors[comments[0]];
			}
			drawText(strings[commentTextIds[comments[0]]], 282, y + 73, color, 0);
		}
		if (System.currentTimeMillis() - lastPressMillis >= 1900L) {
			int color = palette;
			if (commentColors[comments[1]] != -1) {
				color = commentColors[comments[1]];
			}
			drawText(strings[commentTextIds[comments[1]]], 282, y + 117 - 4, color, 0);
		}
		if (System.currentTimeMillis() - lastPressMillis >= 2500L) {
			int color = palette;
			if (commentColors[comments[2]] != -1) {
				color = commentColors[comments[2]];
			}
			drawText(strings[commentTextIds[comments[2]]], 282, y + 139 - 4, color, 0);
		}
		if (System.currentTimeMillis() - lastPressMillis >= 3100L) {
			int color = palette;
			if (commentColors[comments[3]] != -1) {
				color = commentColors[comments[3]];
			}
			drawText(strings[commentTextIds[comments[3]]], 282, y + 162 - 4, color, 0);
		}
	}

	private static void checkIdleTimeout() {
		if (checkKeyPressed(1040)) {
			// the first press skips the reveal animation, the next one leaves the screen
			if (System.currentTimeMillis() - lastPressMillis < 4200L) {
				skipRequested = true;
				// Moving the press time 4200 ms back makes every reveal delay already elapsed, so
				// the next press leaves the screen.
				lastPressMillis = System.currentTimeMillis() - 4200L;
			} else {
				skipRequested = true;
				requestPop();
			}
		}
	}

	private static void loadLevel5(int questionId) {
		int[] config = ((int[][]) m_hLoadedResources[13])[questionId];
		pairCount = config[0];
		gridCount = config[1];
		shuffleCount = config[2];
		colorOffset = Utils.random(0, 7);
		int[] base = (grids = new int[gridCount][16])[0];
		// link pairs of border slots on the first grid
		for (int i = 0; i < pairCount; ++i) {
			int length = base.length;
			int first;
			// Probe linearly from a random slot to the next free one.
			for (first = Utils.random(0, length - 1); base[first] != 0; first = (first + 1) % length) {
			}
			base[first] = 1;
			int side = first / 4;
			// Sides hold 4 slots each, and the partner is drawn from the next three sides, taken
			// modulo 16. Example: for side 1 (slots 4-7), start runs over 8..19, which is slots
			// 8-15 and 0-3.
			int end = (side + 4 << 2) - 1;
			int start = Utils.random(side + 1 << 2, end);
			int second = start;
			// Scan forward for a free slot up to the last candidate. If none is found there,
			// restart from start and scan backward.
			for (; base[second % length] != 0 && second != end; ++second) {
			}
			if (base[second % length] != 0) {
				second = start;
			}
			for (; base[second % length] != 0 && second >= 0; --second) {
			}
			int target = second % length;
			// Second end holds 0x100 and the first slot index. The first end holds 0x200, the
			// partner index and a colour in bits 16 and up. Consecutive pairs get distinct colours
			// for up to 8 pairs.
			base[target] = 0x100 | first;
			base[first] = 0x200 | target | (i + colorOffset) % 8 << 16;
		}
		// derive the other grids by moving link ends, until each grid differs from the previous ones
		for (int i = 1; i < gridCount; ++i) {
			boolean duplicate;
			do {
				int[] grid = grids[i];
				int length = base.length;
				System.arraycopy(base, 0, grid, 0, length);
				for (int j = 0; j < shuffleCount; ++j) {
					int slot;
					for (slot = Utils.random(0, length - 1); grid[slot] == 0; slot = (slot + 1) % length) {
					}
					// The low 8 bits are the linked slot. Masks below change only those bits, so
					// the type and colour are kept.
					int partner = grid[slot] & 0xff;
					int moved = partner;
					// Draw a slot on another side until it differs from the current partner, so
					// every shuffle moves an end.
					while (moved == partner) {
						int side = slot / 4;
						int end = (side + 4 << 2) - 1;
						moved = Utils.random(side + 1 << 2, end) % grid.length;
					}
					// A free target just takes the moved end. A taken target swaps ends, and the
					// displaced end's own partner is relinked to the vacated slot so both links
					// stay mutual.
					if (grid[moved] == 0) {
						grid[moved] = grid[partner];
						grid[partner] = 0;
						grid[slot] = grid[slot] & ~0xff | moved;
					} else {
						int swapped = grid[moved];
						grid[moved] = grid[partner];
						grid[slot] = grid[slot] & ~0xff | moved;
						grid[partner] = swapped;
						int swappedLink = swapped & 0xff;
						grid[swappedLink] = grid[swappedLink] & ~0xff | partner;
					}
				}
				// Regenerate this grid from the base if it matches any earlier grid, so all shown
				// grids are distinct.
				duplicate = false;
				for (int j = 0; j < i; ++j) {
					int[] other = grids[j];
					int[] current = grids[i];
					boolean same = true;
					for (int n = 0; n < other.length; ++n) {
						if (other[n] != current[n]) {
							same = false;
							break;
						}
					}
					if (same) {
						duplicate = true;
					}
				}
			} while (duplicate);
		}
		gridPanelY = 685;
		panelY = 540;
		gridMarks = new int[gridCount];
		targetGrid = Utils.random(0, gridCount - 1);
		cursorGrid = keyToSlot(gridCount);
		phase = 0;
		drawCategoryButtons();
	}

	private static void drawCategoryButtons() {
		int offset = 0;
		// Centres 73-pixel buttons at a 90-pixel pitch on the 360 width. For 2 buttons the span is
		// 163, so (360-163)/2 gives about 100. For 3 it is 253, giving 54, and for 4 it is 343,
		// giving 9.
		switch (gridMarks.length) {
			case 2:
				offset = 100;
				break;
			case 3:
				offset = 54;
				break;
			case 4:
				offset = 9;
				break;
			default:
				break;
		}
		for (int i = 0; i < gridMarks.length; ++i) {
			addButton(offset + i * 90, 437, 73, 73, i, false);
		}
	}

	private static void updateMenu() {
		if (refreshButtons) {
			drawCategoryButtons();
		}
		if (needsInit) {
			resetScreen();
			clearButtons();
			addButton(0, 585, 70, 55, 201, false);
			loadLevel5(level);
			needsInit = false;
		}
		if (phase == 0) {
			// Slide both panels in at 8 and 20 pixels per step. Play starts only once both have
			// arrived.
			gridPanelY = Utils.approach(gridPanelY, 8, 536);
			panelY = Utils.approach(panelY, 20, 180);
			if (gridPanelY == 536 && panelY == 180) {
				phase = 1;
				timeMs = 0L;
			}
		}
		if (phase == 1) {
			handleInput2();
			updateSelection();
			if (result != 0) {
				selectionCount = 0;
				updateLastPressTime();
				phase = 2;
				resultPanelY = -149;
				// A correct answer lingers 300 before moving on, any other result 50.
				if (result == 1) {
					startTimer(0, 300);
				} else {
					startTimer(0, 50);
				}
			}
		}
		if (phase == 2) {
			resultPanelY = Utils.approach(resultPanelY, 20, 180);
			if (resultPanelY == 180) {
				onPanelArrived();
				if (checkTimer(0)) {
					if (result == -1) {
						startTimer(0, 500);
						phase = 3;
						updateLastPressTime();
						resultPanelY = -149;
						startTimer(0, 1000);
						changeState(11);
						next = true;
					} else {
						changeState(11);
					}
				}
			}
		} else if (phase == 3) {
			// Progress at this index is raised to at least 6, never lowered.
			if (progress[progressIndex] < 6) {
				progress[progressIndex] = 6;
			}
			resultPanelY = Utils.approach(resultPanelY, 20, 180);
			if (resultPanelY == 180) {
				onPanelArrived();
				if (checkTimer(0)) {
					// Clearing result and setting needsInit makes the next update build a new
					// question.
					result = 0;
					needsInit = true;
				}
			}
		}
		if (checkTimeout()) {
			changeState(12);
		}
	}

	private static void setSpriteBounds(int[] slot, int position, int x, int y, int size) {
		int hs;
		// hs is one slot's length along a side, and half centres a position within it. Example:
		// size 200 gives hs 50 and half 25, so position 0 sits at y 175 and position 3 at y 25.
		int half = (hs = size / 4) >> 1;
		int end = position / 4;
		// Side 0 is the left edge running upward, 1 the top running right, 2 the right edge
		// running down and 3 the bottom running left. Entries 0-1 are the point on the edge, and
		// entries 2-3 are a point 18 pixels outside it.
		if (end == 0) {
			slot[0] = 0;
			slot[1] = (4 - position) * hs - half;
			slot[2] = -18;
			slot[3] = slot[1];
		}
		if (end == 1) {
			slot[0] = (position - 4) * hs + half;
			slot[1] = 0;
			slot[2] = slot[0];
			slot[3] = -18;
		}
		if (end == 2) {
			slot[0] = size;
			slot[1] = (position - 8) * hs + half;
			slot[2] = size + 18;
			slot[3] = slot[1];
		}
		if (end == 3) {
			slot[0] = (16 - position) * hs - half;
			slot[1] = size;
			slot[2] = slot[0];
			slot[3] = size + 18;
		}
		// Shift from the square's corner to a square centred on x, y.
		slot[0] += x - (size >> 1);
		slot[1] += y - (size >> 1);
		slot[2] += x - (size >> 1);
		slot[3] += y - (size >> 1);
	}
}
