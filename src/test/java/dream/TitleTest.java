/*
 * Checks the title's help card. Choosing card 4 opens mode 4, the right soft key returns to the
 * cards (mode 2) and the next card can be chosen, and the help page scrolls with wrap-around at
 * both ends. chooseCard and field are shared with other tests: field reads any private int of Game
 * by reflection, such as phase.
 */
package dream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** The title's cards and pages (issue 9). */
public class TitleTest {

    /** On the title (mode 2): 5 once the prompt takes it, then the card at index (0 new game .. 7 exit), confirm. */
    static void chooseCard(Game game, int index) throws Exception {
        // KEY_5 is sent again on every pass, since a single press may come before the prompt takes
        // it. The assertion ends the loop after 6 s.
        long end = System.currentTimeMillis() + 6000;
        while (field(game, "phase") == 0) {
            assertTrue("the title never took 5", System.currentTimeMillis() < end);
            GameHarness.press(game, GameHarness.KEY_5);
        }
        // index right presses from the first card, so index 4 picks the fifth card.
        for (int i = 0; i < index; i++) {
            GameHarness.press(game, GameHarness.RIGHT);
        }
        GameHarness.press(game, GameHarness.FIRE);
    }

    static int field(Game game, String name) throws Exception {
        Field f = Game.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(game);
    }

    /** The help card opens its page; the right soft key returns to the cards, which take the next choice. */
    @Test
    public void helpCardOpensItsPageAndBackReturnsToTheCards() throws Exception {
        Game game = GameHarness.toTitle("memory", false);
        chooseCard(game, 4);
        GameHarness.waitForMode(4, 3000);
        GameHarness.press(game, GameHarness.SOFT_RIGHT);
        GameHarness.waitForMode(2, 3000);
        // Left from the help card, then fire, chooses the card before it, which opens mode 23.
        GameHarness.press(game, GameHarness.LEFT);
        GameHarness.press(game, GameHarness.FIRE);
        GameHarness.waitForMode(23, 3000);
    }

    /** A page longer than the screen: up from the top wraps to the last page, down past it to the top. */
    @Test
    public void helpPageScrollWrapsAtBothEnds() throws Exception {
        Game game = GameHarness.toTitle("memory", false);
        chooseCard(game, 4);
        GameHarness.waitForMode(4, 3000);
        // scrollSpan is the number of text lines and scrollRange the number a page shows. With 30
        // lines and 12 per page: up from offset 0 wraps to 18, down from 18 wraps to 0, and down
        // again gives 1.
        int lines = field(game, "scrollSpan"), page = field(game, "scrollRange");
        assertTrue("the help text is longer than a page", lines > page);
        GameHarness.press(game, GameHarness.UP);
        assertEquals(lines - page, field(game, "scrollOffset"));
        GameHarness.press(game, GameHarness.DOWN);
        assertEquals(0, field(game, "scrollOffset"));
        GameHarness.press(game, GameHarness.DOWN);
        assertEquals(1, field(game, "scrollOffset"));
    }
}
