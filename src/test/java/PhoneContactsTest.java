import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Phone contacts: the address book (stubs/addressbook.txt) is read into the contact list. */
public class PhoneContactsTest {
	@BeforeClass
	public static void startApp() throws Exception {
		Host.start();
		Host.signUp("alice", "Alice", "secret1");
	}

	@Test
	public void importFillsTheContactListWithEveryNumber() throws Exception {
		Host.pick("Phone contacts");
		Host.waitFor("Phone contacts");
		// With the search field empty the form lists every number, and its one-tab bar paints.
		Host.waitForText("Alice Example +15550101");
		Host.waitForText("Carol Example +15550300");
		javax.microedition.lcdui.Image bar = javax.microedition.lcdui.Image.createImage(240, 40);
		Host.call(Host.field(Host.current(), "tabSelector"), "paint", bar.getGraphics(), 240, 40);
		assertEquals(0, Host.field(Host.field(Host.call(Host.current(), "getFocusItem"), "view"), "foregroundColor"));
		Host.pick("Cancel");
		Host.waitFor("AppCanvas");
		Host.waitForText("Alice Example");
		Host.waitForText("Bob Example");
		Host.waitForText("Carol Example");
		Object list = Host.call(Host.current(), "getContactList");
		assertEquals("MOBILE", Host.field(Host.call(list, "findContact", "+15550100"), "category"));
		assertEquals("HOME", Host.field(Host.call(list, "findContact", "+15550101"), "category"));
		assertEquals("WORK", Host.field(Host.call(list, "findContact", "+15550200"), "category"));
		assertEquals("OTHER", Host.field(Host.call(list, "findContact", "+15550300"), "category"));
	}
}
