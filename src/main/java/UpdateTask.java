/**
 * Runnable that asks the current chat screen's chat client to request an update.
 */
class UpdateTask implements Runnable
{
	private final UiManager owner;
	
	UpdateTask(UiManager owner)
	{
		this.owner = owner;
	}
	
	public void run()
	{
	    UiManager.getInstance().getChatScreen().getChatClient().requestUpdate();
	}

}
