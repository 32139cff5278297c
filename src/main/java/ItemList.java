import java.util.Vector;

/**
 * A page element of single items: one count char, then that many ServiceTables.
 */
public class ItemList extends BaseCollection {
	public Vector items = new Vector();

	public int parse(String data) {
		int offset = 0;
		byte count = (byte) data.charAt(offset);
		++offset;
		for (int index = 0; index < count; ++index) {
			ServiceTable item = new ServiceTable();
			offset += item.parse(data.substring(offset));
			this.items.addElement(item);
		}
		return offset;
	}
}
