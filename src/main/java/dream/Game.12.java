package dream;

import com.game.battle.BattleController;
import com.app.gfx.Gfx;
import com.app.gfx.ImageReader;
import com.app.gfx.KeyState;
import com.app.gfx.ObjectList;
import com.app.gfx.Painter;
import com.app.core.model.AttributeTable;
import com.app.engine.model.Hero;
import com.app.core.model.Unit;
import com.game.script.DialogPanel;
import com.game.script.ShopPanel;
import com.app.engine.ui.Font;
import com.app.engine.ui.Graphics;
import com.app.engine.ui.Image;
import com.app.engine.ui.InputDevice;
import java.io.IOException;

public final class Game extends InputDevice implements Runnable {
	
    public static Graphics graphics;
    
    private static ImageReader resourceLoader;
	private int selectedRow;
	public int countA;
	private static Image faceImage;
	public static Image faceImage2;
	public static boolean menuOpen;
	public static Image backLayer;
	private static Image uiImage;
	public static KeyState input;//控制类（键盘侦听）
	public static AttributeTable dataTable;
	public static ObjectList allCards;
	public static ObjectList cardPool;
	public static Painter textBox;
	private static Painter pendingList;
	public static Painter menuScroller;
	private static boolean menuActive;
	private static boolean effectsOn;
	public static ShopPanel gameData;
	public static DialogPanel animator;
	private static int frameCount;
	private static int pressedKeys;
	private static byte[] chargeBuffer;
	public static Font font;
	public static int widthColumn;
	public static int heightIndex;
	public static int iconBaseC;
	public static int bottomIndex;
	public static int border;
	private static int closeIndex;
	public static int cornerIndex;
	public static int bottomRow;
	public static int panelWidth;
	public static int panelHeight;
	private static boolean[] buttonEnabled;
	private static boolean[] buttonPressed;
	public static String fontPath;
	public static int mode;
	public static int codeIndex;
	public int selectedTab;
	private int buttonIndex;
	public boolean needsRedraw;
	public boolean busy;
	public Hero player;
	private ObjectList activeUnits;
	public ObjectList activeList;
	public ObjectList itemList;
	public ObjectList itemList2;
	private boolean flagS;
	public boolean active;
	private int gridCount;
	private boolean gridDone;
	public boolean gridReady;
	private String[] gridNames;
	private int scrollOffset;
	private int scrollRange;
	private int scrollSpan;
	public boolean[] checkedFlags;
	private int buyStep;
	private int pageNumber;
	public int scrollOffset2;
	private int chapterId;
	private boolean canBuy;
	private int fadeState; //0 fade-in 1 wait 2 fade-out
	private int fadeAlpha;
	private int fadeTimer;
	private boolean showFace;
	public int countC;
	public BattleController animator2;
	public int visibleRows;
	private int levelStep;
	private int levelMax;
	private int fadeDuration2;
	private int fadeHold;
	
