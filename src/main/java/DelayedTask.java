import java.util.Timer;
import java.util.TimerTask;

/**
 * A named timer: when it expires it calls target.onTimer(name) on the timer's thread. Each
 * schedule replaces the previous one; cancel makes a pending expiry a no-op.
 */
public class DelayedTask {
	private static Timer timer = null;

	private final String name;
	private final Observer target;
	private TimerTask task = null;

	public DelayedTask(String name, Observer target) {
		this.name = name;
		this.target = target;
	}

	public synchronized void scheduleOnce(long delay) {
		schedule(delay, 0);
	}

	public synchronized void scheduleRepeating(long delay, long period) {
		schedule(delay, period);
	}

	private void schedule(long delay, long period) {
		cancel();
		task = new TimerTask() {
			public void run() {
				try {
					target.onTimer(name);
				} catch (Throwable t) {
					ErrorLog.logError("DelayedTask:" + name + ":", t);
				}
			}
		};
		synchronized (DelayedTask.class) {
			if (timer == null) {
				timer = new Timer();
			}
			if (period > 0) {
				timer.schedule(task, Math.max(delay, 0), period);
			} else {
				timer.schedule(task, Math.max(delay, 0));
			}
		}
	}

	public synchronized void cancel() {
		if (task != null) {
			task.cancel();
			task = null;
		}
	}
}
