package unnamed;

public final class DictionaryLibrary {

    public final Dictionary dictionary;

    public final FeedContext feedContext;

    public DictionaryLibrary(Dictionary dictionary, FeedContext feedContext) {
        this.dictionary = dictionary;
        this.feedContext = feedContext;
    }

    public final ValueProvider[] getAll() {
        // Throws if loadEntries returns null for a missing entry list.
        BookRecord[] loadEntries = this.dictionary.loadEntries();
        FeedEntry[] loadFeeds = this.feedContext.loadFeeds();
        ValueProvider[] valueProviderArr = new ValueProvider[(loadEntries.length + loadFeeds.length)];
        for (int i = 0; i < loadEntries.length; i++) {
            valueProviderArr[i] = loadEntries[i];
        }
        for (int i2 = 0; i2 < loadFeeds.length; i2++) {
            valueProviderArr[loadEntries.length + i2] = loadFeeds[i2];
        }
        return valueProviderArr;
    }

    public final boolean remove(ValueProvider valueProvider) {
        // Value 0 marks a dictionary entry; any other value is cast to a feed entry.
        if (valueProvider.getValue() == 0) {
            return this.dictionary.removeEntry((BookRecord) valueProvider);
        }
        return this.feedContext.removeFeed((FeedEntry) valueProvider);
    }
}
