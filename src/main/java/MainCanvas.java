import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas implements Runnable, CommandListener {
    // ---- NEW FIELDS (not in GameScreen.java) ----
    private static int[] previewGems;
    private static int gridH;
    private static boolean compactTop;
    private static int[] cursorPath;
    private static boolean flagU;
    private static int cheatCode;
    private static int wheelAngle;
    private static int wheelMode;
    private static int wheelRange;
    private static int wheelActive;
    private static int bossTimer;
    private static boolean exitLocked;


    private static void drawStatusBar() {
        if (bridgeOpen && !animating2) {
            // In buildMode the marker stays hidden until dropTimer reaches 75.
            if (!buildMode || dropTimer >= 75) {
                int rowX = boardX3 + boardRow * 28;
                int cursorOffset = 0;
                if (saveData[3] != 1) {
                    cursorOffset = clearLines;
                }
                int iconId = 647;
                if (gameMode == 2 && stageIndex == 5 && bossAlive) {
                    iconId++;
                }
                // The icon is centred on its 28x27 cell. (imageWidth - 28) >> 1 is parsed that way
                // because >> binds weaker than minus. A 36-pixel icon is therefore moved 4 pixels
                // left.
                int x = boardX2 + cameraDx + rowX + bonusTimer5 - (imageWidth(iconId) - 28 >> 1);
                int y2 = boardY2 + boardY3 + cursorOffset + cameraDy + bonusCount3 + boardCol * 27
                        - (imageHeight(iconId) - 27 >> 1);
                drawFrame(iconId, x, y2, 20, 0);
                if (introDone) {
                    drawFrame(enemySpriteBase + bonusStep, x, y2, 20, 0);
                }
                if (exitLocked) {
                    int cx = x + (imageWidth(iconId) >> 1);
                    int cy = y2 + (imageHeight(iconId) >> 1);
                    // one marker on each side of the icon
                    for (int k = 0; k < 4; k++) {
                        int px = cx;
                        int py = cy;
                        int anchor;
                        if (k == 0) {
                            // In Graphics anchor values, 6 is LEFT|VCENTER, 17 is TOP|HCENTER, 10
                            // is RIGHT|VCENTER and 33 is BOTTOM|HCENTER. Each anchor matches the
                            // side the marker is pushed to.
                            px += imageWidth(iconId) >> 1;
                            anchor = 6;
                        } else if (k == 1) {
                            py += imageHeight(iconId) >> 1;
                            anchor = 17;
                        } else if (k == 2) {
                            px -= imageWidth(iconId) >> 1;
                            anchor = 10;
                        } else {
                            py -= imageHeight(iconId) >> 1;
                            anchor = 33;
                        }
                        drawFrame(826, px, py, anchor, k);
                    }
                }
            }
        }
    }

    private static void drawCounterRow() {
        if (difficulty == 1 && fadeStep != 1 && (gameMode != 2 || stageIndex != 5)) {
            return;
        }

        int rowY = boardY2 + boardRows() * 27 + cameraDy;
        // These band heights of 13 and 18 must match the ones in drawFooter and drawSlotRow, or
        // the row and its frame will not line up.
        int rowH = compactTop ? 13 : 18;
        // The clip keeps the sprites inside the row band. It must be set back to full screen at
        // 182, or later drawing would be cut to this band.
        setClipRect(0, rowY, screenWidth, rowH);
        for (int slot = 0; slot < 8; slot++) {
            if (slot < glowRadius) {
                int slotX = boardX2 + slot * 28 + cameraDx;
                int drawEnemyCount = 0;

                // Cell codes below 16 use the ghostY frames, and 16..31 use the enemySpriteBase
                // frames, except 27, which uses the boss frame. 32 and 48 have their own frames.
                // Any other code leaves frame 0.
                if (borderCells[slot] < 16) {
                    drawEnemyCount = itemSpriteBase + borderCells[slot];
                } else if (borderCells[slot] < 32) {
                    if (borderCells[slot] == 27) {
                        drawEnemyCount = bossSpriteBase;
                    } else {
                        drawEnemyCount = enemySpriteBase + (borderCells[slot] - 16);
                    }
                } else if (borderCells[slot] == 32) {
                    drawEnemyCount = exitSpriteBase;
                } else if (borderCells[slot] == 48) {
                    drawEnemyCount = 633;
                }

                drawFrame(drawEnemyCount, slotX, rowY, 20, 0);
            }
        }

        setClipRect(0, 0, screenWidth, screenHeight);
    }

    private static void drawSlotRow() {
        int rowY = boardY2 + cameraDy;
        int rowH = compact ? 13 : 18;

        // This band lies just above the board's top edge. The sprites are drawn with anchor 36 so
        // their bottoms sit on rowY.
        setClipRect(0, rowY - rowH, screenWidth, rowH);

        for (int slot = 0; slot < 8; slot++) {
            if (slot < gridH) {
                int slotX = boardX2 + slot * 28 + 1;
                int blockId = previewGems[slot];
                int drawEnemyCount = 0;

                if (blockId < 16) {
                    drawEnemyCount = itemSpriteBase + blockId;
                } else {
                    if (borderCells[slot] == 27) {
                        drawEnemyCount = bossSpriteBase;
                    } else {
                        drawEnemyCount = enemySpriteBase + (blockId - 16);
                    }
                }

                drawFrame(drawEnemyCount, slotX, rowY, 36, 0);
            }
        }

        setClipRect(0, 0, screenWidth, screenHeight);
    }

    private static void drawTimerBox() {
        int baseX = boardX2;
        int baseY = boardY2;
        int drawX;
        int drawY;

        if (compact) {
            // The board is 8 * 28 = 224 pixels wide. A 112-pixel middle piece starting 56 pixels
            // in leaves 56 on each side, so the box is centred.
            drawX = baseX + 56 + cameraDx;
            drawY = baseY + cameraDy;

            drawFrame(760, drawX, drawY, 40, 0);
            drawRepeatRow(761, drawX, drawY - imageHeight(760), 112, imageHeight(760));
            drawX += 112;
            drawFrame(762, drawX, drawY, 36, 0);
            return;
        }

        drawX = baseX + 56 + cameraDx;
        drawY = baseY + cameraDy;

        drawFrame(752, drawX, baseY, 40, 5);
        fillTiledSprite(754, drawX, drawY - imageHeight(752), 112, imageHeight(752), 5);
        drawX += 112;
        drawFrame(755, drawX, drawY, 36, 5);
    }

    private static void drawFooter() {
        int x = boardX2 + cameraDx;
        int y = boardY2 + boardRows() * 27 + cameraDy;
        int h = compactTop ? 13 : 18;

        // 224 is the full board width of 8 cells of 28 pixels.
        drawRepeatRow(825, x, y, 224, h);
        // Difficulties 3 and 4 also get an edge above the board, with the compact height rule of
        // the slot row.
        if (difficulty == 3 || difficulty == 4) {
            y = boardY2 + cameraDy;
            h = compact ? 13 : 18;
            drawRepeatRow(825, x, y - h, 224, h);
        }
    }

    private static void drawHeader() {
        int baseX = boardX2;
        int rowY = boardY2 + boardRows() * 27;

        if (compactTop) {
            int x = baseX + 56 + cameraDx;
            int y = rowY + cameraDy;

            drawFrame(757, x, y, 24, 0);
            drawRepeatRow(758, x, y, 112, imageHeight(757));
            drawFrame(759, x + 112, y, 20, 0);
        } else {
            int x = baseX + 56 + cameraDx;
            int y = rowY + cameraDy;

            drawFrame(753, x, y, 24, 0);
            drawRepeatRow(754, x, y, 112, imageHeight(752));
            drawFrame(756, x + 112, y, 20, 0);
        }
    }

    private static void drawPanelFrame(int x, int y, int extra, int h) {
        int cornerW = imageWidth(780);
        int edgeH = imageHeight(781);
        drawFrame(779, x, y, 40, 0);
        drawFrame(779, x + 224, y, 36, 4);
        drawRepeatRow(781, x, y - edgeH, 224, imageHeight(781));
        drawFrame(779, x, y + h, 24, 5);
        drawFrame(779, x + 224, y + h, 20, 2);
        fillTiledSprite(781, x, y + h, 224, imageHeight(781), 5);
        drawRepeatRow(780, x - cornerW, y, imageWidth(780), h);
        fillTiledSprite(780, x + 224, y, imageWidth(780), h, 4);
    }

    private static void drawWheel() {
        if (wheelActive == -1) {
            return;
        }

        int baseW = 266;
        int baseH = 283;
        int originalX = (screenWidth - baseW >> 1) + cameraDx;
        int top = screenHeight - baseH >> 1;
        // Shift operators bind weaker than minus, so top is (screenHeight - 283) / 2. A third of
        // the space left below the panel is then added. For a 320-pixel screen: top = 18, below =
        // 19, 19 / 3 = 6, y = 24.
        int originalY = top + ((screenHeight - (top + baseH)) / 3 + cameraDy);
        int x = originalX;
        int y = originalY;
        int drawW = baseW;
        int drawH = baseH;
        boolean plain = true;

        int active = wheelActive;
        int mode = wheelMode;
        int range = wheelRange;
        int angle = wheelAngle;
        if (mode > 0) {
            if (active == 1) {
                // When active is 1 the progress is reversed, so the same angle runs the zoom the
                // other way.
                angle = range - angle;
            }

            // The scale has 10 fractional bits. When angle is half of range the scale is 512 and
            // the panel is drawn at half size. range must not be 0, or the division throws
            // ArithmeticException.
            int scale = (angle << 10) / range;
            int cx = originalX + baseW / 2;
            int cy = originalY + baseH / 2;

            if (mode == 1) {
                drawW = scale * baseW >> 10;
                drawH = scale * baseH >> 10;
                x = cx - (drawW >> 1);
                y = cy - (drawH >> 1);
            }

            // Zoomed frames draw only the panel. The cells and the cursor below are skipped by the
            // return at 351.
            plain = false;
        } else if (angle < 500) {
            // decaying wobble of the panel size
            int scale = (500 - angle >> 5) * 362 >> 8;
            // The & 511 wraps the index into a 512-entry table, so dirtyRows needs at least 512
            // entries. dy reads 128 entries later, a quarter of that wrap, so the two axes are out
            // of step.
            int dx = dirtyRows[angle << 4 >> 3 & 511] * scale >> 12;
            int dy = dirtyRows[(angle << 4 >> 3) + 128 & 511] * scale >> 12;

            drawW = baseW + dx;
            drawH = baseH + dy;
            x -= dx >> 1;
            y -= dy >> 1;
        }

        // This test picks between the two cell layouts and is repeated word for word at 359, 360,
        // 377 and 395, so all five copies must be changed together.
        if ((gameMode != 2 && getLevelState() != 2064) || cursorHistoryY[0] != 1) {
            for (int k = 0; k < cheatTimer * 3; k++) {
                // The test reduces to k % 2 == 0, so only odd k get a backing patch: 1, 3, 5 and
                // 7, the edge cells of the 3x3 grid. k is limited to cheatTimer * 3.
                if ((k % 2 == 0 && k != 4) || k == 4) {
                    continue;
                }
                // The constants add up to k % 3 * 75 - 120. For k = 1 that is dx = -45 and dx2 =
                // -120, measured from the screen centre and the grid centre row.
                int dx = k % 3 * 75 - 83 + 8 - 41 - 4;
                int dx2 = k / 3 * 75 - 83 + 8 - 41 - 4;
                drawNinePatch(789, (screenWidth >> 1) + dx, originalY + 133 + dx2, 91, 100, true);
            }
            // The offsets add up to -45, which puts the 87x87 centre patch around the middle cell.
            drawRepeatRow(793, (screenWidth >> 1) + 79 - 83 + 4 - 41 - 4,
                    originalY + 133 + 79 - 83 + 4 - 41 - 4, 87, 87);
        } else {
            drawNinePatch(789, x, y, drawW, drawH, true);
        }

        if (!plain) {
            return;
        }

        for (int k = 0; k < cheatTimer * 3; k++) {
            int imgX;
            int imgY;
            // the default layout uses the four edge cells of a 75-pixel grid, the other one a full 83-pixel grid
            if (((gameMode != 2 && getLevelState() != 2064) || cursorHistoryY[0] != 1) && k != 4) {
                if (k > ((gameMode != 2 && getLevelState() != 2064) || cursorHistoryY[0] != 1 ? 4 : 8)) {
                    continue;
                }
                // Cell k is placed at grid index 2k + 1. For k = 2 that is index 5, so column 2
                // and row 1, and x = centre + 75. Only k 0..3 reach this line, because k == 4
                // takes the other branch and k above 4 is skipped.
                imgX = (screenWidth >> 1) + ((k << 1) + 1) % 3 * 75 - 83 + 8;
                imgY = originalY + 133 + ((k << 1) + 1) / 3 * 75 - 83 + 8;
            } else {
                imgX = (screenWidth >> 1) + k % 3 * 83 - 83;
                imgY = originalY + 133 + k / 3 * 83 - 83;
            }

            if (k == 4) {
                drawFrame(800, imgX, imgY, 3, 0);
            } else {
                drawFrame(798, imgX, imgY, 3, 0);
                if (k < activeCount || (k > 4 && k < activeCount + 1)) {
                    // The centre cell has no histogram entry, so cells after it read one index
                    // back.
                    int dx = k < 4 ? cursorHistoryX[k] : cursorHistoryX[k - 1];

                    if ((gameMode != 2 && getLevelState() != 2064) || cursorHistoryY[0] != 1) {
                        // The cursor sits at column cheatCode and row cheatIndex. The cell under
                        // it uses frames from 807 instead of 9, so both layouts must map k to the
                        // same column and row as the cursor drawn at 396.
                        if (((k << 1) + 1) % 3 == cheatCode && ((k << 1) + 1) / 3 == cheatIndex) {
                            dx += 807;
                        } else {
                            dx += 9;
                        }
                    } else if (k % 3 == cheatCode && k / 3 == cheatIndex) {
                        dx += 807;
                    } else {
                        dx += 9;
                    }
                    drawFrame(dx, imgX, imgY, 3, 0);
                }
            }
        }

        int cursorX;
        int cursorY;
        if ((gameMode != 2 && getLevelState() != 2064) || cursorHistoryY[0] != 1) {
            cursorX = (screenWidth >> 1) + cheatCode * 75 - 83 + 8;
            cursorY = originalY + 133 + cheatIndex * 75 - 83 + 8;
        } else {
            cursorX = (screenWidth >> 1) + cheatCode * 83 - 83;
            cursorY = originalY + 133 + cheatIndex * 83 - 83;
        }
        drawFrame(799, cursorX, cursorY, 3, 0);
    }

    private static void drawDiceRow() {
        resetDiceState();

        for (int n = 0; n < 20; n++) {
            if (flagU) {
                // Twenty sparks start at the horizontal centre, at height blockY. flagU chooses
                // the third argument.
                spawnRandomSpark(screenWidth >> 1, blockY, 1, 6);
            } else {
                spawnRandomSpark(screenWidth >> 1, blockY, 3, 6);
            }
        }
    }

    private static void drawAnimatedSprite(int p0, int drawX, int drawY, int p3, boolean shadow) {
        int imgId = p0;
        int bobOffset;
        int i;

        if (p3 == 2101) {
            // Offsets are stored as (x, y) pairs for each imgId, starting at 1, so imgId 3 reads
            // entries 4 and 5. They apply only when p3 is 2101.
            drawX += kickTable[imgId - 1 << 1];
            drawY += kickTable[(imgId - 1 << 1) + 1];
        }

        int shakeOffset = 0;
        if (p3 == 2101 && bossSpawned && imgId == bonusKind2) {
            // Only the sprite that matches bonusKind2 gets this lift. It is subtracted from y
            // below, so the parts move up the screen.
            shakeOffset = interpolate(0, screenHeight, bossTimer, 2000);
        }

        if (imgId == 1) {
            // This is a triangle wave from 0 to 20 with a period of 800 in blockCol. For example,
            // 0 gives 20, 400 gives 0 and 780 gives 19.
            int bob = abs(20 - blockCol / 20 % 40);
            bobOffset = bob;

            // While lifted, only part 977 is drawn and it is the one that rises. 979 and 978 are
            // left out.
            if (p3 != 2101 || !bossSpawned) {
                drawAlignedSprite(979, drawX, drawY - bobOffset, 3, 0);
            }

            drawAlignedSprite(977, drawX, drawY - bobOffset - shakeOffset, 3, 0);
            if (p3 != 2101 || !bossSpawned) {
                drawAlignedSprite(978, drawX, drawY - bobOffset, 3, 0);
            }

            if (shadow) {
                drawAlignedSprite(827, drawX, drawY - bobOffset, 3, 0);
            }
        } else if (imgId == 2) {
            for (int k = 0; k < 10; k++) {
                i = k + 985;
                // Each part reads the table k * 32 + (k % 5) * 16 entries further on. For k = 3
                // that is 144, so the parts sway out of step.
                int offset = dirtyRows[4 * blockCol + (k << 8) + (k % 5 << 7) >> 3 & 511];
                // The shifts come to about offset >> 10. For example, 4096 gives 4.
                bobOffset = offset << 9 >> 8 >> 11;
                if (p3 == 2101 && bossSpawned) {
                    bobOffset -= shakeOffset;
                    // The lower parts rise faster. k = 0 gets twice shakeOffset and k = 9 gets 1.2
                    // times.
                    bobOffset -= shakeOffset / (1 + k / 2);
                }

                drawAlignedSprite(i, drawX, drawY + bobOffset, 3, 0);
                if (shadow) {
                    if (k == 7) {
                        drawAlignedSprite(828, drawX, drawY + bobOffset, 3, 0);
                    } else if (k == 9) {
                        drawAlignedSprite(829, drawX, drawY + bobOffset, 3, 0);
                    }
                }
            }
        } else if (imgId == 5) {
            for (int k = 0; k < 10; k++) {
                i = k + 1025;
                int offset = dirtyRows[4 * blockCol + (k << 8) + (k % 5 << 7) >> 3 & 511];
                bobOffset = offset << 9 >> 8 >> 11;
                if (p3 == 2101 && bossSpawned) {
                    int shift = 0;
                    if (k == 6) {
                        shift = shakeOffset >> 2;
                    } else if (k == 2 || k == 4 || k == 7) {
                        shift = shakeOffset >> 3;
                    } else if (k == 1 || k == 3 || k == 8) {
                        shift = shakeOffset >> 4;
                    } else if (k == 0 || k == 5 || k == 9) {
                        shift = shakeOffset >> 5;
                    }

                    // Every part rises by shakeOffset plus an extra 1/4 to 1/32 of it, so the
                    // figure spreads apart as it lifts.
                    bobOffset -= shakeOffset + shift;
                }

                drawAlignedSprite(i, drawX, drawY + bobOffset, 3, 0);
            }
        } else if (imgId == 100) {
            for (int k = 0; k < 10; k++) {
                i = k + 858;
                int offset = dirtyRows[4 * blockCol + (k << 8) + (k % 5 << 7) >> 3 & 511];
                // Shifting right by 9 instead of 8 halves the sway, to about offset >> 11.
                bobOffset = offset << 9 >> 9 >> 11;

                drawAlignedSprite(i, drawX, drawY + bobOffset, 10, 0);
                if (shadow && k == 6) {
                    drawAlignedSprite(868, drawX, drawY + bobOffset, 10, 0);
                }
            }
        } else if (imgId == 3) {
            for (int k = 0; k < 20; k++) {
                i = k + 995;
                if (i == 998 || i == 1002 || i == 1006 || i == 1009) {
                    // Parts move by 280/256 to 500/256 of blockW >> 12. With blockW = 16384, the
                    // 280 group moves 4 and the 500 group moves 7.
                    bobOffset = 280 * blockW >> 8 >> 12;
                    if (p3 == 2101 && bossSpawned) {
                        bobOffset -= shakeOffset;
                        bobOffset -= shakeOffset >> 3;
                    }
                } else if (i == 997 || i == 1001 || i == 1005 || i == 1010) {
                    bobOffset = 330 * blockW >> 8 >> 12;
                    if (p3 == 2101 && bossSpawned) {
                        bobOffset -= shakeOffset;
                        bobOffset -= shakeOffset >> 4;
                    }
                } else if (i == 996 || i == 1000 || i == 1004 || i == 1011 || i == 1013 || i == 1007) {
                    bobOffset = 410 * blockW >> 8 >> 12;
                    if (p3 == 2101 && bossSpawned) {
                        int shift = shakeOffset >> 5;
                        if (i == 1013 || i == 1007) {
                            shift = shakeOffset >> 2;
                        }

                        bobOffset -= shakeOffset + shift;
                    }
                } else if (i == 995 || i == 999 || i == 1003 || i == 1012) {
                    bobOffset = 500 * blockW >> 8 >> 12;
                    if (p3 == 2101 && bossSpawned) {
                        bobOffset -= shakeOffset;
                        bobOffset -= shakeOffset >> 6;
                    }
                } else {
                    bobOffset = blockW >> 12;
                    if (p3 == 2101 && bossSpawned) {
                        bobOffset -= shakeOffset;
                        bobOffset -= shakeOffset >> 2;
                    }
                }

                drawAlignedSprite(i, drawX, drawY + bobOffset, 3, 0);
            }

            if (shadow) {
                for (int k = 0; k < 3; k++) {
                    i = k + 832;
                    if (k == 2) {
                        bobOffset = blockW >> 12;
                    } else {
                        bobOffset = 410 * blockW >> 8 >> 12;
                    }

                    drawAlignedSprite(i, drawX, drawY + bobOffset, 3, 0);
                }
            }
        } else if (imgId == 4) {
            for (int k = 0; k < 10; k++) {
                i = k + 1015;
                // Here blockCol is multiplied by 8 instead of 4, so this figure sways at twice the
                // rate.
                int offset = dirtyRows[8 * blockCol + (k << 8) + (k % 5 << 7) >> 3 & 511];
                bobOffset = offset << 9 >> 8 >> 11;
                if (p3 == 2101 && bossSpawned) {
                    int shift = 0;
                    if (k == 4 || k == 6) {
                        shift = shakeOffset >> 2;
                    } else if (k == 5 || k == 2 || k == 7) {
                        shift = shakeOffset >> 3;
                    } else if (k == 1 || k == 8) {
                        shift = shakeOffset >> 4;
                    } else if (k == 0 || k == 9) {
                        shift = shakeOffset >> 5;
                    } else if (k == 3) {
                        shift = shakeOffset >> 6;
                    }

                    bobOffset -= shakeOffset + shift;
                }

                drawAlignedSprite(i, drawX, drawY + bobOffset, 3, 0);
                if (k == 5 && shadow) {
                    drawAlignedSprite(837, drawX, drawY + bobOffset, 3, 0);
                }
            }
        }
    }

    private static void drawWaveRow(int drawX, int drawY, int p2) {
        int i;

        int bobOffset;
        for (int wave = 0; wave < 2; wave++) {
            i = wave + 1;
            // The two layers are 48 entries apart in the table.
            int offset = dirtyRows[3 * blockCount + (i << 8) + (i << 7) >> 3 & 511];
            bobOffset = offset << 9 >> 8 >> 11;
            int imgId = wave == 0 ? 504 : 496;

            drawAlignedSprite(imgId, drawX, drawY + bobOffset, p2, 0);
            if (wave == 1 && cursorStartX == 0) {
                drawAlignedSprite(512, drawX, drawY + bobOffset, p2, 0);
                drawAlignedSprite(495, drawX, drawY + bobOffset, p2, 0);
            }

            if (wave == 0 && cursorStartY > 0) {
                drawAlignedSprite(imgId + cursorStartY, drawX, drawY + bobOffset, p2, 0);
            } else if (wave == 1 && cursorStartX > 0) {
                drawAlignedSprite(imgId + cursorStartX, drawX, drawY + bobOffset, p2, 0);
            }
        }
    }

    private static void drawClippedPanel(int centerX, int centerY, int width, boolean selected) {
        int baseId = selected ? 42 : 40;
        int baseW = imageWidth(baseId);
        int baseH = imageHeight(baseId - 1);
        int x = centerX - (width >> 1);
        int y = centerY - (baseH >> 1);

        drawFrame(baseId, x, y, 20, 0);
        int fillH = baseH;
        int fillW = width - baseW * 2;
        int secondY = y;
        int secondX = x + baseW;
        int fillId = baseId - 1;

        int prevClipX = clipX;
        int prevClipY = clipY;
        int prevClipW = clipWidth;
        int prevClipH = clipHeight;

        // itemCounts is used as scratch space for x, y, w and h. Its first four entries are
        // overwritten.
        itemCounts[0] = prevClipX;
        itemCounts[1] = prevClipY;
        itemCounts[2] = prevClipW;
        itemCounts[3] = prevClipH;

        // intersect the current clip with the middle fill area
        for (int axis = 0; axis < 2; axis++) {
            int start = axis == 0 ? secondX : secondY;
            int size = axis == 0 ? fillW : fillH;
            int end = start + size;
            int over = itemCounts[axis] + itemCounts[axis + 2] - end;

            // With clip x = 0, w = 240 and a fill spanning 20..200: over = 40 gives w = 200, then
            // under = 20 gives x = 20 and w = 180.
            if (over > 0) {
                itemCounts[axis + 2] -= over;
            }

            int under = start - itemCounts[axis];
            if (under > 0) {
                itemCounts[axis] += under;
                itemCounts[axis + 2] -= under;
            }
        }

        // If the fill does not overlap the clip, no tiles are drawn. The last tile can run past
        // the fill, and the clip cuts it off there.
        if (itemCounts[2] > 0 && itemCounts[3] > 0) {
            setClipRect(itemCounts[0], itemCounts[1], itemCounts[2], itemCounts[3]);

            int tileW = imageWidth(fillId);
            int tileH = imageHeight(fillId);

            for (int py = secondY; py < secondY + fillH; py += tileH) {
                for (int px = secondX; px < secondX + fillW; px += tileW) {
                    drawFrame(fillId, px, py, 20, 0);
                }
            }
        }

        // The clip is restored before the right cap is drawn, so the cap is not cut away.
        // Transform 4 draws the cap on the right side.
        setClipRect(prevClipX, prevClipY, prevClipW, prevClipH);
        drawFrame(baseId, x + width - baseW, y, 20, 4);
    }

    private static void drawTitle() {
        int w = screenWidth;
        int h = screenHeight;

        drawFrame(8, w >> 1, 3 * h >> 2, 17, 0);
    }

    private static void drawBanner(int bgMode) {
        int w = screenWidth;
        int h = screenHeight;

        if (bgMode == -1) {
            int cloudY = h >> 2;
            drawGradient(0, 0, w, h, 0x0B85C2, 0xFFFFFF, cloudY);
        } else {
            int cloudY;
            // The band height in pixels is cameraY >> 12. Nothing is drawn when it is 0 or less.
            if ((cloudY = cameraY >> 12) > 0) {
                drawGradient(0, 0, w, cloudY, 0x0B85C2, 0xBCDEEF, h >> 3);
            }
        }
    }

    private static void setupLevel(boolean restoreSelection, boolean skipRandom, boolean keepState) {
        blockBroken = false;
        blockWeight = 1;

        switch (difficulty) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                // Difficulties 0..4 read cursorPath at their own index and are capped at 20.
                // Difficulties 5 and 6 always use 1.
                blockWeight = min(cursorPath[difficulty] + 1, 20);
                break;
            case 5:
                if (hasFlagA != 1) {
                    blockBroken = true;
                }
                blockWeight = 1;
                break;
            case 6:
                if (farmCount != 1) {
                    blockBroken = true;
                }
                blockWeight = 1;
                break;
            default:
                break;
        }

        if (!skipRandom) {
            // All five entries get the value for the current difficulty.
            for (int i = 0; i < 5; i++) {
                blockIds[i] = min(cursorPath[difficulty] + 1, 20);
            }
        }

        blockVisible = false;
        layoutPanel();

        if (restoreSelection) {
            // A negative cellParam skips startMove, but the state is still saved.
            if (cellParam >= 0) {
                int saved = cellParam;
                // cellParam is kept below blockWeight. startMove is still given the value read
                // before this step.
                if (cellParam >= blockWeight) {
                    cellParam = blockWeight - 1;
                }
                jumpToIndex(0, saved);
            }

            saveState();
            // The restore path ends here, so the start at 740 never runs after a restore.
            return;
        }

        // Only difficulties 0..4 have a blockIds entry, since the array is filled at indices 0..4.
        if (difficulty < 5) {
            jumpToIndex(0, blockIds[difficulty]);
        }
    }

    private static void drawRepeatRow(int image, int x, int y, int w, int h) {
        fillTiledSprite(image, x, y, w, h, 0);
    }

    private static void resetDiceState() {
        resetTables();
    }
}
