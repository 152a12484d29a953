/*
 * Display settings for the reader, each with a default, saved as one length-prefixed record.
 * writeTo writes the record size, the face name length and its chars, seven ints, three booleans
 * and a final int; readFrom reads them back in the same order. readFrom rejects a record whose
 * size does not equal 39 plus twice the name length. The 39 bytes are the name-length int, seven
 * ints, three booleans and the last int: 4 + 28 + 3 + 4.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

public final class ReaderSettings {
    public String faceName = null;
    public int fontSize = -1;
    public boolean bold;
    public int margin = 8;
    public int spacing = 4;
    public int lineSpacing = 2;
    public int textColor = 0;
    public int linkColor = 0xFF;
    public int backColor = 0xFFFFFF;
    public boolean showImages = true;
    public boolean underlineLinks = true;
    public int highlightColor;

    public ReaderSettings() {
        this.bold = false;
        this.highlightColor = 0xFFFF00;
    }

    public final void readFrom(DataInputStream reader) throws EOFException, IOException {
        int size = reader.readInt();                   // size of contents
        // The whole record is read before parsing, so a stream that ends early throws EOFException
        // and changes no field.
        byte[] data = new byte[size];
        reader.readFully(data, 0, size);
        ByteReader bc = new ByteReader(data, true);
        int strLen = bc.readInt();                     // read text length (field data)
        if (size != (strLen << 1) + 39) {              // does expected length match?
            throw new IOException("Wrong settings format");
        }
        // The name is stored as 2-byte chars, as written by writeChars; length 0 is a null name.
        this.faceName = strLen == 0 ? null : bc.readChars(strLen * 2);
        // Every field after the name must keep exactly the order writeTo uses, or values land in
        // the wrong fields without the size check noticing.
        this.fontSize = bc.readInt();
        this.margin = bc.readInt();
        this.spacing = bc.readInt();
        this.lineSpacing = bc.readInt();
        this.textColor = bc.readInt();
        this.linkColor = bc.readInt();
        this.backColor = bc.readInt();
        this.showImages = bc.readBoolean();
        this.underlineLinks = bc.readBoolean();
        this.bold = bc.readBoolean();
        this.highlightColor = bc.readInt();
    }

    public final void writeTo(DataOutputStream out) throws IOException {
        if (this.faceName != null) {
            // Example: the name "Serif" has 5 chars, so size is 10 + 39 = 49, followed by 5, then
            // the 10 char bytes.
            out.writeInt((this.faceName.length() << 1) + 39);
            out.writeInt(this.faceName.length());   // write text length
            out.writeChars(this.faceName);          // write text contents
        } else {
            // A null name writes size 39 and length 0; an empty name does the same and therefore
            // reads back as null.
            out.writeInt(39);
            out.writeInt(0);
        }
        out.writeInt(this.fontSize);
        out.writeInt(this.margin);
        out.writeInt(this.spacing);
        out.writeInt(this.lineSpacing);
        out.writeInt(this.textColor);
        out.writeInt(this.linkColor);
        out.writeInt(this.backColor);
        out.writeBoolean(this.showImages);
        out.writeBoolean(this.underlineLinks);
        out.writeBoolean(this.bold);
        out.writeInt(this.highlightColor);
    }
}
