/**
 * Keeps its own copy of the given bytes with a frequency and duration; the static markers hold the
 * default-encoding bytes of fixed strings.
 */
class ToneData {
   public static final byte[] endMarker = "EOF".getBytes();
   public static final byte[] startToneMarker = "START_TONE".getBytes();
   public static final byte[] endToneMarker = "END_TONE".getBytes();
   public byte[] data;
   public int frequency;
   public int duration;


   public ToneData(byte[] source, int frequency, int duration) {
      this.data = new byte[source.length];
      System.arraycopy(source, 0, this.data, 0, source.length);
      this.frequency = frequency;
      this.duration = duration;
   }
}
