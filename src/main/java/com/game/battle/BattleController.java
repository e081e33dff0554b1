package com.game.battle;

import com.app.core.model.ActionTable;
import com.app.core.model.SkillTable;
import com.app.draw.DrawContext;
import com.app.draw.Picture;
import com.app.gfx.Gfx;
import com.app.gfx.ObjectList;
import com.app.gfx.SpriteSheet;
import dream.Game;

/**
 * Most battle state is static and shared by all instances; per-instance fields hold this
 * controller's lists, images and sprites.
 */
public final class BattleController {

    public static int hitCount;
    public static int missCount;
    public static int[] palette;
    public static boolean battleFlag;
    private static int lastCommand;
    private static int effectLevel;
    private static int pendingEffect;
    private static boolean active;
    private static int effectStep;
    public static boolean dirty;
    private static ObjectList actors;
    public static ObjectList messageList;
    private static ObjectList activeActors;
    private static Picture backgroundImage;
    public static Picture backdrop;
    private static int barColor;
    private static int dayTime;
    public static boolean paused;
    public static long frameTick;
    private static Picture fontImage;
    private static boolean bonusTriggered;
    private static int elapsedTicks;
    private static int frameCount;
    private static int screenWidth = 240;
    private static int screenHeight = 320;
    public static int alphaLimit = 191;
    public static int colorMask = 16777215;
    public static int edgeOffset = 20;
    private static byte[] shakeTable = {0, 0, -1, 1, -2, 2, -2, 2, -3, 3, -4, 4, -4, 4, -4, 4, -4, 4};
    public int frameCounter;
    public Picture cameraView;
    private ObjectList drops;
    private int blinkTimer;
    private boolean frontSide;
    public boolean finished;
    private boolean blankScreen;
    private int retryCount;
    private SkillTable itemTable;
    private ObjectList enemies;
    private ObjectList enemyList;
    private Picture background;
    private Picture barImage;
    private Picture cursorImage;
    public Picture iconImage;
    private ObjectList effectList;
    private SpriteSheet normalHitSprite;
    private SpriteSheet bemagicAnimation;
    private boolean counterFlag;
    private int alertTimer;
    private int labelOffset;
    private Picture buttonImage;
    private SpriteSheet bodySprite;
    private SpriteSheet backLayer;
    private SpriteSheet bulletSprite;
    private SpriteSheet frameD;
    private DrawContext bufferGraphics;
    private int comboCount2;
    private boolean attackLocked;
    private String[] labels;
    public int phase;
    private int idleTimer;
    public boolean autoMode = false;
    public boolean autoSkip = false;
    /**
     * Read when the controller is constructed, so Game.screen must already exist, and a later
     * change to the screen height is not seen.
     */
    private int canvasHeight = Game.screen.getHeight();
    private int boardWidth = 240;
    private int scrollX = 0;
    private int scrollY = 0;
    private int num = 0;
    private int barHeight = 42;
    private int weatherIndex = 0;
    private int areaTop = 118;
    private int areaBottom = 260;
    /**
     * Row n holds n + 1 x,y pairs. These initializers read boardWidth, areaTop and areaBottom, so
     * those fields must stay declared above; moved below, they would still be 0 here. + binds
     * tighter than >>, so (areaTop + areaBottom >> 1) is (118 + 260) >> 1 = 189, and rightSlots[0]
     * is {195, 199}.
     */
    private int[][] rightSlots = {{boardWidth * 5 / 6 - 5, (areaTop + areaBottom >> 1) + 10},
            {boardWidth * 5 / 6 - 5, areaTop + (areaBottom - areaTop) / 3 + 7, boardWidth * 6 / 7 + 5,
            areaTop + (areaBottom - areaTop) * 3 / 4 + 10},
            {boardWidth * 5 / 6 - 5, areaTop + (areaBottom - areaTop) / 4 + 13, boardWidth * 7 / 8,
            (areaTop + areaBottom >> 1) + 13, boardWidth * 5 / 6 - 5, areaTop + (areaBottom - areaTop) * 7 / 8 + 5}};
    /**
     * Same pair layout as rightSlots: rows 0 to 3 hold 1 to 4 pairs and row 4 holds 4 pairs again.
     * leftSlots[0] is {240 / 5 + 5, 189 + 10} = {53, 199}. The one unparenthesised areaTop +
     * areaBottom >> 1 in row 3 also gives 189.
     */
    private int[][] leftSlots = {{boardWidth / 5 + 5, (areaTop + areaBottom >> 1) + 10},
            {boardWidth / 5 + 4, areaTop + (areaBottom - areaTop) / 3 + 13, boardWidth / 5 + 10,
            areaTop + (areaBottom - areaTop) * 3 / 4 + 13},
            {boardWidth / 5 + 10, areaTop + (areaBottom - areaTop) / 4 + 13, boardWidth / 5 - 8,
            (areaTop + areaBottom >> 1) + 10, boardWidth / 5 + 10, areaTop + (areaBottom - areaTop) * 7 / 8 + 5},
            {boardWidth / 6 + 20, areaTop + (areaBottom - areaTop) / 4 + 13, boardWidth / 6 - 8,
            areaTop + areaBottom >> 1, boardWidth / 6 + 20, (areaTop + areaBottom >> 1) + 20, boardWidth / 6 - 5,
            areaTop + (areaBottom - areaTop) * 7 / 8 + 5},
            {boardWidth / 6 - 8, areaTop + (areaBottom - areaTop) / 4 + 13, boardWidth / 6 + 24,
            (areaTop + areaBottom >> 1) - 4, boardWidth / 6 + 14, (areaTop + areaBottom >> 1) + 24,
            boardWidth / 6 - 5, areaTop + (areaBottom - areaTop) * 7 / 8 + 5}};
    private boolean ready = false;
    private boolean waiting = false;
    private boolean menuActive = true;
    private int actionMode = 5;
    private boolean autoBattle = true;
    private int[] flameColors = {9703432, 13115399, 16081163, 16618283, 16768561, 16774986, 16777116};
    private short[] glowLevels = {191, 177, 216, 218, 166, 128, 206, 237, 191, 182, 174, 245, 216, 191, 174, 223, 169,
            181, 209, 232};
    private short[] fadeLevels = {181, 161, 149, 176, 177, 204, 215, 180, 158, 230, 216, 243, 180, 253};
    private short[] pulsePairs = {76, 167, 21, 177, 79, 197, 28, 213, 80, 227, 41, 249, 69, 164, 76, 167};
    private Game game;

