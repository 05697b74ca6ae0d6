/**
 * Runs one on-screen entity whose integer state picks how it is set up (setStateAndStart),
 * advanced each tick (update) and drawn (render); the generic fields side, level, counter, phase,
 * slotIndex and partnerIndex mean different things in each state. States cooperate through
 * GameLoop's shared tables: actors that claim a bonusTable slot through claimFreeSlot are
 * collected by state 8 in checkCollision, and state 4 movers hop between the actors listed in
 * GameLoop.dialog while the static usageCounts limits how many head for each. Positions are fixed
 * point in some states and plain pixels in others. Every draw through drawAt also advances the
 * animation, so frames progress once per drawing render call, and state 1 even moves inside
 * render.
 */
public final class Actor {
    /**
     * Fixed point in states 4, 5, 7, 8, 9, 11, 13 and 14, which convert with toPixelsCeil before
     * drawing; plain pixels in states 0 to 3, 10 and 12, and for x in state 6.
     */
    public int posX;
    public int posY;
    public int startX;
    public int startY;
    public int targetX;
    public int targetY;
    /**
     * Time summed from GameLoop.frameDelta along the current leg of moveToward; it must be reset
     * to 0 before each new leg or the actor jumps part way.
     */
    public long moveElapsed;
    /**
     * Wall-clock milliseconds when a state 4 actor last came to rest; its wait before the next hop
     * is measured from here.
     */
    public long lastMoveTime;
    /**
     * Per-update step on each axis for moveTowardTarget, in the same fixed point as the position.
     */
    public int speed;
    /**
     * State 6 vertical speed, applied per 1000 units of frameDelta.
     */
    public int velocity;
    /**
     * Reused per state: a team or palette index in most, a character code in 11, a moving flag in
     * 12, draw flags in 13, acceleration in 6, the vector step in 1 and a per-update x step in 14.
     */
    public int side;
    /**
     * level, counter, phase, slotIndex and partnerIndex are general-purpose slots whose meaning
     * each init method sets; in state 4, for example, counter holds hops left, phase the next node
     * and partnerIndex the current node.
     */
    public int level;
    public int counter;
    public int phase;
    public int slotIndex;
    public int partnerIndex;
    /**
     * 1 while a state 4 move is a feint to the half-way point that then turns back to the current
     * node.
     */
    public int swapFlag;
    /**
     * Milliseconds a state 4 actor rests at a node, drawn afresh from 200 to 1000 before each hop.
     */
    public int nextDelay;
    /**
     * Duration of one state 4 leg, in frameDelta units, passed to moveToward.
     */
    public int moveDelay;
    public int state;
    /**
     * Only render checks this; update still runs for an inactive actor.
     */
    public boolean active;
    public int extra;
    /**
     * Cleared when a state 7 flight ends or when checkCollision catches the actor; nothing in this
     * class removes it from its list.
     */
    public boolean alive;
    /**
     * Index into GameLoop.sprites; reset sets it to -1 until an animation is chosen.
     */
    public int group;
    public int animation;
    public int frameIndex;
    public boolean animDone;
    public int frameTick;
    public boolean loop;
    /**
     * Shared by all actors: for each GameLoop.dialog node, how many state 4 movers are on or
     * heading to it. pickNewNode only targets nodes whose count is under 2, and its 4 entries
     * bound how many nodes can be used.
     */
    public static int[] usageCounts;
    /**
     * Wobble switches of state 14. GameLoop has no counterpart and never creates state 14, so
     * nothing sets them and they stay 0.
     */
    static int shakeOff;
    static int smallShake;

    static {
        int[] offsetsi = new int[5];
        offsetsi[0] = 130;
        offsetsi[1] = 8200;
        offsetsi[2] = 516;
        offsetsi[3] = 2049;
        offsetsi[4] = 1040;
        usageCounts = new int[4];
    }

    /**
     * Starts visible and looping; group and animation keep their default 0 until an init method
     * sets them.
     */
    public Actor() {
        this.active = true;
        this.loop = true;
    }

    /**
     * Setting animation and group to -1 makes the next setAnimationFrame always restart, even for
     * animation 0 of group 0.
     */
    public final void reset() {
        this.posX = 180;
        this.posY = 320;
        this.velocity = 0;
        this.state = 0;
        this.group = -1;
        this.animation = -1;
        this.active = true;
    }

    public final void setStateAndStart(int value, int arg1, int arg2, int arg3, int arg4) {
        // All six general fields are cleared before dispatch, so an init method only sets what it
        // uses; states 0, 1, 2, 12, 14 and any other value get no further setup and keep their
        // current position. The meaning of arg1 to arg4 differs per state.
        this.state = value;
        this.partnerIndex = 0;
        this.slotIndex = 0;
        this.phase = 0;
        this.counter = 0;
        this.level = 0;
        this.side = 0;

        if (this.state == 2) {
            return;
        }

        if (this.state == 3) {
            initRow(arg1, arg2, arg3, arg4);
            return;
        }

        if (this.state == 4) {
            initFromNode(arg1, arg2, arg3, arg4);
            return;
        }

        if (this.state == 5) {
            initIdle(arg1, arg2, arg3, arg4);
            return;
        }

        if (this.state == 6) {
            resetPosition();
            return;
        }

        if (this.state == 7) {
            initFalling(arg1, arg2, arg3);
            return;
        }

        if (this.state == 8) {
            initAt(arg1, arg2, arg3, arg4);
            return;
        }

        if (this.state == 9) {
            initSelected(arg1, arg2, arg3);
            return;
        }

        if (this.state == 10) {
            initSlot(arg1, arg2, arg3);
            return;
        }

        if (this.state == 11) {
            initRandomMove(arg1, arg2, arg3, arg4);
            return;
        }

        if (13 == this.state) {
            spawnAt(arg1, arg2);
            return;
        }
    }

    public final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    /**
     * State 11: the actor orbits a centre, with side as the character drawn, level as angular
     * speed, counter as angle and phase as radius.
     */
    private void initRandomMove(int sideValue, int speedValue,
            int range, int divisor) {
        this.side = sideValue;
        // Random sign with a magnitude between a third and all of speedValue * 4096; for
        // speedValue 3 that is 4096 to 12288 either way.
        this.level = (FixedMath.randomInt(0, 100) < 50 ? 1 : -1)
                * FixedMath.randomRange(speedValue * 4096 / 3,
                        speedValue * 4096);

        this.counter = FixedMath.randomRange(0, 1474560);
        // Radius grows with range and shrinks with divisor; a divisor of 0 throws
        // ArithmeticException.
        this.phase = FixedMath.toFixed(50) / divisor * (range + 1);
        // Places the actor on its circle at once, so the first render already has a valid
        // position.
        updateOrbit(this.counter);
    }

