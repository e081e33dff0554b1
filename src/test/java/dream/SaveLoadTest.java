/*
 * Saves and loads through the game's own menus. The first test points MicroEmulator's file store
 * home at a temporary folder and saves a levelled-up game with extra gold into slot 2 from the
 * system menu. It then starts the MIDlet again on the same files and loads through the title's
 * continue screen. The second test plants a damaged save in the in-memory "dream" store and checks
 * that loading it falls back to the title. startToTitle and openSystemMenu are also used by
 * StoryTest.
 */
package dream;

import static dream.GameHarness.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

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
        waitFor("the title never faded in", 5000, () -> TitleTest.field(game, "introTimer") >= 30);
        press(game, FIRE);
        return game;
    }

    @Test
    public void aGameSavedInSlot2LoadsAfterANewStartAndAnEmptySlotDoesNot() throws Exception {
        // createTempFile only reserves a unique name. Deleting that file and making a folder of
        // the same name gives an empty directory for the stores.
        File home = File.createTempFile("rms", "");
        home.delete();
        home.mkdirs();
        Field meHome = Config.class.getDeclaredField("meHome"); // where the file stores go
        meHome.setAccessible(true);
        // Config's meHome is static, so its old value is kept here for the finally block. Without
        // restoring it, later tests would put their file stores in a folder that has been deleted.
        Object oldHome = meHome.get(null);
        meHome.set(null, home);
        try {
            Game game = startToTitle("file");
            press(game, FIRE); // new game
            waitForMode(10, 15000);
            StoryTest.waitForNpcs(game);
            game.player.addExp(300); // experience: the leader levels up
            Game.addItem(-1, 1234);
            press(game, RIGHT);
            int level = game.player.lv;
            int x = game.player.posX;
            String map = game.currentMap;
            openSystemMenu(game);
            // Presses down from the menu's first entry until the cursor reaches "即时存档". This
            // assumes that GameConstants.menuItems lists the entries in the order the menu shows
            // them.
            for (int i = 0; !GameConstants.menuItems[i].equals("即时存档"); i++) {
                press(game, DOWN);
            }
            // Fire opens the slot list, down moves from slot 1 to slot 2, and fire saves there.
            press(game, FIRE);
            press(game, DOWN);
            press(game, FIRE); // into the second slot

            // A second start on the same files, so the checks below test what the save wrote to
            // them.
            Game loaded = startToTitle("file");
            press(loaded, RIGHT);
            press(loaded, FIRE); // "continue": the slot screen
            // Confirming the empty slot 1 must load nothing: six frames later the game is still on
            // the title, mode 2.
            press(loaded, FIRE); // slot 1 is empty
            frames(loaded, 6);
            assertEquals(2, Game.mode);
            press(loaded, DOWN);
            press(loaded, FIRE);
            waitForMode(10, 15000);
            waitFor("the map's opening slide never ended", 5000, () -> !loaded.animating);
            // The restored leader must have the saved level, and that level must be above 1, which
            // shows the 300 experience levelled the leader before the save.
            assertEquals(level, ((Hero) loaded.heroRoster.get(0)).lv);
            assertTrue(level > 1);
            assertEquals(1234, GameHarness.money());
            assertEquals(map, loaded.currentMap);
            assertEquals(x, loaded.player.posX);
        } finally {
            meHome.set(null, oldHome);
            // Deletes recursively, because File.delete does nothing to a folder that still holds
            // files.
            delete(home);
        }
    }

    /**
     * A store whose first record is gone (reading it throws) and whose second holds slot 2's
     * header and nothing more: "continue" still opens the slot screen, and loading slot 2 leads
     * back to the title, from which a new game starts.
     */
    @Test
    public void aSaveThatCannotBeReadLeadsBackToTheTitle() throws Exception {
        Game game = startToTitle("memory");
        // Only these header bytes are written, a byte, a byte, an int and a long, with no save
        // body after them.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(1); // slot 2
        out.writeByte(1);
        out.writeInt(1);
        out.writeLong(0L);
        RecordStore store = RecordStore.openRecordStore("dream", true);
        // Adding three records gives them ids 1 to 3. After id 1 is deleted, getRecord(1) throws
        // InvalidRecordIDException, while records 2 and 3 still hold the header.
        for (int i = 0; i < 3; i++) {
            store.addRecord(bytes.toByteArray(), 0, bytes.size());
        }
        store.deleteRecord(1);
        store.closeRecordStore();
        press(game, RIGHT);
        press(game, FIRE); // "continue"
        // loadScreenOpen is private, so it is read by reflection, here and again at the end of the
        // test.
        Field slotScreen = Game.class.getDeclaredField("loadScreenOpen");
        slotScreen.setAccessible(true);
        waitFor("no slot screen", 3000, () -> slotScreen.getBoolean(game));
        press(game, DOWN);
        // The table is kept by reference: the wait below compares identity, so only a newly built
        // table ends the wait.
        Object tables = Game.medicineTable;
        press(game, FIRE);
        // the load (mode 1) may be over before a poll sees it; its step 60 always builds new tables
        waitFor("the slot was never loaded", 3000, () -> Game.medicineTable != tables);
        waitForMode(2, 15000);
        // KEY_5 is pressed inside the check, so it is sent again on each poll until phase is 1, as
        // TitleTest.chooseCard does.
        waitFor("the title never took 5", 6000, () -> {
            press(game, KEY_5);
            return TitleTest.field(game, "phase") == 1;
        });
        assertTrue("the slot screen is not there again", slotScreen.getBoolean(game));
        // The right soft key leaves the slot screen. toMap then starts a new game, which must
        // still reach the map after the failed load.
        press(game, SOFT_RIGHT);
        toMap(game);
    }

    /** Opens the system menu (left soft key, mode 16) and waits until it has slid in and takes keys. */
    static void openSystemMenu(Game game) throws Exception {
        press(game, SOFT_LEFT);
        waitForMode(16, 3000);
        waitFor("the system menu takes no keys", 3000, () -> TitleTest.field(game, "inputMode") == 1);
    }

    private static void delete(File file) {
        File[] files = file.listFiles();
        // listFiles gives null for a plain file, so the loop is skipped; a folder has its contents
        // deleted before the folder itself.
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        file.delete();
    }
}
