package unnamed;

import java.util.Vector;

/**
 * The subscribed feeds: their store (one record store per feed), the store of the books written
 * from them, the feed settings, and the reader that fetches feeds and article pages.
 */
public final class FeedContext {
    public FeedSettings settings;
    public Repository storage;
    public Repository library;
    public FeedParser fetcher;
    public ContentExtractor extractor;
    /**
     * This starts empty, so contains and prepare see no feeds until loadFeeds runs.
     */
    private FeedEntry[] feeds = new FeedEntry[0];

    public FeedContext(Repository storage, Repository library, HttpRequest request) {
        this.storage = storage;
        this.library = library;
        HttpResponseReader reader = new HttpResponseReader(request);
        this.fetcher = new FeedParser(reader);
        this.extractor = new ContentExtractor(reader);
        this.settings = ParamStore.getInstance().options;
    }

    /**
     * One entry per stored subscription, as stored (a damaged one shows its error as title).
     */
    public final FeedEntry[] loadFeeds() {
        Vector names = this.storage.listFeeds();
        this.feeds = new FeedEntry[names.size()];
        for (int i = 0; i < this.feeds.length; i++) {
            this.feeds[i] = new FeedEntry((String)names.elementAt(i), this);
        }
        return this.feeds;
    }

    /**
     * Deletes the book written from the feed, then the subscription.
     */
    public final boolean removeFeed(FeedEntry feed) {
        // The book goes first, then the subscription under the feed's title. The feeds array keeps
        // the entry until loadFeeds runs again.
        feed.unload();
        return this.storage.delete(feed.title);
    }

    /**
     * Before a feed is written as a book: the books written earlier from the feeds are deleted,
     * so that only one is kept.
     */
    public final void prepare() {
        for (int i = 0; i < this.feeds.length; i++) {
            this.feeds[i].unload();
        }
    }

    public final boolean contains(String url) {
        for (int i = 0; i < this.feeds.length; i++) {
            // This is an exact string match against each loaded feed's link.
            if (this.feeds[i].getLink().equals(url)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fetches the feed (without its items) and saves it as a new subscription.
     */
    public final void save(String url) {
        // The constructor does the fetching and saving; the object itself is not kept.
        new FeedEntry(url, this, null);
    }

    /**
     * The feed's title, description and picture, or null when it cannot be read as a feed.
     */
    public final BookItem fetch(String url) {
        try {
            BookDocument doc = this.fetcher.parse(url, false, true, null).content;
            if (doc == null) {
                return null;
            }
            BookItem item = new BookItem();
            item.title = doc.title;
            // FeedParser keeps the channel description in author.
            item.description = doc.author;
            item.image = doc.coverImage;
            return item;
        } catch (Exception e) {
            return null;
        }
    }
}
