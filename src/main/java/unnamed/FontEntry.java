package unnamed;

public final class FontEntry {
    public final String familyName;
    public final String styleName;
    public final String fileName;
    public final int size;
    private final int widthPacked;
    private final int heightPacked;

    public FontEntry(String familyName, String styleName, String fileName, int size, int width, int height, int reserved) {
        this.familyName = familyName;
        this.styleName = styleName;
        this.fileName = fileName;
        this.size = size;
        this.widthPacked = width;
        this.heightPacked = height;
    }

    /**
     * Low byte is bits 0-7, high byte is bits 10-17; bits 8 and 9 are in neither.
     */
    public final byte getWidthLow() {
        return (byte) (this.widthPacked & 0xFF);
    }
    public final byte getWidthHigh() {
        return (byte) ((this.widthPacked >> 10) & 0xFF);
    }
    public final byte getHeightLow() {
        return (byte) (this.heightPacked & 0xFF);
    }
    public final byte getHeightHigh() {
        return (byte) ((this.heightPacked >> 10) & 0xFF);
    }
}
