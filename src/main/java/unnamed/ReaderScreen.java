/*
 * Shows the open book on a canvas and turns key presses and menu commands into calls on a
 * BookController: paging, following links, annotations, text selection and highlighting, searching
 * and display settings. Most handlers change the controller's state and then call refreshCommands,
 * which rebuilds the page-dependent menu from the current annotations, link type and back history,
 * and then repaints. Three flags shared by all handlers decide how keys behave: fullScreen,
 * selecting and highlighting. While a selection is active, the main commands are swapped for a
 * small selection set. In full screen the layout gets swapped dimensions, paint draws the page
 * into an off-screen image and rotates it onto the canvas, and the direction keys are turned to
 * match; text prompts come back through onResult, told apart by request code.
 */
package unnamed;

import com.ralvavex.j2me.gui.MainMidlet;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ReaderScreen extends Canvas implements CommandListener, AlertCallback
{
    /**
     * Request codes passed to AlertDialog and matched in onResult to tell the note prompt (100)
     * from the page-number prompt (200); they only need to differ from each other.
     */
    private int noteRequestCode = 100;
    private int pageJumpRequestCode = 200;
    private final MainMidlet midlet;
    /**
     * Owns the open book and exposes the parts this screen drives: layout, navigator, annotations,
     * links, selection, progress and search; after most calls on it, refreshCommands brings the
     * menu and the page up to date.
     */
    private BookController reader;
    /**
     * Receives its Graphics in paint just before the layout draws through it; it is built on the
     * layout's settings object.
     */
    private Content renderer;
    /**
     * Assigned only in the constructor and in onSettingsChanged, which compares it with the stored
     * preference to decide whether the layout size must be recomputed.
     */
    private boolean fullScreen = false;
    /**
     * True while the selection cursor is active; arrow keys then move the cursor instead of links
     * and pages, and refreshCommands only repaints.
     */
    private boolean selecting = false;
    /**
     * Second stage of a selection, entered through selectCommand; arrows then extend the
     * selection, and the highlight icon replaces every other status icon.
     */
    private boolean highlighting = false;
    private BookRecord currentBook;
    /**
     * Set by loadPosition when a jump lands in another book and cleared by returnToPrevious; while
     * it is non-null, addMainCommands offers resumeCommand.
     */
    private BookRecord previousBook = null;
    private final Image linkIcon;
    private final Image extLinkIcon;
    private final Image imageModeIcon;
    private final Image infoIcon;
    private final Image bookmarkIcon;
    private final Image noteIcon;
    private final Image highlightIcon;
    private final Image phoneIcon;
    /**
     * Last search text; find next and find previous rerun it, and the search options form is
     * prefilled with it.
     */
    private String query = "";
    /**
     * Whether the open book has contents, recomputed in resume and when loadPosition changes book;
     * it decides whether addMainCommands offers contentsCommand.
     */
    private boolean hasHistory;
    /**
     * Several pairs share a priority because only one of each pair is shown at a time.
     */
    private Command followLinkCommand = new Command(Resources.getString(40), Command.ITEM, 1);
    private Command viewImageCommand = new Command(Resources.getString(42), Command.ITEM, 1);
    private Command callCommand = new Command(Resources.getString(126), Command.ITEM, 1);
    private Command findNextCommand = new Command(Resources.getString(147), Command.ITEM, 2);
    private Command findPreviousCommand = new Command(Resources.getString(148), Command.ITEM, 2);
    private Command goBackCommand = new Command(Resources.getString(43), Command.BACK, 3);
    private Command goBackFullCommand = new Command(Resources.getString(43), Command.ITEM, 3);
    /**
     * backCommand and closeCommand share a label and both lead to closeAndSave; they differ only
     * in command type.
     */
    private Command backCommand = new Command(Resources.getString(44), Command.BACK, 4);
    private Command closeCommand = new Command(Resources.getString(44), Command.ITEM, 4);
    private Command contentsCommand = new Command(Resources.getString(41), Command.ITEM, 5);
    private Command annotationsCommand = new Command(Resources.getString(45), Command.ITEM, 6);
    private Command addBookmarkCommand = new Command(Resources.getString(46), Command.ITEM, 7);
    private Command removeBookmarkCommand = new Command(Resources.getString(47), Command.ITEM, 7);
    private Command addNoteCommand = new Command(Resources.getString(48), Command.ITEM, 8);
    private Command removeNoteCommand = new Command(Resources.getString(50), Command.ITEM, 8);
    private Command goToStartCommand = new Command(Resources.getString(51), Command.ITEM, 10);
    private Command gotoPageCommand = new Command(Resources.getString(52), Command.ITEM, 11);
    private Command searchCommand = new Command(Resources.getString(53), Command.ITEM, 12);
    private Command settingsCommand = new Command(Resources.getString(11), Command.ITEM, 15);
    private Command helpCommand = new Command(Resources.getString(12), Command.ITEM, 16);
    /**
     * findCommand, selectCommand and cancelSelectCommand form the selection set, added by
     * addSelectionCommands in place of the main commands.
     */
    private Command findCommand = new Command(Resources.getString(54), Command.ITEM, 1);
    private Command selectCommand = new Command(Resources.getString(49), Command.ITEM, 2);
    private Command cancelSelectCommand = new Command(Resources.getString(1), Command.CANCEL, 5);
    /**
     * Offered only while previousBook is set.
     */
    private Command resumeCommand = new Command(Resources.getString(55), Command.BACK, 2);

    public ReaderScreen(MainMidlet midlet) {
        this.midlet = midlet;
        this.setCommandListener(this);
        // The controller is built with new font, thumbnail and password helpers and the MIDlet's
        // book store.
        final Repository store = this.midlet.bookStore;
        final FontFactory fontFactory = new FontFactory();
        final ThumbnailGenerator thumbnails = new ThumbnailGenerator();
        final PasswordRequester passwordRequester = new PasswordRequester();
        this.reader = new BookController(store, fontFactory, thumbnails, passwordRequester);
        this.renderer = new Content(this.reader.layout.getSettings());
        this.fullScreen = this.midlet.settings.fullScreen;
        this.setFullScreenMode(this.fullScreen);
        // In full screen the page is laid out with width and height swapped, because paint draws
        // it into an off-screen image and turns it by 90 degrees; a 176 by 208 canvas gets a 208
        // by 176 page.
        if (this.fullScreen) {
            this.reader.layout.setScreenSize(this.getHeight(), this.getWidth());
        }
        else {
            // Windowed mode keeps the bottom 11 pixels free for the strip drawn by
            // drawProgressBar.
            this.reader.layout.setScreenSize(this.getWidth(), this.getHeight() - 11);
        }
        this.linkIcon = Resources.loadImage("link.png");
        this.extLinkIcon = Resources.loadImage("extLink.png");
        this.imageModeIcon = Resources.loadImage("imageMode.png");
        this.infoIcon = Resources.loadImage("info.png");
        this.bookmarkIcon = Resources.loadImage("bookmark.png");
        this.noteIcon = Resources.loadImage("note.png");
        this.highlightIcon = Resources.loadImage("highlight.png");
        this.phoneIcon = Resources.loadImage("phone.gif");
        // Close is added only in full screen, where refreshCommands keeps it as well.
        this.addMainCommands();
        if (this.fullScreen) {
            this.addCommand(this.closeCommand);
        }
        // Back stays in full screen only when the context is StoragePaths; removeMainCommands and
        // refreshCommands apply the same test.
        if (!this.fullScreen || MainMidlet.context instanceof StoragePaths) {
            this.addCommand(this.backCommand);
        }
    }

    public final void onResult(final int id, final boolean ok, final AlertDialog alert) {
        // A cancelled note prompt (ok false) does nothing.
        if (id == this.noteRequestCode) {
            if (ok) {
                final String n = alert.getInputText();
                // If the note cannot be added, an error alert is shown and returns to this screen;
                // the commands are left as they were, since nothing changed.
                if (!this.reader.annotations.addNote(n)) {
                    final Alert error = new Alert(Resources.getString(15), Resources.getString(58), null, AlertType.ERROR);
                    error.setTimeout(Alert.FOREVER);
                    Display.getDisplay(this.midlet).setCurrent(error, this);
                    return;
                }
                // refreshCommands swaps addNoteCommand for removeNoteCommand now that the position
                // has a note.
                this.refreshCommands();
            }
        }
        else if (id == this.pageJumpRequestCode && ok) {
            final String n = alert.getInputText();
            // An empty entry is rejected before parsing.
            if (n.equals("")) {
                final Alert error = new Alert(Resources.getString(15), Resources.getString(59), null, AlertType.ERROR);
                error.setTimeout(Alert.FOREVER);
                Display.getDisplay(this.midlet).setCurrent(error, this);
                return;
            }
            // The dialog was opened as number input limited to 9 characters.
            final int page = Integer.parseInt(n);
            // Pages run from 1 to getPageCount inclusive: with 120 pages, 0 and 121 are rejected
            // and 120 is accepted.
            if (page < 1 || page > this.reader.progress.getPageCount()) {
                final Alert error = new Alert(Resources.getString(15), Resources.getString(59), null, AlertType.ERROR);
                error.setTimeout(Alert.FOREVER);
                Display.getDisplay(this.midlet).setCurrent(error, this);
                return;
            }
            this.reader.navigator.goToPage(page);
            this.refreshCommands();
        }
    }

    public final ReaderSettings getState() {
        // The layout's settings, also read by drawProgressBar for the text color.
        return this.reader.layout.getSettings();
    }

    public final boolean openBook(final BookRecord book) {
        // Category -1 marks a book that is refused at once; only its file name is reported on the
        // library screen.
        if (book.category == -1) {
            final String path = book.path;
            // The name is taken after whichever separator, '/' or '\\', comes last:
            // "dir\\sub/b.txt" gives "b.txt", and a path with neither gives the whole path,
            // because both indexes are -1 and the substring starts at 0.
            final int k = Math.max(path.lastIndexOf('/'), -1);
            final String fileName = path.substring(Math.max(path.lastIndexOf('\\'), k) + 1);
            this.midlet.showLibraryScreen(false, new Alert(Resources.getString(17) + " :", Resources.getFormattedString(25, new String[] { fileName }), null, null));
            return false;
        }
        // currentBook is set before opening, so it holds the new record even when opening fails.
        this.currentBook = book;
        try {
            this.reader.open(book, true);
            return true;
        }
        catch (DrmException de) {
            String message2;
            // The message is compared by reference with the DrmException constants, so only those
            // exact string objects select a specific text; any other message gets the generic text
            // 39.
            final String message = de.getMessage();
            if (message == DrmException.errExpired) {
                message2 = Resources.getString(27);
            }
            else if (message == DrmException.errNotYetActive) {
                message2 = Resources.getString(37);
            }
            else if (message == DrmException.errCorrupted) {
                message2 = Resources.getString(33);
            }
            else if (message == DrmException.errBadFormat) {
                message2 = Resources.getString(26);
            }
            else if (message == DrmException.errPid) {
                // For errPid the text includes the stored password hash, encoded by
                // CredentialProvider, when one exists, and a fixed text otherwise.
                final PasswordRequester requester = new PasswordRequester();
                if (requester.readPasswordHash() != null) {
                    message2 = Resources.getFormattedString(30, new String[] { CredentialProvider.encode(requester.readPasswordHash()) });
                }
                else {
                    message2 = Resources.getString(20);
                }
            }
            else if (message == DrmException.errMultipart) {
                message2 = Resources.getString(35);
            }
            else if (message == DrmException.errPassword) {
                message2 = Resources.getString(32);
            }
            else if (message == DrmException.errBookNotSupported) {
                message2 = Resources.getString(38);
            }
            else if (message == DrmException.errUnknown) {
                message2 = Resources.getString(29);
            }
            else if (message == DrmException.errPalmDocWrongFormat) {
                message2 = Resources.getString(28);
            }
            else {
                message2 = Resources.getString(39);
            }
            // Each failure ends on the library screen with an alert, and openBook returns false.
            this.midlet.showLibraryScreen(false, new Alert(Resources.getString(17) + " :", message2, null, null));
        }
        catch (Exception e) {
            // Any other exception during opening gets the generic text.
            this.midlet.showLibraryScreen(false, new Alert(Resources.getString(17) + " :", Resources.getString(39), null, null));
        }
        return false;
    }

    public final void resume() {
        // Removing Contents first means a book without contents never keeps the command from the
        // book before it.
        this.removeCommand(this.contentsCommand);
        // Kept for addMainCommands, which offers Contents again after a selection.
        if (this.hasHistory = this.reader.hasContents()) {
            this.addCommand(this.contentsCommand);
        }
        // resume is also what returnToPrevious uses to show the reopened book.
        Display.getDisplay(this.midlet).setCurrent(this);
    }

    /**
     * Moves to the new annotation and offers the go-back command only when there is a position to
     * go back to. The variant used depends on full screen.
     */
    public final void onAnnotationAdded(final Annotation item) {
        this.reader.annotations.goTo(item);
        if (this.reader.navigator.canGoBack()) {
            if (this.fullScreen) {
                this.addCommand(this.goBackFullCommand);
            }
            else {
                this.addCommand(this.goBackCommand);
            }
        }
        this.refreshCommands();
    }

    public final void startSearch(final String query, final int mode, final boolean matchCase, final boolean wholeWord) {
        this.query = query;
        // Options are packed as bits: mode as given, plus 8 for match case and 16 for whole word;
        // mode 1 with match case only gives 1 | 8 = 9.
        final int searchType = mode | (matchCase ? 8 : 0) | (wholeWord ? 16 : 0);
        final SearchProgressForm form = new SearchProgressForm(this.midlet, this);
        // Shown before the search starts, so that a search that ends at once still returns here.
        this.midlet.showScreen(form);
        // query is stored first, so find next and find previous can rerun the same text later.
        this.reader.search.start(form, this.query, searchType);
    }

    /**
     * Exactly one of the two search commands is shown: findNextCommand for searchOption 0 or 1,
     * findPreviousCommand for any other value.
     */
    public final void updateSearchCommands() {
        // Both are removed first, so changing searchOption never leaves both on the menu.
        this.removeCommand(this.findNextCommand);
        this.removeCommand(this.findPreviousCommand);
        final int searchOption = this.midlet.settings.searchOption;
        if (searchOption == 0 || searchOption == 1) {
            this.addCommand(this.findNextCommand);
            return;
        }
        this.addCommand(this.findPreviousCommand);
    }

    public final void paint(final Graphics g) {
        final int width = this.getWidth();
        final int height = this.getHeight();
        Graphics currentGraphics = null;
        Image rotatedCanvas = null;
        // in full-screen mode the page is drawn off-screen and then rotated onto the canvas
        if (this.fullScreen) {
            if (this.fullScreen) {
                // The off-screen image is height wide and width tall, the same swapped size the
                // layout was given.
                rotatedCanvas = Image.createImage(height, width);
            }
            else {
                rotatedCanvas = Image.createImage(width, height);
            }
            currentGraphics = rotatedCanvas.getGraphics();
        }
        else {
            currentGraphics = g;
        }
        // The renderer must hold the target Graphics before layout.paint, which draws through it.
        this.renderer.graphics = currentGraphics;
        this.reader.layout.paint(this.renderer);
        // Key '1' closes the book while this screen may still be repainted before the library
        // shows; without a book there is no status or progress to draw.
        if (this.reader.pageReader == null) {
            return;
        }
        // The status icon and the bar go onto the same surface as the page, so in full screen they
        // turn with it; the bar is drawn only in windowed mode, where its 11 pixels were reserved.
        this.drawStatusIcon(currentGraphics);
        if (!this.fullScreen) {
            this.drawProgressBar(currentGraphics);
        }
        // Windowed mode drew straight onto the canvas and has nothing left to do.
        if (!this.fullScreen) {
            return;
        }
        final Sprite sprite = new Sprite(rotatedCanvas);
        // The reference pixel c = (width-1)/2 lies as far from the image's left edge as from its
        // top, and the sprite starts at 0,0, so that pixel is also at c,c on screen. After the
        // clockwise turn about it, the image's rows land on screen columns 2c-width+1 to 2c, and
        // its columns land on screen rows 0 to height-1.
        sprite.defineReferencePixel(width - 1 >>> 1, width - 1 >>> 1);
        // The rotation must be set after the reference pixel is
        // defined, because the sprite keeps that pixel fixed while turning.
        sprite.setTransform(Sprite.TRANS_ROT90);
        // For an odd width 2c is width-1, so the columns fill 0 to width-1. For an even width they
        // sit one pixel too far left, so the reference pixel moves right by one: width 240 gives c
        // = 119, columns -1 to 238 before the move and 0 to 239 after.
        if (width % 2 == 0) {
            sprite.setRefPixelPosition(width >>> 1, width - 1 >>> 1);
        }
        sprite.paint(g);
    }

    private void drawStatusIcon(final Graphics g) {
        // Only one icon is drawn, and later checks override earlier ones: a note beats a bookmark,
        // a selected link of a known type beats both, and highlighting beats everything.
        Image icon = null;
        final Annotation[] annotations = this.reader.annotations.getCurrent();
        if (annotations != null && annotations.length > 0) {
            for (int i = 0; i < annotations.length; ++i) {
                // A note (type 2) always wins, while a bookmark (type 1) is taken only if nothing
                // was chosen yet, so their order in the array does not matter.
                if (annotations[i].type == 2) {
                    icon = this.noteIcon;
                }
                else if (icon == null && annotations[i].type == 1) {
                    icon = this.bookmarkIcon;
                }
            }
        }
        // Type -1 keeps the annotation icon; types 0, 3 and 4 share the link icon, and type 2
        // matches no branch, which also keeps the annotation icon.
        if (this.reader.links.getType() != -1) {
            if (this.reader.links.getType() == 0 || this.reader.links.getType() == 3 || this.reader.links.getType() == 4) {
                icon = this.linkIcon;
            }
            else if (this.reader.links.getType() == 1) {
                icon = this.extLinkIcon;
            }
            else if (this.reader.links.getType() == 5) {
                icon = this.imageModeIcon;
            }
            else if (this.reader.links.getType() == 6) {
                icon = this.infoIcon;
            }
            else if (this.reader.links.getType() == 7) {
                icon = this.phoneIcon;
            }
        }
        if (this.highlighting) {
            icon = this.highlightIcon;
        }
        if (icon != null) {
            // Anchor 24 is TOP | RIGHT, so the icon's top-right corner sits at the clip's right
            // edge.
            g.drawImage(icon, g.getClipWidth(), 0, 24);
        }
    }

    private void drawProgressBar(final Graphics g) {
        final int oldColor = g.getColor();
        g.setColor(this.reader.layout.getSettings().backColor);
        // The bottom 11-pixel strip is cleared with the background color before the text and the
        // bar are drawn.
        g.fillRect(0, g.getClipHeight() - 11, g.getClipWidth(), 11);
        final int percents = this.reader.progress.getPercent();
        final Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(font);
        final String progress = Integer.toString(percents);
        // The width of the percent text decides how much room the bar leaves on its right.
        final int progressWidth = font.charsWidth(progress.toCharArray(), 0, progress.length());
        int baseY;
        // The text uses a TOP | RIGHT anchor, so baseY is its top edge. A font whose baseline lies
        // deeper than 11 starts higher, so its baseline lands on the bottom edge; otherwise the
        // text starts at the top of the strip.
        if (font.getBaselinePosition() > 11) {
            baseY = g.getClipHeight() - font.getBaselinePosition();
        }
        else {
            baseY = g.getClipHeight() - 11;
        }
        g.setColor(this.getState().textColor);
        g.drawString(progress, g.getClipWidth() - 1, baseY - 1, 24);
        int topY = this.reader.progress.getPosition();
        int barHeight = 8;
        int borderWidth = 4;
        g.setColor(14671871);
        // The track starts 4 pixels in and is 8 pixels tall. Its width is clip width minus text
        // width minus 10, for example 176 - 12 - 10 = 154.
        g.fillRoundRect(borderWidth, g.getClipHeight() - 11, g.getClipWidth() - progressWidth - 10, barHeight, 4, 4);
        g.setColor(6250495);
        // The filled length scales the position against currentBook.level, and the long product
        // keeps large positions from overflowing int: position 500 of level 1000 on a 154-pixel
        // track fills 77 pixels.
        topY = (int)((long)(g.getClipWidth() - progressWidth - 10) * topY / this.currentBook.level);
        // A position past level is clamped, so the fill never runs beyond the track.
        if (topY > g.getClipWidth() - progressWidth - 10) {
            topY = g.getClipWidth() - progressWidth - 10;
        }
        g.fillRoundRect(borderWidth, g.getClipHeight() - 11, topY, barHeight, 4, 4);
        // Only the color is restored; the small monospace font stays set on the Graphics.
        g.setColor(oldColor);
    }

    private void addMainCommands() {
        // In MIDP, adding a command that is already present has no effect, so this can run again
        // after a selection without creating duplicates.
        if (this.previousBook != null) {
            this.addCommand(this.resumeCommand);
        }
        if (this.hasHistory) {
            this.addCommand(this.contentsCommand);
        }
        this.addCommand(this.annotationsCommand);
        // The add variants go in unconditionally; refreshCommands swaps in the remove variants
        // where the position already has a bookmark or a note.
        this.addCommand(this.addBookmarkCommand);
        this.addCommand(this.addNoteCommand);
        this.addCommand(this.goToStartCommand);
        this.addCommand(this.gotoPageCommand);
        this.addCommand(this.searchCommand);
        this.addCommand(this.settingsCommand);
        this.addCommand(this.helpCommand);
    }

    private void removeMainCommands() {
        // Clears every page-dependent command before the selection set goes in, including the
        // remove variants and link commands that refreshCommands may have shown; resumeCommand is
        // not in this list, so it stays.
        this.removeCommand(this.contentsCommand);
        this.removeCommand(this.annotationsCommand);
        this.removeCommand(this.addBookmarkCommand);
        this.removeCommand(this.addNoteCommand);
        this.removeCommand(this.removeBookmarkCommand);
        this.removeCommand(this.removeNoteCommand);
        this.removeCommand(this.goToStartCommand);
        this.removeCommand(this.gotoPageCommand);
        this.removeCommand(this.searchCommand);
        this.removeCommand(this.findPreviousCommand);
        this.removeCommand(this.findNextCommand);
        this.removeCommand(this.settingsCommand);
        this.removeCommand(this.helpCommand);
        this.removeCommand(this.followLinkCommand);
        this.removeCommand(this.viewImageCommand);
        this.removeCommand(this.callCommand);
        this.removeCommand(this.goBackCommand);
        this.removeCommand(this.goBackFullCommand);
        // Same test as in the constructor: in full screen with a StoragePaths context, back is
        // kept.
        if (!this.fullScreen || !(MainMidlet.context instanceof StoragePaths)) {
            this.removeCommand(this.backCommand);
        }
        this.removeCommand(this.closeCommand);
    }

    private void addSelectionCommands() {
        this.addCommand(this.findCommand);
        this.addCommand(this.cancelSelectCommand);
        this.addCommand(this.selectCommand);
    }

    private void removeSelectionCommands() {
        this.removeCommand(this.findCommand);
        this.removeCommand(this.cancelSelectCommand);
        this.removeCommand(this.selectCommand);
    }

    /**
     * The find commands go to the final branch and start a search with the last query: type
     * 1 for findNextCommand and type 2 for findPreviousCommand.
     */
    public final void commandAction(final Command c, final Displayable d) {
        if (c == this.followLinkCommand) {
            this.navigateAction();
        }
        else if (c == this.viewImageCommand) {
            this.openImage();
        }
        else if (c == this.callCommand) {
            this.callNumber();
        }
        else if (c != this.findNextCommand && c != this.findPreviousCommand) {
            if (c == this.goBackCommand || c == this.goBackFullCommand) {
                // When the history has emptied, the stale go-back commands are simply removed;
                // otherwise going back moves the page and refreshCommands works out the commands
                // again.
                if (!this.reader.navigator.canGoBack()) {
                    this.removeCommand(this.goBackCommand);
                    this.removeCommand(this.goBackFullCommand);
                }
                else {
                    this.reader.navigator.goBack();
                    this.refreshCommands();
                }
            }
            else if (c == this.closeCommand || c == this.backCommand) {
                this.closeAndSave();
            }
            else if (c == this.contentsCommand) {
                this.openContents();
            }
            else if (c == this.annotationsCommand) {
                this.openAnnotations();
            }
            else if (c == this.addBookmarkCommand) {
                this.addBookmark();
            }
            else if (c == this.removeBookmarkCommand) {
                this.removeAnnotations(1);
            }
            else if (c == this.addNoteCommand) {
                // Text prompt limited to 100 characters; its answer returns through onResult with
                // noteRequestCode.
                final AlertDialog alert = new AlertDialog(this.midlet, this.noteRequestCode, Resources.getString(48) + ":", AlertDialog.TYPE_STRING_INPUT, this);
                alert.initStringInput(Resources.getString(48) + ": ", "", 100);
                alert.show();
            }
            else if (c == this.removeNoteCommand) {
                this.removeAnnotations(2);
            }
            else if (c == this.goToStartCommand) {
                this.reader.navigator.goToStart();
                this.refreshCommands();
            }
            else if (c == this.gotoPageCommand) {
                final AlertDialog alert = new AlertDialog(this.midlet, this.pageJumpRequestCode, Resources.getString(52) + ":", AlertDialog.TYPE_NUMBER_INPUT, this);
                // The prompt is formatted with the current page and the page count, such as 12 and
                // 120, and the input is limited to 9 characters.
                alert.initStringInput(Resources.getFormattedString(60, new String[] { new StringBuffer().append(this.reader.progress.getCurrentPage()).toString(), new StringBuffer().append(this.reader.progress.getPageCount()).toString() }), "", 9);
                alert.show();
            }
            else if (c == this.searchCommand) {
                // The options form receives the book type and the last query.
                this.midlet.showScreen(new SearchOptionsForm(this.midlet, this, this.currentBook.type, this.query));
            }
            else if (c == this.settingsCommand) {
                this.midlet.showSettings(this);
            }
            else if (c == this.helpCommand) {
                final Alert about = new Alert(Resources.getString(12) + ":", Resources.getString(150) + Resources.getString(149), null, AlertType.INFO);
                about.setTimeout(Alert.FOREVER);
                Display.getDisplay(this.midlet).setCurrent(about, this);
            }
            else if (c == this.findCommand) {
                this.openFindResults();
            }
            else if (c == this.cancelSelectCommand) {
                // Cancelling drops the selection without applying it and brings back the main
                // commands.
                this.reader.selection.cancel();
                this.selecting = false;
                this.highlighting = false;
                this.removeSelectionCommands();
                this.addMainCommands();
                this.refreshCommands();
            }
            else if (c == this.selectCommand) {
                // The first press turns the cursor into the start of a highlight in the configured
                // color and hides find; the second press finishes through resetSelection.
                if (!this.highlighting) {
                    this.highlighting = true;
                    this.removeCommand(this.findCommand);
                    this.reader.selection.start(this.reader.layout.getSettings().highlightColor);
                    this.refreshCommands();
                    return;
                }
                this.resetSelection();
            }
            else if (c == this.resumeCommand) {
                this.returnToPrevious();
            }
        }
        else {
            final int searchType = (c == this.findNextCommand) ? 1 : 2;
            // Match case and whole word come from the saved preferences.
            final Preferences options = this.midlet.settings;
            this.startSearch(this.query, searchType, options.matchCase, options.wholeWord);
        }
    }

    public final void keyPressed(final int keyCode) {
        final ReaderSettings s = this.reader.layout.getSettings();
        switch (keyCode) {
            case Canvas.KEY_POUND: {
                // '#' flips the stored full-screen preference; onSettingsChanged then sees the
                // mismatch and lays the page out again.
                this.midlet.settings.setFullScreen(!this.midlet.settings.fullScreen);
                this.onSettingsChanged();
                return;
            }
            case Canvas.KEY_STAR: {
                // '*' toggles the bookmark at the current position: every bookmark there is
                // removed if there is one, otherwise one is added.
                boolean hasBookmarks = false;
                final Annotation[] annotations = this.reader.annotations.getCurrent();
                for (int i = annotations.length - 1; i >= 0; --i) {
                    if (annotations[i].type == 1) {
                        hasBookmarks = true;
                    }
                }
                if (hasBookmarks) {
                    this.removeAnnotations(1);
                    return;
                }
                this.addBookmark();
                return;
            }
            case Canvas.KEY_NUM0: {
                // '0' steps through the palette table. A color set not in the table restarts at
                // palette 0; otherwise the next index is used and wraps after 5, so 5 becomes 6
                // and then 0.
                int index = Palettes.findPalette(s.textColor, s.linkColor, s.backColor, s.highlightColor);
                int[] p = null;
                if (index < 0) {
                    p = Palettes.getPalette(0);
                }
                else {
                    ++index;
                    if (index < 6) {
                        p = Palettes.getPalette(index);
                    }
                    else {
                        p = Palettes.getPalette(0);
                    }
                }
                // Palette entries are ordered text, link, background, highlight.
                s.textColor = p[0];
                s.linkColor = p[1];
                s.backColor = p[2];
                s.highlightColor = p[3];
                this.onSettingsChanged();
                return;
            }
            case Canvas.KEY_NUM1: {
                this.midlet.showLibraryScreen(false, null);
                this.reader.close();
                return;
            }
            case Canvas.KEY_NUM2: {
                this.openAnnotations();
                return;
            }
            case Canvas.KEY_NUM3: {
                this.reader.navigator.goToStart();
                this.refreshCommands();
                return;
            }
            case Canvas.KEY_NUM4: {
                // '4' toggles pictures, and the page is reformatted.
                s.showImages = !s.showImages;
                this.onSettingsChanged();
                return;
            }
            case Canvas.KEY_NUM5: {
                final FontWrapper f = this.reader.layout.getFont();
                // '5' asks FontStepper for the face after the one now in use.
                s.faceName = FontStepper.nextFaceName(f, new FontFactory());
                this.onSettingsChanged();
                return;
            }
            // '6' cycles the font size MEDIUM to LARGE to SMALL and back. An unknown
            // size goes to SMALL.
            case Canvas.KEY_NUM6: {
                final FontWrapper f = this.reader.layout.getFont();
                final int size = f.getSize();
                int nextSize = Font.SIZE_SMALL;
                switch (size) {
                    case Font.SIZE_MEDIUM: {
                        nextSize = Font.SIZE_LARGE;
                        break;
                    }
                    case Font.SIZE_SMALL: {
                        nextSize = Font.SIZE_MEDIUM;
                        break;
                    }
                    case Font.SIZE_LARGE: {
                        nextSize = Font.SIZE_SMALL;
                        break;
                    }
                }
                s.fontSize = nextSize;
                // The new size is stored even without a book path, but the page is reformatted
                // only when there is one.
                if (this.reader.currentBook.path == null) {
                    return;
                }
                this.onSettingsChanged();
                return;
            }
            default: {
                // Every other key is read as a game action.
                int action = this.getGameAction(keyCode);
                // the full-screen page is rotated, so the directions are rotated as well
                if (this.fullScreen) {
                    switch (action) {
                        case Canvas.UP: {
                            action = Canvas.LEFT;
                            break;
                        }
                        case Canvas.LEFT: {
                            action = Canvas.DOWN;
                            break;
                        }
                        case Canvas.RIGHT: {
                            action = Canvas.UP;
                            break;
                        }
                        case Canvas.DOWN: {
                            action = Canvas.RIGHT;
                            break;
                        }
                    }
                }
                // The direction codes given to the selection are 0 right, 1 down, 2 left and 3 up.
                // In the highlight stage they grow the selection; otherwise they move the cursor.
                if (this.selecting) {
                    if (this.highlighting) {
                        switch (action) {
                            case Canvas.UP: {
                                this.reader.selection.extend(3);
                                this.refreshCommands();
                                return;
                            }
                            case Canvas.LEFT: {
                                this.reader.selection.extend(2);
                                this.refreshCommands();
                                return;
                            }
                            case Canvas.RIGHT: {
                                this.reader.selection.extend(0);
                                this.refreshCommands();
                                return;
                            }
                            case Canvas.DOWN: {
                                this.reader.selection.extend(1);
                                this.refreshCommands();
                                return;
                            }
                            case Canvas.FIRE: {
                                this.resetSelection();
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                    else {
                        switch (action) {
                            case Canvas.UP: {
                                this.reader.selection.moveCursor(3);
                                this.refreshCommands();
                                return;
                            }
                            case Canvas.LEFT: {
                                this.reader.selection.moveCursor(2);
                                this.refreshCommands();
                                return;
                            }
                            case Canvas.RIGHT: {
                                this.reader.selection.moveCursor(0);
                                this.refreshCommands();
                                return;
                            }
                            case Canvas.DOWN: {
                                this.reader.selection.moveCursor(1);
                                this.refreshCommands();
                                return;
                            }
                            case Canvas.FIRE: {
                                // FIRE in the cursor stage looks up matches for the selection, as
                                // findCommand does.
                                this.openFindResults();
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                }
                else {
                    switch (action) {
                        // Outside a selection, UP and DOWN first move between links on the page
                        // and turn the page only when there is no further link. UP then breaks out
                        // to the previousPage call below, as LEFT does at once.
                        case Canvas.UP: {
                            if (this.navigate(false)) {
                                this.refreshCommands();
                                return;
                            }
                            break;
                        }
                        case Canvas.LEFT: {
                            break;
                        }
                        case Canvas.DOWN: {
                            if (this.navigate(true)) {
                                this.refreshCommands();
                                return;
                            }
                            // no further link: fall through to the next page
                        }
                        case Canvas.RIGHT: {
                            this.reader.navigator.nextPage();
                            this.refreshCommands();
                            return;
                        }
                        case Canvas.FIRE: {
                            // FIRE acts on the selected link's type: 0 and 1 go through
                            // navigateAction, 3 and 5 open the picture, 6 shows its info, 4 opens
                            // the contents and 7 places a call.
                            if (this.reader.links.getType() != 0 && this.reader.links.getType() != 1) {
                                if (this.reader.links.getType() == 5 || this.reader.links.getType() == 3) {
                                    this.openImage();
                                    return;
                                }
                                if (this.reader.links.getType() == 6) {
                                    Display.getDisplay(this.midlet).setCurrent(new Alert("", this.reader.links.getInfo(), null, AlertType.INFO), this);
                                    return;
                                }
                                if (this.reader.links.getType() == 4) {
                                    this.openContents();
                                    return;
                                }
                                if (this.reader.links.getType() == 7) {
                                    this.callNumber();
                                    return;
                                }
                                // Any other type, including no link, starts a selection cursor.
                                // selecting takes the controller's answer, so it stays false if no
                                // selection began.
                                this.reader.selection.start(-1);
                                this.selecting = this.reader.selection.isActive();
                                this.removeMainCommands();
                                this.addSelectionCommands();
                                this.refreshCommands();
                                return;
                            }
                            else {
                                this.navigateAction();
                                return;
                            }
                        }
                        default: {
                            return;
                        }
                    }
                    // Reached only from UP with no previous link, or from LEFT.
                    this.reader.navigator.previousPage();
                    this.refreshCommands();
                }
            }
        }
    }

    private void openAnnotations() {
        Annotation item = null;
        final Annotation[] a = this.reader.annotations.getCurrent();
        if (a != null && a.length > 0) {
            // The editor opens on the last annotation at the current position, or on none when
            // there are none.
            item = a[a.length - 1];
        }
        this.midlet.showScreen(new NoteEditor(this.midlet, this, this.reader.annotations, item));
    }

    private void addBookmark() {
        // On failure an error alert returns to this screen and the commands stay as they were.
        if (!this.reader.annotations.addBookmark()) {
            final Alert error = new Alert(Resources.getString(15), Resources.getString(57), null, AlertType.ERROR);
            error.setTimeout(Alert.FOREVER);
            Display.getDisplay(this.midlet).setCurrent(error, this);
            return;
        }
        this.refreshCommands();
    }

    private void resetSelection() {
        // The flags are cleared first, so the refreshCommands at the end does the full update
        // instead of only repainting.
        this.highlighting = (this.selecting = false);
        this.removeSelectionCommands();
        this.addMainCommands();
        // Finishing with the highlight color applies the highlight, unlike cancel in
        // commandAction, which drops it.
        this.reader.selection.finish(this.reader.layout.getSettings().highlightColor);
        this.refreshCommands();
    }

    private boolean removeAnnotations(final int type) {
        // Returns false when the position has no annotations at all. Otherwise every annotation of
        // the given type is removed: with bookmark, note, bookmark and type 1, both bookmarks go
        // and the note stays.
        boolean processed = false;
        final Annotation[] a = this.reader.annotations.getCurrent();
        if (a.length > 0) {
            processed = true;
        }
        for (int i = 0; processed && i < a.length; ++i) {
            if (a[i].type == type) {
                // A failed removal ends the loop through the same flag, shows an error and makes
                // the method return false.
                processed = this.reader.annotations.remove(a[i]);
                if (!processed) {
                    final Alert error = new Alert(Resources.getString(15), Resources.getString(57), null, AlertType.ERROR);
                    error.setTimeout(Alert.FOREVER);
                    Display.getDisplay(this.midlet).setCurrent(error, this);
                }
            }
        }
        this.refreshCommands();
        return processed;
    }

    private boolean navigate(final boolean direction) {
        if (direction) {
            // true selects the next link and false the previous one; the result tells keyPressed
            // whether a link was found or the page should turn.
            return this.reader.links.selectNext();
        }
        return this.reader.links.selectPrevious();
    }

    private void navigateAction() {
        if (this.reader.links.getType() != 0 && this.reader.links.getType() != 1 && this.reader.links.getType() == 3 && this.reader.links.getType() == 4) {
            this.removeCommand(this.followLinkCommand);
            return;
        }
        if (this.reader.links.getType() == 0) {
            // Type 0 links stay inside the book; following one moves the page, so the commands are
            // refreshed.
            this.reader.links.follow();
            this.refreshCommands();
        }
        else if (this.reader.links.getType() == 1) {
            try {
                // Type 1 opens the URL through the platform and then asks the MIDlet to exit; if
                // no handler exists, an error alert with the exception's message returns to this
                // screen.
                this.midlet.openUrl(this.reader.links.getUrl());
                this.midlet.requestExit();
            }
            catch (ConnectionNotFoundException nfe) {
                final Alert alert = new Alert(Resources.getString(15) + ":", Resources.getString(142) + "\n" + nfe.getMessage(), null, AlertType.ERROR);
                Display.getDisplay(this.midlet).setCurrent(alert, this);
            }
        }
        else if (this.reader.links.getType() == 3) {
            // Types other than 0, 1, 3 and 4 reach no action here.
            this.openImage();
        }
        else if (this.reader.links.getType() == 4) {
            this.openContents();
        }
    }

    private void openContents() {
        final EntryLoader loader = this.reader.getContents();
        // The contents canvas receives this screen and the controller's loader.
        Display.getDisplay(this.midlet).setCurrent(new ContentsCanvas(this.midlet, this, loader));
    }

    private void callNumber() {
        try {
            // The call goes through a "tel:" URL; if it fails, the alert names the number and adds
            // the exception's message.
            this.midlet.openUrl("tel:" + this.reader.links.getPhoneNumber());
        }
        catch (ConnectionNotFoundException nfe) {
            final Alert alert = new Alert(Resources.getString(15) + ":", Resources.getFormattedString(202, new String[] { this.reader.links.getPhoneNumber() }) + "\n" + nfe.getMessage(), null, AlertType.ERROR);
            Display.getDisplay(this.midlet).setCurrent(alert, this);
        }
    }

    public final void loadPosition(final IndexEntry entry) {
        // A null entry only brings this screen back.
        if (entry != null) {
            try {
                // goTo may move into another book; that case is detected below by comparing
                // records.
                this.reader.goTo(entry);
            }
            catch (DrmException de) {
                // On a DRM failure the current book is reopened; if that fails too, closeAndSave
                // closes it and shows the library.
                final Alert alert = new Alert(Resources.getString(39));
                Display.getDisplay(this.midlet).setCurrent(alert, this);
                try {
                    this.reader.open(this.currentBook, true);
                }
                catch (DrmException e) {
                    this.closeAndSave();
                }
                // Not made current here: the alert returns to this screen, or the library is up.
                this.refreshCommands();
                return;
            }
            // A different record object means the jump changed books. The old record becomes
            // previousBook, so addMainCommands now offers resume, and the selection state and the
            // contents flag are reset for the new book.
            if (this.reader.currentBook != this.currentBook) {
                this.previousBook = this.currentBook;
                this.currentBook = this.reader.currentBook;
                this.selecting = false;
                this.highlighting = false;
                this.removeSelectionCommands();
                this.hasHistory = this.reader.hasContents();
                this.addMainCommands();
            }
        }
        Display.getDisplay(this.midlet).setCurrent(this);
        this.refreshCommands();
    }

    private void openImage() {
        this.midlet.showScreen(new PictureCanvas(this.midlet, this, this.reader.links.getTarget()));
    }

    private void openFindResults() {
        try {
            // The selection is matched against the MIDlet's book list; a null result and an empty
            // one both count as no match.
            final IndexEntry[] results = this.reader.selection.findMatches(this.midlet.getBookList(), null);
            if (results == null || results.length == 0) {
                final Alert msg = new Alert(Resources.getString(17) + ":", Resources.getString(61), null, AlertType.WARNING);
                Display.getDisplay(this.midlet).setCurrent(msg, this);
                return;
            }
            Display.getDisplay(this.midlet).setCurrent(new LanguageForm(this, results));
        }
        catch (DictionaryException fe) {
            final Alert msg = new Alert(Resources.getString(17) + ":", Resources.getString(62), null, AlertType.WARNING);
            Display.getDisplay(this.midlet).setCurrent(msg, this);
            return;
        }
    }

    public final void onSettingsChanged() {
        // Only a change of mode resizes the layout, using the same sizes as the constructor.
        if (this.fullScreen != this.midlet.settings.fullScreen) {
            this.fullScreen = this.midlet.settings.fullScreen;
            this.setFullScreenMode(this.fullScreen);
            if (this.fullScreen) {
                this.reader.layout.setScreenSize(this.getHeight(), this.getWidth());
            }
            else {
                this.reader.layout.setScreenSize(this.getWidth(), this.getHeight() - 11);
            }
        }
        // Without a book, the settings are kept but nothing is reformatted.
        if (this.currentBook == null) {
            return;
        }
        // Reformatting lays the pages out again with the new fonts, colors, pictures or size;
        // refreshCommands then repaints.
        this.reader.layout.reformat();
        this.refreshCommands();
    }

    private void refreshCommands() {
        // During a selection the command set is fixed by addSelectionCommands, so a repaint is all
        // that is needed.
        if (this.selecting) {
            this.repaint();
            return;
        }
        boolean hasBookmarks = false;
        boolean hasNotes = false;
        // Bookmarks (type 1) and notes (type 2) at the current position choose between each add
        // and remove pair; a null array counts as neither.
        final Annotation[] annotations = this.reader.annotations.getCurrent();
        if (annotations != null) {
            for (int i = annotations.length - 1; i >= 0; --i) {
                if (annotations[i].type == 1) {
                    hasBookmarks = true;
                }
                else if (annotations[i].type == 2) {
                    hasNotes = true;
                }
            }
        }
        if (hasBookmarks) {
            this.removeCommand(this.addBookmarkCommand);
            this.addCommand(this.removeBookmarkCommand);
        }
        else {
            this.removeCommand(this.removeBookmarkCommand);
            this.addCommand(this.addBookmarkCommand);
        }
        if (hasNotes) {
            this.removeCommand(this.addNoteCommand);
            this.addCommand(this.removeNoteCommand);
        }
        else {
            this.removeCommand(this.removeNoteCommand);
            this.addCommand(this.addNoteCommand);
        }
        // Follow is offered for types 0, 1, 3 and 4, the ones navigateAction handles; view picture
        // is offered for 5 and call for 7.
        if (this.reader.links.getType() == 0 || this.reader.links.getType() == 1 || this.reader.links.getType() == 3 || this.reader.links.getType() == 4) {
            this.addCommand(this.followLinkCommand);
        }
        else {
            this.removeCommand(this.followLinkCommand);
        }
        if (this.reader.links.getType() == 5) {
            this.addCommand(this.viewImageCommand);
        }
        else {
            this.removeCommand(this.viewImageCommand);
        }
        if (this.reader.links.getType() == 7) {
            this.addCommand(this.callCommand);
        }
        else {
            this.removeCommand(this.callCommand);
        }
        Command otherBack = null;
        Command shownBack = null;
        // Only one go-back variant may be present: the ITEM one in full screen and the BACK one
        // otherwise. The other variant is always removed.
        if (this.fullScreen) {
            shownBack = this.goBackFullCommand;
            otherBack = this.goBackCommand;
            // In full screen with a StoragePaths context, back stays alongside close.
            if (MainMidlet.context instanceof StoragePaths) {
                this.addCommand(this.backCommand);
            }
        }
        else {
            shownBack = this.goBackCommand;
            otherBack = this.goBackFullCommand;
        }
        if (!this.reader.navigator.canGoBack()) {
            this.removeCommand(otherBack);
            this.removeCommand(shownBack);
        }
        else {
            this.removeCommand(otherBack);
            this.addCommand(shownBack);
        }
        // Close is shown whenever there is history or full screen is on, and back is then removed
        // except in full screen with a StoragePaths context. With no history in windowed mode,
        // back takes close's place.
        if (this.reader.navigator.canGoBack() || this.fullScreen) {
            this.addCommand(this.closeCommand);
            if (!(MainMidlet.context instanceof StoragePaths) || !this.fullScreen) {
                this.removeCommand(this.backCommand);
            }
        }
        else {
            this.removeCommand(this.closeCommand);
            this.addCommand(this.backCommand);
        }
        // The search commands are re-added only by updateSearchCommands.
        this.removeCommand(this.findPreviousCommand);
        this.removeCommand(this.findNextCommand);
        this.repaint();
    }

    private void returnToPrevious() {
        // Resume is removed at once and previousBook is cleared, so each jump into another book
        // offers one return.
        this.removeCommand(this.resumeCommand);
        if (this.previousBook != null) {
            this.currentBook = this.previousBook;
            this.previousBook = null;
            try {
                // The reader is closed before reopening; resume then works out the contents flag
                // and shows this screen.
                this.reader.close();
                this.reader.open(this.currentBook, true);
                this.resume();
                this.refreshCommands();
            }
            catch (DrmException de) {
                // If reopening fails with a DRM error, the library is shown with the generic
                // alert.
                this.midlet.showLibraryScreen(false, new Alert(Resources.getString(17) + " :", Resources.getString(39), null, null));
            }
        }
    }

    public final void saveState() {
        // The settings forms make this screen before any book is open; then there is nothing to keep.
        if (this.reader.currentBook == null) {
            return;
        }
        this.midlet.settings.setLastBook(this.reader.currentBook.path);
        this.reader.save();
    }

    public final void closeAndSave() {
        // Needs an open book, since reader.currentBook is read here without the check that
        // saveState makes.
        this.midlet.settings.setLastBook(this.reader.currentBook.path);
        this.reader.close();
        this.midlet.showLibrary();
    }
}