	/**
    * 这是这个类的静态构造函数。在类初始化阶段被调用
    */
	static {
		Game.buttonEnabled = new boolean[3];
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

	public final void handleInput2() {
		if (!this.active) {
			if (this.buttonIndex == 0) {
		        if ((pressedKeys & 0x404) != 0) {
		        	this.resetTimer();
		            this.needsRedraw = true;
		            busy = true;
		
		            itemList2.selected--;
		            if (itemList2.selected < 0) {
		            	itemList2.selected = itemList2.size() - 1;
		            	// Wrapping to the last item scrolls the window so that item sits on the
		            	// bottom row. The offset is clamped to 0 when the list is shorter than
		            	// visibleRows. Example: 12 items with 5 visible rows gives selected 11,
		            	// offset 7 and row 4.
		            	scrollOffset2 = itemList2.selected - visibleRows + 1;
		            	if (scrollOffset2 < 0)
		            		scrollOffset2 = 0;
		            }
		            if (itemList2.selected < scrollOffset2)
		            	scrollOffset2 = itemList2.selected;
		            // selectedRow is the selection's position inside the visible window,
		            // 0..visibleRows-1.
		            selectedRow = itemList2.selected - scrollOffset2;
		            resetStage(2);
		        }
		        // This is a separate if, not an else-if, so up and down can both apply in one
		        // frame. The tab, confirm and cancel checks below chain off this test, so they run
		        // only when down is not pressed.
		        if ((pressedKeys & 0x4100) != 0) {
		        	this.resetTimer();
		            this.needsRedraw = true;
		            busy = true;
		
		            itemList2.selected++;
		            if (itemList2.selected > itemList2.size() - 1) {
		            	itemList2.selected = 0;
		            	scrollOffset2 = 0;
		            }
		            // Moving below the window shifts it so the selection becomes its last visible
		            // row.
		            if (itemList2.selected > scrollOffset2 + visibleRows - 1)
		            	scrollOffset2 = itemList2.selected - visibleRows + 1;
		            selectedRow = itemList2.selected - scrollOffset2;
		            resetStage(2);
		        }
		        else if (input.isPressed(32784)) {
		        	this.resetTimer();
		            this.needsRedraw = true;
		            busy = true;
		
		            int previousTab = selectedTab;
		            // This cycles through tabs 0..2 and skips any whose checkedFlags entry is
		            // false. At least one of the three must be true, or the loop does not end.
		            do {
		            	selectedTab--;
		            	if (this.selectedTab < 0)
		            		selectedTab = 2;
		            } while (!checkedFlags[selectedTab]);
		            // The list is rebuilt, and selection and scroll reset, only when the tab
		            // actually changed.
		            if (previousTab != selectedTab) {
		            	selectedRow = 0;
		            	itemList2.selected = 0;
		            	scrollOffset2 = 0;
		            	itemList2 = filterList(selectedTab, gameData.shopData);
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
		                itemList2.selected = 0;
		                this.scrollOffset2 = 0;
		                itemList2 = filterList(selectedTab, gameData.shopData);
		            }
		        }
		        else if ((pressedKeys & 0x21020) != 0) {
		        	this.resetTimer();
		        	System.out.println("nowDepth==0 + ringht key");
		            this.needsRedraw = true;
		            // Confirm moves on to the amount step, buttonIndex 1.
		            ++this.buttonIndex;
		            resetStage(3);
		        }
		        else if ((pressedKeys & 0x40000) != 0) {
		        	this.resetTimer();
		        	System.out.println("nowDepth==0 + left key");
		            this.needsRedraw = true;
		            Game.markFlagW(this.buttonIndex);
		            gameData.shopStep = 2;
		            selectedRow = 0;
		            itemList2.selected = 0;
		            selectedTab = 0;
		            resetStage(3);
		        }
		    }
		    else if (this.buttonIndex == 1) {
				if (!canBuy) {
					if ((pressedKeys&0x40000) != 0) {
						System.out.println("nowDepth==1 + left key");
						markFlagW(buttonIndex);
						buyStep = 2;
						resetStage(3);
					}
					else if((pressedKeys&0x21020) != 0) {
						markFlagX(buttonIndex);
						// Setting active makes this handler ignore input from now on, so
						// updatePayWindow drives the frames until it clears active again.
						active = true;
						codeIndex = 4;
						setMode(mode);
						resetStage(3);
					}
				}
				else {
			        if (((pressedKeys&0x404)  != 0)) {
			        	this.resetTimer();
			            pageNumber += 10;
			            if (pageNumber > 99)
			                pageNumber -= 100;
			            // The amount moves by 10 inside 0..99, wrapping at the ends. It then steps
			            // down by 10 until the price for chapterId fits getMoney(). A result of 0
			            // is raised to 1, so the amount is never zero. Example: 95 + 10 gives 105,
			            // which wraps to 5.
			            for (; this.getMoney() < measureText(chapterId, pageNumber); pageNumber -= 10){}
			            if (pageNumber == 0)
			                pageNumber = 1;
			            resetStage(2);
			        } else if (((pressedKeys&0x4100)  != 0)) {
			        	this.resetTimer();
			            pageNumber -= 10;
			            if (pageNumber < 0)
			                pageNumber += 100;
			            for (; this.getMoney() < measureText(chapterId, pageNumber); pageNumber -= 10){}
			            if (pageNumber == 0)
			                pageNumber = 1;
			            resetStage(2);
			        } else if (((pressedKeys&0x810)  != 0)) {
			            pageNumber--;
			            if (pageNumber <= 0) {
			                pageNumber = 99;
			                // Stepping below 1 wraps to 99, then walks down one at a time until
			                // the price is affordable.
			                for (; this.getMoney() < measureText(chapterId, pageNumber); pageNumber--){}
			            }
			            resetStage(2);
			        } else if (((pressedKeys&0x2040)  != 0)) {
			            pageNumber++;
			            // Going past 99, or onto an amount that can't be paid for, starts again at
			            // 1.
			            if (pageNumber > 99 || this.getMoney() < measureText(chapterId, pageNumber))
			                pageNumber = 1;
			            Game.input.reset();
			            resetStage(2);
			        }
			        else if ((pressedKeys&0x40000) != 0) {
			        	markFlagW(buttonIndex);
			        	buyStep = 2;
			        	resetStage(3);
			        }
			        else if ((pressedKeys&0x21020) != 0) {
			        	markFlagX(buttonIndex);
			        	System.out.println("p2");
			        	// The price for the chosen amount is taken from the cash-like entry -1,
			        	// then the item is added. consumeStock treats -1 as a cardPool id, and
			        	// that entry is never removed.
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
		countC = 0;
	}

	public final void initScreen() throws IOException {
        selectedRow = 0;
        Game.frameCount = 0;
        flagS = true;
        if (Game.faceImage2 == null) {
            Game.faceImage2 = Gfx.loadImage("/face/face_mini.png");
        }
        if (Game.backLayer == null) {
            Game.backLayer = Gfx.loadImage("/UI/ui_1.png");
        }
        // In mode 2 ui_2 is reloaded on every call with one colour replaced. The other images are
        // loaded once and cached.
        if (Game.mode == 2) {
            (Game.resourceLoader = new ImageReader("/UI/ui_2.png")).replaceColors(new int[] { 9587020 }, new int[] { 34462 });
            Game.uiImage = Game.resourceLoader.toImage();
        }
    }
	
    public final void startIntro() {
        faceImage = Gfx.loadImage("/face/004.png");
        faceImage2 = Gfx.loadImage("/face/weixiao.png");
        fadeState = 0;
        fadeAlpha = 0;
        fadeTimer = 0;
        showFace = false;
    }
	
    public final boolean updateIntro() {
        fillRect(0, 0, 240, 320, 16777215);
        Gfx.drawImage(graphics, faceImage, (240 - faceImage.getWidth()) / 2, (320 - faceImage.getHeight()) / 2);
        if (showFace)
            Gfx.drawImage(graphics, faceImage2, (240 - faceImage.getWidth()) / 2 + 35, (320 - faceImage.getHeight()) / 2 + 33);
        
        switch (fadeState) {
	        case 0:
	            ++fadeAlpha;
	            // The white overlay alpha is 255 - fadeAlpha*255/fadeDuration2, so fadeDuration2
	            // must be above zero. Example: with a duration of 100, the fade-in stops at 70,
	            // which gives an overlay alpha of 77.
	            Gfx.drawFadedRect(graphics, (240 - faceImage.getWidth()) / 2, (320 - faceImage.getHeight()) / 2, faceImage.getWidth(), faceImage.getHeight(), 16777215, 255 - fadeAlpha * 255 / fadeDuration2);
	            // The small face appears once the fade-in has run 25 frames.
	            if (fadeAlpha >= 25)
	                showFace = true;
	            if (fadeAlpha >= fadeDuration2 - 30)
	                ++fadeState;
	            break;
	        case 1:
	            Gfx.drawFadedRect(graphics, (240 - faceImage.getWidth()) / 2, (320 - faceImage.getHeight()) / 2, faceImage.getWidth(), faceImage.getHeight(), 16777215, 255 - fadeAlpha * 255 / fadeDuration2);
	            // The hold lasts fadeHold + 2 frames, because the timer is compared before it is
	            // incremented. fadeTimer is reset only in startIntro.
	            if (fadeTimer++ > fadeHold)
	                ++fadeState;
	            break;
	        case 2:
	            --fadeAlpha;
	            Gfx.drawFadedRect(graphics, (240 - faceImage.getWidth()) / 2, (320 - faceImage.getHeight()) / 2, faceImage.getWidth(), faceImage.getHeight(), 16777215, 255 - fadeAlpha * 255 / fadeDuration2);
	            if (fadeAlpha <= 0) {
	                fadeState = 0;
	                showFace = false;
	                // Both images are dropped here, so startIntro must run again before the next
	                // updateIntro.
	                faceImage = null;
	                faceImage2 = null;
	                Game.animator.setState(-1);
	                return true;
	            }
	            break;
        }
        return false;
    }
	
	public final void updateFacing(final Unit unit) {
		unit.spriteId = 12;
		// A unit within 16 pixels horizontally uses the vertical images: 3 when the player is
		// above it, 0 otherwise. Any other unit uses 1 when the player is to its left, 2
		// otherwise.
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
        showEffect(32, x, y, width);
        Game.menuActive = flag;
    }

    public final void layoutTexts(final int[] values) {
    	// The height matches drawOptionBox: the message gets two rows of (height - bottom bar - 8)
    	// / 4, and each option gets one. values needs at least three ids.
    	drawLabel(fontPath, textBox, values[0], panelWidth - spriteRects[cornerIndex][widthColumn] * 3, (panelHeight - spriteRects[bottomRow][heightIndex] - 2 - 6) / 2 - spriteRects[cornerIndex][heightIndex] * 2);
        textBox.setActive(false);
        final char[] chars = textBox.getChars();
        // There are only three lines. A text that wraps into a fourth overflows the array, and
        // lines never reached stay null.
        gridNames = new String[3]; gridNames[0] = "";
        int line = 0;
        // wrap the text into lines that fit the panel width
        for (int i = 0; i < chars.length; ++i) {
            gridNames[line] = new StringBuffer().append(gridNames[line]).append(chars[i]).toString();
            // A line's width counts the glyphs plus 3 pixels per character and 3 per gap. Example:
            // 10 characters add 57 pixels. The character that crosses the limit stays on the line
            // it overflowed.
            if (font.stringWidth(gridNames[line]) + gridNames[line].length() * 3 + (gridNames[line].length() - 1) * 3 > panelWidth - spriteRects[cornerIndex][widthColumn] * 3 - 10) {
                gridNames[++line] = "";
            }
        }
        pendingList = new Painter(font.getHeight(), (byte) 0);
        menuScroller = new Painter(font.getHeight(), (byte) 0);
        drawLabel(fontPath, pendingList, values[1], panelWidth - spriteRects[cornerIndex][widthColumn] * 3, (panelHeight - spriteRects[bottomRow][heightIndex] - 2 - 6) / 4);
        pendingList.setActive(false);
        drawLabel(fontPath, menuScroller, values[2], panelWidth - spriteRects[cornerIndex][widthColumn] * 3, (panelHeight - spriteRects[bottomRow][heightIndex] - 2 - 6) / 4);
        menuScroller.setActive(false);
    }
    
    public final int findItemIndex(final int id) {
        int index;
        for (index = 0; index < activeList.size() && ((Unit)activeList.get(index)).target != id; ++index) {}
        // -1 means no active unit targets id.
        return (index >= activeList.size()) ? -1 : index;
    }
    
    public final void applyItemValue(final int heroId, final int key, final int value) {
        int heroIndex = indexOfHero(this.activeList, heroId);
        if (heroIndex < 0) {
            heroIndex = indexOfHero(this.activeUnits, heroId);
            ((Hero)this.activeUnits.get(heroIndex)).setAttribute(key, value);
        }
        else {
            ((Hero)this.activeList.get(heroIndex)).setAttribute(key, value);
        }
    }
    
    public final void drawPanel(final int x, final int y, final int width, final int height) {
        drawLayeredBox(x, y, width, height, new int[] { 16157468 });
        drawFrame(x, y, width, height);
    }
    
    public final boolean updatePayWindow(final int x, final int y, final int width, final int height, final int payId) {
        boolean result = true;
        if (this.active) {
            if (this.gridCount == 2) {
                if (input.isPressed(131328)) {
                    // Scrolling works only when the text has more lines than fit, and it wraps at
                    // both ends. Example: 12 lines with 8 visible gives offsets 0..4, and stepping
                    // past 4 goes back to 0.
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
                else if ((Game.pressedKeys & 0x20000) != 0) {
                    // The payment runs only when canUse(codeIndex) is false and this window has
                    // not completed yet. Otherwise confirm simply closes it.
                    if (!Game.canUse(Game.codeIndex) && !this.gridDone) {
                        this.scrollOffset = 0;
                        if (this.consumeCharge(payId)) {
                            // chargeBuffer keeps 4 bytes per payId, and the last of them is
                            // checked. Example: payId 10 reads index 43. Rewards are granted only
                            // once that byte is 0 or below.
                            if (Game.chargeBuffer[(payId << 2) + 3] <= 0) {
                                switch (payId) {
                                    case 0: {
                                        this.animator2.finished = true;
                                        addItem(-1, 1500);
                                        break;
                                    }
                                    case 10: {
                                    	this.useCharge(5); this.useCharge(8);
                                        this.useCharge(7); this.useCharge(6);
                                        GameConstants.menuTexts[0] = "\u589e\u503c\u5957\u9910";
                                        break;
                                    }
                                    case 11: {
                                        this.addItem(-1, 10000);
                                        this.useCharge(2); this.useCharge(3);
                                        this.useCharge(1); GameConstants.menuTexts[0] = "\u8bfb\u53d6\u8fdb\u5ea6";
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
                else if ((Game.pressedKeys & 0x40000) != 0) {
                    if (this.gridDone) {
                        this.scrollOffset = 0;
                        this.gridCount = 3;
                        this.gridDone = false;
                        if (Game.codeIndex == 4) {}
                    }
                    else {
                        this.gridCount = 3;
                        this.gridDone = false;
                        // Cancelling from payId 8 or 9, or from 10 while gridReady, switches to
                        // mode 2 and reopens the title menu.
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
            // In mode 2 the stage machine is skipped and the method returns true even while
            // active. That happens on the same call that sets mode 2 above.
            if (Game.mode != 2) {
                // The stages run in order: 0 loads and lays out the text, 1 passes one frame, 2
                // draws and takes keys, and 3 closes. The method returns false while the window
                // stays open and true when it closes or is inactive.
                switch (this.gridCount) {
                    case 0: {
                        textBox.setActive(false);
                        textBox.loadText("/script/word.att", 8, Integer.toString(payId));
                        textBox.layout(Game.font, 1, Game.panelWidth - (Game.spriteRects[0][Game.widthColumn] << 1) - (this.levelStep << 1) - 20, 1000);
                        this.scrollOffset = 0;
                        // scrollRange is the number of text lines that fit the window, each line
                        // being font height plus 3 pixels.
                        this.scrollRange = (Game.panelHeight - (Game.spriteRects[0][Game.heightIndex] << 1) - Game.spriteRects[bottomRow][Game.heightIndex] - 5) / (Game.font.getHeight() + 3);
                        this.scrollSpan = Game.textBox.getLineCount();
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
                        Game.restoreMusic();
                        // Clearing active hands input back to handleInput2.
                        this.active = false;
                        // Leaving code 0 while the battle is not finished sends the battle to
                        // phase 4 and clears its messages.
                        if (Game.codeIndex == 0 && !this.animator2.finished) {
                            this.animator2.phase = 4;
                            BattleController.frameTick = 0L;
                            BattleController.messageList.clear();
                        }
                        Game.menuOpen = false;
                        if (Game.mode == 16) {
                            Game.menuOpen = true;
                        }
                        // Code 6 is cleared to -1, and a saved effectsOn is turned back into
                        // menuActive exactly once.
                        if (Game.codeIndex == 6) {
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
                result = false;
            }
        }
        return result;
    }
    
    public final void useItem(final int heroId, final int itemId) {
        final int heroIndex = indexOfHero(this.activeList, heroId);
        int slot;
        switch (dataTable.getCategory(itemId)) {
            case 0: {
                slot = -1;
                break;
            }
            case 1: {
                slot = -2;
                break;
            }
            case 3: {
                slot = -3;
                break;
            }
            default: {
                slot = -1;
                break;
            }
        }
        // Here -slot - 1 turns -1, -2 and -3 into equipment indexes 0, 1 and 2. The effect applies
        // only when that slot holds exactly itemId.
        if (((Hero)this.activeList.get(heroIndex)).equipment[-slot - 1] == itemId) {
            dataTable.apply(slot, (Hero)this.activeList.get(heroIndex));
        }
    }
    
    public final void purchaseItem(final int heroId, final int itemId) {
        int heroIndex = indexOfHero(this.activeList, heroId);
        if (heroIndex < 0) {
            heroIndex = indexOfHero(this.itemList, heroId);
        }
        boolean found = false;
        int i = 0;
        do {
            if (((int[])Game.cardPool.get(i))[0] == itemId) {
                found = true;
            }
            ++i;
        } while (i < Game.cardPool.size() && !found);
        // A purchase needs the item present in cardPool, usable by the hero, and affordable with
        // points. It then removes one from stock.
        if (found && dataTable.canUse(itemId, (Hero)this.activeList.get(heroIndex)) && ((Hero)this.activeList.get(heroIndex)).points >= dataTable.getCost(itemId)) {
            dataTable.apply(itemId, (Hero)this.activeList.get(heroIndex));
            this.consumeStock(itemId, 1);
        }
    }
    
    public final boolean drawOptionBox(final int x, final int y, final int width, final int height) {
        boolean result = true;
        final int rowHeight = (height - Game.spriteRects[bottomRow][Game.heightIndex] - 2 - 6) / 4;
        drawBox(x + 2, y + 2, width - 4, rowHeight * 2 - 1, 13801315);
        drawBox(x + 2 + 1, y + 2 + 1, width - 4, rowHeight * 2 - 1, 15581324);
        drawBox(x + 2 + 2, y + 2 + 2, width - 4 - 2, rowHeight * 2 - 1 - 2, 16773558);
        drawTextBlock(Game.textBox, 1, x + 2 + Game.spriteRects[Game.cornerIndex][Game.widthColumn], y + 2 + Game.spriteRects[Game.cornerIndex][Game.heightIndex], 1, 10052423);
        if (this.countA == 0) {
            drawBox(x + 2 + 2, y + 2 + rowHeight * 2 + 2 + 2, width - 4 - 4, rowHeight - 4, 16774566);
            drawBox(x + 2 + 2, y + 2 + rowHeight * 3 + 4 + 2, width - 4 - 4, rowHeight - 4, 16764270);
        }
        else {
            drawBox(x + 2 + 2, y + 2 + rowHeight * 2 + 2 + 2, width - 4 - 4, rowHeight - 4, 16764270);
            drawBox(x + 2 + 2, y + 2 + rowHeight * 3 + 4 + 2, width - 4 - 4, rowHeight - 4, 16774566);
        }
        drawTextBlock(Game.pendingList, 1, x + 2 + 7, y + 2 + rowHeight * 2 + 2 + (rowHeight - Game.pendingList.getHeight()) / 2, 4, 10052423);
        drawTextBlock(Game.menuScroller, 1, x + 2 + 7, y + 2 + rowHeight * 3 + 4 + (rowHeight - Game.menuScroller.getHeight()) / 2, 4, 10052423);
        // highlight frame around the selected option
        final int frameX = x + 2 - 2 + 1;
        // The frame moves down one option row, rowHeight + 2, per step of countA.
        final int frameY = y + 2 + rowHeight * 2 + 2 - 2 + this.countA * (rowHeight + 2) + 1;
        final int frameW = width - 4 + 4 - 2;
        final int frameH = rowHeight + 4 - 2;
        Game.graphics.setClip(frameX, frameY, frameW, frameH);
        Game.graphics.setColor(16776306);
        // Four 2-pixel edges leave the corners open, and 2x2 dots inside the corners round the
        // frame off.
        Game.graphics.fillRect(frameX + 1, frameY, frameW - 2, 2);
        Game.graphics.fillRect(frameX + 1, frameY + frameH - 2, frameW - 2, 2);
        Game.graphics.fillRect(frameX, frameY + 1, 2, frameH - 2);
        Game.graphics.fillRect(frameX + frameW - 2, frameY + 1, 2, frameH - 2);
        Game.graphics.fillRect(frameX + 1, frameY + 1, 2, 2);
        Game.graphics.fillRect(frameX + frameW - 1 - 2, frameY + frameH - 1 - 2, 2, 2);
        Game.graphics.fillRect(frameW + frameX - 1 - 2, frameY + 1, 2, 2);
        Game.graphics.fillRect(frameX + 1, frameY + frameH - 1 - 2, 2, 2);
        drawCell(Game.graphics, x + 2, y + height - Game.spriteRects[bottomRow][Game.heightIndex], GameConstants.leftButton, Game.buttonPressed[0]);
        // Confirm counts only when shopSelected is above 3. countC becomes 1 or 2, so 0, set by
        // resetPending, means nothing chosen.
        if (Game.input.isPressed(266272) && Game.gameData.shopSelected > 3) {
            markFlagX(0);
            this.countC = this.countA + 1;
            // The option painters are dropped on confirm, so layoutTexts must run before this box
            // is drawn again.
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
        // Negative amounts and ids outside -1..200 are ignored.
        if (amount < 0 || itemId < -1 || itemId > 200) {
            return;
        }
        // ids 0..99 are counted in allCards; the others in cardPool, the rest taken from equipped items
        if (itemId <= 99 && itemId >= 0) {
            for (int i = 0; i < Game.allCards.size(); ++i) {
                if (((int[])Game.allCards.get(i))[0] == itemId) {
                    final int[] entry = (int[])Game.allCards.get(i);
                    entry[1] -= amount;
                    // Only the first matching entry is reduced, and it is removed once its count
                    // is no longer positive.
                    if (((int[])Game.allCards.get(i))[1] <= 0) {
                        Game.allCards.remove(i);
                        return;
                    }
                    break;
                }
            }
        }
        else {
            // remaining starts at amount and drops by each matching pool count, read before that
            // count is reduced. Equipped items are taken only when the pool held less than amount.
            // Example: amount 3 with a pool count of 1 leaves 2 to take from equipment.
            int remaining = amount;
            for (int j = 0; j < Game.cardPool.size(); ++j) {
                if (((int[])Game.cardPool.get(j))[0] == itemId) {
                    remaining -= ((int[])Game.cardPool.get(j))[1];
                    ((int[])Game.cardPool.get(j))[1] -= amount;
                    // The -1 entry stays in cardPool even when its count reaches zero or below.
                    // Any other id is removed as soon as its count is no longer positive.
                    if (((int[])Game.cardPool.get(j))[1] <= 0 && itemId != -1) {
                        Game.cardPool.remove(j);
                    }
                }
            }
            if (remaining > 0) {
                for (int heroIndex = 0; heroIndex < this.itemList.size(); ++heroIndex) {
                    for (int slot = 0; slot < ((Hero)this.itemList.get(heroIndex)).equipment.length; ++slot) {
                        if (((Hero)this.itemList.get(heroIndex)).getEquipment(slot) == itemId) {
                            // Equipment slot s is cleared with apply(-1 - s), so slot 0 uses -1
                            // and slot 1 uses -2. This is the same negative code that useItem
                            // builds. One equipped item is taken per unit still owed.
                            Game.dataTable.apply(-1 - slot, (Hero)this.itemList.get(heroIndex));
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
