/*
 * Collects stateless helpers: fixed-point trigonometry, one-record storage in RMS, and text
 * loading. readRecord, writeRecord and deleteSavedGame all work on record 1 of a named store, so
 * whatever writeRecord stores, readRecord returns. readTexts splits a language file into its
 * lines, and replaceText substitutes one piece of text for another in such a line.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

/**
 * Static helpers: sine and cosine in whole degrees, the record stores that hold one record each,
 * and the language files.
 */
public final class MathUtil {

	/**
	 * @param degrees Angle in whole degrees, negative too.
	 * @return the sine scaled by 10000.
	 */
	public static int sin(int degrees) {
		// floor(x + 0.5) rounds half up: sin 45° × 10000 = 7071.07 gives 7071, and sin 30° gives
		// 5000.
		return (int) Math.floor(Math.sin(Math.toRadians(degrees)) * 10000 + 0.5);
	}

	/**
	 * @param degrees Angle in whole degrees, negative too.
	 * @return the cosine scaled by 10000.
	 */
	public static int cos(int degrees) {
		// Shifting by 90 degrees turns sine into cosine, so cos(0) = sin(90) = 10000.
		return sin(degrees + 90);
	}

	/**
	 * @param name The record store.
	 * @return a stream over the store's record, or null where the store or its record is missing.
	 */
	public static DataInputStream readRecord(String name) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			// Only record 1 is read. A missing store or record throws, and that ends in null.
			byte[] data = store.getRecord(1);
			store.closeRecordStore();
			return new DataInputStream(new ByteArrayInputStream(data));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Stores the bytes as the store's record, creating the store where it is missing.
	 * 
	 * @param name The record store.
	 * @param bytes The record.
	 * @throws Exception when the store can't be written.
	 */
	public static void writeRecord(String name, ByteArrayOutputStream bytes) throws Exception {
		byte[] data = bytes.toByteArray();
		RecordStore store = RecordStore.openRecordStore(name, true);
		// The first record added to a fresh store gets id 1, the id readRecord reads. Later writes
		// overwrite it.
		if (store.getNumRecords() == 0) {
			store.addRecord(data, 0, data.length);
		} else {
			store.setRecord(1, data, 0, data.length);
		}
		store.closeRecordStore();
	}

	/**
	 * Deletes the record store; nothing happens where it is missing.
	 * 
	 * @param name The record store.
	 */
	public static void deleteSavedGame(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
			// no such store
		}
	}

	/**
	 * Reads a language file: UTF-8 text, one entry a line.
	 * 
	 * @param in The file.
	 * @return the entries in file order.
	 */
	public static String[] readTexts(InputStream in) {
		try {
			String text = new String(ResourceLoader.readAll(in), "UTF-8");
			int count = 0;
			// Only newlines are counted, so text after the last newline is dropped: "a\nb" gives
			// the single entry "a". The file must end with a newline to keep its last line.
			for (int i = text.indexOf('\n'); i != -1; i = text.indexOf('\n', i + 1)) {
				count++;
			}
			String[] texts = new String[count];
			int start = 0;
			for (int i = 0; i < count; i++) {
				int end = text.indexOf('\n', start);
				// Only the newline itself is cut, so a carriage return before it stays in the
				// entry.
				texts[i] = text.substring(start, end);
				start = end + 1;
			}
			return texts;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * @return the text with every occurrence of from replaced by to.
	 */
	public static String replaceText(String text, String from, String to) {
		int i = text.indexOf(from);
		while (i != -1) {
			text = text.substring(0, i) + to + text.substring(i + from.length());
			// The search resumes after the inserted text, so a replacement that contains from is
			// not replaced again: "a" to "aa" in "aa" gives "aaaa".
			i = text.indexOf(from, i + to.length());
		}
		return text;
	}
}
