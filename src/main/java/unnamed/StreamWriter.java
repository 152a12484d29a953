package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Byte sink writing to an {@link OutputStream}, starting with a header
 * written on construction.
 */
public final class StreamWriter
implements ByteSink
{
    private final OutputStream out;

    public StreamWriter(OutputStream out, byte[] header) throws IOException
    {
        this.out = out;
        // The header is written at construction, before any accept call, so it always comes first
        // in the output.
        out.write(header);
    }

    /* ---- Start ByteSink methods ---- */

    public final void finish()
    {
        // Close errors are ignored, so finish gives no sign of failure.
        try {
            this.out.close();
        } catch (IOException e) {
            // problem closing stream
        }
    }

    public final boolean accept(byte[] data) 
    {
        try {
            this.out.write(data);
            return true;
        } catch (IOException e) {
            // A failed write returns false and leaves the stream open; the caller decides whether
            // to go on.
            return false;
        }
    }

    /* ---- End ByteSink methods ---- */

}
