/*
 * Lazily builds one shared ConfigHolder on the first getInstance call and returns that same object
 * afterwards.
 */
package unnamed;

public final class ConfigHolder
{
	private static ConfigHolder instance = null;

	public static ConfigHolder getInstance()
	{
		if(instance == null)
			{
			instance = new ConfigHolder();
			}
		return instance;
	}
}
