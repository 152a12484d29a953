/*
 * Reads a sorted table of length-prefixed keys from a byte array. isValid checks the header magic,
 * reads header fields through readHeader, and confirms the table magic at tableStart, so it must
 * run before any lookup. Entry i is found through a 16-bit offset stored after the table magic. At
 * that offset a key length precedes the key bytes, taking 2 bytes when keyKind is 3 and 1
 * otherwise. search binary-searches with compareKey, which compares bytes through an IndexHeader's
 * table or as raw unsigned bytes, and readEntry and readText copy out one entry.
 */
package unnamed;

import java.io.EOFException;
import java.io.UnsupportedEncodingException;

public class SortedIndexReader extends ByteReader
{
	public static int HEADER_MAGIC = 1229866072;

	public static int TABLE_MAGIC = 1229215828;

	public static int ENTRY_MAGIC = 1279870804;

	public static int INDEX_MAGIC = 1330791508;

	public int headerLength;

	/**
	 * entryEnd reads the length size from this field, while the dict-taking methods use the
	 * IndexHeader's keyKind instead.
	 */
	public int keyKind;

	/**
	 * Byte offset of the table magic; entry offsets follow 4 bytes after it.
	 */
	public int tableStart;

	public int entryCount;

	public SortedIndexReader(byte[] data)
	{
		super(data, true);
	}

	/**
	 * An EOFException while reading the header leaves the fields as they are, and the table-magic
	 * check at tableStart then decides the result.
	 */
	public boolean isValid()
	{
		if (data == null || data.length < 8)
			return false;
		pos = 0;
		try
		{
			if (this.readInt() != HEADER_MAGIC)
				return false;
			headerLength = this.readInt();
		}
		catch (EOFException e)
		{
		}
		try
		{
			readHeader();
		}
		catch (EOFException e)
		{
		}
		pos = tableStart;
		try
		{
			if (this.readInt() != TABLE_MAGIC)
				return false;
			return true;
		}
		catch (EOFException e)
		{
			return false;
		}
	}

	/**
	 * Reads the ints after the magic and length, skipping the second and third.
	 */
	public final void readHeader() throws EOFException
	{
		keyKind = this.readInt();
		this.readInt();
		this.readInt();
		tableStart = this.readInt();
		entryCount = this.readInt();
	}

	/**
	 * A 1-byte-length entry at offset 100 with length 5 ends at 106.
	 */
	public final int entryEnd(int i) throws EOFException
	{
		int off = entryOffset(i);
		pos = off;
		if (keyKind == 3)
		{
			int len = this.readShort() & 0xFFFF;
			off += len + 2;
		}
		else
		{
			int len = this.readByte() & 0xFF;
			off += len + 1;
		}
		return off;
	}

	public final int compareAt(byte[] key, int idx, IndexHeader dict)
			throws EOFException
	{
		int off = entryOffset(idx), length;
		int keyLenSize;
		pos = off;
		if (dict.keyKind == 3)
		{
			length = this.readShort() & 0xFFFF;
			keyLenSize = 2;
		}
		else
		{
			length = this.readByte() & 0xFF;
			keyLenSize = 1;
		}
		return compareKey(key, off + keyLenSize, length, dict.getDictTable());
	}

	/**
	 * Returns the index of an exact match, -1 when there are no entries, and otherwise an
	 * insertion point. For entries b, d, f and the key c, the middle entry d narrows end to 1 and
	 * the loop stops. Since c > b, the result is 1.
	 */
	public final int search(byte[] key, IndexHeader dict) throws EOFException
	{
		byte[] dictTable = dict.getDictTable();
		if (data == null || entryCount <= 0)
			return -1;
		int start = 0, end = entryCount - 1;
		int i = start + end >> 1;
		while (true)
		{
			int off = entryOffset(i);
			pos = off;
			int length, keyLenSize;
			if (dict.keyKind == 3)
			{
				length = this.readShort() & 0xFFFF;
				keyLenSize = 2;
			}
			else
			{
				length = this.readByte() & 0xFF;
				keyLenSize = 1;
			}
			int cmp = compareKey(key, off + keyLenSize, length, dictTable);
			if (cmp == 0)
				return i;
			if (cmp < 0)
				end = i;
			else
				start = i;
			int m = start + end >> 1;
			if (m == start || m == end)
				break;
			i = m;
		}
		// The loop stops once the midpoint equals a bound. At the lower edge a key at or below
		// entry 0 gives 0, and at the upper edge a key above the last entry gives entryCount.
		if (start == 0)
		{
			int off = entryOffset(start);
            pos = off;
            int length, keyLenSize;
            if (dict.keyKind == 3)
            {
                length = this.readShort() & 0xFFFF;
                keyLenSize = 2;
            }
            else
            {
                length = this.readByte() & 0xFF;
                keyLenSize = 1;
            }
            int cmp = compareKey(key, off + keyLenSize, length, dict.getDictTable());
            if (cmp <= 0)
                return 0;
		}
		else if (end == entryCount - 1)
		{
			int off = entryOffset(end);
            pos = off;
            int length, keyLenSize;
            if (dict.keyKind == 3)
            {
                length = this.readShort() & 0xFFFF;
                keyLenSize = 2;
            }
            else
            {
                length = this.readByte() & 0xFF;
                keyLenSize = 1;
            }
            int cmp = compareKey(key, off + keyLenSize, length, dict.getDictTable());
            if (cmp > 0)
                return end + 1;
		}
		return end;
	}

