/**
 * Pairs a short channel key with a record id for its owning RecordManager.
 */
public class RecordEntry {
   short key;
   int recordId;
   private final RecordManager owner;

   public RecordEntry(RecordManager owner, short key, int recordId) {
      this.owner = owner;
      this.key = key;
      this.recordId = recordId;
   }
}
