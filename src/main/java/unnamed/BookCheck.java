package unnamed;

/**
 * Checks once that an open book has text records and that its text at the given position can be
 * read. State 0: not run, 1: failed, 2: finished.
 */
public final class BookCheck implements Operation {
    private final BookPageReader book;
    private int state = 0;
    private short result = 0;

    public BookCheck(BookPageReader book) {
        this.book = book;
    }

    public final void start(int position, boolean flag, Object arg) {
        try {
            // result is 1 only when the book has text records and the page at position is not
            // null. A null page gives 0 and still counts as finished.
            result = (short) (book.hasPages() && book.getPage(position) != null ? 1 : 0);
            state = 2;
        } catch (RuntimeException e) {
            // On a runtime error, state becomes 1 and result keeps its earlier value.
            state = 1;
        }
    }

    public final int getState() {
        return state;
    }

    /**
     * The arrays are not used.
     */
    public final short getResult(boolean[] first, boolean[] second) {
        return result;
    }
}
