package unnamed;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The reading engine over books on MicroEmulator's file system. The main book is written
 * by MobiWriter: headings, styles, an image, a rule, a list, a page break and filepos links; its
 * body words are numbered (w0, w1, ...) so that the text of each page can be followed.
 */
public class ReadingEngineTest {
    static final String DIR = "c/MyStuff/ebooks/";
    static final String BOOK = DIR + "h4-book.prc";
    static final String PLAIN = DIR + "h4-plain.pdb";
    // the dictionary of DictionaryLookupTest, written again here: one dictionary in the library
    static final String DICT = DictionaryLookupTest.PATH;
    static final int W = 176, H = 197;
    static Repository store;
    static byte[] picture;
    static String plainText;
    ReadingEngine engine;
    ReaderSettings settings;

    @BeforeClass
    public static void writeBooks() throws Exception {
        TestDevice.start();
        FileStore.setRoots(new String[] {"c/"});
        FileStore.setHomeDir(DIR);
        new File(TestDevice.root(), "MyStuff/ebooks").mkdirs();
        // annotations and positions of an earlier run
        new File(TestDevice.root(), "MyStuff/ebooks/h4-book.mbp").delete();
        store = FileStore.getInstance();
        MobiWriter w = new MobiWriter(store);
        int a = w.addAnchor();
        int img = w.addImageData(picture = gif(400, 40));
        w.appendText("<html><head><title>T</title></head><body><h1>Chapter One</h1><p>See ");
        w.addAnchorRef(a);
        w.appendText("chapter two</a> or <a href=\"http://example.com/\">the web</a>.</p><p>");
        int n = 0;
        for (; n < 150; n++)
            w.appendText((n % 10 == 3 ? "<b>w" + n + "</b>" : n % 10 == 7 ? "<i>w" + n + "</i>" : "w" + n) + " ");
        w.appendText("</p><hr/><p>");
        w.addImageRef(img);
        w.appendText("</p><ul><li>first</li><li>second</li></ul><p><big>big</big> <font size=\"+1\">larger</font></p><mbp:pagebreak/>");
        w.setAnchorPosition(a);
        w.appendText("<h2>Chapter Two</h2><p>");
        for (; n < 400; n++)
            w.appendText("w" + n + " ");
        w.appendText("</p></body></html>");
        w.write(BOOK, "Reading Test");
        StringBuffer plain = new StringBuffer();
        for (int i = 0; i < 300; i++)
            plain.append("p" + i + (i % 12 == 11 ? "\n\n" : " "));
        byte[] text = plain.toString().getBytes("ISO-8859-1");
        plainText = plain.toString().replace("\n\n", " ");
        byte[] r0 = new byte[16];
        r0[1] = 1;
        DictionaryLookupTest.put(r0, 4, text.length);
        r0[9] = 1;
        r0[10] = 0x10;
        write(PLAIN, StorageTest.pdb("Plain", "BOOKMOBI", new byte[][] {r0, text}));
        write(DICT, DictionaryLookupTest.dictionaryBook());
    }

    static void write(String path, byte[] data) throws Exception {
        FileOutputStream out = new FileOutputStream(new File(TestDevice.root(), path.substring(2)));
        out.write(data);
        out.close();
    }

