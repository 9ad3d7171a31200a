import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All game state is kept in static fields, so only one screen's state exists at a time.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static int[] pixels;

    private static int pixelWidth;

    private static int pixelHeight;

    /**
     * PNG chunk type tags. They are ASCII only, so the default charset yields the same four bytes.
     */
    private static byte[] iendChunk = "IEND".getBytes();

    private static byte[] idatChunk = "IDAT".getBytes();

    private static int cursorY2 = 0;

    private static byte[] chunkData;

    private static int screenHeight;

    private static int cursorX3;

    private static int lastCommand = -1;

    private static int hoverIndex2 = -1;

    private static int clipWidth;

    private static int clipHeight;

    private static int dragOffset;

    private static int cursorX2;

    private static int lastTouchX;

    private static int keyRepeat;

    private static byte[] settingsBytes;

    private static short[] itemTable;

    private static int filterType;

    private static int pointerX;

    private static int combo;

    private static boolean soundEnabled;

    /**
     * Message table. Several ids are computed from difficulty, bonusKind, levelBest, clickedOption
     * and coinY, and each sum must stay below 265.
     */
    private static String[] labels = new String[265];

    private static int dialogIndex;

    private static int animationStep;

    private static boolean menuOpen;

    public static boolean running;

    private static int pendingCommand;

    private static int pendingRow;

    private static int newSelection;

    private static int cursorX;

    private static int lastRow;

    private static int scrollAccum;

    private static int animFrame;

    private static int cursorRight;

    private static int boardY;

    private static int slotStartX;

    private static int animTick;

    private static int enemyCount;

    private static int animPhase;

    private static int clipTop;

    private static int animStep;

    private static int edgeMargin;

    private static int dashTimer;

    private static int dashSpeed;

    private static int animOffset;

    private static short[] levelData2 = new short[1800];

    private static short[] drawCommands = new short[80];

    private static int bestTime3;

    private static int bombCount;

    private static int beatIndex;

    private static int bossPhase;

    private static int gemCount;

    private static int keyCount;

    private static boolean musicEnabled;

    private static int[] rowOffsets;

    private static int[] blockColors2;

    private static int mainMenuId;

    private static short[] hitBoxes;

    private static int frameTick2;

    private static int moveDx;

    private static int moveDy;

    private static int dialogSpeed;

    private static int selectedItem;

    private static int dragX;

    private static boolean doubleSpeed;

    private static int[] itemY;

    private static int hudAlpha;

    private static int difficulty;

    private static int cellParam;

    private static int gameMode;

    private static boolean introPlayed;

    private static int endingPhase;

    private static int attractTimer;

    private static int lastY;

    private static int[] layoutOffsets;

    private static int[] paletteColors;

    private static int[] cellFlags;

    private static int actionLock;

    private static int elapsedSteps;

    private static boolean fastDrop;

    private static boolean introDone;

    private static boolean fadeReverse;

    private static int counter;

    private static int attemptCount;

    private static byte[] stageValues;

    private static int gridStartX;

    private static int gridStartY;

    private static boolean buttonHeld;

    private static int[] gridNormalsX;

    private static boolean panelVisible;

    private static int leftMargin;

    private static int topMargin;

    private static boolean chestOpened;

    private static int coinCount2;

    private static int coinBonus;

    private static int healthPoints;

    private static int[] inventory;

    private static int equippedItem;

    private static boolean boatReady;

    private static boolean bossDefeated;

    private static int hintCost;

    private static int hintLeft;

    private static boolean hasExtra;

    private static int blockX;

    private static int blockY;

    private static int blockW;

    private static int blockH;

    private static int blockCol;

    private static int blockRow;

    private static int blockCount;

    private static int blockOffset;

    private static int blockType;

    private static int blockState;

    private static int blockTimer;

    private static int blockSpeed;

    private static int blockDir;

    private static int blockCount2;

    private static boolean blockSolid;

    private static int blockRange;

    private static int blockRadius;

    private static int animTick2;

    private static int activeCount;

    private static int[] cursorHistoryY;

    private static int scoreBonus;

    private static boolean bonusFlag;

    private static int bonusKind;

    private static int activeMenu;

    private static boolean inputEnabled;

    private static byte inputMode;

    private static int phaseStep;

    private static int confirmCode;

    private static int eventTimer;

    private static int menuCol;

    private static int menuRow;

    private static int menuRows;

    private static boolean autoPlayed;

    private static boolean bonusActive2;

    private static int focusCol;

    private static int focusRow;

    private static int focusCell;

    private static boolean doorOpen;

    private static boolean isFadingOut;

    private static boolean isFinished;

    private static int ghostX;

    private static boolean isRetrying;

    private static boolean dialogClosing;

    private static boolean isLoading;

    private static boolean canScroll;

    private static int difficulty3;

    private static boolean bossAlive;

    private static int bossPhase2;

    private static int levelBest;

    private static boolean exitReached;

    private static int dragStart;

    private static boolean hudVisible;

    private static int clickedOption;

    private static int coinY;

    /**
     * Switches to a screen in two passes. The first switch sets per-screen fields, then the shared
     * reset restarts the stage. The second switch runs entry actions only when reentry is false.
     */
    private static void changeScreen(int screenId, boolean reentry) {
        resetState();
        clearSoftKeys();
        boolean autoMoved = false;
        switch (screenId) {
            case 2001:
                itemTable[2686] = 2;
                itemTable[2698] = 2;
                if (gameMode == 2) {
                    itemTable[2635] = 34;
                }
                endingPhase = 0;
                attractTimer = 0;
                // fall through
            case 2003:
            case 2004:
            case 2006:
            case 2069:
            case 2080:
            case 2149:
            case 2150:
            case 2161:
            case 2162:
                selectedItem = 22;
                break;

            case 2002:
                dragX = 25;
                if (getLevelState() == mainMenuId) {
                    repaintIfActive();
                    break;
                }
                // startStage runs again after the switch, so this stage starts twice on this path.
                startStage(getLevelState());
                break;

            case 2005:
                selectedItem = 26;
                dragX = 27;
                break;

            case 2064:
                dragX = 5;
                selectedItem = 22;
                break;

            case 2096:
                setScreenFlags(screenId);
                itemTable[2686] = 2;
                itemTable[2635] = 35;
                showOverlay(reentry, false, true);
                resetCursor();
                setCursor(10, 0);
                dragX = 5;
                selectedItem = 22;
                break;

            case 2101:
                selectedItem = 22;
                dragX = 5;
                // The result is kept for the second switch. Case 2101 there skips
                // showMenuForDirection when the phase started on its own.
                autoMoved = tryStartPhase(true);
                if (!autoMoved) {
                    setScreenFlags(screenId);
                }
                hudAlpha = 101;
                itemTable[2635] = 35;
                itemTable[2686] = 0;
                if (settingsBytes[8] == 1) {
                    itemTable[2698] = 0;
                }
                break;

            case 2144:
                dragX = 5;
                break;

            case 2160:
                dragX = 5;
                break;

            default:
                break;
        }
        // This runs after the first switch. Case 2002 therefore compares the level state against
        // the previous mainMenuId, not 0.
        mainMenuId = 0;
        clearHitBoxes();
        startStage(getLevelState());
        resetInput();
        // On re-entry only the shared setup above runs. The per-screen entry actions below, and
        // the reset of lastY, are skipped. autoMoved is then never read.
        if (reentry) {
            return;
        }
        lastY = 0;
        switch (screenId) {
            case 0:
                setPaused(true);
                return;

            case 1000:
                clearOverlay();
                itemTable[2690] = 0;
                if (settingsBytes[8] == 1) {
                    itemTable[2698] = 0;
                }
                return;

            case 2000:
                setPaused(false);
                itemTable[2690] = 2;
                itemTable[2682] = 2;
                clearOverlay();
                if (hudAlpha == 16) {
                    if (gameMode == 2) {
                        enterScreen(2101, true);
                        // break leaves the switch, which has the same effect as return here.
                        break;
                    }
                    queueTransition(2096);
                }
                return;

            case 2001:
                clearOverlay();
                setScreenFlags(screenId);
                itemTable[2682] = 0;
                hudAlpha = 1;
                resetCursor();
                doorOpen = false;
                isFadingOut = false;
                isFinished = false;
                ghostX = 0;
                focusCell = 0;
                bonusActive2 = false;
                focusCol = 0;
                focusRow = 0;
                resetPlayer();
                leftMargin = 0;
                topMargin = 0;
                chestOpened = false;
                coinCount2 = 0;
                coinBonus = 0;
                healthPoints = 0;
                fillInts(inventory, 0);
                equippedItem = 0;
                blockRadius = 0;
                boatReady = false;
                bossDefeated = false;
                hintCost = 0;
                hasExtra = false;
                hintLeft = 0;
                blockX = 0;
                blockY = 0;
                blockRange = 1500;
                blockW = 0;
                blockH = 1;
                blockCol = 0;
                blockRow = 0;
                blockCount = 0;
                blockOffset = 0;
                blockType = 0;
                blockState = 0;
                blockTimer = 0;
                blockSpeed = 0;
                blockCount2 = 0;
                blockDir = 0;
                blockSolid = false;
                animTick2 = 0;
                layoutMenu();
                return;

            case 2002:
                return;

            case 2003: {
                introPlayed = false;
                lastY = 0;
                String levelStr = labels[241];
                if ((difficulty == 5 || difficulty == 6) && bonusFlag) {
                    levelStr += labels[234];
                } else if (gameMode == 2 && bonusFlag) {
                    levelStr += labels[232];
                } else {
                    levelStr += labels[233];
                }
                levelStr += labels[240];
                levelStr += labels[235];
                // The running lastY value is threaded through every addScore call, so the order of
                // the calls matters.
                lastY = addScore(lastY, 2000);
                if (difficulty == 2) {
                    levelStr += labels[237];
                    lastY = addScore(lastY, 2500);
                } else {
                    levelStr += labels[236];
                    lastY = addScore(lastY, 2500);
                }
                if (gameMode == 2) {
                    levelStr += labels[238];
                    lastY = addScore(lastY, 2750);
                }
                showText(levelStr);
                setIcon(3);
                setTimer(4);
                moveToCell(true, bonusFlag);
                saveState();
                return;
            }

            case 2004:
                showText(labels[242]);
                setTimer(4);
                return;

            case 2005:
                showText(labels[194]);
                setTimer(4);
                return;

            case 2006: {
                String frenzyLabel = labels[217];
                // Difficulty 0 to 6 selects labels[218] to labels[224]. Mode 2 with difficulty3 5
                // overrides this with labels[187].
                frenzyLabel += (gameMode == 2 && difficulty3 == 5) ? labels[187] : labels[218 + difficulty];
                if (gameMode == 2) {
                    frenzyLabel += labels[225 + bonusKind];
                } else if (difficulty == 2) {
                    // cellParam must index stageValues here.
                    frenzyLabel += '\n' + replacePlaceholder(labels[46], stageValues[cellParam] + "", 1);
                }
                showText(frenzyLabel);
                setIcon(3);
                setTimer(25);
                return;
            }

            case 2064:
                if (isFlagSet(21)) {
                    paintScreen2(2064);
                }
                saveState();
                setMenuFromKey(screenId);
                rebuildMenu();
                return;

            case 2069:
                setMenuFromKey(screenId);
                rebuildMenu();
                return;

            case 2080: {
                int msgId = -1;
                // Maps levelBest to a message id. Levels 1 to 7 map to 124 to 130, 9 to 14 map to
                // 175 to 180, and 15 to 20 map to 131 to 136. So levelBest 10 shows labels[176].
                // Values 22 to 24 and anything above 28 leave msgId at -1, and nothing is shown.
                if (levelBest == 0) {
                    msgId = 115;
                } else if (levelBest < 8) {
                    msgId = 124 + levelBest - 1;
                } else if (levelBest == 8) {
                    msgId = 181;
                } else if (levelBest < 15) {
                    msgId = 175 + levelBest - 9;
                } else if (levelBest < 21) {
                    msgId = 131 + levelBest - 15;
                } else if (levelBest == 21) {
                    msgId = 182;
                } else if (levelBest == 27) {
                    msgId = 186;
                } else if (levelBest == 28) {
                    msgId = 185;
                } else if (levelBest == 26) {
                    msgId = 183;
                } else if (levelBest == 25) {
                    msgId = 188;
                }
                if (msgId > -1) {
                    showText(labels[msgId]);
                    setIcon(2);
                    setTimer(4);
                }
                return;
            }

            case 2096:
                if (!musicEnabled) {
                    onLevelChange(screenId);
                }
                return;

            case 2101:
                if (musicEnabled) {
                    isRetrying = true;
                }
                onLevelChange(screenId);
                if (!autoMoved) {
                    showMenuForDirection();
                }
                return;

            case 2144:
                enableStages(16);
                hudAlpha = 144;
                initLayout();
                return;

            case 2149:
                if (confirmCode == 0 || confirmCode == 1) {
                    enableStages(32);
                }
                finishStep();
                return;

            case 2150:
                // Each difficulty owns one bit of scoreBonus; difficulty 3 tests 8. The first
                // visit at a difficulty sets the bit and shows the message. A visit whose bit is
                // already set starts a new game instead.
                if ((1 << difficulty & scoreBonus) != 1 << difficulty) {
                    scoreBonus |= 1 << difficulty;
                    showText(labels[241] + labels[36 + difficulty] + '\n' + labels[173]);
                    setTimer(4);
                    setIcon(3);
                    return;
                }
                startNewGame();
                break;

            case 2160:
                layoutMenu2();
                return;

            case 2161: {
                int msgId2;
                if (hudVisible) {
                    // The timer is set even when clickedOption is -1 and no text is shown.
                    msgId2 = 88 + clickedOption;
                    setTimer(8);
                } else {
                    msgId2 = 90 + clickedOption;
                    setTimer(6);
                }
                if (clickedOption > -1 && msgId2 > -1) {
                    showText(labels[msgId2]);
                    setIcon(2);
                    applyClick();
                }
                return;
            }

            case 2162:
                if (coinY > -1) {
                    // coinY 0 shows labels[92]. Negative coinY shows nothing but still leaves the
                    // earlier setup in place.
                    String chipRank = labels[91 + 1 + coinY];
                    showText(chipRank);
                    setIcon(2);
                    setTimer(4);
                }
                return;

            default:
                break;
        }
    }

    /**
     * key uses the same screen ids as changeScreen, and repeatCount is the action code.
     */
    private static void handleKey(int key, int repeatCount) {
        if (isInputBlocked(repeatCount)) {
            return;
        }
        // Action codes are 1 or 3 for confirm, 2 for move (moveDx/moveDy), 4 for back and 5 for
        // jump. Code 3 is told apart from 1 further down.
        boolean clearPressed = repeatCount == 1 || repeatCount == 3;
        boolean backward = repeatCount == 4;
        boolean forward = repeatCount == 2;
        boolean jumpPressed = repeatCount == 5;
        // These sounds play before dispatch, so every screen gets them for codes 3 and 4.
        if (repeatCount == 3) {
            playSound(1, 1, 1);
        }
        if (backward) {
            playSound(0, 1, 1);
        }
        if (key == 2001) {
            if (clearPressed) {
                attractTimer = 3001;
            }
            return;
        }
        if (key == 2006) {
            if (clearPressed) {
                hudAlpha = 2;
                enterScreen(2002, false);
                playSound(5, 1, 1);
            }
            return;
        }
        if (key == 2002) {
            // Back on screen 2002 goes to handleBack only when autoPlayed is false. With
            // autoPlayed set, back matches no branch inside and is ignored.
            if (!backward || autoPlayed) {
                if (clearPressed) {
                    if (repeatCount == 3) {
                        // With gameMode already 2, the trailing test reduces to difficulty3 != 5
                        // || !bossAlive.
                        if (gameMode == 2 && difficulty != 2 && activeCount > 0 && panelVisible && !autoPlayed
                                && (gameMode != 2 || difficulty3 != 5 || !bossAlive)) {
                            fadeReverse = true;
                            return;
                        }
                        if (difficulty == 2) {
                            // This undoes a fast drop. It restores getCellCount() cell flags from
                            // gridNormalsX, restores actionLock, and rolls back the counters. Both
                            // arrays must hold at least getCellCount() entries. Clearing fastDrop
                            // afterwards makes the undo apply once.
                            if (fastDrop) {
                                System.arraycopy(gridNormalsX, 0, cellFlags, 0, getCellCount());
                                actionLock = gridStartX;
                                attemptCount--;
                                counter--;
                                elapsedSteps += gridStartY;
                            }
                            fastDrop = false;
                        }
                    } else if (!autoPlayed && (gameMode != 2 || difficulty3 != 5 || !bossAlive) && !introDone) {
                        tryCursorSelect();
                        flushPendingBits();
                    } else {
                        if (!introDone) {
                            if (autoPlayed) {
                                finishAnimation();
                            }
                            return;
                        }
                        revealCell(true, -1);
                    }
                } else if (forward) {
                    if (!autoPlayed && (gameMode != 2 || difficulty3 != 5 || !bossAlive) && !introDone) {
                        tryMoveCursor(moveDx, moveDy);
                        flushPendingBits();
                    } else if (introDone) {
                        moveCursor(moveDx, moveDy, doubleSpeed, false);
                    } else {
                        if (!autoPlayed) {
                            return;
                        }
                        int dx = moveDx;
                        int dy = moveDy;
                        // Operator precedence makes this (gameMode != 2 && state != 2064) ||
                        // cursorHistoryY[0] != 1. The free 3-column grid below is used only when
                        // mode 2 or state 2064 holds and cursorHistoryY[0] is 1. Every other case
                        // uses the cross layout.
                        if (gameMode != 2 && getLevelState() != 2064 || cursorHistoryY[0] != 1) {
                            // Cross-shaped movement around the centre of a 3x3 layout
                            if (menuCol == 1 && menuRow == 1) {
                                menuCol += dx;
                                menuRow += dy;
                            } else if (menuCol != 1) {
                                // Here the cursor is on a side arm, which is row 1. A vertical
                                // press jumps to the top or bottom arm in column 1. A horizontal
                                // press stays within columns 0 to 2.
                                if (dy != 0) {
                                    menuRow += dy;
                                    menuCol = 1;
                                }
                                if (dx != 0 && menuCol + dx >= 0 && menuCol + dx <= 2) {
                                    menuCol += dx;
                                }
                            } else {
                                // The centre was handled above, so row 1 here means no move
                                // applies.
                                if (menuRow == 1) {
                                    return;
                                }
                                if (dx == 0) {
                                    if (dy != 0 && menuRow + dy >= 0 && menuRow + dy <= 2) {
                                        menuRow += dy;
                                    }
                                    return;
                                }
                                // From the top or bottom arm, a horizontal press goes through the
                                // centre row to the side arm.
                                menuRow = 1;
                                menuCol += dx;
                            }
                        } else if (menuCol + dx >= 0 && menuCol + dx < 3 && menuRow + dy >= 0 && menuRow + dy < menuRows) {
                            menuCol += dx;
                            menuRow += dy;
                        }
                    }
                } else if (jumpPressed && (gameMode != 2 || difficulty3 != 5)) {
                    activateCell();
                }
                return;
            }
            dialogSpeed = 0;
            handleBack();
        } else {
            if (key == 2003 || key == 2004 || key == 2005) {
                if (clearPressed) {
                    if (key == 2004) {
                        playSound(5, 1, 1);
                        enterScreen(2005, false);
                    } else if (key == 2005) {
                        playSound(5, 1, 1);
                        actionLock = 0;
                        if (buttonHeld) {
                            resetState3();
                        }
                        enterScreen(2001, false);
                    } else {
                        if (key != 2003) {
                            return;
                        }
                        // Each confirm advances a single step. The first press grants the extra,
                        // and hasExtra keeps that branch from running again. A later press may
                        // record lastY into blockColors2[12]. After that the value is no longer
                        // smaller, so the next press moves on.
                        if (boatReady && !hasExtra) {
                            bossDefeated = true;
                            hasExtra = true;
                            introPlayed = true;
                            advanceAnim();
                            playSound(46, 1, 1);
                        } else if (blockColors2[9] == 0 && blockColors2[12] < lastY) {
                            blockColors2[12] = lastY;
                        } else {
                            playSound(5, 1, 1);
                            if (gameMode == 2) {
                                boolean retry = true;
                                startNewGame();
                                resolveCell(retry);
                            } else {
                                // The attempt limit is 20 for difficulties 0 to 4, 1 for 5 and 6,
                                // and 0 for any other value.
                                int maxAttempts = 0;
                                switch (difficulty) {
                                    case 0:
                                        maxAttempts = 20;
                                        break;

                                    case 1:
                                        maxAttempts = 20;
                                        break;

                                    case 2:
                                        maxAttempts = 20;
                                        break;

                                    case 3:
                                        maxAttempts = 20;
                                        break;

                                    case 4:
                                        maxAttempts = 20;
                                        break;

                                    case 5:
                                        maxAttempts = 1;
                                        break;

                                    case 6:
                                        maxAttempts = 1;
                                        break;

                                    default:
                                        break;
                                }
                                // cellParam is incremented before the comparison. With a limit of
                                // 20, cellParam 18 becomes 19 and the next stage starts. Cellparam
                                // 19 becomes 20 and screen 2150 opens. Any later value starts a
                                // new game.
                                if (++cellParam < maxAttempts) {
                                    enterScreen(2001, false);
                                } else {
                                    // Difficulties 5 and 6 never reach screen 2150, even when
                                    // cellParam hits the limit exactly.
                                    if (difficulty == 5 || difficulty == 6 || cellParam != maxAttempts) {
                                        startNewGame();
                                        return;
                                    }
                                    enterScreen(2150, false);
                                }
                            }
                        }
                    }
                } else if (key == 2005 && backward) {
                    playSound(5, 1, 1);
                    if (gameMode == 2) {
                        boolean retry = false;
                        startNewGame();
                        resolveCell(retry);
                        return;
                    }
                    startNewGame();
                }
                return;
            }
            if (key == 2096 || key == 2101) {
                if (backward) {
                    // On 2101, back leaves through handleBack. On 2096 it only sets isLoading.
                    if (key != 2096) {
                        dialogSpeed = 0;
                        handleBack();
                        return;
                    }
                    if (key == 2096) {
                        isLoading = true;
                        return;
                    }
                    if (key == 2101) {
                        isLoading = true;
                    }
                } else {
                    if (forward) {
                        handleInput(key, moveDx, moveDy);
                        return;
                    }
                    if (clearPressed) {
                        if (key == 2101) {
                            handleCellAction();
                            return;
                        }
                        dialogClosing = true;
                    }
                }
                return;
            }
            if (key == 2144) {
                if (!backward) {
                    if (forward) {
                        int dx = moveDx;
                        int dy = moveDy;
                        if (dx > 0) {
                            selectById(2);
                            incrementIndex(0);
                        }
                        if (dx < 0) {
                            selectById(1);
                            decrementIndex(0);
                        }
                        // Vertical moves scroll only when canScroll is set. Up maps to navigation
                        // code 4 and down to code 2.
                        if (canScroll && dy != 0) {
                            if (dy < 0) {
                                handleKeyNavigation(4);
                                return;
                            }
                            if (dy > 0) {
                                handleKeyNavigation(2);
                            }
                        }
                    }
                    return;
                }
                // Leaving 2144 clears stage bit 16, which is the bit changeScreen set on entry.
                // Screen 2160 does not touch stage bits.
                popPage();
                resetInput();
                clearSprites();
                disableStages(16);
            } else if (key == 2160) {
                if (backward) {
                    popPage();
                    resetInput();
                    clearSprites();
                } else {
                    if (!clearPressed) {
                        if (forward) {
                            int dx = moveDx;
                            int dy = moveDy;
                            if (dx > 0) {
                                selectById(2);
                                incrementIndex(0);
                            }
                            if (dx < 0) {
                                selectById(1);
                                decrementIndex(0);
                            }
                            if (exitReached && dy != 0) {
                                if (dy < 0) {
                                    handleKeyNavigation(4);
                                    return;
                                }
                                if (dy > 0) {
                                    handleKeyNavigation(2);
                                }
                            }
                        }
                        return;
                    }
                    if (dragStart < 2 && !isFlagSet2(dragStart)) {
                        checkConfirmOption(dragStart);
                    }
                }
            } else {
                if (key == 2080) {
                    if (clearPressed) {
                        playSound(5, 1, 1);
                        clearStage();
                        bossPhase2 = 1;
                        // levelBest 21 always continues to state 2064 instead of the current level
                        // state.
                        if (levelBest == 21) {
                            paintScreen2(2064);
                            startStage(2064);
                            return;
                        }
                        paintScreen2(getLevelState());
                        startStage(getLevelState());
                    }
                    return;
                }
                if (key == 2161) {
                    if (clearPressed) {
                        playSound(5, 1, 1);
                        clearStage();
                    }
                    return;
                }
                if (key == 2162) {
                    if (clearPressed) {
                        playSound(5, 1, 1);
                        clearStage();
                    }
                    return;
                }
                if (key != 2064 && key != 2069) {
                    if (key == 2149) {
                        // This check runs before the action code is examined, so it can advance
                        // the phase on any input, moves included.
                        if (blockColors2[9] > -1 && isSpecialPhase(confirmCode)) {
                            advancePhase();
                        }
                        if (clearPressed) {
                            if (phaseStep == 4) {
                                advancePhase();
                            } else if (phaseStep == 2) {
                                showDialog(confirmCode);
                            } else {
                                // eventTimer records the tick at which the new phase step began.
                                phaseStep = nextPhaseState();
                                eventTimer = frameTick2;
                            }
                        }
                        if (backward) {
                            advancePhase();
                        }
                        return;
                    }
                    if (key == 2150) {
                        startNewGame();
                    }
                } else {
                    int dy = moveDy;
                    // In sub-menu 2 confirm selects slots and back is ignored. Back in any other
                    // menu only sets inputEnabled.
                    if (clearPressed && activeMenu == 2) {
                        selectCursorSlots();
                    } else {
                        if (activeMenu == 2 || !backward) {
                            if (activeMenu == 0) {
                                if (forward) {
                                    // Java's % keeps the sign of the dividend, so 3 is added
                                    // before the second modulo to wrap into 0..2. For example,
                                    // inputMode 0 with dy -1 gives (-1 % 3 + 3) % 3 = 2.
                                    inputMode = (byte) (((inputMode + dy) % 3 + 3) % 3);
                                } else {
                                    if (!clearPressed) {
                                        return;
                                    }
                                    // inputMode 0, 1 and 2 open sub-menus 1, 2 and 3.
                                    if (inputMode == 0) {
                                        activeMenu = 1;
                                        rebuildMenu();
                                    } else if (inputMode == 1) {
                                        activeMenu = 2;
                                        rebuildMenu();
                                    } else if (inputMode == 2) {
                                        activeMenu = 3;
                                        rebuildMenu();
                                    }
                                }
                            } else {
                                if (activeMenu == 1 && clearPressed) {
                                    handleAction(3);
                                    return;
                                }
                                if (activeMenu == 3 && clearPressed) {
                                    handleAction(9);
                                }
                            }
                            return;
                        }
                        inputEnabled = true;
                    }
                }
            }
        }
    }

}
