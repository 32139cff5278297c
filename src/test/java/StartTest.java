import javax.microedition.lcdui.Alert;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

/** A platform that is not on the supported list sees the MIDlet's own alert. */
public class StartTest {
	@Test
	public void unsupportedPlatformShowsTheAlert() throws Exception {
		Host.copy("src/main/host/device.xml", "other/device.xml", "SAMSUNG-GT-S8000", "SAMSUNG-B3310");
		new Thread() {
			public void run() {
				try {
					Host.start("other/device.xml", "src/main/host/app.jad");
				} catch (Exception e) {
				}
			}
		}.start();
		Object shown = null;
		for (int i = 0; i < 100 && !(shown instanceof Alert); i++) {
			Thread.sleep(100);
			java.lang.reflect.Field contexts = org.microemu.MIDletBridge.class.getDeclaredField("midletContexts");
			contexts.setAccessible(true);
			for (Object context : ((java.util.Map) contexts.get(null)).values().toArray()) {
				org.microemu.MIDletAccess access = ((org.microemu.MIDletContext) context).getMIDletAccess();
				if (access != null && access.getDisplayAccess() != null) {
					shown = access.getDisplayAccess().getCurrent();
				}
			}
		}
		assertTrue(((Alert) shown).getString().startsWith("Device SAMSUNG-B3310 is not Supported"));
	}
}
