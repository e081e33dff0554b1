/*
 * Opens pay windows the way a new game does and checks that an unpaid window changes nothing. Shop
 * 1 is pushed into pay window 4 and confirmed; the gold and the "GTSCharge" record must then be as
 * before, and the map must still move the hero. Trial window 9 is then cancelled, which must lead
 * to the title, and a new game from there must not stay locked. Every step polls Game's static
 * state (active, codeIndex, mode, textBox) through GameHarness. waitForText is called before each
 * key meant for a window, so that the key lands where the window takes it.
 */
package dream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The SMS pay window. canUse stays as written (true for every feature), so confirming a window
 * sends no charge and grants nothing, and the "GTSCharge" store checkCharge wrote at start stays.
 */
public class PayWindowTest {
    @Test
    public void unpaidWindowGrantsNothingAndTrialCancelGoesToTheTitle() throws Exception {
        // The map has faded in (keys during the fade are dropped).
        Game game = StoryTest.newGame();
        // Record 1 and the gold are read before any window opens; the checks after the window
        // compare against these values, so any charge or store write would fail them.
        byte[] store = RecordStore.openRecordStore("GTSCharge", false).getRecord(1);
        int money = GameHarness.money();

        // The merchant's shop (0101.spa opens shop 1): a new game has too little gold, so buying
        // asks to exchange gold and confirming that opens pay window 4 (word.att 8,4).
        Game.gameData.openShop("1");
        // Buy, then confirm the exchange (a key in the shop's first frames is dropped).
        for (int presses = 0; !game.active && presses < 4; presses++) {
            // Clearing the text each round means waitForText later sees only the pay window's own
            // lines. After four presses without a window the loop stops and the assertion below
            // reports it.
            Game.textBox.setText("");
            GameHarness.press(game, GameHarness.FIRE);
        }
        assertTrue("the shop opened no pay window", game.active && Game.codeIndex == 4);
        waitForText(game);
        GameHarness.press(game, GameHarness.SOFT_LEFT);
        // The left soft key confirms the window. The two checks that follow show that confirming
        // neither took gold nor rewrote the store.
        GameHarness.waitFor("the pay window never closed", 3000, () -> !game.active);
        assertEquals(money, GameHarness.money());
        assertArrayEquals(store, RecordStore.openRecordStore("GTSCharge", false).getRecord(1));
        // Two right soft key presses back out of the shop to the map, mode 10. inShop is still
        // polled after that, since the shop takes a few frames to close.
        GameHarness.press(game, GameHarness.SOFT_RIGHT);
        GameHarness.press(game, GameHarness.SOFT_RIGHT);
        assertEquals(10, Game.mode);
        GameHarness.waitFor("the shop never closed", 3000, () -> !game.inShop);
        int y = game.player.posY;
        GameHarness.press(game, GameHarness.UP);
        // Up must lower posY; a window that left the map locked would keep the hero where it was.
        assertTrue("the map is locked after the pay window", game.player.posY < y);

        // Cancelling a trial window (9) leaves the game for the title.
        Game.textBox.setText("");
        // The text is cleared first, so waitForText waits for window 9's lines and not for any
        // left over from window 4.
        game.startEffect(9);
        waitForText(game);
        GameHarness.press(game, GameHarness.SOFT_RIGHT);
        GameHarness.waitForMode(2, 5000);
        // The next game is not held by the window left behind.
        GameHarness.toMap(game);
        GameHarness.waitFor("the pay window never closed", 3000, () -> !game.active);
        StoryTest.waitForNpcs(game);
        y = game.player.posY;
        GameHarness.press(game, GameHarness.UP);
        assertTrue("the new game is locked after the trial window", game.player.posY < y);
    }

    /** Waits until the pay window has laid out its text and takes keys. */
    static void waitForText(Game game) throws Exception {
        // A line count above zero means the text is laid out. Three more frames then pass before
        // the caller sends its key.
        GameHarness.waitFor("the pay window shows no text", 3000, () -> Game.textBox.lineCount() > 0);
        GameHarness.frames(game, 3);
    }
}
