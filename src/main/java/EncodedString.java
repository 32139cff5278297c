/**
 * Holds one string that is stored as a two-byte length followed by UTF-8 bytes. parse reads the
 * length with WireReader, takes that many characters, decodes them with Utf8Utils and returns the
 * offset just past the field. toBytes writes the length low byte first and then the encoded bytes;
 * a null value gives only the two zero length bytes.
 */
public class EncodedString extends RecordSource {
    
    
    public String value;
    
    
    public int parse(String source) {
	int offset = 0;
	short len = WireReader.readShort(source);
	offset += 2;
	this.value = source.substring(offset, offset + len);
	this.value = Utf8Utils.decodeUtf8(value.getBytes()).toString();
	offset = offset + len;
	return offset;
    }
    
    
    
    public byte[] toBytes() {
	String encoding = null;
	short length;
	if (value == null) {
	    length = 0;
	} else {
	    encoding = Utf8Utils.encodeUtf8(value.toCharArray()).toString();
	    length = (short) encoding.length();
	}
	byte ret[] = new byte[2 + length];
	ret[0] = (byte) (length & 0xff);
	ret[1] = (byte) ((length >> 8) & 0xff);
	if (encoding != null) {
	    System.arraycopy(encoding.getBytes(), 0, ret, 2, encoding.length());
	}
	return ret;
    }
}
