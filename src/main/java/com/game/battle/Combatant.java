package com.game.battle;

import com.app.core.model.Hero;
import com.app.core.model.Unit;
import com.app.gfx.Animation;
import com.app.gfx.SpriteSheet;

import javax.microedition.lcdui.Graphics;

/**
 * One thing on the battle field: a hero (Enemy2), a monster (Enemy) or an effect (Effect). It plays
 * its SpriteSheet as an Animation at x, y and carries the turn state that BattleController reads
 * and writes. Every Combatant sits in BattleController's actors list, whose paint calls draw once
 * a frame. The battle code reaches several members under more than one name (the names of the
 * pieces it was written in); those names are declared here side by side.
 */
public class Combatant extends Animation {

    /** The wrapped unit, a Monster or a Hero (also info); null for effects. */
    public Unit stats, info;

    /** Position on the screen; homeX, homeY the place it returns to (homeY is also its depth). */
    public int x, y, homeX, homeY;
    public int offsetX;
    /** Drawn edgeOffset (20) px higher. */
    public boolean elevated, hasBanner, flying, raised;
    /** Drawn off its depth row, sorted by homeY. */
    public boolean airborne;
    public boolean hidden, removed, showInfo, targetable, enlarged, releasable;
    /** The hero side (set by Enemy2). */
    public boolean front, isHero, ally, inFront;

    /**
     * 0 idle, 3 strike, 4 cast, 6 hit reaction, 8 down, 11 finished (removed from the lists).
     * setState also starts the sheet's sequence of that number.
     */
    public int state;
    /** Effect kind (-10 .. -18, 4) or message kind (0 .. 3). */
    public int kind;
    public int mode, step, subType, delay, velocity, speedX;
    /** Ticks of the running action (tick: of a monster's own action, frame: of the actions BC.8 runs). */
    public int timer, tick, frame;
    /** The frame that last landed a hit, so one frame hits once. */
    public int lastTick, lastFrame, lastHitFrame;

    /** Turn state: 0 waiting, 1 its action is over, 2 acting; done once it has acted this turn. */
    public int actionState, turnState, turnFlag, phase;
    public int actionsLeft;
    public boolean turnOver, finished, done, started, triggered;
    public boolean actionDone, actionPending, effectsSpawned, readyToEnd, specialUsed, usedSpecial;
    public boolean busy, counterFlag;
    public int counter, savedTarget, slot, targetIndex, targetCount, labelSlot, itemWidth;

    /** The chosen skill or item: id, level, kind (1 plain, 2 physical, 3/4/6 magic, 5 heal). */
    /** The action's kind: 1 plain attack, 2 physical skill, 3, 4 and 6 magic, 5 on the own side. */
    public int skillId, level, attManager;
    public boolean usingSkill, frontHit, skillActive;
    public int owner, cost, costReserve, ignoreDefense, row, rowCount, attackFrame, guard;
    /** Hits taken in this action and the cap of hits one action deals. */
    public int hits, maxHits;
    public boolean targeted, highlighted, marked;
    public boolean facingLeft, hit, hurt, knockedOut, rollFlag, defending, shielded;

    /** Status 1 bleed .. 5 paralysis, 7 none; statusValues[5][] its timed values. */
    public int stance = 7;
    public int[][] statusValues = new int[5][];
    /** Timed stat values (buffs), one row per stat. */
    public int[][] slots = new int[9][];
    public int statusValue, attackBonus, magBonus, bonus, baseBonus, boostValue, hpDelta;
    public boolean boosted;

    /** Damage taken and not yet applied to the unit (settled by draw). */
    public int hp;
    /** HP and MP to restore (setHitValue / setHitValue2), settled by draw. */
    public int damage, gain;
    public int lastHitValue, displayValue, fixedDamage, comboDamage;

    /** The unit's HP is 0, refreshed by draw. */
    public boolean dead;

    public Combatant(SpriteSheet source) {
        super(source);
    }

