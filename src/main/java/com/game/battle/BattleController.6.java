package com.game.battle;

import com.app.core.model.SkillTable;
import com.app.gfx.Gfx;
import com.app.gfx.KeyState;
import com.app.gfx.ObjectList;
import com.game.engine.graphics.Graphics;
import com.game.engine.graphics.Image;
import dream.Game;

public final class BattleController {
    public boolean autoMode = false;
    private int mapIndex = 0;
    private static int screenWidth = 240, screenHeight = 320;
    private int currentLevel = 0;
    private int dragState = 0;
    private int animIndex = 42;

    private SkillTable itemTable;
    private static boolean active;

    public static boolean paused;
    private static int barColor;
    private static int tintColor;

    private ObjectList enemies; //我方队伍
    private ObjectList enemyList; //敌方队伍
    private ObjectList effectList; //动画特效
    public static ObjectList messageList;
    private static ObjectList activeActors;

    private Image cursorImage; // 指示器图片
    public Image iconImage;
    private static Image backgroundImage;
    private Image buttonImage;
    public static long frameTick;
    private static Image fontImage; //阴影图

    public boolean finished;
    private boolean counterFlag;

    private boolean attackLocked;
    private static boolean bonusTriggered;
    public static int edgeOffset = 20;
    private int actionMode = 5;
    public int phase;
    private boolean autoPlay = true;
    public int frameCounter;
    private int idleTimer;


    private void prepareEnemySkill(Enemy enemy, int skillId) {
        // The attribute value becomes targetCount. In auto mode, executeUnitAction runs only when
        // it is above 1.
        int enemyIdx = Game.skillData.getAttr(skillId);
        enemy.targetCount = enemyIdx;
        enemy.skillId = skillId;
        enemy.usingItem = false;
        enemy.timer = 0;
        enemy.skillLevel = enemy.profile.getSkillLevel(skillId);
        // maxHits comes from index 3 of the first level-data entry, so that entry needs at least 4
        // values.
        int[] item = (int[]) Game.skillData.getLevelData(skillId, enemy.skillLevel).get(0);
        switch (Game.skillData.getType(skillId)) {
            case 1:
                actionMode = 1;
                enemyList.cursor = 0;
                enemy.targetMode = 1;
                break;
            case 2:
                enemy.targetMode = 2;
                if (enemy.skillId == 16 || enemy.skillId == 25) {
                    enemy.spreadMode = 0;
                } else {
                    enemy.spreadMode = 1;
                }
                actionMode = 1;
                enemyList.cursor = 0;
                enemy.actionDone = false;
                enemy.effectsSpawned = false;
                break;
            case 3:
            case 6:
                enemy.targetMode = Game.skillData.getType(skillId);
                enemy.actionDone = false;
                enemy.effectsSpawned = false;
                break;
            case 4:
                enemy.targetMode = Game.skillData.getType(skillId);
                enemy.actionDone = false;
                enemy.effectsSpawned = false;
                break;
            case 5:
                enemy.targetMode = 5;
                enemy.actionDone = false;
                enemy.effectsSpawned = false;
                break;
        }
        actionMode = 3;
        if (autoMode) {
            actionMode = 3;
            if (enemyIdx > 1) {
                if (enemy.targetMode == 5) {
                    executeUnitAction(enemyIdx, enemyList);
                } else {
                    executeUnitAction(enemyIdx, enemies);
                }
            }
            enemy.maxHits = item[3];
        } else {
            // Outside auto mode, type 5 skills target enemyList and always hit once. Every other
            // type targets enemies.
            if (Game.skillData.getType(skillId) == 5) {
                enemy.maxHits = 1;
                executeUnitAction(enemyIdx, enemyList);
            } else {
                enemy.maxHits = item[3];
                executeUnitAction(enemyIdx, enemies);
            }
        }
    }