    /**
     * sinFixed and cosFixed are scaled so dividing the product by 4096 brings the offset back to
     * the radius' own scale before adding it to the centre.
     */
    private void updateOrbit(int angle) {
        this.posX = ScreenLayout.scaledTop + this.phase
                * FixedMath.sinFixed(angle) / 4096;
        this.posY = ScreenLayout.scaledBottom + this.phase
                * FixedMath.cosFixed(angle) / 4096;
    }

    private void advanceAngle() {
        // level is speed per 1000 frameDelta units; with level 8192 and frameDelta 50, step is
        // 409600 / 1000 = 409.
        int step = (int) GameLoop.frameDelta * this.level / 1000;
        this.counter += step;
        // Java's remainder keeps the sign, so a negative level keeps counter between -2097152 and
        // 0 rather than wrapping to a positive value.
        this.counter %= 2097152;
        updateOrbit(this.counter);
    }

    private void drawLabel() {
        // side is shown as a single character whose code is its value.
        GameLoop.drawText(new Character((char) side).toString(),
                FixedMath.toPixelsCeil(this.posX),
                FixedMath.toPixelsCeil(this.posY), 20496, 0);
    }

    /**
     * State 13: row - 3 selects the shapeTable row whose bounds limit every target this actor
     * picks.
     */
    private void spawnAt(int anim, int row) {
        this.slotIndex = row - 3;
        pickTarget(this.slotIndex);
        // Starting on the target means the first waitPhase finds it already arrived and begins the
        // pause at once.
        this.posX = this.targetX;
        this.posY = this.targetY;
        // Speed is drawn between half of and all of toFixed(3).
        this.speed = FixedMath.randomRange(
                FixedMath.toFixed(3) / 2,
                FixedMath.toFixed(3));
        setAnimationFrame(43, 0 + anim);
    }

    /**
     * After arrival phase counts 1, 2, 3, 4 over the next updates and on the fifth pickTarget sets
     * a new goal and phase 0 again, so each stop lasts four idle updates.
     */
    private void waitPhase() {
        if (this.phase == 0) {
            if (moveTowardTarget()) {
                this.phase = 1;
            }
        } else if (this.phase > 3) {
            pickTarget(this.slotIndex);
        } else {
            this.phase++;
        }
    }

    private void pickTarget(int index) {
        // The x range is symmetric about 180: [a, 360 - a] for row offset a.
        this.targetX = FixedMath.toFixed(FixedMath.randomRange(
                ScreenLayout.shapeTable[index][0], 360 - ScreenLayout.shapeTable[index][0]));
        this.targetY = FixedMath.toFixed(FixedMath.randomRange(
                ScreenLayout.shapeTable[index][1], ScreenLayout.shapeTable[index][2]));
        // Restarts the walk; waitPhase moves while phase is 0.
        this.phase = 0;

        // side is 1 when the new target has larger x and is passed to the draw call as flags in
        // renderAt.
        if (this.targetX > this.posX) {
            this.side = 1;
            return;
        }

        this.side = 0;
    }

    private void renderAt() {
        // Uses side as the draw flags, unlike drawAt which always passes 0.
        drawWithOffset(FixedMath.toPixelsCeil(this.posX),
                FixedMath.toPixelsCeil(this.posY), this.side);
    }

    /**
     * State 8: positions are stored as given but renderFrame converts them with toPixelsCeil, so
     * callers pass fixed point; counter 0 becomes the palette until a catch.
     */
    private void initAt(int sideValue, int posXValue, int posYValue, int levelValue) {
        this.side = sideValue;
        this.level = levelValue;
        this.posX = posXValue;
        this.posY = posYValue;
        this.counter = 0;
        this.phase = 0;
        setAnimationFrame(60, 0 + sideValue);
    }

    /**
     * State 9: starts on a random target so the first updateCountdown arrives at once, then moves
     * at a speed drawn from toFixed(2) to toFixed(4).
     */
    private void initSelected(int sideValue, int levelValue, int counterValue) {
        this.side = sideValue;
        this.level = levelValue;
        this.counter = counterValue;
        this.phase = 0;
        chooseRandomTarget();
        this.posX = this.targetX;
        this.posY = this.targetY;
        this.speed = FixedMath.randomRange(FixedMath.toFixed(2),
                FixedMath.toFixed(4));
        // 12 + side * 2 and 13 + side * 2 are the two facings updateFacing swaps between.
        setAnimationFrame(60, 12 + this.side * 2);
    }

    private void chooseRandomTarget() {
        // A box around the slots' centre (180, 277) of pairedAngles.
        this.targetX = FixedMath.toFixed(FixedMath.randomRange(82, 282));
        this.targetY = FixedMath.toFixed(FixedMath.randomRange(198, 358));
        // -1 marks that no bonusTable slot is held; checkCollision only matches actors whose
        // slotIndex equals a catcher's side.
        this.slotIndex = -1;
    }

    /**
     * Releases any slot already held, then claims a random free one among the first count slots,
     * falling back to a random target when all are taken.
     */
    private void claimFreeSlot() {
        int count;

        if (this.slotIndex >= 0) {
            GameLoop.bonusTable[this.slotIndex] = 0;
            this.slotIndex = -1;
        }

        // Slot count grows with GameLoop.level: 2 below 33, 3 from 33, 4 from 66.
        count = 2;

        if (GameLoop.level >= 33) {
            count = 3;
        }

        if (GameLoop.level >= 66) {
            count = 4;
        }

        int used = 0;

        for (int i = 0; i < count; i++) {
            used += GameLoop.bonusTable[i];
        }

        // The sum reaches count only when every entry is 1, e.g. level 40 with entries 1, 1, 1.
        if (used == count) {
            chooseRandomTarget();
            return;
        }

        int slot;

        // At least one slot is free here, so the retry loop ends; with entries 1, 0, 1 it repeats
        // until slot 1 is drawn.
        do {
            slot = FixedMath.randomRange(0, count - 1);
        } while (GameLoop.bonusTable[slot] == 1);

        // pairedAngles holds an x, y pair per slot.
        this.targetX = ScreenLayout.pairedAngles[slot * 2];
        this.targetY = ScreenLayout.pairedAngles[slot * 2 + 1];
        GameLoop.bonusTable[slot] = 1;
        this.slotIndex = slot;
    }

