/**
 * A packet body holding one little-endian 32-bit integer.
 */
public class IntValue extends RecordSource {
	public int value;

	public int parse(String data) {
		value = WireReader.readInt(data);
		return 4;
	}

	public byte[] toBytes() {
		byte[] data = new byte[4];
		ByteUtils.writeInt(data, 0, value);
		return data;
	}
}
