/*
 * Presents books from a Dictionary and feeds from a FeedContext as one array of ValueProviders,
 * and sends each removal to the source the item belongs to.
 */
package unnamed;

public final class DictionaryLibrary {

    public final Dictionary dictionary;

    public final FeedContext feedContext;

    public DictionaryLibrary(Dictionary dictionary, FeedContext feedContext) {
        this.dictionary = dictionary;
        this.feedContext = feedContext;
    }

    public final ValueProvider[] getAll() {
        BookRecord[] entries = this.dictionary.loadEntries();
        FeedEntry[] feeds = this.feedContext.loadFeeds();
        // Books come first and feeds follow, so two books and three feeds put the feeds at indexes
        // 2 to 4.
        ValueProvider[] all = new ValueProvider[(entries.length + feeds.length)];
        for (int i = 0; i < entries.length; i++) {
            all[i] = entries[i];
        }
        for (int j = 0; j < feeds.length; j++) {
            all[entries.length + j] = feeds[j];
        }
        return all;
    }

    public final boolean remove(ValueProvider valueProvider) {
        // A value of 0 marks a book; any other value is treated as a feed.
        if (valueProvider.getValue() == 0) {
            return this.dictionary.removeEntry((BookRecord) valueProvider);
        }
        return this.feedContext.removeFeed((FeedEntry) valueProvider);
    }
}
