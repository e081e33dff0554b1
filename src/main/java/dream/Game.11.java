package dream;

import com.game.battle.BattleController;
import com.app.gfx.Animation;
import com.app.gfx.Gfx;
import com.app.gfx.KeyState;
import com.app.gfx.ObjectList;
import com.app.gfx.Painter;
import com.app.gfx.SpriteSheet;
import com.app.map.MapEvent;
import com.app.map.MapRenderer;
import com.app.map.ObjectRenderRequest;
import com.app.model.Hero;
import com.app.core.model.Monster;
import com.app.core.model.Unit;
import com.game.script.DialogPanel;
import com.game.script.ScriptRunner;
import com.game.script.ShopPanel;
import com.app.ui.Font;
import com.app.ui.Graphics;
import com.app.ui.Image;
import com.app.ui.InputDevice;
import java.io.IOException;

public final class Game extends InputDevice implements Runnable {

	private static boolean firstLoad;

	private static long startTime;
	private static boolean bossBattle;

	public static Graphics graphics;

	public static MapRenderer renderer;
	public static String currentMapPath;
	public static KeyState input;
	public static short enemyData[][];
	private static short mapLayoutC[][];
	public static String enemyDescriptions[][];
	public static Painter textPainter;
	public static Painter listPainter;
	private static boolean menuActive;
	private static boolean promptShown;
	public static ScriptRunner dialog;
	public static Animation arrowSprite;
	public static ShopPanel gameData;
	public static DialogPanel animator;
	public static boolean extraFlag;
	private static int frameCount;

	public static boolean menuOpen;
	public static boolean introFlag;
	public static Image overlayImage;
	private static Image uiImage;
	public static Image faceImage2;
	private static int bannerY;
	private static int bannerX;
	private static int bannerWidth;

	public static boolean frameReady = false;
	public static boolean dirty = false;

	public static boolean debugMode = false;

	public static Image shadowImage;

	public static Font font = Font.create(0, 0, 8);

	/**
	 * widthColumn and heightIndex are columns 2 and 3 of the rect tables, the same {x, y, width,
	 * height} layout cardRects uses. The other values here are row indices.
	 */
	public static int
		widthColumn = 2,
		heightIndex = 3,
		buttonRow = 8,
		iconBaseA = 12,
		backButtonIndex = 14,
		iconBaseC = 16,
		bottomIndex = 18,
		iconBaseE = 20,
		border = 22;

	/**
	 * panelWidth 176 and panelHeight 208 center at (32, 56) on the 240 x 320 screen.
	 */
	public static int
		frameA = 0,
		cornerIndex = 4,
		bottomRow = 15,
		panelWidth = 176,
		panelHeight = 208;

	/**
	 * buttonEnabled, buttonPressed and flagTimers are indexed together and share this length.
	 */
	private static int phaseCount = 3;
	private static boolean[] buttonEnabled = new boolean[phaseCount];
	private static boolean[] buttonPressed = new boolean[phaseCount];
	private static int[] flagTimers = new int[phaseCount];

	private static int heroCount = 3;

	public static int mode;
	public static boolean debugMode2;
	public static int popupType;

	private Image[] logoImages;

	public boolean needsRedraw;

	public boolean busy;

	public Image cursorImage;

	private Image bufferImage;

	public Hero  player;

	private ObjectList activeUnits;

	private ObjectList battleUnits;
	public ObjectList activeList;

	public ObjectList enemies;

	public ObjectList itemList;

	private ObjectList dropCards;

	private int listOffset;

	public ObjectList itemList2;

	private String infoText;

	private int frameCounter;

	public boolean introDone;

	private Image leftLayer;

	private Image comLogoImage;

	private byte frameTick;

	private byte flagByte;

	private int[] cardOrder;

	private boolean playerInList;

	private int inputMode;

	private boolean effectPlaying;

	private int effectTimer;

	private int scrollEnd;

	private boolean locked;

	private Image overlayMenu;
	private Image bottomLayer;
	private Image arrowImage;

	private int introTimer;

	private ObjectList cardDeck2;

	private Image screenBuffer;

	private Graphics dialogHandler;

	private boolean headVisible;

	private Image bannerImage;

	private String bannerText;

	public boolean flagQ;

	public boolean animatingUnits;

	private boolean flagS;

	private boolean flagT;

	public boolean battleOver;

	public int actionCode;

	private Image battleScene;

	private boolean flagY;

	private int[] itemIds;

	public boolean active;

	private int battleCount;

	private int scrollOffset;

	private int scrollRange;

	private int scrollSpan;

	private int[] bonusValues;
	
	private int keysPressedBuffer;

	public int countA;

	public int selectedTab;