    /**
     * State 8: while the catcher shows its idle animation (0 + side) it catches the first actor
     * listed in spriteGroup that holds slot side and stands exactly on its target.
     */
    private void checkCollision() {
        Actor other;

        // Any other animation, including the catch just started, resets phase so an earlier
        // trigger is dropped.
        if (this.animation != 0 + this.side) {
            this.phase = 0;
            return;
        }

        // phase 1 is set from outside by updateCountdown and plays animation 8 + side instead of
        // catching this update.
        if (this.phase == 1) {
            setAnimation(8 + this.side);
            return;
        }

        for (int i = 0; i < GameLoop.spriteGroup.active.size(); i++) {
            other = (Actor) GameLoop.spriteGroup.active.elementAt(i);

            // Exact equality works because moveTowardTarget clamps to the target rather than
            // overshooting.
            if (other.slotIndex == this.side && other.posX == other.targetX
                    && other.posY == other.targetY) {
                setAnimation(4 + this.side);
                // The caught actor's side becomes this catcher's palette in renderFrame.
                this.counter = other.side;
                GameLoop.bonusTable[other.slotIndex] = 0;

                // Records the caught value in the first negative (empty) entry of this side's row;
                // if the row has no negative entry the value is not recorded.
                for (int index = 0; index < GameLoop.gridCells2[this.side].length; index++) {
                    if (GameLoop.gridCells2[this.side][index] < 0) {
                        GameLoop.gridCells2[this.side][index] = other.counter;
                        break;
                    }
                }

                other.alive = false;

                // Catching the actor whose counter equals GameLoop.scale sets GameLoop.mode to
                // this side; only the first match is handled per update.
                if (other.counter == GameLoop.scale) {
                    GameLoop.mode = this.side;
                }
                return;
            }
        }
    }

    /**
     * Steps each axis by speed and clamps at the target so it never overshoots; from (0, 0) to
     * (10, 3) with speed 4 it goes to (4, 3), (8, 3), then (10, 3) and returns true. A speed of 0
     * never arrives unless already there.
     */
    private boolean moveTowardTarget() {
        if (this.posX < this.targetX) {
            this.posX += this.speed;

            if (this.posX > this.targetX) {
                this.posX = this.targetX;
            }
        }

        if (this.posX > this.targetX) {
            this.posX -= this.speed;

            if (this.posX < this.targetX) {
                this.posX = this.targetX;
            }
        }

        if (this.posY < this.targetY) {
            this.posY += this.speed;

            if (this.posY > this.targetY) {
                this.posY = this.targetY;
            }
        }

        if (this.posY > this.targetY) {
            this.posY -= this.speed;

            if (this.posY < this.targetY) {
                this.posY = this.targetY;
            }
        }

        if (this.posX == this.targetX && this.posY == this.targetY) {
            return true;
        }

        return false;
    }

    /**
     * State 9: walks to a target, pauses four updates, then picks the next target; the first pause
     * update may trigger a catcher.
     */
    private void updateCountdown() {
        Actor player;

        if (this.phase == 0) {
            if (moveTowardTarget()) {
                this.phase = 1;
            }
        } else if (this.phase == 1) {
            // Advancing phase first means this trigger check happens only once per stop.
            this.phase++;

            // Only an actor holding no slot triggers, with roughly tileAttributes[level][3]
            // percent chance.
            if (this.slotIndex >= 0
                    || FixedMath.randomRange(0, 100) >= GameLoop.tileAttributes[GameLoop.level][3]) {
                return;
            }

            int count = 2;

            if (GameLoop.level >= 33) {
                count = 3;
            }

            if (GameLoop.level >= 66) {
                count = 4;
            }

            int pick = FixedMath.randomRange(0, count - 1);
            // Picks one of the first count dialog actors, so the list must hold at least count
            // entries; phase 1 makes that catcher play 8 + side in checkCollision.
            player = (Actor) GameLoop.dialog.active.elementAt(pick);
            player.phase = 1;
        } else if (this.phase > 3) {
            this.phase = 0;

            // Roughly tileAttributes[level][2] percent of stops go to a slot.
            if (FixedMath.randomRange(0, 100) < GameLoop.tileAttributes[GameLoop.level][2]) {
                claimFreeSlot();
                return;
            }

            // When this is the only actor in spriteGroup and that chance is above 1, it always
            // claims a slot.
            if (GameLoop.tileAttributes[GameLoop.level][2] > 1 && GameLoop.spriteGroup.active.size() == 1) {
                claimFreeSlot();
                return;
            }

            chooseRandomTarget();
        } else {
            this.phase++;
        }
    }

