/*
 * Decodes compressed records with a prefix code whose symbols index dictionary entries stored in
 * chunks. The constructor reads the code tables from the chunk at index and the dictionary from
 * the chunkCount - 1 chunks after it, and rejects them if a fixed magic value or header length
 * does not match. decompress pulls 32-bit words from the input, decodes one code at a time and
 * copies literal dictionary entries to output. Compressed entries are decoded by pushing them as a
 * new level, and the number of bytes written is returned, stopping early on malformed data.
 */
package unnamed;

import java.io.IOException;

public final class HuffmanDecoder {
  private final byte[][] chunks;
  private final int[] firstLevel;
  private final int[] limits;
  private final int shift;

  public HuffmanDecoder(ChunkSource source, int index, int chunkCount) throws IOException {
    byte[] header = source.readChunk(index);
    ByteReader headerReader = new ByteReader(header, true);
    if (chunkCount <= 1) throw new IOException("File corrupted");
    chunks = new byte[chunkCount - 1][];
    for (int idx = 1; idx < chunkCount; idx++) chunks[idx - 1] = source.readChunk(index + idx);
    ByteReader dataReader = new ByteReader(chunks[0], true);
    try {
      if (headerReader.readInt() == 1213548102 && dataReader.readInt() == 1128548675) {
        if (headerReader.readInt() == 24 && dataReader.readInt() == 16) {
          int dictOffset = headerReader.readInt();
          int codeOffset = headerReader.readInt();
          dataReader.skip(4);
          // shift splits a dictionary index into a chunk number in the high bits and a slot within
          // that chunk in the low bits.
          shift = dataReader.readInt();
          // firstLevel has one entry per top byte of the bit window; limits holds 32 pairs of
          // minimum code and base value, one pair per code length.
          firstLevel = readTable(header, dictOffset, 256);
          limits = readTable(header, codeOffset, 64);
          return;
        }
        throw new IOException("File corrupted OR book not supported");
      }
      throw new IOException("File corrupted OR book not supported");
    } catch (Exception e) {
      throw new IOException("File corrupted");
    }
  }

  /**
   * Reads count big-endian ints starting at offset; bytes 00 00 01 02 give 258.
   */
  private static int[] readTable(byte[] data, int offset, int count) {
    int[] table = new int[count];
    for (int idx = 0; idx < count; idx++) {
      table[idx] = data[offset++] << 24
          | (data[offset++] & 0xff) << 16
          | (data[offset++] & 0xff) << 8
          | (data[offset++] & 0xff);
    }
    return table;
  }

