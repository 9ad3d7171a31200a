import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Main gameplay canvas.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    // ---- NEW FIELDS (not in GameScreen.java) ----
    private static int levelAnchorY;
    private static int levelAnchorX;
    private static int selectedItem;
    private static int animRows;
    private static int animColumns;
    private static int animStartX;
    private static int animStartY;
    private static int linesThisTurn;
    private static boolean buildMode;
    private static boolean shuffleActive;
    private static int activeGemIndex;
    private static int heldCell;
    private static int triggerX;
    private static int scrollStep;
    private static int scrollDir;
    private static int levelDelay;
    private static int effectSlotA;
    private static int comboTimer;
    private static int[] itemSlots;
    private static int cheatCode;
    private static int[] queue;
    private static int[] history;
    private static int moveHistoryCount;
    private static int colorsUsed;
    private static boolean hintPending;
    private static int focusCol;
    private static int focusRow;
    private static int sweepOrigin;
    private static boolean sweepPhase;
    private static boolean fallPhase;
    private static boolean floodPhase;
    private static int phaseTime;
    private static int itemSpriteBase;
    private static int exitSpriteBase;
    private static int ghostSpriteBase;
    private static boolean isRetrying;
    private static int frameAccumulator;
    private static boolean turningCorner;
    private static boolean isLoading;
    private static boolean iceOn;
    private static boolean isReady;
    private static int wheelAngle;
    private static int wheelMode;
    private static int wheelRange;
    private static int wheelActive;

    /** Applies the reveal picked from the three-column choice grid. */
    private static void finishAnimation() {
        // Rows hold 3 cells, so the centre cell (row 1, col 1) is roll 4, which only closes the
        // grid. Row 2, col 0 gives roll 6.
        int taskRoll = ((cheatIndex * 3) + cheatCode);

        // Entries are halved unless the mode is 2 or the level state is 2064, and
        // cursorHistoryY[0] is 1. The same test picks 4 or 8 slots in reserveSlot and releaseSlot,
        // so all three must change together.
        if (((gameMode != 2 && getLevelState() != 2064) || cursorHistoryY[0] != 1) && taskRoll != 4) {
            // small layout: two grid cells per entry
            taskRoll = taskRoll >> 1;
        }

        // The centre cell closes the grid without using an item. After halving, roll 8 also
        // becomes 4 and ends here.
        if (taskRoll == 4) {
            resetPulse(false);
            return;
        }
        // The centre cell takes no entry, so rolls above 4 read one index lower. Roll 5 reads
        // itemSlots[4], and it is accepted only while activeCount is at least 5.
        if((taskRoll < activeCount) || ((taskRoll < (activeCount + 1)) && taskRoll > 4)) {

            int fallenGem = (taskRoll < 4) ? itemSlots[taskRoll] : itemSlots[(taskRoll -1)];
            // Types 6 to 8 are not applied now. They are stored in bonusStep and placed later by
            // revealCell, which consumes them.
            if((fallenGem >= 6) && (fallenGem <= 8)) {
                resetPulse(false);
                releaseSlot(fallenGem);
                bonusStep = fallenGem;
                introDone = true;
                for (int i = 0; i < boardCellCount(); i++) clearHighlighted(i);
            } else {

                resetPulse(false);
                releaseSlot(fallenGem);

                int type = fallenGem;

                attemptCount++;
                counter++;

                isRevealPhase = false;
                bonusActive = false;

                boolean wasContentPiece = false;

                // linesThisTurn is zeroed here so that only the removal below counts toward
                // points, bonuses and progress. With zero cells it keeps its old value.
                for (int i = 0; i < boardCellCount(); i++) {
                    clearMarked(i);
                    clearHighlighted(i);
                    linesThisTurn = 0;
                }

                // Type 9 removes gems without setting buildMode, so on its own it skips scoring.
                // Types of 10 and up shuffle the board instead of removing gems.
                if (type == 9) {
                    removeGemsOfType(type);
                } else if (type < 10) {
                    if (type >= 6) wasContentPiece = true;
                    removeGemsOfType(type);
                    buildMode = true;
                } else {
                    heldCell = -1;
                    shuffleBoard(-1);
                    shuffleActive=true;
                    activeGemIndex=0;
                }

                // Scoring happens only while dropTimer is below 75. Otherwise the marks are
                // cleared again and linesThisTurn is zeroed.
                if (buildMode && dropTimer < 75){

                    triggerCellEffect(-1);
                    addPointsFor(linesThisTurn);

                    // Each removed cell is taken off the count of placed cells. drawHints and
                    // updateFinishedState use that count.
                    elapsedSteps-=linesThisTurn;

                    checkBonuses();
                    // type + 16 matches the cell encoding that revealCell writes.
                    updateProgress(linesThisTurn,wasContentPiece,type+16);

                    // On difficulty 4 the larger sweep wins: 7 or more lines starts a scan, and 5
                    // or 6 lines only sets the exit flag.
                    if (difficulty == 4) {
                        if(linesThisTurn >=7) {
                            startBonus();
                        } else if(linesThisTurn >=5) {
                            setExitDelay(true);
                        }
                    }
                } else {
                    for (int i = 0; i < boardCellCount(); i++) {
                        clearMarked(i);
                        clearHighlighted(i);
                        linesThisTurn = 0;
                    }
                }

                if(difficulty == 1) {
                    dialogDone=true;
                }

                if(gameMode == 2)
                if(stageIndex == 5) {
                    stageTimer = 0;
                }

            }
        }

    }

    /** Places the pending bonus piece on a cell (the cursor cell if asked). */
    private static void revealCell(boolean selectCursorCell, int cellIdx) {

        // Cells are indexed row * 8 + col, so row 2, col 3 is cell 19.
        if (selectCursorCell) cellIdx = (blockTimer<<3)+blockState;

        int pending = bonusStep;
        // Only a previously empty cell adds to elapsedSteps. Overwriting an occupied cell leaves
        // the count unchanged.
        if (getCell(cellIdx) == -1) elapsedSteps++;
        // Values of 16 and up mark placed pieces. drawHints subtracts 16 to recover the type.
        baseTiles[cellIdx] = (pending + 16);
        activateCell(cellIdx, true);
        // Resetting bonusStep to -1 means a held piece can be placed only once.
        bonusStep = -1;
        introDone = false;
    }

    /** Adds one item of the given type and puts it in the first free slot. */
    private static void reserveSlot(int type) {
        activeCount++;
        blockColors[type]++;
        // slots store type + 1 so that 0 means empty
        int val = (type + 1);
        // If every slot is already taken, the value is not stored, but activeCount and blockColors
        // still rise.
        int slots = ((gameMode != 2 && getLevelState() != 2064) || cursorHistoryY[0] != 1) ? 4 : 8;
        for (int i = 0; i < slots; i++) {
            if (cursorHistoryX[i] == 0) { cursorHistoryX[i] = val; return; }
        }
    }

    /** Removes one item of the given type and closes the gap in the slots. */
    private static boolean releaseSlot(int type) {
        // Returns false only when no item of this type is counted. It still returns true when the
        // value is missing from the first slots.
        if (blockColors[type] > 0) {
            blockColors[type]--;
            // When the last item goes, the selection is cleared.
            if (--activeCount <= 0) {
                selectedItem = -1;
            }
            int v = type + 1;
            int slots = ((gameMode != 2 && getLevelState() != 2064) || cursorHistoryY[0] != 1) ? 4 : 8;
        for (int i = 0; i < slots; i++) {
                if (cursorHistoryX[i] == v) {
                    int[] items = cursorHistoryX;
                    // The shift runs over the whole array, not just the active 4 or 8 slots, and a
                    // 0 fills the last entry.
                    int remaining = items.length - i - 1;
                    for (int j = 0; j < remaining; j++) {
                        items[i + j] = items[i + j + 1];
                    }
                    items[items.length - 1] = 0;
                    return true;
                }
            }
            return true;
        }
        return false;
    }

    /** Clears the recent reveal timestamp queue. */
    private static void clearRecentTimes() {
        fillInts(queue, 0);
        moveHistoryCount = 0;
    }

    /** Clears the recent reveal value queue. */
    private static void clearRecentValues() {
        fillInts(history, 0);
        colorsUsed = 0;
    }

    /** Applies and announces a bonus-based score reward. */
    private static void showBonusMessage(int bonusIndex) {
        // Every tier adds 500 points and resets fireCooldown. Indices other than 0 to 2 give
        // points with no message or flag bit.
        bonusScore += 500;
        fireCooldown = 0;
        if (bonusIndex == 0) {
            showPopup(94, (screenHeight >> 1), -1);
            setFlagBit(0);
        } else if (bonusIndex == 1) {
            showPopup(95, (screenHeight >> 1), -1);
            setFlagBit(1);
        } else if (bonusIndex == 2) {
            showPopup(96, (screenHeight >> 1), -1);
            setFlagBit(2);
        }
    }

    /** Sets the bonus animation state unless a bonus is already active. */
    private static void resetAnimState() {
        // An active bonus keeps its animation. A second bonus in the same call does not restart
        // it.
        if (!isBonusActive()) {
            animRows = 3;
            animColumns = 6;
            animStartX = 0;
            animStartY = 1;
        }
    }

    /** Checks unlock conditions and applies any new bonus tiers. */
    private static void checkBonuses() {
        triggerX=-1;

        // Difficulty 2 turns off every bonus in this method.
        if (difficulty != 2) {
            // Tiers are tested from the highest down, so one turn earns at most one line tier. 45
            // lines gives only tier 2, which sets flag 4.
            if (linesThisTurn >= 40) {
                triggerX = 2;
                bonusFlags |= 4;
                showBonusMessage(2);
                playSound(30, 1, 1);
            } else if (linesThisTurn >= 30) {
                triggerX = 1;
                bonusFlags |= 2;
                showBonusMessage(1);
                playSound(30, 1, 1);
            } else if (linesThisTurn >= 20) {
                triggerX = 0;
                bonusFlags |= 1;
                showBonusMessage(0);
                playSound(30, 1, 1);
            }
        }

        // flags 8, 16, 32
        for (int t = 3; t < 6; t++) {
            if (t == 3) {
                // every occupied cell is cleared (awarded once)
                if (difficulty != 2) {
                    boolean beating;
                    // allCellsChecked latches after the first success, so this bonus is given once
                    // until that flag is cleared. Empty cells are skipped, so a board with no
                    // occupied cells also counts as cleared.
                    if (!allCellsChecked) {
                        beating = true;
                        for (int i = 0; i < boardCellCount(); i++) {
                            if (getCell(i) != -1 && !isMarked(i)) {
                                beating = false;
                                break;
                            }
                        }
                        if (beating) allCellsChecked = true;
                    } else {
                        beating = false;
                    }
                    if (beating) {
                        triggerX = t;
                        bonusFlags |= (1 << t);
                        bonusScore += 500;
                        fireCooldown = 0;
                        showPopup(97, (screenHeight >> 1), -1);
                        setFlagBit(3);
                        resetAnimState();
                        playSound(31,1,1);
                    }
                }
            } else if (t == 4) {
                // 5 entries within 4 seconds (ring window)
                if (difficulty != 2) {
                    if (moveHistoryCount >= 5) {
                        int window = 5;
                        // For counts of 5 and more, (count - 5) % 5 equals count % 5, so with 7
                        // entries slot 2 is read. This is the oldest entry only if entries are
                        // written at count % 5.
                        int oldest = queue[((moveHistoryCount - window) % window)];
                        // With 5 entries, the bonus is given when the oldest is less than 4000
                        // time units behind gameTime. The queue is then emptied, so those entries
                        // cannot trigger it again.
                        if ((gameTime - oldest) < 4000) {
                            triggerX = t;
                            bonusFlags |= (1 << t);
                            bonusScore += 500;
                            fireCooldown = 0;
                            showPopup(98, (screenHeight >> 1), -1);
                            setFlagBit(4);
                            resetAnimState();
                            clearRecentTimes();
                            playSound(31,1,1);
                        }
                    }
                }
            } else if (t == 5) {
                // all hiddenLimit entries set, spread over less than (hiddenLimit - 1) seconds
                if (difficulty != 2 && colorsUsed >= hiddenLimit) {
                    int cnt = hiddenLimit;
                    int minT = gameTime;
                    int nonNull = 0;
                    for (int i = 0; i < cnt; i++) {
                        int v = history[i];
                        // A value of 0 counts as an empty entry, so a time of exactly 0 is never
                        // counted. minT starts at gameTime, so an all-empty queue cannot pass.
                        if (v > 0) {
                            nonNull++;
                            if (v < minT) minT = v;
                        }
                    }
                    // With hiddenLimit 4, all four entries must fall within 3000 of gameTime.
                    boolean spread = (nonNull == cnt) && ((gameTime - minT) < (cnt - 1) * 1000);
                    if (spread) {
                        triggerX = t;
                        bonusFlags |= (1 << t);
                        bonusScore += 500;
                        fireCooldown = 0;
                        showPopup(99, (screenHeight >> 1), -1);
                        setFlagBit(5);
                        resetAnimState();
                        clearRecentValues();
                        playSound(31,1,1);
                    }
                }
            }
        }

    }

    /** Draws the pieces flying in from the board edges onto their cells. */
    private static void drawHints() {
        if (hintPending){
            // Difficulty 3 adds a second pass over cells 0 to elapsedSteps - 1.
            int areas = (difficulty == 3) ? 1+1 : 1;
            for (int a = 0; a < areas; a++) {
                int fromIdx = 0;
                int toIdx   = elapsedSteps;
                // the first pass covers the end of the board
                if (a == 0) {
                    fromIdx = boardCellCount() - elapsedSteps;
                    toIdx   = boardCellCount();
                }
                for (int j = fromIdx; j < toIdx; j++) {

                    int f = getCell(j); if (f <= -1) continue;
                    int v = (f >= 16) ? (f - 16) : f;
                    if (f >= 16) {
                        // Placed pieces whose type is at or above hiddenLimit use the type 0
                        // sprites.
                        if (v>=hiddenLimit) v = 0;
                    }

                    int originCell = (isCellFlagged(j)) ? focusRow : focusCol;

                    // distance
                    int d = abs((j % 8) - (originCell % 8)) +
                            abs((j / 8) - (originCell / 8));
                    // Farther cells start later. With elapsedSteps 16 and distance 3, 3000 / 10 =
                    // 300 is taken off hintDelay. A negative result hides the piece.
                    int timeLeft = hintDelay - (d * 1000 / ((elapsedSteps / 8) + 8));

                    if (timeLeft >= 0) {
                        int destXCell = boardX2 + ((j % 8) * 28) + 14;
                        int destYCell = boardY2 + ((j / 8) * 27) + 13;

                        int drawSprite = -1;
                        int drawX = destXCell, drawY = destYCell;

                        // For the first 300 ms the piece flies in. From 300 to 499 it shows
                        // sparkle frames 691 to 694, and from 500 on it shows its resting sprite.
                        if (timeLeft < 300) {
                            // start point on the board edge, in 20.12 fixed point
                            int W2 = boardX2 + 112;
                            int HALF = boardY2 + (boardRows()*13);
                            int dx = ((destXCell - W2) << 12);
                            int dy = ((destYCell - HALF) << 12);
                            // Dividing by the half size scales the offsets so the board edge is
                            // 4096 (1.0). The larger axis picks whether the piece enters from a
                            // side or from the top or bottom.
                            int adx = abs(dx / 112);
                            int ady = abs(dy / (boardRows()*13));
                            int startX2, startY2;

                            if (adx >= ady) {
                                startX2 = (j % 8 < 4)
                                    ? (boardX2 << 12)
                                    : ((boardX2 + 224) << 12);
                                startY2 = (destYCell << 12) + sineOffset(4096 - adx, dy);
                            } else {
                                startY2 = (j / 8 < boardRows() >> 1)
                                    ? (boardY2 << 12)
                                    : ((boardY2 + (boardRows() * 27)) << 12);
                                startX2 = (destXCell << 12) + sineOffset(4096 - ady, dx);
                            }

                            int cx2 = (startX2 >> 12), cy2 = (startY2 >> 12);
                            int base = 654 + (v * 6);
                            drawX = interpolate(cx2, destXCell, timeLeft, 300);
                            drawY = interpolate(cy2, destYCell, timeLeft, 300);
                            // Six frames per type (654 + v * 6), and timeLeft / 50 runs 0 to 5
                            // over the 300 ms.
                            drawSprite = base + (timeLeft / 50);
                        } else if (timeLeft < 500) {
                            drawSprite = 691 + (((timeLeft - 300) / 50) % 4);
                            // drawX,drawY remain destination
                        } else {
                            if      (f < 16) drawSprite = itemSpriteBase + f;
                            else if (f < 32) drawSprite = (f==11) ? bossSpriteBase : enemySpriteBase + (f - 16);
                            else if (f==32 || f==64) drawSprite = exitSpriteBase;
                        }

                        if (drawSprite > -1) {
                            drawFrame(drawSprite, drawX, drawY, 3, 0);
                        }
                    }
                }
            }
        }
    }

    /** Starts the sweep phase from the first occupied cell. */
    private static boolean focusFirstCell() {
        if (difficulty != 3) {
            // Outside difficulty 3, only the first row (cells 0 to 7) is searched. If that row is
            // empty, nothing starts.
            for(int i = 0; i < 8; i++) {
                if (getCell(i) != -1) {
                    sweepOrigin = i;
                    sweepPhase = true;
                    phaseTime=0;
                    return true;
                }
            }
            return false;
        }
        if (blockedCell != -1) {
            sweepOrigin = blockedCell;
            sweepPhase = true;
            phaseTime=0;
            return true;
        }
        return false;
    }

    /** Starts the flood phase and returns whether it is active. */
    private static boolean updateFinishedState() {
        floodPhase = true;
        phaseTime = 0;
        // The test reduces to (no cells left) and not (mode 2, stage 5). So flood stays on while
        // cells remain, or in mode 2 stage 5, and is off otherwise.
        if ((boardCellCount() - elapsedSteps <= 0 || (gameMode == 2 && stageIndex == 5))
                && (gameMode != 2 || stageIndex != 5)) {
            floodPhase = false;
        }
        return floodPhase;
    }

    /** Advances the timed end-of-round phases: sweep, fall and flood. */
    private static void updatePhase2(int dt) {

        if (sweepPhase) {
            // Sweep runs for 2000, then fall for 2000, then the score is recorded as not flooded.
            // Each call advances only one phase.
            if ((phaseTime += dt) >= 2000) {
                sweepPhase = false;
                fallPhase = true;
                phaseTime = 0;
            }
            return;
        }
        if (fallPhase) {
            if ((phaseTime += dt) >= 2000) {
                fallPhase = false;
                finishRound(false);
            }
            return;
        }

        if (floodPhase) {
            phaseTime += dt;
            if (difficulty == 3) {
                // fill outwards from the middle of the board
                for (int j = 0; j < boardCellCount()/2; j++) {
                    if (getCell(boardCellCount()/2 - 1 - j) == -1) {
                        int delay = j * 2000 / (boardCellCount()>>1);
                        int tl = phaseTime - delay;
                        if (tl > 0) {
                            // 48 is the flood marker, 16 + 32. Only empty cells are overwritten.
                            baseTiles[boardCellCount()/2 - 1 - j] = 16+16+16;
                        }
                    }
                    if (getCell(boardCellCount()/2 + j) == -1) {
                        int delay = j * 2000 / (boardCellCount()>>1);
                        int tl = phaseTime - delay;
                        if (tl > 0) {
                            baseTiles[boardCellCount()/2 + j] = 16+16+16;
                        }
                    }
                }
            } else {
                // Cells fill in index order, spread over 2000. With 64 cells, cell 32 fills after
                // 1000.
                for (int i = 0; i < boardCellCount(); i++) {
                    if (getCell(i) == -1) {
                        int delay = i * 2000 / boardCellCount();
                        int tl = phaseTime - delay;
                        if (tl > 0) {
                            baseTiles[i] = 16+16+16;
                        }
                    }
                }
            }
            // Nothing here clears floodPhase, so recordScore(true) runs on every update while
            // phaseTime stays at 2000 or more.
            if (phaseTime >= 2000) {
                finishRound(true);
            }
        }
    }

    /** Draws the board during the sweep and fall phases. */
    private static void drawPhaseCells() {
        if (sweepPhase) {
            for (int i = 0; i < boardCellCount(); i++) {
                int f = getCell(i); if (f <= -1) continue;
                // distance
                int d = abs(i % 8 - sweepOrigin % 8)
                        + abs(i / 8 - sweepOrigin / 8);
                // The sweep spreads at 1800 per 8 + rows/8 cells of distance. After a cell is
                // reached, it sparkles for 200 and then shows the exit sprite.
                int t = phaseTime - (d * 1800 / ((boardCellCount() / 8) + 8));
                int x = boardX2 + ((i % 8) * 28) + 14;
                int y = boardY2 + ((i / 8) * 27) + 13;
                int drawSprite = -1;
                if (t >= 0) {
                    if (t < 200) drawSprite = 691 + ((t / 50) % 4);
                    else        drawSprite = exitSpriteBase;
                } else {
                    if      (f < 16) drawSprite = itemSpriteBase + f;
                    else if (f < 32) drawSprite = (f==11) ? bossSpriteBase : enemySpriteBase + (f - 16);
                    else if (f==32 || f==64) drawSprite = exitSpriteBase;
                }
                if (drawSprite > -1) drawFrame(drawSprite, x, y, 3, 0);
            }
            return;
        }

        if (fallPhase) {
            for (int i = 0; i < boardCellCount(); i++) {
                int f = getCell(i); if (f <= -1) continue;
                int x = boardX2 + ((i % 8) * 28) + 14;
                int y = boardY2 + ((i / 8) * 27) + 13;
                // The fall starts at cell count - 4, and each step of distance adds a 75 delay.
                int from = boardCellCount() - 4;
                int tl = phaseTime - ((abs(i / 8 - from / 8) +
                        abs(i % 8  - from % 8)) * 75);
                if (tl<0) tl = 0;
                // The progress (4t²/1000 - t)/3 is 0 at t = 250 and 1000 at t = 1000. Below 250 it
                // is negative, for example -21 at t = 125. tl * 4 * tl stays within int while tl
                // is under about 23000.
                int offy = y + interpolate(0, screenHeight, (tl * 4 * tl / 1000 - tl) / 3, 1000);
                drawFrame(exitSpriteBase, x, offy, 3, 0);
            }
            return;
        }
    }

    // ----- sprite bases -----

    /** Sets the sprite base indices used for board pieces. */
    private static void initSpriteFrames() {
        itemSpriteBase       = 620;
        coinSpriteBase          = 626;
        enemySpriteBase          = 465;
        ghostFrame= 635;
        exitSpriteBase        = 632;
        ghostDir       = 763;
        bossSpriteBase         = 634;
        ghostSpriteBase    = 646;
    }

    /** Restores all mutable gameplay state to a clean baseline. */
    private static void resetGameState() {
        dustOn = false;

        cameraX = 0;
        cameraY = 0;
        // After a reset, the previous camera position matches the current one.
        prevCameraX = cameraX;
        prevCameraY = cameraY;
        centerX = (screenWidth >> 1) ;
        centerY = (screenHeight >> 1) ;

        dialogClosing = false;
        dialogTicks = 0;
        dialogFrame = 0;
        bobPhase = 0;
        bobDirectionUp = false;

        cameraOffsetX = 0;
        cameraOffsetY = 0;
        flashA = 0;
        flashB = 0;
        focusX = 0;
        colTarget = 0;
        turningCorner = false;

        dialogIndex3 = 0;

        currentMenuIndex      = 0;
        hoverRow       = 0;

        isHelpOpen = false;

        iceOn = false;
        isFast = true;
        isLoading = false;
        isRetrying = false;
        ashOn = false;
        effectSlotA = -1;
        effectSlotB = -1;
        lastSelection = -1;
        hintShown = false;

        comboTimer = 0;
        blockCol = 0;
        blockRow = 0;
        accumulatedTime = 0;
        actionDelay = 200;
        effectTimerC = 2000;
        currentTileset = 0;
        effectTimerD = 0;
        scrollStep = 0;
        scrollDir = 1;

        frameAccumulator = 0;

        ashFall = false;
        isMoving = false;
        actionTimer = 0;
        lightY = 0;
        currentLevel = 0;

        cameraMoved = false;
        isReady = true;
    }

    /** Resets per-level state and sets up the camera for the given level. */
    private static void onLevelChange(int level) {

        frameAccumulator = 0;
        // Both anchors are reset on every level change, including a retry.
        levelAnchorX = -16;
        levelAnchorY = -19;
        ashOn = false;
        cameraMoved = false;

        levelDelay = 1500;

        // --- Retry early-exit ---
        if (level == 2101 && isRetrying) {
            isRetrying = false;
            actionDelay = 200;
            effectTimerC = 2000;
            return;
        }

        // --- Common reset block ---
        cameraX = 0;
        cameraY = 0;

        dialogClosing = false;
        dialogTicks = 0;
        dialogFrame = 0;
        bobPhase = 0;
        bobDirectionUp = false;

        // --- Mode-based camera setup ---
        if (level == 2096 || level == 2101) {
            // Inside this branch fast is always true, so both levels centre the camera. Level 2096
            // then clamps centred, and 2101 uses the plain clamp. Other levels keep the camera at
            // the origin and leave isFast unchanged.
            boolean fast = (level == 2096 || level == 2101);
            isFast = fast;
            if (isFast) {
                centerOnSelection(level, true);
                if (level == 2096) {
                    clampCameraCentered();
                    return;
                }
                clampCamera();
            }
        }
    }

    // ---- missing methods (owner group G21-24) ----

    // Opens (true) or closes (false) the item-choice grid; either way its pulse starts over.
    private static void resetPulse(boolean open) {
        autoPlayed = open;
        fadeReverse = open;
        wheelAngle = 0;
        if (!open) {
            wheelActive = -1;
            return;
        }
        // The grid lists the held items in slot order; the slots keep type + 1.
        for (int i = 0; i < 8; i++) {
            itemSlots[i] = cursorHistoryX[i] - 1;
        }
        cheatTimer = 3;
        cheatCode = 1;
        cheatIndex = 1;
        // zoom in over 250, then the wobble of drawWheel
        wheelActive = 0;
        wheelMode = 1;
        wheelRange = 250;
    }

    // Records in attackCount (saved) that bonus tier 0..5 has been earned.
    private static void setFlagBit(int tier) {
        attackCount |= 1 << tier;
    }

    // amount * sin(angle), angle in 4096ths of a quarter turn, read from the 512-step sine table.
    private static int sineOffset(int angle, int amount) {
        return (int) ((long) amount * dirtyRows[(angle >> 5) & 511] >> 12);
    }

    // Runs while the item grid is requested: opens it on the first call, then drives its pulse.
    private static void advancePulse(int delta) {
        if (!autoPlayed) {
            resetPulse(true);
        }
        wheelAngle += delta;
        if (wheelMode > 0 && wheelAngle >= wheelRange) {
            wheelMode = 0;
            wheelAngle = 0;
        }
    }
}
