/*
 * Runs the menu pages around gameplay: it opens and closes each page, maps touches and key masks
 * to actions, and paints each page every frame. It also draws the in-game HUD, the hint box and
 * the end-of-round bonus panel. openPage makes pages[id] the currentPage and loads what that
 * page's layerIndex needs. paintPage, onPointerPressed and handleKeys branch on that same
 * layerIndex, and closePage releases those resources and sets currentPage to null. Many touches
 * only inject key masks through KeyState.pressKeys or store them in pendingKeys, which handleKeys
 * acts on later. All state is static, so only one page is live at a time, and purchases change
 * PlayerData and persist through SaveManager.
 */
package com.norrinix.scene;

import android.os.Message;

import com.norrinix.MainActivity;
import com.norrinix.data.GameCanvas;
import com.norrinix.data.SaveManager;
import com.norrinix.data.TileFlags;
import com.norrinix.engine.GraphicsUtil;
import com.norrinix.engine.MessageBanner;
import com.norrinix.engine.PlayerData;
import com.norrinix.engine.ScrollingGrid;
import com.norrinix.engine.SlidingPanels;
import com.norrinix.engine.SoundManager;
import com.norrinix.engine.WindLayers;
import com.norrinix.font.TextDrawer;
import com.norrinix.font.sprite.Sprite;
import com.norrinix.font.sprite.TileBank;
import com.norrinix.input.KeyState;
import com.norrinix.loader.ResourceLoader;
import com.norrinix.sprite.Enemy;
import com.norrinix.sprite.Fighter;
import com.norrinix.sprite.SpriteFactory;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Du lieu va viec ve cac trang menu cua tro choi.
 */
public final class GameScreen implements LayerTable {
    public static boolean paused;
    public static boolean hasFocus;
    /**
     * Animation state ids for the two sprite-bank-2 drawings on the plane page, at y 200 and y
     * 600. openPage sets them to 0 and 1 for the intro, paintPage switches them to 2 and 3 when
     * the intro ends, and the back button sets 10 and 11.
     */
    static short planeStateA;
    static short planeStateB;
    /**
     * Set on the game-over page when the player confirms continuing with no coins. While it is
     * set, touches are tested only against the fixed rectangles of that prompt.
     */
    public static boolean purchasePending;
    /**
     * Set by a second tap on the quit option of page 3. While set, only a touch inside the fixed
     * bottom-left rectangle is acted on, and it leaves to state 23.
     */
    public static boolean quitDialogOpen;
    public static boolean exitDialog;
    /**
     * Grows by one on every frame in which drawBonusPanel reaches the final grade. This is
     * distinct from GameCanvas.bonusCount, which the HUD prints.
     */
    public static int bonusCount;
    /**
     * Computed by updateAnimation as StageMap.getMarker() scaled by experience out of 200.
     */
    private static short expBarWidth;
    /**
     * Number of characters of the current hint already revealed by drawHints; reset to 0 when the
     * hint hides.
     */
    private static byte hintCharCount;
    /**
     * Zero while the hint is still typing. From the frame the text is complete it counts up, and
     * the hint hides once it passes 20.
     */
    private static byte hintHoldTicks;
    /**
     * Index into hintTexts of the hint to show. Values of 0 or below mean no hint, and drawHints
     * sets it to -1 when the hint has been shown.
     */
    public static byte hintIndex;
    /**
     * Scratch value shared across methods: cell index in the touch loops and displayed score in
     * the bonus panel. switchPage and resetSelection set it back to 0.
     */
    private static int tempValue;
    /**
     * Scratch centre coordinates. They are filled from StageMap cell centres just before a sprite
     * is drawn there.
     */
    private static short posX;
    private static short posY;
    /**
     * Preview fighter shown on the plane and wingman pages. initPlanePage creates it only when
     * null. closePage leaves it alive when page 1 closes, so it carries into page 2, and drops it
     * when page 2 closes.
     */
    private static Fighter planeSprite;
    /**
     * Page whose layerIndex drives painting and input. handleKeys tolerates null here, but
     * paintPage and onPointerPressed dereference it directly, so openPage must have run first.
     */
    private static StageLayer currentPage;
    private static Image levelBg;
    private static Image lockImage;
    /**
     * Health bar length in pixels: imageWidth scaled by current over maximum hit points.
     */
    private static short healthBarWidth;
    /**
     * Stored as byte, so only image sizes up to 127 keep their value; larger sizes wrap when cast.
     */
    public static byte imageHeight;                //Image height
    public static byte imageWidth;                 //Image width
    public static Image musicImage;
    public static Image quitImage;
    public static Image dieImage;
    public static Image menuImage;
    public static Image sccdImage;
    public static Image levelUpImage;
    public static Image upgradeBlockImage;
    /**
     * Both reset by openPage for page 1 before the plane intro starts.
     */
    public static byte selectionStep;
    public static boolean selectionConfirmed;
    /**
     * Scratch bounds. drawGameHud and drawBonusPanel replace it with the arrays returned by
     * StageMap.getBounds, so the initial four-element array only serves as a placeholder before
     * the first call.
     */
    private static short[] rect = new short[4];
    /**
     * Frame-state arrays passed to drawObject for the plane icon in choice dialogs (planeOffset)
     * and on the plane pages (planeOffsetAlt). resetPlaneState zeroes both so the animations
     * restart.
     */
    private static byte[] planeOffset = new byte[2];
    private static byte[] planeOffsetAlt = new byte[2];
    /**
     * Difficulty chooser drawn over the mission page 14. handleKeys opens it on confirm, and the
     * back action or closePage clears it.
     */
    private static boolean subMenuOpen = false;
    public static Image healthImage = null;
    public static byte spareByteA = 0;
    public static byte spareByteB = 0;
    static boolean missionCleared = true;
    /**
     * One StageLayer per entry of the table passed to initStageLayers. This class reaches fixed
     * entries directly (5, 6, 8, 9, 12, 13, 15, 17, 18, 19), so the table must be at least that
     * long.
     */
    public static StageLayer[] pages = null;
    /**
     * One flag shared by pages 1, 2 and 16, each showing its own dialog page (18, 19 and 6). A
     * locked-item tap or the chips button sets it, and the dialog buttons clear it. openPage does
     * not clear it.
     */
    public static boolean purchaseDialog = false;
    public static boolean spareFlagB = false;
    public static boolean[] stageFlags = {true, false, false, false, false, false};
    public static boolean[] unlockFlags = {true, true, true};
    /**
     * Built once when the class initialises, so the coin count baked into these strings is
     * whatever GameCanvas.coinCount held at that moment; later changes to the count do not update
     * them.
     */
    public static String[] confirmTexts = {
            "开启本僚机需要5个硬币，您当前的硬币数为" + GameCanvas.coinCount + "，是否开启？",
            "开启本飞机需要5个硬币，您当前的硬币数为" + GameCanvas.coinCount + "，是否开启？",
            "购买成功", "您目前剩余" + GameCanvas.coinCount +
            "，个硬币，无法开启此项目，是否购买硬币"};
    public static int spareIntA = -1;
    public static int spareIntB = 0;
    /**
     * Plane slot 0..2 last picked by touch on page 1; openPage for page 1 resets it to 0.
     */
    public static int focusedIndex = 0;
    /**
     * Key mask stored by touches on page 14 instead of pressing keys. handleKeys on that page
     * reads 8192 as back and 20608 as confirm. -1 means nothing is pending.
     */
    public static int pendingKeys = 0;
    /**
     * True while the sound on/off or menu/cancel buttons (layer 0 cells 6..9) are enabled by
     * applyMenuAction. closeBottomMenu clears it.
     */
    private static boolean bottomMenuOpen = false;
    /**
     * Chooses which dialog page 12 shows: 1 sound, 2 quit, 3 return to menu, 4 paid revive, 5
     * delete saved data. closePage sets it back to 0.
     */
    public static int pageSub = 0;
    /**
     * One-frame latch used to catch the last frame of a page intro animation. It is cleared again
     * in the same frame it becomes true.
     */
    private static boolean transitionDone = false;
    public static Image selectPlaneBg = null;
    /**
     * Panel transition created fresh by openPage. Painting of pages 1, 2, 14 and 16 waits until
     * drawPanels returns true, and input on pages 14 and 16 waits until isFinished.
     */
    private static SlidingPanels transition = null;
    /**
     * Background for pages 1 and 2. Page 2 checks it for null before drawing, page 1 does not, and
     * closePage releases its images.
     */
    private static WindLayers background = null;
    /**
     * Created only by openPage for page 1 but drawn on page 2, so page 2 relies on page 1 having
     * been opened earlier.
     */
    private static ScrollingGrid overlay = null;
    /**
     * Intro states 4 and 5 for the wingman page. After the intro they become 2 and 15.
     */
    static short planeMenuState = 4;
    static short planeMenuNext = 5;
    /**
     * Gates touches on pages 1 and 2. paintPage sets it once transition panels are drawn (pages 2,
     * 14, 16) or the intro animation ends (page 1).
     */
    static boolean menuReady = false;
    /**
     * Frame-state arrays for the large page animations. They are replaced with fresh zeroed arrays
     * to restart an animation from its first frame.
     */
    static byte[] planeAnimA = new byte[2];
    static byte[] planeAnimB = new byte[2];
    /**
     * Animation state id played at the top of the upgrade page before its details appear.
     */
    static short upgradeAnim = 13;
    /**
     * Makes planeSprite.reset(true) run only on the first painted frame of each visit to page 2;
     * closePage clears it.
     */
    private static boolean fighterReset = false;
    /**
     * Focused cell of the selected item: 4..6 on page 1 and 3..5 on page 2. Subtracting the base
     * (4 or 3) gives the index into unlockedSlots or unlockedModes; for example, cell 5 on page 1
     * reads unlockedSlots[1].
     */
    public static byte selectedIndex = 0;
    /**
     * Last option focused on the game-over page. Acting on an option needs the touch to match this
     * value, otherwise it just moves focus.
     */
    public static byte purchaseSelection = 0;
    /**
     * Chip pack cell 6, 7 or 8 chosen in the upgrade page's purchase dialog. The buy button grants
     * 5000, 15000 or 30000 chips respectively.
     */
    static int purchaseChoice = 0;
    private static final String[] menuOptions =
            new String[]{"继续游戏", "游戏帮助", "回主选单", "音量"};
    /**
     * Volume adjustment screen opened from main menu option 3. While it is open, paintPage shows
     * the tech screen instead of the menu, and any touch injects 8192 to close it.
     */
    private static boolean volumeMenuOpen = false;
    /**
     * Both reset to false by openPage for page 0. When set, paintPage draws the matching
     * confirmation prompt over the finished menu, and a home confirmation also takes over touches.
     */
    private static boolean exitConfirmOpen = false;
    private static boolean homeConfirmOpen = false;
    /**
     * Shows the HUD progress bar. showHint turns it on and hideProgress turns it off.
     */
    public static boolean progressVisible = false;
    /**
     * True while the bar animates from empty to full instead of showing progressValue.
     * startProgressFlash and stopProgressFlash toggle it.
     */
    private static boolean progressBarActive = false;
    /**
     * Index into colors for the bar fill. showHint resets it to 0, and each new flash started by
     * startProgressFlash moves it forward by one.
     */
    private static int colorCycleIndex = 0;
    private static int[] colors = {65298, 16771584, -65536, 15728895, 16747008, 16714752};
    /**
     * Bar scale. The static bar shows progressValue / maxProgress, and the flashing bar fills
     * animProgress toward maxProgress by maxProgress / 100 per frame.
     */
    public static int maxProgress = 100;
    public static int progressValue = 10;
    public static int animProgress = 0;
    public static int step = 45;
    public static int enemyCount = 0;
    /**
     * Which bonus-panel row is currently sliding in, 0..4. drawStatusBar advances it each time a
     * row finishes arriving.
     */
    public static int bonusStage = 0;
    /** Shield pool: while Fighter.shielded, hits drain it before the player */
    public static int shieldPool = 0;
    /**
     * Current x of the sliding bonus icon. It starts at 480, the screen width used in
     * initPlanePage, and drops by 50 per frame until the icon reaches its cell.
     */
    static short bonusTimer = 480;
    /**
     * Entry 0 is null because drawHints only runs for hintIndex above 0, so valid hint indexes are
     * 1..6.
     */
    public static final String[] hintTexts = {
            null,
            "\u80fd\u91cf\u6676\u77f3\u4e00\u9636,\u53ef\u4ee5\u6062\u590d\u62a4\u76fe\u3002",
            "\u80fd\u91cf\u6676\u77f3\u4e8c\u9636,\u53ef\u4ee5\u5347\u7ea7\u8230\u70ae\u3002",
            "\u80fd\u91cf\u6676\u77f3\u4e09\u9636,\u53ef\u4ee5\u63d0\u5347\u653b\u51fb\u3002",
            "\u80fd\u91cf\u6676\u77f3\u56db\u9636,\u53ef\u4ee5\u5347\u7ea7\u50da\u673a\u3002",
            "\u80fd\u91cf\u6676\u77f3\u4e94\u9636,\u53ef\u4ee5\u589e\u5f3a\u62a4\u76fe\u3002",
            "\u80fd\u91cf\u6676\u77f3\u516d\u9636,\u53ef\u4ee5\u589e\u52a0\u5fc5\u6740\u3002"};
    /**
     * Result of the last frame-opening check in drawHints; the text is only drawn once the frame
     * reports it is ready.
     */
    private static boolean hintVisible = false;
    /**
     * Marquee offsets for up to four texts that are too large for their box. paintPage resets
     * scrollIndex to 0 each frame, so the nth scrolling text drawn in a frame always reuses slot
     * n.
     */
    private static short[] scrollPos = new short[4];
    private static byte scrollIndex = 0;

