package com.game.battle;

import com.app.gfx.Gfx;
import com.app.gfx.KeyState;
import com.app.gfx.ObjectList;
import dream.Game;

public final class BattleController
{

    /**
     * The static lists and frameTick are shared by every instance.
     */
    private static ObjectList actors;
    public static ObjectList messageList;
    private static ObjectList activeActors;
    public static long frameTick;
    public boolean turnDone;
    private int retryCount;
    private ObjectList enemies;
    private ObjectList enemyList;
    private ObjectList effectList;
    private boolean counterFlag;

    /** 游戏当前阶段 */
    public int phase;

    public boolean autoMode = false;

    private boolean autoBattle = true;
    /**
     * Mode 5 dispatches to handleInput2 and is the mode restored for each new hero.
     */
    private int actionMode = 5;

    /**
     * 敌方回合推进：为当前敌方单位选择目标与行动，或切换到下一个可行动的敌方单位
     */
    private void advanceTurn() {
        int i = 0;
        if (!autoBattle && enemyList.size() > 0) {
            Enemy me = (Enemy) enemyList.get(enemyList.cursor);
            if (me.busy == 0) {
                turn: switch (me.mode) {
                case 0:
                    if (enemies.size() > 0 && me.kind == 0) {
                        if (me.dead) {
                            me.done = true;
                            break;
                        }
                        int j = 0;
                        while (true) {
                            if (j >= enemies.size()) {
                                if (me.isBoss) {
                                    switch (me.monsterInfo.typeId) {
                                    case 3001:
                                        // 生命低于三成时使用一次恢复
                                        if (!me.healUsed && me.monsterInfo.curHp < drawBackground(me.monsterInfo.maxHp, 30)) {
                                            me.recovering = true;
                                            me.attManager = 5;
                                            me.marked = false;
                                            me.guard = 1;
                                            enemyList.cursor = enemyList.indexOf(me);
                                            executeUnitAction(1, enemyList);
                                            me.selected = true;
                                            me.highlighted = false;
                                            me.step = 0;
                                            me.healUsed = true;
                                        } else {
                                            enemies.cursor = pickRandomTarget();
                                            if (Gfx.randomRange(0, 100) < 40 && me.monsterInfo.skills.size() > 0) {
                                                int pick = Gfx.randomRange(0, me.monsterInfo.skills.size() - 1);
                                                setHitValue2(me, ((int[]) me.monsterInfo.skills.get(pick))[0]);
                                            } else {
                                                me.attManager = 1;
                                            }
                                        }
                                        messageList.update();
                                        me.mode = 2;
                                        me.step = 0;
                                        refreshSelection(enemies);
                                        break;
                                    case 3002:
                                    case 3003:
                                    case 3004:
                                    case 3005:
                                        enemies.cursor = pickRandomTarget();
                                        if (Gfx.randomRange(0, 100) <= 100 && me.monsterInfo.skills.size() > 0) {
                                            int pick = Gfx.randomRange(0, me.monsterInfo.skills.size() - 1);
                                            setHitValue2(me, ((int[]) me.monsterInfo.skills.get(pick))[0]);
                                        } else {
                                            me.attManager = 1;
                                        }
                                        messageList.update();
                                        me.mode = 2;
                                        me.step = 0;
                                        refreshSelection(enemies);
                                        break;
                                    case 3006:
                                    case 3007:
                                    case 3008:
                                    case 3009:
                                        // Once actionsLeft reaches zero the boss rests for a turn
                                        // and reloads one action per skill.
                                        if (me.actionsLeft == 0) {
                                            me.resting = true;
                                            me.done = true;
                                            me.mode = 1;
                                            me.actionsLeft = me.monsterInfo.skills.size();
                                            break;
                                        }
                                        // With targetIndex -1 the cursor stays as it is and
                                        // actionsLeft is not spent. A dead or kind 8 target falls
                                        // back to a random one.
                                        if (me.targetIndex != -1) {
                                            if (!((Hero) enemies.get(me.targetIndex)).dead && ((Hero) enemies.get(me.targetIndex)).kind != 8) {
                                                enemies.cursor = me.targetIndex;
                                            } else {
                                                enemies.cursor = pickRandomTarget();
                                            }
                                            me.actionsLeft--;
                                        }
                                        setHitValue2(me, me.guard);
                                        messageList.update();
                                        me.mode = 2;
                                        me.step = 0;
                                        refreshSelection(enemies);
                                        // This branch leaves step at -1, not 0.
                                        me.step--;
                                        break;
                                    default:
                                        break;
                                    }
                                    break;
                                }
                                enemies.cursor = pickRandomTarget();
                                if (Gfx.randomRange(0, 100) < 40 && me.monsterInfo.skills.size() > 0) {
                                    int pick = Gfx.randomRange(0, me.monsterInfo.skills.size() - 1);
                                    setHitValue2(me, ((int[]) me.monsterInfo.skills.get(pick))[0]);
                                } else {
                                    me.attManager = 1;
                                }
                                messageList.update();
                                me.mode = 2;
                                me.step = 0;
                                refreshSelection(enemies);
                                break;
                            }
                            Combatant member = (Hero) enemies.get(j);
                            // Finding a hero that is not kind 8 and is dead or has hp above 0
                            // leaves the loop with no action chosen. An action is picked only when
                            // the scan reaches the end.
                            if (member.kind != 8 && (member.dead || member.hp > 0)) {
                                break;
                            }
                            j++;
                        }
                    }
                    break;
                case 1:
                    // The first enemy that is neither done nor dead takes over the cursor.
                    for (int k = 0; k < enemyList.size(); k++) {
                        Enemy e = (Enemy) enemyList.get(k);
                        if (!e.done && !e.dead) {
                            enemyList.cursor = k;
                            e.setAnim(0);
                            break turn;
                        }
                    }
                    // The enemy phase ends only after every hero has stopped being busy. Then
                    // frameTick restarts for phase 5.
                    for (; i < enemies.size(); i++) {
                        if (((Hero) enemies.get(i)).busy != 0) {
                            break turn;
                        }
                    }
                    messageList.update();
                    phase = 5;
                    frameTick = 0L;
                    break;
                case 2:
                    spawnEffect(me);
                    break;
                default:
                    break;
                }
            }
        }
    }

