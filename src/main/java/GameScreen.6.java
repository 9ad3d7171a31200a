import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas
  implements Runnable, CommandListener
{

  private static int[] rgbData;
  private static int imageWidth;
  private static int imageHeight;
  private static byte[] iendTag = "IEND".getBytes();
  private static byte[] idatTag = "IDAT".getBytes();
  private static short[][] levelData;
  private static byte[] dataBuffer = new byte[173489];
  private static int dataLength;
  private static byte[] workBuffer = new byte[173489];
  private static int workLength;
  private static int readOffset;
  private static int readPosition = 0;
  private static int writePosition = 0;
  private static byte[] resourceData;
  private static Player player;
  private static int volume = 100;
  private static int screenWidth;
  private static int screenHeight;
  private static Font smallFont = Font.getFont(0, 0, 8);
  private static int musicId = -1;
  private static int nextMusicId = -1;
  private static int startTime;
  private static int gameTime;
  private static int lastTime;
  private static byte[] stateData;
  private static byte[] saveData;
  private static short[] lookupTable;
  private static boolean paused;
  private static int pointerX;
  private static int pointerY;
  private static boolean soundEnabled;
  private static String[] texts = new String[265];
  private static boolean running = false;
  private static boolean keyPressed;
  private static boolean keyReleased;
  private static Graphics graphics;
  private static boolean repaintNeeded = false;
  private static boolean loading;
  private static int offsetLeft;
  private static int offsetRight;
  private static int offsetDown;
  private static int offsetUp;
  private static int dragStartIndex;
  private static int ammo;
  private static int animDelay;
  private static int spriteCount;
  private static Unit2[] sprites;
  private static boolean interactive;
  private static int selectedUnit;
  private static boolean ignoreHorizontal;
  private static boolean autoMove;
  private static int BG_X;
  private static int BG_Y;
  private static int BG_WIDTH;
  private static int BG_HEIGHT;
  private static int cursorAnim;
  private static int pageCount;
  private static int cursorX;
  private static int cursorY;
  private static int cursorImage;
  private static int pageIndex;
  private static int[] slotStates;
  private static int profileCount;
  private static boolean hasProfile;
  private static int unlockedLevels;
  private static int levelCardHeight;
  private static int levelFocus;
  private static int levelSelection;
  private static int levelScroll;
  private static boolean levelArrowsVisible;
  private static int levelCardMargin;
  private static int levelCardWidth;
  private static boolean slotArrowsVisible;
  private static int slotScroll;
  private static int slotFocus;
  private static int slotSelection;
  private static int slotCardHeight;
  private static boolean slotsHidden;
  private static int slotCardWidth;

  private static void drawCarousel(int index)
  {
    int id = sprites[index].id;
    int x = getLayoutX(index);
    int y = getLayoutY(index);
    int width = sprites[index].width;
    int height = sprites[index].height;
    // position is fixed point with 10 fractional bits
    int fraction = computePosition(index) & 0x3ff;
    int current = wrapOrClampIndex(index, computePosition(index) >> 10);
    boolean wraps = sprites[index].tileTable[1] != 0;
    // With a negative position the mask yields the fraction above the floor, so current must be
    // the floor -1 rather than the clamped 0. At -256 the fraction is 768, and card 0 sits a
    // quarter spacing right of center.
    if (!wraps && computePosition(index) < 0)
    {
      current = -1;
    }
    if (getCurrentScreen() == 2144)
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
        // unlockedLevels holds one bit per level slot.
        int bit = 1 << slot;
        boolean unlocked = (bit & unlockedLevels) == bit;
        int centerX = (screenWidth >> 1) + shift;
        // Subtraction binds before the shifts, so this is a quarter of the spare height; 320 minus
        // 200 gives 30.
        int top = screenHeight - levelCardHeight >> 1 >> 1;
        int cardWidth = levelCardWidth;
        int cardLeft = centerX - (cardWidth >> 1);
        int cardHeight = levelCardHeight;
        drawPanel(21, cardLeft, top, cardWidth, cardHeight, true);
        int left = centerX - (levelCardWidth >> 1);
        int innerTop = top + levelCardMargin + (levelCardMargin + getFontHeight(1024));
        drawPanel(30, left + 13, innerTop, cardWidth - 26,
            cardHeight - ((levelCardMargin << 1) + 13 + getFontHeight(1024)), true);
        drawImage((unlocked ? 869 : 879) + slot, centerX, innerTop + levelCardMargin, 17, 0);
        int titleY = innerTop - getFontHeight(1024);
        graphics.setColor(16434666);
        drawString(1024, texts[slot + 94], centerX, titleY, 17);
      }
      levelScroll = -(fraction * spacing >> 10);
      if (levelSelection == levelFocus)
      {
        int shift = (levelFocus - current) * spacing + levelScroll;
        int cursorTop = (screenHeight - levelCardHeight >> 1 >> 1) + getFontHeight(1024) + 76 + 2 * levelCardMargin + 13;
        setCursorPosition((screenWidth >> 1) - (levelCardWidth >> 1) + shift + 26, cursorTop);
        drawCursor(cursorImage, cursorX, cursorY, cursorAnim >> 10);
      }
      if (levelArrowsVisible)
      {
        boolean canGoBack = pageIndex > 0 || cursorAnim > 0;
        boolean canGoForward = pageIndex < pageCount - 1;
        drawScrollArrows(canGoBack, canGoForward);
      }
      slotScroll = -(fraction * spacing >> 10);
      return;
    }
    // Slot cards are drawn both on screen 2160 and while the target screen is 2160.
    if (getCurrentScreen() != 2160 && getTargetScreen() != 2160)
    {
      if (getCurrentScreen() == 2096)
      {
        if (id == 0)
        {
          // The clip keeps buttons scrolled outside the unit's bounds from showing; it is reset to
          // the full screen afterwards.
          setClipArea(x, y, width, height);
          int spacing = getButtonHeight() + (getButtonHeight() >> 2);
          if (profileCount > 1)
          {
            for (int profile = current - 1; profile <= current + 1; profile++)
            {
              int shift = (profile - current) * spacing - (fraction * spacing >> 10);
              if (profile >= 0 && profile < profileCount)
              {
                String label = formatText(texts[45], new StringBuffer().append(profile + 1).toString(), 1);
                int buttonWidth = stringWidth(1024, label) + 42;
                // The highlighted profile is the one nearest the rounded carousel position.
                boolean highlighted = profile == getFrameIndex(0);
                drawButton(screenWidth >> 1, y + (height >> 1) + shift, buttonWidth, highlighted);
                graphics.setColor(16434666);
                int textY = y + (height >> 1) + shift - (getFontHeight(1024) >> 1);
                drawString(1024, label, screenWidth >> 1, textY, 17);
              }
            }
          } else
          if (!hasProfile)
          {
            String label;
            if (hasProfile)
            {
              label = texts[52];
            } else
            {
              label = texts[20];
            }
            int buttonWidth = stringWidth(1024, label) + 42;
            int buttonX = screenWidth >> 1;
            int buttonY = y + (height >> 1);
            boolean highlighted;
            if (id == -1)
            {
              highlighted = selectedUnit == -1;
            } else
            {
              int target = indexOfId(id);
              if (target == -1)
              {
                highlighted = false;
              } else
              {
                highlighted = selectedUnit == target;
              }
            }
            drawButton(buttonX, buttonY, buttonWidth, highlighted);
            graphics.setColor(16434666);
            drawString(1024, label, screenWidth >> 1, y + (height >> 1) - (getFontHeight(1024) >> 1), 17);
          }
          setClipArea(0, 0, screenWidth, screenHeight);
        }
        return;
      }
      drawDefaultCarousel(id, current, fraction, 10, y);
      return;
    }
    if (!slotsHidden)
    {
      int spacing = slotCardWidth + 26;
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
        int top = screenHeight - slotCardHeight >> 1 >> 1;
        int cardLeft = centerX - (slotCardWidth >> 1);
        int cardWidth = slotCardWidth;
        int cardHeight = slotCardHeight;
        boolean used = isSlotUsed(wrapped);
        drawPanel(21, cardLeft, top, cardWidth, cardHeight, true);
        int left = centerX - (slotCardWidth >> 1);
        int innerTop = top + 13 + (13 + getFontHeight(1024));
        int innerHeight = cardHeight - (39 + getFontHeight(1024));
        // The first two slots, when unused, give up a button's height inside the card for the
        // button drawn below.
        if (wrapped < 2 && !used)
        {
          innerHeight -= getButtonHeight();
        }
        drawPanel(30, left + 13, innerTop, slotCardWidth - 26, innerHeight - 13, true);
        int titleY = innerTop - getFontHeight(1024);
        graphics.setColor(16434666);
        int labelIndex = getSlotLabel(wrapped, used);
        // A negative label index means the card has no title.
        if (labelIndex > -1)
        {
          drawString(1024, texts[labelIndex], centerX, titleY, 17);
        }
        if (wrapped < 2 && !used)
        {
          int buttonTop = innerTop + innerHeight;
          String label = texts[83];
          int labelWidth = stringWidth(1024, label);
          drawButton(centerX, buttonTop + (getButtonHeight() >> 1), labelWidth + 21, true);
          drawString(1024, label, centerX, buttonTop + (getButtonHeight() - getFontHeight(1024) >> 1), 17);
        }
      }
      slotScroll = -(fraction * spacing >> 10);
      if (getCurrentScreen() != 2161 && slotSelection == slotFocus)
      {
        int shift = (slotFocus - current) * spacing + slotScroll;
        int cursorTop = (screenHeight - slotCardHeight >> 1 >> 1) + getFontHeight(1024) + 39;
        setCursorPosition((screenWidth >> 1) - (slotCardWidth >> 1) + shift + 26, cursorTop);
        drawCursor(cursorImage, cursorX, cursorY, cursorAnim >> 10);
      }
      // Arrows appear only once the carousel rests exactly on an item.
      if (slotScroll == 0 && slotArrowsVisible)
      {
        boolean canGoBack = pageIndex > 0 || cursorAnim > 0;
        boolean canGoForward = pageIndex < pageCount - 1;
        drawScrollArrows(canGoBack, canGoForward);
      }
      return;
    }
  }

  // Wraps the position for looping carousels, clamps it otherwise
  private static int wrapOrClampIndex(int index, int position)
  {
    boolean wraps = sprites[index].tileTable[1] != 0;
    int count = sprites[index].tileTable[0];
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
    return wrapOrClampIndex(index, sprites[index].tileTable[2] + 512 >> 10);
  }

  private static void resetScale(int id, int unused)
  {
    int index = indexOfId(id);
    if (index != -1)
    {
      // 1536 is 1.5 in fixed point, so a drag across the full screen width moves one and a half
      // items.
      sprites[index].tileTable[7] = 1536;
      sprites[index].tileTable[10] = 1536;
    }
  }

  private static int getIndex(int index)
  {
    // Floor of the target rather than of the animated position, so repeated steps during an
    // animation accumulate.
    return sprites[index].tileTable[2] >> 10;
  }

  // Current carousel position; follows the pointer while dragging, otherwise animates towards the target
  private static int computePosition(int index)
  {
    // tileTable slots used here are 2 target, 3 duration, 4 time the blend is measured from, 5
    // start position, 6 vertical flag, 9 overshoot and 10 drag scale. Positions carry 10
    // fractional bits.
    Unit2 unit = sprites[index];
    if (unit.draggable && autoMove && unit.tileTable[12] == 0)
    {
      int distance;
      if (unit.tileTable[6] != 0)
      {
        // Distance is measured from where the drag started, so dragging towards smaller
        // coordinates raises the position.
        distance = unit.startY - pointerY;
      } else
      {
        distance = unit.startX - pointerX;
      }
      // One screen width of drag moves tileTable[10]/1024 items; at the default 1024 that is
      // exactly one item.
      int position = unit.tileTable[5] + unit.tileTable[10] * distance / screenWidth;
      if (sprites[index].tileTable[1] == 0)
      {
        // Highest in-range position. With count 10 it is 9217, just past item 9 at 9216.
        int max = (sprites[index].tileTable[0] << 10) - 1024 + 1;
        int overshoot = sprites[index].tileTable[9];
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
    if (sprites[index].tileTable[1] == 0)
    {
      int clamped = 0;
      if (value >= 0)
      {
        clamped = value > sprites[index].tileTable[0] - 1 ? sprites[index].tileTable[0] - 1 : value;
      }
      value = clamped;
    }
    // The start must be read before the target is overwritten, since computePosition blends
    // towards the old target. A retarget during an animation then continues from the current
    // position.
    sprites[index].tileTable[5] = computePosition(index);
    sprites[index].tileTable[2] = value << 10;
    sprites[index].tileTable[4] = gameTime;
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
    sprites[index].tileTable[4] -= sprites[index].tileTable[3];
    dispatchSpriteEvent(index, 11, false);
  }

  private static void useShortAnimation(int id, int unused)
  {
    int index = indexOfId(id);
    // Replaces the default duration of 500 set in createUnit.
    sprites[index].tileTable[3] = 300;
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
    unit.state = 1;
    unit.style = 5;
    unit.horizontal = !vertical;
    unit.vertical = vertical;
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
    addSprite(unit, 20, false);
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
          dispatchSpriteEvent(index, 1, true);
        return;

      case 1:
        if (phase == 0)
          decrementIndex(sprites[index].id);
        return;

      case 2:
        if (phase == 0)
          incrementIndex(sprites[index].id);
        return;

      default:
        return;
    }
  }

  private static void flushIfDirty(int index)
  {
    if (sprites[index].alive)
    {
      selectSprite(index);
    }
  }

  private static void setInteractive(boolean enabled)
  {
    if (interactive != enabled)
    {
      interactive = enabled;
      if (enabled && spriteCount > 0)
      {
        refreshLayout();
        // When enabled with nothing selected, unit 0 gets the selection if it is alive.
        if (selectedUnit == -1)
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
    if (!sprites[unitId & 0xf0ffffff].scrolling)
      return value;
    // Scrolling units in the left half of the background shift left by offsetLeft and the rest
    // shift right by offsetRight, spreading them from the center.
    if (value < BG_X + (BG_WIDTH >> 1))
      return value - offsetLeft;
    return value + offsetRight;
  }

  private static int getScreenY(int unitId)
  {
    int value = getSpriteY(unitId);
    if (!sprites[unitId & 0xf0ffffff].scrolling)
      return value;
    if (value < BG_Y + (BG_HEIGHT >> 1))
      return value - offsetUp;
    return value + offsetDown;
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
        || dy < 0 && candY >= y || !sprites[candidate & 0xf0ffffff].alive)
      return best;
    if (best == -1)
      return candidate;
    int current = selectedUnit;
    int currentX = getScreenX(current);
    int currentY = getScreenY(current);
    int currentWidth = sprites[current & 0xf0ffffff].width;
    int currentHeight = sprites[current & 0xf0ffffff].height;
    int candidateX = getScreenX(candidate);
    int candidateY = getScreenY(candidate);
    int candidateWidth = sprites[candidate & 0xf0ffffff].width;
    int candidateHeight = sprites[candidate & 0xf0ffffff].height;
    int bestX = getScreenX(best);
    int bestY = getScreenY(best);
    int bestWidth = sprites[best & 0xf0ffffff].width;
    int bestHeight = sprites[best & 0xf0ffffff].height;
    // Zeroing x and setting widths to 1 leaves only vertical distance to compare.
    if (ignoreHorizontal)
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
    if (!isKeyHeld(dragStartIndex))
    {
      dragStartIndex = 0;
      return;
    }
    // Key repeat. The first repeat fires once more than 400 units of gameTime have passed since
    // animDelay, and later ones every 100. The loop catches up on several intervals missed in one
    // frame, and ammo counts the repeats.
    for (int i = gameTime - animDelay; i > 400 && ammo < 1 || i > 100 && ammo >= 1; i = gameTime - animDelay)
    {
      navigateByKey(dragStartIndex);
      if (ammo < 1)
        animDelay += 400;
      else
        animDelay += 100;
      ammo++;
    }

  }
}
