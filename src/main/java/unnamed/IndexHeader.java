/*
 * Checks an index header through SortedIndexReader and finds two optional tables in the same byte
 * array. One is a code table of 4-byte entries; the other is a 256-byte dictionary table. isValid
 * reads header fields from byte 28 on and confirms each table offset by a magic int, zeroing
 * offsets that fail. decompress and getDictTable load the tables lazily. Before isValid runs both
 * offsets are zero, so decompress returns a plain copy and getDictTable returns null. Every read
 * moves the shared pos cursor.
 */
package unnamed;

import java.io.EOFException;

public final class IndexHeader extends SortedIndexReader {
  public int encoding;
  public int totalEntryCount;
  public int textRecordCount;
  public int codeTableOffset;

  private int dictTableOffset;
  private int codeEntryCount;
  private byte[] codeTable = null;

  private byte[] dictTable = null;

  public IndexHeader(byte[] entries) throws ParseException {
    super(entries);
  }

  public final boolean isValid() {
    if(!super.isValid()) {
      return false;
    }

    // The header may be read only partially.
    // Live with that.
    try {
      pos = 28;
      readIndexInfo();

      // Larger headerLength values mean longer headers: past 56 another 27 ints, past 164 another 7.
      if(headerLength > 56) {
        skipBookInfo();
      }

      if(headerLength > 164) {
        skipExtraInfo();
      }
    }
    catch(EOFException ex) {
    }

    // An offset without entries, or entries without an offset, both count as no code table.
    if(codeTableOffset == 0 || codeEntryCount == 0) {
      codeTableOffset = codeEntryCount = 0;
    }

    // The code table is kept only if the int at its offset is the entry magic; running out of data
    // disables it too.
    if(codeTableOffset != 0) {
      pos = codeTableOffset;
      try {
        if(readInt() != SortedIndexReader.ENTRY_MAGIC) {
          codeTableOffset = codeEntryCount = 0;
        }
      }
      catch(EOFException ex) {
        codeTableOffset = codeEntryCount = 0;
      }
    }

    // The dictionary needs its 4-byte magic plus 256 bytes inside data. With 1000 bytes, offset
    // 741 fails (741 + 260 = 1001) while 740 passes.
    if(dictTableOffset + 4 + 256 > data.length) {
      dictTableOffset = 0;
    }

    if(dictTableOffset != 0) {
      pos = dictTableOffset;
      try {
        if(readInt() != SortedIndexReader.INDEX_MAGIC) {
          dictTableOffset = 0;
        }
      }
      catch(EOFException ex) {
        dictTableOffset = 0;
      }
    }

    // Always true once the superclass check passes; missing tables show up as zero offsets, not in
    // the result.
    return true;
  }

  private void readIndexInfo() throws EOFException {
    encoding = readInt();
    readInt();
    totalEntryCount = readInt();
    dictTableOffset = readInt();
    codeTableOffset = readInt();
    codeEntryCount = readInt();
    textRecordCount = readInt();
  }

  private void skipBookInfo() throws EOFException {
    readInt();
    readInt();
    readInt();
    readInt();
    readInt();
    readInt();
    readInt();
    readInt();
    readInt();
    readInt();
    readInt();
    readInt();
    readInt();
    readInt();
    readInt();
    readInt();
    readInt();
    readInt();
    readInt();
    readInt();
    readInt();
    readInt();
    readInt();
    readInt();
    readInt();
    readInt();
    readInt();
  }

  private void skipExtraInfo() throws EOFException {
    readInt();
    readInt();
    readInt();
    readInt();
    readInt();
    readInt();
    readInt();
  }

