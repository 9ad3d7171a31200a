import java.io.DataOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Main game canvas.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
   // ---- NEW FIELDS (not in GameScreen.java) ----
   private static int cursorTimer;
   private static int scrollPos;
   private static int pathLength2;
   private static boolean pathActive;
   private static int pathStartX;
   private static boolean pathBlocked;
   private static int gateX;
   private static int accumulatedScore;
   private static int gateHeight;
   private static boolean gateOpen;
   private static int gateTimer;
   private static int gateCount;
   private static int gateSpeed;
   private static boolean gateClosed;
   private static int gateGroup;
   private static boolean resetRequested;
   private static boolean saveRequested;
   private static boolean bossAlive;
   private static boolean doorLocked;
   private static int doorDir;
   private static int doorW;
   private static int doorTimer2;
   private static boolean doorAnim;

   private static void tickPhase(final int n) {
      GameScreen.scrollPos += n;
      // pathLength2 is not rewound when a cycle ends, so its timestamps in pathBuffer stay
      // comparable across the scrollPos rewind.
      GameScreen.pathLength2 += n;
      if (GameScreen.gateOpen) {
         GameScreen.gateTimer += n;
      }
      // Modes other than 1 to 5 have no scripted visitor.
      switch (GameScreen.stageIndex) {
         case 2: {
            if (!GameScreen.pathActive) {
               GameScreen.pathActive = true;
               int bestColumn = -1;
               int n2 = -1;
               for (int i = 0; i < 8; ++i) {
                  final int firstFilledRow = firstFilledRow(i);
                  // Keeps the column with the largest firstFilledRow. A tie, or any value once the
                  // best has reached 7, replaces the pick only on a 50% coin flip.
                  if (firstFilledRow > n2 && n2 < 7) {
                     n2 = firstFilledRow;
                     bestColumn = i;
                  }
                  else if (firstFilledRow >= n2 && nextPositiveRandom() % 2 == 1) {
                     n2 = firstFilledRow;
                     bestColumn = i;
                  }
               }
               GameScreen.gateGroup = bestColumn;
               // Approach time is the pixels from the off-screen start x (max(screenWidth, 452) +
               // 75) to the chosen column's x, at 500 units per 28-pixel column, in 12-bit fixed
               // point. Example: screenWidth 240, boardX2 0, gateGroup 2 gives 527 - 134 = 393 px,
               // and 393 / 28 * 500 gives 7017.
               GameScreen.queueTail = (max(GameScreen.screenWidth, 452) + 75 - (GameScreen.boardX2 + GameScreen.gateGroup * 28 + 78) << 12) / 28 * 500 >> 12;
               if (GameScreen.resetRequested) {
                  GameScreen.scrollPos = 15000 - GameScreen.queueTail;
                  GameScreen.resetRequested = false;
               }
               break;
            }
            // The approach starts at 15000 - queueTail so that it ends exactly at 15000, when the
            // first drop happens.
            final int n3 = 15000 - GameScreen.queueTail;
            if (GameScreen.scrollPos > 15000) {
               if (!GameScreen.gateClosed) {
                  GameScreen.gateClosed = true;
                  // Each visit makes 3 to 6 drops. The first happens right away and each later one
                  // waits for cursorTimer to run down from 150. gateSpeed keeps the total for
                  // timing the exit.
                  GameScreen.gateSpeed = GameScreen.gateCount = 3 + nextPositiveRandom() % 4;
                  dropColumn(GameScreen.gateGroup, 1);
                  --GameScreen.gateCount;
                  // dropColumn has just set cursorColumn, so this x is that of the dropped column.
                  GameScreen.gateX = GameScreen.boardX2 + GameScreen.cursorColumn * 28 + 78;
                  // The y follows the sliding cell: cursorTimer 150 adds a full 27-px row and 0
                  // adds none. Example: lastPathIndex 3, cursorTimer 75 gives boardY2 + 81 + 13 -
                  // 57.
                  GameScreen.accumulatedScore = GameScreen.boardY2 + GameScreen.lastPathIndex * 27 + GameScreen.cursorTimer * 27 / 150 - 57;
                  GameScreen.pathBlocked = true;
                  GameScreen.saveRequested = true;
                  playCue(35);
                  break;
               }
               if (GameScreen.gateClosed && GameScreen.gateCount > 0 && GameScreen.cursorTimer <= 0) {
                  refreshHighlight();
                  dropColumn(GameScreen.cursorColumn, 1);
                  GameScreen.cursorTimer = 150;
                  --GameScreen.gateCount;
                  // Each later drop lands one row higher, so the y target moves up a row.
                  --GameScreen.lastPathIndex;
                  GameScreen.accumulatedScore = GameScreen.boardY2 + GameScreen.lastPathIndex * 27 + GameScreen.cursorTimer * 27 / 150 - 57;
                  break;
               }
               if (GameScreen.gateClosed && GameScreen.gateCount > 0) {
                  GameScreen.accumulatedScore = GameScreen.boardY2 + GameScreen.lastPathIndex * 27 + GameScreen.cursorTimer * 27 / 150 - 57;
                  break;
               }
               if (GameScreen.pathBlocked && GameScreen.gateClosed && GameScreen.gateCount == 0 && GameScreen.cursorTimer <= 0) {
                  GameScreen.cursorColumn = -1;
                  GameScreen.cursorTimer = 150;
                  refreshHighlight();
                  GameScreen.pathBlocked = false;
                  GameScreen.saveRequested = false;
                  break;
               }
               if (GameScreen.pathBlocked) {
                  break;
               }
               // Drops take 150 units each, so the exit starts gateSpeed * 150 after 15000.
               // queueTail is reused here for the exit time from the column to x = -75.
               final int n4 = GameScreen.gateSpeed * 150;
               GameScreen.queueTail = (75 + (GameScreen.boardX2 + GameScreen.gateGroup * 28 + 78) << 12) / 28 * 500 >> 12;
               final int n5 = 15000 + GameScreen.queueTail + n4;
               if (GameScreen.scrollPos >= n5) {
                  GameScreen.pathActive = false;
                  // Subtracting 15000 rather than zeroing carries the time already past that mark
                  // into the next cycle.
                  GameScreen.scrollPos -= 15000;
                  GameScreen.cursorColumn = -1;
                  GameScreen.gateClosed = false;
                  GameScreen.lastPathIndex = -1;
                  break;
               }
               final int n6 = GameScreen.scrollPos - (n4 + 15000);
               GameScreen.gateX = interpolate(GameScreen.boardX2 + GameScreen.gateGroup * 28 + 78, -75, easeOut(n6, GameScreen.queueTail), GameScreen.queueTail);
               GameScreen.accumulatedScore = interpolate(GameScreen.boardY2 + GameScreen.lastPathIndex * 27, -48, n6, GameScreen.queueTail);
               GameScreen.saveRequested = false;
               break;
            }
            else if (GameScreen.scrollPos < 15000 && GameScreen.scrollPos >= n3) {
               if (GameScreen.lastPathIndex < 0) {
                  GameScreen.lastPathIndex = firstFilledRow(GameScreen.gateGroup);
               }
               final int n7 = GameScreen.scrollPos - n3;
               GameScreen.gateX = interpolate(max(GameScreen.screenWidth, 452) + 75, GameScreen.boardX2 + GameScreen.gateGroup * 28 + 78, easeOut(n7, GameScreen.queueTail), GameScreen.queueTail);
               GameScreen.accumulatedScore = interpolate(GameScreen.boardY2 - 81, GameScreen.boardY2 + GameScreen.lastPathIndex * 27, n7, GameScreen.queueTail);
               GameScreen.saveRequested = false;
            }
            break;
         }
         default: {
            return;
         }
         case 3: {
            // Travel time from x = screenWidth + 77 to mid-screen, at 100 units per 28 px, in
            // 12-bit fixed point. Example: screenWidth 240 gives 197 px, which gives 703. n9 then
            // places the start so that the approach (n8), a 1000 leg and a 750 leg end at 20000.
            final int n8 = (GameScreen.screenWidth + 77 - (GameScreen.screenWidth >> 1) << 12) / 28 * 100 >> 12;
            final int n9 = 20000 - (n8 + 1750);
            if (!GameScreen.pathActive) {
               if (GameScreen.resetRequested) {
                  GameScreen.scrollPos = n9;
                  GameScreen.resetRequested = false;
               }
               if (GameScreen.scrollPos >= n9) {
                  GameScreen.pathActive = true;
               }
               break;
            }
            else if (GameScreen.scrollPos > 20000) {
               // Between 20000 and 21000, three spawns happen one per 250 units while y bobs 27 px
               // down and back. If the window ends before all three, the rest spawn at once.
               if (GameScreen.scrollPos < 21000 && GameScreen.pathStartX < 3) {
                  GameScreen.pathBlocked = true;
                  GameScreen.saveRequested = true;
               }
               else if (GameScreen.pathStartX < 3) {
                  spawnClouds(3 - GameScreen.pathStartX);
                  GameScreen.pathStartX = 3;
               }
               if (GameScreen.pathBlocked) {
                  if (GameScreen.scrollPos - 20000 > 250 * (GameScreen.pathStartX + 1)) {
                     spawnClouds(1);
                     ++GameScreen.pathStartX;
                     playCue(36);
                  }
                  else {
                     final int n10 = GameScreen.scrollPos - 20000 - 250 * GameScreen.pathStartX;
                     if (n10 < 125) {
                        GameScreen.accumulatedScore = interpolate(GameScreen.boardY2 + 135, GameScreen.boardY2 + 135 + 27, n10, 125);
                     }
                     else {
                        GameScreen.accumulatedScore = interpolate(GameScreen.boardY2 + 135 + 27, GameScreen.boardY2 + 135, n10 - 125, 125);
                     }
                  }
               }
               if (GameScreen.pathStartX >= 3) {
                  GameScreen.pathBlocked = false;
                  GameScreen.saveRequested = false;
               }
               if (GameScreen.pathBlocked) {
                  break;
               }
               // The cycle ends once the third exit leg is done; that leg starts at 22750 and is
               // n8 long.
               if (GameScreen.scrollPos >= n8 + 21750 + 1000) {
                  GameScreen.pathActive = false;
                  GameScreen.scrollPos -= 20000;
                  GameScreen.pathStartX = 0;
                  break;
               }
               if (GameScreen.scrollPos < 21750) {
                  final int n11 = GameScreen.scrollPos - 21000;
                  GameScreen.gateX = interpolate(GameScreen.screenWidth >> 1, (GameScreen.screenWidth >> 1) - 28, easeOut(n11, 750), 750);
                  GameScreen.accumulatedScore = interpolate(GameScreen.boardY2 + 135, GameScreen.boardY2 + 135 - 27, n11, 750);
                  GameScreen.saveRequested = false;
                  break;
               }
               if (GameScreen.scrollPos < 22750) {
                  final int n12 = GameScreen.scrollPos - 21750;
                  GameScreen.gateX = interpolate((GameScreen.screenWidth >> 1) - 28, (GameScreen.screenWidth >> 1) - 84, easeOut(n12, 1000), 1000);
                  GameScreen.accumulatedScore = interpolate(GameScreen.boardY2 + 135 - 27, GameScreen.boardY2 + 135 - 54, n12, 1000);
                  GameScreen.saveRequested = true;
                  break;
               }
               final int n13 = GameScreen.scrollPos - 22750;
               GameScreen.gateX = interpolate((GameScreen.screenWidth >> 1) - 84, -77, easeOut(n13, n8), n8);
               GameScreen.accumulatedScore = interpolate(GameScreen.boardY2 + 135 - 54, GameScreen.boardY2 + 135 - 81, n13, n8);
               GameScreen.saveRequested = false;
               break;
            }
            else {
               if (GameScreen.scrollPos >= 20000) {
                  break;
               }
               if (GameScreen.scrollPos < 18250) {
                  GameScreen.saveRequested = false;
                  final int n14 = GameScreen.scrollPos - n9;
                  GameScreen.gateX = interpolate(GameScreen.screenWidth + 77, (GameScreen.screenWidth >> 1) + 84, easeOut(n14, n8), n8);
                  GameScreen.accumulatedScore = interpolate(GameScreen.boardY2 + 135 - 81, GameScreen.boardY2 + 135 - 54, n14, n8);
                  break;
               }
               if (GameScreen.scrollPos < 19250) {
                  GameScreen.saveRequested = true;
                  final int n15 = GameScreen.scrollPos - 20000 + 750 + 1000;
                  GameScreen.gateX = interpolate((GameScreen.screenWidth >> 1) + 84, (GameScreen.screenWidth >> 1) + 28, easeOut(n15, 1000), 1000);
                  GameScreen.accumulatedScore = interpolate(GameScreen.boardY2 + 135 - 54, GameScreen.boardY2 + 135 - 27, n15, 1000);
                  break;
               }
               GameScreen.saveRequested = false;
               final int n16 = GameScreen.scrollPos - 20000 + 750;
               GameScreen.gateX = interpolate((GameScreen.screenWidth >> 1) + 28, GameScreen.screenWidth >> 1, easeOut(n16, 750), 750);
               GameScreen.accumulatedScore = interpolate(GameScreen.boardY2 + 135 - 27, GameScreen.boardY2 + 135, n16, 1000);
               break;
            }
         }
         case 1:
         case 4: {
            // Mode 1 uses a longer cycle (mark 25000, gate held open 10000) and a taller unit
            // (177) than mode 4 (10000, 5000, 141).
            final int n17 = (GameScreen.stageIndex == 1) ? 10000 : 5000;
            final int n18 = (GameScreen.stageIndex == 1) ? 25000 : 10000;
            final int n19 = ((GameScreen.stageIndex == 1) ? 1 : 0) + 121;
            final int n20 = (GameScreen.stageIndex == 1) ? 177 : 141;
            // In mode 1, closing the gate removes every bit-27 mark and spawns debris at each
            // marked cell.
            if (GameScreen.gateOpen && GameScreen.gateTimer > n17) {
               if (GameScreen.stageIndex == 1) {
                  for (int j = 0; j < 80; ++j) {
                     if (hasFlag(j, GameScreen.stageIndex)) {
                        clearFlag(j, GameScreen.stageIndex);
                        spawnDebris(j);
                     }
                  }
               }
               else {
                  GameScreen.saveRequested = false;
               }
               GameScreen.gateOpen = false;
               playCue(34);
            }
            // This is the same travel-time formula as mode 3, with a half-width of n19 >> 1 (61 or
            // 60). Example: screenWidth 240 in mode 1 gives 181 px, which gives 646, so n21 is n18
            // - 1846.
            final int div = (GameScreen.screenWidth + (n19 >> 1) - (GameScreen.screenWidth >> 1) << 12) / 28 * 100 >> 12;
            final int n21 = n18 - (div + 1000) - 200;
            if (!GameScreen.pathActive) {
               if (GameScreen.resetRequested) {
                  GameScreen.scrollPos = n21;
                  GameScreen.resetRequested = false;
               }
               if (GameScreen.scrollPos >= n21) {
                  GameScreen.pathActive = true;
                  // Each visit brings 3 to 5 units. With at most 5, the mode 1 triples stay within
                  // the first 15 slots of pathBuffer that the loops below scan.
                  GameScreen.gateHeight = 3 + nextPositiveRandom() % 3;
               }
            }
            else if (GameScreen.scrollPos > n18) {
               if (GameScreen.scrollPos < n18 + 1000 && GameScreen.pathStartX < GameScreen.gateHeight) {
                  GameScreen.pathBlocked = true;
                  if (GameScreen.stageIndex == 1) {
                     GameScreen.saveRequested = true;
                  }
               }
               else if (GameScreen.pathStartX < GameScreen.gateHeight) {
                  // Spawns not reached inside the window are made all at once, so each visit makes
                  // exactly gateHeight spawn attempts.
                  for (int n22 = GameScreen.gateHeight - GameScreen.pathStartX, k = 0; k < n22; ++k) {
                     if (GameScreen.stageIndex == 1) {
                        final int pickAndTargetUnit;
                        if ((pickAndTargetUnit = pickAndTargetUnit(GameScreen.gateX, GameScreen.accumulatedScore + (n20 >> 1))) > -1) {
                           // Mode 1 stores triples (cell, spawn time on the pathLength2 clock,
                           // bursts fired so far). Other modes store pairs, so queueHead steps by
                           // 3 or 2.
                           GameScreen.pathBuffer[GameScreen.queueHead] = pickAndTargetUnit;
                           GameScreen.pathBuffer[GameScreen.queueHead + 1] = GameScreen.pathLength2;
                           GameScreen.pathBuffer[GameScreen.queueHead + 2] = 0;
                           GameScreen.queueHead += 3;
                        }
                     }
                     else {
                        final int spawnRandomUnit;
                        if ((spawnRandomUnit = spawnRandomUnit(GameScreen.gateX, GameScreen.accumulatedScore + (n20 >> 1))) > -1) {
                           GameScreen.pathBuffer[GameScreen.queueHead] = spawnRandomUnit;
                           GameScreen.pathBuffer[GameScreen.queueHead + 1] = GameScreen.pathLength2;
                           GameScreen.queueHead += 2;
                        }
                     }
                  }
                  GameScreen.pathStartX = GameScreen.gateHeight;
               }
               if (GameScreen.pathBlocked) {
                  // Spawns are spread evenly over the 1000-unit window: gateHeight 3 gives one
                  // every 250 units, and gateHeight 5 gives one every 166.
                  final int i2 = 1000 / (GameScreen.gateHeight + 1);
                  if (GameScreen.scrollPos - n18 > i2 * (GameScreen.pathStartX + 1) && GameScreen.pathStartX < GameScreen.gateHeight) {
                     if (GameScreen.stageIndex == 1) {
                        final int pickAndTargetUnit2;
                        if ((pickAndTargetUnit2 = pickAndTargetUnit(GameScreen.gateX, GameScreen.accumulatedScore + (n20 >> 1))) > -1) {
                           GameScreen.pathBuffer[GameScreen.queueHead] = pickAndTargetUnit2;
                           GameScreen.pathBuffer[GameScreen.queueHead + 1] = GameScreen.pathLength2;
                           GameScreen.pathBuffer[GameScreen.queueHead + 2] = 0;
                           GameScreen.queueHead += 3;
                        }
                     }
                     else {
                        final int spawnRandomUnit2;
                        if ((spawnRandomUnit2 = spawnRandomUnit(GameScreen.gateX, GameScreen.accumulatedScore + (n20 >> 1))) > -1) {
                           GameScreen.pathBuffer[GameScreen.queueHead] = spawnRandomUnit2;
                           GameScreen.pathBuffer[GameScreen.queueHead + 1] = GameScreen.pathLength2;
                           GameScreen.queueHead += 2;
                        }
                     }
                     ++GameScreen.pathStartX;
                     playCue(36);
                  }
                  else {
                     final int n23 = GameScreen.scrollPos - n18 - i2 * GameScreen.pathStartX;
                     if (GameScreen.stageIndex == 1) {
                        if (n23 < i2 >> 1) {
                           GameScreen.accumulatedScore = interpolate(GameScreen.boardY2 + 135, GameScreen.boardY2 + 135 + 13, n23, i2 >> 1);
                        }
                        else {
                           GameScreen.accumulatedScore = interpolate(GameScreen.boardY2 + 135 + 13, GameScreen.boardY2 + 135, n23 - (i2 >> 1), i2 >> 1);
                        }
                     }
                  }
                  if (GameScreen.pathStartX >= GameScreen.gateHeight) {
                     GameScreen.pathBlocked = false;
                     if (GameScreen.stageIndex == 1) {
                        GameScreen.saveRequested = false;
                     }
                  }
               }
               if (!GameScreen.pathBlocked) {
                  // The gate opens once, 100 units after the spawn window closes. gateTimer
                  // advances only while gateOpen, and the gate shuts again after n17.
                  if (GameScreen.scrollPos > n18 + 1000 + 100 && !GameScreen.gateOpen) {
                     if (GameScreen.stageIndex == 1) {
                        for (int k = 0; k < 15; k += 3) {
                           final int n24;
                           if ((n24 = GameScreen.pathBuffer[k]) > -1 && getCell(n24) > -1 && !isMarked(n24)) {
                              markCell(n24, GameScreen.stageIndex);
                           }
                        }
                     }
                     else {
                        GameScreen.saveRequested = true;
                     }
                     GameScreen.gateTimer = 0;
                     GameScreen.gateOpen = true;
                  }
                  if (GameScreen.scrollPos < n18 + 2000 + div + 1000 + 400) {
                     if (GameScreen.scrollPos < n18 + 1000 + 100 + 1000) {
                        final int n25 = GameScreen.scrollPos - (n18 + 1000 + 100);
                        GameScreen.gateX = interpolate((GameScreen.screenWidth >> 1) + 42, (GameScreen.screenWidth >> 1) - 14, n25, 1000);
                        GameScreen.accumulatedScore = interpolate(GameScreen.boardY2 + 135, GameScreen.boardY2 + 135 - 27, n25, 1000);
                        if (GameScreen.stageIndex == 1) {
                           GameScreen.saveRequested = false;
                        }
                     }
                     else if (GameScreen.scrollPos < n18 + 1000 + 2200) {
                        final int n26 = GameScreen.scrollPos - (n18 + 1000 + 1000 + 200);
                        GameScreen.gateX = interpolate((GameScreen.screenWidth >> 1) - 14, GameScreen.boardX2, n26, 1000);
                        GameScreen.accumulatedScore = interpolate(GameScreen.boardY2 + 135 - 27, GameScreen.boardY2 + 135 - 39, n26, 1000);
                        if (GameScreen.stageIndex == 1) {
                           GameScreen.saveRequested = true;
                        }
                     }
                     else {
                        final int n27 = GameScreen.scrollPos - (n18 + 1000 + 2000 + 300);
                        GameScreen.gateX = interpolate(GameScreen.boardX2, -61, n27, div);
                        GameScreen.accumulatedScore = interpolate(GameScreen.boardY2 + 135 - 39, GameScreen.boardY2 + 135 - 54, n27, div);
                        if (GameScreen.stageIndex == 1) {
                           GameScreen.saveRequested = false;
                        }
                     }
                  }
                  else {
                     // At the end of a visit, the clock rewinds by n18 and the queue is emptied,
                     // so the next visit writes from slot 0.
                     GameScreen.pathActive = false;
                     GameScreen.scrollPos -= n18;
                     GameScreen.pathStartX = 0;
                     GameScreen.queueHead = 0;
                     fillInts(GameScreen.pathBuffer, -1);
                  }
               }
            }
            else if (GameScreen.scrollPos < n18) {
               if (GameScreen.scrollPos < n18 - 1100) {
                  final int n28 = GameScreen.scrollPos - n21;
                  GameScreen.gateX = interpolate(GameScreen.screenWidth + 61, (GameScreen.screenWidth >> 1) + 98, n28, div);
                  GameScreen.accumulatedScore = interpolate(GameScreen.boardY2 + 135 - 54, GameScreen.boardY2 + 135 - 27, n28, div);
                  if (GameScreen.stageIndex == 1) {
                     GameScreen.saveRequested = true;
                  }
               }
               else {
                  final int n29 = GameScreen.scrollPos - n18 + 1000 + 100;
                  GameScreen.gateX = interpolate((GameScreen.screenWidth >> 1) + 98, (GameScreen.screenWidth >> 1) + 42, n29, 1000);
                  GameScreen.accumulatedScore = interpolate(GameScreen.boardY2 + 135 - 27, GameScreen.boardY2 + 135, n29, 1000);
                  if (GameScreen.stageIndex == 1) {
                     GameScreen.saveRequested = false;
                  }
               }
            }
            if (GameScreen.stageIndex == 1) {
               for (int k = 0; k < 15; k += 3) {
                  // Each queued unit fires up to 5 bursts, one per 50 units of pathLength2 since
                  // it spawned, with strength 4, 3, 2, 1, 0.
                  if (GameScreen.pathBuffer[k] > -1 && GameScreen.pathBuffer[k + 2] < 5 && GameScreen.pathLength2 - GameScreen.pathBuffer[k + 1] > GameScreen.pathBuffer[k + 2] * 50) {
                     spawnBurst(GameScreen.pathBuffer[k], (GameScreen.screenWidth >> 1) + 42, GameScreen.boardY2 + 135 + 88, 4 - GameScreen.pathBuffer[k + 2]);
                     GameScreen.pathBuffer[k + 2] = GameScreen.pathBuffer[k + 2] + 1;
                  }
               }
               return;
            }
            return;
         }
         case 5: {
            tickBoss(n);
         }
      }
   }

   // Shifts the column one row toward row 0 and puts a new cell in the last row;
   // if the first row of the column is already taken, the turn ends instead.
   private static void dropColumn(final int n, final int n2) {
      for (int i = 0; i < 1; ++i) {
         final int n3 = n;
         final int n4 = pickGemType(n, true);
         int j = 0;
         boolean dropped;
         while (true) {
            if (j >= boardRows() - 1) {
               GameScreen.baseTiles[boardCellCount() - 8 + n3] = n4;
               GameScreen.cursorColumn = n3;
               // This starts the 150-unit slide that tickPhase follows for the y position.
               GameScreen.cursorTimer = 150;
               dropped = true;
               break;
            }
            // Cells are stored row-major with 8 columns, so index = row * 8 + column.
            final int n6 = (j << 3) + n3;
            // This check runs before any copy, so a column whose first row is taken is left
            // untouched.
            if (j == 0 && getCell(n6) != -1) {
               dropped = false;
               break;
            }
            GameScreen.baseTiles[n6] = GameScreen.baseTiles[n6 + 8];
            ++j;
         }
         if (!dropped) {
            finishTurn(false);
         }
      }
   }

   /**
    * The highlight is cleared first, and bit 27 is set only in mode 1.
    */
   private static void markCell(final int n, final int n2) {
      clearHighlighted(n);
      if (n2 == 1) {
         final int[] baseTiles = GameScreen.baseTiles;
         baseTiles[n] |= 0x8000000;
      }
   }

   private static int cellState(final int n) {
      if (GameScreen.baseTiles[n] < 0) {
         return -1;
      }
      // A negative value counts as unmarked even if bit 27 happens to be set in it.
      if ((GameScreen.baseTiles[n] & 0x8000000) == 0x8000000) {
         return 1;
      }
      return -1;
   }

   private static boolean hasFlag(final int n, final int n2) {
      if (n2 == 1) {
         if (GameScreen.baseTiles[n] < 0) {
            return false;
         }
         boolean b = false;
         if ((GameScreen.baseTiles[n] & 0x8000000) == 0x8000000) {
            b = true;
         }
         return b;
      }
      return false;
   }

   private static void clearFlag(final int n, final int n2) {
      if (n2 == 1) {
         if (hasFlag(n, n2)) {
            final int[] baseTiles = GameScreen.baseTiles;
            // Subtracting 0x8000000 clears bit 27 only because hasFlag has just confirmed that the
            // value is non-negative and the bit is set. On an unset bit it would borrow into the
            // higher bits.
            baseTiles[n] -= 134217728;
         }
      }
   }

   // Eased progress for time n of a move lasting n2.
   private static int easeOut(final int n, final int n2) {
      // Reaches n2 at n == n2 but is not clamped. It peaks about 2% above n2 near 7/8 of the way
      // (n2 = 800, n = 700 gives 817) and then settles back, and n outside 0..n2 extrapolates. n2
      // must be non-zero, and n*n<<2 stays within int only while n is below 23170. Example: n2 =
      // 600, n = 300 gives 500.
      return (n << 1) - ((n * n << 2) / n2 - n) / 3;
   }

   private static void drawWarning(final int n) {
      // The marker stays visible while the path is blocked, not only while it is active.
      if (GameScreen.pathActive || GameScreen.pathBlocked) {
         drawAnimatedSprite(GameScreen.stageIndex, GameScreen.gateX, GameScreen.accumulatedScore, n, GameScreen.saveRequested);
      }
   }

   private static void tickBoss(final int n) {
      GameScreen.comboTimer2 += n;
      // doorStep is clamped to ±5000. At +5000 the match ends through updateFinishedState, and at
      // -5000 through recordScore(false), once doorTimer2 is 0 or less. doorTarget eases toward
      // doorStep in 12-bit fixed point.
      if (GameScreen.progress >= 5000) {
         GameScreen.progress = 5000;
      }
      if (GameScreen.progress <= -5000) {
         GameScreen.progress = -5000;
      }
      GameScreen.doorTarget = stepToward(GameScreen.doorTarget, GameScreen.progress << 12, 512, 256);
      // doorTimer works as a pause. It climbs only while below 500, so each subtraction of 500
      // delays the next action by 500 units.
      if (!GameScreen.doorSound && GameScreen.progressMax < 500) {
         GameScreen.progressMax += n;
         return;
      }
      if (!GameScreen.doorSound) {
         if (GameScreen.progress >= 5000) {
            GameScreen.doorSound = true;
            GameScreen.doorAnim = true;
            GameScreen.doorTimer2 = 450;
            playSound(32, 1, 1);
         }
         else if (GameScreen.progress > -5000) {
            if (GameScreen.counter > 100) {
               GameScreen.doorSpeed = 0;
            }
            else if (GameScreen.progress > 0) {
               GameScreen.doorSpeed = 2;
            }
            // An attempt ends when gateWidth matches the side to move (2 when bossAlive, 1
            // otherwise). The attempt and counter then advance and gateWidth resets.
            if ((GameScreen.bossAlive && GameScreen.splashTimer == 2) || (!GameScreen.bossAlive && GameScreen.splashTimer == 1)) {
               ++GameScreen.attemptCount;
               ++GameScreen.counter;
               GameScreen.splashTimer = 0;
            }
            // Sides swap every three attempts: counter 0 to 2 is not bossAlive, 3 to 5 is, and so
            // on. counter % 3 + 1 below is the move number, 1 to 3, within a turn.
            if (GameScreen.counter / 3 % 2 == 1) {
               setBossAlive(true);
            }
            else if (GameScreen.counter / 3 % 2 == 0) {
               setBossAlive(false);
            }
            if (GameScreen.bossAlive && (!GameScreen.buildMode || GameScreen.dropTimer >= 75) && !GameScreen.confirmPending2) {
               if (GameScreen.doorDir == 0) {
                  // Pick the cell the computer player will go for.
                  int n2 = 0;
                  int n3 = -1;
                  int n4 = -1;
                  for (int i = 0; i < boardCellCount(); ++i) {
                     final int j = getCell(i);
                     int n5;
                     // A cell qualifies when its group from removeGroup has 3 or more cells or its
                     // value is 16 or more. The largest qualifying group wins, and the first one
                     // found wins a tie.
                     if (j > -1 && ((n5 = removeGroup(i, j, false)) >= 3 || j >= 16) && n5 > n2) {
                        n2 = n5;
                        n3 = i;
                        n4 = j;
                     }
                  }
                  int target;
                  // With doorSpeed 0, the second move of each turn goes for the smallest
                  // qualifying group instead.
                  if (GameScreen.doorSpeed == 0 && GameScreen.counter % 3 + 1 == 2) {
                     int n8 = boardCellCount();
                     int n7 = -1;
                     for (int i = 0; i < boardCellCount(); ++i) {
                        final int j = getCell(i);
                        int n5;
                        if (j > -1 && ((n5 = removeGroup(i, j, false)) >= 3 || j >= 16) && n5 < n8) {
                           n8 = n5;
                           n7 = i;
                        }
                     }
                     if (n7 > -1) {
                        target = n7;
                     }
                     else {
                        target = n3;
                     }
                  }
                  else if (GameScreen.doorSpeed == 2 && GameScreen.counter % 3 + 1 < 3) {
                     target = n3;
                     boolean topRowFilled = false;
                     for (int i = 0; i < 8; ++i) {
                        if (getCell(i) > -1) {
                           topRowFilled = true;
                           break;
                        }
                     }
                     if (!topRowFilled) {
                        int n6 = n2;
                        int n7 = -1;
                        int n8 = -1;
                        for (int i = 0; i < boardCellCount() + 8; ++i) {
                           final int j = getCell(i);
                           int n5;
                           if (j > -1 && ((n5 = removeGroup(i, j, true)) >= 3 || j >= 16) && n5 > n6) {
                              n6 = n5;
                              n7 = i;
                              n8 = j;
                           }
                        }
                        if (n7 == n3 || n8 == n4 + 16) {
                           int best = 0;
                           int bestCell = -1;
                           for (int i = 0; i < boardCellCount(); ++i) {
                              final int j = getCell(i);
                              int n5;
                              if (j > -1 && j != n3 && ((n5 = removeGroup(i, j, false)) >= 3 || j >= 16) && n5 > best) {
                                 best = n5;
                                 bestCell = i;
                              }
                           }
                           if (bestCell > -1) {
                              target = bestCell;
                           }
                        }
                     }
                  }
                  else {
                     target = n3;
                  }
                  GameScreen.doorY = target;
                  if (target > -1) {
                     GameScreen.doorDir = 1;
                  }
               }
               else if (GameScreen.doorDir == 1) {
                  // The cursor steps one cell every 300 units along the axis with the larger gap,
                  // with ties going horizontal.
                  if ((GameScreen.doorW += n) >= 300 && GameScreen.doorY != (GameScreen.blockTimer << 3) + GameScreen.blockState) {
                     final int n9 = GameScreen.doorY % 8;
                     final int n10 = GameScreen.doorY / 8;
                     final int n11 = n9 - GameScreen.blockState;
                     final int n12 = n10 - GameScreen.blockTimer;
                     int n13;
                     int n14;
                     if (abs(n11) >= abs(n12)) {
                        n13 = ((n11 < 0) ? -1 : 1);
                        n14 = 0;
                     }
                     else {
                        n13 = 0;
                        n14 = ((n12 < 0) ? -1 : 1);
                     }
                     tryMoveCursor(n13, n14);
                     GameScreen.doorW -= 300;
                  }
                  if (!GameScreen.gridRotated && GameScreen.doorY == (GameScreen.blockTimer << 3) + GameScreen.blockState) {
                     GameScreen.doorDir = 2;
                  }
               }
               else if (GameScreen.doorDir == 2) {
                  // The target may have been cleared while the cursor walked to it; in that case a
                  // new target is chosen.
                  if (getCell(GameScreen.doorY) > -1) {
                     tryCursorSelect();
                     // Moves 2 and 3 of a turn add a 500-unit pause after selecting; the first
                     // move does not.
                     if (GameScreen.counter % 3 + 1 != 1) {
                        GameScreen.progressMax -= 500;
                     }
                     GameScreen.doorDir = 3;
                  }
                  else {
                     GameScreen.doorDir = 0;
                  }
               }
               else if (GameScreen.doorDir == 3 && GameScreen.progressMax >= 500) {
                  GameScreen.doorDir = 0;
               }
            }
            else {
               GameScreen.doorDir = 0;
            }
         }
         else {
            GameScreen.doorSound = true;
            GameScreen.doorAnim = false;
            GameScreen.doorTimer2 = 450;
            playSound(32, 1, 1);
         }
      }
      else if (GameScreen.doorTimer2 <= 0) {
         GameScreen.animating2 = true;
         if (GameScreen.doorAnim) {
            updateFinishedState();
         }
         else {
            finishRound(false);
         }
      }
   }

   private static void setBossAlive(final boolean bossAlive) {
      // The old value is kept in doorLocked so that the banner, sound and 500-unit pause happen
      // only when the side actually changes.
      GameScreen.doorLocked = GameScreen.bossAlive;
      if ((GameScreen.bossAlive = bossAlive) != GameScreen.doorLocked) {
         if (bossAlive) {
            showPopup(192, GameScreen.screenHeight >> 1, -1);
         }
         else {
            showPopup(193, GameScreen.screenHeight >> 1, -1);
         }
         GameScreen.progressMax -= 500;
         playSound(33, 1, 1);
      }
   }
}
