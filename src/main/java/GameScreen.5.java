import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

/**
 * Main game canvas: menu pages, soft keys, options and drawing.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {

    /**
     * Rebuilds the current page from the menu table: reads its layout mode,
     * fills the visible item list and resets the scrolling state.
     */
    private static void buildPage() {
        // ---- Look up the menu table entry for this page ----
        int menuItemIdx = axisValues[hudX];
        short menuEntry = itemTable[menuItemIdx + 2581];
        hudHeight = itemTable[menuEntry + 2504];          // layout mode
        bgOffsetX = itemTable[2504 + (menuEntry + 1)];
        pendingTimer = 0;
        bgOffsetY = 0;
        setFocus(0, false);

        // compute how many rows fit on screen
        int rowH = getCellState(1024);
        if (hudHeight == 5) {
            rowH = getItemHeight();
        }
        // Rows that fit between the header and a bottom bar at least 53 px tall; screenHeight 320,
        // header 30 and cell height 20 give (320 - 53 - 30) / 20 = 11.
        cursorY = (screenHeight - max(getCellState(1024), 53) - getHeaderHeight()) / rowH; // visible slots

        // ---- scroll configuration ----
        dropDelay = 0;
        bonusTimer2 = 0;
        isBonusRound = false;

        // If the cursor is below the visible region, scroll it into view
        if (combo2 >= cursorY) {
            int rowH2 = getCellState(1024);
            if (hudHeight == 5) {
                rowH2 = getItemHeight();
            }
            // Scroll offset in pixels with 10 fractional bits: cursor row 7, 5 visible rows and 20
            // px rows give (7 - 5 + 1) * 20 = 60 px, stored as 61440.
            bonusTimer2 = (combo2 - cursorY + 1) * rowH2 << 10;
        }
        // Clamp scroll offset so the cursor row is always visible
        while (bgOffsetY > combo2) {
            bgOffsetY--;
        }
        while (bgOffsetY + cursorY <= combo2) {
            bgOffsetY++;
        }
        // Recompute visible row count
        if (hudHeight == 5) {
            cursorY = (screenHeight - max(getCellState(1024), 53) - getHeaderHeight()) / getItemHeight();
        } else {
            cursorY = (screenHeight - max(getCellState(1024), 53) - getHeaderHeight()) / getCellState(1024);
        }

        // ---- build item list based on layout mode ----
        if (hudHeight == 0 || hudHeight == 5) {  // list mode
            // First row whose state is 0; the cursor moves there if it sits on another row
            int bestRow = -1;
            // Iterate over item IDs stored starting at slot 3 of the entry
            for (int j = 3; j < itemTable[2504 + (menuEntry + 2)] + 3; j++) {
                short zRef;
                // A -1 slot is an empty entry and produces no row.
                if ((zRef = itemTable[2504 + (menuEntry + j)]) == -1) {
                    continue;
                }
                // Each item is a 4-short row at 2596 + id * 4: type, saveData key, state, label
                // index. State 2 hides the item; state 1 shows it greyed out.
                if (itemTable[2596 + (((int) zRef << 2) + 2)] == 2) {
                    continue;
                }
                {
                    // This item should be displayed in the list
                    axisTargets[pendingTimer] = zRef;
                    if (bestRow == -1 && itemTable[2596 + (((int) zRef << 2) + 2)] == 0) {
                        bestRow = pendingTimer;
                    }
                    pendingTimer++;
                }
            }
            // A restored cursor that lands on a row whose state is not 0 moves to the first
            // state-0 row; when no such row exists the cursor stays where it was.
            if (itemTable[2596 + (((int) axisTargets[combo2] << 2) + 2)] != 0 && bestRow > -1) {
                combo2 = bestRow;
            }
        } else if (hudHeight == 1) { // text / paragraph mode
            String text = "";
            short textId2 = itemTable[2504 + (menuEntry + 2)];
            short textId3 = itemTable[2504 + (menuEntry + 3)];
            if (textId2 == 1) {
                text = labels[textId3];
                // Page 3 appends a further paragraph
                if (menuItemIdx == 3) {
                    text = new StringBuffer().append(text).append("\n\n").append(labels[208]).toString();
                }
            }
            // Side margins are screenWidth / 32 each; at 240 px that is 7 px per side and 226 px
            // of text width.
            layoutText(1024, text, screenWidth >> 5, getHeaderHeight(), screenWidth - (screenWidth >> 5) - (screenWidth >> 5), screenHeight - max(getCellState(1024), 53) - getHeaderHeight(), 0, 0, 15, false);
            // A text page has no selectable items but counts as one entry in itemCount.
            setFocus(-1, false);  // no input items
            cursorX = 0;
            pendingTimer++;
        } else if (hudHeight == 2) {    // animation mode
            int phase = menuItemIdx;
            plan();
            switch (phase) {
                case 6:
                    changeScreen(2144, true);
                    break;
                case 12:
                    changeScreen(2160, true);
                    break;
            }
        }
        // ---- post-build side-effects ----
        int phase2 = menuItemIdx;
        if (menuItemIdx == 0) {
            // musicFlag skips onLevelChange(-1) for exactly one return to page 0 and is then
            // cleared.
            if (initState > 0) {
                changeScreen(1000, true);
                if (musicEnabled) {
                    musicEnabled = false;
                } else {
                    onLevelChange(-1);
                }
            }
        } else if (phase2 == 2) {
            clearSprites();
        }
        refreshMetrics();
    }

    // ========================================================================
    // Page stack management
    // ========================================================================
    /**
     * Push a new page onto the stack. Saves the current cursor, then
     * calls buildPage() with the new page.
     */
    private static void pushPage(int view) {
        // With hudX at -1 the first push has no previous page whose cursor needs saving.
        if (hudX >= 0) {
            axisDeltas[hudX] = combo2;
        } // save cursor
        hudX++;
        // axisValues and axisDeltas have 5 entries, which caps the page stack at 5 levels.
        axisValues[hudX] = view;
        combo2 = 0;
        buildPage();
    }

    /**
     * Pop the current page and restore the previous one.
     */
    private static void popPage() {
        // No lower bound is checked; callers pop only when hudX is above 0, since axisDeltas[-1]
        // would throw.
        hudX--;
        combo2 = axisDeltas[hudX];
        buildPage();
    }

    /** Returns the height of one item row depending on layout mode. */
    private static int getRowHeight() {
        // Non-list pages report a row height of 0, which makes the scroll range 0 for them.
        if (hudHeight != 0 && hudHeight != 5) {
            return 0;
        }
        int r = getCellState(1024);
        if (hudHeight == 5) {
            r = getItemHeight();
        }
        return r;
    }

    /**
     * Returns whether the pointer is over a control: 0 and 1 are the left and
     * right arrows of the selected row, 2 and 3 the upper and lower half of the
     * bottom centre area.
     */
    private static boolean isButtonPressed(int direction) {
        int k1 = 0;
        int k2 = 0;
        int k3 = 0;
        int k4 = 0;
        if (bgOffsetX != -1) {
            int sRef = axisTargets[combo2];
            short tmp = itemTable[2596 + (sRef << 2)];
            if (pointerY <= screenHeight - 53 && (tmp == 5 || tmp == 6)) {
                int t3 = measureText(1024, new StringBuffer().append(labels[itemTable[2596 + ((sRef << 2) + 3)]]).append(tmp == 5 ? " : " : "").toString());
                int t1 = tmp == 5 ? 80 : 1;
                // Half the width of label, slider or 1 px gap and arrow spacing; the arrow hit
                // zones start at this distance from the centre.
                int t2 = (t3 + t1 + 2 + (screenWidth >> 6)) >> 1;
                // The second test covers arrows that were pushed in from the screen edge, matching
                // the clamping in renderScreen.
                if ((pointerX < (screenWidth >> 1) - t2 || pointerX < (getCellState(1024) + 1) >> 1) && pointerX >= (screenWidth >> 1) - t2 - ((getCellState(1024) + 1) >> 1)) {
                    k1 = 1;
                }
                if ((pointerX > (screenWidth >> 1) + t2 || pointerX > screenWidth - ((getCellState(1024) + 1) >> 1)) && pointerX <= (screenWidth >> 1) + t2 + ((getCellState(1024) + 1) >> 1)) {
                    k2 = 1;
                }
            }
        }
        if (pointerY > screenHeight - 53) {
            if (pointerX > (screenWidth >> 1) - (getCellState(1024) >> 1) && pointerX < (screenWidth >> 1) + (getCellState(1024) >> 1)) {
                // Splits the bottom 53 px bar at its midline; with screenHeight 320 the bar is
                // 267..320 and the split falls at 293.
                if (pointerY < (screenHeight + (screenHeight - 53)) >> 1) {
                    k3 = 1;
                }
                if (pointerY > (screenHeight + (screenHeight - 53)) >> 1) {
                    k4 = 1;
                }
            }
        }
        if (direction == 0 && k1 != 0) {
            return true;
        }
        if (direction == 1 && k2 != 0) {
            return true;
        }
        if (direction == 2 && k3 != 0) {
            return true;
        }
        if (direction == 3 && k4 != 0) {
            return true;
        }
        return false;
    }

    /**
     * Queries the row and header metrics for list pages.
     */
    private static void refreshMetrics()
    {
        {
            if (hudHeight == 0 || hudHeight == 5) {
                getCellState(1024);
                if (hudHeight == 5) {
                    getItemHeight();
                }
                getHeaderHeight();
            }
        }
    }


    /**
     * Draw the two scroll arrows.
     * prevScroll = the user can scroll up (more items above).
     * nextScroll = the user can scroll down (more items below).
     */
    private static void drawScrollArrows(boolean prevScroll, boolean nextScroll) {
        if (paused2) {
            return;
        }

        int xp, yp1, yp2;   // xPos, yPos start, yPos end
        if (altWeapon) {
            // Within this branch altWeapon is already true, so only inGame selects the
            // preview-area placement.
            if (inGame || !altWeapon) {
                // Place arrows around the preview area
                xp = hitX + hitWidth / 2;
                yp1 = bestWidth;
                yp2 = bestWidth + bestY;
            } else {
                xp = screenWidth >> 1;
                if (hudHeight == 2) {
                    yp1 = bestWidth;
                    yp2 = bestWidth + bestY;
                } else {
                    // Normal list: header at top, softkeys at bottom
                    yp1 = getHeaderHeight();
                    yp2 = screenHeight - max(getCellState(1024), 53);
                }
            }
        } else {
            xp = screenWidth >> 1;
            if (hudHeight == 2) {
                yp1 = bestWidth;
                yp2 = bestWidth + bestY;
            } else {
                yp1 = getHeaderHeight();
                yp2 = screenHeight - max(getCellState(1024), 53);
            }
        }
        if (prevScroll) {
            drawFrame(6 + (isOnPrevButton() ? 1 : 0), xp, yp1, 33, 1);
        }
        if (nextScroll) {
            drawFrame(6 + (isOnNextButton() ? 1 : 0), xp, yp2, 17, 3);
        }
    }

    /**
     * Draw the two soft-key labels at the bottom corners of the screen.
     * leftKey/rightKey = label indices for the left/right soft key.
     * A label that has a soft key frame is drawn as that frame instead.
     */
    private static void drawSoftKeys(int leftKey, int rightKey) {
        if (paused2) {
            return;
        }
        // A label drawn as a frame is cleared so its text is not drawn on top of it.
        if (drawSoftKeyButton(true, leftKey)) {
            leftKey = -1;
        }
        if (drawSoftKeyButton(false, rightKey)) {
            rightKey = -1;
        }

        clipMode = 0;
        int m1 = 0;
        int m2 = 0;
        // Each soft key's hit zone is the outer quarter of the screen width inside the 53 px bar.
        if (pointerY > screenHeight - 53 && pointerY < screenHeight) {
            if (pointerX < screenWidth >> 2) {
                m1 = 1;
            }
            if (pointerX > screenWidth - (screenWidth >> 2)) {
                m2 = 1;
            }
        }

        // 0xAAAAAA grey normally; white while the pointer is over that soft key.
        graphics.setColor(11184810);
        if (m1 != 0) {
            graphics.setColor(16777215);    // brighten while pressed
        }
        if (leftKey != -1) {
            // Draw left label bottom-left
            drawText(1024, labels[leftKey], screenWidth >> 6, screenHeight - 1, 36);
        }
        graphics.setColor(11184810);
        if (m2 != 0) {
            graphics.setColor(16777215);
        }
        if (rightKey != -1) {
            // Draw right label bottom-right
            drawText(1024, labels[rightKey], screenWidth - (screenWidth >> 6), screenHeight - 1, 40);
        }
    }

    // ========================================================================
    // renderScreen() -- main per-frame draw dispatch
    // ========================================================================
    /**
     * Draws the current page content plus scroll arrows and soft keys.
     */
    private static void renderScreen() {
        // Reset the clip rectangle to the full screen
        setClipRect(0, 0, screenWidth, screenHeight);

        if (hasGameOver) {
            resetFrame();
            int c = cursorCol;
            graphics.setColor(16777215);    // white text
            paintTextLines(1024, cursorRow2, c, movesLeft >> 10);
            boolean hasUp = false;
            if (pageIndex2 > 0 || movesLeft > 0) {
                hasUp = true;
            }
            boolean hasDown = false;
            if (pageIndex2 < pageCount - 1) {
                hasDown = true;
            }
            drawScrollArrows(hasUp, hasDown);
            drawSoftKeys(1, 2);
            return;
        }

        if (inDialog) {
            updateFrame(delayTicks);
            paintFrame();
            drawSoftKeys(205, -1);
            return;
        }

        fireHeld = true;
        resetFrame();

        int lh = getHeaderHeight();
        // bonusTimer2 carries 10 fractional bits, so >> 10 gives the pixel scroll.
        int ry = lh - (bonusTimer2 >> 10);  // current row Y (scroll offset removed)
        int k5 = -1;   // default left softkey (none)
        int k6;
        // The right soft key shows label 5 on any page above the root, otherwise 8 or 7 depending
        // on altWeapon.
        if (hudX > 0) {
            k6 = 5;
        } else if (altWeapon) {
            k6 = 8;
        } else {
            k6 = 7;
        }

        switch (hudHeight) {
            // ---- LIST MODE ----
            case 0: {
                int px1 = clipX, py1 = clipY,
                        left = clipWidth, botHei = clipHeight;  // save original clip

                // Clip rows to the header-to-softkeys region so list doesn't overlap UI
                setClipRect(0, getHeaderHeight(), screenWidth, screenHeight - max(getCellState(1024), 53) - getHeaderHeight() + 1);

                int t0;
                // Render each visible item in the list
                for (int i = 0; i < pendingTimer; i++) {
                    int ind = axisTargets[i] << 2; // index into itemTable row
                    short type = itemTable[2596 + ind];        // item type
                    short param = itemTable[2596 + (ind + 1)];  // saveData key
                    short state = itemTable[(2596 + (ind + 2))];     // 1 = disabled
                    short ist = itemTable[(2596 + (ind + 3))];
                    // item text label index
                    String sol = labels[ist];
                    int col = 16777215;  // default: white

                    // ---- On/off rows (type 4) ----
                    if (type == 4) {
                        String ts = new StringBuffer().append(sol).append(" : ").toString();
                        // Only the value 1 selects labels[9]; any other value shows labels[10].
                        if (saveData[param] == 1) {
                            sol = new StringBuffer().append(ts).append(labels[9]).toString();
                        }
                        else {
                            sol = new StringBuffer().append(ts).append(labels[10]).toString();
                        }
                    }

                    int x = screenWidth >> 1;   // centre X by default
                    // ---- Value rows with a slider (type 5) ----
                    if (type == 5) {
                        // Shift left portion to make room for the slider
                        sol = new StringBuffer().append(sol).append(" : ").toString();
                        int t4 = 80;
                        t0 = measureText(1024, sol);
                        // The label and the 80 px slider are centred together: at width 240 with a
                        // 60 px label, x starts at 50, the slider sits at 110 and the label is
                        // drawn centred at 80.
                        x = (screenWidth >> 1) - ((t0 + t4) >> 1);
                        x += t0;   // position slider after label
                        // saveData key 0 shows the volume byte in saveData[1], the value
                        // adjustVolume steps; saveData[0] only holds the on/off flag.
                        if (param == 0) {
                            drawValueIndicator(x, ry, getCellState(1024), saveData[1]);
                        } // volume
                        else {
                            drawValueIndicator(x, ry, getCellState(1024), saveData[param]);
                        }
                        x -= t0 >> 1; // centre of the label
                    }

                    // ---- Colour by state ----
                    if (state == 1) {
                        col = 5592405;   // grey-out disabled items
                    } else if (i == combo2) { // cursor row
                        col = 16777215;  // white
                        if (type == 4)
                        {
                            k5 = 6;
                        } else if (type == 5)
                        {
                            if (param == 0) {
                                k5 = 0;
                                if (saveData[1] != 0) {
                                    k5 = 1;
                                }
                                // Picks label 9 or 10 as the left soft key by whether the value is
                                // non-zero.
                                k5 += 9;
                            } else {
                                k5 = 0;
                                if (saveData[param] != 0) {
                                    k5 = 1;
                                }
                                k5 += 9;
                            }
                        } else {
                            k5 = 4;
                        }
                    }

                    // Draw the label text
                    clipMode = 0;
                    graphics.setColor(col);
                    drawText(1024, sol, x, ry, 17);

                    // ---- Cursor arrows on selected row ----
                    if ((type == 5 || type == 6) && i == combo2) {
                        int t2 = measureText(1024, new StringBuffer().append(labels[itemTable[2596 + ((ind >> 2 << 2) + 3)]]).append(type == 5 ? " : " : "").toString());
                        int t11 = 1;
                        if (type == 5) {
                            t11 = 80;
                        }
                        int dx = t2 + t11 + 2 + (screenWidth >> 6);
                        int uy = ry;
                        int dw = dx;
                        if (!paused2) {
                            int a = uy + (getCellState(1024) >> 1);
                            int t6 = getCellState(1024) >> 1;
                            int a2 = dw >> 1;
                            boolean b1 = false;
                            int t7 = (screenWidth >> 1) - a2;
                            int t8 = (screenWidth >> 1) + a2;
                            int dxx = t6;
                            // An even half-height is bumped by one, so the arrow depth is always
                            // odd.
                            if ((t6 & 1) == 0) {
                                dxx++;
                            }
                            // Keep the arrows on screen
                            if (t7 - dxx < 0) {
                                t7 = dxx;
                                b1 = true;
                            }
                            if (t8 + dxx >= screenWidth) {
                                t8 = screenWidth - dxx;
                                b1 = true;
                            }
                            if (!b1 || paused) {
                                isButtonPressed(0);
                                graphics.setColor(16777215);
                                fillTriangle(t7 - 1, a - t6, t7 - dxx, a, t7 - 1, a + t6);
                                isButtonPressed(1);
                                graphics.setColor(16777215);
                                fillTriangle(t8 + 1, a - t6, t8 + dxx, a, t8 + 1, a + t6);
                            }
                        }
                    }
                    ry += getCellState(1024);
                }

                // Restore the original clip region
                setClipRect(px1, py1, left, botHei);

                boolean up = false;
                if (bonusTimer2 > 0) {
                    up = true;    // scrolled down; can go up
                }
                boolean up1 = up;
                boolean down = false;
                // Scroll range is (itemCount - cursorY) rows in fixed point: 10 items, 6 visible
                // and 20 px rows give 81920, so the down arrow shows while bonusTimer2 < 81919.
                if (bonusTimer2 < ((pendingTimer - cursorY) * getRowHeight() << 10) - 1) {
                    down = true;    // more items below
                }
                boolean down1 = down;
                drawScrollArrows(up1, down1);
                drawSoftKeys(k5, k6);
                return;
            }

            // ---- TEXT / PARAGRAPH MODE ----
            case 1: {
                graphics.setColor(16777215);
                paintTextLines(1024, screenWidth >> 5, bestWidth, movesLeft >> 10);
                boolean up = false;
                if (pageIndex2 > 0 || movesLeft > 0) {
                    up = true;
                }
                boolean up1 = up;
                boolean down = false;
                if (pageIndex2 < pageCount - 1) {
                    down = true;
                }
                boolean down1 = down;
                drawScrollArrows(up1, down1);
                drawSoftKeys(-1, k6);
                return;
            }

            // ---- ANIMATION MODE ----
            case 2: {
                int d = axisValues[hudX];
                updateFrame(delayTicks);
                // Handle keys only if the page did not change during the update
                int idx = 0;
                if (dialogShown) {
                    idx = axisValues[hudX];
                }
                if (idx == d) {
                    paintFrame();
                }
                break;
            }

            // ---- WIDGET LIST MODE ----
            case 5: {
                int px1 = clipX, py1 = clipY,
                        left = clipWidth, botHei = clipHeight;
                setClipRect(0, getHeaderHeight(), screenWidth, screenHeight - max(getCellState(1024), 53) - getHeaderHeight() + 1);
                for (int i = 0; i < pendingTimer; i++) {
                    int ind = axisTargets[i] << 2;
                    short type = itemTable[(2596 + ind)];
                    short state = itemTable[(2596 + (ind + 2))];
                    if (state != 1 && i == combo2) {
                        if (type != 4 && type != 5) {
                            k5 = 4;
                        } else {
                            k5 = 6;
                        }
                    }
                    // Draw the item as a widget
                    drawElement(1100, ind >> 2, screenWidth >> 1, ry, 0, 0);
                    ry += getItemHeight();
                }
                setClipRect(px1, py1, left, botHei);
                boolean up = false;
                if (bonusTimer2 > 0) {
                    up = true;
                }
                boolean up3 = up;
                boolean down = false;
                if (bonusTimer2 < ((pendingTimer - cursorY) * getRowHeight() << 10) - 1) {
                    down = true;
                }
                boolean down1 = down;
                drawScrollArrows(up3, down1);
                drawSoftKeys(k5, k6);
            }
        }
    }

    /**
     * Draw the frame for a soft-key label in the bottom left ({@code down} true)
     * or bottom right corner. Returns false when the label has no frame.
     */
    private static boolean drawSoftKeyButton(boolean down, int labelIdx) {
        int col1;
        int key;
        // A frame is drawn only when hasSelection is set and findRowIndex finds one for this
        // label; otherwise the caller draws the text label.
        if (hasSelection && (col1 = findRowIndex(labelIdx)) != -1) {
            key = col1;
        } else {
            key = -1;
        }
        if (key == -1) {
            return false;
        }

        // The anchor differs for each side so the frame touches the correct corner
        int type = down ? 36 : 40;
        int leftKey = labelIdx;

        if (rectTable == null) {
            rectTable = loadInts(0, 2620, 152, (int[]) null);
        }

        col1 = findRowIndex(leftKey);
        // The highlight frame is the next frame index after the normal one and exists only when
        // hasAltKey is set.
        int k2 = hasAltKey && col1 != -1 ? col1 + 1 : -1;

        // Detect if the pointer is over this softkey region
        boolean flag = false;
        if (isKeyHeld(57)) {
            int w = screenWidth >> 2;
            // Always 53, the height of the soft-key bar.
            int h = screenHeight - (screenHeight - 53);
            int x = 0;
            // Masks pick the horizontal bits (HCENTER 1, LEFT 4, RIGHT 8) and the vertical bits
            // (VCENTER 2, TOP 16, BOTTOM 32) of a Graphics anchor: 36 gives x 0 and y at the
            // bottom, 40 gives x = screenWidth - w.
            if ((type & 0xd) != 4) {
                x = screenWidth - w;
            }
            int y = 0;
            if ((type & 0x32) != 16) {
                y = screenHeight - h;
            }
            if (pointerX >= x && pointerY >= y && pointerX < x + w && pointerY < y + h) {
                flag = true;
            }
        }

        // Nudge the draw X in from the corner edge
        col1 = 1;
        if ((type & 0xd) == 8) {
            col1 = screenWidth - 1;
        }

        // Draw the softkey frame; switch to the highlight frame if hovered
        drawFrame(flag && k2 != -1 ? k2 : key, col1, screenHeight - 1, type, 0);

        return true;
    }

    // ========================================================================
    // Volume adjustment
    // ========================================================================
    /**
     * Adjust a volume setting. Only group 0 (sound volume, 0-64) is handled.
     * delta: 100 = toggle, positive = increase, negative = decrease.
     */
    private static void adjustVolume(int group, int delta) {
        if (group == 0) {
            byte prev = saveData[1];
            if (delta == 100) {
                // Toggle sound between 0 and 64
                if (saveData[1] > 0) {
                    saveData[1] = 0;
                } else {
                    saveData[1] = 64;
                }
            } else if (delta > 0) {
                // Steps of 8 give nine levels, 0 to 64; 64 + 8 = 72 still fits a byte and wraps to
                // 0.
                saveData[1] += 8;  // increase by one level
                if (saveData[1] > 64) {
                    saveData[1] = 0;  // wrap from max to off
                }
            } else if (delta < 0) {
                // 0 - 8 wraps to 64.
                saveData[1] -= 8;  // decrease by one level
                if (saveData[1] < 0) {
                    saveData[1] = 64;  // wrap from min to max
                }
            }
            // Sound is off at volume 0
            if (saveData[1] == 0) {
                saveData[0] = 0;
            } else {
                saveData[0] = 1;
                // Sounds are loaded again on every change that leaves the volume above 0.
                loadSounds();
            }
            // Sound switched on or off
            if (saveData[1] == 0 && prev != 0 || saveData[1] != 0 && prev == 0) {
                setUnitState(1);
            }
            // The volume is applied on every call, including ones that leave it unchanged.
            setVolume(saveData[1]);
        }
    }

    /**
     * Moves the unit at {@code unitIdx} toward its computed position, limited
     * by its speed and its maximum step.
     */
    private static void stepPhysicsEntry(int unitIdx) {
        Unit2 unit = entities[unitIdx];
        // mode stays true while computePosition is called here and is cleared before setIndex, so
        // every position read in this method sees the same mode.
        unit.mode = true;
        int speed;
        if (unit.tileTable[6] != 0) {
            speed = unit.velocityY;
        }
        else {
            speed = unit.velocityX;
        }

        int prevPx = unit.tileTable[5] + 512;           // previous position
        // Positions carry 10 fractional bits; adding 512 before the shift rounds to the nearest
        // whole unit, so 10752 (10.5) becomes 11.
        int curCol = computePosition(unitIdx) + 512 >> 10;  // target (integer)
        int diff = computePosition(unitIdx) + 512 - prevPx;
        int si = diff >= 0 ? 1 : -1;
        // The 512 offset is applied against the direction of motion (si), so a unit moving
        // backwards gets the opposite correction.
        int boost = 512 - unit.tileTable[13];
        int travel = unit.tileTable[7] * speed >> 10;
        // Shift binds looser than subtraction, so the whole sum is shifted: with position 10240,
        // travel 2048, si 1 and levelData[13] 0, (10240 + 512 - (2048 - 512)) >> 10 gives 9.
        int nextPx = computePosition(unitIdx) + 512 - (travel - si * boost) >> 10;
        int phase = unit.tileTable[11];
        int diffCol;
        // A positive levelData[11] caps how far the result may lag the rounded target: with curCol
        // 10, nextPx 4 and a cap of 3 the result becomes 7.
        if (phase > 0)           // cap the distance from the target
        {
            if (curCol - nextPx < 0) {
                diffCol = -(curCol - nextPx);
            } else {
                diffCol = curCol - nextPx;
            }
            if (diffCol > phase) {
                if (nextPx - curCol < 0) {
                    nextPx = curCol - phase;
                } else {
                    nextPx = curCol + phase;
                }
            }
        }

        // The raw position without the 512 rounding term is stored; the next call adds 512 back
        // when it reads it as prevPx.
        unit.tileTable[5] = computePosition(unitIdx);
        unit.mode = false;
        setIndex(unitIdx, nextPx);
    }

    /** Row height of button-style rows: the height of the button frame drawClippedPanel draws. */
    private static int getItemHeight() {
        return imageHeight(39);
    }

    /**
     * Y where the list or text area starts: below the logo on pages without a title text
     * (page parameter -1), otherwise below the title text.
     */
    private static int getHeaderHeight() {
        return getElementHeight(100, bgOffsetX == -1 ? 0 : 1);
    }

    /** True while the pointer is on the previous (upper) scroll control of the bottom bar. */
    private static boolean isOnPrevButton() {
        return isButtonPressed(2);
    }

    /** True while the pointer is on the next (lower) scroll control of the bottom bar. */
    private static boolean isOnNextButton() {
        return isButtonPressed(3);
    }

    /**
     * Draws the 80 px slider of a value row with its left edge at x, centred on a row of height h:
     * grey track, white fill for value 0..64 and a white frame.
     */
    private static void drawValueIndicator(int x, int y, int h, int value) {
        int barY = y + (h >> 2);
        int barH = h >> 1;
        graphics.setColor(5592405);
        graphics.fillRect(x, barY, 80, barH);
        graphics.setColor(16777215);
        graphics.fillRect(x, barY, value * 80 >> 6, barH);
        graphics.drawRect(x, barY, 79, barH - 1);
    }

    /**
     * Applies a changed option byte. The sound switch (0, or 1 from adjustVolume) stops the
     * sounds when it turns off and reloads them at the stored volume when it turns on.
     */
    private static void setUnitState(int option) {
        if (option == 0 || option == 1) {
            if (saveData[0] == 0) {
                pauseSounds();
            } else {
                setVolume(saveData[1]);
                loadSounds();
            }
        }
    }

    /** Asks the loop for a repaint; a pending full redraw also marks the whole screen dirty. */
    private static void refreshLayout() {
        if (isShowingMenu) {
            isShowingMenu = false;
            dirty = true;
        }
        buttonHeld2 = true;
    }

    /** Paints the full-screen menu background (sky, logo or page title) under the page. */
    private static void resetFrame() {
        drawElement(1000, 1001, 0, 0, screenWidth, screenHeight);
    }

    /**
     * Returns the frame of the graphic soft key for a label, or -1. rectTable holds (label,
     * frame) pairs; the highlight frame is the next frame.
     */
    private static int findRowIndex(int label) {
        if (rectTable == null) {
            rectTable = loadInts(0, 2620, 152, (int[]) null);
        }
        for (int i = 0; i + 1 < rectTable.length; i += 2) {
            if (rectTable[i] == label) {
                return rectTable[i + 1];
            }
        }
        return -1;
    }
}