    private void runEnemyAction(Enemy2 unit) {
        unit.timer++;
        showKnockoutText(unit);
        // Frame 6 is the cast frame. It spawns the sprite, fixes power for this skill level,
        // computes damage and clears the per-target hit counts.
        if (unit.timer == 6) {
            unit.effectsSpawned = false;
            createSprite(unit);

            unit.setMode((byte) 1);
            unit.setAnim(4);

            unit.power = Game.skillData.getPower(unit.skillId, unit.skillLevel);
            unit.basePower = unit.power;
            calcTotalDamage(unit);

            clearFlags(enemyList); // 清除已打标记
            // Skill 6 holds attackLocked until the action ends.
            if (unit.skillId == 6) {
                attackLocked = true;
            }
        } else if (unit.timer > 6) {
            // effectsSpawned makes sure each selected target gets its effect only once per action.
            if (unit.getEffectCount() > 0 && !unit.effectsSpawned) {
                for (int i = 0; i < enemyList.size(); i++) {
                    Combatant targetEnemy = (Enemy) enemyList.get(i);
                    if (targetEnemy.selected) {
                        addSkillEffect(targetEnemy, i, unit, 0);
                    }
                }
                unit.effectsSpawned = true;
            }
            for (int i = 0; i < effectList.size(); i++) {
                Effect effect = (Effect) effectList.get(i);
                if (effect.kind == -13) {
                    effect.timer++;
                    if (effect.isFinished()) {
                        effect.setAnim(11);
                        unit.actionDone = true;
                    }
                    if (!active && !unit.actionDone && effect.getEffectCount() > 0) {
                        if (!active && unit.skillId != 6 && unit.skillId != 21) {
                            playEffect(12, false);
                        }
                    }
                }
            }
            for (int i = 0; i < enemyList.size(); i++) {
                Combatant defender = (Enemy) enemyList.get(i);
                if (defender.selected) {
                    for (int j = 0; j < effectList.size(); j++) {
                        Effect effect = (Effect) effectList.get(j);
                        if (effect.kind == -13 && effect.targetIndex == i) {
                            if (effect.getEffectCount() > 0) {
                                for (int k = 0; k < effect.getEffectCount(); k++) {
                                    if (effect.getEffectValue(k, (byte) 1) == 0) {
                                        if (effect.effectType == 6 || unit.skillId == 21) {
                                            if (!active && bonusTriggered == false) {
                                                playEffect(12, true);
                                                bonusTriggered = true;
                                            }
                                        } else {
                                            counterFlag = true;
                                        }
                                    }
                                }
                            }
                            // lastHitFrame allows at most one hit per animation frame. maxHits
                            // caps the total hits each defender takes from this action.
                            if (effect.lastHitFrame != effect.getFrame() && collides(effect, defender)) {
                                effect.lastHitFrame = effect.getFrame();
                                if (defender.hitCount < unit.maxHits) {
                                    performAttack(unit, defender, true, true);
                                    defender.hitCount++;
                                }
                            }
                        }
                    }
                }
            }
            // The action ends only when an effect has finished and at least 20 frames have passed
            // since the cast frame.
            if (unit.actionDone && unit.timer >= 26) {
                endTurn();
                bonusTriggered = false;
                resetPosition(unit);
                unit.setAnim(0);
                unit.setMode((byte) 0);
                unit.actionState = 1;
                unit.timer = 0;
                if (unit.specialUsed) {
                    unit.specialUsed = false;
                    unit.statusCount = 0;
                }
                endTurn();
                attackLocked = false;
                actionMode = 5;
                tickBuff(unit);
                // Hit counts and bonusTriggered are reset again, so the next action starts from
                // zero.
                clearFlags(enemyList);
                messageList.clear();
                if (autoMode) {
                    idleTimer = 0;
                }
            }
        }
    }


