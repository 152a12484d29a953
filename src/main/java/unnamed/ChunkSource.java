package unnamed;

/**
 * Numbered chunks of one stored book: the PDB header and its records, from a file or a record
 * store.
 */
public interface ChunkSource
{
	/** The PDB header with its record list. */
	byte[] readHeader();

	/** Record i (0 is the book's record 0); null when it cannot be read. */
	byte[] readChunk(int i);

	/** Size in bytes. */
	int getContentLength();

	/** The number of records. */
	int getRecordCount();

	void disconnect();
}
