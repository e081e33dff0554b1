package dream;

import com.app.core.gfx.Font;
import com.app.core.gfx.Graphics;
import com.app.core.gfx.Image;
import com.app.core.model.CardDeck;
import com.app.core.model.DataTable;
import com.app.core.model.NameTable;
import com.app.core.model.Unit;
import com.app.core.render.Renderer;
import com.app.gfx.Gfx;
import com.app.gfx.KeyState;
import com.app.gfx.ObjectList;
import com.app.core.util.TextBox;

public final class Game extends com.app.core.gfx.InputDevice implements Runnable {

	public static Graphics graphics;
	private static Image faceImage;
	private static int faceIndex;
	public static Image backLayer;
	private static Image uiImage;
	public static Renderer renderer;
	public static KeyState input;
	public static CardDeck cardDeck;
	public static DataTable dataTable;
	public static NameTable nameTable;
	public static ObjectList allCards;
	public static TextBox textBox;
	private static boolean needsRedraw2;
	private static String pendingMessage;
	/**
	 * Direction bitmask read by handleMenuInput2; each direction tests two bits: up 0x404, down
	 * 0x4100, left 0x810, right 0x2040.
	 */
	private static int bannerX;

	public static Font font = Font.getFont(0, 0, 8);

	public static int mode;
	public static int codeIndex;

	private int fillColor = 0;

	private int choiceIndex;
	private int selectedRow, buttonIndex;
	public boolean needsRedraw;

	private Image cachedImage;

	private ObjectList candidates;

	public ObjectList itemList;

	private int listOffset;

	// 一些中间状态参数保留变量
	private boolean actionTaken;
	private int comboCount;

	private int rowCount, maxActive = 3; // 队伍可拥有最大人数

	public int visibleRows;

	private ObjectList dropCards; // 上阵英雄卡牌列表

	private static boolean[] buttonEnabled = new boolean[3];
	private static boolean[] buttonPressed = new boolean[Game.phaseCount];

	//物品列表
	public ObjectList itemList2;
	public int scrollOffset2;
	public int selectedTab;
	private int activeColumn, pageNumber;
	private int pageStart, buyStep, dialogStep;
	private int rowColor, lineWidth;
	private int popupHeight;
	public boolean active;
	private boolean busy2;


