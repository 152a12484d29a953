package unnamed;

/**
 * Maps character indices to byte offsets (and back) in UTF-8 data,
 * storing the number of extra bytes of each character in 2 bits.
 */
public final class CharLengthTable {
    private byte[] lengths;
    private int cachedCharIndex;
    private int cachedByteOffset;
    private int charStart;

    /**
     * Counts leading UTF-8 continuation bytes (10xxxxxx) so decoding starts on a character
     * boundary; returns data.length when every byte is a continuation byte.
     */
    public static int skipContinuationBytes(byte[] data) {
        int n = 0;
        while ((n < data.length) && ((data[n] & 0xC0) == 0x80)) {
            n++;
        }
        return n;
    }

    public CharLengthTable(byte[] data, int chunkEnd, int cacheLimit) {
        // One table byte per four characters; sized from the byte count, which is never less than
        // the character count, with room for the group of the end position.
        lengths = new byte[(data.length >> 2) + 1]; // 4 characters per byte
        int pos = skipContinuationBytes(data);
        // Offsets count from the record's first byte, so char 0 is at the first byte after the
        // skipped continuation bytes.
        charStart = pos;
        cachedByteOffset = pos;
        int oneShift = 0;
        int u = 0;

        while (pos < chunkEnd) {
            int extraBytes = 0;
            byte first = data[pos];
            if ((first & 0xC0) == 0xC0) {
                do {
                    extraBytes++;
                } while (((first <<= 1) & 0xC0) != 0x80 && extraBytes < 4);
                pos += extraBytes;
            }

            pos++;
            // Two bits per character; character n of a group goes into bits 2n and 2n+1.
            lengths[u] |= extraBytes << (oneShift << 1);
            oneShift++;

            if (oneShift > 3) {
                u++;
                oneShift = 0;

                // Records the last complete four-character group that ends at or before
                // cacheLimit, so later lookups can begin there instead of at zero.
                if (cacheLimit >= pos) {
                    cachedByteOffset = pos;
                    cachedCharIndex = u << 2;
                }
            }
        }
    }

    public final int byteOffset(int continuation, int charIndex) {
        int pos = charStart;
        int u = 0;

        // The cached group is used only when the target lies at or after it; otherwise the scan
        // starts again at group zero.
        if (charIndex >= this.cachedCharIndex) {
            u = this.cachedCharIndex >> 2;
            pos = cachedByteOffset;
        }

        int v = charIndex >> 2;

        for (int w = u; w < v; w++) {
            byte value = lengths[w];
            // Each two-bit field holds extra bytes, so a character takes field+1 bytes; e.g.
            // fields 0,1,0,2 sum to 1+2+1+3 = 7 bytes.
            pos +=
                 ((value & 0x03) + 1)
                 + (((value >> 2) & 0x03) + 1)
                 + (((value >> 4) & 0x03) + 1)
                 + (((value >> 6) & 0x03) + 1);
        }

        // The cache is moved to the group that holds charIndex, so nearby later lookups skip the
        // summing loop.
        cachedByteOffset = pos;
        cachedCharIndex = v << 2;
        byte value = lengths[v];
        int count = charIndex & 3;

        for (int I = 0; I < count; I++) {
            pos += (value & 0x03) + 1;
            value >>= 2;
        }
        return pos + continuation;
    }

    public final int charIndex(int offset) {
        byte value = 0;

        int i = 0; // characters to step back within the last table byte
        int j = charStart; // byte offset
        int k = 0; // index into lengths

        // Offsets before char 0 hold the end of the previous record's last char.
        if (offset < charStart) {
            return 0;
        }
        if (offset >= cachedByteOffset) {
            j = cachedByteOffset;
            k = this.cachedCharIndex >> 2;
        }
        for (int x = k; ((j < offset) && (x < lengths.length)); x++) {
            value = lengths[x];
            j += ((value & 0x03) + 1)
                 + ( ((value >> 2) & 0x03) + 1)
                 + ( ((value >> 4) & 0x03) + 1)
                 + ( ((value >> 6) & 0x03) + 1);
            k++;
        }

        // Steps back through the last group's characters from the end until the running offset no
        // longer exceeds the target; three checks at most, so the result is within that group.
        if (j > offset) {
            j -= ((value >> 6) & 3) + 1;
            i = 1;
        }
        if (j > offset) {
            j -= ((value >> 4) & 3) + 1;
            i = 2;
        }
        if (j > offset) {
            i = 3;
        }

        return (k << 2 ) - i;
    }
}
