/*
 * Keeps MIDP record stores as files under one directory, with each store held in memory as a map
 * from record id to bytes. openRecordStore loads an existing file or writes an empty one, caches
 * the store by name and returns the cached object on later opens, so every opener shares one
 * instance and a single close ends it for all of them. Every change rewrites the whole file
 * through save, while reads come from the map. One class-wide lock covers both the cache and every
 * store's data.
 */
package javax.microedition.rms;

import android.app.Activity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * MIDP record store kept in a file under the app's private files dir, so records outlive the
 * process. Record ids start at 1. A store is open from openRecordStore until closeRecordStore,
 * whatever the number of opens. Every change is written to the file at once. All methods lock
 * the class, since the UI and the game thread both save.
 * Failures are IOExceptions; a missing store opened without create is a FileNotFoundException.
 */
public class RecordStore {
	
	/**
	 * Set by initRecordStore; every store file sits directly inside it, under the store's name.
	 */
	private static File dir;
	/**
	 * Maps a store name to its open instance; an entry is removed only by closeRecordStore.
	 */
	private static final Hashtable openStores = new Hashtable();
	
	private final String name;
	private final File file;
	/**
	 * Sorted by id, so save writes the records in ascending id order.
	 */
	private final TreeMap records = new TreeMap();
	/**
	 * Saved with the file and read back by load, so ids keep rising across runs.
	 */
	private int nextId = 1;
	private boolean open = true;
	
	private RecordStore(String name, File file) {
		this.name = name;
		this.file = file;
	}
	
	/**
	 * Binds the stores to the activity's files dir; called before any MIDlet code runs.
	 */
	public static void initRecordStore(Activity activity) {
		synchronized (RecordStore.class) {
			dir = new File(activity.getFilesDir(), "rms");
		}
	}
	
	public static RecordStore openRecordStore(String recordStoreName, boolean createIfNecessary) throws IOException {
		synchronized (RecordStore.class) {
			RecordStore store = (RecordStore) openStores.get(recordStoreName);
			if (store != null) {
				return store;
			}
			store = new RecordStore(recordStoreName, new File(dir, recordStoreName));
			if (store.file.exists()) {
				store.load();
			} else if (createIfNecessary) {
				// A new store writes an empty file at once, so a later open without create finds
				// it.
				store.save();
			} else {
				throw new FileNotFoundException("RecordStore not found: " + recordStoreName);
			}
			openStores.put(recordStoreName, store);
			return store;
		}
	}
	
	/**
	 * Refuses an open store, as MIDP does.
	 */
	public static void deleteRecordStore(String recordStoreName) throws IOException {
		synchronized (RecordStore.class) {
			if (openStores.containsKey(recordStoreName)) {
				throw new IOException("RecordStore is open: " + recordStoreName);
			}
			File file = new File(dir, recordStoreName);
			if (!file.exists()) {
				throw new FileNotFoundException("RecordStore not found: " + recordStoreName);
			}
			file.delete();
		}
	}
	
	public void closeRecordStore() throws IOException {
		synchronized (RecordStore.class) {
			checkOpen();
			// Later calls on this object throw, and the next openRecordStore builds a new instance
			// from the file.
			open = false;
			openStores.remove(name);
		}
	}
	
	public int getNumRecords() throws IOException {
		synchronized (RecordStore.class) {
			checkOpen();
			return records.size();
		}
	}
	
	public int addRecord(byte[] data, int offset, int numBytes) throws IOException {
		synchronized (RecordStore.class) {
			checkOpen();
			int recordId = nextId;
			// The bytes are copied, so the caller may reuse its array; a new store returns id 1,
			// then 2.
			records.put(Integer.valueOf(recordId), copy(data, offset, numBytes));
			nextId++;
			// The map and nextId change before save runs, so if the write fails the change is
			// still seen in memory.
			save();
			return recordId;
		}
	}
	
	public void setRecord(int recordId, byte[] newData, int offset, int numBytes) throws IOException {
		synchronized (RecordStore.class) {
			checkRecord(recordId);
			records.put(Integer.valueOf(recordId), copy(newData, offset, numBytes));
			save();
		}
	}
	
	/**
	 * Returns a copy of the record's data, or null when the record holds no data.
	 */
	public byte[] getRecord(int recordId) throws IOException {
		synchronized (RecordStore.class) {
			checkRecord(recordId);
			byte[] data = (byte[]) records.get(Integer.valueOf(recordId));
			// A record stored with numBytes 0 reads back as null, not as an empty array.
			return data.length == 0 ? null : copy(data, 0, data.length);
		}
	}
	
	private void checkOpen() throws IOException {
		if (!open) {
			throw new IOException("RecordStore is not open: " + name);
		}
	}
	
	private void checkRecord(int recordId) throws IOException {
		checkOpen();
		if (!records.containsKey(Integer.valueOf(recordId))) {
			throw new IOException("Invalid record id " + recordId + " in " + name);
		}
	}
	
	private static byte[] copy(byte[] data, int offset, int numBytes) {
		byte[] result = new byte[numBytes];
		// Throws if offset and numBytes run past the end of data.
		System.arraycopy(data, offset, result, 0, numBytes);
		return result;
	}
	
	/**
	 * File layout: next id, record count, then each record as id, length, bytes.
	 */
	private void load() throws IOException {
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try {
			// Fields are read in the order save writes them; a short file throws EOFException, and
			// the finally block still closes the stream.
			nextId = in.readInt();
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				int recordId = in.readInt();
				byte[] data = new byte[in.readInt()];
				in.readFully(data);
				records.put(Integer.valueOf(recordId), data);
			}
		} finally {
			in.close();
		}
	}
	
	private void save() throws IOException {
		// Creates the directory on the first save.
		dir.mkdirs();
		// FileOutputStream truncates the file, so after each save it holds exactly the current
		// map.
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		try {
			out.writeInt(nextId);
			out.writeInt(records.size());
			for (Iterator i = records.keySet().iterator(); i.hasNext();) {
				Integer recordId = (Integer) i.next();
				byte[] data = (byte[]) records.get(recordId);
				out.writeInt(recordId.intValue());
				out.writeInt(data.length);
				out.write(data);
			}
		} finally {
			out.close();
		}
	}
}
