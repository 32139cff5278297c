/**
 * Keeps the backlight on while a session is signalled, refreshing it before it runs out.
 */
class KeepAliveThread extends Thread {
	private static final int BACKLIGHT = 15000;

	private final TabbedForm form;
	private boolean on = false;

	KeepAliveThread(TabbedForm form) {
		super("KeepAliveThread");
		this.form = form;
	}

	void startThread() {
		start();
	}

	synchronized void signal(boolean on) {
		this.on = on;
		notifyAll();
	}

	/** Re-applies the signal, e.g. when the form is shown again. */
	synchronized void checkSignal() {
		notifyAll();
	}

	public void run() {
		while (true) {
			synchronized (this) {
				try {
					if (on && form.isShown()) {
						FringMidlet.display.flashBacklight(BACKLIGHT);
						wait(BACKLIGHT - 1000);
					} else {
						wait();
					}
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}
}
