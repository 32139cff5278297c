/*
 * Parses a screen record: two little-endian shorts for the screen and parent ids, then a counted
 * list of FrameParser elements and a counted list of ChannelRecord links. parse appends to both
 * lists without emptying them, so call clear before parsing into a used object.
 */
import java.util.Vector;

public class ScreenData {
   public short screenId;
   public short parentId;
   public Vector elements = new Vector();
   public Vector links = new Vector();

   public void clear() {
      this.elements.removeAllElements();
      this.links.removeAllElements();
   }

   public int parse(String data) {
      int offset = 0;
      this.screenId = WireReader.readShort(data);
      offset += 2;
      // The parent id follows the screen id at char offset 2.
      this.parentId = WireReader.readShort(data.substring(offset));
      offset += 2;
      // Counts are one char each, 0 to 255.
      int elementCount = data.charAt(offset);
      ++offset;

      for(int index = 0; index < elementCount; ++index) {
         FrameParser element = new FrameParser();
         offset += element.parse(data.substring(offset));
         this.elements.addElement(element);
      }

      int linkCount = data.charAt(offset);
      ++offset;

      for(int index = 0; index < linkCount; ++index) {
         ChannelRecord link = new ChannelRecord();
         offset += link.parse(data.substring(offset));
         this.links.addElement(link);
      }

      // Returns the chars used, so a caller can go on parsing right after this record.
      return offset;
   }

   public short getScreenId() {
      return this.screenId;
   }

   public short getParentId() {
      return this.parentId;
   }
}