	/**
	 * Rows scroll in a window of comboCount starting at pageStart; tabs scroll in a window of
	 * three starting at listOffset. fillColor holds the absolute tab index.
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
						// Wrapping up lands on the last item of the last full window. Example: 7
						// items with comboCount 5 gives pageStart 2, row 4. With fewer items than
						// the window, the last row of page 0 is used.
						pageStart = ((Unit) itemList.get(fillColor)).items.size() - comboCount;
						selectedRow = comboCount - 1;
						if (pageStart < 0) {
							pageStart = 0;
							selectedRow = ((Unit) itemList.get(fillColor)).items.size() - 1;
						}
					}
				}
				// The description is refreshed only for a tab that has items, using the absolute
				// row pageStart plus selectedRow.
				if (((Unit) itemList.get(listOffset + selectedTab)).items != null
						&& ((Unit) itemList.get(listOffset + selectedTab)).items.size() > 0) {

					textBox.setText(nameTable.getDesc(((int[]) ((Unit) itemList.get(listOffset + selectedTab)).items.get(pageStart
							+ selectedRow))[0]));
					textBox.layout(font, 1, panelWidth - 10, 50);
				}
			} else if (input.isPressed(131328)) { //↓
				resetTimer();
				selectedRow++;
				if (selectedRow >= comboCount) {
					selectedRow = comboCount - 1;
					pageStart++;
					if (pageStart + comboCount > ((Unit) itemList.get(fillColor)).items.size()) {
						pageStart = 0;
						selectedRow = 0;
					}
				}
				// When the list is shorter than the window, stepping past its end returns to row
				// 0.
				if (selectedRow > ((Unit) itemList.get(fillColor)).items.size() - 1) {
					selectedRow = 0;
				}
				if (((Unit) itemList.get(listOffset + selectedTab)).items != null
						&& ((Unit) itemList.get(listOffset + selectedTab)).items.size() > 0) {
					textBox.setText(nameTable.getDesc(((int[]) ((Unit) itemList.get(listOffset + selectedTab)).items.get(pageStart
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
						// Wrapping left jumps to the last tab. Example: 5 tabs give listOffset 2,
						// selectedTab 2; 2 tabs give listOffset 0, selectedTab 1.
						selectedTab = 2 >= itemList.size() - 1 ? itemList.size() - 1 : 2;
						listOffset = itemList.size() - 3 >= 0 ? itemList.size() - 3 : 0;
					}
				}
				fillColor = listOffset + selectedTab;
				selectedRow = 0;
				pageStart = 0;
				if (((Unit) itemList.get(listOffset + selectedTab)).items != null
						&& ((Unit) itemList.get(listOffset + selectedTab)).items.size() > 0) {
					textBox.setText(nameTable.getDesc(((int[]) ((Unit) itemList.get(listOffset + selectedTab)).items.get(pageStart
							+ selectedRow))[0]));
					textBox.layout(font, 1, panelWidth - 10, 50);
				}
			} else if (input.isPressed(65600)) {// →
				resetTimer();
				selectedTab++;
				if (selectedTab > 2 || selectedTab > itemList.size() - 1) {
					selectedTab = 2 >= itemList.size() - 1 ? itemList.size() - 1 : 2;
					listOffset++;
					if (listOffset > itemList.size() - 3) {
						selectedTab = 0;
						listOffset = 0;
					}
					// With fewer than three tabs the window never scrolls.
					if (itemList.size() < 3) {
						listOffset = 0;
					}
				}
				fillColor = listOffset + selectedTab;
				selectedRow = 0;
				pageStart = 0;
				if (((Unit) itemList.get(listOffset + selectedTab)).items != null
						&& ((Unit) itemList.get(listOffset + selectedTab)).items.size() > 0) {
					textBox.setText(nameTable.getDesc(((int[]) ((Unit) itemList.get(listOffset + selectedTab)).items.get(pageStart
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
	 * 1 picks action choiceIndex 0 or 1, and stage 2 picks a target unit or, in busy2 mode, a
	 * count.
	 */
	private void handleMenuInput2() {

		// 选择物品
		if (buttonIndex == 0) {
			if ((bannerX & 0x404) != 0) { //up
				resetTimer();
				needsRedraw = true;
				if (itemList2.size() > 0) {
					itemList2.index--;
					if (itemList2.index < 0) {
						itemList2.index = itemList2.size() - 1;
						// Wrapping to the last item puts it on the bottom visible row. Example: 12
						// items with 5 rows gives scroll 7, row 4.
						scrollOffset2 = itemList2.index - visibleRows + 1;
					}
					if (scrollOffset2 < 0) {
						scrollOffset2 = 0;
					}
					if (itemList2.index < scrollOffset2) {
						scrollOffset2 = itemList2.index;
					}
					selectedRow = itemList2.index - scrollOffset2;
				}
			}
			if ((bannerX & 0x4100) != 0) { //down
				resetTimer();
				needsRedraw = true;
				if (itemList2.size() > 0) {
					itemList2.index++;
					if (itemList2.index > itemList2.size() - 1) {
						itemList2.index = 0;
						scrollOffset2 = 0;
					}
					// Moving past the window scrolls just far enough that the item becomes the
					// last visible row.
					if (itemList2.index > scrollOffset2 + visibleRows - 1) {
						scrollOffset2 = itemList2.index - visibleRows + 1;
					}
					selectedRow = itemList2.index - scrollOffset2;
				}
			} else if ((bannerX & 0x810) != 0) {
				resetTimer();
				needsRedraw = true;
				selectedTab--;
				if (selectedTab < 0) {
					selectedTab = 2;
				}
				selectedRow = 0;
				itemList2.index = 0;
				scrollOffset2 = 0;
				setViewMode(selectedTab);
				resetStage(2);
			} else if ((bannerX & 0x2040) != 0) {
				resetTimer();
				needsRedraw = true;
				selectedTab++;
				if (selectedTab > 2) {
					selectedTab = 0;
				}
				selectedRow = 0;
				itemList2.index = 0;
				scrollOffset2 = 0;
				setViewMode(selectedTab);
				resetStage(2);
			} else if (input.isPressed(32)
					|| input.isPressed(4096)
					|| input.isPressed(262144)) {
				resetTimer();
				needsRedraw = true;
				markFlagX(buttonIndex);
				// The return skips the reset at the end, so keys are cleared here.
				if (itemList2.size() == 0) {// 无物品
					input.reset();
					return;
				}
				choiceIndex = 0;
				buttonIndex++;
			} else if (input.isPressed(8192)) {
				resetTimer();
				needsRedraw = true;
				markFlagW(buttonIndex);
				mode = 15;
				selectedRow = 0;
				allCards.index = 0;
				selectedTab = 0;
				scrollOffset2 = 0;
				cachedImage = null;
			}
		} else if (buttonIndex == 1) {
			if ((bannerX & 0x404) != 0) { //up
				resetTimer();
				choiceIndex--;
				if (choiceIndex < 0) {
					choiceIndex = 1;
				}
				resetStage(2);
			} else if ((bannerX & 0x4100) != 0) {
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
				if (itemList2.size() == 0) {// 无物品
					input.reset();
					return;
				}
				buttonIndex++;
				activeColumn = 0;
				// Tab 0 offers every unit as a target; other tabs offer only units
				// dataTable.canUse accepts for the item.
				if (selectedTab == 0) {
					candidates = itemList;
					if (choiceIndex == 0) {
						// Items 16 to 25 never get past stage 1 with choiceIndex 0.
						if (((int[]) itemList2.get(itemList2.index))[0] >= 16
								&& ((int[]) itemList2.get(itemList2.index))[0] <= 25) {
							candidates = null;
							buttonIndex--;
						}
						// Item 26 needs no target and is applied to every unit at once. It is
						// redirected to code 6 instead when some unit is at level 30 and canUse(6)
						// is false.
						if (((int[]) itemList2.get(itemList2.index))[0] == 26) {
							boolean enoughSP = false;
							for (int i = 0; i < itemList.size(); i++) {
								if (((Unit) itemList.get(i)).level == 30) {
									enoughSP = true;
								}
							}
							if (enoughSP && !canUse(6)) {
								codeIndex = 6;
								active = true;
								buttonIndex--;
								setMode(mode);
							} else {
								for (int i = 0; i < itemList.size(); i++) {
									cardDeck.apply(26, (Unit) itemList.get(i));
								}
								// Back to stage 1; the second decrement below also returns to
								// stage 0 once item 26 is no longer at the current index.
								buttonIndex--;
								consumeStock(26, 1);
								// Consuming the last unit can remove the entry, so the index steps
								// back one and the scroll is refilled from the end.
								if (itemList2.size() <= itemList2.index) {
									scrollOffset2 = itemList2.size() - visibleRows;
									if (scrollOffset2 < 0) {
										scrollOffset2 = 0;
									}
									itemList2.index = itemList2.index == 0 ? 0 : itemList2.index - 1;
								}
								if (((int[]) itemList2.get(itemList2.index))[0] != 26) {
									scrollOffset2 = itemList2.size() - visibleRows;
									if (scrollOffset2 < 0) {
										scrollOffset2 = 0;
									}
									buttonIndex--;
								}
							}
						}
					} else if ((choiceIndex == 0)
							&& (cardDeck.getAttr(((int[]) itemList2.get(itemList2.index))[0]) < 0)) {
						candidates = null;
						buttonIndex--;
					}
				} else {
					candidates = new ObjectList();
					for (int i = 0; i < itemList.size(); i++) {
						if (dataTable
								.canUse(((int[]) itemList2.get(itemList2.index))[0], (Unit) itemList.get(i))) {
							candidates.add((Unit) itemList.get(i));
						}
					}
					if (choiceIndex != 0 && choiceIndex == 1
							&& dataTable.getSlot(((int[]) itemList2.get(itemList2.index))[0]) < 0) {
						candidates = null;
						buttonIndex--;
					}
				}
			}
		} else if (buttonIndex == 2) {
			// Stage 2 reads keys only while dialogStep is 2 (picking a target) or, in busy2 mode,
			// while buyStep is 1; any other key is cleared and ignored.
			if (dialogStep != 2 && !busy2 || busy2 && buyStep != 1) {
				input.reset();
				return;
			}
			if ((bannerX & 0x404) != 0) { //up
				resetTimer();
				// In busy2 mode pageNumber is a count kept within 1 and the smaller of 99 and the
				// entry's second value. Up adds 10 and wraps to 1 past the limit. At the limit it
				// drops to the units digit. Example with a limit of 35: 12, 22, 32, then 1; from
				// 35 it goes to 5.
				if (busy2) {
					if (pageNumber == ((int[]) itemList2.get(itemList2.index))[1]) {
						pageNumber %= 10;
					} else {
						pageNumber += 10;
						if (pageNumber > ((int[]) itemList2.get(itemList2.index))[1]) {
							pageNumber = 1;
						}
						if (pageNumber > 99) {
							pageNumber = 1;
						}
					}
					// A limit ending in 0, such as 30, gives 0 after the modulo, so the count is
					// lifted back to 1.
					if (pageNumber == 0) {
						pageNumber = 1;
					}
				} else {
					activeColumn--;
					if (activeColumn < 0) {
						activeColumn = candidates.size() - 1;
					}
				}
				resetStage(2);
			} else if ((bannerX & 0x4100) != 0) { //down
				resetTimer();
				if (busy2) {
					// Down from a single-digit count jumps to the limit (at most 99); otherwise it
					// subtracts 10.
					if (pageNumber < 10) {
						pageNumber = ((int[]) itemList2.get(itemList2.index))[1];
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
			} else if ((bannerX & 0x810) != 0) {
				resetTimer();
				if (busy2) {
					pageNumber--;
					if (pageNumber <= 0) {
						pageNumber = 99;
						if (pageNumber > ((int[]) itemList2.get(itemList2.index))[1]) {
							pageNumber = ((int[]) itemList2.get(itemList2.index))[1];
						}
					}
				}
				resetStage(2);
			} else if ((bannerX & 0x2040) != 0) {
				resetTimer();
				if (busy2) {
					pageNumber++;
					if (pageNumber > 99) {
						pageNumber = 1;
					}
					if (pageNumber > ((int[]) itemList2.get(itemList2.index))[1]) {
						pageNumber = 1;
					}
				}
				resetStage(2);
			} else if (input.isPressed(8192)) {
				markFlagW(buttonIndex);
				resetTimer();
				activeColumn = 0;
				if (!busy2) {
					dialogStep = 3;
				} else {
					buyStep = 2;
				}
			} else if (input.isPressed(4096)
					|| input.isPressed(32)
					|| input.isPressed(262144)) {
				resetTimer();
				if (!busy2) {
					dialogStep = 3;
				} else {
					buyStep = 2;
				}
				actionTaken = true;
				markFlagX(buttonIndex);
				if (choiceIndex == 1) {
					if ((selectedTab != 0 && dataTable.getSlot(((int[]) itemList2.get(itemList2.index))[0]) > 0)
							|| (selectedTab == 0 && cardDeck.getAttr(((int[]) itemList2.get(itemList2.index))[0]) > 0)) {
						//出售物品
						if (selectedTab == 0) {
							// Sale income is price times count divided by 10, truncated. Example:
							// price 25, count 3 gives 7.
							final int saleN = pageNumber;
							addItem(-1, cardDeck.getAttr(((int[]) itemList2.get(itemList2.index))[0]) * saleN
									/ 10);
							consumeStock(((int[]) itemList2.get(itemList2.index))[0], pageNumber);
						} else {
							final int saleN = pageNumber;
							addItem(-1, dataTable.getSlot(((int[]) itemList2.get(itemList2.index))[0]) * saleN
									/ 10);
							consumeStock(((int[]) itemList2.get(itemList2.index))[0], pageNumber);
						}
						// After selling, the flow returns to item selection and the scroll is
						// pulled back so the last page stays full.
						setViewMode(selectedTab);
						buyStep = 0;
						buttonIndex = 0;
						clampScroll();
						if (scrollOffset2 + visibleRows > itemList2.size()) {
							scrollOffset2 = itemList2.size() - visibleRows;
							if (scrollOffset2 < 0) {
								scrollOffset2 = 0;
								return;
							}
						}
						return;
					}
				} else {
					// With no eligible unit the dialog closes without using anything.
					if (candidates.size() <= 0) {
						activeColumn = 0;
						dialogStep = 3;
						return;
					}
					if (selectedTab == 0) {
						boolean allAttrLow;
						if (((int[]) itemList2.get(itemList2.index))[0] == 27) {
							allAttrLow = true;
							for (int i = 0; i < ((Unit) candidates.get(activeColumn)).items
									.size(); i++) {
								if ((((int[]) ((Unit) candidates.get(activeColumn)).items
										.get(i))[1] < 10)
										&& (((int[]) ((Unit) candidates.get(activeColumn)).items
												.get(i))[0] != 29)) {
									allAttrLow = false;
								}
							}
						} else {
							allAttrLow = true;
						}
						// The two tests reduce to: the item is 27 and nothing in the target's list
						// blocks it. An entry blocks it when its second value is below 10 and its
						// first is not 29. Example: a target holding [5,12] and [29,3] has no
						// blocking entry, so dialogStep stays 2 and nothing is used.
						if ((((int[]) itemList2.get(itemList2.index))[0] != 27 || allAttrLow)
								&& ((int[]) itemList2.get(itemList2.index))[0] == 27) {
							dialogStep = 2;
							return;
						}
						cardDeck.apply(((int[]) itemList2.get(itemList2.index))[0],
								(Unit) candidates.get(activeColumn));
						consumeStock(((int[]) itemList2.get(itemList2.index))[0], 1);
						setViewMode(selectedTab);
						if (scrollOffset2 + visibleRows > itemList2.size()) {
							scrollOffset2 = itemList2.size() - visibleRows;
							if (scrollOffset2 < 0) {
								itemList2.index = 0;
								scrollOffset2 = 0;
							}
						}
					} else if (dataTable.getCost(((int[]) itemList2.get(itemList2.index))[0]) <= ((Unit) candidates
							.get(activeColumn)).level) {
						int ret = ((Unit) candidates.get(activeColumn))
								.applyBonus(dataTable.getCategory(((int[]) itemList2.get(itemList2.index))[0]));
						dataTable.apply(((int[]) itemList2.get(itemList2.index))[0],
								(Unit) candidates.get(activeColumn));
						consumeStock(((int[]) itemList2.get(itemList2.index))[0], 1);
						if (ret >= 100 && ret <= 200) {
							addItem(ret, 1);
						}
						setViewMode(selectedTab);
					} else {
						dialogStep = 2;
					}
				}
				clampScroll();
			}
		}
		input.reset();
	}

	/**
	 * Keeps selectedRow plus scrollOffset2 inside a list that just shrank, then rebuilds the index
	 * from them. Example: 6 items, scroll 2, row 3 (index 5); after one removal this gives scroll
	 * 1, row 3, index 4.
	 */
	private void clampScroll() {
		//滚动卷轴
		if ((selectedRow + scrollOffset2) >= itemList2.size()
				|| itemList2.index >= itemList2.size()) {
			scrollOffset2--;
			if (scrollOffset2 < 0) {
				scrollOffset2 = 0;
			}
			// The size check stops this loop on an empty list, where the sum would stay at or
			// above size forever.
			while (selectedRow + scrollOffset2 >= itemList2.size()
					&& itemList2.size() > 0) {
				selectedRow--;
			}
			if (itemList2.size() == 0) {
				scrollOffset2 = 0;
				selectedRow = 0;
			}
		}
		itemList2.index = scrollOffset2 + selectedRow;
	}

	private void paintList() {
		if (needsRedraw) {
			renderer.paint(graphics);
			needsRedraw = false;
		}
		int hroRows = rowCount;
		int panelLeftPadded = (240 - panelWidth) / 2;
		int panelTop = (320 - panelHeight) / 2;
		drawPanel(panelLeftPadded, panelTop, panelWidth, panelHeight);

		int gridLeft = panelLeftPadded + 10;
		int gridTop = panelTop + 10;
		int gridWidth = panelWidth - 10 * 2;
		int gridHeight = panelHeight - 10 * 2
				- spriteRects[bottomRow][heightIndex];
		for (int r = 0; r < hroRows; r++) { //每个英雄详细信息
			// Each row's step is the usable height split evenly plus a 2px gap. Example:
			// gridHeight 168 with 4 rows gives (168 - 6 - 6) / 4 + 2 = 41.
			int yPadding = ((gridHeight - 6 - ((hroRows - 1) << 1)) / hroRows + 2) * r;
			int cellTop = gridTop + 3 + yPadding;
			int itemBoxW = (gridHeight - 6 - ((hroRows - 1) << 1)) / 5;
			drawFrame(gridLeft + 4 + 1, cellTop + 1, gridWidth - 8, itemBoxW, 6890006);

			if (r == selectedRow) {//高亮
				drawFrame(gridLeft + 4, cellTop, gridWidth - 8, itemBoxW, 16774566);
				rowColor = 16762219;
				lineWidth = 0;
			} else {
				drawFrame(gridLeft + 4, cellTop, gridWidth - 8, itemBoxW, 16764270);
				rowColor = 13927538;
				// Unselected rows take the type sprite from one width plus 1px further right in
				// uiImage.
				lineWidth = spriteRects[baseRow][widthColumn] + 1;
			}
			if (r < itemList.size()) {
				fillRect(gridLeft + 8 + 2, cellTop + 1 + 2,
						itemBoxW - 2 - 4, itemBoxW - 2 - 4, 6011604);
				//显示英雄头像
				if (((Unit) itemList.get(r)).portraitId <= 1005) {
					Gfx.drawSprite(graphics, faceImage, gridLeft + 8 + 2, cellTop + 1, (((Unit) itemList.get(r)).portraitId - 1001) * 40 + 10, 10, 25, 30);
				} else if (((Unit) itemList.get(r)).portraitId == 1006) {
					Gfx.drawSprite(graphics, faceImage, gridLeft + 8 + 2, cellTop + 1, 90, 10, 25, 30);
				} else if (((Unit) itemList.get(r)).portraitId == 1007) {
					Gfx.drawSprite(graphics, faceImage, gridLeft + 8 + 2, cellTop + 1, 170, 10, 25, 30);
				}
				Gfx.drawSprite(graphics, uiImage, gridLeft + 8 + (itemBoxW - 2) + 3, cellTop + 1, spriteRects[baseRow + ((Unit) itemList.get(r)).getType()][0] + lineWidth, spriteRects[baseRow + ((Unit) itemList.get(r)).getType()][IDX_Y],
						spriteRects[baseRow + ((Unit) itemList.get(r)).getType()][widthColumn], spriteRects[baseRow + ((Unit) itemList.get(r)).getType()][heightIndex]);

				Gfx.drawSpriteRect(graphics, uiImage, gridLeft + 8
						+ (itemBoxW - 2) + 6 + spriteRects[baseRow][widthColumn], cellTop + 1, spriteRects[cursorRow]);

				drawFrame(gridLeft + 8 + (itemBoxW - 2) + 9
						+ spriteRects[baseRow + r][widthColumn]
						+ spriteRects[cursorRow][widthColumn], cellTop + 1,
						spriteRects[bodyBase][widthColumn] * 3,
						spriteRects[cursorRow][heightIndex], rowColor);
				drawTextLine(
						((Unit) itemList.get(r)).level,
						graphics,
						gridLeft
								+ 8
								+ (itemBoxW - 2)
								+ 9
								+ spriteRects[baseRow + r][widthColumn]
								+ spriteRects[cursorRow][widthColumn]
								+ (spriteRects[bodyBase][widthColumn] * 5 / 2), cellTop + 2, 0,
						8);
				if (((Unit) itemList.get(r)).inParty) {
					Gfx.drawSpriteRect(graphics, backLayer,
							gridLeft + gridWidth - 8
									- buttonRects[colorC][widthColumn], cellTop + itemBoxW
									- buttonRects[colorC][heightIndex] - 1, buttonRects[colorC]);
				}
			}
			drawPanel2(gridLeft + 8, cellTop + 1,
					itemBoxW - 2, itemBoxW - 2);
		}
		//----------------------------------------------------------
		drawCell(graphics, gridLeft + 4,
				gridTop + gridHeight + 2, GameConstants.LEFT_LABEL, buttonPressed[0]);
		drawCell(graphics, gridLeft + gridWidth - 4
				- buttonRects[backButtonIndex][widthColumn], gridTop + gridHeight
				+ 2, GameConstants.RIGHT_LABEL, buttonEnabled[0]);

		drawTitle(3,
				(240 - (buttonRects[buttonRow][widthColumn] << 1) - buttonRects[0][widthColumn]) / 2,
				panelTop - 17, true);

		//弹出警告通知框
		if (needsRedraw2) {
			switch (faceIndex) {
				case 0:
					faceIndex++;
					popupHeight = spriteRects[0][widthColumn] * 3;
					break;

				case 1:
					faceIndex++;
					break;

				case 2:
					// The popup is as wide as the message plus two sprite widths, centred on the
					// 240 by 320 screen.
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

	private void handleConfirmKeys() {
		if (input.isPressed(4) || input.isPressed(16384)) {
			selectedRow--;
			if (selectedRow < 0) {
				selectedRow = itemList.size() - 1;
			}
		} else if (input.isPressed(256) || input.isPressed(131072)) {
			selectedRow++;
			if (selectedRow > itemList.size() - 1) {
				selectedRow = 0;
			}
		} else if (input.isPressed(8192)) {
			// While the popup is shown, this key only closes it.
			if (needsRedraw2 && faceIndex == 2) {
				needsRedraw2 = false;
				faceIndex = 0;
				return;
			}
			markFlagW(buttonIndex);
			mode = 15;
			selectedRow = 0;
		} else if (input.isPressed(266272)) {
			needsRedraw = true;
			markFlagX(buttonIndex);
			if (needsRedraw2 && faceIndex == 2) {
				needsRedraw2 = false;
				faceIndex = 0;
				return;
			}
			// Row 0 can never leave the party.
			if (selectedRow == 0) {
				needsRedraw2 = true;
				pendingMessage = "我可是主角！";
			} else {
				if (!((Unit) itemList.get(selectedRow)).inParty) {
					// A unit joins only while dropCards holds fewer than maxActive entries.
					if (dropCards.size() >= maxActive) {
						needsRedraw2 = true;
						pendingMessage = "队伍已达到最大人数";
					} else {
						((Unit) itemList.get(selectedRow)).inParty = true;
						refreshReadyHeroes();
					}
				} else {
					((Unit) itemList.get(selectedRow)).inParty = false;
					refreshReadyHeroes();
				}
			}
		}
		input.reset();
	}

	/**
	 * Column indices into spriteRects and buttonRects rows; the names below are row indices.
	 */
	public static int widthColumn = 2;
	public static int heightIndex = 3;
	public static int buttonRow = 8;
	public static int baseRow = 8;
	public static int bottomRow = 15; // 底
	public static int backButtonIndex = 14;
	private static int colorC = 26;
	private static int IDX_Y = 1;
	private static int bodyBase = 30;
	public static int cursorRow = 41;

	/**
	 * Centred on 240 by 320 this gives a panel at x 32, y 56.
	 */
	public static int panelWidth = 176, panelHeight = 208; //菜单宽高

}
