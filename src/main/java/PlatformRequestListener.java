/*
 * Command handler that, on any command, asks the MIDlet to open owner.pendingError through
 * platformRequest and then shuts the MIDlet down; a missing handler or a refused request is only
 * logged, and shutdown still runs after either.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

class PlatformRequestListener implements CommandListener
{
	private final UiManager owner;
	
	PlatformRequestListener(UiManager owner)
	{
		this.owner = owner;
	}
	
	public void commandAction(Command cmd, Displayable displayable)
	{
		try {
			owner.midlet.platformRequest(owner.pendingError);
		} catch(ConnectionNotFoundException x) {
			ErrorLog.logError("UIManager:update3: ERROR platformRequest:", x);				
		} catch(SecurityException x){
			ErrorLog.logError("UIManager:update3: WARNING platformRequest not accepted.", x);	
		}
		owner.midlet.shutdown();			
	}

}
