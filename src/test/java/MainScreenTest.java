import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The main screen: contacts with presence, chats with another user both ways, tabs and menus. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainScreenTest {
	static Peer bob;

	@BeforeClass
	public static void startApp() throws Exception {
		Host.start();
		Host.server.serviceContacts = new String[0][];
		Host.signUp("alice", "Alice", "secret1");
	}

	@Test
	public void a_usersSeeEachOtherAndChatBothWays() throws Exception {
		Host.server.accounts.put("bob", new String[] { "pw12", "Bob" });
		bob = new Peer("bob", "pw12");
		Host.waitForText("Bob");
		bob.sendIm("alice", "hi alice");
		Host.pick("Chat");
		Host.waitForText("Bob: hi alice");
		Host.pick("Write");
		Host.type("Text:", "hello bob");
		Host.select("Text:");
		Peer.await(bob.messages, "alice:hello bob");
		Host.waitForText("Me: hello bob");
	}

	@Test
	public void b_messageToAnOfflineUserShowsTheServersInfo() throws Exception {
		bob.close();
		for (int i = 0; i < 100 && Host.server.online.containsKey("bob"); i++) {
			Thread.sleep(100);
		}
		Host.type("Text:", "are you there");
		Host.select("Text:");
		Host.waitFor("Info");
		Host.waitForText("Statusbob is offline");
		Host.pick("Done");
	}

	@Test
	public void c_closeReturnsToTheContactsAndHelpShows() throws Exception {
		Host.waitFor("AppCanvas");
		Host.pick("Close");
		for (int i = 0; i < 50 && !Integer.valueOf(0).equals(Host.call(Host.current(), "getCurrentTab")); i++) {
			Thread.sleep(100);
		}
		assertEquals(0, Host.call(Host.current(), "getCurrentTab"));
		Host.pick("Help");
		Host.waitFor("Help");
		Host.pick("Done");
		Host.waitFor("AppCanvas");
	}

	/** Waits until the main screen's title, which scrolls, shows the text, or fails. */
	private static void waitForTitle(String text) throws Exception {
		String title = "";
		for (int i = 0; i < 100 && title.indexOf(text) < 0; i++) {
			Thread.sleep(100);
			title = String.valueOf(Host.current().getTitle());
		}
		assertTrue(title, title.indexOf(text) >= 0);
	}

	@Test
	public void d_theTitleScrollsTheLatestIncomingChat() throws Exception {
		Host.server.accounts.put("dave", new String[] { "pw14", "Dave" });
		Host.server.accounts.put("erin", new String[] { "pw15", "Erin" });
		Peer dave = new Peer("dave", "pw14");
		Peer erin = new Peer("erin", "pw15");
		Host.waitForText("Dave");
		Host.waitForText("Erin");
		dave.sendIm("alice", "one");
		waitForTitle("from Dave");
		erin.sendIm("alice", "two");
		waitForTitle("from Erin");
	}

	/** The user name and display name of the contact so named, once its state begins with the one given. */
	private static String contact(String name, String state) throws Exception {
		Object contacts = Host.call(Host.waitFor("AppCanvas"), "getContactList");
		Object contact = null;
		for (int i = 0; i < 100 && (contact == null || !name.equals(Host.field(contact, "name"))
				|| !((String) Host.field(contact, "category")).startsWith(state)); i++) {
			Thread.sleep(100);
			contact = Host.call(contacts, "findContact", name);
		}
		return Host.field(contact, "name") + " " + Host.field(contact, "displayName");
	}

	@Test
	public void e_aUserWhoseNameBeginsAnothersIsListedApart() throws Exception {
		Host.server.accounts.put("eri", new String[] { "pw16", "Zed" });
		Peer eri = new Peer("eri", "pw16");
		assertEquals("eri Zed", contact("eri", "ONLINE"));
		assertEquals("erin Erin", contact("erin", "ONLINE"));
		// eri leaves: its entry moves to the offline block, erin's stays.
		eri.close();
		assertEquals("eri Zed", contact("eri", "OFFLINE"));
		assertEquals("erin Erin", contact("erin", "ONLINE"));
	}
}
