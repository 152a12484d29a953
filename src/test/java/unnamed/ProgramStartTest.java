package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The program from its start in MicroEmulator, driven through its commands and keys. */
public class ProgramStartTest {
    /**
     * 150 paragraphs give about thirty pages, enough for the page turns and the page in the middle
     * below.
     */
    static String html; // a book of about thirty pages

    @BeforeClass
    public static void device() throws Exception {
        Screens.device();
        StringBuffer sb = new StringBuffer("<html><body><h1>Chapter one</h1>");
        for (int i = 0; i < 150; i++) {
            sb.append("<p>Paragraph ").append(i).append(" has a few words of text to fill the page.</p>");
        }
        html = sb.append("</body></html>").toString();
    }

    @Before
    public void emptyLibrary() {
        Screens.clearBooks();
        java.util.Vector feeds = RecordStoreManager.getInstance().listFeeds(); // other tests' feeds
        for (int i = 0; i < feeds.size(); i++) {
            RecordStoreManager.getInstance().delete((String) feeds.elementAt(i)); // deletes it
        }
        // Without an IMEI there is no PID, and without the launch property no file is handed over;
        // tests that set them depend on this reset.
        System.getProperties().remove("device.imei");
        System.getProperties().remove(com.siemens.mp.MIDlet.PROPERTY);
    }

    @After
    public void noEmulatorErrors() {
        // Errors the emulator reports fail the test that caused them.
        assertEquals("[]", Screens.errors.toString());
    }

    // ---- the library at first start, and the last book reopened
    @Test
    public void startsToTheLibraryAndReopensTheLastBook() throws Exception {
        Screens s = Screens.start();
        assertEquals("Exit", Resources.getString(128)); // the language file is read
        // First start with no books: the alert names the folder to put ebooks in.
        Alert info = (Alert) s.waitFor(Alert.class);
        assertTrue(info.getString(), info.getString().endsWith("\"miscellaneous\\ebooks\""));
        s.dismiss();
        assertTrue(s.current() instanceof Navigator);

        Screens.book("a.prc", "Alpha", html);
        s = Screens.start();
        Navigator library = (Navigator) s.waitFor(Navigator.class);
        s.command(library.get(0), "Open");
        ReaderScreen reader = (ReaderScreen) s.waitFor(ReaderScreen.class);
        // One page forward, so the position to be remembered is not zero.
        s.key(reader.getKeyCode(Canvas.RIGHT));
        int position = engine(reader).progress.getPosition();
        assertTrue(position > 0);
        s.command("Close"); // remembers the last book
        s.waitFor(Navigator.class);
        s.command("Exit"); // saves the settings file
        assertTrue(Screens.file("ralvavex.par").exists());

        // The third start goes straight into the last book, at the saved position.
        s = Screens.start(); // "open library at start" is off
        reader = (ReaderScreen) s.waitFor(ReaderScreen.class);
        assertEquals(Screens.DIR + "a.prc", engine(reader).currentBook.path);
        assertEquals(position, engine(reader).progress.getPosition());
    }

