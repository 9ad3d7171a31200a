import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;

// Sprite handling: navigating between sprites by key, finding and selecting
// sprites, spawning and removing them, and dispatching sprite events.
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static int[] pixels;
    private static int pngWidth;
    private static int pngHeight;
    private static byte[] iendChunk = "IEND".getBytes();
    private static byte[] imageBuffer = new byte[173489];
    private static int imageOffset = 0;
    private static byte[] imageData;
    private static int volume = 100;
    private static Object[] stateStack;
    private static int screenWidth;
    private static int screenHeight;
    private static int boardX;
    private static int boardY;
    private static int lastCommand = -1;
    private static int hoverIndex = -1;
    private static int tickCount;
    private static int lastTick;
    private static int gameTime;
    private static boolean started;
    private static boolean paused;
    private static byte[] saveData;
    private static byte[] levelSave;
    private static short[] itemTable;
    private static int[] paletteColors;
    private static int pointerX;
    private static int pointerY;
    private static boolean debugMode;
    private static boolean clearScreen;
    private static int[] keyQueue = new int[20];
    private static boolean[] achieved = new boolean[20];
    private static boolean unfocused;
    private static boolean dirty = false;
    private static boolean redrawAll;
    private static boolean inCombat;
    private static boolean centered;
    private static boolean bossActive;
    private static int focusState;
    private static boolean allowDiagonal;
    private static int ammoCount;
    private static int bestRight;
    private static int animFrame;
    private static int bestDown;
    private static int holdTicks;
    private static boolean eventPending;
    private static boolean flipped;
    private static int cursorX;
    private static int cursorRight;
    private static int cursorY;
    private static int cursorBottom;
    private static int activeUnits;
    /**
     * Slots 0 to activeUnits - 1 are in use, and each sprite's index field equals its slot.
     */
    private static Unit2[] sprites;
    /**
     * Sprite indices in ascending priority. The last entry is drawn last and hit-tested first.
     */
    private static int[] drawOrder;
    private static boolean keyNavigation;
    private static int currentPhase;
    private static int selectedUnit;
    private static boolean buyMode;
    private static int dragStartIndex;
    private static boolean horizontalNav;
    private static boolean verticalOnly;
    private static boolean cycleFlag;
    private static boolean hasPending;
    private static boolean pointerLocked;
    private static boolean allowDeselect;
    private static int scoreDelta;
    private static int animTick;
    private static boolean pressActive;
    private static int activeSlot;
    private static int pressLastX;
    private static int pressLastY;
    private static int bonusTimer3;
    private static boolean holdActive;
    private static int scrollTimer;
    private static int scrollX;
    private static int scrollY;
    private static int scrollSpeedX;
    private static int scrollSpeedY;
    private static int clipLeft;
    private static int clipTop;
    private static int bonusTicks;
    private static int animStep;
    private static boolean scrolling;
    private static boolean viewLocked;
    private static int viewOffset;
    private static int viewSpeed;
    private static short[] waveTable = new short[300];
    private static int[] stageScores;
    private static boolean resetDone;
    private static boolean menuOpen;
    private static int stageIndex;
    private static int coinRadius;
    private static int coinSpin;
    private static boolean stageLocked;

    private static void navigateByKey(int key)
    {
        if(buyMode || activeUnits <= 0) return;
        cycleFlag = true;
        cycleFlag = false;
        if(!bossActive) return;
        // Captured before any automatic selection below, so a press that first selects sprite 0
        // does not also act on or move that new selection.
        boolean hasSub = (selectedUnit != -1);
        cycleFlag = true;
        if(keyNavigation && selectedUnit == -1)
        {
            selectSprite(0);
        }
        if(!keyNavigation)
        {
            setActive(true);
            if(selectedUnit == -1)
            {
                flushIfDirty(0);
            }
        }
        boolean handled = false;
        if(hasSub)
        {
            // A selected sprite takes action 0 for this key. Kind 1 sprites take actions 1 and 2
            // on the two horizontal keys instead of moving the selection.
            if(matchesKey(key, 327703))
            {
                applyAction(selectedUnit, 0, 0);
                handled = true;
            }
            else if(selectedUnit != -1 && sprites[selectedUnit].kind == 1)
            {
                if(matchesKey(key, 262152))
                {
                    applyAction(selectedUnit, 1, 0);
                    handled = true;
                }
                else if(matchesKey(key, 262156))
                {
                    applyAction(selectedUnit, 2, 0);
                    handled = true;
                }
            }
            if(!handled)
            {
                // decide direction
                int dxKey = 0;
                int dyKey = 0;
                // The horizontal keys only move the selection while horizontalNav is set.
                if(matchesKey(key, 262152) && horizontalNav)
                {
                    dxKey--;
                }
                if(matchesKey(key, 262156) && horizontalNav)
                {
                    dxKey++;
                }
                if(matchesKey(key, 262144))
                {
                    dyKey--;
                }
                if(matchesKey(key, 262148))
                {
                    dyKey++;
                }
                if(dxKey != 0 || dyKey != 0)
                {
                    final int dx = dxKey;
                    final int dy = dyKey;
                    int best = -1;
                    // get current position and dimensions
                    int selX;
                    int selY;
                    int selW;
                    int selH;
                    if(selectedUnit != -1)
                    {
                        selX = getScreenX(selectedUnit);
                        selY = getScreenY(selectedUnit);
                        selW = sprites[selectedUnit].width;
                        selH = sprites[selectedUnit].height;
                    }
                    else
                    {
                        selX = pointerX;
                        selY = pointerY;
                        selW = selH = 1;
                    }
                    // Among static visible sprites inside the navigation extent but outside the
                    // clip rectangle, these track the largest distances from the extent edges.
                    // ammoCount and bestRight hold the left and right distances, and bestDown and
                    // animFrame the top and bottom ones.
                    ammoCount = 0;
                    bestRight = 0;
                    animFrame = 0;
                    bestDown = 0;
                    for (int i = 0; i < activeUnits; i++)
                    {
                        if(sprites[i].counter && sprites[i].visible)
                        {
                            int x = getSpriteX(i);
                            int y = getSpriteY(i);
                            int w = sprites[i].width;
                            boolean inY = (y + sprites[i].height > cursorY) && (y < cursorBottom);
                            boolean inX = (x + w > cursorX) && (x < cursorRight);
                            if(inY)
                            {
                                int d;
                                if((x < clipLeft) && (x > cursorX))
                                {
                                    d = (x - cursorX);
                                    if(d > ammoCount)
                                    {
                                        ammoCount = d;
                                    }
                                }
                                else if((x > clipLeft + bonusTicks) && (x < cursorRight))
                                {
                                    d = (cursorRight - x);
                                    if(d > bestRight)
                                    {
                                        bestRight = d;
                                    }
                                }
                            }
                            if(inX)
                            {
                                int d;
                                if((y < clipTop) && (y > cursorY))
                                {
                                    d = (y - cursorY);
                                    if(d > bestDown)
                                    {
                                        bestDown = d;
                                    }
                                }
                                else if((y > clipTop + animStep) && (y < cursorBottom))
                                {
                                    d = (cursorBottom - y);
                                    if(d > animFrame)
                                    {
                                        animFrame = d;
                                    }
                                }
                            }
                        }
                    }
                    // iterate through all sprites and find the nearest one in the given direction
                    for (int i = 0; i < activeUnits; i++)
                    {
                        // Skips the current selection and inactive sprites.
                        if(i == selectedUnit)
                        {
                            continue;
                        }
                        if(!sprites[i].active)
                        {
                            continue;
                        }
                        int x = getScreenX(i);
                        int y = getScreenY(i);
                        int w = sprites[i].width;
                        int h = sprites[i].height;
                        // verticalOnly compares vertical positions only, treating both rectangles
                        // as one pixel wide at x 0.
                        if(verticalOnly)
                        {
                            best = pickNearest(0, dy, 0, selY, 1, selH, 0, y, 1, h, i, best);
                        }
                        else
                        {
                            best = pickNearest(dx, dy, selX, selY, selW, selH, x, y, w, h, i, best);
                        }
                        // With wrapping on, each sprite is also tried as a copy shifted by four
                        // times the navigation extent in the direction of travel, so moving past
                        // the last sprite can reach one on the far side. Moving down uses bit 25
                        // (shifted down), up uses bit 24, left bit 26 and right bit 27.
                        if(allowDiagonal)
                        {
                            if(dy > 0)
                            {
                                y = getScreenY(i | (1 << 25));
                                best = pickNearest(dx, dy, selX, selY, selW, selH, x, y, w, h, i | (1 << 25), best);
                            }
                            if(dy < 0)
                            {
                                y = getScreenY(i | (1 << 24));
                                best = pickNearest(dx, dy, selX, selY, selW, selH, x, y, w, h, i | (1 << 24), best);
                            }
                            if(horizontalNav)
                            {
                                if(dx < 0)
                                {
                                    x = getScreenX(i | (1 << 26));
                                    best = pickNearest(dx, dy, selX, selY, selW, selH, x, y, w, h, i | (1 << 26), best);
                                }
                                if(dx > 0)
                                {
                                    x = getScreenX(i | (1 << 27));
                                    best = pickNearest(dx, dy, selX, selY, selW, selH, x, y, w, h, i | (1 << 27), best);
                                }
                            }
                        }
                    }
                    if(best != -1)
                    {
                        // Candidates may carry a wrap tag in bits 24 to 27, and the mask strips it
                        // so the plain sprite index is selected. For example, 5 | (1 << 25)
                        // becomes 5.
                        selectSprite(best & (int) ~(0x0F << 24));
                    }
                }
            }
        }
        cycleFlag = false;
    }

    // eased interpolation from a to b as timer runs from 0 to duration
    private static int blendChannel(int a, int b, int timer, int duration)
    {
        // Timers outside 0..duration return the end values. duration must be positive, since timer
        // 0 with duration 0 reaches the division below.
        if(timer < 0)
        {
            return a;
        }
        if(timer > duration)
        {
            return b;
        }
        // Ease-out curve t = timer * (2 - timer / duration) in 1/256 fixed point, running from 0
        // to duration and moving fastest at the start. With duration 100 and timer 50, t is 75, so
        // blending 0 to 200 gives 150.
        int t = timer * (-(timer << 8) / duration + 512) >> 8;
        // Both products must fit in an int, so channel values times duration have to stay below
        // 2^31.
        int result = ((a * (duration - t)) + (b * t)) / duration;
        // Clamping keeps integer rounding from stepping outside the range between a and b.
        int min = Math.min(a, b);
        int max = Math.max(a, b);
        if(result < min)
        {
            result = min;
        }
        if(result > max)
        {
            result = max;
        }
        return result;
    }

    private static int getSelectedId()
    {
        if(selectedUnit == -1)
        {
            return -1;
        }
        return sprites[selectedUnit].id;
    }

    private static int indexOfId(int id)
    {
        for (int i = 0; i < activeUnits; i++)
        {
            if(sprites[i].id == id)
            {
                return i;
            }
        }
        return -1;
    }

    private static void hideSprite(int id)
    {
        // Integer.MAX_VALUE sorts after every other priority in reorderSprite.
        int priority = 0x7FFFFFFF;
        int i;
        if((i = indexOfId(id)) != -1)
        {
            sprites[i].priority = priority;
            if(priority > sprites[i].priority)
            {
                removeFromDrawOrder(i);
            }
        }
    }

    private static void reorderSprite(int i)
    {
        final int count = activeUnits;
        // Moves the entry at position i later, past every following entry whose priority is less
        // than or equal to its own. This keeps drawOrder in ascending priority, with the moved
        // sprite placed after its equals. It never moves an entry earlier, so the entries after i
        // must already be sorted. Priorities 5,1,3,5,7 with position 0 moved become 1,3,5,5,7,
        // with the moved sprite at position 3.
        int j = drawOrder[i];
        int k = i + 1;
        while (k < count && sprites[j].priority >= sprites[drawOrder[k]].priority)
        {
            k++;
        }
        for (int m = i; m < k - 1; m++)
        {
            drawOrder[m] = drawOrder[m + 1];
        }
        drawOrder[k - 1] = j;
    }

    /**
     * The argument is compared with drawOrder entries, which are sprite indices. The matching
     * entry stays in the array and is re-sorted by reorderSprite.
     */
    private static void removeFromDrawOrder(int id)
    {
        final int count = activeUnits;
        for (int i = 0; i < count; i++)
        {
            if(drawOrder[i] == id)
            {
                reorderSprite(i);
                return;
            }
        }
    }

    private static void spawnSprite(Unit2 proto, int type, boolean isStatic)
    {
        // remember the unadjusted location
        proto.prevX = proto.x;
        proto.prevY = proto.y;
        proto.state = type;
        // proto itself is changed (state, x, y, prevX, prevY) before its fields are copied, so the
        // caller's object ends up at the adjusted position.
        Unit2 entity = proto;
        int state = proto.state;
        int tf = entity.typeFlags;
        int dx = 0;
        int dy = 0;
        if((tf & 0x10) == 0)
        {
            // State bit 8 shifts by the full size and bit 1 by half. Bit 1 is tested later, so it
            // wins when both are set, and flag 0x08 reverses the direction. Under flag 0x10, bit 4
            // shifts by half one way and bit 8 by half the other.
            if((state & 8) != 0)
            {
                dx = 2;
            }
            if((state & 1) != 0)
            {
                dx = 1;
            }
            if((tf & 0x08) != 0)
            {
                dx = -dx;
            }
        }
        else
        {
            if((state & 4) != 0)
            {
                dx = 1;
            }
            if((state & 8) != 0)
            {
                dx = -1;
            }
        }
        if((tf & 0x20) == 0)
        {
            if((state & 0x20) != 0)
            {
                dy = 2;
            }
            if((state & 2) != 0)
            {
                dy = 1;
            }
            if((tf & 0x02) != 0)
            {
                dy = -dy;
            }
        }
        else
        {
            if((state & 0x10) != 0)
            {
                dy = 1;
            }
            if((state & 0x20) != 0)
            {
                dy = -1;
            }
        }
        // With width 40, dx 2 moves x left by 40, dx 1 moves it left by 20, and dx -1 moves it
        // right by 20.
        entity.x = entity.prevX - ((dx * entity.width) >> 1);
        entity.y = entity.prevY - ((dy * entity.height) >> 1);
        // sprites and drawOrder must have room for slot activeUnits, because no bounds check is
        // made.
        sprites[activeUnits] = new Unit2();
        sprites[activeUnits].history = new int[12];
        for (int j = 0; j < 12; j++)
        {
            // Integer.MIN_VALUE marks an event that has never happened. The 12 slots are indexed
            // by event - 1.
            sprites[activeUnits].history[j] = -0x7FFFFFFF - 1;
        }
        Unit2 e1 = sprites[activeUnits];
        Unit2 e2 = proto;
        e1.kind = e2.kind;
        e1.id = e2.id;
        e1.index = e2.index;
        e1.typeFlags = e2.typeFlags;
        e1.state = e2.state;
        e1.x = e2.x;
        e1.y = e2.y;
        e1.width = e2.width;
        e1.height = e2.height;
        e1.text = e2.text;
        e1.layer = e2.layer;
        e1.selectable = e2.selectable;
        e1.clickable = e2.clickable;
        if(e2.tileTable != null)
        {
            // The tile table is copied element by element, so later changes to the prototype's
            // table do not reach the sprite. text is shared by reference.
            e1.tileTable = new int[e2.tileTable.length];
            for (int j = 0; j < e2.tileTable.length; j++)
            {
                e1.tileTable[j] = e2.tileTable[j];
            }
        }
        else
        {
            e1.tileTable = null;
        }
        sprites[activeUnits].index = activeUnits;
        sprites[activeUnits].action = -1;
        sprites[activeUnits].active = true;
        sprites[activeUnits].visible = true;
        sprites[activeUnits].enabled = true;
        sprites[activeUnits].priority = 0;
        sprites[activeUnits].mode = false;

        // push sprite to draw queue
        for (int j = activeUnits - 1; j >= 0; j--)
        {
            drawOrder[j + 1] = drawOrder[j];
        }
        drawOrder[0] = activeUnits;
        sprites[activeUnits].counter = isStatic;
        // Only non-static sprites widen the navigation extent, which also sets the wrap distance
        // in getSpriteX and getSpriteY.
        if(!isStatic)
        {
            // compute actual bounds
            int y, h, w, x;
            x = getSpriteX(activeUnits);
            y = getSpriteY(activeUnits);
            w = x + proto.width;
            h = y + proto.height;
            // compute the sprite extent for keyboard navigation
            if(x < cursorX)
            {
                cursorX = x;
            }
            if(y < cursorY)
            {
                cursorY = y;
            }
            if(w > cursorRight)
            {
                cursorRight = w;
            }
            if(h > cursorBottom)
            {
                cursorBottom = h;
            }
        }
        // Must be incremented before spawnFinish2 and reorderSprite(0), which both need the new
        // sprite counted.
        activeUnits++;
        spawnFinish2(activeUnits - 1, 6, false);
        reorderSprite(0);
    }

    private static void clearSprites()
    {
        for (int j = 0; j < activeUnits; j++)
        {
            Unit2 element;
            if((element = sprites[j]).tileTable != null)
            {
                element.tileTable = null;
            }
            element.text = null;
            element.history = null;
            sprites[j] = null;
        }
        activeUnits = 0;
        selectedUnit = -1;
        currentPhase = -1;
        hasPending = false;
        activeSlot = 0;
        allowDeselect = true;
        if(buyMode)
        {
            for (int j = 0; j < activeUnits; j++)
            {
                spawnFinish2(j, 6, false);
            }
        }
        buyMode = false;
        bossActive = false;
        focusState = 0;
        horizontalNav = true;
        verticalOnly = false;
        viewOffset = 0;
        viewSpeed = 400;
        allowDiagonal = false;
        pressActive = false;
        viewLocked = false;
        clipLeft = 0;
        clipTop = 0;
        // Resets the clip rectangle used by findSpriteAt (clipLeft, clipTop, width bonusTicks,
        // height animStep) to the whole screen.
        bonusTicks = screenWidth;
        animStep = screenHeight;
        scrollSpeedY = 0;
        scrollSpeedX = 0;
        scrollY = 0;
        scrollX = 0;
        scrollTimer = 0;
        scrolling = false;
        pointerLocked = false;
        holdTicks = 0;
        cycleFlag = false;
        horizontalNav = true;
        holdActive = false;
        // Starting at the opposite extremes lets the first non-static spawn set all four bounds.
        cursorX = Integer.MAX_VALUE;
        cursorY = Integer.MAX_VALUE;
        cursorRight = Integer.MIN_VALUE;
        cursorBottom = Integer.MIN_VALUE;
    }

    private static void addSpriteAt(int id, String text, int typeFlags, int anchor, int x, int y, int width, int height)
    {

        // prepare sprite prototype
        Unit2 h2;
        (h2 = new Unit2()).kind = 0;
        h2.id = id;
        h2.x = x;
        h2.y = y;
        h2.width = width;
        h2.height = height;
        h2.text = null;
        h2.layer = 1;
        // Flags 5 set bits 0x04 and 0x01, so x and y are absolute positions. anchor becomes the
        // state that selects the anchor shift in spawnSprite.
        h2.typeFlags = 5;
        h2.tileTable = null;
        h2.selectable = false;
        h2.clickable = false;
        spawnSprite(h2, anchor, false);
    }

    /**
     * Returns the current pointer x-position.
     * @return the pointer x-position
     */
    private static int getCursorX()
    {
        return pointerX;
    }

    /**
     * Returns the current pointer y-position.
     * @return the pointer y-position
     */
    private static int getCursorY()
    {
        return pointerY;
    }

    // bits 26 and 27 of the index shift the result one wrap to the left or right
    private static int getSpriteX(int index)
    {
        // The wrap distance is four times the horizontal navigation extent. With cursorX 10 and
        // cursorRight 110, rx is 100 and a bit 26 or 27 tag shifts the result 400 left or right.
        // Bit 27 is tested last, so it wins when both are set.
        final int rx = cursorRight - cursorX;
        int ax = 0;
        if((index & (1 << 26)) != 0)
        {
            ax = -(rx << 2);
        }
        if((index & (1 << 27)) != 0)
        {
            ax = rx << 2;
        }
        // Tag bits are stripped only after the shift is chosen, because a tagged value cannot be
        // used as an array index.
        index &= (int) ~(0x0F << 24);
        final int width = sprites[index].width;
        // Flag 0x04 measures x from the left edge, and 0x10 centres the sprite at mid-screen plus
        // x. Otherwise x is measured back from the right edge. With screenWidth 240, x 20 and
        // width 40, centring gives 120 and the right-edge case gives 220.
        if((sprites[index].typeFlags & 0x04) != 0)
        {
            return sprites[index].x + ax;
        }
        else if((sprites[index].typeFlags & 0x10) != 0)
        {
            return (screenWidth >> 1) + sprites[index].x - (width >> 1) + ax;
        }
        else
        {
            return screenWidth - sprites[index].x + ax;
        }
    }

    // bits 24 and 25 of the index shift the result one wrap up or down
    private static int getSpriteY(int index)
    {
        // Same wrap scheme vertically: four times the extent height, with bit 25 winning over bit
        // 24.
        final int ry = cursorBottom - cursorY;
        int ay = 0;
        if((index & (1 << 24)) != 0)
        {
            ay = -(ry << 2);
        }
        if((index & (1 << 25)) != 0)
        {
            ay = +(ry << 2);
        }
        index &= (int) ~(0x0F << 24);
        final int height = sprites[index].height;
        // Same scheme vertically: flag 0x01 measures from the top, 0x20 centres, and otherwise y
        // is measured from the bottom edge.
        if((sprites[index].typeFlags & 0x01) != 0)
        {
            return sprites[index].y + ay;
        }
        else if((sprites[index].typeFlags & 0x20) != 0)
        {
            return (screenHeight >> 1) + sprites[index].y - (height >> 1) + ay;
        }
        else
        {
            return screenHeight - sprites[index].y + ay;
        }
    }

    private static int getScreenX2(int index)
    {
        index &= (int) ~(0x0F << 24);
        // Tag bits are stripped first. Non-static sprites are offset by computeItemLeft, while
        // static ones keep their screen position.
        if(!sprites[index].counter)
        {
            return getSpriteX(index) + computeItemLeft();
        }
        else
        {
            return getSpriteX(index);
        }
    }

    private static int getPathCost(int index)
    {
        index &= (int) ~(0x0F << 24);
        if(!sprites[index].counter)
        {
            return getSpriteY(index) + computeItemRight();
        }
        else
        {
            return getSpriteY(index);
        }
    }

    private static int findSpriteAt(int x, int y)
    {
        // Walks drawOrder from the end, where the last drawn sprite sits, so the topmost hit wins.
        for (int i = activeUnits - 1; i >= 0; i--)
        {
            final int index = drawOrder[i];
            final int w = sprites[index].width;
            final int h = sprites[index].height;
            if(sprites[index].active && x >= getScreenX2(index) && y >= getPathCost(index) && x < (getScreenX2(index) + w) && y < (getPathCost(index) + h))
            {
                // A non-static sprite only counts when the point is also inside the clip
                // rectangle, while static sprites count anywhere. The method returns -1 when
                // nothing is hit.
                if((x >= clipLeft && x < clipLeft + bonusTicks && y >= clipTop && y < clipTop + animStep && !sprites[index].counter) || sprites[index].counter)
                {
                    return index;
                }
            }
        }
        return -1;
    }

    private static void selectById(int id)
    {
        int index;
        if(id == -1)
        {
            selectSprite(-1);
        }
        if((index = indexOfId(id)) != -1)
        {
            selectSprite(index);
        }
    }

    private static void selectSprite(int index)
    {
        // Deselecting is refused while allowDeselect is false, and inactive sprites cannot be
        // selected.
        if(index == -1 && !allowDeselect)
        {
            return;
        }
        if(index != -1)
        {
            if(!sprites[index].active)
            {
                return;
            }
        }
        if(selectedUnit != index)
        {
            int i = selectedUnit;
            // selectedUnit changes before the events go out, so handlers of event 5 (old sprite)
            // and event 4 (new sprite) already see the new selection. An index of -1 is ignored by
            // spawnFinish2.
            selectedUnit = index;
            spawnFinish2(i, 5, false);
            i = selectedUnit;
            spawnFinish2(i, 4, false);
        }
        if(index != -1)
        {
            removeFromDrawOrder(index);
        }
    }

    private static void startDrag()
    {
        int i;
        // A second press while one is active is ignored. With pointerLocked set, the press is
        // marked but not hit-tested.
        if(pressActive)
        {
            return;
        }
        pressActive = true;
        if(pointerLocked)
        {
            return;
        }
        setActive(false);
        pressLastX = pointerX;
        pressLastY = pointerY;
        // The press position is stored in both pressLastX/pressLastY and scoreDelta/animTick. A
        // miss passes -1 to selectSprite, which deselects when allowed. A hit on an inactive
        // sprite leaves the selection unchanged.
        if((i = findSpriteAt(scoreDelta = pointerX, animTick = pointerY)) != -1)
        {
            if(!sprites[i].active)
            {
                return;
            }
        }
        selectSprite(i);
        dragStartIndex = selectedUnit;
        bonusTimer3 = -1;
        spawnFinish2(i, 2, false);
    }

    private static void sendEvent(int index, int event)
    {
        spawnFinish2(index, event, false);
    }

    private static void spawnFinish2(int index, int event, boolean allowSelect)
    {
        // Events are dropped in buyMode and for negative indices. An inactive sprite only receives
        // event 7.
        if(buyMode == false)
        {
            if(index >= 0)
            {
                if(!sprites[index].active)
                {
                    if(event != 7)
                    {
                        return;
                    }
                }
                eventPending = true;
                if(event == 1)
                {
                    flipped = true;
                }
                sprites[index].action = event;
                sprites[index].actionTime = gameTime;
                // event must be in 1..12 to fit the history array.
                sprites[index].history[event - 1] = gameTime;
                switch(event)
                {
                    case 1:
                        // press on a sprite that reacts to touch
                        if((sprites[index].layer & 1) != 0)
                        {
                            int id = index = sprites[index].id;
                            for (index = 0; index < activeUnits && !(sprites[index].id == id); index++)
                            {
                            }
                            if(index >= -1 && !sprites[index].active)
                            {
                                return;
                            }
                            if(id == 268435456)
                            {
                                clearSprites();
                                openScreen(11, 1);
                            }
                            else if(id == 268435457)
                            {
                                clearSprites();
                                openScreen(12, 1);
                            }
                            else if(id == 268435458)
                            {
                                clearSprites();
                                openScreen(10, 1);
                            }
                            if(sprites[index].kind == 1)
                            {
                                stepPhysicsEntry(index);
                            }
                            if(getLevelState() == 2144)
                            {
                                if(id == 1)
                                {
                                    incrementIndex(0);
                                    menuOpen = false;
                                    return;
                                }
                                if(id == 2)
                                {
                                    decrementIndex(0);
                                    menuOpen = false;
                                    return;
                                }
                                if(id == 0)
                                {
                                    clearPendingRedraw(id);
                                }
                                break;
                            }
                            if(getLevelState() != 2160 && getLevelState() != 2161)
                            {
                                if(getLevelState() == 2096)
                                {
                                    if(id == 1)
                                    {
                                        handleInput(2096, -1, 0);
                                    }
                                    else if(id == 2)
                                    {
                                        handleInput(2096, 1, 0);
                                    }
                                    if(id == 3)
                                    {
                                        incrementIndex(0);
                                    }
                                    else if(id == 4)
                                    {
                                        decrementIndex(0);
                                    }
                                    else if(id == 0)
                                    {
                                        startGame();
                                    }
                                    selectById(-1);
                                    break;
                                }
                                handleAction(id);
                                return;
                            }
                            if(getLevelState() == 2161)
                            {
                                playSound(5, 1, 1);
                                commitPointer();
                                return;
                            }
                            if(id == 1)
                            {
                                incrementIndex(0);
                                return;
                            }
                            if(id == 2)
                            {
                                decrementIndex(0);
                                return;
                            }
                            if(id == 0 && stageIndex < 2 && !isFlagSet(stageIndex) && !stageLocked)
                            {
                                int dx = pointerX - coinRadius;
                                int dy = pointerY - coinSpin;
                                // only a press that barely moved since going down counts
                                if(absValue(dx) < 50 * screenWidth >> 10 && absValue(dy) < 50 * screenWidth >> 10)
                                {
                                    checkConfirmOption(stageIndex);
                                }
                            }
                        }
                        break;
                    case 2:
                        // check for pointer movement area
                        int id2 = sprites[index].id;
                        if(getLevelState() == 2096)
                        {
                            if(id2 == 0)
                            {
                                resetDone = true;
                            }
                            else
                            {
                                moveCamera(2096, false, pointerX, pointerY);
                            }
                        }
                        if(getLevelState() == 2160)
                        {
                            // In state 2160 the press position is saved for the movement check in
                            // event 1.
                            coinRadius = pointerX;
                            coinSpin = pointerY;
                        }
                        break;
                    case 3:
                        if(getLevelState() == 2096)
                        {
                            resetDone = false;
                        }
                        break;
                    case 6:
                        break;
                    case 10:
                        // Event 10 marks the sprite's item as selected, and event 9 unmarks it.
                        setItemSelected(sprites[index].id, true);
                        break;
                    case 9:
                        setItemSelected(sprites[index].id, false);
                        int id71 = sprites[index].id;
                        if(getLevelState() == 2144)
                        {
                            clearPendingRedraw(id71);
                        }
                        if(getLevelState() == 2096)
                        {
                            resetDone = false;
                            if(id71 == 0)
                            {
                                selectById(-1);
                            }
                        }
                        break;
                }
            }
        }
    }
}
