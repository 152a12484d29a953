/*
 * Walks index entries held by an IndexSearcher and wraps each one in an IndexEntry labelled with
 * this loader's name and the header's text and languages. The two-slot cursor is shared state:
 * findFirst resets it, findNext and findByName move it through the store, and buildEntry reads the
 * string and block location at its position. A ParseException from any lookup is turned into a
 * null result.
 */
package unnamed;

public final class EntryLoader {
    private final String name;
    private final MobiHeader source;
    private final IndexSearcher store;
    private final BlockReader index;
    private final int[] cursor = new int[]{1, 0}; // position handed to the index lookups

    public EntryLoader(String name, MobiHeader source, IndexSearcher store) {
        this.name = name;
        this.source = source;
        this.store = store;
        this.index = new BlockReader(this.store);
    }

    /**
     * Resets the cursor and returns the entry found there.
     */
    public final IndexEntry findFirst() {
        // Resets to {1, 0}, the same position the field starts with.
        this.cursor[0] = 1;
        this.cursor[1] = 0;
        try {
            if (!this.store.seekAt(this.cursor[0], this.cursor[1])) return null;
            return this.buildEntry();
        } catch (ParseException pex) {
            return null;
        }
    }

    /**
     * The cursor ints are passed by value, so this check never moves the cursor.
     */
    public final boolean hasEntry() {
        return this.store.seekFrom(this.cursor[0], this.cursor[1]);
    }

    public final IndexEntry findNext() {
        try {
            if (!this.store.seekForward(this.cursor)) return null;
            return this.buildEntry();
        } catch (ParseException pex) {
            return null;
        }
    }

    public final IndexEntry findByName(String key) {
        try {
            // search receives the cursor array and can move it; its result is ignored, and seekAt
            // decides whether an entry exists there.
            this.store.search(key, this.cursor, false, true);
            if (!this.store.seekAt(this.cursor[0], this.cursor[1])) return null;
            return this.buildEntry();
        } catch (ParseException pex) {
            return null;
        }
    }

    private IndexEntry buildEntry() throws ParseException {
        String text = this.store.readString(this.cursor[0], this.cursor[1]);
        // The BlockReader built over the same store maps the cursor position to the entry's
        // location.
        int location = this.index.search(this.cursor[0], this.cursor[1]);
        return new IndexEntry(this.name, this.source.text, text, location, this.source.inputLanguage, this.source.outputLanguage, 1);
    }
}
