/**
 * Receives the expiry of a named DelayedTask.
 */
public interface Observer {

	void onTimer(String name);
}
