package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

public final class ReaderSettings {
    public String name = null;
    public int index = -1;
    public boolean inverted;
    public int margin = 8;
    public int spacing = 4;
    public int thickness = 2;
    public int offset = 0;
    public int textColor = 0xFF;
    public int backColor = 0xFFFFFF;
    public boolean showImages = true;
    public boolean showLinks = true;
    public int highlightColor;

    public ReaderSettings() {
        this.inverted = false;
        this.highlightColor = 0xFFFF00;
    }

    public final void readFrom(DataInputStream reader) throws EOFException, IOException {
        int size = reader.readInt();                   // size of contents
        byte[] data = new byte[size];
        reader.readFully(data, 0, size);
        ByteReader bc = new ByteReader(data, true);
        int strLen = bc.readInt();                     // read text length (field data)
        // The record size must equal 2 * strLen + 39. The 39 is a 4-byte length, seven 4-byte ints
        // and three booleans. For example, a 5-character name gives 49.
        if (size != (strLen << 1) + 39) {              // does expected length match?
            throw new IOException("Wrong settings format");
        }
        // The name is stored as 2-byte chars, as written by writeChars; length 0 is a null name.
        this.name = strLen == 0 ? null : bc.readChars(strLen * 2);
        this.index = bc.readInt();
        this.margin = bc.readInt();
        this.spacing = bc.readInt();
        this.thickness = bc.readInt();
        this.offset = bc.readInt();
        this.textColor = bc.readInt();
        this.backColor = bc.readInt();
        this.showImages = bc.readBoolean();
        this.showLinks = bc.readBoolean();
        this.inverted = bc.readBoolean();
        this.highlightColor = bc.readInt();
    }

    /**
     * Fields are written in the same order readFrom reads them. The leading size excludes itself.
     * A null name is written as length 0.
     */
    public final void writeTo(DataOutputStream out) throws IOException {
        if (this.name != null) {
            out.writeInt((this.name.length() << 1) + 39);
            out.writeInt(this.name.length());   // write text length
            out.writeChars(this.name);          // write text contents
        } else {
            out.writeInt(39);
            out.writeInt(0);
        }
        out.writeInt(this.index);
        out.writeInt(this.margin);
        out.writeInt(this.spacing);
        out.writeInt(this.thickness);
        out.writeInt(this.offset);
        out.writeInt(this.textColor);
        out.writeInt(this.backColor);
        out.writeBoolean(this.showImages);
        out.writeBoolean(this.showLinks);
        out.writeBoolean(this.inverted);
        out.writeInt(this.highlightColor);
    }
}
