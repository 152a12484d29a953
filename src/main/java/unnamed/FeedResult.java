package unnamed;

/**
 * What FeedParser.parse returns: the feed as a document, or null when there is no feed.
 */
public final class FeedResult {
    /**
     * This is null unless parse found a feed, so callers test it first.
     */
    public BookDocument content = null;
}
