/*
 * Test helper over the MIDP RecordStore. put replaces a store with one record, get reads record 1
 * back, and scores builds the byte layout of a ranking table so a test can compare it with what
 * the game saved. get does not bind the store directory itself, so init or put must run first.
 */
package com.norrinix;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

import org.robolectric.Robolectric;

/**
 * The app's record stores on disk, for tests: put what an earlier run left behind, read what the
 * run saved. Uses the runtime's RecordStore in the app's files dir.
 */
public final class Records {

	private Records() {
	}

	/** Binds RecordStore to the app's files dir (MainActivity does the same when it starts). */
	public static void init() {
		// A Robolectric-built Activity supplies the context whose files dir holds the stores.
		RecordStore.initRecordStore(Robolectric.buildActivity(Activity.class).get());
	}

	/** Makes the store hold just this record (id 1), as a save of an earlier run left it. */
	public static void put(String store, byte[] data) throws IOException {
		init();
		try {
			// Deleting first leaves no older records, so the one added below gets id 1; the
			// IOException of a store not there yet is ignored.
			RecordStore.deleteRecordStore(store);
		} catch (IOException none) {
			// not there yet
		}
		RecordStore rs = RecordStore.openRecordStore(store, true);
		rs.addRecord(data, 0, data.length);
		rs.closeRecordStore();
	}

	/** Record 1 of the store. */
	public static byte[] get(String store) throws IOException {
		// Passing false does not create the store, so the store must already exist.
		RecordStore rs = RecordStore.openRecordStore(store, false);
		try {
			return rs.getRecord(1);
		} finally {
			rs.closeRecordStore();
		}
	}

	/** The ranking table as PRMS_SCORE stores it: (score, stars) pairs of ints. */
	public static byte[] scores(int[] scores, int[] stars) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		// Each slot is two big-endian ints, 8 bytes, so 11 slots make 88 bytes; stars must be at
		// least as long as scores.
		for (int i = 0; i < scores.length; i++) {
			out.writeInt(scores[i]);
			out.writeInt(stars[i]);
		}
		return b.toByteArray();
	}
}
