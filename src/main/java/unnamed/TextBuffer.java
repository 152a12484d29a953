package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Mutable character range over a character array, used much like
 * {@link StringBuffer}. Several buffers may share the same underlying
 * array, so changes to that array are visible through each of them.
 */
public final class TextBuffer
{
    /** Index within chars to text range */
	public int start;
    
    /** Length of text range */
    public int length;
	
    /** The character buffer */
	public char[] chars;
	
	/** Construct an empty character buffer. */
	public TextBuffer()
	{ /* dummy body */ }
    
    public TextBuffer(final int initCap)
    {
        // The capacity array starts with start and length 0, so the buffer is empty but ready for
        // putChar.
        chars = new char[initCap];
    }
	
	/**
	 * Construct a character buffer representing an entire character array.
	 */
	public TextBuffer(final char[] c)
	{
		start = 0;
		length = c.length;
		chars = c;
	}
	
	/**
     * Construct a character buffer representing an entire string.
	 */
	public TextBuffer(final String s)
	{
		start = 0;
		chars = s.toCharArray();
		length = chars.length;
	}
	
	/**
	 * Construct a character buffer representing a string.
	 */
	public TextBuffer(final String s, final int start, final int length)
	{
		this.start = start;
		this.length = length;
		// start and length are taken as given and not checked against the string's length.
		this.chars = s.toCharArray();
	}
	
	/**
	 * Construct a character buffer for a character subarray.
	 */
	public TextBuffer(final char[] c, final int start, final int length)
	{
		this.start = start;
		this.length = length;
		this.chars = c;
	}
	
	/**
	 * Construct a buffer referring to the same range as another TextBuffer.
	 */
	public TextBuffer(final TextBuffer b)
	{
		start = b.start;
		length = b.length;
		chars = b.chars;
	}
	
	/**
	 * Refer to the same range as another TextBuffer.
	 */
	public final void copyFrom(final TextBuffer b)
	{
		start = b.start;
		length = b.length;
		chars = b.chars;
	}
	
	/**
	 * Clear the contents of this buffer.
	 */
	public final void clear()
	{
		// After clear, chars is null, so putChar or charAt on an empty buffer fails until space is
		// reserved.
		chars = null;
		length = 0;
		start = 0;
	}
	
	/**
	 * Get the character at idx.
	 */
	public final char charAt(final int idx)
	{
		if (idx < 0 || idx >= length) {
			throw new IndexOutOfBoundsException();
		}
		// Indexes are relative to start, and bounds are checked only against length, not the array
		// size.
		return chars[start + idx];
	}
	
	/**
	 * Get the index of the first occurrence of c in the range [start, end),
	 * where indices are relative. An end of -1 means the buffer length.
	 */
	public final int indexOf(final char c, int start, int end)
	{
		if (end == -1) {
			end = length;
		}
		start += this.start;
		end += this.start;
		for (int i = start; i < end; i++) {
			if (chars[i] == c) {
				// The result is relative to this buffer's start, like the arguments.
				return i - this.start;
			}
		}
		return -1;
	}
	
	/**
	 * Set the range of this to that of b with a relative offset and length.
	 */
	public final void setRange(final TextBuffer b, final int offset,
	                           final int length)
	{
		// A zero length clears, dropping the shared array instead of keeping an empty range over
		// it.
		if (length == 0) {
			this.clear();
			return;
		}
        this.chars = b.chars;
		this.start = b.start + offset;
		this.length = length;
	}
	
	/**
	 * Set the range to cover the entire character array.  Keeps a reference
     * to the array rather than copying it.
	 */
	public final void setChars(final char[] arr)
	{
        this.clear();
        this.chars = arr;
        this.start = 0;
        this.length = arr.length;
	}
	
