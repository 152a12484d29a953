package unnamed;

import java.io.EOFException;
import java.util.Vector;

/**
 * Searches a sorted index: a master record at offset, index records at offset+1..offset+count,
 * then text records after them. Positions are int arrays of {record, entry}; record numbers are
 * one-based from the master.
 */
public final class IndexSearcher {

	/** Current record block reader (null if record n is not loaded) */
	private SortedIndexReader recordBlock;

	/** Header of the mdbx in question */
	public final IndexHeader header;

	/** Current entry record number (-1 == no record) */
	private int currentRecord;

	/** Id of the master record in the file */
	private final int offset;

	/** Used to read MBP records */
	private final ChunkSource source;

	/** The opened sub-mdbx, or null */
	private IndexSearcher subIndex;

	/** Buffer for the last text read from a MBP record */
	private byte[] textBuffer;

	/** Number (index) of the MBP record stored in textBuffer */
	private int textBufferId = -1;

	/**
	 * Init an IndexSearcher object. It gets some basic info on a mdbx
	 * (how many records there are, Huffman init stuff) and keeps it in memory.
	 *
	 * @param inRecSrc		record source from which to read
	 * @param inPos			id of the master record (MBP records index from 0)
	 *
	 * @exception ParseException		when non MDBX records
	 */
	public IndexSearcher(ChunkSource inRecSrc, int inPos) throws ParseException {
		// The source is kept so sub-indexes opened later read from the same chunk source.
		source = inRecSrc;
		// The master record is read before offset is set; a null or malformed record is left for
		// IndexHeader to reject through isValid.
		byte[] record = source.readChunk(inPos);

		// id of the master record (the index records follow it)
		offset = inPos;

		// set header
		header = new IndexHeader(record);

		// make sure that it's from mdbx file
		if(!header.isValid()) {

			// record tables init failed
			throw new ParseException("error init master");
		}

		// reset current record
		currentRecord = -1;

		// reset index
		recordBlock = null;

		// reset sub-mdbx
		subIndex = null;
	}

	/**
	 * Open sub mdbx
	 *
	 * @param in_subid	id of the subindex record (MBP records index from 0)
	 */
	public final boolean openSubIndex(int in_subid) {
		// a record with negative index can't be a sub-mdbx
		if(in_subid < 0) {
			// No sub-index is opened, so any previously opened subIndex stays as it was.
			return false;
		}

		// try to open record as mdbx
		try {
			// A failed attempt still overwrites subIndex, so any previous sub-index is dropped on
			// every failure path.
			subIndex = new IndexSearcher(source, in_subid);
		}
		catch (ParseException e) {
			subIndex = null;
			return false;
		}

		// we must be sure this mdbx is indeed a sub-mdbx
		if (subIndex.header.keyKind != 2) {
			// Only type 2 headers are accepted as sub-indexes; anything else clears subIndex.
			subIndex = null;
			return false;
		}
		return true;
	}

	/** Test if (rec,ent) is a valid entry. If not, throws a ParseException */
	private void checkEntry(int rec, int ent) throws ParseException {
		// Loads rec if needed, so after this call recordBlock always belongs to rec. Negative ent
		// is not rejected here.
		loadRecord(rec);
		// Only the upper bound is checked; ent must be below the record's entryCount.
		if (!(ent < recordBlock.entryCount)) {
			throw new ParseException("bad entry requested in the record index");
		}
		return;
	}

	/**
	 * Load a new master record in memory if needed (index rec is != from current1)
	 * Throws a ParseException if anything fails.
	 *
	 * @param rec	the index of the record to load (ZERO based)
	 */
	private void loadRecord(int rec) throws ParseException {
		// only if this record index is new
		if (rec != currentRecord) {
			// currentRecord names rec only once its block is loaded, so a failed read is retried
			// by the next call with the same rec.
			currentRecord = -1;
			byte[] record;

			// read record
			if ((record = source.readChunk(offset + rec)) == null) {
				throw new ParseException("bad record index");
			}

			// init record table
			recordBlock = new SortedIndexReader(record);

			// make sure everything went fine
			if(!recordBlock.isValid()) {
				throw new ParseException("index init exception");
			}
			currentRecord = rec;
		}
	}

