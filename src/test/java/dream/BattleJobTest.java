/*
 * Plays whole battles in a headless game through GameHarness key presses and StoryTest's story
 * helpers. Each test starts its own new game on the map, and battle() starts a fight by calling
 * Game's private setPlayInfo. The tests then read BattleController's private fields through
 * field() and call its private formulas through call(). heroTurn must come before chooseFirstSkill
 * or any menu keys, because the keys only land once the hero is idle and waiting. Game.mode is
 * static and shared, so each wait below polls it rather than assuming a frame count.
 */
package dream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

import com.app.core.model.Hero;
import com.app.core.model.Unit;
import com.app.gfx.ObjectList;
import com.app.map.ObjectRenderRequest;
import com.game.battle.BattleController;
import com.game.battle.Combatant;

/** Battles on map 0101: won by attacking, lost to the game-over screen, the guard rule, and the tutorial. */
public class BattleJobTest {

    /**
     * One new game: a slime is beaten by attacking (experience and gold paid, back on the map);
     * then a second battle checks the guard rule and, with the hero at 1 HP, is lost: the unpaid
     * revive window is closed and the game-over screen leads to the title.
     */
    @Test
    public void weakMonsterIsBeatenThenALostBattleEndsOnTheGameOverScreen() throws Exception {
        // A fresh game on the map; Game's statics from any earlier test were reset by
        // GameHarness.start.
        Game game = StoryTest.newGame();
        Hero hero = (Hero) game.player;
        // Baselines taken before the first battle, so that the rewards can be checked against them
        // afterwards.
        int level = hero.lv, exp = hero.exp, money = GameHarness.money();
        battle(game, 2001);
        // Confirm picks the hero, the centre of the ring (attack) and the target, turn after turn.
        long end = System.currentTimeMillis() + 90000;
        // Each FIRE waits on the game loop's frames, so the loop is paced by the game; the
        // deadline only guards against a battle that never ends.
        while (Game.mode != 10) {
            assertTrue("the battle never returned to the map, mode " + Game.mode, System.currentTimeMillis() < end);
            GameHarness.press(game, GameHarness.FIRE);
        }
        // Either a higher level or more experience counts as a reward, so the check holds whether
        // or not the win brought a new level.
        assertTrue("no experience", hero.lv > level || hero.exp > exp);
        assertTrue("no gold", GameHarness.money() > money);

        StoryTest.waitForNpcs(game);
        // A second battle against the same monster 2001, started only once the map's NPCs stand
        // again.
        battle(game, 2001);
        BattleController bc = game.battleController;
        // The heroes and monsters lists are private, so they are read by reflection; index 0 is
        // the only member on each side here.
        Combatant fighter = (Combatant) ((ObjectList) field(bc, "heroes")).get(0);
        Combatant monster = (Combatant) ((ObjectList) field(bc, "monsters")).get(0);
        // A plain blow of attack 100: (attack - defense) at element rate 100, then the guard's 50 %,
        // then halved as every plain blow; a guarding target never evades.
        monster.attackBonus = 100 - monster.stats.getAttackPower();
        monster.actionKind = 1;
        // def is read once, before guarding is switched on, and both expected values below are
        // built from it.
        int def = fighter.defense();
        fighter.defending = true;
        assertEquals(0, call(bc, "evadeChance", monster, fighter));
        // For example, with def 20: (100 - 20) * 50 / 100 = 40 after guarding, then 40 * 50 / 100
        // = 20 for the plain blow. Integer division truncates at each step, so the order of the
        // factors matters.
        assertEquals((100 - def) * 50 / 100 * 50 / 100, call(bc, "calcDamage", monster, fighter));
        fighter.defending = false;
        // Unguarded: 5 % evasion, plus one for a target with twice the attacker's level (2 vs 1).
        assertEquals(fighter.stats.lv / monster.stats.lv >= 2 ? 6 : 5, call(bc, "evadeChance", monster, fighter));
        int blow = call(bc, "calcDamage", monster, fighter);
        // Two outcomes are accepted because one of them is raised by half. With def 20 these are
        // 80 / 2 = 40 or 80 * 150 / 100 / 2 = 60.
        assertTrue("plain blow " + blow, blow == (100 - def) / 2 || blow == (100 - def) * 150 / 100 / 2);

        // With 1 HP, the monster's next blow defeats the hero and the defeat flow begins.
        hero.hp = 1;
        end = System.currentTimeMillis() + 60000;
        // The revive window sets game.active; FIRE keeps the battle running until it opens.
        while (!game.active) {
            assertTrue("no revive window after the defeat", System.currentTimeMillis() < end);
            GameHarness.press(game, GameHarness.FIRE);
        }
        assertEquals(0, Game.codeIndex);
        // Paying is refused (the charge answers unpaid), so the window stays; closing it loses.
        GameHarness.press(game, GameHarness.FIRE);
        GameHarness.frames(game, 6);
        assertTrue(game.active && !bc.finished);
        // The right soft key closes the window; the game then passes through mode 36 (the
        // game-over screen) to mode 2, the title.
        GameHarness.press(game, GameHarness.SOFT_RIGHT);
        GameHarness.waitForMode(36, 10000);
        GameHarness.waitForMode(2, 20000);
    }

