package unnamed;

/**
 * Cursor the lexer reads: pos is the index of the next character in the current text, limit the
 * most characters one token may take.
 */
public abstract class MatcherBase {
	/**
	 * Plain public fields: nothing here keeps pos within any bound.
	 */
	public int pos;
	public int limit;
}
