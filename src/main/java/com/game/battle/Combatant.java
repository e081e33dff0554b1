/*
 * Holds what every battle actor shares: the sprite animation it plays, the unit it wraps, and the
 * flags, counters and pending values the battle reads and writes. HP and MP changes are not made
 * on the unit at once. They collect in pendingDamage, hpGain, mpGain and cost, and draw applies
 * them once a frame before painting, so the unit's values and the dead flag change only when the
 * combatant is drawn. setState ties the turn state to the sheet's sequence of the same number.
 */
package com.game.battle;

import com.app.core.model.Hero;
import com.app.core.model.Unit;
import com.app.gfx.Animation;
import com.app.gfx.SpriteSheet;

import javax.microedition.lcdui.Graphics;

/**
 * One thing on the battle field: a hero (BattleHero), a monster (Enemy) or an effect (Effect). It plays
 * its SpriteSheet as an Animation at x, y and carries the turn state that BattleController reads
 * and writes. Every Combatant sits in BattleController's actors list, whose paint calls draw once
 * a frame.
 */
public class Combatant extends Animation {

    /** The wrapped unit, a Monster or a Hero; null for effects. */
    public Unit stats;

    /** Position on the screen; homeX, homeY the place it returns to (homeY is also its depth). */
    public int x, y, homeX, homeY;
    /**
     * Added to x when the frame is painted, so it shifts the image without moving x.
     */
    public int offsetX;
    /** Drawn edgeOffset (20) px higher. */
    public boolean elevated;
    /** Sorted for drawing by its depth row homeY instead of y (effects placed beside a unit). */
    public boolean screenSpace;
    /**
     * A hidden combatant still has its pending HP and MP settled by draw, but it is neither
     * painted nor advanced.
     */
    public boolean hidden, removed, showInfo, targetable, enlarged, releasable;
    /** The hero side (set by BattleHero). */
    public boolean front;

    /**
     * 0 idle, 3 strike, 4 cast, 6 hit reaction, 8 down, 11 finished (removed from the lists).
     * setState also starts the sheet's sequence of that number.
     */
    public int state;
    /** Effect kind (-10 .. -18, 4) or message kind (0 .. 3). */
    public int kind;
    public int mode, step, subType, delay, velocity, speedX;
    /** Ticks of the running action. */
    public int timer;
    /** The frame that last landed a hit, so one frame hits once. */
    public int lastTick;

    /** Turn state: 0 waiting, 1 its action is over, 2 acting; done once it has acted or sits out this turn. */
    public int actionState, phase;
    public int actionsLeft;
    public boolean turnOver, finished, done, started, triggered;
    public boolean actionDone, actionPending, effectsSpawned, readyToEnd, specialUsed;
    public boolean busy, counterFlag;
    public int counter, savedTarget, slot, targetIndex, targetCount, labelSlot, itemWidth;

    /** The chosen skill or item: id, level, kind (1 plain, 2 physical, 3/4/6 magic, 5 heal). */
    /** The action's kind: 1 plain attack, 2 physical skill, 3, 4 and 6 magic, 5 on the own side. */
    public int skillId, level, actionKind;
    public boolean usingSkill, frontHit, skillActive;
    /**
     * cost: the MP a hero's skill spends, not yet taken (settled by draw). scriptedDamage: in the
     * tutorial, the damage a scripted blow deals to this unit.
     */
    public int owner, cost, scriptedDamage, row, rowCount, attackFrame, guard;
    /** Hits taken in this action and the cap of hits one action deals. */
    public int hits, maxHits;
    public boolean targeted, highlighted, marked;
    public boolean facingLeft, hit, hurt, knockedOut, rollFlag, defending, shielded;

    /** Status 1 bleed .. 5 paralysis, 7 none; statusValues[5][] its timed values. */
    public int status = 7;
    /**
     * Both tables start with all rows null.
     */
    public int[][] statusValues = new int[5][];
    /** Timed stat values (buffs), one row per stat. */
    public int[][] slots = new int[9][];
    public int statusValue, attackBonus, magBonus, bonus, baseBonus, boostValue, hpDelta;
    public boolean boosted;

    /** Damage taken and not yet applied to the unit (settled by draw). */
    public int pendingDamage;
    /** HP and MP to restore (setHpGain / setMpGain), settled by draw. */
    public int hpGain, mpGain;
    public int lastHitValue, displayValue, comboDamage;

    /** The unit's HP is 0, refreshed by draw. */
    public boolean dead;

    public Combatant(SpriteSheet source) {
        super(source);
    }

    /** Points stats at the unit this combatant stands for. */
    protected final void wrap(Unit unit) {
        this.stats = unit;
    }

    /**
     * Sets state and starts the sequence of that number in the current play mode. An effect without
     * a sheet (damage numbers, messages) only keeps the state.
     */
    public void setState(int state) {
        this.state = state;
        if (getSource() != null) {
            setSequence(state, getMode());
        }
    }

    /** Attack with the timed bonus. */
    public int getAttack() {
        return stats.getAttackPower() + attackBonus;
    }

    /** Magic power: the unit's attack power plus the magic bonus. */
    public int magic() {
        return stats.getAttackPower() + magBonus;
    }

    public int defense() {
        // Adds statusValue to the unit's defense, as getAttack adds attackBonus to its attack.
        return stats.getDefense() + statusValue;
    }

    /**
     * Height above the unit's row of its label number slot (the evade text): stacked texts sit 14 px
     * apart, as addDamageText stacks them.
     */
    public int labelFor(int slot) {
        // Slot 0 sits on the row; slot 3 is 42 px up.
        return slot * 14;
    }

    /**
     * One frame of this combatant: applies the pending damage, healing and spent MP to its unit, then
     * draws the current frame at x, y (edgeOffset higher when elevated) and advances the animation.
     */
    public void draw(Graphics g) {
        if (stats != null) {
            // Units keep their current HP in hp (Hero and Monster); a hero keeps its MP in
            // mana, capped by maxMana, and pays a skill's cost from it (never below 0).
            stats.hp = stats.hp - pendingDamage + hpGain;
            // Cleared right away so that each value is applied in one frame only.
            pendingDamage = 0;
            hpGain = 0;
            if (stats.hp > stats.maxHp) {
                stats.hp = stats.maxHp;
            }
            if (stats.hp < 0) {
                stats.hp = 0;
            }
            if (stats instanceof Hero) {
                // The gain is capped before the cost is paid: mana 10, mpGain 5, maxMana 12 and
                // cost 8 give min(15, 12) - 8 = 4, and a cost of 20 gives 0.
                stats.mana = Math.max(Math.min(stats.mana + mpGain, stats.maxMana) - cost, 0);
            }
            // Cleared for every unit, so values set on a non-hero are dropped rather than kept for
            // later.
            mpGain = 0;
            cost = 0;
            // Refreshed here after settling, so Enemy.draw, which calls this first, sees this
            // frame's HP.
            dead = stats.hp <= 0;
        }
        // Returning here also skips advance, so a hidden combatant's animation does not move on.
        if (hidden || getSource() == null) {
            return;
        }
        // When elevated, y is reduced by BattleController.edgeOffset, which raises the image on
        // the screen.
        draw(g, x + offsetX, y - (elevated ? BattleController.edgeOffset : 0));
        advance();
    }
}
