import java.lang.management.ManagementFactory;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** With the TCP probe unanswered the app signs in and chats through the HTTP gateway. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GatewayTest {
	@BeforeClass
	public static void startApp() throws Exception {
		Host.start();
		Host.server.serviceContacts = new String[0][];
		Host.server.tcpProbe = false;
		Host.signUp("alice", "Alice", "secret1");
	}

	@Test
	public void a_signsInAndExchangesMessagesThroughTheGateway() throws Exception {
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

	@Test
	public void b_aDisconnectedGatewayLeavesTheReaderWaitingUntilItSignsInAgain() throws Exception {
		Object link = Host.call(Host.current().getClass().getClassLoader().loadClass("ConnectionManager"), "getInstance");
		Thread reader = (Thread) Host.field(link, "runThread");
		Peer bob = new Peer("bob", "pw12");
		Object session = Host.server.online.get("alice");
		// What an unanswered disconnect request leaves; the next reply wakes the reader.
		Host.call(Host.field(link, "conn"), "markDisconnected");
		bob.sendIm("alice", "while down");
		Thread.sleep(1000);
		long before = ManagementFactory.getThreadMXBean().getThreadCpuTime(reader.getId());
		Thread.sleep(1000);
		long spent = ManagementFactory.getThreadMXBean().getThreadCpuTime(reader.getId()) - before;
		assertTrue("reader busy for " + spent / 1000000 + " ms of 1000", spent < 200000000L);
		for (int i = 0; i < 200 && Host.server.online.get("alice") == session; i++) {
			Thread.sleep(100);
		}
		bob.sendIm("alice", "after");
		Host.pick("Chat");
		Host.waitForText("Bob: after");
		bob.close();
	}
}
