package unnamed;

/** Lexer modes for searching: an HTML book (tags skipped) and a plain-text book. */
public interface ScanModes {
	/**
	 * Same values as the ScanEvent modes, not separate ones.
	 */
	int HTML = ScanEvent.SEARCH_HTML;
	int PLAIN_TEXT = ScanEvent.SEARCH_TEXT;
}
