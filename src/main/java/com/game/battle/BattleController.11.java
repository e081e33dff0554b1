package com.game.battle;

import com.app.gfx.Gfx;
import com.app.gfx.ObjectList;
import com.game.ui.Graphics;
import com.game.ui.Image;
import dream.Game;

public final class BattleController {

    /** Vertical shake offset of the background. */
    public static int hitCount;
    /** Horizontal shake offset of the background. */
    public static int missCount;
    public static int[] palette;
    private static int lastCommand;
    private static int effectLevel;
    private static int pendingEffect;
    private static boolean active;
    private static int elapsedTicks;
    private static ObjectList actors;
    public static ObjectList messageList;
    private static ObjectList activeActors;
    private static int io;
    private static int tintColor;
    public static boolean enabled;
    public static long frameTick;
    private static boolean bonusTriggered;
    private static int frameCount;
    private static int selectedSlot;
    /**
     * The dialog centring in paint uses the literals 240 and 320, so changing these does not move
     * the dialog.
     */
    private static int screenWidth = 240;
    private static int screenHeight = 320;
    public static int alphaLimit = 191;
    public static int colorMask = 16777215;
    /**
     * Entries come in pairs of opposite sign, and the index moves by one per frame, so consecutive
     * frames swing the background back and forth.
     */
    private static byte[] shakeTable = {0, 0, -1, 1, -2, 2, -2, 2, -3, 3, -4, 4, -4, 4, -4, 4, -4, 4};
    private int blinkTimer;
    public boolean locked;
    private boolean blankScreen;
    private int selectedTarget;
    private ObjectList enemies;
    private ObjectList enemyList;
    private Image background;
    private Image cursorImage;
    private boolean counterFlag;
    private int alertTimer;
    private int scrollY;
    private Image buttonImage;
    private Graphics bufferGraphics;
    private int comboCount;
    private boolean attackLocked;
    public int phase;
    private int x;
    public boolean autoMode = false;
    private int lineHeight = Game.font.getHeight();
    private int currentLevel = 0;
    private int labelOffsetY = 0;
    private int animIndex = 42;
    private int labelOffset = 0;
    private int anchorY = 260;
    private boolean pauseFade = false;
    private boolean flashing = false;
    private boolean autoBattle = true;
    private int actionMenuOpen = 5;
    /**
     * Seven colours; the glow draws six per frame, starting at index 0 or 1 by frame parity.
     */
    private int[] gradientColors = {9703432, 13115399, 16081163, 16618283, 16768561, 16774986, 16777116};
    private Game game;


