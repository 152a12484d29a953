/*
 * Parses the fixed headers of a book from its database header and its record 0. The database
 * header supplies the name, attributes, type and creator. Record 0 supplies a 14-byte text header
 * and, for one type and creator pair, a versioned header. The constructor picks the path by type
 * and creator, reads the sections in order through one ByteReader so each reader method starts
 * where the previous one stopped, checks header length against version, and throws DrmException
 * for formats and sizes it rejects. The private readers swallow read errors, so fields from the
 * point of failure on keep their defaults.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;

public class MobiHeader {

    public int type;

    public String bookName;

    public int attributes;

    public int codePage;

    public int creatorId;

    public short flags;

    public int textSize;

    public int numRecords;

    public short recordSize;

    public int magic;

    public int headerLength;
    public int kind;

    public short recordFlag;

    public int version;
    public int locale;
    public int outputLanguage;
    public int encryption;

    public int extraRecordFlags;
    public int nextRecordIndex;
    public int huffmanRecordIndex;

    public int unknownTail;
    public String text;

    public int headerFlags;
    public int huffmanRecordCount;
    public int datpRecordIndex;
    public int datpRecordCount;

    public int exthFlags;
    public int ncxIndex;

    public int inflectionIndex;

    public int titleOffset;

    public int titleLength;

    public int flisCount;

    public int fdstIndex;
    public int encodingType;

    public int flisIndex;

    public int fcisIndex;

    public int fcisCount;

    public int fdstCount;

    public byte[] extraData;

    public int inputLanguage;

    public short languagePair;

    public MobiHeader(byte[] pdbHeader, byte[] record0) throws DrmException {
        // Defaults before parsing are code page 1252, headerFlags -1 and languagePair -1, with
        // zero for locale, extraRecordFlags and kind.
        this.codePage = 1252;
        this.headerFlags = -1;
        this.locale = 0;
        this.extraRecordFlags = 0;
        this.kind = 0;
        this.languagePair = -1;
        if (pdbHeader != null) {
            ByteReader byteReader = new ByteReader(pdbHeader, true);
            try {
                // The name is the first 32 bytes, trimmed, and it seeds text until a title is
                // read. Attributes follow at byte 40, and type and creator follow at bytes 60 and
                // 64.
                this.bookName = byteReader.readString(32).trim();
                this.text = this.bookName;
                byteReader.skip(8);
                this.attributes = byteReader.readInt();
                byteReader.skip(16);
                this.type = byteReader.readInt();
                this.creatorId = byteReader.readInt();
                byteReader.skip(4);
            } catch (IOException e) {
                throw new DrmException(DrmException.errCorrupted);
            }
        } else {
            // Without a database header, type and creator default to the pair that selects the
            // versioned header path.
            this.type = 1112493899;
            this.creatorId = 1297039945;
        }
        ByteReader recordReader = new ByteReader(record0, true);
        if (this.type == 1112493899 && this.creatorId == 1297039945) {
            readPalmHeader(recordReader);
            // A record shorter than 40 bytes stops after the text header with version 0.
            if (record0.length >= 40) {
                try {
                    // Skips two bytes after the 14-byte text header so that the next header starts
                    // at offset 16. Running out of bytes here is ignored.
                    recordReader.readShort();
                } catch (EOFException e2) {
                }
                readMobiHeader(recordReader);
                // magic must equal the creator value, otherwise the result is errBadFormat.
                if (this.magic == 1297039945) {
                    // A header shorter than 24 bytes is treated as version 2. Otherwise each
                    // version needs a minimum length: version 4 with length 200 fails the 208
                    // check, and version 3 with length 116 passes.
                    if (this.headerLength < 24) {
                        this.version = 2;
                    } else if (this.version < 2) {
                        throw new DrmException(DrmException.errBadFormat);
                    } else if (this.version >= 3 && this.headerLength < 116) {
                        throw new DrmException(DrmException.errCorrupted);
                    } else if (this.version >= 4 && this.headerLength < 208) {
                        throw new DrmException(DrmException.errCorrupted);
                    } else if (this.version >= 6 && this.headerLength < 228) {
                        throw new DrmException(DrmException.errCorrupted);
                    }
                    // The sections are read in file order, and each one depends on the reader
                    // position the previous one left.
                    if (this.version >= 3) {
                        readExtendedHeader(recordReader);
                    }
                    if (this.version >= 4) {
                        readExtraHeader(recordReader);
                    }
                    // The 16 reserved bytes are present from version 6, and in version 5 headers
                    // of at least 224 bytes.
                    if (this.version >= 6 || (this.version == 5 && this.headerLength >= 224)) {
                        skipReserved(recordReader);
                    }
                    if (this.version >= 6) {
                        readExtraFlags(recordReader);
                    }
                    // headerLength counts from the magic at offset 16, so the header ends at
                    // headerLength + 16. A 232-byte header ends at 248, and a reader at 240 skips
                    // 8; a reader already past the end skips nothing.
                    int unread = this.headerLength + 16 - recordReader.pos;
                    if (unread > 0) {
                        skipBytes(recordReader, unread);
                        return;
                    }
                    return;
                }
                throw new DrmException(DrmException.errBadFormat);
            }
            this.version = 0;
            return;
        } else if (this.type != 1413830772 || this.creatorId != 1380270436) {
            throw new DrmException(DrmException.errBadFormat);
        } else if (record0.length > 166 && recordReader.byteAt(150) == 14) {
            readPalmHeader(recordReader);
            this.version = 1;
            this.encodingType = 2;
            this.kind = toKind(this.encodingType);
        } else if (record0.length >= 14) {
            readPalmHeader(recordReader);
            if (this.recordFlag == 1) {
                this.version = 1;
                this.encodingType = 2;
            } else {
                this.version = 0;
                this.encodingType = 3;
            }
            this.kind = toKind(this.encodingType);
        } else {
            throw new DrmException(DrmException.errPalmDocWrongFormat);
        }
    }

    public static int toKind(int i) {
        // Maps an encoding to a kind: 3 gives 0, 517 gives 1, and every other value gives 2.
        if (i == 3) {
            return 0;
        }
        if (i == 517) {
            return 1;
        }
        return 2;
    }

    public final boolean isReadable() {
        // False for version 1 or when encryption is 1.
        return (this.version == 1 || this.encryption == 1) ? false : true;
    }

    public final String getName() {
        // Reads text from the 32 bytes kept by readExtraHeader and trims it.
        return ByteReader.readCString(this.extraData, 0, -1).trim();
    }

    private void readPalmHeader(ByteReader byteReader) {
        try {
            // Reads flags, one skipped short, textSize, the record count, the record size and
            // recordFlag. The count is read unsigned, so 0xFFFF gives 65535, and nextRecordIndex
            // defaults to one past the count until the extended header sets it.
            this.flags = byteReader.readShort();
            byteReader.readShort();
            this.textSize = byteReader.readInt();
            this.numRecords = byteReader.readShort() & 65535;
            this.nextRecordIndex = this.numRecords + 1;
            this.recordSize = byteReader.readShort();
            this.recordFlag = byteReader.readShort();
        } catch (Exception e) {
        }
    }

    private void readMobiHeader(ByteReader byteReader) {
        try {
            // Reads six ints starting at the magic, and derives kind from the encoding as soon as
            // it is read.
            this.magic = byteReader.readInt();
            this.headerLength = byteReader.readInt();
            this.encodingType = byteReader.readInt();
            this.kind = toKind(this.encodingType);
            this.codePage = byteReader.readInt();
            this.headerFlags = byteReader.readInt();
            this.version = byteReader.readInt();
        } catch (Exception e) {
        }
    }

    private void readExtendedHeader(ByteReader byteReader) {
        try {
            // Reads the ncx and inflection indexes, skips nine ints, and then reads the title
            // location, locale and both languages.
            this.ncxIndex = byteReader.readInt();
            this.inflectionIndex = byteReader.readInt();
            byteReader.readInt();
            byteReader.readInt();
            byteReader.readInt();
            byteReader.readInt();
            byteReader.readInt();
            byteReader.readInt();
            byteReader.readInt();
            byteReader.readInt();
            byteReader.readInt();
            this.titleOffset = byteReader.readInt();
            this.titleLength = byteReader.readInt();
            this.locale = byteReader.readInt();
            this.inputLanguage = byteReader.readInt();
            this.outputLanguage = byteReader.readInt();
            // Without an ncx index languagePair is -1; with one, but with the input language's top
            // bit set, it stays 0.
            if (this.ncxIndex != -1) {
                this.languagePair = 0;
                // Only when the top bit is clear, the low bytes of both languages pack into one
                // short: 0x12 and 0x34 give 0x1234.
                if ((this.inputLanguage >>> 31) == 0) {
                    this.languagePair = (short) (this.inputLanguage & 255);
                    this.languagePair = (short) ((this.languagePair << 8) | (this.outputLanguage & 255));
                }
            } else {
                this.languagePair = -1;
            }
            this.encryption = byteReader.readInt();
            this.nextRecordIndex = byteReader.readInt();
            this.huffmanRecordIndex = byteReader.readInt();
            this.huffmanRecordCount = byteReader.readInt();
            this.datpRecordIndex = byteReader.readInt();
            this.datpRecordCount = byteReader.readInt();
            this.exthFlags = byteReader.readInt();
            // The title is decoded as UTF-8 for code page 65001 and with the platform decoder for
            // 1252, while other code pages keep the database name. In every case it is then
            // unescaped.
            if (this.codePage == 65001) {
                this.text = byteReader.readUtf8String(this.titleOffset, this.titleLength);
            } else if (this.codePage == 1252) {
                this.text = byteReader.readPlatformString(this.titleOffset, this.titleLength);
            }
            this.text = AttributeParser.unescapeHtml(this.text);
        } catch (Exception e) {
        }
    }

    private void readExtraHeader(ByteReader byteReader) {
        try {
            // Reads 32 raw bytes, then seven ints of record indexes and counts, and skips eight
            // more ints.
            this.extraData = byteReader.readBytes(32);
            this.fdstIndex = byteReader.readInt();
            this.fdstCount = byteReader.readInt();
            this.fcisIndex = byteReader.readInt();
            this.fcisCount = byteReader.readInt();
            this.flisIndex = byteReader.readInt();
            this.flisCount = byteReader.readInt();
            this.unknownTail = byteReader.readInt();
            byteReader.readInt();
            byteReader.readInt();
            byteReader.readInt();
            byteReader.readInt();
            byteReader.readInt();
            byteReader.readInt();
            byteReader.readInt();
            byteReader.readInt();
        } catch (Exception e) {
        }
    }

    private void readExtraFlags(ByteReader byteReader) {
        try {
            this.extraRecordFlags = byteReader.readInt();
        } catch (Exception e) {
        }
    }

    private void skipReserved(ByteReader byteReader) {
        try {
            // Skips 16 reserved bytes.
            byteReader.readInt();
            byteReader.readInt();
            byteReader.readInt();
            byteReader.readInt();
        } catch (Exception e) {
        }
    }

    private void skipBytes(ByteReader byteReader, int i) {
        try {
            // Reading may stop early at the end of the data without an error.
            byteReader.readBytes(i);
        } catch (Exception e) {
        }
    }
}
