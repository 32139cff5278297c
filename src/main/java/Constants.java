import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * The services (other IM networks) the user can subscribe to through the server: their entries
 * with their states, and the services list screen.
 */
final class Constants implements ServiceListener, CommandListener {
	static final Command primaryCommand = new Command(LocaleStrings.getString(254), Command.OK, 1);
	static final Command secondaryCommand = new Command(LocaleStrings.getString(225), Command.BACK, 2);
	/** The source of the contacts read from the phone's address book. */
	static final String DEVICE_SOURCE = "device";
	/** The presence code of the twitter service, whose service ids start with it. */
	static final byte[] twitterCode = { 7 };

	private static Constants instance = null;

	ServiceEntry[] entries = new ServiceEntry[0];
	UiManager uiManager = null;
	Constants registrar = null;
	ChatClient serviceClient = null;
	String locale = null;

	private ServiceListScreen screen = null;
	private int selected = -1;
	private boolean online = false;

	private Constants() {
		uiManager = FringMidlet.getUiManager();
		locale = FringMidlet.getSystemLocale();
	}

	static synchronized Constants getInstance() {
		if (instance == null) {
			instance = new Constants();
		}
		return instance;
	}

	/** The entry named so, which becomes the selected one; -1 when there is none. */
	int findIndex(String name) {
		selected = -1;
		for (int i = 0; i < entries.length; i++) {
			if (entries[i] != null && name.equals(entries[i].iconKey)) {
				selected = i;
			}
		}
		return selected;
	}

	void loadServices() {
		serviceClient = uiManager.getClient();
		registrar = this;
	}

	/** Asks the server to subscribe to the selected service; it stays pending until the answer. */
	void setRegistered(boolean registered) {
		entries[selected].state = registered ? 1 : 2;
		if (!registered) {
			serviceClient.subscribe(entries[selected].serviceId, true);
		}
		update(entries[selected]);
	}

	/** A service that needs no server subscription is registered at once. */
	void markRegistered() {
		setRegistered(true);
	}

	void setOnline(boolean online) {
		this.online = online;
	}

	void reset() {
		entries = new ServiceEntry[0];
		selected = -1;
		screen = null;
	}

	/** Takes the services the server sent: the first list, then the states of known ones. */
	void setEntries(ServiceEntry[] fresh) {
		if (entries.length == 0) {
			entries = fresh;
			if (screen != null) {
				screen.refreshItems();
			}
			return;
		}
		for (int i = 0; i < fresh.length; i++) {
			for (int j = 0; j < entries.length; j++) {
				if (entries[j].serviceId.equals(fresh[i].serviceId)) {
					entries[j].state = fresh[i].state;
					update(entries[j]);
				}
			}
		}
	}

	/** Shows a changed entry in the list. */
	void update(ServiceEntry entry) {
		if (screen != null) {
			screen.updateItem(entry);
		}
	}

	void showServices() {
		if (registrar == null) {
			loadServices();
		}
		if (screen == null) {
			screen = new ServiceListScreen(this);
			screen.refreshStates();
			screen.addCommand(secondaryCommand);
			screen.setCommandListener(this);
		}
		screen.show();
	}

	/** Back leaves the services list. */
	public void commandAction(Command c, Displayable d) {
		if (c == secondaryCommand) {
			uiManager.showChatScreen();
		}
	}

	public void itemChanged(int index, boolean state, Displayable displayable) {
	}
}
