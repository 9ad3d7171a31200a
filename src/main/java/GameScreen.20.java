import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All state is static, so every instance shares one board, menu and timer state.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static int[] imagePixels;
    private static int imageWidth;
    private static int imageHeight;
    private static int imageOffset;
    private static byte[] IDAT = "IDAT".getBytes();
    private static byte[] workBuffer = new byte[173489];
    private static int currentFrame = 0;
    private static int menuOffset = 100;
    private static int m_ScreenWidth;
    private static int m_ScreenHeight;
    private static byte[] settings;
    private static byte selectedOption;
    private static String[] texts = new String[265];

    // Main drawing target used by the game.
    private static Graphics g;
    private static ByteArrayInputStream resourceStream;
    private static boolean isPaused;
    private static int menuIndex;
    private static int menuCount;
    private static int menuTop;
    private static int menuScroll;
    private static int menuTimer;
    private static int subMenuIndex;
    private static int subMenuCount;
    private static int loadStep;
    private static int loadTotal;
    private static boolean loadingDone;
    private static boolean needsRepaint;
    private static int keyCode;
    private static int keyHoldTime;
    private static int pointerX;
    private static int pointerY;
    private static int pointerTime;
    private static boolean pointerDown;
    private static int frameTime;
    private static String playerName;
    private static String statusText;
    private static int[] highScores;
    private static int leftSoftKey;
    private static int gameMode;
    private static int gameType;
    private static boolean compactLayout;

    // Board cells: negative means empty, bit 29 marks a flagged cell.
    private static int[] cellStates;
    /**
     * cursorCol is 0..7 and cursorRow 0..boardRows()-1; the cell index is row * 8 + col.
     */
    private static int cursorCol;
    private static int cursorRow;
    private static int fallTime;
    private static int scoreTime;
    private static int scoreGain;
    private static int scoreBase;
    private static int counterValue;
    private static int elapsedTime;
    private static int columnMask;
    private static int bonusValue;
    private static boolean[] unlockedLevels;
    private static int roundIndex;
    private static boolean timerStopped;
    private static byte[] levelData;
    private static boolean cursorJumpEnabled;
    /**
     * Pixel offset of the drawn cursor from its cell, eased back to zero by updateCursorScroll.
     */
    private static int scrollOffsetX;
    private static int scrollOffsetY;
    private static boolean cursorScrolling;
    private static boolean wrapForward;
    private static boolean wrapBackward;
    private static int wrapCol;
    private static int wrapRow;
    private static int scrollTime;
    /**
     * Needs eight TextPopup objects in place before showPopup, which reads entries without a null
     * check.
     */
    private static TextPopup[] popups;
    private static int popupCount;
    private static int hudOffsetX;
    private static int hudOffsetY;
    private static boolean boardRaised;
    private static boolean boardTight;
    private static int pulseValue;
    private static int pulseTarget;
    private static int animTime;
    private static int pulseTimer;
    private static int scrollPhase;
    private static int shakeX;
    private static int shakeY;
    private static int shakeAmount;
    private static int shakeTime;
    private static int shakeDirection;
    private static int boardX;
    private static int boardY;
    private static int footerGap;
    private static int bonusTime;
    private static int animClock;
    private static int levelBonus;
    private static int usedTime;
    private static int timeLimit;
    private static int clearingRow;
    private static int clearLeft;
    private static int clearRight;
    private static boolean scrollFrozen;
    private static int moveX;
    private static int moveY;
    private static int stageIndex;
    private static boolean timerReversed;
    private static int bonusSlot;
    private static int timerPosition;
    private static int timerBurst;

    private static boolean isCellFlagged(int cell) {
        if (cellStates[cell] < 0) {
            return false;
        }
        boolean flagged = false;
        // Bit 29 (0x20000000) is the flag; an empty (negative) cell is never reported flagged or
        // unflagged.
        if ((cellStates[cell] & 0x20000000) == 536870912) {
            flagged = true;
        }
        return flagged;
    }

    private static boolean isCellUnflagged(int cell) {
        if (cellStates[cell] < 0) {
            return false;
        }
        boolean unflagged = false;
        if ((cellStates[cell] & 0x20000000) != 536870912) {
            unflagged = true;
        }
        return unflagged;
    }

    private static void flagCell(int cell) {
        // Only non-negative cells take the flag. Bit 31 is untouched, so a flagged cell stays
        // non-negative.
        if (cellStates[cell] > -1) {
            cellStates[cell] |= 0x20000000;
        }
    }

    private static void unflagCell(int cell) {
        if (isCellFlagged(cell)) {
            // Subtracting clears only bit 29, since it is known to be set.
            cellStates[cell] -= 536870912;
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
        if (gameMode != 2) {
            columnMask = 0;
            for (int col = 0; col < 8; col++) {
                if (cellAt(col) > -1) {
                    columnMask |= 1 << col;
                }
            }
            return;
        }
    }

    private static void moveCursorAcrossFlag(boolean up) {
        if (cursorJumpEnabled && settings[3] == 1) {
            int cell = (cursorRow << 3) + cursorCol;
            // Up is taken only from a non-empty unflagged cell below the top row, down only from a
            // flagged cell above the bottom row; empty cells never move. The row bounds keep these
            // moves from wrapping.
            if (up && cursorRow > 0 && isCellUnflagged(cell)) {
                moveCursor(0, -1, false, true);
                return;
            }
            if (!up && cursorRow < boardRows() - 1 && isCellFlagged(cell)) {
                moveCursor(0, 1, false, true);
            }
        }
    }

    private static int boardRows() {
        // The 8-row, 64-cell board applies only to game type 2, stage 5.
        if (gameType == 2 && stageIndex == 5) {
            return 8;
        }
        return 10;
    }

    private static int boardCellCount() {
        if (gameType == 2 && stageIndex == 5) {
            return 64;
        }
        return 80;
    }

    // Eases the cursor scroll offset back towards zero and finishes wrap-around moves.
    private static void updateCursorScroll(int delta) {
        if (cursorScrolling) {
            scrollTime += 15;
            // Each tick removes 877/4096 (about 21%) of the remaining offset, so 28 gives a step
            // of 5. The arithmetic shift rounds towards minus infinity, so -28 gives -6.
            int stepX = 877 * scrollOffsetX >> 12;
            int stepY = 877 * scrollOffsetY >> 12;
            // Force at least a 1-pixel step so small offsets still reach zero instead of stalling.
            if (abs(scrollOffsetX) > 0 && stepX == 0) {
                stepX = scrollOffsetX < 0 ? -1 : 1;
            }
            if (abs(scrollOffsetY) > 0 && stepY == 0) {
                stepY = scrollOffsetY < 0 ? -1 : 1;
            }
            // Never step past zero.
            if (abs(stepX) > abs(scrollOffsetX)) {
                stepX = scrollOffsetX;
            }
            if (abs(stepY) > abs(scrollOffsetY)) {
                stepY = scrollOffsetY;
            }
            scrollOffsetX -= stepX;
            scrollOffsetY -= stepY;
            if (scrollOffsetX == 0 && scrollOffsetY == 0) {
                cursorScrolling = false;
            }
            // wrapCol holds the off-board column (-1 or 8 after a one-step wrap). Once that
            // position, drawn at wrapCol*28 plus the offset, leaves the board, the wrap ends and
            // wrapCol takes the column the cursor now sits in.
            if (wrapBackward && wrapCol * 28 + scrollOffsetX < 0) {
                wrapBackward = false;
                wrapCol = 7;
            }
            // 196 is the left edge of column 7 (7 * 28).
            if (wrapForward && wrapCol * 28 + scrollOffsetX > 196) {
                wrapForward = false;
                wrapCol = 0;
            }
            // Same for rows, with 27-pixel rows; the bottom limit depends on boardRows().
            if (wrapBackward && wrapRow * 27 + scrollOffsetY < 0) {
                wrapBackward = false;
                wrapRow = boardRows() - 1;
            }
            if (wrapForward && wrapRow * 27 + scrollOffsetY > (boardRows() - 1) * 27) {
                wrapForward = false;
                wrapRow = 0;
            }
        }
    }

    private static void moveCursor(int dx, int dy, boolean clamp, boolean notify) {
        int blocked = 0;
        // The add happens inside the test. Without clamp, leaving either edge wraps to the
        // opposite side whatever the step size, and the pre-wrap coordinate is kept in wrapCol or
        // wrapRow for the exit animation.
        if ((cursorCol += dx) < 0 && !clamp) {
            wrapCol = cursorCol;
            cursorCol = 7;
            wrapBackward = true;
        } else if (cursorCol < 0) {
            cursorCol = 0;
            blocked = 1;
        }
        if (cursorCol >= 8 && !clamp) {
            wrapCol = cursorCol;
            cursorCol = 0;
            wrapForward = true;
        } else if (cursorCol >= 8) {
            cursorCol = 7;
            blocked = 1;
        }
        if ((cursorRow += dy) < 0 && !clamp) {
            wrapRow = cursorRow;
            cursorRow = boardRows() - 1;
            wrapBackward = true;
        } else if (cursorRow < 0) {
            cursorRow = 0;
            blocked = 1;
        }
        if (cursorRow >= boardRows() && !clamp) {
            wrapRow = cursorRow;
            cursorRow = 0;
            wrapForward = true;
        } else if (cursorRow >= boardRows()) {
            cursorRow = boardRows() - 1;
            blocked = 1;
        }
        // A move blocked on either axis gets no scroll animation and no onCursorMoved, even if the
        // other axis changed.
        if (blocked == 0) {
            cursorScrolling = true;
            scrollTime = 0;
            // The offset starts at minus the move, so the cursor is drawn at its old spot and
            // eases in; one column right adds -28.
            scrollOffsetX += -dx * 28;
            scrollOffsetY += -dy * 27;
            if (notify && cursorCol >= 0 && cursorCol < 8) {
                onCursorMoved();
            }
        }
    }

    // Queues a text popup; at most 8 can be pending.
    private static void showPopup(int textIndex, int y, int mode) {
        // A ninth popup while eight are pending is dropped silently.
        if (popupCount < 8) {
            TextPopup popup = popups[popupCount];
            int icon = -1;
            int popupY = y;
            int index = textIndex;
            TextPopup target = popup;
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
                target.length = texts[index].length();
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
            if (popupCount == 0) {
                startFirstPopup();
            }
            popupCount++;
        }
    }

    private static void startFirstPopup() {
        TextPopup popup;
        if (!(popup = popups[0]).started) {
            startPopup(popups[0]);
        }
    }

    // Popups type in letter by letter, hold, then scatter outwards.
    private static void drawPopups() {
        for (int n = 0; n < popupCount; n++) {
            TextPopup popup;
            if (isPopupVisible(popup = popups[n])) {
                String text = texts[popup.textIndex];
                int textWidth = stringWidth(1024, text);
                int lineHeight = fontHeight(1024);
                int left = (m_ScreenWidth >> 1) - (textWidth >> 1);
                if (popup.icon > -1) {
                    drawSprite(popup.icon, m_ScreenWidth >> 1, m_ScreenHeight >> 1, 3, 0);
                }
                g.setColor(16434666);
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
                        offset = stringWidth(1024, head);
                        drawString(1024, head, left, popup.y, 36);
                        settled = count;
                        break;
                    }
                    // Falling letters are clipped to the upper half of the screen.
                    setClip(0, 0, m_ScreenWidth, m_ScreenHeight >> 1);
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
                                drawString(1024, letter, left + offset, popup.y - lineHeight + lineHeight * 2 * remaining / half, 36);
                            } else {
                                int half = (end + start) / 2 - start;
                                int remaining = end - popup.time;
                                drawString(1024, letter, left + offset, popup.y - lineHeight * remaining / half, 36);
                            }
                            offset += stringWidth(1024, letter);
                        }
                    }
                    setClip(0, 0, m_ScreenWidth, m_ScreenHeight);
                    continue;
                }
                // Fade phase. Letters spread apart by spread pixels each, starting shifted left so
                // the group stays centred, and rise by 2 * spread; letters farther from the centre
                // sit lower. Screen width 240, 250 into a 500 fade gives spread 60.
                if (popup.time >= popup.typeDuration + popup.holdDuration) {
                    int fade = popup.fadeDuration;
                    int elapsed = popup.time - (popup.totalDuration - popup.fadeDuration);
                    int halfScreen;
                    int spread = (halfScreen = m_ScreenWidth >> 1) * elapsed / fade;
                    int x = left - (popup.length - 1) * spread / 2;
                    for (int k = 0; k < popup.length; k++) {
                        String letter = text.substring(k, k + 1);
                        int letterWidth = stringWidth(1024, letter);
                        drawString(1024, letter, x, popup.y - 4 * fontHeight(1024) - spread * 2 + abs((m_ScreenWidth >> 1) - x) / 4, 36);
                        x += spread + letterWidth;
                    }
                    continue;
                }
                // Between typing and fading, the whole text drifts up in proportion to the time
                // since typing ended.
                drawString(1024, text, left, popup.y - 4 * fontHeight(1024) * (popup.time - popup.typeDuration) / (popup.typeDuration + popup.holdDuration), 36);
            }
        }
    }

    private static void startPopup(TextPopup popup) {
        popup.time = 0;
        popup.started = true;
    }

    private static boolean isPopupVisible(TextPopup popup) {
        boolean visible = false;
        if (popup.time <= popup.totalDuration) {
            visible = true;
        }
        return visible;
    }

    private static boolean isPopupStarted(TextPopup popup) {
        return popup.started;
    }

    private static boolean isPopupTyped(TextPopup popup) {
        boolean typed = false;
        if (popup.time >= popup.typeDuration) {
            typed = true;
        }
        return typed;
    }

    private static boolean advancePopup(TextPopup popup, int delta) {
        popup.time += delta;
        if (popup.time > popup.totalDuration) {
            return false;
        }
        return true;
    }

    // Places the board on screen depending on game mode and available height.
    private static void layoutBoard() {
        compactLayout = true;
        boardRaised = false;
        boardTight = false;
        // The board is 224 px wide (8 columns of 28), so this centres it horizontally.
        boardX = (m_ScreenWidth >> 1) - 112;
        int boardHeight = 27 * boardRows();
        if (gameMode != 3 && gameMode != 4) {
            // Parsed as (height - rows * 27) >> 1, centring the board vertically; height 320 with
            // 10 rows gives 25.
            boardY = m_ScreenHeight - boardRows() * 27 >> 1;
            if (gameType == 2 && stageIndex == 5) {
                // The 8-row stage never sits higher than y 99.
                boardY = max(boardY, 99);
            }
            footerGap = 18;
        } else {
            // Modes 3 and 4 also need room for an arrow row above the board. If the board does not
            // fit within height - 67, it is pinned 13 px above the bottom edge with a smaller
            // footer gap; height 320 with 10 rows gives boardY 37.
            if (boardHeight > m_ScreenHeight - 67) {
                boardTight = true;
                boardRaised = true;
                boardY = m_ScreenHeight - (boardRows() * 27 + 13);
            } else if (boardHeight > m_ScreenHeight - 81) {
                boardRaised = true;
                // Leaves one spare row below the board.
                boardY = m_ScreenHeight - (boardRows() + 1) * 27;
            } else {
                // Centres the board together with one extra 27-px row above it.
                boardY = m_ScreenHeight + 27 - boardRows() * 27 >> 1;
            }
            if (boardTight) {
                footerGap = 10;
            } else {
                footerGap = 18;
            }
        }
        // compactLayout stays on only if at most 32 px remain below the footer row and the screen
        // is at most 322 px wide.
        if (m_ScreenHeight - (boardY + (boardRows() + 1) * 27) > 32) {
            compactLayout = false;
        }
        if (224 < m_ScreenWidth - 98) {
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
            if ((pulseValue = approach(pulseValue, pulseTarget << 2 << 12, 256, 128)) == pulseTarget << 2 << 12) {
                pulseTarget = -pulseTarget;
            }
            pulseTimer -= 15;
        }
        // Scroll phase advances 4 per unit while moving, 1 when idle and 0 when frozen.
        int speed = 4;
        if (scrollFrozen) {
            speed = 0;
        } else if (moveX == 0 && moveY == 0) {
            speed = 1;
        }
        scrollPhase += speed * delta;
    }

    private static void updateShake() {
        // Amplitude is screen width / 64 px (3 px at width 240), handled in 12-bit fixed point. It
        // goes out to +amplitude until 75, across to -amplitude until 225, then back to 0.
        if (shakeTime <= 75) {
            shakeAmount = approach(shakeAmount << 12, m_ScreenWidth >> 6 << 12, 1024, m_ScreenWidth >> 6 << 12 >> 2) >> 12;
        } else if (shakeTime <= 225) {
            shakeAmount = approach(shakeAmount << 12, -(m_ScreenWidth >> 6 << 12), 256, m_ScreenWidth >> 6 << 12 >> 3) >> 12;
        } else {
            shakeAmount = approach(shakeAmount << 12, 0, 1024, m_ScreenWidth >> 6 << 12 >> 2) >> 12;
        }
        // Direction picks one of four diagonals; any other value leaves shakeX and shakeY
        // unchanged.
        switch (shakeDirection) {
            case 0:
                shakeX = shakeAmount;
                shakeY = -shakeAmount;
                return;
            case 1:
                shakeX = shakeAmount;
                shakeY = shakeAmount;
                return;
            case 2:
                shakeX = -shakeAmount;
                shakeY = shakeAmount;
                return;
            case 3:
                shakeX = -shakeAmount;
                shakeY = -shakeAmount;
                break;
            default:
                break;
        }
    }

    private static void drawScore() {
        // Score counts up from scoreBase by scoreGain as scoreTime goes 0 to 150; base 1000, gain
        // 300, time 75 shows 1150.
        String scoreText = formatScore(scoreBase + scoreGain * scoreTime / 150);
        stringWidth(5, scoreText);
        int x = boardX + 224 + hudOffsetX;
        int lineHeight = fontHeight(5);
        // Parsed as max(boardY - 1.5 lines, (boardY - line) >> 1), keeping the text above the
        // board. Modes 3 and 4 measure from 13 px higher.
        int y = max(boardY - lineHeight * 3 / 2, boardY - lineHeight >> 1);
        if (gameMode != 3 && gameMode != 4) {
            y -= 3;
        } else {
            boolean raised = boardRaised;
            int top;
            y = max((top = boardY - 13) - lineHeight * 3 / 2, top - lineHeight >> 1);
        }
        g.setColor(16442880);
        drawString(5, scoreText, x, y, 24);
    }

    private static void drawCounter() {
        int lineHeight = fontHeight(5);
        int y = max(boardY - lineHeight * 3 / 2, boardY - lineHeight >> 1);
        if (gameMode != 3 && gameMode != 4) {
            y -= 3;
        } else {
            boolean raised = boardRaised;
            int top;
            y = max((top = boardY - 13) - lineHeight * 3 / 2, top - lineHeight >> 1);
        }
        drawSprite(617, boardX + hudOffsetX, y + hudOffsetY + (lineHeight >> 1), 6, 0);
        int iconWidth = spriteWidth(617);
        drawSprite(618, boardX + hudOffsetX + iconWidth, y + hudOffsetY + (lineHeight >> 1), 6, 0);
        g.setColor(16442880);
        drawString(5, formatText(texts[200], formatNumber(counterValue, texts[198]), 1), boardX + iconWidth + 9 + hudOffsetX, y + hudOffsetY, 20);
    }

    private static void drawReverseCounter() {
        int lineHeight = fontHeight(5);
        int y = max(boardY - lineHeight * 3 / 2, boardY - lineHeight >> 1);
        y -= 3;
        drawSprite(617, boardX + hudOffsetX, y + hudOffsetY + (lineHeight >> 1), 6, 0);
        int iconWidth = spriteWidth(617);
        drawSprite(618, boardX + hudOffsetX + iconWidth, y + hudOffsetY + (lineHeight >> 1), 6, 0);
        g.setColor(16442880);
        // Shows Integer.MAX_VALUE minus the counter, always with the layout used outside modes 3
        // and 4.
        drawString(5, formatText(texts[200], formatNumber(Integer.MAX_VALUE - counterValue, texts[198]), 1), boardX + iconWidth + 9 + hudOffsetX, y + hudOffsetY, 20);
    }

    private static void drawTimerBar(int elapsed) {
        int centerY = boardY >> 1;
        int left;
        // Side items mirror about the screen centre, and the bar runs between points 57 px inside
        // each.
        drawMarker((left = max(0, boardX - 24)) - 14, centerY, 6);
        int right = m_ScreenWidth - left;
        drawSideIcon(100, right + 14, centerY, elapsed, timerReversed);
        int barStart = left + 57;
        int barWidth = right - 57 - barStart;
        drawSpriteStrip(838, barStart, centerY - 3, barWidth, 6);
        // timerReversed swaps which end carries the round digit.
        int headX = timerReversed ? barStart + barWidth : barStart;
        int tailX = timerReversed ? barStart : barStart + barWidth;
        drawSprite(840, headX, centerY, 3, 0);
        drawSprite(839, tailX, centerY, 3, 0);
        g.setColor(16442880);
        // Reduces to 3 - roundIndex % 3, so rounds show 3, 2, 1 and repeat.
        drawString(5, new StringBuffer().append(3 - (roundIndex % 3 + 1) + 1).toString(), headX, centerY - (fontHeight(5) >> 1), 17);
        // timerPosition is 12-bit fixed point, and ±5000 reaches either end of the bar. 2500 on a
        // 100-px bar puts the marker 25 px right of centre.
        int markerX = barStart + (barWidth >> 1) + (timerPosition >> 12) * (barWidth >> 1) / 5000;
        if (timerBurst > 0) {
            // timerBurst counting down from 450 plays nine 50-unit frames, 849 to 857.
            drawOverlaySprite(849 + (450 - timerBurst) / 50, markerX, centerY, 3, 0);
            return;
        }
        if (!timerStopped) {
            drawOverlaySprite(841, markerX, centerY - 4, 3, 0);
            // Seven-frame loop, one frame per 50 of animClock.
            drawOverlaySprite(842 + animClock / 50 % 7, markerX, centerY - 4, 3, 0);
        }
    }

    private static void drawClock() {
        int lineHeight = fontHeight(5);
        int y = max(boardY - lineHeight * 3 / 2, boardY - lineHeight >> 1);
        if (gameMode != 3 && gameMode != 4) {
            y -= 3;
        } else {
            boolean raised = boardRaised;
            int top;
            y = max((top = boardY - 13) - lineHeight * 3 / 2, top - lineHeight >> 1);
        }
        drawSprite(619, boardX + hudOffsetX, y + hudOffsetY + (lineHeight >> 1), 6, 0);
        g.setColor(16442880);
        drawString(5, formatCount(elapsedTime), boardX + 19 + hudOffsetX + 9, y + hudOffsetY, 20);
    }

    private static void drawCenteredClock() {
        int lineHeight = fontHeight(5);
        int y = max(boardY - lineHeight * 3 / 2, boardY - lineHeight >> 1);
        if (gameMode != 3 && gameMode != 4) {
            y -= 3;
        } else {
            boolean raised = boardRaised;
            int top;
            y = max((top = boardY - 13) - lineHeight * 3 / 2, top - lineHeight >> 1);
        }
        spriteWidth(619);
        // Shows the remaining time, with the icon drawn at the text's left edge.
        int textWidth = stringWidth(5, formatCount(timeLimit - usedTime));
        int x = (m_ScreenWidth >> 1) - (textWidth >> 1) + hudOffsetX;
        drawSprite(619, x, y + hudOffsetY + (lineHeight >> 1), 10, 0);
        g.setColor(16442880);
        drawString(5, formatCount(timeLimit - usedTime), x, y + hudOffsetY, 20);
    }

    private static void drawBonusBanner(int event) {
        if (bonusTime < 1500) {
            // Event 2101 shows levelBonus at a quarter of screen height; other events show
            // bonusValue 81 px (three rows) below the board top.
            int y = event == 2101 ? m_ScreenHeight >> 2 : boardY + 81;
            int value = event == 2101 ? levelBonus : bonusValue;
            int lineHeight = fontHeight(5);
            drawSprite(484, (m_ScreenWidth >> 1) - 42, y - (lineHeight >> 1), 3, 0);
            g.setColor(16442880);
            drawString(5, formatText(texts[195], formatNumber(value, texts[198]), 1), (m_ScreenWidth >> 1) + 9, y - lineHeight, 20);
            int textWidth = stringWidth(5, formatText(texts[195], formatNumber(value, texts[198]), 1));
            // The sparkle plays four 50-unit frames between 600 and 800.
            if (bonusTime >= 600 && bonusTime < 800) {
                int sparkTime = bonusTime - 600;
                drawOverlaySprite(485 + sparkTime / 50, (m_ScreenWidth >> 1) - 42, y - (lineHeight >> 1), 3, 0);
                drawSprite(489 + sparkTime / 50, (m_ScreenWidth >> 1) + 9 + (textWidth >> 1), y - (lineHeight >> 1), 3, 0);
            }
        }
    }

    private static void drawBonusSpark() {
        if (bonusTime >= 600 && bonusTime < 800) {
            int sparkTime = bonusTime - 600;
            int x = boardX + 57;
            // bonusSlot 2 moves the spark 110 px right.
            if (bonusSlot == 2) {
                x += 110;
            }
            int y = boardY >> 1;
            drawSprite(489 + sparkTime / 50, x, y, 3, 0);
        }
    }

    private static void drawRowHighlight() {
        int row = clearingRow + 1;
        // The line sits at the lower edge of clearingRow.
        int y = boardY + row * 27;
        drawSpriteStrip(803, boardX, y - 2, 224, 4);
        drawSprite(804, boardX, y, 6, 0);
        drawSprite(804, boardX + 224, y, 10, 4);
    }

    private static void drawRowClearing() {
        int row = clearingRow + 1;
        int y = boardY + row * 27;
        // Each side grows up to one column: 150 gives 28 px, 75 gives 14.
        int leftWidth = 28 * clearLeft / 150;
        drawSpriteStrip(803, boardX, y - 2, leftWidth, 4);
        int rightStart = 224 - 28 * clearRight / 150;
        drawSpriteStrip(803, boardX + rightStart, y - 2, 224 - rightStart, 4);
        drawSprite(804, boardX, y, 6, 0);
        drawSprite(804, boardX + 224, y, 10, 4);
    }

    private static void drawArrows(int frame) {
        int y = boardY + boardRows() * 27 + footerGap + 1;
        int x = boardX + 112;
        drawSprite(745, x, y, 3, 0);
        // Modes 3 and 4 add a second arrow above the board, 11 px above when raised, otherwise 18.
        if (gameMode == 3 || gameMode == 4) {
            int gap = boardRaised ? 11 : 18;
            drawSprite(745, x, boardY - gap, 3, 0);
        }
    }

    private static void drawSoftKeys(boolean pressed) {
        int y = boardY + boardRows() * 27 + footerGap;
        int x = boardX + 28;
        int leftSprite = gameMode == 2 ? 751 : 749;
        // The left key is hidden while leftSoftKey is -1.
        if (leftSoftKey != -1) {
            drawSprite(leftSprite, x, y, 3, 0);
        }
        drawSprite(747, boardX + 224 - 28, y, 3, 0);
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
                if (cellAt(below = cell + (r << 3)) == -1) {
                    // Runs from -27 (one row higher) at fallTime 0 to 0 at fallTime 75; fallTime
                    // 30 gives 27*(-45)/75 = -16.
                    offset = 0 + 27 * (fallTime - 75) / 75;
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
                if (cellAt(above = cell - (r << 3)) == -1) {
                    return offset + -27 * (fallTime - 75) / 75;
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
                if (cellAt(start + step * s) == -1) {
                    // An empty slot only counts if no row of that column holds a cell of this
                    // cell's own kind; the first blocking row ends the check.
                    int clear = 1;
                    for (int row = 0; row < boardRows(); row++) {
                        if (flagged) {
                            int free = 0;
                            if (cellAt((row << 3) + col + step * s) == -1 || isCellUnflagged((row << 3) + col + step * s)) {
                                free = 1;
                            }
                            clear = free;
                        } else {
                            int free = 0;
                            if (cellAt((row << 3) + col + step * s) == -1 || isCellFlagged((row << 3) + col + step * s)) {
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
                        return 0 + step * 28 * (fallTime - 75) / 75;
                    }
                }
            }
            return offset;
        }
        return offset;
    }
}
