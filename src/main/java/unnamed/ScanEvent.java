package unnamed;

/**
 * The lexer definition: its modes, and for each rule EntityMatcher recognises, the action
 * (EntityPattern) that says which token id it reports and which mode follows.
 *
 * Token ids: 1 '>', 4 "</", 5 '<', 6 text, 7 quoted value, 8 '=', 9 "/>", 10 bare value, 11 name,
 * 16 entity, 18 white space (HTML); 13 line, 14 line with tabs, 15 blank line, 17 text (plain text
 * and search).
 */
public final class ScanEvent {
	// Modes 0 to 3 are set by TextTokenizer.
	public static final int CONTENT = 0;      // content of tag 49, skipped up to the next "</"
	public static final int TAG = 1;          // inside a tag: names, '=', values, end of tag
	public static final int ATTRIBUTE = 2;    // after an unknown attribute name: its value is skipped
	public static final int SKIP = 3;         // rest of a tag skipped up to its end
	public static final int TEXT = 4;         // HTML text, where a fresh lexer starts
	public static final int VALUE = 5;        // after '=' in a tag
	public static final int LINES = 6;        // plain text, as LineBreakParser reads it
	/**
	 * ScanModes exposes these two modes for searching.
	 */
	public static final int SEARCH_HTML = 7;  // words of an HTML book, tags skipped
	public static final int SEARCH_TEXT = 8;  // words of a plain-text book

	// Rules.
	public static final int START_TAG = 0;
	public static final int END_TAG = 1;
	public static final int IGNORED = 2;
	public static final int WORD = 3;
	public static final int ENTITY = 4;
	public static final int SPACE = 5;
	public static final int NAME = 6;
	public static final int EQUALS = 7;
	public static final int CLOSE = 8;
	public static final int EMPTY_CLOSE = 9;
	public static final int QUOTED = 10;
	public static final int BARE = 11;
	public static final int SKIPPED_VALUE = 12;
	public static final int LINE = 13;
	public static final int TAB_LINE = 14;
	public static final int BLANK_LINE = 15;
	public static final int CHUNK = 16;

	/**
	 * Indexed by rule number, so the order must follow START_TAG to CHUNK. The third value is the
	 * token id from the class comment, the second the mode that follows. For example, EQUALS
	 * reports 8 and moves to VALUE, and EMPTY_CLOSE reports 9 and returns to TEXT.
	 */
	public final EntityPattern[] patterns = new EntityPattern[] {
		new EntityPattern(32, TAG, 5),
		new EntityPattern(32, TAG, 4),
		new EntityPattern(2, 0, 0),
		new EntityPattern(0, 0, 6),
		new EntityPattern(0, 0, 16),
		new EntityPattern(0, 0, 18),
		new EntityPattern(32, TAG, 11),
		new EntityPattern(32, VALUE, 8),
		new EntityPattern(32, TEXT, 1),
		new EntityPattern(32, TEXT, 9),
		new EntityPattern(32, TAG, 7),
		new EntityPattern(32, TAG, 10),
		new EntityPattern(32 | 2, TAG, 0),
		new EntityPattern(0, 0, 13),
		new EntityPattern(0, 0, 14),
		new EntityPattern(0, 0, 15),
		new EntityPattern(0, 0, 17)
	};
}
