import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

/**
 * Hands an edit of the active tab's field to the form's field watcher.
 */
class ItemStateHandler implements ItemStateListener {
	private final TabbedForm form;

	ItemStateHandler(TabbedForm form) {
		this.form = form;
	}

	public void itemStateChanged(Item item) {
		// The watcher already polls the active field: watching it anew would take the edit as seen.
		if (item != form.activeTab.pasteField) {
			form.refreshTextItem();
		}
	}
}
