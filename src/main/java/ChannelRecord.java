/*
 * Holds one channel as an id, a name and a Vector of Packet programs, and converts it to and from
 * a byte layout. parse reads that layout from a String, decoding the name through Utf8Utils and
 * handing the rest of the string to each Packet in turn, then returns how many characters it
 * consumed. serialize writes the same field order: id, name length, name, program count, then each
 * program's bytes back to back.
 */
import java.util.Enumeration;
import java.util.Vector;

/**
 * A channel with its id, name and programs.
 */
public class ChannelRecord
{
  public int    channelId;
  public String channelName;
  public Vector  programs = new Vector();

  //****************************************************
  public int parse(String data)
  //****************************************************
  {
    int offset = 0;
    channelId = WireReader.readShort(data);
    offset += 2;

    byte count = data.getBytes()[offset]; offset += 1;
    channelName = data.substring(offset, offset + count);
                    channelName = Utf8Utils.decodeUtf8(channelName.getBytes()).toString();
    offset += count;

    count = data.getBytes()[offset]; offset += 1;
    for (int i=0; i<count; i++)
    {
      Packet msg = new Packet();
      // Each Packet parses from the remaining text and returns its own length, which moves offset
      // on to the next program.
      offset += msg.parse(data.substring(offset));
      programs.addElement(msg);
    }
    return offset;
  }

  //****************************************************
  public byte[] serialize()
  //****************************************************
  {
    byte count = (byte)programs.size();
    int mLength = 0;
    for (Enumeration e = programs.elements(); e.hasMoreElements(); )
      mLength += ((Packet)e.nextElement()).toBytes().length;

    byte[] body = new byte[mLength];
    int    offset = 0;
    for (Enumeration e = programs.elements(); e.hasMoreElements(); )
    {
      Packet msg = (Packet)e.nextElement();
      System.arraycopy(msg.toBytes(), 0, body, offset, msg.toBytes().length);
      offset += msg.toBytes().length;
    }

    String node = Utf8Utils.encodeUtf8(channelName.toCharArray()).toString();
    byte ruid = (byte)node.length();

    // The fixed 4 is two id bytes, one name-length byte and one count byte, so a 5-byte name and
    // 20 program bytes give 29.
    byte[] data = new byte[mLength + 3 + 1 + ruid];
             offset = 0;

    // write the Channel ID field.
    data[offset++] = (byte)(((channelId       ) & 0xff));
    data[offset++] = (byte)(((channelId >> 8  ) & 0xff));

    // write the Channel   Name field. Node
    data[offset++] = ruid;
    System.arraycopy(node.getBytes(), 0, data, offset, node.length());
    offset += node.length();

    // write the Message count field.
    data[offset++] = count;

    // write the messages one after the other.
    System.arraycopy(body, 0, data, offset, body.length);
    offset += body.length;

    return data;
  }

  //****************************************************
  public void clearPrograms()
  //****************************************************
  {
   for (Enumeration e=programs.elements();e.hasMoreElements(); )
   {
   }
  }
}
