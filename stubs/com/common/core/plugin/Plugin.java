/*
 * Stand-in for the Android port's plug-in interface (not in this repository): the host calls
 * init with the plug-in's config text, and onDestroy when it ends.
 */
package com.common.core.plugin;

public interface Plugin {
    void init(String config);

    void onDestroy();

    String getName();
}
