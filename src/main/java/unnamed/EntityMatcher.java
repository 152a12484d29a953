package unnamed;

/**
 * The lexer under EntityAwareScanner. match() takes characters one at a time and ends a token
 * before the first character that cannot belong to it, so it never steps back. When the text runs
 * out first it returns false and keeps its state; the scanner then calls it again with the next
 * record, so a token may run over two records. result is the rule of the token as far as it goes
 * (-1 when nothing matched); getPattern gives that rule's action.
 */
public final class EntityMatcher {
	public int result = -1;
	public int initialMode = ScanEvent.TEXT;  // the mode a fresh lexer is in
	public int mode = ScanEvent.TEXT;    // the current mode
	private ScanEvent handler = Options.defaultHandler;

	// What the current token is made of, -1 before its first character.
	private static final int RUN_TEXT = 0, RUN_SPACE = 1, RUN_WORD = 2, RUN_NAME = 3, RUN_BARE = 4,
			RUN_SKIP = 5, RUN_CONTENT = 6, AMP = 7, LESS = 8, LESS_CONTENT = 9, MARKUP = 10,
			SLASH = 11, QUOTE = 12, SKIP_VALUE = 13, LINE = 14, LEAD = 15, TAG_SEARCH = 16;
	/**
	 * REFUSE leaves the character for the next token. MORE takes it and continues. DONE takes it
	 * and ends the token.
	 */
	private static final int REFUSE = 0, MORE = 1, DONE = 2;

	private int kind = -1;
	private int step;
	private int count;
	private char quote;
	private boolean tabs;
	private boolean lineStart;
	/**
	 * This starts as a newline, so the very first character counts as a line start.
	 */
	private char last = '\n';

	public final void setHandler(ScanEvent handler) {
		this.handler = handler;
	}

	public final void setMode(int mode) {
		this.mode = mode;
	}

	public final EntityPattern getPattern(int id) {
		return this.handler.patterns[id];
	}

	public final void reset() {
		this.result = -1;
		this.kind = -1;
		this.step = 0;
		this.count = 0;
	}

	public final boolean match(char[] text, int remaining, MatcherBase in) {
		int pos = in.pos;
		if (this.kind < 0) {
			// Line start is decided only at a token's first character. It uses the previous
			// character in this buffer, or the last one taken in an earlier call.
			this.lineStart = (pos > 0 ? text[pos - 1] : this.last) == '\n';
		}

		int stop = pos + remaining;
		while (pos < stop) {
			// count is the length of the current token. At in.limit the token ends without taking
			// more; reset() zeroes count.
			if (this.count >= in.limit) {
				in.pos = pos;
				return true;
			}

			char c = text[pos];
			int taken = this.kind < 0 ? this.begin(c) : this.next(c);
			if (taken == REFUSE) {
				in.pos = pos;
				return true;
			}

			++pos;
			++this.count;
			this.last = c;
			if (taken == DONE) {
				in.pos = pos;
				return true;
			}
		}

		in.pos = pos;
		return false;
	}

	private int take(int kind, int rule) {
		this.kind = kind;
		this.result = rule;
		return MORE;
	}

	private static boolean isSpace(char c) {
		return c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == '\f';
	}

	private int begin(char c) {
		switch (this.mode) {
		case ScanEvent.CONTENT:
			// Everything up to '<' is one run here. A '<' is an end tag only when '/' follows.
			return c == '<' ? this.take(LESS_CONTENT, ScanEvent.IGNORED) : this.take(RUN_CONTENT, ScanEvent.IGNORED);
		case ScanEvent.SKIP:
			if (c == '>') {
				this.result = ScanEvent.CLOSE;
				return DONE;
			}
			return c == '/' ? this.take(SLASH, ScanEvent.IGNORED) : this.take(RUN_SKIP, ScanEvent.IGNORED);
		case ScanEvent.TAG:
		case ScanEvent.VALUE:
		case ScanEvent.ATTRIBUTE:
			if (isSpace(c)) {
				return this.take(RUN_SPACE, ScanEvent.IGNORED);
			}
			if (c == '>') {
				this.result = ScanEvent.CLOSE;
				return DONE;
			}
			if (c == '"' || c == '\'') {
				this.quote = c;
				return this.take(QUOTE, ScanEvent.QUOTED);
			}
			// In VALUE mode, '/', '=' and '<' also start a bare value.
			if (this.mode == ScanEvent.VALUE) {
				return this.take(RUN_BARE, ScanEvent.BARE);
			}
			if (c == '/') {
				return this.take(SLASH, ScanEvent.IGNORED);
			}
			// In TAG mode '=' is a token of its own. In ATTRIBUTE mode it starts skipping the
			// value after it.
			if (c == '=') {
				if (this.mode == ScanEvent.ATTRIBUTE) {
					return this.take(SKIP_VALUE, ScanEvent.SKIPPED_VALUE);
				}
				this.result = ScanEvent.EQUALS;
				return DONE;
			}
			if (c == '<') {
				this.result = ScanEvent.IGNORED;
				return DONE;
			}
			return this.take(RUN_NAME, ScanEvent.NAME);
		case ScanEvent.LINES:
			if (c == '\n') {
				// A newline that starts a line ends a blank line; after text it ends that line.
				this.result = this.lineStart ? ScanEvent.BLANK_LINE : ScanEvent.LINE;
				return DONE;
			}
			this.tabs = c == '\t';
			// Leading blanks start LEAD, so a line of only blanks still ends as BLANK_LINE.
			if (this.lineStart && (c == ' ' || c == '\t' || c == '\r')) {
				return this.take(LEAD, ScanEvent.CHUNK);
			}
			return this.take(LINE, ScanEvent.CHUNK);
		case ScanEvent.SEARCH_HTML:
			if (c == '<') {
				return this.take(TAG_SEARCH, ScanEvent.IGNORED);
			}
			// fall through: the rest is read as HTML text
		case ScanEvent.TEXT:
			if (c == '&') {
				return this.take(AMP, ScanEvent.ENTITY);
			}
			if (isSpace(c)) {
				return this.take(RUN_SPACE, ScanEvent.SPACE);
			}
			if (c == '<') {
				// text, unless a tag name, '/', '!' or '?' follows
				return this.take(LESS, ScanEvent.WORD);
			}
			// Through the SEARCH_HTML fall-through, text runs report CHUNK instead of WORD.
			return this.take(RUN_TEXT, this.mode == ScanEvent.TEXT ? ScanEvent.WORD : ScanEvent.CHUNK);
		case ScanEvent.SEARCH_TEXT:
			return isSpace(c) ? this.take(RUN_SPACE, ScanEvent.SPACE) : this.take(RUN_WORD, ScanEvent.CHUNK);
		}
		// A mode not listed takes nothing and ends the token at once.
		return REFUSE;
	}

