/*
 * Wraps a MIDP Font so callers read metrics, style flags and a face name through one object, and
 * derive new wrapped fonts by style or by size. Each derive call asks Font.getFont for a font with
 * the current face and returns a new wrapper, leaving this one unchanged.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class FontWrapper {
    public Font font;

    public FontWrapper(Font font) {
        this.font = font;
    }

    public final int getSpaceWidth() {
        return font.charWidth(' ');
    }
    public final int getCharsWidth(char[] data, int offset, int length) throws IllegalArgumentException {
        return font.charsWidth(data, offset, length);
    }
    public final int getHeight() {
        return font.getHeight();
    }
    public final int getSize() {
        return font.getSize();
    }
    public final int getBaseline() {
        return font.getBaselinePosition();
    }
    /**
     * Descent is the part of the line height below the baseline; a height of 16 with a baseline of
     * 13 gives 3.
     */
    public final int getDescent() {
        return font.getHeight() - font.getBaselinePosition();
    }
    /**
     * Maps the face constant to a name held by FontFactory; any face other than the three MIDP
     * faces gives null.
     */
    public final String getFamilyName() {
        if (font.getFace() == Font.FACE_MONOSPACE) {
            return FontFactory.monospaceFaceName;
        }
        if (font.getFace() == Font.FACE_PROPORTIONAL) {
            return FontFactory.proportionalFaceName;
        }
        if (font.getFace() == Font.FACE_SYSTEM) {
            return FontFactory.systemFaceName;
        }
        return null;
    }
    public final boolean isBold() {
        return font.isBold();
    }
    public final boolean isItalic() {
        return font.isItalic();
    }
    public final boolean isUnderlined() {
        return font.isUnderlined();
    }
    /**
     * The three MIDP font sizes: small, medium (0, left as it is) and large.
     */
    public final int[] getSizes() {
        int[] sizes = new int[3];

        sizes[0] = Font.SIZE_SMALL;
        sizes[2] = Font.SIZE_LARGE;
        return sizes;
    }
    /**
     * The style is built from scratch, so a flag not passed is dropped; all three false gives 0,
     * the plain style. Face and size are kept.
     */
    public final FontWrapper deriveStyle(boolean bold, boolean italic, boolean underline) {
        int style = 0;

        if (bold) {
            style |= Font.STYLE_BOLD;
        }

        if (italic) {
            style |= Font.STYLE_ITALIC;
        }

        if (underline) {
            style |= Font.STYLE_UNDERLINED;
        }

        Font resizedFont = Font.getFont(font.getFace(), style, font.getSize());
        return new FontWrapper(resizedFont);
    }
    /**
     * Face and style are kept; Font.getFont accepts only the MIDP size constants, so size is
     * expected to be one of the values from getSizes.
     */
    public final FontWrapper deriveSize(int size) {
        Font resizedFont = Font.getFont(font.getFace(), font.getStyle(), size);
        return new FontWrapper(resizedFont);
    }
}
