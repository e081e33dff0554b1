package dream;

import com.game.battle.BattleController;
import com.app.display.Font;
import com.app.display.Graphics;
import com.app.display.Image;
import com.app.display.InputDevice;
import com.app.entity.ObjectRenderRequest;
import com.app.gfx.Gfx;
import com.app.gfx.ObjectList;
import com.app.model.ItemTable;
import com.app.model.PartyMember;
import com.app.core.model.SkillTable;

/**
 * Draws the three-tab list panel with its money line and back button, plus the overlays stacked on
 * it. Layout sizes come from frame tables read through widthIndex and heightIndex. Images, tables
 * and the font are shared statics; the panel and dialog state belong to each instance.
 */
public final class Game extends InputDevice implements Runnable {
    public static Graphics graphics;
    public static Image uiImage;
    public static SkillTable skillTable;
    public static ItemTable itemTable;
    public static Font font = Font.getFont(0, 0, 8);
    // indices into a frame entry: [widthIndex] is the width, [heightIndex] the height
    public static int widthIndex = 2;
    public static int heightIndex = 3;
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
     * Slot 0 is drawn as the back button's state and slot 2 as the cancel button's state.
     */
    private static boolean[] buttonStates = new boolean[3];
    private static boolean[] keyStates = new boolean[Game.keyCount];
    private int selectedRow;
    private int dialogStep;
    private int memberCursor;
    private int dialogResult;
    public Image iconImage;
    private ObjectList candidates;
    public ObjectList activeList;
    public ObjectList itemList;
    public ObjectList itemList2;
    private int frameCounter;
    private boolean returnToList;
    public boolean phaseActive;
    private int openStep;
    public boolean[] checkedFlags;
    public int scrollOffset2;
    private int chapterId;
    private boolean dialogActive;
    public int selectedTab;
    private short[][] iconFrames;
    private int firstRow;
    private int secondRow;
    private int thirdRow;
    private int categoryIconA;
    private int categoryIconB;
    private int categoryIconC;
    private int categoryIconD;
    private int categoryIconE;
    private int categoryIconF;

