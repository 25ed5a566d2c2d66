/*
 * Keeps string preferences in a Hashtable in memory, loaded once from record 1 of the "Prefs" MIDP
 * record store when the single instance is built, and written back only by savePrefs. setPref,
 * removePref and clearPrefs change memory and set the dirty flag, and savePrefs checks that flag
 * before writing. The record holds an int count followed by that many UTF key and value pairs. The
 * static record helpers open and close the named store on each call.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/******************************************************************************
	Preferences and other records stored in Record Management System.
*/
public class PrefsStore {

/**
 * Set by every change to values and cleared only by loadPrefs, so savePrefs writes only after a
 * change or when forced.
 */
private boolean dirty;
private Hashtable values = new Hashtable();
private static PrefsStore instance;

private PrefsStore(Object midlet) throws IOException, RecordStoreException {
	loadPrefs();
}

/**
 * Locks on the class, so at most one instance is ever built; later calls return it and ignore
 * their argument.
 */
static synchronized PrefsStore getInstance(Object midlet) throws IOException, RecordStoreException {
	if (instance == null) {
		instance = new PrefsStore(midlet);
	}
	return instance;
}

synchronized String getPref(String key) {
	return (String)values.get(key);
}

private synchronized void loadPrefs() throws IOException, RecordStoreException {
	ByteArrayInputStream stream = null;
	DataInputStream source = null;
	int count;

	// Resetting first means a missing or empty record leaves an empty map, not stale entries.
	dirty = false;
	values.clear();
	try {
		if ((stream = readRecord("Prefs",1)) != null) {
			source = new DataInputStream(stream);
			count = source.readInt();

			// Reads exactly count pairs; a record cut short makes readUTF throw EOFException,
			// leaving the pairs read so far in values.
			while (count-- > 0) {
				String key = source.readUTF();
				String value = source.readUTF();
				values.put(key,value);
			}
		}
	} finally {
		if (source != null) {
			try{source.close();}catch(Exception e){}
		}
	}
}

static synchronized ByteArrayInputStream readRecord(String recordStoreName, int recordId) throws RecordStoreException {
	RecordStore store = null;
	byte[] bytes = null;

	try {
		store = RecordStore.openRecordStore(recordStoreName,true);
		int lastRecordId = store.getNumRecords();
		// Record ids start at 1 and addRecord appends, so empty records are added up to recordId;
		// for a new store and id 1, one empty record is added and null is returned.
		if (recordId > lastRecordId) {
			for (int i = lastRecordId; i < recordId; i++) {
				store.addRecord(bytes,0,0);
			}
		} else {
			bytes = store.getRecord(recordId);
		}
	} finally {
		if (store != null) {
			try{store.closeRecordStore();}catch(RecordStoreException e){}
		}
	}
	// An empty record reads as null, just like an absent one.
	return bytes != null && bytes.length != 0 ? new ByteArrayInputStream(bytes) : null;
}

static synchronized void writeRecord(String recordStoreName, int recordId, byte[] bytes) throws RecordStoreException {
	RecordStore store = null;

	try {
		store = RecordStore.openRecordStore(recordStoreName,true);
		int lastRecordId = store.getNumRecords();
		// Pads the same way as readRecord so that setRecord finds the id.
		if (recordId > lastRecordId) {
			for (int i = lastRecordId; i < recordId; i++) {
				store.addRecord(null,0,0);
			}
		}
		store.setRecord(recordId,bytes,0,bytes.length);
	} finally {
		if (store != null) {
			try{store.closeRecordStore();}catch(RecordStoreException e){}
		}
	}
}

synchronized void savePrefs(boolean newStore) throws IOException, RecordStoreException {
	ByteArrayOutputStream output;
	DataOutputStream sink;
	
	// newStore forces a write even with no changes, for example to create the record.
	if (dirty || newStore) {
		output = new ByteArrayOutputStream();
		sink = new DataOutputStream(output);
		try {
			sink.writeInt(values.size());
			Enumeration enumeration = values.keys();
			while (enumeration.hasMoreElements()) {
				String key = (String)enumeration.nextElement();
				String value = values.get(key).toString();
				sink.writeUTF(key);	
				sink.writeUTF(value);
			}
			writeRecord("Prefs",1,output.toByteArray());
		} finally {
			try{sink.close();}catch(Exception e){}
		}
	}
}

synchronized boolean setPref(String key, String value) {
	// Hashtable rejects null keys and values, so these are refused with false and dirty stays as
	// it was.
	if (key != null && value != null) {
		values.put(key,value);
		dirty = true;
	} else {
		return false;
	}
	return true;
}

synchronized void clearPrefs() {
	dirty = true;
	values.clear();
}

synchronized void removePref(String key) {
	dirty = true;
	values.remove(key);
}

// assumes record ids start at 1, with no gaps
static synchronized void deleteStore(String recordStoreName, boolean removeStore) {
	RecordStore store = null;
	try {
		// Without removeStore, each record is emptied in place so ids stay valid; with it, the
		// whole store is deleted. Any RecordStoreException, such as opening a store that does not
		// exist, is ignored.
		if (!removeStore) {	
			store = RecordStore.openRecordStore(recordStoreName,false);
			byte[] bytes = new byte[0];
			int lastRecordId = store.getNumRecords();
			for (int i = 1; i <= lastRecordId; i++) {
				store.setRecord(i,bytes,0,0);
			}
		} else {
			RecordStore.deleteRecordStore(recordStoreName);
		}
	} catch (RecordStoreException e) {
	} finally {
		if (store != null) {
			try{store.closeRecordStore();}catch(RecordStoreException e){}
		}
	}
}}
