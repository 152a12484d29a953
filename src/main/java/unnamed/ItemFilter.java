package unnamed;

public abstract class ItemFilter
{
    public abstract ImageInfo[] getItems();
    
    public abstract boolean setText(final ImageInfo imageInfo, final String text);
    
    public abstract boolean delete(final ImageInfo imageInfo);
}
