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
    public final int getDescent() {
        return font.getHeight() - font.getBaselinePosition();
    }
    public final String getFamilyName() {
        // Maps the MIDP face constants FACE_MONOSPACE (32), FACE_PROPORTIONAL (64) and FACE_SYSTEM
        // (0) to names; any other face returns null.
        if (font.getFace() == 32) {
            return FontFactory.monospaceFaceName;
        }
        if (font.getFace() == 64) {
            return FontFactory.proportionalFaceName;
        }
        if (font.getFace() == 0) {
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
     * Returns three values, with the middle one left at 0.
     */
    public final int[] getTabStops() {
        int[] tabStops = new int[3];

        tabStops[0] = 8;
        tabStops[2] = 16;
        return tabStops;
    }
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

        // Builds a new style from the flags alone, so styles already on this font are dropped;
        // face and size are kept.
        Font resizedFont = Font.getFont(font.getFace(), style, font.getSize());
        return new FontWrapper(resizedFont);
    }
    public final FontWrapper deriveSize(int size) {
        Font resizedFont = Font.getFont(font.getFace(), font.getStyle(), size);
        return new FontWrapper(resizedFont);
    }
}
