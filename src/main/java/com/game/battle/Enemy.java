/*
 * Builds the battle copy of a monster and drives its exit. Each draw first settles HP through
 * Combatant.draw, then moves a dead idle monster into its falling state and, once that sequence
 * finishes, into the finished state.
 */
package com.game.battle;

import com.app.core.model.Monster;
import com.app.gfx.Animation;
import javax.microedition.lcdui.Graphics;

/**
 * A monster on the battle field: plays the monster's sheet and wraps its Monster, reached as
 * monster (and, as a Unit, stats).
 */
public class Enemy extends Combatant {

    public Monster monster;
    /** The controller that set this monster up. */
    public BattleController battle;

    public boolean elite, stationary, healUsed, recovering, resting, noRetreat, multiHit;
    public boolean rewarded, doubleExp, dropped, transformable, stoned;
    public int faceSkill, transformMode, faceTarget, targetType, spreadMode, dir, shots;
    /** The hit-reaction shake and the damage taken, shown once the shake has settled. */
    public int shakeOffset, totalDamage, shownDamage, storedDamage, hpBonus, actionValue;

    /** The battle copy of a monster: a new Animation on the monster's sheet, idle. */
    public Enemy(Animation animation, Monster monster, BattleController battle) {
        super(animation.getSource());
        this.monster = monster;
        wrap(monster);
        this.battle = battle;
        this.targetable = true;
        setState(0);
    }

    /**
     * Draws the monster. A monster whose HP is gone falls (state 8, played once) once its hit
     * reaction is over, and then leaves the field (state 11, taken off the lists by the battle).
     */
    public void draw(Graphics g) {
        super.draw(g);
        // Only an idle monster starts falling, so a monster killed mid-action or mid-reaction
        // keeps its state until it returns to 0.
        if (dead && state == 0) {
            // The mode is set before setState so the fall sequence starts in mode 1.
            setMode((byte) 1);
            setState(8);
        } else if (state == 8 && isFinished()) {
            // Assigned directly rather than through setState, so no new sequence is started.
            state = 11;
        }
    }

    /** Projectiles fired for this many shots: one each, at least one. */
    public int countProjectiles(int shots) {
        // Zero or a negative count still fires one shot: 0 gives 1, and 3 gives 3.
        return shots > 0 ? shots : 1;
    }
}
