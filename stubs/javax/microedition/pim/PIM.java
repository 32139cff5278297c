/*
 * Stand-in for the phone's address book API (JSR-75 PIM). The address book is a text file on
 * this machine (system property pim.addressbook, default stubs/addressbook.txt), one contact a
 * line: its name, then number and attribute pairs, all separated by ';'; '#' starts a comment.
 */
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public abstract class PIM {
	public static final int CONTACT_LIST = 1;
	public static final int READ_ONLY = 1;

	private static PIM instance = null;

	public static synchronized PIM getInstance() {
		if (instance == null) {
			instance = new PIM() {
			};
		}
		return instance;
	}

	public PIMList openPIMList(int type, int mode) throws PIMException {
		if (type != CONTACT_LIST) {
			throw new PIMException("no such list");
		}
		final Vector contacts = new Vector();
		final ContactList list = new ContactList() {
			public Enumeration items() {
				return contacts.elements();
			}

			public void close() {
			}

			public boolean isSupportedField(int field) {
				return field == Contact.FORMATTED_NAME || field == Contact.TEL;
			}

			public String getAttributeLabel(int attribute) {
				switch (attribute) {
				case Contact.ATTR_HOME:
					return "HOME";
				case Contact.ATTR_MOBILE:
					return "MOBILE";
				case Contact.ATTR_WORK:
					return "WORK";
				case 0:
					return "OTHER";
				default:
					throw new IllegalArgumentException("attribute " + attribute);
				}
			}
		};
		try {
			BufferedReader in = new BufferedReader(new FileReader(System.getProperty("pim.addressbook",
					"stubs/addressbook.txt")));
			for (String line; (line = in.readLine()) != null;) {
				if (line.trim().length() > 0 && !line.startsWith("#")) {
					contacts.addElement(contact(list, line.split(";")));
				}
			}
			in.close();
		} catch (IOException e) {
			throw new PIMException(e.toString());
		}
		return list;
	}

	private static Contact contact(final ContactList list, final String[] fields) {
		return new Contact() {
			public int countValues(int field) {
				return field == TEL ? (fields.length - 1) / 2 : field == FORMATTED_NAME ? 1 : 0;
			}

			public int getAttributes(int field, int index) {
				return Integer.parseInt(fields[2 + 2 * index].trim());
			}

			public String getString(int field, int index) {
				if (field == FORMATTED_NAME) {
					return fields[0];
				}
				if (field == TEL) {
					return fields[1 + 2 * index].trim();
				}
				throw new UnsupportedFieldException("field " + field);
			}

			public String[] getStringArray(int field, int index) {
				throw new UnsupportedFieldException("field " + field);
			}

			public PIMList getPIMList() {
				return list;
			}
		};
	}
}
