/*
 * A thread with a public volatile cancelled flag, which cancel sets to true.
 */
package unnamed;

public class CancellableThread extends Thread {
    public volatile boolean cancelled = false;

    public final void cancel() {
        this.cancelled = true;
    }
}
