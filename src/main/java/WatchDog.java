/**
 * Pings the server every PING_INTERVAL while the session is up. A failed ping starts the
 * recovery, which signs in again with the stored credentials until it succeeds.
 */
class WatchDog implements Observer {
	private static final int PING_INTERVAL = 30 * 1000;
	private static final int RETRY_INTERVAL = 5 * 1000;

	private final CommWriter writer;
	private final DelayedTask pinger;
	private boolean onHold = false;
	private boolean recovering = false;
	private boolean stopped = false;

	WatchDog(CommWriter writer) {
		this.writer = writer;
		this.pinger = new DelayedTask("WatchDog", this);
		restart();
	}

	/** A new session is up: pinging starts over. */
	void reset() {
		restart();
	}

	void halt() {
		pinger.cancel();
	}

	void restart() {
		stopped = false;
		pinger.scheduleRepeating(PING_INTERVAL, PING_INTERVAL);
	}

	/** While on hold (a held call) no pings are sent. */
	void setOnHold(boolean onHold) {
		this.onHold = onHold;
	}

	/** The server asked for a pause: the next ping waits a whole interval. */
	void pause() {
		if (!stopped) {
			restart();
		}
	}

	void shutdown() {
		stopped = true;
		pinger.cancel();
	}

	synchronized boolean isRecovering() {
		return recovering;
	}

	void beginRecovery() {
		synchronized (this) {
			if (recovering || stopped) {
				return;
			}
			recovering = true;
		}
		halt();
		new Thread() {
			public void run() {
				ConnectionManager link = ConnectionManager.getInstance();
				try {
					while (!stopped && !link.login(null, null)) {
						Thread.sleep(RETRY_INTERVAL);
					}
				} catch (InterruptedException e) {
				} finally {
					synchronized (WatchDog.this) {
						recovering = false;
					}
				}
			}
		}.start();
	}

	public void onTimer(String name) {
		if (onHold || recovering) {
			return;
		}
		if (writer.ping() == 2) {
			ConnectionManager.getInstance().recoverConnection();
		}
	}
}
