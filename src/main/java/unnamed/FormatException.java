package unnamed;

/**
 * Exception carrying a message, for book data that cannot be parsed.
 */
public final class FormatException extends Exception {

	/**
	 * Only a message is kept; no cause is attached.
	 */
	public FormatException(String message) {
		super(message);
	}

}
