/*
 * Decodes a packet string into Message objects: it skips 2 characters, reads a count, then decodes
 * that many messages in sequence.
 */
import java.util.Vector;

public class MessageListParser {
    Vector items = new Vector();

    public MessageListParser(String pkt){
        int offset = 0;
        offset += 2;
        short count = WireReader.readShort(pkt.substring(offset));
        offset += 2;
        for (int idx = 0; idx < count; idx++)
        {
            Message message = new Message();
            // decode returns how many characters it used, which moves offset to the next message.
            offset += message.decode(pkt.substring(offset));
            items.addElement(message);
        }
    }

    public Vector getItems() {
        return items;
    }
}