    /** 从 enemies 中随机挑选目标，跳过 kind 为 8 或已死亡的单位；重试超过 40 次时返回 0 */
    private int pickRandomTarget() {
        // A single entry is returned without checking kind or dead.
        if (enemies.size() == 1) return 0;
        // retryCount carries over between calls and is reset only here. After 41 misses, index 0
        // is returned without checking it.
        if (retryCount > 40) { retryCount = 0; return 0; }
        int idx = Gfx.randomRange(0, enemies.size() - 1);
        if (((Hero) enemies.get(idx)).kind == 8 || ((Hero) enemies.get(idx)).dead) {
            retryCount++;
            return pickRandomTarget();
        }
        return idx;
    }

    /** 按百分比折算：返回 attack 的 magic% */
    public static int drawBackground(int attack, int magic) 
    {
        // The result is attack * magic / 100, truncated toward zero, e.g. (200, 30) gives 60 and
        // (-7, 30) gives -2. The product attack * magic * 100 must fit in an int.
        return attack * magic * 100 / 10000;
    }

    /**
     * 战斗伤害计算，并判定是否附加状态异常
     *
     * @param me     攻击者
     * @param target 被攻击者
     * @return 伤害值
     */
    private int calcDamage2(Combatant me, Combatant target) {
        int result = 1;
        // In autoMode a critRoll set earlier is kept for the status roll.
        if (!autoMode) target.critRoll = false;

        ObjectList paths = null;
        if (me.attManager != 1) {
            paths = Game.T_S.effectPaths(me.guard, me.hitRate);
        }
        int damage;
        switch (me.attManager) {
        case 1:
            // A plain attack scales (attack - defense) by the crit percent, then by calcDamage,
            // then halves it. With 100 and 100 percent, 100 gives 50.
            damage = drawBackground(drawBackground(drawBackground(me.attack() - target.defense(), calcDamageCrit(me, target, false)), calcDamage(me, target)), 50);
            break;
        case 2:
            // A skill reads entry 0 of paths: [2] is the power percent and [row + 5] the row
            // modifier. paths is null for plain attacks, so these branches need a non-empty list.
            damage = drawBackground(drawBackground(drawBackground(drawBackground(me.attack() - target.defense(), ((int[])paths.get(0))[2]), ((int[])paths.get(0))[target.row + 5]), calcDamageCrit(me, target, true)), calcDamage(me, target));
            break;
        case 3:
        case 4:
        case 6:
            damage = drawBackground(drawBackground(drawBackground(drawBackground(me.magic() - target.defense()/2, ((int[])paths.get(0))[2]), ((int[])paths.get(0))[target.row + 5]), calcDamageCrit(me, target, true)), calcDamage(me, target));
            break;
        default:
            damage = 0;
            break;
        }
        // 状态异常判定
        if(target.row >= me.rowCount - 1) {
            boolean hit = false;
            if(target.critRoll) {
                hit = Gfx.randomRange(0, 100) < 50;
                counterFlag = true;
            }
            if(paths != null && paths.size() > 0) {
                int randomChance = ((int[])paths.get(0))[4];
                if(Gfx.randomRange(0, 100) < randomChance)
                    hit = true;
            }
            if(hit) {
                if(!target.dead) {
                    target.hurt = true;
                }
                // 普通攻击与技能使用不同的状态来源
                if(me.attManager == 1) {
                    moveUnit(me.info.baseDamage(), target);
                } else {
                    moveUnit(Game.T_S.cost(me.guard), target);
                }
                activeActors.update();
                // 显示被攻击者的状态描述
                showMessage(true, target);
                switch(target.statusType) {
                case 1:
                    showMessage(true, "流血了！", 0xff0000, 0xff0000);
                    break;
                case 2:
                    showMessage(true, "中毒了！", 0x65c410, 0x65c410);
                    break;
                case 3:
                    showMessage(true, "冻伤了！", 0x3e6cf0, 0x3e6cf0);
                    break;
                case 4:
                    showMessage(true, "烧伤了！", 0x39040a, 0x39040a);
                    break;
                case 5:
                    showMessage(true, "麻痹了！", 0xe2b53a, 0xe2b53a);
                    break;
                default:
                    break;
                }
            }
        }
        // 伤害结算
        if((target.info.typeId != 3003 || enemyList.indexOf(target) == enemyList.size() - 1) && damage > 0) {
            // A guarding attacker using a multi-hit skill keeps a quarter, e.g. 100 - 75 = 25.
            // Otherwise a target with typeId above 3000 takes a third, e.g. 100 / 3 = 33.
            if(me.isGuarding) {
                if(me.attManager != 1 && Game.T_S.maxHits(me.guard) > 1)
                    return damage - drawBackground(damage, 75);
                if(target.info.typeId > 3000)
                    return damage / 3;
            }
            result = damage;
        }
        return result;
    }

