/*
 * Runs the main tabbed screen of a chat client. Its tabs are a contact list, a session tab, chat
 * tabs, a contact browser and feed tabs, and one listener serves them all. initComponents must run
 * before the other methods, because it creates the contact list, chat panel, browser and feed
 * holder that they dereference. Presence, chat messages and feed data arrive through
 * handlePresence, handleIncomingMessage and feedIncomingMessage; these update ContactList2 entries
 * and insert tabs. commandAction dispatches commands by identity and by the current tab index.
 * Menus are rebuilt by removing commands in updateCommandsFor and adding them in applyCommands,
 * and dynamicCommands and contactCommands record the per-contact commands so later passes can take
 * them off again.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Listens to its own commands and to tab events, and also handles the Done command of the help,
 * history and info forms it creates.
 */
public final class AppCanvas extends TabbedForm implements CommandListener {

	/**
	 * Every command is static except cmdMain, and commandAction matches each one by reference
	 * (==), so a command must be this exact object to be recognised. The label is looked up by
	 * index in LocaleStrings; the last argument is the MIDP priority used to order the menu.
	 */
	final static Command cmdBackspace = new Command(LocaleStrings.getString(110), Command.ITEM, 1);
	final static Command cmdOpenChat = new Command(LocaleStrings.getString(109), Command.ITEM, 2);
	public static final Command cmdEdit = new Command(LocaleStrings.getString(127), Command.ITEM, 2);
	private static final Command cmdOpenSpecial = new Command(LocaleStrings.getString(126), Command.ITEM, 2);
	private static final Command cmdPanel = new Command(LocaleStrings.getString(105), Command.ITEM, 6);
	private static final Command cmdOptions = new Command(LocaleStrings.getString(123), Command.EXIT, 9);
	private static final Command cmdConnect = new Command(LocaleStrings.getString(118), Command.ITEM, 5);
	private static final Command cmdRefresh = new Command(LocaleStrings.getString(119), Command.ITEM, 5);
	private static final Command cmdStop = new Command(LocaleStrings.getString(124), Command.ITEM, 5);
	static final Command cmdPause = new Command(LocaleStrings.getString(65), Command.ITEM, 5);
	private static final Command cmdHold = new Command(LocaleStrings.getString(63), Command.ITEM, 5);
	/**
	 * cmdBack and cmdYes are CANCEL commands, and commandAction hangs up on both. The cmdNo
	 * command, of type ITEM, is the one that answers an offered session.
	 */
	static final Command cmdBack = new Command(LocaleStrings.getString(62), Command.CANCEL, 5);
	static final Command cmdEnter = new Command(LocaleStrings.getString(61), Command.ITEM, 5);
	static final Command cmdNext = new Command(LocaleStrings.getString(108), Command.ITEM, 5);
	static final Command cmdPrevious = new Command(LocaleStrings.getString(111), Command.ITEM, 5);
	private static final Command cmdDone = new Command(LocaleStrings.getString(73), Command.ITEM, 5);
	static final Command cmdSend = new Command(LocaleStrings.getString(121), Command.ITEM, 5);
	private static final Command cmdYes = new Command(LocaleStrings.getString(64), Command.CANCEL, 5);
	private static final Command cmdNo = new Command(LocaleStrings.getString(60), Command.ITEM, 5);
	private static final Command cmdDisconnect = new Command(LocaleStrings.getString(122), Command.ITEM, 5);
	static final Command cmdSwitch = new Command(LocaleStrings.getString(113), Command.ITEM, 6);
	private static final Command cmdHelp = new Command(LocaleStrings.getString(114), Command.ITEM, 7);

	private static Command cmdSkip = new Command(LocaleStrings.getString(291), Command.SCREEN, 8);
	static final Command searchCommand = new Command(LocaleStrings.getString(290), Command.ITEM, 3);

	/**
	 * Built per instance in the constructor, with a type from the midlet's getMainCommandType, so
	 * comparisons use this.cmdMain.
	 */
	private final Command cmdMain;

	/**
	 * Stays null until initComponents sets it to ten spaces; handleIncomingMessage prefixes it to
	 * the ticker text.
	 */
	private static String indent = null;
	/**
	 * Tab indices follow this array: 0 is the contact list, 1 is the tab openChat activates, 2 to
	 * 41 are chat tabs, 42 is the contact browser and 43 to 62 are feed tabs, 63 entries in all.
	 * The branches below compare getCurrentTab() against these same ranges, so changing the array
	 * shifts every one of them.
	 */
	private static String[] tabNames = { LocaleStrings.getString(129), LocaleStrings.getString(131),"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", 
		"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", 
		"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", 
		"1", "2", "3", "4", "5", "6", "7", "8", "9", "10",
		LocaleStrings.getString(132), "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", 
		"1", "2", "3", "4", "5", "6", "7", "8", "9", "10",};

	/**
	 * True while the Yes/No pair from openChat is shown; cmdNo answers the session only while this
	 * is set.
	 */
	private boolean hasStartCommands = false;

	private UiManager uiManager = null;
	private ChatClient chatService = null;


	private ImageItem2 stateIndicator = null;

	/**
	 * Toggled by onForeground and onBackground so that each sleep-mode message is sent once per
	 * transition, not on every call.
	 */
	private boolean suspended = false;
	/**
	 * Set by onForeground, markShown and cmdSkip, and cleared by onBackground; openChat shows the
	 * chat screen only while it is true.
	 */
	private boolean shown = false;
	private boolean chatMode = false;
	private int commandPhase = 0;
	private ContactList2 contactList = null;
	private TextField inputField = null;

	/**
	 * Indexed directly by tab index. initComponents fills slots 2 to 41, and loadFeedPage fills a
	 * feed tab's slot when its screen type is 1; every other slot stays null.
	 */
	private TextField[] messageFields = null;
	private ChatWindow chatPanel = null;
	private ContactEntry2 selectedContact = null;

	private SessionState contactBrowser = null;
	private ScreenFactory feedHolder = null;
	private  LabelTicker alerts = null;


	private TitledForm helpForm = null;
	private TitledForm historyForm = null;
	private TitledForm infoForm = null;


	private CommandListener parentListener = null;
	private String title = null;

	/**
	 * Names added by startChat. handlePresence drops any presence other than ONLINE for a name
	 * still listed here, and removes the name once it sees ONLINE.
	 */
	private Vector onlineNames = new Vector();
	private Vector dynamicCommands = new Vector();
	/**
	 * Commands added by addChatCommands, with cmdMain first; clearContactCommands removes them.
	 * cmdEnter on a feed tab treats a size of 1 as "only cmdMain".
	 */
	private Vector contactCommands = new Vector();
	/**
	 * These three hold a feed handed over by feedIncomingMessage until loadFeedPage consumes it
	 * and nulls them; lastFeed keeps the reference after that.
	 */
	private String incomingFrom = null;
	private ScreenData incomingFeed = null;
	private ScreenData lastFeed = null;
	private FrameParser incomingSource = null;
	/**
	 * Selection key for which the contact-list commands were last built. Setting it to -1 forces
	 * the next visit to tab 0, or the next matching presence, to rebuild them.
	 */
	private static int lastTabId = -1;
	/**
	 * The last state and substate given to applyCommands or updateBrowsingCommands;
	 * updateBrowsingCommands skips its work when a true state repeats with the same substate.
	 */
	private boolean lastFlag = false;
	private int lastMode = -1;

	


	public AppCanvas(final String title) {
		// tabNames fixes the tab count at 63, and the superclass builds one tab per entry.
		super(title, tabNames, null);
		this.setTabCommandListener(this);

		this.uiManager = FringMidlet.getUiManager();
		this.chatService = FringMidlet.getChatClient();
		// uiManager also receives the exit and chat commands forwarded from commandAction.
		this.parentListener = uiManager;
		this.title = title;
		this.cmdMain =new Command(LocaleStrings.getString(112), FringMidlet.getMainCommandType(), 8);

	}

	public void initComponents() {
		// inputField doubles as the "already initialised" flag, so a second call returns before
		// creating any components again.
		if (inputField != null) {
			return;
		}


		AppCanvas.indent = "          ";
		setCommandListener(this);

		alerts = new LabelTicker(this);
		alerts.start();
		// The contact-list field holds up to 15 characters and cannot be edited by the user
		// directly. cmdBackspace trims it one character at a time, and searchCommand sends its
		// text.
		inputField = new TextField(FringMidlet.getFieldLabel(), "", 15, TextField.UNEDITABLE);
		contactList = new ContactList2(inputField, this);
		stateIndicator = new ImageItem2();
		setTabScreen(0, contactList);

		setTabField(0, inputField);

		chatPanel = new ChatWindow(this);
		contactBrowser = new SessionState(this);

		feedHolder = new ScreenFactory(null,this);
		// The array is sized to the tab count so any tab index can be used as a slot without an
		// offset.
		messageFields = new TextField[tabNames.length];
		// Chat tabs 2 to 41 share the one chatPanel, but each gets its own 256-character field, so
		// a draft typed in one tab stays in that tab.
		for (int i = 2; i < 42; i++) {
			messageFields[i] = new TextField(FringMidlet.getFieldLabel(), "", 256, TextField.ANY);
			setTabScreen(i, chatPanel);
			setTabField(i, messageFields[i]);
		}

		// Feed tabs 43 to 62 start without a field layout; loadFeedPage sets the screen, and a
		// field only for screen type 1.
		for (int i = 43; i < tabNames.length; i++) {
			setTabFieldLayout(i, null);
		}
		// The call tab and the history tab show the chat panel without a text field.
		setTabScreen(1, chatPanel);
		setTabFieldLayout(1, null);
		setTabScreen(42, chatPanel);
		setTabFieldLayout(42, null);



		ScrollController.initTimers();



	}

