package unnamed;

import com.ralvavex.j2me.gui.MainMidlet;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Form for displaying global viewing parameters for the application. 
 */
public final class ViewOptionsForm 
extends Form
implements CommandListener
{

    /** Checkbox stored in the openLib preference */
    private ChoiceGroup openLibBox;
    
    /** Popup choice for the level of library book detail */
    private ChoiceGroup modeChoice;
    
    /** Checkbox stored in the pyjama preference */
    private ChoiceGroup pyjamaBox;

    /** OK command added to the form */
    private Command okCommand; 
    
    /** Command to return to the previous screen */
    private Command backCommand;
    
    /** Main Ralvavex midlet */
    private final MainMidlet midlet;
    
    /** Menu screen that this form was called from */
    private final SettingsMenu previousScreen;

    /** Currently set preferences from the Ralvavex midlet */
    private final Preferences settings;

    /** Instantiate the form, setting values based on the parent midlet. 
     * 
     * @param midlet Parent application with values to put in the form (must not be null).
     * @param previousScreen The screen the form was opened from (must not be null).
     */
    public ViewOptionsForm(final MainMidlet midlet, 
                           final SettingsMenu previousScreen)
    {
        // general initialisation
        super(Resources.getString(84) + " - " + Resources.getString(86));
        // OK has priority 1 and Back priority 2, so OK ranks first where the device orders
        // commands.
        this.okCommand     = new Command(Resources.getString(85), Command.OK, 1);
        this.backCommand   = new Command(Resources.getString(1), Command.BACK, 2);

        this.openLibBox = new ChoiceGroup("", ChoiceGroup.MULTIPLE);
        this.modeChoice = new ChoiceGroup("", ChoiceGroup.POPUP);
        this.pyjamaBox = new ChoiceGroup("", ChoiceGroup.MULTIPLE);
        
        this.midlet = midlet;
        this.previousScreen = previousScreen;
        // This form keeps a reference to the midlet's preferences, so OK changes them for the
        // whole application.
        this.settings = this.midlet.settings;

        // first checkbox
        this.openLibBox.setFitPolicy(Choice.TEXT_WRAP_ON);
        this.openLibBox.append(Resources.getString(88), null);
        if (this.settings.openLib)
            this.openLibBox.setSelectedIndex(0, true);
        this.append(this.openLibBox);
        
        // library detail selection
        this.modeChoice.setFitPolicy(Choice.TEXT_WRAP_ON);
        this.modeChoice.append(Resources.getString(144), null);
        this.modeChoice.append(Resources.getString(145), null);
        this.modeChoice.append(Resources.getString(146), null);
        int value = this.settings.libDetails;
        // Only values 0 to 2 name one of the three entries; any other shows the first.
        if ((value < 0) || (value > 2))
            value = 0;
        // A popup selection must name an existing entry, otherwise setSelectedIndex throws
        // IndexOutOfBoundsException.
        this.modeChoice.setSelectedIndex(value, true);
        this.append(this.modeChoice);

        this.pyjamaBox.setFitPolicy(Choice.TEXT_WRAP_ON);
        this.pyjamaBox.append(Resources.getString(155), null);
        if (this.settings.pyjama)
            this.pyjamaBox.setSelectedIndex(0, true);
        this.append(this.pyjamaBox);
        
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
            // Settings are changed through setters, which may do more than assign the field.
            this.saveSettings();
            this.midlet.showScreen(previousScreen);
        }
    }

    /**
     * The result is always true and commandAction ignores it.
     */
    private boolean saveSettings()
    {
        this.settings.setOpenLib(this.openLibBox.isSelected(0));
        this.settings.setLibDetails(this.modeChoice.getSelectedIndex());
        this.settings.setPyjama(this.pyjamaBox.isSelected(0));
        return true;
    }
}
