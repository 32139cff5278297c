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
