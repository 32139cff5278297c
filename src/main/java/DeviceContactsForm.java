/*
 * Shows device contacts on a tabbed screen owned by a ContactSearchController and calls back to
 * that owner for its actions. Changing tab copies the chosen entry's name into the owner's search
 * field and reruns the search. Item changes go to the owner's navigator, and the accept and cancel
 * commands are forwarded to the owner's commandAction. Most TabbedForm hooks are left empty.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

/**
 * Tabbed screen that lists the device contacts matching the search field of
 * its ContactSearchController.
 */
public final class DeviceContactsForm extends TabbedForm {

	private final ContactSearchController owner;

	/**
	 * Constructs a new screen with the given title
	 * @param owner controller that owns this screen and handles its commands
	 * @param title Screen title 
	 */
	protected DeviceContactsForm(ContactSearchController owner, String title) {
		super(title, ContactSearchController.choiceLabels, owner);
		this.owner = owner;
	}

	public void onTabChanged(int index) {
		System.out.println("FrmDeviceContacts: InitAction");
		// An index with no entry leaves the search untouched.
		ContactEntry2 entry = owner.contactFieldView.getEntry(index);
		if (entry == null) {
			return;
		}
		ContactSearchController.getSearchField(owner).setString(entry.getName());
		owner.refreshSearch(false);
	}

	protected void populate() {
		setActiveTab(0, false, true);
	}

	protected void refresh(boolean reloadTabs) {
		setActiveTab(getCurrentTab(), false, reloadTabs);
	}

	public void resetActiveTab(int i, boolean b1, boolean b2) { }

	public void showItem(Item item) {
		owner.navigator.handleItem(item);
	}

	protected boolean loadFeedPage(int index, boolean hasRightCommand) { return false; }

	public AbstractListWindow getFeedView(int index, boolean canSelect) { return null; }

	/**
	 * The index and flags are ignored; only the owner's result count and number field decide
	 * whether to refresh.
	 */
	public void setActiveTabFM(int index, boolean isEmpty, boolean showMessage) {
		// No contact matches, but a number has been entered
		if (owner.contactFieldView.getResultCount() <= 0 && owner.numberField.getString().length() > 0) {
			refreshItem();
		}
	}

	protected void applyNickname() { }

	protected void hideEditCommand(int index) { }

	protected void showEditCommand(int index) { }

	public void onForeground() { }

	public void markShown() { }

	public void onBackground() { }

	/**
	 * Accept is forwarded as cmdPause and cancel as cmdEnter, both with this screen as the source.
	 */
	public void activatePause() {
		owner.commandAction(AppCanvas.cmdPause, this);
	}

	public void activateSelect() {
		owner.commandAction(AppCanvas.cmdEnter, this);
	}

	public void clearBackspace() {
		removeCommand(AppCanvas.cmdBackspace);
	}

	public void setInputDefault(TextField listener) {
		listener.setDefaultCommand(AppCanvas.cmdSend);
	}

	/**
	 * listener must be a TextField when the command is cmdSend, or the cast throws
	 * ClassCastException; other commands are ignored.
	 */
	public void onItemCommand(Command c, Item listener, ContentWindow ls) {
		if (c == AppCanvas.cmdSend) {
			ls.setTitle(((TextField) listener).getString());
			refreshFocus();
		}
	}
}
