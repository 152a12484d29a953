package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Creates font values
 */
public final class FontFactory {
	public static String monospaceFaceName = "FACE_MONOSPACE";
	public static String proportionalFaceName = "FACE_PROPORTIONAL";
	public static String systemFaceName = "FACE_SYSTEM";

	/**
	 * Gets available font faces
	 * @return the font face values
	 */
	public final String[] getFaceNames() {
		String[] faces = new String[3];
		faces[0] = monospaceFaceName;
		faces[1] = proportionalFaceName;
		faces[2] = systemFaceName;

		return faces;
	}

	/**
	 * Creates a font
	 *
	 * @param fontFaceName the font face name
	 * @param fontSize the font size
	 * @param isBold should the font be bold
	 * @param isItalic should the font be italic
	 * @param isUnderlined should the font be underlined
	 * @return the font
	 */
	public final FontWrapper createFont(String fontFaceName, int fontSize, boolean isBold, boolean isItalic, boolean isUnderlined) {
		int fontStyle = Font.STYLE_PLAIN;
		if (isBold)
			fontStyle |= Font.STYLE_BOLD;
		if (isItalic)
			fontStyle |= Font.STYLE_ITALIC;
		if (isUnderlined)
			fontStyle |= Font.STYLE_UNDERLINED;
		Font impl = Font.getFont(faceToCode(fontFaceName), fontStyle, fontSize);
		return new FontWrapper(impl);
	}

	/**
	 * Returns the default font face
	 *
	 * @return the font face
	 */
	public final String getDefaultFace() {
		return monospaceFaceName;
	}

	/**
	 * Returns the default size of a font
	 *
	 * @return the default font size
	 */
	public final int getDefaultSize() {
		return 8;
	}

	/**
	 * Returns a constant identifying a font face
	 *
	 * @param face
	 *            the face name
	 * @return the internal implementation specific face code
	 */
	public static int faceToCode(String face) {
		if (face.equals(monospaceFaceName))
			return Font.FACE_MONOSPACE;
		if (face.equals(proportionalFaceName))
			return Font.FACE_PROPORTIONAL;
		if (face.equals(systemFaceName))
			return Font.FACE_SYSTEM;

		// Unknown face names fall back to the proportional face.
		return Font.FACE_PROPORTIONAL;
	}

	/**
	 * Returns the current font face name
	 *
	 * @return the current font face's name
	 */
	public final String getFaceName() {
		return monospaceFaceName;
	}
}
