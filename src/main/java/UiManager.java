import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStoreException;

/**
 * The screens of the app and the preferences kept in RMS: the splash, the connecting screen, the
 * main tabbed screen (AppCanvas) and the sign-in screens (LoginScreen), and the bridge from them
 * to the ChatClient.
 */
public class UiManager implements CommandListener {
	/** True while the MIDlet is paused. */
	static boolean paused = false;
	/** The screen to return to after a new authentication; null before the first showing. */
	static Displayable previousDisplayable = null;

	static final Command exitCommand = new Command(LocaleStrings.getString(94), Command.EXIT, 9);
	static final Command chatCommand = new Command(LocaleStrings.getString(109), Command.ITEM, 3);
	static final Command connectCommand = new Command(LocaleStrings.getString(239), Command.OK, 1);
	static final Command refreshCommand = new Command(LocaleStrings.getString(119), Command.SCREEN, 2);
	static final Command contactsCommand = new Command(LocaleStrings.getString(105), Command.SCREEN, 3);
	static final Command cancelCommand = new Command(LocaleStrings.getString(270), Command.CANCEL, 2);
	static final Command acceptCommand = new Command(LocaleStrings.getString(97), Command.OK, 1);
	static final Command declineCommand = new Command(LocaleStrings.getString(270), Command.CANCEL, 2);
	static final Command backCommand = new Command(LocaleStrings.getString(268), Command.BACK, 2);
	static final Command servicesCommand = new Command(LocaleStrings.getString(283), Command.SCREEN, 4);
	static final Command accountCommand = new Command(LocaleStrings.getString(286), Command.SCREEN, 5);
	static final Command aboutCommand = new Command(LocaleStrings.getString(104), Command.SCREEN, 6);
	static final Command okCommand = new Command(LocaleStrings.getString(97), Command.OK, 1);

	private static UiManager instance = null;

	final FringMidlet midlet;
	ChatClient client = null;
	Display display = null;
	AppCanvas chatScreen = null;
	/** The session history list, which SessionState builds. */
	Displayable historyScreen = null;
	ProgressGauge connectingSpinner = null;
	LoginScreen navigator = null;
	String pendingError = null;
	boolean connected = false;

	private TitledForm connectingForm = null;
	private StringItem statusLine = null;
	private Session preferences = null;
	private boolean offline = true;

	private UiManager() {
		midlet = FringMidlet.getInstance();
		try {
			preferences = new Session("preferences");
		} catch (RecordStoreException e) {
			ErrorLog.logError("UIManager: preferences:", e);
		}
	}

	public static synchronized UiManager getInstance() {
		if (instance == null) {
			instance = new UiManager();
		}
		return instance;
	}

	/** Shows a status line on the connecting screen. */
	static void log(String text) {
		System.out.println("UIManager: " + text);
		if (instance != null && instance.statusLine != null) {
			instance.statusLine.setText(text);
		}
	}

	void showSplash(Display display) {
		this.display = display;
		Form splash = new Form(null);
		Image image = ImageResources.getIcon("SPLASH");
		if (image != null) {
			splash.append(new ImageItem(null, image, Item.LAYOUT_CENTER, null));
		}
		display.setCurrent(splash);
	}

	/** Builds the main screen, the connecting screen and the sign-in screens. */
	void createScreens(Display display, ChatClient client) {
		this.display = display;
		this.client = client;
		RecordManager.getInstance().init(client, this);
		chatScreen = new AppCanvas(LocaleStrings.getString(129));
		chatScreen.initComponents();
		connectingForm = new TitledForm(LocaleStrings.getString(84), FringMidlet.getTitleFont());
		Image logo = ImageResources.getIcon("MINI_LOGO");
		if (logo != null) {
			connectingForm.append(new ImageItem(null, logo, Item.LAYOUT_CENTER, null));
		}
		statusLine = new StringItem(null, LocaleStrings.getString(55));
		connectingForm.append(statusLine);
		connectingSpinner = new ProgressGauge(this, null);
		connectingForm.append(connectingSpinner);
		connectingSpinner.startThread();
		connectingForm.addCommand(exitCommand);
		connectingForm.addCommand(connectCommand);
		connectingForm.setCommandListener(new ScreenCommandListener(this));
		navigator = new LoginScreen(connectingForm);
	}

	void reset() {
		if (connectingSpinner != null) {
			connectingSpinner.setPaused(false);
		}
		try {
			savePreferences();
		} catch (RecordStoreException e) {
		}
	}

	String getPendingError() {
		return pendingError;
	}

	public void commandAction(Command c, Displayable d) {
		if (c == exitCommand) {
			midlet.shutdown();
		} else if (c == chatCommand) {
			chatScreen.commandAction(AppCanvas.cmdOpenChat, chatScreen);
		}
	}

	AppCanvas getChatScreen() {
		return chatScreen;
	}

	void showChatScreen() {
		setScreen(chatScreen);
	}

	/** Shows the session history: its tab becomes active under the history list. */
	void showHistory() {
		chatScreen.setActiveTab(42, false, true);
		chatScreen.refreshBrowser();
		setScreen(historyScreen);
	}

	void showSettings() {
		SettingsScreen.getInstance().show(display);
	}

	/** Opens the services list. */
	void showServices() {
		Constants.getInstance().showServices();
	}