    static {
        byte[] table = {0, 0, -1, 1, -2, 2, -2, 2, -3, 3, -4, 4, -4, 4, -4, 4, -4, 4};
    }

    public BattleController(Game game) {
        this.game = game;
    }

    private void showLabel(int value) {
        this.enqueueMessage(false, "\u738b\u5a55", 2, this.iconImage, 16, value, 10, 0, 0, 0, 0);
    }

    private void showCount(int value) {
        // Cleared first so the count is not queued behind older messages. It is drawn at x 240, y
        // 310.
        messageList.clear();
        Game.digits.setText(Game.digitSheet, 3, (new StringBuffer()).append(value).toString());
        Game.digits.draw(Game.screen, 4, screenWidth, screenHeight - 10);
        this.enqueueMessage(false, (String) null, 3, (Picture) null, 0, 0, 0, 0, 0, 16777215, 268435455);
    }

    private void showSkillIcon(int slot) {
        // Slots 1 to 5 read iconTable rows iconIndex to iconIndex + 4, so iconIndex + 4 must be a
        // valid row. Column 2 is passed both before and after columns 0 and 1. Any other slot
        // shows "???".
        switch (slot) {
            case 1:
                this.enqueueMessage(false, (String) null, 1, this.iconImage, Game.iconTable[Game.iconIndex][2], Game.iconTable[Game.iconIndex][0], Game.iconTable[Game.iconIndex][1], Game.iconTable[Game.iconIndex][2], Game.iconTable[Game.iconIndex][3], 0, 0);
                return;
            case 2:
                this.enqueueMessage(false, (String) null, 1, this.iconImage, Game.iconTable[Game.iconIndex + 1][2], Game.iconTable[Game.iconIndex + 1][0], Game.iconTable[Game.iconIndex + 1][1], Game.iconTable[Game.iconIndex + 1][2], Game.iconTable[Game.iconIndex + 1][3], 0, 0);
                return;
            case 3:
                this.enqueueMessage(false, (String) null, 1, this.iconImage, Game.iconTable[Game.iconIndex + 2][2], Game.iconTable[Game.iconIndex + 2][0], Game.iconTable[Game.iconIndex + 2][1], Game.iconTable[Game.iconIndex + 2][2], Game.iconTable[Game.iconIndex + 2][3], 0, 0);
                return;
            case 4:
                this.enqueueMessage(false, (String) null, 1, this.iconImage, Game.iconTable[Game.iconIndex + 3][2], Game.iconTable[Game.iconIndex + 3][0], Game.iconTable[Game.iconIndex + 3][1], Game.iconTable[Game.iconIndex + 3][2], Game.iconTable[Game.iconIndex + 3][3], 0, 0);
                return;
            case 5:
                this.enqueueMessage(false, (String) null, 1, this.iconImage, Game.iconTable[Game.iconIndex + 4][2], Game.iconTable[Game.iconIndex + 4][0], Game.iconTable[Game.iconIndex + 4][1], Game.iconTable[Game.iconIndex + 4][2], Game.iconTable[Game.iconIndex + 4][3], 0, 0);
                return;
            default:
                this.showMessage(false, "???", 0, 0);
        }
    }

