/*
 * Own code, part of the PhoneDevice patch of MicroEmulator 2.0.4 (README): the UI that device gives
 * each Form. The emulator's Form gives up its focused item while it is hidden and focuses its first
 * item when shown again, and it fires the ItemStateListener for the focused item when a popup
 * ChoiceGroup's choice is made, which is then none: the choice never reached the listener (the
 * presets of Settings > Colours did nothing) and the Form came back on its first item. As MIDP 2.0
 * asks, this UI notes the focused item as the Form is hidden (the emulator tells the UI before the
 * Form lets go of it) and gives it the focus back as the Form is shown (the UI is told last), then
 * tells the listener if that item is a ChoiceGroup whose choice was changed meanwhile.
 */
package javax.microedition.lcdui;

import org.microemu.device.j2se.ui.J2SEFormUI;

public class PhoneFormUI extends J2SEFormUI {
    private final Form form;
    private Item focused;
    private int choice;

    public PhoneFormUI(Form form) {
        super(form);
        this.form = form;
    }

    public void hideNotify() {
        super.hideNotify();
        focused = form.focusItemIndex >= 0 ? form.items[form.focusItemIndex] : null;
        if (focused instanceof ChoiceGroup) {
            choice = ((ChoiceGroup) focused).getSelectedIndex();
        }
    }

    public void showNotify() {
        for (int i = 0; i < form.numOfItems; i++) {
            if (form.items[i] == focused && form.focusItemIndex != i) {
                if (form.focusItemIndex >= 0) {
                    form.items[form.focusItemIndex].setFocus(false);
                }
                form.focusItemIndex = i;
                focused.setFocus(true);
            }
        }
        super.showNotify();
        if (focused instanceof ChoiceGroup && ((ChoiceGroup) focused).getSelectedIndex() != choice) {
            choice = ((ChoiceGroup) focused).getSelectedIndex();
            form.fireItemStateListener(focused);
        }
    }
}
