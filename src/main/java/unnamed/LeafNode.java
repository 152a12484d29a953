/*
 * Wraps a LinkInfo as an Element at the given index with zero level, column and row; isSpace
 * always returns true.
 */
package unnamed;

public final class LeafNode extends Element
{
    public LinkInfo node;
    
    public LeafNode(final LinkInfo node, final TextStyle style, final int index) {
        this.node = node;
        this.style = style;
        this.level = 0;
        this.column = 0;
        this.row = 0;
        this.index = index;
    }
    
    public final boolean isSpace() {
        return true;
    }
}
