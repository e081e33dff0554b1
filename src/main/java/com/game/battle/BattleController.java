package com.game.battle;

import com.app.core.model.ActionTable;
import com.app.core.model.Hero;
import com.app.core.model.Monster;
import com.app.core.model.SkillTable;
import com.app.gfx.Animation;
import com.app.gfx.Gfx;
import com.app.gfx.ImageReader;
import com.app.gfx.KeyState;
import com.app.gfx.ObjectList;
import com.app.gfx.SpriteSheet;
import dream.Game;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most battle state is static and shared by all instances; per-instance fields hold this
 * controller's lists, images and sprites.
 */
/**
 * Runs the per-frame battle actions. Each updateTurn call advances the acting unit by one tick,
 * and every step is keyed to an exact tick value.
 */
/**
 * 战斗控制器
 *
 */
/**
 * Runs one battle frame by frame. phase picks the step: 0 opening, 5 our turn start, 6 enemy turn
 * start, 1 turn in progress, 2 auto, 3 results, 4 leaving, 7 closing. The static fields are shared
 * by every instance.
 */
// Battle screen controller: number drawing, unit selection, action menus and turn changes.
public final class BattleController {

    /*
     * Combat screen state: the hero and enemy combatants, their effect sprites and images,
     * and the loot rolled for the battle.
     */
    // ===== Battle flags =====
    /** Vertical shake offset of the background. */
    public static int shakeY;
    /** Horizontal shake offset of the background. */
    public static int shakeX;
    public static int[] palette;
    private static int lastCommand;
    private static int effectLevel;
    private static int pendingEffect;
    private static boolean active;
    private static int selectedSlot;
    public static boolean dirty;
    /**
     * Every effect created in this class goes into both effectList and actors.
     */
    /**
     * The static lists and frameTick are shared by every instance.
     */
    /** 全部活动对象 */
    private static ObjectList actors;
    // Message list for battle text
    public static ObjectList messageList;
    private static ObjectList activeActors;
    // ===== Assets =====
    private static Image backgroundImage;
    public static Image backdrop;
    private static int barColor;
    private static int dayTime;
    public static boolean paused;
    // ===== Battle state =====
    public static long frameTick;
    private static Image shadowImage;
    private static boolean bonusTriggered;
    private static int elapsedTicks;
    private static int frameCount;
    /**
     * Projectiles are retired once posX passes screenWidth + 20, which is beyond 260 with the
     * value set here.
     */
    /** 屏幕宽度 */
    /**
     * The dialog centring in paint uses the literals 240 and 320, so changing these does not move
     * the dialog.
     */
    private static int screenWidth = 240;
    /** 屏幕高度 */
    /**
     * The fades use screenHeight / 20 as their step, which is 16 for 320.
     */
    private static int screenHeight = 320;
    public static int alphaLimit = 191;
    public static int colorMask = 16777215;
    /**
     * Effects spawned by an elevated actor are raised by this many pixels.
     */
    public static int edgeOffset = 20;
    /**
     * Entries come in pairs of opposite sign, and the index moves by one per frame, so consecutive
     * frames swing the background back and forth.
     */
    private static byte[] shakeTable = {0, 0, -1, 1, -2, 2, -2, 2, -3, 3, -4, 4, -4, 4, -4, 4, -4, 4};
    public int frameCounter;
    public Image digitImage;
    // ===== Loot accumulated from the enemies' drop rolls =====
    private ObjectList drops;
    private int blinkTimer;
    private boolean frontSide;
    public boolean finished;
    private boolean blankScreen;
    private int retryCount;
    private SkillTable itemTable;
    // Hero list and enemy list
    /** 前面的人物列表 */
    private ObjectList heroes;
    /** 背面的人物列表 */
    private ObjectList monsters;
    private Image background;
    private Image barImage;
    private Image cursorImage;
    public Image iconImage;
    // Effect list for visual effects
    /** 特效列表 */
    private ObjectList effectList;
    // Spritesheets for effects
    private SpriteSheet normalHitSprite;
    private SpriteSheet bemagicAnimation;
    private boolean counterFlag;
    private int alertTimer;
    private int labelOffset;
    private Image buttonImage;
    /** 攻击特效动画 */
    private SpriteSheet bodySprite;
    private SpriteSheet backLayer;
    private SpriteSheet statusSprite;
    private SpriteSheet flashSheet;
    private Graphics bufferGraphics;
    private int comboCount2;
    private boolean attackLocked;
    private String[] labels;
    /** 游戏当前阶段 */
    /** 控制战斗过程 */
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
    /** The hero slots (three rows, x about 195) and the monster slots (five rows, x about 53). */
    private int[][] leftPathPoints = rightSlots;
    private int[][] rightPathPoints = leftSlots;
    private boolean ready = false;
    private boolean waiting = false;
    private boolean menuActive = true;
    // Current menu mode
    /**
     * Mode 5 dispatches to handleHeroSelect and is the mode restored for each new hero.
     */
    /**
     * Restored to 5 at the end of every action.
     */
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
        Game.digits.setText(Game.uiImage, 3, (new StringBuffer()).append(value).toString());
        Game.digits.draw(Game.screen, 4, screenWidth, screenHeight - 10);
        this.enqueueMessage(false, (String) null, 3, (Image) null, 0, 0, 0, 0, 0, 16777215, 268435455);
    }

    private void showSkillIcon(int slot) {
        // Slots 1 to 5 read Game.spriteRects rows badgeIndex to badgeIndex + 4, so badgeIndex + 4 must be a
        // valid row. Column 2 is passed both before and after columns 0 and 1. Any other slot
        // shows "???".
        switch (slot) {
            case 1:
                this.enqueueMessage(false, (String) null, 1, this.iconImage, Game.spriteRects[Game.badgeIndex][2], Game.spriteRects[Game.badgeIndex][0], Game.spriteRects[Game.badgeIndex][1], Game.spriteRects[Game.badgeIndex][2], Game.spriteRects[Game.badgeIndex][3], 0, 0);
                return;
            case 2:
                this.enqueueMessage(false, (String) null, 1, this.iconImage, Game.spriteRects[Game.badgeIndex + 1][2], Game.spriteRects[Game.badgeIndex + 1][0], Game.spriteRects[Game.badgeIndex + 1][1], Game.spriteRects[Game.badgeIndex + 1][2], Game.spriteRects[Game.badgeIndex + 1][3], 0, 0);
                return;
            case 3:
                this.enqueueMessage(false, (String) null, 1, this.iconImage, Game.spriteRects[Game.badgeIndex + 2][2], Game.spriteRects[Game.badgeIndex + 2][0], Game.spriteRects[Game.badgeIndex + 2][1], Game.spriteRects[Game.badgeIndex + 2][2], Game.spriteRects[Game.badgeIndex + 2][3], 0, 0);
                return;
            case 4:
                this.enqueueMessage(false, (String) null, 1, this.iconImage, Game.spriteRects[Game.badgeIndex + 3][2], Game.spriteRects[Game.badgeIndex + 3][0], Game.spriteRects[Game.badgeIndex + 3][1], Game.spriteRects[Game.badgeIndex + 3][2], Game.spriteRects[Game.badgeIndex + 3][3], 0, 0);
                return;
            case 5:
                this.enqueueMessage(false, (String) null, 1, this.iconImage, Game.spriteRects[Game.badgeIndex + 4][2], Game.spriteRects[Game.badgeIndex + 4][0], Game.spriteRects[Game.badgeIndex + 4][1], Game.spriteRects[Game.badgeIndex + 4][2], Game.spriteRects[Game.badgeIndex + 4][3], 0, 0);
                return;
            default:
                this.showMessage(false, "???", 0, 0);
        }
    }

    private static int decayShake(int value) {
        // Moves a nonzero value one step toward zero and flips its sign: 5 gives -4, -5 gives 4,
        // and 1, -1 and 0 all give 0. Math.abs(Integer.MIN_VALUE) stays negative, so that input
        // also returns 0.
        return 1 <= Math.abs(value) && Math.abs(value) > 0 ? (value > 0 ? -(value - 1) : -value - 1) : 0;
    }

    public static boolean hasDownedUnit(int teamId) {
        boolean found = false;

        // Looks for a unit of kind 8 on the given team that is not removed; an empty actors list
        // gives false. actors is static and must be set before this is called.
        for (int index = 0; index < actors.size(); ++index) {
            Combatant unit = (Combatant) actors.get(index);
            if (!unit.removed && unit.stats.target == teamId && unit.state == 8) {
                found = true;
                break;
            }
        }

        return found;
    }

    private static int critRate(Combatant attacker, Combatant defender) {
        // Returns 50 when the defender guards, 150 after a successful roll, and 100 otherwise. A
        // guard clears rollFlag, but the unguarded path never clears it, so a flag left true from
        // before still yields 150.
        int rate = 50;
        if (defender.defending) {
            defender.rollFlag = false;
        } else {
            // The threshold is attacker luck * 5 / defender luck, capped at 50: luck 4 against 2
            // gives 10, and luck 30 against 1 gives 150, which is cut to 50. A defender luck of 0
            // throws ArithmeticException.
            if (Gfx.randomRange(0, 100) < Math.min(attacker.stats.getSpeed() * 5 / defender.stats.getSpeed(), rate)) {
                defender.rollFlag = true;
            }

            rate = defender.rollFlag ? 150 : 100;
        }

        return rate;
    }

    private static int elementRate(Combatant attacker, Combatant defender, boolean useAction) {
        // Attacker unitId 3005 always keeps 120, and a defender with unitId 3005 takes 85.
        // Otherwise each attacker element has one defender element that keeps 120 and one that
        // drops to 85, with all others at 100: 1 keeps against 2 and drops against 4, 2 against 5
        // and 1, 3 against 4 and 5, 4 against 1 and 3, and 5 against 3 and 2. An element outside 1
        // to 5 gives 100.
        int rate = 120;
        if (attacker.stats.unitId != 3005) {
            if (defender.stats.unitId == 3005) {
                rate = 85;
            } else {
                // With useAction the element comes from the action's level; otherwise it comes
                // from the attacker's own stats.
                switch (useAction ? Game.nameTable.getLevel(attacker.skillId) : attacker.stats.element()) {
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

    private void showStatusEffect(int status, Combatant actor) {
        Effect effect;
        switch (status) {
            // Kinds 1 to 5 use animations 4, 1, 0, 2 and 3, and effectKind keeps the requested
            // kind.
            case 1:
                effect = new Effect(this.statusSprite);
                effect.setMode((byte) 0);
                effect.kind = -16;
                effect.setSequence(4, (byte) 0);
                effect.effectKind = 1;
                effect.x = actor.x;
                // Places the effect above the actor: half the current frame width up, plus
                // edgeOffset (20) more when the actor has a banner.
                effect.y = actor.y - (actor.elevated ? edgeOffset : 0) - actor.frameWidth(actor.getFrame()) / 2;
                break;
            case 2:
                effect = new Effect(this.statusSprite);
                effect.setMode((byte) 0);
                effect.kind = -16;
                effect.setSequence(1, (byte) 0);
                effect.effectKind = 2;
                effect.x = actor.x;
                effect.y = actor.y - (actor.elevated ? edgeOffset : 0) - actor.frameWidth(actor.getFrame()) / 2;
                break;
            case 3:
                effect = new Effect(this.statusSprite);
                effect.setMode((byte) 0);
                effect.kind = -16;
                effect.setSequence(0, (byte) 0);
                effect.effectKind = 3;
                effect.x = actor.x;
                effect.y = actor.y - (actor.elevated ? edgeOffset : 0) - actor.frameWidth(actor.getFrame()) / 2;
                break;
            case 4:
                effect = new Effect(this.statusSprite);
                effect.setMode((byte) 0);
                effect.kind = -16;
                effect.setSequence(2, (byte) 0);
                effect.effectKind = 4;
                effect.x = actor.x;
                effect.y = actor.y - (actor.elevated ? edgeOffset : 0) - actor.frameWidth(actor.getFrame()) / 2;
                break;
            case 5:
                effect = new Effect(this.statusSprite);
                effect.setMode((byte) 0);
                effect.kind = -16;
                effect.setSequence(3, (byte) 2);
                effect.effectKind = 5;
                effect.x = actor.x;
                effect.y = actor.y - (actor.elevated ? edgeOffset : 0) - actor.frameWidth(actor.getFrame()) / 2;
                // Only this kind also switches the actor to action 6.
                actor.setState(6);
                break;
            default:
                effect = null;
        }

        // An unknown status adds nothing. The effect goes into both effectList and the shared
        // actors list, so it is updated and drawn with the combatants.
        if (effect != null) {
            // kind -16 keeps these status effects out of the hit loop in applyMenuAction, which
            // only advances and tests effects of kind -13.
            effect.kind = -16;
            effect.targetIndex = actors.indexOf(actor);
            effect.x = actor.x;
            effect.homeY = actor.homeY;
            effect.visible = true;
            effect.duration = 10;
            this.effectList.add(effect);
            actors.add(effect);
        }

    }

    private static void playEffect(int effect, boolean bonus) {
        // All effect state is static, so only one effect runs at a time; a second call restarts
        // the counters and overwrites pendingEffect.
        shakeY = 0;
        active = true;
        pendingEffect = effect;
        elapsedTicks = 0;
        frameTick = 0L;
        bonusTriggered = bonus;
        selectedSlot = 0;
        effectLevel = 1;
    }

    private static void initEntries(ObjectList list) {
        for (int index = 0; index < list.size(); ++index) {
            Combatant unit = (Combatant) list.get(index);
            actors.add(unit);
        }

    }

    /**
     * Runs one tick of a menu action, driven by actor.timer. Tick 6 starts the action pose and
     * uses up the item, later ticks spawn effects and resolve their hits, and once past tick 15
     * with readyToEnd set, the turn is closed.
     */
    private void applyMenuAction(ObjectList targets, Combatant actor) {
        // Captured before announceAction runs, so every check this tick uses the skill flag as it
        // was at the start of the tick.
        boolean wasSkill = actor.usingSkill;
        ++actor.timer;
        this.announceAction(actor);
        if (actor.timer == 6) {
            actor.setState(4);
            actor.setMode((byte) 1);
            if (actor.front && wasSkill) {
                // A hero's item stack shrinks by one per use, and the entry is removed at a count
                // of 1: a count of 3 becomes 2, and a count of 1 disappears.
                int[] entry = (int[]) Game.allCards.get(Game.allCards.index);
                if (entry[1] > 1) {
                    --entry[1];
                } else {
                    Game.allCards.remove(entry);
                }
            }
        } else if (actor.timer > 6) {
            // effectsSpawned is set inside the loop, so every living target gets an effect on the
            // same tick and none are spawned on later ticks.
            if (actor.getPointCount() > 0 && !actor.effectsSpawned) {
                for (int index = 0; index < targets.size(); ++index) {
                    Combatant target = (Combatant) targets.get(index);
                    if (target.targeted) {
                        this.addSkillEffect(target, index, actor, 0);
                        actor.effectsSpawned = true;
                    }
                }
            }

            for (int effectIndex = 0; effectIndex < this.effectList.size(); ++effectIndex) {
                Effect effect = (Effect) this.effectList.get(effectIndex);
                if (effect.kind == -13) {
                    ++effect.timer;

                    for (int index = 0; index < targets.size(); ++index) {
                        Combatant target = (Combatant) targets.get(index);
                        // An effect only hits the target at its own targetIndex, and lastTick
                        // allows at most one hit per effect frame.
                        if (target.targeted && effect.targetIndex == index && effect.lastTick != effect.getFrame() && collides(effect, target)) {
                            effect.lastTick = effect.getFrame();
                            // Hits apply for action 15 used as a skill, for action 19 used without
                            // one, or whenever the target is not of kind 8.
                            if (actor.usingSkill && actor.skillId == 15 || target.state != 8 || actor.skillId == 19 && !actor.usingSkill) {
                                int shown = 0;
                                if (wasSkill) {
                                    switch (actor.skillId) {
                                        case 22:
                                            // Action 22 moves to phase 4 and returns every kind-8
                                            // member of heroes to action 0 with recovered set.
                                            this.phase = 4;
                                            messageList.clear();
                                            frameTick = 0L;
                                            dirty = true;
                                            Game.dialogPanel.showText("逃跑了", 10);

                                            for (int enemyIndex = 0; enemyIndex < this.heroes.size(); ++enemyIndex) {
                                                BattleHero hero = (BattleHero) this.heroes.get(enemyIndex);
                                                if (hero.state == 8) {
                                                    hero.profile.hp = 1;
                                                    hero.setState(0);
                                                }
                                            }
                                            break;
                                        case 23:
                                            for (int enemyIndex = 0; enemyIndex < this.monsters.size(); ++enemyIndex) {
                                                Enemy enemy = (Enemy) this.monsters.get(enemyIndex);
                                                // Only units with unitId up to 3000 and no pending
                                                // damage are affected; they take 9999 pending damage.
                                                if (enemy.stats.unitId <= 3000 && enemy.pendingDamage == 0) {
                                                    enemy.pendingDamage = 9999;
                                                    this.addDamageText(enemy, true, enemy.pendingDamage, 0);
                                                    this.addHitEffect(enemy, true);
                                                    enemy.dropped = true;
                                                }
                                            }
                                            break;
                                        case 24:
                                            // Adds 9 per hit, so 3 hits give +27 attack bonus.
                                            target.attackBonus += actor.hits * 9;
                                            target.shielded = true;
                                            break;
                                        default:
                                            ObjectList effects = this.itemTable.getEffects(actor.skillId);
                                            int itemKind = this.itemTable.getKind(actor.skillId);
                                            // Kind 8 touches only kind-8 targets. Kinds 1 to 5
                                            // reset a matching status to 7, and kind 6 sets status
                                            // 7 whatever it was.
                                            if (itemKind == 8) {
                                                if (target.state == 8) {
                                                    target.setState(0);
                                                    target.stats.hp = 1;
                                                }
                                            } else {
                                                switch (itemKind) {
                                                    case 1:
                                                        if (target.status == 1) {
                                                            target.status = 7;
                                                        }
                                                        break;
                                                    case 2:
                                                        if (target.status == 2) {
                                                            target.status = 7;
                                                        }
                                                        break;
                                                    case 3:
                                                        if (target.status == 3) {
                                                            target.status = 7;
                                                        }
                                                        break;
                                                    case 4:
                                                        if (target.status == 4) {
                                                            target.status = 7;
                                                        }
                                                        break;
                                                    case 5:
                                                        if (target.status == 5) {
                                                            target.status = 7;
                                                        }
                                                        break;
                                                    case 6:
                                                        target.status = 7;
                                                }
                                            }

                                            // In each row, line[0] picks the stat. line[1] == 0
                                            // scales the target's own stat by line[2], and any
                                            // other line[1] uses line[2] directly. shown is not
                                            // reset between rows, so a later row of type 1 or 3
                                            // can show an earlier row's value.
                                            if (target.state != 8) {
                                                for (int row = 0; row < effects.size(); ++row) {
                                                    int[] line = (int[]) effects.get(row);
                                                    switch (line[0]) {
                                                        case 1:
                                                            if (line[1] == 0) {
                                                                this.setHpGain(target, scale(target.stats.getMaxHp(), line[2]));
                                                                shown = target.hpGain;
                                                            } else {
                                                                this.setHpGain(target, line[2]);
                                                                shown = target.hpGain;
                                                            }
                                                            break;
                                                        case 2:
                                                        case 4:
                                                        default:
                                                            break;
                                                        case 3:
                                                            if (line[1] == 0) {
                                                                // The scaled form reads a BattleHero profile, so only
                                                                // hero targets take it.
                                                                if (target.front) {
                                                                    this.setMpGain(target, scale(((BattleHero) target).profile.maxMana, line[2]));
                                                                    shown = target.mpGain;
                                                                }
                                                            } else {
                                                                this.setMpGain(target, line[2]);
                                                                shown = target.mpGain;
                                                            }
                                                            break;
                                                        case 5:
                                                            target.attackBonus = scale(target.stats.getAttackPower(), line[2]);
                                                            // falls through: this kind also sets the magic bonus
                                                        case 6:
                                                            target.magBonus = scale(target.stats.getAttackPower(), line[2]);
                                                            break;
                                                        case 7:
                                                            target.statusValue = scale(target.stats.getDefense(), line[2]);
                                                    }

                                                    // These calls cast the target to BattleHero, so rows
                                                    // with line[3] above 1 need a BattleHero target.
                                                    if (line[3] > 1) {
                                                        switch (line[0]) {
                                                            case 1:
                                                                this.initSkillLevels(line, 1, target, scale(((BattleHero) target).profile.getMaxHp(), line[2]));
                                                                break;
                                                            case 3:
                                                                this.initSkillLevels(line, 3, target, scale(((BattleHero) target).profile.maxMana, line[2]));
                                                                break;
                                                            case 5:
                                                                this.initSkillLevels(line, 5, target, scale(((BattleHero) target).profile.getAttackPower(), line[2]));
                                                                this.initSkillLevels(line, 6, target, scale(((BattleHero) target).profile.getAttackPower(), line[2]));
                                                                break;
                                                            case 7:
                                                                this.initSkillLevels(line, 7, target, scale(((BattleHero) target).profile.getDefense(), line[2]));
                                                        }
                                                    }

                                                    // For attacker unitId 3001, the value is replaced by
                                                    // the attacker's power scaled by 30 and applied
                                                    // again after every row.
                                                    if (actor.stats.unitId == 3001) {
                                                        shown = scale(actor.stats.attackPower, 30);
                                                        this.setHpGain(target, shown);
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
                                    int actionId = actor.skillId;
                                    // The skill level is column 1 of the selected skill entry.
                                    int skillLevel = ((int[]) actor.stats.skills.get(actor.stats.skills.index))[1];
                                    ObjectList effects = Game.nameTable.buildEffects(actionId, skillLevel);
                                    ActionTable actionTable = Game.nameTable;
                                    short statusKind = actionTable.table[actionId][actionTable.costIndex];
                                    if (statusKind == 8) {
                                        if (target.state == 8) {
                                            target.setState(0);
                                            target.stats.hp = 1;
                                        }
                                    } else {
                                        switch (statusKind) {
                                            case 1:
                                                if (target.status == 1) {
                                                    target.status = 7;
                                                }
                                                break;
                                            case 2:
                                                if (target.status == 2) {
                                                    target.status = 7;
                                                }
                                                break;
                                            case 3:
                                                if (target.status == 3) {
                                                    target.status = 7;
                                                }
                                                break;
                                            case 4:
                                                if (target.status == 4) {
                                                    target.status = 7;
                                                }
                                                break;
                                            case 5:
                                                if (target.status == 5) {
                                                    target.status = 7;
                                                }
                                                break;
                                            case 6:
                                                target.status = 7;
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
                                                        this.setHpGain(target, scale(target.stats.getMaxHp(), line[2]));
                                                        shown = target.hpGain;
                                                        if (actor.front) {
                                                            ((BattleHero) actor).profile.addSkillExp(((BattleHero) actor).profile.skills.index, target.hpGain / 10);
                                                        }
                                                    } else {
                                                        this.setHpGain(target, scale(scale(target.stats.getMaxHp(), line[2]), line[5]));
                                                        shown = target.hpGain;
                                                        this.initSkillLevels(line, 1, target, scale(target.stats.getMaxHp(), line[2]));
                                                        if (actor.front) {
                                                            ((BattleHero) actor).profile.addSkillExp(((BattleHero) actor).profile.skills.index, target.hpGain / 10);
                                                        }
                                                    }
                                                } else if (line[3] == 1) {
                                                    int attack = actor.getAttack();
                                                    if (actor.shielded) {
                                                        // A shielded attacker hits with a tenth of its
                                                        // attack, so 250 becomes 25.
                                                        attack /= 10;
                                                    }

                                                    this.setHpGain(target, scale(attack, line[2]));
                                                    shown = target.hpGain;
                                                    // Here skill exp comes from the target's scaled max
                                                    // HP, not from the damage dealt.
                                                    if (actor.front) {
                                                        ((BattleHero) actor).profile.addSkillExp(((BattleHero) actor).profile.skills.index, scale(target.stats.getMaxHp(), line[2]) / 10);
                                                    }
                                                } else {
                                                    int attack = actor.getAttack();
                                                    if (actor.shielded) {
                                                        attack /= 10;
                                                    }

                                                    this.setHpGain(target, scale(scale(attack, line[2]), line[5]));
                                                    shown = target.hpGain;
                                                    // initSkillLevels receives the attack without the
                                                    // shield reduction.
                                                    this.initSkillLevels(line, 1, target, scale(actor.getAttack(), line[2]));
                                                    if (actor.front) {
                                                        ((BattleHero) actor).profile.addSkillExp(((BattleHero) actor).profile.skills.index, target.hpGain / 10);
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
                    // below still waits until timer passes 15.
                    if (effect.isFinished()) {
                        effect.setState(11);
                        actor.readyToEnd = true;
                    }
                }
            }
        }

        // Needs both more than 15 ticks and readyToEnd. Action 24 used as a skill leaves actionState
        // 0 and clears actionPending without calling endAction. Every other action sets actionState 1
        // and calls endAction.
        if (actor.timer > 15 && actor.readyToEnd) {
            actor.lastTick = 0;
            actor.setState(0);
            resetPosition(actor);
            clearFlags(this.heroes);
            clearFlags(this.monsters);
            if (actor.skillId == 24 && actor.usingSkill) {
                actor.actionState = 0;
            } else {
                actor.actionState = 1;
            }

            actor.timer = 0;
            // Returns to 5, the field's initial mode.
            this.actionMode = 5;
            if (actor.skillId == 24 && actor.usingSkill) {
                actor.actionPending = false;
            } else {
                endAction(actor);
            }

            actor.usingSkill = false;
            messageList.clear();
            if (this.autoMode) {
                this.idleTimer = 0;
            }
        }

    }

    public int level;

    // Display dimensions
    private static int DISPLAY_W = 240;
    private static int DISPLAY_H = 320;

    // Vertical offset for elevated units
    public static int EDGE = 20;

    // Line spacing for text rendering
    private int FLINE = Game.font.getHeight();

    private int pendingAction = 0;

    // Start Y of damage numbers
    private int ground_y = 260;

    // Landing height of thrown projectiles
    private int battle_timer = 42;

    private void handleListInput(ObjectList list, BattleHero hero, KeyState key)
    {
        // Input is ignored until the menu timer reaches 20, the same point at which drawActionMenu
        // treats the panel as fully open.
        if (hero.timer >= 20)
        {
            switch (hero.menuIndex)
            {
            case 2:
            case 3:
                // Keys are tested in this order and only the first match acts, so a combined press
                // is resolved by this order.
                if ( key.isPressed(8192) )
                {
                    if (!autoMode)
                    {
                        hero.timer = 0;
                        actionMode = 0;
                        messageList.clear();
                    }
                    return;
                }
                else if ( key.isPressed(131328) )
                {
                    // After cycling or advancing, the message list is cleared so the description
                    // block below redraws for the new selection in this same frame. In auto mode
                    // the old message stays.
                    cycleMenu(list);
                    if (!autoMode)
                        messageList.clear();
                }
                else if ( key.isPressed(16388) )
                {
                    cycleMenuBack(list);
                    if (!autoMode)
                        messageList.clear();
                }
                else if ( key.isPressed(262176) )
                {
                    if ( list.size() > 0 )
                    {
                        int t_[] = (int[]) list.elementAt( list.index );
                        int cc = t_[0];
                        // In auto mode, confirming never selects anything. It only resets
                        // idleTimer, and only when the cursor sits on the scripted entry (slot).
                        if (autoMode)
                        {
                            if ( list.index == hero.slot )
                            {
                                idleTimer = 0;
                            }
                            return;
                        }
                        // Mode 6 lists skills through Game.nameTable and mode 4 lists entries through
                        // SkillTable. Any other mode ignores the confirm key.
                        if ( actionMode == 6 )
                        {
                            selectSkill(hero, cc);
                        }
                        else if ( actionMode == 4 )
                        {
                            chooseSkill(hero, cc);
                        }
                        if (!autoMode)
                            messageList.clear();
                    }
                    return;
                }
                break;
            default:
                break;
            }
            // A description is posted only when no message is showing, so it is not stacked again
            // every frame.
            if ( messageList.size() <= 0 )
            {
                if ( hero.menuIndex == 3 )
                {
                    if ( Game.allCards.size() > 0 )
                    {
                        int t_[] = (int[]) Game.allCards.elementAt( Game.allCards.index );
                        showMessage( false, SkillTable.getDescOf( t_[ 0 ] ), 0xFFFFFF, 0xFFFFFF );
                    }
                    else
                    {
                        showMessage( false, "\u65e0\u53ef\u7528\u9053\u5177", 0xFFFFFF, 0xFFFFFF );
                    }
                }
                else if ( hero.menuIndex == 2 )
                {
                    if ( hero.profile.skills.size() > 0 )
                    {
                        int[] t_ = (int[]) hero.profile.skills.elementAt( hero.profile.skills.index );
                        showSkillIcon( Game.nameTable.getLevel( t_[ 0 ] ) );
                        showMessage( false, Game.nameTable.getDesc( t_[ 0 ] ), 0xFFFFFF, 0xFFFFFF );
                    }
                    else
                    {
                        showMessage( false, "\u65e0\u53ef\u7528\u6280\u80fd", 0xFFFFFF, 0xFFFFFF );
                    }
                }
            }
        }
    }

    private void drawActionMenu(ObjectList list, Graphics g)
    {
        list.pageSize = 5;
        // The panel fits seven of these wide glyphs plus a 10-pixel margin, and it is eight text
        // lines tall.
        int struc_w = Game.font.stringWidth("日日日日日日日") + 10;
        int struc_h = FLINE * 8;
        BattleHero hero = (BattleHero) heroes.elementAt( heroes.index );
        // A timer below 20 gets 20 added, so a freshly reset timer of 0 reaches the open-panel
        // layout on the first draw.
        if ( hero.timer < 20 )
        {
            hero.timer += 20;
        }
        int struc_x = DISPLAY_W / 2;
        int struc_y = DISPLAY_H / 2;
        int struc_transform_w = hero.timer * 5;
        int struc_transform_h = hero.timer * 8;
        struc_x = struc_x - ( ( struc_transform_w > struc_w ) ? struc_w : struc_transform_w ) / 2;
        struc_y = struc_y - ( ( struc_transform_h > struc_h ) ? struc_h : struc_transform_h ) / 2;
        if ( hero.timer >= 20 )
        {
            struc_x = DISPLAY_W / 2 - struc_w / 2;
            struc_y = DISPLAY_H / 2 - struc_h / 2;
        }
        if ( hero.timer < 20 )
        {
            drawPanel( g, struc_x, struc_y, ( ( struc_transform_w >= struc_w ) ? struc_w : struc_transform_w ), ( ( struc_transform_h >= struc_h ) ? struc_h : struc_transform_h ) );
        }
        else
        {
            drawPanel( g, struc_x, struc_y, struc_w, struc_h );
        }
        int scroll_w = struc_w - 10;
        int scroll_h = struc_h - 12;
        int scroll_x = struc_x + 5;
        int scroll_y = struc_y + 6;
        if ( hero.timer >= 20 )
        {
            // The 9-pixel scroll bar sits at the right edge, which is why rows use scroll_w - 11
            // as their width.
            Game.drawListBox(list, g, scroll_x + scroll_w - 9, scroll_y, 9, scroll_h - 1, list.top, list.bottom, list.pageSize, 0xAB4525, 0xFFF5A6);
            for ( int j = 0; j < 5; ++j )
            {
                // Five fixed row frames are drawn even when the list has fewer entries, each one
                // row high less 2 pixels of gap.
                drawBorder( g, scroll_x, scroll_y + ( scroll_h / 5) * j, scroll_w - 11, ( scroll_h / 5) - 1 - 1, 0xFFCD6E, 0x692216 );
            }
            int menuItemHeight = (scroll_h / 5);
            for ( int vi = list.top; vi <= list.bottom; vi ++ )
            {
                if ( vi == list.index )
                {
                    drawBorder( g, scroll_x, scroll_y + ( vi - list.top) * menuItemHeight, scroll_w - 11, menuItemHeight - 1 - 1, 0xFFF5A6, 0x692216 );
                }
                int color;
                if ( autoMode )
                {
                    color = ( (vi != hero.slot) ? 0xAAAAAA : 0xFFFFFF );
                }
                else
                {
                    color = 0xFFFFFF;
                }
                int t_id[] = (int[]) list.elementAt( vi );
                String name;
                int item_x = scroll_x + 4;
                int desc_x = struc_x + scroll_w - 9;
                int item_y = scroll_y + ( vi - list.top) * menuItemHeight;
                int item_w = scroll_w - 9;
                int item_h = menuItemHeight - 1;
                int selected = ( ( vi == list.index ) ? 1 : 0 );
                int item_id = t_id[0];
                int resourceId = t_id[1];
                int numberW = 0;
                // The clip is padded by 2 pixels so the 1-pixel outline copies of the text are not
                // cut off.
                g.setClip( item_x - 2, item_y - 2, item_w + 4, item_h + 4 );
                if ( actionMode == 6 )
                {
                    // In skill mode the number shown is the skill's cost at the level stored in
                    // the entry. In mode 4 it is the entry's second value as stored.
                    resourceId = Game.nameTable.calcCost( item_id, resourceId );
                    name = Game.nameTable.getName( item_id );
                    g.setColor( 0xC1733E );
                    // Only the selected row is outlined by eight 1-pixel-offset copies in 0xFFBA35
                    // and then drawn in the row colour, which is grey in auto mode unless it is
                    // the locked entry. Other rows are drawn once in 0xC1733E.
                    if ( selected != 0 )
                    {
                        g.setColor( 0xFFBA35 );
                        g.drawString( name, item_x - 1, item_y - 1 + ( item_h - FLINE) / 2, 20 );
                        g.drawString( name, item_x + 1, item_y - 1 + ( item_h - FLINE) / 2, 20 );
                        g.drawString( name, item_x - 1, item_y + 1 + ( item_h - FLINE) / 2, 20 );
                        g.drawString( name, item_x + 1, item_y + 1 + ( item_h - FLINE) / 2, 20 );
                        g.drawString( name, item_x - 1, ( item_h - FLINE) / 2 + item_y, 20 );
                        g.drawString( name, item_x, item_y - 1 + ( item_h - FLINE) / 2, 20 );
                        g.drawString( name, item_x, item_y + 1 + ( item_h - FLINE) / 2, 20 );
                        g.drawString( name, item_x + 1, ( item_h - FLINE) / 2 + item_y, 20 );
                        g.setColor( color );
                    }
                    g.drawString( name, item_x, ( item_h - FLINE) / 2 + item_y, 20 );
                }
                else if ( actionMode == 4 )
                {
                    name = SkillTable.getNameOf( item_id );
                    g.setColor( 0xC1733E );
                    if ( selected != 0 )
                    {
                        g.setColor( 0xFFBA35 );
                        g.drawString( name, item_x - 1, item_y + 1 + ( item_h - FLINE) / 2, 20 );
                        g.drawString( name, item_x - 1, item_y - 1 + ( item_h - FLINE) / 2, 20 );
                        g.drawString( name, item_x + 1, item_y - 1 + ( item_h - FLINE) / 2, 20 );
                        g.drawString( name, item_x + 1, item_y + 1 + ( item_h - FLINE) / 2, 20 );
                        g.drawString( name, item_x - 1, ( item_h - FLINE) / 2 + item_y, 20 );
                        g.drawString( name, item_x, item_y - 1 + ( item_h - FLINE) / 2, 20 );
                        g.drawString( name, item_x + 1, ( item_h - FLINE) / 2 + item_y, 20 );
                        g.drawString( name, item_x, item_y + 1 + ( item_h - FLINE) / 2, 20 );
                        g.setColor( color );
                    }
                    g.drawString( name, item_x, ( item_h - FLINE) / 2 + item_y, 20 );
                }
                // Width of the number: digit 1 is narrower than the others
                byte numberChar[] = Gfx.toDigits(resourceId);
                for ( int j = 0; j < numberChar.length; ++j )
                {
                    if ( numberChar[ j ] == 1 )
                    {
                        numberW += 5;
                    }
                    else
                    {
                        numberW += 6;
                    }
                }
                // The number is right-aligned to desc_x. For example, 120 is 5 + 6 + 6 = 17 pixels
                // wide and starts at desc_x - 17. The y offset centres a 10-pixel-high number in
                // the row.
                drawNumber( g, resourceId, desc_x - numberW, item_y + ( item_h - 10) / 2, 0, 0 );
            }
        }
    }

    private void announceAction(Combatant actor)
    {
        // Runs only on the action's first tick, so the 10-pixel step toward the facing side and
        // the effect happen once.
        if ( actor.timer == 1 )
        {
            if ( actor.facingLeft )
            {
                actor.x -= 10;
            }
            else
            {
                actor.x += 10;
            }
            Effect flash = new Effect( flashSheet, actor.x, actor.y + 1 );
            // The effect sits at the top of the actor's current frame, a further EDGE higher for
            // elevated actors.
            flash.y = actor.y - actor.frameHeight( actor.getFrame() ) / 2 - ( ( actor.elevated ) ? EDGE : 0 );
            flash.screenSpace = true;
            flash.setMode( (byte) 2 );
            flash.setSequence( 0, (byte) 2 );
            flash.sourceId = -100;
            // Skill names and icons come from Game.nameTable, item names from SkillTable.
            if ( !actor.usingSkill )
            {
                int skillId = actor.skillId;
                showSkillIcon(Game.nameTable.getLevel(skillId));
                showMessage( false, Game.nameTable.getName( skillId ), 0xFFFFFF, 0xFFFFFF );
            }
            else
            {
                showMessage( false, SkillTable.getNameOf( actor.skillId ), 0xFFFFFF, 0xFFFFFF );
            }
            effectList.add( flash );
            actors.add( flash );
        }
    }

    private static void setHpGain(Combatant actor, int hit)
    {
        actor.hpGain = hit;
        actor.lastHitValue = actor.hpGain;
    }

    private void addBuffEffect(Combatant actor, int actorId, int skillId)
    {
        Effect buffEffect = new Effect(bodySprite, actor.x, actor.y + 1);
        buffEffect.setMode((byte) 2);
        buffEffect.setSequence(0, (byte) 2);
        buffEffect.sourceId = skillId;
        buffEffect.targetIndex = actorId;
        buffEffect.kind = -17;
        // Skill 3 sits at mid-body in screen space, 30 uses animation 1, 4 uses animation 3 and
        // all others use animation 0.
        if (skillId == 3)
        {
            buffEffect.setSequence(0, (byte) 2);
            buffEffect.y -= actor.frameHeight(actor.getFrame()) / 2;
            buffEffect.screenSpace = true;
        }
        else if (skillId == 30)
        {
            buffEffect.setSequence(1, (byte) 2);
        }
        else if (skillId == 4)
        {
            buffEffect.setSequence(3, (byte) 2);
        }
        buffEffect.speedX = 0;
        buffEffect.speedY = 0;
        effectList.add(buffEffect);
        actors.add(buffEffect);
    }

    private void addSkillEffect(Combatant actor, int actorId, Combatant currentHero, int effectId)
    {
        Effect skillEffect;
        // Items and type-5 skills draw from backLayer, all other skills from bodySprite.
        if ( currentHero.usingSkill )
        {
            skillEffect = new Effect( backLayer, actor.x, actor.y + 1 );
        }
        else if ( Game.nameTable.getKind( currentHero.skillId ) == 5 )
        {
            skillEffect = new Effect( backLayer, actor.x, actor.y + 1 );
        }
        else
        {
            skillEffect = new Effect( bodySprite, actor.x, actor.y + 1 );
        }
        skillEffect.setMode( (byte) 2 );
        skillEffect.setSequence( effectId, (byte) 2 );
        skillEffect.sourceId = currentHero.skillId;
        skillEffect.targetIndex = actorId;
        skillEffect.kind = -13;
        skillEffect.delay = 0;
        skillEffect.speedX = 0;
        skillEffect.speedY = 0;
        effectList.add( skillEffect );
        actors.add( skillEffect );
    }

    private void finishAction(Combatant actor, int value, boolean gotDamage, boolean dmgByPhyAttack)
    {
        // The timer restarts at 0 so the state-6 hit reaction, as handled in updateEnemyTurn,
        // begins on its first tick. setState comes last, after the text and the hit effect are
        // queued.
        actor.timer = 0;
        addDamageText(actor, gotDamage, value, 0);
        addHitEffect(actor, dmgByPhyAttack);
        actor.setState( 6 );
    }

    private void addProjectileEffect(Combatant actor, Combatant target, SpriteSheet sprite, int stage, int srcX, int srcY, int offsetY, boolean dealsDamage, boolean endsTurn)
    {
        Effect effect = null;
        switch ( actor.skillId )
        {
            case 18:
                switch ( stage )
                {
                    case 0:
                        effect = new Effect( sprite, actor.x, actor.y + 1 );
                        effect.homeY = actor.homeY + 1;
                        effect.screenSpace = true;
                        effect.sourceId = actor.skillId;
                        effect.targetIndex = heroes.indexOf( actor );
                        effect.kind = -15;
                        effect.setMode( (byte) 2 );
                        effect.setSequence( 0, (byte) 2 );
                        effect.stage = stage;
                        effectList.add( effect );
                        actors.add( effect );
                        break;
                    case 1:
                        effect = new Effect( sprite, actor.x + 8, actor.y - actor.frameHeight( actor.attackFrame ) );
                        effect.homeX = actor.x + 8;
                        effect.homeY = actor.homeY + 1;
                        effect.screenSpace = true;
                        effect.arcing = true;
                        effect.targetY = battle_timer + effect.frameHeight( 3 ) / 2;
                        effect.setMode( (byte) 0 );
                        effect.sourceId = actor.skillId;
                        effect.targetIndex = heroes.indexOf( actor );
                        effect.setSequence( 1, (byte) 0 );
                        effect.kind = -15;
                        // Covers the height to targetY in ten ticks. For example, y 150 and
                        // targetY 50 give speedY -10.
                        effect.speedY = -( effect.y - effect.targetY ) / 10;
                        effect.stage = stage;
                        effectList.add( effect );
                        actors.add( effect );
                        break;
                    case 2:
                        effect = new Effect( sprite, srcX, srcY );
                        effect.homeX = target.homeX;
                        effect.homeY = actor.homeY + 1;
                        effect.flipped = endsTurn;
                        effect.arcing = dealsDamage;
                        effect.sourceId = actor.skillId;
                        effect.targetIndex = heroes.indexOf( target );
                        effect.setMode( (byte) 3 );
                        if ( actor.facingLeft )
                        {
                            effect.setSequence( 4, (byte) 3 );
                        }
                        else
                        {
                            effect.setSequence( 10, (byte) 3 );
                        }
                        effect.kind = -15;
                        effect.stage = stage;
                        if ( actor.facingLeft )
                        {
                            effect.speedX = -42;
                        }
                        else
                        {
                            effect.speedX = 42;
                        }
                        effect.targetY = offsetY;
                        // Vertical step scales the fixed 42-pixel horizontal step by the ratio of
                        // vertical to horizontal distance, so both axes arrive together. For
                        // example, srcY 100, target.homeY 150, offsetY 20, srcX 200 and
                        // target.homeX 60 give 42 * 30 * 100 / 140 / 100 = 9 pixels per tick.
                        effect.speedY = Math.abs( effect.speedX ) * Math.abs( srcY - ( target.homeY - offsetY ) ) * 100 / Math.abs( srcX - target.homeX ) / 100;
                        effect.screenSpace = true;
                        effectList.add( effect );
                        actors.add( effect );
                        break;
                    case 3:
                        effect = new Effect( sprite, srcX, srcY );
                        effect.homeY = srcY;
                        effect.flipped = endsTurn;
                        effect.sourceId = actor.skillId;
                        effect.targetIndex = heroes.indexOf(target);
                        effect.setMode( (byte) 2 );
                        effect.setSequence( 5, (byte) 2 );
                        effect.arcing = dealsDamage;
                        effect.kind = -15;
                        effect.stage = stage;
                        effectList.add( effect );
                        actors.add( effect );
                        break;
                }
                break;
        }
    }

    private void applyHit(Combatant actor, Combatant currentHero, boolean dmgByPhyAttack, boolean actorAttacking)
    {
        // Auto mode uses the damage the tutorial set (scriptedDamage) and skips the damage
        // calculation and combo bookkeeping.
        if(autoMode)
        {
            finishAction(currentHero, currentHero.scriptedDamage, true, dmgByPhyAttack);
            return;
        }
        int value = calcDamage(actor, currentHero);
        currentHero.timer = 0;
        if ( actorAttacking )
        {
            // On the attacker's own hit, any combo damage held back so far moves into
            // pendingDamage together with this hit. Otherwise the value keeps building in
            // comboDamage until such a hit arrives.
            currentHero.pendingDamage += currentHero.comboDamage;
            currentHero.comboDamage = 0;
            currentHero.pendingDamage += value;
        }
        else
        {
            currentHero.comboDamage += value;
        }
        addDamageText( currentHero, true, value, 0 );
        addHitEffect(currentHero, dmgByPhyAttack);
        // For action 6 the target plays the hit reaction only from the last hit on. For example,
        // with maxHits 3 that starts at hits 2.
        if ( actor.skillId == 6 )
        {
            if ( currentHero.hits >= actor.maxHits - 1 )
            {
                currentHero.setState( 6 );
            }
        }
        else
        {
            currentHero.setState( 6 );
        }
    }

    private void addHitEffect(Combatant actor, boolean singleTarget)
    {
        Effect hitEffect;
        if ( singleTarget )
        {
            // The hit lands at a random point within the middle half of the frame width and up to
            // half the frame height above y. For example, a width of 40 gives x - 10 to x + 10.
            // The two branches differ only in the sprite sheet.
            int left = actor.x - actor.frameWidth( actor.getFrame() ) / 4;
            int hitX = Gfx.randomRange( 0, actor.frameWidth( actor.getFrame() ) / 2 ) + left;
            int hitY = actor.y - Gfx.randomRange( 0, actor.frameHeight( actor.getFrame() ) / 2 );
            hitEffect = new Effect( normalHitSprite, hitX, hitY );
            hitEffect.homeY = actor.homeY + 1;
            if ( actor.elevated )
            {
                hitEffect.y -= EDGE;
            }
            hitEffect.screenSpace = true;
        }
        else
        {
            int left = actor.x - actor.frameWidth( actor.getFrame() ) / 4;
            int hitX = Gfx.randomRange( 0, actor.frameWidth( actor.getFrame() ) / 2 ) + left;
            int hitY = actor.y - Gfx.randomRange( 0, actor.frameHeight( actor.getFrame() ) / 2 );
            hitEffect = new Effect( bemagicAnimation, hitX, hitY );
            hitEffect.homeY = actor.homeY + 1;
            if ( actor.elevated )
            {
                hitEffect.y -= EDGE;
            }
            hitEffect.screenSpace = true;
        }
        hitEffect.setMode( (byte) 2 );
        hitEffect.setSequence( 0, (byte) 2 );
        hitEffect.kind = -10;
        effectList.add( hitEffect );
        actors.add( hitEffect );
    }

    private void addDamageText(Combatant actor, boolean dmgByPhyAttack, int value, int items)
    {
        Effect fx = new Effect( null, actor.x, ground_y + 1 );
        fx.amount = value;
        // Each further text in a stack starts 14 pixels higher.
        fx.y = actor.y + 1 - items * 14;
        fx.screenSpace = true;
        fx.halfHeight = actor.frameHeight(0) / 2;
        // Only the first text of a stack may bounce, drifting 3 to 5 pixels sideways and 5 to 8 up
        // per step, leftward when dmgByPhyAttack is true. All others rise straight up by 12.
        if ( fx.bouncing && items == 0 )
        {
            fx.initialSpeed = (dmgByPhyAttack ? -1 : 1) * Gfx.randomRange( 3, 5 );
            fx.initialVelocity = Gfx.randomRange( 5, 8 ) * -1;
        }
        else
        {
            fx.initialSpeed = 0;
            fx.initialVelocity = -12;
        }
        fx.kind = -14;
        fx.stackIndex = items;
        fx.timer = 0;
        effectList.add( fx );
        actors.add( fx );
    }

    private void updateEnemyTurn(Enemy unit)
    {
        if (unit.state == 0 && unit.actionPending)
        {
            if (unit.dead == false)
                applyStatus(unit.actionValue, unit);
            // The pending action is cleared even for a dead unit, so it cannot start on a later
            // tick.
            unit.actionPending = false;
        }
        if (unit.state == 6)
        {
            unit.timer++;
            // The first state-6 tick snaps the unit back to homeX and starts the shake at -8.
            // Later ticks add the offset and shrink it through decayShake until it reaches 0,
            // which ends the reaction.
            if (unit.timer == 1)
            {
                unit.shakeOffset = -8;
                unit.x = unit.homeX;
            }
            else if (unit.timer > 1)
            {
                if (unit.shakeOffset != 0)
                {
                    unit.x += unit.shakeOffset;
                    unit.shakeOffset = decayShake(unit.shakeOffset);
                }
                else
                {
                    unit.x = unit.homeX;
                    unit.timer = 0;
                    unit.setState( 0 );
                    // Damage taken during the hit reaction is held in pendingDamage and added to
                    // the total only once the shake has settled, so shownDamage changes at that
                    // point.
                    unit.totalDamage += unit.pendingDamage;
                    unit.shownDamage = unit.totalDamage;
                    unit.pendingDamage = 0;
                    if (unit.dead == true)
                    {
                        activeActors.clear();
                        showMessage(true, unit);
                        showMessage( true, "\u5012\u4e0b\u4e86 \uff01", 0, 0 );
                        // The rewarded flag lets experience be paid only once per unit, even if
                        // this branch runs again for the same dead unit.
                        if ( unit.rewarded == false )
                        {
                            unit.rewarded = true;
                            // This sum of hero levels only gates whether a share is computed; the
                            // share itself does not use it.
                            int exp = 0;
                            for ( int i = 0; i < heroes.size(); i++ )
                            {
                                exp += ( (BattleHero) heroes.elementAt( i ) ).profile.lv;
                            }
                            // Experience share per hero, reduced by the level gap
                            int share = 0;
                            // Each hero gets expReward split evenly across all heroes, cut by how
                            // far the hero's level is above the defeated unit's, then floored at
                            // 1. For example, reward 300 and 3 heroes give 100, and a hero 10
                            // levels higher gets 10, or 20 with doubleExp.
                            for ( int i = 0; i < heroes.size(); i++ )
                            {
                                final BattleHero h = (BattleHero) heroes.elementAt( i );
                                if(exp != 0)
                                  share = unit.monster.getExpReward() / heroes.size();
                                if ( h.profile.lv - unit.stats.lv > 12 )
                                {
                                    share /= 100;
                                }
                                else if ( h.profile.lv - unit.stats.lv > 8 )
                                {
                                    share /= 10;
                                }
                                else if ( h.profile.lv - unit.stats.lv > 4 )
                                {
                                    share /= 2;
                                }
                                if ( share <= 0 )
                                {
                                    share = 1;
                                }
                                if ( unit.doubleExp )
                                {
                                    share += share;
                                }
                                h.expGain += share;
                            }
                            // The double bonus is used up by this one defeat.
                            unit.doubleExp = false;
                        }
                    }
                }
            }
        }
    }

    // Places an enemy beside a hero
    private static void alignToHero( Enemy t_, BattleHero h )
    {
        // The enemy's right edge meets the hero's left edge, 3 pixels lower. For example, hero x
        // 100 and width 40 with enemy width 30 give x 65.
        t_.x = h.x - t_.frameWidth( 0 ) / 2 - h.frameWidth( 0 ) / 2;
        t_.y = h.y + 3;
    }

    private void applySkillCost(BattleHero hero)
    {
        int u_ = 0;
        ObjectList s_ = Game.nameTable.buildEffects(hero.skillId, hero.level);
        int t_[] = null;
        if ( s_ != null )
        {
            t_ = (int[]) s_.elementAt( 0 );
        }
        for ( int i = 0; i < monsters.size(); ++i )
        {
            final Enemy t = (Enemy) monsters.elementAt( i );
            if ( t.targeted )
            {
                switch ( hero.actionKind )
                {
                    case 2:
                        // Type 2 subtracts the target's full defense and types 3, 4 and 6 subtract
                        // half. Each targeted enemy adds a tenth of the result, and any other
                        // skill type adds nothing.
                        u_ += scale( hero.getAttack() - t.defense(), t_[2] ) / 10;
                        break;
                    case 3:
                    case 4:
                    case 6:
                        u_ += scale( hero.getAttack() - t.defense() / 2, t_[2] ) / 10;
                        break;
                }
            }
        }
        // Flag 2 doubles the whole preview.
        if ( Game.canUse( 2 ) )
        {
            u_ += u_;
        }
        // The preview is stored against the skill slot selected at this moment.
        hero.profile.setPreview( hero.profile.skills.index, u_ );
        // A skill (not an item, which sets usingSkill) spends its cost once per use, here at its
        // start; the hero's draw takes it from the MP.
        if ( !hero.usingSkill )
        {
            hero.cost = Game.nameTable.calcCost( hero.skillId, hero.level );
        }
    }

    /** Selects a skill/attack for the current hero */
    private void selectSkill(BattleHero operator, int skillId)
    {
        int targetCount = Game.nameTable.getTarget(skillId);
        operator.targetCount = targetCount;
        operator.skillId = skillId;
        operator.usingSkill = false;
        operator.timer = 0;
        operator.facingLeft = true;
        operator.level = operator.profile.getSkillLevel(skillId);
        // facingLeft was set just above, so this check comes down to auto mode and spirit against
        // the skill's cost. Auto mode is never refused for low spirit.
        if ( !autoMode && operator.facingLeft && operator.profile.mana < Game.nameTable.calcCost(operator.skillId, operator.level) )
        {
            // The refusal message is shown only while no actor is active.
            if ( activeActors.size() == 0 )
            {
                showMessage(true, "\u7075\u529b\u4e0d\u8db3", 0xFF0000, 0xFFFFFF);
            }
        }
        else
        {
            int t_[] = (int[]) Game.nameTable.buildEffects( skillId, operator.level ).elementAt( 0 );
            final int skillType = Game.nameTable.getKind( skillId );
            switch ( skillType )
            {
                case 1:
                    actionMode = 1;
                    operator.actionKind = 1;
                    monsters.index = 0;
                    break;
                case 2:
                    operator.actionKind = 2;
                    // Actions 16, 25 and 22 use hit mode 0; every other type-2 skill uses hit mode
                    // 1.
                    if ( operator.skillId == 16 || operator.skillId == 25 || operator.skillId == 22 )
                    {
                        operator.hitMode = 0;
                    }
                    else
                    {
                        operator.hitMode = 1;
                    }
                    actionMode = 1;
                    monsters.index = 0;
                    operator.aimed = false;
                    operator.locked = false;
                    break;
                case 3:
                case 6:
                    operator.actionKind = Game.nameTable.getKind( skillId );
                    actionMode = 1;
                    operator.aimed = false;
                    monsters.index = 0;
                    operator.locked = false;
                    break;
                case 4:
                    actionMode = 1;
                    monsters.index = 0;
                    operator.actionKind = 4;
                    operator.aimed = false;
                    operator.locked = false;
                    break;
                case 5:
                    operator.actionKind = 5;
                    actionMode = 2;
                    operator.aimed = false;
                    operator.locked = false;
                    break;
            }
            // Auto mode forces menu mode 3 and passes targets on only for skills whose scope
            // exceeds 1. Manual mode always passes them on.
            if ( autoMode )
            {
                actionMode = 3;
                if ( targetCount > 1 )
                {
                    if ( operator.actionKind == 5 )
                    {
                        selectTargets(targetCount, heroes);
                    }
                    else
                    {
                        selectTargets(targetCount, monsters);
                    }
                }
                operator.maxHits = t_[3];
            }
            else
            {
                // Type-5 skills act on the hero list with a single hit. Every other type acts on
                // the enemy list with the hit count from the level data.
                if ( Game.nameTable.getKind( skillId ) == 5 )
                {
                    operator.maxHits = 1;
                    selectTargets(targetCount, heroes);
                }
                else
                {
                    operator.maxHits = t_[3];
                    selectTargets(targetCount, monsters);
                }
                operator.timer = 0;
            }
        }
    }
   private int currentLevel = 0;
   private int dragState = 0;
   private boolean pauseFade = false;


   private void handleAllyTargetInput(BattleHero member, KeyState actions) {
      if(actions.isPressed(262176)) {
         if(this.autoMode) {
            // Auto mode only acts if the hero at the scripted slot is the selected one.
            if(member.targetCount == 1) {
               if(((BattleHero)this.heroes.get(member.slot)).targeted) {
                  this.idleTimer = 0;
                  this.actionMode = 3;
               }
            } else if(member.targetCount > 1) {
               this.idleTimer = 0;
               this.actionMode = 3;
            }
         } else {
            member.actionState = 2;
            member.timer = 0;
            this.actionMode = 3;
            messageList.clear();
            // A knocked-out member still animates and changes mode but deals no damage.
            if(!member.knockedOut) {
               applySkillCost(member);
            }
         }
      } else {
         if(actions.isPressed(16388)) {
            shiftTargetsUp(this.heroes);
            if(!this.autoMode) {
               messageList.clear();
            }
         } else if(actions.isPressed(131328)) {
            shiftTargetsDown(this.heroes);
            if(!this.autoMode) {
               messageList.clear();
            }
         } else if(actions.isPressed(8192)) {
            // This key is ignored entirely in auto mode.
            if(this.autoMode) {
               return;
            }

            if(member.knockedOut) {
               this.actionMode = 4;
            } else {
               this.actionMode = 6;
            }

            member.timer = 0;
            messageList.clear();
            return;
         }

         // With nothing queued, the start menu opens on the first living enemy; if none is alive
         // nothing happens.
         if(messageList.size() <= 0) {
            if(member.targetCount == 1) {
               for(int i = 0; i < this.heroes.size(); ++i) {
                  if(((BattleHero)this.heroes.get(i)).targeted) {
                     this.showStartMenu((BattleHero)this.heroes.get(i));
                     return;
                  }
               }
            } else {
               this.showMessage(false, "全体治疗", 16777215, 16777215);
            }
         }
      }

   }

   private static void approach(BattleHero member, Enemy target) {
      // Puts the member right of the target's centre by one third of its own width.
      member.x = target.x + 0 + target.frameWidth(0) / 2 + member.frameWidth(0) / 3;
      member.y = target.y + 3;
      // Sprite 3005 pulls the member back by a third of the target's width.
      if(target.monster.unitId == 3005) {
         member.x -= target.frameWidth(0) / 3;
      }

   }

   public static void drawBackground(Graphics gfx, int xOffset, int yOffset) {
      gfx.setClip(0, 0, screenWidth, screenHeight);
      Gfx.drawSprite(gfx, backgroundImage, xOffset, yOffset, 21, 0, 20, 14);
   }

   private void drawPanel(Graphics gfx, int x, int y, int w, int h) {
      // The clip reaches 6 pixels past the panel so the corner sprites drawn at x - 5 are not cut
      // off.
      gfx.setClip(x - 6, y - 6, w + 12, h + 12);
      gfx.setColor(16115896);
      gfx.fillRect(x, y, w, h);
      drawRect(gfx, x - 2, y - 2, w + 5, h + 5, 6890006, 0, true, false);
      drawRect(gfx, x, y, w, h, 16504470, 0, false, false);
      drawRect(gfx, x + 2, y + 2, w - 3, h - 3, 16157468, 0, true, false);
      Gfx.drawSprite(gfx, this.iconImage, x - 5, y - 5, 0, 0, 14, 14);
      Gfx.drawSprite(gfx, this.iconImage, x - 5, y + h - 8, 0, 15, 14, 14);
      Gfx.drawSprite(gfx, this.iconImage, x + w - 8, y - 5, 15, 0, 14, 14);
      Gfx.drawSprite(gfx, this.iconImage, x + w - 8, y + h - 8, 15, 15, 14, 14);
   }

   private static void drawBorder(Graphics gfx, int x, int y, int w, int h, int bg, int shadow) {
      // Matching colours skip the shadow, which sits one pixel down and right.
      if(shadow != bg) {
         gfx.setClip(x + 1, y + 1, w, h);
         gfx.setColor(shadow);
         gfx.fillRect(x + 1, y + 2, w, h - 2);
         gfx.fillRect(x + 2, y + 1, w - 2, h);
      }

      gfx.setClip(x, y, w, h);
      gfx.setColor(bg);
      // Two overlapping fills leave each corner pixel unpainted, giving a rounded look.
      gfx.fillRect(x, y + 1, w, h - 2);
      gfx.fillRect(x + 1, y, w - 2, h);
   }

   public static void drawGlowFrame(Graphics gfx, int x, int y, int segmentWidth, int barsXs, int h, int bg, int fgFrom, int fgTo) {
      gfx.setColor(bg);
      gfx.setClip(x, y, segmentWidth + 2, h + 2);
      gfx.fillRect(x, y, segmentWidth, h + 1);
      Gfx.drawGradientBar(gfx, fgFrom, fgTo, x - 2, y - 2, segmentWidth, barsXs, h, true);
   }

   private void drawSlot(Graphics gfx, int x, int y, int w, int h, int fg, int bg, BattleHero member) {
      gfx.setClip(x, y, w, h);
      drawRect(gfx, x + 1, y + 3, w - 3, h - 6, 16178044, 0, false, false);
      drawRect(gfx, x + 3, y + 1, w - 6, h - 3, 15971935, 0, false, false);
      // These lines go to the buffer graphics, whose clip is reset to the whole screen first.
      this.bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
      this.bufferGraphics.setColor(16050056);
      this.bufferGraphics.drawLine(x + 3, y + 1, x + w - 6, y + 1);
      drawRect(gfx, x + 1, y + 2, w - 4, h - 4, fg, bg, true, true);
      if(member != null) {
         // Each portrait in the bar strip is 40 pixels wide, indexed by the icon index.
         Gfx.drawSprite(gfx, this.barImage, x + 4, y, member.profile.getIconIndex() * 40, 8, 40, h);
         this.bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
         this.bufferGraphics.setColor(16180615);
         this.bufferGraphics.drawLine(x + 4, y + 1, x + w - 2, y + 1);
      }

      drawRect(gfx, x, y + 2, w - 1, h - 5, 9518848, 0, false, false);
      drawRect(gfx, x + 2, y, w - 5, h - 1, 9518848, 0, false, false);
      Gfx.drawSprite(gfx, this.iconImage, x, y, 0, 30, 13, 13);
      Gfx.drawSprite(gfx, this.iconImage, x, y + h - 13, 0, 44, 13, 13);
      Gfx.drawSprite(gfx, this.iconImage, x + w - 13, y, 14, 30, 13, 13);
      Gfx.drawSprite(gfx, this.iconImage, x + w - 13, y + h - 13, 14, 44, 13, 13);
   }

   private static void drawRect(Graphics gfx, int x, int y, int w, int h, int color, int extraColor, boolean fill, boolean gradient) {
      gfx.setColor(color);
      gfx.setClip(x - 1, y - 1, w + 2, h + 2);
      if(fill) {
         if(gradient) {
            Gfx.drawGradientBar(gfx, color, extraColor, x, y, w, h, h, false);
         } else {
            gfx.fillRect(x, y, w, h);
         }
      } else {
         gfx.drawRect(x, y, w, h);
      }

   }

   private void drawEntry(Graphics gfx, int x, int y, int w, int h, BattleHero member, boolean highlight) {
      drawBorder(gfx, x, y, w, h, highlight?16774566:16764270, 6890006);
      int frameIcon = y + 3;
      int iconX = x + 5;
      if(member != null && !this.autoMode) {
         if(highlight) {
            this.drawEntryIcon(gfx, iconX, frameIcon, member.profile.getIconIndex(), highlight);
         } else {
            // Unhighlighted icons are centred horizontally in the entry.
            this.drawEntryIcon(gfx, x + (w - Game.spriteRects[member.profile.getIconIndex() + Game.labelRectIndex][2]) / 2, frameIcon, member.profile.getIconIndex(), highlight);
         }

         int slotTop = Game.spriteRects[member.profile.getIconIndex() + Game.labelRectIndex][3] + 5 + frameIcon;
         if(highlight) {
            int slotX = iconX - 1;
            int slotY = slotTop - 4;
            int slotW = Game.spriteRects[member.profile.getIconIndex() + Game.labelRectIndex][2] + 2;
            int slotH = screenHeight - slotTop - 2;
            gfx.setClip(slotX, slotY, slotW, slotH);
            this.drawSlot(gfx, slotX + 1, slotY, slotW - 2, slotH, 53226, 12058095, member);
            int labelY = y + 3;
            int labelX = iconX + (Game.spriteRects[member.profile.getIconIndex() + Game.labelRectIndex][2] + 4);
            Gfx.drawSprite(gfx, this.iconImage, labelX, labelY, Game.spriteRects[Game.barIndex][0], Game.spriteRects[Game.barIndex][1],
                  Game.spriteRects[Game.barIndex][2], Game.spriteRects[Game.barIndex][3]);
            Gfx.drawSprite(gfx, this.iconImage, labelX, labelY + 5 + Game.spriteRects[Game.barIndex][3], Game.spriteRects[Game.tagIndex][0],
                  Game.spriteRects[Game.tagIndex][1], Game.spriteRects[Game.tagIndex][2], Game.spriteRects[Game.tagIndex][3]);
            Gfx.drawSprite(gfx, this.iconImage, labelX, labelY + 5 + Game.spriteRects[Game.barIndex][3] + Game.spriteRects[Game.tagIndex][3] + 4,
                  Game.spriteRects[Game.tagAltIndex][0], Game.spriteRects[Game.tagAltIndex][1], Game.spriteRects[Game.tagAltIndex][2],
                  Game.spriteRects[Game.tagAltIndex][3]);
            drawBorder(gfx, Game.spriteRects[Game.barIndex][2] + labelX + 3, labelY, 27, Game.spriteRects[Game.barIndex][3], 16762219, 16762219);
            // measure the digits so the value is right-aligned in its box
            int digitsWidth = 0;
            byte[] digits = Gfx.toDigits(member.stats.lv);

            // A digit 1 adds 5 pixels, a 2 adds 6 and every other digit 7, so the value 12
            // measures 11.
            for(int i = 0; i < digits.length; ++i) {
               if(digits[i] == 1) {
                  digitsWidth += 5;
               } else if(digits[i] == 2) {
                  digitsWidth += 6;
               } else {
                  digitsWidth += 7;
               }
            }

            // Right edge of the 27-wide box minus the measured width minus one keeps the number
            // flush right.
            drawNumber(gfx, member.stats.lv, Game.spriteRects[Game.barIndex][2] + labelX + 27 - digitsWidth - 1, labelY + 2, 2, 0);
         }

         int hpY = y + 3 + (Game.spriteRects[member.profile.getIconIndex() + Game.labelRectIndex][3] + 5) + 4;
         // The 40-pixel stat column sits 5 pixels in from the entry's right edge.
         int barX = x + w - 5 - 40;
         if(highlight) {
            drawBorder(gfx, barX, hpY - 4, 38, 12, 16762219, 16762219);
         } else {
            drawBorder(gfx, barX, hpY - 4, 38, 12, 16293698, 16293698);
         }

         int hp = member.stats.hp;
         // Equals hp * 32 / maxHp, a 0..32 pixel fill for the 32-wide segment; hp 50 of 200 gives
         // 1600 * 100 / 20000 = 8. maxHp must not be zero, and hp * 3200 fits an int only while hp
         // is at most 671088.
         drawGlowFrame(gfx, barX + 5, hpY, 32, (hp << 5) * 100 / (member.stats.maxHp * 100), 7, 9783631, 32356, 10354438);
         drawNumber(gfx, hp, barX + 1, hpY - 4, 2, 0);
         // The MP row sits 16 pixels below the HP row.
         int mpY = hpY + 4 + 12;
         int mp = member.stats.mana;
         // Same 0..32 scale as the HP bar; maxMana must not be zero.
         int mpFill = (mp << 5) * 100 / (member.stats.maxMana * 100);
         if(highlight) {
            drawBorder(gfx, barX, mpY - 4, 38, 12, 16762219, 16762219);
         } else {
            drawBorder(gfx, barX, mpY - 4, 38, 12, 16293698, 16293698);
         }

         drawGlowFrame(gfx, barX + 5, mpY + 4 - 4, 32, mpFill, 7, 9783631, 16731648, 16774656);
         drawNumber(gfx, mp, barX + 1, mpY - 4, 2, 0);
      }

   }

   private void drawEntryIcon(Graphics gfx, int x, int y, int iconX, boolean bright) {
      int j = Game.labelRectIndex;
      // Unbright icons read from a cell 46 pixels further right in the sheet.
      Gfx.drawSprite(gfx, this.iconImage, x, y, Game.spriteRects[j + iconX][0] + (!bright?46:0), Game.spriteRects[j + iconX][1], Game.spriteRects[j + iconX][2], Game.spriteRects[j + iconX][3]);
   }

   public static void drawStatusIcon(Graphics gfx, Combatant combatant) {
      int calcEdgeOffset;
      if(combatant.elevated) {
         calcEdgeOffset = edgeOffset;
      } else {
         calcEdgeOffset = 0;
      }

      // Id 3005 ignores the frame offset and always uses 30.
      int op = combatant.frameHeight(combatant.getFrame());
      if(combatant.stats.unitId == 3005) {
         op = 30;
      }

      // Kinds 1 to 5 each pick a 15x15 cell from the backdrop strip; any other kind draws nothing.
      switch(combatant.status) {
      case 1:
         Gfx.drawSprite(gfx, backdrop, combatant.x, combatant.y - calcEdgeOffset - op, 60, 0, 15, 15);
         break;
      case 2:
         Gfx.drawSprite(gfx, backdrop, combatant.x, combatant.y - calcEdgeOffset - op, 0, 0, 15, 15);
         break;
      case 3:
         Gfx.drawSprite(gfx, backdrop, combatant.x, combatant.y - calcEdgeOffset - op, 45, 0, 15, 15);
         break;
      case 4:
         Gfx.drawSprite(gfx, backdrop, combatant.x, combatant.y - calcEdgeOffset - op, 30, 0, 15, 15);
         break;
      case 5:
         Gfx.drawSprite(gfx, backdrop, combatant.x, combatant.y - calcEdgeOffset - op, 15, 0, 15, 15);
         break;
      default:
         break;
      }

   }

   private static void drawArrow(Graphics gfx, Image img, int x, int y, int dir, boolean focused) {
      // Focused arrows draw a 35x31 cell, others a 17x17 cell, both roughly centred on x, y; a
      // direction outside 0..4 draws nothing.
      switch(dir) {
      case 0:
         if(focused) {
            Gfx.drawSprite(gfx, img, x - 17, y - 15, 0, 0, 35, 31);
         } else {
            Gfx.drawSprite(gfx, img, x - 8, y - 8, 18, 96, 17, 17);
         }
         break;
      case 1:
         if(focused) {
            Gfx.drawSprite(gfx, img, x - 17, y - 15, 0, 32, 35, 31);
         } else {
            Gfx.drawSprite(gfx, img, x - 8, y - 8, 36, 82, 17, 17);
         }
         break;
      case 2:
         if(focused) {
            Gfx.drawSprite(gfx, img, x - 17, y - 15, 36, 32, 35, 31);
         } else {
            Gfx.drawSprite(gfx, img, x - 8, y - 8, 0, 96, 17, 17);
         }
         break;
      case 3:
         if(focused) {
            Gfx.drawSprite(gfx, img, x - 17, y - 15, 36, 0, 35, 31);
         } else {
            Gfx.drawSprite(gfx, img, x - 8, y - 8, 36, 64, 17, 17);
         }
         break;
      case 4:
         if(focused) {
            Gfx.drawSprite(gfx, img, x - 17, y - 15, 0, 64, 35, 31);
         } else {
            Gfx.drawSprite(gfx, img, x - 8, y - 8, 54, 64, 17, 17);
         }
      }

   }

   private void setVisible(boolean flag) {
      // A blink already running is not restarted.
      if(this.blinkTimer == 0) {
         this.blinkTimer = 6;
      }

      this.pauseFade = flag;
   }

   private void showMessage(boolean immediate, Combatant en) {
      this.showMessage(immediate, en.stats.getName(), 16777215, 16777215);
   }

   private void showMessage(boolean immediate, String text, int fg, int shadow) {
      this.enqueueMessage(immediate, text, 0, null, Game.font.stringWidth(text), 0, 0, 0, Game.font.stringWidth(text), fg, shadow);
   }

   private void enqueueMessage(boolean immediate, String text, int effectType, Image image, int textWidth, int x, int y, int variant, int boxWidth, int color, int shadowColor) {
      Effect b = new Effect(null);
      b.kind = effectType;
      b.itemWidth = textWidth;
      b.text = text;
      b.x = x;
      b.y = y;
      b.width = variant;
      b.height = boxWidth;
      b.image = image;
      b.color = color;
      b.blinkColor = shadowColor;
      // Immediate messages skip the queue that input handling clears and start a 12-frame alert.
      if(immediate) {
         activeActors.add(b);
         this.alertTimer = 12;
      } else {
         messageList.add(b);
      }

   }

   private static void initSkillLevels(int[] key, int skillId, Combatant combatant, int count) {
      // Nothing is rebuilt unless key[3] is at least 2.
      if(key[3] > 1) {
         byte typeIndex;
         // Ids 1, 2, 4 and any unknown id share slot 0, so they overwrite one another.
         switch(skillId) {
         case 1:
            typeIndex = 0;
            break;
         case 2:
         case 4:
         default:
            typeIndex = 0;
            break;
         case 3:
            typeIndex = 1;
            break;
         case 5:
            typeIndex = 2;
            break;
         case 6:
            typeIndex = 3;
            break;
         case 7:
            typeIndex = 4;
         }

         int i;
         // These ids take key[3] - 1 entries from key[6] onward, so key needs at least key[3] + 5
         // elements; other ids repeat key[2].
         if(skillId == 1 || skillId == 3) {
            combatant.slots[typeIndex] = null;
            combatant.slots[typeIndex] = new int[key[3] - 1];

            for(i = 0; i < combatant.slots[typeIndex].length; ++i) {
               combatant.slots[typeIndex][i] = Gfx.randomRange(count, key[i + 6]);
            }
         } else {
            combatant.slots[typeIndex] = null;
            combatant.slots[typeIndex] = new int[key[3]];

            for(i = 0; i < combatant.slots[typeIndex].length; ++i) {
               combatant.slots[typeIndex][i] = Gfx.randomRange(count, key[2]);
            }
         }
      }

   }

   public static void fillBuffer(int[] src, Graphics g, int d, int h) {
      int lineCount = alphaLimit;
      int lineFill = colorMask;
      barColor = d;
      // Holds two rows of width d, matching the two-row height of each drawRGB call.
      int[] fillColors = new int[d << 1];
      // For values up to 255 the complement's low byte is 255 minus the value, so the default 191
      // becomes alpha 64 and the fill is 0x40FFFFFF.
      lineCount = lineCount <= 255?~lineCount:lineCount;
      int fillColor = lineFill | lineCount << 24;

      int j;
      for(j = 0; j < fillColors.length; ++j) {
         fillColors[j] = fillColor;
      }

      // two rows per call, covering the whole height
      for(j = 0; j < h / 2; ++j) {
         g.drawRGB(fillColors, 0, d, 0, (j << 1) + 0, d, 2, true);
      }

   }

   private void updateEffects() {
      if(this.effectList.size() != 0) {
         // Stepping back after a removal keeps the element that slid into slot i from being
         // skipped.
         for(int i = 0; i < this.effectList.size(); ++i) {
            // State 11 marks an effect as finished; it is dropped on the next call, so it stays
            // listed for one more frame.
            if(((Combatant)this.effectList.get(i)).state == 11) {
               this.effectList.remove(i);
               --i;
            }
         }
      }

      for(int j = 0; j < this.effectList.size(); ++j) {
         Effect b = (Effect)this.effectList.get(j);
         switch(b.kind) {
         case -18:
         case -14:
            if(b.fadeIn && b.delay == 0) {
               // A tick starting below zero passes through neither branch, so a negative tick acts
               // as a delay.
               ++b.timer;
               if(b.timer == 1) {
                  b.speedStep = b.initialSpeed;
                  b.velocity = b.initialVelocity;
               } else if(b.timer > 0) {
                  b.x += b.speedStep;
                  b.life -= b.velocity;
                  // Speed grows by 2 per tick, so life falls by v, v+2, v+4 until it reaches zero
                  // or less.
                  b.velocity += 2;
                  if(b.life <= 0) {
                     b.state = 11;
                  }
               }
            } else {
               ++b.timer;
               if(b.timer == 1) {
                  b.velocity = b.initialVelocity;
               } else if(b.timer > 0) {
                  // Life only changes on even frames, and the effect ends on its 11th tick
                  // whatever its life.
                  if(frameTick % 2L == 0L) {
                     b.life -= b.velocity;
                     ++b.velocity;
                  }

                  if(b.timer > 10) {
                     b.state = 11;
                  }
               }
            }
            break;
         case -16:
            ++b.timer;
            // Starting from tick 0, this ends after duration + 1 updates.
            if(b.timer > b.duration) {
               b.setState(11);
            }
            break;
         case -11:
            ++b.timer;
            if(b.timer == 1) {
               b.speedStep = b.initialSpeed;
               b.velocity = b.initialVelocity;
            } else if(b.timer > 0) {
               b.x += b.speedStep;
               b.life = b.life - b.velocity;
               ++b.velocity;
               // Ends on the 10th tick whatever life remains.
               if(b.timer > 9) {
                  b.state = 11;
               }
            }
            break;
         case -10:
            if(b.isFinished()) {
               b.state = 11;
            }
            break;
         default:
            break;
         }
      }

   }

   private void releaseSkillSprite() {
      // Clearing the reference makes a second call do nothing.
      if(this.bodySprite != null) {
         this.bodySprite.release();
         this.bodySprite = null;
      }

   }
    public boolean turnDone;

    /**
     * 敌方回合推进：为当前敌方单位选择目标与行动，或切换到下一个可行动的敌方单位
     */
    private void advanceTurn() {
        int i = 0;
        if (!autoBattle && monsters.size() > 0) {
            Enemy me = (Enemy) monsters.get(monsters.index);
            if (!me.busy) {
                turn: switch (me.actionState) {
                case 0:
                    if (heroes.size() > 0 && me.state == 0) {
                        if (me.dead) {
                            me.done = true;
                            break;
                        }
                        int j = 0;
                        while (true) {
                            if (j >= heroes.size()) {
                                if (me.elite) {
                                    switch (me.monster.unitId) {
                                    case 3001:
                                        // 生命低于三成时使用一次恢复
                                        if (!me.healUsed && me.monster.curHp < scale(me.monster.maxHp, 30)) {
                                            me.recovering = true;
                                            me.actionKind = 5;
                                            me.marked = false;
                                            me.skillId = 1;
                                            monsters.index = monsters.indexOf(me);
                                            selectTargets(1, monsters);
                                            me.targeted = true;
                                            me.highlighted = false;
                                            me.step = 0;
                                            me.healUsed = true;
                                        } else {
                                            heroes.index = pickRandomTarget();
                                            if (Gfx.randomRange(0, 100) < 40 && me.monster.skills.size() > 0) {
                                                int pick = Gfx.randomRange(0, me.monster.skills.size() - 1);
                                                prepareEnemySkill(me, ((int[]) me.monster.skills.get(pick))[0]);
                                            } else {
                                                me.actionKind = 1;
                                            }
                                        }
                                        messageList.clear();
                                        me.actionState = 2;
                                        me.step = 0;
                                        refreshSelection(heroes);
                                        break;
                                    case 3002:
                                    case 3003:
                                    case 3004:
                                    case 3005:
                                        heroes.index = pickRandomTarget();
                                        if (Gfx.randomRange(0, 100) <= 100 && me.monster.skills.size() > 0) {
                                            int pick = Gfx.randomRange(0, me.monster.skills.size() - 1);
                                            prepareEnemySkill(me, ((int[]) me.monster.skills.get(pick))[0]);
                                        } else {
                                            me.actionKind = 1;
                                        }
                                        messageList.clear();
                                        me.actionState = 2;
                                        me.step = 0;
                                        refreshSelection(heroes);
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
                                            me.actionState = 1;
                                            me.actionsLeft = me.monster.skills.size();
                                            break;
                                        }
                                        // With targetIndex -1 the cursor stays as it is and
                                        // actionsLeft is not spent. A dead or kind 8 target falls
                                        // back to a random one.
                                        if (me.targetIndex != -1) {
                                            if (!((BattleHero) heroes.get(me.targetIndex)).dead && ((BattleHero) heroes.get(me.targetIndex)).state != 8) {
                                                heroes.index = me.targetIndex;
                                            } else {
                                                heroes.index = pickRandomTarget();
                                            }
                                            me.actionsLeft--;
                                        }
                                        prepareEnemySkill(me, me.skillId);
                                        messageList.clear();
                                        me.actionState = 2;
                                        me.step = 0;
                                        refreshSelection(heroes);
                                        // This branch leaves step at -1, not 0.
                                        me.step--;
                                        break;
                                    default:
                                        break;
                                    }
                                    break;
                                }
                                heroes.index = pickRandomTarget();
                                if (Gfx.randomRange(0, 100) < 40 && me.monster.skills.size() > 0) {
                                    int pick = Gfx.randomRange(0, me.monster.skills.size() - 1);
                                    prepareEnemySkill(me, ((int[]) me.monster.skills.get(pick))[0]);
                                } else {
                                    me.actionKind = 1;
                                }
                                messageList.clear();
                                me.actionState = 2;
                                me.step = 0;
                                refreshSelection(heroes);
                                break;
                            }
                            Combatant member = (BattleHero) heroes.get(j);
                            // Finding a hero that is not kind 8 and is dead or has pendingDamage above 0
                            // leaves the loop with no action chosen. An action is picked only when
                            // the scan reaches the end.
                            if (member.state != 8 && (member.dead || member.pendingDamage > 0)) {
                                break;
                            }
                            j++;
                        }
                    }
                    break;
                case 1:
                    // The first enemy that is neither done nor dead takes over the cursor.
                    for (int k = 0; k < monsters.size(); k++) {
                        Enemy e = (Enemy) monsters.get(k);
                        if (!e.done && !e.dead) {
                            monsters.index = k;
                            e.setState(0);
                            break turn;
                        }
                    }
                    // The enemy phase ends only after every hero has stopped being busy. Then
                    // frameTick restarts for phase 5.
                    for (; i < heroes.size(); i++) {
                        if (((BattleHero) heroes.get(i)).busy) {
                            break turn;
                        }
                    }
                    messageList.clear();
                    phase = 5;
                    frameTick = 0L;
                    break;
                case 2:
                    updateTurn(me);
                    break;
                default:
                    break;
                }
            }
        }
    }

    /** 从 heroes 中随机挑选目标，跳过 kind 为 8 或已死亡的单位；重试超过 40 次时返回 0 */
    private int pickRandomTarget() {
        // A single entry is returned without checking kind or dead.
        if (heroes.size() == 1) return 0;
        // retryCount carries over between calls and is reset only here. After 41 misses, index 0
        // is returned without checking it.
        if (retryCount > 40) { retryCount = 0; return 0; }
        int idx = Gfx.randomRange(0, heroes.size() - 1);
        if (((BattleHero) heroes.get(idx)).state == 8 || ((BattleHero) heroes.get(idx)).dead) {
            retryCount++;
            return pickRandomTarget();
        }
        return idx;
    }

    /** 按百分比折算：返回 attack 的 magic% */
    public static int scale(int attack, int magic) 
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
    private int calcDamage(Combatant me, Combatant target) {
        int result = 1;
        // In autoMode a rollFlag set earlier is kept for the status roll.
        if (!autoMode) target.rollFlag = false;

        ObjectList paths = null;
        if (me.actionKind != 1) {
            paths = Game.nameTable.buildEffects(me.skillId, me.level);
        }
        int damage;
        switch (me.actionKind) {
        case 1:
            // A plain attack scales (attack - defense) by elementRate, then by critRate,
            // then halves it. With 100 and 100 percent, 100 gives 50.
            damage = scale(scale(scale(me.getAttack() - target.defense(), elementRate(me, target, false)), critRate(me, target)), 50);
            break;
        case 2:
            // A skill reads entry 0 of paths: [2] is the power percent and [row + 5] the row
            // modifier. paths is null for plain attacks, so these branches need a non-empty list.
            damage = scale(scale(scale(scale(me.getAttack() - target.defense(), ((int[])paths.get(0))[2]), ((int[])paths.get(0))[target.row + 5]), elementRate(me, target, true)), critRate(me, target));
            break;
        case 3:
        case 4:
        case 6:
            damage = scale(scale(scale(scale(me.magic() - target.defense()/2, ((int[])paths.get(0))[2]), ((int[])paths.get(0))[target.row + 5]), elementRate(me, target, true)), critRate(me, target));
            break;
        default:
            damage = 0;
            break;
        }
        // 状态异常判定
        if(target.row >= me.rowCount - 1) {
            boolean hit = false;
            if(target.rollFlag) {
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
                if(me.actionKind == 1) {
                    applyStatus(me.stats.attackStatus(), target);
                } else {
                    applyStatus(Game.nameTable.table[me.skillId][Game.nameTable.costIndex], target);
                }
                activeActors.clear();
                // 显示被攻击者的状态描述
                showMessage(true, target);
                switch(target.status) {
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
        if((target.stats.unitId != 3003 || monsters.indexOf(target) == monsters.size() - 1) && damage > 0) {
            // A guarding attacker using a multi-hit skill keeps a quarter, e.g. 100 - 75 = 25.
            // Otherwise a target with unitId above 3000 takes a third, e.g. 100 / 3 = 33.
            if(me.defending) {
                if(me.actionKind != 1 && me.maxHits > 1)
                    return damage - scale(damage, 75);
                if(target.stats.unitId > 3000)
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
        if (target.state == 8) return result;

        // autoMode applies the damage the tutorial set on the target (scriptedDamage) and skips the
        // roll and hit effects.
        if (autoMode) {
            finishAction(target, target.scriptedDamage, false, false);
            result = target.scriptedDamage;
        } else {
            // Status 3 is replaced by 7 before damage is rolled.
            if (target.status == 3) target.status = 7;
            result = calcDamage(attacker, target);
            target.pendingDamage += result;
            addDamageText(target, false, result, 0);
            addHitEffect(target, calc_crit);
            target.setState(6);
        }
        return result;
    }

    /** 按攻击方式与技能效果取特效文件路径 */
    private static String getEffectPath(boolean  flag, Combatant chr)
    {
        // Attack modes 1 and those without a case, and mode 4 with an unlisted effect kind, yield
        // null.
        switch(chr.actionKind)
        {

        case 2:
            switch(Game.nameTable.getRange(chr.skillId))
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
            switch(Game.nameTable.getRange(chr.skillId))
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
            switch(Game.nameTable.getRange(chr.skillId))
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
     * @param targetCount 目标数量
     * @param list    战斗列表
     */
    /**
     * Marks the unit at the list's index as targeted, as selectTargets(1, list) does, and clears
     * the marks of every other unit in the list.
     */
    private static void refreshSelection(ObjectList list) {
        for (int i = 0; i < list.size(); i++) {
            Combatant unit = (Combatant) list.get(i);
            unit.targeted = i == list.index;
            unit.highlighted = false;
            unit.marked = false;
        }
    }

    private static void selectTargets(int targetCount, ObjectList list) {
        // When targetCount exceeds the list size every unit is selected. Only live, non-kind-8
        // units have highlighted and marked cleared.
        if (targetCount > list.size()) {
            int count = list.size();
            for (int i = 0; i < count; i++) {
                Combatant unit = (Combatant) list.get(i);
                ((Combatant) list.get(i)).targeted = true;
                if (unit.state != 8 && !unit.dead) {
                    ((Combatant) list.get(i)).highlighted = false;
                    ((Combatant) list.get(i)).marked = false;
                }
            }
        } else {
            for (int i = 0; i < list.size(); i++) {
                ((Combatant) list.get(i)).targeted = false;
                ((Combatant) list.get(i)).highlighted = false;
                ((Combatant) list.get(i)).marked = false;
            }
            // With targetCount 1 only the cursor entry is selected. 0 leaves nothing
            // selected, and other counts select the first targetCount entries.
            if (targetCount == 1) {
                for (int i = 0; i < list.size(); i++) {
                    if (i == list.index) {
                        ((Combatant) list.get(i)).targeted = true;
                        ((Combatant) list.get(i)).highlighted = false;
                        ((Combatant) list.get(i)).marked = false;
                    }
                }
            } else {
                for (int i = 0; i < targetCount; i++) {
                    Combatant unit = (Combatant) list.get(i);
                    ((Combatant) list.get(i)).targeted = true;
                    if (unit.state != 8 && !unit.dead) {
                        ((Combatant) list.get(i)).highlighted = false;
                        ((Combatant) list.get(i)).marked = false;
                    }
                }
            }
        }
    }

    /** 为单位附加状态异常 */
    private static void applyStatus(int status, Combatant unit) {
        // Slot index is status - 1. An unknown status leaves the unit unchanged.
        switch (status) {
        case 1:
            unit.statusValues[0] = null;
            unit.statusValues[0] = new int[4];
            for (int i = 0; i < unit.statusValues[0].length; i++) {
                // Bleed ticks grow by 3 percent of the max HP. For example, the max HP 200 gives 6, 12, 18
                // and 24.
                unit.statusValues[0][i] = scale(unit.stats.getMaxHp(), (i + 1) * 3);
            }
            unit.status = 1;
            break;
        case 2:
            unit.statusValues[1] = null;
            unit.statusValues[1] = new int[1];
            unit.status = 2;
            break;
        case 3:
            unit.statusValues[2] = null;
            unit.statusValues[2] = new int[3];
            for (int i = 0; i < unit.statusValues[2].length; i++) {
                unit.statusValues[2][i] = scale(unit.stats.getMaxMana(), 5);
            }
            unit.status = 3;
            break;
        case 4:
            unit.statusValues[3] = null;
            unit.statusValues[3] = new int[3];
            // Burn lowers offsetX by 30 percent of defense. Each tick is 2 percent of the max HP, but
            // at least 1: max HP 40 gives 0, so 1 is used.
            unit.offsetX = -scale(unit.defense(), 30);
            for (int i = 0; i < unit.statusValues[3].length; i++) {
                unit.statusValues[3][i] = scale(unit.stats.getMaxHp(), 2) > 0
                        ? scale(unit.stats.getMaxHp(), 2) : 1;
            }
            unit.status = 4;
            break;
        case 5:
            unit.statusValues[4] = null;
            unit.statusValues[4] = new int[2];
            for (int i = 0; i < unit.statusValues[4].length; i++) {
                unit.statusValues[4][i] = 0;
            }
            unit.status = 5;
            break;
        default:
            break;
        }
    }

    /** 光标上移，必要时滚动页面 */
    private static void cycleMenuBack(ObjectList list) {
        if (list.size() > 0) {
            // Moving up from the first entry wraps to the last and shows the final page. For
            // example, size 10 and pageSize 4 give top 6 and bottom 9.
            list.index = --list.index < 0 ? list.size() - 1 : list.index;
            // 光标回绕到末项时翻到最后一页
            if (list.index == list.size() - 1) {
                list.bottom = list.size() - 1;
                list.top = list.bottom - list.pageSize + 1 > 0 ? list.bottom - list.pageSize + 1 : 0;
            } else {
                // Otherwise the window scrolls by one only when the cursor goes above top.
                if (list.index < list.top) {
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
        list.index = 0;
    }

    private void handleBattleKeys(KeyState ks) {
        if (heroes.size() < 0) { return; }
        for (int i = 0; i < monsters.size(); i++) {
            // 有敌方单位 kind 为 8 时不处理输入
            int kind = ((Enemy) monsters.get(i)).state;
            // Any kind 8 enemy blocks all key handling.
            if (kind == 8) return;
        }
        // Keys are handled only when autoBattle is true. advanceTurn runs only when it is false.
        if (!autoBattle) return;

        // 执行键盘指令
        BattleHero me = (BattleHero) heroes.get(heroes.index);
        keys: switch (me.actionState) {
        case 0: // 等待态：处理键盘调度
            // actionMode values without a handler, such as 3, ignore the keys.
            switch (actionMode) {
            case 0: handlePlayerInput(me, ks); break;
            case 1: handleEnemyTargetInput(me, ks); break;
            case 2: handleAllyTargetInput(me, ks); break;
            case 4: handleListInput(Game.allCards, me, ks); break;
            case 5: handleHeroSelect(me, ks); break;
            case 6: handleListInput(me.profile.skills, me, ks); break;
            default: break;
            } break;
        case 1: // 切换到下一位可行动的角色
            for (int i = 0; i < heroes.size(); i++) {
                Combatant e = (Combatant) heroes.get(i);
                // Kind 8 heroes are marked done and skipped. The next hero that is not done gets
                // the cursor and actionMode goes back to 5.
                if (e.state == 8) {
                    e.done = true;
                } else if (!e.done) {
                    if (e.defending) e.actionState = 0;
                    heroes.index = i;
                    actionMode = 5;
                    break keys;
                }
            }
            // No hero is left to act, so phase 6 starts with frameTick reset.
            phase = 6;
            frameTick = 0L;
            break;

        case 2: // 收尾态：等待目标切换
            if (monsters.size() > 0) updateHeroTurn(me);
            break;
        default:
            break;
        }
    }

    private void spawnEffect(Combatant unit) {
        Effect effect = new Effect(null, unit.x, unit.y + 1);
        effect.kind = -18;
        effect.type = 2;
        effect.labelOffset = unit.labelFor(unit.labelSlot);
        effect.tintColor = 0;
        effect.initialVelocity = -12;
        effect.life = 0;
        // The effect is registered in both effectList and the shared actors list.
        effectList.add(effect);
        actors.add(effect);
    }

    private static void setMpGain(Combatant unit, int hv) {
        unit.mpGain     = hv;
        // displayValue always mirrors the hit value set here.
        unit.displayValue = unit.mpGain;
    }
    private int                anchorX                = 118;
    private int                anchorY                  = 260;
    /**
     * Read as x,y pairs. The 20 entries give skill 32 an eff_done_time of 14, so changing the
     * length shifts every later timing of that skill.
     */
    private short[] rtpMoveData = new short[] {
        191, 177, 216, 218, 166, 128, 206, 
        237, 191, 182, 174, 245, 216, 191, 
        174, 223, 169, 181, 209, 232
    };

    /**
     * Read as x,y pairs. The 14 entries give seven spawns at ticks 14 to 20, and only the last one
     * is marked finalPart.
     */
    private short[] skalMoveData = new short[] {
        181, 161, 149, 176, 177, 204, 215, 
        180, 158, 230, 216, 243, 180, 253
    };
    /** 色调 */
    private static int tintColor;
    public static boolean started;
    private boolean hidedialgui;
    private int stepCount;
    public int index;
       
    /**
     * Call once per frame for the acting unit. Every branch finishes by setting tick back to 0,
     * phase to 1 and turnDone to true. The tick reset is required because the next action's setup
     * only runs when tick hits exact values such as 0, 3 or 6.
     */
    private void updateTurn(Enemy actor)
    {

		switch (actor.actionKind)
		{
			case 1:
				// ============================
				// BASIC ATTACK
				BattleHero target = (BattleHero) heroes.get(heroes.index);
                
				 // The evasion roll happens only at tick 0, before the increment below, so it runs
				 // once per action. In auto mode there is no roll, and evading keeps whatever
				 // value it had before.
				 if (actor.timer == 0) {
                    if (autoMode == false)
                    {
                        int possible = Gfx.randomRange(0, 100);
                        if (possible < this.evadeChance(actor, target)) {
                            target.evading = true;
                        }
                        else {
                            target.evading = false;
                        }
                        // Condition 3 always cancels an evasion, whatever the roll gave.
                        if (target.guard == 3) {
                            target.evading = false;
                        }
                    }
                }
				
				// This is recomputed every tick: half the target's frame-0 width while it evades,
				// otherwise 0. A 40-pixel-wide target shifts 20 pixels on each dodge step.
				int moveAttackDef = target.evading ? target.frameWidth(0) / 2 : 0;
			    // The increment comes after the tick-0 check, so the roll cannot repeat within
			    // this action.
			    actor.timer = actor.timer + 1;

				// ATTACK START
				if (actor.timer == 3) {
                    
                    clearFlags(heroes);
					
                    actor.maxHits  = 1;
                    actor.x       = actor.x + 2;
                    messageList.clear();
					showSkillIcon(actor.monster.element());
					this.showMessage(false, "\u666e\u901a\u653b\u51fb", 16777215, 16777215);
				}

				else if (actor.timer == 4) {
                    if (!isBlocked(actor, target)) {
                        alignToHero(actor, target);
                    }
				}

				// ATTACK 2
				else if (actor.timer == 6) {

                    actor.setMode((byte)1);
                    actor.setState(3);
					actor.x = actor.x + 4;
				}

				// ATTACK 2 ANIM
				else if (actor.timer > 6) {

					// Comparing against lastTick allows at most one hit test per animation frame.
					// Without it, a frame held for several ticks would hit several times.
					if (actor.lastTick != actor.getFrame()) {
						if (collides(actor, target)) {
							actor.lastTick = actor.getFrame();

							// target did not evade: apply the hit
							if (target.evading == false) {
								// hits still increases after maxHits is reached, but only the
								// first maxHits contacts apply damage.
								if (target.hits < actor.maxHits) {
									applyAttack(actor, target, false);
								}
                                target.hits = target.hits + 1;
							}
							// target evaded: play the dodge step
							else {
                                // The dodge moves the target on every colliding frame.
                                // resetPosition at tick 19 puts it back.
                                target.x = moveAttackDef + target.x  ;
                                target.y  = target.y  - 2;
                                spawnEffect(target);
							}
                        }
					}

					if (actor.isFinished() == true)	{

						// The reset is split over ticks 19 and 20 and uses equality checks. Each
						// step runs only if the animation is finished on that exact tick.
						if (actor.timer >= 18) {
							if (actor.timer == 18 + 1) {
                                resetPosition(target);
                                resetPosition(actor);
								actor.x       = actor.x + 2;
							}
							else if (actor.timer == 18 + 2) {
                                resetPosition(actor);
                                actor.setState(0);
								actor.setMode((byte)0);
								actor.x       = actor.homeX;
                                actor.lastTick  = 0;
                                actor.actionState     = 1;
                                actor.timer   = 0;
								actor.setState(0);
                                actor.done = true;
                                if (autoMode)
                                {
                                    idleTimer = 0;
                                }

                            }
                        }
                    }
                }
                break;

			case 2:
	        int idleAnimTime;

            // Skill 31 holds the end of its action until tick 31, and every other skill ends at
            // tick 21.
            if (actor.skillId == 31)
            {
                idleAnimTime = 31;
            }
            else
            {
                idleAnimTime = 21;
            }
			target = null;

			// If several heroes are targeted, the last one wins and heroes.index follows it. If
			// none is targeted, target stays null.
			for (int i = 0; i < heroes.size(); i++) {
                BattleHero tmpTarget = (BattleHero)heroes.get(i);

				if (tmpTarget.targeted) {
					heroes.index = i;
					target = (BattleHero)heroes.get(i);
				}
			}

            actor.timer   = actor.timer + 1;
            this.announceAction(actor);

			// Tick 6 is the setup step. Skills 25 and 22 set attackLocked, and it is cleared again
			// in the end step below.
			if (actor.timer == 6) {
                actor.lastTick = 0;
                this.createSprite(actor);
                clearFlags(heroes);
                actor.x = actor.x - 2;
                if ((actor.skillId == 25) || (actor.skillId == 22))
                {
                    attackLocked = true;
                }

			} else if (actor.timer == 7) {

                // Do attack on the selected target.
				if (target != null) {
                    if (!isBlocked(actor, target)) {
                        if (actor.targetType == 1) {
                          alignToHero(actor, target);
                        } else {
                            alignToHero(actor, target);
                        }
					}
				}

			} else if (actor.timer == 9) {
                actor.setMode((byte)1);
                actor.setState(3);
                actor.x = actor.x + 4;

			} else if (actor.timer > 9) {
	
				// Type 0 hits only the chosen target, through direct contact with the actor.
				if (actor.targetType == 0) {
					if (collides(actor, target)) {
						if (actor.lastTick != actor.getFrame()) {

                            if (target.hits < actor.maxHits)
                            {
                                applyAttack(actor, target, false);
                                target.hits = target.hits + 1;                             
							
								if (actor.skillId == 22)
								{							
									if(!active)
									{
										this.playEffect(6, false);
									}
								}
							}
							actor.lastTick = actor.getFrame();
						}
					}
					if (actor.isFinished()) {
						actor.x = actor.x - 2;
					}
				}
                else if (actor.targetType == 1) {
                    
                    // Once any enemy is done, the actor is marked done, which stops further buff
                    // spawning below.
                    for (int i = 0; i < heroes.size(); i++)
                    {
                        BattleHero enemy = (BattleHero) heroes.get(i);
                        if (enemy.done == true)
                        {
                            actor.done = true;
                        }
                    }

                    // Skill 31 adds its buff once, on the first tick after 9. After that, the
                    // triggered flag routes it to the per-frame branch.
                    if ((actor.skillId == 31) && (actor.triggered == false))
                    {
                        int e_id = heroes.indexOf(target);
                        this.addBuffEffect(target, e_id, actor.skillId);
                        actor.triggered = true;
                    }
                    else if (onEffectHitFrame(actor) && (actor.done == false) && actor.lastTick != actor.getFrame())
                    {
                        for (int i = 0; i < heroes.size(); i++)
                        {
                            Combatant anTarget = (BattleHero) heroes.get(i);

                            if (anTarget.targeted)
                            {

                                if (anTarget.hits < actor.maxHits)
                                {
                                    this.addBuffEffect(anTarget, i, actor.skillId);
                                }
                            }
                        }

                        actor.lastTick = actor.getFrame();
                    }

                    // Kind -17 effects are matched to heroes through targetIndex, which
                    // addBuffEffect receives as the hero's list index.
                    for (int i = 0; i < heroes.size(); i++)
                    {
                        target = (BattleHero) heroes.get(i);

                        if (target.targeted)
                        {
                            for (int j = 0; j < effectList.size(); j++)
                            {
                                Effect tmpEffect = (Effect) effectList.get(j);
                                if (tmpEffect.kind == -17 && tmpEffect.targetIndex == i)
                                {
                                    tmpEffect.timer++;

                                    if (tmpEffect.getPointCount() > 0)
                                    {
                                        for (int k = 0; k < tmpEffect.getPointCount(); k++)
                                        {
                                            if (tmpEffect.valueAt(k, (byte)1) == 0)
                                            {
                                                counterFlag = true;
                                            }
                                        }

                                    }

                                    if (collides(tmpEffect, target))
                                    {

                                        tmpEffect.lastTick = tmpEffect.getFrame();

                                        if (target.hits <  actor.maxHits)
                                        {
                                            actor.multiHit = true;
                                            this.applyAttack(actor, target, true);
                                            target.hits = target.hits + 1;                                            
                                        }

                                        // A target is done only when hits equals maxHits exactly.
                                        if (target.hits == actor.maxHits)
                                        {
                                            target.done = true;
                                        }
                                    }

                                    // A finished effect is retired and marks the enemy it belongs
                                    // to as done.
                                    if (tmpEffect.isFinished())
                                    {
                                        tmpEffect.setState(11);
                                        ((BattleHero) heroes.get(tmpEffect.targetIndex)).done = true;
                                    }

                                    if (!active && actor.done == false)
                                    {
                                        if (tmpEffect.getPointCount() > 0)
                                        {
											this.playEffect(6, false);
                                        }
                                    }
                                }
                            }
                        }
                    }
				}
				
				// From idleAnimTime on, the actor steps back 2 pixels each finished frame, and one
				// tick later the full reset runs. That reset dereferences target, so at least one
				// enemy must be targeted.
				if(actor.isFinished() == true) {
					if (actor.timer >= idleAnimTime) {
                        resetPosition(actor);
						actor.x = actor.x - 2;
					}
					if (actor.timer >= idleAnimTime + 1) {
                        attackLocked = false;
						actor.setMode((byte)0);

						actor.setState(0);
                        target.x = target.homeX;

                        actor.lastTick = 0;
                        resetPosition(actor);
                        resetPosition(target);

                        actor.actionState = 1;
                        actor.timer = 0;
                        actionMode = 5;
                        actor.done = true;
                        messageList.clear();
                        if (autoMode)
                        {
                            idleTimer = 0;
                        }
					}
				}
			}
			break;

			case 3:
                // Skill 2 runs in two phases. Outgoing effects damage the targets, then returning
                // effects carry the stored damage back onto the actor.
                if (actor.skillId == 2) {
                    actor.timer = actor.timer + 1;

                    this.announceAction(actor);

                    if (actor.timer == 6) {
                        this.createSprite(actor);
                        clearFlags(heroes);

                        for (int i = 0; i < heroes.size(); i++) {
                            Combatant pcc = (BattleHero)heroes.get(i);

                            if (pcc.targeted) {
                                this.addSkillEffect(pcc, i, actor, 0);
                            }
                        }
                    } else if (actor.timer > 6) {
                        if (!actor.triggered) {
                            for (int j = 0; j < effectList.size(); j++) {
                                Effect tmpEffect = (Effect)effectList.get(j);
                                // outgoing effects hit the targets and spawn a returning effect
                                if ((tmpEffect.kind == -13) && !tmpEffect.finalPart) {
                                    for (int k = 0; k < heroes.size(); k++) {
                                        Combatant pcc = (BattleHero)heroes.get(k);
                                        int e_id = heroes.indexOf(pcc);
                                        // An outgoing effect hits only the enemy whose index
                                        // equals its targetIndex, and at most once per effect
                                        // frame.
                                        if (((tmpEffect.targetIndex == e_id) && pcc.targeted) && (tmpEffect.lastTick != tmpEffect.getFrame())) {
                                            if (collides(tmpEffect, pcc)) {
                                                tmpEffect.lastTick = tmpEffect.getFrame();
                                                if (pcc.hits < actor.maxHits) {
                                                    // The damage is kept in storedDamage so the return
                                                    // phase can apply it to the actor.
                                                    actor.storedDamage = this.applyAttack(actor, pcc, true);
                                                    pcc.hits = pcc.hits + 1;
                                                    int moveId = actor.skillId;
                                                    Effect backEffect;
                                                    if (moveId == 2) {
                                                        backEffect = new Effect(backLayer, actor.homeX, actor.homeY + 1);
                                                    } else {
                                                        backEffect = new Effect(bodySprite, actor.x, actor.y + 1);
                                                    }
                                                    backEffect.setMode((byte)2);
                                                    backEffect.setSequence(0, (byte)2);
                                                    backEffect.sourceId = moveId;
                                                    backEffect.targetIndex = j;
                                                    backEffect.kind = -13;
                                                    if (moveId != 2) {
                                                        backEffect.x += backEffect.frameWidth(backEffect.getSequence()) / 3;
                                                        backEffect.y -= backEffect.frameHeight(backEffect.getSequence()) / 3;
                                                    }
                                                    
                                                    // Elevated actors spawn the return effect edgeOffset
                                                    // pixels higher, matching the projectile spawn in
                                                    // case 6.
                                                    if (actor.elevated) {
                                                        backEffect.y -= BattleController.edgeOffset;
                                                    }
                                                    backEffect.attached = true;
                                                    backEffect.finalPart = true;
                                                    backEffect.speedX = 0;
                                                    backEffect.speedY = 0;
                                                    effectList.add(backEffect);
                                                    actors.add(backEffect);
                                                }
                                            }
                                        }
                                    }
                                    // The first finished outgoing effect sets triggered. That ends
                                    // the outgoing loop, so no further return effects spawn.
                                    if (tmpEffect.isFinished()) {
                                        if (!actor.triggered) {
                                            tmpEffect.setState(11);
                                            actor.triggered = true;
                                        }
                                    }
                                }
                            }
                        }
                        if (actor.triggered) {
                            for (int j = 0; j < effectList.size(); j++) {
                                Effect tmpEffect = (Effect)effectList.get(j);
                                if ((tmpEffect.kind == -13) && tmpEffect.finalPart) {
                                    // On contact, the stored damage is applied once and then
                                    // zeroed, so later frames apply nothing.
                                    if ((tmpEffect.lastTick != tmpEffect.getFrame()) && collides(tmpEffect, actor)) {
                                        tmpEffect.lastTick = tmpEffect.getFrame();
                                        this.setHpGain(actor, actor.storedDamage);
                                        this.addDamageText(actor, true, actor.storedDamage, 1);
                                        actor.storedDamage = 0;
                                    }
                                    if (tmpEffect.isFinished() && !actor.done) {
                                        actor.done = true;
                                        tmpEffect.setState(11);
                                    }
                                }
                            }
                        }
                        // The action ends only when the return effect has finished and at least 26
                        // ticks have passed. Either condition alone keeps it running.
                        if (actor.done && (actor.timer >= 26)) {
                            this.releaseSkillSprite();
                            resetPosition(actor);
                            actor.setState(0);
                            actor.setMode((byte)0);
                            actor.actionState = 1;
                            actor.timer = 0;
                            actionMode = 5;
                            actor.done = true;
                            clearFlags(heroes);
                            messageList.clear();
                            if (autoMode) {
                                idleTimer = 0;
                            }
                        }
                    }
                } else if (actor.skillId == 13) {
                    updateAltSkill(actor);
                } else if (actor.skillId == 18) {
                    updateExtraSkill(actor);
                } else {
                    actor.timer = actor.timer + 1;
                    this.announceAction(actor);
                    if (actor.timer == 6) {
                        this.createSprite(actor);
                        actor.setMode((byte)1);
                        actor.setState(3);
                        clearFlags(heroes);
                    } else if (actor.timer > 6) {
                        // Skill effects spawn once, on the first tick after 6 where the actor has
                        // markers. Skill 14 uses variant 1 and the rest use variant 0.
                        if ((actor.getPointCount() > 0) && !actor.triggered) {
                            for (int i = 0; i < heroes.size(); i++) {
                                Combatant pcc = (BattleHero)heroes.get(i);
                                if (pcc.targeted) {
                                    if (actor.skillId == 14) {
                                        this.addSkillEffect(pcc, i, actor, 1);
                                    } else {
                                        this.addSkillEffect(pcc, i, actor, 0);
                                    }
                                }
                            }
                            actor.triggered = true;
                        }
                        // Any finished kind -13 effect marks the whole action done.
                        for (int j = 0; j < effectList.size(); j++) {
                            Effect tmpEffect = (Effect)effectList.get(j);
                            if (tmpEffect.kind == -13) {
                                tmpEffect.timer++;
                                if (tmpEffect.isFinished()) {
                                    tmpEffect.setState(11);
                                    actor.done = true;
                                }
                                if ((((actor.skillId == 13) || (actor.skillId == 14)) || (actor.skillId == 17)) || (actor.skillId == 21)) {
                                    if (!active && (actor.done == false)) {
                                        if (tmpEffect.getPointCount() > 0) {
                                            if (!active) {
                                                this.playEffect(6, true);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // counterFlag is set when any marker of a matching effect reads 0 at slot
                        // 1. This check runs before the collision test.
                        for (int k = 0; k < heroes.size(); k++) {
                            Combatant pcc = (BattleHero)heroes.get(k);
                            if (pcc.targeted) {
                                for (int j = 0; j < effectList.size(); j++) {
                                    Effect tmpEffect = (Effect)effectList.get(j);
                                    if ((tmpEffect.kind == -13) && (tmpEffect.targetIndex == k)) {

                                        if (tmpEffect.getPointCount() > 0) {
                                            for (int l = 0; l < tmpEffect.getPointCount(); l++) {
                                                if (tmpEffect.valueAt(l, (byte)1) == 0) {

                                                    counterFlag = true;
                                                }
                                            }
                                        }
                                        if ((tmpEffect.lastTick != tmpEffect.getFrame()) && collides(tmpEffect, pcc)) {
                                            tmpEffect.lastTick = tmpEffect.getFrame();
                                            if (pcc.hits < actor.maxHits) {
                                                this.applyAttack(actor, pcc, true);
                                                pcc.hits = pcc.hits + 1;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // The action ends at tick 23 at the earliest, even if the effects finished
                        // sooner.
                        if (actor.done && (actor.timer >= 23)) {
                            this.releaseSkillSprite();
                            resetPosition(actor);
                            actor.setState(0);
                            actor.setMode((byte)0);
                            actor.actionState = 1;
                            actor.timer = 0;
                            actionMode = 5;
                            actor.done = true;
                            clearFlags(heroes);
                            messageList.clear();
                            if (autoMode) {
                                idleTimer = 0;
                            }
                        }
                    }
                }
                break;

			case 5:
                this.applyMenuAction(monsters, actor);
                break;

			case 4:
                if (actor.skillId == 32) {
                    // (20 - 1) / 2 + 6 - 1 = 9 + 5 = 14 with integer division. Ticks 7 to 13 move
                    // the path effects, and tick 14 retires them.
                    int eff_done_time = ((rtpMoveData.length - 1) / 2) + 6 - 1;
                    actor.timer++;
                    this.announceAction(actor);
                    if (actor.timer == 6) {
                        clearFlags(heroes);
                        this.createSprite(actor);
                        attackLocked = true;
                        this.selectTargets(5, heroes);
                        // The first two x,y pairs give the start positions of two effects. The
                        // first uses sequence 1 and the second uses sequence 0.
                        for (int loop = 0; loop < 2; loop++) {
                            Effect tmpEffect = new Effect(bodySprite, rtpMoveData[(loop << 1) + 0], 
                                                   rtpMoveData[(loop << 1) + 1]);
                            tmpEffect.attached = false;
                            tmpEffect.sourceId = actor.skillId;
                            tmpEffect.kind = -15;
                            tmpEffect.setMode((byte)3);
                            tmpEffect.setSequence(loop == 1 ? 0 : 1, (byte)3);
                            effectList.add(tmpEffect);
                            actors.add(tmpEffect);
                        }
                    } else if (actor.timer > 6 && actor.timer < eff_done_time) {
                        // move the two effects along the path in rtpMoveData
                        for (int loop = 0; loop < effectList.size(); loop++) {
                            Effect tmpEffect = (Effect)effectList.get(loop);
                            if (actor.timer < eff_done_time && tmpEffect.sourceId == 32) {
                                // Ticks 7 to 13 give unit 1 to 7. The guard unit * 4 < 17 lets
                                // only units 1 to 4 move, reading up to index 19, so ticks 11 to
                                // 13 leave the effects in place.
                                int unit = actor.timer - 6;
                                if (unit << 2 < rtpMoveData.length - 3) {
                                    for (int i = 0; i < 2; i++) {
                                        tmpEffect.x = rtpMoveData[(unit << 2) + (i << 1)];
                                        tmpEffect.y = rtpMoveData[(unit << 2) + 1 + (i << 1)];
                                        tmpEffect.setMode((byte)3);
                                        tmpEffect.setSequence(unit == 0 ? (i == 1 ? 0 : 1) : 1, (byte)3);
                                    }
                                }
                            }
                        }
                    } else if (actor.timer >= eff_done_time && actor.timer < 31) {
                        // At exactly tick 14, both path effects are retired with delay 0 and the
                        // sound is played once.
                        if (actor.timer == eff_done_time) {
                            for (int i = 0; i < effectList.size(); i++) {
                                Effect tmpEffect = (Effect)effectList.get(i);
                                if (tmpEffect.sourceId == 32) {
                                    tmpEffect.delay = 0;
                                    tmpEffect.setState(11);
                                }
                            }
                            if (!active) {
								this.playEffect(6, true);
                            }
                        }
                        // spawn one effect per frame at the positions in skalMoveData
                        if (actor.timer < skalMoveData.length / 2 + eff_done_time + 3) {
                            int unit = actor.timer - eff_done_time;
                            if (unit << 1 < skalMoveData.length - 1) {
                                Effect tmpEffect = new Effect(bodySprite, skalMoveData[unit << 1], 
                                                       skalMoveData[(unit << 1) + 1]);
                                tmpEffect.attached = false;
                                tmpEffect.sourceId = actor.skillId;
                                tmpEffect.kind = -15;
                                tmpEffect.setMode((byte)2);
                                tmpEffect.setSequence(2, (byte)2);
                                tmpEffect.lastTick = 0;
                                tmpEffect.triggered = true;
                                // Unit 6 reads the last pair, 12 and 13. Only that effect sets
                                // actor.done when its animation finishes.
                                if (unit << 1 == skalMoveData.length - 2) {
                                    tmpEffect.finalPart = true;
                                }
                                effectList.add(tmpEffect);
                                actors.add(tmpEffect);
                            }
                        }
                        for (int i = 0; i < effectList.size(); i++) {
                            Effect tmpEffect = (Effect)effectList.get(i);
                            if (tmpEffect.sourceId == 32) {
                                if (tmpEffect.isFinished()) {
                                    tmpEffect.setState(11);
                                    if (tmpEffect.finalPart) {
                                        actor.done = true;
                                    }
                                }
                            }
                        }
                    }
                    // This runs on every tick of skill 32. Only effects with triggered set can
                    // hit, so the two path effects created at tick 6 deal no damage. The enemy's
                    // lastTick is shared by all effects and allows one hit per effect frame.
                    for (int i = 0; i < heroes.size(); i++) {
                        Combatant pcc = (BattleHero)heroes.get(i);
                        for (int j = 0; j < effectList.size(); j++) {
                            Effect tmpEffect = (Effect)effectList.get(j);
                            if (tmpEffect.sourceId == 32) {
                                if (tmpEffect.triggered && pcc.lastTick != tmpEffect.getFrame() && collides(tmpEffect, pcc)) {
                                    pcc.lastTick = tmpEffect.getFrame();
                                    if (pcc.hits < actor.maxHits) {
                                        this.applyAttack(actor, pcc, true);
                                        pcc.hits = pcc.hits + 1;
                                    }
                                }
                            }
                        }
                    }
                    // Skill 32 ends only from tick 32 on, and only once the final effect is done.
                    // It also zeroes the static shakeY and shakeX.
                    if (actor.timer > 31) {
                        if (actor.done) {
                            shakeY = 0;
                            shakeX = 0;
                            attackLocked = false;
                            this.releaseSkillSprite();
                            resetPosition(actor);
                            actor.setState(0);
                            actor.setMode((byte)0);
                            actor.actionState = 1;
                            actor.timer = 0;
                            actor.done = true;
                            clearFlags(heroes);
                            messageList.clear();
                            if (autoMode) {
                                idleTimer = 0;
                            }
                        }
                    }
                } else if (actor.skillId == 33) {
                    actor.timer++;
                    this.announceAction(actor);
                    // Tick 6 hides the view and sets the tint. The effect itself only appears at
                    // tick 11.
                    if (actor.timer == 6) {
                        clearFlags(heroes);
                        clearFlags(monsters);
                        this.createSprite(actor);
                        this.setVisible(false);
                        tintColor = 16777215;
                    } else if (actor.timer > 6) {
                        // A single effect is spawned at the first left path point, 20 pixels above
                        // it.
                        if (actor.timer == 11) {
                            hidedialgui = true;
                            Effect fx = new Effect(bodySprite, leftPathPoints[0][0], anchorY);
                            fx.y = leftPathPoints[0][1] - 20;
                            fx.attached = true;
                            fx.sourceId = actor.skillId;
                            fx.kind = -15;
                            fx.setMode((byte)2);
                            fx.setSequence(0, (byte)2);
                            effectList.add(fx);
                            actors.add(fx);
                        }
                        for (int i = 0; i < heroes.size(); i++) {
                            Combatant hero = (BattleHero)heroes.get(i);
                            for (int j = 0; j < effectList.size(); j++) {
                                Effect tmpEffect = (Effect)effectList.get(j);
                                if (tmpEffect.sourceId == actor.skillId) {
                                    if (tmpEffect.isFinished()) {
                                        tmpEffect.setState(11);
                                        actor.done = true;
                                    }
                                    if (!active) {
                                        if (tmpEffect.getPointCount() > 0) {
                                            this.playEffect(6, true);
                                        }
                                    }
                                    // Contacts are limited to one per effect frame through the
                                    // enemy's lastTick. Each enemy takes at most maxHits hits.
                                    if (collides(tmpEffect, hero) && hero.lastTick != tmpEffect.getFrame()) {
                                        hero.lastTick = tmpEffect.getFrame();
                                        if (hero.hits < actor.maxHits) {
                                            this.applyAttack(actor, hero, false);
                                            hero.hits = hero.hits + 1;
                                        }
                                    }
                                }
                            }
                        }
                        // Unlike the other skills, skill 33 ends as soon as its effect finishes,
                        // with no minimum tick.
                        if (actor.done) {
                            attackLocked = false;
                            bonusTriggered = false;
                            actor.lastTick = 0;
                            tintColor = 16777215;
                            actor.setState(0);
                            actor.setMode((byte)0);
                            actor.actionState = 1;
                            hidedialgui = false;
                            actionMode = 5;
                            actor.done = true;
                            if (autoMode) {
                                idleTimer = 0;
                            }
                            actor.timer = 0;
                            messageList.clear();
                            this.releaseSkillSprite();
                        }
                    }
                } else if (actor.skillId == 18) {
                    this.updateExtraSkill(actor);
                }
                break;

			case 6:
                int anim_total_time;

                // skill 9 runs a longer animation
                if (actor.skillId == 9) {
                    anim_total_time = 37;
                } else {
                    anim_total_time = 31;
                }
                // The counter is advanced first, so the setup below runs at tick 6 and volleys
                // start at tick 8.
                actor.timer++;

                this.announceAction(actor);
                if (actor.timer == 6) {
                    // The done and triggered flags and the volley counter are cleared here, so
                    // nothing left over from the previous action stops the volleys.
                    actor.triggered = false;
                    actor.done = false;
                    this.createSprite(actor);
                    actor.setMode((byte)1);
                    actor.setState(0);
                    clearFlags(monsters);
                    clearFlags(heroes);
                    actor.hits = 0;

                    if (actor.skillId == 6)
                    {
                        attackLocked = true;
                    }
                } else if (actor.timer > 6) {
                    // every fourth frame fire one projectile at each target
                    if( ((actor.timer % 4 == 0) & (actor.done!=true)) ){
                        actor.setFrame(actor.lastTick);
                        // actor.hits counts volleys, which limits each action to maxHits volleys.
                        if (actor.hits < actor.maxHits) {
                            for (int i = 0; i < heroes.size(); i++) {
                                BattleHero pcc = (BattleHero)heroes.get(i);
                                if (pcc.targeted) {
                                    // The launch height is randomised within the upper part of the
                                    // actor's frame-0 height. The aim height uses the target's
                                    // frame-0 height the same way.
                                    int randomizey = actor.y - actor.frameHeight(0) / 4
                                            - Gfx.randomRange(0, actor.frameHeight(0) / 3);
                                    int randomizepcc = pcc.y - pcc.frameHeight(0) / 3
                                            - Gfx.randomRange(0, pcc.frameHeight(0) / 2);
                                    Effect tmpEffect = new Effect(bodySprite, actor.x, actor.y + 1);
                                    tmpEffect.y = randomizey - 
                                    (actor.elevated ? BattleController.edgeOffset : 0);

                                    if (actor.skillId == 17) {
                                        tmpEffect.y = tmpEffect.homeY + 4;
                                        tmpEffect.setMode((byte)0);
                                        tmpEffect.setSequence(1, (byte)0);
                                    }
                                    
                                    else if (actor.skillId == 10) {
                                        tmpEffect.setMode((byte)0);
                                        tmpEffect.setSequence(2, (byte)0);
                                    } else {
                                        tmpEffect.setMode((byte)0);
                                        tmpEffect.setSequence(1, (byte)0);
                                    }
                                    tmpEffect.sourceId = actor.skillId;
                                    tmpEffect.targetIndex = heroes.indexOf(pcc);
                                    tmpEffect.kind = -13;
                                    tmpEffect.lastTick = 0;
                                    tmpEffect.homeY = anchorY;
                                    tmpEffect.attached = true;
                                    tmpEffect.speedX  = 
                                    24;
                                    // Worked example: a rise of -30 over 120 pixels gives 24 * -30
                                    // * 100 / 12000 = -6, so the effect moves 24 right and 6 up
                                    // per tick. The actor and target must not share posX, or the
                                    // integer division throws ArithmeticException.
                                    tmpEffect.speedY  = 
                                    Math.abs(tmpEffect.speedX ) * (randomizepcc 
                                                                                                                - 
                                                                                                                randomizey) * 
                                    100 / 
                                    (Math.abs(actor.x - pcc.x) * 100);
                                    effectList.add(tmpEffect);
                                    actors.add(tmpEffect);
                                }
                            }
                            actor.hits = actor.hits + 1;
                        }
                    }
                    for (int loop = 0; loop < effectList.size(); loop++) {
                        Effect tmpEffect = (Effect)effectList.get(loop);
                        if (tmpEffect.sourceId == actor.skillId) {
                            tmpEffect.timer++;
                            tmpEffect.x += tmpEffect.speedX;
                            tmpEffect.y += tmpEffect.speedY;

                            // projectile left the screen
                            if (tmpEffect.getSource() != null && 
                                tmpEffect.x > BattleController.screenWidth + 
                                20) {
                                tmpEffect.setState(11);
                                actor.done = true;
                            }

							if (!active)
							{
								if (!actor.done)
								{
									if(tmpEffect.getPointCount()>0)
									{
										if(actor.skillId == 17)
										{
											if (!active)
											{
												this.playEffect(6, true);
											}
										}
									}
								}
							}
                        }
                    }
                    for (int k = 0; k < heroes.size(); k++) {
                        Combatant pcc = (BattleHero)heroes.get(k);
                        if (pcc.targeted) {

                            // A targeted unit counts as done once it has taken maxHits hits, even
                            // while its projectiles are still flying.
                            if (pcc.hits >= actor.maxHits) {
                                pcc.done = true;
                            }

                            for (int j = 0; j < effectList.size(); j++) {
                                Effect tmpEffect = (Effect)effectList.get(j);
                                if ((tmpEffect.sourceId == actor.skillId) && 
                                    (tmpEffect.targetIndex == k)) {

                                    if (tmpEffect.getPointCount() > 0) {
                                        for (int l = 0; 
                                             l < tmpEffect.getPointCount(); 
                                             l++) {
                                            if (tmpEffect.valueAt(l, (byte)1) == 
                                                0) {
                                                // For skill 17, effect 12 plays at most once per
                                                // action. bonusTriggered is cleared again at the end
                                                // of the action.
                                                if (tmpEffect.sourceId == 17)
                                                {
													if (!active)
													{
														if(!bonusTriggered)
														{
															this.playEffect(12, true);
															bonusTriggered = true;
														}
													}
                                                }
												else
												{
													counterFlag = true;
												}
                                            }
                                        }

                                    }

                                    if (collides(tmpEffect, pcc)) {
                                        if (pcc.hits < actor.maxHits) {
                                            this.applyAttack(actor, pcc, false);
                                            pcc.hits = pcc.hits + 1;
											
											// A projectile is consumed on its hit, except for
											// skill 17 or a type 8 target, where it keeps flying.
											if(actor.skillId!=17)
											{
												if(pcc.state!=8)
												{
													tmpEffect.setState(11);
												}
											}
                                        } else {
                                            // A contact after maxHits marks the unit done, so the
                                            // projectiles still in flight can end the action.
                                            pcc.done = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // the turn is done once every targeted unit (type 8 excluded) is done
                    for (int k = 0; k < heroes.size(); k++) {
                        Combatant pcc = (BattleHero)heroes.get(k);
                        if (pcc.targeted) {
                            if (pcc.state != 8)
							{
								// The first unfinished unit resets actor.done and stops the scan.
								// If no targeted unit other than type 8 exists, actor.done keeps
								// the value set by the off-screen check.
								if (pcc.done == false) {
									actor.done = false;
									break;
								} else {
									actor.done = true;
								}
							}
                        }
                    }

                    // The action ends once all qualifying targets are done and the tick reaches 37
                    // for skill 9 or 31 for others.
                    if (actor.done && (actor.timer >= anim_total_time)) {

                        this.releaseSkillSprite();
                        resetPosition(actor);
                        
                        bonusTriggered = false;

                        actor.setState(0);
                        actor.setMode((byte)0);
                        actor.done = false; 
                        actor.triggered = false;
                        actor.actionState = 1;
                        actor.timer = 0;
                        attackLocked = false;
                        actionMode = 5;
                        actor.done = true;
                        clearFlags(monsters);
                        messageList.clear();

                        if (autoMode)
                        {
                            idleTimer = 0;
                        }
                    }
                }
				break;

            default:
                break;
        }
    }
    private int mapIndex = 0;
    private int animIndex = 42;
    private boolean autoPlay = true;


    private void prepareEnemySkill(Enemy enemy, int skillId) {
        // The attribute value becomes targetCount. In auto mode, selectTargets runs only when
        // it is above 1.
        int targetCount = Game.nameTable.getTarget(skillId);
        enemy.targetCount = targetCount;
        enemy.skillId = skillId;
        enemy.usingSkill = false;
        enemy.timer = 0;
        enemy.level = enemy.monster.getSkillLevel(skillId);
        // maxHits comes from index 3 of the first level-data entry, so that entry needs at least 4
        // values.
        int[] item = (int[]) Game.nameTable.buildEffects(skillId, enemy.level).get(0);
        switch (Game.nameTable.getKind(skillId)) {
            case 1:
                actionMode = 1;
                monsters.index = 0;
                enemy.actionKind = 1;
                break;
            case 2:
                enemy.actionKind = 2;
                if (enemy.skillId == 16 || enemy.skillId == 25) {
                    enemy.spreadMode = 0;
                } else {
                    enemy.spreadMode = 1;
                }
                actionMode = 1;
                monsters.index = 0;
                enemy.actionDone = false;
                enemy.effectsSpawned = false;
                break;
            case 3:
            case 6:
                enemy.actionKind = Game.nameTable.getKind(skillId);
                enemy.actionDone = false;
                enemy.effectsSpawned = false;
                break;
            case 4:
                enemy.actionKind = Game.nameTable.getKind(skillId);
                enemy.actionDone = false;
                enemy.effectsSpawned = false;
                break;
            case 5:
                enemy.actionKind = 5;
                enemy.actionDone = false;
                enemy.effectsSpawned = false;
                break;
        }
        actionMode = 3;
        if (autoMode) {
            actionMode = 3;
            if (targetCount > 1) {
                if (enemy.actionKind == 5) {
                    selectTargets(targetCount, monsters);
                } else {
                    selectTargets(targetCount, heroes);
                }
            }
            enemy.maxHits = item[3];
        } else {
            // Outside auto mode, type 5 skills target monsters and always hit once. Every other
            // type targets heroes.
            if (Game.nameTable.getKind(skillId) == 5) {
                enemy.maxHits = 1;
                selectTargets(targetCount, monsters);
            } else {
                enemy.maxHits = item[3];
                selectTargets(targetCount, heroes);
            }
        }
    }

    private void castStandardSkill(BattleHero unit) {
        unit.timer++;
        announceAction(unit);
        // Frame 6 is the cast frame. It spawns the sprite, fixes power for this skill level,
        // computes damage and clears the per-target hit counts.
        if (unit.timer == 6) {
            unit.effectsSpawned = false;
            createSprite(unit);

            unit.setMode((byte) 1);
            unit.setState(4);

            unit.power = Game.nameTable.calcPower(0, unit.skillId, unit.level);
            unit.basePower = unit.power;
            applySkillCost(unit);

            clearFlags(monsters); // 清除已打标记
            // Skill 6 holds attackLocked until the action ends.
            if (unit.skillId == 6) {
                attackLocked = true;
            }
        } else if (unit.timer > 6) {
            // effectsSpawned makes sure each selected target gets its effect only once per action.
            if (unit.getPointCount() > 0 && !unit.effectsSpawned) {
                for (int i = 0; i < monsters.size(); i++) {
                    Combatant targetEnemy = (Enemy) monsters.get(i);
                    if (targetEnemy.targeted) {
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
                        effect.setState(11);
                        unit.actionDone = true;
                    }
                    if (!active && !unit.actionDone && effect.getPointCount() > 0) {
                        if (!active && unit.skillId != 6 && unit.skillId != 21) {
                            playEffect(12, false);
                        }
                    }
                }
            }
            for (int i = 0; i < monsters.size(); i++) {
                Combatant defender = (Enemy) monsters.get(i);
                if (defender.targeted) {
                    for (int j = 0; j < effectList.size(); j++) {
                        Effect effect = (Effect) effectList.get(j);
                        if (effect.kind == -13 && effect.targetIndex == i) {
                            if (effect.getPointCount() > 0) {
                                for (int k = 0; k < effect.getPointCount(); k++) {
                                    if (effect.valueAt(k, (byte) 1) == 0) {
                                        if (effect.kind == 6 || unit.skillId == 21) {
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
                            // lastTick allows at most one hit per animation frame. maxHits
                            // caps the total hits each defender takes from this action.
                            if (effect.lastTick != effect.getFrame() && collides(effect, defender)) {
                                effect.lastTick = effect.getFrame();
                                if (defender.hits < unit.maxHits) {
                                    applyHit(unit, defender, true, true);
                                    defender.hits++;
                                }
                            }
                        }
                    }
                }
            }
            // The action ends only when an effect has finished and at least 20 frames have passed
            // since the cast frame.
            if (unit.actionDone && unit.timer >= 26) {
                releaseSkillSprite();
                bonusTriggered = false;
                resetPosition(unit);
                unit.setState(0);
                unit.setMode((byte) 0);
                unit.actionState = 1;
                unit.timer = 0;
                if (unit.specialUsed) {
                    unit.specialUsed = false;
                    unit.statusCount = 0;
                }
                releaseSkillSprite();
                attackLocked = false;
                actionMode = 5;
                endAction(unit);
                // Hit counts and bonusTriggered are reset again, so the next action starts from
                // zero.
                clearFlags(monsters);
                messageList.clear();
                if (autoMode) {
                    idleTimer = 0;
                }
            }
        }
    }


    private void handleEnemyTargetInput(BattleHero unit, KeyState keyState) {
        unit.timer++;
        // timer becomes 1 on the first call after a reset, so keys are ignored on that call.
        if (unit.timer >= 2) {
            if (keyState.isPressed(262176)) {
                if (autoMode) {
                    // In auto mode, a single-target confirm is accepted only when the unit at
                    // the scripted slot is the selected one.
                    if (unit.targetCount == 1) {
                        Enemy targetEnemy = (Enemy) monsters.get(unit.slot);
                        if (targetEnemy.targeted) {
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
                    shiftTargetsUp(monsters);
                    if (!autoMode) {
                        messageList.clear();
                    }
                } else if (keyState.isPressed(131328)) {
                    shiftTargetsDown(monsters);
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
                for (int i = 0; i < monsters.size(); i++) {
                    Enemy target = (Enemy) monsters.get(i);
                    if (target.targeted) {
                        target.highlighted = true;
                    } else {
                        target.highlighted = false;
                    }
                }
                // The info panel is rebuilt only after the message list has been cleared. It shows
                // the first selected target, or the all-target text when more than one can be hit.
                if (messageList.size() <= 0) {
                    if (unit.targetCount == 1) {
                        for (int i = 0; i < monsters.size(); i++) {
                            if (((Enemy) monsters.get(i)).targeted) {
                                showStartMenu(((Enemy) monsters.get(i)));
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
        if (heroes.size() > 0) {

            int x = unit.x;
            // The marker sits 30 px above the top of frame 0. frameTick % 4 - 2 runs from -2 to 1,
            // so the marker bobs between 2 px lower and 1 px higher.
            int y = ((unit.y - unit.frameHeight(0)) - 30) - (((int) (frameTick % 4)) - 2);
            if (cursorImage != null) {
                Gfx.drawSprite(g, cursorImage, x, y, 54, 82, 14, 19);
            }
        }
    }


    private static boolean isBlocked(Enemy enemy, BattleHero ally) {
        boolean flag = false;
        // The enemy is reset only when the ally is in anim state 8 or knocked out. The return
        // value tells the caller whether that happened.
        if (ally.state == 8 || ally.knockedOut == true) {
            resetPosition(enemy);
            enemy.timer = 0;
            enemy.actionState = 0;
            flag = true;
        }
        return flag;
    }


    private static int evadeChance(Combatant attacker, Combatant target) {
        // Returns 0 when the target is defending, otherwise 5 plus a level bonus. The bonus is the
        // smaller of (target level / attacker level - 1) and 3 × the level gap, each floored at 0.
        // For example, target 10 and attacker 4 give min(1, 18) + 5 = 6. Equal levels or a weaker
        // target give 5. The attacker level must be non-zero, or the integer division throws.
        return (target.defending ? 0 : Math.min(Math.max((target.stats.lv / attacker.stats.lv) - 1, 0), Math.max((target.stats.lv - attacker.stats.lv) * 3, 0)) + 5);
    }


    private static void cycleMenu(ObjectList cycle) {
        if (cycle.size() > 0) {
            cycle.index = cycle.index + 1;
            // The cursor wraps to 0 after the last entry, and the scroll window then resets. For
            // example, with size 3, cursor 2 becomes 0. Otherwise the window slides down one row
            // once the cursor passes bottom. An empty list is left unchanged.
            cycle.index = cycle.index > cycle.size() - 1 ? 0 : cycle.index;
            if (cycle.index == 0) {
                resetPaging(cycle, cycle.pageSize);
            } else if (cycle.index > cycle.bottom) {
                cycle.bottom++;
                cycle.top++;
            }
        }
    }


    private void showStartMenu(Combatant unit) {
        messageList.clear();
        // Palette columns 2, 0, 1, 2 and 3 of the current palette row are passed in this order.
        enqueueMessage(false, null, 1, iconImage, Game.spriteRects[Game.barIndex][2], Game.spriteRects[Game.barIndex][0], Game.spriteRects[Game.barIndex][1], Game.spriteRects[Game.barIndex][2], Game.spriteRects[Game.barIndex][3], 0, 0);
        showLabel(unit.stats.lv);
        showSkillIcon(unit.stats.element());
        showMessage(false, unit);
    }


    private void chooseSkill(Combatant unit, int action) {
        int targetCount = itemTable.getAttr(action);
        unit.targetCount = targetCount;
        unit.skillId = action;
        unit.usingSkill = true;
        unit.actionKind = 5;
        unit.actionDone = false;
        unit.effectsSpawned = false;
        unit.timer = 0;
        if (unit.skillId == 23) {
            actionMode = 1;
            monsters.index = 0;
        } else {
            if (unit.skillId == 22) {
                if (autoMode) {
                    activeActors.clear();
                    showMessage(true, "现在不能使用", 16777215, 16777215);
                    return;
                }
                // Item 22 is refused in auto mode, or when any unit in monsters has more than
                // 3000 max HP.
                for (int j = 0; j < monsters.size(); j++) {
                    if (((Enemy) monsters.get(j)).monster.maxHp > 3000) {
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
                for (int j = 0; j < heroes.size(); j++) {
                    Combatant myTroop = (BattleHero) heroes.get(j);
                    myTroop.targeted = false;
                    myTroop.actionDone = false;
                    myTroop.effectsSpawned = false;
                }
                unit.targeted = true;
                heroes.index = heroes.indexOf(unit);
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
                selectTargets(targetCount, monsters);
            } else {
                // Item 22 still reaches selectTargets after its cursor and state are set.
                if (unit.skillId == 22) {
                    heroes.index = heroes.indexOf(unit);
                    unit.actionState = 2;
                    unit.timer = 0;
                    actionMode = 3;

                }
                selectTargets(targetCount, heroes);
            }
        }
    }


    private void updateStatus(BattleHero enemy) {
        // A pending status is applied only while state is 0, so it waits for the current
        // animation to end.
        if (enemy.state == 0 && enemy.statusPending) {
            applyStatus(enemy.status, enemy);
            enemy.statusPending = false;
        }
        // HP is clamped at 0, and all status and buff tables are emptied before status 7 is set.
        if (enemy.stats.hp <= 0) {
            enemy.stats.hp = 0;
            enemy.setState(8);
            enemy.slots = new int[9][];
            enemy.statusValues = new int[5][];
            enemy.statusCount = 0;
            enemy.buffCount = 0;
            enemy.buffTimer = 0;
            enemy.status = 7;
        }
        // The slide starts at speed 6 and moves posX each frame until decayShake brings the speed
        // to 0. Only then is pendingScore added to totalScore and the displayed score updated.
        if (enemy.state == 6) {
            enemy.timer++;
            if (enemy.timer == 1) {
                enemy.slideSpeed = 6;
            } else if (enemy.timer > 1) {
                if (enemy.slideSpeed != 0) {
                    enemy.x += enemy.slideSpeed;
                    enemy.slideSpeed = decayShake(enemy.slideSpeed);
                } else {
                    resetPosition(enemy);
                    enemy.timer = 0;
                    enemy.setState(0);
                    enemy.totalScore += enemy.pendingScore;
                    enemy.shownScore = enemy.totalScore;
                    enemy.pendingScore = 0;
                    if (enemy.knockedOut) {
                        activeActors.clear();
                        showMessage(true, enemy);
                        showMessage(true, "倒下了！", 0, 0);
                    }
                }
            }
        }
    }

    private void handlePlayerInput(BattleHero unit, KeyState keyState) {
        if (unit.state == 8) {
            unit.done = true;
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
            // The chosen command is held back for as long as any unit in monsters is knocked out.
            for (int i = 0; i < monsters.size(); i++) {
                Enemy enemy = (Enemy) monsters.get(i);
                if (enemy.knockedOut) {
                    return;
                }
            }
            autoPlay = true;
            switch (unit.menuIndex) {
                case 0:
                    actionMode = 1;
                    unit.actionKind = 1;
                    monsters.index = 0;
                    // A normal attack always strikes one target once.
                    unit.maxHits = 1;
                    unit.targetCount = 1;
                    selectTargets(1, monsters);
                    messageList.clear();
                    return;
                case 1:
                    unit.done = true;
                    unit.actionState = 1;
                    unit.state = 0;
                    // Defending makes evadeChance return 0 against this unit.
                    unit.defending = true;
                    break;
                case 2:
                    actionMode = 6;
                    resetPaging(unit.profile.skills, 5);
                    break;
                case 3:
                    actionMode = 4;
                    resetPaging(Game.allCards, 5);
                    break;
                case 4:
                    game.startEffect(4);
                    break;
            }
            messageList.clear();
        }
        // Keys are read only once timer reaches 3. Each direction key leaves centre entry 0 for an
        // outer entry (2, 4, 3 or 1), and from the opposite entry it returns to 0.
        if (unit.timer >= 3) {
            if (keyState.isPressed(262176)) {
                if (autoMode) {
                    if (unit.menuIndex == unit.slot) {
                        unit.done = true;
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
        if (shadowImage == null) {
            shadowImage = Gfx.loadImage("/shadow.png");
        } else {
            // The clip and the image are centred on (x, y).
            graphics.setClip(x - (shadowImage.getWidth() / 2), y - (shadowImage.getHeight() / 2), shadowImage.getWidth(), shadowImage.getHeight());
            Gfx.drawImage(graphics, shadowImage, x - (shadowImage.getWidth() / 2), y - (shadowImage.getHeight() / 2));
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private void drawMonsterMarker(Graphics g, Combatant unit) {
        if (monsters.size() > 0) {
            int y;
            int x = unit.x;
            // Raised units get their marker edgeOffset (20) px higher.
            if (unit.elevated) {
                y = edgeOffset;
            } else {
                y = 0;
            }
            y = (unit.y - unit.frameHeight(0)) - y;
            y = (y - 30) - (((int) (frameTick % 4L)) - 2);
            if (cursorImage != null) {
                Gfx.drawSprite(g, cursorImage, x, y, 54, 82, 14, 19);
            }
        }
    }

    /**
     * hits is cleared so that the maxHits cap counts again from zero for the next action.
     */
    private static void clearFlags(ObjectList Queue) {
        for (int i = 0; i < Queue.size(); i++) {
            ((Combatant) Queue.get(i)).hits = 0;
        }
        bonusTriggered = false;
    }

    private static void endAction(Combatant unit) {
        // A unit with more than one action left goes back to state 0 to act again. Otherwise its
        // turn is marked done.
        if (unit.actionsLeft > 1) {
            unit.actionsLeft--;
            unit.actionState = 0;
        } else {
            unit.done = true;
        }
    }

    private static int soundId;
    /**
     * Cleared at the end of every action.
     */
    public static ObjectList turnQueue;
    /**
     * Extra height for skill-27 bursts on targets that face left.
     */
    public static int liftHeight = 20;
    private ObjectList allies;
    private ObjectList effects;
    private SpriteSheet sparkSheet;
    private int step;
    private SpriteSheet effectSheet;
    private int cursor = 0;
    /**
     * fieldTop and fieldBottom bound the skill-24 beam, glow and spark positions.
     */
    private int fieldTop = 42;
    private int centerY = 118;
    private int fieldBottom = 260;

    // Advances the current action of the acting unit by one tick, depending on its action type and skill.
    private void updateHeroTurn(BattleHero actor) {
        // Only skill 24's end-of-turn scan uses index, and that scan relies on it starting at 0.
        int index = 0;
        // In this method enemies is the monster list (monsters) and allies the hero list (heroes).
        ObjectList enemies = monsters;
        // The label lets the skill-27 contact branch leave the whole switch at once. That skips
        // the done recount and the teardown for that tick.
        action: switch (actor.actionKind) {
            case 1:
                {
                    Enemy target = null;
                    // Outside auto mode the scan keeps the last living enemy and records its slot
                    // in enemies.index. Auto mode reuses whatever slot enemies.index already
                    // holds.
                    if (!autoMode) {
                        for (int i = 0; i < enemies.size(); i++) {
                            if (((Enemy) enemies.get(i)).targeted) {
                                enemies.index = i;
                                target = (Enemy) enemies.get(i);
                            }
                        }
                    } else {
                        target = (Enemy) enemies.get(enemies.index);
                    }
                    // The hit roll happens only on the first tick, before timer is incremented,
                    // and only outside auto mode. target.hit true makes the blow show as evaded on
                    // contact. Guard 3 forces it false, so such a target never evades. In auto
                    // mode hit keeps its last value, which the teardown below leaves false.
                    if (actor.timer == 0 && !autoMode) {
                        if (Gfx.randomRange(0, 100) < evadeChance(actor, target)) {
                            target.hit = true;
                        } else {
                            target.hit = false;
                        }
                        if (target.guard == 3) {
                            target.hit = false;
                        }
                    }
                    // Evasion moves the target left by half its frame width, e.g. -20 for a 40 px
                    // frame. The offset is 0 when the target will be struck or no target exists.
                    // It is applied once per contact frame and undone by resetting x to homeX when
                    // the actor's animation ends.
                    int dodgeOffset = target != null ? target.hit ? -target.frameWidth(0) / 2 : 0 : 0;
                    actor.timer++;
                    if (actor.timer == 1) {
                        clearFlags(enemies);
                        actor.x -= 2;
                        showSkillIcon(actor.profile.element());
                        showMessage(false, "普通攻击", 16777215, 16777215);
                        break;
                    }
                    if (actor.timer == 2) {
                        if (target != null) {
                            approach(actor, target);
                        }
                        break;
                    }
                    if (actor.timer == 3) {
                        actor.setMode((byte) 1);
                        actor.setState(3);
                        actor.x += 4;
                        break;
                    }
                    if (actor.timer > 3) {
                        // A contact counts at most once per animation frame. lastTick holds the
                        // frame that last landed, so several ticks on one frame do not repeat the
                        // blow. The target's hits cap the blows at maxHits.
                        if (collides(actor, target) && actor.lastTick != actor.getFrame()) {
                            if (target.hit && target.state != 6) {
                                target.x = dodgeOffset + target.x;
                                spawnEffect(target);
                            } else if (target.hits < actor.maxHits) {
                                applyHit(actor, target, false, true);
                                target.hits++;
                            }
                            actor.lastTick = actor.getFrame();
                        }
                        if (actor.isFinished()) {
                            target.x = target.homeX;
                            // resetPosition runs from tick 15 onward; the full reset waits for tick
                            // 16.
                            if (actor.timer >= 15) {
                                resetPosition(actor);
                            }
                            if (actor.timer >= 16) {
                                actor.setMode((byte) 0);
                                actor.setState(0);
                                actor.lastTick = 0;
                                if (actor.statusActive) {
                                    actor.statusActive = false;
                                    actor.statusTimer = 0;
                                }
                                resetPosition(actor);
                                resetPosition(target);
                                actor.hit = false;
                                target.hit = false;
                                actor.actionState = 1;
                                // state 1 with timer 0 ends the action. The timer must return to 0
                                // because the hit roll and the numbered steps count from the first
                                // increment.
                                actor.timer = 0;
                                actionMode = 5;
                                endAction(actor);
                                turnQueue.clear();
                                if (autoMode) {
                                    idleTimer = 0;
                                }
                            }
                        }
                    }
                    break;
                }
            case 2:
                {
                    Enemy target = null;
                    // The last living enemy becomes the target, and every living enemy's lastTick
                    // is set to -1 on every tick.
                    for (int i = 0; i < enemies.size(); i++) {
                        if (((Enemy) enemies.get(i)).targeted) {
                            enemies.index = i;
                            target = (Enemy) enemies.get(i);
                            target.lastTick = -1;
                        }
                    }
                    // Timeline: ticks 1-5 and 8 only update the caster. Tick 6 sets up, 7
                    // approaches, 9 turns and steps forward, and from 10 on contacts and effects
                    // are processed.
                    actor.timer++;
                    announceAction(actor);
                    // Setup runs once at tick 6. The skill value is looked up in Game.stats by
                    // skill and level, the cost is charged, and done/started flags are cleared.
                    // Only skills 22 and 25 set skillActive.
                    if (actor.timer == 6) {
                        actor.baseValue = Game.nameTable.calcPower(0, actor.skillId, actor.level);
                        actor.value = actor.baseValue;
                        applySkillCost(actor);
                        createSprite(actor);
                        clearFlags(enemies);
                        clearFlags(allies);
                        actor.done = false;
                        actor.started = false;
                        actor.lastTick = -1;
                        target.done = false;
                        target.started = false;
                        actor.x -= 2;
                        if (actor.skillId != 25 && actor.skillId != 22) {
                            break;
                        }
                        attackLocked = true;
                        break;
                    }
                    if (actor.timer == 7) {
                        if (target != null) {
                            if (actor.subType == 1) {
                                approach(actor, target);
                                break;
                            }
                            approach(actor, target);
                        }
                        break;
                    }
                    if (actor.timer == 9) {
                        actor.setMode((byte) 1);
                        actor.setState(3);
                        actor.x += 4;
                        break;
                    }
                    if (actor.timer > 9) {
                        if (actor.subType == 0) {
                            if (collides(actor, target) && actor.lastTick != actor.getFrame()) {
                                actor.lastTick = actor.getFrame();
                                if (target.hit && target.state != 6) {
                                    target.x = target.x - target.frameWidth(0) / 2;
                                } else if (target.hits < actor.maxHits) {
                                    applyHit(actor, target, false, true);
                                    target.hits++;
                                    if (actor.skillId == 22 && !active) {
                                        playEffect(12, false);
                                    }
                                }
                                actor.lastTick = actor.getFrame();
                            }
                            // subType 0 slides the actor 2 px left each tick until its last frame.
                            if (!actor.isOnLastFrame()) {
                                actor.x -= 2;
                            }
                        } else if (actor.subType == 1) {
                            // Any enemy already marked done also marks the actor done, which stops
                            // further spawns.
                            for (int i = 0; i < enemies.size(); i++) {
                                if (((Enemy) enemies.get(i)).done) {
                                    actor.done = true;
                                }
                            }
                            // On each new hit frame, one effect is spawned per living enemy that
                            // still has hits left.
                            if (onEffectHitFrame(actor) && !actor.done && actor.lastTick != actor.getFrame()) {
                                for (int i = 0; i < enemies.size(); i++) {
                                    Combatant unit = (Enemy) enemies.get(i);
                                    if (unit.targeted && unit.hits < actor.maxHits) {
                                        addBuffEffect(unit, i, actor.skillId);
                                    }
                                }
                                actor.lastTick = actor.getFrame();
                            }
                            for (int i = 0; i < enemies.size(); i++) {
                                target = (Enemy) enemies.get(i);
                                if (target.targeted) {
                                    for (int j = 0; j < effects.size(); j++) {
                                        Effect effect = (Effect) effects.get(j);
                                        // Effects of kind -17 are matched to an enemy through
                                        // targetIndex, the enemy's slot in the list.
                                        if (effect.kind == -17 && effect.targetIndex == i) {
                                            effect.timer++;
                                            if (effect.getPointCount() > 0) {
                                                for (int k = 0; k < effect.getPointCount(); k++) {
                                                    if (effect.valueAt(k, (byte) 1) == 0) {
                                                        counterFlag = true;
                                                    }
                                                }
                                            }
                                            // One hit per new effect frame while overlapping,
                                            // capped at maxHits. Reaching the cap marks that
                                            // enemy done.
                                            if (effect.lastTick != effect.getFrame() && collides(effect, target)) {
                                                effect.lastTick = effect.getFrame();
                                                if (target.hits < actor.maxHits) {
                                                    applyHit(actor, target, true, true);
                                                    target.hits++;
                                                }
                                                if (target.hits == actor.maxHits) {
                                                    target.done = true;
                                                }
                                            }
                                            // A finished effect marks both its enemy and the actor
                                            // done, even if hits remain.
                                            if (effect.isFinished()) {
                                                effect.setState(11);
                                                ((Enemy) enemies.get(effect.targetIndex)).done = true;
                                                actor.done = true;
                                            }
                                            if (!active && !actor.done && effect.getPointCount() > 0) {
                                                playEffect(6, false);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Keep waiting unless timer is past 26 and either the actor is done or,
                        // for subType 0, its animation has finished. subType 1 can only end
                        // through done. Once past this gate the timer is at least 27, so the
                        // finish step and the teardown below both run in the same tick.
                        if (!actor.done && (actor.subType == 1 || !actor.isFinished()) || actor.timer <= 26) {
                            break;
                        }
                        if (actor.timer >= 26) {
                            resetPosition(actor);
                            actor.x -= 2;
                        }
                        if (actor.timer >= 27) {
                            attackLocked = false;
                            actor.setMode((byte) 0);
                            actor.setState(0);
                            if (actor.statusActive) {
                                actor.statusActive = false;
                                actor.statusTimer = 0;
                            }
                            actor.lastTick = 0;
                            clearFlags(allies);
                            clearFlags(enemies);
                            if (target != null) {
                                target.lastTick = 0;
                                resetPosition(target);
                            }
                            resetPosition(actor);
                            actor.actionState = 1;
                            actor.timer = 0;
                            actionMode = 5;
                            endAction(actor);
                            turnQueue.clear();
                            if (autoMode) {
                                idleTimer = 0;
                            }
                        }
                    }
                    break;
                }
            case 3:
                if (actor.skillId == 13) {
                    updateAltSkill(actor);
                    break;
                }
                castStandardSkill(actor);
                break;
            case 4:
                switch (actor.skillId) {
                    case 6:
                        castStandardSkill(actor);
                        break;
                    case 18:
                        updateExtraSkill(actor);
                        break;
                    case 20:
                        {
                            actor.timer++;
                            // Skills 20, 28 and 34 take the first living enemy. target stays null
                            // when none is alive.
                            int i = 0;
                            Enemy target;
                            while (true) {
                                if (i >= enemies.size()) {
                                    target = null;
                                    break;
                                }
                                if (((Enemy) enemies.get(i)).targeted) {
                                    target = (Enemy) enemies.get(i);
                                    break;
                                }
                                i++;
                            }
                            // For this skill announceAction runs only at tick 1.
                            if (actor.timer == 1) {
                                attackLocked = true;
                                announceAction(actor);
                                break;
                            }
                            // Setup at tick 6 releases the caster's source and sets busy until the
                            // teardown restarts it. The opening effect starts at the target's
                            // horizontal centre, 5 px above target.y + 1.
                            if (actor.timer == 6) {
                                actor.lastTick = 0;
                                target.lastTick = 0;
                                actor.getSource().release();
                                actor.busy = true;
                                createSprite(actor);
                                target.lastTick = -1;
                                clearFlags(enemies);
                                actor.baseValue = Game.nameTable.calcPower(0, actor.skillId, actor.level);
                                actor.value = actor.baseValue;
                                applySkillCost(actor);
                                Effect effect = new Effect(effectSheet, target.x + target.frameWidth(0) / 2, target.y + 1);
                                effect.y -= 5;
                                effect.flip = true;
                                effect.setMode((byte) 1);
                                effect.setSequence(0, (byte) 1);
                                effect.owner = actor.skillId;
                                effect.opening = true;
                                effect.fromHero = true;
                                effects.add(effect);
                                actors.add(effect);
                                break;
                            }
                            // The chain runs in stages. The opening effect, on its last frame,
                            // spawns a follow-up at the target's home. The follow-up lifts the
                            // target, and the finale deals the hits. owner ties effects to this
                            // skill; opening and fromHero tell the stages apart.
                            if (actor.timer >= 6) {
                                for (int j = 0; j < effects.size(); j++) {
                                    Effect effect = (Effect) effects.get(j);
                                    if (effect.owner == actor.skillId) {
                                        if (effect.opening) {
                                            // started keeps the follow-up from being spawned again
                                            // on later ticks spent on the last frame.
                                            if (effect.isOnLastFrame() && !effect.started) {
                                                effect.started = true;
                                                Effect follow = new Effect(effectSheet, target.homeX, target.homeY + 1);
                                                follow.setMode((byte) 0);
                                                follow.setSequence(1, (byte) 0);
                                                follow.owner = actor.skillId;
                                                follow.opening = false;
                                                follow.fromHero = true;
                                                effects.add(follow);
                                                actors.add(follow);
                                                target.lastTick = 0;
                                                setVisible(false);
                                                tintColor = 16777215;
                                            }
                                        } else if (effect.fromHero) {
                                            if (onEffectHitFrame(effect) && target.lastTick != effect.getFrame()) {
                                                target.lastTick = effect.getFrame();
                                                // Each new hit frame of the follow-up lifts the
                                                // target 4 px and moves it 2 px left until it is 24
                                                // px above home. From homeY that takes 6 lifts (12
                                                // px left), and the finale spawns on the 7th hit
                                                // frame at the lifted position.
                                                if (target.y > target.homeY - 24) {
                                                    target.x -= 2;
                                                    target.y -= 4;
                                                } else if (!effect.started) {
                                                    effect.started = true;
                                                    Effect finale = new Effect(effectSheet, target.homeX, target.homeY + 1);
                                                    finale.flip = true;
                                                    finale.x = target.x;
                                                    finale.y = target.y;
                                                    finale.setMode((byte) 2);
                                                    finale.setSequence(2, (byte) 2);
                                                    finale.owner = actor.skillId;
                                                    finale.opening = false;
                                                    finale.fromHero = false;
                                                    // Animation.debug stays true from the finale until
                                                    // the teardown clears it.
                                                    Animation.debug = true;
                                                    target.lastTick = 0;
                                                    effects.add(finale);
                                                    actors.add(finale);
                                                }
                                            }
                                        } else {
                                            if (onEffectHitFrame(effect) && target.lastTick != effect.getFrame()) {
                                                target.lastTick = effect.getFrame();
                                                if (target.hits < actor.maxHits) {
                                                    applyHit(actor, target, true, false);
                                                    target.hits++;
                                                }
                                            }
                                            if (effect.getPointCount() > 0 && !onEffectHitFrame(effect)) {
                                                counterFlag = true;
                                            }
                                            // When the finale ends, every effect of this skill is
                                            // switched to pose 11 at once.
                                            if (effect.isFinished()) {
                                                actor.done = true;
                                                for (int k = 0; k < effects.size(); k++) {
                                                    Effect other = (Effect) effects.get(k);
                                                    if (other.owner == actor.skillId) {
                                                        other.setState(11);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                // Teardown waits for both done and tick 41 or later. A pending
                                // hpBonus is added to pendingDamage once and cleared, so it cannot be added
                                // twice.
                                if (actor.done && actor.timer > 40) {
                                    if (target.hpBonus != 0) {
                                        target.pendingDamage += target.hpBonus;
                                        target.hpBonus = 0;
                                    }
                                    releaseSkillSprite();
                                    actor.getSource().load(actor.sheetPath(), 0);
                                    actor.busy = false;
                                    resetPosition(target);
                                    attackLocked = false;
                                    if (target != null) {
                                        target.lastTick = 0;
                                        Animation.debug = false;
                                        target.started = false;
                                        target.done = false;
                                        clearFlags(enemies);
                                    }
                                    Animation.debug = false;
                                    if (actor.statusActive) {
                                        actor.statusActive = false;
                                        actor.statusTimer = 0;
                                    }
                                    actor.lastTick = 0;
                                    resetPosition(actor);
                                    actor.setState(0);
                                    actor.setMode((byte) 0);
                                    actor.actionState = 1;
                                    actor.timer = 0;
                                    actionMode = 5;
                                    endAction(actor);
                                    if (autoMode) {
                                        idleTimer = 0;
                                    }
                                    turnQueue.clear();
                                }
                            }
                            break;
                        }
                    case 24:
                        actor.timer++;
                        announceAction(actor);
                        if (actor.timer == 6) {
                            clearFlags(allies);
                            clearFlags(enemies);
                            createSprite(actor);
                            actor.setMode((byte) 1);
                            actor.setState(4);
                            actor.baseValue = Game.nameTable.calcPower(0, actor.skillId, actor.level);
                            actor.value = actor.baseValue;
                            applySkillCost(actor);
                            actor.lastTick = 0;
                            attackLocked = true;
                            tintColor = 16777215;
                            break;
                        }
                        if (actor.timer > 6) {
                            // The opening effect spawns once, guarded by actor.started, one frame
                            // width left of the actor's home. Its y is fieldTop plus four frame
                            // heights, e.g. 42 + 4 * 10 = 82 for a 10 px frame.
                            if (!actor.started && onEffectHitFrame(actor) && actor.lastTick != actor.getFrame()) {
                                actor.lastTick = actor.getFrame();
                                Effect effect = new Effect(effectSheet, actor.homeX - actor.frameWidth(actor.getSequence()), actor.homeY + 1);
                                effect.y = this.fieldTop + (effect.frameHeight(effect.getSequence()) << 2);
                                effect.flip = true;
                                effect.fromHero = true;
                                effect.owner = actor.skillId;
                                effect.kind = 4;
                                effect.setMode((byte) 1);
                                effect.setSequence(0, (byte) 1);
                                effects.add(effect);
                                actors.add(effect);
                                actor.started = true;
                            }
                            for (int i = 0; i < effects.size(); i++) {
                                Effect effect = (Effect) effects.get(i);
                                if (effect.owner == 24) {
                                    if (effect.fromHero) {
                                        if (effect.getPointCount() > 0) {
                                            // setVisible(false) is called on every tick the
                                            // opening effect has entries. It is turned back on
                                            // when a strike's spark phase ends.
                                            setVisible(false);
                                        }
                                        if (onEffectHitFrame(effect) && !effect.started) {
                                            effect.started = true;
                                            // The beam sits at a quarter of screenWidth (240 / 4 =
                                            // 60), at y = (260 + 42) / 2 + 70 = 221. started
                                            // limits it to one per opening effect, and it starts
                                            // looping sound 6.
                                            Effect beam = new Effect(effectSheet, screenWidth / 4, this.fieldTop);
                                            beam.y = (this.fieldBottom + this.fieldTop) / 2 + 70;
                                            beam.flip = true;
                                            beam.setMode((byte) 2);
                                            beam.setSequence(1, (byte) 2);
                                            beam.owner = actor.skillId;
                                            beam.kind = 4;
                                            beam.subType = 1;
                                            effects.add(beam);
                                            actors.add(beam);
                                            playEffect(6, true);
                                            bonusTriggered = true;
                                        }
                                    } else {
                                        switch (effect.subType) {
                                            case 1:
                                                // Each new beam hit frame spawns a strike (subType
                                                // 2) at the beam's position. It also spawns a glow
                                                // (subType 3) a quarter of the way down the field:
                                                // 42 + (260 - 42) / 4 = 96.
                                                if (onEffectHitFrame(effect) && effect.lastTick != effect.getFrame()) {
                                                    effect.lastTick = effect.getFrame();
                                                    Effect strike = new Effect(effectSheet, effect.x, this.fieldBottom + 1);
                                                    strike.y = effect.y;
                                                    strike.flip = true;
                                                    strike.skillId = effect.owner;
                                                    strike.kind = 4;
                                                    strike.owner = actor.skillId;
                                                    strike.setMode((byte) 0);
                                                    strike.setSequence(2, (byte) 0);
                                                    strike.subType = 2;
                                                    effects.add(strike);
                                                    actors.add(strike);
                                                    Effect glow = new Effect(effectSheet, effect.x, this.fieldBottom + 2);
                                                    glow.y = this.fieldTop + (this.fieldBottom - this.fieldTop) / 4;
                                                    glow.flip = true;
                                                    glow.kind = 4;
                                                    glow.owner = actor.skillId;
                                                    glow.subType = 3;
                                                    glow.setMode((byte) 0);
                                                    glow.setSequence(2, (byte) 0);
                                                    effects.add(glow);
                                                    actors.add(glow);
                                                }
                                                break;
                                            case 2:
                                                effect.timer++;
                                                if (!effect.done) {
                                                    // Sparks appear every even tick, with spread 65
                                                    // while timer is below 4 and 106 after. x falls
                                                    // between left + 10 and left + spread - 20, where
                                                    // left = strike x - spread / 2. For x 60 and spread
                                                    // 106 that is 17..93. y falls between fieldTop and
                                                    // fieldBottom - 25, i.e. 42..235.
                                                    if (effect.timer % 2 == 0) {
                                                        int spread;
                                                        if (effect.timer < 4) {
                                                            spread = 65;
                                                        } else {
                                                            spread = 106;
                                                        }
                                                        int height = this.fieldBottom - this.fieldTop - 25;
                                                        int left = effect.x - spread / 2;
                                                        int top = this.fieldTop;
                                                        int sparkX = Gfx.randomRange(left + 10, spread + left - 20);
                                                        int sparkY = Gfx.randomRange(top, height + top);
                                                        int depth = this.fieldBottom + 3;
                                                        Effect spark = new Effect(sparkSheet, sparkX, depth);
                                                        spark.y = sparkY;
                                                        spark.flip = true;
                                                        spark.setMode((byte) 2);
                                                        spark.setSequence(0, (byte) 2);
                                                        effects.add(spark);
                                                        actors.add(spark);
                                                    }
                                                    // After 30 ticks the strike switches to done: timer
                                                    // restarts at 4, visibility returns, and
                                                    // bonusTriggered clears.
                                                    if (effect.timer > 30) {
                                                        effect.done = true;
                                                        effect.timer = 4;
                                                        setVisible(true);
                                                        tintColor = 16777215;
                                                        bonusTriggered = false;
                                                    }
                                                    break;
                                                }
                                                // In the done phase timer climbs from 4, so damage
                                                // lands on the fifth tick after the switch (timer
                                                // 9). Each living enemy takes one applyHit with no
                                                // hitsDone check. Then every skill-24 effect goes to
                                                // pose 11 and the actor is done.
                                                if (effect.timer > 8) {
                                                    for (int j = 0; j < enemies.size(); j++) {
                                                        Combatant unit = (Enemy) enemies.get(j);
                                                        if (unit.targeted) {
                                                            applyHit(actor, unit, true, true);
                                                        }
                                                    }
                                                    actor.done = true;
                                                    for (int j = 0; j < effects.size(); j++) {
                                                        Effect other = (Effect) effects.get(j);
                                                        if (other.owner == 24) {
                                                            other.setState(11);
                                                        }
                                                    }
                                                }
                                                break;
                                            case 3:
                                                effect.timer++;
                                                // A glow is done when its animation ends or after 30
                                                // ticks.
                                                if (!effect.isFinished() && effect.timer <= 30) {
                                                    break;
                                                }
                                                effect.done = true;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                            }
                            // For skill 24 the teardown runs in the same tick that actor.done is
                            // set, with no minimum tick count.
                            if (actor.done) {
                                attackLocked = false;
                                Animation.debug = false;
                                actor.lastTick = 0;
                                resetPosition(actor);
                                actor.setState(0);
                                actor.setMode((byte) 0);
                                actor.actionState = 1;
                                actor.timer = 0;
                                if (actor.statusActive) {
                                    actor.statusActive = false;
                                    actor.statusTimer = 0;
                                }
                                actionMode = 5;
                                endAction(actor);
                                if (autoMode) {
                                    idleTimer = 0;
                                }
                                turnQueue.clear();
                                // With an empty effect list the turn ends at once.
                                if (effects.size() == 0) {
                                    releaseSkillSprite();
                                } else {
                                    // releaseSkillSprite is reached only if the scan walks to the last effect
                                    // without meeting one owned by this skill. An owned effect
                                    // anywhere in the list stops the loop first, so releaseSkillSprite is
                                    // skipped while any skill-24 effect remains.
                                    for (; index < effects.size() && ((Effect) effects.get(index)).owner != actor.skillId; index++) {
                                        if (index == effects.size() - 1) {
                                            releaseSkillSprite();
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    case 28:
                        {
                            int i = 0;
                            Enemy target;
                            while (true) {
                                if (i >= enemies.size()) {
                                    target = null;
                                    break;
                                }
                                if (((Enemy) enemies.get(i)).targeted) {
                                    target = (Enemy) enemies.get(i);
                                    break;
                                }
                                i++;
                            }
                            actor.timer++;
                            announceAction(actor);
                            if (actor.timer == 6) {
                                actor.getSource().release();
                                actor.busy = true;
                                clearFlags(enemies);
                                createSprite(actor);
                                attackLocked = true;
                                applySkillCost(actor);
                                actor.baseValue = Game.nameTable.calcPower(0, actor.skillId, actor.level);
                                actor.value = actor.baseValue;
                                Effect effect = new Effect(effectSheet, actor.x, actor.y);
                                effect.owner = actor.skillId;
                                effect.setMode((byte) 2);
                                effect.setSequence(0, (byte) 2);
                                effect.fromHero = true;
                                effects.add(effect);
                                actors.add(effect);
                                break;
                            }
                            if (actor.timer > 6) {
                                for (int j = 0; j < effects.size(); j++) {
                                    Effect effect = (Effect) effects.get(j);
                                    if (effect.owner == actor.skillId) {
                                        if (effect.fromHero) {
                                            // When the first effect finishes, the blast spawns at
                                            // the target's right edge. For profile id 3005 it is
                                            // pulled back half a frame width, i.e. centred: width
                                            // 40 gives x + 20.
                                            if (effect.isFinished()) {
                                                effect.setState(11);
                                                Effect blast = new Effect(effectSheet, target.x + target.frameWidth(target.getSequence()), target.y + 1);
                                                blast.owner = actor.skillId;
                                                if (target.monster.unitId == 3005) {
                                                    blast.x -= target.frameWidth(target.getSequence()) / 2;
                                                }
                                                blast.setMode((byte) 2);
                                                blast.setSequence(1, (byte) 2);
                                                blast.fromHero = false;
                                                effects.add(blast);
                                                actors.add(blast);
                                            }
                                        } else {
                                            if (effect.getPointCount() > 0 && !onEffectHitFrame(effect)) {
                                                setVisible(false);
                                                tintColor = 16777215;
                                                blinkTimer = 4;
                                            }
                                            // Only the last hit of the series uses (false, true);
                                            // earlier hits use (true, false). maxHits 3 gives
                                            // two of the first kind and then one of the second.
                                            if (collides(effect, target) && effect.lastTick != effect.getFrame() && target.hits < actor.maxHits) {
                                                if (target.hits == actor.maxHits - 1) {
                                                    applyHit(actor, target, false, true);
                                                } else {
                                                    applyHit(actor, target, true, false);
                                                }
                                                if (!active) {
                                                    playEffect(6, false);
                                                }
                                                target.hits++;
                                                effect.lastTick = effect.getFrame();
                                            }
                                            // A pending hpBonus is added to pendingDamage once and cleared
                                            // when the blast ends.
                                            if (effect.isFinished()) {
                                                actor.done = true;
                                                if (target.hpBonus != 0) {
                                                    target.pendingDamage += target.hpBonus;
                                                    target.hpBonus = 0;
                                                }
                                            }
                                        }
                                    }
                                }
                                // Skill 28 waits until tick 71 before tearing down.
                                if (actor.done && actor.timer > 70) {
                                    releaseSkillSprite();
                                    actor.getSource().load(actor.sheetPath(), 0);
                                    actor.busy = false;
                                    attackLocked = false;
                                    if (target != null) {
                                        target.lastTick = 0;
                                        Animation.debug = false;
                                        target.started = false;
                                        target.done = false;
                                    }
                                    Animation.debug = false;
                                    actor.lastTick = 0;
                                    resetPosition(actor);
                                    actor.setState(0);
                                    actor.setMode((byte) 0);
                                    actor.actionState = 1;
                                    actor.timer = 0;
                                    if (actor.statusActive) {
                                        actor.statusActive = false;
                                        actor.statusTimer = 0;
                                    }
                                    actionMode = 5;
                                    endAction(actor);
                                    if (autoMode) {
                                        idleTimer = 0;
                                    }
                                    turnQueue.clear();
                                }
                            }
                            break;
                        }
                    case 34:
                        {
                            actor.timer++;
                            announceAction(actor);
                            int i = 0;
                            Combatant target;
                            while (true) {
                                if (i >= enemies.size()) {
                                    target = null;
                                    break;
                                }
                                if (((Enemy) enemies.get(i)).targeted) {
                                    target = (Enemy) enemies.get(i);
                                    break;
                                }
                                i++;
                            }
                            // With no living enemy the timer jumps to 41. That skips setup at tick
                            // 6 and is already past the end threshold of 40, so the action ends as
                            // soon as done is set.
                            if (target == null) {
                                actor.timer = 41;
                            }
                            if (actor.timer == 6) {
                                clearFlags(enemies);
                                createSprite(actor);
                                attackLocked = true;
                                applySkillCost(actor);
                                actor.done = false;
                                actor.started = false;
                                actor.baseValue = Game.nameTable.calcPower(0, actor.skillId, actor.level);
                                actor.value = actor.baseValue;
                                actor.x -= 2;
                                Effect effect = new Effect(effectSheet, actor.x, actor.y + 1);
                                // The effect is placed half the actor's frame width left of it,
                                // after the 2 px step: width 30 gives actor.x - 15.
                                effect.x = actor.x - actor.frameWidth(actor.getSequence()) / 2;
                                effect.y = actor.y;
                                effect.fromHero = true;
                                effect.owner = actor.skillId;
                                effect.setMode((byte) 1);
                                effect.setSequence(0, (byte) 1);
                                effect.kind = -15;
                                actors.add(effect);
                                effects.add(effect);
                                tintColor = 16777215;
                                break;
                            }
                            if (actor.timer > 6) {
                                for (int j = 0; j < effects.size(); j++) {
                                    Effect effect = (Effect) effects.get(j);
                                    if (effect.owner == 34) {
                                        if (effect.fromHero) {
                                            // On the opening effect's first new hit frame, front
                                            // and back effects spawn at the target's position.
                                            // started on actor and target marks the second stage
                                            // as running.
                                            if (!actor.started && effect.lastTick != effect.getFrame() && onEffectHitFrame(effect)) {
                                                effect.lastTick = effect.getFrame();
                                                actor.started = true;
                                                target.started = true;
                                                Effect front = new Effect(effectSheet, target.x, target.y);
                                                front.setMode((byte) 2);
                                                front.setSequence(1, (byte) 2);
                                                front.owner = actor.skillId;
                                                front.kind = -15;
                                                effects.add(front);
                                                actors.add(front);
                                                Effect back = new Effect(effectSheet, target.x, target.y);
                                                back.setMode((byte) 0);
                                                back.setSequence(2, (byte) 0);
                                                back.owner = actor.skillId;
                                                back.kind = -15;
                                                effects.add(back);
                                                actors.add(back);
                                            }
                                            // blinkTimer is only set while it is 0, so a running
                                            // shake is not restarted.
                                            if (effect.getPointCount() > 0 && !onEffectHitFrame(effect) && blinkTimer == 0) {
                                                blinkTimer = 6;
                                            }
                                        } else if (actor.started) {
                                            if (effect.getPointCount() > 0 && !onEffectHitFrame(effect) && blinkTimer == 0) {
                                                blinkTimer = 6;
                                            }
                                            // The finish check comes before the hit check, so a
                                            // hit on the effect's final frame still lands in the
                                            // tick where done is set.
                                            if (effect.isFinished()) {
                                                actor.done = true;
                                                for (int k = 0; k < effects.size(); k++) {
                                                    Effect other = (Effect) effects.get(k);
                                                    if (other.owner == 34) {
                                                        other.setState(11);
                                                    }
                                                }
                                            }
                                            if (onEffectHitFrame(effect) && effect.lastTick != effect.getFrame()) {
                                                effect.lastTick = effect.getFrame();
                                                if (target.hits < actor.maxHits) {
                                                    applyHit(actor, target, true, true);
                                                    target.hits++;
                                                    if (!active) {
                                                        playEffect(24, false);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                if (actor.timer > 40 && actor.done) {
                                    attackLocked = false;
                                    if (target != null) {
                                        target.lastTick = 0;
                                        Animation.debug = false;
                                        target.started = false;
                                        target.done = false;
                                    }
                                    Animation.debug = false;
                                    if (actor.statusActive) {
                                        actor.statusActive = false;
                                        actor.statusTimer = 0;
                                    }
                                    actor.lastTick = 0;
                                    resetPosition(actor);
                                    actor.setState(0);
                                    actor.setMode((byte) 0);
                                    actor.actionState = 1;
                                    actor.timer = 0;
                                    actionMode = 5;
                                    endAction(actor);
                                    if (autoMode) {
                                        idleTimer = 0;
                                    }
                                    turnQueue.clear();
                                    releaseSkillSprite();
                                }
                            }
                            break;
                        }
                    default:
                        break;
                }
                break;
            case 5:
                // The special flag with skill 23 turns the group cast onto enemies; every other
                // group cast goes to allies.
                if (actor.special && actor.skillId == 23) {
                    applyMenuAction(enemies, actor);
                    break;
                }
                applyMenuAction(allies, actor);
                break;
            case 6:
                actor.timer++;
                announceAction(actor);
                // Setup clears started/done on the actor and every enemy. The cost is charged only
                // outside auto mode, and only skill 6 sets skillActive.
                if (actor.timer == 6) {
                    actor.started = false;
                    actor.done = false;
                    for (int i = 0; i < enemies.size(); i++) {
                        Combatant unit = (Enemy) enemies.get(i);
                        unit.done = false;
                        unit.started = false;
                    }
                    createSprite(actor);
                    actor.setMode((byte) 1);
                    actor.setState(4);
                    if (!autoMode) {
                        actor.baseValue = Game.nameTable.calcPower(0, actor.skillId, actor.level);
                        actor.value = actor.baseValue;
                        applySkillCost(actor);
                    }
                    clearFlags(enemies);
                    clearFlags(allies);
                    if (actor.skillId == 6) {
                        attackLocked = true;
                    }
                    break;
                }
                if (actor.timer > 6) {
                    // Volleys are enabled from the first tick the caster reaches its hit frame.
                    if (!actor.started && onEffectHitFrame(actor)) {
                        actor.started = true;
                        actor.lastTick = actor.getFrame();
                    }
                    // A volley fires only on ticks divisible by 4 (8, 12, 16, ...), and only after
                    // the caster's hit frame has first been reached.
                    if (actor.started && (actor.timer % 4 == 0) & !actor.done && actor.hits < actor.maxHits) {
                        for (int i = 0; i < enemies.size(); i++) {
                            Combatant unit = (Enemy) enemies.get(i);
                            if (unit.targeted) {
                                Effect effect = new Effect(effectSheet, actor.x, actor.y + 1);
                                effect.setMode((byte) 0);
                                effect.setSequence(0, (byte) 0);
                                effect.owner = actor.skillId;
                                effect.targetIndex = enemies.indexOf(unit);
                                effect.kind = -13;
                                effect.lastTick = 0;
                                // Projectiles move 16 px left per tick. Skill 27 moves 14 px and
                                // is flagged fromHero so that it bursts on contact.
                                effect.speedX = -16;
                                if (actor.skillId == 27) {
                                    effect.speedX = -14;
                                    effect.fromHero = true;
                                }
                                // vertical speed aims the projectile at the target's height
                                effect.speedY = Math.abs(effect.speedX) * ((unit.y - actor.y) * 100) / Math.abs(actor.x - unit.x) / 100;
                                effects.add(effect);
                                actors.add(effect);
                            }
                            // actor.hits grows once per enemy slot, living or not, and the cap
                            // is only checked before a volley. So volleys = maxHits / slots,
                            // rounded up. With 3 slots and maxHits 4, the first volley leaves 3,
                            // the second leaves 6, and no third fires.
                            actor.hits++;
                        }
                    }
                    for (int i = 0; i < effects.size(); i++) {
                        Effect effect = (Effect) effects.get(i);
                        if (effect.kind == -13) {
                            effect.timer++;
                            effect.x += effect.speedX;
                            effect.y += effect.speedY;
                            // A projectile that finishes its animation, or passes fully off the
                            // left edge, is switched to pose 11 and marks the actor done. Off the
                            // edge means x below minus its frame width, e.g. below -32 for a 32 px
                            // frame. The recount at the end of the tick may clear done again.
                            if (effect.isFinished() || effect.x < -effect.frameWidth(effect.getSequence())) {
                                effect.setState(11);
                                actor.done = true;
                            }
                            // Only skill 17 loops sound 6 while its projectiles fly.
                            if (!active && !actor.done && effect.getPointCount() > 0 && !active && actor.skillId == 17) {
                                playEffect(6, true);
                            }
                        }
                    }
                    for (int i = 0; i < enemies.size(); i++) {
                        Enemy target = (Enemy) enemies.get(i);
                        if (target.targeted) {
                            for (int j = 0; j < effects.size(); j++) {
                                Effect effect = (Effect) effects.get(j);
                                if (effect.kind == -13 && effect.targetIndex == i) {
                                    if (effect.getPointCount() > 0) {
                                        for (int k = 0; k < effect.getPointCount(); k++) {
                                            if (effect.valueAt(k, (byte) 1) == 0) {
                                                // A zero in slot 1 of any entry flags counterFlag.
                                                // The exception is an effect owned by skill 6, or
                                                // skill 21 acting: that case starts looping sound 12
                                                // instead, and bonusTriggered keeps it from restarting
                                                // every tick.
                                                if (effect.owner != 6 && actor.skillId != 21) {
                                                    counterFlag = true;
                                                } else if (!active && !bonusTriggered) {
                                                    playEffect(12, true);
                                                    bonusTriggered = true;
                                                }
                                            }
                                        }
                                    }
                                    // Nothing here limits hits per frame. A projectile overlapping
                                    // its target hits on every tick of overlap until
                                    // target.hits reaches actor.maxHits. Only a contact
                                    // after the cap marks the target done.
                                    if (collides(effect, target)) {
                                        if (effect.owner == 27 && effect.fromHero) {
                                            Effect burst = new Effect(effectSheet, target.x, target.y + 1);
                                            // The burst sits half the target's frame height above
                                            // the burst's homeY, and liftHeight (20) higher again
                                            // when the target faces left. Example: frame height
                                            // 40, facing left gives homeY - 20 - 20 = homeY - 40.
                                            burst.y = burst.homeY - (target.facingLeft ? liftHeight : 0) - target.frameHeight(target.getSequence()) / 2;
                                            burst.flip = true;
                                            burst.setMode((byte) 2);
                                            burst.setSequence(1, (byte) 2);
                                            burst.owner = actor.skillId;
                                            burst.targetIndex = enemies.indexOf(target);
                                            burst.kind = -13;
                                            burst.lastTick = 0;
                                            effects.add(burst);
                                            actors.add(burst);
                                            effect.setState(11);
                                            // A skill-27 projectile deals no damage itself. On
                                            // contact it spawns a burst of the same kind and slot
                                            // that carries the hits, and the projectile is
                                            // switched to pose 11.
                                            break action;
                                        }
                                        if (target.hits < actor.maxHits) {
                                            applyHit(actor, target, true, true);
                                            target.hits++;
                                        } else {
                                            target.done = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (actor.timer > 6) {
                        // actor.done is recomputed from the enemies, replacing any value set when
                        // a projectile expired. The first living enemy that is not done clears it
                        // and stops the scan, so it ends true only when every living enemy is
                        // done. With no living enemy the loop changes nothing and the earlier
                        // value stands.
                        for (int i = 0; i < enemies.size(); i++) {
                            Combatant unit = (Enemy) enemies.get(i);
                            if (unit.targeted) {
                                if (!unit.done) {
                                    actor.done = false;
                                    break;
                                }
                                actor.done = true;
                            }
                        }
                        // If all targets are finished and no effect of any kind is left, the timer
                        // jumps to 41 so the teardown below runs this same tick.
                        if (actor.done && effects.size() == 0) {
                            actor.timer = 41;
                        }
                    }
                    if (actor.done && actor.timer >= 41) {
                        releaseSkillSprite();
                        if (actor.statusActive) {
                            actor.statusActive = false;
                            actor.statusTimer = 0;
                        }
                        bonusTriggered = false;
                        resetPosition(actor);
                        actor.setState(0);
                        actor.setMode((byte) 0);
                        actor.actionState = 1;
                        actor.timer = 0;
                        actor.lastTick = 0;
                        clearFlags(allies);
                        clearFlags(enemies);
                        attackLocked = false;
                        actionMode = 5;
                        endAction(actor);
                        clearFlags(enemies);
                        turnQueue.clear();
                        if (autoMode) {
                            idleTimer = 0;
                        }
                    }
                }
                break;
            default:
                break;
        }
    }
    private int listScroll = 0;
    private SpriteSheet frontLayer;
    public boolean locked;
    private int stepCounter;
    private static boolean effectActive;
    /** 气弹生成位置 (x, y) */
    private short curveC[] = {76, 167, 21, 177, 79, 197, 28,
			213, 80, 227, 41, 249, 69, 164, 76,
			167};

    /**
     * 选择施放技能的对象
     *
     * @param hero
     * @param keys
     */
    private void handleHeroSelect(BattleHero hero, KeyState keys) {
        // 有敌人仍在行动时不处理输入
        for (int i = 0; i < monsters.size(); i++) {
            if (((Enemy) monsters.get(i)).state == 8 || ((Enemy) monsters.get(i)).state == 6 || ((Enemy) monsters.get(i)).speedX != 0) {
                return;
            }
        }
        if (hero.state == 8) {
            hero.done = true;// 不要再选择对象
            hero.actionState = 1;
        }
        if (keys.isPressed(16388)) {
            hero.timer = 0;
            Combatant tempTarget;
            // 跳过已结束的对象
            do {
                cycleMenu(heroes);
                tempTarget = (Combatant) heroes.get(heroes.index);
            } while (tempTarget.done
                    || tempTarget.state == 8);
            messageList.clear();
        } else if (keys.isPressed(131328)) {
            hero.timer = 0;
            Combatant tempTarget;
            // 跳过已结束的对象
            do {
                cycleMenuBack(heroes);
                tempTarget = (Combatant) heroes.get(heroes.index);
            } while (tempTarget.done
                    || tempTarget.state == 8);
            messageList.clear();
        } else if (keys.isPressed(266272)) {
            // Cancel returns to the top menu and leaves the selection unchanged.
            messageList.clear();
            this.actionMode = 0;
            hero.menuLevel = 0;
            hero.timer = 0;
            return;
        }
        // Clearing the messages above is what lets the status panel refresh for the newly chosen
        // target.
        if (messageList.size() <= 0) {
            updateStatus((BattleHero) heroes
                    .get(this.heroes.index));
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
        if (sprite == null || bullet.getPointCount() <= 0 || sprite.getPointCount() <= 0) {
            return false;
        }
        // Only the first sprite box flagged 1 paired with the first bullet box flagged 0 is
        // tested, and its result is returned directly.
        for (int i = 0; i < sprite.getPointCount(); i++) {
            if (sprite.valueAt(i, (byte) 1) == 1
                    && bullet.getPointCount() > 0) {
                for (int j = 0; j < bullet.getPointCount(); j++) {
                    if (bullet.valueAt(j,
                            (byte) 1) == 0) {
                        return Gfx.intersects(
                                sprite.x + sprite.valueAt(i, (byte) 2), sprite.y
                                        + sprite.valueAt(i, (byte) 3), sprite
                                        .valueAt(i, (byte) 4), sprite.valueAt(
                                        i, (byte) 5), bullet.x
                                        + bullet.valueAt(j, (byte) 2), bullet.y
                                        + bullet.valueAt(j, (byte) 3),
                                bullet.valueAt(j, (byte) 4),
                                bullet.valueAt(j, (byte) 5));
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
    private static void prepareList(ObjectList sprites) {
        for (int i = 0; i < sprites.size(); i++) {
            Combatant unit = (Combatant) sprites.get(i);
            // State-8 members are marked done so turn order passes over them. The others
            // return to idle with actionState 0. The cursor goes back to the first member.
            unit.showInfo = false;
            resetPosition(unit);
            if (unit.state == 8) {
                unit.done = true;// 人物顺序中略过当前操作人物
            } else {
                unit.setState(0);
                unit.actionState = 0;
            }
        }
        sprites.index = 0;
    }

    /**
     * 产生角色的攻击精灵
     *
     * @param actor
     */
    private void createSprite(Combatant actor) {
        // The previous sheet is released first, so only one attack sheet is held at a time.
        if (bodySprite != null) {
            bodySprite.release();
        }
        if (actor.skillId == 7) {
            // Kind 7 loads with Game.recolorSprites set and the extra argument 100. The flag is cleared
            // after either branch so it never stays on for later loads.
            Game.recolorSprites = true;
            bodySprite = new SpriteSheet(
                    getEffectPath(false, actor), 100);
        } else {
            bodySprite = new SpriteSheet(
                    getEffectPath(false, actor));
        }
        Game.recolorSprites = false;
        effectSheet = bodySprite;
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
                && targetIndex == list.index);
        return targetIndex;
    }

    /**
     * 魔法攻击回合
     *
     * @param actor
     */
    private void updateExtraSkill(Combatant actor) {
        // This is the first flagged entry on the opposing list. Every later phase reads it, so a
        // target must be flagged before the cast starts.
        Combatant target = null;// 保存回合开始时候，当前选择的对象
        if (actor.front) {
            for (int i = 0; i < monsters.size(); i++) {
                if (((Enemy) monsters.get(i)).targeted) {
                    target = (Enemy) monsters.get(i);
                    break;
                }
            }
        } else {

            for (int i = 0; i < heroes.size(); i++) {
                if (((BattleHero) heroes.get(i)).targeted) {
                    target = (BattleHero) heroes
                            .get(i);
                    break;
                }
            }
        }
        actor.timer++;
        announceAction(actor);

        // Frame 6 starts the cast: target flags are cleared, the sheet is loaded and the two
        // opening effects (sequences 0 and 1) are made. Earlier frames only tick.
        if (actor.timer == 6) {// 回合开始
            clearFlags(monsters);
            createSprite(actor);
            // 产生魔法对象
            addProjectileEffect(actor, target,
                    bodySprite, 0, actor.x, actor.y, 0, false, false);
            addProjectileEffect(actor, target,
                    bodySprite, 1, actor.x, actor.y, 0, false, false);
            actor.setMode((byte) 1);
            actor.setState(4);
            attackLocked = true;
            if (actor.front) {
                applySkillCost((BattleHero) actor);
            }
            actor.bonus = Game.nameTable
                    .calcPower(0, actor.skillId,
                            actor.level);
            actor.baseBonus = actor.bonus;
        } else if (actor.timer > 6) {
            for (int i = 0; i < effectList.size(); i++) {
                Effect item = (Effect) effectList.get(i);
                if (item.kind == -15 && item.ownerKind == actor.skillId) {
                    switch (item.stage) {// 魔法状态
                        case 0:// 魔法起始
                            if (item.isFinished()) {
                                item.setState(11);
                            }
                            break;
                        case 1:// 魔法向上升
                            if (!item.finished) {
                                // The rise stops at targetY. dy drops by 1 on every even caster
                                // frame, so the climb speeds up. At the top it waits five frames,
                                // then switches to the casting sequence: 2 for front, 8 for back.
                                if (item.y + item.speedY > item.targetY) {
                                    item.y += item.speedY;
                                    if (actor.timer > 4
                                            && actor.timer % 2 == 0) {
                                        item.speedY -= 1;
                                    }
                                } else {// 魔法达到指定高度
                                    item.y = item.targetY;
                                    item.timer++;
                                    if (item.timer > 4) {
                                        item.setMode((byte) 1);
                                        if (actor.front) {
                                            item.setSequence(2, (byte) 1);
                                        } else {
                                            item.setSequence(
                                                    8,
                                                    (byte) 1);
                                        }
                                        item.homeY = actor.homeY + 1;
                                        item.timer = 0;
                                        item.finished = true;
                                    }
                                }
                                // The caster is held at animation frame 2 while its magic is
                                // rising or casting.
                                if (actor.getFrame() > 2) {
                                    actor.setFrame(2);
                                }
                            } else {// 魔法中
                                // Sequences 2 and 8 are the casting loop. Five finished loops
                                // switch to 3 or 9, and every other frame after that spawns
                                // projectiles.
                                if (item.getSequence() == 2 || item.getSequence() == 8) {
                                    if (item
                                            .isFinished()) {
                                        item.timer++;
                                        if (item.timer == 1
                                                && blinkTimer == 0) {
                                            // blinkTimer is started only when it is idle, so
                                            // repeat loops do not restart it.
                                            blinkTimer = 6;
                                        }
                                        if (item.timer > 4) {
                                            item.homeY = actor.homeY + 1;
                                            item.setMode((byte) 0);
                                            if (actor.front) {
                                                item.setSequence(3, (byte) 0);
                                            } else {
                                                item.setSequence(
                                                        9,
                                                        (byte) 0);
                                            }
                                            item.timer = 0;
                                        }
                                    }
                                } else {
                                    item.timer++;
                                    // This draw's result is unused, but it still advances the
                                    // random sequence used by the draw below.
                                    Gfx.randomRange(0, 100);
                                    // (frame % 3 - 1) cycles through 0, 1, -1, times a quarter of
                                    // the frame height. With a height of 40 the spawn y shifts by
                                    // 0, 10 or -10.
                                    int dircol = (item.timer % 3 - 1)
                                            * (item.frameHeight(item.step) / 4);
                                    boolean dealsDamage = false;
                                    // Once the target has taken maxHits, the spawner closes
                                    // itself. Its last projectile is sent with dealsDamage false
                                    // and endsTurn true, so its explosion sets turnOver instead of
                                    // hitting.
                                    if (target.hits < actor.maxHits) {
                                        if (item.timer % 2 == Gfx
                                                .randomRange(0, 1)) {
                                            dealsDamage = true;
                                        }
                                        if (actor.front) {
                                            addProjectileEffect(
                                                    actor,
                                                    target,
                                                    bodySprite,
                                                    2,
                                                    item.x
                                                            - item
                                                            .frameWidth(item.step)
                                                            / 3,
                                                    item.y - dircol,
                                                    dircol, dealsDamage, false);
                                        } else {
                                            addProjectileEffect(
                                                    actor,
                                                    target,
                                                    bodySprite,
                                                    2,
                                                    item.x
                                                            + item
                                                            .frameWidth(item.step)
                                                            / 3,
                                                    item.y - dircol,
                                                    dircol, dealsDamage, false);
                                        }
                                    } else {
                                        item.setState(11);
                                        if (actor.front) {
                                            addProjectileEffect(
                                                    actor,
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
                                                    actor,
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
                            item.x += item.speedX;
                            item.y += item.speedY;
                            // 生成爆开的魔法
                            if (item.y > target.homeY
                                    - target.frameHeight(target
                                    .getSequence()) / 4) {
                                addProjectileEffect(
                                        actor, target, bodySprite,
                                        3, item.x + 10,
                                        item.y - 10, 0,
                                        item.dealsDamage,
                                        item.endsTurn);
                                item.setMode((byte) 2);
                                item.setState(11);
                            }
                            break;
                        case 3:// 爆开
                            if (item.isFinished()) {
                                item.setMode((byte) 2);
                                item.state = 11;
                                if (item.endsTurn) {
                                    actor.turnOver = true;// 本轮结束
                                }
                            }
                            // 同一帧只判定一次
                            if (collides(item, target) && item.lastTick != item.getFrame()) {
                                if (!active) {
                                    playEffect(24, false);
                                }
                                if (item.dealsDamage
                                        && target.hits < actor.maxHits) {
                                    item.lastTick = item.getFrame();
                                    // 对目标发出伤害
                                    applyHit(actor, target, true, true);
                                    target.hits += 1;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            // 魔法爆开后子弹结束和人物移动结束
            if (actor.timer > 40) {
                if (actor.turnOver
                        && actor.timer > 40) {
                    resetPosition(actor);
                    attackLocked = false;
                    effectActive = false;
                    resetPosition(actor);
                    actor.setState(0);
                    actor.setMode((byte) 0);
                    actor.actionState = 1;// 攻击结束
                    actor.timer = 0;
                    this.actionMode = 5;
                    if (actor.boosted) {
                        actor.boosted = false;
                        actor.boostValue = 0;
                    }
                    endAction(actor);
                    if (autoMode) {
                        idleTimer = 0;
                    }
                    messageList.clear();
                    if (effectList.size() == 0) {
                        releaseSkillSprite();
                    } else {
                        // releaseSkillSprite runs only when no effect owned by this caster's kind is left. An
                        // empty list ends the turn at once. Otherwise the scan stops at the first
                        // owned effect, or ends the turn on reaching the last index.
                        for (int j = 0; j < effectList.size(); j++) {
                            if (((Effect) effectList
                                    .get(j)).ownerKind == actor.skillId) {
                                break;
                            } else {
                                if (j == effectList.size() - 1) {
                                    releaseSkillSprite();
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
                list.remove(i);
                // The cursor goes back to 0 after any removal, because the removed entry may have
                // been before it. i steps back so the shifted item is not skipped.
                list.index = 0;
                i--;
            }
        }
    }

    private void updateAltSkill(Combatant actor) {
        actor.timer++;
        announceAction(actor);
        if (actor.timer == 6) {// 回合开始
            createSprite(actor);
            clearFlags(heroes);
            clearFlags(monsters);
            if (actor.front) {
                actor.bonus = Game.nameTable
                        .calcPower(0, actor.skillId,
                                actor.level);
                actor.baseBonus = actor.bonus;
                applySkillCost((BattleHero) heroes
                        .get((heroes
                                .indexOf(actor))));
            }
            if (actor.front) {
                actor.setMode((byte) 1);
                actor.setState(3);
            }
            actor.step = 0;
        } else if (actor.timer > 6) {
            // A front attacker waits until its current frame has a box flagged 1. A back attacker
            // always starts at frame 10. The red tint lasts until the turn ends.
            if (!actor.started) {
                if (actor.front) {
                    if (onEffectHitFrame(actor)) {
                        actor.started = true;
                        setVisible(false);
                        tintColor = 0xff0000;
                    }
                } else {
                    if (actor.timer == 10) {
                        actor.started = true;
                        setVisible(false);
                        tintColor = 0xff0000;
                    }
                }
            } else {
                if (actor.timer % 2 == 0) {
                    // curveC holds x,y pairs, so step moves by 2 and the bound keeps step+1 inside
                    // the array. With 16 values this makes 8 bullets at steps 0 to 14. After that,
                    // step keeps growing but no more bullets are made.
                    if (actor.step < curveC.length - 1) {
                        // 生成气弹
                        Effect bullet = new Effect(
                                bodySprite,
                                (actor.front ? 0 : screenWidth / 2)
                                        + curveC[actor.step],
                                curveC[actor.step + 1]);
                        bullet.kind = -13;
                        bullet.ownerKind = actor.skillId;
                        bullet.setMode((byte) 2);
                        bullet.setSequence(0, (byte) 2);
                        effectList.add(bullet);
                        actors.add(bullet);
                    }
                    actor.step += 2;
                }
                ObjectList sprites;
                if (actor.front) {
                    sprites = monsters;
                } else {
                    sprites = heroes;
                }
                for (int w = 0; w < sprites.size(); w++) {
                    Combatant target = (Combatant) sprites.get(w);
                    // turnOver is copied from each flagged target in turn, so the last flagged
                    // target decides it.
                    if (target.targeted) {
                        if (target.turnOver) {
                            actor.turnOver = true;// 不能再行动
                        } else {
                            actor.turnOver = false;
                        }
                        for (int s = 0; s < effectList.size(); s++) {
                            Effect item = (Effect) effectList.get(s);
                            if (item.ownerKind == 13
                                    && item.kind == -13
                                    && target.hits < actor.maxHits
                                    && collides(item, target)) {
                                if (item.lastTick != item
                                        .getFrame()) {
                                    item.lastTick = item.getFrame();
                                    if (actor.front) {
                                        applyHit(actor, target, true, true);
                                    } else {
                                        applyAttack(actor, target, true);
                                    }
                                    target.hits += 1;
                                }
                            }
                        }
                        // A target that has taken maxHits is marked turnOver, which ends the
                        // attacker's turn on a later pass.
                        if (target.hits >= actor.maxHits) {
                            target.turnOver = true;
                        }
                    }
                }
                // 回合结束
                if (actor.turnOver
                        && actor.timer > 31) {
                    attackLocked = false;
                    actor.lastTick = 0;
                    tintColor = 0xffffff;
                    resetPosition(actor);
                    actor.setState(0);
                    actor.setMode((byte) 0);
                    actor.actionState = 1;// 攻击结束
                    actor.timer = 0;
                    if (actor.boosted) {
                        actor.boosted = false;
                        actor.boostValue = 0;
                    }
                    this.actionMode = 5;
                    endAction(actor);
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
    private static void shiftTargetsDown(ObjectList list) {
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
     * @param actor
     * @return
     */
    private static boolean onEffectHitFrame(Combatant actor) {
        // True when any box in the current frame is flagged 1, which is the same flag collides
        // requires on the attacker side.
        if (actor.getPointCount() > 0) {
            for (int k = 0; k < actor.getPointCount(); k++) {
                if (actor.valueAt(k, (byte) 1) == 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 改变显示状态
     */
    public static void setScreenMode(int team) {
        for (int i = 0; i < actors.size(); i++) {
            Combatant unit = (Combatant) actors.get(i);
            // Removed actors are skipped. Every live actor of that team has its info display
            // toggled.
            if (!unit.removed) {
                if (unit.stats.target == team) {
                    unit.showInfo = !unit.showInfo;
                }
            }
        }
    }

    /**
     * 交换索引
     *
     * @param list
     */
    private static void shiftTargetsUp(ObjectList list) {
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
     * @param actor
     */
    private static void resetPosition(Combatant actor) {
        actor.x = actor.homeX;
        actor.y = actor.homeY;
        // Every reset also zeroes the shared shake offsets shakeX and shakeY, for all combatants.
        shakeX = 0;
        shakeY = 0;
    }

    /**
     * 每个攻击过程结束
     *
     * @param actor
     */
    private void stepAction(Combatant actor) {
        int nativeIndex = 0;
        switch (actor.status) {
            case 1:
                if (actor.statusValues[0] != null) {
                    actor.pendingDamage += actor.statusValues[0][0];
                    actor.setState(6);
                } else {
                    // With no value queued for status 1 nothing happens, and the queue shift below
                    // is skipped too.
                    return;
                }
                addDamageText(actor, !actor.front,
                        actor.statusValues[0][0], 0);
                showStatusEffect(actor.status, actor);
                nativeIndex = 0;
                break;
            case 2:
                actor.pendingDamage += 1;
                actor.setState(6);
                addDamageText(actor, !actor.front, 1, 0);
                showStatusEffect(actor.status, actor);
                nativeIndex = 1;
                break;
            case 3:
                // The -10 boost is set before the retreat check and is zeroed again if the unit
                // retreats.
                actor.boostValue = -10;
                if (actor.front) {
                    actor.bonus = actor.statusValues[2][0];
                    actor.baseBonus = actor.bonus;
                    addDamageText(actor, !actor.front,
                            actor.bonus, 2);
                }
                if (actor.stats.unitId == 3001) {
                    Enemy npc = (Enemy) actor;
                    if (!npc.noRetreat) {
                        // A 3001 unit without noRetreat whose hp is under scale(maxHp,
                        // 30) leaves this status instead. Status becomes 7, slot 2 and boostValue
                        // are cleared, and it returns before done or actionState are set.
                        if (npc.stats.hp < scale(
                                npc.stats.maxHp, 30)) {
                            actor.status = 7;
                            actor.statusValues[2] = null;
                            actor.boostValue = 0;
                            return;
                        }
                    }
                }
                actor.done = true;
                actor.actionState = 1;// 攻击结束
                showStatusEffect(actor.status, actor);
                nativeIndex = 2;
                break;
            case 4:
                // hpDelta is minus scale(maxHp, 30), so it grows with maximum hp.
                actor.hpDelta = -scale(actor
                        .stats.getMaxHp(), 30);
                actor.pendingDamage += actor.statusValues[3][0];
                actor.setState(6);
                addDamageText(actor, !actor.front,
                        actor.statusValues[3][0], 0);
                showStatusEffect(actor.status, actor);
                nativeIndex = 3;
                break;
            case 5:
                if (actor.stats.unitId == 3001) {
                    Enemy npc = (Enemy) actor;
                    if (!npc.noRetreat) {
                        if (npc.stats.hp < scale(
                                npc.stats.maxHp, 30)) {
                            actor.status = 7;
                            actor.statusValues[2] = null;
                            actor.boostValue = 0;
                            return;
                        }
                    }
                }
                showStatusEffect(5, actor);
                actor.done = true;
                actor.actionState = 1;// 攻击结束
                nativeIndex = 4;
                break;
            // Any status outside 1 to 5 still falls through to the shift below on statusValues[0].
            default:
                nativeIndex = 0;
                break;
        }
        if (actor.stats.unitId > 3000
                && actor.statusValues[nativeIndex] != null) {
            // For unitId above 3000 the queue is first cut to its last value only. The shift below
            // then empties it, so such units use one value and end the status at once. For
            // example, [5,3,2] becomes [2], then null with status 7.
            int[] moving = {actor.statusValues[nativeIndex][actor.statusValues[nativeIndex].length - 1]};
            actor.statusValues[nativeIndex] = moving;
        }
        // Status 2 never uses up its queue. Every other status drops the first value each step.
        // When only one value is left, the queue becomes null and status is set to 7. For example,
        // [5,3,2] becomes [3,2].
        if (actor.status != 2) {
            if (actor.statusValues[nativeIndex] != null) {
                if (actor.statusValues[nativeIndex].length > 1) {
                    int[] moving = new int[actor.statusValues[nativeIndex].length - 1];
                    for (int i = 0; i < moving.length; i++) {
                        moving[i] = actor.statusValues[nativeIndex][i + 1];
                    }
                    actor.statusValues[nativeIndex] = moving;
                } else {
                    actor.statusValues[nativeIndex] = null;
                    actor.status = 7;
                }
            }
        }
    }

    /**
     * 释放战斗的中活动对象
     */
    private void releaseResources() {
        if (autoMode || !paused) {
            frameCounter = 0;
        }
        for (int i = 0; i < heroes.size(); i++) {
            BattleHero unit = (BattleHero) heroes
                    .get(i);
            // stats.target is set back to savedTarget before each sprite is released.
            unit.stats.target = unit.savedTarget;
            unit.getSource().release();
        }
        for (int i = 0; i < monsters.size(); i++) {
            Enemy unit = (Enemy) monsters.get(i);
            unit.stats.target = unit.savedTarget;
            if (unit.getSource() != null) {
                unit.getSource().release();
            }
        }
        // The lists are set to null, so the controller must be set up again before another battle.
        monsters.clear();
        monsters = null;
        messageList.clear();
        messageList = null;
        heroes.clear();
        heroes = null;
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
            statusSprite.release();
            backLayer.release();
            flashSheet.release();
            frontLayer.release();
        }
        if (bodySprite != null) {
            bodySprite.release();
            bodySprite = null;
        }
        cursorImage = null;
        iconImage = null;
        digitImage = null;
        barImage = null;
        backdrop = null;
        shadowImage = null;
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
    public final void beginMove(int caster, int target, int skillId, int maxTarget, int frontHit, int scriptedDamage) {
        autoMode = true;
        Combatant actor = null;
        for (int i = 0; i < actors.size(); i++) {
            Combatant cur = (Combatant) actors
                    .get(i);
            if (!cur.removed) {
                // Caster and target are found by stats.target. If both ids match the same actor, both
                // blocks run on it. The list cursor points at whichever match came last.
                if (cur.stats.target == caster) {
                    // frontSide records the caster's side. A front caster aims at monsters, a
                    // back caster at heroes.
                    if (cur.front) {
                        frontSide = true;
                        heroes.index = heroes
                                .indexOf(cur);
                    } else {
                        frontSide = false;
                        monsters.index = monsters
                                .indexOf(cur);
                    }
                    cur.timer = 0;
                    actor = cur;
                }
                if (cur.stats.target == target) {
                    if (cur.front) {
                        heroes.index = heroes
                                .indexOf(cur);
                    } else {
                        monsters.index = monsters
                                .indexOf(cur);
                    }
                    cur.timer = 0;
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
                    cur.scriptedDamage = scriptedDamage;
                }
            }
        }
        if (actor != null) {
            autoMode = true;
            // 单体攻击
            if (skillId == -1) {
                if (frontSide) {
                    for (int var = 0; var < monsters.size(); var++) {
                        if (var == monsters.index) {
                            ((Enemy) monsters.get(var)).targeted = true;
                            ((Enemy) monsters.get(var))
                                    .scriptedDamage = scriptedDamage;
                        } else {
                            ((Enemy) monsters.get(var)).targeted = false;
                        }
                    }
                } else {
                    for (int var = 0; var < heroes.size(); var++) {
                        if (var == heroes.index) {
                            ((BattleHero) heroes
                                    .get(var)).targeted = true;
                            ((BattleHero) heroes
                                    .get(var))
                                    .scriptedDamage = scriptedDamage;
                        } else {
                            ((BattleHero) heroes
                                    .get(var)).targeted = false;
                        }
                    }
                }
                actor.actionKind = 1;
                actor.maxHits = 1;
            } else {
                int skillIndex = 0;
                // With no skills the first skill slot, index 0, is used.
                if (actor.stats.skills.size() > 0) {
                    skillIndex = ((int[]) actor.stats.skills
                            .get(skillId))[0];
                } else {
                    skillIndex = 0;
                }
                if (actor.front) {
                    selectSkill(((BattleHero) actor), skillIndex);
                } else {
                    prepareEnemySkill(((Enemy) actor),
                            skillIndex);
                }
                if (actor.targetCount == 1) {// 单体
                    if (frontSide) {
                        for (int var = 0; var < monsters.size(); var++) {
                            if (var == monsters.index) {
                                ((Enemy) monsters
                                        .get(var)).targeted = true;
                                ((Enemy) monsters
                                        .get(var)).scriptedDamage = scriptedDamage;
                            } else {
                                ((Enemy) monsters
                                        .get(var)).targeted = false;
                            }
                        }
                    } else {
                        for (int var = 0; var < heroes.size(); var++) {
                            if (var == heroes.index) {
                                ((BattleHero) heroes
                                        .get(var)).targeted = true;
                                ((BattleHero) heroes
                                        .get(var))
                                        .scriptedDamage = scriptedDamage;
                            } else {
                                ((BattleHero) heroes
                                        .get(var)).targeted = false;
                            }
                        }
                    }
                } else if (actor.targetCount > 1) {
                    if (frontSide) {
                        for (int var = 0; var < monsters.size(); var++) {
                            ((Enemy) monsters.get(var))
                                    .scriptedDamage = scriptedDamage;
                        }
                    } else {
                        for (int var = 0; var < heroes.size(); var++) {
                            ((BattleHero) heroes
                                    .get(var)).scriptedDamage = scriptedDamage;
                        }
                    }
                }
                actor.finished = false;
                actor.timer = 0;
            }
            actor.finished = false;
            actor.timer = 0;
            // idleTimer 1 marks an action in progress. isRunning stays true until it reaches 3.
            idleTimer = 1;
            phase = 2;
            actionMode = 3;
            messageList.clear();
        }
    }
    public static boolean battleOver;
    private int                 comboCount;
    public boolean              autoMove                = false;
    private boolean             flashing          = false;

    /**
     * One step of the battle. The per-actor updates run before the phase logic, and nothing runs
     * once battleOver is set.
     */
    public final void update(KeyState keys) throws IOException {
        int i;

        if(autoMove || autoMode) {
            if(game.isMusicPlaying()) {
                game.stopMusic();
            }
        }
        if (!battleOver) {
            Game.dialogPanel.updateTipAnimation();
            
            removeDead(monsters);
            removeDead(heroes);

            for (i = 0; i < monsters.size(); i++) {
                updateEnemyTurn((Enemy)monsters.get(i));
            }

            for (i = 0; i < heroes.size(); i++) {
                updateStatus((BattleHero)heroes.get(i));
            }

            // While paused or loading, only effects are updated and frameTick stays frozen.
            if (!game.paused && !game.held) {
                switch (phase) {
                case 0:
                    // frameTick is 0 only on the first counted frame of a phase, so the fade
                    // starts once. needStep is 320 / 20 = 16.
                    if (frameTick == 0L) {
                        int needStep = screenHeight / 20;
                        game.fadeTo(needStep, 0, 0, 1);
                    }

                    // Phase 0 leaves once game.ready is false: it goes to 2 in autoMode and to 5
                    // otherwise.
                    if (!game.animating) {
                        if (autoMode) {
                            phase = 2;
                        } else {
                            phase = 5;
                        }
                    }
                    break;
                case 1: // turn in progress; also handles a party where every hero is down
                    // The loop breaks at the first hero not in state 8, so the block below runs
                    // only when every hero is in state 8. An empty list never reaches it.
                    for (i = 0; i < heroes.size(); i++) {
                        Combatant actor = (BattleHero)heroes.get(i);
                        if(actor.state != 8) {
                            break;
                        }
                        if(i == heroes.size()-1) {
                            // If finished is false, the battle hands over to scene 0. Otherwise
                            // every hero is reset in place and the turn starts again.
                            if(!finished) {
                                active = false;
                                shakeX = 0;
                                shakeY = 0;
                                bonusTriggered = false;
                                counterFlag = false;
                                ((BattleHero)actor).slots = new int[9][];
                                ((BattleHero)actor).statusValues = new int[5][];
                                
                                ((BattleHero)actor).power = 0;
                                ((BattleHero)actor).defense = 0;
                                ((BattleHero)actor).speed = 0;
                                
                                ((BattleHero)actor).status = 7;

                                game.startEffect(0);
                            } else {
                                for (int j = 0; j < heroes.size(); j++) {
                                    BattleHero enemy2 = (BattleHero) heroes.get(j);
                                    // Current hp and mp are copied into the save fields before
                                    // state is cleared.
                                    enemy2.profile.hp = enemy2.profile.hp;
                                    enemy2.profile.mana = enemy2.profile.mana;
                                    enemy2.stuck = 0;
                                    // hitPending is true only around this addSkillEffect call.
                                    enemy2.hitPending = true;
                                    addSkillEffect(enemy2, j, enemy2, 0);
                                    enemy2.hitPending = false;
                                    enemy2.state = 0;
                                    messageList.clear();
                                    enemy2.dying = false;
                                    enemy2.setState(0);
                                    enemy2.status = 7;
                                    actionMode = 5;
                                    enemy2.done = false;
                                    active = false;
                                    shakeX = 0;
                                    shakeY = 0;
                                    bonusTriggered = false;
                                    blankScreen = false;
                                    counterFlag = false;
                                    attackLocked = false;
                                    enemy2.iconId = Game.dataTable.getType(enemy2.profile.equipment[0]);
                                }

                                autoBattle = true;
                                prepareList(heroes);
                                prepareList(monsters);

                                // Effects are set to state 11 and taken off the actor list, but
                                // they stay in effectList.
                                for(int j = 0; j < effectList.size(); j++) {
                                    Effect effect = (Effect)effectList.get(j);
                                    effect.setState(11);
                                    actors.remove(effect);
                                }

                                counterFlag = false;
                                attackLocked = false;
                                finished = false;
                                tintColor = 16777215;
                                setVisible(false);
                            }
                        }
                    }
                    
                    // advanceTurn runs before handleBattleKeys in every frame of this phase.
                    advanceTurn();
                    handleBattleKeys(keys);
                    
                    // With no enemies left, the results start at step 1, so step 0 of phase 3 is
                    // not shown from here.
                    if (monsters.size() <= 0) {
                        bonusTriggered = false;
                        blinkTimer = 0;
                        attackLocked = false;
                        counterFlag = false;
                        phase = 3;
                        labelOffset = 1;
                        frameTick = 0L;
                        attackLocked = false;
                        counterFlag = false;
                        blinkTimer = 0;

                        messageList.clear();
                        prepareList(heroes);
                    }
                    break;
                case 2: // auto mode
                    // idleTimer 0 does nothing in this phase, and steps 1 and 2 set it back to 0
                    // when they finish.
                    switch (idleTimer) {
                    case 1:
                        if (frontSide) {
                            updateHeroTurn((BattleHero)heroes.get(heroes.index));
                        } else {
                            updateTurn((Enemy)monsters.get(monsters.index));
                            
                            // The turn step ends once the current enemy reports done.
                            if (((Enemy)monsters.get(monsters.index)).done) {
                                idleTimer = 0;
                            }
                        }
                        break;
                    case 2: // wait until no visible actor is in state 6, then reset the timer
                        boolean stopped = true;
                        for (int j = 0; j < actors.size(); j++) {
                            Combatant actor = (Combatant)actors.get(j);
                            if (actor.hidden || actor.state != 6) {
                                continue;
                            }
                            else {
                                stopped = false;
                                break;
                            }
                        }
                        if (stopped) {
                            idleTimer = 0;
                        }
                        break;
                    case 3: // input for the current hero, by action mode
                        BattleHero hero = (BattleHero)heroes.get(heroes.index);
                        // actionMode 3 has no case, so no input is read in it. Modes 6 and 4 share
                        // one handler with different skill lists.
                        switch (actionMode) {
                        case 1:
                            handleEnemyTargetInput(hero, keys);
                            break;
                        case 2:
                            handleAllyTargetInput(hero, keys);
                            break;
                        case 5:
                            handleHeroSelect(hero, keys);
                            break;
                        case 0:
                            handlePlayerInput(hero, keys);
                            break;
                        case 6:
                            handleListInput(hero.profile.skills, hero, keys);
                            break;
                        case 4:
                            handleListInput(Game.allCards, hero, keys);
                            break;
                        }
                    }
                    break;
                case 3: // victory messages, experience and drops
                    switch (labelOffset) {
                    case 0: // battle won
                        if (messageList.size() == 0) {
                            showMessage(false, "\u9a71 \u9b54 \u6210 \u529f", 16777215, 16711935);
                            showMessage(false, "   ", 0, 0);

                            if (labels != null) {
                                for (int j = 0; j < labels.length; j++) {
                                    showMessage(false, labels[j], 16777215, 16777215);
                                }
                            }
                        }

                        // && binds tighter than ||. The page advances after 15 frames, or on key
                        // 4128 once more than 5 frames have passed.
                        if (frameTick > 15L || keys.isPressed(4128) && frameTick > 5L) {
                            frameTick = 0L;
                            labelOffset = 1;
                            messageList.clear();
                        }
                        break;
                    case 1: // exp gain
                        if (messageList.size() == 0) {
                            for (i = 0; i < heroes.size(); i++) {
                                BattleHero enemy = (BattleHero)heroes.get(i);

                                // Heroes in state 8 get their expGain zeroed before it is
                                // displayed.
                                if (enemy.state == 8) {
                                    enemy.expGain = 0;
                                }

                                showMessage(false, enemy.profile.getName() + " \u7ecf\u9a8c + " + enemy.expGain, 16777215, 16777215);
                            }
                        }

                        if (frameTick > 15L || keys.isPressed(4128) && frameTick > 5L) {
                            messageList.clear();

                            int j;

                            for (j = 0; j < heroes.size(); j++) {
                                BattleHero enemy = (BattleHero)heroes.get(j);

                                String message = enemy.profile.addBattleExp(enemy.expGain);

                                if (message != null) {
                                    showMessage(false, message, 16777215, 16777215);
                                }
                            }

                            // Any text from addBattleExp sends the results to step 3, which then pages
                            // through the heroes' lines.
                            if (messageList.size() > 0) {
                                frameTick = 0L;
                                labelOffset = 3;
                                // Returning here skips updateEffects() and frameTick++ for this
                                // frame, so the next page starts with frameTick at 0, not 1. The
                                // same holds for every early return in this method.
                                return;
                            }

                            heroes.index = 0;

                            for (j = 0; j < heroes.size(); j++) {
                                BattleHero enemy = (BattleHero)heroes.get(j);

                                String[] lines = enemy.profile.getLines();

                                if (lines != null) {
                                    for (int k = 0; k < lines.length; k++) {
                                        if (lines[k] == null) {
                                            continue;
                                        }

                                        // The hero header goes in front of the first line of a
                                        // page only. Each page holds one hero's lines, and
                                        // heroes.index records which hero that is.
                                        if (messageList.size() == 0) {
                                            showMessage(false, enemy);
                                        }

                                        showMessage(false, lines[k], 16777215, 16777215);
                                    }
                                }

                                if (messageList.size() > 0) {
                                    heroes.index = j;
                                    labelOffset = 4;
                                    frameTick = 0L;
                                    return;
                                }
                            }

                            // No hero had lines, so the money and drops page follows, starting
                            // from drop 0.
                            labelOffset = 2;
                            frameTick = 0L;
                            drops.index = 0;
                            break;
                        }
                        break;
                    case 2: // money and item drops
                        if (messageList.size() == 0) {
                            // The money line appears only on the first drop page, while
                            // drops.index is still 0.
                            if (drops.index == 0) {
                                showMessage(false, "\u83b7\u5f97\u91d1\u94b1 ", 16777215, 16777215);
                                showLabel(frameCounter);
                            }

                            if (drops.size() > 0) {
                                showMessage(false, "\u83b7\u5f97\u9053\u5177", 16777215, colorMask);

                                int j = drops.index;
                                // A drop page holds at most 4 entries. With 10 drops the pages are
                                // 0-3, 4-7 and 8-9, and drops.index moves past each entry as it is
                                // shown.
                                int pageEnd = j + 4 > drops.size() ? drops.size() : j + 4;

                                for (int k = j; k < pageEnd; k++) {
                                    int[] drop = (int[])drops.get(k);
                                    int color = 16777215;

                                    // Rarities other than 1 and 2 keep the default 0xFFFFFF. Case
                                    // 2 is last, so the missing break has no effect.
                                    switch (Game.dataTable.getValueOf(drop[0])) {
                                    case 0:
                                        color = 16777215;
                                        break;
                                    case 1:
                                        color = 2536048;
                                        break;
                                    case 2:
                                        color = 10289325;
                                    }

                                    // A count above 1 is shown as " x n". A count of 1 or less
                                    // shows the name alone.
                                    if (drop[1] > 1) {
                                        showMessage(false, Game.getName(drop[0]) + " x " + drop[1], color, 16777215);
                                    }
                                    else {
                                        showMessage(false, Game.getName(drop[0]), color, 16777215);
                                    }

                                    drops.index++;
                                }
                            }
                        }

                        if (frameTick > 15L || frameTick > 5L && keys.isPressed(4128)) {
                            // Entries remain, so clearing the list makes the next frame build the
                            // following page, which gets its own 15 frames.
                            if (drops.index < drops.size()) {
                                messageList.clear();
                                frameTick = 0L;
                                break;
                            }

                            for (i = 0; i < heroes.size(); i++) {
                                BattleHero enemy = (BattleHero)heroes.get(i);
                                enemy.profile.skillFlag = (byte)enemy.status;
                                // Heroes still in state 8 are brought back to state 0 with profile.hp
                                // set to 1 before the results close.
                                if(enemy.state == 8) {
                                    enemy.setState(0);
                                    enemy.profile.hp = 1;
                                }
                            }
                            for (i = 0; i < drops.size(); i++) {
                                // Items are granted only once, after the last drop page, and each
                                // drop is {item id, count}.
                                Game.addItem(((int[])drops.get(i))[0], ((int[])drops.get(i))[1]);
                            }

                            messageList.clear();

                            paused = true;

                            phase = 7;
                            frameTick = 0L;
                            break;
                        }
                        break;
                    case 3:
                        if (frameTick > 15L || frameTick > 5L && keys.isPressed(4128)) {
                            messageList.clear();

                            heroes.index = 0;

                            for (i = 0; i < heroes.size(); i++) {
                                BattleHero enemy = (BattleHero)heroes.get(i);

                                String[] lines = enemy.profile.getLines();

                                for (int j = 0; j < lines.length; j++) {
                                    if (lines[j] == null) {
                                        continue;
                                    }

                                    if (messageList.size() == 0) {
                                        showMessage(false, enemy);
                                    }

                                    showMessage(false, lines[j], 16777215, 16777215);
                                }

                                if (messageList.size() > 0) {
                                    heroes.index = i;
                                    labelOffset = 4;
                                    frameTick = 0L;
                                    return;
                                }
                            }

                            labelOffset = 2;
                            frameTick = 0L;
                            drops.index = 0;
                            break;
                        }
                        break;
                    case 4:
                        if (frameTick > 15L || frameTick > 5L && keys.isPressed(4128)) {
                            messageList.clear();

                            heroes.index = 0;

                            for (i = 0; i < heroes.size(); i++) {
                                BattleHero enemy = (BattleHero)heroes.get(i);

                                String[] lines = enemy.profile.getLines();

                                for (int k = 0; k < lines.length; k++) {
                                    if (lines[k] == null) {
                                        continue;
                                    }

                                    if (messageList.size() == 0) {
                                        showMessage(false, enemy);
                                    }

                                    showMessage(false, lines[k], 16777215, 16777215);
                                }

                                if (messageList.size() > 0) {
                                    heroes.index = i;
                                    labelOffset = 4;
                                    frameTick = 0L;
                                    return;
                                }
                            }

                            labelOffset = 2;
                            frameTick = 0L;
                            drops.index = 0;
                            break;
                        }
                        break;
                    }
                    break;
                case 4: // leave the battle
                    // The exit sequence starts on frameTick 1 and finishes once comboCount is 1.
                    if (frameTick == 1L) {
                        comboCount = 18;
                        flashing = true;
                    } else if (frameTick > 1L && comboCount == 1) {
                        flashing = false;

                        releaseResources();
                        
                        // battleOver makes every later update() do nothing.
                        battleOver = true;
                        paused = false;
                        palette = null;
                        colorMask = 16777215;
                        // alphaLimit drops to 127 from its initial 191 when the battle ends.
                        alphaLimit = 127;
                        phase = 7;
                        Game.mode = 36; 
                        game.frameIndex = 0;
                        keys.reset();
                        return;
                    }
                    break;
                case 6: // enemy turn start
                    int delay = 10;

                    // Enemy turn start waits 10 frames, or 20 if any enemy's status is not 7 or
                    // any effect has action -16.
                    check: for (i = 0; i < monsters.size(); i++) {
                        if (((Enemy)monsters.get(i)).status == 7) {
                            continue; 
                        } else {
                            delay = 20;
                            break check;
                        }
                    }

                    for (i = 0; i < effectList.size(); i++) {
                        if (((Effect)effectList.get(i)).kind == -16) {
                            delay = 20;
                            break;
                        }
                    }

                    // Setup runs on frameTick 1, and the phase ends on the first frame past the
                    // delay.
                    if (frameTick == 1) {
                        messageList.clear();
                        showMessage(false, "\u654c\u4eba\u884c\u52a8", 16777215, 16777215);

                        int j;

                        for (j = 0; j < heroes.size(); j ++) {
                            BattleHero hero = (BattleHero) heroes.get(j);
                            if(hero.state == 8) {
                                continue;
                            }
                            else {
                                hero.done = false;
                                hero.counter = 0;
                                actionMode = 5;
                                // heroes.index is reset only if at least one hero is not in state
                                // 8.
                                heroes.index = 0;
                            }
                        }

                        prepareList(monsters);

                        for (j = 0; j < monsters.size(); j++) {
                            stepAction((Enemy)monsters.get(j));
                        }
                    } else if (frameTick > delay) {
                        phase = 1;
                        frameTick = 0L;
                        autoBattle = false;
                    }
                    break;
                case 5: // our side's turn start
                    // Our turn start waits 5 frames, or 20 if any hero's status is not 7.
                    int heroTurnDelay = 5;

                    check: for (i = 0; i < heroes.size(); i++) {
                        if (((BattleHero)heroes.get(i)).status == 7) {
                            continue; 
                        } else {
                            heroTurnDelay = 20;
                            break check;
                        }
                    }

                    if (frameTick == 1L) {
                        messageList.clear();
                        showMessage(false, "\u6211\u65b9\u884c\u52a8", 16777215, 16777215);

                        for (i = 0; i < monsters.size(); i++) {
                            Enemy monster = (Enemy)monsters.get(i);
                            monster.counter = 0;
                            monster.done = false;
                        }
                        
                        actionMode = 5;
                        
                        prepareList(heroes);

                        for (i = 0; i < heroes.size(); i++) {
                            BattleHero hero = (BattleHero)heroes.get(i);

                            // apply and shift each timed slot; fallen heroes lose theirs
                            for (int j = 0; j < hero.slots.length; j++) {
                                if (hero.slots[j] != null) {
                                    int[] source = null;

                                    // Slots held by a hero in state 8 are dropped without being
                                    // applied.
                                    if(hero.state == 8) {
                                        hero.slots[j] = null;
                                        continue;
                                    }

                                    int sourceLength = hero.slots[j].length;

                                    if (sourceLength > 0) {
                                        switch (j) {
                                        case 0:
                                            setHpGain(hero, hero.slots[j][0]);
                                            addDamageText(hero, false, hero.attack, 1);
                                            break;
                                        case 1:
                                            setMpGain(hero, hero.slots[j][0]);
                                            addDamageText(hero, false, hero.magic, 2);
                                            break;
                                        case 2:
                                            hero.power = hero.slots[j][0];
                                            break;
                                        case 3:
                                            hero.speed = hero.slots[j][0];
                                            break;
                                        case 4:
                                            hero.defense = hero.slots[j][0];
                                            break;
                                        }

                                        if (sourceLength > 1) {
                                            // A slot is a queue of per-turn values: the head is
                                            // applied and the rest is copied forward. For slot 2
                                            // holding {5, 3}, power is 5 this turn, the slot
                                            // becomes {3}, and the next turn sets power to 3 and
                                            // then 0 and clears the slot.
                                            source = new int[sourceLength - 1];

                                            for (int k = 0; k < source.length; k++) {
                                                source[k] = hero.slots[j][k + 1];
                                            }
                                        } else {
                                            // With one value left, slots 2 to 4 end with their
                                            // stat at 0 in the same pass. Slots 0 and 1 still
                                            // apply their last value once.
                                            switch (j) {
                                            case 2:
                                                hero.power = 0;
                                                break;
                                            case 3:
                                                hero.speed = 0;
                                                break;
                                            case 4:
                                                hero.defense = 0;
                                                break;
                                            }
                                        }
                                    }

                                    // source stays null for an empty array or a last value, so the
                                    // slot clears. Slots 5 and above are only shifted, never
                                    // applied.
                                    hero.slots[j] = source;
                                }
                            }

                            stepAction(hero);
                        }

                        // The loop walks backwards, so heroes.index ends on the lowest-numbered
                        // hero that is not in state 8 and not done. If every hero fails that test,
                        // the index keeps its old value.
                        for (i = heroes.size() - 1; i >= 0; i--) {
                            BattleHero hero = (BattleHero)heroes.get(i);

                            if (hero.state != 8 && !hero.done) {
                                heroes.index = i;
                            }
                        }
                    } else if (frameTick == 3) {
                        for(i = 0; i < monsters.size(); i++) {
                            Enemy enemy = (Enemy)monsters.get(i);
                            
                            if(!enemy.transformable) {
                                continue;
                            } else if(enemy.monster.unitId < 3006) {
                                continue;
                            } else {
                                if(enemy.transformMode == 0) {
                                    messageList.clear();
                                    Game.dialogPanel.showText(enemy.monster.getName() + "\u53d8\u6210\u4e86\u77f3\u50cf", 15);
                                    enemy.stoned = true;
                                } else {
                                    enemy.monster.skills.index = pickRandomIndex(enemy.monster.skills);
                                    enemy.faceSkill = ((int[])enemy.monster.skills.get(enemy.monster.skills.index))[0];
                                    if(Game.nameTable.getKind(enemy.faceSkill) == 1) {
                                        enemy.faceTarget = pickRandomTarget();
                                        messageList.clear();
                                        Game.dialogPanel.showText(enemy.monster.getName() + "\u9762\u5411" + ((BattleHero)heroes.get(enemy.faceTarget)).profile.getName(), 15);
                                    } else {
                                        enemy.faceTarget = -1;
                                    }
                                }
                            }
                        }
                    } else if (frameTick > heroTurnDelay) {
                        phase = 1;

                        for (i = 0; i < heroes.size(); i++) {
                            BattleHero hero = (BattleHero)heroes.get(i);
                            hero.iconId = Game.dataTable.getType(hero.profile.equipment[0]);
                        }
                        
                        autoBattle = true;

                        frameTick = 0L;
                        messageList.clear();
                    }
                    break;
                case 7:
                    // On entry to phase 7 frameTick is 0, so the closing fade (16 steps, last
                    // argument 0) fires on the next counted frame.
                    if(frameTick == 1) {
                        int needStep = screenHeight / 20;
                        game.fadeTo(needStep, 0, 0, 0);
                    }
                    // setDelay(10) is called on every frame while game.pageIndex + 6 is past game.cellCount.
                    if(game.pageIndex + 6 > game.cellCount) {
                        setDelay(10);
                    }
                    break;
                }

                updateEffects();

                // frameTick counts frames within the current phase, and each phase transition sets
                // it back to 0.
                frameTick++;
            } else {
                updateEffects();
            }
        }
    }
    
    /**
     * Only source 3 spawns projectiles. Each one is added to both effectList and actors.
     */
    public final void spawnProjectiles(Enemy enemy, int source) {
        switch(source) {
        case 3:
            int swarm = enemy.countProjectiles(enemy.shots);
            boolean center = false;
            for (int k = 0; k < swarm; k++) {
                Effect missile = new Effect(
                        enemy.getSource(),
                        enemy.x,
                        enemy.y,
                        (byte) 0);
                missile.kind = -12;
                missile.mode = 0;
                // Integer division makes -swarm / swarm exactly -1, so this is -(swarm - 1); with
                // 4 shots it is -3. The loop only runs for swarm >= 1, so the division never sees
                // zero.
                missile.offsetX = -swarm / swarm * (swarm - 1);
                missile.phase = 0;
                // k * swarm / swarm equals k for these small counts, so this is the loop index
                // taken before any decrement.
                missile.slot = k * swarm / swarm;
                missile.delay = 0;
                missile.timer = 0;
                missile.heading = enemy.dir;
                missile.velocity = enemy.velocity;
                missile.behavior = source;
                missile.order = monsters.indexOf(enemy);
                
                // the first projectile leads the swarm and is not counted in it
                if (!center) {
                    missile.leader = true;
                    // Stepping k back makes index 0 run twice, so swarm + 1 effects are made. With
                    // swarm 3 the slots are 0, 0, 1, 2, and the leader takes the first slot 0.
                    k--;
                    center = true;
                }
                effectList.add(missile);
                actors.add(missile);
            }
            break;
        default:
            break;
        }
    }
    private SpriteSheet skillEffectSprite;
    public void setup(Image bg, ObjectList playerArr, ObjectList enemyArr) {
        // These lists are static, so each setup replaces them for every controller.
        actors = new ObjectList();
        messageList = new ObjectList();
        turnQueue = messageList;
        activeActors = new ObjectList();
        drops = new ObjectList();

        frameCounter = 0;
        itemTable = Game.medicineTable;

        heroes = new ObjectList();
        allies = heroes;
        for (int i = 0; i < playerArr.size(); ++i) {
            BattleHero heroEntry = new BattleHero((((Hero)playerArr.get(i)).animator), (Hero)playerArr.get(i));
            heroEntry.counterFlag = true;
            // The previous target is saved before it is overwritten with a slot number. Heroes
            // take slots from 1 and monsters from 4.
            heroEntry.savedTarget = heroEntry.profile.target;
            if (heroEntry.profile.skillFlag == 2) heroEntry.expBonus = 2;
            heroEntry.profile.target = i + 1;
            heroes.add(heroEntry);
        }

        effectList = new ObjectList();
        effects = effectList;
        monsters = new ObjectList();
        for (int i = 0; i < enemyArr.size(); ++i) {
            Enemy mobEntry = new Enemy((((Monster)enemyArr.get(i)).animator), (Monster)enemyArr.get(i),this);
            mobEntry.stationary = ((Monster)enemyArr.get(i)).stationary;
            mobEntry.counterFlag = false;
            mobEntry.savedTarget = mobEntry.monster.target;
            mobEntry.monster.target = i + 4;
            if (mobEntry.monster.unitId > 3000) {
                mobEntry.elite = true;
                // Only units above 3005 get a random skill entry. Its first element becomes
                // currentLevel, so their skills list must not be empty.
                if(mobEntry.monster.unitId > 3005){
                    mobEntry.actionsLeft = mobEntry.monster.skills.size();
                    mobEntry.skillId = ((int[])mobEntry.monster.skills.get(Gfx.randomRange(0, mobEntry.monster.skills.size() - 1)))[0];
                }
            }

            monsters.add(mobEntry);
        }

        background = bg;

        initEntries(heroes);
        initEntries(monsters);

        int heroCount = heroes.size();
        if (heroes.size() != 0) {
            for (int i = 0; i < heroCount; i++) {
                Combatant hero = (BattleHero)heroes.get(i);
                // The row is chosen by party size and stores x,y pairs, so member i reads entries
                // 2i and 2i+1.
                hero.x = leftPathPoints[heroCount - 1][i << 1];
                hero.y = leftPathPoints[heroCount - 1][(i << 1) + 1];
                hero.homeX = hero.x;
                hero.homeY = hero.y;
            }
        }

        int count = monsters.size();
        int variant = 0;
        // A group of four picks one of two formations at random
        if (count == 4) variant = Gfx.randomRange(3, 4);

        for (int i = 0; i < count; i++) {
            Combatant enemy = (Enemy)monsters.get(i);
            // Groups of four read the randomly chosen variant row instead of row count-1.
            if (count == 4) {
                enemy.x = rightPathPoints[variant][i << 1];
                enemy.y = rightPathPoints[variant][(i << 1) + 1];
                enemy.homeX = enemy.x;
                enemy.homeY = enemy.y;
            } else {
                enemy.x = rightPathPoints[count - 1][i << 1];
                enemy.y = rightPathPoints[count - 1][(i << 1) + 1];
                enemy.homeX = enemy.x;
                enemy.homeY = enemy.y;
            }
        }

        normalHitSprite = new SpriteSheet("/xiaoguo_002.j10");
        frontLayer = normalHitSprite;
        bemagicAnimation = new SpriteSheet("/hero/effect_bemagicAtt.j10");
        statusSprite = new SpriteSheet("/hero/efe_Estate.j10");
        cursorImage = Gfx.loadImage("/ui.png");
        digitImage = Gfx.loadImage("/ui_num.png");
        iconImage = Gfx.loadImage("/UI/ui_2.png");

        backLayer = new SpriteSheet("/hero/effect_recover.j10");
        skillEffectSprite = new SpriteSheet("/hero/skill_effect.j10");
        flashSheet = skillEffectSprite;
        sparkSheet = skillEffectSprite;
        barImage = Gfx.loadImage("/face/image.png");

        backdrop = Gfx.loadImage("/estate.png");
        backgroundImage = Gfx.loadImage("/hero/fight_buff.png");
        phase = 0;
        frameTick = 0;
        battleOver = false;
        paused = false;
        labels = new String[4];
        for (int i = 0; i < monsters.size(); i++) {
            // Only the first four enemies get a name label.
            if (i < labels.length) {

                labels[i] = ((Enemy)monsters.get(i)).monster.getName();
            }
        }
        battleOver = false;
        autoBattle = true;

        // In auto mode no loot is rolled and the gold total stays at the 0 set above.
        if(!autoMode){
            int minHeroLevel = 0;
            for (int i = 0; i < heroes.size(); ++i) {
                // Keeps the smallest hero level: each step retains the
                // lower of the running value and the current hero's level.
                minHeroLevel = i == 0 ? ((BattleHero)heroes.get(i)).profile.lv : (minHeroLevel > ((BattleHero)heroes.get(i)).profile.lv ? ((BattleHero)heroes.get(i)).profile.lv : minHeroLevel);
            }

            frameCounter = 0;
            int avgLevel = 0;
            for (int i = 0; i < monsters.size(); ++i) {
                Enemy realMonster = (Enemy)monsters.get(i);
                avgLevel += realMonster.monster.lv;
                frameCounter += realMonster.monster.getGoldReward();

            }
            // The check guards against an empty enemy list. The division truncates, so levels 7
            // and 8 average to 7.
            avgLevel = monsters.size() > 0 ? avgLevel / monsters.size() : 0;

            for (int i = 0; i < monsters.size(); ++i) {
                Enemy realMonster = (Enemy)monsters.get(i);
                // The drop roll receives the lowest hero level minus the average monster level,
                // so a stronger party passes a larger value.
                ObjectList lootItems = realMonster.monster.rollDrops(minHeroLevel - avgLevel);

                for (int l = 0; l < lootItems.size(); ++l) {
                    int[] pair = (int[])lootItems.get(l);
                    int cat = pair[0];
                    int qty = pair[1];

                    // Merge quantities of the same item into one entry
                    boolean merged = false;
                    // The first pair of each item is stored as is, so later quantities are added
                    // into that same rolled array.
                    for (int k = 0; k < drops.size(); ++k) {
                        int[] acc = (int[])drops.get(k);
                        if (acc[0] == cat) {
                            acc[1] += qty;
                            merged = true;
                            break;
                        }
                    }
                    if (!merged) {
                        drops.add(pair);
                    }
                }
            }
            // A large level gap cuts or cancels the reward
            if (minHeroLevel - avgLevel > 10) {
                frameCounter = 0;
            } else if (minHeroLevel - avgLevel > 5) {
                frameCounter /= 10;
            }
        }


        phase = 0;
        frameTick = 0;
        dirty = false;
        active = false;
        shakeX = 0;
        shakeY  = 0;
    }

    /**
     * idleTimer 1 blocks attack and defend, 2 blocks retreat, and 3 blocks skip, item use and
     * escape.
     */
    public final boolean canAttack()  { return idleTimer != 1; }

    public final boolean canRetreat() {return idleTimer != 2; }
    public final boolean canDefend() { return idleTimer != 1; }
    public final boolean canSkip()    { return idleTimer != 3; }
    public final boolean canUseItem() { return idleTimer != 3; }
    public final boolean canEscape()  { return idleTimer != 3; }
    private static int io;
    public static boolean enabled;
    private int selectedTarget;
    private int x;
    private int lineHeight = Game.font.getHeight();
    /**
     * Seven colours; the glow draws six per frame, starting at index 0 or 1 by frame parity.
     */
    private int[] gradientColors = {9703432, 13115399, 16081163, 16618283, 16768561, 16774986, 16777116};


    /** Draws one battle frame into the given graphics. */
    /**
     * While the pay window (game.active) is open over a scene drawn in full, paint draws only the
     * window and the battle scene stays frozen under it.
     */
    private boolean freezeScene = true;
    private boolean sceneLoaded;

    public final void paint(Graphics g) {
        // The tutorial's script ends its battle (setDelay) after a frame: the images are released
        // then, and the game leaves mode 11 at the end of this frame.
        if (battleOver) {
            return;
        }

        // Kept for the full-screen flash fill near the end of this method.
        this.bufferGraphics = g;

        // On these frames only the popup and dialog are drawn; shake, timers and text scrolling do
        // not advance.
        if (game.active && (freezeScene || !sceneLoaded)) {

            if (game.active)
                game.updatePayWindow((240 - Game.panelWidth) / 2, (320 - Game.panelHeight) / 2,
                        Game.panelWidth, Game.panelHeight, Game.codeIndex);

        } else {
            BattleController.removeDead(actors);

            // ---- screen shake ----
            if (!active) {
                if (shakeY != 0) {
                    // Once the shake has ended, shakeY is pulled to within 2 of zero in one
                    // frame: 7 becomes 2 and -5 becomes -2. Values of magnitude 2 or less are left
                    // as they are.
                    int step = BattleController.shakeY;
                    int delta = BattleController.shakeY;
                    if (2 <= Math.abs(delta) && Math.abs(delta) > 0)
                        step = delta > 0 ? delta - 2 : delta + 2;
                    else
                        step = 0;
                    BattleController.shakeY -= step;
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
                                BattleController.shakeY += shakeVal;
                            else
                                shakeX += shakeVal;
                            break;
                        case 2:
                            BattleController.shakeY += shakeVal;
                            if ((frameCount % 2) == 0)
                                shakeX -= lastCommand;
                            else
                                shakeX += lastCommand;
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
            if (game.active) {
                // Both offsets are zeroed on every frame a dialog is open, so the background is
                // drawn unshifted while the shake counters keep running.
                shakeX = shakeY = 0;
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
                        shakeX, shakeY);
            }
            // Darken the battle area before the actors are drawn.
            if (attackLocked) {
                // colorMask and alphaLimit are static and stay at these values. Later fills in
                // this frame that do not set both inherit them.
                colorMask = 0;
                alphaLimit = 63;
                fillBuffer(null, g, screenWidth, anchorY);
            }

            // Insertion sort by depth: screen-space actors (effects) use their depth row homeY, the others their y.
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
                    if (a_j.screenSpace && a_jm.screenSpace) {
                        comp = a_j.homeY < a_jm.homeY;
                    } else if (a_j.screenSpace) {
                        comp = a_j.homeY < a_jm.y;
                    } else if (a_jm.screenSpace) {
                        comp = a_j.y < a_jm.homeY;
                    } else {
                        comp = a_j.y < a_jm.y;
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
                if (e.kind == 4 && e.owner == 24 && e.subType == 2) {
                    int w;
                    if (e.timer < 4) {
                        w = 65;
                    } else {
                        w = 106;
                    }
                    int height = anchorY - animIndex - 25;
                    // Example: frame 5 with enlarged set gives a width of 106 + 40 = 146. With
                    // anchorY 260 and animIndex 42 the height is 193 + 5 = 198.
                    if (e.enlarged) {
                        w = (e.timer << 3) + w;
                        height = e.timer + height;
                    }
                    int x = e.x - w / 2;
                    int y = animIndex;
                    g.setClip(0, 0, screenWidth, screenHeight);
                    // The loop stops one short of the array because the colour index adds frame %
                    // 2; the largest index is 1 + 5 = 6, the last entry. Each rectangle is inset 4
                    // px per side and is 2 px taller than the one before.
                    for (int v = 0; v < gradientColors.length - 1; v++) {
                        g.setColor(gradientColors[e.timer % 2 + v]);
                        g.fillRect(x + v * 4, y, w - ((v << 2) << 1), height + (v << 1) + 1);
                    }
                    Image glow = Gfx.loadImage("/hero/effe_(s)_004.png");
                    // Odd frames draw one corner piece per side and even frames three strips per
                    // side, so the glow edge alternates every frame.
                    if (frameTick % 2 == 1) {
                        Game.drawImageFrame(glow, 60, 39, 41, 29, x - 8, y + height - 29 + 15, 2);
                        Game.drawImageFrame(glow, 60, 39, 41, 29, (x + w) - 41 + 8, y + height - 29 + 15, 0);
                    } else {
                        Game.drawImageFrame(glow, 101, 0, 11, 42, (x + w) - 11, y + height - 42 + 15, 0);
                        Game.drawImageFrame(glow, 101, 42, 11, 42, (x + w) - 22, y + height - 42 + 15, 0);
                        Game.drawImageFrame(glow, 101, 84, 11, 42, (x + w) - 33, y + height - 42 + 15, 0);
                        Game.drawImageFrame(glow, 101, 0, 11, 42, (x + 0), y + height - 42 + 15, 2);
                        Game.drawImageFrame(glow, 101, 42, 11, 42, (x + 0) + 11, y + height - 42 + 15, 2);
                        Game.drawImageFrame(glow, 101, 84, 11, 42, (x + 0) + 22, y + height - 42 + 15, 2);
                    }
                }
                switch (e.kind) {
                    case -18: {
                        Effect effect = (Effect) actors.get(i);
                        g.setColor(0xffffff);
                        g.setClip(0, 0, screenWidth, screenHeight);
                        // The fixed label is drawn life pixels above posY.
                        g.drawString("\u95ea\u907f", effect.x, (effect.y - effect.life), 20);
                    }
                    break;
                    case -14: {
                        Effect effect = (Effect) actors.get(i);
                        drawNumber(g, effect.amount, effect.x,
                                (effect.y - effect.life), 1, effect.subType);
                    }
                    break;
                    case -12: {
                        Effect effect = (Effect) actors.get(i);
                        if (effect != null) {
                            switch (effect.behavior) {
                                case 3:
                                    if (monsters.size() > 0) {
                                        effect.timer += 2;
                                        if (!effect.landed) {
                                            effect.drawFrameClipped(g, effect.x, effect.y, effect.getSequence(), effect.getFrame(), 0, effect.animation, 0, effect.transform);
                                        }
                                        if (effect.driftX == 0 && !effect.landed) {
                                            // The tests run in order, which gives these ranges:
                                            // below 10 gives -5; above 90 gives 5; 10 to 19 and 30
                                            // to 39 give -3; 20 to 29 gives -6; 40 to 49 gives 3;
                                            // 60 to 69 gives 4. Everything else, including 50 to
                                            // 59, gives 6. No branch yields 0, so the drift is
                                            // picked only once.
                                            int ix = Gfx.randomRange(0, 100);
                                            if (ix < 10) {
                                                effect.driftX = -5;
                                            } else if (ix > 90) {
                                                effect.driftX = 5;
                                            } else if (ix < 20) {
                                                effect.driftX = -3;
                                            } else if (ix < 30) {
                                                effect.driftX = -6;
                                            } else if (ix < 40) {
                                                effect.driftX = -3;
                                            } else if (ix < 50) {
                                                effect.driftX = 3;
                                            } else if (ix >= 60 && ix < 70) {
                                                effect.driftX = 4;
                                            } else {
                                                effect.driftX = 6;
                                            }
                                        }
                                        effect.x += effect.driftX;
                                        effect.y += effect.driftY;
                                        // The particle gets status 11 once it has drifted more
                                        // than 18 px from startX, or after landing once frame
                                        // passes 15. While monsters is empty it neither moves nor
                                        // ends.
                                        if (Math.abs(effect.x - effect.startX) > 18) {
                                            effect.state = 11;
                                        }
                                        if (effect.landed && effect.timer > 15) {
                                            effect.state = 11;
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
                                eff.x, (eff.y - eff.life),
                                eff.x + 1, (eff.y - eff.life));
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
                            switch (actionMode) {
                                case 1:
                                    if (monsters.size() > 0 && e.targetable && !e.front) {
                                        drawMonsterMarker(g, e);
                                    }
                                    break;
                                case 2:
                                    if (heroes.size() > 0 && e.targetable && e.front) {
                                        drawTurnMarker(g, e);
                                    }
                                    break;
                                case 5:
                                    if (e == heroes.get(heroes.index) && !e.done) {
                                        drawTurnMarker(g, e);
                                    }
                                    break;
                                case 6:
                                    if (heroes.size() > 0 && !e.done
                                            && e == heroes.get(heroes.index)) {
                                        drawTurnMarker(g, e);
                                    }
                                    break;
                            }
                        }
                    } else if (phase == 2) {
                        // Unlike phase 1, phase 2 shows markers without autoBattle and has no case
                        // 6.
                        switch (actionMode) {
                            case 1:
                                if (monsters.size() > 0 && e.targetable && !e.front) {
                                    drawMonsterMarker(g, e);
                                }
                                break;
                            case 2:
                                if (heroes.size() > 0 && e.targetable && e.front) {
                                    drawTurnMarker(g, e);
                                }
                                break;
                            case 5:
                                if (e == heroes.get(heroes.index) && !e.done) {
                                    drawTurnMarker(g, e);
                                }
                                break;
                        }
                    }
                }

            }
            // ---- direction arrows and action menus ----
            if (autoBattle) {
                switch (actionMode) {
                    case 0:
                        if (heroes.size() > 0) {
                            BattleHero front = (BattleHero) heroes.get(heroes.index);
                            if (front.state == 0) {
                                int cx = front.x - front.frameWidth(0) / 2;
                                int cy = front.y - front.frameHeight((0));
                                // Frame 0 draws no arrows. Above 0 and below 2 gives a tight
                                // cross, 2 up to 3 a rotated one, and 3 and above the full cross
                                // with the current direction highlighted.
                                if (front.timer > 0 && front.timer < 2) {
                                    drawArrow(g, cursorImage, (cx - 4), (cy - 4), 2, false);
                                    drawArrow(g, cursorImage, (cx + 4), (cy - 4), 1, false);
                                    drawArrow(g, cursorImage, (cx + 4), (cy + 4), 4, false);
                                    drawArrow(g, cursorImage, (cx - 4), (cy + 4), 3, false);
                                    drawArrow(g, cursorImage, (cx + 0), (cy + 0), 0, false);
                                } else if ((front.timer >= 2)
                                        && (front.timer < 3)) {
                                    drawArrow(g, cursorImage, (cx - 10), (cy + 6), 1, false);
                                    drawArrow(g, cursorImage, (cx - 6), (cy - 10), 3, false);
                                    drawArrow(g, cursorImage, (cx + 10), (cy - 6), 2, false);
                                    drawArrow(g, cursorImage, (cx + 6), (cy + 10), 4, false);
                                    drawArrow(g, cursorImage, (cx + 0), (cy + 0), 0, false);
                                } else if (front.timer >= 3) {
                                    drawArrow(g, cursorImage, (cx + 0), (cy - 18), 2, false);
                                    drawArrow(g, cursorImage, (cx - 18), (cy + 0), 3, false);
                                    drawArrow(g, cursorImage, (cx + 18), (cy + 0), 1, false);
                                    drawArrow(g, cursorImage, (cx + 0), (cy + 18), 4, false);
                                    drawArrow(g, cursorImage, (cx + 0), (cy + 0), 0, false);
                                    Image img = cursorImage;
                                    // In autoMode, a direction that differs from the scripted slot is
                                    // drawn with buttonImage when that image is loaded.
                                    if (autoMode && front.slot != front.menuIndex) {
                                        if (buttonImage != null)
                                            img = buttonImage;
                                    }
                                    // Direction 0 is the centre, 1 right, 2 up, 3 left and 4 down,
                                    // matching the offsets of the arrows above.
                                    switch (front.menuIndex) {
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
                        drawActionMenu(Game.allCards, g);
                        break;
                    case 6: {
                        drawActionMenu(((BattleHero) heroes.get(heroes.index)).profile.skills, g);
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
            // There are always three slots; slots past the end of heroes are drawn empty at the
            // narrow width.
            for (int i = 0; i < 3; i++) {
                int px = accX + 4 + 1;
                int py = (screenHeight - infoH) + infoMargin + 3;
                int pw = screenWidth - 14;
                int ph = infoH - 9;
                if (!autoMode) {
                    if (i >= heroes.size()) {
                        drawEntry(g, px, py,
                                (pw << 1) / 9, ph, null, false);
                    } else {
                        BattleHero eMe = (BattleHero) heroes.get(i);
                        if (i == heroes.index) {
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
                accX += (i == heroes.index)
                        ? (screenWidth - 14) * 5 / 9 + 2
                        : ((screenWidth - 14 << 1) / 9 + 2);
            }
            // ---- message text scroll-in / scroll-up ----
            g.setClip(0, 0, screenWidth, screenHeight);
            if (phase == 3) {
                BattleController.colorMask = 0;
                BattleController.alphaLimit = 85;
                // drawRGB rows below the screen throw under MicroEmulator (it does not clip
                // drawRGB), so the 42 + 320 rows asked for stop at the screen's bottom.
                fillBuffer(null, g, screenWidth,
                        Math.min(animIndex + dragState, screenHeight));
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
            int w = (animIndex + listScroll) - 4;
            int warp = screenWidth * 5 / 6;
            drawSlot(g,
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
                        if (listScroll
                                < (60 + (pending.size() * lineHeight)) - (animIndex)) {
                            break;
                        }
                        switch (te.kind) {
                            case 0:
                                g.setClip(0, 0, screenWidth, screenHeight);
                                Game.drawOutlinedText(te.text, lx,
                                        ly + i * (lineHeight) + 1,
                                        68, 0x913F00, te.color);
                                break;
                            case 1:
                                Gfx.drawSprite(g, te.image,
                                        lx, ly + i * (lineHeight) - te.height / 2,
                                        te.x, te.y,
                                        te.width, te.height);
                                break;
                            case 2:
                                drawNumber(g, te.x, lx - 7,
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
                    int ly = ((animIndex) + listScroll) / 2;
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
                                        te.x, te.y,
                                        te.width, te.height);
                                break;
                            case 2:
                                // For kind 2, posX carries the number to draw and posY its height.
                                drawNumber(g, te.x, lx + advance,
                                        ly - te.y / 2, 0, 0);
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
                dragState = screenHeight;
                if ((currentLevel + 80) < (screenHeight - animIndex)) {
                    currentLevel += 80;
                } else {
                    currentLevel = screenHeight - (animIndex);
                    if ((listScroll + 40) < (ea - (animIndex))) {
                        listScroll += 40;
                    } else {
                        listScroll = ea - (animIndex);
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
            if (game.active) {
                game.updatePayWindow((240 - Game.panelWidth) / 2, (320 - Game.panelHeight) / 2,
                        Game.panelWidth, Game.panelHeight, Game.codeIndex);
            }
            // Clearing freezeScene lets a later popup be drawn over the full scene, instead of
            // alone by the first branch of this method.
            if (game.active && freezeScene && sceneLoaded) {
                freezeScene = false;
            }
            // The scene has been drawn in full, so a pay window opened from now on freezes it.
            sceneLoaded = true;

        }
    }

	public final void drawNumber(Graphics g, int value, int x, int y, int mode, int style) {
		// The clip is saved here and restored at the end, so drawing digits never changes the
		// caller's clip.
		int[] clip = { g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() };

		byte[] digits = Gfx.toDigits(value);
		switch (mode) {
			case 1:
				// Mode 1 centres the number on x. For example, three digits give a width of 3*7/2
				// = 10, so drawing starts at x - 10.
				int width = digits.length * 7 / 2;
				int offsetX = 0;
				for (int k = 0; k < digits.length; k++) {
					int dx = x + offsetX - width;
					int dy = y - 6;
					// Digit 0 starts at 0 and digit 1 at 8, with width 5. Digits from 2 up start
					// at (d-2)*8+13, so 2 is at 13 and 3 is at 21.
					int srcx = digits[k] << 3;
					int w = 8;
					if (digits[k] == 1)
						w = 5;
					if (digits[k] > 1)
						srcx = (digits[k] - 2 << 3) + 13;
					// The style picks the strip row: 0 uses y 11, 1 uses y 22, 2 uses y 0. Any
					// other style draws nothing but still advances.
					if (digitImage != null)
						switch (style) {
						case 0:
							Gfx.drawSprite(g, digitImage, dx, dy, srcx, 11, w, 11);
							break;
						case 1:
							Gfx.drawSprite(g, digitImage, dx, dy, srcx, 22, w, 11);
							break;
						case 2:
							Gfx.drawSprite(g, digitImage, dx, dy, srcx, 0, w, 11);
							break;
						}
					offsetX = (digits[k] == 1) ? (offsetX + 4) : (offsetX + 7);
				}
				break;
			case 0:
				int cursorX = 0;
				for (int k = 0; k < digits.length; k++) {
					int dx = x + cursorX;
					// Mode 0 is left-aligned. For example, digit 3 maps to (3-1)*7+46 = 60. Digits
					// 1 and 0 use fixed cells at 48 and 109.
					int srcx = (digits[k] - 1) * 7 + 46;
					int w = 7;
					if (digits[k] == 1) {
						srcx = 48;
						w = 5;
					}
					if (digits[k] == 0)
						srcx = 109;
					if (this.iconImage != null) {
						Gfx.drawSprite(g, iconImage, dx, y, srcx, 74, w, 10);
					}
					cursorX = (digits[k] == 1) ? (cursorX + 5) : (cursorX + 6);
				}
				break;
			case 2:
				cursorX = 0;
				for (int k = 0; k < digits.length; k++) {
					// Sprite entries are looked up with Game.smallDigitIndex added to the digit.
					short[] X = Game.spriteRects[digits[k] + Game.smallDigitIndex];
					Gfx.drawSprite(g, this.iconImage, x + cursorX, y, X[0], X[1], X[2], X[3]);
					cursorX += ((digits[k] == 1) ? 5 : ((digits[k] == 2) ? 7 : 8));
				}
				break;
		}
		g.setClip(clip[0], clip[1], clip[2], clip[3]);
	}

	public final void onCombatantDown(int teamId) {
		for (int i = 0; i < actors.size(); i++) {
			Combatant v = (Combatant) actors.get(i);
			// Only the first living member of the team is knocked down.
			if (v.dead || v.stats.target != teamId)
				continue;

			v.stats.hp = 0;
			messageList.clear();
			showMessage(true, v);
			showMessage(true, "倒下了 ！", 0, 0);
			break;
		}
	}

	public final void beginAction(int teamId, int delay, int action) {
		this.autoMode = true;
		for (int i = 0; i < actors.size(); ++i) {
			Combatant v = (Combatant) actors.get(i);
			// The first actor of the team is used, whether or not it is dead.
			if (v.stats.target != teamId)
				continue;

			v.timer = 0;
			v.delay = delay;
			addDamageText(v, !v.front, delay, 0);
			v.setState(6);
			if (action != 0) {
				v.skillActive = true;
				switch (action) {
				case 1:
					showStatusEffect(1, v);
					break;
				case 2:
					showStatusEffect(2, v);
					break;
				case 3:
					showStatusEffect(3, v);
					break;
				case 4:
					showStatusEffect(4, v);
					break;
				case 5:
					showStatusEffect(5, v);
					break;
				}
			}
			this.idleTimer = 2;
			v.timer = 0;
			break;
		}
	}

	public final void selectCombatant(int teamA, int teamB, int position) {
		Combatant actor = null;
		for (int i = 0; i < actors.size(); ++i) {
			Combatant v = (Combatant) actors.get(i);
			if (v.dead)
				continue;
			if (v.stats.target == teamA) {
				// A second living member of teamA aborts the selection. Any teamB actors seen
				// before it stay marked as targeted.
				if (actor != null)
					return;
				if (v.front) {
					this.frontSide = true;
					this.heroes.index = this.heroes.indexOf(v);
					actor = v;
				} else {
					this.frontSide = false;
					this.monsters.index = this.monsters.indexOf(v);
					actor = v;
				}
			}
			if (v.stats.target == teamB)
				v.targeted = true;
		}
		if (actor != null) {
			messageList.clear();
			chooseSkill(actor, position);
			actor.state = 3;
			actor.timer = 0;
			this.idleTimer = 1;
		}
	}

	public final void loadState(int wave, int teamId, int option) throws IOException {
		// An option outside 0..4 changes nothing.
		if (option < 0 || option > 4)
			return;

		BattleHero v;
		for (int i = 0; i < this.heroes.size(); ++i) {
			v = (BattleHero) this.heroes.get(i);
			if (v.stats.target != teamId)
				continue;
			this.heroes.index = this.heroes.indexOf(v);
			v.selected = 0;
			v.slot = option;
			v.timer = 0;
			v.done = false;
			v.state = 0;
		}
		this.autoMode = true;
		// The image is read after the heroes were updated. If the read fails, they stay modified
		// and the mode is not set.
		ImageReader reader = new ImageReader("/ui.png");
		reader.setFlags(2);
		this.buttonImage = reader.toImage();
		this.actionMode = 0;
		this.idleTimer = 3;
		showCount(wave);
	}

	public final void drawCursor(int wave, int targetId, int index) {
		BattleHero v;
		for (int i = 0; i < this.heroes.size(); ++i) {
			v = (BattleHero) this.heroes.get(i);
			if (v.profile.target != targetId)
				continue;
			// An index out of range returns before the mode or timer changes.
			if (index >= v.profile.skills.size())
				return;
			this.heroes.index = this.heroes.indexOf(v);
			v.slot = index;
			v.timer = 0;
			v.done = false;
			v.state = 0;
			v.profile.skills.index = 0;
		}

		this.autoMode = true;

		this.actionMode = 6;

		this.idleTimer = 3;

		showCount(wave);

		resetPaging(((BattleHero) this.heroes.get(this.heroes.index)).profile.skills, 5);
	}

	public final void drawOverlay(int wave, int targetId, int itemId) {
		BattleHero v;
		for (int i = 0; i < this.heroes.size(); ++i) {
			v = (BattleHero) this.heroes.get(i);
			if (v.profile.target != targetId)
				continue;
			v.slot = -1;
			for (int j = 0; j < Game.allCards.size(); ++j) {
				int[] item = (int[]) Game.allCards.get(j);
				if (item[0] != itemId)
					continue;
				// There is no break, so a duplicate item id leaves the slot at the last match.
				v.slot = j;
			}
			if (v.slot == -1)
				return;

			this.heroes.index = this.heroes.indexOf(v);

			v.timer = 0;
			v.done = false;
			v.state = 0;

			Game.allCards.index = 0;
			break;
		}

		this.autoMode = true;

		this.actionMode = 4;

		this.idleTimer = 3;

		showCount(wave);
		resetPaging(Game.allCards, 5);
	}

	public final void chooseAction(int wave, int mode) {
		this.heroes.index = pickRandomTarget();
		BattleHero v = (BattleHero) this.heroes.get(this.heroes.index);
		this.autoMode = true;
		// Mode -1 offers the whole back list and -2 the whole front list. Any other value is a
		// team id, and its first living member is used.
		if (mode == -1) {
			selectTargets(this.monsters.size(), this.monsters);
			v.targetCount = this.monsters.size();
			this.actionMode = 1;

			this.monsters.index = 0;
		} else if (mode == -2) {
			selectTargets(this.heroes.size(), this.heroes);
			v.targetCount = this.heroes.size();
			this.actionMode = 2;
		} else {
			for (int i = 0; i < actors.size(); ++i) {
				Combatant actor = (Combatant) actors.get(i);
				if (actor.dead || actor.stats.target != mode)
					continue;
				if (actor.front) {
					this.actionMode = 2;
					v.targetCount = 1;
					v.slot = this.heroes.indexOf(actor);
					selectTargets(v.targetCount, this.heroes);
					break;
				}
				this.actionMode = 1;
				this.monsters.index = 0;
				v.targetCount = 1;
				v.slot = this.monsters.indexOf(actor);
				selectTargets(v.targetCount, this.monsters);
				break;
			}
		}

		this.idleTimer = 3;

		showCount(wave);
	}

	public final void setDelay(int effectLevel) {
		frameTick = 0L;
		battleOver = true;
		this.attackLocked = false;
		Game.effectLevel = effectLevel;
		releaseResources();
	}

}