    // ---- library rows and their views
    @Test
    public void libraryRowsAndViews() throws Exception {
        Screens.book("b.prc", "Beta", html);
        MobiWriter w = new MobiWriter(FileStore.getInstance());
        w.appendText("<p>a book with a cover</p>");
        // The 96 by 128 picture is Alpha's cover; Beta has none and keeps the default image.
        w.addImageRef(w.addImageData(StorageTest.gif(96, 128)));
        w.write(Screens.DIR + "a.prc", "Alpha");
        Screens s = Screens.start();
        Navigator library = (Navigator) s.waitFor(Navigator.class);
        // Row 1 is Beta, since the rows sort by title.
        s.command(library.get(1), "Open");
        ReaderScreen reader = (ReaderScreen) s.waitFor(ReaderScreen.class);
        s.deliver(PageLayout.class.getMethod("goToPage", new Class[] {int.class}), engine(reader).navigator,
                new Object[] {new Integer(engine(reader).progress.getPageCount() / 2)});
        s.command("Close");
        s.waitFor(Navigator.class);
        s.command("Exit");

        s = Screens.start(); // into the last book; Close builds the library
        s.waitFor(ReaderScreen.class);
        s.command("Close");
        library = (Navigator) s.waitFor(Navigator.class);
        // Two books and the count row.
        assertEquals(3, library.size());
        BookListItem alpha = (BookListItem) library.get(0);
        BookListItem beta = (BookListItem) library.get(1);
        assertEquals("Alpha", alpha.getBook().type); // sorted by title
        assertEquals("Beta", beta.getBook().type);
        assertEquals("2 books", Screens.get(library.get(2), "text"));

        assertEquals(0, alpha.displayMode);
        assertTrue(inkOf(beta, 0x3366CC) > 0); // the book icon
        s.command("Grid");
        assertEquals(1, beta.displayMode);
        assertTrue(inkOf(beta, 0x5F5FFF) > 0); // half read: the progress bar
        s.command("Details");
        assertEquals(2, beta.displayMode);
        // The return value is not used; the paint sets usingDefaultImage before it is read.
        inkOf(alpha, 0);
        assertEquals(Boolean.FALSE, Screens.get(alpha, "usingDefaultImage")); // its cover
        assertEquals(Boolean.TRUE, Screens.get(beta, "usingDefaultImage"));

        rowKey(s, beta, '0');
        assertEquals(0, beta.displayMode);
        rowKey(s, beta, '8');
        // A key on one row changes the view of every row: '8' on Beta puts Alpha in view 1.
        assertEquals(1, alpha.displayMode);
        rowKey(s, beta, '9');
        assertEquals(2, alpha.displayMode);
        rowKey(s, beta, '7');
        assertEquals(0, alpha.displayMode);
        assertTrue(Screens.has(library, "Grid"));
    }

    // ---- Info, About, Buy books and Exit
    @Test
    public void infoAboutBuyAndExit() throws Exception {
        Screens.book("a.prc", "Alpha", html);
        Screens s = Screens.start();
        Navigator library = (Navigator) s.waitFor(Navigator.class);
        s.menu("Info"); // from the device's menu: the alert is not hidden by the return from it
        assertEquals("Put your ebooks in the folder \"miscellaneous\\ebooks\"", s.dismiss());
        s.command(library.get(0), "About");
        // The About text is this prefix followed by the PID, or "not available" when there is
        // none.
        String about = "  Ebook Viewer\n    v5.2  -  Build 0034\n    PID: ";
        assertEquals(about + "not available", s.dismiss());
        System.setProperty("device.imei", "490154203237518");
        String pid = new PasswordRequester().readPasswordHash();
        // A 15-digit IMEI gives an 8-character PID.
        assertEquals(8, pid.length());
        s.command(library.get(0), "About");
        assertEquals(about + pid, s.dismiss());

        s.command(library.get(0), "Buy books");
        String store = "http://www.ebookviewer.example/mobile?pid=" + pid;
        // Up to 100 tries 20 ms apart, about 2 s.
        for (int i = 0; i < 100 && !Screens.requests.contains(store); i++) {
            Thread.sleep(20); // the emulator reports the request from its own thread
        }
        assertTrue(Screens.requests.contains(store));

        beforeExit(s);
    }

    private void beforeExit(Screens s) throws Exception {
        // '9' puts the rows in the detail view, which Exit should save as libDetails "2".
        rowKey(s, (BaseItem) ((Navigator) s.current()).get(0), '9'); // detail view
        s.command("Exit");
        SettingsStore saved = new SettingsStore();
        ParamStore.getInstance().load(FileStore.getInstance(), Screens.DIR + "ralvavex.par", saved);
        assertEquals("2", saved.getValue("libDetails", null));
    }

