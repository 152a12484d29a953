/*
 * MicroEmulator's default device (its skin and descriptor as they are), chosen with
 * --device org.microemu.device.j2se.PhoneDevice, whose soft keys act as MIDP 2.0 asks of a phone:
 * - Menu shows the screen's commands that have no soft key of their own; Select (or Fire) takes the
 *   highlighted row and runs its command once the screen is back, so an alert the command shows
 *   stays up. (The emulator's own menu ran the command while its queued return to the screen was
 *   still to come, which then covered the alert, and read the row only after that return had begun
 *   to rebuild its list, so it often ran row 0.)
 * - In full screen a soft key that holds a command still chooses it (the emulator sent it to the
 *   Canvas as a raw key then), so a full-screen Canvas's commands stay within reach.
 * - A Form keeps its focused item while hidden, and a popup ChoiceGroup's choice reaches its
 *   ItemStateListener (PhoneFormUI).
 * - A PC key is released with the character its press gave. The emulator releases # and * (Shift+3,
 *   Shift+8, whose Shift may be let go first) as 3 and 8, so # and * stayed held and each later
 *   press came as keyRepeated: the reader's # (full screen) and * (bookmark) worked only once.
 */
package org.microemu.device.j2se;

import java.awt.event.KeyEvent;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.PhoneFormUI;
import javax.microedition.lcdui.TextBox;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.SoftButton;
import org.microemu.device.impl.ui.CommandManager;
import org.microemu.device.ui.AlertUI;
import org.microemu.device.ui.CanvasUI;
import org.microemu.device.ui.CommandUI;
import org.microemu.device.ui.EventDispatcher;
import org.microemu.device.ui.FormUI;
import org.microemu.device.ui.ListUI;
import org.microemu.device.ui.TextBoxUI;
import org.microemu.device.ui.UIFactory;

public class PhoneDevice extends J2SEDevice {
    private final InputMethod keys = new SoftKeys();

    public InputMethod getInputMethod() {
        return keys;
    }

    private final UIFactory base = super.getUIFactory();

    /** The emulator's UIs, but a Form's keeps its focus and hears of a popup's choice (PhoneFormUI). */
    private final UIFactory ui = new UIFactory() {
        public EventDispatcher createEventDispatcher(Display display) {
            return base.createEventDispatcher(display);
        }

        public AlertUI createAlertUI(Alert alert) {
            return base.createAlertUI(alert);
        }

        public CanvasUI createCanvasUI(Canvas canvas) {
            return base.createCanvasUI(canvas);
        }

        public CommandUI createCommandUI(Command command) {
            return base.createCommandUI(command);
        }

        public FormUI createFormUI(Form form) {
            return new PhoneFormUI(form);
        }

        public ListUI createListUI(List list) {
            return base.createListUI(list);
        }

        public TextBoxUI createTextBoxUI(TextBox textBox) {
            return base.createTextBoxUI(textBox);
        }
    };

    public UIFactory getUIFactory() {
        return ui;
    }

    static class SoftKeys extends J2SEInputMethod implements CommandListener {
        private final Vector rows = new Vector();
        private List menu; // made at the first Menu press: a List needs the device in place
        private Command back;
        private Displayable shown;
        private final Hashtable pressed = new Hashtable(); // PC key code -> the character its press gave
        private Character released;

        public J2SEButton getButton(KeyEvent ev) {
            Integer key = new Integer(ev.getKeyCode());
            if (ev.getID() == KeyEvent.KEY_PRESSED && ev.getKeyChar() >= ' ' && ev.getKeyChar() != KeyEvent.CHAR_UNDEFINED) {
                pressed.put(key, new Character(ev.getKeyChar()));
            } else if (ev.getID() == KeyEvent.KEY_RELEASED) {
                released = (Character) pressed.remove(key);
            }
            return super.getButton(ev);
        }

        public void buttonReleased(J2SEButton button, char keyChar) {
            super.buttonReleased(button, released != null ? released.charValue() : keyChar);
            released = null;
        }

        public void buttonPressed(J2SEButton button, char keyChar) {
            Command c = (button instanceof SoftButton) ? ((SoftButton) button).getCommand() : null;
            if (c == null) {
                super.buttonPressed(button, keyChar);
                return;
            }
            DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
            if (c != CommandManager.CMD_MENU) {
                display.commandAction(c, display.getCurrent());
                return;
            }
            if (menu == null) {
                menu = new List("Menu", List.IMPLICIT);
                menu.addCommand(back = new Command("Back", Command.BACK, 0));
                menu.addCommand(new Command("Select", Command.OK, 0));
                menu.setCommandListener(this);
            }
            shown = display.getCurrent();
            rows.removeAllElements();
            menu.deleteAll();
            Vector all = display.getCurrentUI().getCommandsUI();
            Vector softKeys = DeviceFactory.getDevice().getSoftButtons();
            for (int i = 0; i < all.size(); i++) {
                Command cmd = ((CommandUI) all.elementAt(i)).getCommand();
                boolean onKey = false;
                for (int k = 0; k < softKeys.size(); k++) {
                    onKey |= ((SoftButton) softKeys.elementAt(k)).getCommand() == cmd;
                }
                int at = rows.size();
                while (at > 0 && ((Command) rows.elementAt(at - 1)).getPriority() > cmd.getPriority()) {
                    at--;
                }
                if (!onKey) {
                    rows.insertElementAt(cmd, at);
                    menu.insert(at, cmd.getLabel(), null);
                }
            }
            display.setCurrent(menu);
        }

        public void commandAction(Command c, Displayable d) {
            final DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
            final Command chosen = (c == back) ? null : (Command) rows.elementAt(menu.getSelectedIndex());
            final Displayable screen = shown;
            display.setCurrent(screen);
            if (chosen != null) {
                display.getDisplay().callSerially(new Runnable() { // after the queued return to the screen
                    public void run() {
                        display.commandAction(chosen, screen);
                    }
                });
            }
        }
    }
}
