package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The reader's own screens, each run from the program's start in MicroEmulator and
 * driven through the commands and keys of the screens a user meets there.
 */
public class ReaderScreensTest {
    static String BOOK, WORDS, DICT, BIG;
    static byte[] picture;
    Screens s;
    ReaderScreen reader;

    @BeforeClass
    public static void books() throws Exception {
        Screens.device();
        Screens.clearBooks();
        MobiWriter w = new MobiWriter(FileStore.getInstance());
        int two = w.addAnchor();
        int img = w.addImageData(picture = ReadingEngineTest.gif(400, 40));
        w.appendText("<html><body><h1>Links</h1><p>");
        w.addAnchorRef(two);
        w.appendText("Chapter two</a> <a href=\"http://example.com/\">web</a> <a onclick=\"dial('5551234')\">call</a>"
                + " <span title=\"Said in 1900\">info</span> <a href=\"$1\">picture</a></p><p>");
        w.addImageRef(img);
        w.appendText("</p><p>");
        for (int n = 0; n < 60; n++)
            w.appendText("w" + n + " ");
        w.appendText("</p><mbp:pagebreak/>");
        w.setAnchorPosition(two);
        w.appendText("<h2>Second</h2><p>");
        for (int n = 0; n < 300; n++)
            w.appendText("v" + n + " ");
        w.appendText("</p></body></html>");
        w.write(BOOK = Screens.DIR + "h6-links.prc", "Links Book");
        w = new MobiWriter(FileStore.getInstance());
        w.appendText("<html><body><p>");
        for (int n = 0; n < 100000; n++)
            w.appendText("zz ");
        w.appendText("</p></body></html>");
        w.write(BIG = Screens.DIR + "h6-big.prc", "Big Book");
        // a book in the dictionary's language, and the dictionary with a link to its index
        byte[] text = "<html><body>Eat a banana, then a melon.</body></html>".getBytes("ISO-8859-1");
        Screens.put("h6-words.prc", StorageTest.pdb("Words", "BOOKMOBI", new byte[][] {
                DictionaryLookupTest.record0("Words", text.length, -1, -1, 9, 9), text}));
        WORDS = Screens.DIR + "h6-words.prc";
        byte[] dict = DictionaryLookupTest.dictionaryBook();
        byte[][] recs = new byte[8][];
        for (int i = 0; i < 8; i++) {
            int from = ByteReader.peekInt(dict, 78 + 8 * i, true);
            int to = i < 7 ? ByteReader.peekInt(dict, 86 + 8 * i, true) : dict.length;
            recs[i] = new byte[to - from];
            System.arraycopy(dict, from, recs[i], 0, to - from);
        }
        recs[1] = DictionaryLookupTest.TEXT.replace("</body>", "<p><a onclick=\"index_search()\">Find a word</a></p></body>")
                .getBytes("ISO-8859-1");
        DictionaryLookupTest.put(recs[0], 4, recs[1].length);
        Screens.put("h6-dict.prc", StorageTest.pdb("TestDict", "BOOKMOBI", recs));
        DICT = Screens.DIR + "h6-dict.prc";
    }

    /** The program started, and the book at that path opened from its library row. */
    void open(String path) throws Exception {
        s = Screens.start();
        Displayable d = s.current();
        for (int i = 0; i < 200 && !(d instanceof Navigator) && !(d instanceof ReaderScreen); i++) {
            Thread.sleep(25);
            d = s.current();
        }
        if (d instanceof ReaderScreen) {
            s.key(Canvas.KEY_NUM1); // the last book reopened: back to the library
        }
        Navigator library = (Navigator) s.waitFor(Navigator.class);
        for (int i = 0; i < library.size(); i++) {
            if (library.get(i) instanceof BookListItem && ((BookListItem) library.get(i)).getBook().path.equals(path)) {
                library.setFocusedItem((BaseItem) library.get(i));
                s.command(library.get(i), Resources.getString(21));
            }
        }
        reader = (ReaderScreen) s.waitFor(ReaderScreen.class);
        if (engine().layout.getPosition() != 0) {
            s.key(Canvas.KEY_NUM3); // where the last test left it: to the start
        }
    }

    static String S(int n) {
        return Resources.getString(n);
    }

