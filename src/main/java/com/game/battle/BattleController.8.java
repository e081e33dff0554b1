package com.game.battle;

import com.app.gfx.Gfx;
import com.app.gfx.KeyState;
import com.app.gfx.ObjectList;
import com.app.gfx.SpriteSheet;
import com.game.ui.Image;
import dream.Game;

/**
 * 战斗控制器
 *
 */
public final class BattleController {
    private Image background;
    public static Image backdrop;
    public int frameCounter;
    /** 全部活动对象 */
    private static ObjectList actors;
    public static boolean paused;
    public static ObjectList messageList;
    /** 背面的人物列表 */
    private ObjectList enemyList;
    /** 前面的人物列表 */
    private ObjectList enemies;
    private ObjectList drops;
    /** 特效列表 */
    private ObjectList effectList;
    /** 攻击特效动画 */
    private SpriteSheet bodySprite;
    private int currentLevel = 0;
    private int dragState = 0;
    private int listScroll = 0;
    private SpriteSheet bemagicAnimation;
    private SpriteSheet bulletSprite;
    private SpriteSheet backLayer;
    private SpriteSheet frameD;
    private SpriteSheet frontLayer;
    /** 屏幕宽度 */
    private static int screenWidth = 240;
    /** 屏幕高度 */
    private static int screenHeight = 320;
    /** 控制战斗过程 */
    public int phase;
    public Image cameraView;
    private static Image backgroundImage;
    private boolean attackLocked;
    /** 色调 */
    private static int tintColor;
    private Image cursorImage;
    private Image barImage;
    private static Image fontImage;
    public Image iconImage;
    public boolean locked;
    private int stepCounter;
    private static boolean effectActive;
    private int actionMode = 5;

    private int idleTimer;
    public boolean autoMode = false;
    public static int hitCount;
    public static int missCount;
    private boolean frontSide;
    private int blinkTimer;
    private static boolean soundMuted;
    /** 气弹生成位置 (x, y) */
    private short curveC[] = {76, 167, 21, 177, 79, 197, 28,
			213, 80, 227, 41, 249, 69, 164, 76,
			167};

    /**
     * 选择施放技能的对象
     *
     * @param aIndex
     * @param currentItem
     */
    private void handleInput2(Enemy2 aIndex, KeyState currentItem) {
        // 有敌人仍在行动时不处理输入
        for (int i = 0; i < enemyList.size(); i++) {
            if (((Enemy) enemyList.get(i)).state == 8 || ((Enemy) enemyList.get(i)).state == 6 || ((Enemy) enemyList.get(i)).dx != 0) {
                return;
            }
        }
        if (aIndex.state == 8) {
            aIndex.finished = true;// 不要再选择对象
            aIndex.turnFlag = 1;
        }
        if (currentItem.isPressed(16388)) {
            aIndex.frame = 0;
            Combatant tempTarget;
            // 跳过已结束的对象
            do {
                cycleMenu(enemies);
                tempTarget = (Combatant) enemies.get(enemies.cursor);
            } while (tempTarget.finished
                    || tempTarget.state == 8);
            messageList.clear();
        } else if (currentItem.isPressed(131328)) {
            aIndex.frame = 0;
            Combatant tempTarget;
            // 跳过已结束的对象
            do {
                cycleMenuBack(enemies);
                tempTarget = (Combatant) enemies.get(enemies.cursor);
            } while (tempTarget.finished
                    || tempTarget.state == 8);
            messageList.clear();
        } else if (currentItem.isPressed(266272)) {
            // Cancel returns to the top menu and leaves the selection unchanged.
            messageList.clear();
            this.actionMode = 0;
            aIndex.menuLevel = 0;
            aIndex.frame = 0;
            return;
        }
        // Clearing the messages above is what lets the status panel refresh for the newly chosen
        // target.
        if (messageList.size() <= 0) {
            updateStatus((Enemy2) enemies
                    .get(this.enemies.cursor));
        }
    }

