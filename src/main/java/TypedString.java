/**
 * Holds a tag char and a text. parse reads the tag, a three-char little-endian length and that
 * many chars, and returns 4 plus the length. toBytes writes the same layout; for example, a
 * two-char text gives six bytes: the tag, 2, 0, 0, then the two text bytes.
 */
public class TypedString extends RecordSource {
   char tag;
   public String text;

   // layout: one tag char, a three byte length, then the text
   public int parse(String data) {
      int offset = 0;
      this.tag = WireReader.readChar(data);
      int lengthOffset = offset + 1;
      int length = WireReader.readMedium(data.substring(lengthOffset));
      int textOffset = lengthOffset + 3;
      this.text = data.substring(textOffset, textOffset + length);
      return textOffset + this.text.length();
   }

   public byte[] toBytes() {
      byte[] bytes = new byte[this.text.length() + 1 + 3];
      bytes[0] = (byte)this.tag;
      bytes[1] = (byte)(this.text.length() & 255);
      bytes[2] = (byte)(this.text.length() >> 8 & 255);
      bytes[3] = (byte)(this.text.length() >> 16 & 255);
      System.arraycopy(this.text.getBytes(), 0, bytes, 4, this.text.length());
      return bytes;
   }
}
