/*
 * Interface for a consumer that is given byte arrays through accept and is then told to finish.
 */
package unnamed;

public interface ByteSink {

    boolean accept(byte[] bArr);

    void finish();
}
