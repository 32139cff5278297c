import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Options: the settings list, my account, about, the services and the channels against the stand-in. */
public class SettingsTest {
	static final String LONG_NAME = "Weather: forecasts for every town and village of the region, with rain, wind and "
			+ "storm warnings, updated every hour of the day and night";
	@BeforeClass
	public static void startApp() throws Exception {
		Host.start();
		// A channel whose name takes more than 127 bytes.
		StandInServer.CHANNELS[1] = new String[] { "22", LONG_NAME, null, null };
		Host.server.accounts.put("alice", new String[] { "secret1", "Alice" });
		Host.signIn("alice", "secret1");
	}

	private static void openSettingsItem(String item) throws Exception {
		Host.waitFor("AppCanvas");
		Host.pick("Options");
		Host.waitFor("SelectionList");
		Host.tapRow(item);
	}

	/** The subscription state of the service entry with the name. */
	private static int stateOf(List services, String name) throws Exception {
		Object[] entries = (Object[]) Host.field(Host.field(services, "controller"), "entries");
		for (int i = 0; i < entries.length; i++) {
			if (entries[i] != null && name.equals(Host.field(entries[i], "iconKey"))) {
				return (Integer) Host.field(entries[i], "state");
			}
		}
		return -1;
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
		for (int i = 0; i < 100 && services.size() == 0; i++) {
			Thread.sleep(100);
		}
		assertEquals("MSN MESSENGER", services.getString(0));
		services.setSelectedIndex(0, true);
		Host.pick("Select");
		for (int i = 0; i < 100 && !Host.server.subscriptions.containsKey("alice"); i++) {
			Thread.sleep(100);
		}
		assertTrue(Host.server.subscriptions.get("alice").contains("msn"));
		// The app has the server's answer when the entry is subscribed (state 1).
		for (int i = 0; i < 100 && stateOf(services, "MSN MESSENGER") != 1; i++) {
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

	@Test
	public void channelSignsInWithCredentials() throws Exception {
		Host.waitFor("AppCanvas");
		Host.pick("Options");
		for (int i = 0; i < 50 && Host.waitFor("SelectionList") != null && Host.screenText().indexOf("Status...") < 0; i++) {
			Host.pick("Back");
			Host.waitFor("AppCanvas");
			Host.pick("Options");
		}
		Host.tapRow("Status...");
		List channels = (List) Host.waitFor("ItemListStateActivator");
		assertEquals("Mail", channels.getString(0));
		assertEquals(LONG_NAME, channels.getString(1));
		channels.setSelectedIndex(0, true);
		Host.pick("Select");
		Host.waitForText("Enter your login for Mail");
		Host.type("User name", "mailer");
		Host.type("Password  ", "wrong");
		Host.pick("Save");
		for (int i = 0; i < 100 && !(Host.current() instanceof Alert); i++) {
			Thread.sleep(100);
		}
		assertEquals("The service  is not responding.\nPlease try again later.", ((Alert) Host.current()).getString());
		Host.pick("OK");
		Host.waitForText("Enter your login for Mail");
		Host.type("Password  ", "letters");
		Host.pick("Save");
		Host.waitFor("ItemListStateActivator");
		assertTrue(channels.isSelected(0));
		assertTrue(Host.server.channels.get("alice").contains("21"));

		channels.setSelectedIndex(0, false);
		Host.pick("Select");
		Host.waitForText("Sign out of this service?");
		// The app's requests that wait for the server's answer.
		Object records = Host.call(org.microemu.MIDletBridge.getCurrentMIDlet().getClass().getClassLoader()
				.loadClass("RecordManager"), "getInstance");
		java.util.Vector pending = (java.util.Vector) Host.field(records, "pendingRecords");
		int waiting = pending.size();
		Host.pick("OK");
		for (int i = 0; i < 100 && Host.server.channels.get("alice").contains("21"); i++) {
			Thread.sleep(100);
		}
		assertTrue(!Host.server.channels.get("alice").contains("21"));
		// The app has the answer (and shows the list again) before the channel is checked anew.
		for (int i = 0; i < 100 && pending.size() > waiting; i++) {
			Thread.sleep(100);
		}
		assertEquals(waiting, pending.size());

		channels.setSelectedIndex(0, true);
		Host.pick("Select");
		Host.waitForText("User namemailer\nPassword  letters");
		Host.pick("Cancel");
		Host.waitFor("AppCanvas");
	}
}