    /**
     * State 8 drawing: returns finished catch animations to idle, tints by the caught value, then
     * overlays round and outcome effects.
     */
    private void renderFrame() {
        // Animation 22 + side takes its palette from GameLoop.bonusCount2 and is never reverted
        // here.
        if (this.animation != 22 + this.side) {
            if (((4 + this.side) == this.animation
                    || (8 + this.side) == this.animation) && animDone) {
                setAnimation(0 + this.side);
            }

            GameLoop.sprites[this.group].setPalette(this.counter);
        } else {
            GameLoop.sprites[this.group].setPalette(GameLoop.bonusCount2);
        }

        drawAt(FixedMath.toPixelsCeil(this.posX),
                FixedMath.toPixelsCeil(this.posY));

        // && binds tighter than ||: the effect shows in round phase 3 before any result, or for
        // the active side once a result exists.
        if (GameLoop.phase == 3 && GameLoop.result == 0
                || GameLoop.result != 0 && GameLoop.activeIndex == this.side) {
            int offsetX = 0;
            int offsetY = -20;
            int effect = 1;

            // Sides 0, 1 and 3 get their own effect and offset; any other side keeps effect 1
            // drawn 20 px above.
            if (this.side == 0) {
                effect = 2;
                offsetX = 40;
                offsetY = 20;
            } else if (this.side == 1) {
                effect = 3;
                offsetX = -40;
                offsetY = 20;
            } else if (this.side == 3) {
                effect = 0;
                offsetY = 60;
            }

            GameLoop.drawAnimSprite(59, effect, GameLoop.currentStateCount(),
                    FixedMath.toPixelsCeil(this.posX) + offsetX,
                    FixedMath.toPixelsCeil(this.posY) + offsetY);
        }

        // Outcome markers start once GameLoop.frameTick is positive; the active side shows 14
        // until tick 15, then 15 for result 1 or 16 for result -1.
        if (GameLoop.frameTick > 0) {
            int offsetX = 0;

            if (this.side == 0) {
                offsetX = -10;
            } else if (this.side == 1) {
                offsetX = 10;
            }

            if (this.side == GameLoop.activeIndex) {
                if (GameLoop.frameTick < 15) {
                    GameLoop.drawAnimSprite(59, 14, 0L, FixedMath.toPixelsCeil(this.posX) + offsetX,
                            FixedMath.toPixelsCeil(this.posY) + 20);
                } else if (GameLoop.result == 1) {
                    GameLoop.drawAnimSprite(59, 15, 0L, FixedMath.toPixelsCeil(this.posX) + offsetX,
                            FixedMath.toPixelsCeil(this.posY) + 20);
                } else if (GameLoop.result == -1) {
                    GameLoop.drawAnimSprite(59, 16, 0L, FixedMath.toPixelsCeil(this.posX) + offsetX,
                            FixedMath.toPixelsCeil(this.posY) + 20);
                }
            } else if (GameLoop.result == -1 && GameLoop.frameTick >= 15) {
                // On a loss, every other side draws marker 15 once for each entry of its row equal
                // to GameLoop.scale, all at the same spot.
                for (int index = 0; index < GameLoop.gridCells2[this.side].length; index++) {
                    if (GameLoop.gridCells2[this.side][index] == GameLoop.scale) {
                        GameLoop.drawAnimSprite(59, 15, 0L,
                                FixedMath.toPixelsCeil(this.posX) + offsetX,
                                FixedMath.toPixelsCeil(this.posY) + 20);
                    }
                }
            }
        }
    }

    /**
     * Swaps facing toward the target only while one of the two walking animations shows; equal x
     * leaves it unchanged.
     */
    private void updateFacing() {
        if (this.targetX > this.posX && this.animation == 13 + this.side * 2) {
            setAnimation(12 + this.side * 2);
        }

        if (this.targetX < this.posX && this.animation == 12 + this.side * 2) {
            setAnimation(13 + this.side * 2);
        }

        drawAt(FixedMath.toPixelsCeil(this.posX),
                FixedMath.toPixelsCeil(this.posY));
    }

    /**
     * State 12: wanders on the maze board in pixels, with side as a moving flag, level and counter
     * as x and y direction, and phase as milliseconds left in the current move.
     */
    private void updateWander() {
        // Width is built from boardRows and height from boardCols, as the names stand.
        int width = GameLoop.boardRows * GameLoop.cellSize;
        int height = GameLoop.boardCols * GameLoop.cellSize;
        // Shift binds looser than minus, so this is (360 - width) >> 1, which centres the grid
        // horizontally. This is the board origin GameLoop draws the maze at.
        int left = 360 - width >> 1;
        int top = (640 - height >> 1) + 18;
        int exitCellX = GameLoop.activeTab * GameLoop.cellSize;
        int exitCellY = GameLoop.moveToRow * GameLoop.cellSize;
        int fromCellX = GameLoop.playerColumn * GameLoop.cellSize;
        int fromCellY = GameLoop.playerRow * GameLoop.cellSize;
        // Goal is the centre of the player's cell moved toward the next cell by moveFrames
        // quarters; with cellSize 40, column 2 to 3 and moveFrames 2, goalX is 20 + left + 80 + 40
        // * 2 / 4 = left + 120.
        int goalX = GameLoop.cellSize / 2 + left + fromCellX + (exitCellX - fromCellX) * GameLoop.moveFrames / 4;
        int goalY = GameLoop.cellSize / 2 + top + fromCellY + (exitCellY - fromCellY) * GameLoop.moveFrames / 4;

        // side 0 means a new move is chosen now: one axis, about a 30 percent chance of heading
        // toward the goal, otherwise a random direction.
        if (this.side == 0) {
            this.side = 1;

            int roll = FixedMath.randomInt(0, 100);
            boolean flag = FixedMath.randomInt(0, 100) < 30;

            // Moves either horizontally or vertically, sometimes towards the goal
            if (roll < 50) {
                this.level = flag ? ((this.posX < goalX) ? 1 : -1)
                        : ((FixedMath.randomInt(0, 100) >= 50) ? 1 : -1);
                this.counter = 0;
            } else {
                this.level = 0;
                this.counter = flag ? ((this.posY < goalY) ? 1 : -1)
                        : ((FixedMath.randomInt(0, 100) >= 50) ? 1 : -1);
            }

            // Each move lasts 1000 to 2000 units of frameDelta.
            this.phase = FixedMath.randomInt(1000, 2000);
        }

        if (this.side == 1) {
            // A move ends when its time runs out or it comes within 16 px of the board edge it is
            // heading for; the 2 px step only happens while still moving.
            this.phase = (int) (this.phase - GameLoop.frameDelta);

            if (this.phase <= 0) {
                this.side = 0;
            }

            if ((this.level == -1 && this.posX <= left + 16)
                    || (this.level == 1 && this.posX >= left + width - 16)) {
                this.side = 0;
            }

            if ((this.counter == -1 && this.posY <= top + 16)
                    || (this.counter == 1 && this.posY >= top + height - 16)) {
                this.side = 0;
            }

            if (this.side == 1) {
                this.posX += this.level * 2;
                this.posY += this.counter * 2;
            }
        }

        // Squared distance avoids a square root; within cellSize squared / 3 (about 0.58 cells) of
        // the goal it signals a loss through result -1 and state 11, on every update it stays that
        // close.
        if ((goalX - this.posX) * (goalX - this.posX) + (goalY - this.posY)
                * (goalY - this.posY) < GameLoop.cellSize * GameLoop.cellSize / 3) {
            GameLoop.result = -1;
            GameLoop.queueState(11);
        }
    }

    private void drawAtPosition() {
        drawAt(this.posX, this.posY);
    }

    /**
     * State 6: x is fixed at 180, which drawMarker checks to pick effect 0.
     */
    private void resetPosition() {
        this.posY = 33570816;
        this.posX = 180;
        this.velocity = 0;
    }

