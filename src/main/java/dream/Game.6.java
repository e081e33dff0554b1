package dream;

import com.app.gfx.Animation;
import com.app.gfx.Gfx;
import com.app.gfx.ImageReader;
import com.app.gfx.KeyState;
import com.app.gfx.ObjectList;
import com.app.gfx.Painter;
import com.app.core.map.MapEntry;
import com.app.core.map.MapScene;
import com.app.core.model.ActionTable;
import com.app.core.model.Actor;
import com.app.core.model.AttributeTable;
import com.app.core.model.SkillTable;
import com.app.core.model.Unit;
import com.app.core.platform.Font;
import com.app.core.platform.Graphics;
import com.app.core.platform.Image;
import com.app.core.platform.InputDevice;
import com.game.script.DialogPanel;
import com.game.script.ScriptEngine;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Game extends InputDevice implements Runnable
{
	public static boolean actionPending;

	/**
	 * 全局图形对象
	 */
	public static Graphics graphics;

	/**
	 * 小箭头
	 */
	public static Animation arrowSprite;

	/**
	 * 阴影贴图
	 */
	public static Image shadowImage;

	/**
	 * 舞台对象
	 */
	public static MapScene renderer;

	/**
	 * 当前的地图路径
	 */
	public static String currentMapPath;

	public static boolean menuOpen;

	private static boolean effectsOn;
	/**
	 * UI界面上的图片
	 */
	public static Image backLayer;

	private static Image uiImage;

	public static Image cursorImage2;

	public static DialogPanel animator;

	public static ScriptEngine dialog;

	/**
	 * 读档时记录的游戏开始时刻
	 */
	private static long playStartTime;

	public static boolean debugMode = false;
	/**
	 * 默认字体
	 */
	public static Font font = Font.create(0, 0, 8);
	/**
	 * buttonRects 与 spriteRects 中使用的索引
	 */
	private static int IDX_Y = 1;
	public static int widthColumn = 2, heightIndex = 3, buttonRow = 8, iconBaseA = 12, backButtonIndex = 14, bottomIndex = 18, iconBaseE = 20, border = 22;
	private static int arrowLeftIndex = 29, arrowRightIndex = 30;

	public static int frameA = 0;
	private static int bodyBase = 30;

	private static boolean[] buttonEnabled = new boolean[3];
	private static boolean[] buttonPressed = new boolean[Game.buttonStateCount];

	/**
	 * 存档位数量
	 */
	private static int saveSlotCount = 3;
	/**
	 * 各存档位已记录的游戏时长
	 */
	private static long[] savedPlayTimes = new long[3];

	/**
	 * 键状态管理
	 */
	public static KeyState input;

	private static String defaultMap;
	public String currentMap = defaultMap;
	public static short[][] heroData;

	private static short[][] mapLayoutC;

	public static int[][][] colorData;

	public static String[][] levelTable;

	public static String[][] heroDescriptions;

	private static String[][] faceTable;

	public static int dialogIndex;
	/**
	 * 药品表
	 */

	public static SkillTable cardDeck;
	/**
	 * 装备属性表
	 */

	public static AttributeTable dataTable;
	/**
	 * 技能属性表
	 */

	public static ActionTable nameTable;
	/**
	 * 控制模式
	 */

	public static int mode;

	public static ObjectList allCards;
	/**
	 * 金钱等数据对
	 */

	public static ObjectList cardPool;

	public static boolean debugMode2;

	public static int buttonGap;
	/**
	 * 当前读取的存档位
	 */

	private int selectedRow;
	/**
	 * 用于管理商店
	 */
	private int buttonIndex, lastIndex;

	public static Painter textBox;

	private Image bufferImage;

	public Unit player;
	/**
	 * 用于存储全部5个英雄
	 */

	private ObjectList activeUnits;

	public ObjectList activeList;

	public ObjectList enemies;
	/**
	 * 主角动画管理
	 */

	private Animation cardAnim;
	/**
	 * 出征的英雄
	 */

	public ObjectList itemList, itemList2;

	private ObjectList dropCards;

	/**
	 * 帧计数器
	 */
	private int frameCounter;
	/**
	 * 加载步骤
	 */
	private byte flagByte;

	private Image buttonImage;
	private boolean flagT;

	public int actionCode, cellCount;
	/**
	 * 商店
	 */
	private int buyStep, pageNumber, chapterId;
	private boolean canBuy;

	public int pageIndex;

	private int cellStepX, cellStepY, cellW, cellH;

	private int layoutType;

	public boolean animating;

	private int gridX, gridY;

	public int n;

	private static boolean menuActive;

	private static int fadeTarget;

	private int lastSelected;
	private boolean lastFlag, held;

	/**
	 * 重建 dropCards 列表
	 */
	private void refreshReadyHeroes()
	{
		dropCards = new ObjectList();

		for (int heroIndex = 0; heroIndex < itemList.size(); ++heroIndex)
			if (((Unit) itemList.get(heroIndex)).ready
					&& ((Unit) itemList.get(heroIndex)).active)
				dropCards.add((Unit) itemList.get(heroIndex));
	}

	private void refreshActiveHeroes()
	{
		itemList = new ObjectList();

		for (int heroIndex = 0; heroIndex < activeUnits.size(); ++heroIndex)
			if (((Unit) activeUnits.get(heroIndex)).active)
				itemList.add((Unit) activeUnits.get(heroIndex));

	}

	private void runStage() throws IOException
	{
		drawTitle();

		switch (flagByte)
		{
		case 1:
			held = true;
			updateMusic();
			enemies = new ObjectList();
			levelTable = Gfx.loadStringTable("/script/map_des.att");
			renderer = new MapScene(this);
			currentMapPath = "/map/0101.j11";
			renderer.loadMap(currentMapPath);
			arrowSprite = new Animation(new ImageReader("/UI/arrow.j10"));
			shadowImage = Gfx.loadImage("/UI/shadow_map.png");
			uiImage = Gfx.loadImage("/UI/ui_2.png");
			bufferImage = Gfx.loadImage("/UI/s_menu.png");
			flagByte = 58;
			break;
		case 60:
			cardDeck = new SkillTable("medicien");
			dataTable = new AttributeTable("equipment");
			nameTable = new ActionTable("skill");
			heroData = Gfx.loadShortTable("/script/hero.att");
			colorData = Gfx.loadIntTable("/script/color.att");
			heroDescriptions = Gfx.loadStringTable("/script/hero_des.att");
			faceTable = Gfx.loadStringTable("/script/head_des.att");
			mapLayoutC = Gfx.loadShortTable("/script/mons.att");
			// These lists are rebuilt before readSave, because readHero appends into activeUnits,
			// itemList and dropCards.
			dropCards = new ObjectList();
			itemList = new ObjectList();
			activeUnits = new ObjectList();
			allCards = new ObjectList();
			cardPool = new ObjectList();
			itemList2 = new ObjectList();

			if (flagT)
			{
				// 读取所选存档
				try
				{
					readSave(selectedRow);
					player = (Unit) activeUnits.get(0);
					dialogIndex = player.attack;
					cardAnim = player.animator;
					activeList = new ObjectList();
					prepareTeam();
					dialog.setSlot(selectedRow + 1);
					flagT = false;
					// Backdates the start by the saved duration so elapsed time carries on. For a
					// slot holding 90000 ms, now minus start reads 90 s right away.
					playStartTime = System.currentTimeMillis() - savedPlayTimes[selectedRow];
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				// 新游戏：创建 1001~1005 号英雄，只有 1001 出征
				for (int heroId = 1001; heroId <= 1005; heroId++)
				{
					Unit unit = new Unit(heroId, 0, 0, 3);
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
						itemList.add(unit);
					activeUnits.add(unit);
				}
				player = (Unit) activeUnits.get(0);
				cardAnim = player.animator;
				dialogIndex = player.attack;
				activeList = new ObjectList();
				// The pair keyed -1 holds the money, and a new game starts it at 0.
				cardPool.add(new int[]
				{ -1, 0 });
				// Each slot is read in its own try, so an unreadable slot only prints its trace
				// and the remaining slots are still read.
				for (int slot = 0; slot < saveSlotCount; slot++)
				{
					try
					{
						readSave(slot);
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
				prepareTeam();
				currentMap = defaultMap;
			}
			flagByte = 98;
			break;
		case 100:
			flagByte = 0;
			mode = 10;

			dialog.loadScript(currentMap);

			menuActive = true;

			menuOpen = false;

			switch (getSelectedValue())
			{
			case 0:
				renderer.reset();
				MapScene.clearCache();
				renderer.refresh();

				break;
			case 1:
				MapScene.stopMusic();

				renderer.reset();
				renderer.refresh();

				break;
			case 2:
				renderer.playIntro();
				MapScene.clearCache();
				renderer.reset();

				break;
			case 3:
				renderer.playOutro();
				MapScene.clearCache();
				renderer.refresh();
				break;
			default:
				break;
			}

			if (currentMap.equals("/spa/0101.spa"))
			{
				dialog.advance();
				dialog.advance();
				dialog.advance();
				dialog.advance();
				dialog.advance();
				dialog.advance();
			}

			held = false;

			updateMusic();

			// -1 in either field means no stored position, and then the player keeps the position
			// the map gave.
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

		// Each case stores one less than the step it leads to, because this increment follows
		// every call. Case 1 stores 58, which becomes 59, so one idle call passes before 60 runs.
		// Case 60 stores 98, which leads to 100.
		flagByte++;

	}

	/**
	 * 键为 -1 的数据对保存金钱数
	 */
	private static int getMoney()
	{
		// Returns -1 when no pair has key -1. With duplicate keys, the first match wins.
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

		if (animating)
		{
			// The slide grows 4 pixels per call. With cellCount 40 it ends after 10 calls.
			pageIndex += 4;
			switch (layoutType)
			{
			case 0:
				// The <= bounds cover one extra cell in each direction. row steps x by cellW, and
				// col steps y by cellH.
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

			if (pageIndex >= cellCount) animating = false;

			// Clearing input every frame swallows key presses while the slide runs.
			input.reset();
		}

	}
	private void updateTransition2()
	{

		if (animating)
		{
			updateSlide();

			// The action runs only on the call where the slide finishes.
			if (!animating)
				switch (actionCode)
				{
				case 0:
					mode = 33;
					break;
				case 1:
					menuActive = true;
					animator.textDone = true;
					animator.hasFace = true;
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
					setPlayInfo(false, animator.boxSize, animator.boxOffset);
					break;
				case 4:
					setPlayInfo(true, animator.boxSize, animator.boxOffset);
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
		// Reuses the shared textBox, so its text changes as a side effect.
		textBox.setText(szTxt, 3, Integer.toString(type));
		textBox.layout(font, 0, buttonGap, 320);
		return textBox.getWidth();
	}

	/**
	 * 绘图辅助函数：填充圆角文本框背景
	 */
	private static void drawFrame2(int x, int y, int dx, int dy, int cr)
	{
		// The clip is left set to this box after the call.
		graphics.setClip(x, y, dx, dy);
		graphics.setColor(cr);

		// Three overlapping fills cut 2-pixel corners. For dy=8, rows 0 and 7 are inset 2 px, rows
		// 1 and 6 are inset 1 px, and rows 2–5 span the full width.
		graphics.fillRect(x, y + 2, dx, dy - 4);
		graphics.fillRect(x + 1, y + 1, dx - 2, dy - 2);
		graphics.fillRect(x + 2, y, dx - 4, dy);

	}

	private void drawItemSlot(int x, int y, int dx, int dy, int type
			, boolean buying)
	{
		// buyStep 0 resets the quantity to 1. Step 1 draws the dialog, and step 2 resets the step
		// and moves buttonIndex back by one.
		switch (buyStep)
		{
		case 0:
			buyStep++;

			pageNumber = 1;
			break;
		case 1:
			drawPanel(x, y, dx, dy);

			// Only checked when selling-side money matters (!buying), and only against the price
			// of one unit.
			if (getMoney() < measureText(chapterId, 1) && !buying)
			{
				canBuy = false;
				drawTextAt(0xffffff, "金钱不足！",x + 3 + (dx - font.stringWidth("金币不足 ")) / 2,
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
				drawGlyphs(pageNumber, Game.graphics,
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
							- spriteRects[0][heightIndex], Buttons.BUTTON_LEFT,
					buttonPressed[buttonIndex]);

			// 右下按钮
			drawCell(Game.graphics,
					x + dx - buttonRects[bottomIndex][widthColumn]
							- spriteRects[0][widthColumn],
					y + dy - buttonRects[bottomIndex][heightIndex]
							- spriteRects[0][heightIndex], Buttons.BUTTON_RIGHT,
					buttonEnabled[buttonIndex]);

			break;
		case 2:
			buyStep = 0;
			buttonIndex--;

			break;
		}
	}

	/**
	 * dx and dy are the screen position. The panel is drawn as a left cap, a middle icon and a
	 * right cap, with the icon centred on the cap height.
	 */
	public static void drawPanel(int type,int dx, int dy, boolean isRight)
	{
		// Type 4 uses cursorImage2 as the middle piece instead of a buttonRects icon.
		if (type == 4)
		{
			Gfx.drawSprite(graphics, backLayer, dx, dy, buttonRects[buttonRow + 2][0], buttonRects[buttonRow + 2][IDX_Y], buttonRects[buttonRow + 2][widthColumn], buttonRects[buttonRow + 2][heightIndex]);
			Gfx.drawImage(graphics, cursorImage2, buttonRects[buttonRow + 2][widthColumn] + dx, (buttonRects[buttonRow + 2][heightIndex] - cursorImage2.getHeight()) / 2 + dy);
			Gfx.drawSprite(graphics, backLayer, buttonRects[buttonRow + 2][widthColumn] + dx + cursorImage2.getWidth(), dy, buttonRects[buttonRow + 1 + 2][0], buttonRects[buttonRow + 1 + 2][IDX_Y], buttonRects[buttonRow + 1 + 2][widthColumn], buttonRects[buttonRow + 1 + 2][heightIndex]);
			return;
		}

		// The right-hand variant uses the cap rows shifted by 2 and the icon at type + 4.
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

		// Loaded on first use and kept for later calls.
		if (buttonImage == null)
			buttonImage = Gfx.loadImage("/title_button2.png");

		Gfx.drawSprite(g, buttonImage, x, y, 18, 0, 12, 14);

	}

	/**
	 * 保存 cardPool 中的数据对
	 */
	private static void writeEvents(DataOutputStream stream) throws IOException
	{
		// Layout: a count, then a key and a value per pair, all ints, for 4 + 8n bytes.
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
	private static int fadeLevel, stepCount, stepLimit, tweenStep;

	private boolean stepTween(int steps, int x1, int y1, int dx1, int dy1
			, int x2, int y2, int dx2, int dy2)
	{

		boolean result = false;

		// Linear interpolation with truncating division. For x1=0, x2=100 and steps=10 it gives 0,
		// 10 … 90. The end value 100 is never drawn, because tweenStep resets after step 9.
		fadeLevel = (x2 - x1) * tweenStep / steps + x1;
		fadeTarget = (y2 - y1) * tweenStep / steps + y1;
		stepCount = (dx2 - dx1) * tweenStep / steps + dx1;
		stepLimit = (dy2 - dy1) * tweenStep / steps + dy1;
		drawPanel(fadeLevel, fadeTarget, stepCount, stepLimit);

		tweenStep++;

		// tweenStep is static, so only one tween can run at a time. steps must be above zero.
		if (tweenStep >= steps)
		{
			tweenStep = 0;
			result = true;
		}

		return result;
	}

	private static void fillRect(int x, int y, int dx, int dy, int cr) {
		// The clip is left set to this rectangle after the call.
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

		// The count is written as one byte, so only its low 8 bits are kept. 256 entries would be
		// written as 0.
		stream.writeByte(renderer.entities.size());
		for (int ii = 0; ii < renderer.entities.size(); ++ii)
		{
			disk = ((MapEntry) renderer.entities.get(ii));

			stream.writeByte(disk.name.length());
			// writeChars writes two bytes per char with no terminator, so the reader relies on the
			// length byte above.
			stream.writeChars(disk.name);
			// The number of points is not written, so the reader must already know points.length.
			// flags needs at least that many entries.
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
	public static boolean advanceAnimation(Actor unit)
	{
		boolean done = true;
		// offsetX is the total step count, and -1 means no move is running. offsetY counts the
		// steps taken so far.
		if (unit.offsetX != -1)
		{

			unit.offsetY++;

			// 按步数插值移动位置
			if (unit.offsetY < unit.offsetX && !debugMode2)
			{
				// This moves from (curHp, curMp) toward (maxMp, rage). With a start of 10, a
				// target of 50 and 4 steps, it gives 20, 30 and 40, then snaps to 50.
				unit.posX = unit.curHp
						+ ((unit.maxMp - unit.curHp) * unit.offsetY / unit.offsetX);
				unit.posY = unit.curMp
						+ ((unit.rage - unit.curMp) * unit.offsetY / unit.offsetX);

				done = false;
			}
			else
			{
				unit.posX = unit.maxMp;
				unit.posY = unit.rage;
				unit.offsetX = -1;

				if (unit.offsetZ == 1)
				{
					unit.animator.start(unit.counter, 0, (byte) 3);
				}
				else
				{
					unit.onHurt(0);
				}
			}
		}

		// Returns true when no move is running or the move just finished.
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

		// The last of the 17 ints is the skill count, and each skill takes 3 ints. A negative
		// count throws when the array is created.
		int[] skills = new int[attrs[attrs.length - 1] * 3];
		for (kk = 0; kk < skills.length; kk++)
			skills[kk] = stream.readInt();

		Unit unit = new Unit(attrs[0], attrs[1], attrs[2], 0);

		unit.attack = attrs[3];
		unit.magic = attrs[4];
		unit.maxHp = attrs[5];
		unit.initialHp = attrs[6];
		unit.expBonus = attrs[7];
		unit.goldBonus = attrs[8];
		unit.attackPower = attrs[9];
		unit.defense = attrs[10];
		unit.duration = attrs[11];
		unit.skillFlag = (byte) attrs[12];

		for (jj = 0; jj < 3; jj++)
			unit.stats[jj] = attrs[jj + 13];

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

		activeUnits.add(unit);

		// A hero goes into the same lists that refreshActiveHeroes and refreshReadyHeroes would
		// put it in.
		if (stateFlag)
		{
			itemList.add(unit); // 出征队伍
			unit.setState(2);
		}

		if (btnStaff)
			dropCards.add(unit);

		return unit;
	}


}
