import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.game.GameCanvas;

// This excerpt is one section of the GameScreen class. It covers text layout with word
// wrapping and alignment, drawing of laid-out text with inline tags, page navigation for
// text, and a few small numeric and string helpers. Members used here but declared in other
// parts of the class:
//   private static int getCellState(int index)
//   private static void startTextScroll(int a, int b)
//   private static void showLoadingFrame()
//   private static void drawFrame(int a, int b, int c, int d, int e)
//   private static int fractionOfSpan(int a, int b)
//   private static String formatTime(int value)
//   private static String formatScore(int value)
//   private static int typeValue(int index)
//   private static int getSuccessPercent()
//   private static int boardRows()
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    // ---- NEW FIELDS (not in GameScreen.java) ----
    private static int verticalAlignMode;
    private static int counter;
    private static boolean flagU;
    private static int labelIndex2;

    /**
     * Lays out the text into word runs and image commands for paintTextLines. levelData2 gets 6
     * shorts per run (text start, length, x, y, width, height), mixed with single negative tag
     * entries. drawCommands gets 4 shorts per image (id, x, y, height). glyphWidths gets the y of
     * each row start, with row 0 at y 0. All values are cast to short, so text offsets and
     * coordinates must stay below 32768. The output must also fit the 1800, 80 and 300 array
     * slots.
     */
    private static void startLayout(int x, int fontId, String text, int maxWidth, int maxHeight, boolean saveBounds, boolean centered) {
        pageIndex2 = 0;
        beatIndex = 0;
        movesLeft = 0;
        startTextScroll(0, 0);
        int startTime = (int) System.currentTimeMillis();
        layoutReady = false;
        if (saveBounds) {
            keyCount = x;
            bufferX = fontId;
            bufferY = maxWidth;
            mapLayer = maxHeight;
            statusText = text;
            levelLoaded = centered;
        }
        bestScore = x;
        levelName = null;
        levelName = text;
        bonusMax = maxHeight;
        bestTime3 = 0;
        pageCount = 0;
        maxLineWidth = 0;
        int dataIndex = 0;
        int pos = 0;
        int lineX = 0;
        int lineY = 0;
        int lineHeight = getCellState(fontId);
        int spaceWidth = measureText(fontId, " ");
        int rowHeight = 0;
        int align = centered ? 2 : 0;
        glyphWidths[0] = 0;
        int rowIdx = 1;
        int curX = 0;
        int lineLimit = maxWidth;
        int cmdIdx = 0;
        // baseX and baseLimit are the line edges while a floating image sits beside the text.
        // lineLimit is the right edge of the current line.
        int baseX = 0;
        int baseLimit = maxWidth;
        int nextBreakY = -1;
        int cmdStart = 0;
        int cmdStart2 = 0;
        int lineStartX = 0;
        int lineEndX = 0;
        int alignFix = 0;
        int scanIdx = 0;
        int lastWordW = 0;
        int alignChanged = 0;
        int curAlign = align;
        int length = text.length();
        while (pos < length) {
            // Every 250 ms of layout work a frame is flushed with paused2 set, except while
            // altWeapon and inGame are both true.
            if ((!altWeapon || !inGame && altWeapon) && (int) (System.currentTimeMillis() - startTime) > 250) {
                paused2 = true;
                showLoadingFrame();
                startTime = (int) System.currentTimeMillis();
            }
            char ch = text.charAt(pos);
            pos++;
            int breakLine = 0;
            int wrapNow = 0;
            switch (ch) {
                case '\n':
                    // A newline ends any floating image: lineY is raised so that adding the row
                    // height reaches nextBreakY.
                    if (lineY < nextBreakY - rowHeight) {
                        lineY = nextBreakY - rowHeight;
                    }
                    nextBreakY = -1;
                    breakLine = 1;
                    wrapNow = 1;
                    break;
                // Tags with a decimal argument ended by ':': 0x13 font, 0x1b color,
                // 0x19 inline image, 0x1c image at the start of a line
                case '\u0013':
                case '\u0019':
                case '\u001b':
                case '\u001c':
                    {
                        int startPos = pos - 1;
                        int num = 0;
                        // The tag's digits run up to ':'. A tag with no closing ':' reads past the
                        // end of the string and throws. Subtracting 48 turns '0'..'9' into 0..9,
                        // so "12:" gives 12.
                        for (; text.charAt(pos) != ':'; pos++) {
                            int tmp;
                            num = (tmp = num * 10) + (text.charAt(pos) - 48);
                        }
                        pos++;
                        if (ch != '\u0019' && ch != '\u001c') {
                            if (ch == '\u001b') {
                                // Color tags are stored past 16383 so the painter can tell them
                                // from font tags. Both kinds add 1 so that tag 0 still gives a
                                // negative entry and is never read as a run start.
                                levelData2[dataIndex++] = (short) -(num + 1 + 16383);
                                break;
                            }
                            levelData2[dataIndex++] = (short) -(num + 1);
                            fontId = typeValue(num);
                            spaceWidth = measureText(fontId, " ");
                            lineHeight = getCellState(fontId);
                            // Only a line that is still empty takes the new font's height as its
                            // row height.
                            if (curX == lineStartX) {
                                rowHeight = lineHeight;
                            }
                            break;
                        }
                        // width in the high 16 bits, height in the low 16 bits
                        int packed;
                        int w = (packed = elementSize(num)) >> 16 & (char) -1;
                        int h = packed & (char) -1;
                        if (ch == '\u0019') {
                            lineX = curX;
                            // An inline image that does not fit rewinds to its tag and breaks the
                            // line, but only if it fits a full line. A wider image is placed
                            // anyway, so the same tag cannot loop forever.
                            if ((curX += w) > lineLimit && maxWidth >= w) {
                                pos = startPos;
                                breakLine = 1;
                                curX -= w;
                                break;
                            }
                            drawCommands[cmdIdx++] = (short) num;
                            drawCommands[cmdIdx++] = (short) lineX;
                            drawCommands[cmdIdx++] = (short) lineY;
                            drawCommands[cmdIdx++] = (short) h;
                            if (rowHeight < h) {
                                rowHeight = h;
                            }
                            lineEndX = curX;
                            if (pos == length) {
                                breakLine = 1;
                            }
                            break;
                        }
                        // A start-of-line image is placed only when the row begins at x 0;
                        // otherwise the tag is read again after the break. Left alignment indents
                        // the following rows by the image width, and right alignment narrows them.
                        // Centering gives the image rows of its own, adding a row start for each
                        // lineHeight step it covers. nextBreakY marks where the indent ends, 2
                        // pixels below the image.
                        if (curX == 0) {
                            switch (align) {
                                case 0:
                                    lineX = 0;
                                    baseX = w;
                                    curX = w;
                                    break;
                                case 1:
                                    {
                                        int newX = maxWidth - w;
                                        lineX = newX;
                                        baseLimit = newX;
                                        lineLimit = newX;
                                        break;
                                    }
                                case 2:
                                    lineX = (maxWidth - w) / 2;
                                    rowHeight = h;
                                    breakLine = 1;
                                    wrapNow = 1;
                                    for (int step = lineHeight; step < h; step += lineHeight) {
                                        glyphWidths[rowIdx] = (short) (lineY + step);
                                        rowIdx++;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            lineStartX = curX;
                            nextBreakY = lineY + h + 2;
                            drawCommands[cmdIdx++] = (short) num;
                            drawCommands[cmdIdx++] = (short) lineX;
                            drawCommands[cmdIdx++] = (short) lineY;
                            drawCommands[cmdIdx++] = (short) h;
                            cmdStart = cmdIdx;
                            cmdStart2 = cmdIdx;
                            break;
                        }
                        breakLine = 1;
                        wrapNow = 1;
                        pos = startPos;
                        break;
                    }
                // Alignment tags: 0x14 left, 0x15 right, 0x16 center
                case '\u0014':
                case '\u0015':
                case '\u0016':
                    alignChanged = 1;
                    // Codes 0x14, 0x15 and 0x16 minus 20 give 0, 1 and 2. The new alignment takes
                    // effect at the next flush of the line.
                    curAlign = ch - 20;
                    // Leaving centered text, or going from right back to left when centered was
                    // asked for, cannot share a line with what came before.
                    if (centered && align == 1 && curAlign == 0 && curX > lineStartX) {
                        breakLine = 1;
                    }
                    if (align == 2 && curAlign != 2 && curX > lineStartX) {
                        breakLine = 1;
                    }
                    break;
                case ' ':
                    // Leading spaces add no width, and a run of spaces counts as one spaceWidth.
                    if (curX > lineStartX) {
                        curX += spaceWidth;
                    }
                    for (; pos < length && text.charAt(pos) == ' '; pos++) {}
                    break;
                default:
                    {
                        pos--;
                        int wordStart = pos;
                        int lastBreak = -1;
                        int avail = lineLimit - curX;
                        int spaceWrap = 0;
                        int remain = baseLimit - baseX;
                        // Gathers as many space-separated words as fit into one run. The scan
                        // stops at a space, newline, tab, any tag code from 19 to 28, or the end
                        // of the text.
                        for (; pos <= length; pos++) {
                            int ci;
                            if ((ci = pos == length ? -1 : (int) text.charAt(pos)) == 32 || ci == 10 || ci == 9
                                    || ci >= 19 && ci <= 28 || ci == -1) {
                                int wordW;
                                if ((wordW = measureText(fontId, text.substring(wordStart, pos))) > avail) {
                                    // When the run is too wide, it falls back to the last space
                                    // that still fit. spaceWrap ends the line after this run when
                                    // the overflowing part would fit the width left beside any
                                    // floating image.
                                    if (lastBreak >= 0) {
                                        pos = lastBreak;
                                        if (ci == 32 && wordW - lastWordW < remain) {
                                            spaceWrap = 1;
                                        }
                                        break;
                                    }
                                    // A single word too wide for the rest of the line moves whole
                                    // to the next line if it fits there.
                                    if (avail < remain && wordW < remain) {
                                        pos = wordStart;
                                        breakLine = 1;
                                        break;
                                    }
                                    // Otherwise the word is split at the longest prefix narrower
                                    // than avail, found one character at a time.
                                    pos = wordStart + 1;
                                    int fitW;
                                    int keepW = fitW = measureText(fontId, text.substring(wordStart, pos));
                                    for (; fitW < avail; fitW = measureText(fontId, text.substring(wordStart, pos))) {
                                        pos++;
                                        keepW = fitW;
                                    }
                                    lastWordW = keepW;
                                    // If not even one character fits, the line breaks when the
                                    // word would fit a fresh line. Otherwise one character is
                                    // placed anyway so the scan moves on.
                                    if (wordStart == --pos) {
                                        if (fitW < remain) {
                                            breakLine = 1;
                                            break;
                                        }
                                        pos++;
                                        lastWordW = measureText(fontId, text.substring(wordStart, pos));
                                    }
                                    break;
                                }
                                lastBreak = pos;
                                lastWordW = wordW;
                                // At a newline, a tag or the end, trailing spaces are dropped from
                                // the run and its width is measured again.
                                if (ci != 32) {
                                    for (; text.charAt(pos - 1) == ' '; pos--) {}
                                    int trimW = 0;
                                    if (pos > wordStart) {
                                        trimW = measureText(fontId, text.substring(wordStart, pos));
                                    }
                                    lastWordW = trimW;
                                    break;
                                }
                            }
                        }
                        if (breakLine == 0) {
                            lineX = curX;
                            lineEndX = curX += lastWordW;
                            levelData2[dataIndex++] = (short) wordStart;
                            levelData2[dataIndex++] = (short) (pos - wordStart);
                            levelData2[dataIndex++] = (short) lineX;
                            levelData2[dataIndex++] = (short) lineY;
                            levelData2[dataIndex++] = (short) lastWordW;
                            levelData2[dataIndex++] = (short) lineHeight;
                            if (spaceWrap != 0) {
                                breakLine = 1;
                            }
                            if (rowHeight < lineHeight) {
                                rowHeight = lineHeight;
                            }
                        }
                        break;
                    }
            }
            if (pos == length) {
                breakLine = 1;
            }
            if (alignChanged != 0 || breakLine != 0) {
                if (maxLineWidth < curX) {
                    maxLineWidth = curX;
                }
                // For right or center alignment, the slack on the line shifts every run and image
                // placed since the last flush. Tag entries are one short long and are stepped
                // over. Centering rounds up, so 5 pixels of slack shifts by 3.
                if (align != 0) {
                    int extra = lineLimit - lineEndX;
                    if (align == 2) {
                        extra = (extra + 1) / 2;
                    }
                    while (alignFix < dataIndex) {
                        if (levelData2[alignFix] >= 0) {
                            levelData2[alignFix + 2] += extra;
                            alignFix += 6;
                            continue;
                        }
                        alignFix++;
                    }
                    for (; cmdStart2 < cmdIdx; cmdStart2 += 4) {
                        drawCommands[cmdStart2 + 1] += extra;
                    }
                    // After right-aligned text, the space to its left stays open for text with
                    // another alignment on the same line.
                    if (align == 1) {
                        maxLineWidth = lineLimit;
                        curX = lineStartX;
                        lineLimit = lineStartX + extra;
                    } else if (curAlign == 1) {
                        curX = lineEndX;
                    } else {
                        curX = lineStartX;
                        lineLimit -= lineEndX;
                    }
                } else {
                    // Left-aligned text needs no shift, so the shift markers just jump to the
                    // current ends.
                    alignFix = dataIndex;
                    cmdStart2 = cmdIdx;
                }
                lineStartX = curX;
                alignChanged = 0;
                align = curAlign;
            }
            // Ending a row centers each run and image vertically in the row height, then moves
            // lineY down. For example, a 10-pixel run in a 16-pixel row moves down 3.
            if (breakLine != 0) {
                while (scanIdx < dataIndex) {
                    if (levelData2[scanIdx] >= 0) {
                        levelData2[scanIdx + 3] += (rowHeight - levelData2[scanIdx + 5]) / 2;
                        scanIdx += 6;
                        continue;
                    }
                    scanIdx++;
                }
                for (; cmdStart < cmdIdx; cmdStart += 4) {
                    drawCommands[cmdStart + 2] += (rowHeight - drawCommands[cmdStart + 3]) / 2;
                }
                lineY += rowHeight;
                rowHeight = lineHeight;
                // Once a row passes the bottom of a floating image, the full width comes back;
                // until then rows keep its indent.
                if (lineY > nextBreakY) {
                    curX = 0;
                    lineLimit = maxWidth;
                    baseX = 0;
                    baseLimit = maxWidth;
                } else {
                    curX = baseX;
                    lineLimit = baseLimit;
                }
                lineStartX = curX;
                lineEndX = curX;
                glyphWidths[rowIdx] = (short) lineY;
                rowIdx++;
            }
        }
        // A floating image taller than the text still adds rows down to its bottom, so choiceLimits
        // covers it.
        while (lineY <= nextBreakY) {
            lineY += lineHeight;
            glyphWidths[rowIdx] = (short) lineY;
            rowIdx++;
        }
        choiceLimits = lineY;
        bestTime3 = dataIndex;
        bombCount = cmdIdx;
        beatIndex = rowIdx;
        // Walks back from the last row. pageCount ends one past the first row from which the rest
        // of the text fits in maxHeight, or 1 when all of it fits.
        while (rowIdx > 1) {
            rowIdx--;
            if (glyphWidths[beatIndex - 1] - glyphWidths[rowIdx - 1] > maxHeight) {
                rowIdx++;
                break;
            }
        }
        pageCount = rowIdx;
        layoutReady = true;
        paused2 = false;
    }

    /**
     * Draws what startLayout produced, shifted up by scrollY. Drawing is clipped to the current
     * clip, cut to the screen width and to the text box from baseY - 1 down. The clip and color
     * are put back at the end.
     */
    private static void paintTextLines(int fontId, int baseX, int baseY, int scrollY) {
        if (!layoutReady) {
            return;
        }
        int savedColor = graphics.getColor();
        int origFont = fontId;
        int idx = 0;
        int clipLeft = clipX;
        int clipTop = clipY;
        int clipW = clipWidth;
        int clipH = clipHeight;
        int clipRight = clipLeft + clipW;
        int clipBottom = clipTop + clipH;
        int lastRowY = baseY - 1;
        int maxX = 0 + screenWidth;
        int bottomLimit = lastRowY + bestY - (cursorCol - bestWidth << 1) + 2;
        int startX = clipLeft < 0 ? 0 : clipLeft;
        int startY = lastRowY > clipTop ? lastRowY : clipTop;
        setClipRect(startX, startY, (maxX < clipRight ? maxX : clipRight) - startX,
                (bottomLimit < clipBottom ? bottomLimit : clipBottom) - startY);
        while (idx < bestTime3) {
            if (levelData2[idx] >= 0) {
                int dy;
                // Runs are in top-to-bottom order, so the first run below the visible height ends
                // the loop. Runs above it are skipped, but their tags still apply.
                if ((dy = levelData2[idx + 3] - scrollY) > -levelData2[idx + 5] && dy <= bonusMax) {
                    int drawY = dy + baseY;
                    int drawX = baseX + levelData2[idx + 2];
                    short start = levelData2[idx];
                    // Anchor 20 is TOP|LEFT. Some values below use 24, TOP|RIGHT, so the numbers
                    // end at their column.
                    drawText(fontId, levelName.substring(start, start + levelData2[idx + 1]), drawX, drawY, 20);
                } else if (dy >= 0) {
                    break;
                }
                idx += 6;
                continue;
            }
            // Negative entries are font changes, or color changes when above 16383
            int ci;
            // Index 0 restores the font passed in, or the color set on entry.
            if ((ci = -levelData2[idx] - 1) < 16383) {
                fontId = ci == 0 ? origFont : typeValue(ci);
            } else {
                ci -= 16383;
                Graphics g = graphics;
                int col;
                if (ci == 0) {
                    col = savedColor;
                } else {
                    int k = ci;
                    col = ci == 3 ? 16442880 : k == 4 ? 16776291 : k == 1 ? 16434666 : 16777215;
                }
                g.setColor(col);
            }
            idx++;
        }
        for (int k = 0; k < bombCount; k += 4) {
            int row;
            if ((row = drawCommands[k + 2] - scrollY) >= -drawCommands[k + 3] && row < bonusMax) {
                int drawX = baseX + drawCommands[k + 1];
                short id = drawCommands[k];
                int rowY = row + baseY;
                short cmd = id;
                // Every image command draws in this one color; savedColor comes back after the
                // loop.
                graphics.setColor(16776291);
                switch (cmd) {
                    // Until introPlayed, the value is multiplied by fractionOfSpan and shifted 12
                    // bits, so 4096 stands for the whole value.
                    case 1:
                        drawText(0, formatScore(introPlayed ? blockDamage : blockDamage * fractionOfSpan(200, 1800) >> 12),
                                drawX + offsetX1, rowY, 24);
                        break;
                    case 2:
                        {
                            int val = introPlayed ? getSuccessPercent() : getSuccessPercent() * fractionOfSpan(2000, 500) >> 12;
                            drawText(0, replacePlaceholder(labels[202], new StringBuffer().append(val).toString(), 1),
                                    drawX + offsetX2, rowY, 24);
                            break;
                        }
                    case 3:
                        {
                            int val = introPlayed ? counter : counter * fractionOfSpan(2000, 500) >> 12;
                            drawText(0, new StringBuffer().append(val).toString(), drawX + offsetX3, rowY, 24);
                            break;
                        }
                    case 5:
                        drawText(0, new StringBuffer().append(animTick2).toString(), drawX, rowY, 20);
                        break;
                    case 6:
                        drawText(0, new StringBuffer().append(gridBytes[cellParam]).toString(), drawX + offsetX4, rowY, 24);
                        break;
                    case 7:
                        {
                            int val = bonusKind == 2 ? boardRows() - levelBase - 1 : boardRows() - levelBase;
                            drawText(0, new StringBuffer().append(val).toString(), drawX, rowY, 20);
                            break;
                        }
                    case 8:
                        drawText(0, formatTime(endCount), drawX, rowY, 20);
                        break;
                    case 9:
                        drawText(0, formatScore(labelIndex2), drawX, rowY, 20);
                        break;
                    case 10:
                        drawText(0, new StringBuffer().append(cellParam + 1).toString(), drawX, rowY, 20);
                        break;
                    case 11:
                        drawFrame(801, drawX, rowY + 13, 20, 0);
                        break;
                    case 12:
                        drawFrame(802, drawX, rowY + 13, 20, 0);
                        break;
                    case 15:
                        {
                            int frame = (flagU ? 1 : 0) + 805;
                            if (getLevelState() == 2150) {
                                frame = 806;
                            }
                            if (hasExtra) {
                                drawFrame(frame, drawX, rowY + 6, 20, 0);
                            }
                            break;
                        }
                    case 16:
                        drawText(0, formatScore(introPlayed ? bonusValue : bonusValue * fractionOfSpan(2500, 250) >> 12),
                                drawX + offsetX5, rowY, 24);
                        break;
                    case 18:
                        drawText(0, formatScore(bestScores[difficulty]), drawX, rowY, 20);
                        break;
                    case 20:
                        {
                            int icon = -1;
                            if (difficulty2 == 9) {
                                icon = 9;
                            } else if (difficulty2 == 10) {
                                icon = 15;
                            } else if (difficulty2 == 11) {
                                icon = 19;
                            } else if (difficulty2 == 12) {
                                icon = 824;
                            } else if (difficulty2 == 13) {
                                icon = 18;
                            }
                            if (icon > -1) {
                                drawFrame(icon, drawX, rowY, 20, 0);
                            }
                            break;
                        }
                    case 21:
                        {
                            int ry = drawX - 10;
                            drawAlignedSprite(496, ry, rowY, 20, 0);
                            drawAlignedSprite(504, ry, rowY, 20, 0);
                            drawAlignedSprite(499 + iconOffset, ry, rowY, 20, 0);
                            drawAlignedSprite(507 + iconOffset, ry, rowY, 20, 0);
                            break;
                        }
                    case 61:
                        drawFrame(9, drawX, rowY, 20, 0);
                        break;
                    case 62:
                        drawFrame(15, drawX, rowY, 20, 0);
                        break;
                    case 63:
                        drawFrame(19, drawX, rowY, 20, 0);
                        break;
                    case 64:
                        drawFrame(824, drawX, rowY, 20, 0);
                        break;
                    case 65:
                        drawFrame(18, drawX, rowY, 20, 0);
                        break;
                    case 66:
                        drawFrame(17, drawX, rowY, 20, 0);
                        break;
                    case 67:
                        drawFrame(16, drawX, rowY, 20, 0);
                        break;
                    case 68:
                        drawFrame(20, drawX, rowY, 20, 0);
                        break;
                    default:
                        break;
                }
            } else if (row >= 0) {
                break;
            }
        }
        setClipRect(clipLeft, clipTop, clipW, clipH);
        graphics.setColor(savedColor);
    }

    /**
     * Lays out text in a w by h box at x, y with padX and padY padding on each side. Afterwards
     * hitX, bestWidth, hitWidth and bestY hold the box, and cursorRow2, cursorCol the text origin.
     * Bits 1 and 2 of align narrow the box to the widest line. Bits 4 and 8 fit it to the text
     * height, but only when verticalAlignMode is 1.
     */
    private static void layoutText(int kind, String text, int x, int y, int w, int h, int padX, int padY, int align, boolean saveBounds) {
        layoutText(kind, text, w - (padX << 1), h - (padY << 1), saveBounds);
        hitX = x + padX;
        bestWidth = y + padY;
        hitWidth = w - (padX << 1);
        bestY = h - (padY << 1);
        cursorRow2 = hitX;
        cursorCol = bestWidth;
        int gemH;
        // Text shorter than the inner height is centered vertically, so a height of 40 in 100
        // starts 30 lower.
        if ((gemH = choiceLimits) < bestY) {
            cursorCol += bestY - gemH >> 1;
        }
        if (align != 0) {
            if (verticalAlignMode == 1) {
                int extra = h - (padY << 1) - gemH;
                // Bits 4 and 8 together keep the box centered on the text, 4 alone moves it to the
                // bottom, and 8 alone keeps the top.
                if ((align & 4) != 0 && (align & 8) != 0) {
                    bestWidth += extra >> 1;
                    bestY -= extra;
                } else if ((align & 4) != 0) {
                    bestWidth = cursorCol = bestWidth + bestY - gemH;
                    bestY = gemH;
                } else if ((align & 8) != 0) {
                    cursorCol = bestWidth;
                    bestY = gemH;
                }
            }
            int extraW = w - (padX << 1) - maxLineWidth;
            // Example: w 100, padX 5 and a widest line of 60 give extraW 30. With bits 1 and 2,
            // the box starts 15 further right and is 60 wide, or 70 once padding is added back.
            if ((align & 1) != 0 && (align & 2) != 0) {
                hitX += extraW >> 1;
                hitWidth -= extraW;
            } else if ((align & 1) != 0) {
                hitX += extraW >> 1;
                hitWidth -= extraW >> 1;
            } else if ((align & 2) != 0) {
                hitWidth -= extraW >> 1;
            }
        }
        // The padding is added back so the stored box is the outer one.
        hitX -= padX;
        bestWidth -= padY;
        hitWidth += padX << 1;
        bestY += padY << 1;
        bestTime2 = kind;
        pageIndex2 = 0;
        if (saveBounds) {
            savedClipX = hitX;
            bulletDamage = bestWidth;
            bulletRange = hitWidth;
            enemyHealth = bestY;
            enemySpeed = cursorRow2;
            enemyDamage = cursorCol;
        }
    }

    /**
     * Scroll positions are row start y values shifted left by 10 bits. Key 2 goes to the next row
     * and key 4 to the previous one; at either end the position stays and false is returned. Any
     * other key scrolls back to the current row.
     */
    private static boolean handleKeyNavigation(int key) {
        // Nonzero low 10 bits mean the scroll sits between rows, so key 4 first settles on the
        // current row.
        if (key == 4 && (movesLeft & 0x3ff) != 0 && !isTextAnimating()) {
            startTextScroll(250, -(movesLeft - (glyphWidths[pageIndex2] << 10)));
            return true;
        }
        if (key == 2 && ++pageIndex2 > lastPage) {
            pageIndex2 = lastPage;
            return false;
        }
        if (key == 4 && --pageIndex2 < 0) {
            pageIndex2 = 0;
            return false;
        }
        startTextScroll(250, (glyphWidths[pageIndex2] << 10) - movesLeft);
        return true;
    }

    /**
     * Moves the text origin and the box by the same amount; their sizes stay.
     */
    private static void shiftTextOrigin(int newX, int newY) {
        int dx = newX - cursorRow2;
        int dy = newY - cursorCol;
        cursorRow2 = newX;
        cursorCol = newY;
        hitX += dx;
        bestWidth += dy;
    }

    /**
     * Blocks the caller until okCommand is notified, then shows this screen again and returns the
     * entered text. The box takes at most 12 characters with constraint 0, TextField.ANY, and
     * exitRequested2 stays true while it is up. An interrupt returns an empty string.
     */
    private static String promptText(String title, String initial, int maxSize, int constraints) {
        exitRequested2 = true;
        TextBox textBox = new TextBox(title, initial, 12, 0);
        okCommand = new Command(labels[22], 4, 0);
        textBox.addCommand(okCommand);
        textBox.setCommandListener(instance);
        GameMidlet.display.setCurrent(textBox);
        try {
            synchronized (okCommand) {
                ((Object) okCommand).wait();
            }
        } catch (InterruptedException ex) {
            exitRequested2 = false;
            return "";
        }
        GameMidlet.display.setCurrent(instance);
        okCommand = null;
        exitRequested2 = false;
        plan();
        return textBox.getString();
    }

    private static int findGlyphIndex(int fontId, char ch) {
        // Font ids start at 3. itemTable[85 + font - 3] and the next entry bound this font's
        // characters, which are stored from index 91. A character not found maps to glyph 0.
        for (int k = 0; k < itemTable[85 + (fontId + 1 - 3)] - itemTable[85 + (fontId - 3)]; k++) {
            if (itemTable[91 + (itemTable[85 + (fontId - 3)] + k)] == ch) {
                return k;
            }
        }
        return 0;
    }

    private static void drawText(int fontId, String text, int x, int y) {
        for (int ci = 0; ci < text.length(); ci++) {
            int glyph = findGlyphIndex(fontId, text.charAt(ci));
            short frame;
            // Frame numbers are stored plus one, so 0 marks a glyph with no image, which still
            // advances x. Offsets and advances are bytes, from -128 to 127.
            if ((frame = itemTable[2722 + (itemTable[2716 + (fontId - 3)] + glyph)]) > 0) {
                drawFrame(frame - 1, x + glyphMetrics[1290 + (itemTable[73 + (fontId - 3)] + glyph)],
                        y + glyphMetrics[2580 + (itemTable[79 + (fontId - 3)] + glyph)], 20, 0);
            }
            x += glyphMetrics[itemTable[67 + (fontId - 3)] + glyph];
        }
    }

    /**
     * Integer.MIN_VALUE has no positive counterpart and comes back unchanged.
     */
    private static int absValue(int v) {
        if (v < 0) {
            return -v;
        }
        return v;
    }

    /**
     * Linear blend clamped to the ends: from 0 to 100 at t 25 of 100 gives 25. duration must be
     * positive when t lies within 0..duration, and the products must fit an int.
     */
    private static int interpolate(int from, int to, int t, int duration) {
        if (t < 0) {
            return from;
        }
        if (t > duration) {
            return to;
        }
        return (from * (duration - t) + to * t) / duration;
    }

    private static int nextPositiveRandom() {
        if (random == null) {
            random = new Random();
        }
        // Clearing the sign bit gives 0 to Integer.MAX_VALUE. Random is created on first use.
        return random.nextInt() & 0x7fffffff;
    }

    /**
     * Expects digits only. The first group takes length % 3 digits, and no separator goes before
     * the first group. So "1234567" with "," gives "1,234,567", and "123456" gives "123,456".
     */
    private static String insertGroupSeparators(String digits, String separator) {
        StringBuffer buffer = new StringBuffer();
        int length;
        int start = (length = digits.length()) % 3;
        buffer.append(digits.substring(0, start));
        for (; start < length; start += 3) {
            if (start > 0) {
                buffer.append(separator);
            }
            buffer.append(digits.substring(start, start + 3));
        }
        String result;
        return result = buffer.toString();
    }

    private static String formatGroupedNumber(int value, String separator) {
        return insertGroupSeparators(new StringBuffer().append(value).toString(), separator);
    }
}
