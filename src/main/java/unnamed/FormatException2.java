package unnamed;

/**
 * 
 * Exception carrying a message
 * 
 */
public final class FormatException2 extends Exception {

	/**
	 * Creates the exception
	 * @param message the detail message
	 */
	public FormatException2(String message) {
		// Carries only a message, with no cause.
		super(message);
	}

}
