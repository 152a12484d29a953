/*
 * Builds an e-book record database from HTML text and images. Callers append text, register images
 * and anchors, and insert placeholder references, then call write. Each reference is a ten-zero
 * digit field whose char offset is remembered; writeHeader fills it with an image number or an
 * anchor byte position once all text is known. The text is then encoded as UTF-8 and split into
 * 4096-byte text records after record 0 (224 header bytes plus the title), and image records
 * follow. Record 0 is patched with the first image record number before saving, and all state
 * stays in fields until reset clears it.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class MobiWriter {
    
    private static boolean verbose =  false;
    
    private Repository output;
    
    private RecordDatabase pdbWriter = null;
    
    /**
     * Grows with appendText and holds the reference placeholders until writeHeader fills them in;
     * it is null until the first append and again after writeHeader.
     */
    private StringBuffer text = null;
    
    private String htmlText = null;
    private byte[] textBytes = null;
    /**
     * Running UTF-8 byte count of everything appended, kept alongside the char buffer so anchor
     * positions are byte offsets rather than char offsets.
     */
    private int textByteLength = 0;
    
    private Vector images = new Vector();
    
    /**
     * Record 0, kept so writeRecords can patch it after the text record count is known.
     */
    private byte[] header = null;
    
    private int recordCount = 0;
    
    private Vector anchors = new Vector();
    
    private int indexOffset = 0;
    
    public static boolean isVerbose() { return MobiWriter.verbose; }
    
    public MobiWriter(Repository output) {
        this.output = output;
    }
    
    /**
     * Reads the resource one byte at a time into chars and casts each back to a byte, which keeps
     * the values 0 to 255 unchanged; an IOException yields null.
     */
    private byte[] readResource(String resource) {
        try {
            byte[] buffer = null;
            InputStream contentIn =
                    getClass().getResourceAsStream(resource);
            StringBuffer b = new StringBuffer();
            char[] s = new char[1];
            int val = 0;
            while ((val = contentIn.read()) != -1) {
                s[0] = (char)val;
                b.append(new String(s));
            }
            buffer = new byte[b.length()];
            for (int i = 0; i < b.length(); i++) {
                buffer[i] = (byte)b.charAt(i);
            }
            contentIn.close();
            return buffer;
        } catch (IOException ioe) {
            return null;
        }
    }
    
    /**
     * Big-endian: putShort at offset 0 with 0x0102 stores 0x01 at index 0 and 0x02 at index 1.
     */
    private static void putShort(byte[] buffer, int offset, short s) {
        buffer[offset + 1] = (byte)((s >> 0) & 0xff);
        buffer[offset + 0] = (byte)((s >> 8) & 0xff);
    }
    
    private static void putInt(byte[] buffer, int offset, int i) {
        buffer[offset + 3] = (byte)((i >> 0 ) & 0xff);
        buffer[offset + 2] = (byte)((i >> 8 ) & 0xff);
        buffer[offset + 1] = (byte)((i >> 16) & 0xff);
        buffer[offset + 0] = (byte)((i >> 24) & 0xff);
    }
    
    /**
     * indexOffset is not cleared here, but writeHeader assigns it again before it is used.
     */
    public final void reset() {
        this.pdbWriter = null;
        this.text = null;
        this.htmlText = null;
        this.textBytes = null;
        this.textByteLength = 0;
        this.images.removeAllElements();
        this.header = null;
        this.recordCount = 0;
        this.anchors.removeAllElements();
    }
    
    /**
     * The returned index is what addImageRef takes; the file name is read later as a classpath
     * resource by writeRecords.
     */
    public final int addImageFile(String filename) {
        ImageEntry t = new ImageEntry();
        t.fileName = filename;
        this.images.addElement(t);
        return this.images.size() - 1;
    }
    
    public final int addImageData(byte[] buffer) {
        ImageEntry t = new ImageEntry();
        t.data = buffer;
        this.images.addElement(t);
        return this.images.size() - 1;
    }
    
    /**
     * The new anchor's position stays -1 until setAnchorPosition, and writeHeader throws if it is
     * still -1.
     */
    public final int addAnchor() {
        this.anchors.addElement(new AnchorEntry());
        return this.anchors.size() - 1;
    }
    
    public final void appendText(String text) {
        if (this.text == null) {
            this.text = new StringBuffer();
        }
        this.text.append(text);
        try {
            this.textByteLength += text.getBytes("UTF-8").length;
        } catch (java.io.UnsupportedEncodingException x) { /* not possible */ }
    }
    
    public final void addImageRef(int imageIndex) {
        ImageEntry t = (ImageEntry)this.images.elementAt(imageIndex);
        // The +15 offset is the index just past `<img recindex="`, so the record number is later
        // written into the ten zeros. Positions count chars in the buffer, not UTF-8 bytes; before
        // any text the buffer is empty.
        t.positions.addElement(new Integer((this.text == null ? 0 : this.text.length()) + 15));
        this.appendText("<img recindex=\"0000000000\" >");
    }
    
    public final void addAnchorRef(int anchorIndex) {
        AnchorEntry t = (AnchorEntry)this.anchors.elementAt(anchorIndex);
        // The +12 offset skips `<A FILEPOS="` to the start of the ten-zero field that writeHeader
        // overwrites with the anchor's byte position.
        t.refs.addElement(new Integer((this.text == null ? 0 : this.text.length()) + 12));
        this.appendText("<A FILEPOS=\"0000000000\">");
    }
    
    public final void setAnchorPosition(int anchorIndex) {
        AnchorEntry t = (AnchorEntry)this.anchors.elementAt(anchorIndex);
        // Recorded in UTF-8 bytes of text appended so far, so it marks the start of whatever is
        // appended next.
        t.position = this.textByteLength;
    }
    
    private void writeHeader(String filename, String name) throws Exception {
        // Placeholders are filled right-aligned: image 0 becomes "0000000001" because image
        // records are numbered from 1 in the recindex field. Only ASCII zeros are replaced by
        // ASCII digits, so the UTF-8 length and the stored anchor byte positions stay valid.
        for (int i = 0; i < this.images.size(); i++) {
            ImageEntry t = (ImageEntry)this.images.elementAt(i);
            if (t.fileName == null && t.data == null) {
                throw new Exception("Image not set (addImage not called)");
            }
            for (int j = 0; j < t.positions.size(); j++) {
                int pos = ((Integer)t.positions.elementAt(j)).intValue();
                String s = String.valueOf(i + 1);
                for (int k = 0; k < s.length(); k++) {
                    this.text.setCharAt(pos + 10 - s.length() + k, s.charAt(k));
                }
            }
        }
        for (int i = 0; i < this.anchors.size(); i++) {
            AnchorEntry t = (AnchorEntry)this.anchors.elementAt(i);
            if (t.position == -1) {
                throw new Exception("Anchor location not set (appendAnchorLocation not called)");
            }
            for (int j = 0; j < t.refs.size(); j++) {
                int pos = ((Integer)t.refs.elementAt(j)).intValue();
                // An anchor at byte 1234 turns its field into "0000001234".
                String s = String.valueOf(t.position);
                
                for (int k = 0; k < s.length(); k++) {
                    this.text.setCharAt(pos + 10 - s.length() + k, s.charAt(k));
                }
            }
        }
        
        // text must be non-null here, so appendText has to have run at least once before write.
        this.htmlText = this.text.toString();
        this.text = null;
        try {
            this.textBytes = this.htmlText.getBytes("UTF-8");
        } catch (java.io.UnsupportedEncodingException x) { /* not possible */ }
        this.htmlText = null;
        
        this.output.delete(filename);
        // The database name is the title cut to 27 chars with colons turned into underscores; the
        // repository entry is deleted first.
        this.pdbWriter = new RecordDatabase(this.output, filename,
                name.substring(0, Math.min(27, name.length())).replace(':', '_'),
                "BOOK", null);
        
        int textLength = this.textBytes.length; // Text length, undecompressed
        // Record 0 is 224 fixed header bytes followed by the title in UTF-8, as the text.
        byte[] title = name.getBytes("UTF-8");
        int recordZeroSize = 224 + title.length; // 224 header bytes, followed by the title
        int encryptionType = 0;
        // Rounds up: 10000 bytes gives 2 full records plus 1808 remaining bytes, so 3 records.
        int textRecordCount = (short)(textLength / 4096);
        if ((textLength - (textRecordCount * 4096)) > 0) {
            textRecordCount++;
        }
        // 10000 bytes gives 4096 here, and a 300-byte text gives 300.
        short maxUncompressed = (short)Math.min(textLength, 0x1000); // Max 4k uncompressed
        
        int encoding = 65001; // Indicate utf-8 text (as opposed to cp1252 or other)
        // Equals 224, the 0xe0 offset where the title is copied below.
        int offsetTitle = recordZeroSize - title.length; // Offset title string (put it at end of record 0)
        int lengthTitle = title.length;
        int language = 0;
        int inputLanguage = 0;
        int outputLanguage = 0;
        int minVersion = 1;
        int pimIndex = 0;
        String isbn = "";

        this.header = new byte[recordZeroSize];
        
        putShort(this.header, 0, (short)1);
        putShort(this.header, 2, (short)0);
        putInt(this.header, 4, textLength);
        putShort(this.header, 8, (short)textRecordCount);
        putShort(this.header, 10, maxUncompressed);
        putShort(this.header, 12, (short)encryptionType);
        putShort(this.header, 14, (short)0);

        putInt(this.header, 16, 1297039945);
        putInt(this.header, 20, recordZeroSize);

        putInt(this.header, 24, 2);
        putInt(this.header, 28, encoding);
        putInt(this.header, 32, 1);
        putInt(this.header, 36, 4);
        putInt(this.header, 40, -1);
        putInt(this.header, 44, -1);
        putInt(this.header, 48, -1);
        putInt(this.header, 52, -1);
        putInt(this.header, 56, -1);
        putInt(this.header, 60, -1);
        putInt(this.header, 64, -1);
        putInt(this.header, 68, -1);
        putInt(this.header, 72, -1);
        putInt(this.header, 76, -1);
        putInt(this.header, 80, -1);
        
        putInt(this.header, 0x54, offsetTitle);
        putInt(this.header, 0x58, lengthTitle);
        putInt(this.header, 0x5c, language);
        putInt(this.header, 0x60, inputLanguage);
        putInt(this.header, 0x64, outputLanguage);
        putInt(this.header, 0x68, minVersion);
        putInt(this.header, 0x6c, pimIndex);
        // Filled in later with the number of the first non-text record
        this.indexOffset = 0x6c;

        putInt(this.header, 0x70, 0);
        putInt(this.header, 0x74, 0);
        putInt(this.header, 0x78, 0);
        putInt(this.header, 0x7c, 0);
        putInt(this.header, 0x80, 0);

        for (int i = 0; i < isbn.length(); i++) {
            this.header[0x84 + i] = (byte)isbn.charAt(i);
        }

        this.header[0x84 + isbn.length()] = 0;

        putInt(this.header, 0xa4, -1);

        putInt(this.header, 0xa8, 0);
        putInt(this.header, 0xac, 0);
        putInt(this.header, 0xb0, 0);
        putInt(this.header, 0xb4, 0);
        putInt(this.header, 0xb8, 0);
        putInt(this.header, 0xbc, 0);
        putInt(this.header, 0xc0, 0);
        putInt(this.header, 0xc4, 0);
        putInt(this.header, 0xc8, 0);
        putInt(this.header, 0xcc, 0);
        putInt(this.header, 0xd0, 0);
        putInt(this.header, 0xd4, 0);
        putInt(this.header, 0xd8, 0);
        putInt(this.header, 0xdc, 0);

        System.arraycopy(title, 0, this.header, 0xe0, title.length);

        this.pdbWriter.addRecord(this.header);
    }
    
    private void writeTextRecords() {
        // A 3-byte char starting at byte 4095 has its continuation bytes at 4096 and 4097, so
        // trailingCount gives 2. The record is then 4096 + 2 + 1 = 4099 bytes long, with 2 as its
        // final byte.
        int bytepos = 0;
        int textByteLength = this.textBytes.length;
        this.recordCount = 0;
        while (bytepos < textByteLength) {
            int actualRecLength = Math.min(0x1000, textByteLength - bytepos);
            // The bytes that end a UTF-8 char cut at the record's end.
            int trailing = trailingCount(this.textBytes, bytepos + actualRecLength);
            byte[] record = new byte[actualRecLength + trailing + 1];
            // n bytes of data, then the trailing bytes (their number in the last byte)
            System.arraycopy(this.textBytes, bytepos, record, 0, record.length - 1);
            record[record.length - 1] = (byte)trailing;
            this.pdbWriter.addRecord(record);
            // The next record starts right after the n bytes, with the trailing bytes again.
            bytepos += actualRecLength;
            this.recordCount++;
        }
    }
    
    /**
     * Counts consecutive UTF-8 continuation bytes (10xxxxxx) from pos, stopping at the array end,
     * so a pos equal to the length returns 0.
     */
    private static int trailingCount(byte[] text, int pos) {
        int n = 0;
        while (pos + n < text.length && (text[pos + n] & 0xC0) == 0x80) {
            n++;
        }
        return n;
    }
    
    /**
     * The order is required. writeHeader builds the header and creates pdbWriter, writeTextRecords
     * sets recordCount, and writeRecords uses that count in the header.
     */
    public final void write(String filename, String name) throws Exception {
        // A rule of the record layout: text records are numbered from 1, so image records start at
        // recordCount + 1.
        this.writeHeader(filename, name);
        this.writeTextRecords();
        this.writeRecords();
    }
    
    private void writeRecords() throws IOException {
        // Number of first non-text record, set in record 0
        putInt(this.header, indexOffset, this.recordCount + 1);
        this.pdbWriter.setRecord(this.header, 0);
        
        // Images are added in index order, which matches the i + 1 numbers written into the
        // recindex fields.
        for (int i = 0; i < this.images.size(); i++) {
            ImageEntry t = (ImageEntry)this.images.elementAt(i);
            byte[] buffer = null;
            if (t.fileName != null) {
                buffer = this.readResource(t.fileName);
                this.pdbWriter.addRecord(buffer);
            } else {
                this.pdbWriter.addRecord(t.data);
            }
        }
        
        // A false return from save is turned into an IOException, so callers see a failed save as
        // an exception.
        if (!this.pdbWriter.save()) {
            throw new IOException("Book not saved");
        }
    }

}

/**
 * Tracks one anchor: its byte position in the UTF-8 text (-1 while unset) and the char offsets of
 * every reference to it.
 */
class AnchorEntry {
    
    public int position = -1;
    public Vector refs = new Vector();
    
    public AnchorEntry() {}
    
}

/**
 * Exactly one of fileName or data is expected to be set; positions holds the char offsets of each
 * recindex field that points to this image.
 */
class ImageEntry {
    
    public String fileName = null;
    
    public byte[] data = null;
    
    public Vector positions = new Vector();
    
    public ImageEntry() {}
    
}
