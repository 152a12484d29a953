package unnamed;

/**
 * The header of a book opened for reading: the fields of record 0 that the page reader needs,
 * under their real names, and the check that refuses encrypted books.
 */
public final class PayloadVerifier extends MobiHeader {
    /** Compression: 1 none, 2 PalmDOC, 72 HUFF/CDIC (record 0 at 0x00). */
    public int compression;
    /** Encryption type (0x0C); it hides MobiHeader.encryption, which is the minimum reader version. */
    public int encryption;
    /** Decryption key; never set, as encrypted books are refused. */
    public byte[] key;
    /** Text length in bytes (0x04). */
    public int textLength;
    /**
     * Holds the same value as textLength.
     */
    public int entries;
    /** Number of text records (0x08). */
    public int pageCount;
    /**
     * Holds the same value as pageCount.
     */
    public int recordCount;
    /** Trailing entry flags of the text records (0xF0). */
    public int extraFlags;
    /** HUFF record and the number of HUFF and CDIC records (0x70, 0x74). */
    public int huffmanOffset;
    public int huffmanLength;
    /** First DATP page map record and the number of them (0x78, 0x7C). */
    public int pageMapOffset;
    public int pageMapLength;
    /** First image record (0x6C). */
    public int firstRecord;
    /** 0: not checked, 1: checking or failed, 2: passed (BookPageReader.validate). */
    public int checkState;

    /**
     * The first array is the container header and the second is record 0. The only caller passes
     * false for flag; nothing says what true would change.
     */
    public PayloadVerifier(byte[] header, byte[] record0, boolean flag) throws DrmException {
        // The MobiHeader constructor reads both arrays, and the fields below only copy what it
        // found.
        super(header, record0);
        // Only the low 16 bits of flags hold the compression value.
        this.compression = this.flags & 0xFFFF;
        // Any non-zero value here makes verify refuse the book.
        this.encryption = this.recordFlag;
        this.textLength = this.textSize;
        this.entries = this.textSize;
        this.pageCount = this.numRecords;
        this.recordCount = this.numRecords;
        this.extraFlags = this.extraRecordFlags;
        this.huffmanOffset = this.huffmanRecordIndex;
        this.huffmanLength = this.huffmanRecordCount;
        this.pageMapOffset = this.datpRecordIndex;
        this.pageMapLength = this.datpRecordCount;
        this.firstRecord = this.nextRecordIndex;
        // Every header starts as not checked. BookPageReader.validate moves it on.
        this.checkState = 0;
    }

    /**
     * True for a book that is not encrypted. An encrypted book is refused with errPid, whose
     * message shows this device's PID; this never returns false, since the caller then deletes the
     * book.
     */
    public final boolean verify(byte[] record0, CredentialProvider credentials, String fileName) throws DrmException {
        // Every non-zero type is refused, whatever its value. key is never needed as a result.
        if (this.encryption != 0) {
            throw new DrmException(DrmException.errPid);
        }
        // Reached only for an unencrypted book, so the caller never sees false.
        return true;
    }
}
