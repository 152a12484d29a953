/*
 * Keeps one feed as a BookDocument, stores it through FeedStorage, refreshes it with the context's
 * parser and can write it out as a book file. A feed comes either from the cache by title or from
 * a fresh fetch by uuid, and valid records whether that worked. update merges fetched items into
 * content, trims the oldest, enriches the new ones and saves. openBook writes the items to a
 * temporary file and wraps it in a BookRecord. Both call cache.load(true) first and afterwards
 * empty each item's content, link and image.
 */
package unnamed;

import java.util.Date;

public final class FeedEntry implements ValueProvider {
    /**
     * Last book built by openBook; unload sets it to null.
     */
    private BookRecord book = null;
    /**
     * Temporary file written by openBook; unload deletes it but leaves the path set.
     */
    public String bookPath = null;
    public FeedContext context = null;
    public BookDocument content;
    private FeedStorage cache;

    /**
     * True only while update runs; both of update's return paths reset it.
     */
    public boolean updating = false;
    public String title;
    public boolean valid = false;

    public FeedEntry(String title, FeedContext context) {
        this.context = context;
        this.title = title;
        this.cache = new FeedStorage(this, getStorage());
        // Content comes only from the cache, and valid is whatever load(false) reports.
        valid = cache.load(false);
    }

    public FeedEntry(String uuid, FeedContext context, ProgressListener progressListener) {
        new StringBuffer("Creating new feed for : ").append(uuid).toString();
        this.context = context;
        this.cache = new FeedStorage(this, getStorage());

        ProgressCallback listener = null;
        if (progressListener != null) {
            // Turns item counts into percentages, so with total 40, item 10 reports 25. setTotal
            // must come before progress, because total 0 makes the division throw.
            listener = new ProgressCallback() {
                private ProgressListener listener;
                private int total = 0;

                {
                    listener = progressListener;
                }

                public final void setTotal(int total) {
                    this.total = total;
                    listener.start();
                }

                public final boolean progress(int i) {
                    int pc = i * 100 / total;
                    return listener
                            .progress(pc);
                }

                public final void stop() {
                    this.listener.stop();
                }
            };
        }

        FeedResult imported = getFetcher().parse(
                uuid,
                false, true, listener);

        // A failed fetch leaves content and title unset; most accessors read content, so callers
        // check valid first.
        if (imported.content == null) {
            valid = false;
            return;
        }
        content = imported.content;
        title = getStorage().getFeedPath(content.title);

        cache.save();
        valid = true;

    }


    /**
     * Returns false only when the fetch brings nothing. Otherwise it merges, enriches the new
     * items and returns true, even when the listener stops the enrichment early.
     */
    public final boolean update(boolean onDemand, boolean allAtOnce,
                                ProgressListener progressListener) {
        new StringBuffer("Updating feed ").append(content.title).toString();
        ProgressCallback callback = progressListener == null ? null : new ProgressCallback() {
            private ProgressListener listener;
            private int total = 0;

            {
                listener = progressListener;
            }

            public final void setTotal(int total) {
                this.total = total;
                listener.start();
            }

            public final boolean progress(int i) {
                int pc = i * 100 / total;
                return listener.progress(pc);
            }

            public final void stop() {
                this.listener.stop();
            }
        };
        updating = true;
        cache.load(true);

        FeedResult fetched = getFetcher().parse(content.uuid, true, false, callback);

        if (fetched.content == null) {
            // no response
            if (progressListener != null)
                progressListener.finish();
            this.updating = false;
            return false;
        }

        fetched.content.getItemCount();

        if (progressListener != null)
            progressListener.markFetched();

        mergeItems(fetched.content);
        // With autoUpdate the merged list is saved and reloaded at once, and each enriched item is
        // saved by itself below. Without it, one save at the end stores everything.
        if (context.settings.autoUpdate) {
            cache.save();
            cache.load(false);
        }

        int count = content.getItemCount();
        for (int i = 0; i < count; i++) {
            BookItem e = content
                    .getItem(i);
            if (e.isNew) {
                new StringBuffer("Enriching (").append(e.title).append(")...").toString();
                getExtractor().extractContent(e,
                        onDemand, allAtOnce,
                        context.settings.enableCache,
                        callback);

                // With 4 items, finishing the item at index 1 reports 50. A false answer ends the
                // loop before the current item is saved, and later new items stay unenriched.
                if (progressListener != null) {
                    if (!progressListener
                            .advance((i + 1) * 100
                                    / count))
                        break;
                }
                if (context.settings.autoUpdate) {
                    cache.saveItem(i);
                    // Once the item is saved by itself, its body, link and image are dropped from
                    // memory.
                    e.content = "";
                    e.link = "";
                    e.image = null;
                }
            }
        }
        if (!context.settings.autoUpdate)
            cache.save();

        if (progressListener != null)
            progressListener.finish();
        this.updating = false;

        resetItemStates();
        return true;
    }