    /** Danh sach level */
    public static final byte[][][] events = {
            {null, null, null, null, null,
                    {-1, 3, -1, -1, -101, -101, 0},
                    {2, 4, -101, -101, -101, -101, 0},
                    {3, 5, -1, -1, -101, -101, 0},
                    {4, -1, -101, -101, -101, -101, 0},
                    {4, -1, -101, -101, -101, -101, 0},
                    {4, -1, -101, -101, -101, -101, 0},
                    {4, -1, -101, -101, -101, -101, 0},
                    {4, -1, -101, -101, -101, -101, 0}},
            {null, null, null, null,
                    {-101, -101, -101, -101, -101, -101, -101},
                    {-101, -101, -101, -101, -101, -101, -101},
                    {-101, -101, -101, -101, -101, -101, -101}},
            {null, null,
                    {-101, -101, -101, -101, -101, -101, -101},
                    {-101, -101, -101, -101, -101, -101, -101},
                    {-101, -101, -101, -101, -101, -101, -101},
                    {-101, -101, -101, -101, -101, -101, -101},
                    {-101, -101, -101, -101, -101, -101, -101},
                    {-101, -101, -101, -101, -101, -101, -101}},
            {null, null, null,
                    {-1, 3, -1, -1, -101, -101, -101},
                    null,
                    {2, 3, -1, -1, -101, -101, -101}},
            {{-1, -1, -1, -1, -1, -102, -1}},
            null,
            {null, null, null, null, null,
                    {-1, 3, -1, -1, -101, -101, 0},
                    {2, 4, -101, -101, -101, -101, 0},
                    {3, -1, -1, -1, -101, -101, 0}},
            null,
            null,
            null,
            null,
            null,
            {{-101, -101, -101, -101, -101, -101, -101}, null, null, null, null, null},
    };

    /** Tai tat ca resource */
    public static void loadResources() {
        // Loads the layout table that every StageMap.getBounds, getCenterX and setEnabled call in
        // this class reads. It then loads the health image, whose size is cached into the byte
        // fields.
        StageMap.load("/data/u.dat");
        healthImage = GraphicsUtil.loadImage("xuecao");
        imageHeight = (byte)healthImage.getHeight();
        imageWidth = (byte)healthImage.getWidth();
    }

    /**
     * Chuyen trang
     * @param id page index
     */
    public static final void switchPage(byte id) {
        // GameCanvas.changeState runs before openPage, so whatever the state switch does is
        // finished before the new page picks its resources.
        GameCanvas.changeState((byte)11);
        openPage(id);
        tempValue = 0;
    }

    /** Hien thi thanh tien do */
    public static void showHint(int value) {
        // Sets the maximum and the current value to the same number, so the bar starts full; for
        // example, value 50 gives 50/50, a full bar. It also enables layer 8 cell 29 and restarts
        // the colour cycle at its first colour.
        StageMap.setEnabled(8, 29, true);
        progressVisible = true;
        setProgressValues(value, value);
        colorCycleIndex = 0;
    }

