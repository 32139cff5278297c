import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A new user registers through the sign-in screens and is signed in over TCP. */
public class SignInTest {
	@BeforeClass
	public static void startApp() throws Exception {
		Host.start();
	}

	@Test
	public void newAccountRegistersAndSignsIn() throws Exception {
		Host.waitFor("Welcome");
		Host.pick("New account");
		Host.waitFor("Registration");
		Host.type("User name:", "alice");
		Host.type("Nickname:", "Alice");
		Host.type("Password:", "secret1");
		Host.pick("OK");
		Host.waitFor("AppCanvas");
		assertEquals("Alice", Host.server.accounts.get("alice")[1]);
		assertTrue(Host.server.online.containsKey("alice"));
	}
}
