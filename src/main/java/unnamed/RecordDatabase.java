package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Provides a simplified manner of accessing, manipulating and saving sequential databases contained in the palm PDB file format.
 * 
 */
public final class RecordDatabase {
	/**
	 * When null, addRecord appends at the end instead of inserting in sorted position.
	 */
	private final ByteComparator indexer; // used for sorting. Optional
	private final String recordName; // file name
	private final Repository store; // persistence
	private final String dbType, dbName; // PDB header info
	private boolean dirty; // for the save method
	private int nextKey; // used in PDB format
	/**
	 * Maps record key (Integer) to a one-element int[] holding the record's current index; the
	 * array is shared so index shifts can update it in place.
	 */
	private final Hashtable keyIndex;
	private final Vector records; // a Vector of byte[]

	/**
	 * @param store
	 *            the persistence mechanism
	 * @param recordName
	 *            the PDB file name
	 * @param dbName
	 *            the database name
	 * @param dbType
	 *            the application type
	 * @param indexer
	 *            the comparator for sorting. Can be null
	 */
	public RecordDatabase(Repository store, String recordName, String dbName,
			String dbType, ByteComparator indexer) {
		this.recordName = recordName;
		this.store = store;
		this.dbName = dbName;
		this.dbType = dbType;
		this.indexer = indexer;
		this.records = new Vector();
		this.keyIndex = new Hashtable();
		// Loading happens in the constructor, so a read failure leaves an empty database rather
		// than throwing.
		load(store.openEntry(recordName));
	}

	// private implementation of loading a database
	private void load(ChunkSource handle) {
		dirty = false;
		try {
			byte[] h = handle.readHeader();
			// A name or type mismatch marks the database dirty so the next save rewrites the
			// header with this instance's values.
			if (!dbName.equals(PdbHeader.readName(h)))
				dirty = true;
			if (!dbType.equals(PdbHeader.readType(h)))
				dirty = true;
			nextKey = PdbHeader.readUniqueId(h);
			int count = PdbHeader.readRecordCount(h);
			records.ensureCapacity(count);
			for (int i = 0; i < count; i++) {
				// Keys come from the stored record attributes; a duplicate key overwrites the
				// earlier mapping, leaving that record reachable only by index.
				keyIndex.put(new Integer(PdbHeader.readRecordAttributes(h, i)),
						new int[] { i });
				records.addElement(handle.readChunk(i));
			}
		} catch (Exception e) {
			records.removeAllElements();
			keyIndex.clear();
			nextKey = 0;
		} finally {
			if (handle != null)
				handle.disconnect();
		}
	}

	/**
	 * Clears all records in the database
	 */
	public final void clear() {
		dirty = true;
		records.removeAllElements();
		keyIndex.clear();
		nextKey = 0;
	}

	/**
	 * Returns the number of records in the database
	 *
	 * @return the number of records in the database
	 */
	public final int getCount() {
		return records.size();
	}

	/**
	 * Returns the indexed record
	 *
	 * @param index
	 *            the sequential record index
	 * @return the byte[] data of the indexed record
	 * @throws ArrayIndexOutOfBoundsException
	 *             if index >= getCount()
	 */
	public final byte[] getRecord(int index) throws ArrayIndexOutOfBoundsException {
		return (byte[]) records.elementAt(index);
	}

	/**
	 * Returns a record given its unique key. The key must exist
	 *
	 * @param key
	 *            the record's unique key
	 * @return the record data (byte[])
	 */
	public final byte[] getRecordByKey(int key) {
		return (byte[]) records.elementAt(((int[]) keyIndex.get(new Integer(
				key)))[0]);
	}

	/**
	 * Finds the unique key of a record given its index
	 *
	 * @param index
	 *            the sequential index of the record
	 * @return the 3 byte value used in the PDB file spec as a record key, or -1
	 *         if no record has this index
	 */
	public final int findKey(int index) {
		// Linear scan over all keys, so the cost grows with the record count.
		Enumeration en = keyIndex.keys();
		Integer key;
		while (en.hasMoreElements())
			if (((int[]) keyIndex.get(key = (Integer) en.nextElement()))[0] == index)
				return key.intValue();
		return -1;
	}

	/**
	 * Removes a record
	 *
	 * @param key
	 *            the record's unique 3-byte value in its attributes
	 */
	public final void removeRecord(int key) {
		Enumeration en;
		int[] temp;
		// Throws NullPointerException if the key is unknown.
		dirty = true;
		int index = ((int[]) keyIndex.get(new Integer(key)))[0];
		records.removeElementAt(index);
		// Every index above the removed one shifts down by one to match the Vector after
		// removeElementAt.
		en = keyIndex.elements();
		while (en.hasMoreElements())
			if ((temp = (int[]) en.nextElement())[0] > index)
				temp[0]--;
		keyIndex.remove(new Integer(key));
	}

	/**
	 * Assigns a record
	 *
	 * @param rec
	 *            the record data
	 * @param index
	 *            the sequential record index
	 */
	public final void setRecord(byte[] rec, int index) throws ArrayIndexOutOfBoundsException {
		this.dirty = true;
		records.setElementAt(rec, index);
	}

