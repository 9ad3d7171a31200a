import java.io.ByteArrayOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;

/**
  * A GameCanvas (and an active Thread because of that) that represents the game screen.
  */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener
{
    /*********************
    *   STATIC FIELDS    *
    *********************/

    private static int[] layoutOffsets;
    private static int cursorX;
    private static int cursorY;
    private static byte[] idatChunkType = "IDAT".getBytes();
    private static byte[] imageData = new byte[173489];
    private static int volume = 100;
    private static int level;
    private static int difficulty;
    private static int counter;
    private static byte[] options;
    private static boolean sfxMuted;
    private static byte fontSize;
    private static String[] labels = new String[265];
    private static ByteArrayOutputStream outputBuffer;
    private static boolean gridVisible;
    private static boolean hasCascade;
    private static int gridRows;
    private static int cursorTimer;
    private static int time;
    private static int linesThisTurn;
    private static boolean autoPlay;
    private static int savedCursor;
    private static int gridCell;
    private static boolean hasMoved;
    private static boolean fastDrop;
    private static int followCursorX;
    private static int followCursorY;
    private static String statusText;
    private static int[] buttonPositions;
    private static int gameMode;
    private static int stage;
    private static int playMode;
    private static int[] rowOffsets;
    private static int[] levelParams;
    private static byte[] presetBoards;
    private static int valueTextWidth;
    private static int totalTextWidth;
    private static int countTextWidth;
    private static int targetTextWidth;
    private static int goalTextWidth;
    private static int labelWidth;
    private static int messageTextWidth;
    /**
     * -1 marks an empty cell; cells are stored in rows of 8.
     */
    private static int[] cells;
    private static int[] bonusCells;
    private static int[] pendingCells;
    private static int[] lowerPendingCells;
    private static int chainCount;
    private static int lives;
    private static int freeRows;
    private static int clearTimer;
    private static boolean clearing;
    private static boolean chainClear;
    private static int riseTimer;
    private static int fadeTimer;
    private static int hintTimer;
    private static int displayValue;
    private static int comboCount;
    private static boolean comboActive;
    private static int risingColumn;
    private static int rowsRemaining;
    private static int pendingActivation;
    private static boolean activating;
    private static int activateTimer;
    private static int timeLeft;
    private static int cellsInPlay;
    private static int selectedCell;
    private static boolean bouncing;
    private static int bounceTimer;
    private static int bounceOffset;
    private static boolean lowerBouncing;
    private static int lowerBounceTimer;
    private static int lowerBounceOffset;
    private static int shakeOffset;
    private static boolean hintShown;
    private static boolean dangerWarning;
    private static boolean autoRise;
    private static int messageValue;
    private static boolean dropping;
    private static boolean swapping;
    private static int swapTimer;
    private static int swapCell;
    private static int swapDuration;
    private static boolean sliding;
    private static int slideTimer;
    private static int slideCell;
    private static boolean bonusCollected;
    private static int levelParamBase;
    private static int riseInterval;
    private static int colorCount;
    private static int levelGoal;
    private static boolean[] typeIntroduced;
    private static int collected;
    private static int bonusPoints;
    private static int lowerRiseTimer;
    private static int lowerColumn;
    private static int riseDelay;
    private static int lowerDelay;
    private static boolean removeMarked;
    private static int hoverCell;
    private static boolean dragging;
    private static int dragDistance;
    private static boolean finished;
    private static boolean starting;
    private static int fallTimer;
    private static byte[] stageTargets;
    private static int tapX;
    private static int tapY;
    private static boolean touchActive;
    private static boolean touchMoved;
    private static boolean resultShown;
    private static boolean levelFailed;
    private static int endTimer;
    private static boolean bossLevel;
    private static boolean levelWon;
    private static int powerTimer;
    private static int powerCell;
    private static boolean powerActive;
    private static boolean freezeActive;
    private static boolean shieldActive;
    private static int startLives;
    private static int startFreeRows;
    private static int powerCount;
    private static int freezeTimer;
    private static int effectTimer;
    private static int[] modeGoals;
    private static int currentChapter;
    private static int[] progress;
    private static int[] upgrades;
    private static int experience;
    private static int targetValue;
    private static int rowsUsed;
    private static int bestValue;
    private static int tutorialStep;
    private static int hintDelay;
    private static boolean hintPending;
    private static int hintCell;
    private static int lowerHintCell;
    private static int bossIndex;
    private static boolean bossHit;
    private static boolean bossDown;
    private static int bossPhase;
    private static int bossTarget;
    private static int bossTimer;
    private static int bossDamage;
    private static int bossHealth;
    private static int bossMoveTimer;
    private static int bossDirection;
    private static int bossX;
    private static int bossY;
    private static int bossFrame;
    private static boolean bossAttacking;
    private static boolean bossDefeated;
    private static int panelType;

    /*********************
    *      METHODS       *
    *********************/

    // returns the size of a screen element packed as (width << 16 | height)
    private static int elementSize(int element)
    {
        // labelWidth is refreshed on every call, because several cases add it to their text width.
        labelWidth = stringWidth(0, labels[203]);
        switch (element)
        {
            case 1:
                // + binds tighter than <<, so this packs (text width + labelWidth) << 16 | height.
                // The text width alone is cached in valueTextWidth.
                return (valueTextWidth = stringWidth(0, formatValue(displayValue))) + labelWidth << 16 | fontHeight(0);
            case 2:
                return (totalTextWidth = stringWidth(0, fillTemplate(labels[202], new StringBuffer().append(computeTotal()).toString(), 1))) << 16 | fontHeight(0);
            case 3:
                return (countTextWidth = stringWidth(0, new StringBuffer().append(collected).toString())) + labelWidth << 16 | fontHeight(0);
            case 5:
                return stringWidth(0, new StringBuffer().append(rowsRemaining).toString()) << 16 | fontHeight(0);
            case 6:
                return (targetTextWidth = stringWidth(0, new StringBuffer().append(stageTargets[stage]).toString())) << 16 | fontHeight(0);
            case 7:
                return stringWidth(0, new StringBuffer().append(rowCount() - rowsUsed).toString()) << 16 | fontHeight(0);
            case 8:
                return stringWidth(0, formatCount(targetValue)) << 16 | fontHeight(0);
            case 9:
                return stringWidth(0, formatValue(bestValue)) << 16 | fontHeight(0);
            case 10:
                return stringWidth(0, new StringBuffer().append(stage + 1).toString()) << 16 | fontHeight(0);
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
                return (messageTextWidth = stringWidth(0, fillTemplate(labels[195], formatWithLabel(messageValue, labels[198]), 1))) + labelWidth << 16 | fontHeight(0);
            case 18:
                return (goalTextWidth = stringWidth(5, formatValue(modeGoals[gameMode]))) << 16 | fontHeight(5);
            case 20:
                {
                    int image = -1;
                    // Panel types 9 to 13 map to an image and type 12 uses image 824. Any other
                    // type gives size 0.
                    if (panelType >= 9)
                    {
                        if (panelType == 9)
                        {
                            image = 9;
                        }
                        else if (panelType == 10)
                        {
                            image = 15;
                        }
                        else if (panelType == 11)
                        {
                            image = 19;
                        }
                        else
                        {
                            if (panelType == 12)
                            {
                                return imageWidth(824) << 16 | imageHeight(824);
                            }
                            if (panelType == 13)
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
        return levelParams[levelParamBase + index];
    }

    private static void initLevel()
    {
        levelWon = false;
        resultShown = false;
        // Every cell starts empty (-1) before preset or generated rows are written.
        fillInts(cells, -1);
        fillFlags(typeIntroduced, false);
        messageValue = 0;
        bonusCollected = false;
        boolean isBoss = false;
        if (playMode == 2 && bossIndex > 0)
        {
            isBoss = true;
        }
        bossLevel = isBoss;
        if (playMode == 2 && bossIndex == 5)
        {
            fillInts(bonusCells, -1);
            bossHit = false;
            bossDown = false;
            bossPhase = 0;
            bossTarget = -1;
            bossTimer = 0;
            bossHealth = 500;
            bossDamage = 0;
            bossMoveTimer = 0;
            bossDirection = 1;
            bossX = 0;
            bossY = 0;
            bossFrame = 0;
            bossAttacking = false;
            bossDefeated = false;
        }
        if (bossLevel)
        {
            // Parameters sit in blocks of 15 per level. Boss levels start at block 82, so
            // bossIndex 1 reads from entry 1230.
            levelParamBase = (82 + bossIndex - 1) * 15;
        }
        else
        {
            // Each mode reads its own block offset by stage: mode 0 from block 0, mode 3 from 20,
            // mode 1 from 40, mode 5 from 60, mode 6 from 61, mode 4 from 62.
            switch (gameMode)
            {
                case 0:
                    levelParamBase = stage * 15;
                    break;
                case 1:
                    levelParamBase = (40 + stage) * 15;
                    break;
                case 2:
                    for (int i = 0; i < cellCount(); i++)
                    {
                        // Each stage's preset is a cellCount()-long slice of presetBoards. Bytes
                        // are copied signed, so -1 stays an empty cell.
                        cells[i] = presetBoards[stage * cellCount() + i];
                    }
                    // Preset boards have no parameter block, so levelParam returns -1 for every
                    // index in this mode.
                    levelParamBase = -1;
                    cellsInPlay = 0;
                    for (int i = 0; i < cellCount(); i++)
                    {
                        if (cells[i] > -1)
                        {
                            cellsInPlay++;
                        }
                    }
                    risingColumn = 0;
                    rowsRemaining = 0;
                    riseInterval = 0;
                    levelGoal = 0;
                    freeRows = 4;
                    setGoal(5, stageTargets[stage]);
                    break;
                case 3:
                    levelParamBase = (20 + stage) * 15;
                    break;
                case 4:
                    levelParamBase = (62 + stage) * 15;
                    break;
                case 5:
                    levelParamBase = (60 + stage) * 15;
                    break;
                case 6:
                    levelParamBase = (61 + stage) * 15;
                    timeLeft = 120000;
                    break;
                default:
                    break;
            }
        }
        levelFailed = false;
        if (gameMode != 2)
        {
            int startRows = levelParam(10);
            freeRows = rowCount() - startRows;
            // Modes 5 and 6 get Integer.MAX_VALUE, so the rowsRemaining > 1 checks in updateLevel
            // never end these levels by row count.
            rowsRemaining = gameMode != 5 && gameMode != 6 ? levelParam(12) : Integer.MAX_VALUE;
            colorCount = levelParam(3);
            if (gameMode == 1)
            {
                // Generation restarts from an empty board until boardReady() accepts it. The loop
                // has no retry limit.
                while (!boardReady())
                {
                    fillInts(cells, -1);
                    for (int row = 0; row < startRows; row++)
                    {
                        for (int column = 0; column < 8; column++)
                        {
                            addCell(column, true, false);
                        }
                        pushRow(true);
                    }
                    // One more row is built but not pushed, which is why risingColumn is set to 8:
                    // the incoming row is already complete.
                    for (int column = 0; column < 8; column++)
                    {
                        addCell(column, true, false);
                    }
                }
                risingColumn = 8;
            }
            else if (gameMode == 3)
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
                            addCell(column, upper, false);
                        }
                        pushRow(upper);
                    }
                }
                risingColumn = 0;
                fillInts(pendingCells, -1);
            }
            else
            {
                for (int row = 0; row < startRows; row++)
                {
                    for (int column = 0; column < 8; column++)
                    {
                        addCell(column, true, false);
                    }
                    pushRow(true);
                }
                risingColumn = 0;
                fillInts(pendingCells, -1);
            }
            if (gameMode == 3 || gameMode == 4)
            {
                fillInts(lowerPendingCells, -1);
                int lowerStart = 0;
                if (gameMode == 3)
                {
                    lowerStart = -(riseInterval >> 1);
                }
                lowerRiseTimer = lowerStart;
                lowerColumn = 0;
            }
            riseInterval = levelParam(0);
            if (options[4] == 1)
            {
                if (gameMode == 0)
                {
                    // The harder setting shortens the first interval by an amount that shrinks as
                    // the stage grows. Stage 0 takes off 1500, and stage 20 takes off 1500 - 585 =
                    // 915. From stage 52 on, the shifted term exceeds 1500 and the interval grows
                    // instead.
                    riseInterval -= 1500 - (stage * 5 * 1500 >> 8);
                }
                else if (gameMode == 4)
                {
                    riseInterval -= 2500 - (stage * 5 * 2500 >> 8);
                }
                else if (gameMode == 3)
                {
                    riseInterval -= 3000 - (stage * 5 * 3000 >> 8);
                }
            }
            // Precedence gives (startRows * 2) << 3: 16 cells per start row with two boards, 8
            // otherwise.
            cellsInPlay = gameMode == 3 ? startRows * 2 << 3 : startRows << 3;
            levelGoal = levelParam(11);
            // a random cell among the starting rows that may get a special item
            int specialCell = (rowCount() - 1 - nextRandom() % startRows << 3) + nextRandom() % 8;
            // Types at or above colorCount never appear in this level, so they count as introduced
            // from the start.
            for (int type = colorCount; type < 6; type++)
            {
                typeIntroduced[type] = true;
            }
            // Each tier check below tests equality, so at most one of them writes specialCell. The
            // exception is a tier above 7 with item 13 available.
            int tier = tierFor(experience, progress[0] + progress[3] + progress[1] + progress[4]);
            if (tier < 1)
            {
                for (int type = 0; type < colorCount; type++)
                {
                    typeIntroduced[type] = true;
                }
            }
            if (tier == 1)
            {
                int type = nextRandom() % colorCount;
                cells[specialCell] = type + 16;
                typeIntroduced[type] = true;
            }
            if (tier <= 4)
            {
                if (tier == 4)
                {
                    cells[specialCell] = 22;
                    // Boss 5 levels still get the special cell but never the second cell set to
                    // 32.
                    if (playMode != 2 || bossIndex != 5)
                    {
                        int otherCell;
                        // This redraws until the second cell differs from specialCell. It needs at
                        // least two cells in the start rows, which any nonzero start row count
                        // gives.
                        while ((otherCell = (rowCount() - 1 - nextRandom() % startRows << 3) + nextRandom() % 8) == specialCell) {}
                        cells[otherCell] = 32;
                    }
                }
                typeIntroduced[6] = true;
            }
            if (tier <= 5)
            {
                if (tier == 5)
                {
                    cells[specialCell] = 26;
                }
                typeIntroduced[10] = true;
            }
            if (tier < 6)
            {
                typeIntroduced[7] = true;
                typeIntroduced[8] = true;
            }
            if (tier == 6)
            {
                int type = 7 + nextRandom() % 2;
                cells[specialCell] = type + 16;
                if (playMode != 2 || bossIndex != 5)
                {
                    int otherCell;
                    while ((otherCell = (rowCount() - 1 - nextRandom() % startRows << 3) + nextRandom() % 8) == specialCell) {}
                    cells[otherCell] = 32;
                }
                typeIntroduced[type] = true;
            }
            if (tier <= 7)
            {
                if (tier == 7 && gameMode != 1)
                {
                    cells[specialCell] = 25;
                }
                typeIntroduced[9] = true;
            }
            if (tier > 7 && gameMode != 1 && isAvailable(13))
            {
                cells[specialCell] = 25;
                typeIntroduced[9] = true;
            }
            if (options[9] != 1)
            {
                typeIntroduced[11] = true;
            }
            if (gameMode != 5 && gameMode != 6)
            {
                setGoal(levelParam(13), levelParam(14));
            }
        }
        lives = 3;
        clearTimer = 0;
        clearing = false;
        chainCount = 0;
        chainClear = false;
        riseTimer = 0;
        fadeTimer = 0;
        hintTimer = 0;
        comboCount = 0;
        comboActive = false;
        pendingActivation = -1;
        activating = false;
        activateTimer = 0;
        bonusPoints = 0;
        collected = 0;
        // riseDelay starts equal to the threshold updateLevel compares it with, so rising begins
        // on the first update. A smaller value holds rising back in steps of 15.
        riseDelay = playMode == 2 && upgrades[3] == 1 ? 15000 : 10000;
        lowerDelay = 0;
        selectedCell = -1;
        removeMarked = false;
        hoverCell = -1;
        bouncing = false;
        bounceTimer = 0;
        bounceOffset = 0;
        lowerBouncing = false;
        lowerBounceTimer = 0;
        lowerBounceOffset = 0;
        shakeOffset = 0;
        dragging = false;
        hintShown = false;
        dragDistance = 0;
        finished = false;
        effectTimer = 0;
        setSelection(-1, 0, -1);
        powerTimer = 0;
        powerCell = 0;
        powerActive = false;
        powerCount = 0;
        freezeActive = false;
        shieldActive = false;
        freezeTimer = 0;
        // These snapshots are taken only after lives and freeRows have their level values.
        startLives = lives;
        startFreeRows = freeRows;
        if (gameMode != 7)
        {
            hintPending = true;
            hintDelay = 0;
            // The hint cell is picked among the occupied cells, counted back from the end of
            // cells. With two boards each board holds half of cellsInPlay. A preset board with no
            // cells gives cellsInPlay 0, and the modulo then throws ArithmeticException.
            int offset = gameMode == 3 ? nextRandom() % (cellsInPlay >> 1) : nextRandom() % cellsInPlay;
            hintCell = cellCount() - offset - 1;
            if (gameMode == 3)
            {
                // The lower board's hint is counted from the start of cells instead.
                lowerHintCell = nextRandom() % (cellsInPlay >> 1);
            }
            if (playMode == 2)
            {
                if (bossLevel)
                {
                    clearMessages();
                    showMessage(21, 0);
                }
                else
                {
                    int kind;
                    if ((kind = stageKind(currentChapter)) == 0)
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
        tutorialStep = 0;
        endTimer = 0;
        dangerWarning = false;
        boolean rises = false;
        if (gameMode != 2 && gameMode != 5)
        {
            rises = true;
        }
        // Automatic rising is off only in modes 2 and 5.
        autoRise = rises;
        starting = false;
        fallTimer = 0;
        dropping = false;
        tapX = 0;
        tapY = 0;
        swapping = false;
        swapTimer = 0;
        swapCell = -1;
        swapDuration = 150;
        sliding = false;
        slideTimer = 0;
        slideCell = -1;
        touchActive = false;
        touchMoved = false;
    }

    /**
     * Advances the level by a fixed 15 time units per call: rising rows, activations, clears and
     * bounces.
     */
    private static void updateLevel(int frameTime)
    {
        switch (gameMode)
        {
            case 6:
                // 120000 at 15 per call lasts 8000 calls.
                if ((timeLeft -= 15) <= 0)
                {
                    endLevel(true);
                }
                // the timed mode also runs the normal rising logic
            case 0:
            case 5:
                if (riseDelay < (playMode == 2 && upgrades[3] == 1 ? 15000 : 10000))
                {
                    riseDelay += 15;
                }
                else
                {
                    starting = false;
                    riseTimer += 15;
                }
                // Column c of the incoming row appears once riseTimer passes (c + 1)/9 of the
                // interval, so all 8 columns are in before the push at the full interval. With
                // riseInterval 9000 they arrive after 1000, 2000, up to 8000. At most one column
                // is added per call.
                if (risingColumn < 8 && riseTimer > (risingColumn + 1) * riseInterval / 9)
                {
                    if (rowsRemaining > 1)
                    {
                        addCell(risingColumn, true, false);
                        risingColumn++;
                    }
                    else
                    {
                        // The last remaining row's cells are added with the final flag set.
                        addCell(risingColumn, true, true);
                        risingColumn++;
                    }
                }
                // A push waits while a clear or activation runs. riseTimer keeps counting, so the
                // push happens on the first call after they end.
                if (!clearing && !activating && riseTimer >= riseInterval)
                {
                    if (rowsRemaining > 1)
                    {
                        // A failed push ends the level. It counts as a win only in mode 5.
                        if (!pushRow(true))
                        {
                            boolean won = false;
                            if (gameMode == 5)
                            {
                                won = true;
                            }
                            endLevel(won);
                        }
                        else
                        {
                            int minInterval = levelParam(2);
                            if (options[4] == 1 && gameMode == 0)
                            {
                                minInterval -= 1500 - (stage * 5 * 1500 >> 8);
                            }
                            // The interval shrinks by a full step only while it is above the
                            // minimum, so it can end up to one step below it. For example, 5200
                            // with minimum 5000 and step 500 becomes 4700 and then stays there.
                            if (riseInterval > minInterval)
                            {
                                int step = levelParam(1);
                                riseInterval -= step;
                            }
                            afterRowAdded();
                        }
                    }
                    else
                    {
                        // With one row left, the level is won instead of pushing another row.
                        endLevel(true);
                    }
                    riseTimer = 0;
                    risingColumn = 0;
                }
                break;
            case 3:
                if (riseDelay < (playMode == 2 && upgrades[3] == 1 ? 15000 : 10000))
                {
                    riseDelay += 15;
                }
                else
                {
                    starting = false;
                    lowerRiseTimer += 15;
                    riseTimer += 15;
                }
                if (risingColumn < 8 && riseTimer > (risingColumn + 1) * riseInterval / 9)
                {
                    if (rowsRemaining > 1)
                    {
                        addCell(risingColumn, true, false);
                        risingColumn++;
                    }
                    else
                    {
                        addCell(risingColumn, true, true);
                        risingColumn++;
                    }
                }
                // The lower board fills only while rows remain. It shares riseInterval, so a push
                // on either board shortens the pace of both.
                if (lowerColumn < 8 && lowerRiseTimer > (lowerColumn + 1) * riseInterval / 9 && rowsRemaining > 1)
                {
                    addCell(lowerColumn, false, false);
                    lowerColumn++;
                }
                if (!clearing && !activating && riseTimer >= riseInterval)
                {
                    if (rowsRemaining > 1)
                    {
                        if (!pushRow(true))
                        {
                            endLevel(false);
                        }
                        else
                        {
                            int minInterval = levelParam(2);
                            if (options[4] == 1)
                            {
                                minInterval -= 3000 - (stage * 5 * 3000 >> 8);
                            }
                            if (riseInterval > minInterval)
                            {
                                int step = levelParam(1);
                                riseInterval -= step;
                            }
                            afterRowAdded();
                        }
                    }
                    else
                    {
                        endLevel(true);
                    }
                    riseTimer = 0;
                    risingColumn = 0;
                }
                if (!clearing && !activating && lowerRiseTimer >= riseInterval)
                {
                    if (rowsRemaining > 1)
                    {
                        if (!pushRow(false))
                        {
                            endLevel(false);
                        }
                        else
                        {
                            int minInterval = levelParam(2);
                            if (options[4] == 1)
                            {
                                minInterval -= 3000 - (stage * 5 * 3000 >> 8);
                            }
                            if (riseInterval > minInterval)
                            {
                                int step = levelParam(1);
                                riseInterval -= step;
                            }
                            afterRowAdded();
                        }
                    }
                    else
                    {
                        endLevel(true);
                    }
                    lowerRiseTimer = 0;
                    lowerColumn = 0;
                }
                if (lowerBouncing)
                {
                    if ((lowerBounceTimer += 15) >= 150)
                    {
                        lowerBouncing = false;
                        lowerBounceOffset = 0;
                        break;
                    }
                    // This is the same curve as the upper bounce but negated, so the lower board
                    // moves the other way. The break above leaves the switch once the bounce ends.
                    lowerBounceOffset = -(27 - (110592 * lowerBounceTimer / 150 >> 12));
                }
                break;
            case 4:
                if (riseDelay < (playMode == 2 && upgrades[3] == 1 ? 15000 : 10000))
                {
                    riseDelay += 15;
                }
                else
                {
                    starting = false;
                    riseTimer += 15;
                    // lowerDelay holds back only the lower board's timer, counting down to zero
                    // first.
                    if (lowerDelay > 0)
                    {
                        lowerDelay -= 15;
                    }
                    else
                    {
                        lowerDelay = 0;
                        lowerRiseTimer += 15;
                    }
                }
                if (risingColumn < 8 && riseTimer > (risingColumn + 1) * riseInterval / 9)
                {
                    if (rowsRemaining > 1)
                    {
                        addCell(risingColumn, true, false);
                        risingColumn++;
                    }
                    else
                    {
                        addCell(risingColumn, true, true);
                        risingColumn++;
                    }
                }
                // Here the lower board runs at twice the interval, with columns at (c + 1)/9 of 2
                // × riseInterval.
                if (lowerColumn < 8 && lowerRiseTimer > (lowerColumn + 1) * (riseInterval << 1) / 9 && rowsRemaining > 1)
                {
                    addCell(lowerColumn, false, false);
                    lowerColumn++;
                }
                if (!clearing && !activating && riseTimer >= riseInterval)
                {
                    if (rowsRemaining > 1)
                    {
                        if (!pushRow(true))
                        {
                            boolean won = false;
                            if (gameMode == 5)
                            {
                                won = true;
                            }
                            endLevel(won);
                        }
                        else
                        {
                            int minInterval = levelParam(2);
                            if (options[4] == 1)
                            {
                                minInterval -= 2500 - (stage * 5 * 2500 >> 8);
                            }
                            if (riseInterval > minInterval)
                            {
                                int step = levelParam(1);
                                riseInterval -= step;
                            }
                            afterRowAdded();
                        }
                    }
                    else
                    {
                        endLevel(true);
                    }
                    riseTimer = 0;
                    risingColumn = 0;
                }
                if (!clearing && !activating && lowerRiseTimer >= riseInterval << 1)
                {
                    if (rowsRemaining > 1)
                    {
                        // After a lower push every cell is unlocked and settled. A clear then
                        // starts at 75, so matches made by the push are removed on the next call.
                        if (pushRow(false))
                        {
                            chainCount = 0;
                            for (int cell = 0; cell < cellCount(); cell++)
                            {
                                unlockCell(cell);
                                settleCell(cell);
                            }
                            clearing = true;
                            clearTimer = 75;
                        }
                        else
                        {
                            endLevel(false);
                        }
                    }
                    else
                    {
                        endLevel(true);
                    }
                    lowerRiseTimer = 0;
                    lowerColumn = 0;
                }
                break;
            default:
                break;
        }
        // A pending activation starts first. The 350 activation wait runs next, and a clear
        // advances only when neither is active.
        if (pendingActivation > -1)
        {
            activateCell(pendingActivation);
            pendingActivation = -1;
            activating = true;
        }
        else if (activating)
        {
            if ((activateTimer += 15) >= 350)
            {
                activating = false;
                activateTimer = 0;
                // Mode 1 resolves right after the wait whether or not matches exist. Other modes
                // clear only when hasMatches() finds some.
                if (gameMode == 1)
                {
                    clearing = true;
                    finished = true;
                    resolveBoard();
                }
                else if (hasMatches())
                {
                    clearing = true;
                    chainClear = true;
                    // Starting at 75 lets the marked-cell removal run on the very next call.
                    clearTimer = 75;
                }
            }
        }
        else if (clearing)
        {
            // Marked cells are removed once, when clearTimer reaches 75, and resolveBoard follows
            // from 150. Because of the else, removal and resolve never happen in the same call.
            if ((clearTimer += 15) >= 75 && removeMarked)
            {
                for (int cell = cellCount() - 1; cell >= 0; cell--)
                {
                    if (isMarked(cell))
                    {
                        cells[cell] = -1;
                    }
                }
                removeMarked = false;
            }
            else if (clearTimer >= 150)
            {
                resolveBoard();
            }
        }
        // The fade timer stops at 150.
        if ((fadeTimer += 15) > 150)
        {
            fadeTimer = 150;
        }
        if (bouncing)
        {
            if ((bounceTimer += 15) >= 150)
            {
                bouncing = false;
                bounceOffset = 0;
            }
            else
            {
                // 110592 is 27 << 12, so the offset falls linearly from 27 to 0 over 150 time
                // units in 12-bit fixed point. At bounceTimer 75 it is 27 - 13 = 14.
                bounceOffset = 27 - (110592 * bounceTimer / 150 >> 12);
            }
        }
        boolean inDanger = false;
        // Danger is checked in every mode except 2, 3, 4 and 5.
        if (gameMode != 2 && gameMode != 3 && gameMode != 4 && gameMode != 5)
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
        if (inDanger && (playMode != 2 || bossIndex != 5))
        {
            dangerWarning = true;
        }
    }
}
