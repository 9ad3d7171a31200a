import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All game state is static and shared with the single instance used to synthesize key presses.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    // ---- NEW FIELDS (not in GameScreen.java) ----
    private static int[] baseTileTable;
    private static boolean softKeysHidden;
    private static int reseedTimer;
    private static int playTime;
    private static int activeTime;
    private static boolean dropping;
    private static boolean clearing;
    private static int shiftCount;
    private static int flashCount;
    private static boolean fastDrop;
    private static boolean finishPending;
    private static boolean fastDropHint;
    private static int physicsAccum;
    private static boolean timerRunning;
    private static boolean cursorFrozen;
    private static boolean cursorHeld;
    private static int scrollAccum;
    private static boolean shaking;
    private static int shakeTime;
    private static int shakeDirection;
    private static int shakeAmount;
    private static int shakeAccum;
    private static int swayAccum;
    private static boolean swaying;
    private static int levelTime;
    private static int bossTime;
    private static int[] clearCounts;
    private static int bestChain;
    private static int startDelay;
    private static boolean startPending;
    private static int[] spriteData;
    private static int[] lineTable;
    private static int[] colorTable;
    private static int[] edgeTable;
    private static int accumulatedScore;
    private static boolean bossAlive;
    private static boolean entriesDone;
    private static int roundResult;

    // Position of the panel value within [start, start + span] as a 12-bit fixed-point fraction.
    private static int fractionOfSpan(int start, int span) {
        if (blockColors2[9] == 0 && start >= 0 && span > 0) {
            int value = blockColors2[12];
            int end = start + span;
            int clamped = value <= start ? start : value >= end ? end : value;
            // The result runs from 0 to 4096. For example, start 100, span 200 and value 150 give
            // (50 << 12) / 200 = 1024. It stays 0 unless the panel is in mode 0 and the span is
            // positive.
            return (clamped - start << 12) / span;
        }
        return 0;
    }

    /**
     * Only key 1 clears anything. In mode 0 it clears the high 16 bits of blockColors2[10], and in
     * mode 1 the low 16 bits. The repeat timer is zeroed so a held key does not fire again at
     * once. Returns true only when a flag was cleared.
     */
    private static boolean clearPanelFlag(int key) {
        if (key == 1) {
            int mode;
            if ((mode = blockColors2[9]) == 0) {
                if (blockColors2[9] == 0 && blockColors2[10] >> 16 != 0) {
                    blockColors2[10] = blockColors2[10] & 0xffff;
                    dialogSpeed = 0;
                    return true;
                }
            } else if (mode == 1 && (short) blockColors2[10] != 0) {
                blockColors2[10] = blockColors2[10] & ~0xffff;
                dialogSpeed = 0;
                return true;
            }
        }
        return false;
    }

    private static boolean isInRegion(int x, int y) {
        // A blockColors2[9] of -1 means no panel, so nothing is inside the region. The rectangle is
        // half-open.
        if (blockColors2[9] != -1) {
            return x >= savedClipX && x < savedClipX + bulletRange && y >= bulletDamage && y < bulletDamage + enemyHealth;
        }
        return false;
    }

    private static void clearHitBoxes() {
        // A zero width marks a slot as empty for findHitBox.
        short[] boxes = hitBoxes;
        int length = boxes.length;
        for (int index = 0; index < length; index++) {
            boxes[index] = 0;
        }
    }

    // The anchor uses the Graphics bits: 1 = HCENTER, 8 = RIGHT, 2 = VCENTER, 32 = BOTTOM.
    private static void setHitBox(int index, int x, int y, int width, int height, int extra, int anchor) {
        int left = x;
        // Masking with 0xd keeps the horizontal bits (1, 4 and 8), and 0x32 below keeps the
        // vertical ones (2, 16 and 32). For example, HCENTER with x = 100 and width = 40 gives
        // left = 80.
        if ((anchor & 0xd) == 1) {
            left -= width >> 1;
        } else if ((anchor & 0xd) == 8) {
            left -= width;
        }
        int top = y;
        if ((anchor & 0x32) == 2) {
            top -= height >> 1;
        } else if ((anchor & 0x32) == 32) {
            top -= height;
        }
        // Each box takes four shorts at index * 4: left, top, width, height. Values are narrowed
        // to short when stored.
        int offset = index << 2;
        hitBoxes[offset++] = (short) left;
        hitBoxes[offset++] = (short) top;
        hitBoxes[offset++] = (short) width;
        hitBoxes[offset] = (short) height;
    }

    // Among the boxes containing the point, returns the one whose center is nearest, or -1.
    private static int findHitBox(int x, int y) {
        int found = -1;
        int bestDistance = Integer.MAX_VALUE;
        // This always scans 100 slots (400 shorts), so hitBoxes must hold at least 400 entries.
        for (int offset = 0; offset < 400; offset += 4) {
            // A box counts only if its width is positive, so zeroed slots never match. The right
            // and bottom edges are excluded. With equal distances the lower index wins, because
            // the test is strict.
            if (hitBoxes[offset + 2] > 0 && x >= hitBoxes[offset] && y >= hitBoxes[offset + 1] && x < hitBoxes[offset] + hitBoxes[offset + 2]
                    && y < hitBoxes[offset + 1] + hitBoxes[offset + 3]) {
                int dx = hitBoxes[offset] + (hitBoxes[offset + 2] >> 1) - x;
                int dy = hitBoxes[offset + 1] + (hitBoxes[offset + 3] >> 1) - y;
                int distance;
                if ((distance = dx * dx + dy * dy) < bestDistance) {
                    found = offset >> 2;
                    bestDistance = distance;
                }
            }
        }
        return found;
    }

    private static void onPointerEvent(int type, int x, int y) {
        // Type 5 is a press, 6 a drag and 7 a release, matching the calls from dispatchKey,
        // releaseKey and updateFrame. In pointer mode 0 a command fires on press and whenever a
        // drag enters a different box.
        if (type == 5) {
            dialogDelay = x;
            dialogPos = y;
            hoverIndex = findHitBox(x, y);
            hasAltKey = true;
            if (cameraDelayX == 0) {
                if (hoverIndex >= 0) {
                    handleCommand(mainMenuId, hoverIndex);
                }
            } else {
                if (cameraDelayX != 2 && cameraDelayX != 3) {
                    if (hoverIndex > -1) {
                        int screen = mainMenuId;
                        int index = hoverIndex;
                        if (screen == 2002) {
                            if (autoPlayed) {
                                // The pause menu is a 3-column grid and the board an 8-column
                                // grid, so a hit-box index maps to a column and row.
                                cheatCode = index % 3;
                                cheatIndex = index / 3;
                                return;
                            }
                            if ((gameMode != 2 || stageIndex != 5 || !bossAlive) && !entriesDone) {
                                // A cell can be picked only while the board is idle, not clearing,
                                // and, if pieces are dropping, after actionTimer reaches 75.
                                if (panelVisible && !animating2 && index < boardCellCount() && (!dropping || blockSpeed >= 75) && !clearing) {
                                    blockState = index % 8;
                                    blockTimer = index / 8;
                                    dragIndex = index;
                                    // flushPendingBits runs even when no cell was picked, as long
                                    // as play is not blocked.
                                    refreshHighlight();
                                }
                                flushPendingBits();
                            }
                        } else {
                            if (screen != 2064) {
                                if (screen != 2101 && screen != 2096) {
                                    return;
                                }
                                moveCamera(screen, false, x, y);
                                return;
                            }
                            inputMode = (byte) index;
                        }
                    } else {
                        handleKeyPressed(mainMenuId, x, y);
                    }
                    return;
                }
                handleKeyPressed(mainMenuId, x, y);
            }
        } else if (type == 7) {
            int startX = dialogDelay;
            int startY = dialogPos;
            // A release inside the panel region and within 50 * screenWidth / 1024 of the press
            // counts as the left soft key. For example, a 240-pixel width gives an 11-pixel
            // tolerance.
            if (blockColors2[9] != -1 && isInRegion(startX, startY) && isInRegion(x, y) && absValue(x - startX) < 50 * screenWidth >> 10
                    && absValue(y - startY) < 50 * screenWidth >> 10) {
                sendSoftKey(3);
                return;
            }
            // On state 2149, with a panel open and blockColors2[15] not 4 in its low 15 bits,
            // releases are ignored except in the soft-key zones.
            if (getLevelState() == 2149 && blockColors2[9] > -1 && (blockColors2[15] & 0x7fff) != 4 && !inLeftZone() && !inRightZone()) {
                return;
            }
            int released;
            if ((released = findHitBox(x, y)) == -1 || getLevelState() == 2101 && (inLeftZone() || inRightZone())) {
                // A left-zone tap still falls through to clearPending, but a right-zone tap
                // returns before it. A drag past the threshold clears hasAltKey and suppresses
                // both.
                if (inLeftZone() && hasAltKey) {
                    sendSoftKey(3);
                }
                if (inRightZone() && hasAltKey) {
                    sendSoftKey(4);
                    return;
                }
                clearPending(mainMenuId);
                return;
            }
            if (cameraDelayX != 2) {
                if (cameraDelayX == 3) {
                    // In modes 0, 1 and 3, a command fires only if the release lands on the same
                    // box as the press. Otherwise the screen gets a release at the stored pointer
                    // position.
                    if (released < 0 || released != hoverIndex) {
                        if (released >= 0) {
                            handlePointerReleased(mainMenuId, pointerX, pointerY);
                        }
                        return;
                    }
                    handleCommand(mainMenuId, released);
                } else if (cameraDelayX == 1 || cameraDelayX == 0) {
                    if (released >= 0 && released == hoverIndex) {
                        handleCommand(mainMenuId, released);
                        return;
                    }
                    if (released >= 0) {
                        handlePointerReleased(mainMenuId, pointerX, pointerY);
                    }
                }
                return;
            }
            if (released >= 0 && released == hoverIndex) {
                handleCommand(mainMenuId, released);
            } else if (released >= 0) {
                handlePointerReleased(mainMenuId, pointerX, pointerY);
            }
            clearPending(mainMenuId);
        } else if (type == 6) {
            // Movement counts as a drag once the squared offset exceeds 64, that is, more than 8
            // pixels. A drag cancels the pending tap.
            boolean moved = dialogIndex * dialogIndex + animationStep * animationStep > 64;
            if (moved) {
                hasAltKey = false;
            }
            if (cameraDelayX == 0) {
                int index;
                if ((index = findHitBox(x, y)) >= 0 && index != hoverIndex) {
                    hoverIndex = index;
                    handleCommand(mainMenuId, index);
                }
                return;
            }
            // Mode 2 forwards drag deltas once the press has left its box. Mode 1 forwards
            // absolute coordinates, and mode 3 forwards only when the press started on a box.
            if (cameraDelayX == 2) {
                if (hoverIndex >= 0 && moved) {
                    hoverIndex = -1;
                }
                if (hoverIndex < 0) {
                    handlePointerPressed(mainMenuId, dialogIndex, animationStep);
                }
                return;
            }
            if (cameraDelayX != 3 || hoverIndex >= 0) {
                handlePointerPressed(mainMenuId, x, y);
            }
        }
    }

    private static void startStage(int screen) {
        mainMenuId = screen;
        hoverIndex = -1;
        clearHitBoxes();
        // Hover and all hit boxes are cleared before building, so boxes from the previous screen
        // cannot be hit.
        paintScreen2(mainMenuId);
    }

    private static void repaintIfActive() {
        // A mainMenuId of 0 means no screen is built, which loadResources sets.
        if (mainMenuId > 0) {
            paintScreen2(mainMenuId);
        }
    }

    private static void loadResources() {
        if (initState == 0) {
            mainMenuId = 0;
            clearHitBoxes();
            loadState();
            enableStages(1);
            if (animFrames == null) {
                animFrames = loadInts(0, 9932, 56, (int[]) null);
            }
            if (spriteData == null) {
                spriteData = loadInts(0, 9988, 3916, (int[]) null);
            }
            // Unlike the other tables, baseTiles is reloaded on every call.
            baseTileTable = loadInts(0, 27076, 256, (int[]) null);
            if (lutIn == null) {
                lutIn = loadInts(0, 25468, 1568, (int[]) null);
            }
            if (kickTable == null) {
                kickTable = loadInts(0, 27036, 40, (int[]) null);
            }
            if (edgeTable == null) {
                edgeTable = loadInts(0, 13904, 11564, (int[]) null);
            }
            hasSpawned = false;
            if (lineTable == null) {
                lineTable = loadInts(0, 27484, 24, (int[]) null);
            }
            if (colorTable == null) {
                colorTable = loadInts(0, 27508, 24, (int[]) null);
            }
            if (iconTable == null) {
                iconTable = loadInts(0, 27420, 64, (int[]) null);
            }
        }
    }

    private static void updateFrame(int elapsed) {
        if (needsRedraw) {
            applyLayout(false);
            needsRedraw = false;
        }
        applyPendingRepaint();
        // A drag event is synthesized every frame while the pointer is held, even if the pointer
        // did not move.
        if (paused3 && dragging2) {
            onPointerEvent(6, pointerX, pointerY);
        }
        // The frame delta is capped at 400 ms, so after a stall every timer and fixed-step loop
        // advances at most that much in one frame.
        int delta = min(elapsed, 400);
        if (dialogSpeed > 0) {
            // The first repeat fires after the 200 ms set by dispatchKey and then every 200 ms. A
            // timer left running with no held key is reset.
            if (hudOffset != -1) {
                if ((dialogSpeed -= delta) <= 0) {
                    doubleSpeed = true;
                    dispatchKey(hudOffset);
                    dialogSpeed = 200;
                }
            } else {
                resetKeyState();
            }
        }
        frameTick2 += delta;
        animFrame2 += delta;
        int state = getLevelState();
        switch (state) {
            case 0:
                // Once the splash time runs out, a key press is synthesized, and the early return
                // skips the entity and animation updates for this frame.
                if ((elapsedTicks -= delta) < 0) {
                    instance.keyPressed(itemTable[40] - 10);
                    return;
                }
                break;
            case 2001:
                if ((attractTimer += delta) > 3000) {
                    attractTimer = 0;
                    changeScreen(2006, false);
                }
                break;
            case 2002:
                {
                    if (state >= 2001 && state <= 2006) {
                        if ((reseedTimer += delta) >= 8000) {
                            reseedTimer = 0;
                            nextPositiveRandom();
                        }
                        if (!autoPlayed && !entriesDone) {
                            if (panelVisible && !animating2) {
                                tryUnlock(0);
                                tryMarkPending(29);
                                tryUnlock(1 + difficulty);
                                int chain;
                                // Chain is the larger of bestChain and the sum of clearCounts 0,
                                // 1, 3 and 4. Difficulty 2 earns none of the chain unlocks, and
                                // difficulty 1 misses the top one.
                                if ((chain = max(bestChain, clearCounts[0] + clearCounts[3] + clearCounts[1] + clearCounts[4])) >= 1 && difficulty != 2) {
                                    tryUnlock(9);
                                }
                                if (chain >= 4 && difficulty != 2) {
                                    tryUnlock(10);
                                }
                                if (chain >= 5 && difficulty != 2) {
                                    tryUnlock(11);
                                }
                                if (chain >= 6 && difficulty != 2) {
                                    tryUnlock(12);
                                }
                                if (chain >= 7 && difficulty != 1 && difficulty != 2) {
                                    tryUnlock(13);
                                }
                                if (bonusKind != -1) {
                                    tryUnlock(15 + bonusKind);
                                }
                                if (bonusKind == 0) {
                                    tryUnlock(25);
                                    tryMarkPending(30);
                                }
                                if (gameMode == 2 && stageIndex == 5) {
                                    tryUnlock(28);
                                }
                                physicsAccum += delta;
                                // Physics runs in fixed 15 ms steps, and any remainder carries to
                                // the next frame. For example, a 40 ms frame runs two steps and
                                // keeps 10 ms; the 400 ms cap allows at most 26 steps.
                                while (physicsAccum >= 15) {
                                    updateLevel(15);
                                    physicsAccum -= 15;
                                }
                                if (finishPending) {
                                    // This runs physics to rest within a single frame so the wave
                                    // can spawn below. The loop ends only once updateLevel clears
                                    // dropping, clearing, shiftCount and flashCount.
                                    while (dropping || clearing || shiftCount != 0 || flashCount != 0) {
                                        updateLevel(15);
                                    }
                                }
                                if (timerRunning) {
                                    tickPhase(delta);
                                    if (cursorColumn > -1) {
                                        selectTimer -= delta;
                                    }
                                    if (gameMode == 2 && stageIndex == 5) {
                                        // On the boss level the left soft key stays hidden while
                                        // the boss lives and comes back as 66 once it is gone and
                                        // moves remain.
                                        if (bossAlive && dialogLength != -1) {
                                            dialogLength = -1;
                                        }
                                        if (!bossAlive && dialogLength == -1 && activeCount > 0) {
                                            dialogLength = 66;
                                        }
                                    }
                                }
                                if (difficulty == 2) {
                                    // fastDropHint makes the left soft key change only when
                                    // fastDrop toggles, not every frame.
                                    if (fastDrop && !fastDropHint) {
                                        dialogLength = 67;
                                        fastDropHint = true;
                                    } else if (!fastDrop && fastDropHint) {
                                        dialogLength = -1;
                                        fastDropHint = false;
                                    }
                                }
                                if (panelVisible && difficulty != 2 && dialogLength == -1 && activeCount > 0 && gameMode == 2) {
                                    dialogLength = 66;
                                }
                            } else if (panelVisible && timerRunning) {
                                // While the board is active but busy, score grows with time scaled
                                // by screen height. For example, 30 ms at height 320 adds 9600 >>
                                // 9 = 18.
                                accumulatedScore += delta * screenHeight >> 9;
                            }
                            if (entryCount > 0) {
                                if (!advancePopup(entries[0], delta)) {
                                    if (entryCount > 1) {
                                        // The queue is shifted by copying fields down one slot,
                                        // not by moving references, so each ChannelState object
                                        // stays in its slot. The head is then restarted through
                                        // startFirstPopup.
                                        for (int index = 1; index < entryCount; index++) {
                                            ChannelState next = entries[index];
                                            ChannelState previous = entries[index - 1];
                                            previous.time = next.time;
                                            previous.started = next.started;
                                            previous.textIndex = next.textIndex;
                                            previous.length = next.length;
                                            previous.y = next.y;
                                            previous.typeDuration = next.typeDuration;
                                            previous.holdDuration = next.holdDuration;
                                            previous.fadeDuration = next.fadeDuration;
                                            previous.totalDuration = next.totalDuration;
                                            previous.icon = next.icon;
                                        }
                                        startFirstPopup();
                                    }
                                    entryCount--;
                                    // After a pop, index 0 is the new head and is advanced in this
                                    // same frame. Each started entry that is scrolling starts the
                                    // entry behind it.
                                    for (int index = 0; index < entryCount; index++) {
                                        if (isPopupStarted(entries[index]) && isPopupVisible(entries[index])) {
                                            advancePopup(entries[index], delta);
                                            if (index + 1 < entryCount && !isPopupStarted(entries[index + 1]) && isPopupTyped(entries[index])) {
                                                startPopup(entries[index + 1]);
                                            }
                                        }
                                    }
                                } else if (entryCount > 1) {
                                    for (int index = 0; index < entryCount; index++) {
                                        if (isPopupStarted(entries[index]) && isPopupVisible(entries[index])) {
                                            // The head was already advanced by the test above, so
                                            // only the followers advance here.
                                            if (index > 0) {
                                                advancePopup(entries[index], delta);
                                            }
                                            if (index + 1 < entryCount && !isPopupStarted(entries[index + 1]) && isPopupTyped(entries[index])) {
                                                startPopup(entries[index + 1]);
                                            }
                                        }
                                    }
                                }
                            }
                            advanceTime(delta);
                            if (shaking) {
                                if ((shakeTime += delta) < 300) {
                                    shakeAccum += delta;
                                    while (shakeAccum >= 15) {
                                        if (shakeTime <= 75) {
                                            // Shake runs in 12-bit fixed point over 300 ms. It
                                            // eases toward +screenWidth/64 up to 75 ms, toward the
                                            // negative of that up to 225 ms, then back to 0. A
                                            // 240-pixel width gives an amplitude of 3.
                                            shakeAmount = stepToward(shakeAmount << 12, screenWidth >> 6 << 12, 1024, screenWidth >> 6 << 12 >> 2) >> 12;
                                        } else if (shakeTime <= 225) {
                                            shakeAmount = stepToward(shakeAmount << 12, -(screenWidth >> 6 << 12), 256, screenWidth >> 6 << 12 >> 3) >> 12;
                                        } else {
                                            shakeAmount = stepToward(shakeAmount << 12, 0, 1024, screenWidth >> 6 << 12 >> 2) >> 12;
                                        }
                                        // The direction picks one of the four diagonals for the
                                        // camera offset.
                                        switch (shakeDirection) {
                                            case 0:
                                                cameraDx = shakeAmount;
                                                cameraDy = -shakeAmount;
                                                break;
                                            case 1:
                                                cameraDx = shakeAmount;
                                                cameraDy = shakeAmount;
                                                break;
                                            case 2:
                                                cameraDx = -shakeAmount;
                                                cameraDy = shakeAmount;
                                                break;
                                            case 3:
                                                cameraDx = -shakeAmount;
                                                cameraDy = -shakeAmount;
                                                break;
                                            default:
                                                break;
                                        }
                                        shakeAccum -= 15;
                                    }
                                } else {
                                    // When the shake ends, the camera offset is zeroed so no
                                    // residual shift stays on screen.
                                    shaking = false;
                                    cameraDx = 0;
                                    cameraDy = 0;
                                }
                            }
                            if (swaying) {
                                if ((shakeTimer += delta) < 300) {
                                    swayAccum += delta;
                                    while (swayAccum >= 15) {
                                        updateShake();
                                        swayAccum -= 15;
                                    }
                                } else {
                                    swaying = false;
                                    shakeX = 0;
                                    shakeY = 0;
                                }
                            }
                            levelTime += delta;
                            if (gameMode == 2 && stageIndex == 5) {
                                bossTime += delta;
                                if (doorTarget > 0) {
                                    doorTarget -= delta;
                                }
                            }
                            // The board becomes active 1500 ms after a start is requested.
                            if (startPending && (startDelay += delta) >= 1500) {
                                panelVisible = true;
                                startPending = false;
                            }
                            updatePhase2(delta);
                            updateTransition(delta);
                        }
                        if (!autoPlayed) {
                            scrollAccum += delta;
                            while (scrollAccum >= 15) {
                                updateCursorScroll(15);
                                scrollAccum -= 15;
                            }
                            if (!cursorHeld && !cursorFrozen) {
                                // The drawn cursor follows X only when it is neither held nor
                                // frozen, but it always follows Y.
                                boardRow = blockState;
                            }
                            boardCol = blockTimer;
                        }
                        if (autoPlayed) {
                            advancePulse(delta);
                        }
                        if (panelVisible && !animating2 && finishPending && (entriesDone || !dropping && !clearing && shiftCount == 0 && flashCount == 0)) {
                            spawnWave(entriesDone);
                            finishPending = false;
                        }
                        activeTime += delta;
                        if (isBonusActive()) {
                            // The cue plays once per bonus period, and clearing the flag when the
                            // bonus ends lets it play again next time.
                            if (!alarmPlayed) {
                                playCue(37);
                                alarmPlayed = true;
                            }
                        } else {
                            alarmPlayed = false;
                        }
                    }
                    playTime += delta;
                    // The ending waits until the entry queue is empty. Phase 1 shows result 3 on
                    // screen 2003, and any other phase moves to 2004 as phase 2.
                    if (endingPhase != 0 && entryCount == 0) {
                        if (endingPhase == 1) {
                            roundResult = 3;
                            changeScreen(2003, false);
                            break;
                        }
                        changeScreen(2004, false);
                        endingPhase = 2;
                    }
                    break;
                }
            case 2064:
                updateSelection();
                handleCommand(state);
                break;
            case 2069:
                updateSelection();
                handleCommand(state);
                break;
            case 2096:
                updateFrame(delta, state);
                break;
            case 2101:
                updateFrame(delta, state);
                updateUnlocks();
                break;
            case 2144:
                refreshTitle();
                break;
            case 2149:
                updatePhase(delta);
                break;
            case 2160:
                updateHover();
                break;
            default:
                break;
        }
        // These run for every state, except on the frame where the splash returns early.
        updateEntities(delta);
        updateAnimations(delta);
    }

    private static void paintFrame() {
        int state;
        drawState(state = getLevelState());
        // Soft keys are drawn on every state except 0. On 2002 they are drawn only when not
        // hidden, and menu 2 of 2064 drops the right one.
        if (state != 0 && state != 2002) {
            if (state == 2064 && activeMenu == 2) {
                drawSoftKeys(dialogLength, -1);
            } else {
                drawSoftKeys(dialogLength, dialogChar);
            }
        }
        if (state == 2002 && !softKeysHidden) {
            drawSoftKeys(dialogLength, dialogChar);
        }
    }

    private static void dispatchKey(int key) {
        int previousKey = hudOffset;
        boolean directional = false;
        hudOffset = key;
        dialogIndex2 = matchesKey(key, 262152) ? -1 : matchesKey(key, 262156) ? 1 : 0;
        dialogLines = matchesKey(key, 262144) ? -1 : matchesKey(key, 262148) ? 1 : 0;
        if (matchesKey(key, 131100)) {
            sendSoftKey(3);
        } else if (matchesKey(key, 131102)) {
            sendSoftKey(4);
        } else if (matchesKey(key, 327703)) {
            sendSoftKey(1);
        } else if (dialogIndex2 == 0 && dialogLines == 0) {
            if (matchesKey(key, 107)) {
                if (getLevelState() != 2101) {
                    sendSoftKey(5);
                }
            } else if (matchesKey(key, 57)) {
                // This key emulates a tap at the current pointer position, and its release below
                // emulates the lift. It cancels key repeat.
                onPointerEvent(5, pointerX, pointerY);
                dialogSpeed = 0;
            }
        } else {
            sendSoftKey(2);
            directional = true;
        }
        // Auto-repeat is armed only when no key was held or the same key is pressed again, so
        // rolling onto a second direction does not repeat.
        if (directional && (previousKey == -1 || previousKey == key)) {
            dialogSpeed = 200;
        }
    }

    private static void releaseKey(int key) {
        // Releasing a different key while one is auto-repeating keeps that repeat going.
        if (dialogSpeed <= 0 || hudOffset == key) {
            resetKeyState();
        }
        if (matchesKey(key, 57)) {
            onPointerEvent(7, pointerX, pointerY);
        }
    }

    private static void sendSoftKey(int key) {
        if (blockColors2[9] > -1 && hintVisible) {
            // While an active panel is open, keys never reach handleKey. A key that cleared no
            // flag closes the panel if it is key 1, or a soft key whose label is shown.
            if (!clearPanelFlag(key) && (key == 1 || key == 3 && dialogLength != -1 || key == 4 && dialogChar != -1)) {
                closePanel();
            }
            return;
        }
        // With the panel inactive, the key is still dropped while the current mode's half of
        // blockColors2[10] is set: the low half for mode 1, the high half for mode 0.
        if ((blockColors2[9] != 1 || (short) blockColors2[10] == 0) && (blockColors2[9] != 0 || blockColors2[10] >> 16 == 0)) {
            handleKey(getLevelState(), key);
        }
    }

    private static void clearSoftKeys() {
        // A value of -1 means no soft key, and sendSoftKey treats that side as absent.
        dialogLength = -1;
        dialogChar = -1;
    }

    private static void resetKeyState() {
        // A hudOffset of -1 means no key is held, and updateFrame's repeat logic relies on this.
        hudOffset = -1;
        dialogIndex2 = 0;
        dialogLines = 0;
        dialogSpeed = 0;
        doubleSpeed = false;
    }

    // Closes the open message panel: mode -1 is "no panel" for isInRegion, sendSoftKey and
    // fractionOfSpan, and the closed panel no longer takes the keys.
    private static void closePanel() {
        blockColors2[9] = -1;
        hintVisible = false;
    }

    /**
     * Ends the round once the board is at rest: finishTurn records it and plays the jingle. Only
     * when it really ended the round (animating2 set) does the ending start; updateFrame then
     * moves to 2003 (finished, phase 1) or 2004 (phase 2) once the entry queue is empty.
     */
    private static void spawnWave(boolean finished) {
        finishTurn(finished);
        if (animating2) {
            endingPhase = finished ? 1 : 2;
        }
    }

    /**
     * Per-frame step of the 2149 dialog. Steps 0 and 1 move on by themselves after 500 ms each,
     * as a confirm does in handleKey; from step 2 on the dialog waits for input.
     */
    private static void updatePhase(int delta) {
        if (phaseStep < 2 && frameTick2 - eventTimer >= 500) {
            phaseStep = nextPhaseState();
            eventTimer = frameTick2;
        }
    }

    /**
     * Per-frame step of the help cards (2144). The card size follows the 2160 option cards: 80%
     * of the screen width, at most 339 high. When the carousel rests on a card whose text is not
     * laid out yet, the text (labels[104 + slot], or labels[114 + slot] while the slot is locked)
     * is laid out in the card below its picture; the up/down arrows scroll it when it is taller.
     */
    private static void refreshTitle() {
        levelCardWidth = screenWidth * 8 / 10;
        levelCardHeight = min(339, screenHeight - max(getCellState(1024), 53));
        levelCardMargin = 13;
        levelFocus = getFrameIndex(0);
        int slot = levelFocus % 10;
        if (slot < 0) {
            slot += 10;
        }
        int bit = 1 << slot;
        String text = labels[((bit & unlockedLevelMask) == bit ? 104 : 114) + slot];
        if (levelSelection == levelFocus && levelName == text) {
            return;
        }
        // The box drawCarousel paints the text in: 26 pixels in from the card sides, from its text
        // top (cursorTop there) down to 13 pixels above the card bottom.
        int top = (screenHeight - levelCardHeight >> 1 >> 1) + getCellState(1024) + 76 + 2 * levelCardMargin + 13;
        int height = levelCardHeight - getCellState(1024) - 2 * levelCardMargin - 102;
        layoutText(0, text, (screenWidth >> 1) - (levelCardWidth >> 1) + 26, top, levelCardWidth - 52, height, 0, 0, 0, true);
        levelSelection = levelFocus;
        canScroll = pageCount > 1;
    }
}