    /** 对目标结算一次攻击并返回伤害值 */
    private int applyAttack(Combatant attacker, Combatant target, boolean calc_crit) {
        int result = 0;
        // Kind 8 targets are never hit and yield 0.
        if (target.kind == 8) return result;

        // autoMode applies the target's fixedDamage and skips the roll and hit effects.
        if (autoMode) {
            finishAction(target, target.fixedDamage, false, false);
            result = target.fixedDamage;
        } else {
            // Status 3 is replaced by 7 before damage is rolled.
            if (target.statusType == 3) target.statusType = 7;
            result = calcDamage2(attacker, target);
            target.hp += result;
            addDamageText(target, false, result, 0);
            addHitEffect(target, calc_crit);
            target.setAnim(6);
        }
        return result;
    }

    /** 按攻击方式与技能效果取特效文件路径 */
    private static String getEffectPath(boolean  flag, Combatant chr)
    {
        // Attack modes 1 and those without a case, and mode 4 with an unlisted effect kind, yield
        // null.
        switch(chr.attManager)
        {

        case 2:
            switch(Game.T_S.effectKind(chr.guard))
            {

            default:
                return "/hero/efe_(m.j.x.f)_001.j10";

            case 3:
                return "/hero/efe_Estate.j10";

            case 10:
                return "/hero/effe_(a)_003.j10";

            case 59:
                return "/hero/effe_(a)_007.j10";
            }

        case 3:
        case 6:
            switch(Game.T_S.effectKind(chr.guard))
            {
            default:
                return "/hero/effect_recover.j10";

            case 55:
                return "/hero/effe_(c)_004.j10";

            case 57:
                return "/hero/effe_(a)_004.j10";

            case 58:
                return "/hero/effe_(b)_005.j10";

            case 26:
                return "/hero/efe_(m.j.x.f)_001.j10";

            case 2:
                return "/hero/efe_(b)_002.j10";

            case 25:
                return "/hero/efe_(j.l.c.y)_015.j10";

            case 24:
                return "/hero/efe_(s.a.b.c)_001.j10";

            case 12:
                return "/hero/efe_(c)_08.j10";

            case 54:
                return "/hero/effe_(a)_002.j10";

            case 51:
                return "/hero/effe_(a)_001.j10";

            case 52:
                return "/hero/effe_(s)_001.j10";
            }

        case 4:
            switch(Game.T_S.effectKind(chr.guard))
            {
            default:
                return null;

            case 50:
                return "/hero/efe_(s)_003.j10";

            case 52:
                return "/hero/effe_(s)_001.j10";

            case 53:
                return "/hero/effe_(a)_006.j10";

            case 56:
                return "/hero/effe_(s)_004.j10";

            case 26:
                return "/hero/efe_(m.j.x.f)_001.j10";

            case 43:
                return "/hero/effe_(s)_005.j10";

            case 60:
                return "/hero/effe_(a)_009.j10";

            case 61:
                return "/hero/effe_(s)_002.j10";
            }

        case 5:
            return "/hero/effect_recover.j10";
        }
        return null;
    }

