import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
	
	// CRC-32 lookup table, built on first use
	private static int[] crcTable;
	
	// running CRC-32 of the chunk being written
	private static int runningCrc;
	
	// write position in imageData while encoding
	private static int pngWritePos;
	
	// length of the last encoded PNG
	private static int pngLength;
	
	private static byte[] chunkIhdr = "IHDR".getBytes();
	
	private static byte[] plteType = "PLTE".getBytes();
	
	private static byte[] chunkTrns = "tRNS".getBytes();
	
	private static byte[] iendChunk = "IEND".getBytes();
	
	private static byte[] idatChunkType = "IDAT".getBytes();
	
	// RGB565 palettes
	private static short[][] framePalettes;
	
	private static boolean framePalettesLoaded = false;
	
	private static byte[] chunkData = new byte[4096];
	
	private static byte[] imageData = new byte[173489];
	
	private static int framePaletteIndex;
	
	private static boolean frameTransposed;
	
	private static int frameWidth;
	
	private static int frameHeight;
	
	private static byte[] rawFrameCopy = new byte[173489];
	
	private static int rawFrameStart;
	
	private static Image[] frameImages = new Image[1056];
	
	private static int[] frameTypes = new int[1056];
	
	private static int rawFrameOffset;
	
	private static int soundEndTime = 0;
	
	private static int soundPriority = 0;
	
	private static byte[] soundGroupStates;
	
	private static Player player;
	
	private static int volume = 100;
	
	private static Object[] soundClips;
	
	private static boolean soundLoaded = false;
	
	private static int screenWidth;
	
	private static int screenHeight;
	
	private static int layoutWidth;
	
	private static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
	
	private static Font fontBold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
	
	private static Font fontItalic = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
	
	private static Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	
	private static int clipMode;
	
	private static int fontCacheFace = -1;
	
	private static int fontCacheFrame = -1;
	
	private static Graphics fontCacheGraphics = null;
	
	private static int clipX;
	
	private static int clipY;
	
	private static int clipWidth;
	
	private static int clipHeight;
	
	private static int frameNumber;
	
	private static int gameTime;
	
	private static int inGameClock;
	
	private static int frameDelta;
	
	private static boolean blinkOn;
	
	private static int blinkTime;
	
	private static boolean dragging;
	
	private static int realTime;
	
	private static int prevGameTime;
	
	private static int frameTimestampCount;
	
	private static int averageDelta;
	
	private static int clockStart;
	
	private static int[] frameTimestamps = new int[4];
	
	private static byte[] saveData;
	
	private static byte[] glyphMetrics;
	
	private static short[] itemTable;
	
	private static int[] constants;
	
	private static boolean loadingScreenEnabled;
	
	private static boolean baseFramesLoaded;
	
	private static byte savedVolume;
	
	private static boolean layoutBusy;
	
	private static int loadingDots;
	
	private static int pointerX;
	
	private static int pointerY;
	
	private static int pressX;
	
	private static int pressY;
	
	private static boolean hadPointerEvent;
	
	private static DataInputStream resourceStream;
	
	private static String[] labels = new String[265];
	
	private static boolean pointerEventPending = false;
	
	private static boolean pointerDragging;
	
	private static int dragDeltaX;
	
	private static int dragDeltaY;
	
	private static int[] keyQueue = new int[20];
	
	private static boolean[] keysDown = new boolean[132];
	
	private static boolean[] keyQueuePress = new boolean[20];
	
	private static int keyQueueLength = 0;
	
	private static boolean inputArrived;
	
	private static Graphics graphics;
	
	private static boolean repaintRequested = false;
	
	private static boolean paintDone;
	
	private static ByteArrayOutputStream pendingBytes;
	
	private static DataOutputStream progressWriter;
	
	private static ByteArrayInputStream dataStream;
	
	private static DataInputStream progressReader;
	
	private static boolean gameInProgress;
	
	private static boolean inGame;
	
	private static boolean loadingFrameShown;
	
	public static boolean appHidden;
	
	private static boolean repaintPending;
	
	private static boolean fullRedrawPending;
	
	private static GameMidlet gameMidlet;
	
	public static Thread gameThread;
	
	private static GameScreen instance;
	
	private static int lastKeyTime;
	
	private static Object inputLock = new Object();
	
	private static boolean menuPagePainted;
	
	private static boolean alive;
	
	private static boolean inSplash;
	
	private static boolean confirmShowing;
	
	private static boolean splashStarted;
	
	private static boolean menuInitDone;
	
	private static int confirmItem;
	
	private static String confirmText;
	
	private static int[] pageStack = new int[5];
	
	private static int[] savedPageRows = new int[5];
	
	private static int[] pageItems = new int[8];
	
	private static int pageDepth;
	
	private static int selectedRow;
	
	private static int pageItemCount;
	
	private static int pageLayout;
	
	private static int pageTitleText;
	
	private static int pageTopRow;
	
	private static int menuPage;
	
	private static int altMenuPage;
	
	private static int cursorX;
	
	private static int listVisibleRows;
	
	private static int listScrollY;
	
	private static int listDragStartY;
	
	private static boolean listDragging;
	
	private static int listScrollVelocity;
	
	private static int listGlideTicks;
	
	private static int confirmTextRow;
	
	private static int dragStartCursorX;
	
	private static boolean subMenuOpen;
	
	private static Enemy[] enemies;
	
	private static int animStep;
	
	private static boolean gateLifting;
	
	private static int navSpreadLeft;
	
	private static int stageIndex;
	
	private static int stageTimer;
	
	private static int navSpreadUp;
	
	private static int keyRepeatKey;
	
	private static int keyRepeatCount;
	
	private static int keyRepeatTime;
	
	private static boolean spriteEventSent;
	
	private static boolean spriteActivated;
	
	private static int navExtentLeft;
	
	private static int navExtentRight;
	
	private static int navExtentTop;
	
	private static int navExtentBottom;
	
	private static int spriteCount;
	
	private static TouchWidget[] entities;
	
	private static int[] entityOrder;
	
	private static boolean spritesInteractive;
	
	private static int hoverSprite;
	
	private static int activeEntity;
	
	private static boolean widgetsSuspended;
	
	private static int pressedSprite;
	
	private static boolean horizontalNav;
	
	private static boolean verticalNavOnly;
	
	private static boolean keyNavActive;
	
	private static boolean keyNavDisabled;
	
	private static boolean pointerBlocked;
	
	private static boolean deselectAllowed;
	
	private static boolean tutorialActive;
	
	private static int dragStartX;
	
	private static int dragStartY;
	
	private static boolean pointerDown;
	
	private static int suspendedScrollFlags;
	
	private static int lastPointerX;
	
	private static int lastPointerY;
	
	private static int dragSprite;
	
	private static boolean horizontalSwipe;
	
	private static boolean widgetsDrawn;
	
	private static int scrollStartTime;
	
	private static int scrollOffsetX;
	
	private static int scrollOffsetY;
	
	private static int scrollFromX;
	
	private static int scrollFromY;
	
	private static int viewX;
	
	private static int viewY;
	
	private static int viewWidth;
	
	private static int viewHeight;
	
	private static boolean panning;
	
	private static boolean viewScrollEnabled;
	
	private static int scrollMargin;
	
	private static int scrollDuration;
	
	private static int panPointerX;
	
	private static int panPointerY;
	
	private static int textScrollY;
	
	private static int textScrollStart;
	
	private static int textScrollDuration;
	
	private static int textScrollStartTime;
	
	private static int textScrollDistance;
	
	private static int textScrollVelocity;
	
	private static int textScrollTicks;
	
	private static int textScrollFlags;
	
	private static int savedTextScrollFlags;
	
	private static int levelCount;
	
	private static boolean textDragging;
	
	private static int textDragStartOffset;
	
	private static int textDragLastY;
	
	private static int textDragStepY;
	
	private static boolean textDragMoved;
	
	private static String laidOutText;
	
	private static short[] textRuns = new short[1800];
	
	private static short[] lineTops = new short[300];
	
	private static short[] drawCommands = new short[80];
	
	private static int bonusRow;
	
	private static int textRunLength;
	
	private static int drawCommandLength;
	
	private static int attemptCount;
	
	private static int pageCount;
	
	private static int lineTopCount;
	
	private static int layoutMaxHeight;
	
	private static int layoutTextHeight;
	
	private static int layoutX;
	
	private static int savedLayoutX;
	
	private static int unlockedId;
	
	private static int savedLayoutFont;
	
	private static int savedLayoutWidth;
	
	private static int lastPage;
	
	private static String savedLayoutText;
	
	private static boolean savedLayoutCentered;
	
	private static int savedTextBoxX;
	
	private static int savedTextBoxY;
	
	private static int savedTextBoxWidth;
	
	private static int savedTextBoxHeight;
	
	private static int savedTextOriginX;
	
	private static int savedTextOriginY;
	
	private static int textBoxX;
	
	private static int textBoxY;
	
	private static int textBoxWidth;
	
	private static int textBoxHeight;
	
	private static int textOriginX;
	
	private static int textOriginY;
	
	private static int maxLineWidth;
	
	private static int textFontId;
	
	private static int textTopRow;
	
	private static boolean layoutReady;
	
	private static boolean textBoxOpen = false;
	
	private static Command okCommand;
	
	private static Random random;
	
	private static int randomSeed;
	
	private static int randomRange;
	
	private static boolean checkpointHit;
	
	private static boolean doubleJump;
	
	private static boolean musicEnabled;
	
	private static int[] variantPlaces;
	
	private static int animFrame2;
	
	private static int animSpeed;
	
	private static String currentLabel;
	
	private static int[] messagePanel;
	
	private static int[] messagePanelValues;
	
	private static boolean hintVisible;
	
	private static int pointerMode;
	
	private static int builtScreenId;
	
	private static short[] hitBoxes;
	
	private static int[] pathBuffer2;
	
	private static int hoverIndex;
	
	private static boolean tapPending;
	
	private static int frameClock;
	
	private static int heldKey;
	
	private static int keyDirX;
	
	private static int keyDirY;
	
	private static int keyRepeatTimer;
	
	private static int pressStartX;
	
	private static int pressStartY;
	
	private static int leftSoftKey;
	
	private static int rightSoftKey;
	
	private static int[] softKeyFrames;
	
	private static int enabledStages;
	
	private static boolean keyRepeated;
	
	private static boolean needsRedraw;
	
	private static boolean dirty;
	
	private static short[] sineTable;
	
	private static int[] clipScratch;
	
	private static int loadedTileSets;
	
	private static int loadedTextBanks;
	
	private static int loadedResourcePacks;
	
	private static int[] entityTable;
	
	private static int[] entityDrawOffsets;
	
	private static int[] edgeTable2;
	
	private static int[] spriteTrims;
	
	private static int hudAlpha;
	
	private static int difficulty;
	
	private static int cellParam;
	
	private static int gameMode;
	
	private static int splashTimeLeft;
	
	private static boolean tallyComplete;
	
	private static int endingPhase;
	
	private static boolean wasBlinking;
	
	private static int attractTimer;
	
	private static int tallyDuration;
	
	private static int[] buttonPositions;
	
	private static int[] levelParamTable;
	
	private static byte[] puzzleBoards;
	
	private static boolean alarmPlayed;
	
	private static int percentTextWidth;
	
	private static int[] pathCorners;
	
	private static int[] gateFigureOffsets;
	
	private static int counterTextWidth;
	
	private static int moveTargetWidth;
	
	private static int mixX;
	
	private static int bestScoreWidth;
	
	private static int colorCount;
	
	private static boolean canScroll;
	
	private static int pendingUnlocks;
	
	private static int dragLastX;
	
	private static int dragLastY;
	
	private static int figureClock;
	
	private static int blockRow;
	
	private static int blockCount;
	
	private static int blockOffset;
	
	private static int[] baseTiles;
	
	private static int[] selectedLevels;
	
	private static int[] itemTypeCounts;
	
	private static int[] blockTiles;
	
	private static int groupSize;
	
	private static int boardCursorCol;
	
	private static int boardCursorRow;
	
	private static int clearTimer;
	
	private static boolean clearActive;
	
	private static boolean hasExtra;
	
	private static int riseTimer;
	
	private static int scoreFadeTimer;
	
	private static int boardX;
	
	private static int currentScore;
	
	private static int bonusBannerTimer;
	
	private static boolean specialClear;
	
	private static int spawnColumn;
	
	private static int rowsRemaining;
	
	private static int selectableLevels;
	
	private static boolean variantLocked;
	
	private static int furthestRoom;
	
	private static int currentNode;
	
	private static int noticeBits;
	
	private static int noticeBitsHigh;
	
	private static boolean blockVisible;
	
	private static int currentRoom;
	
	private static int coinBalance;
	
	private static boolean rumbleActive;
	
	private static int cursorStep;
	
	private static int cursorStartX;
	
	private static int cursorStartY;
	
	private static boolean cursorLocked;
	
	private static boolean cursorMoved;
	
	private static boolean cursorVisible;
	
	private static int completedVariants;
	
	private static boolean bonusShown;
	
	private static boolean goalBroken;
	
	private static int experience;
	
	private static int goalElapsed;
	
	private static int goalKind;
	
	private static boolean goalActive;
	
	private static int goalTimeLimit;
	
	private static int barFrom;
	
	private static boolean barVisible;
	
	private static int barTo;
	
	private static int activeMenu;
	
	private static int shownEntry;
	
	private static int focusedEntry;
	
	private static boolean[] typeIntroduced;
	
	private static int lastSelection;
	
	private static int confirmCode;
	
	private static int phaseStepStart;
	
	private static int topSpawnColumn;
	
	private static int energyLevel;
	
	private static int offsetTop;
	
	private static boolean inputRepeat;
	
	private static int effectOrigin;
	
	private static boolean roundOver;
	
	private static int chestSparkleNode;
	
	private static boolean refillPending;
	
	private static boolean actionDone;
	
	private static int lastCol;
	
	private static int[] pointsTable;
	
	private static byte[] puzzleMoveTargets;
	
	private static int choiceRow;
	
	private static int choiceRows;
	
	private static boolean choiceGridOpen;
	
	private static boolean bonusActive2;
	
	private static boolean winDeferred;
	
	private static boolean gridDirty;
	
	private static int bonusY;
	
	private static boolean autoPlay;
	
	private static int[] heldItems;
	
	private static int[] ownedUpgrades;
	
	private static boolean bonusActive;
	
	private static int cursorScrollX;
	
	private static int cursorScrollY;
	
	private static boolean cursorScrolling;
	
	private static boolean cursorWrappedHigh;
	
	private static boolean cursorWrappedLow;
	
	private static int bonusFlags;
	
	private static int wrapRow;
	
	private static int cursorScrollTime;
	
	private static int ghostDir;
	
	private static TextPopup[] popupSlots;
	
	private static int popupCount;
	
	private static int cameraDx;
	
	private static int cameraDy;
	
	private static boolean chestOpened;
	
	private static int coinCount2;
	
	private static int coinBonus;
	
	private static int ghostMax;
	
	private static boolean compact;
	
	private static boolean extraOffered;
	
	private static int[] inventory;
	
	private static int equippedItem;
	
	private static boolean bossDefeated;
	
	private static boolean bossLevel;
	
	private static int enemySpriteBase;
	
	private static int coinSpriteBase;
	
	// The board is live: its cells are drawn, it takes moves and counts pushed rows. initLevel
	// clears it; updateFrame sets it once the fly-in (hintPending) has run 1500 ms on 2002.
	private static boolean boardLive;
	
	private static int cameraX;
	
	private static int cameraY;
	
	private static int prevCameraX;
	
	private static int prevCameraY;
	
	private static int cameraOffsetX;
	
	private static int cameraOffsetY;
	
	private static int labelSize;
	
	private static int chestCell;
	
	private static int effectAccumB;
	
	private static int effectTimeLeftA;
	
	private static int effectAccumA;
	
	private static int currentMenuIndex;
	
	private static int prevMenuIndex;
	
	private static int focusY;
	
	private static boolean pickupsSpawning;
	
	private static int moveStartCell;
	
	private static int markerSlideX;
	
	private static int markerSlideY;
	
	private static int scoreTextWidth;
	
	private static int tileDirtyCount;
	
	private static int tileDirtyIndex;
	
	private static int footerGap;
	
	private static int levelScore;
	
	private static boolean bobDirectionUp;
	
	private static int[] cellFlags;
	
	private static boolean activationWaiting;
	
	private static int[] scratchH;
	
	private static int[] nextBottomRow;
	
	private static int[] stepCounts;
	
	private static int[] gridValues;
	
	private static int[] gridCounts;
	
	private static int flashColor;
	
	private static int flashDuration;
	
	private static int upperBounceTimer;
	
	private static int lowerBounceTimer;
	
	private static int lowerBounceOffset;
	
	private static int fadeStep;
	
	private static int blockedCell;
	
	private static int lastIndex;
	
	private static int pixelY;
	
	private static int[] itemPrices;
	
	private static int mixA;
	
	private static int gridOffset;
	
	private static int[] slotCounts;
	
	private static int[] slotOffsets;
	
	private static int dragIndex;
	
	private static int undoScore;
	
	private static int undoClearedCells;
	
	private static int displayedCoins;
	
	private static int boardX3;
	
	private static int boardY3;
	
	private static int cursorDrawCol;
	
	
	private static boolean sfxMuted;
	
	private static boolean boardClearAwarded;
	
	private static int cursorDrawRow;
	
	private static int gridDepth;
	
	private static int gridLayers;
	
	private static int hintCost;
	
	private static int hintLeft;
	
	private static boolean holdingPiece;
	
	private static int blockX;
	
	private static int blockY;
	
	private static int[] roomOpenNodes;
	
	private static int figureBob;
	
	private static int figureBobDir;
	
	private static boolean fadeReverse;
	
	private static int heldItemCount;
	
	private static byte shopOption;
	
	private static int cursorDelay;
	
	private static int iconOffset;
	
	
	private static int room3SwitchUsed;
	
	private static int soundPitch;
	
	private static int soundLoops;
	
	private static int savedX;
	
	private static int offsetLeft;
	
	private static int soundDuration;
	
	private static int stepRemainder;
	
	private static boolean gridMirrored;
	
	private static int heldPiece;
	
	private static int retryCount;
	
	private static int pickupsSpawned;
	
	private static int pickupTime;
	
	private static int hudTimer;
	
	private static int bobPhase;
	
	private static int effectTimeLeftB;
	
	private static int focusX;
	
	private static boolean exitRequested;
	
	private static boolean removalPending;
	
	private static int bonusTextWidth;
	
	private static int scoreDelta;
	
	private static int[] unitQueue;
	
	private static int pathIndex;
	
	private static int pathLimit;
	
	private static int queueHead;
	
	
	private static int visitorMoveTime;
	
	private static int visitorRow;
	
	private static int bossSpriteBase;
	
	private static int phoneTargetCell;
	
	private static int doorTimer;
	
	
	
	private static int doorCount;
	
	private static int phoneStrategy;
	
	private static int duelTime;
	
	private static boolean duelOver;
	
	private static int bossPhase2;
	
	private static int savedCursor;
	
	private static int earnedBonusBits;
	
	
	private static boolean startGamePending;
	
	private static boolean isFast;
	
	private static int currentPhase;
	
	private static int risingLandmark;
	
	private static int bounceOffset;
	
	private static int cursorCol2;
	
	private static int cursorRow3;
	
	private static int savedCursor2;
	
	private static int fireCooldown;
	
	private static int pendingPoints;
	
	private static int displayScore2;
	
	private static int glowRadius;
	
	private static int glowColor;
	
	private static int placedCellCount;
	
	private static int shakeOffset;
	
	private static int gaugeValue;
	
	private static int slidingColumn;
	
	private static int gridCell;
	
	private static boolean ashOn;
	
	private static int litSpecialSpriteBase;
	
	private static int walkerOffsetX;
	
	private static int walkerOffsetY;
	
	private static boolean ashFall;
	
	private static int accumulatedTime;
	
	private static int numTiles;
	
	private static int panelListHeight;
	
	private static int lowerRiseDelay;
	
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
	
	private static boolean morphJustStarted;
	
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
	
	private static int lowerRiseTimer;
	
	private static int[] matchX;
	
	private static int[] matchY;
	
	private static int[] matchLengths;
	
	private static int chainCount;
	
	private static boolean chainActive;
	
	private static int swapFrom;
	
	private static int swapTo;
	
	private static int swapTimer;
	
	private static int[] swapPath;
	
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
	
	private static int duelScore;
	
	private static int duelPause;
	
	private static int overflowSide;
	
	private static int easedDuelScore;
	
	private static int duelEndTimer;
	
	private static int softKeyLeft;
	
	private static int softKeyRight;
	
	private static boolean leftPressed;
	
	private static boolean rightPressed;
	
	private static boolean optionSettled;
	
	private static int carouselScroll;
	
	private static int optionFocus;
	
	private static int optionSelection;
	
	private static int optionCardHeight;
	
	private static boolean codeAccepted;
	
	private static int promptedOption;
	
	private static int touchY;
	
	private static int touchStartX;
	
	private static int touchStartY;
	
	private static boolean codePromptOpen;
	
	private static int optionCardWidth;
	
	private static int touchCount;

	// textScrollFlags kept while the confirmation dialog is open, restored on Yes/No
	private static int focusBeforeDialog;
	// height of the saved text layout, restored with savedLayoutX/savedLayoutFont/savedLayoutWidth/savedLayoutText
	private static int savedLayoutHeight;
	// set by the in-menu "quit" item; stepGame ends the session on it
	private static boolean quitFlag;
	private static int[] rowOffsets;
	private static int[] animTimes;
	private static int[] animIndexes;
	private static boolean itemCollected;
	// time of the last loading-screen flush
	private static int lastCheck;
	private static int pathLength;
	private static int frameTime;
	private static int panelFlashTime;
	private static int panelFlashShift;
	private static int panelFlashColorIndex;
	private static int panelFlashMode;
	// "col" progress arrays
	private static int[] roomChestsOpened;
	private static int[] bestScores;
	private static int[] stagesReached;
	private static boolean menuBackPending;
	private static int mapGateLiftTime;
	private static boolean pendingUnlock30;
	private static boolean pendingUnlock29;
	// Cards of screen 2144 (writer: initLayout/updateHelpCards): card height, margin and width; the
	// card the carousel rests on (levelFocus) and the card whose text is laid out (levelSelection,
	// -1 none); the scroll offset of the cards. A card is lit by its bit in earnedBonusBits.
	private static int levelCardHeight;
	private static int levelFocus;
	private static int levelSelection;
	private static int levelScroll;
	private static int levelCardMargin;
	private static int levelCardWidth;
	private static boolean navWrap;
	private static boolean carouselPressed;
	private static int navSpreadDown;
	private static int navSpreadRight;
	private static int linesPerPage;
	// The 2144 arrows are never drawn lit (nothing sets it yet).
	private static boolean highlightDisabled;
	private static int layoutPageCount;
	private static int acceptedMoves;
	private static boolean goalReached;
	private static int goalScore;
	private static int[] baseTileTable;
	private static int reseedTimer;
	private static int playTime;
	private static int activeTime;
	private static boolean undoAvailable;
	private static boolean undoKeyShown;
	private static int physicsAccum;
	private static boolean cursorFrozen;
	private static boolean cursorHeld;
	private static int scrollAccum;
	private static boolean shaking;
	private static int shakeTime;
	private static int shakeDirection;
	private static int shakeAmount;
	private static int shakeAccum;
	private static int swayAccum;
	private static boolean swaying;
	private static int levelTime;
	private static int bossTime;
	private static int[] spriteData;
	private static int[] lineTable;
	private static int[] colorTable;
	private static int[] edgeTable;
	private static int gateY;
	private static boolean bossTurn;
	private static boolean entriesDone;
	private static int[] hudValues;
	private static int[] gridNormalsY;
	private static int[] spawnTable;
	private static int[] paletteTable;
	private static int[] effectData;
	private static int[] itemSlots;
	private static int selectedItem;
	private static int[] previewGems;
	private static int[] recentMoveTimes;
	private static int[] colorUseTimes;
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
	// Items picked up by the collect effect outside the quest map.
	private static int collectedCount;
	// Points of the last move, shown by a floating score entry.
	private static int lastPoints;
	private static boolean hidden;
	// Board origin y (boardX is the x).
	private static int boardY;
	// Frame bases set by initSpriteFrames: 620 pieces, 632 exit.
	private static int itemSpriteBase;
	private static int exitSpriteBase;
	// Current screen id, stored by changeScreen, the one path every way of entering a screen
	// takes (setState, and the two-argument callers). Read through getCurrentState.
	private static int currentState;
	// The screen that was current before it, i.e. the one under an overlay screen such as 2080,
	// 2161 or 2162. Read through getPreviousState; returnToPreviousScreen returns to it.
	private static int previousState;
	// Per-level offsets added to the positions of delayed effects (reset on 2001).
	private static int leftMargin;
	private static int topMargin;
	// Board saved for the fast-drop undo.
	private static int[] gridNormalsX;
	private static int healthPoints;
	// Step of the 2149 dialog: 0 typing, 2 page shown, 4 last page.
	private static int phaseStep;
	// Column of the cursor in the 3x3 item-choice grid (row choiceRow, rows choiceRows).
	private static int itemChoiceCol;
	private static int flyInOrigin;
	private static int lowerFlyInOrigin;
	private static boolean isRetrying;
	private static boolean mapExitPending;
	private static boolean introShown;
	private static boolean mapIntroShown;
	private static boolean introForced;
	private static boolean introSkipped;
	private static boolean hideTitleText;
	private static boolean useAlternateLogo;
	private static int panelBaseWidth;
	private static int panelBaseHeight;
	private static boolean overlayActive;
	private static int introStep;
	private static boolean effectActive;
	private static boolean bonusEarned;
	private static boolean particlesVisible;
	private static int layoutState;
	private static int rankFlag;
	private static boolean compactLayout;
	private static int dropSlideTimer;
	private static int introPhase;
	private static boolean rowSweepActive;
	private static int ghostSpriteBase;
	private static int linesThisTurn;
	private static int room1Switch;
	private static boolean bouncing;
	private static int pendingActivation;
	private static boolean boardTouchMoved;
	private static boolean boardTouchActive;
	private static int riseInterval;
	private static int labelWidth;
	private static int levelParamBase;
	private static int slideCell;
	private static int slideTimer;
	private static boolean sliding;
	private static int swapDuration;
	private static int swapCell;
	private static boolean swapping;
	private static int tapY;
	private static int tapX;
	private static int freezeTimer;
	private static int boardShakeOffset;
	private static int remainingTime;
	private static int activateTimer;
	private static boolean failMessage;
	private static int failMessageIndex;
	private static int failMessageTick;
	private static boolean extraSparks;
	private static int attemptedMoves;
	private static final int MODE_CLASSIC = 1;
	private static final int MODE_QUEST = 2;
	private static int animClock;
	private static boolean boardTight;
	private static int scrollPhase;
	private static int pulseTimer;
	private static int animTime;
	private static int pulseTarget;
	private static int pulseValue;
	private static int wrapCol;
	private static int columnMask;
	private static int maxTurn;
	private static int levelAnchorY;
	private static int levelAnchorX;
	private static boolean shuffleActive;
	private static int activeGemIndex;
	private static int heldCell;
	private static int lastBonusTier;
	private static int scrollStep;
	private static int scrollDir;
	private static int levelDelay;
	private static int effectSlotA;
	private static int hintShownTimer;
	private static int moveHistoryCount;
	private static int colorsUsed;
	private static boolean hintPending;
	private static int sweepOrigin;
	private static boolean sweepPhase;
	private static boolean fallPhase;
	private static boolean floodPhase;
	private static int phaseTime;
	private static int frameAccumulator;
	private static boolean turningCorner;
	private static boolean iceOn;
	private static boolean mapPaintDue;
	private static int wheelAngle;
	private static int wheelMode;
	private static int wheelRange;
	private static int wheelActive;
	private static boolean progressChanged;
	private static boolean inputLocked;
	private static int mapRoomsShown = -1;
	private static int morphTimer;
	private static boolean morphActive;
	private static int morphTick;
	private static int morphBurst;
	private static int visitorCycleTime;
	private static int visitorTotalTime;
	private static boolean visitorActive;
	private static int visitorSpawnsDone;
	private static boolean visitorBusy;
	private static int visitorX;
	private static int visitorSpawnTotal;
	private static boolean gateOpen;
	private static int gateTimer;
	private static int visitorDropsLeft;
	private static int visitorDropTotal;
	private static boolean visitorArrived;
	private static int visitorColumn;
	private static boolean resetRequested;
	private static boolean visitorActing;
	private static boolean lastBossTurn;
	private static int cpuMoveStep;
	private static int cpuCursorTimer;
	private static boolean duelWon;
	private static int gridH;

	
	// updates the running CRC-32 with the first length bytes of buffer
	private static void updateCrc(byte[] buffer, int length) {
		// The lookup table is filled on the first call only, so the first chunk written pays the
		// cost. It uses the reflected CRC-32 polynomial that PNG chunk CRCs require.
		if (crcTable == null) {
			crcTable = new int[256];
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
				
				crcTable[n] = crc;
			}
		}
		
		for (int n = 0; n < length; n++) {
			// This is the table-driven step of reflected CRC-32. The running value lives in
			// runningCrc, so callers must preset it and complement it at the end.
			runningCrc = crcTable[(runningCrc ^ buffer[n]) & 0xFF] ^ (runningCrc >>> 8);
		}
	}
	
	/**
	 * Writes big-endian (network order) as PNG requires. For value 13, bytes 0..3 become 0, 0, 0,
	 * 13. Using >> for the top byte matches >>> because the cast keeps only 8 bits.
	 */
	private static void writeIntAt(int index, int value) {
		chunkData[index] = (byte)(value >> 24);
		chunkData[index + 1] = (byte)(value >>> 16);
		chunkData[index + 2] = (byte)(value >>> 8);
		chunkData[index + 3] = (byte)value;
	}
	
	/**
	 * Precondition: pngWritePos + length must stay within imageData. There is no bounds check other
	 * than the array's own.
	 */
	private static void appendBytes(byte[] data, int length) {
		for (int k = 0; k < length; k++) {
			imageData[pngWritePos++] = data[k];
		}
	}
	
	/**
	 * Appends in the same big-endian order as writeIntAt, advancing pngWritePos by 4.
	 */
	private static void appendInt(int value) {
		imageData[pngWritePos++] = (byte)(value >> 24);
		imageData[pngWritePos++] = (byte)(value >>> 16);
		imageData[pngWritePos++] = (byte)(value >>> 8);
		imageData[pngWritePos++] = (byte)value;
	}
	
	// writes a PNG chunk: length, type, data from chunkData and CRC
	private static void writeChunk(byte[] typeBytes, int dataLen) {
		// The CRC is preset to all ones here and inverted at the end. Per the PNG rule it covers
		// the type and data but not the length field. Precondition: the chunk data is already in
		// chunkData[0..dataLen), and dataLen is at most 4096.
		runningCrc = -1;
		appendInt(dataLen);
		appendBytes(typeBytes, 4);
		appendBytes(chunkData, dataLen);
		updateCrc(typeBytes, 4);
		updateCrc(chunkData, dataLen);
		appendInt(~runningCrc);
	}
	
	// builds an indexed PNG from the pixels at srcPos, using stored (uncompressed) zlib blocks
	private static int encodePng(int srcPos) {
		pngWritePos = 0;
		byte[] signature;
		// These 8 bytes are written ahead of the first chunk, with no CRC.
		appendBytes(signature = new byte[] { -119, 80, 78, 71, 13, 10, 26, 10 }, 8);
		
		// When frameTransposed is set (by blitRotated), width and height swap, because the frame was
		// transposed into a column-per-source-row layout.
		int width = frameTransposed ? frameHeight : frameWidth;
		int height = frameTransposed ? frameWidth : frameHeight;
		int paletteIndex = framePaletteIndex;
		writeIntAt(0, width);
		writeIntAt(4, height);
		// IHDR fields: bit depth 8, colour type 3 (indexed, one palette byte per pixel), then
		// compression, filter and interlace methods all 0.
		chunkData[8] = 8;
		chunkData[9] = 3;
		chunkData[10] = 0;
		chunkData[11] = 0;
		chunkData[12] = 0;
		writeChunk(chunkIhdr, 13);
		
		// expand RGB565 palette entries to RGB888
		for (int p = 1; p < framePalettes[paletteIndex].length; p++) {
			short color;
			int red = (color = framePalettes[paletteIndex][p]) >> 11 & 0x1F;
			chunkData[p * 3] = (byte)((red << 3) + (red >> 2));
			int green = color >> 5 & 0x3F;
			chunkData[p * 3 + 1] = (byte)((green << 2) + (green >> 4));
			int blue = color & 0x1F;
			chunkData[p * 3 + 2] = (byte)((blue << 3) + (blue >> 2));
		}
		
		// The chunk length is length * 3 + 3 bytes, so it declares one more entry than
		// framePalettes[paletteIndex] holds.
		writeChunk(plteType, framePalettes[paletteIndex].length * 3 + 3);
		// A one-byte tRNS gives an alpha only to palette index 0; all other indices stay opaque.
		writeChunk(chunkTrns, 1);
		// Saves the source offset relative to rawFrameStart for the blit methods, which copy between
		// rawFrameStart + rawFrameOffset in imageData and rawFrameOffset in rawFrameCopy.
		rawFrameOffset = srcPos - rawFrameStart;
		// This is the two-byte zlib stream header, sent as its own IDAT chunk. A decoder joins all
		// IDAT data into one stream, so splitting the stream across chunks is allowed.
		chunkData[0] = 120;
		chunkData[1] = -38;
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
			// IDAT chunk within the 4096-byte chunkData.
			if (remaining > 4087) {
				chunkLen = 4087;
			}
			
			remaining -= chunkLen;
			for (int k = 0; k < chunkLen; k++) {
				int value = 0;
				// every row starts with a zero filter byte
				if (byteCount % (width + 1) != 0) {
					// Pixels are read from imageData while the PNG is being written to the front
					// of the same array. srcPos must stay ahead of pngWritePos for the whole encode,
					// or source bytes get overwritten before they are read.
					value = imageData[srcPos];
					srcPos++;
				}
				
				byteCount++;
				chunkData[k + 5] = (byte)value;
				// Java bytes are signed. The checksum needs the unsigned 0..255 value, while the
				// signed byte already stored in chunkData is bit-identical.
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
				chunkData[0] = 1;
			}
			else {
				chunkData[0] = 0;
			}
			
			// LEN is little-endian, unlike the PNG chunk fields. For 4087 the bytes are F7 0F.
			chunkData[1] = (byte)chunkLen;
			chunkData[2] = (byte)(chunkLen >>> 8);
			// NLEN is the ones' complement of LEN: 65535 - 4087 = 61448, or 0xF008. A decoder
			// rejects the block if LEN and NLEN disagree.
			chunkData[3] = (byte)(0xFFFF - chunkLen);
			chunkData[4] = (byte)(0xFFFF - chunkLen >>> 8);
			writeChunk(idatChunkType, chunkLen + 5);
		} while (remaining > 0);
		
		// Adler-32 checksum
		writeIntAt(0, (sumB << 16) + sumA);
		writeChunk(idatChunkType, 4);
		writeChunk(iendChunk, 0);
		// pngLength holds the PNG's total byte count at imageData[0..pngLength). The returned srcPos
		// points just past the consumed pixels, so the next frame's data can follow directly.
		pngLength = pngWritePos;
		return srcPos;
	}
	
	private static Image createImageFrom(byte[] data, int offset, int length) {
		return Image.createImage(data, 0, length);
	}
	
	private static void blitFlipped(boolean flipX, boolean flipY) {
		// A plain or mirrored copy keeps width and height, so encodePng must not swap them.
		frameTransposed = false;
		int step = 1;
		int rowSkip = 0;
		// Copies a frameWidth x frameHeight frame from rawFrameCopy[rawFrameOffset...] to
		// imageData[rawFrameStart + rawFrameOffset...], optionally mirrored.
		int dst = rawFrameStart + rawFrameOffset;
		int src = rawFrameOffset;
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
			dst += frameWidth * (frameHeight - 1);
			if (!flipX) {
				// Mirroring only vertically fills rows forwards but moves up one row each time.
				// After a row dst is one row past its start, so subtracting 2 * width reaches the
				// previous row's start.
				rowSkip = -frameWidth << 1;
			}
		}
		
		for (int row = 0; row < frameHeight; row++) {
			for (int col = 0; col < frameWidth; col++) {
				imageData[dst] = rawFrameCopy[src];
				dst += step;
				src++;
			}
			
			dst += rowSkip;
		}
	}
	
	private static void blitRotated(boolean flipX, boolean flipY) {
		// The copy is transposed, so the output is frameHeight wide and frameWidth tall. encodePng
		// reads this flag to swap the IHDR dimensions.
		frameTransposed = true;
		int dstStep = frameHeight;
		// Without flips, source row r becomes destination column r, because dst advances by the
		// output width for each source pixel. The row step rewinds to the top of the next column.
		// With width 3 and height 2, row 0 goes to 0, 2, 4 and row 1 to 1, 3, 5.
		int rowStep = -frameHeight * frameWidth + 1;
		int dst = rawFrameStart + rawFrameOffset;
		int src = rawFrameOffset;
		if (flipX && flipY) {
			dstStep = -frameHeight;
			rowStep = frameHeight * frameWidth - 1;
			// When both flips are set, the copy starts at the last destination pixel and walks
			// every column upwards from the right.
			dst += frameWidth * frameHeight - 1;
		}
		else if (flipX) {
			rowStep = -frameHeight * frameWidth - 1;
			// When only flipX is set, the copy starts in the top-right column and each source row
			// moves one column left.
			dst += frameHeight - 1;
		}
		else if (flipY) {
			dstStep = -frameHeight;
			rowStep = frameHeight * frameWidth + 1;
			// When only flipY is set, the copy starts at the bottom-left and fills each column
			// upwards.
			dst += frameHeight * (frameWidth - 1);
		}
		
		for (int row = 0; row < frameHeight; row++) {
			for (int col = 0; col < frameWidth; col++) {
				imageData[dst] = rawFrameCopy[src];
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
	
    private static void loadFrames(final int i)
    {
        // Frames of group i fill the slots from itemTable[1386+i] up to the first slot of group
        // i+1.
        int start=itemTable[1386+i];
        if(!framePalettesLoaded)
        {
            try
            {
                openResource("p",0L);
                int count=resourceStream.readByte();
                // The count is an unsigned byte, so -1 becomes 255.
                if(count<0) count+=256;
                framePalettes=new short[count][];
                for(int k=0;k<count;k++)
                {
                    int len=resourceStream.readByte();
                    if(len<0)    len+=256;
                    framePalettes[k]=new short[len];
                    for(int i2=1;i2<len;i2++)
                    {
                        framePalettes[k][i2]=resourceStream.readShort();
                    }
                }
                framePalettesLoaded=true;
            }
            catch(Exception e)
            {
            }
        }
        // A decoded first slot means the whole group is already loaded.
        if(frameImages[start]!=null)
        {
            return;
        }
        try
        {
            openResource("g"+i,0L);
            for(;start<itemTable[1386+(i+1)];)
            {
                loadingTick(2,start);
                start=decodeFrame(start);
            }
            closeResource();
        }
        catch(Exception e)
        {
        }
    }
 
    // reads one frame and builds its image plus the transformed variants that follow it
    private static int decodeFrame(int start)
    {
        try
        {
            frameWidth=resourceStream.readUnsignedShort();
            frameHeight=resourceStream.readUnsignedShort();
            framePaletteIndex=resourceStream.readUnsignedByte();
            int width=frameWidth;
            // Flag 255 means four bytes per pixel, so a 16x16 frame reads 1024 bytes.
            if(framePaletteIndex==255) width<<=2;
            int size=width*frameHeight;
            int i;
            // For a 1024-byte frame the raw data lands at 173489-1024-1 = 172464, clear of the PNG
            // written from offset 0.
            readFully(i=173489-size-1, size, imageData);
            
            frameTransposed=false;
            // The raw pixels are kept in rawFrameCopy so each transformed variant can start again
            // from the untouched frame.
            for(int j=0;j<size;j++)
            {
                rawFrameCopy[j]=imageData[j+i];
            }
            
            rawFrameStart=i;
            encodePng(i);
            frameImages[start]=createImageFrom(imageData,0,pngLength);
            
            int marks=resourceStream.readByte();
            int imageSize;
            // The low four bits give the variant count, from 0 to 15, stored in the slots right
            // after the frame.
            if((imageSize=marks&0xf) > 0)
            {
                int[] types=new int[imageSize];
                for(int j=0;j<imageSize;j++)
                {
                    types[j]=resourceStream.readByte();
                }
                for(int j=0;j<imageSize;j++)
                {
                    int type=types[j];
                    
                    // The buffer is restored before every transform because the previous blit and
                    // encodePng overwrote it.
                    for(int k=0;k<rawFrameOffset;k++)
                    {
                        imageData[rawFrameStart+k]=rawFrameCopy[k];
                    }
                    switch(type)
                    {
                    case 1:
                        blitRotated(true,false);
                        break;
                    case 2:
                        blitFlipped(true,true);
                        break;
                    case 3:
                        blitRotated(false,true);
                        break;
                    case 4:
                        blitFlipped(true,false);
                        break;
                    case 5:
                        blitFlipped(false,true);
                        break;
                    case 6:
                        blitRotated(false,false);
                        break;
                    case 7:
                        blitRotated(true,true);
                        break;
                    default:
                        break;
                    }
                    encodePng(rawFrameStart);
                    frameImages[start+1]=createImageFrom(imageData,0,pngLength);
                    
                    // Each slot records the transform of the image in the next slot, and 15 closes
                    // the chain.
                    frameTypes[start]=types[j];
                    start++;
                }
                frameTypes[start]=15;
            }
        }
        catch(Exception e)
        {
        }
        // Returns the next free slot: one past the frame and its variants.
        start++;
        return start;
    }
 
    private static void drawSprite(final int i,final int x,final int y,final int anchor,int width,int height,final int vX,final int vY)
    {
        int x2=x;
        int y2=y;
        int cX=alignX(anchor,width);
        int cY=alignY(anchor,height);
        x2-=cX;
        y2-=cY;
        // Nothing is drawn when the sprite lies wholly off screen.
        if(!(x2<screenWidth&&y2<screenHeight)) return;
        if(x2+width<0||y2+height<0) return;
        
        int top=y2;
        int left=x2;
        int bottom=top+height;
        int right=left+width;
        
        // The sprite window is cut down to the current clip, and the clip is restored after
        // drawing.
        left=left<clipX?clipX:left;
        top=top<clipY?clipY:top;
        right= (right>clipX+clipWidth)?(clipX+clipWidth):right;
        bottom=(bottom>clipY+clipHeight)?(clipY+clipHeight):bottom;
        
        graphics.setClip(left,top,right-left,bottom-top);
        // vX and vY shift the image so only the chosen width by height window of it shows.
        drawFrame(i,x2-vX, y2-vY, 0,0);
        
        applyClip();
    }
    
    private static void drawFrame(final int frame,final int imgX,final int imgY,final int position,final int window)
    {
        int w=imageWidth(frame);
        int h=imageHeight(frame);
        
        // these transforms turn the frame on its side
        if(window==1||window==3||window==6||window==7)
        {
            int temp=w;
            w=h;
            h=temp;
        }
        int x2=imgX-alignX(position,w);
        int y2=imgY-alignY(position,h);
        int i=findImageIndex(frame,window);
        
        graphics.drawImage(frameImages[i],x2,y2,0);
    }
    
    private static String mimeTypeFor(int i)
    {
        switch(i)
        {
        case 1:return "audio/midi";
        case 3:return "audio/x-wav";
        case 4:return "audio/amr";
        case 9:return "audio/mpeg";
        case 15:return "audio/aac";
        case 16:return "audio/mp4";
        default:return null;
        }
    }
    
    private static void setVolume(int value)
    {
        // The sound tables are built on first use.
        if(!soundLoaded) initSoundTables();
        // scale from 0..64 to a percentage
        value*=100;
        value=value>>6;
        value*=256;
        value=value>>8;
        if(value>100)
        {
            value=100;
        }
        else if(value<0)
        {
            value=0;
        }
        volume=value;
        for(int i=0;i<29;i++)
        {
            if(!(soundClips[i] instanceof Player)) continue;
            try
            {
                ((VolumeControl)((Player)soundClips[i]).getControl("VolumeControl")).setLevel(volume);
            }
            catch(Exception e)
            {
            }
        }
        if(!(player instanceof Player)) return;
        try
        {
            ((VolumeControl)player.getControl("VolumeControl")).setLevel(volume);
        }
        catch(Exception e)
        {
        }
    }
 
    private static void initSoundTables()
    {
        soundGroupStates=new byte[3];
        soundClips=new Object[29];
        for(int i=0;i<3;i++)
        {
            soundGroupStates[i]=0;
        }
        soundLoaded=true;
    }
 
    private static void loadSounds()
    {
        // Group states are 0 for not requested, 1 for queued and 2 for loaded.
        if(!soundLoaded) initSoundTables();
        for(int i=0;i<3;i++)
        {
            // group state 1: queued, 2: loaded
            if(soundGroupStates[i]==1)
            {
                short baseIndex=itemTable[2453+i];
                short glyphCount=itemTable[2450+i];
                // Sounds of a group are read one after another from this offset, so each stored
                // entry must be read in order.
                openResource("s",constants[baseIndex+4]);
                // This frees memory before the per-sound buffers are allocated.
                System.gc();
                for(int i2=baseIndex;i2<baseIndex+glyphCount;i2++)
                {
                    loadingTick(3,i2);
                    byte type=glyphMetrics[3875+i2];
                    // Entries of type 0 have no data in the file and are skipped without reading.
                    if(type==0) continue;
                    int size=constants[100+i2];
                    short index=itemTable[2456+i2];
                    try
                    {
                        byte[] buffer=new byte[size];
                        readFully(0,size,buffer);
                        try
                        {
                            if(type==0)
                            {
                                soundClips[index]=null;
                            }
                            else if(type!=3)
                            {
                                soundClips[index]= buffer;
                            }
                            else
                            {
                                // Type 3 becomes a prefetched Player that can restart at once;
                                // other types stay raw bytes and play through player.
                                soundClips[index]=Manager.createPlayer(new ByteArrayInputStream(buffer),mimeTypeFor(type));
                                ((Player)soundClips[index]).prefetch();
                                try
                                {
                                    ((VolumeControl)((Player)soundClips[index]).getControl("VolumeControl")).setLevel(volume);
                                }
                                catch(Exception e)
                                {
                                }
                            }
                        }
                        catch(Exception e)
                        {
                        }
                    }
                    catch(Exception e)
                    {
                    }
                }
                soundGroupStates[i]=2;
            } 
        } 
    } 
 
    private static void queueSound(int i)
    {
        if(!soundLoaded) initSoundTables();
        // A group that is already queued or loaded is left alone.
        if(soundGroupStates[i]>0) return;
        soundGroupStates[i]=1;
        // Loading happens right away only when saveData[0] is nonzero, the same flag that
        // playSound needs.
        if(saveData[0]!=0)
        {
            loadSounds();
        }
    } 
 
    private static void playSound(int index,int priority,int loops)
    {
        byte type=glyphMetrics[index+3875];
        if(saveData[0]==0||type==0) return;
        // a running sound of higher priority is not interrupted
        if(type!=3&&priority<soundPriority&&gameTime<soundEndTime) return;
        if(type!=3)
        {
            // loops 0 means endless; otherwise the end is length times loops, so 500 per loop and
            // 3 loops end 1500 after gameTime.
            soundEndTime=loops==0?Integer.MAX_VALUE:gameTime+(constants[52+index]* loops);
            soundPriority=priority;
        }
        index=itemTable[2456+index];
        // Only these types play; the end time and priority above are already set by now.
        if(type!=1&&type!=4&&type!=3&&type!=9&&type!=16&&type!=15){return;}
        try
        {
            if(soundClips[index] instanceof Player)
            {
                // setLoopCount(-1) loops forever, and a count of 1 is the player default.
                if(loops!=1)
                {
                    try
                    {
                        ((Player)soundClips[index]).setLoopCount(loops==0?-1:loops);
                    }
                    catch(Exception e)
                    {
                    }
                }
                ((Player)soundClips[index]).setMediaTime(0L);
                ((Player)soundClips[index]).start();
                return;
            }
            else
            {
                if(player!=null)
                {
                    // Only one raw-byte sound plays at a time; starting another closes the
                    // previous one.
                    player.close();
                }
                player=Manager.createPlayer(new ByteArrayInputStream((byte[])soundClips[index]),mimeTypeFor(type));
                player.realize();
                try
                {
                    ((VolumeControl)player.getControl("VolumeControl")).setLevel(volume);
                }
                catch(Exception e)
                {
                }
                player.prefetch();
                if(loops!=1)
                {
                    player.setLoopCount(loops==0?-1:loops);
                }
                player.setMediaTime(0L);
                player.start();
                return;
            }
        }
        catch(Exception e)
        {
        }
    }
 
    private static void pauseSounds()
    {
        if(!soundLoaded) return;
        for(int iSoundGroup=0;iSoundGroup<3;iSoundGroup++)
        {
            if(soundGroupStates[iSoundGroup]==2)
            {
                int baseIndex=itemTable[2453+iSoundGroup], 
                glyphCount=itemTable[2450+iSoundGroup];
                for(int i2=baseIndex;i2<baseIndex+glyphCount;i2++)
                {
                    short index=itemTable[2456+i2];
                    byte type=glyphMetrics[3875+i2];
                    if(!soundLoaded) continue;
                    if(type!=1&&type!=4&&type!=3&&type!=9&&type!=16&&type!=15) continue;
                    if(type!=3)
                    {
                        // Clearing the end time lets the next sound play whatever its priority.
                        soundEndTime=-2147483647;
                    }
                    try
                    {
                        if(soundClips[index] instanceof Player)
                        {
                            ((Player)soundClips[index]).stop();
                        }
                        else if(player!=null)
                        {
                            player.close();
                        }
                    }
                    catch(Exception e)
                    {
                    }
                }
            } 
        } 
    } 
 
    private static int alignX(int align,int w)
    {
        // align uses the MIDP anchor bits: HCENTER (1) takes half the width, so 40 gives 20; RIGHT
        // (8) takes all of it; anything else takes 0.
        if((align&1)!=0)
        {
            w=w>>1;
        } 
        else if((align&8)!=0)
        {
            // w stays whole
        } 
        else
        {
            w=0;
        }
        return w;
    }
 
    private static int alignY(int align,int h)
    {
        // VCENTER (2) takes half the height, BOTTOM (0x20) all of it, and anything else 0.
        if((align&2)!=0)
        {
            h=h>>1;
        } 
        else if((align&0x20)!=0)
        {
            // h stays whole
        } 
        else
        {
            h=0;
        }
        return h;
    }
 
    // faces from 3 up are bitmap fonts, the rest are device fonts
    private static void drawText(int face,String str,int x,int y,int align)
    {
        if(str==null) str="";
        if((face&0x2000)!=0) str=str.toUpperCase();
        if((face&0x4000)!=0) str=str.toLowerCase();
        
        if((face&0x7f)>=3)
        {
            // Bitmap text takes no anchor, so alignment is applied to x and y here.
            x-=alignX(align,measureText(face,str));
            y-=alignY(align,getFontHeight(face));
        }
        Graphics g=graphics;
        int i=(face&0x7f);
        int i2=i&0x7f;
        // setFont runs only when the Graphics, frame count or font changes, so the cache resets
        // every frame.
        if(fontCacheGraphics!=g||fontCacheFrame!=frameNumber||fontCacheFace!=i2)
        {
            fontCacheGraphics=g;
            fontCacheFrame=frameNumber;
            fontCacheFace=i2;
            g.setFont(getFont(i2));
        }
 
        int color=graphics.getColor();
        graphics.setColor(0x000000);
 
        // black outline one pixel around the text
        if((face&0x400)!=0)
        {
            if((face&0x7f)>=3)
            {
                drawText((face&0x7f),str,x-1,y);
            }
            else
            {
                graphics.drawString(str,x-1,y,align);
            }
            if((face&0x7f)>=3)
            {
                drawText((face&0x7f),str,x,y-1);
            }
            else
            {
                graphics.drawString(str,x,y-1,align);
            }
            if((face&0x7f)>=3)
            {
                drawText((face&0x7f),str,x+1,y);
            }
            else
            {
                graphics.drawString(str,x+1,y,align);
            }
            if((face&0x7f)>=3)
            {
                drawText((face&0x7f),str,x,y+1);
            }
            else
            {
                graphics.drawString(str,x,y+1,align);
            }
        } 
        
        graphics.setColor(color);
        if((face&0x7f)>=3)
        {
            drawText((face&0x7f),str,x,y);
        }
        else
        {
            graphics.drawString(str,x,y,align);
        }
    }
 
    private static int measureText(int face,String str)
    {
        if((face&0x2000)!=0) str=str.toUpperCase();
        if((face&0x4000)!=0) str=str.toLowerCase();
        
        if((face&0x7f)>=3)
        {
            String string=str;
            int fontID=(face&0x7f);
            int width=0;
            for(int i2=0;i2<string.length();i2++)
            {
                int i=findGlyphIndex(fontID,string.charAt(i2));
                // The width is the sum of per-glyph widths from that font's row in glyphMetrics.
                width+=glyphMetrics[itemTable[67+(fontID-3)]+i];
            }
            return width;
        } 
        Font f=getFont(face);
        return f.stringWidth(str);
    }
 
    private static Font getFont(int face)
    {
        face&=0x7f;
        switch(face)
        {
        case 0:
            return font;
        case 1:
            return fontBold;
        case 2:
            return fontItalic;
        case 16:
            return defaultFont;
        default:
            // Bitmap faces draw no device text; setFont(null) means the default font in MIDP, which
            // the phone wants named.
            return Font.getDefaultFont();
        }
    }
 
    private static int getFontHeight(int face)
    {
        face&=0x7F;
        if(face>=3){
        // A bitmap font's height comes from glyphMetrics.
        return (glyphMetrics[(3870+(face-3))]);}
        switch(face)
        {
        case 0:return font.getHeight();
        case 1:return fontBold.getHeight();
        case 16:return defaultFont.getHeight();
        case 2:return fontItalic.getHeight();
        default:return -1;
        }
    }
 
    private static void setClipRect(int x,int y,int width,int height)
    {
        clipX=x;
        clipY=y;
        clipWidth=width;
        clipHeight=height;
        applyClip();
    }
 
    private static void applyClip()
    {
        graphics.setClip(clipX,clipY,clipWidth,clipHeight);
    }
 
    private static void drawHLine(int x0, int y, int x1)
    {
        if (x1 < x0)
        {
            int temp = x0; x0 = x1; x1 = temp;
        }
        // The right end x1 is not filled, so equal ends draw nothing.
        graphics.fillRect(x0, y, x1 - x0, 1);
    }
 
    private static void fillTriangle(int x0, int y0, int x1, int y1, int x2, int y2)
    {
        // sort the corners by y
        if (y1 < y0)
        {
            int temp = y1; y1 = y0; y0 = temp;
            temp = x1; x1 = x0; x0 = temp;
        }
        if (y2 < y1)
        {
            int temp = y2; y2 = y1; y1 = temp;
            temp = x2; x2 = x1; x1 = temp;
        }
        if (y1 < y0)
        {
            int temp = y1; y1 = y0; y0 = temp;
            temp = x1; x1 = x0; x0 = temp;
        }
        // The triangle is skipped when it lies wholly above or below the screen.
        if (y2 < 0) return;
        if (y0 > screenHeight) return;
        
        int dy0=y1-y0;
        int dy1=y2-y0;
        int dy2=y2-y1;
        int step0=0;
        int step1=0;
        int step2=0;
        
        // edge slopes in 8-bit fixed point
        if (dy0 != 0) step0 = ((x1 - x0) << 8) / dy0;
        
        if (dy1 != 0) step1 = ((x2 - x0) << 8) / dy1;
        
        if (dy2 != 0) step2 = ((x2 - x1) << 8) / dy2;
        
        int xStart = 0;
        int xEnd = 0;
        // The upper half covers rows y0 up to y1 and the lower half rows y1 up to y2; row y2
        // itself is not filled.
        for (int y = y0; y < y1; y++)
        {
            drawHLine(x0 + (xStart >> 8), y, x0 + (xEnd >> 8));
            xStart += step0;
            xEnd += step1;
        }
        
        xStart = 0;
        for (int y = y1; y < y2; y++)
        {
            // xEnd keeps following the long edge from x0, so it is not reset.
            drawHLine(x1 + (xStart >> 8), y, x0 + (xEnd >> 8));
            xStart += step2;
            xEnd += step1;
        }
    }
 
    private static void resetFrameClock()
    {
        frameNumber=0;
        frameTimestampCount=0;
        frameDelta=0;
        inGameClock=0;
        dragging=false;
        gameTime=((int)System.currentTimeMillis())-clockStart;
        for(int i=0;i<4;i++)
        {
            frameTimestamps[i]=0;
        }
        blinkOn=true;
        blinkTime=0;
    }
 
    // smooths the frame time over the last four frames
    private static void updateTimer()
    {
        frameNumber++;
        prevGameTime=gameTime;
        realTime=(int)System.currentTimeMillis()-clockStart;
        int delta=realTime-prevGameTime;
        for(int i=0;i<3;i++)
        {
            // frameTimestamps keeps the last four timestamps and frameTimestampCount counts how many are filled,
            // up to 4.
            frameTimestamps[i]=frameTimestamps[i+1];
        }
        frameTimestamps[3]=realTime;
        if(frameTimestampCount<4)
        {
            frameTimestampCount++;
        }
        if(frameTimestampCount>1)
        {
            // Timestamps 100, 150, 200, 250 give (250-100)/3 = 50 per frame.
            averageDelta=(realTime-frameTimestamps[4-frameTimestampCount])/(frameTimestampCount-1);
        }
        else
        {
            averageDelta=0;
        }
        frameDelta=gameTime;
        gameTime+=averageDelta;
        // After the average step, gameTime closes a quarter of the remaining gap to real time.
        gameTime+=(realTime-gameTime)>>2;
        frameDelta=gameTime-frameDelta;
        // A jump of more than a second, as after a pause, counts as a 10 ms step.
        if(delta<-1000||delta>1000)
        {
            frameDelta=10;
        }
        if(frameDelta<0)
        {
            frameDelta=0;
        }
        if(inGame)
        {
            inGameClock+=frameDelta;
        }
        // blinkOn flips every 300 ms of gameTime.
        if(gameTime-blinkTime>300)
        {
            blinkOn=!blinkOn;
            blinkTime=gameTime;
        }
    }
 
    private static void saveSettings()
    {
        writeRecord("ropt",saveData);
    }
 
    private static void setViewport(int width,int height)
    {
        layoutWidth=screenWidth=width;
        screenHeight=height;
        fullRedrawPending=true;
        applyLayout(true);
        // textScrollFlags is kept across buildPage so rebuilding the page leaves it unchanged.
        int i=textScrollFlags;
        if(!inGame)
        {
            buildPage();
        }
        textScrollFlags=i;
        if(confirmShowing)
        {
            confirmShowing=false;
            canActivate(confirmItem);
        }
    }
 
    private static void loadingTick(int minValue,int maxValue)
    {
        // This does nothing unless loadingScreenEnabled is set.
        if(!loadingScreenEnabled) return;
        updateTimer();
        // If the clock went backwards, the last flush is moved 1000 back so a flush happens right
        // away.
        if(lastCheck>gameTime)
        {
            lastCheck=gameTime-1000;
        }
        // During long loads the screen is flushed at most every 200 ms.
        if(gameTime-lastCheck>200)
        {
            showLoadingFrame();
            lastCheck=gameTime;
        }
        fullRedrawPending=true;
    }
 
    public final void hideNotify()
    {
        if(inSplash&&!confirmShowing) instance.keyPressed(itemTable[40]-10);
        fullRedrawPending=true;
        pauseSounds();
        if(inGame&&!textBoxOpen) resetScreen();
        appHidden=true;
    }
 
    public final void showNotify()
    {
        if(baseFramesLoaded) dirty=true;
        clearInput();
        fullRedrawPending=true;
        repaintPending=true;
        if(inSplash&&!confirmShowing) instance.keyPressed(itemTable[40]-10);
        appHidden=false;
    }
 
    private static boolean inLeftZone()
    {
        // The zone is the bottom 53 pixels and the left quarter, so x < 60 on a 240-wide screen.
        if(pointerY>screenHeight-53&&pointerX<screenWidth>>2) return true;
        else
            return false;
    }
 
    private static boolean inRightZone()
    {
        if(pointerY>screenHeight-53&&pointerX>screenWidth-(screenWidth>>2)) return true;
        return false;
    }
 
    private static byte[] readRecord(String storeName)
    {
        RecordStore gRs=null;
        byte[] data=null;
        try
        {
            gRs=RecordStore.openRecordStore(storeName,false);
            // Settings live in record 1; null comes back when the store or record is missing.
            data=gRs.getRecord(1);
        }
        catch(Exception e)
        {
        }
        try
        {
            if(gRs!=null)
            {
                gRs.closeRecordStore();
            }
        }
        catch(Exception e)
        {
        }
        return data;
    }
 
    private static boolean writeRecord(String storeName,byte[] data)
    {
        RecordStore gRs=null;
        boolean success=true;
        try
        {
            gRs=RecordStore.openRecordStore(storeName,true);
            ByteArrayOutputStream baos=new ByteArrayOutputStream();
            baos.write(data,0,data.length);
            byte[] recordBytes=baos.toByteArray();
            // The first write adds record 1 and later writes overwrite it.
            if(gRs.getNumRecords()==0)
            {
                gRs.addRecord(recordBytes,0,recordBytes.length);
            }
            else
            {
                gRs.setRecord(1,recordBytes,0,recordBytes.length);
            }
        }
        catch(Exception e)
        {
            success=false;
        }
        try
        {
            if(gRs!=null)
            {
                gRs.closeRecordStore();
            }
        }
        catch(Exception e)
        {
        }
        return success;
    }
 
    private static void closeResource()
    {
        if(resourceStream!=null)
        {
            try
            {
                resourceStream.close();
            }
            catch(Exception e)
            {
            }
            resourceStream=null;
        }
    }
 
    private static void openResource(String name,long byteIndex)
    {
        try
        {
            loadingTick(4,(int)byteIndex);
            // Only one resource stream is open at a time.
            closeResource();
            final DataInputStream gDis=new DataInputStream(instance.
                                                           getClass().getResourceAsStream("/"+name));
            long skipped=0L;
            // skip may skip fewer bytes than asked, so it is repeated until the offset is reached.
            while(byteIndex>skipped)
            {
                skipped+=gDis.skip(byteIndex-skipped);
            }
            resourceStream=gDis;
        }
        catch(Exception e)
        {
        }
    }
 
    private static void readFully(int position,int size,byte[] buffer)
    {
        try
        {
            int read;
            // read may return fewer bytes than asked, so it is repeated until size bytes are in.
            for(int i=position;size>0;size-=read)
            {
                read=resourceStream.read(buffer,i,size);
                i+=read;
            }
        }
        catch(Throwable e){throw rethrow(e);}
    }

    // plays a sound at the priority every effect uses; loops 0 repeats it until stopped
    private static void playSound(int index,int loops)
    {
        playSound(index,1,loops);
    }
 
    // plays a sound effect once
    private static void playCue(int index)
    {
        playSound(index,1,1);
    }

    private static byte[] loadBytes(int fileIndex, int offset, int length, byte[] buffer) {
        byte[] data = new byte[length];
        try {
            // keeps the IOException handler valid for the calls below
            if (false) {
                throw (IOException) null;
            }
            // The resource name is "b" followed by the index, for example "b3" for file 3.
            openResource(new StringBuffer("b").append(fileIndex).toString(), offset);
            readFully(0, length, data);
            closeResource();
        } catch (IOException e) {}
        return data;
    }

    private static int[] loadInts(int fileIndex, int offset, int length, int[] values) {
        // An existing array is reused when it can hold length / 4 values. Otherwise a new one is
        // made. length must be a multiple of 4, or the last read goes past the data.
        if (values == null || values.length < length >> 2) {
            values = new int[length >> 2];
        }
        byte[] data = loadBytes(fileIndex, offset, length, null);
        // big-endian 32-bit values
        for (int n = 0; n < length; n += 4) {
            // For example, the bytes 00 00 01 02 become 258.
            values[n >> 2] = ((data[n] & 0xff) << 24) + ((data[n + 1] & 0xff) << 16) + ((data[n + 2] & 0xff) << 8)
                    + (data[n + 3] & 0xff);
        }
        return values;
    }

    private static void ensureLabelsLoaded(int index) {
        // One label slot, picked through itemTable, tells whether the table is loaded. If it is
        // empty, all 265 strings are read from "l" in one pass.
        if (labels[itemTable[index + 1381]] != null) {
            return;
        }
        try {
            openResource("l", constants[0]);
            for (int n = 0; n < 265; n++) {
                labels[n] = resourceStream.readUTF();
            }
            closeResource();
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static String replacePlaceholder(String text, String value, int number) {
        String placeholder = new StringBuffer("%").append(number).toString();
        int indexOf;
        // Only the first "%"+number is replaced. For "%1 of %2" with value "3" and number 1, the
        // result is "3 of %2".
        if ((indexOf = text.indexOf(placeholder)) == -1) {
            return text;
        }
        return new StringBuffer().append(text.substring(0, indexOf)).append(value)
                .append(text.substring(indexOf + placeholder.length(), text.length())).toString();
    }

    public final void pointerDragged(int x, int y) {
        pointerDragging = true;
        // Delta is press position minus current position. A press at y=100 dragged to y=80 gives
        // dragDeltaY=20.
        dragDeltaX = pressX - x;
        dragDeltaY = pressY - y;
        pointerX = x;
        pointerY = y;
        pointerEventPending = true;
    }

    public final void pointerPressed(int x, int y) {
        pointerX = x;
        pointerY = y;
        pressX = x;
        pressY = y;
        pointerEventPending = true;
        dragDeltaY = 0;
        dragDeltaX = 0;
        if (pointerX >= 0 && pointerX < screenWidth && pointerY >= 0 && pointerY < screenHeight) {
            // Screen taps enter the key queue as code 47, stored as 57. processInput matches that
            // value as the pointer key.
            keyPressed(47);
        }
    }

    public final void pointerReleased(int x, int y) {
        pointerX = x;
        pointerY = y;
        pointerEventPending = true;
        pointerDragging = false;
        dragDeltaY = 0;
        dragDeltaX = 0;
        if (pointerX >= 0 && pointerX < screenWidth && pointerY >= 0 && pointerY < screenHeight) {
            keyReleased(47);
        }
    }

    private static void clearInput() {
        keyQueueLength = 0;
        for (int n = 0; n < 132; n++) {
            keysDown[n] = false;
        }
        // -1 is outside every bounds check on the pointer, so a stale position cannot register as
        // a tap.
        pointerX = -1;
        pointerY = -1;
        pressX = -1;
        pressY = -1;
    }

    public final void keyPressed(int keyCode) {
        lastKeyTime = (int) System.currentTimeMillis();
        synchronized (inputLock) {
            inputLock.notifyAll();
        }
        int tooHigh = 0;
        // Only codes from -10 to 121 are accepted. After the shift by 10 they index 0..131 in
        // keysDown. Anything else is dropped, but it still wakes waiters on inputLock and updates
        // lastKeyTime above.
        if (keyCode + 10 >= 132) {
            tooHigh = 1;
        }
        int tooLow = 0;
        if (keyCode < -10) {
            tooLow = 1;
        }
        if ((tooHigh | tooLow) != 0) {
            return;
        }
        inputArrived = true;
        // When the queue reaches 19 entries, clearInput() throws away every queued event and held key
        // before this one is stored. This means the 20-slot queue never overflows.
        if (keyQueueLength >= 19) {
            clearInput();
        }
        // key codes are stored shifted by 10 so negative codes fit the tables
        keyCode += 10;
        keyQueue[keyQueueLength] = keyCode;
        keyQueuePress[keyQueueLength] = true;
        keyQueueLength++;
    }

    public final void keyReleased(int keyCode) {
        int tooHigh = 0;
        if (keyCode + 10 >= 132) {
            tooHigh = 1;
        }
        int tooLow = 0;
        if (keyCode < -10) {
            tooLow = 1;
        }
        if ((tooHigh | tooLow) != 0) {
            return;
        }
        inputArrived = true;
        if (keyQueueLength >= 19) {
            clearInput();
        }
        keyCode += 10;
        keyQueue[keyQueueLength] = keyCode;
        keyQueuePress[keyQueueLength] = false;
        keyQueueLength++;
    }

    private static void processInput() {
        // hadPointerEvent is true only for the one processInput call that follows a pointer event.
        if (pointerEventPending) {
            pointerEventPending = false;
            hadPointerEvent = true;
        } else {
            hadPointerEvent = false;
        }
        // keyQueueLength is re-read on each pass. Keys injected through instance.keyPressed during
        // this loop are handled in the same call, unless clearInput() resets the queue.
        for (int n = 0; n < keyQueueLength; n++) {
            int key = keyQueue[n];
            if (keyQueuePress[n]) {
                keysDown[key] = true;
                if (textScrollFlags != 0) {
                    if (textScrollFlags == 0) {
                        continue;
                    }
                    boolean consumed;
                    menuKeys: {
                        if ((textScrollFlags & 1) == 1) {
                            if (matchesKey(key, 262176)) {
                                handleKeyNavigation(4);
                                consumed = true;
                                break menuKeys;
                            }
                            if (matchesKey(key, 262180)) {
                                handleKeyNavigation(2);
                                consumed = true;
                                break menuKeys;
                            }
                        }
                        // A press inside the scroll area records where a drag starts. textDragging is
                        // set only when the press is not on the next or previous buttons. consumed
                        // stays false, so the press also goes through normal handling below.
                        if ((textScrollFlags & 2) == 2 && matchesKey(key, 57)) {
                            textDragging = false;
                            if (pointerX > textBoxX && pointerY > textBoxY && pointerX < textBoxX + textBoxWidth
                                    && pointerY < textBoxY + textBoxHeight) {
                                if (!isOnNextButton() && !isOnPrevButton()) {
                                    textDragging = true;
                                }
                                textDragStartOffset = textScrollY;
                                textDragLastY = pointerY;
                            }
                        }
                        consumed = false;
                    }
                    if (consumed) {
                        continue;
                    }
                }
                spriteEventSent = false;
                spriteActivated = false;
                if (matchesKey(key, 57)) {
                    startDrag();
                } else {
                    if (!keyNavDisabled) {
                        keyRepeatKey = key;
                        keyRepeatCount = 0;
                        keyRepeatTime = gameTime;
                        navigateByKey(key);
                    }
                }
                // Normal handling is skipped only when the key was consumed and either a unit is
                // selected or the key was handled.
                if (!spriteEventSent || activeEntity == -1 && !spriteActivated) {
                    if (!inGame) {
                        if (!alive) {
                            if (confirmShowing) {
                                if (matchesKey(key, 458792)) {
                                    activateMenuItem(11, 1);
                                }
                                if (matchesKey(key, 131119)) {
                                    activateMenuItem(12, 1);
                                }
                                if (matchesKey(key, 262176) && --confirmTextRow < 0) {
                                    confirmTextRow = 0;
                                }
                                if (matchesKey(key, 262180) && ++confirmTextRow >= pageCount - 1) {
                                    confirmTextRow = pageCount - 1;
                                }
                            } else if (inSplash) {
                                if (splashStarted && matchesKey(key, 524337)) {
                                    inSplash = false;
                                    resetScreen();
                                    // clearInput() empties the queue while it is being read. The loop
                                    // then ends, and any remaining events from this batch are
                                    // discarded.
                                    clearInput();
                                }
                            } else {
                                switch (pageLayout) {
                                    case 0:
                                    case 5:
                                        {
                                            int dir = 0;
                                            if (matchesKey(key, 262176)) {
                                                dir = -1;
                                            }
                                            if (matchesKey(key, 262180)) {
                                                dir = 1;
                                            }
                                            // skip entries whose flag is set
                                            while (dir != 0) {
                                                blinkOn = true;
                                                blinkTime = gameTime;
                                                if ((selectedRow += dir) < 0) {
                                                    selectedRow = pageItemCount - 1;
                                                }
                                                if (selectedRow >= pageItemCount) {
                                                    selectedRow = 0;
                                                }
                                                // listScrollY is fixed point with 10 fractional bits,
                                                // and the division is done before the shift. With a
                                                // row height of 20 and selection 3, listScrollY = 3 *
                                                // 20 << 10 = 61440, and 61440 / 20 >> 10 gives row
                                                // 3.
                                                int firstVisible = listScrollY / getRowHeight() >> 10;
                                                int lastVisible = firstVisible + listVisibleRows;
                                                // A selection at or above the top visible row
                                                // scrolls so that it becomes the first row.
                                                if (selectedRow <= firstVisible) {
                                                    listScrollY = selectedRow * getRowHeight() << 10;
                                                }
                                                // A selection past the last visible row scrolls so
                                                // that it becomes the last row.
                                                if (selectedRow >= lastVisible) {
                                                    listScrollY = (selectedRow - listVisibleRows + 1) * getRowHeight() << 10;
                                                }
                                                if (itemTable[2596 + ((pageItems[selectedRow] << 2) + 2)] == 0) {
                                                    dir = 0;
                                                }
                                            }
                                            int item = pageItems[selectedRow];
                                            // Keys from the 458792 list act with mode 1, 262201
                                            // with mode 2, and 262205 with mode 3. Any other key
                                            // only moves the selection.
                                            if (!matchesKey(key, 458792) && !matchesKey(key, 262201)
                                                    && !matchesKey(key, 262205)) {
                                                break;
                                            }
                                            int how = 1;
                                            if (!matchesKey(key, 458792)) {
                                                if (matchesKey(key, 262201)) {
                                                    how = 2;
                                                } else if (matchesKey(key, 262205)) {
                                                    how = 3;
                                                }
                                            }
                                            activateMenuItem(item, how);
                                            break;
                                        }
                                    case 2:
                                        {
                                            dispatchKey(key);
                                            if (!matchesKey(key, 262176) && !matchesKey(key, 262180)) {
                                                // continue skips the soft-key check below for this
                                                // key.
                                                continue;
                                            }
                                            blinkOn = true;
                                            blinkTime = gameTime;
                                            continue;
                                        }
                                    default:
                                        break;
                                }
                                if (matchesKey(key, 131119)) {
                                    if (pageDepth == 0) {
                                        if (gameInProgress) {
                                            activateMenuItem(8, 1);
                                        } else {
                                            activateMenuItem(5, 1);
                                        }
                                    } else {
                                        activateMenuItem(10, 1);
                                    }
                                }
                            }
                        }
                    } else {
                        dispatchKey(key);
                    }
                }
            } else if (keysDown[key]) {
                keysDown[key] = false;
                spriteEventSent = false;
                if (matchesKey(key, 57)) {
                    handlePointerRelease();
                } else {
                    if (!keyNavDisabled && (!widgetsSuspended && spriteCount > 0)) {
                        keyNavActive = true;
                        keyNavActive = false;
                        if (subMenuOpen) {
                            boolean hasSelection = false;
                            if (activeEntity != -1) {
                                hasSelection = true;
                            }
                            if (hasSelection) {
                                if (matchesKey(key, 327703)) {
                                    applyAction(activeEntity, 0, 1);
                                } else if (activeEntity != -1 && entities[activeEntity].type == 1) {
                                    if (matchesKey(key, 262152)) {
                                        applyAction(activeEntity, 1, 1);
                                    } else if (matchesKey(key, 262156)) {
                                        applyAction(activeEntity, 2, 1);
                                    }
                                }
                            }
                        }
                    }
                }
                if (!spriteEventSent || activeEntity == -1) {
                    if (!inGame) {
                        if (pageLayout == 2 && !matchesKey(key, 131119)) {
                            releaseKey(key);
                        }
                        if (!listDragging && matchesKey(key, 57)) {
                            if (textScrollFlags == 0 && (pageLayout == 0 || pageLayout == 5) && pageLayout != 2) {
                                if (isOnPrevButton()) {
                                    // Prev and next taps are turned into a full press and release,
                                    // so they pass through the key handling again in this same
                                    // loop.
                                    instance.keyPressed(58);
                                    instance.keyReleased(58);
                                    continue;
                                }
                                if (isOnNextButton()) {
                                    instance.keyPressed(59);
                                    instance.keyReleased(59);
                                    continue;
                                }
                            }
                            // taps in the bottom bar map to the soft keys
                            if (pointerY > screenHeight - 53 && (!handleTouch() || confirmShowing)) {
                                if (pointerX < screenWidth >> 2) {
                                    instance.keyPressed(62);
                                }
                                if (pointerX > screenWidth - (screenWidth >> 2)) {
                                    instance.keyPressed(63);
                                }
                                if (textScrollFlags == 0 && pageLayout != 2) {
                                    if (isButtonPressed(1)) {
                                        instance.keyPressed(61);
                                    }
                                    if (isButtonPressed(0)) {
                                        instance.keyPressed(60);
                                    }
                                }
                            } else if (isButtonPressed(1)) {
                                instance.keyPressed(61);
                            } else if (isButtonPressed(0)) {
                                instance.keyPressed(60);
                            } else if (!confirmShowing && (pageLayout == 0 || pageLayout == 5) && handleTouch()) {
                                // itemTable[40] is the first code of the list that 458792 points to
                                // (458792 is 7 << 16 | 40). Subtracting 10 cancels the shift
                                // keyPressed adds, so tapping an item queues the same key the
                                // item-action check accepts first.
                                instance.keyPressed(itemTable[40] - 10);
                                continue;
                            }
                            if (pageLayout == 4) {
                                instance.keyPressed(itemTable[40] - 10);
                            }
                        }
                        // listDragging only ever cancels the tap handling of one release.
                        listDragging = false;
                    } else {
                        releaseKey(key);
                    }
                }
            }
        }
        // Everything queued has been handled, including injected keys, so the queue starts empty
        // for the next call.
        keyQueueLength = 0;
    }

    private static boolean isKeyHeld(int logicalKey) {
        // values from 65536 up hold a count in the high half and a table offset in the low half
        if (logicalKey >= 65536) {
            for (int n = 0; n < logicalKey >> 16; n++) {
                short key;
                if ((key = itemTable[(logicalKey & 0xFFFF) + n]) < 132 && keysDown[key]) {
                    return true;
                }
            }
            return false;
        }
        if (logicalKey < 132) {
            return keysDown[logicalKey];
        }
        return false;
    }

    private static boolean matchesKey(int eventKeyCode, int storedKeyCode) {
        // Below 65536 the stored value is itself a shifted key code. Above it, the high half is a
        // count and the low half is an offset into itemTable for a list of codes, any of which
        // matches.
        if (storedKeyCode < 65536) {
            boolean match = false;
            if (eventKeyCode == storedKeyCode) {
                match = true;
            }
            return match;
        }
        for (int n = 0; n < storedKeyCode >> 16; n++) {
            if (itemTable[(storedKeyCode & 0xFFFF) + n] == eventKeyCode) {
                return true;
            }
        }
        return false;
    }

    private void requestRepaint() {
        paintDone = false;
        repaintRequested = true;
        repaint();
        // serviceRepaints blocks until paint has run, so the frame is drawn before this returns.
        serviceRepaints();
    }

    public final void paint(Graphics paintGraphics) {
        // The colour cache is reset on every system paint call, because the Graphics passed in may
        // differ each time.
        fontCacheFrame = -1;
        // Paints not started by requestRepaint draw nothing.
        if (!repaintRequested) {
            return;
        }
        repaintRequested = false;
        graphics = paintGraphics;
        if (fullRedrawPending) {
            setClipRect(0, 0, screenWidth, screenHeight);
        }
        widgetsDrawn = false;
        if (loadingFrameShown) {
            if (layoutBusy) {
                String str = labels[18];
                // loadingDots % 3 cycles the dots through 1, 2 and 3.
                for (int n = 0; n < 1 + loadingDots % 3; n++) {
                    str = str + '.';
                }
                loadingDots++;

                // The box is sized for the label with all three dots plus a quarter of padding, so
                // it does not change width as the dots change. A text width of 80 gives a box of
                // 100.
                int dotsWidth = measureText(0, labels[18] + "...");
                int padding = dotsWidth >> 2;
                dotsWidth += padding;

                int standardHeight = font.getHeight();
                int y = (screenHeight >> 1) - (standardHeight >> 1) - standardHeight;

                // Draw Dialog Backing (Opaque)
                graphics.setColor(0);
                graphics.fillRect((screenWidth >> 1) - (dotsWidth >> 1) - 1, y + 2, dotsWidth, standardHeight << 1);

                graphics.setColor(7829367); // Gray fill
                graphics.fillRect((screenWidth >> 1) - (dotsWidth >> 1), y, dotsWidth, standardHeight << 1);

                graphics.setColor(16777215); // White border
                graphics.drawRect((screenWidth >> 1) - (dotsWidth >> 1), y, dotsWidth, standardHeight << 1);

                // The text x is also taken from the three-dot width, so the label does not shift
                // as dots are added.
                drawText(0, str, (screenWidth >> 1) - (measureText(0, labels[18] + "...") >> 1), screenHeight >> 1, 32 | 4);

                layoutBusy = false;
            } else {
                drawProgressBar();
            }
        } else if (!inGame) {
            renderScreen();
        } else {
            paintFrame();
        }
        // Drawing code can set widgetsDrawn to suppress the overlay for this frame.
        if (!widgetsDrawn) {
            drawWidgets();
        }
        paintDone = true;
    }

    private static void showLoadingFrame() {
        // If the previous frame has not finished painting, no loading frame is shown.
        if (!paintDone) {
            return;
        }
        repaintPending = false;
        loadingFrameShown = true;
        instance.requestRepaint();
        // wait until the frame has been painted
        do {
            try {
                Thread.yield();
            } catch (Exception e) {}
        } while (!paintDone);
        loadingFrameShown = false;
        // The next paint resets the clip to the whole screen after the overlay frame.
        fullRedrawPending = true;
    }
	public final void run()
	{
		screenWidth = getWidth();
		screenHeight = getHeight();
		layoutWidth = screenWidth;
		loadingScreenEnabled = false;
		paintDone = true;
		textScrollFlags = 0;
		startTextScroll(0, 0);
		textScrollY = 0;
		textScrollTicks = 0;
		textScrollDuration = 0;
		laidOutText = null;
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
		if(!loadingScreenEnabled)
		{
			clockStart = (int) System.currentTimeMillis();
			gameTime = blinkTime = realTime = 0;
			resetFrameClock();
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
			// saveData[1] is moved into savedVolume and zeroed here. Menu item 7 later copies it
			// back, using 32 when it is 0.
			saveData[0] = 0;
			savedVolume = saveData[1];
			saveData[1] = 0;
			queueSound(0);
			entities = new TouchWidget[10];
			entityOrder = new int[10];
			spriteCount = 0;
			activeEntity = -1;
			hoverSprite = -1;
			dragSprite = -1;
			keyNavDisabled = false;
			widgetsSuspended = false;
			subMenuOpen = false;
			enemies = new Enemy[10];
			animStep = 0;
			setInteractive(false);
			clearSprites();
			inSplash = true;
			menuPage = -1;
			splashStarted = false;
			menuInitDone = false;
			pageTitleText = -1;
			altMenuPage = -1;
			confirmShowing = false;
			listScrollY = 0;
			listDragStartY = 0;
			listDragging = false;
			listScrollVelocity = 0;
			listGlideTicks = 0;
			frameClock = 0;
			animSpeed = 0;
			animFrame2 = 0;
			enabledStages = 0;
			keyRepeated = false;
			softKeyFrames = null;
			rowOffsets = new int[16];
			clipScratch = new int[4];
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
				table[idx + 128 & 0x1ff] = (short)(next >> 18);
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
			messagePanel = new int[16];
			messagePanelValues = new int[16];
			initLayout();
			tapPending = false;
			hitBoxes = new short[400];
			pathBuffer2 = new int[2];
			loadedTileSets = 0;
			loadedResourcePacks = 0;
			loadedTextBanks = 0;
			lastCheck = gameTime;
			pathLength = 0;
			frameTime = 0;
			panelFlashTime = 512;
			panelFlashShift = 1;
			panelFlashColorIndex = 0;
			panelFlashMode = -1;
			alarmPlayed = false;
			variantPlaces = null;
			animTimes = null;
			animIndexes = null;
			initSpriteFrames();
			resetPageStack();
			selectedLevels = new int[5];
			itemTypeCounts = new int[11];
			blockTiles = new int[14];
			roomOpenNodes = new int[7];
			roomChestsOpened = new int[7];
			ownedUpgrades = new int[5];
			heldItems = new int[8];
			bestScores = new int[7];
			stagesReached = new int[7];
			popupSlots = new TextPopup[8];
			for(int idx = 0; idx < 8; idx++)
				popupSlots[idx] = new TextPopup();

			popupCount = 0;
			unlockedId = -1;
			bossPhase2 = 1;
			pendingUnlock30 = false;
			pendingUnlock29 = false;
			unitQueue = new int[15];
			gateLifting = false;
			risingLandmark = -1;
			mapGateLiftTime = 0;
			activeMenu = 0;
			shopOption = 0;
			menuBackPending = false;
			inputRepeat = false;
			focusedEntry = 0;
			resetSessionState();
			inventory = new int[10];
			splashTimeLeft = 6000;
			tallyComplete = false;
			difficulty = 0;
			itemCollected = false;
			itemTable[2635] = 35;
			if(saveData[8] == 1)
				itemTable[2698] = 0;
			quitFlag = false;
			dirty = false;
			ensureLabelsLoaded(0);
			loadingScreenEnabled = true;
			loadFrames(0);
			baseFramesLoaded = true;
		}
		gameInProgress = false;
		inGame = false;
		loadingFrameShown = false;
		repaintPending = false;
		fullRedrawPending = true;
		layoutBusy = false;
		appHidden = false;
		setupScreen();
		clearInput();
		mainLoop:
		while(true)
		{
			// gameThread is rechecked after every call that can take time, so clearing it in
			// shutdown() ends the loop within one pass.
			if(gameThread == null)
				return;
			menuPagePainted = false;
			do
			{
				if(!appHidden)
				{
					updateTimer();
					processInput();
					if(gameThread == null)
						return;
					if(textScrollFlags != 0)
					{
						// Bit 1 of textScrollFlags lets keys scroll the kinetic view, bit 2 lets the
						// pointer drag it, and bit 4 enables left/right while the pointer is held.
						// Offsets are in 1/1024 pixel.
						if((textScrollFlags & 1) != 0)
						{
							if(isKeyHeld(0x40020) && !isTextAnimating() && (textTopRow > 0 || textScrollY > 0))
								addTextVelocity(-frameDelta * 48);
							if(isKeyHeld(0x40024) && !isTextAnimating() && textTopRow < pageCount - 1)
								addTextVelocity(frameDelta * 48);
						}
						if((textScrollFlags & 2) != 0)
						{
							if((textScrollFlags & 4) != 0 && isKeyHeld(57) && (isOnPrevButton() || isOnNextButton()) && !textDragging)
							{
								if(isOnPrevButton() && (textTopRow > 0 || textScrollY > 0))
									addTextVelocity(-frameDelta * 48);
								if(isOnNextButton() && textTopRow < pageCount - 1)
									addTextVelocity(frameDelta * 48);
								textDragging = false;
							} else
							if(isKeyHeld(57) && textDragging)
							{
								int gravity;
								// This parses as (pressY - pointerY) << 10, because shift binds
								// looser than minus.
								textScrollY = gravity = textDragStartOffset + (pressY - pointerY << 10);
								clampTextOffset();
								textScrollStart = textScrollY;
								textScrollVelocity = 0;
								textDragStepY = textDragLastY - pointerY;
								textDragLastY = pointerY;
								textDragMoved = true;
							} else
							if(textDragMoved)
							{
								// On release, the last pointer step (textScrollVelocity) is passed on as
								// momentum.
								addTextVelocity(textDragStepY << 10);
								textDragMoved = false;
							}
						}
					}
					if(tutorialActive)
						selectById(-1);
					if(viewScrollEnabled)
					{
						if(activeEntity != -1 && !entities[activeEntity].screenFixed)
							scrollIntoView(activeEntity);
						if(panning)
						{
							int scrollDx = 0;
							int scrollDy = 0;
							// The view only scrolls while the cursor lies outside the clip window.
							// The move is the pointer change since the last frame.
							if(navExtentLeft + scrollOffsetX < viewX || navExtentRight + scrollOffsetX >= viewX + viewWidth)
								scrollDx = getCursorX() - panPointerX;
							if(navExtentTop + scrollOffsetY < viewY || navExtentBottom + scrollOffsetY >= viewY + viewHeight)
								scrollDy = getCursorY() - panPointerY;
							int newX = scrollOffsetX + scrollDx;
							int newY = scrollOffsetY + scrollDy;
							int clampedX = clampScrollX(newX);
							int clampedY = clampScrollY(newY);
							scrollOffsetX = clampedX;
							scrollFromX = clampedX;
							scrollOffsetY = clampedY;
							scrollFromY = clampedY;
							scrollStartTime = gameTime;
							panPointerX = getCursorX();
							panPointerY = getCursorY();
						}
					}
					for(int idx = 0; idx < spriteCount; idx++)
						switch(entities[idx].type)
						{
						case 1:
							{
								int unitIndex = idx;
								TouchWidget widget = entities[unitIndex];
								int frame;
								if((frame = getCarouselIndex(entities[unitIndex].id)) != widget.carouselData[8])
									sendEvent(unitIndex, 11);
								if(suspendedScrollFlags == 0 && horizontalSwipe && widget.carouselData[6] == 0)
								{
									suspendedScrollFlags = textScrollFlags;
									setFocus(0, true);
								}
								widget.carouselData[8] = frame;
								break;
							}

						default:
							break;
						}

					repeatHeldKey();
					handlePointerMove();
					if(inGame)
					{
						if(!stepGame())
						{
							if(gameThread == null)
								return;
							sleepFor(1000);
							resetFrameClock();
							gameInProgress = false;
							inGame = false;
							fullRedrawPending = true;
							repaintPending = false;
							setupScreen();
							clearInput();
						}
					} else
					if(!handleMainInput())
					{
						if(gameThread == null)
							return;
						repaintPending = false;
						fullRedrawPending = true;
						inGame = true;
						if(!gameInProgress)
						{
							confirmText = null;
							resetFrameClock();
							gameInProgress = true;
							startSession();
						} else
						if(savedLayoutText != null)
						{
							startLayout(savedLayoutX, savedLayoutFont, savedLayoutText, savedLayoutWidth, savedLayoutHeight, false, savedLayoutCentered);
							textBoxX = savedTextBoxX;
							textBoxY = savedTextBoxY;
							textBoxWidth = savedTextBoxWidth;
							textBoxHeight = savedTextBoxHeight;
							textOriginX = savedTextOriginX;
							textOriginY = savedTextOriginY;
							textScrollFlags = savedTextScrollFlags;
						}
						clearInput();
					}
					if(gameThread == null)
						return;
					updateTextScroll();
					if(repaintPending)
					{
						if(layoutWidth != instance.getWidth())
							setViewport(instance.getWidth(), instance.getHeight());
						instance.requestRepaint();
						// Yields until paintDone is true and no yield ends with inputArrived set again.
						do
						{
							inputArrived = false;
							try
							{
								Thread.yield();
							} catch(Exception ignored) { }
						} while(!paintDone || inputArrived);
						repaintPending = false;
					} else
					{
						if(gameThread == null)
							return;
						try
						{
							Thread.yield();
						} catch(Exception ignored) { }
					}
					boolean idle = !inGame & menuPagePainted;
					boolean timedOut = false;
					// Once 10 s have passed since lastKeyTime, an idle menu with menuPagePainted waits on
					// inputLock for up to 10 s instead of spinning.
					if(lastKeyTime + 10000 < (int) System.currentTimeMillis())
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
								lastKeyTime = (int) System.currentTimeMillis();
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
		fullRedrawPending = true;
		setupScreen();
	}

	public final void commandAction(Command command, Displayable displayable)
	{
		if(command == okCommand)
		{
			// notifyAll needs the monitor of okCommand, which is why it runs inside this block.
			synchronized(okCommand)
			{
				okCommand.notifyAll();
			}
			return;
		} else
		{
			return;
		}
	}

	private static void setupScreen()
	{
		if(inSplash)
		{
			loadFrames(1);
			ensureLabelsLoaded(1);
			saveData[0] = 0;
			canActivate(7);
			return;
		}
		needsRedraw = false;
		pageDepth = -1;
		if(gameInProgress)
		{
			if(altMenuPage != -1)
			{
				pushPage(altMenuPage);
				altMenuPage = -1;
			} else
			{
				pushPage(2);
			}
			pauseSounds();
			return;
		}
		ensureLabelsLoaded(2);
		// Done once: menuInitDone stays true afterwards, so music is reset only on the first
		// menu setup.
		if(!menuInitDone && !menuInitDone)
		{
			loadResources();
			musicEnabled = false;
			menuInitDone = true;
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
		if(inSplash)
		{
			if(!splashStarted && !confirmShowing)
			{
				loadResources();
				int screen = 0;
				changeScreen(0, true);
				splashStarted = true;
			}
			repaintPending = true;
			return true;
		}
		if(needsRedraw)
			return false;
		if(isKeyHeld(57))
		{
			int cellHeight = getFontHeight(1024);
			if(pageLayout == 5)
				cellHeight = getItemHeight();
			int dragY;
			// A press only counts as a drag after it moves 5 pixels, or while a drag is already
			// running. Below that it is treated as a tap.
			if((dragY = pressY - pointerY) <= -5 || dragY >= 5 || listDragging)
			{
				if(!listDragging)
					listDragStartY = listScrollY;
				// listScrollVelocity keeps the last move (in 1/1024 pixel) as the release speed.
				listScrollVelocity = listDragStartY + (dragY << 10) - listScrollY;
				// The scroll offset is clamped to [0, (pageItemCount - listVisibleRows) * cellHeight <<
				// 10]. If the list is shorter than the view, the upper bound is negative and the
				// check after this one forces 0.
				if((listScrollY = listDragStartY + (dragY << 10)) > (pageItemCount - listVisibleRows) * cellHeight << 10)
					listScrollY = (pageItemCount - listVisibleRows) * cellHeight << 10;
				if(listScrollY < 0)
					listScrollY = 0;
				listDragging = true;
			}
			if(listDragging)
			{
				// Moves the selected row (selectedRow) back into the visible window after a drag.
				while(selectedRow * cellHeight << 10 < listScrollY)
					selectedRow++;
				while(((selectedRow + 1) * cellHeight << 10) - listScrollY > listVisibleRows * cellHeight << 10)
					selectedRow--;
			} else
			{
				handleTouch();
			}
		} else
		if(hadPointerEvent)
			handleTouch();
		// After release the list keeps gliding; the speed decays every 10 ticks.
		if(!listDragging && !isKeyHeld(57) && listScrollVelocity != 0)
		{
			listGlideTicks += frameDelta;
			for(; listGlideTicks > 10; listGlideTicks -= 10)
			{
				listScrollY += listScrollVelocity;
				// Speed decays by 920/1024 (about 0.9) per 10 ticks: 10240 (10 px) becomes 9200.
				// It stops once below 10 (about 1/100 pixel).
				if((listScrollVelocity = listScrollVelocity * 920 >> 10) > -10 && listScrollVelocity < 10)
					listScrollVelocity = 0;
				int cellHeight = getFontHeight(1024);
				if(pageLayout == 5)
					cellHeight = getItemHeight();
				if(listScrollY > (pageItemCount - listVisibleRows) * cellHeight << 10)
					listScrollY = (pageItemCount - listVisibleRows) * cellHeight << 10;
				if(listScrollY < 0)
					listScrollY = 0;
			}

		}
		if(!pointerDragging)
		{
			dragStartCursorX = cursorX;
		} else
		if(pageLayout == 1)
		{
			int delta = dragDeltaY / getFontHeight(1024);
			if((cursorX = dragStartCursorX + delta) < 0)
			{
				cursorX = 0;
				dragStartCursorX = 0;
			}
			if(cursorX > lastPage)
			{
				cursorX = lastPage;
				dragStartCursorX = lastPage;
			}
		}
		// Moves the top visible row so that the selected row stays on screen.
		for(; pageTopRow > selectedRow; pageTopRow--);
		for(; pageTopRow + listVisibleRows <= selectedRow; pageTopRow++);
		refreshMetrics();
		markFrameDirty();
		repaintPending = true;
		return true;
	}

	private static boolean handleTouch()
	{
		int x = pointerX;
		int y = pointerY;
		if(x >= 0 && x < screenWidth && y >= getHeaderHeight() && y < screenHeight - max(getFontHeight(1024), 53))
		{
			int cellHeight = getFontHeight(1024);
			if(pageLayout == 5)
				cellHeight = getItemHeight();
			if(y + cellHeight < getHeaderHeight())
				return false;
			int listY;
			int row;
			short flags;
			// Converts screen y plus the scroll offset (in pixels) into a row. Only rows whose
			// entry has field 2 equal to 0 respond. Menu entries are 4 shorts at 2596 + item*4:
			// type, value, field 2, label index.
			if((row = ((listY = y + (listScrollY >> 10)) - getHeaderHeight()) / cellHeight) >= 0 && row < pageItemCount && listY - getHeaderHeight() > 0
					&& (flags = itemTable[2596 + ((pageItems[row] << 2) + 2)]) == 0)
			{
				selectedRow = row;
				// Item 6 of type 5 is drawn as an 80-pixel bar after its label, and the label plus
				// bar are centred together.
				if(itemTable[2596 + (pageItems[row] << 2)] == 5 && pageItems[row] == 6)
				{
					// A tap on the slider row sets saveData[1] in steps of 8.
					if(isKeyHeld(57))
					{
						int labelWidth;
						int totalWidth = (labelWidth = measureText(1024,
								new StringBuffer().append(labels[itemTable[2596 + ((pageItems[row] << 2) + 3)]]).append(" : ")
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
		if(!confirmShowing && confirmFlag == 1)
		{
			confirmShowing = true;
			confirmItem = item;
			focusBeforeDialog = textScrollFlags;
			confirmText = replacePlaceholder(labels[3], labels[itemTable[2596 + ((item << 2) + 3)]], 1);
			layoutText(1024, new StringBuffer("\u0016").append(confirmText).toString(), screenWidth >> 5, getHeaderHeight(),
					screenWidth - (screenWidth >> 5) - (screenWidth >> 5),
					screenHeight - max(getFontHeight(1024), 53) - getHeaderHeight(), 0, 0, 15, false);
			setFocus(-1, false);
			confirmTextRow = 0;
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
			applySoundOption(value);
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
			applySoundOption(value);
		}
		if(type == 2 && action == 1 && canActivate(item))
		{
			switch(item)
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
				// confirmShowing is still true during this call, so canActivate lets the stored item
				// through without asking again. It is cleared only afterwards.
				activateMenuItem(confirmItem, 1);
				confirmShowing = false;
				setFocus(focusBeforeDialog, false);
				break;

			case 12:
				confirmShowing = false;
				setFocus(focusBeforeDialog, false);
				break;

			case 7:
				// Restores the value moved out of saveData[1] in run(), using 32 when it was 0.
				saveData[1] = savedVolume;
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
				if(getCurrentState() == 2101)
				{
					quitToMainMenu();
					break;
				}
				leaveLevel();
				if(gameMode == MODE_QUEST)
					applyQuestResult(false);
				return;

			case 13:
				hudAlpha = 16;
				gameMode = MODE_CLASSIC;
				needsRedraw = true;
				break;

			case 14:
				selectChallengeMode();
				return;

			case 21:
				currentScore = 0;
				if(bossLevel)
					resetVisitor();
				setState(2001);
				needsRedraw = true;
				return;

			case 22:
				inputRepeat = true;
				setState(2069);
				needsRedraw = true;
				return;

			default:
				// Reset progress: the wiped progress is what is kept, also after a restart.
				resetProgress();
				saveState();
				resetDefaultSettings();
				return;
			}
		}
	}

	// The in-game step of the loop: advances the current state by the frame time and asks for a
	// repaint. Returns false once the pause menu's quit item has set quitFlag, which is cleared here.
	private static boolean stepGame()
	{
		if(quitFlag)
		{
			quitFlag = false;
			return false;
		}
		updateFrame(frameDelta);
		repaintPending = true;
		return true;
	}

	private static void sleepFor(int ms)
	{
		try
		{
			Thread.sleep(ms);
		} catch(InterruptedException ignored) { }
	}

	// Starts the session the first time the menu is left: state 2000 goes on to the map of the
	// chosen game mode (hudAlpha 16 after the mode items).
	private static void startSession()
	{
		setState(2000);
	}

	// One-time set-up of the menu page stack: no page yet and no saved cursors.
	private static void resetPageStack()
	{
		for(int idx = 0; idx < 5; idx++)
		{
			pageStack[idx] = 0;
			savedPageRows[idx] = 0;
		}
		pageDepth = -1;
	}


    /**
     * Rebuilds the current page from the menu table: reads its layout mode,
     * fills the visible item list and resets the scrolling state.
     */
    private static void buildPage() {
        // ---- Look up the menu table entry for this page ----
        int menuItemIdx = pageStack[pageDepth];
        short menuEntry = itemTable[menuItemIdx + 2581];
        pageLayout = itemTable[menuEntry + 2504];          // layout mode
        pageTitleText = itemTable[2504 + (menuEntry + 1)];
        pageItemCount = 0;
        pageTopRow = 0;
        setFocus(0, false);

        // compute how many rows fit on screen
        int rowH = getFontHeight(1024);
        if (pageLayout == 5) {
            rowH = getItemHeight();
        }
        // Rows that fit between the header and a bottom bar at least 53 px tall; screenHeight 320,
        // header 30 and cell height 20 give (320 - 53 - 30) / 20 = 11.
        listVisibleRows = (screenHeight - max(getFontHeight(1024), 53) - getHeaderHeight()) / rowH; // visible slots

        // ---- scroll configuration ----
        listDragStartY = 0;
        listScrollY = 0;
        listDragging = false;

        // If the cursor is below the visible region, scroll it into view
        if (selectedRow >= listVisibleRows) {
            int cursorRowHeight = getFontHeight(1024);
            if (pageLayout == 5) {
                cursorRowHeight = getItemHeight();
            }
            // Scroll offset in pixels with 10 fractional bits: cursor row 7, 5 visible rows and 20
            // px rows give (7 - 5 + 1) * 20 = 60 px, stored as 61440.
            listScrollY = (selectedRow - listVisibleRows + 1) * cursorRowHeight << 10;
        }
        // Clamp scroll offset so the cursor row is always visible
        while (pageTopRow > selectedRow) {
            pageTopRow--;
        }
        while (pageTopRow + listVisibleRows <= selectedRow) {
            pageTopRow++;
        }
        // Recompute visible row count
        if (pageLayout == 5) {
            listVisibleRows = (screenHeight - max(getFontHeight(1024), 53) - getHeaderHeight()) / getItemHeight();
        } else {
            listVisibleRows = (screenHeight - max(getFontHeight(1024), 53) - getHeaderHeight()) / getFontHeight(1024);
        }

        // ---- build item list based on layout mode ----
        if (pageLayout == 0 || pageLayout == 5) {  // list mode
            // First row whose state is 0; the cursor moves there if it sits on another row
            int bestRow = -1;
            // Iterate over item IDs stored starting at slot 3 of the entry
            for (int j = 3; j < itemTable[2504 + (menuEntry + 2)] + 3; j++) {
                short itemId;
                // A -1 slot is an empty entry and produces no row.
                if ((itemId = itemTable[2504 + (menuEntry + j)]) == -1) {
                    continue;
                }
                // Each item is a 4-short row at 2596 + id * 4: type, saveData key, state, label
                // index. State 2 hides the item; state 1 shows it greyed out.
                if (itemTable[2596 + ((itemId << 2) + 2)] == 2) {
                    continue;
                }
                {
                    // This item should be displayed in the list
                    pageItems[pageItemCount] = itemId;
                    if (bestRow == -1 && itemTable[2596 + ((itemId << 2) + 2)] == 0) {
                        bestRow = pageItemCount;
                    }
                    pageItemCount++;
                }
            }
            // A restored cursor that lands on a row whose state is not 0 moves to the first
            // state-0 row; when no such row exists the cursor stays where it was.
            if (itemTable[2596 + ((pageItems[selectedRow] << 2) + 2)] != 0 && bestRow > -1) {
                selectedRow = bestRow;
            }
        } else if (pageLayout == 1) { // text / paragraph mode
            String text = "";
            short textSource = itemTable[2504 + (menuEntry + 2)];
            short textLabel = itemTable[2504 + (menuEntry + 3)];
            if (textSource == 1) {
                text = labels[textLabel];
                // Page 3 appends a further paragraph
                if (menuItemIdx == 3) {
                    text = new StringBuffer().append(text).append("\n\n").append(labels[208]).toString();
                }
            }
            // Side margins are screenWidth / 32 each; at 240 px that is 7 px per side and 226 px
            // of text width.
            layoutText(1024, text, screenWidth >> 5, getHeaderHeight(), screenWidth - (screenWidth >> 5) - (screenWidth >> 5), screenHeight - max(getFontHeight(1024), 53) - getHeaderHeight(), 0, 0, 15, false);
            // A text page has no selectable items but counts as one entry in pageItemCount.
            setFocus(-1, false);  // no input items
            cursorX = 0;
            pageItemCount++;
        } else if (pageLayout == 2) {    // animation mode
            clearInput();
            // Pages 6 and 12 enter their screens with the entry actions (stage 16 and the cards
            // for 2144, the options carousel for 2160), as page 0 enters 1000 below.
            switch (menuItemIdx) {
                case 6:
                    changeScreen(2144, false);
                    break;
                case 12:
                    changeScreen(2160, false);
                    break;
            }
        }
        // ---- post-build side-effects ----
        if (menuItemIdx == 0) {
            // musicEnabled skips onLevelChange(-1) for exactly one return to page 0 and is then
            // cleared.
            if (enabledStages > 0) {
                changeScreen(1000, false);
                if (musicEnabled) {
                    musicEnabled = false;
                } else {
                    onLevelChange(-1);
                }
            }
        } else if (menuItemIdx == 2) {
            clearSprites();
        }
        refreshMetrics();
    }

    // ========================================================================
    // Page stack management
    // ========================================================================
    /**
     * Push a new page onto the stack. Saves the current cursor, then
     * calls buildPage() with the new page.
     */
    private static void pushPage(int view) {
        // With pageDepth at -1 the first push has no previous page whose cursor needs saving.
        if (pageDepth >= 0) {
            savedPageRows[pageDepth] = selectedRow;
        } // save cursor
        pageDepth++;
        // pageStack and savedPageRows have 5 entries, which caps the page stack at 5 levels.
        pageStack[pageDepth] = view;
        selectedRow = 0;
        buildPage();
    }

    /**
     * Pop the current page and restore the previous one.
     */
    private static void popPage() {
        // No lower bound is checked; callers pop only when pageDepth is above 0, since savedPageRows[-1]
        // would throw.
        pageDepth--;
        selectedRow = savedPageRows[pageDepth];
        buildPage();
    }

    /** Returns the height of one item row depending on layout mode. */
    private static int getRowHeight() {
        // Non-list pages report a row height of 0, which makes the scroll range 0 for them.
        if (pageLayout != 0 && pageLayout != 5) {
            return 0;
        }
        int r = getFontHeight(1024);
        if (pageLayout == 5) {
            r = getItemHeight();
        }
        return r;
    }

    /**
     * Returns whether the pointer is over a control: 0 and 1 are the left and
     * right arrows of the selected row, 2 and 3 the upper and lower half of the
     * bottom centre area.
     */
    private static boolean isButtonPressed(int direction) {
        int leftHit = 0;
        int rightHit = 0;
        int upHit = 0;
        int downHit = 0;
        if (pageTitleText != -1) {
            int itemId = pageItems[selectedRow];
            short itemType = itemTable[2596 + (itemId << 2)];
            if (pointerY <= screenHeight - 53 && (itemType == 5 || itemType == 6)) {
                int labelTextWidth = measureText(1024, new StringBuffer().append(labels[itemTable[2596 + ((itemId << 2) + 3)]]).append(itemType == 5 ? " : " : "").toString());
                int controlWidth = itemType == 5 ? 80 : 1;
                // Half the width of label, slider or 1 px gap and arrow spacing; the arrow hit
                // zones start at this distance from the centre.
                int arrowOffset = (labelTextWidth + controlWidth + 2 + (screenWidth >> 6)) >> 1;
                // The second test covers arrows that were pushed in from the screen edge, matching
                // the clamping in renderScreen.
                if ((pointerX < (screenWidth >> 1) - arrowOffset || pointerX < (getFontHeight(1024) + 1) >> 1) && pointerX >= (screenWidth >> 1) - arrowOffset - ((getFontHeight(1024) + 1) >> 1)) {
                    leftHit = 1;
                }
                if ((pointerX > (screenWidth >> 1) + arrowOffset || pointerX > screenWidth - ((getFontHeight(1024) + 1) >> 1)) && pointerX <= (screenWidth >> 1) + arrowOffset + ((getFontHeight(1024) + 1) >> 1)) {
                    rightHit = 1;
                }
            }
        }
        if (pointerY > screenHeight - 53) {
            if (pointerX > (screenWidth >> 1) - (getFontHeight(1024) >> 1) && pointerX < (screenWidth >> 1) + (getFontHeight(1024) >> 1)) {
                // Splits the bottom 53 px bar at its midline; with screenHeight 320 the bar is
                // 267..320 and the split falls at 293.
                if (pointerY < (screenHeight + (screenHeight - 53)) >> 1) {
                    upHit = 1;
                }
                if (pointerY > (screenHeight + (screenHeight - 53)) >> 1) {
                    downHit = 1;
                }
            }
        }
        if (direction == 0 && leftHit != 0) {
            return true;
        }
        if (direction == 1 && rightHit != 0) {
            return true;
        }
        if (direction == 2 && upHit != 0) {
            return true;
        }
        if (direction == 3 && downHit != 0) {
            return true;
        }
        return false;
    }

    /**
     * Queries the row and header metrics for list pages.
     */
    private static void refreshMetrics()
    {
        {
            if (pageLayout == 0 || pageLayout == 5) {
                getFontHeight(1024);
                if (pageLayout == 5) {
                    getItemHeight();
                }
                getHeaderHeight();
            }
        }
    }


    /**
     * Draw the two scroll arrows.
     * prevScroll = the user can scroll up (more items above).
     * nextScroll = the user can scroll down (more items below).
     */
    private static void drawScrollArrows(boolean prevScroll, boolean nextScroll) {
        if (layoutBusy) {
            return;
        }

        int xp, yp1, yp2;   // xPos, yPos start, yPos end
        if (gameInProgress) {
            // Within this branch gameInProgress is already true, so only inGame selects the
            // preview-area placement.
            if (inGame || !gameInProgress) {
                // Place arrows around the preview area
                xp = textBoxX + textBoxWidth / 2;
                yp1 = textBoxY;
                yp2 = textBoxY + textBoxHeight;
            } else {
                xp = screenWidth >> 1;
                if (pageLayout == 2) {
                    yp1 = textBoxY;
                    yp2 = textBoxY + textBoxHeight;
                } else {
                    // Normal list: header at top, softkeys at bottom
                    yp1 = getHeaderHeight();
                    yp2 = screenHeight - max(getFontHeight(1024), 53);
                }
            }
        } else {
            xp = screenWidth >> 1;
            if (pageLayout == 2) {
                yp1 = textBoxY;
                yp2 = textBoxY + textBoxHeight;
            } else {
                yp1 = getHeaderHeight();
                yp2 = screenHeight - max(getFontHeight(1024), 53);
            }
        }
        if (prevScroll) {
            drawFrame(6 + (isOnPrevButton() ? 1 : 0), xp, yp1, 33, 1);
        }
        if (nextScroll) {
            drawFrame(6 + (isOnNextButton() ? 1 : 0), xp, yp2, 17, 3);
        }
    }

    /**
     * Draw the two soft-key labels at the bottom corners of the screen.
     * leftKey/rightKey = label indices for the left/right soft key.
     * A label that has a soft key frame is drawn as that frame instead.
     */
    private static void drawSoftKeys(int leftKey, int rightKey) {
        if (layoutBusy) {
            return;
        }
        // A label drawn as a frame is cleared so its text is not drawn on top of it.
        if (drawSoftKeyButton(true, leftKey)) {
            leftKey = -1;
        }
        if (drawSoftKeyButton(false, rightKey)) {
            rightKey = -1;
        }

        clipMode = 0;
        int leftHover = 0;
        int rightHover = 0;
        // Each soft key's hit zone is the outer quarter of the screen width inside the 53 px bar.
        if (pointerY > screenHeight - 53 && pointerY < screenHeight) {
            if (pointerX < screenWidth >> 2) {
                leftHover = 1;
            }
            if (pointerX > screenWidth - (screenWidth >> 2)) {
                rightHover = 1;
            }
        }

        // 0xAAAAAA grey normally; white while the pointer is over that soft key.
        graphics.setColor(11184810);
        if (leftHover != 0) {
            graphics.setColor(16777215);    // brighten while pressed
        }
        if (leftKey != -1) {
            // Draw left label bottom-left
            drawText(1024, labels[leftKey], screenWidth >> 6, screenHeight - 1, 36);
        }
        graphics.setColor(11184810);
        if (rightHover != 0) {
            graphics.setColor(16777215);
        }
        if (rightKey != -1) {
            // Draw right label bottom-right
            drawText(1024, labels[rightKey], screenWidth - (screenWidth >> 6), screenHeight - 1, 40);
        }
    }

    // ========================================================================
    // renderScreen() -- main per-frame draw dispatch
    // ========================================================================
    /**
     * Draws the current page content plus scroll arrows and soft keys.
     */
    private static void renderScreen() {
        // Reset the clip rectangle to the full screen
        setClipRect(0, 0, screenWidth, screenHeight);

        if (confirmShowing) {
            drawMenuBackground();
            int textY = textOriginY;
            graphics.setColor(16777215);    // white text
            paintTextLines(1024, textOriginX, textY, textScrollY >> 10);
            boolean hasUp = false;
            if (textTopRow > 0 || textScrollY > 0) {
                hasUp = true;
            }
            boolean hasDown = false;
            if (textTopRow < pageCount - 1) {
                hasDown = true;
            }
            drawScrollArrows(hasUp, hasDown);
            drawSoftKeys(1, 2);
            return;
        }

        if (inSplash) {
            updateFrame(frameDelta);
            paintFrame();
            drawSoftKeys(205, -1);
            return;
        }

        menuPagePainted = true;
        drawMenuBackground();

        int headerH = getHeaderHeight();
        // listScrollY carries 10 fractional bits, so >> 10 gives the pixel scroll.
        int rowY = headerH - (listScrollY >> 10);  // current row Y (scroll offset removed)
        int leftLabel = -1;   // default savedClipWidth softkey (none)
        int rightLabel;
        // The right soft key shows label 5 on any page above the root, otherwise 8 or 7 depending
        // on gameInProgress.
        if (pageDepth > 0) {
            rightLabel = 5;
        } else if (gameInProgress) {
            rightLabel = 8;
        } else {
            rightLabel = 7;
        }

        switch (pageLayout) {
            // ---- LIST MODE ----
            case 0: {
                int savedClipX = clipX, savedClipY = clipY,
                        savedClipWidth = clipWidth, savedClipHeight = clipHeight;  // save original clip

                // Clip rows to the header-to-softkeys region so list doesn't overlap UI
                setClipRect(0, getHeaderHeight(), screenWidth, screenHeight - max(getFontHeight(1024), 53) - getHeaderHeight() + 1);

                int sliderLabelWidth;
                // Render each visible item in the list
                for (int i = 0; i < pageItemCount; i++) {
                    int itemOffset = pageItems[i] << 2; // index into itemTable row
                    short type = itemTable[2596 + itemOffset];        // item type
                    short saveKey = itemTable[2596 + (itemOffset + 1)];  // saveData key
                    short state = itemTable[(2596 + (itemOffset + 2))];     // 1 = disabled
                    short labelIdx = itemTable[(2596 + (itemOffset + 3))];
                    // item text label index
                    String rowText = labels[labelIdx];
                    int rowColor = 16777215;  // default: white

                    // ---- On/off rows (type 4) ----
                    if (type == 4) {
                        String labelPrefix = new StringBuffer().append(rowText).append(" : ").toString();
                        // Only the value 1 selects labels[9]; any other value shows labels[10].
                        if (saveData[saveKey] == 1) {
                            rowText = new StringBuffer().append(labelPrefix).append(labels[9]).toString();
                        }
                        else {
                            rowText = new StringBuffer().append(labelPrefix).append(labels[10]).toString();
                        }
                    }

                    int x = screenWidth >> 1;   // centre X by default
                    // ---- Value rows with a slider (type 5) ----
                    if (type == 5) {
                        // Shift left portion to make room for the slider
                        rowText = new StringBuffer().append(rowText).append(" : ").toString();
                        int sliderWidth = 80;
                        sliderLabelWidth = measureText(1024, rowText);
                        // The label and the 80 px slider are centred together: at width 240 with a
                        // 60 px label, x starts at 50, the slider sits at 110 and the label is
                        // drawn centred at 80.
                        x = (screenWidth >> 1) - ((sliderLabelWidth + sliderWidth) >> 1);
                        x += sliderLabelWidth;   // position slider after label
                        // saveData key 0 shows the volume byte in saveData[1], the value
                        // adjustVolume steps; saveData[0] only holds the on/off flag.
                        if (saveKey == 0) {
                            drawValueIndicator(x, rowY, getFontHeight(1024), saveData[1]);
                        } // volume
                        else {
                            drawValueIndicator(x, rowY, getFontHeight(1024), saveData[saveKey]);
                        }
                        x -= sliderLabelWidth >> 1; // centre of the label
                    }

                    // ---- Colour by state ----
                    if (state == 1) {
                        rowColor = 5592405;   // grey-out disabled items
                    } else if (i == selectedRow) { // cursor row
                        rowColor = 16777215;  // white
                        if (type == 4)
                        {
                            leftLabel = 6;
                        } else if (type == 5)
                        {
                            if (saveKey == 0) {
                                leftLabel = 0;
                                if (saveData[1] != 0) {
                                    leftLabel = 1;
                                }
                                // Picks label 9 or 10 as the left soft key by whether the value is
                                // non-zero.
                                leftLabel += 9;
                            } else {
                                leftLabel = 0;
                                if (saveData[saveKey] != 0) {
                                    leftLabel = 1;
                                }
                                leftLabel += 9;
                            }
                        } else {
                            leftLabel = 4;
                        }
                    }

                    // Draw the label text
                    clipMode = 0;
                    graphics.setColor(rowColor);
                    drawText(1024, rowText, x, rowY, 17);

                    // ---- Cursor arrows on selected row ----
                    if ((type == 5 || type == 6) && i == selectedRow) {
                        int rowLabelWidth = measureText(1024, new StringBuffer().append(labels[itemTable[2596 + ((itemOffset >> 2 << 2) + 3)]]).append(type == 5 ? " : " : "").toString());
                        int controlWidth = 1;
                        if (type == 5) {
                            controlWidth = 80;
                        }
                        int arrowSpan = rowLabelWidth + controlWidth + 2 + (screenWidth >> 6);
                        int arrowRowY = rowY;
                        if (!layoutBusy) {
                            int arrowMidY = arrowRowY + (getFontHeight(1024) >> 1);
                            int arrowHalfH = getFontHeight(1024) >> 1;
                            int halfSpan = arrowSpan >> 1;
                            boolean arrowsClamped = false;
                            int leftArrowX = (screenWidth >> 1) - halfSpan;
                            int rightArrowX = (screenWidth >> 1) + halfSpan;
                            int arrowDepth = arrowHalfH;
                            // An even half-height is bumped by one, so the arrow depth is always
                            // odd.
                            if ((arrowHalfH & 1) == 0) {
                                arrowDepth++;
                            }
                            // Keep the arrows on screen
                            if (leftArrowX - arrowDepth < 0) {
                                leftArrowX = arrowDepth;
                                arrowsClamped = true;
                            }
                            if (rightArrowX + arrowDepth >= screenWidth) {
                                rightArrowX = screenWidth - arrowDepth;
                                arrowsClamped = true;
                            }
                            if (!arrowsClamped || blinkOn) {
                                isButtonPressed(0);
                                graphics.setColor(16777215);
                                fillTriangle(leftArrowX - 1, arrowMidY - arrowHalfH, leftArrowX - arrowDepth, arrowMidY, leftArrowX - 1, arrowMidY + arrowHalfH);
                                isButtonPressed(1);
                                graphics.setColor(16777215);
                                fillTriangle(rightArrowX + 1, arrowMidY - arrowHalfH, rightArrowX + arrowDepth, arrowMidY, rightArrowX + 1, arrowMidY + arrowHalfH);
                            }
                        }
                    }
                    rowY += getFontHeight(1024);
                }

                // Restore the original clip region
                setClipRect(savedClipX, savedClipY, savedClipWidth, savedClipHeight);

                boolean up = false;
                if (listScrollY > 0) {
                    up = true;    // scrolled down; can go up
                }
                boolean showUp = up;
                boolean down = false;
                // Scroll range is (pageItemCount - listVisibleRows) rows in fixed point: 10 items, 6 visible
                // and 20 px rows give 81920, so the down arrow shows while listScrollY < 81919.
                if (listScrollY < ((pageItemCount - listVisibleRows) * getRowHeight() << 10) - 1) {
                    down = true;    // more items below
                }
                boolean showDown = down;
                drawScrollArrows(showUp, showDown);
                drawSoftKeys(leftLabel, rightLabel);
                return;
            }

            // ---- TEXT / PARAGRAPH MODE ----
            case 1: {
                graphics.setColor(16777215);
                paintTextLines(1024, screenWidth >> 5, textBoxY, textScrollY >> 10);
                boolean up = false;
                if (textTopRow > 0 || textScrollY > 0) {
                    up = true;
                }
                boolean showUp = up;
                boolean down = false;
                if (textTopRow < pageCount - 1) {
                    down = true;
                }
                boolean showDown = down;
                drawScrollArrows(showUp, showDown);
                drawSoftKeys(-1, rightLabel);
                return;
            }

            // ---- ANIMATION MODE ----
            case 2: {
                int pageBefore = pageStack[pageDepth];
                updateFrame(frameDelta);
                // Handle keys only if the page did not change during the update
                int pageAfter = 0;
                if (menuInitDone) {
                    pageAfter = pageStack[pageDepth];
                }
                if (pageAfter == pageBefore) {
                    paintFrame();
                }
                break;
            }

            // ---- WIDGET LIST MODE ----
            case 5: {
                int savedClipX = clipX, savedClipY = clipY,
                        savedClipWidth = clipWidth, savedClipHeight = clipHeight;
                setClipRect(0, getHeaderHeight(), screenWidth, screenHeight - max(getFontHeight(1024), 53) - getHeaderHeight() + 1);
                for (int i = 0; i < pageItemCount; i++) {
                    int itemOffset = pageItems[i] << 2;
                    short type = itemTable[(2596 + itemOffset)];
                    short state = itemTable[(2596 + (itemOffset + 2))];
                    if (state != 1 && i == selectedRow) {
                        if (type != 4 && type != 5) {
                            leftLabel = 4;
                        } else {
                            leftLabel = 6;
                        }
                    }
                    // Draw the item as a widget
                    drawElement(1100, itemOffset >> 2, screenWidth >> 1, rowY, 0, 0);
                    rowY += getItemHeight();
                }
                setClipRect(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
                boolean up = false;
                if (listScrollY > 0) {
                    up = true;
                }
                boolean canScrollUp = up;
                boolean down = false;
                if (listScrollY < ((pageItemCount - listVisibleRows) * getRowHeight() << 10) - 1) {
                    down = true;
                }
                boolean showDown = down;
                drawScrollArrows(canScrollUp, showDown);
                drawSoftKeys(leftLabel, rightLabel);
            }
        }
    }

    /**
     * Draw the frame for a soft-key label in the bottom left ({@code leftSide} true)
     * or bottom right corner. Returns false when the label has no frame.
     */
    private static boolean drawSoftKeyButton(boolean leftSide, int labelIdx) {
        int frameOrX;
        int normalFrame;
        // A frame is drawn only when baseFramesLoaded is set and softKeyFrame finds one for this
        // label; otherwise the caller draws the text label.
        if (baseFramesLoaded && (frameOrX = softKeyFrame(labelIdx)) != -1) {
            normalFrame = frameOrX;
        } else {
            normalFrame = -1;
        }
        if (normalFrame == -1) {
            return false;
        }

        // The anchor differs for each side so the frame touches the correct corner
        int anchor = leftSide ? 36 : 40;

        if (softKeyFrames == null) {
            softKeyFrames = loadInts(0, 2620, 152, null);
        }

        frameOrX = softKeyFrame(labelIdx);
        // The highlight frame is the next frame index after the normal one and exists only when
        // tapPending is set.
        int highlightFrame = tapPending && frameOrX != -1 ? frameOrX + 1 : -1;

        // Detect if the pointer is over this softkey region
        boolean hovered = false;
        if (isKeyHeld(57)) {
            int w = screenWidth >> 2;
            // Always 53, the height of the soft-key bar.
            int h = screenHeight - (screenHeight - 53);
            int x = 0;
            // Masks pick the horizontal bits (HCENTER 1, LEFT 4, RIGHT 8) and the vertical bits
            // (VCENTER 2, TOP 16, BOTTOM 32) of a Graphics anchor: 36 gives x 0 and y at the
            // bottom, 40 gives x = screenWidth - w.
            if ((anchor & 0xd) != 4) {
                x = screenWidth - w;
            }
            int y = 0;
            if ((anchor & 0x32) != 16) {
                y = screenHeight - h;
            }
            if (pointerX >= x && pointerY >= y && pointerX < x + w && pointerY < y + h) {
                hovered = true;
            }
        }

        // Nudge the draw X in from the corner edge
        frameOrX = 1;
        if ((anchor & 0xd) == 8) {
            frameOrX = screenWidth - 1;
        }

        // Draw the softkey frame; switch to the highlight frame if hovered
        drawFrame(hovered && highlightFrame != -1 ? highlightFrame : normalFrame, frameOrX, screenHeight - 1, anchor, 0);

        return true;
    }

    // ========================================================================
    // Volume adjustment
    // ========================================================================
    /**
     * Adjust a volume setting. Only group 0 (sound volume, 0-64) is handled.
     * delta: 100 = toggle, positive = increase, negative = decrease.
     */
    private static void adjustVolume(int group, int delta) {
        if (group == 0) {
            byte prev = saveData[1];
            if (delta == 100) {
                // Toggle sound between 0 and 64
                if (saveData[1] > 0) {
                    saveData[1] = 0;
                } else {
                    saveData[1] = 64;
                }
            } else if (delta > 0) {
                // Steps of 8 give nine levels, 0 to 64; 64 + 8 = 72 still fits a byte and wraps to
                // 0.
                saveData[1] += 8;  // increase by one level
                if (saveData[1] > 64) {
                    saveData[1] = 0;  // wrap from max to off
                }
            } else if (delta < 0) {
                // 0 - 8 wraps to 64.
                saveData[1] -= 8;  // decrease by one level
                if (saveData[1] < 0) {
                    saveData[1] = 64;  // wrap from min to max
                }
            }
            // Sound is off at volume 0
            if (saveData[1] == 0) {
                saveData[0] = 0;
            } else {
                saveData[0] = 1;
                // Sounds are loaded again on every change that leaves the volume above 0.
                loadSounds();
            }
            // Sound switched on or off
            if (saveData[1] == 0 && prev != 0 || saveData[1] != 0 && prev == 0) {
                applySoundOption(1);
            }
            // The volume is applied on every call, including ones that leave it unchanged.
            setVolume(saveData[1]);
        }
    }

    /**
     * Moves the unit at {@code unitIdx} toward its computed position, limited
     * by its speed and its maximum step.
     */
    private static void settleCarousel(int unitIdx) {
        TouchWidget unit = entities[unitIdx];
        // mode stays true while computePosition is called here and is cleared before setTargetIndex, so
        // every position read in this method sees the same mode.
        unit.isPressed = true;
        int speed;
        if (unit.carouselData[6] != 0) {
            speed = unit.velocityY;
        }
        else {
            speed = unit.velocityX;
        }

        int prevPx = unit.carouselData[5] + 512;           // previous position
        // Positions carry 10 fractional bits; adding 512 before the shift rounds to the nearest
        // whole unit, so 10752 (10.5) becomes 11.
        int curCol = computePosition(unitIdx) + 512 >> 10;  // target (integer)
        int diff = computePosition(unitIdx) + 512 - prevPx;
        int si = diff >= 0 ? 1 : -1;
        // The 512 offset is applied against the direction of motion (si), so a unit moving
        // backwards gets the opposite correction.
        int boost = 512 - unit.carouselData[13];
        int travel = unit.carouselData[7] * speed >> 10;
        // Shift binds looser than subtraction, so the whole sum is shifted: with position 10240,
        // travel 2048, si 1 and framePalettes[13] 0, (10240 + 512 - (2048 - 512)) >> 10 gives 9.
        int nextPx = computePosition(unitIdx) + 512 - (travel - si * boost) >> 10;
        int phase = unit.carouselData[11];
        int diffCol;
        // A positive framePalettes[11] caps how far the result may lag the rounded target: with curCol
        // 10, nextPx 4 and a cap of 3 the result becomes 7.
        if (phase > 0)           // cap the distance from the target
        {
            if (curCol - nextPx < 0) {
                diffCol = -(curCol - nextPx);
            } else {
                diffCol = curCol - nextPx;
            }
            if (diffCol > phase) {
                if (nextPx - curCol < 0) {
                    nextPx = curCol - phase;
                } else {
                    nextPx = curCol + phase;
                }
            }
        }

        // The raw position without the 512 rounding term is stored; the next call adds 512 back
        // when it reads it as prevPx.
        unit.carouselData[5] = computePosition(unitIdx);
        unit.isPressed = false;
        setTargetIndex(unitIdx, nextPx);
    }

    /** Row height of button-style rows: the height of the button frame drawClippedPanel draws. */
    private static int getItemHeight() {
        return imageHeight(39);
    }

    /**
     * Y where the list or text area starts: below the logo on pages without a title text
     * (page parameter -1), otherwise below the title text.
     */
    private static int getHeaderHeight() {
        return getElementHeight(100, pageTitleText == -1 ? 0 : 1);
    }

    /** True while the pointer is on the previous (upper) scroll control of the bottom bar. */
    private static boolean isOnPrevButton() {
        return isButtonPressed(2);
    }

    /** True while the pointer is on the next (lower) scroll control of the bottom bar. */
    private static boolean isOnNextButton() {
        return isButtonPressed(3);
    }

    /**
     * Draws the 80 px slider of a value row with its left edge at x, centred on a row of height h:
     * grey track, white fill for value 0..64 and a white frame.
     */
    private static void drawValueIndicator(int x, int y, int h, int value) {
        int barY = y + (h >> 2);
        int barH = h >> 1;
        graphics.setColor(5592405);
        graphics.fillRect(x, barY, 80, barH);
        graphics.setColor(16777215);
        graphics.fillRect(x, barY, value * 80 >> 6, barH);
        graphics.drawRect(x, barY, 79, barH - 1);
    }

    /**
     * Applies a changed option byte. The sound switch (0, or 1 from adjustVolume) stops the
     * sounds when it turns off and reloads them at the stored volume when it turns on.
     */
    private static void applySoundOption(int option) {
        if (option == 0 || option == 1) {
            if (saveData[0] == 0) {
                pauseSounds();
            } else {
                setVolume(saveData[1]);
                loadSounds();
            }
        }
    }

    /** Asks the loop for a repaint; a pending full redraw also marks the whole screen dirty. */
    private static void markFrameDirty() {
        if (fullRedrawPending) {
            fullRedrawPending = false;
            dirty = true;
        }
        repaintPending = true;
    }

    /** Paints the full-screen menu background (sky, logo or page title) under the page. */
    private static void drawMenuBackground() {
        drawElement(1000, 1001, 0, 0, screenWidth, screenHeight);
    }

    /**
     * Returns the frame of the graphic soft key for a label, or -1. softKeyFrames holds (label,
     * frame) pairs; the highlight frame is the next frame.
     */
    private static int softKeyFrame(int label) {
        if (softKeyFrames == null) {
            softKeyFrames = loadInts(0, 2620, 152, null);
        }
        for (int i = 0; i + 1 < softKeyFrames.length; i += 2) {
            if (softKeyFrames[i] == label) {
                return softKeyFrames[i + 1];
            }
        }
        return -1;
    }

  private static void drawCarousel(int index)
  {
    int id = entities[index].id;
    int x = getViewX(index);
    int y = getViewY(index);
    int width = entities[index].width;
    int height = entities[index].height;
    // position is fixed point with 10 fractional bits
    int fraction = computePosition(index) & 0x3ff;
    int current = wrapOrClampIndex(index, computePosition(index) >> 10);
    boolean wraps = entities[index].carouselData[1] != 0;
    // With a negative position the mask yields the fraction above the floor, so current must be
    // the floor -1 rather than the clamped 0. At -256 the fraction is 768, and card 0 sits a
    // quarter spacing right of center.
    if (!wraps && computePosition(index) < 0)
    {
      current = -1;
    }
    if (getCurrentState() == 2144)
    {
      int spacing = levelCardWidth + 26;
      // Four cards, from current-1 to current+2, cover the screen while a scroll shifts them by up
      // to one spacing.
      for (int level = current - 1; level <= current + 2; level++)
      {
        // The fraction is scaled to pixels. With spacing 126 and fraction 512, every card moves 63
        // pixels left.
        int shift = (level - current) * spacing - (fraction * spacing >> 10);
        // Java's remainder keeps the sign, so negative levels are folded into 0..9; level -1
        // becomes 9.
        int slot = level % 10;
        if (slot < 0)
        {
          slot += 10;
        }
        // earnedBonusBits holds one bit per card, set by recordBonusTier when its bonus is earned.
        int bit = 1 << slot;
        boolean unlocked = (bit & earnedBonusBits) == bit;
        int centerX = (screenWidth >> 1) + shift;
        // Subtraction binds before the shifts, so this is a quarter of the spare height; 320 minus
        // 200 gives 30.
        int top = screenHeight - levelCardHeight >> 1 >> 1;
        int cardWidth = levelCardWidth;
        int cardLeft = centerX - (cardWidth >> 1);
        int cardHeight = levelCardHeight;
        drawNinePatch(21, cardLeft, top, cardWidth, cardHeight, true);
        int left = centerX - (levelCardWidth >> 1);
        int innerTop = top + levelCardMargin + (levelCardMargin + getFontHeight(1024));
        drawNinePatch(30, left + 13, innerTop, cardWidth - 26,
            cardHeight - ((levelCardMargin << 1) + 13 + getFontHeight(1024)), true);
        drawFrame((unlocked ? 869 : 879) + slot, centerX, innerTop + levelCardMargin, 17, 0);
        int titleY = innerTop - getFontHeight(1024);
        graphics.setColor(16434666);
        drawText(1024, labels[slot + 94], centerX, titleY, 17);
      }
      levelScroll = -(fraction * spacing >> 10);
      if (levelSelection == levelFocus)
      {
        int shift = (levelFocus - current) * spacing + levelScroll;
        int cursorTop = (screenHeight - levelCardHeight >> 1 >> 1) + getFontHeight(1024) + 76 + 2 * levelCardMargin + 13;
        shiftTextOrigin((screenWidth >> 1) - (levelCardWidth >> 1) + shift + 26, cursorTop);
        paintTextLines(textFontId, textOriginX, textOriginY, textScrollY >> 10);
      }
      if (canScroll)
      {
        boolean canGoBack = textTopRow > 0 || textScrollY > 0;
        boolean canGoForward = textTopRow < pageCount - 1;
        drawScrollArrows(canGoBack, canGoForward);
      }
      carouselScroll = -(fraction * spacing >> 10);
      return;
    }
    // Slot cards are drawn both on screen 2160 and while the target screen is 2160.
    if (getCurrentState() != 2160 && getPreviousState() != 2160)
    {
      if (getCurrentState() == 2096)
      {
        if (id == 0)
        {
          // The clip keeps buttons scrolled outside the unit's bounds from showing; it is reset to
          // the full screen afterwards.
          setClipRect(x, y, width, height);
          int spacing = getItemHeight() + (getItemHeight() >> 2);
          if (selectableLevels > 1)
          {
            for (int profile = current - 1; profile <= current + 1; profile++)
            {
              int shift = (profile - current) * spacing - (fraction * spacing >> 10);
              if (profile >= 0 && profile < selectableLevels)
              {
                String label = replacePlaceholder(labels[45], new StringBuffer().append(profile + 1).toString(), 1);
                int buttonWidth = measureText(1024, label) + 42;
                // The highlighted profile is the one nearest the rounded carousel position.
                boolean highlighted = profile == getCarouselIndex(0);
                drawClippedPanel(screenWidth >> 1, y + (height >> 1) + shift, buttonWidth, highlighted);
                graphics.setColor(16434666);
                int textY = y + (height >> 1) + shift - (getFontHeight(1024) >> 1);
                drawText(1024, label, screenWidth >> 1, textY, 17);
              }
            }
          } else
          if (!variantLocked)
          {
            String label;
            if (variantLocked)
            {
              label = labels[52];
            } else
            {
              label = labels[20];
            }
            int buttonWidth = measureText(1024, label) + 42;
            int buttonX = screenWidth >> 1;
            int buttonY = y + (height >> 1);
            boolean highlighted;
            if (id == -1)
            {
              highlighted = activeEntity == -1;
            } else
            {
              int target = indexOfId(id);
              if (target == -1)
              {
                highlighted = false;
              } else
              {
                highlighted = activeEntity == target;
              }
            }
            drawClippedPanel(buttonX, buttonY, buttonWidth, highlighted);
            graphics.setColor(16434666);
            drawText(1024, label, screenWidth >> 1, y + (height >> 1) - (getFontHeight(1024) >> 1), 17);
          }
          setClipRect(0, 0, screenWidth, screenHeight);
        }
        return;
      }
      drawMenuItems(id, current, fraction, 10, y);
      return;
    }
    if (!codePromptOpen)
    {
      int spacing = optionCardWidth + 26;
      for (int slot = current - 1; slot <= current + 1; slot++)
      {
        int shift = (slot - current) * spacing - (fraction * spacing >> 10);
        // Same sign fold as for levels, over four slots.
        int wrapped = slot % 4;
        if (wrapped < 0)
        {
          wrapped += 4;
        }
        int centerX = (screenWidth >> 1) + shift;
        int top = screenHeight - optionCardHeight >> 1 >> 1;
        int cardLeft = centerX - (optionCardWidth >> 1);
        int cardWidth = optionCardWidth;
        int cardHeight = optionCardHeight;
        boolean used = isOptionOn(wrapped);
        drawNinePatch(21, cardLeft, top, cardWidth, cardHeight, true);
        int left = centerX - (optionCardWidth >> 1);
        int innerTop = top + 13 + (13 + getFontHeight(1024));
        int innerHeight = cardHeight - (39 + getFontHeight(1024));
        // The first two slots, when unused, give up a button's height inside the card for the
        // button drawn below.
        if (wrapped < 2 && !used)
        {
          innerHeight -= getItemHeight();
        }
        drawNinePatch(30, left + 13, innerTop, optionCardWidth - 26, innerHeight - 13, true);
        int titleY = innerTop - getFontHeight(1024);
        graphics.setColor(16434666);
        int labelIndex = getOptionLabelIndex(wrapped, used);
        // A negative label index means the card has no title.
        if (labelIndex > -1)
        {
          drawText(1024, labels[labelIndex], centerX, titleY, 17);
        }
        if (wrapped < 2 && !used)
        {
          int buttonTop = innerTop + innerHeight;
          String label = labels[83];
          int labelWidth = measureText(1024, label);
          drawClippedPanel(centerX, buttonTop + (getItemHeight() >> 1), labelWidth + 21, true);
          drawText(1024, label, centerX, buttonTop + (getItemHeight() - getFontHeight(1024) >> 1), 17);
        }
      }
      carouselScroll = -(fraction * spacing >> 10);
      if (getCurrentState() != 2161 && optionSelection == optionFocus)
      {
        int shift = (optionFocus - current) * spacing + carouselScroll;
        int cursorTop = (screenHeight - optionCardHeight >> 1 >> 1) + getFontHeight(1024) + 39;
        shiftTextOrigin((screenWidth >> 1) - (optionCardWidth >> 1) + shift + 26, cursorTop);
        paintTextLines(textFontId, textOriginX, textOriginY, textScrollY >> 10);
      }
      // Arrows appear only once the carousel rests exactly on an item.
      if (carouselScroll == 0 && optionSettled)
      {
        boolean canGoBack = textTopRow > 0 || textScrollY > 0;
        boolean canGoForward = textTopRow < pageCount - 1;
        drawScrollArrows(canGoBack, canGoForward);
      }
      return;
    }
  }

  // Wraps the position for looping carousels, clamps it otherwise
  private static int wrapOrClampIndex(int index, int position)
  {
    boolean wraps = entities[index].carouselData[1] != 0;
    int count = entities[index].carouselData[0];
    if (!wraps)
    {
      int clamped = 0;
      if (position >= 0)
      {
        // Non-wrapping units stay within 0..count-1.
        if (position > count - 1)
          return count - 1;
        clamped = position;
      }
      return clamped;
    }
    if (position >= 0)
      return position % count;
    // Negative positions get enough multiples of count added to land in 0..count-1, relying on
    // division truncating toward zero. With count 10, -1 gives 9, -10 gives 0 and -11 gives 9. A
    // wrapping unit needs a nonzero count.
    return position - count * ((position + 1) / count - 1);
  }

  private static int getCarouselIndex(int id)
  {
    int index = indexOfId(id);
    // Adding 512, half an item, rounds to the nearest index instead of flooring; 2662, about 2.6,
    // becomes 3.
    return wrapOrClampIndex(index, computePosition(index) + 512 >> 10);
  }

  private static int getTargetIndex(int unitId)
  {
    int index = indexOfId(unitId);
    // Same rounding, applied to the target position instead of the animated one.
    return wrapOrClampIndex(index, entities[index].carouselData[2] + 512 >> 10);
  }

  private static void setCarouselScale(int id, int unused)
  {
    int index = indexOfId(id);
    if (index != -1)
    {
      // 1536 is 1.5 in fixed point, so a drag across the full screen width moves one and a half
      // items.
      entities[index].carouselData[7] = 1536;
      entities[index].carouselData[10] = 1536;
    }
  }

  private static int getTargetFloor(int index)
  {
    // Floor of the target rather than of the animated position, so repeated steps during an
    // animation accumulate.
    return entities[index].carouselData[2] >> 10;
  }

  // Current carousel position; follows the pointer while dragging, otherwise animates towards the target
  private static int computePosition(int index)
  {
    // carouselData slots used here are 2 target, 3 duration, 4 time the blend is measured from, 5
    // start position, 6 vertical flag, 9 overshoot and 10 drag scale. Positions carry 10
    // fractional bits.
    TouchWidget unit = entities[index];
    if (unit.isPressed && horizontalSwipe && unit.carouselData[12] == 0)
    {
      int distance;
      if (unit.carouselData[6] != 0)
      {
        // Distance is measured from where the drag started, so dragging towards smaller
        // coordinates raises the position.
        distance = unit.touchY - pointerY;
      } else
      {
        distance = unit.touchX - pointerX;
      }
      // One screen width of drag moves carouselData[10]/1024 items; at the default 1024 that is
      // exactly one item.
      int position = unit.carouselData[5] + unit.carouselData[10] * distance / screenWidth;
      if (entities[index].carouselData[1] == 0)
      {
        // Highest in-range position. With count 10 it is 9217, just past item 9 at 9216.
        int max = (entities[index].carouselData[0] << 10) - 1024 + 1;
        int overshoot = entities[index].carouselData[9];
        // Past either end the excess is passed through blendChannel between the end and the end
        // plus the overshoot, 512 or half an item by default.
        position = position >= 0 && position <= max ? position
            : position < 0 ? blendChannel(0, -overshoot, -position, 1024)
            : blendChannel(max, max + overshoot, position - max, 1024);
      }
      // Backdating by one duration makes the elapsed time equal the full duration. Together with
      // the new target, a blend after the drag ends continues from the dragged position.
      unit.carouselData[4] = gameTime - unit.carouselData[3];
      unit.carouselData[2] = position;
      return position;
    }
    return blendChannel(unit.carouselData[5], unit.carouselData[2], gameTime - unit.carouselData[4], unit.carouselData[3]);
  }

  private static void setTargetIndex(int index, int value)
  {
    if (entities[index].carouselData[1] == 0)
    {
      int clamped = 0;
      if (value >= 0)
      {
        clamped = value > entities[index].carouselData[0] - 1 ? entities[index].carouselData[0] - 1 : value;
      }
      value = clamped;
    }
    // The start must be read before the target is overwritten, since computePosition blends
    // towards the old target. A retarget during an animation then continues from the current
    // position.
    entities[index].carouselData[5] = computePosition(index);
    entities[index].carouselData[2] = value << 10;
    entities[index].carouselData[4] = gameTime;
  }

  private static void decrementIndex(int id)
  {
    int index = indexOfId(id);
    if (index != -1)
    {
      setTargetIndex(index, getTargetFloor(index) - 1);
    }
  }

  private static void incrementIndex(int id)
  {
    int index = indexOfId(id);
    if (index != -1)
    {
      setTargetIndex(index, getTargetFloor(index) + 1);
    }
  }

  private static void jumpToIndex(int id, int value)
  {
    int index = indexOfId(id);
    setTargetIndex(index, value);
    // Moving the start back one duration makes the new target count as already reached, so this
    // jumps without animating.
    entities[index].carouselData[4] -= entities[index].carouselData[3];
    dispatchWidgetEvent(index, 11, false);
  }

  private static void useShortAnimation(int id, int unused)
  {
    int index = indexOfId(id);
    // Replaces the default duration of 500 set in createCarousel.
    entities[index].carouselData[3] = 300;
  }

  private static void createCarousel(
      int id, int count, boolean wraps, boolean vertical, int ignoredTypeFlags, int ignoredAnchor, int x, int y, int width, int height)
  {
    TouchWidget unit = new TouchWidget();
    unit.type = 1;
    unit.id = id;
    unit.x = x;
    unit.y = y;
    unit.width = width;
    unit.height = height;
    unit.text = "";
    unit.tapFlags = 1;
    unit.typeFlags = 5;
    unit.dragsHorizontally = !vertical;
    unit.dragsVertically = vertical;
    // Defaults are position 0, duration 500, drag scale 1024 (one item per screen width) and
    // overshoot 512 (half an item).
    unit.carouselData = new int[14];
    unit.carouselData[0] = count;
    unit.carouselData[1] = wraps ? 1 : 0;
    unit.carouselData[2] = 0;
    unit.carouselData[5] = 0;
    unit.carouselData[8] = 0;
    unit.carouselData[3] = 500;
    unit.carouselData[4] = 0;
    unit.carouselData[6] = vertical ? 1 : 0;
    unit.carouselData[7] = 1024;
    unit.carouselData[10] = 1024;
    unit.carouselData[9] = 512;
    unit.carouselData[12] = 0;
    unit.carouselData[11] = 1;
    unit.carouselData[13] = 512;
    spawnSprite(unit, 20, false);
    unit.carouselData = null;
  }

  // Phase 2 runs phase 0 first and then phase 1
  private static void applyAction(int index, int action, int phase)
  {
    while (true)
    {
      if (index == -1)
        return;
      if (phase != 2)
        break;
      applyAction(index, action, 0);
      phase = 1;
    }
    switch (action)
    {
      case 0:
        // Only phase 0 acts; phase 1 does nothing for any action.
        if (phase == 0)
          dispatchWidgetEvent(index, 1, true);
        return;

      case 1:
        if (phase == 0)
          decrementIndex(entities[index].id);
        return;

      case 2:
        if (phase == 0)
          incrementIndex(entities[index].id);
        return;

      default:
        return;
    }
  }

  private static void selectIfActive(int index)
  {
    if (entities[index].active)
    {
      selectSprite(index);
    }
  }

  private static void setInteractive(boolean enabled)
  {
    if (spritesInteractive != enabled)
    {
      spritesInteractive = enabled;
      if (enabled && spriteCount > 0)
      {
        markFrameDirty();
        // When enabled with nothing selected, unit 0 gets the selection if it is alive.
        if (activeEntity == -1)
        {
          int first = indexOfId(0);
          if (first != -1)
          {
            selectIfActive(first);
          }
        }
      }
    }
  }

  private static int getScreenX(int unitId)
  {
    int value = getSpriteX(unitId);
    // Bits 24 to 27 are cleared before the id is used as an index.
    if (!entities[unitId & 0xf0ffffff].enabled)
      return value;
    // Scrolling units in the left half of the background shift left by navSpreadLeft and the rest
    // shift right by stageIndex, spreading them from the center.
    if (value < viewX + (viewWidth >> 1))
      return value - navSpreadLeft;
    return value + navSpreadRight;
  }

  private static int getScreenY(int unitId)
  {
    int value = getSpriteY(unitId);
    if (!entities[unitId & 0xf0ffffff].enabled)
      return value;
    if (value < viewY + (viewHeight >> 1))
      return value - navSpreadUp;
    return value + navSpreadDown;
  }

  // Returns -1 if the first candidate lies closer to the line of movement than the second, 1 if farther, 0 if equal
  private static int compareDistance(int pos, int size, int posA, int sizeA, int posB, int sizeB, int padding,
      int cross, int crossSize, int crossA, int crossSizeA, int crossB, int crossSizeB)
  {
    int deltaA = pos + (size >> 1) - (posA + (sizeA >> 1)) < 0 ? -(pos + (size >> 1) - (posA + (sizeA >> 1)))
        : pos + (size >> 1) - (posA + (sizeA >> 1));
    int deltaB = pos + (size >> 1) - (posB + (sizeB >> 1)) < 0 ? -(pos + (size >> 1) - (posB + (sizeB >> 1)))
        : pos + (size >> 1) - (posB + (sizeB >> 1));
    int crossDeltaA = cross + (crossSize >> 1) - (crossA + (crossSizeA >> 1)) < 0
        ? -(cross + (crossSize >> 1) - (crossA + (crossSizeA >> 1)))
        : cross + (crossSize >> 1) - (crossA + (crossSizeA >> 1));
    int crossDeltaB = cross + (crossSize >> 1) - (crossB + (crossSizeB >> 1)) < 0
        ? -(cross + (crossSize >> 1) - (crossB + (crossSizeB >> 1)))
        : cross + (crossSize >> 1) - (crossB + (crossSizeB >> 1));
    // Score is the distance along the move over the squared total distance, times 65536 to keep
    // integer precision. Delta 10 with no cross offset scores 6553, and with cross offset 10 it
    // scores 3276, so offset candidates rank lower. The higher score wins.
    int scoreA = (deltaA << 16) / (deltaA * deltaA + crossDeltaA * crossDeltaA);
    int scoreB = (deltaB << 16) / (deltaB * deltaB + crossDeltaB * crossDeltaB);
    if (scoreA == scoreB)
      return 0;
    if (scoreA > scoreB)
      return -1;
    return 1;
  }

  // Keeps the better of the candidate and the best one so far for moving the selection in direction (dx, dy)
  private static int pickNearest(int dx, int dy, int x, int y, int width, int height, int candX, int candY,
      int candWidth, int candHeight, int candidate, int best)
  {
    // A candidate counts only if it is alive and reaches past the current box's far edge in the
    // direction of movement; otherwise the best so far is kept.
    if (dx > 0 && candX + candWidth <= x + width || dx < 0 && candX >= x || dy > 0 && candY + candHeight <= y + height
        || dy < 0 && candY >= y || !entities[candidate & 0xf0ffffff].active)
      return best;
    if (best == -1)
      return candidate;
    int current = activeEntity;
    int currentX = getScreenX(current);
    int currentY = getScreenY(current);
    int currentWidth = entities[current & 0xf0ffffff].width;
    int currentHeight = entities[current & 0xf0ffffff].height;
    int candidateX = getScreenX(candidate);
    int candidateY = getScreenY(candidate);
    int candidateWidth = entities[candidate & 0xf0ffffff].width;
    int candidateHeight = entities[candidate & 0xf0ffffff].height;
    int bestX = getScreenX(best);
    int bestY = getScreenY(best);
    int bestWidth = entities[best & 0xf0ffffff].width;
    int bestHeight = entities[best & 0xf0ffffff].height;
    // Zeroing x and setting widths to 1 leaves only vertical distance to compare.
    if (verticalNavOnly)
    {
      currentX = 0;
      candidateX = 0;
      bestX = 0;
      currentWidth = 1;
      candidateWidth = 1;
      bestWidth = 1;
    }
    boolean closer;
    if (dy == 0)
    {
      closer = compareDistance(currentX, currentWidth, candidateX, candidateWidth, bestX, bestWidth, 0,
          currentY, currentHeight, candidateY, candidateHeight, bestY, bestHeight) == -1;
    } else
    if (dx == 0)
    {
      closer = compareDistance(currentY, currentHeight, candidateY, candidateHeight, bestY, bestHeight, 0,
          currentX, currentWidth, candidateX, candidateWidth, bestX, bestWidth) == -1;
    } else
    {
      // Diagonal moves never replace the first accepted candidate.
      closer = false;
    }
    if (closer)
      return candidate;
    return best;
  }

  private static void repeatHeldKey()
  {
    // Releasing the key clears the repeating key.
    if (!isKeyHeld(keyRepeatKey))
    {
      keyRepeatKey = 0;
      return;
    }
    // Key repeat. The first repeat fires once more than 400 units of gameTime have passed since
    // keyRepeatTime, and later ones every 100. The loop catches up on several intervals missed in one
    // frame, and ammo counts the repeats.
    for (int i = gameTime - keyRepeatTime; i > 400 && keyRepeatCount < 1 || i > 100 && keyRepeatCount >= 1; i = gameTime - keyRepeatTime)
    {
      navigateByKey(keyRepeatKey);
      if (keyRepeatCount < 1)
        keyRepeatTime += 400;
      else
        keyRepeatTime += 100;
      keyRepeatCount++;
    }

  }

    private static void navigateByKey(int key)
    {
        if(widgetsSuspended || spriteCount <= 0) return;
        keyNavActive = true;
        keyNavActive = false;
        if(!subMenuOpen) return;
        // Captured before any automatic selection below, so a press that first selects sprite 0
        // does not also act on or move that new selection.
        boolean hasSub = (activeEntity != -1);
        keyNavActive = true;
        if(spritesInteractive && activeEntity == -1)
        {
            selectSprite(0);
        }
        if(!spritesInteractive)
        {
            setInteractive(true);
            if(activeEntity == -1)
            {
                selectIfActive(0);
            }
        }
        boolean handled = false;
        if(hasSub)
        {
            // A selected sprite takes action 0 for this key. Kind 1 sprites take actions 1 and 2
            // on the two horizontal keys instead of moving the selection.
            if(matchesKey(key, 327703))
            {
                applyAction(activeEntity, 0, 0);
                handled = true;
            }
            else if(activeEntity != -1 && entities[activeEntity].type == 1)
            {
                if(matchesKey(key, 262152))
                {
                    applyAction(activeEntity, 1, 0);
                    handled = true;
                }
                else if(matchesKey(key, 262156))
                {
                    applyAction(activeEntity, 2, 0);
                    handled = true;
                }
            }
            if(!handled)
            {
                // decide direction
                int dxKey = 0;
                int dyKey = 0;
                // The horizontal keys only move the selection while horizontalNav is set.
                if(matchesKey(key, 262152) && horizontalNav)
                {
                    dxKey--;
                }
                if(matchesKey(key, 262156) && horizontalNav)
                {
                    dxKey++;
                }
                if(matchesKey(key, 262144))
                {
                    dyKey--;
                }
                if(matchesKey(key, 262148))
                {
                    dyKey++;
                }
                if(dxKey != 0 || dyKey != 0)
                {
                    final int dx = dxKey;
                    final int dy = dyKey;
                    int best = -1;
                    // get current position and dimensions
                    int selX;
                    int selY;
                    int selW;
                    int selH;
                    if(activeEntity != -1)
                    {
                        selX = getScreenX(activeEntity);
                        selY = getScreenY(activeEntity);
                        selW = entities[activeEntity].width;
                        selH = entities[activeEntity].height;
                    }
                    else
                    {
                        selX = pointerX;
                        selY = pointerY;
                        selW = selH = 1;
                    }
                    // Among static visible sprites inside the navigation extent but outside the
                    // clip rectangle, these track the largest distances from the extent edges.
                    // navSpreadLeft and stageIndex hold the left and right distances, and navSpreadUp and
                    // stageTimer the top and bottom ones.
                    navSpreadLeft = 0;
                    navSpreadRight = 0;
                    navSpreadDown = 0;
                    navSpreadUp = 0;
                    for (int i = 0; i < spriteCount; i++)
                    {
                        if(entities[i].screenFixed && entities[i].visible)
                        {
                            int x = getSpriteX(i);
                            int y = getSpriteY(i);
                            int w = entities[i].width;
                            boolean inY = (y + entities[i].height > navExtentTop) && (y < navExtentBottom);
                            boolean inX = (x + w > navExtentLeft) && (x < navExtentRight);
                            if(inY)
                            {
                                int d;
                                if((x < viewX) && (x > navExtentLeft))
                                {
                                    d = (x - navExtentLeft);
                                    if(d > navSpreadLeft)
                                    {
                                        navSpreadLeft = d;
                                    }
                                }
                                else if((x > viewX + viewWidth) && (x < navExtentRight))
                                {
                                    d = (navExtentRight - x);
                                    if(d > navSpreadRight)
                                    {
                                        navSpreadRight = d;
                                    }
                                }
                            }
                            if(inX)
                            {
                                int d;
                                if((y < viewY) && (y > navExtentTop))
                                {
                                    d = (y - navExtentTop);
                                    if(d > navSpreadUp)
                                    {
                                        navSpreadUp = d;
                                    }
                                }
                                else if((y > viewY + viewHeight) && (y < navExtentBottom))
                                {
                                    d = (navExtentBottom - y);
                                    if(d > navSpreadDown)
                                    {
                                        navSpreadDown = d;
                                    }
                                }
                            }
                        }
                    }
                    // iterate through all sprites and find the nearest one in the given direction
                    for (int i = 0; i < spriteCount; i++)
                    {
                        // Skips the current selection and inactive sprites.
                        if(i == activeEntity)
                        {
                            continue;
                        }
                        if(!entities[i].active)
                        {
                            continue;
                        }
                        int x = getScreenX(i);
                        int y = getScreenY(i);
                        int w = entities[i].width;
                        int h = entities[i].height;
                        // verticalNavOnly compares vertical positions only, treating both rectangles
                        // as one pixel wide at x 0.
                        if(verticalNavOnly)
                        {
                            best = pickNearest(0, dy, 0, selY, 1, selH, 0, y, 1, h, i, best);
                        }
                        else
                        {
                            best = pickNearest(dx, dy, selX, selY, selW, selH, x, y, w, h, i, best);
                        }
                        // With wrapping on, each sprite is also tried as a copy shifted by four
                        // times the navigation extent in the direction of travel, so moving past
                        // the last sprite can reach one on the far side. Moving down uses bit 25
                        // (shifted down), up uses bit 24, left bit 26 and right bit 27.
                        if(navWrap)
                        {
                            if(dy > 0)
                            {
                                y = getScreenY(i | (1 << 25));
                                best = pickNearest(dx, dy, selX, selY, selW, selH, x, y, w, h, i | (1 << 25), best);
                            }
                            if(dy < 0)
                            {
                                y = getScreenY(i | (1 << 24));
                                best = pickNearest(dx, dy, selX, selY, selW, selH, x, y, w, h, i | (1 << 24), best);
                            }
                            if(horizontalNav)
                            {
                                if(dx < 0)
                                {
                                    x = getScreenX(i | (1 << 26));
                                    best = pickNearest(dx, dy, selX, selY, selW, selH, x, y, w, h, i | (1 << 26), best);
                                }
                                if(dx > 0)
                                {
                                    x = getScreenX(i | (1 << 27));
                                    best = pickNearest(dx, dy, selX, selY, selW, selH, x, y, w, h, i | (1 << 27), best);
                                }
                            }
                        }
                    }
                    if(best != -1)
                    {
                        // Candidates may carry a wrap tag in bits 24 to 27, and the mask strips it
                        // so the plain sprite index is selected. For example, 5 | (1 << 25)
                        // becomes 5.
                        selectSprite(best & ~(0x0F << 24));
                    }
                }
            }
        }
        keyNavActive = false;
    }

    // eased interpolation from a to b as timer runs from 0 to duration
    private static int blendChannel(int a, int b, int timer, int duration)
    {
        // Timers outside 0..duration return the end values. duration must be positive, since timer
        // 0 with duration 0 reaches the division below.
        if(timer < 0)
        {
            return a;
        }
        if(timer > duration)
        {
            return b;
        }
        // Ease-out curve t = timer * (2 - timer / duration) in 1/256 fixed point, running from 0
        // to duration and moving fastest at the start. With duration 100 and timer 50, t is 75, so
        // blending 0 to 200 gives 150.
        int t = timer * (-(timer << 8) / duration + 512) >> 8;
        // Both products must fit in an int, so channel values times duration have to stay below
        // 2^31.
        int result = ((a * (duration - t)) + (b * t)) / duration;
        // Clamping keeps integer rounding from stepping outside the range between a and b.
        int min = Math.min(a, b);
        int max = Math.max(a, b);
        if(result < min)
        {
            result = min;
        }
        if(result > max)
        {
            result = max;
        }
        return result;
    }

    private static int getSelectedId()
    {
        if(activeEntity == -1)
        {
            return -1;
        }
        return entities[activeEntity].id;
    }

    private static int indexOfId(int id)
    {
        for (int i = 0; i < spriteCount; i++)
        {
            if(entities[i].id == id)
            {
                return i;
            }
        }
        return -1;
    }

    private static void hideSprite(int id)
    {
        // Integer.MAX_VALUE sorts after every other priority in reorderSprite.
        int priority = 0x7FFFFFFF;
        int i;
        if((i = indexOfId(id)) != -1)
        {
            entities[i].priority = priority;
            if(priority > entities[i].priority)
            {
                removeFromDrawOrder(i);
            }
        }
    }

    private static void reorderSprite(int i)
    {
        final int count = spriteCount;
        // Moves the entry at position i later, past every following entry whose priority is less
        // than or equal to its own. This keeps entityOrder in ascending priority, with the moved
        // sprite placed after its equals. It never moves an entry earlier, so the entries after i
        // must already be sorted. Priorities 5,1,3,5,7 with position 0 moved become 1,3,5,5,7,
        // with the moved sprite at position 3.
        int j = entityOrder[i];
        int k = i + 1;
        while (k < count && entities[j].priority >= entities[entityOrder[k]].priority)
        {
            k++;
        }
        for (int m = i; m < k - 1; m++)
        {
            entityOrder[m] = entityOrder[m + 1];
        }
        entityOrder[k - 1] = j;
    }

    /**
     * The argument is compared with entityOrder entries, which are sprite indices. The matching
     * entry stays in the array and is re-sorted by reorderSprite.
     */
    private static void removeFromDrawOrder(int id)
    {
        final int count = spriteCount;
        for (int i = 0; i < count; i++)
        {
            if(entityOrder[i] == id)
            {
                reorderSprite(i);
                return;
            }
        }
    }

    private static void spawnSprite(TouchWidget proto, int type, boolean isStatic)
    {
        // remember the unadjusted location
        proto.rawX = proto.x;
        proto.rawY = proto.y;
        proto.anchorBits = type;
        // proto itself is changed (anchorBits, x, y, rawX, rawY) before its fields are copied, so the
        // caller's object ends up at the adjusted position.
        int state = proto.anchorBits;
        int tf = proto.typeFlags;
        int dx = 0;
        int dy = 0;
        if((tf & 0x10) == 0)
        {
            // State bit 8 shifts by the full size and bit 1 by half. Bit 1 is tested later, so it
            // wins when both are set, and flag 0x08 reverses the direction. Under flag 0x10, bit 4
            // shifts by half one way and bit 8 by half the other.
            if((state & 8) != 0)
            {
                dx = 2;
            }
            if((state & 1) != 0)
            {
                dx = 1;
            }
            if((tf & 0x08) != 0)
            {
                dx = -dx;
            }
        }
        else
        {
            if((state & 4) != 0)
            {
                dx = 1;
            }
            if((state & 8) != 0)
            {
                dx = -1;
            }
        }
        if((tf & 0x20) == 0)
        {
            if((state & 0x20) != 0)
            {
                dy = 2;
            }
            if((state & 2) != 0)
            {
                dy = 1;
            }
            if((tf & 0x02) != 0)
            {
                dy = -dy;
            }
        }
        else
        {
            if((state & 0x10) != 0)
            {
                dy = 1;
            }
            if((state & 0x20) != 0)
            {
                dy = -1;
            }
        }
        // With width 40, dx 2 moves x left by 40, dx 1 moves it left by 20, and dx -1 moves it
        // right by 20.
        proto.x = proto.rawX - ((dx * proto.width) >> 1);
        proto.y = proto.rawY - ((dy * proto.height) >> 1);
        // sprites and entityOrder must have room for slot spriteCount, because no bounds check is
        // made.
        entities[spriteCount] = new TouchWidget();
        entities[spriteCount].eventTimes = new int[12];
        for (int j = 0; j < 12; j++)
        {
            // Integer.MIN_VALUE marks an event that has never happened. The 12 slots are indexed
            // by event - 1.
            entities[spriteCount].eventTimes[j] = -0x7FFFFFFF - 1;
        }
        TouchWidget newSprite = entities[spriteCount];
        newSprite.type = proto.type;
        newSprite.id = proto.id;
        newSprite.index = proto.index;
        newSprite.typeFlags = proto.typeFlags;
        newSprite.anchorBits = proto.anchorBits;
        newSprite.x = proto.x;
        newSprite.y = proto.y;
        newSprite.width = proto.width;
        newSprite.height = proto.height;
        newSprite.text = proto.text;
        newSprite.tapFlags = proto.tapFlags;
        newSprite.dragsHorizontally = proto.dragsHorizontally;
        newSprite.dragsVertically = proto.dragsVertically;
        if(proto.carouselData != null)
        {
            // The tile table is copied element by element, so later changes to the prototype's
            // table do not reach the sprite. text is shared by reference.
            newSprite.carouselData = new int[proto.carouselData.length];
            for (int j = 0; j < proto.carouselData.length; j++)
            {
                newSprite.carouselData[j] = proto.carouselData[j];
            }
        }
        else
        {
            newSprite.carouselData = null;
        }
        entities[spriteCount].index = spriteCount;
        entities[spriteCount].lastEvent = -1;
        entities[spriteCount].active = true;
        entities[spriteCount].visible = true;
        entities[spriteCount].enabled = true;
        entities[spriteCount].priority = 0;
        entities[spriteCount].isPressed = false;

        // push sprite to draw queue
        for (int j = spriteCount - 1; j >= 0; j--)
        {
            entityOrder[j + 1] = entityOrder[j];
        }
        entityOrder[0] = spriteCount;
        entities[spriteCount].screenFixed = isStatic;
        // Only non-static sprites widen the navigation extent, which also sets the wrap distance
        // in getSpriteX and getSpriteY.
        if(!isStatic)
        {
            // compute actual bounds
            int y, h, w, x;
            x = getSpriteX(spriteCount);
            y = getSpriteY(spriteCount);
            w = x + proto.width;
            h = y + proto.height;
            // compute the sprite extent for keyboard navigation
            if(x < navExtentLeft)
            {
                navExtentLeft = x;
            }
            if(y < navExtentTop)
            {
                navExtentTop = y;
            }
            if(w > navExtentRight)
            {
                navExtentRight = w;
            }
            if(h > navExtentBottom)
            {
                navExtentBottom = h;
            }
        }
        // Must be incremented before dispatchWidgetEvent and reorderSprite(0), which both need the new
        // sprite counted.
        spriteCount++;
        dispatchWidgetEvent(spriteCount - 1, 6, false);
        reorderSprite(0);
    }

    private static void clearSprites()
    {
        for (int j = 0; j < spriteCount; j++)
        {
            TouchWidget element;
            if((element = entities[j]).carouselData != null)
            {
                element.carouselData = null;
            }
            element.text = null;
            element.eventTimes = null;
            entities[j] = null;
        }
        spriteCount = 0;
        activeEntity = -1;
        hoverSprite = -1;
        keyNavDisabled = false;
        suspendedScrollFlags = 0;
        deselectAllowed = true;
        if(widgetsSuspended)
        {
            for (int j = 0; j < spriteCount; j++)
            {
                dispatchWidgetEvent(j, 6, false);
            }
        }
        widgetsSuspended = false;
        subMenuOpen = false;
        animStep = 0;
        horizontalNav = true;
        verticalNavOnly = false;
        scrollMargin = 0;
        scrollDuration = 400;
        navWrap = false;
        pointerDown = false;
        viewScrollEnabled = false;
        viewX = 0;
        viewY = 0;
        // Resets the clip rectangle used by findSpriteAt (viewX, viewY, width viewWidth,
        // height viewHeight) to the whole screen.
        viewWidth = screenWidth;
        viewHeight = screenHeight;
        scrollFromY = 0;
        scrollFromX = 0;
        scrollOffsetY = 0;
        scrollOffsetX = 0;
        scrollStartTime = 0;
        panning = false;
        pointerBlocked = false;
        keyRepeatKey = 0;
        keyNavActive = false;
        horizontalNav = true;
        horizontalSwipe = false;
        // Starting at the opposite extremes lets the first non-static spawn set all four bounds.
        navExtentLeft = Integer.MAX_VALUE;
        navExtentTop = Integer.MAX_VALUE;
        navExtentRight = Integer.MIN_VALUE;
        navExtentBottom = Integer.MIN_VALUE;
    }

    private static void addSpriteAt(int id, String text, int typeFlags, int anchor, int x, int y, int width, int height)
    {

        // prepare sprite prototype
        TouchWidget proto;
        (proto = new TouchWidget()).type = 0;
        proto.id = id;
        proto.x = x;
        proto.y = y;
        proto.width = width;
        proto.height = height;
        proto.text = null;
        proto.tapFlags = 1;
        // Flags 5 set bits 0x04 and 0x01, so x and y are absolute positions. anchor becomes the
        // state that selects the anchor shift in spawnSprite.
        proto.typeFlags = 5;
        proto.carouselData = null;
        proto.dragsHorizontally = false;
        proto.dragsVertically = false;
        spawnSprite(proto, anchor, false);
    }

    /**
     * Returns the current pointer x-position.
     * @return the pointer x-position
     */
    private static int getCursorX()
    {
        return pointerX;
    }

    /**
     * Returns the current pointer y-position.
     * @return the pointer y-position
     */
    private static int getCursorY()
    {
        return pointerY;
    }

    // bits 26 and 27 of the index shift the result one wrap to the left or right
    private static int getSpriteX(int index)
    {
        // The wrap distance is four times the horizontal navigation extent. With navExtentLeft 10 and
        // navExtentRight 110, rx is 100 and a bit 26 or 27 tag shifts the result 400 left or right.
        // Bit 27 is tested last, so it wins when both are set.
        final int rx = navExtentRight - navExtentLeft;
        int ax = 0;
        if((index & (1 << 26)) != 0)
        {
            ax = -(rx << 2);
        }
        if((index & (1 << 27)) != 0)
        {
            ax = rx << 2;
        }
        // Tag bits are stripped only after the shift is chosen, because a tagged value cannot be
        // used as an array index.
        index &= ~(0x0F << 24);
        final int width = entities[index].width;
        // Flag 0x04 measures x from the left edge, and 0x10 centres the sprite at mid-screen plus
        // x. Otherwise x is measured back from the right edge. With screenWidth 240, x 20 and
        // width 40, centring gives 120 and the right-edge case gives 220.
        if((entities[index].typeFlags & 0x04) != 0)
        {
            return entities[index].x + ax;
        }
        else if((entities[index].typeFlags & 0x10) != 0)
        {
            return (screenWidth >> 1) + entities[index].x - (width >> 1) + ax;
        }
        else
        {
            return screenWidth - entities[index].x + ax;
        }
    }

    // bits 24 and 25 of the index shift the result one wrap up or down
    private static int getSpriteY(int index)
    {
        // Same wrap scheme vertically: four times the extent height, with bit 25 winning over bit
        // 24.
        final int ry = navExtentBottom - navExtentTop;
        int ay = 0;
        if((index & (1 << 24)) != 0)
        {
            ay = -(ry << 2);
        }
        if((index & (1 << 25)) != 0)
        {
            ay = +(ry << 2);
        }
        index &= ~(0x0F << 24);
        final int height = entities[index].height;
        // Same scheme vertically: flag 0x01 measures from the top, 0x20 centres, and otherwise y
        // is measured from the bottom edge.
        if((entities[index].typeFlags & 0x01) != 0)
        {
            return entities[index].y + ay;
        }
        else if((entities[index].typeFlags & 0x20) != 0)
        {
            return (screenHeight >> 1) + entities[index].y - (height >> 1) + ay;
        }
        else
        {
            return screenHeight - entities[index].y + ay;
        }
    }

    private static int getViewX(int index)
    {
        index &= ~(0x0F << 24);
        // Tag bits are stripped first. Non-static sprites are offset by currentScrollX, while
        // static ones keep their screen position.
        if(!entities[index].screenFixed)
        {
            return getSpriteX(index) + currentScrollX();
        }
        else
        {
            return getSpriteX(index);
        }
    }

    private static int getViewY(int index)
    {
        index &= ~(0x0F << 24);
        if(!entities[index].screenFixed)
        {
            return getSpriteY(index) + currentScrollY();
        }
        else
        {
            return getSpriteY(index);
        }
    }

    private static int findSpriteAt(int x, int y)
    {
        // Walks entityOrder from the end, where the last drawn sprite sits, so the topmost hit wins.
        for (int i = spriteCount - 1; i >= 0; i--)
        {
            final int index = entityOrder[i];
            final int w = entities[index].width;
            final int h = entities[index].height;
            if(entities[index].active && x >= getViewX(index) && y >= getViewY(index) && x < (getViewX(index) + w) && y < (getViewY(index) + h))
            {
                // A non-static sprite only counts when the point is also inside the clip
                // rectangle, while static sprites count anywhere. The method returns -1 when
                // nothing is hit.
                if((x >= viewX && x < viewX + viewWidth && y >= viewY && y < viewY + viewHeight && !entities[index].screenFixed) || entities[index].screenFixed)
                {
                    return index;
                }
            }
        }
        return -1;
    }

    private static void selectById(int id)
    {
        int index;
        if(id == -1)
        {
            selectSprite(-1);
        }
        if((index = indexOfId(id)) != -1)
        {
            selectSprite(index);
        }
    }

    private static void selectSprite(int index)
    {
        // Deselecting is refused while deselectAllowed is false, and inactive sprites cannot be
        // selected.
        if(index == -1 && !deselectAllowed)
        {
            return;
        }
        if(index != -1)
        {
            if(!entities[index].active)
            {
                return;
            }
        }
        if(activeEntity != index)
        {
            int i = activeEntity;
            // activeEntity changes before the events go out, so handlers of event 5 (old sprite)
            // and event 4 (new sprite) already see the new selection. An index of -1 is ignored by
            // dispatchWidgetEvent.
            activeEntity = index;
            dispatchWidgetEvent(i, 5, false);
            i = activeEntity;
            dispatchWidgetEvent(i, 4, false);
        }
        if(index != -1)
        {
            removeFromDrawOrder(index);
        }
    }

    private static void startDrag()
    {
        int i;
        // A second press while one is active is ignored. With pointerBlocked set, the press is
        // marked but not hit-tested.
        if(pointerDown)
        {
            return;
        }
        pointerDown = true;
        if(pointerBlocked)
        {
            return;
        }
        setInteractive(false);
        lastPointerX = pointerX;
        lastPointerY = pointerY;
        // The press position is stored in both lastPointerX/lastPointerY and dragStartX/dragStartY. A
        // miss passes -1 to selectSprite, which deselects when allowed. A hit on an inactive
        // sprite leaves the selection unchanged.
        if((i = findSpriteAt(dragStartX = pointerX, dragStartY = pointerY)) != -1)
        {
            if(!entities[i].active)
            {
                return;
            }
        }
        selectSprite(i);
        pressedSprite = activeEntity;
        dragSprite = -1;
        dispatchWidgetEvent(i, 2, false);
    }

    private static void sendEvent(int index, int event)
    {
        dispatchWidgetEvent(index, event, false);
    }

    private static void dispatchWidgetEvent(int index, int event, boolean allowSelect)
    {
        // Events are dropped in widgetsSuspended and for negative indices. An inactive sprite only receives
        // event 7.
        if(widgetsSuspended == false)
        {
            if(index >= 0)
            {
                if(!entities[index].active)
                {
                    if(event != 7)
                    {
                        return;
                    }
                }
                spriteEventSent = true;
                if(event == 1)
                {
                    spriteActivated = true;
                }
                entities[index].lastEvent = event;
                entities[index].lastEventTime = gameTime;
                // event must be in 1..12 to fit the eventTimes array.
                entities[index].eventTimes[event - 1] = gameTime;
                switch(event)
                {
                    case 1:
                        // press on a sprite that reacts to touch
                        if((entities[index].tapFlags & 1) != 0)
                        {
                            int id = index = entities[index].id;
                            for (index = 0; index < spriteCount && !(entities[index].id == id); index++)
                            {
                            }
                            if(index >= -1 && !entities[index].active)
                            {
                                return;
                            }
                            if(id == 268435456)
                            {
                                clearSprites();
                                activateMenuItem(11, 1);
                            }
                            else if(id == 268435457)
                            {
                                clearSprites();
                                activateMenuItem(12, 1);
                            }
                            else if(id == 268435458)
                            {
                                clearSprites();
                                activateMenuItem(10, 1);
                            }
                            if(entities[index].type == 1)
                            {
                                settleCarousel(index);
                            }
                            if(getCurrentState() == 2144)
                            {
                                if(id == 1)
                                {
                                    decrementIndex(0);
                                    canScroll = false;
                                    return;
                                }
                                if(id == 2)
                                {
                                    incrementIndex(0);
                                    canScroll = false;
                                    return;
                                }
                                if(id == 0)
                                {
                                    hideCardText(id);
                                }
                                break;
                            }
                            if(getCurrentState() != 2160 && getCurrentState() != 2161)
                            {
                                if(getCurrentState() == 2096)
                                {
                                    if(id == 1)
                                    {
                                        handleInput(2096, -1, 0);
                                    }
                                    else if(id == 2)
                                    {
                                        handleInput(2096, 1, 0);
                                    }
                                    if(id == 3)
                                    {
                                        decrementIndex(0);
                                    }
                                    else if(id == 4)
                                    {
                                        incrementIndex(0);
                                    }
                                    else if(id == 0)
                                    {
                                        startGame();
                                    }
                                    selectById(-1);
                                    break;
                                }
                                handleAction(id);
                                return;
                            }
                            if(getCurrentState() == 2161)
                            {
                                playSound(5, 1, 1);
                                returnToPreviousScreen();
                                return;
                            }
                            if(id == 1)
                            {
                                decrementIndex(0);
                                return;
                            }
                            if(id == 2)
                            {
                                incrementIndex(0);
                                return;
                            }
                            if(id == 0 && (optionFocus > 1 || !isOptionOn(optionFocus)) && !codePromptOpen)
                            {
                                int dx = pointerX - touchStartX;
                                int dy = pointerY - touchStartY;
                                // only a press that barely moved since going down counts
                                if(absValue(dx) < 50 * screenWidth >> 10 && absValue(dy) < 50 * screenWidth >> 10)
                                {
                                    if(optionFocus > 1)
                                        switchOption(optionFocus);
                                    else
                                        promptOptionCode(optionFocus);
                                }
                            }
                        }
                        break;
                    case 2:
                        // check for pointer movement area
                        int pressedId = entities[index].id;
                        if(getCurrentState() == 2096)
                        {
                            if(pressedId == 0)
                            {
                                carouselPressed = true;
                            }
                            else
                            {
                                moveCamera(2096, false, pointerX, pointerY);
                            }
                        }
                        if(getCurrentState() == 2160)
                        {
                            // In state 2160 the press position is saved for the movement check in
                            // event 1.
                            touchStartX = pointerX;
                            touchStartY = pointerY;
                        }
                        break;
                    case 3:
                        if(getCurrentState() == 2096)
                        {
                            carouselPressed = false;
                        }
                        break;
                    case 6:
                        break;
                    case 10:
                        // Event 10 marks the sprite's item as selected, and event 9 unmarks it.
                        setWidgetPressed(entities[index].id, true);
                        break;
                    case 9:
                        setWidgetPressed(entities[index].id, false);
                        int deselectedId = entities[index].id;
                        if(getCurrentState() == 2144)
                        {
                            hideCardText(deselectedId);
                        }
                        if(getCurrentState() == 2096)
                        {
                            carouselPressed = false;
                            if(deselectedId == 0)
                            {
                                selectById(-1);
                            }
                        }
                        break;
                }
            }
        }
    }

    // After a tap on the 2144 level carousel or the end of its drag the carousel settles on a card,
    // so the card text is hidden until updateHelpCards lays it out again for that card.
    private static void hideCardText(int id)
    {
        int index = indexOfId(id);
        if(index == -1 || entities[index].type != 1)
        {
            return;
        }
        levelSelection = -1;
        canScroll = false;
    }

    private static void setWidgetPressed(int id, boolean pressed) {
        int index;
        if ((index = indexOfId(id)) != -1) {
            entities[index].isPressed = pressed;
            if (pressed) {
                entities[index].touchX = pointerX;
                entities[index].touchY = pointerY;
            }
            if (entities[index].type == 1) {
                TouchWidget widget = entities[index];
                if (pressed) {
                    if (!horizontalSwipe) {
                        widget.carouselData[12] = 1;
                    }
                    // the value is read while the widget is not marked as pressed
                    widget.isPressed = false;
                    widget.carouselData[5] = computePosition(index);
                    widget.isPressed = true;
                    return;
                }
                if (suspendedScrollFlags != 0) {
                    setFocus(suspendedScrollFlags, true);
                    suspendedScrollFlags = 0;
                }
                // A press made without prior movement sets carouselData[12], and the release then skips
                // settleCarousel. Only presses that leave carouselData[12] at 0 activate.
                boolean tapped = widget.carouselData[12] != 0;
                widget.carouselData[12] = 0;
                if (!tapped) {
                    settleCarousel(index);
                }
            }
        }
    }

    private static void handlePointerRelease() {
        if (!pointerDown) {
            return;
        }
        // pointerDown is cleared before the pointerBlocked check, so a blocked release still ends
        // the press.
        pointerDown = false;
        if (pointerBlocked) {
            return;
        }
        if (panning) {
            panning = false;
        }
        int target = findSpriteAt(pointerX, pointerY);
        if (dragSprite == -1) {
            // Releasing away from the pressed widget sends event 3 to every widget with status 2
            // and clears the pressed widget. Releasing on it sends event 1 instead.
            if (activeEntity != target) {
                if (activeEntity != -1 && entities[activeEntity].lastEvent == 2) {
                    dispatchWidgetEvent(activeEntity, 3, false);
                }
                for (int i = 0; i < spriteCount; i++) {
                    if (entities[i].lastEvent == 2) {
                        dispatchWidgetEvent(i, 3, false);
                    }
                }
                selectSprite(-1);
            } else {
                dispatchWidgetEvent(target, 1, false);
            }
        } else {
            cancelDrag();
        }
        hoverSprite = -1;
        horizontalSwipe = false;
    }

    private static void cancelDrag() {
        if (dragSprite != -1) {
            // Event 9 goes to the widget being dragged, which got event 10 when the drag began.
            dispatchWidgetEvent(dragSprite, 9, false);
            dragSprite = -1;
        }
        horizontalSwipe = false;
    }

    private static void handlePointerMove() {
        // pointerDown is kept in step with isKeyHeld(57). When they disagree, a release or press
        // is handled first, before the move.
        if (pointerDown && !isKeyHeld(57)) {
            handlePointerRelease();
        }
        if (!pointerDown && isKeyHeld(57)) {
            startDrag();
        }
        if (pointerBlocked) {
            return;
        }
        int px = pointerX;
        int py = pointerY;
        int prevX = lastPointerX;
        int prevY = lastPointerY;
        int target = findSpriteAt(px, py);
        int prevHover = hoverSprite;
        int dx = px - dragStartX;
        int dy = py - dragStartY;
        // Only horizontal movement past 10 pixels marks horizontalSwipe. Vertical movement alone does
        // not.
        if (pointerDown && (dx < -10 || dx > 10)) {
            horizontalSwipe = true;
        }
        if (pointerDown && dragSprite == -1) {
            boolean movedX = dx < -10 || dx > 10;
            boolean movedY = dy < -10 || dy > 10;
            if (movedX || movedY) {
                if (target != -1 && (movedX && entities[target].dragsHorizontally || movedY && entities[target].dragsVertically) && !panning) {
                    // A drag starts only on the widget that received the press, not on one the
                    // pointer has since moved onto.
                    if (target == activeEntity) {
                        dragSprite = target;
                        dispatchWidgetEvent(target, 10, false);
                    }
                } else if (viewScrollEnabled) {
                    // scroll only when the content does not fit in the view
                    boolean overflow = navExtentTop + scrollOffsetY < viewY || navExtentBottom + scrollOffsetY >= viewY + viewHeight
                            || navExtentLeft + scrollOffsetX < viewX || navExtentRight + scrollOffsetX >= viewX + viewWidth;
                    if (overflow && !panning) {
                        panning = true;
                        panPointerX = pointerX;
                        panPointerY = pointerY;
                        selectById(-1);
                    }
                }
            }
        }
        if (activeEntity != -1) {
            TouchWidget widget = entities[activeEntity];
            int velocityX = 0;
            if (frameDelta != 0) {
                // Pixels per second from the movement since the last move and the frame time in
                // milliseconds: 5 px over 50 ms gives 100. It is left at 0 when frameDelta is 0 to
                // avoid dividing by zero.
                velocityX = 1000 * (px - prevX) / frameDelta;
            }
            widget.velocityX = velocityX;
            TouchWidget pressed = entities[activeEntity];
            int velocityY = 0;
            if (frameDelta != 0) {
                velocityY = 1000 * (py - prevY) / frameDelta;
            }
            pressed.velocityY = velocityY;
        }
        // Hover changes are tracked only while neither scrolling nor dragging.
        if (!panning && dragSprite == -1 && target != prevHover && pressedSprite != -1) {
            if (pointerDown) {
                selectSprite(target);
                if (activeEntity != -1 && entities[activeEntity].lastEvent != 3) {
                    dispatchWidgetEvent(activeEntity, 3, false);
                }
                if (findSpriteAt(pointerX, pointerY) == target) {
                    dispatchWidgetEvent(target, 2, false);
                }
            } else if (prevHover == activeEntity && pointerDown) {
                dispatchWidgetEvent(prevHover, 3, false);
            }
        }
        lastPointerX = px;
        lastPointerY = py;
        hoverSprite = target;
    }

    private static void drawWidgets() {
        // This is set even while drawing is suspended, so the frame counts as drawn either way.
        widgetsDrawn = true;
        if (widgetsSuspended) {
            return;
        }
        int savedClipX = clipX;
        int savedClipY = clipY;
        int savedClipWidth = clipWidth;
        int savedClipHeight = clipHeight;
        // 0: clip untouched, 1: clipped to the view, 2: whole screen
        int clipMode = 0;
        for (int i = 0; i < spriteCount; i++) {
            int index = entityOrder[i];
            int kind = entities[index].id;
            int x = getViewX(index);
            int y = getViewY(index);
            int width = entities[index].width;
            int height = entities[index].height;
            if (entities[index].visible) {
                if (!entities[index].screenFixed) {
                    // The clip is changed only when a widget needs a different mode from the
                    // previous one, and it is restored at the end only if it was changed.
                    if (clipMode != 1) {
                        clipMode = 1;
                        setClipRect(viewX, viewY, viewWidth, viewHeight);
                    }
                } else if (clipMode != 2) {
                    clipMode = 2;
                    setClipRect(0, 0, screenWidth, screenHeight);
                }
                switch (entities[index].type) {
                    case 0:
                        {
                            int age = gameTime - entities[index].lastEventTime;
                            // Arrows show as lit only within 200 ms of the pressed widget's
                            // lastEventTime.
                            boolean lit = activeEntity == index && age < 200;
                            if (getCurrentState() == 2144) {
                                if (kind == 1) {
                                    drawArrowFrame(lit && !highlightDisabled, x + (width >> 2), y + (height >> 1), 6, 0);
                                    break;
                                }
                                if (kind == 2) {
                                    drawArrowFrame(lit && !highlightDisabled, x + width - (width >> 2), y + (height >> 1), 10, 2);
                                }
                                break;
                            }
                            if (getCurrentState() != 2160 && getPreviousState() != 2160) {
                                if (getCurrentState() == 2096) {
                                    if (kind == 1) {
                                        drawArrowFrame(lit, x + width / 2, y + height / 2, 3, 0);
                                    } else if (kind == 2) {
                                        drawArrowFrame(lit, x + width / 2, y + height / 2, 3, 2);
                                    }
                                    if (selectableLevels > 1) {
                                        if (kind == 3 && getCarouselIndex(0) > 0) {
                                            drawArrowFrame(lit, x + width / 2, y + height, 33, 1);
                                            break;
                                        }
                                        if (kind == 4 && getCarouselIndex(0) < selectableLevels - 1) {
                                            drawArrowFrame(lit, x + width / 2, y, 17, 3);
                                        }
                                    }
                                    break;
                                }
                                if (kind != 10 && kind != 12) {
                                    if (kind != 11 && kind != 13) {
                                        break;
                                    }
                                    drawArrowFrame(lit, x + width / 2, y + height / 2, 3, 2);
                                    break;
                                }
                                drawArrowFrame(lit, x + width / 2, y + height / 2, 3, 0);
                                break;
                            }
                            if (!codePromptOpen && getCurrentState() != 2161) {
                                if (kind == 1) {
                                    drawArrowFrame(lit, x + width / 2, y + height / 2, 3, 0);
                                } else if (kind == 2) {
                                    drawArrowFrame(lit, x + width / 2, y + height / 2, 3, 2);
                                }
                            }
                            if (kind == 3) {
                                drawPageIndicator();
                            }
                            break;
                        }
                    case 1:
                        drawCarousel(index);
                        break;
                    default:
                        break;
                }
            }
        }
        if (clipMode != 0) {
            setClipRect(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
        }
    }

    private static int currentScrollX() {
        return interpolate(scrollFromX, scrollOffsetX, gameTime - scrollStartTime, scrollDuration);
    }

    private static int currentScrollY() {
        return interpolate(scrollFromY, scrollOffsetY, gameTime - scrollStartTime, scrollDuration);
    }

    private static int clampScrollX(int offset) {
        if (!horizontalNav) {
            // Without horizontal scrolling the requested offset is ignored and the current one is
            // kept.
            return scrollOffsetX;
        }
        int contentWidth = navExtentRight - navExtentLeft + 2 * scrollMargin;
        boolean gapLeft = navExtentLeft - scrollMargin + offset > viewX;
        boolean gapRight = navExtentRight + scrollMargin + offset < viewX + viewWidth;
        if (contentWidth < viewWidth) {
            if (gapLeft && !gapRight) {
                offset = viewX + viewWidth - scrollMargin - navExtentRight - 1;
            }
            // This condition reduces to !gapLeft. When content narrower than the view leaves no
            // gap on the left, it is pinned one pixel inside the left margin. With gaps on both
            // sides the offset stays as given.
            if (!gapLeft && gapRight || !gapLeft) {
                offset = viewX + scrollMargin - navExtentLeft + 1;
            }
        } else {
            // Example for wider content: navExtentLeft 0, navExtentRight 300, margin 10, and a view
            // starting at 0 with width 240. Offset 20 leaves a gap on the left (-10+20 > 0) but
            // not on the right, so the offset becomes 10 and the left margin meets the view edge.
            if (gapLeft && !gapRight) {
                offset = viewX + scrollMargin - navExtentLeft;
            }
            if (!gapLeft && gapRight) {
                offset = viewX + viewWidth - scrollMargin - navExtentRight;
            }
        }
        return offset;
    }

    private static int clampScrollY(int offset) {
        int contentHeight = navExtentBottom - navExtentTop + 2 * scrollMargin;
        boolean gapTop = navExtentTop - scrollMargin + offset > viewY;
        boolean gapBottom = navExtentBottom + scrollMargin + offset < viewY + viewHeight;
        if (contentHeight < viewHeight) {
            if (gapTop && !gapBottom) {
                offset = viewY + viewHeight - scrollMargin - navExtentBottom - 1;
            }
            if (!gapTop && gapBottom || !gapTop) {
                offset = viewY + scrollMargin - navExtentTop + 1;
            }
        } else {
            if (gapTop && !gapBottom) {
                offset = viewY + scrollMargin - navExtentTop;
            }
            if (!gapTop && gapBottom) {
                offset = viewY + viewHeight - scrollMargin - navExtentBottom;
            }
        }
        return offset;
    }

    private static void scrollIntoView(int index) {
        int x = getSpriteX(index) + scrollOffsetX;
        int y = getSpriteY(index) + scrollOffsetY;
        int width = entities[index].width;
        int height = entities[index].height;
        int shiftX = 0;
        int shiftY = 0;
        if (x + width + scrollMargin > viewX + viewWidth) {
            shiftX = viewX + viewWidth - x - width - scrollMargin;
        }
        if (y + height + scrollMargin > viewY + viewHeight) {
            shiftY = viewY + viewHeight - y - height - scrollMargin;
        }
        // The left and top checks run after the right and bottom ones, so for a widget larger than
        // the view its top-left corner wins.
        if (x - scrollMargin < viewX) {
            shiftX = viewX - x + scrollMargin;
        }
        if (y - scrollMargin < viewY) {
            shiftY = viewY - y + scrollMargin;
        }
        int targetX = clampScrollX(scrollOffsetX + shiftX);
        int targetY = clampScrollY(scrollOffsetY + shiftY);
        if (targetX != scrollOffsetX || targetY != scrollOffsetY) {
            scrollDuration = 400;
            // The start positions must be read before scrollOffsetX and scrollOffsetY are overwritten, so a
            // new scroll starts from where a running one is currently drawn.
            scrollFromX = currentScrollX();
            scrollFromY = currentScrollY();
            scrollOffsetX = targetX;
            scrollOffsetY = targetY;
            scrollStartTime = gameTime;
        }
    }

    private static boolean isTextAnimating() {
        boolean animating = false;
        // True while the scroll's end time is still ahead of gameTime.
        if (textScrollStartTime + textScrollDuration > gameTime) {
            animating = true;
        }
        return animating;
    }

    private static void startTextScroll(int duration, int distance) {
        textScrollStart = textScrollY;
        textScrollStartTime = gameTime;
        textScrollDistance = distance;
        textScrollDuration = duration;
        textScrollVelocity = 0;
    }

    private static void addTextVelocity(int amount) {
        textScrollVelocity += amount;
        // Zeroing the distance keeps the non-inertia branch of updateTextScroll from adding an old
        // distance.
        textScrollDistance = 0;
    }

    private static void clampTextOffset() {
        if (textScrollY < 0) {
            textScrollY = 0;
            return;
        }
        // textScrollY is in 1/1024 units of a line offset (shifted by 10 bits) and is limited to
        // the range from 0 to the start of the last line.
        if (pageCount > 0 && textScrollY > lineTops[pageCount - 1] << 10) {
            textScrollY = lineTops[pageCount - 1] << 10;
        }
    }

    private static void updateTextScroll() {
        if (laidOutText == null) {
            return;
        }
        if (textScrollStartTime + textScrollDuration > gameTime && textScrollDuration != 0) {
            // eased movement: slow at both ends, fastest in the middle
            int elapsed;
            int fromMiddle;
            // Worked example with duration 400: at elapsed 100, fromMiddle is -100, curve is
            // 100*100/200 = 50, eased becomes -(200-50) = -150 and progress 50, so a quarter of
            // the time covers an eighth of the distance. At 200 progress is 200, and at 300 it is
            // 350.
            int distance = (fromMiddle = (elapsed = gameTime - textScrollStartTime) - (textScrollDuration >> 1)) < 0 ? -fromMiddle : fromMiddle;
            int remaining;
            int curve = (remaining = (textScrollDuration >> 1) - distance) * remaining / (textScrollDuration >> 1);
            int eased = (textScrollDuration >> 1) - curve;
            if (fromMiddle < 0) {
                eased = -eased;
            }
            int progress = eased + (textScrollDuration >> 1);
            textScrollY = textScrollStart + progress * textScrollDistance / textScrollDuration;
            return;
        }
        if (textScrollVelocity != 0) {
            textScrollTicks += frameDelta;
            // inertia applied in 10 ms steps with friction
            while (textScrollTicks > 10) {
                // The start is kept equal to the offset so that, once velocity reaches zero, the
                // else branch below holds this position, since addTextVelocity zeroed the
                // distance.
                textScrollStart = textScrollY += textScrollVelocity;
                // Friction multiplies by 920/1024, about 0.9 per 10 ms step, so a velocity of 100
                // becomes 89. Any magnitude under 10 is snapped to zero so the motion ends.
                if ((textScrollVelocity = textScrollVelocity * 920 >> 10) > -10 && textScrollVelocity < 10) {
                    textScrollVelocity = 0;
                }
                clampTextOffset();
                textScrollTicks -= 10;
            }
        } else {
            textScrollY = textScrollStart + textScrollDistance;
        }
        clampTextOffset();
        for (int i = 0; i < pageCount; i++) {
            // This reads the entry after each line, so lineTops must hold a value at index
            // pageCount. If no line matches, textTopRow keeps its previous value.
            if (lineTops[i] <= textScrollY >> 10 && lineTops[i + 1] > textScrollY >> 10) {
                textTopRow = i;
                return;
            }
        }
    }

    private static void setFocus(int index, boolean remember) {
        if (remember) {
            savedTextScrollFlags = index;
        }
        textScrollFlags = index;
    }

    private static void layoutText(int font, String content, int width, int height, boolean flag) {
        startLayout(-1, font, content, width - 2, height, flag, true);
        // At least one line per page is kept even when the font is taller than the area.
        if ((linesPerPage = height / getFontHeight(font)) < 1) {
            linesPerPage = 1;
        }
        layoutPageCount = 1;
        for (int i = 1; i < lineTopCount; i++) {
            // textTopRow is reused here as the first line of the current page, and it is left at the
            // start of the last page.
            if (lineTops[i] - lineTops[textTopRow] >= layoutMaxHeight) {
                textTopRow = i - 1;
                layoutPageCount++;
            }
        }
        lastPage = pageCount - 1;
    }

    // Draws arrow frame 6, or 7 while lit, with the given anchor; transform 0 points left, 1 up,
    // 2 right and 3 down.
    private static void drawArrowFrame(boolean lit, int x, int y, int anchor, int transform) {
        drawFrame(6 + (lit ? 1 : 0), x, y, anchor, transform);
    }

    // Draws one dot per option of the 2160 carousel in the strip under the inner panel of the
    // centred card; the dot of the option the carousel rests on is lit.
    private static void drawPageIndicator() {
        int index = indexOfId(0);
        if (index == -1 || entities[index].carouselData == null || codePromptOpen) {
            return;
        }
        int count = entities[index].carouselData[0];
        int current = getCarouselIndex(0);
        int y = (screenHeight - optionCardHeight >> 1 >> 1) + optionCardHeight - 13;
        int left = (screenWidth >> 1) - ((count - 1) * 12 >> 1);
        for (int i = 0; i < count; i++) {
            graphics.setColor(i == current ? 16434666 : 8421504);
            graphics.fillArc(left + i * 12 - 3, y - 3, 7, 7, 0, 360);
        }
    }
    private static void startLayout(int x, int fontId, String text, int maxWidth, int maxHeight, boolean saveBounds, boolean centered) {
        textTopRow = 0;
        lineTopCount = 0;
        textScrollY = 0;
        startTextScroll(0, 0);
        int startTime = (int) System.currentTimeMillis();
        layoutReady = false;
        if (saveBounds) {
            savedLayoutX = x;
            savedLayoutFont = fontId;
            savedLayoutWidth = maxWidth;
            savedLayoutHeight = maxHeight;
            savedLayoutText = text;
            savedLayoutCentered = centered;
        }
        layoutX = x;
        laidOutText = null;
        laidOutText = text;
        layoutMaxHeight = maxHeight;
        textRunLength = 0;
        pageCount = 0;
        maxLineWidth = 0;
        int dataIndex = 0;
        int pos = 0;
        int lineX = 0;
        int lineY = 0;
        int lineHeight = getFontHeight(fontId);
        int spaceWidth = measureText(fontId, " ");
        int rowHeight = 0;
        int align = centered ? 2 : 0;
        lineTops[0] = 0;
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
        int cmdAlignFix = 0;
        int lineStartX = 0;
        int lineEndX = 0;
        int alignFix = 0;
        int scanIdx = 0;
        int lastWordW = 0;
        int alignChanged = 0;
        int curAlign = align;
        int length = text.length();
        while (pos < length) {
            // Every 250 ms of layout work a frame is flushed with layoutBusy set, except while
            // gameInProgress and inGame are both true.
            if ((!gameInProgress || !inGame && gameInProgress) && (int) (System.currentTimeMillis() - startTime) > 250) {
                layoutBusy = true;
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
                                textRuns[dataIndex++] = (short) -(num + 1 + 16383);
                                break;
                            }
                            textRuns[dataIndex++] = (short) -(num + 1);
                            fontId = fontForTag(num);
                            spaceWidth = measureText(fontId, " ");
                            lineHeight = getFontHeight(fontId);
                            // Only a line that is still empty takes the new font's height as its
                            // row height.
                            if (curX == lineStartX) {
                                rowHeight = lineHeight;
                            }
                            break;
                        }
                        // width in the high 16 bits, height in the low 16 bits
                        int packed;
                        int w = (packed = elementSize(num)) >> 16 & 0xFFFF;
                        int h = packed & 0xFFFF;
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
                                        lineTops[rowIdx] = (short) (lineY + step);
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
                            cmdAlignFix = cmdIdx;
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
                            if ((ci = pos == length ? -1 : text.charAt(pos)) == 32 || ci == 10 || ci == 9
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
                            textRuns[dataIndex++] = (short) wordStart;
                            textRuns[dataIndex++] = (short) (pos - wordStart);
                            textRuns[dataIndex++] = (short) lineX;
                            textRuns[dataIndex++] = (short) lineY;
                            textRuns[dataIndex++] = (short) lastWordW;
                            textRuns[dataIndex++] = (short) lineHeight;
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
                        if (textRuns[alignFix] >= 0) {
                            textRuns[alignFix + 2] += extra;
                            alignFix += 6;
                            continue;
                        }
                        alignFix++;
                    }
                    for (; cmdAlignFix < cmdIdx; cmdAlignFix += 4) {
                        drawCommands[cmdAlignFix + 1] += extra;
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
                    cmdAlignFix = cmdIdx;
                }
                lineStartX = curX;
                alignChanged = 0;
                align = curAlign;
            }
            // Ending a row centers each run and image vertically in the row height, then moves
            // lineY down. For example, a 10-pixel run in a 16-pixel row moves down 3.
            if (breakLine != 0) {
                while (scanIdx < dataIndex) {
                    if (textRuns[scanIdx] >= 0) {
                        textRuns[scanIdx + 3] += (rowHeight - textRuns[scanIdx + 5]) / 2;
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
                lineTops[rowIdx] = (short) lineY;
                rowIdx++;
            }
        }
        // A floating image taller than the text still adds rows down to its bottom, so layoutTextHeight
        // covers it.
        while (lineY <= nextBreakY) {
            lineY += lineHeight;
            lineTops[rowIdx] = (short) lineY;
            rowIdx++;
        }
        layoutTextHeight = lineY;
        textRunLength = dataIndex;
        drawCommandLength = cmdIdx;
        lineTopCount = rowIdx;
        // Walks back from the last row. pageCount ends one past the first row from which the rest
        // of the text fits in maxHeight, or 1 when all of it fits.
        while (rowIdx > 1) {
            rowIdx--;
            if (lineTops[lineTopCount - 1] - lineTops[rowIdx - 1] > maxHeight) {
                rowIdx++;
                break;
            }
        }
        pageCount = rowIdx;
        layoutReady = true;
        layoutBusy = false;
    }

    /**
     * Draws what startLayout produced, shifted up by frameTimestampCount. Drawing is clipped to the current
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
        int bottomLimit = lastRowY + textBoxHeight - (textOriginY - textBoxY << 1) + 2;
        int startX = clipLeft < 0 ? 0 : clipLeft;
        int startY = lastRowY > clipTop ? lastRowY : clipTop;
        setClipRect(startX, startY, (maxX < clipRight ? maxX : clipRight) - startX,
                (bottomLimit < clipBottom ? bottomLimit : clipBottom) - startY);
        while (idx < textRunLength) {
            if (textRuns[idx] >= 0) {
                int dy;
                // Runs are in top-to-bottom order, so the first run below the visible height ends
                // the loop. Runs above it are skipped, but their tags still apply.
                if ((dy = textRuns[idx + 3] - scrollY) > -textRuns[idx + 5] && dy <= layoutMaxHeight) {
                    int drawY = dy + baseY;
                    int drawX = baseX + textRuns[idx + 2];
                    short start = textRuns[idx];
                    // Anchor 20 is TOP|LEFT. Some values below use 24, TOP|RIGHT, so the numbers
                    // end at their column.
                    drawText(fontId, laidOutText.substring(start, start + textRuns[idx + 1]), drawX, drawY, 20);
                } else if (dy >= 0) {
                    break;
                }
                idx += 6;
                continue;
            }
            // Negative entries are font changes, or color changes when above 16383
            int ci;
            // Index 0 restores the font passed in, or the color set on entry.
            if ((ci = -textRuns[idx] - 1) < 16383) {
                fontId = ci == 0 ? origFont : fontForTag(ci);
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
        for (int k = 0; k < drawCommandLength; k += 4) {
            int row;
            if ((row = drawCommands[k + 2] - scrollY) >= -drawCommands[k + 3] && row < layoutMaxHeight) {
                int drawX = baseX + drawCommands[k + 1];
                short id = drawCommands[k];
                int rowY = row + baseY;
                // Every image command draws in this one color; savedColor comes back after the
                // loop.
                graphics.setColor(16776291);
                switch (id) {
                    // Until tallyComplete, the value is multiplied by fractionOfSpan and shifted 12
                    // bits, so 4096 stands for the whole value.
                    case 1:
                        drawText(0, formatScore(tallyComplete ? currentScore : currentScore * fractionOfSpan(200, 1800) >> 12),
                                drawX + scoreTextWidth, rowY, 24);
                        break;
                    case 2:
                        {
                            int val = tallyComplete ? getSuccessPercent() : getSuccessPercent() * fractionOfSpan(2000, 500) >> 12;
                            drawText(0, replacePlaceholder(labels[202], new StringBuffer().append(val).toString(), 1),
                                    drawX + percentTextWidth, rowY, 24);
                            break;
                        }
                    case 3:
                        {
                            int val = tallyComplete ? acceptedMoves : acceptedMoves * fractionOfSpan(2000, 500) >> 12;
                            drawText(0, new StringBuffer().append(val).toString(), drawX + counterTextWidth, rowY, 24);
                            break;
                        }
                    case 5:
                        drawText(0, new StringBuffer().append(rowsRemaining).toString(), drawX, rowY, 20);
                        break;
                    case 6:
                        drawText(0, new StringBuffer().append(puzzleMoveTargets[cellParam]).toString(), drawX + moveTargetWidth, rowY, 24);
                        break;
                    case 7:
                        {
                            int val = goalKind == 2 ? boardRows() - bonusRow - 1 : boardRows() - bonusRow;
                            drawText(0, new StringBuffer().append(val).toString(), drawX, rowY, 20);
                            break;
                        }
                    case 8:
                        drawText(0, formatTime(goalTimeLimit), drawX, rowY, 20);
                        break;
                    case 9:
                        drawText(0, formatScore(goalScore), drawX, rowY, 20);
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
                            int frame = (goalReached ? 1 : 0) + 805;
                            if (getCurrentState() == 2150) {
                                frame = 806;
                            }
                            if (hasExtra) {
                                drawFrame(frame, drawX, rowY + 6, 20, 0);
                            }
                            break;
                        }
                    case 16:
                        drawText(0, formatScore(tallyComplete ? bonusValue : bonusValue * fractionOfSpan(2500, 250) >> 12),
                                drawX + bonusTextWidth, rowY, 24);
                        break;
                    case 18:
                        drawText(0, formatScore(bestScores[difficulty]), drawX, rowY, 20);
                        break;
                    case 20:
                        {
                            int icon = -1;
                            if (unlockedId == 9) {
                                icon = 9;
                            } else if (unlockedId == 10) {
                                icon = 15;
                            } else if (unlockedId == 11) {
                                icon = 19;
                            } else if (unlockedId == 12) {
                                icon = 824;
                            } else if (unlockedId == 13) {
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
     * textBoxX, textBoxY, textBoxWidth and textBoxHeight hold the box, and textOriginX, textOriginY the text origin.
     * Bits 1 and 2 of align narrow the box to the widest line. Bits 4 and 8 fit it to the text
     * height, but only when layoutPageCount is 1.
     */
    private static void layoutText(int kind, String text, int x, int y, int w, int h, int padX, int padY, int align, boolean saveBounds) {
        layoutText(kind, text, w - (padX << 1), h - (padY << 1), saveBounds);
        textBoxX = x + padX;
        textBoxY = y + padY;
        textBoxWidth = w - (padX << 1);
        textBoxHeight = h - (padY << 1);
        textOriginX = textBoxX;
        textOriginY = textBoxY;
        int gemH;
        // Text shorter than the inner height is centered vertically, so a height of 40 in 100
        // starts 30 lower.
        if ((gemH = layoutTextHeight) < textBoxHeight) {
            textOriginY += textBoxHeight - gemH >> 1;
        }
        if (align != 0) {
            if (layoutPageCount == 1) {
                int extra = h - (padY << 1) - gemH;
                // Bits 4 and 8 together keep the box centered on the text, 4 alone moves it to the
                // bottom, and 8 alone keeps the top.
                if ((align & 4) != 0 && (align & 8) != 0) {
                    textBoxY += extra >> 1;
                    textBoxHeight -= extra;
                } else if ((align & 4) != 0) {
                    textBoxY = textOriginY = textBoxY + textBoxHeight - gemH;
                    textBoxHeight = gemH;
                } else if ((align & 8) != 0) {
                    textOriginY = textBoxY;
                    textBoxHeight = gemH;
                }
            }
            int extraW = w - (padX << 1) - maxLineWidth;
            // Example: w 100, padX 5 and a widest line of 60 give extraW 30. With bits 1 and 2,
            // the box starts 15 further right and is 60 wide, or 70 once padding is added back.
            if ((align & 1) != 0 && (align & 2) != 0) {
                textBoxX += extraW >> 1;
                textBoxWidth -= extraW;
            } else if ((align & 1) != 0) {
                textBoxX += extraW >> 1;
                textBoxWidth -= extraW >> 1;
            } else if ((align & 2) != 0) {
                textBoxWidth -= extraW >> 1;
            }
        }
        // The padding is added back so the stored box is the outer one.
        textBoxX -= padX;
        textBoxY -= padY;
        textBoxWidth += padX << 1;
        textBoxHeight += padY << 1;
        textFontId = kind;
        textTopRow = 0;
        if (saveBounds) {
            savedTextBoxX = textBoxX;
            savedTextBoxY = textBoxY;
            savedTextBoxWidth = textBoxWidth;
            savedTextBoxHeight = textBoxHeight;
            savedTextOriginX = textOriginX;
            savedTextOriginY = textOriginY;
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
        if (key == 4 && (textScrollY & 0x3ff) != 0 && !isTextAnimating()) {
            startTextScroll(250, -(textScrollY - (lineTops[textTopRow] << 10)));
            return true;
        }
        if (key == 2 && ++textTopRow > lastPage) {
            textTopRow = lastPage;
            return false;
        }
        if (key == 4 && --textTopRow < 0) {
            textTopRow = 0;
            return false;
        }
        startTextScroll(250, (lineTops[textTopRow] << 10) - textScrollY);
        return true;
    }

    /**
     * Moves the text origin and the box by the same amount; their sizes stay.
     */
    private static void shiftTextOrigin(int newX, int newY) {
        int dx = newX - textOriginX;
        int dy = newY - textOriginY;
        textOriginX = newX;
        textOriginY = newY;
        textBoxX += dx;
        textBoxY += dy;
    }

    /**
     * Blocks the caller until okCommand is notified, then shows this screen again and returns the
     * entered text. The box takes at most 12 characters with constraint 0, TextField.ANY, and
     * textBoxOpen stays true while it is up. An interrupt returns an empty string.
     */
    private static String promptText(String title, String initial, int maxSize, int constraints) {
        textBoxOpen = true;
        TextBox textBox = new TextBox(title, initial, 12, 0);
        okCommand = new Command(labels[22], 4, 0);
        textBox.addCommand(okCommand);
        textBox.setCommandListener(instance);
        GameMidlet.display.setCurrent(textBox);
        try {
            synchronized (okCommand) {
                okCommand.wait();
            }
        } catch (InterruptedException ex) {
            textBoxOpen = false;
            return "";
        }
        GameMidlet.display.setCurrent(instance);
        okCommand = null;
        textBoxOpen = false;
        clearInput();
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
    private static int fractionOfSpan(int start, int span) {
        if (messagePanel[9] == 0 && start >= 0 && span > 0) {
            int value = messagePanel[12];
            int end = start + span;
            int clamped = value <= start ? start : value >= end ? end : value;
            // The result runs from 0 to 4096. For example, start 100, span 200 and value 150 give
            // (50 << 12) / 200 = 1024. It stays 0 unless the panel is in mode 0 and the span is
            // positive.
            return (clamped - start << 12) / span;
        }
        return 0;
    }

    /**
     * Only key 1 clears anything. In mode 0 it clears the high 16 bits of messagePanel[10], and in
     * mode 1 the low 16 bits. The repeat timer is zeroed so a held key does not fire again at
     * once. Returns true only when a flag was cleared.
     */
    private static boolean clearPanelFlag(int key) {
        if (key == 1) {
            int mode;
            if ((mode = messagePanel[9]) == 0) {
                if (messagePanel[9] == 0 && messagePanel[10] >> 16 != 0) {
                    messagePanel[10] = messagePanel[10] & 0xffff;
                    keyRepeatTimer = 0;
                    return true;
                }
            } else if (mode == 1 && (short) messagePanel[10] != 0) {
                messagePanel[10] = messagePanel[10] & ~0xffff;
                keyRepeatTimer = 0;
                return true;
            }
        }
        return false;
    }

    private static boolean isInRegion(int x, int y) {
        // A messagePanel[9] of -1 means no panel, so nothing is inside the region. The rectangle is
        // half-open.
        if (messagePanel[9] != -1) {
            return x >= savedTextBoxX && x < savedTextBoxX + savedTextBoxWidth && y >= savedTextBoxY && y < savedTextBoxY + savedTextBoxHeight;
        }
        return false;
    }

    private static void clearHitBoxes() {
        // A zero width marks a slot as empty for findHitBox.
        short[] boxes = hitBoxes;
        int length = boxes.length;
        for (int index = 0; index < length; index++) {
            boxes[index] = 0;
        }
    }

    // The anchor uses the Graphics bits: 1 = HCENTER, 8 = RIGHT, 2 = VCENTER, 32 = BOTTOM.
    private static void setHitBox(int index, int x, int y, int width, int height, int extra, int anchor) {
        int left = x;
        // Masking with 0xd keeps the horizontal bits (1, 4 and 8), and 0x32 below keeps the
        // vertical ones (2, 16 and 32). For example, HCENTER with x = 100 and width = 40 gives
        // left = 80.
        if ((anchor & 0xd) == 1) {
            left -= width >> 1;
        } else if ((anchor & 0xd) == 8) {
            left -= width;
        }
        int top = y;
        if ((anchor & 0x32) == 2) {
            top -= height >> 1;
        } else if ((anchor & 0x32) == 32) {
            top -= height;
        }
        // Each box takes four shorts at index * 4: left, top, width, height. Values are narrowed
        // to short when stored.
        int offset = index << 2;
        hitBoxes[offset++] = (short) left;
        hitBoxes[offset++] = (short) top;
        hitBoxes[offset++] = (short) width;
        hitBoxes[offset] = (short) height;
    }

    // Among the boxes containing the point, returns the one whose center is nearest, or -1.
    private static int findHitBox(int x, int y) {
        int found = -1;
        int bestDistance = Integer.MAX_VALUE;
        // This always scans 100 slots (400 shorts), so hitBoxes must hold at least 400 entries.
        for (int offset = 0; offset < 400; offset += 4) {
            // A box counts only if its width is positive, so zeroed slots never match. The right
            // and bottom edges are excluded. With equal distances the lower index wins, because
            // the test is strict.
            if (hitBoxes[offset + 2] > 0 && x >= hitBoxes[offset] && y >= hitBoxes[offset + 1] && x < hitBoxes[offset] + hitBoxes[offset + 2]
                    && y < hitBoxes[offset + 1] + hitBoxes[offset + 3]) {
                int dx = hitBoxes[offset] + (hitBoxes[offset + 2] >> 1) - x;
                int dy = hitBoxes[offset + 1] + (hitBoxes[offset + 3] >> 1) - y;
                int distance;
                if ((distance = dx * dx + dy * dy) < bestDistance) {
                    found = offset >> 2;
                    bestDistance = distance;
                }
            }
        }
        return found;
    }

    private static void onPointerEvent(int type, int x, int y) {
        // Type 5 is a press, 6 a drag and 7 a release, matching the calls from dispatchKey,
        // releaseKey and updateFrame. In pointer mode 0 a command fires on press and whenever a
        // drag enters a different box.
        if (type == 5) {
            pressStartX = x;
            pressStartY = y;
            hoverIndex = findHitBox(x, y);
            tapPending = true;
            if (pointerMode == 0) {
                if (hoverIndex >= 0) {
                    handleCommand(builtScreenId, hoverIndex);
                }
            } else {
                if (pointerMode != 2 && pointerMode != 3) {
                    if (hoverIndex > -1) {
                        int screen = builtScreenId;
                        int index = hoverIndex;
                        if (screen == 2002) {
                            if (choiceGridOpen) {
                                // The pause menu is a 3-column grid and the board an 8-column
                                // grid, so a hit-box index maps to a column and row.
                                itemChoiceCol = index % 3;
                                choiceRow = index / 3;
                                return;
                            }
                            if ((gameMode != MODE_QUEST || stageIndex != 5 || !bossTurn) && !entriesDone) {
                                // A cell can be picked only while the board is idle, not clearing,
                                // and, if pieces are dropping, after pickupsSpawned reaches 75.
                                if (boardLive && !roundOver && index < boardCellCount() && (!clearActive || clearTimer >= 75) && !activationWaiting) {
                                    boardCursorCol = index % 8;
                                    boardCursorRow = index / 8;
                                    dragIndex = index;
                                    // flushPendingBits runs even when no cell was picked, as long
                                    // as play is not blocked.
                                    refreshHighlight();
                                }
                                flushPendingBits();
                            }
                        } else {
                            if (screen != 2064) {
                                if (screen != 2101 && screen != 2096) {
                                    return;
                                }
                                moveCamera(screen, false, x, y);
                                return;
                            }
                            shopOption = (byte) index;
                        }
                    } else {
                        handleScreenPress(builtScreenId, x, y);
                    }
                    return;
                }
                handleScreenPress(builtScreenId, x, y);
            }
        } else if (type == 7) {
            int startX = pressStartX;
            int startY = pressStartY;
            // A release inside the panel region and within 50 * screenWidth / 1024 of the press
            // counts as the left soft key. For example, a 240-pixel width gives an 11-pixel
            // tolerance.
            if (messagePanel[9] != -1 && isInRegion(startX, startY) && isInRegion(x, y) && absValue(x - startX) < 50 * screenWidth >> 10
                    && absValue(y - startY) < 50 * screenWidth >> 10) {
                sendSoftKey(3);
                return;
            }
            // On state 2149, with a panel open and messagePanel[15] not 4 in its low 15 bits,
            // releases are ignored except in the soft-key zones.
            if (getCurrentState() == 2149 && messagePanel[9] > -1 && (messagePanel[15] & 0x7fff) != 4 && !inLeftZone() && !inRightZone()) {
                return;
            }
            int released;
            if ((released = findHitBox(x, y)) == -1 || getCurrentState() == 2101 && (inLeftZone() || inRightZone())) {
                // A left-zone tap still falls through to clearPending, but a right-zone tap
                // returns before it. A drag past the threshold clears tapPending and suppresses
                // both.
                if (inLeftZone() && tapPending) {
                    sendSoftKey(3);
                }
                if (inRightZone() && tapPending) {
                    sendSoftKey(4);
                    return;
                }
                clearPending(builtScreenId);
                return;
            }
            if (pointerMode != 2) {
                if (pointerMode == 3) {
                    // In modes 0, 1 and 3, a command fires only if the release lands on the same
                    // box as the press. Otherwise the screen gets a release at the stored pointer
                    // position.
                    if (released < 0 || released != hoverIndex) {
                        if (released >= 0) {
                            handlePointerReleased(builtScreenId, pointerX, pointerY);
                        }
                        return;
                    }
                    handleCommand(builtScreenId, released);
                } else if (pointerMode == 1 || pointerMode == 0) {
                    if (released >= 0 && released == hoverIndex) {
                        handleCommand(builtScreenId, released);
                        return;
                    }
                    if (released >= 0) {
                        handlePointerReleased(builtScreenId, pointerX, pointerY);
                    }
                }
                return;
            }
            if (released >= 0 && released == hoverIndex) {
                handleCommand(builtScreenId, released);
            } else if (released >= 0) {
                handlePointerReleased(builtScreenId, pointerX, pointerY);
            }
            clearPending(builtScreenId);
        } else if (type == 6) {
            // Movement counts as a drag once the squared offset exceeds 64, that is, more than 8
            // pixels. A drag cancels the pending tap.
            boolean moved = dragDeltaX * dragDeltaX + dragDeltaY * dragDeltaY > 64;
            if (moved) {
                tapPending = false;
            }
            if (pointerMode == 0) {
                int index;
                if ((index = findHitBox(x, y)) >= 0 && index != hoverIndex) {
                    hoverIndex = index;
                    handleCommand(builtScreenId, index);
                }
                return;
            }
            // Mode 2 forwards drag deltas once the press has left its box. Mode 1 forwards
            // absolute coordinates, and mode 3 forwards only when the press started on a box.
            if (pointerMode == 2) {
                if (hoverIndex >= 0 && moved) {
                    hoverIndex = -1;
                }
                if (hoverIndex < 0) {
                    handleScreenDrag(builtScreenId, dragDeltaX, dragDeltaY);
                }
                return;
            }
            if (pointerMode != 3 || hoverIndex >= 0) {
                handleScreenDrag(builtScreenId, x, y);
            }
        }
    }

    private static void setHitBoxScreen(int screen) {
        builtScreenId = screen;
        hoverIndex = -1;
        clearHitBoxes();
        // Hover and all hit boxes are cleared before building, so boxes from the previous screen
        // cannot be hit.
        buildHitBoxes(builtScreenId);
    }

    private static void rebuildHitBoxes() {
        // A builtScreenId of 0 means no screen is built, which loadResources sets.
        if (builtScreenId > 0) {
            buildHitBoxes(builtScreenId);
        }
    }

    private static void loadResources() {
        if (enabledStages == 0) {
            builtScreenId = 0;
            clearHitBoxes();
            loadState();
            enableStages(1);
            if (variantPlaces == null) {
                variantPlaces = loadInts(0, 9932, 56, null);
            }
            if (spriteData == null) {
                spriteData = loadInts(0, 9988, 3916, null);
            }
            // Unlike the other tables, baseTiles is reloaded on every call.
            baseTileTable = loadInts(0, 27076, 256, null);
            if (pathCorners == null) {
                pathCorners = loadInts(0, 25468, 1568, null);
            }
            if (gateFigureOffsets == null) {
                gateFigureOffsets = loadInts(0, 27036, 40, null);
            }
            if (edgeTable == null) {
                edgeTable = loadInts(0, 13904, 11564, null);
            }
            clearActive = false;
            if (lineTable == null) {
                lineTable = loadInts(0, 27484, 24, null);
            }
            if (colorTable == null) {
                colorTable = loadInts(0, 27508, 24, null);
            }
            if (itemPrices == null) {
                itemPrices = loadInts(0, 27420, 64, null);
            }
        }
    }

    private static void updateFrame(int elapsed) {
        if (needsRedraw) {
            applyLayout(false);
            needsRedraw = false;
        }
        applyPendingRepaint();
        // A drag event is synthesized every frame while the pointer is held, even if the pointer
        // did not move.
        if (hadPointerEvent && pointerDragging) {
            onPointerEvent(6, pointerX, pointerY);
        }
        // The frame delta is capped at 400 ms, so after a stall every timer and fixed-step loop
        // advances at most that much in one frame.
        int delta = min(elapsed, 400);
        if (keyRepeatTimer > 0) {
            // The first repeat fires after the 200 ms set by dispatchKey and then every 200 ms. A
            // timer left running with no held key is reset.
            if (heldKey != -1) {
                if ((keyRepeatTimer -= delta) <= 0) {
                    keyRepeated = true;
                    dispatchKey(heldKey);
                    keyRepeatTimer = 200;
                }
            } else {
                resetKeyState();
            }
        }
        frameClock += delta;
        // The panel's clock: the result tally counts up against it (fractionOfSpan); showText
        // starts it at 0.
        messagePanel[12] += delta;
        int state = getCurrentState();
        switch (state) {
            case 0:
                // Once the splash time runs out, a key press is synthesized, and the early return
                // skips the entity and animation updates for this frame.
                if ((splashTimeLeft -= delta) < 0) {
                    instance.keyPressed(itemTable[40] - 10);
                    return;
                }
                break;
            case 2001:
                if ((attractTimer += delta) > 3000) {
                    attractTimer = 0;
                    changeScreen(2006, false);
                }
                break;
            case 2002:
                {
                    if (state >= 2001 && state <= 2006) {
                        if ((reseedTimer += delta) >= 8000) {
                            reseedTimer = 0;
                            nextPositiveRandom();
                        }
                        if (!choiceGridOpen && !entriesDone) {
                            if (boardLive && !roundOver) {
                                tryShowNotice(0);
                                tryMarkPending(29);
                                tryShowNotice(1 + difficulty);
                                int chain;
                                // Chain is the larger of the experience (experience) and the
                                // progress (stagesReached) of variants 0, 1, 3 and 4, the tier
                                // initLevel uses for specials. Difficulty 2 earns none of the
                                // chain unlocks, and difficulty 1 misses the top one.
                                if ((chain = max(experience, stagesReached[0] + stagesReached[3] + stagesReached[1] + stagesReached[4])) >= 1 && difficulty != 2) {
                                    tryShowNotice(9);
                                }
                                if (chain >= 4 && difficulty != 2) {
                                    tryShowNotice(10);
                                }
                                if (chain >= 5 && difficulty != 2) {
                                    tryShowNotice(11);
                                }
                                if (chain >= 6 && difficulty != 2) {
                                    tryShowNotice(12);
                                }
                                if (chain >= 7 && difficulty != 1 && difficulty != 2) {
                                    tryShowNotice(13);
                                }
                                if (goalKind != -1) {
                                    tryShowNotice(15 + goalKind);
                                }
                                if (goalKind == 0) {
                                    tryShowNotice(25);
                                    tryMarkPending(30);
                                }
                                if (gameMode == MODE_QUEST && stageIndex == 5) {
                                    tryShowNotice(28);
                                }
                                physicsAccum += delta;
                                // Physics runs in fixed 15 ms steps, and any remainder carries to
                                // the next frame. For example, a 40 ms frame runs two steps and
                                // keeps 10 ms; the 400 ms cap allows at most 26 steps.
                                while (physicsAccum >= 15) {
                                    updateLevel(15);
                                    physicsAccum -= 15;
                                }
                                if (winDeferred) {
                                    // This runs physics to rest within a single frame so the wave
                                    // can spawn below. The loop ends only once updateLevel clears
                                    // clearActive, activationWaiting, bounceOffset and lowerBounceOffset.
                                    while (clearActive || activationWaiting || bounceOffset != 0 || lowerBounceOffset != 0) {
                                        updateLevel(15);
                                    }
                                }
                                if (bossLevel) {
                                    tickVisitor(delta);
                                    if (slidingColumn > -1) {
                                        dropSlideTimer -= delta;
                                    }
                                    if (gameMode == MODE_QUEST && stageIndex == 5) {
                                        // On the boss level the left soft key stays hidden while
                                        // the boss lives and comes back as 66 once it is gone and
                                        // moves remain.
                                        if (bossTurn && leftSoftKey != -1) {
                                            leftSoftKey = -1;
                                        }
                                        if (!bossTurn && leftSoftKey == -1 && heldItemCount > 0) {
                                            leftSoftKey = 66;
                                        }
                                    }
                                }
                                if (difficulty == 2) {
                                    // undoKeyShown makes the left soft key change only when
                                    // undoAvailable toggles, not every frame.
                                    if (undoAvailable && !undoKeyShown) {
                                        leftSoftKey = 67;
                                        undoKeyShown = true;
                                    } else if (!undoAvailable && undoKeyShown) {
                                        leftSoftKey = -1;
                                        undoKeyShown = false;
                                    }
                                }
                                if (boardLive && difficulty != 2 && leftSoftKey == -1 && heldItemCount > 0 && gameMode == MODE_QUEST) {
                                    leftSoftKey = 66;
                                }
                            } else if (boardLive && bossLevel) {
                                // While the board is active but busy, score grows with time scaled
                                // by screen height. For example, 30 ms at height 320 adds 9600 >>
                                // 9 = 18.
                                gateY += delta * screenHeight >> 9;
                            }
                            if (popupCount > 0) {
                                if (!advancePopup(popupSlots[0], delta)) {
                                    if (popupCount > 1) {
                                        // The queue is shifted by copying fields down one slot,
                                        // not by moving references, so each TextPopup object
                                        // stays in its slot. The head is then restarted through
                                        // startFirstPopup.
                                        for (int index = 1; index < popupCount; index++) {
                                            TextPopup next = popupSlots[index];
                                            TextPopup previous = popupSlots[index - 1];
                                            previous.time = next.time;
                                            previous.started = next.started;
                                            previous.textIndex = next.textIndex;
                                            previous.length = next.length;
                                            previous.y = next.y;
                                            previous.typeDuration = next.typeDuration;
                                            previous.holdDuration = next.holdDuration;
                                            previous.fadeDuration = next.fadeDuration;
                                            previous.totalDuration = next.totalDuration;
                                            previous.icon = next.icon;
                                        }
                                        startFirstPopup();
                                    }
                                    popupCount--;
                                    // After a pop, index 0 is the new head and is advanced in this
                                    // same frame. Each started entry that is scrolling starts the
                                    // entry behind it.
                                    for (int index = 0; index < popupCount; index++) {
                                        if (isPopupStarted(popupSlots[index]) && isPopupVisible(popupSlots[index])) {
                                            advancePopup(popupSlots[index], delta);
                                            if (index + 1 < popupCount && !isPopupStarted(popupSlots[index + 1]) && isPopupTyped(popupSlots[index])) {
                                                startPopup(popupSlots[index + 1]);
                                            }
                                        }
                                    }
                                } else if (popupCount > 1) {
                                    for (int index = 0; index < popupCount; index++) {
                                        if (isPopupStarted(popupSlots[index]) && isPopupVisible(popupSlots[index])) {
                                            // The head was already advanced by the test above, so
                                            // only the followers advance here.
                                            if (index > 0) {
                                                advancePopup(popupSlots[index], delta);
                                            }
                                            if (index + 1 < popupCount && !isPopupStarted(popupSlots[index + 1]) && isPopupTyped(popupSlots[index])) {
                                                startPopup(popupSlots[index + 1]);
                                            }
                                        }
                                    }
                                }
                            }
                            tickMapFigures(delta);
                            if (shaking) {
                                if ((shakeTime += delta) < 300) {
                                    shakeAccum += delta;
                                    while (shakeAccum >= 15) {
                                        if (shakeTime <= 75) {
                                            // Shake runs in 12-bit fixed point over 300 ms. It
                                            // eases toward +screenWidth/64 up to 75 ms, toward the
                                            // negative of that up to 225 ms, then back to 0. A
                                            // 240-pixel width gives an amplitude of 3.
                                            shakeAmount = stepToward(shakeAmount << 12, screenWidth >> 6 << 12, 1024, screenWidth >> 6 << 12 >> 2) >> 12;
                                        } else if (shakeTime <= 225) {
                                            shakeAmount = stepToward(shakeAmount << 12, -(screenWidth >> 6 << 12), 256, screenWidth >> 6 << 12 >> 3) >> 12;
                                        } else {
                                            shakeAmount = stepToward(shakeAmount << 12, 0, 1024, screenWidth >> 6 << 12 >> 2) >> 12;
                                        }
                                        // The direction picks one of the four diagonals for the
                                        // camera offset.
                                        switch (shakeDirection) {
                                            case 0:
                                                cameraDx = shakeAmount;
                                                cameraDy = -shakeAmount;
                                                break;
                                            case 1:
                                                cameraDx = shakeAmount;
                                                cameraDy = shakeAmount;
                                                break;
                                            case 2:
                                                cameraDx = -shakeAmount;
                                                cameraDy = shakeAmount;
                                                break;
                                            case 3:
                                                cameraDx = -shakeAmount;
                                                cameraDy = -shakeAmount;
                                                break;
                                            default:
                                                break;
                                        }
                                        shakeAccum -= 15;
                                    }
                                } else {
                                    // When the shake ends, the camera offset is zeroed so no
                                    // residual shift stays on screen.
                                    shaking = false;
                                    cameraDx = 0;
                                    cameraDy = 0;
                                }
                            }
                            if (swaying) {
                                if ((shakeTimer += delta) < 300) {
                                    swayAccum += delta;
                                    while (swayAccum >= 15) {
                                        updateShake();
                                        swayAccum -= 15;
                                    }
                                } else {
                                    swaying = false;
                                    shakeX = 0;
                                    shakeY = 0;
                                }
                            }
                            levelTime += delta;
                            if (gameMode == MODE_QUEST && stageIndex == 5) {
                                bossTime += delta;
                                if (duelEndTimer > 0) {
                                    duelEndTimer -= delta;
                                }
                            }
                            // The board becomes active 1500 ms after a start is requested.
                            if (hintPending && (hintDelay += delta) >= 1500) {
                                boardLive = true;
                                hintPending = false;
                            }
                            updateEndPhases(delta);
                            updateGoalCheck(delta);
                        }
                        if (!choiceGridOpen) {
                            scrollAccum += delta;
                            while (scrollAccum >= 15) {
                                updateCursorScroll(15);
                                scrollAccum -= 15;
                            }
                            if (!cursorHeld && !cursorFrozen) {
                                // The drawn cursor follows X only when it is neither held nor
                                // frozen, but it always follows Y.
                                cursorDrawCol = boardCursorCol;
                            }
                            cursorDrawRow = boardCursorRow;
                        }
                        if (choiceGridOpen || fadeReverse) {
                            updateItemGrid(delta);
                        }
                        if (boardLive && !roundOver && winDeferred && (entriesDone || !clearActive && !activationWaiting && bounceOffset == 0 && lowerBounceOffset == 0)) {
                            finishDeferredRound(entriesDone);
                            winDeferred = false;
                        }
                        activeTime += delta;
                        if (isBonusActive()) {
                            // The cue plays once per bonus period, and clearing the flag when the
                            // bonus ends lets it play again next time.
                            if (!alarmPlayed) {
                                playCue(37);
                                alarmPlayed = true;
                            }
                        } else {
                            alarmPlayed = false;
                        }
                    }
                    playTime += delta;
                    // The ending waits until the entry queue is empty. Phase 1 shows result 3 on
                    // screen 2003, and any other phase moves to 2004 as phase 2.
                    if (endingPhase != 0 && popupCount == 0) {
                        if (endingPhase == 1) {
                            hudAlpha = 3;
                            changeScreen(2003, false);
                            break;
                        }
                        changeScreen(2004, false);
                        endingPhase = 2;
                    }
                    break;
                }
            case 2064:
                updateSelection();
                handleShopExit(state);
                break;
            case 2069:
                updateSelection();
                handleShopExit(state);
                break;
            case 2096:
                updateFrame(delta, state);
                break;
            case 2101:
                updateFrame(delta, state);
                updateUnlocks();
                break;
            case 2144:
                updateHelpCards();
                break;
            case 2149:
                updateDialog(delta);
                break;
            case 2160:
                updateOptionCards();
                break;
            default:
                break;
        }
        // These run for every state, except on the frame where the splash returns early.
        updateEntities(delta);
        updateAnimations(delta);
    }

    private static void paintFrame() {
        int state;
        drawState(state = getCurrentState());
        // Soft keys are drawn on every state except 0. On 2002 they are drawn only when not
        // hidden, and menu 2 of 2064 drops the right one.
        if (state != 0 && state != 2002) {
            if (state == 2064 && activeMenu == 2) {
                drawSoftKeys(leftSoftKey, -1);
            } else {
                drawSoftKeys(leftSoftKey, rightSoftKey);
            }
        }
        if (state == 2002 && !compactLayout) {
            drawSoftKeys(leftSoftKey, rightSoftKey);
        }
    }

    private static void dispatchKey(int key) {
        int previousKey = heldKey;
        boolean directional = false;
        heldKey = key;
        keyDirX = matchesKey(key, 262152) ? -1 : matchesKey(key, 262156) ? 1 : 0;
        keyDirY = matchesKey(key, 262144) ? -1 : matchesKey(key, 262148) ? 1 : 0;
        if (matchesKey(key, 131100)) {
            sendSoftKey(3);
        } else if (matchesKey(key, 131102)) {
            sendSoftKey(4);
        } else if (matchesKey(key, 327703)) {
            sendSoftKey(1);
        } else if (keyDirX == 0 && keyDirY == 0) {
            if (matchesKey(key, 107)) {
                if (getCurrentState() != 2101) {
                    sendSoftKey(5);
                }
            } else if (matchesKey(key, 57)) {
                // This key emulates a tap at the current pointer position, and its release below
                // emulates the lift. It cancels key repeat.
                onPointerEvent(5, pointerX, pointerY);
                keyRepeatTimer = 0;
            }
        } else {
            sendSoftKey(2);
            directional = true;
        }
        // Auto-repeat is armed only when no key was held or the same key is pressed again, so
        // rolling onto a second direction does not repeat.
        if (directional && (previousKey == -1 || previousKey == key)) {
            keyRepeatTimer = 200;
        }
    }

    private static void releaseKey(int key) {
        // Releasing a different key while one is auto-repeating keeps that repeat going.
        if (keyRepeatTimer <= 0 || heldKey == key) {
            resetKeyState();
        }
        if (matchesKey(key, 57)) {
            onPointerEvent(7, pointerX, pointerY);
        }
    }

    private static void sendSoftKey(int key) {
        if (messagePanel[9] > -1 && hintVisible) {
            // While an active panel is open, keys never reach handleKey. A key that cleared no
            // flag closes the panel if it is key 1, or a soft key whose label is shown.
            if (!clearPanelFlag(key) && (key == 1 || key == 3 && leftSoftKey != -1 || key == 4 && rightSoftKey != -1)) {
                closePanel();
            }
            return;
        }
        // With the panel inactive, the key is still dropped while the current mode's half of
        // messagePanel[10] is set: the low half for mode 1, the high half for mode 0.
        if ((messagePanel[9] != 1 || (short) messagePanel[10] == 0) && (messagePanel[9] != 0 || messagePanel[10] >> 16 == 0)) {
            handleKey(getCurrentState(), key);
        }
    }

    private static void clearSoftKeys() {
        // A value of -1 means no soft key, and sendSoftKey treats that side as absent.
        leftSoftKey = -1;
        rightSoftKey = -1;
    }

    private static void resetKeyState() {
        // A heldKey of -1 means no key is held, and updateFrame's repeat logic relies on this.
        heldKey = -1;
        keyDirX = 0;
        keyDirY = 0;
        keyRepeatTimer = 0;
        keyRepeated = false;
    }

    // Closes the open message panel: mode -1 is "no panel" for isInRegion, sendSoftKey and
    // fractionOfSpan, and the closed panel no longer takes the keys.
    private static void closePanel() {
        messagePanel[9] = -1;
        hintVisible = false;
    }

    /**
     * Ends the round that finishTurn put off (winDeferred) because the board was still moving: it
     * defers only a won round, so once the board is at rest (or play is stopped, finished) the
     * win is given now. finishTurn starts the end sequence, and finishRound sets endingPhase, by
     * which updateFrame moves to 2003 once the entry queue is empty.
     */
    private static void finishDeferredRound(boolean finished) {
        finishTurn(true);
    }

    /**
     * Per-frame step of the 2149 dialog. Steps 0 and 1 move on by themselves after 500 ms each,
     * as a confirm does in handleKey; from step 2 on the dialog waits for input.
     */
    private static void updateDialog(int delta) {
        if (phaseStep < 2 && frameClock - phaseStepStart >= 500) {
            phaseStep = nextDialogStep();
            phaseStepStart = frameClock;
        }
    }

    /**
     * Per-frame step of the help cards (2144). The card size follows the 2160 option cards: 80%
     * of the screen width, at most 339 high. When the carousel rests on a card whose text is not
     * laid out yet, the text (labels[104 + slot], or labels[114 + slot] while the slot is locked)
     * is laid out in the card below its picture; the up/down arrows scroll it when it is taller.
     */
    private static void updateHelpCards() {
        levelCardWidth = screenWidth * 8 / 10;
        levelCardHeight = min(339, screenHeight - max(getFontHeight(1024), 53));
        levelCardMargin = 13;
        levelFocus = getCarouselIndex(0);
        int slot = levelFocus % 10;
        if (slot < 0) {
            slot += 10;
        }
        int bit = 1 << slot;
        String text = labels[((bit & earnedBonusBits) == bit ? 104 : 114) + slot];
        if (levelSelection == levelFocus && laidOutText == text) {
            return;
        }
        // The box drawCarousel paints the text in: 26 pixels in from the card sides, from its text
        // top (cursorTop there) down to 13 pixels above the card bottom.
        int top = (screenHeight - levelCardHeight >> 1 >> 1) + getFontHeight(1024) + 76 + 2 * levelCardMargin + 13;
        int height = levelCardHeight - getFontHeight(1024) - 2 * levelCardMargin - 102;
        layoutText(0, text, (screenWidth >> 1) - (levelCardWidth >> 1) + 26, top, levelCardWidth - 52, height, 0, 0, 0, true);
        levelSelection = levelFocus;
        canScroll = pageCount > 1;
    }
   private static void enableStages(int stageMask) {
      // Single-bit mask for the stage. It shifts left once per pass.
      int stageBit = 1;

      for(int stage = 0; stage <= 31; ++stage) {
         // Only stages that are requested and not yet enabled are set up, so an enabled stage
         // keeps its data.
         if((stageMask & stageBit) != 0 && (enabledStages & stageBit) == 0) {
            switch(stage) {
            case 0:
               buttonPositions = new int[4];
               // An existing array is zeroed and reused instead of being allocated again.
               if(spriteTrims == null) {
                  spriteTrims = new int[2620];
               } else {
                  fillInts(spriteTrims, 0);
               }

               fillInts(spriteTrims, 0);
               // Fills spriteTrims in place from the location held in constants entries 148 to
               // 150. constants must be loaded before stage 0 is enabled.
               loadInts(constants[148], constants[149], constants[150], spriteTrims);
               if(entityTable == null) {
                  entityTable = new int[6144];
               } else {
                  fillInts(entityTable, 0);
               }

               if(entityDrawOffsets == null) {
                  entityDrawOffsets = new int[30];
               } else {
                  fillInts(entityDrawOffsets, 0);
               }

               if(edgeTable2 == null) {
                  edgeTable2 = new int[40];
               } else {
                  fillInts(edgeTable2, 0);
               }

               // Must come after entityTable and entityDrawOffsets exist, because it fills both and
               // writes entityTable[0].
               resetEntityPool();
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
               if((loadedTextBanks & 8) == 0) {
                  ensureLabelsLoaded(3);
                  loadedTextBanks |= 8;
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

               if(typeIntroduced == null) {
                  typeIntroduced = new boolean[12];
               } else {
                  fillBools(typeIntroduced, false);
               }

               if(itemSlots == null) {
                  itemSlots = new int[8];
               } else {
                  fillInts(itemSlots, 0);
               }

               selectedItem = -1;
               if(nextBottomRow == null) {
                  nextBottomRow = new int[8];
               } else {
                  fillInts(nextBottomRow, 0);
               }

               if(recentMoveTimes == null) {
                  recentMoveTimes = new int[5];
               } else {
                  fillInts(recentMoveTimes, 0);
               }

               if(colorUseTimes == null) {
                  colorUseTimes = new int[6];
               } else {
                  fillInts(colorUseTimes, 0);
               }

               // entries must already hold eight non-null entries here. Disabling stage 0 sets
               // the array and its entries to null.
               for(int i = 0; i < 8; ++i) {
                  popupSlots[i].started = false;
                  popupSlots[i].time = 0;
                  popupSlots[i].icon = -1;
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
               prevGameTime = 0;
               gridFull = false;
               levelFailed = false;
               subMenuOpen = false;
               bossIndex = -1;
               bossX = 0;
               bossY = 0;
               bossHealth = 0;
               bossDefeated = false;
               shakeX = 0;
               shakeY = 0;
               // These tables are loaded only when null, so they stay across re-enables until
               // disabling stage 0 clears them.
               if(levelParamTable == null) {
                  levelParamTable = loadInts(0, 4372, 5340, null);
               }

               if(pointsTable == null) {
                  pointsTable = loadInts(0, 9712, 200, null);
               }

               if(puzzleMoveTargets == null) {
                  puzzleMoveTargets = loadBytes(0, 9912, 20, null);
               }

               if(puzzleBoards == null) {
                  puzzleBoards = loadBytes(0, 2772, 1600, null);
               }

               if(spawnTable == null) {
                  spawnTable = loadInts(0, 27332, 40, null);
               }

               if(paletteTable == null) {
                  paletteTable = loadInts(0, 27372, 48, null);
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
            enabledStages |= stageBit;
         }

         stageBit <<= 1;
      }

   }

   // Releases the data of every enabled stage whose bit is set in the mask.
   private static void disableStages(int stageMask) {
      int stageBit = 1;

      for(int stage = 0; stage <= 31; ++stage) {
         if((stageMask & stageBit) != 0 && (enabledStages & stageBit) != 0) {
            switch(stage) {
            // Only stage 0 releases data. Other stages just lose their bit. Tile sets and resource
            // packs keep their bits in loadedTileSets and loadedResourcePacks, so enabling a stage
            // again does not reload them.
            case 0:
               // spriteTrims, entityTable, entityDrawOffsets and edgeTable2 are kept, so stage 0 setup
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
               for(int i = 0; i < 8; ++i) {
                  popupSlots[i] = null;
               }

               popupSlots = null;
               rankTable = null;
               bonusTable = null;
               scoreTable = null;
               if(recentMoveTimes != null) {
                  recentMoveTimes = null;
                  recentMoveTimes = null;
               }

               recentMoveTimes = null;
               if(colorUseTimes != null) {
                  colorUseTimes = null;
                  colorUseTimes = null;
               }

               colorUseTimes = null;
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
               if(pointsTable != null) {
                  pointsTable = null;
                  pointsTable = null;
               }

               pointsTable = null;
               if(puzzleMoveTargets != null) {
                  puzzleMoveTargets = null;
                  puzzleMoveTargets = null;
               }

               puzzleMoveTargets = null;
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
               if(nextBottomRow != null) {
                  nextBottomRow = null;
                  nextBottomRow = null;
               }

               nextBottomRow = null;
               if(typeIntroduced != null) {
                  typeIntroduced = null;
                  typeIntroduced = null;
               }

               typeIntroduced = null;
               if(previewGems != null) {
                  previewGems = null;
                  previewGems = null;
               }

               previewGems = null;
               if(levelParamTable != null) {
                  levelParamTable = null;
                  levelParamTable = null;
               }

               levelParamTable = null;
               if(puzzleBoards != null) {
                  puzzleBoards = null;
                  puzzleBoards = null;
               }

               puzzleBoards = null;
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
            enabledStages &= ~stageBit;
         }

         stageBit <<= 1;
      }

   }

   private static void applyPendingRepaint() {
      // While suspended (appHidden), and without layoutBusy, the flag stays set, so the repaint
      // happens on a later call.
      if(dirty && (layoutBusy || !appHidden)) {
         dirty = false;
         instance.requestRepaint();
      }
   }

   private static int sign(int value) {
      if(value < 0) {
         return -1;
      }

      if(value > 0) {
         return 1;
      }

      return 0;
   }

   private static int max(int a, int b) {
      if(a > b) {
         return a;
      }

      return b;
   }

   private static int min(int a, int b) {
      if(a < b) {
         return a;
      }

      return b;
   }

   private static int abs(int value) {
      if(value < 0) {
         return -value;
      }

      return value;
   }

   // Moves from towards to by a scaled step, stopping exactly at the target.
   private static int stepToward(int current, int target, int rate, int minStep) {
      // Steps from current toward target by scaleStep(rate, distance) plus minStep and never passes target.
      // For example, from 10 toward 4 the distance is 6. If scaleStep returns 1 and minStep is 2, the
      // step is 3 and the result is 7. A step of 6 or more returns 4 exactly.
      int delta;
      int direction;
      // direction is the direction (plus or minus 1) and distance is the absolute distance.
      int distance = (direction = (delta = target - current) < 0 ? -1 : 1) * delta;
      int step;
      // Reaching or passing the target returns the target itself, so there is no overshoot.
      if((step = scaleStep(rate, distance) + minStep) >= distance) {
         return target;
      }

      return current + direction * step;
   }

   /**
    * Loads a tile set only the first time it is asked for. The id must be 0 to 31, since Java
    * masks the shift count to its low five bits.
    */
   private static void setTiles(int tileSet) {
      if((loadedTileSets & 1 << tileSet) == 0) {
         loadFrames(tileSet);
         loadedTileSets |= 1 << tileSet;
      }
   }

   /**
    * Same load-once rule as setTiles, using the resource pack bitmask.
    */
   private static void ensureResourcePack(int pack) {
      if((loadedResourcePacks & 1 << pack) == 0) {
         queueSound(pack);
         loadedResourcePacks |= 1 << pack;
      }
   }

   private static void fillInts(int[] array, int value) {
      int length = array.length;

      for(int i = 0; i < length; ++i) {
         array[i] = value;
      }

   }

   private static void fillBools(boolean[] array, boolean value) {
      int length = array.length;

      for(int i = 0; i < length; ++i) {
         array[i] = false;
      }

   }

   /**
    * Slot 0 gets a nonzero first word, so allocEntity never hands it out. Its word 2 is then free
    * to act as the head of the entity list that drawEntityList walks, and 0 can mean end of list.
    */
   private static void resetEntityPool() {
      fillInts(entityDrawOffsets, 0);
      fillInts(entityTable, 0);
      entityTable[0] = -559087361;
   }

   // Finds a free 12-int slot in the entity pool, doubling the pool when it is full.
   private static int allocEntity(int header) {
      while(true) {
         int poolLength = entityTable.length;

         for(int offset = 0; offset < poolLength; offset += 12) {
            if(entityTable[offset] == 0) {
               entityTable[offset] = header;
               return offset;
            }
         }

         // The pool is full, so it doubles. For example, 6144 ints (512 slots) becomes 12288 ints
         // (1024 slots). Old contents are copied to the same offsets, so offsets already handed
         // out stay valid. The next pass finds the first new slot at the old length.
         int[] newPool;
         fillInts(newPool = new int[poolLength << 1], 0);
         System.arraycopy(entityTable, 0, newPool, 0, poolLength);
         entityTable = null;
         entityTable = newPool;
      }
   }

   /**
    * The first word holds 3 in its low byte and kind shifted up by 8. For example, kind = 5 gives
    * 3 | 1280 = 1283. Word 4 is raised to at least 1. Words 1, 2, 5 and 6 are not set here.
    */
   private static int createEntity(int kind, int duration, int param0, int param1, int param2, int param3, int param4) {
      int entity = allocEntity(3 | kind << 8);
      entityTable[entity + 3] = 0;
      entityTable[entity + 4] = max(1, duration);
      entityTable[entity + 7] = param0;
      entityTable[entity + 8] = param1;
      entityTable[entity + 9] = param2;
      entityTable[entity + 10] = param3;
      entityTable[entity + 11] = param4;
      return entity;
   }

   /**
    * Draws the entity list that starts at entityTable[2], following word 2 of each entity until 0.
    * Word 1 of each entity is a key checked against triples in entityDrawOffsets: (threshold, dx, dy).
    */
   private static void drawEntityList(int unusedX, int unusedY) {
      int offsetX = 0;
      int offsetY = 0;
      int offsetIndex = 0;
      int threshold = entityDrawOffsets[0];

      for(int entity = entityTable[2]; entity != 0; entity = entityTable[entity + 2]) {
         int key = entityTable[entity + 1];

         // When the key reaches the current threshold, the offsets move to the next triple. This
         // is right only if the list is sorted by word 1, smallest first. A threshold of 0 or less
         // stops the advance and must appear before the end of entityDrawOffsets.
         while(threshold > 0 && key >= threshold) {
            offsetX = 0 + entityDrawOffsets[offsetIndex + 1];
            offsetY = 0 + entityDrawOffsets[offsetIndex + 2];
            offsetIndex += 3;
            threshold = entityDrawOffsets[offsetIndex];
         }

         drawEntity(entity, offsetX, offsetY);
      }

      // Then scans the whole pool and draws every in-use slot whose word 1 is 0, with no offset.
      int poolLength = entityTable.length;

      for(int offset = 0; offset < poolLength; offset += 12) {
         if(entityTable[offset] != 0 && entityTable[offset + 1] == 0) {
            drawEntity(offset, 0, 0);
         }
      }

   }

   // The part rate/4096 of distance (12-bit fixed point): rate 1024 gives a quarter. The product
   // is taken as a long, so 20.12 distances of a few thousand pixels do not overflow.
   private static int scaleStep(int rate, int distance) {
      return (int)((long)distance * rate >> 12);
   }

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
                int drawX = boardX + param0 % 8 * 28 + 14;
                int drawY = boardY + param0 / 8 * 27 + 13;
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
                        int targetX = boardX + param3 % 8 * 28 + 14 << 12;
                        int targetY = boardY + param3 / 8 * 27 + 13 << 12;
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
                        drawX = boardX + param0 % 8 * 28 + (param1 % 8 * 28 - param0 % 8 * 28) * time / duration;
                        drawY = boardY + param0 / 8 * 27 + (param1 / 8 * 27 - param0 / 8 * 27) * time / duration;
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
                        drawText(5, value + "", drawX, drawY - (getFontHeight(5) >> 1), 0x11);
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
        // variantPlaces holds records of 12 ints. Slot 0 keeps the type in its low byte and the kind
        // above it. Only type 3 entries advance; for them slot 3 is elapsed time and slot 4 is
        // duration rather than x and y.
        for (int entry = 0; entry < length; entry += 12) {
            int type;
            if ((type = entityTable[entry] & 0xFF) == 3) {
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
                        if (shown == 0 && pendingPoints == 0 && lastPoints > 0) {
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
                        bonusBannerTimer = 600;
                    }
                    // Setting count to 0 makes the reward happen once. In level state 2101 it pays
                    // coins, 10 on row 6 and 5 otherwise; in other states it counts a collected
                    // item.
                    if (time >= duration && count > 0) {
                        if (getCurrentState() == 2101) {
                            if (roomOf(chestCell) == 6) {
                                coinBalance += 10;
                            } else {
                                coinBalance += 5;
                            }
                            // the coins and the opened chest are kept
                            progressChanged = true;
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
                if (getCurrentState() == 2002 && kind == 24) {
                    if (autoPlay) {
                        // In autoplay the elapsed time is pulled back by frameDelta, which holds
                        // this entry while paused.
                        entityTable[entry + 3] -= frameDelta;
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
                    // Entries form a singly linked list whose head link is variantPlaces[2], with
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
    private static int getSpriteSize(int index) {
        // spriteTrims holds records of 5 ints: image, dx, dy, width, height. A record for image
        // 935 takes precedence over the image's own size.
        for (int i = 0, j = spriteTrims.length; i < j; i += 5) {
            if (spriteTrims[i] == 935)
                return (spriteTrims[i + 3]) << 16 & 0xFFFF0000 | (spriteTrims[i + 4]) & 0xFFFF;
        }
        return imageWidth(935) << 16 & 0xFFFF0000 | imageHeight(935) & 0xFFFF;
    }

    private static void drawAlignedSprite(int image, int x, int y, int anchor, int side) {
        if (image >= 0) {
            for (int i = 0, j = spriteTrims.length; i < j; i += 5) {
                if (spriteTrims[i] != image) continue;
                int dx = spriteTrims[i + 1], dy = spriteTrims[i + 2], w = spriteTrims[i + 3],
                        h = spriteTrims[i + 4];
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
    private static void changeScreen(int screenId, boolean reentry) {
        // Every way into a screen ends here (setState and the two-argument callers), so the id is
        // stored first: the switches below and setHitBoxScreen read it back through getCurrentState. A
        // screen entered again keeps the one below it for getPreviousState.
        if (screenId != currentState) {
            previousState = currentState;
            currentState = screenId;
            // The message panel belongs to the screen that opened it; the entry actions below
            // open the new screen's own.
            closePanel();
        }
        resetKeyState();
        clearSoftKeys();
        boolean autoMoved = false;
        switch (screenId) {
            case 2001:
                itemTable[2686] = 2;
                itemTable[2698] = 2;
                if (gameMode == MODE_QUEST) {
                    itemTable[2635] = 34;
                }
                endingPhase = 0;
                attractTimer = 0;
                // fall through
            case 2003:
            case 2004:
            case 2006:
            case 2069:
            case 2080:
            case 2149:
            case 2150:
            case 2161:
            case 2162:
                leftSoftKey = 22;
                break;

            case 2002:
                rightSoftKey = 25;
                if (getCurrentState() == builtScreenId) {
                    rebuildHitBoxes();
                    break;
                }
                // setHitBoxScreen runs again after the switch, so this stage starts twice on this path.
                setHitBoxScreen(getCurrentState());
                break;

            case 2005:
                leftSoftKey = 26;
                rightSoftKey = 27;
                break;

            case 2064:
                rightSoftKey = 5;
                leftSoftKey = 22;
                break;

            case 2096:
                showStateControls(screenId);
                itemTable[2686] = 2;
                itemTable[2635] = 35;
                setupLevel(reentry, false, true);
                resetCursor();
                setCursor(10, 0);
                rightSoftKey = 5;
                leftSoftKey = 22;
                break;

            case 2101:
                leftSoftKey = 22;
                rightSoftKey = 5;
                // The result is kept for the second switch. Case 2101 there skips
                // showRoomCaption when the phase started on its own.
                autoMoved = tryOpenMapDialog(true);
                if (!autoMoved) {
                    showStateControls(screenId);
                }
                hudAlpha = 101;
                itemTable[2635] = 35;
                itemTable[2686] = 0;
                if (saveData[8] == 1) {
                    itemTable[2698] = 0;
                }
                break;

            case 2144:
                rightSoftKey = 5;
                break;

            case 2160:
                rightSoftKey = 5;
                break;

            default:
                break;
        }
        // This runs after the first switch. Case 2002 therefore compares the level state against
        // the previous builtScreenId, not 0.
        builtScreenId = 0;
        clearHitBoxes();
        setHitBoxScreen(getCurrentState());
        clearInput();
        // On re-entry only the shared setup above runs. The per-screen entry actions below, and
        // the reset of tallyDuration, are skipped. autoMoved is then never read.
        if (reentry) {
            return;
        }
        tallyDuration = 0;
        switch (screenId) {
            case 0:
                setSplashPhase(true);
                return;

            case 1000:
                clearOverlay();
                itemTable[2690] = 0;
                if (saveData[8] == 1) {
                    itemTable[2698] = 0;
                }
                return;

            case 2000:
                setSplashPhase(false);
                itemTable[2690] = 2;
                itemTable[2682] = 2;
                clearOverlay();
                if (hudAlpha == 16) {
                    if (gameMode == MODE_QUEST) {
                        changeScreen(2101, true);
                        // break leaves the switch, which has the same effect as return here.
                        break;
                    }
                    setState(2096);
                }
                return;

            case 2001:
                clearOverlay();
                showStateControls(screenId);
                itemTable[2682] = 0;
                hudAlpha = 1;
                resetCursor();
                sweepPhase = false;
                fallPhase = false;
                floodPhase = false;
                wrapRow = 0;
                sweepOrigin = 0;
                bonusActive2 = false;
                flyInOrigin = 0;
                lowerFlyInOrigin = 0;
                leftMargin = 0;
                topMargin = 0;
                chestOpened = false;
                coinCount2 = 0;
                coinBonus = 0;
                healthPoints = 0;
                fillInts(inventory, 0);
                equippedItem = 0;
                spawnColumn = 0;
                extraOffered = false;
                bossDefeated = false;
                hintCost = 0;
                hasExtra = false;
                hintLeft = 0;
                blockX = 0;
                blockY = 0;
                bonusBannerTimer = 1500;
                figureBob = 0;
                figureBobDir = 1;
                figureClock = 0;
                blockRow = 0;
                blockCount = 0;
                blockOffset = 0;
                groupSize = 0;
                boardCursorCol = 0;
                boardCursorRow = 0;
                clearTimer = 0;
                scoreFadeTimer = 0;
                riseTimer = 0;
                specialClear = false;
                rowsRemaining = 0;
                // The level is built after the resets above, which clear some of the fields it
                // sets (rows left, cursor, rising column).
                initLevel();
                layoutBoard();
                return;

            case 2002:
                return;

            case 2003: {
                tallyComplete = false;
                tallyDuration = 0;
                String levelStr = labels[241];
                if ((difficulty == 5 || difficulty == 6) && goalReached) {
                    levelStr += labels[234];
                } else if (gameMode == MODE_QUEST && goalReached) {
                    levelStr += labels[232];
                } else {
                    levelStr += labels[233];
                }
                levelStr += labels[240];
                levelStr += labels[235];
                // The running tallyDuration value is threaded through every max call, so the order of
                // the calls matters.
                tallyDuration = max(tallyDuration, 2000);
                if (difficulty == 2) {
                    levelStr += labels[237];
                    tallyDuration = max(tallyDuration, 2500);
                } else {
                    levelStr += labels[236];
                    tallyDuration = max(tallyDuration, 2500);
                }
                if (gameMode == MODE_QUEST) {
                    levelStr += labels[238];
                    tallyDuration = max(tallyDuration, 2750);
                }
                showText(levelStr);
                setIcon(3);
                setTimer(4);
                noteLevelResult(true, goalReached);
                saveState();
                return;
            }

            case 2004:
                showText(labels[242]);
                setTimer(4);
                // A best score made in a lost level is kept too (finishRound).
                saveState();
                return;

            case 2005:
                showText(labels[194]);
                setTimer(4);
                return;

            case 2006: {
                String frenzyLabel = labels[217];
                // Difficulty 0 to 6 selects labels[218] to labels[224]. Mode 2 with stageIndex 5
                // overrides this with labels[187].
                frenzyLabel += (gameMode == MODE_QUEST && stageIndex == 5) ? labels[187] : labels[218 + difficulty];
                if (gameMode == MODE_QUEST) {
                    frenzyLabel += labels[225 + goalKind];
                } else if (difficulty == 2) {
                    // cellParam must index puzzleMoveTargets here.
                    frenzyLabel += '\n' + replacePlaceholder(labels[46], puzzleMoveTargets[cellParam] + "", 1);
                }
                showText(frenzyLabel);
                setIcon(3);
                setTimer(25);
                return;
            }

            case 2064:
                if (tryShowNotice(21)) {
                    buildHitBoxes(2064);
                }
                saveState();
                setMenuFromKey(screenId);
                rebuildMenu();
                return;

            case 2069:
                setMenuFromKey(screenId);
                rebuildMenu();
                return;

            case 2080: {
                int msgId = -1;
                // Maps unlockedId to a message id. Levels 1 to 7 map to 124 to 130, 9 to 14 map to
                // 175 to 180, and 15 to 20 map to 131 to 136. So unlockedId 10 shows labels[176].
                // Values 22 to 24 and anything above 28 leave msgId at -1, and nothing is shown.
                if (unlockedId == 0) {
                    msgId = 115;
                } else if (unlockedId < 8) {
                    msgId = 124 + unlockedId - 1;
                } else if (unlockedId == 8) {
                    msgId = 181;
                } else if (unlockedId < 15) {
                    msgId = 175 + unlockedId - 9;
                } else if (unlockedId < 21) {
                    msgId = 131 + unlockedId - 15;
                } else if (unlockedId == 21) {
                    msgId = 182;
                } else if (unlockedId == 27) {
                    msgId = 186;
                } else if (unlockedId == 28) {
                    msgId = 185;
                } else if (unlockedId == 26) {
                    msgId = 183;
                } else if (unlockedId == 25) {
                    msgId = 188;
                }
                if (msgId > -1) {
                    showText(labels[msgId]);
                    setIcon(2);
                    setTimer(4);
                }
                return;
            }

            case 2096:
                if (!musicEnabled) {
                    onLevelChange(screenId);
                }
                return;

            case 2101:
                if (musicEnabled) {
                    isRetrying = true;
                }
                onLevelChange(screenId);
                if (!autoMoved) {
                    showRoomCaption();
                }
                return;

            case 2144:
                enableStages(16);
                hudAlpha = 144;
                initLayout();
                return;

            case 2149:
                if (confirmCode == 0 || confirmCode == 1) {
                    enableStages(32);
                }
                startDialog();
                return;

            case 2150:
                // Each difficulty owns one bit of completedVariants; difficulty 3 tests 8. The first
                // visit at a difficulty sets the bit and shows the message. A visit whose bit is
                // already set starts a new game instead.
                if ((1 << difficulty & completedVariants) != 1 << difficulty) {
                    completedVariants |= 1 << difficulty;
                    saveState();
                    showText(labels[241] + labels[36 + difficulty] + '\n' + labels[173]);
                    setTimer(4);
                    setIcon(3);
                    return;
                }
                leaveLevel();
                break;

            case 2160:
                layoutOptionCards();
                return;

            case 2161: {
                int codeMsgId;
                if (codeAccepted) {
                    // The timer is set even when clickedOption is -1 and no text is shown.
                    codeMsgId = 88 + promptedOption;
                    setTimer(8);
                } else {
                    codeMsgId = 90 + promptedOption;
                    setTimer(6);
                }
                if (promptedOption > -1 && codeMsgId > -1) {
                    showText(labels[codeMsgId]);
                    setIcon(2);
                    applyOptionCode();
                }
                return;
            }

            case 2162:
                if (touchY > -1) {
                    // touchY 0 shows labels[92]. Negative touchY shows nothing but still leaves the
                    // earlier setup in place.
                    String chipRank = labels[91 + 1 + touchY];
                    showText(chipRank);
                    setIcon(2);
                    setTimer(4);
                }
                return;

            default:
                break;
        }
    }

    /**
     * key uses the same screen ids as changeScreen, and repeatCount is the action code.
     */
    private static void handleKey(int key, int repeatCount) {
        if (isInputBlocked(repeatCount)) {
            return;
        }
        // Action codes are 1 or 3 for confirm, 2 for move (keyDirX/keyDirY), 4 for back and 5 for
        // jump. Code 3 is told apart from 1 further down.
        boolean clearPressed = repeatCount == 1 || repeatCount == 3;
        boolean backward = repeatCount == 4;
        boolean forward = repeatCount == 2;
        boolean jumpPressed = repeatCount == 5;
        // These sounds play before dispatch, so every screen gets them for codes 3 and 4.
        if (repeatCount == 3) {
            playSound(1, 1, 1);
        }
        if (backward) {
            playSound(0, 1, 1);
        }
        if (key == 2001) {
            if (clearPressed) {
                attractTimer = 3001;
            }
            return;
        }
        if (key == 2006) {
            if (clearPressed) {
                hudAlpha = 2;
                changeScreen(2002, false);
                playSound(5, 1, 1);
            }
            return;
        }
        if (key == 2002) {
            // Back on screen 2002 goes to resetScreen only when choiceGridOpen is false. With
            // choiceGridOpen set, back matches no branch inside and is ignored.
            if (!backward || choiceGridOpen) {
                if (clearPressed) {
                    if (repeatCount == 3) {
                        // With gameMode already 2, the trailing test reduces to stageIndex != 5
                        // || !bossTurn.
                        if (gameMode == MODE_QUEST && difficulty != 2 && heldItemCount > 0 && boardLive && !choiceGridOpen
                                && (gameMode != MODE_QUEST || stageIndex != 5 || !bossTurn)) {
                            fadeReverse = true;
                            return;
                        }
                        if (difficulty == 2) {
                            // This undoes a fast drop. It restores boardCellCount() cell flags from
                            // gridNormalsX, restores footerGap, and rolls back the counters. Both
                            // arrays must hold at least boardCellCount() entries. Clearing undoAvailable
                            // afterwards makes the undo apply once.
                            if (undoAvailable) {
                                System.arraycopy(gridNormalsX, 0, baseTiles, 0, boardCellCount());
                                currentScore = undoScore;
                                attemptCount--;
                                acceptedMoves--;
                                placedCellCount += undoClearedCells;
                            }
                            undoAvailable = false;
                        }
                    } else if (!choiceGridOpen && (gameMode != MODE_QUEST || stageIndex != 5 || !bossTurn) && !holdingPiece) {
                        tryCursorSelect();
                        flushPendingBits();
                    } else {
                        if (!holdingPiece) {
                            if (choiceGridOpen) {
                                useChosenItem();
                            }
                            return;
                        }
                        placeBonusPiece(true, -1);
                    }
                } else if (forward) {
                    if (!choiceGridOpen && (gameMode != MODE_QUEST || stageIndex != 5 || !bossTurn) && !holdingPiece) {
                        tryMoveCursor(keyDirX, keyDirY);
                        flushPendingBits();
                    } else if (holdingPiece) {
                        moveCursor(keyDirX, keyDirY, keyRepeated, false);
                    } else {
                        if (!choiceGridOpen) {
                            return;
                        }
                        int dx = keyDirX;
                        int dy = keyDirY;
                        // Operator precedence makes this (gameMode != MODE_QUEST && state != 2064) ||
                        // ownedUpgrades[0] != 1. The free 3-column grid below is used only when
                        // mode 2 or state 2064 holds and ownedUpgrades[0] is 1. Every other case
                        // uses the cross layout.
                        if (gameMode != MODE_QUEST && getCurrentState() != 2064 || ownedUpgrades[0] != 1) {
                            // Cross-shaped movement around the centre of a 3x3 layout
                            if (itemChoiceCol == 1 && choiceRow == 1) {
                                itemChoiceCol += dx;
                                choiceRow += dy;
                            } else if (itemChoiceCol != 1) {
                                // Here the cursor is on a side arm, which is row 1. A vertical
                                // press jumps to the top or bottom arm in column 1. A horizontal
                                // press stays within columns 0 to 2.
                                if (dy != 0) {
                                    choiceRow += dy;
                                    itemChoiceCol = 1;
                                }
                                if (dx != 0 && itemChoiceCol + dx >= 0 && itemChoiceCol + dx <= 2) {
                                    itemChoiceCol += dx;
                                }
                            } else {
                                // The centre was handled above, so row 1 here means no move
                                // applies.
                                if (choiceRow == 1) {
                                    return;
                                }
                                if (dx == 0) {
                                    if (dy != 0 && choiceRow + dy >= 0 && choiceRow + dy <= 2) {
                                        choiceRow += dy;
                                    }
                                    return;
                                }
                                // From the top or bottom arm, a horizontal press goes through the
                                // centre row to the side arm.
                                choiceRow = 1;
                                itemChoiceCol += dx;
                            }
                        } else if (itemChoiceCol + dx >= 0 && itemChoiceCol + dx < 3 && choiceRow + dy >= 0 && choiceRow + dy < choiceRows) {
                            itemChoiceCol += dx;
                            choiceRow += dy;
                        }
                    }
                } else if (jumpPressed && (gameMode != MODE_QUEST || stageIndex != 5)) {
                    insertRowBelow();
                }
                return;
            }
            keyRepeatTimer = 0;
            resetScreen();
        } else {
            if (key == 2003 || key == 2004 || key == 2005) {
                if (clearPressed) {
                    if (key == 2004) {
                        playSound(5, 1, 1);
                        changeScreen(2005, false);
                    } else if (key == 2005) {
                        playSound(5, 1, 1);
                        currentScore = 0;
                        if (bossLevel) {
                            resetVisitor();
                        }
                        changeScreen(2001, false);
                    } else {
                        if (key != 2003) {
                            return;
                        }
                        // Each confirm advances a single step. The first press grants the extra,
                        // and hasExtra keeps that branch from running again. A later press may
                        // record tallyDuration into messagePanel[12]. After that the value is no longer
                        // smaller, so the next press moves on.
                        if (extraOffered && !hasExtra) {
                            bossDefeated = true;
                            hasExtra = true;
                            tallyComplete = true;
                            grantExtraAward();
                            playSound(46, 1, 1);
                        } else if (messagePanel[9] == 0 && messagePanel[12] < tallyDuration) {
                            messagePanel[12] = tallyDuration;
                        } else {
                            playSound(5, 1, 1);
                            if (gameMode == MODE_QUEST) {
                                boolean retry = true;
                                leaveLevel();
                                applyQuestResult(retry);
                            } else {
                                // The attempt limit is 20 for difficulties 0 to 4, 1 for 5 and 6,
                                // and 0 for any other value.
                                int maxAttempts = 0;
                                switch (difficulty) {
                                    case 0:
                                        maxAttempts = 20;
                                        break;

                                    case 1:
                                        maxAttempts = 20;
                                        break;

                                    case 2:
                                        maxAttempts = 20;
                                        break;

                                    case 3:
                                        maxAttempts = 20;
                                        break;

                                    case 4:
                                        maxAttempts = 20;
                                        break;

                                    case 5:
                                        maxAttempts = 1;
                                        break;

                                    case 6:
                                        maxAttempts = 1;
                                        break;

                                    default:
                                        break;
                                }
                                // cellParam is incremented before the comparison. With a limit of
                                // 20, cellParam 18 becomes 19 and the next stage starts. Cellparam
                                // 19 becomes 20 and screen 2150 opens. Any later value starts a
                                // new game.
                                if (++cellParam < maxAttempts) {
                                    changeScreen(2001, false);
                                } else {
                                    // Difficulties 5 and 6 never reach screen 2150, even when
                                    // cellParam hits the limit exactly.
                                    if (difficulty == 5 || difficulty == 6 || cellParam != maxAttempts) {
                                        leaveLevel();
                                        return;
                                    }
                                    changeScreen(2150, false);
                                }
                            }
                        }
                    }
                } else if (key == 2005 && backward) {
                    playSound(5, 1, 1);
                    if (gameMode == MODE_QUEST) {
                        boolean retry = false;
                        leaveLevel();
                        applyQuestResult(retry);
                        return;
                    }
                    leaveLevel();
                }
                return;
            }
            if (key == 2096 || key == 2101) {
                if (backward) {
                    // On 2101, back leaves through resetScreen. On 2096 it only sets mapExitPending.
                    if (key != 2096) {
                        keyRepeatTimer = 0;
                        resetScreen();
                        return;
                    }
                    if (key == 2096) {
                        mapExitPending = true;
                        return;
                    }
                    if (key == 2101) {
                        mapExitPending = true;
                    }
                } else {
                    if (forward) {
                        handleInput(key, keyDirX, keyDirY);
                        return;
                    }
                    if (clearPressed) {
                        if (key == 2101) {
                            handleCellAction();
                            return;
                        }
                        startGamePending = true;
                    }
                }
                return;
            }
            if (key == 2144) {
                if (!backward) {
                    if (forward) {
                        int dx = keyDirX;
                        int dy = keyDirY;
                        if (dx > 0) {
                            selectById(2);
                            incrementIndex(0);
                        }
                        if (dx < 0) {
                            selectById(1);
                            decrementIndex(0);
                        }
                        // Vertical moves scroll only when canScroll is set. Up maps to navigation
                        // code 4 and down to code 2.
                        if (canScroll && dy != 0) {
                            if (dy < 0) {
                                handleKeyNavigation(4);
                                return;
                            }
                            if (dy > 0) {
                                handleKeyNavigation(2);
                            }
                        }
                    }
                    return;
                }
                // Leaving 2144 clears stage bit 16, which is the bit changeScreen set on entry.
                // Screen 2160 does not touch stage bits.
                popPage();
                clearInput();
                clearSprites();
                disableStages(16);
            } else if (key == 2160) {
                if (backward) {
                    popPage();
                    clearInput();
                    clearSprites();
                } else {
                    if (!clearPressed) {
                        if (forward) {
                            int dx = keyDirX;
                            int dy = keyDirY;
                            if (dx > 0) {
                                selectById(2);
                                incrementIndex(0);
                            }
                            if (dx < 0) {
                                selectById(1);
                                decrementIndex(0);
                            }
                            if (optionSettled && dy != 0) {
                                if (dy < 0) {
                                    handleKeyNavigation(4);
                                    return;
                                }
                                if (dy > 0) {
                                    handleKeyNavigation(2);
                                }
                            }
                        }
                        return;
                    }
                    if (optionFocus < 2 && !isOptionOn(optionFocus)) {
                        promptOptionCode(optionFocus);
                    } else if (optionFocus > 1) {
                        switchOption(optionFocus);
                    }
                }
            } else {
                if (key == 2080) {
                    if (clearPressed) {
                        playSound(5, 1, 1);
                        returnToPreviousScreen();
                        bossPhase2 = 1;
                        // unlockedId 21 always continues to state 2064 instead of the current level
                        // state.
                        if (unlockedId == 21) {
                            buildHitBoxes(2064);
                            setHitBoxScreen(2064);
                            return;
                        }
                        buildHitBoxes(getCurrentState());
                        setHitBoxScreen(getCurrentState());
                    }
                    return;
                }
                if (key == 2161) {
                    if (clearPressed) {
                        playSound(5, 1, 1);
                        returnToPreviousScreen();
                    }
                    return;
                }
                if (key == 2162) {
                    if (clearPressed) {
                        playSound(5, 1, 1);
                        returnToPreviousScreen();
                    }
                    return;
                }
                if (key != 2064 && key != 2069) {
                    if (key == 2149) {
                        // This check runs before the action code is examined, so it can advance
                        // the phase on any input, moves included.
                        if (messagePanel[9] > -1 && isPictureTutorial(confirmCode)) {
                            endDialog();
                        }
                        if (clearPressed) {
                            if (phaseStep == 4) {
                                endDialog();
                            } else if (phaseStep == 2) {
                                showDialog(confirmCode);
                            } else {
                                // phaseStepStart records the tick at which the new phase step began.
                                phaseStep = nextDialogStep();
                                phaseStepStart = frameClock;
                            }
                        }
                        if (backward) {
                            endDialog();
                        }
                        return;
                    }
                    if (key == 2150) {
                        leaveLevel();
                    }
                } else {
                    int dy = keyDirY;
                    // In sub-menu 2 confirm selects slots and back is ignored. Back in any other
                    // menu only sets menuBackPending.
                    if (clearPressed && activeMenu == 2) {
                        selectCursorSlots();
                    } else {
                        if (activeMenu == 2 || !backward) {
                            if (activeMenu == 0) {
                                if (forward) {
                                    // Java's % keeps the sign of the dividend, so 3 is added
                                    // before the second modulo to wrap into 0..2. For example,
                                    // shopOption 0 with dy -1 gives (-1 % 3 + 3) % 3 = 2.
                                    shopOption = (byte) (((shopOption + dy) % 3 + 3) % 3);
                                } else {
                                    if (!clearPressed) {
                                        return;
                                    }
                                    // shopOption 0, 1 and 2 open sub-menus 1, 2 and 3.
                                    if (shopOption == 0) {
                                        activeMenu = 1;
                                        rebuildMenu();
                                    } else if (shopOption == 1) {
                                        activeMenu = 2;
                                        rebuildMenu();
                                    } else if (shopOption == 2) {
                                        activeMenu = 3;
                                        rebuildMenu();
                                    }
                                }
                            } else {
                                if (activeMenu == 1 && clearPressed) {
                                    handleAction(3);
                                    return;
                                }
                                if (activeMenu == 3 && clearPressed) {
                                    handleAction(9);
                                }
                            }
                            return;
                        }
                        menuBackPending = true;
                    }
                }
            }
        }
    }

    private static int getCurrentState() {
        return currentState;
    }

    private static int getPreviousState() {
        return previousState;
    }

    private static void setState(int state) {
        changeScreen(state, false);
    }

    /**
     * Closes a message screen (2080, 2161, 2162) and goes back to the screen under it. Only the
     * shared setup runs again (soft keys, hit boxes), not its entry actions.
     */
    private static void returnToPreviousScreen() {
        changeScreen(previousState, true);
    }

    /**
     * Quest mode only, once the level is left for the map: a won level opens the next level node
     * of its room (roomOpenNodes[room] counts the room's open nodes), with the chests, switches and
     * gate that follow it; the room's last level opens the room behind it (furthestRoom is the
     * furthest room open, saved with the rest). A lost level changes nothing.
     */
    private static void applyQuestResult(boolean won) {
        int room = roomOf(cellParam);
        int end = firstNodeOfRoom(room + 1);
        int next = cellParam;
        if (gameMode == MODE_QUEST && won) {
            while (++next < end && spriteData[next * 11 + 2] >= 8) {
            }
            if (next < end) {
                while (++next < end && spriteData[next * 11 + 2] >= 8) {
                }
                roomOpenNodes[room] = max(roomOpenNodes[room], next - firstNodeOfRoom(room));
                progressChanged = true;
            } else if (room == furthestRoom) {
                furthestRoom = room + 1;
                if (room < 6) {
                    roomOpenNodes[room + 1] = max(roomOpenNodes[room + 1], 1);
                }
            }
        }
    }

    // A boss level (bossLevel) starts again: its visitor (tickVisitor) begins a new cycle, with
    // nothing queued, marked, dropping or sliding.
    private static void resetVisitor() {
        visitorCycleTime = 0;
        visitorActive = false;
        visitorBusy = false;
        visitorSpawnsDone = 0;
        gateOpen = false;
        visitorArrived = false;
        queueHead = 0;
        fillInts(unitQueue, -1);
        slidingColumn = -1;
        visitorRow = -1;
        visitorActing = false;
    }

    /**
     * Opens the message panel with a text: mode 0, tally clock and typing flags at 0, no icon.
     * setIcon and setTimer follow.
     */
    private static void showText(String text) {
        messagePanel[9] = 0;
        messagePanel[10] = 0;
        messagePanel[11] = 0;
        messagePanel[12] = 0;
        // The panel spans the screen width but a sixteenth on each side, fitted to the text height
        // and centred on the screen; its box and text origin are kept for drawOverlays and taps.
        layoutText(1024, "\u0016" + text, screenWidth >> 4, screenHeight >> 3, screenWidth - (screenWidth >> 3),
                screenHeight - (screenHeight >> 2), 13, 13, 12, true);
    }

    // Panel element drawn under the text (drawElement kind 3000): 2 notice, 3 result, 4 bubble.
    private static void setIcon(int style) {
        messagePanel[11] = style;
    }

    // Per-message code of the panel (soft-key label or display time); 4 lets a tap anywhere
    // close it.
    private static void setTimer(int code) {
        messagePanel[15] = code;
    }

    // Result of the level, kept for the save that follows: the extra award is offered once a
    // won level also reached its goal.
    private static void noteLevelResult(boolean won, boolean bonus) {
        extraOffered = won && bonus;
    }

    // Extra award: the tally is shown complete at once and a burst plays on the board centre.
    private static void grantExtraAward() {
        messagePanel[12] = tallyDuration;
        createEntity(3, 250, 36, 0, 0, 0, 0);
    }

    // Splash/loading phase flag of the menu loop: set on state 0, cleared on 2000.
    private static void setSplashPhase(boolean paused) {
        inSplash = paused;
    }

    // Inverse of openOverlay: the menu loop sound stops.
    private static void clearOverlay() {
        setEffectActive(false);
    }

    // The cursor of the 3x3 item-choice grid goes back to its centre.
    private static void resetCursor() {
        itemChoiceCol = 1;
        choiceRow = 1;
    }

    private static void setCursor(int x, int y) {
        cursorX = x;
        listVisibleRows = y;
    }

    /**
     * The first time the map opens, its picture dialog (code 1) opens on 2149 instead of the map
     * menu, as showIntro starts code 0. Returns true when it did.
     */
    private static boolean tryOpenMapDialog(boolean auto) {
        if (auto && !mapIntroShown) {
            mapIntroShown = true;
            confirmCode = 1;
            setState(2149);
            return true;
        }
        return false;
    }

    // The map shows the caption of the walker's room.
    private static void showRoomCaption() {
        refreshMapBoxes();
    }

    // Input is dropped while a finished level waits for its result screen.
    private static boolean isInputBlocked(int action) {
        return currentState == 2002 && endingPhase != 0;
    }

    // Starts the 2149 dialog: its first step begins now.
    private static void startDialog() {
        phaseStep = 0;
        phaseStepStart = frameClock;
    }

    // Steps 0 and 1 lead to 2, where confirm shows the page.
    private static int nextDialogStep() {
        return phaseStep < 2 ? phaseStep + 1 : phaseStep;
    }

    // The picture tutorials (codes 0 and 1, stage 32) go on with any key.
    private static boolean isPictureTutorial(int code) {
        return code == 0 || code == 1;
    }

    // Shows the dialog page in a speech bubble; the next confirm ends the dialog.
    private static void showDialog(int code) {
        showText(labels[code == 1 ? 164 : 137]);
        setIcon(4);
        setTimer(4);
        phaseStep = 4;
    }

    // Ends the 2149 dialog: the bubble and stage 32 go, and the screen under it returns.
    private static void endDialog() {
        disableStages(32);
        phaseStep = 0;
        setState(previousState);
    }

    /**
     * Start-up: panel and help arrays start closed (mode -1). On 2144 the cards are laid out as the
     * 2160 options are (layoutOptionCards): the wrapping carousel of the ten cards, unit 0, and its left
     * and right arrows, units 1 and 2; no card text is laid out yet.
     */
    private static void initLayout() {
        fillInts(messagePanel, 0);
        fillInts(messagePanelValues, 0);
        messagePanel[9] = -1;
        messagePanelValues[9] = -1;
        if (currentState == 2144) {
            canScroll = false;
            levelSelection = -1;
            clearSprites();
            createCarousel(0, 10, true, false, 5, 20, 0, 0, screenWidth, min(339, screenHeight - max(getFontHeight(1024), 53)));
            int arrowY = screenHeight - max(getFontHeight(1024), 53) >> 1;
            addSpriteAt(1, null, 5, 6, 0, arrowY, 52, 59);
            addSpriteAt(2, null, 5, 10, screenWidth, arrowY, 52, 59);
            rebuildHitBoxes();
        }
    }

    // Stage changes made just before take effect: the current screen's hit boxes are rebuilt.
    private static void refreshHitBoxes() {
        setHitBoxScreen(currentState);
    }
    private static void drawState(int state) {
        if (state == 0) {
            drawSceneBackground(-1);
            // logo eases in and out over a 3000 tick cycle
            int fadeIn = (6000 - splashTimeLeft) % 3000;
            int fadeOut = 3000 - (6000 - splashTimeLeft) % 3000;
            if (fadeIn > 1024) {
                fadeIn = 1024;
            }
            if (fadeOut > 1024) {
                fadeOut = 1024;
            }
            // Worked values: a phase of 0 gives scale 2047, a phase from 1024 to 1976 gives 1023,
            // and a phase of 2999 gives 1. Multiplied into the y offset and shifted by 10, this
            // puts the logo at about twice its resting y, then at its resting y, then near 0.
            int scale = 1024 - ((1024 - (1024 - fadeIn) * (1024 - fadeIn) >> 10) + ((1024 - fadeOut) * (1024 - fadeOut) >> 10));
            // Above 3000, image 464 is drawn with a smaller offset below centre. Otherwise image
            // 52 is drawn.
            if (splashTimeLeft > 3000) {
                drawFrame(464, screenWidth >> 1, ((screenHeight >> 1) + 20) * scale >> 10, 33, 0);
                return;
            }
            drawFrame(52, screenWidth >> 1, ((screenHeight >> 1) + 84) * scale >> 10, 33, 0);
            return;
        }
        // States 2096, 2101 and gameplay states draw the scene. States 2080, 2162 and 2161 redraw
        // the previous state underneath.
        if (state != 2096 && state != 2101 && !isGameplayState(state)) {
            if (state != 2080 && state != 2162) {
                if (state == 2161) {
                    drawState(getPreviousState());
                } else if (state != 2064 && state != 2069) {
                    if (state == 2149) {
                        if (confirmCode == 0) {
                            drawSky(-1);
                        } else if (confirmCode == 1) {
                            drawSky(-1);
                            if (lastSelection == 1) {
                                graphics.setColor(16434666);
                                drawText(1024, labels[164], screenWidth >> 1, (screenHeight >> 1) - getFontHeight(1024), 17);
                            }
                        }
                    } else {
                        drawOtherState(state);
                    }
                } else {
                    // States 2064 and 2069 draw state 2101 first, then a result page on top of it.
                    drawState(2101);
                    if (activeMenu == 0) {
                        int fontHeight = getFontHeight(1024);
                        int centerX = screenWidth >> 1;
                        int rowHeight = getItemHeight();
                        int textWidth = 0;
                        int optionCount = 0;
                        for (int i = 0; i < 3; i++) {
                            String option;
                            if ((option = shopMenuLabel(i)) != null) {
                                optionCount++;
                                if (measureText(1024, option) > textWidth) {
                                    textWidth = measureText(1024, option);
                                }
                            }
                        }
                        // Rows get 21 px on each side of the widest option and the panel gets 42.
                        // The panel is never narrower than 212: a widest option of 100 gives 142
                        // px rows in a 212 px panel.
                        int rowWidth = textWidth + 42;
                        textWidth += 84;
                        int panelWidth = max(textWidth, 212);
                        int panelX = centerX - (panelWidth >> 1);
                        int panelHeight = optionCount * rowHeight + 42;
                        drawNinePatch(21, panelX, (screenHeight >> 1) - (panelHeight >> 1), panelWidth, panelHeight, true);
                        // This is the centre of the first row. With height 320, 3 options and 40
                        // px rows, it is (320 - 120) / 2 + 20 = 120.
                        int rowY = (screenHeight - optionCount * rowHeight >> 1) + rowHeight / 2;
                        for (int i = 0; i < 3; i++) {
                            String option;
                            if ((option = shopMenuLabel(i)) != null) {
                                boolean selected = false;
                                // shopOption is compared against the option index, including
                                // null options. The highlight therefore follows the option, not
                                // its drawn position.
                                if (shopOption == i) {
                                    selected = true;
                                }
                                drawClippedPanel(centerX, rowY, rowWidth, selected);
                                graphics.setColor(16434666);
                                drawText(1024, option, centerX, rowY - (fontHeight >> 1), 17);
                                rowY += rowHeight;
                            }
                        }
                    } else if (activeMenu == 2) {
                        drawNinePatch(21, screenWidth / 22, (screenHeight >> 1) - 56 - (screenHeight >> 2), screenWidth - 2 * (screenWidth / 22), 113 + (screenHeight >> 1), true);
                        graphics.setColor(16434666);
                        drawText(1024, labels[62], screenWidth >> 1, (screenHeight >> 1) - 56 - (screenHeight >> 2) + 21, 17);
                    } else {
                        drawNinePatch(21, screenWidth / 22, 41, screenWidth - 2 * (screenWidth / 22), screenHeight - 55, true);
                        drawAlignedSprite(933, screenWidth / 22 + (screenWidth - 2 * (screenWidth / 22)) / 5, 25, 3, 0);
                        String countText = new StringBuffer().append(coinBalance).toString();
                        int countWidth = 11 + measureText(5, countText) + 14;
                        drawFrame(494, screenWidth / 22 + (screenWidth - 2 * (screenWidth / 22)) - countWidth, 41, 6, 0);
                        drawText(5, countText, screenWidth / 22 + (screenWidth - 2 * (screenWidth / 22)) - countWidth + 11 + 7, 41 - (getFontHeight(5) >> 1), 20);
                    }
                    // Page 1 lays its item slots over the full-height panel drawn just above.
                    if (activeMenu == 1) {
                        // item slots: two rows of 2 or of 4
                        int slotX = (screenWidth >> 1) - (imageWidth(465) + 7);
                        if ((gameMode == MODE_QUEST || getCurrentState() == 2064) && ownedUpgrades[0] == 1) {
                            slotX -= imageWidth(465) + 15;
                        }
                        // At screenHeight 320 this gives 224 - 1 + 1 = 224. Screens under 311 pull
                        // the rows up, since the shift floors the negative value.
                        int slotY = screenHeight * 7 / 10 - 1 + (screenHeight - 311 >> 3);
                        int drawn = 0;
                        drawNinePatch(30, screenWidth / 22 + 14, (screenHeight << 1) / 5, screenWidth - 2 * (screenWidth / 22) - 28, screenHeight * 3 / 10 - 8, true);
                        // There are 8 slots when (gameMode is 2 or the state is 2064) and
                        // unlocks[0] is 1, otherwise 4. The row wraps at half the slot count.
                        for (int i = 0; i < (gameMode != MODE_QUEST && getCurrentState() != 2064 || ownedUpgrades[0] != 1 ? 4 : 8); i++) {
                            if (i == (gameMode != MODE_QUEST && getCurrentState() != 2064 || ownedUpgrades[0] != 1 ? 4 : 8) / 2) {
                                slotY += 11 + imageHeight(465);
                                slotX = (screenWidth >> 1) - (imageWidth(465) + 7);
                                if ((gameMode == MODE_QUEST || getCurrentState() == 2064) && ownedUpgrades[0] == 1) {
                                    slotX -= imageWidth(465) + 15;
                                }
                            }
                            drawNinePatch(30, slotX - 8, slotY - 8, imageWidth(465) + 16, imageHeight(465) + 16, true);
                            slotX += 15 + imageWidth(465);
                        }
                        int itemX = (screenWidth >> 1) - (imageWidth(465) + 7);
                        if ((gameMode == MODE_QUEST || getCurrentState() == 2064) && ownedUpgrades[0] == 1) {
                            itemX -= imageWidth(465) + 15;
                        }
                        int itemY = screenHeight * 7 / 10 - 1 + (screenHeight - 311 >> 3);
                        // Empty entries (value 0) leave no gap, because items pack left to right.
                        // Inventory value v draws image 464 + v. Inventory needs 8 entries when 8
                        // slots show.
                        for (int i = 0; i < (gameMode != MODE_QUEST && getCurrentState() != 2064 || ownedUpgrades[0] != 1 ? 4 : 8); i++) {
                            int item;
                            if ((item = heldItems[i] - 1) >= 0) {
                                drawFrame(item + 465, itemX, itemY, 20, 0);
                                itemX += 15 + imageWidth(465);
                                drawn++;
                                // The wrap counts drawn items, not slots, so items stay aligned
                                // with the slot frames above.
                                if (drawn == (gameMode != MODE_QUEST && getCurrentState() != 2064 || ownedUpgrades[0] != 1 ? 4 : 8) / 2) {
                                    itemY += 11 + imageHeight(465);
                                    itemX = (screenWidth >> 1) - (imageWidth(465) + 7);
                                    if ((gameMode == MODE_QUEST || getCurrentState() == 2064) && ownedUpgrades[0] == 1) {
                                        itemX -= imageWidth(465) + 15;
                                    }
                                }
                            }
                        }
                    }
                    if (activeMenu == 3) {
                        drawNinePatch(30, screenWidth / 22 + 14, (screenHeight >> 1) + 14, screenWidth - 2 * (screenWidth / 22) - 28, screenHeight * 3 / 10, true);
                    }
                }
            } else {
                drawState(getPreviousState());
            }
        } else {
            drawSceneBackground(state);
            if (state == 2101) {
                drawEntityList(0, 0);
            }
            if (isGameplayState(state) && particlesVisible) {
                // particle records are 11 ints: x, y, type, ...
                for (int i = 0; i < 979; i += 11) {
                    int px = (cameraX >> 12) + spriteData[i];
                    int py = (cameraY >> 12) + spriteData[i + 1];
                    int type;
                    // Only types 15 to 21 are drawn, as effects 1 to 7. Other types are skipped
                    // here.
                    if ((type = spriteData[i + 2]) > 14 && type <= 21) {
                        drawEffect(type - 14, px, py);
                    }
                }
            }
        }
        // State 2161 already drew overlays through its recursive drawState call, so it skips this
        // to avoid drawing them twice.
        if (state != 2161) {
            drawOverlays();
        }
    }

    private static void drawElement(int kind, int id, int x, int y, int w, int h) {
        if (kind == 1000) {
            if (id == 1001) {
                if (baseFramesLoaded) {
                    drawSky(-1);
                    drawTitle();
                    if (hideTitleText) {
                        return;
                    }
                    int mode = 0;
                    if (useAlternateLogo) {
                        // pageDepth must stay within 0 to 4 to index pageStack.
                        mode = pageStack[pageDepth];
                    }
                    int titleY = getElementHeight(100, mode);
                    if (mode != 0) {
                        int textId = pageTitleText;
                        // Centres the text in a block of height titleY. A textId of -1 means the
                        // block is drawn empty.
                        int textY = titleY - getFontHeight(1025) >> 1;
                        if (textId != -1) {
                            graphics.setColor(12315641);
                            drawText(1025, labels[textId], screenWidth >> 1, textY, 17);
                        }
                        return;
                    }
                    drawFrame(52, screenWidth >> 1, titleY, 33, 0);
                } else {
                    graphics.setColor(6989998);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                }
            }
            return;
        }
        if (kind == 1100) {
            // menu entries are 4 shorts each, starting at 2596
            String label = labels[itemTable[2596 + ((id << 2) + 3)]];
            if (itemTable[2596 + (id << 2)] == 4) {
                // Type 4 entries append texts[9] when their setting is 1, otherwise texts[10].
                label = replacePlaceholder(replacePlaceholder(labels[196], label, 1), saveData[itemTable[2596 + ((id << 2) + 1)]] == 1 ? labels[9] : labels[10], 2);
            } else if (itemTable[2596 + (id << 2)] == 5) {
                label = replacePlaceholder(replacePlaceholder(labels[196], label, 1), "", 2);
            }
            int rowWidth = measureText(1024, label) + 42;
            int selected = pageItems[selectedRow];
            int rowHeight = getItemHeight();
            int fontHeight = getFontHeight(1024);
            if (itemTable[2596 + (id << 2)] != 5) {
                int rowY = y + (rowHeight >> 1);
                boolean isSelected = false;
                if (id == selected) {
                    isSelected = true;
                }
                drawClippedPanel(x, rowY, rowWidth, isSelected);
                graphics.setColor(16777215);
                drawText(1024, label, x, y + (rowHeight - fontHeight >> 1), 17);
                return;
            }
            // Type 5 rows are 80 px wider, with the label shifted 40 px left to make room for the
            // value indicator. The indicator always reads settings[1].
            if (id == selected) {
                drawClippedPanel(x, y + (rowHeight >> 1), rowWidth + 80, true);
            } else {
                drawClippedPanel(x, y + (rowHeight >> 1), rowWidth + 80, false);
            }
            int labelX = x - 40;
            graphics.setColor(16777215);
            drawText(1024, label, labelX, y + (rowHeight - fontHeight >> 1), 17);
            drawValueIndicator(labelX + (measureText(1024, label) >> 1), y + (rowHeight - fontHeight >> 1), getFontHeight(1024), saveData[1]);
        } else if (kind != 2000 && kind == 3000) {
            if (id == 2) {
                drawNinePatch(21, x, y, w, h, true);
                if (getCurrentState() == 2080 && rankFlag == 1) {
                    drawFrame(493, x + (w >> 1), y + 22, 33, 0);
                }
                return;
            }
            if (id == 4) {
                drawNinePatch(958, x, y, w, h, true);
                if (confirmCode != 9) {
                    drawFrame(967, x + w * 3 / 5, y + h - 5, 20, 0);
                    return;
                }
                // For confirmCode 9 the tail image is mirrored to the other side of the bubble.
                drawFrame(967, x + w - w * 3 / 5, y + h - 5, 20, 4);
            } else if (id == 3) {
                int baseWidth = panelBaseWidth;
                int baseHeight = panelBaseHeight;
                int headerHeight = getFontHeight(1024) + 26;
                drawNinePatch(21, x, y, w, h, true);
                // The inner panel is inset by baseWidth / 20 on each side and sits below the
                // header. Its bottom margin is at least 14.
                drawNinePatch(30, x + baseWidth / 20, y + headerHeight, w - baseWidth / 10, h - max(baseHeight / 10, 14) - headerHeight, true);
            }
        }
    }

    private static int getElementHeight(int kind, int mode) {
        if (kind == 100) {
            if (mode == 0) {
                return 168;
            }
            int textHeight;
            if (getCurrentState() != 2064 && getCurrentState() != 2069) {
                textHeight = getFontHeight(1025) << 1;
            } else {
                textHeight = getFontHeight(1025);
            }
            // With a font height of 16 outside states 2064 and 2069, at screenHeight 320, this is
            // 32 + max(16, 5) = 48. Mode 0 always reserves 168.
            return textHeight + max(textHeight >> 1, screenHeight >> 6);
        }
        if (kind == 200) {
            if (mode == 2) {
                return 14;
            }
            if (mode == 3) {
                return 14;
            }
            if (mode == 4) {
                return 14;
            }
        }
        return 0;
    }

    private static void applyLayout(boolean withIntro) {
        if (getCurrentState() == builtScreenId) {
            rebuildHitBoxes();
        } else {
            setHitBoxScreen(getCurrentState());
        }
        messagePanelValues[4] = 15;
        for (int i = 0; i < 4; i++) {
            // Vertical margins (i < 2) at height 320 with font height 16 come to min(32, 280) =
            // 32. Horizontal margins at width 640 come to min(350, 151) = 151.
            int margin = i < 2 ? min(max(screenHeight / 10, (screenHeight >> 1) - 226), screenHeight - max(getFontHeight(1024), 53) + 13)
                    : min(screenWidth - 290, max(screenWidth / 10, (screenWidth >> 1) - 169));
            if (getCurrentState() == 2080 && i < 2) {
                margin = max(margin, 49);
            }
            messagePanelValues[i + 5] = margin;
            // Value and target are set equal.
            messagePanel[i + 5] = margin;
        }
        refreshPanel(1);
        refreshPanel(0);
        int state = getCurrentState();
        layoutState = 1;
        if (state == 2064 || state == 2069) {
            rebuildMenu();
        }
        if (state == 2096) {
            layoutPanel();
        }
        // Level setup runs for states 2001 to 2006, and for 2080 when it was entered from one of
        // those states.
        if (state >= 2001 && state <= 2006 || state == 2080 && getPreviousState() >= 2001 && getPreviousState() <= 2006) {
            layoutBoard();
            // The intro plays only for state 2002, only when requested and not skipped, and then
            // only if it is forced or has not been shown yet.
            if (state == 2002 && withIntro && !introSkipped && (introForced || !introShown)) {
                introStep = 0;
                showIntro();
            }
        }
    }

    private static void openOverlay() {
        needsRedraw = true;
        resetKeyState();
        disableStages(-2);
        overlayActive = true;
        setEffectActive(true);
    }

    private static void leaveLevel() {
        needsRedraw = true;
        resetGameState();
        resetKeyState();
        disableStages(8);
        for (int i = 0; i < 5; i++) {
            // The shift binds after the addition, so this clears bits 23 to 27.
            disableStages(1 << i + 23);
        }
        disableStages(16);
        refreshHitBoxes();
        // Set before returnToMap.
        itemTable[2682] = 2;
        returnToMap();
    }

    private static void showStateControls(int state) {
        if (state == 2096) {
            enableStages(4);
            // State 2096 enables only bits 7, 8, 16 and 17 of this range.
            for (int bit = 7; bit <= 22; bit++) {
                if (bit == 7 || bit == 16 || bit == 17 || bit == 8) {
                    enableStages(1 << bit);
                }
            }
            return;
        }
        if (state == 2101) {
            enableStages(4);
            // These are bits 28 and 29.
            enableStages(268435456);
            enableStages(536870912);
            enableStages(64);
            for (int bit = 7; bit <= 22; bit++) {
                enableStages(1 << bit);
            }
            return;
        }
        if (state == 2001) {
            disableStages(64);
            for (int bit = 7; bit <= 22; bit++) {
                disableStages(1 << bit);
            }
            enableStages(8);
            // Exactly one of bits 23 to 27 is enabled. In mode 2 it is the slot for the current
            // difficulty, otherwise slot 0.
            for (int i = 0; i < 5; i++) {
                if (gameMode == MODE_QUEST) {
                    if (i == tileSlotForStage(stageIndex)) {
                        enableStages(1 << i + 23);
                    }
                } else if (i == 0) {
                    enableStages(1 << i + 23);
                }
            }
            enableStages(16);
        }
    }

    private static void selectChallengeMode() {
        hudAlpha = 16;
        gameMode = MODE_QUEST;
        needsRedraw = true;
    }

    // Leaves the map for the main menu: the loop ends the session once it sees quitFlag, as the
    // pause menu's quit item does.
    private static void quitToMainMenu() {
        needsRedraw = true;
        quitFlag = true;
    }

    private static void restartLevel() {
        hudAlpha = 1;
        // From state 2149 the change goes through changeScreen rather than setState.
        if (getCurrentState() == 2149) {
            changeScreen(2001, false);
            return;
        }
        setState(2001);
    }

    private static void finishRound(boolean won) {
        // Each level earns its own bonus; the last level's is not carried over.
        bonusEarned = false;
        if (won) {
            // Levels 5 and 6 earn the bonus only by a positive score that meets their best.
            if (difficulty != 5 && difficulty != 6) {
                if (gameMode == MODE_CLASSIC) {
                    bonusEarned = true;
                } else {
                    // The quest goal (armGoalCheck): kinds 0, 1, 2 and 5 pay the bonus unless
                    // the goal was broken (goalBroken).
                    switch (goalKind) {
                        case 0:
                        case 1:
                        case 2:
                        case 5:
                            if (!goalBroken) {
                                bonusEarned = true;
                            }
                            break;
                        default:
                            break;
                    }
                }
            } else if (currentScore > 0 && currentScore >= bestScores[difficulty]) {
                bonusEarned = true;
            } else {
                bonusEarned = false;
            }
            for (int i = 0; i < 10; i++) {
                if (isItemCollected(i)) {
                    awardItem(i);
                }
            }
            if (won && gameMode == MODE_QUEST) {
                // Difficulty 2 pays 15 coins, or 30 with the bonus. Only mode 2 pays coins.
                int reward = 5 + stageIndex * 5;
                if (bonusEarned) {
                    reward <<= 1;
                }
                coinBalance += reward;
            }
            endingPhase = 1;
        } else {
            endingPhase = 2;
        }
        // The best score is updated after the bonus test, so the >= test above compares against
        // the previous record. In mode 1 it is updated even on a loss.
        if (gameMode == MODE_CLASSIC && currentScore > bestScores[difficulty]) {
            bestScores[difficulty] = currentScore;
        }
    }

    private static void setEffectActive(boolean active) {
        if (!active) {
            pauseSounds();
            effectActive = false;
        }
        // Sound 7 restarts only on a change from inactive, so repeated activation does not restart
        // it.
        if (active && !effectActive) {
            pauseSounds();
            playSound(7, 0);
            effectActive = true;
        }
    }

    /**
     * Only settings 3 to 5 are reset before saving.
     */
    private static void resetDefaultSettings() {
        saveData[3] = 1;
        saveData[4] = 0;
        saveData[5] = 0;
        saveSettings();
    }

    private static boolean isGameplayState(int state) {
        return state >= 2001 && state <= 2006 || state == 2150;
    }

    // Quest stages 1 to 5 own the tile-set slots 0 to 4 (stage bits 23 to 27).
    private static int tileSlotForStage(int stage) {
        return max(0, min(4, stage - 1));
    }

    // Mode 1 works on the targets, mode 0 on the values. The margins at 5..8 (top, bottom, left,
    // right) give the panel rectangle kept at 0..3 as x, y, w and h.
    private static void refreshPanel(int mode) {
        int[] panel = mode == 1 ? messagePanel : messagePanelValues;
        panel[0] = panel[7];
        panel[1] = panel[5];
        panel[2] = screenWidth - panel[7] - panel[8];
        panel[3] = screenHeight - panel[5] - panel[6];
    }

    // States without a scene (1000, 2000, 2144, 2160) get the full-screen sky; the main menu
    // also gets the title layer.
    private static void drawOtherState(int state) {
        drawSky(-1);
        if (state == 1000) {
            drawTitle();
        }
    }

    private static void drawOverlays() {
        // The widgets, then over them the message panel (the 2161 message over the option cards):
        // its element (setIcon) in the box showText laid out, then the text.
        drawWidgets();
        if (messagePanel[9] > -1) {
            drawElement(3000, messagePanel[11], savedTextBoxX, savedTextBoxY, savedTextBoxWidth, savedTextBoxHeight);
            graphics.setColor(16777215);
            paintTextLines(1024, savedTextOriginX, savedTextOriginY, 0);
        }
    }

    private static void drawEffect(int landmark, int x, int y) {
        drawAnimatedSprite(landmark, x, y, getCurrentState(), true);
    }

    private static void showIntro() {
        introShown = true;
        introForced = false;
        confirmCode = 0;
        setState(2149);
    }

    // Quest mode goes back to the map, the other modes to the mode selector.
    private static void returnToMap() {
        if (gameMode == MODE_QUEST) {
            setState(2101);
        } else {
            setState(2096);
        }
    }

    private static boolean isItemCollected(int item) {
        return inventory[item] != 0;
    }

    // The item goes into the first free slot as item + 1 (0 marks a free slot).
    private static void awardItem(int item) {
        inventory[item] = 0;
        for (int i = 0; i < heldItems.length; i++) {
            if (heldItems[i] == 0) {
                heldItems[i] = item + 1;
                return;
            }
        }
    }

    private static void drawSceneBackground(int state) {
        if (isGameplayState(state)) {
            paintFrame(state);
            return;
        }
        // The maps lie on their 1024 x 1024 ground (image 58, tiled over the part on screen) under
        // the camera; the sky band covers what lies above the map's top edge.
        if (state == 2096 || state == 2101) {
            int left = max(0, cameraX >> 12);
            int top = max(0, cameraY >> 12);
            fillTiledSprite(58, left, top, min(screenWidth, (cameraX >> 12) + 1024) - left, min(screenHeight, (cameraY >> 12) + 1024) - top, 0);
        }
        drawSky(state);
        if (state == 2096) {
            drawVariantPlaces();
        } else if (state == 2101) {
            drawMapNodes();
            drawBonusBanner(state);
        }
    }

    // The nodes of the quest map (2101) on their places: a level (image 67 once it may be entered,
    // 68 before), a boss level (69, 70), a chest or switch (71, 72 once used), a gate
    // (73 shut, 74 once the room behind it is open), the shop (76); and the walker (75) over the
    // node it heads for, still short of it by the slide that updateFrame runs down (walkerOffsetX, walkerOffsetY).
    private static void drawMapNodes() {
        int mapX = cameraX >> 12;
        int mapY = cameraY >> 12;
        for (int i = 0; i < 89; i++) {
            int kind = spriteData[i * 11 + 2];
            int image = -1;
            if (kind < 8) {
                image = (spriteData[i * 11 + 3] > 0 ? 69 : 67) + (isNodeOpen(i) ? 0 : 1);
            } else if (kind == 8 || kind == 12) {
                // as handleInput uses them: the switches of rooms 1 and 3, room 5's kind 8 pays room 4's
                int row = roomOf(i);
                boolean used = row == 1 ? room1Switch == 1 : row == 3 ? room3SwitchUsed == 1 : roomChestsOpened[row == 5 && kind == 8 ? 4 : row] > 0;
                image = used ? 72 : 71;
            } else if (kind >= 15 && kind <= 19) {
                image = isGateOpen(roomOf(i)) ? 74 : 73;
            } else if (kind == 13) {
                image = 76;
            }
            if (image > -1) {
                drawFrame(image, mapX + spriteData[i * 11], mapY + spriteData[i * 11 + 1], 3, 0);
            }
        }
        int node = firstNodeOfRoom(currentRoom) + currentNode;
        drawFrame(75, mapX + spriteData[node * 11] - (walkerOffsetX >> 12), mapY + spriteData[node * 11 + 1] - (walkerOffsetY >> 12) - 12, 33, 0);
    }

    // The seven places of the variant map (images 59..65, centred on their tap boxes) and the
    // marker (66) over the chosen one: it slides over from the place left (markerSlideX,
    // markerSlideY) and then bobs up to 28 pixels (bobPhase), as updateFrame steps them.
    private static void drawVariantPlaces() {
        int mapX = cameraX >> 12;
        int mapY = cameraY >> 12;
        for (int i = 0; i < 7; i++) {
            drawFrame(59 + i, mapX + variantPlaces[i << 1], mapY + variantPlaces[(i << 1) + 1], 3, 0);
        }
        drawFrame(66, mapX + variantPlaces[currentMenuIndex << 1] - (markerSlideX >> 12),
                mapY + variantPlaces[(currentMenuIndex << 1) + 1] - (markerSlideY >> 12) - 30 - (bobPhase >> 12), 33, 0);
    }
    private static void paintFrame(int screenId) {
        // Only screens 2001 to 2006 and 2150 are painted; any other id returns at once.
        if ((screenId < 2001 || screenId > 2006) && screenId != 2150) {
            return; 
        }
        
        // Game mode 1 always uses the colours of room 0, and drawPanel applies the same override.
        int roomIndex = currentRoom; 
        if (gameMode == MODE_CLASSIC) 
            roomIndex = 0;
        int mapIndex = roomTheme(roomIndex);
        // spawnTable holds two gradient colours per map index; index 2 reads entries 4 and 5.
        drawGradient(0, 0, screenWidth, screenHeight, spawnTable[mapIndex << 1], spawnTable[(mapIndex << 1) + 1], screenHeight >> 3);
        drawPanel(currentRoom);
        // The clip starts 13 pixels above the board and spans one extra row, so cells pushed up or
        // down by offsets stay visible.
        setClipRect(0, boardY - 13, screenWidth,  27 * (boardRows() + 1));
        if (!activationWaiting) {
            for (int var3 = 0; var3 < boardCellCount(); ++var3) {
                if (getCell(var3) > -1) {
                    int wobbleX = 0;
                    // Cells are stored row by row, 8 per row, so var3 % 8 is the column and var3 %
                    // 8 + 8 is that column in row 1. A cell wobbles when its slot is set or that
                    // row-1 cell is occupied.
                    if (!roundOver && difficulty != 2 && difficulty != 3 && (isColumnOccupied(var3) || getCell(var3 % 8 + 8) > -1)) {
                        if (isColumnOccupied(var3)) {
                            // The index is masked to 511, so the 512-entry sine table wraps. The
                            // multiply by 362 >> 8 scales by about 1.41, so a raw offset of 4
                            // becomes 5.
                            wobbleX = sineTable[(inGameClock + var3 * 50) * 12 >> 3 & 511] >> 11;
                            wobbleX = wobbleX * 362 >> 8;
                        } else {
                            // Half the amplitude (shift 12) and a slower phase step per cell.
                            wobbleX = sineTable[(inGameClock + var3 * 25) * 5 >> 3 & 511] >> 12;
                            wobbleX = wobbleX * 362 >> 8;
                        }
                    } else if (!roundOver && difficulty == 3 && countEmptyInColumn(var3 % 8) < 2) {
                        if (countEmptyInColumn(var3 % 8) == 0) {
                            wobbleX = sineTable[(inGameClock + var3 * 50) * 12 >> 3 & 511] >> 11;
                            wobbleX = wobbleX * 362 >> 8;
                        } else {
                            wobbleX = sineTable[(inGameClock + var3 * 25) * 5 >> 3 & 511] >> 12;
                            wobbleX = wobbleX * 362 >> 8;
                        }
                    }

                    int offsetY = isCellFlagged(var3)? lowerBounceOffset : bounceOffset;
                    int var6 = 0;
                    if (slidingColumn == var3 % 8) 
                        var6 = 27 * dropSlideTimer / 150;
                    offsetY += cameraDy + var6;
                    int var7 = cameraDx + wobbleX;
                    // Build-mode offsets apply only while clearTimer is strictly between 75 and
                    // 150.
                    if (clearActive && clearTimer > 75 && clearTimer < 150) {
                        offsetY += verticalFallOffset(var3);
                        var7 += horizontalSlideOffset(var3);
                    }

                    int var8 = boardX + var3 % 8 * 28 + var7;
                    int cellY = boardY + var3 / 8 * 27 + offsetY;
                    int frame;
                    if (!isMarked(var3) && (!isHighlighted(var3) || clearTimer != 0) || groupSize < 3 && !specialClear || floodPhase) {
                        frame = 0;
                        // wobbleX has already been folded into var7, so it is reused here for the
                        // cell code. Codes below 16 take digit icons and 16 to 31 take letter
                        // icons, except 27. 32 and 64 take the space icon and 48 takes frame 633.
                        // Other codes draw nothing, since frame stays 0 or becomes -1.
                        if ((wobbleX = getCell(var3)) < 16) 
                            frame = itemSpriteBase + wobbleX;
                        else if (wobbleX < 32) {
                           if (wobbleX == 27) frame = bossSpriteBase; 
                           else {
                               frame = enemySpriteBase + (wobbleX - 16);
                        }
                        } else if (wobbleX != 32 && wobbleX != 64) {
                           if (wobbleX == 48) frame = 633; 
                           else if (hasFlag(var3, 1))  frame = -1;
                        } else frame = exitSpriteBase;

                        // Only frame ids above 0 are drawn, so 0 and -1 both skip the cell.
                        if (boardLive && (!roundOver || floodPhase) && frame > 0) 
                            drawFrame(frame, var8, cellY, 20, 0);
                    } else if (clearTimer == 0 && (clearTimer <= 0 || !isMarked(var3)) && !cursorLocked && isHighlighted(var3) && !roundOver) {
                        if ((wobbleX = getCell(var3)) < 16) 
                            frame = coinSpriteBase + getCell(var3);
                        else if (wobbleX == 32)  frame = exitSpriteBase;
                        else if (hasFlag(var3, 1))  frame = -1;
                        else if (wobbleX == 27) frame = ghostSpriteBase;
                        else frame = litSpecialSpriteBase + (wobbleX - 16);

                        if (frame > -1) drawFrame(frame, var8, cellY, 20, 0);
                    }
                }
            }

            // Boss units are drawn in a second pass so they sit above every cell.
            if (gateOpen)
                for (int var3 = 0; var3 < boardCellCount(); ++var3) {
                    if (cellState(var3) == 1) {
                       int wobbleX = 0;
                        if (!roundOver && difficulty != 2 && difficulty != 3 && (isColumnOccupied(var3) || getCell(var3 % 8 + 8) > -1)) {
                            wobbleX = sineTable[(inGameClock + var3 * 25) * 5 >> 3 & 511] >> 12;
                            wobbleX = wobbleX * 362 >> 8;
                        }

                        int offsetY = isCellFlagged(var3)? lowerBounceOffset : bounceOffset;
                        offsetY += cameraDy;
                        int var6 = cameraDx + wobbleX;
                        if (clearActive && clearTimer > 75 && clearTimer < 150) {
                            offsetY += verticalFallOffset(var3);
                            var6 += horizontalSlideOffset(var3);
                        }

                        int var0 = boardX + var3 % 8 * 28 + var6;
                        int var7 = boardY + var3 / 8 * 27 + offsetY;
                        // Eight animation frames, each held for 100 time units.
                        int var8 = ghostDir + visitorCycleTime / 100 % 8;
                        // x + 14, y + 27 is the bottom centre of the 28 x 27 cell, which matches
                        // anchor 33 (Graphics.HCENTER | Graphics.BOTTOM).
                        drawFrame(var8, var0 + 14, var7 + 27, 33, 0);
                    }
                }

        }
        setClipRect(0, 0, screenWidth, screenHeight);
        if (bossLevel && stageIndex == 4 && gateOpen && boardLive && !roundOver) {
            int var0 = boardX3 + (cursorDrawCol * 28);
            // When spriteData[3] is 1, the marker ignores the bounceOffset offset.
            int markerBounce = saveData[3] == 1 ? 0 : bounceOffset;
            int markerX = boardX + cameraDx + var0 + cursorScrollX + 14;
            int var3 = boardY + boardY3 + markerBounce + cameraDy + cursorScrollY + cursorDrawRow * 27 + 13;
           
            drawFrame(836, markerX, var3, 3, 0);
            // Darken everything outside a 100x100 window around the marker
            markerX -= 50;
            var3 -= 50;
            drawRepeatRow(835, 0, 0, markerX, screenHeight);
            drawRepeatRow(835, markerX + 100, 0, screenWidth - (markerX + 100),  screenHeight);
            drawRepeatRow(835, markerX, 0, 100, var3);
            drawRepeatRow(835, markerX, var3 + 100, 100, screenHeight - (var3 + 100));
        }

        // 224 is 8 columns of 28 pixels.
        drawPanelFrame(cameraDx + boardX, cameraDy + boardY, 224, boardRows() * 27);
        drawFooter();
        if (difficulty != 2) drawIncomingRowBelow();
        if (difficulty == 4 || difficulty == 3) {
            drawIncomingRowAbove();
            drawTopButton();
        }

        drawCursor();
        if ((introPhase == 1 || introPhase == 2) && !holdingPiece) 
            drawRowHighlight();
        else if (introPhase == 1 && holdingPiece && rowSweepActive) 
            drawRowClearing();
        drawScore();
        if (getCurrentState() == 2002) {
            if (boardLive) {
                int var0 = boardY + boardRows() * 27;
                drawFrame(826, boardX + 112, var0, 33, 1);
            }
            if (difficulty != 2 && (gameMode != MODE_QUEST || stageIndex != 5)) 
                drawArrows(0);
            if (compactLayout) 
                drawSoftKeys(false);
        }

        if (gameMode != MODE_QUEST || stageIndex != 5) 
            drawBonusBanner(screenId); 
        if (bossLevel) drawWarning(screenId);
        if (hudAlpha != 3 || !hasExtra) 
            drawEntityList(0, 0);
        drawIncomingPieces();
        drawPhaseCells();
        if (screenId == 2002 && !choiceGridOpen && !entriesDone)
            drawPopups();
        if (gameMode == MODE_QUEST && stageIndex == 5) {
            drawTimerBar(screenId);
            drawBonusSpark();
        } else {
            if (difficulty!= 0 && difficulty!= 1 && difficulty!= 4 && difficulty!= 3) {
                if (difficulty == 5) 
                    drawReverseCounter();
                else if (difficulty == 6) 
                    drawClock();
            } else  drawCounter();
            if (introPhase == 0 && goalElapsed < goalTimeLimit) 
                drawCenteredClock();
            drawBottomButton();
        }

        drawWheel();

        if (bonusActive2) {
            String text = labels[36 + difficulty];
            int fontHeight = getFontHeight(1024);
            graphics.setColor(16434666);
            drawText(1024, text, screenWidth >> 1, (screenHeight >> 1) - (fontHeight >> 1), 17);
            if (gameMode == MODE_CLASSIC && difficulty != 5 && difficulty != 6) {
                text = labels[45];
                // cellParam is shown 1-based.
                text = replacePlaceholder(text, new StringBuffer().append(cellParam + 1).toString(), 1);
                graphics.setColor(16777215);
                drawText(0, text,  screenWidth >> 1, (screenHeight >> 1) + fontHeight, 17);
                // Mode 1 outside difficulties 5 and 6 shows only this line, so the stage label
                // below is skipped.
                return;
            }

            if (gameMode == MODE_CLASSIC && (difficulty == 5 || difficulty == 6)) {
                if (bestScores[difficulty] > 0) {
                    text = formatScore(bestScores[difficulty]);
                    int var0 = measureText(0, text);
                    // The icon and text are centred as one block: 26 for the icon plus a 9-pixel
                    // gap, so the text starts 35 to the right. With text 60 wide on a 240-wide
                    // screen, the block is 95 wide, the icon sits at 72 and the text at 107.
                    int var12 = var0 + 9 + 26;
                    var0 = (screenWidth - var12) >> 1;
                    var12 = getFontHeight(0);
                    drawFrame(483, var0, (screenHeight >> 1) + fontHeight + (var12 >> 1), 6, 0);
                    var0 += 35;
                    graphics.setColor(16776291);
                    drawText(0, text, var0, (screenHeight >> 1) + fontHeight, 20);
                }

                return;
            }

            int var0 = firstNodeOfRoom(roomIndex) + currentNode;
            int nodeKind;
            // spriteData holds 11 ints per entry. Only field 2 values from 15 to 19 add the extra
            // label.
            if ((nodeKind = spriteData[var0 * 11 + 2]) >= 15 && nodeKind <= 19) {
                text = labels[47 + roomTheme(roomOf(var0))];
                graphics.setColor(16777215);
                drawText(0, text,  screenWidth >> 1, (screenHeight >> 1) + fontHeight, 17);
            }
        }
    }

    private static String formatTime(int time) {
        // Time is counted in 1024ths, so >> 10 gives whole seconds, which are split into minutes,
        // tens and ones. For example, 130048 gives 127 s, which fills placeholders 1, 2 and 3 with
        // 2, 0 and 7.
        int seconds = time >> 10;
        int minutes = seconds / 60;
        seconds -= minutes * 60;
        int tens = seconds / 10;
        seconds -= tens * 10;
        String text = labels[201];
        text = replacePlaceholder(text, new StringBuffer().append(minutes).toString(), 1);
        text = replacePlaceholder(text, new StringBuffer().append(tens).toString(), 2);
        text = replacePlaceholder(text, new StringBuffer().append(seconds).toString(), 3);
        return text;
    }

    private static String formatScore(int points) {
        String template = labels[199];
        String text = labels[198];
        // labels[198] is passed with the value to formatGroupedNumber, and the result fills
        // placeholder 1 of labels[199].
        text = formatGroupedNumber(points, text);
        text = replacePlaceholder(template, text, 1);
        return text;
    }

    // Paints the board backdrop as two gradient halves, tinted by the current effect
    private static void drawPanel(int room)
    {
       // The backdrop is one pixel larger than the 224 x (27 * rows) board on every side, hence
       // 226 wide and 2 taller.
       int panelX = boardX - 1;
       int panelY = boardY - 1;
       int panelHeight = 27 * boardRows() + 2;
       int panelWidth = 226;
       int splitHeight = 0;
       int theme;
       if(gameMode == MODE_CLASSIC)
       {
          room = 0;
       }

       // Map indexes 0, 1 and 4 split the backdrop in half, and 2 and 3 split it at one third. Any
       // other index leaves splitHeight at 0, so the first pass gets zero height and the second covers
       // everything.
       switch(theme = roomTheme(room))
       {
       case 0:
          splitHeight = panelHeight >> 1;
          break;
       case 1:
          splitHeight = panelHeight >> 1;
          break;
       case 2:
          splitHeight = panelHeight / 3;
          break;
       case 3:
          splitHeight = panelHeight / 3;
          break;
       case 4:
          splitHeight = panelHeight >> 1;
       }

       // The caller's clip is saved here and restored at the end.
       int oldClipX = clipX;
       int oldClipY = clipY;
       int oldClipWidth = clipWidth;
       int oldClipHeight = clipHeight;
       setClipRect(panelX, panelY, panelWidth, panelHeight);

       for(int pass = 0; pass < 2; ++pass)
       {
          int upperColor = 0;
          int lowerColor = 0;
          int blendWeight = 0;
          if(isBonusActive())
          {
             // blendWeight is the weight out of 256 toward the effect colour; this bonus case is a
             // triangle wave over 512 frameTime units.
             blendWeight = absValue(256 - (frameTime % 512));
          }
          else if(energyLevel < (gameMode == MODE_QUEST && ownedUpgrades[3] == 1 ? 15000 : 10000))
          {
             blendWeight = 256;
          }
          else if(activationWaiting)
          {
             blendWeight = absValue(175 - activateTimer);
          }
          else if(panelFlashMode > -1 && panelFlashTime < 512)
          {
             if(panelFlashMode == 0 || panelFlashMode == 2 || panelFlashMode == 3)
             {
                // Modes 0, 2 and 3 use the triangle wave at four times the rate.
                blendWeight = absValue(256 - ((panelFlashTime << 2) % 512));
             }
             else if(panelFlashMode == 1 || panelFlashMode == 6 || panelFlashMode == 5)
             {
                // Modes 1, 5 and 6 give a sawtooth of period 512 >> panelFlashShift that reverses in
                // every odd 256 block. With panelFlashTime 300 and panelFlashShift 1, the value is 150 %
                // 256 = 150, reversed to 106.
                int flashBlock = panelFlashTime / 256;
                int flashPeriod = 512 >> panelFlashShift;
                blendWeight = (panelFlashTime >> panelFlashShift) % flashPeriod;
                if(flashBlock % 2 == 1)
                {
                   blendWeight = flashPeriod - blendWeight;
                }
             }
          }

          if(pass == 0)
          {
             if((gameMode != MODE_QUEST || stageIndex != 5) && difficulty != 2 && difficulty != 5 && difficulty != 6 && rowsRemaining <= 5)
             {
                // Triangle wave: frameTime 0 gives 256, 1024 gives 0, and 2048 gives 256 again.
                int upperPulse = absValue(256 - ((frameTime >> 2) % 512));
                // Blends two 0xRRGGBB colours with weight t out of 256. Red and blue are scaled
                // together under mask 0xFF00FF and green alone under 0xFF00, so no channel carries
                // into its neighbour. The first colour is 0, so this fades up from black, and t =
                // 128 gives half the constant.
                upperColor = (0 * (256 - upperPulse) + upperPulse * 16384000 & -16711936 | 0 * (256 - upperPulse) + upperPulse * 50432 & 16711680) >> 8;
             }

             if(isBonusActive())
             {
                upperColor = ((upperColor & 16711935) * (256 - blendWeight) + blendWeight * 13369344 & -16711936 | (upperColor & '\uff00') * (256 - blendWeight) + blendWeight * 13056 & 16711680) >> 8;
             }
             else if(energyLevel < (gameMode == MODE_QUEST && ownedUpgrades[3] == 1 ? 15000 : 10000))
             {
                // The energy limit is 15000 only in game mode 2 with ownedUpgrades[3] equal to 1, and
                // 10000 otherwise. Every copy of this expression in both passes must stay in step.
                int upperEnergyColor = 6651801;
                if(energyLevel < 1024)
                {
                   // Fade-in while energy is below 1024. The weight energyLevel >> 2 runs from 0
                   // to 255, so energy 512 gives half strength. The two constant parts add up to
                   // 6651801, so the fade ends on the steady colour above.
                   upperEnergyColor = (0 * (256 - (energyLevel >> 2)) + 6619289 * (energyLevel >> 2) & -16711936 | 0 * (256 - (energyLevel >> 2)) + 32512 * (energyLevel >> 2) & 16711680) >> 8;
                }
                else if(energyLevel > (gameMode == MODE_QUEST && ownedUpgrades[3] == 1 ? 15000 : 10000) - 1024)
                {
                   // Mirror fade-out over the last 1024 below the limit, weighted by the remaining
                   // energy >> 2.
                   upperEnergyColor = (0 * (256 - ((gameMode == MODE_QUEST && ownedUpgrades[3] == 1 ? 15000 : 10000) - energyLevel >> 2)) + 6619289 * ((gameMode == MODE_QUEST && ownedUpgrades[3] == 1 ? 15000 : 10000) - energyLevel >> 2) & -16711936 | 0 * (256 - ((gameMode == MODE_QUEST && ownedUpgrades[3] == 1 ? 15000 : 10000) - energyLevel >> 2)) + 32512 * ((gameMode == MODE_QUEST && ownedUpgrades[3] == 1 ? 15000 : 10000) - energyLevel >> 2) & 16711680) >> 8;
                }

                // This branch draws its own gradient and sets lowerColor to 1, so the default draw
                // below is skipped. In the second pass upperColor plays that flag role instead. Both
                // are reset to 0 at the start of each pass.
                drawGradient(panelX, panelY, 226, splitHeight, upperEnergyColor, upperColor, screenHeight >> 3);
                lowerColor = 1;
             }
             else if(activationWaiting)
             {
                upperColor = ((upperColor & 16711935) * (256 - blendWeight) + (paletteTable[9] & 16711935) * blendWeight & -16711936 | (upperColor & '\uff00') * (256 - blendWeight) + (paletteTable[9] & '\uff00') * blendWeight & 16711680) >> 8;
             }
             else if(panelFlashMode > -1 && panelFlashTime < 512)
             {
                // Same blend, toward the palette entry selected by panelFlashColorIndex.
                upperColor = ((upperColor & 16711935) * (256 - blendWeight) + (paletteTable[panelFlashColorIndex] & 16711935) * blendWeight & -16711936 | (upperColor & '\uff00') * (256 - blendWeight) + (paletteTable[panelFlashColorIndex] & '\uff00') * blendWeight & 16711680) >> 8;
             }

             if(lowerColor == 0)
             {
                drawGradient(panelX, panelY, 226, splitHeight, 0, upperColor, screenHeight >> 3);
             }
          }
          else
          {
             if((gameMode != MODE_QUEST || stageIndex != 5) && difficulty != 2 && difficulty != 5 && difficulty != 6 && rowsRemaining <= 5)
             {
                int lowerPulse = absValue(256 - ((frameTime >> 2) % 512));
                lowerColor = (0 * (256 - lowerPulse) + lowerPulse * 16384000 & -16711936 | 0 * (256 - lowerPulse) + lowerPulse * 50432 & 16711680) >> 8;
             }

             if(isBonusActive())
             {
                lowerColor = ((lowerColor & 16711935) * (256 - blendWeight) + blendWeight * 13369344 & -16711936 | (lowerColor & '\uff00') * (256 - blendWeight) + blendWeight * 13056 & 16711680) >> 8;
             }
             else if(energyLevel < (gameMode == MODE_QUEST && ownedUpgrades[3] == 1 ? 15000 : 10000))
             {
                int lowerEnergyColor = 6651801;
                if(energyLevel < 1024)
                {
                   lowerEnergyColor = (0 * (256 - (energyLevel >> 2)) + 6619289 * (energyLevel >> 2) & -16711936 | 0 * (256 - (energyLevel >> 2)) + 32512 * (energyLevel >> 2) & 16711680) >> 8;
                }
                else if(energyLevel > (gameMode == MODE_QUEST && ownedUpgrades[3] == 1 ? 15000 : 10000) - 1024)
                {
                   lowerEnergyColor = (0 * (256 - ((gameMode == MODE_QUEST && ownedUpgrades[3] == 1 ? 15000 : 10000) - energyLevel >> 2)) + 6619289 * ((gameMode == MODE_QUEST && ownedUpgrades[3] == 1 ? 15000 : 10000) - energyLevel >> 2) & -16711936 | 0 * (256 - ((gameMode == MODE_QUEST && ownedUpgrades[3] == 1 ? 15000 : 10000) - energyLevel >> 2)) + 32512 * ((gameMode == MODE_QUEST && ownedUpgrades[3] == 1 ? 15000 : 10000) - energyLevel >> 2) & 16711680) >> 8;
                }

                drawGradient(panelX, panelY + splitHeight, 226, panelHeight - splitHeight, lowerColor, lowerEnergyColor, screenHeight >> 3);
                upperColor = 1;
             }
             else if(activationWaiting)
             {
                lowerColor = ((lowerColor & 16711935) * (256 - blendWeight) + (paletteTable[9] & 16711935) * blendWeight & -16711936 | (lowerColor & '\uff00') * (256 - blendWeight) + (paletteTable[9] & '\uff00') * blendWeight & 16711680) >> 8;
             }
             else if(panelFlashMode > -1 && panelFlashTime < 512)
             {
                lowerColor = ((lowerColor & 16711935) * (256 - blendWeight) + (paletteTable[panelFlashColorIndex] & 16711935) * blendWeight & -16711936 | (lowerColor & '\uff00') * (256 - blendWeight) + (paletteTable[panelFlashColorIndex] & '\uff00') * blendWeight & 16711680) >> 8;
             }

             if(upperColor == 0)
             {
                drawGradient(panelX, panelY + splitHeight, 226, panelHeight - splitHeight, lowerColor, 0, screenHeight >> 3);
             }
          }
       }

       setClipRect(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
    }

    // True during the bonus window at the end of each phase cycle
    private static boolean isBonusActive()
    {
       int cycleLength = 0;
       switch(stageIndex)
       {
       case 1:
          cycleLength = 25000;
          break;
       case 2:
          cycleLength = 15000;
          break;
       case 3:
          cycleLength = 20000;
          break;
       case 4:
          cycleLength = 10000;
       }

       // Phases other than 1 to 4 never have a bonus window.
       if(cycleLength == 0)
       {
          return false;
       }
       else
       {
          // The window is open only while bossLevel. In phases 1, 3 and 4 it repeats over the
          // last 2500 units of every cycle. In phase 1, visitorCycleTime 73000 gives 23000, which is
          // above 22500, so the result is true.
          if(bossLevel)
          {
             // Phase 2 does not repeat: its window is the single span of visitorCycleTime from 10000 to
             // 15000, with no modulo.
             if(stageIndex != 2)
             {
                if(visitorCycleTime % cycleLength > cycleLength - 2500 && visitorCycleTime % cycleLength < cycleLength)
                {
                   return true;
                }
             }
             else if(visitorCycleTime > cycleLength - 5000 && visitorCycleTime < cycleLength)
             {
                return true;
             }
          }

          return false;
       }
    }

    // Seven rooms share five themes; the rooms past the fourth keep the last theme.
    private static int roomTheme(int room) {
        return room > 4 ? 4 : room;
    }

    // Vertical gradient from topColor to bottomColor in the given number of bands.
    private static void drawGradient(int x, int y, int w, int h, int topColor, int bottomColor, int bands) {
        for (int i = 0; i < bands; i++) {
            int t = (i << 8) / bands;
            int color = ((topColor & 16711935) * (256 - t) + (bottomColor & 16711935) * t & -16711936 | (topColor & '\uff00') * (256 - t) + (bottomColor & '\uff00') * t & 16711680) >>> 8;
            int top = y + h * i / bands;
            int bottom = y + h * (i + 1) / bands;
            graphics.setColor(color);
            graphics.fillRect(x, top, w, bottom - top);
        }
    }
    private static void buildHitBoxes(int screenId) {
        pointerMode = 1;
        if (screenId == 2002) {
            if (choiceGridOpen) {
                int cheatCount = choiceRows;
                int left = screenWidth - 266 >> 1;
                int top;
                // top centers a 283 px tall block. gap moves it down by a third of the space left
                // beneath it.
                int gap = (top = screenHeight - 283 >> 1) + (screenHeight - (top + 283)) / 3;
                for (int row = 0; row < 3; ++row) {
                    for (int col = 0; col < cheatCount; ++col) {
                        // Normally only the cells where col + row is odd or equals 2 get boxes. In
                        // mode 2, or on screen 2064 with ownedUpgrades[0] == 1, every cell gets
                        // one.
                        if ((gameMode == MODE_QUEST || getCurrentState() == 2064) && ownedUpgrades[0] == 1
                                || (col + row) % 2 != 0 || col + row == 2) {
                            // Box id is col * 3 + row, while row steps along x and col steps along
                            // y.
                            setHitBox(col * 3 + row, left + row * 83, gap + col * 83, 83, 83, 0, 20);
                        }
                    }
                }
            } else {
                int rows = boardRows();
                for (int col = 0; col < 8; ++col) {
                    for (int row = 0; row < rows; ++row) {
                        // Id row * 8 + col follows the index % 8 / index / 8 split used by the
                        // effect code. Cells are 28 x 27 px.
                        setHitBox((row << 3) + col, boardX + col * 28, boardY + row * 27, 28, 27, 0, 20);
                    }
                }

                int panelX = boardX + 56;
                int panelY = boardY + boardRows() * 27;
                // Ids boardCellCount() and boardCellCount() + 1 are the ones handleCommand treats as
                // the panel and the option. The panel spans the four middle columns below the
                // board.
                setHitBox(boardCellCount(), panelX, panelY, 112, screenHeight - panelY, 0, 20);
                int baseY = boardY;
                // Height baseY with the bottom edge at the board top, so this box covers from y =
                // 0 down to the board.
                setHitBox(boardCellCount() + 1, panelX, baseY, 112, baseY, 0, 36);
            }

        } else if (screenId == 2096) {
            for (int i = 0; i < 7; ++i) {
                setHitBox(i, (cameraX >> 12) + variantPlaces[i << 1],
                        (cameraY >> 12) + variantPlaces[(i << 1) + 1], 60, 60, 0, 3);
            }

            // The last argument matches lcdui Graphics anchor sums. Here the left box is
            // right-anchored and the right box is left-anchored, so each sits 56 px from the
            // center.
            setHitBox(7, (screenWidth >> 1) - 56, screenHeight >> 1, 42, 42, 0, 10);
            setHitBox(8, (screenWidth >> 1) + 56, screenHeight >> 1, 42, 42, 0, 6);
            // The vertical pair spreads further apart as getFontHeight(0) grows.
            setHitBox(9, screenWidth >> 1, (screenHeight >> 1) - 28 - getFontHeight(0), 42, 42, 0, 33);
            setHitBox(10, screenWidth >> 1, (screenHeight >> 1) + 28 + getFontHeight(0), 42, 42, 0, 17);
        } else if (screenId == 2101) {
            for (int i = 0; i < 89; ++i) {
                int spriteX = (cameraX >> 12) + spriteData[i * 11];
                int spriteY = (cameraY >> 12) + spriteData[i * 11 + 1];
                int kind = spriteData[i * 11 + 2];
                int drawn = 0;
                int slot;
                if (kind > 14 && kind <= 21) {
                    // The slot is assigned inside the first operand, and every later operand reads
                    // it, so the assignment has to stay in that first position. Only slots 1 to 5
                    // can pass, so kinds 20 and 21 always get the small 60 px box below.
                    if (((slot = kind - 14) < 3
                            && isRoomOpen(slot - 1) && !isGateOpen(slot - 1))
                            || (slot == 3
                            && (isRoomOpen(slot - 1) || isRoomOpen(slot))
                            && !isGateOpen(slot))
                            || (slot == 4
                            && (isRoomOpen(slot) || isRoomOpen(slot + 1))
                            && !isGateOpen(slot + 1))
                            || (slot == 5
                            && isRoomOpen(slot + 1) && !isGateOpen(slot + 1))) {
                        spriteX += gateFigureOffsets[slot - 1 << 1];
                        spriteY += gateFigureOffsets[(slot - 1 << 1) + 1];
                        setHitBox(i, spriteX, spriteY, 120, 120, 0, 3);
                        drawn = 1;
                    }
                }

                if (drawn == 0) {
                    setHitBox(i, spriteX, spriteY, 60, 60, 0, 3);
                }
            }

        } else if (screenId == 2064) {
            if (activeMenu == 0) {
                getFontHeight(1024);
                int centerX = screenWidth >> 1;
                int rowHeight = getItemHeight();
                int maxWidth = 0;
                int labelCount = 0;

                // The first pass finds the widest label and counts non-null labels, because the
                // box width and the vertical centering both need those before any box is placed.
                for (int i = 0; i < 3; ++i) {
                    String label;
                    if ((label = shopMenuLabel(i)) != null) {
                        ++labelCount;
                        if (measureText(1024, label) > maxWidth) {
                            maxWidth = measureText(1024, label);
                        }
                    }
                }

                int boxWidth = maxWidth + 42;
                // Boxes are center-anchored, hence the extra half row. For example, height 320
                // with 3 labels of 40 px gives (320 - 120) / 2 + 20 = 120.
                int y = (screenHeight - labelCount * rowHeight >> 1) + rowHeight / 2;

                for (int i = 0; i < 3; ++i) {
                    String label;
                    // Null labels are skipped without leaving a gap.
                    if ((label = shopMenuLabel(i)) != null) {
                        setHitBox(i, centerX, y, boxWidth, rowHeight, 0, 3);
                        y += rowHeight;
                    }
                }

            }
        } else if (screenId == 2001 || screenId == 2149) {
            setHitBox(0, 0, 0, screenWidth, screenHeight, 0, 20);
        }

    }

    private static void handleCommand(int screenId, int selection) {
        if (screenId == 2002) {
            // While the boss is alive in mode 2 at stageIndex 5, taps on the board are ignored.
            if (gameMode == MODE_QUEST && stageIndex == 5 && bossTurn) {
                return;
            }

            if (choiceGridOpen) {
                useChosenItem();
                return;
            }

            if (holdingPiece) {
                placeBonusPiece(false, selection);
                return;
            }

            if (boardLive && !roundOver) {
                if (selection == boardCellCount() && difficulty != 2
                        && (gameMode != MODE_QUEST || stageIndex != 5)) {
                    insertRowBelow();
                } else if (selection == boardCellCount() + 1 && difficulty == 3) {
                    insertRowAbove();
                } else if (selection >= 0 && selection < boardCellCount()) {
                    activateCell(selection, false);
                }

                // The drag is cleared only when the tap was processed.
                dragIndex = -1;
            }
        } else if (screenId != 2096 && screenId != 2101) {
            if (screenId == 2064 && activeMenu == 0) {
                if (selection == 0) {
                    activeMenu = 1;
                    rebuildMenu();
                    buildHitBoxes(2064);
                } else if (selection == 1) {
                    activeMenu = 2;
                    rebuildMenu();
                    buildHitBoxes(2064);
                } else if (selection == 2) {
                    activeMenu = 3;
                    rebuildMenu();
                    buildHitBoxes(2064);
                }
            } else if ((screenId == 2001 || screenId == 2149) && selection == 0) {
                handleKey(screenId, 3);
            }

        } else if (tapPending) {
            if (screenId == 2096) {
                // Only the 7 node boxes select; boxes 7 to 10 are not handled here.
                if (selection < 7) {
                    prevMenuIndex = currentMenuIndex;
                    currentMenuIndex = selection;
                    difficulty = selection;
                    setupLevel(false, true, false);
                    centerOnSelection(screenId, false);
                }

            } else {
                int row = roomOf(selection);
                int col = indexInRoom(selection);
                int left = spriteData[selection * 11 + 4];
                int right = spriteData[selection * 11 + 5];
                if (currentNode == col && currentRoom == row) {
                    handleCellAction();
                } else if (isWalkerAt(row, left) || isWalkerAt(row, right)) {
                    int kind;
                    if ((kind = spriteData[selection * 11 + 2]) != 8 && kind != 12) {
                        // Kinds 15 to 19 on an unoccupied row record the target but leave
                        // currentNode and the camera unchanged.
                        if (kind >= 15 && kind <= 19 && !isGateOpen(roomOf(selection))) {
                            currentRoom = row;
                            lastCol = col;
                            offsetLeft = spriteData[selection * 11];
                            offsetTop = spriteData[selection * 11 + 1];
                            showLockedPrompt(kind - 14);
                        } else {
                            currentRoom = row;
                            currentNode = col;
                            prevCameraX = cameraX;
                            prevCameraY = cameraY;
                            int targetX = spriteData[selection * 11];
                            int targetY = spriteData[selection * 11 + 1];
                            focusX = targetX;
                            focusY = targetY;
                            // camera positions are kept in 12-bit fixed point
                            int offX = (screenWidth >> 1) - (targetX * 512 >> 9);
                            int offY = (screenHeight >> 1) - (targetY * 512 >> 9);
                            cameraOffsetX = prevCameraX - (offX << 12);
                            cameraOffsetY = prevCameraY - (offY << 12);
                            // Since prevCameraX was just saved, this works out to exactly
                            // prevCameraX (the offX terms cancel), and the same holds for Y. The
                            // view does not jump on selection; cameraOffsetX/Y carry the whole
                            // distance to the target-centered position.
                            cameraX = ((screenWidth >> 1) - (targetX * 512 >> 9) << 12) + cameraOffsetX;
                            cameraY = ((screenHeight >> 1) - (targetY * 512 >> 9) << 12) + cameraOffsetY;
                        }
                    } else if (row == 1) {
                        // The sound plays only the first time the flag is set.
                        if (room1Switch != 1) {
                            int slot = 8;
                            playSound(8, 1, 1);
                        }

                        room1Switch = 1;
                    } else if (row == 3) {
                        if (room3SwitchUsed != 1) {
                            int slot = 8;
                            playSound(8, 1, 1);
                        }

                        room3SwitchUsed = 1;
                    } else {
                        // A kind 8 tile on row 5 credits row 4's point instead of its own.
                        if (row != 5 || kind != 8) {
                            if (!pickupsSpawning && roomChestsOpened[row] < 1) {
                                chestCell = selection;
                                pickupsSpawning = true;
                                pickupsSpawned = 0;
                                ++roomChestsOpened[row];
                                if (roomChestsOpened[row] >= 1) {
                                    chestSparkleNode = selection;
                                    effectTimeLeftB = 200;
                                    int slot = 8;
                                    playSound(8, 1, 1);
                                }
                            }

                            return;
                        }

                        if (roomChestsOpened[row - 1] < 1) {
                            chestCell = selection;
                            pickupsSpawning = true;
                            pickupsSpawned = 0;
                            ++roomChestsOpened[row - 1];
                            if (roomChestsOpened[row - 1] >= 1) {
                                chestSparkleNode = selection;
                                effectTimeLeftB = 200;
                                int slot = 8;
                                playSound(8, 1, 1);
                            }
                        }
                    }

                }
            }
        }
    }

    private static void handlePointerReleased(int screenId, int x, int y) {
        if (screenId == 2002 && !choiceGridOpen && !holdingPiece
                && (gameMode != MODE_QUEST || stageIndex != 5 || !bossTurn)) {
            // In build mode, a release is ignored until clearTimer reaches 75.
            if (boardLive && !roundOver && (!clearActive || clearTimer >= 75)) {
                if (!activationWaiting) {
                    // Releasing over the cell still under drag activates it. Any other release
                    // clears marks, highlights and the drag.
                    if (isNearHighlight(x, y) && dragIndex > -1 && dragIndex < boardCellCount()) {
                        activateCell(dragIndex, false);
                        return;
                    }

                    linesThisTurn = 0;

                    for (int i = 0; i < boardCellCount(); ++i) {
                        clearMarked(i);
                        clearHighlighted(i);
                    }

                    dragIndex = -1;
                }
            }
        }

    }

    private static void handleScreenPress(int screenId, int x, int y) {
        // && binds first: screen 2101 always pans, and 2096 pans only while no block is shown.
        if (screenId == 2101 || screenId == 2096 && !blockVisible) {
            moveCamera(screenId, false, x, y);
        }

    }

    private static void clearPending(int screenId) {
        if (screenId != 2101 && (screenId != 2096 || blockVisible)) {
            blockVisible = false;
        } else {
            return;
        }
    }

    private static void handleScreenDrag(int screenId, int x, int y) {
        // This is the inverse of the pan test, so a press either pans the map or goes to
        // handleTouch, never both.
        if (screenId != 2101 && (screenId != 2096 || blockVisible)) {
            if (screenId == 2002 && !choiceGridOpen && !holdingPiece) {
                if (gameMode != MODE_QUEST || stageIndex != 5 || !bossTurn) {
                    handleBoardDrag(x, y);
                }
            } else if (screenId == 2002) {
                handleBoardDrag(x, y);
            }

        } else {
            moveCamera(screenId, true, x, y);
        }
    }

    private static void spawnCellBurst(int index, int target) {
        if (target != -1) {
            int cost;
            if (index % 8 == target % 8) {
                // Same column: the row distance becomes a 12-bit fraction of the map height, then
                // is halved and scaled by 300. For 4 rows apart on an 8-row map: (4 << 12) / 8 =
                // 2048, halved 1024, times 300 >> 12 = 75, so cost = 325.
                cost = 250 + (300 * (abs((index / 8 - target / 8 << 12) / boardRows()) / 2) >> 12);
            } else {
                // Different columns: the same formula, using the column distance as a fraction of
                // the 8 columns.
                cost = 250 + (300 * (abs(index % 8 - target % 8 << 12) / 8) / 2 >> 12);
            }

            int pathCost;
            if ((pathCost = cellState(index)) > -1) {
                clearFlag(index, pathCost);
            }

            createEntity(10, cost, index, cost - 250, getCell(index), 0, 0);
        } else {
            createEntity(3, 250, index, 0, 0, 0, 0);
        }

    }

    private static void spawnRandomSpark(int x, int y, int color, int alpha) {
        // 182272 is 44.5 px in 12-bit, and subtracting 91136 (22.25 px) centers it. The velocity
        // is 5 times the offset, because << 1 and >> 1 cancel.
        int offX = nextPositiveRandom() % 182272;
        int offY = nextPositiveRandom() % 182272;
        int px = (x << 12) + offX;
        int py = (y << 12) + offY;
        createEntity(4, 550, 5 * (px - ((x << 12) + 91136) << 1) >> 1,
                5 * (py - ((y << 12) + 91136) << 1) >> 1, px, py,
                6 << 16 & -65536 | color & '\uffff');
    }

    private static void spawnUnitEffect(int index, int color, int size, int alpha) {
        int dx = nextPositiveRandom() % 28;
        int dy = nextPositiveRandom() % 27;
        int px = boardX + index % 8 * 28 + dx << 12;
        int py = boardY + index / 8 * 27 + dy << 12;
        int cx = boardX + index % 8 * 28 + 14 << 12;
        int cy = boardY + index / 8 * 27 + 13 << 12;
        int vx = 5 * (px - cx << 1) >> 1;
        int vy = 5 * (py - cy << 1) >> 1;
        // For example, size 3 gives 5 * 50 = 250 for the entry's duration.
        int sizeDouble = (size << 1) - 1;
        if (alpha != -1) {
            int dist;
            if (index % 8 == alpha % 8) {
                dist = 250 + 300 * (abs(index - alpha) / 8);
            } else {
                dist = 250 + 300 * abs(index % 8 - alpha % 8);
            }

            createEntity(11, dist, vx, vy, px, py,
                    dist - 250 << 16 & -65536 | color & '\uffff');
        } else {
            createEntity(4, sizeDouble * 50, vx, vy, px, py,
                    size << 16 & -65536 | color & '\uffff');
        }

    }

    private static void spawnMissEffect(int index, int color, int target) {
        int dx = nextPositiveRandom() % 28;
        int dy = nextPositiveRandom() % 27;
        int px = boardX + index % 8 * 28 + dx << 12;
        int py = boardY + index / 8 * 27 + dy << 12;
        int cx = boardX + index % 8 * 28 + 14 << 12;
        int cy = boardY + index / 8 * 27 + 13 << 12;
        // The velocity is 25 times the offset from the cell center. No entry is made when target
        // is set.
        int vx = 5 * ((px - cx) * 10) >> 1;
        int vy = 5 * ((py - cy) * 10) >> 1;
        if (target == -1) {
            createEntity(5, 500, vx, vy, px, py, 0);
        }

    }

    private static void spawnHitEffect(int index, int color, int target) {
        // Spawn points stay in the inner half of the cell (7 to 20 px across, 6 to 18 px down).
        int dx = 7 + nextPositiveRandom() % 14;
        int dy = 6 + nextPositiveRandom() % 13;
        int px = boardX + index % 8 * 28 + dx << 12;
        int py = boardY + index / 8 * 27 + dy << 12;
        int cx = boardX + index % 8 * 28 + 14 << 12;
        int cy = boardY + index / 8 * 27 + 13 << 12;
        // The velocity is 10 times the offset from the cell center.
        int vx = 5 * (px - cx << 2) >> 1;
        int vy = 5 * (py - cy << 2) >> 1;
        int life;
        if (color == 0) {
            life = 20;
        } else {
            life = 15;
        }

        createEntity(6, 3000, vx, vy, px, py, life << 16 & -65536 | color & '\uffff');
    }

    private static void spawnSpecialBurst(int index) {
        createEntity(7, 250, index, 0, 0, 0, 0);
    }

    private static void spawnRowBeams(int index) {
        // Two edge entries: the cell's left edge and, 114688 (28 px) further right, its right
        // edge, both at mid-height.
        int px = (boardX + index % 8 * 28) << 12;
        int py = (boardY + index / 8 * 27 + 13) << 12;
        createEntity(9, 300, px, py, 0, px, py);
        int rightEdgeX = px + 114688;
        createEntity(9, 300, rightEdgeX, py, 1, rightEdgeX, py);
    }

    private static void spawnCrossBeams(int index) {
        spawnRowBeams(index);
        int px = (boardX + index % 8 * 28 + 14) << 12;
        int py = (boardY + index / 8 * 27) << 12;
        createEntity(9, 300, px, py, 2, px, py);
        // 110592 is 27 px, the cell's bottom edge. Together with spawnRowBeams this gives all four
        // sides.
        int bottomEdgeY = py + 110592;
        createEntity(9, 300, px, bottomEdgeY, 3, px, bottomEdgeY);
    }

    private static void spawnBonusFlyerAtCell(int index) {
        // Starts at the bottom center of the cell.
        spawnBonusFlyer(boardX + index % 8 * 28 + 14, boardY + index / 8 * 27 + 27, false);
    }

    private static void spawnBonusFlyer(int x, int y, boolean large) {
        int px = x << 12;
        int py = y << 12;
        int bottom;
        // Stored as the delta from the start point to 42 px left of screen center. The y target is
        // a quarter of the screen when large, else three rows below the board top.
        createEntity(15, 700, px, py, 2, ((screenWidth >> 1) - 42 << 12) - px,
                ((bottom = large ? screenHeight >> 2 : boardY + 81) << 12) - py);
        bonusBannerTimer = 0;
    }

    private static void spawnMeteor(int x, int y) {
        // x speed ranges from -28 px down to -82 px in 12-bit.
        createEntity(28, 150, x << 12, y << 12, -114688 - 2 * (nextPositiveRandom() % 28 << 12), 0, 0);
    }

    private static int throwAtRandomCell(int x, int y) {
        // boardCellCount() must be above 0, or the modulo throws ArithmeticException.
        int index = nextPositiveRandom() % boardCellCount();
        createEntity(25, 500, x << 12, y << 12, boardX + index % 8 * 28 + 14 - x << 12,
                boardY + index / 8 * 27 + 13 - y << 12, 0);
        return index;
    }

    private static void spawnBurst(int index, int x, int y, int color) {
        int cx = boardX + index % 8 * 28 + 14;
        int cy = boardY + index / 8 * 27 + 13;
        // The delta is taken before the jitter, so the end point is offset by the same amount.
        int dx = cx - x;
        int dy = cy - y;
        x -= 3;
        // The x jitter is -3 to +4. The y jitter (& 6) is -3 to +3 in steps of 2.
        int jitterX = x + (nextPositiveRandom() & 7);
        y -= 3;
        createEntity(23, 250, jitterX << 12, y + (nextPositiveRandom() & 6) << 12, dx << 12, dy << 12, 660 + color);
    }

    private static void spawnDebris(int value) {
        createEntity(26, 300, value, 0, 0, 0, 0);
    }

    private static int throwAtBottomGem(int x, int y) {
        int count = 0;

        // Only the last 24 cells (three rows of 8) are candidates, which needs boardCellCount() >=
        // 24. The first pass counts occupied cells so that each one is equally likely to be
        // picked.
        for (int i = boardCellCount() - 24; i < boardCellCount(); ++i) {
            if (getCell(i) > -1) {
                ++count;
            }
        }

        if (count == 0) {
            return -1;
        } else {
            int pick = nextPositiveRandom() % count;
            int seen = 0;

            for (int i = boardCellCount() - 24; i < boardCellCount(); ++i) {
                if (getCell(i) > -1) {
                    if (seen == pick) {
                        createEntity(22, 500, x << 12, y << 12, boardX + i % 8 * 28 + 14 - x << 12,
                                boardY + i / 8 * 27 + 13 - y << 12, 0);
                        return i;
                    }

                    ++seen;
                }
            }

            // Not reachable while cells stay unchanged between the two passes, because pick is
            // below count.
            return -1;
        }
    }

    private static void spawnClouds(int count) {
        int left = boardX + 56;
        int top = boardY + (boardRows() * 27 - 108 >> 1);

        for (int i = 0; i < count; ++i) {
            int x = left + nextPositiveRandom() % 112;
            int y = top + nextPositiveRandom() % 108;
            // The division below needs gap > 0. y can reach the board bottom when the map is
            // shorter than 4 rows (108 px), and at gap 0 the division throws ArithmeticException.
            int gap = boardY + boardRows() * 27 - y;
            int bottomEdge = screenHeight + 55;
            // The closer the spawn point is to the board bottom, the smaller gap is and the larger
            // speed gets.
            int speed = 5000
                    + 5000 * (bottomEdge - (boardY + boardRows() * 27)) / gap
                    + 500;
            int dy = bottomEdge - y;
            createEntity(21, speed, x << 12, y << 12, dy << 12, 0, 0);
            int fx = 0;
            int fy = 0;
            if (x < left - 28) {
                fx = x - 55;
            } else if (x > left + 28) {
                fx = x + 55;
            }

            if (y < top - 27) {
                fy = y - 55;
            } else if (y > top + 27) {
                fy = y + 55;
            }

            // A second entry, flagged 1, is added only when an axis was pushed out. An axis that
            // was not pushed keeps the original coordinate.
            if (fx != 0 || fy != 0) {
                if (fx == 0) {
                    fx = x;
                }

                if (fy == 0) {
                    fy = y;
                }

                createEntity(21, speed, fx << 12, fy << 12, dy << 12, 1, 0);
            }
        }

    }
    private static int elementSize(int element)
    {
        // labelWidth is refreshed on every call, because several cases add it to their text width.
        labelWidth = measureText(0, labels[203]);
        switch (element)
        {
            case 1:
                // + binds tighter than <<, so this packs (text width + labelWidth) << 16 | height.
                // The text width alone is cached in scoreTextWidth.
                return (scoreTextWidth = measureText(0, formatScore(currentScore))) + labelWidth << 16 | getFontHeight(0);
            case 2:
                return (percentTextWidth = measureText(0, replacePlaceholder(labels[202], new StringBuffer().append(getSuccessPercent()).toString(), 1))) << 16 | getFontHeight(0);
            case 3:
                return (counterTextWidth = measureText(0, new StringBuffer().append(acceptedMoves).toString())) + labelWidth << 16 | getFontHeight(0);
            case 5:
                return measureText(0, new StringBuffer().append(rowsRemaining).toString()) << 16 | getFontHeight(0);
            case 6:
                return (moveTargetWidth = measureText(0, new StringBuffer().append(puzzleMoveTargets[cellParam]).toString())) << 16 | getFontHeight(0);
            case 7:
                return measureText(0, new StringBuffer().append(boardRows() - bonusRow).toString()) << 16 | getFontHeight(0);
            case 8:
                return measureText(0, formatTime(goalTimeLimit)) << 16 | getFontHeight(0);
            case 9:
                return measureText(0, formatScore(goalScore)) << 16 | getFontHeight(0);
            case 10:
                return measureText(0, new StringBuffer().append(cellParam + 1).toString()) << 16 | getFontHeight(0);
            case 11:
                // This is a fixed size already packed as width << 16 | height; a new value must
                // keep that form.
                return 2883638;
            case 12:
                return 2883638;
            case 15:
                // Width 89, height 95.
                return 89 << 16 | 0x5f;
            case 16:
                return (bonusTextWidth = measureText(0, replacePlaceholder(labels[195], formatGroupedNumber(bonusValue, labels[198]), 1))) + labelWidth << 16 | getFontHeight(0);
            case 18:
                return (bestScoreWidth = measureText(5, formatScore(bestScores[difficulty]))) << 16 | getFontHeight(5);
            case 20:
                {
                    int image = -1;
                    // Panel types 9 to 13 map to an image and type 12 uses image 824. Any other
                    // type gives size 0.
                    if (unlockedId >= 9)
                    {
                        if (unlockedId == 9)
                        {
                            image = 9;
                        }
                        else if (unlockedId == 10)
                        {
                            image = 15;
                        }
                        else if (unlockedId == 11)
                        {
                            image = 19;
                        }
                        else
                        {
                            if (unlockedId == 12)
                            {
                                return imageWidth(824) << 16 | imageHeight(824);
                            }
                            if (unlockedId == 13)
                            {
                                image = 18;
                            }
                        }
                    }
                    if (image > -1)
                    {
                        return imageWidth(image) << 16 | imageHeight(image);
                    }
                    return 0;
                }
            case 21:
                return 1376331;
            case 61:
                return imageWidth(9) << 16 | imageHeight(9);
            case 62:
                return imageWidth(15) << 16 | imageHeight(15);
            case 63:
                return imageWidth(19) << 16 | imageHeight(19);
            case 64:
                return imageWidth(824) << 16 | imageHeight(824);
            case 65:
                return imageWidth(18) << 16 | imageHeight(18);
            case 66:
                return imageWidth(17) << 16 | imageHeight(17);
            case 67:
                return imageWidth(16) << 16 | imageHeight(16);
            case 68:
                return imageWidth(20) << 16 | imageHeight(20);
            default:
                return 0;
        }
    }

    private static int fontForTag(int type)
    {
        // Type 3 gives 5 and type 1 gives 1024. Type 4 and every unlisted type give 0.
        if (type == 3)
        {
            return 5;
        }
        if (type == 4)
        {
            return 0;
        }
        if (type == 1)
        {
            return 1024;
        }
        return 0;
    }

    // reads a parameter of the current level, or -1 when the level has none
    private static int levelParam(int index)
    {
        // Preset-board levels have levelParamBase -1, so every index yields -1. Otherwise each
        // level owns 15 consecutive entries.
        if (levelParamBase < 0)
        {
            return -1;
        }
        return levelParamTable[levelParamBase + index];
    }

    private static void initLevel()
    {
        boardLive = false;
        winDeferred = false;
        // Every cell starts empty (-1) before preset or generated rows are written.
        fillInts(baseTiles, -1);
        fillBools(typeIntroduced, false);
        bonusValue = 0;
        barVisible = false;
        boolean isBoss = false;
        if (gameMode == MODE_QUEST && stageIndex > 0)
        {
            isBoss = true;
        }
        bossLevel = isBoss;
        if (gameMode == MODE_QUEST && stageIndex == 5)
        {
            fillInts(effectData, -1);
            bossTurn = false;
            lastBossTurn = false;
            cpuMoveStep = 0;
            phoneTargetCell = -1;
            cpuCursorTimer = 0;
            duelPause = 500;
            duelScore = 0;
            overflowSide = 0;
            phoneStrategy = 1;
            duelTime = 0;
            easedDuelScore = 0;
            duelEndTimer = 0;
            duelWon = false;
            duelOver = false;
        }
        if (bossLevel)
        {
            // Parameters sit in blocks of 15 per level. Boss levels start at block 82, so
            // bossIndex 1 reads from entry 1230.
            levelParamBase = (82 + stageIndex - 1) * 15;
        }
        else
        {
            // Each mode reads its own block offset by stage: mode 0 from block 0, mode 3 from 20,
            // mode 1 from 40, mode 5 from 60, mode 6 from 61, mode 4 from 62.
            switch (difficulty)
            {
                case 0:
                    levelParamBase = cellParam * 15;
                    break;
                case 1:
                    levelParamBase = (40 + cellParam) * 15;
                    break;
                case 2:
                    for (int i = 0; i < boardCellCount(); i++)
                    {
                        // Each stage's preset is a boardCellCount()-long slice of puzzleBoards. Bytes
                        // are copied signed, so -1 stays an empty cell.
                        baseTiles[i] = puzzleBoards[cellParam * boardCellCount() + i];
                    }
                    // Preset boards have no parameter block, so levelParam returns -1 for every
                    // index in this mode.
                    levelParamBase = -1;
                    placedCellCount = 0;
                    for (int i = 0; i < boardCellCount(); i++)
                    {
                        if (baseTiles[i] > -1)
                        {
                            placedCellCount++;
                        }
                    }
                    spawnColumn = 0;
                    rowsRemaining = 0;
                    riseInterval = 0;
                    dropCount = 0;
                    boardCursorRow = 4;
                    armGoalCheck(5, puzzleMoveTargets[cellParam]);
                    break;
                case 3:
                    levelParamBase = (20 + cellParam) * 15;
                    break;
                case 4:
                    levelParamBase = (62 + cellParam) * 15;
                    break;
                case 5:
                    levelParamBase = (60 + cellParam) * 15;
                    break;
                case 6:
                    levelParamBase = (61 + cellParam) * 15;
                    remainingTime = 120000;
                    break;
                default:
                    break;
            }
        }
        gridDirty = false;
        if (difficulty != 2)
        {
            int startRows = levelParam(10);
            boardCursorRow = boardRows() - startRows;
            // Modes 5 and 6 get Integer.MAX_VALUE, so the rowsRemaining > 1 checks in updateLevel
            // never end these levels by row count.
            rowsRemaining = difficulty != 5 && difficulty != 6 ? levelParam(12) : Integer.MAX_VALUE;
            colorCount = levelParam(3);
            if (difficulty == 1)
            {
                // Generation restarts from an empty board until hasPossibleMatch() accepts it. The loop
                // has no retry limit.
                while (!hasPossibleMatch())
                {
                    fillInts(baseTiles, -1);
                    for (int row = 0; row < startRows; row++)
                    {
                        for (int column = 0; column < 8; column++)
                        {
                            spawnGem(column, true, false);
                        }
                        pushRow(true);
                    }
                    // One more row is built but not pushed, which is why spawnColumn is set to 8:
                    // the incoming row is already complete.
                    for (int column = 0; column < 8; column++)
                    {
                        spawnGem(column, true, false);
                    }
                }
                spawnColumn = 8;
            }
            else if (difficulty == 3)
            {
                for (int row = 0; row < startRows; row++)
                {
                    for (int side = 0; side < 2; side++)
                    {
                        boolean upper = false;
                        // Start rows alternate between boards, upper first, so each start row puts
                        // 8 cells on each board.
                        if (side % 2 == 0)
                        {
                            upper = true;
                        }
                        for (int column = 0; column < 8; column++)
                        {
                            spawnGem(column, upper, false);
                        }
                        pushRow(upper);
                    }
                }
                spawnColumn = 0;
                fillInts(nextBottomRow, -1);
            }
            else
            {
                for (int row = 0; row < startRows; row++)
                {
                    for (int column = 0; column < 8; column++)
                    {
                        spawnGem(column, true, false);
                    }
                    pushRow(true);
                }
                spawnColumn = 0;
                fillInts(nextBottomRow, -1);
            }
            if (difficulty == 3 || difficulty == 4)
            {
                fillInts(previewGems, -1);
                int lowerStart = 0;
                if (difficulty == 3)
                {
                    lowerStart = -(riseInterval >> 1);
                }
                lowerRiseTimer = lowerStart;
                topSpawnColumn = 0;
            }
            riseInterval = levelParam(0);
            if (saveData[4] == 1)
            {
                if (difficulty == 0)
                {
                    // The harder setting shortens the first interval by an amount that shrinks as
                    // the stage grows. Stage 0 takes off 1500, and stage 20 takes off 1500 - 585 =
                    // 915. From stage 52 on, the shifted term exceeds 1500 and the interval grows
                    // instead.
                    riseInterval -= 1500 - (cellParam * 5 * 1500 >> 8);
                }
                else if (difficulty == 4)
                {
                    riseInterval -= 2500 - (cellParam * 5 * 2500 >> 8);
                }
                else if (difficulty == 3)
                {
                    riseInterval -= 3000 - (cellParam * 5 * 3000 >> 8);
                }
            }
            // Precedence gives (startRows * 2) << 3: 16 cells per start row with two boards, 8
            // otherwise.
            placedCellCount = difficulty == 3 ? startRows * 2 << 3 : startRows << 3;
            dropCount = levelParam(11);
            // a random cell among the starting rows that may get a special item
            int specialCell = (boardRows() - 1 - nextPositiveRandom() % startRows << 3) + nextPositiveRandom() % 8;
            // Types at or above colorCount never appear in this level, so they count as introduced
            // from the start.
            for (int type = colorCount; type < 6; type++)
            {
                typeIntroduced[type] = true;
            }
            // Each tier check below tests equality, so at most one of them writes specialCell. The
            // exception is a tier above 7 with item 13 available.
            int tier = max(experience, stagesReached[0] + stagesReached[3] + stagesReached[1] + stagesReached[4]);
            if (tier < 1)
            {
                for (int type = 0; type < colorCount; type++)
                {
                    typeIntroduced[type] = true;
                }
            }
            if (tier == 1)
            {
                int type = nextPositiveRandom() % colorCount;
                baseTiles[specialCell] = type + 16;
                typeIntroduced[type] = true;
            }
            if (tier <= 4)
            {
                if (tier == 4)
                {
                    baseTiles[specialCell] = 22;
                    // Boss 5 levels still get the special cell but never the second cell set to
                    // 32.
                    if (gameMode != MODE_QUEST || stageIndex != 5)
                    {
                        int otherCell;
                        // This redraws until the second cell differs from specialCell. It needs at
                        // least two cells in the start rows, which any nonzero start row count
                        // gives.
                        while ((otherCell = (boardRows() - 1 - nextPositiveRandom() % startRows << 3) + nextPositiveRandom() % 8) == specialCell) {}
                        baseTiles[otherCell] = 32;
                    }
                }
                typeIntroduced[6] = true;
            }
            if (tier <= 5)
            {
                if (tier == 5)
                {
                    baseTiles[specialCell] = 26;
                }
                typeIntroduced[10] = true;
            }
            if (tier < 6)
            {
                typeIntroduced[7] = true;
                typeIntroduced[8] = true;
            }
            if (tier == 6)
            {
                int type = 7 + nextPositiveRandom() % 2;
                baseTiles[specialCell] = type + 16;
                if (gameMode != MODE_QUEST || stageIndex != 5)
                {
                    int otherCell;
                    while ((otherCell = (boardRows() - 1 - nextPositiveRandom() % startRows << 3) + nextPositiveRandom() % 8) == specialCell) {}
                    baseTiles[otherCell] = 32;
                }
                typeIntroduced[type] = true;
            }
            if (tier <= 7)
            {
                if (tier == 7 && difficulty != 1)
                {
                    baseTiles[specialCell] = 25;
                }
                typeIntroduced[9] = true;
            }
            if (tier > 7 && difficulty != 1 && isNoticeUnseen(13))
            {
                baseTiles[specialCell] = 25;
                typeIntroduced[9] = true;
            }
            if (saveData[9] != 1)
            {
                typeIntroduced[11] = true;
            }
            if (difficulty != 5 && difficulty != 6)
            {
                armGoalCheck(levelParam(13), levelParam(14));
            }
        }
        boardCursorCol = 3;
        clearTimer = 0;
        clearActive = false;
        groupSize = 0;
        chainActive = false;
        riseTimer = 0;
        scoreFadeTimer = 0;
        pendingPoints = 0;
        levelScore = 0;
        specialClear = false;
        pendingActivation = -1;
        activationWaiting = false;
        activateTimer = 0;
        attemptedMoves = 0;
        acceptedMoves = 0;
        // energyLevel starts equal to the threshold updateLevel compares it with, so rising begins
        // on the first update. A smaller value holds rising back in steps of 15.
        energyLevel = gameMode == MODE_QUEST && ownedUpgrades[3] == 1 ? 15000 : 10000;
        lowerRiseDelay = 0;
        flashDuration = -1;
        removalPending = false;
        effectOrigin = -1;
        bouncing = false;
        upperBounceTimer = 0;
        bounceOffset = 0;
        rumbleActive = false;
        lowerBounceTimer = 0;
        lowerBounceOffset = 0;
        boardShakeOffset = 0;
        roundOver = false;
        cursorLocked = false;
        matchCount = 0;
        refillPending = false;
        coinCount2 = 0;
        showPopup(-1, 0, -1);
        cursorScrollX = 0;
        cursorScrollY = 0;
        cursorScrolling = false;
        cursorScrollTime = 0;
        cursorWrappedHigh = false;
        cursorWrappedLow = false;
        freezeTimer = 0;
        // These snapshots are taken only after boardCursorCol and boardCursorRow have their level values.
        wrapCol = boardCursorCol;
        wrapRow = boardCursorRow;
        if (difficulty != 7)
        {
            hintPending = true;
            hintDelay = 0;
            // The hint cell is picked among the occupied cells, counted back from the end of
            // cells. With two boards each board holds half of placedCellCount. A preset board with no
            // cells gives placedCellCount 0, and the modulo then throws ArithmeticException.
            int offset = difficulty == 3 ? nextPositiveRandom() % (placedCellCount >> 1) : nextPositiveRandom() % placedCellCount;
            flyInOrigin = boardCellCount() - offset - 1;
            if (difficulty == 3)
            {
                // The lower board's hint is counted from the start of cells instead.
                lowerFlyInOrigin = nextPositiveRandom() % (placedCellCount >> 1);
            }
            if (gameMode == MODE_QUEST)
            {
                if (bossLevel)
                {
                    clearMessages();
                    showMessage(21, 0);
                }
                else
                {
                    int kind;
                    if ((kind = roomTheme(currentRoom)) == 0)
                    {
                        clearMessages();
                        showMessage(16, 0);
                    }
                    else if (kind == 1)
                    {
                        clearMessages();
                        showMessage(17, 0);
                    }
                    else if (kind == 2)
                    {
                        clearMessages();
                        showMessage(18, 0);
                    }
                    else if (kind == 3)
                    {
                        clearMessages();
                        showMessage(19, 0);
                    }
                    else if (kind == 4)
                    {
                        clearMessages();
                        showMessage(20, 0);
                    }
                }
            }
            else
            {
                clearMessages();
                showMessage(22, 0);
            }
        }
        resetEffects();
        resetAnimations();
        duelTime = 0;
        bonusY = 0;
        cursorMoved = false;
        boolean rises = false;
        if (difficulty != 2 && difficulty != 5)
        {
            rises = true;
        }
        // Automatic rising is off only in modes 2 and 5.
        cursorVisible = rises;
        actionDone = false;
        idleTimer = 0;
        bonusShown = false;
        tapX = 0;
        tapY = 0;
        swapping = false;
        swapTimer = 0;
        swapCell = -1;
        swapDuration = 150;
        sliding = false;
        slideTimer = 0;
        slideCell = -1;
        boardTouchActive = false;
        boardTouchMoved = false;
    }

    /**
     * Advances the level by a fixed 15 time units per call: rising rows, activations, clears and
     * bounces.
     */
    private static void updateLevel(int frameTime)
    {
        switch (difficulty)
        {
            case 6:
                // 120000 at 15 per call lasts 8000 calls.
                if ((remainingTime -= 15) <= 0)
                {
                    finishTurn(true);
                }
                // the timed mode also runs the normal rising logic
            case 0:
            case 5:
                if (energyLevel < (gameMode == MODE_QUEST && ownedUpgrades[3] == 1 ? 15000 : 10000))
                {
                    energyLevel += 15;
                }
                else
                {
                    actionDone = false;
                    riseTimer += 15;
                }
                // Column c of the incoming row appears once riseTimer passes (c + 1)/9 of the
                // interval, so all 8 columns are in before the push at the full interval. With
                // riseInterval 9000 they arrive after 1000, 2000, up to 8000. At most one column
                // is added per call.
                if (spawnColumn < 8 && riseTimer > (spawnColumn + 1) * riseInterval / 9)
                {
                    if (rowsRemaining > 1)
                    {
                        spawnGem(spawnColumn, true, false);
                        spawnColumn++;
                    }
                    else
                    {
                        // The last remaining row's cells are added with the final flag set.
                        spawnGem(spawnColumn, true, true);
                        spawnColumn++;
                    }
                }
                // A push waits while a clear or activation runs. riseTimer keeps counting, so the
                // push happens on the first call after they end.
                if (!clearActive && !activationWaiting && riseTimer >= riseInterval)
                {
                    if (rowsRemaining > 1)
                    {
                        // A failed push ends the level. It counts as a win only in mode 5.
                        if (!pushRow(true))
                        {
                            boolean won = false;
                            if (difficulty == 5)
                            {
                                won = true;
                            }
                            finishTurn(won);
                        }
                        else
                        {
                            int minInterval = levelParam(2);
                            if (saveData[4] == 1 && difficulty == 0)
                            {
                                minInterval -= 1500 - (cellParam * 5 * 1500 >> 8);
                            }
                            // The interval shrinks by a full step only while it is above the
                            // minimum, so it can end up to one step below it. For example, 5200
                            // with minimum 5000 and step 500 becomes 4700 and then stays there.
                            if (riseInterval > minInterval)
                            {
                                int step = levelParam(1);
                                riseInterval -= step;
                            }
                            refreshHighlight();
                        }
                    }
                    else
                    {
                        // With one row left, the level is won instead of pushing another row.
                        finishTurn(true);
                    }
                    riseTimer = 0;
                    spawnColumn = 0;
                }
                break;
            case 3:
                if (energyLevel < (gameMode == MODE_QUEST && ownedUpgrades[3] == 1 ? 15000 : 10000))
                {
                    energyLevel += 15;
                }
                else
                {
                    actionDone = false;
                    lowerRiseTimer += 15;
                    riseTimer += 15;
                }
                if (spawnColumn < 8 && riseTimer > (spawnColumn + 1) * riseInterval / 9)
                {
                    if (rowsRemaining > 1)
                    {
                        spawnGem(spawnColumn, true, false);
                        spawnColumn++;
                    }
                    else
                    {
                        spawnGem(spawnColumn, true, true);
                        spawnColumn++;
                    }
                }
                // The lower board fills only while rows remain. It shares riseInterval, so a push
                // on either board shortens the pace of both.
                if (topSpawnColumn < 8 && lowerRiseTimer > (topSpawnColumn + 1) * riseInterval / 9 && rowsRemaining > 1)
                {
                    spawnGem(topSpawnColumn, false, false);
                    topSpawnColumn++;
                }
                if (!clearActive && !activationWaiting && riseTimer >= riseInterval)
                {
                    if (rowsRemaining > 1)
                    {
                        if (!pushRow(true))
                        {
                            finishTurn(false);
                        }
                        else
                        {
                            int minInterval = levelParam(2);
                            if (saveData[4] == 1)
                            {
                                minInterval -= 3000 - (cellParam * 5 * 3000 >> 8);
                            }
                            if (riseInterval > minInterval)
                            {
                                int step = levelParam(1);
                                riseInterval -= step;
                            }
                            refreshHighlight();
                        }
                    }
                    else
                    {
                        finishTurn(true);
                    }
                    riseTimer = 0;
                    spawnColumn = 0;
                }
                if (!clearActive && !activationWaiting && lowerRiseTimer >= riseInterval)
                {
                    if (rowsRemaining > 1)
                    {
                        if (!pushRow(false))
                        {
                            finishTurn(false);
                        }
                        else
                        {
                            int minInterval = levelParam(2);
                            if (saveData[4] == 1)
                            {
                                minInterval -= 3000 - (cellParam * 5 * 3000 >> 8);
                            }
                            if (riseInterval > minInterval)
                            {
                                int step = levelParam(1);
                                riseInterval -= step;
                            }
                            refreshHighlight();
                        }
                    }
                    else
                    {
                        finishTurn(true);
                    }
                    lowerRiseTimer = 0;
                    topSpawnColumn = 0;
                }
                if (rumbleActive)
                {
                    if ((lowerBounceTimer += 15) >= 150)
                    {
                        rumbleActive = false;
                        lowerBounceOffset = 0;
                        break;
                    }
                    // This is the same curve as the upper bounce but negated, so the lower board
                    // moves the other way. The break above leaves the switch once the bounce ends.
                    lowerBounceOffset = -(27 - (110592 * lowerBounceTimer / 150 >> 12));
                }
                break;
            case 4:
                if (energyLevel < (gameMode == MODE_QUEST && ownedUpgrades[3] == 1 ? 15000 : 10000))
                {
                    energyLevel += 15;
                }
                else
                {
                    actionDone = false;
                    riseTimer += 15;
                    // lowerRiseDelay holds back only the lower board's timer, counting down to zero
                    // first.
                    if (lowerRiseDelay > 0)
                    {
                        lowerRiseDelay -= 15;
                    }
                    else
                    {
                        lowerRiseDelay = 0;
                        lowerRiseTimer += 15;
                    }
                }
                if (spawnColumn < 8 && riseTimer > (spawnColumn + 1) * riseInterval / 9)
                {
                    if (rowsRemaining > 1)
                    {
                        spawnGem(spawnColumn, true, false);
                        spawnColumn++;
                    }
                    else
                    {
                        spawnGem(spawnColumn, true, true);
                        spawnColumn++;
                    }
                }
                // Here the lower board runs at twice the interval, with columns at (c + 1)/9 of 2
                // × riseInterval.
                if (topSpawnColumn < 8 && lowerRiseTimer > (topSpawnColumn + 1) * (riseInterval << 1) / 9 && rowsRemaining > 1)
                {
                    spawnGem(topSpawnColumn, false, false);
                    topSpawnColumn++;
                }
                if (!clearActive && !activationWaiting && riseTimer >= riseInterval)
                {
                    if (rowsRemaining > 1)
                    {
                        if (!pushRow(true))
                        {
                            boolean won = false;
                            if (difficulty == 5)
                            {
                                won = true;
                            }
                            finishTurn(won);
                        }
                        else
                        {
                            int minInterval = levelParam(2);
                            if (saveData[4] == 1)
                            {
                                minInterval -= 2500 - (cellParam * 5 * 2500 >> 8);
                            }
                            if (riseInterval > minInterval)
                            {
                                int step = levelParam(1);
                                riseInterval -= step;
                            }
                            refreshHighlight();
                        }
                    }
                    else
                    {
                        finishTurn(true);
                    }
                    riseTimer = 0;
                    spawnColumn = 0;
                }
                if (!clearActive && !activationWaiting && lowerRiseTimer >= riseInterval << 1)
                {
                    if (rowsRemaining > 1)
                    {
                        // After a lower push every cell is unlocked and settled. A clear then
                        // starts at 75, so matches made by the push are removed on the next call.
                        if (pushRow(false))
                        {
                            groupSize = 0;
                            for (int cell = 0; cell < boardCellCount(); cell++)
                            {
                                clearMarked(cell);
                                clearHighlighted(cell);
                            }
                            clearActive = true;
                            clearTimer = 75;
                        }
                        else
                        {
                            finishTurn(false);
                        }
                    }
                    else
                    {
                        finishTurn(true);
                    }
                    lowerRiseTimer = 0;
                    topSpawnColumn = 0;
                }
                break;
            default:
                break;
        }
        // A pending activation starts first. The 350 activation wait runs next, and a clear
        // advances only when neither is active.
        if (pendingActivation > -1)
        {
            shuffleBoard(pendingActivation);
            pendingActivation = -1;
            activationWaiting = true;
        }
        else if (activationWaiting)
        {
            if ((activateTimer += 15) >= 350)
            {
                activationWaiting = false;
                activateTimer = 0;
                // Mode 1 resolves right after the wait whether or not matches exist. Other modes
                // clear only when hasMatches() finds some.
                if (difficulty == 1)
                {
                    clearActive = true;
                    refillPending = true;
                    applyGravity();
                }
                else if (hasMatches())
                {
                    clearActive = true;
                    chainActive = true;
                    // Starting at 75 lets the marked-cell removal run on the very next call.
                    clearTimer = 75;
                }
            }
        }
        else if (clearActive)
        {
            // Marked cells are removed once, when clearTimer reaches 75, and applyGravity follows
            // from 150. Because of the else, removal and resolve never happen in the same call.
            if ((clearTimer += 15) >= 75 && removalPending)
            {
                for (int cell = boardCellCount() - 1; cell >= 0; cell--)
                {
                    if (isMarked(cell))
                    {
                        baseTiles[cell] = -1;
                    }
                }
                removalPending = false;
            }
            else if (clearTimer >= 150)
            {
                applyGravity();
            }
        }
        // The fade timer stops at 150.
        if ((scoreFadeTimer += 15) > 150)
        {
            scoreFadeTimer = 150;
        }
        if (bouncing)
        {
            if ((upperBounceTimer += 15) >= 150)
            {
                bouncing = false;
                bounceOffset = 0;
            }
            else
            {
                // 110592 is 27 << 12, so the offset falls linearly from 27 to 0 over 150 time
                // units in 12-bit fixed point. At upperBounceTimer 75 it is 27 - 13 = 14.
                bounceOffset = 27 - (110592 * upperBounceTimer / 150 >> 12);
            }
        }
        boolean inDanger = false;
        // Danger is checked in every mode except 2, 3, 4 and 5.
        if (difficulty != 2 && difficulty != 3 && difficulty != 4 && difficulty != 5)
        {
            for (int column = 0; column < 8; column++)
            {
                if (dangerIndex(column) > -1)
                {
                    inDanger = true;
                    break;
                }
            }
        }
        // Boss 5 levels never raise the warning. This method only sets it, and initLevel clears
        // it.
        if (inDanger && (gameMode != MODE_QUEST || stageIndex != 5))
        {
            cursorMoved = true;
        }
    }

    // Marks every plain group of three or more after a shuffle; true when one was found, so the
    // clear can start.
    private static boolean hasMatches()
    {
        boolean found = false;
        for (int cell = 0; cell < boardCellCount(); cell++)
        {
            int value = getCell(cell);
            if (value > -1 && value < 6 && !isMarked(cell) && !isHighlighted(cell))
            {
                // Highlighting measures the group; only groups of three or more get marked.
                groupSize = 0;
                floodFill(cell, value, false);
                if (groupSize >= 3)
                {
                    floodFill(cell, value, true);
                    found = true;
                }
            }
        }
        groupSize = 0;
        for (int cell = 0; cell < boardCellCount(); cell++)
        {
            clearHighlighted(cell);
        }
        return found;
    }

    // the top filled row of a column when it lies in the two rows next to overflowing, else -1
    private static int dangerIndex(int column)
    {
        int row = firstFilledRow(column);
        if (row < 2)
        {
            return row;
        }
        return -1;
    }

    // Frees every running effect entity (type 3) of the entity pool.
    private static void resetEffects()
    {
        for (int entry = 0; entry < entityTable.length; entry += 12)
        {
            if ((entityTable[entry] & 0xFF) == 3)
            {
                entityTable[entry] = 0;
            }
        }
    }

    // Puts the board at rest: no shake offset and no cursor scroll under way.
    private static void resetAnimations()
    {
        shakePower = 0;
        shakeX = 0;
        shakeY = 0;
        cursorScrollX = 0;
        cursorScrollY = 0;
        cursorScrolling = false;
    }
    private static void applyGravity() {
        for (int i = boardCellCount() - 1; i >= 0; i--) {
            if (isMarked(i)) {
                baseTiles[i] = -1;
            }
        }
        for (int i = boardCellCount() - 1; i >= 8; i--) {
            if (getCell(i) == -1 && isCellUnflagged(i - 8)) {
                baseTiles[i] = baseTiles[i - 8];
                baseTiles[i - 8] = -1;
            }
        }
        for (int i = 0; i < boardCellCount() - 8; i++) {
            if (getCell(i) == -1 && isCellFlagged(i + 8)) {
                baseTiles[i] = baseTiles[i + 8];
                baseTiles[i + 8] = -1;
            }
        }
        // left half: pull cells towards the emptied columns
        for (int col = 3; col > 0; col--) {
            // col runs from 3 to 1, so the source column col - 1 (2 to 0) stays within the row,
            // and column 0 only gives cells, never receives. baseIdx is this column in the bottom
            // row.
            int baseIdx = boardCellCount() - 8 + col;
            // columnFull is true only when every cell in the column is empty or falls up, meaning
            // no down-falling cell is left in it. Only then do down-falling cells slide in from
            // column col - 1, bottom row first.
            boolean columnFull = true;
            for (int row = 0; row < boardRows(); row++) {
                columnFull = getCell((row << 3) + col) == -1 || isCellFlagged((row << 3) + col);
                if (!columnFull) {
                    break;
                }
            }
            if (columnFull) {
                for (int row = 0; row < boardRows(); row++) {
                    int idx = baseIdx - (row << 3);
                    if (!isCellFlagged(idx - 1) && getCell(idx) == -1) {
                        baseTiles[idx] = baseTiles[idx - 1];
                        baseTiles[idx - 1] = -1;
                    }
                }
            }
            // The same test for up-falling cells. When none are left in the column, up-falling
            // cells slide in from column col - 1.
            columnFull = true;
            for (int row = 0; row < boardRows(); row++) {
                columnFull = getCell((row << 3) + col) == -1 || isCellUnflagged((row << 3) + col);
                if (!columnFull) {
                    break;
                }
            }
            if (columnFull) {
                for (int row = 0; row < boardRows(); row++) {
                    int idx = col + (row << 3);
                    if (isCellFlagged(idx - 1) && getCell(idx) == -1) {
                        baseTiles[idx] = baseTiles[idx - 1];
                        baseTiles[idx - 1] = -1;
                    }
                }
            }
        }
        // right half: same, mirrored
        for (int col = 4; col < 7; col++) {
            // Mirror of the left half: columns 4 to 6 pull from col + 1 (5 to 7), and column 7
            // never receives. Cells close in on columns 3 and 4.
            int baseIdx = boardCellCount() - 8 + col;
            boolean columnFull = true;
            for (int row = 0; row < boardRows(); row++) {
                columnFull = getCell((row << 3) + col) == -1 || isCellFlagged((row << 3) + col);
                if (!columnFull) {
                    break;
                }
            }
            if (columnFull) {
                for (int row = 0; row < boardRows(); row++) {
                    int idx = baseIdx - (row << 3);
                    if (!isCellFlagged(idx + 1) && getCell(idx) == -1) {
                        baseTiles[idx] = baseTiles[idx + 1];
                        baseTiles[idx + 1] = -1;
                    }
                }
            }
            columnFull = true;
            for (int row = 0; row < boardRows(); row++) {
                columnFull = getCell((row << 3) + col) == -1 || isCellUnflagged((row << 3) + col);
                if (!columnFull) {
                    break;
                }
            }
            if (columnFull) {
                for (int row = 0; row < boardRows(); row++) {
                    int idx = col + (row << 3);
                    if (isCellFlagged(idx + 1) && getCell(idx) == -1) {
                        baseTiles[idx] = baseTiles[idx + 1];
                        baseTiles[idx + 1] = -1;
                    }
                }
            }
        }
        updateColumnMask();
        for (int i = 0; i < boardCellCount(); i++) {
            clearMarked(i);
            clearHighlighted(i);
        }
        currentScore += pendingPoints;
        levelScore += pendingPoints;
        // In gameMode 2, stageIndex 5, the challenge score moves by the same points, down on the
        // phone's turns (bossTurn), up on the player's, and any scoring resets the pause.
        if (gameMode == MODE_QUEST && stageIndex == 5 && pendingPoints > 0) {
            if (bossTurn) {
                duelScore -= pendingPoints;
            } else {
                duelScore += pendingPoints;
            }
            if (gameMode == MODE_QUEST && stageIndex == 5) {
                duelPause = 0;
            }
        }
        if (pendingPoints > 0) {
            lastPoints = pendingPoints;
        }
        // Points are committed once: clearing pendingPoints here means later gravity steps for the
        // same move add nothing.
        pendingPoints = 0;
        scoreFadeTimer = 0;

        boolean hasFalling = false;
        for (int i = 0; i < boardCellCount() - 8; i++) {
            if (getCell(i) != -1 && !isCellFlagged(i) && getCell(i + 8) == -1) {
                hasFalling = true;
                break;
            }
        }
        if (!hasFalling) {
            for (int i = boardCellCount() - 1; i >= 8; i--) {
                if (getCell(i) != -1 && isCellFlagged(i) && getCell(i - 8) == -1) {
                    hasFalling = true;
                    break;
                }
            }
        }

        // The board is settled only when nothing can fall and no column shift is due.
        // hasPendingShift must use the same column tests as the shift loops above.
        if (!hasFalling && !hasPendingShift()) {
            cursorLocked = false;
            specialClear = false;
            chainActive = false;
            clearActive = false;
            clearTimer = 0;
            refreshHighlight();
            // Only difficulty 1 with a refill pending adds rows here. difficulty 2 ends the round when
            // settled: won when placedCellCount reaches 0, lost when no move is left.
            if (difficulty != 1 || !refillPending) {
                if (difficulty == 2) {
                    if (placedCellCount == 0) {
                        finishTurn(true);
                        return;
                    }
                    if (!hasPossibleMatch()) {
                        finishTurn(false);
                        return;
                    }
                    refreshHighlight();
                }
                return;
            }
            refillPending = false;
            boolean needsRefresh = true;
            // With more than one row left, rows are added until a move exists, roundOver turns
            // true or rowsRemaining falls to 1. A failed pushRow loses the round.
            if (rowsRemaining > 1) {
                if (attemptCount != 2 && (gameMode != MODE_QUEST || stageIndex != 5)) {
                    while (!hasPossibleMatch() && !roundOver && rowsRemaining > 1) {
                        for (int i = 0; i < 8; i++) {
                            spawnGem(i, true, false);
                        }
                        if (!pushRow(true)) {
                            needsRefresh = false;
                            finishTurn(false);
                        }
                    }
                } else if (pushRow(true)) {
                    for (int i = 0; i < 8; i++) {
                        spawnGem(i, true, false);
                    }
                    if (rowsRemaining == 1) {
                        spawnColumn = 0;
                    }
                    while (!hasPossibleMatch() && !roundOver) {
                        if (!pushRow(true)) {
                            needsRefresh = false;
                            finishTurn(false);
                            continue;
                        }
                        if (rowsRemaining > 1) {
                            for (int i = 0; i < 8; i++) {
                                spawnGem(i, true, false);
                            }
                            continue;
                        }
                        needsRefresh = false;
                        finishTurn(true);
                    }
                } else {
                    needsRefresh = false;
                    finishTurn(false);
                }
            } else {
                needsRefresh = false;
                finishTurn(true);
            }
            if (needsRefresh) {
                refreshHighlight();
            }
        } else {
            // Still moving. 75 is the value at which the input guards accept input again, so input
            // stays open between gravity steps.
            clearTimer = 75;
            refreshHighlight();
        }
    }

    /**
     * Stepping past the bottom edge inserts a row, unless keyRepeated or in gameMode 2/stageIndex 5.
     * Stepping past the top inserts a row only in difficulty 3 without keyRepeated. When saveData[5] is
     * 1, the out-of-range step goes to moveCursor instead of inserting.
     */
    private static void tryMoveCursor(int dx, int dy) {
        if (boardLive && !roundOver && (!clearActive || clearTimer >= 75) && !activationWaiting) {
            if (boardCursorRow + dy >= 0 && boardCursorRow + dy < boardRows()) {
                moveCursor(dx, dy, keyRepeated, true);
                return;
            }
            if (boardCursorRow + dy >= boardRows() && !keyRepeated && (gameMode != MODE_QUEST || stageIndex != 5)) {
                if (saveData[5] == 1) {
                    moveCursor(dx, dy, keyRepeated, true);
                    return;
                }
                insertRowBelow();
            } else if (difficulty == 3 && boardCursorRow + dy < 0 && !keyRepeated) {
                if (saveData[5] == 1) {
                    moveCursor(dx, dy, keyRepeated, true);
                    return;
                }
                insertRowAbove();
            } else if (saveData[5] == 1 && boardCursorRow + dy < 0 && !keyRepeated && difficulty != 3) {
                moveCursor(dx, dy, keyRepeated, true);
            }
        }
    }

    private static void tryCursorSelect() {
        if (boardLive && !roundOver && (!clearActive || clearTimer >= 75) && !activationWaiting && swapCell == -1) {
            activateCell((boardCursorRow << 3) + boardCursorCol, false);
        }
    }

    /**
     * A select first runs one gravity step, which removes cells still marked and commits
     * pendingPoints before the tapped group is measured. attemptedMoves counts every call past the
     * guard, accepted or not.
     */
    private static void activateCell(int index, boolean btnSelection) {
        if ((difficulty != 2 || !clearActive) && index < boardCellCount() && getCell(index) != -1) {
            extraSparks = false;
            if (!btnSelection) {
                applyGravity();
            }
            attemptedMoves++;
            for (int i = 0; i < boardCellCount(); i++) {
                clearMarked(i);
            }
            groupSize = 0;
            if (difficulty == 2) {
                // This snapshot becomes the undo state only if the move is accepted, so a rejected
                // move leaves the previous undo intact.
                System.arraycopy(baseTiles, 0, gridNormalsY, 0, boardCellCount());
            }
            boolean specialUsed = false;
            boolean bigEffect = false;
            int cellValue;
            // Below 16, cells flood-fill by value. 16 to 25 and 27 clear by effect kind value -
            // 16, with kinds 6 to 8 and 11 counted as big. 26 only records pendingActivation and
            // activateTimer. Values above 27 reach no branch and are rejected.
            if ((cellValue = getCell(index)) < 16) {
                floodFill(index, getCell(index), true);
            } else if (cellValue < 25) {
                bigEffect = cellValue >= 22;
                clearByEffect(index, cellValue - 16, true);
                specialUsed = true;
                cursorMoved = false;
            } else if (cellValue < 26) {
                clearByEffect(index, cellValue - 16, true);
                specialUsed = true;
                cursorMoved = false;
            } else if (cellValue == 26) {
                pendingActivation = index;
                activateTimer = 0;
                cursorMoved = false;
            } else if (cellValue == 27) {
                clearByEffect(index, cellValue - 16, true);
                specialUsed = true;
                cursorMoved = false;
                extraSparks = true;
                bigEffect = true;
            }
            // Plain groups need at least three cells; a special is accepted whatever it cleared.
            clearActive = groupSize >= 3 || specialUsed;
            if (!clearActive) {
                // too few cells: reject the move
                for (int i = 0; i < boardCellCount(); i++) {
                    clearMarked(i);
                }
                groupSize = 0;
                clearActive = true;
                // 150 is already past the 75 input gate, so the cursor stays usable while the fail
                // message shows. clearActive still blocks activateCell in difficulty 2.
                clearTimer = 150;
                failMessage = true;
                failMessageTick = 0;
                failMessageIndex = nextPositiveRandom() % 4;
            } else {
                matchCount = groupSize;
                triggerCellEffect(index);
                // Ring of the last five move times. moveHistoryCount keeps counting, so move 7
                // lands in slot 2.
                recentMoveTimes[moveHistoryCount % 5] = gameTime;
                moveHistoryCount++;
                int color;
                if ((color = getCell(index)) < 6) {
                    // A colour adds to colorsUsed only while its last-used time is still 0.
                    if (colorUseTimes[color] == 0) {
                        colorsUsed++;
                    }
                    colorUseTimes[color] = gameTime;
                }
                acceptedMoves++;
                attemptCount++;
                bonusShown = false;
                if (specialUsed) {
                    // typeIntroduced is indexed by kind, 0 to 11.
                    typeIntroduced[cellValue - 16] = false;
                    popupVisible = true;
                    popupTimer = 0;
                    popupValue = nextPositiveRandom() % 4;
                }
                if (difficulty == 2) {
                    System.arraycopy(gridNormalsY, 0, gridNormalsX, 0, boardCellCount());
                    undoScore = currentScore;
                    undoClearedCells = groupSize;
                    undoAvailable = true;
                }
                addPointsFor(groupSize);
                placedCellCount -= groupSize;
                checkBonuses();
                // In difficulty 4, seven or more cells start the bonus with a 1000 exit delay; five
                // or six only set a 3000 delay.
                if (difficulty == 4) {
                    if (groupSize >= 7) {
                        startBonus();
                    } else if (groupSize >= 5) {
                        setExitDelay(true);
                    }
                } else if (difficulty == 1) {
                    refillPending = true;
                }
            }
            updateProgress(groupSize, bigEffect, cellValue);
        }
    }

    /**
     * Kinds 7, 8 and 11 set pickupsSpawned to -225. Input then waits until the timer reaches 75
     * again, and their marked cells get debris instead of sparkles, because the sparkle test needs
     * pickupsSpawned >= 0. Plain cells (below 16) give a negative kind and skip this block.
     * effectOrigin stays -1 except for kinds 7, 8 and 11.
     */
    private static void triggerCellEffect(int cell) {
        clearTimer = 0;
        removalPending = true;
        effectOrigin = -1;
        if (cell > -1) {
            int special;
            if ((special = getCell(cell) - 16) >= 0) {
                if (special == 8) {
                    specialClear = true;
                    cursorLocked = true;
                    effectOrigin = cell;
                    spawnRowBeams(cell);
                    clearTimer = -225;
                    for (int i = 0; i < boardCellCount(); i++) {
                        clearHighlighted(i);
                    }
                    playSound(39, 1, 1);
                } else if (special == 7) {
                    specialClear = true;
                    cursorLocked = true;
                    effectOrigin = cell;
                    spawnCrossBeams(cell);
                    clearTimer = -225;
                    for (int i = 0; i < boardCellCount(); i++) {
                        clearHighlighted(i);
                    }
                    playSound(40, 1, 1);
                } else if (special == 11) {
                    specialClear = true;
                    cursorLocked = true;
                    effectOrigin = cell;
                    spawnCrossBeams(cell);
                    spawnSpecialBurst(cell);
                    clearTimer = -225;
                    for (int i = 0; i < boardCellCount(); i++) {
                        clearHighlighted(i);
                    }
                    playSound(40, 1, 1);
                } else if (special != 9 && special != 10) {
                    spawnSpecialBurst(cell);
                    if (special < 6) {
                        playSound(42, 1, 1);
                    }
                    playSound(41, 1, 1);
                } else {
                    spawnCellBurst(cell, effectOrigin);
                    if (special == 9) {
                        playSound(43, 1, 1);
                    } else if (special == 10) {
                        playSound(44, 1, 1);
                    }
                }
            }
            // particle flies from the cell towards the screen centre
            int startX = boardX + cell % 8 * 28 + 14 << 12;
            int startY = boardY + cell / 8 * 27 << 12;
            int targetY = boardY + getRowOffset(7) << 12;
            int dy = targetY - startY;
            // Vertical travel keeps its direction but is capped at a quarter of the screen height.
            createEntity(14, 1000, startX, startY, 0, (screenWidth >> 1 << 12) - startX, sign(dy) * min(abs(dy), screenHeight >> 2 << 12));
        }
        for (int i = 0; i < boardCellCount(); i++) {
            // The tapped special itself gets no particles. Plain groups of 4 or 5 give 2 sparkles
            // of size 4, groups of 6 or 7 give 3 of size 5, and 8 or more give 4 of size 6.
            if ((i != cell || getCell(cell) < 16) && isMarked(i)) {
                if (groupSize >= 4 && getCell(i) < 6 && clearTimer >= 0) {
                    int sparkleCount = 2;
                    int sparkleSize = 4;
                    if (groupSize >= 6) {
                        sparkleSize = 5;
                        sparkleCount = 3;
                    }
                    if (groupSize >= 8) {
                        sparkleSize = 6;
                        sparkleCount = 4;
                    }
                    for (int j = 0; j < sparkleCount; j++) {
                        spawnUnitEffect(i, getCell(i), sparkleSize, effectOrigin);
                    }
                    for (int j = 0; j < 2; j++) {
                        spawnMissEffect(i, 500, effectOrigin);
                        spawnHitEffect(i, nextPositiveRandom() % 3, 3000);
                    }
                    continue;
                }
                spawnCellBurst(i, effectOrigin);
                if (extraSparks) {
                    for (int j = 0; j < 2; j++) {
                        spawnMissEffect(i, 500, effectOrigin);
                        spawnHitEffect(i, nextPositiveRandom() % 3, 3000);
                    }
                }
            }
        }
    }

    private static void startBonus() {
        lowerRiseTimer = 0;
        topSpawnColumn = 0;
        setExitDelay(false);
    }

    private static void setExitDelay(boolean longDelay) {
        lowerRiseDelay = longDelay ? 3000 : 1000;
    }

    private static void freezeRows() {
        actionDone = true;
        energyLevel = 0;
    }

    private static int getSuccessPercent() {
        if (attemptedMoves > 0) {
            // Whole percent, rounded down: 7 of 9 gives 77. With no attempts it returns 0 instead
            // of dividing by zero.
            return 100 * acceptedMoves / attemptedMoves;
        }
        return 0;
    }

    private static void addPointsFor(int count) {
        scoreFadeTimer = 0;
        // pointsTable is indexed by count - 1, so one cell reads pointsTable[0], and zero or
        // negative counts add nothing. Past that table, each extra cell adds 1000: 53 cells give
        // pointsTable[49] + 2000.
        if (--count >= 0) {
            if (count < 50) {
                pendingPoints += pointsTable[count];
                return;
            }
            pendingPoints += pointsTable[49] + (count - 50) * 1000;
        }
    }

    private static void handleBoardDrag(int x, int y) {
        // A release on or next to a highlighted cell keeps the selection; anywhere else clears
        // marks, highlights and dragIndex.
        if (boardLive && !roundOver && (!clearActive || clearTimer >= 75) && !activationWaiting && !isNearHighlight(x, y)) {
            groupSize = 0;
            for (int i = 0; i < boardCellCount(); i++) {
                clearMarked(i);
                clearHighlighted(i);
            }
            dragIndex = -1;
        }
    }

    private static boolean isNearHighlight(int x, int y) {
        int localX = x - boardX;
        int localY = y - boardY;
        // Integer division truncates towards zero, so a point up to 27 pixels left of the board,
        // or 26 above it, still maps to column or row 0.
        int col = localX / 28;
        int row = localY / 27;
        if (col >= 0 && col < 8 && row >= 0 && row < boardRows()) {
            int index;
            if (isHighlighted(index = (row << 3) + col)) {
                return true;
            }
            // Column bounds are checked so that index - 1 and index + 1 never wrap into the
            // neighbouring row.
            if (col - 1 >= 0 && isHighlighted(index - 1)) {
                return true;
            }
            if (col + 1 < 8 && isHighlighted(index + 1)) {
                return true;
            }
            if (row - 1 >= 0 && isHighlighted(index - 8)) {
                return true;
            }
            if (row + 1 < boardRows() && isHighlighted(index + 8)) {
                return true;
            }
            return false;
        }
        return false;
    }

    private static void insertRowBelow() {
        if (boardLive) {
            // Outside difficulty 1, the rest of the pending row is spawned at once from spawnColumn
            // on, passing true as the third argument for the last remaining row. The row timer
            // then restarts.
            if (difficulty != 1) {
                while (spawnColumn < 8) {
                    if (rowsRemaining > 1) {
                        spawnGem(spawnColumn, true, false);
                        spawnColumn++;
                        continue;
                    }
                    spawnGem(spawnColumn, true, true);
                    spawnColumn++;
                }
                riseTimer = riseInterval;
                return;
            }
            // In difficulty 1, a failed pushRow loses the round and having no rows left wins it.
            if (rowsRemaining > 0) {
                if (pushRow(true)) {
                    for (int i = 0; i < 8; i++) {
                        spawnGem(i, true, false);
                    }
                    return;
                }
                finishTurn(false);
            } else {
                finishTurn(true);
            }
        }
    }

    private static void insertRowAbove() {
        if (difficulty == 3) {
            while (topSpawnColumn < 8) {
                if (rowsRemaining > 1) {
                    spawnGem(topSpawnColumn, false, false);
                    topSpawnColumn++;
                    continue;
                }
                spawnGem(topSpawnColumn, false, true);
                topSpawnColumn++;
            }
            lowerRiseTimer = riseInterval;
        }
    }

    /**
     * Cells of value 6 or more, except 32, always count as a move; plain groups need three cells.
     * Every exit resets matchCount, marks and highlights, so the cursor highlight is gone until
     * refreshHighlight runs.
     */
    private static boolean hasPossibleMatch() {
        groupSize = 0;
        for (int i = 0; i < boardCellCount(); i++) {
            clearMarked(i);
            clearHighlighted(i);
        }
        for (int i = 0; i < boardCellCount(); i++) {
            if (getCell(i) >= 6 && getCell(i) != 32) {
                return true;
            }
            if (getCell(i) != -1 && getCell(i) != 32) {
                groupSize = 0;
                floodFill(i, getCell(i), false);
                if (groupSize >= 3) {
                    groupSize = 0;
                    for (int j = 0; j < boardCellCount(); j++) {
                        clearMarked(j);
                        clearHighlighted(j);
                    }
                    return true;
                }
            }
        }
        groupSize = 0;
        for (int i = 0; i < boardCellCount(); i++) {
            clearMarked(i);
            clearHighlighted(i);
        }
        return false;
    }

    private static void refreshHighlight() {
        int index;
        if ((index = (boardCursorRow << 3) + boardCursorCol) != -1 && index < boardCellCount()) {
            if (index < boardCellCount() && getCell(index) != -1) {
                for (int i = 0; i < boardCellCount(); i++) {
                    clearHighlighted(i);
                }
                groupSize = 0;
                if (getCell(index) < 16) {
                    floodFill(index, getCell(index), false);
                    specialClear = false;
                    return;
                }
                clearByEffect(index, getCell(index) - 16, false);
                return;
            }
            if (index < boardCellCount() && getCell(index) == -1) {
                for (int i = 0; i < boardCellCount(); i++) {
                    clearHighlighted(i);
                }
                return;
            }
            return;
        }
        for (int i = 0; i < boardCellCount(); i++) {
            clearHighlighted(i);
        }
    }

    /**
     * Mirrors the column tests in applyGravity. A shift is due when a column has no down-falling
     * cell and an outer column has a down-falling cell in the bottom row, or the same with
     * up-falling cells in the top row. If the two drift apart, the board can be reported as
     * settled while a shift is still due.
     */
    private static boolean hasPendingShift() {
        int lastRowStart = boardCellCount() - 8;
        for (int col = 3; col > 0; col--) {
            boolean columnFull = true;
            for (int row = 0; row < boardRows(); row++) {
                columnFull = getCell((row << 3) + col) == -1 || isCellFlagged((row << 3) + col);
                if (!columnFull) {
                    break;
                }
            }
            if (columnFull) {
                for (int k = col - 1; k >= 0; k--) {
                    if (getCell(lastRowStart + k) != -1 && isCellUnflagged(lastRowStart + k)) {
                        return true;
                    }
                }
            }
            for (int row = 0; row < boardRows(); row++) {
                columnFull = getCell((row << 3) + col) == -1 || isCellUnflagged((row << 3) + col);
                if (!columnFull) {
                    break;
                }
            }
            if (columnFull) {
                for (int k = col - 1; k >= 0; k--) {
                    if (getCell(k) != -1 && isCellFlagged(k)) {
                        return true;
                    }
                }
            }
        }
        for (int col = 4; col < 7; col++) {
            boolean columnFull = true;
            for (int row = 0; row < boardRows(); row++) {
                columnFull = getCell((row << 3) + col) == -1 || isCellFlagged((row << 3) + col);
                if (!columnFull) {
                    break;
                }
            }
            if (columnFull) {
                for (int k = col + 1; k < 8; k++) {
                    if (getCell(lastRowStart + k) != -1 && isCellUnflagged(lastRowStart + k)) {
                        return true;
                    }
                }
            }
            for (int row = 0; row < boardRows(); row++) {
                columnFull = getCell((row << 3) + col) == -1 || isCellUnflagged((row << 3) + col);
                if (!columnFull) {
                    break;
                }
            }
            if (columnFull) {
                for (int k = col + 1; k < 8; k++) {
                    if (getCell(k) != -1 && isCellFlagged(k)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // pixel y of a board row below the board top; rows are 27 px high
    private static int getRowOffset(int row) {
        return row * 27;
    }
    private static void finishTurn(boolean success) {
	leftSoftKey = -1;

	if (difficulty == 2) {
	    roundOver = true;
	    finishRound(success);

	    if (success && gameMode == MODE_CLASSIC && stagesReached[difficulty] <= cellParam) {
		stagesReached[difficulty] = cellParam + 1;
	    }
	} else if (clearActive || bouncing || ((difficulty == 3) && rumbleActive)) {
	    if (success) {
		winDeferred = true;
	    } else {
		roundOver = true;
		startSweepPhase();
	    }

	} else {
	    roundOver = true;

	    if (success) {
		if (difficulty != 5) {
		    rowsRemaining = 0;
		}

		if (gameMode == MODE_CLASSIC && (difficulty != 5) && (difficulty != 6) && stagesReached[difficulty] <= cellParam) {
		    stagesReached[difficulty] = cellParam + 1;
		}

		if (!startFloodPhase()) {
		    finishRound(success);
		}

	    } else {
		startSweepPhase();
	    }
	}

	// roundOver is set but never cleared here, so a true value left from earlier still starts
	// animation 24 or 23.
	if (roundOver) {
	    if (success) {
		pauseSounds();
		playSound(24, 1);
	    } else {
		pauseSounds();
		playSound(23, 1);
	    }

	}
    }

    /**
     * Returns true without changes while cursorWrappedHigh is set. Otherwise it pushes a new row in
     * (fromTop: every cell takes the one 8 below and the bottom row comes from nextBottomRow; else
     * the reverse, with the top row from previewGems). On a blocked move it returns false with
     * blockedCell set.
     */
    private static boolean pushRow(boolean fromTop) {
	if (!winDeferred) {
	    int bonusFlag = 0;

	    if (fromTop) {
		for (int i = 0; i < boardCellCount() - 8; i++) {
		    if (getCell(i + 8) == -1) {
			continue;
		    }

		    // A filled top-row cell would be pushed off the board. Rush mode with stageIndex == 5
		    // clears it with effects instead of blocking.
		    if (i < 8 && (!isCellFlagged(i)) && getCell(i) != -1) {
			if (gameMode == MODE_QUEST && stageIndex == 5) {
			    overflowSide = 1;
			    if (bossTurn) {
				overflowSide++;
			    }

			    bonusFlag = 1;

			    for (int u = 0; u < 25; u++) {
				spawnUnitEffect(i, getCell(i), 3, -1);
			    }

			    for (int u = 0; u < 2; u++) {
				spawnMissEffect(i, 500, -1);
				spawnHitEffect(i, nextPositiveRandom() % 3, 3000);
			    }

			    baseTiles[i] = -1;
			    continue;
			}
			blockedCell = i;
			return false;
		    }

		    // A filled flagged cell stays put, so it blocks when the cell below is not also
		    // flagged.
		    if ((getCell(i) != -1) && isCellFlagged(i) && (!isCellFlagged(i + 8))) {
			blockedCell = i;
			return false;
		    }

		    if ((!isCellFlagged(i) || (getCell(i) == -1))) {
			baseTiles[i] = baseTiles[i + 8];

			if (isCellFlagged(i + 8)) {
			    flagCell(i);
			} else {
			    unflagCell(i);
			}
		    }

		}
		fadeStep = 0;
	    } else {
		// On difficulty 4 the board does not shift. The top row only has to be empty before it is
		// refilled.
		if (difficulty == 4) {
		    for (int i = 0; i < 8; i++) {
			if (getCell(i) != -1) {
			    return false;
			}

		    }
		} else {

		    // Cells are copied from row r-1 into row r, so the scan runs from the bottom up. This
		    // way no source row is overwritten before it is read; the fromTop loop runs upward for
		    // the same reason.
		    for (int i = boardCellCount() - 1; i >= 8; i--) {
			if ((getCell(i - 8) == -1)) {
			    continue;
			}

			if ((i >= boardCellCount() - 8) && isCellFlagged(i) && getCell(i) != -1) {
			    blockedCell = i;
			    return false;
			}

			if (getCell(i) != -1 && !isCellFlagged(i) && isCellFlagged(i - 8)) {
			    blockedCell = i;
			    return false;
			}

			if (isCellFlagged(i) || (getCell(i) == -1)) {
			    baseTiles[i] = baseTiles[i - 8];

			    if (isCellFlagged(i - 8)) {
				flagCell(i);
			    } else {
				unflagCell(i);
			    }
			}

		    }
		}
	    }

	    if (fromTop) {
		for (int i = 0; i < 8; i++) {
		    baseTiles[i + boardCellCount() - 8] = nextBottomRow[i];
		    unflagCell(i + boardCellCount() - 8);
		}

		moveCursorAcrossFlag(fromTop);
	    } else {
		for (int i = 0; i < 8; i++) {
		    baseTiles[i] = previewGems[i];

		    if (difficulty != 4) {
			flagCell(i);
		    }
		}

		moveCursorAcrossFlag(fromTop);
	    }

	    // One row is 8 cells.
	    placedCellCount += 8;

	    if (boardLive && (fromTop || (difficulty != 4))) {
		rowsRemaining--;

		// Every levelParam(9) steps of the rowsRemaining countdown, one more gem type becomes
		// possible, up to levelParam(4).
		if ((levelParam(12) - rowsRemaining) % levelParam(9) == 0) {
		    if (levelParam(4) > colorCount) {
			typeIntroduced[colorCount] = false;
			colorCount++;
		    }

		}

		if (rowsRemaining == 5) {
		    showPopup(243, screenHeight >> 1, -1);
		}

	    }

	    if (fromTop) {
		if (bonusFlag != 0) {
		    int doorsNow = overflowSide;
		    int originX = boardX + 57;

		    if (doorsNow == 2) {
			originX += 110;
		    }

		    int originY = boardY >> 1;
		    int pixelX = originX << 12;
		    int pixelY = originY << 12;

		    // Positions are fixed point with 12 fraction bits (pixel << 12). The result is -pixelY
		    // with its size capped at a quarter screen height. Example: originY = 40 and
		    // screenHeight = 320 give pixelY = 163840 under a cap of 327680, so i = -163840.
		    int i = sign(-(pixelY = originY << 12)) * min(abs(-pixelY),
			    (screenHeight >> 2 << 12));
		    createEntity(29, 1000, pixelX, pixelY, 0xFFFF, 0, i);
		    bonusBannerTimer = 600;
		}
		bouncing = true;
		upperBounceTimer = 0;
		updateColumnMask();
	    } else {
		rumbleActive = true;
		lowerBounceTimer = 0;
		updateColumnMask();
	    }

	    if (boardLive) {
		int soundId = 38;

		playSound(soundId, 1, 1);
	    }
	    gridDirty = false;
	}
	return true;
    }

    /**
     * Values run 0..colorCount-1, so colorCount must be positive. With threshold 20, rolls 0-19
     * copy the left neighbour in the pending row and rolls 20-39 copy the gem at the edge the row
     * will touch. Anything else, or a copy source that is not a plain gem, falls through to a
     * uniform pick.
     */
    private static int pickGemType(int column, boolean fromTop) {
	int lowerGem = getCell((boardCellCount() - 8) + column);
	int upperGem = getCell(column);
	int roll = nextPositiveRandom() % 100;
	int threshold = 20;

	if (saveData[4] == 1) {
	    if (!(difficulty == 5) && !(difficulty == 6)) {
		if (difficulty == 1) {
		    threshold = cellParam;
		}
	    } else {
		threshold = 10;
	    }

	}

	// This relies on column - 1 being filled earlier, so columns are spawned left to right.
	int[] pending = fromTop ? nextBottomRow : previewGems;
	if (column > 0 && roll < threshold && pending[column - 1] < colorCount && pending[column - 1] >= 0) {
	    return pending[column - 1];
	}

	if (fromTop && lowerGem > -1 && lowerGem < colorCount && roll >= threshold && roll < threshold << 1) {
	    return lowerGem;
	}

	if (!fromTop && upperGem > -1 && upperGem < colorCount && roll >= threshold && roll < threshold << 1) {
	    return upperGem;
	}

	return nextPositiveRandom() % colorCount;
    }

    /**
     * On difficulty 1 only one row (columns up to 7) is made until pushRow clears cursorWrappedLow
     * again. A blank cell holds 48.
     */
    private static void spawnGem(int column, boolean fromTop, boolean blank) {
	if (difficulty != 1 || !gridDirty) {
	    if ((difficulty == 1) && (column == 7)) {
		gridDirty = true;
	    }

	    int value;

	    if (!blank) {
		value = pickGemType(column, fromTop);
	    } else {
		value = 48;
	    }

	    if (fromTop) {
		nextBottomRow[column] = value;
	    } else {
		previewGems[column] = value;
	    }

	    int maxRun = max(experience,
				  stagesReached[0] + stagesReached[3]
			    + stagesReached[1] + stagesReached[4]);
	    int bonusRoll = -1;

	    if (maxRun >= 4) {
		if (gameMode != MODE_QUEST || stageIndex != 5) {
		    bonusRoll = nextPositiveRandom() % 200;
		}

	    }

	    // Value 32 is the bonus gem, a 1 in 200 chance once maxRun reaches 4.
	    if (fromTop && bonusRoll == 0 && !blank) {
		nextBottomRow[column] = 32;
	    }
	    int turnPos;

	    if (boardLive && dropCount > 0 && !blank) {
		int cycle;

		if (difficulty == 5 || difficulty == 6) {
		    // rowsRemaining counts down, so turnPos counts up. Specials can appear only in the first
		    // windowEnd steps of each levelParam(5)-step cycle.
		    turnPos = Integer.MAX_VALUE - rowsRemaining;

		    cycle = turnPos / levelParam(5);
		} else {
		    turnPos = levelParam(12) - rowsRemaining;

		    cycle = turnPos / levelParam(5);
		}
		int windowEnd = levelParam(6) - levelParam(5);
		int offset = turnPos % levelParam(5);

		// Shift binds looser than minus, so the divisor is 8 - column + ((windowEnd - offset) <<
		// 3). At column 7 with offset == windowEnd it is 1, so a special always spawns. At column
		// 0 two steps before the window end it is 8 + 16 = 24, a 1 in 24 chance.
		if (cycle < levelParam(11) - dropCount + 1 || offset > windowEnd
			|| nextPositiveRandom() % (8 - column + (windowEnd - offset << 3)) != 0) {
		    return;
		}

		int found = 0;
		int remaining = 2;

		// A special is placed only while at least two of the 12 slots are unused. This also
		// guarantees the do-while below finds a free slot and ends.
		for (int slot = 0; slot < 12; slot++) {
		    if (!typeIntroduced[slot]) {
			remaining--;
		    }

		    if (remaining == 0) {
			found = 1;
			break;
		    }

		}

		if (found != 0) {
		    int chosen;

		    do {
			if (gameMode == MODE_QUEST && (ownedUpgrades[1] == 1)) {
			    if (nextPositiveRandom() % 4 < 2) {
				// In rush mode the two ranges overlap, so slot 6 can come from either one.
				chosen = nextPositiveRandom() % 7;
			    } else {
				chosen = 6 + (nextPositiveRandom() % 6);
			    }
			} else {
			    chosen = nextPositiveRandom() % 12;
			}
		    } while (typeIntroduced[chosen]);

		    typeIntroduced[chosen] = true;

		    // typeIntroduced has already recorded slot 9 as used, even though the cell gets 10 + 16.
		    if ((difficulty == 1) && (chosen == 9)) {
			chosen++;
		    }

		    if (fromTop) {
			nextBottomRow[column] = chosen + 16;
		    } else {
			previewGems[column] = chosen + 16;
		    }
		    dropCount--;
		}

	    }
	}
    }

    private static void removeGemsOfType(int type) {
	if (type < 6) {
	    for (int i = 0; i < boardCellCount(); i++) {
		// A value of type + 16 is the special form of the same colour. It is marked too and sets
		// hasCascade.
		if ((getCell(i) == type) || ((getCell(i) - 16) == type)) {
		    setMarked(i);
		}

		if (isMarked(i)) {
		    if (getCell(i) == type) {
			groupSize++;
		    } else {
			specialClear = true;
			groupSize++;
		    }

		}

	    }
	} else {
	    if (type == 9) {
		freezeRows();
	    }

	}
    }

    /**
     * With marked false, cells are only highlighted. Freeing special slots and the bonus gem
     * effect happen only when marked.
     */
    private static void clearByEffect(int cellIndex, int type, boolean marked) {
	if (type < 6) {
	    for (int i = 0; i < boardCellCount(); i++) {
		int gem;

		if (((gem = getCell(i)) == type) || ((gem - 16) == type)) {
		    if (marked) {
			setMarked(i);
		    } else {
			setHighlighted(i);
		    }
		}

		if (isMarked(i) || isHighlighted(i)) {
		    if (gem != type) {
			specialClear = true;
		    }
		    groupSize++;
		}
	    }
	} else if (type == 6) {
	    int col = cellIndex % 8;
	    int row = cellIndex / 8;

	    for (int idx = 0; idx < boardCellCount(); idx++) {
		int gem = getCell(idx);
		int gc = idx % 8;
		int gr = idx / 8;
		boolean inRange = false;

		// The default area is 5x5 minus its corners (21 cells). Rush with ownedUpgrades[4] == 1
		// uses the full 5x5.
		if (gameMode == MODE_QUEST && ownedUpgrades[4] == 1) {
		    if (absValue(col - gc) <= 2 && absValue(row - gr) <= 2) {
			inRange = true;
		    }
		} else if (absValue(col - gc) <= 1 && absValue(row - gr) <= 2
			|| absValue(col - gc) <= 2 && absValue(row - gr) <= 1) {
		    inRange = true;
		}

		if (!inRange) {
		    continue;
		}

		// Specials count toward linesThisTurn only when marked. Plain gems always count.
		if (gem > -1) {
		    if (gem >= 6) {
			if (marked) {
			    if (gem < 32) {
				typeIntroduced[gem - 16] = false;
			    } else if (gem == 32) {
				if (gameMode == MODE_QUEST) {
				    spawnBonusFlyerAtCell(idx);
				} else {
				    pendingPoints += 1000;
				}
			    }
			    groupSize++;
			}
		    } else {
			groupSize++;
		    }

		    if (marked) {
			setMarked(idx);
		    } else {
			setHighlighted(idx);
		    }
		}
	    }
	    specialClear = true;
	} else if (type == 11) {
	    int col = cellIndex % 8;
	    int row = cellIndex / 8;

	    for (int idx = 0; idx < boardCellCount(); idx++) {
		int gem = getCell(idx);
		int gc = idx % 8;
		int gr = idx / 8;
		boolean inRange = false;

		if (gameMode == MODE_QUEST && ownedUpgrades[4] == 1) {
		    if (absValue(col - gc) <= 2 && absValue(row - gr) <= 2) {
			inRange = true;
		    }

		} else if (absValue(col - gc) <= 1 && absValue(row - gr) <= 2
			|| absValue(col - gc) <= 2 && absValue(row - gr) <= 1) {
		    inRange = true;
		}

		if (!inRange || gem <= -1) {
		    continue;
		}

		if (gem >= 6) {
		    if (marked) {
			if (gem < 32) {
			    typeIntroduced[gem - 16] = false;
			} else if (gem == 32) {
			    if (gameMode == MODE_QUEST) {
				spawnBonusFlyerAtCell(idx);
			    } else {
				pendingPoints += 1000;
			    }
			}
			groupSize++;
		    }
		} else {
		    groupSize++;
		}

		if (marked) {
		    setMarked(idx);
		} else {
		    setHighlighted(idx);
		}
	    }
	    specialClear = true;

	    // The row and column are walked after the area, so cells already covered by the area count
	    // again.
	    for (int x = 0; x < 8; x++) {
		int index = (row << 3) + x;
		int gem;

		if ((gem = getCell(index)) <= -1) {
		    continue;
		}

		if (gem >= 6) {
		    if (marked) {
			if (gem < 32) {
			    typeIntroduced[gem - 16] = false;
			} else if (gem == 32) {
			    if (gameMode == MODE_QUEST) {
				spawnBonusFlyerAtCell(index);
			    } else {
				pendingPoints += 1000;
			    }
			}
			groupSize++;
		    }
		} else {
		    groupSize++;
		}

		if (marked) {
		    setMarked(index);
		} else {
		    setHighlighted(index);
		}
	    }

	    // The row loop already handled cellIndex.
	    for (int y = 0; y < boardRows(); y++) {
		int index = col + y * 8;
		int gem = getCell(index);

		if ((index == cellIndex) || gem <= -1) {
		    continue;
		}

		if (gem >= 6) {
		    if (marked) {
			if (gem < 32) {
			    typeIntroduced[gem - 16] = false;
			} else if (gem == 32) {
			    if (gameMode == MODE_QUEST) {
				spawnBonusFlyerAtCell(index);
			    } else {
				pendingPoints += 1000;
			    }
			}

			groupSize++;
		    }
		} else {
		    groupSize++;
		}

		if (marked) {
		    setMarked(index);
		} else {
		    setHighlighted(index);
		}
	    }
	} else {
	    if (type == 7) {
		int col = cellIndex % 8;
		int row = cellIndex / 8;

		for (int x = 0; x < 8; x++) {
		    int index = (row << 3) + x;
		    int gem;

		    if ((gem = getCell(index)) <= -1) {
			continue;
		    }

		    if (gem >= 6) {
			if (marked) {
			    if (gem < 32) {
				typeIntroduced[gem - 16] = false;
			    } else if (gem == 32) {
				if (gameMode == MODE_QUEST) {
				    spawnBonusFlyerAtCell(index);
				} else {
				    pendingPoints += 1000;
				}
			    }

			    groupSize++;
			}

		    } else {
			groupSize++;
		    }

		    if (marked) {
			setMarked(index);
		    } else {
			setHighlighted(index);
		    }
		}

		for (int y = 0; y < boardRows(); y++) {
		    int index = col + y * 8;
		    int gem = getCell(index);

		    if ((index == cellIndex) || gem <= -1) {
			continue;
		    }

		    if (gem >= 6) {
			if (marked) {
			    if (gem < 32) {
				typeIntroduced[gem - 16] = false;
			    } else if (gem == 32) {
				if (gameMode == MODE_QUEST) {
				    spawnBonusFlyerAtCell(index);
				} else {
				    pendingPoints += 1000;
				}
			    }

			    groupSize++;
			}
		    } else {
			groupSize++;
		    }

		    if (marked) {
			setMarked(index);
		    } else {
			setHighlighted(index);
		    }
		}
	    } else {
		if (type == 8) {
		    int row = cellIndex / 8;

		    for (int x = 0; x < 8; x++) {
			int index = (row << 3) + x;
			int gem;

			if ((gem = getCell(index)) <= -1) {
			    continue;
			}

			if (gem >= 6) {
			    if (marked) {
				if (gem < 32) {
				    typeIntroduced[gem - 16] = false;
				} else if (gem == 32) {
				    if (gameMode == MODE_QUEST) {
					spawnBonusFlyerAtCell(index);
				    } else {
					pendingPoints += 1000;
				    }
				}
				groupSize++;
			    }
			} else {
			    groupSize++;
			}

			if (marked) {
			    setMarked(index);
			} else {
			    setHighlighted(index);
			}
		    }
		} else if (type == 9) {
		    groupSize++;

		    if (marked) {
			freezeRows();
			typeIntroduced[getCell(cellIndex) - 16] = false;
			setMarked(cellIndex);
		    } else {
			setHighlighted(cellIndex);
		    }

		}
	    }
	}
    }

    /**
     * Empty cells stay empty, and every non-empty cell gets the next shuffled non-empty value, so
     * the set of gems is kept.
     */
    private static void shuffleBoard(int removed) {
	if (removed > -1) {
	    baseTiles[removed] = -1;
	}
	int scan = 0;

	System.arraycopy(baseTiles, 0, gridNormalsX, 0, boardCellCount());
	System.arraycopy(baseTiles, 0, gridNormalsY, 0, boardCellCount());

	int[] normals = gridNormalsX;
	int count = boardCellCount();

	for (int pos = 0; pos < count - 1; pos++) {
	    int pick = pos + (nextPositiveRandom() % (count - pos));
	    int tmp = normals[pos];
	    normals[pos] = normals[pick];
	    normals[pick] = tmp;
	}

	for (int cell = 0; cell < boardCellCount(); cell++) {
	    if (getCell(cell) > -1) {
		for (int src = scan; src < boardCellCount(); src++) {
		    if (gridNormalsX[src] > -1) {
			scan = src + 1;
			int match = 0;

			// Each source position is cleared in gridNormalsY once used, so duplicate values map to
			// distinct origins for the move animation.
			for (int dst = 0; dst < boardCellCount(); dst++) {
			    if (gridNormalsX[src] == gridNormalsY[dst]) {
				match = dst;
				gridNormalsY[dst] = -1;
				break;
			    }

			}

			if (isCellFlagged(cell)) {
			    baseTiles[cell] = gridNormalsX[src];
			    flagCell(cell);
			} else {
			    baseTiles[cell] = gridNormalsX[src];
			    unflagCell(cell);
			}

			createEntity(19, 350, match, cell, getCell(cell), 0, 0);

			break;
		    }

		}
	    }

	}

	typeIntroduced[10] = false;

	int soundId = 44;

	playSound(soundId, 1, 1);
    }

    /**
     * Left, right and up recurse; down is done by looping. Marking a cell before spreading keeps
     * the fill from revisiting it, so it ends.
     */
    private static void floodFill(int cell, int type, boolean marked) {
	for (;;) {
	    if ((getCell(cell) == -1)) {
		return;
	    }

	    int col = cell % 8;
	    int row = cell / 8;

	    if (col < 0 || col >= 8 || row < 0 || row >= boardRows()) {
		return;
	    }

	    if (getCell(cell) != type) {
		return;
	    }

	    if (marked) {
		if (isMarked(cell)) {
		    return;
		}

		setMarked(cell);
	    } else {
		if (isHighlighted(cell) || isMarked(cell)) {
		    return;
		}

		setHighlighted(cell);
	    }

	    groupSize++;

	    if ((col - 1) >= 0) {
		floodFill(cell - 1, type, marked);
	    }

	    if ((col + 1) < 8) {
		floodFill(cell + 1, type, marked);
	    }

	    if ((row - 1) >= 0) {
		floodFill(cell - 8, type, marked);
	    }

	    if ((row + 1) >= boardRows()) {
		break;
	    }

	    cell += 8;

	}
    }

    /**
     * Sound tiers by index: up to 2 plays 6, 3-4 plays 26, 5-7 plays 27, 8-14 plays 28, and 15 or
     * more plays 29.
     */
    private static void updateProgress(int index, boolean preview, int code) {
	if (flashDuration < 0) {
	    int soundId;

	    if (index <= 2) {
		soundId = 6;
		playSound(soundId, 1, 1);
	    } else if ((index > 2) && (index <= 4)) {
		soundId = 26;
		playSound(soundId, 1, 1);
	    } else if ((index > 4) && (index <= 7)) {
		soundId = 27;
		playSound(soundId, 1, 1);
	    } else if ((index > 7) && (index <= 14)) {
		soundId = 28;
		playSound(soundId, 1, 1);
	    } else if (index > 14) {
		soundId = 29;
		playSound(soundId, 1, 1);
	    }

	}

	if (code <= -1 || isBonusActive()) {
	    return;
	}

	if (preview || code >= 22) {
	    if (preview) {
		panelFlashColorIndex = 6;
		panelFlashMode = 0;
		panelFlashTime = 0;
		return;
	    }

	    // Codes 23-27 map to panelFlashColorIndex 7-11. Code 22 or 28 and up leaves the animation
	    // unchanged.
	    if (!preview && (code >= 23) && (code < 28)) {
		panelFlashColorIndex = code - 16;

		if ((panelFlashColorIndex == 7) || (panelFlashColorIndex == 8)) {
		    panelFlashMode = 3;
		} else if (panelFlashColorIndex == 9) {
		    panelFlashMode = 4;
		} else if (panelFlashColorIndex == 10) {
		    panelFlashMode = 5;
		} else if (panelFlashColorIndex == 11) {
		    panelFlashMode = 0;
		}

	    }

	} else {
	    if ((code < 6) && (index >= 20)) {
		panelFlashMode = 1;
		panelFlashColorIndex = code;
	    } else if (code >= 16) {
		panelFlashMode = 2;
		panelFlashColorIndex = code - 16;
		panelFlashTime = 0;
	    }

	    // The test amounts to index >= 20 || code >= 16.
	    if ((index >= 40) || (index >= 30) || (index >= 20) || (code >= 16)) {
		panelFlashShift = 1;
		panelFlashTime = 0;
	    }

	}
    }

    private static int countEmptyInColumn(int col) {
	int count = 0;

	for (int row = 0; row < boardRows(); row++) {
	    int cell;

	    if (getCell(cell = (row << 3) + col) == -1) {
		count++;
	    }

	}

	return count;
    }

    /**
     * Returns boardRows() when the column is empty.
     */
    private static int firstFilledRow(int col) {
	for (int row = 0; row < boardRows(); row++) {
	    int cell;

	    if (getCell(cell = (row << 3) + col) != -1) {
		return row;
	    }

	}

	return boardRows();
    }

    // Cell values carry state flags in bit 28 (marked), bit 29 and bit 30 (highlighted).
    private static boolean isMarked(int cell) {
	// setMarked and setHighlighted never touch negative values, so an empty -1 never carries
	// flags.
	if (baseTiles[cell] < 0) {
	    return false;
	}
	boolean result = false;

	if ((baseTiles[cell] & 1 << 28) == (1 << 28)) {
	    result = true;
	}

	return result;
    }

    private static void setMarked(int cell) {
	if (baseTiles[cell] > -1) {
	    baseTiles[cell] |= 1 << 28;
	}

    }

    private static void clearMarked(int cell) {
	if (isMarked(cell)) {
	    // Subtraction is safe only because the bit is known to be set.
	    baseTiles[cell] -= 1 << 28;
	}

    }

    /**
     * Strips all three flag bits. An empty cell still reads -1.
     */
    private static int getCell(int cell) {
	int value = baseTiles[cell];

	if (isMarked(cell)) {
	    value -= 1 << 28;
	}

	if (isHighlighted(cell)) {
	    value -= 1 << 30;
	}

	if (isCellFlagged(cell)) {
	    value -= 1 << 29;
	}

	return value;
    }

    private static boolean isHighlighted(int cell) {
	if (baseTiles[cell] < 0) {
	    return false;
	}
	boolean result = false;

	if ((baseTiles[cell] & 1 << 30) == (1 << 30)) {
	    result = true;
	}

	return result;
    }

    private static void setHighlighted(int cell) {
	if (baseTiles[cell] > -1) {
	    baseTiles[cell] |= 1 << 30;
	}

    }

    private static void clearHighlighted(int cell) {
	if (isHighlighted(cell)) {
	    baseTiles[cell] -= 1 << 30;
	}

    }

    private static boolean isCellFlagged(int cell) {
        if (baseTiles[cell] < 0) {
            return false;
        }
        boolean flagged = false;
        // Bit 29 (0x20000000) is the flag; an empty (negative) cell is never reported flagged or
        // unflagged.
        if ((baseTiles[cell] & 0x20000000) == 536870912) {
            flagged = true;
        }
        return flagged;
    }

    private static boolean isCellUnflagged(int cell) {
        if (baseTiles[cell] < 0) {
            return false;
        }
        boolean unflagged = false;
        if ((baseTiles[cell] & 0x20000000) != 536870912) {
            unflagged = true;
        }
        return unflagged;
    }

    private static void flagCell(int cell) {
        // Only non-negative cells take the flag. Bit 31 is untouched, so a flagged cell stays
        // non-negative.
        if (baseTiles[cell] > -1) {
            baseTiles[cell] |= 0x20000000;
        }
    }

    private static void unflagCell(int cell) {
        if (isCellFlagged(cell)) {
            // Subtracting clears only bit 29, since it is known to be set.
            baseTiles[cell] -= 536870912;
        }
    }

    private static boolean isColumnOccupied(int cell) {
        int col = cell % 8;
        boolean occupied = false;
        // The column comes from the cell index, so any row of a column gives the same answer.
        if ((columnMask & 1 << col) == 1 << col) {
            occupied = true;
        }
        return occupied;
    }

    // One bit per column of the top row that holds a cell.
    private static void updateColumnMask() {
        // In mode 2 the mask keeps its previous value.
        if (difficulty != 2) {
            columnMask = 0;
            for (int col = 0; col < 8; col++) {
                if (getCell(col) > -1) {
                    columnMask |= 1 << col;
                }
            }
            return;
        }
    }

    private static void moveCursorAcrossFlag(boolean up) {
        if (boardLive && saveData[3] == 1) {
            int cell = (boardCursorRow << 3) + boardCursorCol;
            // Up is taken only from a non-empty unflagged cell below the top row, down only from a
            // flagged cell above the bottom row; empty cells never move. The row bounds keep these
            // moves from wrapping.
            if (up && boardCursorRow > 0 && isCellUnflagged(cell)) {
                moveCursor(0, -1, false, true);
                return;
            }
            if (!up && boardCursorRow < boardRows() - 1 && isCellFlagged(cell)) {
                moveCursor(0, 1, false, true);
            }
        }
    }

    private static int boardRows() {
        // The 8-row, 64-cell board applies only to game type 2, stage 5.
        if (gameMode == MODE_QUEST && stageIndex == 5) {
            return 8;
        }
        return 10;
    }

    private static int boardCellCount() {
        if (gameMode == MODE_QUEST && stageIndex == 5) {
            return 64;
        }
        return 80;
    }

    // Eases the cursor scroll offset back towards zero and finishes wrap-around moves.
    private static void updateCursorScroll(int delta) {
        if (cursorScrolling) {
            cursorScrollTime += 15;
            // Each tick removes 877/4096 (about 21%) of the remaining offset, so 28 gives a step
            // of 5. The arithmetic shift rounds towards minus infinity, so -28 gives -6.
            int stepX = 877 * cursorScrollX >> 12;
            int stepY = 877 * cursorScrollY >> 12;
            // Force at least a 1-pixel step so small offsets still reach zero instead of stalling.
            if (abs(cursorScrollX) > 0 && stepX == 0) {
                stepX = cursorScrollX < 0 ? -1 : 1;
            }
            if (abs(cursorScrollY) > 0 && stepY == 0) {
                stepY = cursorScrollY < 0 ? -1 : 1;
            }
            // Never step past zero.
            if (abs(stepX) > abs(cursorScrollX)) {
                stepX = cursorScrollX;
            }
            if (abs(stepY) > abs(cursorScrollY)) {
                stepY = cursorScrollY;
            }
            cursorScrollX -= stepX;
            cursorScrollY -= stepY;
            if (cursorScrollX == 0 && cursorScrollY == 0) {
                cursorScrolling = false;
            }
            // wrapCol holds the off-board column (-1 or 8 after a one-step wrap). Once that
            // position, drawn at wrapCol*28 plus the offset, leaves the board, the wrap ends and
            // wrapCol takes the column the cursor now sits in.
            if (cursorWrappedLow && wrapCol * 28 + cursorScrollX < 0) {
                cursorWrappedLow = false;
                wrapCol = 7;
            }
            // 196 is the left edge of column 7 (7 * 28).
            if (cursorWrappedHigh && wrapCol * 28 + cursorScrollX > 196) {
                cursorWrappedHigh = false;
                wrapCol = 0;
            }
            // Same for rows, with 27-pixel rows; the bottom limit depends on boardRows().
            if (cursorWrappedLow && wrapRow * 27 + cursorScrollY < 0) {
                cursorWrappedLow = false;
                wrapRow = boardRows() - 1;
            }
            if (cursorWrappedHigh && wrapRow * 27 + cursorScrollY > (boardRows() - 1) * 27) {
                cursorWrappedHigh = false;
                wrapRow = 0;
            }
        }
    }

    private static void moveCursor(int dx, int dy, boolean clamp, boolean notify) {
        int blocked = 0;
        // The add happens inside the test. Without clamp, leaving either edge wraps to the
        // opposite side whatever the step size, and the pre-wrap coordinate is kept in wrapCol or
        // wrapRow for the exit animation.
        if ((boardCursorCol += dx) < 0 && !clamp) {
            wrapCol = boardCursorCol;
            boardCursorCol = 7;
            cursorWrappedLow = true;
        } else if (boardCursorCol < 0) {
            boardCursorCol = 0;
            blocked = 1;
        }
        if (boardCursorCol >= 8 && !clamp) {
            wrapCol = boardCursorCol;
            boardCursorCol = 0;
            cursorWrappedHigh = true;
        } else if (boardCursorCol >= 8) {
            boardCursorCol = 7;
            blocked = 1;
        }
        if ((boardCursorRow += dy) < 0 && !clamp) {
            wrapRow = boardCursorRow;
            boardCursorRow = boardRows() - 1;
            cursorWrappedLow = true;
        } else if (boardCursorRow < 0) {
            boardCursorRow = 0;
            blocked = 1;
        }
        if (boardCursorRow >= boardRows() && !clamp) {
            wrapRow = boardCursorRow;
            boardCursorRow = 0;
            cursorWrappedHigh = true;
        } else if (boardCursorRow >= boardRows()) {
            boardCursorRow = boardRows() - 1;
            blocked = 1;
        }
        // A move blocked on either axis gets no scroll animation and no refreshHighlight, even if the
        // other axis changed.
        if (blocked == 0) {
            cursorScrolling = true;
            cursorScrollTime = 0;
            // The offset starts at minus the move, so the cursor is drawn at its old spot and
            // eases in; one column right adds -28.
            cursorScrollX += -dx * 28;
            cursorScrollY += -dy * 27;
            if (notify && boardCursorCol >= 0 && boardCursorCol < 8) {
                refreshHighlight();
            }
        }
    }

    // Queues a text popup; at most 8 can be pending.
    private static void showPopup(int textIndex, int y, int mode) {
        // A ninth popup while eight are pending is dropped silently.
        if (popupCount < 8) {
            TextPopup popup = popupSlots[popupCount];
            int icon = -1;
            popup.time = 0;
            popup.y = y;
            popup.started = false;
            popup.textIndex = textIndex;
            // A negative index gets durations of -1, so it is never visible (time starts at 0) and
            // advancePopup returns false on its first call.
            if (textIndex < 0) {
                popup.length = 0;
                popup.typeDuration = -1;
                popup.holdDuration = -1;
                popup.fadeDuration = -1;
                popup.totalDuration = -1;
            } else {
                popup.length = labels[textIndex].length();
                // Letter k lands at 200 + (k + 1) * 50, so the last one lands at typeDuration.
                // Five letters give 400, then 500 hold and 500 fade, 1400 in total.
                popup.typeDuration = 200 + (popup.length - 1) * 50;
                popup.holdDuration = 500;
                popup.fadeDuration = 500;
                popup.totalDuration = popup.typeDuration + popup.holdDuration + popup.fadeDuration;
            }
            popup.icon = icon;
            // Only the head of the queue is started here. popupCount rises afterwards, so index 0
            // is the new popup when the queue was empty.
            if (popupCount == 0) {
                startFirstPopup();
            }
            popupCount++;
        }
    }

    private static void startFirstPopup() {
        TextPopup popup;
        if (!(popup = popupSlots[0]).started) {
            startPopup(popupSlots[0]);
        }
    }

    // Popups type in letter by letter, hold, then scatter outwards.
    private static void drawPopups() {
        for (int slot = 0; slot < popupCount; slot++) {
            TextPopup popup;
            if (isPopupVisible(popup = popupSlots[slot])) {
                String text = labels[popup.textIndex];
                int textWidth = measureText(1024, text);
                int lineHeight = getFontHeight(1024);
                int left = (screenWidth >> 1) - (textWidth >> 1);
                if (popup.icon > -1) {
                    drawFrame(popup.icon, screenWidth >> 1, screenHeight >> 1, 3, 0);
                }
                graphics.setColor(16434666);
                if (popup.time < popup.typeDuration) {
                    int settled = 0;
                    int offset = 0;
                    int count = popup.length;
                    // Finds the longest prefix whose letters have all landed (letter count-1 lands
                    // at 200 + count * 50) and draws it as one string.
                    while (count > 0) {
                        if (popup.time < 200 + count * 50) {
                            count--;
                            continue;
                        }
                        String head = text.substring(0, count);
                        offset = measureText(1024, head);
                        drawText(1024, head, left, popup.y, 36);
                        settled = count;
                        break;
                    }
                    // Falling letters are clipped to the upper half of the screen.
                    setClipRect(0, 0, screenWidth, screenHeight >> 1);
                    for (int k = settled; k < popup.length; k++) {
                        int start = k * 50;
                        int end = 200 + (k + 1) * 50;
                        // Letter k is in flight from k * 50 to 250 + k * 50. In the first half it
                        // moves from one line below popup.y to one line above, then drops back to
                        // popup.y; letter 0 peaks at time 125.
                        if (popup.time >= start && popup.time <= end) {
                            String letter = text.substring(k, k + 1);
                            if (popup.time <= (end + start) / 2) {
                                int half = (end + start) / 2 - start;
                                int remaining = (end + start) / 2 - popup.time;
                                drawText(1024, letter, left + offset, popup.y - lineHeight + lineHeight * 2 * remaining / half, 36);
                            } else {
                                int half = (end + start) / 2 - start;
                                int remaining = end - popup.time;
                                drawText(1024, letter, left + offset, popup.y - lineHeight * remaining / half, 36);
                            }
                            offset += measureText(1024, letter);
                        }
                    }
                    setClipRect(0, 0, screenWidth, screenHeight);
                    continue;
                }
                // Fade phase. Letters spread apart by spread pixels each, starting shifted left so
                // the group stays centred, and rise by 2 * spread; letters farther from the centre
                // sit lower. Screen width 240, 250 into a 500 fade gives spread 60.
                if (popup.time >= popup.typeDuration + popup.holdDuration) {
                    int fade = popup.fadeDuration;
                    int elapsed = popup.time - (popup.totalDuration - popup.fadeDuration);
                    int halfScreen;
                    int spread = (halfScreen = screenWidth >> 1) * elapsed / fade;
                    int x = left - (popup.length - 1) * spread / 2;
                    for (int k = 0; k < popup.length; k++) {
                        String letter = text.substring(k, k + 1);
                        int letterWidth = measureText(1024, letter);
                        drawText(1024, letter, x, popup.y - 4 * getFontHeight(1024) - spread * 2 + abs((screenWidth >> 1) - x) / 4, 36);
                        x += spread + letterWidth;
                    }
                    continue;
                }
                // Between typing and fading, the whole text drifts up in proportion to the time
                // since typing ended.
                drawText(1024, text, left, popup.y - 4 * getFontHeight(1024) * (popup.time - popup.typeDuration) / (popup.typeDuration + popup.holdDuration), 36);
            }
        }
    }

    private static void startPopup(TextPopup popup) {
        popup.time = 0;
        popup.started = true;
    }

    private static boolean isPopupVisible(TextPopup popup) {
        boolean visible = false;
        if (popup.time <= popup.totalDuration) {
            visible = true;
        }
        return visible;
    }

    private static boolean isPopupStarted(TextPopup popup) {
        return popup.started;
    }

    private static boolean isPopupTyped(TextPopup popup) {
        boolean typed = false;
        if (popup.time >= popup.typeDuration) {
            typed = true;
        }
        return typed;
    }

    private static boolean advancePopup(TextPopup popup, int delta) {
        popup.time += delta;
        if (popup.time > popup.totalDuration) {
            return false;
        }
        return true;
    }

    // Places the board on screen depending on game mode and available height.
    private static void layoutBoard() {
        compactLayout = true;
        compact = false;
        boardTight = false;
        // The board is 224 px wide (8 columns of 28), so this centres it horizontally.
        boardX = (screenWidth >> 1) - 112;
        int boardHeight = 27 * boardRows();
        if (difficulty != 3 && difficulty != 4) {
            // Parsed as (height - rows * 27) >> 1, centring the board vertically; height 320 with
            // 10 rows gives 25.
            boardY = screenHeight - boardRows() * 27 >> 1;
            if (gameMode == MODE_QUEST && stageIndex == 5) {
                // The 8-row stage never sits higher than y 99.
                boardY = max(boardY, 99);
            }
            footerGap = 18;
        } else {
            // Modes 3 and 4 also need room for an arrow row above the board. If the board does not
            // fit within height - 67, it is pinned 13 px above the bottom edge with a smaller
            // footer gap; height 320 with 10 rows gives boardY 37.
            if (boardHeight > screenHeight - 67) {
                boardTight = true;
                compact = true;
                boardY = screenHeight - (boardRows() * 27 + 13);
            } else if (boardHeight > screenHeight - 81) {
                compact = true;
                // Leaves one spare row below the board.
                boardY = screenHeight - (boardRows() + 1) * 27;
            } else {
                // Centres the board together with one extra 27-px row above it.
                boardY = screenHeight + 27 - boardRows() * 27 >> 1;
            }
            if (boardTight) {
                footerGap = 10;
            } else {
                footerGap = 18;
            }
        }
        // compactLayout stays on only if at most 32 px remain below the footer row and the screen
        // is at most 322 px wide.
        if (screenHeight - (boardY + (boardRows() + 1) * 27) > 32) {
            compactLayout = false;
        }
        if (224 < screenWidth - 98) {
            compactLayout = false;
        }
        markFrameDirty();
    }

    private static void updateAnimations(int delta) {
        animTime += delta;
        pulseTimer += delta;
        // Pulse advances in fixed 15-unit steps, carrying any remainder, so its speed does not
        // depend on frame length. On reaching pulseTarget * 4 in 12-bit fixed point the target
        // flips sign, swinging it back and forth.
        while (pulseTimer >= 15) {
            if ((pulseValue = stepToward(pulseValue, pulseTarget << 2 << 12, 256, 128)) == pulseTarget << 2 << 12) {
                pulseTarget = -pulseTarget;
            }
            pulseTimer -= 15;
        }
        // Scroll phase advances 4 per unit while moving, 1 when idle and 0 when frozen.
        int speed = 4;
        if (selecting) {
            speed = 0;
        } else if (popupX == 0 && popupY == 0) {
            speed = 1;
        }
        scrollPhase += speed * delta;
    }

    private static void updateShake() {
        // Amplitude is screen width / 64 px (3 px at width 240), handled in 12-bit fixed point. It
        // goes out to +amplitude until 75, across to -amplitude until 225, then back to 0.
        if (shakeTimer <= 75) {
            shakePower = stepToward(shakePower << 12, screenWidth >> 6 << 12, 1024, screenWidth >> 6 << 12 >> 2) >> 12;
        } else if (shakeTimer <= 225) {
            shakePower = stepToward(shakePower << 12, -(screenWidth >> 6 << 12), 256, screenWidth >> 6 << 12 >> 3) >> 12;
        } else {
            shakePower = stepToward(shakePower << 12, 0, 1024, screenWidth >> 6 << 12 >> 2) >> 12;
        }
        // Direction picks one of four diagonals; any other value leaves shakeX and shakeY
        // unchanged.
        switch (shakeDirection) {
            case 0:
                shakeX = shakePower;
                shakeY = -shakePower;
                return;
            case 1:
                shakeX = shakePower;
                shakeY = shakePower;
                return;
            case 2:
                shakeX = -shakePower;
                shakeY = shakePower;
                return;
            case 3:
                shakeX = -shakePower;
                shakeY = -shakePower;
                break;
            default:
                break;
        }
    }

    private static void drawScore() {
        // Score counts up from currentScore by pendingPoints as scoreFadeTimer goes 0 to 150; base 1000, gain
        // 300, time 75 shows 1150.
        String scoreText = formatScore(currentScore + pendingPoints * scoreFadeTimer / 150);
        measureText(5, scoreText);
        int x = boardX + 224 + cameraDx;
        int lineHeight = getFontHeight(5);
        // Parsed as max(boardY - 1.5 lines, (boardY - line) >> 1), keeping the text above the
        // board. Modes 3 and 4 measure from 13 px higher.
        int y = max(boardY - lineHeight * 3 / 2, boardY - lineHeight >> 1);
        if (difficulty != 3 && difficulty != 4) {
            y -= 3;
        } else {
            boolean raised = compact;
            int top;
            y = max((top = boardY - 13) - lineHeight * 3 / 2, top - lineHeight >> 1);
        }
        graphics.setColor(16442880);
        drawText(5, scoreText, x, y, 24);
    }

    private static void drawCounter() {
        int lineHeight = getFontHeight(5);
        int y = max(boardY - lineHeight * 3 / 2, boardY - lineHeight >> 1);
        if (difficulty != 3 && difficulty != 4) {
            y -= 3;
        } else {
            boolean raised = compact;
            int top;
            y = max((top = boardY - 13) - lineHeight * 3 / 2, top - lineHeight >> 1);
        }
        drawFrame(617, boardX + cameraDx, y + cameraDy + (lineHeight >> 1), 6, 0);
        int iconWidth = imageWidth(617);
        drawFrame(618, boardX + cameraDx + iconWidth, y + cameraDy + (lineHeight >> 1), 6, 0);
        graphics.setColor(16442880);
        drawText(5, replacePlaceholder(labels[200], formatGroupedNumber(rowsRemaining, labels[198]), 1), boardX + iconWidth + 9 + cameraDx, y + cameraDy, 20);
    }

    private static void drawReverseCounter() {
        int lineHeight = getFontHeight(5);
        int y = max(boardY - lineHeight * 3 / 2, boardY - lineHeight >> 1);
        y -= 3;
        drawFrame(617, boardX + cameraDx, y + cameraDy + (lineHeight >> 1), 6, 0);
        int iconWidth = imageWidth(617);
        drawFrame(618, boardX + cameraDx + iconWidth, y + cameraDy + (lineHeight >> 1), 6, 0);
        graphics.setColor(16442880);
        // Shows Integer.MAX_VALUE minus the counter, always with the layout used outside modes 3
        // and 4.
        drawText(5, replacePlaceholder(labels[200], formatGroupedNumber(Integer.MAX_VALUE - rowsRemaining, labels[198]), 1), boardX + iconWidth + 9 + cameraDx, y + cameraDy, 20);
    }

    private static void drawTimerBar(int elapsed) {
        int centerY = boardY >> 1;
        int left;
        // Side items mirror about the screen centre, and the bar runs between points 57 px inside
        // each.
        drawWaveRow((left = max(0, boardX - 24)) - 14, centerY, 6);
        int right = screenWidth - left;
        drawAnimatedSprite(100, right + 14, centerY, elapsed, bossTurn);
        int barStart = left + 57;
        int barWidth = right - 57 - barStart;
        drawRepeatRow(838, barStart, centerY - 3, barWidth, 6);
        // bossTurn swaps which end carries the round digit.
        int headX = bossTurn ? barStart + barWidth : barStart;
        int tailX = bossTurn ? barStart : barStart + barWidth;
        drawFrame(840, headX, centerY, 3, 0);
        drawFrame(839, tailX, centerY, 3, 0);
        graphics.setColor(16442880);
        // Reduces to 3 - acceptedMoves % 3, so rounds show 3, 2, 1 and repeat.
        drawText(5, new StringBuffer().append(3 - (acceptedMoves % 3 + 1) + 1).toString(), headX, centerY - (getFontHeight(5) >> 1), 17);
        // easedDuelScore is 12-bit fixed point, and ±5000 reaches either end of the bar. 2500 on a
        // 100-px bar puts the marker 25 px right of centre.
        int markerX = barStart + (barWidth >> 1) + (easedDuelScore >> 12) * (barWidth >> 1) / 5000;
        if (duelEndTimer > 0) {
            // duelEndTimer counting down from 450 plays nine 50-unit frames, 849 to 857.
            drawAlignedSprite(849 + (450 - duelEndTimer) / 50, markerX, centerY, 3, 0);
            return;
        }
        if (!roundOver) {
            drawAlignedSprite(841, markerX, centerY - 4, 3, 0);
            // Seven-frame loop, one frame per 50 of animClock.
            drawAlignedSprite(842 + animClock / 50 % 7, markerX, centerY - 4, 3, 0);
        }
    }

    private static void drawClock() {
        int lineHeight = getFontHeight(5);
        int y = max(boardY - lineHeight * 3 / 2, boardY - lineHeight >> 1);
        if (difficulty != 3 && difficulty != 4) {
            y -= 3;
        } else {
            boolean raised = compact;
            int top;
            y = max((top = boardY - 13) - lineHeight * 3 / 2, top - lineHeight >> 1);
        }
        drawFrame(619, boardX + cameraDx, y + cameraDy + (lineHeight >> 1), 6, 0);
        graphics.setColor(16442880);
        drawText(5, formatTime(remainingTime), boardX + 19 + cameraDx + 9, y + cameraDy, 20);
    }

    private static void drawCenteredClock() {
        int lineHeight = getFontHeight(5);
        int y = max(boardY - lineHeight * 3 / 2, boardY - lineHeight >> 1);
        if (difficulty != 3 && difficulty != 4) {
            y -= 3;
        } else {
            boolean raised = compact;
            int top;
            y = max((top = boardY - 13) - lineHeight * 3 / 2, top - lineHeight >> 1);
        }
        imageWidth(619);
        // Shows the remaining time, with the icon drawn at the text's left edge.
        int textWidth = measureText(5, formatTime(goalTimeLimit - goalElapsed));
        int x = (screenWidth >> 1) - (textWidth >> 1) + cameraDx;
        drawFrame(619, x, y + cameraDy + (lineHeight >> 1), 10, 0);
        graphics.setColor(16442880);
        drawText(5, formatTime(goalTimeLimit - goalElapsed), x, y + cameraDy, 20);
    }

    private static void drawBonusBanner(int event) {
        if (bonusBannerTimer < 1500) {
            // Event 2101 shows displayedCoins at a quarter of screen height; other events show
            // bonusValue 81 px (three rows) below the board top.
            int y = event == 2101 ? screenHeight >> 2 : boardY + 81;
            int value = event == 2101 ? displayedCoins : bonusValue;
            int lineHeight = getFontHeight(5);
            drawFrame(484, (screenWidth >> 1) - 42, y - (lineHeight >> 1), 3, 0);
            graphics.setColor(16442880);
            drawText(5, replacePlaceholder(labels[195], formatGroupedNumber(value, labels[198]), 1), (screenWidth >> 1) + 9, y - lineHeight, 20);
            int textWidth = measureText(5, replacePlaceholder(labels[195], formatGroupedNumber(value, labels[198]), 1));
            // The sparkle plays four 50-unit frames between 600 and 800.
            if (bonusBannerTimer >= 600 && bonusBannerTimer < 800) {
                int sparkTime = bonusBannerTimer - 600;
                drawAlignedSprite(485 + sparkTime / 50, (screenWidth >> 1) - 42, y - (lineHeight >> 1), 3, 0);
                drawFrame(489 + sparkTime / 50, (screenWidth >> 1) + 9 + (textWidth >> 1), y - (lineHeight >> 1), 3, 0);
            }
        }
    }

    private static void drawBonusSpark() {
        if (bonusBannerTimer >= 600 && bonusBannerTimer < 800) {
            int sparkTime = bonusBannerTimer - 600;
            int x = boardX + 57;
            // overflowSide 2 moves the spark 110 px right.
            if (overflowSide == 2) {
                x += 110;
            }
            int y = boardY >> 1;
            drawFrame(489 + sparkTime / 50, x, y, 3, 0);
        }
    }

    private static void drawRowHighlight() {
        int row = bonusRow + 1;
        // The line sits at the lower edge of bonusRow.
        int y = boardY + row * 27;
        drawRepeatRow(803, boardX, y - 2, 224, 4);
        drawFrame(804, boardX, y, 6, 0);
        drawFrame(804, boardX + 224, y, 10, 4);
    }

    private static void drawRowClearing() {
        int row = bonusRow + 1;
        int y = boardY + row * 27;
        // Each side grows up to one column: 150 gives 28 px, 75 gives 14.
        int leftWidth = 28 * barFrom / 150;
        drawRepeatRow(803, boardX, y - 2, leftWidth, 4);
        int rightStart = 224 - 28 * barTo / 150;
        drawRepeatRow(803, boardX + rightStart, y - 2, 224 - rightStart, 4);
        drawFrame(804, boardX, y, 6, 0);
        drawFrame(804, boardX + 224, y, 10, 4);
    }

    private static void drawArrows(int frame) {
        int y = boardY + boardRows() * 27 + footerGap + 1;
        int x = boardX + 112;
        drawFrame(745, x, y, 3, 0);
        // Modes 3 and 4 add a second arrow above the board, 11 px above when raised, otherwise 18.
        if (difficulty == 3 || difficulty == 4) {
            int gap = compact ? 11 : 18;
            drawFrame(745, x, boardY - gap, 3, 0);
        }
    }

    private static void drawSoftKeys(boolean pressed) {
        int y = boardY + boardRows() * 27 + footerGap;
        int x = boardX + 28;
        int leftSprite = difficulty == 2 ? 751 : 749;
        // The left key is hidden while leftSoftKey is -1.
        if (leftSoftKey != -1) {
            drawFrame(leftSprite, x, y, 3, 0);
        }
        drawFrame(747, boardX + 224 - 28, y, 3, 0);
    }

    // Vertical pixel offset of a cell while cells fall into empty spaces.
    private static int verticalFallOffset(int cell) {
        int offset = 0;
        int rowsBelow;
        // Unflagged cells fall. The scan starts at the cell itself and runs down to the bottom
        // row, looking for any empty slot.
        if ((rowsBelow = boardRows() - cell / 8) > 0 && !isCellFlagged(cell)) {
            for (int r = 0; r < rowsBelow; r++) {
                int below;
                if (getCell(below = cell + (r << 3)) == -1) {
                    // Runs from -27 (one row higher) at clearTimer 0 to 0 at clearTimer 75; clearTimer
                    // 30 gives 27*(-45)/75 = -16.
                    offset = 0 + 27 * (clearTimer - 75) / 75;
                    break;
                }
            }
        }
        int rowsAbove;
        // Flagged cells rise instead, scanning from the cell up to the top row; their offset
        // starts at +27 and shrinks to 0.
        if ((rowsAbove = 1 + cell / 8) > 0 && isCellFlagged(cell)) {
            for (int r = 0; r < rowsAbove; r++) {
                int above;
                if (getCell(above = cell - (r << 3)) == -1) {
                    return offset + -27 * (clearTimer - 75) / 75;
                }
            }
            return offset;
        }
        return offset;
    }

    // Horizontal pixel offset of a cell while outer columns slide towards the middle.
    private static int horizontalSlideOffset(int cell) {
        int offset = 0;
        int col;
        // Columns 3 and 4 never slide; only the outer three columns on each side move towards the
        // middle.
        if ((col = cell % 8) < 3 || col > 4) {
            // Index of this column's cell in the bottom row, since cells are stored row by row,
            // eight per row.
            int bottomCell = boardCellCount() - 8 + col;
            boolean flagged;
            // Flagged cells look along the top row, unflagged ones along the bottom row.
            int start = (flagged = isCellFlagged(cell)) ? col : bottomCell;
            // Left-side columns scan from their own column rightwards up to column 3, and
            // right-side columns scan leftwards down to column 4. Column 2 checks columns 2 and 3;
            // column 5 checks 5 and 4.
            int distance = col > 4 ? col - 4 : 4 - col;
            int steps = col > 4 ? distance + 1 : distance;
            int step = col > 4 ? -1 : 1;
            for (int colOffset = 0; colOffset < steps; colOffset++) {
                if (getCell(start + step * colOffset) == -1) {
                    // An empty slot only counts if no row of that column holds a cell of this
                    // cell's own kind; the first blocking row ends the check.
                    int clear = 1;
                    for (int row = 0; row < boardRows(); row++) {
                        if (flagged) {
                            int free = 0;
                            if (getCell((row << 3) + col + step * colOffset) == -1 || isCellUnflagged((row << 3) + col + step * colOffset)) {
                                free = 1;
                            }
                            clear = free;
                        } else {
                            int free = 0;
                            if (getCell((row << 3) + col + step * colOffset) == -1 || isCellFlagged((row << 3) + col + step * colOffset)) {
                                free = 1;
                            }
                            clear = free;
                        }
                        if (clear == 0) {
                            break;
                        }
                    }
                    if (clear != 0) {
                        // Starts one column (28 px) out on the outer side and reaches 0 at
                        // clearTimer 75. For example, a left-side cell at clearTimer 30 gets
                        // 1*28*(-45)/75 = -16, because Java integer division truncates towards
                        // zero.
                        return 0 + step * 28 * (clearTimer - 75) / 75;
                    }
                }
            }
            return offset;
        }
        return offset;
    }

    // Drops every queued popup.
    private static void clearMessages() {
        popupCount = 0;
    }

    // Queues a message text in the middle of the screen, offset by dy pixels.
    private static void showMessage(int textIndex, int dy) {
        showPopup(textIndex, (screenHeight >> 1) + dy, -1);
    }
    private static void layoutPanel() {
        int prevWeight = selectableLevels;
        clearSprites();

        panelListHeight = getItemHeight() + (getItemHeight() >> 2);
        int panelY = min(screenHeight - max(getFontHeight(1024), 53) - getItemHeight(), (screenHeight >> 1) + (screenHeight >> 3));
        createCarousel(0, prevWeight, false, true, 5, 20, (screenWidth >> 3), panelY, screenWidth - (screenWidth >> 2), panelListHeight);

        getFontHeight(1024);
        int panelRight = screenWidth;

        int rowY = (screenHeight >> 4) + (getFontHeight(1024) >> 1);
        addSpriteAt(1, null, 5, 6, 0, rowY, 52, 59);
        addSpriteAt(2, null, 5, 10, panelRight, rowY, 52, 59);
        addSpriteAt(3, null, 5, 33, (screenWidth >> 1), panelY, 59, 59);
        addSpriteAt(4, null, 5, 17, (screenWidth >> 1), panelY + panelListHeight, 59, 59);
        addSpriteAt(5, null, 5, 3, 0, 0, 1, 1);

        // Sprites 1, 2 and 5 are placed now but start hidden.
        hideSprite(1);
        hideSprite(2);
        hideSprite(5);
    }

    /**
     * Ignored while variantLocked is set.
     */
    private static void startGame() {
        if (!variantLocked) {
            currentScore = 0;
            cellParam = getCarouselIndex(0);
            gameMode = MODE_CLASSIC;
            startClassicLevel();
        }
    }

    /**
     * Sets all progress fields to defaults, so any field a short record does not reach keeps these
     * values.
     */
    private static void resetProgress() {
        cursorStep = 0;
        currentRoom = 0;
        currentNode = 0;
        furthestRoom = 0;
        heldItemCount = 0;
        cursorDelay = 0;
        noticeBits = 0;
        noticeBitsHigh = 0;
        coinBalance = 0;
        fillInts(itemTypeCounts, 0);
        fillInts(blockTiles, 0);
        fillInts(roomOpenNodes, 0);
        fillInts(roomChestsOpened, 0);
        fillInts(heldItems, 0);
        fillInts(ownedUpgrades, 0);
        fillInts(bestScores, 0);
        cursorStartX = 0;
        cursorStartY = 0;
        // The first roomOpenNodes entry defaults to 1, not 0.
        roomOpenNodes[0] = 1;
        fillInts(stagesReached, 0);
        room1Switch = 0;
        room3SwitchUsed = 0;
        iconOffset = 0;
        earnedBonusBits = 0;
        completedVariants = 0;
        experience = 0;
        resetSessionState();
        resetGameState();
    }

    // Restores the progress record stored under "col"; a read error keeps what was read so far.
    private static boolean loadState() {
        // Reset comes first, so a read that stops part way leaves the remaining fields at their
        // defaults. Returns false only when no record exists.
        resetProgress();
        byte[] record;
        if ((record = readRecord("col")) == null) {
           return false;
        }
        try {
            dataStream = new ByteArrayInputStream(record);
            progressReader = new DataInputStream(dataStream);
            // Order and widths must match saveState exactly. The first four fields are single
            // bytes and readByte sign-extends them, so a saved 200 comes back as -56.
            currentRoom = progressReader.readByte();
            currentNode = progressReader.readByte();
            furthestRoom = progressReader.readByte();
            heldItemCount = progressReader.readByte();
            cursorStep = progressReader.readInt();
            cursorDelay = progressReader.readInt();
            noticeBits = progressReader.readInt();
            noticeBitsHigh = progressReader.readInt();
            coinBalance = progressReader.readInt();

            for (int i = 0; i < 14; i++) {
                blockTiles[i] = progressReader.readInt();
            }

            for (int i = 0; i < 7; i++) {
                roomOpenNodes[i] = progressReader.readInt();
            }

            // itemTypeCounts and roomChestsOpened are stored as bytes, so only values -128..127 survive a
            // round trip.
            for (int i = 0; i < 11; i++) {
                itemTypeCounts[i] = progressReader.readByte();
            }

            for (int i = 0; i < 7; i++) {
                roomChestsOpened[i] = progressReader.readByte();
            }

            for (int i = 0; i < 7; i++) {
                bestScores[i] = progressReader.readInt();
            }

            for (int i = 0; i < 7; i++) {
                stagesReached[i] = progressReader.readInt();
            }

            cursorStartX = progressReader.readInt();
            cursorStartY = progressReader.readInt();

            for (int i = 0; i < 5; i++) {
                ownedUpgrades[i] = progressReader.readInt();
            }

            for (int i = 0; i < 8; i++) {
                heldItems[i] = progressReader.readInt();
            }

            iconOffset = progressReader.readInt();
            room1Switch = progressReader.readInt();
            room3SwitchUsed = progressReader.readInt();
            earnedBonusBits = progressReader.readInt();
            completedVariants = progressReader.readInt();
            experience = progressReader.readInt();
            dataStream = null;
            progressReader = null;
        } catch (Exception exc) {
            return true;
        }
        return true;
    }

    // Writes the progress record in the same layout that loadState reads.
    private static void saveState() {
        // The record is 4 bytes, 61 ints and 18 more bytes, 266 bytes in all. Any field added here
        // needs the same read at the same place in loadState.
        try {
            pendingBytes = new ByteArrayOutputStream();
            progressWriter = new DataOutputStream(pendingBytes);
            // writeByte keeps only the low 8 bits of these four values.
            progressWriter.writeByte(currentRoom);
            progressWriter.writeByte(currentNode);
            progressWriter.writeByte(furthestRoom);
            progressWriter.writeByte(heldItemCount);
            progressWriter.writeInt(cursorStep);
            progressWriter.writeInt(cursorDelay);
            progressWriter.writeInt(noticeBits);
            progressWriter.writeInt(noticeBitsHigh);
            progressWriter.writeInt(coinBalance);

            for (int i = 0; i < 14; i++) {
                progressWriter.writeInt(blockTiles[i]);
            }

            for (int i = 0; i < 7; i++) {
                progressWriter.writeInt(roomOpenNodes[i]);
            }

            for (int i = 0; i < 11; i++) {
                progressWriter.writeByte(itemTypeCounts[i]);
            }

            for (int i = 0; i < 7; i++) {
                progressWriter.writeByte(roomChestsOpened[i]);
            }

            for (int i = 0; i < 7; i++) {
                progressWriter.writeInt(bestScores[i]);
            }

            for (int i = 0; i < 7; i++) {
                progressWriter.writeInt(stagesReached[i]);
            }

            progressWriter.writeInt(cursorStartX);
            progressWriter.writeInt(cursorStartY);

            for (int i = 0; i < 5; i++) {
                progressWriter.writeInt(ownedUpgrades[i]);
            }

            for (int i = 0; i < 8; i++) {
                progressWriter.writeInt(heldItems[i]);
            }

            progressWriter.writeInt(iconOffset);
            progressWriter.writeInt(room1Switch);
            progressWriter.writeInt(room3SwitchUsed);
            progressWriter.writeInt(earnedBonusBits);
            progressWriter.writeInt(completedVariants);
            progressWriter.writeInt(experience);
            byte[] recordBytes = pendingBytes.toByteArray();
            pendingBytes = null;
            progressWriter = null;
            // Reached only when every write succeeded. Any exception is swallowed and the stored
            // record stays as it was.
            writeRecord("col", recordBytes);
        } catch (Exception exc) {
        }
    }

    /**
     * Arms a goal check, but only in gameMode 2; in other modes the call is ignored. What newValue
     * means depends on the kind. Kind 0 compares it with accumulated elapsed time, kinds 1 and 2
     * use it as a row, kind 3 compares it with levelScore and kind 5 with acceptedMoves. Kind 4 and
     * unknown kinds store nothing.
     */
    private static void armGoalCheck(int newKind, int newValue) {
        if (gameMode == MODE_QUEST) {
            goalElapsed = 0;
            goalBroken = false;
            goalReached = false;
            goalActive = true;
            goalKind = newKind;
            rowSweepActive = false;
            switch (newKind) {
                case 0:
                    goalTimeLimit = newValue;
                    break;
                case 1:
                    bonusRow = newValue;
                    // Zero on both bars means no sweep is pending for this row.
                    barFrom = 0;
                    barTo = 0;
                    break;
                case 2:
                    bonusRow = newValue;
                    break;
                case 3:
                    goalScore = newValue;
                    break;
                case 4:
                default:
                    break;
                case 5:
                    maxTurn = newValue;
            }

        }
    }

    /**
     * goalElapsed grows on every call while animating. The goal itself is tested only until goalReached or
     * goalBroken is set: kind 3 sets goalReached, the others set goalBroken.
     */
    private static void updateGoalCheck(int elapsed) {
        if (goalActive) {
            goalElapsed += elapsed;
            if (!goalReached && !goalBroken) {
                int cell;
                switch (goalKind) {
                    case 0:
                        if (goalElapsed >= goalTimeLimit) {
                            goalBroken = true;
                        }
                        break;
                    case 1:
                        // Row bonusRow covers cells bonusRow*8 to bonusRow*8+7, e.g. row 2 is
                        // cells 16..23. Both -1 and 48 count as empty here.
                        for (int i = 0; i < 8; i++) {
                            if (getCell(cell = (bonusRow << 3) + i) != -1 && getCell(cell) != 48) {

                                goalBroken = true;
                                rowSweepActive = true;
                                // Both bars start at the centre of column i and shrink by 150
                                // units per 28-pixel column. For i = 3, barFrom is 525 and barTo
                                // is 675, and both map to x = boardX + 98.
                                barFrom = (i + 1) * 150 - 75;
                                barTo = (8 - i) * 150 - 75;
                                break;
                            }
                        }
                        break;
                    case 2:
                        int filled = 0;

                        // Counts leading -1 cells only and stops at the first other value, so 48
                        // does not count as empty here. All 8 cells must be -1.
                        for (int j = 0; j < 8 && getCell(cell = (bonusRow << 3) + j) == -1; j++) {
                            ++filled;
                        }

                        if (filled == 8) {
                            goalBroken = true;
                        }
                        break;
                    case 3:
                        if (levelScore >= goalScore) {
                            goalReached = true;
                        }
                        break;
                    case 4:
                    default:
                        break;
                    case 5:
                        if (acceptedMoves > maxTurn) {
                            goalBroken = true;
                        }
                }
            }

            // The sweep is drawn one row below bonusRow, at 27 pixels per row. barFrom moves left
            // toward boardX and barTo moves right toward boardX + 224.
            if (rowSweepActive) {
                if (barFrom != 0 || barTo != 0) {
                    barFrom -= elapsed;
                    barTo -= elapsed;
                    int row = bonusRow + 1;
                    int y = boardY + row * 27;
                    int x;
                    // A bar that drops below 0 is clamped and draws nothing that tick. Once both
                    // bars are 0, the next call clears rowSweepActive.
                    if (barFrom < 0) {
                        barFrom = 0;
                    } else {
                        x = boardX + 28 * barFrom / 150;
                        spawnMeteor(x, y);
                    }

                    if (barTo < 0) {
                        barTo = 0;
                    } else {
                        x = boardX + 224 - 28 * barTo / 150;
                        spawnMeteor(x, y);
                    }
                } else {
                    rowSweepActive = false;
                }
            }
        }
    }

    /**
     * Only key 2069 opens menu 2; any other key sets menu 0.
     */
    private static void setMenuFromKey(int key) {
        if (key == 2069) {
            activeMenu = 2;
        } else {
            activeMenu = 0;
        }
    }

    /**
     * The panel runs from screenWidth/22 to screenWidth - screenWidth/22. Each list unit sits 28
     * pixels inside it on both sides.
     */
    private static void rebuildMenu() {
        clearSprites();
        if (activeMenu == 1) {
            // Minus binds tighter than >>, so this is (screenHeight - 311) >> 2. That gives 2 on a
            // 320-pixel screen and goes negative below 311.
            createCarousel(3, 11, true, false, 5, 20, screenWidth / 22 + 28, 55 + (screenHeight - 311 >> 2), screenWidth - 2 * (screenWidth / 22) - 56, 113);
            setCarouselScale(3, 1536);
            useShortAnimation(3, 300);
            addSpriteAt(6, null, 5, 20, screenWidth / 22, 55 + (screenHeight - 311 >> 2), screenWidth - 2 * (screenWidth / 22), 113);
            selectById(3);
            setInfoText(labels[249]);
            openInfoBox(0);
            // updateSelection recomputes these four values the same way, so both copies must
            // change together. For menu 1 on a 240x320 screen they are 136, 112, 32 and 32.
            buttonPositions[0] = (screenHeight << 1) / 5 + 8;
            buttonPositions[1] = screenHeight - ((screenHeight << 1) / 5) - (screenHeight * 3 / 10 - 8) + 8;
            buttonPositions[2] = screenWidth / 22 + 14 + 8;
            buttonPositions[3] = screenWidth - (screenWidth / 22 + 14) - (screenWidth - 2 * (screenWidth / 22) - 28) + 8;
            layoutInfoBox(buttonPositions, 15);
            messagePanelValues[10] = 0;
            messagePanel[10] = 0;
        } else if (activeMenu == 2) {
            // Menu 2 shows two stacked lists 113 pixels apart, each with 4 + iconOffset entries.
            // They start at the saved cursorStartX and cursorStartY.
            createCarousel(4, 3 + iconOffset + 1, true, false, 5, 20, screenWidth / 22 + 28, (screenHeight >> 1) - 91, screenWidth - 2 * (screenWidth / 22) - 56, 113);
            jumpToIndex(4, cursorStartX);
            useShortAnimation(4, 300);
            createCarousel(5, 3 + iconOffset + 1, true, false, 5, 20, screenWidth / 22 + 28, (screenHeight >> 1) - 91 + 113, screenWidth - 2 * (screenWidth / 22) - 56, 113);
            jumpToIndex(5, cursorStartY);
            useShortAnimation(5, 300);
            setCarouselScale(4, 1536);
            setCarouselScale(5, 1536);
            selectById(4);
        } else if (activeMenu == 3) {
            createCarousel(9, 5, true, false, 5, 20, screenWidth / 22 + 28, 55 + (screenHeight - 311 >> 2), screenWidth - 2 * (screenWidth / 22) - 56, 113);
            setCarouselScale(9, 1536);
            useShortAnimation(9, 300);
            selectById(9);
            closeInfoBox();
            setInfoText(labels[260]);
            openInfoBox(0);
            buttonPositions[0] = (screenHeight >> 1) + 14 + 8;
            buttonPositions[1] = screenHeight - ((screenHeight >> 1) + 14) - (screenHeight * 3 / 10) + 8;
            buttonPositions[2] = screenWidth / 22 + 14 + 8;
            buttonPositions[3] = screenWidth - (screenWidth / 22 + 14) - (screenWidth - 2 * (screenWidth / 22) - 28) + 8;
            layoutInfoBox(buttonPositions, 15);
            messagePanelValues[10] = 0;
            messagePanel[10] = 0;
        }

        int x1;
        int y1;
        int x2;
        int y2;
        if (activeMenu != 0) {
            x1 = 0;
            y1 = 0;
            x2 = 0;
            y2 = 0;
            if (activeMenu == 1) {
                x1 = screenWidth / 22;
                y1 = 55 + (screenHeight - 311 >> 2) + 21;
                x2 = screenWidth / 22 + (screenWidth - 2 * (screenWidth / 22));
                y2 = 55 + (screenHeight - 311 >> 2) + 21;
            } else if (activeMenu == 2) {
                x1 = screenWidth / 22;
                y1 = (screenHeight >> 1) - 91 + imageHeight(935) / 4;
                x2 = screenWidth / 22 + (screenWidth - 2 * (screenWidth / 22));
                y2 = (screenHeight >> 1) - 91 + imageHeight(935) / 4;
            } else if (activeMenu == 3) {
                x1 = screenWidth / 22;
                y1 = 55 + (screenHeight - 311 >> 2) + 27;
                x2 = screenWidth / 22 + (screenWidth - 2 * (screenWidth / 22));
                y2 = 55 + (screenHeight - 311 >> 2) + 27;
            }

            // Menu 2 places sprites 10 to 13, one at each side of each list. The other menus place
            // a single pair.
            if (activeMenu == 2) {
                int upperLeftX = screenWidth / 22;
                int upperRightX = screenWidth / 22 + (screenWidth - 2 * (screenWidth / 22));
                int upperLeftY = (screenHeight >> 1) - 91 + 56;
                int upperRightY = (screenHeight >> 1) - 91 + 56;
                addSpriteAt(10, null, 5, 3, upperLeftX, upperLeftY, 59, 59);
                addSpriteAt(11, null, 5, 3, upperRightX, upperRightY, 59, 59);
                int lowerLeftX = screenWidth / 22;
                int lowerRightX = screenWidth / 22 + (screenWidth - 2 * (screenWidth / 22));
                int lowerLeftY = (screenHeight >> 1) - 91 + 113 + 35;
                int lowerRightY = (screenHeight >> 1) - 91 + 113 + 35;
                addSpriteAt(12, null, 5, 3, lowerLeftX, lowerLeftY, 59, 59);
                addSpriteAt(13, null, 5, 3, lowerRightX, lowerRightY, 59, 59);
            } else {
                addSpriteAt(10, null, 5, 3, x1, y1, 59, 59);
                addSpriteAt(11, null, 5, 3, x2, y2, 59, 59);
            }

            boolean shown = true;
            // subMenuOpen is true exactly while a menu other than 0 is open.
            subMenuOpen = true;
        } else {
            boolean shown = false;
            subMenuOpen = false;
        }

        buildHitBoxes(getCurrentState());
    }

    /**
     * Acts only when the focused index of group 3 or 9 differs from the last one stored in shownEntry,
     * so the sound and label update run once per change.
     */
    private static void updateSelection() {
        int group;
        if (activeMenu == 1 || activeMenu == 3) {
            focusedEntry = getCarouselIndex(group = activeMenu == 1 ? 3 : 9);
            if (shownEntry != focusedEntry) {
                playSound(2, 1, 1);
                String text;
                if (activeMenu == 1) {
                    closeInfoBox();
                    // drawMenuItems wraps group 3 at 11 entries and group 9 at 5. That gives
                    // labels 249..259 and 260..264, where 264 is the last slot of the 265-entry
                    // labels array.
                    setInfoText(text = labels[249 + focusedEntry]);
                    openInfoBox(0);
                    buttonPositions[0] = (screenHeight << 1) / 5 + 8;
                    buttonPositions[1] = screenHeight - ((screenHeight << 1) / 5) - (screenHeight * 3 / 10 - 8) + 8;
                    buttonPositions[2] = screenWidth / 22 + 14 + 8;
                    buttonPositions[3] = screenWidth - (screenWidth / 22 + 14) - (screenWidth - 2 * (screenWidth / 22) - 28) + 8;
                    layoutInfoBox(buttonPositions, 15);
                    messagePanelValues[10] = 0;
                    messagePanel[10] = 0;
                } else if (activeMenu == 3) {
                    closeInfoBox();
                    setInfoText(text = labels[260 + focusedEntry]);
                    openInfoBox(0);
                    buttonPositions[0] = (screenHeight >> 1) + 14 + 8;
                    buttonPositions[1] = screenHeight - ((screenHeight >> 1) + 14) - (screenHeight * 3 / 10) + 8;
                    buttonPositions[2] = screenWidth / 22 + 14 + 8;
                    buttonPositions[3] = screenWidth - (screenWidth / 22 + 14) - (screenWidth - 2 * (screenWidth / 22) - 28) + 8;
                    layoutInfoBox(buttonPositions, 15);
                    messagePanelValues[10] = 0;
                    messagePanel[10] = 0;
                }

                shownEntry = focusedEntry;
            }
        }
    }

    /**
     * Maps 0, 1 and 2 to labels 245..247; any other index gives null.
     */
    private static String shopMenuLabel(int index) {
        if (index == 0) {
            return labels[245];
        }
        if (index == 1) {
            return labels[246];
        }
        return index == 2 ? labels[247] : null;
    }

    /**
     * menuBackPending makes each command one-shot until selectCursorSlots sets it again. From menu 0,
     * or with key 2069 in menu 2, progress is saved and the screen is left. From menus 1 to 3
     * otherwise, the screen returns to menu 0.
     */
    private static void handleShopExit(int key) {
        if (menuBackPending) {
            menuBackPending = false;
            if (activeMenu == 0 || key == 2069 && activeMenu == 2) {
                saveState();
                closeShop();
                clearSprites();
                if (getCurrentState() == builtScreenId) {
                    rebuildHitBoxes();
                } else {
                    setHitBoxScreen(getCurrentState());
                }

                // Only key 2069 with inputRepeat set also resets keyRepeatTimer and advances the
                // level.
                if (key == 2069 && inputRepeat) {
                    keyRepeatTimer = 0;
                    resetScreen();
                }

                return;
            }

            if (activeMenu == 1 || activeMenu == 2 || activeMenu == 3) {
                activeMenu = 0;
                closeInfoBox();
                forgetShopSelection();
                rebuildMenu();
            }
        }

    }

    // Draws the five carousel entries around the selected one, scrolled by offset >> shift.
    private static void drawMenuItems(int menu, int selected, int offset, int shift, int baseY) {
        // The caller's clip is saved here and restored at the end.
        int saveX = clipX;
        int saveY = clipY;
        int saveW = clipWidth;
        int saveH = clipHeight;
        int rowY;
        int idx;
        int dx;
        int textY;
        int textW;
        if (menu == 3) {
            setClipRect(screenWidth / 22 + 14, 41, screenWidth - 2 * (screenWidth / 22) - 28, screenHeight - 55);
            rowY = baseY + (imageHeight(9) >> 1);

            // Draws five entries, selected-2 through selected+2. The spacing is (screenWidth -
            // 3*(screenWidth/22))/3 pixels, e.g. 70 on a 240-pixel screen. offset scaled by that
            // spacing is shifted right by shift, so offset counts 1/2^shift steps of one entry.
            for (int k = selected - 2; k <= selected + 2; k++) {
                dx = (k - selected) * ((screenWidth - 2 * (screenWidth / 22) - screenWidth / 22) / 3) - (offset * ((screenWidth - 2 * (screenWidth / 22) - screenWidth / 22) / 3) >> shift);
                // Java's % keeps the sign of k, so negative results are lifted: k = -1 gives entry
                // 10 of 11.
                if ((idx = k % 11) < 0) {
                    idx += 11;
                }

                if (idx == 10) {
                    drawFrame(19, (screenWidth >> 1) + dx, rowY, 3, 0);
                } else {
                    drawFrame(idx + 9, (screenWidth >> 1) + dx, rowY, 3, 0);
                }

                // The price shows only when the centre entry is at rest (dx == 0), not while it
                // scrolls.
                if (k == selected && dx == 0) {
                    int value = itemPrices[idx];
                    textY = 90 + (screenHeight - 311) / 3;
                    textW = 11 + measureText(5, new StringBuffer().append(value).toString()) + 7;
                    drawFrame(494, screenWidth - textW >> 1, textY + (getFontHeight(5) >> 1), 6, 0);
                    drawText(5, new StringBuffer().append(value).toString(), screenWidth + textW >> 1, textY, 24);
                }
            }
        } else if (menu == 4) {
            setClipRect(screenWidth / 22 + 14, (screenHeight >> 1) - 56 - (screenHeight >> 2), screenWidth - 2 * (screenWidth / 22) - 28, 113 + (screenHeight >> 1));

            for (int k = selected - 2; k <= selected + 2; k++) {
                dx = (k - selected) * ((screenWidth - 2 * (screenWidth / 22) - screenWidth / 22) / 3) - (offset * ((screenWidth - 2 * (screenWidth / 22) - screenWidth / 22) / 3) >> shift);
                // Groups 4 and 5 wrap at 4 + iconOffset entries, the same count rebuildMenu gives
                // units 4 and 5.
                if ((idx = k % (3 + iconOffset + 1)) < 0) {
                    idx += 3 + iconOffset + 1;
                }

                int y = baseY + ((short) getSpriteSize(935) >> 1);
                if (idx == selected && 4 == getSelectedId()) {
                    drawAlignedSprite(943, screenWidth >> 1, y, 3, 0);
                }

                drawAlignedSprite(935, (screenWidth >> 1) + dx, y, 3, 0);
                if (idx == 0) {
                    drawAlignedSprite(973, (screenWidth >> 1) + dx, y, 3, 0);
                    drawAlignedSprite(934, (screenWidth >> 1) + dx, y, 3, 0);
                } else {
                    drawAlignedSprite(idx + 935, (screenWidth >> 1) + dx, y, 3, 0);
                }
            }
        } else if (menu == 5) {
            setClipRect(screenWidth / 22 + 14, (screenHeight >> 1) - 56 - (screenHeight >> 2), screenWidth - 2 * (screenWidth / 22) - 28, 113 + (screenHeight >> 1));
            rowY = baseY;

            for (int k = selected - 2; k <= selected + 2; k++) {
                dx = (k - selected) * ((screenWidth - 2 * (screenWidth / 22) - screenWidth / 22) / 3) - (offset * ((screenWidth - 2 * (screenWidth / 22) - screenWidth / 22) / 3) >> shift);
                if ((idx = k % (3 + iconOffset + 1)) < 0) {
                    idx += 3 + iconOffset + 1;
                }

                if (idx == selected && 5 == getSelectedId()) {
                    drawAlignedSprite(944, screenWidth >> 1, rowY, 3, 0);
                }

                drawAlignedSprite(945, (screenWidth >> 1) + dx, rowY, 3, 0);
                drawAlignedSprite(idx + 945, (screenWidth >> 1) + dx, rowY, 3, 0);
            }
        } else if (menu == 9) {
            setClipRect(screenWidth / 22 + 14, 41, screenWidth - 2 * (screenWidth / 22) - 28, screenHeight - 55);
            rowY = baseY + (imageHeight(953) >> 1);

            for (int k = selected - 2; k <= selected + 2; k++) {
                dx = (k - selected) * ((screenWidth - 2 * (screenWidth / 22) - screenWidth / 22) / 3) - (offset * ((screenWidth - 2 * (screenWidth / 22) - screenWidth / 22) / 3) >> shift);
                if ((idx = k % 5) < 0) {
                    idx += 5;
                }

                drawFrame(idx + 953, (screenWidth >> 1) + dx, rowY, 3, 0);
                if (k == selected && dx == 0) {
                    // An entry with ownedUpgrades[idx] == 0 shows the 200 price that handleAction
                    // charges. A bought entry shows labels[248] instead.
                    if (ownedUpgrades[idx] == 0) {
                        String priceText = new StringBuffer().append(200).toString();
                        textW = 11 + measureText(5, priceText) + 7;
                        drawFrame(494, screenWidth - textW >> 1, baseY + 55 + 7, 20, 0);
                        drawText(5, priceText, screenWidth + textW >> 1, baseY + 55 + 2, 24);
                    } else {
                        drawText(0, labels[248], screenWidth >> 1, baseY + 55 + 2, 17);
                    }
                }
            }
        }

        setClipRect(saveX, saveY, saveW, saveH);
    }

    /**
     * While menu 2 has keyNavActive (the key-navigation flag) set, any action confirms both list choices.
     */
    private static void handleAction(int action) {
        int group;
        if (activeMenu == 2 && keyNavActive) {
            selectCursorSlots();
        } else {
            if (activeMenu == 1) {
                if (action == 3) {
                    group = getTargetIndex(3);
                    // Capacity is 8 when ownedUpgrades[0] is 1 and either gameMode is 2 or the
                    // level state is 2064; otherwise it is 4. A full list or too few coins rejects
                    // the purchase without charge.
                    if (heldItemCount >= ((gameMode == MODE_QUEST || getCurrentState() == 2064) && ownedUpgrades[0] == 1 ? 8 : 4) || coinBalance < itemPrices[group]) {
                        return;
                    }

                    addItem(group);
                    playSound(14, 1, 1);
                    coinBalance -= itemPrices[group];
                } else if (action == 10) {
                    decrementIndex(3);
                } else if (action == 11) {
                    incrementIndex(3);
                }
            } else if (activeMenu == 3) {
                if (action == 9) {
                    group = getTargetIndex(9);
                    // Each group 9 entry can be bought once, for 200 coins.
                    if (ownedUpgrades[group] != 0 || coinBalance < 200) {
                        return;
                    }

                    ownedUpgrades[group] = 1;
                    playSound(14, 1, 1);
                    coinBalance -= 200;
                } else if (action == 10) {
                    decrementIndex(9);
                } else if (action == 11) {
                    incrementIndex(9);
                }
            }

            // This runs for every menu, so in menus 1 and 3 actions 10 and 11 also step group 4.
            if (action == 10) {
                decrementIndex(4);
            } else if (action == 11) {
                incrementIndex(4);
            } else if (action == 12) {
                decrementIndex(5);
            } else if (action == 13) {
                incrementIndex(5);
            }

        }
    }

    /**
     * Stores both list choices, which saveState writes, and re-arms handleCommand.
     */
    private static void selectCursorSlots() {
        cursorStartX = getTargetIndex(4);
        cursorStartY = getTargetIndex(5);
        menuBackPending = true;
    }

    // Starts the classic game (gameMode 1) at level cellParam of the mode picked on 2096.
    private static void startClassicLevel() {
        // The level is remembered per mode, as setupLevel reads it back from selectedLevels.
        if (difficulty < 5) {
            selectedLevels[difficulty] = cellParam;
        }
        setState(2001);
    }

    // Tears the shop down once saveState has stored the purchases.
    private static void closeShop() {
        activeMenu = 0;
        subMenuOpen = false;
        shownEntry = -1;
        closeInfoBox();
        // The shop lies over the map (its caller then lays the map's boxes out again).
        changeScreen(2101, true);
    }

    // Back to the hub (menu 0): the label of the next sub-menu is recomputed.
    private static void forgetShopSelection() {
        shownEntry = -1;
    }

    // Closes the shop description box, which is the message panel drawn by drawOverlays.
    private static void closeInfoBox() {
        messagePanel[9] = -1;
    }

    // Sets the text of the shop description box; layoutInfoBox lays it out.
    private static void setInfoText(String text) {
        currentLabel = text;
    }

    // Opens the box as a message panel of the given mode (0: text only, no element under it).
    private static void openInfoBox(int mode) {
        messagePanel[9] = mode;
        messagePanel[11] = 0;
        messagePanel[12] = 0;
    }

    // Lays the box text out inside the margins top, bottom, left, right and keeps the box and the
    // text origin for drawOverlays (and for a tap on the box, which counts as the left soft key).
    private static void layoutInfoBox(int[] margins, int anchor) {
        layoutText(1024, currentLabel, margins[2], margins[0], screenWidth - margins[2] - margins[3],
                screenHeight - margins[0] - margins[1], 0, 0, anchor, true);
    }

    // Session state that the progress record does not hold: shop, goal check, item grid, map.
    private static void resetSessionState() {
        activeMenu = 0;
        shownEntry = -1;
        goalActive = false;
        // No goal armed (armGoalCheck arms one in quest levels): a classic level raises no goal notice.
        goalKind = -1;
        bonusFlags = 0;
        choiceGridOpen = false;
        fadeReverse = false;
        wheelActive = -1;
        morphActive = false;
        progressChanged = false;
        mapRoomsShown = -1;
        gateLifting = false;
        mapGateLiftTime = 0;
    }
    private static void useChosenItem() {
        // Rows hold 3 cells, so the centre cell (row 1, col 1) is roll 4, which only closes the
        // grid. Row 2, col 0 gives roll 6.
        int taskRoll = ((choiceRow * 3) + itemChoiceCol);

        // Entries are halved unless the mode is 2 or the level state is 2064, and
        // ownedUpgrades[0] is 1. The same test picks 4 or 8 slots in addItem and removeItem,
        // so all three must change together.
        if (((gameMode != MODE_QUEST && getCurrentState() != 2064) || ownedUpgrades[0] != 1) && taskRoll != 4) {
            // small layout: two grid cells per entry
            taskRoll = taskRoll >> 1;
        }

        // The centre cell closes the grid without using an item. After halving, roll 8 also
        // becomes 4 and ends here.
        if (taskRoll == 4) {
            setItemGridOpen(false);
            return;
        }
        // The centre cell takes no entry, so rolls above 4 read one index lower. Roll 5 reads
        // itemSlots[4], and it is accepted only while heldItemCount is at least 5.
        if((taskRoll < heldItemCount) || ((taskRoll < (heldItemCount + 1)) && taskRoll > 4)) {

            int fallenGem = (taskRoll < 4) ? itemSlots[taskRoll] : itemSlots[(taskRoll -1)];
            // Types 6 to 8 are not applied now. They are stored in heldPiece and placed later by
            // placeBonusPiece, which consumes them.
            if((fallenGem >= 6) && (fallenGem <= 8)) {
                setItemGridOpen(false);
                removeItem(fallenGem);
                heldPiece = fallenGem;
                holdingPiece = true;
                for (int i = 0; i < boardCellCount(); i++) clearHighlighted(i);
            } else {

                setItemGridOpen(false);
                removeItem(fallenGem);


                attemptCount++;
                acceptedMoves++;

                isRevealPhase = false;
                bonusActive = false;

                boolean wasContentPiece = false;

                // linesThisTurn is zeroed here so that only the removal below counts toward
                // points, bonuses and progress. With zero cells it keeps its old value.
                for (int i = 0; i < boardCellCount(); i++) {
                    clearMarked(i);
                    clearHighlighted(i);
                    linesThisTurn = 0;
                }

                // Type 9 removes gems without setting clearActive, so on its own it skips scoring.
                // Types of 10 and up shuffle the board instead of removing gems.
                if (fallenGem == 9) {
                    removeGemsOfType(fallenGem);
                } else if (fallenGem < 10) {
                    if (fallenGem >= 6) wasContentPiece = true;
                    removeGemsOfType(fallenGem);
                    clearActive = true;
                } else {
                    heldCell = -1;
                    shuffleBoard(-1);
                    shuffleActive=true;
                    activeGemIndex=0;
                }

                // Scoring happens only while clearTimer is below 75. Otherwise the marks are
                // cleared again and linesThisTurn is zeroed.
                if (clearActive && clearTimer < 75){

                    triggerCellEffect(-1);
                    addPointsFor(linesThisTurn);

                    // Each removed cell is taken off the count of placed cells. drawIncomingPieces and
                    // startFloodPhase use that count.
                    placedCellCount-=linesThisTurn;

                    checkBonuses();
                    // type + 16 matches the cell encoding that placeBonusPiece writes.
                    updateProgress(linesThisTurn,wasContentPiece,fallenGem+16);

                    // On difficulty 4 the larger sweep wins: 7 or more lines starts a scan, and 5
                    // or 6 lines only sets the exit flag.
                    if (difficulty == 4) {
                        if(linesThisTurn >=7) {
                            startBonus();
                        } else if(linesThisTurn >=5) {
                            setExitDelay(true);
                        }
                    }
                } else {
                    for (int i = 0; i < boardCellCount(); i++) {
                        clearMarked(i);
                        clearHighlighted(i);
                        linesThisTurn = 0;
                    }
                }

                if(difficulty == 1) {
                    refillPending=true;
                }

                if(gameMode == MODE_QUEST)
                if(stageIndex == 5) {
                    stageTimer = 0;
                }

            }
        }

    }

    /** Places the pending bonus piece on a cell (the cursor cell if asked). */
    private static void placeBonusPiece(boolean selectCursorCell, int cellIdx) {

        // Cells are indexed row * 8 + col, so row 2, col 3 is cell 19.
        if (selectCursorCell) cellIdx = (boardCursorRow<<3)+boardCursorCol;

        int pending = heldPiece;
        // Only a previously empty cell adds to placedCellCount. Overwriting an occupied cell leaves
        // the count unchanged.
        if (getCell(cellIdx) == -1) placedCellCount++;
        // Values of 16 and up mark placed pieces. drawIncomingPieces subtracts 16 to recover the type.
        baseTiles[cellIdx] = (pending + 16);
        activateCell(cellIdx, true);
        // Resetting heldPiece to -1 means a held piece can be placed only once.
        heldPiece = -1;
        holdingPiece = false;
    }

    /** Adds one item of the given type and puts it in the first free slot. */
    private static void addItem(int type) {
        heldItemCount++;
        itemTypeCounts[type]++;
        // slots store type + 1 so that 0 means empty
        int val = (type + 1);
        // If every slot is already taken, the value is not stored, but heldItemCount and itemTypeCounts
        // still rise.
        int slots = ((gameMode != MODE_QUEST && getCurrentState() != 2064) || ownedUpgrades[0] != 1) ? 4 : 8;
        for (int i = 0; i < slots; i++) {
            if (heldItems[i] == 0) { heldItems[i] = val; return; }
        }
    }

    /** Removes one item of the given type and closes the gap in the slots. */
    private static boolean removeItem(int type) {
        // Returns false only when no item of this type is counted. It still returns true when the
        // value is missing from the first slots.
        if (itemTypeCounts[type] > 0) {
            itemTypeCounts[type]--;
            // When the last item goes, the selection is cleared.
            if (--heldItemCount <= 0) {
                selectedItem = -1;
            }
            int v = type + 1;
            int slots = ((gameMode != MODE_QUEST && getCurrentState() != 2064) || ownedUpgrades[0] != 1) ? 4 : 8;
        for (int i = 0; i < slots; i++) {
                if (heldItems[i] == v) {
                    int[] items = heldItems;
                    // The shift runs over the whole array, not just the active 4 or 8 slots, and a
                    // 0 fills the last entry.
                    int remaining = items.length - i - 1;
                    for (int j = 0; j < remaining; j++) {
                        items[i + j] = items[i + j + 1];
                    }
                    items[items.length - 1] = 0;
                    return true;
                }
            }
            return true;
        }
        return false;
    }

    /** Clears the recent reveal timestamp queue. */
    private static void clearRecentTimes() {
        fillInts(recentMoveTimes, 0);
        moveHistoryCount = 0;
    }

    /** Clears the recent reveal value queue. */
    private static void clearRecentValues() {
        fillInts(colorUseTimes, 0);
        colorsUsed = 0;
    }

    /** Applies and announces a bonus-based score reward. */
    private static void showBonusMessage(int bonusIndex) {
        // Every tier adds 500 points and resets fireCooldown. Indices other than 0 to 2 give
        // points with no message or flag bit.
        pendingPoints += 500;
        fireCooldown = 0;
        if (bonusIndex == 0) {
            showPopup(94, (screenHeight >> 1), -1);
            recordBonusTier(0);
        } else if (bonusIndex == 1) {
            showPopup(95, (screenHeight >> 1), -1);
            recordBonusTier(1);
        } else if (bonusIndex == 2) {
            showPopup(96, (screenHeight >> 1), -1);
            recordBonusTier(2);
        }
    }

    /** Sets the bonus animation state unless a bonus is already active. */
    private static void startBonusAnimation() {
        // An active bonus keeps its animation. A second bonus in the same call does not restart
        // it.
        if (!isBonusActive()) {
            panelFlashMode = 3;
            panelFlashColorIndex = 6;
            panelFlashTime = 0;
            panelFlashShift = 1;
        }
    }

    /** Checks unlock conditions and applies any new bonus tiers. */
    private static void checkBonuses() {
        lastBonusTier=-1;

        // Difficulty 2 turns off every bonus in this method.
        if (difficulty != 2) {
            // Tiers are tested from the highest down, so one turn earns at most one line tier. 45
            // lines gives only tier 2, which sets flag 4.
            if (linesThisTurn >= 40) {
                lastBonusTier = 2;
                bonusFlags |= 4;
                showBonusMessage(2);
                playSound(30, 1, 1);
            } else if (linesThisTurn >= 30) {
                lastBonusTier = 1;
                bonusFlags |= 2;
                showBonusMessage(1);
                playSound(30, 1, 1);
            } else if (linesThisTurn >= 20) {
                lastBonusTier = 0;
                bonusFlags |= 1;
                showBonusMessage(0);
                playSound(30, 1, 1);
            }
        }

        // flags 8, 16, 32
        for (int t = 3; t < 6; t++) {
            if (t == 3) {
                // every occupied cell is cleared (awarded once)
                if (difficulty != 2) {
                    boolean beating;
                    // boardClearAwarded latches after the first success, so this bonus is given once
                    // until that flag is cleared. Empty cells are skipped, so a board with no
                    // occupied cells also counts as cleared.
                    if (!boardClearAwarded) {
                        beating = true;
                        for (int i = 0; i < boardCellCount(); i++) {
                            if (getCell(i) != -1 && !isMarked(i)) {
                                beating = false;
                                break;
                            }
                        }
                        if (beating) boardClearAwarded = true;
                    } else {
                        beating = false;
                    }
                    if (beating) {
                        lastBonusTier = t;
                        bonusFlags |= (1 << t);
                        pendingPoints += 500;
                        fireCooldown = 0;
                        showPopup(97, (screenHeight >> 1), -1);
                        recordBonusTier(3);
                        startBonusAnimation();
                        playSound(31,1,1);
                    }
                }
            } else if (t == 4) {
                // 5 entries within 4 seconds (ring window)
                if (difficulty != 2) {
                    if (moveHistoryCount >= 5) {
                        int window = 5;
                        // For counts of 5 and more, (count - 5) % 5 equals count % 5, so with 7
                        // entries slot 2 is read. This is the oldest entry only if entries are
                        // written at count % 5.
                        int oldest = recentMoveTimes[((moveHistoryCount - window) % window)];
                        // With 5 entries, the bonus is given when the oldest is less than 4000
                        // time units behind gameTime. The queue is then emptied, so those entries
                        // cannot trigger it again.
                        if ((gameTime - oldest) < 4000) {
                            lastBonusTier = t;
                            bonusFlags |= (1 << t);
                            pendingPoints += 500;
                            fireCooldown = 0;
                            showPopup(98, (screenHeight >> 1), -1);
                            recordBonusTier(4);
                            startBonusAnimation();
                            clearRecentTimes();
                            playSound(31,1,1);
                        }
                    }
                }
            } else if (t == 5) {
                // all colorCount entries set, spread over less than (colorCount - 1) seconds
                if (difficulty != 2 && colorsUsed >= colorCount) {
                    int cnt = colorCount;
                    int minT = gameTime;
                    int nonNull = 0;
                    for (int i = 0; i < cnt; i++) {
                        int v = colorUseTimes[i];
                        // A value of 0 counts as an empty entry, so a time of exactly 0 is never
                        // counted. minT starts at gameTime, so an all-empty queue cannot pass.
                        if (v > 0) {
                            nonNull++;
                            if (v < minT) minT = v;
                        }
                    }
                    // With colorCount 4, all four entries must fall within 3000 of gameTime.
                    boolean spread = (nonNull == cnt) && ((gameTime - minT) < (cnt - 1) * 1000);
                    if (spread) {
                        lastBonusTier = t;
                        bonusFlags |= (1 << t);
                        pendingPoints += 500;
                        fireCooldown = 0;
                        showPopup(99, (screenHeight >> 1), -1);
                        recordBonusTier(5);
                        startBonusAnimation();
                        clearRecentValues();
                        playSound(31,1,1);
                    }
                }
            }
        }

    }

    /** Draws the pieces flying in from the board edges onto their cells. */
    private static void drawIncomingPieces() {
        if (hintPending){
            // Difficulty 3 adds a second pass over cells 0 to placedCellCount - 1.
            int areas = (difficulty == 3) ? 1+1 : 1;
            for (int pass = 0; pass < areas; pass++) {
                int fromIdx = 0;
                int toIdx   = placedCellCount;
                // the first pass covers the end of the board
                if (pass == 0) {
                    fromIdx = boardCellCount() - placedCellCount;
                    toIdx   = boardCellCount();
                }
                for (int j = fromIdx; j < toIdx; j++) {

                    int cellValue = getCell(j); if (cellValue <= -1) continue;
                    int pieceType = (cellValue >= 16) ? (cellValue - 16) : cellValue;
                    if (cellValue >= 16) {
                        // Placed pieces whose type is at or above colorCount use the type 0
                        // sprites.
                        if (pieceType>=colorCount) pieceType = 0;
                    }

                    int originCell = (isCellFlagged(j)) ? lowerFlyInOrigin : flyInOrigin;

                    // distance
                    int distance = abs((j % 8) - (originCell % 8)) +
                            abs((j / 8) - (originCell / 8));
                    // Farther cells start later. With placedCellCount 16 and distance 3, 3000 / 10 =
                    // 300 is taken off hintDelay. A negative result hides the piece.
                    int timeLeft = hintDelay - (distance * 1000 / ((placedCellCount / 8) + 8));

                    if (timeLeft >= 0) {
                        int destXCell = boardX + ((j % 8) * 28) + 14;
                        int destYCell = boardY + ((j / 8) * 27) + 13;

                        int drawSprite = -1;
                        int drawX = destXCell, drawY = destYCell;

                        // For the first 300 ms the piece flies in. From 300 to 499 it shows
                        // sparkle frames 691 to 694, and from 500 on it shows its resting sprite.
                        if (timeLeft < 300) {
                            // start point on the board edge, in 20.12 fixed point
                            int boardCenterX = boardX + 112;
                            int boardCenterY = boardY + (boardRows()*13);
                            int dx = ((destXCell - boardCenterX) << 12);
                            int dy = ((destYCell - boardCenterY) << 12);
                            // Dividing by the half size scales the offsets so the board edge is
                            // 4096 (1.0). The larger axis picks whether the piece enters from a
                            // side or from the top or bottom.
                            int adx = abs(dx / 112);
                            int ady = abs(dy / (boardRows()*13));
                            int startX, startY;

                            if (adx >= ady) {
                                startX = (j % 8 < 4)
                                    ? (boardX << 12)
                                    : ((boardX + 224) << 12);
                                startY = (destYCell << 12) + sineOffset(4096 - adx, dy);
                            } else {
                                startY = (j / 8 < boardRows() >> 1)
                                    ? (boardY << 12)
                                    : ((boardY + (boardRows() * 27)) << 12);
                                startX = (destXCell << 12) + sineOffset(4096 - ady, dx);
                            }

                            int startPixelX = (startX >> 12), startPixelY = (startY >> 12);
                            int base = 654 + (pieceType * 6);
                            drawX = interpolate(startPixelX, destXCell, timeLeft, 300);
                            drawY = interpolate(startPixelY, destYCell, timeLeft, 300);
                            // Six frames per type (654 + pieceType * 6), and textScrollStart / 50 runs 0 to 5
                            // over the 300 ms.
                            drawSprite = base + (timeLeft / 50);
                        } else if (timeLeft < 500) {
                            drawSprite = 691 + (((timeLeft - 300) / 50) % 4);
                            // drawX,drawY remain destination
                        } else {
                            if      (cellValue < 16) drawSprite = itemSpriteBase + cellValue;
                            else if (cellValue < 32) drawSprite = (cellValue==27) ? bossSpriteBase : enemySpriteBase + (cellValue - 16);
                            else if (cellValue==32 || cellValue==64) drawSprite = exitSpriteBase;
                        }

                        if (drawSprite > -1) {
                            drawFrame(drawSprite, drawX, drawY, 3, 0);
                        }
                    }
                }
            }
        }
    }

    /** Starts the sweep phase from the first occupied cell. */
    private static boolean startSweepPhase() {
        if (difficulty != 3) {
            // Outside difficulty 3, only the first row (cells 0 to 7) is searched. If that row is
            // empty, nothing starts.
            for(int i = 0; i < 8; i++) {
                if (getCell(i) != -1) {
                    sweepOrigin = i;
                    sweepPhase = true;
                    phaseTime=0;
                    return true;
                }
            }
            return false;
        }
        if (blockedCell != -1) {
            sweepOrigin = blockedCell;
            sweepPhase = true;
            phaseTime=0;
            return true;
        }
        return false;
    }

    /** Starts the flood phase and returns whether it is active. */
    private static boolean startFloodPhase() {
        floodPhase = true;
        phaseTime = 0;
        // The test reduces to (no cells left) and not (mode 2, stage 5). So flood stays on while
        // cells remain, or in mode 2 stage 5, and is off otherwise.
        if ((boardCellCount() - placedCellCount <= 0 || (gameMode == MODE_QUEST && stageIndex == 5))
                && (gameMode != MODE_QUEST || stageIndex != 5)) {
            floodPhase = false;
        }
        return floodPhase;
    }

    /** Advances the timed end-of-round phases: sweep, fall and flood. */
    private static void updateEndPhases(int dt) {

        if (sweepPhase) {
            // Sweep runs for 2000, then fall for 2000, then the score is recorded as not flooded.
            // Each call advances only one phase.
            if ((phaseTime += dt) >= 2000) {
                sweepPhase = false;
                fallPhase = true;
                phaseTime = 0;
            }
            return;
        }
        if (fallPhase) {
            if ((phaseTime += dt) >= 2000) {
                fallPhase = false;
                finishRound(false);
            }
            return;
        }

        if (floodPhase) {
            phaseTime += dt;
            if (difficulty == 3) {
                // fill outwards from the middle of the board
                for (int j = 0; j < boardCellCount()/2; j++) {
                    if (getCell(boardCellCount()/2 - 1 - j) == -1) {
                        int delay = j * 2000 / (boardCellCount()>>1);
                        int tl = phaseTime - delay;
                        if (tl > 0) {
                            // 48 is the flood marker, 16 + 32. Only empty cells are overwritten.
                            baseTiles[boardCellCount()/2 - 1 - j] = 16+16+16;
                        }
                    }
                    if (getCell(boardCellCount()/2 + j) == -1) {
                        int delay = j * 2000 / (boardCellCount()>>1);
                        int tl = phaseTime - delay;
                        if (tl > 0) {
                            baseTiles[boardCellCount()/2 + j] = 16+16+16;
                        }
                    }
                }
            } else {
                // Cells fill in index order, spread over 2000. With 64 cells, cell 32 fills after
                // 1000.
                for (int i = 0; i < boardCellCount(); i++) {
                    if (getCell(i) == -1) {
                        int delay = i * 2000 / boardCellCount();
                        int tl = phaseTime - delay;
                        if (tl > 0) {
                            baseTiles[i] = 16+16+16;
                        }
                    }
                }
            }
            // floodPhase stays set for drawing, so the round is finished only on the update that
            // reaches 2000.
            if (phaseTime >= 2000 && phaseTime - dt < 2000) {
                finishRound(true);
            }
        }
    }

    /** Draws the board during the sweep and fall phases. */
    private static void drawPhaseCells() {
        if (sweepPhase) {
            for (int i = 0; i < boardCellCount(); i++) {
                int f = getCell(i); if (f <= -1) continue;
                // distance
                int d = abs(i % 8 - sweepOrigin % 8)
                        + abs(i / 8 - sweepOrigin / 8);
                // The sweep spreads at 1800 per 8 + rows/8 cells of distance. After a cell is
                // reached, it sparkles for 200 and then shows the exit sprite.
                int t = phaseTime - (d * 1800 / ((boardCellCount() / 8) + 8));
                int x = boardX + ((i % 8) * 28) + 14;
                int y = boardY + ((i / 8) * 27) + 13;
                int drawSprite = -1;
                if (t >= 0) {
                    if (t < 200) drawSprite = 691 + ((t / 50) % 4);
                    else        drawSprite = exitSpriteBase;
                } else {
                    if      (f < 16) drawSprite = itemSpriteBase + f;
                    else if (f < 32) drawSprite = (f==27) ? bossSpriteBase : enemySpriteBase + (f - 16);
                    else if (f==32 || f==64) drawSprite = exitSpriteBase;
                }
                if (drawSprite > -1) drawFrame(drawSprite, x, y, 3, 0);
            }
            return;
        }

        if (fallPhase) {
            for (int i = 0; i < boardCellCount(); i++) {
                int f = getCell(i); if (f <= -1) continue;
                int x = boardX + ((i % 8) * 28) + 14;
                int y = boardY + ((i / 8) * 27) + 13;
                // The fall starts at cell count - 4, and each step of distance adds a 75 delay.
                int from = boardCellCount() - 4;
                int tl = phaseTime - ((abs(i / 8 - from / 8) +
                        abs(i % 8  - from % 8)) * 75);
                if (tl<0) tl = 0;
                // The progress (4t²/1000 - t)/3 is 0 at t = 250 and 1000 at t = 1000. Below 250 it
                // is negative, for example -21 at t = 125. tl * 4 * tl stays within int while tl
                // is under about 23000.
                int offy = y + interpolate(0, screenHeight, (tl * 4 * tl / 1000 - tl) / 3, 1000);
                drawFrame(exitSpriteBase, x, offy, 3, 0);
            }
            return;
        }
    }

    // ----- sprite bases -----

    /** Sets the sprite base indices used for board pieces. */
    private static void initSpriteFrames() {
        itemSpriteBase       = 620;
        coinSpriteBase          = 626;
        enemySpriteBase          = 465;
        litSpecialSpriteBase= 635;
        exitSpriteBase        = 632;
        ghostDir       = 763;
        bossSpriteBase         = 634;
        ghostSpriteBase    = 646;
    }

    /** Restores all mutable gameplay state to a clean baseline. */
    private static void resetGameState() {
        morphJustStarted = false;

        cameraX = 0;
        cameraY = 0;
        // After a reset, the previous camera position matches the current one.
        prevCameraX = cameraX;
        prevCameraY = cameraY;
        dragLastX = (screenWidth >> 1) ;
        dragLastY = (screenHeight >> 1) ;

        startGamePending = false;
        markerSlideX = 0;
        markerSlideY = 0;
        bobPhase = 0;
        bobDirectionUp = false;

        cameraOffsetX = 0;
        cameraOffsetY = 0;
        walkerOffsetX = 0;
        walkerOffsetY = 0;
        focusX = 0;
        focusY = 0;
        turningCorner = false;

        moveStartCell = 0;

        currentMenuIndex      = 0;
        prevMenuIndex       = 0;

        isHelpOpen = false;

        iceOn = false;
        isFast = true;
        mapExitPending = false;
        isRetrying = false;
        ashOn = false;
        effectSlotA = -1;
        chestSparkleNode = -1;
        lastSelection = -1;
        hintShown = false;

        hintShownTimer = 0;
        figureClock = 0;
        blockRow = 0;
        accumulatedTime = 0;
        effectTimeLeftB = 200;
        effectTimeLeftA = 2000;
        effectAccumB = 0;
        effectAccumA = 0;
        scrollStep = 0;
        scrollDir = 1;

        frameAccumulator = 0;

        ashFall = false;
        pickupsSpawning = false;
        pickupsSpawned = 0;
        pickupTime = 0;
        chestCell = 0;

        cameraMoved = false;
        mapPaintDue = true;
    }

    /** Resets per-level state and sets up the camera for the given level. */
    private static void onLevelChange(int level) {

        frameAccumulator = 0;
        // Both anchors are reset on every level change, including a retry.
        levelAnchorX = -16;
        levelAnchorY = -19;
        ashOn = false;
        cameraMoved = false;

        levelDelay = 1500;

        // --- Retry early-exit ---
        if (level == 2101 && isRetrying) {
            isRetrying = false;
            effectTimeLeftB = 200;
            effectTimeLeftA = 2000;
            return;
        }

        // --- Common reset block ---
        cameraX = 0;
        cameraY = 0;

        startGamePending = false;
        markerSlideX = 0;
        markerSlideY = 0;
        bobPhase = 0;
        bobDirectionUp = false;

        // --- Mode-based camera setup ---
        if (level == 2096 || level == 2101) {
            // Inside this branch fast is always true, so both levels centre the camera. Level 2096
            // then clamps centred, and 2101 uses the plain clamp. Other levels keep the camera at
            // the origin and leave isFast unchanged.
            boolean fast = (level == 2096 || level == 2101);
            isFast = fast;
            if (isFast) {
                centerOnSelection(level, true);
                if (level == 2096) {
                    clampCameraCentered();
                    return;
                }
                clampCamera();
            }
        }
    }

    // Opens (true) or closes (false) the item-choice grid; either way its pulse starts over.
    private static void setItemGridOpen(boolean open) {
        choiceGridOpen = open;
        fadeReverse = open;
        wheelAngle = 0;
        if (!open) {
            wheelActive = -1;
            // the board's tap boxes again
            setHitBoxScreen(getCurrentState());
            return;
        }
        // The grid lists the held items in slot order; the slots keep type + 1.
        for (int i = 0; i < 8; i++) {
            itemSlots[i] = heldItems[i] - 1;
        }
        choiceRows = 3;
        itemChoiceCol = 1;
        choiceRow = 1;
        // zoom in over 250, then the wobble of drawWheel
        wheelActive = 0;
        wheelMode = 1;
        wheelRange = 250;
        // the tap boxes of the grid's cells
        setHitBoxScreen(getCurrentState());
    }

    // Records in earnedBonusBits (saved) that bonus tier 0..5 has been earned.
    private static void recordBonusTier(int tier) {
        earnedBonusBits |= 1 << tier;
    }

    // amount * sin(angle), angle in 4096ths of a quarter turn, read from the 512-step sine table.
    private static int sineOffset(int angle, int amount) {
        return (int) ((long) amount * sineTable[(angle >> 5) & 511] >> 12);
    }

    // Runs while the item grid is requested: opens it on the first call, then drives its pulse.
    private static void updateItemGrid(int delta) {
        if (!choiceGridOpen) {
            setItemGridOpen(true);
        }
        wheelAngle += delta;
        if (wheelMode > 0 && wheelAngle >= wheelRange) {
            wheelMode = 0;
            wheelAngle = 0;
        }
    }
    private static void updateFrame(int delta, int screenId) {
        if (screenId == 2101) {
            if (morphActive) {
                if (!morphJustStarted) {
                    morphTick += delta;
                    // One burst per 100 time units while morphBurst is positive. Since morphBurst is
                    // set to 500, each fade cycle gives five bursts.
                    while (morphTick >= 100) {
                        if (morphBurst > 0) {
                            for (int i = 0; i < 2891; i++) {
                                if (cellStates[i] > 0 && cellStates[i] != 64) {
                                    int pos = indexToScreenPos(i);
                                    // pos packs x in its high 16 bits and signed y in its low 16
                                    // bits; both are then converted to fixed point.
                                    int x = pos >> 16 << 12;
                                    int y = (short) pos << 12;
                                    // The x jitter is -28 to +27 pixels and the y jitter is -13 to
                                    // +14. The fifth value runs from -14 to -27.5 in 0.5 steps.
                                    createEntity(20, 450, x - (28 << 12) + (nextPositiveRandom() % 56 << 12),
                                            y + (14 << 12) - (nextPositiveRandom() % 28 << 12),
                                            -2048 * 28 - 2048 * (nextPositiveRandom() % 28), 75, 0);
                                }
                            }
                        }
                        morphTick -= 100;
                        morphBurst -= 100;
                    }
                    morphTimer += delta;
                    if (morphTimer >= 500) {
                        morphBurst = 500;
                        morphTimer -= 500;
                        // All active cells are set to 64 before any overlay runs, so
                        // sparkleTile sees the final state of every cell.
                        for (int i = 0; i < 2891; i++) {
                            if (cellStates[i] > 0 && cellStates[i] != 64) {
                                cellStates[i] = 64;
                            }
                        }
                        for (int i = 0; i < 2891; i++) {
                            if (cellStates[i] == 64) {
                                sparkleTile(i);
                            }
                        }
                    }
                    boolean z = false;
                    // The morph stops, and finishRoomMorph fires, only once no positive state
                    // other than 64 remains.
                    for (int i = 0; i < 2891; i++) {
                        if (cellStates[i] > 0 && cellStates[i] != 64) {
                            z = true;
                            break;
                        }
                    }
                    morphActive = z;
                    if (!z) {
                        finishRoomMorph();
                    }
                } else {
                    // morphJustStarted skips the morph for exactly one call.
                    morphJustStarted = false;
                }
            }
            accumulatedTime += delta;
            gameTime += delta;
            tickMapFigures(delta);
            // the coin banner (drawBonusBanner) shows for 1500 after a coin flight starts, counting up to the balance
            bonusBannerTimer = min(1500, bonusBannerTimer + delta);
            displayedCoins = stepToward(displayedCoins, coinBalance, 1024, 1);
            // Runs only while bit 22 is unset; room1Switch stays 1 once handleInput sets it.
            if (room1Switch == 1 && isNoticeUnseen(22)) {
                markNoticeSeen(22);
                showMessage(labels[138]);
                playSound(4, 1, 1);
                progressChanged = true;
            }
            if (room3SwitchUsed == 1 && isNoticeUnseen(23)) {
                markNoticeSeen(23);
                showMessage(labels[139]);
                playSound(4, 1, 1);
                progressChanged = true;
            }
            if (effectSlotA > -1) {
                effectAccumA += delta;
                // Spawns every 25 units until effectTimeLeftA is used up.
                while (effectAccumA >= 25) {
                    if (effectTimeLeftA > 0) {
                        sparkleNode(effectSlotA);
                    } else {
                        effectSlotA = -1;
                    }
                    effectAccumA -= 25;
                    effectTimeLeftA -= 25;
                }
            }
            effectAccumB += delta;
            // effectTimeLeftB 200 gives 40 spawn ticks of 5 units each.
            while (effectAccumB >= 5) {
                if (effectTimeLeftB > 0) {
                    sparkleNode(chestSparkleNode);
                } else {
                    chestSparkleNode = -1;
                }
                effectAccumB -= 5;
                effectTimeLeftB -= 5;
            }
            if (pickupsSpawning) {
                int cellX;
                int cellY;
                int remaining;
                int i = roomOf(chestCell);
                // One pickup every 150 time units. The total is 5, or 10, 15 or 20 for rows 2, 5
                // and 6.
                if (pickupTime > pickupsSpawned * 150) {
                    cellX = spriteData[chestCell * 11];
                    cellY = spriteData[chestCell * 11 + 1];
                    // Camera position is converted from fixed point to pixels and added to the
                    // cell's coordinates.
                    spawnBonusFlyer((cameraX >> 12) + cellX, (cameraY >> 12) + cellY, true);
                    pickupsSpawned++;
                }
                remaining = 5;
                if (i == 2) {
                    remaining = 10;
                } else if (i == 5) {
                    remaining = 15;
                } else if (i == 6) {
                    remaining = 20;
                }
                if (pickupsSpawned >= remaining) {
                    pickupsSpawning = false;
                    pickupTime = 0;
                } else {
                    pickupTime += delta;
                }
            }
            if (hintShown) {
                hintShownTimer += delta;
                // The hint clears after 2000 time units.
                if (hintShownTimer >= 2000) {
                    hintShown = false;
                    hintShownTimer = 0;
                    lastSelection = -1;
                }
            }
        }
        frameAccumulator += delta;
        // Fixed steps of 15 time units. The remainder carries to the next call, and a remainder of
        // exactly 15 waits.
        while (frameAccumulator > 15) {
            if (screenId == 2101) {
                int cellIndex = firstNodeOfRoom(currentRoom) + currentNode;
                if (ashFall && walkerOffsetX == 0 && walkerOffsetY == 0 && !turningCorner) {
                    ashFall = false;
                    int j = spriteData[cellIndex * 11];
                    int k = spriteData[cellIndex * 11 + 1];
                    focusX = j;
                    focusY = k;
                }
                // A cornered move runs in two legs. The first leg targets the link's waypoint;
                // when it arrives, the offset is reset to run from that waypoint to the cell.
                // moveStartCell holds the cell the move started from.
                if (walkerOffsetX == 0 && walkerOffsetY == 0 && turningCorner) {
                    turningCorner = false;
                    int cellX = spriteData[cellIndex * 11];
                    int cellY = spriteData[cellIndex * 11 + 1];
                    focusX = cellX;
                    focusY = cellY;
                    int fromX = cellX;
                    int fromY = cellY;
                    // pathCorners holds 98 records of four ints: lower cell, higher cell, waypoint
                    // x, waypoint y. The pair is stored lower-first, so the comparison order flips
                    // when moving toward a lower cell.
                    for (int link = 0; link < 392; link += 4) {
                        if (cellIndex > moveStartCell) {
                            if (pathCorners[link] == moveStartCell && pathCorners[link + 1] == cellIndex) {
                                fromX = pathCorners[link + 2];
                                fromY = pathCorners[link + 3];
                                break;
                            }
                        } else if (pathCorners[link + 1] == moveStartCell && pathCorners[link] == cellIndex) {
                            fromX = pathCorners[link + 2];
                            fromY = pathCorners[link + 3];
                            break;
                        }
                    }
                    walkerOffsetX = cellX - fromX << 12;
                    walkerOffsetY = cellY - fromY << 12;
                    int centerX = (screenWidth >> 1) - ((cellX * 512) >> 9);
                    int centerY = (screenHeight >> 1) - ((cellY * 512) >> 9);
                    prevCameraX = cameraX;
                    prevCameraY = cameraY;
                    // The offset is the old camera minus the new centred position, so cameraX
                    // below comes out equal to prevCameraX. The view does not jump; it eases from
                    // there as the offset is pulled to zero.
                    cameraOffsetX = prevCameraX - (centerX << 12);
                    cameraOffsetY = prevCameraY - (centerY << 12);
                    cameraX = ((screenWidth >> 1) - ((cellX * 512) >> 9) << 12) + cameraOffsetX;
                    cameraY = ((screenHeight >> 1) - ((cellY * 512) >> 9) << 12) + cameraOffsetY;
                }
            }
            if (cameraOffsetX != 0 || cameraOffsetY != 0) {
                int targetX;
                int targetY;
                int baseY;
                if (screenId == 2101) {
                    int cell = firstNodeOfRoom(currentRoom) + currentNode;
                    targetX = spriteData[cell * 11];
                    targetY = spriteData[cell * 11 + 1];
                    // Re-targets the waypoint while the first leg of a corner is still in
                    // progress.
                    if (turningCorner) {
                        for (int link = 0; link < 392; link += 4) {
                            if (cell > moveStartCell) {
                                if (pathCorners[link] == moveStartCell && pathCorners[link + 1] == cell) {
                                    targetX = pathCorners[link + 2];
                                    targetY = pathCorners[link + 3];
                                    turningCorner = true;
                                    break;
                                }
                            } else if (pathCorners[link + 1] == moveStartCell && pathCorners[link] == cell) {
                                targetX = pathCorners[link + 2];
                                targetY = pathCorners[link + 3];
                                turningCorner = true;
                                break;
                            }
                        }
                    }
                    baseY = screenHeight >> 1;
                } else {
                    targetX = variantPlaces[currentMenuIndex << 1];
                    targetY = variantPlaces[(currentMenuIndex << 1) + 1];
                    // Menu targets sit screenHeight / 16 above the centre.
                    baseY = (screenHeight >> 1) - (screenHeight >> 4);
                }
                cameraX = ((screenWidth >> 1) - ((targetX * 512) >> 9) << 12) + cameraOffsetX;
                cameraY = (baseY - ((targetY * 512) >> 9) << 12) + cameraOffsetY;
            }
            int shiftY;
            int shiftX;
            // For one step, isFast passes 4096 horizontally and 128 vertically; otherwise both
            // are 512.
            if (isFast) {
                shiftY = 5;
                shiftX = 0;
            } else {
                shiftY = 3;
                shiftX = 3;
            }
            if (mapExitPending) {
                // Ease the vertical offset toward three quarters of the screen height
                int target = 3 * screenHeight << 12 >> 2;
                int diff = target - cameraOffsetY;
                int sign = diff < 0 ? -1 : 1;
                int distance = sign * diff;
                // The step grows as the distance shrinks and is never below one pixel (4096). With
                // screenHeight 320, target is 240 << 12; from 0 the first step is 4096. Once the
                // step covers the remaining distance, the value snaps to the target.
                int stepSize = (target - distance) / 34 + 4096;
                cameraOffsetY = stepSize >= distance ? target : cameraOffsetY + sign * stepSize;
            } else {
                if (screenId == 2101 && !isFast) {
                    cameraOffsetX = stepToward(cameraOffsetX, 0, 16, 4096);
                    cameraOffsetY = stepToward(cameraOffsetY, 0, 16, 4096);
                } else {
                    cameraOffsetX = stepToward(cameraOffsetX, 0, 4096 >> shiftX, 4096);
                    cameraOffsetY = stepToward(cameraOffsetY, 0, 4096 >> shiftY, 4096);
                }
                walkerOffsetX = stepToward(walkerOffsetX, 0, 64, 4096);
                walkerOffsetY = stepToward(walkerOffsetY, 0, 64, 4096);
            }
            if (screenId == 2096) {
                // The dialog pulse between 0 and 28 pixels runs only after the menu slide offsets
                // reach zero.
                if (markerSlideY == 0 && markerSlideX == 0) {
                    if (bobPhase <= 0) {
                        bobDirectionUp = true;
                    } else if (bobPhase >= 28 << 12) {
                        bobDirectionUp = false;
                    }
                    if (bobDirectionUp) {
                        bobPhase = stepToward(bobPhase, 28 << 12, 16, 2896);
                    } else {
                        bobPhase = stepToward(bobPhase, 0, 16, 2896);
                    }
                }
                markerSlideY = stepToward(markerSlideY, 0, 128, 4096);
                markerSlideX = stepToward(markerSlideX, 0, 128, 4096);
            }
            if (isFast) {
                isFast = false;
            }
            boolean flag = false;
            // After quitToMainMenu the loop breaks without subtracting 15, so the pending time is
            // kept.
            if (mapExitPending) {
                mapExitPending = false;
                quitToMainMenu();
                flag = true;
            } else {
                // startGame runs inside a step, and only once per startGamePending request.
                if (startGamePending) {
                    startGame();
                    startGamePending = false;
                }
                if (screenId == 2096) {
                    clampCameraCentered();
                } else {
                    clampCamera();
                }
            }
            if (flag) {
                break;
            }
            frameAccumulator -= 15;
        }
        if (screenId == 2101 || screenId == 2096) {
            // buildHitBoxes runs on every second call only.
            if (mapPaintDue) {
                buildHitBoxes(screenId);
                mapPaintDue = false;
            } else {
                mapPaintDue = true;
            }
        }
    }

    private static void handleInput(int screenId, int dx, int dy) {
        if (inputLocked) {
            return;
        }
        if (screenId == 2101) {
            if (walkerOffsetX == 0 && walkerOffsetY == 0 && !turningCorner) {
                int targetCell = firstNodeOfRoom(currentRoom) + currentNode;
                int fromCell = targetCell;
                // spriteData holds 11 ints per cell: [0] x, [1] y, [2] kind, [7] to [10] the up,
                // down, left and right links.
                int leftLink = spriteData[targetCell * 11 + 9];
                int rightLink = spriteData[targetCell * 11 + 10];
                int upLink = spriteData[targetCell * 11 + 7];
                int downLink = spriteData[targetCell * 11 + 8];
                int direction = -1;
                // Horizontal input wins over vertical, and only one direction is taken.
                if (dx < 0) {
                    direction = leftLink;
                } else if (dx > 0) {
                    direction = rightLink;
                } else if (dy < 0) {
                    direction = upLink;
                } else if (dy > 0) {
                    direction = downLink;
                }
                // && binds tighter than ||. Link values: 0 or more is a cell in this room's row,
                // -2 is the previous room, -3 is the next room, -1 is no link.
                if (direction >= 0 && isNodeOpen(firstNodeOfRoom(currentRoom) + direction)
                        || direction == -2 && isGateOpen(currentRoom - 1)
                        || direction == -3 && isGateOpen(currentRoom)) {
                    if (direction == -3) {
                        // The first cell of the next room follows this cell in the global index,
                        // and the last cell of the previous room precedes it.
                        targetCell++;
                    } else if (direction == -2) {
                        targetCell--;
                    } else {
                        targetCell = firstNodeOfRoom(currentRoom) + direction;
                    }
                    int kind = spriteData[targetCell * 11 + 2];
                    if ((kind != 8) && (kind != 12)) {
                        // Kinds 15 to 19 block the move until that row is occupied; the prompt
                        // receives 1 to 5.
                        if ((kind >= 15) && (kind <= 19) && !isGateOpen(roomOf(targetCell))) {
                            lastCol = direction;
                            offsetLeft = spriteData[targetCell * 11];
                            offsetTop = spriteData[targetCell * 11 + 1];
                            showLockedPrompt(kind - 14);
                        } else {
                            int fromKind;
                            // Moving directly between two cells whose kinds are both 10 or 11 does
                            // nothing.
                            if (kind != 10 && kind != 11
                                    || (fromKind = spriteData[fromCell * 11 + 2]) != 10 && fromKind != 11) {
                                int current = firstNodeOfRoom(currentRoom) + currentNode;
                                int currentX = spriteData[current * 11];
                                int currentY = spriteData[current * 11 + 1];
                                if (direction == -2) {
                                    // The cursor becomes the index, within the previous room's
                                    // row, of the cell just before the current one.
                                    changeRoom(-1, current - firstNodeOfRoom(currentRoom - 1) - 1);
                                } else if (direction == -3) {
                                    changeRoom(1, 0);
                                } else {
                                    currentNode = direction;
                                }
                                prevCameraX = cameraX;
                                prevCameraY = cameraY;
                                int targetX = spriteData[targetCell * 11];
                                int targetY = spriteData[targetCell * 11 + 1];
                                for (int link = 0; link < 392; link += 4) {
                                    if (targetCell > current) {
                                        if (pathCorners[link] == current && pathCorners[link + 1] == targetCell) {
                                            targetX = pathCorners[link + 2];
                                            targetY = pathCorners[link + 3];
                                            turningCorner = true;
                                            break;
                                        }
                                    } else if (pathCorners[link + 1] == current && pathCorners[link] == targetCell) {
                                        targetX = pathCorners[link + 2];
                                        targetY = pathCorners[link + 3];
                                        turningCorner = true;
                                        break;
                                    }
                                }
                                // The step loop uses this later to find the same link for the
                                // second leg of a corner.
                                moveStartCell = current;
                                focusX = targetX;
                                focusY = targetY;
                                walkerOffsetX = (targetX - currentX) << 12;
                                walkerOffsetY = (targetY - currentY) << 12;
                                int centerX = (screenWidth >> 1) - ((targetX * 512) >> 9);
                                int centerY = (screenHeight >> 1) - ((targetY * 512) >> 9);
                                cameraOffsetX = prevCameraX - (centerX << 12);
                                cameraOffsetY = prevCameraY - (centerY << 12);
                                cameraX = ((screenWidth >> 1) - ((targetX * 512) >> 9) << 12) + cameraOffsetX;
                                cameraY = ((screenHeight >> 1) - ((targetY * 512) >> 9) << 12) + cameraOffsetY;
                                return;
                            }
                        }
                    } else {
                        // Rooms 1 and 3 act as switches. The sound plays only on the first press,
                        // and the step loop reacts to the switch value.
                        if (currentRoom == 1) {
                            if (room1Switch != 1) {
                                playSound(8, 1, 1);
                            }
                            room1Switch = 1;
                            return;
                        }
                        if (currentRoom == 3) {
                            if (room3SwitchUsed != 1) {
                                playSound(8, 1, 1);
                            }
                            room3SwitchUsed = 1;
                            return;
                        }
                        if ((currentRoom == 5) && (kind == 8)) {
                            if (roomChestsOpened[currentRoom - 1] < 1) {
                                chestCell = targetCell;
                                pickupsSpawning = true;
                                pickupsSpawned = 0;
                                roomChestsOpened[currentRoom - 1]++;
                                if (roomChestsOpened[currentRoom - 1] >= 1) {
                                    chestSparkleNode = targetCell;
                                    effectTimeLeftB = 200;
                                    playSound(8, 1, 1);
                                    return;
                                }
                            }
                            return;
                        }
                        // A chest opens at most once per room, and not while pickups are still
                        // spawning.
                        if (!pickupsSpawning && (roomChestsOpened[currentRoom] < 1)) {
                            chestCell = targetCell;
                            pickupsSpawning = true;
                            pickupsSpawned = 0;
                            roomChestsOpened[currentRoom]++;
                            if (roomChestsOpened[currentRoom] >= 1) {
                                chestSparkleNode = targetCell;
                                effectTimeLeftB = 200;
                                playSound(8, 1, 1);
                            }
                        }
                    }
                } else if ((direction == -2) && isGateOpen(currentRoom - 1)) {
                    currentRoom--;
                }
            }
            return;
        }
        if (dx != 0) {
            prevMenuIndex = currentMenuIndex;
            currentMenuIndex += dx;
            // Seven menu entries, wrapping between 0 and 6.
            if (currentMenuIndex >= 7) {
                currentMenuIndex = 0;
            }
            if (currentMenuIndex < 0) {
                currentMenuIndex = 6;
            }
            centerOnSelection(screenId, false);
            int frameIndex = getCarouselIndex(0);
            // Frame indices are stored only for entries 0 to 4.
            if (difficulty < 5) {
                selectedLevels[difficulty] = frameIndex;
            }
            difficulty = currentMenuIndex;
            setupLevel(false, true, false);
        }
        if (dy > 0) {
            incrementIndex(0);
        }
        if (dy < 0) {
            decrementIndex(0);
        }
    }

    private static boolean changeRoom(int roomStep, int cell) {
        currentRoom += roomStep;
        if (currentRoom >= 7) {
            currentRoom = 0;
        }
        currentNode = cell;
        // Any non-zero value makes the step loop recompute the camera; handleInput overwrites it
        // straight after.
        cameraOffsetX = 1;
        refreshMapBoxes();
        return false;
    }

    private static void centerOnSelection(int screenId, boolean immediate) {
        prevCameraX = cameraX;
        prevCameraY = cameraY;
        int targetX;
        int targetY;
        int baseY;
        if (screenId == 2101) {
            int cell = firstNodeOfRoom(currentRoom) + currentNode;
            targetX = spriteData[cell * 11];
            targetY = spriteData[cell * 11 + 1];
            focusX = targetX;
            focusY = targetY;
            baseY = screenHeight >> 1;
        } else {
            targetX = variantPlaces[currentMenuIndex << 1];
            targetY = variantPlaces[(currentMenuIndex << 1) + 1];
            baseY = (screenHeight >> 1) - (screenHeight >> 4);
        }
        int centerX = (screenWidth >> 1) - ((targetX * 512) >> 9);
        int centerY = baseY - ((targetY * 512) >> 9);
        // When immediate, all offsets are zero, so the camera jumps to the target. Otherwise the
        // menu offsets hold the distance between the two menu points in fixed point.
        if (!immediate) {
            cameraOffsetX = prevCameraX - (centerX << 12);
            cameraOffsetY = prevCameraY - (centerY << 12);
            if (screenId == 2101) {
                walkerOffsetX = cameraOffsetX;
                walkerOffsetY = cameraOffsetY;
            } else {
                int prevX = variantPlaces[prevMenuIndex << 1];
                int prevY = variantPlaces[(prevMenuIndex << 1) + 1];
                markerSlideX = (targetX - prevX) << 12;
                markerSlideY = (targetY - prevY) << 12;
            }
        } else {
            cameraOffsetX = 0;
            cameraOffsetY = 0;
            if (screenId == 2101) {
                walkerOffsetX = 0;
                walkerOffsetY = 0;
            } else {
                markerSlideX = 0;
                markerSlideY = 0;
            }
        }
        cameraX = ((screenWidth >> 1) - ((targetX * 512) >> 9) << 12) + cameraOffsetX;
        cameraY = (baseY - ((targetY * 512) >> 9) << 12) + cameraOffsetY;
    }

    private static void moveCamera(int screenId, boolean dragging, int sx, int sy) {
        if (dragging) {
            cameraMoved = true;
            // The drag delta is in pixels and is added to the camera in fixed point.
            int deltaX = sx - dragLastX;
            int deltaY = sy - dragLastY;
            dragLastX = sx;
            dragLastY = sy;
            cameraX += deltaX << 12;
            cameraY += deltaY << 12;
            if (screenId != 2096) {
                clampCamera();
                return;
            }
            clampCameraCentered();
        } else {
            // The press point is recorded so the first drag delta starts from it.
            dragLastX = sx;
            dragLastY = sy;
        }
    }

    private static void clampCamera() {
        // The map is 1024 by 1024 pixels. With screenWidth 240, cameraX stays between -784 << 12
        // and 0.
        if (cameraX > 0) {
            cameraX = 0;
        } else if (cameraX < -1024 + screenWidth << 12) {
            cameraX = -1024 + screenWidth << 12;
        }
        if (cameraY > 0) {
            cameraY = 0;
        } else if (cameraY < -1024 + screenHeight << 12) {
            cameraY = -1024 + screenHeight << 12;
        }
    }

    // Centered variant
    private static void clampCameraCentered() {
        // [0] and [12] are the x of menu points 0 and 6; [3] and [13] are the y of points 1 and 6.
        int k = variantPlaces[0];
        int l = variantPlaces[12];
        int topY = variantPlaces[3];
        int bottomY = variantPlaces[13];
        if (cameraX > -k + (screenWidth >> 2) << 12) {
            cameraX = -k + (screenWidth >> 2) << 12;
        } else if (cameraX < -l + (screenWidth >> 1) + (screenWidth >> 2) << 12) {
            cameraX = -l + (screenWidth >> 1) + (screenWidth >> 2) << 12;
        }
        if (cameraX >= -k + (screenWidth >> 2) << 12 && cameraX <= -l + (screenWidth >> 1) + (screenWidth >> 2) << 12) {
            // Horizontally this always ends with cameraX at ((screenWidth - k - l) >> 1) << 12,
            // the midpoint of the two bounds above. Whichever order the bounds are in, the clamps
            // leave cameraX between them. For example, screenWidth 240, k 20 and l 300 give -40 <<
            // 12, which puts x 160 at screen x 120.
            cameraX = -k - l + screenWidth >> 1 << 12;
        }
        if (cameraY > -topY + (screenHeight >> 1) - (screenHeight >> 4) << 12) {
            cameraY = -topY + (screenHeight >> 1) - (screenHeight >> 4) << 12;
        } else if (cameraY < -bottomY + (screenHeight >> 1) << 12) {
            cameraY = -bottomY + (screenHeight >> 1) << 12;
        }
    }

    // Map tiles: 2891 = 59 columns x 49 rows over the 1024 x 1024 map, 413 tiles (7 rows) per room.

    // True when node i is the last of its room, i.e. one of its links is -3 (next room).
    private static boolean isRoomEnd(int node) {
        for (int k = 7; k <= 10; k++) {
            if (spriteData[node * 11 + k] == -3) {
                return true;
            }
        }
        return false;
    }

    // Room (0..6) of a map node: rooms are runs of nodes, each closed by its -3 link.
    private static int roomOf(int node) {
        int room = 0;
        for (int i = 0; i < node; i++) {
            if (isRoomEnd(i)) {
                room++;
            }
        }
        return room;
    }

    private static int firstNodeOfRoom(int room) {
        int r = 0;
        for (int i = 0; i < 89; i++) {
            if (r == room) {
                return i;
            }
            if (isRoomEnd(i)) {
                r++;
            }
        }
        return 89;
    }

    private static int indexInRoom(int node) {
        return node - firstNodeOfRoom(roomOf(node));
    }

    // furthestRoom is the furthest room opened; the gate of room r is open once r + 1 is.
    private static boolean isGateOpen(int room) {
        return room >= 0 && room < furthestRoom;
    }

    private static boolean isRoomOpen(int room) {
        return room >= 0 && room <= furthestRoom;
    }

    // A tapped node may be walked to when one of its links (fields 4/5) is the walker's node.
    private static boolean isWalkerAt(int room, int link) {
        return room == currentRoom && link == currentNode;
    }

    // A node may be entered once its room is reached and the room's open count covers it.
    private static boolean isNodeOpen(int cell) {
        return cell >= 0 && cell < 89 && isRoomOpen(roomOf(cell)) && indexInRoom(cell) < roomOpenNodes[roomOf(cell)];
    }

    private static int indexToScreenPos(int cell) {
        int x = (cameraX >> 12) + (cell % 59) * 1024 / 59 + 8;
        int y = (cameraY >> 12) + (cell / 59) * 1024 / 49 + 10;
        return (x << 16) + (y & 0xffff);
    }

    // A settled tile gives one last sparkle.
    private static void sparkleTile(int cell) {
        int pos = indexToScreenPos(cell);
        createEntity(20, 450, pos >> 16 << 12, (short) pos << 12, -2048 * 28, 75, 0);
    }

    // The morph of a newly opened room is over: keep the progress and refresh the map.
    private static void finishRoomMorph() {
        saveState();
        progressChanged = false;
        refreshMapBoxes();
    }

    // Rebuilds the node boxes (and with them the caption) for the room the walker is in.
    private static void refreshMapBoxes() {
        buildHitBoxes(2101);
    }

    // Sparkles at a map node; -1 (no node, as the resets leave it) gives none.
    private static void sparkleNode(int cell) {
        if (cell < 0) {
            return;
        }
        int x = (cameraX >> 12) + spriteData[cell * 11];
        int y = (cameraY >> 12) + spriteData[cell * 11 + 1];
        createEntity(20, 450, x - 14 + nextPositiveRandom() % 28 << 12, y - 14 + nextPositiveRandom() % 28 << 12,
                -2048 * 14 - 2048 * (nextPositiveRandom() % 14), 75, 0);
    }

    // A message on the map: the next key closes it.
    private static void showMessage(String text) {
        showText(text);
        setIcon(2);
        setTimer(4);
        hintVisible = true;
    }

    // Gate 1..5 (cell kind 15..19) is shut: "Locked" and the name of the room that lies behind it.
    private static void showLockedPrompt(int gate) {
        playSound(3, 1, 1);
        showMessage(labels[52] + '\n' + labels[47 + roomTheme(gate)]);
    }

    // Clocks of the map figures (read by drawAnimatedSprite): bob, sway and the lift of a gate figure.
    private static void tickMapFigures(int delta) {
        figureClock += delta;
        figureBob += figureBobDir * (delta << 5);
        if (figureBob >= 16384) {
            figureBob = 16384;
            figureBobDir = -1;
        } else if (figureBob <= 0) {
            figureBob = 0;
            figureBobDir = 1;
        }
        if (gateLifting) {
            mapGateLiftTime = min(mapGateLiftTime + delta, 2000);
        }
    }

    // On 2101: a room opened since the last look lifts its gate figure and morphs its tiles in.
    private static void updateUnlocks() {
        if (mapRoomsShown < 0) {
            // Rooms already open when the map is first shown appear at once.
            mapRoomsShown = furthestRoom;
            for (int i = 0; i < 2891 && i < (furthestRoom + 1) * 413; i++) {
                cellStates[i] = 64;
            }
        }
        if (gateLifting && mapGateLiftTime >= 2000) {
            gateLifting = false;
        }
        if (!morphActive && !gateLifting && mapRoomsShown < furthestRoom) {
            int from = firstNodeOfRoom(mapRoomsShown);
            int to = firstNodeOfRoom(mapRoomsShown + 1);
            mapRoomsShown++;
            for (int i = from; i < to; i++) {
                int kind = spriteData[i * 11 + 2];
                if (kind >= 15 && kind <= 19) {
                    risingLandmark = kind - 14;
                    gateLifting = true;
                    mapGateLiftTime = 0;
                }
            }
            for (int i = mapRoomsShown * 413; i < (mapRoomsShown + 1) * 413 && i < 2891; i++) {
                cellStates[i] = 1;
            }
            morphActive = true;
            morphJustStarted = true;
            morphTimer = 0;
            morphBurst = 500;
            playSound(4, 1, 1);
        }
        if (progressChanged && !morphActive) {
            saveState();
            progressChanged = false;
        }
    }

    // Confirm on the node the walker stands on: an open level node (kind below 8) starts its quest
    // level, played as the variant its kind names (0, with the parameter block of the node's index;
    // the duel's node 1, the turns its code plays) and with its boss (field 3, 0 none, 1..7).
    private static void handleCellAction() {
        int node = firstNodeOfRoom(currentRoom) + currentNode;
        if (spriteData[node * 11 + 2] < 8 && isNodeOpen(node) && !pickupsSpawning && walkerOffsetX == 0 && walkerOffsetY == 0) {
            gameMode = MODE_QUEST;
            difficulty = spriteData[node * 11 + 2];
            cellParam = node;
            stageIndex = spriteData[node * 11 + 3];
            resetVisitor();
            saveState();
            setState(2001);
        } else if (spriteData[node * 11 + 2] == 13 && isNodeOpen(node) && !pickupsSpawning) {
            // a shop node (kind 13): the shop opens over the map
            setState(2064);
        }
    }
   private static void tickVisitor(final int delta) {
      visitorCycleTime += delta;
      // visitorTotalTime is not rewound when a cycle ends, so its timestamps in unitQueue stay
      // comparable across the visitorCycleTime rewind.
      visitorTotalTime += delta;
      if (gateOpen) {
         gateTimer += delta;
      }
      // Modes other than 1 to 5 have no scripted visitor.
      switch (stageIndex) {
         case 2: {
            if (!visitorActive) {
               visitorActive = true;
               int bestColumn = -1;
               int bestRow = -1;
               for (int i = 0; i < 8; ++i) {
                  final int firstFilledRow = firstFilledRow(i);
                  // Keeps the column with the largest firstFilledRow. A tie, or any value once the
                  // best has reached 7, replaces the pick only on a 50% coin flip.
                  if (firstFilledRow > bestRow && bestRow < 7) {
                     bestRow = firstFilledRow;
                     bestColumn = i;
                  }
                  else if (firstFilledRow >= bestRow && nextPositiveRandom() % 2 == 1) {
                     bestRow = firstFilledRow;
                     bestColumn = i;
                  }
               }
               visitorColumn = bestColumn;
               // Approach time is the pixels from the off-screen start x (max(screenWidth, 452) +
               // 75) to the chosen column's x, at 500 units per 28-pixel column, in 12-bit fixed
               // point. Example: screenWidth 240, boardX 0, visitorColumn 2 gives 527 - 134 = 393 px,
               // and 393 / 28 * 500 gives 7017.
               visitorMoveTime = (max(screenWidth, 452) + 75 - (boardX + visitorColumn * 28 + 78) << 12) / 28 * 500 >> 12;
               if (resetRequested) {
                  visitorCycleTime = 15000 - visitorMoveTime;
                  resetRequested = false;
               }
               break;
            }
            // The approach starts at 15000 - visitorMoveTime so that it ends exactly at 15000, when the
            // first drop happens.
            final int approachStart = 15000 - visitorMoveTime;
            if (visitorCycleTime > 15000) {
               if (!visitorArrived) {
                  visitorArrived = true;
                  // Each visit makes 3 to 6 drops. The first happens right away and each later one
                  // waits for dropSlideTimer to run down from 150. visitorDropTotal keeps the total for
                  // timing the exit.
                  visitorDropTotal = visitorDropsLeft = 3 + nextPositiveRandom() % 4;
                  dropColumn(visitorColumn, 1);
                  --visitorDropsLeft;
                  // dropColumn has just set slidingColumn, so this x is that of the dropped column.
                  visitorX = boardX + slidingColumn * 28 + 78;
                  // The y follows the sliding cell: dropSlideTimer 150 adds a full 27-px row and 0
                  // adds none. Example: visitorRow 3, dropSlideTimer 75 gives boardY + 81 + 13 -
                  // 57.
                  gateY = boardY + visitorRow * 27 + dropSlideTimer * 27 / 150 - 57;
                  visitorBusy = true;
                  visitorActing = true;
                  playCue(35);
                  break;
               }
               if (visitorArrived && visitorDropsLeft > 0 && dropSlideTimer <= 0) {
                  refreshHighlight();
                  dropColumn(slidingColumn, 1);
                  dropSlideTimer = 150;
                  --visitorDropsLeft;
                  // Each later drop lands one row higher, so the y target moves up a row.
                  --visitorRow;
                  gateY = boardY + visitorRow * 27 + dropSlideTimer * 27 / 150 - 57;
                  break;
               }
               if (visitorArrived && visitorDropsLeft > 0) {
                  gateY = boardY + visitorRow * 27 + dropSlideTimer * 27 / 150 - 57;
                  break;
               }
               if (visitorBusy && visitorArrived && visitorDropsLeft == 0 && dropSlideTimer <= 0) {
                  slidingColumn = -1;
                  dropSlideTimer = 150;
                  refreshHighlight();
                  visitorBusy = false;
                  visitorActing = false;
                  break;
               }
               if (visitorBusy) {
                  break;
               }
               // Drops take 150 units each, so the exit starts visitorDropTotal * 150 after 15000.
               // visitorMoveTime is reused here for the exit time from the column to x = -75.
               final int dropsTime = visitorDropTotal * 150;
               visitorMoveTime = (75 + (boardX + visitorColumn * 28 + 78) << 12) / 28 * 500 >> 12;
               final int exitEnd = 15000 + visitorMoveTime + dropsTime;
               if (visitorCycleTime >= exitEnd) {
                  visitorActive = false;
                  // Subtracting 15000 rather than zeroing carries the time already past that mark
                  // into the next cycle.
                  visitorCycleTime -= 15000;
                  slidingColumn = -1;
                  visitorArrived = false;
                  visitorRow = -1;
                  break;
               }
               final int exitElapsed = visitorCycleTime - (dropsTime + 15000);
               visitorX = interpolate(boardX + visitorColumn * 28 + 78, -75, easeOut(exitElapsed, visitorMoveTime), visitorMoveTime);
               gateY = interpolate(boardY + visitorRow * 27, -48, exitElapsed, visitorMoveTime);
               visitorActing = false;
               break;
            }
            else if (visitorCycleTime < 15000 && visitorCycleTime >= approachStart) {
               if (visitorRow < 0) {
                  visitorRow = firstFilledRow(visitorColumn);
               }
               final int approachElapsed = visitorCycleTime - approachStart;
               visitorX = interpolate(max(screenWidth, 452) + 75, boardX + visitorColumn * 28 + 78, easeOut(approachElapsed, visitorMoveTime), visitorMoveTime);
               gateY = interpolate(boardY - 81, boardY + visitorRow * 27, approachElapsed, visitorMoveTime);
               visitorActing = false;
            }
            break;
         }
         default: {
            return;
         }
         case 3: {
            // Travel time from x = screenWidth + 77 to mid-screen, at 100 units per 28 px, in
            // 12-bit fixed point. Example: screenWidth 240 gives 197 px, which gives 703. enterStart then
            // places the start so that the approach (travelTime), a 1000 leg and a 750 leg end at 20000.
            final int travelTime = (screenWidth + 77 - (screenWidth >> 1) << 12) / 28 * 100 >> 12;
            final int enterStart = 20000 - (travelTime + 1750);
            if (!visitorActive) {
               if (resetRequested) {
                  visitorCycleTime = enterStart;
                  resetRequested = false;
               }
               if (visitorCycleTime >= enterStart) {
                  visitorActive = true;
               }
               break;
            }
            else if (visitorCycleTime > 20000) {
               // Between 20000 and 21000, three spawns happen one per 250 units while y bobs 27 px
               // down and back. If the window ends before all three, the rest spawn at once.
               if (visitorCycleTime < 21000 && visitorSpawnsDone < 3) {
                  visitorBusy = true;
                  visitorActing = true;
               }
               else if (visitorSpawnsDone < 3) {
                  spawnClouds(3 - visitorSpawnsDone);
                  visitorSpawnsDone = 3;
               }
               if (visitorBusy) {
                  if (visitorCycleTime - 20000 > 250 * (visitorSpawnsDone + 1)) {
                     spawnClouds(1);
                     ++visitorSpawnsDone;
                     playCue(36);
                  }
                  else {
                     final int bobElapsed = visitorCycleTime - 20000 - 250 * visitorSpawnsDone;
                     if (bobElapsed < 125) {
                        gateY = interpolate(boardY + 135, boardY + 135 + 27, bobElapsed, 125);
                     }
                     else {
                        gateY = interpolate(boardY + 135 + 27, boardY + 135, bobElapsed - 125, 125);
                     }
                  }
               }
               if (visitorSpawnsDone >= 3) {
                  visitorBusy = false;
                  visitorActing = false;
               }
               if (visitorBusy) {
                  break;
               }
               // The cycle ends once the third exit leg is done; that leg starts at 22750 and is
               // travelTime long.
               if (visitorCycleTime >= travelTime + 21750 + 1000) {
                  visitorActive = false;
                  visitorCycleTime -= 20000;
                  visitorSpawnsDone = 0;
                  break;
               }
               if (visitorCycleTime < 21750) {
                  final int exitLeg1Elapsed = visitorCycleTime - 21000;
                  visitorX = interpolate(screenWidth >> 1, (screenWidth >> 1) - 28, easeOut(exitLeg1Elapsed, 750), 750);
                  gateY = interpolate(boardY + 135, boardY + 135 - 27, exitLeg1Elapsed, 750);
                  visitorActing = false;
                  break;
               }
               if (visitorCycleTime < 22750) {
                  final int exitLeg2Elapsed = visitorCycleTime - 21750;
                  visitorX = interpolate((screenWidth >> 1) - 28, (screenWidth >> 1) - 84, easeOut(exitLeg2Elapsed, 1000), 1000);
                  gateY = interpolate(boardY + 135 - 27, boardY + 135 - 54, exitLeg2Elapsed, 1000);
                  visitorActing = true;
                  break;
               }
               final int exitLeg3Elapsed = visitorCycleTime - 22750;
               visitorX = interpolate((screenWidth >> 1) - 84, -77, easeOut(exitLeg3Elapsed, travelTime), travelTime);
               gateY = interpolate(boardY + 135 - 54, boardY + 135 - 81, exitLeg3Elapsed, travelTime);
               visitorActing = false;
               break;
            }
            else {
               if (visitorCycleTime >= 20000) {
                  break;
               }
               if (visitorCycleTime < 18250) {
                  visitorActing = false;
                  final int enterLeg1Elapsed = visitorCycleTime - enterStart;
                  visitorX = interpolate(screenWidth + 77, (screenWidth >> 1) + 84, easeOut(enterLeg1Elapsed, travelTime), travelTime);
                  gateY = interpolate(boardY + 135 - 81, boardY + 135 - 54, enterLeg1Elapsed, travelTime);
                  break;
               }
               if (visitorCycleTime < 19250) {
                  visitorActing = true;
                  final int enterLeg2Elapsed = visitorCycleTime - 20000 + 750 + 1000;
                  visitorX = interpolate((screenWidth >> 1) + 84, (screenWidth >> 1) + 28, easeOut(enterLeg2Elapsed, 1000), 1000);
                  gateY = interpolate(boardY + 135 - 54, boardY + 135 - 27, enterLeg2Elapsed, 1000);
                  break;
               }
               visitorActing = false;
               final int enterLeg3Elapsed = visitorCycleTime - 20000 + 750;
               visitorX = interpolate((screenWidth >> 1) + 28, screenWidth >> 1, easeOut(enterLeg3Elapsed, 750), 750);
               gateY = interpolate(boardY + 135 - 27, boardY + 135, enterLeg3Elapsed, 750);
               break;
            }
         }
         case 1:
         case 4: {
            // Mode 1 uses a longer cycle (mark 25000, gate held open 10000) and a taller unit
            // (177) than mode 4 (10000, 5000, 141).
            final int gateOpenTime = (stageIndex == 1) ? 10000 : 5000;
            final int cycleMark = (stageIndex == 1) ? 25000 : 10000;
            final int visitorWidth = ((stageIndex == 1) ? 1 : 0) + 121;
            final int visitorHeight = (stageIndex == 1) ? 177 : 141;
            // In mode 1, closing the gate removes every bit-27 mark and spawns debris at each
            // marked cell.
            if (gateOpen && gateTimer > gateOpenTime) {
               if (stageIndex == 1) {
                  for (int j = 0; j < 80; ++j) {
                     if (hasFlag(j, stageIndex)) {
                        clearFlag(j, stageIndex);
                        spawnDebris(j);
                     }
                  }
               }
               else {
                  visitorActing = false;
               }
               gateOpen = false;
               playCue(34);
            }
            // This is the same travel-time formula as mode 3, with a half-width of visitorWidth >> 1 (61 or
            // 60). Example: screenWidth 240 in mode 1 gives 181 px, which gives 646, so arriveStart is cycleMark
            // - 1846.
            final int walkTime = (screenWidth + (visitorWidth >> 1) - (screenWidth >> 1) << 12) / 28 * 100 >> 12;
            final int arriveStart = cycleMark - (walkTime + 1000) - 200;
            if (!visitorActive) {
               if (resetRequested) {
                  visitorCycleTime = arriveStart;
                  resetRequested = false;
               }
               if (visitorCycleTime >= arriveStart) {
                  visitorActive = true;
                  // Each visit brings 3 to 5 units. With at most 5, the mode 1 triples stay within
                  // the first 15 slots of unitQueue that the loops below scan.
                  visitorSpawnTotal = 3 + nextPositiveRandom() % 3;
               }
            }
            else if (visitorCycleTime > cycleMark) {
               if (visitorCycleTime < cycleMark + 1000 && visitorSpawnsDone < visitorSpawnTotal) {
                  visitorBusy = true;
                  if (stageIndex == 1) {
                     visitorActing = true;
                  }
               }
               else if (visitorSpawnsDone < visitorSpawnTotal) {
                  // Spawns not reached inside the window are made all at once, so each visit makes
                  // exactly visitorSpawnTotal spawn attempts.
                  for (int spawnsLeft = visitorSpawnTotal - visitorSpawnsDone, k = 0; k < spawnsLeft; ++k) {
                     if (stageIndex == 1) {
                        final int catchUpGemCell;
                        if ((catchUpGemCell = throwAtBottomGem(visitorX, gateY + (visitorHeight >> 1))) > -1) {
                           // Mode 1 stores triples (cell, spawn time on the visitorTotalTime clock,
                           // bursts fired so far). Other modes store pairs, so queueHead steps by
                           // 3 or 2.
                           unitQueue[queueHead] = catchUpGemCell;
                           unitQueue[queueHead + 1] = visitorTotalTime;
                           unitQueue[queueHead + 2] = 0;
                           queueHead += 3;
                        }
                     }
                     else {
                        final int catchUpRandomCell;
                        if ((catchUpRandomCell = throwAtRandomCell(visitorX, gateY + (visitorHeight >> 1))) > -1) {
                           unitQueue[queueHead] = catchUpRandomCell;
                           unitQueue[queueHead + 1] = visitorTotalTime;
                           queueHead += 2;
                        }
                     }
                  }
                  visitorSpawnsDone = visitorSpawnTotal;
               }
               if (visitorBusy) {
                  // Spawns are spread evenly over the 1000-unit window: visitorSpawnTotal 3 gives one
                  // every 250 units, and visitorSpawnTotal 5 gives one every 166.
                  final int spawnInterval = 1000 / (visitorSpawnTotal + 1);
                  if (visitorCycleTime - cycleMark > spawnInterval * (visitorSpawnsDone + 1) && visitorSpawnsDone < visitorSpawnTotal) {
                     if (stageIndex == 1) {
                        final int gemCell;
                        if ((gemCell = throwAtBottomGem(visitorX, gateY + (visitorHeight >> 1))) > -1) {
                           unitQueue[queueHead] = gemCell;
                           unitQueue[queueHead + 1] = visitorTotalTime;
                           unitQueue[queueHead + 2] = 0;
                           queueHead += 3;
                        }
                     }
                     else {
                        final int randomCell;
                        if ((randomCell = throwAtRandomCell(visitorX, gateY + (visitorHeight >> 1))) > -1) {
                           unitQueue[queueHead] = randomCell;
                           unitQueue[queueHead + 1] = visitorTotalTime;
                           queueHead += 2;
                        }
                     }
                     ++visitorSpawnsDone;
                     playCue(36);
                  }
                  else {
                     final int slotElapsed = visitorCycleTime - cycleMark - spawnInterval * visitorSpawnsDone;
                     if (stageIndex == 1) {
                        if (slotElapsed < spawnInterval >> 1) {
                           gateY = interpolate(boardY + 135, boardY + 135 + 13, slotElapsed, spawnInterval >> 1);
                        }
                        else {
                           gateY = interpolate(boardY + 135 + 13, boardY + 135, slotElapsed - (spawnInterval >> 1), spawnInterval >> 1);
                        }
                     }
                  }
                  if (visitorSpawnsDone >= visitorSpawnTotal) {
                     visitorBusy = false;
                     if (stageIndex == 1) {
                        visitorActing = false;
                     }
                  }
               }
               if (!visitorBusy) {
                  // The gate opens once, 100 units after the spawn window closes. gateTimer
                  // advances only while gateOpen, and the gate shuts again after gateOpenTime.
                  if (visitorCycleTime > cycleMark + 1000 + 100 && !gateOpen) {
                     if (stageIndex == 1) {
                        for (int k = 0; k < 15; k += 3) {
                           final int cell;
                           if ((cell = unitQueue[k]) > -1 && getCell(cell) > -1 && !isMarked(cell)) {
                              markCell(cell, stageIndex);
                           }
                        }
                     }
                     else {
                        visitorActing = true;
                     }
                     gateTimer = 0;
                     gateOpen = true;
                  }
                  if (visitorCycleTime < cycleMark + 2000 + walkTime + 1000 + 400) {
                     if (visitorCycleTime < cycleMark + 1000 + 100 + 1000) {
                        final int leaveLeg1Elapsed = visitorCycleTime - (cycleMark + 1000 + 100);
                        visitorX = interpolate((screenWidth >> 1) + 42, (screenWidth >> 1) - 14, leaveLeg1Elapsed, 1000);
                        gateY = interpolate(boardY + 135, boardY + 135 - 27, leaveLeg1Elapsed, 1000);
                        if (stageIndex == 1) {
                           visitorActing = false;
                        }
                     }
                     else if (visitorCycleTime < cycleMark + 1000 + 2200) {
                        final int leaveLeg2Elapsed = visitorCycleTime - (cycleMark + 1000 + 1000 + 200);
                        visitorX = interpolate((screenWidth >> 1) - 14, boardX, leaveLeg2Elapsed, 1000);
                        gateY = interpolate(boardY + 135 - 27, boardY + 135 - 39, leaveLeg2Elapsed, 1000);
                        if (stageIndex == 1) {
                           visitorActing = true;
                        }
                     }
                     else {
                        final int leaveLeg3Elapsed = visitorCycleTime - (cycleMark + 1000 + 2000 + 300);
                        visitorX = interpolate(boardX, -61, leaveLeg3Elapsed, walkTime);
                        gateY = interpolate(boardY + 135 - 39, boardY + 135 - 54, leaveLeg3Elapsed, walkTime);
                        if (stageIndex == 1) {
                           visitorActing = false;
                        }
                     }
                  }
                  else {
                     // At the end of a visit, the clock rewinds by cycleMark and the queue is emptied,
                     // so the next visit writes from slot 0.
                     visitorActive = false;
                     visitorCycleTime -= cycleMark;
                     visitorSpawnsDone = 0;
                     queueHead = 0;
                     fillInts(unitQueue, -1);
                  }
               }
            }
            else if (visitorCycleTime < cycleMark) {
               if (visitorCycleTime < cycleMark - 1100) {
                  final int arriveLeg1Elapsed = visitorCycleTime - arriveStart;
                  visitorX = interpolate(screenWidth + 61, (screenWidth >> 1) + 98, arriveLeg1Elapsed, walkTime);
                  gateY = interpolate(boardY + 135 - 54, boardY + 135 - 27, arriveLeg1Elapsed, walkTime);
                  if (stageIndex == 1) {
                     visitorActing = true;
                  }
               }
               else {
                  final int arriveLeg2Elapsed = visitorCycleTime - cycleMark + 1000 + 100;
                  visitorX = interpolate((screenWidth >> 1) + 98, (screenWidth >> 1) + 42, arriveLeg2Elapsed, 1000);
                  gateY = interpolate(boardY + 135 - 27, boardY + 135, arriveLeg2Elapsed, 1000);
                  if (stageIndex == 1) {
                     visitorActing = false;
                  }
               }
            }
            if (stageIndex == 1) {
               for (int k = 0; k < 15; k += 3) {
                  // Each queued unit fires up to 5 bursts, one per 50 units of visitorTotalTime since
                  // it spawned, with strength 4, 3, 2, 1, 0.
                  if (unitQueue[k] > -1 && unitQueue[k + 2] < 5 && visitorTotalTime - unitQueue[k + 1] > unitQueue[k + 2] * 50) {
                     spawnBurst(unitQueue[k], (screenWidth >> 1) + 42, boardY + 135 + 88, 4 - unitQueue[k + 2]);
                     unitQueue[k + 2] = unitQueue[k + 2] + 1;
                  }
               }
               return;
            }
            return;
         }
         case 5: {
            tickBoss(delta);
         }
      }
   }

   // Shifts the column one row toward row 0 and puts a new cell in the last row;
   // if the first row of the column is already taken, the turn ends instead.
   private static void dropColumn(final int column, final int n2) {
      for (int i = 0; i < 1; ++i) {
         final int gemType = pickGemType(column, true);
         int j = 0;
         boolean dropped;
         while (true) {
            if (j >= boardRows() - 1) {
               baseTiles[boardCellCount() - 8 + column] = gemType;
               slidingColumn = column;
               // This starts the 150-unit slide that tickVisitor follows for the y position.
               dropSlideTimer = 150;
               dropped = true;
               break;
            }
            // Cells are stored row-major with 8 columns, so index = row * 8 + column.
            final int cell = (j << 3) + column;
            // This check runs before any copy, so a column whose first row is taken is left
            // untouched.
            if (j == 0 && getCell(cell) != -1) {
               dropped = false;
               break;
            }
            baseTiles[cell] = baseTiles[cell + 8];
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
   private static void markCell(final int cell, final int stage) {
      clearHighlighted(cell);
      if (stage == 1) {
         baseTiles[cell] |= 0x8000000;
      }
   }

   private static int cellState(final int cell) {
      if (baseTiles[cell] < 0) {
         return -1;
      }
      // A negative value counts as unmarked even if bit 27 happens to be set in it.
      if ((baseTiles[cell] & 0x8000000) == 0x8000000) {
         return 1;
      }
      return -1;
   }

   private static boolean hasFlag(final int cell, final int stage) {
      if (stage == 1) {
         if (baseTiles[cell] < 0) {
            return false;
         }
         boolean marked = false;
         if ((baseTiles[cell] & 0x8000000) == 0x8000000) {
            marked = true;
         }
         return marked;
      }
      return false;
   }

   private static void clearFlag(final int cell, final int stage) {
      if (stage == 1) {
         if (hasFlag(cell, stage)) {
            // Subtracting 0x8000000 clears bit 27 only because hasFlag has just confirmed that the
            // value is non-negative and the bit is set. On an unset bit it would borrow into the
            // higher bits.
            baseTiles[cell] -= 134217728;
         }
      }
   }

   // Eased progress for time elapsed of a move lasting duration.
   private static int easeOut(final int elapsed, final int duration) {
      // Reaches duration at elapsed == duration but is not clamped. It peaks about 2% above duration near 7/8 of the way
      // (duration = 800, elapsed = 700 gives 817) and then settles back, and elapsed outside 0..duration extrapolates. duration
      // must be non-zero, and elapsed*elapsed<<2 stays within int only while elapsed is below 23170. Example: duration =
      // 600, elapsed = 300 gives 500.
      return (elapsed << 1) - ((elapsed * elapsed << 2) / duration - elapsed) / 3;
   }

   private static void drawWarning(final int screenId) {
      // The marker stays visible while the path is blocked, not only while it is active.
      if (visitorActive || visitorBusy) {
         drawAnimatedSprite(stageIndex, visitorX, gateY, screenId, visitorActing);
      }
   }

   private static void tickBoss(final int elapsed) {
      duelTime += elapsed;
      // duelScore is clamped to ±5000. At +5000 the match ends through startFloodPhase, and at
      // -5000 through finishRound(false), once duelEndTimer is 0 or less. easedDuelScore eases toward
      // duelScore in 12-bit fixed point.
      if (duelScore >= 5000) {
         duelScore = 5000;
      }
      if (duelScore <= -5000) {
         duelScore = -5000;
      }
      easedDuelScore = stepToward(easedDuelScore, duelScore << 12, 512, 256);
      // duelPause works as a pause. It climbs only while below 500, so each subtraction of 500
      // delays the next action by 500 units.
      if (!duelOver && duelPause < 500) {
         duelPause += elapsed;
         return;
      }
      if (!duelOver) {
         if (duelScore >= 5000) {
            duelOver = true;
            duelWon = true;
            duelEndTimer = 450;
            playSound(32, 1, 1);
         }
         else if (duelScore > -5000) {
            if (acceptedMoves > 100) {
               phoneStrategy = 0;
            }
            else if (duelScore > 0) {
               phoneStrategy = 2;
            }
            // A top-row overflow (overflowSide 2 when bossTurn, 1 otherwise) counts as a move of
            // the side to move: the attempt and acceptedMoves then advance and overflowSide resets.
            if ((bossTurn && overflowSide == 2) || (!bossTurn && overflowSide == 1)) {
               ++attemptCount;
               ++acceptedMoves;
               overflowSide = 0;
            }
            // Sides swap every three attempts: acceptedMoves 0 to 2 is not bossTurn, 3 to 5 is, and so
            // on. acceptedMoves % 3 + 1 below is the move number, 1 to 3, within a turn.
            if (acceptedMoves / 3 % 2 == 1) {
               setBossTurn(true);
            }
            else if (acceptedMoves / 3 % 2 == 0) {
               setBossTurn(false);
            }
            if (bossTurn && (!clearActive || clearTimer >= 75) && !activationWaiting) {
               if (cpuMoveStep == 0) {
                  // Pick the cell the computer player will go for.
                  int bestSize = 0;
                  int bestTarget = -1;
                  int bestValue = -1;
                  for (int i = 0; i < boardCellCount(); ++i) {
                     final int j = getCell(i);
                     int size;
                     // A cell qualifies when its group from countCellsCleared has 3 or more cells or its
                     // value is 16 or more. The largest qualifying group wins, and the first one
                     // found wins a tie.
                     if (j > -1 && ((size = countCellsCleared(i, j, false)) >= 3 || j >= 16) && size > bestSize) {
                        bestSize = size;
                        bestTarget = i;
                        bestValue = j;
                     }
                  }
                  int target;
                  // With phoneStrategy 0, the second move of each turn goes for the smallest
                  // qualifying group instead.
                  if (phoneStrategy == 0 && acceptedMoves % 3 + 1 == 2) {
                     int n8 = boardCellCount();
                     int candidate = -1;
                     for (int i = 0; i < boardCellCount(); ++i) {
                        final int j = getCell(i);
                        int size;
                        if (j > -1 && ((size = countCellsCleared(i, j, false)) >= 3 || j >= 16) && size < n8) {
                           n8 = size;
                           candidate = i;
                        }
                     }
                     if (candidate > -1) {
                        target = candidate;
                     }
                     else {
                        target = bestTarget;
                     }
                  }
                  else if (phoneStrategy == 2 && acceptedMoves % 3 + 1 < 3) {
                     target = bestTarget;
                     boolean topRowFilled = false;
                     for (int i = 0; i < 8; ++i) {
                        if (getCell(i) > -1) {
                           topRowFilled = true;
                           break;
                        }
                     }
                     if (!topRowFilled) {
                        int lookaheadBest = bestSize;
                        int candidate = -1;
                        int n8 = -1;
                        for (int i = 0; i < boardCellCount() + 8; ++i) {
                           final int j = getCell(i);
                           int size;
                           if (j > -1 && ((size = countCellsCleared(i, j, true)) >= 3 || j >= 16) && size > lookaheadBest) {
                              lookaheadBest = size;
                              candidate = i;
                              n8 = j;
                           }
                        }
                        if (candidate == bestTarget || n8 == bestValue + 16) {
                           int best = 0;
                           int bestCell = -1;
                           for (int i = 0; i < boardCellCount(); ++i) {
                              final int j = getCell(i);
                              int size;
                              if (j > -1 && i != bestTarget && ((size = countCellsCleared(i, j, false)) >= 3 || j >= 16) && size > best) {
                                 best = size;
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
                     target = bestTarget;
                  }
                  phoneTargetCell = target;
                  if (target > -1) {
                     cpuMoveStep = 1;
                  }
               }
               else if (cpuMoveStep == 1) {
                  // The cursor steps one cell every 300 units along the axis with the larger gap,
                  // with ties going horizontal.
                  if ((cpuCursorTimer += elapsed) >= 300 && phoneTargetCell != (boardCursorRow << 3) + boardCursorCol) {
                     final int targetCol = phoneTargetCell % 8;
                     final int targetRow = phoneTargetCell / 8;
                     final int colGap = targetCol - boardCursorCol;
                     final int rowGap = targetRow - boardCursorRow;
                     int stepX;
                     int stepY;
                     if (abs(colGap) >= abs(rowGap)) {
                        stepX = ((colGap < 0) ? -1 : 1);
                        stepY = 0;
                     }
                     else {
                        stepX = 0;
                        stepY = ((rowGap < 0) ? -1 : 1);
                     }
                     tryMoveCursor(stepX, stepY);
                     cpuCursorTimer -= 300;
                  }
                  if (!cursorScrolling && phoneTargetCell == (boardCursorRow << 3) + boardCursorCol) {
                     cpuMoveStep = 2;
                  }
               }
               else if (cpuMoveStep == 2) {
                  // The target may have been cleared while the cursor walked to it; in that case a
                  // new target is chosen.
                  if (getCell(phoneTargetCell) > -1) {
                     tryCursorSelect();
                     // Moves 2 and 3 of a turn add a 500-unit pause after selecting; the first
                     // move does not.
                     if (acceptedMoves % 3 + 1 != 1) {
                        duelPause -= 500;
                     }
                     cpuMoveStep = 3;
                  }
                  else {
                     cpuMoveStep = 0;
                  }
               }
               else if (cpuMoveStep == 3 && duelPause >= 500) {
                  cpuMoveStep = 0;
               }
            }
            else {
               cpuMoveStep = 0;
            }
         }
         else {
            duelOver = true;
            duelWon = false;
            duelEndTimer = 450;
            playSound(32, 1, 1);
         }
      }
      else if (duelEndTimer <= 0) {
         roundOver = true;
         if (duelWon) {
            startFloodPhase();
         }
         else {
            finishRound(false);
         }
      }
   }

   private static void setBossTurn(final boolean bossTurn) {
      // The old value is kept in lastBossTurn so that the banner, sound and 500-unit pause happen
      // only when the side actually changes.
      lastBossTurn = GameScreen.bossTurn;
      if ((GameScreen.bossTurn = bossTurn) != lastBossTurn) {
         if (bossTurn) {
            showPopup(192, screenHeight >> 1, -1);
         }
         else {
            showPopup(193, screenHeight >> 1, -1);
         }
         duelPause -= 500;
         playSound(33, 1, 1);
      }
   }

    // Clears the cells hit from the given cell (flood fill below 16, special pieces from 16 up)
    // and returns how many were cleared.
    private static int countCellsCleared(final int cell, final int value, final boolean withNextRow) {
        for (int i = 0; i < boardCellCount(); ++i) {
            gridNormalsX[i] = getCell(i);
        }
        // The eight border cells are copied just past the grid cells, so when withNextRow is set the loops
        // that run one extra row of 8 read them as board cells.
        System.arraycopy(nextBottomRow, 0, gridNormalsX, boardCellCount(), 8);
        fillInts(gridNormalsY, -1);
        if (value < 16) {
            return 0 + collectGroup(gridNormalsX, cell, value, gridNormalsY, 0, withNextRow);
        }
        int baseCount = 0;
        final int extraRows = withNextRow ? 1 : 0;
        int listed = 0;
        // Special pieces carry their kind as the value minus 16. Kind 6 clears a block around the
        // start cell, 7 clears its row and column, and 8 clears its row. Kinds below 6 clear every
        // cell of that colour, plain or special. Kinds 9 and up clear only the start cell.
        final int kind = value - 16;
        // The start cell is set to -1 before any loop runs, so no loop counts it and the result
        // leaves it out. For example, a row blast on a full row of 8 returns 7.
        gridNormalsX[cell] = -1;
        gridNormalsY[listed++] = cell;
        int cleared = baseCount;
        if (kind >= 6) {
            if (kind == 6) {
                final int originCol = cell % 8;
                final int originRow = cell / 8;
                for (int i = 0; i < boardCellCount() + (extraRows << 3); ++i) {
                    final int col = i % 8;
                    final int row = i / 8;
                    // This hits cells within one column and two rows, or two columns and one row.
                    // That is a 5x5 square minus its corners: 20 cells around the start.
                    if (((absValue(originCol - col) <= 1 && absValue(originRow - row) <= 2) || (absValue(originCol - col) <= 2 && absValue(originRow - row) <= 1)) && gridNormalsX[i] > -1) {
                        gridNormalsX[i] = -1;
                        gridNormalsY[listed] = cell;
                        ++listed;
                        ++cleared;
                    }
                }
            }
            else if (kind == 7) {
                final int crossCol = cell % 8;
                final int crossRow = cell / 8;
                for (int j = 0; j < 8; ++j) {
                    final int rowCell = (crossRow << 3) + j;
                    if (gridNormalsX[rowCell] > -1) {
                        gridNormalsX[rowCell] = -1;
                        gridNormalsY[listed] = cell;
                        ++listed;
                        ++cleared;
                    }
                }
                for (int k = 0; k < boardRows() + extraRows; ++k) {
                    final int colCell = crossCol + k * 8;
                    if (gridNormalsX[colCell] > -1) {
                        gridNormalsX[colCell] = -1;
                        gridNormalsY[listed] = cell;
                        ++listed;
                        ++cleared;
                    }
                }
            }
            else if (kind == 8) {
                final int blastRow = cell / 8;
                for (int l = 0; l < 8; ++l) {
                    final int blastCell = (blastRow << 3) + l;
                    if (gridNormalsX[blastCell] > -1) {
                        gridNormalsX[blastCell] = -1;
                        gridNormalsY[listed] = cell;
                        ++listed;
                        ++cleared;
                    }
                }
            }
        }
        else {
            for (int pos = 0; pos < boardCellCount() + (extraRows << 3); ++pos) {
                if (gridNormalsX[pos] == kind || gridNormalsX[pos] - 16 == kind) {
                    gridNormalsX[pos] = -1;
                    gridNormalsY[listed] = cell;
                    ++listed;
                    ++cleared;
                }
            }
        }
        return 0 + cleared;
    }
    
    /**
     * This is a recursive 4-way flood fill of cells equal to value, starting at cell. It returns
     * the count including cell, or 0 when cell is off the board or holds another value.
     */
    private static int collectGroup(final int[] grid, final int cell, final int value, final int[] visited, int listed, final boolean withNextRow) {
        final int col = cell % 8;
        final int row = cell / 8;
        int count = 0;
        // The grid is 8 wide, and withNextRow admits one more row below boardRows(). Matching cells are set
        // to -1 before recursing, so each is visited once and the walk ends. Recursion depth can
        // reach the size of the group.
        if (col >= 0 && col < 8 && row >= 0 && row < boardRows() + (withNextRow ? 1 : 0)) {
            if (grid[cell] == value) {
                grid[cell] = -1;
                count = 1;
                visited[listed++] = cell;
                if (col - 1 >= 0) {
                    count += collectGroup(grid, cell - 1, value, visited, listed, withNextRow);
                }
                if (col + 1 < 8) {
                    count += collectGroup(grid, cell + 1, value, visited, listed, withNextRow);
                }
                if (row - 1 >= 0) {
                    count += collectGroup(grid, cell - 8, value, visited, listed, withNextRow);
                }
                if (row + 1 < boardRows() + (withNextRow ? 1 : 0)) {
                    count += collectGroup(grid, cell + 8, value, visited, listed, withNextRow);
                }
            }
            return count;
        }
        return 0;
    }
    
    // Bits 0-29 live in noticeBits, bits from 30 on in noticeBitsHigh.
    private static boolean isNoticeUnseen(int noticeId) {
        if (noticeId < 30) {
            final int mask = 1 << noticeId;
            return (mask & noticeBits) != mask;
        }
        // Bits from 30 up are stored 30 places lower, so noticeId = 31 tests bit 1 of noticeBitsHigh.
        noticeId -= 30;
        final int highMask = 1 << noticeId;
        return (highMask & noticeBitsHigh) != highMask;
    }
    
    private static void markNoticeSeen(final int noticeId) {
        if (noticeId < 30) {
            noticeBits |= 1 << noticeId;
        }
        else {
            noticeBitsHigh |= 1 << noticeId - 30;
        }
    }
    
    /**
     * This sets bit noticeId, stores noticeId in unlockedId and enters state 2080. It does so only when the bit
     * is unset, the state is not already 2080, and noticeId is 0 to 30. Otherwise nothing changes and it
     * returns false, so a later call can retry.
     */
    private static boolean tryShowNotice(final int noticeId) {
        if (isNoticeUnseen(noticeId)) {
            int result = noticeId;
            if (getCurrentState() != 2080) {
                if (result > -1 && result < 31) {
                    unlockedId = result;
                    setState(2080);
                    result = 1;
                }
                else {
                    result = 0;
                }
            }
            else {
                result = 0;
            }
            if (result != 0) {
                markNoticeSeen(noticeId);
                // Kept at once, so the notice is not raised again after a restart.
                saveState();
                return true;
            }
        }
        return false;
    }
    
    /**
     * This returns true for any unset bit, but it records only bits 29 and 30, and only as flags.
     * Those bits reach the bit sets when flushPendingBits runs.
     */
    private static boolean tryMarkPending(final int noticeId) {
        if (isNoticeUnseen(noticeId)) {
            if (noticeId == 30) {
                pendingUnlock30 = true;
            }
            if (noticeId == 29) {
                pendingUnlock29 = true;
            }
            return true;
        }
        return false;
    }
    
    /**
     * This commits the bits deferred by tryMarkPending and clears each flag, so each bit is
     * committed once.
     */
    private static void flushPendingBits() {
        if (pendingUnlock30) {
            markNoticeSeen(30);
            pendingUnlock30 = false;
        }
        if (pendingUnlock29) {
            markNoticeSeen(29);
            pendingUnlock29 = false;
        }
    }
    
    private static void layoutOptionCards() {
        // The width starts at -1 so the first measured label always wins. The +26 adds 13 pixels
        // of padding on each side, matching the +13 and -26 in updateOptionCards.
        optionCardWidth = -1;
        for (int i = 0; i < 4; ++i) {
            final int offWidth = measureText(1024, labels[getOptionLabelIndex(i, false)]) + 26;
            if (offWidth > optionCardWidth) {
                optionCardWidth = offWidth;
            }
            final int onWidth = measureText(1024, labels[getOptionLabelIndex(i, true)]) + 26;
            if (onWidth > optionCardWidth) {
                optionCardWidth = onWidth;
            }
        }
        // The menu is never narrower than 80% of the screen; a width of 240 gives at least 192.
        optionCardWidth = max(screenWidth * 8 / 10, optionCardWidth);
        optionSettled = false;
        carouselScroll = 0;
        optionFocus = 0;
        // -1 matches no option, so the next updateOptionCards lays out text.
        optionSelection = -1;
        promptedOption = -1;
        codeAccepted = false;
        codePromptOpen = false;
        touchY = -1;
        touchStartX = 0;
        touchStartY = 0;
        // The height is capped at 339 and leaves at least 53 pixels below, or getFontHeight(1024)
        // if that is larger.
        optionCardHeight = min(339, screenHeight - max(getFontHeight(1024), 53));
        clearSprites();
        createCarousel(0, 4, true, false, 5, 20, 0, 0, screenWidth, optionCardHeight);
        final int midY = screenHeight - max(getFontHeight(1024), 53) >> 1;
        addSpriteAt(1, null, 5, 6, 0, midY, 52, 59);
        addSpriteAt(2, null, 5, 10, screenWidth, midY, 52, 59);
        addSpriteAt(3, null, 5, 3, 0, 0, 1, 1);
        hideSprite(1);
        hideSprite(2);
        hideSprite(3);
    }
    
    /**
     * Options 0 to 3 map to save bytes 8, 9, 6 and 7; any other option reads as unset.
     */
    private static boolean isOptionOn(final int option) {
        switch (option) {
            case 0: {
                return saveData[8] == 1;
            }
            case 1: {
                return saveData[9] == 1;
            }
            case 2: {
                return saveData[6] == 1;
            }
            case 3: {
                return saveData[7] == 1;
            }
            default: {
                return false;
            }
        }
    }
    
    /** Options 2 and 3 switch saveData[6] and [7] on and off, kept in "ropt"; the text follows. */
    private static void switchOption(final int option) {
        saveData[option + 4] = (byte) (1 - saveData[option + 4]);
        saveSettings();
        optionSelection = -1;
    }
    
    private static void updateOptionCards() {
        // A pending click hands off to state 2161 before any hover work is done.
        if (promptedOption > -1) {
            setState(2161);
            return;
        }
        final int dragOffset = carouselScroll;
        optionFocus = getCarouselIndex(0);
        // Text is laid out again only when the highlighted option differs from the last one laid
        // out.
        if (optionSelection != optionFocus) {
            final boolean optionOn = isOptionOn(optionFocus);
            final int textY = (screenHeight - optionCardHeight >> 1 >> 1) + getFontHeight(1024) + 26;
            int textHeight = optionCardHeight - getFontHeight(1024) - 78;
            final int textWidth = optionCardWidth - 26;
            final int textX = (screenWidth >> 1) - (optionCardWidth >> 1) + dragOffset;
            // Options 0 and 1 lose one item height of text area while their flag is unset.
            if (optionFocus < 2 && !optionOn) {
                textHeight -= getItemHeight();
            }
            layoutText(0, optionOn ? labels[77 + optionFocus] : labels[73 + optionFocus], textX + 13, textY, textWidth, textHeight, 13, 0, 0, true);
            optionSelection = optionFocus;
            optionSettled = false;
            return;
        }
        // Once the text is laid out and no drag is in progress, this clears the pending item and
        // marks optionSettled.
        if (dragOffset == 0) {
            setFocus(-1, true);
            optionSettled = true;
        }
    }
    
    private static void applyOptionCode() {
        // Save bytes are written only after a matching code, but the selection and layout state
        // reset either way.
        if (codeAccepted) {
            if (promptedOption == 0) {
                saveData[8] = 1;
                itemTable[2698] = 0;
            }
            else if (promptedOption == 1) {
                saveData[9] = 1;
            }
            saveSettings();
        }
        codeAccepted = false;
        promptedOption = -1;
        optionSelection = -1;
        optionSettled = false;
    }
    
    private static int getOptionLabelIndex(final int option, final boolean isOn) {
        switch (option) {
            case 0: {
                return isOn ? 71 : 81;
            }
            case 1: {
                return isOn ? 71 : 82;
            }
            case 2: {
                return isOn ? 84 : 72;
            }
            case 3: {
                return isOn ? 85 : 72;
            }
            default: {
                // Only 0 to 3 are valid; -1 must not be used to index labels.
                return -1;
            }
        }
    }
    
    private static void promptOptionCode(final int clickedOption) {
        codePromptOpen = true;
        // codePromptOpen is true only while the prompt is open.
        final String input = promptText(labels[69], "", 22, 12);
        codePromptOpen = false;
        final String upperCase = input.toUpperCase();
        boolean hudVisible = false;
        match: {
            // The upper-cased input is checked against labels[86] for option 0 and labels[87] for
            // option 1. Any other option never matches.
            if (clickedOption == 0) {
                if (!upperCase.equals(labels[86])) {
                    break match;
                }
            }
            else if (clickedOption != 1 || !upperCase.equals(labels[87])) {
                break match;
            }
            hudVisible = true;
        }
        codeAccepted = hudVisible;
        promptedOption = clickedOption;
    }
    
    private static void drawProgressBar() {
        // The fill width is the elapsed fraction of the current second times half the screen
        // width. For example, gameTime 2500 and width 240 give 500 * 120 / 1000 = 60.
        final int fillWidth = gameTime % 1000 * (screenWidth >> 1) / 1000;
        if (baseFramesLoaded) {
            drawSceneBackground(-1);
            // The bar spans half the screen, centred. Its left edge is at width/2 - width/4, and
            // it is 42 high, starting 21 above the middle.
            drawFrame(44, (screenWidth >> 1) - (screenWidth >> 1 >> 1), (screenHeight >> 1) - 21, 20, 0);
            setClipRect((screenWidth >> 1) - (screenWidth >> 1 >> 1) + 31, (screenHeight >> 1) - 21, (screenWidth >> 1) - 31 - 31, 42);
            // Middle tiles are 31 wide and sit between 31-pixel end caps; the clip keeps the last
            // tile from drawing over the right cap.
            for (int i = (screenWidth >> 1) - (screenWidth >> 1 >> 1) + 31; i <= (screenWidth >> 1) - (screenWidth >> 1 >> 1) + 31 + (screenWidth >> 1) - 31 - 31; i += 31) {
                drawFrame(45, i, (screenHeight >> 1) - 21, 20, 0);
            }
            setClipRect(0, 0, screenWidth, screenHeight);
            drawFrame(46, (screenWidth >> 1) - (screenWidth >> 1 >> 1) + (screenWidth >> 1), (screenHeight >> 1) - 21, 24, 0);
            setClipRect((screenWidth >> 1) - (screenWidth >> 1 >> 1), (screenHeight >> 1) - 21, min(fillWidth, 31 + (screenWidth >> 1) - 31 - 31), 42);
            for (int j = (screenWidth >> 1) - (screenWidth >> 1 >> 1) + 31; j <= (screenWidth >> 1) - (screenWidth >> 1 >> 1) + 31 + (screenWidth >> 1) - 31 - 31; j += 31) {
                drawFrame(48, j, (screenHeight >> 1) - 21, 20, 0);
            }
            setClipRect((screenWidth >> 1) - (screenWidth >> 1 >> 1), (screenHeight >> 1) - 21, fillWidth, 42);
            drawFrame(47, (screenWidth >> 1) - (screenWidth >> 1 >> 1), (screenHeight >> 1) - 21, 20, 0);
            drawFrame(49, (screenWidth >> 1) - (screenWidth >> 1 >> 1) + (screenWidth >> 1), (screenHeight >> 1) - 21, 24, 0);
            setClipRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(16776291);
            drawText(0, labels[18], screenWidth >> 1, (screenHeight >> 1) - 21, 33);
        }
        else {
            if (baseFramesLoaded) {
                drawSky(-1);
                drawLoadingCaption();
            }
            else {
                drawSky(-1);
            }
            graphics.setColor(255);
            graphics.fillRect((screenWidth >> 1) - (screenWidth >> 1 >> 1), (screenHeight >> 1) - 21, screenWidth >> 1, 42);
            graphics.setColor(16763904);
            graphics.fillRect((screenWidth >> 1) - (screenWidth >> 1 >> 1), (screenHeight >> 1) - 21, fillWidth, 42);
            graphics.setColor(16777215);
            graphics.drawRect((screenWidth >> 1) - (screenWidth >> 1 >> 1), (screenHeight >> 1) - 21, screenWidth >> 1, 42);
        }
    }
    
    public GameScreen() {
        super(false);
    }
    
    public GameScreen(final GameMidlet midlet) {
        super(false);
        gameMidlet = midlet;
        instance = this;
        setFullScreenMode(true);
        // The thread is created here but not started.
        gameThread = new Thread(this);
    }
    
    /**
     * Casting to the unchecked type parameter lets a checked Throwable be thrown without a throws
     * clause.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T)t;
    }
    
    // The caption over the plain bar, placed as in the graphic branch of drawProgressBar.
    private static void drawLoadingCaption() {
        graphics.setColor(16776291);
        drawText(0, labels[18], screenWidth >> 1, (screenHeight >> 1) - 21, 33);
    }
    private static void drawCursor() {
        if (boardLive && !roundOver) {
            // In clearActive the marker stays hidden until clearTimer reaches 75.
            if (!clearActive || clearTimer >= 75) {
                int rowX = boardX3 + cursorDrawCol * 28;
                int cursorOffset = 0;
                if (saveData[3] != 1) {
                    cursorOffset = bounceOffset;
                }
                int iconId = 647;
                if (gameMode == MODE_QUEST && stageIndex == 5 && bossTurn) {
                    iconId++;
                }
                // The icon is centred on its 28x27 cell. (imageWidth - 28) >> 1 is parsed that way
                // because >> binds weaker than minus. A 36-pixel icon is therefore moved 4 pixels
                // left.
                int x = boardX + cameraDx + rowX + cursorScrollX - (imageWidth(iconId) - 28 >> 1);
                int y2 = boardY + boardY3 + cursorOffset + cameraDy + cursorScrollY + cursorDrawRow * 27
                        - (imageHeight(iconId) - 27 >> 1);
                drawFrame(iconId, x, y2, 20, 0);
                if (holdingPiece) {
                    drawFrame(enemySpriteBase + heldPiece, x, y2, 20, 0);
                }
                if (pendingUnlock29) {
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

    private static void drawIncomingRowBelow() {
        if (difficulty == 1 && fadeStep != 1 && (gameMode != MODE_QUEST || stageIndex != 5)) {
            return;
        }

        int rowY = boardY + boardRows() * 27 + cameraDy;
        // These band heights of 13 and 18 must match the ones in drawFooter and drawIncomingRowAbove, or
        // the row and its frame will not line up.
        int rowH = boardTight ? 13 : 18;
        // The clip keeps the sprites inside the row band. It must be set back to full screen at
        // 182, or later drawing would be cut to this band.
        setClipRect(0, rowY, screenWidth, rowH);
        for (int slot = 0; slot < 8; slot++) {
            if (slot < glowRadius) {
                int slotX = boardX + slot * 28 + cameraDx;
                int drawEnemyCount = 0;

                // Cell codes below 16 use the cursorScrollTime frames, and 16..31 use the enemySpriteBase
                // frames, except 27, which uses the boss frame. 32 and 48 have their own frames.
                // Any other code leaves frame 0.
                if (nextBottomRow[slot] < 16) {
                    drawEnemyCount = itemSpriteBase + nextBottomRow[slot];
                } else if (nextBottomRow[slot] < 32) {
                    if (nextBottomRow[slot] == 27) {
                        drawEnemyCount = bossSpriteBase;
                    } else {
                        drawEnemyCount = enemySpriteBase + (nextBottomRow[slot] - 16);
                    }
                } else if (nextBottomRow[slot] == 32) {
                    drawEnemyCount = exitSpriteBase;
                } else if (nextBottomRow[slot] == 48) {
                    drawEnemyCount = 633;
                }

                drawFrame(drawEnemyCount, slotX, rowY, 20, 0);
            }
        }

        setClipRect(0, 0, screenWidth, screenHeight);
    }

    private static void drawIncomingRowAbove() {
        int rowY = boardY + cameraDy;
        int rowH = compact ? 13 : 18;

        // This band lies just above the board's top edge. The sprites are drawn with anchor 36 so
        // their bottoms sit on rowY.
        setClipRect(0, rowY - rowH, screenWidth, rowH);

        for (int slot = 0; slot < 8; slot++) {
            if (slot < gridH) {
                int slotX = boardX + slot * 28 + 1;
                int blockId = previewGems[slot];
                int drawEnemyCount = 0;

                if (blockId < 16) {
                    drawEnemyCount = itemSpriteBase + blockId;
                } else {
                    if (blockId == 27) {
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

    private static void drawTopButton() {
        int baseX = boardX;
        int baseY = boardY;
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

        drawFrame(752, drawX, drawY, 40, 5);
        fillTiledSprite(754, drawX, drawY - imageHeight(752), 112, imageHeight(752), 5);
        drawX += 112;
        drawFrame(755, drawX, drawY, 36, 5);
    }

    private static void drawFooter() {
        int x = boardX + cameraDx;
        int y = boardY + boardRows() * 27 + cameraDy;
        int h = boardTight ? 13 : 18;

        // 224 is the full board width of 8 cells of 28 pixels.
        drawRepeatRow(825, x, y, 224, h);
        // Difficulties 3 and 4 also get an edge above the board, with the compact height rule of
        // the slot row.
        if (difficulty == 3 || difficulty == 4) {
            y = boardY + cameraDy;
            h = compact ? 13 : 18;
            drawRepeatRow(825, x, y - h, 224, h);
        }
    }

    private static void drawBottomButton() {
        int baseX = boardX;
        int rowY = boardY + boardRows() * 27;

        if (boardTight) {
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
            // The & 511 wraps the index into a 512-entry table, so sineTable needs at least 512
            // entries. dy reads 128 entries later, a quarter of that wrap, so the two axes are out
            // of step.
            int dx = sineTable[angle << 4 >> 3 & 511] * scale >> 12;
            int dy = sineTable[(angle << 4 >> 3) + 128 & 511] * scale >> 12;

            drawW = baseW + dx;
            drawH = baseH + dy;
            x -= dx >> 1;
            y -= dy >> 1;
        }

        // This test picks between the two cell layouts and is repeated word for word at 359, 360,
        // 377 and 395, so all five copies must be changed together.
        if ((gameMode != MODE_QUEST && getCurrentState() != 2064) || ownedUpgrades[0] != 1) {
            for (int k = 0; k < choiceRows * 3; k++) {
                // The test reduces to k % 2 == 0, so only odd k get a backing patch: 1, 3, 5 and
                // 7, the edge cells of the 3x3 grid. k is limited to choiceRows * 3.
                if ((k % 2 == 0 && k != 4) || k == 4) {
                    continue;
                }
                // The constants add up to k % 3 * 75 - 120. For k = 1 that is dx = -45 and rowOffset =
                // -120, measured from the screen centre and the grid centre row.
                int dx = k % 3 * 75 - 83 + 8 - 41 - 4;
                int rowOffset = k / 3 * 75 - 83 + 8 - 41 - 4;
                drawNinePatch(789, (screenWidth >> 1) + dx, originalY + 133 + rowOffset, 91, 100, true);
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

        for (int k = 0; k < choiceRows * 3; k++) {
            int imgX;
            int imgY;
            // the default layout uses the four edge cells of a 75-pixel grid, the other one a full 83-pixel grid
            if (((gameMode != MODE_QUEST && getCurrentState() != 2064) || ownedUpgrades[0] != 1) && k != 4) {
                if (k > ((gameMode != MODE_QUEST && getCurrentState() != 2064) || ownedUpgrades[0] != 1 ? 4 : 8)) {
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
                if (k < heldItemCount || (k > 4 && k < heldItemCount + 1)) {
                    // The centre cell has no item (itemSlots holds the types), so cells after
                    // it read one index back.
                    int dx = k < 4 ? itemSlots[k] : itemSlots[k - 1];

                    if ((gameMode != MODE_QUEST && getCurrentState() != 2064) || ownedUpgrades[0] != 1) {
                        // The cursor sits at column itemChoiceCol and row choiceRow. The cell under
                        // it uses frames from 807 instead of 9, so both layouts must map k to the
                        // same column and row as the cursor drawn at 396.
                        if (((k << 1) + 1) % 3 == itemChoiceCol && ((k << 1) + 1) / 3 == choiceRow) {
                            dx += 807;
                        } else {
                            dx += 9;
                        }
                    } else if (k % 3 == itemChoiceCol && k / 3 == choiceRow) {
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
        if ((gameMode != MODE_QUEST && getCurrentState() != 2064) || ownedUpgrades[0] != 1) {
            cursorX = (screenWidth >> 1) + itemChoiceCol * 75 - 83 + 8;
            cursorY = originalY + 133 + choiceRow * 75 - 83 + 8;
        } else {
            cursorX = (screenWidth >> 1) + itemChoiceCol * 83 - 83;
            cursorY = originalY + 133 + choiceRow * 83 - 83;
        }
        drawFrame(799, cursorX, cursorY, 3, 0);
    }

    private static void spawnCentreSparks() {
        clearEntityPool();

        for (int i = 0; i < 20; i++) {
            if (goalReached) {
                // Twenty sparks start at the horizontal centre, at height blockY. goalReached chooses
                // the third argument.
                spawnRandomSpark(screenWidth >> 1, blockY, 1, 6);
            } else {
                spawnRandomSpark(screenWidth >> 1, blockY, 3, 6);
            }
        }
    }

    private static void drawAnimatedSprite(int figureId, int drawX, int drawY, int screenState, boolean shadow) {
        int bobOffset;
        int partFrame;

        if (screenState == 2101) {
            // Offsets are stored as (x, y) pairs for each figureId, starting at 1, so figureId 3 reads
            // entries 4 and 5. They apply only when screenState is 2101.
            drawX += gateFigureOffsets[figureId - 1 << 1];
            drawY += gateFigureOffsets[(figureId - 1 << 1) + 1];
        }

        int shakeOffset = 0;
        if (screenState == 2101 && gateLifting && figureId == risingLandmark) {
            // Only the sprite that matches risingLandmark gets this lift. It is subtracted from y
            // below, so the parts move up the screen.
            shakeOffset = interpolate(0, screenHeight, mapGateLiftTime, 2000);
        }

        if (figureId == 1) {
            // This is a triangle wave from 0 to 20 with a period of 800 in figureClock. For example,
            // 0 gives 20, 400 gives 0 and 780 gives 19.
            int bob = abs(20 - figureClock / 20 % 40);
            bobOffset = bob;

            // While lifted, only part 977 is drawn and it is the one that rises. 979 and 978 are
            // left out.
            if (screenState != 2101 || !gateLifting) {
                drawAlignedSprite(979, drawX, drawY - bobOffset, 3, 0);
            }

            drawAlignedSprite(977, drawX, drawY - bobOffset - shakeOffset, 3, 0);
            if (screenState != 2101 || !gateLifting) {
                drawAlignedSprite(978, drawX, drawY - bobOffset, 3, 0);
            }

            if (shadow) {
                drawAlignedSprite(827, drawX, drawY - bobOffset, 3, 0);
            }
        } else if (figureId == 2) {
            for (int k = 0; k < 10; k++) {
                partFrame = k + 985;
                // Each part reads the table k * 32 + (k % 5) * 16 entries further on. For k = 3
                // that is 144, so the parts sway out of step.
                int offset = sineTable[4 * figureClock + (k << 8) + (k % 5 << 7) >> 3 & 511];
                // The shifts come to about offset >> 10. For example, 4096 gives 4.
                bobOffset = offset << 9 >> 8 >> 11;
                if (screenState == 2101 && gateLifting) {
                    bobOffset -= shakeOffset;
                    // The lower parts rise faster. k = 0 gets twice shakeOffset and k = 9 gets 1.2
                    // times.
                    bobOffset -= shakeOffset / (1 + k / 2);
                }

                drawAlignedSprite(partFrame, drawX, drawY + bobOffset, 3, 0);
                if (shadow) {
                    if (k == 7) {
                        drawAlignedSprite(828, drawX, drawY + bobOffset, 3, 0);
                    } else if (k == 9) {
                        drawAlignedSprite(829, drawX, drawY + bobOffset, 3, 0);
                    }
                }
            }
        } else if (figureId == 5) {
            for (int k = 0; k < 10; k++) {
                partFrame = k + 1025;
                int offset = sineTable[4 * figureClock + (k << 8) + (k % 5 << 7) >> 3 & 511];
                bobOffset = offset << 9 >> 8 >> 11;
                if (screenState == 2101 && gateLifting) {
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

                drawAlignedSprite(partFrame, drawX, drawY + bobOffset, 3, 0);
            }
        } else if (figureId == 100) {
            for (int k = 0; k < 10; k++) {
                partFrame = k + 858;
                int offset = sineTable[4 * figureClock + (k << 8) + (k % 5 << 7) >> 3 & 511];
                // Shifting right by 9 instead of 8 halves the sway, to about offset >> 11.
                bobOffset = offset << 9 >> 9 >> 11;

                drawAlignedSprite(partFrame, drawX, drawY + bobOffset, 10, 0);
                if (shadow && k == 6) {
                    drawAlignedSprite(868, drawX, drawY + bobOffset, 10, 0);
                }
            }
        } else if (figureId == 3) {
            for (int k = 0; k < 20; k++) {
                partFrame = k + 995;
                if (partFrame == 998 || partFrame == 1002 || partFrame == 1006 || partFrame == 1009) {
                    // Parts move by 280/256 to 500/256 of figureBob >> 12. With figureBob = 16384, the
                    // 280 group moves 4 and the 500 group moves 7.
                    bobOffset = 280 * figureBob >> 8 >> 12;
                    if (screenState == 2101 && gateLifting) {
                        bobOffset -= shakeOffset;
                        bobOffset -= shakeOffset >> 3;
                    }
                } else if (partFrame == 997 || partFrame == 1001 || partFrame == 1005 || partFrame == 1010) {
                    bobOffset = 330 * figureBob >> 8 >> 12;
                    if (screenState == 2101 && gateLifting) {
                        bobOffset -= shakeOffset;
                        bobOffset -= shakeOffset >> 4;
                    }
                } else if (partFrame == 996 || partFrame == 1000 || partFrame == 1004 || partFrame == 1011 || partFrame == 1013 || partFrame == 1007) {
                    bobOffset = 410 * figureBob >> 8 >> 12;
                    if (screenState == 2101 && gateLifting) {
                        int shift = shakeOffset >> 5;
                        if (partFrame == 1013 || partFrame == 1007) {
                            shift = shakeOffset >> 2;
                        }

                        bobOffset -= shakeOffset + shift;
                    }
                } else if (partFrame == 995 || partFrame == 999 || partFrame == 1003 || partFrame == 1012) {
                    bobOffset = 500 * figureBob >> 8 >> 12;
                    if (screenState == 2101 && gateLifting) {
                        bobOffset -= shakeOffset;
                        bobOffset -= shakeOffset >> 6;
                    }
                } else {
                    bobOffset = figureBob >> 12;
                    if (screenState == 2101 && gateLifting) {
                        bobOffset -= shakeOffset;
                        bobOffset -= shakeOffset >> 2;
                    }
                }

                drawAlignedSprite(partFrame, drawX, drawY + bobOffset, 3, 0);
            }

            if (shadow) {
                for (int k = 0; k < 3; k++) {
                    partFrame = k + 832;
                    if (k == 2) {
                        bobOffset = figureBob >> 12;
                    } else {
                        bobOffset = 410 * figureBob >> 8 >> 12;
                    }

                    drawAlignedSprite(partFrame, drawX, drawY + bobOffset, 3, 0);
                }
            }
        } else if (figureId == 4) {
            for (int k = 0; k < 10; k++) {
                partFrame = k + 1015;
                // Here figureClock is multiplied by 8 instead of 4, so this figure sways at twice the
                // rate.
                int offset = sineTable[8 * figureClock + (k << 8) + (k % 5 << 7) >> 3 & 511];
                bobOffset = offset << 9 >> 8 >> 11;
                if (screenState == 2101 && gateLifting) {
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

                drawAlignedSprite(partFrame, drawX, drawY + bobOffset, 3, 0);
                if (k == 5 && shadow) {
                    drawAlignedSprite(837, drawX, drawY + bobOffset, 3, 0);
                }
            }
        }
    }

    private static void drawWaveRow(int drawX, int drawY, int anchor) {
        int wavePhase;

        int bobOffset;
        for (int wave = 0; wave < 2; wave++) {
            wavePhase = wave + 1;
            // The two layers are 48 entries apart in the table.
            int offset = sineTable[3 * blockCount + (wavePhase << 8) + (wavePhase << 7) >> 3 & 511];
            bobOffset = offset << 9 >> 8 >> 11;
            int imgId = wave == 0 ? 504 : 496;

            drawAlignedSprite(imgId, drawX, drawY + bobOffset, anchor, 0);
            if (wave == 1 && cursorStartX == 0) {
                drawAlignedSprite(512, drawX, drawY + bobOffset, anchor, 0);
                drawAlignedSprite(495, drawX, drawY + bobOffset, anchor, 0);
            }

            if (wave == 0 && cursorStartY > 0) {
                drawAlignedSprite(imgId + cursorStartY, drawX, drawY + bobOffset, anchor, 0);
            } else if (wave == 1 && cursorStartX > 0) {
                drawAlignedSprite(imgId + cursorStartX, drawX, drawY + bobOffset, anchor, 0);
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
        int fillW = width - baseW * 2;
        int secondX = x + baseW;
        int fillId = baseId - 1;

        int prevClipX = clipX;
        int prevClipY = clipY;
        int prevClipW = clipWidth;
        int prevClipH = clipHeight;

        // clipScratch is used as scratch space for x, y, w and h. Its first four entries are
        // overwritten.
        clipScratch[0] = prevClipX;
        clipScratch[1] = prevClipY;
        clipScratch[2] = prevClipW;
        clipScratch[3] = prevClipH;

        // intersect the current clip with the middle fill area
        for (int axis = 0; axis < 2; axis++) {
            int start = axis == 0 ? secondX : y;
            int size = axis == 0 ? fillW : baseH;
            int end = start + size;
            int over = clipScratch[axis] + clipScratch[axis + 2] - end;

            // With clip x = 0, w = 240 and a fill spanning 20..200: over = 40 gives w = 200, then
            // under = 20 gives x = 20 and w = 180.
            if (over > 0) {
                clipScratch[axis + 2] -= over;
            }

            int under = start - clipScratch[axis];
            if (under > 0) {
                clipScratch[axis] += under;
                clipScratch[axis + 2] -= under;
            }
        }

        // If the fill does not overlap the clip, no tiles are drawn. The last tile can run past
        // the fill, and the clip cuts it off there.
        if (clipScratch[2] > 0 && clipScratch[3] > 0) {
            setClipRect(clipScratch[0], clipScratch[1], clipScratch[2], clipScratch[3]);

            int tileW = imageWidth(fillId);
            int tileH = imageHeight(fillId);

            for (int py = y; py < y + baseH; py += tileH) {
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

    private static void drawSky(int bgMode) {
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
        variantLocked = false;
        selectableLevels = 1;

        switch (difficulty) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                // Difficulties 0..4 read stagesReached at their own index and are capped at 20.
                // Difficulties 5 and 6 always use 1.
                selectableLevels = min(stagesReached[difficulty] + 1, 20);
                break;
            case 5:
                if (room1Switch != 1) {
                    variantLocked = true;
                }
                selectableLevels = 1;
                break;
            case 6:
                if (room3SwitchUsed != 1) {
                    variantLocked = true;
                }
                selectableLevels = 1;
                break;
            default:
                break;
        }

        if (!skipRandom) {
            // All five entries get the value for the current difficulty.
            for (int i = 0; i < 5; i++) {
                selectedLevels[i] = min(stagesReached[difficulty] + 1, 20);
            }
        }

        blockVisible = false;
        layoutPanel();

        if (restoreSelection) {
            // A negative cellParam skips jumpToIndex, but the state is still saved.
            if (cellParam >= 0) {
                int saved = cellParam;
                // cellParam is kept below selectableLevels. jumpToIndex is still given the value read
                // before this step.
                if (cellParam >= selectableLevels) {
                    cellParam = selectableLevels - 1;
                }
                jumpToIndex(0, saved);
            }

            saveState();
            // The restore path ends here, so the start at 740 never runs after a restore.
            return;
        }

        // Only difficulties 0..4 have a selectedLevels entry, since the array is filled at indices 0..4.
        if (difficulty < 5) {
            jumpToIndex(0, selectedLevels[difficulty]);
        }
    }

    private static void drawRepeatRow(int image, int x, int y, int w, int h) {
        fillTiledSprite(image, x, y, w, h, 0);
    }

    private static void clearEntityPool() {
        resetEntityPool();
    }
}
