/*
 * Shows a colour picker screen that starts at a given colour and returns to a ColorSettingsForm.
 * Screen commands and item commands both go through one handler. Back shows the settings form
 * again. Save copies the picker's colour into the public selectedColor and then calls
 * refreshSelection on the settings form.
 */
package unnamed;

import com.ralvavex.j2me.gui.MainMidlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

public final class ColorChoiceForm extends Form implements CommandListener,
        ItemCommandListener {

    /**
     * Public, so other code can compare against it or attach it. The constructor itself adds only
     * backCommand.
     */
    public Command saveCommand = new Command(Resources.getString(10),
            Command.OK, 1);

    private Command backCommand = new Command(Resources.getString(43),
            Command.BACK, 2);

    private final MainMidlet midlet;

    private final ColorSettingsForm settingsForm;

    private final ColorPicker colorPicker;

    /**
     * Holds the starting colour until Save copies the picker's current choice into it.
     */
    public int selectedColor;

    public ColorChoiceForm(final MainMidlet midlet, final ColorSettingsForm settingsForm,
            final int color, final boolean font) {
        super(Resources.getString(125));
        this.midlet = midlet;
        this.settingsForm = settingsForm;

        // Create the form
        colorPicker = new ColorPicker(this, color);
        super.append(colorPicker);
        selectedColor = color;
        // Set listeners
        super.addCommand(backCommand);
        super.setCommandListener(this);
    }

    public void commandAction(Command command, Displayable displayable) {
        handleCommand(command);
    }

    public void commandAction(Command command, Item item) {
        handleCommand(command);
    }

    /**
     * Back does not change selectedColor. Any command other than Back or Save is ignored.
     */
    private void handleCommand(final Command command) {

        // "Back" command
        if (command == backCommand) {
            midlet.showScreen(settingsForm);
        } else {
            if (command == saveCommand) {
                // Assigned before refreshSelection is called, so the settings form sees the new
                // value during the refresh.
                selectedColor = colorPicker.getSelectedColor();
                settingsForm.refreshSelection();
            }
        }
    }
}
