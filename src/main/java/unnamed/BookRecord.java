/*
 * Describes one book entry of a Repository. The two-argument constructor opens the entry, reads
 * chunk 0 and the header into a MobiHeader, and copies its fields. For header version 4 or higher
 * it also parses chunk 0 through RecordTable into a ReadState, falling back to an empty one on
 * FormatException. The chunk is disconnected in the finally block whenever it was opened. The
 * one-argument constructor builds an error record with type "ERROR" and no source, so loadPage
 * returns null for it and page counting does nothing. The page count is computed lazily through
 * AnnotationStore and then cached.
 */
package unnamed;

public final class BookRecord implements ValueProvider {
    private final Repository source;
    public final String path;
    private final String title;
    private final int offset;
    public final String type;
    public final int category;
    public final int level;
    private final int baseOffset;
    public final int length;
    public final short format;
    private int pageCount;             // -1 until counted
    /**
     * Reading metadata; its position is -1 when the book stored none, which loadPage treats as
     * "start at baseOffset".
     */
    private ReadState meta;

    public BookRecord(String path) {
        this.path = path;
        this.title = null;
        this.offset = 0;
        this.source = null;
        this.type = "ERROR";
        this.category = -1;
        this.level = 0;
        this.length = 0;
        this.baseOffset = 0;
        this.format = -1;
        this.pageCount = -1;
        this.meta = new ReadState();
    }

    public final int getValue() {
        return 0;
    }

    public BookRecord(String path, Repository repository) throws DrmException {
        ChunkSource chunk = null;
        byte[] header = null;
        MobiHeader bookHeader = null;
        RecordTable table = null;
        try {
            chunk = repository.openEntry(path);
            header = chunk.readChunk(0);
            bookHeader = new MobiHeader(chunk.readHeader(), header);
            this.path = path;
            this.source = repository;
            this.title = bookHeader.bookName;
            this.offset = bookHeader.headerFlags;
            this.type = bookHeader.text;
            this.category = bookHeader.encodingType;
            this.level = bookHeader.textSize;
            this.length = chunk.getContentLength();
            this.baseOffset = bookHeader.nextRecordIndex;
            this.format = bookHeader.languagePair;
            this.pageCount = -1;
            // Only version 4 and later headers are parsed for metadata; older ones and parse
            // failures both get a fresh ReadState, so meta is never null.
            if (bookHeader.version >= 4) {
                try {
                    table = new RecordTable();
                    table.parse(header);
                    this.meta = (ReadState)table.buildMetadata();
                } catch (FormatException jex) {
                    this.meta = new ReadState();
                }
            } else {
                this.meta = new ReadState();
            }
        } finally {
            if (chunk != null) chunk.disconnect();
        }
    }

    /**
     * True only for category 1 to 3.
     */
    public final boolean isTiny() {
        if (this.category > 0 && this.category < 4) return true;
        return false;
    }

    /**
     * True only for category 257 to 510; 256 and 511 fall in no range, so all three size tests are
     * false for them.
     */
    public final boolean isMedium() {
        if (this.category > 256 && this.category < 511) return true;
        return false;
    }

    /**
     * True only for category 513 to 766.
     */
    public final boolean isLarge() {
        if (this.category > 512 && this.category < 767) return true;
        return false;
    }

    /**
     * False both for -1, which the error record uses, and for 0.
     */
    public final boolean hasFormat() {
        if (this.format != -1 && this.format != 0) return true;
        return false;
    }

    public final Thumbnail loadPage(ThumbnailGenerator generator, Point size) {
        // An unset position (-1) starts at baseOffset itself; otherwise the two add, e.g.
        // baseOffset 10 and position 5 give record 15.
        int offset = this.meta.position < 0 ? this.baseOffset : this.meta.position + this.baseOffset;
        return this.renderPage(generator, size, offset, false);
    }

    private Thumbnail renderPage(ThumbnailGenerator generator, Point size, int startRec, boolean unused) {
        ChunkSource chunk = null;
        Thumbnail thumbnail = null;
        byte[] data = null;
        // The error record has no source, so it never renders.
        if (this.source == null) return null;
        chunk = this.source.openEntry(this.path);
        if (chunk == null) return null;
        // Only records strictly between 0 and the record count are read, so a start of 0 (the
        // header chunk the constructor reads) or one past the end yields null.
        if (startRec < chunk.getRecordCount() && startRec > 0) data = chunk.readChunk(startRec);
        if (data == null) {
            if (chunk != null) chunk.disconnect();
            return null;
        }
        Point startSize = new Point();
        ImageHeaders.readImageSize(data, startSize);
        // A thumbnail is made only when top plus left, as filled in by readImageSize, reaches 90,
        // e.g. 40 and 40 give 80 and return null.
        if (startSize.top + startSize.left >= 90) thumbnail = generator.createThumbnailOfSize(data, size);
        // The chunk is disconnected on both the early-null path and this one.
        if (chunk != null) chunk.disconnect();
        return thumbnail;
    }

    public final void computePageCount() {
        if (this.source == null) return;
        // Without a source the count stays -1, so getPageCount on the error record retries this
        // every call and returns -1.
        this.pageCount = new AnnotationStore(this.source, this.path, this.title, this.offset).getRecordCount();
    }

    public final int getPageCount() {
        // Any negative cached value triggers a count; after a successful count the stored value is
        // reused.
        if (this.pageCount < 0) {
            this.computePageCount();
        }
        return this.pageCount;
    }
}
