import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.rms.RecordStoreException;

/**
 * The client of the session: its send methods queue commands that the ActiveObject worker runs
 * against the ConnectionManager, and the ConnectionManager's events drive the screens.
 */
public class ChatClient implements ResourceListener {
	private static final int LOGIN = 1;
	private static final int REGISTER = 2;

	private ActiveObject worker = null;
	private ConnectionManager link = null;

	public ChatClient() {
	}

	public void start() {
		link = ConnectionManager.getInstance();
		link.addListener(this);
		worker = new ActiveObject(this);
		worker.start();
	}

	public void stop() {
		if (worker != null) {
			worker.stopThread();
		}
	}

	private UiManager ui() {
		return UiManager.getInstance();
	}

	/**
	 * Signs in with the stored account; without one the sign-in screens are shown. The status is
	 * shown on the connecting screen; a null type lets the probes choose the transport.
	 */
	public void sendLogin(String status, String user, String type) {
		worker.post(new Object[] { new Integer(LOGIN), status, type });
	}

	/** Registers (mode 0 invitation, 1 new account, 2 existing account), then signs in. */
	public void sendRegister(String user, String password, String nick, int mode) {
		worker.post(new Object[] { new Integer(REGISTER), user, password, nick, new Integer(mode) });
	}

	public void handleCommand(Object command) {
		try {
			if (command instanceof Runnable) {
				((Runnable) command).run();
				return;
			}
			Object[] args = (Object[]) command;
			switch (((Integer) args[0]).intValue()) {
			case LOGIN:
				login((String) args[1], (String) args[2]);
				break;
			case REGISTER:
				register((String) args[1], (String) args[2], (String) args[3], ((Integer) args[4]).intValue());
				break;
			}
		} catch (Exception e) {
			ErrorLog.logError("ChatClient:handleCommand:", e);
		}
	}

	private void login(String status, String type) {
		UiManager ui = ui();
		if (!ui.hasStoredCredentials()) {
			ui.navigator.login();
			return;
		}
		ui.setConnectingTitle(status);
		ui.setSpinnerVisible(true);
		ui.returnToConnecting();
		if (link.connect(type) == null || !link.login(ui.getPreference("usr"), ui.getPreference("pwd"))) {
			ui.setSpinnerVisible(false);
			UiManager.log(LocaleStrings.getString(236));
		}
	}

	private void register(String user, String password, String nick, int mode) {
		String result = link.register(user, nick, password, mode);
		if (result != null && result.startsWith("Registration Succeed")) {
			UiManager ui = ui();
			String nickname = result.substring("Registration Succeed".length());
			if (nickname.length() > 0) {
				ui.setPreference("nick", nickname);
			}
			try {
				ui.savePreferences();
			} catch (RecordStoreException e) {
				ErrorLog.logError("ChatClient:register:", e);
			}
			ui.navigator.sendInviterId();
			login(LocaleStrings.getString(155), null);
		} else {
			ui().navigator.handleServerMessage(result == null ? "Registration Failed" : result);
		}
	}

	private void post(Runnable task) {
		worker.post(task);
	}

	public void onEvent(Class type, int info) {
		onEventWithData(type, info, null);
	}

	public void onEventWithData(Class type, int info, Object data) {
		UiManager ui = ui();
		try {
			switch (info) {
			case 34:
				ui.setSpinnerVisible(false);
				UiManager.log(LocaleStrings.getString(236));
				break;
			case 43: {
				Vector presence = (Vector) data;
				ui.getChatScreen().handlePresence((String) presence.elementAt(0), (String) presence.elementAt(1),
						(String) presence.elementAt(2));
				break;
			}
			case 53:
				ui.getChatScreen().handleIncomingMessage((ContactEntry) data);
				break;
			case 67:
				ui.setSpinnerVisible(false);
				ui.navigator.handleServerMessage("Wrong Credentials");
				break;
			case 70:
				ui.pendingError = (String) data;
				Alert alert = new Alert(null, (String) data, null, AlertType.INFO);
				alert.setTimeout(Alert.FOREVER);
				alert.addCommand(UiManager.okCommand);
				alert.setCommandListener(new PlatformRequestListener(ui));
				ui.setScreen(alert);
				break;
			// A session: 59 offered by the caller ("SS", its code and name), 55 connected, 58 ended,
			// 60 refused as busy.
			case 55:
				link.setLoggedIn(true);
				link.setMediaActive(true);
				ui.getChatScreen().enterChatMode();
				break;
			case 58:
			case 60:
				post(new Runnable() {
					public void run() {
						ui().getChatScreen().exitChat();
						ui().getChatScreen().restoreMainScreen();
					}
				});
				break;
			case 59:
				ui.getChatScreen().openChat(new String((byte[]) data).substring(2));
				break;
			case 72:
				ui.setOffline(false);
				new UpdateThread(ui, "UIManager:update3").start();
				break;
			case 76:
				feedData((String) data);
				break;
			case 79:
				link.sendKeepAlive();
				break;
			case 80:
				ui.getChatScreen().showInfoPopup((String) data);
				break;
			}
		} catch (Exception e) {
			ErrorLog.logError("ChatClient:onEvent " + info + ":", e);
		}
	}

