/*
 * Draws one index entry as a custom item. Two overlapping flags for the input and output language
 * sit at the left, the entry text is in bold beside them, and the book title is at the bottom
 * right, cut down to fit the width. Flag images are cached on the owning LanguageForm, keyed by
 * the last codes drawn. Items with the same codes as the one painted before reuse the images
 * instead of reloading them. The item takes the full form width and is at least two bold lines or
 * one row high.
 */
package unnamed;

import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LanguageItem extends CustomItem {

    /**
     * parent LanguageForm
     */
    public final LanguageForm owner;

    /**
     * IndexEntry that we are displaying
     */
    private final IndexEntry entry;

    public LanguageItem(final LanguageForm languageForm,
            final IndexEntry indexEntry) {
        super("");

        owner = languageForm;
        entry = indexEntry;
        super.addCommand(LanguageForm.getSelectCommand(languageForm));
        super.setDefaultCommand(LanguageForm.getSelectCommand(languageForm));
        super.setItemCommandListener(languageForm);
    }

    public int getMinContentWidth() {
        return ((Form) owner).getWidth();
    }

    /**
     * Example: with a 14-pixel bold font and rowHeight 18, the result is max(28, 18) = 28.
     */
    public int getMinContentHeight() {

        /*
         * Height is chosen to accommodate two lines of bold font
         */
        return Math.max(LanguageForm.getBoldFont().getHeight() << 1,
                LanguageForm.getRowHeight(owner));
    }

    public int getPrefContentWidth(final int width) {

        /*
         * We always fit to width
         */
        return ((Form) owner).getWidth();
    }

    public int getPrefContentHeight(final int height) {

        /*
         * Same as the minimum height
         */
        return getMinContentHeight();
    }

    /**
     * Language code 9 picks a flag by country code, and any country other than 1 falls back to
     * flag_en.gif. The other listed codes map to one flag each. Unlisted codes return null, and
     * paint swaps in the unknown flag.
     */
    private static Image getFlagImage(final byte languageCode,
            final byte countryCode) {
        Image flag = null;

        // Select the correct flag to display
        switch (languageCode) {
            case 9:
                switch (countryCode) {
                    case 1:
                        flag = Resources.loadImage("flag_en_us.gif");
                        break;
                    case 2:
                        flag = Resources.loadImage("flag_en.gif");
                        break;
                    default:
                        flag = Resources.loadImage("flag_en.gif");
                        break;
                }
                break;
            case 12:
                flag = Resources.loadImage("flag_fr.gif");
                break;
            case 10:
                flag = Resources.loadImage("flag_es.gif");
                break;
            case 16:
                flag = Resources.loadImage("flag_it.gif");
                break;
            case 7:
                flag = Resources.loadImage("flag_de.gif");
                break;
            case 19:
                flag = Resources.loadImage("flag_nl.gif");
                break;
        }
        return flag;
    }

    public void paint(final Graphics g, final int width, final int height) {
        String label;

        // Reload the flags when the codes change
        if (owner.firstLangCode != entry.getInputLanguage()
                || owner.firstCountryCode != entry.getInputCountry()) {
            owner.firstLangCode = entry.getInputLanguage();
            owner.firstCountryCode = entry.getInputCountry();
            owner.firstFlag = getFlagImage(owner.firstLangCode,
                    owner.firstCountryCode);
            if (owner.firstFlag == null) {
                owner.firstFlag = Resources.loadImage("flag_unknow.gif");
            }
        }
        if (owner.secondLangCode != entry.getOutputLanguage()
                || owner.secondCountryCode != entry.getOutputCountry()) {
            owner.secondLangCode = entry.getOutputLanguage();
            owner.secondCountryCode = entry.getOutputCountry();
            owner.secondFlag = getFlagImage(owner.secondLangCode,
                    owner.secondCountryCode);
            if (owner.secondFlag == null) {
                owner.secondFlag = Resources.loadImage("flag_unknow.gif");
            }
        }

        // Determine coordinate
        int offsetX = 0;
        final int hx = 0;
        final int imageWidth = owner.firstFlag.getWidth();
        final int imageHeight = owner.firstFlag.getHeight();

        // Draw the first flag
        g.drawImage(owner.firstFlag, offsetX, hx, Graphics.LEFT
                | Graphics.TOP);
        // The second flag starts 7 pixels before the end of the first, so the two overlap.
        offsetX += imageWidth - 7;

        // Draw the second flag, overlapping the first one
        final int secondImageWidth = owner.secondFlag.getWidth();
        final int secondImageHeight = owner.secondFlag.getHeight();
        // The second flag's top is rowHeight minus its own height, so its bottom edge sits on the
        // row line.
        g.drawImage(owner.secondFlag, offsetX, hx
                + LanguageForm.getRowHeight(owner) - secondImageHeight,
                Graphics.LEFT | Graphics.TOP);
        offsetX += secondImageWidth + 1;

        /*
         * Draw the file name next to the flags
         */
        label = entry.bookTitle;
        g.setFont(LanguageForm.getBoldFont());
        g.drawString(entry.text, offsetX, 0, Graphics.LEFT | Graphics.TOP);

        /*
         * Cut the style name if it is too wide
         */
        final int maxWidth = width;
        // Characters are dropped one at a time until the rest plus "..." fits. Example: width 100,
        // "..." 9 wide, so the kept prefix must be at most 91 pixels wide.
        if (LanguageForm.getPlainFont().stringWidth(label) > maxWidth) {
            int stringLength = label.length() - 1;
            final int dotdotdotLength = LanguageForm.getPlainFont().stringWidth(
                    "...");
            final int remainingWidth = maxWidth - dotdotdotLength;

            /*
             * Cut down, one by one, until we are under the maximum width.
             */
            while (LanguageForm.getPlainFont().substringWidth(label, 0,
                    stringLength) > remainingWidth) {
                stringLength--;
            }
            label = label.substring(0, stringLength) + "...";
        }

        /*
         * Draw the style name at the bottom right
         */
        g.setFont(LanguageForm.getPlainFont());
        // The RIGHT and BOTTOM anchor places the label's bottom-right corner at the content area's
        // corner.
        g.drawString(label, width, height, Graphics.RIGHT
                | Graphics.BOTTOM);
    }

    public static IndexEntry getEntry(final LanguageItem item) {
        return item.entry;
    }
}
