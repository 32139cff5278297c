import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

/**
 * Hands an edit to the form's field watcher. The active tab's field is already polled by it, so its
 * edits are left to that poll: watching it anew would take the edit as seen.
 */
class ItemStateHandler implements ItemStateListener {
	private final TabbedForm form;

	ItemStateHandler(TabbedForm form) {
		this.form = form;
	}

	public void itemStateChanged(Item item) {
		if (item != form.activeTab.pasteField) {
			form.refreshTextItem();
		}
	}
}
