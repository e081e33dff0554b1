/*
 * Stand-in for the Wireless Messaging API (JSR 120), which no registry serves: the members the
 * game's SMS charge calls. The service behind it is org.microemu.cldc.sms.Connection.
 */
package javax.wireless.messaging;

public interface Message {
    void setAddress(String address);
}
