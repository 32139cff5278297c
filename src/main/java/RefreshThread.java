class RefreshThread extends Thread {
	private final TabbedForm session;

	RefreshThread(TabbedForm session,String name) {
		super(name);
		this.session = session;
	}

	public void run() {
		// Repaints the active tab on its own thread, then ends.
		session.activeTab.controller.repaint();
	}
}
