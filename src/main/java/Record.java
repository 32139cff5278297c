import java.util.Vector;

/**
 * A long channel kept on the device: its id and its frames (MessageFrame; type 1 is the icon).
 * Layout: 2-byte id, a count byte, then the frames.
 */
public class Record {
	public short id;
	public Vector frames = new Vector();

	/** Returns the chars consumed. */
	public int parse(String data) {
		int offset = 0;
		id = WireReader.readShort(data);
		offset += 2;
		int count = WireReader.readChar(data.substring(offset)) & 0xFF;
		offset += 1;
		for (int i = 0; i < count; i++) {
			MessageFrame frame = new MessageFrame();
			offset += frame.parse(data.substring(offset));
			frames.addElement(frame);
		}
		return offset;
	}

	public byte[] toBytes() {
		int length = 3;
		for (int i = 0; i < frames.size(); i++) {
			length += ((MessageFrame) frames.elementAt(i)).toBytes().length;
		}
		byte[] data = new byte[length];
		data[0] = (byte) id;
		data[1] = (byte) (id >> 8);
		data[2] = (byte) frames.size();
		int offset = 3;
		for (int i = 0; i < frames.size(); i++) {
			byte[] frame = ((MessageFrame) frames.elementAt(i)).toBytes();
			System.arraycopy(frame, 0, data, offset, frame.length);
			offset += frame.length;
		}
		return data;
	}
}
