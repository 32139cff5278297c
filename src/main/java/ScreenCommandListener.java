import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

class ScreenCommandListener implements CommandListener {
    private final UiManager owner;

    ScreenCommandListener(UiManager owner) {
        this.owner = owner;
    }

    /**
     * Handles the home and connect commands.
     */
    public void commandAction(Command command, Displayable displayable) {
        // The home command shuts the midlet down; any other command except connect is ignored.
        if(command == UiManager.exitCommand) {
            owner.midlet.shutdown();
            return;
        }
        if(command == UiManager.connectCommand) {
            // Sends a login with localized string 155 and an empty second argument, then shows the
            // connecting screen.
            owner.client.sendLogin(LocaleStrings.getString(155), "", null);
            owner.returnToConnecting();
            return;
        }
    }
}
