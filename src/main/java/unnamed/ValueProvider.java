package unnamed;

/**
 * defines methods available to retrieving values from a variable
 * 
 * 
 */
public interface ValueProvider {
	/**
	 * Obtains an integer value
	 * @return the value
	 */
	public int getValue();
}
