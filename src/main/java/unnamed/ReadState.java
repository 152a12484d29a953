/*
 * A text list that also carries a position, -1 until set.
 */
package unnamed;

public final class ReadState extends TextList {
    public int position = -1;
}