  // Nested dictionary entries are decoded on a stack of up to 32 levels.
  public final int decompress(byte[] input, byte[] output, int inputLength) {
    int depth = 0;
    int written = 0;
    int[] window = new int[32];
    int[] windowBits = new int[32];
    int[] loaded = new int[32];
    int[] loadedBits = new int[32];
    byte[][] sources = new byte[32][];
    sources[0] = input;
    int[] ends = new int[32];
    ends[0] = Math.min(inputLength, input.length);
    int[] starts = new int[32];
    boolean[] finished = new boolean[32];
    finished[0] = false;

    decode:
    while (true) {
      // window holds up to 32 pending bits, left-aligned, and loaded holds the next word, whose
      // bits are shifted in behind the window. A level that is not finished and has fewer than 32
      // bits jumps to the loading step before decoding.
      refill:
      if (loadedBits[depth] > 0 || finished[depth]) {
        if (windowBits[depth] == 0) {
          window[depth] = loaded[depth];
          windowBits[depth] = loadedBits[depth];
          loadedBits[depth] = 0;
          if (!finished[depth] && windowBits[depth] < 32) break refill;
        } else {
          window[depth] |= loaded[depth] >>> windowBits[depth];
          int shiftBits = 32 - windowBits[depth];
          loaded[depth] <<= shiftBits;
          if (loadedBits[depth] >= shiftBits) {
            loadedBits[depth] -= shiftBits;
            windowBits[depth] = 32;
          } else {
            windowBits[depth] += loadedBits[depth];
            loadedBits[depth] = 0;
            if (!finished[depth]) break refill;
          }
        }
        int entry;
        // The low 5 bits of the table entry give the code length, bit 0x80 marks a code complete
        // within 8 bits, and the top 24 bits hold its value; a zero length ends decoding.
        int len = (entry = firstLevel[window[depth] >>> 24]) & 0x1f;
        int value = entry >>> 8;
        if (len == 0) return written;
        int code = window[depth] >>> 32 - len;
        if ((entry & 0x80) != 128) {
          // Longer codes grow one bit at a time until the code reaches the minimum for that
          // length, then take that length's base value.
          while (code < limits[(len - 1 << 1)]) {
            if (++len > 32) return written;
            code = window[depth] >>> 32 - len;
          }
          value = limits[(len - 1 << 1) + 1];
        }
        // A code longer than the bits in hand is not consumed, and control drops to the loading
        // step below.
        if (len <= windowBits[depth]) {
          window[depth] <<= len;
          windowBits[depth] -= len;
          int span;
          // With shift 10, span 1030 is slot 6 of chunk 1, whose entry offset sits at byte 16 + 12
          // = 28.
          int chunk = (span = value - code) >>> shift;
          if (chunk < 0 || chunk >= chunks.length) return written;
          int p = 16 + (span - (span >>> shift << shift) << 1);
          if (p < 0 || p + 1 >= chunks[chunk].length) return written;
          int ptr = 16 + ((chunks[chunk][p++] & 0xff) << 8 | chunks[chunk][p] & 0xff);
          if (ptr + 1 >= chunks[chunk].length) return written;
          int raw;
          // The 16-bit length word has 0x8000 set for literal bytes, which are copied straight to
          // output; without it, the entry is compressed and is decoded as a deeper level.
          int count = (raw = (chunks[chunk][ptr++] & 0xff) << 8 | chunks[chunk][ptr++] & 0xff) & ~0x8000;
          if (count > chunks[chunk].length - ptr) return written;
          if (raw != count) {
            if (count > output.length - written) return written;
            for (int k = 0; k < count; k++) output[written++] = chunks[chunk][ptr++];
            continue;
          }
          // Nesting beyond 32 levels stops decoding.
          if (++depth >= 32) return written;
          sources[depth] = chunks[chunk];
          starts[depth] = ptr;
          ends[depth] = ptr + count;
          window[depth] = 0;
          windowBits[depth] = 0;
          loadedBits[depth] = 0;
          finished[depth] = false;
        }
      }
      // An exhausted level returns to the nearest parent that still has bytes or bits, and
      // decoding ends once no parent does.
      if (starts[depth] >= ends[depth]) {
        while (depth > 0) {
          depth--;
          if (loadedBits[depth] != 0
              || finished[depth] && windowBits[depth] != 0
              || starts[depth] < ends[depth]) continue decode;
        }
        return written;
      }
      // More than 4 bytes left loads a full word. Otherwise the last 1 to 4 bytes are
      // left-aligned, so 2 bytes are shifted up by 16, and the level is marked finished.
      if (ends[depth] - starts[depth] > 4) {
        loaded[depth] = sources[depth][starts[depth]++] << 24
            | (sources[depth][starts[depth]++] & 0xff) << 16
            | (sources[depth][starts[depth]++] & 0xff) << 8
            | sources[depth][starts[depth]++] & 0xff;
        loadedBits[depth] = 32;
      } else {
        int acc = 0;
        while (ends[depth] - starts[depth] > 0) {
          acc = acc << 8 | sources[depth][starts[depth]++] & 0xff;
          loadedBits[depth] += 8;
        }
        loaded[depth] = acc << 32 - loadedBits[depth];
        finished[depth] = true;
      }
    }
  }
}
