/*
 * Uses the MIDP RecordStore directly, bound to a Robolectric activity. It checks record ids,
 * persistence across close and reopen, opening without create, and deleting an open store. Each
 * failure case catches the exception that the open or delete throws.
 */
package javax.microedition.rms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.norrinix.MidpTestRunner;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * MIDP record store rules the game's SaveManager relies on: ids from 1, records kept across
 * close and reopen, no store made without create, and no deleting an open store.
 */
@RunWith(MidpTestRunner.class)
public class RecordStoreRulesTest {

	@Before
	public void bind() {
		// Each test binds the store to a new activity before opening anything.
		RecordStore.initRecordStore(Robolectric.buildActivity(Activity.class).get());
	}

	@Test
	public void idsStartAtOneAndRecordsSurviveCloseAndReopen() throws IOException {
		RecordStore store = RecordStore.openRecordStore("s", true);
		// Offset 1 and length 2 store only {1, 2}, as the read after reopening shows.
		assertEquals(1, store.addRecord(new byte[] { 9, 1, 2, 9 }, 1, 2));
		assertEquals(2, store.addRecord(new byte[] { 3 }, 0, 1));
		// The replacement may differ in length from the record it replaces.
		store.setRecord(2, new byte[] { 4, 5 }, 0, 2);
		store.closeRecordStore();

		RecordStore reopened = RecordStore.openRecordStore("s", false);
		assertEquals(2, reopened.getNumRecords());
		assertArrayEquals(new byte[] { 1, 2 }, reopened.getRecord(1));
		assertArrayEquals(new byte[] { 4, 5 }, reopened.getRecord(2));
		// Ids continue after a reopen: the next id is 3, not 1.
		assertEquals(3, reopened.addRecord(new byte[] { 6 }, 0, 1));
	}

	@Test
	public void aMissingStoreIsNotMadeWithoutCreate() throws IOException {
		try {
			RecordStore.openRecordStore("missing", false);
			fail();
		} catch (FileNotFoundException e) {
		}
		// and the failed open left no store behind
		try {
			// This second attempt would succeed if the first one had left an empty store behind.
			RecordStore.openRecordStore("missing", false);
			fail();
		} catch (FileNotFoundException e) {
		}
	}

	@Test
	public void anOpenStoreCannotBeDeleted() throws IOException {
		RecordStore store = RecordStore.openRecordStore("open", true);
		store.addRecord(new byte[] { 1 }, 0, 1);
		try {
			// Catching IOException also accepts FileNotFoundException, which is a subclass of it.
			RecordStore.deleteRecordStore("open");
			fail();
		} catch (IOException e) {
		}
		store.closeRecordStore();
		// Once closed, the store can be deleted, and opening it without create then fails.
		RecordStore.deleteRecordStore("open");
		try {
			RecordStore.openRecordStore("open", false);
			fail();
		} catch (FileNotFoundException e) {
		}
	}
}