    // ---- settings saved and applied to the open page
    @Test
    public void settingsAreSavedAndReachTheOpenPage() throws Exception {
        Screens.book("a.prc", "Alpha", html);
        Screens s = Screens.start();
        Navigator library = (Navigator) s.waitFor(Navigator.class);
        s.command(library.get(0), "Settings");
        SettingsMenu menu = (SettingsMenu) s.waitFor(SettingsMenu.class);
        menu.setSelectedIndex(0, true); // View
        s.command("Select");
        Form view = s.form();
        ((ChoiceGroup) view.get(2)).setSelectedIndex(0, true); // alternate rows
        s.command("OK");
        menu.setSelectedIndex(1, true); // Layout
        s.command("Select");
        ((ChoiceGroup) s.form().get(2)).setSelectedIndex(3, true); // margin 12
        s.command("OK");
        menu.setSelectedIndex(2, true); // Font, with no face stored yet (a fresh install)
        s.command("Select");
        s.command("Back");
        s.command("Back"); // saves
        // The pause saves the settings file that readSettings reads below.
        s.midlet.pauseApp(); // the forms made a reader screen with no book; a pause saves too
        assertTrue(readSettings().pyjama);
        assertEquals(12, ParamStore.getInstance().primary.margin);

        s.command(library.get(0), "Open");
        ReaderScreen reader = (ReaderScreen) s.waitFor(ReaderScreen.class);
        int pages = engine(reader).progress.getPageCount();
        s.command("Settings");
        menu = (SettingsMenu) s.waitFor(SettingsMenu.class);
        menu.setSelectedIndex(2, true); // Font
        s.command("Select");
        Form font = s.form();
        s.key(Screens.keyOf(Canvas.DOWN)); // onto the size, and Fire opens its popup list
        s.key(Screens.keyOf(Canvas.FIRE));
        s.select((javax.microedition.lcdui.List) s.waitFor(javax.microedition.lcdui.List.class), 2); // large
        // The value chosen in the popup list must reach the form's ChoiceGroup.
        assertEquals(2, ((ChoiceGroup) font.get(1)).getSelectedIndex()); // the popup's choice is the form's
        s.command("OK");
        menu.setSelectedIndex(3, true); // Colours
        s.command("Select");
        Form colours = s.form();
        s.key(Screens.keyOf(Canvas.FIRE)); // the preset's popup, and its choice reaches the form's listener
        s.select((javax.microedition.lcdui.List) s.waitFor(javax.microedition.lcdui.List.class), 2); // white on black
        s.waitFor(ColorSettingsForm.class);
        s.command(colours.get(3), "Edit"); // background, in the colour picker
        ColorChoiceForm picker = (ColorChoiceForm) s.waitFor(ColorChoiceForm.class);
        ColorPicker grid = (ColorPicker) picker.get(0);
        int[] visible = new int[4];
        // A colour that is not in the grid, so entering the picker starts on the first cell.
        ColorPicker odd = new ColorPicker(picker, 0x123456); // a colour not in the grid
        odd.traverse(0, 100, 100, visible); // focus enters, on the first cell (black)
        odd.traverse(Canvas.DOWN, 100, 100, visible); // the first press moves
        // The first down press must move off black.
        assertNotEquals(0, odd.getSelectedColor());
        int moved = odd.getSelectedColor();
        odd.traverseOut(); // focus leaves before the form reads the colour: the one moved to stays chosen
        assertEquals(moved, odd.getSelectedColor());
        grid.traverse(Canvas.DOWN, 100, 100, visible); // into the grid
        grid.traverse(Canvas.DOWN, 100, 100, visible); // one row down
        int colour = grid.getSelectedColor();
        s.key(Screens.keyOf(Canvas.RIGHT)); // the key moves along the row
        assertNotEquals(colour, grid.getSelectedColor());
        s.command(grid, "Choose");
        s.waitFor(ColorSettingsForm.class);
        s.command("OK");
        s.command("Back");
        int pagesNow = engine(reader).progress.getPageCount();
        readSettings(); // from the file
        // Large is size 16; the white-on-black preset sets the text to 0xFFFFFF.
        assertEquals(16, ParamStore.getInstance().primary.fontSize);
        assertEquals(0xFFFFFF, ParamStore.getInstance().primary.textColor);
        assertNotEquals(0, ParamStore.getInstance().primary.backColor);
        // A larger font gives more pages, which shows the open book was laid out again.
        assertTrue(pagesNow > pages); // the page took the new font
    }

