import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Game canvas: entity rendering, entity updates and sprite helpers.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {

    // ---- NEW FIELDS (not in GameScreen.java) ----
    // Items picked up by the collect effect outside the quest map.
    private static int collectedCount;

    // Points of the last move, shown by a floating score entry.
    private static int lastPoints;

    private static boolean hidden;

    // Board origin y (boardX2 is the x).
    private static int boardY2;

    // Frame bases set by initSpriteFrames: 620 pieces, 632 exit.
    private static int itemSpriteBase;

    private static int exitSpriteBase;

    /**
     * Renders one entity entry of entityTable, shifted by the given offset.
     */
    private static void drawEntity(int index, int offsetX, int offsetY) {
        int x = entityTable[index + 3] + offsetX;
        int y = entityTable[index + 4] + offsetY;
        int type;
        if ((type = entityTable[index] & 0xFF) == 1) {
            int image;
            if ((image = entityTable[index + 5]) != -1) {
                int tiles;
                // A tile count of 0 means a single frame drawn with the entry's transform.
                if ((tiles = entityTable[index + 6]) == 0) {
                    drawFrame(image, x, y, 0x14, entityTable[index + 7]);
                    return;
                }
                int w = imageWidth(image);
                int h = imageHeight(image);
                // Tile count is packed as [columns << 16 | rows]
                int columns = tiles >> 16;
                short rows = (short) tiles;
                int transform = entityTable[index + 7];
                int startY = y;
                for (int row = 0; row < rows; row++) {
                    int startX = x;
                    for (int col = 0; col < columns; col++) {
                        drawFrame(image, startX, startY, 0x14, transform);
                        startX += w;
                    }
                    startY += h;
                }
                return;
            }
            return;
        }
        if (type == 4) { // Rect
            // Width and height are packed as [width << 16 | height]. Any fill value except -1
            // gives a filled rectangle; -1 gives an outline.
            int width = entityTable[index + 5] >> 16;
            short height = (short) entityTable[index + 5];
            int color = entityTable[index + 6];
            int fill = entityTable[index + 7];
            graphics.setColor(color);
            if (fill != -1) {
                graphics.fillRect(x, y, width, height);
                return;
            }
            graphics.drawRect(x, y, width, height);
        } else {
            if (type == 2) { // Widget
                drawElement(2000, entityTable[index + 5], x, y, -1, -1);
                return;
            }
            if (type == 3) { // Animated effect
                int kind = entityTable[index] >> 8;
                int time = entityTable[index + 3];
                int duration = entityTable[index + 4];
                int param0 = entityTable[index + 7];
                int param1 = entityTable[index + 8];
                int param2 = entityTable[index + 9];
                int param3 = entityTable[index + 10];
                int param4 = entityTable[index + 11];
                int icon = -1;
                // Default position is the centre of a grid cell: 8 columns of 28x27 pixels.
                // Example: param0 10 is column 2, row 1, giving baseX+70, baseY+40.
                int drawX = boardX2 + param0 % 8 * 28 + 14;
                int drawY = boardY2 + param0 / 8 * 27 + 13;
                int anchor = 3;
                int transform = 0;
                if (kind == 3) {
                    if (time >= 0) {
                        icon = 649 + time / 50 % 5;
                    }
                } else if (kind == 10) {
                    if (time >= 0) {
                        if (time >= param1) {
                            icon = 649 + (time - param1) / 50 % 5;
                        } else {
                            icon = itemSpriteBase + param2;
                        }
                        drawX += leftMargin;
                        drawY += topMargin;
                    }
                } else if (kind == 7) {
                    if (time >= 0) {
                        icon = 784 + time / 50 % 5;
                    }
                } else if (kind == 4) {
                    drawX = param2 >> 12;
                    drawY = param3 >> 12;
                    int frames = param4 >> 16;
                    short row = (short) param4;
                    if (time >= 0) {
                        // Frames climb by one every 50 ticks up to frames-1, then step back down.
                        // Example: frames 3 gives offsets 0,1,2,2,1,0.
                        int cycle = frames * 2 - 1;
                        icon = 654 + (row * 6 + time / 50 % cycle);
                        if (time / 50 >= frames) {
                            icon = icon - time / 50 % cycle + (frames - 1);
                            icon += frames - time / 50;
                        }
                    }
                } else if (kind == 11) {
                    drawX = param2 >> 12;
                    drawY = param3 >> 12;
                    int delay = param4 >> 16;
                    short row = (short) param4;
                    if (time >= 0 && time < delay) {
                        icon = itemSpriteBase + row;
                        drawX += leftMargin;
                        drawY += topMargin;
                    } else if (time >= delay) {
                        // Same climb and descent as kind 4 with 3 frames, counted from the end of
                        // the delay. Before the delay a still effect icon is drawn, shifted by the
                        // margins.
                        icon = 654 + (row * 6 + (time - delay) / 50 % 5);
                        if ((time - delay) / 50 >= 3) {
                            icon = icon - (time - delay) / 50 % 5 + 2;
                            icon += 3 - (time - delay) / 50;
                        }
                    }
                } else if (kind == 5) {
                    drawX = param2 >> 12;
                    drawY = param3 >> 12;
                    if (time >= 0) {
                        icon = 783;
                    }
                } else if (kind == 6) {
                    drawX = param2 >> 12;
                    drawY = param3 >> 12;
                    int frames = param4 >> 16;
                    short variant = (short) param4;
                    if (time >= 0) {
                        int first;
                        if (variant == 0) {
                            first = 695;
                        } else if (variant == 1) {
                            first = 715;
                        } else {
                            first = 730;
                        }
                        icon = first + time / 50 % frames;
                    }
                } else if (kind == 9) {
                    // Direction 0 to 3 picks the transform, so a single frame can face each way.
                    drawX = param0 >> 12;
                    drawY = param1 >> 12;
                    icon = 690;
                    if (param2 == 0) {
                        transform = 0;
                    } else if (param2 == 1) {
                        transform = 4;
                    } else if (param2 == 2) {
                        transform = 1;
                    } else if (param2 == 3) {
                        transform = 3;
                    }
                } else if (kind != 14 && kind != 29) {
                    if (kind == 15) {
                        drawX = param0 >> 12;
                        drawY = param1 >> 12;
                        if (time >= 0) {
                            icon = 476 + time / 50 % 7;
                            anchor = 33;
                        }
                    } else if (kind == 20) {
                        // + binds before >>, so the camera offset must be in the same 12-bit fixed
                        // point as param0.
                        drawX = cameraX + param0 >> 12;
                        drawY = cameraY + param1 >> 12;
                        if (time >= 0) {
                            icon = 927 + time / param3 % 6;
                        }
                    } else if (kind == 28) {
                        drawX = param0 >> 12;
                        drawY = param1 >> 12;
                        if (time >= 0) {
                            icon = 776 + time / 50 % 3;
                        }
                    } else if (kind == 22) {
                        drawX = param0 >> 12;
                        drawY = param1 >> 12;
                        if (time >= 0) {
                            icon = 771;
                        }
                    } else if (kind == 26) {
                        if (time >= 0) {
                            // duration must be at least 5 here (at least 4 for kind 25), or the
                            // step size is zero and the division throws.
                            icon = 980 + time / (duration / 5) % 5;
                        }
                    } else if (kind == 30) {
                        drawX = param0 >> 12;
                        drawY = param1 >> 12;
                        if (time >= 0) {
                            icon = 980 + time / (duration / 5) % 5;
                        }
                    } else if (kind == 25) {
                        drawX = param0 >> 12;
                        drawY = param1 >> 12;
                        if (time >= 0) {
                            icon = 775 - time / (duration / 4) % 4;
                        }
                    } else if (kind == 23) {
                        drawX = param0 >> 12;
                        drawY = param1 >> 12;
                        if (time >= 0) {
                            icon = param4;
                        }
                    } else if (kind == 21) {
                        drawX = param0 >> 12;
                        drawY = param1 >> 12;
                        drawFrame(param3 + 830, drawX, drawY, 3, 0);
                    } else if (kind == 17) {
                        // + binds before <<, so the cell centre is turned into 12-bit fixed point
                        // to match param0 and param1.
                        int targetX = boardX2 + param3 % 8 * 28 + 14 << 12;
                        int targetY = boardY2 + param3 / 8 * 27 + 13 << 12;
                        int cell = getCell(param3);
                        if (time >= 0 && time < param2) {
                            if (cell < 6) {
                                // The glyph moves linearly to the target cell during param2 ticks.
                                // param2/param4 and param4 must be nonzero. After that, a 4-frame
                                // burst plays at the target for 200 ticks.
                                icon = 654 + cell * param4 + time / (param2 / param4) % param4;
                                drawX = param0 + (targetX - param0) * time / param2 >> 12;
                                drawY = param1 + (targetY - param1) * time / param2 >> 12;
                            }
                        } else if (time >= 0 && time < param2 + 200) {
                            icon = 691 + (time - param2) / 50 % 4;
                            drawX = targetX >> 12;
                            drawY = targetY >> 12;
                        }
                    } else if (kind == 18) {
                        icon = 691 + time / (duration / param1) % param1;
                    } else if (kind == 19 && time <= duration) {
                        // Glyph sliding from cell param0 to cell param1
                        drawX = boardX2 + param0 % 8 * 28 + (param1 % 8 * 28 - param0 % 8 * 28) * time / duration;
                        drawY = boardY2 + param0 / 8 * 27 + (param1 / 8 * 27 - param0 / 8 * 27) * time / duration;
                        // Glyph codes: below 16 are digits, 16 to 31 are letters except 27 (a
                        // dash), and 32 is a space. Any other code draws nothing.
                        if (param2 < 16) {
                            icon = itemSpriteBase + param2;
                        } else if (param2 < 32) {
                            if (param2 == 27) {
                                icon = bossSpriteBase;
                            } else {
                                icon = enemySpriteBase + (param2 - 16);
                            }
                        } else if (param2 == 32) {
                            icon = exitSpriteBase;
                        }
                        anchor = 20;
                    }
                } else { // Floating text
                    drawX = param0 >> 12;
                    drawY = param1 >> 12;
                    // The value is the signed low 16 bits of param2. For kind 14 only positive
                    // values show, with a larger font from 50 and again from 1000.
                    short value = (short) param2;
                    graphics.setColor(0xFAE600);
                    if (kind == 29) {
                        drawText(5, value + "", drawX, drawY - (getCellState(5) >> 1), 0x11);
                    } else if (value > 0) {
                        int font = 5;
                        if (value >= 50) {
                            font = 6;
                        }
                        if (value >= 1000) {
                            font = 7;
                        }
                        drawText(font, value + "", drawX, drawY, 0x21);
                    }
                }
                if (icon != -1) {
                    drawFrame(icon, drawX, drawY, anchor, transform);
                }
            }
        }
    }

    /**
     * Main Entity Loop. Updates positions, velocities, and states.
     */
    private static void updateEntities(int delta) {
        int length = entityTable.length;
        // animFrames holds records of 12 ints. Slot 0 keeps the type in its low byte and the kind
        // above it. Only type 3 entries advance; for them slot 3 is elapsed time and slot 4 is
        // duration rather than x and y.
        for (int entry = 0; entry < length; entry += 12) {
            int state;
            if ((state = entityTable[entry] & 0xFF) == 3) {
                int duration = entityTable[entry + 4];
                // Time is clamped to duration, so the removal check below fires exactly once, on
                // the update that reaches the end. Every kind that divides by duration needs
                // duration to be nonzero.
                int time = min(entityTable[entry + 3] + delta, duration);
                entityTable[entry + 3] = time;

                int kind = entityTable[entry] >> 8;
                int param0 = entityTable[entry + 7];
                int param1 = entityTable[entry + 8];
                int param2 = entityTable[entry + 9];
                int param3 = entityTable[entry + 10];
                int param4 = entityTable[entry + 11];

                // Decelerating movement
                if (kind == 4 || kind == 5 || kind == 6) {
                    // Positions are 12-bit fixed point (drawn with >>12) and velocities are per
                    // 256 ticks. Example: vx 256 and delta 50 add 50. The 242/256 damping (about
                    // 0.945) is applied once per update, whatever delta is.
                    int newX = param2 + (param0 * delta >> 8);
                    int newY = param3 + (param1 * delta >> 8);
                    int newVx = param0 * 242 >> 8;
                    int newVy;
                    if (kind == 6) {
                        // Kind 6 keeps its vertical speed and adds delta*100 to it as gravity, so
                        // it falls instead of slowing down.
                        newVy = param1 + delta * 100;
                    } else {
                        newVy = param1 * 242 >> 8;
                    }
                    entityTable[entry + 7] = newVx;
                    entityTable[entry + 8] = newVy;
                    entityTable[entry + 9] = newX;
                    entityTable[entry + 10] = newY;
                }
                // Kind 11 stays still until its delay, the high half of param4, has passed.
                if (kind == 11 && time > param4 >> 16) {
                    int newX = param2 + (param0 * delta >> 8);
                    int newY = param3 + (param1 * delta >> 8);
                    int newVx = param0 * 242 >> 8;
                    int newVy = param1 * 242 >> 8;
                    entityTable[entry + 7] = newVx;
                    entityTable[entry + 8] = newVy;
                    entityTable[entry + 9] = newX;
                    entityTable[entry + 10] = newY;
                }
                // Wind Item
                if (kind == 9) {
                    int dir = param2;
                    int posX = param0;
                    int posY = param1;
                    if (dir == 0) {
                        // (time<<12)/duration is progress in 12-bit fixed point, so the full run
                        // covers 224 pixels. Example: halfway gives 2048*224, which is 112 once
                        // shifted down.
                        posX = param3 - (time << 12) / duration * 224;
                    } else if (dir == 1) {
                        posX = param3 + (time << 12) / duration * 224;
                    } else if (dir == 2) {
                        posY = param4 - (time << 12) / duration * 224;
                    } else if (dir == 3) {
                        posY = param4 + (time << 12) / duration * 224;
                    }
                    entityTable[entry + 7] = posX;
                    entityTable[entry + 8] = posY;
                }
                // Float Text (Score)
                if (kind == 14 || kind == 29) {
                    if (kind == 14) {
                        short shown = (short) param2;
                        int high = param2 >> 16;
                        if (shown == 0 && bonusScore == 0 && lastPoints > 0) {
                            // Only the low 16 bits are replaced by lastPoints; the high half is
                            // kept. This fills in the value once, while the shown value is still
                            // zero and no bonus is pending.
                            entityTable[entry + 9] = high << 16 & ~0xFFFF | lastPoints & 0xFFFF;
                        }
                    }
                    int newX = param0 + param3 * delta / duration;
                    int newY = param1 + param4 * delta / duration;
                    entityTable[entry + 7] = newX;
                    entityTable[entry + 8] = newY;
                }
                // Drop Effect
                if (kind == 15) {
                    int newX = param0 + param3 * delta / duration;
                    int newY = param1 + param4 * delta / duration;
                    int count = param2;
                    if (param2 > 1 && time >= duration - (800 - duration)) {
                        count--;
                        blockRange = 600;
                    }
                    // Setting count to 0 makes the reward happen once. In level state 2101 it pays
                    // coins, 10 on row 6 and 5 otherwise; in other states it counts a collected
                    // item.
                    if (time >= duration && count > 0) {
                        if (getLevelState() == 2101) {
                            if (getRow(currentLevel) == 6) {
                                coinBalance += 10;
                            } else {
                                coinBalance += 5;
                            }
                        } else {
                            collectedCount++;
                            fireCooldown = 0;
                        }
                        int sound = 8;
                        playSound(8, 1, 1);
                        count = 0;
                    }
                    entityTable[entry + 7] = newX;
                    entityTable[entry + 8] = newY;
                    entityTable[entry + 9] = count;
                }
                // Target Execution / Falling Attack
                if (kind == 20 || kind == 21 && time >= 500 || kind == 28 || kind == 30) {
                    int newY = param1 + param2 * delta / duration;
                    entityTable[entry + 8] = newY;
                    if (kind == 21 && hidden) {
                        entityTable[entry + 9] = param2 + (delta * param2 >> 8);
                    }
                }
                // Lerp / Slide
                if (kind == 22 || kind == 25) {
                    // Adding param*delta/duration on each update moves the entry by about param
                    // over its whole life, short by truncation on each step.
                    int newX = param0 + param2 * delta / duration;
                    int newY = param1 + param3 * delta / duration;
                    entityTable[entry + 7] = newX;
                    entityTable[entry + 8] = newY;
                }
                if (kind == 23) {
                    int newX = param0 + param2 * delta / 500;
                    int newY = param1 + param3 * delta / 500;
                    entityTable[entry + 7] = newX;
                    entityTable[entry + 8] = newY;
                }

                // Specific Level Scroll Logic
                if (getLevelState() == 2002 && kind == 24) {
                    if (autoPlay) {
                        // In autoplay the elapsed time is pulled back by pauseTicks, which holds
                        // this entry while paused.
                        entityTable[entry + 3] -= delayTicks;
                    } else {
                        // Both ranges are packed as [start << 16 | end], and the end is read back
                        // as a signed short.
                        int startA = param0 >> 16;
                        short endA = (short) param0;
                        int startB = param1 >> 16;
                        short endB = (short) param1;
                        int valueA = param2;
                        int valueB = param3;
                        if (endA - startA != 0) {
                            valueA = startA + (endA - startA) * time / duration;
                        }
                        if (endB - startB != 0) {
                            valueB = startB + (endB - startB) * time / duration;
                        }
                        entityTable[entry + 9] = valueA;
                        entityTable[entry + 10] = valueB;
                    }
                }

                // Removal: unlink the finished entry and clear it
                if (time == duration && entityTable[entry] > 0) {
                    int ptr = entry;
                    int prev = 0;
                    // Entries form a singly linked list whose head link is animFrames[2], with
                    // each entry's next index at its own offset 2 and 0 ending the chain. prev
                    // starts at 0 so that unlinking the first entry rewrites the head; the 12
                    // slots are then zeroed so the entry reads as type 0 and is skipped.
                    for (int m = entityTable[2]; m > 0; m = entityTable[m + 2]) {
                        if (m == ptr) {
                            entityTable[prev + 2] = entityTable[m + 2];
                            break;
                        }
                        prev = m;
                    }
                    for (int m = 0; m < 12; m++) {
                        entityTable[ptr + m] = 0;
                    }
                }
            }
        }
    }

    /**
     * Returns the size of image 935 packed as [width << 16 | height].
     */
    private static int getAnchorPoint(int index) {
        // counterValues holds records of 5 ints: image, dx, dy, width, height. A record for image
        // 935 takes precedence over the image's own size.
        for (int i = 0, j = counterValues.length; i < j; i += 5) {
            if (counterValues[i] == 935)
                return (counterValues[i + 3]) << 16 & 0xFFFF0000 | (counterValues[i + 4]) & 0xFFFF;
        }
        return imageWidth(935) << 16 & 0xFFFF0000 | imageHeight(935) & 0xFFFF;
    }

    private static void drawAlignedSprite(int image, int x, int y, int anchor, int side) {
        if (image >= 0) {
            for (int i = 0, j = counterValues.length; i < j; i += 5) {
                if (counterValues[i] != image) continue;
                int dx = counterValues[i + 1], dy = counterValues[i + 2], w = counterValues[i + 3],
                        h = counterValues[i + 4];
                x += dx;
                y += dy;
                // 13 masks the horizontal anchor bits and 50 the vertical ones. The sprite's
                // offset and size turn the requested anchor into a top-left position; an image
                // with no record is drawn with its anchor as given.
                if ((anchor & 13) == 8) x -= w;
                else if ((anchor & 13) == 1) x -= w >> 1;
                if ((anchor & 50) == 32) y -= h;
                else if ((anchor & 50) == 2) y -= h >> 1;
                drawFrame(image, x, y, 0x14, 0);
                return;
            }
            drawFrame(image, x, y, anchor, 0);
        }
    }

    // --- Window Drawing (9-Slice) ---
    private static void drawNinePatch(int baseId, int x, int y, int w, int h, boolean isClear) {
        // The nine pieces are baseId+0 to +8. Corners are 0, 2, 6 and 8, edges are 1, 3, 5 and 7,
        // and 4 is the centre.
        int wl = imageWidth(baseId + 1), wr = imageWidth(baseId + 7);
        int ht = imageHeight(baseId + 3), hb = imageHeight(baseId + 5);
        int cw = wl + wr, ch = ht + hb; // Corners
        int rw = w - cw, ry = h - ch; // Remainder (fill area)

        // Clamping if smaller than corners
        if (rw < 0) {
            // A box smaller than its corners grows to the corner size and shifts by half the
            // shortfall so it stays centred. Example: w 10 with corners 16 moves x left by 3.
            x += rw >> 1;
            rw = 0;
            w = cw;
        }
        if (ry < 0) {
            y += ry >> 1;
            ry = 0;
            h = ch;
        }

        // Corners
        drawFrame(baseId, x, y, 0x14, 0); // TL
        drawFrame(baseId + 6, x + w, y, 0x18, 0); // TR
        drawFrame(baseId + 2, x, y + h, 0x24, 0); // BL
        drawFrame(baseId + 8, x + w, y + h, 0x28, 0); // BR

        // Edges
        drawRepeatRow(baseId + 3, x + wl, y, rw, imageHeight(baseId + 3));
        drawRepeatRow(baseId + 1, x, y + ht, imageWidth(baseId + 1), ry);
        drawRepeatRow(baseId + 7, x + w - wr, y + ht, imageWidth(baseId + 7), ry);
        drawRepeatRow(baseId + 5, x + wl, y + h - hb, rw, imageHeight(baseId + 5));

        // Center
        drawRepeatRow(baseId + 4, x + wl, y + ht, rw, ry);
    }

    private static void fillTiledSprite(int image, int x, int y, int w, int h, int transform) {
        // The caller's clip is saved and put back, so the last row and column of tiles are cut to
        // the area without leaking the clip.
        int tmpClipX = clipX, tmpClipY = clipY, tmpClipW = clipWidth, tmpClipH = clipHeight;
        setClipRect(x, y, w, h);
        int limitW = imageWidth(image), limitH = imageHeight(image);
        for (int bottom = y + h, right = x + w, sy = y; sy < bottom; sy += limitH)
            for (int sx = x; sx < right; sx += limitW)
                drawFrame(image, sx, sy, 0x14, transform);
        setClipRect(tmpClipX, tmpClipY, tmpClipW, tmpClipH);
    }
}