    /**
     * The instructor's tutorial battle (/gut/05.gut): the command ring takes only attack and the
     * target only the bat; a wrong target is answered with "选错了". Then the script plays the
     * blows and ends the battle, back on the map with no gold paid.
     */
    @Test
    public void tutorialBattleTakesOnlyTheScriptedChoices() throws Exception {
        Game game = StoryTest.newGame();
        int money = GameHarness.money();
        // Talking to NPC 4 starts the script that leads into the tutorial battle.
        StoryTest.talkTo(game, 4);
        long end = System.currentTimeMillis() + 20000;
        // The loop accepts either mode 11 or mode 12, so it stops whichever of the two the script
        // reaches first.
        while (Game.mode != 12 && Game.mode != 11) {
            assertTrue("no tutorial battle, mode " + Game.mode, System.currentTimeMillis() < end);
            GameHarness.press(game, GameHarness.FIRE);
        }
        BattleController bc = game.battleController;
        // The ring is only driven once the battle is in phase 2 with idleTimer at 3, so that the
        // key presses below are taken by the ring.
        GameHarness.waitFor("no tutorial ring", 20000,
                () -> Game.mode == 11 && bc.phase == 2 && (Integer) field(bc, "idleTimer") == 3);
        GameHarness.frames(game, 4); // the ring opens
        // UP points at the skills entry. actionMode staying 0 shows the scripted battle refused
        // it.
        GameHarness.press(game, GameHarness.UP);
        GameHarness.press(game, GameHarness.FIRE);
        assertEquals("skill taken instead of attack", 0, field(bc, "actionMode"));
        // DOWN returns to the centre entry; actionMode 1 means the target is now being picked.
        GameHarness.press(game, GameHarness.DOWN);
        GameHarness.press(game, GameHarness.FIRE);
        assertEquals("attack refused", 1, field(bc, "actionMode"));
        // The first target offered is the slime. The refusal keeps actionMode 1 and adds the
        // message as the newest entry of activeActors.
        GameHarness.press(game, GameHarness.FIRE);
        assertEquals("the slime taken instead of the bat", 1, field(bc, "actionMode"));
        ObjectList said = (ObjectList) field(bc, "activeActors");
        assertEquals("选错了", ((com.game.battle.Effect) said.get(said.size() - 1)).text);
        // DOWN moves to the bat, the only target the script accepts.
        GameHarness.press(game, GameHarness.DOWN);
        GameHarness.press(game, GameHarness.FIRE);
        end = System.currentTimeMillis() + 30000;
        while (Game.mode != 10) {
            assertTrue("the tutorial never returned to the map, mode " + Game.mode, System.currentTimeMillis() < end);
            GameHarness.press(game, GameHarness.FIRE);
        }
        // The tutorial pays no gold, so the money must equal the figure read before it.
        assertEquals(money, GameHarness.money());
    }

