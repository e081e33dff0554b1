package com.game.battle;

import com.app.gfx.Animation;
import com.app.gfx.Gfx;
import com.app.gfx.ObjectList;
import com.app.gfx.SpriteSheet;
import dream.Game;

public final class BattleController {
    private static int soundId;
    private static boolean soundMuted;
    private static ObjectList actors;
    /**
     * Cleared at the end of every action.
     */
    public static ObjectList turnQueue;
    private static int flashColor;
    public static boolean paused;
    private static boolean soundLooping;
    private static int screenWidth = 240;
    /**
     * Extra height for skill-27 bursts on targets that face left.
     */
    public static int liftHeight = 20;
    private int shakeTimer;
    private boolean active;
    private ObjectList allies;
    private ObjectList enemies;
    private ObjectList effects;
    private SpriteSheet sparkSheet;
    private boolean impactPending;
    private int step;
    private SpriteSheet effectSheet;
    private boolean skillActive;
    public int phase;
    private int x;
    public boolean autoMode = false;
    private int cursor = 0;
    /**
     * fieldTop and fieldBottom bound the skill-24 beam, glow and spark positions.
     */
    private int fieldTop = 42;
    private int centerY = 118;
    private int fieldBottom = 260;
    /**
     * Restored to 5 at the end of every action.
     */
    private int turnDelay = 5;

