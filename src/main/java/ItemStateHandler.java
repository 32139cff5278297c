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
		form.refreshTextItem();
	}
}
