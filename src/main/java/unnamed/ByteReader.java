/*
 * Reads primitive values and strings one after another from a byte array, using a public cursor
 * pos and a byte order fixed at construction. The static helpers peek, poke and decode at explicit
 * offsets and never move a cursor. Sequential reads check the bounds first and throw EOFException.
 * readChars switches to big-endian order for its readShort calls and then restores the order set
 * at construction.
 */
package unnamed;

import java.io.EOFException;
import java.io.UnsupportedEncodingException;

public class ByteReader {

    /**
     * The array is used in place, not copied; reading starts at index 0.
     */
    public ByteReader(byte data[], boolean bigEndian) {
        pos = 0;
        this.data = data;
        this.bigEndian = bigEndian;
    }

    /**
     * Number of bytes between pos and the end of the array.
     */
    public final int remaining() {
        return data.length - pos;
    }

    /**
     * Absolute access; it neither uses nor moves pos.
     */
    public final byte byteAt(int i) {
        return data[i];
    }

    public final boolean readBoolean() {
        return data[pos++] != 0;
    }

    public final byte readByte() throws EOFException {
        if (pos+1 > data.length) {
            throw new EOFException(
                    "this input stream reaches the end before reading one byte");
        } else {
            return data[pos++];
        }
    }

    /**
     * A negative n means everything from pos to the end; the bytes go into a new array and pos
     * advances by n.
     */
    public final byte[] readBytes(int n) throws EOFException {
        if(n < 0)
            n = data.length - pos;
        
        byte block[] = new byte[n];
        System.arraycopy(data, pos, block, 0, n);
        pos += n;
        return block;
    }

    public final short readShort() throws EOFException {
        if (pos + 2 > data.length) {
            throw new EOFException(
                    "this input stream reaches the end before reading two bytes");
        }
        // The high byte keeps its sign and the low byte is masked to 0..255; bytes 0x12, 0x34 give
        // 0x1234 big-endian and 0x3412 little-endian.
        if (bigEndian)
            return (short) (((short) data[pos++] << 8) + (short) (data[pos++] & 255));
        else
            return (short) ((short) (data[pos++] & 255) + ((short) data[pos++] << 8));
    }

    public final int readInt() throws EOFException {
        if (pos + 4 > data.length) {
            throw new EOFException(
                    "this input stream reaches the end before reading four bytes");
        }
        // Only the most significant byte is left unmasked, so its sign becomes the sign of the
        // result; bytes FF 00 00 01 read big-endian give -16777215.
        if (bigEndian)
            return (data[pos++] << 24)
                    + ((data[pos++] & 255) << 16)
                    + ((data[pos++] & 255) << 8)
                    + (data[pos++] & 255);
        else
            return (data[pos++] & 255)
                    + ((data[pos++] & 255) << 8)
                    + ((data[pos++] & 255) << 16)
                    + (data[pos++] << 24);
    }

    /**
     * Returns -1 when fewer than four bytes remain, which a caller cannot tell apart from a stored
     * -1.
     */
    public static int peekInt(byte data[], int offset, 
        boolean bigEndian) {
        if (offset + 4 > data.length) {
            return -1;
        } else if (bigEndian) {
            return (data[offset++] << 24)
                    + ((data[offset++] & 255) << 16)
                    + ((data[offset++] & 255) << 8)
                    + (data[offset] & 255);
        } else {
            return (data[offset++] & 255)
                    + ((data[offset++] & 255) << 8) 
                    + ((data[offset++] & 255) << 16)
                    + (data[offset] << 24);
        }
    }

    /**
     * Writes nothing when fewer than four bytes fit at offset; otherwise each byte is the matching
     * 8-bit slice of li.
     */
    public static void pokeInt(byte data[], int offset,
        boolean bigEndian, int li) {
        if (offset + 4 > data.length) {
            return;
        } else if (bigEndian) {
            data[offset++] = (byte) (li >>> 24);
            data[offset++] = (byte) (li >>> 16 & 0xff);
            data[offset++] = (byte) (li >>> 8 & 0xff);
            data[offset] = (byte) (li & 0xff);
            return;
        } else {
            data[offset++] = (byte) (li & 0xff);
            data[offset++] = (byte) (li >>> 8 & 0xff);
            data[offset++] = (byte) (li >>> 16 & 0xff);
            data[offset] = (byte) (li >>> 24);
            return;
        }
    }

    /**
     * Always little-endian, and offset + 1 must lie inside the array; the high byte carries its
     * sign, so bytes 0x34, 0x12 give 0x1234 and 0x00, 0xFF give -256.
     */
    public static int peekShort(byte data[], int offset) {
        return (data[offset] & 255) + (data[offset + 1] << 8);
    }

    /**
     * A negative length is replaced by the whole array length; the bytes before the first zero in
     * the field are decoded with the platform default charset.
     */
    public static String readCString(byte cbuf[], int offset, 
        int length) {
        if (length < 0)
            length = cbuf.length;
        int end;
        // para no primeiro byte zero ou no fim do campo
        for (end = offset; end < offset + length && cbuf[end] != 0; end++)
            ;
        return new String(cbuf, offset, end - offset);
    }

    /**
     * pos advances by the full field length even when a zero byte ends the string earlier, so
     * fixed-size fields stay aligned.
     */
    public final String readString(int length) throws EOFException {
        if (pos + length > data.length) {
            throw new EOFException(
                    (new StringBuffer()).append("this input stream reaches the end before reading ").append(length).append(" bytes").toString());
        } else {
            pos += length;
            return readCString(data, pos - length, length);
        }
    }

    /**
     * Reads clength / 2 big-endian 16-bit units whatever the reader's order; an odd clength drops
     * the last byte, and if the data runs out the unread chars stay zero.
     */
    public final String readChars(int clength) {
        boolean bigE = bigEndian;
        bigEndian = true;
        char cbuf[] = new char[clength >> 1];
        try {
            for (int i = 0; i < cbuf.length; i++)
                cbuf[i] = (char) readShort();

        } catch (EOFException e) {
        }
        bigEndian = bigE;
        return new String(cbuf);
    }

    /**
     * Uses an absolute offset and leaves pos alone; UTF-8 is a charset every Java platform must
     * support, so the default-charset fallback is not expected to run.
     */
    public final String readUtf8String(int offset, int length) {
        try {
            return new String(data, offset, length, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(data, offset, length);
        }
    }

    /**
     * Also absolute and independent of pos; decoding is delegated to CharTables.decodeBytes.
     */
    public final String readPlatformString(int offset, int length) {
        return new String(CharTables.decodeBytes(data, offset,
                length));
    }

    /**
     * pos is not clamped, and a negative n steps back.
     */
    public final void skip(int n) {
        pos += n;
    }

    public final byte[] data;
    /**
     * Public, so callers may reposition the cursor directly.
     */
    public int pos;
    private boolean bigEndian;
}
