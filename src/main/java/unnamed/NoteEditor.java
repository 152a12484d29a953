/*
 * Shows the open book's annotations as an implicit list and acts on the chosen row. fill rebuilds
 * both the rows and the items array from AnnotationList, so row i is always items[i]; each change
 * (a delete or an edited text) calls fill again. Select hands the annotation to the ReaderScreen
 * and shows it, while Edit opens a string-input AlertDialog whose answer comes back through
 * onResult.
 */
package unnamed;

import com.ralvavex.j2me.gui.MainMidlet;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Annotations list of the open book: every bookmark, note and highlight with its icon and text.
 * Select goes to the chosen one, Edit changes a note's text, Delete removes one, Back returns to
 * the reader.
 */
public final class NoteEditor extends List implements CommandListener, AlertCallback {

    private final MainMidlet midlet;
    private final ReaderScreen controller;
    private final AnnotationList annotations;
    private Annotation[] items;
    /**
     * Id given to the edit dialog; onResult acts only on answers that carry it.
     */
    private int editRequestCode = 100;

    private Command selectCommand = new Command(Resources.getString(9), Command.OK, 1);
    private Command editCommand = new Command(Resources.getString(2), Command.ITEM, 2);
    private Command deleteCommand = new Command(Resources.getString(136), Command.ITEM, 3);
    private Command backCommand = new Command(Resources.getString(43), Command.BACK, 4);

    public NoteEditor(MainMidlet midlet, ReaderScreen controller, AnnotationList annotations, Annotation selected) {
        super(Resources.getString(45), List.IMPLICIT);
        this.midlet = midlet;
        this.controller = controller;
        this.annotations = annotations;
        setFitPolicy(Choice.TEXT_WRAP_ON);
        fill();
        // The annotation at the current position is preselected; items are matched by record key.
        for (int i = 0; selected != null && i < items.length; i++) {
            if (items[i].index == selected.index) {
                setSelectedIndex(i, true);
            }
        }
        addCommand(editCommand);
        addCommand(deleteCommand);
        addCommand(backCommand);
        // In an IMPLICIT list, choosing a row fires selectCommand instead of the default select
        // command.
        setSelectCommand(selectCommand);
        setCommandListener(this);
    }

    private void fill() {
        // Rows are cleared first, so a refresh after a delete or edit does not append duplicates.
        deleteAll();
        items = annotations.getItems();
        for (int i = 0; i < items.length; i++) {
            // Types are 1 bookmark, 2 note and 4 highlight.
            Image icon = Resources.loadImage(items[i].type == 2 ? "note.png" : (items[i].type == 4 ? "highlight.png" : "bookmark.png"));
            append(items[i].label, icon);
        }
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == backCommand) {
            midlet.showScreen(controller);
            return;
        }
        // Select, Edit and Delete need a chosen row; on an empty list the index is -1 and the
        // command does nothing.
        int i = getSelectedIndex();
        if (i < 0) {
            return;
        }
        if (c == selectCommand) {
            controller.onAnnotationAdded(items[i]);
            midlet.showScreen(controller);
        } else if (c == editCommand && items[i].type == 2) {
            AlertDialog dialog = new AlertDialog(midlet, editRequestCode, Resources.getString(2), AlertDialog.TYPE_STRING_INPUT, this);
            // The dialog starts with the note's current text and accepts at most 100 characters.
            dialog.initStringInput(Resources.getString(48) + ": ", items[i].label, 100);
            // The annotation rides on the dialog, so onResult knows which one to change.
            dialog.userData = items[i];
            dialog.show();
        } else if (c == deleteCommand) {
            annotations.delete(items[i]);
            fill();
        }
    }

    public final void onResult(int id, boolean ok, AlertDialog dialog) {
        // A cancelled dialog (ok false) leaves the note as it was.
        if (id == editRequestCode && ok) {
            annotations.setText((Annotation) dialog.userData, dialog.getInputText());
            fill();
        }
    }
}
