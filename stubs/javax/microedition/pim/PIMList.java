/*
 * Stand-in for the phone's address book API (JSR-75 PIM): a list of PIM items.
 */
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {
	Enumeration items() throws PIMException;

	void close() throws PIMException;

	boolean isSupportedField(int field);

	String getAttributeLabel(int attribute);
}
