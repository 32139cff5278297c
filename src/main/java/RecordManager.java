/*
 * A singleton that fronts a ChannelStore for saving and finding channels, and queues a RecordEntry
 * for each addRecord until a matching removeRecord. init must be called first: it creates the
 * store, loads the long channels and sets app, which addRecord uses to send the channel login.
 * addRecord takes the short channel's messageId as the key and queues 1 or 0 from the flag.
 * removeRecord matches an incoming field's length against the queued keys.
 */
import java.util.Enumeration;
import java.util.Vector;

public class RecordManager {
   private static RecordManager instance = new RecordManager();
   UiManager app;
   public int mode = 0;
   ChannelStore storage;
   private ChatClient listener;
   private Vector pendingRecords = new Vector();
   final int modeNone;
   final int modeLoad;
   final int modeSave;
   final int modeDelete;
   final int modeSync;

   public static RecordManager getInstance() {
      return instance;
   }

   private RecordManager() {
      this.modeNone = 0;
      this.modeLoad = 1;
      this.modeSave = 2;
      this.modeDelete = 3;
      this.modeSync = 4;
   }

   public void init(ChatClient listener, UiManager app) {
      this.storage = new ChannelStore(this);
      this.listener = listener;
      this.storage.loadLongChannels();
      this.app = app;
   }

   public void writeAll(Vector records) {
      this.storage.saveShortChannels(records);
   }

   public void writeRecord(Record record) {
      this.storage.saveLongChannel(record);
   }

   /**
    * Finds the first queued entry whose key equals the field's length. A non-null field returns -1
    * and leaves the entry queued. Otherwise the channel is updated, the entry is removed and its
    * stored 1 or 0 is returned. Removing from the vector inside the loop is safe here only because
    * the method returns at once. It returns -1 when nothing matches or anything throws.
    */
   public int removeRecord(ProtocolField field) {
      try {
         Enumeration iterator = this.pendingRecords.elements();

         while(iterator.hasMoreElements()) {
            RecordEntry entry = (RecordEntry)iterator.nextElement();
            if(entry.key != field.length) {
               continue;
            }

            if(!field.isNull()) {
               return -1;
            }

            this.storage.updateChannel(entry.key, entry.recordId);
            this.pendingRecords.removeElement(entry);
            return entry.recordId;
         }

         return -1;
      } catch (Exception err) {
         return -1;
      }
   }

   public Vector readAll() {
      return this.storage.loadLongChannels();
   }

   public Record findRecord(String name) {
      return this.storage.findLongChannel(name);
   }

   public Message findEntry(String name) {
      return this.storage.findShortChannel(name);
   }

   public void addRecord(String name, String text, String extra, boolean flag) {
      // instance is this same singleton, so the key comes from this manager's own store.
      short key = instance.findEntry(name).messageId;
      int value;
      if(flag) {
         value = 1;
      } else {
         value = 0;
      }

      RecordEntry entry = new RecordEntry(this, key, value);
      this.pendingRecords.addElement(entry);
      this.app.sendChannelLogin(key, flag, text, extra);
   }

   public String stripSuffix(String text) {
      // Returns the text before the first "_@&@_" marker, for example "room_@&@_x" gives "room",
      // and returns the text unchanged when there is no marker.
      return text.indexOf("_@&@_") != -1?text.substring(0, text.indexOf("_@&@_")):text;
   }
}
