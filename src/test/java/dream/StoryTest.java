/*
 * Plays map 0101's script with the keys. The chief's dialog leads to a select window: the first
 * option recruits a second hero through a cut-scene, and the second leaves recruiting undone, so a
 * new game asks again. The shopkeeper's shop sells herbs, and the bag sells them back. The same
 * tests check that finished tasks survive a save and load. newGame and waitForNpcs get a map
 * ready, talkTo brings the hero below an NPC, and fireUntil presses confirm at most 20 times.
 * count reads an amount from a list of [id, amount] pairs.
 */
package dream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.app.core.model.Unit;

/** Map 0101's task script (/spa/0101.spa) and cut-scenes, played through the keys. */
public class StoryTest {
    /** A new game from the title, on map 0101 in mode 10 with its NPCs. */
    static Game newGame() throws Exception {
        Game game = GameHarness.newGame();
        waitForNpcs(game);
        return game;
    }

    /** Map 0101 until it stands. */
    static void waitForNpcs(Game game) throws Exception {
        // the map fades in while task 1 of its script creates the three NPCs with their dialogs
        GameHarness.waitFor("map 0101 lacks its NPCs", 10000,
                () -> !game.animating && game.activeList != null && game.activeList.size() >= 3);
    }

    /** Walks up to NPC npcId (from 40 px below it) and presses confirm facing it. */
    static Unit talkTo(Game game, int npcId) throws Exception {
        // findItemIndex gives the NPC's place in activeList. The hero is set directly below the
        // NPC instead of walked there, and up is held until npc.flipped is set, so the confirm
        // press comes only after that flag changes.
        Unit npc = (Unit) game.activeList.get(game.findItemIndex(npcId));
        game.player.posX = npc.posX;
        game.player.posY = npc.posY + 40;
        GameHarness.hold(game, GameHarness.UP, () -> npc.flipped);
        GameHarness.press(game, GameHarness.FIRE);
        return npc;
    }

    /** Presses confirm until the condition holds; returns the number of presses. */
    static int fireUntil(Game game, GameHarness.Check done) throws Exception {
        int n = 0;
        while (!done.holds()) {
            // Fails the test on the 21st check rather than looping forever. A condition that
            // already holds returns 0 without any press.
            assertTrue("still waiting after " + n + " presses", n < 20);
            GameHarness.press(game, GameHarness.FIRE);
            n++;
        }
        return n;
    }

    /**
     * Each entry is an int[] of id then amount, and the first entry with the id gives the amount.
     * 0 means the id is absent: after both herbs are sold, count(allCards, 1) is 0.
     */
    static int count(com.app.gfx.ObjectList list, int id) {
        for (int i = 0; i < list.size(); i++)
            if (((int[]) list.get(i))[0] == id)
                return ((int[]) list.get(i))[1];
        return 0;
    }

    @Test
    public void chiefTalksAsksAndHisCutSceneRecruitsXiaoxue() throws Exception {
        final Game game = newGame();
        talkTo(game, 1);
        assertTrue("no dialog after confirm beside NPC 1", game.animatingUnits);
        // two nodes (chief, hero): the dialog takes a confirm each (keys within a node's first
        // frames are ignored) and then ends
        int presses = fireUntil(game, () -> !game.animatingUnits);
        assertTrue(presses >= 2);
        // task 2 (ifNpcTrigger 1) opens the select window; option 1 plays /gut/04.gut
        waitForSelectWindow();
        // Confirm takes the first option. Mode 32 must then appear within 5 s, and confirms step
        // it along until the map, mode 10, is back.
        GameHarness.press(game, GameHarness.FIRE);
        GameHarness.waitForMode(32, 5000);
        fireUntil(game, () -> Game.mode == 10);
        assertEquals(2, game.heroRoster.size());
        assertEquals(3, count(Game.allCards, 1));
        // the finished tasks go to the record store and come back with a loaded game
        // (run between two frames, as the game's own load does)
        GameHarness.waitFor("tasks 2 and 7 unfinished", 5000, () -> Game.dialog.hasState(2, 1) && Game.dialog.hasState(7, 1));
        // An array lets the anonymous Runnable hand results back: states[0] holds the check and
        // states[1] marks that it ran, which the test thread polls.
        final boolean[] states = new boolean[2];
        javax.microedition.lcdui.Display.getDisplay(MainMidlet.instance).callSerially(new Runnable() {
            public void run() {
                // Saves and loads slot 1, then reloads the map script. If either step lost task
                // states, or the script reload reset them, states[0] would be false.
                Game.dialog.saveScripts(1);
                Game.dialog.loadScripts(1);
                Game.dialog.loadScript("/spa/0101.spa");
                states[0] = Game.dialog.hasState(2, 1) && Game.dialog.hasState(7, 1);
                states[1] = true;
            }
        });
        GameHarness.waitFor("the load never ran", 5000, () -> states[1]);
        assertTrue(states[0]);
    }

    /** Waits until the select window is up and takes confirm (from its fourth frame on). */
    static void waitForSelectWindow() throws Exception {
        // selectFrames above 3 gets past the window's first frames, in which confirm is not taken.
        GameHarness.waitFor("no select window", 5000, () -> Game.gameData.selectStep == 2 && Game.gameData.selectFrames > 3);
    }

