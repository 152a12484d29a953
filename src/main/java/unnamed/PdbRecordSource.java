/*
 * Reads a Palm database file through a FileConnection as a header plus numbered records. The
 * constructor loads the 78-byte header and the 8-byte-per-record entry list into one array,
 * checking the record count against the file size. readChunk returns one record by going back to
 * the file start and skipping to that record's offset. Rewinding uses mark and reset when the
 * stream supports them; otherwise the file is closed and reopened on each read.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.file.FileConnection;

public final class PdbRecordSource implements ChunkSource
{
	private static final int HEADER_LENGTH = 78;
	private static final int RECORD_ENTRY_LENGTH = 8;
	private final String path;
	private final byte[] header;
	private final int recordCount;
	private final int fileSize;
	private InputStream stream;
	/**
	 * Static: once any stream lacks mark support, every later instance reopens the file instead of
	 * resetting.
	 */
	private static boolean useMark = true;
	private FileConnection connection;

	public PdbRecordSource(String path) throws IOException
	{
		this.path = path;
		connection = FileStore.openConnection(path);

		if(connection != null && connection.exists())
			{
			stream = connection.openInputStream();
			fileSize = (int) connection.fileSize();

			if(useMark && !stream.markSupported())
				{
				useMark = false;
				}

			if(useMark)
				{
				// A read limit of fileSize keeps the mark valid however far a later readChunk
				// reads.
				stream.mark(fileSize);
				}
			byte[] prefix = new byte[HEADER_LENGTH];
			int read = readFully(stream, prefix, 0, HEADER_LENGTH);

			if(read != HEADER_LENGTH)
				{
				disconnect();
				throw new IOException("Invalid PDB: unexpected end of file");
				}
			recordCount = PdbHeader.readRecordCount(prefix);

			// Each entry is 8 bytes, so the list cannot exceed what follows the header: a
			// 1078-byte file allows at most (1078 - 78) / 8 = 125 records.
			if(recordCount < 0 || recordCount > (fileSize - HEADER_LENGTH) / RECORD_ENTRY_LENGTH)
				{
				disconnect();
				throw new IOException("Invalid PDB: bad record count");
				}
			// Entries land at offset 78 of the full array and the prefix is copied in front
			// afterwards, so readHeader returns header and list in file order.
			int listRead = readFully(stream, header = new byte[HEADER_LENGTH + recordCount * RECORD_ENTRY_LENGTH], HEADER_LENGTH,
					recordCount * RECORD_ENTRY_LENGTH);

			if(listRead != recordCount * RECORD_ENTRY_LENGTH)
				{
				disconnect();
				throw new IOException("Invalid PDB: unexpected end of file");
				}
				System.arraycopy(prefix, 0, header, 0, HEADER_LENGTH);
			}
			else
			{
			if(connection != null)
				connection.close();
			throw new IOException("Invalid path");
			}
	}

	/** Reads until len bytes are in or the stream ends; returns the count read. */
	private static int readFully(InputStream in, byte[] b, int off, int len) throws IOException
	{
		int n = 0;
		for(int r; n < len && (r = in.read(b, off + n, len - n)) > 0; n += r) { }
		return n;
	}

	public final void disconnect()
	{
		try
			{
			stream.close();
			connection.close();
			}
		catch(IOException ex) { }
	}

	public final byte[] readHeader()
	{
		return header;
	}

	/**
	 * Returns the bytes from record i's offset up to the next record's offset, or up to the file
	 * end for the last record. An out-of-range index, an offset outside the file or any read
	 * failure gives null.
	 */
	public final byte[] readChunk(int i)
	{
		byte[] record;

		if(i < 0 || i >= recordCount)
			{
			return null;
			}

		if(useMark)
			{
			try
				{
				stream.reset();
				}
			catch(IOException ex)
				{
				return null;
				}
			}
		else
			{
			try
				{

				stream.close();
				connection.close();
				connection = FileStore.openConnection(path);
				stream = connection.openInputStream();
				}
			catch(IOException ex)
				{
				return null;
				}
			}
		try
			{
			int offset = PdbHeader.readRecordOffset(header, i);
			int next;

			if(i >= recordCount - 1)
				{
				next = fileSize;
				}
			else
				{
				next = PdbHeader.readRecordOffset(header, i + 1);
				}

			if(offset < 0 || next < offset || next > fileSize)
				{
				return null;
				}
			record = new byte[(next - offset)];
			// skip may move fewer bytes than asked, so it repeats until the offset is reached. A
			// zero or negative result ends the read with null.
			for(long left = offset, s; left > 0; left -= s)
				{
				if((s = stream.skip(left)) <= 0)
					{
					return null;
					}
				}
			if(readFully(stream, record, 0, record.length) != record.length)
				{
				return null;
				}
			}
		catch(IOException ex)
			{
			return null;
			}
		return record;
	}

	public final int getContentLength()
	{
		return fileSize;
	}

	public final int getRecordCount()
	{
		return recordCount;
	}
}