	/**
	 * Copy the range into a new array of at least newSize elements
	 * (never fewer than the current length), starting at index 0.
	 */
	public final void ensureCapacity(final int newSize)
	{
		// A newSize below length still keeps every character, so nothing is truncated.
		final int nsize = (newSize < length) ? length : newSize;
		final char[] narr = new char[nsize];
		if (length > 0) {
			System.arraycopy(chars, start, narr, 0, length);
		}
		start = 0;
		// The new array stops sharing with other buffers over the old one, so later appends are
		// not seen by them.
		chars = narr;
	}
	
	/**
	 * Reserve extra space in the buffer for appending.
	 */
	public final void reserve(final int extra)
	{
		// Every append copies the whole range into a fresh array, so building n characters one at
		// a time costs about n squared copies.
		ensureCapacity(length + extra);
	}
    
    /**
     * Append a character to this buffer.
     */
    public final void append(final char c)
    {
        this.reserve(1);
		this.putChar(c);
    }

    /**
     * Append another buffer's contents to this buffer.
     */
    public final void appendBuffer(final TextBuffer b)
    {
		if (b.length == 0) {
			return;
		}
		reserve(b.length);
		this.appendCopy(b);
    }

    /**
     * Append the characters contained in another buffer to this one without
     * ensuring size.
     */
    public final void appendCopy(final TextBuffer b)
    {
		if (b.length <= 0) {
			return;
		}
        // The caller must have reserved room; otherwise this writes past the array or into
        // characters another buffer shares.
        System.arraycopy(b.chars, b.start, chars, start + length, b.length);
        length += b.length;
    }
    
    /**
     * Append a single character to the buffer without ensuring size.
     */
    public final void putChar(final char c)
    {
		chars[start + length] = c;
		length++;
    }
	
	/**
	 * Put a character subarray in the buffer.
	 */
	public final void appendChars(final char[] c, final int len)
	{
		System.arraycopy(c, 0, chars, start + length, len);
		length += len;
	}
	
	/**
	 * Append a range from another buffer, without boundary checking.
	 */
	public final void appendRange(final TextBuffer src, final int offset,
	                              final int len)
	{
		System.arraycopy(src.chars, src.start + offset, chars, start + length,
		                 len);
		length += len;
	}
	
	/** Convert contents to <code>String</code> */
	public final String toString()
	{
		// A cleared buffer prints as an empty string instead of failing.
		if (chars == null) {
			return "";
		}
		return new String(chars, start, length);
	}
    
    /** Write contents to binary stream */
    public final void writeTo(final DataOutputStream out) throws IOException
    {
        int end = start + length;
        for (int i = start; i < end; i++) {
            // Characters are written as two-byte values each, with no length prefix.
            out.writeChar(chars[i]);
        }
    }
    
    /**
    * Trim the contents of the TextBuffer range without changing the underlying buffer
    */
    public final void trim(final boolean trimStart, final boolean trimEnd)
    {
        // trim start
        if (trimStart) {
            char c;
            while ((length != 0) && ((c = charAt(0)) == ' ' || c == '\n' || c == '\r' || c == '\t')) {
                // Only start and length move, so other buffers sharing the array still see the
                // trimmed characters.
                start++;
                length--;
            }
        }
        if (trimEnd) {
            // trim end
            char c;
            while ((length != 0) && ((c = charAt(length - 1)) == ' ' || c == '\n' || c == '\r' || c == '\t')) {
                length--;
            }
        }
    }
    
    /**
     * Parse the decimal digits from relative index <code>from</code> to the end.
     * Returns -1 if the buffer is empty or a non-digit is found.
     */
    public final int parseInt(final int from) 
    {
        if (length == 0) {
            return -1;
        } else {
            char c;
            int n = 0;
            // A from at or past length returns 0, and long digit runs overflow int silently.
            int pos = from;
            while (pos < this.length) {
                c = charAt(pos);

                if ((c < '0') || (c > '9')) {
                    return -1;
                }

                n = 10 * n + (c - '0');
                pos++;
            }
            return n;

        }
    }
}