	/**
	 * Bytes inside the table are compared by their mapped values, and bytes past it by their raw
	 * values. The first difference decides the order. If no difference is found, the key that runs
	 * out first is smaller.
	 */
	private int compareKey(byte[] key, int so, int sl, byte[] cdic)
	{
		if (cdic == null)
			return compareRaw(key, so, sl);
		int klen = key.length;
		int cdicLen = cdic.length;
		if (klen == 0 && sl == 0)
			return 0;
		int ksi = 0;
		int iki = 0;
		int kfc = 0, ifc = 0;
		int ke = 0, ik = 0;
		int uk = 0, ui = 0, kk = 0, ki = 0;
		// bytes mapped to 0 in the table are skipped on both sides
		while (ksi < klen && (kfc = key[ksi] & 255) < cdicLen
				&& cdic[kfc] == 0)
			ksi++;
		while (iki < sl && (ifc = this.byteAt(so + iki) & 255) < cdicLen
				&& cdic[ifc] == 0)
			iki++;
		while (ksi < klen && iki < sl && ke == 0)
		{
			uk = kfc < cdicLen ? cdic[kfc] : kfc;
			ui = ifc < cdicLen ? cdic[ifc] : ifc;
			ke = (uk != ui) ? 1 : 0;
			ksi++;
			iki++;
			while (ksi < klen && (kfc = key[ksi] & 255) < cdicLen
					&& cdic[kfc] == 0)
				ksi++;
			while (iki < sl && (ifc = this.byteAt(so + iki) & 255) < cdicLen
					&& cdic[ifc] == 0)
				iki++;
		}
		if (ke != 0)
		{
			if (uk < ui)
				return -1;
			return 1;
		}
		kk = (ksi >= klen) ? 1 : 0;
		ki = (iki >= sl) ? 1 : 0;
		if (kk != 0 && ki != 0)
			return 0;
		if (kk != 0)
			return -1;
		if (ki != 0)
			return 1;
		return 0;
	}

	/**
	 * Unsigned byte comparison where a shorter prefix sorts first, so "ab" against "abc" gives -1.
	 */
	private int compareRaw(byte[] key, int so, int sl)
	{
		int i = 0;
		int klen = key.length;
		while (i < klen && i < sl && key[i] == this.byteAt(so + i))
			i++;
		if (i >= klen && i >= sl)
			return 0;
		if (i >= klen)
			return -1;
		if (i >= sl)
			return 1;
		if ((key[i] & 255) < (this.byteAt(so + i) & 255))
			return -1;
		return 1;
	}

	public final byte[] readEntry(int idx, IndexHeader dict)
			throws EOFException
	{
		int off = entryOffset(idx);
		pos = off;
		if (dict.keyKind == 3)
		{
			int length = this.readShort() & 0xFFFF;
			byte[] buf = new byte[length];
			System.arraycopy(data, off + 2, buf, 0, length);
			return buf;
		}
		else
		{
			int len = this.readByte() & 0xFF;
			byte[] buf = new byte[len];
			System.arraycopy(data, off + 1, buf, 0, len);
			return buf;
		}
	}

	public final String readText(int idx, IndexHeader dict)
			throws EOFException
	{
		int off = entryOffset(idx);
		pos = off;
		if (dict.keyKind == 3)
		{
			int length = this.readShort() & 0xFFFF;
			return decodeText(off + 2, length, dict);
		}
		else
		{
			int len = this.readByte() & 0xFF;
			return decodeText(off + 1, len, dict);
		}
	}

	/**
	 * Encoding 1252 means the bytes are decompressed through the IndexHeader and then mapped with
	 * CharTables. Any other encoding is read as UTF-8, and the result is null if UTF-8 is
	 * unavailable.
	 */
	private String decodeText(int off, int len, IndexHeader dict)
	{
		if (dict.encoding == 1252)
		{
			byte[] decodedWord = dict.decompress(data, off, len, false);
			char[] word = CharTables.decodeBytes(decodedWord, 0,
					decodedWord.length);
			return new String(word);
		}
		try
		{
			return new String(data, off, len, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return null;
		}
	}

	/**
	 * With tableStart 200, entry 3's offset is the unsigned 16-bit value at 210, so entries must
	 * start below 65536.
	 */
	private int entryOffset(int i) throws EOFException
	{
		pos = tableStart + 4 + (i << 1);
		int i16 = this.readShort();
		i16 &= 0xFFFF;
		return i16;
	}

}
