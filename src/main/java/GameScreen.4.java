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
	// ---- NEW FIELDS (not in GameScreen.java) ----
	// menuState kept while the confirmation dialog is open, restored on Yes/No (also declared in G21)
	private static int ammoLeft;
	// height of the saved text layout, restored with keyCount/bufferX/bufferY/statusText (G9 mapLayer)
	private static int mapLayer;
	// set by the in-menu "quit" item; isOverlayVisible ends the session on it
	private static boolean quitFlag;
	private static int[] rowOffsets;
	private static int[] animTimes;
	private static int[] animIndexes;
	private static boolean itemCollected;
	// time of the last loading-screen flush (G2 tick)
	private static int lastCheck;
	private static int pathLength;
	private static int frameTime;
	private static int animStartX;
	private static int animStartY;
	private static int animColumns;
	private static int animRows;
	// "col" progress arrays (G21 saveState)
	private static int[] blockPoints;
	private static int[] bestScores;
	private static int[] cursorPath;
	private static boolean inputEnabled;
	private static int bossTimer;
	private static boolean exitOpen;
	private static boolean exitLocked;


	public final void run()
	{
		screenWidth = getWidth();
		screenHeight = getHeight();
		cursorX3 = screenWidth;
		gameOver = false;
		inBattle = true;
		targetScore = 0;
		startTextScroll(0, 0);
		movesLeft = 0;
		scoreMultiplier = 0;
		timeLimit = 0;
		levelName = null;
		try
		{
			// The "i" resource is read strictly in order: 3923 glyph bytes, then 4012 shorts, then
			// 199 ints. Reordering these reads would shift every later value.
			openResource("i", 0L);
			glyphMetrics = new byte[3923];
			readFully(0, 3923, glyphMetrics);
			itemTable = new short[4012];
			for(int idx = 0; idx < 4012; idx++)
				itemTable[idx] = resourceStream.readShort();
			constants = new int[199];
			for(int idx = 0; idx < 199; idx++)
				constants[idx] = resourceStream.readInt();
			closeResource();
		} catch(IOException ignored) { }
		if(!gameOver)
		{
			bonus = (int) System.currentTimeMillis();
			gameTime = blinkTime = bonusTimer = 0;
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
				resetDefaultSettings();
			}
			// saveData[1] is moved into currentFontId and zeroed here. Menu item 7 later copies it
			// back, using 32 when it is 0.
			saveData[0] = 0;
			currentFontId = saveData[1];
			saveData[1] = 0;
			queueSound(0);
			entities = new Unit2[10];
			entityOrder = new int[10];
			targetCount = 0;
			activeEntity = -1;
			entityCount = -1;
			scrollSpeed = -1;
			sfxOn = false;
			shieldActive = false;
			bossActive = false;
			enemies = new Enemy[10];
			animStep = 0;
			setInteractive(false);
			clearSprites();
			inDialog = true;
			menuPage = -1;
			downHeld = false;
			dialogShown = false;
			bgOffsetX = -1;
			playerRow = -1;
			hasGameOver = false;
			bonusTimer2 = 0;
			dropDelay = 0;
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

			dirtyRows = table;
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
			ensureLabelsLoaded(0);
			gameOver = true;
			loadFrames(0);
			hasSelection = true;
		}
		altWeapon = false;
		inGame = false;
		itemDragged = false;
		buttonHeld2 = false;
		isShowingMenu = true;
		paused2 = false;
		exitRequested4 = false;
		setupScreen();
		plan();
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
					if(targetScore != 0)
					{
						// Bit 1 of menuState lets keys scroll the kinetic view, bit 2 lets the
						// pointer drag it, and bit 4 enables left/right while the pointer is held.
						// Offsets are in 1/1024 pixel.
						if((targetScore & 1) != 0)
						{
							if(isKeyHeld(0x40020) && !isTextAnimating() && (pageIndex2 > 0 || movesLeft > 0))
								addTextVelocity(-delayTicks * 48);
							if(isKeyHeld(0x40024) && !isTextAnimating() && pageIndex2 < pageCount - 1)
								addTextVelocity(delayTicks * 48);
						}
						if((targetScore & 2) != 0)
						{
							if((targetScore & 4) != 0 && isKeyHeld(57) && (isOnPrevButton() || isOnNextButton()) && !levelComplete)
							{
								if(isOnPrevButton() && (pageIndex2 > 0 || movesLeft > 0))
									addTextVelocity(-delayTicks * 48);
								if(isOnNextButton() && pageIndex2 < pageCount - 1)
									addTextVelocity(delayTicks * 48);
								levelComplete = false;
							} else
							if(isKeyHeld(57) && levelComplete)
							{
								int gravity;
								// This parses as (frameTick - pointerY) << 10, because shift binds
								// looser than minus.
								movesLeft = gravity = unlockedLevels + (frameTick - pointerY << 10);
								clampTextOffset();
								timeLeft = movesLeft;
								bonusPoints = 0;
								worldIndex = selectedLevel - pointerY;
								selectedLevel = pointerY;
								worldChanged = true;
							} else
							if(worldChanged)
							{
								// On release, the last pointer step (bonusPoints) is passed on as
								// momentum.
								addTextVelocity(worldIndex << 10);
								worldChanged = false;
							}
						}
					}
					if(tutorialActive)
						selectById(-1);
					if(confirmResult)
					{
						if(activeEntity != -1 && !entities[activeEntity].counter)
							scrollIntoView(activeEntity);
						if(confirmOpen)
						{
							int scrollDx = 0;
							int scrollDy = 0;
							// The view only scrolls while the cursor lies outside the clip window.
							// The move is the pointer change since the last frame.
							if(targetX + menuCount < menuWidth || targetY + menuCount >= menuWidth + menuTimer)
								scrollDx = getCursorX() - lives;
							if(targetIndex + menuTop < menuHeight || targetTimer + menuTop >= menuHeight + menuResult)
								scrollDy = getCursorY() - moves;
							int newX = menuCount + scrollDx;
							int newY = menuTop + scrollDy;
							int unclampedX = newX;
							int clampedX = clampScrollX(newX);
							int clampedY = clampScrollY(newY);
							menuCount = clampedX;
							menuX = clampedX;
							menuTop = clampedY;
							menuY = clampedY;
							menuIndex = gameTime;
							lives = getCursorX();
							moves = getCursorY();
						}
					}
					for(int idx = 0; idx < targetCount; idx++)
						switch(entities[idx].type)
						{
						case 1:
							{
								int unitIndex = idx;
								Unit2 unit2 = entities[unitIndex];
								int frame;
								if((frame = getFrameIndex(entities[unitIndex].id)) != unit2.tileTable[8])
									sendEvent(unitIndex, 11);
								if(scrollX == 0 && menuOpen && unit2.tileTable[6] == 0)
								{
									scrollX = targetScore;
									setFocus(0, true);
								}
								unit2.tileTable[8] = frame;
								break;
							}

						default:
							break;
						}

					updateSpawn();
					handlePointerMove();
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
							isShowingMenu = true;
							buttonHeld2 = false;
							setupScreen();
							plan();
						}
					} else
					if(!handleMainInput())
					{
						if(gameThread == null)
							return;
						buttonHeld2 = false;
						isShowingMenu = true;
						inGame = true;
						if(!altWeapon)
						{
							currentText = null;
							resetState4();
							altWeapon = true;
							startIntro();
						} else
						if(statusText != null)
						{
							startLayout(keyCount, bufferX, statusText, bufferY, mapLayer, false, levelLoaded);
							hitX = savedClipX;
							bestWidth = bulletDamage;
							hitWidth = bulletRange;
							bestY = enemyHealth;
							cursorRow2 = enemySpeed;
							cursorCol = enemyDamage;
							targetScore = levelIndex;
						}
						plan();
					}
					if(gameThread == null)
						return;
					updateTextScroll();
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
		isShowingMenu = true;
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
		if(inDialog)
		{
			loadFrames(1);
			ensureLabelsLoaded(1);
			saveData[0] = 0;
			canActivate(7);
			return;
		}
		needsRedraw = false;
		hudX = -1;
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
		ensureLabelsLoaded(2);
		// Done once: nextMenuAllowed2 stays true afterwards, so music is reset only on the first
		// menu setup.
		if(!dialogShown && !dialogShown)
		{
			loadResources();
			musicEnabled = false;
			dialogShown = true;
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
		if(inDialog)
		{
			if(!downHeld && !hasGameOver)
			{
				loadResources();
				int screen = 0;
				changeScreen(0, true);
				downHeld = true;
			}
			buttonHeld2 = true;
			return true;
		}
		if(needsRedraw)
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
					dropDelay = bonusTimer2;
				// hintCounter keeps the last move (in 1/1024 pixel) as the release speed.
				hintCounter = dropDelay + (dragY << 10) - bonusTimer2;
				// The scroll offset is clamped to [0, (rowCount - visibleRows) * cellHeight <<
				// 10]. If the list is shorter than the view, the upper bound is negative and the
				// check after this one forces 0.
				if((bonusTimer2 = dropDelay + (dragY << 10)) > (pendingTimer - cursorY) * cellHeight << 10)
					bonusTimer2 = (pendingTimer - cursorY) * cellHeight << 10;
				if(bonusTimer2 < 0)
					bonusTimer2 = 0;
				isBonusRound = true;
			}
			if(isBonusRound)
			{
				// Moves the selected row (combo2) back into the visible window after a drag.
				while(combo2 * cellHeight << 10 < bonusTimer2)
					combo2++;
				while(((combo2 + 1) * cellHeight << 10) - bonusTimer2 > cursorY * cellHeight << 10)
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
				if(bonusTimer2 > (pendingTimer - cursorY) * cellHeight << 10)
					bonusTimer2 = (pendingTimer - cursorY) * cellHeight << 10;
				if(bonusTimer2 < 0)
					bonusTimer2 = 0;
			}

		}
		if(!dragging2)
		{
			bossPhase = cursorX;
		} else
		if(hudHeight == 1)
		{
			int delta = animationStep / getCellState(1024);
			if((cursorX = bossPhase + delta) < 0)
			{
				cursorX = 0;
				bossPhase = 0;
			}
			if(cursorX > lastPage)
			{
				cursorX = lastPage;
				bossPhase = lastPage;
			}
		}
		// Moves the top visible row so that the selected row stays on screen.
		for(; bgOffsetY > combo2; bgOffsetY--);
		for(; bgOffsetY + cursorY <= combo2; bgOffsetY++);
		refreshMetrics();
		refreshLayout();
		buttonHeld2 = true;
		return true;
	}

	private static boolean handleTouch()
	{
		int x = pointerX;
		int y = pointerY;
		if(x >= 0 && x < screenWidth && y >= getHeaderHeight() && y < screenHeight - max(getCellState(1024), 53))
		{
			int cellHeight = getCellState(1024);
			if(hudHeight == 5)
				cellHeight = getItemHeight();
			if(y + cellHeight < getHeaderHeight())
				return false;
			int listY;
			int row;
			short flags;
			// Converts screen y plus the scroll offset (in pixels) into a row. Only rows whose
			// entry has field 2 equal to 0 respond. Menu entries are 4 shorts at 2596 + item*4:
			// type, value, field 2, label index.
			if((row = ((listY = y + (bonusTimer2 >> 10)) - getHeaderHeight()) / cellHeight) >= 0 && row < pendingTimer && listY - getHeaderHeight() > 0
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
		if(!hasGameOver && confirmFlag == 1)
		{
			hasGameOver = true;
			fadeLevel = item;
			ammoLeft = targetScore;
			currentText = replacePlaceholder(labels[3], labels[itemTable[2596 + ((item << 2) + 3)]], 1);
			layoutText(1024, new StringBuffer("\u0016").append(currentText).toString(), screenWidth >> 5, getHeaderHeight(),
					screenWidth - (screenWidth >> 5) - (screenWidth >> 5),
					screenHeight - max(getCellState(1024), 53) - getHeaderHeight(), 0, 0, 15, false);
			setFocus(-1, false);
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
				needsRedraw = true;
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
				activateMenuItem(fadeLevel, 1);
				hasGameOver = false;
				setFocus(ammoLeft, false);
				break;

			case 12:
				hasGameOver = false;
				setFocus(ammoLeft, false);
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
				selectChallengeMode();
				return;

			case 8:
				needsRedraw = true;
				quitFlag = true;
				checkpointHit = true;
				return;

			case 9:
				if(getLevelState() == 2101)
				{
					restartFromStart();
					break;
				}
				prepareRound();
				if(gameMode == 2)
					applyLevelInfo(false);
				return;

			case 13:
				hudAlpha = 16;
				gameMode = 1;
				needsRedraw = true;
				break;

			case 14:
				selectChallengeMode();
				return;

			case 21:
				blockDamage = 0;
				if(buttonHeld)
					resetState3();
				setState(2001);
				needsRedraw = true;
				return;

			case 22:
				inputRepeat = true;
				setState(2069);
				needsRedraw = true;
				return;

			default:
				saveState();
				resetState();
				resetDefaultSettings();
				return;
			}
		}
	}

	// The in-game step of the loop: advances the current state by the frame time and asks for a
	// repaint. Returns false once the pause menu's quit item has set quitFlag, which is cleared here.
	private static boolean isOverlayVisible()
	{
		if(quitFlag)
		{
			quitFlag = false;
			return false;
		}
		updateFrame(delayTicks);
		buttonHeld2 = true;
		return true;
	}

	private static void sleepFor(int ms)
	{
		try
		{
			Thread.sleep((long) ms);
		} catch(InterruptedException ignored) { }
	}

	// Starts the session the first time the menu is left: state 2000 goes on to the map of the
	// chosen game mode (hudAlpha 16 after the mode items).
	private static void startIntro()
	{
		setState(2000);
	}

	// One-time set-up of the menu page stack: no page yet and no saved cursors.
	private static void initTables()
	{
		for(int idx = 0; idx < 5; idx++)
		{
			axisValues[idx] = 0;
			axisDeltas[idx] = 0;
		}
		hudX = -1;
	}

}
