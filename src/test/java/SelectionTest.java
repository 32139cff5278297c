import java.util.Vector;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The contact list with the service contact first and two users: moving the selection. */
public class SelectionTest {
	@BeforeClass
	public static void startApp() throws Exception {
		Host.start();
		Host.signUp("alice", "Alice", "secret1");
		Host.server.accounts.put("bob", new String[] { "pw12", "Bob" });
		Host.server.accounts.put("carol", new String[] { "pw13", "Carol" });
		new Peer("bob", "pw12");
		new Peer("carol", "pw13");
		Host.waitForText("Bob");
		Host.waitForText("Carol");
	}

	/** Delivers the key to the form's handler (the host's key codes: -1 up, -2 down) and waits for the selection. */
	static void key(int code, String selects) throws Exception {
		Object form = Host.current();
		Host.call(form, "forwardTabEvent", Integer.valueOf(code));
		Object selected = Host.call(Host.call(form, "getContactList"), "getSelectedContact");
		assertEquals(selects, Host.field(selected, "displayName"));
	}

	static boolean offered(String label) {
		Vector commands = Host.commands();
		for (int i = 0; i < commands.size(); i++) {
			if (label.equals(((Command) commands.elementAt(i)).getLabel())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void keysMoveTheSelectionAndItsCommands() throws Exception {
		Object form = Host.current();
		// The focused row's text is drawn in the foreground colour, not the form's white.
		Object row = Host.field(Host.call(form, "getFocusItem"), "view");
		assertEquals(0, Host.field(row, "foregroundColor"));
		key(-2, "Bob");
		key(-2, "Carol");
		key(-1, "Bob");
		key(-1, "News");
		assertFalse(offered("Call"));
		key(-2, "Bob");
		key(-2, "Carol");
		assertTrue(offered("Call"));
		assertTrue(offered("Switch"));
		Host.waitForText("Carol");
		Host.pick("Chat");
		for (int i = 0; i < 50 && !"carol".equals(Host.call(form, "getTabTitle")); i++) {
			Thread.sleep(100);
		}
		assertEquals("carol", Host.call(form, "getTabTitle"));
		// Back on the contacts the selection stays where it was.
		Host.pick("Close");
		for (int i = 0; i < 50 && !Integer.valueOf(0).equals(Host.call(form, "getCurrentTab")); i++) {
			Thread.sleep(100);
		}
		Thread.sleep(500);
		Object selected = Host.call(Host.call(form, "getContactList"), "getSelectedContact");
		assertEquals("Carol", Host.field(selected, "displayName"));
	}
}
