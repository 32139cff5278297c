/**
 * A packet body holding one little-endian 32-bit integer.
 */
public class IntValue extends RecordSource {
	public int value;

	public int getSetting(String data) {
		value = WireReader.readInt(data);
		return 4;
	}

	public byte[] readData() {
		byte[] data = new byte[4];
		ByteUtils.writeInt(data, 0, value);
		return data;
	}
}