  /**
   * The count bound is how many whole 4-byte entries fit between the magic and the end of data.
   * For example, offset 100 in 200 bytes allows (200 - 104) >> 2 = 24 entries.
   */
  private void readCodeTable() {
    if(codeTableOffset <= 0) {
      codeTable = null;
      return;
    }

    if(codeEntryCount <= 0 || codeEntryCount > (data.length - codeTableOffset - 4) >> 2) {
      codeTable = null;
      return;
    }
    
    codeTable = new byte[codeEntryCount << 2];

    pos = codeTableOffset + 4;
    
    try {
      for(int i = 0; i < codeEntryCount << 2; i++) {
        codeTable[i] = readByte();
      }
    }
    catch(EOFException ex) {
      codeTable = null;
    }
  }

  /**
   * A short read leaves dictTable null, so the next getDictTable call tries again.
   */
  private void readDictTable() {
    if(dictTableOffset <= 0) {
      dictTable = null;
      return;
    }

    dictTable = new byte[256];

    pos = dictTableOffset + 4;

    try {
      for(int i = 0; i < 256; i++) {
        dictTable[i] = readByte();
      }
    }
    catch(EOFException ex) {
      dictTable = null;
    }
  }

  /**
   * Expands length bytes of in from index offset; out is sized at twice that since each
   * input byte emits at most two. Without a code table the range comes back unchanged.
   */
  public final byte[] decompress(byte[] in, int offset, int length, boolean isStart) {
    if(in == null) {
      return null;
    }

    byte[] out = new byte[length << 1];
    int pos = 0;
    // A failed load leaves codeTable null, so each later call retries the load and returns a copy.
    if(codeTable == null) {
      readCodeTable();
      if(codeTable == null) {
        byte[] range = new byte[length];
        System.arraycopy(in, offset, range, 0, length);
        return range;
      }
    }

    // In start mode byte 0 of an entry is matched with byte 1 as follower, and bytes 2 and 3 are
    // emitted. Otherwise byte 2 is matched with byte 3 as follower, and bytes 0 and 1 are emitted.
    int codeCount = codeTable.length >> 2;
    for(int i = offset, iEnd = offset + length; i < iEnd; i++) {
      int ch = in[i];
      // At the last byte of the range the next byte counts as 0, so only entries with a zero
      // follower can match there.
      int next = i + 1 < iEnd ? in[i + 1] : '\0';
      boolean match = false;
      // The scan stops at the first matching entry, so one input byte emits at most two bytes.
      for(int j = 0; j < codeCount; j++) {
        byte code1 = isStart ? codeTable[j << 2] : codeTable[(j << 2) + 2];
        if((int)code1 == (int)(byte)ch) {
          byte follower, first, second;
          
          if(isStart) {
            follower = codeTable[(j << 2) + 1];
            first = codeTable[(j << 2) + 2];
            second = codeTable[(j << 2) + 3];
          }
          else {
            follower = codeTable[(j << 2) + 3];
            first = codeTable[j << 2];
            second = codeTable[(j << 2) + 1];
          }

          // A follower of zero matches any next byte; otherwise it must equal the next byte,
          // which is then consumed.
          if(follower == 0 || (int)follower == (int)(byte)next) {
            match = true;
            out[pos++] = first;
            // A zero second byte makes the entry emit a single byte.
            if(second != 0) {
              out[pos++] = second;
            }
            // Take entry bytes {5, 6, 7, 8} with isStart true. Input 5, 6 emits 7, 8 and consumes
            // the 6, while input 5, 9 copies the 5 unchanged.
            if(follower == (byte)next && next != 0) {
              i++;
            }
            break;
          }
        }
      }

      if(!match) {
        out[pos++] = (byte)ch;
      }
    }

    // Trims the double-size buffer down to the bytes produced.
    byte[] ret = new byte[pos];
    System.arraycopy(out, 0, ret, 0, pos);

    return ret;
  }

  public final byte[] getDictTable() {
    if(dictTable == null) {
      readDictTable();
    }
    return dictTable;
  }

  /**
   * The 16-bit value at entryEnd(index) is read unsigned, so 0xFFFF gives 65535 rather than -1.
   */
  public final int recordEntryCount(int index) throws EOFException {
    pos = entryEnd(index);
    return readShort() & 0xFFFF;
  }
}
