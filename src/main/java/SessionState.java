import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The session history: the session in progress (who, when, kind) and, once it ends, its
 * HistoryEntry in RMS. The list screen pages through the stored entries, newest first.
 */
class SessionState {
	private static final int PAGE_SIZE = 10;

	long startTime = 0;
	int pendingType = 0;
	ContactEntry2 contactRef = null;
	String pendingAddress = null;
	UiManager uiManager = null;
	RecordStore recordStore = null;
	Displayable listScreen = null;

	private final AppCanvas owner;
	private final Vector addresses = new Vector();
	private int page = 0;

	SessionState(AppCanvas owner) {
		this.owner = owner;
		this.uiManager = FringMidlet.getUiManager();
		List list = new List(LocaleStrings.getString(132), List.IMPLICIT);
		list.setSelectCommand(AppCanvas.cmdOpenChat);
		list.addCommand(AppCanvas.cmdNext);
		list.addCommand(AppCanvas.cmdPrevious);
		list.addCommand(AppCanvas.cmdSwitch);
		list.setCommandListener(owner);
		listScreen = list;
		uiManager.historyScreen = list;
		try {
			recordStore = RecordStore.openRecordStore("history", true);
		} catch (RecordStoreException e) {
			ErrorLog.logError("SessionState: history store:", e);
		}
	}

	/** The session was taken: an incoming one, still counted as missed (2), becomes incoming (0). */
	void resetBrowser() {
		if (pendingType == 2) {
			pendingType = 0;
		}
	}

	/** A session with an address that is not in the contact list. */
	void setSelection(int kind, String address) {
		pendingType = kind;
		pendingAddress = address;
		contactRef = null;
		startTime = System.currentTimeMillis();
	}

	void setSelection(ContactEntry2 contact, int kind) {
		pendingType = kind;
		contactRef = contact;
		startTime = System.currentTimeMillis();
	}

	boolean isPending() {
		return startTime != 0;
	}

	/** Records the session that ends now. */
	void commit() {
		HistoryEntry entry = new HistoryEntry(this);
		entry.composeBody(System.currentTimeMillis());
		entry.save();
		refreshList();
	}

	void close() {
		startTime = 0;
		contactRef = null;
		pendingAddress = null;
	}

	void acceptSelection() {
		uiManager.setScreen(owner);
	}

	/** Leaves the list without picking an entry: the history tab closes. */
	void skip() {
		owner.hideTab(42);
	}

	Displayable getDisplayable() {
		return listScreen;
	}

	/** The contact of the picked entry, or null. */
	ContactEntry2 getCurrentContact() {
		int index = ((List) listScreen).getSelectedIndex();
		if (index < 0 || index >= addresses.size()) {
			return null;
		}
		return owner.getContactList().findContact((String) addresses.elementAt(index));
	}

	void nextPage() {
		if ((page + 1) * PAGE_SIZE < getItemCount()) {
			page++;
			refreshList();
		}
	}

	void prevPage() {
		if (page > 0) {
			page--;
			refreshList();
		}
	}

	int getItemCount() {
		try {
			return recordStore == null ? 0 : recordStore.getNumRecords();
		} catch (RecordStoreException e) {
			return 0;
		}
	}

	/** Shows the current page: each entry's type label, address and body. */
	void refreshList() {
		List list = (List) listScreen;
		list.deleteAll();
		addresses.removeAllElements();
		if (recordStore == null) {
			return;
		}
		try {
			RecordEnumeration records = recordStore.enumerateRecords(null, null, false);
			int[] ids = new int[records.numRecords()];
			for (int i = 0; i < ids.length; i++) {
				ids[i] = records.nextRecordId();
			}
			sortDescending(ids);
			for (int i = page * PAGE_SIZE; i < ids.length && i < (page + 1) * PAGE_SIZE; i++) {
				String entry = new String(recordStore.getRecord(ids[i]));
				String header = field(entry, 0);
				addresses.addElement(header.length() > 1 ? header.substring(1) : header);
				list.append(field(entry, 2) + "\n" + field(entry, 3), null);
			}
		} catch (RecordStoreException e) {
			ErrorLog.logError("SessionState:refreshList:", e);
		}
	}

	/** The n-th field of a stored entry; HistoryEntry separates them with "/n". */
	private static String field(String entry, int n) {
		int start = 0;
		for (int i = 0; i < n; i++) {
			start = entry.indexOf("/n", start) + 2;
		}
		int end = n < 3 ? entry.indexOf("/n", start) : entry.length();
		return entry.substring(start, end);
	}

	private static void sortDescending(int[] ids) {
		for (int i = 1; i < ids.length; i++) {
			for (int j = i; j > 0 && ids[j] > ids[j - 1]; j--) {
				int t = ids[j];
				ids[j] = ids[j - 1];
				ids[j - 1] = t;
			}
		}
	}
}
