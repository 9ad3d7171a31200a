import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

/**
 * A game canvas that is also its own frame loop and command listener. All of its state is held in
 * static fields shared by every instance.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static int[] intTable;
    private static int state;
    /**
     * These are the PNG chunk type names for the end marker and image data.
     */
    private static byte[] pngEnd = "IEND".getBytes();
    private static byte[] pngData = "IDAT".getBytes();
    private static short[][] shortTables;
    private static byte[] readBuffer = new byte[173489];
    private static int readLength;
    private static int readOffset;
    private static byte[] pngBuffer = new byte[173489];
    private static int pngLength = 0;
    private static Player player;
    private static int screenWidth;
    private static int screenHeight;
    private static int screenMode;
    private static int requestedState = -1;
    private static int pendingState = -1;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int tickCount;
    private static int currentTime;
    private static int lastTime;
    private static int frameDelta;
    private static boolean repaintNeeded;
    private static int frameCount;
    private static boolean fullRepaint;
    private static int menuIndex;
    private static int menuCount;
    private static short[] shortValues;
    private static int pointerX;
    private static int pointerY;
    private static int pointerEvent;
    private static boolean running;
    private static boolean stopped = false;
    private static boolean dataLoaded;
    private static int[] events = new int[20];
    private static boolean soundOn;
    private static boolean vibrationOn = false;
    private static boolean paused;
    private static boolean hidden;
    private static boolean textChanged;
    private static boolean layoutChanged;
    private static int contentLeft;
    private static int contentRight;
    private static int contentTop;
    private static int contentBottom;
    private static int widgetCount;
    private static Widget[] widgets;
    private static int[] drawOrder;
    private static int hoverWidget;
    private static int pressedWidget;
    private static boolean drawingSuspended;
    private static int touchTarget;
    private static boolean horizontalScroll;
    private static boolean inputBlocked;
    private static int pressX;
    private static int pressY;
    private static boolean pointerDown;
    private static int pendingFocus;
    private static int lastPointerX;
    private static int lastPointerY;
    private static int dragWidget;
    private static boolean pointerMoved;
    private static boolean frameDrawn;
    private static int scrollX;
    private static int scrollY;
    private static int scrollStartX;
    private static int scrollStartY;
    private static int scrollStartTime;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static boolean scrolling;
    private static boolean scrollable;
    private static int scrollMargin;
    private static int scrollDuration;
    private static int scrollAnchorX;
    private static int scrollAnchorY;
    private static int textOffset;
    private static int textOffsetStart;
    private static int textScrollDuration;
    private static int textScrollStart;
    private static int textScrollDistance;
    private static int textVelocity;
    private static int textTimeAccum;
    private static int focusIndex;
    private static int savedFocus;
    private static String text;
    private static short[] lineOffsets = new short[300];
    private static int lineCount;
    private static int lineEntries;
    private static int pageHeight;
    private static int linesPerPage;
    private static int pageCount;
    private static int lastLine;
    private static int topLine;
    private static String title;
    private static int pageTotal;
    private static boolean highlightDisabled;
    private static boolean arrowsSuppressed;

    private static void setWidgetPressed(int id, boolean pressed) {
        int index;
        if ((index = findWidget(id)) != -1) {
            widgets[index].pressed = pressed;
            if (pressed) {
                widgets[index].touchX = pointerX;
                widgets[index].touchY = pointerY;
            }
            if (widgets[index].type == 1) {
                Widget widget = widgets[index];
                if (pressed) {
                    if (!pointerMoved) {
                        widget.state[12] = 1;
                    }
                    // the value is read while the widget is not marked as pressed
                    widget.pressed = false;
                    widget.state[5] = sliderValue(index);
                    widget.pressed = true;
                    return;
                }
                if (pendingFocus != 0) {
                    setFocus(pendingFocus, true);
                    pendingFocus = 0;
                }
                // A press made without prior movement sets state[12], and the release then skips
                // activateWidget. Only presses that leave state[12] at 0 activate.
                boolean tapped = widget.state[12] != 0;
                widget.state[12] = 0;
                if (!tapped) {
                    activateWidget(index);
                }
            }
        }
    }

    private static void handlePointerRelease() {
        if (!pointerDown) {
            return;
        }
        // pointerDown is cleared before the inputBlocked check, so a blocked release still ends
        // the press.
        pointerDown = false;
        if (inputBlocked) {
            return;
        }
        if (scrolling) {
            scrolling = false;
        }
        int target = widgetAt(pointerX, pointerY);
        if (dragWidget == -1) {
            // Releasing away from the pressed widget sends event 3 to every widget with status 2
            // and clears the pressed widget. Releasing on it sends event 1 instead.
            if (pressedWidget != target) {
                if (pressedWidget != -1 && widgets[pressedWidget].status == 2) {
                    fireWidgetEvent(pressedWidget, 3, false);
                }
                for (int i = 0; i < widgetCount; i++) {
                    if (widgets[i].status == 2) {
                        fireWidgetEvent(i, 3, false);
                    }
                }
                setPressedWidget(-1);
            } else {
                fireWidgetEvent(target, 1, false);
            }
        } else {
            cancelDrag();
        }
        hoverWidget = -1;
        pointerMoved = false;
    }

    private static void cancelDrag() {
        if (dragWidget != -1) {
            // Event 9 goes to the widget being dragged, which got event 10 when the drag began.
            fireWidgetEvent(dragWidget, 9, false);
            dragWidget = -1;
        }
        pointerMoved = false;
    }

    private static void handlePointerMove() {
        // pointerDown is kept in step with isKeyHeld(57). When they disagree, a release or press
        // is handled first, before the move.
        if (pointerDown && !isKeyHeld(57)) {
            handlePointerRelease();
        }
        if (!pointerDown && isKeyHeld(57)) {
            handlePointerPress();
        }
        if (inputBlocked) {
            return;
        }
        int px = pointerX;
        int py = pointerY;
        int prevX = lastPointerX;
        int prevY = lastPointerY;
        int target = widgetAt(px, py);
        int prevHover = hoverWidget;
        int dx = px - pressX;
        int dy = py - pressY;
        // Only horizontal movement past 10 pixels marks pointerMoved. Vertical movement alone does
        // not.
        if (pointerDown && (dx < -10 || dx > 10)) {
            pointerMoved = true;
        }
        if (pointerDown && dragWidget == -1) {
            boolean movedX = dx < -10 || dx > 10;
            boolean movedY = dy < -10 || dy > 10;
            if (movedX || movedY) {
                if (target != -1 && (movedX && widgets[target].draggableX || movedY && widgets[target].draggableY) && !scrolling) {
                    // A drag starts only on the widget that received the press, not on one the
                    // pointer has since moved onto.
                    if (target == pressedWidget) {
                        dragWidget = target;
                        fireWidgetEvent(target, 10, false);
                    }
                } else if (scrollable) {
                    // scroll only when the content does not fit in the view
                    boolean overflow = contentTop + scrollY < viewY || contentBottom + scrollY >= viewY + viewHeight
                            || contentLeft + scrollX < viewX || contentRight + scrollX >= viewX + viewWidth;
                    if (overflow && !scrolling) {
                        scrolling = true;
                        scrollAnchorX = pointerX;
                        scrollAnchorY = pointerY;
                        setDragTarget(-1);
                    }
                }
            }
        }
        if (pressedWidget != -1) {
            Widget widget = widgets[pressedWidget];
            int velocityX = 0;
            if (frameDelta != 0) {
                // Pixels per second from the movement since the last move and the frame time in
                // milliseconds: 5 px over 50 ms gives 100. It is left at 0 when frameDelta is 0 to
                // avoid dividing by zero.
                velocityX = 1000 * (px - prevX) / frameDelta;
            }
            widget.velocityX = velocityX;
            Widget pressed = widgets[pressedWidget];
            int velocityY = 0;
            if (frameDelta != 0) {
                velocityY = 1000 * (py - prevY) / frameDelta;
            }
            pressed.velocityY = velocityY;
        }
        // Hover changes are tracked only while neither scrolling nor dragging.
        if (!scrolling && dragWidget == -1 && target != prevHover && touchTarget != -1) {
            if (pointerDown) {
                setPressedWidget(target);
                if (pressedWidget != -1 && widgets[pressedWidget].status != 3) {
                    fireWidgetEvent(pressedWidget, 3, false);
                }
                if (widgetAt(pointerX, pointerY) == target) {
                    fireWidgetEvent(target, 2, false);
                }
            } else if (prevHover == pressedWidget && pointerDown) {
                fireWidgetEvent(prevHover, 3, false);
            }
        }
        lastPointerX = px;
        lastPointerY = py;
        hoverWidget = target;
    }

    private static void drawWidgets() {
        // This is set even while drawing is suspended, so the frame counts as drawn either way.
        frameDrawn = true;
        if (drawingSuspended) {
            return;
        }
        int savedClipX = clipX;
        int savedClipY = clipY;
        int savedClipWidth = clipWidth;
        int savedClipHeight = clipHeight;
        // 0: clip untouched, 1: clipped to the view, 2: whole screen
        int clipMode = 0;
        for (int i = 0; i < widgetCount; i++) {
            int index = drawOrder[i];
            int kind = widgets[index].kind;
            int x = widgetScreenX(index);
            int y = widgetScreenY(index);
            int width = widgets[index].width;
            int height = widgets[index].height;
            if (widgets[index].visible) {
                if (!widgets[index].unclipped) {
                    // The clip is changed only when a widget needs a different mode from the
                    // previous one, and it is restored at the end only if it was changed.
                    if (clipMode != 1) {
                        clipMode = 1;
                        setClipRect(viewX, viewY, viewWidth, viewHeight);
                    }
                } else if (clipMode != 2) {
                    clipMode = 2;
                    setClipRect(0, 0, screenWidth, screenHeight);
                }
                switch (widgets[index].type) {
                    case 0:
                        {
                            int age = currentTime - widgets[index].statusTime;
                            // Arrows show as lit only within 200 ms of the pressed widget's
                            // statusTime.
                            boolean lit = pressedWidget == index && age < 200;
                            if (currentScreen() == 2144) {
                                if (kind == 1) {
                                    a_drawArrow(lit && !highlightDisabled, x + (width >> 2), y + (height >> 1), 6, 0);
                                    break;
                                }
                                if (kind == 2) {
                                    a_drawArrow(lit && !highlightDisabled, x + width - (width >> 2), y + (height >> 1), 10, 2);
                                }
                                break;
                            }
                            if (currentScreen() != 2160 && previousScreen() != 2160) {
                                if (currentScreen() == 2096) {
                                    if (kind == 1) {
                                        a_drawArrow(lit, x + width / 2, y + height / 2, 3, 0);
                                    } else if (kind == 2) {
                                        a_drawArrow(lit, x + width / 2, y + height / 2, 3, 2);
                                    }
                                    if (pageTotal > 1) {
                                        if (kind == 3 && currentPage(0) > 0) {
                                            a_drawArrow(lit, x + width / 2, y + height, 33, 1);
                                            break;
                                        }
                                        if (kind == 4 && currentPage(0) < pageTotal - 1) {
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
                            if (!arrowsSuppressed && currentScreen() != 2161) {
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
                        drawWidgetContent(index);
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
        return interpolate(scrollStartX, scrollX, currentTime - scrollStartTime, scrollDuration);
    }

    private static int currentScrollY() {
        return interpolate(scrollStartY, scrollY, currentTime - scrollStartTime, scrollDuration);
    }

    private static int clampScrollX(int offset) {
        if (!horizontalScroll) {
            // Without horizontal scrolling the requested offset is ignored and the current one is
            // kept.
            return scrollX;
        }
        int contentWidth = contentRight - contentLeft + 2 * scrollMargin;
        boolean gapLeft = contentLeft - scrollMargin + offset > viewX;
        boolean gapRight = contentRight + scrollMargin + offset < viewX + viewWidth;
        if (contentWidth < viewWidth) {
            if (gapLeft && !gapRight) {
                offset = viewX + viewWidth - scrollMargin - contentRight - 1;
            }
            // This condition reduces to !gapLeft. When content narrower than the view leaves no
            // gap on the left, it is pinned one pixel inside the left margin. With gaps on both
            // sides the offset stays as given.
            if (!gapLeft && gapRight || !gapLeft) {
                offset = viewX + scrollMargin - contentLeft + 1;
            }
        } else {
            // Example for wider content: contentLeft 0, contentRight 300, margin 10, and a view
            // starting at 0 with width 240. Offset 20 leaves a gap on the left (-10+20 > 0) but
            // not on the right, so the offset becomes 10 and the left margin meets the view edge.
            if (gapLeft && !gapRight) {
                offset = viewX + scrollMargin - contentLeft;
            }
            if (!gapLeft && gapRight) {
                offset = viewX + viewWidth - scrollMargin - contentRight;
            }
        }
        return offset;
    }

    private static int clampScrollY(int offset) {
        int contentHeight = contentBottom - contentTop + 2 * scrollMargin;
        boolean gapTop = contentTop - scrollMargin + offset > viewY;
        boolean gapBottom = contentBottom + scrollMargin + offset < viewY + viewHeight;
        if (contentHeight < viewHeight) {
            if (gapTop && !gapBottom) {
                offset = viewY + viewHeight - scrollMargin - contentBottom - 1;
            }
            if (!gapTop && gapBottom || !gapTop) {
                offset = viewY + scrollMargin - contentTop + 1;
            }
        } else {
            if (gapTop && !gapBottom) {
                offset = viewY + scrollMargin - contentTop;
            }
            if (!gapTop && gapBottom) {
                offset = viewY + viewHeight - scrollMargin - contentBottom;
            }
        }
        return offset;
    }

    private static void scrollIntoView(int index) {
        int x = widgetX(index) + scrollX;
        int y = widgetY(index) + scrollY;
        int width = widgets[index].width;
        int height = widgets[index].height;
        int shiftX = 0;
        int shiftY = 0;
        if (x + width + scrollMargin > viewX + viewWidth) {
            shiftX = viewX + viewWidth - x - width - scrollMargin;
        }
        if (y + height + scrollMargin > viewY + viewHeight) {
            shiftY = viewY + viewHeight - y - height - scrollMargin;
        }
        // The left and top checks run after the right and bottom ones, so for a widget larger than
        // the view its top-left corner wins.
        if (x - scrollMargin < viewX) {
            shiftX = viewX - x + scrollMargin;
        }
        if (y - scrollMargin < viewY) {
            shiftY = viewY - y + scrollMargin;
        }
        int targetX = clampScrollX(scrollX + shiftX);
        int targetY = clampScrollY(scrollY + shiftY);
        if (targetX != scrollX || targetY != scrollY) {
            scrollDuration = 400;
            // The start positions must be read before scrollX and scrollY are overwritten, so a
            // new scroll starts from where a running one is currently drawn.
            scrollStartX = currentScrollX();
            scrollStartY = currentScrollY();
            scrollX = targetX;
            scrollY = targetY;
            scrollStartTime = currentTime;
        }
    }

    private static boolean isTextAnimating() {
        boolean animating = false;
        // True while the scroll's end time is still ahead of currentTime.
        if (textScrollStart + textScrollDuration > currentTime) {
            animating = true;
        }
        return animating;
    }

    private static void startTextScroll(int duration, int distance) {
        textOffsetStart = textOffset;
        textScrollStart = currentTime;
        textScrollDistance = distance;
        textScrollDuration = duration;
        textVelocity = 0;
    }

    private static void addTextVelocity(int amount) {
        textVelocity += amount;
        // Zeroing the distance keeps the non-inertia branch of updateTextScroll from adding an old
        // distance.
        textScrollDistance = 0;
    }

    private static void clampTextOffset() {
        if (textOffset < 0) {
            textOffset = 0;
            return;
        }
        // textOffset is in 1/1024 units of a line offset (shifted by 10 bits) and is limited to
        // the range from 0 to the start of the last line.
        if (lineCount > 0 && textOffset > lineOffsets[lineCount - 1] << 10) {
            textOffset = lineOffsets[lineCount - 1] << 10;
        }
    }

    private static void updateTextScroll() {
        if (text == null) {
            return;
        }
        if (textScrollStart + textScrollDuration > currentTime && textScrollDuration != 0) {
            // eased movement: slow at both ends, fastest in the middle
            int elapsed;
            int fromMiddle;
            // Worked example with duration 400: at elapsed 100, fromMiddle is -100, curve is
            // 100*100/200 = 50, eased becomes -(200-50) = -150 and progress 50, so a quarter of
            // the time covers an eighth of the distance. At 200 progress is 200, and at 300 it is
            // 350.
            int distance = (fromMiddle = (elapsed = currentTime - textScrollStart) - (textScrollDuration >> 1)) < 0 ? -fromMiddle : fromMiddle;
            int remaining;
            int curve = (remaining = (textScrollDuration >> 1) - distance) * remaining / (textScrollDuration >> 1);
            int eased = (textScrollDuration >> 1) - curve;
            if (fromMiddle < 0) {
                eased = -eased;
            }
            int progress = eased + (textScrollDuration >> 1);
            textOffset = textOffsetStart + progress * textScrollDistance / textScrollDuration;
            return;
        }
        if (textVelocity != 0) {
            textTimeAccum += frameDelta;
            // inertia applied in 10 ms steps with friction
            while (textTimeAccum > 10) {
                // The start is kept equal to the offset so that, once velocity reaches zero, the
                // else branch below holds this position, since addTextVelocity zeroed the
                // distance.
                textOffsetStart = textOffset += textVelocity;
                // Friction multiplies by 920/1024, about 0.9 per 10 ms step, so a velocity of 100
                // becomes 89. Any magnitude under 10 is snapped to zero so the motion ends.
                if ((textVelocity = textVelocity * 920 >> 10) > -10 && textVelocity < 10) {
                    textVelocity = 0;
                }
                clampTextOffset();
                textTimeAccum -= 10;
            }
        } else {
            textOffset = textOffsetStart + textScrollDistance;
        }
        clampTextOffset();
        for (int i = 0; i < lineCount; i++) {
            // This reads the entry after each line, so lineOffsets must hold a value at index
            // lineCount. If no line matches, topLine keeps its previous value.
            if (lineOffsets[i] <= textOffset >> 10 && lineOffsets[i + 1] > textOffset >> 10) {
                topLine = i;
                return;
            }
        }
    }

    private static void setFocus(int index, boolean remember) {
        if (remember) {
            savedFocus = index;
        }
        focusIndex = index;
    }

    private static void layoutText(int font, String content, int width, int height, boolean flag) {
        wrapText(-1, font, content, width - 2, height, flag, true);
        // At least one line per page is kept even when the font is taller than the area.
        if ((linesPerPage = height / lineHeight(font)) < 1) {
            linesPerPage = 1;
        }
        pageCount = 1;
        for (int i = 1; i < lineEntries; i++) {
            // topLine is reused here as the first line of the current page, and it is left at the
            // start of the last page.
            if (lineOffsets[i] - lineOffsets[topLine] >= pageHeight) {
                topLine = i - 1;
                pageCount++;
            }
        }
        lastLine = lineCount - 1;
    }
}
