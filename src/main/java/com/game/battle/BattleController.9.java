package com.game.battle;

import com.app.gfx.KeyState;
import com.app.gfx.ObjectList;
import dream.Game;

import java.io.IOException;

/**
 * Runs one battle frame by frame. phase picks the step: 0 opening, 5 our turn start, 6 enemy turn
 * start, 1 turn in progress, 2 auto, 3 results, 4 leaving, 7 closing. The static fields are shared
 * by every instance.
 */
public final class BattleController {
    public static int           hitCount;
    public static int           missCount;
    public static int[]         palette;
    public static boolean       battleOver;
    private static int          effectLevel;
    private static boolean      active;
    
    private static ObjectList   actors;
    public static ObjectList    messageList;
    private static int          barColor;
    private static int          tintColor;
    public static boolean       paused;
    public static long          frameTick;
    private static boolean      bonusTriggered;
    /**
     * The fades use screenHeight / 20 as their step, which is 16 for 320.
     */
    private static int          screenHeight              = 320;
    public static int           alphaLimit                = 191;
    public static int           colorMask          = 16777215;
    public static int           edgeOffset               = 20;
    public int                  frameCounter;
    private ObjectList          drops;
    private int                 blinkTimer;
    private boolean             frontSide;
    public boolean              finished;
    private boolean             blankScreen;
    private ObjectList          enemies;
    private ObjectList          enemyList;
    private ObjectList          effectList;
    private boolean             counterFlag;
    private int                 alertTimer;
    private int                 labelOffset;
    private int                 comboCount;
    private boolean             attackLocked;
    private String[]            labels;
    public int                  phase;
    private int                 idleTimer;
    public boolean              autoMode                = false;
    public boolean              autoMove                = false;
    private int                 currentLevel               = 0;
    private boolean             flashing          = false;
    private boolean             autoBattle                     = true;
    private int                 actionMode         = 5;

    private Game                game;

