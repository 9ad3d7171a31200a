import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {

    private static byte[] loadBytes(int fileIndex, int offset, int length, byte[] buffer) {
        byte[] data = new byte[length];
        try {
            // keeps the IOException handler valid for the calls below
            if (false) {
                throw (IOException) null;
            }
            // The resource name is "b" followed by the index, for example "b3" for file 3.
            openResource(new StringBuffer("b").append(fileIndex).toString(), offset);
            readFully(0, length, data);
            closeResource();
        } catch (IOException e) {}
        return data;
    }

    private static int[] loadInts(int fileIndex, int offset, int length, int[] values) {
        // An existing array is reused when it can hold length / 4 values. Otherwise a new one is
        // made. length must be a multiple of 4, or the last read goes past the data.
        if (values == null || values.length < length >> 2) {
            values = new int[length >> 2];
        }
        byte[] data = loadBytes(fileIndex, offset, length, (byte[]) null);
        // big-endian 32-bit values
        for (int n = 0; n < length; n += 4) {
            // For example, the bytes 00 00 01 02 become 258.
            values[n >> 2] = ((data[n] & 0xff) << 24) + ((data[n + 1] & 0xff) << 16) + ((data[n + 2] & 0xff) << 8)
                    + (data[n + 3] & 0xff);
        }
        return values;
    }

    private static void ensureLabelsLoaded(int index) {
        // One label slot, picked through itemTable, tells whether the table is loaded. If it is
        // empty, all 265 strings are read from "l" in one pass.
        if (labels[itemTable[index + 1381]] != null) {
            return;
        }
        try {
            openResource("l", constants[0]);
            for (int n = 0; n < 265; n++) {
                labels[n] = resourceStream.readUTF();
            }
            closeResource();
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static String replacePlaceholder(String text, String value, int number) {
        String placeholder = new StringBuffer("%").append(number).toString();
        int indexOf;
        // Only the first "%"+number is replaced. For "%1 of %2" with value "3" and number 1, the
        // result is "3 of %2".
        if ((indexOf = text.indexOf(placeholder)) == -1) {
            return text;
        }
        return new StringBuffer().append(text.substring(0, indexOf)).append(value)
                .append(text.substring(indexOf + placeholder.length(), text.length())).toString();
    }

    public final void pointerDragged(int x, int y) {
        dragging2 = true;
        // Delta is press position minus current position. A press at y=100 dragged to y=80 gives
        // animationStep=20.
        dialogIndex = combo - x;
        animationStep = frameTick - y;
        pointerX = x;
        pointerY = y;
        helpVisible = true;
    }

    public final void pointerPressed(int x, int y) {
        pointerX = x;
        pointerY = y;
        combo = x;
        frameTick = y;
        helpVisible = true;
        animationStep = 0;
        dialogIndex = 0;
        if (pointerX >= 0 && pointerX < screenWidth && pointerY >= 0 && pointerY < screenHeight) {
            // Screen taps enter the key queue as code 47, stored as 57. processInput matches that
            // value as the pointer key.
            keyPressed(47);
        }
    }

    public final void pointerReleased(int x, int y) {
        pointerX = x;
        pointerY = y;
        helpVisible = true;
        dragging2 = false;
        animationStep = 0;
        dialogIndex = 0;
        if (pointerX >= 0 && pointerX < screenWidth && pointerY >= 0 && pointerY < screenHeight) {
            keyReleased(47);
        }
    }

    private static void plan() {
        pageIndex = 0;
        for (int n = 0; n < 132; n++) {
            flagTable[n] = false;
        }
        // -1 is outside every bounds check on the pointer, so a stale position cannot register as
        // a tap.
        pointerX = -1;
        pointerY = -1;
        combo = -1;
        frameTick = -1;
    }

    public final void keyPressed(int keyCode) {
        focusIndex = (int) System.currentTimeMillis();
        synchronized (inputLock) {
            inputLock.notifyAll();
        }
        int tooHigh = 0;
        // Only codes from -10 to 121 are accepted. After the shift by 10 they index 0..131 in
        // flagTable. Anything else is dropped, but it still wakes waiters on inputLock and updates
        // focusIndex above.
        if (keyCode + 10 >= 132) {
            tooHigh = 1;
        }
        int tooLow = 0;
        if (keyCode < -10) {
            tooLow = 1;
        }
        if ((tooHigh | tooLow) != 0) {
            return;
        }
        dirty2 = true;
        // When the queue reaches 19 entries, plan() throws away every queued event and held key
        // before this one is stored. This means the 20-slot queue never overflows.
        if (pageIndex >= 19) {
            plan();
        }
        // key codes are stored shifted by 10 so negative codes fit the tables
        keyCode += 10;
        keyQueue[pageIndex] = keyCode;
        achieved[pageIndex] = true;
        pageIndex++;
    }

    public final void keyReleased(int keyCode) {
        int tooHigh = 0;
        if (keyCode + 10 >= 132) {
            tooHigh = 1;
        }
        int tooLow = 0;
        if (keyCode < -10) {
            tooLow = 1;
        }
        if ((tooHigh | tooLow) != 0) {
            return;
        }
        dirty2 = true;
        if (pageIndex >= 19) {
            plan();
        }
        keyCode += 10;
        keyQueue[pageIndex] = keyCode;
        achieved[pageIndex] = false;
        pageIndex++;
    }

    private static void processInput() {
        // paused3 is true only for the one processInput call that follows a pointer event.
        if (helpVisible) {
            helpVisible = false;
            paused3 = true;
        } else {
            paused3 = false;
        }
        // pageIndex is re-read on each pass. Keys injected through instance.keyPressed during
        // this loop are handled in the same call, unless plan() resets the queue.
        for (int n = 0; n < pageIndex; n++) {
            int key = keyQueue[n];
            if (achieved[n]) {
                flagTable[key] = true;
                if (targetScore != 0) {
                    if (targetScore == 0) {
                        continue;
                    }
                    boolean consumed;
                    menuKeys: {
                        if ((targetScore & 1) == 1) {
                            if (matchesKey(key, 262176)) {
                                handleKeyNavigation(4);
                                consumed = true;
                                break menuKeys;
                            }
                            if (matchesKey(key, 262180)) {
                                handleKeyNavigation(2);
                                consumed = true;
                                break menuKeys;
                            }
                        }
                        // A press inside the scroll area records where a drag starts. levelComplete is
                        // set only when the press is not on the next or previous buttons. consumed
                        // stays false, so the press also goes through normal handling below.
                        if ((targetScore & 2) == 2 && matchesKey(key, 57)) {
                            levelComplete = false;
                            if (pointerX > hitX && pointerY > bestWidth && pointerX < hitX + hitWidth
                                    && pointerY < bestWidth + bestY) {
                                if (!isOnNextButton() && !isOnPrevButton()) {
                                    levelComplete = true;
                                }
                                unlockedLevels = movesLeft;
                                selectedLevel = pointerY;
                            }
                        }
                        consumed = false;
                    }
                    if (consumed) {
                        continue;
                    }
                }
                waveCleared = false;
                stageCleared = false;
                if (matchesKey(key, 57)) {
                    startDrag();
                } else {
                    if (!sfxOn) {
                        waveTimer = key;
                        spawnTimer = 0;
                        spawnCount = gameTime;
                        navigateByKey(key);
                    }
                }
                // Normal handling is skipped only when the key was consumed and either a unit is
                // selected or the key was handled.
                if (!waveCleared || activeEntity == -1 && !stageCleared) {
                    if (!inGame) {
                        if (!alive) {
                            if (hasGameOver) {
                                if (matchesKey(key, 458792)) {
                                    activateMenuItem(11, 1);
                                }
                                if (matchesKey(key, 131119)) {
                                    activateMenuItem(12, 1);
                                }
                                if (matchesKey(key, 262176) && --animStep2 < 0) {
                                    animStep2 = 0;
                                }
                                if (matchesKey(key, 262180) && ++animStep2 >= pageCount - 1) {
                                    animStep2 = pageCount - 1;
                                }
                            } else if (inDialog) {
                                if (downHeld && matchesKey(key, 524337)) {
                                    inDialog = false;
                                    resetScreen();
                                    // plan() empties the queue while it is being read. The loop
                                    // then ends, and any remaining events from this batch are
                                    // discarded.
                                    plan();
                                }
                            } else {
                                switch (hudHeight) {
                                    case 0:
                                    case 5:
                                        {
                                            int dir = 0;
                                            if (matchesKey(key, 262176)) {
                                                dir = -1;
                                            }
                                            if (matchesKey(key, 262180)) {
                                                dir = 1;
                                            }
                                            // skip entries whose flag is set
                                            while (dir != 0) {
                                                paused = true;
                                                blinkTime = gameTime;
                                                if ((combo2 += dir) < 0) {
                                                    combo2 = pendingTimer - 1;
                                                }
                                                if (combo2 >= pendingTimer) {
                                                    combo2 = 0;
                                                }
                                                // bonusTimer2 is fixed point with 10 fractional bits,
                                                // and the division is done before the shift. With a
                                                // row height of 20 and selection 3, bonusTimer2 = 3 *
                                                // 20 << 10 = 61440, and 61440 / 20 >> 10 gives row
                                                // 3.
                                                int firstVisible = bonusTimer2 / getRowHeight() >> 10;
                                                int lastVisible = firstVisible + cursorY;
                                                // A selection at or above the top visible row
                                                // scrolls so that it becomes the first row.
                                                if (combo2 <= firstVisible) {
                                                    bonusTimer2 = combo2 * getRowHeight() << 10;
                                                }
                                                // A selection past the last visible row scrolls so
                                                // that it becomes the last row.
                                                if (combo2 >= lastVisible) {
                                                    bonusTimer2 = (combo2 - cursorY + 1) * getRowHeight() << 10;
                                                }
                                                if (itemTable[2596 + ((axisTargets[combo2] << 2) + 2)] == 0) {
                                                    dir = 0;
                                                }
                                            }
                                            int item = axisTargets[combo2];
                                            // Keys from the 458792 list act with mode 1, 262201
                                            // with mode 2, and 262205 with mode 3. Any other key
                                            // only moves the selection.
                                            if (!matchesKey(key, 458792) && !matchesKey(key, 262201)
                                                    && !matchesKey(key, 262205)) {
                                                break;
                                            }
                                            int how = 1;
                                            if (!matchesKey(key, 458792)) {
                                                if (matchesKey(key, 262201)) {
                                                    how = 2;
                                                } else if (matchesKey(key, 262205)) {
                                                    how = 3;
                                                }
                                            }
                                            activateMenuItem(item, how);
                                            break;
                                        }
                                    case 2:
                                        {
                                            dispatchKey(key);
                                            if (!matchesKey(key, 262176) && !matchesKey(key, 262180)) {
                                                // continue skips the soft-key check below for this
                                                // key.
                                                continue;
                                            }
                                            paused = true;
                                            blinkTime = gameTime;
                                            continue;
                                        }
                                    default:
                                        break;
                                }
                                if (matchesKey(key, 131119)) {
                                    if (hudX == 0) {
                                        if (altWeapon) {
                                            activateMenuItem(8, 1);
                                        } else {
                                            activateMenuItem(5, 1);
                                        }
                                    } else {
                                        activateMenuItem(10, 1);
                                    }
                                }
                            }
                        }
                    } else {
                        dispatchKey(key);
                    }
                }
            } else if (flagTable[key]) {
                flagTable[key] = false;
                waveCleared = false;
                if (matchesKey(key, 57)) {
                    handlePointerRelease();
                } else {
                    if (!sfxOn && (!shieldActive && targetCount > 0)) {
                        musicOn = true;
                        musicOn = false;
                        if (bossActive) {
                            boolean hasSelection = false;
                            if (activeEntity != -1) {
                                hasSelection = true;
                            }
                            if (hasSelection) {
                                if (matchesKey(key, 327703)) {
                                    applyAction(activeEntity, 0, 1);
                                } else if (activeEntity != -1 && entities[activeEntity].type == 1) {
                                    if (matchesKey(key, 262152)) {
                                        applyAction(activeEntity, 1, 1);
                                    } else if (matchesKey(key, 262156)) {
                                        applyAction(activeEntity, 2, 1);
                                    }
                                }
                            }
                        }
                    }
                }
                if (!waveCleared || activeEntity == -1) {
                    if (!inGame) {
                        if (hudHeight == 2 && !matchesKey(key, 131119)) {
                            releaseKey(key);
                        }
                        if (!isBonusRound && matchesKey(key, 57)) {
                            if (targetScore == 0 && (hudHeight == 0 || hudHeight == 5) && hudHeight != 2) {
                                if (isOnPrevButton()) {
                                    // Prev and next taps are turned into a full press and release,
                                    // so they pass through the key handling again in this same
                                    // loop.
                                    instance.keyPressed(58);
                                    instance.keyReleased(58);
                                    continue;
                                }
                                if (isOnNextButton()) {
                                    instance.keyPressed(59);
                                    instance.keyReleased(59);
                                    continue;
                                }
                            }
                            // taps in the bottom bar map to the soft keys
                            if (pointerY > screenHeight - 53 && (!handleTouch() || hasGameOver)) {
                                if (pointerX < screenWidth >> 2) {
                                    instance.keyPressed(62);
                                }
                                if (pointerX > screenWidth - (screenWidth >> 2)) {
                                    instance.keyPressed(63);
                                }
                                if (targetScore == 0 && hudHeight != 2) {
                                    if (isButtonPressed(1)) {
                                        instance.keyPressed(61);
                                    }
                                    if (isButtonPressed(0)) {
                                        instance.keyPressed(60);
                                    }
                                }
                            } else if (isButtonPressed(1)) {
                                instance.keyPressed(61);
                            } else if (isButtonPressed(0)) {
                                instance.keyPressed(60);
                            } else if (!hasGameOver && (hudHeight == 0 || hudHeight == 5) && handleTouch()) {
                                // itemTable[40] is the first code of the list that 458792 points to
                                // (458792 is 7 << 16 | 40). Subtracting 10 cancels the shift
                                // keyPressed adds, so tapping an item queues the same key the
                                // item-action check accepts first.
                                instance.keyPressed(itemTable[40] - 10);
                                continue;
                            }
                            if (hudHeight == 4) {
                                instance.keyPressed(itemTable[40] - 10);
                            }
                        }
                        // isBonusRound only ever cancels the tap handling of one release.
                        isBonusRound = false;
                    } else {
                        releaseKey(key);
                    }
                }
            }
        }
        // Everything queued has been handled, including injected keys, so the queue starts empty
        // for the next call.
        pageIndex = 0;
    }

    private static boolean isKeyHeld(int logicalKey) {
        // values from 65536 up hold a count in the high half and a table offset in the low half
        if (logicalKey >= 65536) {
            for (int n = 0; n < logicalKey >> 16; n++) {
                short key;
                if ((key = itemTable[(logicalKey & 0xFFFF) + n]) < 132 && flagTable[key]) {
                    return true;
                }
            }
            return false;
        }
        if (logicalKey < 132) {
            return flagTable[logicalKey];
        }
        return false;
    }

    private static boolean matchesKey(int eventKeyCode, int storedKeyCode) {
        // Below 65536 the stored value is itself a shifted key code. Above it, the high half is a
        // count and the low half is an offset into itemTable for a list of codes, any of which
        // matches.
        if (storedKeyCode < 65536) {
            boolean match = false;
            if (eventKeyCode == storedKeyCode) {
                match = true;
            }
            return match;
        }
        for (int n = 0; n < storedKeyCode >> 16; n++) {
            if (itemTable[(storedKeyCode & 0xFFFF) + n] == eventKeyCode) {
                return true;
            }
        }
        return false;
    }

    private void requestRepaint() {
        inBattle = false;
        debugMode = true;
        repaint();
        // serviceRepaints blocks until paint has run, so the frame is drawn before this returns.
        serviceRepaints();
    }

    public final void paint(Graphics paintGraphics) {
        // The colour cache is reset on every system paint call, because the Graphics passed in may
        // differ each time.
        hoverIndex2 = -1;
        // Paints not started by requestRepaint draw nothing.
        if (!debugMode) {
            return;
        }
        debugMode = false;
        graphics = paintGraphics;
        if (isShowingMenu) {
            setClipRect(0, 0, screenWidth, screenHeight);
        }
        menuChanged = false;
        if (itemDragged) {
            if (paused2) {
                String str = labels[18];
                // filterType % 3 cycles the dots through 1, 2 and 3.
                for (int n = 0; n < 1 + filterType % 3; n++) {
                    str = str + '.';
                }
                filterType++;

                // The box is sized for the label with all three dots plus a quarter of padding, so
                // it does not change width as the dots change. A text width of 80 gives a box of
                // 100.
                int dotsWidth = measureText(0, labels[18] + "...");
                int padding = dotsWidth >> 2;
                dotsWidth += padding;

                int standardHeight = font.getHeight();
                int y = (screenHeight >> 1) - (standardHeight >> 1) - standardHeight;

                // Draw Dialog Backing (Opaque)
                graphics.setColor(0);
                graphics.fillRect((screenWidth >> 1) - (dotsWidth >> 1) - 1, y + 2, dotsWidth, standardHeight << 1);

                graphics.setColor(7829367); // Gray fill
                graphics.fillRect((screenWidth >> 1) - (dotsWidth >> 1), y, dotsWidth, standardHeight << 1);

                graphics.setColor(16777215); // White border
                graphics.drawRect((screenWidth >> 1) - (dotsWidth >> 1), y, dotsWidth, standardHeight << 1);

                // The text x is also taken from the three-dot width, so the label does not shift
                // as dots are added.
                drawText(0, str, (screenWidth >> 1) - (measureText(0, labels[18] + "...") >> 1), screenHeight >> 1, 32 | 4);

                paused2 = false;
            } else {
                drawProgressBar();
            }
        } else if (!inGame) {
            renderScreen();
        } else {
            paintFrame();
        }
        // Drawing code can set menuChanged to suppress the overlay for this frame.
        if (!menuChanged) {
            drawWidgets();
        }
        inBattle = true;
    }

    private static void showLoadingFrame() {
        // If the previous frame has not finished painting, no loading frame is shown.
        if (!inBattle) {
            return;
        }
        buttonHeld2 = false;
        itemDragged = true;
        instance.requestRepaint();
        // wait until the frame has been painted
        do {
            try {
                Thread.yield();
            } catch (Exception e) {}
        } while (!inBattle);
        itemDragged = false;
        // The next paint resets the clip to the whole screen after the overlay frame.
        isShowingMenu = true;
    }
}