    /**
     * Xu ly su kien an man hinh
     * @param touchX X
     * @param touchY Y
     */
    public static final void onPointerPressed(int touchX, int touchY) {
        // optionIndex starts at 6, the first bottom-menu cell of layer 0 (cells 6..9); planeSlot
        // walks the three plane cells of page 1.
        int optionIndex = 6;
        int planeSlot = 0;
        // Label used by the chip dialog on page 16 to leave the whole switch as soon as a pack
        // cell is hit.
        pageSwitch:
        switch (currentPage.layerIndex) {
            case 0:
                // While the home confirmation is up it absorbs every touch: layer 5 cell 2
                // confirms, cell 3 injects 8192, and any other spot does nothing.
                if (homeConfirmOpen) {
                    if (GameCanvas.inRect(touchX, touchY, StageMap.getBounds(5, 2))) {
                        // The menu page chosen on return depends on coins: 1 if any are left, 2 if
                        // none.
                        if (GameCanvas.coinCount > 0) {
                            GameCanvas.menuPage = 1;
                        } else {
                            GameCanvas.menuPage = 2;
                        }
                        KeyState.pressKeys(4096);
                        ResourceLoader.lastSoundId = -1;
                        GameCanvas.stage = null;
                        break;
                    }
                    if (GameCanvas.inRect(touchX, touchY, StageMap.getBounds(5, 3))) {
                        KeyState.pressKeys(8192);
                    }
                    break;
                }
                // Any touch while the volume screen is open injects 8192, which handleKeys reads
                // at focus 3 as closing that screen.
                if (volumeMenuOpen) {
                    KeyState.pressKeys(8192);
                } else {
                    // Menu chinh
                    for (int item = 0; item < 4; item++) {
                        tempValue = item + 2;
                        if (GameCanvas.inRect(touchX, touchY, StageMap.getBounds(0, tempValue))) {
                            SoundManager.getInstance().playEffect(ResourceLoader.getSoundId(ResourceLoader.stateOff));
                            if (currentPage.focusIndex == tempValue) {
                                KeyState.pressKeys(20608);
                            } else {
                                currentPage.focusIndex = (byte) tempValue;
                                closeBottomMenu();
                            }
                        }
                    }
                }
                if (bottomMenuOpen) {
                    // The scan does not stop at the first hit, so if bottom cells overlap, the
                    // highest numbered one under the touch wins; -1 falls to the default case.
                    int touchedOption = -1;
                    for (; optionIndex <= 9; optionIndex++) {
                        if (GameCanvas.inRect(touchX, touchY, StageMap.getBounds(0, optionIndex))) {
                            touchedOption = optionIndex;
                        }
                    }

                    switch (touchedOption) {
                        // Sound is enabled before the click effect plays, so the click itself is
                        // heard.
                        case 6: // Bat nhac va hieu ung
                            SoundManager.getInstance().enableEffects();
                            SoundManager.getInstance().enableMusic();
                            GameCanvas.musicOn = true;
                            SoundManager.getInstance().playEffect(ResourceLoader.getSoundId(
                                    ResourceLoader.stateOff));
                            closeBottomMenu();
                            break;
                        case 7: // Tat nhac va hieu ung
                            // Here the click plays before effects and music are disabled, so it is
                            // still audible.
                            SoundManager.getInstance().playEffect(ResourceLoader.getSoundId(
                                    ResourceLoader.stateOff));
                            SoundManager.getInstance().disableEffects();
                            SoundManager.getInstance().disableMusic();
                            GameCanvas.musicOn = false;
                            closeBottomMenu();
                            break;
                        case 8:
                            SoundManager.getInstance().playEffect(ResourceLoader.getSoundId(
                                    ResourceLoader.stateOff));
                            // Leaves to state 1 with menuSubState -1 and menuAction 0, the same
                            // values handleKeys sets for the return-to-menu dialog.
                            GameCanvas.menuSubState = -1;
                            GameCanvas.menuAction = 0;
                            GameCanvas.changeState((byte)1);
                            closeBottomMenu();
                            break;
                        case 9:
                            SoundManager.getInstance().playEffect(ResourceLoader.getSoundId(
                                    ResourceLoader.stateOff));
                            closeBottomMenu();
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 1: // Chon may bay
                // Touches are ignored until the intro animation has finished and paintPage has set
                // menuReady.
                if (menuReady) {
                    if (purchaseDialog) {
                        // Hop thoai mua may bay
                        if (GameCanvas.inRect(touchX, touchY, StageMap.getBounds(18, 2))) {
                            SoundManager.getInstance().playEffect(ResourceLoader.getSoundId(
                                    ResourceLoader.stateOff));
                            if (PlayerData.getInstance().chips < 15000) {
                                MessageBanner.show("YOU DO NOT HAVE ENOUGH CHIPS");
                            } else {
                                PlayerData var5 = PlayerData.getInstance();
                                var5.chips -= 15000;
                                var5.unlockedSlots[1] = true;
                                var5.unlockedSlots[2] = true;
                                SaveManager.save("PRMS_PACKAGE");
                                MessageBanner.show("NEW FIGHTER ACTIVATE SUCCESS,THANK FOR YOUR PURCHAES");
                            }
                            purchaseDialog = false;
                            break;
                        }
                        if (GameCanvas.inRect(touchX, touchY, StageMap.getBounds(18, 3))) {
                            SoundManager.getInstance().playEffect(ResourceLoader.getSoundId(
                                    ResourceLoader.stateOff));
                            purchaseDialog = false;
                        }
                        break;
                    }
                    // Back button: restarts the two page animations in states 10 and 11, then goes
                    // to mission select (page 14) in story mode or back to the previous canvas
                    // state otherwise.
                    if (GameCanvas.inRect(touchX, touchY, StageMap.getBounds(1, 7))) {
                        GameCanvas.menuAction = 0;
                        SoundManager.getInstance().playEffect(ResourceLoader.getSoundId(
                                ResourceLoader.stateOff));
                        planeStateA = 10;
                        planeStateB = 11;
                        planeAnimA = new byte[2];
                        planeAnimB = new byte[2];
                        if (GameCanvas.storyMode) {
                            switchPage((byte)14);
                        } else {
                            GameCanvas.changeState(GameCanvas.prevState);
                        }
                    }

                    // Next button: opens the upgrade page only if the selected slot is unlocked,
                    // using selectedIndex minus 4 as the slot.
                    if (GameCanvas.inRect(touchX, touchY, StageMap.getBounds(1, 8))) {
                        if (PlayerData.getInstance().unlockedSlots[selectedIndex - 4]) {
                            switchPage((byte)16);
                        } else {
                            MessageBanner.show("FIGHTER IS LOCKED");
                        }
                        SoundManager.getInstance().playEffect(ResourceLoader.getSoundId(
                                ResourceLoader.stateOff));
                        break;
                    }
                    // Plane cells 4..6 map to slots 0..2. The first tap selects a slot; a second
                    // tap on the selected slot opens the upgrade page if unlocked, or resets and
                    // shows purchase dialog page 18 if locked.
                    for (; planeSlot < 3; planeSlot++) {
                        tempValue = planeSlot + 4;
                        if (GameCanvas.inRect(touchX, touchY, StageMap.getBounds(1, tempValue))) {
                            SoundManager.getInstance().playEffect(ResourceLoader.getSoundId(
                                    ResourceLoader.stateOff));
                            if (selectedIndex == tempValue) {
                                if (PlayerData.getInstance().unlockedSlots[selectedIndex - 4]) {
                                    switchPage((byte)16);
                                    break;
                                }
                                // May bay dang khoa: mo hop thoai mua
                                purchaseDialog = true;
                                pages[18].reset();
                                break;
                            }
                            pages[1].focusIndex = (byte) tempValue;
                            focusedIndex = planeSlot;
                            selectedIndex = (byte) tempValue;
                            break;
                        }
                    }
                }
                break;
            case 2: // Chon may bay ho tong
                if (menuReady) {
                    if (purchaseDialog) {
                        // Same 15000-chip price as the fighter package, but it unlocks
                        // unlockedModes 1 and 2 and reports a wingman purchase.
                        if (GameCanvas.inRect(touchX, touchY, StageMap.getBounds(19, 2))) {
                            SoundManager.getInstance().playEffect(ResourceLoader.getSoundId(
                                    ResourceLoader.stateOff));
                            if (PlayerData.getInstance().chips < 15000) {
                                MessageBanner.show("YOU DO NOT HAVE ENOUGH CHIPS");
                            } else {
                                PlayerData var5 = PlayerData.getInstance();
                                var5.chips -= 15000;
                                var5.unlockedModes[1] = true;
                                var5.unlockedModes[2] = true;
                                SaveManager.save("PRMS_PACKAGE");
                                MessageBanner.show("NEW WINGMAN ACTIVATE SUCCESS,THANK FOR YOUR PURCHAES");
                            }
                            purchaseDialog = false;
                            break;
                        }
                        if (GameCanvas.inRect(touchX, touchY, StageMap.getBounds(19, 3))) {
                            SoundManager.getInstance().playEffect(ResourceLoader.getSoundId(
                                    ResourceLoader.stateOff));
                            purchaseDialog = false;
                        }
                        break;
                    }
                    // Wingman cells 3..5 map to modes 0..2. A first tap sets selectedPlane,
                    // Enemy.mode and Enemy.currentSpell and refreshes the preview clones. openPage
                    // for page 2 restores focus from Enemy.currentSpell, so the pick survives
                    // later visits.
                    for (int shopSelection = 3; shopSelection <= 5; shopSelection++) {
                        if (GameCanvas.inRect(touchX, touchY, StageMap.getBounds(2, shopSelection))) {
                            SoundManager.getInstance().playEffect(ResourceLoader.getSoundId(
                                    ResourceLoader.stateOff));
                            if (selectedIndex == shopSelection) {
                                // A second tap on an unlocked wingman starts play: the current
                                // levelIndex in story mode, level 0 otherwise. A locked one opens
                                // purchase dialog page 19 instead.
                                if (PlayerData.getInstance().unlockedModes[selectedIndex - 3]) {
                                    GameCanvas.shopReady = false;
                                    GameCanvas.dragCamera = true;
                                    if (GameCanvas.storyMode) {
                                        GameCanvas.startGame((byte)GameCanvas.levelIndex);
                                    } else {
                                        GameCanvas.startGame((byte)0);
                                    }
                                } else {
                                    purchaseDialog = true;
                                    pages[19].reset();
                                }
                            } else {
                                GameCanvas.selectedPlane = (byte) (shopSelection - 3);
                                pages[2].focusIndex = (byte) shopSelection;
                                Enemy.mode = GameCanvas.selectedPlane;
                                Enemy.currentSpell = (short) (shopSelection - 3);
                                planeSprite.refreshClones();
                                selectedIndex = (byte) shopSelection;
                            }
                        }
                    }

                    // Cell 6 returns to the upgrade page.
                    if (GameCanvas.inRect(touchX, touchY, StageMap.getBounds(2, 6))) {
                        switchPage((byte)16);
                        SoundManager.getInstance().playEffect(ResourceLoader.getSoundId(
                                ResourceLoader.stateOff));
                    }

                    // Cell 7 starts play with the selected wingman under the same unlock rule as a
                    // second tap on its cell.
                    if (GameCanvas.inRect(touchX, touchY, StageMap.getBounds(2, 7))) {
                        if (PlayerData.getInstance().unlockedModes[selectedIndex - 3]) {
                            GameCanvas.shopReady = false;
                            GameCanvas.dragCamera = true;
                            if (GameCanvas.storyMode) {
                                GameCanvas.startGame((byte)GameCanvas.levelIndex);
                            } else {
                                GameCanvas.startGame((byte)0);
                            }
                        } else {
                            MessageBanner.show("WINGMAN IS LOCKED");
                        }
                        SoundManager.getInstance().playEffect(ResourceLoader.getSoundId(
                                ResourceLoader.stateOff));
                    }
                }
                break;
            case 3: // Menu game over
                // Cells 2 and 3 inject key masks 4 and 8 and end handling. On this page handleKeys
                // reads mask 4 as a paid revive and mask 8 as returning to menu state 1.
                if (GameCanvas.inRect(touchX, touchY, StageMap.getBounds(3, 2))) {
                    KeyState.pressKeys(4);
                    break;
                }
                if (GameCanvas.inRect(touchX, touchY, StageMap.getBounds(3, 3))) {
                    KeyState.pressKeys(8);
                    break;
                }
                if (quitDialogOpen) {
                    // Fixed screen rectangle with exclusive edges, x 1..27 and y 365..399, rather
                    // than a StageMap cell.
                    if (touchX > 0 && touchY > 364 && touchX < 28 && touchY < 400) {
                        GameCanvas.stage = null;
                        quitDialogOpen = false;
                        GameCanvas.menuPage = 0;
                        GameCanvas.changeState((byte)23);
                        SoundManager.getInstance().playEffect(ResourceLoader.getSoundId(
                                ResourceLoader.stateOff));
                    }
                    break;
                }
                if (purchasePending) {
                    // The continue prompt uses fixed rectangles: left sets buyFlagA, right sets
                    // buyFlagB. The bottom-left one closes the prompt if coins remain, or
                    // otherwise leaves to state 1 with menuPage 3.
                    if (touchX > 0 && touchY > 230 && touchX < 79 && touchY < 256) {
                        GameCanvas.buyFlagA = true;
                        SoundManager.getInstance().playEffect(ResourceLoader.getSoundId(
                                ResourceLoader.stateOff));
                        break;
                    }
                    if (touchX > 159 && touchY > 230 && touchX < 240 && touchY < 256) {
                        GameCanvas.buyFlagB = true;
                        SoundManager.getInstance().playEffect(ResourceLoader.getSoundId(
                                ResourceLoader.stateOff));
                        break;
                    }
                    if (touchX > 0 && touchY > 363 && touchX < 40 && touchY < 400) {
                        SoundManager.getInstance().playEffect(ResourceLoader.getSoundId(
                                ResourceLoader.stateOff));
                        if (GameCanvas.coinCount > 0) {
                            purchasePending = false;
                            break;
                        }
                        GameCanvas.menuSubState = -1;
                        GameCanvas.menuPage = 3;
                        GameCanvas.changeState((byte)1);
                    }
                    break;
                }
                if (GameCanvas.inRect(touchX, touchY, StageMap.getBounds(3, 2))) {
                    SoundManager.getInstance().playEffect(ResourceLoader.getSoundId(
                            ResourceLoader.stateOff));
                    if (purchaseSelection == pages[3].focusIndex) {
                        if (purchaseSelection == 2) {
                            if (GameCanvas.coinCount > 0) {
                                // Dung mot dong xu de choi tiep
                                --GameCanvas.coinCount;
                                GameCanvas.player.hitPoints[0] = GameCanvas.player.hitPoints[1];
                                GameCanvas.player.state = 3;
                                GameCanvas.player.setAnim(Fighter.levelPatterns[0][0]);
                                GameCanvas.player.setVelocity((short) 240, (short) (GameCanvas.cameraY + 400));
                                GameCanvas.pointerX = 240;
                                GameCanvas.pointerY = 400;
                                GameCanvas.player.clearFlag(64);
                                GameCanvas.player.setFlag(16);
                                GameCanvas.player.setFlag(8);
                                GameCanvas.player.setFlag(4);
                                GameCanvas.player.skills = null;
                                GameCanvas.player.skills = SpriteFactory.createAll((byte)GameCanvas.player.statType);
                                GameCanvas.player.recalculateStats();
                                GameCanvas.player.damage(GameCanvas.player.hitPoints[1]);
                                GameCanvas.changeState((byte)3);
                                break;
                            }
                            // With no coins, the tap opens the continue prompt handled above
                            // instead of reviving.
                            purchasePending = true;
                        }
                        pages[3].focusIndex = 2;
                        purchaseSelection = pages[3].focusIndex;
                    }
                }

                // A first tap on the quit option focuses it; a second tap opens the quit dialog
                // and resets KeyState.
                if (GameCanvas.inRect(touchX, touchY, StageMap.getBounds(3, 3))) {
                    SoundManager.getInstance().playEffect(ResourceLoader.getSoundId(
                            ResourceLoader.stateOff));
                    if (purchaseSelection == 3) {
                        quitDialogOpen = true;
                        KeyState.reset();
                        break;
                    }
                    pages[3].focusIndex = 3;
                    purchaseSelection = pages[3].focusIndex;
                }
                break;
            case 6:
                // Cells 11 and 12 inject 4096 and 8192. Cells 2..4 follow the usual pattern: the
                // first tap focuses, and a tap on the focused cell injects 20608.
                if (GameCanvas.inRect(touchX, touchY, StageMap.getBounds(6, 11))) {
                    KeyState.pressKeys(4096);
                } else if (GameCanvas.inRect(touchX, touchY, StageMap.getBounds(6, 12))) {
                    KeyState.pressKeys(8192);
                }

                for (int shopSelection = 0; shopSelection < 3; shopSelection++) {
                    tempValue = shopSelection + 2;
                    if (GameCanvas.inRect(touchX, touchY, StageMap.getBounds(6, tempValue))) {
                        if (currentPage.focusIndex == tempValue) {
                            KeyState.pressKeys(20608);
                            break;
                        }
                        currentPage.focusIndex = (byte) tempValue;
                        break;
                    }
                }
                break;
            case 12:
                // Every dialog of page 12 uses cell 2 as yes and cell 3 as no. The meaning comes
                // from pageSub.
                switch (GameScreen.pageSub) {
                    case 1:
                        if (GameCanvas.inRect(touchX, touchY, StageMap.getBounds(12, 2))) {
                            SoundManager.getInstance().enableEffects();
                            SoundManager.getInstance().enableMusic();
                            SoundManager.getInstance().playEffect(ResourceLoader.getSoundId(
                                    ResourceLoader.stateOff));
                        } else if (GameCanvas.inRect(touchX, touchY, StageMap.getBounds(12, 3))) {
                            SoundManager.getInstance().playEffect(ResourceLoader.getSoundId(
                                    ResourceLoader.stateOff));
                            SoundManager.getInstance().disableEffects();
                            SoundManager.getInstance().disableMusic();
                        }
                        // Reached for any touch on the sound dialog, even outside both buttons.
                        // The dialog closes back to state 1 if it was opened from there, otherwise
                        // to menu page 0.
                        if (GameCanvas.prevState == 1) {
                            GameCanvas.changeState(GameCanvas.prevState);
                            break;
                        }
                        openPage((byte)0);
                        break;
                    case 2:
                        if (GameCanvas.inRect(touchX, touchY, StageMap.getBounds(12, 2))) {
                            SoundManager.getInstance().playEffect(ResourceLoader.getSoundId(
                                    ResourceLoader.stateOff));
                            GameCanvas.changeState((byte)22);
                            break;
                        }
                        if (GameCanvas.inRect(touchX, touchY, StageMap.getBounds(12, 3))) {
                            if (GameCanvas.prevState == 1) {
                                SoundManager.getInstance().playEffect(ResourceLoader.getSoundId(
                                        ResourceLoader.stateOff));
                                GameCanvas.changeState(GameCanvas.prevState);
                            } else {
                                SoundManager.getInstance().playEffect(ResourceLoader.getSoundId(
                                        ResourceLoader.stateOff));
                                openPage((byte)0);
                            }
                        }
                        break;
                    case 3:
                        if (GameCanvas.inRect(touchX, touchY, StageMap.getBounds(12, 2))) {
                            SoundManager.getInstance().playEffect(ResourceLoader.getSoundId(
                                    ResourceLoader.stateOff));
                            GameCanvas.menuSubState = -1;
                            GameCanvas.menuPage = 2;
                            GameCanvas.changeState((byte)1);
                            break;
                        }
                        if (GameCanvas.inRect(touchX, touchY, StageMap.getBounds(12, 3))) {
                            SoundManager.getInstance().playEffect(ResourceLoader.getSoundId(
                                    ResourceLoader.stateOff));
                            openPage((byte)0);
                        }
                        break;
                    case 4: // Hoi sinh
                        if (GameCanvas.inRect(touchX, touchY, StageMap.getBounds(12, 2))) {
                            SoundManager.getInstance().playEffect(ResourceLoader.getSoundId(
                                    ResourceLoader.stateOff));
                            // A revive needs at least 5000 chips. PlayerData.applyPenalty is
                            // charged before the player is revived and play returns to the
                            // previous state.
                            if (PlayerData.getInstance().chips >= 5000) {
                                PlayerData.getInstance().applyPenalty();
                                MessageBanner.show("REBORN NOW SUCCESS,THANK FOR YOUR PURCHAES");
                                GameCanvas.player.revive();
                                GameCanvas.changeState(GameCanvas.prevState);
                                break;
                            }
                            MessageBanner.show("YOU DO NOT HAVE ENOUGH CHIPS");
                            break;
                        }
                        if (GameCanvas.inRect(touchX, touchY, StageMap.getBounds(12, 3))) {
                            SoundManager.getInstance().playEffect(ResourceLoader.getSoundId(
                                    ResourceLoader.stateOff));
                            GameCanvas.menuSubState = -1;
                            GameCanvas.menuPage = 2;
                            GameCanvas.changeState((byte)1);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 14:
                // Touches wait until the sliding panels finish. In the difficulty chooser, cell 9
                // stores back and cell 8 stores confirm in pendingKeys for handleKeys to apply.
                if (transition.isFinished()) {
                    if (subMenuOpen) { // Chon do kho
                        if (GameCanvas.inRect(touchX, touchY, StageMap.getBounds(17, 9))) {
                            pendingKeys = 8192;
                            break;
                        }
                        if (GameCanvas.inRect(touchX, touchY, StageMap.getBounds(17, 8))) {
                            pendingKeys = 20608;
                            break;
                        }
                        // Cells 2..4 are difficulties 0..2, and unlock comes from TileFlags.flags
                        // for the current level. For example, a tap on cell 3 with flags[level][1]
                        // set and focus already 3 stores confirm and sets branchChoice to 1. A
                        // locked difficulty only shows a banner.
                        for (int i = 2; i <= 4; i++) {
                            if (GameCanvas.inRect(touchX, touchY, StageMap.getBounds(17, i))) {
                                SoundManager.getInstance().playEffect(ResourceLoader.getSoundId(
                                        ResourceLoader.stateOff));
                                byte difficulty = (byte) (i - 2);
                                if (TileFlags.flags[GameCanvas.levelIndex][difficulty]) {
                                    if (pages[17].focusIndex != i) {
                                        pages[17].focusIndex = (byte) i;
                                        break;
                                    }
                                    pendingKeys = 20608;
                                    GameCanvas.branchChoice = difficulty;
                                    break;
                                }
                                if (difficulty == 1) {
                                    MessageBanner.show("HARD MODE IS LOCKED ! PLEASE CLEAR NORMAL MODE FRIST");
                                    break;
                                }
                                if (difficulty == 2) {
                                    MessageBanner.show("EXPERT MODE IS LOCKED ! PLEASE CLEAR HARD MODE FRIST");
                                }
                                break;
                            }
                        }
                        break;
                    }
                    // Outside the chooser, cell 30 stores back and cell 31 stores confirm.
                    if (GameCanvas.inRect(touchX, touchY, StageMap.getBounds(14, 30))) {
                        GameCanvas.menuAction = 0;
                        SoundManager.getInstance().playEffect(ResourceLoader.getSoundId(
                                ResourceLoader.stateOff));
                        pendingKeys = 8192;
                        break;
                    }
                    if (GameCanvas.inRect(touchX, touchY, StageMap.getBounds(14, 31))) {
                        pendingKeys = 20608;
                        break;
                    }
                    // Cells 23..29 are levels 0..6. A level above TileFlags.unlockedLevel only
                    // plays the click; for example, with unlockedLevel 2, cell 26 (level 3) does
                    // nothing else. A first tap on an open level sets levelIndex and focus, and a
                    // second stores confirm.
                    for (int i = 23; i <= 29; i++) {
                        if (GameCanvas.inRect(touchX, touchY, StageMap.getBounds(14, i))) {
                            SoundManager.getInstance().playEffect(ResourceLoader.getSoundId(
                                    ResourceLoader.stateOff));
                            byte level = (byte) (i - 23);
                            if (level <= TileFlags.unlockedLevel) {
                                if (currentPage.focusIndex != i) {
                                    GameCanvas.levelIndex = level;
                                    currentPage.focusIndex = (byte) i;
                                    break;
                                }
                                pendingKeys = 20608;
                            }
                            break;
                        }
                    }
                }
                break;
            case 16:
                if (transition.isFinished()) {
                    if (purchaseDialog) {
                        // Hop thoai mua chip
                        for (int shopSelection = 6; shopSelection <= 8; shopSelection++) {
                            if (GameCanvas.inRect(touchX, touchY, StageMap.getBounds(6, shopSelection))) {
                                SoundManager.getInstance().playEffect(ResourceLoader.getSoundId(
                                        ResourceLoader.stateOff));
                                if (purchaseChoice != shopSelection) {
                                    purchaseChoice = shopSelection;
                                }
                                break pageSwitch;
                            }
                        }

                        // The buy button grants the pack chosen in purchaseChoice and closes the
                        // dialog. If no pack matches, it only closes.
                        if (GameCanvas.inRect(touchX, touchY, StageMap.getBounds(6, 9))) {
                            SoundManager.getInstance().playEffect(ResourceLoader.getSoundId(ResourceLoader.stateOff));
                            if (purchaseChoice == 6) {
                                PlayerData.getInstance().addChips(5000);
                                MessageBanner.show("5000 CHIPS PURCHAES SUCCESSFUL");
                            } else if (purchaseChoice == 7) {
                                PlayerData.getInstance().addChips(15000);
                                MessageBanner.show("15000 CHIPS PURCHAES SUCCESSFUL");
                            } else if (purchaseChoice == 8) {
                                PlayerData.getInstance().addChips(30000);
                                MessageBanner.show("30000 CHIPS PURCHAES SUCCESSFUL");
                            }
                            purchaseDialog = false;
                        }

                        if (GameCanvas.inRect(touchX, touchY, StageMap.getBounds(6, 10))) {
                            purchaseDialog = false;
                            SoundManager.getInstance().playEffect(ResourceLoader.getSoundId(
                                    ResourceLoader.stateOff));
                        }
                        break;
                    }
                    // Man hinh nang cap
                    PlayerData pd = PlayerData.getInstance();
                    byte ct = GameCanvas.playerType;

                    // Opens the chip dialog with the first pack preselected.
                    if (GameCanvas.inRect(touchX, touchY, StageMap.getBounds(16, 3))) {
                        SoundManager.getInstance().playEffect(ResourceLoader.getSoundId(ResourceLoader.stateOff));
                        purchaseDialog = true;
                        pages[6].reset();
                        purchaseChoice = 6;
                    }

                    // Upgrade cells 4..9 map to PlayerData stat indexes 0, 1, 3, 2, 4, 5, not in
                    // order. Each one focuses its cell, shows the max message when maxed, and
                    // otherwise shows success only when upgrade returns true.
                    if (GameCanvas.inRect(touchX, touchY, StageMap.getBounds(16, 4))) {
                        SoundManager.getInstance().playEffect(ResourceLoader.getSoundId(
                                ResourceLoader.stateOff));
                        currentPage.focusIndex = 4;
                        if (!pd.isMaxedLevel(ct, 0)) {
                            if (pd.upgrade(ct, 0)) {
                                MessageBanner.show("FIGHTER HP UPGRADE SUCCESSFUL");
                            }
                        } else {
                            MessageBanner.show("LEVEL MAX NOW");
                        }
                    }

                    if (GameCanvas.inRect(touchX, touchY, StageMap.getBounds(16, 5))) {
                        SoundManager.getInstance().playEffect(ResourceLoader.getSoundId(ResourceLoader.stateOff));
                        currentPage.focusIndex = 5;
                        if (!pd.isMaxedLevel(ct, 1)) {
                            if (pd.upgrade(ct, 1)) {
                                MessageBanner.show("FIGHTER ATTACK UPGRADE SUCCESSFUL");
                            }
                        } else {
                            MessageBanner.show("LEVEL MAX NOW");
                        }
                    }

                    if (GameCanvas.inRect(touchX, touchY,
                                            StageMap.getBounds(16, 6))) {
                        SoundManager.getInstance().playEffect(ResourceLoader.getSoundId(
                                ResourceLoader.stateOff));
                        currentPage.focusIndex = 6;
                        if (!pd.isMaxedLevel(ct, 3)) {
                            if (pd.upgrade(ct, 3)) {
                                MessageBanner.show("WINGMAN ATTACK UPGRADE SUCCESSFUL");
                            }
                        } else {
                            MessageBanner.show("LEVEL MAX NOW");
                        }
                    }

                    if (GameCanvas.inRect(touchX, touchY, StageMap.getBounds(16, 7))) {
                        SoundManager.getInstance().playEffect(ResourceLoader.getSoundId(ResourceLoader.stateOff));
                        currentPage.focusIndex = 7;
                        if (!pd.isMaxedLevel(ct, 2)) {
                            if (pd.upgrade(ct, 2))
                            {
                                MessageBanner.show("WINGMAN NUMBER UPGRADE SUCCESSFUL");
                            }
                        } else {
                            MessageBanner.show("LEVEL MAX NOW");
                        }
                    }

                    if (GameCanvas.inRect(touchX, touchY, StageMap.getBounds(16, 8))) {
                        SoundManager.getInstance().playEffect(ResourceLoader.getSoundId(
                                ResourceLoader.stateOff));
                        currentPage.focusIndex = 8;
                        if (!pd.isMaxedLevel(ct, 4)) {
                            if (pd.upgrade(ct, 4)) {
                                MessageBanner.show("BOMB NUMBER UPGRADE SUCCESSFUL");
                            }
                        } else {
                            MessageBanner.show("LEVEL MAX NOW");
                        }
                    }

                    if (GameCanvas.inRect(touchX, touchY, StageMap.getBounds(16, 9))) {
                        SoundManager.getInstance().playEffect(ResourceLoader.getSoundId(ResourceLoader.stateOff));
                        currentPage.focusIndex = 9;
                        if (!pd.isMaxedLevel(ct, 5)) {
                            if (pd.upgrade(ct, 5)) {
                                MessageBanner.show("SHIELD ENERGY  UPGRADE SUCCESSFUL");
                            }
                        } else {
                            MessageBanner.show("LEVEL MAX NOW");
                        }
                    }

                    if (GameCanvas.inRect(touchX, touchY,
                                            StageMap.getBounds(16, 10))) {
                        SoundManager.getInstance().playEffect(ResourceLoader.getSoundId(
                                ResourceLoader.stateOff));
                        // Cells 10 and 11 go back to the plane page and the wingman page.
                        switchPage((byte)1);
                    }

                    if (GameCanvas.inRect(touchX, touchY, StageMap.getBounds(16, 11))) {
                        SoundManager.getInstance().playEffect(ResourceLoader.getSoundId(ResourceLoader.stateOff));
                        switchPage((byte)2);
                    }
                }
                break;
            default:
                break;
        }
    }

    /** Dat vi tri ban dau */
    public static final void resetSelection() {
        // Only clears the shared scratch value.
        tempValue = 0;
    }

    /**
     * Tinh do dai thanh HP / kinh nghiem
     * @param fighter may bay
     * @param animId loai thanh
     */
    public static void updateAnimation(Fighter fighter, byte animId) {
        switch (animId) {
            case 0:
                // Integer arithmetic; for example, imageWidth 100 with 30 of 120 hit points gives
                // 100 * 30 / 120 = 25 pixels.
                healthBarWidth = (short)(imageWidth * fighter.hitPoints[0] / fighter.hitPoints[1]);
                break;
            case 1:
                // For example, a marker of 150 and 100 experience gives 150 * 100 / 200 = 75.
                expBarWidth = (short)(StageMap.getMarker() * fighter.experience / 200);
                break;
            default:
                break;
        }
    }

    /**
     * Paints the current page for one frame. The page's layerIndex selects which layers, sprites,
     * dialogs and enable states are drawn, and some branches also advance intro animations and set
     * menuReady.
     */
    public static void paintPage(Graphics g) {
        // Restarts marquee slot numbering so each scrolling text keeps its own offset from frame
        // to frame.
        scrollIndex = 0;

        GameCanvas.fillScreen(g, 0);
        // The cached frame is drawn only while one exists; closePage for page 0 and openPage for
        // page 1 drop it.
        if (GameCanvas.offscreenBuffer != null) {
            g.drawImage(GameCanvas.offscreenBuffer, 0, 0, 0);
        }
        StageLayer page = GameScreen.currentPage;
        switch (page.layerIndex) {
            case 0:
                GameCanvas.renderWorld(g);
                // The volume screen replaces the menu entirely. The confirmation prompts only
                // appear once the menu's own drawing reports done.
                if (volumeMenuOpen) {
                    GameCanvas.drawTechScreen(g);
                    break;
                }
                page.drawFinish(g);
                if (page.done) {
                    if (exitConfirmOpen) {
                        drawHintText(g, "确定退出游戏吗？", 0, 1, Graphics.HCENTER | Graphics.VCENTER, 48127);
                        break;
                    }
                    if (homeConfirmOpen) {
                        pages[5].drawFinish(g);
                        drawHintText(g, "确定返回主菜单吗？", 5, 5, Graphics.HCENTER | Graphics.VCENTER, 48127);
                    }
                }
                break;
            case 1:
            case 21:
                GameCanvas.fillScreen(g, 0);
                // Nothing of the page is drawn until the sliding panels finish.
                if (transition.drawPanels(g)) {
                    Sprite sprite = TileBank.sprites[2];
                    g.drawImage(selectPlaneBg, 0, 0, Graphics.TOP | Graphics.LEFT);
                    background.draw(g);
                    sprite.drawObject(g, planeStateA, planeAnimA, 240, 200, false);
                    sprite.drawObject(g, planeStateB, planeAnimB, 240, 600, false);
                    // The assignment inside the condition tests whether the intro in state 0 has
                    // reached its last frame. When it has, the latch is cleared at once, the
                    // animations switch to the looping states 2 and 3 from fresh frame arrays, and
                    // touches are enabled.
                    if (planeStateA == 0 && !transitionDone
                            && (transitionDone = sprite.isLastFrame(planeStateA, planeAnimA))) {
                        transitionDone = false;
                        planeStateA = 2;
                        planeStateB = 3;
                        planeAnimA = new byte[2];
                        planeAnimB = new byte[2];
                        menuReady = true;
                    }
                    // Focus cells 4..6 become playerType 0..2. This is how a tap on a slot reaches
                    // the preview, the upgrade page and the game.
                    GameCanvas.playerType = (byte)(page.focusIndex - 4);
                    page.drawAll(g);
                    // Cells 11..13 are enabled only for locked slots.
                    for (int i = 0; i < 3; i++) {
                        StageMap.setEnabled(1, i + 11, !PlayerData.getInstance().unlockedSlots[i]);
                    }

                    posX = StageMap.getCenterX(1, 3);
                    posY = StageMap.getCenterY(1, 3);
                    TileBank.sprites[TileBank.planeSpriteId].drawObject(g, GameCanvas.playerType, planeOffsetAlt, posX, posY, true);

                    posX = StageMap.getCenterX(1, 2);
                    posY = StageMap.getCenterY(1, 2);
                    drawPlanePreview(g, GameCanvas.playerType, posX, posY);

                    // The dialog's four buttons are enabled only after pages[18] reports done, and
                    // the whole page is dimmed before the dialog draws on top.
                    if (purchaseDialog) {
                        if (pages[18].done) {
                            StageMap.setEnabled(18, 2, true);
                            StageMap.setEnabled(18, 3, true);
                            StageMap.setEnabled(18, 4, true);
                            StageMap.setEnabled(18, 5, true);
                        } else {
                            StageMap.setEnabled(18, 2, false);
                            StageMap.setEnabled(18, 3, false);
                            StageMap.setEnabled(18, 4, false);
                            StageMap.setEnabled(18, 5, false);
                        }
                        drawOverlayMask(g);
                        pages[18].drawActive(g);
                    }
                }
                break;
            case 2:
                GameCanvas.fillScreen(g, 0);

                // Computed before the transition check, so selectedPlane follows the focus even
                // while panels are still sliding.
                GameCanvas.selectedPlane = (byte)(page.focusIndex - 3);
                if (transition.drawPanels(g)) {
                    menuReady = true;
                    Sprite sprite = TileBank.sprites[2];
                    g.drawImage(selectPlaneBg, 0, 0, Graphics.TOP | Graphics.LEFT);
                    if (background != null) {
                        background.draw(g);
                    }
                    overlay.draw(g);
                    sprite.drawObject(g, planeMenuState, planeAnimA, 240, 200, false);
                    sprite.drawObject(g, planeMenuNext, planeAnimB, 240, 600, false);
                    // While the intro in state 4 is running, the frame ends after the two large
                    // animations and the page items are not drawn. When either animation reaches
                    // its last frame, they switch to states 2 and 15.
                    if (planeMenuState == 4 && !transitionDone) {
                        transitionDone = sprite.isLastFrame(planeMenuState, planeAnimA) || sprite.isLastFrame(
                                planeMenuNext, planeAnimB);
                        if (transitionDone) {
                            transitionDone = false;
                            planeAnimA = new byte[2];
                            planeAnimB = new byte[2];
                            planeMenuState = 2;
                            planeMenuNext = 15;
                            menuReady = true;
                        }
                        break;
                    }

                    page.drawAll(g);
                    for (int i = 0; i < 3; i++) {
                        // Cells 8..10 mark locked wingmen, mirroring the lock cells on page 1.
                        StageMap.setEnabled(2, i + 8, !PlayerData.getInstance().unlockedModes[i]);
                    }

                    posX = StageMap.getCenterX(1, 3);
                    posY = StageMap.getCenterY(1, 3);
                    TileBank.sprites[TileBank.planeSpriteId].drawObject(g, GameCanvas.playerType, planeOffsetAlt, posX, posY, true);

                    posX = StageMap.getCenterX(1, 2);
                    posY = StageMap.getCenterY(1, 2);

                    drawPlanePreview(g, GameCanvas.playerType, posX, posY);

                    Fighter fighter = planeSprite;
                    // The fighter is reset once per visit; its clones are advanced every frame so
                    // the preview keeps moving.
                    if (!fighterReset) {
                        fighter.reset(true);
                        fighterReset = true;
                    }
                    for (int i = 0; i < fighter.cloneCount; i++) {
                        fighter.clones[i].updateClone();
                    }
                    if (purchaseDialog) {
                        if (!pages[19].done) {
                            StageMap.setEnabled(19, 2, false);
                            StageMap.setEnabled(19, 3, false);
                            StageMap.setEnabled(19, 4, false);
                            StageMap.setEnabled(19, 5, false);
                        } else {
                            StageMap.setEnabled(19, 2, true);
                            StageMap.setEnabled(19, 3, true);
                            StageMap.setEnabled(19, 4, true);
                            StageMap.setEnabled(19, 5, true);
                        }
                        drawOverlayMask(g);
                        pages[19].drawActive(g);
                    }
                }
                break;
            case 3:
                GameCanvas.renderWorld(g);
                page.drawActive(g);
                break;
            case 6:
                // Needs GameCanvas.stage to be loaded, since its background and layout are drawn
                // under the page at the current camera position.
                GameCanvas.stage.drawBackground(g);
                GameCanvas.stage.layout.paint(g, GameCanvas.cameraX, GameCanvas.cameraY);
                GameCanvas.drawActors(g);
                GameCanvas.drawEffects(g);
                page.drawFinish(g);
                break;
            case 12:
                // The game world is drawn behind the dialog only when page 12 was opened from
                // state 3.
                if (GameCanvas.shopExitFlag) {
                    GameCanvas.renderWorld(g);
                }
                page.drawActive(g);
                if (page.done) {
                    switch (GameScreen.pageSub) {
                        case 1:
                            StageMap.drawImageAt(g, musicImage, StageMap.getBounds(12, 4));
                            break;
                        case 2:
                            StageMap.drawImageAt(g, quitImage, StageMap.getBounds(12, 4));
                            break;
                        case 3:
                            StageMap.drawImageAt(g, menuImage, StageMap.getBounds(12, 4));
                            break;
                        case 4:
                            // The revive image moves 40 pixels up and its box becomes 40 pixels
                            // shorter, because bounds holds x, y, width and height.
                            short[] bounds = StageMap.getBounds(12, 4);
                            bounds[1] -= 40;
                            bounds[3] -= 40;
                            StageMap.drawImageAt(g, dieImage, bounds);
                            break;
                        case 5:
                            StageMap.drawImageAt(g, sccdImage, StageMap.getBounds(12, 4));
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 14:
                if (transition.drawPanels(g)) { // Man hinh SELECT MISSION
                    menuReady = true;
                    g.drawImage(levelBg, 0, 0, Graphics.TOP | Graphics.LEFT);
                    page.drawFinish(g);
                    for (int i = 2; i <= 8; i++) {
                        short[] bounds = StageMap.getBounds(14, i);
                        // Ve khoa cho man chua mo
                        if (TileFlags.unlockedLevel < i - 2) {
                            g.drawImage(lockImage, bounds[0], bounds[1], Graphics.TOP | Graphics.LEFT);
                        }
                    }

                    for (int i = 9; i <= 15; i++) {
                        int idx = i - 9;
                        // Best scores sit in cells 9..15 and grades in cells 16..22, both for
                        // levels 0..6, and only values above zero are drawn.
                        if (TileFlags.bestScores[idx] > 0) {
                            short[] bounds = StageMap.getBounds(14, i);
                            GraphicsUtil.drawText(g,
                                                  String.valueOf(TileFlags.bestScores[idx]), bounds, Graphics.VCENTER | Graphics.LEFT, (byte) 0);
                        }
                    }

                    for (int i = 16; i <= 22; i++) {
                        int idx = i - 16;
                        if (TileFlags.bestGrades[idx] > 0) {
                            GameCanvas.drawGrade(g, TileFlags.bestGrades[idx], StageMap.getBounds(14, i));
                        }
                    }

                    if (subMenuOpen) { // Chon do kho
                        drawOverlayMask(g);
                        pages[17].drawFinish(g);

                        // Cells 5..7 are enabled exactly when difficulty 0, 1 or 2 is still locked
                        // for the current level.
                        if (TileFlags.flags[GameCanvas.levelIndex][0]) {
                            StageMap.setEnabled(17, 5, false);
                        } else {
                            StageMap.setEnabled(17, 5, true);
                        }

                        if (TileFlags.flags[GameCanvas.levelIndex][1]) {
                            StageMap.setEnabled(17, 6, false);
                        } else {
                            StageMap.setEnabled(17, 6, true);
                        }

                        if (TileFlags.flags[GameCanvas.levelIndex][2]) {
                            StageMap.setEnabled(17, 7, false);
                        } else {
                            StageMap.setEnabled(17, 7, true);
                        }
                    }
                }
                break;
            case 16:
                drawUpgradePanel(g, page);
                break;
            default:
                break;
        }
    }

    /**
     * Places the preview fighter at the given centre, gives it the animation id that matches
     * playerType, and recalculates and updates it before rendering and ticking it. It then runs
     * the shared effects table so effects keep moving while this menu is up.
     */
    private static void drawPlanePreview(Graphics g, byte playerType, short posX, short posY) {
        planeSprite.velX = posX;
        planeSprite.velY = posY;
        planeSprite.animId = GameCanvas.sfxIds[playerType];

        planeSprite.statType = playerType;
        planeSprite.recalculateStats();
        planeSprite.updateSpecial();
        planeSprite.render(g, posX, posY);
        planeSprite.tick();

        // Walks slots 999 down to 0, so GameCanvas.effects must hold at least 1000 entries. An
        // effect without flag 16 that reports ready is destroyed. An effect whose bounds leave
        // viewBounds, which initPlanePage sets to the whole 480 by 800 screen, is also destroyed.
        // Any other effect is updated, drawn and aged by one.
        for (int i = 999; i >= 0; i--)
        {
            if (GameCanvas.effects[i] != null)
            {
                if (!GameCanvas.effects[i].hasFlag(16) && GameCanvas.effects[i].isReady())
                {
                    GameCanvas.effects[i].destroy();
                    GameCanvas.effects[i] = null;
                }
                else
                {
                    if (!GraphicsUtil.intersectsRect(GameCanvas.effects[i].bounds, GameCanvas.viewBounds))
                    {
                        GameCanvas.effects[i].destroy();
                        GameCanvas.effects[i] = null;
                    }
                    else
                    {
                        GameCanvas.effects[i].update();
                        GameCanvas.effects[i].refreshFrame();
                        GameCanvas.effects[i].draw(g);
                        GameCanvas.effects[i].age++;
                    }
                }
            }
        }
    }

    /**
     * Draws the upgrade page once its panels have slid in. It plays the intro animation to its
     * last frame, then holds that frame and draws chips, level bars, next costs and, when open,
     * the chip dialog.
     */
    private static void drawUpgradePanel(Graphics g, StageLayer page) {
        // Focus is cleared on every frame, so focus set by an upgrade tap only lasts until the
        // next paint.
        currentPage.focusIndex = -1;
        if (transition.drawPanels(g)) { // Man hinh LEVEL UP
            menuReady = true;
            g.drawImage(levelUpImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            page.drawAll(g);
            Sprite sprite = TileBank.sprites[2];
            if (!sprite.isLastFrame(upgradeAnim, planeAnimA)) {
                sprite.drawObject(g, upgradeAnim, planeAnimA, 240, 600, false);
            } else {
                sprite.drawFrame(g, upgradeAnim, planeAnimA[0], 240, 600, false);
                byte playerType = GameCanvas.playerType;
                GraphicsUtil.drawText(g,
                                      String.valueOf(PlayerData.getInstance().chips), StageMap.getBounds(16, 12), Graphics.VCENTER | Graphics.RIGHT, (byte) 5);
                // Each bar shows one quarter of the block image per level; for example, a
                // 200-pixel image at level 3 draws 3 * 50 = 150 pixels. Cells 13..18 show levels
                // A, B, D, C, E and F in that order.
                g.drawRegion(upgradeBlockImage, 0,
                             0, PlayerData.getInstance().levelA[playerType] * (upgradeBlockImage.getWidth() / 4), upgradeBlockImage.getHeight(), 0, StageMap.getBounds(16, 13)[0], StageMap.getBounds(16, 13)[1], Graphics.TOP | Graphics.LEFT);
                g.drawRegion(upgradeBlockImage, 0,
                             0, PlayerData.getInstance().levelB[playerType] * (upgradeBlockImage.getWidth() / 4), upgradeBlockImage.getHeight(), 0, StageMap.getBounds(16, 14)[0], StageMap.getBounds(16, 14)[1], Graphics.TOP | Graphics.LEFT);
                g.drawRegion(upgradeBlockImage, 0,
                             0, PlayerData.getInstance().levelD[playerType] * (upgradeBlockImage.getWidth() / 4), upgradeBlockImage.getHeight(), 0, StageMap.getBounds(16, 15)[0], StageMap.getBounds(16, 15)[1], Graphics.TOP | Graphics.LEFT);
                g.drawRegion(upgradeBlockImage, 0,
                             0, PlayerData.getInstance().levelC[playerType] * (upgradeBlockImage.getWidth() / 4), upgradeBlockImage.getHeight(), 0, StageMap.getBounds(16, 16)[0], StageMap.getBounds(16, 16)[1], Graphics.TOP | Graphics.LEFT);
                g.drawRegion(upgradeBlockImage, 0,
                             0, PlayerData.getInstance().levelE[playerType] * (upgradeBlockImage.getWidth() / 4), upgradeBlockImage.getHeight(), 0, StageMap.getBounds(16, 17)[0], StageMap.getBounds(16, 17)[1], Graphics.TOP | Graphics.LEFT);
                g.drawRegion(upgradeBlockImage, 0,
                             0, PlayerData.getInstance().levelF[playerType] * (upgradeBlockImage.getWidth() / 4), upgradeBlockImage.getHeight(), 0, StageMap.getBounds(16, 18)[0], StageMap.getBounds(16, 18)[1], Graphics.TOP | Graphics.LEFT);
                // The next cost is shown only below level 4, read from upgradeCosts at the current
                // level, so a maxed stat shows no price.
                if (PlayerData.getInstance().levelA[playerType] < 4) {
                    GraphicsUtil.drawText(g,
                                          String.valueOf(PlayerData.getInstance().upgradeCosts[PlayerData.getInstance().levelA[playerType]]), StageMap.getBounds(16, 19), Graphics.VCENTER | Graphics.LEFT, (byte) 2);
                }
                if (PlayerData.getInstance().levelB[playerType] < 4) {
                    GraphicsUtil.drawText(g,
                                          String.valueOf(PlayerData.getInstance().upgradeCosts[PlayerData.getInstance().levelB[playerType]]), StageMap.getBounds(16, 20), Graphics.VCENTER | Graphics.LEFT, (byte) 2);
                }
                if (PlayerData.getInstance().levelD[playerType] < 4) {
                    GraphicsUtil.drawText(g,
                                          String.valueOf(PlayerData.getInstance().upgradeCosts[PlayerData.getInstance().levelD[playerType]]), StageMap.getBounds(16, 21), Graphics.VCENTER | Graphics.LEFT, (byte) 2);
                }
                if (PlayerData.getInstance().levelC[playerType] < 4) {
                    GraphicsUtil.drawText(g,
                                          String.valueOf(PlayerData.getInstance().upgradeCosts[PlayerData.getInstance().levelC[playerType]]), StageMap.getBounds(16, 22), Graphics.VCENTER | Graphics.LEFT, (byte) 2);
                }
                if (PlayerData.getInstance().levelE[playerType] < 4) {
                    GraphicsUtil.drawText(g,
                                          String.valueOf(PlayerData.getInstance().upgradeCosts[PlayerData.getInstance().levelE[playerType]]), StageMap.getBounds(16, 23), Graphics.VCENTER | Graphics.LEFT, (byte) 2);
                }
                if (PlayerData.getInstance().levelF[playerType] < 4) {
                    GraphicsUtil.drawText(g,
                                          String.valueOf(PlayerData.getInstance().upgradeCosts[PlayerData.getInstance().levelF[playerType]]), StageMap.getBounds(16, 24), Graphics.VCENTER | Graphics.LEFT, (byte) 2);
                }
                if (purchaseDialog) {
                    // The dialog's cells 6..12 are enabled only after pages[6] reports done. Focus
                    // is copied from purchaseChoice so the chosen pack stays highlighted.
                    if (pages[6].done) {
                        StageMap.setEnabled(6, 6, true);
                        StageMap.setEnabled(6, 7, true);
                        StageMap.setEnabled(6, 8, true);
                        StageMap.setEnabled(6, 9, true);
                        StageMap.setEnabled(6, 10, true);
                        StageMap.setEnabled(6, 11, true);
                        StageMap.setEnabled(6, 12, true);
                    } else {
                        StageMap.setEnabled(6, 6, false);
                        StageMap.setEnabled(6, 7, false);
                        StageMap.setEnabled(6, 8, false);
                        StageMap.setEnabled(6, 9, false);
                        StageMap.setEnabled(6, 10, false);
                        StageMap.setEnabled(6, 11, false);
                        StageMap.setEnabled(6, 12, false);
                    }
                    drawOverlayMask(g);
                    pages[6].drawActive(g);
                    for (int i = 6; i <= 8; i++) {
                        if (purchaseChoice == i) {
                            pages[6].focusIndex = (byte)i;
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws text in a StageMap cell according to the cell's kind. Kind 0 scrolls sideways and kind
     * 1 scrolls upward when the text does not fit. Each scrolling text uses the next scrollPos
     * slot, and any other kind gets a plain anchored draw.
     */
    private static void drawHintText(Graphics g, String text, int layer, int cell, int anchor, int color)
    {
        short[] bounds = StageMap.getBounds(layer, cell);
        switch (StageMap.getKind(layer, cell))
        {
            case 0:
                short textWidth = TextDrawer.measureText(text);
                // Chu dai hon o thi cuon ngang
                if (bounds[2] < textWidth)
                {
                    GraphicsUtil.drawText(g, text, (short)(scrollPos[scrollIndex] + (bounds[2] >> 1)), bounds, anchor, color);
                    if (scrollPos[scrollIndex] > -textWidth)
                    {
                        scrollPos[scrollIndex] -= 1;
                    }
                    else
                    {
                        scrollPos[scrollIndex] = bounds[2];
                    }
                    scrollIndex++;
                    return;
                }
                // Text that fits keeps its slot at 0 and does not advance scrollIndex, so the next
                // scrolling text reuses this slot.
                scrollPos[scrollIndex] = 0;
                GraphicsUtil.drawText(g, text, scrollPos[scrollIndex], bounds, anchor, color);
                return;
            case 1:
                // drawScrolled returns the full text height. Scrolling only happens when that
                // height exceeds the box height, using the same per-frame step and wrap as the
                // sideways case.
                int textHeight = GraphicsUtil.drawScrolled(g, text, scrollPos[scrollIndex], bounds, color);
                if (bounds[3] < textHeight)
                {
                    if (scrollPos[scrollIndex] > -textHeight)
                    {
                        scrollPos[scrollIndex] -= 1;
                    }
                    else
                    {
                        scrollPos[scrollIndex] = bounds[3];
                    }
                    scrollIndex++;
                    return;
                }
                scrollPos[scrollIndex] = 0;
                return;
            default:
                break;
        }
        GraphicsUtil.drawText(g, text, bounds, anchor, color);
    }

    /**
     * Slides a bonus-panel icon in from the right edge toward its cell in layer 9.
     */
    private static void drawStatusBar(Graphics g, short cell, byte iconIndex)
    {
        short[] bounds = StageMap.getBounds(9, cell);
        // Truot bieu tuong vao tu ben phai
        if (bounds[0] < bonusTimer)
        {
            bounds[0] = bonusTimer;
            bonusTimer -= 50;
        }
        else
        {
            bonusStage++;
            bonusTimer = 480;
        }
        StageMap.drawImageAt(g, GameCanvas.statusIcons[iconIndex], bounds);
    }

    /**
     * Restarts the plane frame arrays and the frame of dialog 0 (cell 1) or dialog 1 (cell 2) on
     * layer 10, matching the frames drawChoiceDialog opens. Other values only reset the plane
     * frames.
     */
    public static final void resetPlaneFrames(short i)
    {
        resetPlaneState();
        switch (i)
        {
            case 0:
                StageMap.resetFrame(10, 1);
                return;
            case 1:
                StageMap.resetFrame(10, 2);
                return;
            default:
                return;
        }
    }

    /**
     * Only the number of top-level entries in stages is used; each becomes a StageLayer built with
     * its index.
     */
    public static final void initStageLayers(short[][][] stages)
    {
        pages = new StageLayer[stages.length];
        for (short i = 0; i < stages.length; i += 1)
        {
            pages[i] = new StageLayer(i);
        }
    }

    /**
     * Opens one of three framed dialogs on layer 10 and records in GameCanvas.dialogActive whether
     * its frame is ready. Dialogs 0 and 1 also draw the dialogTrack plane at the centre of cells 5
     * or 6. It returns the text bounds (cells 3, 4 or 8) only once the frame is ready, and null
     * while it is still opening or for any other index.
     */
    public static final short[] drawChoiceDialog(Graphics g, short idx)
    {
        switch (idx)
        {
            case 0:
                posX = StageMap.getCenterX(10, 5);
                posY = StageMap.getCenterY(10, 5);
                GameCanvas.dialogActive = StageMap.drawCellFrame(g, 10, 1);
                TileBank.sprites[TileBank.planeSpriteId].drawObject(g, GameCanvas.dialogTrack, planeOffset, posX, posY, true);
                if (GameCanvas.dialogActive)
                {
                    return StageMap.getBounds(10, 3);
                }
                break;
            case 1:
                posX = StageMap.getCenterX(10, 6);
                posY = StageMap.getCenterY(10, 6);
                GameCanvas.dialogActive = StageMap.drawCellFrame(g, 10, 2);
                TileBank.sprites[TileBank.planeSpriteId].drawObject(g, GameCanvas.dialogTrack, planeOffset, posX, posY, false);
                if (GameCanvas.dialogActive)
                {
                    return StageMap.getBounds(10, 4);
                }
                break;
            case 2:
                GameCanvas.dialogActive = StageMap.drawCellFrame(g, 10, 7);
                if (GameCanvas.dialogActive)
                {
                    return StageMap.getBounds(10, 8);
                }
                break;
            default:
                break;
        }
        return null;
    }

    /**
     * Releases what openPage loaded for the current page and then clears currentPage, so openPage
     * must run before the next paint or touch.
     */
    public static final void closePage() {
        switch (currentPage.layerIndex) {
            case 0:
                GameCanvas.offscreenBuffer = null;
                break;
            case 1:
                selectPlaneBg = null;
                transition = null;
                background.releaseImages();
                background = null;
                break;
            case 2:
                // Closing the wingman page clears effects and the fighter's clones and drops the
                // fighter, so the next initPlanePage builds a new one. It also undoes
                // Enemy.paused2, which openPage set.
                GameCanvas.clearEffects();
                planeSprite.removeClones();
                planeSprite = null;
                fighterReset = false;
                Enemy.paused2 = false;
                selectPlaneBg = null;
                background.releaseImages();
                background = null;
                transition = null;
                break;
            case 12:
                // Dialog state goes back to no dialog, and the five dialog images are released.
                pageSub = 0;
                GameCanvas.pauseRequested = false;
                GameCanvas.shopExitFlag = false;
                // Giai phong anh nut
                musicImage = null;
                quitImage = null;
                menuImage = null;
                dieImage = null;
                sccdImage = null;
                break;
            case 14:
                levelBg = null;
                transition = null;
                menuReady = false;
                // Pending input, focus, status icons and the difficulty chooser are all cleared so
                // the mission page starts clean on its next visit.
                pendingKeys = -1;
                lockImage = null;
                currentPage.focusIndex = -1;
                GameCanvas.statusIcons = null;
                subMenuOpen = false;
                break;
            case 16:
                levelUpImage = null;
                upgradeBlockImage = null;
                transition = null;
                break;
            default:
                break;
        }
        currentPage = null;
    }

    /**
     * Makes pages[id] current and prepares that page's images, animations, transition and
     * selection. It ends by zeroing the page step and resetting KeyState.
     */
    public static final void openPage(byte id)
    {
        StageLayer current = pages[id];
        currentPage = current;
        switch (current.layerIndex)
        {
            case 0:
                exitConfirmOpen = false;
                homeConfirmOpen = false;
                current.focusIndex = 2;
                current.reset();
                closeBottomMenu();
                break;
            case 1:
                // overlay is created here although only page 2 draws it, so the wingman page
                // depends on this page having been opened first.
                background = new WindLayers();
                overlay = new ScrollingGrid();
                planeAnimA = new byte[2];
                planeAnimB = new byte[2];
                selectPlaneBg = GraphicsUtil.loadImage("select_plane_bg");
                paused = false;
                hasFocus = false;
                GameScreen.spareIntA = 0;
                GameScreen.spareIntB = 0;
                GameScreen.focusedIndex = 0;
                selectionConfirmed = false;
                selectionStep = 0;
                GameCanvas.selectedPlane = 0;

                // Focus starts on the first plane slot (cell 4), and selectedIndex mirrors it so a
                // first tap on slot 0 counts as a second tap.
                current.focusIndex = 4;
                GameScreen.resetPlaneState();
                TileBank.loadSprite((short)2);
                initPlanePage();
                transitionDone = false;
                planeStateA = 0;
                planeStateB = 1;
                GameCanvas.offscreenBuffer = null;
                selectedIndex = current.focusIndex;

                transition = new SlidingPanels();
                // The preview fighter stays hidden on this page while its intro plays; page 2
                // makes it visible.
                planeSprite.visible = false;
                break;
            case 2:
                // Focus is restored from Enemy.currentSpell, so the wingman chosen last time stays
                // selected.
                current.focusIndex = (byte)(Enemy.currentSpell + 3);
                selectPlaneBg = GraphicsUtil.loadImage("select_plane_bg");
                selectedIndex = current.focusIndex;
                pendingKeys = -1;
                planeMenuState = 4;
                planeMenuNext = 5;
                initPlanePage();
                planeAnimA = new byte[2];
                planeAnimB = new byte[2];
                Enemy.paused2 = true;
                planeSprite.refreshClones();
                planeSprite.visible = true;
                transition = new SlidingPanels();
                background = new WindLayers();
                break;
            case 3:
                // Posts MSG_FULL_SCREEN_AD to the activity's Android Handler, so the activity
                // handles it on the handler's own thread rather than inside this call.
                Message adMsg = new Message();
                adMsg.what = MainActivity.MSG_FULL_SCREEN_AD;
                MainActivity.mActivity.handler.sendMessage(adMsg);
                current.reset();
                break;
            case 6:
                current.focusIndex = 2;
                current.reset();
                break;
            case 12:
                // Coming from state 3 sets shopExitFlag, which makes paintPage draw the game world
                // behind the dialog.
                if (GameCanvas.prevState == 3) {
                    GameCanvas.shopExitFlag = true;
                }
                musicImage = GraphicsUtil.loadImage("music");
                quitImage = GraphicsUtil.loadImage("quit");
                menuImage = GraphicsUtil.loadImage("menu");
                dieImage = GraphicsUtil.loadImage("die");
                sccdImage = GraphicsUtil.loadImage("sccd");
                current.reset();
                break;
            case 14:
                transition = new SlidingPanels();
                menuReady = false;
                levelBg = GraphicsUtil.loadImage("xuanguan");
                lockImage = GraphicsUtil.loadImage("lock");
                // Focus starts on cell 23, which is level 0, matching the levelIndex set just
                // below.
                currentPage.focusIndex = 23;
                GameCanvas.resetProgress();
                GameCanvas.levelIndex = 0;
                // The record named PRMS_LEVEL is loaded before the page first paints its locks,
                // scores and grades.
                SaveManager.load("PRMS_LEVEL");
                Message bannerMsg = new Message();
                bannerMsg.what = MainActivity.MSG_TOP_BANNER;
                MainActivity.mActivity.handler.sendMessage(bannerMsg);
                break;
            case 16:
                levelUpImage = GraphicsUtil.loadImage("jititisheng");
                upgradeBlockImage = GraphicsUtil.loadImage("upgrade_block");
                transition = new SlidingPanels();
                // Fresh frame state restarts the upgrade intro animation on every visit.
                planeAnimA = new byte[2];
                break;
            default:
                break;
        }
        current.step = 0;
        KeyState.reset();
    }

    public static void setProgressValue(int _progressValue)
    {
        progressValue = _progressValue;
    }

    public static void setProgressValues(int _maxProgress, int _progressValue)
    {
        maxProgress   = _maxProgress;
        progressValue = _progressValue;
    }

    /** Phu lop mo len toan man hinh */
    public static void drawOverlayMask(Graphics g)
    {
        // The rectangle covers the fixed 480 by 800 screen from the origin. The top byte of the
        // ARGB value passed to DirectUtils sets partial opacity, so the page underneath stays
        // visible but dimmed.
        int[] area = new int[4];
        area[2] = 480;
        area[3] = 800;
        int[] xPoints = {area[0], area[0] + area[2], area[0] + area[2], area[0]};
        int[] yPoints = new int[4];
        yPoints[0] = area[1];
        yPoints[1] = area[1];
        yPoints[2] = area[1] + area[3];
        yPoints[3] = area[1] + area[3];
        DirectUtils.getDirectGraphics(g).fillPolygon(xPoints, 0, yPoints, 0, 4, 0xB0000000);
    }

    /**
     * Focus 4 enables the sound on/off buttons (cells 6 and 7), and focus 5 enables the
     * menu/cancel buttons (cells 8 and 9). Either one marks the bottom menu open.
     */
    private static void applyMenuAction(int action) {
        switch (action) {
            case 4:
                StageMap.setEnabled(0, 6, true);
                StageMap.setEnabled(0, 7, true);
                bottomMenuOpen = true;
                break;
            case 5:
                StageMap.setEnabled(0, 8, true);
                StageMap.setEnabled(0, 9, true);
                bottomMenuOpen = true;
                break;
            default:
                break;
        }
    }

    public static void drawPageTitle(Graphics g)
    {
        g.setColor(0xffff00);
        pages[12].drawFinish(g);
    }

    /**
     * Applies key state to the current page, including masks injected by touch handling and, on
     * page 14, masks stored in pendingKeys. Nothing happens while no page is current.
     */
    public static void handleKeys()
    {
        StageLayer page = GameScreen.currentPage;
        if (page != null) {
            switch (page.layerIndex) {
                case 0:
                    if (page.done) {
                        // Masks 1 or 4 move focus up and masks 2 or 8 move it down, wrapping
                        // between 2 and 5; for example, moving down from 5 gives 2. Input is
                        // ignored until the menu reports done.
                        if (!KeyState.isPressed(1) && !KeyState.isPressed(4)) {
                            if (KeyState.isPressed(2) || KeyState.isPressed(8)) {
                                page.focusIndex++;
                                if (page.focusIndex > 5) {
                                    page.focusIndex = 2;
                                }
                            }
                        } else {
                            page.focusIndex--;
                            if (page.focusIndex < 2) {
                                page.focusIndex = 5;
                            }
                        }

                        switch (page.focusIndex) {
                            case 2:
                                // Confirm on focus 2 resumes play in state 3.
                                if (KeyState.isPressed(20608)) {
                                    GameCanvas.changeState((byte)3);
                                }
                                break;
                            case 3: // am thanh
                                // While the volume screen is open, every frame goes to
                                // adjustVolume, and mask 8192 closes the screen and resets
                                // KeyState.
                                if (volumeMenuOpen)
                                {
                                    GameCanvas.adjustVolume();
                                    if (KeyState.isPressed(8192))
                                    {
                                        volumeMenuOpen = false;
                                        KeyState.reset();
                                    }
                                    break;
                                }
                                if (KeyState.isPressed(20608)) {
                                    GameCanvas.initMenuLayout();
                                    volumeMenuOpen = true;
                                }
                                break;
                            case 4:
                                if (KeyState.isPressed(20608)) {
                                    applyMenuAction(GameScreen.currentPage.focusIndex);
                                }
                                break;
                            case 5:
                                if (KeyState.isPressed(20608)) {
                                    applyMenuAction(GameScreen.currentPage.focusIndex);
                                }
                                break;
                            default:
                                break;
                        }

                        // Mask 8192 resumes play from any focus.
                        if (KeyState.isPressed(8192)) {
                            GameCanvas.changeState((byte)3);
                        }
                    }
                    break;
                case 3: // Menu game over
                    if (KeyState.isPressed(4)) {
                        SoundManager.getInstance().playEffect(ResourceLoader.getSoundId(ResourceLoader.stateOff));
                        // Same 5000-chip revive as the page 12 revive dialog.
                        if (PlayerData.getInstance().chips >= 5000) {
                            PlayerData.getInstance().applyPenalty();
                            MessageBanner.show("REBORN NOW SUCCESS,THANK FOR YOUR PURCHAES");
                            GameCanvas.player.revive();
                            GameCanvas.changeState(GameCanvas.prevState);
                            break;
                        }
                        MessageBanner.show("YOU DO NOT HAVE ENOUGH CHIPS");
                        break;
                    }
                    if (KeyState.isPressed(8)) {
                        SoundManager.getInstance().playEffect(ResourceLoader.getSoundId(ResourceLoader.stateOff));
                        GameCanvas.menuSubState = -1;
                        GameCanvas.menuPage = 2;
                        GameCanvas.changeState((byte)1);
                    }
                    break;
                case 12:
                    switch (GameScreen.pageSub) {
                        case 1:
                            if (KeyState.isPressed(20608)) {
                                SoundManager.getInstance().enableEffects();
                                SoundManager.getInstance().enableMusic();
                                SoundManager.getInstance().playEffect(ResourceLoader.getSoundId(ResourceLoader.stateOff));
                                if (GameCanvas.prevState == 1) {
                                    GameCanvas.changeState(GameCanvas.prevState);
                                    break;
                                }
                                openPage((byte)0);
                                break;
                            }
                            if (KeyState.isPressed(8192)) {
                                SoundManager.getInstance().playEffect(ResourceLoader.getSoundId(ResourceLoader.stateOff));
                                SoundManager.getInstance().disableEffects();
                                SoundManager.getInstance().disableMusic();
                                if (GameCanvas.prevState == 1) {
                                    GameCanvas.changeState(GameCanvas.prevState);
                                } else {
                                    openPage((byte)0);
                                }
                            }
                            break;
                        case 2:
                            if (KeyState.isPressed(20608)) {
                                SoundManager.getInstance().playEffect(ResourceLoader.getSoundId(ResourceLoader.stateOff));
                                GameCanvas.changeState((byte)22);
                                break;
                            }
                            if (KeyState.isPressed(8192)) {
                                if (GameCanvas.prevState == 1) {
                                    SoundManager.getInstance().playEffect(ResourceLoader.getSoundId(ResourceLoader.stateOff));
                                    GameCanvas.changeState(GameCanvas.prevState);
                                } else {
                                    SoundManager.getInstance().playEffect(ResourceLoader.getSoundId(ResourceLoader.stateOff));
                                    openPage((byte)0);
                                }
                            }
                            break;
                        case 3:
                            if (KeyState.isPressed(20608)) {
                                SoundManager.getInstance().playEffect(ResourceLoader.getSoundId(ResourceLoader.stateOff));
                                GameCanvas.menuSubState = -1;
                                GameCanvas.menuAction = 0;
                                GameCanvas.changeState((byte)1);
                                break;
                            }
                            if (KeyState.isPressed(8192)) {
                                SoundManager.getInstance().playEffect(ResourceLoader.getSoundId(ResourceLoader.stateOff));
                                openPage((byte)0);
                            }
                            break;
                        case 4: // Hoi sinh
                            if (KeyState.isPressed(20608)) {
                                SoundManager.getInstance().playEffect(ResourceLoader.getSoundId(ResourceLoader.stateOff));
                                if (PlayerData.getInstance().chips >= 5000) {
                                    PlayerData.getInstance().applyPenalty();
                                    MessageBanner.show("REBORN NOW SUCCESS,THANK FOR YOUR PURCHAES");
                                    GameCanvas.player.revive();
                                    GameCanvas.changeState(GameCanvas.prevState);
                                    break;
                                }
                                MessageBanner.show("YOU DO NOT HAVE ENOUGH CHIPS");
                                break;
                            }
                            if (KeyState.isPressed(8192)) {
                                SoundManager.getInstance().playEffect(ResourceLoader.getSoundId(ResourceLoader.stateOff));
                                GameCanvas.menuSubState = -1;
                                GameCanvas.menuPage = 2;
                                GameCanvas.changeState((byte)1);
                            }
                            break;
                        case 5: // Xoa du lieu luu
                            if (KeyState.isPressed(20608)) {
                                // Confirm erases saved records and goes straight to the plane
                                // page; back returns to state 1.
                                SaveManager.deleteSaveRecords();
                                switchPage((byte)1);
                                break;
                            }
                            if (KeyState.isPressed(8192)) {
                                GameCanvas.changeState((byte)1);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 14:
                    if (transition.isFinished()) {
                        if (subMenuOpen) { // Chon do kho
                            // In the chooser, back closes it, resets page 17, refocuses level 0
                            // and clears the pending mask. Confirm moves on to the plane page.
                            if (pendingKeys == 8192) {
                                subMenuOpen = false;
                                pages[17].reset();
                                GameScreen.currentPage.focusIndex = 23;
                                pendingKeys = -1;
                                GameCanvas.levelIndex = 0;
                                SoundManager.getInstance().playEffect(ResourceLoader.getSoundId(ResourceLoader.stateOff));
                                break;
                            }
                            if (pendingKeys == 20608) {
                                SoundManager.getInstance().playEffect(ResourceLoader.getSoundId(ResourceLoader.stateOff));
                                switchPage((byte)1);
                            }
                            break;
                        }
                        // Outside the chooser, back leaves to state 1, and confirm opens the
                        // chooser with difficulty 0 (cell 2) focused.
                        if (pendingKeys == 8192) {
                            SoundManager.getInstance().playEffect(ResourceLoader.getSoundId(ResourceLoader.stateOff));
                            GameCanvas.changeState((byte)1);
                            break;
                        }
                        if (pendingKeys == 20608) {
                            SoundManager.getInstance().playEffect(ResourceLoader.getSoundId(ResourceLoader.stateOff));
                            subMenuOpen = true;
                            pages[17].focusIndex = 2;
                            pendingKeys = -1;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public static void drawHud(Graphics g)
    {
        g.setColor(0xffff00);
        pages[13].drawFinish(g);
    }

    public static void startProgressFlash()
    {
        // Cell 30 is enabled on every call, but the bar only restarts from empty and moves to the
        // next colour when no flash is already running.
        StageMap.setEnabled(8, 30, true);
        if (!progressBarActive)
        {
            progressBarActive = true;
            animProgress     = 0;
            colorCycleIndex++;
        }
    }

    /**
     * Draws the in-game HUD on layer 8: the page itself, the hit-count frame, the timer bar, the
     * optional progress bar and four numeric readouts.
     */
    public static void drawGameHud(Graphics g)
    {
        rect = StageMap.getBounds(8, 18);
        g.setColor(0xffff00);
        pages[8].drawAll(g);
        // Cell 6 is redrawn only on frames where GameCanvas.boundsDirty is set, and the flag is
        // cleared straight after.
        if (GameCanvas.boundsDirty) {
            StageMap.drawObject(g, (short) 8, 6);
            GameCanvas.boundsDirty = false;
        }
        rect = StageMap.getBounds(8, 12);
        // The health image stacks four frames vertically, and hitCount picks row 4 - hitCount. For
        // example, hitCount 4 draws the top frame and hitCount 1 the bottom one; at 0 nothing is
        // drawn.
        if (GameCanvas.player.hitCount > 0) {
            int frameHeight = healthImage.getHeight() / 4;
            g.drawRegion(healthImage, 0, (4 - GameCanvas.player.hitCount) * frameHeight, healthImage.getWidth(),
                         healthImage.getHeight() / 4, 0, rect[0], rect[1], Graphics.TOP | Graphics.LEFT);
        }
        rect = StageMap.getBounds(8, 23);
        if (GameCanvas.player.timer > 0L) {
            // The red bar width is cell width times timer / timerMax; for example, 300 of 600 in a
            // 200-pixel cell gives 100 pixels.
            float ratio = (float) GameCanvas.player.timer / GameCanvas.player.timerMax;
            g.setColor(-65536);
            g.fillRect(rect[0], rect[1], (int) (ratio * rect[2]), rect[3]);
        }
        if (progressVisible) {
            g.setColor(colors[colorCycleIndex]);
            rect = StageMap.getBounds(8, 31);
            float ratio;
            // While flashing, animProgress climbs by maxProgress / 100 each frame and is clamped
            // at maxProgress; for example, a maximum of 100 fills in 100 frames. Otherwise
            // progressValue is clamped at 0 and shown as is, so 25 of 100 in a 200-pixel cell
            // draws 50 pixels.
            if (progressBarActive) {
                if (animProgress < maxProgress) {
                    animProgress += maxProgress / 100;
                } else {
                    animProgress = maxProgress;
                }
                ratio = (float) animProgress / maxProgress;
            } else {
                if (progressValue < 0) {
                    progressValue = 0;
                }
                ratio = (float) progressValue / maxProgress;
            }
            g.fillRect(rect[0], rect[1], (int) (ratio * rect[2]), rect[3]);
        }
        // The score readout adds 100 per combo to bonusScore; for example, 1200 with 3 combos
        // shows 1500.
        GraphicsUtil.drawText(g, String.valueOf(GameCanvas.bonusScore + GameCanvas.comboCount * 100), StageMap.getBounds(8, 20), Graphics.VCENTER | Graphics.LEFT, (byte) 0);
        GraphicsUtil.drawText(g, String.valueOf(Fighter.counters[3]), StageMap.getBounds(8, 15), Graphics.VCENTER | Graphics.LEFT, (byte) 5);
        GraphicsUtil.drawText(g, String.valueOf(GameCanvas.bonusCount), StageMap.getBounds(8, 27), Graphics.VCENTER | Graphics.LEFT, (byte) 5);
        GraphicsUtil.drawText(g, String.valueOf(Fighter.lives), StageMap.getBounds(8, 16), Graphics.VCENTER | Graphics.LEFT, (byte) 5);
    }

    /**
     * Clearing the flag lets the next startProgressFlash restart the fill from empty.
     */
    public static void stopProgressFlash()
    {
        StageMap.setEnabled(8, 30, false);
        if (progressBarActive)
        {
            progressBarActive = false;
        }
    }

    public static void drawSettings(Graphics g)
    {
        pages[15].drawAll(g);
    }

    public static void hideProgress()
    {
        // Hides the bar and disables both cells that showHint and startProgressFlash enable.
        progressVisible = false;
        StageMap.setEnabled(8, 29, false);
        StageMap.setEnabled(8, 30, false);
    }

    /**
     * Reveals the end-of-round panel row by row over several frames. Each row slides in through
     * drawStatusBar, then shows its counter. The next row only starts once that counter reaches
     * its target, and gradeScore collects a share from each row for the final grade.
     */
    public static void drawBonusPanel(Graphics g)
    {
        drawOverlayMask(g);
        pages[9].drawFinish(g);
        if (!pages[9].done) {
            return;
        }

        // Until the first row has arrived, only its icon slides in.
        if (bonusStage == 0) {
            drawStatusBar(g, (short)2, (byte)0);
            return;
        }

        StageMap.drawImageAt(g, GameCanvas.statusIcons[0], StageMap.getBounds(9, 2));
        tempValue = GameCanvas.roundScoreA;
        // Energy share as a percentage; for example, 60 of 80 gives 75.
        int energyPercent = GameCanvas.currentEnergy * 100 / GameCanvas.maxEnergy;
        if (GameCanvas.roundScoreA >= GameCanvas.currentEnergy) {
            StageMap.drawImageAt(g, GameCanvas.statusIcons[13], StageMap.getBounds(9, 12));
            GraphicsUtil.drawText(g, String.valueOf(GameCanvas.maxEnergy), StageMap.getBounds(9, 14), Graphics.HCENTER | Graphics.VCENTER, (byte)5);
        }
        GraphicsUtil.drawText(g, String.valueOf(tempValue), StageMap.getBounds(9, 7), Graphics.HCENTER | Graphics.VCENTER, (byte)5);

        if (GameCanvas.roundScoreA < GameCanvas.currentEnergy) {
            return;
        }
        if (bonusStage == 1) {
            drawStatusBar(g, (short)4, (byte)2);
            return;
        }

        StageMap.drawImageAt(g, GameCanvas.statusIcons[2], StageMap.getBounds(9, 4));
        tempValue = GameCanvas.roundScoreB;
        // The bonus share is a percentage, taken as 0 when bonusMax is 0. For example, 3 of 4
        // gives 75, plus an energy share of 75, for 150.
        int gradeScore = (GameCanvas.bonusMax != 0 ? GameCanvas.bonusCount * 100 / GameCanvas.bonusMax : 0) + energyPercent;
        if (GameCanvas.roundScoreB >= GameCanvas.bonusCount) {
            StageMap.drawImageAt(g, GameCanvas.statusIcons[13], StageMap.getBounds(9, 13));
            GraphicsUtil.drawText(g, String.valueOf(GameCanvas.bonusMax), StageMap.getBounds(9, 15), Graphics.HCENTER | Graphics.VCENTER, (byte)5);
        }
        GraphicsUtil.drawText(g, String.valueOf(tempValue), StageMap.getBounds(9, 8), Graphics.HCENTER | Graphics.VCENTER, (byte)5);

        if (GameCanvas.roundScoreB < GameCanvas.bonusCount) {
            return;
        }
        rect = StageMap.getBounds(9, 8);
        if (bonusStage == 2) {
            drawStatusBar(g, (short)5, (byte)1);
            return;
        }

        StageMap.drawImageAt(g, GameCanvas.statusIcons[1], StageMap.getBounds(9, 5));
        tempValue = GameCanvas.roundScoreC;
        // Each hit-count point adds 20; for example, 2 raises 150 to 190. The row is held until
        // roundScoreC reaches the player's hitCount.
        gradeScore += tempValue * 20;
        GraphicsUtil.drawText(g, String.valueOf(tempValue), StageMap.getBounds(9, 9), Graphics.HCENTER | Graphics.VCENTER, (byte)5);

        if (GameCanvas.roundScoreC < GameCanvas.player.hitCount) {
            return;
        }

        if (bonusStage == 3) {
            drawStatusBar(g, (short)6, (byte)12);
            return;
        }

        StageMap.drawImageAt(g, GameCanvas.statusIcons[12], StageMap.getBounds(9, 6));
        tempValue = GameCanvas.roundScoreD;

        // Adds 30 per point, capped at 100; for example, 4 would add 120 but adds 100, giving 290.
        // The row is held until the value reaches Fighter.getRage().
        gradeScore += (tempValue * 30 > 100) ? 100 : tempValue * 30;

        GraphicsUtil.drawText(g, String.valueOf(tempValue), StageMap.getBounds(9, 10), Graphics.HCENTER | Graphics.VCENTER, (byte)5);
        if (tempValue < Fighter.getRage()) {
            return;
        }

        if (bonusStage == 4) {
            drawStatusBar(g, (short)3, (byte)11);
            return;
        }

        StageMap.drawImageAt(g, GameCanvas.statusIcons[11], StageMap.getBounds(9, 3));
        // The final row draws the grade from gradeScore and bumps this class's bonusCount on every
        // frame it is drawn.
        if (GameCanvas.roundScoreB >= GameCanvas.bonusCount) {
            bonusCount += 1;
            GameCanvas.drawGrade(g, gradeScore, StageMap.getBounds(9, 11));
        }
    }

    /** Reset man hinh bat dau */
    public static void resetLevelPage() {
        // Restarts page 12's own reveal so the next dialog opens from the beginning.
        pages[12].reset();
    }

    public static final void drawHints(Graphics g)
    {
        // Types the hint one character per frame, holds it, then hides it. For a 15-character hint
        // the full text is reached after the 15th increment, and holdTicks then counts from 1
        // until it passes 20 and the hint resets to -1.
        if (hintIndex > 0)
        {
            hintVisible = StageMap.drawCellFrame(g, 10, 7);
            if (hintVisible)
            {
                // Hien tung chu, giu lai mot luc roi an
                drawHintText(g, hintTexts[hintIndex].substring(0, hintCharCount), 10, 8, Graphics.VCENTER | Graphics.LEFT, 0xffffff);
                if (hintHoldTicks > 20)
                {
                    hintIndex = -1;
                    hintHoldTicks = 0;
                    hintCharCount = 0;
                    return;
                }
                if (hintHoldTicks > 0)
                {
                    hintHoldTicks += 1;
                    return;
                }
                hintCharCount += 1;
                if (hintCharCount >= hintTexts[hintIndex].length())
                {
                    hintHoldTicks += 1;
                }
            }
        }
    }

    // Reset man hinh bonus
    public static void resetBonusPage() { pages[13].reset(); }

    /**
     * Zeroing both frame arrays restarts the plane icon animations from their first frame.
     */
    private static void resetPlaneState() {
        planeOffset[0] = (byte)0;
        planeOffset[1] = (byte)0;
        planeOffsetAlt[0] = (byte)0;
        planeOffsetAlt[1] = (byte)0;
    }

    /**
     * Tat cac nut cai dat am thanh/thoat va dong menu phu
     */
    private static void closeBottomMenu() {
        // Disables all four bottom-menu buttons, whichever pair applyMenuAction had enabled.
        for (int i = 6; i <= 9; i++) {
            StageMap.setEnabled(0, i, false);
        }
        bottomMenuOpen = false;
    }

    /**
     * Prepares the shared preview for pages 1 and 2. It loads sprite banks 8 and 7 and puts the
     * camera at the origin. It also sets viewBounds to the full screen, which drawPlanePreview
     * uses to cull effects.
     */
    private static void initPlanePage() {
        TileBank.loadSprite((short)8);
        TileBank.loadSprite((short)7);
        GameCanvas.cameraX = 0;
        GameCanvas.cameraY = 0;

        GameCanvas.viewBounds[0] = 0;
        GameCanvas.viewBounds[1] = 0;
        GameCanvas.viewBounds[2] = 480;
        GameCanvas.viewBounds[3] = 800;

        // The fighter is built only once: a setup array of 15 zeros, except index 6, which holds
        // the animation id for the current playerType, followed by flags 16 and 8 and a reset.
        if (planeSprite == null) {
            planeSprite = new Fighter();
            short[] setup = new short[15];
            setup[6] = GameCanvas.sfxIds[GameCanvas.playerType];
            planeSprite.setup(setup);
            planeSprite.setFlag(16);
            planeSprite.setFlag(8);
            planeSprite.reset(true);
        }
        // Clears leftover effects so drawPlanePreview starts with an empty effects table.
        GameCanvas.clearEffects();
    }
}
