/*
 * Holds feed options with their defaults and stores them as an int length followed by that many
 * bytes: three ints, then three or four flag bytes. read accepts only a length of 15, the layout
 * without showTimestamps, or 16, and throws IOException for anything else; write always emits the
 * 16-byte layout.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class FeedSettings {

    public int cacheMinutes;

    public int itemCount;

    private int bufferSize;

    public boolean showHeaders;

    private int formatV1;

    private int formatV2;

    public boolean enableCache;

    public boolean showTimestamps;

    public boolean autoUpdate;

    public FeedSettings() {
        cacheMinutes = 60;
        // Copied from the mutable static default at construction, so changing defaultItemCount
        // only affects settings created afterwards.
        itemCount = defaultItemCount;
        bufferSize = 512;
        showHeaders = true;
        formatV1 = 0xf;
        formatV2 = 0x10;
        enableCache = true;
        showTimestamps = true;
        autoUpdate = false;
    }
    
    public final void read(DataInputStream din) throws IOException {
        int len = din.readInt();
        if(len != formatV1 && len != formatV2)
            throw new IOException("FeedSettings.read: Unrecognized settings format");
        byte data[] = new byte[len];
        din.read(data, 0, len);
        ByteReader br = new ByteReader(data, true);
        // Field order must match write: bufferSize, cacheMinutes and itemCount, then the flag
        // bytes, where only a byte of exactly 1 reads as true.
        bufferSize = br.readInt();
        cacheMinutes = br.readInt();
        itemCount = br.readInt();
        enableCache = br.readByte() == 1;
        showHeaders = br.readByte() == 1;
        autoUpdate = br.readByte() == 1;
        if(len == formatV2)
            showTimestamps = br.readByte() == 1;
    }

    public final void write(DataOutputStream dout) throws IOException {
        dout.writeInt(formatV2);
        dout.writeInt(bufferSize);
        dout.writeInt(cacheMinutes);
        dout.writeInt(itemCount);
        dout.writeByte(enableCache ? 1 : 0);
        dout.writeByte(showHeaders ? 1 : 0);
        dout.writeByte(autoUpdate ? 1 : 0);
        dout.writeByte(showTimestamps ? 1 : 0);
    }

    public static int defaultItemCount = 20;

}
