package unnamed;

/**
 * Receives data in pieces, and finish is called once at the end.
 */
public interface ByteSink {

    boolean write(byte[] bArr);

    void finish();
}
