/*
 * Game is the MIDlet's canvas and game loop: a thread started by the constructor repaints every
 * FRAME_TIME milliseconds, and paint hands each frame to paintFrame. paintFrame draws the screen
 * chosen by the static mode number and then runs that mode's key handler, so handlers see what the
 * same frame drew. Loaders (modes 1, 12, 14, 33 and 34) move one stage at a time through
 * loadPercent while drawTitle shows progress. Most state is static and shared with the map
 * renderer, the battle controller, the script runners and their panels, which read and change
 * fields such as mode, menuActive and the item lists. Saves go into the "dream" record store, one
 * record per slot, written by writeSave and read back by loadRecord in the same field order.
 */
package dream;

import com.app.gfx.Animation;
import com.app.gfx.Gfx;
import com.app.gfx.ImageReader;
import com.app.gfx.KeyState;
import com.app.gfx.ObjectList;
import com.app.gfx.Painter;
import com.app.gfx.SpriteSheet;
import com.app.core.map.MapEntry;
import com.app.core.model.ActionTable;
import com.app.core.model.AttributeTable;
import com.app.core.model.Hero;
import com.app.core.model.Monster;
import com.app.core.model.SkillTable;
import com.app.core.model.Unit;
import com.app.map.MapRenderer;
import com.app.map.ObjectRenderRequest;
import com.game.battle.BattleController;
import com.game.script.DialogPanel;
import com.game.script.ScriptEngine;
import com.game.script.ScriptRunner;
import com.game.script.ShopPanel;
import com.game.core.text.TextStyle;
import com.game.view.Camera;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.Random;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * 游戏根类。<br>
 * 开机动画<br>
 * 游戏设置<br>
 * 游戏状态更新<br>
 * 游戏加载<br>
 * 地图处理<br>
 * 战斗<br>
 */
public final class Game extends Canvas implements Runnable {

    public static int[] tileIndex;
    public static int[] tileFlags;
    /**
     * The Graphics of the frame being painted. paintFrame sets it at the start of a frame and
     * clears it at the end, so the static draw helpers only work while a paint is in progress.
     */
    public static Graphics graphics;
    /**
     * Arrow animation for the map. runStage and the post-battle loader (mode 14, stage 50) load
     * it, and releaseResources drops it.
     */
    public static Animation arrowSprite;
    /**
     * Map shadow picture. It is loaded together with arrowSprite and released with it.
     */
    public static Image shadowImage;
    /**
     * Only held while a recoloured copy of an image is built, in drawTitle and initScreen.
     * drawTitle clears it straight after use.
     */
    private static ImageReader imageReader;
    /**
     * Large face pictures in 40 px cells, read by drawIcon size 1 and by paintList. The main menu
     * key loads "/face/image.png" and startIntro loads a single face instead.
     */
    private static Image faceImage;
    /**
     * Small face pictures in 20 px cells for drawIcon size 2. The cell at x 100 is the picture
     * shown for a locked face.
     */
    public static Image miniFaceImage;
    /**
     * Shared step counter. paintList uses it for the warning popup steps 0 to 2, and
     * handleConfirmKeys resets it to 0 when the popup closes.
     */
    private static int faceIndex;
    public static boolean inputLocked;
    public static boolean redrawAll;
    /**
     * "/UI/ui_1.png", the sheet that buttonRects cuts. Opening the menus loads it, and the main
     * menu's closing slide clears it.
     */
    public static Image backLayer;
    /**
     * "/UI/ui_3.png", the icon sheet cut by iconRects, loaded when the main menu opens.
     */
    public static Image iconSheet;
    /**
     * "/UI/ui_2.png", cut by spriteRects for corners, digits and labels. initScreen swaps in a
     * recoloured copy while the title is showing.
     */
    public static Image uiImage;
    /**
     * Selects how loadRecord reads. While it is true, loadRecord opens record slot + 1 and fills
     * only the slot headers. While it is false, loadRecord reads the whole record through
     * saveRecordIds.
     */
    private static boolean firstLoad;
    /**
     * Set by handleInput when the touched map enemy has targetId -2. The battle loader (mode 12)
     * then raises the monster count and adds one monster for which hasEntry is true.
     */
    private static boolean bossBattle;
    public static String loadingName;
    /**
     * Action-key state. run updates it once per tick before the repaint, and the handlers query it
     * with isPressed and isHeld.
     */
    public static KeyState input;
    /**
     * Rows of "/script/hero.att", read once by runStage stage 60.
     */
    public static short[][] heroData;
    /**
     * Rows of "/script/enemy.att". It exists only while the battle loader builds the monsters,
     * because stage 40 sets it back to null. hasEntry reads it.
     */
    public static short[][] enemyData;
    /**
     * Rows of "/script/hero_des.att". getResourceName reads them: column 1 holds the text id and
     * the other columns hold the texts.
     */
    public static String[][] heroDescriptions;
    public static String[][] enemyDescriptions;
    /**
     * Rows of "/script/head_des.att", searched by getNodeText on column 0.
     */
    private static String[][] faceTable;
    /**
     * Set to the player's level when a game is started or loaded.
     */
    public static int dialogIndex;
    private static Painter backPainter;
    public static Painter overlayPainter;
    public static boolean paused;
    /**
     * Set when the post-battle loader opens the codeIndex 6 pay window itself. When that window
     * closes, updatePayWindow turns menuActive back on so the paused script resumes.
     */
    private static boolean effectsOn;
    /**
     * Created once in initListeners. showDialog loads a cut-scene into it, and drawGame polls
     * isFinished.
     */
    public static ScriptEngine scriptEngine;
    private static int promptX;
    private static int promptY;
    private static boolean pendingRedraw;
    private static String recordText;
    /**
     * Height step of the cut-scene bars in drawGame, counting from 0 to fadeDuration and back
     * down.
     */
    private static int fadeStep;
    /**
     * Y position last computed by stepTween.
     */
    private static int tweenY;
    private static int fadeSpeed;
    private static int fadeColor;
    public static boolean loadingDone;
    public static int loadProgress;
    /**
     * While this is true, and no menu and no pay window is open, paintFrame advances the map
     * script (dialog.update) once per frame.
     */
    public static boolean menuActive;
    /**
     * Path of the cut-scene showDialog started. drawGame compares it with the two ending scripts
     * and sets it to null once control is back on the map.
     */
    public static String currentMessage;
    private static int messageTimer;
    private static int frameCount;
    /**
     * Step of the drawEquipSlot tooltip: 0 lays it out, 1 waits, 2 draws and 3 resets. resetTimer
     * sets it back to 0.
     */
    private static int animFrame;
    private static int animTimer;
    private static int blinkTimer;
    /**
     * Four bytes per charge rule, stored as record 1 of "GTSCharge". Byte 0 is the rule's type,
     * byte 1 a state value, byte 2 the rule's third byte and byte 3 a countdown. For rule i the
     * countdown is byte i * 4 + 3.
     */
    private static byte[] chargeBuffer;
    /**
     * sendSms stores the exception text here when sending fails.
     */
    static String gameTitle;
    public static boolean recolorSprites = false;
    public static boolean demoMode = false;
    /**
     * The small system font (face 0, style 0, size 8). The second static block sets it again to
     * the same value.
     */
    public static Font font = Font.getFont(0, 0, 8);
    /**
     * Name of the record store for save slots. writeSave and loadRecord use record slot + 1.
     */
    private static String recordStoreName = "dream";
    // column indices into the rect tables
    private static int rectX = 0;
    private static int rectY = 1;
    public static int widthColumn = 2;
    public static int heightIndex = 3;
    /**
     * Rectangles {x, y, width, height} in backLayer. drawCell draws entry n + 1 one pixel right
     * and down, then entry n on top. Leaving entry n off makes the button look pressed.
     */
    public static short[][] buttonRects = {{80, 0, 48, 22}, {80, 23, 48, 22}, {80, 46, 48, 22}, {108, 69, 48, 22},
            {129, 0, 48, 22}, {129, 23, 48, 22}, {129, 46, 48, 22}, {108, 92, 48, 22}, {0, 35, 39, 34},
            {40, 35, 39, 34}, {0, 0, 39, 34}, {40, 0, 40, 34}, {0, 83, 50, 12}, {50, 83, 49, 11}, {0, 70, 50, 12},
            {50, 70, 49, 11}, {0, 83, 50, 12}, {50, 83, 49, 11}, {0, 96, 50, 12}, {50, 96, 49, 11}, {0, 118, 45, 11},
            {48, 118, 45, 11}, {0, 130, 45, 11}, {48, 130, 45, 11}, {157, 82, 20, 12}, {157, 69, 20, 12},
            {70, 115, 45, 12}, {157, 95, 20, 12}, {116, 116, 17, 11}, {0, 109, 18, 12}, {19, 109, 18, 12},
            {134, 115, 43, 12}};
    /**
     * Row indices into buttonRects. The menu layout fields below take the width and height of the
     * bigButtonIndex row.
     */
    public static int bigButtonIndex = 8;
    public static int tabIndex = 12;
    public static int tabSelectedIndex = 14;
    public static int toggleIndex = 16;
    public static int toggleOnIndex = 18;
    public static int smallTabIndex = 20;
    public static int smallTabOnIndex = 22;
    private static int arrowRightRow = 25;
    private static int arrowLeftRow = 24;
    private static int labelIndex = 26;
    private static int arrowDownIndex = 27;
    private static int markIndex = 28;
    private static int iconIndex = 29;
    private static int iconAltIndex = 30;
    private static int wideLabelIndex = 31;
    /**
     * Rectangles {x, y, width, height} in uiImage. Rows 0 to 3 are the window corners, 4 to 7 the
     * corners for drawCornerFrame, 19 to 28 the small digits with the separator at 29, and 30 to
     * 39 the large digits with their separator at 40.
     */
    public static short[][] spriteRects = {{0, 0, 14, 14}, {15, 0, 14, 14}, {0, 15, 14, 14}, {15, 15, 14, 14}, {0, 30, 13, 13},
            {0, 44, 13, 13}, {14, 30, 13, 13}, {14, 44, 13, 13}, {30, 0, 45, 12}, {30, 39, 45, 12}, {30, 13, 45, 12},
            {30, 26, 45, 12}, {30, 52, 45, 12}, {122, 0, 20, 12}, {122, 13, 20, 12}, {0, 84, 34, 12}, {70, 85, 34, 12},
            {35, 84, 34, 12}, {105, 85, 34, 12}, {108, 65, 8, 8}, {39, 65, 6, 8}, {45, 65, 7, 8}, {52, 65, 8, 8},
            {60, 65, 8, 8}, {68, 65, 8, 8}, {76, 65, 8, 8}, {84, 65, 8, 8}, {92, 65, 8, 8}, {100, 65, 8, 8},
            {116, 65, 5, 8}, {109, 74, 7, 10}, {48, 74, 5, 10}, {53, 74, 7, 10}, {60, 74, 7, 10}, {67, 74, 7, 10},
            {74, 74, 7, 10}, {81, 74, 7, 10}, {88, 74, 7, 10}, {95, 74, 7, 10}, {102, 74, 7, 10}, {116, 74, 5, 10},
            {0, 72, 34, 12}, {0, 72, 34, 12}, {122, 54, 21, 13}, {122, 40, 21, 13}, {0, 58, 21, 13}, {122, 68, 21, 13},
            {122, 26, 21, 13}};
    public static int bigCornerIndex = 0;
    public static int smallCornerIndex = 4;
    public static int labelRectIndex = 8;
    public static int tagIndex = 13;
    public static int tagAltIndex = 14;
    public static int okButtonIndex = 15;
    public static int cancelButtonIndex = 17;
    public static int smallDigitIndex = 19;
    private static int bigDigitIndex = 30;
    public static int barIndex = 41;
    public static int badgeIndex = 43;
    /**
     * Size of the list panel. listWidth also sets textBlockWidth, the width of laid-out text
     * blocks.
     */
    public static int listWidth = 176;
    public static int listHeight = 208;
    /**
     * Only its length is read, for the slide-in layout of the four main menu items.
     */
    private static int[] menuItems = {0, 1, 2, 3};
    private static int slotCount = 3;
    private static boolean[] slotUsed = new boolean[Game.slotCount];
    private static boolean[] slotSelected = new boolean[Game.slotCount];
    private static int defaultSlot = 2;
    private static int[] slotValues = new int[Game.slotCount];
    /**
     * Settings saved as one char and one boolean, right after the map entries in a save record.
     */
    public static String settingDigit = "6";
    public static boolean settingFlag = true;
    /**
     * Number of save slots. Slot n is stored as record n + 1 of the store.
     */
    private static int saveCount = 3;
    /**
     * Play time in milliseconds for each slot, taken from the record header. updateScreen shows it
     * as hours and minutes.
     */
    private static long[] saveTimes = new long[saveCount];
    /**
     * Five ints per slot: the leader's level, then up to four team hero ids. A 0 ends the list.
     */
    private static int[][] saveValues;
    /**
     * True for each slot whose header loadRecord read or writeSave wrote.
     */
    private static boolean[] saveExists;
    /**
     * Record id for each slot, filled during the header pass. The full load reads through it.
     */
    private static int[] saveRecordIds;
    /**
     * Text file that drawLabel reads in layoutTexts.
     */
    public static String dialogFile;
    /**
     * Map script of a new game. It is also the starting value of currentScript and currentMap.
     */
    private static String defaultSceneFile;
    /**
     * Screen number that paintFrame switches on. Modes: 0 logo, 1 new or loaded game loader, 2
     * title, 4 and 5 text pages, 10 map, 11 battle, 12 battle loader, 14 map loader after a
     * battle, 15 main menu, 16 system menu, 17 equipment, 18 skills, 19 items, 20 team, 23 music,
     * 32 cut-scene, 33 map change loader, 34 return to title, 35 sound prompt, 36 drawIntro's
     * defeat screen, 200 download page.
     */
    public static int mode;
    public static int lastMode;
    /**
     * Start and end colours of the hp bar gradient (the first two) and the mana bar gradient (the
     * last two) in drawDetailPanel.
     */
    private static int colorTeal;
    private static int colorLime;
    private static int colorOrange;
    private static int colorYellow;
    /**
     * Height set in the static block. With 14 px corners it is 240 - 28 - 20 = 192.
     */
    public static int listAreaHeight;
    public static boolean chargeChecked;
    private static byte[][] chargeConfig;
    /**
     * One letter per rule type. consumeCharge picks it by the rule's first byte.
     */
    private static String[] chargeTypeCodes;
    /**
     * Entry i is i written with two digits. consumeCharge uses it for the rule index in the
     * message.
     */
    private static String[] chargeIndexCodes;
    private static String[][] smsTargets;
    /**
     * Last screen passed to setScreen.
     */
    public static int currentScreenId;
    /**
     * Fixed pieces of the message text that consumeCharge assembles. smsChannel comes from
     * MainMidlet.
     */
    private static String smsPrefix;
    private static String smsChannel;
    private static String smsSuffix;
    /**
     * True while run's loop is going.
     */
    private boolean running;
    /**
     * Start time of the current tick. run measures the tick's work against it.
     */
    private long lastTick;
    /** Milliseconds one tick of run() takes at least. */
    private static final int FRAME_TIME = 80;
    private int pointerX;
    private int pointerY;
    private int pointerStartX;
    private int pointerStartY;
    private Image[] numberImages;
    private Image titleImage;
    private boolean titleShown;
    private int selectedMenu;
    public boolean menuConfirmed;
    public boolean menuCancelled;
    private Image menuImage;
    public Image buttonImage;
    private Image frameImage;
    private ObjectList partyCards;
    public Unit cardStats;
    private ObjectList deckCards;
    private ObjectList handCards;
    public ObjectList shopCards;
    public ObjectList rewardCards;
    private Animation animation;
    public ObjectList enemyCards;
    private ObjectList discardCards;
    private int cardIndex;
    private boolean musicOn;
    private String musicFile;
    private String musicType;
    private Player musicPlayer;
    private int musicLoop;
    private long musicStart;
    private int volume;
    private int volumeStep;
    private int musicState;
    public boolean battleActive;
    public int battleTurn;
    public boolean inShop;
    private int battleResult;
    private Image battleBackground;
    private Image battleFrame;
    private byte direction;
    private byte facing;
    private int[] cursorStack;
    private boolean scrolling;
    /**
     * First visible line of a scrolling text page (help, about, download page and pay window). Up
     * and down wrap it.
     */
    private int scrollOffset;
    private int scrollTarget;
    private boolean transitioning;
    private boolean confirmShown;
    private int confirmIndex;
    private boolean tipShown;
    private int tipX;
    private int tipY;
    private boolean tipScrolling;
    private Image mapImage;
    private Image tileImage;
    private Image objectImage;
    private int mapIndex;
    private ObjectList mapObjects;
    private Image effectImage;
    private Graphics offscreenGraphics;
    private boolean offscreenReady;
    /**
     * Picture at the top of the download page. It is loaded with that page and dropped on the way
     * back to the title.
     */
    private Image bannerImage;
    private Image pageImage;
    public boolean scriptRunning;
    public boolean scriptWaiting;
    private boolean eventPending;
    private boolean eventDone;
    public boolean inDialog;
    public int dialogLine;
    private Image dialogImage;
    private boolean dialogScroll;
    private int[] dialogChoices;
    private int shopIndex;
    private int shopTop;
    private int shopCount;
    private int shopPrice;
    private int shopMoney;
    public boolean shopOpen;
    private int shopTab;
    private boolean detailShown;
    public boolean saveMenuOpen;
    private String[] menuLabels;
    private boolean confirmOverwrite;
    private int listIndex;
    private int listTop;
    private int[] listValues;
    private int[] listOrder;
    private int listCount;
    private int listPage;
    public boolean[] listMarks;
    private int rowIndex;
    private int rowTop;
    public int selectedCard;
    private int selectedSlot;
    private boolean sortAscending;
    private boolean filterOn;
    private int sortKey;
    private int filterKey;
    private int pageCount;
    public int pageIndex;
    private int activeTab;
    private int effectX;
    private int effectY;
    private int effectFrame;
    /**
     * True while the poison effect runs on the map: a number rises over the player, and one hp is
     * taken from each poisoned hero once effectTimer has run out.
     */
    private boolean effectPlaying;
    private int shakeTimer;
    /**
     * The charge rules passed to checkCharge, five bytes each. consumeCharge reads byte 0 as the
     * type and byte 1 as the value it applies once a countdown runs out.
     */
    private byte[][] chargeRules;
    public int viewX;
    public int viewY;
    private int targetX;
    private int targetY;
    private int moveStepX;
    private int moveStepY;
    private int moveFrames;
    public boolean moving;
    private int moveX;
    private int moveY;
    public int lastKey;
    public int heldKey;
    public int keyTicks;
    private boolean firstFrame = true;
    private boolean suspended = false;
    /**
     * Rows shown at once in the equipment choice list. handleEquipInput keeps listCursor below it.
     */
    private int menuRows = 3;
    /**
     * 34, the height of buttonRects row 8.
     */
    private int menuButtonHeight = Game.buttonRects[Game.bigButtonIndex][Game.heightIndex];
    /**
     * 48 + 39 * 2 = 126: the width of buttonRects row 0 plus twice the width of row 8. menuY is
     * centred with it.
     */
    private int menuPanelWidth = Game.buttonRects[0][Game.widthColumn] + Game.buttonRects[Game.bigButtonIndex][Game.widthColumn] * 2;
    private int menuGap = 1;
    private int menuCenterOffset = (320 - menuButtonHeight) / 2;
    private int menuStartY = (320 - Game.menuItems.length * menuButtonHeight - (Game.menuItems.length - 1) * menuGap) / 2;
    private int menuPanelX = (240 - menuPanelWidth) / 2;
    private int menuSelection = 0;
    private int pageSize = 3;
    private int checkedFlagCount = 5;
    /**
     * Five flags saved in each record and restored by loadRecord.
     */
    public boolean[] savedFlags = new boolean[checkedFlagCount];
    private int gaugeWidth;
    private int gaugeHeight;
    private int gaugeMax;
    private int gaugeValue;
    private int gaugeOffsetX;
    private int gaugeOffsetY;
    private int gaugeCenterX;
    private int gaugeCenterY;
    private byte iconCount;
    private short[][] arrowRects;
    private int arrowUp;
    private int arrowDown;
    private int arrowLeft;
    private int arrowRight;
    private int arrowUpPressed;
    private int arrowDownPressed;
    private int arrowLeftPressed;
    private int arrowRightPressed;
    private int arrowCenter;
    private int arrowMark;
    private int arrowDot;
    private boolean arrowsShown;
    private boolean arrowsBlink;
    private int slotIndex;
    private int[][] pillarRects;
    public int pillarIndex;
    private ObjectList tempCards;
    private int starCount;
    public int deckSize;
    private int handSize;
    private int maxValue;
    private int rowHeight;
    private int rowOffset;
    /**
     * Rows the item and shop lists show at once. Their scroll logic keeps index - itemScroll below
     * it.
     */
    public int visibleRows;
    private int columnCount;
    private int labelWidth;
    private int labelGap;
    /**
     * Three corner heights, 42 px. updateScreen subtracts it from the panel before sharing the
     * rest among the slots.
     */
    public int footerHeight;
    /**
     * Gap left below each slot row in updateScreen, so rows don't touch.
     */
    private int footerGap;
    /**
     * Question shown by updateScreen before a used slot is overwritten. confirmWidth is sized to
     * it.
     */
    private String overwritePrompt;
    private int confirmPadding;
    private int promptLines;
    private int promptColumns;
    /**
     * True while updateScreen's overwrite question is showing. While it is set, updateScreen reads
     * only the confirm and cancel keys.
     */
    public boolean popupOpen;
    private boolean popupClosing;
    private int percentMax;
    private int percentStep;
    /**
     * Size of the overwrite question popup, computed in the constructor from the prompt width.
     */
    private int confirmWidth;
    private int confirmHeight;

    static {
        // Array.newInstance with these dimensions gives a saveCount x 5 int array, the same as new
        // int[saveCount][5].
        int[] dimensions = {saveCount, 5};
        saveValues = (int[][]) Array.newInstance(int.class, dimensions);
        saveExists = new boolean[saveCount];
        saveRecordIds = new int[saveCount];
        dialogFile = "/gut/01.dlg";
        defaultSceneFile = "/spa/0101.spa";
        mode = 0;
        lastMode = 14;
        // Colours of the two status bars in drawDetailPanel (hp, then mana), as RGB ints.
        colorTeal = 32356;
        colorLime = 10354438;
        colorOrange = 16731648;
        colorYellow = 16774656;
        // With 14 px corners this is 240 - 28 - 20 = 192.
        listAreaHeight = 240 - spriteRects[0][heightIndex] * 2 - 20;
        // Text blocks (dialog tips, item texts) are laid out as wide as the inside of a listWidth panel.
        textBlockWidth = listWidth - spriteRects[0][widthColumn] * 2;
        chargeChecked = false;
        // Twelve rules of five bytes each, passed to checkCharge in the constructor together with
        // smsTargets.
        chargeConfig = new byte[][]{{5, 0, 20, 1, 2}, {1, -1, 20, 1, 9}, {1, -1, 20, 1, 13}, {1, -1, 20, 1, 14}, {4, 0, 20, 1, 6},
                {1, -1, 20, 1, 17}, {1, -1, 20, 1, 11}, {1, -1, 20, 1, 17}, {2, -1, 20, 1, 1}, {2, -1, 20, 1, 1},
                {1, -1, 20, 2, 17}, {1, -1, 20, 2, 17}};
        chargeTypeCodes = new String[]{"T", "O", "M", "S", "I", "Z"};
        // Twenty two-digit codes, so rule indices 0 to 19 can be written into a message.
        chargeIndexCodes = new String[]{"00", "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12", "13", "14",
                "15", "16", "17", "18", "19"};
        smsTargets = new String[][]{{"10086", "GTSYXYD"}, {"10086", "GTSYXYD"}, {"10086", "GTSYXYD"}, {"10086", "GTSYXYD"},
                {"10086", "GTSYXYD"}, {"10086", "GTSYXYD"}, {"10086", "GTSYXYD"}, {"10086", "GTSYXYD"},
                {"10086", "GTSYXYD"}, {"10086", "GTSYXYD"}, {"10086", "GTSYXYD"}, {"10086", "GTSYXYD"},
                {"10086", "GTSYXYD"}, {"10086", "GTSCHK"}};
        currentScreenId = 0;
        smsPrefix = "540K";
        // Channel code supplied by the MIDlet class. It is read once, when the class initialises.
        smsChannel = MainMidlet.channelCode;
        smsSuffix = "143";
    }

    /**
     * Builds the one game canvas. It sets the layout numbers, creates the key state and makes this
     * canvas current. Then it loads or seeds the charge store, sizes the overwrite popup and
     * enters the first screen. Next it creates the two painters and the script runners. Last it
     * starts the game thread, whose paints rely on everything set up before it.
     */
    public Game() {
        new Random();
        gaugeWidth = 75;
        gaugeHeight = 25;
        gaugeMax = 60;
        gaugeValue = 40;
        gaugeOffsetX = 0;
        gaugeOffsetY = 0;
        gaugeCenterX = 50;
        gaugeCenterY = 50;
        iconCount = 13;
        int[] order = {0, 1, 2, 3, 4, 5, 6};
        short[][] tabRects = {{0, 0, 49, 12}, {0, 14, 49, 12}, {0, 84, 49, 12}, {0, 56, 49, 12}, {0, 42, 49, 12},
                {0, 112, 49, 12}, {0, 98, 49, 12}};
        arrowRects = new short[][]{{0, 0, 17, 17}, {18, 36, 17, 17}, {0, 36, 17, 17}, {0, 18, 17, 17}, {0, 54, 17, 17},
                {18, 54, 17, 17}, {18, 36, 17, 17}, {18, 18, 17, 17}, {0, 18, 17, 17}, {18, 0, 17, 17}, {0, 72, 17, 17},
                {18, 72, 9, 9}};
        arrowUp = 0;
        arrowDown = 1;
        arrowLeft = 2;
        arrowRight = 4;
        arrowUpPressed = 5;
        arrowDownPressed = 6;
        arrowLeftPressed = 7;
        arrowRightPressed = 8;
        arrowCenter = 9;
        arrowMark = 10;
        arrowDot = 11;
        arrowsShown = false;
        arrowsBlink = false;
        // Four pairs of {x, y} offsets inside the equipment tooltip. Each shown attribute uses one
        // pair for its icon and the next for its number, so at most four attributes fit.
        buttonPositions = new int[][]{{6, 42}, {28, 44}, {60, 42}, {81, 44}, {6, 55}, {28, 57}, {60, 55}, {81, 57}};
        slotIndex = 0;
        pillarRects = new int[][]{{0, 0, 22, 77}, {22, 0, 22, 77}, {44, 0, 22, 92}, {66, 0, 22, 77}, {88, 0, 22, 77},
                {154, 0, 22, 85}, {110, 0, 22, 77}, {132, 0, 22, 77}};
        pillarIndex = 0;
        // Static handle on this canvas for code that has no reference to the instance.
        screen = this;
        // The battle controller keeps this Game to call back into it.
        battleController = new BattleController(this);
        tempCards = new ObjectList();
        starCount = 3;
        deckSize = 6;
        handSize = 5;
        maxValue = 100;
        rowHeight = 16;
        rowOffset = 0;
        visibleRows = 5;
        columnCount = 3;
        // Width of spriteRects row 8, 45 px.
        labelWidth = spriteRects[labelRectIndex][widthColumn];
        labelGap = 3;
        // 14 * 3 = 42 px.
        footerHeight = spriteRects[0][heightIndex] * 3;
        footerGap = 3;
        // Stored as escapes. updateScreen centres it in the popup.
        overwritePrompt = "\u662f\u5426\u8986\u76d6\uff1f";
        confirmPadding = 2;
        promptLines = 3;
        promptColumns = 3;
        // -1 in lastSelected and lastIndex means no saved map position. runStage moves the player
        // only when both are set.
        lastSelected = -1;
        lastIndex = -1;
        lastFlag = false;
        popupOpen = false;
        popupClosing = false;
        font.getHeight();
        percentMax = 100;
        percentStep = 10;
        // Encounter odds in percent by party size and monster count, read in mode 12: one hero
        // (one or two monsters), two heroes (two to four), three (three or four).
        oddsSoloOne = 60;
        oddsSoloTwo = 40;
        oddsDuoTwo = 40;
        oddsDuoThree = 40;
        oddsDuoFour = 20;
        oddsTrioThree = 50;
        oddsTrioFour = 50;
        // The logo of mode 0 shows for logoFrames frames.
        logoFrames = 10;
        // The eight title cards, side by side in /title_button.png.
        cardRects = new int[][]{{0, 0, 26, 56}, {26, 0, 26, 56}, {52, 0, 26, 56}, {78, 0, 26, 56}, {104, 0, 26, 56}, {130, 0, 26, 56},
                {156, 0, 26, 56}, {182, 0, 26, 56}};
        // The icons of /UI/ui_3.png, one row of 15 x 14 cells: 0-2 the item tabs, 3-8 the hero
        // categories, 9-11 the three equipment slots, 12 the level-too-low mark.
        iconRects = new short[][]{{0, 0, 15, 14}, {16, 0, 15, 14}, {32, 0, 15, 14}, {48, 0, 15, 14}, {64, 0, 15, 14}, {80, 0, 15, 14},
                {96, 0, 15, 14}, {112, 0, 15, 14}, {128, 0, 15, 14}, {144, 0, 15, 14}, {160, 0, 15, 14}, {176, 0, 15, 14},
                {192, 0, 15, 14}};
        categoryIconA = 3;
        categoryIconB = 4;
        categoryIconC = 5;
        categoryIconD = 6;
        categoryIconE = 7;
        categoryIconF = 8;
        firstRow = 9;
        secondRow = 10;
        thirdRow = 11;
        fullSprite = 12;
        // Cut-scene bars: fadeHeight pixels, grown over fadeDuration frames.
        fadeHeight = 40;
        fadeDuration = 10;
        // Skill rows shown at once in the skill list (mode 18).
        comboCount = 4;
        // Text margins of the pay window.
        levelStep = 4;
        levelMax = 4;
        // The intro face fades in over introFadeDuration - 30 frames and holds fadeHold frames.
        introFadeDuration = 100;
        fadeHold = 20;
        // KeyState keeps this canvas so it can translate its key codes into action bits.
        input = new KeyState(this);
        // The canvas becomes the shown screen before the thread starts, so keyPressed and paint
        // are called on it.
        Display.getDisplay(MainMidlet.instance).setCurrent(this);
        Font.getDefaultFont().getHeight();
        // Loads the charge state and message rows from "GTSCharge", or seeds them on the first
        // run.
        checkCharge(chargeConfig, smsTargets);
        // Width is the prompt plus two corner widths: 14 * 2 + the prompt width.
        confirmWidth = spriteRects[0][widthColumn] * 2 + font.stringWidth(overwritePrompt);
        // A prompt narrower than two OK buttons plus 5 px (34 * 2 + 5 = 73) widens the popup to 28
        // + 73 = 101, so both buttons fit.
        if (font.stringWidth(overwritePrompt) < spriteRects[okButtonIndex][widthColumn] * 2 + 5) {
            confirmWidth = spriteRects[0][widthColumn] * 2 + spriteRects[okButtonIndex][widthColumn] * 2 + 5;
        }
        // Height is two corners, one text line and the 12 px button row.
        confirmHeight = spriteRects[0][heightIndex] * 2 + font.getHeight() + spriteRects[okButtonIndex][heightIndex];
        // Enters the first screen through setMode, so the history that restoreMusic reads starts
        // from here.
        setScreen(GameConstants.screenIds[0]);
        updateMusic();
        // Painter for the help, about and download page texts.
        textPainter = new Painter(font.getHeight(), (byte) 0);
        // Shared painter for tooltips, skill texts, pay window texts and option questions.
        textBox = new Painter(font.getHeight());
        // The script runners and their panels exist once, for the whole run.
        initListeners();
        // The loop starts now. Everything it needs on the first paint was set above.
        new Thread(this).start();
        // Until a full load clears it, loadRecord reads only slot headers.
        firstLoad = true;
    }

    /**
     * The game loop: one tick reads the keys queued since the last tick, paints the frame for the
     * current mode (paint also runs that mode's input handler) and then sleeps out the rest of
     * FRAME_TIME. It ends when the title's exit item clears initialized, and then leaves the MIDlet.
     */
    public void run() {
        // Marks the loop as running until initialized goes false.
        running = true;
        // Title card 7 clears initialized, and the loop stops after the current tick.
        while (initialized) {
            lastTick = System.currentTimeMillis();
            // Key presses queued since the last tick become visible to this frame's handlers.
            input.update();
            repaint();
            // serviceRepaints waits until paint has run, so the time measured below includes the
            // drawing.
            serviceRepaints();
            // Example: a frame that took 30 ms sleeps 80 - 30 = 50 ms. A frame that took longer
            // than 80 ms does not sleep.
            long spent = System.currentTimeMillis() - lastTick;
            if (spent < FRAME_TIME) {
                try {
                    Thread.sleep(FRAME_TIME - spent);
                } catch (InterruptedException e) {
                }
            }
        }
        running = false;
        // Leaves the application once the loop ends.
        MainMidlet.instance.quit();
    }

    /**
     * A key code goes to KeyState as its action bit (codes without one, -1, are skipped) and, for
     * the screens that read raw key bits (keyBitsPressed), into keyBitsHeld in keyToFlag's layout.
     */
    protected void keyPressed(int keyCode) {
        int action = input.toAction(keyCode);
        if (action != -1) {
            input.pressKeys(action);
        }
        // keyToFlag returns 0 for codes it does not list, so those keys change no raw bits.
        keyBitsHeld |= keyToFlag(keyCode);
    }

    /**
     * A released key is taken out of KeyState and noted in keyBitsReleased, which clears the held
     * raw bits at the end of the frame.
     */
    protected void keyReleased(int keyCode) {
        int action = input.toAction(keyCode);
        if (action != -1) {
            input.releaseKeys(action);
        }
        // The raw bits are cleared at the end of the frame in paintFrame, not here, so a press and
        // release within one tick still counts once.
        keyBitsReleased |= keyToFlag(keyCode);
    }

    /**
     * Shows screen (a mode number): the first screen at start-up (GameConstants.screenIds[0], the
     * logo) or the shop. The screen it leaves is kept for restoreMusic, as setMode does.
     */
    public final void setScreen(int screen) {
        currentScreenId = screen;
        // setMode pushes the old mode into the history before switching.
        setMode(screen);
    }

    /**
     * Replaces the music with the MIDI file at path, looping without end; updateMusic decides
     * whether it plays. A path with no such resource (the title passes "---" and "----", and
     * null) leaves no music at all.
     */
    public final void playMidi(String path) {
        // The old player is stopped and closed before it is replaced, so two tracks never play
        // together.
        if (midiPlayer != null) {
            try {
                midiPlayer.stop();
            } catch (MediaException e) {
                e.printStackTrace();
            }
            midiPlayer.close();
            midiPlayer = null;
        }
        musicFile = path;
        // A null path skips the resource lookup. The old player is already gone, so no music
        // remains.
        InputStream in = path == null ? null : getClass().getResourceAsStream(path);
        if (in != null) {
            try {
                midiPlayer = Manager.createPlayer(in, "audio/midi");
                // A loop count of -1 repeats the track without end.
                midiPlayer.setLoopCount(-1);
                // realize prepares the player without starting it. updateMusic decides whether it
                // starts.
                midiPlayer.realize();
            } catch (Exception e) {
                e.printStackTrace();
                // A file that cannot be played leaves no player, and updateMusic then does
                // nothing.
                midiPlayer = null;
            }
        }
    }

    /**
     * value in decimal with leading zeros up to digits characters: padNumber(7, 2) is "07".
     */
    private static String padNumber(int value, int digits) {
        // A value already as long as digits or longer comes back unchanged: padNumber(123, 2) is
        // "123".
        StringBuffer text = new StringBuffer().append(value);
        while (text.length() < digits) {
            text.insert(0, '0');
        }
        return text.toString();
    }

    /**
     * Sets up a stage after a new game or a load, once activeList is new: the roster (heroRoster)
     * and the battle team (dropCards) from the heroes' flags, the dialog panel's unit list, and
     * the player and the enemies the map brought (enemies) on the renderer, as the map change
     * does.
     */
    private void prepareTeam() {
        // heroRoster must be rebuilt first, because refreshReadyHeroes builds dropCards from it.
        refreshActiveHeroes();
        refreshReadyHeroes();
        // The dialog panel works on the same list object, so script commands see units that
        // createNpc adds later.
        dialogPanel.actors = activeList;
        player.setState(2);
        renderer.addHero(player);
        // Each enemy is reset before the renderer takes it, as the post-battle loader also does.
        for (int i = 0; i < enemies.size(); ++i) {
            ((ObjectRenderRequest) enemies.get(i)).reset();
            renderer.addEntity((ObjectRenderRequest) enemies.get(i));
        }
    }

    /**
     * Starts the slide transition that updateSlide draws: the screen is cut into squares of size
     * pixels, and each square is covered (direction 0) or uncovered (any other direction) in
     * colour, 4 pixels per frame, along layout 0 (across), 1 (down) or 2 (both).
     */
    public final void fadeTo(int size, int layout, int color, int direction) {
        cellCount = size;
        // Cells are square. cellW steps the x position and cellH the y position in updateSlide.
        cellW = size;
        cellH = size;
        // updateSlide steps x by cellW up to cellStepY and y by cellH up to cellStepX.
        cellStepY = 240 / size;
        cellStepX = 320 / size;
        layoutType = layout;
        // gridX carries the colour and gridY the direction into updateSlide.
        gridX = color;
        gridY = direction;
        // Progress within each cell. updateSlide adds 4 per frame, so a 32 px cell takes 8 frames.
        pageIndex = 0;
        // While animating is set, updateSlide and updateSlideAction draw the cells and swallow
        // keys.
        animating = true;
    }

    /**
     * The save/load slot screen: saveScreenOpen saves, loadScreenOpen loads. Up and down pick
     * one of the saveCount slots; a used slot shows its number, the level and team faces of its
     * header (saveValues) and the play time (saveTimes, hours/minutes). Confirm saves into the
     * slot, after overwritePrompt when the slot is in use, or loads a used slot. The load itself
     * is runStage's (mode 1, loadScreenOpen stays set), so then this returns false. Right soft
     * closes. Returns true once the screen has closed.
     */
    private boolean updateScreen() throws IOException {
        // The panel is centred: with 176 x 208 it starts at x 32 and y 56.
        int x = (240 - panelWidth) / 2;
        int y = (320 - panelHeight) / 2;
        int cornerW = spriteRects[0][widthColumn];
        int cornerH = spriteRects[0][heightIndex];
        // With a 208 px panel and a 42 px footer, each of the three rows is (208 - 42) / 3 = 55
        // px.
        int rowH = (panelHeight - footerHeight) / saveCount;
        drawPanel(x, y, panelWidth, panelHeight);
        for (int slot = 0; slot < saveCount; slot++) {
            int rowY = y + cornerH + slot * rowH;
            // The selected row gets the inner highlight frame from drawBox.
            drawBox(x + cornerW, rowY, panelWidth - cornerW * 2, rowH - footerGap, 11224357, slot == selectedRow);
            // Slots are shown counted from 1.
            drawTextLine(slot + 1, graphics, x + cornerW + 6, rowY + 6, 1, 4);
            if (saveExists[slot]) {
                // Value 0 is the leader's level, the others are the team's hero ids.
                drawTextLine(saveValues[slot][0], graphics, x + panelWidth - cornerW - 6, rowY + 6, 1, 8);
                // The id loop stops at the first 0, so a team of two shows two faces.
                for (int i = 1; i < saveValues[slot].length && saveValues[slot][i] != 0; i++) {
                    drawIcon(saveValues[slot][i], 2, x + cornerW + 20 + (i - 1) * 22, rowY + 4, false);
                }
                // Example: 5,400,000 ms is 90 minutes, shown as 1 and 30.
                long minutes = saveTimes[slot] / 60000L;
                drawRatio((int) (minutes / 60), (int) (minutes % 60), graphics, x + cornerW + 22, rowY + rowH - footerGap - 14, 4);
            }
        }
        // drawBox leaves the clip on the last row, so it is reset before the buttons are drawn.
        graphics.setClip(0, 0, 240, 320);
        // buttonPressed[0] and buttonEnabled[0] are set for two frames by markFlagX and markFlagW,
        // which gives the buttons a pressed look.
        drawCell(graphics, x + cornerW, y + panelHeight - cornerH - spriteRects[bottomRow][heightIndex], GameConstants.leftButton, buttonPressed[0]);
        drawCell(graphics, x + panelWidth - cornerW - spriteRects[bottomRow][widthColumn], y + panelHeight - cornerH - spriteRects[bottomRow][heightIndex], GameConstants.rightButton, buttonEnabled[0]);
        // While the popup is open only its two keys count, and the list cannot move under it.
        if (popupOpen) {
            int px = (240 - confirmWidth) / 2;
            int py = (320 - confirmHeight) / 2;
            drawPanel(px, py, confirmWidth, confirmHeight);
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(16777215);
            Gfx.drawTextScreen(graphics, overwritePrompt, (240 - font.stringWidth(overwritePrompt)) / 2, py + cornerH);
            drawCell(graphics, px + cornerW, py + cornerH + font.getHeight(), GameConstants.leftButton, buttonPressed[0]);
            drawCell(graphics, px + confirmWidth - cornerW - spriteRects[okButtonIndex][widthColumn], py + cornerH + font.getHeight(), GameConstants.rightButton, buttonEnabled[0]);
            if (input.isPressed(266272)) {
                markFlagX(0);
                popupOpen = false;
                // Confirm writes over the used slot and reports the screen closed.
                writeSave(selectedRow);
                return true;
            } else if (input.isPressed(8192)) {
                // Cancel closes only the popup. The slot list stays open.
                markFlagW(0);
                popupOpen = false;
            }
            return false;
        }
        // Up from slot 0 wraps to the last slot, and down from the last wraps to 0.
        if (input.isPressed(16388)) {
            if (--selectedRow < 0) {
                selectedRow = saveCount - 1;
            }
        } else if (input.isPressed(131328)) {
            if (++selectedRow >= saveCount) {
                selectedRow = 0;
            }
        } else if (input.isPressed(266272)) {
            // The soft key is drawn pressed for two frames.
            markFlagX(0);
            if (saveScreenOpen) {
                // A used slot asks first. An empty slot is written at once.
                if (saveExists[selectedRow]) {
                    popupOpen = true;
                } else {
                    writeSave(selectedRow);
                    return true;
                }
            } else if (saveExists[selectedRow]) {
                // A full load follows. runStage stage 60 reads slot selectedRow and clears
                // loadScreenOpen itself.
                firstLoad = false;
                menuOpen = false;
                loadPercent = 1;
                // The loader starts with loadPercent 1, its first stage.
                mode = 1;
            }
        } else if (input.isPressed(8192)) {
            // Back closes the screen. The caller clears the open flags when this returns true.
            markFlagW(0);
            return true;
        }
        return false;
    }

    /**
     * Writes the game into save slot slot, record slot + 1 of the "dream" store, in the layout
     * loadRecord reads. Missing lower records get copies of this one: loadRecord takes the slot
     * from the record's first byte, so a copy never marks another slot as used. The task scripts
     * are saved under the same record number.
     */
    private void writeSave(int slot) throws IOException {
        // One level plus at most four team ids: a team of two gives three values.
        int[] values = new int[1 + Math.min(dropCards.size(), 4)];
        values[0] = player.lv;
        for (int i = 1; i < values.length; i++) {
            values[i] = ((Unit) dropCards.get(i - 1)).unitId;
        }
        // Play time counted from startTime. A load sets startTime back by the saved time, so time
        // adds up across sessions.
        long time = System.currentTimeMillis() - startTime;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // loadRecord takes the slot from this byte, not from the record number.
        out.writeByte(slot);
        out.writeByte(values.length);
        for (int i = 0; i < values.length; i++) {
            out.writeInt(values[i]);
        }
        out.writeLong(time);
        // Each string is a one-byte length followed by two bytes per char. loadRecord reads them
        // back the same way.
        out.writeByte(currentScript.length());
        out.writeChars(currentScript);
        out.writeByte(currentMap.length());
        out.writeChars(currentMap);
        // activeUnits must hold at least five heroes. loadRecord reads exactly five back.
        for (int i = 0; i < 5; i++) {
            writeEquip((Hero) activeUnits.get(i), out);
        }
        // The order allCards, cardPool, map entries matches readCoinRules, readGemRules and
        // readStringTable in loadRecord.
        writeSlots(out);
        writeEvents(out);
        saveScripts(out);
        out.writeChar(settingDigit.charAt(0));
        out.writeBoolean(settingFlag);
        for (int i = 0; i < savedFlags.length; i++) {
            out.writeBoolean(savedFlags[i]);
        }
        // loadRecord reads these into lastSelected, lastIndex and lastFlag. runStage moves the
        // player there after the map loads.
        out.writeInt(player.posX);
        out.writeInt(player.posY);
        out.writeBoolean(actionPending);
        byte[] data = bytes.toByteArray();
        try {
            RecordStore store = RecordStore.openRecordStore(recordStoreName, true);
            // Example: the first save into slot 2 of an empty store adds this record three times,
            // so ids 1 to 3 exist, and setRecord then writes id 3.
            while (store.getNumRecords() < slot + 1) {
                store.addRecord(data, 0, data.length);
            }
            store.setRecord(slot + 1, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // The in-memory headers are updated to match, so the slot screen shows the new save
        // without a reread.
        saveExists[slot] = true;
        saveRecordIds[slot] = slot + 1;
        saveTimes[slot] = time;
        for (int i = 0; i < saveValues[slot].length; i++) {
            saveValues[slot][i] = i < values.length ? values[i] : 0;
        }
        dialog.saveScripts(slot + 1);
    }

    /**
     * Opens the pay window for payId over the current mode, as the pay gates in handleInput and
     * handleMenu do; updatePayWindow(..., codeIndex) then runs it until it closes.
     */
    public final void startEffect(int payId) {
        codeIndex = payId;
        // While active is set, map input and script updates stop and the pay window is drawn each
        // frame.
        active = true;
        // setMode(mode) puts the current mode into the history, so restoreMusic brings the same
        // mode back when the window closes.
        setMode(mode);
    }

    /**
     * Opens the save screen (as the menu's instant-save item does when it is not paid for);
     * the map mode runs it through updateScreen until isDialogOver.
     */
    public final void openSaveWindow() {
        selectedRow = 0;
        // initScreen marks the screen open as a save screen and loads the images it needs.
        try {
            initScreen();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Shared frame counter, set to 1 as the menu's save item also does.
        frameCount = 1;
    }

    /** True once the save screen opened by openSaveWindow has closed. */
    public final boolean isDialogOver() {
        return !saveScreenOpen;
    }

    /** Forgets the keys already down, so isKeyPressed waits for a new press. */
    public final void waitForKey() {
        // Clears KeyState and the pending released bits, so a key already down is not seen as a
        // new press.
        input.reset();
        keyBitsReleased = 0;
    }

    /** True on the tick a key went down (after waitForKey). */
    public final boolean isKeyPressed() {
        // -1 has every bit set, so any action key counts.
        return input.isPressed(-1);
    }

    /**
     * Plays the cut-scene gutPath in mode 32 (drawGame), which goes back to the map once the
     * script engine has finished.
     */
    public final void showDialog(String gutPath) throws IOException {
        // The engine reads the cut-scene. drawGame polls it until isFinished.
        scriptEngine.load(gutPath);
        currentMessage = gutPath;
        // Phase 0 makes the black bars grow from zero height.
        fadePhase = 0;
        fadeStep = 0;
        // setMode(32) also clears fadeFinished, which drawGame sets once the bars have closed
        // again.
        setMode(32);
    }

    /**
     * The shop's first frame: its list starts in browse state (buttonIndex 0, no buy or sell
     * dialog) and the map under it is drawn again.
     */
    public final void initShopUi() {
        buttonIndex = 0;
        // buyStep 0 makes drawItemSlot start a new count dialog, and dialogStep 0 does the same
        // for the target dialog.
        buyStep = 0;
        dialogStep = 0;
        // Mode 10 draws the map once while inShop, needsRedraw and busy are all set and active is
        // not, then clears needsRedraw and busy.
        needsRedraw = true;
        busy = true;
    }

    /**
     * Puts NPC id on the map (script command createNpc): a map unit whose target is id, so that
     * findItemIndex finds it, drawn from the sprite sheet "/hero/NN.j10" of kind, kept in
     * activeList and handed to the renderer the way a map change sets up its units.
     */
    public final void createNpc(int id, int kind) {
        ObjectRenderRequest npc = new ObjectRenderRequest();
        // findItemIndex and loadFormation look the NPC up by this id.
        npc.target = id;
        // 15 is an ordinary talking NPC: talking to it plays the dialog loadFormation gives it.
        npc.flags = 15;
        // Not held for a battle: it roams once setNpcPatrol gives it a rectangle (moveMode 3).
        npc.moving = true;
        // Example: kind 7 loads "/hero/07.j10".
        npc.animator = new Animation(new SpriteSheet(new StringBuffer("/hero/").append(padNumber(kind, 2)).append(".j10").toString()));
        npc.animation = npc.animator;
        activeList.add(npc);
        // reset runs before addEntity, as in the post-battle loader.
        npc.reset();
        renderer.addEntity(npc);
        // Starts the rest pose animation so the NPC is not blank on its first frame.
        npc.setPose(npc.restPose);
        npc.animator.start(npc.poseSequence, 0, npc.poseMode);
    }

    /** True while the music player is playing. */
    public final boolean isMusicPlaying() {
        // Player.STARTED is the state between start and stop.
        return midiPlayer != null && midiPlayer.getState() == Player.STARTED;
    }

    /** Stops the music player; errors are printed and skipped, as in hideNotify. */
    public final void stopMusic() {
        if (midiPlayer != null) {
            try {
                midiPlayer.stop();
            } catch (MediaException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Chooses which card list the view shows. 0 shows all cards, 1 shows equipmentFor(0, null),
     * and 2 shows pool cards whose category is 1 or 2. Any other value leaves shownItems unchanged.
     */
    private void setViewMode(int viewMode) {
        // The list the item screen shows. Stage 0 of handleItemScreen reads its index and size.
        switch (viewMode) {
            case 0:
                // allCards holds the ids 1 to 99 that addItem files there.
                shownItems = allCards;
                break;
            case 1:
                // Category 0 items from cardPool, with no hero check (the target is null).
                shownItems = equipmentFor(0, null);
                break;
            case 2:
                {
                    // Categories 1 and 2 from cardPool, the same as filterItems category 2 but
                    // without a source list.
                    ObjectList filtered = new ObjectList();
                    for (int index = 0; index < cardPool.size(); index++) {
                        if (dataTable.getCategory(((int[]) cardPool.get(index))[0]) == 1
                                || dataTable.getCategory(((int[]) cardPool.get(index))[0]) == 2) {
                            filtered.add((int[]) cardPool.get(index));
                        }
                    }
                    shownItems = filtered;
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Reads one save record. With firstLoad set it opens record slot + 1 and fills only the
     * headers of the slot named in the record's first byte. Otherwise it opens record
     * saveRecordIds[slot] and restores the script, map, five heroes, both item lists, map entries,
     * settings and position. A record that does not exist on the header pass returns false. Store
     * errors are rethrown as IOException.
     */
    private boolean loadRecord(int slot) throws IOException {
        boolean loaded = false;
        byte[] data = null;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(recordStoreName, true);
            if (firstLoad) {
                // Example: a store with two records has nothing for slot 2, so the header pass
                // returns false for it.
                if (store.getNumRecords() < slot + 1) {
                    store.closeRecordStore();
                    return loaded;
                }
                data = store.getRecord(slot + 1);
            } else {
                // A slot never seen on the header pass still has record id 0. The store rejects
                // record ids below 1, which ends in the IOException below.
                data = store.getRecord(saveRecordIds[slot]);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // The store is closed and the caller told: there is no record to read.
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception closeError) {
                }
            }
            throw new IOException(e.toString());
        }
        ByteArrayInputStream bytes = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(bytes);
        // The slot comes from the data, so a copy made by writeSave fills the same slot headers
        // again and marks no other slot as used.
        byte slotId = in.readByte();
        if (firstLoad) {
            saveExists[slotId] = true;
            saveRecordIds[slotId] = slot + 1;
        }
        // The count lets a header hold fewer than five values. saveValues keeps five columns, so
        // the count must not exceed five.
        byte valueCount = in.readByte();
        for (int index = 0; index < valueCount; index++) {
            saveValues[slotId][index] = in.readInt();
        }
        saveTimes[slotId] = in.readLong();
        // on the first pass only the slot headers are read
        if (!firstLoad) {
            // The string is a one-byte length followed by that many two-byte chars, as writeSave
            // wrote it.
            byte sceneLength = in.readByte();
            String scene = "";
            for (int index = 0; index < sceneLength; index++) {
                scene = new StringBuffer().append(scene).append(in.readChar()).toString();
            }
            currentScript = scene;
            byte mapLength = in.readByte();
            String map = "";
            for (int index = 0; index < mapLength; index++) {
                map = new StringBuffer().append(map).append(in.readChar()).toString();
            }
            currentMap = map;
            // dirty is set from getSelectedValue() every full load, so a value left over from
            // an earlier slot does not carry over.
            if (getSelectedValue() == 2) {
                dirty = true;
            } else {
                dirty = false;
            }
            // readHero appends to activeUnits, heroRoster and dropCards. runStage therefore
            // creates those lists empty before it calls this.
            for (int index = 0; index < 5; index++) {
                readHero(in);
            }
            readCoinRules(in);
            readGemRules(in);
            readStringTable(in);
            // One char, as writeSave stored settingDigit.charAt(0).
            settingDigit = new StringBuffer().append(in.readChar()).toString();
            settingFlag = in.readBoolean();
            for (int index = 0; index < savedFlags.length; index++) {
                savedFlags[index] = in.readBoolean();
            }
            // The saved map position and flag are held here until runStage stage 100 applies them.
            lastSelected = in.readInt();
            lastIndex = in.readInt();
            lastFlag = in.readBoolean();
        }
        // The whole record is in memory, so closing the stream only ends the read.
        in.close();
        loaded = true;
        return loaded;
    }

    private void initListeners() {
        scriptEngine = new ScriptEngine();
        dialogPanel = new DialogPanel(this);
        // The dialog panel receives the cut-scene engine's commands.
        scriptEngine.setContext(dialogPanel);
        dialog = new ScriptRunner();
        gameData = new ShopPanel(this);
        // The map script runner works through the shop panel.
        dialog.setHost(gameData);
    }

    /**
     * Returns true for every index. Each "!canUse(n)" gate in this class therefore skips its pay
     * window, and the status column of drawMenu shows every feature as on.
     */
    public static boolean canUse(int index) {
        return true;
    }

    private void drawDownloadPage() {
        // Fills in whatever colour was set last before the frame and labels are drawn.
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.drawRect(0, 0, 240, 320);
        graphics.setColor(16777215);
        graphics.drawRect(0, 0, 240, 320);
        graphics.setColor(0);
        // The two soft key labels, at the bottom left and bottom right.
        graphics.drawString("\u514d\u8d39\u4e0b\u8f7d", 2, 300, 20);
        graphics.drawString("\u8fd4\u56de", 205, 300, 20);
        if (bannerImage != null) {
            graphics.drawImage(bannerImage, 120 - (bannerImage.getWidth() >> 1), 2, 20);
        }
        drawBox(30, 43, 180, 240, 42683, false);
        drawBox(32, 45, 176, 236, 11071991, true);
        drawButtonIcon(graphics, 35, 288);
        drawTitleButton(graphics, 190, 288);
        // The page title is centred at x 120 with the two-colour shadow of drawShadowText.
        drawShadowText(120, font.getHeight() / 2 + 30 + 18, bannerText, 3452617, 16777215);
        // Shows the text scrolled by scrollOffset lines and clipped to the frame.
        drawTextBlockFrame(textPainter, scrollOffset, 35, font.getHeight() + 30 + 18, 170, 220 - font.getHeight() + 2, 3452617);
        drawProgressBar(scrollOffset, scrollRange, scrollSpan, 200, font.getHeight() + 30 + 18, 3, 220 - font.getHeight(), 42683, 11071991);
        // Action 4096 asks the platform to open a download page. Failures are printed and ignored.
        if (input.isPressed(4096)) {
            try {
                MainMidlet.instance.platformRequest("http://wap.game.example/FriendDownload/FriendDownload.aspx?gameID=11&brandID=3&seriesID=52&flag=1");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (input.isPressed(8192)) {
            // Back frees the banner and returns to the title.
            bannerImage = null;
            mode = 2;
        } else if (input.isPressed(131328)) {
            // Down only scrolls when the text is longer than the window, and wraps to the top past
            // the last full page.
            if (scrollRange < scrollSpan) {
                scrollOffset++;
                if (scrollOffset + scrollRange > scrollSpan) {
                    scrollOffset = 0;
                }
            }
        } else if (input.isPressed(16388) && scrollRange < scrollSpan) {
            // Moving up from the top wraps to the last full page, starting at scrollSpan -
            // scrollRange.
            scrollOffset--;
            if (scrollOffset < 0) {
                scrollOffset = scrollSpan - scrollRange;
            }
        }
    }

    /**
     * Sends one message built from the fixed pieces and the rule's type and index codes. When the
     * send succeeds it counts the rule down: byte 3 of the rule's group drops by one, and when it
     * reaches 0 byte 1 is set to -1 or raised by the rule's second value. The whole buffer is then
     * stored as record 1. Returns whether the message went out.
     */
    private boolean consumeCharge(int index) {
        boolean charged = false;
        if (sendSms(new StringBuffer().append(smsPrefix).append("076").append(smsChannel).append(chargeTypeCodes[chargeRules[index][0]])
                .append(chargeIndexCodes[index]).append(smsSuffix).append("00000").toString(), "1066000000")) {
            // Example: rule 2 keeps its countdown in chargeBuffer[11] and its state in
            // chargeBuffer[9].
            if (--chargeBuffer[(index << 2) + 3] <= 0) {
                if (chargeRules[index][1] == -1) {
                    chargeBuffer[(index << 2) + 1] = chargeRules[index][1];
                } else {
                    chargeBuffer[(index << 2) + 1] += chargeRules[index][1];
                }
            }
            try {
                // Record 1 is rewritten on every successful send. A failure here is ignored, and
                // the in-memory buffer keeps the new counts.
                RecordStore.openRecordStore("GTSCharge", true).setRecord(1, chargeBuffer, 0, chargeBuffer.length);
            } catch (Exception e) {
                // saving the charge state is best effort
            }
            charged = true;
        }
        return charged;
    }

    /**
     * Which pay window updatePayWindow shows. Mode 10 also opens window 6 on its own, and closing
     * window 6 sets this to -1.
     */
    public static int codeIndex;

    /**
     * handleInput's 512 action works only while this is true.
     */
    public static boolean soundEnabled = true;

    /**
     * The music switch of the sound prompt, the music screen and the system menu. updateMusic
     * plays only when it is set.
     */
    private boolean musicEnabled;

    public static int iconBaseB = 14;

    /**
     * Title picture that drawTitle reveals during a load. It is freed once loadPercent reaches
     * 100.
     */
    private Image currentScreen;

    /**
     * Frame counter of the title animation in mode 2. It stops at 30 while the title shows, and on
     * the card menu it restarts the arrow reveal when reset to the card count.
     */
    private int introTimer;

    /**
     * Makes drawTitle show a text page (word.att table 7, entry introIndex) instead of the
     * picture.
     */
    public boolean showLoadingTip;

    public int introIndex;

    /**
     * The tip text is laid out once per load. It is cleared at 100 with the rest of the loading
     * state.
     */
    private boolean loadingTipReady;

    /**
     * Steps of the system menu (mode 16): 0 opens, 1 shows the menu and reads keys, 2 closes back
     * to the map.
     */
    private int inputMode;

    /**
     * Cursor row shared by the slot screen, the item list, the team list and the skill rows. Each
     * screen resets it when it opens or closes.
     */
    private int selectedRow;

    /**
     * Monsters on the current map, each both an ObjectRenderRequest and a Unit. handleInput starts
     * a battle when the player comes within 14 px of one that is neither hidden nor done.
     */
    public ObjectList enemies;

    /**
     * Units placed on the current map, heroes and NPCs alike. The map change loader rebuilds it,
     * and dialogPanel.actors points to the same list.
     */
    public ObjectList activeList;

    /**
     * Integer card numbers 0 to 7. Its index field is the title cursor.
     */
    private ObjectList titleCards;

    /**
     * True while a slide transition from fadeTo is running.
     */
    public boolean animating;

    private int endIndex;

    private Image leftLayer;

    private Image layerA;

    private Image overlayMenu;

    private Image bottomLayer;

    /**
     * resetTimer sets it. Tooltips appear once isTimeoutElapsed sees more than one second since
     * then.
     */
    private long timerStart;

    private Image comLogoImage;

    private boolean headVisible;

    /**
     * Set when the cut-scene bars have fully closed. The map change loader goes straight to mode
     * 10 when it is set, and otherwise to mode 32 first.
     */
    public boolean fadeFinished;

    /**
     * True while an NPC's face dialog runs. Mode 10 pages through frameData and clears it on the
     * last page.
     */
    public boolean animatingUnits;

    /**
     * True while the slot screen is open to save. Mode 10 and mode 16 hand the frame to
     * updateScreen.
     */
    private boolean saveScreenOpen;

    /**
     * True while the slot screen is open to load. It stays set through the load, and runStage
     * clears it.
     */
    private boolean loadScreenOpen;

    /**
     * True while a pay window is open. Map input, menu input, script updates and most drawing give
     * way to it.
     */
    public boolean active;

    /**
     * Direction of the main menu slide: true slides in, false slides out and returns to mode 10.
     */
    private boolean opening;

    /**
     * True while a menu covers the map. It stops script updates and the automatic pay window.
     */
    public static boolean menuOpen;

    /**
     * Raw key bits from keyToFlag. keyBitsHeld collects presses, keyBitsLast is the previous
     * frame's copy, and keyBitsPressed holds the bits new in this frame.
     */
    private static int keyBitsLast;

    private static int keyBitsPressed;

    private static int keyBitsHeld;

    /**
     * Kept by resetStage, which callers pass 2 or 3.
     */
    private static int bannerHeight;

    /**
     * Title phase: 0 runs the opening animation, 1 shows the card menu on a prepared background.
     */
    private int phase;

    /**
     * Toggled by the 512 action. While set, the arrow keys move the player 8 px at a time inside
     * the map bounds with no collision test. Saved with the game.
     */
    public static boolean actionPending;

    /**
     * Loader progress in percent, 0 to 100, so a byte holds it. Loaders set it one below their
     * next stage and add one per frame.
     */
    private byte loadPercent;

    /**
     * "/UI/s_menu.png", two 31 x 13 labels drawn in the bottom corners of the map.
     */
    private Image bufferImage;

    /**
     * Script path saved in each record, starting as the new-game script.
     */
    public String currentScript = defaultSceneFile;


    /**
     * Rows of "/script/map_des.att". Column 1 is the stage name, column 2 the light mode read by
     * getSelectedValue, and the last column names the battle background.
     */
    public static String[][] levelTable;

    public static DialogPanel dialogPanel;

    private Image arrowImage;


    /**
     * Animation drawn in the equipment screen for the selected hero, rebuilt when the hero
     * changes.
     */
    private Animation cardAnim;

    public static Painter textBox;

    private int fadeHeight;

    /**
     * Counted down by each movement step. When the poison effect runs and it reaches 0, one hp is
     * taken and it starts again from 12.
     */
    private int effectTimer;

    /**
     * Cut-scene bars: 0 grow, 1 hold, 2 shrink.
     */
    private int fadePhase;

    private int lastSelected;

    private int fadeDuration;

    /**
     * Source rectangles of the eight title cards. The layout reads card 0's width and height for
     * every slot.
     */
    private int[][] cardRects;

    /**
     * Frame count of drawIntro. Frame 1 sets the scene up, and after frame 45 the title returns.
     */
    public int frameIndex;

    /**
     * Same countdown bookkeeping as consumeCharge but with no message. updatePayWindow uses it to
     * mark other rules that a paid bundle includes. Example: useCharge(5) changes chargeBuffer[23]
     * and, once that reaches 0, chargeBuffer[21].
     */
    private void useCharge(int index) {
        if (--chargeBuffer[(index << 2) + 3] <= 0) {
            if (chargeRules[index][1] == -1) {
                chargeBuffer[(index << 2) + 1] = chargeRules[index][1];
            } else {
                chargeBuffer[(index << 2) + 1] += chargeRules[index][1];
            }
        }
        try {
            RecordStore.openRecordStore("GTSCharge", true).setRecord(1, chargeBuffer, 0, chargeBuffer.length);
        } catch (Exception e) {
        }
    }

    /**
     * Maps a key code to a raw bit. '0' to '9' give 1 << 0 to 1 << 9, '*' and '#' give 32768 and
     * 65536, and each code from ±1 to ±7 gives one bit whatever its sign. The handlers test
     * combined masks: 0x404 is '2' or ±1, 0x4100 is '8' or ±2, 0x810 is '4' or ±3, 0x2040 is '6'
     * or ±4, and 0x21020 is '5', ±5 or ±6.
     */
    private static int keyToFlag(int key) {
        int value = 0;
        switch (key) {
            case '0':
                value = 1;
                break;
            case '1':
                value = 2;
                break;
            case '2':
                value = 4;
                break;
            case '3':
                value = 8;
                break;
            case '4':
                value = 16;
                break;
            case '5':
                value = 32;
                break;
            case '6':
                value = 64;
                break;
            case '7':
                value = 128;
                break;
            case '8':
                value = 256;
                break;
            case '9':
                value = 512;
                break;
            // Both signs of a code give the same bit, so either set of codes works.
            case -7:
            case 7:
                value = 262144;
                break;
            case -6:
            case 6:
                value = 131072;
                break;
            case -5:
            case 5:
                value = 4096;
                break;
            case -4:
            case 4:
                value = 8192;
                break;
            case -2:
            case 2:
                value = 16384;
                break;
            case -3:
            case 3:
                value = 2048;
                break;
            case -1:
            case 1:
                value = 1024;
                break;
            case '#':
                value = 65536;
                break;
            case '*':
                value = 32768;
                break;
            default:
                value = 0;
                break;
        }
        return value;
    }

    private boolean isTimeoutElapsed() {
        // Strictly more than 1000 ms after resetTimer.
        return System.currentTimeMillis() - timerStart > 1000L;
    }

    private void drawTitle() throws IOException {
        if (!showLoadingTip) {
            // The picture is loaded once per load. A second copy, layerA, is built through
            // ImageReader with a changed palette entry.
            if (currentScreen == null) {
                currentScreen = Gfx.loadImage("/title_240x320.png");
                imageReader = new ImageReader("/title_240x320.png");
                imageReader.setPalette(new int[]{16711422});
                layerA = imageReader.toImage();
                imageReader = null;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            // layerA is drawn in full, and the cropped original goes on top of it.
            Gfx.drawImage(graphics, layerA, (240 - layerA.getWidth()) / 2, (320 - layerA.getHeight()) / 2);
            // Only the top loadPercent percent of the title image is drawn. For an image 200 pixels
            // high and loadPercent 50, the top 100 rows show.
            Gfx.drawSprite(graphics, currentScreen, (240 - currentScreen.getWidth()) / 2, (320 - currentScreen.getHeight()) / 2, 0, 0, currentScreen.getWidth(), (currentScreen.getHeight() * loadPercent) / 100);
        } else {
            if (!loadingTipReady) {
                loadingTipReady = true;
                // Tip text from word.att table 7, laid out once, 230 px wide.
                textBox.loadText("/script/word.att", 7, Integer.toString(introIndex));
                textBox.layout(font, 4, 230, 320);
                textBox.setActive(false);
                endIndex = textBox.getTextHeight();
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            // The text is centred vertically using the height measured once.
            drawTextBlock(textBox, 1, 0, (320 - endIndex) / 2, 4, 0xffffff);
        }
        // At 100 the loading images and the tip state are freed, so the next load starts fresh.
        if (loadPercent >= 100) {
            currentScreen = null;
            layerA = null;
            showLoadingTip = false;
            loadingTipReady = false;
        }
    }

    /**
     * Clears every raw key bit so a key still held through a screen change does not count as a new
     * press. It also keeps the given height.
     */
    private static void resetStage(int height) {
        bannerHeight = height;
        keyBitsLast = 0;
        keyBitsPressed = 0;
        keyBitsHeld = 0;
    }

    private void initTitleMenu() {
        comLogoImage = Gfx.loadImage("/com_logo.png");
        leftLayer = Gfx.loadImage("/screen_title.png");
        overlayMenu = Gfx.loadImage("/title_240x320.png");
        bottomLayer = Gfx.loadImage("/title_button.png");
        arrowImage = Gfx.loadImage("/title_arrow.png");
        titleCards = new ObjectList();
        // One entry per card rectangle. The title moves titleCards.index over them.
        for (int i = 0; i < cardRects.length; i++) {
            titleCards.add(new Integer(i));
        }
        // Phase 0 and timer 0 restart the title animation from its first frame.
        phase = 0;
        introTimer = 0;
        // Music track 0 is the title's. updateMusic starts it only if music was turned on.
        playMidi(GameConstants.musicFiles[0]);
        updateMusic();
        // Clears the saved position so a new game does not move the player.
        lastSelected = -1;
        lastIndex = -1;
    }

    private void drawIntro() {
        // Drawn each frame of mode 36, which the battle sets when a fight ends neither paused nor
        // dirty.
        frameIndex++;
        graphics.setClip(0, 0, 240, 320);
        graphics.fillRect(0, 0, 240, 320);
        // Frame 1 places the player at the screen centre and replaces the music with a path that
        // has no resource, so the music stops.
        if (frameIndex == 1) {
            player.setPosition(120, 160);
            player.setState(2);
            player.animator.setMode((byte) 3);
            player.animator.setSequence(0, (byte) 3);
            playMidi("---");
            updateMusic();
            return;
        }
        if (frameIndex < 30) {
            // Before frame 30 the sequence alternates between 0 and 1 each frame.
            player.animator.setSequence(frameIndex % 2 % 4, (byte) 3);
        }
        if (frameIndex == 30) {
            player.animator.setMode((byte) 3);
            player.animator.setSequence(12, (byte) 3);
        }
        if (frameIndex > 30) {
            // (frameIndex - 15) / 4 characters show. At frame 31 that is 4, so all four appear
            // together.
            for (int j = 0; j < (frameIndex - 15) / 4; j++) {
                if (j > 4) {
                    break;
                }
                switch (j) {
                    case 0:
                        drawOutlinedText("游", j * 20 + 80, 213, 68, 3575733, 0xffffff);
                        break;
                    case 1:
                        drawOutlinedText("戏", j * 20 + 80, 213, 68, 3575733, 0xffffff);
                        break;
                    case 2:
                        drawOutlinedText("失", j * 20 + 80, 213, 68, 3575733, 0xffffff);
                        break;
                    case 3:
                        drawOutlinedText("败", j * 20 + 80, 213, 68, 3575733, 0xffffff);
                        break;
                }
            }
        }
        player.animator.draw(graphics, 120, 160);
        // Runs the dialog panel's tip animation on this screen too.
        dialogPanel.updateTipAnimation();
        if (frameIndex > 45) {
            // After frame 45 the title returns with its assets reloaded.
            mode = 2;
            initTitleMenu();
        }
    }

    private void drawSoundPrompt() {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, 240, 320);
        drawOutlinedText("是否打开游戏音乐", 120, 160, 65, 3575733, 0xffffff);
        drawOutlinedText("开启", 10, 310, 36, 3575733, 0xffffff);
        drawOutlinedText("关闭", 230, 310, 40, 3575733, 0xffffff);
        // Both answers set confirmed, which lets updateMusic start a player from now on.
        if (input.isPressed(4096)) {
            confirmed = true;
            musicEnabled = true;
            mode = 2;
            initTitleMenu();
        } else if (input.isPressed(8192)) {
            confirmed = true;
            musicEnabled = false;
            mode = 2;
            initTitleMenu();
        }
    }

    private void drawMusicScreen() {
        if (leftLayer == null) {
            leftLayer = Gfx.loadImage("/screen_title.png");
        }
        graphics.setClip(0, 0, 240, 320);
        // The background follows the battle controller's shake offset and is dimmed by its buffer.
        Gfx.drawImage(graphics, leftLayer, 0 + BattleController.shakeX, 0 + BattleController.shakeY);
        BattleController.fillBuffer(null, graphics, 240, 320);
        int height = font.getHeight() * 3 / 2;
        // Two nested boxes, the outer one with the inner highlight frame.
        drawBox(40, (320 - height) / 2 - 15, 160, height, 42683, true);
        drawBox(120, (320 - height) / 2 - 15 + 4, 72, height - 8, 11071991, false);
        drawOutlinedText("游戏音乐", 46, (320 - height) / 2 - 15 + 6, 20, 3453643, 0xffffff);
        if (musicEnabled) {
            drawOutlinedText("已打开", 132, (320 - height) / 2 - 15 + 6, 20, 3453643, 0xffffff);
        } else {
            drawOutlinedText("已关闭", 132, (320 - height) / 2 - 15 + 6, 20, 3453643, 0xffffff);
        }
        drawButtonIcon(graphics, 45, (320 - height) / 2 + height - 5);
        drawTitleButton(graphics, 180, (320 - height) / 2 + height - 5);
        // Confirm toggles the music at once through updateMusic.
        if (input.isPressed(266272)) {
            musicEnabled = !musicEnabled;
            updateMusic();
        } else if (input.isPressed(8192)) {
            mode = 2;
        }
    }

    /**
     * Mode 32: the map under a cut-scene with black bars at top and bottom. When the script
     * finishes, the bars close and the two ending scripts return to the title. Any other script
     * puts the monsters back at the centre of their areas and returns to mode 10.
     */
    private void drawGame() {
        // The map is drawn only while no slot screen, shop or pay window covers it.
        if (!(saveScreenOpen || inShop || loadScreenOpen || active)) {
            if (cardStats != null) {
                renderer.focusOn(cardStats);
            }
            renderer.render(graphics);
        }
        switch (fadePhase) {
            case 0:
                fadeStep++;
                // Example: fadeHeight 40 and fadeDuration 10 give 4 px per frame: step 5 draws
                // bars 20 px tall.
                fillRect(0, 0, 240, (fadeHeight * fadeStep) / fadeDuration, 0);
                // The bottom bar is clipped by fillRect, so the 320 px height only reaches the
                // screen edge.
                fillRect(0, 320 - (fadeHeight * fadeStep) / fadeDuration, 240, 320, 0);
                if (fadeStep >= fadeDuration) {
                    fadePhase++;
                    break;
                }
                break;
            case 1:
                fillRect(0, 0, 240, fadeHeight, 0);
                fillRect(0, 320 - fadeHeight, 240, fadeHeight, 0);
                break;
            case 2:
                fadeStep--;
                fillRect(0, 0, 240, (fadeHeight * fadeStep) / fadeDuration, 0);
                fillRect(0, 320 - (fadeHeight * fadeStep) / fadeDuration, 240, 320, 0);
                // The shrinking ends only once fadeStep goes below zero. Phase 0 then resumes and
                // fadeFinished signals that the fade has finished.
                if (fadeStep < 0) {
                    fadePhase = 0;
                    fadeFinished = true;
                }
                break;
        }
        // The stage name sits in a box two corner widths wider than the text.
        Gfx.drawGradientBar(graphics, 16773558, 16764528, 3, 3, font.stringWidth(MapRenderer.currentStage) + (spriteRects[cornerIndex][widthColumn] <<
                1) - 2, font.stringWidth(MapRenderer.currentStage) + (spriteRects[cornerIndex][widthColumn] << 1) - 2, font.getHeight() + 1, true);
        drawMessage(font.stringWidth(MapRenderer.currentStage) / 2 + spriteRects[cornerIndex][widthColumn] + 2, font.getHeight() / 2 + 5, MapRenderer.currentStage, 1);
        drawCornerFrame(2, 2, font.stringWidth(MapRenderer.currentStage) + (spriteRects[cornerIndex][widthColumn] << 1) + 1, font.getHeight() + 5);
        // Dark maps get the renderer's light overlay.
        drawFade(renderer.lightLayer);
        if (active) {
            updatePayWindow((240 - panelWidth) / 2, (320 - panelHeight) / 2, panelWidth, panelHeight, codeIndex);
        }
        // A slide started by a script command also runs here.
        updateSlideAction();
        if (scriptEngine.isFinished()) {
            menuActive = false;
            // Shrinking starts only when the bars are fully out. A script that ends while they
            // still grow keeps them growing.
            if (fadePhase == 1) {
                fadePhase = 2;
            }
            // The two ending scripts clear the map and script, free resources and go back to the
            // title.
            if (currentMessage != null && (currentMessage.equals("/gut/80.gut") || currentMessage.equals("/gut/79.gut"))) {
                currentMap = null;
                currentScript = null;
                releaseResources();
                initTitleMenu();
                mode = 0;
                currentMessage = " ";
                playMidi("----");
            }
            // Once the bars are closed, each monster goes to the centre of its area so it does not
            // resume mid-move.
            if (fadeFinished) {
                for (int i = 0; i < enemies.size(); i++) {
                    ((Unit) enemies.get(i)).posX = (((ObjectRenderRequest) enemies.get(i)).left + ((ObjectRenderRequest) enemies.get(i)).right) / 2;
                    ((Unit) enemies.get(i)).posY = (((ObjectRenderRequest) enemies.get(i)).top + ((ObjectRenderRequest) enemies.get(i)).bottom) / 2;
                }
                mode = 10;
                menuActive = true;
                currentMessage = null;
            }
        }
    }

    /**
     * Map input (mode 10). Nothing is read during a slide, a save screen, an NPC dialog, the shop
     * or a pay window. The 512 action switches free movement on or off. The arrow keys move, the
     * 32 action talks to the unit the player faces, and two other keys open the menus. Touching a
     * monster starts the battle slide.
     */
    private void handleInput() {
        if (!(animating || saveScreenOpen || animatingUnits || inShop || active)) {
            block:
            {
                if (input.isPressed(512)) {
                    System.out.println("9 --2");
                    // The 512 action does nothing while soundEnabled is false.
                    if (!soundEnabled) {
                        break block;
                    }
                    if (!actionPending) {
                        if (!canUse(5)) {
                            active = true;
                            codeIndex = 5;
                            setMode(mode);
                            break block;
                        }
                        // Free movement starts. Units that turned to face the player (spriteId 12)
                        // drop back to sprite 0, and nobody stays marked as faced.
                        actionPending = true;
                        player.playPose(17);
                        for (int i = 0; i < activeList.size(); i++) {
                            ((Unit) activeList.get(i)).flipped = false;
                            if (((Unit) activeList.get(i)).spriteId == 12) {
                                ((Unit) activeList.get(i)).spriteId = 0;
                            }
                        }
                    } else if (isPositionFree()) {
                        actionPending = false;
                        player.playPose(0);
                    }
                }
                if (actionPending) {
                    // Down stops at the map height, so posY never passes renderer.height.
                    if (input.isHeld(131328)) {
                        effectTimer--;
                        player.imageId = 0;
                        if (player.posY + 8 >= renderer.height) {
                            player.posY = renderer.height;
                        } else {
                            player.posY += 8;
                        }
                    } else if (input.isHeld(16388)) {
                        effectTimer--;
                        player.imageId = 3;
                        // Up is clamped so the sprite's top (posY minus frame height) stays near
                        // the top edge.
                        if (player.posY - player.animator.frameHeight(3) - 8 + 5 <= -16) {
                            player.posY = player.animator.frameHeight(3) - 16;
                        } else {
                            player.posY -= 8;
                        }
                    } else if (input.isHeld(32784)) {
                        effectTimer--;
                        player.imageId = 1;
                        // Left and right keep half the frame width between the sprite centre and
                        // the map edges.
                        if (player.posX - player.animator.frameWidth(1) / 2 - 8 <= 0) {
                            player.posX = player.animator.frameWidth(1) / 2;
                        } else {
                            player.posX -= 8;
                        }
                    } else if (input.isHeld(65600)) {
                        effectTimer--;
                        player.imageId = 2;
                        if (player.posX + player.animator.frameWidth(2) / 2 + 8 >= renderer.width) {
                            player.posX = renderer.width - player.animator.frameWidth(2) / 2;
                        } else {
                            player.posX += 8;
                        }
                    }
                    player.playPose(17);
                } else if (input.isHeld(131328) || input.isHeld(131072)) {
                    movePlayer(0);
                } else if (input.isHeld(16388) || input.isHeld(16384)) {
                    movePlayer(3);
                } else if (input.isHeld(32784)) {
                    movePlayer(1);
                } else if (input.isHeld(65600)) {
                    movePlayer(2);
                } else if (player.spriteId != 14) {
                    player.playPose(0);
                }
            }
            if (input.isPressed(1)) {
                if (!canUse(6)) {
                    codeIndex = 6;
                    active = true;
                    setMode(mode);
                }
            }
            // The 32 action talks to the first unit marked flipped. Flags 22 and ordinary units
            // are only selected. Flags 15 with a label start a face dialog at its first page.
            if (input.isPressed(32)) {
                if (!animatingUnits) {
                    for (int i = 0; i < activeList.size(); i++) {
                        if (((Unit) activeList.get(i)).flipped) {
                            switch (((Unit) activeList.get(i)).flags) {
                                case 22:
                                    if (!canUse(7)) {
                                        active = true;
                                        codeIndex = 7;
                                        setMode(mode);
                                        return;
                                    }
                                    selectItem(i);
                                    return;
                                case 15:
                                    if (((Unit) activeList.get(i)).label != null) {
                                        dialogPanel.setNodes(((ObjectRenderRequest) activeList.get(i)).frameData[0]);
                                        animatingUnits = true;
                                        return;
                                    }
                                    selectItem(i);
                                    return;
                                default:
                                    selectItem(i);
                                    return;
                            }
                        }
                    }
                }
            } else if (input.isPressed(266272)) {
                // System menu (mode 16). It opens in inputMode 0 and needs ui_1.png for its
                // buttons.
                mode = 16;
                headVisible = false;
                countA = 0;
                menuOpen = true;
                if (backLayer == null) {
                    backLayer = Gfx.loadImage("/UI/ui_1.png");
                }
            } else if (input.isPressed(8192)) {
                // Main menu (mode 15). It slides in, and the face, mini face and icon sheets are
                // loaded for the sub-screens.
                mode = 15;
                countA = 0;
                menuOpen = true;
                opening = true;
                transitioning = true;
                faceIndex = 0;
                backLayer = Gfx.loadImage("/UI/ui_1.png");
                faceImage = Gfx.loadImage("/face/image.png");
                miniFaceImage = Gfx.loadImage("/face/face_mini.png");
                iconSheet = Gfx.loadImage("/UI/ui_3.png");
                cardAnim = player.animator;
            } else {
                boolean found = false;
                // No battle starts while free movement is on.
                if (enemies != null && !actionPending) {
                    for (int i = 0; i < enemies.size(); i++) {
                        // approxDistance of 14 px or less counts as touching.
                        if (!((ObjectRenderRequest) enemies.get(i)).hidden && !((ObjectRenderRequest) enemies.get(i)).done && Gfx.approxDistance(player.posX, player.posY, ((Unit) enemies.get(i)).posX,
                                ((Unit) enemies.get(i)).posY) <= 14) {
                            ((ObjectRenderRequest) enemies.get(i)).activate();
                            ((ObjectRenderRequest) enemies.get(i)).selected = true;
                            // A monster with targetId -2 makes the next battle a boss battle.
                            if (((ObjectRenderRequest) enemies.get(i)).targetId == -2) {
                                bossBattle = true;
                            } else {
                                bossBattle = false;
                            }
                            found = true;
                            break;
                        }
                    }
                }
                if (found) {
                    // The slide runs first, and updateSlideAction case 2 then calls setPlayInfo,
                    // which enters the battle loader.
                    actionCode = 2;
                    setPendingFlag(0, 0, 0, false);
                }
            }
        }
    }

    private static Image loadLevelImage() {
        int i = 0;
        try {
            while (i < levelTable.length) {
                // The current stage row's last column names the picture, for example "/x.png" for
                // a column holding x.
                if (MapRenderer.currentStage.equals(levelTable[i][1])) {
                    return Image.createImage(new StringBuffer("/").append(levelTable[i][levelTable[i].length - 1]).append(".png").toString());
                }
                i++;
            }
        } catch (Exception e) {
        }
        // No matching stage or a load failure gives null, which the battle setup receives as its
        // background.
        return null;
    }

    /**
     * Drops the UI images, every unit's animator and the sprite sheet cache, then asks for a
     * collection. The callers reload what they need afterwards, as the post-battle loader does at
     * stage 50.
     */
    private void releaseResources() {
        int i = 0;
        iconSheet = null;
        backLayer = null;
        uiImage = null;
        arrowSprite = null;
        shadowImage = null;
        bufferImage = null;
        renderer.clearLayers();
        for (int j = 0; j < activeList.size(); j++) {
            ((Unit) activeList.get(j)).animator = null;
        }
        for (; i < enemies.size(); i++) {
            ((Unit) enemies.get(i)).animator = null;
        }
        player.animator = null;
        cardAnim = null;
        SpriteSheet.clearCache();
        System.gc();
    }

    /**
     * Intro progress driven by loadPercent. drawTitle runs first, so it sees the value from before
     * the jumps below. Starting at 0, it is drawn with 0, 1, 25, 50 and 100 on five calls, so the
     * reveal is 0%, 1%, 25%, 50% and 100%.
     */
    private void updateTransition() throws IOException {
        drawTitle();
        switch (loadPercent) {
            case 1:
                // Each stage sets one below the next stage, so each stage's work runs on its own
                // frame.
                loadPercent = 24;
                break;
            case 25:
                // The game's images are freed before the title's are loaded.
                releaseResources();
                loadPercent = 49;
                break;
            case 50:
                initTitleMenu();
                loadPercent = 99;
                break;
            case 100:
                loadPercent = 0;
                mode = 2;
                break;
        }
        // After the case for 100 sets it to 0, this leaves loadPercent at 1, not 0.
        loadPercent++;
    }

    /**
     * Column 2 of the current stage's levelTable row, or 0 for an unknown stage. The loaders use
     * it to pick the light mode, and 2 also sets dirty.
     */
    private static int getSelectedValue() {
        int value = 0;
        for (int i = 0; i < levelTable.length; i++) {
            if (levelTable[i][1].equals(MapRenderer.currentStage)) {
                value = Integer.parseInt(levelTable[i][2]);
                break;
            }
        }
        return value;
    }

    private void handleMenu() throws IOException {
        // Keys count only while the menu is fully open (inputMode 1) and no pay window is showing.
        if (!active && inputMode == 1) {
            if (input.isPressed(16388)) {
                if (--countA < 0) {
                    countA = GameConstants.menuItems.length - 1;
                }
            } else if (input.isPressed(131328)) {
                if (++countA >= GameConstants.menuItems.length) {
                    countA = 0;
                }
            } else if (input.isPressed(266272)) {
                markFlagX(0);
                // Items are matched by their label text in GameConstants.menuItems, so renaming a
                // label changes which branch runs.
                if (GameConstants.menuItems[countA].equals("正版激活")) {
                    if (!canUse(10)) {
                        active = true;
                        codeIndex = 10;
                        setMode(mode);
                    }
                } else if (GameConstants.menuItems[countA].equals("增值套餐")) {
                    if (!canUse(11)) {
                        active = true;
                        codeIndex = 11;
                        setMode(mode);
                    }
                } else if (GameConstants.menuItems[countA].equals("双倍经验")) {
                    if (!canUse(2) && !canUse(11)) {
                        active = true;
                        codeIndex = 2;
                        setMode(mode);
                    }
                } else if (GameConstants.menuItems[countA].equals("四倍掉率")) {
                    if (!canUse(3) && !canUse(11)) {
                        active = true;
                        codeIndex = 3;
                        setMode(mode);
                    }
                } else if (GameConstants.menuItems[countA].equals("即时存档")) {
                    // canUse always returns true, so this opens the save screen directly.
                    if (!canUse(1) && !canUse(11)) {
                        active = true;
                        codeIndex = 1;
                        setMode(mode);
                    } else {
                        selectedRow = 0;
                        initScreen();
                        frameCount = 1;
                    }
                } else if (GameConstants.menuItems[countA].equals("游戏音乐")) {
                    // The music item toggles at once.
                    musicEnabled = !musicEnabled;
                    updateMusic();
                } else if (GameConstants.menuItems[countA].equals("读取进度")) {
                    // The load item reuses the save screen setup and then switches it to load.
                    selectedRow = 0;
                    initScreen();
                    saveScreenOpen = false;
                    loadScreenOpen = true;
                    firstLoad = false;
                    menuActive = false;
                } else if (GameConstants.menuItems[countA].equals("退出游戏")) {
                    // Exit starts a slide. updateSlideAction case 6 then sends mode 34 back to the
                    // title.
                    actionCode = 6;
                    setPendingFlag(0, 0, 0, false);
                    inputMode = 2;
                    menuOpen = false;
                    menuActive = false;
                }
            } else if (input.isPressed(8192)) {
                markFlagW(0);
                // inputMode 2 closes the menu on the next frame.
                inputMode = 2;
                menuOpen = false;
            }
        }
    }
    /**
     * Step of the main menu slide, shared with the closing slide.
     */
    private static int transitionStep;
    public static int smallDigitBase = 19;
    private static int largeDigitBase = 30;
    public static int messageY = 176;
    private int equipSlot;
    private int listCursor;
    private int subMode;
    private int menuX;
    public boolean equipDirty;
    public Image panelImage;
    private int partyScroll;
    public ObjectList currentList;
    private int slideStep;
    private int[] highlights;
    public int listScroll;
    private int detailScroll;
    public int partyCursor;
    public int page;
    private int slideSteps = 3;
    /**
     * The main menu items use 34 px steps. menuStartX is (320 - 34) / 2 = 143 and menuTargetX is
     * (320 - 4 * 34 - 3) / 2 = 90.
     */
    private int menuItemWidth = Game.buttonRects[Game.bigButtonIndex][Game.heightIndex];
    private int menuItemGap = 1;
    private int menuStartX = (320 - menuItemWidth) / 2;
    private int menuTargetX = (320 - Game.menuItems.length * menuItemWidth - (Game.menuItems.length - 1) * menuItemGap) / 2;
    /**
     * (240 - 126) / 2 = 57. drawPanel takes x before y, so drawMainMenu passes this as the items'
     * x and menuX as their y.
     */
    private int menuY = (240 - menuPanelWidth) / 2;
    private int detailIndex = 0;
    /**
     * This is indexed by face index (faceId - 1001), as used in drawIcon.
     */
    public boolean[] unlocked = new boolean[faceCount];
    /** Five face pictures, indexes 0 to 4: heroes 1001 to 1005 (1006 and 1007 reuse two). */
    private static int faceCount = 5;

    /**
     * Mode 15 over the map. Opening moves the stack from y 143 up to y 90 at 16 px per frame, then
     * spreads the four items over slideSteps frames. Closing gathers them, then returns to mode 10
     * and frees backLayer.
     */
    private void drawMainMenu() {
        renderer.render(graphics);
        if (transitioning) {
            if (opening) {
                switch (transitionStep) {
                    case 0:
                        menuX = menuStartX;
                        slideStep = 0;
                        transitionStep++;
                        break;
                    case 1:
                        // 143, 127, 111, 95, then clamped to 90: four frames.
                        menuX -= 16;
                        if (menuX <= this.menuTargetX) {
                            menuX = this.menuTargetX;
                            transitionStep++;
                        }
                        break;
                    case 2:
                        slideStep++;
                        if (slideStep >= slideSteps) {
                            transitioning = false;
                            transitionStep = 0;
                        }
                        break;
                    default:
                        break;
                }
            } else {
                switch (transitionStep) {
                    case 0:
                        menuX = this.menuTargetX;
                        slideStep = slideSteps;
                        transitionStep++;
                        break;
                    case 1:
                        slideStep--;
                        if (slideStep <= 0) {
                            transitionStep++;
                            slideStep = 0;
                        }
                        break;
                    case 2:
                        menuX = menuStartX;
                        transitioning = false;
                        menuOpen = false;
                        mode = 10;
                        backLayer = null;
                        transitionStep = 0;
                        return;
                    default:
                        break;
                }
            }
            for (int i = menuItems.length - 1; i >= 0; i--) {
                // Item i sits (34 * i + i) * slideStep / 3 px below menuX. At the full spread the
                // items are at 90, 125, 160 and 195.
                drawPanel(i, this.menuY, menuX + (menuItemWidth * i + i * menuItemGap) * slideStep / slideSteps, false);
            }
        } else {
            for (int i = menuItems.length - 1; i >= 0; i--) {
                int y = this.menuY;
                int x = this.menuTargetX;
                // The selected item (countA) is drawn with the highlighted caps.
                drawPanel(i, y, menuItemWidth * i + i * menuItemGap + x, countA == i);
            }
        }
    }

    private void handleMainMenuInput() {
        if (!transitioning) {
            if (input.isPressed(16388)) {
                countA--;
                if (countA < 0) {
                    countA = 3;
                }
            } else if (input.isPressed(131328)) {
                countA++;
                if (countA > 3) {
                    countA = 0;
                }
            } else if (input.isPressed(266272)) {
                // Items 0 to 3 open the equipment, skill, item and team screens (modes 17 to 20).
                switch (countA) {
                    case 0:
                        equipSlot = 0;
                        mode = 17;
                        cardAnim = player.animator;
                        break;
                    case 1:
                        mode = 18;
                        partyScroll = 0;
                        fillColor = 0;
                        partyCursor = 0;
                        equipSlot = 0;
                        heroRoster.index = 0;
                        pageStart = 0;
                        detailIndex = 0;
                        // The skill screen shows the first hero's first skill text at once, if he
                        // has skills.
                        if (((Hero) heroRoster.get(0)).skills != null && ((Hero) heroRoster.get(0)).skills.size() != 0) {
                            textBox.setText(nameTable.getDesc(((int[]) ((Hero) heroRoster.get(0)).skills.get(0))[0]));
                            textBox.layout(font, 1, messageY - 10, 50);
                        }
                        break;
                    case 2:
                        resetTimer();
                        mode = 19;
                        shownItems = allCards;
                        miniFaceImage = Gfx.loadImage("/face/face_mini.png");
                        cachedImage = Gfx.loadImage("/UI/ui_4.png");
                        listScroll = 0;
                        equipSlot = 0;
                        shownItems.index = 0;
                        break;
                    case 3:
                        mode = 20;
                        break;
                    default:
                        break;
                }
                // Restarts the tooltip timer for the screen just opened.
                resetTimer();
            } else if (input.isPressed(8192)) {
                // Back reverses the slide and frees the face images the sub-screens used.
                opening = false;
                transitioning = true;
                countA = 0;
                panelImage = null;
                faceImage = null;
                miniFaceImage = null;
                BattleController.backdrop = null;
            }
        }
    }

    /**
     * Equipment screen (mode 17). subMode 0 picks the slot with up and down and the hero with left
     * and right. subMode 1 picks an item from the slot's list, where a -100 entry removes the
     * equipped item. Back in subMode 0 returns to the main menu.
     */
    private void handleEquipInput() {
        if (subMode == 0) {
            if (input.isPressed(16388)) {
                resetTimer();
                equipDirty = true;
                equipSlot--;
                if (equipSlot < 0) {
                    equipSlot = 2;
                }
            } else if (input.isPressed(131328)) {
                resetTimer();
                equipDirty = true;
                equipSlot++;
                if (equipSlot > 2) {
                    equipSlot = 0;
                }
            } else if (input.isPressed(32784)) {
                resetTimer();
                equipDirty = true;
                partyCursor--;
                if (partyCursor < 0) {
                    // Three heroes show at once, at partyScroll + partyCursor. Example: with 5
                    // heroes, left from the first at scroll 0 wraps to cursor 2, scroll 2, the
                    // last hero.
                    partyCursor = 0;
                    partyScroll--;
                    if (partyScroll < 0) {
                        partyCursor = 2 < heroRoster.size() - 1 ? 2 : heroRoster.size() - 1;
                        partyScroll = heroRoster.size() - 3 >= 0 ? heroRoster.size() - 3 : 0;
                    }
                }
                // Example: hero 1003 loads "/hero/03.j10".
                cardAnim = new Animation(new SpriteSheet(new StringBuffer("/hero/").append(padNumber(((Unit) heroRoster.get(partyScroll + partyCursor)).unitId - 1000, 2)).append(".j10")
                        .toString()));
                equipSlot = 0;
            } else if (input.isPressed(65600)) {
                resetTimer();
                equipDirty = true;
                partyCursor++;
                // Right past the third shown hero scrolls by one. Past the end it wraps to the
                // first hero.
                if (partyCursor > 2 || partyCursor > heroRoster.size() - 1) {
                    partyCursor = 2 < heroRoster.size() - 1 ? 2 : heroRoster.size() - 1;
                    partyScroll++;
                    if (partyScroll > heroRoster.size() - 3) {
                        partyCursor = 0;
                        partyScroll = 0;
                    }
                }
                cardAnim = new Animation(new SpriteSheet(new StringBuffer("/hero/").append(padNumber(((Unit) heroRoster.get(partyScroll + partyCursor)).unitId - 1000, 2)).append(".j10")
                        .toString()));
                equipSlot = 0;
            } else if (input.isPressed(266272)) {
                resetTimer();
                equipDirty = true;
                subMode++;
                // Items in the same category as the slot number that this hero can use.
                currentList = equipmentFor(equipSlot, (Hero) heroRoster.get(partyCursor + partyScroll));
                currentList.index = 0;
                listCursor = 0;
                if (((Hero) heroRoster.get(partyCursor + partyScroll)).equipment[equipSlot] > 0) {
                    // A negative id marks the "remove equipment" entry
                    currentList.insert(0, new int[]{-100, 1});
                    if (currentList.size() > 1) {
                        currentList.index = 1;
                        listCursor = 1;
                    }
                }
                listScroll = 0;
                if (cachedImage == null) {
                    cachedImage = Gfx.loadImage("/UI/ui_4.png");
                }
                // Restarts the frame counter that drives the arrow and status blinking.
                frameCounter = 0;
            } else if (input.isPressed(8192)) {
                resetTimer();
                markFlagW(subMode);
                countA = 0;
                mode = 15;
                equipSlot = 0;
                detailIndex = 0;
                partyScroll = 0;
                partyCursor = 0;
                cardAnim = null;
                cachedImage = null;
            }
        } else if (subMode == 1) {
            if (input.isPressed(16388)) {
                resetTimer();
                equipDirty = true;
                listCursor--;
                // Up from the top row scrolls. Past the first item it wraps to the last full page
                // with the cursor on its last row, or on the last item when there are fewer than
                // three.
                if (listCursor < 0) {
                    listScroll--;
                    listCursor = 0;
                    if (listScroll < 0) {
                        listScroll = currentList.size() - menuRows;
                        if (listScroll < 0) {
                            listScroll = 0;
                        }
                        listCursor = menuRows - 1;
                        if (listCursor >= currentList.size()) {
                            listCursor = currentList.size() - 1;
                            if (listCursor < 0) {
                                listCursor = 0;
                            }
                        }
                    }
                }
            } else if (input.isPressed(131328)) {
                resetTimer();
                equipDirty = true;
                listCursor++;
                // Down past the last item wraps to the top. Past the third row it scrolls, and
                // past the end it also wraps to the top.
                if (listCursor >= currentList.size()) {
                    listCursor = 0;
                } else if (listCursor >= menuRows) {
                    listScroll++;
                    listCursor = menuRows - 1;
                    if (listCursor >= currentList.size()) {
                        listCursor = currentList.size() - 1;
                    }
                    if (listScroll + menuRows > currentList.size()) {
                        listScroll = 0;
                        listCursor = 0;
                    }
                }
            } else if (input.isPressed(266272)) {
                resetTimer();
                equipDirty = true;
                if (currentList.size() != 0) {
                    // The remove entry puts the worn item back in the inventory and clears the
                    // slot. apply with -1, -2 or -3 clears slot 0, 1 or 2.
                    if (((int[]) currentList.get(listScroll + listCursor))[0] < 0) {
                        subMode--;
                        addItem(((Hero) heroRoster.get(partyScroll + partyCursor)).equipment[equipSlot], 1);
                        dataTable.apply(-equipSlot - 1, (Hero) heroRoster.get(partyScroll + partyCursor));
                        if (listScroll + menuRows >= currentList.size() - 1) {
                            listScroll = currentList.size() - menuRows;
                            if (listScroll < 0) {
                                listScroll = 0;
                            }
                        }
                        if (currentList.index >= currentList.size()) {
                            currentList.index = currentList.size() - 1;
                            if (currentList.index < 0) {
                                currentList.index = 0;
                            }
                        }
                        listCursor = currentList.index - listScroll;
                        highlights = new int[]{0, 0, 0, 0, 0};
                    } else if (dataTable.getCost(((int[]) currentList.get(listScroll + listCursor))[0]) <= ((Hero) heroRoster.get(partyCursor + partyScroll)).lv) {
                        subMode--;
                        // The old item returns to the inventory, one of the new one leaves it, and
                        // the list is rebuilt for what the hero can now wear.
                        if (((Hero) heroRoster.get(partyScroll + partyCursor)).equipment[equipSlot] > 0) {
                            addItem(((Hero) heroRoster.get(partyScroll + partyCursor)).equipment[equipSlot], 1);
                        }
                        dataTable.apply(((int[]) currentList.get(listCursor + listScroll))[0], (Hero) heroRoster.get(partyScroll + partyCursor));
                        consumeStock(((int[]) currentList.get(listCursor + listScroll))[0], 1);
                        currentList = equipmentFor(equipSlot, (Hero) heroRoster.get(partyCursor + partyScroll));
                        // Near the end of the shortened list the scroll is pulled back so the last
                        // page stays full.
                        if (listScroll + menuRows >= currentList.size() - 1) {
                            listScroll = currentList.size() - menuRows;
                            if (listScroll < 0) {
                                listScroll = 0;
                            }
                        }
                        if (currentList.index >= currentList.size()) {
                            currentList.index = currentList.size() - 1;
                            if (currentList.index < 0) {
                                currentList.index = 0;
                            }
                        }
                        listCursor = currentList.index - listScroll;
                        highlights = new int[]{0, 0, 0, 0, 0};
                    }
                }
            } else if (input.isPressed(8192)) {
                resetTimer();
                equipDirty = true;
                highlights = null;
                // itemIndex 3 makes drawDetailPanel close the choice panel next frame, which
                // resets subMode and listCursor.
                itemIndex = 3;
                highlights = new int[]{0, 0, 0, 0, 0};
            }
        } else if (subMode == 2) {
            if (input.isPressed(266272)) {
                resetTimer();
                equipDirty = true;
                markFlagX(2);
                addItem(((Hero) heroRoster.get(partyScroll + partyCursor)).equipment[equipSlot], 1);
                dataTable.apply(((int[]) currentList.get(listCursor + listScroll))[0], (Hero) heroRoster.get(partyScroll + partyCursor));
                consumeStock(((int[]) currentList.get(listCursor + listScroll))[0], 1);
                currentList = equipmentFor(equipSlot, (Hero) heroRoster.get(partyCursor + partyScroll));
                if (listScroll + menuRows >= currentList.size() - 1) {
                    listScroll = currentList.size() - menuRows;
                    if (listScroll < 0) {
                        listScroll = 0;
                    }
                }
                if (currentList.index >= currentList.size()) {
                    currentList.index = currentList.size() - 1;
                    if (currentList.index < 0) {
                        currentList.index = 0;
                    }
                }
                listCursor = currentList.index - listScroll;
                highlights = new int[]{0, 0, 0, 0, 0};
            } else if (input.isPressed(8192)) {
                resetTimer();
                equipDirty = true;
                markFlagW(2);
                subMode--;
                highlights = new int[]{0, 0, 0, 0, 0};
            }
        }
    }

    // Draws two numbers joined by a separator glyph; align 4 grows rightwards, 8 leftwards.
    private int drawRatio(int left, int right, Graphics g, int x, int y, int align) {
        int digitBase = Game.smallDigitBase;
        int result;
        if (align == 4) {
            // Example with align 4: hp 30 of 120 draws "30", the separator glyph at
            // spriteRects[29], then "120", and returns the x after the last digit.
            int end = drawTextLine(left, g, x, y, 1, align);
            Gfx.drawSpriteRect(g, uiImage, end, y, spriteRects[digitBase + 10]);
            result = drawTextLine(right, g, end + spriteRects[digitBase + 10][widthColumn] - 1, y, 1, align);
        } else if (align == 8) {
            int end = drawTextLine(right, g, x, y, 1, align);
            Gfx.drawSpriteRect(g, uiImage, end - spriteRects[digitBase + 10][widthColumn] + 1, y, spriteRects[digitBase + 10]);
            result = drawTextLine(left, g, end - spriteRects[digitBase + 10][widthColumn] + 1, y, 1, align);
        } else {
            result = 0;
        }
        return result;
    }

    public static int drawTextLine(int value, Graphics g, int x, int y, int style, int align) {
        // Same as drawNumber with at least one digit.
        return drawNumber(value, g, x, y, style, align, 1);
    }

    // Draws value with the digit sprites, left-padded with zeros to minDigits; returns the end x.
    private static int drawNumber(int value, Graphics g, int x, int y, int style, int align, int minDigits) {
        int index = 0;
        // Negative values draw nothing and return x unchanged.
        if (value >= 0) {
            byte[] digits = Gfx.toDigits(value);
            int length = digits.length;
            // Example: 7 with minDigits 2 becomes the digits 0 and 7.
            if (length < minDigits) {
                byte[] padded = new byte[minDigits];
                for (int i = 0; i < minDigits; i++) {
                    if (i < minDigits - length) {
                        padded[i] = 0;
                    } else {
                        padded[i] = digits[i - (minDigits - length)];
                    }
                }
                digits = padded;
            }
            int digitBase;
            switch (style) {
                // Style 0 uses the large digits from row 30, style 1 the small digits from row 19.
                // Any other style indexes from row 0.
                case 0:
                    digitBase = Game.largeDigitBase;
                    break;
                case 1:
                    digitBase = smallDigitBase;
                    break;
                default:
                    digitBase = 0;
                    break;
            }
            if (align == 4) {
                for (; index < digits.length; index++) {
                    Gfx.drawSpriteRect(g, uiImage, x, y, spriteRects[digits[index] + digitBase]);
                    // Each glyph advances by its width minus one, so neighbouring digits share a
                    // pixel column.
                    x += spriteRects[digits[index] + digitBase][widthColumn] - 1;
                }
            } else if (align == 8) {
                // Align 8 lays digits out leftwards from x, last digit first, and returns the left
                // edge.
                for (int i = digits.length - 1; i >= 0; i--) {
                    x -= spriteRects[digits[i] + digitBase][widthColumn] - 1;
                    Gfx.drawSpriteRect(g, uiImage, x, y, spriteRects[digits[i] + digitBase]);
                }
            }
        }
        return x;
    }

    public static int indexOfHero(ObjectList list, int id) {
        int index;
        // Compares unitId. Returns the first match or -1.
        for (index = 0; index < list.size(); index++) {
            if (((Unit) list.get(index)).unitId == id) {
                return index;
            }
        }
        index = -1;
        return index;
    }

    public static int drawLabel(String text, Painter box, int value, int x, int y) {
        // Loads entry value of table 3 from file text into box and lays it out. The height tells
        // the caller how much room it took.
        box.loadText(text, 3, Integer.toString(value));
        box.layout(font, 1, x, y);
        return box.getTextHeight();
    }

    public static ObjectList filterItems(int category, ObjectList source) {
        ObjectList result;
        // A null source gives null.
        if (source == null) {
            result = null;
        } else {
            result = new ObjectList();
            switch (category) {
                case 0:
                    for (int i = 0; i < source.size(); i++) {
                        // Category 0 keeps ids 0 to 99, the consumables.
                        if (((int[]) source.get(i))[0] >= 0 && ((int[]) source.get(i))[0] <= 99) {
                            result.add((int[]) source.get(i));
                        }
                    }
                    break;
                case 1:
                    for (int i = 0; i < source.size(); i++) {
                        if (dataTable.getCategory(((int[]) source.get(i))[0]) == 0) {
                            result.add((int[]) source.get(i));
                        }
                    }
                    break;
                case 2:
                    for (int i = 0; i < source.size(); i++) {
                        if (dataTable.getCategory(((int[]) source.get(i))[0]) == 1 || dataTable.getCategory(((int[]) source.get(i))[0]) == 2) {
                            result.add((int[]) source.get(i));
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    private static ObjectList equipmentFor(int category, Hero target) {
        ObjectList result = new ObjectList();
        for (int i = 0; i < cardPool.size(); i++) {
            // The slot number is compared with the item category, so slot n lists category n. With
            // a null target the dataTable.canUse check is skipped.
            if (dataTable.getCategory(((int[]) cardPool.get(i))[0]) == category && (target != null && dataTable.canUse(((int[]) cardPool.get(i))[0], target) || target == null)) {
                result.add((int[]) cardPool.get(i));
            }
        }
        return result;
    }

    private static void drawBox(int x, int y, int width, int height, int color) {
        graphics.setClip(x, y, width, height);
        graphics.setColor(color);
        // Two overlapping rectangles leave each corner pixel unpainted, giving rounded corners.
        graphics.fillRect(x + 1, y, width - 2, height);
        graphics.fillRect(x, y + 1, width, height - 2);
    }

    private static void drawProgressBar(int offset, int visible, int total, int x, int y, int width, int height, int trackColor, int thumbColor) {
        // Example: offset 3, visible 10, total 20 on a 200 px track puts a 100 px thumb at y + 30.
        // When the window reaches the end, the thumb runs to the bottom.
        drawBox(x, y, width, height, trackColor);
        if (visible < total) {
            if (offset + visible >= total) {
                drawBox(x, offset * height / total + y, width, height - offset * height / total, thumbColor);
            } else {
                drawBox(x, offset * height / total + y, width, visible * height / total, thumbColor);
            }
        }
    }

    private static void drawBox(int x, int y, int width, int height, int color, boolean highlighted) {
        graphics.setClip(x, y, width, height);
        graphics.setColor(color);
        // drawFrame fills the rounded box. A highlighted box gets a smaller frame on top, inset 2
        // px.
        drawFrame(x, y, width, height, color);
        if (highlighted) {
            graphics.setColor(16777215);
            drawFrame(x + 2, y + 2, width - 4, height - 4, 16777215);
        }
    }

    private void drawIcon(int faceId, int size, int x, int y, boolean dimLocked) {
        // Faces 1001 to 1005 are cells 0 to 4. 1006 shows cell 2 and 1007 shows cell 4. Example:
        // 1003 is x 80 in the large sheet and x 40 in the small one.
        int index = faceId - 1001;
        if (index >= 5) {
            switch (faceId) {
                case 1006:
                    index = 2;
                    break;
                case 1007:
                    index = 4;
                    break;
                default:
                    break;
            }
        }
        switch (size) {
            case 1:
                Gfx.drawSprite(graphics, faceImage, x, y, index * 40, 0, 40, 40);
                break;
            case 2:
                // A locked face shows the cell at x 100 only when the caller asks for dimming.
                if (!unlocked[index] && dimLocked) {
                    Gfx.drawSprite(graphics, miniFaceImage, x, y, 100, 0, 20, 20);
                    break;
                }
                Gfx.drawSprite(graphics, miniFaceImage, x, y, index * 20, 0, 20, 20);
                break;
            default:
                break;
        }
    }

    private static void drawPanel(int x, int y, int width, int height, int[] colors) {
        int i = 0;
        // Too small a panel (less than two corners each way) draws nothing.
        if (width >= spriteRects[0][widthColumn] * 2 && height >= spriteRects[0][heightIndex] * 2) {
            fillRect(x + 3, y + 3, width - 6, height - 6, 6890006);
            graphics.setColor(16115592);
            graphics.drawRect(x + 5, y + 5, width - 10 - 1, height - 10 - 1);
            for (; i < colors.length; i++) {
                // Each colour is filled one pixel further in than the last, inside a 7 px margin.
                fillRect(x + 7 + i, y + 7 + i, width - (i + 7) * 2, height - (i + 7) * 2, colors[i]);
            }
        }
    }

	/**
	 * Equipment table (ids 100 to 200): names, costs, categories, attribute sets, and apply to
	 * equip or unequip.
	 */
	public static AttributeTable dataTable;

	/**
	 * Set when the current stage's light value is 2, on every map load and full load.
	 */
	public static boolean dirty = false;

	/**
	 * Rows of buttonRects for the attribute icons in the equipment tooltip.
	 */
	private static int iconRowA = 25;

	private static int iconRowB = 24;

	private static int iconRowC = 27;

	/**
	 * Rows of spriteRects for the hp and mana labels and for the level label (cursorRow).
	 */
	public static int barRow = 13;

	public static int iconIndexB = 14;

	public static int arrowIndex = 17;

	public static int cursorRow = 41;

	/**
	 * Width of laid-out text blocks, set in the static block from listWidth.
	 */
	public static int textBlockWidth;

	/**
	 * False while the tooltip is being laid out and true while it shows. Together with needsRedraw
	 * it asks for one map redraw.
	 */
	public boolean busy;

	/**
	 * "/UI/ui_4.png", the sheet of signed digits that the four-argument drawNumber reads.
	 */
	private Image cachedImage;

	/**
	 * Heroes that the current item or equipment applies to, listed by the tooltip and the item
	 * target dialog.
	 */
	private ObjectList candidates;

	/**
	 * All five heroes in save order. Saves write them, loads read them back.
	 */
	private ObjectList activeUnits;

	/**
	 * Height and top of the tooltip, fixed at step 0 of drawEquipSlot.
	 */
	private int slotPanelHeight;

	private int panelY;

	/**
	 * Monster ids of a scripted battle, or null for a random encounter.
	 */
	private int[] cardOrder;

	/**
	 * Auto battle flag passed by setPlayInfo to the battle controller.
	 */
	private boolean flagY;

	/**
	 * Hero ids of a scripted battle. It is null when the script names only hero 1001, and then the
	 * team fights.
	 */
	private int[] itemIds;

	/**
	 * Attribute values of the equipment in the tooltip. A non-zero entry gets an icon and a
	 * number.
	 */
	private int[] itemSizes;

	private String codeText;

	private String[][] codeRows;

	/**
	 * Answer of drawOptionBox: 1 or 2 for the chosen row, 0 while no answer is pending.
	 */
	public int countC;

	private int[][] buttonPositions;

	public BattleController battleController;

	// Step 0 lays out the info panel, step 2 draws it, step 3 resets.
	private void drawEquipSlot(int itemId, int x, int y, boolean show) {
		if (itemId == -100)
			return;
		switch (animFrame) {
		case 0: {
			panelY = y;
			busy = false;
			String text;
			if (!show || itemId < 100 || itemId > 200) {
				// 1000 is only the layout limit. The box is then shrunk to the text height plus 6.
				slotPanelHeight = 1000;
				if (itemId >= 100 && itemId <= 200) {
					text = dataTable.getName(itemId);
				} else if (itemId >= 0 && itemId <= 99) {
					// Ids 0 to 99 show their description, and any other id shows the placeholder
					// text.
					text = SkillTable.getDescOf(itemId);
				} else {
					text = "无";
				}
			} else {
				if (miniFaceImage == null)
					miniFaceImage = Gfx.loadImage("/face/face_mini.png");
				if (cachedImage == null)
					cachedImage = Gfx.loadImage("/UI/ui_4.png");
				// The faces shown are the heroes among all five who can use the item.
				candidates = new ObjectList();
				for (int i = 0; i < activeUnits.size(); i++)
					if (dataTable.canUse(itemId, (Hero) activeUnits.get(i)))
						candidates.add((Hero) activeUnits.get(i));
				if (itemId <= 200 && itemId >= 100)
					itemSizes = dataTable.getAttributes(itemId);
				else
					System.out.print("Wrong ! i can't find sth. equipment with id :" + itemId);
				// Room for a face row, two label rows and margins.
				slotPanelHeight = miniFaceImage.getHeight() + (spriteRects[cursorRow][heightIndex] << 1) + 14;
				// Equipment with a range above 1 gets one more line for its second-action label.
				if (dataTable.getRange(itemId) > 1)
					slotPanelHeight += font.getHeight();
				int slot = 0;
				for (int j = 0; j < itemSizes.length; j++)
					if (itemSizes[j] != 0)
						slot++;

				// More than two shown attributes need a second row.
				if (slot > 2) {
					slotPanelHeight += spriteRects[cursorRow][heightIndex];
				}
				// On lower list rows in the item screen and the battle, the tooltip opens above
				// the row so it stays on screen.
				if (selectedRow > 2 && (mode == 19 || mode == 11))
					panelY -= slotPanelHeight + font.getHeight() - 3;
				animFrame++;
				break;
			}
			textBox = new Painter(font.getHeight());
			textBox.setActive(false);
			textBox.setText(text);
			// Laid out 111 px wide, inside the 115 px box.
			textBox.layout(font, 1, 111, slotPanelHeight - 4);
			slotPanelHeight = textBox.getTextHeight() + 6;
			animFrame++;
			break;
		}
		case 1: {
			// Step 1 only waits a frame, so the tooltip first shows on the third call.
			busy = true;
			animFrame++;
			break;
		}
		case 2: {
			busy = true;
			if (!show || itemId < 100 || itemId > 200) {
				drawOutline(x, panelY, 115, slotPanelHeight);
				textBox.setActive(false);
				drawTextBlock(textBox, 1, x + 2, panelY + 2, 1, 0x92725A);
				return;
			}
			drawOutline(x, panelY, 115, slotPanelHeight);
			for (int i = 0; i < candidates.size(); i++) {
				// Faces are spaced one mini-face cell apart.
				drawIcon(((Hero) candidates.get(i)).unitId, 2, x + 6 + miniFaceImage.getWidth() * i / 6, panelY + 3, true);
			}
			graphics.setColor(0xFFC56B);
			graphics.setClip(x, panelY, 115, slotPanelHeight);
			graphics.drawLine(x + 2, panelY + 25, x + 115 - 3, panelY + 25);
			Gfx.drawSpriteRect(graphics, uiImage, x + 6, panelY + miniFaceImage.getHeight() + 8, spriteRects[cursorRow]);
			// The cost is drawn in large digits after the level label.
			drawTextLine(dataTable.getCost(itemId), graphics, x + 6 + spriteRects[cursorRow][widthColumn] + 7, panelY + miniFaceImage.getHeight() + 8 + (spriteRects[cursorRow][heightIndex] - cachedImage.getHeight() / 2) / 2, 0, 4);
			int slot = 0;
			for (int j = 0; j < itemSizes.length; j++)
				if (itemSizes[j] != 0) {
					switch (j) {
					case 0:
						Gfx.drawSpriteRect(graphics, uiImage, buttonPositions[slot][0] + x, panelY + buttonPositions[slot][1], spriteRects[barRow]);
						drawNumber(itemSizes[j], buttonPositions[slot + 1][0] + x, panelY + buttonPositions[slot + 1][1], 4);
						break;
					case 1:
						Gfx.drawSpriteRect(graphics, uiImage, buttonPositions[slot][0] + x, panelY + buttonPositions[slot][1], spriteRects[iconIndexB]);
						drawNumber(itemSizes[j], buttonPositions[slot + 1][0] + x, panelY + buttonPositions[slot + 1][1], 4);
						break;
					case 2:
						Gfx.drawSpriteRect(graphics, backLayer, buttonPositions[slot][0] + x, panelY + buttonPositions[slot][1], buttonRects[iconRowA]);
						drawNumber(itemSizes[j], buttonPositions[slot + 1][0] + x, panelY + buttonPositions[slot + 1][1], 4);
						break;
					case 3:
						Gfx.drawSpriteRect(graphics, backLayer, buttonPositions[slot][0] + x, panelY + buttonPositions[slot][1], buttonRects[iconRowC]);
						drawNumber(itemSizes[j], buttonPositions[slot + 1][0] + x, panelY + buttonPositions[slot + 1][1], 4);
						break;
					case 4:
						Gfx.drawSpriteRect(graphics, backLayer, buttonPositions[slot][0] + x, panelY + buttonPositions[slot][1], buttonRects[iconRowB]);
						drawNumber(itemSizes[j], buttonPositions[slot + 1][0] + x, panelY + buttonPositions[slot + 1][1], 4);
						break;
					}
					// Each attribute takes two buttonPositions entries, one for the icon and one
					// for the number. Example: the first shown attribute uses entries 0 and 1, the
					// second uses 2 and 3.
					slot += 2;
				}
			if (dataTable.getRange(itemId) > 1)
				drawTextAt(0x92725A, "二次行动", x + 6, panelY + slotPanelHeight - font.getHeight() - 2);

			break;
		}
		case 3: {
			animFrame = 0;
		}
		}
	}

	private static void drawShadowText(int x, int y, String text, int outlineColor, int fillColor) {
		// Centred on x and y. The outline ring goes from 0 to 3 px right and 0 to 2 px down, and
		// the fill is drawn twice to look bold.
		int drawX = x - font.stringWidth(text) / 2;
		int drawY = y - font.getHeight() / 2;
		graphics.setColor(outlineColor);
		Gfx.drawTextScreen(graphics, text, drawX, drawY);
		Gfx.drawTextScreen(graphics, text, drawX + 1, drawY);
		Gfx.drawTextScreen(graphics, text, drawX + 2, drawY);
		Gfx.drawTextScreen(graphics, text, drawX + 3, drawY);
		Gfx.drawTextScreen(graphics, text, drawX, drawY + 1);
		Gfx.drawTextScreen(graphics, text, drawX + 3, drawY + 1);
		Gfx.drawTextScreen(graphics, text, drawX, drawY + 2);
		Gfx.drawTextScreen(graphics, text, drawX + 1, drawY + 2);
		Gfx.drawTextScreen(graphics, text, drawX + 2, drawY + 2);
		Gfx.drawTextScreen(graphics, text, drawX + 3, drawY + 2);
		graphics.setColor(fillColor);
		Gfx.drawTextScreen(graphics, text, drawX + 1, drawY + 1);
		Gfx.drawTextScreen(graphics, text, drawX + 2, drawY + 1);
	}

	private static void drawStyledText(int x, int y, String text, int style, int colorA, int colorB) {
		switch (style) {
		// Style 1 draws a thin ring around a single fill at +1, +1. Style 2 uses the bold shadow.
		// Other styles draw nothing.
		case 1: {
			int drawX = x - font.stringWidth(text) / 2;
			int drawY = y - font.getHeight() / 2;
			graphics.setColor(colorA);
			Gfx.drawTextScreen(graphics, text, drawX, drawY);
			Gfx.drawTextScreen(graphics, text, drawX + 1, drawY);
			Gfx.drawTextScreen(graphics, text, drawX + 2, drawY);
			Gfx.drawTextScreen(graphics, text, drawX, drawY + 1);
			Gfx.drawTextScreen(graphics, text, drawX, drawY + 2);
			Gfx.drawTextScreen(graphics, text, drawX + 1, drawY + 2);
			Gfx.drawTextScreen(graphics, text, drawX + 2, drawY + 2);
			Gfx.drawTextScreen(graphics, text, drawX + 2, drawY + 1);
			graphics.setColor(colorB);
			Gfx.drawTextScreen(graphics, text, drawX + 1, drawY + 1);
			break;
		}
		case 2:
			drawShadowText(x, y, text, colorA, colorB);
			break;
		}
	}

	private static void drawTextAt(int color, String text, int x, int y) {
		graphics.setColor(color);
		// Clipped to the text box so nothing outside it changes.
		graphics.setClip(x, y, font.stringWidth(text), font.getHeight());
		graphics.drawString(text, x, y, 20);
	}

	public static void drawListBox(ObjectList list, Graphics gfx, int x, int y, int width, int height, int offset, int count, int scrollCount, int highlightColor, int color) {
		// The track is filled in the caller's colour before the border colour is set.
		gfx.fillRect(x, y, width, height);
		gfx.setColor(11224357);
		gfx.drawRect(x, y + 1, width, height - 2);
		gfx.drawRect(x + 1, y, width - 2, height);
		int itemCount;
		// itemCount is the smaller of size - 1 and the height. The thumb is only drawn when the
		// list is longer than scrollCount, which keeps itemCount at least 1 when scrollCount is 1
		// or more.
		if (list.size() - 1 > height)
			itemCount = height;
		else
			itemCount = list.size() - 1;
		if (list.size() > scrollCount) {
			// Example: 10 items on a 60 px track give itemCount 9 and 6 px segments. Offset 2 and
			// count 4 put a 12 px thumb 12 px down.
			int segment = height / itemCount;
			int sliderY = offset * segment + y;
			int sliderSize = count * segment - offset * segment;
			gfx.setColor(color);
			// When count equals itemCount, the division remainder is added to the thumb's
			// position.
			if (count == itemCount) {
				gfx.drawRect(x, y + height - (height / itemCount) + 1, width, height / itemCount - 2);
				gfx.drawRect(x + 1, y + height - (height / itemCount), width - 2, height / itemCount);
				gfx.drawRect(x, sliderY + 1 + height % itemCount, width, sliderSize - 2);
				gfx.drawRect(x + 1, sliderY + height % itemCount, width - 2, sliderSize);
			} else {
				gfx.drawRect(x, sliderY + 1, width, sliderSize - 2);
				gfx.drawRect(x + 1, sliderY, width - 2, sliderSize);
			}
		}
	}

	public static void drawTextBlock(Painter text, int firstLine, int x, int y, int align, int color) {
		// The background is filled in whatever color the caller set last, textBlockWidth wide.
		graphics.fillRect(x, y, textBlockWidth, text.getTextHeight());
		graphics.setColor(color);
		text.draw(graphics, firstLine, x, y, align);
	}

	private static void drawTextBlockFrame(Painter text, int scrollLines, int x, int y, int width, int height, int color) {
		graphics.fillRect(x, y, width, height + 1);
		graphics.setColor(color);
		// Scrolls the text up by scrollLines lines of font height plus 3 px.
		text.draw(graphics, 1, x, y - (font.getHeight() + 3) * scrollLines, x, y, width, height + 2);
	}

	public static void computeFacing(Unit unit) {
		// Faces along the longer axis between the start (curHp, curMp) and the target (maxMp,
		// rage) that startMove stored. Horizontal gives 2 for right or 1 for left, vertical gives
		// 0 for down or 3 for up, as movePlayer uses them.
		if (Math.abs(unit.rage - unit.curMp) < Math.abs(unit.maxMp - unit.curHp))
			if (unit.maxMp > unit.curHp)
				unit.imageId = 2;
			else
				unit.imageId = 1;
		else if (unit.rage > unit.curMp)
			unit.imageId = 0;
		else
			unit.imageId = 3;
		// Pose 1 is the walking pose.
		unit.playPose(1);
	}

	public static void stepTowards(Unit unit, int targetIndexX, int targetIndexY, int speed) {
		// Speed 0 finishes at once (spawnFlag 1).
		if (speed == 0)
			unit.spawnFlag = 1;
		else if (unit.effects == null) {
			// Arrival is tested by equality, so the step must land exactly on the grid point.
			if (unit.posX == MapRenderer.gridX(targetIndexX) && unit.posY == MapRenderer.gridY(targetIndexY)) {
				unit.spawnFlag = 1;
				return;
			}
			// findPath fills effects with grid steps. The last element is taken first, and it
			// becomes the next waypoint.
			MapRenderer.findPath(unit, targetIndexX, targetIndexY);
			if (unit.effects != null && unit.effects.size() != 0) {
				unit.path = (int[]) unit.effects.get(unit.effects.size() - 1);
				unit.spawnX = MapRenderer.gridX(unit.path[0]);
				unit.spawnY = MapRenderer.gridY(unit.path[1]);
				return;
			}
		} else if (unit.posX == unit.spawnX && unit.posY == unit.spawnY) {
			// At a waypoint the used step is removed and the next one from the end is taken. With
			// none left, the walk ends and the path is cleared.
			if (unit.effects != null && unit.effects.size() > 0)
				unit.effects.remove(unit.effects.size() - 1);
			if (unit.effects != null && unit.effects.size() > 0) {
				unit.path = (int[]) unit.effects.get(unit.effects.size() - 1);
				unit.spawnX = MapRenderer.gridX(unit.path[0]);
				unit.spawnY = MapRenderer.gridY(unit.path[1]);
				return;
			}
			unit.spawnFlag = 1;
			unit.effects = null;
		} else if (unit.posX == unit.spawnX && unit.posY != unit.spawnY) {
			unit.playPose(1);
			if (unit.posY < unit.spawnY) {
				unit.posY += speed;
				unit.imageId = 0;
			} else {
				unit.posY -= speed;
				unit.imageId = 3;
			}
		} else if (unit.posX != unit.spawnX && unit.posY == unit.spawnY) {
			unit.playPose(1);
			if (unit.posX < unit.spawnX) {
				unit.posX += speed;
				unit.imageId = 2;
			} else {
				unit.posX -= speed;
				unit.imageId = 1;
			}
		} else if (unit.posX != unit.spawnX && unit.posY != unit.spawnY) {
			// Off both axes the unit moves diagonally. The vertical direction decides the facing.
			unit.playPose(1);
			if (unit.posX < unit.spawnX) {
				unit.posX += speed;
				unit.imageId = 2;
			} else {
				unit.posX -= speed;
				unit.imageId = 1;
			}
			if (unit.posY < unit.spawnY) {
				unit.posY += speed;
				unit.imageId = 0;
				return;
			}
			unit.posY -= speed;
			unit.imageId = 3;
		}
	}

	public static void startMove(Unit unit, int targetX, int targetY, int duration, int zMode) {
		// curHp, curMp, maxMp and rage hold the start and target here. isTransformDone and
		// computeFacing read them back that way.
		unit.curHp = unit.posX;
		unit.curMp = unit.posY;
		unit.maxMp = targetX;
		unit.rage = targetY;
		unit.offsetY = 0;
		// offsetX becomes the number of steps: a distance of 100 with duration 5 gives 20 steps. A
		// distance below duration gives 0, and the first isTransformDone call jumps to the target.
		unit.offsetX = Gfx.approxDistance(unit.curHp, unit.curMp, unit.maxMp, unit.rage) / duration;
		// zMode 1 plays the unit's counter animation at the end. zMode 0 faces the target now and
		// returns to pose 0 at the end.
		unit.offsetZ = zMode;
		if (zMode == 0)
			computeFacing(unit);
	}

	private static void writeEquip(Hero card, DataOutputStream stream) throws IOException {
		// Seventeen ints (id, position, level, experience, hp, mana, attack, defense, duration,
		// skillFlag, three equipment ids, skill count), two flags, then three ints per skill, in
		// the order readHero expects.
		stream.writeInt(card.unitId);
		stream.writeInt(card.posX);
		stream.writeInt(card.posY);
		stream.writeInt(card.lv);
		stream.writeInt(card.exp);
		stream.writeInt(card.maxHp);
		stream.writeInt(card.hp);
		stream.writeInt(card.maxMana);
		stream.writeInt(card.mana);
		stream.writeInt(card.attackPower);
		stream.writeInt(card.defense);
		stream.writeInt(card.duration);
		stream.writeInt(card.skillFlag);
		for (int i = 0; i < 3; i++)
			stream.writeInt(card.equipment[i]);
		stream.writeInt(card.skills.size());
		stream.writeBoolean(card.active);
		stream.writeBoolean(card.ready);
		for (int i = 0; i < card.skills.size(); i++)
			for (int j = 0; j < 3; j++)
				stream.writeInt(((int[]) card.skills.get(i))[j]);
	}

	private void drawButtonIcon(Graphics gfx, int x, int y) {
		if (buttonImage == null)
			buttonImage = Gfx.loadImage("/title_button2.png");
		// The left soft key icon is the 17 x 14 cell at the left of "/title_button2.png".
		Gfx.drawSprite(gfx, buttonImage, x, y, 0, 0, 17, 14);
	}

	private static void drawCell(Graphics gfx, int x, int y, int cellIndex, boolean highlighted) {
		// The two ui sheet cells come from uiImage and spriteRects. Every other cell comes from
		// backLayer and buttonRects.
		if (cellIndex == GameConstants.uiSheetCell || cellIndex == GameConstants.uiSheetAltCell) {
			Gfx.drawSpriteRect(gfx, uiImage, x + 1, y + 1, spriteRects[cellIndex + 1]);
			// A highlighted button shows only the lower piece, shifted one pixel, so it looks
			// pressed.
			if (!highlighted)
				Gfx.drawSpriteRect(gfx, uiImage, x, y, spriteRects[cellIndex]);
		} else {
			Gfx.drawSpriteRect(gfx, backLayer, x + 1, y + 1, buttonRects[cellIndex + 1]);
			if (!highlighted)
				Gfx.drawSpriteRect(gfx, backLayer, x, y, buttonRects[cellIndex]);
		}
	}

	public static void drawImageFrame(Image img, int sx, int sy, int sw, int sh, int dx, int dy, int anchor) {
		// The anchor argument is passed as drawRegion's transform. The drawing anchor is always
		// 20, top-left.
		graphics.drawRegion(img, sx, sy, sw, sh, anchor, dx, dy, 20);
	}

	private static void writeSlots(DataOutputStream stream) throws IOException {
		// Each consumable stack is written as an id and a count. readCoinRules reads them back
		// into allCards.
		stream.writeInt(allCards.size());
		for (int i = 0; i < allCards.size(); i++) {
			stream.writeInt(((int[]) allCards.get(i))[0]);
			stream.writeInt(((int[]) allCards.get(i))[1]);
		}
	}

	public static void drawOutlinedText(String text, int x, int y, int anchor, int outlineColor, int fillColor) {
		graphics.setClip(0, 0, 240, 320);
		// The outline is drawn at all eight neighbours, then the fill in the middle.
		graphics.setColor(outlineColor);
		graphics.drawString(text, x - 1, y, anchor);
		graphics.drawString(text, x + 1, y, anchor);
		graphics.drawString(text, x, y - 1, anchor);
		graphics.drawString(text, x, y + 1, anchor);
		graphics.drawString(text, x - 1, y + 1, anchor);
		graphics.drawString(text, x - 1, y - 1, anchor);
		graphics.drawString(text, x + 1, y - 1, anchor);
		graphics.drawString(text, x + 1, y + 1, anchor);
		graphics.setColor(fillColor);
		graphics.drawString(text, x, y, anchor);
	}

	private static void drawFade(boolean fadeIn) {
		// Draws the renderer's light colour over the whole screen with its alpha.
		if (fadeIn)
			Gfx.drawFadedRect(graphics, 0, 0, 240, 320, renderer.lightColor, renderer.lightAlpha);
	}

	private void setPlayInfo(boolean show, int[] attrs, int[] meta) {
		// show turns on auto battle for the loader and the battle controller.
		flagY = show;
		// A hero list that starts with 1001 means "use the team", so itemIds becomes null.
		if (attrs[0] == 1001)
			itemIds = null;
		else
			itemIds = attrs;
		cardOrder = meta;
		// Mode 12 starts at its first stage because loaders leave loadPercent at 1.
		mode = 12;
		battleController.autoMove = show;
	}

	/**
	 * Loads the charge state from "GTSCharge", or seeds it on the first run. Record 1 is
	 * chargeBuffer and record 2 holds four day-stamp bytes and a counter byte. Records 3 and 4 are
	 * time texts, record 5 is the day number, and record 6 holds the row count. Records 7 onward
	 * hold two strings per row. Errors are ignored.
	 */
	private void checkCharge(byte[][] records, String[][] markers) {
		chargeRules = records;
		codeRows = markers;
		long currentTimeMillis = System.currentTimeMillis();
		// Days since the epoch.
		int days = (int) (currentTimeMillis / 1000L / 60L / 60L / 24L);
		byte[] tmp = new byte[5];
		try {
			RecordStore store = RecordStore.openRecordStore("GTSCharge", true);
			if (store.getNumRecords() > 0) {
				chargeBuffer = store.getRecord(1);
				// The counter byte of record 2 counts program starts.
				byte[] counters = store.getRecord(2);
				if (counters[4] <= 3000) {
					counters[4]++;
					store.setRecord(2, counters, 0, counters.length);
				}
				byte[] markerRecord = store.getRecord(3);
				codeText = new String(markerRecord);
				codeText = codeText.substring(0, markerRecord.length);
				byte[] header = store.getRecord(6);
				int n = header[0];
				int[] dims = new int[2];
				dims[0] = n;
				dims[1] = 2;
				// The rows come from the store, not from the passed table, once the store exists.
				codeRows = ((String[][]) Array.newInstance(String.class, dims));
				for (int i = 0; i < codeRows.length; i++) {
					// Row i is stored in records 7 + 2i and 8 + 2i.
					byte[] firstBytes = store.getRecord((i << 1) + 7);
					String first = new String(firstBytes);
					first = first.substring(0, firstBytes.length);
					codeRows[i][0] = first;
					byte[] secondBytes = store.getRecord((i << 1) + 7 + 1);
					String second = new String(secondBytes);
					second = second.substring(0, secondBytes.length);
					codeRows[i][1] = second;
				}
			} else {
				// First run: seed the store with the records, a day stamp, timestamps and the marker rows.
				int stamp = days - 3000;
				stamp = stamp - 1;
				// Four bytes per rule. The state byte starts at 0 and the others come from rule
				// bytes 0, 2 and 3.
				chargeBuffer = new byte[records.length << 2];
				for (int i = 0; i < records.length; i++) {
					chargeBuffer[i << 2] = records[i][0];
					chargeBuffer[(i << 2) + 1] = 0;
					chargeBuffer[(i << 2) + 2] = records[i][2];
					chargeBuffer[(i << 2) + 3] = records[i][3];
				}
				store.addRecord(chargeBuffer, 0, chargeBuffer.length);
				tmp[4] = 0;
				// Written big-endian: highest byte first.
				tmp[3] = (byte) stamp;
				tmp[2] = (byte) (stamp >> 8);
				tmp[1] = (byte) (stamp >> 16);
				tmp[0] = (byte) (stamp >>> 24);
				store.addRecord(tmp, 0, tmp.length);
				codeText = new StringBuffer().append(currentTimeMillis).toString();
				byte[] bytes = codeText.getBytes();
				store.addRecord(bytes, 0, bytes.length);
				currentTimeMillis = System.currentTimeMillis();
				String timeText = new StringBuffer().append(currentTimeMillis).toString();
				bytes = timeText.getBytes();
				store.addRecord(bytes, 0, bytes.length);
				days = (int) (currentTimeMillis / 1000L / 60L / 60L / 24L);
				tmp = new byte[4];
				tmp[3] = (byte) days;
				tmp[2] = (byte) (days >> 8);
				tmp[1] = (byte) (days >> 16);
				tmp[0] = (byte) (days >>> 24);
				store.addRecord(tmp, 0, tmp.length);
				tmp = new byte[2];
				tmp[0] = (byte) codeRows.length;
				tmp[1] = 0;
				store.addRecord(tmp, 0, tmp.length);
				for (int i = 0; i < codeRows.length; i++) {
					bytes = codeRows[i][0].getBytes();
					store.addRecord(bytes, 0, bytes.length);
					bytes = codeRows[i][1].getBytes();
					store.addRecord(bytes, 0, bytes.length);
				}
			}
			store.closeRecordStore();
		} catch (Exception err) {
		}
	}
	/**
	 * Consumable table (ids 0 to 99): prices (getAttr), uses (apply) and names through
	 * SkillTable's static lookups.
	 */
	public static SkillTable medicineTable;
	/**
	 * Skill table: names, descriptions, levels and power.
	 */
	public static ActionTable nameTable;
	/**
	 * Warning popup of the team screen and its text.
	 */
	private static boolean showWarning;
	private static String pendingMessage;

	/**
	 * Hero whose skills the skill screen shows, as an index into heroRoster. handleGridInput keeps
	 * it equal to listOffset + selectedTab.
	 */
	private int fillColor = 0;

	/**
	 * Item action: 0 uses or equips, 1 sells.
	 */
	private int choiceIndex;
	/**
	 * Asks the screen to draw the map once more under its panel.
	 */
	public boolean needsRedraw;

	// 一些中间状态参数保留变量
	private boolean actionTaken;
	/**
	 * Skill rows shown at once, 4, set in the constructor.
	 */
	private int comboCount;

	private int rowCount = 5, maxActive = 3; // 队伍可拥有最大人数

	private ObjectList dropCards; // 上阵英雄卡牌列表
	/**
	 * First list row shown in the item and shop lists.
	 */
	public int itemScroll;
	/**
	 * Cursor in the item target list.
	 */
	private int activeColumn;
	/**
	 * First skill row shown, and the step of the item target dialog (0 and 1 wait, 2 shows, 3
	 * closes).
	 */
	private int pageStart, dialogStep;
	private int rowColor, lineWidth;
	private int popupHeight;
	/**
	 * True while stage 2 of the item screen is the sell count dialog, false while it is the target
	 * list.
	 */
	private boolean countMode;


	/**
	 * Skill screen (mode 18). Up and down move over the shown hero's skills, four at a time. Left
	 * and right change the hero among three shown tabs. Each move lays out the highlighted skill's
	 * description again.
	 */
	private void handleGridInput() {

		if (buttonIndex == 0) {

			if (input.isPressed(16388)) { //↑
				resetTimer();
				selectedRow--;
				if (selectedRow < 0) {
					selectedRow = 0;
					pageStart--;
					if (pageStart < 0) {
						// Example: with 6 skills, up from the first row of the first page goes to
						// page start 2, row 3, the last skill. With 2 skills the start becomes 0
						// and the row 1.
						pageStart = ((Unit) heroRoster.get(fillColor)).skills.size() - comboCount;
						selectedRow = comboCount - 1;
						if (pageStart < 0) {
							pageStart = 0;
							selectedRow = ((Unit) heroRoster.get(fillColor)).skills.size() - 1;
						}
					}
				}
				if (((Unit) heroRoster.get(listOffset + selectedTab)).skills != null
						&& ((Unit) heroRoster.get(listOffset + selectedTab)).skills.size() > 0) {

					textBox.setText(nameTable.getDesc(((int[]) ((Unit) heroRoster.get(listOffset + selectedTab)).skills.get(pageStart
							+ selectedRow))[0]));
					textBox.layout(font, 1, panelWidth - 10, 50);
				}
			} else if (input.isPressed(131328)) { //↓
				resetTimer();
				selectedRow++;
				// Down past the fourth row pages on, and past the last skill it wraps to the top.
				if (selectedRow >= comboCount) {
					selectedRow = comboCount - 1;
					pageStart++;
					if (pageStart + comboCount > ((Unit) heroRoster.get(fillColor)).skills.size()) {
						pageStart = 0;
						selectedRow = 0;
					}
				}
				// With fewer skills than rows, a row past the end goes back to 0.
				if (selectedRow > ((Unit) heroRoster.get(fillColor)).skills.size() - 1) {
					selectedRow = 0;
				}
				if (((Unit) heroRoster.get(listOffset + selectedTab)).skills != null
						&& ((Unit) heroRoster.get(listOffset + selectedTab)).skills.size() > 0) {
					textBox.setText(nameTable.getDesc(((int[]) ((Unit) heroRoster.get(listOffset + selectedTab)).skills.get(pageStart
							+ selectedRow))[0]));
					textBox.layout(font, 1, panelWidth - 10, 50);
				}
			} else if (input.isPressed(32784)) { //←
				resetTimer();
				selectedTab--;
				if (selectedTab < 0) {
					selectedTab = 0;
					listOffset--;
					if (listOffset < 0) {
						// Left from the first tab at scroll 0 wraps to the last hero: with 5
						// heroes, tab 2 and scroll 2.
						selectedTab = 2 >= heroRoster.size() - 1 ? heroRoster.size() - 1 : 2;
						listOffset = heroRoster.size() - 3 >= 0 ? heroRoster.size() - 3 : 0;
					}
				}
				fillColor = listOffset + selectedTab;
				selectedRow = 0;
				pageStart = 0;
				if (((Unit) heroRoster.get(listOffset + selectedTab)).skills != null
						&& ((Unit) heroRoster.get(listOffset + selectedTab)).skills.size() > 0) {
					textBox.setText(nameTable.getDesc(((int[]) ((Unit) heroRoster.get(listOffset + selectedTab)).skills.get(pageStart
							+ selectedRow))[0]));
					textBox.layout(font, 1, panelWidth - 10, 50);
				}
			} else if (input.isPressed(65600)) {// →
				resetTimer();
				selectedTab++;
				if (selectedTab > 2 || selectedTab > heroRoster.size() - 1) {
					selectedTab = 2 >= heroRoster.size() - 1 ? heroRoster.size() - 1 : 2;
					listOffset++;
					if (listOffset > heroRoster.size() - 3) {
						selectedTab = 0;
						listOffset = 0;
					}
					// A roster of fewer than three never scrolls.
					if (heroRoster.size() < 3) {
						listOffset = 0;
					}
				}
				fillColor = listOffset + selectedTab;
				selectedRow = 0;
				pageStart = 0;
				if (((Unit) heroRoster.get(listOffset + selectedTab)).skills != null
						&& ((Unit) heroRoster.get(listOffset + selectedTab)).skills.size() > 0) {
					textBox.setText(nameTable.getDesc(((int[]) ((Unit) heroRoster.get(listOffset + selectedTab)).skills.get(pageStart
							+ selectedRow))[0]));
					textBox.layout(font, 1, panelWidth - 10, 50);
				}
			} else if (input.isPressed(8192)) {
				resetTimer();
				markFlagW(buttonIndex);
				mode = 15;
				selectedRow = 0;
				listOffset = 0;
				selectedTab = 0;
			}
		}
	}

	/**
	 * Item screen in three stages by buttonIndex. Stage 0 picks an item in tab selectedTab, stage
	 * 1 picks action choiceIndex 0 or 1, and stage 2 picks a target unit or, in countMode, a
	 * count.
	 */
	private void handleItemScreen() {

		// 选择物品
		if (buttonIndex == 0) {
			// Stage 0 reads the raw bits: 0x404 is '2' or code ±1.
			if ((keyBitsPressed & 0x404) != 0) { //up
				resetTimer();
				needsRedraw = true;
				if (shownItems.size() > 0) {
					shownItems.index--;
					if (shownItems.index < 0) {
						// Example: 8 items with 5 rows. Up from item 0 wraps to item 7 with scroll
						// 3 and row 4.
						shownItems.index = shownItems.size() - 1;
						itemScroll = shownItems.index - visibleRows + 1;
					}
					if (itemScroll < 0) {
						itemScroll = 0;
					}
					if (shownItems.index < itemScroll) {
						itemScroll = shownItems.index;
					}
					selectedRow = shownItems.index - itemScroll;
				}
			}
			// This test is a separate if, so up and down pressed in the same frame both apply.
			if ((keyBitsPressed & 0x4100) != 0) { //down
				resetTimer();
				needsRedraw = true;
				if (shownItems.size() > 0) {
					shownItems.index++;
					if (shownItems.index > shownItems.size() - 1) {
						shownItems.index = 0;
						itemScroll = 0;
					}
					// Example: down from item 4 at scroll 0 gives item 5, scroll 1, row 4.
					if (shownItems.index > itemScroll + visibleRows - 1) {
						itemScroll = shownItems.index - visibleRows + 1;
					}
					selectedRow = shownItems.index - itemScroll;
				}
			} else if ((keyBitsPressed & 0x810) != 0) {
				resetTimer();
				needsRedraw = true;
				selectedTab--;
				if (selectedTab < 0) {
					selectedTab = 2;
				}
				selectedRow = 0;
				shownItems.index = 0;
				itemScroll = 0;
				setViewMode(selectedTab);
				// Clears the raw bits so the tab key is not read again next frame.
				resetStage(2);
			} else if ((keyBitsPressed & 0x2040) != 0) {
				resetTimer();
				needsRedraw = true;
				selectedTab++;
				if (selectedTab > 2) {
					selectedTab = 0;
				}
				selectedRow = 0;
				shownItems.index = 0;
				itemScroll = 0;
				setViewMode(selectedTab);
				resetStage(2);
			} else if (input.isPressed(32)
					|| input.isPressed(4096)
					|| input.isPressed(262144)) {
				resetTimer();
				needsRedraw = true;
				markFlagX(buttonIndex);
				// With nothing listed, confirm only clears the keys.
				if (shownItems.size() == 0) {// 无物品
					input.reset();
					return;
				}
				choiceIndex = 0;
				buttonIndex++;
			} else if (input.isPressed(8192)) {
				resetTimer();
				needsRedraw = true;
				markFlagW(buttonIndex);
				// Back returns to the main menu and frees ui_4.png.
				mode = 15;
				selectedRow = 0;
				allCards.index = 0;
				selectedTab = 0;
				itemScroll = 0;
				cachedImage = null;
			}
		} else if (buttonIndex == 1) {
			if ((keyBitsPressed & 0x404) != 0) { //up
				resetTimer();
				choiceIndex--;
				if (choiceIndex < 0) {
					choiceIndex = 1;
				}
				resetStage(2);
			} else if ((keyBitsPressed & 0x4100) != 0) {
				choiceIndex++;
				if (choiceIndex > 1) {
					choiceIndex = 0;
				}
				resetTimer();
				resetStage(2);
			} else if (input.isPressed(8192)) {
				markFlagW(buttonIndex);
				resetTimer();
				buttonIndex--;
				choiceIndex = 0;
			} else if (input.isPressed(4096)
					|| input.isPressed(32)
					|| input.isPressed(262144)) {
				markFlagX(buttonIndex);
				if (shownItems.size() == 0) {// 无物品
					input.reset();
					return;
				}
				buttonIndex++;
				activeColumn = 0;
				if (selectedTab == 0) {
					candidates = heroRoster;
					if (choiceIndex == 0) {
						// Consumables 16 to 25 cannot be used from here, so the use choice goes
						// back to stage 1.
						if (((int[]) shownItems.get(shownItems.index))[0] >= 16
								&& ((int[]) shownItems.get(shownItems.index))[0] <= 25) {
							candidates = null;
							buttonIndex--;
						}
						// Item 26 acts on every hero at once and uses up one item, with no target
						// dialog.
						if (((int[]) shownItems.get(shownItems.index))[0] == 26) {
							boolean enoughSP = false;
							for (int i = 0; i < heroRoster.size(); i++) {
								if (((Unit) heroRoster.get(i)).lv == 30) {
									enoughSP = true;
								}
							}
							if (enoughSP && !canUse(6)) {
								codeIndex = 6;
								active = true;
								buttonIndex--;
								setMode(mode);
							} else {
								for (int i = 0; i < heroRoster.size(); i++) {
									medicineTable.apply(26, (Hero) heroRoster.get(i));
								}
								// Back to stage 1; the second decrement below also returns to
								// stage 0 once item 26 is no longer at the current index, or the
								// list is empty.
								buttonIndex--;
								consumeStock(26, 1);
								if (shownItems.size() <= shownItems.index) {
									itemScroll = shownItems.size() - visibleRows;
									if (itemScroll < 0) {
										itemScroll = 0;
									}
									shownItems.index = shownItems.index == 0 ? 0 : shownItems.index - 1;
								}
								// When no item 26 remains at the cursor, the screen returns to
								// stage 0.
								if (shownItems.size() == 0 || ((int[]) shownItems.get(shownItems.index))[0] != 26) {
									itemScroll = shownItems.size() - visibleRows;
									if (itemScroll < 0) {
										itemScroll = 0;
									}
									buttonIndex--;
								}
							}
						}
					} else if ((choiceIndex == 1)
							&& (medicineTable.getAttr(((int[]) shownItems.get(shownItems.index))[0]) < 0)) {
						candidates = null;
						buttonIndex--;
					}
				} else {
					candidates = new ObjectList();
					// For equipment, the candidates are the heroes who can wear it.
					for (int i = 0; i < heroRoster.size(); i++) {
						if (dataTable
								.canUse(((int[]) shownItems.get(shownItems.index))[0], (Hero) heroRoster.get(i))) {
							candidates.add((Unit) heroRoster.get(i));
						}
					}
					// Selling equipment with a negative price goes back to stage 1.
					if (choiceIndex != 0 && choiceIndex == 1
							&& dataTable.getSlot(((int[]) shownItems.get(shownItems.index))[0]) < 0) {
						candidates = null;
						buttonIndex--;
					}
				}
			}
		} else if (buttonIndex == 2) {
			// Stage 2 reads keys only while dialogStep is 2 (picking a target) or, in countMode,
			// while buyStep is 1; any other key is cleared and ignored.
			if (dialogStep != 2 && !countMode || countMode && buyStep != 1) {
				input.reset();
				return;
			}
			if ((keyBitsPressed & 0x404) != 0) { //up
				resetTimer();
				// In countMode pageNumber is a count kept within 1 and the smaller of 99 and the
				// entry's second value. Up adds 10 and wraps to 1 past the limit. At the limit it
				// drops to the units digit. Example with a limit of 35: 12, 22, 32, then 1; from
				// 35 it goes to 5.
				if (countMode) {
					if (pageNumber == ((int[]) shownItems.get(shownItems.index))[1]) {
						pageNumber %= 10;
					} else {
						pageNumber += 10;
						if (pageNumber > ((int[]) shownItems.get(shownItems.index))[1]) {
							pageNumber = 1;
						}
						if (pageNumber > 99) {
							pageNumber = 1;
						}
					}
					if (pageNumber == 0) {
						pageNumber = 1;
					}
				} else {
					// Up and down move the target cursor and wrap within the candidates.
					activeColumn--;
					if (activeColumn < 0) {
						activeColumn = candidates.size() - 1;
					}
				}
				resetStage(2);
			} else if ((keyBitsPressed & 0x4100) != 0) { //down
				resetTimer();
				if (countMode) {
					// Down below 10 jumps to the limit (at most 99), otherwise it subtracts 10.
					// With a limit of 35: from 5 to 35, from 25 to 15.
					if (pageNumber < 10) {
						pageNumber = ((int[]) shownItems.get(shownItems.index))[1];
						if (pageNumber > 99) {
							pageNumber = 99;
						}
					} else {
						pageNumber -= 10;
					}
					if (pageNumber == 0) {
						pageNumber = 1;
					}
				} else {
					activeColumn++;
					if (activeColumn >= candidates.size()) {
						activeColumn = 0;
					}
				}
				resetStage(2);
			} else if ((keyBitsPressed & 0x810) != 0) {
				resetTimer();
				if (countMode) {
					// Left below 1 wraps to the limit, at most 99.
					pageNumber--;
					if (pageNumber <= 0) {
						pageNumber = 99;
						if (pageNumber > ((int[]) shownItems.get(shownItems.index))[1]) {
							pageNumber = ((int[]) shownItems.get(shownItems.index))[1];
						}
					}
				}
				resetStage(2);
			} else if ((keyBitsPressed & 0x2040) != 0) {
				resetTimer();
				if (countMode) {
					// Right past 99 or past the limit wraps to 1.
					pageNumber++;
					if (pageNumber > 99) {
						pageNumber = 1;
					}
					if (pageNumber > ((int[]) shownItems.get(shownItems.index))[1]) {
						pageNumber = 1;
					}
				}
				resetStage(2);
			} else if (input.isPressed(8192)) {
				markFlagW(buttonIndex);
				resetTimer();
				activeColumn = 0;
				if (!countMode) {
					// Back and confirm both close the dialog through its step 3, which steps
					// buttonIndex back. actionTaken sends it to stage 0.
					dialogStep = 3;
				} else {
					buyStep = 2;
				}
			} else if (input.isPressed(4096)
					|| input.isPressed(32)
					|| input.isPressed(262144)) {
				resetTimer();
				if (!countMode) {
					dialogStep = 3;
				} else {
					buyStep = 2;
				}
				actionTaken = true;
				markFlagX(buttonIndex);
				if (choiceIndex == 1) {
					if ((selectedTab != 0 && dataTable.getSlot(((int[]) shownItems.get(shownItems.index))[0]) > 0)
							|| (selectedTab == 0 && medicineTable.getAttr(((int[]) shownItems.get(shownItems.index))[0]) > 0)) {
						//出售物品
						if (selectedTab == 0) {
							final int saleN = pageNumber;
							// The sale pays price * count / 10 into the money entry: a price of 50
							// for 3 items pays 15.
							addItem(-1, medicineTable.getAttr(((int[]) shownItems.get(shownItems.index))[0]) * saleN
									/ 10);
							consumeStock(((int[]) shownItems.get(shownItems.index))[0], pageNumber);
						} else {
							final int saleN = pageNumber;
							addItem(-1, dataTable.getSlot(((int[]) shownItems.get(shownItems.index))[0]) * saleN
									/ 10);
							consumeStock(((int[]) shownItems.get(shownItems.index))[0], pageNumber);
						}
						// After a sale the list is rebuilt and the screen returns to stage 0.
						setViewMode(selectedTab);
						buyStep = 0;
						buttonIndex = 0;
						clampScroll();
						if (itemScroll + visibleRows > shownItems.size()) {
							itemScroll = shownItems.size() - visibleRows;
							if (itemScroll < 0) {
								itemScroll = 0;
								return;
							}
						}
						return;
					}
				} else {
					// No candidates closes the dialog with nothing done.
					if (candidates.size() <= 0) {
						activeColumn = 0;
						dialogStep = 3;
						return;
					}
					if (selectedTab == 0) {
						boolean allAttrLow;
						if (((int[]) shownItems.get(shownItems.index))[0] == 27) {
							allAttrLow = true;
							for (int i = 0; i < ((Unit) candidates.get(activeColumn)).skills
									.size(); i++) {
								if ((((int[]) ((Unit) candidates.get(activeColumn)).skills
										.get(i))[1] < 10)
										&& (((int[]) ((Unit) candidates.get(activeColumn)).skills
												.get(i))[0] != 29)) {
									allAttrLow = false;
								}
							}
						} else {
							allAttrLow = true;
						}
						// Item 27 applies only when the target has some skill (other than 29)
						// below level 10. Otherwise the dialog stays open.
						if ((((int[]) shownItems.get(shownItems.index))[0] != 27 || allAttrLow)
								&& ((int[]) shownItems.get(shownItems.index))[0] == 27) {
							dialogStep = 2;
							return;
						}
						medicineTable.apply(((int[]) shownItems.get(shownItems.index))[0],
								(Hero) candidates.get(activeColumn));
						consumeStock(((int[]) shownItems.get(shownItems.index))[0], 1);
						// The list is rebuilt because the used item's stack may have gone.
						setViewMode(selectedTab);
						if (itemScroll + visibleRows > shownItems.size()) {
							itemScroll = shownItems.size() - visibleRows;
							if (itemScroll < 0) {
								shownItems.index = 0;
								itemScroll = 0;
							}
						}
					} else if (dataTable.getCost(((int[]) shownItems.get(shownItems.index))[0]) <= ((Unit) candidates
							.get(activeColumn)).lv) {
						int ret = ((Hero) candidates.get(activeColumn))
								.getEquipment(dataTable.getCategory(((int[]) shownItems.get(shownItems.index))[0]));
						dataTable.apply(((int[]) shownItems.get(shownItems.index))[0],
								(Hero) candidates.get(activeColumn));
						consumeStock(((int[]) shownItems.get(shownItems.index))[0], 1);
						if (ret >= 100 && ret <= 200) {
							addItem(ret, 1);
						}
						setViewMode(selectedTab);
					} else {
						// A target whose level is too low keeps the dialog open.
						dialogStep = 2;
					}
				}
				clampScroll();
			}
		}
		// Every call clears KeyState, so one press acts only once.
		input.reset();
	}

	/**
	 * Keeps selectedRow plus itemScroll inside a list that just shrank, then rebuilds the index
	 * from them. Example: 6 items, scroll 2, row 3 (index 5); after one removal this gives scroll
	 * 1, row 3, index 4.
	 */
	private void clampScroll() {
		//滚动卷轴
		if ((selectedRow + itemScroll) >= shownItems.size()
				|| shownItems.index >= shownItems.size()) {
			// Both checks cover a list that lost its last entry: the scroll moves back one row and
			// the cursor moves up until it is inside the list again.
			itemScroll--;
			if (itemScroll < 0) {
				itemScroll = 0;
			}
			while (selectedRow + itemScroll >= shownItems.size()
					&& shownItems.size() > 0) {
				selectedRow--;
			}
			if (shownItems.size() == 0) {
				itemScroll = 0;
				selectedRow = 0;
			}
		}
		shownItems.index = itemScroll + selectedRow;
	}

	/**
	 * Team screen (mode 20). Five rows show each hero's face, role, level and ready mark, and rows
	 * past the roster stay empty. Soft key buttons, a header tab and the warning popup are drawn
	 * over them.
	 */
	private void paintList() {
		if (needsRedraw) {
			renderer.render(graphics);
			needsRedraw = false;
		}
		int hroRows = rowCount;
		int panelLeftPadded = (240 - panelWidth) / 2;
		int panelTop = (320 - panelHeight) / 2;
		drawPanel(panelLeftPadded, panelTop, panelWidth, panelHeight);

		int gridLeft = panelLeftPadded + 10;
		int gridTop = panelTop + 10;
		int gridWidth = panelWidth - 10 * 2;
		// The 12 px button row is kept below the grid: 208 - 20 - 12 = 176 px.
		int gridHeight = panelHeight - 10 * 2
				- spriteRects[bottomRow][heightIndex];
		for (int r = 0; r < hroRows; r++) { //每个英雄详细信息
			// Row pitch (176 - 6 - 8) / 5 + 2 = 34 px, with 32 px face boxes.
			int yPadding = ((gridHeight - 6 - ((hroRows - 1) << 1)) / hroRows + 2) * r;
			int cellTop = gridTop + 3 + yPadding;
			int itemBoxW = (gridHeight - 6 - ((hroRows - 1) << 1)) / 5;
			drawFrame(gridLeft + 4 + 1, cellTop + 1, gridWidth - 8, itemBoxW, 6890006);

			if (r == selectedRow) {//高亮
				drawFrame(gridLeft + 4, cellTop, gridWidth - 8, itemBoxW, 16774566);
				// Rows other than the selected one read the role label from a cell 46 px further
				// right.
				rowColor = 16762219;
				lineWidth = 0;
			} else {
				drawFrame(gridLeft + 4, cellTop, gridWidth - 8, itemBoxW, 16764270);
				rowColor = 13927538;
				lineWidth = spriteRects[baseRow][widthColumn] + 1;
			}
			if (r < heroRoster.size()) {
				fillRect(gridLeft + 8 + 2, cellTop + 1 + 2,
						itemBoxW - 2 - 4, itemBoxW - 2 - 4, 6011604);
				//显示英雄头像
				if (((Unit) heroRoster.get(r)).unitId <= 1005) {
					// Face crops are 25 x 30 from the 40 px cells. 1006 and 1007 reuse the faces
					// at 90 and 170, the cells of 1003 and 1005.
					Gfx.drawSprite(graphics, faceImage, gridLeft + 8 + 2, cellTop + 1, (((Unit) heroRoster.get(r)).unitId - 1001) * 40 + 10, 10, 25, 30);
				} else if (((Unit) heroRoster.get(r)).unitId == 1006) {
					Gfx.drawSprite(graphics, faceImage, gridLeft + 8 + 2, cellTop + 1, 90, 10, 25, 30);
				} else if (((Unit) heroRoster.get(r)).unitId == 1007) {
					Gfx.drawSprite(graphics, faceImage, gridLeft + 8 + 2, cellTop + 1, 170, 10, 25, 30);
				}
				Gfx.drawSprite(graphics, uiImage, gridLeft + 8 + (itemBoxW - 2) + 3, cellTop + 1, spriteRects[baseRow + ((Hero) heroRoster.get(r)).getRole()][0] + lineWidth, spriteRects[baseRow + ((Hero) heroRoster.get(r)).getRole()][IDX_Y],
						spriteRects[baseRow + ((Hero) heroRoster.get(r)).getRole()][widthColumn], spriteRects[baseRow + ((Hero) heroRoster.get(r)).getRole()][heightIndex]);

				Gfx.drawSpriteRect(graphics, uiImage, gridLeft + 8
						+ (itemBoxW - 2) + 6 + spriteRects[baseRow][widthColumn], cellTop + 1, spriteRects[cursorRow]);

				drawFrame(gridLeft + 8 + (itemBoxW - 2) + 9
						+ spriteRects[baseRow + r][widthColumn]
						+ spriteRects[cursorRow][widthColumn], cellTop + 1,
						spriteRects[bodyBase][widthColumn] * 3,
						spriteRects[cursorRow][heightIndex], rowColor);
				drawTextLine(
						((Unit) heroRoster.get(r)).lv,
						graphics,
						gridLeft
								+ 8
								+ (itemBoxW - 2)
								+ 9
								+ spriteRects[baseRow + r][widthColumn]
								+ spriteRects[cursorRow][widthColumn]
								+ (spriteRects[bodyBase][widthColumn] * 5 / 2), cellTop + 2, 0,
						8);
				// Heroes marked ready show the mark in the row's lower right.
				if (((Hero) heroRoster.get(r)).ready) {
					Gfx.drawSpriteRect(graphics, backLayer,
							gridLeft + gridWidth - 8
									- buttonRects[readyMarkIndex][widthColumn], cellTop + itemBoxW
									- buttonRects[readyMarkIndex][heightIndex] - 1, buttonRects[readyMarkIndex]);
				}
			}
			drawCornerFrame(gridLeft + 8, cellTop + 1,
					itemBoxW - 2, itemBoxW - 2);
		}
		//----------------------------------------------------------
		drawCell(graphics, gridLeft + 4,
				gridTop + gridHeight + 2, GameConstants.LEFT_LABEL, buttonPressed[0]);
		drawCell(graphics, gridLeft + gridWidth - 4
				- buttonRects[backButtonIndex][widthColumn], gridTop + gridHeight
				+ 2, GameConstants.RIGHT_LABEL, buttonEnabled[0]);

		// Header tab type 3, highlighted.
		drawPanel(3,
				(240 - (buttonRects[buttonRow][widthColumn] << 1) - buttonRects[0][widthColumn]) / 2,
				panelTop - 17, true);

		//弹出警告通知框
		if (showWarning) {
			// Steps 0 and 1 only advance. The popup shows from the third frame, and
			// handleConfirmKeys closes it only at step 2.
			switch (faceIndex) {
				case 0:
					faceIndex++;
					popupHeight = spriteRects[0][widthColumn] * 3;
					break;

				case 1:
					faceIndex++;
					break;

				case 2:
					drawPanel(
							(240 - font.stringWidth(pendingMessage) - spriteRects[0][widthColumn]
									* 2) / 2,
							(320 - popupHeight) / 2,
							font.stringWidth(pendingMessage) + spriteRects[0][widthColumn]
									* 2, popupHeight);
					graphics.setClip(0, 0, 240,
							320);
					graphics.setColor(16777215);
					Gfx.drawTextScreen(graphics, pendingMessage, (240 - (font
									.stringWidth(pendingMessage))) / 2,
							(320 - font.getHeight()) / 2);
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Team screen keys. Up and down move over the roster with wrap-around. Confirm toggles ready
	 * for the selected hero, refusing the leader in row 0 and any fourth member. Back returns to
	 * the main menu. While the warning shows, either soft key only closes it.
	 */
	private void handleConfirmKeys() {
		if (input.isPressed(4) || input.isPressed(16384)) {
			selectedRow--;
			if (selectedRow < 0) {
				selectedRow = heroRoster.size() - 1;
			}
		} else if (input.isPressed(256) || input.isPressed(131072)) {
			selectedRow++;
			if (selectedRow > heroRoster.size() - 1) {
				selectedRow = 0;
			}
		} else if (input.isPressed(8192)) {
			if (showWarning && faceIndex == 2) {
				showWarning = false;
				faceIndex = 0;
				return;
			}
			markFlagW(buttonIndex);
			mode = 15;
			selectedRow = 0;
		} else if (input.isPressed(266272)) {
			needsRedraw = true;
			markFlagX(buttonIndex);
			if (showWarning && faceIndex == 2) {
				showWarning = false;
				faceIndex = 0;
				return;
			}
			if (selectedRow == 0) {
				showWarning = true;
				pendingMessage = "我可是主角！";
			} else {
				// Marking a hero ready needs room: dropCards below maxActive, which is 3.
				if (!((Hero) heroRoster.get(selectedRow)).ready) {
					if (dropCards.size() >= maxActive) {
						showWarning = true;
						pendingMessage = "队伍已达到最大人数";
					} else {
						((Hero) heroRoster.get(selectedRow)).ready = true;
						refreshReadyHeroes();
					}
				} else {
					((Hero) heroRoster.get(selectedRow)).ready = false;
					refreshReadyHeroes();
				}
			}
		}
		input.reset();
	}
	/**
	 * Row in spriteRects of the first role label. getRole adds to it.
	 */
	public static int baseRow = 8;
	/**
	 * Row in buttonRects of the ready mark.
	 */
	private static int readyMarkIndex = 26;
	/**
	 * Column index of y in the rect tables.
	 */
	private static int IDX_Y = 1;
	/**
	 * Row in spriteRects whose width spaces the big digits.
	 */
	private static int bodyBase = 30;

	/**
	 * 当前的地图路径
	 */
	public static String currentMapPath;

	/**
	 * Middle picture of header tab type 4.
	 */
	public static Image shopNameImage;

	/**
	 * 读档时记录的游戏开始时刻
	 */
	private static long startTime;
	/**
	 * Rows in buttonRects of the left and right paging arrows.
	 */
	private static int arrowLeftIndex = 29, arrowRightIndex = 30;

	/**
	 * 存档位数量
	 */
	/**
	 * 各存档位已记录的游戏时长
	 */

	public String currentMap = defaultSceneFile;

	/**
	 * Rows of "/script/mons.att": column 0 is a map number and the rest are monster ids for that
	 * map.
	 */
	private static short[][] mapLayoutC;

	public static int[][][] colorData;

	/**
	 * While set, isTransformDone jumps every move to its end, and an "S" is drawn at the top
	 * right.
	 */
	public static boolean skipScenes;
	/**
	 * 用于管理商店
	 */
	private int buttonIndex, lastIndex;
	/**
	 * 出征的英雄
	 */

	public ObjectList heroRoster, shownItems;

	/**
	 * actionCode picks what updateSlideAction does once a slide ends.
	 */
	public int actionCode, cellCount;
	/**
	 * 商店
	 */
	private int buyStep, pageNumber, chapterId;
	/**
	 * Set by drawItemSlot: false when the money is short of one item's cost.
	 */
	private boolean canBuy;

	/**
	 * Cell layout of the slide from fadeTo.
	 */
	private int cellStepX, cellStepY, cellW, cellH;

	private int layoutType;

	private int gridX, gridY;

	public int n;
	/**
	 * held keeps the music stopped while a loader runs.
	 */
	public boolean lastFlag, held;

	/**
	 * 重建 dropCards 列表
	 */
	private void refreshReadyHeroes()
	{
		// A hero joins only when both ready and active, and in roster order.
		dropCards = new ObjectList();

		for (int heroIndex = 0; heroIndex < heroRoster.size(); ++heroIndex)
			if (((Hero) heroRoster.get(heroIndex)).ready
					&& ((Hero) heroRoster.get(heroIndex)).active)
				dropCards.add((Unit) heroRoster.get(heroIndex));
	}

	private void refreshActiveHeroes()
	{
		// Built from activeUnits in their saved order, keeping only active heroes.
		heroRoster = new ObjectList();

		for (int heroIndex = 0; heroIndex < activeUnits.size(); ++heroIndex)
			if (((Hero) activeUnits.get(heroIndex)).active)
				heroRoster.add((Unit) activeUnits.get(heroIndex));

	}

	/**
	 * Mode 1: the new or loaded game loader. drawTitle runs first each frame and shows the value
	 * from before this frame's stage. The frames show 1, 59, 60, 99 and 100, with the stages at 1,
	 * 60 and 100.
	 */
	private void runStage() throws IOException
	{
		drawTitle();

		switch (loadPercent)
		{
		case 1:
			// Music stays off while loading. held is cleared at stage 100.
			held = true;
			updateMusic();
			enemies = new ObjectList();
			levelTable = Gfx.readTable("/script/map_des.att");
			// The dialog panel draws its scene with the same renderer.
			renderer = new MapRenderer(this);
			dialogPanel.scene = renderer;
			currentMapPath = "/map/0101.j11";
			renderer.loadMap(currentMapPath);
			arrowSprite = new Animation(new SpriteSheet("/UI/arrow.j10"));
			shadowImage = Gfx.loadImage("/UI/shadow_map.png");
			uiImage = Gfx.loadImage("/UI/ui_2.png");
			bufferImage = Gfx.loadImage("/UI/s_menu.png");
			loadPercent = 58;
			break;
		case 60:
			// These tables stay loaded for the whole game.
			medicineTable = new SkillTable("medicien");
			dataTable = new AttributeTable("equipment");
			nameTable = new ActionTable("skill");
			heroData = Gfx.readShortTable("/script/hero.att");
			colorData = Gfx.readPaletteTable("/script/color.att");
			heroDescriptions = Gfx.readTable("/script/hero_des.att");
			faceTable = Gfx.readTable("/script/head_des.att");
			mapLayoutC = Gfx.readShortTable("/script/mons.att");
			// These lists are rebuilt before loadRecord, because readHero appends into activeUnits,
			// heroRoster and dropCards.
			dropCards = new ObjectList();
			heroRoster = new ObjectList();
			activeUnits = new ObjectList();
			allCards = new ObjectList();
			cardPool = new ObjectList();
			shownItems = new ObjectList();

			if (loadScreenOpen)
			{
				// 读取所选存档
				try
				{
					// firstLoad is already false here. updateScreen and the menu's load item set
					// it.
					loadRecord(selectedRow);
					// The first of the five saved heroes is the player.
					player = (Hero) activeUnits.get(0);
					dialogIndex = player.lv;
					cardAnim = player.animator;
					activeList = new ObjectList();
					prepareTeam();
					dialog.loadScripts(selectedRow + 1);
					loadScreenOpen = false;
					// Play time goes on from the saved value.
					startTime = System.currentTimeMillis() - saveTimes[selectedRow];
				}
				catch (IOException e)
				{
					e.printStackTrace();
					// A slot that cannot be read loads nothing: back to the title, whose slot
					// screen opens again (loadScreenOpen is still set).
					initTitleMenu();
					// A failed load shows the title again with the slot screen still open.
					mode = 2;
					loadPercent = 0;
					break;
				}
			}
			else
			{
				// 新游戏：创建 1001~1005 号英雄，只有 1001 出征
				for (int heroId = 1001; heroId <= 1005; heroId++)
				{
					Hero unit = new Hero(heroId, 0, 0, 3);
					unit.initialize();
					if (heroId == 1001)
					{
						unit.setState(2);
						unit.ready = true;
						unit.active = true;
					}
					if (unit.ready)
						dropCards.add(unit);
					if (unit.active)
						heroRoster.add(unit);
					activeUnits.add(unit);
				}
				player = (Hero) activeUnits.get(0);
				cardAnim = player.animator;
				dialogIndex = player.lv;
				activeList = new ObjectList();
				// The money entry starts at 0. getMoney and the shop read it from cardPool by id
				// -1.
				cardPool.add(new int[]
				{ -1, 0 });
				// Reads the slot headers so the save screen knows the used slots.
				for (int slot = 0; slot < saveCount; slot++)
				{
					try
					{
						loadRecord(slot);
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
				prepareTeam();
				// The task states of a game played before in this run are not the new game's
				// (loading one replaces them through loadScripts).
				dialog = new ScriptRunner();
				dialog.setHost(gameData);
				currentMap = defaultSceneFile;
			}
			loadPercent = 98;
			break;
		case 100:
			loadPercent = 0;
			mode = 10;

			dialog.loadScript(currentMap);

			menuActive = true;

			menuOpen = false;

			// Light mode of the first stage: 0 plain, 1 palette, 2 light layer, 3 night.
			switch (getSelectedValue())
			{
			case 0:
				renderer.clearLayers();
				MapRenderer.resetView();
				renderer.refreshLayout();

				break;
			case 1:
				MapRenderer.applyPalette();

				renderer.clearLayers();
				renderer.refreshLayout();

				break;
			case 2:
				renderer.applyLightMode();
				MapRenderer.resetView();
				renderer.clearLayers();

				break;
			case 3:
				renderer.applyNightMode();
				MapRenderer.resetView();
				renderer.refreshLayout();
				break;
			default:
				break;
			}

			// The opening map's script runs six steps before the first map frame.
			if (currentMap.equals("/spa/0101.spa"))
			{
				dialog.update();
				dialog.update();
				dialog.update();
				dialog.update();
				dialog.update();
				dialog.update();
			}

			held = false;

			updateMusic();

			// A loaded game puts the player back where the save was made.
			if (lastSelected != -1 && lastIndex != -1)
			{
				player.posX = lastSelected;
				player.posY = lastIndex;
				actionPending = lastFlag;
			}
			break;
		default:
			break;
		}

		loadPercent++;

	}

	/**
	 * 键为 -1 的数据对保存金钱数
	 */
	private static int getMoney()
	{
		// Money is the count of the -1 entry in cardPool. Without that entry the result is -1.
		int rst = -1;
		for (int i = 0; i < cardPool.size(); i++)
		{
			if (((int[]) cardPool.get(i))[0] == -1)
			{
				rst = ((int[]) cardPool.get(i))[1];
				break;
			}
		}
		return rst;
	}

	private void updateSlide()
	{

		// Draws one step of every cell each frame. Keys are swallowed until it ends.
		if (animating)
		{
			pageIndex += 4;
			switch (layoutType)
			{
			case 0:
				// Layout 0 widens vertical stripes, layout 1 lengthens horizontal stripes, and
				// layout 2 grows squares. With direction 0 the covered part grows from the cell's
				// left or top. Otherwise what remains shrinks towards the far edge.
				for (int row = 0; row <= cellStepY; row++)
					for (int col = 0; col <= cellStepX; col++)
						if (gridY == 0)
							fillRect(cellW * row, cellH * col, pageIndex, cellH
									, gridX);
						else
							fillRect(cellW * row + pageIndex, cellH * col
									, cellCount - pageIndex, cellH, gridX);

				break;
			case 1:
				for (int row = 0; row <= cellStepY; row++)
					for (int col = 0; col <= cellStepX; col++)
						if (gridY == 0)
							fillRect(cellW * row, cellH * col, cellW, pageIndex
									, gridX);
						else
							fillRect(cellW * row, cellH * col + pageIndex ,cellW
									, cellCount -pageIndex, gridX);
				break;
			case 2:
				for (int row = 0; row <= cellStepY; row++)
					for (int col = 0; col <= cellStepX; col++)
						if (gridY == 0)
							fillRect(cellW * row, cellH * col, pageIndex
									, pageIndex, gridX);
						else
							fillRect(cellW * row + pageIndex, cellH * col
									+ pageIndex ,cellCount -pageIndex
									, cellCount -pageIndex, gridX);
				break;
			}

			// The slide ends once the step reaches the cell size.
			if (pageIndex >= cellCount) animating = false;

			input.reset();
		}

	}
	private void updateSlideAction()
	{

		if (animating)
		{
			updateSlide();

			// Runs the action for actionCode on the frame the slide ends: 0 map change (mode 33),
			// 1 resume the script, 2 random battle, 3 scripted battle, 4 scripted auto battle, 6
			// back to the title (mode 34).
			if (!animating)
				switch (actionCode)
				{
				case 0:
					mode = 33;
					break;
				case 1:
					menuActive = true;
					dialogPanel.textDone = true;
					dialogPanel.hasFace = true;
					// If the automatic pay window is waiting, the script stays paused and the
					// window opens over the current mode.
					if (effectsOn)
					{
						menuActive = false;
						setMode(mode);
					}

					break;
				case 2:
					setPlayInfo(false, new int[]
					{ 1001 }, null);
					break;
				case 3:
					setPlayInfo(false, dialogPanel.battleHeroIds, dialogPanel.battleMonsterIds);
					break;
				case 4:
					setPlayInfo(true, dialogPanel.battleHeroIds, dialogPanel.battleMonsterIds);
					break;
				case 6:
					mode = 34;

					break;
				default:
					break;
				}
			input.reset();
		}

	}

	public static int getTextWidth(String szTxt, int type) {
		// Lays out entry type of table 3 at the text block width and returns the widest line.
		textBox.loadText(szTxt, 3, Integer.toString(type));
		textBox.layout(font, 0, textBlockWidth, 320);
		return textBox.getWidth();
	}

	/**
	 * 绘图辅助函数：填充圆角文本框背景
	 */
	private static void drawFrame(int x, int y, int dx, int dy, int cr)
	{
		graphics.setClip(x, y, dx, dy);
		graphics.setColor(cr);

		// Three overlapping rects cut a 2 px diagonal from each corner.
		graphics.fillRect(x, y + 2, dx, dy - 4);
		graphics.fillRect(x + 1, y + 1, dx - 2, dy - 2);
		graphics.fillRect(x + 2, y, dx - 4, dy);

	}

	/**
	 * Count dialog for one item. Step 0 resets the count to 1, step 1 draws it, and step 2 closes
	 * it and steps buttonIndex back. The shop passes false, which checks money against one item
	 * and shows the full price. The item screen's sell count passes true, which skips the money
	 * check and shows one tenth, as the sale pays.
	 */
	private void drawItemSlot(int x, int y, int dx, int dy, int type
			, boolean buying)
	{
		switch (buyStep)
		{
		case 0:
			buyStep++;

			pageNumber = 1;
			break;
		case 1:
			drawPanel(x, y, dx, dy);

			// Short of money the dialog offers to exchange instead, and handleShopInput then opens
			// pay window 4.
			if (getMoney() < measureText(chapterId, 1) && !buying)
			{
				canBuy = false;
				drawTextAt(0xffffff, "金钱不足！",x + 3 + (dx - font.stringWidth("金钱不足！")) / 2,
						y + spriteRects[0][heightIndex]);

				drawTextAt(0xff0000, "是否兑换金钱？",
						x
								+ 3
								+ (dx - font.stringWidth("是否兑换金钱？")) / 2 ,y + spriteRects[0][heightIndex]
												+ font.getHeight() + 5);

			}
			else
			{
				canBuy = true;

				graphics.setColor(0xffffff);

				// 商品标题文字
				if (type >= 100 && type <= 200)

					switch (dataTable.getValueOf(type))
					{
					case 0:
						Gfx.drawTextScreen(graphics, dataTable.getName(type),
								(dx - font.stringWidth(dataTable.getName(type))) / 2
										+ x, y + spriteRects[0][heightIndex]);
						break;
					case 1:
						drawTextAt(0x26B270, dataTable.getName(type),
								(dx - font.stringWidth(dataTable.getName(type))) / 2
										+ x,
								y + spriteRects[0][heightIndex]);
						break;
					case 2:
						drawTextAt(0x9D00AD, dataTable.getName(type),
								(dx - font.stringWidth(dataTable.getName(type))) / 2
										+ x,
								y + spriteRects[0][heightIndex]);
						break;

					}
				else
				{
					Gfx.drawTextScreen(graphics, SkillTable.getNameOf(type),
							(dx
									- font.stringWidth(SkillTable.getNameOf(type)))
									/ 2 + x,
							y + spriteRects[0][heightIndex]);
				}

				// +/-按钮箭头图标
				Gfx.drawSpriteRect(
						graphics,
						backLayer,
						x + spriteRects[0][widthColumn]
								+ 10
								+ (frameCounter % 4 >= 2 ? 0 : 1),
						y - 2
								+ (dy - spriteRects[0][heightIndex] * 2) / 4
								+ spriteRects[0][heightIndex] + 6,
						buttonRects[arrowLeftIndex]);

				Gfx.drawSpriteRect(
						graphics,
						backLayer,
						x
								+ dx
								- spriteRects[0][widthColumn]
								- buttonRects[arrowRightIndex][widthColumn]
								- 10 + (frameCounter % 4 >= 2 ? 1 : 0),
						y - 2
								+ (dy - spriteRects[0][heightIndex] * 2) / 4
								+ spriteRects[0][heightIndex] + 6,
						buttonRects[arrowRightIndex]);

				// 绘制数字
				drawNumber(pageNumber, Game.graphics,
						x + dx / 2 - spriteRects[bodyBase][widthColumn], y
								+ ((dy - spriteRects[0][heightIndex] * 2) << 1)
								/ 4, 0, 4, 2);

			}

			// 定价
			if (buying)
				drawTextAt(0xffffff,
						"价格" + (measureText(chapterId, pageNumber) / 10),
						(dx
								- font.stringWidth("价格"
										+ (measureText(chapterId, pageNumber) / 10)))
								/ 2 + x,
						y + ((dy - spriteRects[0][heightIndex] * 2) * 3) / 4);
			else
				drawTextAt(0xffffff,
						"售价" + measureText(chapterId, pageNumber),
						(dx
								- font.stringWidth("售价"
										+ measureText(chapterId, pageNumber)))
								/ 2 + x,
						y + ((dy - spriteRects[0][heightIndex] * 2) * 3) / 4);

			// 左下按钮
			drawCell(Game.graphics,
					x + spriteRects[0][widthColumn],
					y + dy - buttonRects[bottomIndex][heightIndex]
							- spriteRects[0][heightIndex], GameConstants.LEFT_LABEL,
					buttonPressed[buttonIndex]);

			// 右下按钮
			drawCell(Game.graphics,
					x + dx - buttonRects[bottomIndex][widthColumn]
							- spriteRects[0][widthColumn],
					y + dy - buttonRects[bottomIndex][heightIndex]
							- spriteRects[0][heightIndex], GameConstants.RIGHT_LABEL,
					buttonEnabled[buttonIndex]);

			break;
		case 2:
			// Closing steps back one stage.
			buyStep = 0;
			buttonIndex--;

			break;
		}
	}

	/**
	 * Header tab: left cap, icon, right cap. isRight picks the caps at rows buttonRow + 2 and + 3
	 * and the icon at type + 4, and the menus pass their highlight state there. Type 4 uses
	 * shopNameImage as its middle.
	 */
	public static void drawPanel(int type,int dx, int dy, boolean isRight)
	{
		// Type 4 uses shopNameImage as the middle piece instead of a buttonRects icon.
		if (type == 4)
		{
			Gfx.drawSprite(graphics, backLayer, dx, dy, buttonRects[buttonRow + 2][0], buttonRects[buttonRow + 2][IDX_Y], buttonRects[buttonRow + 2][widthColumn], buttonRects[buttonRow + 2][heightIndex]);
			Gfx.drawImage(graphics, shopNameImage, buttonRects[buttonRow + 2][widthColumn] + dx, (buttonRects[buttonRow + 2][heightIndex] - shopNameImage.getHeight()) / 2 + dy);
			Gfx.drawSprite(graphics, backLayer, buttonRects[buttonRow + 2][widthColumn] + dx + shopNameImage.getWidth(), dy, buttonRects[buttonRow + 1 + 2][0], buttonRects[buttonRow + 1 + 2][IDX_Y], buttonRects[buttonRow + 1 + 2][widthColumn], buttonRects[buttonRow + 1 + 2][heightIndex]);
			return;
		}

		if (isRight)
		{

			Gfx.drawSprite(graphics, backLayer, dx, dy, buttonRects[buttonRow + 2][0],
					buttonRects[buttonRow + 2][IDX_Y], buttonRects[buttonRow + 2][widthColumn],
					buttonRects[buttonRow + 2][heightIndex]);
			Gfx.drawSprite(graphics, backLayer, buttonRects[buttonRow + 2][widthColumn] + dx,
					(buttonRects[buttonRow + 2][heightIndex] - buttonRects[type + 4][heightIndex]) / 2 + dy,
					buttonRects[type + 4][0], buttonRects[type + 4][IDX_Y],
					buttonRects[type + 4][widthColumn], buttonRects[type + 4][heightIndex]);
			Gfx.drawSprite(graphics, backLayer,
					buttonRects[buttonRow + 2][widthColumn] + dx + buttonRects[type + 4][widthColumn], dy,
					buttonRects[buttonRow + 1 + 2][0], buttonRects[buttonRow + 1 + 2][IDX_Y],
					buttonRects[buttonRow + 1 + 2][widthColumn], buttonRects[buttonRow + 1 + 2][heightIndex]);
		}
		else
		{
			Gfx.drawSprite(graphics, backLayer, dx, dy, buttonRects[buttonRow][0],
					buttonRects[buttonRow][IDX_Y], buttonRects[buttonRow][widthColumn],
					buttonRects[buttonRow][heightIndex]);
			Gfx.drawSprite(graphics, backLayer, buttonRects[buttonRow][widthColumn] + dx,
					(buttonRects[buttonRow][heightIndex] - buttonRects[type][heightIndex]) / 2 + dy
					, buttonRects[type][0], buttonRects[type][IDX_Y],
					buttonRects[type][widthColumn], buttonRects[type][heightIndex]);
			Gfx.drawSprite(graphics, backLayer,
					buttonRects[buttonRow][widthColumn] + dx + buttonRects[type][widthColumn], dy,
					buttonRects[buttonRow + 1][0], buttonRects[buttonRow + 1][IDX_Y],
					buttonRects[buttonRow + 1][widthColumn], buttonRects[buttonRow + 1][heightIndex]);

		}

	}

	/**
	 * 辅助方法,绘制标题界面按钮
	 */
	private void drawTitleButton(Graphics g, int x, int y) {

		if (buttonImage == null)
			buttonImage = Gfx.loadImage("/title_button2.png");

		// The right soft key icon is the 12 x 14 cell at x 18.
		Gfx.drawSprite(g, buttonImage, x, y, 18, 0, 12, 14);

	}

	/**
	 * 保存 cardPool 中的数据对
	 */
	private static void writeEvents(DataOutputStream stream) throws IOException
	{
		// Money and equipment stacks are written as id and count pairs. readGemRules reads them
		// back into cardPool.
		stream.writeInt(cardPool.size());
		for (int ii = 0; ii < cardPool.size(); ii++)
		{
			stream.writeInt(((int[]) cardPool.get(ii))[0]);
			stream.writeInt(((int[]) cardPool.get(ii))[1]);
		}
	}

	/**
	 * 渐变过程中插值得到的矩形与当前步数
	 */
	private static int tweenX, tweenWidth, tweenHeight, tweenStep;

	private boolean stepTween(int steps, int fromX, int fromY, int fromWidth, int fromHeight
			, int toX, int toY, int toWidth, int toHeight)
	{

		boolean result = false;

		// Linear interpolation with truncating division. For fromX=0, toX=100 and steps=10 it
		// gives 0, 10 … 90. The end value 100 is never drawn, because tweenStep resets after step 9.
		tweenX = (toX - fromX) * tweenStep / steps + fromX;
		tweenY = (toY - fromY) * tweenStep / steps + fromY;
		tweenWidth = (toWidth - fromWidth) * tweenStep / steps + fromWidth;
		tweenHeight = (toHeight - fromHeight) * tweenStep / steps + fromHeight;
		drawPanel(tweenX, tweenY, tweenWidth, tweenHeight);

		tweenStep++;

		if (tweenStep >= steps)
		{
			tweenStep = 0;
			result = true;
		}

		return result;
	}

	public static void fillRect(int x, int y, int dx, int dy, int cr) {
		// The clip stays on this rect afterwards, so later draws must set their own.
		graphics.setClip(x, y, dx, dy);
		graphics.setColor(cr);
		graphics.fillRect(x, y, dx, dy);
	}


	/**
	 * 保存地图实体的名称、坐标与标志
	 * 
	 * @param stream
	 * @throws IOException
	 */
	private static void saveScripts(DataOutputStream stream) throws IOException
	{
		MapEntry disk;

		// One byte for the count and one for each name length. readStringTable reads the point
		// count from MapEntry, so it must match what was written.
		stream.writeByte(renderer.entries.size());
		for (int ii = 0; ii < renderer.entries.size(); ++ii)
		{
			disk = ((MapEntry) renderer.entries.get(ii));

			stream.writeByte(disk.name.length());
			stream.writeChars(disk.name);
			for (int kk = 0; kk < disk.points.length; kk++)
			{
				stream.writeInt(disk.points[kk][0]);
				stream.writeInt(disk.points[kk][1]);
				stream.writeBoolean(disk.flags[kk]);
			}
		}

	}

	/**
	 * 运行动画帧序列
	 * 
	 * @param unit
	 * @return 移动是否已结束
	 */
	public static boolean isTransformDone(Unit unit)
	{
		boolean done = true;
		// offsetX -1 means no move in progress.
		if (unit.offsetX != -1)
		{

			unit.offsetY++;

			// 按步数插值移动位置
			if (unit.offsetY < unit.offsetX && !skipScenes)
			{
				// Example: from 0 to 100 in 20 steps, step 5 puts posX at 25.
				unit.posX = unit.curHp
						+ ((unit.maxMp - unit.curHp) * unit.offsetY / unit.offsetX);
				unit.posY = unit.curMp
						+ ((unit.rage - unit.curMp) * unit.offsetY / unit.offsetX);

				done = false;
			}
			else
			{
				// The last step lands exactly on the target and ends the move.
				unit.posX = unit.maxMp;
				unit.posY = unit.rage;
				unit.offsetX = -1;

				if (unit.offsetZ == 1)
				{
					unit.animator.start(unit.counter, 0, (byte) 3);
				}
				else
				{
					unit.playPose(0);
				}
			}
		}

		return done;
	}

	private Unit readHero(DataInputStream stream) throws IOException {
		int kk, jj;
		boolean stateFlag, btnStaff;
		int[] attrs = new int[17];

		for (kk = 0; kk < attrs.length; kk++)
			attrs[kk] = stream.readInt();

		stateFlag = stream.readBoolean();
		btnStaff = stream.readBoolean();

		// attrs[16] is the skill count that writeEquip stored.
		int[] skills = new int[attrs[attrs.length - 1] * 3];
		for (kk = 0; kk < skills.length; kk++)
			skills[kk] = stream.readInt();

		Hero unit = new Hero(attrs[0], attrs[1], attrs[2], 0);

		unit.lv = attrs[3];
		unit.exp = attrs[4];
		unit.maxHp = attrs[5];
		unit.hp = attrs[6];
		unit.maxMana = attrs[7];
		unit.mana = attrs[8];
		unit.attackPower = attrs[9];
		unit.defense = attrs[10];
		unit.duration = attrs[11];
		unit.skillFlag = (byte) attrs[12];

		for (jj = 0; jj < 3; jj++)
			unit.equipment[jj] = attrs[jj + 13];

		unit.active = stateFlag;
		unit.ready = btnStaff;

		// 技能数据，每3个整数一组
		for (int z = 0; z < (skills.length + 1) / 3; z++)
		{
			int[] tmp = new int[3];

			for (int p = 0; p < 3; p++)
				tmp[p] = skills[z * 3 + p];

			unit.skills.add(tmp);
		}

		// Every read hero joins activeUnits. Active ones also join the roster and ready ones the
		// team.
		activeUnits.add(unit);

		if (stateFlag)
		{
			heroRoster.add(unit); // 出征队伍
			unit.setState(2);
		}

		if (btnStaff)
			dropCards.add(unit);

		return unit;
	}
    private static int attackIconIndex = 25;
    private static int durationIconIndex = 24;
    private static int defenseIconIndex = 27;
    private static int coinIconIndex = 28;
    private static int closeIndex = 31;
    public static int priceLabelIndex = 19;
    public static int arrowRow = 43;
    private int itemIndex;
    private short[][] iconRects;
    private int firstRow;
    private int secondRow;
    private int thirdRow;
    private int categoryIconA;
    private int categoryIconB;
    private int categoryIconC;
    private int categoryIconD;
    private int categoryIconE;
    private int categoryIconF;
    private int fullSprite;

    /**
     * Draws the unit detail panel for heroRoster entry index: tab strip, stats, three skill rows,
     * money, back button and, when subMode > 0, the choice menu. The entry at index must be a
     * Hero. Besides drawing, it changes itemIndex, subMode, listCursor, highlights and
     * currentList.index.
     */
    private void drawDetailPanel(int x, int y, int w, int height, int index) {
        // There are three tab slots, each one sixth of miniFaceImage wide. The middle one is centred
        // on the panel and the others sit 7 px to either side. With a width of 120, x = 0 and w =
        // 200, the slots start at 63, 90 and 117.
        int[] slotX = {w / 2 + x - miniFaceImage.getWidth() / 12 - 7 - miniFaceImage.getWidth() / 6, w / 2 + x - miniFaceImage.getWidth() / 12, w / 2 + x + miniFaceImage.getWidth() / 12 + 7};
        // Three tab slots for heroes partyScroll to partyScroll + 2. The slot at partyCursor is
        // framed.
        for (int slot = 0; slot < 3; slot++) {
            if (slot == partyCursor) {
                drawFrame(slotX[slot] - 2, y + 1, miniFaceImage.getWidth() / 6 + 4, miniFaceImage.getHeight() + 4, 16774566);
                drawFrame(slotX[slot], y + 3, miniFaceImage.getWidth() / 6, miniFaceImage.getHeight() - 2, 16759416);
            } else {
                drawFrame(slotX[slot] + 1, y + 3, miniFaceImage.getWidth() / 6 - 2, miniFaceImage.getHeight() - 3, 12279846);
            }
            if (heroRoster.size() > partyScroll + slot) {
                drawIcon(((Unit) heroRoster.get(partyScroll + slot)).unitId, 2, slotX[slot], y, false);
            }
        }
        int leftArrowX = slotX[0] - 7 - buttonRects[arrowLeftIndex][widthColumn];
        int rightArrowX = slotX[2] + 7 + miniFaceImage.getWidth() / 6;
        // The paging arrows wobble outwards only when there is more than one hero.
        if (heroRoster.size() > 1 && frameCounter % 4 >= 2) {
            leftArrowX--;
            rightArrowX++;
        }
        Gfx.drawSpriteRect(Game.graphics, backLayer, leftArrowX, y + 5, buttonRects[arrowLeftIndex]);
        Gfx.drawSpriteRect(Game.graphics, backLayer, rightArrowX, y + 5, buttonRects[arrowRightIndex]);
        drawFrame(x + 1, y + 23, w, height - 22, 7155780);
        drawFrame(x, y + 22, w, height - 22, 16774566);
        Game.graphics.setClip(x, y, w, height);
        Gfx.drawGradientBar(Game.graphics, 53226, 12058095, x + 5 + 1, y + 25 + 2, spriteRects[baseRow][widthColumn] - 3, spriteRects[baseRow][widthColumn] - 3, spriteRects[baseRow][widthColumn] - 3, false);
        drawIcon(((Hero) heroRoster.get(index)).unitId, 1, x + 5 + (spriteRects[baseRow][widthColumn] - 40) / 2 + 1, y + 25 + 2, false);
        drawCornerFrame(x + 5 - 1, y + 25 - 1, spriteRects[baseRow][widthColumn] + 2, spriteRects[baseRow][widthColumn] + 1);
        Gfx.drawSpriteRect(Game.graphics, uiImage, x + 5, spriteRects[baseRow + ((Hero) heroRoster.get(index)).getRole()][widthColumn] + (y + 25) + 4 - 1, spriteRects[baseRow + ((Hero) heroRoster.get(index)).getRole()]);
        Game.graphics.setColor(13927538);
        int speed = ((Hero) heroRoster.get(index)).getSpeed();
        int statX = x + w - 5;
        int statY = y + 25;
        // speed marker in the top right corner of the panel
        Game.graphics.setClip(statX - spriteRects[arrowRow][widthColumn], statY, spriteRects[arrowRow][widthColumn], spriteRects[arrowRow][heightIndex]);
        // speed 1 draws row arrowRow, speed 2 the row after, and so on.
        Gfx.drawSpriteRect(Game.graphics, uiImage, statX - spriteRects[arrowRow][widthColumn], statY, spriteRects[speed + arrowRow - 1]);
        Gfx.drawSpriteRect(Game.graphics, uiImage, x + 5 + spriteRects[baseRow][widthColumn] + 3, y + 25, spriteRects[cursorRow]);
        drawFrame(x + 5 + spriteRects[baseRow][widthColumn] + spriteRects[cursorRow][widthColumn] + 6, y + 25, spriteRects[cursorRow][widthColumn], spriteRects[cursorRow][heightIndex], 16762219);
        drawTextLine(((Hero) heroRoster.get(index)).lv, Game.graphics, x + w - 35, y + 25 + 2, 1, 8);
        Gfx.drawSpriteRect(Game.graphics, backLayer, x + 5 + spriteRects[baseRow][widthColumn] + 3, y + 25 + buttonRects[closeIndex][heightIndex] + 4, buttonRects[closeIndex]);
        drawFrame(x + 5 + spriteRects[baseRow][widthColumn] + buttonRects[closeIndex][widthColumn] + 6, y + 25 + spriteRects[cursorRow][heightIndex] + 4, w - (spriteRects[baseRow][widthColumn] + 5 + buttonRects[closeIndex][widthColumn] + 6) - 5, buttonRects[closeIndex][heightIndex], 16762219);
        // The number shown is the experience still needed for the next level.
        drawTextLine(((Hero) heroRoster.get(index)).getNextExp() - ((Hero) heroRoster.get(index)).exp, Game.graphics, x + w - 10, y + 25 + spriteRects[cursorRow][heightIndex] + 4 + 2, 1, 8);
        Gfx.drawSpriteRect(Game.graphics, uiImage, x + 5 + spriteRects[baseRow][widthColumn] + 3, y + 25 + (spriteRects[cursorRow][heightIndex] + 4 << 1), spriteRects[barRow]);
        drawFrame(x + 5 + spriteRects[baseRow][widthColumn] + spriteRects[barRow][widthColumn] + 6, y + 25 + (spriteRects[cursorRow][heightIndex] + 4 << 1), w - (spriteRects[baseRow][widthColumn] + 5 + spriteRects[barRow][widthColumn] + 6) - 5, spriteRects[barRow][heightIndex], 16762219);
        fillRect(x + w - 70, y + 25 + (spriteRects[cursorRow][heightIndex] + 4 << 1) + (spriteRects[barRow][heightIndex] - spriteRects[priceLabelIndex][heightIndex]), 60, spriteRects[priceLabelIndex][heightIndex], 9783631);
        // The filled width is hp scaled to 60 px with integer division, so maxHp must be
        // nonzero. For example, 30 of 120 gives 15 px.
        Gfx.drawGradientBar(Game.graphics, colorTeal, colorLime, x + w - 70 - 2, y + 25 + (spriteRects[cursorRow][heightIndex] + 4 << 1) + (spriteRects[barRow][heightIndex] - spriteRects[priceLabelIndex][heightIndex]) - 3, 60, ((Hero) heroRoster.get(index)).hp * 60 / ((Hero) heroRoster.get(index)).maxHp, spriteRects[priceLabelIndex][heightIndex], true);
        int hpEnd = drawRatio(((Hero) heroRoster.get(index)).hp, ((Hero) heroRoster.get(index)).maxHp, Game.graphics, x + w - 75, y + 25 + (spriteRects[cursorRow][heightIndex] + 4 << 1), 4);
        // Bonus overlays show only while a choice menu is open and highlights has been computed.
        // That happens further down, so these numbers come from the previous frame's highlighted
        // choice. Index use: 0 is the HP row, 1 the second bar, 2 attackPower, 4 duration, 3
        // defense.
        if (subMode > 0 && highlights != null) drawNumber(highlights[0], hpEnd, y + 25 + (spriteRects[cursorRow][heightIndex] + 4 << 1), 4);
        Gfx.drawSpriteRect(Game.graphics, uiImage, x + 5 + spriteRects[baseRow][widthColumn] + 3, y + 25 + (spriteRects[cursorRow][heightIndex] + 4) * 3, spriteRects[barRow + 1]);
        drawFrame(x + 5 + spriteRects[baseRow][widthColumn] + spriteRects[barRow + 1][widthColumn] + 6, y + 25 + (spriteRects[cursorRow][heightIndex] + 4) * 3, w - (spriteRects[baseRow][widthColumn] + 5 + spriteRects[barRow + 1][widthColumn] + 6) - 5, spriteRects[barRow + 1][heightIndex], 16762219);
        fillRect(x + w - 70, y + 25 + (spriteRects[cursorRow][heightIndex] + 4) * 3 + (spriteRects[barRow][heightIndex] - spriteRects[priceLabelIndex][heightIndex]), 60, spriteRects[priceLabelIndex][heightIndex], 9783631);
        // This uses the same 60 px scaling, so maxMana must be nonzero.
        Gfx.drawGradientBar(Game.graphics, colorOrange, colorYellow, x + w - 70 - 2, y + 25 + (spriteRects[cursorRow][heightIndex] + 4) * 3 + (spriteRects[barRow][heightIndex] - spriteRects[priceLabelIndex][heightIndex]) - 3, 60, ((Hero) heroRoster.get(index)).mana * 60 / ((Hero) heroRoster.get(index)).maxMana, spriteRects[priceLabelIndex][heightIndex], true);
        int bonusEnd = drawRatio(((Hero) heroRoster.get(index)).mana, ((Hero) heroRoster.get(index)).maxMana, Game.graphics, x + w - 75, y + 25 + (spriteRects[cursorRow][heightIndex] + 4) * 3, 4);
        if (subMode > 0 && highlights != null) drawNumber(highlights[1], bonusEnd, y + 25 + (spriteRects[cursorRow][heightIndex] + 4) * 3, 4);
        Gfx.drawSpriteRect(Game.graphics, backLayer, x + 5 - 1, y + 25 + (spriteRects[cursorRow][heightIndex] + 4 << 2), buttonRects[attackIconIndex]);
        drawFrame(x + 5 + buttonRects[attackIconIndex][widthColumn] + 3 - 1, y + 25 + (spriteRects[cursorRow][heightIndex] + 4 << 2), (w - 10 - 12 - buttonRects[attackIconIndex][widthColumn] * 2 - spriteRects[baseRow][widthColumn]) / 2, buttonRects[attackIconIndex][heightIndex], 16762219);
        drawTextLine(((Hero) heroRoster.get(index)).attackPower, Game.graphics, x + 5 + buttonRects[attackIconIndex][widthColumn] + 3 + (w - 10 - 12 - buttonRects[attackIconIndex][widthColumn] * 2 - spriteRects[baseRow][widthColumn]) / 2 - 3 - 1, y + 25 + (spriteRects[cursorRow][heightIndex] + 4 << 2) + 2, 1, 8);
        if (subMode > 0 && highlights != null) drawNumber(highlights[2], x + 5 + buttonRects[attackIconIndex][widthColumn] + 3 + (w - 10 - 12 - buttonRects[attackIconIndex][widthColumn] * 2 - spriteRects[baseRow][widthColumn]) / 2 - 3 - 1 + 1, y + 25 + (spriteRects[cursorRow][heightIndex] + 4 << 2) + 2 - 7, 8);
        Gfx.drawSpriteRect(Game.graphics, backLayer, x + 5 + spriteRects[baseRow][widthColumn] + 3, y + 25 + (spriteRects[cursorRow][heightIndex] + 4 << 2), buttonRects[durationIconIndex]);
        drawFrame(x + 5 + spriteRects[baseRow][widthColumn] + buttonRects[attackIconIndex][widthColumn] + 6, y + 25 + (spriteRects[cursorRow][heightIndex] + 4 << 2), (w - 10 - 12 - buttonRects[attackIconIndex][widthColumn] * 2 - spriteRects[baseRow][widthColumn]) / 2, buttonRects[attackIconIndex][heightIndex], 16762219);
        drawTextLine(((Hero) heroRoster.get(index)).duration, Game.graphics, statX - 6 - buttonRects[attackIconIndex][widthColumn] - (w - 10 - 12 - buttonRects[attackIconIndex][widthColumn] * 2 - spriteRects[baseRow][widthColumn]) / 2 - 3, y + 25 + (spriteRects[cursorRow][heightIndex] + 4 << 2) + 2, 1, 8);
        if (subMode > 0 && highlights != null) drawNumber(highlights[4], statX - 6 - buttonRects[attackIconIndex][widthColumn] - (w - 10 - 12 - buttonRects[attackIconIndex][widthColumn] * 2 - spriteRects[baseRow][widthColumn]) / 2 - 3 + 1, y + 25 + (spriteRects[cursorRow][heightIndex] + 4 << 2) + 2 - 7, 8);
        Gfx.drawSpriteRect(Game.graphics, backLayer, statX - 3 - (w - 10 - 12 - spriteRects[baseRow][widthColumn]) / 2, y + 25 + (spriteRects[cursorRow][heightIndex] + 4 << 2), buttonRects[defenseIconIndex]);
        drawFrame(statX - (w - 10 - 12 - buttonRects[attackIconIndex][widthColumn] * 2 - spriteRects[baseRow][widthColumn]) / 2, y + 25 + (spriteRects[cursorRow][heightIndex] + 4 << 2), (w - 10 - 12 - buttonRects[attackIconIndex][widthColumn] * 2 - spriteRects[baseRow][widthColumn]) / 2, buttonRects[durationIconIndex][heightIndex], 16762219);
        drawTextLine(((Hero) heroRoster.get(index)).defense, Game.graphics, statX - 2, y + 25 + (spriteRects[cursorRow][heightIndex] + 4 << 2) + 2, 1, 8);
        if (subMode > 0 && highlights != null) drawNumber(highlights[3], statX - 2 + 1, y + 25 + (spriteRects[cursorRow][heightIndex] + 4 << 2) + 2 - 7, 8);
        int listY = statY + 20 + spriteRects[cursorRow][heightIndex] * 5;
        int itemH = iconRects[firstRow][widthColumn] + 4;
        for (int row = 0; row < 3; row++) {
            drawFrame(x + 5, listY + (itemH + 1) * row, itemH, itemH, 16762219);
            if (row == equipSlot) drawFrame(x + 5, listY + (itemH + 1) * row, 110, itemH, 16739958);
        }
        // Three rows for equipment slots 0 to 2. The row at equipSlot is highlighted.
        int firstId = ((Hero) heroRoster.get(index)).getEquipment(0);
        // category icon of the unit type
        switch (((Hero) heroRoster.get(index)).unitId) {
            // The first row's icon depends on the hero. Hero 1001's icon changes when he wears
            // 105, 111 or 112.
            case 1001: { if (firstId != 105 && firstId != 111 && firstId != 112) { Gfx.drawSpriteRect(Game.graphics, iconSheet, x + 5 + 2, listY + 2, iconRects[categoryIconA]); break; } Gfx.drawSpriteRect(Game.graphics, iconSheet, x + 5 + 2, listY + 2, iconRects[categoryIconB]); break; }
            case 1002: { Gfx.drawSpriteRect(Game.graphics, iconSheet, x + 5 + 2, listY + 2, iconRects[categoryIconC]); break; }
            case 1003: case 1006: { Gfx.drawSpriteRect(Game.graphics, iconSheet, x + 5 + 2, listY + 2, iconRects[categoryIconD]); break; }
            case 1004: { Gfx.drawSpriteRect(Game.graphics, iconSheet, x + 5 + 2, listY + 2, iconRects[categoryIconE]); break; }
            case 1005: case 1007: { Gfx.drawSpriteRect(Game.graphics, iconSheet, x + 5 + 2, listY + 2, iconRects[categoryIconF]); break; }
            default: break;
        }
        Game.graphics.setColor(9597530);
        if (equipSlot == 0) Game.graphics.setColor(16777215);
        // Names are coloured by tier 1 or 2. The selected row is drawn in the other base colour.
        switch (dataTable.getValueOf(firstId)) { case 1: drawTextAt(2536048, dataTable.getName(firstId), x + 5 + 25, listY + 4 + (iconRects[firstRow][heightIndex] - font.getHeight()) / 2); break; case 2: drawTextAt(10289325, dataTable.getName(firstId), x + 5 + 25, listY + 4 + (iconRects[firstRow][heightIndex] - font.getHeight()) / 2); break; default: Gfx.drawTextScreen(Game.graphics, dataTable.getName(firstId), x + 5 + 25, listY + 2 + (iconRects[firstRow][heightIndex] - font.getHeight()) / 2); break; }
        Gfx.drawSpriteRect(Game.graphics, iconSheet, x + 5 + 2, listY + 2 + itemH + 1, iconRects[secondRow]);
        int secondId = ((Hero) heroRoster.get(index)).getEquipment(1);
        Game.graphics.setColor(9597530);
        if (equipSlot == 1) Game.graphics.setColor(16777215);
        switch (dataTable.getValueOf(secondId)) { case 1: drawTextAt(2536048, dataTable.getName(secondId), x + 5 + 25, listY + itemH + 4 + 1 + (iconRects[secondRow][heightIndex] - font.getHeight()) / 2); break; case 2: drawTextAt(10289325, dataTable.getName(secondId), x + 5 + 25, listY + itemH + 4 + 1 + (iconRects[secondRow][heightIndex] - font.getHeight()) / 2); break; default: Gfx.drawTextScreen(Game.graphics, dataTable.getName(secondId), x + 5 + 25, listY + itemH + 2 + 1 + (iconRects[secondRow][heightIndex] - font.getHeight()) / 2); break; }
        Gfx.drawSpriteRect(Game.graphics, iconSheet, x + 5 + 2, listY + 2 + (itemH + 1 << 1), iconRects[thirdRow]);
        int thirdId = ((Hero) heroRoster.get(index)).getEquipment(2);
        Game.graphics.setColor(9597530);
        if (equipSlot == 2) Game.graphics.setColor(16777215);
        switch (dataTable.getValueOf(thirdId)) { case 1: drawTextAt(2536048, dataTable.getName(thirdId), x + 5 + 25, listY + 4 + (itemH + 1 << 1) + (iconRects[thirdRow][heightIndex] - font.getHeight()) / 2); break; case 2: drawTextAt(10289325, dataTable.getName(thirdId), x + 5 + 25, listY + 4 + (itemH + 1 << 1) + (iconRects[thirdRow][heightIndex] - font.getHeight()) / 2); break; default: Gfx.drawTextScreen(Game.graphics, dataTable.getName(thirdId), x + 5 + 25, listY + 2 + (itemH + 1 << 1) + (iconRects[thirdRow][heightIndex] - font.getHeight()) / 2); break; }
        // skillFlag 2 shows a status icon that blinks: 6 of every 12 frames.
        if (((Hero) heroRoster.get(index)).skillFlag == 2) {
            if (BattleController.backdrop == null) BattleController.backdrop = Gfx.loadImage("/estate.png");
            if (frameCounter % 12 > 5) Gfx.drawSprite(Game.graphics, BattleController.backdrop, x + w - 25, y + height - 65, 0, 0, 15, 15);
        }
        Game.graphics.setClip(0, 0, 240, 320);
        Game.graphics.setColor(16756336);
        Game.graphics.fillArc(x + w - 30, y + height - 20 + 2, 22, 10, 0, 360);
        // The hero's animation 4 loops under the panel, one frame per frame.
        cardAnim.drawFrame(Game.graphics, x + w - 18, y + height - 15, 4, frameCounter % (cardAnim.lastFrameIndex(4) + 1));
        Gfx.drawSpriteRect(Game.graphics, backLayer, x + 5, y + height + 4, buttonRects[coinIconIndex]);
        drawFrame(x + 5 + buttonRects[coinIconIndex][widthColumn] + 3, y + height + 4, spriteRects[priceLabelIndex][widthColumn] * 7, buttonRects[coinIconIndex][heightIndex], 11224357);
        drawTextLine(getMoney(), Game.graphics, x + 5 + buttonRects[coinIconIndex][widthColumn] + 3 + spriteRects[priceLabelIndex][widthColumn] * 7 - 3, y + height + 4 + 1, 1, 8);
        drawCell(Game.graphics, x + w - 5 - buttonRects[backButtonIndex][widthColumn], y + height + 4, GameConstants.backButton, buttonEnabled[0]);
        // In slot selection the tooltip for the worn item appears one second after the last key.
        if (subMode == 0 && isTimeoutElapsed()) drawEquipSlot(((Hero) heroRoster.get(index)).getEquipment(equipSlot), x + 5 + 2 + iconRects[0][widthColumn] / 2, listY + (itemH + 1) * equipSlot + iconRects[0][heightIndex], true);
        if (subMode > 0) {
            int barH = font.getHeight() * 3 + (spriteRects[0][heightIndex] << 1) + 2;
            // This draw call also drives the submenu state. States 0 and 1 only advance one step
            // per frame, so the choice list first shows on the third frame. State 3 closes it and
            // resets subMode and listCursor to 0.
            switch (itemIndex) {
                case 0: itemIndex++; break;
                case 1: itemIndex++; break;
                case 2: {
                    drawPanel(65, listY, 115, barH);
                    for (int choice = 0; choice < 3; choice++) {
                        int color;
                        if (choice == listCursor) {
                            drawFrame(80, listY + (choice + 1) * barH / 5, 80, barH / 5, 16774566);
                            color = 13139535;
                            if (currentList.size() > 0 && choice < currentList.size()) {
                                // Only the highlighted entry that exists recomputes highlights. A
                                // skill level of 0 for the selected row is passed as -1.
                                if (((Hero) heroRoster.get(index)).equipment[equipSlot] == 0) highlights = dataTable.diffAttributes(((int[]) currentList.get(listScroll + choice))[0], -1);
                                else highlights = dataTable.diffAttributes(((int[]) currentList.get(listScroll + choice))[0], ((Hero) heroRoster.get(index)).equipment[equipSlot]);
                            }
                        } else {
                            drawFrame(80, listY + (choice + 1) * barH / 5, 80, barH / 5, 16762219);
                            color = 9597530;
                        }
                        if (choice < currentList.size()) {
                            String label = dataTable.getName(((int[]) currentList.get(listScroll + choice))[0]);
                            switch (dataTable.getValueOf(((int[]) currentList.get(listScroll + choice))[0])) { case 1: color = 2536048; break; case 2: color = 10289325; break; default: break; }
                            if (label.length() == 2) drawTextAt(color, label, (60 - font.stringWidth(label)) / 2 + 91, listY + 1 + (choice + 1) * barH / 5 + (barH / 5 - font.getHeight()) / 2);
                            else if (label.length() == 3 || label.length() == 1) drawTextAt(color, label, (60 - font.stringWidth(label)) / 2 + 92, listY + 1 + (choice + 1) * barH / 5 + (barH / 5 - font.getHeight()) / 2);
                            else drawTextAt(color, label, (60 - font.stringWidth(label)) / 2 + 95, listY + 1 + (choice + 1) * barH / 5 + (barH / 5 - font.getHeight()) / 2);
                            Game.graphics.setClip(0, 0, 240, 320);
                            // mark entries that cost more than the selected unit has
                            if (dataTable.getCost(((int[]) currentList.get(listScroll + choice))[0]) > ((Hero) heroRoster.get(partyCursor + partyScroll)).lv) Gfx.drawSpriteRect(Game.graphics, iconSheet, 80, listY + 3 + (choice + 1) * barH / 5, iconRects[fullSprite]);
                        } else {
                            // Choices past the end of currentList show a placeholder label in the
                            // current colour.
                            drawTextAt(color, "无", (60 - font.stringWidth("无")) / 2 + 80, (choice + 1) * barH / 5 + listY + (barH / 5 - font.getHeight()) / 2);
                        }
                    }
                    // Three rows are visible. With listScroll = 4, rows 4 to 6 are listed.
                    int last = listScroll + 3 - 1;
                    currentList.index = listScroll + listCursor;
                    drawListBox(currentList, Game.graphics, 165, barH / 5 + listY, 6, barH * 3 / 5, listScroll, last, 3, 11224357, 16774566);
                    // The tooltip for the highlighted choice appears only in the first menu level
                    // (subMode == 1), after the timeout, and only when the list is non-empty.
                    if (subMode == 1 && isTimeoutElapsed() && currentList.size() > 0) drawEquipSlot(((int[]) currentList.get(currentList.index))[0], 90, listY + (listCursor + 1) * barH / 5 + 15, true);
                    break;
                }
                case 3: itemIndex = 0; subMode = 0; listCursor = 0; break;
                default: break;
            }
        }
    }
	private int listOffset = 0;
	private int frameCounter = 0;
	private int scrollLast = 0;
	public int countA = 0;
	public int selectedTab = 0;
	public static ObjectList allCards, cardPool;

	/**
	 * System menu list (mode 16). Each label row is 4/7 of the width and the status column is 3/7.
	 * Example: a 148 px menu leaves 136 px, split 77 and 58, with rows 26 px tall.
	 */
	private void drawMenu(int x, int y, int width, int height) {
		drawFrame(x + 1, y + 1, width, height - buttonRects[bottomIndex][heightIndex], 6890006);
		drawFrame(x, y, width, height - buttonRects[bottomIndex][heightIndex], 16774566);
		int cellWidth = (((width - 8) - 4) << 2) / 7;
		int statusWidth = (((width - 8) - 4) * 3) / 7;
		int rowHeight = spriteRects[cornerIndex][heightIndex] * 2;
		for (int row = 0; row < GameConstants.menuItems.length; row++) {
			if (row == countA) {
				fillRect(x + 4 + 2, y + 4 + ((rowHeight + 1) * row) + 2, cellWidth - 3, rowHeight - 4, 6011604);
			} else {
				fillRect(x + 4 + 2, y + 4 + ((rowHeight + 1) * row) + 2, cellWidth - 3, rowHeight - 4, 16762219);
			}
			drawCornerFrame(x + 4, y + 4 + ((rowHeight + 1) * row), cellWidth + 1, rowHeight);
			// the two purchase entries blink between two colour pairs
			if (GameConstants.menuItems[row].equals("正版激活") || GameConstants.menuItems[row].equals("增值套餐")) {
				if (frameCounter % 8 >= 4) {
					drawStyledText((x - 1) + 4 + (cellWidth / 2), y + 4 + ((rowHeight + 1) * row) + (rowHeight / 2) + 1, GameConstants.menuItems[row], 2, 15789630, 16327973);
				} else {
					drawStyledText((x - 1) + 4 + (cellWidth / 2), y + 4 + ((rowHeight + 1) * row) + (rowHeight / 2) + 1, GameConstants.menuItems[row], 2, 16327973, 15789630);
				}
			} else {
				drawMessage((x - 1) + 4 + (cellWidth / 2), y + 4 + ((rowHeight + 1) * row) + (rowHeight / 2) + 1, GameConstants.menuItems[row], 2);
			}
		}
		// The status column is tied to label rows 0 to 3: canUse(2), canUse(3), canUse(1), then
		// the music setting. Reordering GameConstants.menuItems would mismatch them.
		String expStatus = canUse(2) ? "已开启" : "未开启";
		drawFrame((x + width) - 4 - statusWidth, (y + 4) + ((rowHeight + 1) * 0) + 2, statusWidth, rowHeight - 4, 16762219);
		drawMessage(((x + width) - 4) - (statusWidth / 2), (y + 0 + 4) + ((rowHeight + 1) * 0) + (rowHeight / 2), expStatus, 2);
		String dropStatus = canUse(3) ? "已开启" : "未开启";
		drawFrame((x + width) - 4 - statusWidth, (y + 4) + ((rowHeight + 1) * 1) + 2, statusWidth, rowHeight - 4, 16762219);
		drawMessage(((x + width) - 4) - (statusWidth / 2), (y + 0 + 4) + ((rowHeight + 1) * 1) + (rowHeight / 2), dropStatus, 2);
		String saveStatus = canUse(1) ? "已开启" : "未开启";
		drawFrame((x + width) - 4 - statusWidth, (y + 4) + ((rowHeight + 1) * 2) + 2, statusWidth, rowHeight - 4, 16762219);
		drawMessage(((x + width) - 4) - (statusWidth / 2), (y + 0 + 4) + ((rowHeight + 1) * 2) + (rowHeight / 2), saveStatus, 2);
		String musicStatus = this.musicEnabled ? "已打开" : "已关闭";
		drawFrame((x + width) - 4 - statusWidth, (y + 4) + ((rowHeight + 1) * 3) + 2, statusWidth, rowHeight - 4, 16762219);
		drawMessage(((x + width) - 4) - (statusWidth / 2), (y + 0 + 4) + ((rowHeight + 1) * 3) + (rowHeight / 2), musicStatus, 2);
		drawCell(graphics, x, ((y + height) - buttonRects[bottomIndex][heightIndex]) + 2, GameConstants.leftSoftKey, buttonPressed[0]);
		drawCell(graphics, (x + width) - buttonRects[bottomIndex][widthColumn], ((y + height) - buttonRects[bottomIndex][heightIndex]) + 2, GameConstants.rightSoftKey, buttonEnabled[0]);
	}

	/**
	 * Skill panel (mode 18): hero tabs, face, role, up to four skill names with a scroll bar, the
	 * selected skill's level, description and power.
	 */
	private void drawSkillPanel(int x, int y, int w, int h, int unitIndex) {
		int[] tabX = {((((w / 2) + x) - (miniFaceImage.getWidth() / 12)) - 7) - (miniFaceImage.getWidth() / 6), ((w / 2) + x) - (miniFaceImage.getWidth() / 12), (w / 2) + x + (miniFaceImage.getWidth() / 12) + 7};
		for (int tab = 0; tab < 3; tab++) {
			if (tab == this.selectedTab) {
				drawFrame(tabX[tab] - 2, y + 1, (miniFaceImage.getWidth() / 6) + 4, miniFaceImage.getHeight() + 4, 16774566);
				drawFrame(tabX[tab], y + 3, miniFaceImage.getWidth() / 6, miniFaceImage.getHeight() - 2, 16759416);
			} else {
				drawFrame(tabX[tab] + 1, y + 3, (miniFaceImage.getWidth() / 6) - 2, miniFaceImage.getHeight() - 3, 12279846);
			}
			if (heroRoster.size() > this.listOffset + tab) {
				drawIcon(((Unit) heroRoster.elementAt(this.listOffset + tab)).unitId, 2, tabX[tab], y, false);
			}
		}
		int leftArrowX = (tabX[0] - 7) - buttonRects[arrowLeftIndex][widthColumn];
		int rightArrowX = tabX[2] + 7 + (miniFaceImage.getWidth() / 6);
		// the arrows wobble outwards while there is more than one unit to page through
		if (heroRoster.size() > 1 && frameCounter % 4 >= 2) {
			leftArrowX--;
			rightArrowX++;
		}
		Gfx.drawSpriteRect(graphics, backLayer, leftArrowX, y + 5, buttonRects[arrowLeftIndex]);
		Gfx.drawSpriteRect(graphics, backLayer, rightArrowX, y + 5, buttonRects[arrowRightIndex]);
		int panelY = y + 20;
		int panelHeight = h - 20;
		drawFrame(x + 1, panelY + 23, w, panelHeight - 22, 7155780);
		drawFrame(x, panelY + 22, w, panelHeight - 22, 16774566);
		drawFrame(x + 1, panelY + 1, w, panelHeight, 7155780);
		drawFrame(x, panelY, w, panelHeight, 16774566);
		// Last visible skill row, for the scroll bar.
		this.scrollLast = (this.pageStart + this.comboCount) - 1;
		((Hero) heroRoster.elementAt(unitIndex)).skills.index = this.selectedRow;
		Gfx.drawGradientBar(graphics, 53226, 12058095, x + 6 + 2, panelY + 4 + 2, spriteRects[baseRow][widthColumn] - 4, spriteRects[baseRow][widthColumn] - 4, spriteRects[baseRow][widthColumn] - 3, false);
		drawIcon(((Hero) heroRoster.elementAt(unitIndex)).unitId, 1, (x + 6) + ((spriteRects[baseRow][widthColumn] - 40) / 2) + 1, panelY + 4 + 2, false);
		drawCornerFrame(x + 6, panelY + 4, spriteRects[baseRow][widthColumn], spriteRects[baseRow][widthColumn]);
		Gfx.drawSpriteRect(graphics, uiImage, x + 6, panelY + 4 + spriteRects[baseRow + ((Hero) heroRoster.elementAt(unitIndex)).getRole()][widthColumn] + 3, spriteRects[((Hero) heroRoster.elementAt(unitIndex)).getRole() + baseRow]);
		drawFrame((x + 6) + spriteRects[baseRow][widthColumn] + 3, panelY + 4, ((w - 12) - spriteRects[baseRow][widthColumn]) - 3, spriteRects[baseRow][widthColumn] + spriteRects[baseRow][heightIndex] + 3, 16762219);
		for (int row = 0; row < this.comboCount && row < ((Hero) heroRoster.elementAt(unitIndex)).skills.size(); row++) {
			graphics.setColor(9597530);
			if (row == this.selectedRow) {
				drawFrame(x + 6 + spriteRects[baseRow][widthColumn] + 2 + 1, panelY + 4 + (font.getHeight() * row), ((w - 12) - spriteRects[baseRow][widthColumn]) - 3 - 4 - 6, (font.getHeight() + 4) - 3, 16739958);
				graphics.setColor(16777215);
			}
			Gfx.drawTextScreen(graphics, nameTable.getName(((int[]) ((Hero) heroRoster.elementAt(unitIndex)).skills.elementAt(this.pageStart + row))[0]), x + 6 + spriteRects[baseRow][widthColumn] + 3 + 5, panelY + 4 + 2 + (font.getHeight() * row));
		}
		drawListBox(((Hero) heroRoster.elementAt(unitIndex)).skills, graphics, ((x + w) - 6) - 6 - 2, panelY + 4 + 2, 6, (spriteRects[baseRow][widthColumn] + spriteRects[baseRow][heightIndex] + 3) - 4, this.pageStart, this.scrollLast, this.comboCount, 11224357, 16774566);
		Gfx.drawSpriteRect(graphics, uiImage, x + 6, panelY + 4 + spriteRects[baseRow][widthColumn] + spriteRects[baseRow][heightIndex] + 6, spriteRects[cursorRow]);
		drawFrame((x + 6) + spriteRects[cursorRow][widthColumn] + 3, panelY + 4 + spriteRects[baseRow][widthColumn] + spriteRects[baseRow][heightIndex] + 6, 23, spriteRects[cursorRow][heightIndex], 16762219);
		if (((Hero) heroRoster.elementAt(this.listOffset + this.selectedTab)).skills != null && ((Hero) heroRoster.elementAt(this.listOffset + this.selectedTab)).skills.size() > 0) {
			drawTextLine(((int[]) ((Hero) heroRoster.elementAt(unitIndex)).skills.elementAt(this.pageStart + this.selectedRow))[1], graphics, x + 6 + spriteRects[cursorRow][widthColumn] + 3 + 18, panelY + 4 + spriteRects[baseRow][widthColumn] + spriteRects[baseRow][heightIndex] + 6 + 2, 1, 8);
			Graphics levelGraphics = graphics;
			Image levelImage = uiImage;
			int levelX = ((x + w) - 6) - spriteRects[arrowRow][widthColumn] - 1;
			int levelY = panelY + 4 + spriteRects[baseRow][widthColumn] + spriteRects[baseRow][heightIndex] + 6;
			short[][] rects = spriteRects;
			int levelBase = arrowRow;
			// The level picture is row arrowRow + level - 1.
			Gfx.drawSpriteRect(levelGraphics, levelImage, levelX, levelY, rects[(nameTable.getLevel(((int[]) ((Hero) heroRoster.elementAt(unitIndex)).skills.elementAt(this.pageStart + this.selectedRow))[0]) + levelBase) - 1]);
		}
		drawFrame(x + 6, ((panelY + 4) + spriteRects[baseRow][widthColumn]) + (spriteRects[baseRow][heightIndex] << 1) + 9, w - 12, ((panelHeight - spriteRects[baseRow][widthColumn]) - (spriteRects[baseRow][heightIndex] * 3)) - 12 - 8, 16762219);
		if (textBox.lineCount() > 0 && ((Hero) heroRoster.elementAt(unitIndex)).skills.size() > 0) {
			textBox.setActive(false);
			drawTextBlock(textBox, 1, x + 6, ((panelY + 4) + spriteRects[baseRow][widthColumn]) + (spriteRects[baseRow][heightIndex] << 1) + 9 + 2, 1, 9597530);
		}
		Gfx.drawSpriteRect(graphics, backLayer, x + 6, ((panelY + panelHeight) - 4) - buttonRects[closeIndex][heightIndex], buttonRects[closeIndex]);
		drawFrame((x + 6) + spriteRects[baseRow][widthColumn] + 3, ((panelY + panelHeight) - 4) - spriteRects[baseRow][heightIndex], ((w - 12) - 3) - spriteRects[baseRow][widthColumn], spriteRects[baseRow][heightIndex], 16762219);
		if (((Hero) heroRoster.elementAt(this.listOffset + this.selectedTab)).skills != null && ((Hero) heroRoster.elementAt(this.listOffset + this.selectedTab)).skills.size() > 0) {
			// skill 29 shows a fixed value instead of a computed one
			if (((int[]) ((Hero) heroRoster.elementAt(unitIndex)).skills.elementAt(this.pageStart + this.selectedRow))[0] == 29) {
				drawRatio(0, 0, graphics, (x + w) - 12, ((panelY + panelHeight) - 4) - spriteRects[baseRow][heightIndex] + 2, 8);
			} else {
				drawRatio(((int[]) ((Hero) heroRoster.elementAt(unitIndex)).skills.elementAt(this.pageStart + this.selectedRow))[2], nameTable.calcPower(this.selectedRow + this.pageStart, ((int[]) ((Hero) heroRoster.elementAt(unitIndex)).skills.elementAt(this.pageStart + this.selectedRow))[0], ((int[]) ((Hero) heroRoster.elementAt(unitIndex)).skills.elementAt(this.pageStart + this.selectedRow))[1]), graphics, (x + w) - 12, ((panelY + panelHeight) - 4) - spriteRects[baseRow][heightIndex] + 2, 8);
			}
		}
		drawCell(graphics, ((x + w) - 6) - buttonRects[backButtonIndex][widthColumn], panelY + panelHeight + 3, GameConstants.rightSoftKey, buttonEnabled[0]);
	}

	private static void readCoinRules(DataInputStream stream)
			throws IOException {
		// Count, then id and count pairs, appended to allCards.
		int count = stream.readInt();

		for (int i = 0; i < count; i++) {
			int[] rule = {
				stream.readInt(),
				stream.readInt()
			};

			allCards.addElement(rule);
		}
	}

	private static void readGemRules(DataInputStream stream)
			throws IOException {
		// Same layout as readCoinRules, appended to cardPool.
		int count = stream.readInt();

		for (int i = 0; i < count; i++) {
			int[] rule = {
				stream.readInt(),
				stream.readInt()
			};

			cardPool.addElement(rule);
		}
	}

	/**
	 * Digit cells in ui_4.png, 8 px tall: 0 at x 77, 1 at x 8, 2 at x 14, and 3 to 9 at 21 + (d -
	 * 3) * 8. Example: 5 is at x 37. The cell at x 0 is the sign.
	 */
	private static short[] getSlotRect(byte slotIndex) {
		switch (slotIndex) {
		case 0:
			return new short[] { 77, 0, 8, 8 };

		case 1:
			return new short[] { 8, 0, 6, 8 };

		case 2:
			return new short[] { 14, 0, 7, 8 };
		}

		// further slots are 8 pixels wide, laid out from x = 21
		return new short[] {
			(short) (21 + ((slotIndex - 3) << 3)),
			0,
			8,
			8
		};
	}

	/**
	 * Text for an id. Hero ids 1001 to 1999 index the table directly: 1003 is row 2. Ids 0 to 999
	 * must appear in column 1 of the hero table, because a search miss leaves index -1. Ids 2000
	 * to 3009 take column 2 of the matching enemy row. Anything else gives null.
	 */
	public static String getResourceName(int textId, int fieldIndex) {
		// 1001-1999 index the hero table directly, the other ranges are matched against column 1
		if (textId >= 1001 && textId <= 1999) {
			int index = textId - 1001;
			return heroDescriptions[index][fieldIndex];
		} else if (textId >= 0 && textId <= 999) {
			int index = -1;
			for (int i = 0; i < heroDescriptions.length; i++) {
				if (Integer.parseInt(heroDescriptions[i][1]) == textId) {
					index = i;
					break;
				}
			}
			return heroDescriptions[index][fieldIndex];
		} else if (textId >= 2000 && textId <= 2999) {
			for (int i = 0; i < enemyDescriptions.length; i++) {
				if (Integer.parseInt(enemyDescriptions[i][1]) == textId) {
					return enemyDescriptions[i][2];
				}
			}
		} else if (textId >= 3000 && textId <= 3009) {
			for (int i = 0; i < enemyDescriptions.length; i++) {
				if (Integer.parseInt(enemyDescriptions[i][1]) == textId) {
					return enemyDescriptions[i][2];
				}
			}
		}

		return null;
	}

	private void drawWindowFrame(int x, int y, int w, int h) {
		// the UI sheet is loaded lazily, preferring the one already held by the battle controller
		if (uiImage == null) {
			if (battleController.iconImage != null)
				uiImage = battleController.iconImage;
			else
				uiImage = Gfx.loadImage("/UI/ui_2.png");
		}

		graphics.setClip(x, y, w, h);

		// Only the four corners are drawn. The fill comes from the panel.
		Gfx.drawSpriteRect(graphics, uiImage, x, y, spriteRects[0]);
		Gfx.drawSpriteRect(graphics, uiImage, (x + w) - spriteRects[1][widthColumn], y, spriteRects[1]);
		Gfx.drawSpriteRect(graphics, uiImage, x, (y + h) - spriteRects[2][heightIndex], spriteRects[2]);
		Gfx.drawSpriteRect(graphics, uiImage, (x + w) - spriteRects[3][widthColumn], (y + h) - spriteRects[3][heightIndex], spriteRects[3]);
	}

	private static void readStringTable(DataInputStream stream)
			throws IOException {
		renderer.entries = new ObjectList();

		int entryCount = stream.readByte();

		for (int i = 0; i < entryCount; i++) {
			int textLength = stream.readByte();
			String text = "";

			for (int j = 0; j < textLength; j++)
				text = (new StringBuffer()).append(text).append(stream.readChar()).toString();

			MapEntry message = new MapEntry(text);

			// MapEntry decides how many slots there are. Each slot reads two ints and a
			// boolean, 9 bytes, so the stream layout must match that length.
			for (int j = 0; j < message.points.length; j++) {
				message.points[j][0] = stream.readInt();
				message.points[j][1] = stream.readInt();
				message.flags[j] = stream.readBoolean();
			}

			renderer.entries.addElement(message);
		}
	}

	public static String getNodeText(int faceId, int fieldIndex) {
		// Returns column fieldIndex of the row whose column 0 is faceId, or null after printing a
		// message.
		for (int i = 0; i < faceTable.length; i++) {
			if (Integer.parseInt(faceTable[i][0]) == faceId)
				return faceTable[i][fieldIndex];
		}

		System.out.print((new StringBuffer()).append("Error in mainCanvas::getFaceData() ! no index = ").append(faceId).append("found in FACE_NAME[][]").toString());

		return null;
	}

	public static void drawCornerFrame(int x, int y, int w, int h) {
		graphics.setClip(x, y, w, h);

		// top and bottom borders between the corner sprites
		if (w > spriteRects[cornerIndex][widthColumn] * 2) {
			graphics.setColor(9518848);
			graphics.fillRect(spriteRects[cornerIndex][widthColumn] + x, y, w - (spriteRects[cornerIndex][widthColumn] * 2), 3);
			graphics.setColor(16180872);
			graphics.drawLine(spriteRects[cornerIndex][widthColumn] + x, y + 1, (x + w) - spriteRects[cornerIndex][widthColumn], y + 1);
			graphics.setColor(9518848);
			graphics.fillRect(spriteRects[cornerIndex][widthColumn] + x, (y + h) - 2, w - (spriteRects[cornerIndex][widthColumn] * 2), 3);
			graphics.setColor(15971935);
			graphics.drawLine(spriteRects[cornerIndex][widthColumn] + x, (y + h) - 2, (x + w) - spriteRects[cornerIndex][widthColumn], (y + h) - 2);
		}

		// left and right borders between the corner sprites
		if (h > spriteRects[cornerIndex][heightIndex] * 2) {
			graphics.setColor(9518848);
			graphics.fillRect(x, spriteRects[cornerIndex][heightIndex] + y, 3, h - (spriteRects[cornerIndex][heightIndex] * 2));
			graphics.setColor(16109171);
			graphics.drawLine(x + 1, spriteRects[cornerIndex][heightIndex] + y, x + 1, (y + h) - spriteRects[cornerIndex][heightIndex]);
			graphics.setColor(9518848);
			graphics.fillRect((x + w) - 3, spriteRects[cornerIndex][heightIndex] + y, 3, h - (spriteRects[cornerIndex][heightIndex] * 2));
			graphics.setColor(16109171);
			graphics.drawLine((x + w) - 2, spriteRects[cornerIndex][heightIndex] + y, (x + w) - 2, (y + h) - spriteRects[cornerIndex][heightIndex]);
		}

		graphics.setClip(x, y, w, h);

		// Corners go on last, over the ends of the edges.
		Gfx.drawSpriteRect(graphics, uiImage, x, y, spriteRects[cornerIndex]);
		Gfx.drawSpriteRect(graphics, uiImage, (x + w) - spriteRects[cornerIndex + 2][widthColumn], y, spriteRects[cornerIndex + 2]);
		Gfx.drawSpriteRect(graphics, uiImage, x, (y + h) - spriteRects[cornerIndex + 1][heightIndex], spriteRects[cornerIndex + 1]);
		Gfx.drawSpriteRect(graphics, uiImage, (x + w) - spriteRects[cornerIndex + 3][widthColumn], (y + h) - spriteRects[cornerIndex + 3][heightIndex], spriteRects[cornerIndex + 3]);
	}

	private static int measureText(int skillType, int level) {
		// types 0-99 come from the skill table, all others from the attribute table
		if (skillType <= 99 && skillType >= 0) {
			// Price of level items: 3 items priced 20 each cost 60.
			return level * medicineTable.getAttr(skillType);
		}
		else {
			return level * dataTable.getSlot(skillType);
		}
	}

	private static void drawOutline(int x, int y, int w, int h) {
		// A dark rounded box with a lighter one 1 px inside.
		drawFrame(x, y, w, h, 6890006);
		drawFrame(x + 1, y + 1, w - 2, h - 2, 16774566);
	}

	// Sends the text over an sms:// connection; on failure the error text is stored in gameTitle.
	private static boolean sendSms(String message, String address) {
		MessageConnection connection = null;

		try {
			String url = (new StringBuffer()).append("sms://").append(address).toString();
			connection = (MessageConnection) Connector.open(url);

			TextMessage textMessage = (TextMessage) connection.newMessage("text");
			textMessage.setAddress(url);
			textMessage.setPayloadText(message);

			connection.send(textMessage);
		} catch (Exception ex) {
			// Any failure is kept as text in gameTitle and reported as false. The connection is
			// closed either way.
			gameTitle = ex.toString();

			return false;
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (IOException ioerror) {
					ioerror.printStackTrace();
				}
			}
		}

		return true;
	}

	/**
	 * Two-step mode history. setMode pushes into it and restoreMusic pops from it.
	 */
	private static int savedMode;
	private static int previousMode;
	/**
	 * Set by hideNotify. paintFrame then shows a resume prompt until the 5 key.
	 */
	public static boolean extraFlag;

	/**
	 * Frames that a soft key stays drawn pressed.
	 */
	private static int flagDuration = 2;

	public Hero player;

	/**
	 * Set once the sound prompt is answered. Music never starts before that.
	 */
	private boolean confirmed;
	private Player midiPlayer;

	// Draws a signed number; align 8 lays the digits out leftwards from x, align 4 rightwards.
	private void drawNumber(int value, int x, int y, int align) {
		// Zero draws nothing, so an unchanged attribute shows no number.
		if (value == 0) { return; }

		int cursorX = x + 1;
		byte[] digits = Gfx.toDigits(Math.abs(value));

		// negative numbers use the second glyph row
		int rowOffset = (value < 0) ? 8 : 0;
		short[] glyph;

		if (align == 8) {
			for (int i = 0; i < digits.length; i++) {
				// Example with align 8 and -12: the "2" ends at x + 1, the "1" comes before it,
				// and the sign goes in front.
				glyph = getSlotRect(digits[digits.length - 1 - i]);
				Gfx.drawSprite(graphics, cachedImage, cursorX -= glyph[2], y, glyph[0], glyph[1] + rowOffset, glyph[2], glyph[3]);
			}
			Gfx.drawSprite(graphics, cachedImage, cursorX -= 8, y, 0, rowOffset, 8, 8);
		} else if (align == 4) {
			Gfx.drawSprite(graphics, cachedImage, cursorX, y, 0, rowOffset, 8, 8);
			cursorX += 8;

			for (int i = 0; i < digits.length; i++) {
				glyph = getSlotRect(digits[i]);
				Gfx.drawSprite(graphics, cachedImage, cursorX, y, glyph[0], glyph[1] + rowOffset, glyph[2], glyph[3]);
				cursorX += glyph[2];
			}
		}
	}

	public static void addItem(int itemId, int qty) {
		// Negative counts are ignored, and a count of 0 only passes for money (id -1).
		if (qty < 0) return;
		if (qty == 0 && itemId != -1) return;
		if (itemId < -1 || itemId > 200) return;

		int[] itemEntry = {itemId, qty};
		ObjectList target = new ObjectList();
		// Ids 1 to 99 stack in allCards. Money, id 0 and equipment 100 to 200 stack in cardPool.
		if (itemId <= 99 && itemId > 0) {
			target = allCards;
		} else {
			target = cardPool;
		}

		boolean found = false;
		for (int i = 0; i < target.size(); i++) {
			// An existing stack grows. Otherwise a new {id, count} entry is added.
			if (((int[])target.get(i))[0] == itemId) {
				((int[])target.get(i))[1] += qty;
				found = true;
				break;
			}
		}
		if (!found) {
			target.add(new int[]{itemId, qty});
		}
	}

	private static Image loadImage(String path) {
		Image img = null;
		try {
			// Example: loadImage("logob") opens "/logob.png". A failure returns null.
			img = Image.createImage("/" + path + ".png");
		} catch (Exception e) {
		}
		return img;
	}


	public static void restoreMusic() {
		// With no saved mode the map (10) returns. Otherwise the saved mode returns and the older
		// one moves up.
		if (savedMode == -1) {
			mode = 10;
		} else {
			mode = savedMode;
			savedMode = previousMode;
			previousMode = -1;
		}
	}

	public static short getIconIndex(int cardType) {
		// Ids -1, 1 to 400 and 1001 to 1999 give 15, except 18 and 19, which give 21 and 22. 901
		// to 905 and 909 have their own icons. The rest of 501 to 999 give 15. Everything else,
		// including 0, gives -1.
		int icon = 15;
		boolean valid = false;

		if (cardType == -1) valid = true;
		if (cardType == 18) { icon = 21; valid = true; }
		if (cardType == 19) { icon = 22; valid = true; }
		if (cardType > 0 && cardType <= 400) valid = true;
		if (cardType >= 1001 && cardType <= 1999) valid = true;

		if (!valid) {
			switch (cardType) {
				case 901: icon = 18; break;
				case 902: icon = 17; break;
				case 903: icon = 13; break;
				case 904: icon = 16; break;
				case 905: icon = 19; break;
				case 909: icon = 20; break;
				default:
					if (cardType <= 999 && cardType >= 501) {
						break;
					}
					icon = -1;
				break;
			}
		}
		return (short)icon;
	}

	public static String getName(int itemId) {
		// Equipment names come from dataTable, consumable names from SkillTable, and other ids
		// give null.
		return (itemId < 0 || itemId > 99)
				? (itemId >= 100 && itemId <= 200 ? dataTable.getName(itemId) : null)
				: SkillTable.getNameOf(itemId);
	}

	public static void releaseDisplay() {
		// Setting no current displayable lets the MIDlet hand the screen over.
		Display.getDisplay(MainMidlet.instance).setCurrent((Displayable)null);
	}

	private static void markFlagX(int index) {
		// markFlagX marks the confirm button and markFlagW the back button. Both clear after
		// flagDuration frames in paintFrame.
		buttonPressed[index] = true;
		flagTimers[index] = flagDuration;
	}

	private static void markFlagW(int index) {
		buttonEnabled[index] = true;
		flagTimers[index] = flagDuration;
	}

	/**
	 * Moves the player one step in direction dir (0 down, 1 left, 2 right, 3 up). A 6 px step is
	 * tried first, then a 2 px step. When both are blocked, a blocker that can be pushed makes the
	 * player push 2 px, and otherwise the renderer steps the player itself.
	 */
	private void movePlayer(int dir) {
		int speed = 2;
		int moved = 0;
		// Each step counts down the poison timer.
		effectTimer--;
		player.counter = dir;
		player.imageId = dir;

		if (renderer.isFree(player, 6, player.counter, 12, 5)) {
			speed = 6;
			moved = 1;
		} else if (renderer.isFree(player, 2, player.counter, 12, 5)) {
			speed = 2;
			moved = 1;
		} else {
			moved = 0;
		}

		if (moved != 0) {
			switch (dir){
				case 0: player.posY += speed; break;
				case 1: player.posX -= speed; break;
				case 2: player.posX += speed; break;
				case 3: player.posY -= speed; break;
				default: break;
			}
			player.playPose(1);
			player.animator.setSequence(player.animIndex, (byte) 0);
			return;
		}

		int blocker = renderer.findBlocker(player, player.counter, 6);
		if (blocker > 0) {
			if (renderer.canPush(player, blocker)) {
				switch (dir) {
					case 0: player.posY += 2; break;
					case 1: player.posX -= 2; break;
					case 2: player.posX += 2; break;
					case 3: player.posY -= 2; break;
					default: break;
				}
				player.playPose(16);
			} else {
				renderer.step(player, dir);
				player.playPose(1);
			}
		} else {
			renderer.step(player, dir);
			player.playPose(1);
		}
	}

	private static boolean hasEntry(int level) {
		// Looks at the first enemyData row whose id is level. True when that row's type column is
		// 2.
		boolean found = false;
		for (int i = 0; i < enemyData.length; i++) {
			if (enemyData[i][0] != level) continue;
			if (enemyData[i][Monster.typeOffset] == 2) {
				found = true;
			}
			break;
		}
		return found;
	}

	public static ObjectList loadShop(int shopId) {
		// Reads the table on every call.
		short[][] shopTable = Gfx.readShortTable("/script/shop.att");
		ObjectList result = new ObjectList();
		boolean found = false;

		for (int i = 0; i < shopTable.length; i++) {
			if (shopTable[i][0] != shopId) continue;
			// The matching row's other columns become items with a count of 1. An unknown shop
			// gives null.
			for (int j = 0; j < shopTable[i].length - 1; j++) {
				result.add(new int[]{shopTable[i][j + 1], 1});
			}
			found = true;
			break;
		}
		if (found == false) {
			result = null;
		}
		return result;
	}

	/**
	 * Shifts the current mode into the history read by restoreMusic; entering mode 32 also clears
	 * fadeFinished.
	 */
	public final void setMode(int newMode) {
		previousMode = savedMode;
		savedMode = mode;
		mode = newMode;
		if (newMode == 32) {
			fadeFinished = false;
		}
	}

	/**
	 * Returns the three equipped items to the inventory and restores hp to maxHp.
	 */
	public final void resetUnit(int unitId) {
		// Does nothing except print when the hero is not in the roster.
		int index = indexOfHero(heroRoster, unitId);
		if (index == -1) {
			System.out.println("Wrong ! i can't find it");
		} else {
			((Hero)heroRoster.get(index)).active = false;
			((Hero)heroRoster.get(index)).ready = false;
			addItem(((Hero)heroRoster.get(index)).getEquipment(0), 1);
			addItem(((Hero)heroRoster.get(index)).getEquipment(1), 1);
			addItem(((Hero)heroRoster.get(index)).getEquipment(2), 1);

			// -1, -2 and -3 clear the three slots after the items went back.
			dataTable.apply(-1, ((Hero)heroRoster.get(index)));
			dataTable.apply(-2, ((Hero)heroRoster.get(index)));
			dataTable.apply(-3, ((Hero)heroRoster.get(index)));

			((Hero)heroRoster.get(index)).skillFlag = 7;
			((Hero)heroRoster.get(index)).hp = ((Hero)heroRoster.get(index)).maxHp;
			((Hero)heroRoster.get(index)).mana = ((Hero)heroRoster.get(index)).maxMana;

			// The hero left both lists, so both are rebuilt.
			refreshReadyHeroes();
			refreshActiveHeroes();
		}
	}


	@Override
	protected final void hideNotify() {
		extraFlag = true;
		if (midiPlayer != null) {
			try {
				midiPlayer.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Keys held when the canvas was hidden are forgotten.
		input.reset();
	}

	/**
	 * Adds a hero to the party by map target. A hero already in activeUnits becomes active, and
	 * ready if the team has room. A map unit 1006 or 1007 instead takes the place of hero slot 2
	 * or 4, keeping the higher level and each better skill, then joins the same way.
	 */
	public final void activateUnit(int target) {
		int mergeIdx = -1;
		for (int i = 0; i < activeUnits.size(); i++) {
			if (((Hero)activeUnits.get(i)).target != target) continue;
			((Hero)activeUnits.get(i)).active = true;
			if (dropCards.size() < maxActive) {
				((Hero)activeUnits.get(i)).ready = true;
			}
			refreshActiveHeroes();
			refreshReadyHeroes();
			return;
		}
		for (int i = 0; i < activeList.size(); i++) {
			if (((Unit)activeList.get(i)).target != target) continue;
			Hero hero = (Hero)activeList.get(i);
			switch (hero.unitId){
				case 1006: mergeIdx = 2; break;
				case 1007: mergeIdx = 4; break;
				default: mergeIdx = -1;  break;
			}
			if (mergeIdx > 0) {
				// the hero takes over the better attack and skills of the unit it replaces
				Unit donor = (Hero)activeUnits.get(mergeIdx);
				if (donor.lv > hero.lv) {
					hero.lv = donor.lv;
				}
				int matchIdx;
				boolean matched;
				for (int j = 0; j < donor.skills.size(); j++) {
					matchIdx = 0;
					matched = false;
					while (matchIdx < hero.skills.size()) {
						// For each skill of the replaced hero, a matching skill id takes the
						// higher level and its value. A skill the newcomer lacks is copied in.
						if (((int[])donor.skills.get(j))[0] == ((int[])hero.skills.get(matchIdx))[0]) {
							if (((int[])donor.skills.get(j))[1] > ((int[])hero.skills.get(matchIdx))[1]) {
								((int[])hero.skills.get(matchIdx))[1] = ((int[])donor.skills.get(j))[1];
								((int[])hero.skills.get(matchIdx))[2] = ((int[])donor.skills.get(j))[2];
							}
							matched = true;
						}
						matchIdx++;
					}
					if (!matched) {
						hero.skills.add(new int[]{
								((int[])donor.skills.get(j))[0],
								((int[])donor.skills.get(j))[1],
								((int[])donor.skills.get(j))[2]
						});
					}
				}
				if (donor.skills.size() > hero.skills.size()) {
					for (int j = hero.skills.size(); j < donor.skills.size(); j++) {
						hero.skills.add(((int[])donor.skills.get(j)));
					}
				}
				// The merged hero replaces the old one in save order.
				activeUnits.set(mergeIdx, hero);
			}
			hero.active = true;
			// dropCards is rebuilt first so the room check sees the current team.
			refreshReadyHeroes();
			if (dropCards.size() < maxActive) {
				hero.ready = true;
			}
			refreshActiveHeroes();
			refreshReadyHeroes();
			return;
		}
	}


	public final void selectItem(int index) {
		// Marks only the unit at index alive, and all others not.
		for (int i = 0; i < activeList.size(); i++) {
			if (i == index) {
				((Unit) activeList.get(i)).alive = true;
			} else ((Unit) activeList.get(i)).alive = false;
		}
	}

	public final void updateMusic() {
		if (midiPlayer != null) {
			// Music off stops the player.
			if (!musicEnabled == true) {
				try {
					midiPlayer.stop();
				} catch (MediaException e) {
					e.printStackTrace();
				}
			} else {
				// Plays only after the sound prompt and outside loading, while held is clear.
				if (!held && confirmed) {
					try {
						midiPlayer.start();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					try {
						midiPlayer.stop();
					} catch (MediaException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	public final void resetTimer() {
		// Restarts the tooltip: its step goes to 0 and the one-second wait begins again.
		animFrame = 0;
		timerStart = System.currentTimeMillis();
	}

	public final boolean isPositionFree() {
		// Tiles are 16 px: a player at 40, 70 is on tile 2, 4.
		return renderer.isTileFree(player.posX/16, player.posY/16);
	}
    /**
     * Draws the three-tab list panel with its money line and back button, plus the overlays stacked on
     * it. Layout sizes come from frame tables read through widthColumn and heightIndex. Images, tables
     * and the font are shared statics; the panel and dialog state belong to each instance.
     */

    public static int backButtonFrame = 14;
    public static int dialogIconFrame = 18;
    private static int moneyIconFrame = 28;
    private static int leftArrowFrame = 29;
    private static int rightArrowFrame = 30;
    public static int okButtonFrame = 15;
    public static int cancelButtonFrame = 17;
    public static int digitFrame = 19;
    private static int countDigitFrame = 30;
    /**
     * One flag per shop tab: true when the tab has goods. Tab keys skip unchecked tabs.
     */
    public boolean[] checkedFlags;

    /**
     * Each element of items is an int[] with the id at [0] and, outside the shop, the count at
     * [1]. items must be non-null, because the row loop reads it before any check. buttonIndex
     * picks the overlay: 0 allows the tooltip, 1 shows the action menu, 2 shows the detail or
     * member dialog.
     */
    public final void drawShopPanel(int x, int y, int w, int h, int visibleRows, ObjectList items) {
        // Example: x 42 and w 156 put the three tabs at 88, 112 and 135.
        int[] tabX = {w / 2 + x - 8 - 7 - 17, w / 2 + x - 8, w / 2 + x + 8 + 7};
        for (int i = 0; i < 3; i++) {
            if (i == this.selectedTab) {
                drawFrame(tabX[i] - 3, y + 1, 23, 20, 16774566);
                drawFrame(tabX[i] - 1, y + 3, 19, 16, 16759416);
            } else {
                drawFrame(tabX[i] - 1, y + 3, 19, 16, 12279846);
                // In the shop, a tab that is neither selected nor checked keeps its frame but
                // loses its icon.
                if (this.inShop && !this.checkedFlags[i]) {
                    continue;
                }
            }
            Gfx.drawSpriteRect(graphics, iconSheet, tabX[i], y + 3, this.iconRects[i]);
        }
        int leftArrowX = tabX[0] - 7 - buttonRects[leftArrowFrame][widthColumn];
        int rightArrowX = tabX[2] + 7 + 17;
        // The arrows move outward by 1 px in two of every four frames, which makes them pulse. In
        // the shop this happens only when two or more checkedFlags are true, because freeTabs
        // drops below zero only then.
        if (this.frameCounter % 4 >= 2) {
            if (this.inShop) {
                int freeTabs = 1;
                boolean[] arr = this.checkedFlags;
                for (boolean z : arr) {
                    if (z) {
                        freeTabs--;
                    }
                }
                if (freeTabs < 0) {
                    leftArrowX--;
                    rightArrowX++;
                }
            } else {
                leftArrowX--;
                rightArrowX++;
            }
        }
        Gfx.drawSpriteRect(graphics, uiImage, leftArrowX, y + 5, buttonRects[leftArrowFrame]);
        Gfx.drawSpriteRect(graphics, uiImage, rightArrowX, y + 5, buttonRects[rightArrowFrame]);
        int listY = y + 20;
        int listHeight = h - 20;
        drawFrame(x + 1, listY + 1, w, listHeight, 6890006);
        drawFrame(x, listY, w, listHeight, 16774566);
        // Row height is the icon height plus 4: 14 + 4 = 18.
        int boxHeight = this.iconRects[this.firstRow][heightIndex] + 4;
        for (int i = this.itemScroll; i < this.itemScroll + visibleRows && i < items.size(); i++) {
            if (items.index == i) {
                drawFrame(x + 8, listY + 8 + (i - this.itemScroll) * (boxHeight + 1), boxHeight, boxHeight, 16739958);
                drawFrame(x + 8 + boxHeight + 1, listY + 8 + (i - this.itemScroll) * (boxHeight + 1), w - 16 - 16 - 14, boxHeight, 16739958);
                graphics.setColor(16777215);
                // The highlighted item's id is kept for the count dialog and the price.
                this.chapterId = ((int[]) items.elementAt(i))[0];
            } else {
                drawFrame(x + 8, listY + 8 + (i - this.itemScroll) * (boxHeight + 1), boxHeight, boxHeight, 16762219);
                drawFrame(x + 8 + boxHeight + 1, listY + 8 + (i - this.itemScroll) * (boxHeight + 1), w - 16 - 16 - 14, boxHeight, 16762219);
                graphics.setColor(9597530);
            }
            int itemId = ((int[]) items.elementAt(i))[0];
            int iconX = x + 8 + 2;
            int iconY = listY + 8 + (i - this.itemScroll) * (boxHeight + 1) + 2;
            // Every id below 100 shares iconRects[0]. Higher ids choose an icon by category, and
            // category 0 also by type. An unmatched category or type draws no icon.
            if (itemId < 100) {
                // Ids below 100 share one consumable icon.
                Gfx.drawSpriteRect(graphics, iconSheet, iconX, iconY, this.iconRects[0]);
            } else {
                switch (dataTable.getCategory(itemId)) {
                    case 0:
                        switch (dataTable.getType(itemId)) {
                            case 1:
                                if (itemId != 105 && itemId != 111 && itemId != 112) {
                                    Gfx.drawSpriteRect(graphics, iconSheet, iconX, iconY, this.iconRects[this.categoryIconA]);
                                    break;
                                }
                                Gfx.drawSpriteRect(graphics, iconSheet, iconX, iconY, this.iconRects[this.categoryIconB]);
                                break;
                            case 2:
                                Gfx.drawSpriteRect(graphics, iconSheet, iconX, iconY, this.iconRects[this.categoryIconF]);
                                break;
                            case 3:
                                Gfx.drawSpriteRect(graphics, iconSheet, iconX, iconY, this.iconRects[this.categoryIconD]);
                                break;
                            case 4:
                                Gfx.drawSpriteRect(graphics, iconSheet, iconX, iconY, this.iconRects[this.categoryIconE]);
                                break;
                            case 5:
                                Gfx.drawSpriteRect(graphics, iconSheet, iconX, iconY, this.iconRects[this.categoryIconC]);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 1:
                        Gfx.drawSpriteRect(graphics, iconSheet, iconX, iconY, this.iconRects[this.secondRow]);
                        break;
                    case 2:
                        Gfx.drawSpriteRect(graphics, iconSheet, iconX, iconY, this.iconRects[this.thirdRow]);
                        break;
                    default:
                        break;
                }
            }
            switch (this.selectedTab) {
                case 0:
                    Gfx.drawTextScreen(graphics, SkillTable.getNameOf(((int[]) items.elementAt(i))[0]), x + 8 + boxHeight + 2 + 2, listY + 0 + 8 + (i - this.itemScroll) * (boxHeight + 1) + 1);
                    break;
                case 1:
                case 2:
                    switch (dataTable.getValueOf(((int[]) items.elementAt(i))[0])) {
                        case 1:
                            drawTextAt(2536048, dataTable.getName(((int[]) items.elementAt(i))[0]), x + 8 + boxHeight + 2 + 2, listY + 1 + 8 + (i - this.itemScroll) * (boxHeight + 1) + 1);
                            break;
                        case 2:
                            drawTextAt(10289325, dataTable.getName(((int[]) items.elementAt(i))[0]), x + 8 + boxHeight + 2 + 2, listY + 1 + 8 + (i - this.itemScroll) * (boxHeight + 1) + 1);
                            break;
                        default:
                            Gfx.drawTextScreen(graphics, dataTable.getName(((int[]) items.elementAt(i))[0]), x + 8 + boxHeight + 2 + 2, listY + 1 + 8 + (i - this.itemScroll) * (boxHeight + 1) + 1);
                            break;
                    }
                    break;
                default:
                    break;
            }
            // The right-hand number is measureText(id, 1) in the shop and the entry's count
            // otherwise. It is centred vertically on the row using the height of the
            // countDigitFrame glyph.
            if (this.inShop) {
                drawTextLine(measureText(((int[]) items.elementAt(i))[0], 1), graphics, x + w - 16 - 2, listY + 8 + (i - this.itemScroll) * (boxHeight + 1) + (boxHeight - spriteRects[countDigitFrame][heightIndex]) / 2, 0, 8);
            } else {
                drawTextLine(((int[]) items.elementAt(i))[1], graphics, x + w - 16 - 2, listY + 8 + (i - this.itemScroll) * (boxHeight + 1) + (boxHeight - spriteRects[countDigitFrame][heightIndex]) / 2, 0, 8);
            }
        }
        int lastRow = this.itemScroll + visibleRows - 1;
        // The scroll bar's last shown row stops at the list end.
        int lastVisibleRow = lastRow >= items.size() ? items.size() - 1 : lastRow;
        drawListBox(items, graphics, x + w - 8 - 7, listY + 8, 8, (boxHeight + 1) * visibleRows - 1, this.itemScroll, lastVisibleRow, visibleRows, 11224357, 16762219);
        Gfx.drawSpriteRect(graphics, uiImage, x + 0 + 8, listY + listHeight + 5, buttonRects[moneyIconFrame]);
        drawFrame(x + 8 + buttonRects[moneyIconFrame][widthColumn] + 5, listY + listHeight + 5, spriteRects[digitFrame][widthColumn] * 7, buttonRects[moneyIconFrame][heightIndex], 11224357);
        // Money is drawn in small digits, right-aligned in its box.
        drawTextLine(getMoney(), graphics, buttonRects[moneyIconFrame][widthColumn] + x + 8 + 5 + spriteRects[digitFrame][widthColumn] * 7 - 3, listY + listHeight + 5 + 1, 1, 8);
        drawCell(graphics, x + w - 8 - buttonRects[backButtonFrame][widthColumn], listY + listHeight + 5, GameConstants.backButton, buttonEnabled[0]);

        // The tooltip only shows in browse stage, one second after the last key.
        if (isTimeoutElapsed() && this.buttonIndex == 0 && items != null && items.size() != 0) {
            if (this.selectedTab == 0) {
                drawEquipSlot(((int[]) items.elementAt(items.index))[0], x + 8 + 10, listY + 8 + this.selectedRow * (boxHeight + 1) + 15, false);
            } else {
                drawEquipSlot(((int[]) items.elementAt(items.index))[0], x + 8 + 10, listY + 8 + this.selectedRow * (boxHeight + 1) + 15, true);
            }
        }

        // action menu for the selected entry
        if (this.buttonIndex == 1) {
            if (this.inShop) {
                // The shop's count dialog: 28 + 2 * 50 + 5 = 133 px wide and four lines tall.
                int dialogW = (spriteRects[0][widthColumn] << 1) + (buttonRects[dialogIconFrame][widthColumn] << 1) + 5;
                int dialogH = (spriteRects[0][heightIndex] << 1) + (font.getHeight() << 2) + 10;
                drawItemSlot((240 - dialogW) / 2, (320 - dialogH) / 2, dialogW, dialogH, ((int[]) items.elementAt(items.index))[0], false);
            } else {
                int iconYPos = listY + 8 + this.selectedRow * (boxHeight + 1) + 10;

                String dialogText;
                if (this.selectedTab == 0) {
                    dialogText = "\u4f7f\u7528";
                } else {
                    dialogText = "\u88c5\u5907";
                }
                drawOutline(x + 8 + 20, iconYPos, font.stringWidth(dialogText) << 1, (font.getHeight() << 1) + 8);
                // The highlight bar moves down one line, font height + 2, for each choiceIndex
                // value, so 0 marks the first option and 1 the second.
                drawFrame(x + 8 + 20 + 3, iconYPos + 3 + (font.getHeight() + 2) * this.choiceIndex, font.stringWidth(dialogText) * 3 / 2, font.getHeight(), 16739958);

                if (this.choiceIndex == 0) {
                    graphics.setColor(16777215);
                    // The use choice turns red for consumables 16 to 25, which cannot be used
                    // here.
                    if (this.selectedTab == 0 && this.shownItems.elementAt(this.shownItems.index) != null && ((int[]) this.shownItems.elementAt(this.shownItems.index))[0] >= 16 && ((int[]) this.shownItems.elementAt(this.shownItems.index))[0] <= 25) {
                        graphics.setColor(16711680);
                    }
                    Gfx.drawTextScreen(graphics, dialogText, x + 8 + 20 + 5, iconYPos + 4);
                    graphics.setColor(9597530);
                    if (this.selectedTab == 0) {
                        // The sell choice turns red for items whose price is negative.
                        if (this.shownItems.elementAt(this.shownItems.index) != null && medicineTable.getAttr(((int[]) this.shownItems.elementAt(this.shownItems.index))[0]) < 0) {
                            graphics.setColor(16711680);
                        }
                    } else if (this.shownItems.elementAt(this.shownItems.index) != null && dataTable.getSlot(((int[]) this.shownItems.elementAt(this.shownItems.index))[0]) < 0) {
                        graphics.setColor(16711680);
                    }
                    // In this branch the lines are 2 px lower than in the choiceIndex 1 branch.
                    Gfx.drawTextScreen(graphics, "\u5356\u51fa", x + 8 + 20 + 5, (iconYPos + 2) + (font.getHeight() + 4));
                } else {
                    graphics.setColor(9597530);
                    if (this.selectedTab == 0 && this.shownItems.elementAt(this.shownItems.index) != null && ((int[]) this.shownItems.elementAt(this.shownItems.index))[0] >= 16 && ((int[]) this.shownItems.elementAt(this.shownItems.index))[0] <= 25) {
                        graphics.setColor(16711680);
                    }
                    Gfx.drawTextScreen(graphics, dialogText, x + 8 + 20 + 5, iconYPos + 2);
                    graphics.setColor(16777215);
                    if (this.selectedTab == 0) {
                        if (this.shownItems.elementAt(this.shownItems.index) != null && medicineTable.getAttr(((int[]) this.shownItems.elementAt(this.shownItems.index))[0]) < 0) {
                            graphics.setColor(16711680);
                        }
                    } else if (this.shownItems.elementAt(this.shownItems.index) != null && dataTable.getSlot(((int[]) this.shownItems.elementAt(this.shownItems.index))[0]) < 0) {
                        graphics.setColor(16711680);
                    }
                    Gfx.drawTextScreen(graphics, "\u5356\u51fa", x + 8 + 20 + 5, (iconYPos + 2) + (font.getHeight() + 2));
                }
            }
        }

        // item detail, or the member list / sell confirmation
        if (this.buttonIndex == 2) {
            // With choiceIndex 1 and a positive getAttr (tab 0) or getSlot (other tabs), this shows
            // the item slot and sets countMode. Otherwise it shows the member list or the sell
            // confirmation.
            if (this.selectedTab == 0 && this.choiceIndex == 1 && medicineTable.getAttr(((int[]) this.shownItems.elementAt(this.shownItems.index))[0]) > 0
                    || this.selectedTab != 0 && this.choiceIndex == 1 && dataTable.getSlot(((int[]) this.shownItems.elementAt(this.shownItems.index))[0]) > 0) {
                this.countMode = true;
                int slotWidth = (spriteRects[0][widthColumn] << 1) + (buttonRects[dialogIconFrame][widthColumn] << 1) + 5;
                int slotHeight = (spriteRects[0][heightIndex] << 1) + (font.getHeight() << 2) + 10;
                drawItemSlot((240 - slotWidth) / 2, (320 - slotHeight) / 2, slotWidth, slotHeight, ((int[]) this.shownItems.elementAt(this.shownItems.index))[0], true);
            } else {
                this.countMode = false;
                // The dialog is six characters wide plus two corners.
                int dialogWidth = (spriteRects[0][widthColumn] << 1) + font.stringWidth("\u554a") * 6;
                // The height allows one line per heroRoster entry, 2 px per candidate, top and
                // bottom borders, the OK button and one extra line.
                int dialogHeight = (font.getHeight() + 2) * this.heroRoster.size() + this.candidates.size() * 2 + (spriteRects[0][heightIndex] << 1) + spriteRects[okButtonFrame][heightIndex] + font.getHeight() + 2;
                int dialogX = (240 - dialogWidth) / 2;
                int dialogY = (320 - dialogHeight) / 2;
                int lineSpacing = font.getHeight() + 2;
                // Steps 0 and 1 only advance, so the panel first appears on the third call. Step 3
                // closes it: it resets dialogStep and steps buttonIndex back to 1, or to 0 when
                // actionTaken is set.
                switch (this.dialogStep) {
                    case 0:
                        this.dialogStep++;
                        break;
                    case 1:
                        this.dialogStep++;
                        break;
                    case 2:
                        drawPanel(dialogX, dialogY, dialogWidth, dialogHeight);
                        if (this.choiceIndex == 1) {
                            if (this.selectedTab != 0 && dataTable.getSlot(((int[]) this.shownItems.elementAt(this.shownItems.index))[0]) > 0) {
                                // The sell question and its one-tenth price.
                                drawTextAt(16777215, "\u786e\u5b9a\u5356\u51fa\uff1f", dialogWidth / 2 + dialogX - font.stringWidth("\u786e\u5b9a\u5356\u51fa\uff1f") / 2, spriteRects[0][heightIndex] + dialogY);
                                drawTextAt(16777215, "\u5356\u4ef7" + (dataTable.getSlot(((int[]) this.shownItems.elementAt(this.shownItems.index))[0]) / 10), dialogX + dialogWidth / 2 - font.stringWidth("\u5356\u4ef7" + (dataTable.getSlot(((int[]) this.shownItems.elementAt(this.shownItems.index))[0]) / 10)) / 2, spriteRects[0][heightIndex] + dialogY + font.getHeight() + 1);
                            }
                        } else {
                            // One row per candidate, each lineSpacing + 1 px below the last. The
                            // row at activeColumn is highlighted.
                            for (int i = 0; i < this.candidates.size(); i++) {
                                if (this.activeColumn == i) {
                                    drawFrame(spriteRects[0][widthColumn] + dialogX, spriteRects[0][heightIndex] + dialogY + (lineSpacing + 1) * i, dialogWidth - spriteRects[0][widthColumn] * 2, font.getHeight() + 2, 16774566);
                                    graphics.setColor(13139535);
                                    // A candidate is red when its level is below the cost. For
                                    // item 27 it is also red when no skill can rise or it has no
                                    // skills.
                                    if (((Hero) this.candidates.elementAt(i)).lv < dataTable.getCost(((int[]) this.shownItems.elementAt(this.shownItems.index))[0])) {
                                        graphics.setColor(16711680);
                                    }
                                    if (((int[]) this.shownItems.elementAt(this.shownItems.index))[0] == 27) {
                                        boolean skillsMaxed = true;
                                        for (int j = 0; j < ((Hero) this.candidates.elementAt(i)).skills.size(); j++) {
                                            if (((int[]) ((Hero) this.candidates.elementAt(i)).skills.elementAt(j))[1] < 10 && ((int[]) ((Hero) this.candidates.elementAt(i)).skills.elementAt(j))[0] != 29) {
                                                skillsMaxed = false;
                                            }
                                        }
                                        if (skillsMaxed) {
                                            graphics.setColor(16711680);
                                        }
                                        if (((Hero) this.candidates.elementAt(i)).skills.size() == 0) {
                                            graphics.setColor(16711680);
                                        }
                                    }
                                    Gfx.drawTextScreen(graphics, ((Hero) this.candidates.elementAt(i)).getName(), dialogX + dialogWidth / 2 - font.stringWidth(((Hero) this.candidates.elementAt(i)).getName()) / 2, spriteRects[0][heightIndex] + dialogY + (lineSpacing + 1) * i + 1);
                                } else {
                                    drawFrame(spriteRects[0][widthColumn] + dialogX, spriteRects[0][heightIndex] + dialogY + (lineSpacing + 1) * i, dialogWidth - spriteRects[0][widthColumn] * 2, font.getHeight() + 2, 16762219);
                                    graphics.setColor(9597530);
                                    if (((Hero) this.candidates.elementAt(i)).lv < dataTable.getCost(((int[]) this.shownItems.elementAt(this.shownItems.index))[0])) {
                                        graphics.setColor(16711680);
                                    }
                                    if (((int[]) this.shownItems.elementAt(this.shownItems.index))[0] == 27) {
                                        boolean skillsMaxed = true;
                                        for (int j = 0; j < ((Hero) this.candidates.elementAt(i)).skills.size(); j++) {
                                            if (((int[]) ((Hero) this.candidates.elementAt(i)).skills.elementAt(j))[1] < 10 && ((int[]) ((Hero) this.candidates.elementAt(i)).skills.elementAt(j))[0] != 29) {
                                                skillsMaxed = false;
                                            }
                                        }
                                        if (skillsMaxed) {
                                            graphics.setColor(16711680);
                                        }
                                        if (((Hero) this.candidates.elementAt(i)).skills.size() == 0) {
                                            graphics.setColor(16711680);
                                        }
                                    }
                                    Gfx.drawTextScreen(graphics, ((Hero) this.candidates.elementAt(i)).getName(), dialogX + dialogWidth / 2 - font.stringWidth(((Hero) this.candidates.elementAt(i)).getName()) / 2, spriteRects[0][heightIndex] + dialogY + (lineSpacing + 1) * i + 1);
                                }
                                // Heroes in state 2 show a status icon, 6 of every 12 frames.
                                if (((Hero) this.candidates.elementAt(i)).state == 2) {
                                    if (BattleController.backdrop == null) {
                                        BattleController.backdrop = Gfx.loadImage("/estate.png");
                                    }
                                    if (this.frameCounter % 12 > 5) {
                                        Gfx.drawSprite(graphics, BattleController.backdrop, dialogX + 15, spriteRects[0][heightIndex] + dialogY + (lineSpacing + 1) * i, 0, 0, 15, 15);
                                    }
                                }
                            }
                        }
                        if (this.selectedTab == 0 && this.choiceIndex == 1 && medicineTable.getAttr(((int[]) this.shownItems.elementAt(this.shownItems.index))[0]) > 0) {
                            break;
                        }
                        // OK and cancel use the button flags of stage 2.
                        drawCell(graphics, spriteRects[0][widthColumn] + dialogX, dialogY + dialogHeight - spriteRects[0][heightIndex] - spriteRects[okButtonFrame][heightIndex], GameConstants.confirmButton, buttonPressed[2]);
                        drawCell(graphics, dialogX + dialogWidth - spriteRects[0][widthColumn] - spriteRects[cancelButtonFrame][widthColumn], dialogY + dialogHeight - spriteRects[0][heightIndex] - spriteRects[cancelButtonFrame][heightIndex], GameConstants.cancelButton, buttonEnabled[2]);
                        break;
                    case 3:
                        this.dialogStep = 0;
                        this.buttonIndex--;
                        if (this.actionTaken) {
                            this.buttonIndex = 0;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public final void drawMessage(int x, int y, String text, int maxWidth) {
        // The fourth argument goes on as drawStyledText's style: 1 thin outline, 2 bold shadow.
        drawStyledText(x, y, text, maxWidth, 6890006, 16777215);
    }

    public final void drawDialog(int y, int h, int[] bgColors, String speakerName) {
        // Full-width dialog box in the given colours with the frame corners.
        drawPanel(0, y, 240, h, bgColors);

        if (speakerName != null) {
            Gfx.drawGradientBar(graphics, 16680989, 16774543, 7, y + 6, 226, 226, font.getHeight() + 3, true);
            graphics.setColor(16777215);

            String spacedName = "";
            for (int i = 0; i < speakerName.length(); i++) {
                spacedName += speakerName.charAt(i);
            }

            // The speaker's name is drawn twice, 1 px apart, to look bold.
            Gfx.drawTextScreen(graphics, "[ " + spacedName + " ]", 15, y + 8);
            Gfx.drawTextScreen(graphics, "[ " + spacedName + " ]", 16, y + 8);
        }
        drawWindowFrame(0, y, 240, h);
    }

    public final void loadFormation(int mapIndex, String description, int[][][] pixels) {
        // The NPC must exist: findItemIndex returns -1 for an unknown id.
        int idx = findItemIndex(mapIndex);
        ((ObjectRenderRequest) this.activeList.elementAt(idx)).label = description;
        ((ObjectRenderRequest) this.activeList.elementAt(idx)).frameData = pixels;
    }

	/**
	 * Map renderer, created by runStage and kept for the whole game.
	 */
	public static MapRenderer renderer;
	public static Painter textPainter;
	/**
	 * Text painter for the battle, created by the battle loader and dropped by the map loader.
	 */
	public static Painter listPainter;
	/**
	 * Map script runner. A new game replaces it so old task states do not carry over.
	 */
	public static ScriptRunner dialog;
	public static ShopPanel gameData;
	public static boolean introFlag;
	public static Image overlayImage;

	public static boolean frameReady = false;

	/**
	 * Rows in buttonRects of the header tab caps and buttons.
	 */
	public static int
		buttonRow = 8,
		iconBaseA = 12,
		backButtonIndex = 14,
		iconBaseC = 16,
		bottomIndex = 18,
		iconBaseE = 20,
		border = 22;

	/**
	 * Rows in spriteRects and the size of the standard panel.
	 */
	public static int
		frameA = 0,
		cornerIndex = 4,
		bottomRow = 15,
		panelWidth = 176,
		panelHeight = 208;

	/**
	 * Three button flag sets, one for each screen stage.
	 */
	private static int phaseCount = 3;
	private static boolean[] buttonEnabled = new boolean[phaseCount];
	private static boolean[] buttonPressed = new boolean[phaseCount];
	private static int[] flagTimers = new int[phaseCount];

	/**
	 * Slots read by the title's continue card.
	 */
	private static int heroCount = 3;

	/**
	 * Logo pictures for mode 0, freed when the logo ends.
	 */
	private Image[] logoImages;

	/**
	 * Monsters built for the next battle. The controller keeps them after setup.
	 */
	private ObjectList battleUnits;

	/**
	 * Music path played when the map reloads after a battle.
	 */
	public String infoText;

	/**
	 * Frame count of the logo. A byte is enough for 2 * logoFrames.
	 */
	private byte frameTick;

	private boolean playerInList;

	/**
	 * Counts down each map frame except while a pay window is open. Once it is negative, a locked
	 * tip runs its animation.
	 */
	private int scrollEnd;

	private boolean locked;

	/**
	 * Title background built once when phase 1 starts. The card menu draws over it.
	 */
	private Image screenBuffer;

	private Graphics dialogHandler;

	private String bannerText;

	/**
	 * Battle background chosen from the stage.
	 */
	private Image battleScene;

	/**
	 * Counts finished battles. The automatic pay window only opens after an even count.
	 */
	private int battleCount;

	/**
	 * Lines visible and lines total of a scrolling page.
	 */
	private int scrollRange;

	private int scrollSpan;
	
	private int keyBitsReleased;
	/** KeyState maps key 5 to 262144 instead of 32 while this is set. */
	public static boolean centerKeyEnabled;
	/** The text colour and fade the cut-scene scripts set for the dialog panel. */
	public static TextStyle defaultTextStyle = new TextStyle();
	/** Set by the battle, read by the cut-scene script (its delay). */
	public static int effectLevel;
	/** The mode a shop opens in: the map mode, whose input goes to handleShopInput while it is open. */
	public static final int SHOP_SCREEN = 10;
	/** The game canvas, for code that needs its size before a frame is painted. */
	public static Game screen;
	/** The battle's number/text line (BattleController's showCount), under both names the battle uses. */
	public static com.game.battle.SymbolFont symbolFont = new com.game.battle.SymbolFont(), digits = symbolFont;

	/**
	 * run loops while this is true. Title card 7 clears it.
	 */
	private boolean initialized = true;
	
	/**
	 * Guard so paintFrame never runs twice at once. Set at the start and cleared at the end.
	 */
	private boolean finished = false;

	private int oddsSoloOne;
	private int oddsSoloTwo;
	private int oddsDuoTwo;

	private int oddsDuoThree;
	private int oddsDuoFour;
	private int oddsTrioThree;
	private int oddsTrioFour;

	/**
	 * Frames the logo stays up before the blank half.
	 */
	private byte logoFrames;
	/**
	 * Heroes sent into the next battle.
	 */
	private ObjectList emptyCards;
	/**
	 * Rise of the poison number: 2 px per frame up to 20.
	 */
	private int effectOffset;
	/**
	 * Counts down on the map. The automatic pay window waits for it to pass 0.
	 */
	private int blinkCounter;
	
	@Override
	protected final void paint(Graphics graphics) {
		// A frame that fails to load a resource is dropped: finished and Game.graphics are cleared
		// so the next repaint draws again.
		try {
			paintFrame(graphics);
		} catch (IOException e) {
			e.printStackTrace();
			finished = false;
			Game.graphics = null;
		}
	}

	private final void paintFrame(Graphics graphics) throws IOException {
		if (!finished) {
			finished = true;
			Game.graphics = graphics;
			graphics.setFont(font);
			// Pressed button flags wear off after their frame count.
			for(int i = 0; i < phaseCount; i ++){
				if(flagTimers[i] > 0){
					--flagTimers[i];
					if(flagTimers[i] == 0){
						buttonPressed[i] = false;
						buttonEnabled[i] = false;
					}
				}
			}
			// After the canvas was hidden, only a resume prompt shows until 5 is pressed, which
			// restarts music and clears the keys.
			if(extraFlag){
				fillRect(0, 0, 240, 320, 0);
				Game.graphics.setColor(0xffffff);
				Gfx.drawTextScreen(Game.graphics, "按5键继续", (240 - font.stringWidth("按5键继续")) / 2, (320 - font.getHeight()) / 2);
				if(input.isPressed(32) || input.isPressed(262144)){
					extraFlag = false;
					updateMusic();
					resetStage(2);
				}
				finished = false;
				Game.graphics = null;
				return;
			}
			
			// keys that went down since the previous frame
			keyBitsPressed = ~keyBitsLast & keyBitsHeld;
			// This must follow the line above, which needs last frame's value. Example: keyBitsLast
			// 0b0100 and keyBitsHeld 0b0110 give keyBitsPressed 0b0010.
			keyBitsLast = keyBitsHeld;
			
			// First the current mode is drawn, then its key handler runs below.
			switch(mode){
			case 0:
				if(logoImages == null){
					logoImages = new Image[1];
					logoImages[0] = loadImage("logob");
				}
				// The logo shows while frameTick is below logoFrames, nothing is drawn for the next
				// logoFrames frames, and at twice logoFrames the logo is freed and the intro starts.
				// With logoFrames 10, frames 0 to 9 show the logo and frame 20 switches.
				if(frameTick / logoFrames <= 0){
					Game.graphics.setColor(0xffffff);
					Game.graphics.fillRect(0, 0, 240, 320);
					Game.graphics.drawImage(logoImages[0], (240 - logoImages[0].getWidth()) >> 1, (320 - logoImages[0].getHeight())  >> 1, 20);
				}else if(frameTick / logoFrames == 2){
					logoImages = null;
					System.gc();
					mode = 35;
					frameTick = 0;
					break;
				}
				++frameTick;
				break;
			case 1:
				runStage();
				break;
			case 2:
				headVisible = true;
				introFlag = false;
				// The opening fade: the first seven frames raise the battle controller's alpha
				// limit step by step over the background. The first two frames are plain white.
				if(++introTimer < 8 && phase == 0){
					Game.graphics.setClip(0, 0, 240, 320);
					Gfx.drawImage(Game.graphics, leftLayer, BattleController.shakeX, BattleController.shakeY);
					BattleController.colorMask = 0xffffff;
					switch(introTimer){
					case 1:
					case 2:
						BattleController.alphaLimit = 0x1f;
						BattleController.palette = null;
						break;
					case 3:
					case 4:
						BattleController.alphaLimit = 0x24;
						BattleController.palette = null;
						break;
					case 5:
					case 6:
						BattleController.alphaLimit = 0x2a;
						BattleController.palette =  null;
						break;
					case 7:
					case 8:
						BattleController.alphaLimit = 0x33;
						BattleController.palette =  null;
						break;
					case 9:
					case 10:
						BattleController.alphaLimit = 0x3f;
						BattleController.palette =  null;
						break;
					case 11:
					case 12:
						BattleController.alphaLimit = 0x55;
						BattleController.palette =  null;
						break;
					default:
						if(introTimer == 7)
							BattleController.palette = null;
						BattleController.alphaLimit = 0x7f;
					break;
					}
					if(introTimer == 1 || introTimer == 2){
						Game.graphics.setClip(0, 0, 240, 320);
						Game.graphics.setColor(0xffffff);
						Game.graphics.fillRect(0, 0, 240, 320);
					}else
						BattleController.fillBuffer(null, Game.graphics, 240, 320);
				}
				if(phase == 0){
					if(introTimer > 8){
						Game.graphics.setClip(0, 0, 240, 320);
						Gfx.drawImage(Game.graphics, leftLayer, BattleController.shakeX, BattleController.shakeY);
					}
					// The title overlay is revealed downwards over 6 frames.
					if(introTimer > 13){
						Game.graphics.setClip(10, 17, overlayMenu.getWidth(), (introTimer - 13) * overlayMenu.getHeight() / 6);
						Game.graphics.drawImage(overlayMenu, 10, 17, 0x14);
					}
					if(introTimer > 20){
						// The logo is revealed from the left over 10 frames.
						Gfx.drawSprite(Game.graphics, comLogoImage, 120 - comLogoImage.getWidth() / 2, 293, 0, 0, (introTimer - 20) * comLogoImage.getWidth() / 10, comLogoImage.getHeight());
						if(introTimer > 30){
							introTimer = 30;
							// The prompt blinks 5 frames on and 5 off.
							if(frameCounter % 10 > 4){
								Game.graphics.setClip(0, 0, 240, 320);
								Game.graphics.setColor(0x368fb5);
								Game.graphics.drawString("请按5键继续", 119, 266, 17);
								Game.graphics.drawString("请按5键继续", 121, 266, 17);
								Game.graphics.drawString("请按5键继续", 120, 265, 17);
								Game.graphics.drawString("请按5键继续", 120, 267, 17);
								Game.graphics.drawString("请按5键继续", 119, 265, 17);
								Game.graphics.drawString("请按5键继续", 119, 267, 17);
								Game.graphics.drawString("请按5键继续", 121, 265, 17);
								Game.graphics.drawString("请按5键继续", 121, 267, 17);
								Game.graphics.setColor(0xffffff);
								Game.graphics.drawString("请按5键继续", 120, 266, 17);
							}
							// Pressing 5 starts phase 1. The dimmed background is drawn into a
							// buffer once and the source image is freed.
							if(introTimer >= 30 && input.isPressed(32)){
								
								BattleController.palette = null;
								BattleController.alphaLimit = 0x2a;
								
								phase = 1;
								screenBuffer = Image.createImage(240, 320);
								dialogHandler = screenBuffer.getGraphics();
								
								dialogHandler.drawImage(leftLayer, 0, 0, 20);
								BattleController.fillBuffer(null, dialogHandler, 240, 320);
								
								leftLayer = null;
							}
						}
					}
				}else{
					Game.graphics.drawImage(screenBuffer, 0, 0, 0x14);
					Game.graphics.setClip(120 - comLogoImage.getWidth() / 2, 293, comLogoImage.getWidth(), comLogoImage.getHeight());
					drawImageFrame(comLogoImage, 0, 0, comLogoImage.getWidth(), comLogoImage.getHeight(), 120 - comLogoImage.getWidth() / 2, 293, 0);
					if(loadScreenOpen){
						if(updateScreen()){
							loadScreenOpen = false;
						}
					}else{
					
						int rowWidth = cardRects[0][2] * titleCards.size();
						int cardHeight = cardRects[0][3];
						// Cards are centered using card 0's width: width 20 and 8 cards give
						// rowWidth 160 and startX 39. startY puts the cards' bottom edge at y
						// 160.
						int startX = (240 - (rowWidth + 2)) / 2;
						int startY = 160 - cardHeight;
						// One more card shows each frame until all eight are out.
						int length = introTimer < titleCards.size() ? introTimer : titleCards.size();
						if(introTimer > titleCards.size()){
							int frame = introTimer - titleCards.size();
							// The arrow sits 4 px left of the selected slot. Slots are card width
							// + 2 apart, so with 26 px cards card 2's arrow starts at startX + 52
							// - 4.
							Gfx.drawSprite(Game.graphics, arrowImage, titleCards.index * (cardRects[0][2] + 2) + startX - 4,
									startY - 20, 0, 0, arrowImage.getWidth(), (frame - 1) * arrowImage.getHeight() / 6);
						}
						for(int i = 0; i < length; ++i){
							int cardIndex = (Integer) titleCards.get(i);
							Gfx.drawSprite(Game.graphics, bottomLayer, (cardRects[cardIndex][2] + 2) * i + startX, startY,
									cardRects[cardIndex][0], cardRects[cardIndex][1], cardRects[cardIndex][2], cardRects[cardIndex][3]);
						}
						if(introTimer > titleCards.size()){
							if(input.isPressed(32784)){
								--titleCards.index;
								titleCards.index = titleCards.index < 0 ? titleCards.size() - 1 : titleCards.index;
								// Resetting introTimer to the card count replays the arrow reveal.
								introTimer = titleCards.size();
								break;
							}else if(input.isPressed(65600)){
								++titleCards.index;
								titleCards.index = titleCards.index > titleCards.size() - 1 ? 0: titleCards.index;
								introTimer = titleCards.size();
								break;
							}else if(input.isPressed(266272)){
								// Cards: 0 new game, 1 load, 2 info page, 3 music, 4 help, 5
								// download, 6 about, 7 exit.
								switch(titleCards.index){
								case 0:
									// 开始游戏
									leftLayer = null;
									comLogoImage = null;
									overlayMenu = null;
									bottomLayer = null;
									arrowImage = null;
									
									introTimer = 0;
									titleCards = null;
									
									headVisible = false;
									
									firstLoad = true;
									
									startTime = System.currentTimeMillis();
	
									// 释放标题画面资源
									leftLayer = null;
									comLogoImage = null;
									titleCards = null;
									screenBuffer = null;
									dialogHandler = null;
	
									mode = 1;
									break;
								case 1:
									// 继续游戏
									// 加载UI素材
									uiImage = Gfx.loadImage("/UI/ui_2.png");
									miniFaceImage = Gfx.loadImage("/face/face_mini.png");
	
									//加载角色数据
									for(int i = 0; i < heroCount; i ++){
										firstLoad = true;
										try {
											loadRecord(i);
										} catch (IOException e) {
											e.printStackTrace();
										}
									}
									firstLoad = false;
									initScreen();
									
									frameCount = 1;
	
									countA = 0;
									// loadScreenOpen makes the next phase-1 frames run updateScreen
									// instead of the card menu until updateScreen returns true.
									loadScreenOpen = true;
									saveScreenOpen = false;
									
									menuActive = false;
									break;
								case 2:
									// 口袋精灵
									textPainter.setActive(false);
									textPainter.loadText("/script/word.att", 8, Integer.toString(10));
									textPainter.layout(font, 4, 160, 10000);
									
									bannerImage = Gfx.loadImage("/KDJLlog96.png");
									
									scrollOffset = 0;
									// Lines per page: with a 12 px font, 220 / 15 = 14.
									scrollRange = 220 / (font.getHeight() + 3);
									scrollSpan = textPainter.lineCount();
									
									bannerText = "口袋精灵";
									
									mode = 200;
									
									break;
								case 3:
									mode = 23;
									
									break;
								case 4:
									// 帮助
									mode = 4;
									textPainter.clear();
									textPainter.loadText("/script/word.att", 0);
									textPainter.layout(font, 4, 160, 10000);
									textPainter.setActive(false);
									
									scrollOffset = 0;
									scrollRange = 220 / (font.getHeight() + 3);
									scrollSpan = textPainter.lineCount();
									
									bannerText = "帮助";
									
									break;
								case 5:
									try {
										MainMidlet.instance.openUrl("http://download.example/game.jad");
									}catch (Exception e) {
										e.printStackTrace();
									}
									
									break;
								case 6:
									// 关于
									mode = 5;
									textPainter.clear();
									textPainter.loadText("/script/word.att", 1);
									textPainter.layout(font, 4, 160, 10000);
									textPainter.setActive(false);
									
									scrollOffset = 0;
									scrollRange = 220 / (font.getHeight() + 3);
									scrollSpan = textPainter.lineCount();
									
									bannerText = "关于";
									break;
								case 7:
									// 退出
									initialized = false;
									break;
								}
							}
						}
					}
				}
				break;
			case 4:
			case 5:
				// 帮助
				// 关于
				if (input.isPressed(274464)) {
					mode = 2;
				} else if (input.isPressed(131328)) {
					// 向下移动屏幕
					if (scrollRange < scrollSpan) {
						++scrollOffset;
						if (scrollOffset + scrollRange > scrollSpan) {
							scrollOffset = 0;
						}
					}
				} else if (input.isPressed(16388)) {
					// 向上移动屏幕
					if (scrollRange < scrollSpan) {
						--scrollOffset;
						if (scrollOffset < 0) {
							scrollOffset = scrollSpan - scrollRange;
						}
					}
				}
				if(leftLayer == null){
					leftLayer = Gfx.loadImage("/screen_title.png");
				}
				Game.graphics.setClip(0, 0, 240, 320);
				Gfx.drawImage(Game.graphics, leftLayer, BattleController.shakeX, BattleController.shakeY);
				BattleController.fillBuffer(null, Game.graphics, 240, 320);
	
				drawBox(30, 25, 180, 240, 0xa6bb, false);
				drawBox(32, 27, 176, 236, 0xa8f1f7, true);
				
				drawButtonIcon(Game.graphics, 35, 270);
				drawTitleButton(Game.graphics, 190, 270);
				
				drawShadowText(120, font.getHeight() / 2 + 28, bannerText, 0x34aec9, 0xffffff);
				drawTextBlockFrame(textPainter, scrollOffset, 35, font.getHeight() + 30 + 4, 170, 220 - font.getHeight() + 4, 0x34aec9);
				drawProgressBar(scrollOffset, scrollRange, scrollSpan, 200, font.getHeight() + 30, 3, 220 - font.getHeight(), 0xa6bb, 0xa8f1f7);
				
				Game.graphics.setClip(120 - comLogoImage.getWidth() / 2, 293, comLogoImage.getWidth(), comLogoImage.getHeight());
				drawImageFrame(comLogoImage, 0, 0, comLogoImage.getWidth(), comLogoImage.getHeight(), 120 - comLogoImage.getWidth() / 2, 293, 0);
				break;
			case 10:
				// 关卡绘制
				if ((!saveScreenOpen) && (!inShop) && (!loadScreenOpen) && (!active) && gameData.selectStep != 2) {
					renderer.focusOn(player);
					renderer.render(Game.graphics);
					Gfx.drawGradientBar(Game.graphics, 0xffd02f, 0xe78120, -1, 305, spriteRects[cornerIndex][widthColumn] + 31 + 5, 0x10, 0x10, false);
					drawCornerFrame(-spriteRects[cornerIndex][widthColumn], 302, (spriteRects[cornerIndex][widthColumn] << 1) + 31 + 6, 35);
					Gfx.drawSprite(Game.graphics, bufferImage, 5, 306, 0, 13, 31, 13);
					Gfx.drawGradientBar(Game.graphics, 0xffd02f, 0xe78120, 209 - spriteRects[cornerIndex][widthColumn] - 6, 305, spriteRects[cornerIndex][widthColumn] + 31 + 5, 0x10, 0x10, false);
					drawCornerFrame(209 - spriteRects[cornerIndex][widthColumn] - 6, 302, (spriteRects[cornerIndex][widthColumn] << 1) + 31 + 6, 35);
					Gfx.drawSprite(Game.graphics, bufferImage, 203, 306, 0, 0, 31, 13);
				}
				if(inShop && needsRedraw && busy && !active){
					renderer.render(Game.graphics);
					needsRedraw = false;
					busy = false;
				}
				drawFade(renderer.lightLayer);
				if(animatingUnits){
					// When a face dialog page ends, the next page of the talking unit starts.
					// After the last page the unit is selected and talking ends.
					if(dialogPanel.updateFaceDialog()){
						for(int i = 0; i < activeList.size(); ++i){
							if (((Unit)activeList.get(i)).flipped){
								if(((Unit)activeList.get(i)).frames + 1 >=  ((Unit)activeList.get(i)).frameData.length){
									((Unit)activeList.get(i)).frames = 0;
									selectItem(i);
									animatingUnits = false;
								}else{
									((Unit)activeList.get(i)).frames++;
									dialogPanel.setNodes(((ObjectRenderRequest)activeList.get(i)).frameData[((Unit)activeList.get(i)).frames]);
								}
							}
						}
					}else
						break;
				}
				// While the save screen is open, nothing else in the map frame runs.
				if(saveScreenOpen){
					if(updateScreen()){
						saveScreenOpen = false;
					}else
						break;
				}
				if(inShop){
					gameData.updateShop();
				}
				
				if(codeIndex == 6){
					// Window 6 opens by itself after an even battle count, once blinkCounter is
					// used up and no menu is open.
					if(battleCount % 2 == 0 && blinkCounter-- < 0 && !menuOpen){
						active = true;
					}
				}
				if(active){
					updatePayWindow((240 - panelWidth) / 2, (320 - panelHeight) / 2, panelWidth, panelHeight, codeIndex);
				}
				--scrollEnd;
				if(active){
					++scrollEnd;
				}
				if(locked  && scrollEnd < 0){
					if(dialogPanel.updateTipAnimation()){
						locked = false;
					}
				}
				if (!effectPlaying) {
					battleController.digitImage = null;
				} else {
					if (effectOffset < 20) {
						// The poison number rises 2 px per frame above the player.
						battleController.drawNumber(Game.graphics, 1, player.posX - (Camera.x), player.posY - player.animator.frameHeight(player.poseSequence) - effectOffset - (Camera.y), 1, 0);
						effectOffset += 2;
					}
					// Two frames of green tint mark each poison tick.
					if(effectOffset == -4 || effectOffset == -2){
						Gfx.drawFadedRect(Game.graphics, 0, 0, 240, 320, 0xff00, 0x90);
					}
					if(effectTimer <= 0){
						effectTimer = 12;
						effectPlaying = false;
						effectOffset = -6;
						// Units in state 2, which case 14 reports as poisoned, lose one hp
						// per round but never drop below 1. Once at 1 they move to state 7. The
						// effect keeps playing while any unit still lost a point.
						for (int i = 0; i < heroRoster.size(); ++i) {
							if (((Unit)heroRoster.get(i)).state == 2 ){
								if(((Unit)heroRoster.get(i)).hp > 1){
									effectPlaying = true;
									--((Unit)heroRoster.get(i)).hp;
								}else{
									((Unit)heroRoster.get(i)).state = 7;
								}
							}
						}  
					}
				}
				
				updateSlideAction();
				break;
			case 11:
				battleController.paint(Game.graphics);
				battleController.update(input);
				updateSlide();
				// When the battle ends, paused and dirty decide the next mode. Paused and dirty
				// both reload the map (mode 14), and any other end goes to the defeat screen (mode
				// 36).
				if (BattleController.battleOver) {
					player.setState(2);
					if (BattleController.paused) {
						mode = 14;
						for (int i = 0; i < enemies.size(); ++i) {
							ObjectRenderRequest entity = (ObjectRenderRequest) enemies.get(i);
							if (entity.pendingFlag) {
								entity.pendingFlag = false;
								entity.moving = false;
								for (int tgId = 0; tgId < renderer.entries.size(); ++tgId) {
									MapEntry trigger = (MapEntry) renderer.entries.get(tgId);
									if (trigger.name.equals(renderer.currentMapName)) {
										for (int j = 0; j < trigger.points.length; ++j) {
											if (!trigger.flags[j]){
												// Triggers of the current map whose 32 px tile
												// matches the monster's are set. Example: baseX +
												// boxX = 70 is tile 2.
												if (((entity.baseX + (entity.boxX)) / 32 == trigger.points[j][0] && (entity.baseY + (entity.boxY)) / 32 == trigger.points[j][1])) {
													trigger.flags[j] = true;
												}
											}
										}
									}
								}
							}
						}
					} else if (BattleController.dirty) {
						mode = 14;
						for (int i = 0; i < enemies.size(); ++i) {
							if (((ObjectRenderRequest)enemies.get(i)).pendingFlag){ 
								((ObjectRenderRequest)enemies.get(i)).pendingFlag = false;
								((ObjectRenderRequest)enemies.get(i)).moving = true;
							}
						}
					} else {
						mode = 36;
					}
				}
				break;
			case 12:
				drawTitle();
				switch(loadPercent){
				case 1:
					//初始化战斗
					held = true;
					
					updateMusic();
					
					dirty = false;
					
					loadPercent = 19;
					break;
				case 20:
					releaseResources();
					
					// 释放对话框资源
					dialogPanel.faceImage = null;
					
					loadPercent = 39;
					break;
				case 40:
					short[][] temp = enemyData;
					enemyData = Gfx.readShortTable("/script/enemy.att");
					enemyDescriptions = Gfx.readTable("/script/enemy_des.att");
					// A scripted battle uses the listed monsters as they are.
					if (cardOrder != null) {
						battleUnits = new ObjectList();
						for (int i = 0; i < cardOrder.length; ++i) {
							Monster enemy = new Monster(cardOrder[i]);
							battleUnits.add(enemy);
						}
					} else {
						int monsterNum = 1;
						int roll = Gfx.randomRange(0, 100);
						// Boss battles take 2, 3 or 4 monsters for a party of 1, 2, or 3 or more.
						// Otherwise the roll is compared with cumulative percentages: oddsSoloOne
						// 60 and oddsSoloTwo 40 with a roll of 75 give 2. A roll above every
						// threshold keeps 1.
						if(bossBattle){
							if(heroRoster.size() == 1){
								monsterNum = 2;
							}else if(heroRoster.size() == 2){
								monsterNum = 3;
							}else if(heroRoster.size() >= 3){
								monsterNum = 4;
							}
						}else if(heroRoster.size() == 1){
							if(roll <= oddsSoloOne){
								monsterNum = 1;
							}else if(roll <= oddsSoloOne + oddsSoloTwo){
								monsterNum = 2;
							}
						}else if(heroRoster.size() == 2){
							if(roll <= oddsDuoTwo){
								monsterNum = 2;
							}else if(roll <= oddsDuoTwo + oddsDuoThree){
								monsterNum = 3;
							}else if(roll <= oddsDuoTwo + oddsDuoThree + oddsDuoFour){
								monsterNum = 4;
							}
						}else if(roll <= 0){
							monsterNum = 2;
						}else if(roll <= oddsTrioThree + 0){
							monsterNum = 3;
						}else if(roll <= oddsTrioThree + 0 + oddsTrioFour){
							monsterNum = 4;
						}
						
						String mapName = currentMapPath;
						boolean includeBoss = bossBattle;
						
						battleUnits = new ObjectList();
						int mapIndex = 0;
						for(int i = 0; i < mapLayoutC.length; ++i){
							// The map's row is the last one whose number appears in the map path
							// after its first character.
							if(mapName.indexOf(String.valueOf(mapLayoutC[i][0])) > 0){
								mapIndex = i;
							}
						}
						if(includeBoss){
							int pick;
							// The boss pick repeats until hasEntry is true and ordinary picks
							// until it is false, so each row needs ids of both kinds.
							do{
								pick = Gfx.randomRange(1, mapLayoutC[mapIndex].length - 1);
							}while(!hasEntry(mapLayoutC[mapIndex][pick]));
							Monster enemy = new Monster(mapLayoutC[mapIndex][pick]);
							battleUnits.add(enemy);
							monsterNum--;
						}
						
						for(int i = 0; i < monsterNum; ++i){
							int pick;
							do{
								pick = Gfx.randomRange(1, mapLayoutC[mapIndex].length - 1);
							}while(hasEntry(mapLayoutC[mapIndex][pick]));
							Monster enemy = new Monster(mapLayoutC[mapIndex][pick]);
							battleUnits.add(enemy);
						}
						//始终在尾部的
						int arrangeIndex = battleUnits.size() - 1;
						int[][] arrangeC = new int[][]{ new int[0], 
								new int[0], 
								new int[]{2}, 
								new int[]{3, 0}};
						// Stationary monsters are moved to the end of the list. arrangeC then
						// repositions one unit by the monster count: for three, to 2; for four, to
						// 3 and then to 0.
						for (int i = 0; i < arrangeIndex; ++i) {
							if(((Monster) battleUnits.get(i)).stationary){
								battleUnits.move(i, arrangeIndex);
								--arrangeIndex;
								--i;
							}
						}
						
						for(int i = 0; i < arrangeC[battleUnits.size() - 1].length; ++i){
							battleUnits.move(arrangeIndex, arrangeC[battleUnits.size() - 1][i]);
						}
					}
					enemyData = null;
					
					loadPercent = 59;
					break;
				case 60:
					emptyCards = new ObjectList();
					// Hero 1008 joins only scripted battles, as a fresh hero.
					if (itemIds != null && itemIds[0] == 1008) {
						Hero newCard = new Hero(1008, 0, 0, 0);
						newCard.initialize();
						newCard.setState(3);
						emptyCards.add(newCard);
					} else {
						if (itemIds != null) {
							for (int i = 0; i < itemIds.length; ++i) {
								// A scripted hero list picks those heroes from all five.
								for (int j = 0; j < activeUnits.size(); ++j) {
									if (((Hero)activeUnits.get(j)).unitId == itemIds[i]) {
										emptyCards.add((Hero)activeUnits.get(j));
										((Hero)activeUnits.get(j)).setState(3);
									}
								}
							}
						} else {
							refreshReadyHeroes();
							emptyCards = dropCards;
							for (int i = 0; i < emptyCards.size(); ++i) {
								((Hero)emptyCards.get(i)).setState(3);
							}
						}
					}
					// In a team of three, the leader moves to the middle slot.
					if (emptyCards.size() == 3) {
						Hero first = (Hero)emptyCards.get(0);
						emptyCards.remove(0);
						emptyCards.insert(1, first);
					}
					
					loadPercent = 79;
					break;
				case 80:
					// 构建场景
					battleScene = loadLevelImage();
					
					listPainter = new Painter(font.getHeight(), (byte) 0);
					
					loadPercent = 99;
					break;
				case 100:
					loadPercent = 0;
					
					battleController.autoMode = flagY;
					
					battleController.setup(battleScene, emptyCards, battleUnits);
					
					// These are dropped here so battleController holds the only references before
					// collecting.
					battleUnits = null;
					emptyCards = null;
					System.gc();
	
					mode = 11;
					// 使临时存放的VK_5清除
					input.reset();
					// The battle music depends on how the battle started.
					switch (actionCode) {
					case 0:
						playMidi(Sounds.battleTracks[0]);
						break;
					case 1:
						playMidi(Sounds.battleTracks[0]);
						break;
					case 2:
						playMidi(Sounds.battleTracks[1]);
						break;
					case 3:
						playMidi(Sounds.battleTracks[1]);
						break;
					case 4:
						playMidi(Sounds.battleTracks[1]);
						// The tutorial's cut-scene goes on during the battle: its teach commands
						// drive it.
						dialogPanel.hasText = true;
						menuActive = true;
						break;
					}
	
					held = false;
					
					updateMusic();
					break;
				}
				// Each stage sets loadPercent one below the next stage, so this increment moves the
				// loader exactly one stage per frame, with the loading screen drawn in between.
				// Stage 100 sets 0, which leaves loadPercent at 1 for the next load.
				++loadPercent;
				break;
			case 14:
				// 加载地图，并进入自由走动状态
				drawTitle();
				
				switch(loadPercent){
				case 1:
					held = true;
					
					updateMusic();
					
					listPainter = null;
					
					loadPercent = 24;
					break;
				case 25:
					// 开始加载
					enemyDescriptions = null;
					battleScene = null;
					SpriteSheet.clearCache();
					
					loadPercent = 49;
					
					ObjectList poisonMessages = new ObjectList();
					for (int i = 0; i < heroRoster.size(); ++i) {
						// Each poisoned hero adds a message, shown after loading.
						if (((Unit)heroRoster.get(i)).state == 2) {
							poisonMessages.add(((Unit)heroRoster.get(i)).getName() + "中毒了！");
						}
						// Every heroRoster entry is cast to Hero here, so the list must hold only
						// heroes.
						if (((Hero)heroRoster.get(i)).lv == 30  && ((Hero)heroRoster.get(i)).ready && !canUse(6) && battleCount % 2 == 0) {
							codeIndex = 6;
							blinkCounter = -1;
							effectsOn = true;
							active = true;
						}
					}
					++battleCount;
					if (poisonMessages.size() > 0) {
						battleController.digitImage = Gfx.loadImage("/ui_num.png");
						effectPlaying = true;
						this.scrollEnd = 3;
						locked = true;
						dialogPanel.showList(poisonMessages, 10, 0);
					}
					if (!battleController.autoMode){
						// Unless the battle ran on auto, its frame counter is added as money.
						addItem(-1, battleController.frameCounter);
					}
					break;
				case 50:
					
					if (getSelectedValue() == 2) {
						dirty = true;
					} else {
						dirty = false;
					}
					
					// 加载地图
					renderer.loadMap(currentMapPath);
					
					arrowSprite = new Animation(new SpriteSheet("/UI/arrow.j10"));
					shadowImage = Gfx.loadImage("/UI/shadow_map.png");
					uiImage = Gfx.loadImage("/UI/ui_2.png");
					bufferImage = Gfx.loadImage("/UI/s_menu.png");
					loadPercent = 74;
					break;
				case 75:
					// The renderer's spawn list is rebuilt from the units kept on this map.
					renderer.spawnList = new ObjectList();
					for (int i = 0; i < activeList.size(); ++i) {
						if (((Unit)activeList.get(i)).unitId >= 1001 && ((Unit)activeList.get(i)).unitId <= 1999) {
							// 队伍中正在使用的动态对象
							((Hero) activeList.get(i)).setState(2);
							renderer.addHero((Hero) activeList.get(i));
							if (((Hero)activeList.get(i)).unitId == player.unitId) {
								playerInList = true;
							}
							((Hero)activeList.get(i)).setPose(((Hero)activeList.get(i)).restPose);
							((Hero)activeList.get(i)).animator.start(((Hero)activeList.get(i)).poseSequence, 0, ((Hero)activeList.get(i)).poseMode);
						} else {
							// 固定动态对象
							((ObjectRenderRequest)activeList.get(i)).reset();
							renderer.addEntity((ObjectRenderRequest)activeList.get(i));
							if (((ObjectRenderRequest) activeList.get(i)).animator != null){
								((ObjectRenderRequest)activeList.get(i)).setPose(((ObjectRenderRequest)activeList.get(i)).restPose);
								((ObjectRenderRequest)activeList.get(i)).animator.start(((ObjectRenderRequest) activeList.get(i)).poseSequence, 0, ((ObjectRenderRequest)activeList.get(i)).poseMode);
							}
							
						}
					}
					// 主角
					if (!playerInList) {
						player.setState(2);
						renderer.addHero(player);
					}
					playerInList = false;
					// 动态对象
					for (int i = 0; i < enemies.size(); ++i) {
						((ObjectRenderRequest)enemies.get(i)).reset();
						renderer.addEntity(((ObjectRenderRequest)enemies.get(i)));
					}
					
					loadPercent = 99;
					break;
				case 100:
					// 设置状态，准备进入游戏循环
					if(fadeFinished){
						mode = 10;
					}else
						setMode(32);
					dialog.update();
					dialog.update();
					dialog.update();
					loadPercent = 0;
					// A black slide uncovers the map: setPendingFlag passes layout 0, colour 0 and
					// direction 1.
					setPendingFlag(0, 0, 1, false);
					actionCode = 1;
					held = false;
					playMidi(infoText);
					updateMusic();
					break;
				}
				++loadPercent;
				break;
			case 15:
				drawMainMenu();
				break;
			case 16:
				if(saveScreenOpen || loadScreenOpen){
					if(updateScreen()){
						saveScreenOpen = false;
						loadScreenOpen = false;
					}
					// The slot screen has read this frame's keys; handleMenu must not act on them.
					input.reset();
				}else if(active){
					updatePayWindow((240 - panelWidth) / 2, (320 - panelHeight) / 2, panelWidth, panelHeight, codeIndex);
				}else{
					switch(inputMode){
					case 0:
						// The first frame only advances, so the menu is drawn from the second.
						inputMode++;
						break;
					case 1:
						if(!active){
							drawPanel((240 - panelWidth) / 2, (320 - panelHeight) / 2, panelWidth, panelHeight);
							// The menu is inset by spriteRects[0] width and height on each side of
							// the panel.
							drawMenu((240 - panelWidth) / 2 + spriteRects[0][widthColumn], (320 - panelHeight) / 2 + spriteRects[0][heightIndex], panelWidth - spriteRects[0][widthColumn] * 2, panelHeight - spriteRects[0][heightIndex] * 2);
						}
						break;
					case 2:
						inputMode = 0;
						overlayImage = null;
						menuActive = true;
						// Closing returns to the map. After the exit item, the script stays
						// stopped.
						mode = 10;
						if (actionCode == 6) {
							menuActive = false;
						}
						break;
					}
				}
				break;
			case 17:
				// The map is drawn again under the panel once after a change.
				if(needsRedraw && busy){
					renderer.render(Game.graphics);
					needsRedraw = false;
				}
				
				drawPanel((240 - panelWidth) / 2, (320 - panelHeight) / 2, panelWidth, panelHeight);
				
				drawDetailPanel(
						(240 - panelWidth) / 2 + 10,
						(320 - panelHeight) / 2 + 10,
						panelWidth - 20,
						panelHeight - 20 - spriteRects[bottomRow][heightIndex] - 3,
						this.partyCursor + partyScroll);
				
				// Header tab type 0, highlighted.
				drawPanel(0, (240 - (buttonRects[buttonRow][widthColumn] << 1) - buttonRects[0][widthColumn]) / 2,  (320 - panelHeight) / 2 - 17, true);
				break;
			case 18:
				drawPanel((240 - panelWidth) / 2, (320 - panelHeight) / 2, panelWidth, panelHeight);
				
				drawSkillPanel((240 - panelWidth) / 2 + 10,
						(320 - panelHeight) / 2 + 10,
						panelWidth - 20,
						panelHeight - 20 - spriteRects[bottomRow][heightIndex] - 3, this.fillColor);
		
				drawPanel(1, (240 - (buttonRects[buttonRow][widthColumn] << 1) - buttonRects[0][widthColumn]) / 2,  (320 - panelHeight) / 2 - 17, true);
				break;
			case 19:
				if(needsRedraw && busy){
					renderer.render(Game.graphics);
					needsRedraw = false;
				}
				if(active){
					updatePayWindow((240 - panelWidth) / 2, (320 - panelHeight) / 2, panelWidth, panelHeight, codeIndex);
				}else{
					// The list shows visibleRows rows.
					int selectedIndex = visibleRows;
					ObjectList list = shownItems;
					
					drawPanel((240 - panelWidth) / 2, (320 - panelHeight) / 2, panelWidth, panelHeight);
					
					drawShopPanel((240 - panelWidth) / 2 + 10,
							(320 - panelHeight) / 2 + 10,
							panelWidth - 20,
							panelHeight - 20 - spriteRects[bottomRow][heightIndex] - 10, selectedIndex, list);
			
					drawPanel(2,  (240 - (buttonRects[buttonRow][widthColumn] << 1) - buttonRects[0][widthColumn]) / 2,  (320 - panelHeight) / 2 - 17, true);
				}
				break;
			case 20:
				paintList();
				break;
			case 23:
				drawMusicScreen();
				break;
			case 32:
				drawGame();
				break;
			case 33:
				drawTitle();
				switch(loadPercent){
				case 1:
					if (!showLoadingTip) {
						held = true;
						
						updateMusic();
					}
					
					loadPercent = 18;
					break;
				case 20:
					SpriteSheet.clearCache();
					activeList = new ObjectList();
					//重新构建精灵分布表
					dialogPanel.actors = activeList;
					if (activeUnits != null) {
						for (int i = 0; i < activeUnits.size(); ++i) {
							((Unit) activeUnits.get(i)).target = -1;
							((Unit) activeUnits.get(i)).posX = 0;
							((Unit) activeUnits.get(i)).posY = 0;
						}
					}
					enemies = new ObjectList();
					
					loadPercent = 38;
					break;
				case 40:
					loadPercent = 58;
					break;
				case 60:
					System.gc();
					
					loadPercent = 78;
					break;
				case 80:
					if (getSelectedValue() == 2) {
						dirty = true;
					} else {
						dirty = false;
					}
					dialog.loadScript(currentMap);
					
					
					loadPercent = 98;
					break;
				case 100:
					loadPercent = 0;
					
					setPendingFlag(0, 0, 1, false);
					actionCode = 1;
					mode = 10;
					
					switch(getSelectedValue()){
					case 0:
						renderer.clearLayers();
						MapRenderer.resetView();
						renderer.refreshLayout();
						break;
					case 1:
						MapRenderer.applyPalette();
						renderer.clearLayers();
						renderer.refreshLayout();
						break;
					case 2:
						renderer.applyLightMode();
						MapRenderer.resetView();
						renderer.clearLayers();
						break;
					case 3:
						renderer.applyNightMode();
						MapRenderer.resetView();
						renderer.refreshLayout();
						break;
					}
					dialog.update();
					dialog.update();
					dialog.update();
					if(!showLoadingTip){
						held = false;
						
						updateMusic();
					}
					break;
				}
				// Stages 1, 20, 40, 60, 80 and 100 each run on their own frame, and stage 100
				// leaves loadPercent at 1.
				++loadPercent;
				break;
			case 34:
				updateTransition();
				break;
			case 35:
				drawSoundPrompt();
				break;
			case 36:
				drawIntro();
				break;
			case 200:
				drawDownloadPage();
				break;
			}
			
			// The map script steps once per frame unless a menu or pay window is open.
			if(dialog != null && menuActive && !menuOpen && !active){
				dialog.update();
			}
			
			if (skipScenes) {
				Game.graphics.setClip(0, 0, 240, 320);
				Game.graphics.setColor(0xff0000);
				Game.graphics.drawString("S", 220, 20, 20);
			}
			
			// Handlers run after drawing, so they see values drawn this frame, such as chapterId.
			switch(mode){
			
			// 关卡画面
			case 10:
				handleInput();
				if (inShop) {
					handleShopInput();
				}
				break;
				
			case 15:
				handleMainMenuInput();
				break;
			
			case 16:
				handleMenu();
				break;
				
			case 17:
				handleEquipInput();
				break;
			
			case 18:
				handleGridInput();
				break;
			
			case 19:
				handleItemScreen();
				break;
			
			case 20:
				handleConfirmKeys();
				break;
			}
			
			// Any key buffered this frame clears keyBitsHeld, and the buffer is emptied every
			// frame.
			if(keyBitsReleased != 0){
				keyBitsHeld = 0;
			}
			keyBitsReleased = 0;
			
			// Game.graphics is valid only during this frame.
			Game.graphics = null;
			finished = false;
		}
	}
	/**
	 * Option texts of drawOptionBox, laid out by layoutTexts.
	 */
	private static Painter pendingList;
	public static Painter menuScroller;
	/**
	 * Pay window steps: 0 loads text, 1 waits, 2 shows and reads keys, 3 closes.
	 */
	private int gridCount;
	/**
	 * True after a paid purchase, until the window closes.
	 */
	private boolean gridDone;
	public boolean gridReady;
	/**
	 * The question text split into at most three lines.
	 */
	private String[] gridNames;
	private int fadeState; //0 fade-in 1 wait 2 fade-out
	private int fadeAlpha;
	private int fadeTimer;
	private boolean showFace;
	private int levelStep;
	private int levelMax;
	private int introFadeDuration;
	private int fadeHold;
	
	/**
    * 这是这个类的静态构造函数。在类初始化阶段被调用
    */
	static {
		Game.buttonEnabled = new boolean[Game.phaseCount];
		Game.buttonPressed = new boolean[Game.phaseCount];
		Game.font = Font.getFont(0, 0, 8);
		Game.widthColumn = 2;
		Game.heightIndex = 3;
		Game.iconBaseC = 16;
		Game.bottomIndex = 18;
		Game.border = 22;
		Game.closeIndex = 31;
		Game.cornerIndex = 4;
		Game.bottomRow = 15;
		Game.panelWidth = 176;
		Game.panelHeight = 208;
	}

	/**
	 * Shop keys in map mode. Stage 0 browses: up and down move with wrap-around, left and right
	 * change tab, 5 opens the count dialog and the right key leaves. Stage 1 sets the count,
	 * keeping it to what the money can buy, and 5 buys. Nothing is read while a pay window is
	 * open.
	 */
	public final void handleShopInput() {
		if (!this.active) {
			if (this.buttonIndex == 0) {
		        if ((keyBitsPressed & 0x404) != 0) {
		        	this.resetTimer();
		            this.needsRedraw = true;
		            busy = true;
		
		            // Example with 8 items and 5 rows: up from item 0 goes to item 7 with scroll
		            // 3.
		            shownItems.index--;
		            if (shownItems.index < 0) {
		            	shownItems.index = shownItems.size() - 1;
		            	itemScroll = shownItems.index - visibleRows + 1;
		            	if (itemScroll < 0)
		            		itemScroll = 0;
		            }
		            if (shownItems.index < itemScroll)
		            	itemScroll = shownItems.index;
		            selectedRow = shownItems.index - itemScroll;
		            resetStage(2);
		        }
		        if ((keyBitsPressed & 0x4100) != 0) {
		        	this.resetTimer();
		            this.needsRedraw = true;
		            busy = true;
		
		            shownItems.index++;
		            if (shownItems.index > shownItems.size() - 1) {
		            	shownItems.index = 0;
		            	itemScroll = 0;
		            }
		            if (shownItems.index > itemScroll + visibleRows - 1)
		            	itemScroll = shownItems.index - visibleRows + 1;
		            selectedRow = shownItems.index - itemScroll;
		            resetStage(2);
		        }
		        else if (input.isPressed(32784)) {
		        	this.resetTimer();
		            this.needsRedraw = true;
		            busy = true;
		
		            int previousTab = selectedTab;
		            // Tabs without goods are skipped. At least one checkedFlags entry must be
		            // true, or this loop never ends.
		            do {
		            	selectedTab--;
		            	if (this.selectedTab < 0)
		            		selectedTab = 2;
		            } while (!checkedFlags[selectedTab]);
		            if (previousTab != selectedTab) {
		            	selectedRow = 0;
		            	shownItems.index = 0;
		            	itemScroll = 0;
		            	// Changing tab filters the shop's goods by tab.
		            	shownItems = filterItems(selectedTab, gameData.shopData);
		            }
		        }
		        else if (input.isPressed(65600)) {
		        	this.resetTimer();
		            this.needsRedraw = true;
		            busy = true;
		
		            final int previousTab = selectedTab;
		            do {
		                selectedTab++;
		                if (this.selectedTab > 2)
		                	selectedTab = 0;
		            } while (!this.checkedFlags[selectedTab]);
		            if (previousTab != this.selectedTab) {
		                selectedRow = 0;
		                shownItems.index = 0;
		                this.itemScroll = 0;
		                shownItems = filterItems(selectedTab, gameData.shopData);
		            }
		        }
		        else if ((keyBitsPressed & 0x21020) != 0) {
		        	this.resetTimer();
		        	System.out.println("nowDepth==0 + ringht key");
		            this.needsRedraw = true;
		            ++this.buttonIndex;
		            resetStage(3);
		        }
		        else if ((keyBitsPressed & 0x40000) != 0) {
		        	this.resetTimer();
		        	System.out.println("nowDepth==0 + left key");
		            this.needsRedraw = true;
		            Game.markFlagW(this.buttonIndex);
		            gameData.shopStep = 2;
		            selectedRow = 0;
		            shownItems.index = 0;
		            selectedTab = 0;
		            resetStage(3);
		        }
		    }
		    else if (this.buttonIndex == 1) {
				// When money is short, the dialog only offers to close or to open pay window 4.
				if (!canBuy) {
					if ((keyBitsPressed&0x40000) != 0) {
						System.out.println("nowDepth==1 + left key");
						markFlagW(buttonIndex);
						buyStep = 2;
						resetStage(3);
					}
					else if((keyBitsPressed&0x21020) != 0) {
						markFlagX(buttonIndex);
						active = true;
						codeIndex = 4;
						setMode(mode);
						resetStage(3);
					}
				}
				else {
			        if (((keyBitsPressed&0x404)  != 0)) {
			        	this.resetTimer();
			            // Up adds 10, wraps past 99 by 100, then drops by 10 until affordable.
			            // With 250 money at 10 each, 20 becomes 30, which is too much, so it stays
			            // 20.
			            pageNumber += 10;
			            if (pageNumber > 99)
			                pageNumber -= 100;
			            for (; this.getMoney() < measureText(chapterId, pageNumber); pageNumber -= 10){}
			            if (pageNumber == 0)
			                pageNumber = 1;
			            resetStage(2);
			        } else if (((keyBitsPressed&0x4100)  != 0)) {
			        	this.resetTimer();
			            pageNumber -= 10;
			            if (pageNumber < 0)
			                pageNumber += 100;
			            // Down subtracts 10, wrapping below 0, then drops by 10 until affordable.
			            for (; this.getMoney() < measureText(chapterId, pageNumber); pageNumber -= 10){}
			            if (pageNumber == 0)
			                pageNumber = 1;
			            resetStage(2);
			        } else if (((keyBitsPressed&0x810)  != 0)) {
			            pageNumber--;
			            if (pageNumber <= 0) {
			                pageNumber = 99;
			                for (; this.getMoney() < measureText(chapterId, pageNumber); pageNumber--){}
			            }
			            resetStage(2);
			        } else if (((keyBitsPressed&0x2040)  != 0)) {
			            pageNumber++;
			            // Right past 99 or past the money wraps to 1.
			            if (pageNumber > 99 || this.getMoney() < measureText(chapterId, pageNumber))
			                pageNumber = 1;
			            Game.input.reset();
			            resetStage(2);
			        }
			        else if ((keyBitsPressed&0x40000) != 0) {
			        	markFlagW(buttonIndex);
			        	buyStep = 2;
			        	resetStage(3);
			        }
			        else if ((keyBitsPressed&0x21020) != 0) {
			        	markFlagX(buttonIndex);
			        	System.out.println("p2");
			        	// The price is taken from the money entry and the count is added to the
			        	// inventory.
			        	consumeStock(-1, measureText(chapterId, pageNumber));
			        	addItem(chapterId, pageNumber);
			        	buyStep = 2;
			        	resetStage(3);
			        }
				}
			}
			Game.input.reset();
		}
	}
	
	public final void resetPending()
	{
		// countC 0 means no answer yet.
		countC = 0;
	}

	public final void initScreen() throws IOException {
        // Opens the slot screen in save mode at the first slot.
        selectedRow = 0;
        Game.frameCount = 0;
        saveScreenOpen = true;
        if (Game.miniFaceImage == null) {
            Game.miniFaceImage = Gfx.loadImage("/face/face_mini.png");
        }
        if (Game.backLayer == null) {
            Game.backLayer = Gfx.loadImage("/UI/ui_1.png");
        }
        // On the title, ui_2.png gets one colour replaced before the screen uses it.
        if (Game.mode == 2) {
            (Game.imageReader = new ImageReader("/UI/ui_2.png")).replacePalette(new int[] { 9587020 }, new int[] { 34462 });
            Game.uiImage = Game.imageReader.toImage();
        }
    }
	
    public final void startIntro() {
        // startIntro must run before updateIntro, which draws these two pictures.
        faceImage = Gfx.loadImage("/face/004.png");
        miniFaceImage = Gfx.loadImage("/face/weixiao.png");
        fadeState = 0;
        fadeAlpha = 0;
        fadeTimer = 0;
        showFace = false;
    }
	
    public final boolean updateIntro() {
        fillRect(0, 0, 240, 320, 16777215);
        Gfx.drawImage(graphics, faceImage, (240 - faceImage.getWidth()) / 2, (320 - faceImage.getHeight()) / 2);
        if (showFace)
            Gfx.drawImage(graphics, miniFaceImage, (240 - faceImage.getWidth()) / 2 + 35, (320 - faceImage.getHeight()) / 2 + 33);
        
        switch (fadeState) {
	        case 0:
	            ++fadeAlpha;
	            // The white overlay alpha is 255 - fadeAlpha*255/introFadeDuration, so introFadeDuration
	            // must be above zero. Example: with a duration of 100, the fade-in stops at 70,
	            // which gives an overlay alpha of 77.
	            Gfx.drawFadedRect(graphics, (240 - faceImage.getWidth()) / 2, (320 - faceImage.getHeight()) / 2, faceImage.getWidth(), faceImage.getHeight(), 16777215, 255 - fadeAlpha * 255 / introFadeDuration);
	            if (fadeAlpha >= 25)
	                showFace = true;
	            // With introFadeDuration 100 the fade-in stops at 70.
	            if (fadeAlpha >= introFadeDuration - 30)
	                ++fadeState;
	            break;
	        case 1:
	            Gfx.drawFadedRect(graphics, (240 - faceImage.getWidth()) / 2, (320 - faceImage.getHeight()) / 2, faceImage.getWidth(), faceImage.getHeight(), 16777215, 255 - fadeAlpha * 255 / introFadeDuration);
	            // The hold lasts 22 frames, because fadeTimer must pass 20 after its increment.
	            if (fadeTimer++ > fadeHold)
	                ++fadeState;
	            break;
	        case 2:
	            // The fade-out counts from 70 back to 0. At 0 the pictures are freed and the
	            // dialog panel resets.
	            --fadeAlpha;
	            Gfx.drawFadedRect(graphics, (240 - faceImage.getWidth()) / 2, (320 - faceImage.getHeight()) / 2, faceImage.getWidth(), faceImage.getHeight(), 16777215, 255 - fadeAlpha * 255 / introFadeDuration);
	            if (fadeAlpha <= 0) {
	                fadeState = 0;
	                showFace = false;
	                faceImage = null;
	                miniFaceImage = null;
	                Game.dialogPanel.setState(-1);
	                return true;
	            }
	            break;
        }
        return false;
    }
	
	public final void updateFacing(final Unit unit) {
		// A unit that faces the player uses sprite 12. Free movement resets it.
		unit.spriteId = 12;
		// Within 16 px across, the unit faces up or down. Otherwise it faces left or right.
		if (Math.abs(player.posX - unit.posX) < 16) {
			if (player.posY < unit.posY) {
				unit.imageId = 3;
			}
			else {
				unit.imageId = 0;
			}
		}
		else {
			if (player.posX < unit.posX) {
				unit.imageId = 1;
			}
			else {
				unit.imageId = 2;
			}
		}
	}
	
    public final void setPendingFlag(int x, int y, int width, boolean flag) {
        // The slide is always in 32 px cells. The other arguments are the layout, colour and
        // direction.
        fadeTo(32, x, y, width);
        Game.menuActive = flag;
    }

    public final void layoutTexts(final int[] values) {
    	drawLabel(dialogFile, textBox, values[0], panelWidth - spriteRects[cornerIndex][widthColumn] * 3, (panelHeight - spriteRects[bottomRow][heightIndex] - 2 - 6) / 2 - spriteRects[cornerIndex][heightIndex] * 2);
        textBox.setActive(false);
        final char[] chars = textBox.getChars();
        gridNames = new String[3]; gridNames[0] = "";
        int line = 0;
        // wrap the text into lines that fit the panel width
        for (int i = 0; i < chars.length; ++i) {
            gridNames[line] = new StringBuffer().append(gridNames[line]).append(chars[i]).toString();
            // A line breaks when its width plus 3 px per gap and char passes the panel width less
            // three corners and 10. The question must fit in three lines.
            if (font.stringWidth(gridNames[line]) + gridNames[line].length() * 3 + (gridNames[line].length() - 1) * 3 > panelWidth - spriteRects[cornerIndex][widthColumn] * 3 - 10) {
                gridNames[++line] = "";
            }
        }
        pendingList = new Painter(font.getHeight(), (byte) 0);
        menuScroller = new Painter(font.getHeight(), (byte) 0);
        drawLabel(dialogFile, pendingList, values[1], panelWidth - spriteRects[cornerIndex][widthColumn] * 3, (panelHeight - spriteRects[bottomRow][heightIndex] - 2 - 6) / 4);
        pendingList.setActive(false);
        drawLabel(dialogFile, menuScroller, values[2], panelWidth - spriteRects[cornerIndex][widthColumn] * 3, (panelHeight - spriteRects[bottomRow][heightIndex] - 2 - 6) / 4);
        menuScroller.setActive(false);
    }
    
    public final int findItemIndex(final int id) {
        int index;
        // Returns the first unit whose target is id, or -1.
        for (index = 0; index < activeList.size() && ((Unit)activeList.get(index)).target != id; ++index) {}
        return (index >= activeList.size()) ? -1 : index;
    }
    
    public final void applyItemValue(final int heroId, final int key, final int value) {
        // The hero is looked up on the map first, then among all five. He must exist in one of
        // them.
        int heroIndex = indexOfHero(this.activeList, heroId);
        if (heroIndex < 0) {
            heroIndex = indexOfHero(this.activeUnits, heroId);
            ((Hero)this.activeUnits.get(heroIndex)).setSkill(key, value);
        }
        else {
            ((Hero)this.activeList.get(heroIndex)).setSkill(key, value);
        }
    }
    
    public final void drawPanel(final int x, final int y, final int width, final int height) {
        // The standard panel: one fill colour and the frame corners.
        drawPanel(x, y, width, height, new int[] { 16157468 });
        drawWindowFrame(x, y, width, height);
    }
    
    public final boolean updatePayWindow(final int x, final int y, final int width, final int height, final int payId) {
        boolean result = true;
        if (this.active) {
            // Keys are read only while the window is showing (step 2).
            if (this.gridCount == 2) {
                if (input.isPressed(131328)) {
                    if (this.scrollRange < this.scrollSpan) {
                        ++this.scrollOffset;
                        if (this.scrollOffset + this.scrollRange > this.scrollSpan) {
                            this.scrollOffset = 0;
                        }
                    }
                }
                else if (input.isPressed(16388)) {
                    if (this.scrollRange < this.scrollSpan) {
                        --this.scrollOffset;
                        if (this.scrollOffset < 0) {
                            this.scrollOffset = this.scrollSpan - this.scrollRange;
                        }
                    }
                }
                else if ((Game.keyBitsPressed & 0x20000) != 0) {
                    // canUse always returns true, so confirm takes the other branch and closes the
                    // window.
                    if (!Game.canUse(Game.codeIndex) && !this.gridDone) {
                        this.scrollOffset = 0;
                        if (this.consumeCharge(payId)) {
                            if (Game.chargeBuffer[(payId << 2) + 3] <= 0) {
                                // A rule whose countdown has run out grants what it sells and
                                // shows the thank-you text. Window 10 also marks rules 5 to 8 as
                                // used and window 11 marks rules 1 to 3.
                                switch (payId) {
                                    case 0: {
                                        this.battleController.finished = true;
                                        addItem(-1, 1500);
                                        break;
                                    }
                                    case 10: {
                                    	this.useCharge(5); this.useCharge(8);
                                        this.useCharge(7); this.useCharge(6);
                                        GameConstants.menuItems[4] = "\u589e\u503c\u5957\u9910";
                                        break;
                                    }
                                    case 11: {
                                        this.addItem(-1, 10000);
                                        this.useCharge(2); this.useCharge(3);
                                        this.useCharge(1); GameConstants.menuItems[4] = "\u8bfb\u53d6\u8fdb\u5ea6";
                                        break;
                                    }
                                    case 4: {
                                        this.addItem(-1, 5000);
                                        break;
                                    }
                                }
                                textBox.loadText("/script/word.att", 9, Integer.toString(payId));
                                this.gridDone = true;
                            }
                            else {
                                if (payId == 10) {
                                    textBox.loadText("/script/word.att", 3, "104");
                                }
                                else if (payId == 11) {
                                    textBox.loadText("/script/word.att", 3, "105");
                                }
                                this.gridDone = false;
                            }
                        }
                        else {
                            textBox.loadText("/script/word.att", 10);
                            this.gridDone = false;
                        }
                        textBox.layout(Game.font, 1, Game.panelWidth - (Game.spriteRects[0][Game.widthColumn] << 1) - (this.levelStep << 1) - 20, 1000);
                    }
                    else {
                        this.scrollOffset = 0;
                        this.gridCount = 3;
                        this.gridDone = false;
                    }
                    resetStage(3);
                }
                else if ((Game.keyBitsPressed & 0x40000) != 0) {
                    if (this.gridDone) {
                        this.scrollOffset = 0;
                        this.gridCount = 3;
                        this.gridDone = false;
                        if (Game.codeIndex == 4) {}
                    }
                    else {
                        this.gridCount = 3;
                        this.gridDone = false;
                        // Closing windows 8 or 9, or window 10 when gridReady is set, goes back to
                        // the title.
                        if (payId == 8 || payId == 9 || (payId == 10 && this.gridReady)) {
                            Game.mode = 2;
                            Game.menuActive = false;
                            this.initTitleMenu();
                        }
                        resetStage(3);
                    }
                }
            }
            Game.input.reset();
            if (Game.mode != 2) {
                switch (this.gridCount) {
                    case 0: {
                        textBox.setActive(false);
                        textBox.loadText("/script/word.att", 8, Integer.toString(payId));
                        textBox.layout(Game.font, 1, Game.panelWidth - (Game.spriteRects[0][Game.widthColumn] << 1) - (this.levelStep << 1) - 20, 1000);
                        this.scrollOffset = 0;
                        // Lines that fit above the button row.
                        this.scrollRange = (Game.panelHeight - (Game.spriteRects[0][Game.heightIndex] << 1) - Game.spriteRects[bottomRow][Game.heightIndex] - 5) / (Game.font.getHeight() + 3);
                        this.scrollSpan = Game.textBox.lineCount();
                        Game.menuOpen = true;
                        ++this.gridCount;
                        break;
                    }
                    case 1: {
                        ++this.gridCount;
                        break;
                    }
                    case 2: {
                        this.drawPanel(x, y, width, height);
                        drawBox(x + Game.spriteRects[0][Game.widthColumn], y + Game.spriteRects[0][Game.heightIndex], width - (Game.spriteRects[0][Game.widthColumn] << 1), height - (Game.spriteRects[0][Game.heightIndex] << 1) - Game.buttonRects[bottomIndex][Game.heightIndex] - this.levelMax, 16762219);
                        drawTextBlockFrame(Game.textBox, this.scrollOffset, x + Game.spriteRects[0][Game.widthColumn] + this.levelStep, y + Game.spriteRects[0][Game.heightIndex] + this.levelMax, Game.panelWidth - (Game.spriteRects[0][Game.widthColumn] << 1) - 20, Game.panelHeight - (Game.spriteRects[0][Game.heightIndex] << 1) - Game.spriteRects[bottomRow][Game.heightIndex] - 10, 9597530);
                        drawProgressBar(this.scrollOffset, this.scrollRange, this.scrollSpan, x + width - Game.spriteRects[0][Game.widthColumn] - 15, y + Game.spriteRects[0][Game.heightIndex] + this.levelMax, 8, height - (Game.spriteRects[0][Game.heightIndex] << 1) - Game.spriteRects[bottomRow][Game.heightIndex] - 20, 11224357, 16774566);
                        drawCell(Game.graphics, Game.spriteRects[0][Game.widthColumn] + x, y + height - Game.spriteRects[0][Game.heightIndex] - Game.spriteRects[bottomRow][Game.heightIndex], GameConstants.leftButton, Game.buttonPressed[this.buttonIndex]);
                        drawCell(Game.graphics, x + width - Game.spriteRects[0][Game.widthColumn] - Game.spriteRects[bottomRow][Game.widthColumn], y + height - Game.spriteRects[0][Game.heightIndex] - Game.spriteRects[bottomRow][Game.heightIndex], GameConstants.rightButton, Game.buttonEnabled[this.buttonIndex]);
                        break;
                    }
                    case 3: {
                        this.gridCount = 0;
                        System.out.println("MainCanvas::isPayWindowEnd\u8c03\u7528backGS()");
                        // The mode that opened the window comes back.
                        Game.restoreMusic();
                        // Clearing active hands input back to handleShopInput.
                        this.active = false;
                        // Window 0 without payment sends the battle to its phase 4.
                        if (Game.codeIndex == 0 && !this.battleController.finished) {
                            this.battleController.phase = 4;
                            BattleController.frameTick = 0L;
                            BattleController.messageList.clear();
                        }
                        Game.menuOpen = false;
                        if (Game.mode == 16) {
                            Game.menuOpen = true;
                        }
                        if (Game.codeIndex == 6) {
                            // Window 6 does not open again by itself.
                            Game.codeIndex = -1;
                            if (Game.effectsOn) {
                                Game.menuActive = true;
                                Game.effectsOn = false;
                            }
                        }
                        this.gridReady = false;
                        return result;
                    }
                }
                // Returns false while open and true once closed or when nothing is open.
                result = false;
            }
        }
        return result;
    }
    
    public final void useItem(final int heroId, final int itemId) {
        final int heroIndex = indexOfHero(this.activeList, heroId);
        int slot;
        // The item's category decides the slot: 0, 1 and 2 map to -1, -2 and -3.
        switch (dataTable.getCategory(itemId)) {
            case 0: {
                slot = -1;
                break;
            }
            case 1: {
                slot = -2;
                break;
            }
            case 2: {
                slot = -3;
                break;
            }
            default: {
                slot = -1;
                break;
            }
        }
        // Clears the slot only if the hero wears this item there.
        if (((Hero)this.activeList.get(heroIndex)).equipment[-slot - 1] == itemId) {
            dataTable.apply(slot, (Hero)this.activeList.get(heroIndex));
        }
    }
    
    public final void purchaseItem(final int heroId, final int itemId) {
        ObjectList heroes = this.activeList;
        int heroIndex = indexOfHero(this.activeList, heroId);
        if (heroIndex < 0) {
            heroIndex = indexOfHero(this.heroRoster, heroId);
            heroes = this.heroRoster;
        }
        boolean found = false;
        int i = 0;
        // cardPool must not be empty, because it is read before the size check.
        do {
            if (((int[])Game.cardPool.get(i))[0] == itemId) {
                found = true;
            }
            ++i;
        } while (i < Game.cardPool.size() && !found);
        // Equips only an owned, usable item whose cost the hero's level reaches. One is taken from
        // stock.
        if (found && dataTable.canUse(itemId, (Hero)heroes.get(heroIndex)) && ((Hero)heroes.get(heroIndex)).lv >= dataTable.getCost(itemId)) {
            dataTable.apply(itemId, (Hero)heroes.get(heroIndex));
            this.consumeStock(itemId, 1);
        }
    }
    
    public final boolean drawOptionBox(final int x, final int y, final int width, final int height) {
        boolean result = true;
        // Example: a 208 px height gives rows of (208 - 12 - 8) / 4 = 47 px.
        final int rowHeight = (height - Game.spriteRects[bottomRow][Game.heightIndex] - 2 - 6) / 4;
        drawBox(x + 2, y + 2, width - 4, rowHeight * 2 - 1, 13801315);
        drawBox(x + 2 + 1, y + 2 + 1, width - 4, rowHeight * 2 - 1, 15581324);
        drawBox(x + 2 + 2, y + 2 + 2, width - 4 - 2, rowHeight * 2 - 1 - 2, 16773558);
        drawTextBlock(Game.textBox, 1, x + 2 + Game.spriteRects[Game.cornerIndex][Game.widthColumn], y + 2 + Game.spriteRects[Game.cornerIndex][Game.heightIndex], 1, 10052423);
        // The question takes two rows, and the two answers follow. The chosen answer gets the
        // lighter box.
        if (this.countA == 0) {
            drawBox(x + 2 + 2, y + 2 + rowHeight * 2 + 2 + 2, width - 4 - 4, rowHeight - 4, 16774566);
            drawBox(x + 2 + 2, y + 2 + rowHeight * 3 + 4 + 2, width - 4 - 4, rowHeight - 4, 16764270);
        }
        else {
            drawBox(x + 2 + 2, y + 2 + rowHeight * 2 + 2 + 2, width - 4 - 4, rowHeight - 4, 16764270);
            drawBox(x + 2 + 2, y + 2 + rowHeight * 3 + 4 + 2, width - 4 - 4, rowHeight - 4, 16774566);
        }
        drawTextBlock(Game.pendingList, 1, x + 2 + 7, y + 2 + rowHeight * 2 + 2 + (rowHeight - Game.pendingList.getTextHeight()) / 2, 4, 10052423);
        drawTextBlock(Game.menuScroller, 1, x + 2 + 7, y + 2 + rowHeight * 3 + 4 + (rowHeight - Game.menuScroller.getTextHeight()) / 2, 4, 10052423);
        // highlight frame around the selected option
        final int frameX = x + 2 - 2 + 1;
        final int frameY = y + 2 + rowHeight * 2 + 2 - 2 + this.countA * (rowHeight + 2) + 1;
        final int frameW = width - 4 + 4 - 2;
        final int frameH = rowHeight + 4 - 2;
        Game.graphics.setClip(frameX, frameY, frameW, frameH);
        Game.graphics.setColor(16776306);
        Game.graphics.fillRect(frameX + 1, frameY, frameW - 2, 2);
        Game.graphics.fillRect(frameX + 1, frameY + frameH - 2, frameW - 2, 2);
        Game.graphics.fillRect(frameX, frameY + 1, 2, frameH - 2);
        Game.graphics.fillRect(frameX + frameW - 2, frameY + 1, 2, frameH - 2);
        Game.graphics.fillRect(frameX + 1, frameY + 1, 2, 2);
        Game.graphics.fillRect(frameX + frameW - 1 - 2, frameY + frameH - 1 - 2, 2, 2);
        Game.graphics.fillRect(frameW + frameX - 1 - 2, frameY + 1, 2, 2);
        Game.graphics.fillRect(frameX + 1, frameY + frameH - 1 - 2, 2, 2);
        drawCell(Game.graphics, x + 2, y + height - Game.spriteRects[bottomRow][Game.heightIndex], GameConstants.leftButton, Game.buttonPressed[0]);
        // Confirm counts only when selectFrames is above 3. countC becomes 1 or 2, so 0, set by
        // resetPending, means nothing chosen.
        if (Game.input.isPressed(266272) && Game.gameData.selectFrames > 3) {
            markFlagX(0);
            this.countC = this.countA + 1;
            Game.pendingList = null;
            Game.menuScroller = null;
        }
        else {
            if (Game.input.isPressed(16388)) {
                this.countA = 0;
            }
            else if (Game.input.isPressed(131328)) {
                this.countA = 1;
            }
            result = false;
        }
        return result;
    }

    public final void consumeStock(final int itemId, final int amount) {
        // Negative amounts and ids outside -1 to 200 are ignored.
        if (amount < 0 || itemId < -1 || itemId > 200) {
            return;
        }
        // ids 0..99 are counted in allCards; the others in cardPool, the rest taken from equipped items
        if (itemId <= 99 && itemId >= 0) {
            for (int i = 0; i < Game.allCards.size(); ++i) {
                if (((int[])Game.allCards.get(i))[0] == itemId) {
                    // The stack shrinks. An empty stack is removed.
                    final int[] entry = (int[])Game.allCards.get(i);
                    entry[1] -= amount;
                    if (((int[])Game.allCards.get(i))[1] <= 0) {
                        Game.allCards.remove(i);
                        return;
                    }
                    break;
                }
            }
        }
        else {
            int remaining = amount;
            for (int j = 0; j < Game.cardPool.size(); ++j) {
                if (((int[])Game.cardPool.get(j))[0] == itemId) {
                    // remaining becomes the amount the stock did not cover. The money entry (-1)
                    // stays even at zero.
                    remaining -= ((int[])Game.cardPool.get(j))[1];
                    ((int[])Game.cardPool.get(j))[1] -= amount;
                    if (((int[])Game.cardPool.get(j))[1] <= 0 && itemId != -1) {
                        Game.cardPool.remove(j);
                    }
                }
            }
            // Any shortfall is taken from equipped copies, one slot at a time. Example: owning one
            // of item 120 and using two unequips one hero wearing 120.
            if (remaining > 0) {
                for (int heroIndex = 0; heroIndex < this.heroRoster.size(); ++heroIndex) {
                    for (int slot = 0; slot < ((Hero)this.heroRoster.get(heroIndex)).equipment.length; ++slot) {
                        if (((Hero)this.heroRoster.get(heroIndex)).getEquipment(slot) == itemId) {
                            Game.dataTable.apply(-1 - slot, (Hero)this.heroRoster.get(heroIndex));
                            if (--remaining <= 0) {
                                return;
                            }
                        }
                    }
                }
            }
        }
    }
}
