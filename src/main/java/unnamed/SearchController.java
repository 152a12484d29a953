/*
 * Runs a TextSearcher over a BookPageReader and relays its progress and outcome to a
 * SearchProgressForm. start must be called first, since it sets the callback, the direction and
 * the length that advance uses. The searcher then calls advance with positions and checks for
 * cancellation, and finally calls showResult. showResult scrolls view when one is set and closes
 * the reader otherwise.
 */
package unnamed;

public final class SearchController {
    private TextSearcher searcher;
    private final BookPageReader pageReader;
    public PageView view = null;
    public SearchProgressForm callback;
    private boolean forward;
    private int length;

    public SearchController(BookPageReader pageReader) {
        this.pageReader = pageReader;
    }

    public final void start(SearchProgressForm callback, String query, int flags, boolean caseSensitive, int cancelIndex, int startIndex, int length) {
        this.callback = callback;
        // The low three bits of flags give the direction; the values 0 and 1 count as forward.
        int dir = flags & 0x7;
        this.forward = dir == 0 || dir == 1;
        this.length = length;
        searcher = new TextSearcher(pageReader, this);
        searcher.configure(query, flags, caseSensitive, cancelIndex, startIndex);
        searcher.start();
    }

    public final boolean advance(int position) {
        if (forward) {
            callback.setProgress(position);
        } else {
            // A backward search starts at the end, so progress is measured from there; a length of
            // 1000 at position 700 reports 300.
            callback.setProgress(length - position);
        }
        // The returned flag is the form's cancel state, which the searcher reads after each step.
        return callback.isCancelled();
    }

    /**
     * Scrolls the view to about 40 units before the hit; a negative hitStart means nothing was
     * found.
     */
    public final void showResult(int hitStart, int hitEnd) {
        if (view != null) {
            view.content.scrollTo(hitStart - 40, hitStart, hitEnd, true, true);
        } else {
            pageReader.close();
        }

        if (hitStart >= 0) {
            callback.onSearchResult(true);
            return;
        }
        callback.onSearchResult(false);
    }

    public final void openItem(int offset, int start, int end, String text) {
        new ConfigRecord(pageReader.fileName, pageReader.pageForOffset(offset), pageReader.pageForOffset(pageReader.index.entries), offset, start, end, text);
    }
}
