package unnamed;

/**
 * Thrown for a record that is not an annotation record, or a broken one.
 */
public final class RecordFormatException extends Exception {

	/**
	 * The message is kept as the exception's detail message.
	 */
	public RecordFormatException(String message) {
		super(message);
	}

}
