import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All game state lives in static fields, so every instance of this canvas shares one set of
 * values.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    // ---- NEW FIELDS (not in GameScreen.java) ----
    private static int boardY2;
    private static int counter;
    private static boolean cycleFlag;
    private static int[] blockPoints;
    private static int[] bestScores;
    private static int[] cursorPath;
    private static int hasFlagA;
    private static boolean flagU;
    private static boolean flagW;
    private static int labelIndex2;
    private static int maxTurn;
    private static boolean inputEnabled;
    private static int labelFont;

    /**
     * blockSpin is 1.25 item heights, e.g. 16 gives 20. panelY is the smaller of two values: the
     * room left above a bar of at least 53 pixels plus one item, and five eighths of the screen
     * height (200 on a 320-pixel screen).
     */
    private static void layoutPanel() {
        int prevWeight = blockWeight;
        clearSprites();

        blockSpin = getItemHeight() + (getItemHeight() >> 2);
        int panelY = min(screenHeight - max(getCellState(1024), 53) - getItemHeight(), (screenHeight >> 1) + (screenHeight >> 3));
        createUnit(0, prevWeight, false, true, 5, 20, (screenWidth >> 3), panelY, screenWidth - (screenWidth >> 2), blockSpin);

        getCellState(1024);
        int panelRight = screenWidth;

        int rowY = (screenHeight >> 4) + (getCellState(1024) >> 1);
        addSpriteAt(1, null, 5, 6, 0, rowY, 52, 59);
        addSpriteAt(2, null, 5, 10, panelRight, rowY, 52, 59);
        addSpriteAt(3, null, 5, 33, (screenWidth >> 1), panelY, 59, 59);
        addSpriteAt(4, null, 5, 17, (screenWidth >> 1), panelY + blockSpin, 59, 59);
        addSpriteAt(5, null, 5, 3, 0, 0, 1, 1);

        // Sprites 1, 2 and 5 are placed now but start hidden.
        hideSprite(1);
        hideSprite(2);
        hideSprite(5);
    }

    /**
     * Ignored while blockBroken is set.
     */
    private static void startGame() {
        if (!blockBroken) {
            blockDamage = 0;
            cellParam = getFrameIndex(0);
            gameMode = 1;
            openLevelMenu();
        }
    }

    /**
     * Sets all progress fields to defaults, so any field a short record does not reach keeps these
     * values.
     */
    private static void resetState() {
        cursorStep = 0;
        currentRoom = 0;
        currentCol = 0;
        cursorX2 = 0;
        activeCount = 0;
        cursorDelay = 0;
        cursorFrame = 0;
        cursorSpeed = 0;
        coinBalance = 0;
        fillInts(blockColors, 0);
        fillInts(blockTiles, 0);
        fillInts(blockRects, 0);
        fillInts(blockPoints, 0);
        fillInts(cursorHistoryX, 0);
        fillInts(cursorHistoryY, 0);
        fillInts(bestScores, 0);
        cursorStartX = 0;
        cursorStartY = 0;
        // The first blockRects entry defaults to 1, not 0.
        blockRects[0] = 1;
        fillInts(cursorPath, 0);
        hasFlagA = 0;
        farmCount = 0;
        iconOffset = 0;
        attackCount = 0;
        scoreBonus = 0;
        bonusCount4 = 0;
        resetState2();
        resetGameState();
    }

    // Restores the progress record stored under "col"; a read error keeps what was read so far.
    private static boolean loadState() {
        // Reset comes first, so a read that stops part way leaves the remaining fields at their
        // defaults. Returns false only when no record exists.
        resetState();
        byte[] bs1;
        if ((bs1 = readRecord("col")) == null) {
           return false;
        }
        try {
            dataStream = new ByteArrayInputStream(bs1);
            resourceReader = new DataInputStream(dataStream);
            // Order and widths must match saveState exactly. The first four fields are single
            // bytes and readByte sign-extends them, so a saved 200 comes back as -56.
            currentRoom = resourceReader.readByte();
            currentCol = resourceReader.readByte();
            cursorX2 = resourceReader.readByte();
            activeCount = resourceReader.readByte();
            cursorStep = resourceReader.readInt();
            cursorDelay = resourceReader.readInt();
            cursorFrame = resourceReader.readInt();
            cursorSpeed = resourceReader.readInt();
            coinBalance = resourceReader.readInt();

            for (int i = 0; i < 14; i++) {
                blockTiles[i] = resourceReader.readInt();
            }

            for (int i = 0; i < 7; i++) {
                blockRects[i] = resourceReader.readInt();
            }

            // blockColors and blockPoints are stored as bytes, so only values -128..127 survive a
            // round trip.
            for (int i = 0; i < 11; i++) {
                blockColors[i] = resourceReader.readByte();
            }

            for (int i = 0; i < 7; i++) {
                blockPoints[i] = resourceReader.readByte();
            }

            for (int i = 0; i < 7; i++) {
                bestScores[i] = resourceReader.readInt();
            }

            for (int i = 0; i < 7; i++) {
                cursorPath[i] = resourceReader.readInt();
            }

            cursorStartX = resourceReader.readInt();
            cursorStartY = resourceReader.readInt();

            for (int i = 0; i < 5; i++) {
                cursorHistoryY[i] = resourceReader.readInt();
            }

            for (int i = 0; i < 8; i++) {
                cursorHistoryX[i] = resourceReader.readInt();
            }

            iconOffset = resourceReader.readInt();
            hasFlagA = resourceReader.readInt();
            farmCount = resourceReader.readInt();
            attackCount = resourceReader.readInt();
            scoreBonus = resourceReader.readInt();
            bonusCount4 = resourceReader.readInt();
            dataStream = null;
            resourceReader = null;
        } catch (Exception exc) {
            return true;
        }
        return true;
    }

    // Writes the progress record in the same layout that loadState reads.
    private static void saveState() {
        // The record is 4 bytes, 61 ints and 18 more bytes, 266 bytes in all. Any field added here
        // needs the same read at the same place in loadState.
        try {
            pendingBytes = new ByteArrayOutputStream();
            pngWriter = new DataOutputStream(pendingBytes);
            // writeByte keeps only the low 8 bits of these four values.
            pngWriter.writeByte(currentRoom);
            pngWriter.writeByte(currentCol);
            pngWriter.writeByte(cursorX2);
            pngWriter.writeByte(activeCount);
            pngWriter.writeInt(cursorStep);
            pngWriter.writeInt(cursorDelay);
            pngWriter.writeInt(cursorFrame);
            pngWriter.writeInt(cursorSpeed);
            pngWriter.writeInt(coinBalance);

            for (int i = 0; i < 14; i++) {
                pngWriter.writeInt(blockTiles[i]);
            }

            for (int i = 0; i < 7; i++) {
                pngWriter.writeInt(blockRects[i]);
            }

            for (int i = 0; i < 11; i++) {
                pngWriter.writeByte(blockColors[i]);
            }

            for (int i = 0; i < 7; i++) {
                pngWriter.writeByte(blockPoints[i]);
            }

            for (int i = 0; i < 7; i++) {
                pngWriter.writeInt(bestScores[i]);
            }

            for (int i = 0; i < 7; i++) {
                pngWriter.writeInt(cursorPath[i]);
            }

            pngWriter.writeInt(cursorStartX);
            pngWriter.writeInt(cursorStartY);

            for (int i = 0; i < 5; i++) {
                pngWriter.writeInt(cursorHistoryY[i]);
            }

            for (int i = 0; i < 8; i++) {
                pngWriter.writeInt(cursorHistoryX[i]);
            }

            pngWriter.writeInt(iconOffset);
            pngWriter.writeInt(hasFlagA);
            pngWriter.writeInt(farmCount);
            pngWriter.writeInt(attackCount);
            pngWriter.writeInt(scoreBonus);
            pngWriter.writeInt(bonusCount4);
            byte[] bs1 = pendingBytes.toByteArray();
            pendingBytes = null;
            pngWriter = null;
            // Reached only when every write succeeded. Any exception is swallowed and the stored
            // record stays as it was.
            writeRecord("col", bs1);
        } catch (Exception exc) {
        }
    }

    /**
     * Arms a goal check, but only in gameMode 2; in other modes the call is ignored. What newValue
     * means depends on the kind. Kind 0 compares it with accumulated elapsed time, kinds 1 and 2
     * use it as a row, kind 3 compares it with displayScore and kind 5 with counter. Kind 4 and
     * unknown kinds store nothing.
     */
    private static void startTransition(int newKind, int newValue) {
        if (gameMode == 2) {
            countdown = 0;
            bonusPending = false;
            flagU = false;
            countdownActive = true;
            bonusKind = newKind;
            flagW = false;
            switch (newKind) {
                case 0:
                    endCount = newValue;
                    break;
                case 1:
                    levelBase = newValue;
                    // Zero on both bars means no sweep is pending for this row.
                    barFrom = 0;
                    barTo = 0;
                    break;
                case 2:
                    levelBase = newValue;
                    break;
                case 3:
                    labelIndex2 = newValue;
                    break;
                case 4:
                default:
                    break;
                case 5:
                    maxTurn = newValue;
            }

        }
    }

    /**
     * countdown grows on every call while animating. The goal itself is tested only until flagU or
     * bonusPending is set: kind 3 sets flagU, the others set bonusPending.
     */
    private static void updateTransition(int elapsed) {
        if (countdownActive) {
            countdown += elapsed;
            if (!flagU && !bonusPending) {
                int cell;
                switch (bonusKind) {
                    case 0:
                        if (countdown >= endCount) {
                            bonusPending = true;
                        }
                        break;
                    case 1:
                        // Row levelBase covers cells levelBase*8 to levelBase*8+7, e.g. row 2 is
                        // cells 16..23. Both -1 and 48 count as empty here.
                        for (int i = 0; i < 8; i++) {
                            if (getCell(cell = (levelBase << 3) + i) != -1 && getCell(cell) != 48) {

                                bonusPending = true;
                                flagW = true;
                                // Both bars start at the centre of column i and shrink by 150
                                // units per 28-pixel column. For i = 3, barFrom is 525 and barTo
                                // is 675, and both map to x = boardX2 + 98.
                                barFrom = (i + 1) * 150 - 75;
                                barTo = (8 - i) * 150 - 75;
                                break;
                            }
                        }
                        break;
                    case 2:
                        int filled = 0;

                        // Counts leading -1 cells only and stops at the first other value, so 48
                        // does not count as empty here. All 8 cells must be -1.
                        for (int j = 0; j < 8 && getCell(cell = (levelBase << 3) + j) == -1; j++) {
                            ++filled;
                        }

                        if (filled == 8) {
                            bonusPending = true;
                        }
                        break;
                    case 3:
                        if (displayScore >= labelIndex2) {
                            flagU = true;
                        }
                        break;
                    case 4:
                    default:
                        break;
                    case 5:
                        if (counter > maxTurn) {
                            bonusPending = true;
                        }
                }
            }

            // The sweep is drawn one row below levelBase, at 27 pixels per row. barFrom moves left
            // toward boardX2 and barTo moves right toward boardX2 + 224.
            if (flagW) {
                if (barFrom != 0 || barTo != 0) {
                    barFrom -= elapsed;
                    barTo -= elapsed;
                    int row = levelBase + 1;
                    int y = boardY2 + row * 27;
                    int x;
                    // A bar that drops below 0 is clamped and draws nothing that tick. Once both
                    // bars are 0, the next call clears flagW.
                    if (barFrom < 0) {
                        barFrom = 0;
                    } else {
                        x = boardX2 + 28 * barFrom / 150;
                        spawnMeteor(x, y);
                    }

                    if (barTo < 0) {
                        barTo = 0;
                    } else {
                        x = boardX2 + 224 - 28 * barTo / 150;
                        spawnMeteor(x, y);
                    }
                } else {
                    flagW = false;
                }
            }
        }
    }

    /**
     * Only key 2069 opens menu 2; any other key sets menu 0.
     */
    private static void setMenuFromKey(int key) {
        if (key == 2069) {
            activeMenu = 2;
        } else {
            activeMenu = 0;
        }
    }

    /**
     * The panel runs from screenWidth/22 to screenWidth - screenWidth/22. Each list unit sits 28
     * pixels inside it on both sides.
     */
    private static void rebuildMenu() {
        clearSprites();
        if (activeMenu == 1) {
            // Minus binds tighter than >>, so this is (screenHeight - 311) >> 2. That gives 2 on a
            // 320-pixel screen and goes negative below 311.
            createUnit(3, 11, true, false, 5, 20, screenWidth / 22 + 28, 55 + (screenHeight - 311 >> 2), screenWidth - 2 * (screenWidth / 22) - 56, 113);
            resetScale(3, 1536);
            useShortAnimation(3, 300);
            addSpriteAt(6, null, 5, 20, screenWidth / 22, 55 + (screenHeight - 311 >> 2), screenWidth - 2 * (screenWidth / 22), 113);
            selectById(3);
            showLabel(labels[249]);
            setSlot(0);
            // updateSelection recomputes these four values the same way, so both copies must
            // change together. For menu 1 on a 240x320 screen they are 136, 112, 32 and 32.
            buttonPositions[0] = (screenHeight << 1) / 5 + 8;
            buttonPositions[1] = screenHeight - ((screenHeight << 1) / 5) - (screenHeight * 3 / 10 - 8) + 8;
            buttonPositions[2] = screenWidth / 22 + 14 + 8;
            buttonPositions[3] = screenWidth - (screenWidth / 22 + 14) - (screenWidth - 2 * (screenWidth / 22) - 28) + 8;
            layoutButtons(buttonPositions, 15);
            hintTimers[10] = 0;
            blockColors2[10] = 0;
        } else if (activeMenu == 2) {
            // Menu 2 shows two stacked lists 113 pixels apart, each with 4 + iconOffset entries.
            // They start at the saved cursorStartX and cursorStartY.
            createUnit(4, 3 + iconOffset + 1, true, false, 5, 20, screenWidth / 22 + 28, (screenHeight >> 1) - 91, screenWidth - 2 * (screenWidth / 22) - 56, 113);
            jumpToIndex(4, cursorStartX);
            useShortAnimation(4, 300);
            createUnit(5, 3 + iconOffset + 1, true, false, 5, 20, screenWidth / 22 + 28, (screenHeight >> 1) - 91 + 113, screenWidth - 2 * (screenWidth / 22) - 56, 113);
            jumpToIndex(5, cursorStartY);
            useShortAnimation(5, 300);
            resetScale(4, 1536);
            resetScale(5, 1536);
            selectById(4);
        } else if (activeMenu == 3) {
            createUnit(9, 5, true, false, 5, 20, screenWidth / 22 + 28, 55 + (screenHeight - 311 >> 2), screenWidth - 2 * (screenWidth / 22) - 56, 113);
            resetScale(9, 1536);
            useShortAnimation(9, 300);
            selectById(9);
            resetSlots();
            showLabel(labels[260]);
            setSlot(0);
            buttonPositions[0] = (screenHeight >> 1) + 14 + 8;
            buttonPositions[1] = screenHeight - ((screenHeight >> 1) + 14) - (screenHeight * 3 / 10) + 8;
            buttonPositions[2] = screenWidth / 22 + 14 + 8;
            buttonPositions[3] = screenWidth - (screenWidth / 22 + 14) - (screenWidth - 2 * (screenWidth / 22) - 28) + 8;
            layoutButtons(buttonPositions, 15);
            hintTimers[10] = 0;
            blockColors2[10] = 0;
        }

        int x1;
        int y1;
        int x2;
        int y2;
        if (activeMenu != 0) {
            x1 = 0;
            y1 = 0;
            x2 = 0;
            y2 = 0;
            if (activeMenu == 1) {
                x1 = screenWidth / 22;
                y1 = 55 + (screenHeight - 311 >> 2) + 21;
                x2 = screenWidth / 22 + (screenWidth - 2 * (screenWidth / 22));
                y2 = 55 + (screenHeight - 311 >> 2) + 21;
            } else if (activeMenu == 2) {
                x1 = screenWidth / 22;
                y1 = (screenHeight >> 1) - 91 + imageHeight(935) / 4;
                x2 = screenWidth / 22 + (screenWidth - 2 * (screenWidth / 22));
                y2 = (screenHeight >> 1) - 91 + imageHeight(935) / 4;
            } else if (activeMenu == 3) {
                x1 = screenWidth / 22;
                y1 = 55 + (screenHeight - 311 >> 2) + 27;
                x2 = screenWidth / 22 + (screenWidth - 2 * (screenWidth / 22));
                y2 = 55 + (screenHeight - 311 >> 2) + 27;
            }

            // Menu 2 places sprites 10 to 13, one at each side of each list. The other menus place
            // a single pair.
            if (activeMenu == 2) {
                int leftX = screenWidth / 22;
                int rightX = screenWidth / 22 + (screenWidth - 2 * (screenWidth / 22));
                int topY = (screenHeight >> 1) - 91 + 56;
                int topY2 = (screenHeight >> 1) - 91 + 56;
                addSpriteAt(10, null, 5, 3, leftX, topY, 59, 59);
                addSpriteAt(11, null, 5, 3, rightX, topY2, 59, 59);
                int leftX2 = screenWidth / 22;
                int rightX2 = screenWidth / 22 + (screenWidth - 2 * (screenWidth / 22));
                int lowY = (screenHeight >> 1) - 91 + 113 + 35;
                int lowY2 = (screenHeight >> 1) - 91 + 113 + 35;
                addSpriteAt(12, null, 5, 3, leftX2, lowY, 59, 59);
                addSpriteAt(13, null, 5, 3, rightX2, lowY2, 59, 59);
            } else {
                addSpriteAt(10, null, 5, 3, x1, y1, 59, 59);
                addSpriteAt(11, null, 5, 3, x2, y2, 59, 59);
            }

            boolean shown = true;
            // bossActive is true exactly while a menu other than 0 is open.
            bossActive = true;
        } else {
            boolean shown = false;
            bossActive = false;
        }

        paintScreen2(getLevelState());
    }

    /**
     * Acts only when the focused index of group 3 or 9 differs from the last one stored in inputY,
     * so the sound and label update run once per change.
     */
    private static void updateSelection() {
        int group;
        if (activeMenu == 1 || activeMenu == 3) {
            inputDelay = getFrameIndex(group = activeMenu == 1 ? 3 : 9);
            if (inputY != inputDelay) {
                playSound(2, 1, 1);
                String text;
                if (activeMenu == 1) {
                    resetSlots();
                    // drawMenuItems wraps group 3 at 11 entries and group 9 at 5. That gives
                    // labels 249..259 and 260..264, where 264 is the last slot of the 265-entry
                    // labels array.
                    showLabel(text = labels[249 + inputDelay]);
                    setSlot(0);
                    buttonPositions[0] = (screenHeight << 1) / 5 + 8;
                    buttonPositions[1] = screenHeight - ((screenHeight << 1) / 5) - (screenHeight * 3 / 10 - 8) + 8;
                    buttonPositions[2] = screenWidth / 22 + 14 + 8;
                    buttonPositions[3] = screenWidth - (screenWidth / 22 + 14) - (screenWidth - 2 * (screenWidth / 22) - 28) + 8;
                    layoutButtons(buttonPositions, 15);
                    hintTimers[10] = 0;
                    blockColors2[10] = 0;
                } else if (activeMenu == 3) {
                    resetSlots();
                    showLabel(text = labels[260 + inputDelay]);
                    setSlot(0);
                    buttonPositions[0] = (screenHeight >> 1) + 14 + 8;
                    buttonPositions[1] = screenHeight - ((screenHeight >> 1) + 14) - (screenHeight * 3 / 10) + 8;
                    buttonPositions[2] = screenWidth / 22 + 14 + 8;
                    buttonPositions[3] = screenWidth - (screenWidth / 22 + 14) - (screenWidth - 2 * (screenWidth / 22) - 28) + 8;
                    layoutButtons(buttonPositions, 15);
                    hintTimers[10] = 0;
                    blockColors2[10] = 0;
                }

                inputY = inputDelay;
            }
        }
    }

    /**
     * Maps 0, 1 and 2 to labels 245..247; any other index gives null.
     */
    private static String getLabel(int index) {
        if (index == 0) {
            return labels[245];
        }
        if (index == 1) {
            return labels[246];
        }
        return index == 2 ? labels[247] : null;
    }

    /**
     * inputEnabled makes each command one-shot until selectCursorSlots sets it again. From menu 0,
     * or with key 2069 in menu 2, progress is saved and the screen is left. From menus 1 to 3
     * otherwise, the screen returns to menu 0.
     */
    private static void handleCommand(int key) {
        if (inputEnabled) {
            inputEnabled = false;
            if (activeMenu == 0 || key == 2069 && activeMenu == 2) {
                saveState();
                prepareSave();
                clearSprites();
                if (getLevelState() == mainMenuId) {
                    repaintIfActive();
                } else {
                    startStage(getLevelState());
                }

                // Only key 2069 with inputRepeat set also resets dialogSpeed and advances the
                // level.
                if (key == 2069 && inputRepeat) {
                    dialogSpeed = 0;
                    resetScreen();
                }

                return;
            }

            if (activeMenu == 1 || activeMenu == 2 || activeMenu == 3) {
                activeMenu = 0;
                resetSlots();
                restoreView();
                rebuildMenu();
            }
        }

    }

    // Draws the five carousel entries around the selected one, scrolled by offset >> shift.
    private static void drawMenuItems(int menu, int selected, int offset, int shift, int baseY) {
        // The caller's clip is saved here and restored at the end.
        int saveX = clipX;
        int saveY = clipY;
        int saveW = clipWidth;
        int saveH = clipHeight;
        int rowY;
        int idx;
        int dx;
        int textY;
        int textW;
        if (menu == 3) {
            setClipRect(screenWidth / 22 + 14, 41, screenWidth - 2 * (screenWidth / 22) - 28, screenHeight - 55);
            rowY = baseY + (imageHeight(9) >> 1);

            // Draws five entries, selected-2 through selected+2. The spacing is (screenWidth -
            // 3*(screenWidth/22))/3 pixels, e.g. 70 on a 240-pixel screen. offset scaled by that
            // spacing is shifted right by shift, so offset counts 1/2^shift steps of one entry.
            for (int k = selected - 2; k <= selected + 2; k++) {
                dx = (k - selected) * ((screenWidth - 2 * (screenWidth / 22) - screenWidth / 22) / 3) - (offset * ((screenWidth - 2 * (screenWidth / 22) - screenWidth / 22) / 3) >> shift);
                // Java's % keeps the sign of k, so negative results are lifted: k = -1 gives entry
                // 10 of 11.
                if ((idx = k % 11) < 0) {
                    idx += 11;
                }

                if (idx == 10) {
                    drawFrame(19, (screenWidth >> 1) + dx, rowY, 3, 0);
                } else {
                    drawFrame(idx + 9, (screenWidth >> 1) + dx, rowY, 3, 0);
                }

                // The price shows only when the centre entry is at rest (dx == 0), not while it
                // scrolls.
                if (k == selected && dx == 0) {
                    int value = iconTable[idx];
                    textY = 90 + (screenHeight - 311) / 3;
                    textW = 11 + measureText(5, new StringBuffer().append(value).toString()) + 7;
                    drawFrame(494, screenWidth - textW >> 1, textY + (getCellState(5) >> 1), 6, 0);
                    drawText(5, new StringBuffer().append(value).toString(), screenWidth + textW >> 1, textY, 24);
                }
            }
        } else if (menu == 4) {
            setClipRect(screenWidth / 22 + 14, (screenHeight >> 1) - 56 - (screenHeight >> 2), screenWidth - 2 * (screenWidth / 22) - 28, 113 + (screenHeight >> 1));

            for (int k = selected - 2; k <= selected + 2; k++) {
                dx = (k - selected) * ((screenWidth - 2 * (screenWidth / 22) - screenWidth / 22) / 3) - (offset * ((screenWidth - 2 * (screenWidth / 22) - screenWidth / 22) / 3) >> shift);
                // Groups 4 and 5 wrap at 4 + iconOffset entries, the same count rebuildMenu gives
                // units 4 and 5.
                if ((idx = k % (3 + iconOffset + 1)) < 0) {
                    idx += 3 + iconOffset + 1;
                }

                int y = baseY + ((short) getAnchorPoint(935) >> 1);
                if (idx == selected && 4 == getSelectedId()) {
                    drawAlignedSprite(943, screenWidth >> 1, y, 3, 0);
                }

                drawAlignedSprite(935, (screenWidth >> 1) + dx, y, 3, 0);
                if (idx == 0) {
                    drawAlignedSprite(973, (screenWidth >> 1) + dx, y, 3, 0);
                    drawAlignedSprite(934, (screenWidth >> 1) + dx, y, 3, 0);
                } else {
                    drawAlignedSprite(idx + 935, (screenWidth >> 1) + dx, y, 3, 0);
                }
            }
        } else if (menu == 5) {
            setClipRect(screenWidth / 22 + 14, (screenHeight >> 1) - 56 - (screenHeight >> 2), screenWidth - 2 * (screenWidth / 22) - 16, 113 + (screenHeight >> 1));
            rowY = baseY;

            for (int k = selected - 2; k <= selected + 2; k++) {
                dx = (k - selected) * ((screenWidth - 2 * (screenWidth / 22) - screenWidth / 22) / 3) - (offset * ((screenWidth - 2 * (screenWidth / 22) - screenWidth / 22) / 3) >> shift);
                if ((idx = k % (3 + iconOffset + 1)) < 0) {
                    idx += 3 + iconOffset + 1;
                }

                if (idx == selected && 5 == getSelectedId()) {
                    drawAlignedSprite(944, screenWidth >> 1, rowY, 3, 0);
                }

                drawAlignedSprite(945, (screenWidth >> 1) + dx, rowY, 3, 0);
                drawAlignedSprite(idx + 945, (screenWidth >> 1) + dx, rowY, 3, 0);
            }
        } else if (menu == 9) {
            setClipRect(screenWidth / 22 + 14, 41, screenWidth - 2 * (screenWidth / 22) - 28, screenHeight - 55);
            rowY = baseY + (imageHeight(953) >> 1);

            for (int k = selected - 2; k <= selected + 2; k++) {
                dx = (k - selected) * ((screenWidth - 2 * (screenWidth / 22) - screenWidth / 22) / 3) - (offset * ((screenWidth - 2 * (screenWidth / 22) - screenWidth / 22) / 3) >> shift);
                if ((idx = k % 5) < 0) {
                    idx += 5;
                }

                drawFrame(idx + 953, (screenWidth >> 1) + dx, rowY, 3, 0);
                if (k == selected && dx == 0) {
                    // An entry with cursorHistoryY[idx] == 0 shows the 200 price that handleAction
                    // charges. A bought entry shows labels[248] instead.
                    if (cursorHistoryY[idx] == 0) {
                        String s2 = new StringBuffer().append(200).toString();
                        textW = 11 + measureText(5, s2) + 7;
                        drawFrame(494, screenWidth - textW >> 1, baseY + 55 + 7, 20, 0);
                        drawText(5, s2, screenWidth + textW >> 1, baseY + 55 + 2, 24);
                    } else {
                        drawText(0, labels[248], screenWidth >> 1, baseY + 55 + 2, 17);
                    }
                }
            }
        }

        setClipRect(saveX, saveY, saveW, saveH);
    }

    /**
     * While menu 2 has cycleFlag set, any action confirms both list choices.
     */
    private static void handleAction(int action) {
        int group;
        if (activeMenu == 2 && cycleFlag) {
            selectCursorSlots();
        } else {
            if (activeMenu == 1) {
                if (action == 3) {
                    group = getTargetIndex(3);
                    // Capacity is 8 when cursorHistoryY[0] is 1 and either gameMode is 2 or the
                    // level state is 2064; otherwise it is 4. A full list or too few coins rejects
                    // the purchase without charge.
                    if (activeCount >= ((gameMode == 2 || getLevelState() == 2064) && cursorHistoryY[0] == 1 ? 8 : 4) || coinBalance < iconTable[group]) {
                        return;
                    }

                    reserveSlot(group);
                    playSound(14, 1, 1);
                    coinBalance -= iconTable[group];
                } else if (action == 10) {
                    decrementIndex(3);
                } else if (action == 11) {
                    incrementIndex(3);
                }
            } else if (activeMenu == 3) {
                if (action == 9) {
                    group = getTargetIndex(9);
                    // Each group 9 entry can be bought once, for 200 coins.
                    if (cursorHistoryY[group] != 0 || coinBalance < 200) {
                        return;
                    }

                    cursorHistoryY[group] = 1;
                    playSound(14, 1, 1);
                    coinBalance -= 200;
                } else if (action == 10) {
                    decrementIndex(9);
                } else if (action == 11) {
                    incrementIndex(9);
                }
            }

            // This runs for every menu, so in menus 1 and 3 actions 10 and 11 also step group 4.
            if (action == 10) {
                decrementIndex(4);
            } else if (action == 11) {
                incrementIndex(4);
            } else if (action == 12) {
                decrementIndex(5);
            } else if (action == 13) {
                incrementIndex(5);
            }

        }
    }

    /**
     * Stores both list choices, which saveState writes, and re-arms handleCommand.
     */
    private static void selectCursorSlots() {
        cursorStartX = getTargetIndex(4);
        cursorStartY = getTargetIndex(5);
        inputEnabled = true;
    }

    // ---- missing methods (owner group G21-24) ----

    // Starts the classic game (gameMode 1) at level cellParam of the mode picked on 2096.
    private static void openLevelMenu() {
        // The level is remembered per mode, as setupLevel reads it back from blockIds.
        if (difficulty < 5) {
            blockIds[difficulty] = cellParam;
        }
        setState(2001);
    }

    // Tears the shop down once saveState has stored the purchases.
    private static void prepareSave() {
        activeMenu = 0;
        bossActive = false;
        inputY = -1;
        resetSlots();
    }

    // Back to the hub (menu 0): the next command is taken again and the label is recomputed.
    private static void restoreView() {
        inputY = -1;
        inputEnabled = true;
    }

    // Clears the text of the shop description box.
    private static void resetSlots() {
        currentLabel = null;
    }

    // Sets the text of the shop description box; layoutButtons lays it out.
    private static void showLabel(String text) {
        currentLabel = text;
    }

    // Sets the font of the shop description box.
    private static void setSlot(int font) {
        labelFont = font;
    }

    // Lays the box text out inside the margins top, bottom, left, right; the text origin ends up
    // in cursorRow2/cursorCol for paintTextLines.
    private static void layoutButtons(int[] margins, int anchor) {
        if (currentLabel != null) {
            layoutText(labelFont, currentLabel, margins[2], margins[0], screenWidth - margins[2] - margins[3],
                    screenHeight - margins[0] - margins[1], 0, 0, anchor, false);
        }
    }

    // Session state that the progress record does not hold: shop, goal check, item grid, map.
    private static void resetState2() {
        activeMenu = 0;
        inputY = -1;
        countdownActive = false;
        bonusFlags = 0;
        autoPlayed = false;
        fadeReverse = false;
        wheelActive = -1;
        morphActive = false;
        progressChanged = false;
        mapRoomsShown = -1;
        bossSpawned = false;
        bossTimer = 0;
    }
}