    /**
     * 碰撞检测
     *
     * @param sprite
     * @param bullet
     * @return
     */
    private static boolean collides(Combatant sprite, Combatant bullet) {
        // Bullets in state 8 or 11 count only while front is set.
        if (bullet == null || (bullet.state == 8 || bullet.state == 11) && !bullet.front) {
            return false;
        }
        // 如果不在窗口范围内
        if (Math.abs(sprite.x - bullet.x) >= (screenWidth >> 1)
                || Math.abs(sprite.y - bullet.y) >= (screenHeight >> 1)) {
            return false;
        }
        // 一个是为空
        if (sprite == null || bullet.boxCount() <= 0 || sprite.boxCount() <= 0) {
            return false;
        }
        // Only the first sprite box flagged 1 paired with the first bullet box flagged 0 is
        // tested, and its result is returned directly.
        for (int i = 0; i < sprite.boxCount(); i++) {
            if (sprite.boxValue(i, (byte) 1) == 1
                    && bullet.boxCount() > 0) {
                for (int j = 0; j < bullet.boxCount(); j++) {
                    if (bullet.boxValue(j,
                            (byte) 1) == 0) {
                        return Gfx.intersects(
                                sprite.x + sprite.boxValue(i, (byte) 2), sprite.y
                                        + sprite.boxValue(i, (byte) 3), sprite
                                        .boxValue(i, (byte) 4), sprite.boxValue(
                                        i, (byte) 5), bullet.x
                                        + bullet.boxValue(j, (byte) 2), bullet.y
                                        + bullet.boxValue(j, (byte) 3),
                                bullet.boxValue(j, (byte) 4),
                                bullet.boxValue(j, (byte) 5));
                    }
                }
            }
        }
        return false;
    }

    /**
     * 人物开始攻击
     *
     * @param sprites
     */
    private static void refreshEnemies(ObjectList sprites) {
        for (int i = 0; i < sprites.size(); i++) {
            Combatant aIndex = (Combatant) sprites.get(i);
            // State-8 members are marked finished so turn order passes over them. The others
            // return to idle with turnFlag 0. The cursor goes back to the first member.
            aIndex.showInfo = false;
            resetPosition(aIndex);
            if (aIndex.state == 8) {
                aIndex.finished = true;// 人物顺序中略过当前操作人物
            } else {
                aIndex.setAction(0);
                aIndex.turnFlag = 0;
            }
        }
        sprites.cursor = 0;
    }

    /**
     * 产生角色的攻击精灵
     *
     * @param crmk
     */
    private void createSprite(Combatant crmk) {
        // The previous sheet is released first, so only one attack sheet is held at a time.
        if (bodySprite != null) {
            bodySprite.release();
        }
        if (crmk.kind == 7) {
            // Kind 7 loads with extendedLoad set and the extra argument 100. The flag is cleared
            // after either branch so it never stays on for later loads.
            Game.extendedLoad = true;
            bodySprite = new SpriteSheet(
                    getEffectPath(false, crmk), 100);
        } else {
            bodySprite = new SpriteSheet(
                    getEffectPath(false, crmk));
        }
        Game.extendedLoad = false;
    }

    /**
     * 设置索引
     *
     * @param list
     * @return
     */
    private int pickRandomIndex(ObjectList list) {
        int targetIndex = 0;
        // This picks an index other than the cursor. A single-item list returns 0 at once.
        do {
            targetIndex = Gfx.randomRange(0, list.size() - 1);
        } while (list.size() != 1
                && targetIndex == list.cursor);
        return targetIndex;
    }