	/**
	 * Does nothing when no contact is selected. Otherwise it asks the chat service to add the
	 * selected contact, records its name in onlineNames, removes it from the visible list and
	 * shows the chat screen.
	 */
	void startChat() {
		ContactEntry2 ce = contactList.getSelectedContact();
		if (ce == null) {
			return;
		}
		final String contactId = ce.name;

		chatService.addContact(contactId);
		onlineNames.addElement(ce.name);
		contactList.removeContact(ce.name, true);
		uiManager.showChatScreen();

	}

	/**
	 * Removes every name that starts with the given text, ignoring case. The index is not advanced
	 * after a removal, because the next element shifts into slot i. For example, with ["Bob@x",
	 * "bobby", "Al"] and "BOB", the first two are removed and "Al" stays.
	 */
	void removeOnline(String name) {
		int i = 0;
		while (i < onlineNames.size()) {
			final String le = ((String) onlineNames.elementAt(i)).toLowerCase();
			if (le.startsWith(name.toLowerCase())) {

				onlineNames.removeElementAt(i);
				continue;
			}
			i++;



		}
	}

	/**
	 * Builds the greeting as string 25 + user name + string 28 and appends it as an unprefixed
	 * line with no sender name.
	 */
	private void addWelcomeMessage(ContactEntry2 ce) {
		final String user = FringMidlet.getUserName();
		final String lang1 = LocaleStrings.getString(25);
		final String lang2 = LocaleStrings.getString(28);
		final String chatWelcome = lang1 + user + lang2;

		ce.lines.addElement(ChatWindow.formatMessage("", chatWelcome, null));

	}

	private String stripDomain(String jid) {
		final int pos = jid.indexOf('@');
		if (pos == -1) {
			return jid;
		}
		return jid.substring(0, pos);
	}

	/**
	 * Splits presence on spaces. The first token is the status, and if two more space-separated
	 * parts follow, the first is the username and the rest the status text. For example, "ONLINE
	 * alice Hi there" gives online "ONLINE", username "alice" and text "Hi there"; "AWAY busy"
	 * gives a null username and uses who's local part as the text. A presence with no space is
	 * ignored.
	 */
	synchronized void handlePresence(final String who, final String presence, final String ProfDescription) {

		String online = null;
		String existingUsName = null;
		byte[] iconBytes = null;
		int spaceIndex = presence.indexOf(' ');
		if (-1 == spaceIndex) {
			return;
		}

		try {
			online = presence.substring(0, spaceIndex);
			existingUsName = presence.substring(spaceIndex + 1);
		} catch (Exception ee) {
		}
		spaceIndex = existingUsName.indexOf(' ');
		String username = null;


		if (-1 != spaceIndex) {
			username = existingUsName.substring(0, spaceIndex);
			existingUsName = existingUsName.substring(spaceIndex + 1);
		} else {
			existingUsName = stripDomain(who.substring(0));
		}
		// Only an exact match on who counts. A non-ONLINE presence for a listed name ends the
		// method before the contact is updated.
		for (int i = 0; i < onlineNames.size(); i++) {
			if (((String) onlineNames.elementAt(i)).equals(who)) {
				if (!online.equals("ONLINE")) {
					return;
				}
				onlineNames.removeElementAt(i);
				break;
			}
		}


		// Converts the text to bytes with the platform default encoding and decodes those bytes as
		// UTF-8.
		final String status = Utf8Utils.decodeUtf8(existingUsName.getBytes()).toString();

		// The list is asked to redraw only while its tab is visible; on another tab, the chat
		// panel is redrawn only when that tab's title is who.
		final boolean refresh = this.isContactsTab();
		this.contactList.addOrUpdateContact(who, status, online, username, ProfDescription, refresh, null, 0, 0, null);
		if ( ! isContactsTab()) {
			if ((getTabTitle() != null) && getTabTitle().equals(who)) {
				chatPanel.refresh();
			}
		}
		// ce is used without a null check; this relies on the addOrUpdateContact call above having
		// stored an entry under who.
		final ContactEntry2 ce = contactList.findContact(who);
		final String jid = who.toLowerCase();
		final String nick = ce.displayName.toLowerCase();

		// Commands are rebuilt only on the contact tab, when the lower-cased jid begins with the
		// lower-cased display name, and when the selection key differs from lastTabId.
		// ProfDescription must then be non-empty, because its first byte is passed as the
		// substate, and substate 1 adds Connect and Switch.
		if (this.isContactsTab() && (jid.startsWith(nick))) {
			if (AppCanvas.lastTabId != this.getContactList().getSelectionKey()) {

				updateCommands(true, ProfDescription.getBytes()[0], this.getCurrentTab(), true);
				updateCommandsForState(true, ProfDescription.getBytes()[0], true);
				AppCanvas.lastTabId = this.getContactList().getSelectionKey();
			}
			Thread.yield();
		}


	}

	/**
	 * Moves to commandPhase 3, which lets cmdPause start the call. Setting chatMode stops
	 * UiManager.backCommand from hanging up in commandAction.
	 */
	void enterChatMode() {
		this.stateIndicator.setState(2);

		contactBrowser.resetBrowser();
		this.updateCommands(false, -1, 1, true);
		updateCommandsForState(false, -1, true);
		this.removeCommand(AppCanvas.cmdStop);
		this.addCommand(AppCanvas.cmdStop);
		this.commandPhase = 3;
		this.chatMode = true;
	}

	/**
	 * Adds an incoming chat message to the contact and shows it in the open chat
	 * or marks the contact in the contact list.
	 */
	void handleIncomingMessage(final ContactEntry ce) {
		// The acknowledgement goes out before the sender is looked up, so a message from an
		// unknown peer is acknowledged but then dropped.
		chatService.sendImAck(ce.id);
		String jid = ce.peer;

		final ContactEntry2 cEntry = contactList.findContact(jid);
		if (cEntry == null) {
			return;
		}
		// While paused, no sound is played; a flag is set so the sound can be played later.
		if (!UiManager.paused) {
			AudioPlayer.getInstance().playMessageSound();
		}
		else {
			FringMidlet.messageSoundPending = true;
		}
			// Texts longer than 512 characters are cut to 512, and the shortened text is written
			// back into the incoming entry.
			if (ce.text.length() > 512) {
				ce.text = ce.text.substring(0, 512);
			}
			// A ">" prefix marks incoming lines; cmdSend appends outgoing lines with "<".
			cEntry.lines.addElement(ChatWindow.formatMessage(">", ce.text, cEntry.displayName));

		cEntry.touch();

		// When this screen is showing on the session tab, the chat tab is inserted and marked
		// pending without the ticker alert or a redisplay, so the session view stays in front.
		if ((uiManager.isShowing(this)) && (this.getCurrentTab() == 1)) {
			this.insertTab(cEntry.name, cEntry.displayName, false);
			this.addPending(indexOfTab(cEntry.name));
			return;
		}

		String title = this.getTabTitle();

		// If the open tab is this contact's, the panel shows the new line at once. Otherwise the
		// category gets "_CHAT" appended only once: "ONLINE" becomes "ONLINE_CHAT", and
		// "ONLINE_CHAT" is left as it is.
		if ((title != null) && cEntry.name.equals(title)) {
			chatPanel.setMessage(cEntry, cEntry.displayName);
		}
		else {
			String cat = cEntry.category.endsWith("_CHAT") ? cEntry.category : cEntry.category + "_CHAT";
			contactList.addOrUpdateContact(cEntry.name, cEntry.displayName, cat,
					cEntry.accountId, cEntry.number, true, null,
					0, 0, null);
			alerts.setText(true, new String(
					AppCanvas.indent
					+ " Incoming chat from " + cEntry.displayName));
		}
		this.insertTab(cEntry.name, cEntry.displayName, false);
		this.addPending(indexOfTab(cEntry.name));
		// showDisplayable has an effect only while UiManager.paused is set.
		this.showDisplayable(uiManager.getCurrentOr(this));


	}
	/**
	 * Opens a chat with the contact given by the jid
	 * and makes settings depending on the selected contact.
	 */
	void openChat(String jid) {
		this.setKeyHandling(true);
		this.showDisplayable(uiManager.getCurrentOr(this));

		// Drops the first character and then the domain, so "+bob@host" becomes "bob".
		jid = stripDomain(jid.substring(1, jid.length()));

		// For a known contact the tab is titled with its display name and the browser gets the
		// entry itself; otherwise both use the bare id.
		selectedContact = contactList.findContact(jid);
		if (selectedContact == null) {

			this.contactBrowser.setSelection(2, jid);
		}
		else {
			jid = selectedContact.displayName;
			this.contactBrowser.setSelection(selectedContact, 2);
		}

		this.addTab(jid);
		this.stateIndicator.setState(4);
		this.updateCommands(false, -1, 1, true);
		this.updateCommandsForState(false, -1, true);


		// Switches to the session tab and saves the list selection for restoreMainScreen;
		// exceptions from the switch are ignored. If the session tab is already active, Back is
		// removed instead.
		if (this.getCurrentTab() != 1) {
			try {
				this.setActiveTab(1, false, true);
				backupSelection();
			} catch (Exception ex) {
			}
		}
		else {
			this.removeCommand(AppCanvas.cmdBack);
		}
		// In debug mode the session is answered at once; otherwise the Yes/No pair is offered, and
		// hasStartCommands lets cmdNo answer it.
		if (FringMidlet.debugEnabled) {
			this.chatService.answer();
		}
		else {
			this.removeCommand(AppCanvas.cmdYes);
			this.removeCommand(AppCanvas.cmdNo);
			this.addCommand(AppCanvas.cmdYes);
			this.addCommand(AppCanvas.cmdNo);
			this.hasStartCommands = true;

		}
		if (shown == true) {
			uiManager.showChatScreen();
		}
		this.setFocusable(false);
		this.setHidden(false);
	}



