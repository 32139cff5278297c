import org.junit.BeforeClass;
import org.junit.Test;

/** The main screen: contacts with presence, chats with another user both ways. */
public class MainScreenTest {
	@BeforeClass
	public static void startApp() throws Exception {
		Host.start();
		Host.server.serviceContacts = new String[0][];
		Host.signUp("alice", "Alice", "secret1");
	}

	@Test
	public void usersSeeEachOtherAndChatBothWays() throws Exception {
		Host.server.accounts.put("bob", new String[] { "pw12", "Bob" });
		Peer bob = new Peer("bob", "pw12");
		Host.waitForText("Bob");
		bob.sendIm("alice", "hi alice");
		Host.pick("Chat");
		Host.waitForText("Bob: hi alice");
		Host.pick("Write");
		Host.type("Text:", "hello bob");
		Host.select("Text:");
		Peer.await(bob.messages, "alice:hello bob");
		Host.waitForText("Me: hello bob");
		bob.close();
	}
}
