import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * A list of checkable entries. Toggles take effect on any command of the list: each entry whose
 * check changed is reported to the listener and handed to onSelect (checked) or onUnsubscribe.
 */
public class ItemListStateActivator extends SelectableList implements CommandListener {
	private ServiceListener listener = null;
	private CommandListener commandListener = null;
	private boolean[] checked = new boolean[0];

	public ItemListStateActivator(String title, int listType) {
		super(title, listType);
		super.setCommandListener(this);
	}

	public void setListener(ServiceListener listener) {
		this.listener = listener;
	}

	/** Sets the listener of the list's commands, which come after the toggles are applied. */
	public void setCommandListener(CommandListener l) {
		commandListener = l;
	}

	public void setChecked(int index, boolean state) {
		setSelectedIndex(index, state);
		remember(index, state);
	}

	public void commandAction(Command c, Displayable d) {
		for (int i = 0; i < size(); i++) {
			boolean state = isSelected(i);
			if (i >= checked.length || checked[i] != state) {
				remember(i, state);
				if (listener != null) {
					listener.itemChanged(i, state, this);
				}
				if (state) {
					onSelect(i);
				} else {
					onUnsubscribe(i);
				}
			}
		}
		if (commandListener != null) {
			commandListener.commandAction(c, d);
		}
	}

	protected void onSelect(int index) {
	}

	protected void onUnsubscribe(int index) {
	}

	private void remember(int index, boolean state) {
		if (index >= checked.length) {
			boolean[] grown = new boolean[index + 1];
			System.arraycopy(checked, 0, grown, 0, checked.length);
			checked = grown;
		}
		checked[index] = state;
	}
}
