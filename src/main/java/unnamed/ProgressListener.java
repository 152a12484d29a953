package unnamed;

/**
 * What a library row shows while its feed is updated: the meter of the current transfer
 * (start, progress in percent, stop) and the meter of the whole update.
 */
public interface ProgressListener {
    /**
     * Begins the meter of one transfer. progress and then stop follow.
     */
    void start();

    /** Returns false to stop the transfer. */
    boolean progress(int percent);

    /**
     * Ends the meter of the current transfer.
     */
    void stop();

    /** The feed itself has been fetched. */
    void markFetched();

    /** Returns false to stop the update after the current item. */
    boolean advance(int percent);

    /**
     * Ends the meter of the whole update.
     */
    void finish();
}
