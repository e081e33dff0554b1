/*
 * Starts the MIDlet with in-memory record stores and checks that it settles on the title cards,
 * mode 2.
 */
package dream;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void startedMidletReachesTheTitleCards() throws Exception {
        GameHarness.toTitle("memory", false);
        assertEquals(2, Game.mode);
    }
}
