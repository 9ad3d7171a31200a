import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener
{

    // Clears the cells hit from the given cell (flood fill below 16, special pieces from 16 up)
    // and returns how many were cleared.
    private static int removeGroup(final int n, final int n2, final boolean b) {
        for (int i = 0; i < boardCellCount(); ++i) {
            GameScreen.gridNormalsX[i] = getCell(i);
        }
        // The eight border cells are copied just past the grid cells, so when b is set the loops
        // that run one extra row of 8 read them as board cells.
        System.arraycopy(GameScreen.borderCells, 0, GameScreen.gridNormalsX, boardCellCount(), 8);
        fillInts(GameScreen.gridNormalsY, -1);
        if (n2 < 16) {
            return 0 + collectGroup(GameScreen.gridNormalsX, n, n2, GameScreen.gridNormalsY, 0, b);
        }
        int n3 = 0;
        final int[] gridNormalsX = GameScreen.gridNormalsX;
        final int[] gridNormalsY = GameScreen.gridNormalsY;
        final int n4 = b ? 1 : 0;
        int n5 = 0;
        final int[] array = gridNormalsY;
        // Special pieces carry their kind as the value minus 16. Kind 6 clears a block around the
        // start cell, 7 clears its row and column, and 8 clears its row. Kinds below 6 clear every
        // cell of that colour, plain or special. Kinds 9 and up clear only the start cell.
        final int n6 = n2 - 16;
        int n7 = n;
        final int[] array2 = gridNormalsX;
        // The start cell is set to -1 before any loop runs, so no loop counts it and the result
        // leaves it out. For example, a row blast on a full row of 8 returns 7.
        array2[n7] = -1;
        array[n5++] = n7;
        int n8 = n3;
        if (n6 >= 6) {
            if (n6 == 6) {
                final int n9 = n7 % 8;
                final int n10 = n7 / 8;
                for (int i = 0; i < boardCellCount() + (n4 << 3); ++i) {
                    final int n11 = i % 8;
                    final int n12 = i / 8;
                    // This hits cells within one column and two rows, or two columns and one row.
                    // That is a 5x5 square minus its corners: 20 cells around the start.
                    if (((absValue(n9 - n11) <= 1 && absValue(n10 - n12) <= 2) || (absValue(n9 - n11) <= 2 && absValue(n10 - n12) <= 1)) && array2[i] > -1) {
                        array2[i] = -1;
                        array[n5] = n7;
                        ++n5;
                        ++n8;
                    }
                }
            }
            else if (n6 == 7) {
                final int n13 = n7 % 8;
                final int n14 = n7 / 8;
                for (int j = 0; j < 8; ++j) {
                    final int n15 = (n14 << 3) + j;
                    if (array2[n15] > -1) {
                        array2[n15] = -1;
                        array[n5] = n7;
                        ++n5;
                        ++n8;
                    }
                }
                for (int k = 0; k < boardRows() + n4; ++k) {
                    final int n16 = n13 + k * 8;
                    if (array2[n16] > -1) {
                        array2[n16] = -1;
                        array[n5] = n7;
                        ++n5;
                        ++n8;
                    }
                }
            }
            else if (n6 == 8) {
                final int n17 = n7 / 8;
                for (int l = 0; l < 8; ++l) {
                    final int n18 = (n17 << 3) + l;
                    if (array2[n18] > -1) {
                        array2[n18] = -1;
                        array[n5] = n7;
                        ++n5;
                        ++n8;
                    }
                }
            }
        }
        else {
            for (int n19 = 0; n19 < boardCellCount() + (n4 << 3); ++n19) {
                if (array2[n19] == n6 || array2[n19] - 16 == n6) {
                    array2[n19] = -1;
                    array[n5] = n7;
                    ++n5;
                    ++n8;
                }
            }
        }
        return 0 + n8;
    }
    
    /**
     * This is a recursive 4-way flood fill of cells equal to n2, starting at cell n. It returns
     * the count including n, or 0 when n is off the board or holds another value.
     */
    private static int collectGroup(final int[] array, final int n, final int n2, final int[] array2, int n3, final boolean b) {
        final int n4 = n % 8;
        final int n5 = n / 8;
        int n6 = 0;
        // The grid is 8 wide, and b admits one more row below boardRows(). Matching cells are set
        // to -1 before recursing, so each is visited once and the walk ends. Recursion depth can
        // reach the size of the group.
        if (n4 >= 0 && n4 < 8 && n5 >= 0 && n5 < boardRows() + (b ? 1 : 0)) {
            if (array[n] == n2) {
                array[n] = -1;
                n6 = 1;
                array2[n3++] = n;
                if (n4 - 1 >= 0) {
                    n6 += collectGroup(array, n - 1, n2, array2, n3, b);
                }
                if (n4 + 1 < 8) {
                    n6 += collectGroup(array, n + 1, n2, array2, n3, b);
                }
                if (n5 - 1 >= 0) {
                    n6 += collectGroup(array, n - 8, n2, array2, n3, b);
                }
                if (n5 + 1 < boardRows() + (b ? 1 : 0)) {
                    n6 += collectGroup(array, n + 8, n2, array2, n3, b);
                }
            }
            return n6;
        }
        return 0;
    }
    
    // Bits 0-29 live in cursorFrame, bits from 30 on in cursorSpeed.
    private static boolean isBitUnset(int n) {
        if (n < 30) {
            final int n2 = 1 << n;
            return (n2 & cursorFrame) != n2;
        }
        // Bits from 30 up are stored 30 places lower, so n = 31 tests bit 1 of cursorSpeed.
        n -= 30;
        final int n3 = 1 << n;
        return (n3 & cursorSpeed) != n3;
    }
    
    private static void setAnimStep(final int n) {
        if (n < 30) {
            cursorFrame |= 1 << n;
        }
        else {
            cursorSpeed |= 1 << n - 30;
        }
    }
    
    /**
     * This sets bit n, stores n in difficulty2 and enters state 2080. It does so only when the bit
     * is unset, the state is not already 2080, and n is 0 to 30. Otherwise nothing changes and it
     * returns false, so a later call can retry.
     */
    private static boolean tryUnlock(final int n) {
        if (isBitUnset(n)) {
            int n2 = n;
            if (getLevelState() != 2080) {
                if (n2 > -1 && n2 < 31) {
                    difficulty2 = n2;
                    setState(2080);
                    n2 = 1;
                }
                else {
                    n2 = 0;
                }
            }
            else {
                n2 = 0;
            }
            if (n2 != 0) {
                setAnimStep(n);
                return true;
            }
        }
        return false;
    }
    
    /**
     * This returns true for any unset bit, but it records only bits 29 and 30, and only as flags.
     * Those bits reach the bit sets when flushPendingBits runs.
     */
    private static boolean tryMarkPending(final int n) {
        if (isBitUnset(n)) {
            if (n == 30) {
                GameScreen.exitOpen = true;
            }
            if (n == 29) {
                GameScreen.exitLocked = true;
            }
            return true;
        }
        return false;
    }
    
    /**
     * This commits the bits deferred by tryMarkPending and clears each flag, so each bit is
     * committed once.
     */
    private static void flushPendingBits() {
        if (GameScreen.exitOpen) {
            setAnimStep(30);
            GameScreen.exitOpen = false;
        }
        if (GameScreen.exitLocked) {
            setAnimStep(29);
            GameScreen.exitLocked = false;
        }
    }
    
    private static void layoutMenu2() {
        // The width starts at -1 so the first measured label always wins. The +26 adds 13 pixels
        // of padding on each side, matching the +13 and -26 in updateHover.
        GameScreen.touchTimer = -1;
        for (int i = 0; i < 4; ++i) {
            final int n = measureText(1024, GameScreen.labels[getOptionLabelIndex(i, false)]) + 26;
            if (n > GameScreen.touchTimer) {
                GameScreen.touchTimer = n;
            }
            final int n2 = measureText(1024, GameScreen.labels[getOptionLabelIndex(i, true)]) + 26;
            if (n2 > GameScreen.touchTimer) {
                GameScreen.touchTimer = n2;
            }
        }
        // The menu is never narrower than 80% of the screen; a width of 240 gives at least 192.
        GameScreen.touchTimer = max(GameScreen.screenWidth * 8 / 10, GameScreen.touchTimer);
        GameScreen.centerPressed = false;
        GameScreen.keyCode = 0;
        GameScreen.keyStates = 0;
        // -1 matches no option, so the next updateHover lays out text.
        GameScreen.keyRepeat = -1;
        GameScreen.touchX = -1;
        GameScreen.keyHeld = false;
        GameScreen.touchActive = false;
        GameScreen.touchY = -1;
        GameScreen.touchStartX = 0;
        GameScreen.touchStartY = 0;
        // The height is capped at 339 and leaves at least 53 pixels below, or getCellState(1024)
        // if that is larger.
        GameScreen.keyTimer = min(339, GameScreen.screenHeight - max(getCellState(1024), 53));
        clearSprites();
        createUnit(0, 4, true, false, 5, 20, 0, 0, GameScreen.screenWidth, GameScreen.keyTimer);
        final int n3 = GameScreen.screenHeight - max(getCellState(1024), 53) >> 1;
        final int screenWidth = GameScreen.screenWidth;
        addSpriteAt(1, null, 5, 6, 0, n3, 52, 59);
        addSpriteAt(2, null, 5, 10, screenWidth, n3, 52, 59);
        addSpriteAt(3, null, 5, 3, 0, 0, 1, 1);
        hideSprite(1);
        hideSprite(2);
        hideSprite(3);
    }
    
    /**
     * Options 0 to 3 map to save bytes 8, 9, 6 and 7; any other option reads as unset.
     */
    private static boolean isFlagSet2(final int n) {
        switch (n) {
            case 0: {
                return GameScreen.saveData[8] == 1;
            }
            case 1: {
                return GameScreen.saveData[9] == 1;
            }
            case 2: {
                return GameScreen.saveData[6] == 1;
            }
            case 3: {
                return GameScreen.saveData[7] == 1;
            }
            default: {
                return false;
            }
        }
    }
    
    private static void updateHover() {
        // A pending click hands off to state 2161 before any hover work is done.
        if (GameScreen.touchX > -1) {
            setState(2161);
            return;
        }
        final int dragOffset = GameScreen.keyCode;
        GameScreen.keyStates = getFrameIndex(0);
        // Text is laid out again only when the highlighted option differs from the last one laid
        // out.
        if (GameScreen.keyRepeat != GameScreen.keyStates) {
            final boolean concreteSurface2 = isFlagSet2(GameScreen.keyStates);
            final int n = (GameScreen.screenHeight - GameScreen.keyTimer >> 1 >> 1) + getCellState(1024) + 26;
            int n2 = GameScreen.keyTimer - getCellState(1024) - 78;
            final int n3 = GameScreen.touchTimer - 26;
            final int n4 = (GameScreen.screenWidth >> 1) - (GameScreen.touchTimer >> 1) + dragOffset;
            // Options 0 and 1 lose one item height of text area while their flag is unset.
            if (GameScreen.keyStates < 2 && !concreteSurface2) {
                n2 -= getItemHeight();
            }
            layoutText(0, concreteSurface2 ? GameScreen.labels[77 + GameScreen.keyStates] : GameScreen.labels[73 + GameScreen.keyStates], n4 + 13, n, n3, n2, 13, 0, 0, true);
            GameScreen.keyRepeat = GameScreen.keyStates;
            GameScreen.centerPressed = false;
            return;
        }
        // Once the text is laid out and no drag is in progress, this clears the pending item and
        // marks centerPressed.
        if (dragOffset == 0) {
            setFocus(-1, true);
            GameScreen.centerPressed = true;
        }
    }
    
    private static void applyClick() {
        // Save bytes are written only after a matching code, but the selection and layout state
        // reset either way.
        if (GameScreen.keyHeld) {
            if (GameScreen.touchX == 0) {
                GameScreen.saveData[8] = 1;
                GameScreen.itemTable[2698] = 0;
            }
            else if (GameScreen.touchX == 1) {
                GameScreen.saveData[9] = 1;
            }
            saveSettings();
        }
        GameScreen.keyHeld = false;
        GameScreen.touchX = -1;
        GameScreen.keyRepeat = -1;
        GameScreen.centerPressed = false;
    }
    
    private static int getOptionLabelIndex(final int n, final boolean b) {
        switch (n) {
            case 0: {
                return b ? 71 : 81;
            }
            case 1: {
                return b ? 71 : 82;
            }
            case 2: {
                return b ? 84 : 72;
            }
            case 3: {
                return b ? 85 : 72;
            }
            default: {
                // Only 0 to 3 are valid; -1 must not be used to index labels.
                return -1;
            }
        }
    }
    
    private static void checkConfirmOption(final int clickedOption) {
        GameScreen.touchActive = true;
        // touchActive is true only while the prompt is open.
        final String input = promptText(GameScreen.labels[69], "", 22, 12);
        GameScreen.touchActive = false;
        final String upperCase = input.toUpperCase();
        boolean hudVisible = false;
        match: {
            // The upper-cased input is checked against labels[86] for option 0 and labels[87] for
            // option 1. Any other option never matches.
            if (clickedOption == 0) {
                if (!upperCase.equals(GameScreen.labels[86])) {
                    break match;
                }
            }
            else if (clickedOption != 1 || !upperCase.equals(GameScreen.labels[87])) {
                break match;
            }
            hudVisible = true;
        }
        GameScreen.keyHeld = hudVisible;
        GameScreen.touchX = clickedOption;
    }
    
    private static void drawProgressBar() {
        // The fill width is the elapsed fraction of the current second times half the screen
        // width. For example, gameTime 2500 and width 240 give 500 * 120 / 1000 = 60.
        final int n = gameTime % 1000 * (GameScreen.screenWidth >> 1) / 1000;
        if (GameScreen.hasSelection) {
            drawSceneBackground(-1);
            // The bar spans half the screen, centred. Its left edge is at width/2 - width/4, and
            // it is 42 high, starting 21 above the middle.
            drawFrame(44, (GameScreen.screenWidth >> 1) - (GameScreen.screenWidth >> 1 >> 1), (GameScreen.screenHeight >> 1) - 21, 20, 0);
            setClipRect((GameScreen.screenWidth >> 1) - (GameScreen.screenWidth >> 1 >> 1) + 31, (GameScreen.screenHeight >> 1) - 21, (GameScreen.screenWidth >> 1) - 31 - 31, 42);
            // Middle tiles are 31 wide and sit between 31-pixel end caps; the clip keeps the last
            // tile from drawing over the right cap.
            for (int i = (GameScreen.screenWidth >> 1) - (GameScreen.screenWidth >> 1 >> 1) + 31; i <= (GameScreen.screenWidth >> 1) - (GameScreen.screenWidth >> 1 >> 1) + 31 + (GameScreen.screenWidth >> 1) - 31 - 31; i += 31) {
                drawFrame(45, i, (GameScreen.screenHeight >> 1) - 21, 20, 0);
            }
            setClipRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            drawFrame(46, (GameScreen.screenWidth >> 1) - (GameScreen.screenWidth >> 1 >> 1) + (GameScreen.screenWidth >> 1), (GameScreen.screenHeight >> 1) - 21, 24, 0);
            setClipRect((GameScreen.screenWidth >> 1) - (GameScreen.screenWidth >> 1 >> 1), (GameScreen.screenHeight >> 1) - 21, min(n, 31 + (GameScreen.screenWidth >> 1) - 31 - 31), 42);
            for (int j = (GameScreen.screenWidth >> 1) - (GameScreen.screenWidth >> 1 >> 1) + 31; j <= (GameScreen.screenWidth >> 1) - (GameScreen.screenWidth >> 1 >> 1) + 31 + (GameScreen.screenWidth >> 1) - 31 - 31; j += 31) {
                drawFrame(48, j, (GameScreen.screenHeight >> 1) - 21, 20, 0);
            }
            setClipRect((GameScreen.screenWidth >> 1) - (GameScreen.screenWidth >> 1 >> 1), (GameScreen.screenHeight >> 1) - 21, n, 42);
            drawFrame(47, (GameScreen.screenWidth >> 1) - (GameScreen.screenWidth >> 1 >> 1), (GameScreen.screenHeight >> 1) - 21, 20, 0);
            drawFrame(49, (GameScreen.screenWidth >> 1) - (GameScreen.screenWidth >> 1 >> 1) + (GameScreen.screenWidth >> 1), (GameScreen.screenHeight >> 1) - 21, 24, 0);
            setClipRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            GameScreen.graphics.setColor(16776291);
            drawText(0, GameScreen.labels[18], GameScreen.screenWidth >> 1, (GameScreen.screenHeight >> 1) - 21, 33);
        }
        else {
            if (GameScreen.hasSelection) {
                drawBanner(-1);
                drawBonusTimer();
            }
            else {
                drawBanner(-1);
            }
            GameScreen.graphics.setColor(255);
            GameScreen.graphics.fillRect((GameScreen.screenWidth >> 1) - (GameScreen.screenWidth >> 1 >> 1), (GameScreen.screenHeight >> 1) - 21, GameScreen.screenWidth >> 1, 42);
            GameScreen.graphics.setColor(16763904);
            GameScreen.graphics.fillRect((GameScreen.screenWidth >> 1) - (GameScreen.screenWidth >> 1 >> 1), (GameScreen.screenHeight >> 1) - 21, n, 42);
            GameScreen.graphics.setColor(16777215);
            GameScreen.graphics.drawRect((GameScreen.screenWidth >> 1) - (GameScreen.screenWidth >> 1 >> 1), (GameScreen.screenHeight >> 1) - 21, GameScreen.screenWidth >> 1, 42);
        }
    }
    
    public GameScreen() {
        super(false);
    }
    
    public GameScreen(final GameMidlet midlet) {
        super(false);
        GameScreen.gameMidlet = midlet;
        GameScreen.instance = this;
        setFullScreenMode(true);
        // The thread is created here but not started.
        GameScreen.gameThread = new Thread(this);
    }
    
    /**
     * Casting to the unchecked type parameter lets a checked Throwable be thrown without a throws
     * clause.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T)t;
    }
    
    // The caption over the plain bar, placed as in the graphic branch of drawProgressBar.
    private static void drawBonusTimer() {
        GameScreen.graphics.setColor(16776291);
        drawText(0, GameScreen.labels[18], GameScreen.screenWidth >> 1, (GameScreen.screenHeight >> 1) - 21, 33);
    }
}
