/*
 * Parses a list made of a one-char count followed by that many ItemParser entries.
 */
import java.util.Vector;

public class ItemList2 extends BaseCollection {
   public Vector items = new Vector();

   public int parse(String data) {
      int offset = 0;
      // The count char is cast to byte, so the values 128 to 255 become negative and the loop
      // reads no entries; a count of 3 reads three.
      byte count = (byte)data.charAt(offset);
      ++offset;

      for(int index = 0; index < count; ++index) {
         ItemParser item = new ItemParser();
         // Each entry returns how many chars it used, so offset always points at the next entry;
         // the total is returned to the caller.
         offset += item.parse(data.substring(offset));
         this.items.addElement(item);
      }

      return offset;
   }
}
