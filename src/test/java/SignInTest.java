import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The sign-in screens, in the order a new user meets them, against the server stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SignInTest {
	@BeforeClass
	public static void startApp() throws Exception {
		Host.start();
		Host.server.accounts.put("carol", new String[] { "pw12", "Carol" });
	}

	private static void expectAlert(String text) throws Exception {
		for (int i = 0; i < 50 && !(Host.current() instanceof Alert); i++) {
			Thread.sleep(100);
		}
		assertEquals(text, ((Alert) Host.current()).getString());
		Host.pick("OK");
	}

	private static void register(String user, String password) throws Exception {
		Host.waitFor("Registration");
		Host.type("User name:", user);
		Host.type("Password:", password);
		Host.pick("OK");
	}

	@Test
	public void a_newAccountFormChecksNameAndPassword() throws Exception {
		Host.waitFor("Welcome");
		Host.pick("New account");
		register("", "secret1");
		expectAlert("Please enter a user name");
		register("1alice", "secret1");
		expectAlert("The user name must start with a letter");
		register("al ice", "secret1");
		expectAlert("The user name may hold only letters and digits");
		register("alice", "abc");
		expectAlert("The password must be at least 4 characters long");
		register("alice", "sec-ret");
		expectAlert("The password may hold only letters and digits");
	}

	@Test
	public void b_takenNameOffersOtherNames() throws Exception {
		register("carol", "secret1");
		Host.waitFor("Choose a user name");
		List options = (List) Host.current();
		assertEquals("carol1", options.getString(0));
		assertEquals("carol3", options.getString(2));
		Host.pick("Select");
		Host.waitFor("Registration");
	}

	@Test
	public void c_wrongPasswordOfExistingAccountShowsLoginFailed() throws Exception {
		Host.pick("Back");
		Host.waitFor("Welcome");
		Host.pick("I have an account");
		Host.waitFor("Login");
		Host.type("User name:", "carol");
		Host.type("Password:", "wrong1");
		Host.pick("OK");
		Host.waitFor("Login failed");
		Host.pick("Retry");
		Host.waitFor("Login");
	}

	@Test
	public void d_newAccountRegistersAndSignsIn() throws Exception {
		Host.pick("Back");
		Host.waitFor("Welcome");
		Host.pick("New account");
		Host.waitFor("Registration");
		Host.type("Nickname:", "Alice");
		register("alice", "secret1");
		Host.waitFor("AppCanvas");
		assertEquals("Alice", Host.server.accounts.get("alice")[1]);
		assertTrue(Host.server.online.containsKey("alice"));
		// The TCP probe's reply came in two parts: the session runs over TCP, not the gateway.
		assertTrue(Host.server.gateways.isEmpty());
	}
}
