/*
 * Stand-in for the operator's SMS billing service behind "sms://" URLs (MicroEmulator opens
 * org.microemu.cldc.<scheme>.Connection for Connector.open). It is a billing service, so it
 * answers unpaid: every send fails, unless a test's own call to setPaid(true) says otherwise.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    private static boolean paid;

    private String url;

    /** For tests only: whether the service takes the charge. */
    public static void setPaid(boolean value) {
        paid = value;
    }

    public javax.microedition.io.Connection open(String name) throws IOException {
        url = name;
        return this;
    }

    public Message newMessage(String type) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException(type);
        }
        return new TextMessage() {
            private String address;
            private String text;

            public void setAddress(String value) {
                address = value;
            }

            public void setPayloadText(String value) {
                text = value;
            }

            public String toString() {
                return address + ": " + text;
            }
        };
    }

    /**
     * The message is never looked at, so a null or incomplete one gets the same two checks. JSR
     * 120's send throws NullPointerException or IllegalArgumentException for such messages.
     */
    public void send(Message message) throws IOException {
        if (url == null) {
            throw new IOException("connection closed");
        }
        if (!paid) {
            throw new IOException("SMS not sent: the charge service refused it");
        }
    }

    public void close() {
        url = null;
    }
}
