/*
 * Finds a pattern in text that arrives piece by piece, keeping partial-match state between calls
 * so a match can span several TextBuffers. Case-insensitive matching lowercases both the pattern
 * and the input. Whole-word matching wraps a non-empty pattern in spaces and turns each class 3 or
 * 4 input char into a space, so the word must sit between separators. matchSequence feeds chars
 * one at a time to matchChar, which advances on a hit. On a miss after a partial match, matchChar
 * replays the matched chars shifted by one so that a later start inside them is not lost.
 */
package unnamed;

public final class PatternMatcher
{
    private boolean caseSensitive;
    private boolean wholeWord;
    private char[] pattern;
    private char[] buffer;
    /**
     * Non-null only while matchChar is replaying a failed partial match; it marks the recursive
     * calls made during that replay.
     */
    private char[] failure;
    /**
     * Read position within failure during a replay.
     */
    private int offset;
    private int matchedCount;
    /** Chars of the last text fed after the one that completed the match. */
    int rest;
    
    public PatternMatcher(final String string, final boolean caseSensitive, final boolean wholeWord) {
        this.matchedCount = 0;
        this.caseSensitive = caseSensitive;
        this.wholeWord = wholeWord;
        String s = string;
        if (!caseSensitive) {
            s = string.toLowerCase();
        }
        if (this.wholeWord && s.length() > 0) { // an empty pattern stays empty and matches nothing
            final int n = s.length();
            // For "cat" this builds " cat ", which has length 5.
            this.pattern = new char[n + 2];
            this.pattern[0] = ' ';
            this.pattern[n + 1] = ' ';
            System.arraycopy(s.toCharArray(), 0, this.pattern, 1, n);
        }
        else {
            this.pattern = s.toCharArray();
        }
        this.buffer = new char[this.pattern.length];
    }
    
    boolean matchSequence(final TextBuffer text) {
        final int length = text.length;
        int n = 0;
        while (n < length) {
            char c;
            if (this.caseSensitive) {
                c = text.charAt(n++);
            }
            else {
                c = Character.toLowerCase(text.charAt(n++));
            }
            if (this.wholeWord) {
                final byte charClass;
                if ((charClass = CharTables.charClass(c)) == 3 || charClass == 4) {
                    c = ' ';
                }
            }
            if (this.matchChar(c)) {
                // For example, in a 10-char buffer where the match ends at the 7th char, rest
                // becomes 3, and the caller subtracts it to locate the match.
                this.rest = length - n;
                return true;
            }
        }
        return false;
    }
    
    private boolean matchChar(final char c) {
        if (this.pattern.length > 0 && c == this.pattern[this.matchedCount]) {
            this.buffer[this.matchedCount] = c;
            ++this.matchedCount;
            if (this.matchedCount == this.pattern.length) {
                return true;
            }
        }
        else if (this.matchedCount > 0) {
            if (this.failure == null) {
                // replay the partially matched characters shifted by one
                final int matchedCount = this.matchedCount;
                this.failure = new char[matchedCount];
                System.arraycopy(this.buffer, 1, this.failure, 0, matchedCount - 1);
                this.failure[matchedCount - 1] = c;
                this.matchedCount = 0;
                this.offset = 0;
                while (this.offset < matchedCount) {
                    this.matchChar(this.failure[this.offset++]);
                }
                this.failure = null;
                return false;
            }
            // A miss inside a replay rewinds offset to one char past the start of the current
            // partial match, so the replay retries from there.
            this.offset -= this.matchedCount;
            this.matchedCount = 0;
        }
        return false;
    }
    
    int patternLength() {
        return this.pattern.length;
    }
}
