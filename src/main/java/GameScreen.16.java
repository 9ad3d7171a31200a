import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All state is static, so every instance shares one game.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    // ---- NEW FIELDS (not in GameScreen.java) ----
    private static int linesThisTurn;
    private static int[] blockPoints;
    private static int hasFlagA;
    private static boolean bossAlive;


    private static void paintScreen2(int screenId) {
        cameraDelayX = 1;
        if (screenId == 2002) {
            if (autoPlayed) {
                int cheatCount = cheatTimer;
                int left = screenWidth - 266 >> 1;
                int top;
                // top centers a 283 px tall block. gap moves it down by a third of the space left
                // beneath it.
                int gap = (top = screenHeight - 283 >> 1) + (screenHeight - (top + 283)) / 3;
                for (int row = 0; row < 3; ++row) {
                    for (int col = 0; col < cheatCount; ++col) {
                        // Normally only the cells where col + row is odd or equals 2 get boxes. In
                        // mode 2, or on screen 2064 with cursorHistoryY[0] == 1, every cell gets
                        // one.
                        if ((gameMode == 2 || getLevelState() == 2064) && cursorHistoryY[0] == 1
                                || (col + row) % 2 != 0 || col + row == 2) {
                            // Box id is col * 3 + row, while row steps along x and col steps along
                            // y.
                            setHitBox(col * 3 + row, left + row * 83, gap + col * 83, 83, 83, 0, 20);
                        }
                    }
                }
            } else {
                int rows = boardRows();
                for (int col = 0; col < 8; ++col) {
                    for (int row = 0; row < rows; ++row) {
                        // Id row * 8 + col follows the index % 8 / index / 8 split used by the
                        // effect code. Cells are 28 x 27 px.
                        setHitBox((row << 3) + col, boardX2 + col * 28, boardY2 + row * 27, 28, 27, 0, 20);
                    }
                }

                int panelX = boardX2 + 56;
                int panelY = boardY2 + boardRows() * 27;
                // Ids getCellCount() and getCellCount() + 1 are the ones handleCommand treats as
                // the panel and the option. The panel spans the four middle columns below the
                // board.
                setHitBox(boardCellCount(), panelX, panelY, 112, screenHeight - panelY, 0, 20);
                int baseY = boardY2;
                // Height baseY with the bottom edge at the board top, so this box covers from y =
                // 0 down to the board.
                setHitBox(boardCellCount() + 1, panelX, baseY, 112, baseY, 0, 36);
            }

        } else if (screenId == 2096) {
            for (int i = 0; i < 7; ++i) {
                setHitBox(i, (cameraX >> 12) + animFrames[i << 1],
                        (cameraY >> 12) + animFrames[(i << 1) + 1], 60, 60, 0, 3);
            }

            // The last argument matches lcdui Graphics anchor sums. Here the left box is
            // right-anchored and the right box is left-anchored, so each sits 56 px from the
            // center.
            setHitBox(7, (screenWidth >> 1) - 56, screenHeight >> 1, 42, 42, 0, 10);
            setHitBox(8, (screenWidth >> 1) + 56, screenHeight >> 1, 42, 42, 0, 6);
            // The vertical pair spreads further apart as getCellState(0) grows.
            setHitBox(9, screenWidth >> 1, (screenHeight >> 1) - 28 - getCellState(0), 42, 42, 0, 33);
            setHitBox(10, screenWidth >> 1, (screenHeight >> 1) + 28 + getCellState(0), 42, 42, 0, 17);
        } else if (screenId == 2101) {
            for (int i = 0; i < 89; ++i) {
                int spriteX = (cameraX >> 12) + spriteData[i * 11];
                int spriteY = (cameraY >> 12) + spriteData[i * 11 + 1];
                int kind = spriteData[i * 11 + 2];
                int drawn = 0;
                int slot;
                if (kind > 14 && kind <= 21) {
                    // The slot is assigned inside the first operand, and every later operand reads
                    // it, so the assignment has to stay in that first position. Only slots 1 to 5
                    // can pass, so kinds 20 and 21 always get the small 60 px box below.
                    if (((slot = kind - 14) < 3
                            && isAtOrBelow(slot - 1) && !isOccupied(slot - 1))
                            || (slot == 3
                            && (isAtOrBelow(slot - 1) || isAtOrBelow(slot))
                            && !isOccupied(slot))
                            || (slot == 4
                            && (isAtOrBelow(slot) || isAtOrBelow(slot + 1))
                            && !isOccupied(slot + 1))
                            || (slot == 5
                            && isAtOrBelow(slot + 1) && !isOccupied(slot + 1))) {
                        spriteX += kickTable[slot - 1 << 1];
                        spriteY += kickTable[(slot - 1 << 1) + 1];
                        setHitBox(i, spriteX, spriteY, 120, 120, 0, 3);
                        drawn = 1;
                    }
                }

                if (drawn == 0) {
                    setHitBox(i, spriteX, spriteY, 60, 60, 0, 3);
                }
            }

        } else if (screenId == 2064) {
            if (activeMenu == 0) {
                getCellState(1024);
                int centerX = screenWidth >> 1;
                int rowHeight = getItemHeight();
                int maxWidth = 0;
                int labelCount = 0;

                // The first pass finds the widest label and counts non-null labels, because the
                // box width and the vertical centering both need those before any box is placed.
                for (int i = 0; i < 3; ++i) {
                    String label;
                    if ((label = getLabel(i)) != null) {
                        ++labelCount;
                        if (measureText(1024, label) > maxWidth) {
                            maxWidth = measureText(1024, label);
                        }
                    }
                }

                int boxWidth = maxWidth + 42;
                // Boxes are center-anchored, hence the extra half row. For example, height 320
                // with 3 labels of 40 px gives (320 - 120) / 2 + 20 = 120.
                int y = (screenHeight - labelCount * rowHeight >> 1) + rowHeight / 2;

                for (int i = 0; i < 3; ++i) {
                    String label;
                    // Null labels are skipped without leaving a gap.
                    if ((label = getLabel(i)) != null) {
                        setHitBox(i, centerX, y, boxWidth, rowHeight, 0, 3);
                        y += rowHeight;
                    }
                }

            }
        } else if (screenId == 2001 || screenId == 2149) {
            setHitBox(0, 0, 0, screenWidth, screenHeight, 0, 20);
        }

    }

    private static void handleCommand(int screenId, int selection) {
        if (screenId == 2002) {
            // While the boss is alive in mode 2 at difficulty3 5, taps on the board are ignored.
            if (gameMode == 2 && stageIndex == 5 && bossAlive) {
                return;
            }

            if (autoPlayed) {
                clearSoftKeys();
                return;
            }

            if (introDone) {
                revealCell(false, selection);
                return;
            }

            int index = selection;
            if (bridgeOpen && !animating2) {
                if (index == boardCellCount() && difficulty != 2
                        && (gameMode != 2 || stageIndex != 5)) {
                    insertRowBelow();
                } else if (index == boardCellCount() + 1 && difficulty == 3) {
                    insertRowAbove();
                } else if (index >= 0 && index < boardCellCount()) {
                    activateCell(index, false);
                }

                // The drag is cleared only when the tap was processed.
                dragIndex = -1;
            }
        } else if (screenId != 2096 && screenId != 2101) {
            if (screenId == 2064 && activeMenu == 0) {
                if (selection == 0) {
                    activeMenu = 1;
                    rebuildMenu();
                    paintScreen2(2064);
                } else if (selection == 1) {
                    activeMenu = 2;
                    rebuildMenu();
                    paintScreen2(2064);
                } else if (selection == 2) {
                    activeMenu = 3;
                    rebuildMenu();
                    paintScreen2(2064);
                }
            } else if ((screenId == 2001 || screenId == 2149) && selection == 0) {
                handleKey(screenId, 3);
            }

        } else if (hasAltKey) {
            int index = selection;
            int screen = screenId;
            if (screenId == 2096) {
                // Only the 7 node boxes select; boxes 7 to 10 are not handled here.
                if (index < 7) {
                    hoverRow = currentMenuIndex;
                    currentMenuIndex = index;
                    difficulty = index;
                    setupLevel(false, true, false);
                    centerOnSelection(screen, false);
                }

            } else {
                int row = getRow(index);
                int col = columnOf(index);
                int left = spriteData[index * 11 + 4];
                int right = spriteData[index * 11 + 5];
                if (currentCol == col && currentRoom == row) {
                    handleCellAction();
                } else if (hasBit(row, left) || hasBit(row, right)) {
                    int kind;
                    if ((kind = spriteData[index * 11 + 2]) != 8 && kind != 12) {
                        // Kinds 15 to 19 on an unoccupied row record the target but leave
                        // currentCol and the camera unchanged.
                        if (kind >= 15 && kind <= 19 && !isOccupied(getRow(index))) {
                            currentRoom = row;
                            lastCol = col;
                            offsetLeft = spriteData[index * 11];
                            offsetTop = spriteData[index * 11 + 1];
                            showLockedPrompt(kind - 14);
                        } else {
                            currentRoom = row;
                            currentCol = col;
                            prevCameraX = cameraX;
                            prevCameraY = cameraY;
                            int targetX = spriteData[index * 11];
                            int targetY = spriteData[index * 11 + 1];
                            focusX = targetX;
                            colTarget = targetY;
                            // camera positions are kept in 12-bit fixed point
                            int offX = (screenWidth >> 1) - (targetX * 512 >> 9);
                            int offY = (screenHeight >> 1) - (targetY * 512 >> 9);
                            cameraOffsetX = prevCameraX - (offX << 12);
                            cameraOffsetY = prevCameraY - (offY << 12);
                            // Since prevCameraX was just saved, this works out to exactly
                            // prevCameraX (the offX terms cancel), and the same holds for Y. The
                            // view does not jump on selection; cameraOffsetX/Y carry the whole
                            // distance to the target-centered position.
                            cameraX = ((screenWidth >> 1) - (targetX * 512 >> 9) << 12) + cameraOffsetX;
                            cameraY = ((screenHeight >> 1) - (targetY * 512 >> 9) << 12) + cameraOffsetY;
                        }
                    } else if (row == 1) {
                        // The sound plays only the first time the flag is set.
                        if (hasFlagA != 1) {
                            int slot = 8;
                            playSound(8, 1, 1);
                        }

                        hasFlagA = 1;
                    } else if (row == 3) {
                        if (farmCount != 1) {
                            int slot = 8;
                            playSound(8, 1, 1);
                        }

                        farmCount = 1;
                    } else {
                        // A kind 8 tile on row 5 credits row 4's point instead of its own.
                        if (row != 5 || kind != 8) {
                            if (!isMoving && blockPoints[row] < 1) {
                                currentLevel = index;
                                isMoving = true;
                                actionTimer = 0;
                                ++blockPoints[row];
                                if (blockPoints[row] >= 1) {
                                    effectSlotB = index;
                                    actionDelay = 200;
                                    int slot = 8;
                                    playSound(8, 1, 1);
                                }
                            }

                            return;
                        }

                        if (blockPoints[row - 1] < 1) {
                            currentLevel = index;
                            isMoving = true;
                            actionTimer = 0;
                            ++blockPoints[row - 1];
                            if (blockPoints[row - 1] >= 1) {
                                effectSlotB = index;
                                actionDelay = 200;
                                int slot = 8;
                                playSound(8, 1, 1);
                            }
                        }
                    }

                }
            }
        }
    }

    private static void handlePointerReleased(int screenId, int x, int y) {
        if (screenId == 2002 && !autoPlayed && !introDone
                && (gameMode != 2 || stageIndex != 5 || !bossAlive)) {
            int py = y;
            int px = x;
            // In build mode, a release is ignored until dropTimer reaches 75.
            if (bridgeOpen && !animating2 && (!buildMode || dropTimer >= 75)) {
                if (!confirmPending2) {
                    // Releasing over the cell still under drag activates it. Any other release
                    // clears marks, highlights and the drag.
                    if (checkCollision(px, py) && dragIndex > -1 && dragIndex < boardCellCount()) {
                        activateCell(dragIndex, false);
                        return;
                    }

                    linesThisTurn = 0;

                    for (int i = 0; i < boardCellCount(); ++i) {
                        clearMarked(i);
                        clearHighlighted(i);
                    }

                    dragIndex = -1;
                }
            }
        }

    }

    private static void handleKeyPressed(int screenId, int x, int y) {
        // && binds first: screen 2101 always pans, and 2096 pans only while no block is shown.
        if (screenId == 2101 || screenId == 2096 && !blockVisible) {
            moveCamera(screenId, false, x, y);
        }

    }

    private static void clearPending(int screenId) {
        if (screenId != 2101 && (screenId != 2096 || blockVisible)) {
            blockVisible = false;
        } else {
            return;
        }
    }

    private static void handlePointerPressed(int screenId, int x, int y) {
        // This is the inverse of the pan test, so a press either pans the map or goes to
        // handleTouch, never both.
        if (screenId != 2101 && (screenId != 2096 || blockVisible)) {
            if (screenId == 2002 && !autoPlayed && !introDone) {
                if (gameMode != 2 || stageIndex != 5 || !bossAlive) {
                    handlePointerRelease(x, y);
                }
            } else if (screenId == 2002) {
                handlePointerRelease(x, y);
            }

        } else {
            moveCamera(screenId, true, x, y);
        }
    }

    private static void drawPathCost(int index, int target) {
        if (target != -1) {
            int cost;
            if (index % 8 == target % 8) {
                // Same column: the row distance becomes a 12-bit fraction of the map height, then
                // is halved and scaled by 300. For 4 rows apart on an 8-row map: (4 << 12) / 8 =
                // 2048, halved 1024, times 300 >> 12 = 75, so cost = 325.
                cost = 250 + (300 * (abs((index / 8 - target / 8 << 12) / boardRows()) / 2) >> 12);
            } else {
                // Different columns: the same formula, using the column distance as a fraction of
                // the 8 columns.
                cost = 250 + (300 * (abs(index % 8 - target % 8 << 12) / 8) / 2 >> 12);
            }

            int pathCost;
            if ((pathCost = cellState(index)) > -1) {
                clearFlag(index, pathCost);
            }

            createEntity(10, cost, index, cost - 250, getCell(index), 0, 0);
        } else {
            createEntity(3, 250, index, 0, 0, 0, 0);
        }

    }

    private static void spawnRandomSpark(int x, int y, int color, int alpha) {
        // 182272 is 44.5 px in 12-bit, and subtracting 91136 (22.25 px) centers it. The velocity
        // is 5 times the offset, because << 1 and >> 1 cancel.
        int offX = nextPositiveRandom() % 182272;
        int offY = nextPositiveRandom() % 182272;
        int px = (x << 12) + offX;
        int py = (y << 12) + offY;
        createEntity(4, 550, 5 * (px - ((x << 12) + 91136) << 1) >> 1,
                5 * (py - ((y << 12) + 91136) << 1) >> 1, px, py,
                6 << 16 & -65536 | color & '\uffff');
    }

    private static void spawnUnitEffect(int index, int color, int size, int alpha) {
        int dx = nextPositiveRandom() % 28;
        int dy = nextPositiveRandom() % 27;
        int px = boardX2 + index % 8 * 28 + dx << 12;
        int py = boardY2 + index / 8 * 27 + dy << 12;
        int cx = boardX2 + index % 8 * 28 + 14 << 12;
        int cy = boardY2 + index / 8 * 27 + 13 << 12;
        int vx = 5 * (px - cx << 1) >> 1;
        int vy = 5 * (py - cy << 1) >> 1;
        // For example, size 3 gives 5 * 50 = 250 for the entry's duration.
        int sizeDouble = (size << 1) - 1;
        if (alpha != -1) {
            int dist;
            if (index % 8 == alpha % 8) {
                dist = 250 + 300 * (abs(index - alpha) / 8);
            } else {
                dist = 250 + 300 * (abs(index % 8 - alpha % 8) / 8);
            }

            createEntity(11, dist, vx, vy, px, py,
                    dist - 250 << 16 & -65536 | color & '\uffff');
        } else {
            createEntity(4, sizeDouble * 50, vx, vy, px, py,
                    size << 16 & -65536 | color & '\uffff');
        }

    }

    private static void spawnMissEffect(int index, int color, int target) {
        int dx = nextPositiveRandom() % 28;
        int dy = nextPositiveRandom() % 27;
        int px = boardX2 + index % 8 * 28 + dx << 12;
        int py = boardY2 + index / 8 * 27 + dy << 12;
        int cx = boardX2 + index % 8 * 28 + 14 << 12;
        int cy = boardY2 + index / 8 * 27 + 13 << 12;
        // The velocity is 25 times the offset from the cell center. No entry is made when target
        // is set.
        int vx = 5 * ((px - cx) * 10) >> 1;
        int vy = 5 * ((py - cy) * 10) >> 1;
        if (target == -1) {
            createEntity(5, 500, vx, vy, px, py, 0);
        }

    }

    private static void spawnHitEffect(int index, int color, int target) {
        // Spawn points stay in the inner half of the cell (7 to 20 px across, 6 to 18 px down).
        int dx = 7 + nextPositiveRandom() % 14;
        int dy = 6 + nextPositiveRandom() % 13;
        int px = boardX2 + index % 8 * 28 + dx << 12;
        int py = boardY2 + index / 8 * 27 + dy << 12;
        int cx = boardX2 + index % 8 * 28 + 14 << 12;
        int cy = boardY2 + index / 8 * 27 + 13 << 12;
        // The velocity is 10 times the offset from the cell center.
        int vx = 5 * (px - cx << 2) >> 1;
        int vy = 5 * (py - cy << 2) >> 1;
        int life;
        if (color == 0) {
            life = 20;
        } else {
            life = 15;
        }

        createEntity(6, 3000, vx, vy, px, py, life << 16 & -65536 | color & '\uffff');
    }

    private static void drawIconEffect(int index) {
        createEntity(7, 250, index, 0, 0, 0, 0);
    }

    private static void drawBeam(int index) {
        // Two edge entries: the cell's left edge and, 114688 (28 px) further right, its right
        // edge, both at mid-height.
        int px = (boardX2 + index % 8 * 28) << 12;
        int py = (boardY2 + index / 8 * 27 + 13) << 12;
        createEntity(9, 300, px, py, 0, px, py);
        int px2 = px + 114688;
        createEntity(9, 300, px2, py, 1, px2, py);
    }

    private static void drawTargetRing(int index) {
        drawBeam(index);
        int px = (boardX2 + index % 8 * 28 + 14) << 12;
        int py = (boardY2 + index / 8 * 27) << 12;
        createEntity(9, 300, px, py, 2, px, py);
        // 110592 is 27 px, the cell's bottom edge. Together with drawBeam this gives all four
        // sides.
        int py2 = py + 110592;
        createEntity(9, 300, px, py2, 3, px, py2);
    }

    private static void drawCursorEffect(int index) {
        // Starts at the bottom center of the cell.
        drawShockwave(boardX2 + index % 8 * 28 + 14, boardY2 + index / 8 * 27 + 27, false);
    }

    private static void drawShockwave(int x, int y, boolean large) {
        int px = x << 12;
        int py = y << 12;
        int bottom;
        // Stored as the delta from the start point to 42 px left of screen center. The y target is
        // a quarter of the screen when large, else three rows below the board top.
        createEntity(15, 700, px, py, 2, ((screenWidth >> 1) - 42 << 12) - px,
                ((bottom = large ? screenHeight >> 2 : boardY2 + 81) << 12) - py);
        blockRange = 0;
    }

    private static void spawnMeteor(int x, int y) {
        // x speed ranges from -28 px down to -82 px in 12-bit.
        createEntity(28, 150, x << 12, y << 12, -114688 - 2 * (nextPositiveRandom() % 28 << 12), 0, 0);
    }

    private static int spawnRandomUnit(int x, int y) {
        // getCellCount() must be above 0, or the modulo throws ArithmeticException.
        int index = nextPositiveRandom() % boardCellCount();
        createEntity(25, 500, x << 12, y << 12, boardX2 + index % 8 * 28 + 14 - x << 12,
                boardY2 + index / 8 * 27 + 13 - y << 12, 0);
        return index;
    }

    private static void spawnBurst(int index, int x, int y, int color) {
        int cx = boardX2 + index % 8 * 28 + 14;
        int cy = boardY2 + index / 8 * 27 + 13;
        // The delta is taken before the jitter, so the end point is offset by the same amount.
        int dx = cx - x;
        int dy = cy - y;
        x -= 3;
        // The x jitter is -3 to +4. The y jitter (& 6) is -3 to +3 in steps of 2.
        int jitterX = x + (nextPositiveRandom() & 7);
        y -= 3;
        createEntity(23, 250, jitterX << 12, y + (nextPositiveRandom() & 6) << 12, dx << 12, dy << 12, 660 + color);
    }

    private static void spawnDebris(int value) {
        createEntity(26, 300, value, 0, 0, 0, 0);
    }

    private static int pickAndTargetUnit(int x, int y) {
        int count = 0;

        // Only the last 24 cells (three rows of 8) are candidates, which needs getCellCount() >=
        // 24. The first pass counts occupied cells so that each one is equally likely to be
        // picked.
        for (int i = boardCellCount() - 24; i < boardCellCount(); ++i) {
            if (getCell(i) > -1) {
                ++count;
            }
        }

        if (count == 0) {
            return -1;
        } else {
            int pick = nextPositiveRandom() % count;
            int seen = 0;

            for (int i = boardCellCount() - 24; i < boardCellCount(); ++i) {
                if (getCell(i) > -1) {
                    if (seen == pick) {
                        createEntity(22, 500, x << 12, y << 12, boardX2 + i % 8 * 28 + 14 - x << 12,
                                boardY2 + i / 8 * 27 + 13 - y << 12, 0);
                        return i;
                    }

                    ++seen;
                }
            }

            // Not reachable while cells stay unchanged between the two passes, because pick is
            // below count.
            return -1;
        }
    }

    private static void spawnClouds(int count) {
        int left = boardX2 + 56;
        int top = boardY2 + (boardRows() * 27 - 108 >> 1);

        for (int i = 0; i < count; ++i) {
            int x = left + nextPositiveRandom() % 112;
            int y = top + nextPositiveRandom() % 108;
            // The division below needs gap > 0. y can reach the board bottom when the map is
            // shorter than 4 rows (108 px), and at gap 0 the division throws ArithmeticException.
            int gap = boardY2 + boardRows() * 27 - y;
            int bottomEdge = screenHeight + 55;
            // The closer the spawn point is to the board bottom, the smaller gap is and the larger
            // speed gets.
            int speed = 5000
                    + 5000 * (bottomEdge - (boardY2 + boardRows() * 27)) / gap
                    + 500;
            int dy = bottomEdge - y;
            createEntity(21, speed, x << 12, y << 12, dy << 12, 0, 0);
            int fx = 0;
            int fy = 0;
            if (x < left - 28) {
                fx = x - 55;
            } else if (x > left + 28) {
                fx = x + 55;
            }

            if (y < top - 27) {
                fy = y - 55;
            } else if (y > top + 27) {
                fy = y + 55;
            }

            // A second entry, flagged 1, is added only when an axis was pushed out. An axis that
            // was not pushed keeps the original coordinate.
            if (fx != 0 || fy != 0) {
                if (fx == 0) {
                    fx = x;
                }

                if (fy == 0) {
                    fy = y;
                }

                createEntity(21, speed, fx << 12, fy << 12, dy << 12, 1, 0);
            }
        }

    }
}
