package unnamed;

/** Range of positions; the bounds are not stored. */
public final class Span 
{
    /**
     * The arguments are dropped, so two Spans carry no differing state.
     */
    public Span(final int start, final int end)
    {

    }
}
