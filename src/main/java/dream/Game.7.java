package dream;
import com.game.battle.BattleController;
import com.app.gfx.Animation;
import com.app.gfx.Gfx;
import com.app.gfx.ObjectList;
import com.app.core.model.AttributeTable;
import com.app.core.model.Hero;
import com.app.core.model.Unit;
import com.app.core.ui.Font;
import com.app.core.ui.Graphics;
import com.app.core.ui.Image;
import com.app.core.ui.InputDevice;

public final class Game extends InputDevice implements Runnable {
    public static Graphics graphics;
    public static Image faceImage2;
    public static Image backLayer;
    private static Image uiImage;
    public static int dialogIndex;
    public static AttributeTable dataTable;
    public static Font font = Font.getFont(0, 0, 8);
    public static int widthColumn = 2;
    public static int heightIndex = 3;
    public static int backButtonIndex = 14;
    private static int colorA = 25;
    private static int colorB = 24;
    private static int colorD = 27;
    private static int coinIconIndex = 28;
    private static int arrowLeftIndex = 29;
    private static int arrowRightIndex = 30;
    private static int closeIndex = 31;
    public static int baseRow = 8;
    public static int barRow = 13;
    public static int priceLabelIndex = 19;
    public static int cursorRow = 41;
    public static int arrowRow = 43;
    private static boolean[] buttonEnabled = new boolean[3];
    private static int colorBlue;
    private static int colorPink;
    private static int colorRed;
    private static int colorYellow;
    private int selectedRow;
    private int choiceIndex;
    private int buttonIndex;
    public Image cursorImage;
    private Animation cardAnim;
    public ObjectList itemList;
    private int listOffset;
    public ObjectList itemList2;
    private int frameCounter;
    private int[] bonusValues;
    private int itemIndex;
    public int scrollOffset2;
    public int selectedTab;
    private short[][] iconRects;
    private int firstRow;
    private int secondRow;
    private int thirdRow;
    private int categoryIconA;
    private int categoryIconB;
    private int categoryIconC;
    private int categoryIconD;
    private int categoryIconE;
    private int categoryIconF;
    private int fullSprite;

