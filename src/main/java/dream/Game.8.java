package dream;

import com.game.battle.BattleController;
import com.app.gfx.Gfx;
import com.app.gfx.ObjectList;
import com.app.gfx.Painter;
import com.app.core.io.Connector;
import com.app.core.messaging.MessageConnection;
import com.app.core.messaging.TextMessage;
import com.app.core.model.ActionTable;
import com.app.core.model.AttributeTable;
import com.app.core.model.HeroUnit;
import com.app.core.model.SkillTable;
import com.app.core.model.Unit;
import com.game.script.ScriptEngine;
import com.app.core.script.ScriptEntry;
import com.app.core.ui.Font;
import com.app.core.ui.Graphics;
import com.app.core.ui.Image;
import com.app.core.ui.InputDevice;
import java.io.DataInputStream;
import java.io.IOException;

public final class Game extends InputDevice implements Runnable {
	public static Graphics graphics;
	private int selectedRow = 0;
	public ObjectList itemList;
	private int listOffset = 0;
	private int frameCounter = 0;
	private int pageStart = 0;
	private int scrollLast = 0;
	public int countA = 0;
	public int selectedTab = 0;
	/**
	 * These two are column positions inside the {x, y, w, h} rect arrays, so 2 is the width and 3
	 * is the height.
	 */
	public static int widthColumn = 2;
	public static int heightIndex = 3;
	public static int backButtonIndex = 14;
	public static int bottomIndex = 18;
	private static int arrowLeftIndex = 29;
	private static int arrowRightIndex = 30;
	private static int closeIndex = 31;
	public static int cornerIndex = 4;
	public static int baseRow = 8;
	public static int cursorRow = 41;
	public static int arrowRow = 43;
	private static boolean[] buttonEnabled = new boolean[3];
	private static boolean[] buttonPressed = new boolean[Game.phaseCount];
	public static Font font = Font.getFont(0, 0, 8);
	public static Image faceImage2;
	public static Image backLayer;
	private static Image uiImage;
	public static String[][] heroDescriptions;
	public static String[][] enemyDescriptions;
	private static String[][] faceTable;
	public BattleController animator2;
	public static ScriptEngine renderer;
	public static SkillTable cardDeck;
	public static AttributeTable dataTable;
	public static ActionTable nameTable;
	public static ObjectList allCards, cardPool;
	public static Painter textBox;
	private boolean musicEnabled;
	static String gameTitle;
	private int comboCount;

