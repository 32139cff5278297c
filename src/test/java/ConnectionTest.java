import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/** Keeping the TCP session: a dropped connection is recovered, a changed password refused. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConnectionTest {
	@BeforeClass
	public static void startApp() throws Exception {
		// A JAD without MIDlet-Version: the app still signs in.
		Host.start("host/device.xml", Host.copy("src/main/host/app.jad", "other/app.jad", "MIDlet-Version: 1.0.0\n", ""));
		Host.signUp("alice", "Alice", "secret1");
	}

	private static Object sessionOf(String user) throws InterruptedException {
		for (int i = 0; i < 600; i++) {
			Object session = Host.server.online.get(user);
			if (session != null) {
				return session;
			}
			Thread.sleep(100);
		}
		throw new AssertionError(user + " never signed in again");
	}

	@Test
	public void a_droppedConnectionSignsInAgain() throws Exception {
		StandInServer.Session first = Host.server.online.get("alice");
		first.close();
		Thread.sleep(500);
		Object second = sessionOf("alice");
		assertNotSame(first, second);
	}

	@Test
	public void b_changedPasswordEndsInLoginFailed() throws Exception {
		Host.server.accounts.put("alice", new String[] { "other1", "Alice" });
		Host.server.online.get("alice").close();
		Host.waitFor("Login failed");
		assertTrue(!Host.server.online.containsKey("alice"));
	}
}
