package dream;

/**
 * Music resources that no script chooses.
 */
public final class Sounds {

    /**
     * Battle music, picked by actionCode when a battle starts: codes 0 and 1 play track 0, codes
     * 2 to 4 play track 1 (code 2 is a fight with an enemy touched on the map).
     */
    public static String[] battleTracks = {"/music/battle1.mid", "/music/battle2.mid"};
}
