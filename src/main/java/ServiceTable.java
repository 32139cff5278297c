import java.util.Vector;

/**
 * Table parsed from a string: a header, a one-character record count
 * and that many records.
 */
public class ServiceTable extends BaseCollection {
    public Packet header = new Packet();
    public Vector items  = new Vector();


    public int parse(String string) {
        int i = 0 + header.parse(string);
        // The record count is one char, so at most 65535 records can follow.
        char c = WireReader.readChar(string.substring(i));
        i++;
        for (int j = 0; j < c; j++) {
            ChannelRecord entry = new ChannelRecord();
            i += entry.parse(string.substring(i));
            // Records are appended to items, which is never cleared, so parsing twice accumulates
            // entries.
            items.addElement(entry);
        }
        // Returns the number of characters consumed, so a caller can continue parsing after the
        // table.
        return i;
    }
}
