import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static int[] pixels;
    private static int chunkStart;
    private static int chunkEnd;
    private static byte[] iendMarker = "IEND".getBytes();
    private static int chunkLength;
    private static int currentSound = 0;
    private static int soundLoops = 0;
    private static Player player;
    private static int audioVolume = 100;
    private static Object[] soundCache;
    private static boolean soundPlaying = false;
    private static int width;
    private static int height;
    private static Font font = Font.getFont(64, 1, 16);
    private static int lineHeight;
    private static int cachedColor = -1;
    private static Graphics bufferGraphics = null;
    private static int frameTime;
    private static int lastTicks;
    private static int ticks;
    private static boolean selectionChanged;
    private static int lastInputTick;
    private static int cursorX;
    private static int cursorY;
    private static int[] clipBounds = new int[4];
    private static short[] gameData;
    private static int[] resourceOffsets;
    private static boolean showLoadingDots;
    private static int loadingDotCount;
    private static int pointerX;
    private static int pointerY;
    private static int pressX;
    private static int pressY;
    private static boolean pointerActive;
    private static DataInputStream dataInputStream;
    /**
     * Sized to the 265 strings that ensureLabelsLoaded reads.
     */
    private static String[] labels = new String[265];
    private static boolean pointerChanged = false;
    private static boolean dragging;
    private static int dragDeltaX;
    private static int dragDeltaY;
    private static int[] keyQueue = new int[20];
    /**
     * One entry per shifted key code from 0 to 131.
     */
    private static boolean[] keyHeld = new boolean[132];
    private static boolean[] keyQueuePressed = new boolean[20];
    private static int keyQueueSize = 0;
    private static boolean keyInput;
    private static Graphics graphics;
    private static boolean paintRequested = false;
    private static boolean paintDone;
    private static boolean inGame;
    private static boolean dialogMode;
    private static boolean loadingOverlay;
    private static boolean updatePending;
    private static boolean clipResetPending;
    private static GameScreen instance;
    private static int lastKeyTime;
    private static Object inputLock = new Object();
    private static boolean inputBlocked;
    private static boolean messageVisible;
    private static boolean listMenuOpen;
    private static boolean messageDismissable;
    private static int[] shortcutItems = new int[5];
    private static int[] menuItems = new int[8];
    private static int subScreen;
    private static int menuSelection;
    private static int menuItemCount;
    private static int screenType;
    private static int visibleRows;
    private static int menuScroll;
    private static boolean suppressTap;
    private static int listIndex;
    private static boolean selectionEnabled;
    private static int lastPressedKey;
    private static int keyRepeatCount;
    private static int keyPressTick;
    private static boolean keyConsumed;
    private static boolean keyHandled;
    private static int unitCount;
    private static Unit[] units;
    private static int selectedUnit;
    private static boolean unitsLocked;
    private static boolean releaseFlag;
    private static boolean controlsDisabled;
    private static boolean drawRequested;
    private static int scrollOrigin;
    private static int menuState;
    private static boolean bulletHit;
    private static int dragStartScroll;
    private static int dragStartY;
    private static short[] eventCodes = new short[80];
    private static int listOffset;
    private static int listSize;
    private static int scrollAreaX;
    private static int scrollAreaY;
    private static int scrollAreaWidth;
    private static int scrollAreaHeight;

    private static byte[] loadBytes(int fileIndex, int offset, int length, byte[] buffer) {
        byte[] data = new byte[length];
        try {
            // keeps the IOException handler valid for the calls below
            if (false) {
                throw (IOException) null;
            }
            // The resource name is "b" followed by the index, for example "b3" for file 3.
            openResource(new StringBuffer("b").append(fileIndex).toString(), offset);
            readStream(0, length, data);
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
        // One label slot, picked through gameData, tells whether the table is loaded. If it is
        // empty, all 265 strings are read from "l" in one pass.
        if (labels[gameData[index + 1381]] != null) {
            return;
        }
        try {
            openResource("l", resourceOffsets[0]);
            for (int n = 0; n < 265; n++) {
                labels[n] = dataInputStream.readUTF();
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
        dragging = true;
        // Delta is press position minus current position. A press at y=100 dragged to y=80 gives
        // dragDeltaY=20.
        dragDeltaX = pressX - x;
        dragDeltaY = pressY - y;
        pointerX = x;
        pointerY = y;
        pointerChanged = true;
    }

    public final void pointerPressed(int x, int y) {
        pointerX = x;
        pointerY = y;
        pressX = x;
        pressY = y;
        pointerChanged = true;
        dragDeltaY = 0;
        dragDeltaX = 0;
        if (pointerX >= 0 && pointerX < width && pointerY >= 0 && pointerY < height) {
            // Screen taps enter the key queue as code 47, stored as 57. processInput matches that
            // value as the pointer key.
            keyPressed(47);
        }
    }

    public final void pointerReleased(int x, int y) {
        pointerX = x;
        pointerY = y;
        pointerChanged = true;
        dragging = false;
        dragDeltaY = 0;
        dragDeltaX = 0;
        if (pointerX >= 0 && pointerX < width && pointerY >= 0 && pointerY < height) {
            keyReleased(47);
        }
    }

    private static void plan() {
        keyQueueSize = 0;
        for (int n = 0; n < 132; n++) {
            keyHeld[n] = false;
        }
        // -1 is outside every bounds check on the pointer, so a stale position cannot register as
        // a tap.
        pointerX = -1;
        pointerY = -1;
        pressX = -1;
        pressY = -1;
    }

    public final void keyPressed(int keyCode) {
        lastKeyTime = (int) System.currentTimeMillis();
        synchronized (inputLock) {
            inputLock.notifyAll();
        }
        int tooHigh = 0;
        // Only codes from -10 to 121 are accepted. After the shift by 10 they index 0..131 in
        // keyHeld. Anything else is dropped, but it still wakes waiters on inputLock and updates
        // lastKeyTime above.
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
        keyInput = true;
        // When the queue reaches 19 entries, plan() throws away every queued event and held key
        // before this one is stored. This means the 20-slot queue never overflows.
        if (keyQueueSize >= 19) {
            plan();
        }
        // key codes are stored shifted by 10 so negative codes fit the tables
        keyCode += 10;
        keyQueue[keyQueueSize] = keyCode;
        keyQueuePressed[keyQueueSize] = true;
        keyQueueSize++;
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
        keyInput = true;
        if (keyQueueSize >= 19) {
            plan();
        }
        keyCode += 10;
        keyQueue[keyQueueSize] = keyCode;
        keyQueuePressed[keyQueueSize] = false;
        keyQueueSize++;
    }

    private static void processInput() {
        // pointerActive is true only for the one processInput call that follows a pointer event.
        if (pointerChanged) {
            pointerChanged = false;
            pointerActive = true;
        } else {
            pointerActive = false;
        }
        // keyQueueSize is re-read on each pass. Keys injected through instance.keyPressed during
        // this loop are handled in the same call, unless plan() resets the queue.
        for (int n = 0; n < keyQueueSize; n++) {
            int key = keyQueue[n];
            if (keyQueuePressed[n]) {
                keyHeld[key] = true;
                if (menuState != 0) {
                    if (menuState == 0) {
                        continue;
                    }
                    boolean consumed;
                    menuKeys: {
                        if ((menuState & 1) == 1) {
                            if (matchesKey(key, 262176)) {
                                navigate(4);
                                consumed = true;
                                break menuKeys;
                            }
                            if (matchesKey(key, 262180)) {
                                navigate(2);
                                consumed = true;
                                break menuKeys;
                            }
                        }
                        // A press inside the scroll area records where a drag starts. bulletHit is
                        // set only when the press is not on the next or previous buttons. consumed
                        // stays false, so the press also goes through normal handling below.
                        if ((menuState & 2) == 2 && matchesKey(key, 57)) {
                            bulletHit = false;
                            if (pointerX > scrollAreaX && pointerY > scrollAreaY && pointerX < scrollAreaX + scrollAreaWidth
                                    && pointerY < scrollAreaY + scrollAreaHeight) {
                                if (!isOnNextButton() && !isOnPrevButton()) {
                                    bulletHit = true;
                                }
                                dragStartScroll = scrollOrigin;
                                dragStartY = pointerY;
                            }
                        }
                        consumed = false;
                    }
                    if (consumed) {
                        continue;
                    }
                }
                keyConsumed = false;
                keyHandled = false;
                if (matchesKey(key, 57)) {
                    onPointerPressed();
                } else {
                    if (!controlsDisabled) {
                        lastPressedKey = key;
                        keyRepeatCount = 0;
                        keyPressTick = ticks;
                        handleUnitKey(key);
                    }
                }
                // Normal handling is skipped only when the key was consumed and either a unit is
                // selected or the key was handled.
                if (!keyConsumed || selectedUnit == -1 && !keyHandled) {
                    if (!dialogMode) {
                        if (!inputBlocked) {
                            if (listMenuOpen) {
                                if (matchesKey(key, 458792)) {
                                    performAction(11, 1);
                                }
                                if (matchesKey(key, 131119)) {
                                    performAction(12, 1);
                                }
                                if (matchesKey(key, 262176) && --listIndex < 0) {
                                    listIndex = 0;
                                }
                                if (matchesKey(key, 262180) && ++listIndex >= listSize - 1) {
                                    listIndex = listSize - 1;
                                }
                            } else if (messageVisible) {
                                if (messageDismissable && matchesKey(key, 524337)) {
                                    messageVisible = false;
                                    closeMessage();
                                    // plan() empties the queue while it is being read. The loop
                                    // then ends, and any remaining events from this batch are
                                    // discarded.
                                    plan();
                                }
                            } else {
                                switch (screenType) {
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
                                                selectionChanged = true;
                                                lastInputTick = ticks;
                                                if ((menuSelection += dir) < 0) {
                                                    menuSelection = menuItemCount - 1;
                                                }
                                                if (menuSelection >= menuItemCount) {
                                                    menuSelection = 0;
                                                }
                                                // menuScroll is fixed point with 10 fractional bits,
                                                // and the division is done before the shift. With a
                                                // row height of 20 and selection 3, menuScroll = 3 *
                                                // 20 << 10 = 61440, and 61440 / 20 >> 10 gives row
                                                // 3.
                                                int firstVisible = menuScroll / rowHeight() >> 10;
                                                int lastVisible = firstVisible + visibleRows;
                                                // A selection at or above the top visible row
                                                // scrolls so that it becomes the first row.
                                                if (menuSelection <= firstVisible) {
                                                    menuScroll = menuSelection * rowHeight() << 10;
                                                }
                                                // A selection past the last visible row scrolls so
                                                // that it becomes the last row.
                                                if (menuSelection >= lastVisible) {
                                                    menuScroll = (menuSelection - visibleRows + 1) * rowHeight() << 10;
                                                }
                                                if (gameData[2596 + ((menuItems[menuSelection] << 2) + 2)] == 0) {
                                                    dir = 0;
                                                }
                                            }
                                            int item = menuItems[menuSelection];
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
                                            performAction(item, how);
                                            break;
                                        }
                                    case 2:
                                        {
                                            handleDialogKeyPressed(key);
                                            if (!matchesKey(key, 262176) && !matchesKey(key, 262180)) {
                                                // continue skips the soft-key check below for this
                                                // key.
                                                continue;
                                            }
                                            selectionChanged = true;
                                            lastInputTick = ticks;
                                            continue;
                                        }
                                    default:
                                        break;
                                }
                                if (matchesKey(key, 131119)) {
                                    if (subScreen == 0) {
                                        if (inGame) {
                                            performAction(8, 1);
                                        } else {
                                            performAction(5, 1);
                                        }
                                    } else {
                                        performAction(10, 1);
                                    }
                                }
                            }
                        }
                    } else {
                        handleDialogKeyPressed(key);
                    }
                }
            } else if (keyHeld[key]) {
                keyHeld[key] = false;
                keyConsumed = false;
                if (matchesKey(key, 57)) {
                    onPointerReleased();
                } else {
                    if (!controlsDisabled && (!unitsLocked && unitCount > 0)) {
                        releaseFlag = true;
                        releaseFlag = false;
                        if (selectionEnabled) {
                            boolean hasSelection = false;
                            if (selectedUnit != -1) {
                                hasSelection = true;
                            }
                            if (hasSelection) {
                                if (matchesKey(key, 327703)) {
                                    commandUnit(selectedUnit, 0, 1);
                                } else if (selectedUnit != -1 && units[selectedUnit].type == 1) {
                                    if (matchesKey(key, 262152)) {
                                        commandUnit(selectedUnit, 1, 1);
                                    } else if (matchesKey(key, 262156)) {
                                        commandUnit(selectedUnit, 2, 1);
                                    }
                                }
                            }
                        }
                    }
                }
                if (!keyConsumed || selectedUnit == -1) {
                    if (!dialogMode) {
                        if (screenType == 2 && !matchesKey(key, 131119)) {
                            handleDialogKeyReleased(key);
                        }
                        if (!suppressTap && matchesKey(key, 57)) {
                            if (menuState == 0 && (screenType == 0 || screenType == 5) && screenType != 2) {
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
                            if (pointerY > height - 53 && (!isPointerOnItem() || listMenuOpen)) {
                                if (pointerX < width >> 2) {
                                    instance.keyPressed(62);
                                }
                                if (pointerX > width - (width >> 2)) {
                                    instance.keyPressed(63);
                                }
                                if (menuState == 0 && screenType != 2) {
                                    if (isSoftKeyHit(1)) {
                                        instance.keyPressed(61);
                                    }
                                    if (isSoftKeyHit(0)) {
                                        instance.keyPressed(60);
                                    }
                                }
                            } else if (isSoftKeyHit(1)) {
                                instance.keyPressed(61);
                            } else if (isSoftKeyHit(0)) {
                                instance.keyPressed(60);
                            } else if (!listMenuOpen && (screenType == 0 || screenType == 5) && isPointerOnItem()) {
                                // gameData[40] is the first code of the list that 458792 points to
                                // (458792 is 7 << 16 | 40). Subtracting 10 cancels the shift
                                // keyPressed adds, so tapping an item queues the same key the
                                // item-action check accepts first.
                                instance.keyPressed(gameData[40] - 10);
                                continue;
                            }
                            if (screenType == 4) {
                                instance.keyPressed(gameData[40] - 10);
                            }
                        }
                        // suppressTap only ever cancels the tap handling of one release.
                        suppressTap = false;
                    } else {
                        handleDialogKeyReleased(key);
                    }
                }
            }
        }
        // Everything queued has been handled, including injected keys, so the queue starts empty
        // for the next call.
        keyQueueSize = 0;
    }

    private static boolean isKeyHeld(int logicalKey) {
        // values from 65536 up hold a count in the high half and a table offset in the low half
        if (logicalKey >= 65536) {
            for (int n = 0; n < logicalKey >> 16; n++) {
                short key;
                if ((key = gameData[(logicalKey & 0xFFFF) + n]) < 132 && keyHeld[key]) {
                    return true;
                }
            }
            return false;
        }
        if (logicalKey < 132) {
            return keyHeld[logicalKey];
        }
        return false;
    }

    private static boolean matchesKey(int eventKeyCode, int storedKeyCode) {
        // Below 65536 the stored value is itself a shifted key code. Above it, the high half is a
        // count and the low half is an offset into gameData for a list of codes, any of which
        // matches.
        if (storedKeyCode < 65536) {
            boolean match = false;
            if (eventKeyCode == storedKeyCode) {
                match = true;
            }
            return match;
        }
        for (int n = 0; n < storedKeyCode >> 16; n++) {
            if (gameData[(storedKeyCode & 0xFFFF) + n] == eventKeyCode) {
                return true;
            }
        }
        return false;
    }

    private void requestRepaint() {
        paintDone = false;
        paintRequested = true;
        repaint();
        // serviceRepaints blocks until paint has run, so the frame is drawn before this returns.
        serviceRepaints();
    }

    public final void paint(Graphics paintGraphics) {
        // The colour cache is reset on every system paint call, because the Graphics passed in may
        // differ each time.
        cachedColor = -1;
        // Paints not started by requestRepaint draw nothing.
        if (!paintRequested) {
            return;
        }
        paintRequested = false;
        graphics = paintGraphics;
        if (clipResetPending) {
            setClipArea(0, 0, width, height);
        }
        drawRequested = false;
        if (loadingOverlay) {
            if (showLoadingDots) {
                String str = labels[18];
                // loadingDotCount % 3 cycles the dots through 1, 2 and 3.
                for (int n = 0; n < 1 + loadingDotCount % 3; n++) {
                    str = str + '.';
                }
                loadingDotCount++;

                // The box is sized for the label with all three dots plus a quarter of padding, so
                // it does not change width as the dots change. A text width of 80 gives a box of
                // 100.
                int dotsWidth = measureText(0, labels[18] + "...");
                int padding = dotsWidth >> 2;
                dotsWidth += padding;

                int standardHeight = font.getHeight();
                int y = (height >> 1) - (standardHeight >> 1) - standardHeight;

                // Draw Dialog Backing (Opaque)
                graphics.setColor(0);
                graphics.fillRect((width >> 1) - (dotsWidth >> 1) - 1, y + 2, dotsWidth, standardHeight << 1);

                graphics.setColor(7829367); // Gray fill
                graphics.fillRect((width >> 1) - (dotsWidth >> 1), y, dotsWidth, standardHeight << 1);

                graphics.setColor(16777215); // White border
                graphics.drawRect((width >> 1) - (dotsWidth >> 1), y, dotsWidth, standardHeight << 1);

                // The text x is also taken from the three-dot width, so the label does not shift
                // as dots are added.
                drawText(0, str, (width >> 1) - (measureText(0, labels[18] + "...") >> 1), height >> 1, 32 | 4);

                showLoadingDots = false;
            } else {
                drawProgressBar();
            }
        } else if (!dialogMode) {
            drawMain();
        } else {
            drawDialog();
        }
        // Drawing code can set drawRequested to suppress the overlay for this frame.
        if (!drawRequested) {
            drawOverlay();
        }
        paintDone = true;
    }

    private static void showLoadingFrame() {
        // If the previous frame has not finished painting, no loading frame is shown.
        if (!paintDone) {
            return;
        }
        updatePending = false;
        loadingOverlay = true;
        instance.requestRepaint();
        // wait until the frame has been painted
        do {
            try {
                Thread.yield();
            } catch (Exception e) {}
        } while (!paintDone);
        loadingOverlay = false;
        // The next paint resets the clip to the whole screen after the overlay frame.
        clipResetPending = true;
    }
}
