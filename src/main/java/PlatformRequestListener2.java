import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Command listener for platform request alert.
 */
class PlatformRequestListener2 implements CommandListener {
    private final UiManager owner;

    PlatformRequestListener2(UiManager owner) {
        this.owner = owner;
    }

    public void commandAction(Command command, Displayable displayable) {
        try {
            // Only the OK command opens the platform request; a failed request is ignored.
            if(command == UiManager.okCommand) {
                owner.midlet.platformRequest(owner.getPendingError());
            }
        }
        catch(ConnectionNotFoundException ex) { }
        catch(SecurityException ex) { }
        // The midlet shuts down whatever command was chosen and whether or not the request
        // succeeded.
        owner.midlet.shutdown();
    }
}
