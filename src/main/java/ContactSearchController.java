import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

/**
 * Picks a phone contact to invite: a DeviceContactsForm whose tab lists the numbers read from the
 * address book that match its search field. OK invites the focused number by SMS, or the number
 * typed into the number field; Cancel goes back.
 */
public class ContactSearchController implements CommandListener {
	static final String[] choiceLabels = { LocaleStrings.getString(105) };

	final Results contactFieldView;
	final TextField numberField = new TextField(LocaleStrings.getString(259), "", 20, TextField.PHONENUMBER);
	/** Handles the form's items; the controller does it itself. */
	final ContactSearchController navigator = this;

	private final TextField searchField = new TextField(FringMidlet.getFieldLabel(), "", 15, TextField.ANY);
	private final DeviceContactsForm form;

	ContactSearchController() {
		form = new DeviceContactsForm(this, LocaleStrings.getString(105));
		contactFieldView = new Results(form);
		form.setTabScreen(0, contactFieldView);
		form.setTabField(0, searchField);
		form.addCommand(UiManager.acceptCommand);
		form.addCommand(UiManager.declineCommand);
		form.setCommandListener(this);
		form.populate();
	}

	static TextField getSearchField(ContactSearchController owner) {
		return owner.searchField;
	}

	Displayable getDisplayable() {
		return form;
	}

	/** Shows the matches of the search field from the first one. */
	void refreshSearch(boolean showFirst) {
		contactFieldView.setTitle(searchField.getString());
		if (showFirst) {
			form.showFirstTab();
		}
	}

	/** An item of the form took the focus: the number field joins the form when it is empty. */
	void handleItem(Item item) {
		if (contactFieldView.getResultCount() <= 0 && item != numberField && numberField.getString().length() == 0) {
			form.append(numberField);
		}
	}

	public void commandAction(Command c, Displayable d) {
		UiManager ui = UiManager.getInstance();
		if (c == UiManager.acceptCommand || c == AppCanvas.cmdPause) {
			ContactEntry2 picked = contactFieldView.getEntry(contactFieldView.getFocusRow());
			String number = numberField.getString().length() > 0 ? numberField.getString()
					: picked == null ? null : picked.accountId;
			if (number == null) {
				return;
			}
			ui.getClient().sendInvitation(number, picked == null ? number : picked.displayName);
			ui.showChatScreen();
		} else if (c == UiManager.declineCommand || c == AppCanvas.cmdEnter) {
			ui.showChatScreen();
		}
	}

	/** The numbers whose name holds the filter, one row each: name and number. */
	static final class Results extends ContentWindow {
		private final Vector matches = new Vector();
		private String filter = null;
		private int index = 0;

		Results(TabbedForm form) {
			super(form);
		}

		public void setTitle(String filter) {
			this.filter = filter;
			repaint();
		}

		private void match() {
			matches.removeAllElements();
			Vector read = DeviceContacts.getInstance().getContacts();
			for (int i = 0; read != null && i < read.size(); i++) {
				BaseInfo info = (BaseInfo) read.elementAt(i);
				if (filter == null || info.name.toLowerCase().indexOf(filter.toLowerCase()) >= 0) {
					ContactEntry2 entry = new ContactEntry2(info.name);
					entry.displayName = info.name;
					entry.accountId = info.type;
					entry.category = info.description;
					entry.number = "\u0003";
					matches.addElement(entry);
				}
			}
		}

		ContactEntry2 getEntry(int i) {
			return i >= 0 && i < matches.size() ? (ContactEntry2) matches.elementAt(i) : null;
		}

		int getResultCount() {
			return matches.size();
		}

		public int getContentHeight() {
			return FringMidlet.getContentHeight();
		}

		public int getContentWidth() {
			return FringMidlet.getContentWidth();
		}

		/** The focus row's colours: no background, and the text in the foreground colour. */
		public int getBackgroundColor() {
			return -1;
		}

		public int getForegroundColor() {
			return UiManager.getInstance().getForegroundColor();
		}

		public void setIndex(int index) {
			this.index = index;
		}

		public int getIndex() {
			return index;
		}

		public void onActivate(TitledForm form) {
		}

		protected int layoutItem(LineLayout layout, int width, int height) {
			match();
			for (int i = 0; i < matches.size(); i++) {
				ContactEntry2 entry = (ContactEntry2) matches.elementAt(i);
				String text = entry.displayName + " " + entry.accountId;
				layout.addTextLine(ImageResources.getIcon(entry.category), null, text, text, false, false, 0);
			}
			return 0;
		}

		public int scrollRowDown() {
			scrollStep(true);
			return getFocusRow();
		}

		public int scrollRowUp() {
			scrollStep(false);
			return getFocusRow();
		}
	}
}
