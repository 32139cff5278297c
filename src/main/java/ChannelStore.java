/*
 * Persists channels in two named Session stores, each mapping a decimal id string to a record's
 * bytes held as a String. Short channels are Message objects keyed by messageId, and long channels
 * are Record objects keyed by id; each save method puts its entries and then calls save on the
 * store. updateChannel rewrites a short channel's flags, and when the updated Message reports it
 * is not compressed, it clears the long entry under the same key.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

// Two different stores: short channels and long channels.
public class ChannelStore
{
 /**
 * Store for short channels.
 */
 Session shortChannels = null;

 /**
 * Store for long channels.
 */
 Session longChannels  = null;

 public Vector pending = new Vector();

 private RecordManager listener = null;

 public ChannelStore(RecordManager l)
 {
  try
  {
   shortChannels = new Session("shortChannels");
   longChannels  = new Session("longChannels");
  }catch(RecordStoreException e){}
  catch(Exception ex){}
  listener = l;
 }
 //***************************************************************
 //***************************************************************
 // short channels
 //***************************************************************
 //***************************************************************

 void saveShortChannels(Vector chnls)
 {
  try
  {
   Message ch;
   // store each channel under its id and save the store
   for (Enumeration e=chnls.elements(); e.hasMoreElements(); )
   {
    ch = new Message();
    ch = (Message)e.nextElement();
    byte[] data = ch.encode();
    String nxtVal = new String(data);
    String nxtKey = String.valueOf(ch.messageId);

    shortChannels.put(nxtKey, nxtVal);
   }
   // The store is saved once, after every channel in chnls has been put.
   shortChannels.save();
  } catch(RecordStoreException recordStoreException){}
 }

 // hash, record format
 void saveLongChannel(Record rec)
 {
  try
  {
   String hShortChannel = new String(rec.toBytes());
   String hid = String.valueOf(rec.id);
   longChannels.put(hid, hShortChannel);
   longChannels.save();
  }catch(RecordStoreException rse){}
  catch(Exception ex){}
 }

   // update short channel record
 public void updateChannel(short id, int flag)
 {
  String  nxtKey;
  Message shortChannel;
  try
  {
   // update short channel store
   nxtKey = String.valueOf(id);
   shortChannel = findShortChannel(nxtKey);
   // An id with no short record leaves both stores unchanged.
   if (shortChannel == null) return;

   try
   {
     shortChannel.flags = flag;
     String nxtValue = new String(shortChannel.encode());
            shortChannels.put(nxtKey, nxtValue);
     shortChannels.save();

    // if not compressed, remove from the long channel store.
    if (!shortChannel.isCompressed())
    {
     longChannels.put(nxtKey, null);
     longChannels.save();
    }
    } catch(RecordStoreException rse){}
    catch(Exception ex){}
  }catch(Exception ex){}
 }

 public Vector loadLongChannels()
 {
  try
  {
   Vector chnls = new Vector();
   // A record that fails to parse is skipped and the rest still load; null is returned only if the
   // key enumeration itself fails.
   for (Enumeration e=longChannels.keys(); e.hasMoreElements(); )
   {
    try
    {
     Record rec = new Record();
     rec.parse(longChannels.get((String)e.nextElement()));
     chnls.addElement(rec);
    } catch(Exception ex)
    {}
   }
   return chnls;
  } catch(Exception ex){}
  return null;
 }

 /**
  * Returns null when the id has no entry; otherwise decodes a fresh Message, so changes to it
  * reach the store only through a later put.
  */
 Message findShortChannel(String did)
 {
  String hShortChannel = shortChannels.get(did);
  if (hShortChannel == null) return null;
  Message rec = new Message();
  rec.decode(hShortChannel);
  return rec;
 }

 Record findLongChannel(String did)
 {
  String hLongChannel = longChannels.get(did);
  if (hLongChannel == null) return null;
  Record rec = new Record();
  rec.parse(hLongChannel);
  return rec;
 }
}
