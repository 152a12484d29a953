/*
 * Holds a start and length and widens itself to the smallest range covering another.
 */
package unnamed;

public final class Range {
    public int start;
    public int length;

    public Range() {
        super();
    }

    public Range(int start, int length) {
        super();
        this.start = start;
        this.length = length;
    }

    /**
     * Empty ranges are ignored or replaced, and any gap is included: 0+2 merged with 10+2 gives
     * start 0, length 12.
     */
    public final void merge(Range r) {
        if (r.length == 0)
            return;
        if (length == 0) {
            start = r.start;
            length = r.length;
            return;
        }
        int f1 = start,
                l1 = start + length,
                f2 = r.start,
                l2 = r.start + r.length,
                f, l;
        if (f2 < f1)
            f = f2;
        else
            f = f1;
        if (l2 > l1)
            l = l2;
        else
            l = l1;
        start = f;
        length = l - f;
    }
}
