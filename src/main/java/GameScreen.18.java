import java.io.ByteArrayOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static int[] pngTable;
    private static int pngPosition;
    private static int pngLimit;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] chunkBuffer = new byte[4096];
    private static byte[] imageData = new byte[173489];
    private static int readPosition = 0;
    private static int writePosition = 0;
    private static int screenWidth;
    private static int screenHeight;
    private static int phase;
    private static int subPhase;
    private static int phaseTimer;
    private static int elapsedTime;
    private static byte[] settings;
    private static boolean initialized;
    private static boolean[] eventFlags = new boolean[132];
    private static ByteArrayOutputStream byteOutput;
    private static boolean menuOpen;
    private static boolean helpShown;
    private static int menuIndex;
    private static int menuCount;
    private static int scrollX;
    private static int scrollY;
    private static int scrollSpeed;
    private static int textX;
    private static int textY;
    private static int textWidth;
    private static int textHeight;
    private static int textLines;
    private static int textScroll;
    private static boolean textDirty;
    private static int bonusLevel;
    private static int[] levelScores;
    private static boolean dragMode;
    private static int playMode;
    private static int gameMode;
    private static byte[] saveData;
    /**
     * Row-major board eight cells wide: index = (row << 3) + col, so index 19 is row 2, column 3.
     * -1 marks an empty cell.
     */
    private static int[] board;
    private static int matchCount;
    private static int cursorCol;
    private static int cursorRow;
    private static int actionTimer;
    private static boolean moveInProgress;
    private static boolean flashActive;
    private static int bottomRowTimer;
    private static int pointsTick;
    private static int pendingPoints;
    private static int score;
    private static int totalScore;
    private static boolean blastActive;
    private static int spawnColumn;
    private static int rowsRemaining;
    private static int magicCell;
    private static boolean inputBlocked;
    private static int magicTimer;
    private static int remainingCells;
    private static boolean screenShake;
    private static boolean specialHint;
    private static boolean undoAvailable;
    private static boolean idleHint;
    private static int lastPoints;
    private static int heldCell;
    private static int moveCounter;
    private static int rowInterval;
    private static boolean[] specialReady;
    private static int successfulMoves;
    private static int attemptedMoves;
    private static int topRowTimer;
    private static int topSpawnColumn;
    private static int autoPlayTick;
    private static int exitDelay;
    private static boolean effectsActive;
    private static int effectOrigin;
    private static boolean roundOver;
    private static int lastMatchSize;
    private static boolean refillPending;
    private static boolean autoPlay;
    private static int dragIndex;
    private static int[] pointsTable;
    private static byte[] levelData;
    private static int undoScore;
    private static int undoMatchCount;
    private static boolean extraSparks;
    private static int[] undoBoard;
    private static int[] boardBeforeMove;
    private static boolean inputEnabled;
    private static boolean specialMessage;
    private static int specialMessageTick;
    private static int specialMessageIndex;
    private static int failMessageTick;
    private static int failMessageIndex;
    private static boolean failMessage;
    private static int leftMargin;
    private static int topMargin;
    private static int[] recentMoveTimes;
    private static int[] colorLastUsed;
    private static int moveHistoryCount;
    private static int colorsUsed;
    private static int subMode;
    private static boolean scoreCountsDown;
    private static int challengeScore;
    private static int challengeTicks;

    /**
     * Advances the board by one step, not to rest: each pass below moves a cell at most one place,
     * because the hole it leaves is visited later in the same loop. While anything can still move,
     * the end of this method sets actionTimer to 75 instead of finishing the move.
     */
    private static void applyGravity() {
        for (int i = getCellCount() - 1; i >= 0; i--) {
            if (isMarked(i)) {
                board[i] = -1;
            }
        }
        for (int i = getCellCount() - 1; i >= 8; i--) {
            if (getCell(i) == -1 && fallsDown(i - 8)) {
                board[i] = board[i - 8];
                board[i - 8] = -1;
            }
        }
        for (int i = 0; i < getCellCount() - 8; i++) {
            if (getCell(i) == -1 && fallsUp(i + 8)) {
                board[i] = board[i + 8];
                board[i + 8] = -1;
            }
        }
        // left half: pull cells towards the emptied columns
        for (int col = 3; col > 0; col--) {
            // col runs from 3 to 1, so the source column col - 1 (2 to 0) stays within the row,
            // and column 0 only gives cells, never receives. baseIdx is this column in the bottom
            // row.
            int baseIdx = getCellCount() - 8 + col;
            // columnFull is true only when every cell in the column is empty or falls up, meaning
            // no down-falling cell is left in it. Only then do down-falling cells slide in from
            // column col - 1, bottom row first.
            boolean columnFull = true;
            for (int row = 0; row < getRowCount(); row++) {
                columnFull = getCell((row << 3) + col) == -1 || fallsUp((row << 3) + col);
                if (!columnFull) {
                    break;
                }
            }
            if (columnFull) {
                for (int row = 0; row < getRowCount(); row++) {
                    int idx = baseIdx - (row << 3);
                    if (!fallsUp(idx - 1) && getCell(idx) == -1) {
                        board[idx] = board[idx - 1];
                        board[idx - 1] = -1;
                    }
                }
            }
            // The same test for up-falling cells. When none are left in the column, up-falling
            // cells slide in from column col - 1.
            columnFull = true;
            for (int row = 0; row < getRowCount(); row++) {
                columnFull = getCell((row << 3) + col) == -1 || fallsDown((row << 3) + col);
                if (!columnFull) {
                    break;
                }
            }
            if (columnFull) {
                for (int row = 0; row < getRowCount(); row++) {
                    int idx = col + (row << 3);
                    if (fallsUp(idx - 1) && getCell(idx) == -1) {
                        board[idx] = board[idx - 1];
                        board[idx - 1] = -1;
                    }
                }
            }
        }
        // right half: same, mirrored
        for (int col = 4; col < 7; col++) {
            // Mirror of the left half: columns 4 to 6 pull from col + 1 (5 to 7), and column 7
            // never receives. Cells close in on columns 3 and 4.
            int baseIdx = getCellCount() - 8 + col;
            boolean columnFull = true;
            for (int row = 0; row < getRowCount(); row++) {
                columnFull = getCell((row << 3) + col) == -1 || fallsUp((row << 3) + col);
                if (!columnFull) {
                    break;
                }
            }
            if (columnFull) {
                for (int row = 0; row < getRowCount(); row++) {
                    int idx = baseIdx - (row << 3);
                    if (!fallsUp(idx + 1) && getCell(idx) == -1) {
                        board[idx] = board[idx + 1];
                        board[idx + 1] = -1;
                    }
                }
            }
            columnFull = true;
            for (int row = 0; row < getRowCount(); row++) {
                columnFull = getCell((row << 3) + col) == -1 || fallsDown((row << 3) + col);
                if (!columnFull) {
                    break;
                }
            }
            if (columnFull) {
                for (int row = 0; row < getRowCount(); row++) {
                    int idx = col + (row << 3);
                    if (fallsUp(idx + 1) && getCell(idx) == -1) {
                        board[idx] = board[idx + 1];
                        board[idx + 1] = -1;
                    }
                }
            }
        }
        updateFallDirections();
        for (int i = 0; i < getCellCount(); i++) {
            clearMarked(i);
            clearHighlighted(i);
        }
        score += pendingPoints;
        totalScore += pendingPoints;
        // In gameMode 2, subMode 5, the challenge score moves by the same points, down or up
        // according to scoreCountsDown, and any scoring resets challengeTicks.
        if (gameMode == 2 && subMode == 5 && pendingPoints > 0) {
            if (scoreCountsDown) {
                challengeScore -= pendingPoints;
            } else {
                challengeScore += pendingPoints;
            }
            if (gameMode == 2 && subMode == 5) {
                challengeTicks = 0;
            }
        }
        if (pendingPoints > 0) {
            lastPoints = pendingPoints;
        }
        // Points are committed once: clearing pendingPoints here means later gravity steps for the
        // same move add nothing.
        pendingPoints = 0;
        pointsTick = 0;

        boolean hasFalling = false;
        for (int i = 0; i < getCellCount() - 8; i++) {
            if (getCell(i) != -1 && !fallsUp(i) && getCell(i + 8) == -1) {
                hasFalling = true;
                break;
            }
        }
        if (!hasFalling) {
            for (int i = getCellCount() - 1; i >= 8; i--) {
                if (getCell(i) != -1 && fallsUp(i) && getCell(i - 8) == -1) {
                    hasFalling = true;
                    break;
                }
            }
        }

        // The board is settled only when nothing can fall and no column shift is due.
        // hasPendingShift must use the same column tests as the shift loops above.
        if (!hasFalling && !hasPendingShift()) {
            screenShake = false;
            blastActive = false;
            flashActive = false;
            moveInProgress = false;
            actionTimer = 0;
            refreshHighlight();
            // Only playMode 1 with a refill pending adds rows here. playMode 2 ends the round when
            // settled: won when remainingCells reaches 0, lost when no move is left.
            if (playMode != 1 || !refillPending) {
                if (playMode == 2) {
                    if (remainingCells == 0) {
                        endRound(true);
                        return;
                    }
                    if (!hasPossibleMatch()) {
                        endRound(false);
                        return;
                    }
                    refreshHighlight();
                }
                return;
            }
            refillPending = false;
            boolean needsRefresh = true;
            // With more than one row left, rows are added until a move exists, roundOver turns
            // true or rowsRemaining falls to 1. A failed tryAddRow loses the round.
            if (rowsRemaining > 1) {
                if (moveCounter != 2 && (gameMode != 2 || subMode != 5)) {
                    while (!hasPossibleMatch() && !roundOver && rowsRemaining > 1) {
                        for (int i = 0; i < 8; i++) {
                            spawnGem(i, true, false);
                        }
                        if (!tryAddRow(true)) {
                            needsRefresh = false;
                            endRound(false);
                        }
                    }
                } else if (tryAddRow(true)) {
                    for (int i = 0; i < 8; i++) {
                        spawnGem(i, true, false);
                    }
                    if (rowsRemaining == 1) {
                        spawnColumn = 0;
                    }
                    while (!hasPossibleMatch() && !roundOver) {
                        if (!tryAddRow(true)) {
                            needsRefresh = false;
                            endRound(false);
                            continue;
                        }
                        if (rowsRemaining > 1) {
                            for (int i = 0; i < 8; i++) {
                                spawnGem(i, true, false);
                            }
                            continue;
                        }
                        needsRefresh = false;
                        endRound(true);
                    }
                } else {
                    needsRefresh = false;
                    endRound(false);
                }
            } else {
                needsRefresh = false;
                endRound(true);
            }
            if (needsRefresh) {
                refreshHighlight();
            }
        } else {
            // Still moving. 75 is the value at which the input guards accept input again, so input
            // stays open between gravity steps.
            actionTimer = 75;
            refreshHighlight();
        }
    }

    /**
     * Stepping past the bottom edge inserts a row, unless dragging or in gameMode 2/subMode 5.
     * Stepping past the top inserts a row only in playMode 3 without dragging. When settings[5] is
     * 1, the out-of-range step goes to moveCursor instead of inserting.
     */
    private static void tryMoveCursor(int dx, int dy) {
        if (inputEnabled && !roundOver && (!moveInProgress || actionTimer >= 75) && !inputBlocked) {
            if (cursorRow + dy >= 0 && cursorRow + dy < getRowCount()) {
                moveCursor(dx, dy, dragMode, true);
                return;
            }
            if (cursorRow + dy >= getRowCount() && !dragMode && (gameMode != 2 || subMode != 5)) {
                if (settings[5] == 1) {
                    moveCursor(dx, dy, dragMode, true);
                    return;
                }
                insertRowBelow();
            } else if (playMode == 3 && cursorRow + dy < 0 && !dragMode) {
                if (settings[5] == 1) {
                    moveCursor(dx, dy, dragMode, true);
                    return;
                }
                insertRowAbove();
            } else if (settings[5] == 1 && cursorRow + dy < 0 && !dragMode && playMode != 3) {
                moveCursor(dx, dy, dragMode, true);
            }
        }
    }

    private static void tryCursorSelect() {
        if (inputEnabled && !roundOver && (!moveInProgress || actionTimer >= 75) && !inputBlocked && heldCell == -1) {
            activateCell((cursorRow << 3) + cursorCol, false);
        }
    }

    /**
     * A select first runs one gravity step, which removes cells still marked and commits
     * pendingPoints before the tapped group is measured. attemptedMoves counts every call past the
     * guard, accepted or not.
     */
    private static void activateCell(int index, boolean btnSelection) {
        if ((playMode != 2 || !moveInProgress) && index < getCellCount() && getCell(index) != -1) {
            extraSparks = false;
            if (!btnSelection) {
                applyGravity();
            }
            attemptedMoves++;
            for (int i = 0; i < getCellCount(); i++) {
                clearMarked(i);
            }
            matchCount = 0;
            if (playMode == 2) {
                // This snapshot becomes the undo state only if the move is accepted, so a rejected
                // move leaves the previous undo intact.
                System.arraycopy(board, 0, boardBeforeMove, 0, getCellCount());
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
                specialHint = false;
            } else if (cellValue < 26) {
                clearByEffect(index, cellValue - 16, true);
                specialUsed = true;
                specialHint = false;
            } else if (cellValue == 26) {
                magicCell = index;
                magicTimer = 0;
                specialHint = false;
            } else if (cellValue == 27) {
                clearByEffect(index, cellValue - 16, true);
                specialUsed = true;
                specialHint = false;
                extraSparks = true;
                bigEffect = true;
            }
            // Plain groups need at least three cells; a special is accepted whatever it cleared.
            moveInProgress = matchCount >= 3 || specialUsed;
            if (!moveInProgress) {
                // too few cells: reject the move
                for (int i = 0; i < getCellCount(); i++) {
                    clearMarked(i);
                }
                matchCount = 0;
                moveInProgress = true;
                // 150 is already past the 75 input gate, so the cursor stays usable while the fail
                // message shows. moveInProgress still blocks activateCell in playMode 2.
                actionTimer = 150;
                failMessage = true;
                failMessageTick = 0;
                failMessageIndex = nextRandomInt() % 4;
            } else {
                lastMatchSize = matchCount;
                triggerCellEffect(index);
                // Ring of the last five move times. moveHistoryCount keeps counting, so move 7
                // lands in slot 2.
                recentMoveTimes[moveHistoryCount % 5] = elapsedTime;
                moveHistoryCount++;
                int color;
                if ((color = getCell(index)) < 6) {
                    // A colour adds to colorsUsed only while its last-used time is still 0.
                    if (colorLastUsed[color] == 0) {
                        colorsUsed++;
                    }
                    colorLastUsed[color] = elapsedTime;
                }
                successfulMoves++;
                moveCounter++;
                idleHint = false;
                if (specialUsed) {
                    // specialReady is indexed by kind, 0 to 11.
                    specialReady[cellValue - 16] = false;
                    specialMessage = true;
                    specialMessageTick = 0;
                    specialMessageIndex = nextRandomInt() % 4;
                }
                if (playMode == 2) {
                    System.arraycopy(boardBeforeMove, 0, undoBoard, 0, getCellCount());
                    undoScore = score;
                    undoMatchCount = matchCount;
                    undoAvailable = true;
                }
                addPointsFor(matchCount);
                remainingCells -= matchCount;
                checkBonuses();
                // In playMode 4, seven or more cells start the bonus with a 1000 exit delay; five
                // or six only set a 3000 delay.
                if (playMode == 4) {
                    if (matchCount >= 7) {
                        startBonus();
                    } else if (matchCount >= 5) {
                        setExitDelay(true);
                    }
                } else if (playMode == 1) {
                    refillPending = true;
                }
            }
            showMoveResult(matchCount, bigEffect, cellValue);
        }
    }

    /**
     * Kinds 7, 8 and 11 set actionTimer to -225. Input then waits until the timer reaches 75
     * again, and their marked cells get debris instead of sparkles, because the sparkle test needs
     * actionTimer >= 0. Plain cells (below 16) give a negative kind and skip this block.
     * effectOrigin stays -1 except for kinds 7, 8 and 11.
     */
    private static void triggerCellEffect(int cell) {
        actionTimer = 0;
        effectsActive = true;
        effectOrigin = -1;
        if (cell > -1) {
            int special;
            if ((special = getCell(cell) - 16) >= 0) {
                if (special == 8) {
                    blastActive = true;
                    screenShake = true;
                    effectOrigin = cell;
                    launchBlast(cell);
                    actionTimer = -225;
                    for (int i = 0; i < getCellCount(); i++) {
                        clearHighlighted(i);
                    }
                    playSound(39, 1, 1);
                } else if (special == 7) {
                    blastActive = true;
                    screenShake = true;
                    effectOrigin = cell;
                    launchWave(cell);
                    actionTimer = -225;
                    for (int i = 0; i < getCellCount(); i++) {
                        clearHighlighted(i);
                    }
                    playSound(40, 1, 1);
                } else if (special == 11) {
                    blastActive = true;
                    screenShake = true;
                    effectOrigin = cell;
                    launchWave(cell);
                    launchFlash(cell);
                    actionTimer = -225;
                    for (int i = 0; i < getCellCount(); i++) {
                        clearHighlighted(i);
                    }
                    playSound(40, 1, 1);
                } else if (special != 9 && special != 10) {
                    launchFlash(cell);
                    if (special < 6) {
                        playSound(42, 1, 1);
                    }
                    playSound(41, 1, 1);
                } else {
                    spawnDebris(cell, effectOrigin);
                    if (special == 9) {
                        playSound(43, 1, 1);
                    } else if (special == 10) {
                        playSound(44, 1, 1);
                    }
                }
            }
            // particle flies from the cell towards the screen centre
            int startX = leftMargin + cell % 8 * 28 + 14 << 12;
            int startY = topMargin + cell / 8 * 27 << 12;
            int targetY = topMargin + getRowOffset(7) << 12;
            int dy = targetY - startY;
            // Vertical travel keeps its direction but is capped at a quarter of the screen height.
            launchParticle(14, 1000, startX, startY, 0, (screenWidth >> 1 << 12) - startX, sign(dy) * min(abs(dy), screenHeight >> 2 << 12));
        }
        for (int i = 0; i < getCellCount(); i++) {
            // The tapped special itself gets no particles. Plain groups of 4 or 5 give 2 sparkles
            // of size 4, groups of 6 or 7 give 3 of size 5, and 8 or more give 4 of size 6.
            if ((i != cell || getCell(cell) < 16) && isMarked(i)) {
                if (matchCount >= 4 && getCell(i) < 6 && actionTimer >= 0) {
                    int sparkleCount = 2;
                    int sparkleSize = 4;
                    if (matchCount >= 6) {
                        sparkleSize = 5;
                        sparkleCount = 3;
                    }
                    if (matchCount >= 8) {
                        sparkleSize = 6;
                        sparkleCount = 4;
                    }
                    for (int j = 0; j < sparkleCount; j++) {
                        spawnSparkleEffect(i, getCell(i), sparkleSize, effectOrigin);
                    }
                    for (int j = 0; j < 2; j++) {
                        spawnSpark(i, 500, effectOrigin);
                        spawnStar(i, nextRandomInt() % 3, 3000);
                    }
                    continue;
                }
                spawnDebris(i, effectOrigin);
                if (extraSparks) {
                    for (int j = 0; j < 2; j++) {
                        spawnSpark(i, 500, effectOrigin);
                        spawnStar(i, nextRandomInt() % 3, 3000);
                    }
                }
            }
        }
    }

    private static void startBonus() {
        topRowTimer = 0;
        topSpawnColumn = 0;
        setExitDelay(false);
    }

    private static void setExitDelay(boolean longDelay) {
        exitDelay = longDelay ? 3000 : 1000;
    }

    private static void enableAutoPlay() {
        autoPlay = true;
        autoPlayTick = 0;
    }

    private static int getSuccessPercent() {
        if (attemptedMoves > 0) {
            // Whole percent, rounded down: 7 of 9 gives 77. With no attempts it returns 0 instead
            // of dividing by zero.
            return 100 * successfulMoves / attemptedMoves;
        }
        return 0;
    }

    private static void addPointsFor(int count) {
        pointsTick = 0;
        // pointsTable is indexed by count - 1, so one cell reads pointsTable[0], and zero or
        // negative counts add nothing. Past that table, each extra cell adds 1000: 53 cells give
        // pointsTable[49] + 2000.
        if (--count >= 0) {
            if (count < 50) {
                pendingPoints += pointsTable[count];
                return;
            }
            pendingPoints += pointsTable[49] + (count - 50) * 1000;
        }
    }

    private static void handlePointerRelease(int x, int y) {
        // A release on or next to a highlighted cell keeps the selection; anywhere else clears
        // marks, highlights and dragIndex.
        if (inputEnabled && !roundOver && (!moveInProgress || actionTimer >= 75) && !inputBlocked && !checkCollision(x, y)) {
            matchCount = 0;
            for (int i = 0; i < getCellCount(); i++) {
                clearMarked(i);
                clearHighlighted(i);
            }
            dragIndex = -1;
        }
    }

    private static boolean checkCollision(int x, int y) {
        int localX = x - leftMargin;
        int localY = y - topMargin;
        // Integer division truncates towards zero, so a point up to 27 pixels left of the board,
        // or 26 above it, still maps to column or row 0.
        int col = localX / 28;
        int row = localY / 27;
        if (col >= 0 && col < 8 && row >= 0 && row < getRowCount()) {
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
            if (row + 1 < getRowCount() && isHighlighted(index + 8)) {
                return true;
            }
            return false;
        }
        return false;
    }

    private static void insertRowBelow() {
        if (inputEnabled) {
            // Outside playMode 1, the rest of the pending row is spawned at once from spawnColumn
            // on, passing true as the third argument for the last remaining row. The row timer
            // then restarts.
            if (playMode != 1) {
                while (spawnColumn < 8) {
                    if (rowsRemaining > 1) {
                        spawnGem(spawnColumn, true, false);
                        spawnColumn++;
                        continue;
                    }
                    spawnGem(spawnColumn, true, true);
                    spawnColumn++;
                }
                bottomRowTimer = rowInterval;
                return;
            }
            // In playMode 1, a failed tryAddRow loses the round and having no rows left wins it.
            if (rowsRemaining > 0) {
                if (tryAddRow(true)) {
                    for (int i = 0; i < 8; i++) {
                        spawnGem(i, true, false);
                    }
                    return;
                }
                endRound(false);
            } else {
                endRound(true);
            }
        }
    }

    private static void insertRowAbove() {
        if (playMode == 3) {
            while (topSpawnColumn < 8) {
                if (rowsRemaining > 1) {
                    spawnGem(topSpawnColumn, false, false);
                    topSpawnColumn++;
                    continue;
                }
                spawnGem(topSpawnColumn, false, true);
                topSpawnColumn++;
            }
            topRowTimer = rowInterval;
        }
    }

    /**
     * Cells of value 6 or more, except 32, always count as a move; plain groups need three cells.
     * Every exit resets matchCount, marks and highlights, so the cursor highlight is gone until
     * refreshHighlight runs.
     */
    private static boolean hasPossibleMatch() {
        matchCount = 0;
        for (int i = 0; i < getCellCount(); i++) {
            clearMarked(i);
            clearHighlighted(i);
        }
        for (int i = 0; i < getCellCount(); i++) {
            if (getCell(i) >= 6 && getCell(i) != 32) {
                return true;
            }
            if (getCell(i) != -1 && getCell(i) != 32) {
                matchCount = 0;
                floodFill(i, getCell(i), false);
                if (matchCount >= 3) {
                    matchCount = 0;
                    for (int j = 0; j < getCellCount(); j++) {
                        clearMarked(j);
                        clearHighlighted(j);
                    }
                    return true;
                }
            }
        }
        matchCount = 0;
        for (int i = 0; i < getCellCount(); i++) {
            clearMarked(i);
            clearHighlighted(i);
        }
        return false;
    }

    private static void refreshHighlight() {
        int index;
        if ((index = (cursorRow << 3) + cursorCol) != -1 && index < getCellCount()) {
            if (index < getCellCount() && getCell(index) != -1) {
                for (int i = 0; i < getCellCount(); i++) {
                    clearHighlighted(i);
                }
                matchCount = 0;
                if (getCell(index) < 16) {
                    floodFill(index, getCell(index), false);
                    blastActive = false;
                    return;
                }
                clearByEffect(index, getCell(index) - 16, false);
                return;
            }
            if (index < getCellCount() && getCell(index) == -1) {
                for (int i = 0; i < getCellCount(); i++) {
                    clearHighlighted(i);
                }
                return;
            }
            return;
        }
        for (int i = 0; i < getCellCount(); i++) {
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
        int lastRowStart = getCellCount() - 8;
        for (int col = 3; col > 0; col--) {
            boolean columnFull = true;
            for (int row = 0; row < getRowCount(); row++) {
                columnFull = getCell((row << 3) + col) == -1 || fallsUp((row << 3) + col);
                if (!columnFull) {
                    break;
                }
            }
            if (columnFull) {
                for (int k = col - 1; k >= 0; k--) {
                    if (getCell(lastRowStart + k) != -1 && fallsDown(lastRowStart + k)) {
                        return true;
                    }
                }
            }
            for (int row = 0; row < getRowCount(); row++) {
                columnFull = getCell((row << 3) + col) == -1 || fallsDown((row << 3) + col);
                if (!columnFull) {
                    break;
                }
            }
            if (columnFull) {
                for (int k = col - 1; k >= 0; k--) {
                    if (getCell(k) != -1 && fallsUp(k)) {
                        return true;
                    }
                }
            }
        }
        for (int col = 4; col < 7; col++) {
            boolean columnFull = true;
            for (int row = 0; row < getRowCount(); row++) {
                columnFull = getCell((row << 3) + col) == -1 || fallsUp((row << 3) + col);
                if (!columnFull) {
                    break;
                }
            }
            if (columnFull) {
                for (int k = col + 1; k < 8; k++) {
                    if (getCell(lastRowStart + k) != -1 && fallsDown(lastRowStart + k)) {
                        return true;
                    }
                }
            }
            for (int row = 0; row < getRowCount(); row++) {
                columnFull = getCell((row << 3) + col) == -1 || fallsDown((row << 3) + col);
                if (!columnFull) {
                    break;
                }
            }
            if (columnFull) {
                for (int k = col + 1; k < 8; k++) {
                    if (getCell(k) != -1 && fallsUp(k)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
