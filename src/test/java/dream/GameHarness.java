package dream;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet the way a phone does (MicroEmulator without a window, record stores in
 * memory) and plays it through Game's own key handlers. Key codes are MicroEmulator's.
 */
final class GameHarness {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int KEY_5 = '5', KEY_9 = '9';

    /** The same with the record stores in rms: "memory", or "file" (MicroEmulator's folder). */
    static Game start(String rms) throws Exception {
        Game old = Game.screen;
        if (old != null && MainMidlet.instance != null) {
            // The game before ends as its title's exit ends it: its loop stops and quits the
            // MIDlet. Left running, its loop would take the new game's keys from KeyState.
            Field initialized = Game.class.getDeclaredField("initialized");
            initialized.setAccessible(true);
            initialized.setBoolean(old, false);
            Field running = Game.class.getDeclaredField("running");
            running.setAccessible(true);
            while (running.getBoolean(old) || MIDletBridge.getMIDletContext(MainMidlet.instance) != null) {
                Thread.sleep(20);
            }
            MainMidlet.instance = null;
        }
        Game.mode = -1;
        Game.menuActive = false;
        Headless.main(new String[] { "--rms", rms, "--appclassloader", "system", "--device", "device/dream.xml",
                "dream.MainMidlet" });
        long end = System.currentTimeMillis() + 10000;
        while (!(Display.getDisplay(MainMidlet.instance).getCurrent() instanceof Game)) {
            assertTrue("the MIDlet shows no Game", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        // A phone starts each MIDlet in a new VM: the statics the ended one left in this VM (the
        // "press 5" prompt its hideNotify armed, an open menu) are not the new game's.
        Game.extraFlag = false;
        return (Game) Display.getDisplay(MainMidlet.instance).getCurrent();
    }

    /** A new start (record stores in rms) up to the title, music on or off at the sound prompt. */
    static Game toTitle(String rms, boolean music) throws Exception {
        Game game = start(rms);
        waitForMode(35, 10000);
        press(game, music ? SOFT_LEFT : SOFT_RIGHT);
        waitForMode(2, 10000);
        return game;
    }

    /** A new start, music off at the prompt, then the title's "new game", until the map stands (mode 10). */
    static Game newGame() throws Exception {
        Game game = toTitle("memory", false);
        toMap(game);
        return game;
    }

    /** From the title cards: confirm on "new game" until the map stands. */
    static void toMap(Game game) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (Game.mode != 10) {
            assertTrue("no map, mode " + Game.mode, System.currentTimeMillis() < end);
            press(game, FIRE);
        }
    }

    /** The party's money, as the game itself reads it. */
    static int money() throws Exception {
        Method getMoney = Game.class.getDeclaredMethod("getMoney");
        getMoney.setAccessible(true);
        return ((Integer) getMoney.invoke(null)).intValue();
    }

    /** Presses and releases a key, holding it for a few frames so the loop sees it. */
    static void press(Game game, int keyCode) throws InterruptedException {
        game.keyPressed(keyCode);
        Thread.sleep(150);
        game.keyReleased(keyCode);
        Thread.sleep(150);
    }

    /** Waits until the game is in the mode, or fails after the timeout. */
    static void waitForMode(int mode, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (Game.mode != mode) {
            assertTrue("mode " + Game.mode + " never became " + mode, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