	/**
	 * Stores an incoming feed message and opens the tab of its sender.
	 */
	public void feedIncomingMessage(final String from, final String msgTitle,
			final ScreenData sd, final FrameParser source) {


		try {
			// Saves the feed for loadFeedPage, then inserts the sender's tab and refreshes it.
			// Exceptions are printed and not passed on.
			this.incomingFrom = from;

			this.incomingFeed = sd;
			this.lastFeed = sd;
			this.incomingSource = source;

			this.stopSandglass();
			this.insertTab(from, msgTitle, true);
			this.refreshTab();
		} catch (final Exception ex) {
			System.out.println("FormMain:incomingMessageFeed: ERROR: "
					+ ex + ", " + ex.getMessage());
			ex.printStackTrace();
		}
	}

	protected boolean loadFeedPage(final int id, final boolean update) {
		// Returns false only when no feed is pending. When clearing the old tab throws, it returns
		// true without loading, and the pending feed is kept.
		if (this.incomingFrom == null) {
			return false;
		}

		try {
			if (feedHolder.currentScreen != null) {
				this.clearTab(id);
			}
		} catch (final Exception ex) {
			System.out.println("FormMain:getIncomingMessageFeed: ERROR: " + ex + ", " + ex.getMessage());
			ex.printStackTrace();
			return true;
		}

		// open builds currentScreen from the pending source, and that screen becomes the tab's
		// content; screen type 1 also gets a fresh 256-character field in this tab's slot.
		feedHolder.open(incomingSource, this.incomingFrom);
		this.setTabScreen(id, feedHolder.currentScreen.asScreen());
		if (feedHolder.screenType == 1) {
			this.messageFields[id] = new TextField(FringMidlet.getFieldLabel(),
					"", 256, TextField.ANY);

			this.setTabField(id, this.messageFields[id]);
		}
		this.onShow();

		this.showDisplayable(uiManager.getCurrentOr(this));

		// The content is loaded after the display is shown; restoreMessages then copies the
		// screen's labels into the contact's lines.
		feedHolder.currentScreen.loadContent(incomingSource, this.incomingFrom);
		this.restoreMessages(id, update);
		// Clearing the pending fields makes later calls return false until feedIncomingMessage
		// hands over a new feed.
		this.incomingFrom = null;
		this.incomingFeed.clear();
		this.incomingFeed = null;

		this.incomingSource = null;
		return true;
	}

	/**
	 * Clears the contact's secondary menu commands, and the list window's commands when screen
	 * type 2 is shown. The contact must exist, because its entry is used without a check.
	 */
	public void clearChatHistory(String cardNum) {
		this.getContactList().findContact(cardNum).items.clearSecondaryCommands();
		if ((feedHolder != null) && (feedHolder.screenType == 2)) {
			((ListMediaWindow) feedHolder.currentScreen).clearCommands();
		}
	}

	/**
	 * Clears the contact's main menu commands and removes the commands recorded by
	 * addChatCommands.
	 */
	public void updateContactList(String cardNum) {
		this.getContactList().findContact(cardNum).items.clearMainCommands();
		this.clearContactCommands();
	}

	/**
	 * Mode 2 adds each channel with 0 as the last argument, mode 3 passes obuid, and any other
	 * mode adds nothing. A null channel vector is ignored; the contact must exist.
	 */
	public void addContactCommands(String ids, Vector channels, int mode, int obuid) {
		if (channels == null) {
			return;
		}

		ContactEntry2 ce = this.getContactList().findContact(ids);

		switch (mode) {
		case 2:
			for (Enumeration e = channels.elements(); e.hasMoreElements();) {
				ChannelRecord rec = (ChannelRecord) e.nextElement();
				ce.items.addCommand(rec, mode, 0);
			}
			break;

		case 3:

			for (Enumeration e = channels.elements(); e.hasMoreElements();) {
				ChannelRecord rec = (ChannelRecord) e.nextElement();
				ce.items.addCommand(rec, mode, obuid);

			}
			break;
		}


	}

	/**
	 * Puts the session tab on the selected contact with browser mode 1 and indicator state 1;
	 * selectedContact must already be set, as cmdConnect does before calling this.
	 */
	void showSelectedContact() {
		this.addTab(this.selectedContact.displayName);
		this.contactBrowser.setSelection(this.selectedContact, 1);
		this.stateIndicator.setState(1);
		// Back cancels the session while it rings.
		this.addCommand(AppCanvas.cmdBack);



		if (this.getCurrentTab() != 1) {
			this.setActiveTab(1, false, true);


		}

	}

	/**
	 * Does nothing while idle (phase 0). Otherwise it returns to phase 3, so cmdPause can start
	 * the call again.
	 */
	void resetPhase() {
		if (this.commandPhase != 0) {
			this.removeCommand(AppCanvas.cmdStop);
			this.addCommand(AppCanvas.cmdStop);
			this.commandPhase = 3;
			this.stateIndicator.setState(2);
		}
	}

	/**
	 * Returns to phase 0, in which cmdPause and cmdHold do nothing, and clears chatMode so
	 * UiManager.backCommand hangs up again.
	 */
	void exitChat() {
		this.stateIndicator.setState(5);
		this.removeCommand(AppCanvas.cmdYes);
		this.removeCommand(AppCanvas.cmdNo);
		this.removeCommand(AppCanvas.cmdStop);
		this.commandPhase = 0;
		this.removeCommand(AppCanvas.cmdNo);
		this.hasStartCommands = false;
		this.removeCommand(AppCanvas.cmdYes);
		this.setEditing(true);

		this.chatMode = false;
	}

