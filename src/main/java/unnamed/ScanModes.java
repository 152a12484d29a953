package unnamed;

/** Lexer modes for searching: an HTML book (tags skipped) and a plain-text book. */
public interface ScanModes {
	int DEFAULT = ScanEvent.SEARCH_HTML;
	int UNLOADED = ScanEvent.SEARCH_TEXT;
}
