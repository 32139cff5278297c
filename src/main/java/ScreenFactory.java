/*
 * Builds the window that shows a contact entry, choosing its class from a numeric type and reusing
 * it while the entry's name stays the same.
 */
import javax.microedition.lcdui.CommandListener;

public class ScreenFactory {

	public int screenType = -1;
	public AbstractListWindow currentScreen;
	String title;
	UiManager uiManager;
	CommandListener listener;
	private String lastKey;

	public ScreenFactory(String title, CommandListener listener) {
		this.title = title;
		uiManager = FringMidlet.getUiManager();
		this.listener = listener;
		currentScreen = null;
	}

	public void open(FrameParser frame, String key) {
		createScreen(frame.type);
		lastKey = key;
	}

	/**
	 * Types 2 and 3 share ListMediaWindow and screenType 2; any other value leaves currentScreen
	 * null and screenType unchanged.
	 */
	private void createScreen(int index) {
		currentScreen = null;
		switch (index) {
			case 0:
				screenType = 0;
				currentScreen = new ChatView();
				break;
			case 1:
				screenType = 1;
				currentScreen = new SingleItemTextFieldMediaWindow();
				break;
			case 2:
			case 3:
				screenType = 2;
				currentScreen = new ListMediaWindow(listener);
				break;
		}
	}

	public AbstractListWindow getScreen(ContactEntry2 entry, boolean updateStyle) {
		try {
			// A new window is built for another contact, and always when updateStyle is true.
			if (!entry.name.equals(lastKey) || updateStyle) {
				createScreen(entry.index);
				lastKey = entry.name;
			}
			// Exceptions, such as a null currentScreen after an unknown type, are dropped, and the
			// current window is returned even if it is null.
			currentScreen.setPage(entry);
		}
		catch (Exception ex) {
		}
		return currentScreen;
	}
}