    /**
     * State 6: velocity moves toward level at side per 1000 frameDelta units, then moves y; with
     * side and level left at 0 by setStateAndStart, velocity stays 0 until other code sets them.
     */
    private void applyVelocity() {
        if (this.velocity != this.level) {
            // frameDelta is cast to int before the division, so side * frameDelta must fit in an
            // int.
            int step = (int) (side * GameLoop.frameDelta) / 1000;
            this.velocity = FixedMath.stepToward(this.velocity, step,
                    this.level);
        }

        this.posY = (int) (this.posY + this.velocity * GameLoop.frameDelta / 1000L);
    }

    /**
     * y passes through GameLoop.toScreenX before the range check, but x is used as plain pixels.
     */
    private void drawMarker() {
        int screenY;
        screenY = GameLoop.toScreenX(this.posY);

        // Markers whose screen y lies outside -40 to 640 are skipped.
        if (screenY > 640) {
            return;
        }
        if (screenY < -40) {
            return;
        }
        // Only a marker at exactly x 180 uses effect 0.
        if (this.posX == 180) {
            GameLoop.drawAnimSprite(35, 0, GameLoop.currentStateCount(), this.posX, screenY);
        } else {
            GameLoop.drawAnimSprite(35, 3, GameLoop.currentStateCount(), this.posX, screenY);
        }
    }

    /**
     * State 7: flies across the screen in a straight line over a random duration, then clears
     * alive.
     */
    private void initFalling(int sideValue, int targetYValue, int direction) {
        this.side = sideValue;
        this.targetY = targetYValue;
        this.startY = targetYValue;
        this.posY = targetYValue;
        // Direction 0 flies from x -60 to 420 and any other value from 420 to -60, both in fixed
        // point. The animation depends on side and on which edge it starts from.
        this.posX = this.startX = direction == 0 ? FixedMath.toFixed(-60)
                : FixedMath.toFixed(420);
        // Only direction 1 targets -60; any other value targets 420, so a value other than 0 or 1
        // starts and ends at 420.
        this.targetX = direction == 1 ? FixedMath.toFixed(-60)
                : FixedMath.toFixed(420);
        this.alive = true;
        this.moveElapsed = 0L;
        // Duration in frameDelta units drawn from grid[level][2] to grid[level][1]; it must be
        // positive, as moveToward divides by it.
        this.counter = FixedMath.randomRange(
                GameLoop.grid[GameLoop.level][2],
                GameLoop.grid[GameLoop.level][1]);

        // The animation is chosen by side and by whether the flight starts off the left edge.
        if (this.posX < 0) {
            setAnimationFrame(58, ScreenLayout.frameOffsets[this.side * 2]);
            return;
        }

        setAnimationFrame(58, ScreenLayout.frameOffsets[this.side * 2 + 1]);
    }

    private void drawPosition() {
        drawAt(FixedMath.toPixelsCeil(this.posX),
                FixedMath.toPixelsCeil(this.posY));
    }

    private void finishFlight() {
        // moveToward interpolates from startX and startY, both set in initFalling, with
        // moveElapsed reset there.
        if (moveToward(this.counter, this.targetX, this.targetY)) {
            this.alive = false;
        }
    }

    private void drawIcon() {
        // Paints directly rather than through drawAt, so this state's animation never advances.
        GameLoop.sprites[27].alpha = GameLoop.selectedIndex3;
        GameLoop.sprites[27].paintFrame(GameLoop.graphics, this.animation + 0, this.posX, this.posY,
                0);
    }

    /**
     * State 10: places a number cell in one or two rows, with counter as its index into
     * GameLoop.cellState.
     */
    private void initSlot(int index, int sideValue, int levelValue) {
        // The slots are 60 px cells with 8 px gaps centred on 180. With 4 per row, firstX is 78 and
        // the slots sit at 78, 146, 214 and 282.
        int firstX = 180 - (GameLoop.cursorY3 * 60 + (GameLoop.cursorY3 - 1) * 8 - 60) / 2;

        // When clipX2 is 1 all cells share the first row; otherwise cells from cursorY3 on wrap to
        // a second row 70 px lower. The 68 px pitch is the 60 px cell plus the 8 px gap.
        if (GameLoop.clipX2 == 1 || index < GameLoop.cursorY3) {
            this.posX = firstX + index * 68;
            this.posY = 290;
        } else {
            this.posX = firstX + (index - GameLoop.cursorY3) * 68;
            this.posY = 360;
        }

        this.side = sideValue;
        this.level = levelValue;
        this.counter = index;

        // Sometimes shows the number as a sum of two digits
        if (this.level > 18 || this.level <= 1
                || FixedMath.randomRange(0, 100) >= 30
                || GameLoop.level < 10) {
            // phase 0 draws the number plainly.
            this.phase = 0;
        } else {
            this.phase = 1;

            // Splits level into two parts of 1 to 9 each; for level 12 it retries until slotIndex
            // is 3 to 9, giving pairs such as 5 and 7. level at most 18 makes a valid pair exist,
            // so the loop ends.
            do {
                this.slotIndex = FixedMath.randomRange(1, this.level - 1);
            } while (this.level - this.slotIndex > 9 || this.slotIndex > 9);

            this.partnerIndex = this.level - this.slotIndex;
        }

        setAnimationFrame(54, 2);
    }

    /**
     * State 3: a number cell in a single row at y 420, with counter as its index into
     * GameLoop.cellState.
     */
    private void initRow(int index, int sideValue, int levelValue, int column) {
        // The cells are 46 px wide with 12 px gaps centred on 180. With 5 slots, column 0 is at 64
        // and column 4 at 296.
        this.startX = this.posX = 180
                - (GameLoop.valueCount * 46 + (GameLoop.valueCount - 1) * 12 - 46) / 2
                + column * 58;
        this.posY = 420;
        this.side = sideValue;
        this.level = levelValue;
        this.counter = index;
        setAnimationFrame(54, 2);
    }

