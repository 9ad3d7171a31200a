import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Canvas for the game screen. Nearly all state is static, so there is only one set of game data
 * however many instances exist.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {

   private static int[] pixels;
   private static int bufferPos;
   private static int bufferSize;
   /**
    * Four-byte PNG chunk type names for the palette and image-data chunks. The letters are ASCII,
    * so getBytes gives the same bytes under any default encoding.
    */
   private static byte[] paletteChunkType = "PLTE".getBytes();
   private static byte[] dataChunkType = "IDAT".getBytes();
   private static int imageWidth;
   private static int imageHeight;
   private static int bitDepth;
   private static int colorType;
   private static int[] resourceTable;
   private static int screenWidth;
   private static int screenHeight;
   private static int viewX;
   private static int viewY;
   private static boolean[] keyDown = new boolean[132];
   private static boolean suspended;
   private static boolean forceResume;
   private static boolean musicOn;
   private static boolean soundOn;
   private static boolean vibraOn;
   private static int gameMode;
   private static int difficulty;
   private static int frameCount;
   private static String statusText;
   private static int[] lookupX;
   private static int[] lookupY;
   /**
    * Bit n is set while stage n is enabled: enableStages sets it after setup and disableStages
    * clears it.
    */
   private static int stageFlags;
   private static boolean repaintPending;
   private static short[] angleTable;
   /**
    * Bit n is set once tile set n is loaded, so setTiles loads each set only once. Only ids 0 to
    * 31 fit in this int.
    */
   private static int loadedTileSets;
   private static int loadedTextBanks;
   private static int loadedResourcePacks;
   private static int[] entityPool;
   private static int[] layerOffsets;
   private static int[] layerTable;
   private static int[] mapData;
   private static int[] viewport;
   private static int[] levelData;
   private static byte[] tileAttributes;
   private static int[] spawnTable;
   private static int[] paletteTable;
   private static int[] objectState;
   private static int[] effectData;
   private static int[] itemSlots;
   private static int[] itemTimers;
   private static int selectedItem;
   private static boolean[] unlocked;
   private static int[] waveTable;
   private static byte[] levelFlags;
   private static int[] objectX;
   private static int[] objectY;
   private static ChannelState[] channels;
   private static int[] scoreTable;
   private static int[] bonusTable;
   private static int[] pathX;
   private static int[] pathY;
   private static int[] pathLength;
   private static int[] pathState;
   private static int[] trailX;
   private static int[] trailY;
   private static int[] particleX;
   private static int[] particleY;
   private static int comboCount;
   private static boolean levelComplete;
   private static boolean levelFailed;
   private static boolean bossActive;
   private static int bossIndex;
   private static int bossX;
   private static int bossY;
   private static int bossHealth;
   private static boolean bossDefeated;
   private static int shakeX;
   private static int shakeY;
   private static int[] hudValues;
   private static int[] channelTimers;
   private static int scoreValue;
   private static int bonusValue;
   private static int timeValue;
   private static boolean gameOver;
   private static int hitCount;
   private static int missCount;
   private static int streak;
   private static int targetIndex;
   private static int lastTargetIndex;
   private static int[] queue;
   private static int[] history;
   private static int[] glyphWidths;
   private static int[] glyphOffsets;
   private static int[] textLines;
   private static int[] textWidths;
   private static int[] menuItems;
   private static int[] menuX;
   private static int[] menuY;
   private static int[] collisionMap;
   private static int[] routeX;
   private static int[] routeY;
   private static int[] hintTable;
   private static int[] rankTable;

   // Sets up every stage whose bit is set in the mask and that is not yet enabled.
   private static void enableStages(int var0) {
      // Single-bit mask for stage var2. It shifts left once per pass.
      int var1 = 1;

      for(int var2 = 0; var2 <= 31; ++var2) {
         // Only stages that are requested and not yet enabled are set up, so an enabled stage
         // keeps its data.
         if((var0 & var1) != 0 && (stageFlags & var1) == 0) {
            switch(var2) {
            case 0:
               viewport = new int[4];
               // An existing array is zeroed and reused instead of being allocated again.
               if(mapData == null) {
                  mapData = new int[2620];
               } else {
                  fillInts(mapData, 0);
               }

               fillInts(mapData, 0);
               // Fills mapData in place from the location held in resourceTable entries 148 to
               // 150. resourceTable must be loaded before stage 0 is enabled.
               loadInts(resourceTable[148], resourceTable[149], resourceTable[150], mapData);
               if(entityPool == null) {
                  entityPool = new int[6144];
               } else {
                  fillInts(entityPool, 0);
               }

               if(layerOffsets == null) {
                  layerOffsets = new int[30];
               } else {
                  fillInts(layerOffsets, 0);
               }

               if(layerTable == null) {
                  layerTable = new int[40];
               } else {
                  fillInts(layerTable, 0);
               }

               // Must come after entityPool and layerOffsets exist, because it fills both and
               // writes entityPool[0].
               resetTables();
               if(collisionMap == null) {
                  collisionMap = new int[2891];
               } else {
                  fillInts(collisionMap, 0);
               }

               resetGameState();
               break;
            case 2:
               setTiles(2);
               int bank = 3;
               // Value 8 is bit 3 and marks text bank 3 as loaded.
               if((loadedTextBanks & 8) == 0) {
                  loadStrings(3);
                  loadedTextBanks |= 8;
               }

               if(objectX == null) {
                  objectX = new int[80];
               } else {
                  fillInts(objectX, 0);
               }

               if(objectY == null) {
                  objectY = new int[80];
               } else {
                  fillInts(objectY, 0);
               }

               if(objectState == null) {
                  objectState = new int[80];
               } else {
                  fillInts(objectState, 0);
               }

               if(effectData == null) {
                  effectData = new int[64];
               } else {
                  fillInts(effectData, 0);
               }

               if(unlocked == null) {
                  unlocked = new boolean[12];
               } else {
                  fillBools(unlocked, false);
               }

               if(itemSlots == null) {
                  itemSlots = new int[8];
               } else {
                  fillInts(itemSlots, 0);
               }

               selectedItem = -1;
               if(itemTimers == null) {
                  itemTimers = new int[8];
               } else {
                  fillInts(itemTimers, 0);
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

               // channels must already hold eight non-null entries here. Disabling stage 0 sets
               // the array and its entries to null.
               for(int var3 = 0; var3 < 8; ++var3) {
                  channels[var3].active = false;
                  channels[var3].level = 0;
                  channels[var3].target = -1;
               }

               if(channelTimers == null) {
                  channelTimers = new int[8];
               } else {
                  fillInts(channelTimers, 0);
               }

               scoreValue = 0;
               bonusValue = 0;
               timeValue = 0;
               hitCount = 0;
               missCount = 0;
               streak = 0;
               targetIndex = -1;
               lastTargetIndex = -1;
               gameOver = false;
               comboCount = 0;
               levelComplete = false;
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
               if(levelData == null) {
                  levelData = loadInts(0, 4372, 5340, (int[])null);
               }

               if(waveTable == null) {
                  waveTable = loadInts(0, 9712, 200, (int[])null);
               }

               if(levelFlags == null) {
                  levelFlags = loadBytes(0, 9912, 20, (byte[])null);
               }

               if(tileAttributes == null) {
                  tileAttributes = loadBytes(0, 2772, 1600, (byte[])null);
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
            stageFlags |= var1;
         }

         var1 <<= 1;
      }

   }

   // Releases the data of every enabled stage whose bit is set in the mask.
   private static void disableStages(int var0) {
      int var1 = 1;

      for(int var2 = 0; var2 <= 31; ++var2) {
         if((var0 & var1) != 0 && (stageFlags & var1) != 0) {
            switch(var2) {
            // Only stage 0 releases data. Other stages just lose their bit. Tile sets and resource
            // packs keep their bits in loadedTileSets and loadedResourcePacks, so enabling a stage
            // again does not reload them.
            case 0:
               // mapData, entityPool, layerOffsets and layerTable are kept, so stage 0 setup
               // zeroes and reuses them.
               viewport = null;
               pathX = null;
               pathY = null;
               pathLength = null;
               pathState = null;
               particleY = null;
               particleX = null;
               trailX = null;
               trailY = null;

               // Entries are cleared before the array itself is dropped.
               for(int var3 = 0; var3 < 8; ++var3) {
                  channels[var3] = null;
               }

               channels = null;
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
               if(collisionMap != null) {
                  collisionMap = null;
                  collisionMap = null;
               }

               collisionMap = null;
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
               if(waveTable != null) {
                  waveTable = null;
                  waveTable = null;
               }

               waveTable = null;
               if(levelFlags != null) {
                  levelFlags = null;
                  levelFlags = null;
               }

               levelFlags = null;
               if(objectX != null) {
                  objectX = null;
                  objectX = null;
               }

               objectX = null;
               if(objectY != null) {
                  objectY = null;
                  objectY = null;
               }

               objectY = null;
               if(objectState != null) {
                  objectState = null;
                  objectState = null;
               }

               objectState = null;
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
               if(itemTimers != null) {
                  itemTimers = null;
                  itemTimers = null;
               }

               itemTimers = null;
               if(unlocked != null) {
                  unlocked = null;
                  unlocked = null;
               }

               unlocked = null;
               if(channelTimers != null) {
                  channelTimers = null;
                  channelTimers = null;
               }

               channelTimers = null;
               if(levelData != null) {
                  levelData = null;
                  levelData = null;
               }

               levelData = null;
               if(tileAttributes != null) {
                  tileAttributes = null;
                  tileAttributes = null;
               }

               tileAttributes = null;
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
               if(glyphWidths != null) {
                  glyphWidths = null;
                  glyphWidths = null;
               }

               glyphWidths = null;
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
               if(menuX != null) {
                  menuX = null;
                  menuX = null;
               }

               menuX = null;
               if(menuY != null) {
                  menuY = null;
                  menuY = null;
               }

               menuY = null;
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
            stageFlags &= ~var1;
         }

         var1 <<= 1;
      }

   }

   private static void applyPendingRepaint() {
      // While suspended, and without forceResume, the flag stays set, so the repaint happens on a
      // later call.
      if(repaintPending && (forceResume || !suspended)) {
         repaintPending = false;
         repaintAll();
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
      if((loadedTileSets & 1 << var0) == 0) {
         loadTileSet(var0);
         loadedTileSets |= 1 << var0;
      }
   }

   /**
    * Same load-once rule as setTiles, using the resource pack bitmask.
    */
   private static void ensureResourcePack(int var0) {
      if((loadedResourcePacks & 1 << var0) == 0) {
         loadResourcePack(var0);
         loadedResourcePacks |= 1 << var0;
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
      fillInts(layerOffsets, 0);
      fillInts(entityPool, 0);
      entityPool[0] = -559087361;
   }

   // Finds a free 12-int slot in the entity pool, doubling the pool when it is full.
   private static int allocEntity(int var0) {
      while(true) {
         int var1 = entityPool.length;

         for(int var2 = 0; var2 < var1; var2 += 12) {
            if(entityPool[var2] == 0) {
               entityPool[var2] = var0;
               return var2;
            }
         }

         // The pool is full, so it doubles. For example, 6144 ints (512 slots) becomes 12288 ints
         // (1024 slots). Old contents are copied to the same offsets, so offsets already handed
         // out stay valid. The next pass finds the first new slot at the old length.
         int[] var3;
         fillInts(var3 = new int[var1 << 1], 0);
         System.arraycopy(entityPool, 0, var3, 0, var1);
         entityPool = null;
         entityPool = var3;
      }
   }

   /**
    * The first word holds 3 in its low byte and var0 shifted up by 8. For example, var0 = 5 gives
    * 3 | 1280 = 1283. Word 4 is raised to at least 1. Words 1, 2, 5 and 6 are not set here.
    */
   private static int createEntity(int var0, int var1, int var2, int var3, int var4, int var5, int var6) {
      int var7 = allocEntity(3 | var0 << 8);
      entityPool[var7 + 3] = 0;
      entityPool[var7 + 4] = max(1, var1);
      entityPool[var7 + 7] = var2;
      entityPool[var7 + 8] = var3;
      entityPool[var7 + 9] = var4;
      entityPool[var7 + 10] = var5;
      entityPool[var7 + 11] = var6;
      return var7;
   }

   /**
    * Draws the entity list that starts at entityPool[2], following word 2 of each entity until 0.
    * Word 1 of each entity is a key checked against triples in layerOffsets: (threshold, dx, dy).
    */
   private static void flushRuns(int var0, int var1) {
      int var2 = 0;
      int var3 = 0;
      int var4 = 0;
      int var5 = layerOffsets[0];

      for(int var6 = entityPool[2]; var6 != 0; var6 = entityPool[var6 + 2]) {
         int var7 = entityPool[var6 + 1];

         // When the key reaches the current threshold, the offsets move to the next triple. This
         // is right only if the list is sorted by word 1, smallest first. A threshold of 0 or less
         // stops the advance and must appear before the end of layerOffsets.
         while(var5 > 0 && var7 >= var5) {
            var2 = 0 + layerOffsets[var4 + 1];
            var3 = 0 + layerOffsets[var4 + 2];
            var4 += 3;
            var5 = layerOffsets[var4];
         }

         drawEntity(var6, var2, var3);
      }

      // Then scans the whole pool and draws every in-use slot whose word 1 is 0, with no offset.
      int var8 = entityPool.length;

      for(int var9 = 0; var9 < var8; var9 += 12) {
         if(entityPool[var9] != 0 && entityPool[var9 + 1] == 0) {
            drawEntity(var9, 0, 0);
         }
      }

   }
}
