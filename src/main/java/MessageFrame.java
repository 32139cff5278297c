/**
 * Holds a one-char type and a TypedString body; parse returns the chars used, which is 1 plus the
 * body's count, and toBytes writes the type byte followed by the body bytes.
 */
public class MessageFrame {
   public byte type;
   public TypedString body = new TypedString();

   public int parse(String data) {
      int offset = 0;
      this.type = (byte)WireReader.readChar(data);
      ++offset;
      return offset + this.body.parse(data.substring(offset));
   }

   public byte[] toBytes() {
      byte[] bytes = new byte[1 + this.body.toBytes().length];
      bytes[0] = this.type;
      System.arraycopy(this.body.toBytes(), 0, bytes, 1, this.body.toBytes().length);
      return bytes;
   }
}