    /**
     * Draws the slot's background and its number.
     */
    public final void drawNumber() {
        // Paints frames directly and so does not advance the animation. On screen 19 the
        // background depends on level: frame 46 up to 18, 45 up to 40, else 0.
        GameLoop.sprites[54].setPalette(this.side);

        if (GameLoop.screenId == 19) {
            if (level <= 18) {
                GameLoop.sprites[54].paintFrame(GameLoop.graphics, 46, this.posX, this.posY, 0);
            } else if (level <= 40) {
                GameLoop.sprites[54].paintFrame(GameLoop.graphics, 45, this.posX, this.posY, 0);
            } else {
                GameLoop.sprites[54].paintFrame(GameLoop.graphics, 0, this.posX, this.posY, 0);
            }
        } else {
            GameLoop.sprites[54].paintFrame(GameLoop.graphics, 0, this.posX, this.posY, 0);
        }

        if (this.phase == 0) {
            // A one-digit level uses frame 1 + level; otherwise tens come from frames 11 onward
            // and units from 21 onward, so 37 paints frames 14 and 28.
            if (level < 10) {
                GameLoop.sprites[54].paintFrame(GameLoop.graphics, 1 + level, this.posX,
                        this.posY, 0);
            } else {
                GameLoop.sprites[54].paintFrame(GameLoop.graphics, 11 + level / 10, this.posX,
                        this.posY, 0);
                GameLoop.sprites[54].paintFrame(GameLoop.graphics, 21 + level % 10, this.posX,
                        this.posY, 0);
            }
        } else {
            // phase 1 shows the two parts 6 px either side of centre with frame 47 drawn between
            // them.
            GameLoop.sprites[54]
                    .paintFrame(GameLoop.graphics, 11 + slotIndex, posX - 6, posY, 0);
            GameLoop.sprites[54].paintFrame(GameLoop.graphics, 21 + partnerIndex, posX + 6,
                    posY, 0);
            GameLoop.sprites[54].paintFrame(GameLoop.graphics, 47, posX, posY, 0);
        }
    }

    /**
     * Draws the number, or the animation when the slot is hidden.
     */
    private void drawOrDefault() {
        // A zero cellState entry shows the number; any other value draws and advances the current
        // animation in the side's palette.
        if (GameLoop.cellState[this.counter] == 0) {
            drawNumber();
            return;
        }
        GameLoop.sprites[54].setPalette(side);
        drawAt(this.posX, this.posY);
    }

    /**
     * State 4: a mover that starts resting on dialog node index and makes up to GameLoop.cursorX7
     * hops between nodes.
     */
    private void initFromNode(int sideValue, int index, int levelValue, int slot) {
        this.side = sideValue;
        this.level = levelValue;
        this.slotIndex = slot;
        this.counter = GameLoop.cursorX7;

        Actor node = (Actor) GameLoop.dialog.active.elementAt(index);
        // Start, target and position all equal means it is at rest, which updateMovement and
        // updateDirection both test.
        this.posX = this.targetX = this.startX = node.posX;
        this.posY = this.targetY = this.startY = node.posY;
        setAnimationFrame(58, 6 + sideValue * 8);
        this.partnerIndex = index;
        this.swapFlag = 0;
        this.nextDelay = FixedMath.randomRange(200, 1000);
        this.lastMoveTime = System.currentTimeMillis();
    }

    /**
     * Chooses the next node other than the current one and with fewer than 2 users; if every other
     * node has 2 users the loop never ends.
     */
    private void pickNewNode() {
        do {
            this.phase = FixedMath.randomRange(0,
                    GameLoop.dialog.active.size() - 1);
        } while (this.phase == this.partnerIndex
                || Actor.usageCounts[this.phase] >= 2);

        // Leaving the current node frees its place, unless a feint restores it just below.
        Actor.usageCounts[this.partnerIndex]--;

        // Feint chance is columnSel percent split evenly over the actors in spriteGroup, with
        // integer division; a flag already 1 is not cleared here.
        if (FixedMath.randomRange(0, 100) < GameLoop.columnSel
                / GameLoop.spriteGroup.active.size()) {
            this.swapFlag = 1;
        }

        // A feint returns to the current node, so its count goes back up instead of the target's.
        if (this.swapFlag == 0) {
            Actor.usageCounts[this.phase]++;
        } else {
            Actor.usageCounts[this.partnerIndex]++;
        }

        this.startX = this.posX;
        this.startY = this.posY;

        // A swap stops half way and then returns to the current node
        if (this.swapFlag == 0) {
            this.targetX = (( (Actor) GameLoop.dialog.active.elementAt(this.phase))).posX;
            this.targetY = ((Actor) GameLoop.dialog.active.elementAt(this.phase)).posY;
        } else {
            this.targetX = (((Actor) GameLoop.dialog.active.elementAt(this.phase)).posX + this.startX) / 2;
            this.targetY = (( (Actor) GameLoop.dialog.active.elementAt(this.phase)).posY + this.startY) / 2;
        }

        this.moveElapsed = 0L;
        // Leg duration is drawn from half of board[level][1] to all of it.
        this.moveDelay = FixedMath.randomRange(
                GameLoop.board[GameLoop.level][1] / 2,
                GameLoop.board[GameLoop.level][1]);
    }

    /**
     * State 5: a resting node whose animation 1 + side * 2, started by an arriving mover, returns
     * to 0 + side * 2 in drawHud.
     */
    private void initIdle(int sideValue, int x, int y, int levelValue) {
        this.side = sideValue;
        this.level = levelValue;
        this.posX = x;
        this.posY = y;
        setAnimationFrame(57, 0 + this.side * 2);
    }

    /**
     * State 4 drawing: picks one of eight direction animations from the leg's start to target, so
     * the animation stays fixed for the whole leg.
     */
    private void updateDirection() {
        // At rest at either end it returns before drawAt, so nothing is drawn and the animation
        // does not advance.
        if (this.posX == this.targetX && this.posY == this.targetY) {
            return;
        }

        if (this.posX == this.startX && this.posY == this.startY) {
            return;
        }

        int direction = 0;

        // 0 when the target has smaller y, 4 larger y, 2 larger x, 6 smaller x; diagonals are 1,
        // 3, 5 and 7 in between.
        if (this.startX == this.targetX) {
            if (this.startY > this.targetY) {
                direction = 0;
            } else {
                direction = 4;
            }
        } else if (this.startY == this.targetY) {
            if (this.startX < this.targetX) {
                direction = 2;
            } else {
                direction = 6;
            }
        } else if (this.startX < this.targetX && this.startY < this.targetY) {
            direction = 3;
        } else if (this.startX < this.targetX && this.startY > this.targetY) {
            direction = 1;
        } else if (this.startX > this.targetX && this.startY < this.targetY) {
            direction = 5;
        } else if (this.startX > this.targetX && this.startY > this.targetY) {
            direction = 7;
        }

        // Each side owns eight animations starting at 6 + side * 8.
        direction += 6 + this.side * 8;

        if (this.animation != direction) {
            setAnimation(direction);
        }

        drawAt(FixedMath.toPixelsCeil(this.posX),
                FixedMath.toPixelsCeil(this.posY));
    }

