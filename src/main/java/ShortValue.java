/**
 * A packet body holding one little-endian 16-bit integer.
 */
public class ShortValue extends RecordSource {
	public short value;

	public int parse(String data) {
		value = WireReader.readShort(data);
		return 2;
	}

	public byte[] toBytes() {
		return new byte[] { (byte) value, (byte) (value >> 8) };
	}
}
