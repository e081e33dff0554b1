package dream;

import com.app.core.model.Player;
import com.app.core.model.Unit;
import com.app.gfx.Animation;
import com.app.gfx.Gfx;
import com.app.gfx.ImageReader;
import com.app.gfx.KeyState;
import com.app.gfx.ObjectList;
import com.app.gfx.Painter;
import com.app.gfx.SpriteSheet;
import com.app.storage.Utils;
import com.app.ui.Font;
import com.app.ui.Graphics;
import com.app.ui.Image;
import com.app.ui.InputDevice;
import com.game.battle.BattleController;
import com.game.map.MapRenderer;
import com.game.map.ObjectRenderRequest;
import com.game.script.DialogPanel;
import com.game.script.ScriptEngine;
import java.io.IOException;

/**
 * 游戏根类。<br>
 * 开机动画<br>
 * 游戏设置<br>
 * 游戏状态更新<br>
 * 游戏加载<br>
 * 地图处理<br>
 * 战斗<br>
 */
public final class Game extends InputDevice implements Runnable {

    public static int codeIndex;

    public static Graphics graphics;

    public static boolean soundEnabled = true;

    private boolean musicEnabled;

    public static int panelWidth = 176;

    public static int panelHeight = 208;

    public static Image backLayer;

    public static int iconBaseA = 12;

    public static int iconBaseB = 14;

    public static int iconBaseC = 16;

    public static int iconBaseE = 20;

    private Image currentScreen;

    private int introTimer;

    public boolean introDone;

    public int introIndex;

    private boolean introDone2;

    public static int mode;

    private static boolean bossBattle;

    public static Image shadowImage;

    private static int frameCount;

    public static int cornerIndex = 4;

    private int inputMode;

    public static String currentMessage;

    /**
     * Four bytes per entry. See useCharge for the layout.
     */
    private static byte[] chargeBuffer;

    private int selectedRow;

    public ObjectList enemies;

    public ObjectList activeList;

    private ObjectList cardDeck2;

    public boolean animating;

    private int endIndex;

    private Image leftLayer;

    private Image layerA;

    private Image overlayMenu;

    private Image bottomLayer;

    private long startTime2;

    private Image comLogoImage;

    private boolean headVisible;

    public boolean flagQ;

    public boolean animatingUnits;

    private boolean flagS;

    private boolean flagT;

    public boolean active;

    public int actionCode;

    private boolean dragging;

    private boolean exiting;

    private static boolean firstLoad;

    public static boolean menuOpen;

    private static Image uiImage;

    public boolean battleOver;

    private static int bannerY;

    private static int bannerX;

    private static int bannerWidth;

    private static int bannerHeight;

    private int phase;

    public static boolean actionPending;

    public static Font font = Font.create(0, 0, 8);

    private static boolean menuActive;

    public static KeyState input;

    /**
     * Percentage step of the intro. It is used as 0 to 100 and also as the switch key in
     * updateTransition.
     */
    private byte flagByte;

    public static MapRenderer renderer;

    public static Animation arrowSprite;

    public static int widthColumn = 2;

    private Image bufferImage;

    public String currentScript = emptyString;

    public String currentMap = emptyString;

    public static ScriptEngine keyManager;

    public static String[][] levelTable;

    public static DialogPanel animator;

    private Image arrowImage;

    public int countA;

    public Player player;

    public Unit cardStats;

    public Image cursorImage;

    private byte[][] byteRows;

    private static int faceIndex;

    private Animation cardAnim;

    private static Image faceImage;

    public static Image faceImage2;

    public static Painter textBox;

    private int fadeHeight;

    private int effectTimer;

    private int fadeStep;

    private int fadePhase;

    private static ImageReader resourceLoader;

    private int lastSelected;

    private int lastIndex;

    private int fadeDuration;

    private int[][] cardRects;

    public int frameIndex;

    private void useCharge(int index) {
        // chargeBuffer holds four bytes per index. For index 2 these are bytes 8 to 11: byte 11 is
        // the countdown and byte 9 the value changed when the countdown reaches zero or below.
        // After that, every further call applies byteRows[index][1] again.
        if (--chargeBuffer[(index << 2) + 3] <= 0) {
            if (byteRows[index][1] == -1) {
                // A row value of -1 replaces the stored value instead of being added to it.
                chargeBuffer[(index << 2) + 1] = byteRows[index][1];
            } else {
                chargeBuffer[(index << 2) + 1] += byteRows[index][1];
            }
        }
        // The whole buffer is written as record 1 of the "GTSCharge" store after every call. Any
        // failure is ignored, so the in-memory bytes can differ from what is stored.
        try {
            Utils.open("GTSCharge", true).setRecord(1, chargeBuffer, 0, chargeBuffer.length);
        } catch (Exception e) {
        }
    }