	void restoreMainScreen() {
		this.removeCommand(AppCanvas.cmdBack);
		this.stateIndicator.setState(5);
		// Outside debug mode this blocks the calling thread for 2000 ms before the screen changes
		// back.
		if (!FringMidlet.debugEnabled) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ex) {
			}
		}
		this.setTitle(title);
		this.setActiveTab(0, false, true);

		// Restores the list selection that openChat saved with backupSelection before switching to
		// the session tab.
		this.restoreSelection();
		this.hideTab(1);
		// The screen is hidden only in debug mode, when it is focusable and currently showing.
		if ((FringMidlet.debugEnabled && this.isFocusable()) && uiManager.isShowing(this)) {
			this.setHidden(true);
		}

		// A pending browser selection is committed before the browser is closed, so it is kept
		// rather than dropped.
		if (contactBrowser.isPending()) {
			contactBrowser.commit();
			contactBrowser.close();
		}

		FringMidlet.setNotificationsEnabled(false);
		FringMidlet.setRunning(false);

	}

	/**
	 * Sets indicator state 1 for true and 6 for false.
	 */
	void setMenuState(boolean state) {
		if (state) {
			stateIndicator.setState(1);
		}
		else {
			stateIndicator.setState(6);
		}


	}

	/**
	 * Leaves chat and goes back to main screen
	 */
	void leaveChat() {
		// The tab, title, Stop/Back commands and phase are reset only when the session tab is
		// active; the contact, browser and suspended flag are reset in every case.
		if (isCallTab()) {
			this.restoreTab();
			this.setTitle(this.title);
			this.removeCommand(AppCanvas.cmdStop);
			this.stateIndicator.setState(5);
			this.commandPhase = 0;
			this.removeCommand(AppCanvas.cmdBack);
		}
		this.selectedContact = null;
		setHidden(false);
		if(contactBrowser!=null){ 
			contactBrowser.close();
		}
		this.suspended = false;

	}



	/**
	 * Branches are tested in order and the first match returns. Any exception is caught and
	 * ignored, so a failure partway through leaves the commands as they were at that point.
	 */
	public void commandAction(final Command cmd, final Displayable d) {
		try {

			String fromName = "";
			if (d == helpForm) {
				fromName = "frmHelp";
			}
			else

				if (d == historyForm) {
					fromName = "_frmHelpHistory";
				}
				else

					if (d == this) {
						fromName = "frmMain";
					}

			// Exit and chat commands go to uiManager whatever screen sent them.
			if ((cmd == UiManager.exitCommand) || (cmd == UiManager.chatCommand)) {
				parentListener.commandAction(cmd, d);
				return;
			}

			// Done on any of the three forms closes all of them, so each is rebuilt the next time
			// it is opened.
			if ((d == helpForm) || (d == historyForm) || (d == infoForm)) {
				if (cmd == AppCanvas.cmdDone) {
					uiManager.showChatScreen();
					destroyInfoForm();
					destroyHistoryForm();
					destroyHelpForm();

					return;
				}
			}

			if (d == contactBrowser.listScreen) {
				if (cmd == UiManager.declineCommand) {
					uiManager.showChatScreen();
					return;
				}

				if (cmd == UiManager.acceptCommand) {
					contactBrowser.acceptSelection();
					uiManager.showChatScreen();
					return;
				}
			}

			// Each of these ends the session the same way: hang up, take off Yes, No, Stop and
			// Back, set phase 0 and indicator state 5. UiManager.backCommand counts only outside
			// chatMode.
			if (cmd == AppCanvas.cmdBack || cmd == AppCanvas.cmdYes || cmd == AppCanvas.cmdStop
					|| (cmd == UiManager.backCommand && !chatMode)) {
				this.chatService.hangup();
				this.removeCommand(AppCanvas.cmdYes);
				this.removeCommand(AppCanvas.cmdNo);
				this.hasStartCommands = false;
				this.removeCommand(AppCanvas.cmdStop);
				this.commandPhase = 0;
				this.removeCommand(AppCanvas.cmdBack);
				stateIndicator.setState(5);
				// Back keeps the browser selection; Yes, Stop and alert OK also reset the browser.
				if (cmd != AppCanvas.cmdBack) {
					contactBrowser.resetBrowser();
				}
				return;
			}
			else if ((cmd == AppCanvas.cmdNo) && this.hasStartCommands) {
				this.removeCommand(AppCanvas.cmdYes);
				this.removeCommand(AppCanvas.cmdNo);
				this.hasStartCommands = false;
				this.removeCommand(AppCanvas.cmdBack);
				this.addCommand(AppCanvas.cmdBack);
				this.chatService.answer();
				this.chatMode = true;
				stateIndicator.setState(2);
				return;
			}
			else if (cmd == AppCanvas.cmdPause) {
				// commandPhase runs 0 (idle), 3 (set by enterChatMode and resetPhase), then Pause
				// moves 3 to 1 with startCall and 1 to 2. In phase 0 or 2 Pause does nothing.
				if ((commandPhase == 0) || (commandPhase == 2)) {
					return;
				}

				if (commandPhase == 1) {

					commandPhase = 2;
				}
				else {
					commandPhase = 1;
					chatService.startCall();
				}
				return;
			}
			else if (cmd == AppCanvas.cmdHold) {
				// Hold acts only in phase 1; it removes Stop, sets indicator state 6 and leaves
				// the phase unchanged.
				if ((commandPhase == 0) || (commandPhase == 2) || (commandPhase == 3)) {
					return;

				}
				this.removeCommand(AppCanvas.cmdStop);
				stateIndicator.setState(6);
				chatService.hold();

				return;
			}
			else if (cmd == AppCanvas.cmdSwitch) {
				// Outside the browser tab this shows the history; on tab 42 it skips the browser's
				// current entry and returns to the chat screen.
				if (this.getCurrentTab() != 42) {
					uiManager.showHistory();
				}
				else {
					contactBrowser.skip();
					this.uiManager.showChatScreen();

				}
				return;
			}
			else if (cmd == AppCanvas.cmdOpenChat) {
				ContactEntry2 eo = null;

				// The contact comes from the browser when the command came from its displayable or
				// tab 42 is active; otherwise it is the list's selected contact.
				if ((d != this.contactBrowser.getDisplayable()) && (this.getCurrentTab() != 42)) {
					eo = this.contactList.getSelectedContact();

				}
				else {
					eo = contactBrowser.getCurrentContact();
					uiManager.showChatScreen();

				}

				if (eo == null) {
					return;
				}

				// The welcome message is added only for the contact named by string 24 and only
				// while its lines are empty, so it appears once.
				if (eo.displayName.equals(LocaleStrings.getString(24))
						&& (eo.lines.size() == 0)) {
					this.addWelcomeMessage(eo);
				}

				// Commands are rebuilt for page 2 (a chat tab) before the tab is inserted.
				this.updateCommands(false, -1, 2, true);
				updateCommandsForState(false, -1, true);
				this.insertTab(eo.name, eo.displayName, true);



				return;
			}
			else if (cmd == AppCanvas.cmdHelp) {
				// The browser tab shows the history form and every other tab the help form. Each
				// is created on first use and kept until Done destroys it.
				if (this.getCurrentTab() == 42) {

					if (historyForm == null) {
						this.createHistoryForm();
					}

					uiManager.setScreen(historyForm);
					return;
				}

				if (helpForm == null) {
					this.createHelpForm();
				}

				uiManager.setScreen(helpForm);
				return;
			}
			else if ((cmd == AppCanvas.cmdBackspace) && (getCurrentTab() == 0)) {
				// respond to backspace

				final String text = inputField.getString();
				if ((text != null) && (text.length() > 0)) {
					inputField.setString(text.substring(0, text.length() - 1));
				}
				if (inputField.getString() == null) {
					this.removeCommand(AppCanvas.cmdBackspace);
				}
				else if (inputField.getString().length() <= 0) {
					this.removeCommand(AppCanvas.cmdBackspace);
				}
				this.showItem(inputField);
				return;
			}
			else if (cmd == AppCanvas.cmdEnter) {
				ContactEntry2 eo = null;

				// The contact is taken from the list selection on tab 0, from the browser on tab
				// 42, and otherwise from the tab title further down.
				int tTab = getCurrentTab();

				if (tTab == 0) {
					eo = this.contactList.getSelectedContact();
				}
				else

					if (tTab == 42) {
						eo = contactBrowser.getCurrentContact();

					} else {




						// On a feed tab, Enter runs a default command. With screen type 2 it runs
						// the list window's first command; otherwise, if contactCommands holds
						// only cmdMain, it runs cmdMain, else the first command not labelled
						// "Close". These run through commandAction recursively.
						if (tTab >= 43) {
							String title = this.getTabTitle();
							if (null == title) {
								return;
							}
							ContactEntry2 cEntry = contactList.findContact(title);
							if (cEntry != null) {
								this.feedHolder.currentScreen.getLastIndex();
								if (this.feedHolder.screenType == 2) {
									Vector coms = ((ListMediaWindow) this.feedHolder.currentScreen).commands;
									if (coms.size() > 0) {
										Enumeration e = coms.elements();
										if (e.hasMoreElements()) {
											commandAction((Command) e.nextElement(), d);
										}

									}
								}
								else {
									Vector coms = this.contactCommands;
									if (coms.size() > 0) {
										if (coms.size() == 1) {
											commandAction(this.cmdMain, d);
										}
										else
											// run the first contact command that is not "Close"
											for (Enumeration e = coms.elements();
											e.hasMoreElements();) {
												Command co = (Command) e.nextElement();
												if (co.getLabel().compareTo("Close") == 0) {
													continue;
												}
												commandAction(co, d);
												break;
											}
									}
								}


							}

						}


						
						// Every tab except 1 then goes on to cmdSend, which returns at once for
						// feed tabs (above 42).
						if (tTab != 1) {
							commandAction(AppCanvas.cmdSend, d);
							return;
						}


	
							String jid = getTabTitle();
							if (null == jid) {
								this.setFocusable(false);
								uiManager.showAlert("Can't locate this contact", null, -1);

								return;
							}
							eo = contactList.findContact(jid);
						
					}

				if (eo == null) {
					return;
				}

				selectedContact = eo;

				// The contact's number must be non-empty; when its first byte is 9 the method
				// stops after turning focus off.
				if (eo.number.getBytes()[0] == 9) {
					this.setFocusable(false);
					return;
				}
				// The contact is read again here: on a tab other than 42, and not from the
				// browser, it becomes the list selection. On tab 1 this replaces the contact found
				// by the tab title.
				if ((d == this.contactBrowser.getDisplayable()) || (getCurrentTab() == 42)) {
					eo = contactBrowser.getCurrentContact();
					uiManager.showChatScreen();
				}
				else {

					eo = contactList.getSelectedContact();
				}


				if (eo == null) {
					return;
				}

				if (eo.displayName.equals(LocaleStrings.getString(24))
						&& (eo.lines.size() == 0)) {
					this.addWelcomeMessage(eo);
				}

				// Names containing "_@&@_" are routed to cmdOpenSpecial instead of opening a chat
				// tab.
				if (eo.name.indexOf("_@&@_") != -1) {

					commandAction(AppCanvas.cmdOpenSpecial, d);
					return;

				}
				else {
					this.insertTab(eo.name, eo.displayName, true);
				}


				return;
			}
			else if (cmd == AppCanvas.cmdNext) {
				this.contactBrowser.nextPage();

				return;
			}
			else if (cmd == AppCanvas.cmdPrevious) {
				this.contactBrowser.prevPage();

				return;
			}
			else if (cmd == this.cmdMain) {
				// Resetting lastTabId makes the next visit to the contact tab rebuild its
				// commands.
				this.lastTabId = -1;
				if (d == this.contactBrowser.getDisplayable()) {
					uiManager.showChatScreen();
					return;
				}
				this.stopSandglass();
				this.clearFocusedTab();
				this.restoreTab();
				chatPanel.setCommandPending(false);

				return;
			}
			else if (cmd == AppCanvas.cmdSend) {

				int tt = getCurrentTab();
				// Sending works only on tabs 1 to 42; the contact tab and feed tabs are ignored.
				if (tt == 0) {
					return;
				}
				if (tt > 42) {
					return;
				}
				else {

					String jid = getTabTitle();
					if (null == jid) {
						return;
					}

					ContactEntry2 eo = contactList.findContact(jid);
					if (null == eo) {
						return;
					}

					final String s1 = this.messageFields[tt].getString();
					// An empty field sends nothing, but the nickname, tab and focus are still
					// refreshed.
					if ((s1 != null) && (s1.length() > 0)) {

						// The characters are copied before the field is cleared. The local line
						// keeps the plain text, and the UTF-8 encoded form goes to sendIm.
						char[] t1 = s1.toCharArray();
						this.messageFields[tt].setString("");
						eo.lines.addElement(ChatWindow.formatMessage("<", s1, eo.displayName));
						String original = Utf8Utils.encodeUtf8(t1).toString();
						chatService.sendIm(jid, original, eo.number);
					}
					applyNickname();
					refreshTab();
					if (FringMidlet.isRefocusAfterSend()) {

						refreshFocus();

					}
					this.chatPanel.setNeedsRedraw(false);
				}
				return;
			}
			else if (cmd == AppCanvas.cmdEdit) {


				// Marks an edit as pending and removes Edit, then moves focus to the current tab's
				// message field.
				this.chatPanel.setCommandPending(true);
				this.removeCommand(cmdEdit);
				this.showItem(this.messageFields[this.getCurrentTab()]);
				return;
			}
			else if (cmd == AppCanvas.cmdConnect) {

				// Checks run in order: a hidden session tab, a missing contact, a category other
				// than exactly "ONLINE", and a number whose first byte is not 1 each show an
				// alert. A contact whose category has become "ONLINE_CHAT" fails the second check.
				if (isHidden() && isCallTab()) {
					uiManager.showAlert("Connection failed. Please try again", null, -1);
					return;
				}
				ContactEntry2 eo = null;
				if (getCurrentTab() == 0) {
					eo = contactList.getSelectedContact();

				}
				else {
					String jid = getTabTitle();
					if (null == jid) {
						this.setFocusable(false);
						uiManager.showAlert("Can't locate this contact", null, -1);
						return;
					}
					eo = contactList.findContact(jid);
				}
				if ((eo == null) || (!eo.category.equals("ONLINE"))) {
					this.setFocusable(false);
					uiManager.showAlert("Connection failed. Please try again", null, -1);
					return;
				}
				if (eo.number.getBytes()[0] != 1) {
					uiManager.showAlert("Connection failed. Please try again", null, -1);
					return;
				}
				selectedContact = eo;
				this.showSelectedContact();
				// The call is started before dialling, and key handling is enabled last.
				this.chatService.startCall();
				this.chatService.dial(selectedContact.name, selectedContact.number);
				this.setKeyHandling(true);
				return;
			}
			else if (cmd == AppCanvas.cmdRefresh) {
				try {
					// Waits 500 ms on the calling thread, then hangs up; InterruptedException is
					// ignored.
					Thread.sleep(500);
				} catch (InterruptedException ex) {
				}

				this.chatService.hangup();
				return;
			}
			else if (cmd == AppCanvas.cmdDisconnect) {
				this.lastTabId = -1;

				uiManager.showServices();
				return;
			}
			else if (cmd == AppCanvas.cmdSkip) {
				// Leaves the browser tab for the contact tab, clears the uiManager screen and sets
				// shown.
				if (this.getCurrentTab() == 42) {
					this.setActiveTab(0, false, true);
				}

				uiManager.setScreen(null);

				this.shown = true;
				return;
			}
			else if (cmd == AppCanvas.cmdOpenSpecial) {
				// The sandglass starts before the contact is checked. The part before "_@&@_" is
				// parsed as a short, so "12_@&@_x" sends sendGroupRequest(12, 2).
				this.startSandglass();

				ContactEntry2 eo = this.contactList.getSelectedContact();
				if (eo == null) {
					return;
				}
				if (eo.name.indexOf("_@&@_") != -1) {
					int pos = eo.name.indexOf("_@&@_");
					String idn = eo.name.substring(0, pos);
					uiManager.sendGroupRequest(Short.parseShort(idn), 2);
				}
				return;

			}
			else if (cmd == TitledForm.sizeChangedCommand) {

				// Re-applies the current tab after a size change; the reset lastTabId forces its
				// commands to be rebuilt.
				this.lastTabId = -1;
				this.setActiveTab(this.getCurrentTab(), false, false);
				return;
			}

			else if (cmd == AppCanvas.cmdPanel) {
				uiManager.showPhoneContacts(true);
				return;
			}
			else if (cmd == AppCanvas.searchCommand) {
				// The command is removed before the field's text is sent, and the text is passed
				// as both the first and second argument.
				this.removeCommand(AppCanvas.searchCommand);
				chatService.addContact(inputField.getString(), inputField.getString(), "");
				return;
			}
			else if (cmd == AppCanvas.cmdOptions) {
				SettingsScreen settings = SettingsScreen.getInstance();
				settings.updateItemState(0, true);
				settings.stopServiceIfIdle();
				this.lastTabId = -1;
				uiManager.showSettings();
				return;

			}
			else if ((cmd == UiManager.servicesCommand)) {
				uiManager.showServices();
				return;
			}
			else if (cmd == UiManager.accountCommand) {
				SettingsScreen.getInstance().showUserInfo();
				return;
			}
			else if (cmd == UiManager.aboutCommand) {
				SettingsScreen.getInstance().showAbout();
				return;
			}
			else if (getCurrentTab() >= 43) {


				final Packet packet = new Packet();
				boolean hasPacket = false;


				String title = this.getTabTitle();
				if (null == title) {
					return;
				}
				ContactEntry2 cEntry = contactList.findContact(title);

				short obuid = 0;
				if (cEntry.name.indexOf("_@&@_") != -1) {
					int pos = cEntry.name.indexOf("_@&@_");
					obuid = Short.parseShort(cEntry.name.substring(0, pos));
					// With screen type 1, the text typed in the feed screen goes into a packet of
					// type 1 and subtype 999 for the batch, and the edit box is cleared.
					if (this.feedHolder.screenType == 1) {

						hasPacket = true;
						getCurrentTab();
						String msgToSend = ((SingleItemTextFieldMediaWindow) this.feedHolder.currentScreen).getTextEdit();
                                                System.out.println("FormMain:commandAction: msgToSend="+msgToSend);
						((SingleItemTextFieldMediaWindow) this.feedHolder.currentScreen).clearTextEdit();
						packet.type = 1;
						packet.subtype = 999;
						packet.body = new EncodedString();
						((EncodedString) packet.body).value = msgToSend;

					}

				}




				for (Enumeration e = cEntry.items.mainCommands.elements(); e.hasMoreElements();) {
					int act = -1;
					Vector v2 = null;
					final MenuItem mi = (MenuItem) e.nextElement();
					if (cmd.equals(mi.command)) {
						act = mi.entry.channelId;
						v2 = mi.entry.programs;
						if (obuid > 0) {
							startSandglass();
							if (hasPacket) {
								// The packet is added to the menu entry's own arguments vector,
								// not to a copy, and taken out again once the batch is sent.
								v2.addElement(packet);
							}
							uiManager.sendBatch(obuid, act, v2);
							v2.removeElement(packet);

						}
						return;
					}
				}
				for (Enumeration e = cEntry.items.secondaryCommands.elements(); e.hasMoreElements();) {
					int act = -1;
					Vector v2 = null;
					final MenuItem mi = (MenuItem) e.nextElement();
					if (cmd.equals(mi.command)) {
						act = mi.entry.channelId;
						v2 = mi.entry.programs;
						if (obuid > 0) {
							startSandglass();

							if (hasPacket) {
								v2.addElement(packet);
							}
							uiManager.sendBatch(obuid, act, v2);
							v2.removeElement(packet);

						}
						return;
					}
				}

				for (Enumeration e = cEntry.items.groupedCommands.elements(); e.hasMoreElements();) {
					int act = -1;
					Vector v2 = null;
					Vector vg = (Vector) e.nextElement();
					for (Enumeration eo = vg.elements(); eo.hasMoreElements();) {
						final MenuItem mi = (MenuItem) eo.nextElement();
						if (cmd.equals(mi.command)) {
							act = mi.entry.channelId;
							v2 = mi.entry.programs;
							if (obuid > 0) {
								startSandglass();
								if (hasPacket) {
									v2.addElement(packet);
								}
								uiManager.sendBatch(obuid, act, v2);
								v2.removeElement(packet);

							}
							return;
						}

					}
				}


			}


		} catch (final Exception ex) {
		}
	}

	/**
	 * Appends strings 76, 78, 80 and 81 as four unlabelled items; Done is the only command.
	 */
	private void createHelpForm() {
		helpForm = new TitledForm("Help",
				FringMidlet.getTitleFont());

		helpForm.setCommandListener(this);
		helpForm.addCommand(AppCanvas.cmdDone);
		final StringItem sis1 = new StringItem(null, LocaleStrings.getString(76));
		final StringItem sis2 = new StringItem(null, LocaleStrings.getString(78));
		final StringItem sis3 = new StringItem(null, LocaleStrings.getString(80));
		final StringItem sis4 = new StringItem(null, LocaleStrings.getString(81));

		helpForm.append(sis1);
		helpForm.append(sis2);
		helpForm.append(sis3);
		helpForm.append(sis4);

	}

	/**
	 * Removes the items and Done, then drops the reference so the next Help rebuilds the form.
	 */
	private void destroyHelpForm() {
		if (helpForm != null) {
			helpForm.deleteAll();
			helpForm.removeCommand(AppCanvas.cmdDone);
		}
		helpForm = null;

	}

	/**
	 * Creates an empty form titled by string 235 with Done; showInfoPopup fills it.
	 */
	private void createInfoForm() {
		this.infoForm = new TitledForm(LocaleStrings.getString(235),
				FringMidlet.getTitleFont());

		this.infoForm.setCommandListener(this);
		this.infoForm.addCommand(AppCanvas.cmdDone);

	}

	private void destroyInfoForm() {
		if (this.infoForm != null) {
			this.infoForm.deleteAll();

			this.infoForm.removeCommand(AppCanvas.cmdDone);
		}

		this.infoForm = null;
	}

	/**
	 * The first item carries string 82 as its label; the other two have none.
	 */
	private void createHistoryForm() {
		historyForm = new TitledForm("",
				FringMidlet.getTitleFont());
		historyForm.setCommandListener(this);
		historyForm.addCommand(AppCanvas.cmdDone);
		final StringItem sis1 = new StringItem(LocaleStrings.getString(82),
				LocaleStrings.getString(75));

		final StringItem sis2 = new StringItem(null, LocaleStrings.getString(77));
		final StringItem sis3 = new StringItem(null, LocaleStrings.getString(79));

		historyForm.append(sis1);
		historyForm.append(sis2);
		historyForm.append(sis3);

	}

	private void destroyHistoryForm() {
		if (historyForm != null) {
			historyForm.deleteAll();
			historyForm.removeCommand(AppCanvas.cmdDone);
		}
		historyForm = null;

	}


	/**
	 * Leaving for any tab other than 0 resets lastTabId, so returning to the contact list rebuilds
	 * its commands.
	 */
	public void resetActiveTab(final int id, final boolean force, final boolean notify) {
		try {
			if (id == 0) {
				return;
			}
			lastTabId = -1;
		} catch (final Exception ex) {
			ErrorLog.logError("FormMain:resetActiveTab: ERROR: ", ex);
		}
	}



	/**
	 * Returns null when the tab has no title or no contact matches it; otherwise it lets
	 * feedHolder build the screen for that contact and returns it.
	 */
	public AbstractListWindow getFeedView(final int idx, final boolean master) {
		ContactEntry2 eo = null;

		String title = this.getTabTitle();
		if (null == title) {
			return null;
		}
		eo = contactList.findContact(title);
		if (null == eo) {
			return null;
		}
		feedHolder.getScreen(eo, master);
		return feedHolder.currentScreen;
	}

	/**
	 * Switches tabs and sets the commands of the new tab.
	 *
	 * @param fmTabIndex
	 */
	public void setActiveTabFM(int fmTabIndex, boolean force, boolean notify) {
		try {
			// On the contact tab, commands are rebuilt only when the selection key differs from
			// lastTabId. The substate is the first byte of the selected contact's number, or -1
			// without one, so a number starting with byte 1 brings Connect and Switch.
			if (fmTabIndex == 0) {
				this.refreshFocus();
				ContactEntry2 eo = null;
				if (this.getCurrentTab() == 0) {
					eo = this.contactList.getSelectedContact();
				}

				byte bt = (eo == null) || (eo.number == null) ? (byte) -1
						: eo.number.getBytes()[0];

				if (AppCanvas.lastTabId != this.getContactList().getSelectionKey()) {

					this.updateCommands(true, bt, fmTabIndex, notify);
					this.updateCommandsForState(true, bt, notify);
					AppCanvas.lastTabId = this.getContactList().getSelectionKey();
				}
				return;
			}

			// Other tabs follow remove-then-add with state false, then add extras per tab range.
			this.updateCommands(false, -1, fmTabIndex, notify);
			this.updateCommandsForState(false, -1, notify);

			if (fmTabIndex == 42) {

				// Next and Previous are offered only while the browser holds items.
				if (this.contactBrowser.getItemCount() != 0) {
					this.addCommand(AppCanvas.cmdNext);
					this.addCommand(AppCanvas.cmdPrevious);
				}

				this.addCommand(AppCanvas.cmdHelp);
				this.addCommand(UiManager.exitCommand);
			}
			else if (fmTabIndex >= 43) {
				ContactEntry2 eo = null;
				String title = this.getTabTitle();
				if (null == title) {
					return;
				}
				eo = contactList.findContact(title);
				if (eo != null) {
					this.addChatCommands(eo);
					// With screen type 2, the command group of the last index is added when that
					// index is above 0; otherwise group 0 is used, and only if the group exists.
					int lx = this.feedHolder.currentScreen.getLastIndex();
					if (this.feedHolder.screenType == 2) {
						if (lx > 0) {
							if (eo.items.getGroup(lx) != null) {
								((ListMediaWindow) this.feedHolder.currentScreen).addCommands(lx);
							}

						}
						else {
							if (eo.items.getGroup(0) != null) {
								((ListMediaWindow) this.feedHolder.currentScreen).addCommands(0);
							}

						}
					}
				}
				return;
			}

			// The remaining tabs, the session tab and chat tabs 2 to 41, focus their item and
			// store the contact again with its own fields and refresh false.
			FringMidlet.display.setCurrentItem(this.getFocusItem());
			String title = this.getTabTitle();
			if (null == title) {
				return;
			}

			ContactEntry2 eo = contactList.findContact(title);
			if (eo == null) {
				return;
			}

			contactList.addOrUpdateContact(eo.name, eo.displayName, eo.category, eo.accountId, eo.number, false, null, 0, 0, eo.icon);

			if (!FringMidlet.isCompactMode()) {
				this.addCommand(AppCanvas.cmdEdit);
			}

			this.removeCommand(AppCanvas.cmdBackspace);
		} catch (Exception ex) {
			ErrorLog.logError("FormMain:setActiveTabFM: ERROR: ", ex);
		}
	}

	protected void applyNickname() {
		String title = this.getTabTitle();
		if (null == title) {
			return;
		}
		// The call tab is titled with the display name: its contact is the session's.
		ContactEntry2 eo = this.isChatTab() || contactBrowser.contactRef == null
				? contactList.findContact(title) : contactBrowser.contactRef;
		if (eo == null) {
			return;
		}
		eo.updateIcon();

		// The panel is given the contact and the user's "nick" preference as the name.
		chatPanel.setMessage(eo, uiManager.getPreference("nick"));

	}

	public void addChatCommands(ContactEntry2 eo) {
		try {
			// cmdMain is added first and recorded, then each secondary menu command. An exception
			// stops the loop and leaves the commands added so far in place.
			this.addCommand(cmdMain);
			this.contactCommands.addElement(cmdMain);
			for (final Enumeration e = eo.items.getSecondaryCommands().elements(); e.hasMoreElements();) {
				final MenuItem mi = (MenuItem) e.nextElement();
				Command cx = mi.command;
				this.addCommand(cx);
				this.contactCommands.addElement(cx);

			}
		} catch (Exception ex) {
		}
	}


	public ContactList2 getContactList() {
		return this.contactList;
	}

	void refreshBrowser() {
		if (this.contactBrowser != null) {
			this.contactBrowser.refreshList();
		}
	}

	/**
	 * Uses the list selection on the contact tab and the contact named by the tab title elsewhere,
	 * then adds commands through applyCommands.
	 */
	private void updateCommandsForState(final boolean state, final int substate, final boolean showCommands) {
		ContactEntry2 eo = null;
		if (this.isContactsTab()) {
			eo = this.contactList.getSelectedContact();
		}
		else {
			eo = this.contactList.findContact(this.getTabTitle());
		}

		applyCommands(state, substate, showCommands, eo);
	}




	/**
	 * Only adds commands. Callers run updateCommandsFor first to remove the previous set, except
	 * initChat, which adds first. lastFlag and lastMode are recorded before anything is added.
	 */
	private void applyCommands(final boolean state, final int substate, final boolean showCommands, ContactEntry2 eo) {

		if (!showCommands) {
			return;
		}

		try {
			lastFlag = state;
			lastMode = substate;

			if (!state) {
				// On chat tabs 2 to 41, Edit is offered outside compact mode. For the string-24
				// contact, compact mode shows Services and Panel instead.
				if ((this.getCurrentTab() >= 2) && (this.getCurrentTab() < 42)) {

					if (eo != null) {
						if (!eo.displayName.equals(LocaleStrings.getString(24))) {
							if (!FringMidlet.isCompactMode()) {
								this.addCommand(AppCanvas.cmdEdit);
							}
						}
						else {
							if (FringMidlet.isCompactMode()) {
								this.addCommand(UiManager.servicesCommand);
								this.addCommand(AppCanvas.cmdPanel);
							}
						}
					}
					else {
						if (!FringMidlet.isCompactMode()) {
							this.addCommand(AppCanvas.cmdEdit);
						}
					}
				}
				this.addCommand(this.cmdMain);
			}
			else {


				// Contact-list set: compact mode shows Services, Account and About in place of
				// Options. Touch mode shows Skip, otherwise Backspace appears only while the field
				// has text. Substate 1 adds Connect and Switch.
				this.addCommand(UiManager.exitCommand);
				this.addCommand(AppCanvas.cmdPanel);
				if (FringMidlet.isCompactMode()) {
					this.addCommand(UiManager.servicesCommand);
					this.addCommand(UiManager.accountCommand);
					this.addCommand(UiManager.aboutCommand);
				} else {
				this.addCommand(AppCanvas.cmdOptions);
				}
				this.addCommand(AppCanvas.cmdHelp);
				if (FringMidlet.isTouchMode()) {
					this.addCommand(AppCanvas.cmdSkip);
				}
				else {
					if ((inputField.getString() != null) && (inputField.getString().length() > 0)) {
						this.addCommand(AppCanvas.cmdBackspace);
					}
				}
				this.addCommand(UiManager.chatCommand);
				if (substate == 1) {
					this.addCommand(AppCanvas.cmdConnect);
					this.addCommand(AppCanvas.cmdSwitch);
				}
				// A "_@&@_" contact replaces OpenChat with OpenSpecial and its main menu commands.
				// These are recorded in dynamicCommands so the next rebuild removes them.
				if (eo != null && -1 != eo.name.indexOf("_@&@_")) {
					this.removeCommand(AppCanvas.cmdOpenChat);

					this.addCommand(AppCanvas.cmdOpenSpecial);
					dynamicCommands.addElement(AppCanvas.cmdOpenSpecial);
					Vector v = eo.items.getMainCommands();
					if (v != null) {
						for (Enumeration e = v.elements(); e.hasMoreElements();) {
							MenuItem mi = (MenuItem) e.nextElement();
							this.addCommand(mi.command);
							dynamicCommands.addElement(mi.command);
						}
					}
				}
			}

		} catch (final Exception ex) {
			ErrorLog.logError("FormMain:theNewSetCommands: ERROR: ", ex);
		}
	}



	/**
	 * Picks the contact the same way as updateCommandsForState and removes commands through
	 * updateCommandsFor.
	 */
	public void updateCommands(final boolean state, final int substate, final int new_page, final boolean showCommands) {
		ContactEntry2 eo = null;
		if (this.isContactsTab()) {
			eo = this.contactList.getSelectedContact();
		}
		else {
			eo = this.contactList.findContact(this.getTabTitle());
		}
		updateCommandsFor(state, substate, new_page, showCommands, eo);
	}

	public void updateCommandsFor(final boolean state, final int substate, final int new_page, final boolean showCommands, ContactEntry2 eo) {
		if (!showCommands) {
			return;
		}

		try {
			// The string-24 contact (the test call) gets none of the fixed set; the method returns
			// before dynamicCommands and contactCommands are cleared.
			if ((eo != null) && eo.displayName.equals(LocaleStrings.getString(24))) {
				this.removeCommand(AppCanvas.cmdOpenChat);
				this.removeCommand(AppCanvas.cmdNext);
				this.removeCommand(AppCanvas.cmdSend);
				this.removeCommand(AppCanvas.cmdEdit);
				this.removeCommand(AppCanvas.cmdOptions);
				this.removeCommand(AppCanvas.cmdDisconnect);
				this.removeCommand(AppCanvas.cmdSwitch);

				this.removeCommand(AppCanvas.cmdPrevious);
				this.removeCommand(AppCanvas.cmdHelp);
				this.removeCommand(AppCanvas.cmdBackspace);
				this.removeCommand(UiManager.chatCommand);
				this.removeCommand(UiManager.accountCommand);
				this.removeCommand(UiManager.aboutCommand);
				this.removeCommand(UiManager.exitCommand);
				this.removeCommand(AppCanvas.cmdPanel);
				this.removeCommand(UiManager.servicesCommand);
				return;
			}

			this.removeCommand(AppCanvas.cmdNext);
			// Send, Edit and cmdMain stay only on chat tabs 2 to 41, and Options only on page 0.
			if ((new_page < 2) || (new_page >= 42)) {
				this.removeCommand(AppCanvas.cmdSend);
				this.removeCommand(AppCanvas.cmdEdit);
				this.removeCommand(this.cmdMain);
			}
			if (new_page != 0) {
				this.removeCommand(AppCanvas.cmdOptions);
			}
			this.removeCommand(AppCanvas.cmdDisconnect);

			// Switch and Call are kept only on page 0 with substate 1.
			if ((substate != 1) || (new_page != 0)) {
				this.removeCommand(AppCanvas.cmdSwitch);
				this.removeCommand(AppCanvas.cmdConnect);
			}
			this.removeCommand(AppCanvas.cmdPrevious);
			this.removeCommand(AppCanvas.cmdHelp);
			// Backspace is removed unless the contact field exists and holds text.
			if (inputField == null) {
				this.removeCommand(AppCanvas.cmdBackspace);
			}
			else if (inputField.getString() == null) {
				this.removeCommand(AppCanvas.cmdBackspace);

			}
			else if (inputField.getString().length() <= 0) {
				this.removeCommand(AppCanvas.cmdBackspace);
			}

			// On any page but 0, list-only commands are removed. eo is read here without a null
			// check, and a null eo ends the method in the catch below.
			if (new_page != 0) {
				if (!eo.displayName.equals(LocaleStrings.getString(24))) {
					this.removeCommand(AppCanvas.cmdPanel);
				}
				this.removeCommand(UiManager.chatCommand);
				if (FringMidlet.isCompactMode()) {
					if (!eo.displayName.equals(LocaleStrings.getString(24))) {
						this.removeCommand(UiManager.servicesCommand);
					}
					this.removeCommand(UiManager.accountCommand);
					this.removeCommand(UiManager.aboutCommand);
				}
				this.removeCommand(UiManager.exitCommand);

				this.removeCommand(AppCanvas.cmdOpenChat);
			}

			// While locked, almost every command is removed regardless of page.
			if (FringMidlet.isLocked()) {
				this.removeCommand(AppCanvas.cmdOpenChat);
				this.removeCommand(AppCanvas.cmdNext);
				this.removeCommand(AppCanvas.cmdSend);
				this.removeCommand(AppCanvas.cmdEdit);
				this.removeCommand(this.cmdMain);
				this.removeCommand(AppCanvas.cmdPanel);
				this.removeCommand(AppCanvas.cmdOptions);
				this.removeCommand(AppCanvas.cmdDisconnect);
				this.removeCommand(AppCanvas.cmdSwitch);
				this.removeCommand(AppCanvas.cmdPrevious);
				this.removeCommand(AppCanvas.cmdHelp);
				this.removeCommand(AppCanvas.cmdBackspace);
				this.removeCommand(UiManager.chatCommand);
				if (FringMidlet.isCompactMode()) {
					this.removeCommand(UiManager.servicesCommand);
					this.removeCommand(UiManager.accountCommand);
					this.removeCommand(UiManager.aboutCommand);
				}
				this.removeCommand(UiManager.exitCommand);
			}


			// Commands from the last "_@&@_" pass and from addChatCommands are removed and their
			// records emptied.
			for (Enumeration e = dynamicCommands.elements(); e.hasMoreElements();) {
				this.removeCommand((Command) e.nextElement());
			}

			dynamicCommands.removeAllElements();
			this.clearContactCommands();

			// The contact is looked up again: by tab title, or by list selection when there is no
			// title. A "_@&@_" contact's feed screen loses its commands.
			String title = this.getTabTitle();
			if (title == null) {
				eo = this.contactList.getSelectedContact();
			}
			else {
				eo = contactList.findContact(title);
			}

			if (eo == null) {
				return;
			}


			if (eo.name.indexOf("_@&@_") != -1) {
				if (this.feedHolder != null) {
					if (this.feedHolder.currentScreen != null) {
						this.feedHolder.currentScreen.clearCommands();
					}
				}


			}
			if (state) {
				return;
			}


		} catch (final Exception ex) {
		}
	}

	/**
	 * Called while browsing the list; with state false it always runs. Connect and Switch follow
	 * substate 1 directly, without the page check that updateCommandsFor makes.
	 */
	public void updateBrowsingCommands(final boolean state, final int substate) {

		try {
			if (state && (state == lastFlag) && (substate == lastMode)) {
				return;
			}

			if (substate != 1) {
				this.removeCommand(AppCanvas.cmdSwitch);
				this.removeCommand(AppCanvas.cmdConnect);

			} else {
				this.addCommand(AppCanvas.cmdConnect);
				this.addCommand(AppCanvas.cmdSwitch);
			}

			for (Enumeration e = dynamicCommands.elements(); e.hasMoreElements();) {
				this.removeCommand((Command) e.nextElement());
			}

			dynamicCommands.removeAllElements();
			lastFlag = state;
			lastMode = substate;

			ContactEntry2 eo = this.contactList.getSelectedContact();

			// Same "_@&@_" handling as applyCommands, but always for the list selection.
			if ((eo != null) && (eo.name.indexOf("_@&@_") != -1)) {

				this.removeCommand(AppCanvas.cmdOpenChat);

				this.removeCommand(AppCanvas.cmdOpenChat);
				this.removeCommand(AppCanvas.cmdOpenChat);
				this.addCommand(AppCanvas.cmdOpenSpecial);
				dynamicCommands.addElement(AppCanvas.cmdOpenSpecial);
				Vector v = eo.items.getMainCommands();
				if (v != null) {
					for (Enumeration e = v.elements(); e.hasMoreElements();) {
						MenuItem mi = (MenuItem) e.nextElement();
						this.addCommand(mi.command);
						dynamicCommands.addElement(mi.command);
					}
				}
			}


		} catch (final Exception ex) {
			ErrorLog.logError("FormMain:commandsUpdateContactListBrowsing: Error,", ex);
		}
	}

	/**
	 * Exceptions are ignored; the record is emptied only when every removal succeeded.
	 */
	public void clearContactCommands() {
		try {
			for (Enumeration e = this.contactCommands.elements(); e.hasMoreElements();) {
				this.removeCommand((Command) e.nextElement());
			}
			this.contactCommands.removeAllElements();
		} catch (Exception ex) {
		}
	}

	public void showDisplayable(final Displayable d) {
		if (UiManager.paused) {
			// Nothing changes while UiManager.paused is false; each call appends "im*" to
			// lifecycleState.
			FringMidlet.lifecycleState += "im*";
			uiManager.setScreen(null);
			uiManager.setScreen(d);



		}
	}

	/**
	 * A null item is ignored, and errors are printed and logged rather than passed on.
	 */
	public void showItem(final Item item) {
		try {
			if (item != null) {

				uiManager.setCurrentItem(item);

			}
		} catch (final Exception ex) {
			ex.printStackTrace();


			ErrorLog.logError("FormMain:setItem: error,", ex);
		}
	}

	protected void startSandglass() {
		// The session is notified before the base class changes the tabs; stopSandglass does the
		// same with its own count.
		this.chatService.setActiveMode(100);
		super.startSandglass();
	}

	public void stopSandglass() {
		this.chatService.setActiveMode(101);
		super.stopSandglass();
	}

	/**
	 * Both parameters are ignored. The contact named by the tab title has its lines replaced by
	 * the feed screen's labels, and only when the screen has labels.
	 */
	protected void restoreMessages(int mode, boolean contactsLog) {
		try {
			String name = this.getTabTitle();
			if (null == name) {
				return;
			}
			ContactEntry2 eo = this.contactList.findContact(name);

			if (eo != null) {
				if (this.feedHolder != null) {
					if (this.feedHolder.currentScreen != null) {
						if (this.feedHolder.currentScreen.getLabels() != null) {
							eo.lines.removeAllElements();
							for (int i = 0;
									i < this.feedHolder.currentScreen.getLabels().size();
									i++) {
								// Each label is inserted at position 0, so lines end up in reverse
								// label order: labels a, b, c give lines c, b, a.
								eo.lines.insertElementAt(this.feedHolder.currentScreen.getLabels().elementAt(i), 0);
							}
						}
					}
				}
			}


		} catch (final Exception ex) {
		}
	}

	/**
	 * Edit is added only on feed tabs (index 43 or more); hideEditCommand has the same bound.
	 */
	protected void showEditCommand(final int mode) {
		if (mode < 43) {
			return;
		}

		this.addCommand(AppCanvas.cmdEdit);
	}

	protected void hideEditCommand(final int mode) {
		if (mode < 43) {
			return;
		}

		this.removeCommand(AppCanvas.cmdEdit);
	}

	/**
	 * Drops the first three characters and splits at the first ':' (char 58). For example,
	 * "123Name:Ada" shows "Name" with "Ada", and "xyzVer:2:1" shows "Ver" with "2:1". Without a
	 * ':' nothing is shown. An existing form is cleared and reused.
	 */
	public void showInfoPopup(final String key) {

		final String cleanKey = key.substring(3);
		final int valueAt = cleanKey.indexOf(58);
		if (valueAt == -1) {
			return;
		}
		final String prop = cleanKey.substring(0, valueAt);

		final String value = cleanKey.substring(valueAt + 1);
		if (this.infoForm == null) {
			this.createInfoForm();
		} else {this.infoForm.deleteAll();}
		final StringItem item = new StringItem(prop, value); 
		this.infoForm.append(item);
		uiManager.setScreen(this.infoForm);
		this.onShow();

		this.showDisplayable(uiManager.getCurrentOr(this));
	}




	/**
	 * The first call after onBackground sends sleep mode true, stops blinking and turns editing
	 * off; repeated calls only set shown.
	 */
	public void onForeground() {
		if (!suspended) {
			this.chatService.sendSleepMode(true);
			this.stopBlinking();
			this.suspended = true;
			this.setEditing(false);
		}

		shown = true;

	}
	
	public void markShown(){
		shown = true;
		
	}

	/**
	 * Reverses onForeground only when suspended: sends sleep mode false, starts blinking and turns
	 * key handling off.
	 */
	public void onBackground() {
		this.shown = false;
		if (suspended) {
			this.chatService.sendSleepMode(false);
			this.startBlinking();


			this.suspended = false;
			this.setKeyHandling(false);
		}

	}

	/**
	 * Both go through commandAction, so the same phase and tab checks apply as for a menu
	 * selection.
	 */
	public void activatePause() {
		this.commandAction(AppCanvas.cmdPause, this);
	}

	public void activateSelect() {
		this.commandAction(AppCanvas.cmdEnter, this);
	}

	public void clearBackspace() {
		this.removeCommand(cmdBackspace);
	}

	/**
	 * In compact mode no default command is set.
	 */
	public void setInputDefault(TextField tb) {
		if (!FringMidlet.isCompactMode()) {
			tb.setDefaultCommand(cmdSend);
		}
	}

	public void onItemCommand(Command c, Item it, ContentWindow cTab) {
		// A Send command from an item sets the content window's title to the field's text and
		// refreshes focus.
		if (c == cmdSend) {
			String msg = ((TextField) it).getString();
			cTab.setTitle(msg);
			this.refreshFocus();
		}
	}

	public void initChat(int pos) {
		ContactEntry2 eo = null;

		// The contact comes from the browser when the display shows it or tab 42 is active;
		// otherwise it is the list entry at pos.
		if ((FringMidlet.display.getCurrent() == contactBrowser.getDisplayable()) || (getCurrentTab() == 42)) {
			eo = contactBrowser.getCurrentContact();
			uiManager.showChatScreen();
		}
		else {


			eo = contactList.getContactAt(pos);

		}

		if (eo == null) {
			return;
		}

		if (eo.displayName.equals(LocaleStrings.getString(24)) && (eo.lines.size() == 0)) {
			this.addWelcomeMessage(eo);
		}
		System.out.println("initChat " + pos);
		this.insertTab(eo.name, eo.displayName, true);
		refreshTab();

		// Here commands are added first and then removed. Because page 2 lies in the chat range,
		// Edit and cmdMain are kept, while Options, Exit and the other list commands are removed.
		this.applyCommands(false, -1, true, eo);
		this.updateCommandsFor(false, -1, 2, true, eo);
	}

	public void onTabChanged(int index) {
		// Acts only on the contact tab, where index is used as the list position passed to
		// initChat.
		if (this.isContactsTab()) {
			initChat(index);
		}
	}
	ChatClient getChatClient() {
		return chatService;
	}

	boolean needsRefresh() {
		return contactList.refreshNeeded;
	}

	void refresh() {
		refreshTab();
	}

	/** Repaints the active tab, once a tab has been shown. */
	void refreshView() {
		// activeTab stays null until a tab has been shown, and no refresh is made before that.
		if (activeTab != null) {
			refreshTab();
		}
	}
}
