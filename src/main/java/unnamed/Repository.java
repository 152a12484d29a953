/*
 * Declares a store of named entries: listing and deleting them, resolving their paths, opening
 * them as a ChunkSource and writing bytes through a ByteSink, plus listing feeds and giving feed
 * and temporary paths.
 */
package unnamed;

import java.util.Vector;

public interface Repository
{
    Vector getEntries();
    
    String resolvePath(final String name);
    
    ChunkSource openEntry(final String name);
    
    ByteSink store(final String name, final byte[] data);
    
    boolean delete(final String name);
    
    Vector listFeeds();
    
    String getFeedPath(final String name);
    
    String getTempPath(final String name);
}
