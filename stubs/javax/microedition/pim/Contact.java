/*
 * Stand-in for the phone's address book API (JSR-75 PIM): one contact, with the JSR-75 field and
 * attribute numbers.
 */
package javax.microedition.pim;

public interface Contact {
	int FORMATTED_NAME = 105;
	int NAME = 106;
	int TEL = 115;
	int NAME_FAMILY = 0;
	int NAME_GIVEN = 1;
	int ATTR_HOME = 8;
	int ATTR_MOBILE = 16;
	int ATTR_PREFERRED = 128;
	int ATTR_WORK = 512;

	int countValues(int field);

	int getAttributes(int field, int index);

	String getString(int field, int index);

	String[] getStringArray(int field, int index);

	PIMList getPIMList();
}