    /**
     * 魔法攻击回合
     *
     * @param aIndex
     */
    private void updateActor(Combatant aIndex) {
        // This is the first flagged entry on the opposing list. Every later phase reads it, so a
        // target must be flagged before the cast starts.
        Combatant target = null;// 保存回合开始时候，当前选择的对象
        if (aIndex.front) {
            for (int i = 0; i < enemyList.size(); i++) {
                if (((Enemy) enemyList.get(i)).targeted) {
                    target = (Enemy) enemyList.get(i);
                    break;
                }
            }
        } else {

            for (int i = 0; i < enemies.size(); i++) {
                if (((Enemy2) enemies.get(i)).targeted) {
                    target = (Enemy2) enemies
                            .get(i);
                    break;
                }
            }
        }
        aIndex.frame++;
        showKnockoutText(aIndex);

        // Frame 6 starts the cast: target flags are cleared, the sheet is loaded and the two
        // opening effects (sequences 0 and 1) are made. Earlier frames only tick.
        if (aIndex.frame == 6) {// 回合开始
            clearFlags(enemyList);
            createSprite(aIndex);
            // 产生魔法对象
            addProjectileEffect(aIndex, target,
                    bodySprite, 0, aIndex.x, aIndex.y, 0, false, false);
            addProjectileEffect(aIndex, target,
                    bodySprite, 1, aIndex.x, aIndex.y, 0, false, false);
            aIndex.setLayer((byte) 1);
            aIndex.setAction(4);
            attackLocked = true;
            if (aIndex.front) {
                calcTotalDamage((Enemy2) aIndex);
            }
            aIndex.bonus = Game.rules
                    .bonusFor(aIndex.kind,
                            aIndex.level);
            aIndex.baseBonus = aIndex.bonus;
        } else if (aIndex.frame > 6) {
            for (int i = 0; i < effectList.size(); i++) {
                Effect item = (Effect) effectList.get(i);
                if (item.effectType == -15 && item.ownerKind == aIndex.kind) {
                    switch (item.magicState) {// 魔法状态
                        case 0:// 魔法起始
                            if (item.isAnimationDone()) {
                                item.setAction(11);
                            }
                            break;
                        case 1:// 魔法向上升
                            if (!item.finished) {
                                // The rise stops at targetY. dy drops by 1 on every even caster
                                // frame, so the climb speeds up. At the top it waits five frames,
                                // then switches to the casting sequence: 2 for front, 8 for back.
                                if (item.y + item.dy > item.targetY) {
                                    item.y += item.dy;
                                    if (aIndex.frame > 4
                                            && aIndex.frame % 2 == 0) {
                                        item.dy -= 1;
                                    }
                                } else {// 魔法达到指定高度
                                    item.y = item.targetY;
                                    item.frame++;
                                    if (item.frame > 4) {
                                        item.setLayer((byte) 1);
                                        if (aIndex.front) {
                                            item.setSequence(2, (byte) 1);
                                        } else {
                                            item.setSequence(
                                                    8,
                                                    (byte) 1);
                                        }
                                        item.homeY = aIndex.homeY + 1;
                                        item.frame = 0;
                                        item.finished = true;
                                    }
                                }
                                // The caster is held at animation frame 2 while its magic is
                                // rising or casting.
                                if (aIndex.getFrame() > 2) {
                                    aIndex.setFrame(2);
                                }
                            } else {// 魔法中
                                // Sequences 2 and 8 are the casting loop. Five finished loops
                                // switch to 3 or 9, and every other frame after that spawns
                                // projectiles.
                                if (item.getAction() == 2 || item.getAction() == 8) {
                                    if (item
                                            .isAnimationDone()) {
                                        item.frame++;
                                        if (item.frame == 1
                                                && blinkTimer == 0) {
                                            // blinkTimer is started only when it is idle, so
                                            // repeat loops do not restart it.
                                            blinkTimer = 6;
                                        }
                                        if (item.frame > 4) {
                                            item.homeY = aIndex.homeY + 1;
                                            item.setLayer((byte) 0);
                                            if (aIndex.front) {
                                                item.setSequence(3, (byte) 0);
                                            } else {
                                                item.setSequence(
                                                        9,
                                                        (byte) 0);
                                            }
                                            item.frame = 0;
                                        }
                                    }
                                } else {
                                    item.frame++;
                                    // This draw's result is unused, but it still advances the
                                    // random sequence used by the draw below.
                                    Gfx.randomRange(0, 100);
                                    // (frame % 3 - 1) cycles through 0, 1, -1, times a quarter of
                                    // the frame height. With a height of 40 the spawn y shifts by
                                    // 0, 10 or -10.
                                    int dircol = (item.frame % 3 - 1)
                                            * (item.frameHeight(item.step) / 4);
                                    boolean bullet2 = false;
                                    // Once the target has taken maxHits, the spawner closes
                                    // itself. Its last projectile is sent with dealsDamage false
                                    // and endsTurn true, so its explosion sets turnOver instead of
                                    // hitting.
                                    if (target.hitsTaken < aIndex.maxHits) {
                                        if (item.frame % 2 == Gfx
                                                .randomRange(0, 1)) {
                                            bullet2 = true;
                                        }
                                        if (aIndex.front) {
                                            addProjectileEffect(
                                                    aIndex,
                                                    target,
                                                    bodySprite,
                                                    2,
                                                    item.x
                                                            - item
                                                            .frameWidth(item.step)
                                                            / 3,
                                                    item.y - dircol,
                                                    dircol, bullet2, false);
                                        } else {
                                            addProjectileEffect(
                                                    aIndex,
                                                    target,
                                                    bodySprite,
                                                    2,
                                                    item.x
                                                            + item
                                                            .frameWidth(item.step)
                                                            / 3,
                                                    item.y - dircol,
                                                    dircol, bullet2, false);
                                        }
                                    } else {
                                        item.setAction(11);
                                        if (aIndex.front) {
                                            addProjectileEffect(
                                                    aIndex,
                                                    target,
                                                    bodySprite,
                                                    2,
                                                    item.x
                                                            - item
                                                            .frameWidth(item.step)
                                                            / 3,
                                                    item.y - dircol,
                                                    dircol, false, true);
                                        } else {
                                            addProjectileEffect(
                                                    aIndex,
                                                    target,
                                                    bodySprite,
                                                    2,
                                                    item.x
                                                            + item
                                                            .frameWidth(item.step)
                                                            / 3,
                                                    item.y - dircol,
                                                    dircol, false, true);
                                        }
                                    }
                                }
                            }
                            break;
                        case 2:// 魔法向目标移动
                            item.x += item.dx;
                            item.y += item.dy;
                            // 生成爆开的魔法
                            if (item.y > target.homeY
                                    - target.frameHeight(target
                                    .getAction()) / 4) {
                                addProjectileEffect(
                                        aIndex, target, bodySprite,
                                        3, item.x + 10,
                                        item.y - 10, 0,
                                        item.dealsDamage,
                                        item.endsTurn);
                                item.setLayer((byte) 2);
                                item.setAction(11);
                            }
                            break;
                        case 3:// 爆开
                            if (item.isAnimationDone()) {
                                item.setLayer((byte) 2);
                                item.state = 11;
                                if (item.endsTurn) {
                                    aIndex.turnOver = true;// 本轮结束
                                }
                            }
                            // 同一帧只判定一次
                            if (collides(item, target) && item.lastHitFrame != item.getFrame()) {
                                if (!soundMuted) {
                                    playEffect(24, false);
                                }
                                if (item.dealsDamage
                                        && target.hitsTaken < aIndex.maxHits) {
                                    item.lastHitFrame = item.getFrame();
                                    // 对目标发出伤害
                                    performAttack(aIndex, target, true, true);
                                    target.hitsTaken += 1;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            // 魔法爆开后子弹结束和人物移动结束
            if (aIndex.frame > 40) {
                if (aIndex.turnOver
                        && aIndex.frame > 40) {
                    resetPosition(aIndex);
                    attackLocked = false;
                    effectActive = false;
                    resetPosition(aIndex);
                    aIndex.setAction(0);
                    aIndex.setLayer((byte) 0);
                    aIndex.turnFlag = 1;// 攻击结束
                    aIndex.frame = 0;
                    this.actionMode = 5;
                    if (aIndex.boosted) {
                        aIndex.boosted = false;
                        aIndex.boostValue = 0;
                    }
                    tickBuff(aIndex);
                    if (autoMode) {
                        idleTimer = 0;
                    }
                    messageList.clear();
                    if (effectList.size() == 0) {
                        endTurn();
                    } else {
                        // endTurn runs only when no effect owned by this caster's kind is left. An
                        // empty list ends the turn at once. Otherwise the scan stops at the first
                        // owned effect, or ends the turn on reaching the last index.
                        for (int j = 0; j < effectList.size(); j++) {
                            if (((Effect) effectList
                                    .get(j)).ownerKind == aIndex.kind) {
                                break;
                            } else {
                                if (j == effectList.size() - 1) {
                                    endTurn();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 检测删除无效单位索引
     *
     * @param list
     */
    private static void removeDead(ObjectList list) {
        if (list.size() == 0) {
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            Combatant item = (Combatant) list.get(i);
            if (item.state == 11 || item == null) {
                list.removeAt(i);
                // The cursor goes back to 0 after any removal, because the removed entry may have
                // been before it. i steps back so the shifted item is not skipped.
                list.cursor = 0;
                i--;
            }
        }
    }

    private void updateEnemyTurn(Combatant aIndex) {
        aIndex.frame++;
        showKnockoutText(aIndex);
        if (aIndex.frame == 6) {// 回合开始
            createSprite(aIndex);
            clearFlags(enemies);
            clearFlags(enemyList);
            if (aIndex.front) {
                aIndex.bonus = Game.rules
                        .bonusFor(aIndex.kind,
                                aIndex.level);
                aIndex.baseBonus = aIndex.bonus;
                calcTotalDamage((Enemy2) enemies
                        .get((enemies
                                .indexOf(aIndex))));
            }
            if (aIndex.front) {
                aIndex.setLayer((byte) 1);
                aIndex.setAction(3);
            }
            aIndex.step = 0;
        } else if (aIndex.frame > 6) {
            // A front attacker waits until its current frame has a box flagged 1. A back attacker
            // always starts at frame 10. The red tint lasts until the turn ends.
            if (!aIndex.started) {
                if (aIndex.front) {
                    if (canActThisTurn(aIndex)) {
                        aIndex.started = true;
                        setFlashing(false);
                        tintColor = 0xff0000;
                    }
                } else {
                    if (aIndex.frame == 10) {
                        aIndex.started = true;
                        setFlashing(false);
                        tintColor = 0xff0000;
                    }
                }
            } else {
                if (aIndex.frame % 2 == 0) {
                    // curveC holds x,y pairs, so step moves by 2 and the bound keeps step+1 inside
                    // the array. With 16 values this makes 8 bullets at steps 0 to 14. After that,
                    // step keeps growing but no more bullets are made.
                    if (aIndex.step < curveC.length - 1) {
                        // 生成气弹
                        Effect bullet = new Effect(
                                bodySprite,
                                (aIndex.front ? 0 : screenWidth / 2)
                                        + curveC[aIndex.step],
                                curveC[aIndex.step + 1]);
                        bullet.effectType = -13;
                        bullet.ownerKind = aIndex.kind;
                        bullet.setLayer((byte) 2);
                        bullet.setSequence(0, (byte) 2);
                        effectList.add(bullet);
                        actors.add(bullet);
                    }
                    aIndex.step += 2;
                }
                ObjectList sprites;
                if (aIndex.front) {
                    sprites = enemyList;
                } else {
                    sprites = enemies;
                }
                for (int w = 0; w < sprites.size(); w++) {
                    Combatant target = (Combatant) sprites.get(w);
                    // turnOver is copied from each flagged target in turn, so the last flagged
                    // target decides it.
                    if (target.targeted) {
                        if (target.turnOver) {
                            aIndex.turnOver = true;// 不能再行动
                        } else {
                            aIndex.turnOver = false;
                        }
                        for (int s = 0; s < effectList.size(); s++) {
                            Effect item = (Effect) effectList.get(s);
                            if (item.ownerKind == 13
                                    && item.effectType == -13
                                    && target.hitsTaken < aIndex.maxHits
                                    && collides(item, target)) {
                                if (item.lastHitFrame != item
                                        .getFrame()) {
                                    item.lastHitFrame = item.getFrame();
                                    if (aIndex.front) {
                                        performAttack(aIndex, target, true, true);
                                    } else {
                                        applyAttack(aIndex, target, true);
                                    }
                                    target.hitsTaken += 1;
                                }
                            }
                        }
                        // A target that has taken maxHits is marked turnOver, which ends the
                        // attacker's turn on a later pass.
                        if (target.hitsTaken >= aIndex.maxHits) {
                            target.turnOver = true;
                        }
                    }
                }
                // 回合结束
                if (aIndex.turnOver
                        && aIndex.frame > 31) {
                    attackLocked = false;
                    aIndex.lastHitFrame = 0;
                    tintColor = 0xffffff;
                    resetPosition(aIndex);
                    aIndex.setAction(0);
                    aIndex.setLayer((byte) 0);
                    aIndex.turnFlag = 1;// 攻击结束
                    aIndex.frame = 0;
                    if (aIndex.boosted) {
                        aIndex.boosted = false;
                        aIndex.boostValue = 0;
                    }
                    this.actionMode = 5;
                    tickBuff(aIndex);
                    if (autoMode) {
                        idleTimer = 0;
                    }
                    messageList.clear();
                }
            }
        }
    }

    /**
     * 逆序交换索引
     *
     * @param list
     */
    private static void refreshMenu(ObjectList list) {
        // This moves the targeted flags one place toward higher indices, and the last wraps to
        // index 0. For example, [T,F,F] becomes [F,T,F]. The list must not be empty.
        boolean actored = ((Combatant) list
                .get(list.size() - 1)).targeted;
        for (int i = list.size() - 1; i >= 0; i--) {
            if (i == 0) {
                ((Combatant) list.get(i)).targeted = actored;
            } else {
                ((Combatant) list.get(i)).targeted = ((Combatant) list
                        .get(i - 1)).targeted;
            }
        }
    }

    /**
     * 判断是否能行动
     *
     * @param aIndex
     * @return
     */
    private static boolean canActThisTurn(Combatant aIndex) {
        // True when any box in the current frame is flagged 1, which is the same flag collides
        // requires on the attacker side.
        if (aIndex.boxCount() > 0) {
            for (int k = 0; k < aIndex.boxCount(); k++) {
                if (aIndex.boxValue(k, (byte) 1) == 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 改变显示状态
     */
    public static void setScreenMode(int aL) {
        for (int i = 0; i < actors.size(); i++) {
            Combatant aIndex = (Combatant) actors.get(i);
            // Removed actors are skipped. Every live actor with id aL has its info display
            // toggled.
            if (!aIndex.removed) {
                if (aIndex.info.id == aL) {
                    aIndex.showInfo = !aIndex.showInfo;
                }
            }
        }
    }

    /**
     * 交换索引
     *
     * @param list
     */
    private static void flushMenu(ObjectList list) {
        // This moves the targeted flags one place toward lower indices, and index 0 wraps to the
        // end. For example, [T,F,F] becomes [F,F,T]. The list must not be empty.
        boolean actored = ((Combatant) list.get(0)).targeted;
        for (int i = 0; i < list.size(); i++) {
            if (i == list.size() - 1) {
                ((Combatant) list.get(i)).targeted = actored;
            } else {
                ((Combatant) list.get(i)).targeted = ((Combatant) list.get(i + 1)).targeted;
            }
        }
    }

    /**
     * 刚开始的位置
     *
     * @param aIndex
     */
    private static void resetPosition(Combatant aIndex) {
        aIndex.x = aIndex.homeX;
        aIndex.y = aIndex.homeY;
        // Every reset also zeroes the shared hit and miss counters, for all combatants.
        missCount = 0;
        hitCount = 0;
    }

    /**
     * 每个攻击过程结束
     *
     * @param aIndex
     */
    private void stepAction(Combatant aIndex) {
        int nativeIndex = 0;
        switch (aIndex.status) {
            case 1:
                if (aIndex.statusValues[0] != null) {
                    aIndex.damage += aIndex.statusValues[0][0];
                    aIndex.setAction(6);
                } else {
                    // With no value queued for status 1 nothing happens, and the queue shift below
                    // is skipped too.
                    return;
                }
                addDamageText(aIndex, !aIndex.front,
                        aIndex.statusValues[0][0], 0);
                showDamageText(aIndex.status, aIndex);
                nativeIndex = 0;
                break;
            case 2:
                aIndex.damage += 1;
                aIndex.setAction(6);
                addDamageText(aIndex, !aIndex.front, 1, 0);
                showDamageText(aIndex.status, aIndex);
                nativeIndex = 1;
                break;
            case 3:
                // The -10 boost is set before the retreat check and is zeroed again if the unit
                // retreats.
                aIndex.boostValue = -10;
                if (aIndex.front) {
                    aIndex.bonus = aIndex.statusValues[2][0];
                    aIndex.baseBonus = aIndex.bonus;
                    addDamageText(aIndex, !aIndex.front,
                            aIndex.bonus, 2);
                }
                if (aIndex.info.typeId == 3001) {
                    Enemy npc = (Enemy) aIndex;
                    if (!npc.noRetreat) {
                        // A 3001 unit without noRetreat whose hp is under drawBackground(maxHp,
                        // 30) leaves this status instead. Status becomes 7, slot 2 and boostValue
                        // are cleared, and it returns before finished or turnFlag are set.
                        if (npc.stats.hp < drawBackground(
                                npc.stats.maxHp, 30)) {
                            aIndex.status = 7;
                            aIndex.statusValues[2] = null;
                            aIndex.boostValue = 0;
                            return;
                        }
                    }
                }
                aIndex.finished = true;
                aIndex.turnFlag = 1;// 攻击结束
                showDamageText(aIndex.status, aIndex);
                nativeIndex = 2;
                break;
            case 4:
                // hpDelta is minus drawBackground(maxHp, 30), so it grows with maximum hp.
                aIndex.hpDelta = -drawBackground(aIndex
                        .getMaxHp(), 30);
                aIndex.damage += aIndex.statusValues[3][0];
                aIndex.setAction(6);
                addDamageText(aIndex, !aIndex.front,
                        aIndex.statusValues[3][0], 0);
                showDamageText(aIndex.status, aIndex);
                nativeIndex = 3;
                break;
            case 5:
                if (aIndex.info.typeId == 3001) {
                    Enemy npc = (Enemy) aIndex;
                    if (!npc.noRetreat) {
                        if (npc.stats.hp < drawBackground(
                                npc.stats.maxHp, 30)) {
                            aIndex.status = 7;
                            aIndex.statusValues[2] = null;
                            aIndex.boostValue = 0;
                            return;
                        }
                    }
                }
                showDamageText(5, aIndex);
                aIndex.finished = true;
                aIndex.turnFlag = 1;// 攻击结束
                nativeIndex = 4;
                break;
            // Any status outside 1 to 5 still falls through to the shift below on statusValues[0].
            default:
                nativeIndex = 0;
                break;
        }
        if (aIndex.info.typeId > 3000
                && aIndex.statusValues[nativeIndex] != null) {
            // For typeId above 3000 the queue is first cut to its last value only. The shift below
            // then empties it, so such units use one value and end the status at once. For
            // example, [5,3,2] becomes [2], then null with status 7.
            int[] moving = {aIndex.statusValues[nativeIndex][aIndex.statusValues[nativeIndex].length - 1]};
            aIndex.statusValues[nativeIndex] = moving;
        }
        // Status 2 never uses up its queue. Every other status drops the first value each step.
        // When only one value is left, the queue becomes null and status is set to 7. For example,
        // [5,3,2] becomes [3,2].
        if (aIndex.status != 2) {
            if (aIndex.statusValues[nativeIndex] != null) {
                if (aIndex.statusValues[nativeIndex].length > 1) {
                    int[] moving = new int[aIndex.statusValues[nativeIndex].length - 1];
                    for (int i = 0; i < moving.length; i++) {
                        moving[i] = aIndex.statusValues[nativeIndex][i + 1];
                    }
                    aIndex.statusValues[nativeIndex] = moving;
                } else {
                    aIndex.statusValues[nativeIndex] = null;
                    aIndex.status = 7;
                }
            }
        }
    }

    /**
     * 释放战斗的中活动对象
     */
    private void releaseResources() {
        if (autoMode) {
            frameCounter = 0;
        }
        for (int i = 0; i < enemies.size(); i++) {
            Enemy2 aIndex = (Enemy2) enemies
                    .get(i);
            // stats.id is set back to originalId before each sprite is released.
            aIndex.stats.id = aIndex.originalId;
            aIndex.getSprite().release();
        }
        for (int i = 0; i < enemyList.size(); i++) {
            Enemy aIndex = (Enemy) enemyList.get(i);
            aIndex.stats.id = aIndex.originalId;
            if (aIndex.getSprite() != null) {
                aIndex.getSprite().release();
            }
        }
        // The lists are set to null, so the controller must be set up again before another battle.
        enemyList.clear();
        enemyList = null;
        messageList.clear();
        messageList = null;
        enemies.clear();
        enemies = null;
        background = null;
        backgroundImage = null;
        currentLevel = 0;
        listScroll = 0;
        dragState = 0;
        drops.clear();
        drops = null;
        actionMode = 5;
        // The five effect sheets are loaded together, so the check on the first one covers all
        // five.
        if (bemagicAnimation != null) {
            bemagicAnimation.release();
            bulletSprite.release();
            backLayer.release();
            frameD.release();
            frontLayer.release();
        }
        if (bodySprite != null) {
            bodySprite.release();
            bodySprite = null;
        }
        cursorImage = null;
        iconImage = null;
        cameraView = null;
        barImage = null;
        backdrop = null;
        fontImage = null;
    }

    /**
     * @return idleTimer 是否不为 3
     */
    public final boolean isRunning() {
        return idleTimer != 3;
    }

    /**
     * 攻击目标
     */
    public final void beginMove(int caster, int target, int skillId, int maxTarget, int frontHit, int ignoreDef) {
        autoMode = true;
        Combatant actor = null;
        for (int i = 0; i < actors.size(); i++) {
            Combatant cur = (Combatant) actors
                    .get(i);
            if (!cur.removed) {
                // Caster and target are found by info.id. If both ids match the same actor, both
                // blocks run on it. The list cursor points at whichever match came last.
                if (cur.info.id == caster) {
                    // frontSide records the caster's side. A front caster aims at enemyList, a
                    // back caster at enemies.
                    if (cur.front) {
                        frontSide = true;
                        enemies.cursor = enemies
                                .indexOf(cur);
                    } else {
                        frontSide = false;
                        enemyList.cursor = enemyList
                                .indexOf(cur);
                    }
                    cur.frame = 0;
                    actor = cur;
                }
                if (cur.info.id == target) {
                    if (cur.front) {
                        enemies.cursor = enemies
                                .indexOf(cur);
                    } else {
                        enemyList.cursor = enemyList
                                .indexOf(cur);
                    }
                    cur.frame = 0;
                    if (maxTarget == 1) {
                        cur.releasable = true;
                    } else {
                        cur.releasable = false;
                    }
                    if (frontHit == 1) {
                        cur.frontHit = true;
                    } else {
                        cur.frontHit = false;
                    }
                    cur.ignoreDefense = ignoreDef;
                }
            }
        }
        if (actor != null) {
            autoMode = true;
            // 单体攻击
            if (skillId == -1) {
                if (frontSide) {
                    for (int var = 0; var < enemyList.size(); var++) {
                        if (var == enemyList.cursor) {
                            ((Enemy) enemyList.get(var)).targeted = true;
                            ((Enemy) enemyList.get(var))
                                    .ignoreDefense = ignoreDef;
                        } else {
                            ((Enemy) enemyList.get(var)).targeted = false;
                        }
                    }
                } else {
                    for (int var = 0; var < enemies.size(); var++) {
                        if (var == enemies.cursor) {
                            ((Enemy2) enemies
                                    .get(var)).targeted = true;
                            ((Enemy2) enemies
                                    .get(var))
                                    .ignoreDefense = ignoreDef;
                        } else {
                            ((Enemy2) enemies
                                    .get(var)).targeted = false;
                        }
                    }
                }
                actor.actionType = 1;
                actor.maxHits = 1;
            } else {
                int skillIndex = 0;
                // With no skills the first skill slot, index 0, is used.
                if (actor.info.skills.size() > 0) {
                    skillIndex = ((int[]) actor.info.skills
                            .get(skillId))[0];
                } else {
                    skillIndex = 0;
                }
                if (actor.front) {
                    selectSkill(((Enemy2) actor), skillIndex);
                } else {
                    setHitValue2(((Enemy) actor),
                            skillIndex);
                }
                if (actor.targetCount == 1) {// 单体
                    if (frontSide) {
                        for (int var = 0; var < enemyList.size(); var++) {
                            if (var == enemyList.cursor) {
                                ((Enemy) enemyList
                                        .get(var)).targeted = true;
                                ((Enemy) enemyList
                                        .get(var)).ignoreDefense = ignoreDef;
                            } else {
                                ((Enemy) enemyList
                                        .get(var)).targeted = false;
                            }
                        }
                    } else {
                        for (int var = 0; var < enemies.size(); var++) {
                            if (var == enemies.cursor) {
                                ((Enemy2) enemies
                                        .get(var)).targeted = true;
                                ((Enemy2) enemies
                                        .get(var))
                                        .ignoreDefense = ignoreDef;
                            } else {
                                ((Enemy2) enemies
                                        .get(var)).targeted = false;
                            }
                        }
                    }
                } else if (actor.targetCount > 1) {
                    if (frontSide) {
                        for (int var = 0; var < enemyList.size(); var++) {
                            ((Enemy) enemyList.get(var))
                                    .ignoreDefense = ignoreDef;
                        }
                    } else {
                        for (int var = 0; var < enemies.size(); var++) {
                            ((Enemy2) enemies
                                    .get(var)).ignoreDefense = ignoreDef;
                        }
                    }
                }
                actor.finished = false;
                actor.frame = 0;
            }
            actor.finished = false;
            actor.frame = 0;
            // idleTimer 1 marks an action in progress. isRunning stays true until it reaches 3.
            idleTimer = 1;
            phase = 2;
            actionMode = 3;
            messageList.clear();
        }
    }
}
