/*
 * Walks a new game's hero over map 0101 and checks the map's grid rules. The checks are: path
 * search with its step limit, stopping at the wall row, a free step back, the exit that loads map
 * 0102 through mode 33, and touching an enemy there, which leads to mode 12. waitFor polls the
 * renderer and the player until a map has loaded and its script has placed the hero. assertOnMap
 * checks that the renderer's spawnList holds the hero and every map enemy.
 */
package dream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.app.core.model.Hero;
import com.app.core.model.Unit;
import com.app.map.MapRenderer;

/**
 * A new game from the title, then the hero walks map 0101: into the wall row under the start, a free
 * step back, up the path to the exit that loads map 0102, and into a map enemy there. Paths are
 * searched on 0101's grid.
 */
public class WalkTest {
    @Test
    public void newGameWalksIntoTheWallAndThroughTheExit() throws Exception {
        Game game = GameHarness.newGame();
        // 0101.spa puts hero 1001 at (160, 352), on the path one tile above the bottom wall row.
        waitFor(game, 160, 352, "/map/0101.j11");
        assertEquals(1, game.heroRoster.size());
        assertEquals(1001, ((Hero) game.heroRoster.get(0)).unitId);
        assertOnMap(game);

        // A path found on the map's grid ends at its goal, 4 cells up the path; 22 cells up is more
        // than the search's 20 steps reach, and it finds none.
        MapRenderer.findPath(game.player, 10, 18);
        // findPath puts the path in player.effects as int[] {column, row} cells, the goal first: 4
        // cells here, starting with {10, 18}. A goal it cannot reach leaves effects null.
        assertArrayEquals(new int[] { 10, 18 }, (int[]) game.player.effects.get(0));
        assertEquals(4, game.player.effects.size());
        MapRenderer.findPath(game.player, 10, 0);
        assertNull(game.player.effects);

        // Down: the feet stop at the wall row (y 368), and pressing on does not move the hero.
        GameHarness.hold(game, GameHarness.DOWN, () -> game.player.posY >= 368);
        // Down is pressed again once the hero has stopped. Both coordinates must stay the same, so
        // the wall neither moves the hero on nor pushes the hero sideways.
        assertEquals(368, game.player.posY);
        GameHarness.press(game, GameHarness.DOWN);
        assertEquals(160, game.player.posX);
        assertEquals(368, game.player.posY);
        GameHarness.press(game, GameHarness.UP);
        assertTrue("a free step did not move the hero", game.player.posY < 368);
        assertEquals(3, game.player.imageId);

        // The exit at the top of the path (x 144..176, y 0..20) changes the map through mode 33.
        game.player.posY = 40;
        GameHarness.hold(game, GameHarness.UP, () -> Game.mode == 33);
        GameHarness.waitForMode(10, 10000);
        waitFor(game, 160, 40, "/map/0102.j11");
        assertOnMap(game);

        // Touching a map enemy starts the battle loader.
        Unit enemy = (Unit) game.enemies.get(0);
        // Putting the hero on the enemy's coordinates counts as touching it; the battle loader
        // must reach mode 12 within 5 s.
        game.player.posX = enemy.posX;
        game.player.posY = enemy.posY;
        GameHarness.waitForMode(12, 5000);
    }

    /** The hero and every enemy the map brought are among the units the renderer draws. */
    private static void assertOnMap(Game game) {
        assertTrue("the hero is not on the map", Game.renderer.spawnList.contains(game.player));
        assertTrue("the map has no enemy", game.enemies.size() > 0);
        for (int i = 0; i < game.enemies.size(); i++)
            assertTrue("a map enemy is not on the map", Game.renderer.spawnList.contains(game.enemies.get(i)));
    }

    /** Waits until the map is loaded, has faded in and its script has put the hero at (x, y). */
    private static void waitFor(Game game, int x, int y, String map) throws Exception {
        // All the conditions are checked in one poll, and the map name must match as well. A hero
        // position from before the map change therefore cannot pass on its own.
        GameHarness.waitFor("the hero never stood at " + x + "," + y + " on " + map, 5000, () -> !game.animating
                && map.equals(Game.renderer.currentMapName) && game.player.posX == x && game.player.posY == y);
    }
}