	/** Shows the screen; null sends the app to the background. */
	void setScreen(Displayable d) {
		display.setCurrent(d);
	}

	Displayable getCurrentOr(Displayable fallback) {
		Displayable current = display.getCurrent();
		return current != null ? current : fallback;
	}

	boolean isShowing(Displayable d) {
		return display.getCurrent() == d;
	}

	void setCurrentItem(Item item) {
		display.setCurrentItem(item);
	}

	/** -1 is the default timeout, -2 forever; a null next screen returns to the current one. */
	void showAlert(String text, Displayable next, int timeout) {
		Alert alert = new Alert(null, text, null, AlertType.INFO);
		alert.setTimeout(timeout == -2 ? Alert.FOREVER : timeout == -1 ? alert.getDefaultTimeout() : timeout);
		Displayable back = next != null ? next : display.getCurrent();
		if (back == null || back instanceof Alert) {
			display.setCurrent(alert);
		} else {
			display.setCurrent(alert, back);
		}
	}

	void showAlertOnCurrent(String text, int timeout) {
		showAlert(text, null, timeout);
	}

	void returnToConnecting() {
		Displayable current = display.getCurrent();
		if (current != connectingForm && current != null && !(current instanceof Alert)) {
			previousDisplayable = current == chatScreen ? chatScreen : previousDisplayable;
		}
		setScreen(connectingForm);
	}

	void setConnectingTitle(String title) {
		statusLine.setText(title);
	}

	void setSpinnerVisible(boolean visible) {
		connectingSpinner.setPaused(visible);
	}

	void addConnectingCommand(Command c) {
		connectingForm.addCommand(c);
	}

	void removeConnectingCommand(Command c) {
		connectingForm.removeCommand(c);
	}

	boolean hasConnectingForm() {
		return connectingForm != null;
	}

	boolean isConnectingShown() {
		return display.getCurrent() == connectingForm;
	}

	/** After authentication: stops the spinner and leaves the connecting screen. */
	void hideConnecting() {
		setSpinnerVisible(false);
		if (isConnectingShown()) {
			showChatScreen();
		}
	}

	/** A missing preference reads as "", which the forms' text fields take as they are. */
	String getPreference(String key) {
		String value = preferences == null ? null : preferences.get(key);
		return value == null ? "" : value;
	}

	void setPreference(String key, String value) {
		if (preferences != null) {
			preferences.put(key, value);
		}
	}

	void savePreferences() throws RecordStoreException {
		if (preferences != null) {
			preferences.save();
		}
	}

	boolean hasStoredCredentials() {
		return getPreference("usr").length() > 0 && getPreference("pwd").length() > 0;
	}

	ChatClient getClient() {
		return client;
	}

	boolean getOffline() {
		return offline;
	}

	void setOffline(boolean offline) {
		this.offline = offline;
	}

	/**
	 * Adds a phone-book number to the contact list: its label is the icon group, and presence
	 * code 3 marks a phone number.
	 */
	void addPhoneContact(boolean mainTask, String number, String name, String label, String source, Vector commands,
			int lastCommand, int flags, Image picture) {
		chatScreen.getContactList().addOrUpdateContact(number, name, label, source, "\u0003", true, commands,
				lastCommand, flags, picture);
	}

	/** Signs in to a channel (service) with the given credentials, or out of it. */
	void sendChannelLogin(short key, boolean signIn, String name, String password) {
		client.sendChannelLogin(key, signIn, name, password);
	}

	void sendBatch(short serviceId, int action, Vector args) {
		client.sendBatch(serviceId, action, args);
	}

	void sendGroupRequest(short id, int mode) {
		client.sendGroupRequest(id, mode);
	}

	/** Reads the phone's contacts into the contact list, then offers them for an invitation. */
	void showPhoneContacts(boolean enabled) {
		if (enabled) {
			setConnectingTitle(LocaleStrings.getString(105));
			setSpinnerVisible(true);
			setScreen(connectingForm);
			final DeviceContacts reader = DeviceContacts.getInstance();
			final ContactSearchController search = new ContactSearchController();
			reader.setDisplays(search.getDisplayable(), chatScreen);
			reader.setMainTask(false);
			reader.setPriority(Thread.MIN_PRIORITY);
			// Once read, the numbers are listed for the search field as it is.
			new Thread(reader.getName()) {
				public void run() {
					reader.run();
					search.refreshSearch(false);
				}
			}.start();
		}
	}

	int getStatusCode(String presence) {
		return "ONLINE".equals(presence) ? 1 : "OFFLINE".equals(presence) ? 0 : 2;
	}

	String getStatusText(int code) {
		return code == 1 ? "ONLINE" : code == 0 ? "OFFLINE" : "AWAY";
	}

	int getBackgroundColor() {
		return display.getColor(Display.COLOR_BACKGROUND);
	}

	int getForegroundColor() {
		return display.getColor(Display.COLOR_FOREGROUND);
	}

	int getBorderColor() {
		return display.getColor(Display.COLOR_BORDER);
	}

	int getHighlightedBackgroundColor() {
		return display.getColor(Display.COLOR_HIGHLIGHTED_BACKGROUND);
	}

	int getHighlightedForegroundColor() {
		return display.getColor(Display.COLOR_HIGHLIGHTED_FOREGROUND);
	}
}