    // ---- reading a book: page keys, go to page, shortcut keys, full screen
    @Test
    public void readsABook() throws Exception {
        Screens.book("a.prc", "Alpha", html);
        Screens s = Screens.start();
        Navigator library = (Navigator) s.waitFor(Navigator.class);
        BookRecord alpha = ((BookListItem) library.get(0)).getBook();
        assertEquals(0, alpha.getPageCount()); // the row's progress: unread
        s.key(Screens.keyOf(Canvas.FIRE)); // on the row that has focus: its Open
        ReaderScreen reader = (ReaderScreen) s.waitFor(ReaderScreen.class);
        BookController book = engine(reader);
        int right = reader.getKeyCode(Canvas.RIGHT);
        s.key(right);
        s.key(right);
        // Page 1 plus two presses of right.
        assertEquals(3, book.progress.getCurrentPage());
        s.key(reader.getKeyCode(Canvas.LEFT));
        assertEquals(2, book.progress.getCurrentPage());
        assertTrue(inkOf(reader, 0x5F5FFF) > 0); // the progress strip

        s.command("Go to page");
        ((TextField) s.form().get(0)).setString("0");
        s.command("OK");
        assertEquals("Invalid page number", s.dismiss());
        s.command("Go to page");
        ((TextField) s.form().get(0)).setString("5");
        s.command("OK");
        assertEquals(5, book.progress.getCurrentPage());
        s.key('3');
        // '3' goes back to the start.
        assertEquals(0, book.progress.getPosition());
        s.command("Go to page");
        ((TextField) s.form().get(0)).setString("4");
        s.command("OK");
        s.command("Go to start");
        assertEquals(1, book.progress.getCurrentPage());

        ReaderSettings look = ParamStore.getInstance().primary;
        int back = look.backColor;
        s.key('0');
        assertNotEquals(back, look.backColor);
        s.key('4');
        assertFalse(look.showImages);
        s.key('4');
        String face = look.faceName;
        s.key('5');
        assertNotEquals(face, look.faceName);
        int size = book.layout.getFont().getSize();
        // The size cycles through three values, so three presses give the size it started with.
        s.key('6'); // medium, large, small, and round again
        s.key('6');
        s.key('6');
        assertEquals(size, look.fontSize);
        s.key('#');
        assertTrue(s.midlet.settings.fullScreen);
        Image full = Image.createImage(reader.getWidth(), reader.getHeight());
        // In full screen the page must reach the bottom row of pixels; that row's colour is
        // compared with the background.
        reader.paint(full.getGraphics()); // the turned page covers the screen to its foot
        int[] foot = new int[1];
        full.getRGB(foot, 0, 1, 0, full.getHeight() - 1, 1, 1);
        assertEquals(look.backColor, foot[0] & 0xFFFFFF);
        s.menu("Help"); // the Menu soft key reaches the reader's commands in full screen too
        assertTrue(s.dismiss().startsWith(Resources.getString(150)));
        s.key('#');
        s.command("Help");
        assertTrue(s.dismiss().startsWith(Resources.getString(150)));

        s.key(right);
        int position = book.progress.getPosition();
        s.key('1');
        assertTrue(s.waitFor(Navigator.class) == library);
        inkOf(reader, 0); // a repaint that comes after '1' closed the book
        // On closing, the book's position is stored in the record's page count, which the row's
        // bar reads.
        assertEquals(position, alpha.getPageCount()); // the row's progress bar follows
        s.command(library.get(0), "Open");
        reader = (ReaderScreen) s.waitFor(ReaderScreen.class);
        assertEquals(position, engine(reader).progress.getPosition());
        s.command("Close");
        s.waitFor(Navigator.class);
        // the .mbp stays writable for the next save (only root could write a read-only one)
        assertTrue(java.nio.file.Files.getPosixFilePermissions(Screens.file("a.mbp").toPath()).contains(java.nio.file.attribute.PosixFilePermission.OWNER_WRITE));
    }

    // ---- encrypted and broken books refused
    @Test
    public void refusesEncryptedAndBrokenBooks() throws Exception {
        Screens.book("locked.prc", "Locked", html);
        RandomAccessFile f = new RandomAccessFile(Screens.file("locked.prc"), "rw");
        // The int at 78 is read as the offset of record 0, and the short 12 bytes past it is set
        // to 2, the value the program reads as encrypted.
        f.seek(78);
        f.seek(f.readInt() + 12); // record 0
        f.writeShort(2); // encryption type
        f.close();
        // 100 zero bytes cannot be read as a book.
        Screens.put("broken.prc", new byte[100]);

        Screens s = Screens.start();
        Navigator library = (Navigator) s.waitFor(Navigator.class);
        BookListItem broken = (BookListItem) library.get(0); // "Unreadable file" sorts first ("ERROR")
        // Category -1 marks the row that could not be read.
        assertEquals(-1, broken.getBook().category);
        s.command(broken, "Open");
        assertEquals("Cannot open broken.prc", s.dismiss());
        s.command(library.get(1), "Open");
        // An encrypted book on a device with no PID shows "not available".
        assertEquals("not available", s.dismiss()); // no PID on this device
        System.setProperty("device.imei", "490154203237518");
        s.command(library.get(1), "Open");
        String pid = new PasswordRequester().readPasswordHash();
        assertEquals("This book is not for this device. Your PID is " + pid, s.dismiss());
        assertTrue(Screens.file("locked.prc").exists());
        s.command("Grid"); // the unreadable row paints in the views with a progress bar
        inkOf(broken, 0);
    }

