/*
 * Drives the main menu's screens with keys on one game shared by all the tests. Every test goes
 * back to the map through backToMap, so that the next test starts where openMenu expects it. Items
 * and recruits added by one test stay for the tests that follow.
 */
package dream;

import static dream.GameHarness.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import com.app.core.model.Hero;

/** The party menus reached from the map's main menu (right soft key), played with keys. */
public class MenusTest {
    /**
     * Created once for the whole class; every test acts on this same game.
     */
    private static Game game;

    @BeforeClass
    public static void newGameOnTheMap() throws Exception {
        game = StoryTest.newGame();
    }

    /** Opens the main menu (mode 15) and picks button item, after the buttons have slid apart. */
    static void openMenu(Game game, int item, int mode) throws Exception {
        press(game, SOFT_RIGHT);
        waitForMainMenu(game);
        // The menu's buttons are stepped through with DOWN from the first; item 0 needs no press.
        for (int i = 0; i < item; i++) {
            press(game, DOWN);
        }
        press(game, FIRE);
        waitForMode(mode, 3000);
    }

    /** Waits until the main menu (mode 15) stands, its buttons slid apart, and takes keys. */
    private static void waitForMainMenu(Game game) throws Exception {
        waitForMode(15, 3000);
        // Keys pressed while the buttons are still sliding apart are not relied on, so the wait
        // runs until transitioning is false.
        waitFor("the main menu's buttons never stood", 3000, () -> !StoryTest.field(game, "transitioning"));
    }

    /** Leaves a menu screen for the main menu and that for the map. */
    private static void backToMap() throws Exception {
        press(game, SOFT_RIGHT);
        waitForMainMenu(game);
        press(game, SOFT_RIGHT);
        waitForMode(10, 3000);
    }

    /** Waits until the party page's message has opened (faceIndex 2), when confirm closes it. */
    private static void waitForPopup() throws Exception {
        // Both the warning flag and face 2 must be set before confirm is pressed to close the
        // message.
        waitFor("no message", 3000, () -> StoryTest.field(game, "showWarning") && TitleTest.field(game, "faceIndex") == 2);
    }

    /**
     * Scans the [id, count] entries of cardPool and returns the count, or 0 if the item is not
     * held.
     */
    private static int countOf(int itemId) {
        for (int i = 0; i < Game.cardPool.size(); i++) {
            if (((int[]) Game.cardPool.get(i))[0] == itemId) {
                return ((int[]) Game.cardPool.get(i))[1];
            }
        }
        return 0;
    }

    @Test
    public void equippingAWeaponRaisesAttackAndUnequippingRestoresIt() throws Exception {
        Hero hero = (Hero) game.heroRoster.get(0);
        int attack = hero.attackPower;
        // Attribute index 2 is the attack bonus the test expects the weapon to add.
        int bonus = Game.dataTable.getAttributes(101)[2];
        assertTrue("weapon 101 gives no attack", bonus > 0);
        Game.addItem(101, 1);
        // Item 0 opens the equipment screen, mode 17.
        openMenu(game, 0, 17);
        press(game, FIRE); // the weapon slot's list
        press(game, FIRE); // its first item
        assertEquals(101, hero.equipment[0]);
        assertEquals(attack + bonus, hero.attackPower);
        // The only copy is now worn, so none is left in the bag; unequipping it returns it (count
        // 1).
        assertEquals(0, countOf(101));
        press(game, FIRE); // the list again, "卸下" first
        press(game, UP);
        press(game, FIRE);
        // A negative id marks the weapon slot as empty.
        assertTrue(hero.equipment[0] < 0);
        assertEquals(attack, hero.attackPower);
        assertEquals(1, countOf(101));
        press(game, FIRE); // the list with its bonus preview, closed again
        press(game, SOFT_RIGHT);
        backToMap();
    }

    @Test
    public void aHealingItemRaisesHpUpToTheMaximum() throws Exception {
        Hero hero = (Hero) game.heroRoster.get(0);
        // 30 below the maximum, with a 50-point herb, shows the heal stops at the maximum instead
        // of overshooting.
        hero.hp = hero.maxHp - 30;
        Game.addItem(1, 1); // heals 50
        // Item 2 opens the bag, mode 19.
        openMenu(game, 2, 19);
        press(game, FIRE); // the item
        press(game, FIRE); // "使用"
        press(game, FIRE); // on the leader
        waitFor("not healed to the maximum", 3000, () -> hero.hp == hero.maxHp);
        backToMap();
    }

    @Test
    public void usingUpTheOnlyItemLeavesAnEmptyBagAndTheMenuWorking() throws Exception {
        // The bag is emptied first, so that item 26 is its only entry.
        Game.allCards.removeAllElements();
        Game.addItem(26, 1); // the only item: experience for the whole party, no target to pick
        int level = ((Hero) game.heroRoster.get(0)).lv;
        openMenu(game, 2, 19);
        press(game, FIRE); // the item
        press(game, FIRE); // "使用"
        assertTrue("the party gained no level", ((Hero) game.heroRoster.get(0)).lv > level);
        assertEquals(0, Game.allCards.size());
        backToMap();
    }

    @Test
    public void aFourthHeroCannotJoinAndTheLeaderStays() throws Exception {
        for (int id = 1002; id <= 1004; id++) {
            // 1002 and 1003 fill the party to three; 1004 waits in the roster at index 3.
            game.activateUnit(id); // recruited: 1002 and 1003 join, the party is full
        }
        Hero leader = (Hero) game.heroRoster.get(0);
        Hero fourth = (Hero) game.heroRoster.get(3);
        openMenu(game, 3, 20);
        press(game, FIRE); // "我可是主角！"
        waitForPopup();
        press(game, FIRE);
        // Choosing the leader only brings up the message; the leader stays in the party.
        assertTrue(leader.ready);
        for (int i = 0; i < 3; i++) {
            press(game, DOWN);
        }
        press(game, FIRE); // "队伍已达到最大人数"
        // With the party full, 1004 stays out.
        assertFalse(fourth.ready);
        waitForPopup();
        press(game, FIRE);
        // Two steps up reach 1002, whose removal frees the place that 1004 then takes.
        press(game, UP);
        press(game, UP);
        press(game, FIRE); // 1002 leaves
        press(game, DOWN);
        press(game, DOWN);
        press(game, FIRE); // and 1004 takes its place
        assertFalse(((Hero) game.heroRoster.get(1)).ready);
        assertTrue(fourth.ready);
        backToMap();
    }
}