	/**
	 * Assigns a record
	 *
	 * @param record
	 *            the record data
	 * @param key
	 *            the record's unique key
	 */
	public final void setRecordByKey(byte[] record, int key) throws ArrayIndexOutOfBoundsException {
		this.dirty = true;
		// Throws NullPointerException for an unknown key.
		records.setElementAt(record, ((int[]) keyIndex.get(new Integer(key)))[0]);
	}

	/**
	 * Adds a record. If a comparator is listed in the constructor, it will add
	 * it in the appropriate sequential location to maintain sorting of the
	 * database. Otherwise appends record to end of database
	 *
	 * @param record
	 *            the record data
	 * @return the unique key given to the record
	 */
	public final int addRecord(byte[] record) {
		dirty = true;

		int index;
		if (indexer != null) {
			// find index to insert
			for (index = 0; index < records.size(); index++)
				if (indexer.compare((byte[]) records.elementAt(index), record) >= 1) {
					break; // found entry to insert before!
				}
			// increment keys with an index >= this record
			Enumeration en = keyIndex.elements();
			while (en.hasMoreElements()) {
				int[] temp = (int[]) en.nextElement();
				if (temp[0] >= index)
					temp[0]++;
			}
		} else
			index = records.size();
		records.insertElementAt(record, index);
		// Keys are never reused within a session; clear resets the counter to 0.
		keyIndex.put(new Integer(nextKey++), new int[] { index });
		return nextKey - 1;
	}

	// private implementation for building a database
	private byte[] buildHeader() {
		// get current time
		int now = (int) (System.currentTimeMillis() / 1000);

		// build header: 78 bytes of fixed fields, 8 bytes per record entry and 2 trailing bytes
		byte[] header = new byte[(80 + 8 * this
				.getCount())];

		byte[] s = dbName.getBytes();
		// The name field is truncated to 32 bytes.
		int len = s.length > 32 ? 32
				: s.length;
		System.arraycopy(s, 0, header, 0, len);
		header[36] = (byte) (now >> 24);
		header[36 + 1] = (byte) ((now >> 16) & 0xff);
		header[36 + 2] = (byte) ((now >> 8) & 0xff);
		header[36 + 3] = (byte) (now & 0xff);
		header[40] = (byte) (now >> 24);
		header[40 + 1] = (byte) ((now >> 16) & 0xff);
		header[40 + 2] = (byte) ((now >> 8) & 0xff);
		header[40 + 3] = (byte) (now & 0xff);
		// Throws if dbType encodes to fewer than 4 bytes.
		System.arraycopy(dbType.getBytes(), 0, header, 60, 4);
		System.arraycopy("MOBI".getBytes(), 0, header, 64, 4);
		header[68] = (byte) (nextKey >> 24);
		header[68 + 1] = (byte) ((nextKey >> 16) & 0xff);
		header[68 + 2] = (byte) ((nextKey >> 8) & 0xff);
		header[68 + 3] = (byte) (nextKey & 0xff);
		int count = this.getCount();
		header[76] = (byte) ((count >> 8) & 0xff);
		header[76 + 1] = (byte) (count & 0xff);
		int index, key;
		Enumeration en = keyIndex.keys();
		while (en.hasMoreElements()) {
			key = ((Integer) en.nextElement()).intValue();
			// Each 8-byte entry starts at 78; bytes 5..7 of the entry hold the 3-byte key, and
			// bytes 0..3 the data offset written below.
			index = 78
					+ (8 * ((int[]) keyIndex.get(new Integer(key)))[0]) + 5;
			header[index++] = (byte) ((key >> 16) & 0xff);
			header[index++] = (byte) ((key >> 8) & 0xff);
			header[index] = (byte) (key & 0xff);
		}
		int ptr = 78;
		// The first record's data starts right after the header, e.g. with 2 records at 80 + 16 =
		// 96.
		int position = header.length;
		for (int i = 0; i < count; i++) {
			// now update the offset in the record.
			header[ptr++] = (byte) (position >> 24);
			header[ptr++] = (byte) ((position >> 16) & 0xff);
			header[ptr++] = (byte) ((position >> 8) & 0xff);
			header[ptr++] = (byte) (position & 0xff);
			ptr += 4;
			// records are stored one after another behind the header
			position += ((byte[]) records.elementAt(i)).length;
		}
		return header;
	}

	/**
	 * Saves the database. Must call this method in order to write changes to
	 * the repository
	 *
	 * @return true if successful. false if the repository returned null when
	 * opening the entry
	 */
	public final boolean save() {
		if (dirty) {
			byte[] header = buildHeader();
			// The header is written first, then each record in index order, matching the offsets
			// computed in buildHeader.
			ByteSink sink = store.store(recordName, header);
			if (sink == null)
				return false;
			int count = this.getCount();
			for (int i = 0; i < count; i++) {
				if (!sink.accept((byte[]) records.elementAt(i))) {
					sink.finish();
					return false;
				}
			}
			sink.finish();
			// Cleared only after a complete write; if store returns null or a write fails, dirty
			// stays set.
			dirty = false;
			return true;
		}
		return true;
	}
}