	/** The services the server offers: "S", then a line "id:name:state" for each. */
	private void services(String data) {
		Vector lines = new Vector();
		for (int start = 1, end; start < data.length(); start = end + 1) {
			end = data.indexOf('\n', start);
			end = end < 0 ? data.length() : end;
			lines.addElement(data.substring(start, end));
		}
		ServiceEntry[] entries = new ServiceEntry[lines.size()];
		for (int i = 0; i < entries.length; i++) {
			String line = (String) lines.elementAt(i);
			int first = line.indexOf(':');
			int second = line.indexOf(':', first + 1);
			entries[i] = new ServiceEntry(this);
			entries[i].serviceId = line.substring(0, first);
			entries[i].iconKey = line.substring(first + 1, second);
			entries[i].state = Integer.parseInt(line.substring(second + 1));
		}
		Constants.getInstance().setEntries(entries);
	}

	/**
	 * The server's secure data, by its first char: "S" the services, "R" a service's long channel
	 * record (its tab icon), "P" a service contact's page
	 * (contact, title, ScreenData), "A" its commands (contact, mode, service id, a count byte and
	 * the ChannelRecords), "X" clear its chat, "U" reset its contact commands, "C" the channels
	 * (as MessageListParser reads them), "L" the answer to a channel sign-in (a ProtocolField).
	 */
	private void feedData(String data) {
		AppCanvas screen = ui().getChatScreen();
		char kind = data.charAt(0);
		int sep = data.indexOf('\n');
		String contact = data.substring(1, sep < 0 ? data.length() : sep);
		if (kind == 'S') {
			services(data);
		} else if (kind == 'R') {
			Record record = new Record();
			record.parse(data.substring(1));
			RecordManager.getInstance().writeRecord(record);
		} else if (kind == 'C') {
			Vector channels = new MessageListParser(data).getItems();
			RecordManager.getInstance().writeAll(channels);
			SettingsScreen.getInstance().setChannels(channels);
		} else if (kind == 'L') {
			ProtocolField answer = new ProtocolField();
			answer.parse(data.substring(1));
			int state = RecordManager.getInstance().removeRecord(answer);
			SettingsScreen settings = SettingsScreen.getInstance();
			settings.updateChannelState(String.valueOf(answer.length), state == 1);
			if (state >= 0) {
				settings.returnToChannelList();
			} else {
				// Refused: the error goes back to the password form, and the time-out is over.
				if (settings.serviceTimer != null) {
					settings.serviceTimer.cancel();
				}
				settings.showErrorMessage();
			}
		} else if (kind == 'X') {
			screen.clearChatHistory(contact);
		} else if (kind == 'U') {
			screen.updateContactList(contact);
		} else if (kind == 'P') {
			int sep2 = data.indexOf('\n', sep + 1);
			ScreenData page = new ScreenData();
			page.parse(data.substring(sep2 + 1));
			screen.feedIncomingMessage(contact, data.substring(sep + 1, sep2), page, (FrameParser) page.elements.elementAt(0));
		} else if (kind == 'A') {
			int sep2 = data.indexOf('\n', sep + 1);
			int sep3 = data.indexOf('\n', sep2 + 1);
			Vector records = new Vector();
			int offset = sep3 + 2;
			for (int i = 0; i < data.charAt(sep3 + 1); i++) {
				ChannelRecord record = new ChannelRecord();
				offset += record.parse(data.substring(offset));
				records.addElement(record);
			}
			screen.addContactCommands(contact, records, Integer.parseInt(data.substring(sep + 1, sep2)),
					Integer.parseInt(data.substring(sep2 + 1, sep3)));
		}
	}

	public void requestUpdate() {
		post(new Runnable() {
			public void run() {
				link.sendUserStatus((byte) 1);
			}
		});
	}

