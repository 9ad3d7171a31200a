import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

/**
 * Runs the game loop on its own thread and takes soft-key commands. Nearly all state is static, so
 * the loop, paint code and command callbacks share it.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
	private static int[] paletteColors;
	private static int paletteOffset;
	private static int paletteLength;
	private static byte[] pngPaletteTag = "PLTE".getBytes();
	private static byte[] pngEndTag = "IEND".getBytes();
	private static short[][] paletteTables;
	private static boolean paletteChanged = false;
	private static byte[] chunkBuffer = new byte[4096];
	private static byte[] resourceData = new byte[173489];
	private static int resourceOffset;
	private static int resourceLength;
	private static int resourcePos;
	private static byte[] backupData = new byte[173489];
	private static int resourceId;
	private static int streamPos = 0;
	private static int streamMark = 0;
	private static Player player;
	private static int soundVolume = 100;
	private static int screenWidth;
	private static int screenHeight;
	private static int cursorX3;
	private static Font titleFont = Font.getFont(64, 1, 16);
	private static Font textFont = Font.getFont(64, 1, 16);
	private static int tickCount;
	private static int repeatCount;
	private static int scrollSpeed;
	private static int timerBase;
	private static int keyState;
	private static int keyPressed;
	private static int gameTime;
	private static int delayTicks;
	private static int isReleasing;
	private static int poolSize;
	private static int lastFrameTime;
	private static int startTime;
	private static byte[] saveData;
	private static byte[] glyphMetrics;
	private static short[] itemTable;
	private static int[] constants;
	private static boolean isOpen2;
	private static boolean ready;
	private static byte currentFontId;
	private static boolean paused2;
	private static int pointerY;
	private static int frameTick;
	private static DataInputStream resourceStream;
	private static boolean dirty2;
	private static boolean inBattle;
	private static boolean altWeapon;
	private static boolean inGame;
	private static boolean itemDragged;
	public static boolean exitRequested4;
	private static boolean buttonHeld2;
	private static boolean firstFrame;
	public static Thread gameThread;
	private static GameScreen instance;
	private static int focusIndex;
	private static Object inputLock = new Object();
	private static boolean fireHeld;
	private static boolean isPaused;
	private static boolean isVisible2;
	private static boolean interrupted2;
	private static boolean nextMenuAllowed2;
	private static int screenX;
	private static String currentText;
	private static int[] hudValues = new int[5];
	private static int[] hudSlots = new int[5];
	private static int[] axisTargets = new int[8];
	private static int focusedItem;
	private static int bgOffsetX;
	private static int menuPage;
	private static int playerRow;
	private static int bonusTimer2;
	private static int bonusDelay;
	private static boolean isBonusRound;
	private static int hintCounter;
	private static int attackPower;
	private static boolean bossActive;
	private static Enemy[] enemies;
	private static int dragStartX;
	private static int cursorRow;
	private static int bonusCount2;
	private static int boardX;
	private static int boardY;
	private static int unitCount;
	private static Unit2[] sprites;
	private static int[] unitIds;
	private static int currentPhase;
	private static int selectedUnit;
	private static boolean buyMode;
	private static boolean hasHover;
	private static boolean isHighlighted;
	private static int activeSlot;
	private static int bonusTimer3;
	private static boolean autoMove;
	private static int bonusCount;
	private static int cursorLeft;
	private static int cursorTop;
	private static int enemyCount;
	private static int animPhase;
	private static int clipLeft;
	private static int clipTop;
	private static int bonusTicks;
	private static int animStep;
	private static boolean dragged;
	private static boolean confirmPending;
	private static int layoutMode;
	private static int dashTimer;
	private static int dashSpeed;
	private static int animOffset;
	private static int kineticStart;
	private static int kineticElapsed;
	private static int bestTime;
	private static int kineticDelta;
	private static int menuState;
	private static int ammoMax;
	private static boolean bulletHit;
	private static int hitTimer;
	private static int hitFlash;
	private static int bonusPoints;
	private static boolean dying;
	private static String statusText;
	private static short[] lineOffsets = new short[300];
	private static int pageCount;
	private static int keyCount;
	private static int dialogY;
	private static int dialogW;
	private static int dialogH;
	private static String levelName;
	private static boolean pendingWrap;
	private static int savedClipX;
	private static int bulletDamage;
	private static int bulletRange;
	private static int enemyHealth;
	private static int enemySpeed;
	private static int enemyDamage;
	private static int hitX;
	private static int bestWidth;
	private static int hitWidth;
	private static int bestY;
	private static int cursorRow2;
	private static int cursorCol;
	private static int pageIndex2;
	private static int[] rowOffsets;
	private static int animFrame2;
	private static int animSpeed;
	private static int[] blockColors2;
	private static String titleText;
	private static int[] hintTimers;
	private static short[] hitBoxes;
	private static int[] pathBuffer2;
	private static boolean hasAltKey;
	private static int frameTick2;
	private static int[] rectTable;
	private static int initState;
	private static boolean doubleSpeed;
	private static boolean quitFlag;
	private static boolean dirty;
	private static short[] sineTable;
	private static int[] itemCounts;
	private static int coinCount;
	private static int coinValue;
	private static int coinTimer;
	private static int[] animFrames;
	private static int[] animTimes;
	private static int[] animIndexes;
	private static int difficulty;
	private static int elapsedTicks;
	private static boolean introPlayed;
	private static boolean itemCollected;
	private static int pathLength;
	private static int frameTime;
	private static int animStartX;
	private static int animStartY;
	private static int animColumns;
	private static int animRows;
	private static boolean alarmPlayed;
	private static ChannelState[] entries;
	private static int entryCount;
	private static int[] inventory;
	private static int[] blockIds;
	private static int[] blockColors;
	private static int[] blockTiles;
	private static int[] blockRects;
	private static int[] blockPoints;
	private static int[] bestScores;
	private static int[] cursorPath;
	private static int[] cursorHistoryX;
	private static int[] cursorHistoryY;
	private static int activeMenu;
	private static boolean inputEnabled;
	private static int inputDelay;
	private static boolean inputRepeat;
	private static byte inputMode;
	private static int bonusKind2;
	private static boolean bossSpawned;
	private static int bossTimer;
	private static int[] pathBuffer;
	private static int bossPhase2;
	private static int difficulty2;
	private static boolean exitOpen;
	private static boolean exitLocked;
	private static int lastCheck;

	public final void run()
	{
		screenWidth = getWidth();
		screenHeight = getHeight();
		cursorX3 = screenWidth;
		isOpen2 = false;
		inBattle = true;
		menuState = 0;
		startKinetic(0, 0);
		animOffset = 0;
		kineticDelta = 0;
		kineticElapsed = 0;
		statusText = null;
		try
		{
			// The "i" resource is read strictly in order: 3923 glyph bytes, then 4012 shorts, then
			// 199 ints. Reordering these reads would shift every later value.
			openResource("i", 0L);
			glyphMetrics = new byte[3923];
			readResource(0, 3923, glyphMetrics);
			itemTable = new short[4012];
			for(int idx = 0; idx < 4012; idx++)
				itemTable[idx] = resourceStream.readShort();
			constants = new int[199];
			for(int idx = 0; idx < 199; idx++)
				constants[idx] = resourceStream.readInt();
			closeResource();
		} catch(IOException ignored) { }
		if(!isOpen2)
		{
			startTime = (int) System.currentTimeMillis();
			gameTime = isReleasing = poolSize = 0;
			resetState4();
			// A stored "ropt" record counts only if it is exactly 10 bytes; anything else is
			// replaced by defaults.
			if((saveData = readRecord("ropt")) == null || saveData.length != 10)
			{
				saveData = new byte[10];
				for(int idx = 0; idx < 10; idx++)
					saveData[idx] = 0;

				saveData[0] = 1;
				saveData[1] = 0;
				resetFlags();
			}
			// saveData[1] is moved into currentFontId and zeroed here. Menu item 7 later copies it
			// back, using 32 when it is 0.
			saveData[0] = 0;
			currentFontId = saveData[1];
			saveData[1] = 0;
			queueSound(0);
			sprites = new Unit2[10];
			unitIds = new int[10];
			unitCount = 0;
			selectedUnit = -1;
			currentPhase = -1;
			bonusTimer3 = -1;
			hasHover = false;
			buyMode = false;
			bossActive = false;
			enemies = new Enemy[10];
			dragStartX = 0;
			setActive(false);
			clearSprites();
			isPaused = true;
			menuPage = -1;
			interrupted2 = false;
			nextMenuAllowed2 = false;
			bgOffsetX = -1;
			playerRow = -1;
			isVisible2 = false;
			bonusTimer2 = 0;
			bonusDelay = 0;
			isBonusRound = false;
			hintCounter = 0;
			attackPower = 0;
			frameTick2 = 0;
			animSpeed = 0;
			animFrame2 = 0;
			initState = 0;
			doubleSpeed = false;
			rectTable = null;
			rowOffsets = new int[16];
			itemCounts = new int[4];
			int step = 1;
			int shift = 12;
			// Builds a 512-step fixed-point sine table (peak 4096) with a second-order recurrence.
			short[] table = new short[512];
			// 1073741824 is 2^30 (1.0 in Q30), and 2^30 >> 18 gives the 4096 peak. cur holds the
			// next step, which becomes 4095 after the shift.
			long prev = 1073741824L;
			long cur = 1073660973L;
			table[128] = 4096;
			table[129] = 4095;
			for(int idx = 2; idx < 128; idx++)
			{
				// 2147321946 / 2^30 is about 1.99985, that is 2*cos(2*pi/512). Each step is next =
				// 2cos(step)*cur - prev, kept in Q30.
				long next = ((cur * 2147321946L) >> 30) - prev;
				// The first loop fills indexes 130..255, which is the quarter after the peak at
				// 128.
				table[idx + 128 & 0x1ff] = (short)(int)(next >> 18);
				prev = cur;
				cur = next;
			}

			// Mirrors that quarter into 257..384 with the sign flipped, so table[384] = -4096.
			// table[256] is never written and stays 0.
			for(int idx = 127; idx >= 0; idx--)
				table[384 - idx & 0x1ff] = (short)-table[idx + 128 & 0x1ff];

			// Uses sin(x + 256) = -sin(x) to fill 385..511 and 0..127 from 129..383. Sources and
			// targets never overlap, so the loop order does not matter.
			for(int idx = 255; idx > 0; idx--)
				table[idx + 384 & 0x1ff] = (short)-table[idx + 128 & 0x1ff];

			sineTable = table;
			clearSoftKeys();
			resetKeyState();
			blockColors2 = new int[16];
			hintTimers = new int[16];
			initLayout();
			hasAltKey = false;
			hitBoxes = new short[400];
			pathBuffer2 = new int[2];
			coinCount = 0;
			coinTimer = 0;
			coinValue = 0;
			lastCheck = gameTime;
			pathLength = 0;
			frameTime = 0;
			animStartX = 512;
			animStartY = 1;
			animColumns = 0;
			animRows = -1;
			alarmPlayed = false;
			animFrames = null;
			animTimes = null;
			animIndexes = null;
			initSpriteFrames();
			initTables();
			blockIds = new int[5];
			blockColors = new int[11];
			blockTiles = new int[14];
			blockRects = new int[7];
			blockPoints = new int[7];
			cursorHistoryY = new int[5];
			cursorHistoryX = new int[8];
			bestScores = new int[7];
			cursorPath = new int[7];
			entries = new ChannelState[8];
			for(int idx = 0; idx < 8; idx++)
				entries[idx] = new ChannelState();

			entryCount = 0;
			difficulty2 = -1;
			bossPhase2 = 1;
			exitOpen = false;
			exitLocked = false;
			pathBuffer = new int[15];
			bossSpawned = false;
			bonusKind2 = -1;
			bossTimer = 0;
			activeMenu = 0;
			inputMode = 0;
			inputEnabled = false;
			inputRepeat = false;
			inputDelay = 0;
			resetState2();
			inventory = new int[10];
			elapsedTicks = 6000;
			introPlayed = false;
			difficulty = 0;
			itemCollected = false;
			itemTable[2635] = 35;
			if(saveData[8] == 1)
				itemTable[2698] = 0;
			quitFlag = false;
			dirty = false;
			loadStrings(0);
			isOpen2 = true;
			loadFrames(0);
			ready = true;
		}
		altWeapon = false;
		inGame = false;
		itemDragged = false;
		buttonHeld2 = false;
		firstFrame = true;
		paused2 = false;
		exitRequested4 = false;
		setupScreen();
		resetInput();
		mainLoop:
		while(true)
		{
			// gameThread is rechecked after every call that can take time, so clearing it in
			// shutdown() ends the loop within one pass.
			if(gameThread == null)
				return;
			fireHeld = false;
			do
			{
				if(!exitRequested4)
				{
					updateTimer();
					processInput();
					if(gameThread == null)
						return;
					if(menuState != 0)
					{
						// Bit 1 of menuState lets keys scroll the kinetic view, bit 2 lets the
						// pointer drag it, and bit 4 enables left/right while the pointer is held.
						// Offsets are in 1/1024 pixel.
						if((menuState & 1) != 0)
						{
							if(isKeyHeld(0x40020) && !isKineticActive() && (pageIndex2 > 0 || animOffset > 0))
								addKineticOffset(-delayTicks * 48);
							if(isKeyHeld(0x40024) && !isKineticActive() && pageIndex2 < pageCount - 1)
								addKineticOffset(delayTicks * 48);
						}
						if((menuState & 2) != 0)
						{
							if((menuState & 4) != 0 && isKeyHeld(57) && (isLeftDown() || isRightDown()) && !bulletHit)
							{
								if(isLeftDown() && (pageIndex2 > 0 || animOffset > 0))
									addKineticOffset(-delayTicks * 48);
								if(isRightDown() && pageIndex2 < pageCount - 1)
									addKineticOffset(delayTicks * 48);
								bulletHit = false;
							} else
							if(isKeyHeld(57) && bulletHit)
							{
								int gravity;
								// This parses as (frameTick - pointerY) << 10, because shift binds
								// looser than minus.
								animOffset = gravity = hitTimer + (frameTick - pointerY << 10);
								clampKineticPos();
								kineticStart = animOffset;
								bestTime = 0;
								bonusPoints = hitFlash - pointerY;
								hitFlash = pointerY;
								dying = true;
							} else
							if(dying)
							{
								// On release, the last pointer step (bonusPoints) is passed on as
								// momentum.
								addKineticOffset(bonusPoints << 10);
								dying = false;
							}
						}
					}
					if(isHighlighted)
						selectById(-1);
					if(confirmPending)
					{
						if(selectedUnit != -1 && !sprites[selectedUnit].counter)
							clampItemPosition(selectedUnit);
						if(dragged)
						{
							int scrollDx = 0;
							int scrollDy = 0;
							// The view only scrolls while the cursor lies outside the clip window.
							// The move is the pointer change since the last frame.
							if(cursorRow + bonusCount < clipLeft || bonusCount2 + bonusCount >= clipLeft + bonusTicks)
								scrollDx = getCursorX() - dashTimer;
							if(boardX + cursorLeft < clipTop || boardY + cursorLeft >= clipTop + animStep)
								scrollDy = getCursorY() - dashSpeed;
							int newX = bonusCount + scrollDx;
							int newY = cursorLeft + scrollDy;
							int unclampedX = newX;
							int clampedX = clampScrollX(newX);
							int clampedY = clampScrollY(newY);
							bonusCount = clampedX;
							cursorTop = clampedX;
							cursorLeft = clampedY;
							enemyCount = clampedY;
							animPhase = gameTime;
							dashTimer = getCursorX();
							dashSpeed = getCursorY();
						}
					}
					for(int idx = 0; idx < unitCount; idx++)
						switch(sprites[idx].kind)
						{
						case 1:
							{
								int unitIndex = idx;
								Unit2 unit2 = sprites[unitIndex];
								int frame;
								if((frame = getFrameIndex(sprites[unitIndex].index)) != unit2.tileTable[8])
									sendEvent(unitIndex, 11);
								if(activeSlot == 0 && autoMove && unit2.tileTable[6] == 0)
								{
									activeSlot = menuState;
									setPendingItem(0, true);
								}
								unit2.tileTable[8] = frame;
								break;
							}

						default:
							break;
						}

					updateSpawn();
					updatePointerState();
					if(inGame)
					{
						if(!isOverlayVisible())
						{
							if(gameThread == null)
								return;
							sleepFor(1000);
							resetState4();
							altWeapon = false;
							inGame = false;
							firstFrame = true;
							buttonHeld2 = false;
							setupScreen();
							resetInput();
						}
					} else
					if(!handleMainInput())
					{
						if(gameThread == null)
							return;
						buttonHeld2 = false;
						firstFrame = true;
						inGame = true;
						if(!altWeapon)
						{
							currentText = null;
							resetState4();
							altWeapon = true;
							startIntro();
						} else
						if(levelName != null)
						{
							startLayout(keyCount, dialogY, levelName, dialogW, dialogH, false, pendingWrap);
							hitX = savedClipX;
							bestWidth = bulletDamage;
							hitWidth = bulletRange;
							bestY = enemyHealth;
							cursorRow2 = enemySpeed;
							cursorCol = enemyDamage;
							menuState = ammoMax;
						}
						resetInput();
					}
					if(gameThread == null)
						return;
					tickFrame();
					if(buttonHeld2)
					{
						if(cursorX3 != instance.getWidth())
							setViewport(instance.getWidth(), instance.getHeight());
						instance.requestRepaint();
						// Yields until inBattle is true and no yield ends with dirty2 set again.
						do
						{
							dirty2 = false;
							try
							{
								Thread.yield();
							} catch(Exception ignored) { }
						} while(!inBattle || dirty2);
						buttonHeld2 = false;
					} else
					{
						if(gameThread == null)
							return;
						try
						{
							Thread.yield();
						} catch(Exception ignored) { }
					}
					boolean idle = !inGame & fireHeld;
					boolean timedOut = false;
					// Once 10 s have passed since focusIndex, an idle menu with fireHeld waits on
					// inputLock for up to 10 s instead of spinning.
					if(focusIndex + 10000 < (int) System.currentTimeMillis())
						timedOut = true;
					if(idle & timedOut)
					{
						synchronized(inputLock)
						{
							try
							{
								inputLock.wait(10000L);
							} catch(Exception e)
							{
								// An interrupted wait restarts the 10 s idle window from now.
								focusIndex = (int) System.currentTimeMillis();
							}
						}
					}
					continue mainLoop;
				}
				try
				{
					Thread.sleep(100L);
				} catch(Exception ignored) { }
			} while(gameThread != null);
			return;
		}
	}

	public static void shutdown()
	{
		// Cleared before saving, so the loop stops at its next check even if saving takes time.
		gameThread = null;
		pauseSounds();
		saveSettings();
	}

	private static void resetScreen()
	{
		int mode = 1;
		pauseSounds();
		inGame = false;
		firstFrame = true;
		setupScreen();
	}

	public final void commandAction(Command command, Displayable displayable)
	{
		if(command == okCommand)
		{
			// notifyAll needs the monitor of okCommand, which is why it runs inside this block.
			synchronized(okCommand)
			{
				((Object) (okCommand)).notifyAll();
			}
			return;
		} else
		{
			return;
		}
	}

	private static void setupScreen()
	{
		if(isPaused)
		{
			loadFrames(1);
			loadStrings(1);
			saveData[0] = 0;
			canActivate(7);
			return;
		}
		isVisible = false;
		focusedItem = -1;
		if(altWeapon)
		{
			if(playerRow != -1)
			{
				pushPage(playerRow);
				playerRow = -1;
			} else
			{
				pushPage(2);
			}
			pauseSounds();
			return;
		}
		loadStrings(2);
		// Done once: nextMenuAllowed2 stays true afterwards, so music is reset only on the first
		// menu setup.
		if(!nextMenuAllowed2 && !nextMenuAllowed2)
		{
			resetMusic();
			musicEnabled = false;
			nextMenuAllowed2 = true;
		}
		pushPage(0);
		if(menuPage != -1)
		{
			pushPage(menuPage);
			menuPage = -1;
		}
	}

	private static boolean handleMainInput()
	{
		if(isPaused)
		{
			if(!interrupted2 && !isVisible2)
			{
				resetMusic();
				int screen = 0;
				enterScreen(0, true);
				interrupted2 = true;
			}
			buttonHeld2 = true;
			return true;
		}
		if(isVisible)
			return false;
		if(isKeyHeld(57))
		{
			int cellHeight = getCellState(1024);
			if(hudHeight == 5)
				cellHeight = getItemHeight();
			int dragY;
			// A press only counts as a drag after it moves 5 pixels, or while a drag is already
			// running. Below that it is treated as a tap.
			if((dragY = frameTick - pointerY) <= -5 || dragY >= 5 || isBonusRound)
			{
				if(!isBonusRound)
					bonusDelay = bonusTimer2;
				// hintCounter keeps the last move (in 1/1024 pixel) as the release speed.
				hintCounter = bonusDelay + (dragY << 10) - bonusTimer2;
				// The scroll offset is clamped to [0, (rowCount - visibleRows) * cellHeight <<
				// 10]. If the list is shorter than the view, the upper bound is negative and the
				// check after this one forces 0.
				if((bonusTimer2 = bonusDelay + (dragY << 10)) > (rowCount - visibleRows) * cellHeight << 10)
					bonusTimer2 = (rowCount - visibleRows) * cellHeight << 10;
				if(bonusTimer2 < 0)
					bonusTimer2 = 0;
				isBonusRound = true;
			}
			if(isBonusRound)
			{
				// Moves the selected row (combo2) back into the visible window after a drag.
				while(combo2 * cellHeight << 10 < bonusTimer2)
					combo2++;
				while(((combo2 + 1) * cellHeight << 10) - bonusTimer2 > visibleRows * cellHeight << 10)
					combo2--;
			} else
			{
				handleTouch();
			}
		} else
		if(paused3)
			handleTouch();
		// After release the list keeps gliding; the speed decays every 10 ticks.
		if(!isBonusRound && !isKeyHeld(57) && hintCounter != 0)
		{
			attackPower += delayTicks;
			for(; attackPower > 10; attackPower -= 10)
			{
				bonusTimer2 += hintCounter;
				// Speed decays by 920/1024 (about 0.9) per 10 ticks: 10240 (10 px) becomes 9200.
				// It stops once below 10 (about 1/100 pixel).
				if((hintCounter = hintCounter * 920 >> 10) > -10 && hintCounter < 10)
					hintCounter = 0;
				int cellHeight = getCellState(1024);
				if(hudHeight == 5)
					cellHeight = getItemHeight();
				if(bonusTimer2 > (rowCount - visibleRows) * cellHeight << 10)
					bonusTimer2 = (rowCount - visibleRows) * cellHeight << 10;
				if(bonusTimer2 < 0)
					bonusTimer2 = 0;
			}

		}
		if(!dragging2)
		{
			damageTimer = cursorX;
		} else
		if(hudHeight == 1)
		{
			int delta = animationStep / getCellState(1024);
			if((cursorX = damageTimer + delta) < 0)
			{
				cursorX = 0;
				damageTimer = 0;
			}
			if(cursorX > lastPage)
			{
				cursorX = lastPage;
				damageTimer = lastPage;
			}
		}
		// Moves the top visible row so that the selected row stays on screen.
		for(; bgOffsetY > combo2; bgOffsetY--);
		for(; bgOffsetY + visibleRows <= combo2; bgOffsetY++);
		refreshMetrics();
		refreshLayout();
		buttonHeld2 = true;
		return true;
	}

	private static boolean handleTouch()
	{
		int x = pointerX;
		int y = pointerY;
		if(x >= 0 && x < screenWidth && y >= topMargin() && y < screenHeight - max(getCellState(1024), 53))
		{
			int cellHeight = getCellState(1024);
			if(hudHeight == 5)
				cellHeight = getItemHeight();
			if(y + cellHeight < topMargin())
				return false;
			int listY;
			int row;
			short flags;
			// Converts screen y plus the scroll offset (in pixels) into a row. Only rows whose
			// entry has field 2 equal to 0 respond. Menu entries are 4 shorts at 2596 + item*4:
			// type, value, field 2, label index.
			if((row = ((listY = y + (bonusTimer2 >> 10)) - topMargin()) / cellHeight) >= 0 && row < rowCount && listY - topMargin() > 0
					&& (flags = itemTable[2596 + ((axisTargets[row] << 2) + 2)]) == 0)
			{
				combo2 = row;
				// Item 6 of type 5 is drawn as an 80-pixel bar after its label, and the label plus
				// bar are centred together.
				if(itemTable[2596 + (axisTargets[row] << 2)] == 5 && axisTargets[row] == 6)
				{
					// A tap on the slider row sets saveData[1] in steps of 8.
					if(isKeyHeld(57))
					{
						int labelWidth;
						int totalWidth = (labelWidth = measureText(1024,
								new StringBuffer().append(labels[itemTable[2596 + ((axisTargets[row] << 2) + 3)]]).append(" : ")
								.toString())) + 80;
						int barX = (screenWidth >> 1) - (totalWidth >> 1) + labelWidth;
						byte oldValue;
						int value = oldValue = saveData[1];
						if(pointerX >= barX - labelWidth && pointerX < barX)
							value = 0;
						else
						if(pointerX >= barX && pointerX < barX + 80)
						{
							int notch;
							// Tapping the bar gives 8..64 in steps of 8: dx 0 gives 8 and dx 79
							// gives (632/80 + 1) * 8 = 64.
							value = (notch = (pointerX - barX << 3) / 80 + 1) << 3;
						}
						if(value != oldValue)
						{
							saveData[1] = (byte) value;
							adjustVolume(0, 0);
						}
					}
					// Returns false so a slider tap never activates the item itself.
					return false;
				}
				return true;
			}
			return false;
		}
		return false;
	}

	private static boolean canActivate(int item)
	{
		short confirmFlag = itemTable[2596 + ((item << 2) + 1)];
		// Items flagged 1 first open a confirmation dialog.
		if(!isVisible2 && confirmFlag == 1)
		{
			isVisible2 = true;
			screenX = item;
			ammoLeft = menuState;
			currentText = replacePlaceholder(labels[3], labels[itemTable[2596 + ((item << 2) + 3)]], 1);
			layoutText(1024, new StringBuffer("\u0016").append(currentText).toString(), screenWidth >> 5, topMargin(),
					screenWidth - (screenWidth >> 5) - (screenWidth >> 5),
					screenHeight - max(getCellState(1024), 53) - topMargin(), 0, 0, 15, false);
			setPendingItem(-1, false);
			animStep2 = 0;
			return false;
		} else
		{
			return true;
		}
	}

	private static void activateMenuItem(int item, int action)
	{
		short type = itemTable[2596 + (item << 2)];
		short value = itemTable[2596 + ((item << 2) + 1)];
		if(type == 1 && action == 1)
			pushPage(value);
		if(type == 4 && action == 1)
		{
			// Flips between 0 and 1, so the stored value must already be 0 or 1.
			saveData[value] = (byte)(1 - saveData[value]);
			saveSettings();
			if(value == 0)
				pauseSounds();
			setUnitState(value);
		}
		if(type == 5)
		{
			// Actions 1, 2 and 3 pass 100, 1 and -1.
			if(action == 1)
				adjustVolume(value, 100);
			if(action == 2)
				adjustVolume(value, 1);
			if(action == 3)
				adjustVolume(value, -1);
			if(value == 0 && saveData[value] == 0)
				pauseSounds();
			saveSettings();
			setUnitState(value);
		}
		if(type == 2 && action == 1 && canActivate(item))
		{
			int selected = item;
			switch(selected)
			{
			default:
				break;

			case 8:
				isVisible = true;
				break;

			case 5:
				GameMidlet gamemidlet;
				(gamemidlet = gameMidlet).destroyApp(false);
				break;

			case 10:
				popPage();
				break;

			case 11:
				// isVisible2 is still true during this call, so canActivate lets the stored item
				// through without asking again. It is cleared only afterwards.
				activateMenuItem(screenX, 1);
				isVisible2 = false;
				setPendingItem(ammoLeft, false);
				break;

			case 12:
				isVisible2 = false;
				setPendingItem(ammoLeft, false);
				break;

			case 7:
				// Restores the value moved out of saveData[1] in run(), using 32 when it was 0.
				saveData[1] = currentFontId;
				if(saveData[1] == 0)
					saveData[1] = 32;
				saveData[0] = 1;
				setVolume(saveData[1]);
				loadSounds();
				break;
			}
		}
		if(type == 3 && action == 1 && canActivate(item))
		{
			int selected = item;
			switch(item)
			{
			case 1:
				resumeGame();
				return;

			case 8:
				isVisible = true;
				quitFlag = true;
				checkpointHit = true;
				return;

			case 9:
				if(getLevelState() == 2101)
				{
					resetToStart();
					break;
				}
				startNewGame();
				if(gameMode == 2)
					applyLevelInfo(false);
				return;

			case 13:
				hudAlpha = 16;
				gameMode = 1;
				isVisible = true;
				break;

			case 14:
				resumeGame();
				return;

			case 21:
				actionLock = 0;
				if(buttonHeld)
					resetState3();
				enterScreen(2001, false);
				isVisible = true;
				return;

			case 22:
				inputRepeat = true;
				switchTo(2069);
				isVisible = true;
				return;

			default:
				saveState();
				resetState();
				resetFlags();
				return;
			}
		}
	}

}
