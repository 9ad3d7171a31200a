import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    // ---- NEW FIELDS (not in GameScreen.java) ----
    private static boolean introShown;
    private static boolean introForced;
    private static boolean introSkipped;
    private static boolean hideTitleText;
    private static boolean useAlternateLogo;
    private static int panelBaseWidth;
    private static int panelBaseHeight;
    private static boolean overlayActive;
    private static int introStep;
    private static int roundResult;
    private static boolean effectActive;
    private static int[] bestScores;
    private static int displayedCount;
    private static boolean bonusEarned;
    private static boolean bonusBlocked;
    private static int roundEndType;
    private static boolean particlesVisible;
    private static int layoutState;
    private static int[] spriteData;
    private static int rankFlag;


    private static void drawState(int state) {
        if (state == 0) {
            drawSceneBackground(-1);
            // logo eases in and out over a 3000 tick cycle
            int fadeIn = (6000 - elapsedTicks) % 3000;
            int fadeOut = 3000 - (6000 - elapsedTicks) % 3000;
            if (fadeIn > 1024) {
                fadeIn = 1024;
            }
            if (fadeOut > 1024) {
                fadeOut = 1024;
            }
            // Worked values: a phase of 0 gives scale 2047, a phase from 1024 to 1976 gives 1023,
            // and a phase of 2999 gives 1. Multiplied into the y offset and shifted by 10, this
            // puts the logo at about twice its resting y, then at its resting y, then near 0.
            int scale = 1024 - ((1024 - (1024 - fadeIn) * (1024 - fadeIn) >> 10) + ((1024 - fadeOut) * (1024 - fadeOut) >> 10));
            // Above 3000, image 464 is drawn with a smaller offset below centre. Otherwise image
            // 52 is drawn.
            if (elapsedTicks > 3000) {
                drawFrame(464, screenWidth >> 1, ((screenHeight >> 1) + 20) * scale >> 10, 33, 0);
                return;
            }
            drawFrame(52, screenWidth >> 1, ((screenHeight >> 1) + 84) * scale >> 10, 33, 0);
            return;
        }
        // States 2096, 2101 and gameplay states draw the scene. States 2080, 2162 and 2161 redraw
        // the previous state underneath.
        if (state != 2096 && state != 2101 && !isGameplayState(state)) {
            if (state != 2080 && state != 2162) {
                if (state == 2161) {
                    drawState(getPreviousState());
                } else if (state != 2064 && state != 2069) {
                    if (state == 2149) {
                        if (confirmCode == 0) {
                            drawBanner(-1);
                        } else if (confirmCode == 1) {
                            drawBanner(-1);
                            if (lastSelection == 1) {
                                graphics.setColor(16434666);
                                drawText(1024, labels[164], screenWidth >> 1, (screenHeight >> 1) - getCellState(1024), 17);
                            }
                        }
                    } else {
                        drawOtherState(state);
                    }
                } else {
                    // States 2064 and 2069 draw state 2101 first, then a result page on top of it.
                    drawState(2101);
                    if (activeMenu == 0) {
                        int fontHeight = getCellState(1024);
                        int centerX = screenWidth >> 1;
                        int rowHeight = getItemHeight();
                        int textWidth = 0;
                        int optionCount = 0;
                        for (int i = 0; i < 3; i++) {
                            String option;
                            if ((option = getLabel(i)) != null) {
                                optionCount++;
                                if (measureText(1024, option) > textWidth) {
                                    textWidth = measureText(1024, option);
                                }
                            }
                        }
                        // Rows get 21 px on each side of the widest option and the panel gets 42.
                        // The panel is never narrower than 212: a widest option of 100 gives 142
                        // px rows in a 212 px panel.
                        int rowWidth = textWidth + 42;
                        textWidth += 84;
                        int panelWidth = max(textWidth, 212);
                        int panelX = centerX - (panelWidth >> 1);
                        int panelHeight = optionCount * rowHeight + 42;
                        drawNinePatch(21, panelX, (screenHeight >> 1) - (panelHeight >> 1), panelWidth, panelHeight, true);
                        // This is the centre of the first row. With height 320, 3 options and 40
                        // px rows, it is (320 - 120) / 2 + 20 = 120.
                        int rowY = (screenHeight - optionCount * rowHeight >> 1) + rowHeight / 2;
                        for (int i = 0; i < 3; i++) {
                            String option;
                            if ((option = getLabel(i)) != null) {
                                boolean selected = false;
                                // selectedOption is compared against the option index, including
                                // null options. The highlight therefore follows the option, not
                                // its drawn position.
                                if (inputMode == i) {
                                    selected = true;
                                }
                                drawClippedPanel(centerX, rowY, rowWidth, selected);
                                graphics.setColor(16434666);
                                drawText(1024, option, centerX, rowY - (fontHeight >> 1), 17);
                                rowY += rowHeight;
                            }
                        }
                    } else if (activeMenu == 2) {
                        drawNinePatch(21, screenWidth / 22, (screenHeight >> 1) - 56 - (screenHeight >> 2), screenWidth - 2 * (screenWidth / 22), 113 + (screenHeight >> 1), true);
                        graphics.setColor(16434666);
                        drawText(1024, labels[62], screenWidth >> 1, (screenHeight >> 1) - 56 - (screenHeight >> 2) + 21, 17);
                    } else {
                        drawNinePatch(21, screenWidth / 22, 41, screenWidth - 2 * (screenWidth / 22), screenHeight - 55, true);
                        drawAlignedSprite(933, screenWidth / 22 + (screenWidth - 2 * (screenWidth / 22)) / 5, 25, 3, 0);
                        String countText = new StringBuffer().append(displayedCount).toString();
                        int countWidth = 11 + measureText(5, countText) + 14;
                        drawFrame(494, screenWidth / 22 + (screenWidth - 2 * (screenWidth / 22)) - countWidth, 41, 6, 0);
                        drawText(5, countText, screenWidth / 22 + (screenWidth - 2 * (screenWidth / 22)) - countWidth + 11 + 7, 41 - (getCellState(5) >> 1), 20);
                    }
                    // Page 1 lays its item slots over the full-height panel drawn just above.
                    if (activeMenu == 1) {
                        // item slots: two rows of 2 or of 4
                        int slotX = (screenWidth >> 1) - (imageWidth(465) + 7);
                        if ((gameMode == 2 || getLevelState() == 2064) && cursorHistoryY[0] == 1) {
                            slotX -= imageWidth(465) + 15;
                        }
                        // At screenHeight 320 this gives 224 - 1 + 1 = 224. Screens under 311 pull
                        // the rows up, since the shift floors the negative value.
                        int slotY = screenHeight * 7 / 10 - 1 + (screenHeight - 311 >> 3);
                        int drawn = 0;
                        drawNinePatch(30, screenWidth / 22 + 14, (screenHeight << 1) / 5, screenWidth - 2 * (screenWidth / 22) - 28, screenHeight * 3 / 10 - 8, true);
                        // There are 8 slots when (gameMode is 2 or the state is 2064) and
                        // unlocks[0] is 1, otherwise 4. The row wraps at half the slot count.
                        for (int i = 0; i < (gameMode != 2 && getLevelState() != 2064 || cursorHistoryY[0] != 1 ? 4 : 8); i++) {
                            if (i == (gameMode != 2 && getLevelState() != 2064 || cursorHistoryY[0] != 1 ? 4 : 8) / 2) {
                                slotY += 11 + imageHeight(465);
                                slotX = (screenWidth >> 1) - (imageWidth(465) + 7);
                                if ((gameMode == 2 || getLevelState() == 2064) && cursorHistoryY[0] == 1) {
                                    slotX -= imageWidth(465) + 15;
                                }
                            }
                            drawNinePatch(30, slotX - 8, slotY - 8, imageWidth(465) + 16, imageHeight(465) + 16, true);
                            slotX += 15 + imageWidth(465);
                        }
                        int itemX = (screenWidth >> 1) - (imageWidth(465) + 7);
                        if ((gameMode == 2 || getLevelState() == 2064) && cursorHistoryY[0] == 1) {
                            itemX -= imageWidth(465) + 15;
                        }
                        int itemY = screenHeight * 7 / 10 - 1 + (screenHeight - 311 >> 3);
                        // Empty entries (value 0) leave no gap, because items pack left to right.
                        // Inventory value v draws image 464 + v. Inventory needs 8 entries when 8
                        // slots show.
                        for (int i = 0; i < (gameMode != 2 && getLevelState() != 2064 || cursorHistoryY[0] != 1 ? 4 : 8); i++) {
                            int item;
                            if ((item = cursorHistoryX[i] - 1) >= 0) {
                                drawFrame(item + 465, itemX, itemY, 20, 0);
                                itemX += 15 + imageWidth(465);
                                drawn++;
                                // The wrap counts drawn items, not slots, so items stay aligned
                                // with the slot frames above.
                                if (drawn == (gameMode != 2 && getLevelState() != 2064 || cursorHistoryY[0] != 1 ? 4 : 8) / 2) {
                                    itemY += 11 + imageHeight(465);
                                    itemX = (screenWidth >> 1) - (imageWidth(465) + 7);
                                    if ((gameMode == 2 || getLevelState() == 2064) && cursorHistoryY[0] == 1) {
                                        itemX -= imageWidth(465) + 15;
                                    }
                                }
                            }
                        }
                    }
                    if (activeMenu == 3) {
                        drawNinePatch(30, screenWidth / 22 + 14, (screenHeight >> 1) + 14, screenWidth - 2 * (screenWidth / 22) - 28, screenHeight * 3 / 10, true);
                    }
                }
            } else {
                drawState(getPreviousState());
            }
        } else {
            drawSceneBackground(state);
            if (state == 2101) {
                flushRuns(0, 0);
            }
            if (isGameplayState(state) && particlesVisible) {
                // particle records are 11 ints: x, y, type, ...
                for (int i = 0; i < 979; i += 11) {
                    int px = (cameraX >> 12) + spriteData[i];
                    int py = (cameraY >> 12) + spriteData[i + 1];
                    int type;
                    // Only types 15 to 21 are drawn, as effects 1 to 7. Other types are skipped
                    // here.
                    if ((type = spriteData[i + 2]) > 14 && type <= 21) {
                        drawEffect(type - 14, px, py);
                    }
                }
            }
        }
        // State 2161 already drew overlays through its recursive drawState call, so it skips this
        // to avoid drawing them twice.
        if (state != 2161) {
            drawOverlays();
        }
    }

    private static void drawElement(int kind, int id, int x, int y, int w, int h) {
        if (kind == 1000) {
            if (id == 1001) {
                if (hasSelection) {
                    drawBanner(-1);
                    drawTitle();
                    if (hideTitleText) {
                        return;
                    }
                    int mode = 0;
                    if (useAlternateLogo) {
                        // titleModeIndex must stay within 0 to 4 to index titleModes.
                        mode = axisValues[hudX];
                    }
                    int titleY = getElementHeight(100, mode);
                    if (mode != 0) {
                        int textId = bgOffsetX;
                        // Centres the text in a block of height titleY. A textId of -1 means the
                        // block is drawn empty.
                        int textY = titleY - getCellState(1025) >> 1;
                        if (textId != -1) {
                            graphics.setColor(12315641);
                            drawText(1025, labels[textId], screenWidth >> 1, textY, 17);
                        }
                        return;
                    }
                    drawFrame(52, screenWidth >> 1, titleY, 33, 0);
                } else {
                    graphics.setColor(6989998);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                }
            }
            return;
        }
        if (kind == 1100) {
            // menu entries are 4 shorts each, starting at 2596
            String label = labels[itemTable[2596 + ((id << 2) + 3)]];
            if (itemTable[2596 + (id << 2)] == 4) {
                // Type 4 entries append texts[9] when their setting is 1, otherwise texts[10].
                label = replacePlaceholder(replacePlaceholder(labels[196], label, 1), saveData[itemTable[2596 + ((id << 2) + 1)]] == 1 ? labels[9] : labels[10], 2);
            } else if (itemTable[2596 + (id << 2)] == 5) {
                label = replacePlaceholder(replacePlaceholder(labels[196], label, 1), "", 2);
            }
            int rowWidth = measureText(1024, label) + 42;
            int selected = axisTargets[combo2];
            int rowHeight = getItemHeight();
            int fontHeight = getCellState(1024);
            if (itemTable[2596 + (id << 2)] != 5) {
                int rowY = y + (rowHeight >> 1);
                boolean isSelected = false;
                if (id == selected) {
                    isSelected = true;
                }
                drawClippedPanel(x, rowY, rowWidth, isSelected);
                graphics.setColor(16777215);
                drawText(1024, label, x, y + (rowHeight - fontHeight >> 1), 17);
                return;
            }
            // Type 5 rows are 80 px wider, with the label shifted 40 px left to make room for the
            // value indicator. The indicator always reads settings[1].
            if (id == selected) {
                drawClippedPanel(x, y + (rowHeight >> 1), rowWidth + 80, true);
            } else {
                drawClippedPanel(x, y + (rowHeight >> 1), rowWidth + 80, false);
            }
            int labelX = x - 40;
            graphics.setColor(16777215);
            drawText(1024, label, labelX, y + (rowHeight - fontHeight >> 1), 17);
            drawValueIndicator(labelX + (measureText(1024, label) >> 1), y + (rowHeight - fontHeight >> 1), getCellState(1024), saveData[1]);
        } else if (kind != 2000 && kind == 3000) {
            if (id == 2) {
                drawNinePatch(21, x, y, w, h, true);
                if (getLevelState() == 2080 && rankFlag == 1) {
                    drawFrame(493, x + (w >> 1), y + 22, 33, 0);
                }
                return;
            }
            if (id == 4) {
                drawNinePatch(958, x, y, w, h, true);
                if (confirmCode != 9) {
                    drawFrame(967, x + w * 3 / 5, y + h - 5, 20, 0);
                    return;
                }
                // For dialogType 9 the tail image is mirrored to the other side of the bubble.
                drawFrame(967, x + w - w * 3 / 5, y + h - 5, 20, 4);
            } else if (id == 3) {
                int baseWidth = panelBaseWidth;
                int baseHeight = panelBaseHeight;
                int headerHeight = getCellState(1024) + 26;
                drawNinePatch(21, x, y, w, h, true);
                // The inner panel is inset by baseWidth / 20 on each side and sits below the
                // header. Its bottom margin is at least 14.
                drawNinePatch(30, x + baseWidth / 20, y + headerHeight, w - baseWidth / 10, h - max(baseHeight / 10, 14) - headerHeight, true);
            }
        }
    }

    private static int getElementHeight(int kind, int mode) {
        if (kind == 100) {
            if (mode == 0) {
                return 168;
            }
            int textHeight;
            if (getLevelState() != 2064 && getLevelState() != 2069) {
                textHeight = getCellState(1025) << 1;
            } else {
                textHeight = getCellState(1025);
            }
            // With a font height of 16 outside states 2064 and 2069, at screenHeight 320, this is
            // 32 + max(16, 5) = 48. Mode 0 always reserves 168.
            return textHeight + max(textHeight >> 1, screenHeight >> 6);
        }
        if (kind == 200) {
            if (mode == 2) {
                return 14;
            }
            if (mode == 3) {
                return 14;
            }
            if (mode == 4) {
                return 14;
            }
        }
        return 0;
    }

    private static void applyLayout(boolean withIntro) {
        if (getLevelState() == mainMenuId) {
            repaintIfActive();
        } else {
            startStage(getLevelState());
        }
        hintTimers[4] = 15;
        for (int i = 0; i < 4; i++) {
            // Vertical margins (i < 2) at height 320 with font height 16 come to min(32, 280) =
            // 32. Horizontal margins at width 640 come to min(350, 151) = 151.
            int margin = i < 2 ? min(max(screenHeight / 10, (screenHeight >> 1) - 226), screenHeight - max(getCellState(1024), 53) + 13)
                    : min(screenWidth - 290, max(screenWidth / 10, (screenWidth >> 1) - 169));
            if (getLevelState() == 2080 && i < 2) {
                margin = max(margin, 49);
            }
            hintTimers[i + 5] = margin;
            // Value and target are set equal.
            blockColors2[i + 5] = margin;
        }
        refreshPanel(1);
        refreshPanel(0);
        int state = getLevelState();
        layoutState = 1;
        if (state == 2064 || state == 2069) {
            rebuildMenu();
        }
        if (state == 2096) {
            layoutPanel();
        }
        // Level setup runs for states 2001 to 2006, and for 2080 when it was entered from one of
        // those states.
        if (state >= 2001 && state <= 2006 || state == 2080 && getPreviousState() >= 2001 && getPreviousState() <= 2006) {
            layoutBoard();
            // The intro plays only for state 2002, only when requested and not skipped, and then
            // only if it is forced or has not been shown yet.
            if (state == 2002 && withIntro && !introSkipped && (introForced || !introShown)) {
                introStep = 0;
                showIntro();
            }
        }
    }

    private static void openOverlay() {
        needsRedraw = true;
        resetKeyState();
        disableStages(-2);
        overlayActive = true;
        setEffectActive(true);
    }

    private static void prepareRound() {
        needsRedraw = true;
        resetGameState();
        resetKeyState();
        disableStages(8);
        for (int i = 0; i < 5; i++) {
            // The shift binds after the addition, so this clears bits 23 to 27.
            disableStages(1 << i + 23);
        }
        disableStages(16);
        refreshElements();
        // Set before startRound.
        itemTable[2682] = 2;
        startRound();
    }

    private static void showStateControls(int state) {
        if (state == 2096) {
            enableStages(4);
            // State 2096 enables only bits 7, 8, 16 and 17 of this range.
            for (int bit = 7; bit <= 22; bit++) {
                if (bit == 7 || bit == 16 || bit == 17 || bit == 8) {
                    enableStages(1 << bit);
                }
            }
            return;
        }
        if (state == 2101) {
            enableStages(4);
            // These are bits 28 and 29.
            enableStages(268435456);
            enableStages(536870912);
            enableStages(64);
            for (int bit = 7; bit <= 22; bit++) {
                enableStages(1 << bit);
            }
            return;
        }
        if (state == 2001) {
            disableStages(64);
            for (int bit = 7; bit <= 22; bit++) {
                disableStages(1 << bit);
            }
            enableStages(8);
            // Exactly one of bits 23 to 27 is enabled. In mode 2 it is the slot for the current
            // difficulty, otherwise slot 0.
            for (int i = 0; i < 5; i++) {
                if (gameMode == 2) {
                    if (i == getSlotForDifficulty(stageIndex)) {
                        enableStages(1 << i + 23);
                    }
                } else if (i == 0) {
                    enableStages(1 << i + 23);
                }
            }
            enableStages(16);
        }
    }

    private static void selectChallengeMode() {
        hudAlpha = 16;
        gameMode = 2;
        needsRedraw = true;
    }

    private static void restartFromStart() {
        hudAlpha = 1;
        // From state 2149 the change goes through changeState rather than switchState.
        if (getLevelState() == 2149) {
            changeScreen(2001, false);
            return;
        }
        setState(2001);
    }

    private static void finishRound(boolean won) {
        if (won) {
            // Levels 5 and 6 earn the bonus only by a positive score that meets their best.
            if (difficulty != 5 && difficulty != 6) {
                if (gameMode == 1) {
                    bonusEarned = true;
                } else {
                    switch (roundEndType) {
                        case 0:
                        case 1:
                        case 2:
                        case 5:
                            if (!bonusBlocked) {
                                bonusEarned = true;
                            }
                            break;
                        default:
                            break;
                    }
                }
            } else if (blockDamage > 0 && blockDamage >= bestScores[difficulty]) {
                bonusEarned = true;
            } else {
                bonusEarned = false;
            }
            for (int i = 0; i < 10; i++) {
                if (isItemCollected(i)) {
                    awardItem(i);
                }
            }
            if (won && gameMode == 2) {
                // Difficulty 2 pays 15 coins, or 30 with the bonus. Only mode 2 pays coins.
                int reward = 5 + stageIndex * 5;
                if (bonusEarned) {
                    reward <<= 1;
                }
                coinBalance += reward;
            }
            roundResult = 1;
        } else {
            roundResult = 2;
        }
        // The best score is updated after the bonus test, so the >= test above compares against
        // the previous record. In mode 1 it is updated even on a loss.
        if (gameMode == 1 && blockDamage > bestScores[difficulty]) {
            bestScores[difficulty] = blockDamage;
        }
    }

    private static void setEffectActive(boolean active) {
        if (!active) {
            pauseSounds();
            effectActive = false;
        }
        // Sound 7 restarts only on a change from inactive, so repeated activation does not restart
        // it.
        if (active && !effectActive) {
            pauseSounds();
            playSound(7, 0);
            effectActive = true;
        }
    }

    /**
     * Only settings 3 to 5 are reset before saving.
     */
    private static void resetDefaultSettings() {
        saveData[3] = 1;
        saveData[4] = 0;
        saveData[5] = 0;
        saveSettings();
    }

    private static boolean isGameplayState(int state) {
        return state >= 2001 && state <= 2006 || state == 2150;
    }

    // Quest stages 1 to 5 own the tile-set slots 0 to 4 (stage bits 23 to 27).
    private static int getSlotForDifficulty(int stage) {
        return max(0, min(4, stage - 1));
    }

    // Mode 1 works on the targets, mode 0 on the values. The margins at 5..8 (top, bottom, left,
    // right) give the panel rectangle kept at 0..3 as x, y, w and h.
    private static void refreshPanel(int mode) {
        int[] panel = mode == 1 ? blockColors2 : hintTimers;
        panel[0] = panel[7];
        panel[1] = panel[5];
        panel[2] = screenWidth - panel[7] - panel[8];
        panel[3] = screenHeight - panel[5] - panel[6];
    }

    // States without a scene (1000, 2000, 2144, 2160) get the full-screen sky; the main menu
    // also gets the title layer.
    private static void drawOtherState(int state) {
        drawBanner(-1);
        if (state == 1000) {
            drawTitle();
        }
    }

    private static void drawOverlays() {
        drawWidgets();
    }

    private static void drawEffect(int landmark, int x, int y) {
        drawAnimatedSprite(landmark, x, y, getLevelState(), true);
    }

    private static void showIntro() {
        introShown = true;
        introForced = false;
        confirmCode = 0;
        setState(2149);
    }

    // Quest mode goes back to the map, the other modes to the mode selector.
    private static void startRound() {
        if (gameMode == 2) {
            setState(2101);
        } else {
            setState(2096);
        }
    }

    private static boolean isItemCollected(int item) {
        return inventory[item] != 0;
    }

    // The item goes into the first free slot as item + 1 (0 marks a free slot).
    private static void awardItem(int item) {
        inventory[item] = 0;
        for (int i = 0; i < cursorHistoryX.length; i++) {
            if (cursorHistoryX[i] == 0) {
                cursorHistoryX[i] = item + 1;
                return;
            }
        }
    }

    private static void drawSceneBackground(int state) {
        if (isGameplayState(state)) {
            paintFrame(state);
            return;
        }
        drawBanner(state);
    }
}