    private void handleSelectInput(Enemy2 unit, KeyState keyState) {
        unit.timer++;
        // timer becomes 1 on the first call after a reset, so keys are ignored on that call.
        if (unit.timer >= 2) {
            if (keyState.isPressed(262176)) {
                if (autoMode) {
                    // In auto mode, a single-target confirm is accepted only when the unit at
                    // autoChoice is the selected one.
                    if (unit.targetCount == 1) {
                        Enemy targetEnemy = (Enemy) enemyList.get(unit.autoChoice);
                        if (targetEnemy.selected) {
                            idleTimer = 0;
                            actionMode = 3;
                        } else {
                            activeActors.clear();
                            showMessage(true, "选错了", 16777215, 16711680);
                        }
                    } else if (unit.targetCount > 1) {
                        idleTimer = 0;
                        actionMode = 3;
                    }
                } else {
                    unit.actionState = 2;
                    unit.timer = 0;
                    actionMode = 3;
                    messageList.clear();
                }
            } else {
                if (keyState.isPressed(16388)) {
                    flushMenu(enemyList);
                    if (!autoMode) {
                        messageList.clear();
                    }
                } else if (keyState.isPressed(131328)) {
                    refreshMenu(enemyList);
                    if (!autoMode) {
                        messageList.clear();
                    }
                } else if (keyState.isPressed(8192)) {
                    if (!autoMode) {
                        actionMode = 0;
                        unit.timer = 0;
                        messageList.clear();
                    }
                    return;
                }
                // highlighted always mirrors selected after every call that reaches this point.
                for (int i = 0; i < enemyList.size(); i++) {
                    Enemy target = (Enemy) enemyList.get(i);
                    if (target.selected) {
                        target.highlighted = true;
                    } else {
                        target.highlighted = false;
                    }
                }
                // The info panel is rebuilt only after the message list has been cleared. It shows
                // the first selected target, or the all-target text when more than one can be hit.
                if (messageList.size() <= 0) {
                    if (unit.targetCount == 1) {
                        for (int i = 0; i < enemyList.size(); i++) {
                            if (((Enemy) enemyList.get(i)).selected) {
                                showStartMenu(((Enemy) enemyList.get(i)));
                                return;
                            }
                        }
                    } else {
                        showMessage(false, "对全体攻击", 16777215, 16777215);
                    }
                }
            }
        }
    }


    public static void drawScreen(Graphics graphics, int x, int y) {
        // The clip is widened to the full 240×320 screen before the background is drawn, so a
        // smaller clip set earlier does not cut it off.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        Gfx.drawSprite(graphics, backgroundImage, x, y, 0, 0, 21, 14);
    }


    private void drawTurnMarker(Graphics g, Combatant unit) {
        if (enemies.size() > 0) {

            int x = unit.posX;
            // The marker sits 30 px above the top of frame 0. frameTick % 4 - 2 runs from -2 to 1,
            // so the marker bobs between 2 px lower and 1 px higher.
            int y = ((unit.posY - unit.getFrameHeight(0)) - 30) - (((int) (frameTick % 4)) - 2);
            if (cursorImage != null) {
                Gfx.drawSprite(g, cursorImage, x, y, 54, 82, 14, 19);
            }
        }
    }


    private static boolean tryKnockOut(Enemy enemy, Enemy2 ally) {
        boolean flag = false;
        // The enemy is reset only when the ally is in anim state 8 or knocked out. The return
        // value tells the caller whether that happened.
        if (ally.animState == 8 || ally.knockedOut == true) {
            resetPosition(enemy);
            enemy.timer = 0;
            enemy.actionState = 0;
            flag = true;
        }
        return flag;
    }


    private static int calcMoveCost(Combatant attacker, Combatant target) {
        // Returns 0 when the target is defending, otherwise 5 plus a level bonus. The bonus is the
        // smaller of (target level / attacker level - 1) and 3 × the level gap, each floored at 0.
        // For example, target 10 and attacker 4 give min(1, 18) + 5 = 6. Equal levels or a weaker
        // target give 5. The attacker level must be non-zero, or the integer division throws.
        return (target.defending ? 0 : Math.min(Math.max((target.stats.level / attacker.stats.level) - 1, 0), Math.max((target.stats.level - attacker.stats.level) * 3, 0)) + 5);
    }