	private void drawMenu(int x, int y, int width, int height) {
		// The shadow frame is drawn one pixel down and to the right before the main frame covers
		// it. The height leaves out the soft-key bar at the bottom.
		drawFrame(x + 1, y + 1, width, height - buttonRects[bottomIndex][heightIndex], 6890006);
		drawFrame(x, y, width, height - buttonRects[bottomIndex][heightIndex], 16774566);
		// The row area is width - 12 wide, split 4:3 between labels and status. A width of 152
		// gives a 140 inner width, cellWidth 80 and statusWidth 60.
		int cellWidth = (((width - 8) - 4) << 2) / 7;
		int statusWidth = (((width - 8) - 4) * 3) / 7;
		int rowHeight = spriteRects[cornerIndex][heightIndex] * 2;
		for (int row = 0; row < GameConstants.menuLabels.length; row++) {
			if (row == countA) {
				fillRect(x + 4 + 2, y + 4 + ((rowHeight + 1) * row) + 2, cellWidth - 3, rowHeight - 4, 6011604);
			} else {
				fillRect(x + 4 + 2, y + 4 + ((rowHeight + 1) * row) + 2, cellWidth - 3, rowHeight - 4, 16762219);
			}
			drawPanel2(x + 4, y + 4 + ((rowHeight + 1) * row), cellWidth + 1, rowHeight);
			// the two purchase entries blink between two colour pairs
			if (GameConstants.menuLabels[row].equals("正版激活") || GameConstants.menuLabels[row].equals("增值套餐")) {
				// The two colours swap every 4 frames.
				if (frameCounter % 8 >= 4) {
					drawStyledText((x - 1) + 4 + (cellWidth / 2), y + 4 + ((rowHeight + 1) * row) + (rowHeight / 2) + 1, GameConstants.menuLabels[row], 2, 15789630, 16327973);
				} else {
					drawStyledText((x - 1) + 4 + (cellWidth / 2), y + 4 + ((rowHeight + 1) * row) + (rowHeight / 2) + 1, GameConstants.menuLabels[row], 2, 16327973, 15789630);
				}
			} else {
				drawMessage((x - 1) + 4 + (cellWidth / 2), y + 4 + ((rowHeight + 1) * row) + (rowHeight / 2) + 1, GameConstants.menuLabels[row], 2);
			}
		}
		// The status column is tied to label rows 0 to 3: canUse(2), canUse(3), canUse(1), then
		// the music setting. Reordering menuLabels would mismatch them.
		String str = canUse(2) ? "已开启" : "未开启";
		drawFrame((x + width) - 4 - statusWidth, (y + 4) + ((rowHeight + 1) * 0) + 2, statusWidth, rowHeight - 4, 16762219);
		drawMessage(((x + width) - 4) - (statusWidth / 2), (y + 0 + 4) + ((rowHeight + 1) * 0) + (rowHeight / 2), str, 2);
		String str2 = canUse(3) ? "已开启" : "未开启";
		drawFrame((x + width) - 4 - statusWidth, (y + 4) + ((rowHeight + 1) * 1) + 2, statusWidth, rowHeight - 4, 16762219);
		drawMessage(((x + width) - 4) - (statusWidth / 2), (y + 0 + 4) + ((rowHeight + 1) * 1) + (rowHeight / 2), str2, 2);
		String str3 = canUse(1) ? "已开启" : "未开启";
		drawFrame((x + width) - 4 - statusWidth, (y + 4) + ((rowHeight + 1) * 2) + 2, statusWidth, rowHeight - 4, 16762219);
		drawMessage(((x + width) - 4) - (statusWidth / 2), (y + 0 + 4) + ((rowHeight + 1) * 2) + (rowHeight / 2), str3, 2);
		String str4 = this.musicEnabled ? "已打开" : "已关闭";
		drawFrame((x + width) - 4 - statusWidth, (y + 4) + ((rowHeight + 1) * 3) + 2, statusWidth, rowHeight - 4, 16762219);
		drawMessage(((x + width) - 4) - (statusWidth / 2), (y + 0 + 4) + ((rowHeight + 1) * 3) + (rowHeight / 2), str4, 2);
		drawCell(graphics, x, ((y + height) - buttonRects[bottomIndex][heightIndex]) + 2, GameConstants.leftSoftKey, buttonPressed[0]);
		drawCell(graphics, (x + width) - buttonRects[bottomIndex][widthColumn], ((y + height) - buttonRects[bottomIndex][heightIndex]) + 2, GameConstants.rightSoftKey, buttonEnabled[0]);
	}

