import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas
  implements Runnable, CommandListener
{

  // ---- NEW FIELDS (not in GameScreen.java) ----
  // Level cards of screen 2144 (writer: initLayout/refreshTitle, G9-13): one unlocked bit per
  // level slot; card height, margin and width; the card the carousel rests on (levelFocus) and
  // the card whose text is laid out (levelSelection, -1 none); the scroll offset of the cards.
  private static int unlockedLevelMask;
  private static int levelCardHeight;
  private static int levelFocus;
  private static int levelSelection;
  private static int levelScroll;
  private static int levelCardMargin;
  private static int levelCardWidth;
  // Option cards of screen 2160 (G25 names; set by layoutMenu2/updateHover): scroll offset of the
  // cards, option whose text is laid out, card height and width.
  // The 2160 cards and their arrows are not drawn (nothing sets it yet).

  private static void drawCarousel(int index)
  {
    int id = entities[index].id;
    int x = getScreenX2(index);
    int y = getPathCost(index);
    int width = entities[index].width;
    int height = entities[index].height;
    // position is fixed point with 10 fractional bits
    int fraction = computePosition(index) & 0x3ff;
    int current = wrapOrClampIndex(index, computePosition(index) >> 10);
    boolean wraps = entities[index].tileTable[1] != 0;
    // With a negative position the mask yields the fraction above the floor, so current must be
    // the floor -1 rather than the clamped 0. At -256 the fraction is 768, and card 0 sits a
    // quarter spacing right of center.
    if (!wraps && computePosition(index) < 0)
    {
      current = -1;
    }
    if (getLevelState() == 2144)
    {
      int spacing = levelCardWidth + 26;
      // Four cards, from current-1 to current+2, cover the screen while a scroll shifts them by up
      // to one spacing.
      for (int level = current - 1; level <= current + 2; level++)
      {
        // The fraction is scaled to pixels. With spacing 126 and fraction 512, every card moves 63
        // pixels left.
        int shift = (level - current) * spacing - (fraction * spacing >> 10);
        // Java's remainder keeps the sign, so negative levels are folded into 0..9; level -1
        // becomes 9.
        int slot = level % 10;
        if (slot < 0)
        {
          slot += 10;
        }
        // unlockedLevelMask holds one bit per level slot.
        int bit = 1 << slot;
        boolean unlocked = (bit & unlockedLevelMask) == bit;
        int centerX = (screenWidth >> 1) + shift;
        // Subtraction binds before the shifts, so this is a quarter of the spare height; 320 minus
        // 200 gives 30.
        int top = screenHeight - levelCardHeight >> 1 >> 1;
        int cardWidth = levelCardWidth;
        int cardLeft = centerX - (cardWidth >> 1);
        int cardHeight = levelCardHeight;
        drawNinePatch(21, cardLeft, top, cardWidth, cardHeight, true);
        int left = centerX - (levelCardWidth >> 1);
        int innerTop = top + levelCardMargin + (levelCardMargin + getCellState(1024));
        drawNinePatch(30, left + 13, innerTop, cardWidth - 26,
            cardHeight - ((levelCardMargin << 1) + 13 + getCellState(1024)), true);
        drawFrame((unlocked ? 869 : 879) + slot, centerX, innerTop + levelCardMargin, 17, 0);
        int titleY = innerTop - getCellState(1024);
        graphics.setColor(16434666);
        drawText(1024, labels[slot + 94], centerX, titleY, 17);
      }
      levelScroll = -(fraction * spacing >> 10);
      if (levelSelection == levelFocus)
      {
        int shift = (levelFocus - current) * spacing + levelScroll;
        int cursorTop = (screenHeight - levelCardHeight >> 1 >> 1) + getCellState(1024) + 76 + 2 * levelCardMargin + 13;
        shiftTextOrigin((screenWidth >> 1) - (levelCardWidth >> 1) + shift + 26, cursorTop);
        paintTextLines(bestTime2, cursorRow2, cursorCol, movesLeft >> 10);
      }
      if (canScroll)
      {
        boolean canGoBack = pageIndex2 > 0 || movesLeft > 0;
        boolean canGoForward = pageIndex2 < pageCount - 1;
        drawScrollArrows(canGoBack, canGoForward);
      }
      keyCode = -(fraction * spacing >> 10);
      return;
    }
    // Slot cards are drawn both on screen 2160 and while the target screen is 2160.
    if (getLevelState() != 2160 && getPreviousState() != 2160)
    {
      if (getLevelState() == 2096)
      {
        if (id == 0)
        {
          // The clip keeps buttons scrolled outside the unit's bounds from showing; it is reset to
          // the full screen afterwards.
          setClipRect(x, y, width, height);
          int spacing = getItemHeight() + (getItemHeight() >> 2);
          if (blockWeight > 1)
          {
            for (int profile = current - 1; profile <= current + 1; profile++)
            {
              int shift = (profile - current) * spacing - (fraction * spacing >> 10);
              if (profile >= 0 && profile < blockWeight)
              {
                String label = replacePlaceholder(labels[45], new StringBuffer().append(profile + 1).toString(), 1);
                int buttonWidth = measureText(1024, label) + 42;
                // The highlighted profile is the one nearest the rounded carousel position.
                boolean highlighted = profile == getFrameIndex(0);
                drawClippedPanel(screenWidth >> 1, y + (height >> 1) + shift, buttonWidth, highlighted);
                graphics.setColor(16434666);
                int textY = y + (height >> 1) + shift - (getCellState(1024) >> 1);
                drawText(1024, label, screenWidth >> 1, textY, 17);
              }
            }
          } else
          if (!blockBroken)
          {
            String label;
            if (blockBroken)
            {
              label = labels[52];
            } else
            {
              label = labels[20];
            }
            int buttonWidth = measureText(1024, label) + 42;
            int buttonX = screenWidth >> 1;
            int buttonY = y + (height >> 1);
            boolean highlighted;
            if (id == -1)
            {
              highlighted = activeEntity == -1;
            } else
            {
              int target = indexOfId(id);
              if (target == -1)
              {
                highlighted = false;
              } else
              {
                highlighted = activeEntity == target;
              }
            }
            drawClippedPanel(buttonX, buttonY, buttonWidth, highlighted);
            graphics.setColor(16434666);
            drawText(1024, label, screenWidth >> 1, y + (height >> 1) - (getCellState(1024) >> 1), 17);
          }
          setClipRect(0, 0, screenWidth, screenHeight);
        }
        return;
      }
      drawMenuItems(id, current, fraction, 10, y);
      return;
    }
    if (!touchActive)
    {
      int spacing = touchTimer + 26;
      for (int slot = current - 1; slot <= current + 1; slot++)
      {
        int shift = (slot - current) * spacing - (fraction * spacing >> 10);
        // Same sign fold as for levels, over four slots.
        int wrapped = slot % 4;
        if (wrapped < 0)
        {
          wrapped += 4;
        }
        int centerX = (screenWidth >> 1) + shift;
        int top = screenHeight - keyTimer >> 1 >> 1;
        int cardLeft = centerX - (touchTimer >> 1);
        int cardWidth = touchTimer;
        int cardHeight = keyTimer;
        boolean used = isFlagSet2(wrapped);
        drawNinePatch(21, cardLeft, top, cardWidth, cardHeight, true);
        int left = centerX - (touchTimer >> 1);
        int innerTop = top + 13 + (13 + getCellState(1024));
        int innerHeight = cardHeight - (39 + getCellState(1024));
        // The first two slots, when unused, give up a button's height inside the card for the
        // button drawn below.
        if (wrapped < 2 && !used)
        {
          innerHeight -= getItemHeight();
        }
        drawNinePatch(30, left + 13, innerTop, touchTimer - 26, innerHeight - 13, true);
        int titleY = innerTop - getCellState(1024);
        graphics.setColor(16434666);
        int labelIndex = getOptionLabelIndex(wrapped, used);
        // A negative label index means the card has no title.
        if (labelIndex > -1)
        {
          drawText(1024, labels[labelIndex], centerX, titleY, 17);
        }
        if (wrapped < 2 && !used)
        {
          int buttonTop = innerTop + innerHeight;
          String label = labels[83];
          int labelWidth = measureText(1024, label);
          drawClippedPanel(centerX, buttonTop + (getItemHeight() >> 1), labelWidth + 21, true);
          drawText(1024, label, centerX, buttonTop + (getItemHeight() - getCellState(1024) >> 1), 17);
        }
      }
      keyCode = -(fraction * spacing >> 10);
      if (getLevelState() != 2161 && keyRepeat == keyStates)
      {
        int shift = (keyStates - current) * spacing + keyCode;
        int cursorTop = (screenHeight - keyTimer >> 1 >> 1) + getCellState(1024) + 39;
        shiftTextOrigin((screenWidth >> 1) - (touchTimer >> 1) + shift + 26, cursorTop);
        paintTextLines(bestTime2, cursorRow2, cursorCol, movesLeft >> 10);
      }
      // Arrows appear only once the carousel rests exactly on an item.
      if (keyCode == 0 && centerPressed)
      {
        boolean canGoBack = pageIndex2 > 0 || movesLeft > 0;
        boolean canGoForward = pageIndex2 < pageCount - 1;
        drawScrollArrows(canGoBack, canGoForward);
      }
      return;
    }
  }

  // Wraps the position for looping carousels, clamps it otherwise
  private static int wrapOrClampIndex(int index, int position)
  {
    boolean wraps = entities[index].tileTable[1] != 0;
    int count = entities[index].tileTable[0];
    if (!wraps)
    {
      int clamped = 0;
      if (position >= 0)
      {
        // Non-wrapping units stay within 0..count-1.
        if (position > count - 1)
          return count - 1;
        clamped = position;
      }
      return clamped;
    }
    if (position >= 0)
      return position % count;
    // Negative positions get enough multiples of count added to land in 0..count-1, relying on
    // division truncating toward zero. With count 10, -1 gives 9, -10 gives 0 and -11 gives 9. A
    // wrapping unit needs a nonzero count.
    return position - count * ((position + 1) / count - 1);
  }

  private static int getFrameIndex(int id)
  {
    int index = indexOfId(id);
    // Adding 512, half an item, rounds to the nearest index instead of flooring; 2662, about 2.6,
    // becomes 3.
    return wrapOrClampIndex(index, computePosition(index) + 512 >> 10);
  }

  private static int getTargetIndex(int unitId)
  {
    int index = indexOfId(unitId);
    // Same rounding, applied to the target position instead of the animated one.
    return wrapOrClampIndex(index, entities[index].tileTable[2] + 512 >> 10);
  }

  private static void resetScale(int id, int unused)
  {
    int index = indexOfId(id);
    if (index != -1)
    {
      // 1536 is 1.5 in fixed point, so a drag across the full screen width moves one and a half
      // items.
      entities[index].tileTable[7] = 1536;
      entities[index].tileTable[10] = 1536;
    }
  }

  private static int getIndex(int index)
  {
    // Floor of the target rather than of the animated position, so repeated steps during an
    // animation accumulate.
    return entities[index].tileTable[2] >> 10;
  }

  // Current carousel position; follows the pointer while dragging, otherwise animates towards the target
  private static int computePosition(int index)
  {
    // tileTable slots used here are 2 target, 3 duration, 4 time the blend is measured from, 5
    // start position, 6 vertical flag, 9 overshoot and 10 drag scale. Positions carry 10
    // fractional bits.
    Unit2 unit = entities[index];
    if (unit.mode && menuOpen && unit.tileTable[12] == 0)
    {
      int distance;
      if (unit.tileTable[6] != 0)
      {
        // Distance is measured from where the drag started, so dragging towards smaller
        // coordinates raises the position.
        distance = unit.touchY - pointerY;
      } else
      {
        distance = unit.touchX - pointerX;
      }
      // One screen width of drag moves tileTable[10]/1024 items; at the default 1024 that is
      // exactly one item.
      int position = unit.tileTable[5] + unit.tileTable[10] * distance / screenWidth;
      if (entities[index].tileTable[1] == 0)
      {
        // Highest in-range position. With count 10 it is 9217, just past item 9 at 9216.
        int max = (entities[index].tileTable[0] << 10) - 1024 + 1;
        int overshoot = entities[index].tileTable[9];
        // Past either end the excess is passed through blendChannel between the end and the end
        // plus the overshoot, 512 or half an item by default.
        position = position >= 0 && position <= max ? position
            : position < 0 ? blendChannel(0, -overshoot, -position, 1024)
            : blendChannel(max, max + overshoot, position - max, 1024);
      }
      // Backdating by one duration makes the elapsed time equal the full duration. Together with
      // the new target, a blend after the drag ends continues from the dragged position.
      unit.tileTable[4] = gameTime - unit.tileTable[3];
      unit.tileTable[2] = position;
      return position;
    }
    return blendChannel(unit.tileTable[5], unit.tileTable[2], gameTime - unit.tileTable[4], unit.tileTable[3]);
  }

  private static void setIndex(int index, int value)
  {
    if (entities[index].tileTable[1] == 0)
    {
      int clamped = 0;
      if (value >= 0)
      {
        clamped = value > entities[index].tileTable[0] - 1 ? entities[index].tileTable[0] - 1 : value;
      }
      value = clamped;
    }
    // The start must be read before the target is overwritten, since computePosition blends
    // towards the old target. A retarget during an animation then continues from the current
    // position.
    entities[index].tileTable[5] = computePosition(index);
    entities[index].tileTable[2] = value << 10;
    entities[index].tileTable[4] = gameTime;
  }

  private static void decrementIndex(int id)
  {
    int index = indexOfId(id);
    if (index != -1)
    {
      setIndex(index, getIndex(index) - 1);
    }
  }

  private static void incrementIndex(int id)
  {
    int index = indexOfId(id);
    if (index != -1)
    {
      setIndex(index, getIndex(index) + 1);
    }
  }

  private static void jumpToIndex(int id, int value)
  {
    int index = indexOfId(id);
    setIndex(index, value);
    // Moving the start back one duration makes the new target count as already reached, so this
    // jumps without animating.
    entities[index].tileTable[4] -= entities[index].tileTable[3];
    spawnFinish2(index, 11, false);
  }

  private static void useShortAnimation(int id, int unused)
  {
    int index = indexOfId(id);
    // Replaces the default duration of 500 set in createUnit.
    entities[index].tileTable[3] = 300;
  }

  private static void createUnit(
      int id, int count, boolean wraps, boolean vertical, int spare1, int spare2, int x, int y, int width, int height)
  {
    Unit2 unit = new Unit2();
    unit.type = 1;
    unit.id = id;
    unit.x = x;
    unit.y = y;
    unit.width = width;
    unit.height = height;
    unit.text = "";
    unit.layer = 1;
    unit.typeFlags = 5;
    unit.selectable = !vertical;
    unit.clickable = vertical;
    // Defaults are position 0, duration 500, drag scale 1024 (one item per screen width) and
    // overshoot 512 (half an item).
    unit.tileTable = new int[14];
    unit.tileTable[0] = count;
    unit.tileTable[1] = wraps ? 1 : 0;
    unit.tileTable[2] = 0;
    unit.tileTable[5] = 0;
    unit.tileTable[8] = 0;
    unit.tileTable[3] = 500;
    unit.tileTable[4] = 0;
    unit.tileTable[6] = vertical ? 1 : 0;
    unit.tileTable[7] = 1024;
    unit.tileTable[10] = 1024;
    unit.tileTable[9] = 512;
    unit.tileTable[12] = 0;
    unit.tileTable[11] = 1;
    unit.tileTable[13] = 512;
    spawnSprite(unit, 20, false);
    unit.tileTable = null;
  }

  // Phase 2 runs phase 0 first and then phase 1
  private static void applyAction(int index, int action, int phase)
  {
    while (true)
    {
      if (index == -1)
        return;
      if (phase != 2)
        break;
      applyAction(index, action, 0);
      phase = 1;
    }
    switch (action)
    {
      case 0:
        // Only phase 0 acts; phase 1 does nothing for any action.
        if (phase == 0)
          spawnFinish2(index, 1, true);
        return;

      case 1:
        if (phase == 0)
          decrementIndex(entities[index].id);
        return;

      case 2:
        if (phase == 0)
          incrementIndex(entities[index].id);
        return;

      default:
        return;
    }
  }

  private static void flushIfDirty(int index)
  {
    if (entities[index].active)
    {
      selectSprite(index);
    }
  }

  private static void setInteractive(boolean enabled)
  {
    if (entitiesDirty != enabled)
    {
      entitiesDirty = enabled;
      if (enabled && targetCount > 0)
      {
        refreshLayout();
        // When enabled with nothing selected, unit 0 gets the selection if it is alive.
        if (activeEntity == -1)
        {
          int first = indexOfId(0);
          if (first != -1)
          {
            flushIfDirty(first);
          }
        }
      }
    }
  }

  private static int getScreenX(int unitId)
  {
    int value = getSpriteX(unitId);
    // Bits 24 to 27 are cleared before the id is used as an index.
    if (!entities[unitId & 0xf0ffffff].enabled)
      return value;
    // Scrolling units in the left half of the background shift left by damageTimer and the rest
    // shift right by stageIndex, spreading them from the center.
    if (value < menuWidth + (menuTimer >> 1))
      return value - damageTimer;
    return value + navSpreadRight;
  }

  private static int getScreenY(int unitId)
  {
    int value = getSpriteY(unitId);
    if (!entities[unitId & 0xf0ffffff].enabled)
      return value;
    if (value < menuHeight + (menuResult >> 1))
      return value - waveIndex;
    return value + navSpreadDown;
  }

  // Returns -1 if the first candidate lies closer to the line of movement than the second, 1 if farther, 0 if equal
  private static int compareDistance(int pos, int size, int posA, int sizeA, int posB, int sizeB, int padding,
      int cross, int crossSize, int crossA, int crossSizeA, int crossB, int crossSizeB)
  {
    int deltaA = pos + (size >> 1) - (posA + (sizeA >> 1)) < 0 ? -(pos + (size >> 1) - (posA + (sizeA >> 1)))
        : pos + (size >> 1) - (posA + (sizeA >> 1));
    int deltaB = pos + (size >> 1) - (posB + (sizeB >> 1)) < 0 ? -(pos + (size >> 1) - (posB + (sizeB >> 1)))
        : pos + (size >> 1) - (posB + (sizeB >> 1));
    int crossDeltaA = cross + (crossSize >> 1) - (crossA + (crossSizeA >> 1)) < 0
        ? -(cross + (crossSize >> 1) - (crossA + (crossSizeA >> 1)))
        : cross + (crossSize >> 1) - (crossA + (crossSizeA >> 1));
    int crossDeltaB = cross + (crossSize >> 1) - (crossB + (crossSizeB >> 1)) < 0
        ? -(cross + (crossSize >> 1) - (crossB + (crossSizeB >> 1)))
        : cross + (crossSize >> 1) - (crossB + (crossSizeB >> 1));
    // Score is the distance along the move over the squared total distance, times 65536 to keep
    // integer precision. Delta 10 with no cross offset scores 6553, and with cross offset 10 it
    // scores 3276, so offset candidates rank lower. The higher score wins.
    int scoreA = (deltaA << 16) / (deltaA * deltaA + crossDeltaA * crossDeltaA);
    int scoreB = (deltaB << 16) / (deltaB * deltaB + crossDeltaB * crossDeltaB);
    if (scoreA == scoreB)
      return 0;
    if (scoreA > scoreB)
      return -1;
    return 1;
  }

  // Keeps the better of the candidate and the best one so far for moving the selection in direction (dx, dy)
  private static int pickNearest(int dx, int dy, int x, int y, int width, int height, int candX, int candY,
      int candWidth, int candHeight, int candidate, int best)
  {
    // A candidate counts only if it is alive and reaches past the current box's far edge in the
    // direction of movement; otherwise the best so far is kept.
    if (dx > 0 && candX + candWidth <= x + width || dx < 0 && candX >= x || dy > 0 && candY + candHeight <= y + height
        || dy < 0 && candY >= y || !entities[candidate & 0xf0ffffff].active)
      return best;
    if (best == -1)
      return candidate;
    int current = activeEntity;
    int currentX = getScreenX(current);
    int currentY = getScreenY(current);
    int currentWidth = entities[current & 0xf0ffffff].width;
    int currentHeight = entities[current & 0xf0ffffff].height;
    int candidateX = getScreenX(candidate);
    int candidateY = getScreenY(candidate);
    int candidateWidth = entities[candidate & 0xf0ffffff].width;
    int candidateHeight = entities[candidate & 0xf0ffffff].height;
    int bestX = getScreenX(best);
    int bestY = getScreenY(best);
    int bestWidth = entities[best & 0xf0ffffff].width;
    int bestHeight = entities[best & 0xf0ffffff].height;
    // Zeroing x and setting widths to 1 leaves only vertical distance to compare.
    if (vibrationEnabled)
    {
      currentX = 0;
      candidateX = 0;
      bestX = 0;
      currentWidth = 1;
      candidateWidth = 1;
      bestWidth = 1;
    }
    boolean closer;
    if (dy == 0)
    {
      closer = compareDistance(currentX, currentWidth, candidateX, candidateWidth, bestX, bestWidth, 0,
          currentY, currentHeight, candidateY, candidateHeight, bestY, bestHeight) == -1;
    } else
    if (dx == 0)
    {
      closer = compareDistance(currentY, currentHeight, candidateY, candidateHeight, bestY, bestHeight, 0,
          currentX, currentWidth, candidateX, candidateWidth, bestX, bestWidth) == -1;
    } else
    {
      // Diagonal moves never replace the first accepted candidate.
      closer = false;
    }
    if (closer)
      return candidate;
    return best;
  }

  private static void updateSpawn()
  {
    // Releasing the key clears the repeating key.
    if (!isKeyHeld(waveTimer))
    {
      waveTimer = 0;
      return;
    }
    // Key repeat. The first repeat fires once more than 400 units of gameTime have passed since
    // spawnCount, and later ones every 100. The loop catches up on several intervals missed in one
    // frame, and ammo counts the repeats.
    for (int i = gameTime - spawnCount; i > 400 && spawnTimer < 1 || i > 100 && spawnTimer >= 1; i = gameTime - spawnCount)
    {
      navigateByKey(waveTimer);
      if (spawnTimer < 1)
        spawnCount += 400;
      else
        spawnCount += 100;
      spawnTimer++;
    }

  }
}
