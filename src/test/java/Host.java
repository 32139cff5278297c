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

	/** Starts the server stand-in and the app with its device descriptor and JAD. */
	static synchronized void start() throws Exception {
		start("host/device.xml", "src/main/host/app.jad");
	}

	/** Starts the server stand-in and the app with a device (a class-path resource), JAD and options. */
	static synchronized void start(String device, String jad, String... options) throws Exception {
		server = new StandInServer();
		server.start(80);
		String[] args = new String[options.length + 5];
		System.arraycopy(options, 0, args, 0, options.length);
		System.arraycopy(new String[] { "--device", device, "--propertiesjad", jad, "FringMidlet" }, 0, args,
				options.length, 5);
		Headless.main(args);
	}

	/** Writes a copy of a host file with one text replaced, under the test classes. */
	static String copy(String from, String to, String text, String replacement) throws Exception {
		String content = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(from)), "UTF-8");
		java.nio.file.Path target = java.nio.file.Paths.get("target/test-classes", to);
		java.nio.file.Files.createDirectories(target.getParent());
		java.nio.file.Files.write(target, content.replace(text, replacement).getBytes("UTF-8"));
		return target.toString();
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

	/** The commands offered on the current screen. */
	static Vector commands() {
		Vector commands = new Vector();
		try {
			java.lang.reflect.Field ui = Displayable.class.getDeclaredField("ui");
			ui.setAccessible(true);
			Vector offered = ((DisplayableUI) ui.get(current())).getCommandsUI();
			for (int i = 0; i < offered.size(); i++) {
				commands.addElement(((CommandUI) offered.elementAt(i)).getCommand());
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		return commands;
	}

	/** Picks the command with the label on the current screen, waiting for it to be offered. */
	static void pick(String label) throws InterruptedException {
		String offered = "";
		for (int tries = 0; tries < 100; tries++) {
			Displayable d = current();
			Vector commands = commands();
			offered = "";
			for (int i = 0; i < commands.size(); i++) {
				Command c = (Command) commands.elementAt(i);
				if (label.equals(c.getLabel())) {
					display().commandAction(c, d);
					return;
				}
				offered += " '" + c.getLabel() + "'";
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no command '" + label + "' on " + current().getTitle() + ", only" + offered);
	}

	/** Types into the text field with the label on the current form, waiting for it to show. */
	static void type(String label, String text) throws InterruptedException {
		textField(label).setString(text);
	}

	/** The text field with the label on the current form, once it shows. */
	static TextField textField(String label) throws InterruptedException {
		for (int tries = 0; tries < 50; tries++) {
			Form form = (Form) current();
			for (int i = 0; i < form.size(); i++) {
				Item item = form.get(i);
				if (item instanceof TextField && label.equals(item.getLabel())) {
					return (TextField) item;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no field '" + label + "' on " + current().getTitle());
	}

	/** The texts of the current form's items, one a line: labels, strings and row contents. */
	static String screenText() throws Exception {
		StringBuffer text = new StringBuffer();
		Form form = (Form) current();
		for (int i = 0; i < form.size(); i++) {
			Item item = form.get(i);
			Object value = null;
			if (item instanceof javax.microedition.lcdui.StringItem) {
				value = ((javax.microedition.lcdui.StringItem) item).getText();
			} else if (item instanceof TextField) {
				value = ((TextField) item).getString();
			} else {
				value = rowText(item);
			}
			text.append(item.getLabel() == null ? "" : item.getLabel()).append(value == null ? "" : value).append('\n');
		}
		return text.toString();
	}

	/** A row's text: an ImageTextItem's text, or the focus row's label. */
	private static Object rowText(Object row) throws Exception {
		for (Class c = row.getClass(); c != null; c = c.getSuperclass()) {
			if (c.getName().equals("ImageTextItem")) {
				return c.getMethod("getText").invoke(row);
			}
			if (c.getName().equals("FocusCustomItem")) {
				java.lang.reflect.Field view = c.getDeclaredField("view");
				view.setAccessible(true);
				Object handler = view.get(row);
				java.lang.reflect.Field label = handler.getClass().getDeclaredField("label");
				label.setAccessible(true);
				return label.get(handler);
			}
		}
		return null;
	}

	/** Waits until the current form shows the text, or fails. */
	static void waitForText(String expected) throws Exception {
		String text = "";
		for (int i = 0; i < 300; i++) {
			if (current() instanceof Form) {
				text = screenText();
				if (text.indexOf(expected) >= 0) {
					return;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no '" + expected + "' on screen:\n" + text);
	}

	/** Registers a new account through the sign-in screens and waits for the main screen. */
	static void signUp(String user, String nick, String password) throws Exception {
		waitFor("Welcome");
		pick("New account");
		waitFor("Registration");
		type("User name:", user);
		type("Nickname:", nick);
		type("Password:", password);
		pick("OK");
		waitFor("AppCanvas");
	}

	/** Presses select on the text field with the label: its default command goes to its listener. */
	static void select(String label) throws Exception {
		Form form = (Form) current();
		for (int i = 0; i < form.size(); i++) {
			Item item = form.get(i);
			if (item instanceof TextField && label.equals(item.getLabel())) {
				java.lang.reflect.Field command = Item.class.getDeclaredField("defaultCommand");
				java.lang.reflect.Field listener = Item.class.getDeclaredField("commandListener");
				command.setAccessible(true);
				listener.setAccessible(true);
				((javax.microedition.lcdui.ItemCommandListener) listener.get(item)).commandAction(
						(Command) command.get(item), item);
				return;
			}
		}
		throw new AssertionError("no field '" + label + "' on " + form.getTitle());
	}

	/** Taps the row of a selection list that shows the text. */
	static void tapRow(String text) throws Exception {
		Form list = (Form) current();
		for (int i = 0; i < list.size(); i++) {
			Object row = list.get(i);
			if (text.equals(rowText(row))) {
				java.lang.reflect.Method select = list.getClass().getDeclaredMethod("selectItem", row.getClass());
				select.setAccessible(true);
				select.invoke(list, row);
				return;
			}
		}
		throw new AssertionError("no row '" + text + "' on:\n" + screenText());
	}

	/** Signs in with an existing account through the sign-in screens and waits for the main screen. */
	static void signIn(String user, String password) throws Exception {
		waitFor("Welcome");
		pick("I have an account");
		waitFor("Login");
		type("User name:", user);
		type("Password:", password);
		pick("OK");
		waitFor("AppCanvas");
	}

	/** Calls a method of an object of the app (its classes live in the host's MIDlet class loader). */
	static Object call(Object target, String method, Object... args) throws Exception {
		for (Class c = target instanceof Class ? (Class) target : target.getClass(); c != null; c = c.getSuperclass()) {
			for (java.lang.reflect.Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					return m.invoke(target instanceof Class ? null : target, args);
				}
			}
		}
		throw new AssertionError("no method " + method);
	}

	/** Reads a field of an object of the app. */
	static Object field(Object target, String name) throws Exception {
		for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(target);
			} catch (NoSuchFieldException e) {
			}
		}
		throw new AssertionError("no field " + name);
	}
}
