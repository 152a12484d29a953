/*
 * Serves a header and numbered chunks from an MIDP record store: record 1 is the header and chunk
 * i is record i + 2. The constructor opens an existing store without creating one. If the store or
 * its first record is missing, header stays null, and readChunk and getRecordCount then return
 * null and 0. On the first successful open it also stores the free space in
 * RecordStoreManager.sizeAvailable, where -1 means not yet measured.
 */
package unnamed;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordStoreSource implements ChunkSource
{
	private RecordStore store;
	public byte[] header;

	public RecordStoreSource(String name)
	{
		header = null;

		try
			{
			store = RecordStore.openRecordStore(name, false);
			}
		catch(RecordStoreException ex)
			{
			new StringBuffer("File not found (").append(name).append(")").toString();
			return;
			}

		try
			{

			header = store.getRecord(1);

			if(RecordStoreManager.sizeAvailable == -1)
				{
				RecordStoreManager.sizeAvailable = store.getSizeAvailable();
				}
			}
		catch(RecordStoreException ex)
			{
			new StringBuffer("First record not found (").append(name).append(")").toString();
			return;
			}
	}

	public final byte[] readHeader()
	{
		return header;
	}

	public final byte[] readChunk(int i)
	{
		byte[] record;

		if(header == null)
			{
			return null;
			}

		try
			{
			// RecordStore.getRecord returns null for a record stored with no data, and that case
			// is handed back as an empty array. A missing or unreadable record gives null instead.
			record = store.getRecord(i + 2);

			if(record == null)
				{
				return new byte[0];
				}
			new StringBuffer("Reading ").append(record.length).append(" bytes").toString();
			return record;
			}
		catch(RecordStoreNotOpenException record1)
			{
			record1.printStackTrace();
			}
		catch(InvalidRecordIDException record1)
			{
			record1.printStackTrace();
			}
		catch(RecordStoreException record1)
			{
			record1.printStackTrace();
			}
		return null;
	}

	public final int getContentLength()
	{
		try
			{
			return store.getSize();
			}
		catch(RecordStoreNotOpenException record)
			{
			record.printStackTrace();
			}
		return 0;
	}

	public final int getRecordCount()
	{
		if(header == null)
			{
			return 0;
			}

		try
			{
			// Leaves the header record out of the count.
			return store.getNumRecords() - 1;
			}
		catch(RecordStoreNotOpenException record)
			{
			record.printStackTrace();
			}
		return 0;
	}

	public final void disconnect()
	{
		try
			{
			// Closes only if opening succeeded; errors on closing are ignored.
			if(store != null)
				{
				store.closeRecordStore();
				}
			}
		catch(RecordStoreNotOpenException ex) { }
		catch(RecordStoreException ex) { }
	}
}
