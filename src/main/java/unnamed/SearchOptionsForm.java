/*
 * Collects search text, a search type and match-case and whole-word flags, prefilled from
 * Preferences. On save it stores the type and flags back and passes everything to the
 * ReaderScreen's startSearch; back returns to that screen without saving.
 */
package unnamed;

import com.ralvavex.j2me.gui.MainMidlet;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class SearchOptionsForm extends Form implements CommandListener {
    private Command backCommand;
    private Command saveCommand;
    private MainMidlet midlet;
    private TextField titleField;
    private ChoiceGroup typeChoice;
    private ChoiceGroup flagGroup;
    private ReaderScreen callback;
    private Preferences settings;

    public SearchOptionsForm(MainMidlet midlet, ReaderScreen callback, String title, String bookTitle) {
        // The title is resource 75 formatted with the given title.
        super(Resources.getFormattedString(75, new String[] {title}));
        backCommand = new Command(Resources.getString(1), Command.BACK, 1);
        saveCommand = new Command(Resources.getString(53), Command.OK, 1);
        flagGroup = new ChoiceGroup("", Choice.MULTIPLE);
        this.midlet = midlet;
        this.settings = this.midlet.settings;
        this.callback = callback;
        // At most 30 characters.
        this.titleField = new TextField(new StringBuffer(String.valueOf(Resources.getString(76))).append(":").toString(), bookTitle, 30, TextField.ANY);
        // The options are filled out of order, so resource 80 is index 0 and 81 is index 3,
        // matching the stored searchOption values.
        String[] options = new String[4];
        options[2] = Resources.getString(78);
        options[1] = Resources.getString(79);
        options[0] = Resources.getString(80);
        options[3] = Resources.getString(81);
        int searchOptionIndex = this.settings.searchOption;
        // A non-empty bookTitle moves a stored choice of 0 to 1 and of 3 to 2; the shifted value
        // is stored only if the user saves.
        if (!bookTitle.equals("")) {
            if (searchOptionIndex == 0) {
                searchOptionIndex = 1;
            } else if (searchOptionIndex == 3) {
                searchOptionIndex = 2;
            }
        }
        this.typeChoice = new ChoiceGroup(Resources.getString(77), Choice.POPUP, options, null);
        this.typeChoice.setSelectedIndex(searchOptionIndex, true);
        // Match case is box 0 and whole word is box 1, matching flags[0] and flags[1] on save.
        this.flagGroup.append(Resources.getString(82), null);
        if (this.settings.matchCase) {
            this.flagGroup.setSelectedIndex(0, true);
        }
        this.flagGroup.append(Resources.getString(83), null);
        if (this.settings.wholeWord) {
            this.flagGroup.setSelectedIndex(1, true);
        }
        this.append(this.titleField);
        this.append(this.typeChoice);
        this.append(this.flagGroup);
        this.addCommand(this.saveCommand);
        this.addCommand(this.backCommand);
        this.setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.saveCommand) {
            boolean[] flags = new boolean[2];
            this.flagGroup.getSelectedFlags(flags);
            this.settings.setSearchOption(this.typeChoice.getSelectedIndex());
            this.settings.setMatchCase(flags[0]);
            this.settings.setWholeWord(flags[1]);
            // Preferences are written before the search starts, and this form does not change
            // screens itself on save.
            this.callback.startSearch(this.titleField.getString(), this.typeChoice.getSelectedIndex(), flags[0], flags[1]);
        } else if (command == this.backCommand) {
            this.midlet.showScreen(this.callback);
        }
    }
}