	/**
	 * Parse records to go forward or backwards.
	 *
	 * @param pos: [0] = record no (MBP Nx entry), [1] = entry no (data item)
	 * @param inc	number of entries to move by
	 *
	 * @return boolean	stating if we got the record
	 */
	public final boolean advance(int[] pos, int inc) {
		// Works on local copies and writes pos back only on success, so pos is untouched when
		// false is returned.
		int lRec = pos[0];
		int lEnt = pos[1];

		// modify the record and entry to get the next entry
		lEnt += inc;

		// if we need to go backward first
		if (lEnt < 0) {
			// The header is indexed from zero while records are one-based, so the record before
			// lRec is header index lRec-2. Example: pos {3,-2}: adds the entry count of header
			// index 1 (record 2); with 10 entries the result is {2,8}.
			for (int i = lRec - 1 - 1; i >= 0; i--) {
				try {
					// recordEntryCount(i) is taken as the entry count of index record i+1.
					lEnt += header.recordEntryCount(i);
				} catch (EOFException e) {
					return false;
				}

				// update the record number
				lRec--;

				// if ok, we found the record
				if (lEnt >= 0) {
					pos[0] = lRec;
					pos[1] = lEnt;
					return true;
				}
			}
			// the entry was not found
			return false;
		} else {
			// Starts at header index lRec-1, the current record, and walks forward subtracting
			// each record's count until lEnt fits. Example: {1,12} with counts 10,10 gives {2,2}.
			for (int i = lRec - 1; i < header.entryCount; i++) {
				try {
					// get current record data
					int records = header.recordEntryCount(i);

					// if the entry is in this record, we found it
					if (lEnt < records) {
						pos[0] = lRec;
						pos[1] = lEnt;
						return true;
					}

					// else, go to the next record
					lEnt -= records;

					// update the record number
					lRec++;
				} catch (EOFException e) {
					return false;
				}
			}

			// the entry was not found
			return false;
		}
	}

	/**
	 * Parse records to search the requested entry.
	 *
	 * @param inRec	MBP Nx record
	 * @param inEnt	data item
	 *
	 * @return boolean	stating if we got the record
	 */
	public final boolean seekAt(int inRec, int inEnt) throws ParseException {
		// get from (inRec,inEnt)
		return advance(new int[] {inRec, inEnt}, 0);
	}

	/**
	 * Parse records to search the next entry.
	 *
	 * @param inRec	MBP Nx record
	 * @param inEnt	data item
	 *
	 * @return boolean	stating if we got the record
	 */
	public final boolean seekFrom(int inRec, int inEnt) {
		// get from (inRec,inEnt+1)
		return advance(new int[] {inRec, inEnt}, 1);
	}

	/**
	 * Parse records to search the next entry.
	 * This function use the array version.
	 *
	 * @param pos: [0] = record no (MBP Nx entry), [1] = entry no (data item)
	 *
	 * @return boolean	stating if we got the record
	 */
	public final boolean seekForward(int[] pos) {
		// get from (inRec,inEnt+1)
		return advance(pos, 1);
	}

	/**
	 * Parse records to search the previous entry
	 * This function use the entry version.
	 *
	 * @param pos: [0] = record no (MBP Nx entry), [1] = entry no (data item)
	 *
	 * @return boolean	stating if we got the record
	 */
	private boolean seekBackward(int[] pos) {
		// Moves one entry back, crossing into earlier records when the entry index goes negative.
		return advance(pos, -1);
	}

	/**
	 * Search for values corresponding to a text. More priority
	 * is given to the beginning of the text used in search function.
	 *
	 * @param inText		text to search for
	 * @param inPosition	destination array for the position of the entry ([0]=record number,[1]=entry in record)
	 * @param inFull		if the found entry is returned without moving over the other matching entries
	 * @param inBackwards	if we move backwards (else forwards) over the matching entries
	 *
	 * @return boolean	stating if we got the position
	 */
	public final boolean search(String inText, int[] inPosition, boolean inFull, boolean inBackwards) throws ParseException {
		// convert inText to a raw byte array
		byte[] iText = CharTables.encodeString(inText);

		// check for compression
		if (header.codeTableOffset != 0) {
			// The query is passed through the header's conversion so it is compared in the same
			// form as the stored keys.
			iText = header.decompress(iText, 0, iText.length, true);
		}

		// Direct byte search; the text is already in the stored key form.
		return searchBytes(iText, inPosition, inFull, inBackwards);
	}

