/*
 * Stand-in for the Android port's Base64 helper (not in this repository): hands on to the JDK's
 * standard Base64.
 */
package com.common.core.util;

import java.util.Base64;

public final class Base64Encoder {
    public static String encodeBytes(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