    /**
     * Draws the unit detail panel for itemList entry index: tab strip, stats, three skill rows,
     * money, back button and, when buttonIndex > 0, the choice menu. The entry at index must be a
     * Hero. Besides drawing, it changes itemIndex, buttonIndex, choiceIndex, bonusValues and
     * itemList2.offset.
     */
    private void drawDetailPanel(int x, int y, int w, int height, int index) {
        // There are three tab slots, each one sixth of faceImage2 wide. The middle one is centred
        // on the panel and the others sit 7 px to either side. With a width of 120, x = 0 and w =
        // 200, the slots start at 63, 90 and 117.
        int[] slotX = {w / 2 + x - faceImage2.getWidth() / 12 - 7 - faceImage2.getWidth() / 6, w / 2 + x - faceImage2.getWidth() / 12, w / 2 + x + faceImage2.getWidth() / 12 + 7};
        for (int slot = 0; slot < 3; slot++) {
            if (slot == selectedTab) {
                // The selected tab gets an outer frame 2 px larger and an inner frame. Other tabs
                // get one frame inset by 1 px.
                drawFrame(slotX[slot] - 2, y + 1, faceImage2.getWidth() / 6 + 4, faceImage2.getHeight() + 4, 16774566);
                drawFrame(slotX[slot], y + 3, faceImage2.getWidth() / 6, faceImage2.getHeight() - 2, 16759416);
            } else {
                drawFrame(slotX[slot] + 1, y + 3, faceImage2.getWidth() / 6 - 2, faceImage2.getHeight() - 3, 12279846);
            }
            // The size guard compares against slot only, while the entry read is listOffset +
            // slot.
            if (itemList.size() > slot) {
                drawIcon(((Unit) itemList.get(listOffset + slot)).unitId, 2, slotX[slot], y, false);
            }
        }
        // The left arrow ends 7 px before the first slot, and the right arrow starts 7 px after
        // the last.
        int leftArrowX = slotX[0] - 7 - buttonRects[arrowLeftIndex][widthColumn];
        int rightArrowX = slotX[2] + 7 + faceImage2.getWidth() / 6;
        // With more than one entry, both arrows move 1 px outward on frames 2 and 3 of every 4.
        if (itemList.size() > 1 && frameCounter % 4 >= 2) {
            leftArrowX--;
            rightArrowX++;
        }
        Gfx.drawSpriteRect(Game.graphics, backLayer, leftArrowX, y + 5, buttonRects[arrowLeftIndex]);
        Gfx.drawSpriteRect(Game.graphics, backLayer, rightArrowX, y + 5, buttonRects[arrowRightIndex]);
        // The offset frame is drawn first so the main frame overlaps it as a shadow.
        drawFrame(x + 1, y + 23, w, height - 22, 7155780);
        drawFrame(x, y + 22, w, height - 22, 16774566);
        // Panel contents are clipped to the panel until the clip is reset to the 240x320 screen
        // further down.
        Game.graphics.setClip(x, y, w, height);
        Gfx.drawGradientBar(Game.graphics, 53226, 12058095, x + 5 + 1, y + 25 + 2, spriteRects[baseRow][widthColumn] - 3, spriteRects[baseRow][widthColumn] - 3, spriteRects[baseRow][widthColumn] - 3, false);
        // The portrait is centred in the baseRow width on the basis of a 40 px icon.
        drawIcon(((Hero) itemList.get(index)).id, 1, x + 5 + (spriteRects[baseRow][widthColumn] - 40) / 2 + 1, y + 25 + 2, false);
        drawPanel2(x + 5 - 1, y + 25 - 1, spriteRects[baseRow][widthColumn] + 2, spriteRects[baseRow][widthColumn] + 1);
        Gfx.drawSpriteRect(Game.graphics, uiImage, x + 5, spriteRects[baseRow + ((Hero) itemList.get(index)).getSpriteRow()][widthColumn] + (y + 25) + 4 - 1, spriteRects[baseRow + ((Hero) itemList.get(index)).getSpriteRow()]);
        Game.graphics.setColor(13927538);
        int speed = ((Hero) itemList.get(index)).getSpeed();
        int statX = x + w - 5;
        int statY = y + 25;
        // speed marker in the top right corner of the panel
        Game.graphics.setClip(statX - spriteRects[arrowRow][widthColumn], statY, spriteRects[arrowRow][widthColumn], spriteRects[arrowRow][heightIndex]);
        Gfx.drawSpriteRect(Game.graphics, uiImage, statX - spriteRects[arrowRow][widthColumn], statY, spriteRects[speed + arrowRow - 1]);
        Gfx.drawSpriteRect(Game.graphics, uiImage, x + 5 + spriteRects[baseRow][widthColumn] + 3, y + 25, spriteRects[cursorRow]);
        drawFrame(x + 5 + spriteRects[baseRow][widthColumn] + spriteRects[cursorRow][widthColumn] + 6, y + 25, spriteRects[cursorRow][widthColumn], spriteRects[cursorRow][heightIndex], 16762219);
        drawTextLine(((Hero) itemList.get(index)).skillPoints, Game.graphics, x + w - 35, y + 25 + 2, 1, 8);
        Gfx.drawSpriteRect(Game.graphics, backLayer, x + 5 + spriteRects[baseRow][widthColumn] + 3, y + 25 + buttonRects[closeIndex][heightIndex] + 4, buttonRects[closeIndex]);
        drawFrame(x + 5 + spriteRects[baseRow][widthColumn] + buttonRects[closeIndex][widthColumn] + 6, y + 25 + spriteRects[cursorRow][heightIndex] + 4, w - (spriteRects[baseRow][widthColumn] + 5 + buttonRects[closeIndex][widthColumn] + 6) - 5, buttonRects[closeIndex][heightIndex], 16762219);
        // The shown value is level minus levelCap.
        drawTextLine(((Hero) itemList.get(index)).getLevel() - ((Hero) itemList.get(index)).levelCap, Game.graphics, x + w - 10, y + 25 + spriteRects[cursorRow][heightIndex] + 4 + 2, 1, 8);
        // The shift binds after the addition, so this is (h + 4) * 2. Stat rows sit at y + 25 + k
        // * (h + 4), where h is the cursorRow height. With h = 12, rows 2, 3 and 4 start at +32,
        // +48 and +64.
        Gfx.drawSpriteRect(Game.graphics, uiImage, x + 5 + spriteRects[baseRow][widthColumn] + 3, y + 25 + (spriteRects[cursorRow][heightIndex] + 4 << 1), spriteRects[barRow]);
        drawFrame(x + 5 + spriteRects[baseRow][widthColumn] + spriteRects[barRow][widthColumn] + 6, y + 25 + (spriteRects[cursorRow][heightIndex] + 4 << 1), w - (spriteRects[baseRow][widthColumn] + 5 + spriteRects[barRow][widthColumn] + 6) - 5, spriteRects[barRow][heightIndex], 16762219);
        fillRect(x + w - 70, y + 25 + (spriteRects[cursorRow][heightIndex] + 4 << 1) + (spriteRects[barRow][heightIndex] - spriteRects[priceLabelIndex][heightIndex]), 60, spriteRects[priceLabelIndex][heightIndex], 9783631);
        // The filled width is initialHp scaled to 60 px with integer division, so maxHp must be
        // nonzero. For example, 30 of 120 gives 15 px.
        Gfx.drawGradientBar(Game.graphics, colorBlue, colorPink, x + w - 70 - 2, y + 25 + (spriteRects[cursorRow][heightIndex] + 4 << 1) + (spriteRects[barRow][heightIndex] - spriteRects[priceLabelIndex][heightIndex]) - 3, 60, ((Hero) itemList.get(index)).initialHp * 60 / ((Hero) itemList.get(index)).maxHp, spriteRects[priceLabelIndex][heightIndex], true);
        int hpEnd = drawRatio(((Hero) itemList.get(index)).initialHp, ((Hero) itemList.get(index)).maxHp, Game.graphics, x + w - 75, y + 25 + (spriteRects[cursorRow][heightIndex] + 4 << 1), 4);
        // Bonus overlays show only while a choice menu is open and bonusValues has been computed.
        // That happens further down, so these numbers come from the previous frame's highlighted
        // choice. Index use: 0 is the HP row, 1 the second bar, 2 attackPower, 4 duration, 3
        // defense.
        if (buttonIndex > 0 && bonusValues != null) drawBonus(bonusValues[0], hpEnd, y + 25 + (spriteRects[cursorRow][heightIndex] + 4 << 1), 4);
        Gfx.drawSpriteRect(Game.graphics, uiImage, x + 5 + spriteRects[baseRow][widthColumn] + 3, y + 25 + (spriteRects[cursorRow][heightIndex] + 4) * 3, spriteRects[barRow + 1]);
        drawFrame(x + 5 + spriteRects[baseRow][widthColumn] + spriteRects[barRow + 1][widthColumn] + 6, y + 25 + (spriteRects[cursorRow][heightIndex] + 4) * 3, w - (spriteRects[baseRow][widthColumn] + 5 + spriteRects[barRow + 1][widthColumn] + 6) - 5, spriteRects[barRow + 1][heightIndex], 16762219);
        fillRect(x + w - 70, y + 25 + (spriteRects[cursorRow][heightIndex] + 4) * 3 + (spriteRects[barRow][heightIndex] - spriteRects[priceLabelIndex][heightIndex]), 60, spriteRects[priceLabelIndex][heightIndex], 9783631);
        // This uses the same 60 px scaling, so expBonus must be nonzero.
        Gfx.drawGradientBar(Game.graphics, colorRed, colorYellow, x + w - 70 - 2, y + 25 + (spriteRects[cursorRow][heightIndex] + 4) * 3 + (spriteRects[barRow][heightIndex] - spriteRects[priceLabelIndex][heightIndex]) - 3, 60, ((Hero) itemList.get(index)).goldBonus * 60 / ((Hero) itemList.get(index)).expBonus, spriteRects[priceLabelIndex][heightIndex], true);
        int bonusEnd = drawRatio(((Hero) itemList.get(index)).goldBonus, ((Hero) itemList.get(index)).expBonus, Game.graphics, x + w - 75, y + 25 + (spriteRects[cursorRow][heightIndex] + 4) * 3, 4);
        if (buttonIndex > 0 && bonusValues != null) drawBonus(bonusValues[1], bonusEnd, y + 25 + (spriteRects[cursorRow][heightIndex] + 4) * 3, 4);
        Gfx.drawSpriteRect(Game.graphics, backLayer, x + 5 - 1, y + 25 + (spriteRects[cursorRow][heightIndex] + 4 << 2), buttonRects[colorA]);
        // Each of the two stat cells gets half of the width left after margins, two icons and the
        // portrait.
        drawFrame(x + 5 + buttonRects[colorA][widthColumn] + 3 - 1, y + 25 + (spriteRects[cursorRow][heightIndex] + 4 << 2), (w - 10 - 12 - buttonRects[colorA][widthColumn] * 2 - spriteRects[baseRow][widthColumn]) / 2, buttonRects[colorA][heightIndex], 16762219);
        drawTextLine(((Hero) itemList.get(index)).attackPower, Game.graphics, x + 5 + buttonRects[colorA][widthColumn] + 3 + (w - 10 - 12 - buttonRects[colorA][widthColumn] * 2 - spriteRects[baseRow][widthColumn]) / 2 - 3 - 1, y + 25 + (spriteRects[cursorRow][heightIndex] + 4 << 2) + 2, 1, 8);
        if (buttonIndex > 0 && bonusValues != null) drawBonus(bonusValues[2], x + 5 + buttonRects[colorA][widthColumn] + 3 + (w - 10 - 12 - buttonRects[colorA][widthColumn] * 2 - spriteRects[baseRow][widthColumn]) / 2 - 3 - 1 + 1, y + 25 + (spriteRects[cursorRow][heightIndex] + 4 << 2) + 2 - 7, 8);
        Gfx.drawSpriteRect(Game.graphics, backLayer, x + 5 + spriteRects[baseRow][widthColumn] + 3, y + 25 + (spriteRects[cursorRow][heightIndex] + 4 << 2), buttonRects[colorB]);
        drawFrame(x + 5 + spriteRects[baseRow][widthColumn] + buttonRects[colorA][widthColumn] + 6, y + 25 + (spriteRects[cursorRow][heightIndex] + 4 << 2), (w - 10 - 12 - buttonRects[colorA][widthColumn] * 2 - spriteRects[baseRow][widthColumn]) / 2, buttonRects[colorA][heightIndex], 16762219);
        drawTextLine(((Hero) itemList.get(index)).duration, Game.graphics, statX - 6 - buttonRects[colorA][widthColumn] - (w - 10 - 12 - buttonRects[colorA][widthColumn] * 2 - spriteRects[baseRow][widthColumn]) / 2 - 3, y + 25 + (spriteRects[cursorRow][heightIndex] + 4 << 2) + 2, 1, 8);
        if (buttonIndex > 0 && bonusValues != null) drawBonus(bonusValues[4], statX - 6 - buttonRects[colorA][widthColumn] - (w - 10 - 12 - buttonRects[colorA][widthColumn] * 2 - spriteRects[baseRow][widthColumn]) / 2 - 3 + 1, y + 25 + (spriteRects[cursorRow][heightIndex] + 4 << 2) + 2 - 7, 8);
        Gfx.drawSpriteRect(Game.graphics, backLayer, statX - 3 - (w - 10 - 12 - spriteRects[baseRow][widthColumn]) / 2, y + 25 + (spriteRects[cursorRow][heightIndex] + 4 << 2), buttonRects[colorD]);
        drawFrame(statX - (w - 10 - 12 - buttonRects[colorA][widthColumn] * 2 - spriteRects[baseRow][widthColumn]) / 2, y + 25 + (spriteRects[cursorRow][heightIndex] + 4 << 2), (w - 10 - 12 - buttonRects[colorA][widthColumn] * 2 - spriteRects[baseRow][widthColumn]) / 2, buttonRects[colorB][heightIndex], 16762219);
        drawTextLine(((Hero) itemList.get(index)).defense, Game.graphics, statX - 2, y + 25 + (spriteRects[cursorRow][heightIndex] + 4 << 2) + 2, 1, 8);
        if (buttonIndex > 0 && bonusValues != null) drawBonus(bonusValues[3], statX - 2 + 1, y + 25 + (spriteRects[cursorRow][heightIndex] + 4 << 2) + 2 - 7, 8);
        int listY = statY + 20 + spriteRects[cursorRow][heightIndex] * 5;
        int itemH = iconRects[firstRow][widthColumn] + 4;
        for (int row = 0; row < 3; row++) {
            drawFrame(x + 5, listY + (itemH + 1) * row, itemH, itemH, 16762219);
            if (row == selectedRow) drawFrame(x + 5, listY + (itemH + 1) * row, 110, itemH, 16739958);
        }
        int firstId = ((Hero) itemList.get(index)).getSkillId(0);
        // category icon of the unit type
        switch (((Hero) itemList.get(index)).id) {
            // Unit 1001 uses icon B when its first skill is 105, 111 or 112, and icon A otherwise.
            case 1001: { if (firstId != 105 && firstId != 111 && firstId != 112) { Gfx.drawSpriteRect(Game.graphics, cursorImage, x + 5 + 2, listY + 2, iconRects[categoryIconA]); break; } Gfx.drawSpriteRect(Game.graphics, cursorImage, x + 5 + 2, listY + 2, iconRects[categoryIconB]); break; }
            case 1002: { Gfx.drawSpriteRect(Game.graphics, cursorImage, x + 5 + 2, listY + 2, iconRects[categoryIconC]); break; }
            case 1003: case 1006: { Gfx.drawSpriteRect(Game.graphics, cursorImage, x + 5 + 2, listY + 2, iconRects[categoryIconD]); break; }
            case 1004: { Gfx.drawSpriteRect(Game.graphics, cursorImage, x + 5 + 2, listY + 2, iconRects[categoryIconE]); break; }
            case 1005: case 1007: { Gfx.drawSpriteRect(Game.graphics, cursorImage, x + 5 + 2, listY + 2, iconRects[categoryIconF]); break; }
            default: break;
        }
        // The row colour set here is used only by the default text branch. Values 1 and 2 pass
        // their own colour and sit 2 px lower.
        Game.graphics.setColor(9597530);
        if (selectedRow == 0) Game.graphics.setColor(16777215);
        switch (dataTable.getValueOf(firstId)) { case 1: drawTextAt(2536048, dataTable.getName(firstId), x + 5 + 25, listY + 4 + (iconRects[firstRow][heightIndex] - font.getHeight()) / 2); break; case 2: drawTextAt(10289325, dataTable.getName(firstId), x + 5 + 25, listY + 4 + (iconRects[firstRow][heightIndex] - font.getHeight()) / 2); break; default: Gfx.drawTextScreen(Game.graphics, dataTable.getName(firstId), x + 5 + 25, listY + 2 + (iconRects[firstRow][heightIndex] - font.getHeight()) / 2); break; }
        Gfx.drawSpriteRect(Game.graphics, cursorImage, x + 5 + 2, listY + 2 + itemH + 1, iconRects[secondRow]);
        int secondId = ((Hero) itemList.get(index)).getSkillId(1);
        Game.graphics.setColor(9597530);
        if (selectedRow == 1) Game.graphics.setColor(16777215);
        switch (dataTable.getValueOf(secondId)) { case 1: drawTextAt(2536048, dataTable.getName(secondId), x + 5 + 25, listY + itemH + 4 + 1 + (iconRects[secondRow][heightIndex] - font.getHeight()) / 2); break; case 2: drawTextAt(10289325, dataTable.getName(secondId), x + 5 + 25, listY + itemH + 4 + 1 + (iconRects[secondRow][heightIndex] - font.getHeight()) / 2); break; default: Gfx.drawTextScreen(Game.graphics, dataTable.getName(secondId), x + 5 + 25, listY + itemH + 2 + 1 + (iconRects[secondRow][heightIndex] - font.getHeight()) / 2); break; }
        Gfx.drawSpriteRect(Game.graphics, cursorImage, x + 5 + 2, listY + 2 + (itemH + 1 << 1), iconRects[thirdRow]);
        int thirdId = ((Hero) itemList.get(index)).getSkillId(2);
        Game.graphics.setColor(9597530);
        if (selectedRow == 2) Game.graphics.setColor(16777215);
        switch (dataTable.getValueOf(thirdId)) { case 1: drawTextAt(2536048, dataTable.getName(thirdId), x + 5 + 25, listY + 4 + (itemH + 1 << 1) + (iconRects[0][heightIndex] - font.getHeight()) / 2); break; case 2: drawTextAt(10289325, dataTable.getName(thirdId), x + 5 + 25, listY + 4 + (itemH + 1 << 1) + (iconRects[0][heightIndex] - font.getHeight()) / 2); break; default: Gfx.drawTextScreen(Game.graphics, dataTable.getName(thirdId), x + 5 + 25, listY + 4 + (itemH + 1 << 1) + (iconRects[0][heightIndex] - font.getHeight()) / 2); break; }
        if (((Hero) itemList.get(index)).skillFlag == 2) {
            // The image is loaded once into the shared BattleController field and reused on later
            // frames.
            if (BattleController.backdrop == null) BattleController.backdrop = Gfx.loadImage("/estate.png");
            // The marker is visible on 6 of every 12 frames.
            if (frameCounter % 12 > 5) Gfx.drawSprite(Game.graphics, BattleController.backdrop, x + w - 25, y + height - 65, 0, 0, 15, 15);
        }
        // The clip must be reset here because the money row and back button lie below the panel's
        // clip rectangle.
        Game.graphics.setClip(0, 0, 240, 320);
        Game.graphics.setColor(16756336);
        Game.graphics.fillArc(x + w - 30, y + height - 20 + 2, 22, 10, 0, 360);
        // The animation cycles every frame of sequence 4, from 0 to lastFrameIndex.
        cardAnim.draw(Game.graphics, x + w - 18, y + height - 15, 4, frameCounter % (cardAnim.lastFrameIndex(4) + 1));
        Gfx.drawSpriteRect(Game.graphics, backLayer, x + 5, y + height + 4, buttonRects[coinIconIndex]);
        drawFrame(x + 5 + buttonRects[coinIconIndex][widthColumn] + 3, y + height + 4, spriteRects[priceLabelIndex][widthColumn] * 7, buttonRects[coinIconIndex][heightIndex], 11224357);
        drawTextLine(getMoney(), Game.graphics, x + 5 + buttonRects[coinIconIndex][widthColumn] + 3 + spriteRects[priceLabelIndex][widthColumn] * 7 - 3, y + height + 4 + 1, 1, 8);
        drawButton(Game.graphics, x + w - 5 - buttonRects[backButtonIndex][widthColumn], y + height + 4, GameConstants.backButton, buttonEnabled[0]);
        // The skill-row tooltip shows only while no choice menu is open.
        if (buttonIndex == 0 && isTimeoutElapsed()) drawEquipSlot(((Hero) itemList.get(index)).getSkillId(selectedRow), x + 5 + 2 + iconRects[0][widthColumn] / 2, listY + (itemH + 1) * selectedRow + iconRects[0][heightIndex], true);
        if (buttonIndex > 0) {
            // The menu is split into fifths of barH, and choices use fifths 1 to 3. With barH =
            // 50, choices start at listY + 10, 20 and 30, each 10 px tall.
            int barH = font.getHeight() * 3 + (spriteRects[0][heightIndex] << 1) + 2;
            // This draw call also drives the submenu state. States 0 and 1 only advance one step
            // per frame, so the choice list first shows on the third frame. State 3 closes it and
            // resets buttonIndex and choiceIndex to 0.
            switch (itemIndex) {
                case 0: itemIndex++; break;
                case 1: itemIndex++; break;
                case 2: {
                    drawPanel(65, listY, 115, barH);
                    for (int choice = 0; choice < 3; choice++) {
                        int color;
                        if (choice == choiceIndex) {
                            drawFrame(80, listY + (choice + 1) * barH / 5, 80, barH / 5, 16774566);
                            color = 13139535;
                            if (itemList2.size() > 0 && choice < itemList2.size()) {
                                // Only the highlighted entry that exists recomputes bonusValues. A
                                // skill level of 0 for the selected row is passed as -1.
                                if (((Hero) itemList.get(index)).skillLevels[selectedRow] == 0) bonusValues = dataTable.diffAttributes(((int[]) itemList2.get(scrollOffset2 + choice))[0], -1);
                                else bonusValues = dataTable.diffAttributes(((int[]) itemList2.get(scrollOffset2 + choice))[0], ((Hero) itemList.get(index)).skillLevels[selectedRow]);
                            }
                        } else {
                            drawFrame(80, listY + (choice + 1) * barH / 5, 80, barH / 5, 16762219);
                            color = 9597530;
                        }
                        if (choice < itemList2.size()) {
                            String label = dataTable.getName(((int[]) itemList2.get(scrollOffset2 + choice))[0]);
                            switch (dataTable.getValueOf(((int[]) itemList2.get(scrollOffset2 + choice))[0])) { case 1: color = 2536048; break; case 2: color = 10289325; break; default: break; }
                            // The text is centred in a 60 px field, then nudged by label length:
                            // +91 for 2 characters, +92 for 1 or 3, +95 otherwise.
                            if (label.length() == 2) drawTextAt(color, label, (60 - font.stringWidth(label)) / 2 + 91, listY + 1 + (choice + 1) * barH / 5 + (barH / 5 - font.getHeight()) / 2);
                            else if (label.length() == 3 || label.length() == 1) drawTextAt(color, label, (60 - font.stringWidth(label)) / 2 + 92, listY + 1 + (choice + 1) * barH / 5 + (barH / 5 - font.getHeight()) / 2);
                            else drawTextAt(color, label, (60 - font.stringWidth(label)) / 2 + 95, listY + 1 + (choice + 1) * barH / 5 + (barH / 5 - font.getHeight()) / 2);
                            Game.graphics.setClip(0, 0, 240, 320);
                            // mark entries that cost more than the selected unit has
                            if (dataTable.getCost(((int[]) itemList2.get(scrollOffset2 + choice))[0]) > ((Hero) itemList.get(selectedTab + listOffset)).skillPoints) Gfx.drawSpriteRect(Game.graphics, cursorImage, 80, listY + 3 + (choice + 1) * barH / 5, iconRects[fullSprite]);
                        } else {
                            // Choices past the end of itemList2 show a placeholder label in the
                            // current colour.
                            drawTextAt(color, "无", (60 - font.stringWidth("无")) / 2 + 80, (choice + 1) * barH / 5 + listY + (barH / 5 - font.getHeight()) / 2);
                        }
                    }
                    // Three rows are visible. With scrollOffset2 = 4, rows 4 to 6 are listed.
                    int last = scrollOffset2 + 3 - 1;
                    // offset must hold the absolute index of the highlighted entry before
                    // drawListBox and the tooltip below read it.
                    itemList2.offset = scrollOffset2 + choiceIndex;
                    drawListBox(itemList2, Game.graphics, 165, barH / 5 + listY, 6, barH * 3 / 5, scrollOffset2, last, 3, 11224357, 16774566);
                    // The tooltip for the highlighted choice appears only in the first menu level
                    // (buttonIndex == 1), after the timeout, and only when the list is non-empty.
                    if (buttonIndex == 1 && isTimeoutElapsed() && itemList2.size() > 0) drawEquipSlot(((int[]) itemList2.get(itemList2.offset))[0], 90, listY + (choiceIndex + 1) * barH / 5 + 15, true);
                    break;
                }
                case 3: itemIndex = 0; buttonIndex = 0; choiceIndex = 0; break;
                default: break;
            }
        }
    }
}
