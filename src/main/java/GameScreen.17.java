import java.io.ByteArrayOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;

/**
  * A GameCanvas (and an active Thread because of that) that represents the game screen.
  */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener
{
    // ---- NEW FIELDS (not in GameScreen.java) ----
    private static boolean levelWon;
    private static boolean bouncing;
    private static int pendingActivation;
    private static boolean boardTouchMoved;
    private static boolean boardTouchActive;
    private static int riseInterval;
    private static int labelWidth;
    private static int levelParamBase;
    private static int slideCell;
    private static int slideTimer;
    private static boolean sliding;
    private static int swapDuration;
    private static int swapCell;
    private static boolean swapping;
    private static int tapY;
    private static int tapX;
    private static int freezeTimer;
    private static int boardShakeOffset;
    private static int remainingTime;
    private static int activateTimer;
    /*********************
    *   STATIC FIELDS    *
    *********************/


    /*********************
    *      METHODS       *
    *********************/

    // returns the size of a screen element packed as (width << 16 | height)
    private static int elementSize(int element)
    {
        // labelWidth is refreshed on every call, because several cases add it to their text width.
        labelWidth = measureText(0, labels[203]);
        switch (element)
        {
            case 1:
                // + binds tighter than <<, so this packs (text width + labelWidth) << 16 | height.
                // The text width alone is cached in valueTextWidth.
                return (offsetX1 = measureText(0, formatScore(blockDamage))) + labelWidth << 16 | getCellState(0);
            case 2:
                return (offsetX2 = measureText(0, replacePlaceholder(labels[202], new StringBuffer().append(getSuccessPercent()).toString(), 1))) << 16 | getCellState(0);
            case 3:
                return (offsetX3 = measureText(0, new StringBuffer().append(counter).toString())) + labelWidth << 16 | getCellState(0);
            case 5:
                return measureText(0, new StringBuffer().append(animTick2).toString()) << 16 | getCellState(0);
            case 6:
                return (offsetX4 = measureText(0, new StringBuffer().append(gridBytes[cellParam]).toString())) << 16 | getCellState(0);
            case 7:
                return measureText(0, new StringBuffer().append(boardRows() - levelBase).toString()) << 16 | getCellState(0);
            case 8:
                return measureText(0, formatTime(endCount)) << 16 | getCellState(0);
            case 9:
                return measureText(0, formatScore(labelIndex2)) << 16 | getCellState(0);
            case 10:
                return measureText(0, new StringBuffer().append(cellParam + 1).toString()) << 16 | getCellState(0);
            case 11:
                // This is a fixed size already packed as width << 16 | height; a new value must
                // keep that form.
                return 2883638;
            case 12:
                return 2883638;
            case 15:
                // Width 89, height 95.
                return 89 << 16 | 0x5f;
            case 16:
                return (offsetX5 = measureText(0, replacePlaceholder(labels[195], formatGroupedNumber(bonusValue, labels[198]), 1))) + labelWidth << 16 | getCellState(0);
            case 18:
                return (mixStep = measureText(5, formatScore(bestScores[difficulty]))) << 16 | getCellState(5);
            case 20:
                {
                    int image = -1;
                    // Panel types 9 to 13 map to an image and type 12 uses image 824. Any other
                    // type gives size 0.
                    if (difficulty2 >= 9)
                    {
                        if (difficulty2 == 9)
                        {
                            image = 9;
                        }
                        else if (difficulty2 == 10)
                        {
                            image = 15;
                        }
                        else if (difficulty2 == 11)
                        {
                            image = 19;
                        }
                        else
                        {
                            if (difficulty2 == 12)
                            {
                                return imageWidth(824) << 16 | imageHeight(824);
                            }
                            if (difficulty2 == 13)
                            {
                                image = 18;
                            }
                        }
                    }
                    if (image > -1)
                    {
                        return imageWidth(image) << 16 | imageHeight(image);
                    }
                    return 0;
                }
            case 21:
                return 1376331;
            case 61:
                return imageWidth(9) << 16 | imageHeight(9);
            case 62:
                return imageWidth(15) << 16 | imageHeight(15);
            case 63:
                return imageWidth(19) << 16 | imageHeight(19);
            case 64:
                return imageWidth(824) << 16 | imageHeight(824);
            case 65:
                return imageWidth(18) << 16 | imageHeight(18);
            case 66:
                return imageWidth(17) << 16 | imageHeight(17);
            case 67:
                return imageWidth(16) << 16 | imageHeight(16);
            case 68:
                return imageWidth(20) << 16 | imageHeight(20);
            default:
                return 0;
        }
    }

    private static int typeValue(int type)
    {
        // Type 3 gives 5 and type 1 gives 1024. Type 4 and every unlisted type give 0.
        if (type == 3)
        {
            return 5;
        }
        if (type == 4)
        {
            return 0;
        }
        if (type == 1)
        {
            return 1024;
        }
        return 0;
    }

    // reads a parameter of the current level, or -1 when the level has none
    private static int levelParam(int index)
    {
        // Preset-board levels have levelParamBase -1, so every index yields -1. Otherwise each
        // level owns 15 consecutive entries.
        if (levelParamBase < 0)
        {
            return -1;
        }
        return layoutOffsets[levelParamBase + index];
    }

    private static void initLevel()
    {
        levelWon = false;
        gridVisible = false;
        // Every cell starts empty (-1) before preset or generated rows are written.
        fillInts(baseTiles, -1);
        fillBools(visited, false);
        bonusValue = 0;
        barVisible = false;
        boolean isBoss = false;
        if (gameMode == 2 && stageIndex > 0)
        {
            isBoss = true;
        }
        autoPlay = isBoss;
        if (gameMode == 2 && stageIndex == 5)
        {
            fillInts(effectData, -1);
            messageVisible = false;
            messageUrgent = false;
            loadStep = 0;
            loadTotal = -1;
            loadTimer = 0;
            progressMax = 500;
            progress = 0;
            splashTimer = 0;
            splashIndex = 1;
            logoX = 0;
            logoY = 0;
            logoTimer = 0;
            splashDone = false;
            logoDone = false;
        }
        if (autoPlay)
        {
            // Parameters sit in blocks of 15 per level. Boss levels start at block 82, so
            // bossIndex 1 reads from entry 1230.
            levelParamBase = (82 + stageIndex - 1) * 15;
        }
        else
        {
            // Each mode reads its own block offset by stage: mode 0 from block 0, mode 3 from 20,
            // mode 1 from 40, mode 5 from 60, mode 6 from 61, mode 4 from 62.
            switch (difficulty)
            {
                case 0:
                    levelParamBase = cellParam * 15;
                    break;
                case 1:
                    levelParamBase = (40 + cellParam) * 15;
                    break;
                case 2:
                    for (int i = 0; i < boardCellCount(); i++)
                    {
                        // Each stage's preset is a cellCount()-long slice of presetBoards. Bytes
                        // are copied signed, so -1 stays an empty cell.
                        baseTiles[i] = mapBytes[cellParam * boardCellCount() + i];
                    }
                    // Preset boards have no parameter block, so levelParam returns -1 for every
                    // index in this mode.
                    levelParamBase = -1;
                    elapsedSteps = 0;
                    for (int i = 0; i < boardCellCount(); i++)
                    {
                        if (baseTiles[i] > -1)
                        {
                            elapsedSteps++;
                        }
                    }
                    blockRadius = 0;
                    animTick2 = 0;
                    riseInterval = 0;
                    dropCount = 0;
                    blockTimer = 4;
                    startTransition(5, gridBytes[cellParam]);
                    break;
                case 3:
                    levelParamBase = (20 + cellParam) * 15;
                    break;
                case 4:
                    levelParamBase = (62 + cellParam) * 15;
                    break;
                case 5:
                    levelParamBase = (60 + cellParam) * 15;
                    break;
                case 6:
                    levelParamBase = (61 + cellParam) * 15;
                    remainingTime = 120000;
                    break;
                default:
                    break;
            }
        }
        gridDirty = false;
        if (difficulty != 2)
        {
            int startRows = levelParam(10);
            blockTimer = boardRows() - startRows;
            // Modes 5 and 6 get Integer.MAX_VALUE, so the rowsRemaining > 1 checks in updateLevel
            // never end these levels by row count.
            animTick2 = difficulty != 5 && difficulty != 6 ? levelParam(12) : Integer.MAX_VALUE;
            hiddenLimit = levelParam(3);
            if (difficulty == 1)
            {
                // Generation restarts from an empty board until boardReady() accepts it. The loop
                // has no retry limit.
                while (!hasPossibleMatch())
                {
                    fillInts(baseTiles, -1);
                    for (int row = 0; row < startRows; row++)
                    {
                        for (int column = 0; column < 8; column++)
                        {
                            spawnGem(column, true, false);
                        }
                        settleGems(true);
                    }
                    // One more row is built but not pushed, which is why risingColumn is set to 8:
                    // the incoming row is already complete.
                    for (int column = 0; column < 8; column++)
                    {
                        spawnGem(column, true, false);
                    }
                }
                blockRadius = 8;
            }
            else if (difficulty == 3)
            {
                for (int row = 0; row < startRows; row++)
                {
                    for (int side = 0; side < 2; side++)
                    {
                        boolean upper = false;
                        // Start rows alternate between boards, upper first, so each start row puts
                        // 8 cells on each board.
                        if (side % 2 == 0)
                        {
                            upper = true;
                        }
                        for (int column = 0; column < 8; column++)
                        {
                            spawnGem(column, upper, false);
                        }
                        settleGems(upper);
                    }
                }
                blockRadius = 0;
                fillInts(borderCells, -1);
            }
            else
            {
                for (int row = 0; row < startRows; row++)
                {
                    for (int column = 0; column < 8; column++)
                    {
                        spawnGem(column, true, false);
                    }
                    settleGems(true);
                }
                blockRadius = 0;
                fillInts(borderCells, -1);
            }
            if (difficulty == 3 || difficulty == 4)
            {
                fillInts(previewGems, -1);
                int lowerStart = 0;
                if (difficulty == 3)
                {
                    lowerStart = -(riseInterval >> 1);
                }
                matchTimer = lowerStart;
                anchorX = 0;
            }
            riseInterval = levelParam(0);
            if (saveData[4] == 1)
            {
                if (difficulty == 0)
                {
                    // The harder setting shortens the first interval by an amount that shrinks as
                    // the stage grows. Stage 0 takes off 1500, and stage 20 takes off 1500 - 585 =
                    // 915. From stage 52 on, the shifted term exceeds 1500 and the interval grows
                    // instead.
                    riseInterval -= 1500 - (cellParam * 5 * 1500 >> 8);
                }
                else if (difficulty == 4)
                {
                    riseInterval -= 2500 - (cellParam * 5 * 2500 >> 8);
                }
                else if (difficulty == 3)
                {
                    riseInterval -= 3000 - (cellParam * 5 * 3000 >> 8);
                }
            }
            // Precedence gives (startRows * 2) << 3: 16 cells per start row with two boards, 8
            // otherwise.
            elapsedSteps = difficulty == 3 ? startRows * 2 << 3 : startRows << 3;
            dropCount = levelParam(11);
            // a random cell among the starting rows that may get a special item
            int specialCell = (boardRows() - 1 - nextPositiveRandom() % startRows << 3) + nextPositiveRandom() % 8;
            // Types at or above colorCount never appear in this level, so they count as introduced
            // from the start.
            for (int type = hiddenLimit; type < 6; type++)
            {
                visited[type] = true;
            }
            // Each tier check below tests equality, so at most one of them writes specialCell. The
            // exception is a tier above 7 with item 13 available.
            int tier = max(bonusCount4, cursorPath[0] + cursorPath[3] + cursorPath[1] + cursorPath[4]);
            if (tier < 1)
            {
                for (int type = 0; type < hiddenLimit; type++)
                {
                    visited[type] = true;
                }
            }
            if (tier == 1)
            {
                int type = nextPositiveRandom() % hiddenLimit;
                baseTiles[specialCell] = type + 16;
                visited[type] = true;
            }
            if (tier <= 4)
            {
                if (tier == 4)
                {
                    baseTiles[specialCell] = 22;
                    // Boss 5 levels still get the special cell but never the second cell set to
                    // 32.
                    if (gameMode != 2 || stageIndex != 5)
                    {
                        int otherCell;
                        // This redraws until the second cell differs from specialCell. It needs at
                        // least two cells in the start rows, which any nonzero start row count
                        // gives.
                        while ((otherCell = (boardRows() - 1 - nextPositiveRandom() % startRows << 3) + nextPositiveRandom() % 8) == specialCell) {}
                        baseTiles[otherCell] = 32;
                    }
                }
                visited[6] = true;
            }
            if (tier <= 5)
            {
                if (tier == 5)
                {
                    baseTiles[specialCell] = 26;
                }
                visited[10] = true;
            }
            if (tier < 6)
            {
                visited[7] = true;
                visited[8] = true;
            }
            if (tier == 6)
            {
                int type = 7 + nextPositiveRandom() % 2;
                baseTiles[specialCell] = type + 16;
                if (gameMode != 2 || stageIndex != 5)
                {
                    int otherCell;
                    while ((otherCell = (boardRows() - 1 - nextPositiveRandom() % startRows << 3) + nextPositiveRandom() % 8) == specialCell) {}
                    baseTiles[otherCell] = 32;
                }
                visited[type] = true;
            }
            if (tier <= 7)
            {
                if (tier == 7 && difficulty != 1)
                {
                    baseTiles[specialCell] = 25;
                }
                visited[9] = true;
            }
            if (tier > 7 && difficulty != 1 && isBitUnset(13))
            {
                baseTiles[specialCell] = 25;
                visited[9] = true;
            }
            if (saveData[9] != 1)
            {
                visited[11] = true;
            }
            if (difficulty != 5 && difficulty != 6)
            {
                startTransition(levelParam(13), levelParam(14));
            }
        }
        blockState = 3;
        blockSpeed = 0;
        hasSpawned = false;
        blockType = 0;
        chainActive = false;
        blockDir = 0;
        blockCount2 = 0;
        bonusScore = 0;
        displayScore = 0;
        blockSolid = false;
        pendingActivation = -1;
        confirmPending2 = false;
        activateTimer = 0;
        attemptedMoves = 0;
        counter = 0;
        // riseDelay starts equal to the threshold updateLevel compares it with, so rising begins
        // on the first update. A smaller value holds rising back in steps of 15.
        anchorY = gameMode == 2 && cursorHistoryY[3] == 1 ? 15000 : 10000;
        countdown2 = 0;
        flashDuration = -1;
        busy = false;
        soundElapsed = -1;
        bouncing = false;
        shakeFrames = 0;
        clearLines = 0;
        animating3 = false;
        rumbleStrength = 0;
        clearFlash = 0;
        boardShakeOffset = 0;
        inputFocus = false;
        cursorLocked = false;
        matchCount = 0;
        dialogDone = false;
        coinCount2 = 0;
        showPopup(-1, 0, -1);
        bonusTimer5 = 0;
        bonusCount3 = 0;
        gridSolid = false;
        ghostY = 0;
        gridHole = false;
        gridGoal = false;
        freezeTimer = 0;
        // These snapshots are taken only after lives and freeRows have their level values.
        wrapCol = blockState;
        ghostX = blockTimer;
        if (difficulty != 7)
        {
            hintPending = true;
            hintDelay = 0;
            // The hint cell is picked among the occupied cells, counted back from the end of
            // cells. With two boards each board holds half of cellsInPlay. A preset board with no
            // cells gives cellsInPlay 0, and the modulo then throws ArithmeticException.
            int offset = difficulty == 3 ? nextPositiveRandom() % (elapsedSteps >> 1) : nextPositiveRandom() % elapsedSteps;
            focusCol = boardCellCount() - offset - 1;
            if (difficulty == 3)
            {
                // The lower board's hint is counted from the start of cells instead.
                focusRow = nextPositiveRandom() % (elapsedSteps >> 1);
            }
            if (gameMode == 2)
            {
                if (autoPlay)
                {
                    clearMessages();
                    showMessage(21, 0);
                }
                else
                {
                    int kind;
                    if ((kind = mapDirectionToIndex(currentRoom)) == 0)
                    {
                        clearMessages();
                        showMessage(16, 0);
                    }
                    else if (kind == 1)
                    {
                        clearMessages();
                        showMessage(17, 0);
                    }
                    else if (kind == 2)
                    {
                        clearMessages();
                        showMessage(18, 0);
                    }
                    else if (kind == 3)
                    {
                        clearMessages();
                        showMessage(19, 0);
                    }
                    else if (kind == 4)
                    {
                        clearMessages();
                        showMessage(20, 0);
                    }
                }
            }
            else
            {
                clearMessages();
                showMessage(22, 0);
            }
        }
        resetEffects();
        resetAnimations();
        comboTimer2 = 0;
        bonusY = 0;
        cursorMoved = false;
        boolean rises = false;
        if (difficulty != 2 && difficulty != 5)
        {
            rises = true;
        }
        // Automatic rising is off only in modes 2 and 5.
        cursorVisible = rises;
        actionDone = false;
        idleTimer = 0;
        bonusShown = false;
        tapX = 0;
        tapY = 0;
        swapping = false;
        swapTimer = 0;
        swapCell = -1;
        swapDuration = 150;
        sliding = false;
        slideTimer = 0;
        slideCell = -1;
        boardTouchActive = false;
        boardTouchMoved = false;
    }

    /**
     * Advances the level by a fixed 15 time units per call: rising rows, activations, clears and
     * bounces.
     */
    private static void updateLevel(int frameTime)
    {
        switch (difficulty)
        {
            case 6:
                // 120000 at 15 per call lasts 8000 calls.
                if ((remainingTime -= 15) <= 0)
                {
                    finishTurn(true);
                }
                // the timed mode also runs the normal rising logic
            case 0:
            case 5:
                if (anchorY < (gameMode == 2 && cursorHistoryY[3] == 1 ? 15000 : 10000))
                {
                    anchorY += 15;
                }
                else
                {
                    actionDone = false;
                    blockDir += 15;
                }
                // Column c of the incoming row appears once riseTimer passes (c + 1)/9 of the
                // interval, so all 8 columns are in before the push at the full interval. With
                // riseInterval 9000 they arrive after 1000, 2000, up to 8000. At most one column
                // is added per call.
                if (blockRadius < 8 && blockDir > (blockRadius + 1) * riseInterval / 9)
                {
                    if (animTick2 > 1)
                    {
                        spawnGem(blockRadius, true, false);
                        blockRadius++;
                    }
                    else
                    {
                        // The last remaining row's cells are added with the final flag set.
                        spawnGem(blockRadius, true, true);
                        blockRadius++;
                    }
                }
                // A push waits while a clear or activation runs. riseTimer keeps counting, so the
                // push happens on the first call after they end.
                if (!hasSpawned && !confirmPending2 && blockDir >= riseInterval)
                {
                    if (animTick2 > 1)
                    {
                        // A failed push ends the level. It counts as a win only in mode 5.
                        if (!settleGems(true))
                        {
                            boolean won = false;
                            if (difficulty == 5)
                            {
                                won = true;
                            }
                            finishTurn(won);
                        }
                        else
                        {
                            int minInterval = levelParam(2);
                            if (saveData[4] == 1 && difficulty == 0)
                            {
                                minInterval -= 1500 - (cellParam * 5 * 1500 >> 8);
                            }
                            // The interval shrinks by a full step only while it is above the
                            // minimum, so it can end up to one step below it. For example, 5200
                            // with minimum 5000 and step 500 becomes 4700 and then stays there.
                            if (riseInterval > minInterval)
                            {
                                int step = levelParam(1);
                                riseInterval -= step;
                            }
                            refreshHighlight();
                        }
                    }
                    else
                    {
                        // With one row left, the level is won instead of pushing another row.
                        finishTurn(true);
                    }
                    blockDir = 0;
                    blockRadius = 0;
                }
                break;
            case 3:
                if (anchorY < (gameMode == 2 && cursorHistoryY[3] == 1 ? 15000 : 10000))
                {
                    anchorY += 15;
                }
                else
                {
                    actionDone = false;
                    matchTimer += 15;
                    blockDir += 15;
                }
                if (blockRadius < 8 && blockDir > (blockRadius + 1) * riseInterval / 9)
                {
                    if (animTick2 > 1)
                    {
                        spawnGem(blockRadius, true, false);
                        blockRadius++;
                    }
                    else
                    {
                        spawnGem(blockRadius, true, true);
                        blockRadius++;
                    }
                }
                // The lower board fills only while rows remain. It shares riseInterval, so a push
                // on either board shortens the pace of both.
                if (anchorX < 8 && matchTimer > (anchorX + 1) * riseInterval / 9 && animTick2 > 1)
                {
                    spawnGem(anchorX, false, false);
                    anchorX++;
                }
                if (!hasSpawned && !confirmPending2 && blockDir >= riseInterval)
                {
                    if (animTick2 > 1)
                    {
                        if (!settleGems(true))
                        {
                            finishTurn(false);
                        }
                        else
                        {
                            int minInterval = levelParam(2);
                            if (saveData[4] == 1)
                            {
                                minInterval -= 3000 - (cellParam * 5 * 3000 >> 8);
                            }
                            if (riseInterval > minInterval)
                            {
                                int step = levelParam(1);
                                riseInterval -= step;
                            }
                            refreshHighlight();
                        }
                    }
                    else
                    {
                        finishTurn(true);
                    }
                    blockDir = 0;
                    blockRadius = 0;
                }
                if (!hasSpawned && !confirmPending2 && matchTimer >= riseInterval)
                {
                    if (animTick2 > 1)
                    {
                        if (!settleGems(false))
                        {
                            finishTurn(false);
                        }
                        else
                        {
                            int minInterval = levelParam(2);
                            if (saveData[4] == 1)
                            {
                                minInterval -= 3000 - (cellParam * 5 * 3000 >> 8);
                            }
                            if (riseInterval > minInterval)
                            {
                                int step = levelParam(1);
                                riseInterval -= step;
                            }
                            refreshHighlight();
                        }
                    }
                    else
                    {
                        finishTurn(true);
                    }
                    matchTimer = 0;
                    anchorX = 0;
                }
                if (animating3)
                {
                    if ((rumbleStrength += 15) >= 150)
                    {
                        animating3 = false;
                        clearFlash = 0;
                        break;
                    }
                    // This is the same curve as the upper bounce but negated, so the lower board
                    // moves the other way. The break above leaves the switch once the bounce ends.
                    clearFlash = -(27 - (110592 * rumbleStrength / 150 >> 12));
                }
                break;
            case 4:
                if (anchorY < (gameMode == 2 && cursorHistoryY[3] == 1 ? 15000 : 10000))
                {
                    anchorY += 15;
                }
                else
                {
                    actionDone = false;
                    blockDir += 15;
                    // lowerDelay holds back only the lower board's timer, counting down to zero
                    // first.
                    if (countdown2 > 0)
                    {
                        countdown2 -= 15;
                    }
                    else
                    {
                        countdown2 = 0;
                        matchTimer += 15;
                    }
                }
                if (blockRadius < 8 && blockDir > (blockRadius + 1) * riseInterval / 9)
                {
                    if (animTick2 > 1)
                    {
                        spawnGem(blockRadius, true, false);
                        blockRadius++;
                    }
                    else
                    {
                        spawnGem(blockRadius, true, true);
                        blockRadius++;
                    }
                }
                // Here the lower board runs at twice the interval, with columns at (c + 1)/9 of 2
                // × riseInterval.
                if (anchorX < 8 && matchTimer > (anchorX + 1) * (riseInterval << 1) / 9 && animTick2 > 1)
                {
                    spawnGem(anchorX, false, false);
                    anchorX++;
                }
                if (!hasSpawned && !confirmPending2 && blockDir >= riseInterval)
                {
                    if (animTick2 > 1)
                    {
                        if (!settleGems(true))
                        {
                            boolean won = false;
                            if (difficulty == 5)
                            {
                                won = true;
                            }
                            finishTurn(won);
                        }
                        else
                        {
                            int minInterval = levelParam(2);
                            if (saveData[4] == 1)
                            {
                                minInterval -= 2500 - (cellParam * 5 * 2500 >> 8);
                            }
                            if (riseInterval > minInterval)
                            {
                                int step = levelParam(1);
                                riseInterval -= step;
                            }
                            refreshHighlight();
                        }
                    }
                    else
                    {
                        finishTurn(true);
                    }
                    blockDir = 0;
                    blockRadius = 0;
                }
                if (!hasSpawned && !confirmPending2 && matchTimer >= riseInterval << 1)
                {
                    if (animTick2 > 1)
                    {
                        // After a lower push every cell is unlocked and settled. A clear then
                        // starts at 75, so matches made by the push are removed on the next call.
                        if (settleGems(false))
                        {
                            blockType = 0;
                            for (int cell = 0; cell < boardCellCount(); cell++)
                            {
                                clearMarked(cell);
                                clearHighlighted(cell);
                            }
                            hasSpawned = true;
                            blockSpeed = 75;
                        }
                        else
                        {
                            finishTurn(false);
                        }
                    }
                    else
                    {
                        finishTurn(true);
                    }
                    matchTimer = 0;
                    anchorX = 0;
                }
                break;
            default:
                break;
        }
        // A pending activation starts first. The 350 activation wait runs next, and a clear
        // advances only when neither is active.
        if (pendingActivation > -1)
        {
            shuffleBoard(pendingActivation);
            pendingActivation = -1;
            confirmPending2 = true;
        }
        else if (confirmPending2)
        {
            if ((activateTimer += 15) >= 350)
            {
                confirmPending2 = false;
                activateTimer = 0;
                // Mode 1 resolves right after the wait whether or not matches exist. Other modes
                // clear only when hasMatches() finds some.
                if (difficulty == 1)
                {
                    hasSpawned = true;
                    dialogDone = true;
                    applyGravity();
                }
                else if (hasMatches())
                {
                    hasSpawned = true;
                    chainActive = true;
                    // Starting at 75 lets the marked-cell removal run on the very next call.
                    blockSpeed = 75;
                }
            }
        }
        else if (hasSpawned)
        {
            // Marked cells are removed once, when clearTimer reaches 75, and resolveBoard follows
            // from 150. Because of the else, removal and resolve never happen in the same call.
            if ((blockSpeed += 15) >= 75 && busy)
            {
                for (int cell = boardCellCount() - 1; cell >= 0; cell--)
                {
                    if (isMarked(cell))
                    {
                        baseTiles[cell] = -1;
                    }
                }
                busy = false;
            }
            else if (blockSpeed >= 150)
            {
                applyGravity();
            }
        }
        // The fade timer stops at 150.
        if ((blockCount2 += 15) > 150)
        {
            blockCount2 = 150;
        }
        if (bouncing)
        {
            if ((shakeFrames += 15) >= 150)
            {
                bouncing = false;
                clearLines = 0;
            }
            else
            {
                // 110592 is 27 << 12, so the offset falls linearly from 27 to 0 over 150 time
                // units in 12-bit fixed point. At bounceTimer 75 it is 27 - 13 = 14.
                clearLines = 27 - (110592 * shakeFrames / 150 >> 12);
            }
        }
        boolean inDanger = false;
        // Danger is checked in every mode except 2, 3, 4 and 5.
        if (difficulty != 2 && difficulty != 3 && difficulty != 4 && difficulty != 5)
        {
            for (int column = 0; column < 8; column++)
            {
                if (dangerIndex(column) > -1)
                {
                    inDanger = true;
                    break;
                }
            }
        }
        // Boss 5 levels never raise the warning. This method only sets it, and initLevel clears
        // it.
        if (inDanger && (gameMode != 2 || stageIndex != 5))
        {
            cursorMoved = true;
        }
    }

    // Marks every plain group of three or more after a shuffle; true when one was found, so the
    // clear can start.
    private static boolean hasMatches()
    {
        boolean found = false;
        for (int cell = 0; cell < boardCellCount(); cell++)
        {
            int value = getCell(cell);
            if (value > -1 && value < 6 && !isMarked(cell) && !isHighlighted(cell))
            {
                // Highlighting measures the group; only groups of three or more get marked.
                blockType = 0;
                floodFill(cell, value, false);
                if (blockType >= 3)
                {
                    floodFill(cell, value, true);
                    found = true;
                }
            }
        }
        blockType = 0;
        for (int cell = 0; cell < boardCellCount(); cell++)
        {
            clearHighlighted(cell);
        }
        return found;
    }

    // the top filled row of a column when it lies in the two rows next to overflowing, else -1
    private static int dangerIndex(int column)
    {
        int row = firstFilledRow(column);
        if (row < 2)
        {
            return row;
        }
        return -1;
    }

    // Frees every running effect entity (type 3) of the entity pool.
    private static void resetEffects()
    {
        for (int entry = 0; entry < entityTable.length; entry += 12)
        {
            if ((entityTable[entry] & 0xFF) == 3)
            {
                entityTable[entry] = 0;
            }
        }
    }

    // Puts the board at rest: no shake offset and no cursor scroll under way.
    private static void resetAnimations()
    {
        shakePower = 0;
        shakeX = 0;
        shakeY = 0;
        bonusTimer5 = 0;
        bonusCount3 = 0;
        gridSolid = false;
    }
}
