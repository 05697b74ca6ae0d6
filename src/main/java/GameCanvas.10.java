import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
   static Graphics graphics = null;
   private static long lastTickA;
   public static GloftBRC3 engine;
   private static long frameStartTime;
   public static long frameDelta;
   private static long animTime;
   private static boolean finished;
   private static boolean gameOverFlag;
   private static long blinkTime;
   private static boolean hasMenuFocus;
   private static Image logoImage;
   private static int cursorX2;
   private static String statusText = "";
   private static int[][] levelData;
   private static int[] buffer;
   private static int bufferSize = 262144;
   private static long timeLimit;
   public static int level;
   public static int phase;
   public static int result;
   public static ActorGroup state;
   public static ActorGroup dialog;
   public static int selectedIndex3;
   public static int boardRows2;
   private static boolean active;
   private static boolean needsReload;
   private static boolean gameOver;
   private static int[] costTable;
   private static int[][] cellGrid;
   private static Actor playerSprite;
   private static int levelTimeLeft;
   private static int columnWidth;
   private static int ballRadius;
   private static int ballSpeed;
   private static int boxWidth;
   private static int boxHeight;
   private static int lastTabIndex;
   private static int startAngle;
   private static int columnCount;
   private static int blockX;
   private static int blockY;
   private static int cellWidth;
   private static int cellHeight;
   private static int[] cellOffsets;
   private static int gridPadding;
   private static int cameraX;
   public static int[][] board;
   public static int cursorX6;
   public static int cursorX7;
   public static int activeIndex;
   public static int columnSel;
   public static int[][] grid;
   private static long lastStep;
   private static int bonusTimer;
   private static int pickerFieldCount;
   private static int finalScore;
   private static int boardWidth;
   private static int boardHalf;
   private static Image backgroundImg;
   private static int energy;
   private static int energyMax;
   private static int buttonX;
   private static int buttonY;
   private static int buttonWidth;
   private static int choiceCount;
   private static int buttonSpacing;
   private static int[] answerCodes;
   private static int[] cellValues;
   private static int columnBase;
   private static int currentRing;
   private static boolean highlight;
   private static boolean autoPlay;
   private static int colorIndex;
   private static int baseY2;
   public static int cursorY3;
   private static boolean hasBonus;
   private static int bonusFrame;
   private static int bonusFrameAlt;
   private static int charIndex;
   private static byte[] dataBlock;
   private static int pendingAction;
   private static int extraCount;
   private static int[] bonusIds;
   private static int answerCount;
   private static int[] answerOps;
   private static boolean blinkVisible;
   public static int[] offsetX;
   public static boolean isPaused;
   public static Sprite[] sprites;
   private static Object[] resources;
   private static int animOffset2;
   private static int gameMode2;
   public static int screenId;
   private static int activeState;
   private static int[] arrowFrames;
   private static int blinkTicks;
   private static int timeIndex;
   private static int lastStackDepth;
   private static int counterA;
   public static String[] strings;
   public static int sharedValue;
   public static int cursorZ;
   public static int[] levelRows;
   private static int[] bridgeIds;
   private static boolean actionPending;
   private static boolean needsLayout2;
   private static boolean buttonsDirty;
   private static int lastSelectY;
   private static int bonusScore;
   private static TouchArea pendingEvent;

   /**
    * An empty costTable gives false.
    */
   private static boolean isSpecialLevel() {
      for (int idx = 0; idx < costTable.length; idx++) {
         if (screenId == costTable[idx]) {
            return true;
         }
      }

      return false;
   }

   private static void setupMenu() {
      clearButtons();
      if (gameMode2 == 1) {
         // In mode 1, id 1 gets no button and ids 2..6 sit 67 px apart starting at y = 216.
         addButton(80, 139, 200, 40, 0, false);

         for (int idx = 2; idx < 7; idx++) {
            addButton(80, 82 + idx * 67, 200, 40, idx, false);
         }
      } else {
         for (int idx = 0; idx < 7; idx++) {
            addButton(80, 139 + idx * 67, 200, 40, idx, false);
         }
      }

      actionPending = false;
      needsLayout2 = false;
      blinkVisible = true;
      // These writes come after copyLevelTable and resetRoute, so they replace whatever those
      // calls left here.
      copyLevelTable(cellGrid, bridgeIds);
      resetRoute();
      bridgeIds[9] = 0;
      if (gameMode2 == 1) {
         cellGrid[1][1] = 0;
      } else {
         cellGrid[1][1] = 1;
      }

      stopPlayer(countDown());
      stopPlayer(32);
      stopPlayer(31);
   }

   private static void clearPending() {
      clearButtons();
      actionPending = false;
   }

   private static void loadLevel2(int index) {
      int[] params = ((int[][])resources[3])[index];
      cameraX = 32874496;
      (playerSprite = new Actor()).init(6, 0, 0, 0, 0);
      // Fixed point, 12 fraction bits. For params[1] = 50 this gives -1048576; boxWidth, boxHeight
      // and lastTabIndex come to 1.5, 0.7 and 1.2 times that. params[1] must stay under 1024, or
      // the product overflows int.
      boxWidth = (ballRadius = -2097152 * params[1] / 100) * 15 / 10;
      boxHeight = ballRadius * 7 / 10;
      lastTabIndex = ballRadius * 12 / 10;
      ballSpeed = ballRadius / 3;
      playerSprite.velocity = ballRadius / 3;
      playerSprite.frame = Math.abs(ballSpeed);
      playerSprite.rowIndex = boxHeight;
      ScaleUtil.randomRange(1, 2);
      blockY = 0;
      startAngle = params[2];
      columnCount = params[3];
      blockX = params[4];
      cellWidth = params[5];
      columnWidth = params[0] * 1000;
      state.clear();
      int baseY = 33570816;

      for(int row = 0; row < 8; ++row) {
         int count;
         blockY = count = ScaleUtil.randomRange(blockX, columnCount);
         // each lane keeps one bit per used sub-slot; 15 means the lane is full
         cellOffsets = new int[gridPadding];

         for(int n = 0; n < count; ++n) {
            int offset;
            // With gridPadding 5 the offsets are -2, -1, 1, 2 (slots 0, 1, 3, 4). The centre lane
            // at x = 180 is reached only when the probe below wraps past a full slot.
            if ((offset = ScaleUtil.randomRange(-(gridPadding / 2), gridPadding / 2 - 1)) >= 0) {
               ++offset;
            }

            int slotIndex = offset + 2;
            int full = 1;

            int k;
            for(k = 0; k < gridPadding; ++k) {
               if (cellOffsets[k] != 15) {
                  full = 0;
               }
            }

            // The check runs before placing, so the probes below always end. When every lane holds
            // all 4 bits, the remaining rows are left unbuilt and the level starts as is.
            if (full != 0) {
               phase = 0;
               levelTimeLeft = 500;
               return;
            }

            while(cellOffsets[slotIndex] == 15) {
               offset = (slotIndex = (slotIndex + 1) % gridPadding) - 2;
            }

            Actor actor;
            (actor = state.add(6, 0, 0, 0)).x = 180 + (offset << 6);

            int bit;
            for(bit = ScaleUtil.randomRange(0, 3); (cellOffsets[slotIndex] & 1 << bit) != 0; bit = (bit + 1) % 4) {
            }

            cellOffsets[slotIndex] |= 1 << bit;
            // y is fixed point with 12 fraction bits: 40 px, plus 80 px per sub-slot, plus up to 8
            // px of jitter either way. The four sub-slots fill the 320 px row that baseY advances
            // by.
            actor.y = baseY + 163840 + bit * 327680 + (ScaleUtil.randomRange(-8, 8) << 12);
            actor.velocity = lastTabIndex;
            actor.rowIndex = lastTabIndex;
         }

         // Each row is 1310720 >> 12 = 320 px tall plus startAngle px of gap.
         baseY += 1310720 + (startAngle << 12);
      }

      phase = 0;
      levelTimeLeft = 500;
   }

   private static int countBelowTarget() {
      int size = state.actors.size();
      int count = 0;

      for(int idx = 0; idx < size; ++idx) {
         Actor actor;
         if ((actor = (Actor)state.actors.elementAt(idx)).y < playerSprite.y) {
            ++count;
         }
      }

      return count;
   }

   /**
    * (value - cameraX) >> 12; the subtraction binds tighter than the shift. With cameraX 32874496,
    * 33570816 maps to 170. Callers pass the result as a vertical position.
    */
   public static int toScreenX(int value) {
      return value - cameraX >> 12;
   }

   private static void paintScene() {
      graphics.setClip(0, 0, 360, 640);
      int screenX;
      int startY;
      // Tiles are 48 px, so the first one starts up to 48 px above the top. For a 170 px offset:
      // 170 % 48 = 26, and tiles go at -22, 26, … 626.
      int y = (startY = ScaleUtil.fromFixed(screenX = 33570816 - cameraX) % 48) - 48 + 0;
      int spriteIndex = 78 + animOffset2;

      do {
         sprites[spriteIndex].paintFrame(graphics, 2, 180, y, 0);
         y += 48;
      } while(y < 640);

      isPaused = false;
      int baseX;
      if ((baseX = toScreenX(33570816)) < 692) {
         sprites[spriteIndex].paintFrame(graphics, 0, 180, baseX, 0);
      }

      int markerY;
      if ((markerY = toScreenX(cellHeight) + 92) < 692 && phase == 5) {
         sprites[spriteIndex].paintFrame(graphics, 1, 180, markerY, 0);
      }

      if (!active) {
         return;
      }

      playerSprite.paint();

      // This moves actors while painting. Those above the player stack upward at 32 px steps per
      // column, those below go down at 40 px steps, and the loop stops after the fourth actor
      // below. col must fall in 0..4, so x must lie in 52..371.
      if (activeState == 11) {
         int[] counts = new int[5];
         int[] counts2 = new int[5];
         int left = 3;

         for(int idx = 0; idx < state.actors.size(); ++idx) {
            Actor actor;
            int col = ((actor = (Actor)state.actors.elementAt(idx)).x - 52) / 64;
            if (actor.y < playerSprite.y) {
               actor.y = playerSprite.y - ScaleUtil.toFixed(50 + (counts[col] << 5));
               ++counts[col];
            } else {
               actor.y = playerSprite.y + ScaleUtil.toFixed(40 + counts2[col] * 40);
               ++counts2[col];
               --left;
               if (left < 0) {
                  break;
               }
            }
         }
      }

      if (phase == 0 || activeState == 7) {
         for(int idx = 0; idx <= 3; ++idx) {
            for(int col = -2; col <= 2; ++col) {
               if (idx != 0 || col != 0) {
                  drawAnimSprite(77, 3, (long)arrowFrames[timeIndex], 180 + (col << 6), toScreenX(33570816) + (idx * 40 << 1));
               }
            }
         }
      } else {
         state.paint();
      }

      graphics.setClip(0, 0, 360, 640);
   }

   private static void buildStageItems() {
      if (level < 33) {
         (dialog = new ActorGroup(5, 2, 0)).add(0, ScaleUtil.toFixed(60), ScaleUtil.toFixed(300), 516);
         dialog.add(1, ScaleUtil.toFixed(300), ScaleUtil.toFixed(300), 2049);
      } else if (level < 66) {
         (dialog = new ActorGroup(5, 3, 0)).add(0, ScaleUtil.toFixed(60), ScaleUtil.toFixed(412), 516);
         dialog.add(1, ScaleUtil.toFixed(300), ScaleUtil.toFixed(412), 2049);
         dialog.add(2, ScaleUtil.toFixed(180), ScaleUtil.toFixed(262), 130);
      } else {
         (dialog = new ActorGroup(5, 4, 0)).add(0, ScaleUtil.toFixed(60), ScaleUtil.toFixed(360), 516);
         dialog.add(1, ScaleUtil.toFixed(300), ScaleUtil.toFixed(360), 2049);
         dialog.add(2, ScaleUtil.toFixed(180), ScaleUtil.toFixed(262), 130);
         dialog.add(3, ScaleUtil.toFixed(180), ScaleUtil.toFixed(457), 8200);
      }
   }

   private static void startStage() {
      state.clear();
      cursorX6 = ScaleUtil.randomInt(0, board[level][2] - 1);
      int[] usedA = new int[4];
      int[] usedB = new int[dialog.actors.size()];
      Actor.slotUsage = new int[4];
      cursorX7 = board[level][3];

      // Each step draws a dialog index and a value 0..3 that no earlier step used. board[level][2]
      // must not exceed 4 or the dialog size, or a do-while spins forever.
      for(int step = 0; step < board[level][2]; ++step) {
         int b1;
         do {
            b1 = ScaleUtil.randomInt(0, dialog.actors.size() - 1);
         } while(usedB[b1] == 1);

         usedB[b1] = 1;

         int b2;
         do {
            b2 = ScaleUtil.randomInt(0, 3);
         } while(usedA[b2] > 0);

         usedA[b2] = 1;
         if (cursorX6 == step) {
            state.add(b2, b1, step, 1);
         } else {
            state.add(b2, b1, step, 0);
         }
      }

      columnSel = board[level][4];
      phase = 2;
      activeIndex = 0;
   }

   private static void nextRound() {
      drawBackground();
      drawTimerHud(-1, -1);
      drawSelectionLabel();
      if (active) {
         switch(phase) {
         case 2:
            state.paint();
            dialog.paint();
            drawMessageBox(strings[509], 90, false);
            break;
         case 3:
            int stateValue = ((Actor)state.actors.elementAt(cursorX6)).frame;
            dialog.paint();
            formatText(strings[510], strings[511], 3, 90, 44, 0 + stateValue, false, 40, 20, 10, true);
            break;
         case 4:
            stateValue = ((Actor)state.actors.elementAt(cursorX6)).frame;
            formatText(strings[510], strings[511], 3, 90, 44, 0 + stateValue, false, 40, 20, 10, true);
            dialog.paint();
            if (activeIndex >= 0) {
               int pairId = ((Actor)state.actors.elementAt(cursorX6)).pairIndex;
               Actor actor;
               int angle = ScaleUtil.fromFixed((actor = (Actor)dialog.actors.elementAt(pairId)).x) + 45;
               // Items belonging to dialog actor 1 are laid out leftward from it in 45 px steps;
               // all others go rightward.
               if (pairId == 1) {
                  angle = ScaleUtil.fromFixed(actor.x) - 45;
               }

               for(int idx = 0; idx < state.actors.size(); ++idx) {
                  Actor other;
                  if ((other = (Actor)state.actors.elementAt(idx)).pairIndex == pairId) {
                     drawAnimSprite(44, 0 + other.frame, blinkTime, angle, ScaleUtil.fromFixed(other.y));
                     if (pairId == 1) {
                        angle -= 45;
                     } else {
                        angle += 45;
                     }
                  }
               }
            }
         }

         // blinkTicks above 15 ends the reveal.
         if (phase == 4 && blinkTicks > 15) {
            advanceStage();
         }

      }
   }

   private static void resetCountdown() {
      state.clear();
      lastStep = 0L;
      timeLimit = (long)grid[level][3];
      finalScore = 0;

      // bonusTimer is redrawn until it differs from pickerFieldCount. That ends only if
      // grid[level][0] offers another value.
      while((bonusTimer = ScaleUtil.randomInt(0, grid[level][0] - 1)) == pickerFieldCount) {
      }

      phase = 2;
   }

   private static void updateSpawns() {
      if (updateTimeLeft() > 0L) {
         // The countdown is clamped at 0, and resetCountdown starts it at 0, so the first spawn
         // comes on the first tick with time left.
         if ((lastStep -= frameDelta) <= 0L) {
            lastStep = 0L;
         }

         if (lastStep == 0L) {
            lastStep = (long)grid[level][4];
            state.add(countPieces(), ScaleUtil.toFixed(ScreenLayout.angleSteps[ScaleUtil.randomInt(0, ScreenLayout.angleSteps.length - 1)]), 0, 0);
            if (grid[level][5] == 1 && ScaleUtil.randomInt(0, 100) < 80) {
               state.add(countPieces(), ScaleUtil.toFixed(ScreenLayout.angleSteps[ScaleUtil.randomInt(0, ScreenLayout.angleSteps.length - 1)]), 1, 0);
            }

         }
      }
   }

   private static int countPieces() {
      int pick = bonusTimer;
      if (ScaleUtil.randomInt(0, 100) < 60) {
         // Needs grid[level][0] of at least 2 to find a value other than bonusTimer. finalScore
         // counts the spawns that do match it.
         while((pick = ScaleUtil.randomInt(0, grid[level][0] - 1)) == bonusTimer) {
         }
      }

      if (pick == bonusTimer) {
         ++finalScore;
      }

      return pick;
   }

   private static void handleInput2() {
      // Id 201 is the bottom-left button added by setupSelect and drawRing. It never selects a
      // choice.
      if (pendingEvent != null && pendingEvent.id < 201) {
         currentRing = pendingEvent.id;
         if (screenId == 38) {
            counterA = 0;
            phase = 22;
         }
      }

      if (checkKeyRepeat(516)) {
         // Adding choiceCount - 1 keeps the value non-negative: with 4 choices, 0 wraps to 3.
         currentRing = (currentRing + choiceCount - 1) % choiceCount;
         playSoundIfEnabled(18);
      }

      if (checkKeyRepeat(2049)) {
         currentRing = (currentRing + 1) % choiceCount;
         playSoundIfEnabled(18);
      }

      if (checkKeyPressed(1040) || actionPending && pendingEvent != null && pendingEvent.id != 201) {
         // Screens 36 and 38 keep the pending touch, so it can confirm again.
         if (screenId != 36 && screenId != 38) {
            actionPending = false;
            pendingEvent = null;
         }

         if (columnBase == currentRing) {
            result = 1;
         } else {
            result = -1;
         }

         // result is always 1 or -1 here, so state 11 is always queued.
         if (result != 0) {
            queueState(11);
         }

         playSoundIfEnabled(24);
         if (screenId == 28) {
            clearButtons();
         }
      }

   }

   private static void drawRing(int kind, int[] values, boolean useGroups, int shift, int selected, int step, int baseY, int offX, int offY, int spriteKind, int spriteVariant) {
      int count = values.length;
      // Centres count items of width step on the 360 px screen. With 4 items at 75: start 30,
      // first centre 67.
      int startX = 360 - count * step >> 1;

      for(int idx = 0; idx < count; ++idx) {
         int slot = (idx + shift) % count;
         int x = startX + step / 2 + slot * step;
         if (67 == kind) {
            drawRectOutline(graphics, x + offX, baseY + offY, 50, 50, 28976);
            drawRectOutline(graphics, x + offX - 1, baseY + offY - 1, 50, 50, 2272312);
         }

         if (kind != -1) {
            if (useGroups) {
               if (67 == kind) {
                  // low 16 bits hold the frame, high 16 bits the palette
                  int bits = values[idx] & '\uffff';

                  for(int k = 0; k < extraCount; ++k) {
                     bits += bonusIds[k];
                  }

                  int frame = values[idx] >> 16 & '\uffff';
                  sprites[67].setPalette(frame);
                  drawLayer(kind, bits, x + offX, baseY + offY);
               } else if (values[idx] < 0) {
                  int flag = 0;

                  for(int k = 0; k < answerCount; ++k) {
                     if (answerOps[k] == idx) {
                        flag = 2;
                     }
                  }

                  // A negative value is shown as its magnitude in text. It is flagged when its
                  // index appears in answerOps.
                  measureTextWidth((new StringBuffer()).append("").append(-values[idx]).toString(), x + offX, baseY + offY, 20496 | flag, 0);
               } else {
                  drawLayer(kind, values[idx], x + offX, baseY + offY);
               }
            } else {
               drawAnimSprite(kind, values[idx], (long)arrowFrames[timeIndex], x + offX, baseY + offY);
            }
         }

         if (hasBonus && kind == 29) {
            drawAnimSprite(kind, ((idx & 1) == 1 ? bonusFrameAlt : bonusFrame) + 36, 0L, x + offX, baseY + offY);
         }
      }

      if (screenId == 28) {
         if (bonusScore != count) {
            clearButtons();
            addButton(0, 585, 70, 55, 201, false);
         }

         bonusScore = count;
         // The per-item buttons are added once, and only when baseY matches the previous frame, so
         // a ring still sliding gets no touch areas.
         if (!buttonsDirty && lastSelectY == baseY) {
            for(int idx = 0; idx < count; ++idx) {
               int slot = (idx + shift) % count;
               int x;
               addButton((x = startX + step / 2 + slot * step) + offX - 10, baseY + offY - 10, 70, 70, idx, false);
            }

            buttonsDirty = true;
         }

         lastSelectY = baseY;
      }

      int selX = startX + step / 2 + selected * step;
      autoPlay = highlight;
      int spriteA;
      int spriteB;
      long frame;
      // When revealing, a wrong pick gets variant + 2 at its own position, and the variant + 1
      // marker moves to columnBase.
      if (highlight && arrowFrames[lastStackDepth] > 5) {
         if (columnBase == currentRing) {
            spriteA = spriteKind;
            spriteB = spriteVariant + 1;
         } else {
            drawAnimSprite(spriteKind, spriteVariant + 2, (long)arrowFrames[timeIndex], selX, baseY);
            selX = startX + step / 2 + columnBase * step;
            spriteA = spriteKind;
            spriteB = spriteVariant + 1;
         }

         frame = (long)arrowFrames[timeIndex];
      } else {
         spriteA = spriteKind;
         spriteB = spriteVariant;
         // Frame 0 holds the marker still once an answer is in.
         if (result != 0 || activeState == 11) {
            frame = 0L;
         } else {
            frame = (long)arrowFrames[timeIndex];
         }
      }

      drawAnimSprite(spriteA, spriteB, frame, selX, baseY);
   }

   private static void drawRingSimple(int kind, int[] values, int shift, int selected, int step, int baseY, int spriteKind, int spriteVariant) {
      drawRing(kind, values, false, shift, selected, step, baseY, 0, 0, spriteKind, spriteVariant);
   }

   private static void loadBoard2(int index) {
      byte[] data;
      buttonWidth = (data = ((byte[][])resources[5])[index])[0];
      choiceCount = data[1];
      colorIndex = data[2];
      energy = 180;
      energyMax = 210;
      // The width and both speeds are doubled, so boardWidth is always even. That keeps boardHalf
      // << 1 equal to boardWidth in the pixel loop of paintBoard.
      boardWidth = answerCodes[colorIndex * 3] << 1;
      buttonX = answerCodes[colorIndex * 3 + 1] << 1;
      buttonY = answerCodes[colorIndex * 3 + 2] << 1;
      boardHalf = boardWidth >> 1;
      buttonSpacing = ScaleUtil.randomRange(0, 5);
      state.clear();
      boolean[] usedColors = new boolean[6];
      boolean[] usedSlots = new boolean[12];
      (cellValues = new int[choiceCount])[0] = 0 + buttonSpacing;
      int valueIndex = 1;
      usedColors[buttonSpacing] = true;

      int idx;
      // Each item takes a colour not yet used and never buttonSpacing, and a free cell out of 12.
      // So buttonWidth must stay at most 5, or the colour probe never ends. cellValues entries
      // past buttonWidth + 1 stay 0.
      for(idx = 0; idx < buttonWidth; ++idx) {
         int colorPick;
         for(colorPick = ScaleUtil.randomRange(0, 5); usedColors[colorPick]; colorPick = (colorPick + 1) % 6) {
         }

         if (valueIndex < cellValues.length) {
            cellValues[valueIndex] = colorPick + 0;
            ++valueIndex;
         }

         usedColors[colorPick] = true;
         Actor actor = state.add(1, 0, 0, 0);

         int slotPick;
         for(slotPick = ScaleUtil.randomRange(0, 11); usedSlots[slotPick]; slotPick = (slotPick + 1) % 12) {
         }

         usedSlots[slotPick] = true;
         int row = slotPick / 4;
         // The cells form 4 columns by 3 rows: x = 112 + col * 45, y = 158 + row * 52. rowIndex
         // lets paintBoard draw the rows back to front.
         actor.x = 112 + slotPick % 4 * 45;
         actor.y = 158 + row * 52;
         actor.rowIndex = row;
         actor.setSprite(44, colorPick + 0);
      }

      // The answer is cellValues[0], the colour kept off the board. drawRingSimple gets columnBase
      // as the shift, so that value is drawn at position columnBase, and handleInput2 counts a
      // pick as right only when currentRing equals columnBase.
      columnBase = ScaleUtil.randomRange(0, choiceCount - 1);
      currentRing = keyToSlot(choiceCount);
      backgroundImg = Image.createImage(boardWidth, boardWidth);
      gameOver = false;
      needsReload = false;
      result = 0;
      phase = 0;
      baseY2 = 685;
   }

   private static void moveTarget() {
      energy += ScaleUtil.fromFixed(buttonX * 5461);
      energyMax += buttonY;
      // Only the sign is flipped, with no clamp, so the lens may pass the edge by one step before
      // turning back. x bounces in 0..360, y in 120..300.
      if (energy - boardHalf <= 0 || energy + boardHalf >= 360) {
         buttonX = -buttonX;
      }

      if (energyMax - boardHalf <= 120 || energyMax + boardHalf >= 300) {
         buttonY = -buttonY;
      }

   }

   private static void paintBoard() {
      sprites[40].setPalette(6);
      drawLayer(40, 0, 180, 320);
      if (active && activeState != 12) {
         if (phase == 1) {
            graphics.setClip(energy - boardWidth / 2, energyMax - boardWidth / 2, boardWidth, boardWidth);
            sprites[40].setPalette(3);
            drawLayer(40, 0, 180, 320);

            for(int row = 0; row < 3; ++row) {
               for(int idx = 0; idx < state.actors.size(); ++idx) {
                  Actor actor;
                  if ((actor = (Actor)state.actors.elementAt(idx)).rowIndex == row) {
                     actor.paint();
                  }
               }
            }

            Graphics screenGraphics = graphics;
            int lensX = energy;
            int lensY = energyMax;
            int cx1 = lensX;
            Graphics target = screenGraphics;
            sprites[40].setPalette(6);
            // The offset puts the lens's top-left corner at the image origin. The plain palette-6
            // board is then drawn over the tinted pass everywhere except inside the circle.
            sprites[40].paintFrame(backgroundImg.getGraphics(), 0, 180 - (cx1 - boardHalf), 320 - (lensY - boardHalf), 0);
            backgroundImg.getRGB(offsetX, 0, boardWidth, 0, 0, boardWidth, boardWidth);
            int radiusSq = boardHalf * boardHalf;

            // make the inside of the circle transparent so only the lens area shows the content drawn above
            for(int py = 0; py < boardHalf << 1; ++py) {
               // Same as py * boardWidth, because boardWidth is even. It matches the scan length
               // given to getRGB, so offsetX must hold at least boardWidth * boardWidth ints.
               int rowBase = py * boardHalf << 1;

               for(int px = 0; px < boardHalf << 1; ++px) {
                  if ((py - boardHalf) * (py - boardHalf) + (px - boardHalf) * (px - boardHalf) < radiusSq) {
                     offsetX[rowBase + px] = 0;
                  }
               }
            }

            // With alpha processing on, the zeroed pixels are fully transparent, so the clipped
            // square shows the tinted items only through the circle.
            target.drawImage(Image.createRGBImage(offsetX, boardHalf << 1, boardHalf << 1, true), cx1 - boardHalf, lensY - boardHalf, 0);
            resetClip();
         }

         drawMessageBox(strings[515], 365, false);
         if (activeState == 11) {
            highlight = true;
         }

         drawRingSimple(44, cellValues, columnBase, currentRing, 75, baseY2 + 100, 45, 25);
         highlight = false;
      }

      drawSelectionLabel();
      drawTimerHud(-1, -1);
   }

   private static void setupSelect() {
      clearButtons();
      addButton(0, 585, 70, 55, 201, false);
      int startX = 0;
      // Buttons are 75 px on an 80 px pitch. These starts centre 2, 3 or 4 of them; for 3, the row
      // spans 63..298. Other counts start at 0.
      if (choiceCount == 3) {
         startX = 63;
      } else if (choiceCount == 2) {
         startX = 103;
      } else if (choiceCount == 4) {
         startX = 22;
      }

      for(int idx = 0; idx < choiceCount; ++idx) {
         addButton(startX + idx * 80, 466, 75, 75, idx, false);
      }

      needsLayout2 = false;
   }
}