    /**
     * 按目标数量设置列表中各单位的选中状态
     *
     * @param tc      目标数量
     * @param list    战斗列表
     */
    private static void executeUnitAction(int tc, ObjectList list) {
        // When tc exceeds the list size every unit is selected. Only live, non-kind-8 units have
        // highlighted and marked cleared.
        if (tc > list.size()) {
            int count = list.size();
            for (int i = 0; i < count; i++) {
                Combatant unit = (Combatant) list.get(i);
                ((Combatant) list.get(i)).selected = true;
                if (unit.kind != 8 && !unit.dead) {
                    ((Combatant) list.get(i)).highlighted = false;
                    ((Combatant) list.get(i)).marked = false;
                }
            }
        } else {
            for (int i = 0; i < list.size(); i++) {
                ((Combatant) list.get(i)).selected = false;
                ((Combatant) list.get(i)).highlighted = false;
                ((Combatant) list.get(i)).marked = false;
            }
            // With tc 1 only the cursor entry is selected. tc 0 leaves nothing selected, and other
            // counts select the first tc entries.
            if (tc == 1) {
                for (int i = 0; i < list.size(); i++) {
                    if (i == list.cursor) {
                        ((Combatant) list.get(i)).selected = true;
                        ((Combatant) list.get(i)).highlighted = false;
                        ((Combatant) list.get(i)).marked = false;
                    }
                }
            } else {
                for (int i = 0; i < tc; i++) {
                    Combatant unit = (Combatant) list.get(i);
                    ((Combatant) list.get(i)).selected = true;
                    if (unit.kind != 8 && !unit.dead) {
                        ((Combatant) list.get(i)).highlighted = false;
                        ((Combatant) list.get(i)).marked = false;
                    }
                }
            }
        }
    }

    /** 为单位附加状态异常 */
    private static void moveUnit(int status, Combatant unit) {
        // Slot index is status - 1. An unknown status leaves the unit unchanged.
        switch (status) {
        case 1:
            unit.statusValues[0] = null;
            unit.statusValues[0] = new int[4];
            for (int i = 0; i < unit.statusValues[0].length; i++) {
                // Bleed ticks grow by 3 percent of rangeA. For example, rangeA 200 gives 6, 12, 18
                // and 24.
                unit.statusValues[0][i] = drawBackground(unit.info.rangeA(), (i + 1) * 3);
            }
            unit.statusType = 1;
            break;
        case 2:
            unit.statusValues[1] = null;
            unit.statusValues[1] = new int[1];
            unit.statusType = 2;
            break;
        case 3:
            unit.statusValues[2] = null;
            unit.statusValues[2] = new int[3];
            for (int i = 0; i < unit.statusValues[2].length; i++) {
                unit.statusValues[2][i] = drawBackground(unit.info.rangeB(), 5);
            }
            unit.statusType = 3;
            break;
        case 4:
            unit.statusValues[3] = null;
            unit.statusValues[3] = new int[3];
            // Burn lowers offsetX by 30 percent of defense. Each tick is 2 percent of rangeA, but
            // at least 1: rangeA 40 gives 0, so 1 is used.
            unit.offsetX = -drawBackground(unit.defense(), 30);
            for (int i = 0; i < unit.statusValues[3].length; i++) {
                unit.statusValues[3][i] = drawBackground(unit.info.rangeA(), 2) > 0
                        ? drawBackground(unit.info.rangeA(), 2) : 1;
            }
            unit.statusType = 4;
            break;
        case 5:
            unit.statusValues[4] = null;
            unit.statusValues[4] = new int[2];
            for (int i = 0; i < unit.statusValues[4].length; i++) {
                unit.statusValues[4][i] = 0;
            }
            unit.statusType = 5;
            break;
        default:
            break;
        }
    }