    /**
     * State 4: waits at a node, then moves along legs chosen by pickNewNode.
     */
    private void updateMovement() {
        if (this.posX == this.targetX && this.posY == this.targetY) {
            // Leaves once both the delay has passed and hops remain; with counter at 0 the actor
            // stays put.
            if (System.currentTimeMillis() - this.lastMoveTime > this.nextDelay
                    && this.counter > 0) {
                this.nextDelay = FixedMath.randomRange(200, 1000);
                this.counter--;
                pickNewNode();
            } else {
                return;
            }
        }

        // The new leg starts this same update because pickNewNode reset moveElapsed and the start
        // point.
        if (moveToward(this.moveDelay, this.targetX,
                this.targetY)) {
            // A feint reached half way: turn back toward the current node from here as a fresh
            // leg.
            if (this.swapFlag == 1) {
                this.swapFlag = 0;
                this.targetX = (( (Actor) GameLoop.dialog.active.elementAt(this.partnerIndex))).posX;
                this.targetY = ((Actor) GameLoop.dialog.active.elementAt(this.partnerIndex)).posY;
                this.startX = this.posX;
                this.startY = this.posY;
                this.phase = this.partnerIndex;
                this.moveElapsed = 0L;
                return;
            }

            // Arrival makes the reached node play its arrival animation and become the current
            // node, and starts the rest timer.
            this.startX = this.posX;
            this.startY = this.posY;
            Actor node;
            node = (Actor) GameLoop.dialog.active.elementAt(this.phase);
            node.setAnimation(1 + node.side * 2);
            this.partnerIndex = this.phase;
            this.lastMoveTime = System.currentTimeMillis();
        }
    }

    /**
     * Draws the actor and its round and outcome effects.
     */
    private void drawHud() {
        // Returns a finished arrival animation to the node's idle one before drawing.
        if (1 + this.side * 2 == this.animation && this.animDone) {
            setAnimation(0 + this.side * 2);
        }

        drawAt(FixedMath.toPixelsCeil(this.posX),
                FixedMath.toPixelsCeil(this.posY));

        // Side effects use offsets of 56 px; sides other than 0, 1 and 3 get effect 0 below the
        // actor.
        if (GameLoop.phase == 3
                || (GameLoop.phase == 4 && GameLoop.activeIndex == this.side)) {
            int offsetX = 0;
            int offsetY = 56;
            int effect = 0;

            if (this.side == 0) {
                effect = 2;
                offsetX = 56;
                offsetY = 0;
            } else if (this.side == 1) {
                effect = 3;
                offsetX = -56;
                offsetY = 0;
            } else if (this.side == 3) {
                effect = 1;
                offsetX = 0;
                offsetY = -56;
            }

            GameLoop.drawAnimSprite(59, effect, GameLoop.currentStateCount(),
                    FixedMath.toPixelsCeil(this.posX) + offsetX,
                    FixedMath.toPixelsCeil(this.posY) + offsetY);
        }

        // Outcome marker 30 px above for the active side in phase 4: 15 for result 1, 16 for -1,
        // else 14.
        if (this.side == GameLoop.activeIndex && GameLoop.phase == 4) {
            if (GameLoop.result == 1) {
                GameLoop.drawAnimSprite(59, 15, 0L, FixedMath.toPixelsCeil(this.posX),
                        FixedMath.toPixelsCeil(this.posY) - 30);
            } else if (GameLoop.result == -1) {
                GameLoop.drawAnimSprite(59, 16, 0L, FixedMath.toPixelsCeil(this.posX),
                        FixedMath.toPixelsCeil(this.posY) - 30);
            } else {
                GameLoop.drawAnimSprite(59, 14, 0L, FixedMath.toPixelsCeil(this.posX),
                        FixedMath.toPixelsCeil(this.posY) - 30);
            }
        }

        // On a loss the actor whose side equals the partnerIndex of spriteGroup item cursorX6 also
        // gets marker 15.
        if (GameLoop.result == -1
                && GameLoop.phase == 4
                && GameLoop.spriteGroup.itemAt(GameLoop.cursorX6).partnerIndex == this.side) {
            GameLoop.drawAnimSprite(59, 15, 0L, FixedMath.toPixelsCeil(this.posX),
                    FixedMath.toPixelsCeil(this.posY) - 30);
        }
    }

    /**
     * Linear interpolation from start by elapsed over duration, clamped at duration so the last
     * step lands exactly; start 0, x 100, duration 500 and elapsed 200 give 40. The long product
     * avoids int overflow, and a duration of 0 divides by zero.
     */
    private boolean moveToward(long duration, int x, int y) {
        this.moveElapsed += GameLoop.frameDelta;

        if (this.moveElapsed > duration) {
            this.moveElapsed = duration;
        }

        this.posX = this.startX
                + (int) ((x - this.startX) * this.moveElapsed / duration);
        this.posY = this.startY
                + (int) ((y - this.startY) * this.moveElapsed / duration);

        if (this.posX == x && this.posY == y) {
            return true;
        }

        return false;
    }

    /**
     * Drawing also advances animations and, for states 1 and 4, changes position or animation, so
     * it must run once per frame.
     */
    public final void render() {
        if (!this.active) {
            return;
        }

        // States 0 and 1 draw at plain pixels; state 1 moves here rather than in update.
        if ((0 == this.state) || (1 == this.state)) {
            if (1 == this.state) {
                applyRotation();
            }

            // setStateAndStart leaves partnerIndex at 0, so palette 0 is set unless it is later
            // made negative.
            if (this.partnerIndex >= 0) {
                GameLoop.sprites[this.group].setPalette(this.partnerIndex);
            }

            drawAt(this.posX, this.posY);
        }

        if (2 == this.state) {
            drawIcon();
            return;
        }

        // Both number-cell states share the same drawing.
        if ((3 == this.state) || (10 == this.state)) {
            drawOrDefault();
            return;
        }

        if (4 == this.state) {
            updateDirection();
            return;
        }

        if (5 == this.state) {
            drawHud();
            return;
        }

        if (6 == this.state) {
            drawMarker();
            return;
        }

        if (7 == this.state) {
            drawPosition();
            return;
        }

        if (8 == this.state) {
            renderFrame();
            return;
        }

        if (9 == this.state) {
            updateFacing();
            return;
        }

        if (11 == this.state) {
            drawLabel();
            return;
        }

        if (12 == this.state) {
            drawAtPosition();
            return;
        }

        if (13 == this.state) {
            renderAt();
            return;
        }

        if (14 == this.state) {
            drawRanked();
        }
    }

