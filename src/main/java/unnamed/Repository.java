package unnamed;

import java.util.Vector;

public interface Repository
{
    Vector getEntries();
    
    String resolvePath(final String name);
    
    ChunkSource openEntry(final String name);
    
    ByteSink store(final String name, final byte[] data);
    
    boolean exists2(final String name);
    
    Vector listAll();
    
    String getLabel(final String name);
    
    String getTitle(final String name);
}
