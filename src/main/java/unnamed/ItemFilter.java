package unnamed;

public abstract class ItemFilter
{
    public abstract ImageInfo[] getItems();
    
    public abstract boolean matchesText(final ImageInfo imageInfo, final String text);
    
    public abstract boolean accepts(final ImageInfo imageInfo);
}