	private void drawDetailPanel2(int x, int y, int w, int h, int unitIndex) {
		// Each tab is one sixth of the face image wide, and the tabs are centred on the panel with
		// 7-pixel gaps. With x 0, w 160 and an image 240 wide, the tabs are 40 wide and start at
		// 13, 60 and 107.
		int[] tabX = {((((w / 2) + x) - (faceImage2.getWidth() / 12)) - 7) - (faceImage2.getWidth() / 6), ((w / 2) + x) - (faceImage2.getWidth() / 12), (w / 2) + x + (faceImage2.getWidth() / 12) + 7};
		for (int tab = 0; tab < 3; tab++) {
			if (tab == this.selectedTab) {
				drawFrame(tabX[tab] - 2, y + 1, (faceImage2.getWidth() / 6) + 4, faceImage2.getHeight() + 4, 16774566);
				drawFrame(tabX[tab], y + 3, faceImage2.getWidth() / 6, faceImage2.getHeight() - 2, 16759416);
			} else {
				drawFrame(tabX[tab] + 1, y + 3, (faceImage2.getWidth() / 6) - 2, faceImage2.getHeight() - 3, 12279846);
			}
			if (itemList.size() > tab) {
				drawIcon(((Unit) itemList.elementAt(this.listOffset + tab)).unitId, 2, tabX[tab], y, false);
			}
		}
		int leftArrowX = (tabX[0] - 7) - buttonRects[arrowLeftIndex][widthColumn];
		int rightArrowX = tabX[2] + 7 + (faceImage2.getWidth() / 6);
		// the arrows wobble outwards while there is more than one unit to page through
		if (itemList.size() > 1 && frameCounter % 4 >= 2) {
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
		// scrollLast is the index of the last visible skill row, for example pageStart 4 and
		// comboCount 5 give 8. It is handed to drawListBox below.
		this.scrollLast = (this.pageStart + this.comboCount) - 1;
		((HeroUnit) itemList.elementAt(unitIndex)).skills.selectedIndex = this.selectedRow;
		Gfx.drawGradientBar(graphics, 53226, 12058095, x + 6 + 2, panelY + 4 + 2, spriteRects[baseRow][widthColumn] - 4, spriteRects[baseRow][widthColumn] - 4, spriteRects[baseRow][widthColumn] - 3, false);
		drawIcon(((HeroUnit) itemList.elementAt(unitIndex)).unitId, 1, (x + 6) + ((spriteRects[baseRow][widthColumn] - 40) / 2) + 1, panelY + 4 + 2, false);
		drawPanel2(x + 6, panelY + 4, spriteRects[baseRow][widthColumn], spriteRects[baseRow][widthColumn]);
		Gfx.drawSpriteRect(graphics, uiImage, x + 6, panelY + 4 + spriteRects[baseRow + unitIndex][widthColumn] + 3, spriteRects[((HeroUnit) itemList.elementAt(unitIndex)).getCategory() + baseRow]);
		drawFrame((x + 6) + spriteRects[baseRow][widthColumn] + 3, panelY + 4, ((w - 12) - spriteRects[baseRow][widthColumn]) - 3, spriteRects[baseRow][widthColumn] + spriteRects[baseRow][heightIndex] + 3, 16762219);
		// The loop stops at whichever is smaller, the visible row count or the number of skills.
		for (int row = 0; row < this.comboCount && row < ((HeroUnit) itemList.elementAt(unitIndex)).skills.size(); row++) {
			graphics.setColor(9597530);
			if (row == this.selectedRow) {
				drawFrame(x + 6 + spriteRects[baseRow][widthColumn] + 2 + 1, panelY + 4 + (font.getHeight() * row), ((w - 12) - spriteRects[baseRow][widthColumn]) - 3 - 4 - 6, (font.getHeight() + 4) - 3, 16739958);
				graphics.setColor(16777215);
			}
			Gfx.drawTextScreen(graphics, nameTable.getName(((int[]) ((HeroUnit) itemList.elementAt(unitIndex)).skills.elementAt(this.pageStart + row))[0]), x + 6 + spriteRects[baseRow][widthColumn] + 3 + 5, panelY + 4 + 2 + (font.getHeight() * row));
		}
		drawListBox(((HeroUnit) itemList.elementAt(unitIndex)).skills, graphics, ((x + w) - 6) - 6 - 2, panelY + 4 + 2, 6, (spriteRects[baseRow][widthColumn] + spriteRects[baseRow][heightIndex] + 3) - 4, this.pageStart, this.scrollLast, this.comboCount, 11224357, 16774566);
		Gfx.drawSpriteRect(graphics, uiImage, x + 6, panelY + 4 + spriteRects[baseRow][widthColumn] + spriteRects[baseRow][heightIndex] + 6, spriteRects[cursorRow]);
		drawFrame((x + 6) + spriteRects[cursorRow][widthColumn] + 3, panelY + 4 + spriteRects[baseRow][widthColumn] + spriteRects[baseRow][heightIndex] + 6, 23, spriteRects[cursorRow][heightIndex], 16762219);
		// The size check is needed because the entries below are read with elementAt.
		if (((HeroUnit) itemList.elementAt(this.listOffset + this.selectedTab)).skills != null && ((HeroUnit) itemList.elementAt(this.listOffset + this.selectedTab)).skills.size() > 0) {
			drawTextLine(((int[]) ((HeroUnit) itemList.elementAt(unitIndex)).skills.elementAt(this.pageStart + this.selectedRow))[1], graphics, x + 6 + spriteRects[cursorRow][widthColumn] + 3 + 18, panelY + 4 + spriteRects[baseRow][widthColumn] + spriteRects[baseRow][heightIndex] + 6 + 2, 1, 8);
			Graphics levelGraphics = graphics;
			Image levelImage = uiImage;
			int levelX = ((x + w) - 6) - spriteRects[arrowRow][widthColumn] - 1;
			int levelY = panelY + 4 + spriteRects[baseRow][widthColumn] + spriteRects[baseRow][heightIndex] + 6;
			short[][] rects = spriteRects;
			int levelBase = arrowRow;
			// Levels start at 1, so level 1 picks sprite arrowRow and level 3 picks arrowRow + 2.
			Gfx.drawSpriteRect(levelGraphics, levelImage, levelX, levelY, rects[(nameTable.getLevel(((int[]) ((HeroUnit) itemList.elementAt(unitIndex)).skills.elementAt(this.pageStart + this.selectedRow))[0]) + levelBase) - 1]);
		}
		drawFrame(x + 6, ((panelY + 4) + spriteRects[baseRow][widthColumn]) + (spriteRects[baseRow][heightIndex] << 1) + 9, w - 12, ((panelHeight - spriteRects[baseRow][widthColumn]) - (spriteRects[baseRow][heightIndex] * 3)) - 12 - 8, 16762219);
		if (textBox.getLineCount() > 0 && ((HeroUnit) itemList.elementAt(unitIndex)).skills.size() > 0) {
			textBox.setAutoScroll(false);
			drawTextBlock(textBox, 1, x + 6, ((panelY + 4) + spriteRects[baseRow][widthColumn]) + (spriteRects[baseRow][heightIndex] << 1) + 9 + 2, 1, 9597530);
		}
		Gfx.drawSpriteRect(graphics, backLayer, x + 6, ((panelY + panelHeight) - 4) - buttonRects[closeIndex][heightIndex], buttonRects[closeIndex]);
		drawFrame((x + 6) + spriteRects[baseRow][widthColumn] + 3, ((panelY + panelHeight) - 4) - spriteRects[baseRow][heightIndex], ((w - 12) - 3) - spriteRects[baseRow][widthColumn], spriteRects[baseRow][heightIndex], 16762219);
		if (((HeroUnit) itemList.elementAt(this.listOffset + this.selectedTab)).skills != null && ((HeroUnit) itemList.elementAt(this.listOffset + this.selectedTab)).skills.size() > 0) {
			// skill 29 shows a fixed value instead of a computed one
			if (((int[]) ((HeroUnit) itemList.elementAt(unitIndex)).skills.elementAt(this.pageStart + this.selectedRow))[0] == 29) {
				drawTextPair(0, 0, graphics, (x + w) - 12, ((panelY + panelHeight) - 4) - spriteRects[baseRow][heightIndex] + 2, 8);
			} else {
				drawTextPair(((int[]) ((HeroUnit) itemList.elementAt(unitIndex)).skills.elementAt(this.pageStart + this.selectedRow))[2], nameTable.calcPower(this.selectedRow + this.pageStart, ((int[]) ((HeroUnit) itemList.elementAt(unitIndex)).skills.elementAt(this.pageStart + this.selectedRow))[0], ((int[]) ((HeroUnit) itemList.elementAt(unitIndex)).skills.elementAt(this.pageStart + this.selectedRow))[1]), graphics, (x + w) - 12, ((panelY + panelHeight) - 4) - spriteRects[baseRow][heightIndex] + 2, 8);
			}
		}
		drawCell(graphics, ((x + w) - 6) - buttonRects[backButtonIndex][widthColumn], panelY + panelHeight + 3, GameConstants.rightSoftKey, buttonEnabled[0]);
	}

	/**
	 * The format is an int count followed by that many pairs of ints. Rules are appended to
	 * allCards without clearing it, so reading twice keeps both sets. A count of zero or less adds
	 * nothing.
	 */
	private static void readCoinRules(DataInputStream stream)
			throws IOException {
		int count = stream.readInt();

		for (int i = 0; i < count; i++) {
			int[] rule = {
				stream.readInt(),
				stream.readInt()
			};

			allCards.addElement(rule);
		}
	}

	/**
	 * This uses the same layout as readCoinRules but appends to cardPool.
	 */
	private static void readGemRules(DataInputStream stream)
			throws IOException {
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
	 * The result is {x, y, w, h}. Slot 3 starts at x 21 and slot 5 at x 37.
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
	 * The result is null for ids outside the four ranges, for example 1000 or 3010, and also when
	 * no enemy row matches. Enemy lookups always return column 2, whatever fieldIndex is.
	 */
	public static String lookupText(int textId, int fieldIndex) {
		// 1001-1999 index the hero table directly, the other ranges are matched against column 1
		if (textId >= 1001 && textId <= 1999) {
			// This is a direct row index, so id 1005 reads row 4.
			int index = textId - 1001;
			return heroDescriptions[index][fieldIndex];
		} else if (textId >= 0 && textId <= 999) {
			int index = -1;
			for (int i = 0; i < heroDescriptions.length; i++) {
				// Column 1 must hold a decimal number, because Integer.parseInt throws on anything
				// else.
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

	/**
	 * The clip is left set to this window after returning, so later drawing is confined to it
	 * until reset.
	 */
	private void drawWindowFrame(int x, int y, int w, int h) {
		// the UI sheet is loaded lazily, preferring the one already held by the battle controller
		if (uiImage == null) {
			if (animator2.iconImage != null)
				uiImage = animator2.iconImage;
			else
				uiImage = Gfx.loadImage("/UI/ui_2.png");
		}

		graphics.setClip(x, y, w, h);

		Gfx.drawSpriteRect(graphics, uiImage, x, y, spriteRects[0]);
		Gfx.drawSpriteRect(graphics, uiImage, (x + w) - spriteRects[1][widthColumn], y, spriteRects[1]);
		Gfx.drawSpriteRect(graphics, uiImage, x, (y + h) - spriteRects[2][heightIndex], spriteRects[2]);
		Gfx.drawSpriteRect(graphics, uiImage, (x + w) - spriteRects[3][widthColumn], (y + h) - spriteRects[3][heightIndex], spriteRects[3]);
	}

	/**
	 * This replaces renderer.entries with a fresh list rather than appending. The entry count and
	 * each text length are single signed bytes, so 127 is the most each can hold. Every character
	 * is read as a two-byte char.
	 */
	private static void readStringTable(DataInputStream stream)
			throws IOException {
		renderer.entries = new ObjectList();

		int entryCount = stream.readByte();

		for (int i = 0; i < entryCount; i++) {
			int textLength = stream.readByte();
			String text = "";

			for (int j = 0; j < textLength; j++)
				text = (new StringBuffer()).append(text).append(stream.readChar()).toString();

			ScriptEntry message = new ScriptEntry(text);

			// ScriptEntry decides how many slots there are. Each slot reads two ints and a
			// boolean, 9 bytes, so the stream layout must match that length.
			for (int j = 0; j < message.values.length; j++) {
				message.values[j][0] = stream.readInt();
				message.values[j][1] = stream.readInt();
				message.flags[j] = stream.readBoolean();
			}

			renderer.entries.addElement(message);
		}
	}

	/**
	 * The search is linear over column 0. A missing id prints a message and returns null.
	 */
	public static String getFaceData2(int faceId, int fieldIndex) {
		for (int i = 0; i < faceTable.length; i++) {
			if (Integer.parseInt(faceTable[i][0]) == faceId)
				return faceTable[i][fieldIndex];
		}

		System.out.print((new StringBuffer()).append("Error in mainCanvas::getFaceData() ! no index = ").append(faceId).append("found in FACE_NAME[][]").toString());

		return null;
	}

	/**
	 * The corner sprites come from uiImage, which drawWindowFrame loads on first use. The clip
	 * stays set to this panel afterwards.
	 */
	public static void drawPanel2(int x, int y, int w, int h) {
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

		Gfx.drawSpriteRect(graphics, uiImage, x, y, spriteRects[cornerIndex]);
		Gfx.drawSpriteRect(graphics, uiImage, (x + w) - spriteRects[cornerIndex + 1][widthColumn], y, spriteRects[cornerIndex + 2]);
		Gfx.drawSpriteRect(graphics, uiImage, x, (y + h) - spriteRects[cornerIndex + 2][heightIndex], spriteRects[cornerIndex + 1]);
		Gfx.drawSpriteRect(graphics, uiImage, (x + w) - spriteRects[cornerIndex + 3][widthColumn], (y + h) - spriteRects[cornerIndex + 3][heightIndex], spriteRects[cornerIndex + 3]);
	}

	/**
	 * Negative types also go to the attribute table. The result is level times the looked-up
	 * value, so level 3 with a value of 5 gives 15.
	 */
	private static int measureText(int skillType, int level) {
		// types 0-99 come from the skill table, all others from the attribute table
		if (skillType <= 99 && skillType >= 0) {
			return level * cardDeck.getAttr(skillType);
		}
		else {
			return level * dataTable.getSlot(skillType);
		}
	}

	/**
	 * A dark outer frame is drawn first, then a light frame inset by one pixel on every side.
	 */
	private static void drawOutline(int x, int y, int w, int h) {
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

		// This is reached only when send returned without an exception.
		return true;
	}
}