    void key(int gameAction) throws Exception {
        s.key(((Canvas) s.current()).getKeyCode(gameAction));
    }

    BookController engine() throws Exception {
        return (BookController) Screens.get(reader, "reader");
    }

    String text() throws Exception {
        PageLayout layout = engine().layout;
        return layout.textOf(0, layout.page.runs.size() - 1, 99);
    }

    /** The status icon the reader paints in its top-right corner, as the name of its image field. */
    String icon() throws Exception {
        Image page = Image.createImage(reader.getWidth(), reader.getHeight());
        s.deliver(ReaderScreen.class.getMethod("paint", new Class[] {Graphics.class}), reader, new Object[] {page.getGraphics()});
        String[] names = {"highlightIcon", "noteIcon", "bookmarkIcon", "linkIcon", "extLinkIcon", "imageModeIcon", "phoneIcon", "infoIcon"};
        for (int k = 0; k < names.length; k++) {
            Image icon = (Image) Screens.get(reader, names[k]);
            int w = icon.getWidth(), h = icon.getHeight();
            int[] a = new int[w * h], b = new int[w * h];
            icon.getRGB(a, 0, w, 0, 0, w, h);
            page.getRGB(b, 0, w, page.getWidth() - w, 0, w, h);
            boolean same = true;
            for (int i = 0; i < a.length; i++)
                same &= (a[i] >>> 24) != 0xFF || a[i] == b[i];
            if (same)
                return names[k];
        }
        return null;
    }

    /** The address last handed to platformRequest. */
    static String request(int count) throws Exception {
        for (int i = 0; i < 100 && Screens.requests.size() < count; i++)
            Thread.sleep(20);
        return (String) Screens.requests.lastElement();
    }

    static <T extends Throwable> void sneak(Throwable t) throws T {
        throw (T) t;
    }

    /** The phone refuses platformRequest (ConnectionNotFoundException) until restored. */
    static void refuse(boolean refuse) throws Exception {
        Field f = Screens.field(org.microemu.MIDletBridge.class, "emulator");
        final org.microemu.MicroEmulator real = (org.microemu.MicroEmulator) f.get(null);
        if (!refuse) {
            f.set(null, Screens.get(real, "real2"));
            return;
        }
        f.set(null, new org.microemu.MicroEmulator() {
            final org.microemu.MicroEmulator real2 = real;
            public org.microemu.RecordStoreManager getRecordStoreManager() { return real.getRecordStoreManager(); }
            public org.microemu.app.launcher.Launcher getLauncher() { return real.getLauncher(); }
            public String getAppProperty(String key) { return real.getAppProperty(key); }
            public java.io.InputStream getResourceAsStream(String name) { return real.getResourceAsStream(name); }
            public void notifyDestroyed(org.microemu.MIDletContext c) { real.notifyDestroyed(c); }
            public void destroyMIDletContext(org.microemu.MIDletContext c) { real.destroyMIDletContext(c); }
            public int checkPermission(String p) { return real.checkPermission(p); }
            public boolean platformRequest(String url) {
                ReaderScreensTest.<RuntimeException>sneak(new ConnectionNotFoundException("refused " + url));
                return false;
            }
        });
    }

    @Test
    public void links() throws Exception {
        open(BOOK);
        BookController e = engine();
        assertEquals(-1, e.links.getType());
        assertNull(icon());
        key(Canvas.DOWN);
        assertEquals(0, e.links.getType());
        assertEquals("linkIcon", icon());
        s.command(S(40));
        assertTrue(text(), text().startsWith("Second v0"));
        s.command(S(43)); // Back, through the history
        assertTrue(text(), text().startsWith("Links"));
        assertFalse(Screens.has(reader, S(43)));
        key(Canvas.DOWN);
        key(Canvas.DOWN);
        assertEquals("extLinkIcon", icon());
        int n = Screens.requests.size();
        s.command(S(40));
        assertEquals("http://example.com/", request(n + 1));
        key(Canvas.DOWN);
        assertEquals("phoneIcon", icon());
        s.command(S(126));
        assertEquals("tel:5551234", request(n + 2));
        refuse(true);
        try {
            key(Canvas.FIRE);
            assertTrue(s.dismiss().startsWith(Resources.getFormattedString(202, new String[] {"5551234"}) + "\nrefused tel:5551234"));
            key(Canvas.UP);
            s.command(S(40));
            assertTrue(s.dismiss().startsWith(S(142) + "\nrefused http"));
        } finally {
            refuse(false);
        }
        key(Canvas.DOWN);
        key(Canvas.DOWN);
        assertEquals("infoIcon", icon());
        key(Canvas.FIRE);
        assertEquals("Said in 1900", s.dismiss());
        // past the last link of the page, down turns the page
        while (e.links.getType() != 5)
            key(Canvas.DOWN);
        key(Canvas.DOWN);
        assertTrue(e.layout.getPosition() > 0);
        assertEquals(-1, e.links.getType());
        key(Canvas.UP);
        assertEquals(0, e.layout.getPosition());
    }

