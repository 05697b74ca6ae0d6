import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

   static Graphics screen = null;
   private static long lastTickA;
   public static GloftBRC3 engine;
   private static long frameStartTime;
   public static long frameDelta;
   private static long blinkTime;
   private static int resultCode;
   private static String statusText = "";
   private static int[][] levelData;
   private static int[] layoutParams;
   private static int bufferSize = 262144;
   private static int hudHeight = 80;
   private static int aspectScale = 3276;
   private static int baseX = 60;
   private static int baseY = 140;
   private static int lowThreshold = 2457;
   private static int cacheSize = 4096;
   private static boolean paused = false;
   private static boolean fadeEdges = false;
   private static int layoutSpan = cacheSize - lowThreshold;
   private static int scrollDirection;
   private static int selectedIndex;
   private static int minAlpha;
   private static boolean needsRedraw;
   private static boolean linearLayout;
   private static int scrollOffset;
   private static int[] levelIds;
   private static int cursorPos;
   private static boolean[] buttonPressed = new boolean[3];
   private static boolean firstFrame = true;
   private static int idleTicks;
   private static long timeLeft;
   private static long timeLimit;
   public static int result;
   private static int menuState;
   private static int currentLevel;
   public static int mainIndex;
   public static int subIndex;
   public static int[] fader;
   public static int[] fader2;
   private static boolean active;
   private static boolean updateLocked;
   private static Actor playerSprite;
   public static int[][] grid;
   public static int gridRows;
   public static int gridCols;
   public static int cursorX;
   public static int cursorY;
   public static int[][] board;
   public static int boardSize;
   public static int[][] boardCells;
   public static int boardCount;
   private static int[] indexBuffer;
   private static int stageCount;
   private static int[][] animGrid;
   private static int levelCount;
   private static int roundIndex;
   private static int resetCount;
   private static int bonusTime;
   public static Cell[][] cells;
   private static int[][] menuItems;
   private static boolean isScrolling;
   private static boolean isWaiting;
   private static int[][] exitCells;
   private static boolean blinkVisible;
   public static SpriteSet[] sprites;
   private static int gameMode2;
   private static int highlightColor;
   private static boolean sessionActive;
   public static int screenId;
   private static int[] arrowFrames;
   private static int timeIndex;
   private static int counterA;
   private static int lastScreen;
   private static int textWidth;
   public static String[] strings;
   private static int bufferSize2;
   private static byte[] saveData;
   private static int[][] itemSlots;
   private static int labelOffset;
   private static int cameraOffset;
   private static boolean actionPending;
   private static boolean fireHeld;
   private static UiEvent pendingEvent;
   private static boolean exitRequested2;
   private static boolean downHeld;

   // Debug key sequences, typed after '*'
   private static void applyCheatCode() {
      // Pressing the start key always restarts the sequence at "*". Without a leading '*' nothing
      // else is collected.
      if (checkKeyPressed(32768)) {
         statusText = "*";
      }
      if (statusText == null || statusText.length() <= 0 || statusText.charAt(0) != '*') {
         return;
      }
      if (checkKeyPressed(65536)) {
         statusText += "#";
      }
      for (int digit = 0; digit <= 9; ++digit) {
         // Digit d is read from bit d + 5, so 0 is bit value 32 and 9 is 16384.
         if (checkKeyPressed(1 << digit + 5)) {
            statusText += digit;
         }
      }
      if (statusText.equals("*#1397")) {
         resetProgress();
         statusText = "";
      }
      if (statusText.equals("*##1")) {
         resultCode = 1;
         result = 1;
         queueState(11);
         statusText = "";
      }
      if (statusText.equals("*##1")) {
         resultCode = -1;
         result = -1;
         queueState(11);
         statusText = "";
      }
      if (statusText.equals("*##2")) {
         resultCode = -1;
         result = -1;
         queueState(11);
         statusText = "";
      }
      if (statusText.equals("*#363")) {
         bonusTime = 1000;
         timeLeft = 0L;
         statusText = "";
      }
      // An unmatched sequence is dropped once it grows past 8 characters.
      if (statusText.length() > 8) {
         statusText = "";
      }
   }

   private static void maybeUpdate() {
      // Painting is skipped while a session is active and updates are locked, except on screen 25.
      if (sessionActive && updateLocked && screenId != 25) {
         return;
      }
      paintScene2();
   }

   private static void updateMenu3() {
      if (sessionActive && screenId != 10 && screenId != 7 && screenId != 11 && screenId != 12 && screenId != 13) {
         if (gameMode2 == 0 || gameMode2 == 2 || gameMode2 == 3) {
            menuState = 2;
            requestState(0);
         } else if (gameMode2 == 1) {
            advanceStage();
         }
      }
      // leaveState runs in every case, whether or not a new state was requested.
      leaveState();
   }

   /**
    * params holds, in order: bufferSize, hudHeight, aspectScale, baseX, baseY, lowThreshold,
    * cacheSize, paused, fadeEdges, selectedIndex, minAlpha, needsRedraw, linearLayout. Flags are
    * true only when equal to 1.
    */
   private static void copyLevelTable(int[][] levels, int[] params) {
      levelData = levels;
      layoutParams = params;
      bufferSize = params[0];
      hudHeight = params[1];
      aspectScale = params[2];
      baseX = params[3];
      baseY = params[4];
      lowThreshold = params[5];
      cacheSize = params[6];
      // layoutSpan depends on cacheSize and lowThreshold, so it must be recomputed after both are
      // loaded.
      layoutSpan = cacheSize - lowThreshold;
      paused = params[7] == 1;
      fadeEdges = params[8] == 1;
      selectedIndex = params[9];

      minAlpha = params[10];
      needsRedraw = params[11] == 1;
      linearLayout = params[12] == 1;

      firstFrame = true;
   }

   private static void resetRoute() {
      // Any route state from the previous table is discarded before the route is rebuilt.
      levelIds = new int[20];
      cursorPos = 0;
      selectedIndex = 0;
      scrollOffset = 0;
      scrollDirection = 0;
      buildVisibleRoute();
   }

   private static void addRouteStep(int index, int offset) {
      // Steps are stored as (row index, offset) pairs at 2 * cursorPos. The 20-int array holds 10
      // steps.
      levelIds[cursorPos << 1] = index;
      levelIds[(cursorPos << 1) + 1] = offset;
      ++cursorPos;
   }

   private static boolean isSlotFree(int offset) {
      return Math.abs(offset) <= 4 * 131072 + bufferSize;
   }

   private static void buildVisibleRoute() {
      if (bufferSize == 0) {
         if (aspectScale == 2) {
            int first = selectedIndex;
            // Steps back to the previous enabled row (column 1 non-zero). If there is none, the
            // pair starts at the selected row itself.
            while (--first >= 0 && levelData[first][1] == 0) {
            }
            if (first < 0) {
               first = selectedIndex;
            }

            int index = first;
            int added = 0;
            int step = hudHeight / aspectScale;
            cursorPos = 0;
            // Collects exactly aspectScale enabled rows from first onward, spaced hudHeight /
            // aspectScale apart, so enough enabled rows must follow first.
            while (added < aspectScale) {
               if (levelData[index][1] != 0) {
                  addRouteStep(index, step * added);
                  ++added;
               }
               ++index;
            }
            return;
         }

         int count = 0;
         for (int index = 0; index < levelData.length; ++index) {
            if (levelData[index][1] != 0) {
               ++count;
            }
         }

         int visible = aspectScale;
         int half = visible >> 1;
         int center = selectedIndex;
         int start = center - half;
         int end;
         // Keeps a window of aspectScale rows centred on selectedIndex and pushes it back inside
         // 0..count-1. Example: visible 5, count 4, centre 3 gives start 1 and end 5, shifted to
         // start 0 and end 3, so span is 4.
         if ((end = center + half) >= count) {
            start += count - 1 - end;
            end = count - 1;
         }

         if (start < 0) {
            end += 0 - start;
            start = 0;
         }

         if (start <= 0) {
            start = 0;
         }

         if (end >= count) {
            end = count - 1;
         }

         int step = hudHeight / visible;
         cursorPos = 0;
         int span = end - start + 1;
         int index = start;
         int added = 0;
         while (added < span) {
            if (levelData[index][1] != 0) {
               addRouteStep(index, step * added);
               ++added;
            }
            ++index;
         }
      } else if (linearLayout) {
         cursorPos = 0;
         for (int index = selectedIndex; index < levelData.length; ++index) {
            addRouteStep(index, (index - selectedIndex) * bufferSize + scrollOffset);
         }
      } else {
         cursorPos = 0;
         addRouteStep(selectedIndex, scrollOffset);

         int step;
         int offset;
         int index;
         // Fills forward offsets while |offset| stays within 524288 + bufferSize, then the loop
         // below fills backward. With bufferSize 262144 and scrollOffset 0 that is offsets 262144,
         // 524288 and 786432 each way, so 1 + 3 + 3 = 7 pairs, or 14 of the 20 ints in levelIds.
         for (step = 1; isSlotFree(offset = step * bufferSize + scrollOffset); ++step) {
            if (needsRedraw) {
               if ((index = selectedIndex + step) < levelData.length) {
                  addRouteStep(index, offset);
               }
            } else if ((index = (selectedIndex + step) % levelData.length) < levelData.length) {
               addRouteStep(index, offset);
            }
         }

         for (step = 1; isSlotFree(offset = -step * bufferSize + scrollOffset); ++step) {
            if (needsRedraw) {
               if ((index = selectedIndex - step) >= 0) {
                  addRouteStep(index, offset);
               }
            } else if ((index = (selectedIndex - step + levelData.length) % levelData.length) >= 0) {
               addRouteStep(index, offset);
            }
         }

      }
   }

   private static void drawBar(int row, int x, int y, int scale, int tint) {
        int pos = 5;
        int count = 0;
        if (fadeEdges) {
            scale = 4096;
        }

        // A row is laid out as column 1 (enabled), column 2 (zero when empty), columns 3-4 (cell
        // x, y), and then groups of four from column 5 that begin with a kind. Kind 0 is skipped,
        // and any other unknown kind ends the row.
        do {
            int kind = levelData[row][pos];
            int isEmpty = levelData[row][2] == 0 ? 1 : 0;
            int cellX = levelData[row][3];
            int cellY = levelData[row][4];
            if (kind == 1 || kind == 2) {
                int spriteId = levelData[row][pos + 1];
                int animId = levelData[row][pos + 2];
                int size = levelData[row][pos + 3];
                pos += 4;
                sprites[spriteId].setScale(scale, scale);
                sprites[spriteId].setPalette(size);
                sprites[spriteId].alpha = tint;
                if (kind == 2) {
                    drawAnimSprite(spriteId, animId, (long) arrowFrames[timeIndex], x + ScaleUtil.fixedToInt((long) (cellX * scale)), y + ScaleUtil.fixedToInt((long) (cellY * scale)));
                } else {
                    // When the row is empty, the second group is drawn as sprite 34 frame 20
                    // instead of its own sprite. The first group gets palette 7 unless the table
                    // is itemSlots.
                    if (count == 1 && isEmpty != 0) {
                        sprites[34].setScale(scale, scale);
                        sprites[34].setPalette(size);
                        sprites[34].alpha = tint;
                        drawLayer(34, 20, x + ScaleUtil.fixedToInt((long) (cellX * scale)), y + ScaleUtil.fixedToInt((long) (cellY * scale)));
                        sprites[34].flags = 0;
                    } else {
                        if (count == 0 && isEmpty != 0 && levelData != itemSlots) {
                            sprites[spriteId].setPalette(7);
                        }

                        drawLayer(spriteId, animId, x + ScaleUtil.fixedToInt((long) (cellX * scale)), y + ScaleUtil.fixedToInt((long) (cellY * scale)));
                    }

                    if (34 == spriteId && isEmpty == 0) {
                        // Text drawn for sprite 34 uses the bar's scale. bufferSize2 goes back to
                        // 4096 once the scores are drawn.
                        bufferSize2 = scale;
                        if (34 == animId) {
                            int average = averageScore();
                            measureTextWidth(replaceSubstring(strings[1502], "[V]", "" + average), x + ScaleUtil.fixedToInt((long) (cellX * scale)) + 82, y + ScaleUtil.fixedToInt((long) (cellY * scale)) + 48, 20497, 0);
                            int rank = getRank();
                            if (buttonPressed[0]) {
                                drawLayer(53, rank, x - 10, y);
                            }
                        }

                        int slot;
                        int score;
                        int trend;
                        if (36 == animId) {
                            // saveData[84] holds a count. The newest entry is at 94 + count - 1,
                            // or at 94 when the count is 0, and in that case "?" is shown instead.
                            if ((slot = saveData[84]) > 0) {
                                slot = saveData[84] - 1;
                            }

                            score = saveData[slot + 94];
                            if (saveData[84] == 0) {
                                measureTextWidth("?", x + ScaleUtil.fixedToInt((long) (cellX * scale)) + 82, y + ScaleUtil.fixedToInt((long) (cellY * scale)) + 48, 20497, 0);
                            } else {
                                measureTextWidth(score + "&", x + ScaleUtil.fixedToInt((long) (cellX * scale)) + 82, y + ScaleUtil.fixedToInt((long) (cellY * scale)) + 48, 20497, 0);
                                // Trend frame 4 means equal to saveData[396], 6 means lower and 5
                                // means higher.
                                trend = 4;
                                if (score < saveData[396]) {
                                    trend = 6;
                                }

                                if (score > saveData[396]) {
                                    trend = 5;
                                }

                                if (buttonPressed[1]) {
                                    drawLayer(53, trend, x - 10, y);
                                }
                            }
                        }

                        if (38 == animId) {
                            if ((slot = saveData[85]) > 0) {
                                slot = saveData[85] - 1;
                            }

                            score = saveData[slot + 86];
                            if (saveData[85] == 0) {
                                measureTextWidth("?", x + ScaleUtil.fixedToInt((long) (cellX * scale)) + 82, y + ScaleUtil.fixedToInt((long) (cellY * scale)) + 48, 20497, 0);
                            } else {
                                trend = 4;
                                if (score < saveData[397]) {
                                    trend = 6;
                                }

                                if (score > saveData[397]) {
                                    trend = 5;
                                }

                                if (buttonPressed[2]) {
                                    drawLayer(53, trend, x - 10, y);
                                }

                                measureTextWidth(score + "", x + ScaleUtil.fixedToInt((long) (cellX * scale)) + 82, y + ScaleUtil.fixedToInt((long) (cellY * scale)) + 48, 20497, 0);
                            }
                        }

                        bufferSize2 = 4096;
                    }
                }

                // Sprite state is reset after every group so the next group or caller starts from
                // flags 0 and alpha 255.
                sprites[spriteId].flags = 0;
                sprites[spriteId].reset();
                sprites[spriteId].alpha = 255;
            } else if (kind == 3) {
                int textId = levelData[row][pos + 1];
                int color = levelData[row][pos + 2];
                int rowY = levelData[row][4];
                int offY = levelData[row][pos + 3];
                pos += 4;

                // Story mode on screen 41 shows other labels for these entries
                if (screenId == 41 && gameMode2 == 1) {
                    if (textId == 38) {
                        textId = 1424;
                    } else if (textId == 70) {
                        textId = 1425;
                    } else if (textId == 71) {
                        textId = 1426;
                    }
                }

                sprites[1].alpha = tint;
                String label;
                // Text ids 49 to 51 show a per-level value, indexed 0 to 2, from the score table
                // in modes 0 and 3 and from the rank table in mode 2. In any other mode they show
                // "-1".
                if (textId >= 49 && textId <= 51) {
                    label = "-1";
                    if (gameMode2 == 0 || gameMode2 == 3) {
                        label = strings[textId] + "   |5" + readLevelScore(currentLevel, textId - 49);
                    } else if (gameMode2 == 2) {
                        label = strings[textId] + "   |5" + readRank(findLevelIndex(), textId - 49);
                    }

                    if (screenId == 6) {
                        measureTextWidth(label, x + 85 + ScaleUtil.fixedToInt((long) (cellX * scale)), y + 96 + ScaleUtil.fixedToInt((long) (rowY * scale)), color, 0);
                    } else {
                        measureTextWidth(label, x, y + offY + rowY, color, 0);
                    }
                } else {
                    label = strings[textId] + " ";
                    if (textId == 272) {
                        label = label + strings[isScrolling ? 276 : 277];
                    }

                    if (textId == 271) {
                        label = label + strings[isWaiting ? 276 : 277];
                    }

                    if (menuState == 4) {
                        measureTextWidth(label, x, y + offY + rowY, color, 0);
                    } else if (screenId == 5 || screenId == 42 || screenId == 43 || screenId == 46 || screenId == 4 || screenId == 41) {
                        measureTextWidth(label, x + 85 + ScaleUtil.fixedToInt((long) (cellX * scale)), y + 96 + ScaleUtil.fixedToInt((long) (rowY * scale)), color, 0);
                    } else {
                        measureTextWidth(label, x + labelOffset, y + offY + rowY, color, 0);
                    }
                }

                sprites[1].alpha = 255;
                // Empty rows get a marker drawn right after the measured label.
                if (levelData[row][2] == 0) {
                    drawLayer(57, 56, textWidth + x, y);
                }

                if (textId == 40 && saveData[690] == 0) {
                    int arrowX = 200 + cameraOffset;
                    drawAnimSprite(58, 7, (long) arrowFrames[timeIndex], arrowX, y);
                }
            } else {
                if (kind != 0) {
                    return;
                }

                pos += 4;
            }

            ++count;
        } while (pos <= levelData[row].length - 1);

    }

   private static void drawRouteSprites() {
      if (bufferSize == 0) {
         buildVisibleRoute();
         // Slots are drawn from last to first, so slot 0 (the selected row, or the topmost visible
         // one) is painted last and ends up on top.
         for (int slot = cursorPos - 1; slot >= 0; --slot) {
            int row = levelIds[slot << 1];
            int rowY = baseY + levelIds[(slot << 1) + 1];
            int rowX = baseX;
            int scale = 4096;
            boolean selected = scrollOffset == 0 && row == selectedIndex;
            // Only the selected, settled row pulses around 4352. Every other row keeps scale 4096.
            if (selected && firstFrame) {
               scale = 4352 + ScaleUtil.fixedToInt((long) (ScaleUtil.cos(262144 * arrowFrames[timeIndex]) << 8));
            }

            if (scale > 0) {
               drawBar(row, rowX + cameraOffset, rowY + slot * 10, scale, 255);
            }
         }
      } else if (linearLayout) {
         buildVisibleRoute();
         for (int slot = cursorPos - 1; slot >= 0; --slot) {
            int row = levelIds[slot << 1];
            int offset = levelIds[(slot << 1) + 1];
            int total = levelData.length * bufferSize;
            // Rows move up as their offset grows. total is the offset span of the whole table, so
            // the last row sits hudHeight above baseY.
            int rowY = baseY - offset * hudHeight / total;
            int depth = aspectScale * hudHeight >> 12;
            int rowX = baseX + offset * depth / total;
            int alpha = 255;
            if (fadeEdges) {
               alpha = minAlpha + (524288 - Math.abs(offset)) * (255 - minAlpha) / 524288;
            }

            int ratio = ScaleUtil.fixedDiv(total - offset, total);
            // With the default values layoutSpan is 4096 - 2457 = 1639, so scale runs from
            // lowThreshold at the far end to cacheSize at the selected row.
            int scale = lowThreshold + ratio * layoutSpan / 4096;
            if (paused) {
               rowX = 360 - rowX;
            }

            int bob = 0;
            boolean selected = scrollOffset == 0 && slot == 0;
            if (selected) {
               scale = 4352 + ScaleUtil.fixedToInt((long) (ScaleUtil.cos(174762 * arrowFrames[timeIndex]) << 8));
               if (fadeEdges) {
                  bob = ScaleUtil.fixedToInt((long) (ScaleUtil.sin(87381 * arrowFrames[timeIndex]) << 3));
               }
            }

            if (scale > 0 && alpha >= 0) {
               drawBar(row, rowX + bob, rowY, scale, alpha);
            }
         }
      } else {
         buildVisibleRoute();
         for (int slot = cursorPos - 1; slot >= 0; --slot) {
            int row = levelIds[slot << 1];
            int offset = levelIds[(slot << 1) + 1];
            int clamped = offset;
            // Offsets between one and two half-spans (524288 to 1048576) are pinned to ±524288 for
            // the y position, so outer rows stack at the edge.
            if (offset > 524288 && offset < 1048576) {
               clamped = 524288;
            }

            if (offset < -524288 && offset > -1048576) {
               clamped = -524288;
            }

            int rowY = baseY + clamped * hudHeight / 524288;
            int wave = ScaleUtil.cos(offset);
            int depth = aspectScale * hudHeight >> 12;
            int shift = (524288 - Math.abs(offset)) * depth / 524288;
            int rowX = baseX + shift;
            int alpha = 255;
            if (screenId != 5) {
               // Alpha falls linearly from 255 at offset 0 to minAlpha at |offset| 524288. Screen
               // 5 keeps every row fully opaque.
               alpha = minAlpha + (524288 - Math.abs(offset)) * (255 - minAlpha) / 524288;
            }

            int scale = lowThreshold + ScaleUtil.fixedToInt((long) (wave * layoutSpan));
            if (paused) {
               // paused mirrors the x position about 360.
               rowX = 360 - rowX;
            }

            int bob = 0;
            boolean selected = scrollOffset == 0 && slot == 0;
            if (selected) {
               scale = 4352 + ScaleUtil.fixedToInt((long) (ScaleUtil.cos(262144 * arrowFrames[timeIndex]) << 8));
               if (fadeEdges) {
                  bob = ScaleUtil.fixedToInt((long) (ScaleUtil.sin(131072 * arrowFrames[timeIndex]) << 3));
               }
            }

            if (scale > 0 && alpha >= 0) {
               int drawX = rowX + cameraOffset;
               // Rows scaled at 3615 or below are drawn at 4000.
               if (scale <= 3615) {
                  scale = 4000;
               }

               if (selectedIndex > 0) {
                  drawAnimSprite(58, 0, (long) arrowFrames[timeIndex], 17, 175);
               }

               if (selectedIndex < levelData.length - 1) {
                  drawAnimSprite(58, 1, (long) arrowFrames[timeIndex], 17, 230);
               }

               drawBar(row, drawX + bob, rowY, scale, alpha);
            }
         }

      }
   }

   private static int handleNavigation() {
      // All navigation input is ignored while cameraOffset is negative and counterA is 0.
      boolean blocked = levelData != null && counterA == 0 && cameraOffset < 0;
      if (blocked) {
         return 0;
      }
      int wrapped = 0;
      if (bufferSize == 0) {
         int wrap = 0;
         if (checkKeyRepeat(8200) && !blinkVisible) {
            // At either end the selection jumps straight to row 0 or the last row and reports the
            // wrap through the return value (1 or -1). Moves in between skip rows whose column 1
            // is 0.
            if (selectedIndex >= levelData.length - 1) {
               wrap = 1;
               selectedIndex = 0;
               playSoundIfEnabled(18);
            } else {
               do {
                  selectedIndex = (selectedIndex + 1) % levelData.length;
               } while (levelData[selectedIndex][1] == 0);
               playSoundIfEnabled(18);
            }

            idleTicks = 1;
         }

         if (checkKeyRepeat(130) && !blinkVisible) {
            if (selectedIndex <= 0) {
               wrap = -1;
               selectedIndex = levelData.length - 1;
               playSoundIfEnabled(18);
            } else {
               do {
                  selectedIndex = (selectedIndex - 1 + levelData.length) % levelData.length;
               } while (levelData[selectedIndex][1] == 0);
               playSoundIfEnabled(18);
            }

            idleTicks = 1;
         }

         // The selection is written back into the params array, so a later copyLevelTable with the
         // same array restores it through params[9].
         layoutParams[9] = selectedIndex;
         if (checkKeyPressed(263184) && levelData[selectedIndex][2] != 0 && (levelData != menuItems || selectedIndex != 0 || isWaiting) && (levelData != exitCells || selectedIndex != 0 || isWaiting)
               || fireHeld && pendingEvent != null && pendingEvent.code < 202 && actionPending) {
            if (screenId != 51) {
               playSoundIfEnabled(24);
            }

            fireHeld = false;
         }

         return wrap;
      }

      if (scrollDirection == 0) {
         if (checkKeyRepeat(8200) || pendingEvent != null && pendingEvent.code == 204) {
            pendingEvent = null;
            actionPending = false;
            downHeld = false;
            scrollDirection = 1;
            // When needsRedraw is set the list does not wrap: pressing past an end plays sound 19
            // and cancels the scroll.
            if (needsRedraw && selectedIndex >= levelData.length - 1) {
               scrollDirection = 0;
               playSoundIfEnabled(19);
            } else {
               playSoundIfEnabled(18);
            }
         }

         if (checkKeyRepeat(130) || pendingEvent != null && pendingEvent.code == 203) {
            pendingEvent = null;
            actionPending = false;
            exitRequested2 = false;
            scrollDirection = -1;
            if (needsRedraw && selectedIndex <= 0) {
               scrollDirection = 0;
               playSoundIfEnabled(19);
            } else {
               playSoundIfEnabled(18);
            }
         }
      }

      // Each call moves scrollOffset by 58254 against the direction. With bufferSize 262144 the
      // selection commits on the fifth call (5 × 58254 = 291270), after which the offset resets to
      // 0.
      if (scrollDirection != 0 && Math.abs(scrollOffset -= 58254 * scrollDirection) >= bufferSize) {
         scrollOffset = 0;
         resetStateCount();
         if (scrollDirection == 1) {
            if (selectedIndex >= levelData.length - 1) {
               wrapped = 1;
            }

            if (needsRedraw) {
               selectedIndex = Math.min(selectedIndex + 1, levelData.length - 1);
            } else {
               selectedIndex = (selectedIndex + 1) % levelData.length;
            }
         } else {
            if (selectedIndex <= 0) {
               wrapped = -1;
            }

            if (needsRedraw) {
               selectedIndex = Math.max(selectedIndex - 1, 0);
            } else {
               selectedIndex = (selectedIndex - 1 + levelData.length) % levelData.length;
            }
         }

         layoutParams[9] = selectedIndex;
         scrollDirection = 0;
         refreshPieces();
      }

      if (checkKeyPressed(263184) && levelData[selectedIndex][2] != 0
            || fireHeld && levelData[selectedIndex][2] != 0 && pendingEvent != null && pendingEvent.code == 207) {
         fireHeld = false;
         playSoundIfEnabled(24);
      }

      return wrapped;
   }

   private static int getPressedKeyIndex() {
      // 32736 is bits 5 to 14 together, the same digit bits as in applyCheatCode. The lowest set
      // digit wins, and -1 means no digit key is pressed.
      if (checkKeyPressed(32736)) {
         if (checkKeyPressed(32)) {
            return 0;
         }

         if (checkKeyPressed(64)) {
            return 1;
         }

         if (checkKeyPressed(128)) {
            return 2;
         }

         if (checkKeyPressed(256)) {
            return 3;
         }

         if (checkKeyPressed(512)) {
            return 4;
         }

         if (checkKeyPressed(1024)) {
            return 5;
         }

         if (checkKeyPressed(2048)) {
            return 6;
         }

         if (checkKeyPressed(4096)) {
            return 7;
         }

         if (checkKeyPressed(8192)) {
            return 8;
         }

         if (checkKeyPressed(16384)) {
            return 9;
         }
      }

      return -1;
   }

   private static long updateTimeLeft() {
      // Clamped at 0 so callers never see a negative time limit.
      if ((timeLimit -= frameDelta) <= 0L) {
         timeLimit = 0L;
      }

      return timeLimit;
   }

   private static long getTimeStep() {
      long step;
      // Frames longer than 50 ms count as 50 ms, so a stall drains at most 50 ms from the
      // countdown.
      if (frameDelta < 50L) {
         step = frameDelta;
      } else if (frameDelta < 100L) {
         step = 50L;
      } else {
         step = 50L;
      }

      return step;
   }

   private static void updateCountdown() {
      timeLeft -= getTimeStep();
      // The cue is requested on every frame while 5 to 15 seconds remain.
      if ((counterA == 0 || lastScreen != 13) && timeLeft >= 5000L && timeLeft < 15000L) {
         playMusicCue(32, 1);
      }

   }

   private static boolean checkTimeout() {
      if (isLocked() && gameMode2 == 1) {
         return false;
      } else {
         boolean timedOut = false;
         updateCountdown();
         // The countdown is clamped at 0 before player 31 is stopped and the timeout is reported.
         if (timeLeft <= 0L) {
            timeLeft = 0L;
            stopPlayer(31);
            timedOut = true;
         }

         return timedOut;
      }
   }

   private static int keyToSlot(int key) {
      // Mapping: 2 → 0, 3/4 → 1, 5/6 → 2, 7/8 → 3, 9 → 4, 10 → 2, and anything else → 0.
      if (key == 2) {
         return 0;
      } else if (key != 3 && key != 4) {
         if (key != 5 && key != 6) {
            if (key != 7 && key != 8) {
               return key == 9 ? 4 : (key == 10 ? 2 : 0);
            } else {
               return 3;
            }
         } else {
            return 2;
         }
      } else {
         return 1;
      }
   }

   private static void drawTimerHud(int x, int y) {
      if (isLocked() && gameMode2 == 1) {
         return;
      }
      // Blinks faster as the remaining time runs out
      if (timeLeft > 10000L || timeLeft > 5000L && timeLeft <= 10000L && blinkTime % 20L < 10L || timeLeft < 5000L && blinkTime % 10L < 5L) {
         sprites[18].paintFrame(screen, 0, 300, 0, 0);
         measureTextWidth((timeLeft / 1000L) + "", 327, 18, 24, 0);
      }

   }

   private static void drawSelectionLabel() {
      measureTextWidth(strings[0 + currentLevel], 7, 12, 0 + highlightColor, 0);
      // textWidth is set by the measureTextWidth call just above, so that call must come first.
      // The frame's x then lines up 10 pixels past the end of the label.
      int width = textWidth;
      sprites[16].setPalette(highlightColor);
      sprites[16].paintFrame(screen, 1, width + 7 - 360 + 3, 0, 0);
   }

   private static void drawMessageBox(String text, int y, boolean flag) {
      sprites[16].setPalette(highlightColor);
      sprites[16].paintFrame(screen, 0, 180, y, 0);
      // The box is always drawn, but its text only while active is set.
      if (active) {
         measureTextWidth(text, 180, y + 13, 4112 | highlightColor, 0);
      }

   }

}