    // Advances the current action of the acting unit by one tick, depending on its action type and skill.
    private void runAction(Enemy2 actor) {
        // Only skill 24's end-of-turn scan uses index, and that scan relies on it starting at 0.
        int index = 0;
        // The label lets the skill-27 contact branch leave the whole switch at once. That skips
        // the done recount and the teardown for that tick.
        action: switch (actor.actionType) {
            case 1:
                {
                    Enemy target = null;
                    // Outside auto mode the scan keeps the last living enemy and records its slot
                    // in enemies.index. Auto mode reuses whatever slot enemies.index already
                    // holds.
                    if (!autoMode) {
                        for (int i = 0; i < enemies.size(); i++) {
                            if (((Enemy) enemies.get(i)).alive) {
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
                        if (Gfx.randomRange(0, 100) < hitChance(actor, target)) {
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
                        resetUnits(enemies);
                        actor.x -= 2;
                        loadSprite(actor.body.spriteId());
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
                        actor.setDirection((byte) 1);
                        actor.setPose(3);
                        actor.x += 4;
                        break;
                    }
                    if (actor.timer > 3) {
                        // A contact counts at most once per animation frame. lastTick holds the
                        // frame that last landed, so several ticks on one frame do not repeat the
                        // blow. hitsDone caps the blows at hitsTotal.
                        if (collides(actor, target) && actor.lastTick != actor.getFrame()) {
                            if (target.hit && target.actionState != 6) {
                                target.x = dodgeOffset + target.x;
                                showEvade(target);
                            } else if (target.hitsDone < actor.hitsTotal) {
                                applyHit(actor, target, false, true);
                                target.hitsDone++;
                            }
                            actor.lastTick = actor.getFrame();
                        }
                        if (actor.isFinished()) {
                            target.x = target.homeX;
                            // finishActor runs from tick 15 onward; the full reset waits for tick
                            // 16.
                            if (actor.timer >= 15) {
                                finishActor(actor);
                            }
                            if (actor.timer >= 16) {
                                actor.setDirection((byte) 0);
                                actor.setPose(0);
                                actor.lastTick = 0;
                                if (actor.statusActive) {
                                    actor.statusActive = false;
                                    actor.statusTimer = 0;
                                }
                                finishActor(actor);
                                finishTarget(target);
                                actor.hit = false;
                                target.hit = false;
                                actor.state = 1;
                                // state 1 with timer 0 ends the action. The timer must return to 0
                                // because the hit roll and the numbered steps count from the first
                                // increment.
                                actor.timer = 0;
                                turnDelay = 5;
                                endAction(actor);
                                turnQueue.clear();
                                if (autoMode) {
                                    x = 0;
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
                        if (((Enemy) enemies.get(i)).alive) {
                            enemies.index = i;
                            target = (Enemy) enemies.get(i);
                            target.lastTick = -1;
                        }
                    }
                    // Timeline: ticks 1-5 and 8 only update the caster. Tick 6 sets up, 7
                    // approaches, 9 turns and steps forward, and from 10 on contacts and effects
                    // are processed.
                    actor.timer++;
                    updateCaster(actor);
                    // Setup runs once at tick 6. The skill value is looked up in Game.stats by
                    // skill and level, the cost is charged, and done/started flags are cleared.
                    // Only skills 22 and 25 set skillActive.
                    if (actor.timer == 6) {
                        actor.baseValue = Game.stats.lookup(actor.skillId, actor.level);
                        actor.value = actor.baseValue;
                        applySkillCost(actor);
                        startCast(actor);
                        resetUnits(enemies);
                        resetUnits(allies);
                        actor.done = false;
                        actor.started = false;
                        actor.lastTick = -1;
                        target.done = false;
                        target.started = false;
                        actor.x -= 2;
                        if (actor.skillId != 25 && actor.skillId != 22) {
                            break;
                        }
                        skillActive = true;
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
                        actor.setDirection((byte) 1);
                        actor.setPose(3);
                        actor.x += 4;
                        break;
                    }
                    if (actor.timer > 9) {
                        if (actor.subType == 0) {
                            if (collides(actor, target) && actor.lastTick != actor.getFrame()) {
                                actor.lastTick = actor.getFrame();
                                if (target.hit && target.actionState != 6) {
                                    target.x = target.x;
                                } else if (target.hitsDone < actor.hitsTotal) {
                                    applyHit(actor, target, false, true);
                                    target.hitsDone++;
                                    if (actor.skillId == 22 && !soundMuted) {
                                        playSound(12, false);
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
                            if (onHitFrame(actor) && !actor.done && actor.lastTick != actor.getFrame()) {
                                for (int i = 0; i < enemies.size(); i++) {
                                    Combatant unit = (Enemy) enemies.get(i);
                                    if (unit.alive && unit.hitsDone < actor.hitsTotal) {
                                        spawnHitEffect(unit, i, actor.skillId);
                                    }
                                }
                                actor.lastTick = actor.getFrame();
                            }
                            for (int i = 0; i < enemies.size(); i++) {
                                target = (Enemy) enemies.get(i);
                                if (target.alive) {
                                    for (int j = 0; j < effects.size(); j++) {
                                        Effect effect = (Effect) effects.get(j);
                                        // Effects of kind -17 are matched to an enemy through
                                        // targetIndex, the enemy's slot in the list.
                                        if (effect.kind == -17 && effect.targetIndex == i) {
                                            effect.timer++;
                                            if (effect.size() > 0) {
                                                for (int k = 0; k < effect.size(); k++) {
                                                    if (effect.valueAt(k, (byte) 1) == 0) {
                                                        impactPending = true;
                                                    }
                                                }
                                            }
                                            // One hit per new effect frame while overlapping,
                                            // capped at hitsTotal. Reaching the cap marks that
                                            // enemy done.
                                            if (effect.lastTick != effect.getFrame() && effectHits(effect, target)) {
                                                effect.lastTick = effect.getFrame();
                                                if (target.hitsDone < actor.hitsTotal) {
                                                    applyHit(actor, target, true, true);
                                                    target.hitsDone++;
                                                }
                                                if (target.hitsDone == actor.hitsTotal) {
                                                    target.done = true;
                                                }
                                            }
                                            // A finished effect marks both its enemy and the actor
                                            // done, even if hits remain.
                                            if (effect.isFinished()) {
                                                effect.setPose(11);
                                                ((Enemy) enemies.get(effect.targetIndex)).done = true;
                                                actor.done = true;
                                            }
                                            if (!soundMuted && !actor.done && effect.size() > 0) {
                                                playSound(6, false);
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
                            finishActor(actor);
                            actor.x -= 2;
                        }
                        if (actor.timer >= 27) {
                            skillActive = false;
                            actor.setDirection((byte) 0);
                            actor.setPose(0);
                            if (actor.statusActive) {
                                actor.statusActive = false;
                                actor.statusTimer = 0;
                            }
                            actor.lastTick = 0;
                            target.lastTick = 0;
                            resetUnits(allies);
                            resetUnits(enemies);
                            if (target != null) {
                                finishTarget(target);
                            }
                            finishActor(actor);
                            actor.state = 1;
                            actor.timer = 0;
                            turnDelay = 5;
                            endAction(actor);
                            turnQueue.clear();
                            if (autoMode) {
                                x = 0;
                            }
                        }
                    }
                    break;
                }
            case 3:
                if (actor.skillId == 13) {
                    castSkillVariant(actor);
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
                        castAltSkill(actor);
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
                                if (((Enemy) enemies.get(i)).alive) {
                                    target = (Enemy) enemies.get(i);
                                    break;
                                }
                                i++;
                            }
                            // For this skill updateCaster runs only at tick 1.
                            if (actor.timer == 1) {
                                skillActive = true;
                                updateCaster(actor);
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
                                startCast(actor);
                                target.lastTick = -1;
                                resetUnits(enemies);
                                actor.baseValue = Game.stats.lookup(actor.skillId, actor.level);
                                actor.value = actor.baseValue;
                                applySkillCost(actor);
                                Effect effect = new Effect(effectSheet, target.x + target.frameWidth(0) / 2, target.y + 1);
                                effect.y -= 5;
                                effect.flip = true;
                                effect.setDirection((byte) 1);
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
                                                follow.setDirection((byte) 0);
                                                follow.setSequence(1, (byte) 0);
                                                follow.owner = actor.skillId;
                                                follow.opening = false;
                                                follow.fromHero = true;
                                                effects.add(follow);
                                                actors.add(follow);
                                                target.lastTick = 0;
                                                setVisible(false);
                                                flashColor = 16777215;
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
                                                    finale.setDirection((byte) 2);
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
                                                if (target.hitsDone < actor.hitsTotal) {
                                                    int hitsDone = target.hitsDone;
                                                    int hitsTotal = actor.hitsTotal;
                                                    applyHit(actor, target, true, false);
                                                    target.hitsDone++;
                                                }
                                            }
                                            if (effect.size() > 0 && !onEffectHitFrame(effect)) {
                                                impactPending = true;
                                            }
                                            // When the finale ends, every effect of this skill is
                                            // switched to pose 11 at once.
                                            if (effect.isFinished()) {
                                                actor.done = true;
                                                for (int k = 0; k < effects.size(); k++) {
                                                    Effect other = (Effect) effects.get(k);
                                                    if (other.owner == actor.skillId) {
                                                        other.setPose(11);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                // Teardown waits for both done and tick 41 or later. A pending
                                // hpBonus is added to hp once and cleared, so it cannot be added
                                // twice.
                                if (actor.done && actor.timer > 40) {
                                    if (target.hpBonus != 0) {
                                        target.hp += target.hpBonus;
                                        target.hpBonus = 0;
                                    }
                                    endTurn();
                                    actor.getSource().start(actor.body.getId(), 0);
                                    actor.busy = false;
                                    finishTarget(target);
                                    skillActive = false;
                                    if (target != null) {
                                        target.lastTick = 0;
                                        Animation.debug = false;
                                        target.started = false;
                                        target.done = false;
                                        resetUnits(enemies);
                                    }
                                    Animation.debug = false;
                                    if (actor.statusActive) {
                                        actor.statusActive = false;
                                        actor.statusTimer = 0;
                                    }
                                    actor.lastTick = 0;
                                    finishActor(actor);
                                    actor.setPose(0);
                                    actor.setDirection((byte) 0);
                                    actor.state = 1;
                                    actor.timer = 0;
                                    turnDelay = 5;
                                    endAction(actor);
                                    if (autoMode) {
                                        x = 0;
                                    }
                                    turnQueue.clear();
                                }
                            }
                            break;
                        }
                    case 24:
                        actor.timer++;
                        updateCaster(actor);
                        if (actor.timer == 6) {
                            resetUnits(allies);
                            resetUnits(enemies);
                            startCast(actor);
                            actor.setDirection((byte) 1);
                            actor.setPose(4);
                            actor.baseValue = Game.stats.lookup(actor.skillId, actor.level);
                            actor.value = actor.baseValue;
                            applySkillCost(actor);
                            actor.lastTick = 0;
                            skillActive = true;
                            flashColor = 16777215;
                            break;
                        }
                        if (actor.timer > 6) {
                            // The opening effect spawns once, guarded by actor.started, one frame
                            // width left of the actor's home. Its y is fieldTop plus four frame
                            // heights, e.g. 42 + 4 * 10 = 82 for a 10 px frame.
                            if (!actor.started && onHitFrame(actor) && actor.lastTick != actor.getFrame()) {
                                actor.lastTick = actor.getFrame();
                                Effect effect = new Effect(effectSheet, actor.homeX - actor.frameWidth(actor.getSequence()), actor.homeY + 1);
                                effect.y = this.fieldTop + (effect.frameHeight(effect.getSequence()) << 2);
                                effect.flip = true;
                                effect.fromHero = true;
                                effect.owner = actor.skillId;
                                effect.kind = 4;
                                effect.setDirection((byte) 1);
                                effect.setSequence(0, (byte) 1);
                                effects.add(effect);
                                actors.add(effect);
                                actor.started = true;
                            }
                            for (int i = 0; i < effects.size(); i++) {
                                Effect effect = (Effect) effects.get(i);
                                if (effect.owner == 24) {
                                    if (effect.fromHero) {
                                        if (effect.size() > 0) {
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
                                            beam.setDirection((byte) 2);
                                            beam.setSequence(1, (byte) 2);
                                            beam.owner = actor.skillId;
                                            beam.kind = 4;
                                            beam.subType = 1;
                                            effects.add(beam);
                                            actors.add(beam);
                                            playSound(6, true);
                                            soundLooping = true;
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
                                                    strike.setDirection((byte) 0);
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
                                                    glow.setDirection((byte) 0);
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
                                                        spark.setDirection((byte) 2);
                                                        spark.setSequence(0, (byte) 2);
                                                        effects.add(spark);
                                                        actors.add(spark);
                                                    }
                                                    // After 30 ticks the strike switches to done: timer
                                                    // restarts at 4, visibility returns, and
                                                    // soundLooping clears.
                                                    if (effect.timer > 30) {
                                                        effect.done = true;
                                                        effect.timer = 4;
                                                        setVisible(true);
                                                        flashColor = 16777215;
                                                        soundLooping = false;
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
                                                        if (unit.alive) {
                                                            applyHit(actor, unit, true, true);
                                                        }
                                                    }
                                                    actor.done = true;
                                                    for (int j = 0; j < effects.size(); j++) {
                                                        Effect other = (Effect) effects.get(j);
                                                        if (other.owner == 24) {
                                                            other.setPose(11);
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
                                skillActive = false;
                                Animation.debug = false;
                                actor.lastTick = 0;
                                finishActor(actor);
                                actor.setPose(0);
                                actor.setDirection((byte) 0);
                                actor.state = 1;
                                actor.timer = 0;
                                if (actor.statusActive) {
                                    actor.statusActive = false;
                                    actor.statusTimer = 0;
                                }
                                turnDelay = 5;
                                endAction(actor);
                                if (autoMode) {
                                    x = 0;
                                }
                                turnQueue.clear();
                                // With an empty effect list the turn ends at once.
                                if (effects.size() == 0) {
                                    endTurn();
                                } else {
                                    // endTurn is reached only if the scan walks to the last effect
                                    // without meeting one owned by this skill. An owned effect
                                    // anywhere in the list stops the loop first, so endTurn is
                                    // skipped while any skill-24 effect remains.
                                    for (; index < effects.size() && ((Effect) effects.get(index)).owner != actor.skillId; index++) {
                                        if (index == effects.size() - 1) {
                                            endTurn();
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
                                if (((Enemy) enemies.get(i)).alive) {
                                    target = (Enemy) enemies.get(i);
                                    break;
                                }
                                i++;
                            }
                            actor.timer++;
                            updateCaster(actor);
                            if (actor.timer == 6) {
                                actor.getSource().release();
                                actor.busy = true;
                                resetUnits(enemies);
                                startCast(actor);
                                skillActive = true;
                                applySkillCost(actor);
                                actor.baseValue = Game.stats.lookup(actor.skillId, actor.level);
                                actor.value = actor.baseValue;
                                Effect effect = new Effect(effectSheet, actor.x, actor.y);
                                effect.owner = actor.skillId;
                                effect.setDirection((byte) 2);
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
                                                effect.setPose(11);
                                                Effect blast = new Effect(effectSheet, target.x + target.frameWidth(target.getSequence()), target.y + 1);
                                                blast.owner = actor.skillId;
                                                if (target.profile.id == 3005) {
                                                    blast.x -= target.frameWidth(target.getSequence()) / 2;
                                                }
                                                blast.setDirection((byte) 2);
                                                blast.setSequence(1, (byte) 2);
                                                blast.fromHero = false;
                                                effects.add(blast);
                                                actors.add(blast);
                                            }
                                        } else {
                                            if (effect.size() > 0 && !onEffectHitFrame(effect)) {
                                                setVisible(false);
                                                flashColor = 16777215;
                                                shakeTimer = 4;
                                            }
                                            // Only the last hit of the series uses (false, true);
                                            // earlier hits use (true, false). hitsTotal 3 gives
                                            // two of the first kind and then one of the second.
                                            if (effectHits(effect, target) && effect.lastTick != effect.getFrame() && target.hitsDone < actor.hitsTotal) {
                                                if (target.hitsDone == actor.hitsTotal - 1) {
                                                    applyHit(actor, target, false, true);
                                                } else {
                                                    applyHit(actor, target, true, false);
                                                }
                                                if (!soundMuted) {
                                                    playSound(6, false);
                                                }
                                                target.hitsDone++;
                                            }
                                            // A pending hpBonus is added to hp once and cleared
                                            // when the blast ends.
                                            if (effect.isFinished()) {
                                                actor.done = true;
                                                if (target.hpBonus != 0) {
                                                    target.hp += target.hpBonus;
                                                    target.hpBonus = 0;
                                                }
                                            }
                                        }
                                    }
                                }
                                // Skill 28 waits until tick 71 before tearing down.
                                if (actor.done && actor.timer > 70) {
                                    endTurn();
                                    actor.getSource().start(actor.body.getId(), 0);
                                    actor.busy = false;
                                    skillActive = false;
                                    if (target != null) {
                                        target.lastTick = 0;
                                        Animation.debug = false;
                                        target.started = false;
                                        target.done = false;
                                    }
                                    Animation.debug = false;
                                    actor.lastTick = 0;
                                    finishActor(actor);
                                    actor.setPose(0);
                                    actor.setDirection((byte) 0);
                                    actor.state = 1;
                                    actor.timer = 0;
                                    if (actor.statusActive) {
                                        actor.statusActive = false;
                                        actor.statusTimer = 0;
                                    }
                                    turnDelay = 5;
                                    endAction(actor);
                                    if (autoMode) {
                                        x = 0;
                                    }
                                    turnQueue.clear();
                                }
                            }
                            break;
                        }
                    case 34:
                        {
                            actor.timer++;
                            updateCaster(actor);
                            int i = 0;
                            Combatant target;
                            while (true) {
                                if (i >= enemies.size()) {
                                    target = null;
                                    break;
                                }
                                if (((Enemy) enemies.get(i)).alive) {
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
                                resetUnits(enemies);
                                startCast(actor);
                                skillActive = true;
                                applySkillCost(actor);
                                actor.done = false;
                                actor.started = false;
                                actor.baseValue = Game.stats.lookup(actor.skillId, actor.level);
                                actor.value = actor.baseValue;
                                actor.x -= 2;
                                Effect effect = new Effect(effectSheet, actor.x, actor.y + 1);
                                // The effect is placed half the actor's frame width left of it,
                                // after the 2 px step: width 30 gives actor.x - 15.
                                effect.x = actor.x - actor.frameWidth(actor.getSequence()) / 2;
                                effect.y = actor.y;
                                effect.fromHero = true;
                                effect.owner = actor.skillId;
                                effect.setDirection((byte) 1);
                                effect.setSequence(0, (byte) 1);
                                effect.kind = -15;
                                actors.add(effect);
                                effects.add(effect);
                                flashColor = 16777215;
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
                                                front.setDirection((byte) 2);
                                                front.setSequence(1, (byte) 2);
                                                front.owner = actor.skillId;
                                                front.kind = -15;
                                                effects.add(front);
                                                actors.add(front);
                                                Effect back = new Effect(effectSheet, target.x, target.y);
                                                back.setDirection((byte) 0);
                                                back.setSequence(2, (byte) 0);
                                                back.owner = actor.skillId;
                                                back.kind = -15;
                                                effects.add(back);
                                                actors.add(back);
                                            }
                                            // shakeTimer is only set while it is 0, so a running
                                            // shake is not restarted.
                                            if (effect.size() > 0 && !onEffectHitFrame(effect) && shakeTimer == 0) {
                                                shakeTimer = 6;
                                            }
                                        } else if (actor.started) {
                                            if (effect.size() > 0 && !onEffectHitFrame(effect) && shakeTimer == 0) {
                                                shakeTimer = 6;
                                            }
                                            // The finish check comes before the hit check, so a
                                            // hit on the effect's final frame still lands in the
                                            // tick where done is set.
                                            if (effect.isFinished()) {
                                                actor.done = true;
                                                for (int k = 0; k < effects.size(); k++) {
                                                    Effect other = (Effect) effects.get(k);
                                                    if (other.owner == 34) {
                                                        other.setPose(11);
                                                    }
                                                }
                                            }
                                            if (onEffectHitFrame(effect) && effect.lastTick != effect.getFrame()) {
                                                effect.lastTick = effect.getFrame();
                                                if (target.hitsDone < actor.hitsTotal) {
                                                    applyHit(actor, target, true, true);
                                                    target.hitsDone++;
                                                    if (!soundMuted) {
                                                        playSound(24, false);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                if (actor.timer > 40 && actor.done) {
                                    skillActive = false;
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
                                    finishActor(actor);
                                    actor.setPose(0);
                                    actor.setDirection((byte) 0);
                                    actor.state = 1;
                                    actor.timer = 0;
                                    turnDelay = 5;
                                    endAction(actor);
                                    if (autoMode) {
                                        x = 0;
                                    }
                                    turnQueue.clear();
                                    endTurn();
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
                    castOnGroup(enemies, actor);
                    break;
                }
                castOnGroup(allies, actor);
                break;
            case 6:
                actor.timer++;
                updateCaster(actor);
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
                    startCast(actor);
                    actor.setDirection((byte) 1);
                    actor.setPose(4);
                    if (!autoMode) {
                        actor.baseValue = Game.stats.lookup(actor.skillId, actor.level);
                        actor.value = actor.baseValue;
                        applySkillCost(actor);
                    }
                    resetUnits(enemies);
                    resetUnits(allies);
                    if (actor.skillId == 6) {
                        skillActive = true;
                    }
                    break;
                }
                if (actor.timer > 6) {
                    // Volleys are enabled from the first tick the caster reaches its hit frame.
                    if (!actor.started && onHitFrame(actor)) {
                        actor.started = true;
                        actor.lastTick = actor.getFrame();
                    }
                    // A volley fires only on ticks divisible by 4 (8, 12, 16, ...), and only after
                    // the caster's hit frame has first been reached.
                    if (actor.started && (actor.timer % 4 == 0) & !actor.done && actor.hitsDone < actor.hitsTotal) {
                        for (int i = 0; i < enemies.size(); i++) {
                            Combatant unit = (Enemy) enemies.get(i);
                            if (unit.alive) {
                                Effect effect = new Effect(effectSheet, actor.x, actor.y + 1);
                                effect.setDirection((byte) 0);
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
                            // actor.hitsDone grows once per enemy slot, living or not, and the cap
                            // is only checked before a volley. So volleys = hitsTotal / slots,
                            // rounded up. With 3 slots and hitsTotal 4, the first volley leaves 3,
                            // the second leaves 6, and no third fires.
                            actor.hitsDone++;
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
                                effect.setPose(11);
                                actor.done = true;
                            }
                            // Only skill 17 loops sound 6 while its projectiles fly.
                            if (!soundMuted && !actor.done && effect.size() > 0 && !soundMuted && actor.skillId == 17) {
                                playSound(6, true);
                            }
                        }
                    }
                    for (int i = 0; i < enemies.size(); i++) {
                        Enemy target = (Enemy) enemies.get(i);
                        if (target.alive) {
                            for (int j = 0; j < effects.size(); j++) {
                                Effect effect = (Effect) effects.get(j);
                                if (effect.kind == -13 && effect.targetIndex == i) {
                                    if (effect.size() > 0) {
                                        for (int k = 0; k < effect.size(); k++) {
                                            if (effect.valueAt(k, (byte) 1) == 0) {
                                                // A zero in slot 1 of any entry flags impactPending.
                                                // The exception is an effect owned by skill 6, or
                                                // skill 21 acting: that case starts looping sound 12
                                                // instead, and soundLooping keeps it from restarting
                                                // every tick.
                                                if (effect.owner != 6 && actor.skillId != 21) {
                                                    impactPending = true;
                                                } else if (!soundMuted && !soundLooping) {
                                                    playSound(12, true);
                                                    soundLooping = true;
                                                }
                                            }
                                        }
                                    }
                                    // Nothing here limits hits per frame. A projectile overlapping
                                    // its target hits on every tick of overlap until
                                    // target.hitsDone reaches actor.hitsTotal. Only a contact
                                    // after the cap marks the target done.
                                    if (effectHits(effect, target)) {
                                        if (effect.owner == 27 && effect.fromHero) {
                                            Effect burst = new Effect(effectSheet, target.x, target.y + 1);
                                            // The burst sits half the target's frame height above
                                            // the burst's homeY, and liftHeight (20) higher again
                                            // when the target faces left. Example: frame height
                                            // 40, facing left gives homeY - 20 - 20 = homeY - 40.
                                            burst.y = burst.homeY - (target.facingLeft ? liftHeight : 0) - target.frameHeight(target.getSequence()) / 2;
                                            burst.flip = true;
                                            burst.setDirection((byte) 2);
                                            burst.setSequence(1, (byte) 2);
                                            burst.owner = actor.skillId;
                                            burst.targetIndex = enemies.indexOf(target);
                                            burst.kind = -13;
                                            burst.lastTick = 0;
                                            effects.add(burst);
                                            actors.add(burst);
                                            effect.setPose(11);
                                            // A skill-27 projectile deals no damage itself. On
                                            // contact it spawns a burst of the same kind and slot
                                            // that carries the hits, and the projectile is
                                            // switched to pose 11.
                                            break action;
                                        }
                                        if (target.hitsDone < actor.hitsTotal) {
                                            applyHit(actor, target, true, true);
                                            target.hitsDone++;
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
                            if (unit.alive) {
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
                        endTurn();
                        if (actor.statusActive) {
                            actor.statusActive = false;
                            actor.statusTimer = 0;
                        }
                        soundLooping = false;
                        finishActor(actor);
                        actor.setPose(0);
                        actor.setDirection((byte) 0);
                        actor.state = 1;
                        actor.timer = 0;
                        actor.lastTick = 0;
                        resetUnits(allies);
                        resetUnits(enemies);
                        skillActive = false;
                        turnDelay = 5;
                        endAction(actor);
                        resetUnits(enemies);
                        turnQueue.clear();
                        if (autoMode) {
                            x = 0;
                        }
                    }
                }
                break;
            default:
                break;
        }
    }
}
