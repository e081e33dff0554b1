package dream;

import com.app.engine.battle.Scene;
import com.app.gfx.Animation;
import com.app.gfx.Gfx;
import com.app.engine.core.Input;
import com.app.gfx.ObjectList;
import com.app.engine.core.ResourceStream;
import com.app.engine.core.TextBox;
import com.app.engine.model.Hero;
import com.app.engine.model.ItemTable;
import com.app.engine.model.TextTable;
import com.app.core.model.Unit;
import com.app.engine.render.Renderer;
import com.app.engine.ui.Font;
import com.app.engine.ui.Graphics;
import com.app.engine.ui.Image;
import com.app.engine.ui.InputDevice;

public final class Game extends InputDevice implements Runnable {
    public static Graphics graphics;
    private static Image faceLarge;
    public static Image faceMini;
    private static int transitionStep;
    public static boolean menuVisible;
    public static Image menuBackground;
    private static Image digitSheet;
    public static Renderer renderer;
    public static Input input;
    public static ItemTable items;
    public static TextTable texts;
    public static ObjectList itemList;
    public static ObjectList ownedEquipment;
    public static TextBox messageBox;
    public static Font font = Font.create(0, 0, 8);
    public static int widthIndex = 2;
    public static int heightIndex = 3;
    public static int smallDigitBase = 19;
    private static int largeDigitBase = 30;
    public static int messageY = 176;
    private static int[] menuItems = {0, 1, 2, 3};
    public static int state;
    private int equipSlot;
    private int listCursor;
    private int subMode;
    private boolean opening;
    private int menuX;
    public boolean dirty;
    public Image panelImage;
    private Image listFrame;
    public Hero hero;
    private Animation heroAnimation;
    public ObjectList party;
    private int partyScroll;
    public ObjectList currentList;
    private int frameCounter;
    private int slideStep;
    private boolean transitioning;
    private int[] highlights;
    private int pendingAction;
    public int listScroll;
    private int detailScroll;
    public int menuIndex;
    public int partyCursor;
    public int page;
    private int slideSteps = 3;
    private int menuItemWidth = Game.spriteRects[Game.menuSpriteIndex][Game.heightIndex];
    private int menuItemGap = 1;
    /**
     * The single item is centred on a 320-wide screen, where the slide starts.
     */
    private int menuStartX = (320 - menuItemWidth) / 2;
    /**
     * The whole row of items and the gaps between them are centred on the 320-wide screen.
     */
    private int menuTargetX = (320 - Game.menuItems.length * menuItemWidth - (Game.menuItems.length - 1) * menuItemGap) / 2;
    private int menuY = (240 - menuItemHeight) / 2;
    private int detailIndex = 0;
    /**
     * This is indexed by face index (faceId - 1001), as used in drawFace.
     */
    public boolean[] unlocked = new boolean[faceCount];
    private int visibleRows;
    public int pageRows;

    private void drawMainMenu() {
        renderer.render(graphics);
        if (transitioning) {
            if (opening) {
                switch (transitionStep) {
                    case 0:
                        menuX = menuStartX;
                        slideStep = 0;
                        transitionStep++;
                        break;
                    case 1:
                        // The stacked items slide 16 pixels per frame to the row position. For
                        // example with 40-wide items and a gap of 1, start 140 and target 78 take
                        // 4 frames.
                        menuX -= 16;
                        if (menuX <= this.menuTargetX) {
                            menuX = this.menuTargetX;
                            transitionStep++;
                        }
                        break;
                    case 2:
                        slideStep++;
                        if (slideStep >= slideSteps) {
                            transitioning = false;
                            // transitionStep is static and shared, so it must be back at 0 before
                            // the next opening or closing starts.
                            transitionStep = 0;
                        }
                        break;
                    default:
                        break;
                }
            } else {
                switch (transitionStep) {
                    case 0:
                        menuX = this.menuTargetX;
                        slideStep = slideSteps;
                        transitionStep++;
                        break;
                    case 1:
                        slideStep--;
                        if (slideStep <= 0) {
                            transitionStep++;
                            slideStep = 0;
                        }
                        break;
                    case 2:
                        // The closing slide ends here. The menu is hidden and the state changes,
                        // and the method returns before any item is drawn this frame.
                        menuX = menuStartX;
                        transitioning = false;
                        menuVisible = false;
                        state = 10;
                        menuBackground = null;
                        transitionStep = 0;
                        return;
                    default:
                        break;
                }
            }
            for (int i = menuItems.length - 1; i >= 0; i--) {
                // slideStep runs from 0 to slideSteps. At 0 every item sits at menuX, and at
                // slideSteps they are at full spacing, so items fan out from one stack. Items are
                // drawn from last to first so item 0 stays on top while they overlap.
                drawMenuItem(i, this.menuY, menuX + (menuItemWidth * i + (i - 1) * menuItemGap) * slideStep / slideSteps, false);
            }
        } else {
            for (int i = menuItems.length - 1; i >= 0; i--) {
                int y = this.menuY;
                int x = this.menuTargetX;
                drawMenuItem(i, y, menuItemWidth * i + (i - 1) * menuItemGap + x, menuIndex == i);
            }
        }
    }

