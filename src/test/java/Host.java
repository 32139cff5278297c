import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;
import org.microemu.device.ui.DisplayableUI;

/**
 * Runs the app in MicroEmulator (headless, in this JVM) against the server stand-in, and drives
 * it as a user does: reads the current screen, fills its fields and picks its commands. Each
 * test class runs in its own JVM, so each gets a fresh app and server.
 */
final class Host {
	static StandInServer server = null;

	/** Starts the server stand-in and the app, and waits for the app's first screen. */
	static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		server = new StandInServer();
		server.start(80);
		Headless.main(new String[] { "--device", "host/device.xml", "--propertiesjad", "src/main/host/app.jad",
				"FringMidlet" });
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static Displayable current() {
		return display().getCurrent();
	}

	/** Waits until the current screen has the title or is of the class so named, or fails. */
	static Displayable waitFor(String title) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			Displayable d = MIDletBridge.getMIDletAccess() == null ? null : current();
			if (d != null && (title.equals(d.getTitle()) || title.equals(d.getClass().getName()))) {
				return d;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no screen '" + title + "'; showing " + (current() == null ? null : current().getTitle()));
	}

	/** Picks the command with the label on the current screen. */
	static void pick(String label) {
		Displayable d = current();
		Vector commands;
		try {
			java.lang.reflect.Field ui = Displayable.class.getDeclaredField("ui");
			ui.setAccessible(true);
			commands = ((DisplayableUI) ui.get(d)).getCommandsUI();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		for (int i = 0; i < commands.size(); i++) {
			Command c = ((CommandUI) commands.elementAt(i)).getCommand();
			if (label.equals(c.getLabel())) {
				display().commandAction(c, d);
				return;
			}
		}
		throw new AssertionError("no command '" + label + "' on " + d.getTitle());
	}

	/** Types into the text field with the label on the current form. */
	static void type(String label, String text) {
		Form form = (Form) current();
		for (int i = 0; i < form.size(); i++) {
			Item item = form.get(i);
			if (item instanceof TextField && label.equals(item.getLabel())) {
				((TextField) item).setString(text);
				return;
			}
		}
		throw new AssertionError("no field '" + label + "' on " + form.getTitle());
	}
}
