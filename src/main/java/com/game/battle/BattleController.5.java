package com.game.battle;

import com.game.gfx.MathUtil;
import com.app.gfx.ObjectList;
import com.app.gfx.SpriteSheet;

/**
 * Runs the per-frame battle actions. Each updateTurn call advances the acting unit by one tick,
 * and every step is keyed to an exact tick value.
 */
public final class BattleController
{
    /**
     * Projectiles are retired once posX passes screenWidth + 20, which is beyond 260 with the
     * value set here.
     */
    private static int screenWidth                      = 240;
    /**
     * Effects spawned by an elevated actor are raised by this many pixels.
     */
    public static int edgeOffset          = 20;

    public boolean autoMode = false;

    private int                currentLevel             = 0;
    private int                anchorX                = 118;
    private int                anchorY                  = 260;
    private int idleTimer;
    private ObjectList                enemyList;
    private static ObjectList                actors;
    private ObjectList                effectList;
    private ObjectList                enemies;
    public static int             hitCount;
    public static int             missCount;
    /**
     * Read as x,y pairs. The 20 entries give skill 32 an eff_done_time of 14, so changing the
     * length shifts every later timing of that skill.
     */
    private short[] rtpMoveData = new short[] {
        (short)191, (short)177, (short)216, (short)218, (short)166, (short)128, (short)206, 
        (short)237, (short)191, (short)182, (short)174, (short)245, (short)216, (short)191, 
        (short)174, (short)223, (short)169, (short)181, (short)209, (short)232
    };

    /**
     * Read as x,y pairs. The 14 entries give seven spawns at ticks 14 to 20, and only the last one
     * is marked finalPart.
     */
    private short[] skalMoveData = new short[] {
        (short)181, (short)161, (short)149, (short)176, (short)177, (short)204, (short)215, 
        (short)180, (short)158, (short)230, (short)216, (short)243, (short)180, (short)253
    };
    
    private static boolean bonusTriggered;
    
    public static ObjectList         messageList;
    private SpriteSheet bodySprite;
    private SpriteSheet backLayer;
    private static int effectLevel;
    private static int pendingEffect;
    private static boolean active;
    private static int tint;
    public static boolean started;
    public boolean finished;
    private boolean hidedialgui;
    private boolean counterFlag;
    private int stepCount;
    private boolean attackLocked;
    public int index;
    private int actionMode                              = 5;
       
