import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** With the TCP probe unanswered the app signs in and chats through the HTTP gateway. */
public class GatewayTest {
	@BeforeClass
	public static void startApp() throws Exception {
		Host.start();
		Host.server.serviceContacts = new String[0][];
		Host.server.tcpProbe = false;
		Host.signUp("alice", "Alice", "secret1");
	}

	@Test
	public void signsInAndExchangesMessagesThroughTheGateway() throws Exception {
		assertEquals(1, Host.server.gateways.size());
		Host.server.accounts.put("bob", new String[] { "pw12", "Bob" });
		Peer bob = new Peer("bob", "pw12");
		Host.waitForText("Bob");
		bob.sendIm("alice", "over http");
		Host.pick("Chat");
		Host.waitForText("Bob: over http");
		Host.pick("Write");
		Host.type("Text:", "reply");
		Host.select("Text:");
		Peer.await(bob.messages, "alice:reply");
		bob.close();
	}
}
