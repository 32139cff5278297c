// Values on the wire are little-endian, one byte per char.
public class WireReader {
   public static char readChar(String data) {
      return data.charAt(0);
   }

   /**
    * The low byte comes first; for example, chars 0x34 and 0x12 give 0x1234. A high byte of 128 or
    * more makes the short negative.
    */
   public static short readShort(String data) {
      char low = data.charAt(0);
      return (short)((short)((short)data.charAt(1) << 8) | low);
   }

   public static int readMedium(String data) {
      char first = data.charAt(0);
      char second = data.charAt(1);
      // Builds a 24-bit value from three chars, low first; for example, 1, 0, 0 gives 1.
      return (data.charAt(2) << 8 | second) << 8 | first;
   }

   public static int readInt(String data) {
      char first = data.charAt(0);
      char second = data.charAt(1);
      char third = data.charAt(2);
      // Builds a 32-bit value with the fourth char as the top byte, so a top byte of 128 or more
      // makes the int negative.
      return ((data.charAt(3) << 8 | third) << 8 | second) << 8 | first;
   }

   public static int toInt(boolean value) {
      return value?1:0;
   }
}
