/*
 * Holds static values that Game and the map and script code read in place. The fields are not
 * final, so a change made at run time, such as the pay window relabelling row 4 of menuItems, is
 * seen by every reader. Several ids below are aliases of one another and hold the same cells
 * drawCell expects.
 */
package dream;

/**
 * Fixed values shared by Game and the map and script classes: the in-game menu, the cell ids
 * drawCell takes, the first screen, the title music, the dialog box colours and the type code of
 * animated map objects.
 */
public final class GameConstants {

    /**
     * The in-game system menu (mode 16), drawn by drawMenu and matched by text in handleMenu.
     * drawMenu draws the status column next to rows 0 to 3: canUse(2), canUse(3), canUse(1) and
     * the music setting, so those rows are the four items with those codes in handleMenu. Row 4
     * is the purchase entry: it starts as the activation offer (charge code 10) and the pay
     * window relabels it after each purchase, so it must stay one array that handleMenu reads.
     * Six rows of 27 pixels fill the 168-pixel menu frame.
     */
    public static String[] menuItems = {"双倍经验", "四倍掉率", "即时存档", "游戏音乐", "正版激活", "退出游戏"};

    /**
     * The first screen, passed to setScreen by the Game constructor: mode 0, the logo.
     */
    public static int[] screenIds = {0};

    /**
     * Music of the title menu, started by initTitleMenu.
     */
    public static String[] musicFiles = {"/music/title.mid"};

    /**
     * Outline colours of the dialog box, one outline each, as drawPanel(int, int, int, int) uses
     * for every other panel.
     */
    public static int[] dialogColor = {16157468};

    /**
     * Type of the animated layer-4 objects TileMap hands to the scene. It lies outside every id
     * range the code tests (money -1, skills, items and hero descriptions up to 999, heroes 1001
     * to 1999, enemies 2000 to 3009, monsters above 3000), so no hero, item or enemy test picks
     * these objects up.
     */
    public static int MAP_OBJECT_TYPE = 1000;

    /*
     * Cell ids for drawCell, which draws row id + 1 one pixel down-right and row id on top.
     * Even ids are button pairs in the ui_1 sheet (buttonRects): 14 is the back button (its
     * callers place it with buttonRects[backButtonIndex], 14) and 18 the confirm button on the
     * left (its callers place it with buttonRects[bottomIndex], 18). Ids 15 and 17 are the OK
     * and cancel pairs in the ui_2 sheet (spriteRects okButtonIndex 15, cancelButtonIndex 17),
     * which drawCell recognises by uiSheetCell and uiSheetAltCell and takes from uiImage.
     */
    public static int backButton = 14;
    /**
     * leftSoftKey and LEFT_LABEL carry the confirm button's id 18, and rightSoftKey and
     * RIGHT_LABEL carry the back button's 14, so changing backButton alone leaves them apart.
     */
    public static int leftSoftKey = 18;
    public static int rightSoftKey = 14;
    public static int LEFT_LABEL = 18;
    public static int RIGHT_LABEL = 14;
    public static int uiSheetCell = 15;
    public static int uiSheetAltCell = 17;
    /**
     * confirmButton and leftButton equal uiSheetCell 15, and cancelButton and rightButton equal
     * uiSheetAltCell 17, so drawCell draws all four from uiImage.
     */
    public static int confirmButton = 15;
    public static int cancelButton = 17;
    public static int leftButton = 15;
    public static int rightButton = 17;
}
