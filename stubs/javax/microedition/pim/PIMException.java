/*
 * Stand-in for the phone's address book API (JSR-75 PIM): the exception of a failed PIM call.
 */
package javax.microedition.pim;

public class PIMException extends Exception {
	public PIMException(String message) {
		super(message);
	}
}
