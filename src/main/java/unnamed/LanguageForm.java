/*
 * Lists index entries as one LanguageItem per entry and reports the user's choice to a
 * ReaderScreen. The title is built from string 64 filled with the entry count. Back loads with a
 * null entry, and the item-level select command loads the chosen item's entry. The form also holds
 * the flag images and language and country codes that its items share as a paint cache. The static
 * accessors give LanguageItem the fonts, row height and select command.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

public final class LanguageForm extends Form implements CommandListener,
        ItemCommandListener {

    private final ReaderScreen controller;

    private Command backCommand = new Command(Resources.getString(3), Command.BACK, 5);

    /**
     * Never added to the form itself. Each LanguageItem attaches it and makes it the default, and
     * commandAction(Command, Item) receives it.
     */
    private Command selectCommand = new Command(Resources.getString(9),
            Command.OK, 1);

    private static Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

    private static Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * The minimum item height, and the line that the second flag's bottom edge is aligned to.
     */
    private int rowHeight = 18;

    public Image firstFlag;

    /**
     * The codes start at -1 so the first item painted always loads its flags. After that they
     * record the codes of the most recently painted entry.
     */
    public byte firstLangCode = -1;

    public byte firstCountryCode = -1;

    public Image secondFlag;

    public byte secondLangCode = -1;

    public byte secondCountryCode = -1;

    public LanguageForm(final ReaderScreen ctrl, final IndexEntry features[]) {
        super(Resources.getFormattedString(64,
                new String[] { Integer.toString(features.length) }));

        controller = ctrl;
        super.addCommand(backCommand);
        super.setCommandListener(this);
        for (int i = 0; i < features.length; i++) {
            super.append(new LanguageItem(this, features[i]));
        }
    }

    public void commandAction(final Command c, final Displayable s) {
        if (c == backCommand) {
            // A null entry is how the controller is told that nothing was chosen.
            controller.loadPosition((IndexEntry) null);
        }
    }

    public void commandAction(final Command c, final Item item) {
        if (c == selectCommand) {
            // The cast holds because the select command is attached only to LanguageItem
            // instances.
            controller.loadPosition(LanguageItem.getEntry((LanguageItem) item));
        }
    }

    public static Command getSelectCommand(final LanguageForm languageForm) {
        return languageForm.selectCommand;
    }

    public static Font getBoldFont() {
        return boldFont;
    }

    public static int getRowHeight(final LanguageForm languageForm) {
        return languageForm.rowHeight;
    }

    public static Font getPlainFont() {
        return plainFont;
    }
}
