import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

/**
 * A game canvas that is also its own frame loop and command listener. All of its state is held in
 * static fields shared by every instance.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {

    // ---- NEW FIELDS (not in GameScreen.java) ----
    private static int linesPerPage;
    // The 2144 arrows are never drawn lit (nothing sets it yet).
    private static boolean highlightDisabled;

    private static void setWidgetPressed(int id, boolean pressed) {
        int index;
        if ((index = indexOfId(id)) != -1) {
            entities[index].mode = pressed;
            if (pressed) {
                entities[index].touchX = pointerX;
                entities[index].touchY = pointerY;
            }
            if (entities[index].type == 1) {
                Unit2 widget = entities[index];
                if (pressed) {
                    if (!menuOpen) {
                        widget.tileTable[12] = 1;
                    }
                    // the value is read while the widget is not marked as pressed
                    widget.mode = false;
                    widget.tileTable[5] = computePosition(index);
                    widget.mode = true;
                    return;
                }
                if (scrollX != 0) {
                    setFocus(scrollX, true);
                    scrollX = 0;
                }
                // A press made without prior movement sets tileTable[12], and the release then skips
                // stepPhysicsEntry. Only presses that leave tileTable[12] at 0 activate.
                boolean tapped = widget.tileTable[12] != 0;
                widget.tileTable[12] = 0;
                if (!tapped) {
                    stepPhysicsEntry(index);
                }
            }
        }
    }

    private static void handlePointerRelease() {
        if (!scrolling) {
            return;
        }
        // scrolling is cleared before the hintsEnabled check, so a blocked release still ends
        // the press.
        scrolling = false;
        if (hintsEnabled) {
            return;
        }
        if (confirmOpen) {
            confirmOpen = false;
        }
        int target = findSpriteAt(pointerX, pointerY);
        if (scrollSpeed == -1) {
            // Releasing away from the pressed widget sends event 3 to every widget with status 2
            // and clears the pressed widget. Releasing on it sends event 1 instead.
            if (activeEntity != target) {
                if (activeEntity != -1 && entities[activeEntity].action == 2) {
                    spawnFinish2(activeEntity, 3, false);
                }
                for (int i = 0; i < targetCount; i++) {
                    if (entities[i].action == 2) {
                        spawnFinish2(i, 3, false);
                    }
                }
                selectSprite(-1);
            } else {
                spawnFinish2(target, 1, false);
            }
        } else {
            cancelDrag();
        }
        entityCount = -1;
        menuOpen = false;
    }

    private static void cancelDrag() {
        if (scrollSpeed != -1) {
            // Event 9 goes to the widget being dragged, which got event 10 when the drag began.
            spawnFinish2(scrollSpeed, 9, false);
            scrollSpeed = -1;
        }
        menuOpen = false;
    }

    private static void handlePointerMove() {
        // scrolling is kept in step with isKeyHeld(57). When they disagree, a release or press
        // is handled first, before the move.
        if (scrolling && !isKeyHeld(57)) {
            handlePointerRelease();
        }
        if (!scrolling && isKeyHeld(57)) {
            startDrag();
        }
        if (hintsEnabled) {
            return;
        }
        int px = pointerX;
        int py = pointerY;
        int prevX = scrollTargetX;
        int prevY = scrollTargetY;
        int target = findSpriteAt(px, py);
        int prevHover = entityCount;
        int dx = px - tutorialStep;
        int dy = py - tutorialTimer;
        // Only horizontal movement past 10 pixels marks menuOpen. Vertical movement alone does
        // not.
        if (scrolling && (dx < -10 || dx > 10)) {
            menuOpen = true;
        }
        if (scrolling && scrollSpeed == -1) {
            boolean movedX = dx < -10 || dx > 10;
            boolean movedY = dy < -10 || dy > 10;
            if (movedX || movedY) {
                if (target != -1 && (movedX && entities[target].selectable || movedY && entities[target].clickable) && !confirmOpen) {
                    // A drag starts only on the widget that received the press, not on one the
                    // pointer has since moved onto.
                    if (target == activeEntity) {
                        scrollSpeed = target;
                        spawnFinish2(target, 10, false);
                    }
                } else if (confirmResult) {
                    // scroll only when the content does not fit in the view
                    boolean overflow = targetIndex + menuTop < menuHeight || targetTimer + menuTop >= menuHeight + menuResult
                            || targetX + menuCount < menuWidth || targetY + menuCount >= menuWidth + menuTimer;
                    if (overflow && !confirmOpen) {
                        confirmOpen = true;
                        lives = pointerX;
                        moves = pointerY;
                        selectById(-1);
                    }
                }
            }
        }
        if (activeEntity != -1) {
            Unit2 widget = entities[activeEntity];
            int velocityX = 0;
            if (delayTicks != 0) {
                // Pixels per second from the movement since the last move and the frame time in
                // milliseconds: 5 px over 50 ms gives 100. It is left at 0 when delayTicks is 0 to
                // avoid dividing by zero.
                velocityX = 1000 * (px - prevX) / delayTicks;
            }
            widget.velocityX = velocityX;
            Unit2 pressed = entities[activeEntity];
            int velocityY = 0;
            if (delayTicks != 0) {
                velocityY = 1000 * (py - prevY) / delayTicks;
            }
            pressed.velocityY = velocityY;
        }
        // Hover changes are tracked only while neither scrolling nor dragging.
        if (!confirmOpen && scrollSpeed == -1 && target != prevHover && shieldTimer != -1) {
            if (scrolling) {
                selectSprite(target);
                if (activeEntity != -1 && entities[activeEntity].action != 3) {
                    spawnFinish2(activeEntity, 3, false);
                }
                if (findSpriteAt(pointerX, pointerY) == target) {
                    spawnFinish2(target, 2, false);
                }
            } else if (prevHover == activeEntity && scrolling) {
                spawnFinish2(prevHover, 3, false);
            }
        }
        scrollTargetX = px;
        scrollTargetY = py;
        entityCount = target;
    }

    private static void drawWidgets() {
        // This is set even while drawing is suspended, so the frame counts as drawn either way.
        menuChanged = true;
        if (shieldActive) {
            return;
        }
        int savedClipX = clipX;
        int savedClipY = clipY;
        int savedClipWidth = clipWidth;
        int savedClipHeight = clipHeight;
        // 0: clip untouched, 1: clipped to the view, 2: whole screen
        int clipMode = 0;
        for (int i = 0; i < targetCount; i++) {
            int index = entityOrder[i];
            int kind = entities[index].id;
            int x = getScreenX2(index);
            int y = getPathCost(index);
            int width = entities[index].width;
            int height = entities[index].height;
            if (entities[index].visible) {
                if (!entities[index].counter) {
                    // The clip is changed only when a widget needs a different mode from the
                    // previous one, and it is restored at the end only if it was changed.
                    if (clipMode != 1) {
                        clipMode = 1;
                        setClipRect(menuWidth, menuHeight, menuTimer, menuResult);
                    }
                } else if (clipMode != 2) {
                    clipMode = 2;
                    setClipRect(0, 0, screenWidth, screenHeight);
                }
                switch (entities[index].type) {
                    case 0:
                        {
                            int age = gameTime - entities[index].actionTime;
                            // Arrows show as lit only within 200 ms of the pressed widget's
                            // actionTime.
                            boolean lit = activeEntity == index && age < 200;
                            if (getLevelState() == 2144) {
                                if (kind == 1) {
                                    a_drawArrow(lit && !highlightDisabled, x + (width >> 2), y + (height >> 1), 6, 0);
                                    break;
                                }
                                if (kind == 2) {
                                    a_drawArrow(lit && !highlightDisabled, x + width - (width >> 2), y + (height >> 1), 10, 2);
                                }
                                break;
                            }
                            if (getLevelState() != 2160 && getPreviousState() != 2160) {
                                if (getLevelState() == 2096) {
                                    if (kind == 1) {
                                        a_drawArrow(lit, x + width / 2, y + height / 2, 3, 0);
                                    } else if (kind == 2) {
                                        a_drawArrow(lit, x + width / 2, y + height / 2, 3, 2);
                                    }
                                    if (blockWeight > 1) {
                                        if (kind == 3 && getFrameIndex(0) > 0) {
                                            a_drawArrow(lit, x + width / 2, y + height, 33, 1);
                                            break;
                                        }
                                        if (kind == 4 && getFrameIndex(0) < blockWeight - 1) {
                                            a_drawArrow(lit, x + width / 2, y, 17, 3);
                                        }
                                    }
                                    break;
                                }
                                if (kind != 10 && kind != 12) {
                                    if (kind != 11 && kind != 13) {
                                        break;
                                    }
                                    a_drawArrow(lit, x + width / 2, y + height / 2, 3, 2);
                                    break;
                                }
                                a_drawArrow(lit, x + width / 2, y + height / 2, 3, 0);
                                break;
                            }
                            if (!touchActive && getLevelState() != 2161) {
                                if (kind == 1) {
                                    a_drawArrow(lit, x + width / 2, y + height / 2, 3, 0);
                                } else if (kind == 2) {
                                    a_drawArrow(lit, x + width / 2, y + height / 2, 3, 2);
                                }
                            }
                            if (kind == 3) {
                                drawPageIndicator();
                            }
                            break;
                        }
                    case 1:
                        drawCarousel(index);
                        break;
                    default:
                        break;
                }
            }
        }
        if (clipMode != 0) {
            setClipRect(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
        }
    }

    private static int currentScrollX() {
        return interpolate(menuX, menuCount, gameTime - menuIndex, highScore);
    }

    private static int currentScrollY() {
        return interpolate(menuY, menuTop, gameTime - menuIndex, highScore);
    }

    private static int clampScrollX(int offset) {
        if (!soundEnabled) {
            // Without horizontal scrolling the requested offset is ignored and the current one is
            // kept.
            return menuCount;
        }
        int contentWidth = targetY - targetX + 2 * score;
        boolean gapLeft = targetX - score + offset > menuWidth;
        boolean gapRight = targetY + score + offset < menuWidth + menuTimer;
        if (contentWidth < menuTimer) {
            if (gapLeft && !gapRight) {
                offset = menuWidth + menuTimer - score - targetY - 1;
            }
            // This condition reduces to !gapLeft. When content narrower than the view leaves no
            // gap on the left, it is pinned one pixel inside the left margin. With gaps on both
            // sides the offset stays as given.
            if (!gapLeft && gapRight || !gapLeft) {
                offset = menuWidth + score - targetX + 1;
            }
        } else {
            // Example for wider content: targetX 0, targetY 300, margin 10, and a view
            // starting at 0 with width 240. Offset 20 leaves a gap on the left (-10+20 > 0) but
            // not on the right, so the offset becomes 10 and the left margin meets the view edge.
            if (gapLeft && !gapRight) {
                offset = menuWidth + score - targetX;
            }
            if (!gapLeft && gapRight) {
                offset = menuWidth + menuTimer - score - targetY;
            }
        }
        return offset;
    }

    private static int clampScrollY(int offset) {
        int contentHeight = targetTimer - targetIndex + 2 * score;
        boolean gapTop = targetIndex - score + offset > menuHeight;
        boolean gapBottom = targetTimer + score + offset < menuHeight + menuResult;
        if (contentHeight < menuResult) {
            if (gapTop && !gapBottom) {
                offset = menuHeight + menuResult - score - targetTimer - 1;
            }
            if (!gapTop && gapBottom || !gapTop) {
                offset = menuHeight + score - targetIndex + 1;
            }
        } else {
            if (gapTop && !gapBottom) {
                offset = menuHeight + score - targetIndex;
            }
            if (!gapTop && gapBottom) {
                offset = menuHeight + menuResult - score - targetTimer;
            }
        }
        return offset;
    }

    private static void scrollIntoView(int index) {
        int x = getSpriteX(index) + menuCount;
        int y = getSpriteY(index) + menuTop;
        int width = entities[index].width;
        int height = entities[index].height;
        int shiftX = 0;
        int shiftY = 0;
        if (x + width + score > menuWidth + menuTimer) {
            shiftX = menuWidth + menuTimer - x - width - score;
        }
        if (y + height + score > menuHeight + menuResult) {
            shiftY = menuHeight + menuResult - y - height - score;
        }
        // The left and top checks run after the right and bottom ones, so for a widget larger than
        // the view its top-left corner wins.
        if (x - score < menuWidth) {
            shiftX = menuWidth - x + score;
        }
        if (y - score < menuHeight) {
            shiftY = menuHeight - y + score;
        }
        int targetX = clampScrollX(menuCount + shiftX);
        int targetY = clampScrollY(menuTop + shiftY);
        if (targetX != menuCount || targetY != menuTop) {
            highScore = 400;
            // The start positions must be read before menuCount and menuTop are overwritten, so a
            // new scroll starts from where a running one is currently drawn.
            menuX = currentScrollX();
            menuY = currentScrollY();
            menuCount = targetX;
            menuTop = targetY;
            menuIndex = gameTime;
        }
    }

    private static boolean isTextAnimating() {
        boolean animating = false;
        // True while the scroll's end time is still ahead of gameTime.
        if (stars + timeLimit > gameTime) {
            animating = true;
        }
        return animating;
    }

    private static void startTextScroll(int duration, int distance) {
        timeLeft = movesLeft;
        stars = gameTime;
        starCount = distance;
        timeLimit = duration;
        bonusPoints = 0;
    }

    private static void addTextVelocity(int amount) {
        bonusPoints += amount;
        // Zeroing the distance keeps the non-inertia branch of updateTextScroll from adding an old
        // distance.
        starCount = 0;
    }

    private static void clampTextOffset() {
        if (movesLeft < 0) {
            movesLeft = 0;
            return;
        }
        // movesLeft is in 1/1024 units of a line offset (shifted by 10 bits) and is limited to
        // the range from 0 to the start of the last line.
        if (pageCount > 0 && movesLeft > glyphWidths[pageCount - 1] << 10) {
            movesLeft = glyphWidths[pageCount - 1] << 10;
        }
    }

    private static void updateTextScroll() {
        if (levelName == null) {
            return;
        }
        if (stars + timeLimit > gameTime && timeLimit != 0) {
            // eased movement: slow at both ends, fastest in the middle
            int elapsed;
            int fromMiddle;
            // Worked example with duration 400: at elapsed 100, fromMiddle is -100, curve is
            // 100*100/200 = 50, eased becomes -(200-50) = -150 and progress 50, so a quarter of
            // the time covers an eighth of the distance. At 200 progress is 200, and at 300 it is
            // 350.
            int distance = (fromMiddle = (elapsed = gameTime - stars) - (timeLimit >> 1)) < 0 ? -fromMiddle : fromMiddle;
            int remaining;
            int curve = (remaining = (timeLimit >> 1) - distance) * remaining / (timeLimit >> 1);
            int eased = (timeLimit >> 1) - curve;
            if (fromMiddle < 0) {
                eased = -eased;
            }
            int progress = eased + (timeLimit >> 1);
            movesLeft = timeLeft + progress * starCount / timeLimit;
            return;
        }
        if (bonusPoints != 0) {
            scoreMultiplier += delayTicks;
            // inertia applied in 10 ms steps with friction
            while (scoreMultiplier > 10) {
                // The start is kept equal to the offset so that, once velocity reaches zero, the
                // else branch below holds this position, since addTextVelocity zeroed the
                // distance.
                timeLeft = movesLeft += bonusPoints;
                // Friction multiplies by 920/1024, about 0.9 per 10 ms step, so a velocity of 100
                // becomes 89. Any magnitude under 10 is snapped to zero so the motion ends.
                if ((bonusPoints = bonusPoints * 920 >> 10) > -10 && bonusPoints < 10) {
                    bonusPoints = 0;
                }
                clampTextOffset();
                scoreMultiplier -= 10;
            }
        } else {
            movesLeft = timeLeft + starCount;
        }
        clampTextOffset();
        for (int i = 0; i < pageCount; i++) {
            // This reads the entry after each line, so glyphWidths must hold a value at index
            // pageCount. If no line matches, pageIndex2 keeps its previous value.
            if (glyphWidths[i] <= movesLeft >> 10 && glyphWidths[i + 1] > movesLeft >> 10) {
                pageIndex2 = i;
                return;
            }
        }
    }

    private static void setFocus(int index, boolean remember) {
        if (remember) {
            levelIndex = index;
        }
        targetScore = index;
    }

    private static void layoutText(int font, String content, int width, int height, boolean flag) {
        startLayout(-1, font, content, width - 2, height, flag, true);
        // At least one line per page is kept even when the font is taller than the area.
        if ((linesPerPage = height / getCellState(font)) < 1) {
            linesPerPage = 1;
        }
        verticalAlignMode = 1;
        for (int i = 1; i < beatIndex; i++) {
            // pageIndex2 is reused here as the first line of the current page, and it is left at the
            // start of the last page.
            if (glyphWidths[i] - glyphWidths[pageIndex2] >= bonusMax) {
                pageIndex2 = i - 1;
                verticalAlignMode++;
            }
        }
        lastPage = pageCount - 1;
    }

    // Draws arrow frame 6, or 7 while lit, with the given anchor; transform 0 points left, 1 up,
    // 2 right and 3 down.
    private static void a_drawArrow(boolean lit, int x, int y, int anchor, int transform) {
        drawFrame(6 + (lit ? 1 : 0), x, y, anchor, transform);
    }

    // Draws one dot per option of the 2160 carousel in the strip under the inner panel of the
    // centred card; the dot of the option the carousel rests on is lit.
    private static void drawPageIndicator() {
        int index = indexOfId(0);
        if (index == -1 || entities[index].tileTable == null || touchActive) {
            return;
        }
        int count = entities[index].tileTable[0];
        int current = getFrameIndex(0);
        int y = (screenHeight - keyTimer >> 1 >> 1) + keyTimer - 13;
        int left = (screenWidth >> 1) - ((count - 1) * 12 >> 1);
        for (int i = 0; i < count; i++) {
            graphics.setColor(i == current ? 16434666 : 8421504);
            graphics.fillArc(left + i * 12 - 3, y - 3, 7, 7, 0, 360);
        }
    }
}
