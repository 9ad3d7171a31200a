import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {

    private static int[] values;
    private static int state;
    private static byte[] buffer = new byte[4096];
    private static int count;
    private static int index = 0;
    private static byte[] data;
    private static int screenWidth;
    private static int screenHeight;
    private static int mode;
    private static boolean enabled;
    private static String[] labels = new String[265];
    private static boolean[] flags = new boolean[132];
    private static int step;
    private static int phase;
    private static int timer;
    private static boolean paused;
    private static boolean visible;
    private static boolean ready;
    private static int offset;
    private static int level;
    private static int total;
    private static int limit;
    private static int position;
    private static int size;
    private static int selection;
    private static String text;
    private static boolean progressChanged;
    private static boolean inputLocked;
    private static int[] table;
    private static int selectedBuff;
    private static int[] entries;
    private static int gameTime;
    private static int[] tmpParams;
    private static int[] chestsOpened;
    private static int currentRoom;
    private static int cursorY;
    private static int firstSwitch;
    private static int secondSwitch;
    private static int pulseCell;
    private static int starsCell;
    private static int lockedX;
    private static int lockedY;
    private static int lockedDirection;
    private static int cameraX;
    private static int cameraY;
    private static int prevCameraX;
    private static int prevCameraY;
    private static int orientation;
    private static int actionState;
    private static int pathOffsetX;
    private static int pathOffsetY;
    private static int frameAccumulator;
    private static int dragX;
    private static int dragY;
    private static boolean introPhase;
    private static int ammoCur;
    private static int introTimer;
    private static int currentLevel;
    private static int starsEffect;
    private static int starsTimer;
    private static int pulseRemaining;
    private static int pulseTimer;
    private static int currentMenuIndex;
    private static int lastMenuIndex;
    private static int titleCursorX;
    private static int titleCursorY;
    private static boolean turningCorner;
    private static int dialogState;
    private static int dialogTicks;
    private static int dialogFrame;
    private static int dialogOpening;
    private static boolean dialogClosing;
    private static boolean gameActive;
    private static boolean scrollOutPending;
    private static boolean fastScroll;
    private static int accumulatedTime;
    private static boolean snapPending;
    private static boolean dragged;
    private static boolean paintToggle;
    private static boolean itemFlag;
    private static int[] menuPoints;
    private static int[] cellData;
    private static int[] pathLinks;
    private static int[] cellStates;
    private static int fadeLevel;
    private static boolean morphActive;
    private static int animFrame;
    private static int bobPhase;
    private static int moveFrame;
    private static boolean hintActive;
    private static int moveTimer;

    // Positions are fixed-point values with 12 fractional bits.
    private static void updateFrame(int delta, int screenId) {
        if (screenId == 2101) {
            if (morphActive) {
                if (!itemFlag) {
                    animFrame += delta;
                    // One burst per 100 time units while bobPhase is positive. Since bobPhase is
                    // set to 500, each fade cycle gives five bursts.
                    while (animFrame >= 100) {
                        if (bobPhase > 0) {
                            for (int i = 0; i < 2891; i++) {
                                if (cellStates[i] > 0 && cellStates[i] != 64) {
                                    int pos = indexToScreenPos(i);
                                    // pos packs x in its high 16 bits and signed y in its low 16
                                    // bits; both are then converted to fixed point.
                                    int x = pos >> 16 << 12;
                                    int y = (short) pos << 12;
                                    // The x jitter is -28 to +27 pixels and the y jitter is -13 to
                                    // +14. The fifth value runs from -14 to -27.5 in 0.5 steps.
                                    addEntry(20, 450, x - (28 << 12) + (nextPositiveRandom() % 56 << 12),
                                            y + (14 << 12) - (nextPositiveRandom() % 28 << 12),
                                            -2048 * 28 - 2048 * (nextPositiveRandom() % 28), 75, 0);
                                }
                            }
                        }
                        animFrame -= 100;
                        bobPhase -= 100;
                    }
                    fadeLevel += delta;
                    if (fadeLevel >= 500) {
                        bobPhase = 500;
                        fadeLevel -= 500;
                        // All active cells are set to 64 before any overlay runs, so
                        // applyTileOverlays sees the final state of every cell.
                        for (int i = 0; i < 2891; i++) {
                            if (cellStates[i] > 0 && cellStates[i] != 64) {
                                cellStates[i] = 64;
                            }
                        }
                        for (int i = 0; i < 2891; i++) {
                            if (cellStates[i] == 64) {
                                applyTileOverlays(i);
                            }
                        }
                    }
                    boolean z = false;
                    // The morph stops, and triggerCellEvents fires, only once no positive state
                    // other than 64 remains.
                    for (int i = 0; i < 2891; i++) {
                        if (cellStates[i] > 0 && cellStates[i] != 64) {
                            z = true;
                            break;
                        }
                    }
                    morphActive = z;
                    if (!z) {
                        triggerCellEvents();
                    }
                } else {
                    // itemFlag skips the morph for exactly one call.
                    itemFlag = false;
                }
            }
            accumulatedTime += delta;
            gameTime += delta;
            advanceTime(delta);
            // Runs only while bit 22 is unset; firstSwitch stays 1 once handleInput sets it.
            if (firstSwitch == 1 && isBitUnset(22)) {
                setAnimStep(22);
                showMessage(labels[138]);
                playSound(4, 1, 1);
                progressChanged = true;
            }
            if (secondSwitch == 1 && isBitUnset(23)) {
                setAnimStep(23);
                showMessage(labels[139]);
                playSound(4, 1, 1);
                progressChanged = true;
            }
            if (pulseCell > -1) {
                pulseTimer += delta;
                // Spawns every 25 units until pulseRemaining is used up.
                while (pulseTimer >= 25) {
                    if (pulseRemaining > 0) {
                        spawnParticles(pulseCell);
                    } else {
                        pulseCell = -1;
                    }
                    pulseTimer -= 25;
                    pulseRemaining -= 25;
                }
            }
            starsTimer += delta;
            // starsEffect 200 gives 40 spawn ticks of 5 units each.
            while (starsTimer >= 5) {
                if (starsEffect > 0) {
                    spawnParticles(starsCell);
                } else {
                    starsCell = -1;
                }
                starsTimer -= 5;
                starsEffect -= 5;
            }
            if (introPhase) {
                int cellX;
                int cellY;
                int remaining;
                int i = getRow(currentLevel);
                // One pickup every 150 time units. The total is 5, or 10, 15 or 20 for rows 2, 5
                // and 6.
                if (introTimer > ammoCur * 150) {
                    cellX = cellData[currentLevel * 11];
                    cellY = cellData[currentLevel * 11 + 1];
                    // Camera position is converted from fixed point to pixels and added to the
                    // cell's coordinates.
                    spawnPickup((cameraX >> 12) + cellX, (cameraY >> 12) + cellY, true);
                    ammoCur++;
                }
                remaining = 5;
                if (i == 2) {
                    remaining = 10;
                } else if (i == 5) {
                    remaining = 15;
                } else if (i == 6) {
                    remaining = 20;
                }
                if (ammoCur >= remaining) {
                    introPhase = false;
                    introTimer = 0;
                } else {
                    introTimer += delta;
                }
            }
            if (hintActive) {
                moveTimer += delta;
                // The hint clears after 2000 time units.
                if (moveTimer >= 2000) {
                    hintActive = false;
                    moveTimer = 0;
                    moveFrame = -1;
                }
            }
        }
        frameAccumulator += delta;
        // Fixed steps of 15 time units. The remainder carries to the next call, and a remainder of
        // exactly 15 waits.
        while (frameAccumulator > 15) {
            if (screenId == 2101) {
                int cellIndex = rowStartIndex(currentRoom) + cursorY;
                if (snapPending && pathOffsetX == 0 && pathOffsetY == 0 && !turningCorner) {
                    snapPending = false;
                    int j = cellData[cellIndex * 11];
                    int k = cellData[cellIndex * 11 + 1];
                    titleCursorX = j;
                    titleCursorY = k;
                }
                // A cornered move runs in two legs. The first leg targets the link's waypoint;
                // when it arrives, the offset is reset to run from that waypoint to the cell.
                // dialogState holds the cell the move started from.
                if (pathOffsetX == 0 && pathOffsetY == 0 && turningCorner) {
                    turningCorner = false;
                    int cellX = cellData[cellIndex * 11];
                    int cellY = cellData[cellIndex * 11 + 1];
                    titleCursorX = cellX;
                    titleCursorY = cellY;
                    int fromX = cellX;
                    int fromY = cellY;
                    // pathLinks holds 98 records of four ints: lower cell, higher cell, waypoint
                    // x, waypoint y. The pair is stored lower-first, so the comparison order flips
                    // when moving toward a lower cell.
                    for (int link = 0; link < 392; link += 4) {
                        if (cellIndex > dialogState) {
                            if (pathLinks[link] == dialogState && pathLinks[link + 1] == cellIndex) {
                                fromX = pathLinks[link + 2];
                                fromY = pathLinks[link + 3];
                                break;
                            }
                        } else if (pathLinks[link + 1] == dialogState && pathLinks[link] == cellIndex) {
                            fromX = pathLinks[link + 2];
                            fromY = pathLinks[link + 3];
                            break;
                        }
                    }
                    pathOffsetX = cellX - fromX << 12;
                    pathOffsetY = cellY - fromY << 12;
                    int centerX = (screenWidth >> 1) - ((cellX * 512) >> 9);
                    int centerY = (screenHeight >> 1) - ((cellY * 512) >> 9);
                    prevCameraX = cameraX;
                    prevCameraY = cameraY;
                    // The offset is the old camera minus the new centred position, so cameraX
                    // below comes out equal to prevCameraX. The view does not jump; it eases from
                    // there as the offset is pulled to zero.
                    orientation = prevCameraX - (centerX << 12);
                    actionState = prevCameraY - (centerY << 12);
                    cameraX = ((screenWidth >> 1) - ((cellX * 512) >> 9) << 12) + orientation;
                    cameraY = ((screenHeight >> 1) - ((cellY * 512) >> 9) << 12) + actionState;
                }
            }
            if (orientation != 0 || actionState != 0) {
                int targetX;
                int targetY;
                int baseY;
                if (screenId == 2101) {
                    int cell = rowStartIndex(currentRoom) + cursorY;
                    targetX = cellData[cell * 11];
                    targetY = cellData[cell * 11 + 1];
                    // Re-targets the waypoint while the first leg of a corner is still in
                    // progress.
                    if (turningCorner) {
                        for (int link = 0; link < 392; link += 4) {
                            if (cell > dialogState) {
                                if (pathLinks[link] == dialogState && pathLinks[link + 1] == cell) {
                                    targetX = pathLinks[link + 2];
                                    targetY = pathLinks[link + 3];
                                    turningCorner = true;
                                    break;
                                }
                            } else if (pathLinks[link + 1] == dialogState && pathLinks[link] == cell) {
                                targetX = pathLinks[link + 2];
                                targetY = pathLinks[link + 3];
                                turningCorner = true;
                                break;
                            }
                        }
                    }
                    baseY = screenHeight >> 1;
                } else {
                    targetX = menuPoints[currentMenuIndex << 1];
                    targetY = menuPoints[(currentMenuIndex << 1) + 1];
                    // Menu targets sit screenHeight / 16 above the centre.
                    baseY = (screenHeight >> 1) - (screenHeight >> 4);
                }
                cameraX = ((screenWidth >> 1) - ((targetX * 512) >> 9) << 12) + orientation;
                cameraY = (baseY - ((targetY * 512) >> 9) << 12) + actionState;
            }
            int shiftY;
            int shiftX;
            // For one step, fastScroll passes 4096 horizontally and 128 vertically; otherwise both
            // are 512.
            if (fastScroll) {
                shiftY = 5;
                shiftX = 0;
            } else {
                shiftY = 3;
                shiftX = 3;
            }
            if (scrollOutPending) {
                // Ease the vertical offset toward three quarters of the screen height
                int target = 3 * screenHeight << 12 >> 2;
                int diff = target - actionState;
                int sign = diff < 0 ? -1 : 1;
                int distance = sign * diff;
                // The step grows as the distance shrinks and is never below one pixel (4096). With
                // screenHeight 320, target is 240 << 12; from 0 the first step is 4096. Once the
                // step covers the remaining distance, the value snaps to the target.
                int stepSize = (target - distance) / 34 + 4096;
                actionState = stepSize >= distance ? target : actionState + sign * stepSize;
            } else {
                if (screenId == 2101 && !fastScroll) {
                    orientation = clampToward(orientation, 0, 16, 4096);
                    actionState = clampToward(actionState, 0, 16, 4096);
                } else {
                    orientation = clampToward(orientation, 0, 4096 >> shiftX, 4096);
                    actionState = clampToward(actionState, 0, 4096 >> shiftY, 4096);
                }
                pathOffsetX = clampToward(pathOffsetX, 0, 64, 4096);
                pathOffsetY = clampToward(pathOffsetY, 0, 64, 4096);
            }
            if (screenId == 2096) {
                // The dialog pulse between 0 and 28 pixels runs only after the menu slide offsets
                // reach zero.
                if (dialogFrame == 0 && dialogTicks == 0) {
                    if (dialogOpening <= 0) {
                        dialogClosing = true;
                    } else if (dialogOpening >= 28 << 12) {
                        dialogClosing = false;
                    }
                    if (dialogClosing) {
                        dialogOpening = clampToward(dialogOpening, 28 << 12, 16, 2896);
                    } else {
                        dialogOpening = clampToward(dialogOpening, 0, 16, 2896);
                    }
                }
                dialogFrame = clampToward(dialogFrame, 0, 128, 4096);
                dialogTicks = clampToward(dialogTicks, 0, 128, 4096);
            }
            if (fastScroll) {
                fastScroll = false;
            }
            boolean flag = false;
            // After resetToStart the loop breaks without subtracting 15, so the pending time is
            // kept.
            if (scrollOutPending) {
                scrollOutPending = false;
                resetToStart();
                flag = true;
            } else {
                // startGame runs inside a step, and only once per gameActive request.
                if (gameActive) {
                    startGame();
                    gameActive = false;
                }
                if (screenId == 2096) {
                    clampCameraCentered();
                } else {
                    clampCamera();
                }
            }
            if (flag) {
                break;
            }
            frameAccumulator -= 15;
        }
        if (scrollOutPending && orientation == 0 && actionState == 0) {
            scrollOutPending = false;
        }
        if (screenId == 2101 || screenId == 2096) {
            // paintScreen2 runs on every second call only.
            if (paintToggle) {
                paintScreen2(screenId);
                paintToggle = false;
            } else {
                paintToggle = true;
            }
        }
    }

    private static void handleInput(int screenId, int dx, int dy) {
        if (inputLocked) {
            return;
        }
        if (screenId == 2101) {
            if (pathOffsetX == 0 && pathOffsetY == 0 && !turningCorner) {
                int targetCell = rowStartIndex(currentRoom) + cursorY;
                int fromCell = targetCell;
                // cellData holds 11 ints per cell: [0] x, [1] y, [2] kind, [7] to [10] the up,
                // down, left and right links.
                int leftLink = cellData[targetCell * 11 + 9];
                int rightLink = cellData[targetCell * 11 + 10];
                int upLink = cellData[targetCell * 11 + 7];
                int downLink = cellData[targetCell * 11 + 8];
                int direction = -1;
                // Horizontal input wins over vertical, and only one direction is taken.
                if (dx < 0) {
                    direction = leftLink;
                } else if (dx > 0) {
                    direction = rightLink;
                } else if (dy < 0) {
                    direction = upLink;
                } else if (dy > 0) {
                    direction = downLink;
                }
                // && binds tighter than ||. Link values: 0 or more is a cell in this room's row,
                // -2 is the previous room, -3 is the next room, -1 is no link.
                if (direction >= 0 && isCellOccupied(rowStartIndex(currentRoom) + direction)
                        || direction == -2 && isOccupied(currentRoom - 1)
                        || direction == -3 && isOccupied(currentRoom)) {
                    if (direction == -3) {
                        // The first cell of the next room follows this cell in the global index,
                        // and the last cell of the previous room precedes it.
                        targetCell++;
                    } else if (direction == -2) {
                        targetCell--;
                    } else {
                        targetCell = rowStartIndex(currentRoom) + direction;
                    }
                    int kind = cellData[targetCell * 11 + 2];
                    if ((kind != 8) && (kind != 12)) {
                        // Kinds 15 to 19 block the move until that row is occupied; the prompt
                        // receives 1 to 5.
                        if ((kind >= 15) && (kind <= 19) && !isOccupied(getRow(targetCell))) {
                            lockedDirection = direction;
                            lockedX = cellData[targetCell * 11];
                            lockedY = cellData[targetCell * 11 + 1];
                            showLockedPrompt(kind - 14);
                        } else {
                            int fromKind;
                            // Moving directly between two cells whose kinds are both 10 or 11 does
                            // nothing.
                            if (kind != 10 && kind != 11
                                    || (fromKind = cellData[fromCell * 11 + 2]) != 10 && fromKind != 11) {
                                int current = rowStartIndex(currentRoom) + cursorY;
                                int currentX = cellData[current * 11];
                                int currentY = cellData[current * 11 + 1];
                                if (direction == -2) {
                                    // The cursor becomes the index, within the previous room's
                                    // row, of the cell just before the current one.
                                    advanceStep(-1, current - rowStartIndex(currentRoom - 1) - 1);
                                } else if (direction == -3) {
                                    advanceStep(1, 0);
                                } else {
                                    cursorY = direction;
                                }
                                prevCameraX = cameraX;
                                prevCameraY = cameraY;
                                int targetX = cellData[targetCell * 11];
                                int targetY = cellData[targetCell * 11 + 1];
                                for (int link = 0; link < 392; link += 4) {
                                    if (targetCell > current) {
                                        if (pathLinks[link] == current && pathLinks[link + 1] == targetCell) {
                                            targetX = pathLinks[link + 2];
                                            targetY = pathLinks[link + 3];
                                            turningCorner = true;
                                            break;
                                        }
                                    } else if (pathLinks[link + 1] == current && pathLinks[link] == targetCell) {
                                        targetX = pathLinks[link + 2];
                                        targetY = pathLinks[link + 3];
                                        turningCorner = true;
                                        break;
                                    }
                                }
                                // The step loop uses this later to find the same link for the
                                // second leg of a corner.
                                dialogState = current;
                                titleCursorX = targetX;
                                titleCursorY = targetY;
                                pathOffsetX = (targetX - currentX) << 12;
                                pathOffsetY = (targetY - currentY) << 12;
                                int centerX = (screenWidth >> 1) - ((targetX * 512) >> 9);
                                int centerY = (screenHeight >> 1) - ((targetY * 512) >> 9);
                                orientation = prevCameraX - (centerX << 12);
                                actionState = prevCameraY - (centerY << 12);
                                cameraX = ((screenWidth >> 1) - ((targetX * 512) >> 9) << 12) + orientation;
                                cameraY = ((screenHeight >> 1) - ((targetY * 512) >> 9) << 12) + actionState;
                                return;
                            }
                        }
                    } else {
                        // Rooms 1 and 3 act as switches. The sound plays only on the first press,
                        // and the step loop reacts to the switch value.
                        if (currentRoom == 1) {
                            if (firstSwitch != 1) {
                                playSound(8, 1, 1);
                            }
                            firstSwitch = 1;
                            return;
                        }
                        if (currentRoom == 3) {
                            if (secondSwitch != 1) {
                                playSound(8, 1, 1);
                            }
                            secondSwitch = 1;
                            return;
                        }
                        if ((currentRoom == 5) && (kind == 8)) {
                            if (chestsOpened[currentRoom - 1] < 1) {
                                currentLevel = targetCell;
                                introPhase = true;
                                ammoCur = 0;
                                chestsOpened[currentRoom - 1]++;
                                if (chestsOpened[currentRoom - 1] >= 1) {
                                    starsCell = targetCell;
                                    starsEffect = 200;
                                    playSound(8, 1, 1);
                                    return;
                                }
                            }
                            return;
                        }
                        // A chest opens at most once per room, and not while pickups are still
                        // spawning.
                        if (!introPhase && (chestsOpened[currentRoom] < 1)) {
                            currentLevel = targetCell;
                            introPhase = true;
                            ammoCur = 0;
                            chestsOpened[currentRoom]++;
                            if (chestsOpened[currentRoom] >= 1) {
                                starsCell = targetCell;
                                starsEffect = 200;
                                playSound(8, 1, 1);
                            }
                        }
                    }
                } else if ((direction == -2) && isOccupied(currentRoom - 1)) {
                    currentRoom--;
                }
            }
            return;
        }
        if (dx != 0) {
            lastMenuIndex = currentMenuIndex;
            currentMenuIndex += dx;
            // Seven menu entries, wrapping between 0 and 6.
            if (currentMenuIndex >= 7) {
                currentMenuIndex = 0;
            }
            if (currentMenuIndex < 0) {
                currentMenuIndex = 6;
            }
            centerOnSelection(screenId, false);
            int frameIndex = getFrameIndex(0);
            // Frame indices are stored only for entries 0 to 4.
            if (selectedBuff < 5) {
                tmpParams[selectedBuff] = frameIndex;
            }
            selectedBuff = currentMenuIndex;
            refreshMenu(false, true, false);
        }
        if (dy > 0) {
            incrementIndex(0);
        }
        if (dy < 0) {
            decrementIndex(0);
        }
    }

    private static boolean advanceStep(int roomStep, int cell) {
        currentRoom += roomStep;
        if (currentRoom >= 7) {
            currentRoom = 0;
        }
        cursorY = cell;
        // Any non-zero value makes the step loop recompute the camera; handleInput overwrites it
        // straight after.
        orientation = 1;
        refreshLevelName();
        return false;
    }

    private static void centerOnSelection(int screenId, boolean immediate) {
        prevCameraX = cameraX;
        prevCameraY = cameraY;
        int targetX;
        int targetY;
        int baseY;
        if (screenId == 2101) {
            int cell = rowStartIndex(currentRoom) + cursorY;
            targetX = cellData[cell * 11];
            targetY = cellData[cell * 11 + 1];
            titleCursorX = targetX;
            titleCursorY = targetY;
            baseY = screenHeight >> 1;
        } else {
            targetX = menuPoints[currentMenuIndex << 1];
            targetY = menuPoints[(currentMenuIndex << 1) + 1];
            baseY = (screenHeight >> 1) - (screenHeight >> 4);
        }
        int centerX = (screenWidth >> 1) - ((targetX * 512) >> 9);
        int centerY = baseY - ((targetY * 512) >> 9);
        // When immediate, all offsets are zero, so the camera jumps to the target. Otherwise the
        // menu offsets hold the distance between the two menu points in fixed point.
        if (!immediate) {
            orientation = prevCameraX - (centerX << 12);
            actionState = prevCameraY - (centerY << 12);
            if (screenId == 2101) {
                pathOffsetX = orientation;
                pathOffsetY = actionState;
            } else {
                int prevX = menuPoints[lastMenuIndex << 1];
                int prevY = menuPoints[(lastMenuIndex << 1) + 1];
                dialogTicks = (targetX - prevX) << 12;
                dialogFrame = (targetY - prevY) << 12;
            }
        } else {
            orientation = 0;
            actionState = 0;
            if (screenId == 2101) {
                pathOffsetX = 0;
                pathOffsetY = 0;
            } else {
                dialogTicks = 0;
                dialogFrame = 0;
            }
        }
        cameraX = ((screenWidth >> 1) - ((targetX * 512) >> 9) << 12) + orientation;
        cameraY = (baseY - ((targetY * 512) >> 9) << 12) + actionState;
    }

    private static void moveCamera(int screenId, boolean dragging, int sx, int sy) {
        if (dragging) {
            dragged = true;
            // The drag delta is in pixels and is added to the camera in fixed point.
            int j3 = sx - dragX;
            int k3 = sy - dragY;
            dragX = sx;
            dragY = sy;
            cameraX += j3 << 12;
            cameraY += k3 << 12;
            if (screenId != 2096) {
                clampCamera();
                return;
            }
            clampCameraCentered();
        } else {
            // The press point is recorded so the first drag delta starts from it.
            dragX = sx;
            dragY = sy;
        }
    }

    private static void clampCamera() {
        // The map is 1024 by 1024 pixels. With screenWidth 240, cameraX stays between -784 << 12
        // and 0.
        if (cameraX > 0) {
            cameraX = 0;
        } else if (cameraX < -1024 + screenWidth << 12) {
            cameraX = -1024 + screenWidth << 12;
        }
        if (cameraY > 0) {
            cameraY = 0;
        } else if (cameraY < -1024 + screenHeight << 12) {
            cameraY = -1024 + screenHeight << 12;
        }
    }

    // Centered variant
    private static void clampCameraCentered() {
        // [0] and [12] are the x of menu points 0 and 6; [3] and [13] are the y of points 1 and 6.
        int k = menuPoints[0];
        int l = menuPoints[12];
        int i1 = menuPoints[3];
        int j1 = menuPoints[13];
        if (cameraX > -k + (screenWidth >> 2) << 12) {
            cameraX = -k + (screenWidth >> 2) << 12;
        } else if (cameraX < -l + (screenWidth >> 1) + (screenWidth >> 2) << 12) {
            cameraX = -l + (screenWidth >> 1) + (screenWidth >> 2) << 12;
        }
        if (cameraX >= -k + (screenWidth >> 2) << 12 && cameraX <= -l + (screenWidth >> 1) + (screenWidth >> 2) << 12) {
            // Horizontally this always ends with cameraX at ((screenWidth - k - l) >> 1) << 12,
            // the midpoint of the two bounds above. Whichever order the bounds are in, the clamps
            // leave cameraX between them. For example, screenWidth 240, k 20 and l 300 give -40 <<
            // 12, which puts x 160 at screen x 120.
            cameraX = -k - l + screenWidth >> 1 << 12;
        }
        if (cameraY > -i1 + (screenHeight >> 1) - (screenHeight >> 4) << 12) {
            cameraY = -i1 + (screenHeight >> 1) - (screenHeight >> 4) << 12;
        } else if (cameraY < -j1 + (screenHeight >> 1) << 12) {
            cameraY = -j1 + (screenHeight >> 1) << 12;
        }
    }
}