    private void handleMainMenuInput() {
        if (!transitioning) {
            if (input.isPressed(16388)) {
                menuIndex--;
                if (menuIndex < 0) {
                    // The wrap limit 3 matches the four entries in menuItems.
                    menuIndex = 3;
                }
            } else if (input.isPressed(131328)) {
                menuIndex++;
                if (menuIndex > 3) {
                    menuIndex = 0;
                }
            } else if (input.isPressed(266272)) {
                switch (menuIndex) {
                    case 0:
                        equipSlot = 0;
                        state = 17;
                        heroAnimation = hero.animation;
                        break;
                    case 1:
                        state = 18;
                        partyScroll = 0;
                        detailIndex = 0;
                        partyCursor = 0;
                        equipSlot = 0;
                        party.selected = 0;
                        detailScroll = 0;
                        detailIndex = 0;
                        // The first entry of the first party member holds a text id. It is shown
                        // only when the member has at least one entry.
                        if (((Hero) party.get(0)).entries != null && ((Hero) party.get(0)).entries.size() != 0) {
                            messageBox.setText(texts.getText(((int[]) ((Hero) party.get(0)).entries.get(0))[0]));
                            messageBox.layout(font, 1, messageY - 10, 50);
                        }
                        break;
                    case 2:
                        onKey();
                        state = 19;
                        currentList = itemList;
                        faceMini = Gfx.loadImage("/face/face_mini.png");
                        listFrame = Gfx.loadImage("/UI/ui_4.png");
                        listScroll = 0;
                        equipSlot = 0;
                        currentList.selected = 0;
                        break;
                    case 3:
                        state = 20;
                        break;
                    default:
                        break;
                }
                onKey();
            } else if (input.isPressed(8192)) {
                // Cancel only starts the closing slide. The state change happens in drawMainMenu
                // once the items have collapsed. The images are dropped here so they are loaded
                // again on the next visit.
                opening = false;
                transitioning = true;
                menuIndex = 0;
                panelImage = null;
                faceLarge = null;
                faceMini = null;
                Scene.cachedImage = null;
            }
        }
    }

