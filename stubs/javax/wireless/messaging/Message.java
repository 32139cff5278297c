/*
 * Stand-in for the phone's messaging API (JSR-120 WMA), which no library here provides: only the
 * members the app calls. MicroEmulator opens "sms://" through org.microemu.cldc.sms.Connection.
 */
package javax.wireless.messaging;

public interface Message {
	String getAddress();
}
