package unnamed;

/**
 * Base of what the reader asks for a book's password and for this device's id (PID).
 */
public abstract class CredentialProvider {

  public abstract String requestPassword();

  public abstract int getStatus();

  public abstract String getHint();

  /** Eight hex digits derived from the device id, or null when the device has none. */
  public abstract String readPasswordHash();

  /** A plain 32-bit hash of the buffer. */
  protected static int bytesToInt(byte[] buffer) {
    // Bytes count as unsigned and the sum wraps on overflow. For example, {1, 2} gives 31 * 1 + 2
    // = 33.
    int hash = 0;
    for(int i = 0; i < buffer.length; i++) {
      hash = 31 * hash + (buffer[i] & 0xff);
    }
    return hash;
  }

  /** The PID as shown and sent: the hex digits as they are; null stays null. */
  public static String encode(String hash) {
    return hash;
  }
}
