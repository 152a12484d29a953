/*
 * Mutable pair of integer coordinates, left and top, which default to zero.
 */
package unnamed;

public final class Point
{
    public int left;
    public int top;

    public Point()
    {
        this.left = 0;
        this.top = 0;
    }

    public Point(final int left, final int top)
    {
        this.left = left;
        this.top = top;
    }
}
