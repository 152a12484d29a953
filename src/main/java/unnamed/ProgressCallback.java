package unnamed;

/**
 * Progress of one transfer or one step sequence: the total first, then the count done so far.
 */
public interface ProgressCallback {
    /**
     * Called before progress. done then counts up toward this total.
     */
    void setTotal(int total);

    /** Returns false to stop the transfer. */
    boolean progress(int done);

    /**
     * Ends the meter of this transfer.
     */
    void stop();
}
