import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Options: the settings list, my account, about, and the services list against the stand-in. */
public class SettingsTest {
	@BeforeClass
	public static void startApp() throws Exception {
		Host.start();
		Host.server.accounts.put("alice", new String[] { "secret1", "Alice" });
		Host.signIn("alice", "secret1");
	}

	private static void openSettingsItem(String item) throws Exception {
		Host.waitFor("AppCanvas");
		Host.pick("Options");
		Host.waitFor("SelectionList");
		Host.tapRow(item);
	}

	@Test
	public void myAccountAndAboutShow() throws Exception {
		openSettingsItem("My account");
		for (int i = 0; i < 50 && !(Host.current() instanceof Alert); i++) {
			Thread.sleep(100);
		}
		assertEquals("Your user name: alice", ((Alert) Host.current()).getString());
		Host.pick("OK");
		openSettingsItem("About");
		Host.waitFor("About");
		Host.waitForText("Version 1.0.0");
		Host.pick("OK");
	}

	@Test
	public void servicesListSubscribesAndUnsubscribes() throws Exception {
		openSettingsItem("Services");
		Host.waitFor("Services");
		List services = (List) Host.current();
		for (int i = 0; i < 50 && services.size() == 0; i++) {
			Thread.sleep(100);
		}
		assertEquals("MSN MESSENGER", services.getString(0));
		services.setSelectedIndex(0, true);
		Host.pick("Select");
		for (int i = 0; i < 100 && !Host.server.subscriptions.containsKey("alice"); i++) {
			Thread.sleep(100);
		}
		assertTrue(Host.server.subscriptions.get("alice").contains("msn"));
		for (int i = 0; i < 50 && !services.isSelected(0); i++) {
			Thread.sleep(100);
		}
		assertTrue(services.isSelected(0));
		services.setSelectedIndex(0, false);
		Host.pick("Select");
		for (int i = 0; i < 100 && Host.server.subscriptions.get("alice").contains("msn"); i++) {
			Thread.sleep(100);
		}
		assertTrue(!Host.server.subscriptions.get("alice").contains("msn"));
		Host.pick("Back");
		Host.waitFor("AppCanvas");
	}
}
