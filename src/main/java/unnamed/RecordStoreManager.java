/*
 * Maps book, feed and temporary names onto MIDP record stores through one shared instance built in
 * the static initializer. Stores are told apart by suffix: the listings filter store names by
 * ".prc" or ".sub". getFeedPath and getTempPath append ".sub" or ".tmp", then cut the name to 32
 * characters using a hash of the full name, so long names with a shared prefix still usually
 * differ. openEntry and store wrap a single store in a reader or a writer.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStoreManager implements Repository {
  private int maxNameLength;
  public String subSuffix;
  public String prcSuffix;
  public String tmpSuffix;
  public static int sizeAvailable;

  private static RecordStoreManager instance;

  public static RecordStoreManager getInstance() {
    return instance;
  }

  /**
   * listRecordStores gives null when the suite has no stores; that case yields an empty Vector.
   */
  public final Vector getEntries() {
    String[] storeNames = RecordStore.listRecordStores();
    int j = 0;
    if(storeNames != null) {
      j = storeNames.length;
    }

    Vector v = new Vector();

    for(int i = 0; i < j; i++) {
      if(storeNames[i].endsWith(prcSuffix)) {
        v.addElement(storeNames[i]);
      }
    }

    return v;
  }

  /**
   * Keeps at most 27 characters before the extension, which becomes ".mbp" (or is added).
   */
  public final String resolvePath(String path) {
    // For example, "my.book.prc" cuts at the last dot, giving "my.book.mbp".
    int pivot = path.lastIndexOf('.');
    if(pivot != -1) {
      path = path.substring(0, Math.min(pivot, 27)) + ".mbp";
    }
    else {
      path = path.substring(0, Math.min(path.length(), 27)) + ".mbp";
    }

    return path;
  }

  public final Vector listFeeds() {
    String[] storeNames = RecordStore.listRecordStores();
    int j = 0;
    if(storeNames != null) {
      j = storeNames.length;
    }

    Vector v = new Vector();

    for(int i = 0; i < j; i++) {
      if(storeNames[i].endsWith(subSuffix)) {
        v.addElement(storeNames[i]);
      }
    }

    return v;
  }

  public final ChunkSource openEntry(String path) {
    RecordStoreSource recordStoreSource = new RecordStoreSource(path);
    // A source whose header could not be read is disconnected, and null is returned.
    if(recordStoreSource.header != null) {
      return recordStoreSource;
    }

    recordStoreSource.disconnect();
    
    return null;
  }

  public final ByteSink store(String path, byte[] header) {
    RecordStoreWriter recordStoreWriter = new RecordStoreWriter(path, header);
    return recordStoreWriter;
  }

  /**
   * Deletes the store; true means the delete succeeded.
   */
  public final boolean delete(String path) {
    try {
      RecordStore.deleteRecordStore(path);
    }
    catch(RecordStoreException ex) {
      new StringBuffer("File delete failed for (").append(path).append("), ").append(ex.getMessage()).toString();
      return false;
    }
    return true;
  }

  public final String getFeedPath(String path) {
    // String.valueOf turns a null path into "null" before the suffix is added.
    return shortenName(new StringBuffer(String.valueOf(path)).append(subSuffix).toString());
  }

  public final String getTempPath(String path) {
    return shortenName(new StringBuffer(String.valueOf(path)).append(tmpSuffix).toString());
  }

  private String shortenName(String name) {
    int dotIndex = name.lastIndexOf('.');
    String suffix = "";
    if(dotIndex != -1) {
      suffix = name.substring(dotIndex);
    }
    // The hash may be negative, and its minus sign counts toward the length. With a 10-character
    // hash and ".sub", at most 32 - 10 - 4 = 18 leading characters stay. Short names still lose
    // their last character: "abc.sub" becomes "abc.su", then the hash, then ".sub".
    String hash = String.valueOf(name.hashCode());

    return name.substring(0, Math.min(name.length() - 1, maxNameLength - hash.length() - suffix.length())) + hash + suffix;
  }

  private RecordStoreManager() {
    maxNameLength = 32;
    subSuffix = ".sub";
    prcSuffix = ".prc";
    tmpSuffix = ".tmp";
  }
  
  static {
    instance = new RecordStoreManager();
    // -1 is the starting value; nothing in this class updates it.
    sizeAvailable = -1;
  }
}
