/*
 * Stand-in for the Android port's config reader (not in this repository): the config text is
 * "key=value" lines; a value is all that follows the first '=', so it may hold '=' and ';'.
 */
package com.common.core.util;

import java.util.Hashtable;

public final class ConfigParser {
    private final Hashtable values = new Hashtable();

    public ConfigParser(String config) {
        String[] lines = config.split("\r?\n");
        for (int i = 0; i < lines.length; i++) {
            int eq = lines[i].indexOf('=');
            if (eq > 0) {
                values.put(lines[i].substring(0, eq).trim(), lines[i].substring(eq + 1).trim());
            }
        }
    }

    /** The value of the key, or null when the config has no such key. */
    public String getValue(String key) {
        return (String) values.get(key);
    }
}
