/*
 * Stand-in for the Android port's plug-in host (not in this repository): it keeps the activity the
 * host runs in and ends it. Only the members the plug-ins call, plus the setter the host uses.
 */
package org.briviro.core;

import android.app.Activity;

public final class AppManager {
    private static Activity activity;

    public static void setActivity(Activity current) {
        activity = current;
    }

    public static Activity getActivity() {
        return activity;
    }

    public static void quit() {
        if (activity != null) {
            activity.finish();
        }
    }
}