	/**
	 * Search for values corresponding to a text. More priority
	 * is given to the beginning of the text used in search function.
	 *
	 * @param inText		data to search for (uncompressed)
	 * @param inPosition	destination array for the position of the entry ([0]=record number,[1]=entry in record)
	 * @param inFull		if the found entry is returned without moving over the other matching entries
	 * @param inBackwards	if we move backwards (else forwards) over the matching entries
	 *
	 * @return boolean	stating if we got the position
	 */
	private boolean searchBytes(byte[] inText, int[] inPosition, boolean inFull, boolean inBackwards) throws ParseException {
		try {
			// search gives a zero-based header index; it is clamped to the last record so a key
			// past the end still probes the final record.
			int position = header.search(inText, header);
			if (position >= header.entryCount) {
				position = header.entryCount - 1;
			}

			// +1 turns the zero-based header index into a record number counted from the master.
			inPosition[0] = position+1;
			loadRecord(inPosition[0]);
			// search returns the insertion point, which may equal entryCount when the key is
			// beyond every entry of the record.
			inPosition[1] = recordBlock.search(inText, header);

			// if we searched with search() after the last entry, we failed
			if (inPosition[1] >= recordBlock.entryCount) {

				return false;
			}

			// if the found entry does not match the text, we failed
			if ((recordBlock.compareAt(inText, inPosition[1], header) == 0) == false) {

				return false;
			}
		} catch (EOFException e) {

			// search failed
			throw new ParseException("An error occur during the search");
		}

		// if we want the found entry itself, we just return it
		if (inFull) {

			return true;
		}

		// We must move to the last matching entry in the search direction
		// Current position
		int[] np = new int[] {inPosition[0], inPosition[1]};

		// Loop for search
		boolean done = false;
		// Walks in the requested direction while neighbours hold the same key, so inPosition ends
		// on the first (backwards) or last (forwards) equal entry.
		while (!done) {
			// get next entry, exit if no more
			try {
				// The loop ends when step returns false or a read fails.
				done=!step(np, !inBackwards);
			} catch (EOFException e) { done = true; }

			if (!done) {

				// save results
				inPosition[0] = np[0];
				// Only positions confirmed to match are copied back.
				inPosition[1] = np[1];
			}
		}
		return true;
	}

	/**
	 * Searches for values corresponding to a text. The results
	 * are stored in resultList, synchronously.
	 *
	 * @param inText		text to search for
	 * @param resultList	the list to put the found positions
	 *
	 * @return boolean	stating if we got the position
	 */
	public final boolean searchAll(String inText, Vector resultList, boolean insertSubs) throws ParseException {
		// convert inText to a raw byte array
		byte[] iText = CharTables.encodeString(inText);

		// check for compression
		if (header.codeTableOffset != 0) {
			// Same conversion as in search, so both entry points compare in one form.
			iText = header.decompress(iText, 0, iText.length, true);
		}

		// Results are int arrays appended to resultList; callers cast elements back to int[].
		return collectMatches(iText, resultList, insertSubs);
	}

	/**
	 * Search for values corresponding to a text. The results
	 * are stored in resultList, synchronously.
	 *
	 * @param iBText		data to search for (uncompressed)
	 * @param resultList	the list to put the found positions
	 *
	 * @return boolean	stating if we got the position
	 */
	private boolean collectMatches(byte[] iBText, Vector resultList, boolean insertSubs) throws ParseException {
		// position of the first entry
		int[] firstPos = new int[3];

		// some flags
		boolean success = false;

		// Section Parser
		BlockReader indexes = new BlockReader(this);

		// Search for the entry
		// if we found it
		if (searchBytes(iBText, firstPos, false, true)) {
			// group of the entries found in this mdbx
			firstPos[2] = 2;

			// report found items
			success = true;

			// get all position which matches
			try {
				// Searching backwards first means collectRange starts from the first matching
				// entry and walks forward over all of them.
				collectRange(firstPos, resultList, indexes);
			} catch (ParseException e) {
			} catch (EOFException e) {
			}
		}

		// if we didn't want to check in index Lookup, we are done
		if (!insertSubs) {
			// Without insertSubs the sub-index is never consulted, even if one is open.
			return success;
		}

		// 0 means nothing further, 1 a sub-index with tags 11 or 7, 2 only tag 27.
		int indexStatus = checkSubIndexFlags();
		
		switch(indexStatus) {

			// Errors from the sub-index walk are swallowed; results added before the error stay in
			// the list.
			case 1: // if one of 11,7 exists, turbo search

				// call turbo method
				try {
					success |= collectSubMatches(iBText, resultList, indexes);
				}
				catch (ParseException e) {}
				catch (EOFException e) {}
				break;

			// fallback always returns false, so this case never changes success.
			case 2: // if 27 exists only, simple search

				// call simple method
				success |= fallback();
				break;
		}

		// return
		return success;
	}

