import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Started from an invitation (the JAD's userID), the app registers the invited user's account. */
public class InvitationTest {
	@Test
	public void invitedUserRegistersWithTheUserIdOfTheLink() throws Exception {
		CipherSession cipher = new CipherSession();
		byte[] user = cipher.appendChecksum("dave".getBytes());
		cipher.loadKey();
		cipher.processBlocks(true, user.length, user);
		char[] hex = new char[user.length * 2];
		ByteUtils.toHex(user, user.length, hex, true);
		String userId = "" + hex[0] + hex[1] + new String(hex);
		String jad = Host.copy("src/main/host/app.jad", "invitation.jad", "MIDlet-Version: 1.0.0",
				"MIDlet-Version: 1.0.0\nuserID: " + userId + "\ninviterID: carol");
		Host.start("host/device.xml", jad);
		Host.waitFor("Registration");
		Host.waitForText("Your user name:dave");
		Host.type("Nickname:", "Dave");
		Host.type("Password:", "pw1234");
		Host.pick("OK");
		Host.waitFor("AppCanvas");
		assertEquals("Dave", Host.server.accounts.get("dave")[1]);
	}
}
