/*
 * Creates short-lived battle actors. Every constructor path goes through Effect(SpriteSheet), so
 * each effect wraps a fresh Monster as its unit. The positioned forms also record the position as
 * the home point, and the last form sets the play mode.
 */
package com.game.battle;

import com.app.core.model.Monster;
import com.app.gfx.SpriteSheet;

import javax.microedition.lcdui.Image;

/**
 * A short-lived Combatant: a hit spark, a projectile, a damage number, a status text or (with no
 * sheet) a queued message. kind tells BattleController.paint how to draw it; state 11 removes it.
 */
public class Effect extends Combatant {

    /** Motion: per-tick steps, drift and the height it flies to. */
    public int speedY, driftX, driftY, targetY, startX, heading, order;
    /** A rising text: its first x step and rise speed; life is its height above y (it ends at 0). */
    public int initialSpeed, initialVelocity, speedStep, life, duration;
    /** The skill that made it and the stage of a multi-part effect. */
    public int sourceId, ownerKind, stage, amount, stackIndex, halfHeight, behavior, animation, transform;
    public int effectKind, type;
    public boolean flip, attached, arcing, flipped, bouncing, landed, leader, fadeIn, finalPart;
    public boolean opening, fromHero, dealsDamage, endsTurn, visible;
    /** Message entries: text or image cell, its size and colours. */
    public String text;
    public Image image;
    public int width, height, color, blinkColor, tintColor, labelOffset;

    /**
     * The battle looks units up by team over every actor, effects included, so an effect carries
     * an empty unit of no team (0; heroes are 1 to 3, monsters 4 to 7).
     */
    public Effect(SpriteSheet source) {
        super(source);
        // Because the Monster is new, draw settles any pending HP on it and never on a real unit.
        wrap(new Monster());
    }

    /** Placed at x, y; y is also its depth row (homeY). */
    public Effect(SpriteSheet source, int x, int y) {
        // Chains to the sheet-only constructor so the empty unit is always wrapped first.
        this(source);
        this.x = x;
        this.y = y;
        // homeX and homeY keep the placement, which a screenSpace effect is still sorted by after
        // x and y move.
        this.homeX = x;
        this.homeY = y;
    }

    /** As Effect(source, x, y), played in the given mode. */
    public Effect(SpriteSheet source, int x, int y, byte mode) {
        this(source, x, y);
        setMode(mode);
    }
}
