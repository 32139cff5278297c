/**
 * One element of a server page: a type char, then the codec that the type selects
 * (0 ChannelEntries, 1 ServiceTable, 2 ItemList, 3 ItemList2).
 */
public class FrameParser {
	public int type;
	public BaseCollection codec;

	/** Returns the chars consumed; an unknown type throws. */
	public int parse(String data) {
		type = WireReader.readChar(data);
		switch (type) {
		case 0:
			codec = new ChannelEntries();
			break;
		case 1:
			codec = new ServiceTable();
			break;
		case 2:
			codec = new ItemList();
			break;
		case 3:
			codec = new ItemList2();
			break;
		default:
			throw new IllegalArgumentException("FrameParser: type " + type);
		}
		return 1 + codec.parse(data.substring(1));
	}
}
