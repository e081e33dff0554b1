package com.game.battle;

import com.app.gfx.Gfx;
import com.app.gfx.KeyState;
import com.app.gfx.ObjectList;
import com.app.gfx.SpriteSheet;
import com.app.core.model.SkillTable;
import com.game.gfx.Graphics;
import dream.Game;

public final class BattleController
{
    public static boolean paused;

    public boolean autoMode = false;

    /**
     * Reset when auto mode confirms the locked menu entry.
     */
    private int idleForHero;

    public int level;

    // Display dimensions
    private static int DISPLAY_W = 240;
    private static int DISPLAY_H = 320;

    // Vertical offset for elevated units
    public static int EDGE = 20;

    // Line spacing for text rendering
    private int FLINE = Game.font.getHeight();

    private int pendingAction = 0;

    // Current menu mode
    private int cursor_x = 5;

    // Start Y of damage numbers
    private int ground_y = 260;

    // Landing height of thrown projectiles
    private int battle_timer = 42;

    /**
     * Every effect created in this class goes into both effectList and actors.
     */
    private static ObjectList actors;

    private static ObjectList activeActors;

    // Hero list and enemy list
    private ObjectList enemies;
    private ObjectList enemyList;

    // Effect list for visual effects
    private ObjectList effectList;

    // Spritesheets for effects
    private SpriteSheet normalHitSprite;
    private SpriteSheet bemagicAnimation;
    private SpriteSheet bodySprite;
    private SpriteSheet backLayer;
    private SpriteSheet frameD;

    // Message list for battle text
    public static ObjectList messageList;

