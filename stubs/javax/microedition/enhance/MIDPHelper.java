/*
 * Stand-in for the J2ME converter's helper class, which is not served by any registry.
 * Only the member the game calls: t(path) opens a resource on the class path.
 */
package javax.microedition.enhance;

import java.io.InputStream;

public final class MIDPHelper
{
    /**
     * The resource at the absolute path, e.g. "/map/map.JFS", or null when there is none.
     */
    public static InputStream t(final String path) {
        return MIDPHelper.class.getResourceAsStream(path);
    }
}
