package dream;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void startedMidletReachesTheTitleCards() throws Exception {
        Game game = GameHarness.start();
        GameHarness.waitForMode(35, 10000);
        GameHarness.press(game, GameHarness.SOFT_RIGHT);
        GameHarness.waitForMode(2, 10000);
        assertEquals(2, Game.mode);
    }
}
