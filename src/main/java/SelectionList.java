/*
 * Presents a choice of text entries on a form instead of a native list. A scrolling title item
 * sits at form position 0 and each entry is a container appended after it, so every public index
 * equals the form position minus one. When an entry is chosen, selectItem records its index and
 * sends the select command to the stored listener. A size change that the midlet accepts is
 * forwarded to that same listener as the size-changed command.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;

public class SelectionList extends TitledForm
{
    private int selectedIndex = -1;
    private Item selectedItem;

    public static final Command SELECT_COMMAND = new Command(LocaleStrings.getString(254), List.SELECT_COMMAND.getCommandType(), List.SELECT_COMMAND.getPriority());
    private CommandListener commandListener = null;

    /**
     * This field initializer runs before the constructor body, so the constructor can replace the
     * placeholder text and append the item at position 0.
     */
    TitledContainer titleItem = new ScrollingTextItem(this, FringMidlet.getItemLabel(), "Select one:");
    public SelectionList(String title, int type, CommandListener commandListener)
    {
        super("minifring", FringMidlet.getTitleFont());

        titleItem.setText(TextFormatter.wrap(title, FringMidlet.getCustomFont()));
        super.append(titleItem);
        // Kept in a field because sizeChanged and selectItem call the listener directly.
        // setCommandListener replaces it as well.
        this.commandListener = commandListener;
    }

    protected void sizeChanged(int w, int h)
    {
        super.sizeChanged(w, h);

        // The listener is told only when the midlet reports that it applied the new size.
        if (FringMidlet.setScreenSize(w, h))
        {

            commandListener.commandAction(sizeChangedCommand, this);
        }
    }

    public void setCommandListener(CommandListener commandListener)
    {
        super.setCommandListener(commandListener);

        this.commandListener = commandListener;
    }

    public void setItemFont(int i, Font font)
    {
    }

    public void setItemContent(int i, String text, Image image)
    {
    }

    public int addItem(String text, Image image)
    {
        // the first item is the title, so list indices are shifted by one
        return super.append(new TitledContainer(FringMidlet.getItemLabel(),
            text, this, titleItem)) - 1;
    }

    public int getSelectedIndex()
    {
        return selectedIndex;
    }

    public void setItemChecked(int i, boolean b)
    {
    }

    void selectItem(TitledContainer list)
    {
        // Linear search for the container's form position; position 3, for example, becomes
        // selected index 2.
        int index = 0;

        while (get(index) != list) index++;

        // the first item is the title, so list indices are shifted by one
        selectedIndex = index - 1;

        selectedItem = list;
        commandListener.commandAction(SelectableList.selectCommand, this);
    }

    public String getItemText(int index)
    {
        // Adds one to skip the title item, so index 0 reads form position 1.
        return ((TitledContainer)get(index + 1)).getText();
    }
}