    /**
     * Call once per frame for the acting unit. Every branch finishes by setting tick back to 0,
     * phase to 1 and turnDone to true. The tick reset is required because the next action's setup
     * only runs when tick hits exact values such as 0, 3 or 6.
     */
    private void updateTurn(Enemy actor)
    {

		switch (actor.action)
		{
			case 1:
				// ============================
				// BASIC ATTACK
				Enemy2 target = (Enemy2) enemies.get(enemies.selectedIndex);
                
				 // The evasion roll happens only at tick 0, before the increment below, so it runs
				 // once per action. In auto mode there is no roll, and evading keeps whatever
				 // value it had before.
				 if (actor.tick == 0) {
                    if (autoMode == false)
                    {
                        int possible = MathUtil.randomRange(0, 100);
                        if (possible < this.calcMoveCost(actor, target)) {
                            target.evading = true;
                        }
                        else {
                            target.evading = false;
                        }
                        // Condition 3 always cancels an evasion, whatever the roll gave.
                        if (target.condition == 3) {
                            target.evading = false;
                        }
                    }
                }
				
				// This is recomputed every tick: half the target's frame-0 width while it evades,
				// otherwise 0. A 40-pixel-wide target shifts 20 pixels on each dodge step.
				int moveAttackDef = target.evading ? target.getWidth(0) / 2 : 0;
			    // The increment comes after the tick-0 check, so the roll cannot repeat within
			    // this action.
			    actor.tick = actor.tick + 1;

				// ATTACK START
				if (actor.tick == 3) {
                    
                    clearFlags(enemies);
					
                    actor.maxHits  = 1;
                    actor.posX       = actor.posX + 2;
                    messageList.reset();
					showSkillIcon(actor.skill.getId());
					this.showMessage(false, "\u666e\u901a\u653b\u51fb", 16777215, 16777215);
				}

				else if (actor.tick == 4) {
                    if (!isBlocked(actor, target)) {
                        calcDamage(actor, target);
                    }
				}

				// ATTACK 2
				else if (actor.tick == 6) {

                    actor.setAnimation((byte)1);
                    actor.setState(3);
					actor.posX = actor.posX + 4;
				}

				// ATTACK 2 ANIM
				else if (actor.tick > 6) {

					// Comparing against lastFrame allows at most one hit test per animation frame.
					// Without it, a frame held for several ticks would hit several times.
					if (actor.lastFrame != actor.getFrame()) {
						if (collides(actor, target)) {
							actor.lastFrame = actor.getFrame();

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
                                target.posX = moveAttackDef + target.posX  ;
                                target.posY  = target.posY  - 2;
                                spawnEffect((BattleObject) target);
							}
                        }
					}

					if (actor.isAnimationDone() == true)	{

						// The reset is split over ticks 19 and 20 and uses equality checks. Each
						// step runs only if the animation is finished on that exact tick.
						if (actor.tick >= 18) {
							if (actor.tick == 18 + 1) {
                                resetPosition(target);
                                resetPosition(actor);
								actor.posX       = actor.posX + 2;
							}
							else if (actor.tick == 18 + 2) {
                                resetPosition(actor);
                                actor.setState(0);
								actor.setAnimation((byte)0);
								actor.posX       = actor.homeX;
                                actor.lastFrame  = 0;
                                actor.phase     = 1;
                                actor.tick   = 0;
								actor.setState(0);
                                actor.turnDone = true;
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

			// If several enemies are targeted, the last one wins and selectedIndex follows it. If
			// none is targeted, target stays null.
			for (int i = 0; i < enemies.size(); i++) {
                Enemy2 tmpTarget = (Enemy2)enemies.get(i);

				if (tmpTarget.targeted) {
					enemies.selectedIndex = i;
					target = (Enemy2)enemies.get(i);
				}
			}

            actor.tick   = actor.tick + 1;
            this.showKnockoutText((BattleObject) actor);

			// Tick 6 is the setup step. Skills 25 and 22 set attackLocked, and it is cleared again
			// in the end step below.
			if (actor.tick == 6) {
                actor.lastFrame = 0;
                this.createSprite(actor);
                clearFlags(enemies);
                actor.posX = actor.posX - 2;
                if ((actor.skillId == 25) || (actor.skillId == 22))
                {
                    attackLocked = true;
                }

			} else if (actor.tick == 7) {

                // Do attack on the selected target.
				if (target != null) {
                    if (!isBlocked(actor, target)) {
                        if (actor.targetType == 1) {
                          calcDamage(actor, target);
                        } else {
                            calcDamage(actor, target);
                        }
					}
				}

			} else if (actor.tick == 9) {
                int moveId = actor.skillId;
                actor.setAnimation((byte)1);
                actor.setState(3);
                actor.posX = actor.posX + 4;

			} else if (actor.tick > 9) {
	
				// Type 0 hits only the chosen target, through direct contact with the actor.
				if (actor.targetType == 0) {
					if (collides(actor, target)) {
						if (actor.lastFrame != actor.getFrame()) {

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
							actor.lastFrame = target.getFrame();
						}
					}
					if (actor.isAnimating() == false) {
						actor.posX = actor.posX - 2;
					}
				}
                else if (actor.targetType == 1) {
                    
                    // Once any enemy is done, the actor is marked done, which stops further buff
                    // spawning below.
                    for (int i = 0; i < enemies.size(); i++)
                    {
                        Enemy2 enemy = (Enemy2) enemies.get(i);
                        if (enemy.done == true)
                        {
                            actor.done = true;
                        }
                    }

                    // Skill 31 adds its buff once, on the first tick after 9. After that, the
                    // triggered flag routes it to the per-frame branch.
                    if ((actor.skillId == 31) && (actor.triggered == false))
                    {
                        int e_id = enemies.indexOf(target);
                        this.addBuffEffect(target, e_id, actor.skillId);
                        actor.triggered = true;
                    }
                    else if (canActThisTurn(actor) && (actor.done == false) && actor.lastFrame != actor.getFrame())
                    {
                        for (int i = 0; i < enemies.size(); i++)
                        {
                            BattleObject anTarget = (Enemy2) enemies.get(i);

                            if (anTarget.targeted)
                            {

                                if (anTarget.hits < actor.maxHits)
                                {
                                    this.addBuffEffect(anTarget, i, actor.skillId);
                                }
                            }
                        }

                        actor.lastFrame = actor.getFrame();
                    }

                    // Kind -17 effects are matched to enemies through targetIndex, which
                    // addBuffEffect receives as the enemy's list index.
                    for (int i = 0; i < enemies.size(); i++)
                    {
                        target = (Enemy2) enemies.get(i);

                        if (target.targeted)
                        {
                            for (int j = 0; j < effectList.size(); j++)
                            {
                                Effect tmpEffect = (Effect) effectList.get(j);
                                if (tmpEffect.kind == -17 && tmpEffect.targetIndex == i)
                                {
                                    tmpEffect.tick++;

                                    if (tmpEffect.getMarkerCount() > 0)
                                    {
                                        for (int k = 0; k < tmpEffect.getMarkerCount(); k++)
                                        {
                                            if (tmpEffect.getMarker(k, (byte)1) == 0)
                                            {
                                                counterFlag = true;
                                            }
                                        }

                                    }

                                    if (collides(tmpEffect, target))
                                    {

                                        tmpEffect.lastFrame = tmpEffect.getFrame();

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
                                    if (tmpEffect.isAnimationDone())
                                    {
                                        tmpEffect.setState(11);
                                        ((Enemy2) enemies.get(tmpEffect.targetIndex)).done = true;
                                    }

                                    if (!active && actor.done == false)
                                    {
                                        if (tmpEffect.getMarkerCount() > 0)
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
				if(actor.isAnimationDone() == true) {
					if (actor.tick >= idleAnimTime) {
                        resetPosition(actor);
						actor.posX = actor.posX - 2;
					}
					if (actor.tick >= idleAnimTime + 1) {
                        attackLocked = false;
						actor.setAnimation((byte)0);

						actor.setState(0);
                        target.posX = target.homeX;

                        actor.lastFrame = 0;
                        resetPosition(actor);
                        resetPosition(target);

                        actor.phase = 1;
                        actor.tick = 0;
                        actionMode = 5;
                        actor.turnDone = true;
                        messageList.reset();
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
                    actor.tick = actor.tick + 1;

                    this.showKnockoutText((BattleObject) actor);

                    if (actor.tick == 6) {
                        this.createSprite(actor);
                        clearFlags(enemies);

                        for (int i = 0; i < enemies.size(); i++) {
                            BattleObject pcc = (Enemy2)enemies.get(i);

                            if (pcc.targeted) {
                                this.addSkillEffect(pcc, i, actor, 0);
                            }
                        }
                    } else if (actor.tick > 6) {
                        if (!actor.triggered) {
                            for (int j = 0; j < effectList.size(); j++) {
                                Effect tmpEffect = (Effect)effectList.get(j);
                                // outgoing effects hit the targets and spawn a returning effect
                                if ((tmpEffect.kind == -13) && !tmpEffect.finalPart) {
                                    for (int k = 0; k < enemies.size(); k++) {
                                        BattleObject pcc = (Enemy2)enemies.get(k);
                                        int e_id = enemies.indexOf(pcc);
                                        // An outgoing effect hits only the enemy whose index
                                        // equals its targetIndex, and at most once per effect
                                        // frame.
                                        if (((tmpEffect.targetIndex == e_id) && pcc.targeted) && (tmpEffect.lastFrame != tmpEffect.getFrame())) {
                                            if (collides(tmpEffect, pcc)) {
                                                tmpEffect.lastFrame = tmpEffect.getFrame();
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
                                                        backEffect = new Effect(bodySprite, actor.posX, actor.posY + 1);
                                                    }
                                                    backEffect.setAnimation((byte)2);
                                                    backEffect.setSequence(0, (byte)2);
                                                    backEffect.sourceId = moveId;
                                                    backEffect.targetIndex = j;
                                                    backEffect.kind = -13;
                                                    if (moveId != 2) {
                                                        backEffect.posX += backEffect.getWidth(backEffect.getAnimation()) / 3;
                                                        backEffect.posY -= backEffect.getHeight(backEffect.getAnimation()) / 3;
                                                    }
                                                    
                                                    // Elevated actors spawn the return effect edgeOffset
                                                    // pixels higher, matching the projectile spawn in
                                                    // case 6.
                                                    if (actor.elevated) {
                                                        backEffect.posY -= BattleController.edgeOffset;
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
                                    if (tmpEffect.isAnimationDone()) {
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
                                    if ((tmpEffect.lastFrame != tmpEffect.getFrame()) && collides(tmpEffect, actor)) {
                                        tmpEffect.lastFrame = tmpEffect.getFrame();
                                        this.setHitValue((BattleObject) actor, actor.storedDamage);
                                        this.addDamageText(actor, true, actor.storedDamage, 1);
                                        actor.storedDamage = 0;
                                    }
                                    if (tmpEffect.isAnimationDone() && !actor.done) {
                                        actor.done = true;
                                        tmpEffect.setState(11);
                                    }
                                }
                            }
                        }
                        // The action ends only when the return effect has finished and at least 26
                        // ticks have passed. Either condition alone keeps it running.
                        if (actor.done && (actor.tick >= 26)) {
                            this.endTurn();
                            resetPosition(actor);
                            actor.setState(0);
                            actor.setAnimation((byte)0);
                            actor.phase = 1;
                            actor.tick = 0;
                            actionMode = 5;
                            actor.turnDone = true;
                            clearFlags(enemies);
                            messageList.reset();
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
                    actor.tick = actor.tick + 1;
                    this.showKnockoutText((BattleObject) actor);
                    if (actor.tick == 6) {
                        this.createSprite(actor);
                        actor.setAnimation((byte)1);
                        actor.setState(3);
                        clearFlags(enemies);
                    } else if (actor.tick > 6) {
                        // Skill effects spawn once, on the first tick after 6 where the actor has
                        // markers. Skill 14 uses variant 1 and the rest use variant 0.
                        if ((actor.getMarkerCount() > 0) && !actor.triggered) {
                            for (int i = 0; i < enemies.size(); i++) {
                                BattleObject pcc = (Enemy2)enemies.get(i);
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
                                tmpEffect.tick++;
                                if (tmpEffect.isAnimationDone()) {
                                    tmpEffect.setState(11);
                                    actor.done = true;
                                }
                                if ((((actor.skillId == 13) || (actor.skillId == 14)) || (actor.skillId == 17)) || (actor.skillId == 21)) {
                                    if (!active && (actor.done == false)) {
                                        if (tmpEffect.getMarkerCount() > 0) {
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
                        for (int k = 0; k < enemies.size(); k++) {
                            BattleObject pcc = (Enemy2)enemies.get(k);
                            if (pcc.targeted) {
                                for (int j = 0; j < effectList.size(); j++) {
                                    Effect tmpEffect = (Effect)effectList.get(j);
                                    if ((tmpEffect.kind == -13) && (tmpEffect.targetIndex == k)) {

                                        if (tmpEffect.getMarkerCount() > 0) {
                                            for (int l = 0; l < tmpEffect.getMarkerCount(); l++) {
                                                if (tmpEffect.getMarker(l, (byte)1) == 0) {

                                                    counterFlag = true;
                                                }
                                            }
                                        }
                                        if ((tmpEffect.lastFrame != tmpEffect.getFrame()) && collides(tmpEffect, pcc)) {
                                            tmpEffect.lastFrame = tmpEffect.getFrame();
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
                        if (actor.done && (actor.tick >= 23)) {
                            this.endTurn();
                            resetPosition(actor);
                            actor.setState(0);
                            actor.setAnimation((byte)0);
                            actor.phase = 1;
                            actor.tick = 0;
                            actionMode = 5;
                            actor.turnDone = true;
                            clearFlags(enemies);
                            messageList.reset();
                            if (autoMode) {
                                idleTimer = 0;
                            }
                        }
                    }
                }
                break;

			case 5:
                this.applyMenuAction(enemyList, actor);
                break;

			case 4:
                if (actor.skillId == 32) {
                    // (20 - 1) / 2 + 6 - 1 = 9 + 5 = 14 with integer division. Ticks 7 to 13 move
                    // the path effects, and tick 14 retires them.
                    int eff_done_time = ((rtpMoveData.length - 1) / 2) + 6 - 1;
                    actor.tick++;
                    this.showKnockoutText((BattleObject) actor);
                    if (actor.tick == 6) {
                        clearFlags(enemies);
                        this.createSprite(actor);
                        attackLocked = true;
                        this.executeUnitAction(5, enemies);
                        // The first two x,y pairs give the start positions of two effects. The
                        // first uses sequence 1 and the second uses sequence 0.
                        for (int loop = 0; loop < 2; loop++) {
                            Effect tmpEffect = new Effect(bodySprite, rtpMoveData[(loop << 1) + 0], 
                                                   rtpMoveData[(loop << 1) + 1]);
                            tmpEffect.attached = false;
                            tmpEffect.sourceId = actor.skillId;
                            tmpEffect.kind = -15;
                            tmpEffect.setAnimation((byte)3);
                            tmpEffect.setSequence(loop == 1 ? 0 : 1, (byte)3);
                            effectList.add(tmpEffect);
                            actors.add(tmpEffect);
                        }
                    } else if (actor.tick > 6 && actor.tick < eff_done_time) {
                        // move the two effects along the path in rtpMoveData
                        for (int loop = 0; loop < effectList.size(); loop++) {
                            Effect tmpEffect = (Effect)effectList.get(loop);
                            if (actor.tick < eff_done_time && tmpEffect.sourceId == 32) {
                                // Ticks 7 to 13 give unit 1 to 7. The guard unit * 4 < 17 lets
                                // only units 1 to 4 move, reading up to index 19, so ticks 11 to
                                // 13 leave the effects in place.
                                int unit = actor.tick - 6;
                                if (unit << 2 < rtpMoveData.length - 3) {
                                    for (int i = 0; i < 2; i++) {
                                        tmpEffect.posX = rtpMoveData[(unit << 2) + (i << 1)];
                                        tmpEffect.posY = rtpMoveData[(unit << 2) + 1 + (i << 1)];
                                        tmpEffect.setAnimation((byte)3);
                                        tmpEffect.setSequence(unit == 0 ? (i == 1 ? 0 : 1) : 1, (byte)3);
                                    }
                                }
                            }
                        }
                    } else if (actor.tick >= eff_done_time && actor.tick < 31) {
                        // At exactly tick 14, both path effects are retired with delay 0 and the
                        // sound is played once.
                        if (actor.tick == eff_done_time) {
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
                        if (actor.tick < skalMoveData.length / 2 + eff_done_time + 3) {
                            int unit = actor.tick - eff_done_time;
                            if (unit << 1 < skalMoveData.length - 1) {
                                Effect tmpEffect = new Effect(bodySprite, skalMoveData[unit << 1], 
                                                       skalMoveData[(unit << 1) + 1]);
                                tmpEffect.attached = false;
                                tmpEffect.sourceId = actor.skillId;
                                tmpEffect.kind = -15;
                                tmpEffect.setAnimation((byte)2);
                                tmpEffect.setSequence(2, (byte)2);
                                tmpEffect.lastFrame = 0;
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
                                if (tmpEffect.isAnimationDone()) {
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
                    // lastFrame is shared by all effects and allows one hit per effect frame.
                    for (int i = 0; i < enemies.size(); i++) {
                        BattleObject pcc = (Enemy2)enemies.get(i);
                        for (int j = 0; j < effectList.size(); j++) {
                            Effect tmpEffect = (Effect)effectList.get(j);
                            if (tmpEffect.sourceId == 32) {
                                if (tmpEffect.triggered && pcc.lastFrame != tmpEffect.getFrame() && collides(tmpEffect, pcc)) {
                                    pcc.lastFrame = tmpEffect.getFrame();
                                    if (pcc.hits < actor.maxHits) {
                                        this.applyAttack(actor, pcc, true);
                                        pcc.hits = pcc.hits + 1;
                                    }
                                }
                            }
                        }
                    }
                    // Skill 32 ends only from tick 32 on, and only once the final effect is done.
                    // It also zeroes the static hitCount and missCount.
                    if (actor.tick > 31) {
                        if (actor.done) {
                            hitCount = 0;
                            missCount = 0;
                            attackLocked = false;
                            this.endTurn();
                            resetPosition(actor);
                            actor.setState(0);
                            actor.setAnimation((byte)0);
                            actor.phase = 1;
                            actor.tick = 0;
                            actor.turnDone = true;
                            clearFlags(enemies);
                            messageList.reset();
                            if (autoMode) {
                                idleTimer = 0;
                            }
                        }
                    }
                } else if (actor.skillId == 33) {
                    actor.tick++;
                    this.showKnockoutText((BattleObject) actor);
                    // Tick 6 hides the view and sets the tint. The effect itself only appears at
                    // tick 11.
                    if (actor.tick == 6) {
                        clearFlags(enemies);
                        clearFlags(enemyList);
                        this.createSprite(actor);
                        this.setVisible(false);
                        tint = 16777215;
                    } else if (actor.tick > 6) {
                        // A single effect is spawned at the first left path point, 20 pixels above
                        // it.
                        if (actor.tick == 11) {
                            hidedialgui = true;
                            Effect fx = new Effect(bodySprite, leftPathPoints[0][0], anchorY);
                            fx.posY = leftPathPoints[0][1] - 20;
                            fx.attached = true;
                            fx.sourceId = actor.skillId;
                            fx.kind = -15;
                            fx.setAnimation((byte)2);
                            fx.setSequence(0, (byte)2);
                            effectList.add(fx);
                            actors.add(fx);
                        }
                        for (int i = 0; i < enemies.size(); i++) {
                            BattleObject actor2 = (Enemy2)enemies.get(i);
                            for (int j = 0; j < effectList.size(); j++) {
                                Effect tmpEffect = (Effect)effectList.get(j);
                                if (tmpEffect.sourceId == actor.skillId) {
                                    if (tmpEffect.isAnimationDone()) {
                                        tmpEffect.setState(11);
                                        actor.done = true;
                                    }
                                    if (!active) {
                                        if (tmpEffect.getMarkerCount() > 0) {
                                            this.playEffect(6, true);
                                        }
                                    }
                                    // Contacts are limited to one per effect frame through the
                                    // enemy's lastFrame. Each enemy takes at most maxHits hits.
                                    if (collides(tmpEffect, actor2) && actor2.lastFrame != tmpEffect.getFrame()) {
                                        actor2.lastFrame = tmpEffect.getFrame();
                                        if (actor2.hits < actor.maxHits) {
                                            this.applyAttack(actor, actor2, false);
                                            actor2.hits = actor2.hits + 1;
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
                            actor.lastFrame = 0;
                            tint = 16777215;
                            actor.setState(0);
                            actor.setAnimation((byte)0);
                            actor.phase = 1;
                            hidedialgui = false;
                            actionMode = 5;
                            actor.turnDone = true;
                            if (autoMode) {
                                idleTimer = 0;
                            }
                            actor.tick = 0;
                            messageList.reset();
                            this.endTurn();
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
                actor.tick++;

                this.showKnockoutText((BattleObject) actor);
                if (actor.tick == 6) {
                    // The done and triggered flags and the volley counter are cleared here, so
                    // nothing left over from the previous action stops the volleys.
                    actor.triggered = false;
                    actor.done = false;
                    this.createSprite(actor);
                    actor.setAnimation((byte)1);
                    actor.setState(0);
                    clearFlags(enemyList);
                    clearFlags(enemies);
                    actor.hits = 0;

                    if (actor.skillId == 6)
                    {
                        attackLocked = true;
                    }
                } else if (actor.tick > 6) {
                    // every fourth frame fire one projectile at each target
                    if( ((actor.tick % 4 == 0) & (actor.done!=true)) ){
                        actor.setFrame(actor.lastFrame);
                        // actor.hits counts volleys, which limits each action to maxHits volleys.
                        if (actor.hits < actor.maxHits) {
                            for (int i = 0; i < enemies.size(); i++) {
                                Enemy2 pcc = (Enemy2)enemies.get(i);
                                if (pcc.targeted) {
                                    // The launch height is randomised within the upper part of the
                                    // actor's frame-0 height. The aim height uses the target's
                                    // frame-0 height the same way.
                                    int randomizey = actor.posY - actor.getHeight(0) / 4
                                            - MathUtil.randomRange(0, actor.getHeight(0) / 3);
                                    int randomizepcc = pcc.posY - pcc.getHeight(0) / 3
                                            - MathUtil.randomRange(0, pcc.getHeight(0) / 2);
                                    Effect tmpEffect = new Effect(bodySprite, actor.posX, actor.posY + 1);
                                    tmpEffect.posY = randomizey - 
                                    (actor.elevated ? BattleController.edgeOffset : 0);

                                    if (actor.skillId == 17) {
                                        tmpEffect.posY = tmpEffect.homeY + 4;
                                        tmpEffect.setAnimation((byte)0);
                                        tmpEffect.setSequence(1, (byte)0);
                                    }
                                    
                                    else if (actor.skillId == 10) {
                                        tmpEffect.setAnimation((byte)0);
                                        tmpEffect.setSequence(2, (byte)0);
                                    } else {
                                        tmpEffect.setAnimation((byte)0);
                                        tmpEffect.setSequence(1, (byte)0);
                                    }
                                    tmpEffect.sourceId = actor.skillId;
                                    tmpEffect.targetIndex = enemies.indexOf(pcc);
                                    tmpEffect.kind = -13;
                                    tmpEffect.lastFrame = 0;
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
                                    (Math.abs(actor.posX - pcc.posX) * 100);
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
                            tmpEffect.tick++;
                            tmpEffect.posX += tmpEffect.speedX;
                            tmpEffect.posY += tmpEffect.speedY;

                            // projectile left the screen
                            if (tmpEffect.getImage() != null && 
                                tmpEffect.posX > BattleController.screenWidth + 
                                20) {
                                tmpEffect.setState(11);
                                actor.done = true;
                            }

							if (!active)
							{
								if (!actor.done)
								{
									if(tmpEffect.getMarkerCount()>0)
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
                    for (int k = 0; k < enemies.size(); k++) {
                        BattleObject pcc = (Enemy2)enemies.get(k);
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

                                    if (tmpEffect.getMarkerCount() > 0) {
                                        for (int l = 0; 
                                             l < tmpEffect.getMarkerCount(); 
                                             l++) {
                                            if (tmpEffect.getMarker(l, (byte)1) == 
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
												if(pcc.typeId!=8)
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
                    for (int k = 0; k < enemies.size(); k++) {
                        BattleObject pcc = (Enemy2)enemies.get(k);
                        if (pcc.targeted) {
                            if (pcc.typeId != 8)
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
                    if (actor.done && (actor.tick >= anim_total_time)) {

                        this.endTurn();
                        resetPosition(actor);
                        
                        bonusTriggered = false;

                        actor.setState(0);
                        actor.setAnimation((byte)0);
                        actor.done = false; 
                        actor.triggered = false;
                        actor.phase = 1;
                        actor.tick = 0;
                        attackLocked = false;
                        actionMode = 5;
                        actor.turnDone = true;
                        clearFlags(enemyList);
                        messageList.reset();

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
}