    private static void cycleMenu(ObjectList cycle) {
        if (cycle.size() > 0) {
            cycle.cursor = cycle.cursor + 1;
            // The cursor wraps to 0 after the last entry, and the scroll window then resets. For
            // example, with size 3, cursor 2 becomes 0. Otherwise the window slides down one row
            // once the cursor passes lastVisible. An empty list is left unchanged.
            cycle.cursor = cycle.cursor > cycle.size() - 1 ? 0 : cycle.cursor;
            if (cycle.cursor == 0) {
                resetScroll(cycle, cycle.visibleRows);
            } else if (cycle.cursor > cycle.lastVisible) {
                cycle.lastVisible++;
                cycle.firstVisible++;
            }
        }
    }


    private void showStartMenu(Combatant unit) {
        messageList.clear();
        // Palette columns 2, 0, 1, 2 and 3 of the current palette row are passed in this order.
        enqueueMessage(false, null, 1, iconImage, Game.palette[Game.paletteIndex][2], Game.palette[Game.paletteIndex][0], Game.palette[Game.paletteIndex][1], Game.palette[Game.paletteIndex][2], Game.palette[Game.paletteIndex][3], 0, 0);
        showLabel(unit.stats.level);
        showSkillIcon(unit.stats.getIconId());
        showUnitName(false, unit);
    }


    private void chooseSkill(Combatant unit, int action) {
        int actionId = itemTable.getTargetCount(action);
        unit.targetCount = actionId;
        unit.skillId = action;
        unit.usingItem = true;
        unit.targetMode = 5;
        unit.actionDone = false;
        unit.effectsSpawned = false;
        unit.timer = 0;
        if (unit.skillId == 23) {
            actionMode = 1;
            enemyList.cursor = 0;
        } else {
            if (unit.skillId == 22) {
                if (autoMode) {
                    activeActors.clear();
                    showMessage(true, "现在不能使用", 16777215, 16777215);
                    return;
                }
                // Item 22 is refused in auto mode, or when any unit in enemyList has more than
                // 3000 max HP.
                for (int j = 0; j < enemyList.size(); j++) {
                    if (((Enemy) enemyList.get(j)).profile.maxHp > 3000) {
                        activeActors.clear();
                        showMessage(true, "现在不能使用", 16777215, 16777215);
                        return;
                    }
                }
            }
            if (unit.skillId == 25 || unit.skillId == 26 || unit.skillId == 27) {
                activeActors.clear();
                showMessage(true, "战斗时不可用", 16777215, 16777215);
                return;
            }
            // Item 24 can be used once until specialUsed is cleared again. It deselects the whole
            // party and selects only this unit.
            if (unit.skillId == 24) {
                if (unit.specialUsed) {
                    activeActors.clear();
                    showMessage(true, "无法再使用", 16777215, 16777215);
                    return;
                }
                for (int j = 0; j < enemies.size(); j++) {
                    Combatant myTroop = (Enemy2) enemies.get(j);
                    myTroop.selected = false;
                    myTroop.actionDone = false;
                    myTroop.effectsSpawned = false;
                }
                unit.selected = true;
                enemies.cursor = enemies.indexOf(unit);
                unit.actionState = 2;
                unit.timer = 0;
                actionMode = 3;
                return;
            }
            actionMode = 2;
        }
        if (autoMode) {
            actionMode = 3;
        } else {
            if (unit.skillId == 23) {
                executeUnitAction(actionId, enemyList);
            } else {
                // Item 22 still reaches executeUnitAction after its cursor and state are set.
                if (unit.skillId == 22) {
                    enemies.cursor = enemies.indexOf(unit);
                    unit.actionState = 2;
                    unit.timer = 0;
                    actionMode = 3;

                }
                executeUnitAction(actionId, enemies);
            }
        }
    }


