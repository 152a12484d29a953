package unnamed;

/**
 * 
 * Exception carrying a message
 * 
 */
public final class DictionaryException extends Exception {

	/**
	 * Creates the exception
	 * @param message the detail message
	 */
	public DictionaryException(String message) {
		// Carries only a message, with no cause.
		super(message);
	}

}