	/** Sends an IM; the status code travels in front of the recipient as on the wire. */
	public void sendIm(final String jid, final String utf8Text, final String code) {
		post(new Runnable() {
			public void run() {
				ContactEntry entry = new ContactEntry();
				entry.code = code;
				entry.peer = jid;
				entry.text = utf8Text;
				link.sendIm(entry);
			}
		});
	}

	/** Acknowledges an incoming IM. */
	public void sendImAck(final String id) {
		post(new Runnable() {
			public void run() {
				link.sendImAck(id);
			}
		});
	}

	/** Adds a contact: the server is asked for the user. */
	public void addContact(final String name, final String id, final String extra) {
		if (id == null) {
			return;
		}
		post(new Runnable() {
			public void run() {
				link.searchUser(id, extra);
			}
		});
	}

	/** Asks the server about a parked contact. */
	public void addContact(String contactId) {
		addContact(contactId, contactId, "");
	}

	public void sendDeviceName() {
		post(new Runnable() {
			public void run() {
				link.sendDeviceName();
			}
		});
	}

	public void sendAccountUpdate(String user, String nick, String password) {
		sendRegister(user, password, nick, 2);
	}

	/**
	 * Invites a phone contact by SMS: the link carries a user name made of the letters and digits
	 * of the contact's name, and the inviter's own.
	 */
	void sendInvitation(final String number, final String name) {
		final StringBuffer invitee = new StringBuffer();
		for (int i = 0; i < name.length() && invitee.length() < 15; i++) {
			char c = Character.toLowerCase(name.charAt(i));
			if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) {
				invitee.append(c);
			}
		}
		post(new Runnable() {
			public void run() {
				link.searchUser(invitee.toString(), "");
				link.sendSms(number, ui().getPreference("usr"));
			}
		});
	}

	public void sendInviterId(final String inviterId, final String user) {
		post(new Runnable() {
			public void run() {
				link.informGenericRegEvent("/fr.php?EventId=72", inviterId, "&SkypeName=", user);
			}
		});
	}

	/** Starts a call: the session goes active, then the peer is dialled. */
	public void startCall() {
		post(new Runnable() {
			public void run() {
				link.startCall();
			}
		});
	}

	/** Dials the contact. */
	public void dial(final String name, final String code) {
		post(new Runnable() {
			public void run() {
				link.dial(name);
			}
		});
	}

	/** Answers an incoming session. */
	public void answer() {
		post(new Runnable() {
			public void run() {
				link.answer();
			}
		});
	}

	/** Ends or rejects the session. */
	public void hangup() {
		post(new Runnable() {
			public void run() {
				link.hangup();
			}
		});
	}

	/** Holds the session. */
	public void hold() {
		post(new Runnable() {
			public void run() {
				link.setState(51, null);
			}
		});
	}

	public void setActiveMode(final int mode) {
		post(new Runnable() {
			public void run() {
				link.setActiveMode(mode);
			}
		});
	}

	public void sendSleepMode(final boolean wake) {
		post(new Runnable() {
			public void run() {
				link.sendSleepMode(wake);
			}
		});
	}

	/** Subscribes to or unsubscribes from a service. */
	void subscribe(final String serviceId, final boolean on) {
		post(new Runnable() {
			public void run() {
				link.sendSubsCom(serviceId, (byte) (on ? 1 : 0));
			}
		});
	}

	void unsubscribe(String serviceId) {
		subscribe(serviceId, false);
	}

	/** Signs in to a channel with its credentials ("C" request), or out of it. */
	void sendChannelLogin(short key, boolean signIn, String name, String password) {
		sendData("C" + key + "\n" + (signIn ? "1" : "0") + "\n" + (name == null ? "" : name) + "\n"
				+ (password == null ? "" : password));
	}

	/** Runs a feed command ("B" request): the service, the action and its packets. */
	void sendBatch(short serviceId, int action, Vector args) {
		StringBuffer data = new StringBuffer("B" + serviceId + "\n" + action + "\n");
		for (int i = 0; args != null && i < args.size(); i++) {
			data.append(new String(((Packet) args.elementAt(i)).toBytes()));
		}
		sendData(data.toString());
	}

	/** Requests the page of a service contact ("G" request). */
	void sendGroupRequest(short id, int mode) {
		sendData("G" + id + "\n" + mode);
	}

	private void sendData(final String data) {
		post(new Runnable() {
			public void run() {
				link.sendMediaChannelData(data);
			}
		});
	}
}
