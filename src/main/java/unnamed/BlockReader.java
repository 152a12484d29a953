/*
 * Walks variable-length index records using a tag table read from the source's header. The
 * constructor runs readHeader, which loads four parallel byte arrays (symbol, repeat count, bit
 * mask, flag). Flags split the table into groups, and each group is tested against one control
 * byte stored at the start of a record. loadChunk must run before nextByte, scanTo or readValues,
 * because it caches the record, copies its control bytes and sets pos and bitPos. nextByte then
 * yields symbols one at a time and records in delta how many data bytes the current entry owns;
 * readValues decodes those bytes, and find, findNext and search chain these calls.
 */
package unnamed;

import java.io.EOFException;

public final class BlockReader {
  public ConfigHolder settings = ConfigHolder.getInstance();
  private final IndexSearcher source;
  /**
   * Number of flagged table entries, which is also the number of control bytes at the start of
   * each record.
   */
  private int entryCount;
  private byte[] symbols;
  private byte[] repeats;
  private byte[] masks;
  private byte[] flags;
  private SortedIndexReader currentChunk;
  private int currentIndex = -1;
  private int entryIndex = -1;
  private byte[] buffer;
  private int bufferPos;
  /**
   * Read position in the stream of varint lengths used by entries whose multi-bit mask is fully
   * set in the control byte.
   */
  private int bitPos;
  /**
   * Start of the current entry's data; basePos is where that entry began and delta is how many
   * bytes it owns, so basePos + delta is where the next entry's data starts.
   */
  private int pos;
  private int delta;
  private int basePos;

  public BlockReader(IndexSearcher source) {
    this.source = source;
    readHeader();
  }

  /**
   * Rewinds the header to 0 and skips headerLength bytes to the table, then reads magic, total
   * length and entry count as three ints, followed by 4 bytes per entry. Returns false on a short
   * buffer, a wrong magic value, EOF, or when the number of non-zero flags differs from the stored
   * count.
   */
  private boolean readHeader() {
    IndexHeader header = source.header;
    ByteReader reader = header;
    int recordOffset = header.headerLength;
    reader.pos = 0;
    int remaining = reader.remaining();
    if (recordOffset >= remaining - 12) {
      return false;
    }
    reader.skip(recordOffset);
    int bodyLength;
    int count;
    try {
      int magic = reader.readInt();
      if (magic != 1413564248) {
        return false;
      }
      int headerLength = reader.readInt();
      // A stored length of 44 leaves 32 bytes after the three ints, which is 8 table entries.
      bodyLength = headerLength - 12;
      this.entryCount = reader.readInt();
      count = 0;
    } catch (EOFException e) {
      return false;
    }
    try {
      int entries = bodyLength / 4;
      symbols = new byte[entries];
      repeats = new byte[entries];
      masks = new byte[entries];
      flags = new byte[entries];
      for (int index = 0; index < entries; index++) {
        symbols[index] = reader.readByte();
        repeats[index] = reader.readByte();
        masks[index] = reader.readByte();
        if ((flags[index] = reader.readByte()) != 0) count++;
      }
    } catch (EOFException e) {
      return false;
    }
    if (count != this.entryCount) return false;
    return true;
  }

  /**
   * Reuses the cached record when chunkIndex is unchanged and copies the entryCount control bytes
   * found at entryEnd(entry). bitPos is left right after those bytes, and pos is moved past one
   * varint for each entry whose multi-bit mask is fully set; nextByte later reads those varints
   * through bitPos.
   */
  private void loadChunk(int chunkIndex, int entry) throws ParseException, EOFException {
    if (chunkIndex != currentIndex) {
      currentChunk = source.getRecord(chunkIndex);
      currentIndex = chunkIndex;
    }
    int base = currentChunk.entryEnd(entry);
    entryIndex = 0;
    buffer = new byte[entryCount];
    currentChunk.pos = base;
    for (int idx = 0; idx < entryCount; idx++) buffer[idx] = currentChunk.readByte();
    bufferPos = 0;
    bitPos = base + entryCount;
    pos = base + entryCount;
    // A flagged entry moves on to the next control byte, so every entry between two flags is
    // tested against the same byte.
    while (bufferPos < entryCount) {
      if (flags[entryIndex] != 0) bufferPos++;
      else if (countOnes(masks[entryIndex]) > 1
          && matches(buffer[bufferPos], masks[entryIndex])) pos += readVarintLength(pos);
      entryIndex++;
    }
    // With entryIndex at -1, the next nextByte call starts over at the first entry.
    entryIndex = -1;
    bufferPos = 0;
  }

  /**
   * Length of the lowest run of consecutive set bits, shifting the byte as unsigned; 0x0c gives 2
   * and 0xff gives 8. A value whose set bits are never adjacent returns 1 straight away.
   */
  private static int countOnes(byte value) {
    if (value == 0) return 0;
    if ((value | 0xffffffaa) == -86 || (value | 0x7fffffd5) == 2147483605) return 1;
    int count = 0;
    for (; (value & 1) == 0; value = (byte) (value >>> 1 & 0x7f)) {}
    while ((value & 1) == 1) {
      value = (byte) (value >>> 1 & 0x7f);
      count++;
    }
    return count;
  }

  private static boolean matches(byte value, byte mask) {
    if ((byte) (value & mask) == mask) return true;
    return false;
  }

