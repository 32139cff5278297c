import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * A string map kept in a record store, one record per key. Changes are written by save.
 */
public class Session {
	private final String storeName;
	private final Hashtable entries = new Hashtable();

	public Session(String storeName) throws RecordStoreException {
		this.storeName = storeName;
		RecordStore store = RecordStore.openRecordStore(storeName, true);
		try {
			RecordEnumeration records = store.enumerateRecords(null, null, false);
			while (records.hasNextElement()) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(records.nextRecord()));
				entries.put(in.readUTF(), in.readUTF());
			}
		} catch (IOException e) {
			throw new RecordStoreException(e.toString());
		} finally {
			store.closeRecordStore();
		}
	}

	/** A null value removes the key. */
	public void put(String key, String value) {
		if (value == null) {
			entries.remove(key);
		} else {
			entries.put(key, value);
		}
	}

	public String get(String key) {
		return (String) entries.get(key);
	}

	public String lookup(String key) {
		return get(key);
	}

	public Enumeration keys() {
		return entries.keys();
	}

	public void save() throws RecordStoreException {
		try {
			RecordStore.deleteRecordStore(storeName);
		} catch (RecordStoreException e) {
		}
		RecordStore store = RecordStore.openRecordStore(storeName, true);
		try {
			for (Enumeration e = entries.keys(); e.hasMoreElements();) {
				String key = (String) e.nextElement();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bytes);
				out.writeUTF(key);
				out.writeUTF((String) entries.get(key));
				store.addRecord(bytes.toByteArray(), 0, bytes.size());
			}
		} catch (IOException e) {
			throw new RecordStoreException(e.toString());
		} finally {
			store.closeRecordStore();
		}
	}
}
