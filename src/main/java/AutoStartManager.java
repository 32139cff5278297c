/*
 * Registers or removes an autostart push-registry entry that launches FringMidlet, and saves the
 * chosen mode as the preference prefAutoStartMode through UiManager; setAutoStartMode is the entry
 * point that does both.
 */
import java.io.IOException;

import javax.microedition.io.PushRegistry;
import javax.microedition.rms.RecordStoreException;

public class AutoStartManager {
	
	public AutoStartManager () {
	}
	
	public void enableAutoStart() throws ClassNotFoundException, IOException {
		// Registration happens only when no connection at all is registered, so any existing
		// entry, autostart or not, skips it.
		if( PushRegistry.listConnections( false ).length == 0 ) {
			
			PushRegistry.registerConnection( "autostart://:", "FringMidlet", "*" );
		}
	}
	
	public void disableAutoStart() { 
		if( PushRegistry.unregisterConnection( "autostart://:" )) {
		}
	}
	
	public void setAutoStartMode( boolean on ) throws ClassNotFoundException, IOException {
		if( on ) {
			enableAutoStart();
		} else {
			disableAutoStart();
		}
		// A RecordStoreException here is swallowed, so the push registration stays changed even if
		// the preference is not saved.
		try {
			UiManager uiManager = UiManager.getInstance();
			uiManager.setPreference( "prefAutoStartMode", String.valueOf( on ));						
			uiManager.savePreferences();
			uiManager.getPreference( "prefAutoStartMode" );
		} catch( RecordStoreException x ) {
		}
	}
}
