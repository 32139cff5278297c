/**
 * A form's deferred refresh: when focus leaves the transparent item the waiting thread repaints
 * the active tab.
 */
class ChatterObserver implements Runnable {
	private static int count = 0;

	private final TabbedForm form;
	private final String name;
	private boolean pending = false;

	ChatterObserver(TabbedForm form) {
		this.form = form;
		this.name = "ChatterObserver_" + (++count);
	}

	String getObserverName() {
		return name;
	}

	synchronized void clearPending() {
		pending = false;
	}

	synchronized void notifyIfAvailable() {
		pending = true;
		notifyAll();
	}

	public void run() {
		while (true) {
			synchronized (this) {
				while (!pending) {
					try {
						wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				pending = false;
			}
			try {
				form.repaintTab();
			} catch (Exception e) {
				ErrorLog.logError("ChatterObserver:run:", e);
			}
		}
	}
}