    private void updateStatus(Enemy2 enemy) {
        // A pending status is applied only while animState is 0, so it waits for the current
        // animation to end.
        if (enemy.animState == 0 && enemy.statusPending) {
            applyStatus(enemy.statusId, enemy);
            enemy.statusPending = false;
        }
        // HP is clamped at 0, and all status and buff tables are emptied before statusId 7 is set.
        if (enemy.stats.hp <= 0) {
            enemy.stats.hp = 0;
            enemy.setAnim(8);
            enemy.statusTable = new int[9][];
            enemy.buffTable = new int[5][];
            enemy.statusCount = 0;
            enemy.buffCount = 0;
            enemy.buffTimer = 0;
            enemy.statusId = 7;
        }
        // The slide starts at speed 6 and moves posX each frame until decayStatus brings the speed
        // to 0. Only then is pendingScore added to totalScore and the displayed score updated.
        if (enemy.animState == 6) {
            enemy.timer++;
            if (enemy.timer == 1) {
                enemy.slideSpeed = 6;
            } else if (enemy.timer > 1) {
                if (enemy.slideSpeed != 0) {
                    enemy.posX += enemy.slideSpeed;
                    int n = enemy.timer;
                    enemy.slideSpeed = decayStatus(enemy.slideSpeed);
                } else {
                    resetPosition(enemy);
                    enemy.timer = 0;
                    enemy.setAnim(0);
                    enemy.totalScore += enemy.pendingScore;
                    enemy.shownScore = enemy.totalScore;
                    enemy.pendingScore = 0;
                    if (enemy.knockedOut) {
                        activeActors.clear();
                        showUnitName(true, enemy);
                        showMessage(true, "倒下了！", 0, 0);
                    }
                }
            }
        }
    }

    private void handlePlayerInput(Enemy2 unit, KeyState keyState) {
        if (unit.animState == 8) {
            unit.turnDone = true;
            unit.actionState = 1;
        }
        // The confirm key does not act at once. It clears autoPlay, the next call resets timer to
        // 0, and the call after that runs the chosen menuIndex. While autoPlay is true, timer
        // counts up to 6 and stops there.
        if (autoPlay) {
            if (unit.timer < 6) {
                unit.timer++;
            }
        } else if (unit.timer > 0) {
            unit.timer = 0;
        } else if (unit.timer == 0) {
            // The chosen command is held back for as long as any unit in enemyList is knocked out.
            for (int i = 0; i < enemyList.size(); i++) {
                Enemy enemy = (Enemy) enemyList.get(i);
                if (enemy.knockedOut) {
                    return;
                }
            }
            autoPlay = true;
            switch (unit.menuIndex) {
                case 0:
                    actionMode = 1;
                    unit.targetMode = 1;
                    enemyList.cursor = 0;
                    // A normal attack always strikes one target once.
                    unit.maxHits = 1;
                    unit.targetCount = 1;
                    executeUnitAction(1, enemyList);
                    messageList.clear();
                    return;
                case 1:
                    unit.turnDone = true;
                    unit.actionState = 1;
                    unit.animState = 0;
                    // Defending makes calcMoveCost return 0 against this unit.
                    unit.defending = true;
                    break;
                case 2:
                    actionMode = 6;
                    openMenu(unit.skillBook.listId, 5);
                    break;
                case 3:
                    actionMode = 4;
                    openMenu(Game.itemListId, 5);
                    break;
                case 4:
                    Game.screens.open(Game.shopScreen);
                    break;
            }
            messageList.clear();
        }
        // Keys are read only once timer reaches 3. Each direction key leaves centre entry 0 for an
        // outer entry (2, 4, 3 or 1), and from the opposite entry it returns to 0.
        if (unit.timer >= 3) {
            if (keyState.isPressed(262176)) {
                if (autoMode) {
                    if (unit.menuIndex == unit.autoChoice) {
                        unit.turnDone = true;
                        idleTimer = 0;
                        buttonImage = null;
                        actionMode = 3;
                    }
                } else {
                    autoPlay = false;
                }
            } else if (keyState.isPressed(16388)) {
                if (unit.menuIndex == 4) {
                    unit.menuIndex = 0;
                } else {
                    unit.menuIndex = 2;
                }
                if (!autoMode) {
                    messageList.clear();
                }
            } else if (keyState.isPressed(131328)) {
                if (unit.menuIndex == 2) {
                    unit.menuIndex = 0;
                } else {
                    unit.menuIndex = 4;
                }
                if (!autoMode) {
                    messageList.clear();
                }
            } else if (keyState.isPressed(32784)) {
                if (unit.menuIndex == 1) {
                    unit.menuIndex = 0;
                } else {
                    unit.menuIndex = 3;
                }
                if (!autoMode) {
                    messageList.clear();
                }
            } else if (keyState.isPressed(65600)) {
                if (unit.menuIndex == 3) {
                    unit.menuIndex = 0;
                } else {
                    unit.menuIndex = 1;
                }
                if (!autoMode) {
                    messageList.clear();
                }
            } else if (keyState.isPressed(8192)) {
                if (!autoMode) {
                    showStartMenu(unit);
                    actionMode = 5;
                } else {
                    return;
                }
                if (!autoMode) {
                    messageList.clear();
                    return;
                } else {
                    return;
                }
            }
            if (messageList.size() <= 0) {
                switch (unit.menuIndex) {
                    case 0:
                        showMessage(false, "发起普通攻击", 16777215, 16777215);
                        return;
                    case 1:
                        showMessage(false, "进行防御", 16777215, 16777215);
                        return;
                    case 2:
                        showMessage(false, "使用法术技能", 16777215, 16777215);
                        return;
                    case 3:
                        showMessage(false, "使用道具", 16777215, 16777215);
                        return;
                    case 4:
                        showMessage(false, "进入", 16777215, 16777215);
                        showMessage(false, "游戏商城", 15789630, 16327973);
                        return;
                    default:
                        return;
                }
            }
        }
    }

