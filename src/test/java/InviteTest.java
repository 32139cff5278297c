import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Inviting a phone contact: search, pick, and the SMS with the invitation link in the outbox. */
public class InviteTest {
	@BeforeClass
	public static void startApp() throws Exception {
		Files.deleteIfExists(Paths.get("target/sms-outbox.txt"));
		Host.start();
		Host.signUp("alice", "Alice", "secret1");
	}

	@Test
	public void pickedContactGetsAnInvitationLink() throws Exception {
		Host.pick("Phone contacts");
		Host.waitFor("Phone contacts");
		Host.waitForText("Alice Example +15550100");
		// Typed as the host types: key by key, each followed by the item state event.
		javax.microedition.lcdui.TextField search = Host.textField("Text:");
		for (char key : "Car".toCharArray()) {
			search.insert(String.valueOf(key), search.size());
			search.notifyStateChanged();
		}
		for (int i = 0; i < 100 && Host.screenText().indexOf("Alice Example") >= 0; i++) {
			Thread.sleep(100);
		}
		Host.waitForText("Carol Example +15550300");
		assertEquals(-1, Host.screenText().indexOf("Bob Example"));
		Host.pick("OK");
		String sms = "";
		for (int i = 0; i < 100 && !sms.endsWith("\n"); i++) {
			Thread.sleep(100);
			if (Files.exists(Paths.get("target/sms-outbox.txt"))) {
				sms = new String(Files.readAllBytes(Paths.get("target/sms-outbox.txt")), "ISO-8859-1");
			}
		}
		assertTrue(sms, sms.startsWith("+15550300\tJoin me on the messenger: http://invite.voip-host.example/app/M.sis?n="));
		assertTrue(sms, sms.trim().endsWith("&i=alice"));
	}
}