  /**
   * Extracts the bit field selected by mask and shifts it down to bit 0; mask 0x30 with value 0x20
   * gives 2.
   */
  private static int lowestMaskedValue(byte value, byte mask) {
    byte masked = (byte) (value & mask);
    if (mask == 0 || masked == 0) return 0;
    while ((mask & 1) == 0) {
      mask = (byte) (mask >>> 1 & 0x7f);
      masked = (byte) (masked >>> 1 & 0x7f);
    }
    return masked;
  }

  /**
   * Counts bytes from start up to and including the first byte with the high bit set, which ends a
   * varint here; currentChunk.pos moves as a side effect.
   */
  private int readVarintLength(int start) throws EOFException {
    int len = 0;
    currentChunk.pos = start;
    byte current = currentChunk.readByte();
    while (len < Integer.MAX_VALUE) {
      if ((current & 0x80) != 0) {
        len++;
        break;
      }
      len++;
      current = currentChunk.readByte();
    }
    return len;
  }

  /**
   * Big-endian 7-bit groups ending at a byte with the high bit set, folding in at most 8 bytes;
   * 0x01 0x85 gives (1 << 7) | 5 = 133.
   */
  private int readVarint() throws EOFException {
    int result = 0;
    byte current = currentChunk.readByte();
    for (int idx = 0; idx < 8; idx++) {
      if ((current & 0x80) != 0) {
        result = result << 7 | current & 0x7f;
        break;
      }
      result = result << 7 | current;
      current = currentChunk.readByte();
    }
    return result;
  }

  public final boolean find(int chunkIndex, int entry, byte target) {
    try {
      loadChunk(chunkIndex, entry);
      return scanTo(target);
    } catch (ParseException ex) {
      return false;
    } catch (EOFException e) {
      return false;
    }
  }

  private boolean scanTo(byte target) throws EOFException {
    byte current;
    while ((current = nextByte()) != target && current != -1) ;
    if (current != -1) return true;
    return false;
  }

  /**
   * Returns the next entry's symbol, or -1 when the control bytes run out or a stored length is
   * zero. Passing a flagged entry moves to the next control byte and skips the flag entry itself.
   * Adding the previous delta to basePos skips any data the caller left unread.
   */
  private byte nextByte() throws EOFException {
    if (entryIndex < 0) {
      entryIndex = 0;
      delta = 0;
      basePos = pos;
    } else {
      entryIndex++;
      if (flags[entryIndex] != 0) {
        bufferPos++;
        if (bufferPos >= entryCount) {
          bufferPos--;
          entryIndex--;
          return -1;
        }
        entryIndex++;
      }
    }
    basePos += delta;
    pos = basePos;
    if (bufferPos >= entryCount) return -1;
    // No mask bit is present in the control byte, so the entry owns no data.
    if ((buffer[bufferPos] & masks[entryIndex]) == 0) {
      delta = 0;
      return symbols[entryIndex];
    }
    // Single-bit mask: repeats varints follow, delta records their byte length, and pos is rewound
    // so readValues can decode them.
    if (countOnes(masks[entryIndex]) == 1) {
      for (int idx = 0; idx < repeats[entryIndex]; idx++) pos += readVarintLength(pos);
      delta = pos - basePos;
      pos = basePos;
      return symbols[entryIndex];
    }
    // Partly matched multi-bit mask: the field value multiplies the repeat count, so field 3 with
    // repeats 2 skips 6 varints.
    if (!matches(buffer[bufferPos], masks[entryIndex])) {
      int bits = lowestMaskedValue(buffer[bufferPos], masks[entryIndex]);
      for (int idx = 0; idx < repeats[entryIndex] * bits; idx++) pos += readVarintLength(pos);
      delta = pos - basePos;
      pos = basePos;
      return symbols[entryIndex];
    }
    // Fully matched multi-bit mask: the data length is the next varint at bitPos rather than being
    // measured.
    currentChunk.pos = bitPos;
    delta = readVarint();
    bitPos = currentChunk.pos;
    if (delta == 0) return -1;
    return symbols[entryIndex];
  }

  /**
   * Decodes repeats varints of the current entry from pos while it still has unread bytes, and
   * otherwise returns null. With keepPosition, pos follows the reads.
   */
  public final int[] readValues(boolean keepPosition) throws EOFException {
    byte count;
    int[] values = new int[count = repeats[entryIndex]];
    int remaining;
    if ((remaining = delta - (pos - basePos)) > 0) {
      currentChunk.pos = pos;
      for (int idx = 0; idx < count; idx++) {
        values[idx] = readVarint();
        if (keepPosition) pos = currentChunk.pos;
      }
      return values;
    }
    return null;
  }

  /**
   * When the first value after target is below the header's totalEntryCount, location is reset to
   * {1, 0} and passed with that value to source.advance. On a false result, location is left as it
   * was passed.
   */
  public final boolean findNext(int[] location, byte target) throws ParseException, EOFException {
    loadChunk(location[0], location[1]);
    if (!scanTo(target)) return false;
    int value;
    if (delta > 0 && (value = readValues(true)[0]) < source.header.totalEntryCount) {
      location[0] = 1;
      location[1] = 0;
      source.advance(location, value);
      return true;
    }
    return false;
  }

  /**
   * Follows the links under symbols 25 and then 22, staying in place when one is absent. Returns
   * the first value under symbol 1 in the record reached, or -1.
   */
  public final int search(int chunk, int entry) {
    try {
      int[] location = {chunk, entry};
      findNext(location, (byte) 25);
      findNext(location, (byte) 22);
      loadChunk(location[0], location[1]);
      if (!scanTo((byte) 1) || delta <= 0) return -1;
      return readValues(true)[0];
    } catch (ParseException ex) {
      return -1;
    } catch (EOFException e) {
      return -1;
    }
  }
}
