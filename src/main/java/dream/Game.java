package dream;

import com.app.gfx.Animation;
import com.app.gfx.KeyState;
import com.app.gfx.ObjectList;
import com.app.gfx.Painter;
import com.game.engine.core.ResourceLoader;
import com.app.core.model.ActionTable;
import com.app.core.model.AttributeTable;
import com.game.engine.data.PlayerState;
import com.app.core.model.SkillTable;
import com.app.core.model.Unit;
import com.game.engine.gfx.Display;
import com.game.engine.gfx.Font;
import com.game.engine.gfx.Graphics;
import com.game.engine.gfx.Image;
import com.game.engine.gfx.InputDevice;
import com.game.engine.logic.GameLogic;
import com.game.script.DialogPanel;
import com.game.script.ScriptEngine;
import com.game.script.ScriptRunner;
import com.game.script.ShopPanel;
import com.game.engine.store.RecordStore;
import com.game.engine.text.TextCodec;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Random;
import javax.microedition.media.Player;

public final class Game extends InputDevice implements Runnable {
    public static int[] tileIndex;
    public static int[] tileFlags;
    public static Graphics graphics;
    public static Animation arrowSprite;
    public static Image shadowImage;
    private static ResourceLoader resourceLoader;
    private static Image faceImage;
    public static Image faceImage2;
    private static int faceIndex;
    public static boolean inputLocked;
    public static boolean redrawAll;
    public static Image backLayer;
    public static Image cursorImage;
    private static Image uiImage;
    private static boolean firstLoad;
    private static long startTime;
    private static boolean bossBattle;
    public static TextCodec textCodec;
    public static String loadingName;
    public static KeyState input;
    public static short[][] heroData;
    public static short[][] enemyData;
    private static short[][] layoutData;
    public static int[][][] entryData;
    public static String[][] descTable;
    public static String[][] heroDescriptions;
    public static String[][] enemyDescriptions;
    private static String[][] faceTable;
    public static int dialogIndex;
    public static SkillTable skillTable;
    public static AttributeTable attributeTable;
    public static ActionTable actionTable;
    public static ObjectList allCards;
    public static ObjectList cardPool;
    public static Painter painter;
    private static Painter backPainter;
    public static Painter overlayPainter;
    private static boolean paused;
    private static boolean effectsOn;
    public static ScriptRunner scriptRunner;
    public static ShopPanel shopPanel;
    public static ScriptEngine scriptEngine;
    public static DialogPanel dialogPanel;
    private static int promptX;
    private static int promptY;
    private static boolean pendingRedraw;
    private static String recordText;
    private static int fadeStep;
    private static int fadeLevel;
    private static int fadeTarget;
    private static int fadeSpeed;
    private static int fadeColor;
    public static boolean loadingDone;
    public static int loadProgress;
    public static boolean menuActive;
    public static String currentMessage;
    private static int messageTimer;
    private static int frameCount;
    private static int animFrame;
    private static int animTimer;
    private static int blinkTimer;
    private static byte[] chargeBuffer;
    static String gameTitle;
    public static boolean debugMode = false;
    public static boolean extraMode = false;
    public static boolean demoMode = false;
    public static Font font = Font.create(0, 0, 8);
    private static String recordStoreName = "dream";
    // column indices into the rect tables
    private static int rectX = 0;
    private static int rectY = 1;
    public static int rectWidth = 2;
    public static int rectHeight = 3;
    /**
     * Each row is x, y, width, height into the button image. The named indices below point at the
     * first row of a group, for example a tab and its selected form.
     */
    public static short[][] buttonRects = {{80, 0, 48, 22}, {80, 23, 48, 22}, {80, 46, 48, 22}, {108, 69, 48, 22},
            {129, 0, 48, 22}, {129, 23, 48, 22}, {129, 46, 48, 22}, {108, 92, 48, 22}, {0, 35, 39, 34},
            {40, 35, 39, 34}, {0, 0, 39, 34}, {40, 0, 40, 34}, {0, 83, 50, 12}, {50, 83, 49, 11}, {0, 70, 50, 12},
            {50, 70, 49, 11}, {0, 83, 50, 12}, {50, 83, 49, 11}, {0, 96, 50, 12}, {50, 96, 49, 11}, {0, 118, 45, 11},
            {48, 118, 45, 11}, {0, 130, 45, 11}, {48, 130, 45, 11}, {157, 82, 20, 12}, {157, 69, 20, 12},
            {70, 115, 45, 12}, {157, 95, 20, 12}, {116, 116, 17, 11}, {0, 109, 18, 12}, {19, 109, 18, 12},
            {134, 115, 43, 12}};
    public static int bigButtonIndex = 8;
    public static int tabIndex = 12;
    public static int tabSelectedIndex = 14;
    public static int toggleIndex = 16;
    public static int toggleOnIndex = 18;
    public static int smallTabIndex = 20;
    public static int smallTabOnIndex = 22;
    private static int arrowRightIndex = 25;
    private static int arrowLeftIndex = 24;
    private static int labelIndex = 26;
    private static int arrowDownIndex = 27;
    private static int markIndex = 28;
    private static int iconIndex = 29;
    private static int iconAltIndex = 30;
    private static int wideLabelIndex = 31;
    /**
     * Same layout as buttonRects, but the rows point into the icon image.
     */
    public static short[][] iconRects = {{0, 0, 14, 14}, {15, 0, 14, 14}, {0, 15, 14, 14}, {15, 15, 14, 14}, {0, 30, 13, 13},
            {0, 44, 13, 13}, {14, 30, 13, 13}, {14, 44, 13, 13}, {30, 0, 45, 12}, {30, 39, 45, 12}, {30, 13, 45, 12},
            {30, 26, 45, 12}, {30, 52, 45, 12}, {122, 0, 20, 12}, {122, 13, 20, 12}, {0, 84, 34, 12}, {70, 85, 34, 12},
            {35, 84, 34, 12}, {105, 85, 34, 12}, {108, 65, 8, 8}, {39, 65, 6, 8}, {45, 65, 7, 8}, {52, 65, 8, 8},
            {60, 65, 8, 8}, {68, 65, 8, 8}, {76, 65, 8, 8}, {84, 65, 8, 8}, {92, 65, 8, 8}, {100, 65, 8, 8},
            {116, 65, 5, 8}, {109, 74, 7, 10}, {48, 74, 5, 10}, {53, 74, 7, 10}, {60, 74, 7, 10}, {67, 74, 7, 10},
            {74, 74, 7, 10}, {81, 74, 7, 10}, {88, 74, 7, 10}, {95, 74, 7, 10}, {102, 74, 7, 10}, {116, 74, 5, 10},
            {0, 72, 34, 12}, {0, 72, 34, 12}, {122, 54, 21, 13}, {122, 40, 21, 13}, {0, 58, 21, 13}, {122, 68, 21, 13},
            {122, 26, 21, 13}};
    public static int cornerIndex = 0;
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
    public static int listWidth = 176;
    public static int listHeight = 208;
    private static int[] menuItems = {0, 1, 2, 3};
    private static int slotCount = 3;
    /**
     * slotUsed and slotSelected both hold one entry per save slot.
     */
    private static boolean[] slotUsed = new boolean[3];
    private static boolean[] slotSelected = new boolean[Game.slotCount];
    private static int defaultSlot = 2;
    private static int[] slotValues = new int[Game.slotCount];
    public static String settingDigit = "6";
    public static boolean settingFlag = true;
    private static int saveCount = 3;
    private static long[] saveTimes = new long[3];
    private static int[][] saveValues;
    private static boolean[] saveExists;
    private static int[] saveRecordIds;
    public static String dialogFile;
    private static String defaultSceneFile;
    public static int mode;
    public static int lastMode;
    private static int colorTeal;
    private static int colorLime;
    private static int colorOrange;
    private static int colorYellow;
    public static int listAreaHeight;
    public static boolean chargeChecked;
    private static byte[][] chargeConfig;
    private static String[] chargeTypeCodes;
    private static String[] chargeIndexCodes;
    private static String[][] smsTargets;
    public static int currentScreen;
    private static String smsPrefix;
    private static String smsChannel;
    private static String smsSuffix;
    private boolean running;
    private long lastTick;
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
    private Image iconImage;
    private Image frameImage;
    private ObjectList partyCards;
    public PlayerState player;
    public Unit cardStats;
    private ObjectList deckCards;
    private ObjectList handCards;
    public ObjectList shopCards;
    public ObjectList rewardCards;
    private Animation animation;
    public ObjectList enemyCards;
    private ObjectList discardCards;
    private int cardIndex;
    public ObjectList viewCards;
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
    private boolean battleOver;
    private int battleResult;
    private Image battleBackground;
    private Image battleFrame;
    private byte direction;
    private byte facing;
    private int[] cursorStack;
    private boolean scrolling;
    private int scrollOffset;
    private int scrollTarget;
    private boolean dragging;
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
    private Image bannerImage;
    private String pageTitle;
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
    private int detailIndex;
    private boolean detailShown;
    public boolean saveMenuOpen;
    private String[] menuLabels;
    private boolean confirmOverwrite;
    private int scrollLine;
    private int visibleLines;
    private int totalLines;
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
    private int pageIndex;
    private int activeTab;
    private int effectX;
    private int effectY;
    private int effectFrame;
    private boolean effectPlaying;
    private int shakeTimer;
    private byte[][] chargeRules;
    private String chargeMessage;
    private String[][] chargeNumbers;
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
    private int menuRows = 3;
    /**
     * Height of the big button image, 34.
     */
    private int menuButtonHeight = Game.buttonRects[Game.bigButtonIndex][Game.rectHeight];
    /**
     * 48 + 39 * 2 = 126, and the panel X below becomes (240 - 126) / 2 = 57.
     */
    private int menuPanelWidth = Game.buttonRects[0][Game.rectWidth] + Game.buttonRects[Game.bigButtonIndex][Game.rectWidth] * 2;
    private int menuGap = 1;
    /**
     * Vertical center for one big button: (320 - 34) / 2 = 143.
     */
    private int menuCenterOffset = (320 - menuButtonHeight) / 2;
    /**
     * Centers all menu buttons and the gaps between them on the 320-pixel-high screen. With 4
     * items: (320 - 4 * 34 - 3 * 1) / 2 = 90.
     */
    private int menuStartY = (320 - Game.menuItems.length * menuButtonHeight - (Game.menuItems.length - 1) * menuGap) / 2;
    private int menuPanelX = (240 - menuPanelWidth) / 2;
    private int menuSelection = 0;
    private int pageSize = 3;
    private int checkedFlagCount = 5;
    public boolean[] checkedFlags = new boolean[checkedFlagCount];
    /**
     * defaultSceneFile is assigned in the static block, which has already run before any instance
     * exists. So both files start as that scene, not null.
     */
    public String sceneFile = Game.defaultSceneFile;
    public String mapFile = Game.defaultSceneFile;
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
    private int[][] slotPositions;
    private int slotIndex;
    private int[][] pillarRects;
    public int pillarIndex;
    public GameLogic logic;
    private ObjectList tempCards;
    private int starCount;
    public int deckSize;
    private int handSize;
    private int maxValue;
    private int rowHeight;
    private int rowOffset;
    private int visibleRows;
    private int columnCount;
    private int labelWidth;
    private int labelGap;
    public int footerHeight;
    private int footerGap;
    private String overwritePrompt;
    private int confirmPadding;
    private int promptLines;
    private int promptColumns;
    private int resumeChapter;
    private int resumeStage;
    private boolean resumeFlag;
    public boolean popupOpen;
    private boolean popupClosing;
    private Session session;
    private int percentMax;
    private int percentStep;
    private int confirmWidth;
    private int confirmHeight;

