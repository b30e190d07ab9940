/*
 * Runs the whole game on one canvas. The constructor starts a thread whose run() loop repaints at
 * targetFps. Each paint calls runState, which advances and then draws the screen named by
 * gameState. changeState is the only place the state switches: it first frees the old state's
 * assets, then loads the new state's, and it records prevState so a screen can return to its
 * caller. Almost all data is static and shared with other engine classes: the actors array with
 * its per-frame render and depth lists, a 1000-slot effect array, three screen-effect slots, the
 * camera rectangles and the score tables. Touch and key callbacks mostly turn input into KeyState
 * masks that the next frame consumes.
 */
package com.norrinix.data;

import android.os.Message;
import android.util.Log;
import android.view.Gravity;

import com.norrinix.MainActivity;
import com.norrinix.engine.EngineSetup;
import com.norrinix.engine.ErrorLog;
import com.norrinix.engine.GraphicsUtil;
import com.norrinix.engine.MessageBanner;
import com.norrinix.engine.PlayerData;
import com.norrinix.engine.SlidingPanels;
import com.norrinix.engine.SoundManager;
import com.norrinix.engine.WindLayers;
import com.norrinix.font.BitmapFont;
import com.norrinix.font.TextDrawer;
import com.norrinix.scene.GameScreen;
import com.norrinix.scene.StageMap;
import com.norrinix.font.sprite.TileBank;
import com.norrinix.font.sprite.TileMap;
import com.norrinix.input.KeyState;
import com.norrinix.loader.ResourceLoader;
import com.norrinix.sprite.Actor;
import com.norrinix.sprite.ChaserEnemy;
import com.norrinix.sprite.Fighter;
import com.norrinix.sprite.PathWalkerEnemy;
import com.norrinix.sprite.ScriptedSprite;
import com.norrinix.sprite.ShooterEnemy;
import com.norrinix.sprite.ShuttleEnemy;
import com.norrinix.sprite.Sprite;
import com.norrinix.tables.AnimData;
import com.norrinix.tables.StartupData;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

	/**
	 * Last touch point taken as a steering target. It is written only in state 3, and only when
	 * the touch lies outside HUD buttons 6, 7 and 8 of layout 8. drawPlay moves the player toward
	 * it when dragCamera is set.
	 */
	public static int pointerX;

	public static int pointerY;

	/**
	 * Set by any tap that reaches the play branch of pointerPressed. drawPlay steers toward
	 * pointerX/pointerY only while this is true.
	 */
	public static boolean dragging;

	/**
	 * True from a press or drag until pointerReleased.
	 */
	public static boolean pointerHeld;

	public static Image imgBgA;

	public static Image imgBgB;

	public static Image imgBgC;

	public static Image imgStory;

	public static Image imgPause;

	/**
	 * Frame count for the splash in state 0. The logo fades in over ticks 1–20 and fades out over
	 * ticks 60–80. After tick 85 the game moves to state 14.
	 */
	public static int splashTick;

	/**
	 * Offscreen copy of the first logo image. drawWave redraws it every frame in 3-pixel rows,
	 * each row shifted by a sine offset. changeState(0) fills it with a solid colour only once, so
	 * each frame paints over the previous rows in place.
	 */
	static Image logoBuffer;

	static Graphics logoBufferGraphics;

	static int logoWidth;

	public static MIDlet midlet;

	public static Image imgOpen;

	public static Image imgClose;

	public static Image imgChoose;

	public static Image imgPay;

	public static Image imgSiwan;

	public static Image imgLoading;

	public static Image imgLevelBoard;

	public static Image imgHint;

	public static Image imgRank;

	public static Image imgDrag;

	public static Image imgTap;

	public static Image imgBackground;

	public static Image imgReset;

	public static Image imgResetBtn;

	public static Image imgOver;

	public static Image imgTopOverlay;

	public static Image imgBottomOverlay;

	/**
	 * Counts frames while buyFlagB is set in menu substate 7. At 10 both this and the flag are
	 * cleared.
	 */
	public static int coinFlashTick;

	public static boolean buyFlagA;

	public static boolean buyFlagB;

	/**
	 * The warp target: level, position and side. State 12 hands these to startRespawn once its
	 * blink sequence ends.
	 */
	public static byte warpLevel;

	public static short warpX;

	static int logoHeight;

	/**
	 * Vertical shift of the row being drawn, recomputed for every row in drawWave.
	 */
	static int waveOffset;

	/**
	 * Alpha of the splash cover, from 0 to 255. State 0 lowers it by 12 per tick while fading in
	 * and raises it by 12 while fading out.
	 */
	public static int fadeAlpha;

	public static Image imgTech;

	public static Image imgTech1;

	public static Image imgAbout;

	public static Image imgAbout4;

	public static Image imgAbout1;

	public static Image imgExit;

	public static Image imgYes;

	public static Image imgNo;

	public static Image imgBack;

	public static Image imgChars;

	public static Image imgSet;

	/**
	 * World y of the top screen edge. Shake effects in renderWorld add their offsets here and take
	 * back the total when they finish, so the camera returns to where scrolling left it.
	 */
	public static int cameraY;

	/**
	 * Always cameraY + 200. updateCameraBounds sets it on every call.
	 */
	public static int layerMidY;

	/**
	 * Always cameraY + 400. updateCameraBounds sets it together with layerMidY.
	 */
	public static int layerFarY;

	/**
	 * The actor the camera follows horizontally. Set through setFocusActor, and cleared when the
	 * game shuts down.
	 */
	public static Actor focusActor;

	public static Fighter player;

	/**
	 * Index of the chosen fighter type. It selects the fighter's sprite id from sfxIds and the
	 * bonus from PlayerData.levelB.
	 */
	public static byte playerType;

	public static byte selectedPlane;

	/**
	 * Slot found by the last search in spawnActor.
	 */
	public static short lastActorIndex;

	/**
	 * All live actors indexed by slot. Slots below stage.sectionCount belong to the stage.
	 * spawnActor fills slots from that count upward. updateActors frees only those spawned slots
	 * once an actor carries flag 128.
	 */
	public static Actor[] actors;

	/**
	 * Number of valid entries in renderOrder. updateActors zeroes and rebuilds it every time it
	 * runs.
	 */
	public static short renderCount;

	/**
	 * Number of valid entries in sortedOrder. It is rebuilt in every updateActors pass.
	 */
	public static byte sortCount;

	public static short warpY;

	public static byte warpSide;

	/**
	 * How state 2 prepares the level once its panels finish. 0 (startGame) resets every resettable
	 * switch and every scene's section count. 2 (startRespawn) places the player at the respawn
	 * point, then does the lighter reset. 1 does only the lighter reset.
	 */
	public static byte stateMode;

	public static Image imgLw1;

	public static Image imgLw;

	/**
	 * Frames spent with Fighter.revive set. When the count passes 200, revive ends and the count
	 * restarts.
	 */
	public static int invincibleTicks;

	/**
	 * Frames spent with Fighter.blocking set. When the count passes 100, blocking ends.
	 */
	public static int shieldTicks;

	public static int animFrame;

	public static boolean levelReady;

	public static int loadProgress;

	/**
	 * Picks the dialog style in state 9. Styles 0 and 1 share the same drawing path. Entering with
	 * 1 also forces dialogScript to 2.
	 */
	public static short dialogMode;

	/**
	 * Slot of the speaking actor; state 9 looks it up with getActor.
	 */
	public static short dialogActorId;

	public static short dialogScript;

	public static short dialogIndex;

	/**
	 * Index into levelData.levelText and levelData.levelScripts for the dialog being shown.
	 */
	public static short dialogTrack;

	public static Actor dialogSpeaker;

	/**
	 * Rectangle {x, y, width, height} of the current dialog or choice box. In state 9
	 * GameScreen.drawChoiceDialog returns it every frame. State 13 builds it once on entry.
	 */
	public static short[] dialogBox;

	/**
	 * World pixels added to cameraY on every scrollCamera call, which moves the level past the
	 * screen.
	 */
	public static int cameraSpeed;

	public static int cameraX;

	public static boolean newRecord;

	public static boolean resetDialogOpen;

	/**
	 * Sum of energy percent and damage-free percent, computed when state 4 is entered.
	 */
	public static short scoreTotal;

	public static Image[] statusIcons;

	public static boolean shopInit;

	public static boolean shopReady;

	public static boolean quitAfterStage;

	public static boolean stageOver;

	/**
	 * Spawn point stored by startRespawn. State 2 moves the player there once the level's panels
	 * finish, and only when stateMode is 2.
	 */
	private static int respawnX;

	private static int respawnY;

	private static byte respawnSide;

	private static Image logoImage1;

	private static Image logoImage2;

	private static Image logoImage3;

	private static WindLayers titleFx;

	/**
	 * Option texts of the active choice, taken from LevelData.levelChoices[choiceSlot] on entering
	 * state 13.
	 */
	public static String[] choiceLabels;

	public static byte choiceSlot;

	/**
	 * Highlighted option in state 13, kept between 0 and choiceLabels.length - 1. It is written to
	 * LevelData.choiceResults on confirm.
	 */
	public static int choiceIndex;

	/**
	 * Decremented every frame of state 16 and used as the x of the bottom overlay, so that image
	 * slides left one pixel per frame.
	 */
	static int storyTimer;

	/**
	 * Animation state handed to the face sprite, one entry per face in the order faces occur on a
	 * dialog page. drawDialog draws only the first five faces.
	 */
	public static byte[][] dialogFaces;

	private static Image imgLoadingBar;

	/**
	 * Time the rage effect started, in milliseconds. -1 means the one-second wait has already
	 * passed or no effect is running.
	 */
	private static long hintStartMillis;

	/**
	 * Time the three-second enemy-wake window began, in milliseconds. -1 means no window is
	 * active.
	 */
	private static long hintEndMillis;

	private static Image imgPassGame;

	private static Image imgPassBg;

	/**
	 * Text of the current dialog track. drawDialog reads it one character at a time.
	 */
	private static String dialogText;

	/**
	 * Number of sign triples in dialogSigns. This is the array length divided by 3.
	 */
	private static int dialogLength;

	/**
	 * Flat list of triples {character index, kind, argument}. In drawDialog, kind 0 forces a line
	 * break, kind 1 inserts face argument-1, kind 2 picks text colour argument, and kind 3 resets
	 * to white.
	 */
	private static short[] dialogSigns;

	/**
	 * Colour in effect at the start of the current dialog page.
	 */
	private static int dialogColor;

	/**
	 * Colour left at the end of the last drawn page. State 9 copies it into dialogColor when it
	 * turns to the next page, so a colour sign carries across pages.
	 */
	private static int dialogColorBase;

	/**
	 * Index of the first character on the current dialog page.
	 */
	private static int dialogScrollStart;

	/**
	 * End of the current page, exclusive. drawDialog cuts it back to the first character that
	 * needs a new line, and sets it to the text length once the last character is drawn. State 9
	 * compares it with the length to decide whether another page follows.
	 */
	private static int dialogScrollEnd;

	/**
	 * Progress counter of the staged level load, advanced by runLoadStep. State 2 starts the level
	 * only once it reaches 100.
	 */
	static short loadStep;

	private static String choiceTitle;

	/**
	 * Keeps the run() loop alive. Clearing it ends the loop, releases the level data and calls
	 * notifyDestroyed.
	 */
	public static boolean running;

	/**
	 * Per-state frame counter, zeroed on every changeState. State 12 and state 16 time their
	 * sequences with it.
	 */
	public static int frameCounter;

	/**
	 * State active before the latest changeState. updateScoreTally returns there after the result
	 * screen.
	 */
	public static byte prevState;

	public static byte gameState;

	public static byte prevLevel;

	public static byte levelNo;

	public static Image imgFm;

	public static Image imgTitle;

	/**
	 * Target frame rate. run() gives each frame 1000 / targetFps milliseconds, which is 22 ms at
	 * 45.
	 */
	public static byte targetFps = 45;

	public static boolean musicOn = true;

	public static int levelIndex = 0;

	public static boolean storyMode = false;

	public static int branchChoice = 0;

	private static byte[] tempBytes = new byte[2];

	/**
	 * Scene of the level being played. It is null outside play, and renderWorld, paint and run()
	 * test for that.
	 */
	public static SceneData stage = null;

	public static LevelData levelData = null;

	public static boolean paused = false;

	public static boolean soundOn = true;

	public static int bannerGravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

	public static GameCanvas instance = null;

	public static long startTimeMillis = 0L;

	public static Image imgCover = null;

	/**
	 * 480x800 image created the first time menu painting is locked. While paintLocked is set, the
	 * menu is drawn into it as well as onto the screen.
	 */
	public static Image offscreenBuffer = null;

	/**
	 * Once set by drawMenu, each menu frame is also drawn into offscreenBuffer.
	 */
	public static boolean paintLocked = false;

	/**
	 * When drawMenu sees this with the items shown, it sets paintLocked and menuPending and then
	 * clears this flag.
	 */
	public static boolean busy = false;

	/**
	 * True while the in-play shop overlay is open. During that time state 3 skips all game updates
	 * and pointerDragged ignores drags.
	 */
	static boolean shopOpen = false;

	/**
	 * Highlighted shop item, 2 to 4, matching layout 21 bounds 2–4. -1 means nothing is chosen and
	 * buying is refused.
	 */
	static int shopChoice = 0;

	/**
	 * Set by hideNotify while the loop runs. paint clears it on the next frame, and during play it
	 * opens page 0 then.
	 */
	public static boolean pausedByHide = false;

	public static boolean pauseRequested = false;

	public static boolean menuShown = false;

	public static boolean shopExitFlag = false;

	/**
	 * Per-frame step limit, in pixels, used when drawPlay steers the player toward the touch point
	 * in drag-camera mode.
	 */
	public static int dragMaxX = 10;

	public static int dragMaxY = 10;

	/**
	 * Set together with paintLocked. The next menu frame plays a sound and switches to page 12.
	 */
	public static boolean menuPending = false;

	public static boolean promoShown = false;

	/**
	 * Previous drag sample in state 3. -1 means no sample yet, so the first drag event only
	 * records a position and produces no movement.
	 */
	public static int lastDragX = -1;

	public static int lastDragY = -1;

	/**
	 * Panel transition shown during level loading. It is created on entering state 2 and dropped
	 * on leaving it.
	 */
	private static SlidingPanels slidingPanels = null;

	/**
	 * Phase of the logo wave, cycling 0–11 in drawWave.
	 */
	static int waveIndex = 0;

	public static byte menuSub = 0;

	/**
	 * Centred 360x400 rectangle {x, y, w, h} that initMenuLayout computes. It holds the help and
	 * about text.
	 */
	public static short[] dialogRect = new short[4];

	public static final String[] menuLabels = { "\u65b0\u6e38\u620f", "\u8bbe\u7f6e", "\u5e2e\u52a9", "\u5173\u4e8e",
			"\u9000\u51fa" };

	/**
	 * Highlighted main-menu item, 0 to 5. Keys wrap it at both ends. Taps set it directly.
	 */
	public static byte menuCursorSub = 0;

	/**
	 * Sub-screen of the main menu. -1 is the entry value, which drawMenu turns into 0 on its first
	 * frame. Other values pick the ranking, about, exit and coin screens.
	 */
	public static byte menuSubState = -1;

	public static byte menuPrevState = -1;

	public static boolean menuLocked = false;

	private static final String[] musicLabels = { "\u97f3\u4e50\u5f00\u542f", "\u97f3\u4e50\u5173\u95ed" };

	private static byte[][] menuAnimA = null;

	private static byte[][] menuAnimB = null;

	/**
	 * Frame of menu sprite 0 that is animated at the lower menu position. Values 2 to 4 play an
	 * intro animation before the items appear.
	 */
	public static short menuPage = 1;

	/**
	 * Request set by a menu tap and carried out by drawMenu. 1 starts story mode, 2 starts endless
	 * mode, 3 opens the ranking state, 4 and 6 show HUD screens, 5 shows about and 7 shows the
	 * tech screen.
	 */
	public static short menuAction = 0;

	/**
	 * Coins shown on the coin screen. Leaving that screen picks menuPage 1 or 2 depending on
	 * whether any coins are left.
	 */
	public static int coinCount = 10;

	public static boolean firstLaunch = true;

	public static boolean coinShown = false;

	public static byte coinType = 0;

	/**
	 * Frame of sprite 0 drawn at (240,150). Once its animation ends, drawMenu rewinds it and moves
	 * it to frame 0.
	 */
	private static short menuCursorFrame = 5;

	private static int menuScale = 1;

	/**
	 * True once the lower menu animation has finished, which lets drawMenu draw the six menu
	 * items.
	 */
	private static boolean menuReady = false;

	/**
	 * The first menu tap only advances menuPage and clears this flag. Item taps count only from
	 * the second tap on.
	 */
	private static boolean introFirstPress = true;

	public static Image imgTechBanner = null;

	/**
	 * Value passed to GraphicsUtil.drawFade when state 12 starts its blink.
	 */
	public static short fadeDelay = 255;

	private static Image imgPoint = null;

	private static byte pointSlot = 0;

	private static byte pointPhase = 0;

	public static boolean promoActive = false;

	/**
	 * While set, state 3 ticks only the player. Actors are still updated, but sprite animation,
	 * effects and camera scrolling pause.
	 */
	public static boolean slowMotion = false;

	private static boolean hintShowing = false;

	public static boolean rageActive = false;

	/**
	 * Shared animation player, drawn last in renderWorld and cleared on level start and on
	 * shutdown.
	 */
	public static AnimationPlayer animPlayer;

	/**
	 * Upper bound on faces handled per dialog frame, used as the inner loop condition in
	 * drawDialog.
	 */
	public static byte maxDialogLines;

	public static short dialogTick;

	/**
	 * Number of characters revealed so far on the current dialog page. drawDialog draws from
	 * dialogScrollStart up to this many characters further.
	 */
	public static short dialogCharCount;

	/**
	 * In state 9 it gates the text reveal and the drawing of dialog text. In state 13 drawing sets
	 * it once the box has finished appearing, and only then is key input read.
	 */
	public static boolean dialogActive;

	/**
	 * Stream on /data/b.dat. It is open from load step 10 through step 40 and null otherwise.
	 */
	private static DataInputStream bankInput;

	/**
	 * Bitsets of sprite ids to read at load step 20, 64 ids per long; id n sits in word n/64, bit
	 * n%64. Both are dropped at step 40.
	 */
	private static long[] spriteFlags;

	private static long[] blockFlags;

	/**
	 * Screen rectangle in world coordinates, stored as corners {left, top, right, bottom} rather
	 * than as a width and height. updateActors tests actors against it to decide what to tick and
	 * draw.
	 */
	public static int[] viewBounds;

	/**
	 * Rectangle that extends a margin past viewBounds. The margin is a full screen or half a
	 * screen depending on stage.flags.
	 */
	public static int[] worldBounds;

	public static boolean boundsDirty;

	public static short[] cameraRect;

	/**
	 * Index in renderOrder where animateSprites resumes after an actor changed gameState mid-pass.
	 * -1 means start from 0.
	 */
	private static int pendingIndex;

	public static boolean actorsFrozen;

	/**
	 * Sprite ids of the three fighter types, indexed by playerType. They are loaded at startup and
	 * always marked as kept in runLoadStep, so a level change never releases them.
	 */
	public static final byte[] sfxIds;

	public static final byte[] playerSlots;

	/**
	 * Actor slots that updateActors chose to update this frame, in scan order. It has 120 entries;
	 * actors beyond that are left out of the list.
	 */
	public static short[] renderOrder;

	/**
	 * Slots of depth-sorted actors, kept in descending sortKey order. drawActors walks it from the
	 * end, so the actor with the highest key is drawn last and appears on top.
	 */
	public static short[] sortedOrder;

	/**
	 * Free-standing sprites. The updateEffects and drawEffects loops run from index 999 down, so
	 * lower slots draw later and cover higher ones. clearLowerEffects wipes only slots 0–899.
	 */
	public static Sprite[] effects;

	public static Vector spawnQueue;

	static Vector tempQueue;

	/**
	 * Three slots for full-screen effects. Each holds an int[] whose [0] is the kind handled in
	 * renderWorld and whose other entries are that kind's counters.
	 */
	public static int[][] screenEffects;

	/**
	 * Set when a kind 4 fade reaches full black. renderWorld then blacks out every frame until a
	 * kind 5 fade starts.
	 */
	public static boolean fadeOutDone;

	/**
	 * Running total of the decaying shake (kind 1), applied to cameraY.
	 */
	static int shakeOffset;

	public static String popupTitle;

	/**
	 * Popup style. -1 means none. 0 is a timed notice drawn over play. 1 closes on any key. 2
	 * waits for a confirm or cancel key. Values above 0 make paint draw only the popup.
	 */
	public static byte popupType;

	/**
	 * Answer from a type 2 popup: 1 for key 4096, 0 for key 8192. closePopup acts on it.
	 */
	public static byte popupResult;

	/**
	 * Frames since the popup was shown. It ends a type 0 notice after 30 frames and limits panel
	 * drawing for types 1 and 2.
	 */
	private static byte popupTimer;

	/**
	 * Popup panel {x, y, w, h}. pointerPressed uses its bottom 20 pixels as the button strip.
	 */
	public static short[] popupRect;

	/**
	 * Decides what closePopup does. Kind 1 with a yes answer deletes saves and opens page 1. Kinds
	 * 7 and 8 stop the game loop.
	 */
	public static byte popupKind;

	public static String[] popupLines;

	public static boolean scoreSaved;

	public static boolean levelCleared;

	/**
	 * Shown result counters. updateScoreTally moves them toward their targets in the order A, B,
	 * C, D.
	 */
	public static short roundScoreA;

	public static int roundScoreB;

	public static int roundScoreC;

	public static int roundScoreD;

	/**
	 * Denominator of the energy percent in changeState. Each level start adds the stage's
	 * actorCount to it.
	 */
	public static short maxEnergy;

	public static short currentEnergy;

	/**
	 * Numerator of the damage percent, measured against player.hitPoints[1].
	 */
	public static short damageTaken;

	public static int comboCount;

	public static int bonusCount;

	public static int bonusMax;

	public static int bonusScore;

	public static int prevScore;

	public static int extraScore;

	/**
	 * Score table of eleven rows, kept in descending order by sortScores. Rows 0–9 are displayed.
	 * Row 10 is where a new run's score is placed before sorting moves it to its rank.
	 */
	public static int[] highScores;

	/**
	 * Grade frame for each score row, parallel to highScores. The drawing code caps it at 8 or 7
	 * to match each sheet's frame count.
	 */
	public static int[] scoreStars;

	/**
	 * Marks the row that holds the current run's score. It moves with its row when sortScores
	 * swaps entries.
	 */
	public static boolean[] scoreUnlocked;

	public static Image imgGrade;

	/**
	 * Chooses steering in drawPlay toward the touch point instead of moving directly by the drag
	 * delta in pointerDragged.
	 */
	public static boolean dragCamera;

	boolean initialized;

	static {
		// Makes sure the shared animation player has 50-entry animation and state tables before
		// any other code uses it.
		AnimationPlayer newPlayer = new AnimationPlayer();
		if (newPlayer.animations == null) {
			newPlayer.animations = new short[50][];
		}
		if (newPlayer.animationStates == null) {
			newPlayer.animationStates = new byte[50][];
		}
		animPlayer = newPlayer;
		maxDialogLines = 18;
		dialogTick = 0;
		dialogCharCount = 0;
		dialogActive = false;
		bankInput = null;
		spriteFlags = null;
		blockFlags = null;
		viewBounds = new int[4];
		worldBounds = new int[4];
		boundsDirty = false;
		cameraRect = new short[4];
		pendingIndex = -1;
		actorsFrozen = false;
		// Indexed by playerType in startGame, so type 1 uses sprite 10.
		sfxIds = new byte[] { 9, 10, 11 };
		playerSlots = new byte[] { 1, 2, 0 };
		renderOrder = new short[120];
		sortedOrder = new short[1024];
		effects = new Sprite[1000];
		spawnQueue = new Vector();
		tempQueue = new Vector();
		screenEffects = new int[3][];
		fadeOutDone = false;
		shakeOffset = 0;
		popupTitle = null;
		popupType = -1;
		popupResult = -1;
		popupTimer = 0;
		popupRect = new short[4];
		popupKind = -1;
		popupLines = null;
		scoreSaved = false;
		levelCleared = false;
		roundScoreA = 0;
		roundScoreB = 0;
		roundScoreC = 0;
		roundScoreD = 0;
		maxEnergy = 0;
		currentEnergy = 0;
		damageTaken = 0;
		comboCount = 0;
		bonusCount = 0;
		bonusMax = 0;
		bonusScore = 0;
		prevScore = 0;
		extraScore = 0;
		// Default ranking used until saved scores are loaded. The menu's reset button restores the
		// same values.
		highScores = new int[] { 500000, 450000, 400000, 350000, 300000, 250000, 200000, 150000, 100000, 50000,
				0 };
		scoreStars = new int[] { 8, 7, 6, 5, 4, 3, 2, 1, 0, 0, 0 };
		scoreUnlocked = new boolean[11];
		imgGrade = null;
		dragCamera = false;
	}

	/**
	 * Startup order matters. Tables and saved data load before the sound setup, because the sound
	 * setup reads musicOn. The frame thread is started next, then levelData is created, and
	 * finally the menu state is entered.
	 */
	public GameCanvas(MIDlet midletArg) {
		initialized = false;
		EngineSetup.init();
		prevState = -1;
		gameState = -1;
		imgAbout = GraphicsUtil.loadImage("about");
		imgSet = GraphicsUtil.loadImage("set");
		imgOpen = GraphicsUtil.loadImage("kai");
		imgClose = GraphicsUtil.loadImage("guan");
		imgTitle = GraphicsUtil.loadImage("biaoti");
		TileBank.load();
		StartupData.init();
		LevelData.loadSwitches();
		LevelData.loadChoices();
		GameScreen.resetSelection();
		GraphicsUtil.loadLayout();
		GraphicsUtil.init();
		GameData.load();
		firstLaunch = true;
		// May overwrite musicOn and the score tables with saved values, which is why the sound
		// setup comes after it.
		SaveManager.loadAll();

		if (firstLaunch) {
			firstLaunch = false;
		}
		ResourceLoader.loadSounds();

		// A single flag turns both music and sound effects on or off.
		if (musicOn) {
			SoundManager.getInstance().enableMusic();
			SoundManager.getInstance().enableEffects();
		} else {
			SoundManager.getInstance().disableMusic();
			SoundManager.getInstance().disableEffects();
		}

		TextDrawer.init();

		setFullScreenMode(true);
		midlet = midletArg;
		// These sprites stay in memory across levels. runLoadStep marks the same ids as kept, so
		// releaseUnused never frees them.
		TileBank.loadSprite(TileBank.faceSpriteId);
		TileBank.loadSprite(TileBank.planeSpriteId);
		TileBank.loadSprite(TileBank.iconSpriteId);
		TileBank.loadSprite(TileBank.stepY);
		TileBank.loadSprite((short) 5);

		for (byte idx = 0; idx < sfxIds.length; idx++) {
			TileBank.loadSprite(sfxIds[idx]);
		}

		// Starts run(), which repaints until running is cleared.
		new Thread(this).start();
		instance = this;
		levelData = new LevelData();
		// gameState is still -1, so no exit branch runs. State 1 loads the menu images and starts
		// music track 0.
		changeState((byte) 1);
	}

	/**
	 * Scans from pos down to 0 and puts the sprite in the first empty slot. It returns that slot,
	 * or -1 when every slot from 0 to pos is taken. Example: pos 999 with slots 999 and 998 full
	 * returns 997. Callers choose pos to decide draw order and whether clearLowerEffects can
	 * remove the sprite.
	 */
	public static final int addEffect(Sprite sprite, int pos) {
		int idx = pos;
		int result;

		for (result = -1; idx >= 0; idx--) {
			if (effects[idx] == null) {
				effects[idx] = sprite;
				result = idx;
				break;
			}
		}

		return result;
	}

	/**
	 * A negative id returns null without logging. An id past the array, or an empty slot, logs an
	 * error and also returns null, so callers must check the result.
	 */
	public static final Actor getActor(int actorID) {
		Actor result = null;

		if (actorID >= 0) {
			if (actorID < actors.length) {
				result = actors[actorID];
			}

			if (result == null) {
				ErrorLog.logError("runScript()->getObject(): 角色没有创建,请检测是否为全局激活！actorID=" + actorID);
			}
		}

		return result;
	}

	/**
	 * Searches upward from stage.sectionCount, so stage-owned slots are never handed out. The
	 * prototype is copied to (x, y), and the slot number is stored in the copy's subType;
	 * renderOrder and sortedOrder refer back to actors by that number. Returns null when the array
	 * is full (an error is logged) or when the prototype is null.
	 */
	public static final Actor spawnActor(Actor prototype, short x, short y) {
		int actorIndex = stage.sectionCount;
		Actor result = null;

		while (true) {
			if (actorIndex >= actors.length) {
				ErrorLog.logError("CGame.createObject():扩展对象已超：80");
				actorIndex = -1;
				break;
			}

			if (actors[actorIndex] == null) {
				lastActorIndex = (short) actorIndex;
				break;
			}

			actorIndex++;
		}

		if ((actorIndex != -1) && (prototype != null)) {
			actors[actorIndex] = Actor.spawnCopy(prototype, x, y);
			actors[actorIndex].subType = (short) actorIndex;
			result = actors[actorIndex];
		}

		return result;
	}

	public static void stopSounds() {
		SoundManager.getInstance().pauseMusic();
	}

	/**
	 * Builds a new fighter for playerType. Its hitPoints[4] gains 5 per upgrade level, so level 3
	 * adds 15. stateMode 0 tells state 2 to do a full switch and scene reset before play.
	 */
	public static void startGame(byte levelToLoad) {
		Fighter playerActor = new Fighter();

		playerActor.statType = playerType;
		playerActor.setup(new short[15]);
		playerActor.hitPoints[4] += PlayerData.getInstance().levelB[playerType] * 5;
		playerActor.reset(false);
		playerActor.animId = sfxIds[playerType];
		player = playerActor;
		stateMode = 0;
		// Enters state 2, which starts the staged level load; the screen resources are loaded
		// after that.
		switchLevel(levelToLoad);
		GameScreen.loadResources();
		GameScreen.closePage();
	}

	/**
	 * Stores the spawn point for state 2. With stateMode 2, state 2 places the player there and
	 * does only the lighter switch reset.
	 */
	public static void startRespawn(byte levelToLoad, int posX, int posY, byte spawnSide) {
		respawnX = posX;
		respawnY = posY;
		respawnSide = spawnSide;
		stateMode = 2;
		switchLevel(levelToLoad);
	}

	/**
	 * Marks the tile map dirty only when the focus really changes. It then places the actor 400
	 * pixels below the top edge, the middle of an 800-pixel screen, and recomputes the view
	 * rectangles. velX and velY serve as the world position throughout this class.
	 */
	public static void setFocusActor(Actor actor) {
		if ((actor != null) && (actor != focusActor)) {
			TileMap.markDirty();
		}

		focusActor = actor;
		cameraY = actor.velY - 400;
		updateCameraBounds();
	}

	/**
	 * Draws in this order: stage background, tile layout at the camera, actors, effects, a black
	 * cover while fadeOutDone is set, the screen-effect slots, then hints, weather and animations
	 * on top. Screen effects also update their own counters here, so they advance only on frames
	 * that render the world.
	 */
	public static void renderWorld(Graphics canvasGraphics) {
		if (stage != null) {
			stage.drawBackground(canvasGraphics);
			stage.layout.paint(canvasGraphics, cameraX, cameraY);
		}

		drawActors(canvasGraphics);
		drawEffects(canvasGraphics);

		if (fadeOutDone) {
			fillScreen(canvasGraphics, 0);
		}

		for (byte slot = 0; slot < 3; slot++) {
			if (screenEffects[slot] != null) {
				switch (screenEffects[slot][0]) {
				case 0:
					// Kind 0 is a fixed shake for [1] frames. [2] is the step and [3] the total
					// offset so far. When time runs out the total is subtracted, restoring the
					// camera.
					if (screenEffects[slot][1]-- <= 0) {
						cameraY -= screenEffects[slot][3];
						screenEffects[slot] = null;
					} else {
						// The step is pointed back toward zero whenever the offset is non-zero.
						// With step 4 the offset goes 0, 4, 0, -4, 0, …
						if (screenEffects[slot][3] != 0) {
							if (screenEffects[slot][3] > 0) {
								if (screenEffects[slot][2] > 0) {
									screenEffects[slot][2] = -screenEffects[slot][2];
								}
							} else if (screenEffects[slot][2] < 0) {
								screenEffects[slot][2] = -screenEffects[slot][2];
							}
						}

						cameraY += screenEffects[slot][2];
						screenEffects[slot][3] += screenEffects[slot][2];
					}
					break;

				// Kind 1 is a decaying shake. Each time the offset returns to zero, the step
				// shrinks by one toward 0. With step -3 the offsets run 0, -2, 0, 1, 0; once the
				// step is 0 the leftover is undone and the slot is freed.
				case 1:
					if (screenEffects[slot][2] != 0) {
						if (screenEffects[slot][3] == 0) {
							if (screenEffects[slot][2] > 0) {
								screenEffects[slot][2]--;
							} else {
								screenEffects[slot][2]++;
							}
						} else if (screenEffects[slot][3] > 0) {
							if (screenEffects[slot][2] > 0) {
								screenEffects[slot][2] = -screenEffects[slot][2];
							}
						} else if (screenEffects[slot][2] < 0) {
							screenEffects[slot][2] = -screenEffects[slot][2];
						}

						cameraY += screenEffects[slot][2];
						shakeOffset += screenEffects[slot][2];
						screenEffects[slot][3] += screenEffects[slot][2];
					} else {
						cameraY -= screenEffects[slot][3];
						shakeOffset -= screenEffects[slot][3];
						screenEffects[slot] = null;
					}

					Log.d("SE_SHAKE_2", "shake:" + shakeOffset);
					break;

				// Kind 2 is a flash. [1] counts down and odd counts fill the screen with colour
				// [2]. The slot is freed on the first even count at or below zero.
				case 2:
					screenEffects[slot][1]--;

					if ((screenEffects[slot][1] & 0x1) != 0) {
						fillScreen(canvasGraphics, screenEffects[slot][2]);
					} else if (screenEffects[slot][1] <= 0) {
						screenEffects[slot] = null;
					}
					break;

				// Kind 3 alternates between colour [2] on odd counts and colour [3] on even counts
				// until [1] reaches zero.
				case 3:

					screenEffects[slot][1]--;

					if ((screenEffects[slot][1] & 0x1) != 0) {
						fillScreen(canvasGraphics, screenEffects[slot][2]);
					} else if (screenEffects[slot][1] > 0) {
						fillScreen(canvasGraphics, screenEffects[slot][3]);
					} else {
						screenEffects[slot] = null;
					}
					break;

				// Kind 4 fades to black. [1] is the alpha, placed in the top byte of an ARGB fill
				// and raised by [2] each frame. At 255 the screen is blacked and fadeOutDone is
				// set, so the cover stays.
				case 4:
					if (screenEffects[slot][1] < 255) {
						GraphicsUtil.fillRectAlpha(canvasGraphics, 0, 0, 480, 800, screenEffects[slot][1] << 24);
						screenEffects[slot][1] = screenEffects[slot][1] + screenEffects[slot][2];
					} else {
						fillScreen(canvasGraphics, 0);
						fadeOutDone = true;
						screenEffects[slot] = null;
					}
					break;

				// Kind 5 fades back in. The alpha in [1] drops by [2] each frame, and fadeOutDone
				// is cleared at once so renderWorld stops blacking the screen.
				case 5:
					if (screenEffects[slot][1] > 0) {
						fadeOutDone = false;
						GraphicsUtil.fillRectAlpha(canvasGraphics, 0, 0, 480, 800, screenEffects[slot][1] << 24);
						screenEffects[slot][1] = screenEffects[slot][1] - screenEffects[slot][2];
					} else {
						fadeOutDone = false;
						screenEffects[slot] = null;
					}
					break;

				// Kind 6 is a red border: [1] is frames left and [2] the total. Rings grow during
				// the first half and shrink during the second. With a total of 10, 8 frames left
				// gives 2 rings and 3 left gives 3.
				case 6:
					if (screenEffects[slot][1] <= 0) {
						screenEffects[slot] = null;
					} else {
						canvasGraphics.setColor(0xff0000);
						int pass;

						if (screenEffects[slot][1] > screenEffects[slot][2] >> 1) {
							pass = screenEffects[slot][2] - screenEffects[slot][1];
						} else {
							pass = screenEffects[slot][1];
						}

						// Draws one 1-pixel rectangle per ring, each inset by its ring number, so
						// the rings form a solid frame of that thickness.
						while (pass > 0) {
							canvasGraphics.drawRect(pass, pass, 480 - (pass << 1), 800 - (pass << 1));
							pass--;
						}

						screenEffects[slot][1]--;
					}
					break;

				default:
					break;
				}
			}
		}

		GameScreen.drawHints(canvasGraphics);
		WeatherEffects.draw(canvasGraphics);
		animPlayer.draw(canvasGraphics);
	}

	/**
	 * Covers the full 480x800 screen in one colour; the size is fixed.
	 */
	public static void fillScreen(Graphics canvasGraphics, int colorValue) {
		canvasGraphics.setColor(colorValue);
		canvasGraphics.fillRect(0, 0, 480, 800);
	}

	/**
	 * Draws frame iconID of the icon sprite. A negative id is only logged and nothing is drawn.
	 */
	public static final void drawIcon(Graphics canvasGraphics, int iconID, short x, short y) {
		if (iconID < 0) {
			ErrorLog.logError("drawPublicIcon() iconId < 0");
		} else {
			TileBank.sprites[TileBank.iconSpriteId].drawFrame(canvasGraphics, iconID, 0, x, y, false);
		}
	}

	/**
	 * The grade sheet is loaded on first use and split into five equal columns. Score 80 or less
	 * picks column 4, 81–160 column 3, 161–240 column 2, 241–320 column 1, and 321 or more column
	 * 0; for example 200 picks column 2. The cell is centred in bounds {x, y, w, h}.
	 */
	public static void drawGrade(Graphics canvasGraphics, int score, short[] bounds) {
		if (imgGrade == null) {
			imgGrade = GraphicsUtil.loadImage("sabcd");
		}

		int cellWidth = imgGrade.getWidth() / 5;
		int row = (score <= 80) ? 4
				: ((81 <= score) && (score <= 160)) ? 3
						: ((161 <= score) && (score <= 240)) ? 2
								: ((241 <= score) && (score <= 320)) ? 1 : (score >= 321) ? 0 : 0;
		canvasGraphics.drawRegion(imgGrade, row * cellWidth, 0, cellWidth, imgGrade.getHeight(), 0,
				bounds[0] + (bounds[2] >> 1), bounds[1] + (bounds[3] >> 1), Graphics.VCENTER | Graphics.HCENTER);
	}

	/**
	 * Copies the logo into logoBuffer in 3-pixel rows. Each row's amplitude grows by 1 every 28
	 * pixels down. Its phase comes from waveIndex and a row term that uses integer division before
	 * it becomes a double. The buffer is then drawn top-centred at (240,420).
	 */
	private static void drawWave(Graphics canvasGraphics, Image sourceImage) {
		int rowH = 3, posX = 0;
		int rowAmp = 1;
		// Truncated to an int, so the shift steps through 0 to 5 as waveIndex runs from 0 to 11.
		int shift = (int) (Math.PI * waveIndex / 6);
		int amplitude;

		for (int y = 0; y < (logoHeight - rowH); y += rowH) {
			rowAmp = (y / 28) + 1;
			amplitude = logoHeight / 28;
			double angle = amplitude * (logoHeight - y) / (y + 1);
			waveOffset = (int) (rowAmp * Math.sin(angle + shift));
			logoBufferGraphics.drawRegion(sourceImage, posX, y, logoWidth, rowH, 0, 0, y + waveOffset, 0);
		}

		// Advances the phase so the wave moves one step per frame.
		waveIndex = ++waveIndex % 12;
		canvasGraphics.drawRegion(logoBuffer, 0, 0, logoWidth, logoHeight, 0, 240, 420, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Draws one page of dialog text inside bounds, typewriter style. For every character up to
	 * dialogScrollStart + dialogCharCount it first applies every sign triple whose index equals
	 * that character. The page's end and final colour are stored for state 9.
	 */
	private static void drawDialog(Graphics canvasGraphics, short[] bounds) {
		short startX = bounds[0];
		int rowY = bounds[1] + 3;
		canvasGraphics.setColor(dialogColor);
		byte faceCount = 0;
		int lineBreaks = 0;
		int rowX = startX;

		for (int col = dialogScrollStart; col <= dialogScrollStart + dialogCharCount; col++) {
			int sign = 0;
			int insertNewline = 0;

			for (int entryIdx = 0; entryIdx < dialogLength && faceCount <= maxDialogLines; entryIdx++) {
				// sign walks the flat triple array three entries at a time. The loop also stops
				// early once faceCount passes maxDialogLines.
				if (col == dialogSigns[sign + 0]) {
					switch (dialogSigns[sign + 1]) {
					case 0:
						insertNewline = 1;
						break;

					case 1: {
						byte faceIndex = (byte) (dialogSigns[sign + 2] - 1);

						// A face that would overflow the right edge ends the page at this
						// character instead of wrapping.
						if ((rowX + 16) > ((bounds[0] + bounds[2]) - 2)) {
							lineBreaks++;
							rowX = bounds[0] + 2;
							rowY += 16;

							if (lineBreaks > 0) {
								dialogScrollEnd = col;
								continue;
							}
						}

						int shiftedX = (short) rowX;
						short shiftedY = (short) rowY;
						byte nextFace = (byte) (faceCount + 1);

						// Only the first five faces get their own animation state from dialogFaces
						// and are drawn. Later faces still take up 16 pixels.
						if (faceCount < 5) {
							shiftedX += 8;
							TileBank.sprites[TileBank.faceSpriteId].drawObject(canvasGraphics, faceIndex,
									dialogFaces[faceCount], (short) shiftedX, (short) (shiftedY + 8), false);
						}

						rowX += 16;
						faceCount = nextFace;
						break;
					}

					case 2: {
						short colorId = dialogSigns[sign + 2];
						canvasGraphics.setColor(GraphicsUtil.textColors[colorId]);
						break;
					}

					case 3:
						canvasGraphics.setColor(16777215);
						break;

					default:
						System.out.println("matchDialogSign():no match the dialog text sign = "
								+ dialogSigns[entryIdx + 1]);
						continue;
					}
				}

				sign += 3;
			}

			// Characters at or past dialogScrollEnd belong to the next page and are skipped.
			if (col < dialogScrollEnd) {
				char characterToDraw = dialogText.charAt(col);

				// Characters below code 127 use half the glyph width for the overflow test and
				// move the pen 6 pixels. Others use the full width and 12 pixels.
				int advanceWidth = (characterToDraw < 127) ? (byte) (BitmapFont.glyphSize >> 1)
						: BitmapFont.glyphSize;

				// lineBreaks is always positive after the increment, so the first forced break or
				// overflow ends the page. dialogScrollEnd is cut back to this character, and later
				// characters fail the test above. Each page therefore holds one row, and state 9
				// continues from here.
				if ((insertNewline != 0) || ((advanceWidth + rowX) > (bounds[0] + bounds[2]))) {
					lineBreaks++;
					rowX = bounds[0];
					rowY += 18;

					if (lineBreaks > 0) {
						dialogScrollEnd = col;
						continue;
					}
				}

				int currentColor = canvasGraphics.getColor();
				TextDrawer.drawText(canvasGraphics, String.valueOf(characterToDraw), rowX, rowY, Graphics.TOP | Graphics.LEFT, currentColor);
				rowX += characterToDraw < 127 ? 6 : 12;

				// Drawing the final character marks the whole text as shown, which is what state 9
				// checks before it leaves.
				if (col == (dialogText.length() - 1)) {
					dialogScrollEnd = dialogText.length();
				}
			}
		}

		// Saved so the next page starts in the colour this page ended with.
		dialogColorBase = canvasGraphics.getColor();
	}

	public static final void removeEffect(short effectId) {
		effects[effectId] = null;
	}

	/**
	 * Allows only one effect of each kind at a time. A request for a kind already present is
	 * dropped silently, not queued. Otherwise the lowest free slot is used. With all three slots
	 * busy the request is logged and discarded.
	 */
	public static final void addScreenEffect(int[] effectData) {
		int target = -1;

		for (byte slot = 0; slot < 3; slot++) {
			if (screenEffects[slot] == null) {
				if (target < 0) {
					target = slot;
				}
			} else if (screenEffects[slot][0] == effectData[0]) {
				return;
			}
		}

		if (target >= 0) {
			screenEffects[target] = effectData;
		} else {
			ErrorLog.logError("屏幕特效已满，最大同时可以共存数量:3");
		}
	}

	/**
	 * Bubble-sorts values in ascending order, swapping flags and ranks in step. It then writes
	 * them back in reverse, descending, into the static score tables; callers pass those same
	 * tables. Example: values [5, 9, 7] end as [9, 7, 5], and each flag and rank stays with its
	 * value.
	 */
	private static void sortScores(int[] values, boolean[] flags, int[] ranks) {
		for (int step = 1; step < values.length; step++) {
			int idx = values.length - 1;

			while (idx >= step) {
				if (values[idx] < values[idx - 1]) {
					int tmpValue = values[idx - 1];
					boolean tmpFlag = flags[idx - 1];
					int tmpRank = ranks[idx - 1];
					values[idx - 1] = values[idx];
					flags[idx - 1] = flags[idx];
					ranks[idx - 1] = ranks[idx];
					values[idx] = tmpValue;
					flags[idx] = tmpFlag;
					ranks[idx] = tmpRank;
				}

				idx--;
			}
		}

		int[] sortedValues = new int[11];
		boolean[] sortedFlags = new boolean[11];
		int[] sortedRanks = new int[11];
		int top = values.length - 1;
		int bottom = 0;

		// Fills the new arrays from the top index down while reading from the bottom up, which
		// reverses the order.
		while ((top >= 0) && (bottom <= highScores.length - 1)) {
			sortedValues[top] = values[bottom];
			sortedFlags[top] = flags[bottom];
			sortedRanks[top] = ranks[bottom];
			top--;
			bottom++;
		}

		for (int slot = 0; slot < highScores.length; slot++) {
			highScores[slot] = sortedValues[slot];
			scoreUnlocked[slot] = sortedFlags[slot];
			scoreStars[slot] = sortedRanks[slot];
		}
	}

	/**
	 * flags is a bitset of sprite ids to keep. A kept sprite marks the blocks it uses in markMap.
	 * Every other loaded sprite is released. Then every loaded block that no kept sprite marked is
	 * released. An empty keep set, as run() passes at shutdown, frees every sprite and block.
	 */
	private static final void releaseUnused(long[] flags) {
		long[] markMap = new long[(TileBank.blockCount / 64) + 1];

		for (int spriteIdx = 0; spriteIdx < TileBank.spriteCount; spriteIdx++) {
			if ((flags[spriteIdx / 64] & (1L << (spriteIdx % 64))) != 0) {
				if (TileBank.sprites[spriteIdx] != null) {
					TileBank.sprites[spriteIdx].markUsed(markMap);
				}
			} else if (TileBank.sprites[spriteIdx] != null) {
				TileBank.sprites[spriteIdx].release();
				TileBank.sprites[spriteIdx] = null;
			}
		}

		for (int blockIdx = 0; blockIdx < TileBank.blockCount; blockIdx++) {
			if ((TileBank.blocks[blockIdx] != null) && ((markMap[blockIdx / 64] & (1L << (blockIdx % 64))) == 0)) {
				TileBank.blocks[blockIdx].release();
				TileBank.blocks[blockIdx] = null;
			}
		}
	}

	/**
	 * Both edges count. rect is {x, y, w, h}, so {10, 20, 30, 40} accepts x from 10 to 40 and y
	 * from 20 to 60.
	 */
	public static boolean inRect(int x, int y, short[] rect) {
		return (x >= rect[0]) && (x <= (rect[0] + rect[2])) && (y >= rect[1]) && (y <= (rect[1] + rect[3]));
	}

	/**
	 * Chooses the actor class from the entry parameter of layerType. Codes 0 and -11 create
	 * nothing and return null. Unlisted codes get a plain Actor.
	 */
	public static final Actor createActor(int layerType) {
		Actor result = null;

		switch (TileBank.entryParams[layerType]) {
		case 0:
		case -11:
			break;

		case -10:
			result = new ChaserEnemy();
			break;
		case 109:
		case 60:
			result = new ChaserEnemy();
			break;
		case 103:
		case 104:
		case 100:
			result = new ScriptedSprite();
			break;
		case 30:
			result = new ShooterEnemy();
			break;

		case 90:
			result = new PathWalkerEnemy();
			break;
		case 91:
			result = new ShuttleEnemy();
			break;
		default:
			result = new Actor();
			break;
		}

		return result;
	}

	/**
	 * Centres a 360x400 box on the 480x800 screen. Shift binds looser than subtraction, so x =
	 * (480 - 360) >> 1 = 60 and y = 200. The help text is then laid out into that box.
	 */
	public static void initMenuLayout() {
		imgTechBanner = GraphicsUtil.loadImage("tech");
		dialogRect[2] = 360;
		dialogRect[3] = 400;
		dialogRect[0] = (short) (480 - dialogRect[2] >> 1);
		dialogRect[1] = (short) (800 - dialogRect[3] >> 1);
		GraphicsUtil.layoutText(GameData.helpText, dialogRect);
	}

	/**
	 * Runs in two phases. The first switch frees what the current state loaded. The second loads
	 * what the new state needs. Only after both is gameState replaced, so both phases can still
	 * see the old state. Several branches skip their work when going to or coming back from state
	 * 15, which pauses the music, so a pause keeps the current screen's assets.
	 */
	public static void changeState(byte newState) {
		frameCounter = 0;

		// Clears frameCounter before either phase, so every state starts its timers at 0.
		switch (gameState) {
		case 0:
			imgBgA = null;
			imgBgB = null;
			imgBgC = null;
			imgStory = null;
			break;

		case 1:
			if (newState != 15) {
				imgStory = null;
				menuAnimA = null;
				TileBank.unloadUnused();
				menuSubState = -1;
				imgChars = null;
				imgTechBanner = null;
				menuPage = 2;
				menuReady = false;
				menuAction = 0;
				// Frees the title wind layers. Re-entering state 1 creates new ones.
				titleFx.releaseImages();
				titleFx = null;
			}
			break;

		case 2:
			imgLoadingBar = null;
			imgPoint = null;
			slidingPanels = null;
			// When loading finishes, MSG_FULL_SCREEN_AD is posted to the activity's handler, which
			// runs it on the UI thread.
			Message adMsg = new Message();
			adMsg.what = MainActivity.MSG_FULL_SCREEN_AD;
			MainActivity.mActivity.handler.sendMessage(adMsg);
			break;

		case 3:
			if (newState != 15) {
				GameScreen.selectedIndex = -1;
				KeyState.reset();
			}
			break;

		case 4:
			// Leaving the result screen clears this round's counters and frees the result icons.
			// loadGameImages reloads them next time.
			resetRoundStats();
			statusIcons = null;
			break;

		case 6:
			imgPassGame = null;
			imgPassBg = null;
			break;

		case 8:
			if (newState != 15) {
				LevelData.clearPicture();
			}
			break;

		case 9:
			dialogSpeaker = null;
			dialogText = null;
			dialogLength = 0;
			dialogSigns = null;
			GraphicsUtil.textMode = 1;
			dialogActive = false;
			break;

		case 11:
			if (newState != 15) {
				GameScreen.resetSelection();
			}
			break;

		case 13:
			choiceTitle = null;
			choiceLabels = null;
			dialogBox = null;
			GraphicsUtil.textMode = 0;
			dialogActive = false;
			break;

		case 14:
			imgStory = null;
			break;

		case 16:
			imgStory = null;
			imgTopOverlay = null;
			imgBottomOverlay = null;
			break;

		case 23:
			imgLevelBoard = null;
			imgRank = null;
			break;

		default:
			break;
		}

		switch (newState) {
		case 0:
			logoImage1 = GraphicsUtil.loadImage("logo_1");
			logoImage2 = GraphicsUtil.loadImage("logo_2");
			logoImage3 = GraphicsUtil.loadImage("logo_3");
			imgPause = GraphicsUtil.loadImage("pause");

			// The first logo image sets the size of the wave buffer. That buffer is filled with a
			// solid colour once here, and drawWave then paints over it.
			Image waveImg = logoImage1;
			logoWidth = waveImg.getWidth();
			logoHeight = waveImg.getHeight();
			logoBuffer = Image.createImage(logoWidth, logoHeight);
			logoBufferGraphics = logoBuffer.getGraphics();
			logoBufferGraphics.setColor(0x8DF3F5);
			logoBufferGraphics.fillRect(0, 0, logoBuffer.getWidth(), logoBuffer.getHeight());
			// The splash starts fully covered. State 0 then lowers this alpha to fade the logo in.
			fadeAlpha = 0xff;
			break;

		case 1:
			Message topBannerMsg = new Message();
			topBannerMsg.what = MainActivity.MSG_TOP_BANNER;
			MainActivity.mActivity.handler.sendMessage(topBannerMsg);
			levelNo = -1;
			prevLevel = -1;
			KeyState.reset();
			TileBank.loadSprite((short) 0);
			TileBank.loadSprite((short) 68);
			// Gives every part of menu sprite 0 its own two-byte animation state, one set for the
			// lower animation and one for the cursor.
			menuAnimA = new byte[TileBank.sprites[0].partCount][2];
			menuAnimB = new byte[TileBank.sprites[0].partCount][2];
			imgTech = GraphicsUtil.loadImage("tech");
			imgTech1 = GraphicsUtil.loadImage("tech1");
			imgAbout4 = GraphicsUtil.loadImage("about4");
			imgAbout1 = GraphicsUtil.loadImage("about1");
			imgExit = GraphicsUtil.loadImage("exit");
			imgYes = GraphicsUtil.loadImage("yes");
			imgNo = GraphicsUtil.loadImage("no");
			imgBack = GraphicsUtil.loadImage("back");
			imgLoading = GraphicsUtil.loadImage("loading");
			imgSiwan = GraphicsUtil.loadImage("siwan");
			imgPause = GraphicsUtil.loadImage("pause");
			imgChoose = GraphicsUtil.loadImage("choose");
			imgPay = GraphicsUtil.loadImage("jifei");
			imgHint = GraphicsUtil.loadImage("tishi");
			imgRank = GraphicsUtil.loadImage("paihang");
			imgLevelBoard = GraphicsUtil.loadImage("guanka");
			imgDrag = GraphicsUtil.loadImage("tuozhuai");
			imgTap = GraphicsUtil.loadImage("dianji");
			imgBackground = GraphicsUtil.loadImage("beijing");
			imgReset = GraphicsUtil.loadImage("chongzhi");
			imgResetBtn = GraphicsUtil.loadImage("reset");
			imgOver = GraphicsUtil.loadImage("over");
			imgChars = GraphicsUtil.loadImage("zi");
			imgTechBanner = GraphicsUtil.loadImage("czsm");
			imgFm = GraphicsUtil.loadImage("fm_bg");
			titleFx = new WindLayers();
			menuCursorFrame = 5;
			SoundManager.getInstance().playMusic(0);
			break;

		case 2:
			loadStep = 0;
			pointPhase = 0;
			imgLoadingBar = GraphicsUtil.loadImage("game_load");
			imgPoint = GraphicsUtil.loadImage("point");
			pointSlot = 0;
			slidingPanels = new SlidingPanels();
			menuSub = -1;
			// Starts the loader thread. State 2 keeps drawing panels until loadStep reaches 100.
			new GameThread().start();
			break;

		case 3:
			// Skips the setup when play resumes from state 15.
			if (gameState != 15) {
				imgLw1 = GraphicsUtil.loadImage("lw1");
				imgLw = GraphicsUtil.loadImage("lw");
				loadProgress = 0;
				levelReady = false;
				player.immune = false;
				KeyState.reset();

				// On level 1, the promo overlay is shown only when PlayerData is not enabled. Its
				// page animation is reset so it plays from the start.
				if ((levelNo == 1) && PlayerData.getInstance().enabled) {
					promoActive = false;
				} else if ((levelNo == 1) && !PlayerData.getInstance().enabled) {
					promoActive = true;
					GameScreen.pages[20].reset();
				}

				Message bottomBannerMsg = new Message();
				bottomBannerMsg.what = MainActivity.MSG_BOTTOM_BANNER;
				MainActivity.mActivity.handler.sendMessage(bottomBannerMsg);
			}
			break;

		// Result screen. baseScore is the energy percent and damagePct is 100 minus damage as a
		// percent of max hit points; each is floored at 0 before being summed. Example: energy 30
		// of 40 gives 75, and damage 20 of 100 gives 80, so scoreTotal is 155.
		case 4: {
			PlayerData.getInstance().addChips(bonusCount);
			loadGameImages();
			stageOver = false;
			GameScreen.bonusStage = 0;
			GameScreen.bonusCount = 0;
			roundScoreA = 0;
			roundScoreD = 0;
			int baseScore = (currentEnergy * 100) / maxEnergy;
			int damagePct = 100 - ((damageTaken * 100) / player.hitPoints[1]);
			scoreTotal = 0;

			if (baseScore < 0) {
				baseScore = 0;
			}

			scoreTotal += baseScore;

			if (damagePct < 0) {
				damagePct = 0;
			}

			scoreTotal += (short) damagePct;
			GameScreen.pages[9].reset();

			// The story grade adds four parts: energy percent, bonus percent (0 when there was no
			// bonus), 20 per hitCount + 1, and rage × 30 capped at 100. Each level keeps its best
			// grade and its best of bonusScore + 100 per combo.
			if (storyMode) {
				baseScore = (currentEnergy * 100) / maxEnergy;
				int extra = ((bonusMax == 0) ? 0 : (bonusCount * 100) / bonusMax) + baseScore;
				extra += (player.hitCount + 1) * 20;
				extra += (Fighter.getRage() * 30 > 100) ? 100 : Fighter.getRage() * 30;

				int record = TileFlags.bestGrades[levelNo];
				TileFlags.bestGrades[levelNo] = (record > extra) ? record : extra;

				// Clearing the highest unlocked level unlocks the next one. Replaying an older
				// level does not.
				if (TileFlags.unlockedLevel == levelNo) {
					TileFlags.unlockedLevel++;
				}

				baseScore = bonusScore + (comboCount * 100);
				int bestCombo = TileFlags.bestScores[levelNo];
				TileFlags.bestScores[levelNo] = bestCombo > baseScore ? bestCombo : baseScore;

				// Records which branch was taken on this level index, then resets both branch
				// values and saves.
				if (branchChoice == 0) {
					TileFlags.flags[levelIndex][1] = true;
				} else if (branchChoice == 1) {
					TileFlags.flags[levelIndex][2] = true;
				}

				branchChoice = 0;
				levelIndex = 0;
				SaveManager.save("PRMS_LEVEL");
			}
			break;
		}

		// Final clear. Same bookkeeping as state 4, except that unlockedLevel never goes past 6.
		case 6:
			imgPassGame = GraphicsUtil.loadImage("pass_game");
			imgPassBg = GraphicsUtil.loadImage("pass_game_bg");
			PlayerData.getInstance().addChips(bonusCount);
			roundScoreA = 0;
			roundScoreD = 0;

			if (storyMode) {
				int baseScore = (currentEnergy * 100) / maxEnergy;
				int extra = ((bonusMax == 0) ? 0 : (bonusCount * 100) / bonusMax) + baseScore;
				extra += (player.hitCount + 1) * 20;
				extra += (Fighter.getRage() * 30 > 100) ? 100 : Fighter.getRage() * 30;

				int record = TileFlags.bestGrades[levelNo];
				TileFlags.bestGrades[levelNo] = (record > extra) ? record : extra;

				if ((TileFlags.unlockedLevel == levelNo) && (TileFlags.unlockedLevel < 6)) {
					TileFlags.unlockedLevel++;
				}

				baseScore = bonusScore + (comboCount * 100);
				int bestCombo = TileFlags.bestScores[levelNo];
				TileFlags.bestScores[levelNo] = bestCombo > baseScore ? bestCombo : baseScore;

				if (branchChoice == 0) {
					TileFlags.flags[levelIndex][1] = true;
				} else if (branchChoice == 1) {
					TileFlags.flags[levelIndex][2] = true;
				}

				branchChoice = 0;
				levelIndex = 0;
				SaveManager.save("PRMS_LEVEL");
			}
			break;

		case 8:
			if (gameState != 15) {
				LevelData.enterLevel();
			}
			break;

		// Starts dialog track dialogTrack for the speaker in dialogActorId, with the first page,
		// white text and no characters shown yet.
		case 9:
			dialogSpeaker = getActor(dialogActorId);
			dialogText = levelData.levelText[dialogTrack];
			// The script array is read as triples, so its length divided by 3 gives the number of
			// signs.
			dialogLength = (dialogSigns = levelData.levelScripts[dialogTrack]).length / 3;
			dialogScrollStart = 0;
			dialogScrollEnd = dialogText.length();
			dialogColor = 16777215;
			dialogTick = 0;

			switch (dialogMode) {
			case 0:
				dialogCharCount = 0;
				dialogBox = null;
				break;

			case 1:
				dialogScript = 2;
				dialogBox = null;
				dialogCharCount = 0;
				break;

			default:
				break;
			}

			GameScreen.resetPlaneFrames(dialogScript);
			break;

		case 11:
			if (gameState != 15) {
				KeyState.reset();
				GameScreen.resetSelection();
			}
			break;

		case 12:
			frameCounter = 0;
			break;

		// Opens the choice box. Its height allows one 15-pixel row per option plus the title, plus
		// 8 pixels; three options give 68. Its width is the title's measured width. The box is
		// centred on (240,400).
		case 13:
			choiceTitle = LevelData.choiceTitles[choiceSlot];
			choiceLabels = LevelData.levelChoices[choiceSlot];
			dialogScrollStart = 0;
			dialogScrollEnd = choiceTitle.length();
			choiceIndex = 0;
			KeyState.reset();

			short panelHeight = (short) (((choiceLabels.length + 1) * 15) + 8);
			short panelWidth = TextDrawer.measureText(choiceTitle);
			dialogBox = new short[] { (short) (240 - (panelWidth >> 1)), (short) (400 - (panelHeight >> 1)),
					panelWidth, panelHeight };
			GraphicsUtil.textMode = 0;
			dialogActive = false;
			break;

		case 14:
			imgStory = GraphicsUtil.loadImage("music");
			break;

		case 15:
			SoundManager.getInstance().pauseMusic();
			break;

		case 23:
			resetProgress();
			break;

		default:
			break;
		}

		// Set last so that the exit branch and the entry branches can still read the old state.
		prevState = gameState;
		gameState = newState;
	}

	/**
	 * Entries past the 120-slot capacity are dropped.
	 */
	private static void addToRenderOrder(Actor actor) {
		if (renderCount < renderOrder.length) {
			renderOrder[renderCount++] = actor.subType;
		}
	}

	public static void drawTechScreen(Graphics canvasGraphics) {
		fillScreen(canvasGraphics, 0);
		canvasGraphics.drawImage(imgTechBanner, 240, 400, Graphics.VCENTER | Graphics.HCENTER);
	}

	/**
	 * Draws the title and a white rule under it, then one centred row per option every 15 pixels.
	 * The selected option is red and the rest are white.
	 */
	private static void drawChoices(Graphics canvasGraphics, short[] bounds) {
		TextDrawer.drawText(canvasGraphics, choiceTitle, bounds[0], bounds[1] + 4, Graphics.TOP | Graphics.LEFT, 0);
		canvasGraphics.setColor(0xffffff);
		canvasGraphics.drawLine(bounds[0] + 6, bounds[1] + 12 + 4, bounds[0] + bounds[2] - 6, bounds[1] + 12 + 4);

		for (int idx = 0; idx < choiceLabels.length; idx++) {
			if (choiceIndex == idx) {
				TextDrawer.drawText(canvasGraphics, choiceLabels[idx], bounds[0] + (bounds[2] >> 1),
						(idx + 1) * 15 + (bounds[1] + 9), Graphics.TOP | Graphics.HCENTER, 0xFF0000);
			} else {
				TextDrawer.drawText(canvasGraphics, choiceLabels[idx], bounds[0] + (bounds[2] >> 1),
						(idx + 1) * 15 + (bounds[1] + 9), Graphics.TOP | Graphics.HCENTER, 0xffffff);
			}
		}
	}

	/**
	 * Turns the keys with masks 4 and 8 into volume steps of -1 and +1. No limits are applied
	 * here.
	 */
	public static void adjustVolume() {
		if (KeyState.isPressed(4)) {
			GraphicsUtil.volumeLevel -= 1;
		}

		if (KeyState.isPressed(8)) {
			GraphicsUtil.volumeLevel += 1;
		}
	}

	/**
	 * Also stores the track in the stage, so paint can restart the same music after the app
	 * returns from the background.
	 */
	public static void playStageMusic(byte track) {
		SoundManager.getInstance().playMusic(track);
		stage.musicTrack = track;
	}

	/**
	 * Only actors with flag 16 are depth-sorted. A binary search finds where sortKey fits in the
	 * descending list, and later entries shift one place right. Example: keys [30, 20, 10] plus 25
	 * inserts at position 1. The method does nothing once sortCount reaches the array size.
	 */
	private static void insertSorted(Actor obj) {
		if ((obj instanceof ShuttleEnemy) && !obj.hasFlag(16)) {
			System.out.println("hehe");
		}

		if (obj.hasFlag(16) && (sortCount < sortedOrder.length)) {
			if (sortCount > 0) {
				short lastY = obj.sortKey;

				// 二分查找
				int left = 0;
				int right = sortCount - 1;
				int idx = -1;

				while (left <= right) {
					idx = (left + right) >> 1;

					if (lastY > actors[sortedOrder[idx]].sortKey) {
						if ((idx != 0) && (lastY >= actors[sortedOrder[idx - 1]].sortKey)) {
							right = idx - 1;
							continue;
						}
					} else if (lastY < actors[sortedOrder[idx]].sortKey) {
						// A smaller key belongs after idx. If the next key is also no larger, the
						// search keeps going right. Otherwise it inserts just after idx.
						if ((idx != (sortCount - 1)) && (lastY <= actors[sortedOrder[idx + 1]].sortKey)) {
							left = idx + 1;
							continue;
						}

						idx++;
					}

					break;
				}

				// idx can equal sortCount when the new key is the smallest, in which case nothing
				// needs to shift.
				short insertPos = (short) idx;

				if (insertPos != sortCount) {
					for (short rightIdx = sortCount; rightIdx > insertPos; rightIdx--) {
						sortedOrder[rightIdx] = sortedOrder[rightIdx - 1];
					}
				}

				sortedOrder[insertPos] = obj.subType;
				sortCount++;
			} else {
				sortedOrder[sortCount++] = obj.subType;
			}
		}
	}

	/**
	 * Runs from the top slot down, so lower-numbered effects are drawn last and cover higher ones.
	 */
	public static final void drawEffects(Graphics canvasGraphics) {
		for (int idx = 999; idx >= 0; idx--) {
			if (effects[idx] != null) {
				effects[idx].draw(canvasGraphics);
			}
		}
	}

	/**
	 * Moves the camera by cameraSpeed and recomputes the view rectangles that updateActors tests
	 * against.
	 */
	public static void scrollCamera() {
		cameraY += cameraSpeed;
		updateCameraBounds();
	}

	/**
	 * Keeps the previous level number, then always goes through the loading state, where
	 * runLoadStep reads levelNo.
	 */
	private static void switchLevel(byte levelToLoad) {
		prevLevel = levelNo;
		levelNo = levelToLoad;
		changeState((byte) 2);
	}

	/**
	 * Draws the depth list from its last entry, lowest key, to its first. ChaserEnemy actors are
	 * held back for a second pass, so they always appear above everything else.
	 */
	public static final void drawActors(Graphics canvasGraphics) {
		for (int i = sortCount - 1; i >= 0; i--) {
			Actor obj = actors[sortedOrder[i]];

			if (!(obj instanceof ChaserEnemy)) {
				obj.render(canvasGraphics, obj.velX - cameraX, obj.velY - cameraY);
			}
		}

		for (int i = sortCount - 1; i >= 0; i--) {
			Actor obj = actors[sortedOrder[i]];

			if (obj instanceof ChaserEnemy) {
				obj.render(canvasGraphics, obj.velX - cameraX, obj.velY - cameraY);
			}
		}
	}

	/**
	 * Empties all 1000 slots, including the top 100 that clearLowerEffects keeps.
	 */
	public static final void clearEffects() {
		for (int idx = 999; idx >= 0; idx--) {
			effects[idx] = null;
		}
	}

	/**
	 * Advances the current state for one frame and then draws it. A state can call changeState
	 * partway through its logic, so each drawing block first checks that gameState is unchanged; a
	 * state never draws with assets it has just freed.
	 */
	private static void runState(Graphics canvasGraphics) {
		switch (gameState) {
		case 0:
			splashTick++;

			// After 85 ticks the splash gives way to state 14, and the check below then skips
			// drawing.
			if (splashTick > 85) {
				changeState((byte) 14);
			}

			if (gameState == 0) {
				fillScreen(canvasGraphics, 0xFFFFFF);

				if ((splashTick >= 0) && (logoImage2 != null)) {
					canvasGraphics.drawImage(logoImage2, 240, 420, Graphics.BOTTOM | Graphics.HCENTER);
					drawWave(canvasGraphics, logoImage1);
				}

				int fadeColor;

				// Fade-in: alpha drops 12 per tick from 255. After tick 10 it is 135, and it never
				// goes below 0.
				if ((splashTick >= 0) && (splashTick <= 20)) {
					fadeAlpha -= 12;

					if (fadeAlpha < 0) {
						fadeAlpha = 0;
					}

					fadeColor = fadeAlpha << 24;
				} else if ((splashTick < 60) || (splashTick > 80)) {
					fadeColor = 0;
				} else {
					fadeAlpha += 12;

					if (fadeAlpha > 0xff) {
						fadeAlpha = 0xff;
					}

					fadeColor = fadeAlpha << 24;
				}

				canvasGraphics.setClip(0, 0, 480, 800);
				GraphicsUtil.fillRectAlpha(canvasGraphics, 0, 0, 480, 800, fadeColor);

				if (splashTick > 80) {
					fillScreen(canvasGraphics, 0);
				}
			}
			break;

		case 1:
			switch (menuSubState) {
			case -5:
				if (KeyState.isPressed(20608)) {
					changeState((byte) -1);
					running = false;
				} else if (KeyState.isPressed(8192)) {
					menuSubState = -1;
				}
				break;

			// Main menu keys. Key mask 20608 activates the item under the cursor. The other masks
			// move the cursor. Without a loaded save, item 1 is skipped in both directions: up
			// from 2 lands on 0 and down from 0 lands on 2. Moving past either end wraps between 0
			// and 5.
			case -1:
			case 0:
				if (KeyState.isPressed(20608)) {
					switch (menuCursorSub) {
					case -5:
						changeState((byte) -1);
						running = false;
						break;

					// Resets every run counter for a fresh game. A tampered data file stops here.
					// Otherwise an existing save opens page 12, and with no save the game goes to
					// page 1.
					case 0:
						newRecord = true;
						prevScore = 0;
						extraScore = 0;
						bonusScore = 0;
						bonusCount = 0;
						comboCount = 0;
						Fighter.counters = new int[5];
						scoreUnlocked = new boolean[11];
						scoreUnlocked[10] = true;
						scoreStars[10] = 0;

						if (GameData.validFile && GameData.isTampered()) {
							break;
						}

						if (SaveManager.loaded) {
							GameScreen.pageSub = 5;
							GameScreen.openPage((byte) 12);
							changeState((byte) 11);
							break;
						}

						GameScreen.switchPage((byte) 1);
						break;

					case 1:
						menuSubState = 1;
						initMenuLayout();
						break;

					case 2:
						GameScreen.pageSub = 1;
						GameScreen.openPage((byte) 12);
						changeState((byte) 11);
						break;

					case 5:
						changeState((byte) 22);
						break;

					default:
						break;
					}
				} else if (KeyState.isPressed(1) || KeyState.isPressed(4)) {
					if ((menuCursorSub == 2) && !SaveManager.loaded) {
						menuCursorSub -= 2;
					} else {
						menuCursorSub -= 1;
					}

					if (menuCursorSub < 0) {
						menuCursorSub = 5;
					}
				} else if (KeyState.isPressed(2) || KeyState.isPressed(8)) {
					if ((menuCursorSub == 0) && !SaveManager.loaded) {
						menuCursorSub += 2;
					} else {
						menuCursorSub += 1;
					}

					if (menuCursorSub > 5) {
						menuCursorSub = 0;
					}
				}
				break;

			case 1:
				if (KeyState.isPressed(8192)) {
					menuSubState = -1;
				}
				break;

			case 2:
				if (KeyState.isPressed(8192)) {
					if (!GameScreen.exitDialog) {
						menuSubState = -1;
						changeState((byte) 1);
					} else {
						GameScreen.switchPage((byte) 0);
					}
				} else if (KeyState.isPressed(2)) {
					menuSub = 1;
				} else if (KeyState.isPressed(1)) {
					menuSub = 0;
				} else if (KeyState.isPressed(20608)) {
					menuSubState = -1;

					switch (menuSub) {
					case 0:
						SoundManager.getInstance().playEffect(ResourceLoader.getSoundId(ResourceLoader.stateOff));
						menuSubState = -1;
						break;

					case 1:
						SoundManager.getInstance().playEffect(ResourceLoader.getSoundId(ResourceLoader.stateOff));
						SoundManager.getInstance().disableEffects();
						SoundManager.getInstance().disableMusic();
						menuSubState = -1;
						break;

					default:
						break;
					}
				}
				break;

			case 4:
				if (KeyState.isPressed(8192)) {
					menuSubState = -1;
				}
				break;

			case 5:
				if (KeyState.isPressed(8192)) {
					menuSubState = -1;
				} else if (KeyState.isPressed(20608)) {
					changeState((byte) -1);
					running = false;
				}
				break;

			default:
				break;
			}

			// The menu logic may have left state 1, so drawing happens only if it has not. With
			// paintLocked set, the frame is also drawn into the 480x800 buffer.
			if (1 == gameState) {
				if (paintLocked) {
					if (offscreenBuffer == null) {
						offscreenBuffer = Image.createImage(480, 800);
					}

					drawMenu(offscreenBuffer.getGraphics());
				}

				drawMenu(canvasGraphics);

				if (menuPending) {
					SoundManager.getInstance().playEffect(ResourceLoader.getSoundId(ResourceLoader.stateOff));
					GameScreen.pageSub = 1;
					GameScreen.switchPage((byte) 12);
					menuPending = false;
				}
			}
			break;

		case 2:
			// The level starts only when loading has reached step 100 and the panels report they
			// are finished.
			if (loadStep >= 100) {
				slidingPanels.paused = false;

				if (slidingPanels.isFinished()) {
					switch (stateMode) {
					case 0:
						resetAchievements();
						break;

					// No break on purpose. A respawn first places the player, then falls through
					// to the lighter switch reset used by stateMode 1.
					case 2:
						player.setVelocity((short) respawnX, (short) respawnY);
					case 1:
						resetAchievementsProgress();
						break;

					default:
						break;
					}

					// The camera follows the stage's chosen actor when there is one. Otherwise it
					// follows the player.
					if ((stage.specialValue >= 0) && (actors[stage.specialValue] != null)) {
						setFocusActor(actors[stage.specialValue]);
					} else {
						setFocusActor(player);
					}

					clearScreenEffects();
					clearEffects();
					animPlayer.clear();
					KeyState.reset();

					if (stage.isFlagSet()) {
						SaveManager.save("PRMS_ROL");
						resetRoundStats();
						player.magnetActive = false;
					}

					// Adds this stage's actor count to the energy total used for the result
					// percentages.
					maxEnergy += stage.actorCount;
					GameScreen.updateAnimation(player, (byte) 1);
					GameScreen.updateAnimation(player, (byte) 0);
					player.activate();
					// One update pass builds the render and depth lists, so the first frame of
					// state 3 has something to draw.
					updateActors();
					playStageMusic(stage.musicTrack);
					changeState((byte) 3);
				}
			}

			if (2 == gameState) {
				fillScreen(canvasGraphics, 0);
				slidingPanels.drawPanels(canvasGraphics);

				if (slidingPanels.opening) {
					slidingPanels.paused = true;
				}
			}
			break;

		case 3:
			// While the shop or promo overlay is open, nothing in the world advances. The drawing
			// below still runs.
			if (!shopOpen && !promoActive) {
				StageMap.setEnabled(8, 21, false);
				updateActors();

				if (Fighter.revive) {
					if (invincibleTicks++ > 200) {
						Fighter.revive = false;
						invincibleTicks = 0;
					}
				}

				if (Fighter.blocking) {
					if (shieldTicks++ > 100) {
						shieldTicks = 0;
						Fighter.blocking = false;
					}
				}

				// Fighter.rageUsed spawns shot pattern 12 once and starts the timer. One second
				// later a three-second window opens, during which every living ChaserEnemy is
				// engaged on each frame. Example: rage at 0 ms, window from 1000 ms to about 4000
				// ms.
				if (Fighter.rageUsed) {
					short startFrame = AnimData.shotPatterns[12][0][0];
					Sprite.spawnSprites(player, startFrame, true);
					Fighter.rageUsed = false;
					rageActive = true;
					hintStartMillis = System.currentTimeMillis();
				}

				if (rageActive) {
					long now = System.currentTimeMillis();

					if ((now - hintStartMillis >= 1000) && (hintStartMillis != -1)) {
						hintShowing = true;
						hintStartMillis = -1;
						hintEndMillis = now;
					}

					if (hintShowing) {
						if (now - hintEndMillis <= 3000) {
							wakeEnemies();
						} else {
							rageActive = false;
							hintShowing = false;
							hintEndMillis = -1;
							hintStartMillis = -1;
						}
					}
				}

				if (slowMotion) {
					player.tick();
					player.updateCharge();
				} else {
					animateSprites();
					updateEffects();
					scrollCamera();
					// Keys count only while player.state is not 1. Key 8192 opens page 0 and posts
					// the full-screen ad message. Key 16 refills hitPoints[0] to hitPoints[1] and
					// fires pattern 15. If skill 0 then advances, stats are recomputed and
					// hitPoints[4] grows by one.
					if (player.state != 1) {
						if (KeyState.isPressed(8192)) {
							GameScreen.switchPage((byte) 0);
							Message adMsg = new Message();
							adMsg.what = MainActivity.MSG_FULL_SCREEN_AD;
							MainActivity.mActivity.handler.sendMessage(adMsg);
						}

						if (KeyState.isPressed(16)) {
							player.hitPoints[0] = player.hitPoints[1];

							short bombFrame = AnimData.shotPatterns[15][0][0];
							Sprite.spawnSprites(player, bombFrame, true);

							if (player.skills[0].advance()) {
								player.recalculateStats();
								player.level2 = 0;
								player.hitPoints[4] += 1;
								player.resetTimer();
							}
						}
					}
				}
			}

			if (3 == gameState) {
				drawPlay(canvasGraphics);

				// A type 0 popup is drawn over play here. Types above 0 are handled in paint,
				// which skips the game entirely.
				if (popupType == 0) {
					drawPopup(canvasGraphics);
				}
			}

			break;

		case 4:
			updateScoreTally();

			if (4 == gameState) {
				renderWorld(canvasGraphics);
				GameScreen.drawBonusPanel(canvasGraphics);
			}
			break;

		case 6:
			if (KeyState.anyPressed()) {
				changeState((byte) 1);
			}

			if (6 == gameState) {
				fillScreen(canvasGraphics, 0);
				canvasGraphics.drawImage(imgPassBg, 0, 0, 0);
				canvasGraphics.drawImage(imgPassGame, 240, 400, Graphics.VCENTER | Graphics.HCENTER);
			}
			break;

		case 8:
			levelData.updateLevel();

			if (8 == gameState) {
				LevelData.drawLevel(canvasGraphics);
			}
			break;

		case 9:
			updateActors();
			animateSprites();
			updateEffects();
			scrollCamera();

			// Reveals the page while dialogCharCount is below dialogScrollEnd. With the page
			// complete it waits 20 frames, then either leaves for state 8 if the whole text was
			// shown, or starts the next page at dialogScrollEnd in the colour the last page ended
			// with.
			if (dialogActive) {
				switch (dialogMode) {
				case 0:
				case 1:
					if (dialogTick >= 20) {
						dialogTick = 0;
						dialogCharCount = 0;

						if (dialogScrollEnd == dialogText.length()) {
							changeState((byte) 8);
						} else {
							dialogScrollStart = dialogScrollEnd;
							dialogScrollEnd = dialogText.length();
							dialogColor = dialogColorBase;
						}
					} else if (dialogCharCount < dialogScrollEnd) {
						if ((frameCounter & 1) == 0) {
							dialogCharCount++;
						}
					} else {
						dialogTick++;
					}
					break;

				default:
					break;
				}
			}

			if (9 == gameState) {
				renderWorld(canvasGraphics);

				switch (dialogMode) {
				case 0:
					dialogBox = GameScreen.drawChoiceDialog(canvasGraphics, dialogScript);

					if (dialogActive && (dialogBox != null)) {
						drawDialog(canvasGraphics, dialogBox);
					}
					break;

				case 1:
					dialogBox = GameScreen.drawChoiceDialog(canvasGraphics, dialogScript);

					if (dialogActive && (dialogBox != null)) {
						drawDialog(canvasGraphics, dialogBox);
					}
					break;

				default:
					break;
				}
			}
			break;

		case 11:
			GameScreen.handleKeys();

			if (11 == gameState) {
				GameScreen.paintPage(canvasGraphics);
			}
			break;

		// Warp sequence. Frame 1 draws the world and starts a fade, even frames up to 7 blink, and
		// frame 8 blacks the screen and respawns at the stored warp target.
		case 12:
			frameCounter++;
			if (12 == gameState) {
				if (frameCounter == 1) {
					renderWorld(canvasGraphics);
					GraphicsUtil.drawFade((byte) 2, fadeDelay);
				} else if (frameCounter >= 8) {
					fillScreen(canvasGraphics, 0);
					startRespawn(warpLevel, warpX, warpY, warpSide);
				} else if ((frameCounter % 2) == 0) {
					GraphicsUtil.drawBlink(canvasGraphics);
				}
			}
			break;

		case 13:
			// Keys are read only after the box has finished appearing. Up and down clamp the
			// selection without wrapping. Key mask 16512 stores the answer for choiceSlot and
			// returns to the level script in state 8.
			if (dialogActive) {
				if (KeyState.isPressed(1)) {
					choiceIndex--;

					if (choiceIndex < 0) {
						choiceIndex = 0;
					}
				} else if (KeyState.isPressed(2)) {
					choiceIndex++;

					if (choiceIndex >= choiceLabels.length) {
						choiceIndex = choiceLabels.length - 1;
					}
				}

				// Moves on to the next part of the title. When the last part is already showing,
				// it goes back to the first.
				if (KeyState.isPressed(8)) {
					if (dialogScrollEnd == choiceTitle.length()) {
						dialogScrollStart = 0;
						dialogScrollEnd = choiceTitle.length();
					} else {
						dialogScrollStart = dialogScrollEnd;
						dialogScrollEnd = choiceTitle.length();
					}
				}

				if (KeyState.isPressed(16512)) {
					LevelData.choiceResults[choiceSlot] = choiceIndex;
					changeState((byte) 8);
					KeyState.reset();
				}
			}

			if (13 == gameState) {
				renderWorld(canvasGraphics);

				if (GraphicsUtil.drawDialogBox(canvasGraphics, dialogBox)) {
					drawChoices(canvasGraphics, dialogBox);
					dialogActive = true;
				}
			}
			break;

		case 14:
			if (14 == gameState) {
				canvasGraphics.drawImage(imgAbout, 0, 0, 0);
				canvasGraphics.drawImage(imgSet, 80, 100, 0);
				canvasGraphics.drawImage(imgOpen, 40, 150, 0);
				canvasGraphics.drawImage(imgClose, 170, 150, 0);
			}
			break;

		case 15:
			if (gameState == 15) {
			}
			break;

		// Story intro timed by frameCounter. Frames 1–62 fade the first picture in, with alpha (63
		// - frame) × 4, so frame 1 is 248. Frames 63–125 fade it out. Frame 126 loads the second
		// picture. Frames 127–251 repeat the fade for it, frames 252–281 stay black, and frame 282
		// starts level 0. Key 8192 skips straight to the game.
		case 16:
			storyTimer--;
			if (KeyState.isPressed(8192)) {
				startGame((byte) 0);
			}

			if (gameState == 16) {
				fillScreen(canvasGraphics, 0);
				frameCounter++;

				if (frameCounter < 63) {
					canvasGraphics.drawImage(imgStory, 240, 0, Graphics.TOP | Graphics.HCENTER);
					GraphicsUtil.fillRectAlpha(canvasGraphics, 0, 0, 480, 800, (63 - frameCounter) << 2 << 24);
				} else if (frameCounter < 126) {
					canvasGraphics.drawImage(imgStory, 240, 0, Graphics.TOP | Graphics.HCENTER);
					GraphicsUtil.fillRectAlpha(canvasGraphics, 0, 0, 480, 800, (frameCounter - 63) << 2 << 24);
				} else if (frameCounter == 126) {
					imgStory = null;
					imgStory = GraphicsUtil.loadImage("story2");
				} else if (frameCounter < 189) {
					canvasGraphics.drawImage(imgStory, 240, 0, Graphics.TOP | Graphics.HCENTER);
					GraphicsUtil.fillRectAlpha(canvasGraphics, 0, 0, 480, 800, (189 - frameCounter) << 2 << 24);
				} else if (frameCounter < 252) {
					canvasGraphics.drawImage(imgStory, 240, 0, Graphics.TOP | Graphics.HCENTER);
					GraphicsUtil.fillRectAlpha(canvasGraphics, 0, 0, 480, 800, (frameCounter - 189) << 2 << 24);
				} else if (frameCounter == 282) {
					startGame((byte) 0);
				}

				if (imgTopOverlay != null) {
					canvasGraphics.drawImage(imgTopOverlay, 480 - imgTopOverlay.getWidth(), 0, 0);
				}

				if (imgBottomOverlay != null) {
					canvasGraphics.drawImage(imgBottomOverlay, storyTimer, 800 - imgBottomOverlay.getHeight(), 0);
				}
			}
			break;

		case 18:
			if (KeyState.isPressed(16512)) {
				changeState((byte) 1);
			}

			if (gameState == 18) {
				fillScreen(canvasGraphics, 0);
				canvasGraphics.setColor(0xFF0000);
				canvasGraphics.drawString("游戏试玩已结束", 200, 400, 0);
			}
			break;

		case 22:
			running = false;
			break;

		case 23:
			if (gameState == 23) {
				if ((imgRank != null) && (imgLevelBoard != null)) {
					canvasGraphics.drawImage(imgRank, 0, 0, 0);

					// Layout 15 bounds 2–11 hold the ten score texts and bounds 12–21 hold the
					// grade frames. The board sheet has 8 frames, so grades are capped at 7.
					for (int level = 2; level <= 11; level++) {
						GraphicsUtil.drawText(canvasGraphics,
								String.valueOf(highScores[level - 2]),
								StageMap.getBounds(15, level), Graphics.VCENTER | Graphics.LEFT, (byte) 5);
					}

					for (int col = 12; col <= 21; col++) {
						if ((highScores[col - 12] > 0) || scoreUnlocked[col - 12]) {
							if (scoreStars[col - 12] >= 7) {
								scoreStars[col - 12] = 7;
							}

							short[] bounds = StageMap.getBounds(15, col);
							int frameWidth = imgLevelBoard.getWidth();
							int frameHeight = imgLevelBoard.getHeight() / 8;
							canvasGraphics.drawRegion(imgLevelBoard, 0, scoreStars[col - 12] * frameHeight, frameWidth,
									frameHeight, 0, bounds[0], bounds[1], Graphics.TOP | Graphics.HCENTER);
						}
					}

					GameScreen.drawSettings(canvasGraphics);
				}
			}
			break;

		default:
			ErrorLog.logError("undefined game state: gameState=" + gameState);
			break;
		}
	}

	/**
	 * Clears only slots 0–899. Effects added in slots 900–999 outlive it.
	 */
	public static final void clearLowerEffects() {
		for (int idx = 899; idx >= 0; idx--) {
			effects[idx] = null;
		}
	}

	/**
	 * Draws the menu background, the wind layers and the cursor animation, then the active
	 * sub-screen. On the first frame with menuSubState -1 it only switches to 0, which holds items
	 * back for one frame.
	 */
	private static void drawMenu(Graphics canvasGraphics) {
		if (imgFm != null) {
			canvasGraphics.drawImage(imgFm, 0, 0, Graphics.TOP | Graphics.LEFT);
		}

		titleFx.draw(canvasGraphics);
		TileBank.sprites[0].drawObject(canvasGraphics, menuCursorFrame, menuAnimB[menuCursorFrame], 240, 150, false);

		if (TileBank.sprites[0].isLastFrame(menuCursorFrame, menuAnimB[menuCursorFrame])) {
			menuAnimB[menuCursorFrame][0] = 0;
			menuAnimB[menuCursorFrame][1] = 0;
			menuCursorFrame = 0;
		}

		switch (menuSubState) {
		case -1:
			menuSubState = 0;
			break;

		case 0:
			// Before the first tap only the intro frame is animated. After that, pages 2 to 4 play
			// once at y 600 and then hold their first frame. Pages 3 and 4 stop further drawing
			// until they have finished. Pages 2 and 4 set menuReady at their end.
			if (introFirstPress) {
				TileBank.sprites[0].drawObject(canvasGraphics, menuPage, menuAnimA[0], 240, 700, false);
			} else {
				if (menuPage == 2) {
					if (!TileBank.sprites[0].isLastFrame(menuPage, menuAnimA[0])) {
						TileBank.sprites[0].drawObject(canvasGraphics, menuPage, menuAnimA[0], 240, 600, false);
					} else {
						TileBank.sprites[0].drawFrame(canvasGraphics, menuPage, menuAnimA[0][0], 240, 600, false);
					}

					if (TileBank.sprites[0].isLastFrame(menuPage, menuAnimA[0])) {
						menuReady = true;
					}
				}

				if (menuPage == 3) {
					if (!TileBank.sprites[0].isLastFrame(menuPage, menuAnimA[0])) {
						TileBank.sprites[0].drawObject(canvasGraphics, menuPage, menuAnimA[0], 240, 600, false);
					} else {
						TileBank.sprites[0].drawFrame(canvasGraphics, menuPage, menuAnimA[0][0], 240, 600, false);
					}

					if (!TileBank.sprites[0].isLastFrame(menuPage, menuAnimA[0])) {
						break;
					}
				}

				if (menuPage == 4) {
					if (!TileBank.sprites[0].isLastFrame(menuPage, menuAnimA[0])) {
						TileBank.sprites[0].drawObject(canvasGraphics, menuPage, menuAnimA[0], 240, 600, false);
					} else {
						TileBank.sprites[0].drawFrame(canvasGraphics, menuPage, menuAnimA[0][0], 240, 600, false);
					}

					if (!TileBank.sprites[0].isLastFrame(menuPage, menuAnimA[0])) {
						break;
					}

					menuReady = true;
				}

				// Pending menu actions run here, during drawing. Actions 4 to 7 draw their
				// full-screen page and return before the items.
				if (menuAction == 1) {
					menuPage = 0;
					storyMode = true;
					GameScreen.switchPage((byte) 14);
				}

				// Endless mode resets the run counters, marks row 10 as the slot for the new
				// score, and centres the pointer on the screen. A tampered data file blocks the
				// start.
				if (menuAction == 2) {
					storyMode = false;
					menuAction = 0;
					newRecord = true;
					prevScore = 0;
					extraScore = 0;
					bonusScore = 0;
					bonusCount = 0;
					Fighter.counters = new int[5];
					shopInit = false;
					scoreUnlocked = new boolean[11];
					scoreUnlocked[10] = true;
					scoreStars[10] = 0;
					pointerX = 240;
					pointerY = 400;

					if (GameData.validFile && GameData.isTampered()) {
						break;
					}

					GameScreen.switchPage((byte) 1);
				}

				if (menuAction == 3) {
					changeState((byte) 23);
				}

				if (menuAction == 4) {
					GameScreen.drawHud(canvasGraphics);
					break;
				}

				if (menuAction == 7) {
					canvasGraphics.drawImage(imgTech, 0, 0, Graphics.TOP | Graphics.LEFT);
					break;
				}

				if (menuAction == 5) {
					canvasGraphics.drawImage(imgAbout, 0, 0, Graphics.TOP | Graphics.LEFT);
					break;
				}

				if (menuAction == 6) {
					GameScreen.drawHud(canvasGraphics);
					break;
				}

				if (menuReady) {
					int menuItem;

					if (imgChars != null) {
						// The item sheet holds six rows: the left half is normal, the right half
						// highlighted. Item i is centred at y = cellHeight × (i + 1) + 400 + 10 ×
						// i. With a 600-pixel sheet, item 2 sits at 720. pointerPressed hit-tests
						// the same boxes.
						for (menuItem = 0; menuItem < 6; menuItem++) {
							if (menuCursorSub == menuItem) {
								canvasGraphics.drawRegion(imgChars, imgChars.getWidth() >> 1,
										(imgChars.getHeight() / 6) * menuItem, imgChars.getWidth() >> 1,
										imgChars.getHeight() / 6, 0, 240,
										(imgChars.getHeight() / 6) * (menuItem + 1) + 400 + menuItem * 10,
										Graphics.VCENTER | Graphics.HCENTER);
							} else {
								canvasGraphics.drawRegion(imgChars, 0, (imgChars.getHeight() / 6) * menuItem,
										imgChars.getWidth() >> 1, imgChars.getHeight() / 6, 0, 240,
										(imgChars.getHeight() / 6) * (menuItem + 1) + 400 + menuItem * 10,
										Graphics.VCENTER | Graphics.HCENTER);
							}
						}
					}

					if (busy) {
						paintLocked = true;
						menuPending = true;
						busy = false;
					}
				}
			}
			break;

		case 1:
			canvasGraphics.drawImage(imgRank, 0, 0, 0);
			canvasGraphics.drawImage(imgResetBtn, 240, 400, Graphics.BOTTOM | Graphics.RIGHT);

			// Ten rows 29 pixels apart, starting at y 76. The row holding the current run gets a
			// highlight. Rows with a score or a highlight show a grade frame from a 9-frame sheet,
			// capped at 8.
			for (int row = 0; row < 10; row++) {
				if (scoreUnlocked[row]) {
					canvasGraphics.drawImage(imgHint, 0, 76 + row * 29, 0);
				}

				GraphicsUtil.drawText(canvasGraphics, String.valueOf(highScores[row]),
						new short[] { 40, (short) (86 + row * 29), 120, 20 }, Graphics.VCENTER | Graphics.HCENTER, (byte) 5);

				if ((highScores[row] > 0) || scoreUnlocked[row]) {
					if (scoreStars[row] >= 8) {
						scoreStars[row] = 8;
					}

					canvasGraphics.drawRegion(imgLevelBoard, 0, imgLevelBoard.getHeight() / 9 * scoreStars[row],
							imgLevelBoard.getWidth(), imgLevelBoard.getHeight() / 9, 0, 163, 88 + row * 29, 0);
				}
			}

			if (resetDialogOpen) {
				canvasGraphics.drawImage(imgReset, 240, 400, Graphics.BOTTOM | Graphics.HCENTER);
				GraphicsUtil.drawText(canvasGraphics, "重置统计分数？", (short) 20, new short[] { 20, 140, 200, 100 }, -1);
				GraphicsUtil.drawText(canvasGraphics, "确定", (short) 20, new short[] { -60, 160, 200, 100 }, -1);
				GraphicsUtil.drawText(canvasGraphics, "返回", (short) 20, new short[] { 80, 160, 200, 100 }, -1);
			}
			break;

		case 4:
			fillScreen(canvasGraphics, 0);
			canvasGraphics.drawImage(imgAbout, 0, 0, 0);
			canvasGraphics.drawImage(imgBack, 200, 365, 0);
			GraphicsUtil.drawText(canvasGraphics, GameData.aboutText, (short) 0, dialogRect, Graphics.TOP | Graphics.HCENTER);
			break;

		case 5:
			fillScreen(canvasGraphics, 0);
			break;

		case 7:
			fillScreen(canvasGraphics, 0);

			if (coinCount == 0) {
				GraphicsUtil.drawText(canvasGraphics, "开始游戏需要一个硬币，您当前的硬币数为0。", (short) 20,
						new short[] { 20, 125, 200, 100 }, -1);
			} else {
				GraphicsUtil.drawText(canvasGraphics, "您目前剩余" + coinCount + "个硬币，请选择获得硬币的方式", (short) 20,
						new short[] { 20, 125, 200, 100 }, -1);
			}

			GraphicsUtil.drawText(canvasGraphics, String.valueOf(coinCount), new short[] {
					50, 12, 120, 20 }, Graphics.VCENTER | Graphics.HCENTER, (byte) 4);

			if (buyFlagB) {
				coinFlashTick++;

				if (coinFlashTick == 10) {
					coinFlashTick = 0;
					buyFlagB = false;
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Rebuilds both per-frame lists from an empty state, scanning slots from last to first. Flag
	 * 128 removes spawned actors but keeps stage slots. behaviorId decides whether an actor is
	 * ticked, whether it only goes in renderOrder, and whether it is depth-sorted, mostly by
	 * testing its hit box against viewBounds.
	 */
	public static void updateActors() {
		renderCount = 0;
		sortCount = 0;

		for (int i = actors.length - 1; i >= 0; i--) {
			Actor obj = actors[i];

			if (obj != null) {
				if (obj.hasFlag(128)) {
					if (i >= stage.sectionCount) {
						actors[i] = null;
					}
				} else {
					switch (obj.behaviorId) {
					case 0:
						obj.tick();
						addToRenderOrder(obj);
						insertSorted(obj);
						break;

					case 60:
						if (GraphicsUtil.intersectsRect(obj.hitBox, viewBounds)) {
							obj.tick();
							addToRenderOrder(obj);
							insertSorted(obj);
						} else if (obj.hasFlag(4)) {
							addToRenderOrder(obj);
						}
						break;

					// Until flag 4096 is set these actors wait, untouched. With flag 4 they
					// trigger at once. Otherwise extraData[1] picks the trigger: a positive value
					// means the screen-relative y has reached it, 0 means the hit box is on
					// screen, and -1 means the actor lies below the view's bottom edge.
					case 30:
					case 90:
					case 91:
						if (!obj.hasFlag(4096)) {
							if (obj.hasFlag(4)) {
								obj.setInvisible();
							} else {
								short invisibleY = obj.extraData[1];

								obj.remaining = (short) (obj.velY - cameraY);

								if ((invisibleY > 0) && (invisibleY <= obj.remaining)) {
									obj.setInvisible();
								}

								if (invisibleY == 0) {
									if (GraphicsUtil.intersectsRect(obj.hitBox, viewBounds)) {
										obj.setInvisible();
									}
								} else if (invisibleY == -1) {
									if (obj.velY > viewBounds[3]) {
										obj.setInvisible();
									}
								}
							}
							break;
						}

						// After flag 4096 is set they tick every frame. They are depth-sorted only
						// while their position point or their hit box overlaps the view.
						obj.tick();
						addToRenderOrder(obj);

						if (GraphicsUtil.intersectsRect(new short[] { obj.velX, obj.velY, obj.velX, obj.velY },
								viewBounds) || GraphicsUtil.intersectsRect(obj.hitBox, viewBounds)) {
							insertSorted(obj);
						}
						break;

					// These behaviours are never ticked here. They only go into renderOrder, while
					// flag 4 is set or while on screen, so animateSprites can update them.
					case 100:
					case 101:
					case 102:
					case 103:
					case 104:
						if (obj.hasFlag(4)) {
							addToRenderOrder(obj);
						} else if (GraphicsUtil.intersectsRect(obj.hitBox, viewBounds)) {
							addToRenderOrder(obj);
						}
						break;

					// Off screen, this behaviour keeps applying gravity as long as any of its
					// three extraData conditions holds.
					case 109:
						if (GraphicsUtil.intersectsRect(obj.bounds, viewBounds)) {
							obj.tick();
							addToRenderOrder(obj);
							insertSorted(obj);
						} else if (((obj.extraData[2] < 0) || (obj.extraData[1] < 0) || (obj.extraData[3] >= 5))) {
							obj.updateGravity();
						}
						break;

					default:
						if (GraphicsUtil.intersectsRect(obj.hitBox, viewBounds)) {
							obj.tick();
							addToRenderOrder(obj);
							insertSorted(obj);
						} else if (obj.hasFlag(4)) {
							addToRenderOrder(obj);
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * In drag-camera mode, while a touch is active, the player moves toward the touch point by at
	 * most dragMaxX and dragMaxY pixels per frame on each axis. Example: player at screen x 200
	 * and touch at 260 gives a delta of 60, clamped to 10, and action 4. The world, HUD and any
	 * open overlay are drawn afterwards.
	 */
	private static void drawPlay(Graphics canvasGraphics) {
		int playerScreenX;
		int playerScreenY;
		int touchX;
		int touchY;
		int clampedDeltaX;
		int clampedDeltaY;

		if (dragCamera) {
			touchX = pointerX;
			touchY = pointerY;

			if (dragging) {
				playerScreenX = player.velX - cameraX;
				playerScreenY = player.velY - cameraY;
				clampedDeltaX = touchX - playerScreenX;
				clampedDeltaY = touchY - playerScreenY;

				if (clampedDeltaX > 0) {
					clampedDeltaX = Math.abs(clampedDeltaX);
					clampedDeltaX = Math.min(dragMaxX, clampedDeltaX);

					player.velX += (short) clampedDeltaX;
					player.action = 4;
					Fighter.skipInput = true;
				}

				if (clampedDeltaX < 0) {
					clampedDeltaX = Math.abs(clampedDeltaX);
					clampedDeltaX = Math.min(dragMaxX, clampedDeltaX);

					player.velX -= clampedDeltaX;
					player.action = 3;
					Fighter.skipInput = true;
				}

				if (clampedDeltaY > 0) {
					clampedDeltaY = Math.abs(clampedDeltaY);
					clampedDeltaY = Math.min(dragMaxY, clampedDeltaY);
					player.velY += (short) clampedDeltaY;
				}

				if (clampedDeltaY < 0) {
					clampedDeltaY = Math.abs(clampedDeltaY);
					clampedDeltaY = Math.min(dragMaxY, clampedDeltaY);
					player.velY -= clampedDeltaY;
				}
			}
		}

		renderWorld(canvasGraphics);
		GameScreen.drawGameHud(canvasGraphics);

		// animFrame cycles from 0 to 5, one step per play frame.
		if (++animFrame >= 6) {
			animFrame = 0;
		}

		// The overlay's buttons in StageMap are enabled only after its page animation finishes, so
		// taps during the animation hit nothing.
		if (promoActive) {
			if (GameScreen.pages[20].done) {
				StageMap.setEnabled(20, 2, true);
				StageMap.setEnabled(20, 3, true);
			} else {
				StageMap.setEnabled(20, 2, false);
				StageMap.setEnabled(20, 3, false);
			}

			GameScreen.drawOverlayMask(canvasGraphics);
			GameScreen.pages[20].drawActive(canvasGraphics);
		}

		if (shopOpen) {
			if (GameScreen.pages[21].done) {
				for (int idx = 2; idx <= 6; idx++) {
					StageMap.setEnabled(21, idx, true);
				}
			} else {
				for (int idx = 2; idx <= 6; idx++) {
					StageMap.setEnabled(21, idx, false);
				}
			}

			GameScreen.drawOverlayMask(canvasGraphics);
			GameScreen.pages[21].drawActive(canvasGraphics);

			for (int idx = 2; idx <= 4; idx++) {
				if (idx == shopChoice) {
					GameScreen.pages[21].focusIndex = (byte) idx;
				}
			}
		}
	}

	/**
	 * Loads the fourteen result-screen images once. Leaving state 4 sets the array to null, which
	 * makes the next call load them again.
	 */
	public static void loadGameImages() {
		if (statusIcons == null) {
			statusIcons = new Image[14];

			if (statusIcons[0] == null) {
				statusIcons[0] = GraphicsUtil.loadImage("jipo");
			}

			if (statusIcons[1] == null) {
				statusIcons[1] = GraphicsUtil.loadImage("sunshang");
			}

			if (statusIcons[2] == null) {
				statusIcons[2] = GraphicsUtil.loadImage("nengliang");
			}

			if (statusIcons[8] == null) {
				statusIcons[8] = GraphicsUtil.loadImage("defengbeishu");
			}

			if (statusIcons[9] == null) {
				statusIcons[9] = GraphicsUtil.loadImage("defeng");
			}

			if (statusIcons[10] == null) {
				statusIcons[10] = GraphicsUtil.loadImage("loading_1");
			}

			if (statusIcons[4] == null) {
				statusIcons[4] = GraphicsUtil.loadImage("a");
			}

			if (statusIcons[5] == null) {
				statusIcons[5] = GraphicsUtil.loadImage("b");
			}

			if (statusIcons[6] == null) {
				statusIcons[6] = GraphicsUtil.loadImage("c");
			}

			if (statusIcons[7] == null) {
				statusIcons[7] = GraphicsUtil.loadImage("d");
			}

			if (statusIcons[3] == null) {
				statusIcons[3] = GraphicsUtil.loadImage("s");
			}

			if (statusIcons[11] == null) {
				statusIcons[11] = GraphicsUtil.loadImage("pingjia");
			}

			if (statusIcons[12] == null) {
				statusIcons[12] = GraphicsUtil.loadImage("bisha");
			}

			if (statusIcons[13] == null) {
				statusIcons[13] = GraphicsUtil.loadImage("pre");
			}
		}
	}

	/**
	 * Type 0 stays up for 31 frames, then closes itself. Type 1 draws its panel during the first
	 * three frames, then only the text, and closes on any key. Type 2 shows two labels at the
	 * bottom corners and waits for key 4096 (answer 1) or 8192 (answer 0). Key state is reset
	 * after every type 2 frame.
	 */
	private static void drawPopup(Graphics canvasGraphics) {
		switch (popupType) {
		case 0:
			GraphicsUtil.drawPanel(canvasGraphics, popupRect, -1072942748);
			GraphicsUtil.drawText(canvasGraphics, popupTitle, (short) 6, popupRect, Graphics.TOP | Graphics.HCENTER);

			if (popupTimer <= 30) {
				popupTimer = (byte) (popupTimer + 1);
			}

			if (popupTimer > 30) {
				closePopup();
			}
			break;

		case 1:
			if (popupTimer++ <= 2) {
				GraphicsUtil.drawPanel(canvasGraphics, popupRect, -2146684572);
				canvasGraphics.setColor(48127);
				canvasGraphics.drawLine(popupRect[0], popupRect[1] - 1, popupRect[0] + popupRect[2], popupRect[1] - 1);
				canvasGraphics.drawLine(popupRect[0], popupRect[1] + popupRect[3], popupRect[0] + popupRect[2],
						popupRect[1] + popupRect[3]);
			}

			GraphicsUtil.drawText(canvasGraphics, popupTitle, (short) 6, popupRect, Graphics.TOP | Graphics.HCENTER);

			if (KeyState.anyPressed()) {
				closePopup();
			}
			break;

		case 2:
			if (popupTimer <= 3) {
				GraphicsUtil.drawPanel(canvasGraphics, popupRect, -267636380);
			}

			GraphicsUtil.drawText(canvasGraphics, popupTitle, (short) 6, popupRect, Graphics.TOP | Graphics.HCENTER);

			int popupTextY = popupRect[1] + popupRect[3] - 2;
			TextDrawer.drawText(canvasGraphics, "取消", popupRect[0] + popupRect[2], popupTextY, Graphics.BOTTOM | Graphics.RIGHT, 0xffffff);
			TextDrawer.drawText(canvasGraphics, "确定", popupRect[0], popupTextY, Graphics.BOTTOM | Graphics.LEFT, 0xffffff);

			if (KeyState.isPressed(4096)) {
				popupResult = 1;
				closePopup();
			}

			if (KeyState.isPressed(8192)) {
				popupResult = 0;
				closePopup();
			}

			KeyState.reset();
			break;

		default:
			break;
		}
	}

	/**
	 * Injects the same key mask that the in-play back button and paint's resume check use.
	 */
	public static void pressBack() {
		KeyState.pressKeys(8192);
	}

	/**
	 * Used for a fresh game. It clears every switch whose reset class is not zero, sets switch 6,
	 * and sets every loaded scene's section count back to 0.
	 */
	private static void resetAchievements() {
		for (int idx = 0; idx < LevelData.switches.length; idx++) {
			if (LevelData.switchResets[idx] != 0) {
				LevelData.switches[idx] = 0;
			}
		}

		LevelData.switches[6] = 1;

		for (int slot = 0; slot < SceneData.scenes.length; slot++) {
			if (SceneData.scenes[slot] != null) {
				SceneData.scenes[slot].sectionCount = 0;
			}
		}
	}

	/**
	 * Used for respawns. Only switches of reset class 2 are cleared, and switch 6 is set again.
	 */
	private static void resetAchievementsProgress() {
		for (int idx = 0; idx < LevelData.switches.length; idx++) {
			if (LevelData.switchResets[idx] == 2) {
				LevelData.switches[idx] = 0;
			}
		}

		LevelData.switches[6] = 1;
	}

	/**
	 * Entered with the ranking state. It loads the saved table, sorts it, and adds this run's
	 * score, prevScore + 100 × comboCount, through the highlighted row, which sorting then moves
	 * to its rank. Example: on the default table, 120000 entered in row 10 ends in row 8 and
	 * pushes 100000 and 50000 down.
	 */
	public static void resetProgress() {
		stage = null;
		menuPage = 0;

		if (levelNo == 6) {
			levelNo = 7;
		}

		imgLevelBoard = GraphicsUtil.loadImage("guanka");
		imgRank = GraphicsUtil.loadImage("paihang");
		SaveManager.load("PRMS_SCORE");
		sortScores(highScores, scoreUnlocked, scoreStars);

		if (newRecord) {
			highScores[10] = prevScore + (comboCount * 100);
			scoreUnlocked = new boolean[11];
			scoreUnlocked[10] = true;
			scoreStars[10] = 0;
			newRecord = false;
		}

		for (int level = 0; level < highScores.length; level++) {
			if (scoreUnlocked[level]) {
				highScores[level] = prevScore + (comboCount * 100);
				// Switch 2 set to 1 shows the top grade, 8. Otherwise the grade shown is the level
				// reached.
				if (LevelData.switches[2] == 1) {
					scoreStars[level] = 8;
				} else {
					scoreStars[level] = levelNo;
				}

				sortScores(highScores, scoreUnlocked, scoreStars);
			}
		}

		// Keeps bonusScore as the base for the next run, clears all counters, saves the table, and
		// deletes the save records.
		prevScore = bonusScore;
		bonusScore = 0;
		bonusCount = 0;
		comboCount = 0;
		roundScoreC = 0;
		roundScoreB = 0;
		roundScoreD = 0;
		roundScoreA = 0;
		SaveManager.save("PRMS_SCORE");
		SaveManager.deleteSaveRecords();
	}

	private static void wakeEnemies() {
		for (int i = 0; i < actors.length; i++) {
			Actor enemy = actors[i];

			if (enemy instanceof ChaserEnemy) {
				ChaserEnemy chaser = (ChaserEnemy) enemy;

				if (chaser.isAlive()) {
					chaser.engaged = true;
				}
			}
		}
	}

	/**
	 * Runs one stage of the level load per call and returns the step value before incrementing it.
	 * Only steps 0, 10, 15, 20, 25, 35, 40, 95, 96 and 99 do work. Calls in between only advance
	 * the counter, which spreads the load over frames. An exception at step 0 is printed and
	 * loading goes on; later steps pass exceptions to the caller.
	 */
	static int runLoadStep() throws Exception {
		if (loadStep == 0) {
			try {
				byte level = levelNo;
				long[] activeFlags = new long[(TileBank.spriteCount / 64) + 1];
				int flagIndex;

				// Marks every sprite the new level lists, plus sprite 1 and the shared face,
				// plane, icon, stepY and fighter sprites, so releaseUnused frees only what this
				// level does not use. Example: id 70 sets bit 6 of word 1.
				for (flagIndex = TileBank.layerTiles[level].length - 1; flagIndex >= 0; flagIndex--) {
					short tileId = TileBank.layerTiles[level][flagIndex];
					activeFlags[tileId / 64] |= 1L << (tileId % 64);
				}

				activeFlags[0] |= 2L;
				activeFlags[TileBank.faceSpriteId / 64] |= 1L << (TileBank.faceSpriteId % 64);
				activeFlags[TileBank.planeSpriteId / 64] |= 1L << (TileBank.planeSpriteId % 64);
				activeFlags[TileBank.iconSpriteId / 64] |= 1L << (TileBank.iconSpriteId % 64);
				activeFlags[TileBank.stepY / 64] |= 1L << (TileBank.stepY % 64);

				for (flagIndex = 0; flagIndex < sfxIds.length; flagIndex++) {
					activeFlags[sfxIds[flagIndex] / 64] |= 1L << (sfxIds[flagIndex] % 64);
				}

				releaseUnused(activeFlags);
				levelData.events = null;
				levelData.levelImages = null;
				levelData.levelText = null;

				if (levelData.levelActor != null) {
					levelData.levelActor.clearFlag(2048);
					levelData.levelActor = null;
				}

				LevelData.eventIndex = 0;
				LevelData.commandIndex = 0;
				LevelData.waitFrames = 0;
				levelData.levelSprite = null;
				pendingIndex = -1;

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else if (loadStep == 10) {
			bankInput = TileBank.openStream("/data/b.dat");
		} else if (loadStep == 15) {
			byte level = levelNo;
			spriteFlags = new long[(TileBank.spriteCount / 64) + 1];
			blockFlags = new long[(TileBank.blockCount / 64) + 1];
			int flagIndex;

			for (flagIndex = TileBank.layerTiles[level].length - 1; flagIndex >= 0; flagIndex--) {
				short tileIndex = TileBank.layerTiles[level][flagIndex];

				// The three fighter sprites are left out of the list to read, except the current
				// player's animId, which is marked just below.
				if (tileIndex != sfxIds[0] && tileIndex != sfxIds[1] && tileIndex != sfxIds[2]) {
					spriteFlags[tileIndex / 64] |= 1L << (tileIndex % 64);
				}
			}

			if (player != null) {
				spriteFlags[player.animId / 64] |= 1L << (player.animId % 64);
			}

			TileBank.readHeader(bankInput);
		} else if (loadStep == 20) {
			TileBank.loadSprites(bankInput, spriteFlags, blockFlags);
			TileBank.loadSprite((short) 68);
		} else if (loadStep == 25) {
			TileBank.readBlockOffsets(bankInput);
		} else if (loadStep == 35) {
			TileBank.loadBlocks(bankInput, blockFlags);
		} else if (loadStep == 40) {
			spriteFlags = null;
			blockFlags = null;
			bankInput.close();
			bankInput = null;
		} else if (loadStep == 95) {
			levelData = new LevelData();
			levelData.loadLevel(levelNo);
		} else if (loadStep == 96) {
			stage = SceneData.loadScene(levelNo);
		} else if (loadStep == 99) {
			stage.produceActors();
		}

		return loadStep++;
	}

	/**
	 * When stage.flags is 0, the camera follows the focus actor horizontally and clamps to the
	 * map: the centre stays within [240, width - 240], or sits at width / 2 for narrow maps, and
	 * cameraX is the centre minus 240. Example: width 1000 and actor x 600 give a centre of 840,
	 * clamped to 760, so cameraX is 520. Otherwise cameraX is left alone and only the rectangles
	 * are rebuilt.
	 */
	private static void updateCameraBounds() {
		int focusX;

		if (stage.flags == 0) {
			if (focusActor != null) {
				// Past x 480 the centre is placed 240 pixels ahead of the actor instead of on it.
				if (focusActor.velX < 480) {
					focusX = focusActor.velX;
				} else {
					focusX = focusActor.velX + 240;
				}
			} else {
				focusX = 0;
			}

			if (focusX < 240) {
				focusX = 240;
			} else if (focusX > (stage.layout.pixelWidth - 240)) {
				focusX = stage.layout.pixelWidth - 240;
			}

			if (stage.layout.pixelWidth <= 240) {
				focusX = stage.layout.pixelWidth >> 1;
			}

			if (stage.layout.pixelHeight <= 240) {
				short halfScreenHeight = stage.layout.pixelHeight;
			}

			focusX -= 240;
			cameraX = focusX;
			layerMidY = (cameraY + 200);
			layerFarY = (cameraY + 400);
			viewBounds[0] = (short) cameraX;
			viewBounds[1] = (short) cameraY;
			viewBounds[2] = (short) (cameraX + 480);
			viewBounds[3] = (short) (cameraY + 800);
			// In this mode the margin is a whole screen on every side. The other branch uses half
			// a screen.
			worldBounds[0] = (short) (cameraX - 480);
			worldBounds[1] = (short) (cameraY - 800);
			worldBounds[2] = (short) (cameraX + 480);
			worldBounds[3] = (short) (cameraY + 800);
		} else {
			layerMidY = (cameraY + 200);
			layerFarY = (cameraY + 400);
			viewBounds[0] = cameraX;
			viewBounds[1] = cameraY;
			viewBounds[2] = cameraX + 480;
			viewBounds[3] = cameraY + 800;
			worldBounds[0] = viewBounds[0] - 240;
			worldBounds[1] = viewBounds[1] - 400;
			worldBounds[2] = viewBounds[2] + 240;
			worldBounds[3] = viewBounds[3] + 400;
		}
	}

	/**
	 * Updates every listed actor that has flag 8. If an update changes gameState, the pass stops
	 * and remembers the index. The next call starts again at that index, so that actor is updated
	 * a second time.
	 */
	private static void animateSprites() {
		byte previousState = gameState;
		int startIdx = (pendingIndex >= 0) ? pendingIndex : 0;

		for (int drawIdx = startIdx; drawIdx < renderCount; drawIdx++) {
			Actor actor = actors[renderOrder[drawIdx]];

			if ((actor != null) && actor.hasFlag(8)) {
				actor.update();
				actor.getFrameValue();

				// stop here when the actor switched the game state; resume from this index later
				if (gameState != previousState) {
					pendingIndex = drawIdx;
					return;
				}
			}
		}

		pendingIndex = -1;
	}

	/**
	 * Updates effects in the same top-down order used for drawing.
	 */
	private static void updateEffects() {
		for (int idx = 999; idx >= 0; idx--) {
			if (effects[idx] != null) {
				effects[idx].update();
			}
		}
	}

	private static void clearScreenEffects() {
		for (byte idx = 0; idx < 3; idx++) {
			screenEffects[idx] = null;
		}
	}

	/**
	 * Carries out the popup's outcome, then clears all popup fields and key state so the closing
	 * press has no effect elsewhere.
	 */
	private static void closePopup() {
		switch (popupKind) {
		case 1:
			if (popupResult == 1) {
				SaveManager.deleteSaveRecords();
				GameScreen.switchPage((byte) 1);
			}
			break;

		case 7:
		case 8:
			running = false;
			break;

		default:
			break;
		}

		popupTitle = null;
		popupType = -1;
		popupKind = -1;
		KeyState.reset();
	}

	private static final void resetRoundStats() {
		maxEnergy = 0;
		currentEnergy = 0;
		damageTaken = 0;
		bonusCount = 0;
		scoreTotal = 0;
		bonusMax = 0;
		roundScoreC = 0;
		roundScoreA = 0;
		roundScoreB = 0;
		roundScoreD = 0;
	}

	/**
	 * Animates the result counters one at a time, in the order energy, bonus, hits, rage. Each
	 * frame adds ceil(remaining / 8). Example: a target of 100 from 0 goes 13, 24, … Counting
	 * waits for result page 9's animation to finish.
	 */
	private static void updateScoreTally() {
		scrollCamera();
		player.applyVelocity();

		short energyTarget = currentEnergy;
		int bonusTarget = bonusCount;
		int scoreTarget = bonusScore;
		int hitsTarget = player.hitCount;
		int rageTarget = Fighter.getRage();
		int delta;

		if (GameScreen.pages[9].done) {
			if (roundScoreA < energyTarget) {
				delta = energyTarget - roundScoreA;
				roundScoreA = (short) (roundScoreA + ((delta + 7) >> 3));
			} else if (roundScoreB < bonusTarget) {
				delta = bonusTarget - roundScoreB;
				roundScoreB += (delta + 7) >> 3;
			} else if (roundScoreC < hitsTarget) {
				delta = hitsTarget - roundScoreC;
				roundScoreC += (delta + 7) >> 3;
			} else if (roundScoreD < rageTarget) {
				delta = rageTarget - roundScoreD;
				roundScoreD += (delta + 7) >> 3;
			} else {
				// Once every counter is full, key mask 16512 records bonusScore in the ranking the
				// same way resetProgress does, saves it, and returns to the state before the
				// results, or to the menu if quitAfterStage is set.
				stageOver = true;
				if (KeyState.isPressed(16512)) {
					if (newRecord) {
						highScores[10] = scoreTarget;
						scoreUnlocked = new boolean[11];
						scoreUnlocked[10] = true;
						scoreStars[10] = 0;
						newRecord = false;
					}

					for (int idx = 0; idx < highScores.length; idx++) {
						if (scoreUnlocked[idx]) {
							highScores[idx] = bonusScore;
							scoreStars[idx] = levelNo;
							sortScores(highScores, scoreUnlocked, scoreStars);
						}
					}

					prevScore = bonusScore;
					bonusScore = bonusCount = 0;
					roundScoreB = roundScoreC = roundScoreD = roundScoreA = 0;
					SaveManager.save("PRMS_SCORE");
					stageOver = false;

					if (quitAfterStage) {
						quitAfterStage = false;
						changeState((byte) 1);
					} else {
						changeState(prevState);
					}

					KeyState.reset();
				}
			}
		}
	}

	/**
	 * Taken as a pause only while the loop is running. The next paint clears the flag.
	 */
	@Override
	protected final void hideNotify() {
		if (running) {
			pausedByHide = true;
			System.out.println("hideNotify");
		}

		KeyState.reset();
	}

	/**
	 * Converts the absolute key code to a mask, adds it to the held mask, and queues the new mask.
	 */
	@Override
	protected final void keyPressed(int keyCode) {
		KeyState.enqueue(KeyState.held = KeyState.toKeyMask(Math.abs(keyCode)) | KeyState.held);
	}

	/**
	 * Removes the released key's bit from the held mask and queues the result.
	 */
	@Override
	protected final void keyReleased(int keyCode) {
		int absCode = Math.abs(keyCode);
		int keys = KeyState.held;
		KeyState.enqueue(KeyState.held = ~KeyState.toKeyMask(absCode) & keys);
	}

	/**
	 * Coming back from the background, key 8192 restarts the stage's music, or track 0 when no
	 * stage is loaded. Either way the flag is cleared within this paint, and during play page 0
	 * opens. An open popup of type 1 or 2 replaces the whole frame and skips runState, so the game
	 * is frozen until it closes. The message banner is drawn last, on top of everything.
	 */
	@Override
	public final void paint(Graphics canvasGraphics) {
		if (pausedByHide && KeyState.isPressed(8192)) {
			if (stage != null) {
				SoundManager.getInstance().playMusic(stage.musicTrack);
			} else {
				SoundManager.getInstance().playMusic(0);
			}

			pausedByHide = false;
			KeyState.reset();
		}

		if (pausedByHide) {
			pausedByHide = false;

			if (gameState == 3) {
				GameScreen.switchPage((byte) 0);
			}

			runState(canvasGraphics);
		} else if (popupType > 0) {
			drawPopup(canvasGraphics);

			return;
		} else {
			runState(canvasGraphics);
		}

		MessageBanner.paint(canvasGraphics);
	}

	/**
	 * A second pointer clears the key state and then acts like a primary press.
	 */
	@Override
	public final void pointer2Pressed(int x, int y) {
		KeyState.reset();
		pointerPressed(x, y);
	}

	@Override
	public final void pointer2Released(int x, int y) {
		KeyState.reset();
		pointerReleased(x, y);
	}

	/**
	 * Moves the player by the pointer's movement since the previous sample. Drags are ignored
	 * while the shop is open. Without drag-camera mode, a jump of more than 30 pixels on either
	 * axis is skipped as a pointer jump. With it, vertical moves are undone if they would leave
	 * the player outside 50 to 740 pixels below the screen top. The sign of the horizontal
	 * movement sets action 4 or 3.
	 */
	@Override
	public final void pointerDragged(int x, int y) {
		int dragDeltaX;
		int dragDeltaY;

		pointerHeld = true;

		if (shopOpen) {
			return;
		}

		if (!inRect(x, y, StageMap.getBounds(8, 7))
				&& !inRect(x, y, StageMap.getBounds(8, 8))
				&& !inRect(x, y, StageMap.getBounds(8, 6)) && (gameState == 3)) {
			pointerX = x;
			pointerY = y;
		}

		dragDeltaX = dragDeltaY = 0;

		if (gameState == 3) {
			if ((lastDragX == -1) || (lastDragY == -1)) {
				lastDragX = x;
				lastDragY = y;
			} else {
				dragDeltaX = x - lastDragX;
				dragDeltaY = y - lastDragY;
			}

			System.out.println("x_b:" + lastDragX + ",y_b:" + lastDragY + ",x:" + x + ",y:" + y);
			System.out.println("offset_x:" + dragDeltaX + ",offset_y:" + dragDeltaY);
		}

		if (gameState == 3 || gameState == 8 || gameState == 9) {
			if (!dragCamera) {
				if ((Math.abs(dragDeltaX) <= 30) && (Math.abs(dragDeltaY) <= 30)) {
					player.velX += (short) dragDeltaX;
					player.velY += (short) dragDeltaY;
				}

				if (dragDeltaX > 0) {
					player.action = 4;
					Fighter.skipInput = true;
				} else if (dragDeltaX < 0) {
					player.action = 3;
					Fighter.skipInput = true;
				}
			}

			if ((x < 480) && (y < 800) && dragCamera) {
				player.velX += (short) dragDeltaX;
				player.velY += (short) dragDeltaY;

				if (player.velY > (cameraY + 740)) {
					player.velY -= (short) dragDeltaY;
				}

				if ((player.velY - cameraY) < 50) {
					player.velY -= (short) dragDeltaY;
				}

				if (dragDeltaX > 0) {
					player.action = 4;
					Fighter.skipInput = true;
				} else if (dragDeltaX < 0) {
					player.action = 3;
					Fighter.skipInput = true;
				}
			}
		}

		// The previous sample is stored only in state 3, so other states always see a movement of
		// 0.
		if (gameState == 3) {
			lastDragX = x;
			lastDragY = y;
		}
	}

	/**
	 * Checks in order: a pending resume, an open popup, then the current state. Taps mostly inject
	 * key masks for the next frame. Only paths that break out of the switch reach the closing
	 * sound.
	 */
	@Override
	public final void pointerPressed(int x, int y) {
		int i;

		pointerHeld = true;

		if (pausedByHide) {
			KeyState.pressKeys(8192);

			return;
		}

		// A type 1 popup accepts a tap anywhere. A type 2 popup only accepts taps in the bottom 20
		// pixels of its panel: the left edge confirms and the right edge cancels.
		if (popupType > 0) {
			if (popupType == 1) {
				KeyState.pressKeys(20608);
				return;
			}

			if ((y > ((popupRect[1] + popupRect[3]) - 20)) && (y < (popupRect[1] + popupRect[3]))) {
				if (x < 30) {
					KeyState.pressKeys(4096);
				} else if (x > 450) {
					KeyState.pressKeys(8192);
				}
			}

			return;
		}

		switch (gameState) {
		case 2:
			if (stageOver) {
				KeyState.pressKeys(20608);
				break;
			}
			return;

		case 3:
			// Shop taps: layout 21 bound 5 closes the shop, 6 buys, and 2 to 4 select an item.
			// Item 2 uses specials while allowed. Item 3 adds rage. Item 4 grants a shield lasting
			// 1800 only when no lives remain. Buying closes the shop; with nothing selected a
			// banner asks for a choice.
			if (shopOpen) {
				if (inRect(x, y, StageMap.getBounds(21, 5))) {
					shopOpen = false;
				} else if (inRect(x, y, StageMap.getBounds(21, 6))) {
					if (shopChoice == -1) {
						MessageBanner.show("PLEASE CHOOSE YOU WANT TO BUY ITEM FRIST !");
					} else {

						if (shopChoice == 2) {
							player.level2 = 2;

							if (player.canUseSkill()) {
								while (player.canUseSkill()) {
									player.useSpecial();
								}

								MessageBanner.show("POWER SET SUCCESSFUL");
							} else {
								MessageBanner.show("POWER MAX NOW");
							}
						} else if (shopChoice == 3) {
							Fighter.addRage();
							MessageBanner.show("BOMB PURCHAES SUCCESSFUL");
						} else if (shopChoice == 4) {
							if (Fighter.lives > 0) {
								MessageBanner.show("SHIELD ENERGY MAX NOW, DON'T NEED PURCHAES");
							} else {
								Fighter.lives = 1;
								Fighter.pendingDuration = 1800;
								MessageBanner.show("SHIELD PURCHAES SUCCESSFUL");
							}
						}

						shopOpen = false;
					}
				}

				for (i = 2; i <= 4; i++) {
					if (inRect(x, y, StageMap.getBounds(21, i))) {
						if (shopChoice != i) {
							shopChoice = i;
						}

						return;
					}
				}

				return;
			}

			// Promo overlay: bound 3 returns to the menu. Bound 2 enables PlayerData, adds 5000
			// chips, saves and hides the overlay.
			if (promoActive) {
				if (inRect(x, y, StageMap.getBounds(20, 3))) {
					changeState((byte) 1);
				} else if (inRect(x, y, StageMap.getBounds(20, 2))) {
					PlayerData pd = PlayerData.getInstance();

					pd.enabled = true;
					pd.chips += 5000;
					SaveManager.save("PRMS_PACKAGE");
					MessageBanner.show("GAME ACTIVATE SUCCESSFUL");
					promoActive = false;
				}

				return;
			}

			if (!inRect(x, y, StageMap.getBounds(8, 7))
					&& !inRect(x, y, StageMap.getBounds(8, 8))
					&& !inRect(x, y, StageMap.getBounds(8, 6)) && (gameState == 3)) {
				pointerX = x;
				pointerY = y;
			}

			dragging = true;

			long now;

			// HUD buttons in layout 8. Bound 8 uses rage at most once every 3000 ms. Bound 7
			// spends a life on a shield when the timer has run out. Bound 28 opens the shop on
			// item 2. Bound 6 injects key 8192.
			if (inRect(x, y, StageMap.getBounds(8, 8))) {
				now = System.currentTimeMillis();

				if (now - Fighter.timestamp > 3000) {
					Fighter.consumeRage();
					Fighter.timestamp = now;
				}

				return;
			}

			if (inRect(x, y, StageMap.getBounds(8, 7))) {
				if (player.timer <= 0) {
					if (Fighter.lives > 0) {
						Fighter.lives--;
						player.resetTimer();
					} else {
						MessageBanner.show("SHIELD ENERGY IS ZREO NOW");
					}
				}

				return;
			}

			if (inRect(x, y, StageMap.getBounds(8, 28))) {
				shopOpen = true;
				GameScreen.pages[21].reset();
				shopChoice = 2;

				return;
			}

			if (inRect(x, y, StageMap.getBounds(8, 6))) {
				SoundManager.getInstance().playEffect(ResourceLoader.getSoundId(ResourceLoader.stateOff));
				KeyState.pressKeys(8192);
				shopExitFlag = true;

				return;
			}

			// A tap in the centre strip between x 205 and 275 injects key mask 2048.
			if ((x > 205) && (x < 275)) {
				KeyState.pressKeys(2048);
			}

			return;

		case 4:
			if (inRect(x, y, StageMap.getBounds(9, 17))) {
				if (storyMode) {
					GameScreen.switchPage((byte) 14);
				} else {
					changeState((byte) 8);
				}
			} else {
				return;
			}
			break;

		case 6:
			stage = null;
			menuAction = 0;

			if (levelNo == 6) {
				levelNo = 7;
			}

			changeState((byte) 1);
			break;

		case 1:
			// Main menu taps by sub-screen. The coordinate boxes here are fixed pixel values,
			// separate from the StageMap layouts.
			switch (menuSubState) {
			case -5:
			case 5:
				if (y > 780) {
					if (x < 30) {
						KeyState.pressKeys(4096);
					} else if (x > 450) {
						KeyState.pressKeys(8192);
					}
				}
				return;

			case 0:
				switch (menuAction) {
				case 7:
					if (inRect(x, y, StageMap.getBounds(1, 7))) {
						SoundManager.getInstance().playEffect(ResourceLoader.getSoundId(ResourceLoader.stateOff));
						menuAction = 0;
					}
					return;

				case 4:
					if (inRect(x, y, StageMap.getBounds(12, 3))) {
						SoundManager.getInstance().enableEffects();
						SoundManager.getInstance().enableMusic();
						musicOn = true;
						SoundManager.getInstance().playMusic(0);
						menuAnimA[0] = new byte[2];
						menuAction = 0;
						menuPage = 4;

						GameScreen.resetBonusPage();
					}

					if (inRect(x, y, StageMap.getBounds(12, 2))) {
						SoundManager.getInstance().playEffect(ResourceLoader.getSoundId(ResourceLoader.stateOff));
						SoundManager.getInstance().disableEffects();
						SoundManager.getInstance().disableMusic();
						musicOn = false;
						menuAnimA[0] = new byte[2];
						menuAction = 0;
						menuPage = 4;

						GameScreen.resetBonusPage();
					}
					return;

				case 5:
					if (inRect(x, y, StageMap.getBounds(1, 7))) {
						SoundManager.getInstance().playEffect(ResourceLoader.getSoundId(ResourceLoader.stateOff));
						menuAction = 0;
					}
					return;

				case 6:
					if (inRect(x, y, StageMap.getBounds(12, 3))) {
						SoundManager.getInstance().playEffect(ResourceLoader.getSoundId(ResourceLoader.stateOff));
						menuAction = 0;
						menuPage = 4;
						changeState((byte) 22);
					}

					if (inRect(x, y, StageMap.getBounds(12, 2))) {
						SoundManager.getInstance().playEffect(ResourceLoader.getSoundId(ResourceLoader.stateOff));
						menuAnimA[0] = new byte[2];
						menuAction = 0;
						menuPage = 4;
						GameScreen.resetBonusPage();
					}
					return;

				default:
					// The first tap only moves on from the intro and plays the start sound. After
					// that, a tap on a new item selects it, and a tap on the selected item sets
					// the menuAction that drawMenu carries out.
					if (introFirstPress) {
						SoundManager.getInstance().playEffect(ResourceLoader.getSoundId(ResourceLoader.stateOn));
						introFirstPress = false;
						menuPage += 1;

						return;
					}

					short[] itemRect = new short[4];
					short cellWidth = (short) (imgChars.getWidth() / 2);
					short cellHeight = (short) (imgChars.getHeight() / 6);

					for (i = 0; i < 6; i++) {
						itemRect[0] = (short) (240 - (cellWidth / 2));
						itemRect[1] = (short) ((cellHeight * (i + 1)) + 400 + (10 * i) - (cellHeight / 2));
						itemRect[2] = cellWidth;
						itemRect[3] = cellHeight;

						if (inRect(x, y, itemRect)) {
							if (menuCursorSub != i) {
								menuCursorSub = (byte) i;
								SoundManager.getInstance().playEffect(
										ResourceLoader.getSoundId(ResourceLoader.stateOff));
							} else {
								SoundManager.getInstance().playEffect(
										ResourceLoader.getSoundId(ResourceLoader.stateOff));

								switch (menuCursorSub) {
								case 0:
									menuAction = 1;
									break;

								case 1:
									menuAction = 3;
									break;

								case 2:
									menuPage = 3;
									menuAction = 4;
									menuAnimA[0] = new byte[2];
									break;

								case 3:
									menuAction = 7;
									break;

								case 4:
									menuAction = 5;
									break;

								case 5:
									menuPage = 3;
									menuAction = 6;
									menuAnimA[0] = new byte[2];
									break;

								default:
									menuAction = 0;
									break;
								}
							}
						}
					}

					return;
				}

			case 1:
				if (x > 0 && y > 367 && x < 35 && y < 400) {
					menuSubState = 0;
					break;
				}

				// With the reset dialog open, one box restores the default table and saves it, and
				// the other just closes the dialog.
				if (resetDialogOpen) {
					if (x > 13 && y > 170 && x < 54 && y < 191) {
						resetDialogOpen = false;
						highScores = new int[] { 500000, 450000, 400000, 350000, 300000, 250000, 200000,
								150000, 100000, 50000, 0 };
						scoreStars = new int[] { 8, 7, 6, 5, 4, 3, 2, 1, 0, 0, 0 };
						scoreUnlocked = new boolean[11];
						SaveManager.save("PRMS_SCORE");
						SoundManager.getInstance().playEffect(ResourceLoader.getSoundId(ResourceLoader.stateOff));
					}

					if (x > 160 && y > 170 && x < 204 && y < 191) {
						resetDialogOpen = false;
						SoundManager.getInstance().playEffect(ResourceLoader.getSoundId(ResourceLoader.stateOff));
					}

					return;
				}

				if (x > 195 && y > 367 && x < 240 && y < 400 && !resetDialogOpen) {
					resetDialogOpen = true;
					SoundManager.getInstance().playEffect(ResourceLoader.getSoundId(ResourceLoader.stateOff));
				}

				return;

			case 4:
				// The bottom-left corner steps the volume down while it is above 0, and up
				// otherwise.
				if ((y > 740) && (y < 800) && (x > 0) && (x < 70)) {
					SoundManager.getInstance().playEffect(ResourceLoader.getSoundId(ResourceLoader.stateOff));

					if (GraphicsUtil.volumeLevel > 0) {
						KeyState.pressKeys(4);
					} else {
						KeyState.pressKeys(8);
					}

					return;
				}

				if (y > 760) {
					SoundManager.getInstance().playEffect(ResourceLoader.getSoundId(ResourceLoader.stateOff));

					if (x > 440) {
						KeyState.pressKeys(8192);
					}
				}

				return;

			case 7:
				if (x > 0 && y > 230 && x < 79 && y < 256 && !buyFlagA) {
					menuAction = 0;
					buyFlagA = true;
					break;
				}

				if (x > 159 && y > 230 && x < 240 && y < 256 && !buyFlagB) {
					menuAction = 0;
					buyFlagB = true;
					break;
				}

				if (x > 0 && y > 363 && x < 40 && y < 400) {
					SoundManager.getInstance().playEffect(ResourceLoader.getSoundId(ResourceLoader.stateOff));
					menuSubState = -1;
					if (coinCount > 0) {
						menuPage = 1;
					} else {
						menuPage = 2;
					}

					changeState((byte) 1);
				}

				return;

			default:
				return;
			}
			break;

		case 11:
			GameScreen.onPointerPressed(x, y);
			return;

		case 14:
			if ((x > 0) && (x < 240)) {
				KeyState.pressKeys(4096);
				return;
			}

			if ((x > 240) && (x < 480)) {
				KeyState.pressKeys(8192);
			}
			return;

		// State 15: the top half injects 4096 and the bottom-left corner injects 8192.
		case 15:
			if (x > 0 && x < 480 && y > 0 && y < 400) {
				KeyState.pressKeys(4096);
			}

			if (x > 0 && x < 70 && y > 730 && y < 800) {
				KeyState.pressKeys(8192);
			}
			return;

		case 16:
			if (x > 480 - imgTopOverlay.getWidth() && x < 480 && y > 0 && y < imgTopOverlay.getHeight()) {
				SoundManager.getInstance().playEffect(ResourceLoader.getSoundId(ResourceLoader.stateOff));
				KeyState.pressKeys(8192);
			}
			return;

		case 18:
			if (x > 0 && x < 480 && y > 0 && y < 800) {
				KeyState.pressKeys(16512);
			} else {
				return;
			}
			break;

		case 23:
			if (inRect(x, y, StageMap.getBounds(15, 22))) {
				SoundManager.getInstance().playEffect(ResourceLoader.getSoundId(ResourceLoader.stateOff));
				menuSubState = -1;
				menuPage = 2;
				changeState((byte) 1);
			}
			return;

		default:
			return;
		}

		SoundManager.getInstance().playEffect(ResourceLoader.getSoundId(ResourceLoader.stateOff));
	}

	/**
	 * Forgets the drag origin, so the next drag starts with no movement, and clears held input and
	 * focus.
	 */
	@Override
	public final void pointerReleased(int x, int y) {
		KeyState.reset();
		System.out.println("pointerReleased");
		lastDragX = -1;
		lastDragY = -1;
		GameScreen.hasFocus = false;
		pointerHeld = false;
	}

	/**
	 * Frame loop. It updates input, repaints, waits until painting has finished, then sleeps for
	 * whatever is left of the 1000 / targetFps budget. When running becomes false it releases the
	 * stage, every sprite and block (an empty keep set), the actors, the level data, effects and
	 * caches, then ends the application.
	 */
	@Override
	public final void run() {
		running = true;
		startTimeMillis = System.currentTimeMillis();

		while (running) {
			if (!paused) {
				long frameStart = System.currentTimeMillis();
				KeyState.update();
				repaint();
				serviceRepaints();
				long sleepMillis = (1000 / targetFps) - (System.currentTimeMillis() - frameStart);

				if (sleepMillis > 0) {
					try {
						Thread.sleep(sleepMillis);
					} catch (InterruptedException ex) {
						ex.printStackTrace();
					}
				}
			}
		}

		if (!running) {
			focusActor = null;

			if (stage != null) {
				stage.release();
				stage = null;
			}

			releaseUnused(new long[(TileBank.spriteCount / 64) + 1]);

			if (actors != null) {
				for (int idx = actors.length - 1; idx >= 0; idx--) {
					actors[idx] = null;
				}

				actors = null;
			}

			levelData.events = null;
			levelData.levelImages = null;
			levelData.levelText = null;

			if (stage != null) {
				stage.strings = null;
			}

			clearEffects();
			animPlayer.clear();
			TileMap.releaseCache();
			midlet.notifyDestroyed();
		}
	}

	/**
	 * Coming back into view cancels a pending pause only while the loop is running. Key state is
	 * cleared either way.
	 */
	@Override
	protected final void showNotify() {
		if (running) {
			pausedByHide = false;
			System.out.println("showNotify");
		}

		KeyState.reset();
	}
}