    /**
     * Maps a key code to a single bit. Digits '0' to '9' give 1 to 512. Codes 1 to 7 and their
     * negatives share a bit. '*' gives 32768 and '#' gives 65536. Any other key gives 0.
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
        return System.currentTimeMillis() - startTime2 > 1000L;
    }

    private void drawTitle() throws IOException {
        // The images are loaded on the first call only. The same file is also read through
        // ImageReader with a one-colour palette. That reader is dropped as soon as layerA is
        // built.
        if (!introDone) {
            if (currentScreen == null) {
                currentScreen = Gfx.loadImage("/title_240x320.png");
                resourceLoader = new ImageReader("/title_240x320.png");
                resourceLoader.setPalette(new int[]{16711422});
                layerA = resourceLoader.readImage();
                resourceLoader = null;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            Gfx.drawImage(graphics, layerA, (240 - layerA.getWidth()) / 2, (320 - layerA.getHeight()) / 2);
            // Only the top flagByte percent of the title image is drawn. For an image 200 pixels
            // high and flagByte 50, the top 100 rows show.
            Gfx.drawSprite(graphics, currentScreen, (240 - currentScreen.getWidth()) / 2, (320 - currentScreen.getHeight()) / 2, 0, 0, currentScreen.getWidth(), (currentScreen.getHeight() * flagByte) / 100);
        } else {
            // The text is laid out once per intro. endIndex keeps its height so the block can be
            // centred vertically.
            if (!introDone2) {
                introDone2 = true;
                textBox.loadText("/script/word.att", 7, Integer.toString(introIndex));
                textBox.layout(font, 4, 230, 320);
                textBox.setAutoWrap(false);
                endIndex = textBox.textHeight();
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            drawTextBlock(textBox, 1, 0, (320 - endIndex) / 2, 4, 0xffffff);
        }
        // At 100 both images are released and both flags cleared, so the next intro reloads
        // everything.
        if (flagByte >= 100) {
            currentScreen = null;
            layerA = null;
            introDone = false;
            introDone2 = false;
        }
    }

    private static void resetStage(int height) {
        bannerHeight = height;
        bannerY = 0;
        bannerX = 0;
        bannerWidth = 0;
    }

    private void initTitleMenu() {
        comLogoImage = Gfx.loadImage("/com_logo.png");
        leftLayer = Gfx.loadImage("/screen_title.png");
        overlayMenu = Gfx.loadImage("/title_240x320.png");
        bottomLayer = Gfx.loadImage("/title_button.png");
        arrowImage = Gfx.loadImage("/title_arrow.png");
        cardDeck2 = new ObjectList();
        for (int i = 0; i < cardRects.length; i++) {
            cardDeck2.add(new Integer(i));
        }
        phase = 0;
        introTimer = 0;
        playMidi(GameConstants.musicFiles[0]);
        updateMusic();
        lastSelected = -1;
        lastIndex = -1;
    }

    private void drawIntro() {
        frameIndex++;
        graphics.clearRect(0, 0, 240, 320);
        graphics.fillRect(0, 0, 240, 320);
        if (frameIndex == 1) {
            player.setPosition(120, 160);
            player.setState(2);
            player.animator.setMode((byte) 3);
            player.animator.setSequence(0, (byte) 3);
            playMidi("---");
            updateMusic();
            return;
        }
        // frameIndex % 2 % 4 equals frameIndex % 2, so the sequence alternates between 0 and 1.
        if (frameIndex < 30) {
            player.animator.setSequence(frameIndex % 2 % 4, (byte) 3);
        }
        if (frameIndex == 30) {
            player.animator.setMode((byte) 3);
            player.animator.setSequence(12, (byte) 3);
        }
        if (frameIndex > 30) {
            // From frame 31, (frameIndex - 15) / 4 is already 4, so all four characters are drawn.
            // Only j from 0 to 3 draws anything.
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
        animator.updateTipAnimation();
        // Frame 46 leaves for the title menu.
        if (frameIndex > 45) {
            mode = 2;
            initTitleMenu();
        }
    }

    private void drawSoundPrompt() {
        graphics.clearRect(0, 0, 240, 320);
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, 240, 320);
        drawOutlinedText("是否打开游戏音乐", 120, 160, 65, 3575733, 0xffffff);
        drawOutlinedText("开启", 10, 310, 36, 3575733, 0xffffff);
        drawOutlinedText("关闭", 230, 310, 40, 3575733, 0xffffff);
        // Either answer leads to the title menu. Any other input keeps the prompt showing.
        if (input.isPressed(4096)) {
            musicEnabled = true;
            mode = 2;
            initTitleMenu();
        } else if (input.isPressed(8192)) {
            musicEnabled = false;
            mode = 2;
            initTitleMenu();
        }
    }

    private void drawMusicScreen() {
        // The background is loaded lazily, because the title menu may have been skipped.
        if (leftLayer == null) {
            leftLayer = Gfx.loadImage("/screen_title.png");
        }
        graphics.clearRect(0, 0, 240, 320);
        Gfx.drawImage(graphics, leftLayer, 0 + BattleController.missCount, 0 + BattleController.hitCount);
        BattleController.fillBuffer(null, graphics, 240, 320);
        // The box is 1.5 font heights tall. For a font height of 12 that is 18, placing its top at
        // (320 - 18) / 2 - 15 = 136.
        int height = font.getHeight() * 3 / 2;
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
        // A toggle is applied at once through updateMusic. 8192 returns to the title menu without
        // other changes.
        if (input.isPressed(266272)) {
            musicEnabled = !musicEnabled;
            updateMusic();
        } else if (input.isPressed(8192)) {
            mode = 2;
        }
    }

    private void drawGame() {
        // The map is drawn only when no overlay state is active. The camera follows cardStats when
        // it is set.
        if (!(flagS || battleOver || flagT || active)) {
            if (cardStats != null) {
                renderer.follow(cardStats);
            }
            renderer.render(graphics);
        }
        // Fade bars at the top and bottom. Phase 0 grows them over fadeDuration frames, phase 1
        // holds them at fadeHeight, and phase 2 shrinks them. fadeDuration must not be zero.
        switch (fadePhase) {
            case 0:
                fadeStep++;
                // Bar height is fadeHeight * fadeStep / fadeDuration. For 40, 5 and 10 that gives
                // 20 pixels. The lower bar is drawn from that height above the bottom edge.
                fillRect(0, 0, 240, (fadeHeight * fadeStep) / fadeDuration, 0);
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
                // flagQ signals that the fade has finished.
                if (fadeStep < 0) {
                    fadePhase = 0;
                    flagQ = true;
                }
                break;
        }
        Gfx.drawGradientBar(graphics, 16773558, 16764528, 3, 3, font.stringWidth(MapRenderer.currentStage) + (spriteRects[cornerIndex][widthColumn] <<
                1) - 2, font.stringWidth(MapRenderer.currentStage) + (spriteRects[cornerIndex][widthColumn] << 1) - 2, font.getHeight() + 1, true);
        drawMessage(font.stringWidth(MapRenderer.currentStage) / 2 + spriteRects[cornerIndex][widthColumn] + 2, font.getHeight() / 2 + 5, MapRenderer.currentStage, 1);
        drawPanel2(2, 2, font.stringWidth(MapRenderer.currentStage) + (spriteRects[cornerIndex][widthColumn] << 1) + 1, font.getHeight() + 5);
        drawLayer(renderer.layerData);
        if (active) {
            updatePayWindow((240 - panelWidth) / 2, (320 - panelHeight) / 2, panelWidth, panelHeight, codeIndex);
        }
        updateTransition2();
        // This only runs once the script engine has finished. A held fade (phase 1) then starts to
        // open.
        if (keyManager.isFinished()) {
            menuActive = false;
            if (fadePhase == 1) {
                fadePhase = 2;
            }
            // These two scripts lead back to the title. The message is then set to " ", which is
            // non-null but matches neither name, so this branch does not repeat.
            if (currentMessage != null && (currentMessage.equals("/gut/80.gut") || currentMessage.equals("/gut/79.gut"))) {
                currentMap = null;
                currentScript = null;
                releaseResources();
                initTitleMenu();
                mode = 0;
                currentMessage = " ";
                playMidi("----");
            }
            if (flagQ) {
                // Each enemy is used both as a Unit and as an ObjectRenderRequest. Its position is
                // reset to the centre of its rectangle before mode 10.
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

    private void handleInput() {
        // No movement or action input is handled while an animation, the load screen, a battle
        // result or the pay window is active.
        if (!(animating || flagS || animatingUnits || battleOver || active)) {
            block:
            {
                // 512 is the flag keyToFlag gives for '9'. It toggles the free-move mode held in
                // actionPending.
                if (input.isPressed(512)) {
                    System.out.println("9 --2");
                    if (!soundEnabled) {
                        break block;
                    }
                    // Entering the mode requires canUse(5); otherwise pay window 5 opens. The mode
                    // is left only where isPositionFree() allows.
                    if (!actionPending) {
                        if (!canUse(5)) {
                            active = true;
                            codeIndex = 5;
                            setMode(mode);
                            break block;
                        }
                        actionPending = true;
                        player.onHurt(17);
                        // Entering the mode clears every flipped unit and turns sprite 12 back
                        // into 0.
                        for (int i = 0; i < activeList.size(); i++) {
                            ((Unit) activeList.get(i)).flipped = false;
                            if (((Unit) activeList.get(i)).spriteId == 12) {
                                ((Unit) activeList.get(i)).spriteId = 0;
                            }
                        }
                    } else if (isPositionFree()) {
                        actionPending = false;
                        player.onHurt(0);
                    }
                }
                // The direction codes 0, 3, 1 and 2 match in both modes: they are used as imageId
                // here and passed to movePlayer below. Each step is 8 pixels, clamped at the map
                // edges.
                if (actionPending) {
                    if (input.isHeld(131328)) {
                        effectTimer--;
                        player.imageId = 0;
                        // Y is clamped against renderer.mapWidth and X against renderer.mapHeight.
                        if (player.posY + 8 >= renderer.mapWidth) {
                            player.posY = renderer.mapWidth;
                        } else {
                            player.posY += 8;
                        }
                    } else if (input.isHeld(16388)) {
                        effectTimer--;
                        player.imageId = 3;
                        if (player.posY - player.animator.randomOffset(3) - 8 + 5 <= -16) {
                            player.posY = player.animator.randomOffset(3) - 16;
                        } else {
                            player.posY -= 8;
                        }
                    } else if (input.isHeld(32784)) {
                        effectTimer--;
                        player.imageId = 1;
                        if (player.posX - player.animator.randomIndex(1) / 2 - 8 <= 0) {
                            player.posX = player.animator.randomIndex(1) / 2;
                        } else {
                            player.posX -= 8;
                        }
                    } else if (input.isHeld(65600)) {
                        effectTimer--;
                        player.imageId = 2;
                        if (player.posX + player.animator.randomIndex(2) / 2 + 8 >= renderer.mapHeight) {
                            player.posX = renderer.mapHeight - player.animator.randomIndex(2) / 2;
                        } else {
                            player.posX += 8;
                        }
                    }
                    // This is reapplied every frame while the mode is on.
                    player.onHurt(17);
                } else if (input.isHeld(131328) || input.isHeld(131072)) {
                    movePlayer(0);
                } else if (input.isHeld(16388) || input.isHeld(16384)) {
                    movePlayer(3);
                } else if (input.isHeld(32784)) {
                    movePlayer(1);
                } else if (input.isHeld(65600)) {
                    movePlayer(2);
                } else if (player.spriteId != 14) {
                    player.onHurt(0);
                }
            }
            // Pay window 6 opens only when canUse(6) is false. Otherwise this key does nothing.
            if (input.isPressed(1)) {
                if (!canUse(6)) {
                    codeIndex = 6;
                    active = true;
                    setMode(mode);
                }
            }
            if (input.isPressed(32)) {
                if (!animatingUnits) {
                    for (int i = 0; i < activeList.size(); i++) {
                        if (((Unit) activeList.get(i)).flipped) {
                            // Only the first flipped unit is acted on. Flag 22 needs canUse(7),
                            // and flag 15 with a label shows its entry instead of selecting it.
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
                                        animator.showEntry(((ObjectRenderRequest) activeList.get(i)).frames[0]);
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
                mode = 16;
                headVisible = false;
                countA = 0;
                menuOpen = true;
                if (backLayer == null) {
                    backLayer = Gfx.loadImage("/UI/ui_1.png");
                }
            } else if (input.isPressed(8192)) {
                mode = 15;
                countA = 0;
                menuOpen = true;
                exiting = true;
                dragging = true;
                faceIndex = 0;
                backLayer = Gfx.loadImage("/UI/ui_1.png");
                faceImage = Gfx.loadImage("/face/image.png");
                faceImage2 = Gfx.loadImage("/face/face_mini.png");
                cursorImage = Gfx.loadImage("/UI/ui_3.png");
                cardAnim = player.animator;
            } else {
                boolean found = false;
                // Enemies are not touched during free-move mode. The first visible enemy that is
                // not done and lies within distance 14 is activated. A targetId of -2 marks a boss
                // battle.
                if (enemies != null && !actionPending) {
                    for (int i = 0; i < enemies.size(); i++) {
                        if (!((ObjectRenderRequest) enemies.get(i)).hidden && !((ObjectRenderRequest) enemies.get(i)).done && Gfx.approxDistance(player.posX, player.posY, ((Unit) enemies.get(i)).posX,
                                ((Unit) enemies.get(i)).posY) <= 14) {
                            ((ObjectRenderRequest) enemies.get(i)).activate();
                            ((ObjectRenderRequest) enemies.get(i)).selected = true;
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
                    actionCode = 2;
                    setPendingFlag(0, 0, 0, false);
                }
            }
        }
    }

    /**
     * Returns "/" + last column + ".png" for the row whose column 1 equals the current stage. It
     * returns null when nothing matches or the load throws.
     */
    private static Image loadLevelImage() {
        int i = 0;
        try {
            while (i < levelTable.length) {
                if (MapRenderer.currentStage.equals(levelTable[i][1])) {
                    return Image.load(new StringBuffer("/").append(levelTable[i][levelTable[i].length - 1]).append(".png").toString());
                }
                i++;
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Every animator is cleared here, so they must be recreated before the map or units are drawn
     * again.
     */
    private void releaseResources() {
        int i = 0;
        cursorImage = null;
        backLayer = null;
        uiImage = null;
        arrowSprite = null;
        shadowImage = null;
        bufferImage = null;
        renderer.reset();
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
     * Intro progress driven by flagByte. drawTitle runs first, so it sees the value from before
     * the jumps below. Starting at 0, it is drawn with 0, 1, 25, 50 and 100 on five calls, so the
     * reveal is 0%, 1%, 25%, 50% and 100%.
     */
    private void updateTransition() throws IOException {
        drawTitle();
        // The heavy steps are spread over separate frames: resources are released at 25 and the
        // title menu is built at 50. Each new value is one below its target because of the
        // increment at the end.
        switch (flagByte) {
            case 1:
                flagByte = 24;
                break;
            case 25:
                releaseResources();
                flagByte = 49;
                break;
            case 50:
                initTitleMenu();
                flagByte = 99;
                break;
            case 100:
                flagByte = 0;
                mode = 2;
                break;
        }
        // After the case for 100 sets it to 0, this leaves flagByte at 1, not 0.
        flagByte++;
    }

    private static int getSelectedValue() {
        int value = 0;
        for (int i = 0; i < levelTable.length; i++) {
            if (levelTable[i][1].equals(MapRenderer.currentStage)) {
                // Throws NumberFormatException if column 2 is not numeric. Returns 0 when no row
                // matches.
                value = Integer.parseInt(levelTable[i][2]);
                break;
            }
        }
        return value;
    }

    private void handleMenu() throws IOException {
        // The menu reacts only when no pay window is open and inputMode is 1.
        if (!active && inputMode == 1) {
            if (input.isPressed(16388)) {
                // Up and down wrap around: -1 becomes the last item.
                if (--countA < 0) {
                    countA = GameConstants.menuItems.length - 1;
                }
            } else if (input.isPressed(131328)) {
                if (++countA >= GameConstants.menuItems.length) {
                    countA = 0;
                }
            } else if (input.isPressed(266272)) {
                markFlagX(0);
                // Items are matched by their label text. Renaming an entry in
                // GameConstants.menuItems silently disables its branch.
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
                    // Purchase 11 also unlocks this item, so the window opens only when both
                    // checks fail.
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
                    musicEnabled = !musicEnabled;
                    updateMusic();
                } else if (GameConstants.menuItems[countA].equals("读取进度")) {
                    selectedRow = 0;
                    initScreen();
                    flagS = false;
                    flagT = true;
                    firstLoad = false;
                    menuActive = false;
                } else if (GameConstants.menuItems[countA].equals("退出游戏")) {
                    actionCode = 6;
                    setPendingFlag(0, 0, 0, false);
                    // inputMode 2 closes the menu along with menuOpen.
                    inputMode = 2;
                    menuOpen = false;
                    menuActive = false;
                }
            } else if (input.isPressed(8192)) {
                markFlagW(0);
                inputMode = 2;
                menuOpen = false;
            }
        }
    }
}
