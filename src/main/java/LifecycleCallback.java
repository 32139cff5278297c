/**
 * The view of a TabBar2: onEnter repaints it, onLeave asks for a new layout.
 */
interface LifecycleCallback {
	void onEnter();

	void onLeave();
}
