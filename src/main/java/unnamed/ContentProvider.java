package unnamed;

/**
 * An implementation returns the content it provides each time open is called.
 */
public interface ContentProvider
{
    /**
     * Return the content provided by this object.
     * 
     * @return The content.
     */
    Content open();
}