	private int next(char c) {
		switch (this.kind) {
		case RUN_TEXT:
			return isSpace(c) || c == '<' || c == '&' ? REFUSE : MORE;
		case RUN_SPACE:
			return isSpace(c) ? MORE : REFUSE;
		case RUN_WORD:
			return isSpace(c) ? REFUSE : MORE;
		case RUN_NAME:
			return isSpace(c) || c == '=' || c == '>' || c == '/' || c == '"' || c == '\'' || c == '<' ? REFUSE : MORE;
		case RUN_BARE:
			return isSpace(c) || c == '>' ? REFUSE : MORE;
		case RUN_SKIP:
			return c == '>' || c == '/' ? REFUSE : MORE;
		case RUN_CONTENT:
			return c == '<' ? REFUSE : MORE;
		case AMP:
			if (c == ';') {
				return DONE;
			}
			// ';' is taken and ends the entity. Any other character outside letters, digits and
			// '#' ends it without being taken. "&amp;" is one token; "&x y" ends before the space.
			return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '#' ? MORE : REFUSE;
		case LESS:
			if (c == '/') {
				this.result = ScanEvent.END_TAG;
				return DONE;
			}
			if (c == '!' || c == '?') {
				// Step 1 tracks a leading "--" after "<!". Step 5 ends at the first '>'.
				this.step = c == '!' ? 1 : 5;
				return this.take(MARKUP, ScanEvent.IGNORED);
			}
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
				this.result = ScanEvent.START_TAG;
				// The letter is left for the next token, so this token is just "<".
				return REFUSE;
			}
			// Otherwise the '<' is plain text, and c is judged as part of that text run.
			this.kind = RUN_TEXT;
			return this.next(c);
		case LESS_CONTENT:
			if (c == '/') {
				this.result = ScanEvent.END_TAG;
				return DONE;
			}
			return REFUSE;
		case MARKUP:
			// "<!--" starts a comment that ends at "-->"; any other "<!" or "<?" ends at '>'
			switch (this.step) {
			case 1:
			case 2:
				if (c == '-') {
					++this.step;
					return MORE;
				}
				this.step = 5;
				return c == '>' ? DONE : MORE;
			case 3:
				if (c == '-') {
					this.step = 4;
				}
				return MORE;
			case 4:
				// After "--", extra dashes stay at step 6, so "--->" still ends the comment.
				// "<!-->" does not end, because its dashes only open it.
				this.step = c == '-' ? 6 : 3;
				return MORE;
			case 6:
				if (c == '>') {
					return DONE;
				}
				if (c != '-') {
					this.step = 3;
				}
				return MORE;
			default:
				return c == '>' ? DONE : MORE;
			}
		case SLASH:
			if (c == '>') {
				this.result = ScanEvent.EMPTY_CLOSE;
				return DONE;
			}
			return REFUSE;
		case QUOTE:
			return c == this.quote ? DONE : MORE;
		case SKIP_VALUE:
			// Step 0 skips blanks before the value. A quote starts a quoted value, anything else a
			// bare one. '>' right after '=' ends with no value.
			if (this.step == 0) {
				if (isSpace(c)) {
					return MORE;
				}
				if (c == '>') {
					return REFUSE;
				}
				this.step = c == '"' || c == '\'' ? 1 : 2;
				this.quote = c;
				return MORE;
			}
			if (this.step == 1) {
				return c == this.quote ? DONE : MORE;
			}
			return isSpace(c) || c == '>' ? REFUSE : MORE;
		case LEAD:
			if (c == '\n') {
				this.result = ScanEvent.BLANK_LINE;
				return DONE;
			}
			if (c != ' ' && c != '\t' && c != '\r') {
				this.kind = LINE;
			}
			// fall through
		case LINE:
			if (c == '\n') {
				// TAB_LINE means the line held at least one tab anywhere.
				this.result = this.tabs ? ScanEvent.TAB_LINE : ScanEvent.LINE;
				return DONE;
			}
			if (c == '\t') {
				this.tabs = true;
			}
			return MORE;
		case TAG_SEARCH:
			return c == '>' ? DONE : MORE;
		}
		return REFUSE;
	}
}