    @Test
    public void answeringNoKeepsTheRecruitingTaskFromRunningAndANewGameAsksAgain() throws Exception {
        final Game game = newGame();
        talkTo(game, 1);
        // Confirms through the chief's dialog until the select window has started, at selectStep 2
        // or more.
        fireUntil(game, () -> Game.gameData.selectStep >= 2);
        waitForSelectWindow();
        // Down, then fire, picks the second option.
        GameHarness.press(game, GameHarness.DOWN);
        GameHarness.press(game, GameHarness.FIRE);
        // option 2: task 8 (ifSelectWindow 2) sets loading tip 1; task 7 (ifSelectWindow 1) stays
        GameHarness.waitFor("no loading tip 1", 5000, () -> game.showLoadingTip && game.introIndex == 1);
        assertEquals(10, Game.mode);
        assertEquals(1, game.heroRoster.size());
        assertEquals(0, count(Game.allCards, 1));
        // "退出游戏" (system menu) to the title and a new game there: the chief asks again
        SaveLoadTest.openSystemMenu(game);
        // One up from where openSystemMenu leaves the cursor, then fire.
        GameHarness.press(game, GameHarness.UP);
        GameHarness.press(game, GameHarness.FIRE);
        GameHarness.waitForMode(2, 5000);
        GameHarness.toMap(game);
        waitForNpcs(game);
        talkTo(game, 1);
        // Because fireUntil fails after 20 presses, this is the assertion: the new game's chief
        // must bring up the select window again.
        fireUntil(game, () -> Game.gameData.selectStep >= 2);
    }

    /**
     * Waits until the shop's or the bag's list is at step buttonIndex and takes keys there: the
     * list itself (0), or its amount window once drawn (buyStep 1).
     */
    static void waitForStep(Game game, int buttonIndex) throws Exception {
        GameHarness.waitFor("no step " + buttonIndex, 3000, () -> TitleTest.field(game, "buttonIndex") == buttonIndex
                && TitleTest.field(game, "buyStep") == (buttonIndex == 0 ? 0 : 1));
    }

    /**
     * Reads a private boolean of Game by reflection; TitleTest.field does the same for ints.
     */
    static boolean field(Game game, String name) throws Exception {
        java.lang.reflect.Field f = Game.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getBoolean(game);
    }

    @Test
    public void shopkeeperSellsTwoHerbsForTheirPriceButNothingWithoutMoney() throws Exception {
        final Game game = newGame();
        // The money checks below count from these 1000.
        Game.addItem(-1, 1000);
        talkTo(game, 2);
        // his line, then task 3 (ifNpcTrigger 2) opens shop 1 (药草 first on tab 0); the shop takes
        // keys once its first frame has drawn the map under it
        fireUntil(game, () -> game.inShop);
        GameHarness.waitFor("the shop takes no keys", 3000, () -> Game.gameData.shopStep == 1 && !game.needsRedraw);
        // The price is read from medicineTable attribute 1, not fixed in the test, so the money
        // checks follow the game's data.
        int price = Game.medicineTable.getAttr(1);
        GameHarness.press(game, GameHarness.FIRE);
        waitForStep(game, 1);
        // Right raises the amount to 2 before confirm, so two herbs cost 2 * price: with a price
        // of 50, 1000 - 100 = 900 is left.
        GameHarness.press(game, GameHarness.RIGHT);
        GameHarness.press(game, GameHarness.FIRE);
        assertEquals(2, count(Game.allCards, 1));
        assertEquals(1000 - 2 * price, GameHarness.money());
        // too little money: the amount window says "金钱不足" (canBuy false), confirm offers the
        // pay window (left unpaid), and nothing is bought
        game.consumeStock(-1, GameHarness.money());
        waitForStep(game, 0);
        GameHarness.press(game, GameHarness.FIRE);
        GameHarness.waitFor("canBuy with no money", 3000, () -> !field(game, "canBuy"));
        GameHarness.press(game, GameHarness.FIRE);
        // active means the pay window is up. The right soft key leaves it unpaid, and the herbs
        // and the money must stay as they were.
        assertTrue(game.active);
        PayWindowTest.waitForText(game);
        GameHarness.press(game, GameHarness.SOFT_RIGHT);
        assertEquals(2, count(Game.allCards, 1));
        assertEquals(0, GameHarness.money());
        // out of the amount window and the shop; the bag (mode 19) sells both for price * 2 / 10
        for (int i = 0; i < 5 && game.inShop; i++)
            GameHarness.press(game, GameHarness.SOFT_RIGHT);
        GameHarness.waitForMode(10, 3000);
        // MenusTest.openMenu opens the bag, mode 19, from the map. The keys before
        // waitForStep(game, 2) lead to the herb's amount window, which that call waits for.
        MenusTest.openMenu(game, 2, 19);
        GameHarness.press(game, GameHarness.FIRE);
        GameHarness.press(game, GameHarness.DOWN);
        GameHarness.press(game, GameHarness.FIRE);
        waitForStep(game, 2);
        // Right sells 2. The money is integer arithmetic from 0: a price of 50 gives 50 * 2 / 10 =
        // 10, while a price of 4 would give 0.
        GameHarness.press(game, GameHarness.RIGHT);
        GameHarness.press(game, GameHarness.FIRE);
        assertEquals(0, count(Game.allCards, 1));
        assertEquals(price * 2 / 10, GameHarness.money());
    }
}
