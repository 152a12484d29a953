/*
 * Shows an implicit list of four settings entries that share one icon, and opens a separate
 * options form for the chosen entry, passing itself so that form can return here. Back refreshes
 * the midlet's screens and returns to the screen that opened the menu.
 */
package unnamed;

import com.ralvavex.j2me.gui.MainMidlet;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class SettingsMenu extends List implements CommandListener {

    public SettingsMenu(MainMidlet app, Displayable caller) {
        super(Resources.getString(84), List.IMPLICIT);
        midlet = app;
        returnTo = caller;
        setFitPolicy(Choice.TEXT_WRAP_ON);
        Image i = Resources.loadImage("setting.png");
        append(Resources.getString(86), i);
        append(Resources.getString(96), i);
        append(Resources.getString(110), i);
        append(Resources.getString(119), i);
        addCommand(backCommand);
        addCommand(selectCommand);
        // As the select command, selectCommand fires when an entry is activated, so commandAction
        // handles that and the OK command the same way.
        setSelectCommand(selectCommand);
        setCommandListener(this);
    }

    public final void commandAction(Command c, Displayable caller) {

        if (c == backCommand) {
            midlet.refreshScreens();
            midlet.showScreen(returnTo);
            return;
        }

        if (c != selectCommand)
            return;
        // Positions follow the append order above: 0 ViewOptionsForm, 1 LayoutOptionsForm, 2
        // FontOptionsForm, 3 ColorSettingsForm; any other index, including -1, does nothing.
        switch (getSelectedIndex()) {
            case 0: // '\0'
                ViewOptionsForm vof = new ViewOptionsForm(midlet, this);
                midlet.showScreen(vof);

                return;

            case 1: // '\001'
                LayoutOptionsForm lof = new LayoutOptionsForm(midlet, this);
                midlet.showScreen(lof);

                return;

            case 2: // '\002'
                FontOptionsForm fof = new FontOptionsForm(midlet, this);
                midlet.showScreen(fof);

                return;

            case 3: // '\003'
                ColorSettingsForm lf2 = new ColorSettingsForm(midlet, this);
                midlet.showScreen(lf2);

                return;
        }

    }

    private final MainMidlet midlet;

    private final Displayable returnTo;

    private Command selectCommand = new Command(Resources.getString(9), Command.OK, 1);

    private Command backCommand = new Command(Resources.getString(43), Command.BACK, 2);

}
