package unnamed;

import com.ralvavex.j2me.gui.MainMidlet;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;

/**
 * Colour settings screen. Edits stay on the four items until Save copies them into ReaderSettings;
 * Cancel discards them.
 */
public final class Listener2 extends Form implements CommandListener, ItemCommandListener, ItemStateListener {
    private Command editCommand;
    private Command saveCommand;
    private Command cancelCommand;
    private final MainMidlet midlet;
    private final SettingsMenu returnScreen;
    private final ReaderSettings settings;
    private final CheckBoxItem firstValueSlider;
    private final CheckBoxItem secondValueSlider;
    private final CheckBoxItem thirdValueSlider;
    private final CheckBoxItem fourthValueSlider;
    private CheckBoxItem selectedSlider;
    private ChoiceGroup presetGroup;
    private ListForm editorForm;

    public Listener2(MainMidlet midlet, SettingsMenu callback) {
        super(new StringBuffer(String.valueOf(Resources.getString(84))).append(" - ").append(Resources.getString(119)).toString());
        // Command types: 8 is ITEM, 4 is SCREEN, 2 is BACK.
        editCommand = new Command(Resources.getString(2), 8, 1);
        saveCommand = new Command(Resources.getString(85), 4, 1);
        cancelCommand = new Command(Resources.getString(43), 2, 2);
        // Type 4 is POPUP. Entry 0 stands for a custom combination and entries 1 to 6 map to
        // palettes 0 to 5.
        presetGroup = new ChoiceGroup(new StringBuffer(String.valueOf(Resources.getString(156))).append(":").toString(), 4);
        this.midlet = midlet;
        returnScreen = callback;
        settings = midlet.getBrowserCatalog();
        presetGroup.append(Resources.getString(157), null);
        presetGroup.append(Resources.getString(158), null);
        presetGroup.append(Resources.getString(159), null);
        presetGroup.append(Resources.getString(160), null);
        presetGroup.append(Resources.getString(161), null);
        presetGroup.append(Resources.getString(162), null);
        presetGroup.append(Resources.getString(163), null);
        append(presetGroup);

        int firstValue = settings.textColor;
        firstValueSlider = new CheckBoxItem(Resources.getString(120), getWidth(), firstValue, false);
        firstValueSlider.addCommand(editCommand);
        firstValueSlider.setDefaultCommand(editCommand);
        firstValueSlider.setItemCommandListener(this);
        append(firstValueSlider);

        int secondValue = settings.linkColor;
        secondValueSlider = new CheckBoxItem(Resources.getString(121), getWidth(), secondValue, false);
        secondValueSlider.addCommand(editCommand);
        secondValueSlider.setDefaultCommand(editCommand);
        secondValueSlider.setItemCommandListener(this);
        append(secondValueSlider);

        int thirdValue = settings.backColor;
        // Only this third item is built with the flag set to true.
        thirdValueSlider = new CheckBoxItem(Resources.getString(122), getWidth(), thirdValue, true);
        thirdValueSlider.addCommand(editCommand);
        thirdValueSlider.setDefaultCommand(editCommand);
        thirdValueSlider.setItemCommandListener(this);
        append(thirdValueSlider);

        int fourthValue = settings.highlightColor;
        fourthValueSlider = new CheckBoxItem(Resources.getString(124), getWidth(), fourthValue, false);
        fourthValueSlider.addCommand(editCommand);
        fourthValueSlider.setDefaultCommand(editCommand);
        fourthValueSlider.setItemCommandListener(this);
        append(fourthValueSlider);

        // Does nothing here because no item has been edited yet.
        refreshSelection();
        updatePresetChoice();
        addCommand(cancelCommand);
        addCommand(saveCommand);
        setCommandListener(this);
        setItemStateListener(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == cancelCommand) {
            midlet.showScreen(returnScreen);
            return;
        }
        if (command == saveCommand) {
            saveSettings();
            midlet.showScreen(returnScreen);
            return;
        }
    }

    public final void commandAction(Command command, Item item) {
        if (command == editCommand) {
            // Remembered so refreshSelection can write the editor's result back to this item.
            selectedSlider = (CheckBoxItem)item;
            editorForm = new ListForm(midlet, this, selectedSlider.color, selectedSlider.checked);
            midlet.showScreen(editorForm);
            return;
        }
    }

    public final void itemStateChanged(Item item) {
        if (item instanceof ChoiceGroup) {
            // Entry 0 maps to -1 and leaves the colours unchanged.
            int index = presetGroup.getSelectedIndex() - 1;
            if (index >= 0 && index < 6) {
                int[] values = Palettes.getPalette(index);
                firstValueSlider.setColor(values[0]);
                secondValueSlider.setColor(values[1]);
                thirdValueSlider.setColor(values[2]);
                fourthValueSlider.setColor(values[3]);
                return;
            }
        }
    }

    /**
     * Runs after the editor closes. It applies a changed value, re-matches the preset list and
     * refocuses the edited item. editorForm is set whenever selectedSlider is.
     */
    public final void refreshSelection() {
        if (selectedSlider != null) {
            if (selectedSlider.color != editorForm.selectedIndex) {
                selectedSlider.setColor(editorForm.selectedIndex);
                updatePresetChoice();
            }
            // setCurrentItem also shows this form again, but MicroEmulator's does nothing, so the
            // form is made current first.
            Display.getDisplay(midlet).setCurrent(this);
            Display.getDisplay(midlet).setCurrentItem(selectedSlider);
            return;
        }
    }

    private void updatePresetChoice() {
        // A negative result means no palette matches all four colours, so the custom entry 0 is
        // selected.
        int index = Palettes.findPalette(firstValueSlider.color, secondValueSlider.color,
                                         thirdValueSlider.color, fourthValueSlider.color);
        if (index >= 0) {
            presetGroup.setSelectedIndex(index + 1, true);
        } else {
            presetGroup.setSelectedIndex(0, true);
        }
    }

    private void saveSettings() {
        settings.textColor =      firstValueSlider.color;
        settings.linkColor =   secondValueSlider.color;
        settings.backColor =   thirdValueSlider.color;
        settings.highlightColor = fourthValueSlider.color;
    }
}
