/**
 * Coalesces the repaints that touch scrolling asks for: each request moves a single pending
 * repaint of the chat screen's active tab DELAY ms later.
 */
final class RepaintScheduler implements Observer {
	private static final int DELAY = 100;
	private static RepaintScheduler instance = null;

	private final DelayedTask timer = new DelayedTask("RepaintScheduler", this);

	static synchronized RepaintScheduler getInstance() {
		if (instance == null) {
			instance = new RepaintScheduler();
		}
		return instance;
	}

	/** The touch on the item ended. */
	void setItem(ItemSource item) {
		timer.scheduleOnce(0);
	}

	/** The item is being dragged. */
	void updateTime(long now, ItemSource item) {
		timer.scheduleOnce(DELAY);
	}

	public void onTimer(String name) {
		AppCanvas screen = UiManager.getInstance().getChatScreen();
		if (screen != null) {
			screen.repaintTab();
		}
	}
}