    @Test
    public void pictures() throws Exception {
        open(BOOK);
        BookController e = engine();
        while (e.links.getType() != 3)
            key(Canvas.DOWN);
        key(Canvas.FIRE);
        PictureCanvas viewer = (PictureCanvas) s.waitFor(PictureCanvas.class);
        assertArrayEquals(picture, viewer.content);
        assertEquals(400, width(viewer));
        s.key(Canvas.KEY_STAR);
        int out = width(viewer);
        s.key(Canvas.KEY_STAR);
        assertTrue(width(viewer) < out && out < 400);
        s.key(Canvas.KEY_POUND);
        assertEquals(out, width(viewer));
        key(Canvas.FIRE);
        assertEquals(400, width(viewer));
        s.command(S(73) + " (*)");
        assertEquals(out, width(viewer));
        s.command(S(72) + " (#)");
        assertEquals(400, width(viewer));
        // pan: the picture is wider than the screen and stops at its edges
        key(Canvas.RIGHT);
        paint(viewer);
        assertEquals(-10, Screens.get(viewer, "offsetX"));
        key(Canvas.LEFT);
        key(Canvas.LEFT);
        paint(viewer);
        assertEquals(0, Screens.get(viewer, "offsetX"));
        s.command(S(3));
        assertSame(reader, s.waitFor(ReaderScreen.class));
        // the picture on the page, shown reduced, is a link to it too
        key(Canvas.DOWN);
        assertEquals(5, e.links.getType());
        assertEquals("imageModeIcon", icon());
        s.command(S(42));
        assertArrayEquals(picture, ((PictureCanvas) s.waitFor(PictureCanvas.class)).content);
        s.command(S(3));
        assertSame(reader, s.current());
    }

    static int width(PictureCanvas viewer) throws Exception {
        return ((Thumbnail) Screens.get(viewer, "page")).getWidth();
    }

    void paint(Canvas c) throws Exception {
        Image image = Image.createImage(c.getWidth(), c.getHeight());
        s.deliver(c.getClass().getMethod("paint", new Class[] {Graphics.class}), c, new Object[] {image.getGraphics()});
    }

    /** Types the text into the dialog's field and chooses OK. */
    void answer(String text) throws Exception {
        ((TextField) s.form().get(0)).setString(text);
        s.command(S(8));
    }

