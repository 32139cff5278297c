/**
 * Thread that finishes showing the chat screen: it unpauses the connecting spinner if there is
 * one, refreshes the chat view and finally hides the connecting indicator. For an existing account
 * it refreshes focus, logging a ClassCastException, and on first display (previousDisplayable
 * null) shows the first tab, shows the chat screen and queues an UpdateTask on the display thread;
 * otherwise it restores previousDisplayable. For a new account it shows the first tab, clears the
 * new-account flag and resets Constants offline. Any exception is logged and skips hideConnecting.
 */
class UpdateThread extends Thread
{
	private final UiManager owner;
	
	UpdateThread(UiManager owner, String name)
	{
		super(name);
		this.owner = owner;
	}
	
	public void run()
	{	    
	    try {
	    	if( owner.connectingSpinner != null ) {
	    		
	    		owner.connectingSpinner.setPaused(false);
	    	}
	    	
	    	owner.chatScreen.refreshView();
	    	
	    	if(!owner.navigator.isNewAccount()) {
	        	if (UiManager.previousDisplayable == null) {
	        		owner.chatScreen.showFirstTab();
	            }
	        	
	        	try {
		        	owner.chatScreen.refreshFocus();
	        	} catch(ClassCastException x) {            		
	        		ErrorLog.logError("UIManager:update3: EX cannot locate the focus item.", x);            		
	        	} 

	        	if(UiManager.previousDisplayable == null) {
	        		
	        		// first showing: display the chat screen and queue the follow-up task
	        		owner.display.setCurrent( owner.chatScreen );			
	        		FringMidlet.display.callSerially( new UpdateTask(owner) );
	        	}
	        	else {
	        		
	        		owner.display.setCurrent( UiManager.previousDisplayable );
	        	}
	    	} else {
	    		owner.chatScreen.showFirstTab();
	    		owner.navigator.setNewAccount( false );
				Constants constants = Constants.getInstance();
				constants.setOnline( false );
				constants.reset();
	    	}
	    	owner.hideConnecting();
	    } catch( Exception ex ) {
	    	ErrorLog.logError("UIManager:update3: Authenticated:run ERROR,", ex);
	    }
	}

}
