/*
 * Builds the battle-side copy of a hero. The constructor takes the hero's sheet, wraps the Hero as
 * stats, marks the copy as a targetable hero-side unit and starts it idle. sheetPath rebuilds the
 * resource name of that sheet from the hero's id.
 */
package com.game.battle;

import com.app.core.model.Hero;
import com.app.gfx.Animation;

/**
 * A hero on the battle field: plays the hero's sheet, wraps the Hero (reached as profile, and
 * as a Unit as stats) and keeps the hero's menu and buff
 * state for this battle.
 */
public class BattleHero extends Combatant {

    public Hero profile;

    /** Command ring: 0 attack, 1 defend, 2 skill, 3 item, 4 shop (slot: the tutorial's choice). */
    public int menuIndex, menuLevel, selected;
    public int hitMode, slideSpeed, iconId, expBonus, expGain;
    /** Buff values of this turn and the timed tables' counters. */
    public int attack, magic, power, speed, defense, buffCount, buffTimer, statusCount, statusTimer;
    public int value, baseValue, basePower, pendingScore, totalScore, shownScore, stuck;
    public boolean aimed, locked, dying, evading, hitPending, special, statusActive, statusPending;

    /** The battle copy of a hero: a new Animation on the hero's sheet, idle, on the hero side. */
    public BattleHero(Animation animation, Hero profile) {
        super(animation.getSource());
        this.profile = profile;
        wrap(profile);
        this.front = true;
        this.targetable = true;
        // State 0 is idle, and setState starts its sequence on the sheet.
        setState(0);
    }

    /** The hero's sheet, /hero/NN.j10 with NN = id - 1000, to reload it after a release. */
    public String sheetPath() {
        int n = profile.unitId - 1000;
        // Ids below 1010 get a leading zero: 1003 gives /hero/03.j10 and 1012 gives /hero/12.j10.
        return "/hero/" + (n < 10 ? "0" : "") + n + ".j10";
    }
}
