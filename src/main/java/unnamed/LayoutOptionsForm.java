package unnamed;

import com.ralvavex.j2me.gui.MainMidlet;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Form for choosing the layout options used when rendering
 * ralvavex documents.
 */
public final class LayoutOptionsForm 
extends Form
implements CommandListener
{

    /** Checkbox stored in the layout option of the preferences */
    private ChoiceGroup fullScreenBox;
    
    /** Checkbox stored in the showImages setting */
    private ChoiceGroup imagesBox;
    
    /** Text representing the margin choices */
    private ChoiceGroup marginChoice;

    /** Text representing line spacing choices */
    private ChoiceGroup spacingChoice;
    
    /** OK command added to the form */
    private Command okCommand; 

    /** Command to return to the previous screen */
    private Command backCommand;
    
    /** Main Ralvavex midlet */
    private final MainMidlet midlet;

    /** Settings screen that was used to select to this form */
    private final SettingsMenu previousScreen;
    
    /** Current reader settings from the midlet */
    private final ReaderSettings settings;

    /** Instantiate the form, copying the settings from <code>midlet</code>.
     * @param midlet Application containing settings to modify (must not be null).
     * @param previousScreen The screen to return to (must not be null).
     */
    public LayoutOptionsForm(final MainMidlet midlet,
                             final SettingsMenu previousScreen)
    {
        // general initialisation
        super(Resources.getString(84) + " - " + Resources.getString(96));
        this.okCommand = new Command(Resources.getString(85), Command.OK, 1);
        this.backCommand = new Command(Resources.getString(43), Command.BACK, 2);
        
        this.imagesBox = new ChoiceGroup("", ChoiceGroup.MULTIPLE);
        this.fullScreenBox = new ChoiceGroup("", ChoiceGroup.MULTIPLE);

        this.marginChoice = new ChoiceGroup(Resources.getString(99) + ":", ChoiceGroup.POPUP);
        this.spacingChoice = new ChoiceGroup(Resources.getString(106) + ":", ChoiceGroup.POPUP);
        
        this.midlet = midlet;
        this.previousScreen = previousScreen;
        this.settings = this.midlet.getReaderSettings();

        // initialise the first checkbox
        this.fullScreenBox.append(Resources.getString(97), null);
        // This checkbox is stored in the midlet's preferences, whereas the others go to
        // ReaderSettings.
        if (this.midlet.settings.fullScreen) {
            this.fullScreenBox.setSelectedIndex(0, true);
        }
        this.append(this.fullScreenBox);
        
     // initialise the images checkbox
        this.imagesBox.setFitPolicy(Choice.TEXT_WRAP_ON);
        this.imagesBox.append(Resources.getString(98), null);
        if (this.settings.showImages) {
            this.imagesBox.setSelectedIndex(0, true);
        }
        this.append(this.imagesBox);
        
        // initialise the margin size choices
        this.marginChoice.setFitPolicy(Choice.TEXT_WRAP_ON);
        this.marginChoice.append(Resources.getString(100), null);
        this.marginChoice.append(Resources.getString(101), null);
        this.marginChoice.append(Resources.getString(102), null);
        this.marginChoice.append(Resources.getString(103), null);
        this.marginChoice.append(Resources.getString(104), null);
        this.marginChoice.append(Resources.getString(105), null);
        // Margins move in steps of 4, so margin 8 gives index 2; anything above 20 gives the last
        // entry.
        this.marginChoice.setSelectedIndex(marginToIndex(this.settings.margin), true);
        this.append(this.marginChoice);
        
        // initialise the line spacing choices
        this.spacingChoice.setFitPolicy(Choice.TEXT_WRAP_ON);
        this.spacingChoice.append(Resources.getString(107), null);
        this.spacingChoice.append(Resources.getFormattedString(108, new String[] { "1.125" }), null);
        this.spacingChoice.append(Resources.getFormattedString(108, new String[] { "1.25" }), null);
        this.spacingChoice.append(Resources.getFormattedString(108, new String[] { "1.5" }), null);
        this.spacingChoice.append(Resources.getString(109), null);
        int spacing = this.settings.lineSpacing;
        // A lineSpacing of 0 gives index 0, 1 gives 1, 2 gives 2, 4 gives 3 and 8 gives 4, matching
        // the five spacing entries.
        this.spacingChoice.setSelectedIndex(bitIndex(spacing), true);
        this.append(spacingChoice);
        
        // add commands and their listeners
        this.addCommand(backCommand);
        this.addCommand(okCommand);
        this.setCommandListener(this);
    }

    /** {@inheritDoc} */
    public final void commandAction(Command command, Displayable displayable)
    {
        if (command == backCommand) {
            this.midlet.showScreen(previousScreen);
        } else if (command == okCommand) {
            this.saveSettings();
            this.midlet.showScreen(previousScreen);
        }
    }

    /** Apply the options selected to the application settings. */
    private void saveSettings()
    {
        this.settings.showImages = this.imagesBox.isSelected(0);
        int i = marginChoice.getSelectedIndex();
        int margin = indexToMargin(i);
        this.settings.margin = margin;
        // Spacing is derived from the margin, not chosen on its own; margin 12 gives spacing 8.
        this.settings.spacing = indexToSpacing(margin);
        
        // Shifts apply left to right, so index 0 gives 0 and index 3 gives 4, the reverse of
        // bitIndex.
        this.settings.lineSpacing = 1 << spacingChoice.getSelectedIndex() >> 1;
        this.midlet.settings.setFullScreen(fullScreenBox.isSelected(0));
    }

    private static int marginToIndex(final int margin)
    {
        if (margin > 20) {
            return 5;
        } else {
            // Margins that are not multiples of 4 round down, so 6 shows as index 1; a negative
            // margin gives a negative index.
            return margin >> 2;
        }
    }

    private static int indexToMargin(final int index)
    {
        if (index < 0) {
            return 0;
        } else if (index > 5) {
            return 20;
        } else {
            // Index 5 gives 20, the same value returned for out-of-range indexes above 5.
            return index << 2;
        }
    }

    private static int indexToSpacing(final int margin)
    {
        // basic linear relationship between margin and spacing
        return (margin >> 1) + 2;
    }

    private static int bitIndex(int bits)
    {
        // count the significant bits (position of the highest set bit plus one)
        int i = 0;
        // Values of zero or less give 0.
        while (bits > 0) {
            bits >>= 1;
            i++;
        }
        return i;
    }
}