    private void handleEquipInput() {
        if (subMode == 0) {
            if (input.isPressed(16388)) {
                onKey();
                dirty = true;
                equipSlot--;
                if (equipSlot < 0) {
                    // There are three equipment slots, 0 to 2, and moving past either end wraps
                    // around.
                    equipSlot = 2;
                }
            } else if (input.isPressed(131328)) {
                onKey();
                dirty = true;
                equipSlot++;
                if (equipSlot > 2) {
                    equipSlot = 0;
                }
            } else if (input.isPressed(32784)) {
                onKey();
                dirty = true;
                partyCursor--;
                if (partyCursor < 0) {
                    partyCursor = 0;
                    partyScroll--;
                    if (partyScroll < 0) {
                        partyCursor = 2 < party.size() - 1 ? 2 : party.size() - 1;
                        partyScroll = party.size() - 3 >= 0 ? party.size() - 3 : 0;
                    }
                }
                // Party members show three at a time; the member is party[partyScroll +
                // partyCursor]. Going up past the top wraps to the last member, e.g. with 5
                // members cursor becomes 2 and scroll 2, index 4.
                heroAnimation = new Animation(new ResourceStream(new StringBuffer("/hero/").append(padNumber(((Unit) party.get(partyScroll + partyCursor)).imageId, 2)).append(".j10")
                        .toString()));
                // A different member always starts back on slot 0.
                equipSlot = 0;
            } else if (input.isPressed(65600)) {
                onKey();
                dirty = true;
                partyCursor++;
                // Going down past the window scrolls by one, and past the end wraps to member 0.
                // With 5 members, scroll 2 cursor 2 moves to scroll 3, which is over size - 3 = 2,
                // so both reset to 0.
                if (partyCursor > 2 || partyCursor > party.size() - 1) {
                    partyCursor = 2 < party.size() - 1 ? 2 : party.size() - 1;
                    partyScroll++;
                    if (partyScroll > party.size() - 3) {
                        partyCursor = 0;
                        partyScroll = 0;
                    }
                }
                heroAnimation = new Animation(new ResourceStream(new StringBuffer("/hero/").append(padNumber(((Unit) party.get(partyScroll + partyCursor)).imageId, 2)).append(".j10")
                        .toString()));
                equipSlot = 0;
            } else if (input.isPressed(266272)) {
                onKey();
                dirty = true;
                subMode++;
                currentList = equipmentFor(equipSlot, (Hero) party.get(partyCursor + partyScroll));
                currentList.selected = 0;
                listCursor = 0;
                // An item id above 0 means the slot is in use, so a remove entry is offered first.
                // The cursor then starts on the first real item if there is one.
                if (((Hero) party.get(partyCursor + partyScroll)).equipment[equipSlot] > 0) {
                    // A negative id marks the "remove equipment" entry
                    currentList.insert(0, new int[]{-100, 1});
                    if (currentList.size() > 1) {
                        currentList.selected = 1;
                        listCursor = 1;
                    }
                }
                listScroll = 0;
                if (listFrame == null) {
                    listFrame = Gfx.loadImage("/UI/ui_4.png");
                }
                frameCounter = 0;
            } else if (input.isPressed(8192)) {
                onKey();
                onCancel(subMode);
                menuIndex = 0;
                state = 15;
                equipSlot = 0;
                detailIndex = 0;
                partyScroll = 0;
                partyCursor = 0;
                heroAnimation = null;
                listFrame = null;
            }
        } else if (subMode == 1) {
            if (input.isPressed(16388)) {
                onKey();
                dirty = true;
                listCursor--;
                if (listCursor < 0) {
                    listScroll--;
                    listCursor = 0;
                    if (listScroll < 0) {
                        // Wrapping up from the top lands on the last entry. With 10 entries and 4
                        // visible rows that is scroll 6, cursor 3, index 9. Both are clamped for
                        // lists shorter than the window.
                        listScroll = currentList.size() - visibleRows;
                        if (listScroll < 0) {
                            listScroll = 0;
                        }
                        listCursor = visibleRows - 1;
                        if (listCursor >= currentList.size()) {
                            listCursor = currentList.size() - 1;
                            if (listCursor < 0) {
                                listCursor = 0;
                            }
                        }
                    }
                }
            } else if (input.isPressed(131328)) {
                onKey();
                dirty = true;
                listCursor++;
                if (listCursor >= currentList.size()) {
                    listCursor = 0;
                } else if (listCursor >= visibleRows) {
                    listScroll++;
                    listCursor = visibleRows - 1;
                    if (listCursor >= currentList.size()) {
                        listCursor = currentList.size() - 1;
                    }
                    // Scrolling past the last full window wraps to the top. With 10 entries and 4
                    // rows, scroll 6 cursor 3 moves to scroll 7, and 7 + 4 > 10 resets to 0.
                    if (listScroll + visibleRows > currentList.size()) {
                        listScroll = 0;
                        listCursor = 0;
                    }
                }
            } else if (input.isPressed(266272)) {
                onKey();
                dirty = true;
                if (currentList.size() != 0) {
                    if (((int[]) currentList.get(listScroll + listCursor))[0] < 0) {
                        subMode--;
                        addItem(((Hero) party.get(partyScroll + partyCursor)).equipment[equipSlot], 1);
                        // A negative id asks equip to empty the slot: slot 0 passes -1, slot 1
                        // passes -2, slot 2 passes -3. The item worn there was already put back
                        // into the inventory above.
                        items.equip(-equipSlot - 1, (Hero) party.get(partyScroll + partyCursor));
                        if (listScroll + pageRows >= currentList.size() - 1) {
                            listScroll = currentList.size() - pageRows;
                            if (listScroll < 0) {
                                listScroll = 0;
                            }
                        }
                        if (currentList.selected >= currentList.size()) {
                            currentList.selected = currentList.size() - 1;
                            if (currentList.selected < 0) {
                                currentList.selected = 0;
                            }
                        }
                        listCursor = currentList.selected - listScroll;
                        highlights = new int[]{0, 0, 0, 0, 0};
                    } else if (items.getLevel(((int[]) currentList.get(listScroll + listCursor))[0]) <= ((Hero) party.get(partyCursor + partyScroll)).level) {
                        subMode--;
                        if (((Hero) party.get(partyScroll + partyCursor)).equipment[equipSlot] > 0) {
                            addItem(((Hero) party.get(partyScroll + partyCursor)).equipment[equipSlot], 1);
                        }
                        // The old item goes back to the inventory before the new one is worn and
                        // taken out. The list is then rebuilt because the owned counts have
                        // changed.
                        items.equip(((int[]) currentList.get(listCursor + listScroll))[0], (Hero) party.get(partyScroll + partyCursor));
                        removeItem(((int[]) currentList.get(listCursor + listScroll))[0], 1);
                        currentList = equipmentFor(equipSlot, (Hero) party.get(partyCursor + partyScroll));
                        // Once the window is at or near the end, it is pulled back so the last
                        // page is full. For example with 10 entries and 4 page rows it becomes
                        // scroll 6, and never less than 0.
                        if (listScroll + pageRows >= currentList.size() - 1) {
                            listScroll = currentList.size() - pageRows;
                            if (listScroll < 0) {
                                listScroll = 0;
                            }
                        }
                        if (currentList.selected >= currentList.size()) {
                            currentList.selected = currentList.size() - 1;
                            if (currentList.selected < 0) {
                                currentList.selected = 0;
                            }
                        }
                        listCursor = currentList.selected - listScroll;
                        highlights = new int[]{0, 0, 0, 0, 0};
                    }
                }
            } else if (input.isPressed(8192)) {
                onKey();
                dirty = true;
                highlights = null;
                pendingAction = 3;
                highlights = new int[]{0, 0, 0, 0, 0};
            }
        } else if (subMode == 2) {
            if (input.isPressed(266272)) {
                onKey();
                dirty = true;
                onConfirm(2);
                addItem(((Hero) party.get(partyScroll + partyCursor)).equipment[equipSlot], 1);
                items.equip(((int[]) currentList.get(listCursor + listScroll))[0], (Hero) party.get(partyScroll + partyCursor));
                removeItem(((int[]) currentList.get(listCursor + listScroll))[0], 1);
                currentList = equipmentFor(equipSlot, (Hero) party.get(partyCursor + partyScroll));
                if (listScroll + pageRows >= currentList.size() - 1) {
                    listScroll = currentList.size() - pageRows;
                    if (listScroll < 0) {
                        listScroll = 0;
                    }
                }
                if (currentList.selected >= currentList.size()) {
                    currentList.selected = currentList.size() - 1;
                    if (currentList.selected < 0) {
                        currentList.selected = 0;
                    }
                }
                listCursor = currentList.selected - listScroll;
                highlights = new int[]{0, 0, 0, 0, 0};
            } else if (input.isPressed(8192)) {
                onKey();
                dirty = true;
                onCancel(2);
                subMode--;
                highlights = new int[]{0, 0, 0, 0, 0};
            }
        }
    }