    public static void drawShadow(Graphics graphics, int x, int y) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // The first call only loads the image and draws nothing. The caller's clip is restored in
        // both cases.
        if (fontImage == null) {
            fontImage = Gfx.loadImage("/shadow.png");
        } else {
            // The clip and the image are centred on (x, y).
            graphics.setClip(x - (fontImage.getWidth() / 2), y - (fontImage.getHeight() / 2), fontImage.getWidth(), fontImage.getHeight());
            Gfx.drawImage(graphics, fontImage, x - (fontImage.getWidth() / 2), y - (fontImage.getHeight() / 2));
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private void drawUnitHp(Graphics g, Combatant unit) {
        if (enemyList.size() > 0) {
            int y;
            int x = unit.posX;
            // Raised units get their marker edgeOffset (20) px higher.
            if (unit.raised) {
                y = edgeOffset;
            } else {
                y = 0;
            }
            y = (unit.posY - unit.getFrameHeight(0)) - y;
            y = (y - 30) - (((int) (frameTick % 4L)) - 2);
            if (cursorImage != null) {
                Gfx.drawSprite(g, cursorImage, x, y, 54, 82, 14, 19);
            }
        }
    }

    /**
     * hitCount is cleared so that the maxHits cap counts again from zero for the next action.
     */
    private static void clearFlags(ObjectList Queue) {
        for (int i = 0; i < Queue.size(); i++) {
            ((Combatant) Queue.get(i)).hitCount = 0;
        }
        bonusTriggered = false;
    }

    private static void tickBuff(Combatant unit) {
        // A unit with more than one action left goes back to state 0 to act again. Otherwise its
        // turn is marked done.
        if (unit.actionsLeft > 1) {
            unit.actionsLeft--;
            unit.actionState = 0;
        } else {
            unit.turnDone = true;
        }
    }
}
