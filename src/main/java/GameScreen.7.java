import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;

// Sprite handling: navigating between sprites by key, finding and selecting
// sprites, spawning and removing them, and dispatching sprite events.
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {

    // ---- NEW FIELDS (not in GameScreen.java) ----
    private static boolean navWrap;
    private static boolean carouselPressed;
    private static int navSpreadDown;
    private static int navSpreadRight;
    // Pointer position of the last press on screen 2160 (G25 names), so a tap that barely moved
    // opens the code prompt.
    // The code prompt of screen 2160 is open (G25 name).

    private static void navigateByKey(int key)
    {
        if(shieldActive || targetCount <= 0) return;
        musicOn = true;
        musicOn = false;
        if(!bossActive) return;
        // Captured before any automatic selection below, so a press that first selects sprite 0
        // does not also act on or move that new selection.
        boolean hasSub = (activeEntity != -1);
        musicOn = true;
        if(entitiesDirty && activeEntity == -1)
        {
            selectSprite(0);
        }
        if(!entitiesDirty)
        {
            setInteractive(true);
            if(activeEntity == -1)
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
                applyAction(activeEntity, 0, 0);
                handled = true;
            }
            else if(activeEntity != -1 && entities[activeEntity].type == 1)
            {
                if(matchesKey(key, 262152))
                {
                    applyAction(activeEntity, 1, 0);
                    handled = true;
                }
                else if(matchesKey(key, 262156))
                {
                    applyAction(activeEntity, 2, 0);
                    handled = true;
                }
            }
            if(!handled)
            {
                // decide direction
                int dxKey = 0;
                int dyKey = 0;
                // The horizontal keys only move the selection while soundEnabled is set.
                if(matchesKey(key, 262152) && soundEnabled)
                {
                    dxKey--;
                }
                if(matchesKey(key, 262156) && soundEnabled)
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
                    if(activeEntity != -1)
                    {
                        selX = getScreenX(activeEntity);
                        selY = getScreenY(activeEntity);
                        selW = entities[activeEntity].width;
                        selH = entities[activeEntity].height;
                    }
                    else
                    {
                        selX = pointerX;
                        selY = pointerY;
                        selW = selH = 1;
                    }
                    // Among static visible sprites inside the navigation extent but outside the
                    // clip rectangle, these track the largest distances from the extent edges.
                    // damageTimer and stageIndex hold the left and right distances, and waveIndex and
                    // stageTimer the top and bottom ones.
                    damageTimer = 0;
                    navSpreadRight = 0;
                    navSpreadDown = 0;
                    waveIndex = 0;
                    for (int i = 0; i < targetCount; i++)
                    {
                        if(entities[i].counter && entities[i].visible)
                        {
                            int x = getSpriteX(i);
                            int y = getSpriteY(i);
                            int w = entities[i].width;
                            boolean inY = (y + entities[i].height > targetIndex) && (y < targetTimer);
                            boolean inX = (x + w > targetX) && (x < targetY);
                            if(inY)
                            {
                                int d;
                                if((x < menuWidth) && (x > targetX))
                                {
                                    d = (x - targetX);
                                    if(d > damageTimer)
                                    {
                                        damageTimer = d;
                                    }
                                }
                                else if((x > menuWidth + menuTimer) && (x < targetY))
                                {
                                    d = (targetY - x);
                                    if(d > navSpreadRight)
                                    {
                                        navSpreadRight = d;
                                    }
                                }
                            }
                            if(inX)
                            {
                                int d;
                                if((y < menuHeight) && (y > targetIndex))
                                {
                                    d = (y - targetIndex);
                                    if(d > waveIndex)
                                    {
                                        waveIndex = d;
                                    }
                                }
                                else if((y > menuHeight + menuResult) && (y < targetTimer))
                                {
                                    d = (targetTimer - y);
                                    if(d > navSpreadDown)
                                    {
                                        navSpreadDown = d;
                                    }
                                }
                            }
                        }
                    }
                    // iterate through all sprites and find the nearest one in the given direction
                    for (int i = 0; i < targetCount; i++)
                    {
                        // Skips the current selection and inactive sprites.
                        if(i == activeEntity)
                        {
                            continue;
                        }
                        if(!entities[i].active)
                        {
                            continue;
                        }
                        int x = getScreenX(i);
                        int y = getScreenY(i);
                        int w = entities[i].width;
                        int h = entities[i].height;
                        // vibrationEnabled compares vertical positions only, treating both rectangles
                        // as one pixel wide at x 0.
                        if(vibrationEnabled)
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
                        if(navWrap)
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
                            if(soundEnabled)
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
        musicOn = false;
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
        if(activeEntity == -1)
        {
            return -1;
        }
        return entities[activeEntity].id;
    }

    private static int indexOfId(int id)
    {
        for (int i = 0; i < targetCount; i++)
        {
            if(entities[i].id == id)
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
            entities[i].priority = priority;
            if(priority > entities[i].priority)
            {
                removeFromDrawOrder(i);
            }
        }
    }

    private static void reorderSprite(int i)
    {
        final int count = targetCount;
        // Moves the entry at position i later, past every following entry whose priority is less
        // than or equal to its own. This keeps entityOrder in ascending priority, with the moved
        // sprite placed after its equals. It never moves an entry earlier, so the entries after i
        // must already be sorted. Priorities 5,1,3,5,7 with position 0 moved become 1,3,5,5,7,
        // with the moved sprite at position 3.
        int j = entityOrder[i];
        int k = i + 1;
        while (k < count && entities[j].priority >= entities[entityOrder[k]].priority)
        {
            k++;
        }
        for (int m = i; m < k - 1; m++)
        {
            entityOrder[m] = entityOrder[m + 1];
        }
        entityOrder[k - 1] = j;
    }

    /**
     * The argument is compared with entityOrder entries, which are sprite indices. The matching
     * entry stays in the array and is re-sorted by reorderSprite.
     */
    private static void removeFromDrawOrder(int id)
    {
        final int count = targetCount;
        for (int i = 0; i < count; i++)
        {
            if(entityOrder[i] == id)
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
        // sprites and entityOrder must have room for slot targetCount, because no bounds check is
        // made.
        entities[targetCount] = new Unit2();
        entities[targetCount].history = new int[12];
        for (int j = 0; j < 12; j++)
        {
            // Integer.MIN_VALUE marks an event that has never happened. The 12 slots are indexed
            // by event - 1.
            entities[targetCount].history[j] = -0x7FFFFFFF - 1;
        }
        Unit2 e1 = entities[targetCount];
        Unit2 e2 = proto;
        e1.type = e2.type;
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
        entities[targetCount].index = targetCount;
        entities[targetCount].action = -1;
        entities[targetCount].active = true;
        entities[targetCount].visible = true;
        entities[targetCount].enabled = true;
        entities[targetCount].priority = 0;
        entities[targetCount].mode = false;

        // push sprite to draw queue
        for (int j = targetCount - 1; j >= 0; j--)
        {
            entityOrder[j + 1] = entityOrder[j];
        }
        entityOrder[0] = targetCount;
        entities[targetCount].counter = isStatic;
        // Only non-static sprites widen the navigation extent, which also sets the wrap distance
        // in getSpriteX and getSpriteY.
        if(!isStatic)
        {
            // compute actual bounds
            int y, h, w, x;
            x = getSpriteX(targetCount);
            y = getSpriteY(targetCount);
            w = x + proto.width;
            h = y + proto.height;
            // compute the sprite extent for keyboard navigation
            if(x < targetX)
            {
                targetX = x;
            }
            if(y < targetIndex)
            {
                targetIndex = y;
            }
            if(w > targetY)
            {
                targetY = w;
            }
            if(h > targetTimer)
            {
                targetTimer = h;
            }
        }
        // Must be incremented before spawnFinish2 and reorderSprite(0), which both need the new
        // sprite counted.
        targetCount++;
        spawnFinish2(targetCount - 1, 6, false);
        reorderSprite(0);
    }

    private static void clearSprites()
    {
        for (int j = 0; j < targetCount; j++)
        {
            Unit2 element;
            if((element = entities[j]).tileTable != null)
            {
                element.tileTable = null;
            }
            element.text = null;
            element.history = null;
            entities[j] = null;
        }
        targetCount = 0;
        activeEntity = -1;
        entityCount = -1;
        sfxOn = false;
        scrollX = 0;
        tutorialShown = true;
        if(shieldActive)
        {
            for (int j = 0; j < targetCount; j++)
            {
                spawnFinish2(j, 6, false);
            }
        }
        shieldActive = false;
        bossActive = false;
        animStep = 0;
        soundEnabled = true;
        vibrationEnabled = false;
        score = 0;
        highScore = 400;
        navWrap = false;
        scrolling = false;
        confirmResult = false;
        menuWidth = 0;
        menuHeight = 0;
        // Resets the clip rectangle used by findSpriteAt (menuWidth, menuHeight, width menuTimer,
        // height menuResult) to the whole screen.
        menuTimer = screenWidth;
        menuResult = screenHeight;
        menuY = 0;
        menuX = 0;
        menuTop = 0;
        menuCount = 0;
        menuIndex = 0;
        confirmOpen = false;
        hintsEnabled = false;
        waveTimer = 0;
        musicOn = false;
        soundEnabled = true;
        menuOpen = false;
        // Starting at the opposite extremes lets the first non-static spawn set all four bounds.
        targetX = Integer.MAX_VALUE;
        targetIndex = Integer.MAX_VALUE;
        targetY = Integer.MIN_VALUE;
        targetTimer = Integer.MIN_VALUE;
    }

    private static void addSpriteAt(int id, String text, int typeFlags, int anchor, int x, int y, int width, int height)
    {

        // prepare sprite prototype
        Unit2 h2;
        (h2 = new Unit2()).type = 0;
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
        // The wrap distance is four times the horizontal navigation extent. With targetX 10 and
        // targetY 110, rx is 100 and a bit 26 or 27 tag shifts the result 400 left or right.
        // Bit 27 is tested last, so it wins when both are set.
        final int rx = targetY - targetX;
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
        final int width = entities[index].width;
        // Flag 0x04 measures x from the left edge, and 0x10 centres the sprite at mid-screen plus
        // x. Otherwise x is measured back from the right edge. With screenWidth 240, x 20 and
        // width 40, centring gives 120 and the right-edge case gives 220.
        if((entities[index].typeFlags & 0x04) != 0)
        {
            return entities[index].x + ax;
        }
        else if((entities[index].typeFlags & 0x10) != 0)
        {
            return (screenWidth >> 1) + entities[index].x - (width >> 1) + ax;
        }
        else
        {
            return screenWidth - entities[index].x + ax;
        }
    }

    // bits 24 and 25 of the index shift the result one wrap up or down
    private static int getSpriteY(int index)
    {
        // Same wrap scheme vertically: four times the extent height, with bit 25 winning over bit
        // 24.
        final int ry = targetTimer - targetIndex;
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
        final int height = entities[index].height;
        // Same scheme vertically: flag 0x01 measures from the top, 0x20 centres, and otherwise y
        // is measured from the bottom edge.
        if((entities[index].typeFlags & 0x01) != 0)
        {
            return entities[index].y + ay;
        }
        else if((entities[index].typeFlags & 0x20) != 0)
        {
            return (screenHeight >> 1) + entities[index].y - (height >> 1) + ay;
        }
        else
        {
            return screenHeight - entities[index].y + ay;
        }
    }

    private static int getScreenX2(int index)
    {
        index &= (int) ~(0x0F << 24);
        // Tag bits are stripped first. Non-static sprites are offset by currentScrollX, while
        // static ones keep their screen position.
        if(!entities[index].counter)
        {
            return getSpriteX(index) + currentScrollX();
        }
        else
        {
            return getSpriteX(index);
        }
    }

    private static int getPathCost(int index)
    {
        index &= (int) ~(0x0F << 24);
        if(!entities[index].counter)
        {
            return getSpriteY(index) + currentScrollY();
        }
        else
        {
            return getSpriteY(index);
        }
    }

    private static int findSpriteAt(int x, int y)
    {
        // Walks entityOrder from the end, where the last drawn sprite sits, so the topmost hit wins.
        for (int i = targetCount - 1; i >= 0; i--)
        {
            final int index = entityOrder[i];
            final int w = entities[index].width;
            final int h = entities[index].height;
            if(entities[index].active && x >= getScreenX2(index) && y >= getPathCost(index) && x < (getScreenX2(index) + w) && y < (getPathCost(index) + h))
            {
                // A non-static sprite only counts when the point is also inside the clip
                // rectangle, while static sprites count anywhere. The method returns -1 when
                // nothing is hit.
                if((x >= menuWidth && x < menuWidth + menuTimer && y >= menuHeight && y < menuHeight + menuResult && !entities[index].counter) || entities[index].counter)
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
        // Deselecting is refused while tutorialShown is false, and inactive sprites cannot be
        // selected.
        if(index == -1 && !tutorialShown)
        {
            return;
        }
        if(index != -1)
        {
            if(!entities[index].active)
            {
                return;
            }
        }
        if(activeEntity != index)
        {
            int i = activeEntity;
            // activeEntity changes before the events go out, so handlers of event 5 (old sprite)
            // and event 4 (new sprite) already see the new selection. An index of -1 is ignored by
            // spawnFinish2.
            activeEntity = index;
            spawnFinish2(i, 5, false);
            i = activeEntity;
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
        // A second press while one is active is ignored. With hintsEnabled set, the press is
        // marked but not hit-tested.
        if(scrolling)
        {
            return;
        }
        scrolling = true;
        if(hintsEnabled)
        {
            return;
        }
        setInteractive(false);
        scrollTargetX = pointerX;
        scrollTargetY = pointerY;
        // The press position is stored in both scrollTargetX/scrollTargetY and tutorialStep/tutorialTimer. A
        // miss passes -1 to selectSprite, which deselects when allowed. A hit on an inactive
        // sprite leaves the selection unchanged.
        if((i = findSpriteAt(tutorialStep = pointerX, tutorialTimer = pointerY)) != -1)
        {
            if(!entities[i].active)
            {
                return;
            }
        }
        selectSprite(i);
        shieldTimer = activeEntity;
        scrollSpeed = -1;
        spawnFinish2(i, 2, false);
    }

    private static void sendEvent(int index, int event)
    {
        spawnFinish2(index, event, false);
    }

    private static void spawnFinish2(int index, int event, boolean allowSelect)
    {
        // Events are dropped in shieldActive and for negative indices. An inactive sprite only receives
        // event 7.
        if(shieldActive == false)
        {
            if(index >= 0)
            {
                if(!entities[index].active)
                {
                    if(event != 7)
                    {
                        return;
                    }
                }
                waveCleared = true;
                if(event == 1)
                {
                    stageCleared = true;
                }
                entities[index].action = event;
                entities[index].actionTime = gameTime;
                // event must be in 1..12 to fit the history array.
                entities[index].history[event - 1] = gameTime;
                switch(event)
                {
                    case 1:
                        // press on a sprite that reacts to touch
                        if((entities[index].layer & 1) != 0)
                        {
                            int id = index = entities[index].id;
                            for (index = 0; index < targetCount && !(entities[index].id == id); index++)
                            {
                            }
                            if(index >= -1 && !entities[index].active)
                            {
                                return;
                            }
                            if(id == 268435456)
                            {
                                clearSprites();
                                activateMenuItem(11, 1);
                            }
                            else if(id == 268435457)
                            {
                                clearSprites();
                                activateMenuItem(12, 1);
                            }
                            else if(id == 268435458)
                            {
                                clearSprites();
                                activateMenuItem(10, 1);
                            }
                            if(entities[index].type == 1)
                            {
                                stepPhysicsEntry(index);
                            }
                            if(getLevelState() == 2144)
                            {
                                if(id == 1)
                                {
                                    decrementIndex(0);
                                    canScroll = false;
                                    return;
                                }
                                if(id == 2)
                                {
                                    incrementIndex(0);
                                    canScroll = false;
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
                                        decrementIndex(0);
                                    }
                                    else if(id == 4)
                                    {
                                        incrementIndex(0);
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
                                clearStage();
                                return;
                            }
                            if(id == 1)
                            {
                                decrementIndex(0);
                                return;
                            }
                            if(id == 2)
                            {
                                incrementIndex(0);
                                return;
                            }
                            if(id == 0 && keyStates < 2 && !isFlagSet2(keyStates) && !touchActive)
                            {
                                int dx = pointerX - touchStartX;
                                int dy = pointerY - touchStartY;
                                // only a press that barely moved since going down counts
                                if(absValue(dx) < 50 * screenWidth >> 10 && absValue(dy) < 50 * screenWidth >> 10)
                                {
                                    checkConfirmOption(keyStates);
                                }
                            }
                        }
                        break;
                    case 2:
                        // check for pointer movement area
                        int id2 = entities[index].id;
                        if(getLevelState() == 2096)
                        {
                            if(id2 == 0)
                            {
                                carouselPressed = true;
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
                            touchStartX = pointerX;
                            touchStartY = pointerY;
                        }
                        break;
                    case 3:
                        if(getLevelState() == 2096)
                        {
                            carouselPressed = false;
                        }
                        break;
                    case 6:
                        break;
                    case 10:
                        // Event 10 marks the sprite's item as selected, and event 9 unmarks it.
                        setWidgetPressed(entities[index].id, true);
                        break;
                    case 9:
                        setWidgetPressed(entities[index].id, false);
                        int id71 = entities[index].id;
                        if(getLevelState() == 2144)
                        {
                            clearPendingRedraw(id71);
                        }
                        if(getLevelState() == 2096)
                        {
                            carouselPressed = false;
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

    // After a tap on the 2144 level carousel or the end of its drag the carousel settles on a card,
    // so the card text is hidden until refreshTitle lays it out again for that card.
    private static void clearPendingRedraw(int id)
    {
        int index = indexOfId(id);
        if(index == -1 || entities[index].type != 1)
        {
            return;
        }
        levelSelection = -1;
        canScroll = false;
    }
}
