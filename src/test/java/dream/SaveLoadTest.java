package dream;

import static dream.GameHarness.*;
import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;


import org.junit.Test;
import org.microemu.app.Config;

import com.app.core.model.Hero;

/** Saving from the system menu and loading through the title's "continue" after a new start. */
public class SaveLoadTest {
    /**
     * Starts the MIDlet with record stores in memory or in files (memory stores do not outlive a
     * start), on to the title's cards once the title has faded in (introTimer 30).
     */
    static Game startToTitle(String rms) throws Exception {
        Game game = GameHarness.toTitle(rms, false);
        Field timer = Game.class.getDeclaredField("introTimer");
        timer.setAccessible(true);
        while (timer.getInt(game) < 30) {
            Thread.sleep(20);
        }
        press(game, FIRE);
        return game;
    }

    @Test
    public void aGameSavedInSlot2LoadsAfterANewStartAndAnEmptySlotDoesNot() throws Exception {
        File home = File.createTempFile("rms", "");
        home.delete();
        home.mkdirs();
        Field meHome = Config.class.getDeclaredField("meHome"); // where the file stores go
        meHome.setAccessible(true);
        Object oldHome = meHome.get(null);
        meHome.set(null, home);
        try {
            Game game = startToTitle("file");
            press(game, FIRE); // new game
            waitForMode(10, 15000);
            Thread.sleep(1000);
            game.player.addGold(300); // experience: the leader levels up
            Game.addItem(-1, 1234);
            press(game, RIGHT);
            int level = game.player.attack;
            int x = game.player.posX;
            String map = game.currentMap;
            press(game, SOFT_LEFT);
            waitForMode(16, 3000);
            for (int i = 0; !GameConstants.menuItems[i].equals("即时存档"); i++) {
                press(game, DOWN);
            }
            press(game, FIRE);
            press(game, DOWN);
            press(game, FIRE); // into the second slot

            game = startToTitle("file");
            press(game, RIGHT);
            press(game, FIRE); // "continue": the slot screen
            press(game, FIRE); // slot 1 is empty
            Thread.sleep(500);
            assertEquals(2, Game.mode);
            press(game, DOWN);
            press(game, FIRE);
            waitForMode(10, 15000);
            Thread.sleep(1000); // the map's opening slide ends
            assertEquals(level, ((Hero) game.itemList.get(0)).attack);
            assertTrue(level > 1);
            assertEquals(1234, GameHarness.money());
            assertEquals(map, game.currentMap);
            assertEquals(x, game.player.posX);
        } finally {
            meHome.set(null, oldHome);
            delete(home);
        }
    }

    private static void delete(File file) {
        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        file.delete();
    }
}
