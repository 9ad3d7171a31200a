import java.io.ByteArrayOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    // ---- NEW FIELDS (not in GameScreen.java) ----
    private static boolean failMessage;
    private static int failMessageIndex;
    private static int failMessageTick;
    private static boolean extraSparks;
    private static int attemptedMoves;

    /**
     * Advances the board by one step, not to rest: each pass below moves a cell at most one place,
     * because the hole it leaves is visited later in the same loop. While anything can still move,
     * the end of this method sets actionTimer to 75 instead of finishing the move.
     */
    private static void applyGravity() {
        for (int i = boardCellCount() - 1; i >= 0; i--) {
            if (isMarked(i)) {
                baseTiles[i] = -1;
            }
        }
        for (int i = boardCellCount() - 1; i >= 8; i--) {
            if (getCell(i) == -1 && isCellUnflagged(i - 8)) {
                baseTiles[i] = baseTiles[i - 8];
                baseTiles[i - 8] = -1;
            }
        }
        for (int i = 0; i < boardCellCount() - 8; i++) {
            if (getCell(i) == -1 && isCellFlagged(i + 8)) {
                baseTiles[i] = baseTiles[i + 8];
                baseTiles[i + 8] = -1;
            }
        }
        // left half: pull cells towards the emptied columns
        for (int col = 3; col > 0; col--) {
            // col runs from 3 to 1, so the source column col - 1 (2 to 0) stays within the row,
            // and column 0 only gives cells, never receives. baseIdx is this column in the bottom
            // row.
            int baseIdx = boardCellCount() - 8 + col;
            // columnFull is true only when every cell in the column is empty or falls up, meaning
            // no down-falling cell is left in it. Only then do down-falling cells slide in from
            // column col - 1, bottom row first.
            boolean columnFull = true;
            for (int row = 0; row < boardRows(); row++) {
                columnFull = getCell((row << 3) + col) == -1 || isCellFlagged((row << 3) + col);
                if (!columnFull) {
                    break;
                }
            }
            if (columnFull) {
                for (int row = 0; row < boardRows(); row++) {
                    int idx = baseIdx - (row << 3);
                    if (!isCellFlagged(idx - 1) && getCell(idx) == -1) {
                        baseTiles[idx] = baseTiles[idx - 1];
                        baseTiles[idx - 1] = -1;
                    }
                }
            }
            // The same test for up-falling cells. When none are left in the column, up-falling
            // cells slide in from column col - 1.
            columnFull = true;
            for (int row = 0; row < boardRows(); row++) {
                columnFull = getCell((row << 3) + col) == -1 || isCellUnflagged((row << 3) + col);
                if (!columnFull) {
                    break;
                }
            }
            if (columnFull) {
                for (int row = 0; row < boardRows(); row++) {
                    int idx = col + (row << 3);
                    if (isCellFlagged(idx - 1) && getCell(idx) == -1) {
                        baseTiles[idx] = baseTiles[idx - 1];
                        baseTiles[idx - 1] = -1;
                    }
                }
            }
        }
        // right half: same, mirrored
        for (int col = 4; col < 7; col++) {
            // Mirror of the left half: columns 4 to 6 pull from col + 1 (5 to 7), and column 7
            // never receives. Cells close in on columns 3 and 4.
            int baseIdx = boardCellCount() - 8 + col;
            boolean columnFull = true;
            for (int row = 0; row < boardRows(); row++) {
                columnFull = getCell((row << 3) + col) == -1 || isCellFlagged((row << 3) + col);
                if (!columnFull) {
                    break;
                }
            }
            if (columnFull) {
                for (int row = 0; row < boardRows(); row++) {
                    int idx = baseIdx - (row << 3);
                    if (!isCellFlagged(idx + 1) && getCell(idx) == -1) {
                        baseTiles[idx] = baseTiles[idx + 1];
                        baseTiles[idx + 1] = -1;
                    }
                }
            }
            columnFull = true;
            for (int row = 0; row < boardRows(); row++) {
                columnFull = getCell((row << 3) + col) == -1 || isCellUnflagged((row << 3) + col);
                if (!columnFull) {
                    break;
                }
            }
            if (columnFull) {
                for (int row = 0; row < boardRows(); row++) {
                    int idx = col + (row << 3);
                    if (isCellFlagged(idx + 1) && getCell(idx) == -1) {
                        baseTiles[idx] = baseTiles[idx + 1];
                        baseTiles[idx + 1] = -1;
                    }
                }
            }
        }
        updateColumnMask();
        for (int i = 0; i < boardCellCount(); i++) {
            clearMarked(i);
            clearHighlighted(i);
        }
        blockDamage += bonusScore;
        displayScore += bonusScore;
        // In gameMode 2, subMode 5, the challenge score moves by the same points, down or up
        // according to scoreCountsDown, and any scoring resets challengeTicks.
        if (gameMode == 2 && stageIndex == 5 && bonusScore > 0) {
            if (messageVisible) {
                progress -= bonusScore;
            } else {
                progress += bonusScore;
            }
            if (gameMode == 2 && stageIndex == 5) {
                progressMax = 0;
            }
        }
        if (bonusScore > 0) {
            lastPoints = bonusScore;
        }
        // Points are committed once: clearing pendingPoints here means later gravity steps for the
        // same move add nothing.
        bonusScore = 0;
        blockCount2 = 0;

        boolean hasFalling = false;
        for (int i = 0; i < boardCellCount() - 8; i++) {
            if (getCell(i) != -1 && !isCellFlagged(i) && getCell(i + 8) == -1) {
                hasFalling = true;
                break;
            }
        }
        if (!hasFalling) {
            for (int i = boardCellCount() - 1; i >= 8; i--) {
                if (getCell(i) != -1 && isCellFlagged(i) && getCell(i - 8) == -1) {
                    hasFalling = true;
                    break;
                }
            }
        }

        // The board is settled only when nothing can fall and no column shift is due.
        // hasPendingShift must use the same column tests as the shift loops above.
        if (!hasFalling && !hasPendingShift()) {
            cursorLocked = false;
            blockSolid = false;
            chainActive = false;
            hasSpawned = false;
            blockSpeed = 0;
            refreshHighlight();
            // Only playMode 1 with a refill pending adds rows here. playMode 2 ends the round when
            // settled: won when remainingCells reaches 0, lost when no move is left.
            if (difficulty != 1 || !dialogDone) {
                if (difficulty == 2) {
                    if (elapsedSteps == 0) {
                        finishTurn(true);
                        return;
                    }
                    if (!hasPossibleMatch()) {
                        finishTurn(false);
                        return;
                    }
                    refreshHighlight();
                }
                return;
            }
            dialogDone = false;
            boolean needsRefresh = true;
            // With more than one row left, rows are added until a move exists, roundOver turns
            // true or rowsRemaining falls to 1. A failed tryAddRow loses the round.
            if (animTick2 > 1) {
                if (attemptCount != 2 && (gameMode != 2 || stageIndex != 5)) {
                    while (!hasPossibleMatch() && !inputFocus && animTick2 > 1) {
                        for (int i = 0; i < 8; i++) {
                            spawnGem(i, true, false);
                        }
                        if (!settleGems(true)) {
                            needsRefresh = false;
                            finishTurn(false);
                        }
                    }
                } else if (settleGems(true)) {
                    for (int i = 0; i < 8; i++) {
                        spawnGem(i, true, false);
                    }
                    if (animTick2 == 1) {
                        blockRadius = 0;
                    }
                    while (!hasPossibleMatch() && !inputFocus) {
                        if (!settleGems(true)) {
                            needsRefresh = false;
                            finishTurn(false);
                            continue;
                        }
                        if (animTick2 > 1) {
                            for (int i = 0; i < 8; i++) {
                                spawnGem(i, true, false);
                            }
                            continue;
                        }
                        needsRefresh = false;
                        finishTurn(true);
                    }
                } else {
                    needsRefresh = false;
                    finishTurn(false);
                }
            } else {
                needsRefresh = false;
                finishTurn(true);
            }
            if (needsRefresh) {
                refreshHighlight();
            }
        } else {
            // Still moving. 75 is the value at which the input guards accept input again, so input
            // stays open between gravity steps.
            blockSpeed = 75;
            refreshHighlight();
        }
    }

    /**
     * Stepping past the bottom edge inserts a row, unless dragging or in gameMode 2/subMode 5.
     * Stepping past the top inserts a row only in playMode 3 without dragging. When settings[5] is
     * 1, the out-of-range step goes to moveCursor instead of inserting.
     */
    private static void tryMoveCursor(int dx, int dy) {
        if (bridgeOpen && !inputFocus && (!hasSpawned || blockSpeed >= 75) && !confirmPending2) {
            if (blockTimer + dy >= 0 && blockTimer + dy < boardRows()) {
                moveCursor(dx, dy, doubleSpeed, true);
                return;
            }
            if (blockTimer + dy >= boardRows() && !doubleSpeed && (gameMode != 2 || stageIndex != 5)) {
                if (saveData[5] == 1) {
                    moveCursor(dx, dy, doubleSpeed, true);
                    return;
                }
                insertRowBelow();
            } else if (difficulty == 3 && blockTimer + dy < 0 && !doubleSpeed) {
                if (saveData[5] == 1) {
                    moveCursor(dx, dy, doubleSpeed, true);
                    return;
                }
                insertRowAbove();
            } else if (saveData[5] == 1 && blockTimer + dy < 0 && !doubleSpeed && difficulty != 3) {
                moveCursor(dx, dy, doubleSpeed, true);
            }
        }
    }

    private static void tryCursorSelect() {
        if (bridgeOpen && !inputFocus && (!hasSpawned || blockSpeed >= 75) && !confirmPending2 && countdown == -1) {
            activateCell((blockTimer << 3) + blockState, false);
        }
    }

    /**
     * A select first runs one gravity step, which removes cells still marked and commits
     * pendingPoints before the tapped group is measured. attemptedMoves counts every call past the
     * guard, accepted or not.
     */
    private static void activateCell(int index, boolean btnSelection) {
        if ((difficulty != 2 || !hasSpawned) && index < boardCellCount() && getCell(index) != -1) {
            extraSparks = false;
            if (!btnSelection) {
                applyGravity();
            }
            attemptedMoves++;
            for (int i = 0; i < boardCellCount(); i++) {
                clearMarked(i);
            }
            blockType = 0;
            if (difficulty == 2) {
                // This snapshot becomes the undo state only if the move is accepted, so a rejected
                // move leaves the previous undo intact.
                System.arraycopy(baseTiles, 0, gridNormalsY, 0, boardCellCount());
            }
            boolean specialUsed = false;
            boolean bigEffect = false;
            int cellValue;
            // Below 16, cells flood-fill by value. 16 to 25 and 27 clear by effect kind value -
            // 16, with kinds 6 to 8 and 11 counted as big. 26 only records magicCell and
            // magicTimer. Values above 27 reach no branch and are rejected.
            if ((cellValue = getCell(index)) < 16) {
                floodFill(index, getCell(index), true);
            } else if (cellValue < 25) {
                bigEffect = cellValue >= 22;
                clearByEffect(index, cellValue - 16, true);
                specialUsed = true;
                cursorMoved = false;
            } else if (cellValue < 26) {
                clearByEffect(index, cellValue - 16, true);
                specialUsed = true;
                cursorMoved = false;
            } else if (cellValue == 26) {
                pendingActivation = index;
                activateTimer = 0;
                cursorMoved = false;
            } else if (cellValue == 27) {
                clearByEffect(index, cellValue - 16, true);
                specialUsed = true;
                cursorMoved = false;
                extraSparks = true;
                bigEffect = true;
            }
            // Plain groups need at least three cells; a special is accepted whatever it cleared.
            hasSpawned = blockType >= 3 || specialUsed;
            if (!hasSpawned) {
                // too few cells: reject the move
                for (int i = 0; i < boardCellCount(); i++) {
                    clearMarked(i);
                }
                blockType = 0;
                hasSpawned = true;
                // 150 is already past the 75 input gate, so the cursor stays usable while the fail
                // message shows. moveInProgress still blocks activateCell in playMode 2.
                blockSpeed = 150;
                failMessage = true;
                failMessageTick = 0;
                failMessageIndex = nextPositiveRandom() % 4;
            } else {
                matchCount = blockType;
                triggerCellEffect(index);
                // Ring of the last five move times. moveHistoryCount keeps counting, so move 7
                // lands in slot 2.
                doorPositions[doorCount % 5] = gameTime;
                doorCount++;
                int color;
                if ((color = getCell(index)) < 6) {
                    // A colour adds to colorsUsed only while its last-used time is still 0.
                    if (doorStates[color] == 0) {
                        doorSpeed++;
                    }
                    doorStates[color] = gameTime;
                }
                counter++;
                attemptCount++;
                bonusShown = false;
                if (specialUsed) {
                    // specialReady is indexed by kind, 0 to 11.
                    visited[cellValue - 16] = false;
                    popupVisible = true;
                    popupTimer = 0;
                    popupValue = nextPositiveRandom() % 4;
                }
                if (difficulty == 2) {
                    System.arraycopy(gridNormalsY, 0, gridNormalsX, 0, boardCellCount());
                    gridStartX = blockDamage;
                    gridStartY = blockType;
                    fastDrop = true;
                }
                addPointsFor(blockType);
                elapsedSteps -= blockType;
                checkBonuses();
                // In playMode 4, seven or more cells start the bonus with a 1000 exit delay; five
                // or six only set a 3000 delay.
                if (difficulty == 4) {
                    if (blockType >= 7) {
                        startBonus();
                    } else if (blockType >= 5) {
                        setExitDelay(true);
                    }
                } else if (difficulty == 1) {
                    dialogDone = true;
                }
            }
            updateProgress(blockType, bigEffect, cellValue);
        }
    }

    /**
     * Kinds 7, 8 and 11 set actionTimer to -225. Input then waits until the timer reaches 75
     * again, and their marked cells get debris instead of sparkles, because the sparkle test needs
     * actionTimer >= 0. Plain cells (below 16) give a negative kind and skip this block.
     * effectOrigin stays -1 except for kinds 7, 8 and 11.
     */
    private static void triggerCellEffect(int cell) {
        blockSpeed = 0;
        busy = true;
        soundElapsed = -1;
        if (cell > -1) {
            int special;
            if ((special = getCell(cell) - 16) >= 0) {
                if (special == 8) {
                    blockSolid = true;
                    cursorLocked = true;
                    soundElapsed = cell;
                    drawBeam(cell);
                    blockSpeed = -225;
                    for (int i = 0; i < boardCellCount(); i++) {
                        clearHighlighted(i);
                    }
                    playSound(39, 1, 1);
                } else if (special == 7) {
                    blockSolid = true;
                    cursorLocked = true;
                    soundElapsed = cell;
                    drawTargetRing(cell);
                    blockSpeed = -225;
                    for (int i = 0; i < boardCellCount(); i++) {
                        clearHighlighted(i);
                    }
                    playSound(40, 1, 1);
                } else if (special == 11) {
                    blockSolid = true;
                    cursorLocked = true;
                    soundElapsed = cell;
                    drawTargetRing(cell);
                    drawIconEffect(cell);
                    blockSpeed = -225;
                    for (int i = 0; i < boardCellCount(); i++) {
                        clearHighlighted(i);
                    }
                    playSound(40, 1, 1);
                } else if (special != 9 && special != 10) {
                    drawIconEffect(cell);
                    if (special < 6) {
                        playSound(42, 1, 1);
                    }
                    playSound(41, 1, 1);
                } else {
                    drawPathCost(cell, soundElapsed);
                    if (special == 9) {
                        playSound(43, 1, 1);
                    } else if (special == 10) {
                        playSound(44, 1, 1);
                    }
                }
            }
            // particle flies from the cell towards the screen centre
            int startX = boardX2 + cell % 8 * 28 + 14 << 12;
            int startY = boardY2 + cell / 8 * 27 << 12;
            int targetY = boardY2 + getRowOffset(7) << 12;
            int dy = targetY - startY;
            // Vertical travel keeps its direction but is capped at a quarter of the screen height.
            createEntity(14, 1000, startX, startY, 0, (screenWidth >> 1 << 12) - startX, sign(dy) * min(abs(dy), screenHeight >> 2 << 12));
        }
        for (int i = 0; i < boardCellCount(); i++) {
            // The tapped special itself gets no particles. Plain groups of 4 or 5 give 2 sparkles
            // of size 4, groups of 6 or 7 give 3 of size 5, and 8 or more give 4 of size 6.
            if ((i != cell || getCell(cell) < 16) && isMarked(i)) {
                if (blockType >= 4 && getCell(i) < 6 && blockSpeed >= 0) {
                    int sparkleCount = 2;
                    int sparkleSize = 4;
                    if (blockType >= 6) {
                        sparkleSize = 5;
                        sparkleCount = 3;
                    }
                    if (blockType >= 8) {
                        sparkleSize = 6;
                        sparkleCount = 4;
                    }
                    for (int j = 0; j < sparkleCount; j++) {
                        spawnUnitEffect(i, getCell(i), sparkleSize, soundElapsed);
                    }
                    for (int j = 0; j < 2; j++) {
                        spawnMissEffect(i, 500, soundElapsed);
                        spawnHitEffect(i, nextPositiveRandom() % 3, 3000);
                    }
                    continue;
                }
                drawPathCost(i, soundElapsed);
                if (extraSparks) {
                    for (int j = 0; j < 2; j++) {
                        spawnMissEffect(i, 500, soundElapsed);
                        spawnHitEffect(i, nextPositiveRandom() % 3, 3000);
                    }
                }
            }
        }
    }

    private static void startBonus() {
        matchTimer = 0;
        anchorX = 0;
        setExitDelay(false);
    }

    private static void setExitDelay(boolean longDelay) {
        countdown2 = longDelay ? 3000 : 1000;
    }

    private static void enableAutoPlay() {
        actionDone = true;
        anchorY = 0;
    }

    private static int getSuccessPercent() {
        if (attemptedMoves > 0) {
            // Whole percent, rounded down: 7 of 9 gives 77. With no attempts it returns 0 instead
            // of dividing by zero.
            return 100 * counter / attemptedMoves;
        }
        return 0;
    }

    private static void addPointsFor(int count) {
        blockCount2 = 0;
        // pointsTable is indexed by count - 1, so one cell reads pointsTable[0], and zero or
        // negative counts add nothing. Past that table, each extra cell adds 1000: 53 cells give
        // pointsTable[49] + 2000.
        if (--count >= 0) {
            if (count < 50) {
                bonusScore += slotWeights[count];
                return;
            }
            bonusScore += slotWeights[49] + (count - 50) * 1000;
        }
    }

    private static void handlePointerRelease(int x, int y) {
        // A release on or next to a highlighted cell keeps the selection; anywhere else clears
        // marks, highlights and dragIndex.
        if (bridgeOpen && !inputFocus && (!hasSpawned || blockSpeed >= 75) && !confirmPending2 && !checkCollision(x, y)) {
            blockType = 0;
            for (int i = 0; i < boardCellCount(); i++) {
                clearMarked(i);
                clearHighlighted(i);
            }
            dragIndex = -1;
        }
    }

    private static boolean checkCollision(int x, int y) {
        int localX = x - boardX2;
        int localY = y - boardY2;
        // Integer division truncates towards zero, so a point up to 27 pixels left of the board,
        // or 26 above it, still maps to column or row 0.
        int col = localX / 28;
        int row = localY / 27;
        if (col >= 0 && col < 8 && row >= 0 && row < boardRows()) {
            int index;
            if (isHighlighted(index = (row << 3) + col)) {
                return true;
            }
            // Column bounds are checked so that index - 1 and index + 1 never wrap into the
            // neighbouring row.
            if (col - 1 >= 0 && isHighlighted(index - 1)) {
                return true;
            }
            if (col + 1 < 8 && isHighlighted(index + 1)) {
                return true;
            }
            if (row - 1 >= 0 && isHighlighted(index - 8)) {
                return true;
            }
            if (row + 1 < boardRows() && isHighlighted(index + 8)) {
                return true;
            }
            return false;
        }
        return false;
    }

    private static void insertRowBelow() {
        if (bridgeOpen) {
            // Outside playMode 1, the rest of the pending row is spawned at once from spawnColumn
            // on, passing true as the third argument for the last remaining row. The row timer
            // then restarts.
            if (difficulty != 1) {
                while (blockRadius < 8) {
                    if (animTick2 > 1) {
                        spawnGem(blockRadius, true, false);
                        blockRadius++;
                        continue;
                    }
                    spawnGem(blockRadius, true, true);
                    blockRadius++;
                }
                blockDir = riseInterval;
                return;
            }
            // In playMode 1, a failed tryAddRow loses the round and having no rows left wins it.
            if (animTick2 > 0) {
                if (settleGems(true)) {
                    for (int i = 0; i < 8; i++) {
                        spawnGem(i, true, false);
                    }
                    return;
                }
                finishTurn(false);
            } else {
                finishTurn(true);
            }
        }
    }

    private static void insertRowAbove() {
        if (difficulty == 3) {
            while (anchorX < 8) {
                if (animTick2 > 1) {
                    spawnGem(anchorX, false, false);
                    anchorX++;
                    continue;
                }
                spawnGem(anchorX, false, true);
                anchorX++;
            }
            matchTimer = riseInterval;
        }
    }

    /**
     * Cells of value 6 or more, except 32, always count as a move; plain groups need three cells.
     * Every exit resets matchCount, marks and highlights, so the cursor highlight is gone until
     * refreshHighlight runs.
     */
    private static boolean hasPossibleMatch() {
        blockType = 0;
        for (int i = 0; i < boardCellCount(); i++) {
            clearMarked(i);
            clearHighlighted(i);
        }
        for (int i = 0; i < boardCellCount(); i++) {
            if (getCell(i) >= 6 && getCell(i) != 32) {
                return true;
            }
            if (getCell(i) != -1 && getCell(i) != 32) {
                blockType = 0;
                floodFill(i, getCell(i), false);
                if (blockType >= 3) {
                    blockType = 0;
                    for (int j = 0; j < boardCellCount(); j++) {
                        clearMarked(j);
                        clearHighlighted(j);
                    }
                    return true;
                }
            }
        }
        blockType = 0;
        for (int i = 0; i < boardCellCount(); i++) {
            clearMarked(i);
            clearHighlighted(i);
        }
        return false;
    }

    private static void refreshHighlight() {
        int index;
        if ((index = (blockTimer << 3) + blockState) != -1 && index < boardCellCount()) {
            if (index < boardCellCount() && getCell(index) != -1) {
                for (int i = 0; i < boardCellCount(); i++) {
                    clearHighlighted(i);
                }
                blockType = 0;
                if (getCell(index) < 16) {
                    floodFill(index, getCell(index), false);
                    blockSolid = false;
                    return;
                }
                clearByEffect(index, getCell(index) - 16, false);
                return;
            }
            if (index < boardCellCount() && getCell(index) == -1) {
                for (int i = 0; i < boardCellCount(); i++) {
                    clearHighlighted(i);
                }
                return;
            }
            return;
        }
        for (int i = 0; i < boardCellCount(); i++) {
            clearHighlighted(i);
        }
    }

    /**
     * Mirrors the column tests in applyGravity. A shift is due when a column has no down-falling
     * cell and an outer column has a down-falling cell in the bottom row, or the same with
     * up-falling cells in the top row. If the two drift apart, the board can be reported as
     * settled while a shift is still due.
     */
    private static boolean hasPendingShift() {
        int lastRowStart = boardCellCount() - 8;
        for (int col = 3; col > 0; col--) {
            boolean columnFull = true;
            for (int row = 0; row < boardRows(); row++) {
                columnFull = getCell((row << 3) + col) == -1 || isCellFlagged((row << 3) + col);
                if (!columnFull) {
                    break;
                }
            }
            if (columnFull) {
                for (int k = col - 1; k >= 0; k--) {
                    if (getCell(lastRowStart + k) != -1 && isCellUnflagged(lastRowStart + k)) {
                        return true;
                    }
                }
            }
            for (int row = 0; row < boardRows(); row++) {
                columnFull = getCell((row << 3) + col) == -1 || isCellUnflagged((row << 3) + col);
                if (!columnFull) {
                    break;
                }
            }
            if (columnFull) {
                for (int k = col - 1; k >= 0; k--) {
                    if (getCell(k) != -1 && isCellFlagged(k)) {
                        return true;
                    }
                }
            }
        }
        for (int col = 4; col < 7; col++) {
            boolean columnFull = true;
            for (int row = 0; row < boardRows(); row++) {
                columnFull = getCell((row << 3) + col) == -1 || isCellFlagged((row << 3) + col);
                if (!columnFull) {
                    break;
                }
            }
            if (columnFull) {
                for (int k = col + 1; k < 8; k++) {
                    if (getCell(lastRowStart + k) != -1 && isCellUnflagged(lastRowStart + k)) {
                        return true;
                    }
                }
            }
            for (int row = 0; row < boardRows(); row++) {
                columnFull = getCell((row << 3) + col) == -1 || isCellUnflagged((row << 3) + col);
                if (!columnFull) {
                    break;
                }
            }
            if (columnFull) {
                for (int k = col + 1; k < 8; k++) {
                    if (getCell(k) != -1 && isCellFlagged(k)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // pixel y of a board row below the board top; rows are 27 px high
    private static int getRowOffset(int row) {
        return row * 27;
    }
}
