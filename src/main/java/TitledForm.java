/*
 * Formats every title through TextFormatter: the constructor uses the font it is given, and
 * setTitle uses FringMidlet's title font. Screen-size changes that FringMidlet.setScreenSize
 * accepts are turned into sizeChangedCommand and sent to the registered listener.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;

public class TitledForm extends Form {

    public static final Command sizeChangedCommand = new Command("size changed", Command.SCREEN, 1);
    private CommandListener commandListener = null;

    public TitledForm(String title, Font titleFont) {
        super(TextFormatter.format(title, titleFont));
    }

    public void setTitle(String title) {
        super.setTitle(TextFormatter.format(title, FringMidlet.getTitleFont()));
    }

    protected void sizeChanged(int w, int h) {
        super.sizeChanged(w, h);
        // Only changes accepted by setScreenSize are forwarded. One arriving before
        // setCommandListener throws NullPointerException.
        if (FringMidlet.setScreenSize(w, h)) {
            commandListener.commandAction(sizeChangedCommand, this);
        }
    }

    /**
     * Form offers no getter for its listener, so a reference is kept for sizeChanged to call.
     */
    public void setCommandListener(CommandListener l) {
        super.setCommandListener(l);
        commandListener = l;
    }

}
