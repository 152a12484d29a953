/*
 * Reads index entries only when paint or Down needs them, appending each one from loader.findNext
 * to entries. Typing or deleting a prefix character clears the list and restarts it from the first
 * matching entry. The top text row always shows the prefix, so entry rows begin one font height
 * down. The fields selected and top are indexes into entries and are adjusted after each key so
 * the selected row stays on screen. Both the Select command and Fire lead to
 * controller.loadPosition.
 */
package unnamed;

import com.ralvavex.j2me.gui.MainMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Browser over the book's index. Entries are read forward from the first one, or from the one
 * found by the letters typed so far; Up and Down move the selection, Fire or Select opens the
 * page of the selected entry, and Back returns to the reader.
 */
public final class ContentsCanvas extends Canvas implements CommandListener {
    private final ReaderScreen controller;
    private final EntryLoader loader;
    /**
     * Holds only the entries read so far, in the loader's order, with the first one found at index
     * 0.
     */
    private final Vector entries = new Vector();
    private final StringBuffer prefix = new StringBuffer();
    private int selected = 0;
    /**
     * Index of the entry drawn on the first row below the prefix line.
     */
    private int top = 0;
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private Command selectCommand = new Command(Resources.getString(9), Command.OK, 1);
    private Command backCommand = new Command(Resources.getString(43), Command.BACK, 2);

    public ContentsCanvas(MainMidlet midlet, ReaderScreen controller, EntryLoader loader) {
        this.controller = controller;
        this.loader = loader;
        setTitle(Resources.getString(41));
        // Seeds the list before the first paint, because paint only reads ahead once at least one
        // entry is present.
        start(loader.findFirst());
        addCommand(selectCommand);
        addCommand(backCommand);
        setCommandListener(this);
    }

    /**
     * With a null entry the list stays empty, so neither paint nor Down asks the loader for more.
     */
    private void start(IndexEntry first) {
        entries.removeAllElements();
        selected = 0;
        top = 0;
        if (first != null) {
            entries.addElement(first);
        }
    }

    public final void paint(Graphics g) {
        // One row is reserved for the prefix. For example, a 320 px canvas with a 16 px font gives
        // 19 entry rows.
        int rows = getHeight() / font.getHeight() - 1;
        // Reads ahead so the visible rows are filled.
        while (entries.size() > 0 && entries.size() < top + rows) {
            IndexEntry next = loader.findNext();
            if (next == null) {
                break;
            }
            entries.addElement(next);
        }
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setFont(font);
        g.setColor(0);
        // The underscore serves as the typing cursor after the prefix.
        g.drawString(prefix.toString() + "_", 2, 0, Graphics.TOP | Graphics.LEFT);
        for (int i = top; i < entries.size() && i < top + rows; i++) {
            // The + 1 puts row i - top below the prefix line.
            int y = (i - top + 1) * font.getHeight();
            if (i == selected) {
                g.setColor(0x5F5FFF);
                g.fillRect(0, y, getWidth(), font.getHeight());
                g.setColor(0xFFFFFF);
            } else {
                g.setColor(0);
            }
            g.drawString(((IndexEntry) entries.elementAt(i)).text, 2, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    protected final void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        int rows = getHeight() / font.getHeight() - 1;
        // Any code from 33 to 0xFFFE that is not Fire counts as a typed character, even a key
        // whose game action is UP or DOWN.
        if (keyCode > 32 && keyCode < 0xFFFF && action != FIRE) {
            // A typed letter extends the prefix and jumps to the first entry that starts with it.
            prefix.append((char) keyCode);
            start(loader.findByName(prefix.toString()));
        } else if (keyCode == -8 && prefix.length() > 0) {
            prefix.setLength(prefix.length() - 1);
            start(prefix.length() > 0 ? loader.findByName(prefix.toString()) : loader.findFirst());
        } else if (action == FIRE) {
            // Returns early because the repaint below is not needed.
            commandAction(selectCommand, this);
            return;
        } else if (action == DOWN && selected + 1 < entries.size()) {
            selected++;
        } else if (action == DOWN && entries.size() > 0) {
            IndexEntry next = loader.findNext();
            if (next != null) {
                entries.addElement(next);
                selected++;
            }
        } else if (action == UP && selected > 0) {
            selected--;
        }
        // Scrolls the view just far enough to show the selection. For example, with 10 rows,
        // selected 12 and top 0, top becomes 3.
        if (selected < top) {
            top = selected;
        } else if (selected >= top + rows) {
            top = selected - rows + 1;
        }
        repaint();
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == backCommand) {
            // A null entry is what Back passes to loadPosition.
            controller.loadPosition((IndexEntry) null);
        } else if (c == selectCommand && selected < entries.size()) {
            controller.loadPosition((IndexEntry) entries.elementAt(selected));
        }
    }
}
