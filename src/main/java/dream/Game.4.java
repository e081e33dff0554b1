package dream;

import com.game.battle.BattleController;
import com.app.gfx.Gfx;
import com.app.gfx.ObjectList;
import com.app.gfx.Painter;
import com.app.core.model.AttributeTable;
import com.app.core.model.Card;
import com.app.core.model.SkillTable;
import com.app.core.model.Unit;
import com.app.core.render.Renderer;
import com.app.core.store.RecordStore;
import com.app.core.ui.Font;
import com.app.core.ui.Graphics;
import com.app.core.ui.Image;
import com.app.core.ui.InputDevice;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;

public final class Game extends InputDevice implements Runnable {
	public static Graphics graphics;

	public static int dialogIndex;

	public static AttributeTable dataTable;

	public static ObjectList allCards;

	public static Painter textBox;

	private static byte[] chargeBuffer;

	private static Image uiImage;

	public static Image backLayer;

	public static Image faceImage2;

	public static Renderer renderer;

	public static boolean dirty = false;

	public static boolean debugMode = false;

	public static Font font = Font.create(0, 0, 8);

	/**
	 * Column of a frame row holding its width. heightIndex is the height column.
	 */
	public static int widthColumn = 2;

	public static int heightIndex = 3;

	public static int iconBaseA = 12;

	public static int backButtonIndex = 14;

	public static int iconBaseC = 16;

	public static int bottomIndex = 18;

	public static int iconBaseE = 20;

	public static int border = 22;

	private static int iconRowA = 25;

	private static int iconRowB = 24;

	private static int iconRowC = 27;

	public static int frameA = 0;

	public static int cornerIndex = 4;

	public static int barRow = 13;

	public static int iconIndexB = 14;

	public static int bottomRow = 15;

	public static int arrowIndex = 17;

	public static int cursorRow = 41;

	public static int mode;

	public static int buttonGap;

	private int selectedRow;

	public boolean busy;

	private Image cachedImage;

	private ObjectList candidates;

	private ObjectList activeUnits;

	private int animFrame;

	private int panelHeight2;

	private int panelY;

	private int[] cardOrder;

	private Image buttonImage;

	private boolean flagY;

	private int[] itemIds;

	private int[] itemSizes;

	private byte[][] byteRows;

	private String codeText;

	private String[][] codeRows;

	public int countA;

	public int countC;

	private int[][] buttonPositions;

	public BattleController animator2;

