package unnamed;

public final class ScrollController {
    private TextSearcher player;
    private final BookPageReader context;
    public PageView view = null;
    public SearchProgressForm callback;
    private boolean forward;
    private int length;

    public ScrollController(BookPageReader context) {
        this.context = context;
    }

    public final void start(SearchProgressForm callback, String query, int flags, boolean caseSensitive, int cancelIndex, int startIndex, int length) {
        this.callback = callback;
        int dir = flags & 0x7;
        // The low three bits choose direction; only 0 and 1 count as forward.
        this.forward = dir == 0 || dir == 1;
        this.length = length;
        player = new TextSearcher(context, this);
        player.configure(query, flags, caseSensitive, cancelIndex, startIndex);
        player.start();
    }

    public final boolean advance(int piecesFound) {
        if (forward) {
            callback.setProgress(piecesFound);
        } else {
            // When searching backward, progress is counted down from the total length.
            callback.setProgress(length - piecesFound);
        }
        return callback.isCancelled();
    }

    /**
     * Scrolls the view to about 40 units before the hit; a negative primary means nothing was
     * found.
     */
    public final void handleDrag(int primary, int length) {
        if (view != null) {
            view.content.scrollTo(primary - 40, primary, length, true, true);
        } else {
            context.close();
        }

        if (primary >= 0) {
            callback.onSearchResult(true);
            return;
        }
        callback.onSearchResult(false);
    }

    public final void openItem(int offset, int start, int end, String text) {
        // Page numbers come from the offset and from the index's entry count.
        new ConfigRecord(context.fileName, context.pageForOffset(offset), context.pageForOffset(context.index.entries), offset, start, end, text);
    }
}