    private static int decayStatus(int value) {
        // Moves a nonzero value one step toward zero and flips its sign: 5 gives -4, -5 gives 4,
        // and 1, -1 and 0 all give 0. Math.abs(Integer.MIN_VALUE) stays negative, so that input
        // also returns 0.
        return 1 <= Math.abs(value) && Math.abs(value) > 0 ? (value > 0 ? -(value - 1) : -value - 1) : 0;
    }

    public static boolean hasActiveUnit(int teamId) {
        boolean found = false;

        // Looks for a unit of kind 8 on the given team that is not removed; an empty actors list
        // gives false. actors is static and must be set before this is called.
        for (int index = 0; index < actors.size(); ++index) {
            Combatant unit = (Combatant) actors.get(index);
            if (!unit.removed && unit.stats.teamId == teamId && unit.kind == 8) {
                found = true;
                break;
            }
        }

        return found;
    }

    private static int calcDamage(Combatant attacker, Combatant defender) {
        // Returns 50 when the defender guards, 150 after a successful roll, and 100 otherwise. A
        // guard clears rollFlag, but the unguarded path never clears it, so a flag left true from
        // before still yields 150.
        int rate = 50;
        if (defender.guarded) {
            defender.rollFlag = false;
        } else {
            // The threshold is attacker luck * 5 / defender luck, capped at 50: luck 4 against 2
            // gives 10, and luck 30 against 1 gives 150, which is cut to 50. A defender luck of 0
            // throws ArithmeticException.
            if (Gfx.randomRange(0, 100) < Math.min(attacker.stats.luck * 5 / defender.stats.luck, rate)) {
                defender.rollFlag = true;
            }

            rate = defender.rollFlag ? 150 : 100;
        }

        return rate;
    }

