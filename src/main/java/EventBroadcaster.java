import java.util.Vector;

/**
 * Hands numbered events, with or without data, to every registered ResourceListener.
 */
public class EventBroadcaster {
	private final Vector listeners = new Vector();

	public void addListener(ResourceListener listener) {
		if (!listeners.contains(listener)) {
			listeners.addElement(listener);
		}
	}

	public void notifyEvent(int id) {
		for (int i = 0; i < listeners.size(); i++) {
			((ResourceListener) listeners.elementAt(i)).onEvent(getClass(), id);
		}
	}

	public void notifyEventWithData(int id, Object data) {
		for (int i = 0; i < listeners.size(); i++) {
			((ResourceListener) listeners.elementAt(i)).onEventWithData(getClass(), id, data);
		}
	}
}