    /** 光标上移，必要时滚动页面 */
    private static void advanceAnimation(ObjectList list) {
        if (list.size() > 0) {
            // Moving up from the first entry wraps to the last and shows the final page. For
            // example, size 10 and pageSize 4 give top 6 and bottom 9.
            list.cursor = --list.cursor < 0 ? list.size() - 1 : list.cursor;
            // 光标回绕到末项时翻到最后一页
            if (list.cursor == list.size() - 1) {
                list.bottom = list.size() - 1;
                list.top = list.bottom - list.pageSize + 1 > 0 ? list.bottom - list.pageSize + 1 : 0;
            } else {
                // Otherwise the window scrolls by one only when the cursor goes above top.
                if (list.cursor < list.top) {
                    list.top--;
                    list.bottom--;
                }
            }
        }
    }

    /** 设置每页条数并回到首项 */
    private static void resetPaging(ObjectList list, int pg) {
        list.pageSize = pg;
        list.top = 0;
        // bottom is clamped to the last entry. For example, size 3 and page 5 give 2, and an empty
        // list gives -1.
        list.bottom = list.top + list.pageSize - 1 > list.size() - 1 ? list.size() - 1 : list.top + list.pageSize - 1;
        list.cursor = 0;
    }

    private void handleBattleKeys(KeyState ks) {
        if (enemies.size() < 0) { return; }
        for (int i = 0; i < enemyList.size(); i++) {
            // 有敌方单位 kind 为 8 时不处理输入
            int kind = ((Enemy) enemyList.get(i)).kind;
            // Any kind 8 enemy blocks all key handling.
            if (kind == 8) return;
        }
        // Keys are handled only when autoBattle is true. advanceTurn runs only when it is false.
        if (!autoBattle) return;

        // 执行键盘指令
        Hero me = (Hero) enemies.get(enemies.cursor);
        keys: switch (me.mode) {
        case 0: // 等待态：处理键盘调度
            // actionMode values without a handler, such as 3, ignore the keys.
            switch (actionMode) {
            case 0: handlePlayerInput(me, ks); break;
            case 1: handleInput(me, ks); break;
            case 2: handleMenuInput(me, ks); break;
            case 4: handleAttackResult(Game.pool, me, ks); break;
            case 5: handleInput2(me, ks); break;
            case 6: handleAttackResult(me.template.skills, me, ks); break;
            default: break;
            } break;
        case 1: // 切换到下一位可行动的角色
            for (int i = 0; i < enemies.size(); i++) {
                Combatant e = (Combatant) enemies.get(i);
                // Kind 8 heroes are marked done and skipped. The next hero that is not done gets
                // the cursor and actionMode goes back to 5.
                if (e.kind == 8) {
                    e.done = true;
                } else if (!e.done) {
                    if (e.isGuarding) e.mode = 0;
                    enemies.cursor = i;
                    actionMode = 5;
                    break keys;
                }
            }
            // No hero is left to act, so phase 6 starts with frameTick reset.
            phase = 6;
            frameTick = 0L;
            break;

        case 2: // 收尾态：等待目标切换
            if (enemyList.size() > 0) checkTurnEnd(me);
            break;
        default:
            break;
        }
    }

    private void spawnEffect(Combatant unit) {
        Effect effect = new Effect(null, unit.posX, unit.posY + 1);
        effect.dx = -18;
        effect.type = 2;
        effect.labelOffset = unit.labelFor(unit.labelSlot);
        effect.tintColor = 0;
        effect.shift = -12;
        effect.lifetime = 0;
        // The effect is registered in both effectList and the shared actors list.
        effectList.add(effect);
        actors.add(effect);
    }

    private static void setHitValue2(Combatant unit, int hv) {
        unit.hitValue     = hv;
        // displayValue always mirrors the hit value set here.
        unit.displayValue = unit.hitValue;
    }

}
