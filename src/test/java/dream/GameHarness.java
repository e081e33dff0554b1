/*
 * Starts the game MIDlet in headless MicroEmulator and drives it one key event at a time. start()
 * ends any earlier game before it launches a new one, because Game keeps its state in statics.
 * press and hold inject each event on the display thread only while the game loop sleeps, and
 * frames() then waits on the private lastTick field until the loop has moved on. waitFor is the
 * one polling primitive under every other wait, with a 10 ms step and a failing assertion at its
 * deadline.
 */
package dream;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet the way a phone does (MicroEmulator without a window, record stores in
 * memory) and plays it through Game's own key handlers. Key codes are MicroEmulator's.
 */
final class GameHarness {
    /**
     * MicroEmulator's negative codes for the directions, confirm and soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /**
     * Number keys use their character codes.
     */
    static final int KEY_5 = '5', KEY_9 = '9';

    /** The same with the record stores in rms: "memory", or "file" (MicroEmulator's folder). */
    static Game start(String rms) throws Exception {
        Game old = Game.screen;
        // The shutdown below runs only when an earlier game and its MIDlet are both still present.
        if (old != null && MainMidlet.instance != null) {
            // The game before ends as its title's exit ends it: its loop stops and quits the
            // MIDlet. Left running, its loop would take the new game's keys from KeyState.
            Field initialized = Game.class.getDeclaredField("initialized");
            initialized.setAccessible(true);
            initialized.setBoolean(old, false);
            Field running = Game.class.getDeclaredField("running");
            running.setAccessible(true);
            waitFor("the game before never ended", 10000,
                    () -> !running.getBoolean(old) && MIDletBridge.getMIDletContext(MainMidlet.instance) == null);
            MainMidlet.instance = null;
        }
        // Clearing the mode first keeps waitForMode from matching a mode left over from the
        // previous game.
        Game.mode = -1;
        Game.menuActive = false;
        Headless.main(new String[] { "--rms", rms, "--appclassloader", "system", "--device", "device/dream.xml",
                "dream.MainMidlet" });
        waitFor("the MIDlet shows no Game", 10000,
                () -> Display.getDisplay(MainMidlet.instance).getCurrent() instanceof Game);
        // A phone starts each MIDlet in a new VM: the statics the ended one left in this VM (the
        // "press 5" prompt its hideNotify armed, an open menu) are not the new game's.
        Game.extraFlag = false;
        return (Game) Display.getDisplay(MainMidlet.instance).getCurrent();
    }

    /** A new start (record stores in rms) up to the title, music on or off at the sound prompt. */
    static Game toTitle(String rms, boolean music) throws Exception {
        Game game = start(rms);
        // Mode 35 is the sound prompt: the left soft key turns music on and the right one turns it
        // off. Mode 2 is the title.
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
        // FIRE is pressed through the title cards until mode 10; the deadline guards against a
        // title that never reaches the map.
        while (Game.mode != 10) {
            assertTrue("no map, mode " + Game.mode, System.currentTimeMillis() < end);
            press(game, FIRE);
        }
    }

    /** The party's money, as the game itself reads it. */
    static int money() throws Exception {
        // getMoney is private and static, so it is invoked with a null receiver.
        Method getMoney = Game.class.getDeclaredMethod("getMoney");
        getMoney.setAccessible(true);
        return ((Integer) getMoney.invoke(null)).intValue();
    }

    /** A state a test waits for; it may read the game through reflection. */
    interface Check {
        boolean holds() throws Exception;
    }

    /** Waits until the check holds, or fails with what after the timeout. */
    static void waitFor(String what, long millis, Check check) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The check always runs at least once, and any exception it throws ends the wait at once.
        // The assertion fails only after the deadline has passed.
        while (!check.holds()) {
            assertTrue(what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Waits until the game is in the mode, or fails after the timeout. */
    static void waitForMode(int mode, long millis) throws Exception {
        // The message is built when the wait starts, so a failure reports the mode the game was in
        // at that moment.
        waitFor("mode " + Game.mode + " never became " + mode, millis, () -> Game.mode == mode);
    }

    /**
     * Presses and releases a key as a player does: each event reaches the game as MicroEmulator
     * hands it a key, on the display's event thread, and between two frames; the key is held, as
     * the release after it is, until the loop has read it and painted the frame that handles it,
     * however slow the machine.
     */
    static void press(Game game, int keyCode) throws Exception {
        hold(game, keyCode, () -> true);
    }

    /** The same, holding the key (at least until the loop has read it) until the check holds. */
    static void hold(Game game, int keyCode, Check until) throws Exception {
        // Two frames after the press and two after the release make sure the loop has read each
        // event before the next one comes.
        betweenFrames(() -> game.keyPressed(keyCode));
        frames(game, 2);
        waitFor("key " + keyCode + " held in vain", 5000, until);
        betweenFrames(() -> game.keyReleased(keyCode));
        frames(game, 2);
    }

    /**
     * Runs a key event on the display's event thread, which also paints, while the game loop
     * sleeps out a frame: a key that came while a frame is being read and painted would be
     * taken by a screen's input.reset() in that frame.
     */
    private static void betweenFrames(Runnable event) throws Exception {
        Thread loop = null;
        // The game loop is the thread with Game.run on its stack. If none is found, the event runs
        // without waiting for it.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
            for (StackTraceElement frame : thread.getValue())
                if (frame.getClassName().equals(Game.class.getName()) && frame.getMethodName().equals("run"))
                    loop = thread.getKey();
        Thread gameLoop = loop;
        Display display = Display.getDisplay(MainMidlet.instance);
        AtomicBoolean done = new AtomicBoolean();
        display.callSerially(new Runnable() {
            public void run() {
                // Until the loop thread is sleeping, which shows up as TIMED_WAITING, the event is
                // queued again on the display thread.
                if (gameLoop != null && gameLoop.getState() != Thread.State.TIMED_WAITING) {
                    display.callSerially(this);
                    return;
                }
                event.run();
                done.set(true);
            }
        });
        // The caller blocks until the event has actually run, so a press never overlaps the next
        // one.
        waitFor("the key never reached the game", 10000, done::get);
    }

    /** Waits until the game loop has begun n more frames (each tick sets lastTick as it begins). */
    static void frames(Game game, int n) throws Exception {
        Field tick = Game.class.getDeclaredField("lastTick");
        tick.setAccessible(true);
        for (int i = 0; i < n; i++) {
            // Each frame waits for lastTick to change from the value read at its start; n frames
            // means n changes.
            long begun = tick.getLong(game);
            waitFor("the game loop stands still", 10000, () -> tick.getLong(game) != begun);
        }
    }
}
