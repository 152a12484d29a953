package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Provides static aids to accessing images and strings in the application
 * resource bundle.
 * 
 */
public final class Resources {
	private static Hashtable imageCache = new Hashtable();
	private static String[] strings = null;
	private static String defaultLanguage = "en-en";

	/**
	 * Retrieves a specified image from the jar resources
	 *
	 * @param name
	 *            the file name of the image within the resources folder
	 * @return the image, or an empty 10x10 image if it could not be loaded
	 */
	public static Image loadImage(String name) {
		// try to get from cache
		Image image = (Image) imageCache.get(name);
		// Failed loads are not cached, so a missing image is retried each call and a fresh 10x10
		// image is returned.
		if (image == null) {
			try {
				// create image
				image = Image.createImage(new StringBuffer(
						"/com/ralvavex/j2me/resources/")
						.append(name).toString());
			} catch (IOException e) {
				// on error creates an empty image to avoid returning null, then image.draw() can be called without error
				return Image.createImage(10, 10);
			}

			// save in cache for further loading
			imageCache.put(name, image);
		}
		return image;
	}

	/**
	 * Retrieves the internationalized String specified by the integer key
	 *
	 * @param key
	 *            the string index in the language file
	 * @return the String value corresponding to the ID
	 */
	public static String getString(int key) {
		// loadLanguage must have run first; otherwise strings is null.
		return strings[key];
	}

	/**
	 * Retrieves a formatted string with substitutions
	 *
	 * @param key the resource key
	 * @param substitutions to substitute in the string in the form % followed by an integer
	 * @return the string formatted
	 */
	public static String getFormattedString(int key, String[] substitutions) {
		if (substitutions == null)
			return strings[key];
		String s = strings[key];
		StringBuffer resultString = new StringBuffer();
		int len = s.length(), last = 0;
		char c2, c1;
		// Only single-digit markers %0..%9 are replaced; a missing substitution prints "?".
		for (c1 = 0; c1 < len - 1 && last < len; c1++)
			if ((s.charAt(c1) == '%') && ((c2 = s.charAt(c1 + 1)) >= '0' && c2
					<= '9')) {
				// Append previous text
				if (c1 > 0)
					resultString.append(s.substring(last, c1));
				// Find an appropriate substitution string
				if (c2 - '0' >= substitutions.length)
					resultString.append("?");
				else
					resultString.append(substitutions[c2 - '0']);
				last = c1 + 2;
			}
		// Append the rest of the string
		if (last < len)
			resultString.append(s.substring(last));

		return resultString.toString();
	}

	/**
	 * Reloads required language strings
	 *
	 * @throws Exception if the language file could not be read
	 */
	public static void loadLanguage() throws Exception {
		// Create a new array
		strings = new String[203];
		DataInputStream is = null;

		try {
			boolean useDefault = false;
			String language = System.getProperty("microedition.locale");
			if (language != null) {
				language = language.toLowerCase();
				// A bare language code such as "fr" becomes "fr-fr".
				if (language.length() == 2) // complete with country name
					language = language + "-" + language;
			}
			if (language == null) {
				language = defaultLanguage;
				useDefault = true;
			}

			// load file
			String resourceFileName = "/lang/" + language + ".lng";
			InputStream fis = null;
			new StringBuffer("Loading \"").append(resourceFileName).append("\"").toString();
			fis = Resources.class.getResourceAsStream(resourceFileName);
			if (fis == null) {
				// if we couldn't find language file, try the default
				if (!useDefault)
					fis = Resources.class.getResourceAsStream("/lang/" + defaultLanguage + ".lng");
				if (fis == null)
					throw new Exception("Resource files are missing in /lang/ --> corrupted jar file");
			}
			is = new DataInputStream(fis);

			// The file must hold exactly 203 UTF strings in order; a short file throws and fills
			// every slot with "ERROR".
			for (int i = 0; i < strings.length; i++) {
				strings[i] = is.readUTF();
			}
			is.close();
		} catch (Exception err) {
			for (int i = 0; i < strings.length; i++) {
				strings[i] = "ERROR";
			}
			if (is != null)
				is.close();
			throw err;
		}
	}
}