    /**
     * Each element of items is an int[] with the id at [0] and, outside phaseActive, the count at
     * [1]. items must be non-null, because the row loop reads it before any check. dialogResult
     * picks the overlay: 0 allows the tooltip, 1 shows the action menu, 2 shows the detail or
     * member dialog.
     */
    public final void drawShopPanel(int x, int y, int w, int h, int visibleRows, ObjectList items) {
        // The tabs are placed around the horizontal centre. With x=0 and w=240 they start at 88,
        // 112 and 135.
        int[] tabX = {w / 2 + x - 8 - 7 - 17, w / 2 + x - 8, w / 2 + x + 8 + 7};
        for (int i = 0; i < 3; i++) {
            if (i == this.selectedTab) {
                // The selected tab gets an extra outer frame 2 px larger on each side, drawn under
                // the normal inner frame.
                drawFrame(tabX[i] - 3, y + 1, 23, 20, 16774566);
                drawFrame(tabX[i] - 1, y + 3, 19, 16, 16759416);
            } else {
                drawFrame(tabX[i] - 1, y + 3, 19, 16, 12279846);
                // In phaseActive, a tab that is neither selected nor checked keeps its frame but
                // loses its icon.
                if (this.phaseActive && !this.checkedFlags[i]) {
                    continue;
                }
            }
            Gfx.drawSpriteRect(graphics, this.iconImage, tabX[i], y + 3, this.iconFrames[i]);
        }
        // The left arrow ends 7 px before the first tab. The right arrow starts 7 px after the
        // last tab's 17 px slot.
        int leftArrowX = tabX[0] - 7 - uiFrames[leftArrowFrame][widthIndex];
        int rightArrowX = tabX[2] + 7 + 17;
        // The arrows move outward by 1 px in two of every four frames, which makes them pulse. In
        // phaseActive this happens only when two or more checkedFlags are true, because freeTabs
        // drops below zero only then.
        if (this.frameCounter % 4 >= 2) {
            if (this.phaseActive) {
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
        Gfx.drawSpriteRect(graphics, uiImage, leftArrowX, y + 5, uiFrames[leftArrowFrame]);
        Gfx.drawSpriteRect(graphics, uiImage, rightArrowX, y + 5, uiFrames[rightArrowFrame]);
        int listY = y + 20;
        int listHeight = h - 20;
        drawFrame(x + 1, listY + 1, w, listHeight, 6890006);
        drawFrame(x, listY, w, listHeight, 16774566);
        // Each row box is the icon height plus 2 px padding on each side, and rows are 1 px apart.
        // A 16 px icon gives 20 px boxes placed 21 px apart.
        int boxHeight = this.iconFrames[this.firstRow][heightIndex] + 4;
        // Drawing stops at the end of the visible window or of the list, whichever comes first. An
        // empty list draws no rows.
        for (int i2 = this.scrollOffset2; i2 < this.scrollOffset2 + visibleRows && i2 < items.size(); i2++) {
            if (items.selectedIndex == i2) {
                drawFrame(x + 8, listY + 8 + (i2 - this.scrollOffset2) * (boxHeight + 1), boxHeight, boxHeight, 16739958);
                drawFrame(x + 8 + boxHeight + 1, listY + 8 + (i2 - this.scrollOffset2) * (boxHeight + 1), w - 16 - 16 - 14, boxHeight, 16739958);
                graphics.setColor(16777215);
                // chapterId follows the selected entry only while that entry is inside the visible
                // window.
                this.chapterId = ((int[]) items.elementAt(i2))[0];
            } else {
                drawFrame(x + 8, listY + 8 + (i2 - this.scrollOffset2) * (boxHeight + 1), boxHeight, boxHeight, 16762219);
                drawFrame(x + 8 + boxHeight + 1, listY + 8 + (i2 - this.scrollOffset2) * (boxHeight + 1), w - 16 - 16 - 14, boxHeight, 16762219);
                graphics.setColor(9597530);
            }
            int itemId = ((int[]) items.elementAt(i2))[0];
            int iconX = x + 8 + 2;
            int iconY = listY + 8 + (i2 - this.scrollOffset2) * (boxHeight + 1) + 2;
            // Every id below 100 shares iconFrames[0]. Higher ids choose an icon by category, and
            // category 0 also by type. An unmatched category or type draws no icon.
            if (itemId < 100) {
                Gfx.drawSpriteRect(graphics, this.iconImage, iconX, iconY, this.iconFrames[0]);
            } else {
                switch (itemTable.getCategory(itemId)) {
                    case 0:
                        switch (itemTable.getType(itemId)) {
                            case 1:
                                // Within type 1, ids 105, 111 and 112 use categoryIconB instead of
                                // categoryIconA.
                                if (itemId != 105 && itemId != 111 && itemId != 112) {
                                    Gfx.drawSpriteRect(graphics, this.iconImage, iconX, iconY, this.iconFrames[this.categoryIconA]);
                                    break;
                                }
                                Gfx.drawSpriteRect(graphics, this.iconImage, iconX, iconY, this.iconFrames[this.categoryIconB]);
                                break;
                            case 2:
                                Gfx.drawSpriteRect(graphics, this.iconImage, iconX, iconY, this.iconFrames[this.categoryIconF]);
                                break;
                            case 3:
                                Gfx.drawSpriteRect(graphics, this.iconImage, iconX, iconY, this.iconFrames[this.categoryIconD]);
                                break;
                            case 4:
                                Gfx.drawSpriteRect(graphics, this.iconImage, iconX, iconY, this.iconFrames[this.categoryIconE]);
                                break;
                            case 5:
                                Gfx.drawSpriteRect(graphics, this.iconImage, iconX, iconY, this.iconFrames[this.categoryIconC]);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 1:
                        Gfx.drawSpriteRect(graphics, this.iconImage, iconX, iconY, this.iconFrames[this.secondRow]);
                        break;
                    case 2:
                        Gfx.drawSpriteRect(graphics, this.iconImage, iconX, iconY, this.iconFrames[this.thirdRow]);
                        break;
                    default:
                        break;
                }
            }
            // Tab 0 takes names from SkillTable, and tabs 1 and 2 take them from itemTable. Item
            // names sit 1 px lower than skill names. A getValueOf result of 1 or 2 draws the name
            // in its own colour.
            switch (this.selectedTab) {
                case 0:
                    Gfx.drawStringRaw(graphics, SkillTable.getNameOf(((int[]) items.elementAt(i2))[0]), x + 8 + boxHeight + 2 + 2, listY + 0 + 8 + (i2 - this.scrollOffset2) * (boxHeight + 1) + 1);
                    break;
                case 1:
                case 2:
                    switch (itemTable.getValueOf(((int[]) items.elementAt(i2))[0])) {
                        case 1:
                            drawColoredString(2536048, itemTable.getName(((int[]) items.elementAt(i2))[0]), x + 8 + boxHeight + 2 + 2, listY + 1 + 8 + (i2 - this.scrollOffset2) * (boxHeight + 1) + 1);
                            break;
                        case 2:
                            drawColoredString(10289325, itemTable.getName(((int[]) items.elementAt(i2))[0]), x + 8 + boxHeight + 2 + 2, listY + 1 + 8 + (i2 - this.scrollOffset2) * (boxHeight + 1) + 1);
                            break;
                        default:
                            Gfx.drawStringRaw(graphics, itemTable.getName(((int[]) items.elementAt(i2))[0]), x + 8 + boxHeight + 2 + 2, listY + 1 + 8 + (i2 - this.scrollOffset2) * (boxHeight + 1) + 1);
                            break;
                    }
                    break;
                default:
                    break;
            }
            // The right-hand number is measureText(id, 1) in phaseActive and the entry's count
            // otherwise. It is centred vertically on the row using the height of the
            // countDigitFrame glyph.
            if (this.phaseActive) {
                drawTextLine(measureText(((int[]) items.elementAt(i2))[0], 1), graphics, x + w - 16 - 2, listY + 8 + (i2 - this.scrollOffset2) * (boxHeight + 1) + (boxHeight - widgetFrames[countDigitFrame][heightIndex]) / 2, 0, 8);
            } else {
                drawTextLine(((int[]) items.elementAt(i2))[1], graphics, x + w - 16 - 2, listY + 8 + (i2 - this.scrollOffset2) * (boxHeight + 1) + (boxHeight - widgetFrames[countDigitFrame][heightIndex]) / 2, 0, 8);
            }
        }
        // The scroll bar's last row is clamped to size - 1. An empty list therefore passes -1.
        int lastRow = this.scrollOffset2 + visibleRows - 1;
        int lastVisibleRow = lastRow >= items.size() ? items.size() - 1 : lastRow;
        drawScrollBar(items, graphics, x + w - 8 - 7, listY + 8, 8, (boxHeight + 1) * visibleRows - 1, this.scrollOffset2, lastVisibleRow, visibleRows, 11224357, 16762219);
        Gfx.drawSpriteRect(graphics, uiImage, x + 0 + 8, listY + listHeight + 5, uiFrames[moneyIconFrame]);
        // The money box is seven digit widths wide.
        drawFrame(x + 8 + uiFrames[moneyIconFrame][widthIndex] + 5, listY + listHeight + 5, widgetFrames[digitFrame][widthIndex] * 7, uiFrames[moneyIconFrame][heightIndex], 11224357);
        drawTextLine(getMoney(), graphics, uiFrames[moneyIconFrame][widthIndex] + 48 + 5 + widgetFrames[digitFrame][widthIndex] * 7 - 3, listY + listHeight + 5 + 1, 1, 8);
        drawCell(graphics, x + w - 8 - uiFrames[backButtonFrame][widthIndex], listY + listHeight + 5, GameConstants.backButton, buttonStates[0]);

        // The tooltip is shown only when no overlay is open and the list has entries. Tab 0 passes
        // false to drawEquipSlot and the other tabs pass true.
        if (shouldShowTooltip() && this.dialogResult == 0 && items != null && items.size() != 0) {
            if (this.selectedTab == 0) {
                // The y position uses selectedRow, so it must hold the on-screen row rather than
                // the list index.
                drawEquipSlot(((int[]) items.elementAt(items.selectedIndex))[0], x + 8 + 10, listY + 8 + this.selectedRow * (boxHeight + 1) + 15, false);
            } else {
                drawEquipSlot(((int[]) items.elementAt(items.selectedIndex))[0], x + 8 + 10, listY + 8 + this.selectedRow * (boxHeight + 1) + 15, true);
            }
        }

        // action menu for the selected entry
        if (this.dialogResult == 1) {
            if (this.phaseActive) {
                // The overlay size is built from two widget borders, two dialog icons plus 5 px,
                // and four font lines plus 10 px. It is centred on a 240x320 area: a 100 px width
                // gives x = 70.
                int dialogW = (widgetFrames[0][widthIndex] << 1) + (uiFrames[dialogIconFrame][widthIndex] << 1) + 5;
                int dialogH = (widgetFrames[0][heightIndex] << 1) + (font.getHeight() << 2) + 10;
                drawItemSlot((240 - dialogW) / 2, (320 - dialogH) / 2, dialogW, dialogH, ((int[]) items.elementAt(items.selectedIndex))[0], false);
            } else {
                // Otherwise a two-line menu opens 10 px below the top of the selected row.
                int iconYPos = listY + 8 + this.selectedRow * (boxHeight + 1) + 10;

                String dialogText;
                if (this.selectedTab == 0) {
                    dialogText = "\u4f7f\u7528";
                } else {
                    dialogText = "\u88c5\u5907";
                }
                drawOutline(x + 8 + 20, iconYPos, font.stringWidth(dialogText) << 1, (font.getHeight() << 1) + 8);
                // The highlight bar moves down one line, font height + 2, for each dialogStep
                // value, so 0 marks the first option and 1 the second.
                drawFrame(x + 8 + 20 + 3, iconYPos + 3 + (font.getHeight() + 2) * this.dialogStep, font.stringWidth(dialogText) * 3 / 2, font.getHeight(), 16739958);

                // The option under the bar uses 16777215 and the other uses 9597530. 16711680
                // overrides the first option for tab-0 ids 16 to 25. It overrides the second
                // option when getAttr or getSlot is negative. Each lookup is guarded by a null
                // check on the selected element.
                if (this.dialogStep == 0) {
                    graphics.setColor(16777215);
                    if (this.selectedTab == 0 && this.itemList2.elementAt(this.itemList2.selectedIndex) != null && ((int[]) this.itemList2.elementAt(this.itemList2.selectedIndex))[0] >= 16 && ((int[]) this.itemList2.elementAt(this.itemList2.selectedIndex))[0] <= 25) {
                        graphics.setColor(16711680);
                    }
                    Gfx.drawStringRaw(graphics, dialogText, x + 8 + 20 + 5, iconYPos + 4);
                    graphics.setColor(9597530);
                    if (this.selectedTab == 0) {
                        if (this.itemList2.elementAt(this.itemList2.selectedIndex) != null && skillTable.getAttr(((int[]) this.itemList2.elementAt(this.itemList2.selectedIndex))[0]) < 0) {
                            graphics.setColor(16711680);
                        }
                    } else if (this.itemList2.elementAt(this.itemList2.selectedIndex) != null && itemTable.getSlot(((int[]) this.itemList2.elementAt(this.itemList2.selectedIndex))[0]) < 0) {
                        graphics.setColor(16711680);
                    }
                    // In this branch the lines are 2 px lower than in the dialogStep 1 branch.
                    Gfx.drawStringRaw(graphics, "\u5356\u51fa", x + 8 + 20 + 5, (iconYPos + 2) + (font.getHeight() + 4));
                } else {
                    graphics.setColor(9597530);
                    if (this.selectedTab == 0 && this.itemList2.elementAt(this.itemList2.selectedIndex) != null && ((int[]) this.itemList2.elementAt(this.itemList2.selectedIndex))[0] >= 16 && ((int[]) this.itemList2.elementAt(this.itemList2.selectedIndex))[0] <= 25) {
                        graphics.setColor(16711680);
                    }
                    Gfx.drawStringRaw(graphics, dialogText, x + 8 + 20 + 5, iconYPos + 2);
                    graphics.setColor(16777215);
                    if (this.selectedTab == 0) {
                        if (this.itemList2.elementAt(this.itemList2.selectedIndex) != null && skillTable.getAttr(((int[]) this.itemList2.elementAt(this.itemList2.selectedIndex))[0]) < 0) {
                            graphics.setColor(16711680);
                        }
                    } else if (this.itemList2.elementAt(this.itemList2.selectedIndex) != null && itemTable.getSlot(((int[]) this.itemList2.elementAt(this.itemList2.selectedIndex))[0]) < 0) {
                        graphics.setColor(16711680);
                    }
                    Gfx.drawStringRaw(graphics, "\u5356\u51fa", x + 8 + 20 + 5, (iconYPos + 2) + (font.getHeight() + 2));
                }
            }
        }

        // item detail, or the member list / sell confirmation
        if (this.dialogResult == 2) {
            // With dialogStep 1 and a positive getAttr (tab 0) or getSlot (other tabs), this shows
            // the item slot and sets dialogActive. Otherwise it shows the member list or the sell
            // confirmation.
            if (this.selectedTab == 0 && this.dialogStep == 1 && skillTable.getAttr(((int[]) this.itemList2.elementAt(this.itemList2.selectedIndex))[0]) > 0
                    || this.selectedTab != 0 && this.dialogStep == 1 && itemTable.getSlot(((int[]) this.itemList2.elementAt(this.itemList2.selectedIndex))[0]) > 0) {
                this.dialogActive = true;
                int dialogWidth2 = (widgetFrames[0][widthIndex] << 1) + (uiFrames[dialogIconFrame][widthIndex] << 1) + 5;
                int dialogHeight2 = (widgetFrames[0][heightIndex] << 1) + (font.getHeight() << 2) + 10;
                drawItemSlot((240 - dialogWidth2) / 2, (320 - dialogHeight2) / 2, dialogWidth2, dialogHeight2, ((int[]) this.itemList2.elementAt(this.itemList2.selectedIndex))[0], true);
            } else {
                this.dialogActive = false;
                int dialogWidth = (widgetFrames[0][widthIndex] << 1) + font.stringWidth("\u554a") * 6;
                // The height allows one line per itemList entry, 2 px per candidate, top and
                // bottom borders, the OK button and one extra line.
                int dialogHeight = (font.getHeight() + 2) * this.itemList.size() + this.candidates.size() * 2 + (widgetFrames[0][heightIndex] << 1) + widgetFrames[okButtonFrame][heightIndex] + font.getHeight() + 2;
                int dialogX = (240 - dialogWidth) / 2;
                int dialogY = (320 - dialogHeight) / 2;
                int lineSpacing = font.getHeight() + 2;
                // Steps 0 and 1 only advance, so the panel first appears on the third call. Step 3
                // closes it: it resets openStep and steps dialogResult back to 1, or to 0 when
                // returnToList is set.
                switch (this.openStep) {
                    case 0:
                        this.openStep++;
                        break;
                    case 1:
                        this.openStep++;
                        break;
                    case 2:
                        drawPanel(dialogX, dialogY, dialogWidth, dialogHeight);
                        if (this.dialogStep == 1) {
                            if (this.selectedTab != 0 && itemTable.getSlot(((int[]) this.itemList2.elementAt(this.itemList2.selectedIndex))[0]) > 0) {
                                drawColoredString(16777215, "\u786e\u5b9a\u5356\u51fa\uff1f", dialogWidth / 2 + dialogX - font.stringWidth("\u786e\u5b9a\u5356\u51fa\uff1f") / 2, widgetFrames[0][heightIndex] + dialogY);
                                // The price is getSlot / 10 using integer division, so 125 shows
                                // 12.
                                drawColoredString(16777215, "\u5356\u4ef7" + (itemTable.getSlot(((int[]) this.itemList2.elementAt(this.itemList2.selectedIndex))[0]) / 10), dialogX + dialogWidth / 2 - font.stringWidth("\u5356\u4ef7" + (itemTable.getSlot(((int[]) this.itemList2.elementAt(this.itemList2.selectedIndex))[0]) / 10)) / 2, widgetFrames[0][heightIndex] + dialogY + font.getHeight() + 1);
                            }
                        } else {
                            // One row per candidate, each lineSpacing + 1 px below the last. The
                            // row at memberCursor is highlighted.
                            for (int i3 = 0; i3 < this.candidates.size(); i3++) {
                                if (this.memberCursor == i3) {
                                    drawFrame(widgetFrames[0][widthIndex] + dialogX, widgetFrames[0][heightIndex] + dialogY + (lineSpacing + 1) * i3, dialogWidth - widgetFrames[0][widthIndex] * 2, font.getHeight() + 2, 16774566);
                                    graphics.setColor(13139535);
                                    // A member whose level is below the item's getCost is drawn in
                                    // 16711680.
                                    if (((PartyMember) this.candidates.elementAt(i3)).level < itemTable.getCost(((int[]) this.itemList2.elementAt(this.itemList2.selectedIndex))[0])) {
                                        graphics.setColor(16711680);
                                    }
                                    // For id 27, the name also turns 16711680 when every ability
                                    // has [1] >= 10 or [0] == 29, or when the member has no
                                    // abilities at all.
                                    if (((int[]) this.itemList2.elementAt(this.itemList2.selectedIndex))[0] == 27) {
                                        boolean shouldShowMoney = true;
                                        for (int j2 = 0; j2 < ((PartyMember) this.candidates.elementAt(i3)).abilities.size(); j2++) {
                                            if (((int[]) ((PartyMember) this.candidates.elementAt(i3)).abilities.elementAt(j2))[1] < 10 && ((int[]) ((PartyMember) this.candidates.elementAt(this.memberCursor)).abilities.elementAt(j2))[0] != 29) {
                                                shouldShowMoney = false;
                                            }
                                        }
                                        if (shouldShowMoney) {
                                            graphics.setColor(16711680);
                                        }
                                        if (((PartyMember) this.candidates.elementAt(i3)).abilities.size() == 0) {
                                            graphics.setColor(16711680);
                                        }
                                    }
                                    Gfx.drawStringRaw(graphics, ((PartyMember) this.candidates.elementAt(i3)).getName(), dialogX + dialogWidth / 2 - font.stringWidth(((PartyMember) this.candidates.elementAt(i3)).getName()) / 2, widgetFrames[0][heightIndex] + dialogY + (lineSpacing + 1) * i3 + 1);
                                } else {
                                    drawFrame(widgetFrames[0][widthIndex] + dialogX, widgetFrames[0][heightIndex] + dialogY + (lineSpacing + 1) * i3, dialogWidth - widgetFrames[0][widthIndex] * 2, font.getHeight() + 2, 16762219);
                                    graphics.setColor(9597530);
                                    if (((PartyMember) this.candidates.elementAt(i3)).level < itemTable.getCost(((int[]) this.itemList2.elementAt(this.itemList2.selectedIndex))[0])) {
                                        graphics.setColor(16711680);
                                    }
                                    if (((int[]) this.itemList2.elementAt(this.itemList2.selectedIndex))[0] == 27) {
                                        boolean shouldShowMoney2 = true;
                                        for (int j3 = 0; j3 < ((PartyMember) this.candidates.elementAt(i3)).abilities.size(); j3++) {
                                            if (((int[]) ((PartyMember) this.candidates.elementAt(i3)).abilities.elementAt(j3))[1] < 10 && ((int[]) ((PartyMember) this.candidates.elementAt(i3)).abilities.elementAt(j3))[0] != 29) {
                                                shouldShowMoney2 = false;
                                            }
                                        }
                                        if (shouldShowMoney2) {
                                            graphics.setColor(16711680);
                                        }
                                        if (((PartyMember) this.candidates.elementAt(i3)).abilities.size() == 0) {
                                            graphics.setColor(16711680);
                                        }
                                    }
                                    Gfx.drawStringRaw(graphics, ((PartyMember) this.candidates.elementAt(i3)).getName(), dialogX + dialogWidth / 2 - font.stringWidth(((PartyMember) this.candidates.elementAt(i3)).getName()) / 2, widgetFrames[0][heightIndex] + dialogY + (lineSpacing + 1) * i3 + 1);
                                }
                                // A member with state 2 gets a 15x15 sprite that is shown on 6 of
                                // every 12 frames. Its image is loaded only on first need and
                                // stored in the shared BattleController.backdrop.
                                if (((PartyMember) this.candidates.elementAt(i3)).state == 2) {
                                    if (BattleController.backdrop == null) {
                                        BattleController.backdrop = Gfx.loadImage("/estate.png");
                                    }
                                    if (this.frameCounter % 12 > 5) {
                                        Gfx.drawSprite(graphics, BattleController.backdrop, dialogX + 15, widgetFrames[0][heightIndex] + dialogY + (lineSpacing + 1) * i3, 0, 0, 15, 15);
                                    }
                                }
                            }
                        }
                        if (this.selectedTab == 0 && this.dialogStep == 1 && skillTable.getAttr(((int[]) this.itemList2.elementAt(this.itemList2.selectedIndex))[0]) > 0) {
                            break;
                        }
                        // The confirm button sits in the bottom-left corner inside the border and
                        // the cancel button in the bottom-right.
                        drawCell(graphics, widgetFrames[0][widthIndex] + dialogX, dialogY + dialogHeight - widgetFrames[0][heightIndex] - widgetFrames[okButtonFrame][heightIndex], GameConstants.confirmButton, keyStates[2]);
                        drawCell(graphics, dialogX + dialogWidth - widgetFrames[0][widthIndex] - widgetFrames[cancelButtonFrame][widthIndex], dialogY + dialogHeight - widgetFrames[0][heightIndex] - widgetFrames[cancelButtonFrame][heightIndex], GameConstants.cancelButton, buttonStates[2]);
                        break;
                    case 3:
                        this.openStep = 0;
                        this.dialogResult--;
                        if (this.returnToList) {
                            this.dialogResult = 0;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public final void drawMessage(int x, int y, String text, int maxWidth) {
        drawStyledText(x, y, text, maxWidth, 6890006, 16777215);
    }

    /**
     * Draws a full-width box. When speakerName is non-null it adds a gradient nameplate; null
     * gives a plain box. The border is drawn last so it stays on top.
     */
    public final void drawDialog(int y, int h, int[] bgColors, String speakerName) {
        drawLayeredBox(0, y, 240, h, bgColors);

        if (speakerName != null) {
            Gfx.drawGradientBar(graphics, 16680989, 16774543, 7, y + 6, 226, 226, font.getHeight() + 3, true);
            graphics.setColor(16777215);

            String spacedName = "";
            for (int i = 0; i < speakerName.length(); i++) {
                spacedName += speakerName.charAt(i);
            }

            // The name is drawn twice, 1 px apart, to thicken the text.
            Gfx.drawStringRaw(graphics, "[ " + spacedName + " ]", 15, y + 8);
            Gfx.drawStringRaw(graphics, "[ " + spacedName + " ]", 16, y + 8);
        }
        drawBoxBorder(0, y, 240, h);
    }

    /**
     * Both fields are written on the element found by findItemIndex(mapIndex), which must be an
     * ObjectRenderRequest.
     */
    public final void setEntryData(int mapIndex, String description, int[][][] pixels) {
        int idx = findItemIndex(mapIndex);
        ((ObjectRenderRequest) this.activeList.elementAt(idx)).description = description;
        ((ObjectRenderRequest) this.activeList.elementAt(idx)).pixels = pixels;
    }
}