    /**
     * A battle won against map 0101's roaming enemy: back on the map (loaded again) the enemy stays
     * away, and the NPCs of the map's script still block the hero and talk (the merchant's shop).
     */
    @Test
    public void afterAWonMapBattleTheEnemyStaysAwayAndTheNpcsStillTalk() throws Exception {
        Game game = StoryTest.newGame();
        // The map's first roaming enemy; putting the player on its position lets the map's own
        // collision check start the battle.
        ObjectRenderRequest enemy = (ObjectRenderRequest) game.enemies.get(0);
        game.player.posX = enemy.posX;
        game.player.posY = enemy.posY;
        GameHarness.waitForMode(11, 10000);
        GameHarness.waitFor("the battle never began", 10000, () -> game.battleController.phase == 1);
        // whichever monsters it brings (魔王 too), each falls to one blow
        ObjectList monsters = (ObjectList) field(game.battleController, "monsters");
        // Setting every monster to 1 HP makes the outcome independent of which monsters this enemy
        // brings.
        for (int i = 0; i < monsters.size(); i++)
            ((Combatant) monsters.get(i)).stats.hp = 1;
        long end = System.currentTimeMillis() + 60000;
        while (Game.mode != 10) {
            assertTrue("the battle never returned to the map, mode " + Game.mode, System.currentTimeMillis() < end);
            GameHarness.press(game, GameHarness.FIRE);
        }
        // Both flags must be set, so that reloading the map does not bring this enemy back.
        assertTrue(enemy.hidden && enemy.done);
        // The hero, below the merchant but not in his line (8 px off it, as a battle may leave
        // him), walks up into him until he stands still.
        Unit merchant = (Unit) game.activeList.get(game.findItemIndex(2));
        game.player.posX = merchant.posX + 8;
        game.player.posY = merchant.posY + 40;
        // still[0] holds the last Y seen and still[1] the time it last changed. The hold ends once
        // Y has not moved for 500 ms, that is once the hero is blocked.
        long[] still = { 0, System.currentTimeMillis() };
        GameHarness.hold(game, GameHarness.UP, () -> {
            if (game.player.posY != still[0]) {
                still[0] = game.player.posY;
                still[1] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - still[1] > 500;
        });
        // Standing still while still below the merchant shows the merchant blocked him rather than
        // being walked through.
        assertTrue("the hero walked on past the merchant", game.player.posY > merchant.posY);
        GameHarness.press(game, GameHarness.FIRE);
        StoryTest.fireUntil(game, () -> game.inShop);
    }

    /**
     * Reads a private BattleController field by name; if the field is renamed, this throws
     * NoSuchFieldException and the test fails.
     */
    private static Object field(BattleController bc, String name) throws Exception {
        Field f = BattleController.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(bc);
    }

    /** A herb (item 1, +50 HP) taken from the command ring heals each time, not only the first. */
    @Test
    public void herbHealsEveryTimeItIsUsed() throws Exception {
        Game game = StoryTest.newGame();
        // Two herbs, one for each use in the loop below.
        Game.addItem(1, 2);
        // Monster 2003 is the 魔王 that the comments below refer to.
        battle(game, 2003);
        Hero hero = (Hero) game.player;
        for (int use = 0; use < 2; use++) {
            heroTurn(game, "no turn for use " + (use + 1));
            // HP 20 plus the herb's 50 gives exactly 70, a value the assertion can tell apart from
            // the full HP set afterwards.
            hero.hp = 20;
            // The hero, then the ring's left entry (items), the herb and the hero as its target.
            int[] keys = { GameHarness.FIRE, GameHarness.LEFT, GameHarness.FIRE, GameHarness.FIRE, GameHarness.FIRE };
            for (int key : keys) {
                GameHarness.press(game, key);
            }
            // The wait only ends once HP changes; the exact value is then checked to be 70.
            GameHarness.waitFor("use " + (use + 1) + " did not heal", 5000, () -> hero.hp != 20);
            assertEquals(70, hero.hp);
            // The 魔王's critical blow takes more than 70: full HP keeps the battle going.
            hero.hp = hero.maxHp;
            // The monster's turn (autoBattle off) comes before the next use.
            GameHarness.waitFor("no monster turn after use " + (use + 1), 25000, () -> !(Boolean) field(game.battleController, "autoBattle"));
        }
    }

    /**
     * 阿勇's 斩击 (skill 0), used turn after turn from full MP, takes its cost once per use (not
     * again while it plays, nor on the monster's turn after it); once the MP left is below the
     * cost, choosing it shows 灵力不足, MP stays, and the hero still chooses (the turn not spent).
     */
    @Test
    public void skillTakesItsCostOncePerUseAndIsRefusedWithTooLittleMp() throws Exception {
        Game game = StoryTest.newGame();
        battle(game, 2003);
        Hero hero = (Hero) game.player;
        // The cost comes from the same table the game uses, for skill 0 at the hero's current
        // skill level.
        int mp = hero.mana, cost = Game.nameTable.calcCost(0, hero.getSkillLevel(0));
        assertTrue("MP " + mp + " below the cost " + cost, mp >= cost);
        BattleController bc = game.battleController;
        // For example, 30 MP at cost 8 gives 30 / 8 = 3 uses, leaving 30 % 8 = 6 MP, which is then
        // too little for a fourth use.
        for (int use = 0; use < mp / cost; use++) {
            heroTurn(game, "no turn for use " + (use + 1));
            // Before use n (counting from 0), exactly n costs have been taken. A double charge
            // during the animation or on the monster's turn would break this.
            assertEquals(mp - use * cost, hero.mana);
            // Full HP keeps the hero alive across the monster turns between uses.
            hero.hp = hero.maxHp;
            assertEquals("use " + (use + 1) + " refused", 1, chooseFirstSkill(game));
            // Confirms the first target, which spends the turn.
            GameHarness.press(game, GameHarness.FIRE);
        }
        heroTurn(game, "no turn after the uses");
        assertEquals(mp % cost, hero.mana);
        assertEquals("not refused with MP " + hero.mana, 6, chooseFirstSkill(game));
        ObjectList said = (ObjectList) field(bc, "activeActors");
        assertEquals("灵力不足", ((com.game.battle.Effect) said.get(said.size() - 1)).text);
        assertEquals(mp % cost, hero.mana);
        // actionState 0 shows the refused choice did not use up the hero's turn.
        assertEquals(0, ((Combatant) ((ObjectList) field(bc, "heroes")).get(0)).actionState);
    }

    /** 斩击 that fells one of two monsters ends its action: the battle goes on to the next turn. */
    @Test
    public void skillThatFellsOneOfTwoMonstersEndsItsAction() throws Exception {
        Game game = StoryTest.newGame();
        // Two monsters, so that felling one of them does not end the battle.
        battle(game, 2001, 2002);
        ObjectList monsters = (ObjectList) field(game.battleController, "monsters");
        heroTurn(game, "no turn for the skill");
        for (int i = 0; i < monsters.size(); i++)
            ((Combatant) monsters.get(i)).stats.hp = 1;
        assertEquals("斩击 refused", 1, chooseFirstSkill(game));
        GameHarness.press(game, GameHarness.FIRE);
        heroTurn(game, "the battle stood still after the skill");
        // Mode 11 is still the battle: another heroes' turn came after the skill, rather than the
        // battle ending.
        assertEquals(11, Game.mode);
    }

    /**
     * With 小雪 recruited (the village head's cut-scene), two battles in a row each reach the
     * heroes' turn and return to the map: each draws both heroes from a loaded sheet.
     */
    @Test
    public void withXiaoxueInThePartyTwoBattlesInARowPlayToTheirEnd() throws Exception {
        Game game = StoryTest.newGame();
        // NPC 1 starts the recruiting cut-scene. The window's choice is confirmed, and the test
        // waits for mode 32 before firing on to the map.
        StoryTest.talkTo(game, 1);
        StoryTest.fireUntil(game, () -> !game.animatingUnits);
        StoryTest.waitForSelectWindow();
        GameHarness.press(game, GameHarness.FIRE);
        GameHarness.waitForMode(32, 5000);
        StoryTest.fireUntil(game, () -> Game.mode == 10);
        for (int round = 1; round <= 2; round++) {
            StoryTest.waitForNpcs(game);
            battle(game, 2001);
            // Each battle must draw both party members onto the heroes' side.
            assertEquals(2, ((ObjectList) field(game.battleController, "heroes")).size());
            heroTurn(game, "no heroes' turn in battle " + round);
            ((Combatant) ((ObjectList) field(game.battleController, "monsters")).get(0)).stats.hp = 1;
            long end = System.currentTimeMillis() + 60000;
            while (Game.mode != 10) {
                assertTrue("battle " + round + " never returned to the map", System.currentTimeMillis() < end);
                GameHarness.press(game, GameHarness.FIRE);
            }
        }
    }

    /**
     * A unit that sits out its side's turn (status 5 for a monster, 3 for a hero) passes the turn
     * on: the monster sits out the monsters' turn and the heroes' turn comes back; the hero sits
     * out the heroes' turn and the monsters' turn comes, then the hero's own again.
     */
    @Test
    public void aUnitThatSitsOutItsTurnPassesTheTurnOn() throws Exception {
        Game game = StoryTest.newGame();
        battle(game, 2001);
        BattleController bc = game.battleController;
        Combatant hero = (Combatant) ((ObjectList) field(bc, "heroes")).get(0);
        Combatant frozen = (Combatant) ((ObjectList) field(bc, "monsters")).get(0);
        heroTurn(game, "no first turn");
        // 999 HP keeps the monster alive through the hero's attack, so it is present to sit out
        // the monsters' turn.
        frozen.stats.hp = 999;
        frozen.status = 5;
        // Each status uses the slot one below its own number: status 5 uses statusValues[4], and
        // status 3 (set below) uses statusValues[2].
        frozen.statusValues[4] = new int[] { 1 };
        // Hero, attack, target: the three confirms of one plain attack.
        for (int i = 0; i < 3; i++)
            GameHarness.press(game, GameHarness.FIRE);
        // set while the monster sits out, as a blow would end status 3
        GameHarness.waitFor("no monsters' turn", 20000, () -> !(Boolean) field(bc, "autoBattle"));
        hero.status = 3;
        hero.statusValues[2] = new int[] { 0 };
        GameHarness.waitFor("the monsters' turn stood still", 20000, () -> (Boolean) field(bc, "autoBattle"));
        // Both the monster and the hero end at status 7 once they have sat their turn out.
        assertEquals("the frozen monster kept its status", 7, frozen.status);
        GameHarness.waitFor("the heroes' turn stood still", 20000, () -> !(Boolean) field(bc, "autoBattle"));
        assertEquals(7, hero.status);
        heroTurn(game, "the hero's turn never came back");
    }

    /**
     * Five kinds of drops fill two result pages: the second stays up as the first does (15 frames
     * or a key), instead of going by on the frame it is built.
     */
    @Test
    public void theSecondDropPageStaysUpToBeRead() throws Exception {
        Game game = StoryTest.newGame();
        battle(game, 2001);
        BattleController bc = game.battleController;
        ObjectList drops = (ObjectList) field(bc, "drops");
        // The drops list is replaced by five [item, count] pairs, one of each kind, which is more
        // than one page holds.
        drops.clear();
        int[] items = { 1, 2, 22, 101, 106 };
        for (int i = 0; i < items.length; i++)
            drops.add(new int[] { items[i], 1 });
        ((Combatant) ((ObjectList) field(bc, "monsters")).get(0)).stats.hp = 1;
        long end = System.currentTimeMillis() + 60000;
        // Phase 3 with labelOffset 2 is the first drop page; FIRE advances until it shows.
        while (bc.phase != 3 || (Integer) field(bc, "labelOffset") != 2) {
            assertTrue("no drop page", System.currentTimeMillis() < end);
            GameHarness.press(game, GameHarness.FIRE);
        }
        // drops.index reaching 5 means that all five drops have been placed, that is the second
        // page has been built.
        GameHarness.waitFor("no second drop page", 10000, () -> drops.index == items.length);
        GameHarness.frames(game, 3);
        // Three frames after being built, the second page must still be showing in phase 3.
        assertEquals("the second drop page went by unread", 3, bc.phase);
    }

    /**
     * Waits for the hero's turn: the heroes' side (autoBattle) in phase 1, the hero standing and
     * waiting for a command (after an action, that is on the heroes' next turn).
     */
    private static void heroTurn(Game game, String failure) throws Exception {
        Combatant hero = (Combatant) ((ObjectList) field(game.battleController, "heroes")).get(0);
        // All five conditions must hold at the same time: the heroes' side, phase 1, actionMode 5,
        // and the hero idle in both state and actionState.
        GameHarness.waitFor(failure, 20000, () -> (Boolean) field(game.battleController, "autoBattle") && game.battleController.phase == 1
                && (Integer) field(game.battleController, "actionMode") == 5 && hero.state == 0 && hero.actionState == 0);
        // Four more frames let the ring come up before the caller presses any key.
        GameHarness.frames(game, 4);
    }

    /**
     * The hero, the ring's upper entry (skills) and, once the list stands open, its first skill;
     * returns the action mode then: 1 picking the target, 6 still in the list (refused).
     */
    private static int chooseFirstSkill(Game game) throws Exception {
        BattleController bc = game.battleController;
        Combatant hero = (Combatant) ((ObjectList) field(bc, "heroes")).get(0);
        GameHarness.press(game, GameHarness.FIRE);
        GameHarness.press(game, GameHarness.UP);
        GameHarness.press(game, GameHarness.FIRE);
        // actionMode 6 is the skill list; hero.timer reaching 20 means the list stands open and
        // takes FIRE.
        GameHarness.waitFor("no skill list", 5000, () -> (Integer) field(bc, "actionMode") == 6 && hero.timer >= 20);
        GameHarness.press(game, GameHarness.FIRE);
        return (Integer) field(bc, "actionMode");
    }

    /** The loader's battle against one monster (as a script starts it), up to the first turn. */
    private static void battle(Game game, int... monsters) throws Exception {
        // setPlayInfo is private, so it is called by reflection with hero 1001 and the given
        // monster ids, as a script would call it.
        Method start = Game.class.getDeclaredMethod("setPlayInfo", boolean.class, int[].class, int[].class);
        start.setAccessible(true);
        start.invoke(game, Boolean.FALSE, new int[] { 1001 }, monsters);
        GameHarness.waitForMode(11, 10000);
        GameHarness.waitFor("the battle never began", 10000, () -> game.battleController.phase == 1);
    }


    /**
     * Calls a private BattleController method that takes two Combatants and unboxes its int
     * result.
     */
    private static int call(BattleController bc, String name, Combatant a, Combatant b) throws Exception {
        Method m = BattleController.class.getDeclaredMethod(name, Combatant.class, Combatant.class);
        m.setAccessible(true);
        return ((Integer) m.invoke(bc, a, b)).intValue();
    }
}
