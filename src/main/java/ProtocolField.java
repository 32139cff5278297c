/**
 * Reads one field made of a two-byte length and a two-byte kind. When kind is 1, a text length
 * read with WireReader.readChar follows, with the offset moved one position, then that many
 * characters decoded from UTF-8. parse returns the offset it consumed, and kind 0 counts as null.
 */
public class ProtocolField {
    
    
    public short length;
    
    
    public int kind;
    
    
    public String text;
    
    
    public boolean isNull() {
	return (kind == 0);
    }
    
    
    public int parse(String in) {
	int offset = 0;
	this.length = WireReader.readShort(in);
	offset += 2;
	this.kind = WireReader.readChar(in.substring(offset));
	offset += 2;
	if (kind == 0x01) {
	    char length2 = WireReader.readChar(in
		    .substring(offset));
	    offset++;
	    text = in.substring(offset, offset + length2);
	    text = Utf8Utils.decodeUtf8(text.getBytes()).toString();
	    offset += length2;
	}
	return offset;
    }
    
    
    public void reset() {
    }
    
}