    static byte[] gif(int w, int h) throws Exception {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++)
            for (int y = 0; y < h; y++)
                image.setRGB(x, y, 0x00C000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "gif", out);
        return out.toByteArray();
    }

    @Before
    public void settings() throws Exception {
        settings = new ReaderSettings();
        settings.faceName = FontFactory.proportionalFaceName;
        settings.fontSize = 0;
        settings.textColor = 0x000080;
        settings.backColor = 0xFFFFE0;
        ParamStore.getInstance().primary = settings;
        engine = new ReadingEngine(store, new FontFactory(), new ThumbnailGenerator(), null);
        engine.layout.setScreenSize(W, H);
    }

    BookRecord open(String path) throws Exception {
        BookRecord book = new BookRecord(path, store);
        engine.open(book, false);
        return book;
    }

    /** The words of the current page. */
    String text() {
        return engine.layout.textOf(0, engine.layout.page.runs.size() - 1, Integer.MAX_VALUE);
    }

    Image paint() {
        Image image = Image.createImage(W, H);
        Content content = new Content(settings);
        content.graphics = image.getGraphics();
        engine.layout.paint(content);
        return image;
    }

    static int count(Image image, int colour, int y0, int y1) {
        return count(image, colour, 0, y0, W, y1);
    }

    static int count(Image image, int colour, int x0, int y0, int x1, int y1) {
        int[] rgb = new int[(x1 - x0) * (y1 - y0)];
        image.getRGB(rgb, 0, x1 - x0, x0, y0, x1 - x0, y1 - y0);
        int n = 0;
        for (int i = 0; i < rgb.length; i++)
            if ((rgb[i] & 0xFFFFFF) == colour)
                n++;
        return n;
    }

    Element find(Class type) {
        Vector runs = engine.layout.page.runs;
        for (int i = 0; i < runs.size(); i++)
            if (type.isInstance(runs.elementAt(i)))
                return (Element) runs.elementAt(i);
        return null;
    }

    @Test
    public void paintsPagesInOrderAndBack() throws Exception {
        open(BOOK);
        Image image = paint();
        assertEquals(W * 3, count(image, 0xFFFFE0, H - 3, H));
        assertTrue(count(image, 0x000080, 0, H) > 50);
        String page1 = text();
        assertTrue(page1, page1.startsWith("Chapter One See chapter two or the web. w0 w1 w2"));
        TextRun run = (TextRun) engine.layout.page.runs.elementAt(engine.layout.page.runs.size() - 1);
        assertEquals(javax.microedition.lcdui.Font.FACE_PROPORTIONAL, run.style.font.font.getFace());
        assertEquals(0, run.style.font.getSize());
        int start2 = engine.layout.getEnd();
        engine.navigator.nextPage();
        assertEquals(start2, engine.progress.getPosition());
        engine.navigator.nextPage();
        engine.navigator.previousPage();
        assertEquals(start2, engine.progress.getPosition());
        engine.navigator.previousPage();
        assertEquals(0, engine.progress.getPosition());
        assertEquals(page1, text());
        // each page starts where the one before ended, to the last: the numbered words run on
        int next = 0;
        for (int end = -1; end != engine.layout.getEnd(); engine.navigator.nextPage()) {
            end = engine.layout.getEnd();
            String[] words = text().split(" ");
            for (int i = 0; i < words.length; i++)
                if (words[i].matches("w[0-9]+"))
                    assertEquals(next++, Integer.parseInt(words[i].substring(1)));
        }
        assertEquals(400, next);
        engine.close();

        // plain text wraps between words: page 2 goes on with the next word, and comes back
        open(PLAIN);
        String plain = text();
        engine.navigator.nextPage();
        String plain2 = text();
        assertTrue(plain + "|" + plain2, plainText.startsWith(plain + " " + plain2 + " "));
        engine.navigator.nextPage();
        engine.navigator.previousPage();
        assertEquals(plain2, text());
    }

    @Test
    public void reformatKeepsPosition() throws Exception {
        open(BOOK);
        engine.navigator.nextPage();
        int position = engine.progress.getPosition();
        int count = engine.progress.getPageCount();
        String first = text().split(" ")[0];
        settings.fontSize = 16;
        engine.layout.reformat();
        assertEquals(position, engine.progress.getPosition());
        assertEquals(first, text().split(" ")[0]);
        assertTrue(engine.progress.getPageCount() > count);
        String large = text();
        settings.margin = 30;
        engine.layout.reformat();
        assertTrue(text().length() < large.length());
    }

    @Test
    public void goesToPageAndStart() throws Exception {
        BookRecord book = open(BOOK);
        int count = engine.progress.getPageCount();
        assertTrue(count > 3);
        engine.navigator.goToPage(3);
        assertEquals(3, engine.progress.getCurrentPage());
        int position = engine.progress.getPosition();
        assertTrue(position > 0);
        assertEquals((int) ((long) position * 100 / book.level), engine.progress.getPercent());
        engine.navigator.goToStart();
        assertEquals(1, engine.progress.getCurrentPage());
        assertEquals(0, engine.progress.getPosition());
        assertEquals(0, engine.progress.getPercent());
    }

    @Test
    public void followsLinksAndGoesBack() throws Exception {
        open(BOOK);
        // links take the link colour of the settings, underlined
        TextRun linked = (TextRun) engine.layout.page.runs.elementAt(9);
        assertEquals("chapter", engine.layout.textOf(9, 9, 99));
        assertEquals(settings.linkColor, linked.style.originX);
        assertTrue(linked.style.font.isUnderlined());
        assertEquals(-1, engine.links.getType());
        assertFalse(engine.links.selectPrevious());
        assertTrue(engine.links.selectNext());
        assertEquals(0, engine.links.getType());
        assertTrue(engine.links.selectNext());
        assertEquals(1, engine.links.getType());
        assertEquals("http://example.com/", engine.links.getUrl());
        assertFalse(engine.links.selectNext());
        assertTrue(engine.links.selectPrevious());
        paint();
        engine.links.follow();
        assertTrue(engine.navigator.canGoBack());
        assertTrue(text(), text().startsWith("Chapter Two w150"));
        engine.navigator.goBack();
        assertFalse(engine.navigator.canGoBack());
        assertEquals(0, engine.progress.getPosition());
        LinkInfo open = new LinkInfo(0); // its end not known yet
        open.setOffset(5);
        assertEquals(-1, open.end);
    }

    @Test
    public void shrinksRunLengthBitmapByThree() {
        // 3 x 9 pixels, RLE8, row y (from the top) in palette colour y (blue y * 20)
        byte[] bmp = new byte[0x5A + 9 * 4];
        bmp[0] = 'B';
        bmp[1] = 'M';
        bmp[0x0A] = 0x5A;
        bmp[0x12] = 3;
        bmp[0x16] = 9;
        bmp[0x1A] = 1;
        bmp[0x1C] = 8;
        bmp[0x1E] = 1;
        bmp[0x2E] = 9;
        for (int y = 0; y < 9; y++) {
            bmp[0x36 + 4 * y] = (byte) (y * 20);
            bmp[0x5A + 4 * y] = 3; // the rows bottom up: three pixels, then end of line
            bmp[0x5A + 4 * y + 1] = (byte) (8 - y);
        }
        Thumbnail t = new ThumbnailGenerator().createThumbnailOfSize(bmp, new Point(1, 3));
        int[] rgb = new int[3];
        t.image.getRGB(rgb, 0, 1, 0, 0, 1, 3);
        assertEquals("0 60 120", (rgb[0] & 0xFF) + " " + (rgb[1] & 0xFF) + " " + (rgb[2] & 0xFF)); // rows 0, 3, 6
    }

    @Test
    public void keepsAnnotations() throws Exception {
        BookRecord book = open(BOOK);
        engine.navigator.nextPage();
        int page2 = engine.progress.getPosition();
        assertEquals(0, engine.annotations.getCurrent().length);
        assertTrue(engine.annotations.addBookmark());
        assertTrue(engine.annotations.addNote("a note"));
        engine.selection.start(-1);
        engine.layout.page.drawn = true; // as if painted into an off-screen copy with the cursor's outline
        engine.selection.cancel(); // no highlight left: the copy is out of date
        assertFalse(engine.layout.page.drawn);
        engine.selection.start(-1);
        assertTrue(engine.selection.isActive());
        engine.selection.moveCursor(0);
        engine.selection.start(0x00FF00);
        engine.selection.extend(0);
        engine.selection.finish(0x00FF00);
        Annotation[] here = engine.annotations.getCurrent();
        assertEquals(3, here.length);
        Annotation highlight = null, bookmark = null, note = null;
        for (int i = 0; i < here.length; i++)
            if (here[i].type == 4) highlight = here[i];
            else if (here[i].type == 1) bookmark = here[i];
            else note = here[i];
        String[] words = text().split(" ");
        assertEquals(words[1] + " " + words[2], highlight.label);
        assertEquals("a note", note.label);
        assertEquals(1, engine.layout.page.highlights.size());
        assertTrue(engine.annotations.remove(bookmark));
        engine.navigator.goToStart();
        assertEquals(0, engine.annotations.getCurrent().length);
        engine.annotations.goTo(note);
        assertEquals(page2, engine.progress.getPosition());
        assertEquals(2, engine.annotations.getCurrent().length);
        int id = engine.pageReader.index.headerFlags;
        engine.close();
        Annotation[] kept = new AnnotationStore(store, BOOK, "Reading Test", id).getItems();
        assertEquals(2, kept.length);
    }

    @Test
    public void looksUpSelectedWord() throws Exception {
        // a book in the dictionary's language (9)
        byte[] text = "<html><body>Eat a banana, then (rest).</body></html>".getBytes("ISO-8859-1");
        write(DIR + "h4-words.prc", StorageTest.pdb("Words", "BOOKMOBI", new byte[][] {
                DictionaryLookupTest.record0("Words", text.length, -1, -1, 9, 9), text}));
        open(DIR + "h4-words.prc");
        engine.selection.start(-1);
        engine.selection.moveCursor(0);
        engine.selection.moveCursor(0);
        IndexEntry[] hits = DictionaryLookupTest.only(engine.selection.findMatches(new Dictionary(store), null));
        assertEquals(1, hits.length);
        assertEquals("banana", hits[0].text);
        assertEquals(DICT, hits[0].bookPath);
        engine.selection.moveCursor(0);
        engine.selection.moveCursor(0);
        assertEquals(0, DictionaryLookupTest.only(engine.selection.findMatches(new Dictionary(store), null)).length);
    }

    @Test
    public void walksContents() throws Exception {
        open(BOOK);
        assertFalse(engine.hasContents());
        open(DICT);
        assertTrue(engine.hasContents());
        EntryLoader contents = engine.getContents();
        IndexEntry e = contents.findFirst();
        assertEquals("apple", e.text);
        e = contents.findNext();
        assertEquals("banana", e.text);
        engine.goTo(contents.findByName("gr"));
        assertTrue(text(), text().startsWith("grape"));
        assertTrue(engine.navigator.canGoBack());
    }

    @Test
    public void refusesEncryptedBook() throws Exception {
        byte[] r0 = DictionaryLookupTest.record0("Locked", 4, -1, -1, 9, 9);
        r0[13] = 2;
        write(DIR + "h4-locked.prc", StorageTest.pdb("Locked", "BOOKMOBI", new byte[][] {r0, "text".getBytes("ISO-8859-1")}));
        try {
            open(DIR + "h4-locked.prc");
            fail();
        } catch (DrmException e) {
            assertSame(DrmException.errPid, e.getMessage());
        }
        assertNull(engine.pageReader);
        assertNull(engine.currentBook);
        assertTrue(new File(TestDevice.root(), "MyStuff/ebooks/h4-locked.prc").exists());
    }

    @Test
    public void reopensWhereClosed() throws Exception {
        BookRecord book = open(BOOK);
        engine.navigator.goToPage(4);
        int position = engine.progress.getPosition();
        String words = text();
        engine.close();
        engine = new ReadingEngine(store, new FontFactory(), new ThumbnailGenerator(), null);
        engine.layout.setScreenSize(W, H);
        engine.open(book, true);
        assertEquals(position, engine.progress.getPosition());
        assertEquals(words, text());
    }

    /** The page that holds an item of that type, from the start. */
    Element pageWith(Class type) {
        engine.navigator.goToStart();
        for (int i = 0; i < 20 && find(type) == null; i++)
            engine.navigator.nextPage();
        return find(type);
    }

    @Test
    public void drawsRuleImageBulletsAndSizes() throws Exception {
        open(BOOK);
        settings.underlineLinks = false;
        ShapeIcon rule = (ShapeIcon) pageWith(ShapeIcon.class);
        assertTrue(rule.accumulated > 20);
        Image image = paint();
        // the rule is grey (0x888888), on its own line and nowhere near the top of the page
        assertEquals(0, count(image, 0x888888, 0, 10));
        assertTrue(count(image, 0x888888, rule.accumulated, rule.accumulated + rule.level + 2) > W / 2);
        Piece picture = (Piece) pageWith(Piece.class);
        assertTrue(picture.extent <= W);
        assertTrue(count(paint(), 0x00C000, 0, H) > 100);
        while (engine.links.selectNext() && engine.links.getType() != 5)
            ;
        assertEquals(5, engine.links.getType());
        assertArrayEquals(ReadingEngineTest.picture, engine.links.getTarget());
        // the list: a bullet before each item, drawn in the text colour to its left
        while (text().indexOf("first") < 0)
            engine.navigator.nextPage();
        Image list = paint();
        Vector runs = engine.layout.page.runs;
        int bullets = 0, sized = 0;
        for (int i = 1; i < runs.size(); i++) {
            Element e = (Element) runs.elementAt(i);
            String word = engine.layout.textOf(i, i, 99);
            if (word.equals("first") || word.equals("second")) {
                Element bullet = (Element) runs.elementAt(i - 1);
                assertTrue(bullet instanceof ShapeIcon);
                assertTrue(count(list, 0x000080, bullet.startX - bullet.level / 2, bullet.accumulated,
                        bullet.startX, bullet.accumulated + bullet.level) > 0);
                bullets++;
            }
            // <big> and <font size="+1"> step medium text up to large
            if (word.equals("big") || word.equals("larger")) {
                assertEquals(word, 16, e.style.font.getSize());
                sized++;
            }
        }
        assertEquals(2, bullets);
        assertEquals(2, sized);
    }

    // ---- where a page starts, and the elements open there

    @Test
    public void plainTextKeepsItsPlaceOnReformatAndReopen() throws Exception {
        BookRecord book = open(PLAIN);
        engine.navigator.nextPage();
        int position = engine.progress.getPosition();
        String page2 = text();
        engine.layout.reformat();
        assertEquals(position, engine.progress.getPosition());
        assertEquals(page2, text());
        engine.close();
        engine.open(book, true);
        assertEquals(page2, text());
    }

    /** Opens a new book of 300 words w0 w1 ... between the two pieces of markup. */
    void openWords(String file, String before, String after) throws Exception {
        MobiWriter w = new MobiWriter(store);
        w.appendText(before);
        for (int n = 0; n < 300; n++)
            w.appendText("w" + n + " ");
        w.appendText(after);
        w.write(DIR + file, file);
        open(DIR + file);
    }

    /** Whether the first word of the current page is in italics. */
    boolean italicStart() {
        return ((TextRun) find(TextRun.class)).style.font.isItalic();
    }

    @Test
    public void previousPageAndBackKeepOpenElements() throws Exception {
        openWords("h8-italic.prc", "<html><body><p>w <i>", "");
        engine.navigator.nextPage();
        engine.navigator.nextPage();
        assertTrue(italicStart());
        engine.navigator.previousPage();
        assertTrue(italicStart());
        engine.layout.jump(0, true);
        engine.navigator.goBack();
        assertTrue(italicStart());
        // the kept states hold styles of the old font: a reformat drops them, Back too
        settings.fontSize = 16;
        engine.layout.reformat();
        assertEquals(16, ((TextRun) find(TextRun.class)).style.font.getSize());
        assertFalse(engine.navigator.canGoBack());
    }

    @Test
    public void linkGoingOnToTheNextPageKeepsItsAddress() throws Exception {
        openWords("h8-long-link.prc", "<html><body><p><a href=\"http://example.com/long\">", "</a></p></body></html>");
        engine.navigator.nextPage();
        assertTrue(engine.links.selectNext());
        assertEquals("http://example.com/long", engine.links.getUrl());
    }
}
