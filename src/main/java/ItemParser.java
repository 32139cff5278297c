/*
 * Reads one entry from a string: a key packet, then a value packet, then one char giving how many
 * channel records follow. Each part's length advances the index, and the total consumed is
 * returned.
 */
import java.util.Vector;

public class ItemParser {

    public Packet key = new Packet();
    public Packet value = new Packet();
    public Vector entries = new Vector();

    public ItemParser() {
        super();
    }

    public int parse(String data) {
        int index = 0;
        index += key.parse(data.substring(index));
        index += value.parse(data.substring(index));
        char c = WireReader.readChar(data.substring(index));
        index++;
        for (int i = 0; i < c; i++) {
            ChannelRecord thisRecord = new ChannelRecord();
            index += thisRecord.parse(data.substring(index));
            entries.addElement(thisRecord);
        }
        return index;
    }
}