    /**
     * One step of the battle. The per-actor updates run before the phase logic, and nothing runs
     * once battleOver is set.
     */
    public final void update(KeyState keys) throws IOException {
        int i;

        if(autoMove || autoMode) {
            if(!Game.music.isPlaying()) {
                Game.music.stop();
            }
        }
        if (!battleOver) {
            Game.messages.clear();
            
            removeDead(enemyList);
            removeDead(enemies);

            for (i = 0; i < enemyList.size(); i++) {
                updateEnemyTurn((Enemy)enemyList.get(i));
            }

            for (i = 0; i < enemies.size(); i++) {
                updateStatus((Enemy2)enemies.get(i));
            }

            // While paused or loading, only effects are updated and frameTick stays frozen.
            if (!game.paused && !game.loading) {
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
                    if (!game.ready) {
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
                    for (i = 0; i < enemies.size(); i++) {
                        Combatant actor = (Enemy2)enemies.get(i);
                        if(actor.state != 8) {
                            break;
                        }
                        if(i == enemies.size()-1) {
                            // If finished is false, the battle hands over to scene 0. Otherwise
                            // every hero is reset in place and the turn starts again.
                            if(!finished) {
                                active = false;
                                missCount = 0;
                                hitCount = 0;
                                bonusTriggered = false;
                                counterFlag = false;
                                ((Enemy2)actor).slots = new int[9][];
                                ((Enemy2)actor).levels = new int[5][];
                                
                                ((Enemy2)actor).power = 0;
                                ((Enemy2)actor).defense = 0;
                                ((Enemy2)actor).speed = 0;
                                
                                ((Enemy2)actor).turnState = 7;

                                game.setNextScene(0);
                            } else {
                                for (int j = 0; j < enemies.size(); j++) {
                                    Enemy2 enemy2 = (Enemy2) enemies.get(j);
                                    // Current hp and mp are copied into the save fields before
                                    // state is cleared.
                                    enemy2.unit.hpSave = enemy2.unit.getHp();
                                    enemy2.unit.mpSave = enemy2.unit.getMp();
                                    enemy2.stuck = 0;
                                    // hitPending is true only around this addSkillEffect call.
                                    enemy2.hitPending = true;
                                    addSkillEffect(enemy2, j, enemy2, 0);
                                    enemy2.hitPending = false;
                                    enemy2.state = 0;
                                    messageList.clear();
                                    enemy2.dying = false;
                                    enemy2.setState(0);
                                    enemy2.turnState = 7;
                                    actionMode = 5;
                                    enemy2.done = false;
                                    active = false;
                                    missCount = 0;
                                    hitCount = 0;
                                    bonusTriggered = false;
                                    blankScreen = false;
                                    counterFlag = false;
                                    attackLocked = false;
                                    enemy2.iconId = Game.items.iconOf(enemy2.unit.skillIds[0]);
                                }

                                autoBattle = true;
                                prepareList(enemies);
                                prepareList(enemyList);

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
                    
                    // advanceTurn runs before runPlayerTurn in every frame of this phase.
                    advanceTurn();
                    runPlayerTurn(keys);
                    
                    // With no enemies left, the results start at step 1, so step 0 of phase 3 is
                    // not shown from here.
                    if (enemyList.size() <= 0) {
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
                        prepareList(enemies);
                    }
                    break;
                case 2: // auto mode
                    for (i = 0; i < enemies.size(); i++) {
                        updateStatus((Enemy2)enemies.get(i));
                    }

                    for (i = 0; i < enemyList.size(); i++) {
                        updateEnemyTurn((Enemy)enemyList.get(i));
                    }

                    // idleTimer 0 does nothing in this phase, and steps 1 and 2 set it back to 0
                    // when they finish.
                    switch (idleTimer) {
                    case 1:
                        if (frontSide) {
                            checkTurnEnd((Enemy2)enemies.get(enemies.index));
                        } else {
                            updateTurn((Enemy)enemyList.get(enemyList.index));
                            
                            // The turn step ends once the current enemy reports done.
                            if (((Enemy)enemyList.get(enemyList.index)).done) {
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
                        Enemy2 enemy2 = (Enemy2)enemies.get(enemies.index);
                        // actionMode 3 has no case, so no input is read in it. Modes 6 and 4 share
                        // one handler with different skill lists.
                        switch (actionMode) {
                        case 1:
                            handleMenuInput(enemy2, keys);
                            break;
                        case 2:
                            handleInput(enemy2, keys);
                            break;
                        case 5:
                            handleInput2(enemy2, keys);
                            break;
                        case 0:
                            handlePlayerInput(enemy2, keys);
                            break;
                        case 6:
                            handleAttackResult(enemy2.unit.skills, enemy2, keys);
                            break;
                        case 4:
                            handleAttackResult(Game.skillList, enemy2, keys);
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
                            for (i = 0; i < enemies.size(); i++) {
                                Enemy2 enemy = (Enemy2)enemies.get(i);

                                // Heroes in state 8 get their expGain zeroed before it is
                                // displayed.
                                if (enemy.state == 8) {
                                    enemy.expGain = 0;
                                }

                                showMessage(false, enemy.unit.getName() + " \u7ecf\u9a8c + " + enemy.expGain, 16777215, 16777215);
                            }
                        }

                        if (frameTick > 15L || keys.isPressed(4128) && frameTick > 5L) {
                            messageList.clear();

                            int j;

                            for (j = 0; j < enemies.size(); j++) {
                                Enemy2 enemy = (Enemy2)enemies.get(j);

                                String message = enemy.unit.getText(enemy.expGain);

                                if (message != null) {
                                    showMessage(false, message, 16777215, 16777215);
                                }
                            }

                            // Any text from getText sends the results to step 3, which then pages
                            // through the heroes' lines.
                            if (messageList.size() > 0) {
                                frameTick = 0L;
                                labelOffset = 3;
                                // Returning here skips updateEffects() and frameTick++ for this
                                // frame, so the next page starts with frameTick at 0, not 1. The
                                // same holds for every early return in this method.
                                return;
                            }

                            enemies.index = 0;

                            for (j = 0; j < enemies.size(); j++) {
                                Enemy2 enemy = (Enemy2)enemies.get(j);

                                String[] lines = enemy.unit.getLines();

                                if (lines != null) {
                                    for (int k = 0; k < lines.length; k++) {
                                        if (lines[k] == null) {
                                            continue;
                                        }

                                        // The hero header goes in front of the first line of a
                                        // page only. Each page holds one hero's lines, and
                                        // enemies.index records which hero that is.
                                        if (messageList.size() == 0) {
                                            showMessage(false, enemy);
                                        }

                                        showMessage(false, lines[k], 16777215, 16777215);
                                    }
                                }

                                if (messageList.size() > 0) {
                                    enemies.index = j;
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
                                int j2 = j + 4 > drops.size() ? drops.size() : j + 4;

                                for (int k = j; k < j2; k++) {
                                    int[] drop = (int[])drops.get(k);
                                    int color = 16777215;

                                    // Rarities other than 1 and 2 keep the default 0xFFFFFF. Case
                                    // 2 is last, so the missing break has no effect.
                                    switch (Game.items.rarityOf(drop[0])) {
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
                                        showMessage(false, Game.getItemName(drop[0]) + " x " + drop[1], color, 16777215);
                                    }
                                    else {
                                        showMessage(false, Game.getItemName(drop[0]), color, 16777215);
                                    }

                                    drops.index++;
                                }
                            }
                        }

                        if (frameTick > 15L || frameTick > 5L && keys.isPressed(4128)) {
                            // Entries remain, so clearing the list makes the next frame build the
                            // following page. frameTick is not reset here.
                            if (drops.index < drops.size()) {
                                messageList.clear();
                                break;
                            }

                            for (i = 0; i < enemies.size(); i++) {
                                Enemy2 enemy = (Enemy2)enemies.get(i);
                                enemy.view.frame = (byte)enemy.turnState;
                                // Heroes still in state 8 are brought back to state 0 with hpSave
                                // set to 1 before the results close.
                                if(enemy.state == 8) {
                                    enemy.setState(0);
                                    enemy.unit.hpSave = 1;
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

                            enemies.index = 0;

                            for (i = 0; i < enemies.size(); i++) {
                                Enemy2 enemy = (Enemy2)enemies.get(i);

                                String[] lines = enemy.unit.getLines();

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
                                    enemies.index = i;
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

                            enemies.index = 0;

                            for (i = 0; i < enemies.size(); i++) {
                                Enemy2 enemy = (Enemy2)enemies.get(i);

                                String[] lines = enemy.unit.getLines();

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
                                    enemies.index = i;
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
                        Game.sceneId = 36; 
                        game.stateFlag = 0;
                        keys.reset();
                        return;
                    }
                    break;
                case 6: // enemy turn start
                    int delay = 10;

                    // Enemy turn start waits 10 frames, or 20 if any enemy's turnState is not 7 or
                    // any effect has action -16.
                    check: for (i = 0; i < enemyList.size(); i++) {
                        if (((Enemy)enemyList.get(i)).turnState == 7) {
                            continue; 
                        } else {
                            delay = 20;
                            break check;
                        }
                    }

                    for (i = 0; i < effectList.size(); i++) {
                        if (((Effect)effectList.get(i)).action == -16) {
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

                        for (j = 0; j < enemies.size(); j ++) {
                            Enemy2 enemy2 = (Enemy2) enemies.get(j);
                            if(enemy2.state == 8) {
                                continue;
                            }
                            else {
                                enemy2.done = false;
                                enemy2.counter = 0;
                                actionMode = 5;
                                // enemies.index is reset only if at least one hero is not in state
                                // 8.
                                enemies.index = 0;
                            }
                        }

                        prepareList(enemyList);

                        for (j = 0; j < enemyList.size(); j++) {
                            stepAction((Enemy)enemyList.get(j));
                        }
                    } else if (frameTick > delay) {
                        phase = 1;
                        frameTick = 0L;
                        autoBattle = false;
                    }
                    break;
                case 5: // our side's turn start
                    // Our turn start waits 5 frames, or 20 if any hero's turnState is not 7.
                    int delay1 = 5;

                    check: for (i = 0; i < enemies.size(); i++) {
                        if (((Enemy2)enemies.get(i)).turnState == 7) {
                            continue; 
                        } else {
                            delay1 = 20;
                            break check;
                        }
                    }

                    if (frameTick == 1L) {
                        messageList.clear();
                        showMessage(false, "\u6211\u65b9\u884c\u52a8", 16777215, 16777215);

                        for (i = 0; i < enemyList.size(); i++) {
                            Enemy enemy1 = (Enemy)enemyList.get(i);
                            enemy1.counter = 0;
                            enemy1.done = false;
                        }
                        
                        actionMode = 5;
                        
                        prepareList(enemies);

                        for (i = 0; i < enemies.size(); i++) {
                            Enemy2 enemy2 = (Enemy2)enemies.get(i);

                            // apply and shift each timed slot; fallen heroes lose theirs
                            for (int j = 0; j < enemy2.slots.length; j++) {
                                if (enemy2.slots[j] != null) {
                                    int[] source = null;

                                    // Slots held by a hero in state 8 are dropped without being
                                    // applied.
                                    if(enemy2.state == 8) {
                                        enemy2.slots[j] = null;
                                        continue;
                                    }

                                    int sourceLength = enemy2.slots[j].length;

                                    if (sourceLength > 0) {
                                        switch (j) {
                                        case 0:
                                            setHitValue(enemy2, enemy2.slots[j][0]);
                                            addDamageText(enemy2, false, enemy2.attack, 1);
                                            break;
                                        case 1:
                                            setHitValue2(enemy2, enemy2.slots[j][0]);
                                            addDamageText(enemy2, false, enemy2.magic, 2);
                                            break;
                                        case 2:
                                            enemy2.power = enemy2.slots[j][0];
                                            break;
                                        case 3:
                                            enemy2.speed = enemy2.slots[j][0];
                                            break;
                                        case 4:
                                            enemy2.defense = enemy2.slots[j][0];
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
                                                source[k] = enemy2.slots[j][k + 1];
                                            }
                                        } else {
                                            // With one value left, slots 2 to 4 end with their
                                            // stat at 0 in the same pass. Slots 0 and 1 still
                                            // apply their last value once.
                                            switch (j) {
                                            case 2:
                                                enemy2.power = 0;
                                                break;
                                            case 3:
                                                enemy2.speed = 0;
                                                break;
                                            case 4:
                                                enemy2.defense = 0;
                                                break;
                                            }
                                        }
                                    }

                                    // source stays null for an empty array or a last value, so the
                                    // slot clears. Slots 5 and above are only shifted, never
                                    // applied.
                                    enemy2.slots[j] = source;
                                }
                            }

                            stepAction(enemy2);
                        }

                        // The loop walks backwards, so enemies.index ends on the lowest-numbered
                        // hero that is not in state 8 and not done. If every hero fails that test,
                        // the index keeps its old value.
                        for (i = enemies.size() - 1; i >= 0; i--) {
                            Enemy2 enemy2 = (Enemy2)enemies.get(i);

                            if (enemy2.state != 8 && !enemy2.done) {
                                enemies.index = i;
                            }
                        }
                    } else if (frameTick == 3) {
                        for(i = 0; i < enemyList.size(); i++) {
                            Enemy enemy = (Enemy)enemyList.get(i);
                            
                            if(!enemy.transformable) {
                                continue;
                            } else if(enemy.unit.id < 3006) {
                                continue;
                            } else {
                                if(enemy.transformMode == 0) {
                                    messageList.clear();
                                    Game.messages.show(enemy.unit.getName() + "\u53d8\u6210\u4e86\u77f3\u50cf", 15);
                                    enemy.stoned = true;
                                } else {
                                    enemy.unit.skills.index = pickRandomIndex(enemy.unit.skills);
                                    enemy.faceSkill = ((int[])enemy.unit.skills.get(enemy.unit.skills.index))[0];
                                    if(Game.skills.getKind(enemy.faceSkill) == 1) {
                                        enemy.faceTarget = pickRandomTarget();
                                        messageList.clear();
                                        Game.messages.show(enemy.unit.getName() + "\u9762\u5411" + ((Enemy2)enemies.get(enemy.faceTarget)).unit.getName(), 15);
                                    } else {
                                        enemy.faceTarget = -1;
                                    }
                                }
                            }
                        }
                    } else if (frameTick > delay1) {
                        phase = 1;

                        for (i = 0; i < enemies.size(); i++) {
                            Enemy2 enemy2 = (Enemy2)enemies.get(i);
                            enemy2.iconId = Game.items.iconOf(enemy2.unit.skillIds[0]);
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
                    // setDelay(10) is called on every frame while scrollX + 6 is past scrollLimit.
                    if(game.scrollX + 6 > game.scrollLimit) {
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
                        enemy.getLayer(),
                        enemy.x,
                        enemy.y,
                        (byte) 0);
                missile.action = -12;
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
                missile.kind = source;
                missile.order = enemyList.indexOf(enemy);
                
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
}
