/*
 * Stand-in for the Android port's plug-in host (not in this repository): plug-ins register a
 * handler, and the host hands each message to the handlers in turn until one takes it.
 */
package org.briviro.core;

import android.os.Message;

import java.util.Vector;

public final class MessageDispatcher {
    public interface MessageHandler {
        boolean handleMessage(Message message);
    }

    private static final Vector handlers = new Vector();

    public static void addHandler(MessageHandler handler) {
        if (!handlers.contains(handler)) {
            handlers.addElement(handler);
        }
    }

    /** True when a handler took the message. */
    public static boolean dispatch(Message message) {
        for (int i = 0; i < handlers.size(); i++) {
            if (((MessageHandler) handlers.elementAt(i)).handleMessage(message)) {
                return true;
            }
        }
        return false;
    }
}
