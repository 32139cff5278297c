/*
 * Wraps a channel record as a labelled menu entry that has an item command at the given priority.
 */
import javax.microedition.lcdui.Command;

public class MenuItem
{
    String label = null;
    ChannelRecord entry = null;
    Command command = null;

    MenuItem(String label, ChannelRecord entry, int priority)
    {
        this.entry = new ChannelRecord();

        // A null entry leaves an empty record, with no label and no command. A non-null entry has
        // its programs cleared in place and is then kept as given.
        if ((entry == null))
        {
            return;
        }

        entry.clearPrograms();
        this.entry = entry;

        this.label = label;

        command = new Command(this.label, Command.ITEM, priority);
    }
}