	// Step 0 lays out the info panel, step 2 draws it, step 3 resets.
	private void drawEquipSlot(int itemId, int x, int y, boolean show) {
		if (itemId == -100)
			return;
		switch (animFrame) {
		case 0: {
			panelY = y;
			busy = false;
			String text;
			// Text panel for skills (0 to 99), equipment shown without the detail view, and any
			// other id. The 1000 is only a layout limit; the measured text height replaces it.
			if (!show || itemId < 0 || itemId > 200) {
				panelHeight2 = 1000;
				if (itemId >= 100 && itemId <= 200) {
					text = dataTable.getName(itemId);
				} else if (itemId >= 0 && itemId <= 99) {
					text = SkillTable.getDescOf(itemId);
				} else {
					text = "无";
				}
			} else {
				if (faceImage2 == null)
					faceImage2 = Gfx.loadImage("/face/face_mini.png");
				if (cachedImage == null)
					cachedImage = Gfx.loadImage("/UI/ui_4.png");
				candidates = new ObjectList();
				for (int i = 0; i < activeUnits.size(); i++)
					if (dataTable.canUse(itemId, (Card) activeUnits.get(i)))
						candidates.add((Card) activeUnits.get(i));
				if (itemId <= 200 && itemId >= 100)
					itemSizes = dataTable.getAttributes(itemId);
				else
					System.out.print("Wrong ! i can't find sth. equipment with id :" + itemId);
				// Detail panel: face row plus two icon-row heights plus 14 px. A range above 1
				// adds a text line for the second-action label, and more than two non-zero
				// attributes add another icon row.
				panelHeight2 = faceImage2.getHeight() + (uiFrames[cursorRow][heightIndex] << 1) + 14;
				if (dataTable.getRange(itemId) > 1)
					panelHeight2 += font.getHeight();
				int slot = 0;
				for (int j = 0; j < itemSizes.length; j++)
					if (itemSizes[j] != 0)
						slot++;

				if (slot > 2) {
					panelHeight2 += uiFrames[cursorRow][heightIndex];
				}
				// In modes 19 and 11, rows below the third open the panel upward, above the slot.
				if (selectedRow > 2 && (mode == 19 || mode == 11))
					panelY -= panelHeight2 + font.getHeight() - 3;
				animFrame++;
				break;
			}
			textBox = new Painter(font.getHeight());
			textBox.setWrap(false);
			textBox.setText(text);
			textBox.layout(font, 1, 111, panelHeight2 - 4);
			panelHeight2 = textBox.getTextHeight() + 6;
			animFrame++;
			break;
		}
		case 1: {
			busy = true;
			animFrame++;
			break;
		}
		case 2: {
			busy = true;
			if (!show || itemId < 0 || itemId > 200) {
				drawOutline(x, panelY, 115, panelHeight2);
				textBox.setWrap(false);
				drawTextBlock(textBox, 1, x + 2, panelY + 2, 1, 0x92725A);
				return;
			}
			drawOutline(x, panelY, 115, panelHeight2);
			for (int i = 0; i < candidates.size(); i++) {
				drawIcon(((Card) candidates.get(i)).id, 2, x + 6 + faceImage2.getWidth() * i / 6, panelY + 3, true);
			}
			graphics.setColor(0xFFC56B);
			graphics.fillRect(x, panelY, 115, panelHeight2);
			graphics.drawLine(x + 2, panelY + 25, x + 115 - 3, panelY + 25);
			Gfx.drawSpriteRect(graphics, uiImage, x + 6, panelY + faceImage2.getHeight() + 8, uiFrames[cursorRow]);
			drawTextLine(dataTable.getCost(itemId), graphics, x + 6 + uiFrames[cursorRow][widthColumn] + 7, panelY + faceImage2.getHeight() + 8 + (uiFrames[cursorRow][heightIndex] - cachedImage.getHeight() / 2) / 2, 0, 4);
			int slot = 0;
			// Each non-zero attribute takes two buttonPositions entries, icon then number, so slot
			// steps by 2. For attributes {5, 0, 3, 0, 0}, attribute 0 uses entries 0 and 1 and
			// attribute 2 uses 2 and 3. buttonPositions needs two entries per non-zero attribute.
			for (int j = 0; j < itemSizes.length; j++)
				if (itemSizes[j] != 0) {
					switch (j) {
					case 0:
						Gfx.drawSpriteRect(graphics, uiImage, buttonPositions[slot][0] + x, panelY + buttonPositions[slot][1], uiFrames[barRow]);
						drawNumber(itemSizes[j], buttonPositions[slot + 1][0] + x, panelY + buttonPositions[slot + 1][1], 4);
						break;
					case 1:
						Gfx.drawSpriteRect(graphics, uiImage, buttonPositions[slot][0] + x, panelY + buttonPositions[slot][1], uiFrames[iconIndexB]);
						drawNumber(itemSizes[j], buttonPositions[slot + 1][0] + x, panelY + buttonPositions[slot + 1][1], 4);
						break;
					case 2:
						Gfx.drawSpriteRect(graphics, backLayer, buttonPositions[slot][0] + x, panelY + buttonPositions[slot][1], backLayerFrames[iconRowA]);
						drawNumber(itemSizes[j], buttonPositions[slot + 1][0] + x, panelY + buttonPositions[slot + 1][1], 4);
						break;
					case 3:
						Gfx.drawSpriteRect(graphics, backLayer, buttonPositions[slot][0] + x, panelY + buttonPositions[slot][1], backLayerFrames[iconRowC]);
						drawNumber(itemSizes[j], buttonPositions[slot + 1][0] + x, panelY + buttonPositions[slot + 1][1], 4);
						break;
					case 4:
						Gfx.drawSpriteRect(graphics, backLayer, buttonPositions[slot][0] + x, panelY + buttonPositions[slot][1], backLayerFrames[iconRowB]);
						drawNumber(itemSizes[j], buttonPositions[slot + 1][0] + x, panelY + buttonPositions[slot + 1][1], 4);
						break;
					}
					slot += 2;
				}
			if (dataTable.getRange(itemId) > 1)
				drawTextAt(0x92725A, "二次行动", x + 6, panelY + panelHeight2 - font.getHeight() - 2);

			break;
		}
		case 3: {
			animFrame = 0;
		}
		}
	}

