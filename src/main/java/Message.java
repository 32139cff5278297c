/**
 * Holds one message record and converts it to and from its wire form. The layout is a 2-byte id, a
 * flags byte, a 2-byte sequence, a 1-byte title length with the UTF-8 title, a 2-byte description
 * length with the UTF-8 description, and then the extras block. decode reads this layout from a
 * string and returns the number of characters consumed. encode first sums the size of every part,
 * then writes the same layout into one exactly sized byte array. The flags byte carries the
 * starred, archived and pinned bits plus a small value kept in flags.
 */
public class Message
{
    public short messageId;

    public int flags;

    public short sequence;

    public boolean starred;

    public boolean archived;

    public boolean pinned;

    public String title;

    public TypedString extras = new TypedString();

    public String description;

    public String author;

    private String source;

    /**
     * For decoded values, which are always 0, 1 or 2, this is true only for 1.
     */
    public boolean isCompressed()
    {
        return (flags & 0x1) == (byte) 0x1;
    }

    public void setSender(String author, String source)
    {
        this.author = author;
        this.source = source;
    }

    public int decode(String data)
    {
        int index = 0;

        messageId = WireReader.readShort(
            data.substring(index));
        index += 2;

        // Bit 0x2 takes precedence over bit 0x1: byte 0x03 gives flags 2, 0x01 gives 1, and 0x04
        // gives 0 with starred set.
        this.flags = data.getBytes()[index] & (byte) 0x2;
        if (this.flags == 0) { this.flags = data.getBytes()[index] & (byte) 0x1; }
        this.starred = (data.getBytes()[index] & (byte) 0x4) == (byte) 0x4;
        this.archived = (data.getBytes()[index] & (byte) 0x8) == (byte) 0x8;
        this.pinned = (data.getBytes()[index] & (byte) 0x10) == (byte) 0x10;
        index++;

        this.sequence = WireReader.readShort(
            data.substring(index));
        index += 2;

        // The title length is one unsigned byte, so it ranges from 0 to 255.
        int length = data.getBytes()[index] & 0xFF;
        index++;

        this.title = data.substring(index, index + length);
        this.title = Utf8Utils.decodeUtf8(this.title.getBytes()).toString();
        index += length;

        short size = WireReader.readShort(
            data.substring(index));
        index += 2;

        // The 2-byte size is always consumed. A size of 0 or below reads no description and leaves
        // the field as it was.
        if (size > 0)
        {
            this.description =
                data.substring(index, index + size);

            this.description = Utf8Utils.decodeUtf8(this.description.getBytes()).toString();
            index += size;
        }

        // The extras parser returns how much it read, and that amount is added to the total
        // returned.
        int parsed = extras.parse(data.substring(index));
        index += parsed;

        return index;
    }

    public byte[] encode()
    {
        int index = 0;

        // In this first pass, index sums every section so that header can be allocated exactly.
        // The extras bytes are copied aside because they are written last.
        int extrasLength = extras.toBytes().length;

        byte[] data = new byte[extrasLength];

        System.arraycopy(extras.toBytes(), 0, data, 0, extrasLength);

        index += data.length;

        String t = Utf8Utils.encodeUtf8(this.title.toCharArray()).toString();
        index += t.length();

        int length = t.length();
        index += 1;

        byte[] b = new byte[2];

        String d = null;

        if (description != null)
        {
            d = Utf8Utils.encodeUtf8(this.description.toCharArray()).toString();
            index += d.length();

            // The description length is written low byte first; for example, 300 characters give
            // 0x2C and then 0x01.
            b[0] = (byte) (d.length() & 0xFF);
            index += 1;

            b[1] = (byte) ((d.length() >> 8) & 0xFF);
            index += 1;
        }

        else
        {
            b[0] = 0;
            b[1] = 0;
            index += 2;
        }

        // Packs pinned as 0x10, archived as 0x08 and starred as 0x04, with this.flags in the low
        // bits, matching decode's masks. For example, pinned and starred with flags 1 give 0x15.
        int flags = 0;

        flags |= WireReader.toInt(this.pinned);
        flags <<= 1;

        flags |= WireReader.toInt(this.archived);
        flags <<= 1;

        flags |= WireReader.toInt(this.starred);
        flags <<= 2;

        flags |= this.flags;
        index += 1;

        // The extra 2 + 2 bytes are the id and the sequence, which the first pass did not count.
        byte[] header = new byte[index + 2 + 2];
        index = 0;

        // This second pass writes each field in the order decode reads it, with id and sequence
        // low byte first.
        header[index] = (byte) (messageId & 0xFF);
        index++;

        header[index] = (byte) ((messageId >> 8) & 0xFF);
        index++;

        header[index] = (byte) flags;
        index++;

        header[index] = (byte) (this.sequence & 0xFF);
        index++;

        header[index] = (byte) ((this.sequence >> 8) & 0xFF);
        index++;

        header[index] = (byte) length;
        index++;

        System.arraycopy(
            t.getBytes(), 0, header, index, length);

        index += length;

        header[index] = b[0];
        index++;

        header[index] = b[1];
        index++;

        if (d != null)
        {
            System.arraycopy(
                d.getBytes(), 0, header, index, d.length());

            index += d.length();
        }

        System.arraycopy(data, 0, header, index, data.length);

        index += data.length;

        return header;
    }
}