    /** Draws one battle frame into the given graphics. */
    public final void paint(Graphics g) {

        // Kept for the full-screen flash fill near the end of this method.
        this.bufferGraphics = g;

        // On these frames only the popup and dialog are drawn; shake, timers and text scrolling do
        // not advance.
        if (game.popupVisible && (game.freezeScene || !game.sceneLoaded)) {

            Game.popup.paint();
            if (game.dialogVisible)
                game.drawDialog((240 - Game.dialogWidth) / 2, (320 - Game.dialogHeight) / 2,
                        Game.dialogWidth, Game.dialogHeight, Game.dialogContent);

        } else {
            BattleController.removeDead(actors);

            // ---- screen shake ----
            if (!active) {
                if (hitCount != 0) {
                    // Once the shake has ended, hitCount is pulled to within 2 of zero in one
                    // frame: 7 becomes 2 and -5 becomes -2. Values of magnitude 2 or less are left
                    // as they are.
                    int step = BattleController.hitCount;
                    int delta = BattleController.hitCount;
                    if (2 <= Math.abs(delta) && Math.abs(delta) > 0)
                        step = delta > 0 ? delta - 2 : delta + 2;
                    else
                        step = 0;
                    BattleController.hitCount -= step;
                }
            } else {
                if (!bonusTriggered) frameCount++;
                if (bonusTriggered || selectedSlot < effectLevel) {
                    // frameIndex falls as frameCount rises, so each step reads shakeTable from its
                    // end toward index 0. Past the end it alternates between the last two entries
                    // by parity; below zero it uses entry 0. Example: pendingEffect 20 and
                    // frameCount 1 give index 19, which is odd, so the last entry is used.
                    int frameIndex = pendingEffect - frameCount;
                    // While bonusTriggered is set, frameCount does not move. The step never
                    // completes below, so the shake lasts until the flag is cleared, alternating
                    // on frameTick parity.
                    if (bonusTriggered) frameIndex = (int) frameTick;
                    byte[] wave = BattleController.shakeTable;
                    byte shakeVal = bonusTriggered
                            ? wave[(frameIndex % 2) == 0 ? wave.length - 2 : wave.length - 1]
                            : frameIndex > wave.length - 1
                                    ? wave[(frameIndex % 2) == 0 ? wave.length - 2 : wave.length - 1]
                                    : wave[frameIndex < 0 ? 0 : frameIndex];
                    // Shake values are added to the current offsets, not assigned. Mode 0 moves
                    // the background vertically and mode 1 horizontally. Mode 2 moves it
                    // vertically plus a horizontal swing of lastCommand that flips sign each
                    // frame. Other values advance the counters without moving the background.
                    switch (BattleController.elapsedTicks) {
                        case 0:
                        case 1:
                            if (BattleController.elapsedTicks == 0)
                                BattleController.hitCount += shakeVal;
                            else
                                missCount += shakeVal;
                            break;
                        case 2:
                            BattleController.hitCount += shakeVal;
                            if ((frameCount % 2) == 0)
                                missCount -= lastCommand;
                            else
                                missCount += lastCommand;
                            break;
                    }
                    // Each step lasts pendingEffect frames. After effectLevel steps, the else
                    // branch ends the shake and resets the counters for the next one.
                    if (frameCount >= pendingEffect) {
                        frameCount = 0;
                        selectedSlot = (selectedSlot + 1);
                    }
                } else {
                    active = false;
                    selectedSlot = 0;
                    frameCount    = 0;
                }
            }

            // ---- no shake while a dialog is shown ----
            if (game.dialogVisible) {
                // Both offsets are zeroed on every frame a dialog is open, so the background is
                // drawn unshifted while the shake counters keep running.
                missCount = hitCount = 0;
            }


            // ---- background ----
            g.setClip(0, 0, screenWidth, screenHeight);
            // The black fill shows wherever the shifted background leaves the screen uncovered.
            g.setColor(0x000000);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (blankScreen) {
                g.setColor(0xffffff);
                g.fillRect(0, 0, screenWidth, screenHeight);
            } else {
                Gfx.drawImage(g, background,
                        missCount, hitCount);
            }
            // Darken the battle area before the actors are drawn.
            if (attackLocked) {
                // colorMask and alphaLimit are static and stay at these values. Later fills in
                // this frame that do not set both inherit them.
                colorMask = 0;
                alphaLimit = 63;
                fillBuffer(null, g, screenWidth, anchorY);
            }

            // Insertion sort by depth: airborne actors use their height, the others their y.
            ObjectList tmpList = BattleController.actors;
            // The sort works in place on the shared list, so the order carries over to the next
            // frame and a nearly sorted list costs little. Stopping at the first pair already in
            // order keeps equal keys in their previous order. Mixed pairs compare one actor's
            // height with the other's posY.
            for (int i = 1; i < tmpList.size(); i++) {
                for (int j = i; j > 0; j--) {
                    Combatant a_j = (Combatant) tmpList.get(j);
                    Combatant a_jm = (Combatant) tmpList.get(j - 1);
                    boolean comp;
                    if (a_j.airborne && a_jm.airborne) {
                        comp = a_j.height < a_jm.height;
                    } else if (a_j.airborne) {
                        comp = a_j.height < a_jm.posY;
                    } else if (a_jm.airborne) {
                        comp = a_j.posY < a_jm.height;
                    } else {
                        comp = a_j.posY < a_jm.posY;
                    }
                    if (comp) {
                        Combatant tmp = (Combatant) tmpList.get(j);
                        tmpList.set(j, tmpList.get(j - 1));
                        tmpList.set(j - 1, tmp);
                    } else {
                        break;
                    }
                }
            }
            // Glow rectangle behind a special attack.

            for (int i = 0; i < actors.size(); i++) {
                Combatant e = (Combatant) actors.get(i);
                if (e.kind == 4 && e.action == 24 && e.variant == 2) {
                    int w;
                    if (e.frame < 4) {
                        w = 65;
                    } else {
                        w = 106;
                    }
                    int w2 = anchorY - animIndex - 25;
                    // Example: frame 5 with enlarged set gives a width of 106 + 40 = 146. With
                    // anchorY 260 and animIndex 42 the height is 193 + 5 = 198.
                    if (e.enlarged) {
                        w = (e.frame << 3) + w;
                        w2 = e.frame + w2;
                    }
                    int x = e.posX - w / 2;
                    int y = animIndex;
                    g.setClip(0, 0, screenWidth, screenHeight);
                    // The loop stops one short of the array because the colour index adds frame %
                    // 2; the largest index is 1 + 5 = 6, the last entry. Each rectangle is inset 4
                    // px per side and is 2 px taller than the one before.
                    for (int v = 0; v < gradientColors.length - 1; v++) {
                        g.setColor(gradientColors[e.frame % 2 + v]);
                        g.fillRect(x + v * 4, y, w - ((v << 2) << 1), w2 + (v << 1) + 1);
                    }
                    Image glow = Gfx.loadImage("/hero/effe_(s)_004.png");
                    // Odd frames draw one corner piece per side and even frames three strips per
                    // side, so the glow edge alternates every frame.
                    if (frameTick % 2 == 1) {
                        Game.drawRegion(glow, 60, 39, 41, 29, x - 8, y + w2 - 29 + 15, 2);
                        Game.drawRegion(glow, 60, 39, 41, 29, (x + w) - 41 + 8, y + w2 - 29 + 15, 0);
                    } else {
                        Game.drawRegion(glow, 101, 0, 11, 42, (x + w) - 11, y + w2 - 42 + 15, 0);
                        Game.drawRegion(glow, 101, 42, 11, 42, (x + w) - 22, y + w2 - 42 + 15, 0);
                        Game.drawRegion(glow, 101, 84, 11, 42, (x + w) - 33, y + w2 - 42 + 15, 0);
                        Game.drawRegion(glow, 101, 0, 11, 42, (x + 0), y + w2 - 42 + 15, 2);
                        Game.drawRegion(glow, 101, 42, 11, 42, (x + 0) + 11, y + w2 - 42 + 15, 2);
                        Game.drawRegion(glow, 101, 84, 11, 42, (x + 0) + 22, y + w2 - 42 + 15, 2);
                    }
                }
                switch (e.kind) {
                    case -18: {
                        Effect e2 = (Effect) actors.get(i);
                        g.setColor(0xffffff);
                        g.setClip(0, 0, screenWidth, screenHeight);
                        // The fixed label is drawn rise pixels above posY.
                        g.drawString("\u95ea\u907f", e2.posX, (e2.posY - e2.rise), 20);
                    }
                    break;
                    case -14: {
                        Effect e2 = (Effect) actors.get(i);
                        drawNumber(g, e2.value, e2.posX,
                                (e2.posY - e2.rise), 1, e2.variant);
                    }
                    break;
                    case -12: {
                        Effect e2 = (Effect) actors.get(i);
                        if (e2 != null) {
                            switch (e2.behavior) {
                                case 3:
                                    if (enemyList.size() > 0) {
                                        e2.frame += 2;
                                        if (!e2.landed) {
                                            e2.drawFrame(g, e2.posX, e2.posY, e2.sprite, e2.frameIndex(), 0, e2.animation, 0, e2.transform);
                                        }
                                        if (e2.driftX == 0 && !e2.landed) {
                                            // The tests run in order, which gives these ranges:
                                            // below 10 gives -5; above 90 gives 5; 10 to 19 and 30
                                            // to 39 give -3; 20 to 29 gives -6; 40 to 49 gives 3;
                                            // 60 to 69 gives 4. Everything else, including 50 to
                                            // 59, gives 6. No branch yields 0, so the drift is
                                            // picked only once.
                                            int ix = Gfx.randomRange(0, 100);
                                            if (ix < 10) {
                                                e2.driftX = -5;
                                            } else if (ix > 90) {
                                                e2.driftX = 5;
                                            } else if (ix < 20) {
                                                e2.driftX = -3;
                                            } else if (ix < 30) {
                                                e2.driftX = -6;
                                            } else if (ix < 40) {
                                                e2.driftX = -3;
                                            } else if (ix < 50) {
                                                e2.driftX = 3;
                                            } else if (ix >= 60 && ix < 70) {
                                                e2.driftX = 4;
                                            } else {
                                                e2.driftX = 6;
                                            }
                                        }
                                        e2.posX += e2.driftX;
                                        e2.posY += e2.driftY;
                                        // The particle gets status 11 once it has drifted more
                                        // than 18 px from startX, or after landing once frame
                                        // passes 15. While enemyList is empty it neither moves nor
                                        // ends.
                                        if (Math.abs(e2.posX - e2.startX) > 18) {
                                            e2.status = 11;
                                        }
                                        if (e2.landed && e2.frame > 15) {
                                            e2.status = 11;
                                        }
                                    }
                                    break;
                            }
                        }
                    }
                    break;
                    case -11: {
                        Effect eff = (Effect) actors.get(i);
                        g.setColor(0xff0000);
                        g.setClip(0, 0, screenWidth, screenHeight);
                        // A 2-pixel red line at the effect's risen position.
                        g.drawLine(
                                eff.posX, (eff.posY - eff.rise),
                                eff.posX + 1, (eff.posY - eff.rise));
                    }
                    break;
                    // Only actors drawn by this default branch reach the selection markers; the
                    // effect kinds above break out first.
                    default: {
                        e.draw(g);
                    }
                    // ---- selection markers ----
                    if (phase == 1) {
                        if (autoBattle && phase != 3 && phase != 4 && phase != 0) {
                            switch (actionMenuOpen) {
                                case 1:
                                    if (enemyList.size() > 0 && e.targetable && !e.ally) {
                                        drawUnitHp(g, e);
                                    }
                                    break;
                                case 2:
                                    if (enemies.size() > 0 && e.targetable && e.ally) {
                                        drawCursor(g, e);
                                    }
                                    break;
                                case 5:
                                    if (e == enemies.get(enemies.index) && !e.done) {
                                        drawCursor(g, e);
                                    }
                                    break;
                                case 6:
                                    if (enemies.size() > 0 && !e.done
                                            && e == enemies.get(enemies.index)) {
                                        drawCursor(g, e);
                                    }
                                    break;
                            }
                        }
                    } else if (phase == 2) {
                        // Unlike phase 1, phase 2 shows markers without autoBattle and has no case
                        // 6.
                        switch (actionMenuOpen) {
                            case 1:
                                if (enemyList.size() > 0 && e.targetable && !e.ally) {
                                    drawUnitHp(g, e);
                                }
                                break;
                            case 2:
                                if (enemies.size() > 0 && e.targetable && e.ally) {
                                    drawCursor(g, e);
                                }
                                break;
                            case 5:
                                if (e == enemies.get(enemies.index) && !e.done) {
                                    drawCursor(g, e);
                                }
                                break;
                        }
                    }
                }

            }
            // ---- direction arrows and action menus ----
            if (autoBattle) {
                switch (actionMenuOpen) {
                    case 0:
                        if (enemies.size() > 0) {
                            Enemy2 front = (Enemy2) enemies.get(enemies.index);
                            if (front.pose == 0) {
                                int cx = front.posX - front.frameWidth(0) / 2;
                                int cy = front.posY - front.frameHeight((0));
                                // Frame 0 draws no arrows. Above 0 and below 2 gives a tight
                                // cross, 2 up to 3 a rotated one, and 3 and above the full cross
                                // with the current direction highlighted.
                                if (front.frame > 0 && front.frame < 2) {
                                    drawArrow(g, cursorImage, (cx - 4), (cy - 4), 2, false);
                                    drawArrow(g, cursorImage, (cx + 4), (cy - 4), 1, false);
                                    drawArrow(g, cursorImage, (cx + 4), (cy + 4), 4, false);
                                    drawArrow(g, cursorImage, (cx - 4), (cy + 4), 3, false);
                                    drawArrow(g, cursorImage, (cx + 0), (cy + 0), 0, false);
                                } else if ((front.frame >= 2)
                                        && (front.frame < 3)) {
                                    drawArrow(g, cursorImage, (cx - 10), (cy + 6), 1, false);
                                    drawArrow(g, cursorImage, (cx - 6), (cy - 10), 3, false);
                                    drawArrow(g, cursorImage, (cx + 10), (cy - 6), 2, false);
                                    drawArrow(g, cursorImage, (cx + 6), (cy + 10), 4, false);
                                    drawArrow(g, cursorImage, (cx + 0), (cy + 0), 0, false);
                                } else if (front.frame >= 3) {
                                    drawArrow(g, cursorImage, (cx + 0), (cy - 18), 2, false);
                                    drawArrow(g, cursorImage, (cx - 18), (cy + 0), 3, false);
                                    drawArrow(g, cursorImage, (cx + 18), (cy + 0), 1, false);
                                    drawArrow(g, cursorImage, (cx + 0), (cy + 18), 4, false);
                                    drawArrow(g, cursorImage, (cx + 0), (cy + 0), 0, false);
                                    Image img = cursorImage;
                                    // In autoMode, a direction that differs from lastDirection is
                                    // drawn with buttonImage when that image is loaded.
                                    if (autoMode && front.lastDirection != front.direction) {
                                        if (buttonImage != null)
                                            img = buttonImage;
                                    }
                                    // Direction 0 is the centre, 1 right, 2 up, 3 left and 4 down,
                                    // matching the offsets of the arrows above.
                                    switch (front.direction) {
                                        case 0:
                                            drawArrow(g, img,
                                                    (cx + 0), (cy + 0), 0, true);
                                            break;
                                        case 1:
                                            drawArrow(g, img,
                                                    (cx + 18), (cy + 0), 1, true);
                                            break;
                                        case 2:
                                            drawArrow(g, img,
                                                    (cx + 0), (cy - 18), 2, true);
                                            break;
                                        case 3:
                                            drawArrow(g, img,
                                                    (cx - 18), (cy + 0), 3, true);
                                            break;
                                        case 4:
                                            drawArrow(g, img,
                                                    (cx + 0), (cy + 18), 4, true);
                                            break;
                                    }
                                }
                            }
                        }
                        break;
                    case 4:
                        drawActionMenu(Game.itemMenu, g);
                        break;
                    case 6: {
                        drawActionMenu(((Enemy2) enemies.get(enemies.index)).skills.menu, g);
                    }
                    break;
                }
            }
            // ---- bottom info panel: one entry for every party slot ----
            int infoH = screenHeight - background.getHeight();
            int infoMargin = 1;
            drawPanel(g,
                    infoMargin, (screenHeight - infoH), screenWidth - infoMargin * 2 - 1, infoH - infoMargin * 2);
            int accX = 0;
            // There are always three slots; slots past the end of enemies are drawn empty at the
            // narrow width.
            for (int i = 0; i < 3; i++) {
                int px = accX + 4 + 1;
                int py = (screenHeight - infoH) + infoMargin + 3;
                int pw = screenWidth - 14;
                int ph = infoH - 9;
                if (!autoMode) {
                    if (i >= enemies.size()) {
                        drawEntry(g, px, py,
                                (pw << 1) / 9, ph, null, false);
                    } else {
                        Enemy2 eMe = (Enemy2) enemies.get(i);
                        if (i == enemies.index) {
                            drawEntry(g, px, py,
                                    pw * 5 / 9, ph, eMe, true);
                        } else {
                            drawEntry(g, px, py,
                                    (pw << 1) / 9, ph, eMe, false);
                        }
                    }
                }
                // The advance repeats the widths given to drawEntry, plus a 2 px gap. With a 240
                // px screen pw is 226, so the selected entry is 125 wide and the others 50. The
                // shift binds after the subtraction, as in (pw << 1) / 9. accX advances even in
                // autoMode, when nothing is drawn.
                accX += (i == enemies.index)
                        ? (screenWidth - 14) * 5 / 9 + 2
                        : ((screenWidth - 14 << 1) / 9 + 2);
            }
            // ---- message text scroll-in / scroll-up ----
            g.setClip(0, 0, screenWidth, screenHeight);
            if (phase == 3) {
                BattleController.colorMask = 0;
                BattleController.alphaLimit = 85;
                fillBuffer(null, g, screenWidth,
                        animIndex + labelOffsetY);
            }
            int cx = screenWidth / 2;
            int cy = (animIndex + currentLevel) / 2;
            ObjectList pending;
            // While alertTimer is positive the box shows activeActors instead of messageList. A
            // timer of 3 shows that list on two frames; on the third frame it is cleared before
            // drawing, so an empty box is drawn. messageList returns on the frame after.
            if (alertTimer > 0) pending = BattleController.activeActors;
            else                 pending = messageList;
            if (alertTimer > 1) alertTimer--;
            else if (alertTimer == 1) {
                BattleController.activeActors.clear();
                alertTimer = 0;
            }
            int w = (animIndex + labelOffset) - 4;
            int warp = screenWidth * 5 / 6;
            drawBox(g,
                    cx - warp / 2, cy - w / 2, warp, w, 16753461, 12539458, null);
            g.setClip(cx - warp / 2, cy - w / 2,
                    warp, w);
            g.setColor(0x000000);
            switch (phase) {
                case 3: {
                    int ya = pending.size() * lineHeight;
                    for (int i = 0; i < pending.size(); i++) {
                        Effect te = (Effect) pending.get(i);
                        int lx = (screenWidth / 2) - te.height / 2;
                        int ly = (lineHeight + cy) - 4 - ya / 2;
                        // The test does not depend on i, so either every line is drawn or none.
                        // When pending is messageList the threshold equals the cap that
                        // labelOffset reaches below. The text therefore appears only once the box
                        // has finished growing.
                        if (labelOffset
                                < (60 + (pending.size() * lineHeight)) - (animIndex)) {
                            break;
                        }
                        switch (te.kind) {
                            case 0:
                                g.setClip(0, 0, screenWidth, screenHeight);
                                Game.drawOutlinedString(te.text, lx,
                                        ly + i * (lineHeight) + 1,
                                        68, 0x913F00, te.color);
                                break;
                            case 1:
                                Gfx.drawSprite(g, te.image,
                                        lx, ly + i * (lineHeight) - te.height / 2,
                                        te.posX, te.posY,
                                        te.width, te.height);
                                break;
                            case 2:
                                drawNumber(g, te.posX, lx - 7,
                                        ly + i * (lineHeight) - lineHeight / 2 - 2, 0, 0);
                                break;
                            case 3: {
                                // symbolFont.color is shared state. Eight copies offset by one
                                // pixel go down in the outline colour, then the white copy on top,
                                // and the old colour is restored afterwards.
                                int o = Game.symbolFont.color;
                                Game.symbolFont.color = 0x913F00;
                                Game.symbolFont.draw(g,
                                        1, -1,
                                        (ly) - lineHeight / 2, 4);
                                Game.symbolFont.draw(g,
                                        1, 1,
                                        (ly) - lineHeight / 2, 4);
                                Game.symbolFont.draw(g,
                                        1, 0,
                                        (ly) - 1 - lineHeight / 2, 4);
                                Game.symbolFont.draw(g,
                                        1, 0,
                                        (ly) + 1 - lineHeight / 2, 4);
                                Game.symbolFont.draw(g,
                                        1, -1,
                                        (ly) - 1 - lineHeight / 2, 4);
                                Game.symbolFont.draw(g,
                                        1, 1,
                                        (ly) - 1 - lineHeight / 2, 4);
                                Game.symbolFont.draw(g,
                                        1, 1,
                                        (ly) + 1 - lineHeight / 2, 4);
                                Game.symbolFont.draw(g,
                                        1, -1,
                                        (ly) + 1 - lineHeight / 2, 4);
                                Game.symbolFont.color = 0xffffff;
                                Game.symbolFont.draw(g,
                                        1, 0,
                                        (ly) - lineHeight / 2, 4);
                                Game.symbolFont.color = o;
                                break;
                            }
                        }
                    }
                }
                break;
                default: {
                    int xa = 0;
                    for (int i = 0; i < pending.size(); i++) {
                        xa += 4 + ((Combatant) pending.get(i)).itemWidth;
                    }
                    // This centres the row on its measured width. Two items 30 and 50 wide give xa
                    // 88 and lx 76. advance uses the same 4 + itemWidth, so the row ends where it
                    // was measured.
                    int lx = (screenWidth - xa) / 2;
                    int ly = ((animIndex) + labelOffset) / 2;
                    int advance = 0;
                    for (int i = 0; i < pending.size(); i++) {
                        Effect te = (Effect) pending.get(i);
                        switch (te.kind) {
                            case 0:
                                // Resetting the clip to the whole screen lets this text leave the
                                // box. Later items in the same list stay unclipped as well.
                                g.setClip(0, 0, screenWidth, screenHeight);
                                // te.color shows on frames 6 to 9 of every 10, blinkColor on
                                // frames 0 to 5.
                                if (frameTick % 10 > 5) {
                                    g.setColor(te.color);
                                } else {
                                    g.setColor(te.blinkColor);
                                }
                                g.drawString(te.text, lx + advance,
                                        ly - lineHeight / 2 + 2, 20);
                                break;
                            case 1:
                                Gfx.drawSprite(g, te.image,
                                        lx + advance, ly - te.height / 2,
                                        te.posX, te.posY,
                                        te.width, te.height);
                                break;
                            case 2:
                                // For kind 2, posX carries the number to draw and posY its height.
                                drawNumber(g, te.posX, lx + advance,
                                        ly - te.posY / 2, 0, 0);
                                break;
                            case 3: {
                                int o = Game.symbolFont.color;
                                Game.symbolFont.color = 0x913F00;
                                Game.symbolFont.draw(g,
                                        1, -1, ly - lineHeight / 2,
                                        4);
                                Game.symbolFont.draw(g,
                                        1, 1, ly - lineHeight / 2,
                                        4);
                                Game.symbolFont.draw(g,
                                        1, 0, ly - 1 - lineHeight / 2,
                                        4);
                                Game.symbolFont.draw(g,
                                        1, 0, ly + 1 - lineHeight / 2,
                                        4);
                                Game.symbolFont.draw(g,
                                        1, -1, ly - 1 - lineHeight / 2,
                                        4);
                                Game.symbolFont.draw(g,
                                        1, 1, ly - 1 - lineHeight / 2,
                                        4);
                                Game.symbolFont.draw(g,
                                        1, 1, ly + 1 - lineHeight / 2,
                                        4);
                                Game.symbolFont.draw(g,
                                        1, -1, ly + 1 - lineHeight / 2,
                                        4);
                                Game.symbolFont.color = 0xffffff;
                                Game.symbolFont.draw(g,
                                        1, 0, ly - lineHeight / 2,
                                        4);
                                Game.symbolFont.color = o;
                                break;
                            }
                        }
                        advance += 4 + te.itemWidth;
                    }
                }
                break;
            }
            if (phase == 3) {
                // In phase 3, currentLevel first grows by 80 px per frame until it reaches
                // screenHeight - animIndex: 80, 160, 240, 278 by default. Then labelOffset grows
                // by 40 per frame up to ea - animIndex. With lineHeight 16 and three messages that
                // cap is 66, reached as 40, then 66.
                int ea = lineHeight * messageList.size() + 60;
                labelOffsetY = screenHeight;
                if ((currentLevel + 80) < (screenHeight - animIndex)) {
                    currentLevel += 80;
                } else {
                    currentLevel = screenHeight - (animIndex);
                    if ((labelOffset + 40) < (ea - (animIndex))) {
                        labelOffset += 40;
                    } else {
                        labelOffset = ea - (animIndex);
                    }
                }
            }
            // ---- hit flash ----
            if (blinkTimer > 0) {
                colorMask = tintColor;
                switch (blinkTimer) {
                    case 1:
                        alphaLimit = 255;
                        break;
                    case 2:
                        alphaLimit = 255;
                        break;
                    case 3:
                        alphaLimit = 127;
                        break;
                    case 4:
                        alphaLimit = 63;
                        break;
                    case 5:
                        alphaLimit = 63;
                        break;
                    case 6:
                        alphaLimit = 127;
                        break;
                }
                if (!pauseFade) {
                    blinkTimer--;
                } else {
                    // With pauseFade the timer steps only on even frames, which doubles the flash
                    // length.
                    if (frameTick % 2 == 0) {
                        blinkTimer--;
                        palette = null;
                    }
                }
                g.setClip(0, 0, screenWidth, screenHeight);
                // This check runs after the decrement, but alphaLimit was picked from the value
                // before it. Without pauseFade, a timer starting at 6 gives six fills: 127, 63,
                // plain white (the step from 4 to 3), 127, 255, 255. Values above 6 keep whatever
                // alphaLimit was last set.
                if (blinkTimer == 3) {
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, screenWidth, anchorY);
                } else {
                    fillBuffer(null, g, screenWidth, anchorY);
                }
            }
            // ---- one-frame white flash over the battle area ----
            if (counterFlag) {
                // The band lasts one frame because the flag is cleared in the same frame.
                g.setClip(0, animIndex, screenWidth, anchorY - animIndex);
                g.setColor(0xffffff);
                g.fillRect(0, animIndex, screenWidth, anchorY - animIndex);
                counterFlag = false;
            }
            g.setColor(0xffffff);
            g.setClip(0, 0, screenWidth, screenHeight);
            if (flashing) {
                // Fading flash: brightness steps down every other frame.
                colorMask = 0;
                // On odd frames alphaLimit is not set here. The fill then uses whatever value was
                // last left in the shared static, possibly by an earlier block of this frame.
                if (frameTick % 2 == 0) {
                    palette = null;
                    final int div = comboCount != 0 ? (20 / comboCount) : 5;
                    // comboCount 4 gives a divisor of 5 and alphaLimit 51; 10 gives 127; 20 gives
                    // 255. With comboCount 0 the divisor is 5. The count drops once per even
                    // frame, and the flag clears on the frame the count is already 0, after one
                    // last fill at 51.
                    alphaLimit = 255 / div;
                    if (comboCount > 0) comboCount--;
                    else                flashing = false;
                }
                fillBuffer(null, bufferGraphics,
                        screenWidth, screenHeight);
            }

            // Overlays are drawn last so they cover the battle scene and every flash.
            if (game.popupVisible) {
                Game.popup.paint();
            }
            if (game.dialogVisible) {
                game.drawDialog((240 - Game.dialogWidth) / 2, (320 - Game.dialogHeight) / 2,
                        Game.dialogWidth, Game.dialogHeight, Game.dialogContent);
            }
            // Clearing freezeScene lets a later popup be drawn over the full scene, instead of
            // alone by the first branch of this method.
            if ((game.popupVisible || game.dialogVisible) && game.freezeScene && game.sceneLoaded) {
                game.freezeScene = false;
            }

        }
    }
}
