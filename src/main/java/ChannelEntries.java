/*
 * Parses a packet header, then a one-byte record count, then that many channel records in order,
 * and returns how many characters the whole block used.
 */
import java.util.Vector;

public class ChannelEntries extends BaseCollection
{
    public Packet header = new Packet();
    public Vector entries = new Vector();

    public int parse(String data)
    {
        int index = 0;

        index += this.header.parse(data);

        byte count = data.getBytes()[index];
        ++index;

        for (int i = 0; i < count; ++i)
        {
            final ChannelRecord entry = new ChannelRecord();

            // Each record parses from the remaining text and returns its own length, which moves
            // index on to the next record.
            index +=
                entry.parse(data.substring(index));

            this.entries.addElement(entry);
        }

        return index;
    }
}