	/**
	 * Get all entries from (firstPos) on, which match the first found entry
	 * @param firstPos	Position of the first entry in the current mdbx
	 * @param parserIndex	Parser for sections
	 *
	 * The function adds every matching entry that is not already in the list.
	 */
	private void collectRange(int[] firstPos, Vector resultList, BlockReader parserIndex) throws ParseException, EOFException {
		// some flags
		boolean done = true;

		// current position
		int[] cpos = new int[] {firstPos[0], firstPos[1]};

		// loop through items
		while (done) {
			// check for less and more signs
			int[] tempPos = new int[3];
			// Each result is a fresh array {record, entry, group}; the group is copied from
			// firstPos[2].
			tempPos[0] = cpos[0];
			tempPos[1] = cpos[1];
			tempPos[2] = firstPos[2];

			// findNext may rewrite tempPos before it is stored, so duplicates are checked on the
			// rewritten position.
			parserIndex.findNext(tempPos, (byte) 25);

			// suppose that (group,mdbx,position) is unique
			// but search for doublons
			boolean ok = true;

			// Duplicates are compared on record and entry only; the group slot is ignored. The
			// scan is linear, so adding n results costs O(n²).
			for (int i = 0; i < resultList.size(); i++) {
				int[] aTempPos = (int[]) resultList.elementAt(i);

				// if we found a doublon, don't add
				if (tempPos[0] == aTempPos[0] && tempPos[1] == aTempPos[1]) {
					ok = false;
				}
			}

			// if doesn't already exists, we add to the collectBuffer
			if (ok) {
				resultList.addElement(tempPos);
			}

			// update status
			try {
				// Ends when the next entry no longer equals the current one or when a read fails.
				done = step(cpos, true);
			} catch (EOFException e) { done = false; }
			catch (ParseException e2) { done = false; }
		}
	}

	/**
	 * Check which kind of search the sub index allows.
	 *
	 * @return 0 for no sub index, 1 for turbo search, 2 for simple search
	 */
	private int checkSubIndexFlags() {
		// if we didn't found a section index
		if (subIndex == null) {

			// return 0 for no subIndex
			return 0;
		}

		// set parser
		BlockReader parser = new BlockReader(subIndex);

		// All three tags are looked up on record 1, entry 0 of the sub-index.
		boolean simple = parser.find(1, 0, (byte) 27);

		boolean turbo = parser.find(1, 0, (byte) 11);
		turbo |= parser.find(1, 0, (byte) 7);

		// Turbo wins when both kinds of tag exist.
		if (turbo) {

			return 1; // turbo search
		}

		if (simple) {

			return 2; // simple search
		}

		// else, no subIndex
		return 0;
	}