    /**
     * State 14: slotIndex is the alpha and partnerIndex an angle for a fixed horizontal offset
     * from its cosine.
     */
    private void drawRanked() {
        int y = FixedMath.toPixelsCeil(this.posY);
        int x = FixedMath.toPixelsCeil(this.posX);

        GameLoop.sprites[this.group].alpha = this.slotIndex;

        // The smaller offset is used when smallShake is non-zero; with both switches 0 the larger
        // one applies.
        if (Actor.shakeOff == 0) {
            if (Actor.smallShake != 0) {
                x += FixedMath.longToFixed(FixedMath.fixedMul(FixedMath
                        .cosFixed(this.partnerIndex), 24576));
            } else {
                x += FixedMath.longToFixed(FixedMath.fixedMul(FixedMath
                        .cosFixed(this.partnerIndex), 81920));
            }
        }

        drawAt(x, y);
    }

    /**
     * Alpha rises by 10 per update up to 255, reached on the 26th update from 0, while position
     * drifts by side and level each update.
     */
    private void growAndFade() {
        this.slotIndex += 10;

        if (this.slotIndex >= 255) {
            this.slotIndex = 255;
        }

        this.posX += this.side;
        this.posY += this.level;
    }

    /**
     * Sets the pixel position and stores fixed-point copies of the start (level, counter) and
     * target (phase, slotIndex), with side as the step size for applyRotation.
     */
    public final void initPos(int x, int y, int toX, int toY, int sideValue) {
        setPosition(x, y);
        this.level = FixedMath.toFixed(x);
        this.counter = FixedMath.toFixed(y);
        this.phase = FixedMath.toFixed(toX);
        this.slotIndex = FixedMath.toFixed(toY);
        this.side = sideValue;
    }

    /**
     * Moves the stored fixed-point position toward the target by side through moveTowardVector,
     * writes it back and converts it to pixels for drawing; side 0 leaves it still.
     */
    private void applyRotation() {
        if (this.side != 0) {
            int[] values = new int[2];
            values[0] = level;
            values[1] = counter;
            int[] values1 = new int[2];
            values1[0] = phase;
            values1[1] = slotIndex;
            FixedMath.moveTowardVector(values, this.side, values1);
            this.level = values[0];
            this.counter = values[1];
            this.posX = FixedMath.toPixelsCeil(values[0]);
            this.posY = FixedMath.toPixelsCeil(values[1]);
        }
    }

    /**
     * States 0, 1, 5 and 10 have no update logic; state 1 moves in render instead.
     */
    public final void update() {
        if (2 == this.state) {
            return;
        }

        if (3 == this.state) {
            return;
        }

        if (4 == this.state) {
            updateMovement();
            return;
        }

        if (6 == this.state) {
            applyVelocity();
            return;
        }

        if (7 == this.state) {
            finishFlight();
            return;
        }

        if (9 == this.state) {
            updateCountdown();
            return;
        }

        if (8 == this.state) {
            checkCollision();
            return;
        }

        if (11 == this.state) {
            advanceAngle();
            return;
        }

        if (this.state == 12) {
            updateWander();
            return;
        }

        if (13 == this.state) {
            waitPhase();
            return;
        }

        if (this.state == 14) {
            growAndFade();
        }
    }

    /**
     * Requesting the shown animation does nothing, so calling this every frame does not restart
     * it; the group is unchanged.
     */
    public final void setAnimation(int value) {
        if (value == this.animation) {
            return;
        }

        this.animation = value;
        this.frameIndex = 0;
        this.frameTick = 0;
        this.animDone = false;
    }

    /**
     * Restarts unless both group and animation already match.
     */
    public final void setAnimationFrame(int value, int anim) {
        if ((anim == this.animation) && (this.group == value)) {
            return;
        }

        this.group = value;
        this.animation = anim;
        this.frameIndex = 0;
        this.frameTick = 0;
        this.animDone = false;
    }

    /**
     * Always restarts from frame 0, even for the animation already shown.
     */
    public final void forceAnimation(int value, int anim) {
        this.group = value;
        this.animation = anim;
        this.frameIndex = 0;
        this.frameTick = 0;
        this.animDone = false;
    }

    /**
     * Shows animation anim of sprite group value, wrapping to frame 0 at its end. Like
     * setAnimationFrame, requesting the animation already shown does not restart it.
     */
    public final void playLoop(int value, int anim) {
        this.loop = true;
        setAnimationFrame(value, anim);
    }

    /**
     * Plays animation anim of sprite group value once from its first frame; it then stays on its
     * last frame, and animDone is set when that frame has passed.
     */
    public final void playOnce(int value, int anim) {
        this.loop = false;
        forceAnimation(value, anim);
    }

    /**
     * Advances the animation; sets animDone when the last frame has passed.
     */
    private void advanceFrame() {
        // Runs once per draw: counts ticks for the current frame and moves on when the frame's
        // delay is reached.
        int group, anim, duration;

        group = this.group;
        anim = this.animation;

        // animDone is cleared on every call, so it stays true only until the next draw.
        this.animDone = false;
        // A delay of 0 freezes the frame and never sets animDone.
        if ((duration = GameLoop.sprites[group].getSequenceDelay(anim, this.frameIndex)) == 0) {
            return;
        }

        this.frameTick++;

        // A frame with delay 3 shows for three calls: ticks 1 and 2 return here, tick 3 advances.
        if (duration > this.frameTick) {
            return;
        }

        this.frameTick = 0;
        this.frameIndex++;

        if (this.frameIndex >= GameLoop.sprites[group].getSequenceLength(anim)) {
            // A non-looping animation holds its last frame, and animDone becomes true again each
            // time that frame's delay runs out.
            this.frameIndex = this.loop ? 0 : (this.frameIndex - 1);
            this.animDone = true;
        }
    }

    /**
     * Always uses flags 0, so the animation is drawn without the side-based flags renderAt passes.
     */
    private void drawAt(int x, int y) {
        drawWithOffset(x, y, 0);
    }

    private void drawWithOffset(int x, int y, int flags) {
        int drawX = x;
        int drawY = y;
        int group = this.group;
        int anim = this.animation;

        // With no graphics nothing is drawn, but advanceFrame still runs, so animations keep
        // progressing.
        if (GameLoop.graphics != null) {
            GameLoop.sprites[group].draw(GameLoop.graphics, anim, frameIndex, drawX, drawY, flags);
        }
        advanceFrame();
    }

}
