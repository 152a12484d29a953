/*
 * Opens a stored book entry, checks its record 0 against the supplied credentials, and turns later
 * records into pages of characters. The PayloadVerifier built in the constructor holds every
 * header value the other methods read: record size, text length, compression, encryption, code
 * page and trailer flags. getPage maps a position to a record, cuts off the record's trailing
 * entries, descrambles and decompresses it, then decodes the bytes to chars and keeps the page in
 * cachedPage for nearby positions. The Huffman decoder and the page table are built on first use
 * and then kept. pageForOffset returns 1 until setRowSize sets a positive row size.
 */
package unnamed;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public final class BookPageReader {
    public final String fileName;

    public final ChunkSource reader;
    public final PayloadVerifier index;
    /**
     * Created by the first compression-72 read. If construction throws it stays null, that read
     * yields the error text, and the next read tries again.
     */
    private HuffmanDecoder decoder;
    /**
     * Built on first need by initPageMap and used only for compression 72, to map positions to
     * records and records to their first position.
     */
    private PageOffsetTable pageMap;

    /**
     * Record number of the last page built; record 0 holds the header, so text records start at 1.
     */
    private int currentPage;
    private final int pageCount;
    /**
     * Bytes per row for pageForOffset and offsetOf; stays -1 until setRowSize runs.
     */
    private int rowSize = -1;

    /**
     * Last page getPage built; it is handed back while a requested position lies inside its offset
     * and span.
     */
    private PageText cachedPage = null;
    // constructor
    public BookPageReader(BookRecord readerRecord, Repository storage, CredentialProvider drmManager)
            throws DrmException {
        // A failed check deletes both the resolved path and the plain name and reports the book as
        // expired. A DrmException is passed on after closing the entry, and any other failure
        // closes it and is reported as corrupted.
        try {
            this.fileName = readerRecord.path;
            this.reader = storage.openEntry(fileName);

            // Record 0 is given to the verifier both as header input and as the data to verify.
            byte[] buffer = reader.readChunk(0);
            this.index = new PayloadVerifier(reader.readHeader(), buffer, false);

            if (!index.verify(buffer, drmManager, fileName)) {
                storage.delete(storage.resolvePath(fileName));
                storage.delete(fileName);
                throw new DrmException(DrmException.errExpired);
            }

            this.currentPage = 1;
            this.pageCount = index.pageCount;
        } catch (DrmException t) {
            close();
            throw t;
        } catch (Exception t) {
            close();
            throw new DrmException(DrmException.errCorrupted);
        }
    }

    // runs the check once and keeps its outcome in checkState
    public final boolean validate() {
        // checkState becomes 1 before the check runs. A check that ends in state 0 or 1, or with a
        // result other than 1, is therefore never retried, and validate keeps returning false.
        if (index.checkState == 0) {
            index.checkState = 1;
            Operation check = new BookCheck(this);
            check.start(0, false, null);
            boolean done = false;
            // Polls the operation: states 0 and 1 end the loop without success, state 2 reads the
            // result, and any other state loops again.
            do {
                switch (check.getState()) {
                    case 0:
                        done = true;
                        break;
                    case 1:
                        done = true;
                        break;
                    case 2: {
                        short result = check.getResult(new boolean[1], new boolean[1]);
                        done = true;
                        if (result == 1) {
                            index.checkState = 2;
                        }
                        break;
                    }
                    default:
                        break;
                }
            } while (!done);
        }
        if (index.checkState == 2)
            return true;
        else
            return false;
    }

    // accessors
    public final boolean hasPages() {
        if (index.recordCount <= 0)
            return false;
        else
            return true;
    }

    /**
     * Returns null when position is at or past textLength or maps to a record outside
     * 1..pageCount. Without compression 72, recordSize 4096 and position 10000 map to record 3 at
     * offset 8192, and the page position is set from 1808.
     */
    public final PageText getPage(int position) {
        if (cachedPage != null
                && cachedPage.offset <= position
                && position < index.textLength
                && cachedPage.offset + cachedPage.span > position) {
            cachedPage.setPosition(position - cachedPage.offset);
            return cachedPage;
        }
        PageText page = new PageText();

        this.currentPage = mapPage(position);

        if ((this.currentPage > 0) && (this.currentPage <= pageCount) && (position < index.textLength)) {
            byte[] result = reader.readChunk(currentPage);
            byte[] data0 = new byte[result.length];
            System.arraycopy(result, 0, data0, 0, result.length);
            byte[] decompressed = null;
            int length = 0;
            int span = 0;
            // Records without compression 72 span recordSize positions; compression 72 replaces
            // this with the page table's size for the record.
            span = index.recordSize;

            // Bytes at the record's end described by extraFlags (bit 0 excluded) are cut off
            // before any other step reads the record.
            int skip = trailingEntriesSize(data0, index.extraFlags);

            byte[] data = new byte[data0.length - skip];

            if (index.encryption != 0) {
                ByteScrambler rc4 = new ByteScrambler();

                // With compression 72 only the bytes before the multibyte trailer are descrambled,
                // and the trailer is copied as stored; other compressions descramble the whole
                // trimmed record.
                if ((index.compression & 0xff) == 72) {
                    int itl = trailerLength(data0, data0.length - skip,
                            index.codePage);
                    int end = data0.length - skip - itl;
                    rc4.scramble(index.key, data0, 0, data,
                            0, end, true);
                    System.arraycopy(data0, end, data, end, itl);
                } else {
                    rc4.scramble(index.key, data0, 0, data,
                            0, data0.length - skip, true);
                }
            } else {
                System.arraycopy(data0, 0, data, 0, data0.length - skip);
            }

            // For code page 65001 this is the trailer size including its count byte, so a last
            // byte 0x02 gives 3; for other code pages it is 0.
            int itl = trailerLength(data, data.length, index.codePage);

            switch (index.compression & 255) {
                case 1:

                    decompressed = data;
                    length = data.length;
                    // Uncompressed 65001 records keep their trailer bytes in the text but drop the
                    // final count byte.
                    if (index.codePage == 65001) {
                        itl = 0;
                        length--;
                    }
                    break;
                case 2:
                    // The 16 spare bytes cover the at most 15 trailer bytes that readTrailer
                    // copies after the unpacked text.
                    decompressed = new byte[index.recordSize + 16];
                    length = unpack(
                            data,
                            decompressed,
                            data.length
                                    - itl);

                    // From here itl counts only the copied trailer bytes, without the count byte,
                    // so end below covers the text plus the trailer.
                    itl = readTrailer(
                            decompressed,
                            length,
                            data,
                            index.codePage);

                    break;
                case 72:

                    // If the decoder fails to load, the break leaves decompressed null and the
                    // page shows the error text.
                    if (decoder == null) {
                        try {
                            decoder = new HuffmanDecoder(this.reader, index.huffmanOffset,
                                    index.huffmanLength);
                        } catch (IOException e1) {
                            decoder = null;
                        }
                        if (decoder == null)
                            break;
                        ;
                    }
                    if (pageMap == null)
                        initPageMap();
                    span = pageMap.uncompressedSize(
                            currentPage);
                    // Holds the record's uncompressed size plus room for the trailer bytes copied
                    // after it.
                    decompressed = new byte[span
                            + itl];
                    length = decoder
                            .decompress(
                                    data,
                                    decompressed,
                                    data.length
                                            - itl);
                    itl = readTrailer(
                            decompressed,
                            length,
                            data,
                            index.codePage);

                    break;
                // Unknown compression leaves decompressed null, which yields the error text below.
                default:
                    itl = 0;
                    break;
            }

            // end covers the decoded text plus any trailer bytes appended after it.
            int end = length + itl;
            int start = 0;

            if (decompressed == null) {
                page.text = "An error occur, sorry".toCharArray();
            } else {
                if (index.codePage == 65001 && decompressed != null)
                    start = CharLengthTable.skipContinuationBytes(decompressed);

                if (index.codePage == 1252) {
                    page.text = CharTables.decodeBytes(decompressed, start,
                            end);
                } else { // utf-8
                    // Every code page other than 1252 is decoded as UTF-8 here, not only 65001.
                    try {
                        page.text = (new String(decompressed, start,
                                end - start, "UTF-8")).toCharArray();
                    } catch (UnsupportedEncodingException e) {
                        page.text = "An error occur, sorry".toCharArray();
                    }
                }
            }

            page.offset = pageOffset(currentPage); // offset of the page's first character
            // For 65001 byte offsets differ from char indexes, so a CharLengthTable lets
            // setPosition turn the byte offset within the record into a char index. Other code
            // pages use the offset directly.
            if (index.codePage == 65001)
                page.charLengths = new CharLengthTable(
                        decompressed, end, position - page.offset);
            page.setPosition(position - page.offset);
            page.length = page.text.length;
            page.span = span;
            if (page.text == null) {
                return null;
            }
            cachedPage = page;
            return cachedPage;
        }
        return null;
    }

    private void initPageMap() {
        this.pageMap = new PageOffsetTable(reader,
                index.pageMapOffset, index.pageMapLength);
    }

    /**
     * Compression 72 asks the page table. Every other kind assumes fixed-size records: with
     * recordSize 4096, position 4095 is in record 1 and 4096 in record 2.
     */
    private int mapPage(int position) {
        int page = 0;
        if ((index.compression & 255) == 72) {
            if (pageMap == null) {
                initPageMap();
            }
            page = pageMap.recordForPage(position);
        } else {
            page = position / index.recordSize + 1;
        }
        return page;
    }

    /**
     * Inverse of mapPage, giving a record's first position; record 3 with recordSize 4096 starts
     * at 8192.
     */
    private int pageOffset(int page) {
        if ((index.compression & 255) == 72) {
            if (pageMap == null) {
                initPageMap();
            }
            return pageMap.offsetForPage(page);
        } else {
            return (page - 1) * index.recordSize;
        }
    }

    /**
     * Maps block numbers counted from 1 onto records starting at firstRecord, so firstRecord 5 and
     * i 1 give record 5. Returns null past the last record and for record 0 or below.
     */
    public final byte[] readBlock(int i) {
        int rindex = index.firstRecord + i - 1;
        if (!(rindex < reader.getRecordCount())) {
            return null;
        } else if (rindex > 0) {
            return reader.readChunk(rindex);
        } else {
            return null;
        }
    }

    /**
     * For 240, 1, 1: 240*14 = 3360, shifted right by 3 gives rowSize 420. A gutterWidth of 0
     * throws ArithmeticException.
     */
    public final void setRowSize(int screenWidth, int columnCount, int gutterWidth) {
        this.rowSize = screenWidth * columnCount * 14
                / (gutterWidth * gutterWidth)
                >> 3;
    }

    /**
     * Does not use rowSize. For 240, 2, 1: (480 << 2) + (2 << 6) = 1920 + 128 = 2048.
     */
    public final static int computeRowBytes(int screenWidth, int columnCount, int gutterWidth) {
        return ((screenWidth * columnCount / (gutterWidth * gutterWidth)) << 2) + ((columnCount / gutterWidth) << 6);
    }

    public final int pageForOffset(int offset) {
        // Without a positive rowSize, or for a negative offset, the answer is page 1. Otherwise
        // offset 839 with rowSize 420 is on page 2.
        if (rowSize <= 0)
            return 1;
        if (offset < 0)
            return 1;

        return (offset / rowSize) + 1;
    }

    /**
     * Page 3 with rowSize 420 starts at 840.
     */
    public final int offsetOf(int page) {
        if (page < 1)
            return 0;
        return (page - 1) * rowSize;
    }

    /**
     * Decodes the byte-run scheme until length source bytes are used and returns the number of
     * bytes written; dest must hold the whole output.
     */
    private static int unpack(byte[] source, byte[] dest, int length) {
        int i = 0;
        int j = 0;
        while (i < length) {
            int c = source[i++] & 255;
            // Bytes 1 to 8 announce that many literal bytes, copied unchanged.
            if (c > 0 && c < 9) {
                while (c-- != 0)
                    dest[j++] = source[i++];
                continue;
            } else if (c < 128) {
                dest[j++] = (byte) c;
            } else if (c >= 192) {
                // 192 and above expand to a space plus the byte with its top bit cleared, so 0xE1
                // gives 32 then 0x61.
                dest[j++] = 32;
                dest[j++] = (byte) (c ^ 128);
            } else {
                // 128 to 191 start a two-byte back reference: bits 3 to 13 give the distance and
                // the low 3 bits the length minus 3, so 0x80 0x2A copies 5 bytes from 5 back.
                // Copying one byte at a time lets a reference overlap the bytes it produces.
                int m = (c << 8) + (source[i++] & 0xff);
                int di = (m & 0x3fff) >> 3;
                int n = (m & ((1 << 3) - 1)) + 3;
                while (n-- != 0) {
                    dest[j] = dest[j - di];
                    j++;
                }
            }
        }
        return j;
    }

    public final void close() {
        if (reader != null)
            reader.disconnect();
    }

    /**
     * For code page 65001, takes the count from the low 4 bits of source's last byte, copies that
     * many bytes from just before it into dest at position, and returns the count. Other code
     * pages copy nothing and return 0.
     */
    private static int readTrailer(byte[] dest, int position,
                                   byte[] source, int codePage) {
        int it = 0;
        if (codePage == 65001) {
            it = (int) (source[source.length - 1] & 0xf);
            System.arraycopy(source, source.length
                            - it - 1, dest, position,
                    it);
        }
        return it;
    }

    /**
     * Includes the count byte, so the result is one more than readTrailer's count for the same
     * record.
     */
    private static int trailerLength(byte[] text, int length, int codePage) {
        int it = 0;
        if (codePage == 65001) {
            it = (int) (text[length - 1] & 0xf) + 1;
        }
        return it;
    }

    /**
     * Reads backward from pos - 1, each byte adding its low 7 bits above the earlier ones. It
     * stops after a byte with the top bit set, after 4 bytes, or at index 0, so a last byte 0x83
     * alone gives 3.
     */
    private static int readVarint(byte[] text, int pos) {
        int result = 0;
        boolean stop = false;
        int lastShift = 0;
        do {
            if ((text[pos - 1] & 0x80) != 0)
                stop = true;
            result |= (text[pos - 1] & 0x7f) << lastShift;
            lastShift += 7;
            pos--;
        } while (!stop && lastShift < 28 && pos > 0);
        return result;
    }

    /**
     * Walks extraFlags from bit 1 upward, with bit 0 cleared first. Each set bit has a size at the
     * current end, read by readVarint, and the offset steps back by that size before the next bit
     * is read.
     */
    private static int trailingEntriesSize(byte[] text, int type) {
        int sum = 0;
        int offset = text.length;
        type &= ~(1 << 0);
        while (type != 0) {
            if ((type & (1 << 0)) > 0) {
                int s = (int) readVarint(text, offset);
                sum += s;
                offset -= s;
            }
            type >>= 1;
        }
        return sum;
    }

    /**
     * Decoded text of one record: offset is the position of its first char, span the number of
     * positions it covers, and position the current char index within text.
     */
    public static final class PageText {
        public char[] text;
        public int offset;
        public int position;
        public int length;
        public int span;
        public CharLengthTable charLengths;

        public final void setPosition(int i) {
            if (charLengths != null)
                position = charLengths.charIndex(i);
            else
                position = i;
        }
    }
}
