package unnamed;

/**
 * One article of a feed. Strings are never null, because FeedStorage writes every one of them.
 */
public final class BookItem {
    public String title = "";
    public String link = "";
    public String date = "";
    /** The text the feed gives. */
    public String description = "";
    /** The text extracted from the article's page. */
    public String content = "";
    /**
     * image is the only field that starts null; hasIcon reports whether one is set.
     */
    public byte[] image = null;
    /** New since the last update. */
    public boolean isNew = true;
    /** Not yet read in a book written from the feed. */
    public boolean isUnread = true;

    public final boolean hasIcon() {
        return image != null;
    }
}
