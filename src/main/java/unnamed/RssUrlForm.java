/*
 * Shows a form whose URL field is preset to a sample feed address. Go fetches that feed through
 * FeedContext on a new thread and hands the result to showResult. On success, showResult appends
 * the feed's image, title and description and swaps Go for Save; on failure it appends a single
 * status message. Save stores the URL through FeedContext and opens the library screen, and Back
 * returns to the previous screen. All visible strings come from Resources by numeric key.
 */
package unnamed;

import com.ralvavex.j2me.gui.MainMidlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Form that lets the user enter a news feed URL, preview the feed and save it.
 */

public final class RssUrlForm extends Form implements CommandListener {
    private Command goCommand;
    private Command backCommand;
    private Command saveCommand;
    private MainMidlet midlet;
    private TextField urlField;
    private FeedContext feeds;
    private StringItem statusItem;

    /** Creates the form. */
    public RssUrlForm(MainMidlet midlet, FeedContext feeds) {
        super(Resources.getString(181));

        goCommand = new Command(Resources.getString(179), Command.OK, 1);
        backCommand = new Command(Resources.getString(1), Command.BACK, 1);
        saveCommand = new Command(Resources.getString(8), Command.OK, 1);

        statusItem = null;

        this.feeds = feeds;
        this.midlet = midlet;

        // The field holds at most 256 characters, and the URL constraint selects a URL input mode
        // on the device.
        this.urlField = new TextField(Resources.getString(180), "http://rss.cnn.com/rss/cnn_world.rss", 256, TextField.URL);

        try {
            this.append(Image.createImage("/com/ralvavex/common/rss/enews.gif"));
        } catch (Exception e) {
            // the image is optional
        }

        this.append(this.urlField);
        this.addCommand(this.goCommand);
        this.addCommand(this.backCommand);
        this.setCommandListener(this);
        // Besides focusing the URL field, setCurrentItem makes this form the current screen.
        Display.getDisplay(this.midlet).setCurrentItem(this.urlField);
    }

    /**
     * Method called when a command is triggered by the user.
     */

    public final void commandAction(Command cmd, Displayable d) {
        if (cmd == this.goCommand) {
            final String url = this.urlField.getString();

            // The fetch runs off the UI thread so the network wait does not block command
            // handling; showResult is therefore called from this worker thread. Go stays on the
            // form until a fetch succeeds, so each press before then starts another thread.
            new Thread() {
                public void run() {
                    showResult(feeds.fetch(url));
                }
            }.start();
        } else if (cmd == this.backCommand) {
            midlet.returnToPrevious();
        } else if (cmd == this.saveCommand) {
            // Save is only added after a successful preview, and the field was made uneditable
            // then, so the saved URL is the one that was previewed.
            this.feeds.save(this.urlField.getString());
            this.midlet.showLibraryScreen(true, null);
        }

    }

    /**
     * A null item counts as a failed fetch. The status message is appended only on the first
     * failure, because statusItem stays set afterwards and later failures add nothing.
     */
    public final void showResult(BookItem item) {
        if (item != null) {
            // UNEDITABLE replaces the URL constraint too, so the address
            // can no longer be changed.
            this.urlField.setConstraints(TextField.UNEDITABLE);
            this.append(new StringItem("", Resources.getString(182)));
            this.append(new Spacer(10, 10));

            if (item.image != null) {
                // item.image holds encoded image bytes, which are decoded whole into an Image.
                this.append(Image.createImage(item.image, 0, item.image.length));
            }

            StringItem titleText = new StringItem("", item.title);

            titleText.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
            this.append(titleText);
            StringItem descriptText = new StringItem("", item.description);

            descriptText.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL));
            this.append(descriptText);
            // Removing Go stops further fetches from this form once a feed has been shown.
            this.removeCommand(this.goCommand);
            this.addCommand(this.saveCommand);
        } else if (this.statusItem == null) {
            this.statusItem = new StringItem("", Resources.getString(183));
            this.statusItem.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_MEDIUM));
            this.append(this.statusItem);
        }

    }
}