    static {
        // Array.newInstance with {3, 5} gives the same shape as new int[3][5]: one row of 5 values
        // per save slot.
        int[] dimensions = {saveCount, 5};
        saveValues = (int[][]) Array.newInstance(int.class, dimensions);
        saveExists = new boolean[saveCount];
        saveRecordIds = new int[saveCount];
        dialogFile = "/gut/01.dlg";
        defaultSceneFile = "/spa/0101.spa";
        mode = 0;
        lastMode = 14;
        colorTeal = 32356;
        colorLime = 10354438;
        colorOrange = 16731648;
        colorYellow = 16774656;
        // 240 - 14 * 2 - 20 = 192, where 14 is the corner height from iconRects[0].
        listAreaHeight = 240 - iconRects[0][rectHeight] * 2 - 20;
        chargeChecked = false;
        // Twelve rules of five bytes each, passed to setupCharges in the constructor together with
        // smsTargets.
        chargeConfig = new byte[][]{{5, 0, 20, 1, 2}, {1, -1, 20, 1, 9}, {1, -1, 20, 1, 13}, {1, -1, 20, 1, 14}, {4, 0, 20, 1, 6},
                {1, -1, 20, 1, 17}, {1, -1, 20, 1, 11}, {1, -1, 20, 1, 17}, {2, -1, 20, 1, 1}, {2, -1, 20, 1, 1},
                {1, -1, 20, 2, 17}, {1, -1, 20, 2, 17}};
        // Six type codes; chargeRules[index][0] must stay in 0..5.
        chargeTypeCodes = new String[]{"T", "O", "M", "S", "I", "Z"};
        chargeIndexCodes = new String[]{"00", "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12", "13", "14",
                "15", "16", "17", "18", "19"};
        smsTargets = new String[][]{{"10086", "GTSYXYD"}, {"10086", "GTSYXYD"}, {"10086", "GTSYXYD"}, {"10086", "GTSYXYD"},
                {"10086", "GTSYXYD"}, {"10086", "GTSYXYD"}, {"10086", "GTSYXYD"}, {"10086", "GTSYXYD"},
                {"10086", "GTSYXYD"}, {"10086", "GTSYXYD"}, {"10086", "GTSYXYD"}, {"10086", "GTSYXYD"},
                {"10086", "GTSYXYD"}, {"10086", "GTSCHK"}};
        currentScreen = 0;
        // These parts are joined around fixed fields in consumeCharge; changing any of them
        // changes every charge message.
        smsPrefix = "540K";
        smsChannel = MainMidlet.channelCode;
        smsSuffix = "143";
    }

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
        slotPositions = new int[][]{{6, 42}, {28, 44}, {60, 42}, {81, 44}, {6, 55}, {28, 57}, {60, 55}, {81, 57}};
        slotIndex = 0;
        pillarRects = new int[][]{{0, 0, 22, 77}, {22, 0, 22, 77}, {44, 0, 22, 92}, {66, 0, 22, 77}, {88, 0, 22, 77},
                {154, 0, 22, 85}, {110, 0, 22, 77}, {132, 0, 22, 77}};
        pillarIndex = 0;
        logic = new GameLogic(this);
        tempCards = new ObjectList();
        starCount = 3;
        deckSize = 6;
        handSize = 5;
        maxValue = 100;
        rowHeight = 16;
        rowOffset = 0;
        visibleRows = 5;
        columnCount = 3;
        labelWidth = iconRects[labelRectIndex][rectWidth];
        labelGap = 3;
        // Three corner heights: 14 * 3 = 42.
        footerHeight = iconRects[0][rectHeight] * 3;
        footerGap = 3;
        overwritePrompt = "\u662f\u5426\u8986\u76d6\uff1f";
        confirmPadding = 2;
        promptLines = 3;
        promptColumns = 3;
        resumeChapter = -1;
        resumeStage = -1;
        resumeFlag = false;
        popupOpen = false;
        popupClosing = false;
        font.getHeight();
        session = new Session();
        percentMax = 100;
        percentStep = 10;
        // The key state must exist before this canvas becomes current, because key events can
        // arrive as soon as it is shown.
        input = new KeyState(this);
        Display.get(MainMidlet.instance).setCurrent(this);
        Font.getDefaultFont().getHeight();
        // Needs the static charge tables, which are already set up by the time any instance is
        // created.
        setupCharges(chargeConfig, smsTargets);
        // The confirm box is as wide as the prompt plus two corner widths, but never narrower than
        // two OK buttons plus a 5-pixel gap. With 14-wide corners and 34-wide buttons, the minimum
        // is 14 * 2 + 68 + 5 = 101.
        confirmWidth = iconRects[0][rectWidth] * 2 + font.stringWidth(overwritePrompt);
        if (font.stringWidth(overwritePrompt) < iconRects[okButtonIndex][rectWidth] * 2 + 5) {
            confirmWidth = iconRects[0][rectWidth] * 2 + iconRects[okButtonIndex][rectWidth] * 2 + 5;
        }
        // Two corner heights, one text line and one button row.
        confirmHeight = iconRects[0][rectHeight] * 2 + font.getHeight() + iconRects[okButtonIndex][rectHeight];
        setScreen(GameConstants.screenIds[0]);
        updateMusic();
        // The painter's line height follows the game font, so it is created only after the font is
        // ready.
        painter = new Painter(font.getHeight(), (byte) 0);
        new Thread(this).start();
        firstLoad = true;
    }

    /**
     * Chooses which card list the view shows. 0 shows all cards, 1 shows collectCards(0, null),
     * and 2 shows pool cards whose category is 1 or 2. Any other value leaves viewCards unchanged.
     */
    private void setViewMode(int viewMode) {
        switch (viewMode) {
            case 0:
                viewCards = allCards;
                break;
            case 1:
                viewCards = collectCards(0, (PlayerState) null);
                break;
            case 2:
                {
                    // A fresh list is built, so cardPool itself is never filtered.
                    ObjectList filtered = new ObjectList();
                    for (int index = 0; index < cardPool.size(); index++) {
                        // Element 0 of each pool entry is the id passed to the attribute table.
                        if (attributeTable.getCategory(((int[]) cardPool.get(index))[0]) == 1
                                || attributeTable.getCategory(((int[]) cardPool.get(index))[0]) == 2) {
                            filtered.add((int[]) cardPool.get(index));
                        }
                    }
                    viewCards = filtered;
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Reads one save record. On the first pass (firstLoad) only the header of record slot + 1 is
     * read to fill the slot tables. Later passes read the full record whose id was kept in
     * saveRecordIds. The read order below must match the order the record was written in.
     */
    private boolean loadRecord(int slot) throws IOException {
        boolean loaded = false;
        byte[] data = null;
        try {
            RecordStore store = RecordStore.open(recordStoreName, true);
            if (firstLoad) {
                // Record ids start at 1, so slot 2 needs at least 3 records. With fewer, this
                // returns false without touching any slot table.
                if (store.numRecords() < slot + 1) {
                    store.close();
                    return loaded;
                }
                data = store.getRecord(slot + 1);
            } else {
                data = store.getRecord(saveRecordIds[slot]);
            }
            store.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        ByteArrayInputStream bytes = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(bytes);
        // The slot id stored in the record, not the record position, picks the row in saveExists,
        // saveRecordIds, saveValues and saveTimes. It must be below saveCount (3).
        byte slotId = in.readByte();
        if (firstLoad) {
            saveExists[slotId] = true;
            // Keeps the record id so that a later full load of this slot can go straight to it.
            saveRecordIds[slotId] = slot + 1;
        }
        // At most 5 values fit, because each saveValues row has 5 columns.
        byte valueCount = in.readByte();
        for (int index = 0; index < valueCount; index++) {
            saveValues[slotId][index] = in.readInt();
        }
        saveTimes[slotId] = in.readLong();
        // on the first pass only the slot headers are read
        if (!firstLoad) {
            // The scene name is a one-byte length followed by that many chars, so it can hold at
            // most 127 chars.
            byte sceneLength = in.readByte();
            String scene = "";
            for (int index = 0; index < sceneLength; index++) {
                scene = new StringBuffer().append(scene).append(in.readChar()).toString();
            }
            sceneFile = scene;
            byte mapLength = in.readByte();
            String map = "";
            for (int index = 0; index < mapLength; index++) {
                map = new StringBuffer().append(map).append(in.readChar()).toString();
            }
            mapFile = map;
            // The encoded name is refreshed right after mapFile changes, so both stay in step.
            TextCodec.encodedName = TextCodec.encode(mapFile);
            // extraMode is set from getSelectedValue() every full load, so a value left over from
            // an earlier slot does not carry over.
            if (getSelectedValue() == 2) {
                extraMode = true;
            } else {
                extraMode = false;
            }
            // Exactly five hero entries are always read, whatever the party size.
            for (int index = 0; index < 5; index++) {
                readHero(in);
            }
            readCoinRules(in);
            readGemRules(in);
            readStringTable(in);
            settingDigit = new StringBuffer().append(in.readChar()).toString();
            settingFlag = in.readBoolean();
            // One boolean per checked flag. Changing checkedFlagCount changes the record layout
            // and breaks older saves.
            for (int index = 0; index < checkedFlags.length; index++) {
                checkedFlags[index] = in.readBoolean();
            }
            resumeChapter = in.readInt();
            resumeStage = in.readInt();
            resumeFlag = in.readBoolean();
        }
        in.close();
        loaded = true;
        return loaded;
    }

    private void initListeners() {
        scriptEngine = new ScriptEngine();
        dialogPanel = new DialogPanel(this);
        scriptEngine.setPanel(dialogPanel);
        scriptRunner = new ScriptRunner();
        shopPanel = new ShopPanel(this);
        scriptRunner.setPanel(shopPanel);
    }

    /**
     * Always returns true; the index is not used.
     */
    public static boolean canUse(int index) {
        return true;
    }

    /**
     * Draws the download page and handles its keys in the same call. Only one key action is taken
     * per frame.
     */
    private void drawDownloadPage() {
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.drawRect(0, 0, 240, 320);
        graphics.setColor(16777215);
        graphics.drawRect(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.drawString("\u514d\u8d39\u4e0b\u8f7d", 2, 300, 20);
        graphics.drawString("\u8fd4\u56de", 205, 300, 20);
        if (bannerImage != null) {
            graphics.drawImage(bannerImage, 120 - (bannerImage.getWidth() >> 1), 2, 20);
        }
        drawBox(30, 43, 180, 240, 42683, false);
        drawBox(32, 45, 176, 236, 11071991, true);
        drawButtonIcon(graphics, 35, 288);
        drawTitleButton(graphics, 190, 288);
        drawShadowText(120, font.getHeight() / 2 + 30 + 18, pageTitle, 3452617, 16777215);
        drawTextBlockFrame(painter, scrollLine, 35, font.getHeight() + 30 + 18, 170, 220 - font.getHeight() + 2, 3452617);
        drawProgressBar(scrollLine, visibleLines, totalLines, 200, font.getHeight() + 30 + 18, 3, 220 - font.getHeight(), 42683, 11071991);
        if (input.isPressed(4096)) {
            try {
                MainMidlet.instance.platformRequest("http://wap.game.example/FriendDownload/FriendDownload.aspx?gameID=11&brandID=3&seriesID=52&flag=1");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (input.isPressed(8192)) {
            // Dropping the banner lets its image be reclaimed once the page closes to mode 2.
            bannerImage = null;
            mode = 2;
        } else if (input.isPressed(131328)) {
            // Scrolling only happens when the text is longer than the visible lines. Moving down
            // past the end wraps back to the top.
            if (visibleLines < totalLines) {
                scrollLine++;
                if (scrollLine + visibleLines > totalLines) {
                    scrollLine = 0;
                }
            }
        } else if (input.isPressed(16388) && visibleLines < totalLines) {
            // Moving up from the top wraps to the last full page, starting at totalLines -
            // visibleLines.
            scrollLine--;
            if (scrollLine < 0) {
                scrollLine = totalLines - visibleLines;
            }
        }
    }

    /**
     * Sends one charge message for charge rule index and, only if sendSms reports success, updates
     * the per-rule counters in chargeBuffer and persists them. Returns false and changes nothing
     * when sending fails.
     */
    private boolean consumeCharge(int index) {
        boolean charged = false;
        // The message is built from fixed parts plus a type code picked by chargeRules[index][0]
        // and a two-digit code for index. chargeIndexCodes has 20 entries, so index must stay in
        // 0..19.
        if (sendSms(new StringBuffer().append(smsPrefix).append("076").append(smsChannel).append(chargeTypeCodes[chargeRules[index][0]])
                .append(chargeIndexCodes[index]).append(smsSuffix).append("00000").toString(), "1066000000")) {
            // chargeBuffer holds 4 bytes per rule. Byte +3 is a countdown and byte +1 is updated
            // when it runs out. For index 2 these are bytes 11 and 9.
            if (--chargeBuffer[(index << 2) + 3] <= 0) {
                // A rule value of -1 is stored as is. Any other value is added to the existing
                // byte.
                if (chargeRules[index][1] == -1) {
                    chargeBuffer[(index << 2) + 1] = chargeRules[index][1];
                } else {
                    chargeBuffer[(index << 2) + 1] += chargeRules[index][1];
                }
            }
            try {
                // Always writes record 1 of "GTSCharge" with the whole buffer. This assumes that
                // record already exists.
                RecordStore.open("GTSCharge", true).setRecord(1, chargeBuffer, 0, chargeBuffer.length);
            } catch (Exception e) {
                // saving the charge state is best effort
            }
            // The result stays true even when saving the counters failed, since the message was
            // already sent.
            charged = true;
        }
        return charged;
    }
}
