import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    // ---- NEW FIELDS (not in GameScreen.java) ----
    private static boolean progressChanged;
    private static boolean inputLocked;
    private static int mapRoomsShown = -1;
    private static int bossTimer;
    private static int[] spriteData;
    private static int morphTimer;
    private static boolean morphActive;
    private static int morphTick;
    private static int morphBurst;

    // Positions are fixed-point values with 12 fractional bits.
    private static void updateFrame(int delta, int screenId) {
        if (screenId == 2101) {
            if (morphActive) {
                if (!dustOn) {
                    morphTick += delta;
                    // One burst per 100 time units while morphBurst is positive. Since morphBurst is
                    // set to 500, each fade cycle gives five bursts.
                    while (morphTick >= 100) {
                        if (morphBurst > 0) {
                            for (int i = 0; i < 2891; i++) {
                                if (cellStates[i] > 0 && cellStates[i] != 64) {
                                    int pos = indexToScreenPos(i);
                                    // pos packs x in its high 16 bits and signed y in its low 16
                                    // bits; both are then converted to fixed point.
                                    int x = pos >> 16 << 12;
                                    int y = (short) pos << 12;
                                    // The x jitter is -28 to +27 pixels and the y jitter is -13 to
                                    // +14. The fifth value runs from -14 to -27.5 in 0.5 steps.
                                    createEntity(20, 450, x - (28 << 12) + (nextPositiveRandom() % 56 << 12),
                                            y + (14 << 12) - (nextPositiveRandom() % 28 << 12),
                                            -2048 * 28 - 2048 * (nextPositiveRandom() % 28), 75, 0);
                                }
                            }
                        }
                        morphTick -= 100;
                        morphBurst -= 100;
                    }
                    morphTimer += delta;
                    if (morphTimer >= 500) {
                        morphBurst = 500;
                        morphTimer -= 500;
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
                    // dustOn skips the morph for exactly one call.
                    dustOn = false;
                }
            }
            accumulatedTime += delta;
            gameTime += delta;
            advanceTime(delta);
            // Runs only while bit 22 is unset; hasFlagA stays 1 once handleInput sets it.
            if (hasFlagA == 1 && isBitUnset(22)) {
                setAnimStep(22);
                showMessage(labels[138]);
                playSound(4, 1, 1);
                progressChanged = true;
            }
            if (farmCount == 1 && isBitUnset(23)) {
                setAnimStep(23);
                showMessage(labels[139]);
                playSound(4, 1, 1);
                progressChanged = true;
            }
            if (effectSlotA > -1) {
                effectTimerD += delta;
                // Spawns every 25 units until effectTimerC is used up.
                while (effectTimerD >= 25) {
                    if (effectTimerC > 0) {
                        spawnParticles(effectSlotA);
                    } else {
                        effectSlotA = -1;
                    }
                    effectTimerD -= 25;
                    effectTimerC -= 25;
                }
            }
            currentTileset += delta;
            // actionDelay 200 gives 40 spawn ticks of 5 units each.
            while (currentTileset >= 5) {
                if (actionDelay > 0) {
                    spawnParticles(effectSlotB);
                } else {
                    effectSlotB = -1;
                }
                currentTileset -= 5;
                actionDelay -= 5;
            }
            if (isMoving) {
                int cellX;
                int cellY;
                int remaining;
                int i = getRow(currentLevel);
                // One pickup every 150 time units. The total is 5, or 10, 15 or 20 for rows 2, 5
                // and 6.
                if (lightY > actionTimer * 150) {
                    cellX = spriteData[currentLevel * 11];
                    cellY = spriteData[currentLevel * 11 + 1];
                    // Camera position is converted from fixed point to pixels and added to the
                    // cell's coordinates.
                    drawShockwave((cameraX >> 12) + cellX, (cameraY >> 12) + cellY, true);
                    actionTimer++;
                }
                remaining = 5;
                if (i == 2) {
                    remaining = 10;
                } else if (i == 5) {
                    remaining = 15;
                } else if (i == 6) {
                    remaining = 20;
                }
                if (actionTimer >= remaining) {
                    isMoving = false;
                    lightY = 0;
                } else {
                    lightY += delta;
                }
            }
            if (hintShown) {
                comboTimer += delta;
                // The hint clears after 2000 time units.
                if (comboTimer >= 2000) {
                    hintShown = false;
                    comboTimer = 0;
                    lastSelection = -1;
                }
            }
        }
        frameAccumulator += delta;
        // Fixed steps of 15 time units. The remainder carries to the next call, and a remainder of
        // exactly 15 waits.
        while (frameAccumulator > 15) {
            if (screenId == 2101) {
                int cellIndex = rowStartIndex(currentRoom) + currentCol;
                if (ashFall && flashA == 0 && flashB == 0 && !turningCorner) {
                    ashFall = false;
                    int j = spriteData[cellIndex * 11];
                    int k = spriteData[cellIndex * 11 + 1];
                    focusX = j;
                    colTarget = k;
                }
                // A cornered move runs in two legs. The first leg targets the link's waypoint;
                // when it arrives, the offset is reset to run from that waypoint to the cell.
                // dialogIndex3 holds the cell the move started from.
                if (flashA == 0 && flashB == 0 && turningCorner) {
                    turningCorner = false;
                    int cellX = spriteData[cellIndex * 11];
                    int cellY = spriteData[cellIndex * 11 + 1];
                    focusX = cellX;
                    colTarget = cellY;
                    int fromX = cellX;
                    int fromY = cellY;
                    // lutIn holds 98 records of four ints: lower cell, higher cell, waypoint
                    // x, waypoint y. The pair is stored lower-first, so the comparison order flips
                    // when moving toward a lower cell.
                    for (int link = 0; link < 392; link += 4) {
                        if (cellIndex > dialogIndex3) {
                            if (lutIn[link] == dialogIndex3 && lutIn[link + 1] == cellIndex) {
                                fromX = lutIn[link + 2];
                                fromY = lutIn[link + 3];
                                break;
                            }
                        } else if (lutIn[link + 1] == dialogIndex3 && lutIn[link] == cellIndex) {
                            fromX = lutIn[link + 2];
                            fromY = lutIn[link + 3];
                            break;
                        }
                    }
                    flashA = cellX - fromX << 12;
                    flashB = cellY - fromY << 12;
                    int centerX = (screenWidth >> 1) - ((cellX * 512) >> 9);
                    int centerY = (screenHeight >> 1) - ((cellY * 512) >> 9);
                    prevCameraX = cameraX;
                    prevCameraY = cameraY;
                    // The offset is the old camera minus the new centred position, so cameraX
                    // below comes out equal to prevCameraX. The view does not jump; it eases from
                    // there as the offset is pulled to zero.
                    cameraOffsetX = prevCameraX - (centerX << 12);
                    cameraOffsetY = prevCameraY - (centerY << 12);
                    cameraX = ((screenWidth >> 1) - ((cellX * 512) >> 9) << 12) + cameraOffsetX;
                    cameraY = ((screenHeight >> 1) - ((cellY * 512) >> 9) << 12) + cameraOffsetY;
                }
            }
            if (cameraOffsetX != 0 || cameraOffsetY != 0) {
                int targetX;
                int targetY;
                int baseY;
                if (screenId == 2101) {
                    int cell = rowStartIndex(currentRoom) + currentCol;
                    targetX = spriteData[cell * 11];
                    targetY = spriteData[cell * 11 + 1];
                    // Re-targets the waypoint while the first leg of a corner is still in
                    // progress.
                    if (turningCorner) {
                        for (int link = 0; link < 392; link += 4) {
                            if (cell > dialogIndex3) {
                                if (lutIn[link] == dialogIndex3 && lutIn[link + 1] == cell) {
                                    targetX = lutIn[link + 2];
                                    targetY = lutIn[link + 3];
                                    turningCorner = true;
                                    break;
                                }
                            } else if (lutIn[link + 1] == dialogIndex3 && lutIn[link] == cell) {
                                targetX = lutIn[link + 2];
                                targetY = lutIn[link + 3];
                                turningCorner = true;
                                break;
                            }
                        }
                    }
                    baseY = screenHeight >> 1;
                } else {
                    targetX = animFrames[currentMenuIndex << 1];
                    targetY = animFrames[(currentMenuIndex << 1) + 1];
                    // Menu targets sit screenHeight / 16 above the centre.
                    baseY = (screenHeight >> 1) - (screenHeight >> 4);
                }
                cameraX = ((screenWidth >> 1) - ((targetX * 512) >> 9) << 12) + cameraOffsetX;
                cameraY = (baseY - ((targetY * 512) >> 9) << 12) + cameraOffsetY;
            }
            int shiftY;
            int shiftX;
            // For one step, isFast passes 4096 horizontally and 128 vertically; otherwise both
            // are 512.
            if (isFast) {
                shiftY = 5;
                shiftX = 0;
            } else {
                shiftY = 3;
                shiftX = 3;
            }
            if (isLoading) {
                // Ease the vertical offset toward three quarters of the screen height
                int target = 3 * screenHeight << 12 >> 2;
                int diff = target - cameraOffsetY;
                int sign = diff < 0 ? -1 : 1;
                int distance = sign * diff;
                // The step grows as the distance shrinks and is never below one pixel (4096). With
                // screenHeight 320, target is 240 << 12; from 0 the first step is 4096. Once the
                // step covers the remaining distance, the value snaps to the target.
                int stepSize = (target - distance) / 34 + 4096;
                cameraOffsetY = stepSize >= distance ? target : cameraOffsetY + sign * stepSize;
            } else {
                if (screenId == 2101 && !isFast) {
                    cameraOffsetX = stepToward(cameraOffsetX, 0, 16, 4096);
                    cameraOffsetY = stepToward(cameraOffsetY, 0, 16, 4096);
                } else {
                    cameraOffsetX = stepToward(cameraOffsetX, 0, 4096 >> shiftX, 4096);
                    cameraOffsetY = stepToward(cameraOffsetY, 0, 4096 >> shiftY, 4096);
                }
                flashA = stepToward(flashA, 0, 64, 4096);
                flashB = stepToward(flashB, 0, 64, 4096);
            }
            if (screenId == 2096) {
                // The dialog pulse between 0 and 28 pixels runs only after the menu slide offsets
                // reach zero.
                if (dialogFrame == 0 && dialogTicks == 0) {
                    if (bobPhase <= 0) {
                        bobDirectionUp = true;
                    } else if (bobPhase >= 28 << 12) {
                        bobDirectionUp = false;
                    }
                    if (bobDirectionUp) {
                        bobPhase = stepToward(bobPhase, 28 << 12, 16, 2896);
                    } else {
                        bobPhase = stepToward(bobPhase, 0, 16, 2896);
                    }
                }
                dialogFrame = stepToward(dialogFrame, 0, 128, 4096);
                dialogTicks = stepToward(dialogTicks, 0, 128, 4096);
            }
            if (isFast) {
                isFast = false;
            }
            boolean flag = false;
            // After resetToStart the loop breaks without subtracting 15, so the pending time is
            // kept.
            if (isLoading) {
                isLoading = false;
                restartFromStart();
                flag = true;
            } else {
                // startGame runs inside a step, and only once per dialogClosing request.
                if (dialogClosing) {
                    startGame();
                    dialogClosing = false;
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
        if (isLoading && cameraOffsetX == 0 && cameraOffsetY == 0) {
            isLoading = false;
        }
        if (screenId == 2101 || screenId == 2096) {
            // paintScreen2 runs on every second call only.
            if (isReady) {
                paintScreen2(screenId);
                isReady = false;
            } else {
                isReady = true;
            }
        }
    }

    private static void handleInput(int screenId, int dx, int dy) {
        if (inputLocked) {
            return;
        }
        if (screenId == 2101) {
            if (flashA == 0 && flashB == 0 && !turningCorner) {
                int targetCell = rowStartIndex(currentRoom) + currentCol;
                int fromCell = targetCell;
                // spriteData holds 11 ints per cell: [0] x, [1] y, [2] kind, [7] to [10] the up,
                // down, left and right links.
                int leftLink = spriteData[targetCell * 11 + 9];
                int rightLink = spriteData[targetCell * 11 + 10];
                int upLink = spriteData[targetCell * 11 + 7];
                int downLink = spriteData[targetCell * 11 + 8];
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
                    int kind = spriteData[targetCell * 11 + 2];
                    if ((kind != 8) && (kind != 12)) {
                        // Kinds 15 to 19 block the move until that row is occupied; the prompt
                        // receives 1 to 5.
                        if ((kind >= 15) && (kind <= 19) && !isOccupied(getRow(targetCell))) {
                            lastCol = direction;
                            offsetLeft = spriteData[targetCell * 11];
                            offsetTop = spriteData[targetCell * 11 + 1];
                            showLockedPrompt(kind - 14);
                        } else {
                            int fromKind;
                            // Moving directly between two cells whose kinds are both 10 or 11 does
                            // nothing.
                            if (kind != 10 && kind != 11
                                    || (fromKind = spriteData[fromCell * 11 + 2]) != 10 && fromKind != 11) {
                                int current = rowStartIndex(currentRoom) + currentCol;
                                int currentX = spriteData[current * 11];
                                int currentY = spriteData[current * 11 + 1];
                                if (direction == -2) {
                                    // The cursor becomes the index, within the previous room's
                                    // row, of the cell just before the current one.
                                    advanceStep(-1, current - rowStartIndex(currentRoom - 1) - 1);
                                } else if (direction == -3) {
                                    advanceStep(1, 0);
                                } else {
                                    currentCol = direction;
                                }
                                prevCameraX = cameraX;
                                prevCameraY = cameraY;
                                int targetX = spriteData[targetCell * 11];
                                int targetY = spriteData[targetCell * 11 + 1];
                                for (int link = 0; link < 392; link += 4) {
                                    if (targetCell > current) {
                                        if (lutIn[link] == current && lutIn[link + 1] == targetCell) {
                                            targetX = lutIn[link + 2];
                                            targetY = lutIn[link + 3];
                                            turningCorner = true;
                                            break;
                                        }
                                    } else if (lutIn[link + 1] == current && lutIn[link] == targetCell) {
                                        targetX = lutIn[link + 2];
                                        targetY = lutIn[link + 3];
                                        turningCorner = true;
                                        break;
                                    }
                                }
                                // The step loop uses this later to find the same link for the
                                // second leg of a corner.
                                dialogIndex3 = current;
                                focusX = targetX;
                                colTarget = targetY;
                                flashA = (targetX - currentX) << 12;
                                flashB = (targetY - currentY) << 12;
                                int centerX = (screenWidth >> 1) - ((targetX * 512) >> 9);
                                int centerY = (screenHeight >> 1) - ((targetY * 512) >> 9);
                                cameraOffsetX = prevCameraX - (centerX << 12);
                                cameraOffsetY = prevCameraY - (centerY << 12);
                                cameraX = ((screenWidth >> 1) - ((targetX * 512) >> 9) << 12) + cameraOffsetX;
                                cameraY = ((screenHeight >> 1) - ((targetY * 512) >> 9) << 12) + cameraOffsetY;
                                return;
                            }
                        }
                    } else {
                        // Rooms 1 and 3 act as switches. The sound plays only on the first press,
                        // and the step loop reacts to the switch value.
                        if (currentRoom == 1) {
                            if (hasFlagA != 1) {
                                playSound(8, 1, 1);
                            }
                            hasFlagA = 1;
                            return;
                        }
                        if (currentRoom == 3) {
                            if (farmCount != 1) {
                                playSound(8, 1, 1);
                            }
                            farmCount = 1;
                            return;
                        }
                        if ((currentRoom == 5) && (kind == 8)) {
                            if (blockPoints[currentRoom - 1] < 1) {
                                currentLevel = targetCell;
                                isMoving = true;
                                actionTimer = 0;
                                blockPoints[currentRoom - 1]++;
                                if (blockPoints[currentRoom - 1] >= 1) {
                                    effectSlotB = targetCell;
                                    actionDelay = 200;
                                    playSound(8, 1, 1);
                                    return;
                                }
                            }
                            return;
                        }
                        // A chest opens at most once per room, and not while pickups are still
                        // spawning.
                        if (!isMoving && (blockPoints[currentRoom] < 1)) {
                            currentLevel = targetCell;
                            isMoving = true;
                            actionTimer = 0;
                            blockPoints[currentRoom]++;
                            if (blockPoints[currentRoom] >= 1) {
                                effectSlotB = targetCell;
                                actionDelay = 200;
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
            hoverRow = currentMenuIndex;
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
            if (difficulty < 5) {
                blockIds[difficulty] = frameIndex;
            }
            difficulty = currentMenuIndex;
            setupLevel(false, true, false);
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
        currentCol = cell;
        // Any non-zero value makes the step loop recompute the camera; handleInput overwrites it
        // straight after.
        cameraOffsetX = 1;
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
            int cell = rowStartIndex(currentRoom) + currentCol;
            targetX = spriteData[cell * 11];
            targetY = spriteData[cell * 11 + 1];
            focusX = targetX;
            colTarget = targetY;
            baseY = screenHeight >> 1;
        } else {
            targetX = animFrames[currentMenuIndex << 1];
            targetY = animFrames[(currentMenuIndex << 1) + 1];
            baseY = (screenHeight >> 1) - (screenHeight >> 4);
        }
        int centerX = (screenWidth >> 1) - ((targetX * 512) >> 9);
        int centerY = baseY - ((targetY * 512) >> 9);
        // When immediate, all offsets are zero, so the camera jumps to the target. Otherwise the
        // menu offsets hold the distance between the two menu points in fixed point.
        if (!immediate) {
            cameraOffsetX = prevCameraX - (centerX << 12);
            cameraOffsetY = prevCameraY - (centerY << 12);
            if (screenId == 2101) {
                flashA = cameraOffsetX;
                flashB = cameraOffsetY;
            } else {
                int prevX = animFrames[hoverRow << 1];
                int prevY = animFrames[(hoverRow << 1) + 1];
                dialogTicks = (targetX - prevX) << 12;
                dialogFrame = (targetY - prevY) << 12;
            }
        } else {
            cameraOffsetX = 0;
            cameraOffsetY = 0;
            if (screenId == 2101) {
                flashA = 0;
                flashB = 0;
            } else {
                dialogTicks = 0;
                dialogFrame = 0;
            }
        }
        cameraX = ((screenWidth >> 1) - ((targetX * 512) >> 9) << 12) + cameraOffsetX;
        cameraY = (baseY - ((targetY * 512) >> 9) << 12) + cameraOffsetY;
    }

    private static void moveCamera(int screenId, boolean dragging, int sx, int sy) {
        if (dragging) {
            cameraMoved = true;
            // The drag delta is in pixels and is added to the camera in fixed point.
            int j3 = sx - centerX;
            int k3 = sy - centerY;
            centerX = sx;
            centerY = sy;
            cameraX += j3 << 12;
            cameraY += k3 << 12;
            if (screenId != 2096) {
                clampCamera();
                return;
            }
            clampCameraCentered();
        } else {
            // The press point is recorded so the first drag delta starts from it.
            centerX = sx;
            centerY = sy;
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
        int k = animFrames[0];
        int l = animFrames[12];
        int i1 = animFrames[3];
        int j1 = animFrames[13];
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

    // ---- missing methods (owner group G21-24) ----

    // Map tiles: 2891 = 59 columns x 49 rows over the 1024 x 1024 map, 413 tiles (7 rows) per room.

    // True when node i is the last of its room, i.e. one of its links is -3 (next room).
    private static boolean isRoomEnd(int node) {
        for (int k = 7; k <= 10; k++) {
            if (spriteData[node * 11 + k] == -3) {
                return true;
            }
        }
        return false;
    }

    // Room (0..6) of a map node: rooms are runs of nodes, each closed by its -3 link.
    private static int getRow(int node) {
        int room = 0;
        for (int i = 0; i < node; i++) {
            if (isRoomEnd(i)) {
                room++;
            }
        }
        return room;
    }

    private static int rowStartIndex(int room) {
        int r = 0;
        for (int i = 0; i < 89; i++) {
            if (r == room) {
                return i;
            }
            if (isRoomEnd(i)) {
                r++;
            }
        }
        return 89;
    }

    private static int columnOf(int node) {
        return node - rowStartIndex(getRow(node));
    }

    // cursorX2 is the furthest room opened; the gate behind room r is open once r + 1 is.
    private static boolean isOccupied(int room) {
        return room >= 0 && room < cursorX2;
    }

    private static boolean isAtOrBelow(int room) {
        return room >= 0 && room <= cursorX2;
    }

    // A tapped node may be walked to when one of its links (fields 4/5) is the walker's node.
    private static boolean hasBit(int room, int link) {
        return room == currentRoom && link == currentCol;
    }

    private static boolean isCellOccupied(int cell) {
        return cell >= 0 && cell < 89 && isAtOrBelow(getRow(cell));
    }

    private static int indexToScreenPos(int cell) {
        int x = (cameraX >> 12) + (cell % 59) * 1024 / 59 + 8;
        int y = (cameraY >> 12) + (cell / 59) * 1024 / 49 + 10;
        return (x << 16) + (y & 0xffff);
    }

    // A settled tile gives one last sparkle.
    private static void applyTileOverlays(int cell) {
        int pos = indexToScreenPos(cell);
        createEntity(20, 450, pos >> 16 << 12, (short) pos << 12, -2048 * 28, 75, 0);
    }

    // The morph of a newly opened room is over: keep the progress and refresh the map.
    private static void triggerCellEvents() {
        saveState();
        progressChanged = false;
        refreshLevelName();
    }

    // Rebuilds the node boxes (and with them the caption) for the room the walker is in.
    private static void refreshLevelName() {
        paintScreen2(2101);
    }

    private static void spawnParticles(int cell) {
        int x = (cameraX >> 12) + spriteData[cell * 11];
        int y = (cameraY >> 12) + spriteData[cell * 11 + 1];
        createEntity(20, 450, x - 14 + nextPositiveRandom() % 28 << 12, y - 14 + nextPositiveRandom() % 28 << 12,
                -2048 * 14 - 2048 * (nextPositiveRandom() % 14), 75, 0);
    }

    private static void showMessage(String text) {
        showText(text);
        setIcon(2);
        setTimer(4);
    }

    // Gate 1..5 (cell kind 15..19) is shut: names the room that lies behind it.
    private static void showLockedPrompt(int gate) {
        playSound(3, 1, 1);
        showMessage(labels[47 + mapDirectionToIndex(gate)]);
    }

    // Clocks of the map figures (read by drawAnimatedSprite): bob, sway and the lift of a gate figure.
    private static void advanceTime(int delta) {
        blockCol += delta;
        blockW += blockH * (delta << 5);
        if (blockW >= 16384) {
            blockW = 16384;
            blockH = -1;
        } else if (blockW <= 0) {
            blockW = 0;
            blockH = 1;
        }
        if (bossSpawned) {
            bossTimer = min(bossTimer + delta, 2000);
        }
    }

    // On 2101: a room opened since the last look lifts its gate figure and morphs its tiles in.
    private static void updateUnlocks() {
        if (mapRoomsShown < 0) {
            // Rooms already open when the map is first shown appear at once.
            mapRoomsShown = cursorX2;
            for (int i = 0; i < 2891 && i < (cursorX2 + 1) * 413; i++) {
                cellStates[i] = 64;
            }
        }
        if (bossSpawned && bossTimer >= 2000) {
            bossSpawned = false;
        }
        if (!morphActive && !bossSpawned && mapRoomsShown < cursorX2) {
            int from = rowStartIndex(mapRoomsShown);
            int to = rowStartIndex(mapRoomsShown + 1);
            mapRoomsShown++;
            for (int i = from; i < to; i++) {
                int kind = spriteData[i * 11 + 2];
                if (kind >= 15 && kind <= 19) {
                    bonusKind2 = kind - 14;
                    bossSpawned = true;
                    bossTimer = 0;
                }
            }
            for (int i = mapRoomsShown * 413; i < (mapRoomsShown + 1) * 413 && i < 2891; i++) {
                cellStates[i] = 1;
            }
            morphActive = true;
            dustOn = true;
            morphTimer = 0;
            morphBurst = 500;
            playSound(4, 1, 1);
        }
        if (progressChanged && !morphActive) {
            saveState();
            progressChanged = false;
        }
    }

    // Confirm on the node the walker stands on: a level node (kind below 8) starts its quest level.
    private static void handleCellAction() {
        int node = rowStartIndex(currentRoom) + currentCol;
        if (spriteData[node * 11 + 2] < 8 && !isMoving && flashA == 0 && flashB == 0) {
            gameMode = 2;
            cellParam = node;
            // field 3 of a level node: its challenge creature 0..5
            stageIndex = spriteData[node * 11 + 3];
            saveState();
            setState(2001);
        }
    }
}
