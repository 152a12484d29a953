package unnamed;

/**
 * defines a class that implements a generic callback for alert dialogs
 * 
 */
public interface AlertCallback {
	/**
	 * Called when the user has answered the dialog
	 *
	 * @param resultId the code ID for the callback
	 * @param result the result code
	 * @param dialog the dialog
	 */
	public void onResult(int resultId, boolean result, AlertDialog dialog);
}