    // Draws two numbers joined by a separator glyph; align 4 grows rightwards, 8 leftwards.
    private int drawNumberPair(int left, int right, Graphics g, int x, int y, int align) {
        int digitBase = Game.smallDigitBase;
        int result;
        if (align == 4) {
            int end = drawNumber(left, g, x, y, 1, align);
            // The rect just after the ten small digits is the separator glyph. It also overlaps
            // its neighbours by one pixel.
            Gfx.drawRegion(g, digitSheet, end, y, digitRects[digitBase + 10]);
            result = drawNumber(right, g, end + digitRects[digitBase + 10][widthIndex] - 1, y, 1, align);
        } else if (align == 8) {
            int end = drawNumber(right, g, x, y, 1, align);
            Gfx.drawRegion(g, digitSheet, end - digitRects[digitBase + 10][widthIndex] + 1, y, digitRects[digitBase + 10]);
            result = drawNumber(left, g, end - digitRects[digitBase + 10][widthIndex] + 1, y, 1, align);
        } else {
            // Other align values draw nothing and return 0.
            result = 0;
        }
        return result;
    }

    private static int drawNumber(int value, Graphics g, int x, int y, int style, int align) {
        return drawNumber(value, g, x, y, style, align, 1);
    }

    // Draws value with the digit sprites, left-padded with zeros to minDigits; returns the end x.
    private static int drawNumber(int value, Graphics g, int x, int y, int style, int align, int minDigits) {
        int index = 0;
        if (value >= 0) {
            // Negative values draw nothing and return x unchanged.
            byte[] digits = Gfx.toDigits(value);
            int length = digits.length;
            // The padding zeros go in front, e.g. value 7 with minDigits 3 draws 0, 0, 7.
            if (length < minDigits) {
                byte[] padded = new byte[minDigits];
                for (int i = 0; i < minDigits; i++) {
                    if (i < minDigits - length) {
                        padded[i] = 0;
                    } else {
                        padded[i] = digits[i - (minDigits - length)];
                    }
                }
                digits = padded;
            }
            int digitBase;
            switch (style) {
                case 0:
                    digitBase = Game.largeDigitBase;
                    break;
                case 1:
                    digitBase = smallDigitBase;
                    break;
                default:
                    digitBase = 0;
                    break;
            }
            // With align 4, x is the left edge and the result is the right edge. With align 8, x
            // is the right edge, digits are placed right to left, and the result is the left edge.
            // Each digit advances by its width minus 1, so neighbouring digits share one pixel
            // column. Any other align draws nothing.
            if (align == 4) {
                for (; index < digits.length; index++) {
                    Gfx.drawRegion(g, digitSheet, x, y, digitRects[digits[index] + digitBase]);
                    x += digitRects[digits[index] + digitBase][widthIndex] - 1;
                }
            } else if (align == 8) {
                for (int i = digits.length - 1; i >= 0; i--) {
                    x -= digitRects[digits[i] + digitBase][widthIndex] - 1;
                    Gfx.drawRegion(g, digitSheet, x, y, digitRects[digits[i] + digitBase]);
                }
            }
        }
        return x;
    }