    private static int calcDamageCrit(Combatant attacker, Combatant defender, boolean useAction) {
        // Attacker typeId 3005 always keeps 120, and a defender with typeId 3005 takes 85.
        // Otherwise each attacker element has one defender element that keeps 120 and one that
        // drops to 85, with all others at 100: 1 keeps against 2 and drops against 4, 2 against 5
        // and 1, 3 against 4 and 5, 4 against 1 and 3, and 5 against 3 and 2. An element outside 1
        // to 5 gives 100.
        int rate = 120;
        if (attacker.stats.typeId != 3005) {
            if (defender.stats.typeId == 3005) {
                rate = 85;
            } else {
                // With useAction the element comes from the action's level; otherwise it comes
                // from the attacker's own stats.
                switch (useAction ? Game.actions.getLevel(attacker.actionId) : attacker.stats.element()) {
                    case 1:
                        if (defender.stats.element() != 2) {
                            rate = defender.stats.element() == 4 ? 85 : 100;
                        }
                        break;
                    case 2:
                        if (defender.stats.element() != 5) {
                            rate = defender.stats.element() == 1 ? 85 : 100;
                        }
                        break;
                    case 3:
                        if (defender.stats.element() != 4) {
                            rate = defender.stats.element() == 5 ? 85 : 100;
                        }
                        break;
                    case 4:
                        if (defender.stats.element() != 1) {
                            rate = defender.stats.element() == 3 ? 85 : 100;
                        }
                        break;
                    case 5:
                        if (defender.stats.element() != 3) {
                            rate = defender.stats.element() == 2 ? 85 : 100;
                        }
                        break;
                    default:
                        rate = 100;
                }
            }
        }

        return rate;
    }

    private void showDamageText(int textKind, Combatant actor) {
        Effect effect;
        switch (textKind) {
            // Kinds 1 to 5 use animations 4, 1, 0, 2 and 3, and effectKind keeps the requested
            // kind.
            case 1:
                effect = new Effect(this.bulletSprite);
                effect.setFacing((byte) 0);
                effect.yOffset = -16;
                effect.setAnim(4, (byte) 0);
                effect.effectKind = 1;
                effect.posX = actor.anchorX;
                // Places the effect above the actor: half the current frame width up, plus
                // edgeOffset (20) more when the actor has a banner.
                effect.posY = actor.posY - (actor.hasBanner ? edgeOffset : 0) - actor.getWidth(actor.getFrame()) / 2;
                break;
            case 2:
                effect = new Effect(this.bulletSprite);
                effect.setFacing((byte) 0);
                effect.yOffset = -16;
                effect.setAnim(1, (byte) 0);
                effect.effectKind = 2;
                effect.posX = actor.anchorX;
                effect.posY = actor.posY - (actor.hasBanner ? edgeOffset : 0) - actor.getWidth(actor.getFrame()) / 2;
                break;
            case 3:
                effect = new Effect(this.bulletSprite);
                effect.setFacing((byte) 0);
                effect.yOffset = -16;
                effect.setAnim(0, (byte) 0);
                effect.effectKind = 3;
                effect.posX = actor.anchorX;
                effect.posY = actor.posY - (actor.hasBanner ? edgeOffset : 0) - actor.getWidth(actor.getFrame()) / 2;
                break;
            case 4:
                effect = new Effect(this.bulletSprite);
                effect.setFacing((byte) 0);
                effect.yOffset = -16;
                effect.setAnim(2, (byte) 0);
                effect.effectKind = 4;
                effect.posX = actor.anchorX;
                effect.posY = actor.posY - (actor.hasBanner ? edgeOffset : 0) - actor.getWidth(actor.getFrame()) / 2;
                break;
            case 5:
                effect = new Effect(this.bulletSprite);
                effect.setFacing((byte) 0);
                effect.yOffset = -16;
                effect.setAnim(3, (byte) 2);
                effect.effectKind = 5;
                effect.posX = actor.anchorX;
                effect.posY = actor.posY - (actor.hasBanner ? edgeOffset : 0) - actor.getWidth(actor.getFrame()) / 2;
                // Only this kind also switches the actor to action 6.
                actor.setAction(6);
                break;
            default:
                effect = null;
        }

        // An unknown textKind adds nothing. The effect goes into both effectList and the shared
        // actors list, so it is updated and drawn with the combatants.
        if (effect != null) {
            // yOffset -16 keeps these text effects out of the hit loop in applyMenuAction, which
            // only advances and tests effects whose yOffset is -13.
            effect.yOffset = -16;
            effect.targetIndex = actors.indexOf(actor);
            effect.anchorX = actor.anchorX;
            effect.anchorY = actor.anchorY;
            effect.visible = true;
            effect.duration = 10;
            this.effectList.add(effect);
            actors.add(effect);
        }

    }

