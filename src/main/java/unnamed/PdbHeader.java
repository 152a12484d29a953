/*
 * Static readers that take fields from fixed offsets of a raw header byte array: a name of up to
 * 32 bytes ending at a zero byte, a four-character type, and big-endian ints. A record list starts
 * at offset 78 with 8 bytes per entry.
 */
package unnamed;

public final class PdbHeader
{
    private PdbHeader() {}
    
    public static String readName(byte[] data)
    {
        int i = 0;
        while ((data[i] != 0) && (i < 32))
        {
            i++;
        }
        return new String(data, 0, i).trim();
    }
    
    public static String readType(byte[] data)
    {
        return new String(data, 60, 4);
    }
    
    public static int readUniqueId(byte[] data)
    {
        return (data[68] << 24) + ((data[69] & 0xFF) << 16) + ((data[70] & 0xFF) << 8) + (data[71] & 0xFF);
    }
    
    public static int readRecordCount(byte[] data)
    {
        // Two-byte unsigned count from offsets 76 and 77.
        return ((data[76] & 0xFF) << 8) + (data[77] & 0xFF);
    }
    
    public static int readRecordOffset(byte[] data, int recordIndex)
    {
        // Entry i starts at 78 + 8i, and its first four bytes are the record offset.
        int pos = 78 + 8 * recordIndex;
        return (data[(pos++)] << 24) + ((data[(pos++)] & 0xFF) << 16) + ((data[(pos++)] & 0xFF) << 8) + (data[pos] & 0xFF);
    }
    
    public static int readRecordAttributes(byte[] data, int recordIndex)
    {
        // The three bytes after an entry's first five are read; index 2 reads bytes 99 to 101.
        int pos = 78 + 8 * recordIndex + 5;
        return ((data[(pos++)] & 0xFF) << 16) + ((data[(pos++)] & 0xFF) << 8) + (data[pos] & 0xFF);
    }
}
