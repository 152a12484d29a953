/*
 * Keeps a bounded history of parse states, each with a position, a parsed offset and a byte array,
 * held in four parallel arrays that share one slot index. push writes at slot size and, when every
 * slot is in use, first shifts all slots down one so the oldest is lost. The top accessors read
 * slot size-1 and return null or 0 when empty, while pop and clear only lower size.
 */
package unnamed;

/** Bounded stack of entries; the oldest entry is dropped when full. */
public final class ReadingHistory
{
    private ParserState[] entries;
    
    private int[] positions;
    
    private int[] parsedOffsets;
    
    public int size;
    
    private byte[][] data;

    public ReadingHistory(final int capacity)
    {
        this.entries = new ParserState[capacity];
        this.positions = new int[capacity];
        this.parsedOffsets = new int[capacity];
        this.size = 0;
        this.data = new byte[capacity][];
    }
    
    public final void push(final ParserState document, final int position, final int parsed,
                     final byte[] data)
    {
        // With capacity 3 and size 3, slots 1 and 2 move to 0 and 1, size drops to 2, and the new
        // entry goes into slot 2.
        if (this.size >= this.entries.length) {
            for (int i = 1; i < this.entries.length; ++i) {
                this.entries[i - 1] = this.entries[i];
                this.positions[i - 1] = this.positions[i];
                this.parsedOffsets[i - 1] = this.parsedOffsets[i];
                this.data[i - 1] = this.data[i];
            }
            this.size = this.entries.length - 1;
        }
        // The document is wrapped in a new ParserState, so top returns that wrapper, not the object
        // passed in.
        this.entries[this.size] = new ParserState(document);
        this.positions[this.size] = position;
        this.parsedOffsets[this.size] = parsed;
        this.data[this.size] = data;
        this.size++;
    }
    
    public final ParserState top()
    {
        return (this.size > 0) ? this.entries[this.size - 1] : null;
    }
    
    public final int topPosition()
    {
        return (this.size > 0) ? this.positions[this.size - 1] : 0;
    }
    
    public final int topParsed()
    {
        return (this.size > 0) ? this.parsedOffsets[this.size - 1] : 0;    
    }
    
    public final byte[] topData()
    {
        return (this.size > 0) ? this.data[this.size - 1] : null;
    }
    
    public final void pop()
    {
        // Popping an empty history leaves size at 0 rather than negative.
        --this.size;
        if (this.size < 0) {
            this.size = 0;
        }
    }
    
    public final void clear()
    {
        this.size = 0;
    }
}
