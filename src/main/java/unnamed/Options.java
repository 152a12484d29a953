package unnamed;

/** The lexer definition the parsers share. */
public interface Options {
	/**
	 * Interface fields are static and final, so all implementers share this single handler.
	 */
	ScanEvent defaultHandler = new ScanEvent();
}