    @Test
    public void annotations() throws Exception {
        open(BOOK);
        BookController e = engine();
        key(Canvas.RIGHT);
        int page2 = e.layout.getPosition();
        s.command(S(46));
        assertTrue(Screens.has(reader, S(47)));
        assertEquals("bookmarkIcon", icon());
        s.key(Canvas.KEY_STAR);
        assertTrue(Screens.has(reader, S(46)));
        assertNull(icon());
        s.key(Canvas.KEY_STAR);
        assertTrue(Screens.has(reader, S(47)));
        s.command(S(48));
        answer("my note");
        assertNull(Screens.field(org.microemu.device.InputMethod.class, "inputMethodListener").get(org.microemu.device.DeviceFactory.getDevice().getInputMethod())); // the note's field let go of the keys
        assertTrue(Screens.has(reader, S(50)));
        assertEquals("noteIcon", icon());
        // highlight: Fire enters selection, Highlight starts at the cursor, an arrow extends it
        key(Canvas.FIRE);
        assertTrue(Screens.has(reader, S(54)));
        s.command(S(49));
        assertEquals("highlightIcon", icon());
        key(Canvas.RIGHT);
        s.command(S(49));
        assertTrue(Screens.has(reader, S(45)));
        Annotation[] here = e.annotations.getCurrent();
        assertEquals(3, here.length);
        // the annotations list from the start of the book, by key 2: go to the bookmark
        s.key(Canvas.KEY_NUM3);
        s.key(Canvas.KEY_NUM2);
        List list = (List) s.waitFor(NoteEditor.class);
        assertEquals(3, list.size());
        list.setSelectedIndex(index(list, null, 1), true);
        Object select = Screens.get(list, "selectCommand"); // the list's implicit select
        s.deliver(NoteEditor.class.getMethod("commandAction", new Class[] {javax.microedition.lcdui.Command.class, Displayable.class}), list, new Object[] {select, list});
        assertSame(reader, s.waitFor(ReaderScreen.class));
        assertEquals(page2, e.layout.getPosition());
        assertTrue(Screens.has(reader, S(43)));
        // edit the note's text, delete the highlight, by the command
        s.command(S(45));
        list = (List) s.waitFor(NoteEditor.class);
        list.setSelectedIndex(index(list, "my note", 2), true);
        s.command(S(2));
        answer("changed");
        assertEquals(3, list.size());
        assertTrue(index(list, "changed", 2) >= 0);
        list.setSelectedIndex(index(list, null, 4), true);
        s.command(S(136));
        assertEquals(2, list.size());
        s.command(S(43));
        assertSame(reader, s.current());
        // the note removed on its page
        s.command(S(50));
        assertTrue(Screens.has(reader, S(48)));
        assertEquals("bookmarkIcon", icon());
        assertEquals(1, e.annotations.getItems().length);
    }

    /** The row of the list for the annotation of that type (and with that text, when given). */
    int index(List list, String text, int type) throws Exception {
        Annotation[] items = (Annotation[]) Screens.get(list, "items");
        for (int i = 0; i < items.length; i++)
            if (items[i].type == type && (text == null || type != 2 || list.getString(i).equals(text)))
                return i;
        return -1;
    }

    /** Fills in the search form (text, direction, match case, whole words) and starts the search. */
    void search(String text, int direction, boolean matchCase, boolean wholeWords) throws Exception {
        s.command(S(53));
        Form form = (Form) s.waitFor(SearchOptionsForm.class);
        ((TextField) form.get(0)).setString(text);
        ((ChoiceGroup) form.get(1)).setSelectedIndex(direction, true);
        ((ChoiceGroup) form.get(2)).setSelectedFlags(new boolean[] {matchCase, wholeWords});
        s.deliver(getClass().getMethod("start", new Class[] {SearchOptionsForm.class}), this, new Object[] {form});
    }

    long hold; // how long the event thread stays busy after a search starts

    /** Starts the search as its command does, on the event thread, and keeps that thread busy a while. */
    public void start(SearchOptionsForm form) throws Exception {
        form.commandAction(Screens.find(Screens.commands(form), S(53)), form);
        Thread.sleep(hold);
    }

    /** The text highlighted last on the page (the hit of a search) and its word: "hit/word". */
    String hit() throws Exception {
        PageLayout layout = engine().layout;
        Highlight hit = (Highlight) layout.page.highlights.lastElement();
        for (int i = 1; i < layout.page.runs.size(); i++) {
            int start = ((Element) layout.page.runs.elementAt(i - 1)).index;
            if (((Element) layout.page.runs.elementAt(i)).isHyphen() && start <= hit.first && hit.first < ((Element) layout.page.runs.elementAt(i)).index)
                return layout.textOf(i, i, 99).substring(hit.first - start, hit.last + 1 - start) + "/" + layout.textOf(i, i, 99);
        }
        return null;
    }

