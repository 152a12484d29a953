package unnamed;

/**
 * Library jobs that run behind the library screen: import of new books, update of the feeds with
 * their progress shown on the feed rows, and the update shortcut of a stale feed row.
 */
public final class LibraryActions {
    private final Navigator navigator;

    public LibraryActions(Navigator navigator) {
        this.navigator = navigator;
    }

    /**
     * The storage folders are read again, so books put there since the library was built appear.
     */
    public final void importBooks() {
        navigator.reloadEntries();
    }

    /**
     * Updates every feed, one after the other on a worker thread.
     */
    public final void syncFeeds() {
        // With no feed rows the worker thread still runs commitEditing.
        start(feedRows(false), false);
    }

    /**
     * Updates only the feeds whose update interval has passed.
     */
    public final void checkUpdates() {
        start(feedRows(true), false);
    }

    /**
     * Answer Yes to "update this feed now?": the feed is updated, then its book opens.
     */
    public final void updateAndOpen(FeedItem item) {
        // Only this path opens a book, and it uses items[0], so it always passes exactly one item.
        start(new FeedItem[] {item}, true);
    }

    /**
     * Left or right on a row: a stale feed is updated, as the update icon on its row offers.
     */
    public final void updateFocusedFeed() {
        BaseItem row = navigator.getFocusedItem();
        if (row instanceof FeedItem) {
            FeedItem item = (FeedItem) row;
            // isUpToDate is true while the feed is still fresh.
            if (!item.feed.isUpToDate() && !item.feed.updating) {
                start(new FeedItem[] {item}, false);
            }
        }
    }

    private FeedItem[] feedRows(boolean staleOnly) {
        int n = 0;
        // Sized for every row, then trimmed to the n rows kept.
        FeedItem[] rows = new FeedItem[navigator.size()];
        for (int i = 0; i < navigator.size(); i++) {
            if (navigator.get(i) instanceof FeedItem) {
                FeedItem item = (FeedItem) navigator.get(i);
                if (!staleOnly || !item.feed.isUpToDate()) {
                    rows[n++] = item;
                }
            }
        }
        FeedItem[] found = new FeedItem[n];
        System.arraycopy(rows, 0, found, 0, n);
        return found;
    }

    private void start(final FeedItem[] items, final boolean open) {
        // Every call starts its own thread. Within one call the items are updated in order.
        new Thread() {
            public void run() {
                for (int i = 0; i < items.length; i++) {
                    update(items[i]);
                }
                // Runs once after all items, whether or not any of them failed.
                navigator.commitEditing();
                if (open) {
                    navigator.midlet.openBook(items[0].feed.openBook());
                }
            }
        }.start();
    }

    /**
     * The first meter of the row follows the fetch of the feed, the second one the articles. The two
     * flags reach the extractor as (wantedText, wantedImage): each new article gets its text and picture.
     */
    private void update(final FeedItem item) {
        // error is true when update returns false. Returning true from progress and advance lets
        // the update continue.
        item.error = !item.feed.update(true, true, new ProgressListener() {
            public void start() {
                item.setProgress(0);
            }

            public boolean progress(int percent) {
                item.setProgress(percent);
                return true;
            }

            public void stop() {
                item.setProgress(100);
            }

            public void markFetched() {
                item.setProgress(100);
                item.setSecondaryProgress(0);
            }

            public boolean advance(int percent) {
                item.setSecondaryProgress(percent);
                return true;
            }

            public void finish() {
                // The secondary meter is cleared first, then the main one.
                item.clearSecondaryProgress();
                item.clearProgress();
            }
        });
    }
}