	/**
	 * Final all entries in SubIndex.
	 *
	 * The function get all items in subIndex,
	 * and completely search them in the mdbx.
	 */
	private boolean collectSubMatches(byte[] text, Vector resultList, BlockReader parserIndex) throws ParseException, EOFException {
		// flags
		boolean success = false;
		// end is set only after the empty suffix has been tried, so the loop always runs for e =
		// size-2 down to 0.
		boolean end = false;
		boolean isNew = false;

		// offsets read from the sub index
		int[] offsets = new int[]{};

		// check for null index
		if (subIndex == null) {
			return false;
		}

		// get the index corresponding item in sim index
		int size = computeMatchLength(text);

		// too short to search
		if (size <= 2) { return false; }

		// limit the length
		if (size > 256) { size = 256; }

		// current search location in Index
		int[] subpos = new int[2];

		// section parsers
		BlockReader parser = new BlockReader(subIndex); // entry parser
		// parserMarks is positioned on the found entry, but its result is not read below.
		BlockReader parserMarks = new BlockReader(subIndex); // marks parser

		// try every suffix of the text, from the longest to the empty one
		for (int e = ((size - 2)); end == false; e--) {
			// correction
			byte[] sText = new byte[e];
			// sText is the last e bytes of the first size bytes. Example: size 6, e 4 copies
			// text[2..5].
			System.arraycopy(text, (size - e), sText, 0, e);

			boolean match;

			try {
				// Searching the sub-index backwards lands subpos on its first entry equal to the
				// suffix.
				match = subIndex.searchBytes(sText, subpos, false, true);
			} catch (ParseException ex) {
				match = false;
			}

			// if we found it, insert
			if (match) {
				// position localization
				int matchEntry = subpos[1];
				// subpos[0] is the record and subpos[1] the entry of the match in the sub-index.
				int matchRecord = subpos[0];

				boolean tagsLeft = true;

				// position the marks parser on the found entry
				parserMarks.find(matchRecord, matchEntry, (byte) 24);

				// first the offsets of state 7, then those of state 11
				int tag = 7;

				// Runs twice: first for tag 7 offsets, then for tag 11.
				while (tagsLeft != false) {
					// get the first offsets of the current state
					boolean reading = parser.find(subpos[0], subpos[1], (byte) tag);

					// readValues yields {length, packed offset}, as passed to readText below; null
					// ends the list.
					if (reading && (offsets = parser.readValues(true)) == null) {
						reading = false;
					}

					// parse mdbx at this offset
					while (reading == true) {
						// if there is a correction present
						byte[] readBytes = null;

						// read entry
						if ((readBytes = subIndex.readText(offsets[1], offsets[0])) != null) {
							// add to text buffer the entry offset
							byte[] fText = new byte[(size - e) + readBytes.length];
							// The candidate key is the text's unmatched prefix followed by the
							// text read from the sub-index.
							System.arraycopy(text, 0, fText, 0, (size - e));
							System.arraycopy(readBytes, 0, fText, (size - e), readBytes.length);

							// Search for first position of target using firstPos string:
							int[] firstPos = new int[2];

							// if we found it we add every matching strings
							boolean done = searchBytes(fText, firstPos, false, true);

							// if we found an entry
							while (done) {
								// current position
								int[] cpos = new int[]{firstPos[0], firstPos[1], 3};

								// Results from this path carry group 3, distinct from group 2 in
								// collectMatches.
								boolean ok = false;

								// Check if it's not outside guides
								ok = parserIndex.findNext(cpos, (byte) 25);

								// if we did not found a low, we add the item
								if (!ok) {
									// suppose that (group,mdbx,position) is unique
									// but search for doublons
									isNew = true;

									// Same record/entry duplicate test as collectRange.
									for (int i = 0; i < resultList.size(); i++) {
										int[] aTempPos = (int[]) resultList.elementAt(i);

										// if we found a doublon, don't add
										if (cpos[0] == aTempPos[0] && cpos[1] == aTempPos[1]) {
											isNew = false;
										}
									}

									// if doesn't already exists, we add to the result
									if (isNew) {
										resultList.addElement(cpos);
										success = true;
									}
								}

								// go to next position
								try {
									// An EOFException stops the walk; a ParseException propagates
									// out of the method.
									done = step(firstPos, true); 
								} catch (EOFException ex) { done = false; }
							}
						}

						// read next offset
						if ((offsets = parser.readValues(true)) == null) {
							reading = false;
						}
					}


					// Switches from tag 7 to tag 11, then ends the loop after tag 11.
					if (tag == 7)
						tag = 11;
					else {
						tagsLeft = false;
					}
				}
			}

			// stop after the empty suffix
			end = e == 0;
		}

		// success is true only if at least one new position was added from the sub-index.
		return success;
	}

	/**
	 * Always returns false and adds nothing.
	 */
	private static boolean fallback() {

		boolean success = false;

		return success;
	}