    @Test
    public void search() throws Exception {
        open(BOOK);
        search("v15", 0, false, false); // from the start
        assertSame(reader, s.waitFor(ReaderScreen.class));
        assertEquals("v15/v15", hit());
        s.command(S(147)); // Find next
        assertSame(reader, s.waitFor(ReaderScreen.class));
        assertEquals("v15/v150", hit());
        search("v2", 2, false, false); // backward
        assertSame(reader, s.waitFor(ReaderScreen.class));
        assertEquals("v2/v29", hit());
        assertFalse(Screens.has(reader, S(147)));
        s.command(S(148)); // Find previous
        assertSame(reader, s.waitFor(ReaderScreen.class));
        assertEquals("v2/v28", hit());
        search("V1", 3, false, true); // from the end, whole words
        assertSame(reader, s.waitFor(ReaderScreen.class));
        assertEquals("v1/v1", hit());
        hold = 300; // not found with match case, before the progress form is shown
        search("V15", 0, true, false);
        hold = 0;
        assertEquals("String not found", s.dismiss());
        assertSame(reader, s.current());
        search("", 0, false, false); // an empty field finds nothing too
        assertEquals("String not found", s.dismiss());
        assertSame(reader, s.current());
        // a search through a long book, cancelled
        open(BIG);
        search("qq", 0, false, false);
        Gauge gauge = (Gauge) ((Form) s.waitFor(SearchProgressForm.class)).get(0);
        s.command("Cancel");
        assertEquals("String not found", s.dismiss());
        assertTrue(gauge.getValue() < gauge.getMaxValue() / 2);
        assertEquals(0, engine().layout.getPosition());
    }

    @Test
    public void dictionaryLookUp() throws Exception {
        // no dictionary in the library
        java.io.File dict = Screens.file("h6-dict.prc"), away = new java.io.File(dict.getParentFile().getParentFile(), "h6-dict.prc");
        assertTrue(dict.renameTo(away));
        try {
            open(WORDS);
            key(Canvas.FIRE);
            s.command(S(54));
            assertEquals(S(62), s.dismiss());
        } finally {
            assertTrue(away.renameTo(dict));
        }
        open(WORDS);
        BookController e = engine();
        key(Canvas.FIRE); // the cursor on the first word; the arrows move it
        s.key(Canvas.KEY_NUM3); // the page laid out anew: down puts the cursor back on its first word
        key(Canvas.DOWN);
        assertTrue(Screens.has(reader, S(54)) && !Screens.has(reader, S(45)));
        key(Canvas.RIGHT);
        key(Canvas.RIGHT);
        key(Canvas.LEFT);
        key(Canvas.RIGHT);
        s.command(S(54));
        Form hits = (Form) s.waitFor(LanguageForm.class);
        assertEquals(1, hits.size());
        s.command(hits.get(0), S(9));
        assertSame(reader, s.waitFor(ReaderScreen.class));
        assertEquals(DICT, e.currentBook.path);
        assertTrue(text(), text().startsWith("banana a long fruit"));
        assertTrue(Screens.has(reader, S(41))); // the dictionary's Contents
        s.command(S(55)); // Resume
        assertEquals(WORDS, e.currentBook.path);
        assertFalse(Screens.has(reader, S(55)) || Screens.has(reader, S(41)));
        key(Canvas.FIRE);
        for (int i = 0; i < 5; i++)
            key(Canvas.RIGHT);
        key(Canvas.FIRE); // Fire looks the word up too
        assertEquals(S(61), s.dismiss());
        s.command(S(1)); // Cancel the selection
        assertTrue(Screens.has(reader, S(45)));
    }

    @Test
    public void contents() throws Exception {
        open(DICT);
        assertTrue(Screens.has(reader, S(41)));
        key(Canvas.FIRE);
        s.command(S(1));
        assertTrue(Screens.has(reader, S(41)));
        s.command(S(41));
        Canvas index = (Canvas) s.waitFor(ContentsCanvas.class);
        paint(index);
        assertEquals("apple", ((IndexEntry) ((java.util.Vector) Screens.get(index, "entries")).elementAt(0)).text);
        s.key('g');
        s.key('r');
        key(Canvas.FIRE);
        assertSame(reader, s.waitFor(ReaderScreen.class));
        assertTrue(text(), text().startsWith("grape a vine fruit"));
        s.command(S(43));
        assertEquals(0, engine().layout.getPosition());
        // the index_search link of the page opens the index too
        BookController e = engine();
        while (e.links.getType() != 4)
            key(Canvas.DOWN);
        assertEquals("linkIcon", icon());
        key(Canvas.FIRE);
        s.waitFor(ContentsCanvas.class);
        s.command(S(43));
        assertSame(reader, s.waitFor(ReaderScreen.class));
    }
}