    /** Points stats and info at the unit this combatant stands for. */
    protected final void wrap(Unit unit) {
        this.stats = unit;
        this.info = unit;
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

    /** setState under the names other parts of the battle use. */
    public final void setAction(int state) {
        setState(state);
    }

    public final void setAnim(int state) {
        setState(state);
    }

    public final void setPose(int state) {
        setState(state);
    }

    /** Animation.setSequence under other names. */
    public final void setAnim(int sequence, byte mode) {
        setSequence(sequence, mode);
    }

    public final void setAnimation(int sequence, byte mode) {
        setSequence(sequence, mode);
    }

    /** Animation.setMode (0 loops, 1 and 2 stop on the last frame) under other names. */
    public final void setAnimation(byte mode) {
        setMode(mode);
    }

    public final void setDirection(byte mode) {
        setMode(mode);
    }

    public final void setFacing(byte mode) {
        setMode(mode);
    }

    public final void setLayer(byte mode) {
        setMode(mode);
    }

    /** Animation.getFrame and getSequence under other names. */
    public final int currentFrame() {
        return getFrame();
    }

    public final int currentTick() {
        return getFrame();
    }

    public final int getAction() {
        return getSequence();
    }

    public final int getAnimation() {
        return getSequence();
    }

    /** Animation.isFinished under other names. */
    public final boolean isDone() {
        return isFinished();
    }

    public final boolean isAnimationDone() {
        return isFinished();
    }

    /** Hit boxes in the current frame (Animation.getValue). */
    public final int getMarkerCount() {
        return getValue();
    }

    public final int boxCount() {
        return getValue();
    }

    public final int getEffectCount() {
        return getValue();
    }

    public final int size() {
        return getValue();
    }

    public final int pendingHits() {
        return getValue();
    }

    /**
     * Field k of hit box i in the current frame (Animation.valueAt): 1 the flag (1 attacker box, 0
     * target box), 2 to 5 x, y, w, h.
     */
    public final short boxValue(int i, byte k) {
        return valueAt(i, k);
    }

    public final short getMarker(int i, byte k) {
        return valueAt(i, k);
    }

    public final short getEffectValue(int i, byte k) {
        return valueAt(i, k);
    }

    /** Width of the first frame of a sequence (Animation.randomIndex). */
    public final int frameWidth(int sequence) {
        return randomIndex(sequence);
    }

    public final int getWidth(int sequence) {
        return randomIndex(sequence);
    }

    /** Height of the first frame of a sequence (Animation.randomOffset). */
    public final int frameHeight(int sequence) {
        return randomOffset(sequence);
    }

    public final int getHeight(int sequence) {
        return randomOffset(sequence);
    }

    public final int getFrameHeight(int sequence) {
        return randomOffset(sequence);
    }

    public final int getOffset(int sequence) {
        return randomOffset(sequence);
    }

    /** The sheet (Animation.getSource) under other names. */
    public final SpriteSheet getSprite() {
        return getSource();
    }

    public final SpriteSheet getLayer() {
        return getSource();
    }

    public final SpriteSheet getImage() {
        return getSource();
    }

    /** Attack with the timed bonus. */
    public int getAttack() {
        return stats.getAttackPower() + attackBonus;
    }

    public final int attack() {
        return getAttack();
    }

    public final int attackPower() {
        return getAttack();
    }

    /** Magic power: the unit's attack power plus the magic bonus. */
    public int magic() {
        return stats.getAttackPower() + magBonus;
    }

    public int defense() {
        return stats.getDefense() + statusValue;
    }

    /**
     * Height above the unit's row of its label number slot (the evade text): stacked texts sit 14 px
     * apart, as addDamageText stacks them.
     */
    public int labelFor(int slot) {
        return slot * 14;
    }

    /**
     * One frame of this combatant: applies the pending damage and healing to its unit, then draws the
     * current frame at x, y (edgeOffset higher when elevated) and advances the animation.
     */
    public void draw(Graphics g) {
        if (stats != null) {
            // Units keep their current HP in initialHp (Hero and Monster); a hero keeps its MP in
            // goldBonus, capped by expBonus.
            stats.initialHp = stats.initialHp - hp + damage;
            hp = 0;
            damage = 0;
            if (stats.initialHp > stats.maxHp) {
                stats.initialHp = stats.maxHp;
            }
            if (stats.initialHp < 0) {
                stats.initialHp = 0;
            }
            if (stats instanceof Hero) {
                stats.goldBonus = Math.min(stats.goldBonus + gain, stats.expBonus);
            }
            gain = 0;
            dead = stats.initialHp <= 0;
        }
        if (hidden || getSource() == null) {
            return;
        }
        draw(g, x + offsetX, y - (elevated || hasBanner ? BattleController.edgeOffset : 0));
        advance();
    }
}
