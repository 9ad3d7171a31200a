import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All game state is kept in static fields, so only one screen's state exists at a time.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    // ---- NEW FIELDS (not in GameScreen.java) ----
    // Current screen id, stored by changeScreen, the one path every way of entering a screen
    // takes (setState, and the two-argument callers). Read through getLevelState.
    private static int currentState;

    // The screen that was current before it, i.e. the one under an overlay screen such as 2080,
    // 2161 or 2162. Read through getPreviousState; clearStage returns to it.
    private static int previousState;

    // Per-level offsets added to the positions of delayed effects (reset on 2001).
    private static int leftMargin;

    private static int topMargin;

    // Undo of a fast drop (difficulty 2) is available.
    private static boolean fastDrop;

    private static int counter;

    // Board saved for the fast-drop undo.
    private static int[] gridNormalsX;

    // The board is shown and accepts the item-grid request.
    private static boolean panelVisible;

    private static int healthPoints;

    // The level goal was reached (bonus result text and star).
    private static boolean flagU;

    private static boolean inputEnabled;

    // Step of the 2149 dialog: 0 typing, 2 page shown, 4 last page.
    private static int phaseStep;

    // Column of the cursor in the 3x3 item-choice grid (row cheatIndex, rows cheatTimer).
    private static int cheatCode;

    private static int focusCol;

    private static int focusRow;

    private static int focusCell;

    private static boolean isFinished;

    private static boolean isRetrying;

    private static boolean isLoading;

    private static boolean bossAlive;






    /**
     * Switches to a screen in two passes. The first switch sets per-screen fields, then the shared
     * reset restarts the stage. The second switch runs entry actions only when reentry is false.
     */
    private static void changeScreen(int screenId, boolean reentry) {
        // Every way into a screen ends here (setState and the two-argument callers), so the id is
        // stored first: the switches below and startStage read it back through getLevelState. A
        // screen entered again keeps the one below it for getPreviousState.
        if (screenId != currentState) {
            previousState = currentState;
            currentState = screenId;
        }
        resetKeyState();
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
                dialogLength = 22;
                break;

            case 2002:
                dialogChar = 25;
                if (getLevelState() == mainMenuId) {
                    repaintIfActive();
                    break;
                }
                // startStage runs again after the switch, so this stage starts twice on this path.
                startStage(getLevelState());
                break;

            case 2005:
                dialogLength = 26;
                dialogChar = 27;
                break;

            case 2064:
                dialogChar = 5;
                dialogLength = 22;
                break;

            case 2096:
                showStateControls(screenId);
                itemTable[2686] = 2;
                itemTable[2635] = 35;
                setupLevel(reentry, false, true);
                resetCursor();
                setCursor(10, 0);
                dialogChar = 5;
                dialogLength = 22;
                break;

            case 2101:
                dialogLength = 22;
                dialogChar = 5;
                // The result is kept for the second switch. Case 2101 there skips
                // showMenuForDirection when the phase started on its own.
                autoMoved = tryStartPhase(true);
                if (!autoMoved) {
                    showStateControls(screenId);
                }
                hudAlpha = 101;
                itemTable[2635] = 35;
                itemTable[2686] = 0;
                if (saveData[8] == 1) {
                    itemTable[2698] = 0;
                }
                break;

            case 2144:
                dialogChar = 5;
                break;

            case 2160:
                dialogChar = 5;
                break;

            default:
                break;
        }
        // This runs after the first switch. Case 2002 therefore compares the level state against
        // the previous mainMenuId, not 0.
        mainMenuId = 0;
        clearHitBoxes();
        startStage(getLevelState());
        plan();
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
                if (saveData[8] == 1) {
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
                        changeScreen(2101, true);
                        // break leaves the switch, which has the same effect as return here.
                        break;
                    }
                    setState(2096);
                }
                return;

            case 2001:
                clearOverlay();
                showStateControls(screenId);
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
                initLevel();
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
                layoutBoard();
                return;

            case 2002:
                return;

            case 2003: {
                introPlayed = false;
                lastY = 0;
                String levelStr = labels[241];
                if ((difficulty == 5 || difficulty == 6) && flagU) {
                    levelStr += labels[234];
                } else if (gameMode == 2 && flagU) {
                    levelStr += labels[232];
                } else {
                    levelStr += labels[233];
                }
                levelStr += labels[240];
                levelStr += labels[235];
                // The running lastY value is threaded through every addScore call, so the order of
                // the calls matters.
                lastY = max(lastY, 2000);
                if (difficulty == 2) {
                    levelStr += labels[237];
                    lastY = max(lastY, 2500);
                } else {
                    levelStr += labels[236];
                    lastY = max(lastY, 2500);
                }
                if (gameMode == 2) {
                    levelStr += labels[238];
                    lastY = max(lastY, 2750);
                }
                showText(levelStr);
                setIcon(3);
                setTimer(4);
                moveToCell(true, flagU);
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
                frenzyLabel += (gameMode == 2 && stageIndex == 5) ? labels[187] : labels[218 + difficulty];
                if (gameMode == 2) {
                    frenzyLabel += labels[225 + bonusKind];
                } else if (difficulty == 2) {
                    // cellParam must index stageValues here.
                    frenzyLabel += '\n' + replacePlaceholder(labels[46], gridBytes[cellParam] + "", 1);
                }
                showText(frenzyLabel);
                setIcon(3);
                setTimer(25);
                return;
            }

            case 2064:
                if (tryUnlock(21)) {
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
                if (difficulty2 == 0) {
                    msgId = 115;
                } else if (difficulty2 < 8) {
                    msgId = 124 + difficulty2 - 1;
                } else if (difficulty2 == 8) {
                    msgId = 181;
                } else if (difficulty2 < 15) {
                    msgId = 175 + difficulty2 - 9;
                } else if (difficulty2 < 21) {
                    msgId = 131 + difficulty2 - 15;
                } else if (difficulty2 == 21) {
                    msgId = 182;
                } else if (difficulty2 == 27) {
                    msgId = 186;
                } else if (difficulty2 == 28) {
                    msgId = 185;
                } else if (difficulty2 == 26) {
                    msgId = 183;
                } else if (difficulty2 == 25) {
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
                prepareRound();
                break;

            case 2160:
                layoutMenu2();
                return;

            case 2161: {
                int msgId2;
                if (keyHeld) {
                    // The timer is set even when clickedOption is -1 and no text is shown.
                    msgId2 = 88 + touchX;
                    setTimer(8);
                } else {
                    msgId2 = 90 + touchX;
                    setTimer(6);
                }
                if (touchX > -1 && msgId2 > -1) {
                    showText(labels[msgId2]);
                    setIcon(2);
                    applyClick();
                }
                return;
            }

            case 2162:
                if (touchY > -1) {
                    // coinY 0 shows labels[92]. Negative coinY shows nothing but still leaves the
                    // earlier setup in place.
                    String chipRank = labels[91 + 1 + touchY];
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
                changeScreen(2002, false);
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
                                && (gameMode != 2 || stageIndex != 5 || !bossAlive)) {
                            fadeReverse = true;
                            return;
                        }
                        if (difficulty == 2) {
                            // This undoes a fast drop. It restores getCellCount() cell flags from
                            // gridNormalsX, restores actionLock, and rolls back the counters. Both
                            // arrays must hold at least getCellCount() entries. Clearing fastDrop
                            // afterwards makes the undo apply once.
                            if (fastDrop) {
                                System.arraycopy(gridNormalsX, 0, baseTiles, 0, boardCellCount());
                                blockDamage = gridStartX;
                                attemptCount--;
                                counter--;
                                elapsedSteps += gridStartY;
                            }
                            fastDrop = false;
                        }
                    } else if (!autoPlayed && (gameMode != 2 || stageIndex != 5 || !bossAlive) && !introDone) {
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
                    if (!autoPlayed && (gameMode != 2 || stageIndex != 5 || !bossAlive) && !introDone) {
                        tryMoveCursor(dialogIndex2, dialogLines);
                        flushPendingBits();
                    } else if (introDone) {
                        moveCursor(dialogIndex2, dialogLines, doubleSpeed, false);
                    } else {
                        if (!autoPlayed) {
                            return;
                        }
                        int dx = dialogIndex2;
                        int dy = dialogLines;
                        // Operator precedence makes this (gameMode != 2 && state != 2064) ||
                        // cursorHistoryY[0] != 1. The free 3-column grid below is used only when
                        // mode 2 or state 2064 holds and cursorHistoryY[0] is 1. Every other case
                        // uses the cross layout.
                        if (gameMode != 2 && getLevelState() != 2064 || cursorHistoryY[0] != 1) {
                            // Cross-shaped movement around the centre of a 3x3 layout
                            if (cheatCode == 1 && cheatIndex == 1) {
                                cheatCode += dx;
                                cheatIndex += dy;
                            } else if (cheatCode != 1) {
                                // Here the cursor is on a side arm, which is row 1. A vertical
                                // press jumps to the top or bottom arm in column 1. A horizontal
                                // press stays within columns 0 to 2.
                                if (dy != 0) {
                                    cheatIndex += dy;
                                    cheatCode = 1;
                                }
                                if (dx != 0 && cheatCode + dx >= 0 && cheatCode + dx <= 2) {
                                    cheatCode += dx;
                                }
                            } else {
                                // The centre was handled above, so row 1 here means no move
                                // applies.
                                if (cheatIndex == 1) {
                                    return;
                                }
                                if (dx == 0) {
                                    if (dy != 0 && cheatIndex + dy >= 0 && cheatIndex + dy <= 2) {
                                        cheatIndex += dy;
                                    }
                                    return;
                                }
                                // From the top or bottom arm, a horizontal press goes through the
                                // centre row to the side arm.
                                cheatIndex = 1;
                                cheatCode += dx;
                            }
                        } else if (cheatCode + dx >= 0 && cheatCode + dx < 3 && cheatIndex + dy >= 0 && cheatIndex + dy < cheatTimer) {
                            cheatCode += dx;
                            cheatIndex += dy;
                        }
                    }
                } else if (jumpPressed && (gameMode != 2 || stageIndex != 5)) {
                    insertRowBelow();
                }
                return;
            }
            dialogSpeed = 0;
            resetScreen();
        } else {
            if (key == 2003 || key == 2004 || key == 2005) {
                if (clearPressed) {
                    if (key == 2004) {
                        playSound(5, 1, 1);
                        changeScreen(2005, false);
                    } else if (key == 2005) {
                        playSound(5, 1, 1);
                        blockDamage = 0;
                        if (buttonHeld) {
                            resetState3();
                        }
                        changeScreen(2001, false);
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
                                prepareRound();
                                applyLevelInfo(retry);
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
                                    changeScreen(2001, false);
                                } else {
                                    // Difficulties 5 and 6 never reach screen 2150, even when
                                    // cellParam hits the limit exactly.
                                    if (difficulty == 5 || difficulty == 6 || cellParam != maxAttempts) {
                                        prepareRound();
                                        return;
                                    }
                                    changeScreen(2150, false);
                                }
                            }
                        }
                    }
                } else if (key == 2005 && backward) {
                    playSound(5, 1, 1);
                    if (gameMode == 2) {
                        boolean retry = false;
                        prepareRound();
                        applyLevelInfo(retry);
                        return;
                    }
                    prepareRound();
                }
                return;
            }
            if (key == 2096 || key == 2101) {
                if (backward) {
                    // On 2101, back leaves through handleBack. On 2096 it only sets isLoading.
                    if (key != 2096) {
                        dialogSpeed = 0;
                        resetScreen();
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
                        handleInput(key, dialogIndex2, dialogLines);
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
                        int dx = dialogIndex2;
                        int dy = dialogLines;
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
                plan();
                clearSprites();
                disableStages(16);
            } else if (key == 2160) {
                if (backward) {
                    popPage();
                    plan();
                    clearSprites();
                } else {
                    if (!clearPressed) {
                        if (forward) {
                            int dx = dialogIndex2;
                            int dy = dialogLines;
                            if (dx > 0) {
                                selectById(2);
                                incrementIndex(0);
                            }
                            if (dx < 0) {
                                selectById(1);
                                decrementIndex(0);
                            }
                            if (centerPressed && dy != 0) {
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
                    if (keyStates < 2 && !isFlagSet2(keyStates)) {
                        checkConfirmOption(keyStates);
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
                        if (difficulty2 == 21) {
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
                        prepareRound();
                    }
                } else {
                    int dy = dialogLines;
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

    private static int getLevelState() {
        return currentState;
    }

    private static int getPreviousState() {
        return previousState;
    }

    private static void setState(int state) {
        changeScreen(state, false);
    }

    /**
     * Closes a message screen (2080, 2161, 2162) and goes back to the screen under it. Only the
     * shared setup runs again (soft keys, hit boxes), not its entry actions.
     */
    private static void clearStage() {
        closePanel();
        changeScreen(previousState, true);
    }

    /**
     * Quest mode only, once the level is left for the map: a won level in the furthest room
     * reached opens the next room (cursorX2 is the saved quest progress). A lost level changes
     * nothing.
     */
    private static void applyLevelInfo(boolean won) {
        if (gameMode == 2 && won && currentRoom >= cursorX2 && cursorX2 < 6) {
            cursorX2 = currentRoom + 1;
        }
    }

    // Ends the bonus window before a level is started again.
    private static void resetState3() {
        buttonHeld = false;
    }

    /**
     * Opens the message panel with a text: mode 0, tally clock and typing flags at 0, no icon.
     * setIcon and setTimer follow.
     */
    private static void showText(String text) {
        helpText = text;
        blockColors2[9] = 0;
        blockColors2[10] = 0;
        blockColors2[11] = 0;
        blockColors2[12] = 0;
    }

    // Panel element drawn under the text (drawElement kind 3000): 2 notice, 3 result, 4 bubble.
    private static void setIcon(int style) {
        blockColors2[11] = style;
    }

    // Per-message code of the panel (soft-key label or display time); 4 lets a tap anywhere
    // close it.
    private static void setTimer(int code) {
        blockColors2[15] = code;
    }

    // Result of the level, kept for the save that follows: the extra award is offered once a
    // won level also reached its goal.
    private static void moveToCell(boolean won, boolean bonus) {
        boatReady = won && bonus;
    }

    // Extra award: the tally is shown complete at once and a burst plays on the board centre.
    private static void advanceAnim() {
        blockColors2[12] = lastY;
        createEntity(3, 250, 36, 0, 0, 0, 0);
    }

    // Splash/loading phase flag of the menu loop: set on state 0, cleared on 2000.
    private static void setPaused(boolean paused) {
        inDialog = paused;
    }

    // Inverse of openOverlay: the menu loop sound stops.
    private static void clearOverlay() {
        setEffectActive(false);
    }

    // The cursor of the 3x3 item-choice grid goes back to its centre.
    private static void resetCursor() {
        cheatCode = 1;
        cheatIndex = 1;
    }

    private static void setCursor(int x, int y) {
        cursorX = x;
        cursorY = y;
    }

    /**
     * A story dialog waiting for the map (pendingUnlocks = code + 1) opens on 2149 instead of
     * the map menu. Returns true when it did.
     */
    private static boolean tryStartPhase(boolean auto) {
        if (auto && pendingUnlocks > 0) {
            confirmCode = pendingUnlocks - 1;
            pendingUnlocks = 0;
            setState(2149);
            return true;
        }
        return false;
    }

    // The map shows the caption of the walker's room.
    private static void showMenuForDirection() {
        refreshLevelName();
    }

    // Input is dropped while a finished level waits for its result screen.
    private static boolean isInputBlocked(int action) {
        return currentState == 2002 && endingPhase != 0;
    }

    // Starts the 2149 dialog: its first step begins now.
    private static void finishStep() {
        phaseStep = 0;
        eventTimer = frameTick2;
    }

    // Steps 0 and 1 lead to 2, where confirm shows the page.
    private static int nextPhaseState() {
        return phaseStep < 2 ? phaseStep + 1 : phaseStep;
    }

    // The picture tutorials (codes 0 and 1, stage 32) go on with any key.
    private static boolean isSpecialPhase(int code) {
        return code == 0 || code == 1;
    }

    // Shows the dialog page in a speech bubble; the next confirm ends the dialog.
    private static void showDialog(int code) {
        showText(labels[137 + code]);
        setIcon(4);
        setTimer(4);
        phaseStep = 4;
    }

    // Ends the 2149 dialog: the bubble and stage 32 go, and the screen under it returns.
    private static void advancePhase() {
        closePanel();
        disableStages(32);
        phaseStep = 0;
        setState(previousState);
    }

    /**
     * Start-up: panel and help arrays start closed (mode -1). On 2144 the help page is laid out
     * again from page 0.
     */
    private static void initLayout() {
        fillInts(blockColors2, 0);
        fillInts(hintTimers, 0);
        blockColors2[9] = -1;
        hintTimers[9] = -1;
        if (currentState == 2144) {
            canScroll = false;
            repaintIfActive();
        }
    }

    // Stage changes made just before take effect: the current screen's hit boxes are rebuilt.
    private static void refreshElements() {
        startStage(currentState);
    }
}
