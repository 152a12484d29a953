package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Adapter giving random-access (by character index) reading over a
 * {@link DataInputStream}.  Buffers subsequent reads into an in-memory
 * {@link String} as needed to satisfy any requested index.
 */
public final class StreamTextReader  {

    /** Stream that this object is reading from */
    private final DataInputStream stream = null; 

    /** Buffered string of contents read from {@link DataInputStream}. */
    private String text; 

    /** Instantiate the reader, taking initial content from a string.
     * 
     * @param s Initial content string
     */
    public StreamTextReader(final String s)
    {
        text = s;
    }
    
    /* ---- Start string access methods ---- */

    /** @see String#substring(int, int) */
    public final String substring(final int i, final int j)
    {
        // When the stream runs out, the catch lets the String call below decide, so a range past
        // the buffered text throws StringIndexOutOfBoundsException.
        try {
            if (text.length() <= j) {
                fill(j);
            }
        } catch (EOFException e) {
            // return programmer-specified range (maybe longer than actual string data)
        }
        // fill(j) asks for j+1 characters although substring only needs j, so a range ending
        // exactly at the end of the data can still fail to fill.
        return text.substring(i, j);
    }

    /** @see String#charAt(int) */
    public final char charAt(final int index) 
    {
        try {
            if (text.length() <= index) {
                fill(index);
            }
        } catch (EOFException e) {
            // return programmer-specified index (may be invalid, throwing the appropriate exception)
        }
        return text.charAt(index);
    }

    /** @see String#indexOf(int,int) */
    public final int indexOf(final int what, final int from)
    {
        try {
            if (text.length() <= from) {
                fill(from);
            }
        } catch (EOFException e) {
            // keep searching the text buffered so far
        }
        int found;
        // Each pass asks for one more character than is buffered, so the search only stops at a
        // match or at end of stream.
        while ((found = text.indexOf(what, from)) < 0) {
            try {
                fill(text.length() + 1);
            } catch (EOFException e) {
                // no more data: return the result from the buffered text
                break;
            }
        }
        return found;
    }

    /* ---- End string access methods ---- */

    /** @see String#startsWith(String, int) */
    public final boolean startsWith(String ngram, int idx)
    {
    	// For idx 3 and a four-character ngram, nextidx is 7, so up to eight characters are
    	// requested before comparing.
    	int nextidx =  idx+ngram.length();
        try {
            if (text.length() <= nextidx) {
                fill(nextidx);
            }
        } catch (EOFException e) {
            // return (buffered) boolean
        }
        return text.startsWith(ngram, idx);
    }

    /** Inquires whether we can look up a character at this index */
    public final boolean hasIndex(final int idx)
    {
        // Both end of stream and a short buffer give false, so callers can probe any index without
        // catching exceptions.
        try {
            if (text.length() <= idx) {
                fill(idx);
            }
        } catch (EOFException e) {
            return false;
        }
        if (idx < text.length()) {
            return true;
        }
        return false;
    }

    /** Add minimun number of bytes necessary (and possible) to satisfy 
     * index requirement.
     * 
     * @param index The minimum length requirement for the internal string.
     * 
     * @exception EOFException If there isn't enough data in the stream to
     * populate the internal string to the required index.
     */
    private void fill(final int index) throws EOFException
    {
        // no stream to read from
        if (null == stream) {
            // The stream field is always null here, so every fill ends at this throw and only the
            // constructor's text is ever visible.
            throw new EOFException();
        }

        int available;
        try {
        available = stream.available();
        } catch (IOException e) {
          available = 0;
        }
        
        // The count wanted is index+1 minus the buffered length, so for index 9 and 4 characters
        // held, 6 are needed; if at least that many bytes are ready, all ready bytes are read at
        // once.
        if (available >= (index + 1) - text.length()) {
            // take everything available
            
            byte[] buf = new byte[available];

            int nread;
            try {
                nread = stream.read(buf);
            } catch (IOException e) {
                nread =  0;
            }
            try {

                // Bytes are decoded one chunk at a time, so a multi-byte UTF-8 sequence split
                // across two reads decodes wrongly; lengths are counted in bytes, not characters.
                text = text + new String(buf, 0, nread, "UTF-8");

            } catch (UnsupportedEncodingException e) {
                text = text + "";
                throw new EOFException("Unable to convert UTF-8");
            }
            
        } else {
            
            // take minimum necessary to accomodate index
            
            byte[] buf = new byte[(index + 1) - text.length()];

            try {
                // readFully blocks until the whole buffer is read and throws EOFException when the
                // stream ends first; that exception goes to the caller.
                stream.readFully(buf);
                try {

                    text = text + new String(buf, 0, buf.length, "UTF-8");

                } catch (UnsupportedEncodingException e) {
                    text = text + "";
                }
            } catch (EOFException e) {
                throw e;  // push through EOF
            } catch (IOException e) {
                // other read errors are ignored
            }
        }
    }

}
