package unnamed;

/**
 * The reader's engine as ReaderScreen drives it: the open book and its parts, and the search
 * part, which runs a text search over the open book and shows the page at the hit.
 */
public final class BookController extends ReadingEngine {
    public final PageView search;

    public BookController(Repository store, FontFactory fonts, ThumbnailGenerator images, PasswordRequester drm) {
        super(store, fonts, images, drm);
        // Made after super returns, passing this, so PageView gets an engine whose base part is
        // already built.
        this.search = new PageView(this);
    }
}
