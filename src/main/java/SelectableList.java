import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * SelectableList wraps {@code javax.microedition.lcdui.List} with a shared
 * select command, the list font for appended items and size-change
 * notifications forwarded to its command listener.
 */

public class SelectableList extends List {

    private CommandListener m_CommandListener = null;
    /**
     * Created once when the class loads, so every list shares this instance and its label is read
     * from LocaleStrings only then.
     */
    public static final Command selectCommand = new Command(LocaleStrings.getString(254),
                                                                                    List.SELECT_COMMAND.getCommandType(),
                                                                                    List.SELECT_COMMAND.getPriority());

    public SelectableList(String s, int iListType){

        super(s,iListType);

        // Set the select command to a common command, so that all lists have the same select command
        setSelectCommand(SelectableList.selectCommand);
    }

    protected void sizeChanged(int w, int h){

        super.sizeChanged(w,h);
        // Only layout changes reach the listener. setCommandListener must have been called first,
        // since m_CommandListener is used without a null check.
        if (FringMidlet.setScreenSize(w, h)){

            // Notify the command listener that was set about the size change
            m_CommandListener.commandAction(TitledForm.sizeChangedCommand, this);
        }
    }


   /**
    * Keeps its own reference so that sizeChanged can reach the listener.
    */
   public void setCommandListener(CommandListener l) {
        super.setCommandListener(l);
        m_CommandListener = l;
    }

    public int append(String stringpart, javax.microedition.lcdui.Image image) {
        int value = super.append(stringpart, image);

        // The font is applied per element, using the index that append returns.
        setFont(value, FringMidlet.getCustomFont());
        return value;
    }
}
