package unnamed;

/**
 * A job that is started once and then polled: getState gives 2 when it has finished, and
 * getResult its outcome (1 for success).
 */
public interface Operation {
    void start(int position, boolean flag, Object arg);

    int getState();

    /**
     * Meant to be read only after getState gives 2.
     */
    short getResult(boolean[] first, boolean[] second);
}