    private static void playEffect(int effect, boolean bonus) {
        // All effect state is static, so only one effect runs at a time; a second call restarts
        // the counters and overwrites pendingEffect.
        hitCount = 0;
        active = true;
        pendingEffect = effect;
        elapsedTicks = 0;
        frameTick = 0L;
        bonusTriggered = bonus;
        effectStep = 0;
        effectLevel = 1;
    }

    private static void clearTargets(ObjectList list) {
        for (int index = 0; index < list.size(); ++index) {
            Combatant unit = (Combatant) list.get(index);
            actors.add(unit);
        }

    }

    /**
     * Runs one tick of a menu action, driven by actor.actTicks. Tick 6 starts the action pose and
     * uses up the item, later ticks spawn effects and resolve their hits, and once past tick 15
     * with readyToEnd set, the turn is closed.
     */
    private void applyMenuAction(ObjectList targets, Combatant actor) {
        // Captured before updateCombatant runs, so every check this tick uses the skill flag as it
        // was at the start of the tick.
        boolean wasSkill = actor.usingSkill;
        ++actor.actTicks;
        this.updateCombatant(actor);
        if (actor.actTicks == 6) {
            actor.setAction(4);
            actor.setFacing((byte) 1);
            if (actor.isHero && wasSkill) {
                // A hero's item stack shrinks by one per use, and the entry is removed at a count
                // of 1: a count of 3 becomes 2, and a count of 1 disappears.
                int[] entry = (int[]) Game.items.get(Game.items.selected);
                if (entry[1] > 1) {
                    --entry[1];
                } else {
                    Game.items.remove(entry);
                }
            }
        } else if (actor.actTicks > 6) {
            // usedSpecial is set inside the loop, so every living target gets an effect on the
            // same tick and none are spawned on later ticks.
            if (actor.pendingHits() > 0 && !actor.usedSpecial) {
                for (int index = 0; index < targets.size(); ++index) {
                    Combatant target = (Combatant) targets.get(index);
                    if (target.alive) {
                        this.addSkillEffect(target, index, actor, 0);
                        actor.usedSpecial = true;
                    }
                }
            }

            for (int effectIndex = 0; effectIndex < this.effectList.size(); ++effectIndex) {
                Effect effect = (Effect) this.effectList.get(effectIndex);
                if (effect.yOffset == -13) {
                    ++effect.actTicks;

                    for (int index = 0; index < targets.size(); ++index) {
                        Combatant target = (Combatant) targets.get(index);
                        // An effect only hits the target at its own targetIndex, and lastHitFrame
                        // allows at most one hit per effect frame.
                        if (target.alive && effect.targetIndex == index && effect.lastHitFrame != effect.currentTick() && collides(effect, target)) {
                            effect.lastHitFrame = effect.currentTick();
                            // Hits apply for action 15 used as a skill, for action 19 used without
                            // one, or whenever the target is not of kind 8.
                            if (actor.usingSkill && actor.actionId == 15 || target.kind != 8 || actor.actionId == 19 && !actor.usingSkill) {
                                int shown = 0;
                                if (wasSkill) {
                                    switch (actor.actionId) {
                                        case 22:
                                            // Action 22 moves to phase 4 and returns every kind-8
                                            // member of enemies to action 0 with recovered set.
                                            this.phase = 4;
                                            messageList.clear();
                                            frameTick = 0L;
                                            dirty = true;
                                            Game.notice.show("逃跑了", 10);

                                            for (int enemyIndex = 0; enemyIndex < this.enemies.size(); ++enemyIndex) {
                                                Enemy2 hero = (Enemy2) this.enemies.get(enemyIndex);
                                                if (hero.kind == 8) {
                                                    hero.profile.recovered = 1;
                                                    hero.setAction(0);
                                                }
                                            }
                                            break;
                                        case 23:
                                            for (int enemyIndex = 0; enemyIndex < this.enemyList.size(); ++enemyIndex) {
                                                Enemy enemy = (Enemy) this.enemyList.get(enemyIndex);
                                                // Only units with typeId up to 3000 and hp of
                                                // exactly 0 are affected; they are set to 9999 hp.
                                                if (enemy.stats.typeId <= 3000 && enemy.hp == 0) {
                                                    enemy.hp = 9999;
                                                    this.addDamageText(enemy, true, enemy.hp, 0);
                                                    this.addHitEffect(enemy, true);
                                                    enemy.dropped = true;
                                                }
                                            }
                                            break;
                                        case 24:
                                            // Adds 9 per hit, so 3 hits give +27 attack bonus.
                                            target.attackBonus += actor.getHits() * 9;
                                            target.shielded = true;
                                            break;
                                        default:
                                            ObjectList effects = this.itemTable.getEffects(actor.actionId);
                                            int itemKind = this.itemTable.getKind(actor.actionId);
                                            // Kind 8 touches only kind-8 targets. Kinds 1 to 5
                                            // reset a matching stance to 7, and kind 6 sets stance
                                            // 7 whatever it was.
                                            if (itemKind == 8) {
                                                if (target.kind == 8) {
                                                    target.setAction(0);
                                                    target.stats.recovered = 1;
                                                }
                                            } else {
                                                switch (itemKind) {
                                                    case 1:
                                                        if (target.stance == 1) {
                                                            target.stance = 7;
                                                        }
                                                        break;
                                                    case 2:
                                                        if (target.stance == 2) {
                                                            target.stance = 7;
                                                        }
                                                        break;
                                                    case 3:
                                                        if (target.stance == 3) {
                                                            target.stance = 7;
                                                        }
                                                        break;
                                                    case 4:
                                                        if (target.stance == 4) {
                                                            target.stance = 7;
                                                        }
                                                        break;
                                                    case 5:
                                                        if (target.stance == 5) {
                                                            target.stance = 7;
                                                        }
                                                        break;
                                                    case 6:
                                                        target.stance = 7;
                                                }
                                            }

                                            // In each row, line[0] picks the stat. line[1] == 0
                                            // scales the target's own stat by line[2], and any
                                            // other line[1] uses line[2] directly. shown is not
                                            // reset between rows, so a later row of type 1 or 3
                                            // can show an earlier row's value.
                                            if (target.kind != 8) {
                                                for (int row = 0; row < effects.size(); ++row) {
                                                    int[] line = (int[]) effects.get(row);
                                                    switch (line[0]) {
                                                        case 1:
                                                            if (line[1] == 0) {
                                                                this.setHitValue(target, scale(target.stats.maxHp(), line[2]));
                                                                shown = target.damage;
                                                            } else {
                                                                this.setHitValue(target, line[2]);
                                                                shown = target.damage;
                                                            }
                                                            break;
                                                        case 2:
                                                        case 4:
                                                        default:
                                                            break;
                                                        case 3:
                                                            if (line[1] == 0) {
                                                                // The scaled form reads an Enemy2 profile, so only
                                                                // hero targets take it.
                                                                if (target.isHero) {
                                                                    this.setHitValue2(target, scale(((Enemy2) target).profile.maxMp(), line[2]));
                                                                    shown = target.gain;
                                                                }
                                                            } else {
                                                                this.setHitValue2(target, line[2]);
                                                                shown = target.gain;
                                                            }
                                                            break;
                                                        case 5:
                                                            target.attackBonus = scale(target.stats.attack(), line[2]);
                                                            // falls through: this kind also sets the magic bonus
                                                        case 6:
                                                            target.magBonus = scale(target.stats.magic(), line[2]);
                                                            break;
                                                        case 7:
                                                            target.statusValue = scale(target.stats.defense(), line[2]);
                                                    }

                                                    // These calls cast the target to Enemy2, so rows
                                                    // with line[3] above 1 need an Enemy2 target.
                                                    if (line[3] > 1) {
                                                        switch (line[0]) {
                                                            case 1:
                                                                this.initSkillLevels(line, 1, target, scale(((Enemy2) target).profile.maxHp(), line[2]));
                                                                break;
                                                            case 3:
                                                                this.initSkillLevels(line, 3, target, scale(((Enemy2) target).profile.mpBase(), line[2]));
                                                                break;
                                                            case 5:
                                                                this.initSkillLevels(line, 5, target, scale(((Enemy2) target).profile.attack(), line[2]));
                                                                this.initSkillLevels(line, 6, target, scale(((Enemy2) target).profile.magic(), line[2]));
                                                                break;
                                                            case 7:
                                                                this.initSkillLevels(line, 7, target, scale(((Enemy2) target).profile.defense(), line[2]));
                                                        }
                                                    }

                                                    // For attacker typeId 3001, the value is replaced by
                                                    // the attacker's power scaled by 30 and applied
                                                    // again after every row.
                                                    if (actor.stats.typeId == 3001) {
                                                        shown = scale(actor.stats.power, 30);
                                                        this.setHitValue(target, shown);
                                                    }

                                                    if (shown > 0) {
                                                        if (line[0] == 3) {
                                                            this.addDamageText(target, false, shown, 2);
                                                        } else if (line[0] == 1) {
                                                            this.addDamageText(target, false, shown, 1);
                                                        }
                                                    }
                                                }
                                            }
                                    }
                                } else {
                                    int actionId = actor.actionId;
                                    // The skill level is column 1 of the selected skill entry.
                                    // Cost is computed from it and copied into costReserve before
                                    // any row is applied.
                                    int skillLevel = ((int[]) actor.stats.skills.get(actor.stats.skills.selected))[1];
                                    ObjectList effects = Game.actions.buildEffects(actionId, skillLevel);
                                    ActionTable actionTable = Game.actions;
                                    short statusKind = actionTable.table[actionId][actionTable.costIndex];
                                    actor.cost = Game.actions.calcCost(actionId, skillLevel);
                                    actor.costReserve = actor.cost;
                                    if (statusKind == 8) {
                                        if (target.kind == 8) {
                                            target.setAction(0);
                                            target.stats.recovered = 1;
                                        }
                                    } else {
                                        switch (statusKind) {
                                            case 1:
                                                if (target.stance == 1) {
                                                    target.stance = 7;
                                                }
                                                break;
                                            case 2:
                                                if (target.stance == 2) {
                                                    target.stance = 7;
                                                }
                                                break;
                                            case 3:
                                                if (target.stance == 3) {
                                                    target.stance = 7;
                                                }
                                                break;
                                            case 4:
                                                if (target.stance == 4) {
                                                    target.stance = 7;
                                                }
                                                break;
                                            case 5:
                                                if (target.stance == 5) {
                                                    target.stance = 7;
                                                }
                                                break;
                                            case 6:
                                                target.stance = 7;
                                                break;
                                            default:
                                                break;
                                        }
                                    }

                                    // Only rows with line[0] == 1 do anything here. line[3] == 1
                                    // applies the value once; otherwise the value is scaled again
                                    // by line[5] and initSkillLevels is set up.
                                    for (int row = 0; row < effects.size(); ++row) {
                                        int[] line = (int[]) effects.get(row);
                                        switch (line[0]) {
                                            case 1:
                                                if (line[1] == 0) {
                                                    if (line[3] == 1) {
                                                        this.setHitValue(target, scale(target.stats.maxHp(), line[2]));
                                                        shown = target.damage;
                                                        if (actor.isHero) {
                                                            ((Enemy2) actor).profile.addSkillExp(((Enemy2) actor).profile.skills.selected, target.damage / 10);
                                                        }
                                                    } else {
                                                        this.setHitValue(target, scale(scale(target.stats.maxHp(), line[2]), line[5]));
                                                        shown = target.damage;
                                                        this.initSkillLevels(line, 1, target, scale(((Enemy2) target).profile.maxHp(), line[2]));
                                                        if (actor.isHero) {
                                                            ((Enemy2) actor).profile.addSkillExp(((Enemy2) actor).profile.skills.selected, target.damage / 10);
                                                        }
                                                    }
                                                } else if (line[3] == 1) {
                                                    int attack = actor.getAttack();
                                                    if (actor.shielded) {
                                                        // A shielded attacker hits with a tenth of its
                                                        // attack, so 250 becomes 25.
                                                        attack /= 10;
                                                    }

                                                    this.setHitValue(target, scale(attack, line[2]));
                                                    shown = target.damage;
                                                    // Here skill exp comes from the target's scaled max
                                                    // HP, not from the damage dealt.
                                                    if (actor.isHero) {
                                                        ((Enemy2) actor).profile.addSkillExp(((Enemy2) actor).profile.skills.selected, scale(target.stats.maxHp(), line[2]) / 10);
                                                    }
                                                } else {
                                                    int attack = actor.getAttack();
                                                    if (actor.shielded) {
                                                        attack /= 10;
                                                    }

                                                    this.setHitValue(target, scale(scale(attack, line[2]), line[5]));
                                                    shown = target.damage;
                                                    // initSkillLevels receives the attack without the
                                                    // shield reduction.
                                                    this.initSkillLevels(line, 1, target, scale(actor.getAttack(), line[2]));
                                                    if (actor.isHero) {
                                                        ((Enemy2) actor).profile.addSkillExp(((Enemy2) actor).profile.skills.selected, target.damage / 10);
                                                    }
                                                }
                                                break;
                                            default:
                                                break;
                                        }

                                        if (shown > 0) {
                                            if (line[0] == 3) {
                                                this.addDamageText(target, false, shown, 2);
                                            } else if (line[0] == 1) {
                                                this.addDamageText(target, false, shown, 1);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // A finished effect switches to action 11 and flags the actor. The wrap-up
                    // below still waits until actTicks passes 15.
                    if (effect.isDone()) {
                        effect.setAction(11);
                        actor.readyToEnd = true;
                    }
                }
            }
        }

        // Needs both more than 15 ticks and readyToEnd. Action 24 used as a skill leaves turnState
        // 0 and clears actionPending without calling tickBuff. Every other action sets turnState 1
        // and calls tickBuff.
        if (actor.actTicks > 15 && actor.readyToEnd) {
            actor.lastHitFrame = 0;
            actor.setAction(0);
            resetPosition(actor);
            clearFlags(this.enemies);
            clearFlags(this.enemyList);
            if (actor.actionId == 24 && actor.usingSkill) {
                actor.turnState = 0;
            } else {
                actor.turnState = 1;
            }

            actor.actTicks = 0;
            // Returns to 5, the field's initial mode.
            this.actionMode = 5;
            if (actor.actionId == 24 && actor.usingSkill) {
                actor.actionPending = false;
            } else {
                tickBuff(actor);
            }

            actor.usingSkill = false;
            messageList.clear();
            if (this.autoMode) {
                this.idleTimer = 0;
            }
        }

    }
}
