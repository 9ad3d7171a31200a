import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All state is static, so every instance shares one board, menu and timer state.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    // ---- NEW FIELDS (not in GameScreen.java) ----
    private static int animClock;
    private static boolean boardTight;
    private static int scrollPhase;
    private static int pulseTimer;
    private static int animTime;
    private static int pulseTarget;
    private static int pulseValue;
    private static int wrapCol;
    private static int columnMask;


    private static boolean isCellFlagged(int cell) {
        if (baseTiles[cell] < 0) {
            return false;
        }
        boolean flagged = false;
        // Bit 29 (0x20000000) is the flag; an empty (negative) cell is never reported flagged or
        // unflagged.
        if ((baseTiles[cell] & 0x20000000) == 536870912) {
            flagged = true;
        }
        return flagged;
    }

    private static boolean isCellUnflagged(int cell) {
        if (baseTiles[cell] < 0) {
            return false;
        }
        boolean unflagged = false;
        if ((baseTiles[cell] & 0x20000000) != 536870912) {
            unflagged = true;
        }
        return unflagged;
    }

    private static void flagCell(int cell) {
        // Only non-negative cells take the flag. Bit 31 is untouched, so a flagged cell stays
        // non-negative.
        if (baseTiles[cell] > -1) {
            baseTiles[cell] |= 0x20000000;
        }
    }

    private static void unflagCell(int cell) {
        if (isCellFlagged(cell)) {
            // Subtracting clears only bit 29, since it is known to be set.
            baseTiles[cell] -= 536870912;
        }
    }

    private static boolean isColumnOccupied(int cell) {
        int col = cell % 8;
        boolean occupied = false;
        // The column comes from the cell index, so any row of a column gives the same answer.
        if ((columnMask & 1 << col) == 1 << col) {
            occupied = true;
        }
        return occupied;
    }

    // One bit per column of the top row that holds a cell.
    private static void updateColumnMask() {
        // In mode 2 the mask keeps its previous value.
        if (difficulty != 2) {
            columnMask = 0;
            for (int col = 0; col < 8; col++) {
                if (getCell(col) > -1) {
                    columnMask |= 1 << col;
                }
            }
            return;
        }
    }

    private static void moveCursorAcrossFlag(boolean up) {
        if (bridgeOpen && saveData[3] == 1) {
            int cell = (blockTimer << 3) + blockState;
            // Up is taken only from a non-empty unflagged cell below the top row, down only from a
            // flagged cell above the bottom row; empty cells never move. The row bounds keep these
            // moves from wrapping.
            if (up && blockTimer > 0 && isCellUnflagged(cell)) {
                moveCursor(0, -1, false, true);
                return;
            }
            if (!up && blockTimer < boardRows() - 1 && isCellFlagged(cell)) {
                moveCursor(0, 1, false, true);
            }
        }
    }

    private static int boardRows() {
        // The 8-row, 64-cell board applies only to game type 2, stage 5.
        if (gameMode == 2 && stageIndex == 5) {
            return 8;
        }
        return 10;
    }

    private static int boardCellCount() {
        if (gameMode == 2 && stageIndex == 5) {
            return 64;
        }
        return 80;
    }

    // Eases the cursor scroll offset back towards zero and finishes wrap-around moves.
    private static void updateCursorScroll(int delta) {
        if (gridSolid) {
            ghostY += 15;
            // Each tick removes 877/4096 (about 21%) of the remaining offset, so 28 gives a step
            // of 5. The arithmetic shift rounds towards minus infinity, so -28 gives -6.
            int stepX = 877 * bonusTimer5 >> 12;
            int stepY = 877 * bonusCount3 >> 12;
            // Force at least a 1-pixel step so small offsets still reach zero instead of stalling.
            if (abs(bonusTimer5) > 0 && stepX == 0) {
                stepX = bonusTimer5 < 0 ? -1 : 1;
            }
            if (abs(bonusCount3) > 0 && stepY == 0) {
                stepY = bonusCount3 < 0 ? -1 : 1;
            }
            // Never step past zero.
            if (abs(stepX) > abs(bonusTimer5)) {
                stepX = bonusTimer5;
            }
            if (abs(stepY) > abs(bonusCount3)) {
                stepY = bonusCount3;
            }
            bonusTimer5 -= stepX;
            bonusCount3 -= stepY;
            if (bonusTimer5 == 0 && bonusCount3 == 0) {
                gridSolid = false;
            }
            // wrapCol holds the off-board column (-1 or 8 after a one-step wrap). Once that
            // position, drawn at wrapCol*28 plus the offset, leaves the board, the wrap ends and
            // wrapCol takes the column the cursor now sits in.
            if (gridGoal && wrapCol * 28 + bonusTimer5 < 0) {
                gridGoal = false;
                wrapCol = 7;
            }
            // 196 is the left edge of column 7 (7 * 28).
            if (gridHole && wrapCol * 28 + bonusTimer5 > 196) {
                gridHole = false;
                wrapCol = 0;
            }
            // Same for rows, with 27-pixel rows; the bottom limit depends on boardRows().
            if (gridGoal && ghostX * 27 + bonusCount3 < 0) {
                gridGoal = false;
                ghostX = boardRows() - 1;
            }
            if (gridHole && ghostX * 27 + bonusCount3 > (boardRows() - 1) * 27) {
                gridHole = false;
                ghostX = 0;
            }
        }
    }

    private static void moveCursor(int dx, int dy, boolean clamp, boolean notify) {
        int blocked = 0;
        // The add happens inside the test. Without clamp, leaving either edge wraps to the
        // opposite side whatever the step size, and the pre-wrap coordinate is kept in wrapCol or
        // wrapRow for the exit animation.
        if ((blockState += dx) < 0 && !clamp) {
            wrapCol = blockState;
            blockState = 7;
            gridGoal = true;
        } else if (blockState < 0) {
            blockState = 0;
            blocked = 1;
        }
        if (blockState >= 8 && !clamp) {
            wrapCol = blockState;
            blockState = 0;
            gridHole = true;
        } else if (blockState >= 8) {
            blockState = 7;
            blocked = 1;
        }
        if ((blockTimer += dy) < 0 && !clamp) {
            ghostX = blockTimer;
            blockTimer = boardRows() - 1;
            gridGoal = true;
        } else if (blockTimer < 0) {
            blockTimer = 0;
            blocked = 1;
        }
        if (blockTimer >= boardRows() && !clamp) {
            ghostX = blockTimer;
            blockTimer = 0;
            gridHole = true;
        } else if (blockTimer >= boardRows()) {
            blockTimer = boardRows() - 1;
            blocked = 1;
        }
        // A move blocked on either axis gets no scroll animation and no onCursorMoved, even if the
        // other axis changed.
        if (blocked == 0) {
            gridSolid = true;
            ghostY = 0;
            // The offset starts at minus the move, so the cursor is drawn at its old spot and
            // eases in; one column right adds -28.
            bonusTimer5 += -dx * 28;
            bonusCount3 += -dy * 27;
            if (notify && blockState >= 0 && blockState < 8) {
                refreshHighlight();
            }
        }
    }

    // Queues a text popup; at most 8 can be pending.
    private static void showPopup(int textIndex, int y, int mode) {
        // A ninth popup while eight are pending is dropped silently.
        if (entryCount < 8) {
            ChannelState popup = entries[entryCount];
            int icon = -1;
            int popupY = y;
            int index = textIndex;
            ChannelState target = popup;
            popup.time = 0;
            target.y = popupY;
            target.started = false;
            target.textIndex = index;
            // A negative index gets durations of -1, so it is never visible (time starts at 0) and
            // advancePopup returns false on its first call.
            if (index < 0) {
                target.length = 0;
                target.typeDuration = -1;
                target.holdDuration = -1;
                target.fadeDuration = -1;
                target.totalDuration = -1;
            } else {
                target.length = labels[index].length();
                // Letter k lands at 200 + (k + 1) * 50, so the last one lands at typeDuration.
                // Five letters give 400, then 500 hold and 500 fade, 1400 in total.
                target.typeDuration = 200 + (target.length - 1) * 50;
                target.holdDuration = 500;
                target.fadeDuration = 500;
                target.totalDuration = target.typeDuration + target.holdDuration + target.fadeDuration;
            }
            target.icon = icon;
            // Only the head of the queue is started here. popupCount rises afterwards, so index 0
            // is the new popup when the queue was empty.
            if (entryCount == 0) {
                startFirstPopup();
            }
            entryCount++;
        }
    }

    private static void startFirstPopup() {
        ChannelState popup;
        if (!(popup = entries[0]).started) {
            startPopup(entries[0]);
        }
    }

    // Popups type in letter by letter, hold, then scatter outwards.
    private static void drawPopups() {
        for (int n = 0; n < entryCount; n++) {
            ChannelState popup;
            if (isPopupVisible(popup = entries[n])) {
                String text = labels[popup.textIndex];
                int textWidth = measureText(1024, text);
                int lineHeight = getCellState(1024);
                int left = (screenWidth >> 1) - (textWidth >> 1);
                if (popup.icon > -1) {
                    drawFrame(popup.icon, screenWidth >> 1, screenHeight >> 1, 3, 0);
                }
                graphics.setColor(16434666);
                if (popup.time < popup.typeDuration) {
                    int settled = 0;
                    int offset = 0;
                    int count = popup.length;
                    // Finds the longest prefix whose letters have all landed (letter count-1 lands
                    // at 200 + count * 50) and draws it as one string.
                    while (count > 0) {
                        if (popup.time < 200 + count * 50) {
                            count--;
                            continue;
                        }
                        String head = text.substring(0, count);
                        offset = measureText(1024, head);
                        drawText(1024, head, left, popup.y, 36);
                        settled = count;
                        break;
                    }
                    // Falling letters are clipped to the upper half of the screen.
                    setClipRect(0, 0, screenWidth, screenHeight >> 1);
                    for (int k = settled; k < popup.length; k++) {
                        int start = k * 50;
                        int end = 200 + (k + 1) * 50;
                        // Letter k is in flight from k * 50 to 250 + k * 50. In the first half it
                        // moves from one line below popup.y to one line above, then drops back to
                        // popup.y; letter 0 peaks at time 125.
                        if (popup.time >= start && popup.time <= end) {
                            String letter = text.substring(k, k + 1);
                            if (popup.time <= (end + start) / 2) {
                                int half = (end + start) / 2 - start;
                                int remaining = (end + start) / 2 - popup.time;
                                drawText(1024, letter, left + offset, popup.y - lineHeight + lineHeight * 2 * remaining / half, 36);
                            } else {
                                int half = (end + start) / 2 - start;
                                int remaining = end - popup.time;
                                drawText(1024, letter, left + offset, popup.y - lineHeight * remaining / half, 36);
                            }
                            offset += measureText(1024, letter);
                        }
                    }
                    setClipRect(0, 0, screenWidth, screenHeight);
                    continue;
                }
                // Fade phase. Letters spread apart by spread pixels each, starting shifted left so
                // the group stays centred, and rise by 2 * spread; letters farther from the centre
                // sit lower. Screen width 240, 250 into a 500 fade gives spread 60.
                if (popup.time >= popup.typeDuration + popup.holdDuration) {
                    int fade = popup.fadeDuration;
                    int elapsed = popup.time - (popup.totalDuration - popup.fadeDuration);
                    int halfScreen;
                    int spread = (halfScreen = screenWidth >> 1) * elapsed / fade;
                    int x = left - (popup.length - 1) * spread / 2;
                    for (int k = 0; k < popup.length; k++) {
                        String letter = text.substring(k, k + 1);
                        int letterWidth = measureText(1024, letter);
                        drawText(1024, letter, x, popup.y - 4 * getCellState(1024) - spread * 2 + abs((screenWidth >> 1) - x) / 4, 36);
                        x += spread + letterWidth;
                    }
                    continue;
                }
                // Between typing and fading, the whole text drifts up in proportion to the time
                // since typing ended.
                drawText(1024, text, left, popup.y - 4 * getCellState(1024) * (popup.time - popup.typeDuration) / (popup.typeDuration + popup.holdDuration), 36);
            }
        }
    }

    private static void startPopup(ChannelState popup) {
        popup.time = 0;
        popup.started = true;
    }

    private static boolean isPopupVisible(ChannelState popup) {
        boolean visible = false;
        if (popup.time <= popup.totalDuration) {
            visible = true;
        }
        return visible;
    }

    private static boolean isPopupStarted(ChannelState popup) {
        return popup.started;
    }

    private static boolean isPopupTyped(ChannelState popup) {
        boolean typed = false;
        if (popup.time >= popup.typeDuration) {
            typed = true;
        }
        return typed;
    }

    private static boolean advancePopup(ChannelState popup, int delta) {
        popup.time += delta;
        if (popup.time > popup.totalDuration) {
            return false;
        }
        return true;
    }

    // Places the board on screen depending on game mode and available height.
    private static void layoutBoard() {
        compactLayout = true;
        compact = false;
        boardTight = false;
        // The board is 224 px wide (8 columns of 28), so this centres it horizontally.
        boardX2 = (screenWidth >> 1) - 112;
        int boardHeight = 27 * boardRows();
        if (difficulty != 3 && difficulty != 4) {
            // Parsed as (height - rows * 27) >> 1, centring the board vertically; height 320 with
            // 10 rows gives 25.
            boardY2 = screenHeight - boardRows() * 27 >> 1;
            if (gameMode == 2 && stageIndex == 5) {
                // The 8-row stage never sits higher than y 99.
                boardY2 = max(boardY2, 99);
            }
            actionLock = 18;
        } else {
            // Modes 3 and 4 also need room for an arrow row above the board. If the board does not
            // fit within height - 67, it is pinned 13 px above the bottom edge with a smaller
            // footer gap; height 320 with 10 rows gives boardY 37.
            if (boardHeight > screenHeight - 67) {
                boardTight = true;
                compact = true;
                boardY2 = screenHeight - (boardRows() * 27 + 13);
            } else if (boardHeight > screenHeight - 81) {
                compact = true;
                // Leaves one spare row below the board.
                boardY2 = screenHeight - (boardRows() + 1) * 27;
            } else {
                // Centres the board together with one extra 27-px row above it.
                boardY2 = screenHeight + 27 - boardRows() * 27 >> 1;
            }
            if (boardTight) {
                actionLock = 10;
            } else {
                actionLock = 18;
            }
        }
        // compactLayout stays on only if at most 32 px remain below the footer row and the screen
        // is at most 322 px wide.
        if (screenHeight - (boardY2 + (boardRows() + 1) * 27) > 32) {
            compactLayout = false;
        }
        if (224 < screenWidth - 98) {
            compactLayout = false;
        }
        refreshLayout();
    }

    private static void updateAnimations(int delta) {
        animTime += delta;
        pulseTimer += delta;
        // Pulse advances in fixed 15-unit steps, carrying any remainder, so its speed does not
        // depend on frame length. On reaching pulseTarget * 4 in 12-bit fixed point the target
        // flips sign, swinging it back and forth.
        while (pulseTimer >= 15) {
            if ((pulseValue = stepToward(pulseValue, pulseTarget << 2 << 12, 256, 128)) == pulseTarget << 2 << 12) {
                pulseTarget = -pulseTarget;
            }
            pulseTimer -= 15;
        }
        // Scroll phase advances 4 per unit while moving, 1 when idle and 0 when frozen.
        int speed = 4;
        if (selecting) {
            speed = 0;
        } else if (popupX == 0 && popupY == 0) {
            speed = 1;
        }
        scrollPhase += speed * delta;
    }

    private static void updateShake() {
        // Amplitude is screen width / 64 px (3 px at width 240), handled in 12-bit fixed point. It
        // goes out to +amplitude until 75, across to -amplitude until 225, then back to 0.
        if (shakeTimer <= 75) {
            shakePower = stepToward(shakePower << 12, screenWidth >> 6 << 12, 1024, screenWidth >> 6 << 12 >> 2) >> 12;
        } else if (shakeTimer <= 225) {
            shakePower = stepToward(shakePower << 12, -(screenWidth >> 6 << 12), 256, screenWidth >> 6 << 12 >> 3) >> 12;
        } else {
            shakePower = stepToward(shakePower << 12, 0, 1024, screenWidth >> 6 << 12 >> 2) >> 12;
        }
        // Direction picks one of four diagonals; any other value leaves shakeX and shakeY
        // unchanged.
        switch (shakeDirection) {
            case 0:
                shakeX = shakePower;
                shakeY = -shakePower;
                return;
            case 1:
                shakeX = shakePower;
                shakeY = shakePower;
                return;
            case 2:
                shakeX = -shakePower;
                shakeY = shakePower;
                return;
            case 3:
                shakeX = -shakePower;
                shakeY = -shakePower;
                break;
            default:
                break;
        }
    }

    private static void drawScore() {
        // Score counts up from scoreBase by scoreGain as scoreTime goes 0 to 150; base 1000, gain
        // 300, time 75 shows 1150.
        String scoreText = formatScore(blockDamage + bonusScore * blockCount2 / 150);
        measureText(5, scoreText);
        int x = boardX2 + 224 + cameraDx;
        int lineHeight = getCellState(5);
        // Parsed as max(boardY - 1.5 lines, (boardY - line) >> 1), keeping the text above the
        // board. Modes 3 and 4 measure from 13 px higher.
        int y = max(boardY2 - lineHeight * 3 / 2, boardY2 - lineHeight >> 1);
        if (difficulty != 3 && difficulty != 4) {
            y -= 3;
        } else {
            boolean raised = compact;
            int top;
            y = max((top = boardY2 - 13) - lineHeight * 3 / 2, top - lineHeight >> 1);
        }
        graphics.setColor(16442880);
        drawText(5, scoreText, x, y, 24);
    }

    private static void drawCounter() {
        int lineHeight = getCellState(5);
        int y = max(boardY2 - lineHeight * 3 / 2, boardY2 - lineHeight >> 1);
        if (difficulty != 3 && difficulty != 4) {
            y -= 3;
        } else {
            boolean raised = compact;
            int top;
            y = max((top = boardY2 - 13) - lineHeight * 3 / 2, top - lineHeight >> 1);
        }
        drawFrame(617, boardX2 + cameraDx, y + cameraDy + (lineHeight >> 1), 6, 0);
        int iconWidth = imageWidth(617);
        drawFrame(618, boardX2 + cameraDx + iconWidth, y + cameraDy + (lineHeight >> 1), 6, 0);
        graphics.setColor(16442880);
        drawText(5, replacePlaceholder(labels[200], formatGroupedNumber(animTick2, labels[198]), 1), boardX2 + iconWidth + 9 + cameraDx, y + cameraDy, 20);
    }

    private static void drawReverseCounter() {
        int lineHeight = getCellState(5);
        int y = max(boardY2 - lineHeight * 3 / 2, boardY2 - lineHeight >> 1);
        y -= 3;
        drawFrame(617, boardX2 + cameraDx, y + cameraDy + (lineHeight >> 1), 6, 0);
        int iconWidth = imageWidth(617);
        drawFrame(618, boardX2 + cameraDx + iconWidth, y + cameraDy + (lineHeight >> 1), 6, 0);
        graphics.setColor(16442880);
        // Shows Integer.MAX_VALUE minus the counter, always with the layout used outside modes 3
        // and 4.
        drawText(5, replacePlaceholder(labels[200], formatGroupedNumber(Integer.MAX_VALUE - animTick2, labels[198]), 1), boardX2 + iconWidth + 9 + cameraDx, y + cameraDy, 20);
    }

    private static void drawTimerBar(int elapsed) {
        int centerY = boardY2 >> 1;
        int left;
        // Side items mirror about the screen centre, and the bar runs between points 57 px inside
        // each.
        drawWaveRow((left = max(0, boardX2 - 24)) - 14, centerY, 6);
        int right = screenWidth - left;
        drawAnimatedSprite(100, right + 14, centerY, elapsed, messageVisible);
        int barStart = left + 57;
        int barWidth = right - 57 - barStart;
        drawRepeatRow(838, barStart, centerY - 3, barWidth, 6);
        // timerReversed swaps which end carries the round digit.
        int headX = messageVisible ? barStart + barWidth : barStart;
        int tailX = messageVisible ? barStart : barStart + barWidth;
        drawFrame(840, headX, centerY, 3, 0);
        drawFrame(839, tailX, centerY, 3, 0);
        graphics.setColor(16442880);
        // Reduces to 3 - roundIndex % 3, so rounds show 3, 2, 1 and repeat.
        drawText(5, new StringBuffer().append(3 - (counter % 3 + 1) + 1).toString(), headX, centerY - (getCellState(5) >> 1), 17);
        // timerPosition is 12-bit fixed point, and ±5000 reaches either end of the bar. 2500 on a
        // 100-px bar puts the marker 25 px right of centre.
        int markerX = barStart + (barWidth >> 1) + (logoY >> 12) * (barWidth >> 1) / 5000;
        if (logoTimer > 0) {
            // timerBurst counting down from 450 plays nine 50-unit frames, 849 to 857.
            drawAlignedSprite(849 + (450 - logoTimer) / 50, markerX, centerY, 3, 0);
            return;
        }
        if (!inputFocus) {
            drawAlignedSprite(841, markerX, centerY - 4, 3, 0);
            // Seven-frame loop, one frame per 50 of animClock.
            drawAlignedSprite(842 + animClock / 50 % 7, markerX, centerY - 4, 3, 0);
        }
    }

    private static void drawClock() {
        int lineHeight = getCellState(5);
        int y = max(boardY2 - lineHeight * 3 / 2, boardY2 - lineHeight >> 1);
        if (difficulty != 3 && difficulty != 4) {
            y -= 3;
        } else {
            boolean raised = compact;
            int top;
            y = max((top = boardY2 - 13) - lineHeight * 3 / 2, top - lineHeight >> 1);
        }
        drawFrame(619, boardX2 + cameraDx, y + cameraDy + (lineHeight >> 1), 6, 0);
        graphics.setColor(16442880);
        drawText(5, formatTime(remainingTime), boardX2 + 19 + cameraDx + 9, y + cameraDy, 20);
    }

    private static void drawCenteredClock() {
        int lineHeight = getCellState(5);
        int y = max(boardY2 - lineHeight * 3 / 2, boardY2 - lineHeight >> 1);
        if (difficulty != 3 && difficulty != 4) {
            y -= 3;
        } else {
            boolean raised = compact;
            int top;
            y = max((top = boardY2 - 13) - lineHeight * 3 / 2, top - lineHeight >> 1);
        }
        imageWidth(619);
        // Shows the remaining time, with the icon drawn at the text's left edge.
        int textWidth = measureText(5, formatTime(endCount - countdown));
        int x = (screenWidth >> 1) - (textWidth >> 1) + cameraDx;
        drawFrame(619, x, y + cameraDy + (lineHeight >> 1), 10, 0);
        graphics.setColor(16442880);
        drawText(5, formatTime(endCount - countdown), x, y + cameraDy, 20);
    }

    private static void drawBonusBanner(int event) {
        if (blockRange < 1500) {
            // Event 2101 shows levelBonus at a quarter of screen height; other events show
            // bonusValue 81 px (three rows) below the board top.
            int y = event == 2101 ? screenHeight >> 2 : boardY2 + 81;
            int value = event == 2101 ? gravityAccum : bonusValue;
            int lineHeight = getCellState(5);
            drawFrame(484, (screenWidth >> 1) - 42, y - (lineHeight >> 1), 3, 0);
            graphics.setColor(16442880);
            drawText(5, replacePlaceholder(labels[195], formatGroupedNumber(value, labels[198]), 1), (screenWidth >> 1) + 9, y - lineHeight, 20);
            int textWidth = measureText(5, replacePlaceholder(labels[195], formatGroupedNumber(value, labels[198]), 1));
            // The sparkle plays four 50-unit frames between 600 and 800.
            if (blockRange >= 600 && blockRange < 800) {
                int sparkTime = blockRange - 600;
                drawAlignedSprite(485 + sparkTime / 50, (screenWidth >> 1) - 42, y - (lineHeight >> 1), 3, 0);
                drawFrame(489 + sparkTime / 50, (screenWidth >> 1) + 9 + (textWidth >> 1), y - (lineHeight >> 1), 3, 0);
            }
        }
    }

    private static void drawBonusSpark() {
        if (blockRange >= 600 && blockRange < 800) {
            int sparkTime = blockRange - 600;
            int x = boardX2 + 57;
            // bonusSlot 2 moves the spark 110 px right.
            if (splashTimer == 2) {
                x += 110;
            }
            int y = boardY2 >> 1;
            drawFrame(489 + sparkTime / 50, x, y, 3, 0);
        }
    }

    private static void drawRowHighlight() {
        int row = levelBase + 1;
        // The line sits at the lower edge of clearingRow.
        int y = boardY2 + row * 27;
        drawRepeatRow(803, boardX2, y - 2, 224, 4);
        drawFrame(804, boardX2, y, 6, 0);
        drawFrame(804, boardX2 + 224, y, 10, 4);
    }

    private static void drawRowClearing() {
        int row = levelBase + 1;
        int y = boardY2 + row * 27;
        // Each side grows up to one column: 150 gives 28 px, 75 gives 14.
        int leftWidth = 28 * barFrom / 150;
        drawRepeatRow(803, boardX2, y - 2, leftWidth, 4);
        int rightStart = 224 - 28 * barTo / 150;
        drawRepeatRow(803, boardX2 + rightStart, y - 2, 224 - rightStart, 4);
        drawFrame(804, boardX2, y, 6, 0);
        drawFrame(804, boardX2 + 224, y, 10, 4);
    }

    private static void drawArrows(int frame) {
        int y = boardY2 + boardRows() * 27 + actionLock + 1;
        int x = boardX2 + 112;
        drawFrame(745, x, y, 3, 0);
        // Modes 3 and 4 add a second arrow above the board, 11 px above when raised, otherwise 18.
        if (difficulty == 3 || difficulty == 4) {
            int gap = compact ? 11 : 18;
            drawFrame(745, x, boardY2 - gap, 3, 0);
        }
    }

    private static void drawSoftKeys(boolean pressed) {
        int y = boardY2 + boardRows() * 27 + actionLock;
        int x = boardX2 + 28;
        int leftSprite = difficulty == 2 ? 751 : 749;
        // The left key is hidden while leftSoftKey is -1.
        if (dialogLength != -1) {
            drawFrame(leftSprite, x, y, 3, 0);
        }
        drawFrame(747, boardX2 + 224 - 28, y, 3, 0);
    }

    // Vertical pixel offset of a cell while cells fall into empty spaces.
    private static int verticalFallOffset(int cell) {
        int offset = 0;
        int rowsBelow;
        // Unflagged cells fall. The scan starts at the cell itself and runs down to the bottom
        // row, looking for any empty slot.
        if ((rowsBelow = boardRows() - cell / 8) > 0 && !isCellFlagged(cell)) {
            for (int r = 0; r < rowsBelow; r++) {
                int below;
                if (getCell(below = cell + (r << 3)) == -1) {
                    // Runs from -27 (one row higher) at fallTime 0 to 0 at fallTime 75; fallTime
                    // 30 gives 27*(-45)/75 = -16.
                    offset = 0 + 27 * (blockSpeed - 75) / 75;
                    break;
                }
            }
        }
        int rowsAbove;
        // Flagged cells rise instead, scanning from the cell up to the top row; their offset
        // starts at +27 and shrinks to 0.
        if ((rowsAbove = 1 + cell / 8) > 0 && isCellFlagged(cell)) {
            for (int r = 0; r < rowsAbove; r++) {
                int above;
                if (getCell(above = cell - (r << 3)) == -1) {
                    return offset + -27 * (blockSpeed - 75) / 75;
                }
            }
            return offset;
        }
        return offset;
    }

    // Horizontal pixel offset of a cell while outer columns slide towards the middle.
    private static int horizontalSlideOffset(int cell) {
        int offset = 0;
        int col;
        // Columns 3 and 4 never slide; only the outer three columns on each side move towards the
        // middle.
        if ((col = cell % 8) < 3 || col > 4) {
            // Index of this column's cell in the bottom row, since cells are stored row by row,
            // eight per row.
            int bottomCell = boardCellCount() - 8 + col;
            boolean flagged;
            // Flagged cells look along the top row, unflagged ones along the bottom row.
            int start = (flagged = isCellFlagged(cell)) ? col : bottomCell;
            // Left-side columns scan from their own column rightwards up to column 3, and
            // right-side columns scan leftwards down to column 4. Column 2 checks columns 2 and 3;
            // column 5 checks 5 and 4.
            int distance = col > 4 ? col - 4 : 4 - col;
            int steps = col > 4 ? distance + 1 : distance;
            int step = col > 4 ? -1 : 1;
            for (int s = 0; s < steps; s++) {
                if (getCell(start + step * s) == -1) {
                    // An empty slot only counts if no row of that column holds a cell of this
                    // cell's own kind; the first blocking row ends the check.
                    int clear = 1;
                    for (int row = 0; row < boardRows(); row++) {
                        if (flagged) {
                            int free = 0;
                            if (getCell((row << 3) + col + step * s) == -1 || isCellUnflagged((row << 3) + col + step * s)) {
                                free = 1;
                            }
                            clear = free;
                        } else {
                            int free = 0;
                            if (getCell((row << 3) + col + step * s) == -1 || isCellFlagged((row << 3) + col + step * s)) {
                                free = 1;
                            }
                            clear = free;
                        }
                        if (clear == 0) {
                            break;
                        }
                    }
                    if (clear != 0) {
                        // Starts one column (28 px) out on the outer side and reaches 0 at
                        // fallTime 75. For example, a left-side cell at fallTime 30 gets
                        // 1*28*(-45)/75 = -16, because Java integer division truncates towards
                        // zero.
                        return 0 + step * 28 * (blockSpeed - 75) / 75;
                    }
                }
            }
            return offset;
        }
        return offset;
    }

    // Drops every queued popup.
    private static void clearMessages() {
        entryCount = 0;
    }

    // Queues a message text in the middle of the screen, offset by dy pixels.
    private static void showMessage(int textIndex, int dy) {
        showPopup(textIndex, (screenHeight >> 1) + dy, -1);
    }
}
