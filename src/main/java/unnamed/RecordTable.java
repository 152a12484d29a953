/*
 * Parses the record block at headerLength + 16 of a book header into typed records, then pulls a
 * list of titles and a position out of them. scanHeader checks the header and finds the block and
 * its record count. parse walks the records one by one and checks bounds before each read. readInt
 * reads big-endian, and names are decoded as Windows-1252 or UTF-8 depending on the header's code
 * page. parse must run before buildMetadata, which otherwise sees no records.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

public final class RecordTable {
    private RecordData[] records;

    /**
     * Throws FormatException on a malformed block; a block without records leaves records null.
     */
    public final void parse(byte[] r) throws FormatException {
        HeaderInfo header = scanHeader(r);
        if (header.recordCount > 0) {
            records = new RecordData[header.recordCount];
            for (int i = 0; i < header.recordCount; i++) {
                checkBounds(r, header.recordRange.start, 8);
                // On the first pass the offset sits on the block header, and skipRecord jumps its
                // 12 bytes. Later passes jump over the previous record by its size, which the
                // check below keeps at 8 or more, so the walk always moves forward.
                header.recordRange.start = skipRecord(r, header.recordRange.start);
                checkBounds(r, header.recordRange.start, 8);
                int size = readInt(r, header.recordRange.start + 4);
                // A record's size includes its 8-byte type and size header and must fit in the
                // bytes left.
                if (size < 8 || size > r.length - header.recordRange.start)
                    throw new FormatException("Invalid file format");
                RecordData rec = readRecord(r, header.recordRange.start, header.codePage);
                records[i] = rec;
            }
        } else
            records = null;
    }

    /**
     * Records are matched on their length value: 100 adds its name to texts in record order, and
     * 202 sets position from its first 4 bytes, with the last such record winning. texts is
     * assigned only when at least one 100 record exists.
     */
    public final TextList buildMetadata() {
        ReadState st = new ReadState();
        int titleCount = 0;
        for (int i = 0; records != null && i < records.length; i++) {
            RecordData rec = records[i];
            switch (rec.length) {
                case 100:
                    titleCount++;
                    break;
                case 202:
                    st.position = ByteReader.peekInt(rec.data, 0, true);
                    break;
            }
        }
        if (titleCount > 0) {
            int j = 0;
            st.texts = new String[titleCount];
            for (int i = 0; i < records.length; i++) {
                RecordData rec = records[i];
                if (rec.length == 100) {
                    st.texts[j++] = records[i].name;
                }
            }
            return st;
        } else {
            return st;
        }
    }

    private static HeaderInfo scanHeader(byte[] r) throws FormatException {
        HeaderInfo h = new HeaderInfo();
        try {
            h.header = new MobiHeader(null, r);
        } catch (DrmException e) {
            throw new FormatException("Invalid book exception.");
        }
        if (h.header.version < 4) {
            throw new FormatException(
                    "File format too old. Must be FFV 4 at least.");
        }

        // Records start 16 bytes past the header length. The region ends where the earliest of the
        // three tail ranges starts, or at the end of the data when all three are empty.
        h.recordRange = new Range(h.header.headerLength + 16, 0);
        h.codePage = h.header.codePage;

        h.tailRange = new Range(h.header.titleOffset, h.header.titleLength);
        h.tailRange.merge(new Range(h.header.fdstCount,
                h.header.fcisCount));
        h.tailRange.merge(new Range(h.header.flisCount,
                h.header.unknownTail));

        if (h.tailRange.length == 0)
            h.recordRange.length = r.length - h.recordRange.start;
        else
            h.recordRange.length = h.tailRange.start
                    - h.recordRange.start;

        // Without flag bit 64, recordCount stays 0 and parse builds no records.
        if ((h.header.exthFlags & 64) == 0)
            return h;

        int magic;
        int count;

        checkBounds(r, h.recordRange.start, 12);
        magic = readInt(r, h.recordRange.start);
        count = readInt(r, h.recordRange.start + 8);
        if (magic != 1163416648)
            throw new FormatException("Invalid file format");
        // Each record needs at least 8 bytes, so a count above the remaining bytes divided by 8
        // cannot fit.
        if (count < 0 || count > (r.length - h.recordRange.start) / 8)
            throw new FormatException("Invalid file format");
        h.recordCount = count;
        return h;
    }

    /**
     * Written as offset > length - needed, so offset + needed is never computed and cannot
     * overflow.
     */
    private static void checkBounds(byte[] r, int offset, int needed) throws FormatException {
        if (offset < 0 || offset > r.length - needed)
            throw new FormatException("Invalid file format");
    }

    private static int skipRecord(byte[] r, int aOffset) {
        int offset = aOffset;
        int id = readInt(r, offset);
        if (id == 1163416648) {
            offset += 12;
        } else {
            int tag;
            int length;
            tag = readInt(r, offset);
            length = readInt(r, offset + 4);
            offset += length;
        }
        return offset;
    }

    /**
     * Copies the body after the 8-byte header. Only the listed values and 500 to 599 get a decoded
     * name, with ISO-8859-1 tried when Windows-1252 is unavailable.
     */
    private static RecordData readRecord(byte[] r, int offset, int enc) {
        int type;
        int size;
        type = readInt(r, offset);
        size = readInt(r, offset + 4);

        RecordData r2 = new RecordData(new byte[size - 8], type);
        System.arraycopy(r, offset + 8, r2.data, 0, r2.data.length);

        switch (r2.length) {
            case 1:
            case 2:
            case 3:
            case 99:
            case 100:
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
            case 106:
            case 107:
            case 108:
            case 109:
            case 110:
            case 111:
            case 112:
            case 113:
            case 200:
                try {
                    r2.name = new String(
                            r2.data,
                            (enc == 1252) ? "WINDOWS-1252"
                                    : "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    try {
                        r2.name = new String(r2.data, (enc == 1252) ? "ISO-8859-1" : "UTF-8");
                    } catch (UnsupportedEncodingException e1) {
                    }
                }
                break;
            default:
                if (r2.length < 500 || r2.length > 599) {
                    break;
                }
                try {
                    r2.name = new String(
                            r2.data,
                            (enc == 1252) ? "WINDOWS-1252"
                                    : "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    try {
                        r2.name = new String(r2.data, (enc == 1252) ? "ISO-8859-1" : "UTF-8");
                    } catch (UnsupportedEncodingException e1) {
                    }
                    break;
                }
        }
        return r2;
    }

    /**
     * Big-endian with the first byte sign-extended: 00 00 01 02 gives 258 and FF FF FF FF gives
     * -1.
     */
    private static int readInt(byte[] r, int o) {
        int i = 0;
        i = r[o];
        return (((((i << 8) + (r[o + 1] & 0xff)) << 8)
                + (r[o + 2] & 0xff)) << 8)
                + (r[o + 3] & 0xff);
    }

    private static final class HeaderInfo {
        public int recordCount;
        public Range recordRange;
        public Range tailRange;
        public int codePage;
        public MobiHeader header;
    }

}
