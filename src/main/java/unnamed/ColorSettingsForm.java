/*
 * Lets the user set the reader's text, link, background and highlight colors, either from a preset
 * list or one at a time. Each color sits in a ColorSwatchItem, whose edit command opens a
 * ColorChoiceForm seeded from that swatch. refreshSelection copies the editor's chosen color back
 * and refocuses the swatch. Picking a preset sets all four swatches, and after a single-color
 * change updatePresetChoice selects the matching preset or the custom entry. The swatches hold
 * every change until save copies them into ReaderSettings; cancel returns without writing.
 */
package unnamed;

import com.ralvavex.j2me.gui.MainMidlet;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;

public final class ColorSettingsForm extends Form implements CommandListener, ItemCommandListener, ItemStateListener {
    private Command editCommand;
    private Command saveCommand;
    private Command cancelCommand;
    private final MainMidlet midlet;
    private final SettingsMenu returnScreen;
    private final ReaderSettings settings;
    private final ColorSwatchItem textItem;
    private final ColorSwatchItem linkItem;
    private final ColorSwatchItem backgroundItem;
    private final ColorSwatchItem highlightItem;
    private ColorSwatchItem selectedItem;
    private ChoiceGroup presetGroup;
    private ColorChoiceForm editorForm;

    public ColorSettingsForm(MainMidlet midlet, SettingsMenu callback) {
        // The title joins resource strings 84 and 119 with " - ".
        super(new StringBuffer(String.valueOf(Resources.getString(84))).append(" - ").append(Resources.getString(119)).toString());
        editCommand = new Command(Resources.getString(2), Command.ITEM, 1);
        saveCommand = new Command(Resources.getString(85), Command.OK, 1);
        cancelCommand = new Command(Resources.getString(43), Command.BACK, 2);
        // Entry 0 stands for a custom combination and entries 1 to 6 map to
        // palettes 0 to 5.
        presetGroup = new ChoiceGroup(new StringBuffer(String.valueOf(Resources.getString(156))).append(":").toString(), Choice.POPUP);
        this.midlet = midlet;
        returnScreen = callback;
        settings = midlet.getReaderSettings();
        presetGroup.append(Resources.getString(157), null);
        presetGroup.append(Resources.getString(158), null);
        presetGroup.append(Resources.getString(159), null);
        presetGroup.append(Resources.getString(160), null);
        presetGroup.append(Resources.getString(161), null);
        presetGroup.append(Resources.getString(162), null);
        presetGroup.append(Resources.getString(163), null);
        append(presetGroup);

        textItem = new ColorSwatchItem(Resources.getString(120), getWidth(), settings.textColor, false);
        textItem.addCommand(editCommand);
        textItem.setDefaultCommand(editCommand);
        textItem.setItemCommandListener(this);
        append(textItem);

        linkItem = new ColorSwatchItem(Resources.getString(121), getWidth(), settings.linkColor, false);
        linkItem.addCommand(editCommand);
        linkItem.setDefaultCommand(editCommand);
        linkItem.setItemCommandListener(this);
        append(linkItem);

        // Only the background swatch passes true as the last constructor argument.
        backgroundItem = new ColorSwatchItem(Resources.getString(122), getWidth(), settings.backColor, true);
        backgroundItem.addCommand(editCommand);
        backgroundItem.setDefaultCommand(editCommand);
        backgroundItem.setItemCommandListener(this);
        append(backgroundItem);

        highlightItem = new ColorSwatchItem(Resources.getString(124), getWidth(), settings.highlightColor, false);
        highlightItem.addCommand(editCommand);
        highlightItem.setDefaultCommand(editCommand);
        highlightItem.setItemCommandListener(this);
        append(highlightItem);

        // selectedItem is still null here, so refreshSelection does nothing. updatePresetChoice
        // then marks the preset that matches the stored colors.
        refreshSelection();
        updatePresetChoice();
        addCommand(cancelCommand);
        addCommand(saveCommand);
        setCommandListener(this);
        setItemStateListener(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Cancel discards edits simply by not calling saveSettings.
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
            // Remembers which swatch is being edited so refreshSelection knows where the result
            // goes. The editor starts from that swatch's color and checked flag.
            selectedItem = (ColorSwatchItem)item;
            editorForm = new ColorChoiceForm(midlet, this, selectedItem.color, selectedItem.checked);
            midlet.showScreen(editorForm);
            return;
        }
    }

    public final void itemStateChanged(Item item) {
        if (item instanceof ChoiceGroup) {
            // Entry 0 gives -1 and is ignored, so choosing custom leaves the swatches unchanged.
            // Entry 3 loads palette 2, whose four values go to text, link, background and
            // highlight in that order.
            int index = presetGroup.getSelectedIndex() - 1;
            if (index >= 0 && index < 6) {
                int[] values = Palettes.getPalette(index);
                textItem.setColor(values[0]);
                linkItem.setColor(values[1]);
                backgroundItem.setColor(values[2]);
                highlightItem.setColor(values[3]);
                return;
            }
        }
    }

    /**
     * Runs after the editor closes. It applies a changed value, re-matches the preset list and
     * refocuses the edited item. editorForm is set whenever selectedItem is.
     */
    public final void refreshSelection() {
        if (selectedItem != null) {
            // The preset list is recomputed only when the color actually changed.
            if (selectedItem.color != editorForm.selectedColor) {
                selectedItem.setColor(editorForm.selectedColor);
                updatePresetChoice();
            }
            // setCurrentItem also shows this form again, but MicroEmulator's does nothing, so the
            // form is made current first.
            Display.getDisplay(midlet).setCurrent(this);
            Display.getDisplay(midlet).setCurrentItem(selectedItem);
            return;
        }
    }

    private void updatePresetChoice() {
        // A negative result means no preset matches the four colors, so custom entry 0 is shown;
        // palette n selects entry n+1. In MIDP, changing the selection from code does not fire
        // itemStateChanged, so the swatches are not overwritten.
        int index = Palettes.findPalette(textItem.color, linkItem.color,
                                         backgroundItem.color, highlightItem.color);
        if (index >= 0) {
            presetGroup.setSelectedIndex(index + 1, true);
        } else {
            presetGroup.setSelectedIndex(0, true);
        }
    }

    /**
     * Swatch colors reach the shared ReaderSettings only here, on save.
     */
    private void saveSettings() {
        settings.textColor =      textItem.color;
        settings.linkColor =   linkItem.color;
        settings.backColor =   backgroundItem.color;
        settings.highlightColor = highlightItem.color;
    }
}
