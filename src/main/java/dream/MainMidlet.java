/*
 * Bridges the application manager and the game. The constructor publishes the MIDlet as instance.
 * startApp creates the Game once and afterwards only makes it current again. pauseApp and
 * destroyApp both pass to the game's hideNotify, and destroyApp also releases the display and
 * reports the end. quit and openUrl let the game end the MIDlet itself.
 */
package dream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that starts the game. Game reaches it through instance: its constructor makes
 * itself current on this MIDlet's display, the download pages go through platformRequest and
 * openUrl, and the title item "exit" ends the MIDlet through quit.
 */
public final class MainMidlet extends MIDlet {

    /** The running MIDlet, set before startApp creates the game. */
    public static MainMidlet instance;

    /**
     * Channel code spliced into every charge message (Game.consumeCharge). Game's static block
     * copies it, so it is set when this class is loaded. Nothing tests it: it only marks the
     * distribution channel in the message text and unlocks nothing.
     */
    public static String channelCode = "0000";

    /** The one game canvas, created by the first startApp. */
    private Game game;

    public MainMidlet() {
        instance = this;
    }

    /**
     * The first call creates the game, whose constructor shows it and starts its thread. A call
     * after pauseApp shows the same game again.
     */
    protected void startApp() {
        // The null test keeps a resume from building a second game and thread.
        if (game == null) {
            game = new Game();
        } else {
            Display.getDisplay(this).setCurrent(game);
        }
    }

    /**
     * Stops the music and arms the "press 5 to continue" prompt the game shows when it comes
     * back, the same as when its canvas is hidden.
     */
    protected void pauseApp() {
        game.hideNotify();
    }

    /**
     * Stops the music, lets go of the display and tells the application manager that the
     * MIDlet has ended.
     */
    protected void destroyApp(boolean unconditional) {
        // destroyApp can come before any startApp has created the game, hence the test.
        if (game != null) {
            game.hideNotify();
        }
        Game.releaseDisplay();
        // notifyDestroyed comes last, once the music and the display are let go.
        notifyDestroyed();
    }

    /**
     * Ends the MIDlet from inside the game, once its loop has stopped after the title item
     * "exit".
     */
    public void quit() {
        destroyApp(true);
    }

    /**
     * Asks the phone to open url. When the phone can only do that after the MIDlet has ended,
     * platformRequest returns true and the MIDlet ends.
     */
    public void openUrl(String url) throws ConnectionNotFoundException {
        // When platformRequest returns false, the request runs while the game keeps going.
        if (platformRequest(url)) {
            quit();
        }
    }
}