    public static int indexOfUnit(ObjectList list, int id) {
        int index;
        for (index = 0; index < list.size(); index++) {
            if (((Unit) list.get(index)).id == id) {
                return index;
            }
        }
        // Returns the first unit with that id, or -1 when none matches.
        index = -1;
        return index;
    }

    public static int showMessage(String text, TextBox box, int value, int x, int y) {
        box.format(text, 3, Integer.toString(value));
        box.layout(font, 1, x, y);
        // The height is returned so callers can place the next line below the box.
        return box.getHeight();
    }

    public static ObjectList filterItems(int category, ObjectList source) {
        ObjectList result;
        // A null source gives null rather than an empty list.
        if (source == null) {
            result = null;
        } else {
            result = new ObjectList();
            switch (category) {
                case 0:
                    for (int i = 0; i < source.size(); i++) {
                        // Category 0 keeps the entries whose id is in 0 to 99 inclusive. An
                        // unknown category returns an empty list.
                        if (((int[]) source.get(i))[0] >= 0 && ((int[]) source.get(i))[0] <= 99) {
                            result.add((int[]) source.get(i));
                        }
                    }
                    break;
                case 1:
                    for (int i = 0; i < source.size(); i++) {
                        if (items.getCategory(((int[]) source.get(i))[0]) == 0) {
                            result.add((int[]) source.get(i));
                        }
                    }
                    break;
                case 2:
                    for (int i = 0; i < source.size(); i++) {
                        if (items.getCategory(((int[]) source.get(i))[0]) == 1 || items.getCategory(((int[]) source.get(i))[0]) == 2) {
                            result.add((int[]) source.get(i));
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    private static ObjectList equipmentFor(int category, Hero target) {
        ObjectList result = new ObjectList();
        for (int i = 0; i < ownedEquipment.size(); i++) {
            // The slot number is compared with the item category, so slot n lists category n. With
            // a null target the canEquip check is skipped.
            if (items.getCategory(((int[]) ownedEquipment.get(i))[0]) == category && (target != null && items.canEquip(((int[]) ownedEquipment.get(i))[0], target) || target == null)) {
                result.add((int[]) ownedEquipment.get(i));
            }
        }
        return result;
    }

    private static void drawBox(int x, int y, int width, int height, int color) {
        graphics.setClip(x, y, width, height);
        graphics.setColor(color);
        // Two overlapping fills leave the four corner pixels unpainted, which rounds the box. The
        // clip stays set to the box after the call.
        graphics.fillRect(x + 1, y, width - 2, height);
        graphics.fillRect(x, y + 1, width, height - 2);
    }

    private static void drawScrollBar(int offset, int visible, int total, int x, int y, int width, int height, int trackColor, int thumbColor) {
        drawBox(x, y, width, height, trackColor);
        // No thumb is drawn when every entry fits.
        if (visible < total) {
            // When the window reaches the end, the thumb runs to the bottom so rounding leaves no
            // gap. For example total 7, visible 3, height 50, offset 4 gives a thumb from 28 to
            // 50, 22 tall, instead of 21.
            if (offset + visible >= total) {
                drawBox(x, offset * height / total + y, width, height - offset * height / total, thumbColor);
            } else {
                drawBox(x, offset * height / total + y, width, visible * height / total, thumbColor);
            }
        }
    }

    private static void drawFramedBox(int x, int y, int width, int height, int color, boolean highlighted) {
        graphics.setClip(x, y, width, height);
        graphics.setColor(color);
        drawBorder(x, y, width, height, color);
        if (highlighted) {
            graphics.setColor(16777215);
            drawBorder(x + 2, y + 2, width - 4, height - 4, 16777215);
        }
    }

    private void drawFace(int faceId, int size, int x, int y, boolean dimLocked) {
        int index = faceId - 1001;
        // Face ids start at 1001. 1006 and 1007 reuse the pictures at index 2 and 4, and other
        // higher ids keep faceId - 1001.
        if (index >= 5) {
            switch (faceId) {
                case 1006:
                    index = 2;
                    break;
                case 1007:
                    index = 4;
                    break;
                default:
                    break;
            }
        }
        switch (size) {
            case 1:
                Gfx.drawRegion(graphics, faceLarge, x, y, index * 40, 0, 40, 40);
                break;
            case 2:
                // A locked face is drawn with the mini tile at x 100 only when dimLocked is set.
                if (!unlocked[index] && dimLocked) {
                    Gfx.drawRegion(graphics, faceMini, x, y, 100, 0, 20, 20);
                    break;
                }
                Gfx.drawRegion(graphics, faceMini, x, y, index * 20, 0, 20, 20);
                break;
            default:
                break;
        }
    }

    private static void drawPanel(int x, int y, int width, int height, int[] colors) {
        int i = 0;
        // Panels smaller than two digit rects in either direction are not drawn at all.
        if (width >= digitRects[0][widthIndex] * 2 && height >= digitRects[0][heightIndex] * 2) {
            drawRectOutline(x + 3, y + 3, width - 6, height - 6, 6890006);
            graphics.setColor(16115592);
            graphics.drawRect(x + 5, y + 5, width - 10 - 1, height - 10 - 1);
            for (; i < colors.length; i++) {
                // Each colour adds one outline, one pixel further in than the last, starting 7
                // pixels in.
                drawRectOutline(x + 7 + i, y + 7 + i, width - (i + 7) * 2, height - (i + 7) * 2, colors[i]);
            }
        }
    }
}
