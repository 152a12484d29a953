package unnamed;

/**
 * The open book and the parts that read it: the pages (layout, navigator and progress are one
 * object), annotations, links and the word selection. Opening builds the BookPageReader first, so
 * its DRM check runs before any text is shown.
 */
public class ReadingEngine {
    /**
     * Each item is the single comment line to place above the line numbered at its start.
     */
    private final Repository store;
    private final FontFactory fonts;
    private final ThumbnailGenerator images;
    private final CredentialProvider drm;
    public BookRecord currentBook = null;
    BookPageReader pageReader = null;
    public final PageLayout layout;
    public final PageLayout navigator;
    public final PageLayout progress;
    public final AnnotationManager annotations;
    public final LinkCursor links;
    public final WordSelection selection;

    public ReadingEngine(Repository store, FontFactory fonts, ThumbnailGenerator images, CredentialProvider drm) {
        this.store = store;
        this.fonts = fonts;
        this.images = images;
        this.drm = drm;
        this.layout = new PageLayout(this, fonts, images);
        // navigator and progress are the same PageLayout as layout, so a change made through any
        // of the three is seen through all of them.
        this.navigator = this.layout;
        this.progress = this.layout;
        this.annotations = new AnnotationManager(this);
        this.links = new LinkCursor(this);
        this.selection = new WordSelection(this);
    }

    /** Opens book at its saved position when restore is set, else at its start. */
    public final void open(BookRecord book, boolean restore) throws DrmException {
        // The reader is built before any field changes, so if it throws DrmException, pageReader,
        // currentBook and the annotation store keep the book that was open.
        BookPageReader reader = new BookPageReader(book, store, drm);
        pageReader = reader;
        currentBook = book;
        annotations.database = new AnnotationStore(store, book.path, reader.index.bookName, reader.index.headerFlags);
        // Without restore the layout always opens at 0.
        layout.open(reader, restore ? annotations.database.getRecordCount() : 0);
    }

    /** Keeps the position of the current page in the book's .mbp. */
    public final void save() {
        // With no book open, nothing is written.
        if (pageReader != null)
            annotations.database.setMetaData(layout.getPosition(), annotations.database.getFlags(), layout.getStartData());
    }

    public final void close() {
        if (pageReader == null)
            return;
        // save() needs pageReader and annotations.database, so it runs before they are closed and
        // cleared.
        save();
        currentBook.computePageCount(); // the library row shows the position just saved
        pageReader.close();
        pageReader = null;
        annotations.database = null;
        layout.close();
    }

    /** Shows the text of a dictionary or index entry, opening its book first when it is another one. */
    public final void goTo(IndexEntry entry) throws DrmException {
        boolean sameBook = currentBook != null && entry.bookPath.equals(currentBook.path);
        if (!sameBook) {
            BookRecord book = new BookRecord(entry.bookPath, store);
            // Closing first is harmless when no book is open: close() returns at once.
            close();
            open(book, false);
        }
        // sameBook is passed on, since the layout is only freshly opened when it is false.
        layout.jump(entry.position, sameBook);
    }

    /** The book's index, as the contents browser walks it; null when it cannot be read. */
    public final EntryLoader getContents() {
        try {
            IndexSearcher index = new IndexSearcher(pageReader.reader, pageReader.index.ncxIndex);
            index.openSubIndex(pageReader.index.inflectionIndex);
            return new EntryLoader(currentBook.path, pageReader.index, index);
        } catch (ParseException e) {
            return null;
        }
    }

    public final boolean hasContents() {
        // An ncxIndex of 0 or below means the book has no index to browse.
        return pageReader != null && pageReader.index.ncxIndex > 0;
    }
}
