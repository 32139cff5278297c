import java.io.File;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** A later start: the account stored in RMS by the first start signs in by itself. */
public class StoredAccountTest {
	private static void delete(File file) {
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		file.delete();
	}

	/** Deletes the record stores that MicroEmulator keeps in files. */
	private static void deleteStores() {
		File[] suites = new File(System.getProperty("user.home"), ".microemulator").listFiles();
		for (int i = 0; suites != null && i < suites.length; i++) {
			if (suites[i].getName().startsWith("suite-")) {
				delete(suites[i]);
			}
		}
	}

	@Test
	public void secondStartSignsInWithTheStoredAccount() throws Exception {
		deleteStores();
		Host.start("host/device.xml", "src/main/host/app.jad", "--rms", "file");
		Host.signUp("alice", "Alice", "secret1");
		org.microemu.MIDletBridge.getMIDletAccess().destroyApp(true);
		for (int i = 0; i < 100 && Host.server.online.containsKey("alice"); i++) {
			Thread.sleep(100);
		}
		assertEquals(false, Host.server.online.containsKey("alice"));
		org.microemu.app.Headless.main(new String[] { "--rms", "file", "--device", "host/device.xml",
				"--propertiesjad", "src/main/host/app.jad", "FringMidlet" });
		for (int i = 0; i < 300 && !Host.server.online.containsKey("alice"); i++) {
			Thread.sleep(100);
		}
		Host.waitFor("AppCanvas");
		assertEquals(true, Host.server.online.containsKey("alice"));
		deleteStores();
	}
}