    // ---- a jump (contents, dictionary) into a book that cannot be opened
    @Test
    public void aJumpIntoAnEncryptedBookShowsItsError() throws Exception {
        Screens.book("a.prc", "Alpha", html);
        Screens.book("locked.prc", "Locked", html);
        lock("locked.prc");
        Screens s = Screens.start();
        s.command(((Navigator) s.waitFor(Navigator.class)).get(0), "Open");
        ReaderScreen reader = (ReaderScreen) s.waitFor(ReaderScreen.class);
        java.lang.reflect.Method jump = ReaderScreen.class.getMethod("loadPosition", new Class[] {IndexEntry.class});
        // Only the path matters for the jump; the other fields are null or zero.
        Object[] locked = new Object[] {new IndexEntry(Screens.DIR + "locked.prc", null, null, 0, 0, 0, 0)};
        s.deliver(jump, reader, locked);
        assertTrue(s.current() instanceof Alert); // the error, over the book reopened
        s.dismiss();
        assertTrue(s.current() == reader);
        assertEquals(Screens.DIR + "a.prc", engine(reader).currentBook.path);
        lock("a.prc"); // now the book itself cannot be reopened either
        s.deliver(jump, reader, locked);
        // When the current book cannot be reopened either, the jump ends in the library.
        assertTrue(s.current() instanceof Navigator);
    }

    /**
     * The same change as in refusesEncryptedAndBrokenBooks: the short 12 bytes into record 0 is
     * set to 2.
     */
    static void lock(String name) throws Exception {
        RandomAccessFile f = new RandomAccessFile(Screens.file(name), "rw");
        f.seek(78);
        f.seek(f.readInt() + 12); // record 0
        f.writeShort(2); // encryption type
        f.close();
    }

    // ---- the file handed over at launch
    @Test
    public void opensTheFileHandedOverAtLaunch() throws Exception {
        Screens.book("a.prc", "Alpha", html);
        String path = Screens.book("b.prc", "Beta", html);
        // The handed-over file is given as "ebookviewer|" followed by a path written with
        // backslashes.
        System.setProperty(com.siemens.mp.MIDlet.PROPERTY, "ebookviewer|" + path.replace('/', '\\'));
        Screens s = Screens.start();
        ReaderScreen reader = (ReaderScreen) s.waitFor(ReaderScreen.class);
        assertEquals(path, engine(reader).currentBook.path);
        s.command("Close");
        s.waitFor(Navigator.class);
    }

    /** A key on a library row, as the device delivers it. */
    static void rowKey(Screens s, BaseItem row, int key) throws Exception {
        s.deliver(BaseItem.class.getMethod("keyPressed", new Class[] {int.class}), row, new Object[] {new Integer(key)});
    }

    static BookController engine(ReaderScreen reader) throws Exception {
        return (BookController) Screens.get(reader, "reader");
    }

    static Preferences readSettings() throws Exception {
        SettingsStore saved = new SettingsStore();
        ParamStore.getInstance().load(FileStore.getInstance(), Screens.DIR + "ralvavex.par", saved);
        return new Preferences(saved);
    }

    /** How many pixels of that colour a row or the reader paints. */
    static int inkOf(Object what, int colour) throws Exception {
        // A fixed 176 by 176 image: anything painted outside it is not counted.
        int w = 176;
        int h = 176;
        Image img = Image.createImage(w, h);
        if (what instanceof BaseItem) {
            ((BaseItem) what).paint(img.getGraphics(), w, ((BaseItem) what).getMinContentHeight());
        } else {
            ((ReaderScreen) what).paint(img.getGraphics());
        }
        int[] rgb = new int[w * h];
        img.getRGB(rgb, 0, w, 0, 0, w, h);
        int n = 0;
        for (int i = 0; i < rgb.length; i++) {
            // Only the low 24 bits are compared, so alpha is ignored and the colour must match
            // exactly.
            if ((rgb[i] & 0xFFFFFF) == colour) {
                n++;
            }
        }
        return n;
    }
}