    /**
     * Returns null when nothing was written. Otherwise it returns the new BookRecord, or the
     * earlier book value if building the record throws.
     */
    public final BookRecord openBook() {
        context.prepare();
        cache.load(true);

        bookPath = context.library
                .getTempPath(content.title);

        TocHtmlWriter writer = new TocHtmlWriter(
                context.library);
        if (!writer.writeBook(content, bookPath)) {
            // No book to open: the unread marks stay as they are.
            return null;
        }

        try {
            book = new BookRecord(bookPath,
                    context.library);
        } catch (Exception e) {
        }
        content.clearUnread();
        // The book's path and the read marks are kept, so that the next load still knows them.
        cache.save();
        resetItemStates();
        return book;
    }

    public final String getId() {
        return content.title;
    }

    public final String getItemTitle(int ind) {
        return content.getItem(ind).title;
    }

    public final String getDescription() {
        return content.author;
    }

    public final String getLink() {
        return content.uuid;
    }

    public final Date getUpdated() {
        return content.creationDate;
    }

    /**
     * The feed's rights text is read as minutes, so "30" gives 30. Empty or non-numeric text, or
     * 0, falls back to settings.cacheMinutes.
     */
    public final int getUpdateInterval() {

        int min = 0;
        try {
            min = Integer
                    .parseInt(content.rights);
        } catch (NumberFormatException e) {
        }
        if (min == 0 || content.rights.length() == 0)
            return context.settings.cacheMinutes;
        return min;
    }

    public final byte[] getImage() {
        return content.coverImage;
    }

    public final int getItemCount() {
        return content.getItemCount();
    }

    public final int getNewCount() {
        return content.countNew();
    }

    public final boolean isItemNew(int i) {
        return content.getItem(i).isNew;
    }

    public final boolean isItemUnread(int i) {
        return content.getItem(i).isUnread;
    }

    public final int getUnreadCount() {
        return content.countUnread();
    }

    public final int getSize() {
        return cache.size;
    }

    /**
     * Counts whole elapsed minutes, so with a 30-minute interval 30 min 59 s is still up to date
     * and 31 min is not.
     */
    public final boolean isUpToDate() {
        if (getItemCount() == 0)
            // it wasn't created yet, hence can't be up to date.
            return false;
        int mins = getUpdateInterval();
        long diff = System.currentTimeMillis() - content.creationDate
                .getTime();
        int minutes = (int) (diff / (1000 * 60));
        if (minutes > mins)
            return false;
        else
            return true;
    }

    public final int getValue() {
        return 1;
    }

    public final void reset() {
        content.clearItems();
        cache.save();
    }

    /**
     * bookPath stays set, so a second call deletes the same path again.
     */
    public final void unload() {
        if (bookPath != null) {
            book = null;
            context.library
                    .delete(bookPath);
            book = null;
        }
    }

    private Repository getStorage() {
        return context.storage;
    }

    private FeedParser getFetcher() {
        return context.fetcher;
    }

    private ContentExtractor getExtractor() {
        return context.extractor;
    }

    /**
     * Every kept item loses isNew, and fetched items that indexOfItem does not find are appended.
     * Items are then removed from the front until at most settings.itemCount remain: 8 kept plus 5
     * added with itemCount 10 removes the first 3.
     */
    private void mergeItems(BookDocument fetched) {
        new StringBuffer("Comparing existing ").append(content.getItemCount()).append(
                " with ").append(fetched.getItemCount()).append(
                " proposed items").toString();
        int count = content.getItemCount();
        for (int i = 0; i < count; i++) {
            BookItem item = content.getItem(i);
            item.isNew = false;
        }
        int fetchedCount = fetched.getItemCount();
        for (int i = 0; i < fetchedCount; i++) {
            BookItem item = fetched.getItem(i);
            if (content.indexOfItem(item) == -1) {
                content.addItem(item);
            }
        }

        int maxItems = Math.max(content.getItemCount()
                - context.settings.itemCount, 0);

        for (int i = 0; i < maxItems; i++) {
            content.removeItem(0);
        }
    }

    /**
     * Empties each item's body, link and image but leaves isNew and isUnread as they are.
     */
    private void resetItemStates() {
        int count = content.getItemCount();
        for (int i = 0; i < count; i++) {
            BookItem item = content.getItem(i);

            item.content = "";
            item.link = "";
            item.image = null;
        }
    }

    public final void invalidate() {
        valid = false;
    }
}