	public int countC;

	private boolean initialized = true;
	
	private boolean finished = false;
	
	private int fillColor = 0;

	public String currentMap = defaultMap;

	private int levelA;
	private int levelB;
	private int levelC;

	private int levelD;

	private int levelG;
	private int levelH;

	private byte fillByte;

	private boolean held;

	private int phase;

	private int[][] cardRects;

	public BattleController animator2;
	private ObjectList emptyCards;
	public int visibleRows;
	private int effectOffset;
	private int blinkCounter;
	
	@Override
	protected final void paint(Graphics graphics) throws IOException {
		// finished stops paint from being re-entered while a frame is in progress. Every exit path
		// must clear it again and drop Game.graphics, which is only set for the length of this
		// call.
		if (!finished) {
			finished = true;
			Game.graphics = graphics;
			graphics.setFont(font);
			// Each nonzero timer counts down by one per frame, and reaching zero releases and
			// disables that button. A zero timer is left alone, so it never goes negative.
			for(int i = 0; i < phaseCount; i ++){
				if(flagTimers[i] > 0){
					--flagTimers[i];
					if(flagTimers[i] == 0){
						buttonPressed[i] = false;
						buttonEnabled[i] = false;
					}
				}
			}
			if(extraFlag){
				fillRect(0, 0, 240, 320, 0);
				Game.graphics.setColor(0xffffff);
				Gfx.drawTextScreen(Game.graphics, "按5键继续", (240 - font.stringWidth("按5键继续")) / 2, (320 - font.getHeight()) / 2);
				if(input.isPressed(32) || input.isPressed(262144)){
					extraFlag = false;
					updateMusic();
					resetStage(2);
				}
				// The early return skips the mode switch, the input handlers and the key-buffer
				// reset, so nothing else advances while this prompt is up.
				finished = false;
				Game.graphics = null;
				return;
			}
			
			// keys that went down since the previous frame
			bannerX = ~bannerY & bannerWidth;
			// This must follow the line above, which needs last frame's value. Example: bannerY
			// 0b0100 and bannerWidth 0b0110 give bannerX 0b0010.
			bannerY = bannerWidth;
			
			switch(mode){
			case 0:
				if(logoImages == null){
					logoImages = new Image[1];
					logoImages[0] = loadImage("logob");
				}
				// The logo shows while frameTick is below fillByte, nothing is drawn for the next
				// fillByte frames, and at twice fillByte the logo is freed and the intro starts.
				// With fillByte 10, frames 0 to 9 show the logo and frame 20 switches.
				if(frameTick / fillByte <= 0){
					Game.graphics.setColor(0xffffff);
					Game.graphics.fillRect(0, 0, 240, 320);
					Game.graphics.drawImage(logoImages[0], (240 - logoImages[0].getWidth()) >> 1, (320 - logoImages[0].getHeight())  >> 1, 20);
				}else if(frameTick / fillByte == 2){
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
				// ++introTimer sits left of the &&, so the timer advances every frame in both
				// phases; phase 1 relies on that to reveal the cards one per frame and to grow the
				// arrow.
				if(++introTimer < 8 && phase == 0){
					Game.graphics.setClip(0, 0, 240, 320);
					Gfx.drawImage(Game.graphics, leftLayer, BattleController.missCount, BattleController.hitCount);
					BattleController.colorMask = 0xffffff;
					// Only introTimer 1 to 7 reaches this switch, so alphaLimit steps up every two
					// frames from 0x1f to 0x33.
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
					// The first two frames are plain white instead of the tinted background.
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
						Gfx.drawImage(Game.graphics, leftLayer, BattleController.missCount, BattleController.hitCount);
					}
					if(introTimer > 13){
						// The clip height grows by one sixth of the menu per frame, so the menu is
						// fully shown at introTimer 19.
						Game.graphics.setClip(10, 17, overlayMenu.getWidth(), (introTimer - 13) * overlayMenu.getHeight() / 6);
						Game.graphics.drawImage(overlayMenu, 10, 17, 0x14);
					}
					if(introTimer > 20){
						// The drawn logo width grows by one tenth per frame and is full at
						// introTimer 30.
						Gfx.drawSprite(Game.graphics, comLogoImage, 120 - comLogoImage.getWidth() / 2, 293, 0, 0, (introTimer - 20) * comLogoImage.getWidth() / 10, comLogoImage.getHeight());
						if(introTimer > 30){
							// The timer is clamped here; from now on the prompt blinks off
							// frameCounter and is visible 5 frames out of every 10.
							introTimer = 30;
							if(frameCounter % 10 > 4){
								Game.graphics.setClip(0, 0, 240, 320);
								Game.graphics.setColor(0x368fb5);
								// Eight offset copies drawn under a white copy give the text a
								// one-pixel outline.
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
							if(introTimer >= 30 && input.isPressed(32)){
								
								BattleController.palette = null;
								BattleController.alphaLimit = 0x2a;
								
								phase = 1;
								// The background and its tint are baked into screenBuffer once, so
								// phase 1 only blits it and leftLayer can be freed.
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
					if(flagT){
						if(updateScreen()){
							flagT = false;
						}
					}else{
					
						int iconWidth = cardRects[0][2] * cardDeck2.size();
						int startY = cardRects[0][3];
						// Cards are centered using card 0's width: width 20 and 8 cards give
						// iconWidth 160 and startX 39. startY2 puts the cards' bottom edge at y
						// 160.
						int startX = (240 - (iconWidth + 2)) / 2;
						int startY2 = 160 - startY;
						int length = introTimer < cardDeck2.size() ? introTimer : cardDeck2.size();
						if(introTimer > cardDeck2.size()){
							int frame = introTimer - cardDeck2.size();
							// Once every card is shown, the arrow grows by a sixth of its height
							// per frame.
							Gfx.drawSprite(Game.graphics, arrowImage, cardDeck2.cursor * (cardRects[0][2] + 2) + startX - 4,
									startY2 - 20, 0, 0, arrowImage.getWidth(), (frame - 1) * arrowImage.getHeight() / 6);
						}
						for(int i = 0; i < length; ++i){
							int cardIndex = (Integer) cardDeck2.get(i);
							// cardRects rows are {srcX, srcY, width, height} in bottomLayer, and
							// cards are spaced 2 pixels apart.
							Gfx.drawSprite(Game.graphics, bottomLayer, (cardRects[cardIndex][2] + 2) * i + startX, startY2,
									cardRects[cardIndex][0], cardRects[cardIndex][1], cardRects[cardIndex][2], cardRects[cardIndex][3]);
						}
						if(introTimer > cardDeck2.size()){
							// Moving the cursor wraps at both ends and sets introTimer back to the
							// card count, which restarts the arrow reveal; break ends this frame's
							// mode work.
							if(input.isPressed(32784)){
								--cardDeck2.cursor;
								cardDeck2.cursor = cardDeck2.cursor < 0 ? cardDeck2.size() - 1 : cardDeck2.cursor;
								introTimer = cardDeck2.size();
								break;
							}else if(input.isPressed(65600)){
								++cardDeck2.cursor;
								cardDeck2.cursor = cardDeck2.cursor > cardDeck2.size() - 1 ? 0: cardDeck2.cursor;
								introTimer = cardDeck2.size();
								break;
							}else if(input.isPressed(266272)){
								switch(cardDeck2.cursor){
								case 0:
									// 开始游戏
									leftLayer = null;
									comLogoImage = null;
									overlayMenu = null;
									bottomLayer = null;
									arrowImage = null;
									
									introTimer = 0;
									cardDeck2 = null;
									
									headVisible = false;
									
									firstLoad = true;
									
									startTime = System.currentTimeMillis();
	
									// 释放标题画面资源
									leftLayer = null;
									comLogoImage = null;
									cardDeck2 = null;
									screenBuffer = null;
									dialogHandler = null;
	
									mode = 1;
									break;
								case 1:
									// 继续游戏
									// 加载UI素材
									uiImage = Gfx.loadImage("/UI/ui_2.png");
									faceImage2 = Gfx.loadImage("/face/face_mini.png");
	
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
									// flagT makes the next phase-1 frames run updateScreen instead
									// of the card menu until updateScreen returns true.
									flagT = true;
									flagS = false;
									
									menuActive = false;
									break;
								case 2:
									// 口袋精灵
									textPainter.setWrap(false);
									textPainter.loadTextArg("/script/word.att", 8, Integer.toString(10));
									textPainter.setFontLayout(font, 4, 160, 10000);
									
									bannerImage = Gfx.loadImage("/KDJLlog96.png");
									
									scrollOffset = 0;
									// This is the number of lines per page: a font height of 12
									// gives 220 / 15 = 14 rows.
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
									textPainter.setFontLayout(font, 4, 160, 10000);
									textPainter.setWrap(false);
									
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
									textPainter.setFontLayout(font, 4, 160, 10000);
									textPainter.setWrap(false);
									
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
				// The title background is freed when the card menu is shown, so this screen
				// reloads it.
				if(leftLayer == null){
					leftLayer = Gfx.loadImage("/screen_title.png");
				}
				Game.graphics.setClip(0, 0, 240, 320);
				Gfx.drawImage(Game.graphics, leftLayer, BattleController.missCount, BattleController.hitCount);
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
				if ((!flagS) && (!battleOver) && (!flagT) && (!active) && gameData.shopIndex != 2) {
					renderer.centerOn(player);
					renderer.render(Game.graphics);
					Gfx.drawGradientBar(Game.graphics, 0xffd02f, 0xe78120, -1, 305, frameRects[cornerIndex][widthColumn] + 31 + 5, 0x10, 0x10, false);
					drawPanel2(-frameRects[cornerIndex][widthColumn], 302, (frameRects[cornerIndex][widthColumn] << 1) + 31 + 6, 35);
					Gfx.drawSprite(Game.graphics, bufferImage, 5, 306, 0, 13, 31, 13);
					Gfx.drawGradientBar(Game.graphics, 0xffd02f, 0xe78120, 209 - frameRects[cornerIndex][widthColumn] - 6, 305, frameRects[cornerIndex][widthColumn] + 31 + 5, 0x10, 0x10, false);
					drawPanel2(209 - frameRects[cornerIndex][widthColumn] - 6, 302, (frameRects[cornerIndex][widthColumn] << 1) + 31 + 6, 35);
					Gfx.drawSprite(Game.graphics, bufferImage, 203, 306, 0, 0, 31, 13);
				}
				if(battleOver && needsRedraw && busy && !active){
					renderer.render(Game.graphics);
					needsRedraw = false;
					busy = false;
				}
				setLightLayer(renderer.lightLayer);
				if(animatingUnits){
					// Each finished face dialog advances every flipped unit by one frame. After
					// its last frame the unit rewinds to 0 and is selected, and unit animation
					// stops. Until the dialog finishes, break skips the rest of this mode's frame.
					if(animator.updateFaceDialog()){
						for(int i = 0; i < activeList.size(); ++i){
							if (((Unit)activeList.get(i)).flipped){
								if(((Unit)activeList.get(i)).frames + 1 >=  ((Unit)activeList.get(i)).frameData.length){
									((Unit)activeList.get(i)).frames = 0;
									selectItem(i);
									animatingUnits = false;
								}else{
									((Unit)activeList.get(i)).frames++;
									animator.setNodes(((ObjectRenderRequest)activeList.get(i)).frameData[((Unit)activeList.get(i)).frames]);
								}
							}
						}
					}else
						break;
				}
				if(flagS){
					if(updateScreen()){
						flagS = false;
					}else
						break;
				}
				if(battleOver){
					gameData.updateShop();
				}
				
				if(popupType == 6){
					// Because of short-circuiting, blinkCounter only counts down on an even
					// battleCount. Case 14 sets it to -1, so the popup opens on the first such
					// frame in which the menu is not open.
					if(battleCount % 2 == 0 && blinkCounter-- < 0 && !menuOpen){
						active = true;
					}
				}
				if(active){
					drawPopup((240 - panelWidth) / 2, (320 - panelHeight) / 2, panelWidth, panelHeight, popupType);
				}
				// scrollEnd drops by one per frame except while a popup is active. Case 14 sets it
				// to 3, so the locked tip animation starts on the fourth popup-free frame.
				--scrollEnd;
				if(active){
					++scrollEnd;
				}
				if(locked  && scrollEnd < 0){
					if(animator.updateTipAnimation()){
						locked = false;
					}
				}
				if (!effectPlaying) {
					animator2.cameraView = null;
				} else {
					// The effect rises 2 pixels per frame above the player and stops once
					// effectOffset reaches 20.
					if (effectOffset < 20) {
						animator2.drawEffect(Game.graphics, 1, player.posX - (MapRenderer.offsetX), player.posY - player.animator.randomOffset(player.animCounter) - effectOffset - (MapRenderer.offsetY), 1, 0);
						effectOffset += 2;
					}
					// After a reset effectOffset is -6, so the next two frames land on -4 and -2
					// and flash the screen.
					if(effectOffset == -4 || effectOffset == -2){
						Gfx.drawFadedRect(Game.graphics, 0, 0, 240, 320, 0xff00, 0x90);
					}
					if(effectTimer <= 0){
						effectTimer = 12;
						effectPlaying = false;
						effectOffset = -6;
						// Units in state 2, which case 14 reports as poisoned, lose one initialHp
						// per round but never drop below 1. Once at 1 they move to state 7. The
						// effect keeps playing while any unit still lost a point.
						for (int i = 0; i < itemList.size(); ++i) {
							if (((Unit)itemList.get(i)).state == 2 ){
								if(((Unit)itemList.get(i)).initialHp > 1){
									effectPlaying = true;
									--((Unit)itemList.get(i)).initialHp;
								}else{
									((Unit)itemList.get(i)).state = 7;
								}
							}
						}  
					}
				}
				
				updateTransition2();
				break;
			case 11:
				animator2.paint(Game.graphics);
				animator2.handleInput(input);
				updateSlide();
				// When paused, enemies still pending stop, and any trigger cell on the current map
				// under one of them is marked hit. When dirty, pending enemies resume moving. Both
				// cases reload the map through mode 14; otherwise mode 36 runs.
				if (BattleController.battleOver) {
					player.setState(2);
					if (BattleController.paused) {
						mode = 14;
						for (int i = 0; i < enemies.size(); ++i) {
							ObjectRenderRequest entity = (ObjectRenderRequest) enemies.get(i);
							if (entity.pendingFlag) {
								entity.pendingFlag = false;
								entity.moving = false;
								for (int tgId = 0; tgId < renderer.triggers.size(); ++tgId) {
									MapEvent trigger = (MapEvent) renderer.triggers.get(tgId);
									if (trigger.mapName.equals(renderer.currentMapName)) {
										for (int j = 0; j < trigger.cells.length; ++j) {
											if (!trigger.cellHit[j]){
												// Cells are 32 pixels wide: a baseX + boxX of 70
												// gives column 2.
												if (((entity.baseX + (entity.boxX)) / 32 == trigger.cells[j][0] && (entity.baseY + (entity.boxY)) / 32 == trigger.cells[j][1])) {
													trigger.cellHit[j] = true;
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
				drawLoading();
				switch(flagByte){
				case 1:
					//初始化战斗
					held = true;
					
					updateMusic();
					
					dirty = false;
					
					flagByte = 19;
					break;
				case 20:
					releaseResources();
					
					// 释放对话框资源
					animator.leftFace = null;
					animator.rightFace = null;
					
					flagByte = 39;
					break;
				case 40:
					short[][] temp = enemyData;
					enemyData = Gfx.readShortTable("/script/enemy.att");
					enemyDescriptions = Gfx.readTable("/script/enemy_des.att");
					if (cardOrder != null) {
						battleUnits = new ObjectList();
						for (int i = 0; i < cardOrder.length; ++i) {
							Monster enemy = new Monster(cardOrder[i]);
							battleUnits.add(enemy);
						}
					} else {
						int monsterNum = 1;
						int value1 = Gfx.randomRange(0, 100);
						// Boss battles take 2, 3 or 4 monsters for a party of 1, 2, or 3 or more.
						// Otherwise the roll is compared with cumulative percentages: levelA 60
						// and levelB 40 with a roll of 75 give 2. A roll above every threshold
						// keeps 1.
						if(bossBattle){
							if(itemList.size() == 1){
								monsterNum = 2;
							}else if(itemList.size() == 2){
								monsterNum = 3;
							}else if(itemList.size() >= 3){
								monsterNum = 4;
							}
						}else if(itemList.size() == 1){
							if(value1 <= levelA){
								monsterNum = 1;
							}else if(value1 <= levelA + levelB){
								monsterNum = 2;
							}
						}else if(itemList.size() == 2){
							if(value1 <= levelC){
								monsterNum = 2;
							}else if(value1 <= levelC + levelD){
								monsterNum = 3;
							}else if(value1 <= levelC + levelD){
								monsterNum = 4;
							}
						}else if(value1 <= 0){
							monsterNum = 2;
						}else if(value1 <= levelG + 0){
							monsterNum = 3;
						}else if(value1 <= levelG + 0 + levelH){
							monsterNum = 4;
						}
						
						String mapName = currentMapPath;
						boolean includeBoss = bossBattle;
						
						battleUnits = new ObjectList();
						int mapIndex = 0;
						// Entry 0 of each mapLayoutC row is a map number, and entries 1 onward are
						// monster ids. The last row whose number appears in the map path after its
						// first character wins; row 0 is used if none does.
						for(int i = 0; i < mapLayoutC.length; ++i){
							if(mapName.indexOf(String.valueOf(mapLayoutC[i][0])) > 0){
								mapIndex = i;
							}
						}
						if(includeBoss){
							int pick;
							// This rerolls until hasEntry holds, so the chosen row must contain at
							// least one such id. The boss counts toward monsterNum.
							do{
								pick = Gfx.randomRange(1, mapLayoutC[mapIndex].length - 1);
							}while(!hasEntry(mapLayoutC[mapIndex][pick]));
							Monster enemy = new Monster(mapLayoutC[mapIndex][pick]);
							battleUnits.add(enemy);
							monsterNum--;
						}
						
						for(int i = 0; i < monsterNum; ++i){
							int pick;
							// Regular picks reroll until hasEntry fails, so the row must also
							// contain at least one such id.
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
						// Stationary monsters are moved to the tail, and arrangeIndex ends at the
						// last non-stationary slot.
						for (int i = 0; i < arrangeIndex; ++i) {
							if(((Monster) battleUnits.get(i)).stationary){
								battleUnits.move(i, arrangeIndex);
								--arrangeIndex;
							}
						}
						
						// arrangeC has rows for 1 to 4 monsters only, which monsterNum never
						// exceeds. With 3 monsters the unit at arrangeIndex moves to slot 2; with
						// 4 it moves to slot 3 and then to slot 0.
						for(int i = 0; i < arrangeC[battleUnits.size() - 1].length; ++i){
							battleUnits.move(arrangeIndex, arrangeC[battleUnits.size() - 1][i]);
						}
					}
					enemyData = null;
					
					flagByte = 59;
					break;
				case 60:
					emptyCards = new ObjectList();
					// Hero 1008 in itemIds replaces the whole party with one freshly refilled
					// hero.
					if (itemIds != null && itemIds[0] == 1008) {
						Hero newCard = new Hero(1008, 0, 0, 0);
						newCard.refill();
						newCard.setState(3);
						emptyCards.add(newCard);
					} else {
						if (itemIds != null) {
							for (int i = 0; i < itemIds.length; ++i) {
								for (int j = 0; j < activeUnits.size(); ++j) {
									if (((Hero)activeUnits.get(j)).heroId == itemIds[i]) {
										emptyCards.add((Hero)activeUnits.get(j));
										((Hero)emptyCards.get(i)).setState(3);
									}
								}
							}
						} else {
							refreshReadyHeroes();
							// emptyCards becomes the same list as dropCards, not a copy, so the
							// state change and the reorder below also apply to dropCards.
							emptyCards = dropCards;
							for (int i = 0; i < emptyCards.size(); ++i) {
								((Hero)emptyCards.get(i)).setState(3);
							}
						}
					}
					// With three heroes the first goes to the middle: [A, B, C] becomes [B, A, C].
					if (emptyCards.size() == 3) {
						Hero first = (Hero)emptyCards.get(0);
						emptyCards.removeAt(0);
						emptyCards.insert(1, first);
					}
					
					flagByte = 79;
					break;
				case 80:
					// 构建场景
					battleScene = buildBattleScene();
					
					listPainter = new Painter(font.getHeight(), (byte) 0);
					
					flagByte = 99;
					break;
				case 100:
					flagByte = 0;
					
					animator2.autoMode = flagY;
					
					animator2.setup(battleScene, emptyCards, battleUnits);
					
					// These are dropped here so animator2 holds the only references before
					// collecting.
					battleUnits = null;
					emptyCards = null;
					System.gc();
	
					mode = 11;
					// 使临时存放的VK_5清除
					input.reset();
					// Codes 0 and 1 use battle track 0, and codes 2 to 4 use track 1; any other
					// code starts no battle track.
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
						animator.hasText = true;
						break;
					}
	
					held = false;
					
					updateMusic();
					break;
				}
				// Each stage sets flagByte one below the next stage, so this increment moves the
				// loader exactly one stage per frame, with the loading screen drawn in between.
				// Stage 100 sets 0, which leaves flagByte at 1 for the next load.
				++flagByte;
				break;
			case 14:
				// 加载地图，并进入自由走动状态
				drawLoading();
				
				switch(flagByte){
				case 1:
					held = true;
					
					updateMusic();
					
					listPainter = null;
					
					flagByte = 24;
					break;
				case 25:
					// 开始加载
					enemyDescriptions = null;
					battleScene = null;
					SpriteSheet.clearCache();
					
					flagByte = 49;
					
					ObjectList poisonMessages = new ObjectList();
					for (int i = 0; i < itemList.size(); ++i) {
						if (((Unit)itemList.get(i)).state == 2) {
							poisonMessages.add(((Unit)itemList.get(i)).getName() + "中毒了！");
						}
						// Every itemList entry is cast to Hero here, so the list must hold only
						// heroes.
						if (((Hero)itemList.get(i)).attack == 30  && ((Hero)itemList.get(i)).isReady() && !canUse(6) && battleCount % 2 == 0) {
							popupType = 6;
							blinkCounter = -1;
							promptShown = true;
							active = true;
						}
					}
					// This is incremented after the loop, so the test above uses the count from
					// before this battle.
					++battleCount;
					if (poisonMessages.size() > 0) {
						animator2.cameraView = Gfx.loadImage("/ui_num.png");
						effectPlaying = true;
						this.scrollEnd = 3;
						locked = true;
						animator.showList(poisonMessages, 10, 0);
					}
					// The battle's frameCounter is passed on only when the battle was not in auto
					// mode.
					if (!animator2.autoMode){
						addItem(-1, animator2.frameCounter);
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
					flagByte = 74;
					break;
				case 75:
					renderer.spawnList = new ObjectList();
					for (int i = 0; i < activeList.size(); ++i) {
						// Type ids 1001 to 1999 are added as heroes. Anything else is added as a
						// fixed entity, whose animation starts only if it has an animator.
						if (((Unit)activeList.get(i)).typeId >= 1001 && ((Unit)activeList.get(i)).typeId <= 1999) {
							// 队伍中正在使用的动态对象
							((Hero) activeList.get(i)).setState(2);
							renderer.addHero((Hero) activeList.get(i));
							if (((Hero)activeList.get(i)).heroId == player.heroId) {
								playerInList = true;
							}
							((Hero)activeList.get(i)).applyTerrain(((Hero)activeList.get(i)).spriteSet);
							((Hero)activeList.get(i)).animator.start(((Hero)activeList.get(i)).animCounter, 0, ((Hero)activeList.get(i)).animState);
						} else {
							// 固定动态对象
							((ObjectRenderRequest)activeList.get(i)).reset();
							renderer.addEntity((ObjectRenderRequest)activeList.get(i));
							if (((ObjectRenderRequest) activeList.get(i)).animator != null){
								((ObjectRenderRequest)activeList.get(i)).applyTerrain(((ObjectRenderRequest)activeList.get(i)).spriteSet);
								((ObjectRenderRequest)activeList.get(i)).animator.start(((ObjectRenderRequest) activeList.get(i)).animCounter, 0, ((ObjectRenderRequest)activeList.get(i)).animState);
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
					
					flagByte = 99;
					break;
				case 100:
					// 设置状态，准备进入游戏循环
					if(flagQ){
						mode = 10;
					}else
						setMode(32);
					dialog.update();
					dialog.update();
					dialog.update();
					flagByte = 0;
					setPendingFlag(0, 0, 1, false);
					actionCode = 1;
					held = false;
					playMidi(infoText);
					updateMusic();
					break;
				}
				// This uses the same one-stage-per-frame stepping as the battle loader: 1, 25, 50,
				// 75, 100, then back to 1.
				++flagByte;
				break;
			case 15:
				updateMenu();
				break;
			case 16:
				if(flagS || flagT){
					if(updateScreen()){
						flagS = false;
						flagT = false;
					}
				}else if(active){
					drawPopup((240 - panelWidth) / 2, (320 - panelHeight) / 2, panelWidth, panelHeight, popupType);
				}else{
					switch(inputMode){
					case 0:
						// Mode 16 waits one frame in inputMode 0 and draws the menu in 1. In 2 it
						// closes the menu and returns to mode 10, and menuActive stays false after
						// action 6.
						inputMode++;
						break;
					case 1:
						if(!active){
							drawPanel((240 - panelWidth) / 2, (320 - panelHeight) / 2, panelWidth, panelHeight);
							// The menu is inset by frameRects[0] width and height on each side of
							// the panel.
							drawMenu((240 - panelWidth) / 2 + frameRects[0][widthColumn], (320 - panelHeight) / 2 + frameRects[0][heightIndex], panelWidth - frameRects[0][widthColumn] * 2, panelHeight - frameRects[0][heightIndex] * 2);
						}
						break;
					case 2:
						inputMode = 0;
						overlayImage = null;
						menuActive = true;
						mode = 10;
						if (actionCode == 6) {
							menuActive = false;
						}
						break;
					}
				}
				break;
			case 17:
				if(needsRedraw && busy){
					renderer.render(Game.graphics);
					needsRedraw = false;
				}
				
				drawPanel((240 - panelWidth) / 2, (320 - panelHeight) / 2, panelWidth, panelHeight);
				
				// With the default 176 x 208 panel the box sits at (32, 56), and the detail area
				// starts at (42, 66).
				drawDetailPanel(
						(240 - panelWidth) / 2 + 10,
						(320 - panelHeight) / 2 + 10,
						panelWidth - 20,
						panelHeight - 20 - frameRects[bottomRow][heightIndex] - 3,
						this.selectedTab + listOffset);
				
				// This centers a strip two buttonRects[buttonRow] widths plus one buttonRects[0]
				// width wide, 17 pixels above the panel.
				drawBorder(0, (240 - (buttonRects[buttonRow][widthColumn] << 1) - buttonRects[0][widthColumn]) / 2,  (320 - panelHeight) / 2 - 17, true);
				break;
			case 18:
				drawPanel((240 - panelWidth) / 2, (320 - panelHeight) / 2, panelWidth, panelHeight);
				
				drawDetailPanel2((240 - panelWidth) / 2 + 10,
						(320 - panelHeight) / 2 + 10,
						panelWidth - 20,
						panelHeight - 20 - frameRects[bottomRow][heightIndex] - 3, this.fillColor);
		
				drawBorder(1, (240 - (buttonRects[buttonRow][widthColumn] << 1) - buttonRects[0][widthColumn]) / 2,  (320 - panelHeight) / 2 - 17, true);
				break;
			case 19:
				if(needsRedraw && busy){
					renderer.render(Game.graphics);
					needsRedraw = false;
				}
				if(active){
					drawPopup((240 - panelWidth) / 2, (320 - panelHeight) / 2, panelWidth, panelHeight, popupType);
				}else{
					int selectedIndex = visibleRows;
					ObjectList list = itemList2;
					
					drawPanel((240 - panelWidth) / 2, (320 - panelHeight) / 2, panelWidth, panelHeight);
					
					drawShopPanel((240 - panelWidth) / 2 + 10,
							(320 - panelHeight) / 2 + 10,
							panelWidth - 20,
							panelHeight - 20 - frameRects[bottomRow][heightIndex] - 10, selectedIndex, list);
			
					drawBorder(2,  (240 - (buttonRects[buttonRow][widthColumn] << 1) - buttonRects[0][widthColumn]) / 2,  (320 - panelHeight) / 2 - 17, true);
				}
				break;
			case 20:
				updateSlideMenu();
				break;
			case 23:
				drawMusicScreen();
				break;
			case 32:
				drawGame();
				break;
			case 33:
				drawLoading();
				switch(flagByte){
				case 1:
					if (!introDone) {
						held = true;
						
						updateMusic();
					}
					
					flagByte = 18;
					break;
				case 20:
					SpriteSheet.clearCache();
					activeList = new ObjectList();
					//重新构建精灵分布表
					animator.entityList = activeList;
					if (activeUnits != null) {
						// Units left from the previous map get heroId -1 and position 0,0.
						for (int i = 0; i < activeUnits.size(); ++i) {
							((Unit) activeUnits.get(i)).heroId = -1;
							((Unit) activeUnits.get(i)).posX = 0;
							((Unit) activeUnits.get(i)).posY = 0;
						}
					}
					enemies = new ObjectList();
					
					flagByte = 38;
					break;
				case 40:
					flagByte = 58;
					break;
				case 60:
					System.gc();
					
					flagByte = 78;
					break;
				case 80:
					if (getSelectedValue() == 2) {
						dirty = true;
					} else {
						dirty = false;
					}
					dialog.loadScript(currentMap);
					
					
					flagByte = 98;
					break;
				case 100:
					flagByte = 0;
					
					setPendingFlag(0, 0, 1, false);
					actionCode = 1;
					mode = 10;
					
					// getSelectedValue picks one of four renderer setups, and values outside 0 to
					// 3 skip all of them.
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
					if(!introDone){
						held = false;
						
						updateMusic();
					}
					break;
				}
				// Stages 1, 20, 40, 60, 80 and 100 each run on their own frame, and stage 100
				// leaves flagByte at 1.
				++flagByte;
				break;
			case 34:
				updateTransition();
				break;
			case 35:
				drawIntro();
				break;
			case 36:
				drawSoundPrompt();
				break;
			case 200:
				drawDownloadPage();
				break;
			}
			
			// dialog only advances while the menu state is active and neither the menu nor a popup
			// covers the screen.
			if(dialog != null && menuActive && !menuOpen && !active){
				dialog.update();
			}
			
			if (debugMode2) {
				Game.graphics.setClip(0, 0, 240, 320);
				Game.graphics.setColor(0xff0000);
				Game.graphics.drawString("S", 220, 20, 20);
			}
			
			// Input is handled after drawing, so any mode change made here shows from the next
			// frame.
			switch(mode){
			
			// 关卡画面
			case 10:
				handleInput();
				break;
				
			case 15:
				handleMenuInput();
				break;
			
			case 16:
				handleMenu();
				break;
				
			case 17:
				handleSelectionInput();
				break;
			
			case 18:
				handleGridInput();
				break;
			
			case 19:
				handleMenuInput2();
				break;
			
			case 20:
				handleConfirmKeys();
				break;
			}
			
			// Any key buffered this frame clears bannerWidth, and the buffer is emptied every
			// frame.
			if(keysPressedBuffer != 0){
				bannerWidth = 0;
			}
			keysPressedBuffer = 0;
			
			Game.graphics = null;
			finished = false;
		}
	}

}
