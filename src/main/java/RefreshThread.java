class RefreshThread extends Thread {
	private final TabbedForm session;

	RefreshThread(TabbedForm session,String name) {
		super(name);
		this.session = session;
	}

	public void run() {
		// Runs the active tab's scroll to top on its own thread, then ends.
		session.activeTab.controller.scrollToStart();
	}
}