    private void handleAttackResult(ObjectList attackerList, Enemy2 attackerHero, KeyState key)
    {
        // Input is ignored until the menu timer reaches 20, the same point at which drawActionMenu
        // treats the panel as fully open.
        if (attackerHero.timer >= 20)
        {
            switch (attackerHero.menuType)
            {
            case 2:
            case 3:
                // Keys are tested in this order and only the first match acts, so a combined press
                // is resolved by this order.
                if ( key.isPressed(8192) )
                {
                    if (!autoMode)
                    {
                        attackerHero.timer = 0;
                        cursor_x = 0;
                        messageList.clear();
                    }
                    return;
                }
                else if ( key.isPressed(131328) )
                {
                    // After cycling or advancing, the message list is cleared so the description
                    // block below redraws for the new selection in this same frame. In auto mode
                    // the old message stays.
                    cycleMenu(attackerList);
                    if (!autoMode)
                        messageList.clear();
                }
                else if ( key.isPressed(16388) )
                {
                    advanceAnimation(attackerList);
                    if (!autoMode)
                        messageList.clear();
                }
                else if ( key.isPressed(262176) )
                {
                    if ( attackerList.size() > 0 )
                    {
                        int t_[] = (int[]) attackerList.elementAt( attackerList.selected );
                        int cc = t_[0];
                        // In auto mode, confirming never selects anything. It only resets
                        // idleForHero, and only when the cursor sits on the locked entry.
                        if (autoMode)
                        {
                            if ( attackerList.selected == attackerHero.menuLock )
                            {
                                idleForHero = 0;
                            }
                            return;
                        }
                        // Mode 6 lists skills through Game.skills and mode 4 lists entries through
                        // SkillTable. Any other mode ignores the confirm key.
                        if ( cursor_x == 6 )
                        {
                            selectSkill(attackerHero, cc);
                        }
                        else if ( cursor_x == 4 )
                        {
                            chooseSkill(attackerHero, cc);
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
                if ( attackerHero.menuType == 3 )
                {
                    if ( Game.inventory.size() > 0 )
                    {
                        int t_[] = (int[]) Game.inventory.elementAt( Game.inventory.selected );
                        showMessage( false, SkillTable.getDescOf( t_[ 0 ] ), 0xFFFFFF, 0xFFFFFF );
                    }
                    else
                    {
                        showMessage( false, "\u65e0\u53ef\u7528\u9053\u5177", 0xFFFFFF, 0xFFFFFF );
                    }
                }
                else if ( attackerHero.menuType == 2 )
                {
                    if ( attackerHero.profile.skills.size() > 0 )
                    {
                        int[] t_ = (int[]) attackerHero.profile.skills.elementAt( attackerHero.profile.skills.selected );
                        showSkillIcon( Game.skills.iconOf( t_[ 0 ] ) );
                        showMessage( false, Game.skills.descriptionOf( t_[ 0 ] ), 0xFFFFFF, 0xFFFFFF );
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
        list.visibleRows = 5;
        // The panel fits seven of these wide glyphs plus a 10-pixel margin, and it is eight text
        // lines tall.
        int struc_w = Game.font.stringWidth("日日日日日日日") + 10;
        int struc_h = FLINE * 8;
        Enemy2 hero = (Enemy2) enemies.elementAt( enemies.selected );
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
            Game.drawScrollBar(list, g, scroll_x + scroll_w - 9, scroll_y, 9, scroll_h - 1, list.firstVisible, list.lastVisible, list.visibleRows, 0xAB4525, 0xFFF5A6);
            for ( int j = 0; j < 5; ++j )
            {
                // Five fixed row frames are drawn even when the list has fewer entries, each one
                // row high less 2 pixels of gap.
                drawBorder( g, scroll_x, scroll_y + ( scroll_h / 5) * j, scroll_w - 11, ( scroll_h / 5) - 1 - 1, 0xFFCD6E, 0x692216 );
            }
            int menuItemHeight = (scroll_h / 5);
            for ( int vi = list.firstVisible; vi <= list.lastVisible; vi ++ )
            {
                if ( vi == list.selected )
                {
                    drawBorder( g, scroll_x, scroll_y + ( vi - list.firstVisible) * menuItemHeight, scroll_w - 11, menuItemHeight - 1 - 1, 0xFFF5A6, 0x692216 );
                }
                int color;
                if ( autoMode )
                {
                    color = ( (vi != hero.menuLock) ? 0xAAAAAA : 0xFFFFFF );
                }
                else
                {
                    color = 0xFFFFFF;
                }
                int t_id[] = (int[]) list.elementAt( vi );
                String name;
                int item_x = scroll_x + 4;
                int desc_x = struc_x + scroll_w - 9;
                int item_y = scroll_y + ( vi - list.firstVisible) * menuItemHeight;
                int item_w = scroll_w - 9;
                int item_h = menuItemHeight - 1;
                int selected = ( ( vi == list.selected ) ? 1 : 0 );
                int item_id = t_id[0];
                int resourceId = t_id[1];
                int numberW = 0;
                // The clip is padded by 2 pixels so the 1-pixel outline copies of the text are not
                // cut off.
                g.setClip( item_x - 2, item_y - 2, item_w + 4, item_h + 4 );
                if ( cursor_x == 6 )
                {
                    // In skill mode the number shown is the skill's cost at the level stored in
                    // the entry. In mode 4 it is the entry's second value as stored.
                    resourceId = Game.skills.costOf( item_id, resourceId );
                    name = Game.skills.nameOf( item_id );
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
                else if ( cursor_x == 4 )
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

    private void showKnockoutText(Combatant actor)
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
            Effect knockoutText = new Effect( frameD, actor.x, actor.y + 1 );
            // The effect sits at the top of the actor's current frame, a further EDGE higher for
            // elevated actors.
            knockoutText.y = actor.y - actor.frameHeight( actor.currentFrame() ) / 2 - ( ( actor.elevated ) ? EDGE : 0 );
            knockoutText.screenSpace = true;
            knockoutText.setMode( (byte) 2 );
            knockoutText.setAnimation( 0, (byte) 2 );
            knockoutText.sourceId = -100;
            // Skill names and icons come from Game.skills, item names from SkillTable.
            if ( !actor.usingItem )
            {
                int skillId = actor.actionId;
                showSkillIcon(Game.skills.iconOf(skillId));
                showMessage( false, Game.skills.nameOf( skillId ), 0xFFFFFF, 0xFFFFFF );
            }
            else
            {
                showMessage( false, SkillTable.getNameOf( actor.actionId ), 0xFFFFFF, 0xFFFFFF );
            }
            effectList.add( knockoutText );
            actors.add( knockoutText );
        }
    }

    private static void setHitValue(Combatant actor, int hit)
    {
        actor.hitValue = hit;
        actor.lastHitValue = actor.hitValue;
    }

    private void addBuffEffect(Combatant actor, int actorId, int skillId)
    {
        Effect buffEffect = new Effect(bodySprite, actor.x, actor.y + 1);
        buffEffect.setMode((byte) 2);
        buffEffect.setAnimation(0, (byte) 2);
        buffEffect.sourceId = skillId;
        buffEffect.ownerIndex = actorId;
        buffEffect.kind = -17;
        // Skill 3 sits at mid-body in screen space, 30 uses animation 1, 4 uses animation 3 and
        // all others use animation 0.
        if (skillId == 3)
        {
            buffEffect.setAnimation(0, (byte) 2);
            buffEffect.y -= actor.frameHeight(actor.currentFrame()) / 2;
            buffEffect.screenSpace = true;
        }
        else if (skillId == 30)
        {
            buffEffect.setAnimation(1, (byte) 2);
        }
        else if (skillId == 4)
        {
            buffEffect.setAnimation(3, (byte) 2);
        }
        buffEffect.moveX = 0;
        buffEffect.moveY = 0;
        effectList.add(buffEffect);
        actors.add(buffEffect);
    }

    private void addSkillEffect(Combatant actor, int actorId, Combatant currentHero, int effectId)
    {
        Effect skillEffect;
        // Items and type-5 skills draw from backLayer, all other skills from bodySprite.
        if ( currentHero.usingItem )
        {
            skillEffect = new Effect( backLayer, actor.x, actor.y + 1 );
        }
        else if ( Game.skills.typeOf( currentHero.actionId ) == 5 )
        {
            skillEffect = new Effect( backLayer, actor.x, actor.y + 1 );
        }
        else
        {
            skillEffect = new Effect( bodySprite, actor.x, actor.y + 1 );
        }
        skillEffect.setMode( (byte) 2 );
        skillEffect.setAnimation( effectId, (byte) 2 );
        skillEffect.sourceId = currentHero.actionId;
        skillEffect.ownerIndex = actorId;
        skillEffect.kind = -13;
        skillEffect.delay = 0;
        skillEffect.moveX = 0;
        skillEffect.moveY = 0;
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

    private void addProjectileEffect(Combatant actor, Combatant target, SpriteSheet sprite, int dmgType, int srcX, int tarX, int offsetY, boolean mirror, boolean flag2)
    {
        Effect effect = null;
        switch ( actor.actionId )
        {
            case 18:
                switch ( dmgType )
                {
                    case 0:
                        effect = new Effect( sprite, actor.x, actor.y + 1 );
                        effect.baseY = actor.baseY + 1;
                        effect.screenSpace = true;
                        effect.sourceId = actor.actionId;
                        effect.ownerIndex = enemies.indexOf( actor );
                        effect.kind = -15;
                        effect.setMode( (byte) 2 );
                        effect.setAnimation( 0, (byte) 2 );
                        effect.stage = dmgType;
                        effectList.add( effect );
                        actors.add( effect );
                        break;
                    case 1:
                        effect = new Effect( sprite, actor.x + 8, actor.y - actor.frameHeight( actor.attackFrame ) );
                        effect.baseX = actor.x + 8;
                        effect.baseY = actor.baseY + 1;
                        effect.screenSpace = true;
                        effect.arcing = true;
                        effect.targetY = battle_timer + effect.frameHeight( 3 ) / 2;
                        effect.setMode( (byte) 0 );
                        effect.sourceId = actor.actionId;
                        effect.ownerIndex = enemies.indexOf( actor );
                        effect.setAnimation( 1, (byte) 0 );
                        effect.kind = -15;
                        // Covers the height to targetY in ten ticks. For example, y 150 and
                        // targetY 50 give moveY -10.
                        effect.moveY = -( effect.y - effect.targetY ) / 10;
                        effect.stage = dmgType;
                        effectList.add( effect );
                        actors.add( effect );
                        break;
                    case 2:
                        effect = new Effect( sprite, srcX, tarX );
                        effect.baseX = target.baseX;
                        effect.baseY = actor.baseY + 1;
                        effect.flipped = flag2;
                        effect.arcing = mirror;
                        effect.sourceId = actor.actionId;
                        effect.ownerIndex = enemies.indexOf( target );
                        effect.setMode( (byte) 3 );
                        if ( actor.facingLeft )
                        {
                            effect.setAnimation( 4, (byte) 3 );
                        }
                        else
                        {
                            effect.setAnimation( 10, (byte) 3 );
                        }
                        effect.kind = -15;
                        effect.stage = dmgType;
                        if ( actor.facingLeft )
                        {
                            effect.moveX = -42;
                        }
                        else
                        {
                            effect.moveX = 42;
                        }
                        effect.targetY = offsetY;
                        // Vertical step scales the fixed 42-pixel horizontal step by the ratio of
                        // vertical to horizontal distance, so both axes arrive together. For
                        // example, tarX 100, target.baseY 150, offsetY 20, srcX 200 and
                        // target.baseX 60 give 42 * 30 * 100 / 140 / 100 = 9 pixels per tick.
                        effect.moveY = Math.abs( effect.moveX ) * Math.abs( tarX - ( target.baseY - offsetY ) ) * 100 / Math.abs( srcX - target.baseX ) / 100;
                        effect.screenSpace = true;
                        effectList.add( effect );
                        actors.add( effect );
                        break;
                    case 3:
                        effect = new Effect( sprite, srcX, tarX );
                        effect.baseY = tarX;
                        effect.flipped = flag2;
                        effect.sourceId = actor.actionId;
                        effect.ownerIndex = enemies.indexOf(target);
                        effect.setMode( (byte) 2 );
                        effect.setAnimation( 5, (byte) 2 );
                        effect.arcing = mirror;
                        effect.kind = -15;
                        effect.stage = dmgType;
                        effectList.add( effect );
                        actors.add( effect );
                        break;
                }
                break;
        }
    }

    private void performAttack(Combatant actor, Combatant currentHero, boolean dmgByPhyAttack, boolean actorAttacking)
    {
        // Auto mode uses the stored presetDamage and skips the damage calculation and combo
        // bookkeeping.
        if(autoMode)
        {
            finishAction(currentHero, currentHero.presetDamage, true, dmgByPhyAttack);
            return;
        }
        int value = calcDamage2(actor, currentHero);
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
        // with hitTotal 3 that starts at hitCount 2.
        if ( actor.actionId == 6 )
        {
            if ( currentHero.hitCount >= actor.hitTotal - 1 )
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
            int rand1 = actor.x - actor.frameWidth( actor.currentFrame() ) / 4;
            int rand2 = Gfx.randomRange( 0, actor.frameWidth( actor.currentFrame() ) / 2 ) + rand1;
            int rand3 = actor.y - Gfx.randomRange( 0, actor.frameHeight( actor.currentFrame() ) / 2 );
            hitEffect = new Effect( normalHitSprite, rand2, rand3 );
            hitEffect.baseY = actor.baseY + 1;
            if ( actor.elevated )
            {
                hitEffect.y -= EDGE;
            }
            hitEffect.screenSpace = true;
        }
        else
        {
            int rand1 = actor.x - actor.frameWidth( actor.currentFrame() ) / 4;
            int rand2 = Gfx.randomRange( 0, actor.frameWidth( actor.currentFrame() ) / 2 ) + rand1;
            int rand3 = actor.y - Gfx.randomRange( 0, actor.frameHeight( actor.currentFrame() ) / 2 );
            hitEffect = new Effect( bemagicAnimation, rand2, rand3 );
            hitEffect.baseY = actor.baseY + 1;
            if ( actor.elevated )
            {
                hitEffect.y -= EDGE;
            }
            hitEffect.screenSpace = true;
        }
        hitEffect.setMode( (byte) 2 );
        hitEffect.setAnimation( 0, (byte) 2 );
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
            fx.floatX = (dmgByPhyAttack ? -1 : 1) * Gfx.randomRange( 3, 5 );
            fx.floatY = Gfx.randomRange( 5, 8 ) * -1;
        }
        else
        {
            fx.floatX = 0;
            fx.floatY = -12;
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
                startAction(unit.actionValue, unit);
            // The pending action is cleared even for a dead unit, so it cannot start on a later
            // tick.
            unit.actionPending = false;
        }
        if (unit.state == 6)
        {
            unit.timer++;
            // The first state-6 tick snaps the unit back to baseX and starts the shake at -8.
            // Later ticks add the offset and shrink it through decayStatus until it reaches 0,
            // which ends the reaction.
            if (unit.timer == 1)
            {
                unit.shakeOffset = -8;
                unit.x = unit.baseX;
            }
            else if (unit.timer > 1)
            {
                if (unit.shakeOffset != 0)
                {
                    unit.x += unit.shakeOffset;
                    final int count = unit.timer;
                    unit.shakeOffset = decayStatus(unit.shakeOffset);
                }
                else
                {
                    unit.x = unit.baseX;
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
                        announceDefeat(true, unit);
                        showMessage( true, "\u5012\u4e0b\u4e86 \uff01", 0, 0 );
                        // The rewarded flag lets experience be paid only once per unit, even if
                        // this branch runs again for the same dead unit.
                        if ( unit.rewarded == false )
                        {
                            unit.rewarded = true;
                            // This sum of hero levels only gates whether a share is computed; the
                            // share itself does not use it.
                            int exp = 0;
                            for ( int i = 0; i < enemies.size(); i++ )
                            {
                                exp += ( (Enemy2) enemies.elementAt( i ) ).profile.level;
                            }
                            // Experience share per hero, reduced by the level gap
                            int share = 0;
                            // Each hero gets expReward split evenly across all heroes, cut by how
                            // far the hero's level is above the defeated unit's, then floored at
                            // 1. For example, reward 300 and 3 heroes give 100, and a hero 10
                            // levels higher gets 10, or 20 with doubleExp.
                            for ( int i = 0; i < enemies.size(); i++ )
                            {
                                final Enemy2 h = (Enemy2) enemies.elementAt( i );
                                if(exp != 0)
                                  share = unit.stats.expReward() / enemies.size();
                                if ( h.profile.level - unit.stats.level > 12 )
                                {
                                    share /= 100;
                                }
                                else if ( h.profile.level - unit.stats.level > 8 )
                                {
                                    share /= 10;
                                }
                                else if ( h.profile.level - unit.stats.level > 4 )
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
                                h.expGained += share;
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
    private static void alignToHero( Enemy t_, Enemy2 h )
    {
        // The enemy's right edge meets the hero's left edge, 3 pixels lower. For example, hero x
        // 100 and width 40 with enemy width 30 give x 65.
        t_.x = h.x - t_.frameWidth( 0 ) / 2 - h.frameWidth( 0 ) / 2;
        t_.y = h.y + 3;
    }

    private void calcTotalDamage(Enemy2 hero)
    {
        int u_ = 0;
        ObjectList s_ = Game.skills.levelDataOf(hero.actionId, hero.skillLevel);
        int t_[] = null;
        if ( s_ != null )
        {
            t_ = (int[]) s_.elementAt( 0 );
        }
        for ( int i = 0; i < enemyList.size(); ++i )
        {
            final Enemy t = (Enemy) enemyList.elementAt( i );
            if ( t.targeted )
            {
                switch ( hero.skillType )
                {
                    case 2:
                        // Type 2 subtracts the target's full defense and types 3, 4 and 6 subtract
                        // half. Each targeted enemy adds a tenth of the result, and any other
                        // skill type adds nothing.
                        u_ += calcDamage( hero.attackPower() - t.defense(), t_[2] ) / 10;
                        break;
                    case 3:
                    case 4:
                    case 6:
                        u_ += calcDamage( hero.attackPower() - t.defense() / 2, t_[2] ) / 10;
                        break;
                }
            }
        }
        // Flag 2 doubles the whole preview.
        if ( Game.hasFlag( 2 ) )
        {
            u_ += u_;
        }
        // The preview is stored against the skill slot selected at this moment.
        hero.profile.setPreview( hero.profile.skills.selected, u_ );
    }

    /** Selects a skill/attack for the current hero */
    private void selectSkill(Enemy2 operator, int skillId)
    {
        int mp = Game.skills.scopeOf(skillId);
        operator.targetCount = mp;
        operator.actionId = skillId;
        operator.usingItem = false;
        operator.timer = 0;
        operator.facingLeft = true;
        operator.skillLevel = operator.profile.levelOf(skillId);
        // facingLeft was set just above, so this check comes down to auto mode and spirit against
        // the skill's cost. Auto mode is never refused for low spirit.
        if ( !autoMode && operator.facingLeft && operator.profile.spirit < Game.skills.costOf(operator.actionId, operator.skillLevel) )
        {
            // The refusal message is shown only while no actor is active.
            if ( activeActors.size() == 0 )
            {
                showMessage(true, "\u7075\u529b\u4e0d\u8db3", 0xFF0000, 0xFFFFFF);
            }
        }
        else
        {
            int t_[] = (int[]) Game.skills.levelDataOf( skillId, operator.skillLevel ).elementAt( 0 );
            final int skillType = Game.skills.typeOf( skillId );
            switch ( skillType )
            {
                case 1:
                    cursor_x = 1;
                    operator.skillType = 1;
                    enemyList.selected = 0;
                    break;
                case 2:
                    operator.skillType = 2;
                    // Actions 16, 25 and 22 use hit mode 0; every other type-2 skill uses hit mode
                    // 1.
                    if ( operator.actionId == 16 || operator.actionId == 25 || operator.actionId == 22 )
                    {
                        operator.hitMode = 0;
                    }
                    else
                    {
                        operator.hitMode = 1;
                    }
                    cursor_x = 1;
                    enemyList.selected = 0;
                    operator.aimed = false;
                    operator.locked = false;
                    break;
                case 3:
                case 6:
                    operator.skillType = Game.skills.typeOf( skillId );
                    cursor_x = 1;
                    operator.aimed = false;
                    enemyList.selected = 0;
                    operator.locked = false;
                    break;
                case 4:
                    cursor_x = 1;
                    enemyList.selected = 0;
                    operator.skillType = 4;
                    operator.aimed = false;
                    operator.locked = false;
                    break;
                case 5:
                    operator.skillType = 5;
                    cursor_x = 2;
                    operator.aimed = false;
                    operator.locked = false;
                    break;
            }
            // Auto mode forces menu mode 3 and passes targets on only for skills whose scope
            // exceeds 1. Manual mode always passes them on.
            if ( autoMode )
            {
                cursor_x = 3;
                if ( mp > 1 )
                {
                    if ( operator.skillType == 5 )
                    {
                        executeUnitAction(mp, enemies);
                    }
                    else
                    {
                        executeUnitAction(mp, enemyList);
                    }
                }
                operator.hitTotal = t_[3];
            }
            else
            {
                // Type-5 skills act on the hero list with a single hit. Every other type acts on
                // the enemy list with the hit count from the level data.
                if ( Game.skills.typeOf( skillId ) == 5 )
                {
                    operator.hitTotal = 1;
                    executeUnitAction(mp, enemies);
                }
                else
                {
                    operator.hitTotal = t_[3];
                    executeUnitAction(mp, enemyList);
                }
                operator.timer = 0;
            }
        }
    }
}
