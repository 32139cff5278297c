/**
 * Reads and writes a message made of a type, a subtype and a body. parse takes two shorts from the
 * string, advancing two positions for each, picks the body by type (0 IntValue, 1 EncodedString, 2
 * TypedString, 3 ShortValue), lets it parse the rest and returns the total consumed. toBytes
 * writes type and then subtype low byte first, then the body: type 3 and subtype 1 give 03 00 01
 * 00 followed by the body bytes. Any exception while writing yields an empty array.
 */
public class Packet
{
    public short type;
    public short subtype;
    public RecordSource body;

    public Packet()
    {
    }

    public int parse( String dte )
    {
        int offset = 0;
        type = WireReader.readShort(dte);                                     offset += 2;
        subtype = WireReader.readShort(dte.substring( offset ));                           offset += 2;

        switch ( type )
        {
            case 0:

                body = new IntValue();
                break;

            case 1:

                body = new EncodedString();
                break;

            case 2:

                body = new TypedString();
                break;

            case 3:

                body = new ShortValue();
                break;

        }
        offset += body.parse( dte.substring( offset ));
        return offset;
    }

    public byte[] toBytes()
    {
        try
        {
            byte[] bodyData = body.toBytes();
            short bodyLength = (short)body.toBytes().length;
            byte[] numArray1 = new byte[4 + bodyLength];

            numArray1[0] = (byte) ((type) & 0xFF);
            numArray1[1] = (byte) ((type >> 8 )& 0xFF);
            numArray1[2] = (byte)(( subtype ) & 0xFF);
            numArray1[3] = (byte)(( subtype >> 8 )& 0xFF);

            System.arraycopy(body.toBytes(), 0, numArray1, 4,(int)bodyLength );                     
            
            return numArray1;
        }
        catch(Exception ex)
        {
            return new byte[0];
        }
    }
}
