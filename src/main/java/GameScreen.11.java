import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Canvas for the game screen. Nearly all state is static, so there is only one set of game data
 * however many instances exist.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
   // ---- NEW FIELDS (not in GameScreen.java) ----
    private static int[] hudValues;
   private static int[] gridNormalsY;
   private static int[] spawnTable;
   private static int[] paletteTable;
   private static int[] effectData;
   private static int[] itemSlots;
   private static int selectedItem;
   private static int[] previewGems;
   private static int[] queue;
   private static int[] history;
   private static boolean levelFailed;
   private static int bossIndex;
   private static int bossX;
   private static int bossY;
   private static int bossHealth;
   private static int scoreValue;
   private static int bonusValue;
   private static int timeValue;
   private static int hitCount;
   private static int missCount;
   private static int streak;
   private static int lastTargetIndex;
   // Released with stage 0 (disableStages) but allocated nowhere
   private static int[] scoreTable;
   private static int[] bonusTable;
   private static int[] pathX;
   private static int[] pathY;
   private static int[] pathState;
   private static int[] trailX;
   private static int[] trailY;
   private static int[] particleX;
   private static int[] particleY;
   private static int[] glyphOffsets;
   private static int[] textLines;
   private static int[] textWidths;
   private static int[] menuItems;
   private static int[] routeX;
   private static int[] routeY;
   private static int[] hintTable;
   private static int[] rankTable;

   // initState: bit n is set while stage n is enabled; enableStages sets it after setup and
   // disableStages clears it. coinCount: bit n is set once tile set n is loaded, so setTiles loads
   // each set only once (only ids 0 to 31 fit); coinValue and coinTimer do the same for the text
   // banks and the resource packs.

   // Sets up every stage whose bit is set in the mask and that is not yet enabled.
   private static void enableStages(int var0) {
      // Single-bit mask for stage var2. It shifts left once per pass.
      int var1 = 1;

      for(int var2 = 0; var2 <= 31; ++var2) {
         // Only stages that are requested and not yet enabled are set up, so an enabled stage
         // keeps its data.
         if((var0 & var1) != 0 && (initState & var1) == 0) {
            switch(var2) {
            case 0:
               buttonPositions = new int[4];
               // An existing array is zeroed and reused instead of being allocated again.
               if(counterValues == null) {
                  counterValues = new int[2620];
               } else {
                  fillInts(counterValues, 0);
               }

               fillInts(counterValues, 0);
               // Fills counterValues in place from the location held in constants entries 148 to
               // 150. constants must be loaded before stage 0 is enabled.
               loadInts(constants[148], constants[149], constants[150], counterValues);
               if(entityTable == null) {
                  entityTable = new int[6144];
               } else {
                  fillInts(entityTable, 0);
               }

               if(itemY == null) {
                  itemY = new int[30];
               } else {
                  fillInts(itemY, 0);
               }

               if(edgeTable2 == null) {
                  edgeTable2 = new int[40];
               } else {
                  fillInts(edgeTable2, 0);
               }

               // Must come after entityTable and itemY exist, because it fills both and
               // writes entityTable[0].
               resetTables();
               if(cellStates == null) {
                  cellStates = new int[2891];
               } else {
                  fillInts(cellStates, 0);
               }

               resetGameState();
               break;
            case 2:
               setTiles(2);
               int bank = 3;
               // Value 8 is bit 3 and marks text bank 3 as loaded.
               if((coinValue & 8) == 0) {
                  ensureLabelsLoaded(3);
                  coinValue |= 8;
               }

               if(gridNormalsX == null) {
                  gridNormalsX = new int[80];
               } else {
                  fillInts(gridNormalsX, 0);
               }

               if(gridNormalsY == null) {
                  gridNormalsY = new int[80];
               } else {
                  fillInts(gridNormalsY, 0);
               }

               if(baseTiles == null) {
                  baseTiles = new int[80];
               } else {
                  fillInts(baseTiles, 0);
               }

               if(effectData == null) {
                  effectData = new int[64];
               } else {
                  fillInts(effectData, 0);
               }

               if(visited == null) {
                  visited = new boolean[12];
               } else {
                  fillBools(visited, false);
               }

               if(itemSlots == null) {
                  itemSlots = new int[8];
               } else {
                  fillInts(itemSlots, 0);
               }

               selectedItem = -1;
               if(borderCells == null) {
                  borderCells = new int[8];
               } else {
                  fillInts(borderCells, 0);
               }

               if(queue == null) {
                  queue = new int[5];
               } else {
                  fillInts(queue, 0);
               }

               if(history == null) {
                  history = new int[6];
               } else {
                  fillInts(history, 0);
               }

               // entries must already hold eight non-null entries here. Disabling stage 0 sets
               // the array and its entries to null.
               for(int var3 = 0; var3 < 8; ++var3) {
                  entries[var3].started = false;
                  entries[var3].time = 0;
                  entries[var3].icon = -1;
               }

               if(previewGems == null) {
                  previewGems = new int[8];
               } else {
                  fillInts(previewGems, 0);
               }

               scoreValue = 0;
               bonusValue = 0;
               timeValue = 0;
               hitCount = 0;
               missCount = 0;
               streak = 0;
               pathIndex = -1;
               lastTargetIndex = -1;
               doubleJump = false;
               comboCount = 0;
               gridFull = false;
               levelFailed = false;
               bossActive = false;
               bossIndex = -1;
               bossX = 0;
               bossY = 0;
               bossHealth = 0;
               bossDefeated = false;
               shakeX = 0;
               shakeY = 0;
               // These tables are loaded only when null, so they stay across re-enables until
               // disabling stage 0 clears them.
               if(layoutOffsets == null) {
                  layoutOffsets = loadInts(0, 4372, 5340, (int[])null);
               }

               if(slotWeights == null) {
                  slotWeights = loadInts(0, 9712, 200, (int[])null);
               }

               if(gridBytes == null) {
                  gridBytes = loadBytes(0, 9912, 20, (byte[])null);
               }

               if(mapBytes == null) {
                  mapBytes = loadBytes(0, 2772, 1600, (byte[])null);
               }

               if(spawnTable == null) {
                  spawnTable = loadInts(0, 27332, 40, (int[])null);
               }

               if(paletteTable == null) {
                  paletteTable = loadInts(0, 27372, 48, (int[])null);
               }
               break;
            case 3:
               setTiles(17);
               ensureResourcePack(2);
               break;
            case 4:
               setTiles(23);
               break;
            case 6:
               ensureResourcePack(1);
               break;
            case 7:
               setTiles(5);
               break;
            case 8:
               setTiles(24);
               break;
            case 9:
               setTiles(3);
               break;
            case 10:
               setTiles(25);
               break;
            case 11:
               setTiles(7);
               break;
            case 12:
               setTiles(12);
               break;
            case 13:
               setTiles(8);
               break;
            case 14:
               setTiles(15);
               break;
            case 15:
               setTiles(16);
               break;
            case 16:
               setTiles(4);
               break;
            case 17:
               setTiles(6);
               break;
            case 18:
               setTiles(11);
               break;
            case 19:
               setTiles(9);
               break;
            case 20:
               setTiles(14);
               break;
            case 21:
               setTiles(10);
               break;
            case 22:
               setTiles(13);
               break;
            case 23:
               setTiles(18);
               break;
            case 24:
               setTiles(19);
               break;
            case 25:
               setTiles(20);
               break;
            case 26:
               setTiles(21);
               break;
            case 27:
               setTiles(22);
               break;
            case 28:
               setTiles(26);
               break;
            case 29:
               setTiles(27);
            }

            // The bit is set even for stages with no case, such as 1, 5, 30 and 31, so they count
            // as enabled.
            initState |= var1;
         }

         var1 <<= 1;
      }

   }

   // Releases the data of every enabled stage whose bit is set in the mask.
   private static void disableStages(int var0) {
      int var1 = 1;

      for(int var2 = 0; var2 <= 31; ++var2) {
         if((var0 & var1) != 0 && (initState & var1) != 0) {
            switch(var2) {
            // Only stage 0 releases data. Other stages just lose their bit. Tile sets and resource
            // packs keep their bits in coinCount and coinTimer, so enabling a stage
            // again does not reload them.
            case 0:
               // counterValues, entityTable, itemY and edgeTable2 are kept, so stage 0 setup
               // zeroes and reuses them.
               buttonPositions = null;
               pathX = null;
               pathY = null;
               stepCounts = null;
               pathState = null;
               particleY = null;
               particleX = null;
               trailX = null;
               trailY = null;

               // Entries are cleared before the array itself is dropped.
               for(int var3 = 0; var3 < 8; ++var3) {
                  entries[var3] = null;
               }

               entries = null;
               rankTable = null;
               bonusTable = null;
               scoreTable = null;
               if(queue != null) {
                  queue = null;
                  queue = null;
               }

               queue = null;
               if(history != null) {
                  history = null;
                  history = null;
               }

               history = null;
               if(cellStates != null) {
                  cellStates = null;
                  cellStates = null;
               }

               cellStates = null;
               if(routeX != null) {
                  routeX = null;
                  routeX = null;
               }

               routeX = null;
               if(routeY != null) {
                  routeY = null;
                  routeY = null;
               }

               routeY = null;
               if(slotWeights != null) {
                  slotWeights = null;
                  slotWeights = null;
               }

               slotWeights = null;
               if(gridBytes != null) {
                  gridBytes = null;
                  gridBytes = null;
               }

               gridBytes = null;
               if(gridNormalsX != null) {
                  gridNormalsX = null;
                  gridNormalsX = null;
               }

               gridNormalsX = null;
               if(gridNormalsY != null) {
                  gridNormalsY = null;
                  gridNormalsY = null;
               }

               gridNormalsY = null;
               if(baseTiles != null) {
                  baseTiles = null;
                  baseTiles = null;
               }

               baseTiles = null;
               if(effectData != null) {
                  effectData = null;
                  effectData = null;
               }

               effectData = null;
               if(itemSlots != null) {
                  itemSlots = null;
                  itemSlots = null;
               }

               itemSlots = null;
               if(borderCells != null) {
                  borderCells = null;
                  borderCells = null;
               }

               borderCells = null;
               if(visited != null) {
                  visited = null;
                  visited = null;
               }

               visited = null;
               if(previewGems != null) {
                  previewGems = null;
                  previewGems = null;
               }

               previewGems = null;
               if(layoutOffsets != null) {
                  layoutOffsets = null;
                  layoutOffsets = null;
               }

               layoutOffsets = null;
               if(mapBytes != null) {
                  mapBytes = null;
                  mapBytes = null;
               }

               mapBytes = null;
               if(spawnTable != null) {
                  spawnTable = null;
                  spawnTable = null;
               }

               spawnTable = null;
               if(paletteTable != null) {
                  paletteTable = null;
                  paletteTable = null;
               }

               paletteTable = null;
               if(scratchH != null) {
                  scratchH = null;
                  scratchH = null;
               }

               scratchH = null;
               if(glyphOffsets != null) {
                  glyphOffsets = null;
                  glyphOffsets = null;
               }

               glyphOffsets = null;
               textLines = null;
               textWidths = null;
               if(menuItems != null) {
                  menuItems = null;
                  menuItems = null;
               }

               menuItems = null;
               if(gridValues != null) {
                  gridValues = null;
                  gridValues = null;
               }

               gridValues = null;
               if(gridCounts != null) {
                  gridCounts = null;
                  gridCounts = null;
               }

               gridCounts = null;
               if(hudValues != null) {
                  hudValues = null;
                  hudValues = null;
               }

               hudValues = null;
               if(hintTable != null) {
                  hintTable = null;
                  hintTable = null;
               }

               hintTable = null;
            }

            // Clearing the bit lets a later enableStages run the stage setup again.
            initState &= ~var1;
         }

         var1 <<= 1;
      }

   }

   private static void applyPendingRepaint() {
      // While suspended (exitRequested4), and without paused2, the flag stays set, so the repaint
      // happens on a later call.
      if(dirty && (paused2 || !exitRequested4)) {
         dirty = false;
         instance.requestRepaint();
      }
   }

   private static int sign(int var0) {
      if(var0 < 0) {
         return -1;
      }

      if(var0 > 0) {
         return 1;
      }

      return 0;
   }

   private static int max(int var0, int var1) {
      if(var0 > var1) {
         return var0;
      }

      return var1;
   }

   private static int min(int var0, int var1) {
      if(var0 < var1) {
         return var0;
      }

      return var1;
   }

   private static int abs(int var0) {
      if(var0 < 0) {
         return -var0;
      }

      return var0;
   }

   // Moves from towards to by a scaled step, stopping exactly at the target.
   private static int stepToward(int var0, int var1, int var2, int var3) {
      // Steps from var0 toward var1 by scaleStep(var2, distance) plus var3 and never passes var1.
      // For example, from 10 toward 4 the distance is 6. If scaleStep returns 1 and var3 is 2, the
      // step is 3 and the result is 7. A step of 6 or more returns 4 exactly.
      int var4;
      int var5;
      // var5 is the direction (plus or minus 1) and var6 is the absolute distance.
      int var6 = (var5 = (var4 = var1 - var0) < 0 ? -1 : 1) * var4;
      int var7;
      // Reaching or passing the target returns the target itself, so there is no overshoot.
      if((var7 = scaleStep(var2, var6) + var3) >= var6) {
         return var1;
      }

      return var0 + var5 * var7;
   }

   /**
    * Loads a tile set only the first time it is asked for. The id must be 0 to 31, since Java
    * masks the shift count to its low five bits.
    */
   private static void setTiles(int var0) {
      if((coinCount & 1 << var0) == 0) {
         loadFrames(var0);
         coinCount |= 1 << var0;
      }
   }

   /**
    * Same load-once rule as setTiles, using the resource pack bitmask.
    */
   private static void ensureResourcePack(int var0) {
      if((coinTimer & 1 << var0) == 0) {
         queueSound(var0);
         coinTimer |= 1 << var0;
      }
   }

   private static void fillInts(int[] var0, int var1) {
      int var2 = var0.length;

      for(int var3 = 0; var3 < var2; ++var3) {
         var0[var3] = var1;
      }

   }

   private static void fillBools(boolean[] var0, boolean var1) {
      int var2 = var0.length;

      for(int var3 = 0; var3 < var2; ++var3) {
         var0[var3] = false;
      }

   }

   /**
    * Slot 0 gets a nonzero first word, so allocEntity never hands it out. Its word 2 is then free
    * to act as the head of the entity list that flushRuns walks, and 0 can mean end of list.
    */
   private static void resetTables() {
      fillInts(itemY, 0);
      fillInts(entityTable, 0);
      entityTable[0] = -559087361;
   }

   // Finds a free 12-int slot in the entity pool, doubling the pool when it is full.
   private static int allocEntity(int var0) {
      while(true) {
         int var1 = entityTable.length;

         for(int var2 = 0; var2 < var1; var2 += 12) {
            if(entityTable[var2] == 0) {
               entityTable[var2] = var0;
               return var2;
            }
         }

         // The pool is full, so it doubles. For example, 6144 ints (512 slots) becomes 12288 ints
         // (1024 slots). Old contents are copied to the same offsets, so offsets already handed
         // out stay valid. The next pass finds the first new slot at the old length.
         int[] var3;
         fillInts(var3 = new int[var1 << 1], 0);
         System.arraycopy(entityTable, 0, var3, 0, var1);
         entityTable = null;
         entityTable = var3;
      }
   }

   /**
    * The first word holds 3 in its low byte and var0 shifted up by 8. For example, var0 = 5 gives
    * 3 | 1280 = 1283. Word 4 is raised to at least 1. Words 1, 2, 5 and 6 are not set here.
    */
   private static int createEntity(int var0, int var1, int var2, int var3, int var4, int var5, int var6) {
      int var7 = allocEntity(3 | var0 << 8);
      entityTable[var7 + 3] = 0;
      entityTable[var7 + 4] = max(1, var1);
      entityTable[var7 + 7] = var2;
      entityTable[var7 + 8] = var3;
      entityTable[var7 + 9] = var4;
      entityTable[var7 + 10] = var5;
      entityTable[var7 + 11] = var6;
      return var7;
   }

   /**
    * Draws the entity list that starts at entityTable[2], following word 2 of each entity until 0.
    * Word 1 of each entity is a key checked against triples in itemY: (threshold, dx, dy).
    */
   private static void flushRuns(int var0, int var1) {
      int var2 = 0;
      int var3 = 0;
      int var4 = 0;
      int var5 = itemY[0];

      for(int var6 = entityTable[2]; var6 != 0; var6 = entityTable[var6 + 2]) {
         int var7 = entityTable[var6 + 1];

         // When the key reaches the current threshold, the offsets move to the next triple. This
         // is right only if the list is sorted by word 1, smallest first. A threshold of 0 or less
         // stops the advance and must appear before the end of itemY.
         while(var5 > 0 && var7 >= var5) {
            var2 = 0 + itemY[var4 + 1];
            var3 = 0 + itemY[var4 + 2];
            var4 += 3;
            var5 = itemY[var4];
         }

         drawEntity(var6, var2, var3);
      }

      // Then scans the whole pool and draws every in-use slot whose word 1 is 0, with no offset.
      int var8 = entityTable.length;

      for(int var9 = 0; var9 < var8; var9 += 12) {
         if(entityTable[var9] != 0 && entityTable[var9 + 1] == 0) {
            drawEntity(var9, 0, 0);
         }
      }

   }

   // The part rate/4096 of distance (12-bit fixed point): rate 1024 gives a quarter. The product
   // is taken as a long, so 20.12 distances of a few thousand pixels do not overflow.
   private static int scaleStep(int rate, int distance) {
      return (int)((long)distance * rate >> 12);
   }
}
