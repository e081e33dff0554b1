/*
 * Checks the music setting through the game's own player state, so the tests hold even where no
 * sound device plays. The first test turns music off on the title and starts a battle. The second
 * hides the game behind another screen and shows it again.
 */
package dream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import com.app.core.model.Unit;

/** Music settings (issue 16). The machine may have no sound device: the tests read the player's state. */
public class MusicTest {
    /** Off on the title's music screen stops the title track, and the battle's own track does not start. */
    @Test
    public void musicTurnedOffStaysOffWhenABattleStarts() throws Exception {
        Game game = GameHarness.toTitle("memory", true);
        // Music was turned on at the sound prompt, so the title track must be playing.
        GameHarness.waitFor("music on: the title track plays", 3000, () -> game.isMusicPlaying());

        // Card 3 leads to the music screen, mode 23, where confirm toggles the music.
        TitleTest.chooseCard(game, 3);
        GameHarness.waitForMode(23, 3000);
        GameHarness.press(game, GameHarness.FIRE);
        assertFalse("toggled off, the title track stops", game.isMusicPlaying());
        GameHarness.press(game, GameHarness.SOFT_RIGHT);
        GameHarness.waitForMode(2, 3000);

        // Three steps left from card 3 lead back to the card that starts a game; confirm then
        // reaches the map, mode 10.
        for (int i = 0; i < 3; i++) {
            GameHarness.press(game, GameHarness.LEFT);
        }
        GameHarness.press(game, GameHarness.FIRE);
        GameHarness.waitForMode(10, 15000);
        // The player steps onto the map's enemy (again, until the map's script has placed him); the map's
        // own check starts the battle.
        GameHarness.waitFor("no battle", 10000, () -> {
            // The enemy list may still be empty while the map's script runs, so the player is
            // moved onto the enemy again on each poll.
            if (game.enemies.size() > 0) {
                game.player.posX = ((Unit) game.enemies.get(0)).posX;
                game.player.posY = ((Unit) game.enemies.get(0)).posY;
            }
            return Game.mode != 10;
        });
        GameHarness.waitForMode(11, 10000);
        // Three frames into the battle give its track the chance to start, had the setting been
        // ignored.
        GameHarness.frames(game, 3);
        assertFalse("the battle track stays off", game.isMusicPlaying());
    }

    /** Hidden by the platform, the game stops its music; shown again, it waits for 5, then the music comes back. */
    @Test
    public void hideAndShowBringsThePromptAndFiveClearsIt() throws Exception {
        Game game = GameHarness.toTitle("memory", true);
        Display display = Display.getDisplay(MainMidlet.instance);
        // Showing another screen hides the game, and its hideNotify arms the prompt and stops the
        // music.
        display.setCurrent(new Form("call"));
        GameHarness.waitFor("hidden: the prompt is armed", 5000, () -> Game.extraFlag);
        assertFalse("hidden: the music stops", game.isMusicPlaying());
        display.setCurrent(game);
        GameHarness.waitFor("never shown again", 5000, () -> game.isShown());
        // Any key other than 5 leaves the prompt armed.
        GameHarness.press(game, GameHarness.RIGHT);
        assertTrue("another key leaves the prompt", Game.extraFlag);
        GameHarness.press(game, GameHarness.KEY_5);
        assertFalse("5 clears the prompt", Game.extraFlag);
        assertTrue("the music comes back", game.isMusicPlaying());
        // The game is back where it was hidden, on the title, mode 2.
        assertEquals(2, Game.mode);
    }
}