	/**
	 * Centers the text on x, y. The outline ring surrounds a two-pixel-wide fill at offsets (1,1)
	 * and (2,1).
	 */
	private static void drawShadowText(int x, int y, String text, int outlineColor, int fillColor) {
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

	/**
	 * Style 1 draws a one-pixel ring around a fill at (1,1), and style 2 the wider shadow. Other
	 * styles draw nothing.
	 */
	private static void drawStyledText(int x, int y, String text, int style, int colorA, int colorB) {
		switch (style) {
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
		graphics.fillRect(x, y, font.stringWidth(text), font.getHeight());
		graphics.drawString(text, x, y, 20);
	}

	public static void drawListBox(ObjectList list, Graphics gfx, int x, int y, int width, int height, int offset, int count, int scrollCount, int highlightColor, int color) {
		gfx.fillRect(x, y, width, height);
		gfx.setColor(11224357);
		gfx.drawRect(x, y + 1, width, height - 2);
		gfx.drawRect(x + 1, y, width - 2, height);
		int itemCount;
		// Visible count is list.size() - 1, capped at height. The slider runs from offset to count
		// in equal segments. With height 100 and 11 entries, segment is 10, and offset 2, count 5
		// give a slider at y + 20, 30 px tall.
		if (list.size() - 1 > height)
			itemCount = height;
		else
			itemCount = list.size() - 1;
		// The slider is drawn only when the list exceeds scrollCount. In that case the list needs
		// at least two entries, or the segment division is by zero.
		if (list.size() > scrollCount) {
			int segment = height / itemCount;
			int sliderY = offset * segment + y;
			int sliderSize = count * segment - offset * segment;
			gfx.setColor(color);
			// At the last position, the height % itemCount leftover is added so the slider ends
			// flush with the bottom edge.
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

	public static void drawTextBlock(Painter text, int lineHeight, int x, int y, int index, int gap) {
		// The background is filled in whatever color the caller set last, buttonGap wide.
		graphics.fillRect(x, y, buttonGap, text.getTextHeight());
		graphics.setColor(gap);
		text.draw(graphics, lineHeight, x, y, index);
	}

	private static void drawTextBlockFrame(Painter text, int lineHeight, int x, int y, int width, int height, int gap) {
		graphics.fillRect(x, y, width, height + 1);
		graphics.setColor(gap);
		// Scrolls the text up by lineHeight lines of font height plus 3 px.
		text.draw(graphics, 1, x, y - (font.getHeight() + 3) * lineHeight, x, y, width, height + 2);
	}

	/**
	 * Uses the start (curHp, curMp) and target (maxMp, rage) stored by startMove. The larger axis
	 * wins, and ties go vertical. The ids match stepTowards: 0 down, 3 up, 2 right, 1 left.
	 */
	public static void computeFacing(Unit unit) {
		if (Math.abs(unit.rage - unit.curMp) < Math.abs(unit.maxMp - unit.curHp))
			if (unit.maxMp > unit.curHp)
				unit.imageId = 2;
			else
				unit.imageId = 1;
		else if (unit.rage > unit.curMp)
			unit.imageId = 0;
		else
			unit.imageId = 3;
		unit.onHurt(1);
	}

	/**
	 * Waypoints are consumed from the end of unit.effects. Null effects means no path yet, and
	 * speed 0 finishes at once. A step snaps only when posX/posY equal the waypoint exactly, so
	 * grid distances must be multiples of speed.
	 */
	public static void stepTowards(Unit unit, int targetIndexX, int targetIndexY, int speed) {
		if (speed == 0)
			unit.spawnFlag = 1;
		else if (unit.effects == null) {
			if (unit.posX == Renderer.gridX(targetIndexX) && unit.posY == Renderer.gridY(targetIndexY)) {
				unit.spawnFlag = 1;
				return;
			}
			Renderer.placeUnit(unit, targetIndexX, targetIndexY);
			if (unit.effects != null && unit.effects.size() != 0) {
				unit.path = (int[]) unit.effects.get(unit.effects.size() - 1);
				unit.spawnX = Renderer.gridX(unit.path[0]);
				unit.spawnY = Renderer.gridY(unit.path[1]);
				return;
			}
		} else if (unit.posX == unit.spawnX && unit.posY == unit.spawnY) {
			if (unit.effects != null && unit.effects.size() > 0)
				unit.effects.removeAt(unit.effects.size() - 1);
			if (unit.effects != null && unit.effects.size() > 0) {
				unit.path = (int[]) unit.effects.get(unit.effects.size() - 1);
				unit.spawnX = Renderer.gridX(unit.path[0]);
				unit.spawnY = Renderer.gridY(unit.path[1]);
				return;
			}
			unit.spawnFlag = 1;
			unit.effects = null;
		} else if (unit.posX == unit.spawnX && unit.posY != unit.spawnY) {
			unit.onHurt(1);
			if (unit.posY < unit.spawnY) {
				unit.posY += speed;
				unit.imageId = 0;
			} else {
				unit.posY -= speed;
				unit.imageId = 3;
			}
		} else if (unit.posX != unit.spawnX && unit.posY == unit.spawnY) {
			unit.onHurt(1);
			if (unit.posX < unit.spawnX) {
				unit.posX += speed;
				unit.imageId = 2;
			} else {
				unit.posX -= speed;
				unit.imageId = 1;
			}
		} else if (unit.posX != unit.spawnX && unit.posY != unit.spawnY) {
			unit.onHurt(1);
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

	/**
	 * The hp, mp and rage fields are reused as start and target coordinates. offsetX is the
	 * distance per tick: 60 px over 12 ticks gives 5. duration must not be zero.
	 */
	public static void startMove(Unit unit, int targetX, int targetY, int duration, int zMode) {
		unit.curHp = unit.posX;
		unit.curMp = unit.posY;
		unit.maxMp = targetX;
		unit.rage = targetY;
		unit.offsetY = 0;
		unit.offsetX = Gfx.approxDistance(unit.curHp, unit.curMp, unit.maxMp, unit.rage) / duration;
		unit.offsetZ = zMode;
		if (zMode == 0)
			computeFacing(unit);
	}

	/**
	 * Field order is the save format, and the reader must match it. The skill count is written
	 * before the two booleans, but the skills follow them, three ints each. stats needs at least
	 * three entries.
	 */
	private static void writeEquip(Card card, DataOutputStream stream) throws IOException {
		stream.writeInt(card.id);
		stream.writeInt(card.x);
		stream.writeInt(card.y);
		stream.writeInt(card.level);
		stream.writeInt(card.rank);
		stream.writeInt(card.maxHp);
		stream.writeInt(card.baseHp);
		stream.writeInt(card.expBonus);
		stream.writeInt(card.goldBonus);
		stream.writeInt(card.attack);
		stream.writeInt(card.defense);
		stream.writeInt(card.duration);
		stream.writeInt(card.flags);
		for (int i = 0; i < 3; i++)
			stream.writeInt(card.stats[i]);
		stream.writeInt(card.skills.size());
		stream.writeBoolean(card.locked);
		stream.writeBoolean(card.equipped);
		for (int i = 0; i < card.skills.size(); i++)
			for (int j = 0; j < 3; j++)
				stream.writeInt(((int[]) card.skills.get(i))[j]);
	}

	private void drawButtonIcon(Graphics gfx, int x, int y) {
		if (buttonImage == null)
			buttonImage = Gfx.loadImage("/title_button2.png");
		Gfx.drawSprite(gfx, buttonImage, x, y, 0, 0, 17, 14);
	}

	/**
	 * Frame cellIndex + 1 is drawn one pixel down-right. The highlighted state omits the top
	 * frame, so only the offset one shows.
	 */
	private static void drawCell(Graphics gfx, int x, int y, int cellIndex, boolean highlighted) {
		if (cellIndex == GameConstants.uiSheetCell || cellIndex == GameConstants.uiSheetAltCell) {
			Gfx.drawSpriteRect(gfx, uiImage, x + 1, y + 1, uiFrames[cellIndex + 1]);
			if (!highlighted)
				Gfx.drawSpriteRect(gfx, uiImage, x, y, uiFrames[cellIndex]);
		} else {
			Gfx.drawSpriteRect(gfx, backLayer, x + 1, y + 1, backLayerFrames[cellIndex + 1]);
			if (!highlighted)
				Gfx.drawSpriteRect(gfx, backLayer, x, y, backLayerFrames[cellIndex]);
		}
	}

	public static void drawImageFrame(Image img, int sx, int sy, int sw, int sh, int dx, int dy, int anchor) {
		graphics.drawImageRegion(img, sx, sy, sw, sh, anchor, dx, dy, 20);
	}

	private static void writeSlots(DataOutputStream stream) throws IOException {
		stream.writeInt(allCards.size());
		for (int i = 0; i < allCards.size(); i++) {
			stream.writeInt(((int[]) allCards.get(i))[0]);
			stream.writeInt(((int[]) allCards.get(i))[1]);
		}
	}

	public static void drawOutlinedText(String text, int x, int y, int anchor, int outlineColor, int fillColor) {
		// Clears the whole 240×320 screen in the current color before drawing the eight-way
		// outline.
		graphics.fillRect(0, 0, 240, 320);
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
		if (fadeIn)
			Gfx.drawFadedRect(graphics, 0, 0, 240, 320, renderer.width, renderer.height);
	}

	private void setPlayInfo(boolean show, int[] attrs, int[] meta) {
		flagY = show;
		// An attrs[0] of 1001 means no item list.
		if (attrs[0] == 1001)
			itemIds = null;
		else
			itemIds = attrs;
		cardOrder = meta;
		mode = 12;
		animator2.autoMove = show;
	}

	/**
	 * The store holds, in append order: record 1 the packed rows, record 2 a big-endian stamp plus
	 * a counter byte, records 3 and 4 two millisecond timestamps as text, record 5 a big-endian
	 * day count, record 6 the marker row count, then two records per marker row from 7. The read
	 * branch depends on this order. Any exception is swallowed, leaving the fields as far as they
	 * got.
	 */
	private void checkCharge(byte[][] records, String[][] markers) {
		byteRows = records;
		codeRows = markers;
		long currentTimeMillis = System.currentTimeMillis();
		// Days since the epoch.
		int days = (int) (currentTimeMillis / 1000L / 60L / 60L / 24L);
		byte[] tmp = new byte[5];
		try {
			RecordStore store = RecordStore.open("GTSCharge", true);
			if (store.numRecords() > 0) {
				chargeBuffer = store.readRecord(1);
				byte[] counters = store.readRecord(2);
				if (counters[4] <= 3000) {
					counters[4]++;
					store.setRecord(2, counters, 0, counters.length);
				}
				byte[] markerRecord = store.readRecord(3);
				codeText = new String(markerRecord);
				codeText = codeText.substring(0, markerRecord.length);
				byte[] header = store.readRecord(6);
				// One signed byte holds the row count, so the seeding branch must write at most
				// 127 rows.
				int n = header[0];
				int[] dims = new int[2];
				dims[0] = n;
				dims[1] = 2;
				codeRows = ((String[][]) Array.newInstance(String.class, dims));
				for (int i = 0; i < codeRows.length; i++) {
					// Row i sits in records 7 + 2i and 8 + 2i, so row 0 uses 7 and 8, row 1 uses 9
					// and 10.
					byte[] firstBytes = store.readRecord((i << 1) + 7);
					String first = new String(firstBytes);
					first = first.substring(0, firstBytes.length);
					codeRows[i][0] = first;
					byte[] secondBytes = store.readRecord((i << 1) + 7 + 1);
					String second = new String(secondBytes);
					second = second.substring(0, secondBytes.length);
					codeRows[i][1] = second;
				}
			} else {
				// First run: seed the store with the records, a day stamp, timestamps and the marker rows.
				int stamp = days - 3000;
				// For example, on day 20000 the stamp is 16999.
				stamp = stamp - 1;
				// Four bytes per input row: bytes 0, 2 and 3 are copied and byte 1 is always
				// stored as zero. Each row needs at least four bytes.
				chargeBuffer = new byte[records.length << 2];
				for (int i = 0; i < records.length; i++) {
					chargeBuffer[i << 2] = records[i][0];
					chargeBuffer[(i << 2) + 1] = 0;
					chargeBuffer[(i << 2) + 2] = records[i][2];
					chargeBuffer[(i << 2) + 3] = records[i][3];
				}
				store.append(chargeBuffer, 0, chargeBuffer.length);
				tmp[4] = 0;
				tmp[3] = (byte) stamp;
				tmp[2] = (byte) (stamp >> 8);
				tmp[1] = (byte) (stamp >> 16);
				tmp[0] = (byte) (stamp >>> 24);
				store.append(tmp, 0, tmp.length);
				codeText = new StringBuffer().append(currentTimeMillis).toString();
				byte[] bytes = codeText.getBytes();
				store.append(bytes, 0, bytes.length);
				currentTimeMillis = System.currentTimeMillis();
				String timeText = new StringBuffer().append(currentTimeMillis).toString();
				bytes = timeText.getBytes();
				store.append(bytes, 0, bytes.length);
				days = (int) (currentTimeMillis / 1000L / 60L / 60L / 24L);
				tmp = new byte[4];
				tmp[3] = (byte) days;
				tmp[2] = (byte) (days >> 8);
				tmp[1] = (byte) (days >> 16);
				tmp[0] = (byte) (days >>> 24);
				store.append(tmp, 0, tmp.length);
				tmp = new byte[2];
				tmp[0] = (byte) codeRows.length;
				tmp[1] = 0;
				store.append(tmp, 0, tmp.length);
				for (int i = 0; i < codeRows.length; i++) {
					bytes = codeRows[i][0].getBytes();
					store.append(bytes, 0, bytes.length);
					bytes = codeRows[i][1].getBytes();
					store.append(bytes, 0, bytes.length);
				}
			}
			store.close();
		} catch (Exception err) {
		}
	}
}
