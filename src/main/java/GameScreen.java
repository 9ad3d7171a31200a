import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
	
	// CRC-32 lookup table, built on first use
	private static int[] pixels;
	
	// running CRC-32 of the chunk being written
	private static int bufferPos;
	
	// write position in imageData while encoding
	private static int cellCount;
	
	// length of the last encoded PNG
	private static int level;
	
	private static byte[] chunkIhdr = "IHDR".getBytes();
	
	private static byte[] plteType = "PLTE".getBytes();
	
	private static byte[] chunkTrns = "tRNS".getBytes();
	
	private static byte[] iendChunk = "IEND".getBytes();
	
	private static byte[] idatChunkType = "IDAT".getBytes();
	
	// RGB565 palettes
	private static short[][] levelData;
	
	private static boolean loaded = false;
	
	private static byte[] readBuffer = new byte[4096];
	
	private static byte[] imageData = new byte[173489];
	
	private static int frameFlags;
	
	private static boolean pendingRedraw;
	
	private static int frameWidth;
	
	private static int animTick3;
	
	private static byte[] backBuffer = new byte[173489];
	
	private static int bufferLimit;
	
	private static Image[] frameImages = new Image[1056];
	
	private static int[] frameTypes = new int[1056];
	
	private static int bufferMark;
	
	private static int frameCounter = 0;
	
	private static int cursorY2 = 0;
	
	private static byte[] soundBytes;
	
	private static Player player;
	
	private static int volume = 100;
	
	private static Object[] stateStack;
	
	private static boolean soundLoaded = false;
	
	private static int screenWidth;
	
	private static int screenHeight;
	
	private static int cursorX3;
	
	private static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
	
	private static Font fontBold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
	
	private static Font fontItalic = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
	
	private static Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	
	private static int clipMode;
	
	private static int lastCommand = -1;
	
	private static int hoverIndex2 = -1;
	
	private static Graphics canvasGraphics = null;
	
	private static int clipX;
	
	private static int clipY;
	
	private static int clipWidth;
	
	private static int clipHeight;
	
	private static int animFrame3;
	
	private static int gameTime;
	
	private static int animTick4;
	
	private static int delayTicks;
	
	private static boolean paused;
	
	private static int blinkTime;
	
	private static boolean dragging;
	
	private static int bonusTimer;
	
	private static int comboCount;
	
	private static int scrollY;
	
	private static int averageDelta;
	
	private static int bonus;
	
	private static int[] playerSlots = new int[4];
	
	private static byte[] saveData;
	
	private static byte[] glyphMetrics;
	
	private static short[] itemTable;
	
	private static int[] constants;
	
	private static boolean gameOver;
	
	private static boolean hasSelection;
	
	private static byte currentFontId;
	
	private static boolean paused2;
	
	private static int filterType;
	
	private static int pointerX;
	
	private static int pointerY;
	
	private static int combo;
	
	private static int frameTick;
	
	private static boolean paused3;
	
	private static DataInputStream resourceStream;
	
	private static String[] labels = new String[265];
	
	private static boolean helpVisible = false;
	
	private static boolean dragging2;
	
	private static int dialogIndex;
	
	private static int animationStep;
	
	private static int[] keyQueue = new int[20];
	
	private static boolean[] flagTable = new boolean[132];
	
	private static boolean[] achieved = new boolean[20];
	
	private static int pageIndex = 0;
	
	private static boolean dirty2;
	
	private static Graphics graphics;
	
	private static boolean debugMode = false;
	
	private static boolean inBattle;
	
	private static ByteArrayOutputStream pendingBytes;
	
	private static DataOutputStream pngWriter;
	
	private static ByteArrayInputStream dataStream;
	
	private static DataInputStream resourceReader;
	
	private static boolean altWeapon;
	
	private static boolean inGame;
	
	private static boolean itemDragged;
	
	public static boolean exitRequested4;
	
	private static boolean buttonHeld2;
	
	private static boolean isShowingMenu;
	
	private static GameMidlet gameMidlet;
	
	public static Thread gameThread;
	
	private static GameScreen instance;
	
	private static int focusIndex;
	
	private static Object inputLock = new Object();
	
	private static boolean fireHeld;
	
	private static boolean alive;
	
	private static boolean inDialog;
	
	private static boolean hasGameOver;
	
	private static boolean downHeld;
	
	private static boolean dialogShown;
	
	private static int fadeLevel;
	
	private static String currentText;
	
	private static int[] axisValues = new int[5];
	
	private static int[] axisDeltas = new int[5];
	
	private static int[] axisTargets = new int[8];
	
	private static int hudX;
	
	private static int combo2;
	
	private static int pendingTimer;
	
	private static int hudHeight;
	
	private static int bgOffsetX;
	
	private static int bgOffsetY;
	
	private static int menuPage;
	
	private static int playerRow;
	
	private static int cursorX;
	
	private static int cursorY;
	
	private static int bonusTimer2;
	
	private static int dropDelay;
	
	private static boolean isBonusRound;
	
	private static int hintCounter;
	
	private static int attackPower;
	
	private static int animStep2;
	
	private static int bossPhase;
	
	private static boolean bossActive;
	
	private static Enemy[] enemies;
	
	private static int animStep;
	
	private static boolean bossSpawned;
	
	private static int damageTimer;
	
	private static int stageIndex;
	
	private static int stageTimer;
	
	private static int waveIndex;
	
	private static int waveTimer;
	
	private static int spawnTimer;
	
	private static int spawnCount;
	
	private static boolean waveCleared;
	
	private static boolean stageCleared;
	
	private static int targetX;
	
	private static int targetY;
	
	private static int targetIndex;
	
	private static int targetTimer;
	
	private static int targetCount;
	
	private static Unit2[] entities;
	
	private static int[] entityOrder;
	
	private static boolean entitiesDirty;
	
	private static int entityCount;
	
	private static int activeEntity;
	
	private static boolean shieldActive;
	
	private static int shieldTimer;
	
	private static boolean soundEnabled;
	
	private static boolean vibrationEnabled;
	
	private static boolean musicOn;
	
	private static boolean sfxOn;
	
	private static boolean hintsEnabled;
	
	private static boolean tutorialShown;
	
	private static boolean tutorialActive;
	
	private static int tutorialStep;
	
	private static int tutorialTimer;
	
	private static boolean scrolling;
	
	private static int scrollX;
	
	private static int scrollTargetX;
	
	private static int scrollTargetY;
	
	private static int scrollSpeed;
	
	private static boolean menuOpen;
	
	private static boolean menuChanged;
	
	private static int menuIndex;
	
	private static int menuCount;
	
	private static int menuTop;
	
	private static int menuX;
	
	private static int menuY;
	
	private static int menuWidth;
	
	private static int menuHeight;
	
	private static int menuTimer;
	
	private static int menuResult;
	
	private static boolean confirmOpen;
	
	private static boolean confirmResult;
	
	private static int score;
	
	private static int highScore;
	
	private static int lives;
	
	private static int moves;
	
	private static int movesLeft;
	
	private static int timeLeft;
	
	private static int timeLimit;
	
	private static int stars;
	
	private static int starCount;
	
	private static int bonusPoints;
	
	private static int scoreMultiplier;
	
	private static int targetScore;
	
	private static int levelIndex;
	
	private static int levelCount;
	
	private static boolean levelComplete;
	
	private static int unlockedLevels;
	
	private static int selectedLevel;
	
	private static int worldIndex;
	
	private static boolean worldChanged;
	
	private static String levelName;
	
	private static short[] levelData2 = new short[1800];
	
	private static short[] glyphWidths = new short[300];
	
	private static short[] drawCommands = new short[80];
	
	private static int levelBase;
	
	private static int bestTime3;
	
	private static int bombCount;
	
	private static int attemptCount;
	
	private static int pageCount;
	
	private static int beatIndex;
	
	private static int bonusMax;
	
	private static int choiceLimits;
	
	private static int bestScore;
	
	private static int keyCount;
	
	private static int difficulty2;
	
	private static int bufferX;
	
	private static int bufferY;
	
	private static int lastPage;
	
	private static String statusText;
	
	private static boolean levelLoaded;
	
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
	
	private static int maxLineWidth;
	
	private static int bestTime2;
	
	private static int pageIndex2;
	
	private static boolean layoutReady;
	
	private static boolean exitRequested2 = false;
	
	private static Command okCommand;
	
	private static Random random;
	
	private static int randomSeed;
	
	private static int randomRange;
	
	private static boolean checkpointHit;
	
	private static boolean doubleJump;
	
	private static boolean musicEnabled;
	
	private static int[] animFrames;
	
	private static int animFrame2;
	
	private static int animSpeed;
	
	private static String currentLabel;
	
	private static int[] blockColors2;
	
	private static String helpText;
	
	private static int[] hintTimers;
	
	private static boolean hintVisible;
	
	private static int cameraDelayX;
	
	private static int mainMenuId;
	
	private static short[] hitBoxes;
	
	private static int[] pathBuffer2;
	
	private static int hoverIndex;
	
	private static boolean hasAltKey;
	
	private static int frameTick2;
	
	private static int hudOffset;
	
	private static int dialogIndex2;
	
	private static int dialogLines;
	
	private static int dialogSpeed;
	
	private static int dialogDelay;
	
	private static int dialogPos;
	
	private static int dialogLength;
	
	private static int dialogChar;
	
	private static int[] rectTable;
	
	private static int initState;
	
	private static boolean doubleSpeed;
	
	private static boolean needsRedraw;
	
	private static boolean dirty;
	
	private static short[] dirtyRows;
	
	private static int[] itemCounts;
	
	private static int coinCount;
	
	private static int coinValue;
	
	private static int coinTimer;
	
	private static int[] entityTable;
	
	private static int[] itemY;
	
	private static int[] edgeTable2;
	
	private static int[] counterValues;
	
	private static int hudAlpha;
	
	private static int difficulty;
	
	private static int cellParam;
	
	private static int gameMode;
	
	private static int elapsedTicks;
	
	private static boolean introPlayed;
	
	private static int endingPhase;
	
	private static boolean wasBlinking;
	
	private static int attractTimer;
	
	private static int lastY;
	
	private static int[] buttonPositions;
	
	private static int[] layoutOffsets;
	
	private static byte[] mapBytes;
	
	private static boolean alarmPlayed;
	
	private static int offsetX2;
	
	private static int[] lutIn;
	
	private static int[] kickTable;
	
	private static int offsetX3;
	
	private static int offsetX4;
	
	private static int mixX;
	
	private static int mixStep;
	
	private static int hiddenLimit;
	
	private static boolean canScroll;
	
	private static int pendingUnlocks;
	
	private static int centerX;
	
	private static int centerY;
	
	private static int blockCol;
	
	private static int blockRow;
	
	private static int blockCount;
	
	private static int blockOffset;
	
	private static int[] baseTiles;
	
	private static int[] blockIds;
	
	private static int[] blockColors;
	
	private static int[] blockTiles;
	
	private static int blockType;
	
	private static int blockState;
	
	private static int blockTimer;
	
	private static int blockSpeed;
	
	private static boolean hasSpawned;
	
	private static boolean hasExtra;
	
	private static int blockDir;
	
	private static int blockCount2;
	
	private static int boardX2;
	
	private static int blockDamage;
	
	private static int blockRange;
	
	private static boolean blockSolid;
	
	private static int blockRadius;
	
	private static int animTick2;
	
	private static int blockWeight;
	
	private static boolean blockBroken;
	
	private static int cursorX2;
	
	private static int currentCol;
	
	private static int cursorFrame;
	
	private static int cursorSpeed;
	
	private static boolean blockVisible;
	
	private static int currentRoom;
	
	private static int coinBalance;
	
	private static boolean animating3;
	
	private static int cursorStep;
	
	private static int cursorStartX;
	
	private static int cursorStartY;
	
	private static boolean cursorLocked;
	
	private static boolean cursorMoved;
	
	private static boolean cursorVisible;
	
	private static int scoreBonus;
	
	private static boolean bonusShown;
	
	private static boolean bonusPending;
	
	private static int bonusCount4;
	
	private static int countdown;
	
	private static int bonusKind;
	
	private static boolean countdownActive;
	
	private static int endCount;
	
	private static int barFrom;
	
	private static boolean barVisible;
	
	private static int barTo;
	
	private static int activeMenu;
	
	private static int inputY;
	
	private static int inputDelay;
	
	private static boolean[] visited;
	
	private static int lastSelection;
	
	private static int confirmCode;
	
	private static int eventTimer;
	
	private static int anchorX;
	
	private static int anchorY;
	
	private static int offsetTop;
	
	private static boolean inputRepeat;
	
	private static int soundElapsed;
	
	private static boolean inputFocus;
	
	private static int effectSlotB;
	
	private static boolean dialogDone;
	
	private static boolean actionDone;
	
	private static int lastCol;
	
	private static int[] slotWeights;
	
	private static byte[] gridBytes;
	
	private static int cheatIndex;
	
	private static int cheatTimer;
	
	private static boolean autoPlayed;
	
	private static boolean bonusActive2;
	
	private static boolean gridVisible;
	
	private static boolean gridDirty;
	
	private static int bonusY;
	
	private static boolean autoPlay;
	
	private static int[] cursorHistoryX;
	
	private static int[] cursorHistoryY;
	
	private static boolean bonusActive;
	
	private static int bonusTimer5;
	
	private static int bonusCount3;
	
	private static boolean gridSolid;
	
	private static boolean gridHole;
	
	private static boolean gridGoal;
	
	private static int bonusFlags;
	
	private static int ghostX;
	
	private static int ghostY;
	
	private static int ghostDir;
	
	private static ChannelState[] entries;
	
	private static int entryCount;
	
	private static int cameraDx;
	
	private static int cameraDy;
	
	private static boolean chestOpened;
	
	private static int coinCount2;
	
	private static int coinBonus;
	
	private static int ghostMax;
	
	private static boolean compact;
	
	private static boolean boatReady;
	
	private static int[] inventory;
	
	private static int equippedItem;
	
	private static boolean bossDefeated;
	
	private static boolean buttonHeld;
	
	private static int enemySpriteBase;
	
	private static int coinSpriteBase;
	
	private static boolean bridgeOpen;
	
	private static int cameraX;
	
	private static int cameraY;
	
	private static int prevCameraX;
	
	private static int prevCameraY;
	
	private static int cameraOffsetX;
	
	private static int cameraOffsetY;
	
	private static int labelSize;
	
	private static int currentLevel;
	
	private static int currentTileset;
	
	private static int effectTimerC;
	
	private static int effectTimerD;
	
	private static int currentMenuIndex;
	
	private static int hoverRow;
	
	private static int colTarget;
	
	private static boolean isMoving;
	
	private static int dialogIndex3;
	
	private static int dialogTicks;
	
	private static int dialogFrame;
	
	private static int offsetX1;
	
	private static int tileDirtyCount;
	
	private static int tileDirtyIndex;
	
	private static int actionLock;
	
	private static int displayScore;
	
	private static boolean bobDirectionUp;
	
	private static int[] cellFlags;
	
	private static boolean confirmPending2;
	
	private static int[] scratchH;
	
	private static int[] borderCells;
	
	private static int[] stepCounts;
	
	private static int[] gridValues;
	
	private static int[] gridCounts;
	
	private static int flashColor;
	
	private static int flashDuration;
	
	private static int shakeFrames;
	
	private static int rumbleStrength;
	
	private static int clearFlash;
	
	private static int fadeStep;
	
	private static int blockedCell;
	
	private static int lastIndex;
	
	private static int pixelY;
	
	private static int[] iconTable;
	
	private static int mixA;
	
	private static int gridOffset;
	
	private static int[] slotCounts;
	
	private static int[] slotOffsets;
	
	private static int dragIndex;
	
	private static int gridStartX;
	
	private static int gridStartY;
	
	private static int gravityAccum;
	
	private static int boardX3;
	
	private static int boardY3;
	
	private static int boardRow;
	
	private static boolean isDisabled;
	
	private static boolean sfxMuted;
	
	private static boolean allCellsChecked;
	
	private static int boardCol;
	
	private static int gridDepth;
	
	private static int gridLayers;
	
	private static int hintCost;
	
	private static int hintLeft;
	
	private static boolean introDone;
	
	private static int blockX;
	
	private static int blockY;
	
	private static int[] blockRects;
	
	private static int blockW;
	
	private static int blockH;
	
	private static boolean fadeReverse;
	
	private static int activeCount;
	
	private static boolean animating2;
	
	private static byte inputMode;
	
	private static int cursorDelay;
	
	private static int iconOffset;
	
	private static boolean gridRotated;
	
	private static int farmCount;
	
	private static int soundPitch;
	
	private static int soundLoops;
	
	private static int savedX;
	
	private static int offsetLeft;
	
	private static int soundDuration;
	
	private static int stepRemainder;
	
	private static boolean gridMirrored;
	
	private static int bonusStep;
	
	private static int retryCount;
	
	private static int actionTimer;
	
	private static int lightY;
	
	private static int hudTimer;
	
	private static int bobPhase;
	
	private static int actionDelay;
	
	private static int focusX;
	
	private static boolean exitRequested;
	
	private static boolean busy;
	
	private static int offsetX5;
	
	private static int scoreDelta;
	
	private static int[] pathBuffer;
	
	private static int pathIndex;
	
	private static int pathLimit;
	
	private static int queueHead;
	
	private static boolean doorOpen;
	
	private static int queueTail;
	
	private static int lastPathIndex;
	
	private static int bossSpriteBase;
	
	private static int doorY;
	
	private static int doorTimer;
	
	private static int[] doorPositions;
	
	private static int[] doorStates;
	
	private static int doorCount;
	
	private static int doorSpeed;
	
	private static int comboTimer2;
	
	private static int doorTarget;
	
	private static boolean doorSound;
	
	private static int bossPhase2;
	
	private static int savedCursor;
	
	private static int attackCount;
	
	private static boolean isFadingOut;
	
	private static boolean dialogClosing;
	
	private static boolean isFast;
	
	private static int currentPhase;
	
	private static int bonusKind2;
	
	private static int clearLines;
	
	private static int cursorCol2;
	
	private static int cursorRow3;
	
	private static int savedCursor2;
	
	private static int fireCooldown;
	
	private static int bonusScore;
	
	private static int displayScore2;
	
	private static int glowRadius;
	
	private static int glowColor;
	
	private static int elapsedSteps;
	
	private static int shakeOffset;
	
	private static int gaugeValue;
	
	private static int cursorColumn;
	
	private static int energyLevel;
	
	private static int gridCell;
	
	private static boolean ashOn;
	
	private static int ghostFrame;
	
	private static int flashA;
	
	private static int flashB;
	
	private static boolean ashFall;
	
	private static int accumulatedTime;
	
	private static int numTiles;
	
	private static int blockSpin;
	
	private static int countdown2;
	
	private static int hintDelay;
	
	private static int hintIndex;
	
	private static int hintX;
	
	private static int hintY;
	
	private static int tipIndex;
	
	private static int tipTimer;
	
	private static int tipCount;
	
	private static boolean cameraMoved;
	
	private static int shakeX;
	
	private static int shakeY;
	
	private static int shakeTimer;
	
	private static int shakePower;
	
	private static boolean dustOn;
	
	private static boolean alternating;
	
	private static boolean rumbling;
	
	private static boolean animating;
	
	private static boolean hasCascade;
	
	private static boolean isSpecialPending;
	
	private static boolean isRevealPhase;
	
	private static int revealStep;
	
	private static boolean isHelpOpen;
	
	private static boolean helpChanged;
	
	private static boolean fadeIn;
	
	private static boolean fadeOut;
	
	private static int[] cellValues;
	
	private static int[] cellTypes;
	
	private static int[] cellStates;
	
	private static int[] cellTimers;
	
	private static int[] cellOffsets;
	
	private static int[] cellColors;
	
	private static int[] cellMarks;
	
	private static int gridCols;
	
	private static int gridRows;
	
	private static int gridX;
	
	private static int gridY;
	
	private static boolean gridReady;
	
	private static boolean gridFull;
	
	private static int matchCount;
	
	private static int matchTimer;
	
	private static int[] matchX;
	
	private static int[] matchY;
	
	private static int[] matchLengths;
	
	private static int chainCount;
	
	private static boolean chainActive;
	
	private static int swapFrom;
	
	private static int swapTo;
	
	private static int swapTimer;
	
	private static int[] swapPath;
	
	private static int dropTimer;
	
	private static int dropCount;
	
	private static int fallSpeed;
	
	private static int fallOffset;
	
	private static int fallRow;
	
	private static boolean falling;
	
	private static int refillCount;
	
	private static boolean refilling;
	
	private static int hintCellA;
	
	private static int hintCellB;
	
	private static int idleTimer;
	
	private static int idleLimit;
	
	private static boolean hintShown;
	
	private static int selectX;
	
	private static int selectY;
	
	private static int selectTimer;
	
	private static boolean selecting;
	
	private static int popupX;
	
	private static int popupY;
	
	private static int popupTimer;
	
	private static boolean popupVisible;
	
	private static boolean popupClosing;
	
	private static int popupValue;
	
	private static boolean popupQueued;
	
	private static int messageTimer;
	
	private static int[] messageQueue;
	
	private static boolean messageVisible;
	
	private static boolean messageUrgent;
	
	private static int loadStep;
	
	private static int loadTotal;
	
	private static int loadTimer;
	
	private static int progress;
	
	private static int progressMax;
	
	private static int splashTimer;
	
	private static int splashIndex;
	
	private static int logoX;
	
	private static int logoY;
	
	private static int logoTimer;
	
	private static boolean splashDone;
	
	private static boolean logoDone;
	
	private static int softKeyLeft;
	
	private static int softKeyRight;
	
	private static boolean leftPressed;
	
	private static boolean rightPressed;
	
	private static boolean centerPressed;
	
	private static int keyCode;
	
	private static int keyStates;
	
	private static int keyRepeat;
	
	private static int keyTimer;
	
	private static boolean keyHeld;
	
	private static int touchX;
	
	private static int touchY;
	
	private static int touchStartX;
	
	private static int touchStartY;
	
	private static boolean touchActive;
	
	private static int touchTimer;
	
	private static int touchCount;
	
	// updates the running CRC-32 with the first length bytes of buffer
	private static void updateCrc(byte[] buffer, int length) {
		// The lookup table is filled on the first call only, so the first chunk written pays the
		// cost. It uses the reflected CRC-32 polynomial that PNG chunk CRCs require.
		if (pixels == null) {
			pixels = new int[256];
			for (int n = 0; n < 256; n++) {
				int crc = n;
				for (int bit = 0; bit < 8; bit++) {
					if ((crc & 1) != 0) {
						crc = 0xEDB88320 ^ (crc >>> 1);
					}
					else {
						crc = crc >>> 1;
					}
				}
				
				pixels[n] = crc;
			}
		}
		
		for (int n = 0; n < length; n++) {
			// This is the table-driven step of reflected CRC-32. The running value lives in
			// bufferPos, so callers must preset it and complement it at the end.
			bufferPos = pixels[(bufferPos ^ buffer[n]) & 0xFF] ^ (bufferPos >>> 8);
		}
	}
	
	/**
	 * Writes big-endian (network order) as PNG requires. For value 13, bytes 0..3 become 0, 0, 0,
	 * 13. Using >> for the top byte matches >>> because the cast keeps only 8 bits.
	 */
	private static void writeIntAt(int index, int value) {
		readBuffer[index] = (byte)(value >> 24);
		readBuffer[index + 1] = (byte)(value >>> 16);
		readBuffer[index + 2] = (byte)(value >>> 8);
		readBuffer[index + 3] = (byte)value;
	}
	
	/**
	 * Precondition: cellCount + length must stay within imageData. There is no bounds check other
	 * than the array's own.
	 */
	private static void appendBytes(byte[] data, int length) {
		for (int k = 0; k < length; k++) {
			imageData[cellCount++] = data[k];
		}
	}
	
	/**
	 * Appends in the same big-endian order as writeIntAt, advancing cellCount by 4.
	 */
	private static void appendInt(int value) {
		imageData[cellCount++] = (byte)(value >> 24);
		imageData[cellCount++] = (byte)(value >>> 16);
		imageData[cellCount++] = (byte)(value >>> 8);
		imageData[cellCount++] = (byte)value;
	}
	
	// writes a PNG chunk: length, type, data from readBuffer and CRC
	private static void writeChunk(byte[] typeBytes, int dataLen) {
		// The CRC is preset to all ones here and inverted at the end. Per the PNG rule it covers
		// the type and data but not the length field. Precondition: the chunk data is already in
		// readBuffer[0..dataLen), and dataLen is at most 4096.
		bufferPos = -1;
		appendInt(dataLen);
		appendBytes(typeBytes, 4);
		appendBytes(readBuffer, dataLen);
		updateCrc(typeBytes, 4);
		updateCrc(readBuffer, dataLen);
		appendInt(~bufferPos);
	}
	
	// builds an indexed PNG from the pixels at srcPos, using stored (uncompressed) zlib blocks
	private static int encodePng(int srcPos) {
		cellCount = 0;
		byte[] signature;
		// These 8 bytes are written ahead of the first chunk, with no CRC.
		appendBytes(signature = new byte[] { -119, 80, 78, 71, 13, 10, 26, 10 }, 8);
		
		// When pendingRedraw is set (by blitRotated), width and height swap, because the frame was
		// transposed into a column-per-source-row layout.
		int width = pendingRedraw ? animTick3 : frameWidth;
		int height = pendingRedraw ? frameWidth : animTick3;
		int paletteIndex = frameFlags;
		writeIntAt(0, width);
		writeIntAt(4, height);
		// IHDR fields: bit depth 8, colour type 3 (indexed, one palette byte per pixel), then
		// compression, filter and interlace methods all 0.
		readBuffer[8] = 8;
		readBuffer[9] = 3;
		readBuffer[10] = 0;
		readBuffer[11] = 0;
		readBuffer[12] = 0;
		writeChunk(chunkIhdr, 13);
		
		// expand RGB565 palette entries to RGB888
		for (int p = 1; p < levelData[paletteIndex].length; p++) {
			short color;
			int red = (color = levelData[paletteIndex][p]) >> 11 & 0x1F;
			readBuffer[p * 3] = (byte)((red << 3) + (red >> 2));
			int green = color >> 5 & 0x3F;
			readBuffer[p * 3 + 1] = (byte)((green << 2) + (green >> 4));
			int blue = color & 0x1F;
			readBuffer[p * 3 + 2] = (byte)((blue << 3) + (blue >> 2));
		}
		
		// The chunk length is length * 3 + 3 bytes, so it declares one more entry than
		// levelData[paletteIndex] holds.
		writeChunk(plteType, levelData[paletteIndex].length * 3 + 3);
		// A one-byte tRNS gives an alpha only to palette index 0; all other indices stay opaque.
		writeChunk(chunkTrns, 1);
		// Saves the source offset relative to bufferLimit for the blit methods, which copy between
		// bufferLimit + bufferMark in imageData and bufferMark in backBuffer.
		bufferMark = srcPos - bufferLimit;
		// This is the two-byte zlib stream header, sent as its own IDAT chunk. A decoder joins all
		// IDAT data into one stream, so splitting the stream across chunks is allowed.
		readBuffer[0] = 120;
		readBuffer[1] = -38;
		writeChunk(idatChunkType, 2);
		// Adler-32 starts with A = 1 and B = 0. It is updated over the uncompressed bytes,
		// including every row's filter byte.
		int sumA = 1;
		int sumB = 0;
		int total;
		// Each row carries one leading filter byte. A 16 x 10 frame therefore needs (16 + 1) * 10
		// = 170 bytes, which fit in a single stored block.
		int remaining = total = (width + 1) * height;
		int byteCount = 0;
		do {
			int chunkLen = remaining;
			// A 4087-byte block plus its 5-byte stored-block header is 4092 bytes. This keeps each
			// IDAT chunk within the 4096-byte readBuffer.
			if (remaining > 4087) {
				chunkLen = 4087;
			}
			
			remaining -= chunkLen;
			for (int k = 0; k < chunkLen; k++) {
				int value = 0;
				// every row starts with a zero filter byte
				if (byteCount % (width + 1) != 0) {
					// Pixels are read from imageData while the PNG is being written to the front
					// of the same array. srcPos must stay ahead of cellCount for the whole encode,
					// or source bytes get overwritten before they are read.
					value = imageData[srcPos];
					srcPos++;
				}
				
				byteCount++;
				readBuffer[k + 5] = (byte)value;
				// Java bytes are signed. The checksum needs the unsigned 0..255 value, while the
				// signed byte already stored in readBuffer is bit-identical.
				if (value < 0) {
					value += 256;
				}
				
				int nextA = sumA + value;
				int nextB = sumB + nextA;
				// 65521 is the Adler-32 modulus. Reducing every byte keeps both sums far below int
				// overflow.
				sumA = nextA % 65521;
				sumB = nextB % 65521;
			}
			
			// In the stored-block header byte, BFINAL = 1 marks the last block and BTYPE stays 00
			// (no compression). Exactly one block, the final one, gets 1.
			if (remaining == 0) {
				readBuffer[0] = 1;
			}
			else {
				readBuffer[0] = 0;
			}
			
			// LEN is little-endian, unlike the PNG chunk fields. For 4087 the bytes are F7 0F.
			readBuffer[1] = (byte)chunkLen;
			readBuffer[2] = (byte)(chunkLen >>> 8);
			// NLEN is the ones' complement of LEN: 65535 - 4087 = 61448, or 0xF008. A decoder
			// rejects the block if LEN and NLEN disagree.
			readBuffer[3] = (byte)((char)-1 - chunkLen);
			readBuffer[4] = (byte)((char)-1 - chunkLen >>> 8);
			writeChunk(idatChunkType, chunkLen + 5);
		} while (remaining > 0);
		
		// Adler-32 checksum
		writeIntAt(0, (sumB << 16) + sumA);
		writeChunk(idatChunkType, 4);
		writeChunk(iendChunk, 0);
		// level holds the PNG's total byte count at imageData[0..level). The returned srcPos
		// points just past the consumed pixels, so the next frame's data can follow directly.
		level = cellCount;
		return srcPos;
	}
	
	private static Image createImageFrom(byte[] data, int offset, int length) {
		return Image.createImage(data, 0, length);
	}
	
	private static void blitFlipped(boolean flipX, boolean flipY) {
		// A plain or mirrored copy keeps width and height, so encodePng must not swap them.
		pendingRedraw = false;
		int step = 1;
		int rowSkip = 0;
		// Copies a frameWidth x animTick3 frame from backBuffer[bufferMark...] to
		// imageData[bufferLimit + bufferMark...], optionally mirrored.
		int dst = bufferLimit + bufferMark;
		int src = bufferMark;
		if (flipX) {
			step = -1;
			dst += frameWidth - 1;
			if (!flipY) {
				// Mirroring only horizontally fills each row backwards. After one row dst sits one
				// before that row's start, so adding 2 * width lands on the next row's last pixel.
				// With width 4: 3, 2, 1, 0, then -1 + 8 = 7.
				rowSkip = frameWidth << 1;
			}
		}
		
		if (flipY) {
			// When flipY is set, dst starts on the last row.
			dst += frameWidth * (animTick3 - 1);
			if (!flipX) {
				// Mirroring only vertically fills rows forwards but moves up one row each time.
				// After a row dst is one row past its start, so subtracting 2 * width reaches the
				// previous row's start.
				rowSkip = -frameWidth << 1;
			}
		}
		
		for (int row = 0; row < animTick3; row++) {
			for (int col = 0; col < frameWidth; col++) {
				imageData[dst] = backBuffer[src];
				dst += step;
				src++;
			}
			
			dst += rowSkip;
		}
	}
	
	private static void blitRotated(boolean flipX, boolean flipY) {
		// The copy is transposed, so the output is animTick3 wide and frameWidth tall. encodePng
		// reads this flag to swap the IHDR dimensions.
		pendingRedraw = true;
		int dstStep = animTick3;
		// Without flips, source row r becomes destination column r, because dst advances by the
		// output width for each source pixel. The row step rewinds to the top of the next column.
		// With width 3 and height 2, row 0 goes to 0, 2, 4 and row 1 to 1, 3, 5.
		int rowStep = -animTick3 * frameWidth + 1;
		int dst = bufferLimit + bufferMark;
		int src = bufferMark;
		if (flipX && flipY) {
			dstStep = -animTick3;
			rowStep = animTick3 * frameWidth - 1;
			// When both flips are set, the copy starts at the last destination pixel and walks
			// every column upwards from the right.
			dst += frameWidth * animTick3 - 1;
		}
		else if (flipX) {
			rowStep = -animTick3 * frameWidth - 1;
			// When only flipX is set, the copy starts in the top-right column and each source row
			// moves one column left.
			dst += animTick3 - 1;
		}
		else if (flipY) {
			dstStep = -animTick3;
			rowStep = animTick3 * frameWidth + 1;
			// When only flipY is set, the copy starts at the bottom-left and fills each column
			// upwards.
			dst += animTick3 * (frameWidth - 1);
		}
		
		for (int row = 0; row < animTick3; row++) {
			for (int col = 0; col < frameWidth; col++) {
				imageData[dst] = backBuffer[src];
				dst += dstStep;
				src++;
			}
			
			dst += rowStep;
		}
	}
	
	// finds the first frame of the given type, stopping at a type-15 frame
	private static int findImageIndex(int base, int type) {
		// Type 0 returns the group's first frame as looked up.
		int found = itemTable[base + 1415];
		if (type != 0) {
			int frameType;
			// There is no end bound: a matching frame or a type-15 frame must exist before the end
			// of frameTypes. A type-15 frame is returned itself. On a match the index has already
			// been advanced, so the index after the matching frame is returned.
			do {
				if ((frameType = frameTypes[found]) == 15) {
					return found;
				}
				
				found++;
			} while (frameType != type);
		}
		
		return found;
	}
	
	private static int imageHeight(int index) {
		// Uses the group's first frame, which must already hold a loaded Image.
		int frame = findImageIndex(index, 0);
		return frameImages[frame].getHeight();
	}
	
	private static int imageWidth(int index) {
		int frame = findImageIndex(index, 0);
		return frameImages[frame].getWidth();
	}
	
}
