import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    // ---- NEW FIELDS (not in GameScreen.java) ----
    private static boolean compactLayout;
    private static int frameTime;
    private static int animStartX;
    private static int animStartY;
    private static int animColumns;
    private static int animRows;
    private static int effectTimer;
    private static boolean buildMode;
    private static int flashTimer;
    private static int cursorTimer;
    private static boolean entriesDone;
    private static boolean panelVisible;
    private static int boardY2;
    private static int introPhase;
    private static boolean flagW;
    private static boolean isFinished;
    private static int exitSpriteBase;
    private static int ghostSpriteBase;
    private static int frameTime2;


    private static void paintFrame(int screenId) {
        // Only screens 2001 to 2006 and 2150 are painted; any other id returns at once.
        if ((screenId < 2001 || screenId > 2006) && screenId != 2150) {
            return; 
        }
        
        // Game mode 1 always uses the colours of room 0, and drawPanel applies the same override.
        int roomIndex = currentRoom; 
        if (gameMode == 1) 
            roomIndex = 0;
        int mapIndex = mapDirectionToIndex(roomIndex);
        // spawnTable holds two gradient colours per map index; index 2 reads entries 4 and 5.
        drawGradient(0, 0, screenWidth, screenHeight, spawnTable[mapIndex << 1], spawnTable[(mapIndex << 1) + 1], screenHeight >> 3);
        drawPanel(currentRoom);
        // The clip starts 13 pixels above the board and spans one extra row, so cells pushed up or
        // down by offsets stay visible.
        setClipRect(0, boardY2 - 13, screenWidth,  27 * (boardRows() + 1));
        if (!confirmPending2) {
            for (int var3 = 0; var3 < boardCellCount(); ++var3) {
                if (getCell(var3) > -1) {
                    int var4 = 0;
                    // Cells are stored row by row, 8 per row, so var3 % 8 is the column and var3 %
                    // 8 + 8 is that column in row 1. A cell wobbles when its slot is set or that
                    // row-1 cell is occupied.
                    if (!animating2 && difficulty != 2 && difficulty != 3 && (isColumnOccupied(var3) || getCell(var3 % 8 + 8) > -1)) {
                        if (isColumnOccupied(var3)) {
                            // The index is masked to 511, so the 512-entry sine table wraps. The
                            // multiply by 362 >> 8 scales by about 1.41, so a raw offset of 4
                            // becomes 5.
                            var4 = dirtyRows[(animTick4 + var3 * 50) * 12 >> 3 & 511] >> 11;
                            var4 = var4 * 362 >> 8;
                        } else {
                            // Half the amplitude (shift 12) and a slower phase step per cell.
                            var4 = dirtyRows[(animTick4 + var3 * 25) * 5 >> 3 & 511] >> 12;
                            var4 = var4 * 362 >> 8;
                        }
                    } else if (!animating2 && difficulty == 3 && countEmptyInColumn(var3 % 8) < 2) {
                        if (countEmptyInColumn(var3 % 8) == 0) {
                            var4 = dirtyRows[(animTick4 + var3 * 50) * 12 >> 3 & 511] >> 11;
                            var4 = var4 * 362 >> 8;
                        } else {
                            var4 = dirtyRows[(animTick4 + var3 * 25) * 5 >> 3 & 511] >> 12;
                            var4 = var4 * 362 >> 8;
                        }
                    }

                    int var5 = isCellFlagged(var3)? clearFlash : clearLines;
                    int var6 = 0;
                    if (cursorColumn == var3 % 8) 
                        var6 = 27 * cursorTimer / 150;
                    var5 += cameraDy + var6;
                    int var7 = cameraDx + var4;
                    // Build-mode offsets apply only while effectTimer is strictly between 75 and
                    // 150.
                    if (buildMode && effectTimer > 75 && effectTimer < 150) {
                        var5 += verticalFallOffset(var3);
                        var7 += horizontalSlideOffset(var3);
                    }

                    int var8 = boardX2 + var3 % 8 * 28 + var7;
                    int var9 = boardY2 + var3 / 8 * 27 + var5;
                    int var10;
                    if (!isMarked(var3) && (!isHighlighted(var3) || effectTimer != 0) || blockType < 3 && !blockSolid || isFinished) {
                        var10 = 0;
                        // var4 has already been folded into var7, so it is reused here for the
                        // cell code. Codes below 16 take digit icons and 16 to 31 take letter
                        // icons, except 27. 32 and 64 take the space icon and 48 takes frame 633.
                        // Other codes draw nothing, since var10 stays 0 or becomes -1.
                        if ((var4 = getCell(var3)) < 16) 
                            var10 = itemSpriteBase + var4;
                        else if (var4 < 32) {
                           if (var4 == 27) var10 = bossSpriteBase; 
                           else {
                               var10 = enemySpriteBase + (var4 - 16);
                        }
                        } else if (var4 != 32 && var4 != 64) {
                           if (var4 == 48) var10 = 633; 
                           else if (hasFlag(var3, 1))  var10 = -1;
                        } else var10 = exitSpriteBase;

                        // Only frame ids above 0 are drawn, so 0 and -1 both skip the cell.
                        if (panelVisible && (!animating2 || isFinished) && var10 > 0) 
                            drawFrame(var10, var8, var9, 20, 0);
                    } else if (effectTimer == 0 && (effectTimer <= 0 || !isMarked(var3)) && !isDisabled && isHighlighted(var3) && !animating2) {
                        if ((var4 = getCell(var3)) < 16) 
                            var10 = coinSpriteBase + getCell(var3);
                        else if (var4 == 32)  var10 = exitSpriteBase;
                        else if (hasFlag(var3, 1))  var10 = -1;
                        else if (var4 == 27) var10 = ghostSpriteBase;
                        else var10 = ghostFrame + (var4 - 16);

                        if (var10 > -1) drawFrame(var10, var8, var9, 20, 0);
                    }
                }
            }

            // Boss units are drawn in a second pass so they sit above every cell.
            if (bossActive)
                for (int var3 = 0; var3 < boardCellCount(); ++var3) {
                    if (cellState(var3) == 1) {
                       int var4 = 0;
                        if (!animating2 && difficulty != 2 && difficulty != 3 && (isColumnOccupied(var3) || getCell(var3 % 8 + 8) > -1)) {
                            var4 = dirtyRows[(animTick4 + var3 * 25) * 5 >> 3 & 511] >> 12;
                            var4 = var4 * 362 >> 8;
                        }

                        int var5 = isCellFlagged(var3)? clearFlash : clearLines;
                        var5 += cameraDy;
                        int var6 = cameraDx + var4;
                        if (buildMode && effectTimer > 75 && effectTimer < 150) {
                            var5 += verticalFallOffset(var3);
                            var6 += horizontalSlideOffset(var3);
                        }

                        int var0 = boardX2 + var3 % 8 * 28 + var6;
                        int var7 = boardY2 + var3 / 8 * 27 + var5;
                        // Eight animation frames, each held for 100 time units.
                        int var8 = ghostDir + frameTime2 / 100 % 8;
                        // x + 14, y + 27 is the bottom centre of the 28 x 27 cell, which matches
                        // anchor 33 (Graphics.HCENTER | Graphics.BOTTOM).
                        drawFrame(var8, var0 + 14, var7 + 27, 33, 0);
                    }
                }

        }
        setClipRect(0, 0, screenWidth, screenHeight);
        if (buttonHeld && stageIndex == 4 && bossActive && panelVisible && !animating2) {
            int var0 = boardX3 + (boardRow * 28);
            // When spriteData[3] is 1, the marker ignores the clearLines offset.
            int var1 = saveData[3] == 1 ? 0 : clearLines;
            int var2 = boardX2 + cameraDx + var0 + bonusTimer5 + 14;
            int var3 = boardY2 + boardY3 + var1 + cameraDy + bonusCount3 + boardCol * 27 + 13;
           
            drawFrame(836, var2, var3, 3, 0);
            // Darken everything outside a 100x100 window around the marker
            var2 -= 50;
            var3 -= 50;
            drawRepeatRow(835, 0, 0, var2, screenHeight);
            drawRepeatRow(835, var2 + 100, 0, screenWidth - (var2 + 100),  screenHeight);
            drawRepeatRow(835, var2, 0, 100, var3);
            drawRepeatRow(835, var2, var3 + 100, 100, screenHeight - (var3 + 100));
        }

        // 224 is 8 columns of 28 pixels.
        drawPanelFrame(cameraDx + boardX2, cameraDy + boardY2, 224, boardRows() * 27);
        drawFooter();
        if (difficulty != 2) drawCounterRow();
        if (difficulty == 4 || difficulty == 3) {
            drawSlotRow();
            drawTimerBox();
        }

        drawStatusBar();
        if ((introPhase == 1 || introPhase == 2) && !introDone) 
            drawRowHighlight();
        else if (introPhase == 1 && introDone && flagW) 
            drawRowClearing();
        drawScore();
        if (getLevelState() == 2002) {
            if (bridgeOpen) {
                int var0 = boardY2 + boardRows() * 27;
                drawFrame(826, boardX2 + 112, var0, 33, 1);
            }
            if (difficulty != 2 && (gameMode != 2 || stageIndex != 5)) 
                drawArrows(0);
            if (compactLayout) 
                drawSoftKeys(false);
        }

        if (gameMode != 2 || stageIndex != 5) 
            drawBonusBanner(screenId); 
        if (buttonHeld) drawWarning(screenId);
        if (hudAlpha != 3 || !hasExtra) 
            flushRuns(0, 0);
        drawHints();
        drawPhaseCells();
        if (screenId == 2002 && !autoPlayed && !entriesDone)
            drawPopups();
        if (gameMode == 2 && stageIndex == 5) {
            drawTimerBar(screenId);
            drawBonusSpark();
        } else {
            if (difficulty!= 0 && difficulty!= 1 && difficulty!= 4 && difficulty!= 3) {
                if (difficulty == 5) 
                    drawReverseCounter();
                else if (difficulty == 6) 
                    drawClock();
            } else  drawCounter();
            if (introPhase == 0 && countdown < endCount) 
                drawCenteredClock();
            drawHeader();
        }

        drawWheel();

        if (bonusActive2) {
            String var11 = labels[36 + difficulty];
            int var13 = getCellState(1024);
            graphics.setColor(16434666);
            drawText(1024, var11, screenWidth >> 1, (screenHeight >> 1) - (var13 >> 1), 17);
            if (gameMode == 1 && difficulty != 5 && difficulty != 6) {
                var11 = labels[45];
                // cellParam is shown 1-based.
                var11 = replacePlaceholder(var11, new StringBuffer().append(cellParam + 1).toString(), 1);
                graphics.setColor(16777215);
                drawText(0, var11,  screenWidth >> 1, (screenHeight >> 1) + var13, 17);
                // Mode 1 outside difficulties 5 and 6 shows only this line, so the stage label
                // below is skipped.
                return;
            }

            if (gameMode == 1 && (difficulty == 5 || difficulty == 6)) {
                if (bestScores[difficulty] > 0) {
                    var11 = formatScore(bestScores[difficulty]);
                    int var0 = measureText(0, var11);
                    // The icon and text are centred as one block: 26 for the icon plus a 9-pixel
                    // gap, so the text starts 35 to the right. With text 60 wide on a 240-wide
                    // screen, the block is 95 wide, the icon sits at 72 and the text at 107.
                    int var12 = var0 + 9 + 26;
                    var0 = (screenWidth - var12) >> 1;
                    var12 = getCellState(0);
                    drawFrame(483, var0, (screenHeight >> 1) + var13 + (var12 >> 1), 6, 0);
                    var0 += 35;
                    graphics.setColor(16776291);
                    drawText(0, var11, var0, (screenHeight >> 1) + var13, 20);
                }

                return;
            }

            int var0 = rowStartIndex(roomIndex) + currentCol;
            int var14;
            // stageTable holds 11 ints per entry. Only field 2 values from 15 to 19 add the extra
            // label.
            if ((var14 = spriteData[var0 * 11 + 2]) >= 15 && var14 <= 19) {
                var11 = labels[47 + mapDirectionToIndex(getRow(var0))];
                graphics.setColor(16777215);
                drawText(0, var11,  screenWidth >> 1, (screenHeight >> 1) + var13, 17);
            }
        }
    }

    private static String formatTime(int var0) {
        // Time is counted in 1024ths, so >> 10 gives whole seconds, which are split into minutes,
        // tens and ones. For example, 130048 gives 127 s, which fills placeholders 1, 2 and 3 with
        // 2, 0 and 7.
        int var1 = var0 >> 10;
        int var2 = var1 / 60;
        var1 -= var2 * 60;
        int var3 = var1 / 10;
        var1 -= var3 * 10;
        String text = labels[201];
        text = replacePlaceholder(text, new StringBuffer().append(var2).toString(), 1);
        text = replacePlaceholder(text, new StringBuffer().append(var3).toString(), 2);
        text = replacePlaceholder(text, new StringBuffer().append(var1).toString(), 3);
        return text;
    }

    private static String formatScore(int var0) {
        String var1 = labels[199];
        String var2 = labels[198];
        // labels[198] is passed with the value to formatGroupedNumber, and the result fills
        // placeholder 1 of labels[199].
        var2 = formatGroupedNumber(var0, var2);
        var2 = replacePlaceholder(var1, var2, 1);
        return var2;
    }

    // Paints the board backdrop as two gradient halves, tinted by the current effect
    private static void drawPanel(int var0)
    {
       // The backdrop is one pixel larger than the 224 x (27 * rows) board on every side, hence
       // 226 wide and 2 taller.
       int var1 = boardX2 - 1;
       int var2 = boardY2 - 1;
       int var3 = 27 * boardRows() + 2;
       int var4 = 226;
       int var5 = 0;
       int var6;
       if(gameMode == 1)
       {
          var0 = 0;
       }

       // Map indexes 0, 1 and 4 split the backdrop in half, and 2 and 3 split it at one third. Any
       // other index leaves var5 at 0, so the first pass gets zero height and the second covers
       // everything.
       switch(var6 = mapDirectionToIndex(var0))
       {
       case 0:
          var5 = var3 >> 1;
          break;
       case 1:
          var5 = var3 >> 1;
          break;
       case 2:
          var5 = var3 / 3;
          break;
       case 3:
          var5 = var3 / 3;
          break;
       case 4:
          var5 = var3 >> 1;
       }

       // The caller's clip is saved here and restored at the end.
       int var7 = clipX;
       int var8 = clipY;
       int var9 = clipWidth;
       int var10 = clipHeight;
       setClipRect(var1, var2, var4, var3);

       for(int var13 = 0; var13 < 2; ++var13)
       {
          int var14 = 0;
          int var15 = 0;
          int var16 = 0;
          if(isBonusActive())
          {
             // var16 is the weight out of 256 toward the effect colour; this bonus case is a
             // triangle wave over 512 frameTime units.
             var16 = absValue(256 - (frameTime % 512));
          }
          else if(energyLevel < (gameMode == 2 && cursorHistoryY[3] == 1 ? 15000 : 10000))
          {
             var16 = 256;
          }
          else if(confirmPending2)
          {
             var16 = absValue(175 - flashTimer);
          }
          else if(animRows > -1 && animStartX < 512)
          {
             if(animRows == 0 || animRows == 2 || animRows == 3)
             {
                // Modes 0, 2 and 3 use the triangle wave at four times the rate.
                var16 = absValue(256 - ((animStartX << 2) % 512));
             }
             else if(animRows == 1 || animRows == 6 || animRows == 5)
             {
                // Modes 1, 5 and 6 give a sawtooth of period 512 >> animStartY that reverses in
                // every odd 256 block. With animStartX 300 and animStartY 1, the value is 150 %
                // 256 = 150, reversed to 106.
                int var17 = animStartX / 256;
                int var18 = 512 >> animStartY;
                var16 = (animStartX >> animStartY) % var18;
                if(var17 % 2 == 1)
                {
                   var16 = var18 - var16;
                }
             }
          }

          if(var13 == 0)
          {
             if((gameMode != 2 || stageIndex != 5) && difficulty != 2 && difficulty != 5 && difficulty != 6 && animTick2 <= 5)
             {
                // Triangle wave: frameTime 0 gives 256, 1024 gives 0, and 2048 gives 256 again.
                int var19 = absValue(256 - ((frameTime >> 2) % 512));
                // Blends two 0xRRGGBB colours with weight t out of 256. Red and blue are scaled
                // together under mask 0xFF00FF and green alone under 0xFF00, so no channel carries
                // into its neighbour. The first colour is 0, so this fades up from black, and t =
                // 128 gives half the constant.
                var14 = (0 * (256 - var19) + var19 * 16384000 & -16711936 | 0 * (256 - var19) + var19 * 50432 & 16711680) >> 8;
             }

             if(isBonusActive())
             {
                var14 = ((var14 & 16711935) * (256 - var16) + var16 * 13369344 & -16711936 | (var14 & '\uff00') * (256 - var16) + var16 * 13056 & 16711680) >> 8;
             }
             else if(energyLevel < (gameMode == 2 && cursorHistoryY[3] == 1 ? 15000 : 10000))
             {
                // The energy limit is 15000 only in game mode 2 with perkFlags[3] equal to 1, and
                // 10000 otherwise. Every copy of this expression in both passes must stay in step.
                int var22 = 6651801;
                if(energyLevel < 1024)
                {
                   // Fade-in while energy is below 1024. The weight energyLevel >> 2 runs from 0
                   // to 255, so energy 512 gives half strength. The two constant parts add up to
                   // 6651801, so the fade ends on the steady colour above.
                   var22 = (0 * (256 - (energyLevel >> 2)) + 6619289 * (energyLevel >> 2) & -16711936 | 0 * (256 - (energyLevel >> 2)) + 32512 * (energyLevel >> 2) & 16711680) >> 8;
                }
                else if(energyLevel > (gameMode == 2 && cursorHistoryY[3] == 1 ? 15000 : 10000) - 1024)
                {
                   // Mirror fade-out over the last 1024 below the limit, weighted by the remaining
                   // energy >> 2.
                   var22 = (0 * (256 - ((gameMode == 2 && cursorHistoryY[3] == 1 ? 15000 : 10000) - energyLevel >> 2)) + 6619289 * ((gameMode == 2 && cursorHistoryY[3] == 1 ? 15000 : 10000) - energyLevel >> 2) & -16711936 | 0 * (256 - ((gameMode == 2 && cursorHistoryY[3] == 1 ? 15000 : 10000) - energyLevel >> 2)) + 32512 * ((gameMode == 2 && cursorHistoryY[3] == 1 ? 15000 : 10000) - energyLevel >> 2) & 16711680) >> 8;
                }

                // This branch draws its own gradient and sets var15 to 1, so the default draw
                // below is skipped. In the second pass var14 plays that flag role instead. Both
                // are reset to 0 at the start of each pass.
                drawGradient(var1, var2, 226, var5, var22, var14, screenHeight >> 3);
                var15 = 1;
             }
             else if(confirmPending2)
             {
                var14 = ((var14 & 16711935) * (256 - var16) + (paletteTable[9] & 16711935) * var16 & -16711936 | (var14 & '\uff00') * (256 - var16) + (paletteTable[9] & '\uff00') * var16 & 16711680) >> 8;
             }
             else if(animRows > -1 && animStartX < 512)
             {
                // Same blend, toward the palette entry selected by animColumns.
                var14 = ((var14 & 16711935) * (256 - var16) + (paletteTable[animColumns] & 16711935) * var16 & -16711936 | (var14 & '\uff00') * (256 - var16) + (paletteTable[animColumns] & '\uff00') * var16 & 16711680) >> 8;
             }

             if(var15 == 0)
             {
                drawGradient(var1, var2, 226, var5, 0, var14, screenHeight >> 3);
             }
          }
          else
          {
             if((gameMode != 2 || stageIndex != 5) && difficulty != 2 && difficulty != 5 && difficulty != 6 && animTick2 <= 5)
             {
                int var24 = absValue(256 - ((frameTime >> 2) % 512));
                var15 = (0 * (256 - var24) + var24 * 16384000 & -16711936 | 0 * (256 - var24) + var24 * 50432 & 16711680) >> 8;
             }

             if(isBonusActive())
             {
                var15 = ((var15 & 16711935) * (256 - var16) + var16 * 13369344 & -16711936 | (var15 & '\uff00') * (256 - var16) + var16 * 13056 & 16711680) >> 8;
             }
             else if(energyLevel < (gameMode == 2 && cursorHistoryY[3] == 1 ? 15000 : 10000))
             {
                int var20 = 6651801;
                if(energyLevel < 1024)
                {
                   var20 = (0 * (256 - (energyLevel >> 2)) + 6619289 * (energyLevel >> 2) & -16711936 | 0 * (256 - (energyLevel >> 2)) + 32512 * (energyLevel >> 2) & 16711680) >> 8;
                }
                else if(energyLevel > (gameMode == 2 && cursorHistoryY[3] == 1 ? 15000 : 10000) - 1024)
                {
                   var20 = (0 * (256 - ((gameMode == 2 && cursorHistoryY[3] == 1 ? 15000 : 10000) - energyLevel >> 2)) + 6619289 * ((gameMode == 2 && cursorHistoryY[3] == 1 ? 15000 : 10000) - energyLevel >> 2) & -16711936 | 0 * (256 - ((gameMode == 2 && cursorHistoryY[3] == 1 ? 15000 : 10000) - energyLevel >> 2)) + 32512 * ((gameMode == 2 && cursorHistoryY[3] == 1 ? 15000 : 10000) - energyLevel >> 2) & 16711680) >> 8;
                }

                drawGradient(var1, var2 + var5, 226, var3 - var5, var15, var20, screenHeight >> 3);
                var14 = 1;
             }
             else if(confirmPending2)
             {
                var15 = ((var15 & 16711935) * (256 - var16) + (paletteTable[9] & 16711935) * var16 & -16711936 | (var15 & '\uff00') * (256 - var16) + (paletteTable[9] & '\uff00') * var16 & 16711680) >> 8;
             }
             else if(animRows > -1 && animStartX < 512)
             {
                var15 = ((var15 & 16711935) * (256 - var16) + (paletteTable[animColumns] & 16711935) * var16 & -16711936 | (var15 & '\uff00') * (256 - var16) + (paletteTable[animColumns] & '\uff00') * var16 & 16711680) >> 8;
             }

             if(var14 == 0)
             {
                drawGradient(var1, var2 + var5, 226, var3 - var5, var15, 0, screenHeight >> 3);
             }
          }
       }

       setClipRect(var7, var8, var9, var10);
    }

    // True during the bonus window at the end of each phase cycle
    private static boolean isBonusActive()
    {
       int var0 = 0;
       switch(stageIndex)
       {
       case 1:
          var0 = 25000;
          break;
       case 2:
          var0 = 15000;
          break;
       case 3:
          var0 = 20000;
          break;
       case 4:
          var0 = 10000;
       }

       // Phases other than 1 to 4 never have a bonus window.
       if(var0 == 0)
       {
          return false;
       }
       else
       {
          // The window is open only while buttonHeld. In phases 1, 3 and 4 it repeats over the
          // last 2500 units of every cycle. In phase 1, frameTime2 73000 gives 23000, which is
          // above 22500, so the result is true.
          if(buttonHeld)
          {
             // Phase 2 does not repeat: its window is the single span of frameTime2 from 10000 to
             // 15000, with no modulo.
             if(stageIndex != 2)
             {
                if(frameTime2 % var0 > var0 - 2500 && frameTime2 % var0 < var0)
                {
                   return true;
                }
             }
             else if(frameTime2 > var0 - 5000 && frameTime2 < var0)
             {
                return true;
             }
          }

          return false;
       }
    }

    // Seven rooms share five themes; the rooms past the fourth keep the last theme.
    private static int mapDirectionToIndex(int room) {
        return room > 4 ? 4 : room;
    }

    // Vertical gradient from topColor to bottomColor in the given number of bands.
    private static void drawGradient(int x, int y, int w, int h, int topColor, int bottomColor, int bands) {
        if (bands < 1) {
            bands = 1;
        }
        for (int i = 0; i < bands; i++) {
            int t = (i << 8) / bands;
            int color = ((topColor & 16711935) * (256 - t) + (bottomColor & 16711935) * t & -16711936 | (topColor & '\uff00') * (256 - t) + (bottomColor & '\uff00') * t & 16711680) >>> 8;
            int top = y + h * i / bands;
            int bottom = y + h * (i + 1) / bands;
            graphics.setColor(color);
            graphics.fillRect(x, top, w, bottom - top);
        }
    }
}
