import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Voice sessions with another user: call, answer, end, busy, their audio frames and the history. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CallTest {
	static Peer bob;
	/** What the app printed: its error log. */
	static final java.io.ByteArrayOutputStream log = new java.io.ByteArrayOutputStream();

	@BeforeClass
	public static void startApp() throws Exception {
		final java.io.PrintStream out = System.out;
		System.setOut(new java.io.PrintStream(new java.io.OutputStream() {
			public void write(int b) {
				out.write(b);
				log.write(b);
			}

			public void write(byte[] b, int off, int len) {
				out.write(b, off, len);
				log.write(b, off, len);
			}
		}, true));
		Host.start();
		Host.server.serviceContacts = new String[0][];
		Host.server.accounts.put("bob", new String[] { "pw12", "Robert B" });
		Host.signUp("alice", "Alice", "secret1");
		bob = new Peer("bob", "pw12");
		waitOnline("bob");
	}

	private static void waitOnline(String name) throws Exception {
		Object contacts = Host.call(Host.waitFor("AppCanvas"), "getContactList");
		for (int i = 0; i < 100; i++) {
			Object contact = Host.call(contacts, "findContact", name);
			if (contact != null && "ONLINE".equals(Host.field(contact, "category"))) {
				return;
			}
			Thread.sleep(100);
		}
		throw new AssertionError(name + " not online");
	}

	private static void waitForTab(int tab) throws Exception {
		for (int i = 0; i < 100; i++) {
			if (Integer.valueOf(tab).equals(Host.call(Host.waitFor("AppCanvas"), "getCurrentTab"))) {
				return;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("tab " + tab + " not active");
	}

	/** Waits until the call tab's header row shows the peer. */
	private static void waitForPeerShown(String name) throws Exception {
		Object row = Host.field(Host.call(Host.waitFor("AppCanvas"), "getFocusItem"), "view");
		for (int i = 0; i < 50 && !name.equals(Host.field(row, "leadingText")); i++) {
			Thread.sleep(100);
		}
		assertEquals(name, Host.field(row, "leadingText"));
	}

	private static void waitForCommand(String label) throws Exception {
		for (int i = 0; i < 100; i++) {
			for (int j = 0; j < Host.commands().size(); j++) {
				if (label.equals(((Command) Host.commands().elementAt(j)).getLabel())) {
					return;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no command " + label);
	}

	@Test
	public void a_callIsAnsweredCarriesAudioBothWaysAndEnds() throws Exception {
		Host.pick("Call");
		Peer.await(bob.texts, "SS\u0001alice");
		waitForTab(1);
		waitForPeerShown("Robert B");
		bob.answer();
		waitForCommand("Stop");
		Object indicator = Host.field(Host.waitFor("AppCanvas"), "stateIndicator");
		assertEquals(2, Host.field(indicator, "state"));

		byte[] amr = new byte[7 * 32];
		for (int i = 0; i < amr.length; i += 32) {
			amr[i] = 0x3C;
			amr[i + 1] = (byte) i;
		}
		ClassLoader app = Host.current().getClass().getClassLoader();
		Object player = Host.call(app.loadClass("AudioPlayer"), "getInstance");
		Object received = Host.field(Host.field(player, "soundEngine"), "m_AmrBuffer");
		bob.sendAudio(amr);
		for (int i = 0; i < 100 && !Integer.valueOf(amr.length).equals(Host.call(received, "available")); i++) {
			Thread.sleep(100);
		}
		assertEquals(amr.length, Host.call(received, "available"));
		// Reads that end inside one frame and go on into the next give each byte once, in order.
		bob.sendAudio(amr);
		for (int i = 0; i < 100 && !Integer.valueOf(2 * amr.length).equals(Host.call(received, "available")); i++) {
			Thread.sleep(100);
		}
		byte[] read = new byte[300];
		assertEquals(100, Host.call(received, "read", read, 0, 100));
		assertEquals(200, Host.call(received, "read", read, 100, 200));
		byte[] expected = new byte[300];
		System.arraycopy(amr, 0, expected, 0, amr.length);
		System.arraycopy(amr, 0, expected, amr.length, 300 - amr.length);
		assertArrayEquals(expected, read);
		// A read at offset 6 (after the AMR header) takes the rest of the second frame once.
		byte[] rest = new byte[6 + 300];
		assertEquals(amr.length - 76, Host.call(received, "read", rest, 6, 300));
		assertArrayEquals(java.util.Arrays.copyOfRange(amr, 76, amr.length),
				java.util.Arrays.copyOfRange(rest, 6, 6 + amr.length - 76));

		Object recording = app.loadClass("AmrOutputStream").getConstructor(player.getClass(), Object.class)
				.newInstance(player, new Object());
		byte[] file = new byte[6 + amr.length];
		System.arraycopy("#!AMR\n".getBytes("ISO-8859-1"), 0, file, 0, 6);
		System.arraycopy(amr, 0, file, 6, amr.length);
		Host.call(recording, "write", file, 0, file.length);
		for (int i = 0; i < 100 && bob.frames.isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertArrayEquals(amr, (byte[]) bob.frames.elementAt(0));
		// A recording whose last 32 bytes are no frame still sends the frames before them.
		byte[] tail = new byte[amr.length];
		System.arraycopy(amr, 0, tail, 0, amr.length);
		tail[amr.length - 32] = 0;
		Host.call(recording, "write", tail, 0, tail.length);
		for (int i = 0; i < 100 && bob.frames.size() < 2; i++) {
			Thread.sleep(100);
		}
		byte[] frames = new byte[amr.length - 32];
		System.arraycopy(amr, 0, frames, 0, frames.length);
		assertArrayEquals(frames, (byte[]) bob.frames.elementAt(1));
		Thread writer = (Thread) Host.field(recording, "sink");
		Host.call(recording, "flush");
		writer.join(5000);
		assertTrue(!writer.isAlive());

		Host.pick("Stop");
		Peer.await(bob.texts, "SD");
		waitForTab(0);
		assertEquals(5, Host.field(indicator, "state"));
	}

	@Test
	public void b_incomingSessionIsAnsweredAndTheCallerEndsIt() throws Exception {
		bob.texts.clear();
		bob.dial("alice");
		waitForTab(1);
		waitForPeerShown("Robert B");
		Host.pick("Answer");
		Peer.await(bob.texts, "GE");
		waitForCommand("Stop");
		// The session has lasted two hours, which its history entry shows.
		Object browser = Host.field(Host.waitFor("AppCanvas"), "contactBrowser");
		java.lang.reflect.Field start = browser.getClass().getDeclaredField("startTime");
		start.setAccessible(true);
		start.setLong(browser, start.getLong(browser) - 2 * 3600000L);
		bob.hangup();
		Peer.await(bob.texts, "SD");
		waitForTab(0);
	}

	@Test
	public void c_busyPeerEndsTheCall() throws Exception {
		Host.server.accounts.put("carol", new String[] { "pw3", "Carol" });
		Peer carol = new Peer("carol", "pw3");
		waitOnline("carol");
		bob.texts.clear();
		bob.dial("carol");
		Peer.await(carol.texts, "SS\u0001bob");
		Host.pick("Call");
		Object browser = Host.field(Host.waitFor("AppCanvas"), "contactBrowser");
		for (int i = 0; i < 100 && !Integer.valueOf(3).equals(Host.call(browser, "getItemCount")); i++) {
			Thread.sleep(100);
		}
		assertEquals(3, Host.call(browser, "getItemCount"));
		waitForTab(0);
		assertTrue(!bob.texts.contains("SS\u0001alice"));
		bob.hangup();
		carol.close();
	}

	@Test
	public void d_historyPagesAndOpensAChatWithThePeer() throws Exception {
		Object canvas = Host.waitFor("AppCanvas");
		Object browser = Host.field(canvas, "contactBrowser");
		Object store = Host.field(browser, "recordStore");
		for (int i = 0; i < 9; i++) {
			byte[] entry = ("\u0003guest" + i + "/n2/nguest" + i + "/nMissed\nToday\n\nDuration: 00:00").getBytes();
			Host.call(store, "addRecord", entry, 0, entry.length);
		}
		Host.pick("Switch");
		List history = (List) Host.waitFor("History");
		assertEquals(10, history.size());
		assertTrue(history.getString(0).startsWith("guest8\nMissed"));
		Host.pick("Next");
		assertEquals(2, history.size());
		assertTrue(history.getString(0).startsWith("Robert B\nIncoming Phone"));
		assertTrue(history.getString(0), history.getString(0).indexOf(" 2:00:") > 0);
		assertTrue(history.getString(1).startsWith("Robert B\nOutgoing Phone"));
		history.setSelectedIndex(1, true);
		Host.call(canvas, "commandAction", Host.field(canvas, "cmdOpenChat"), history);
		for (int i = 0; i < 50 && !"bob".equals(Host.call(canvas, "getTabTitle")); i++) {
			Thread.sleep(100);
		}
		assertEquals("bob", Host.call(canvas, "getTabTitle"));
		Host.waitFor("AppCanvas");
	}

	@Test
	public void e_callerCancelsARingingCall() throws Exception {
		Host.pick("Close");
		waitForTab(0);
		bob.texts.clear();
		Host.pick("Call");
		Peer.await(bob.texts, "SS\u0001alice");
		waitForTab(1);
		Host.pick("Back");
		Peer.await(bob.texts, "SD");
		waitForTab(0);
		Host.pick("Switch");
		List history = (List) Host.waitFor("History");
		assertTrue(history.getString(0).startsWith("Robert B\nOutgoing Phone"));
		// No session tab opened with an error: the call tab has no text field.
		assertTrue(log.toString().indexOf("FringTabbedForm:setActiveTab") < 0);
	}
}