	// get greatest match for text in table
	private int computeMatchLength(byte[] iText) {
		// The result is 0 when every byte is a zero entry in the table, including for empty input.
		int size = 0;
		byte[] table = header.getDictTable();

		int max = table.length;
		int code;

		for (int i = 0; i < iText.length; i++) {
			// Masked to 0..255 so bytes above 127 do not index the table with a negative value.
			code = 0xFF & (int) iText[i];

			// if (char isnt found)
			if (code >= max || table[code] != 0) {
				size = i + 1;
			}
		}
		return size;
	}

	/**
	 * Parse records to search the next/previous entry
	 * This function use the entry version.
	 * Note: pos is a variable used in various other functions
	 *
	 * @param pos:	[0] = record no (MBP Nx entry), [1] = entry no (data item)
	 * @param forward	search forward or not
	 *
	 * @exception ParseException		if found an error
	 *
	 * @return boolean	stating if we found the item
	 */
	private boolean step(int[] pos, boolean forward) throws ParseException, EOFException {
		// test curPos
		checkEntry(pos[0], pos[1]);

		// get the real entry
		byte[] match = recordBlock.readEntry(pos[1], header);

		// search kind
		if (forward) {
			// go to (position + 1)
			if (seekForward(pos) == false) {
				return false;
			}
		}
		else {
			// go to (position - 1)
			if (seekBackward(pos) == false) {
				return false;
			}
		}

		checkEntry(pos[0], pos[1]);

		// return comparison with original entry
		return recordBlock.compareAt(match, pos[1], header) == 0;
	}

	/**
	 * Read the text of an entry for a record block
	 *
	 * @param offset	The offset within the block of the text
	 * @param len		The length of text in the block
	 *
	 * @return the text
	 */
	private byte[] readText(int offset, int len) {
		// text where we store the result
		byte[] rText = new byte[len];

		// the record and the offset of text (the MBP record is the real offset
		// since the MBP records numbers are padded to fit their real numbers)
		int noRecord = offset >>> 16;
		// The packed offset holds the text record number in the high 16 bits and the byte offset
		// in the low 16. Example: 0x00020010 is record 2, byte 16.
		int offsetRecord = offset & 0xFFFF;

		// if the record number does not exist
		if (noRecord >= header.textRecordCount) {

			// header.textRecordCount bounds the text record number here.
			return null;
		}

		// if the record with the text is not already load
		noRecord += (header.entryCount + 1) + this.offset;

		// Only one text record is cached; alternating reads between two records reload each time.
		if (noRecord != textBufferId) {

			// update record number in memory
			textBufferId = noRecord;

			// load record
			textBuffer = source.readChunk(textBufferId);
		}

		// if the record cannot be read or the requested text is not inside it
		if (textBuffer == null || offsetRecord + len > textBuffer.length) {

			// A text ending exactly at the end of the record is inside it.
			return null;
		}

		// read text
		for (int i = 0; i < rText.length; i++) {
			rText[i] = textBuffer[offsetRecord + i];
		}

		return rText;
	}

	/**
	 * Read an entire record (used for auxiliary indexes)
	 *
	 * @param inPos		id of the record
	 *
	 * @return the corresponding record block
	 *
	 * @exception ParseException gets raised if any error
	 */
	public final SortedIndexReader getRecord(int inPos) throws ParseException {
		// do we need to load it?
		if (inPos == currentRecord) {

			// A cached block is returned shared; a new one is built without replacing the cache.
			return recordBlock;
		}
		else {
			// load record
			byte[] record;

			// read record
			if ((record = source.readChunk(offset + inPos)) != null) {
				// set record table
				SortedIndexReader block = new SortedIndexReader(record);

				// make sure everything is fine
				if (block.isValid()) {

					return block;
				}
				else {
					throw new ParseException("index init exception");
				}
			}
			else {
				throw new ParseException("bad record index");
			}
		}
	}

	/** Get the string (raw) stored in an entry of the index
	 *
	 * @param inRec index of MBP record
	 * @param inEnu index of entry in the record
	 *
	 * @exception ParseException	if entry is invalid
	 */
	public final String readString(int inRec, int inEnu) throws ParseException {
		// test entry
		checkEntry(inRec, inEnu);

		// read text
		try {
			// Entries whose reads run past the data give null instead of an exception.
			return recordBlock.readText(inEnu, header);
		} catch (EOFException e) {
			return null;
		}
	}
}
