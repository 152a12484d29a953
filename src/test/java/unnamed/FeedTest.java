/*
 * End-to-end tests of the feed side: a local web stub stands in for the network, and feeds are
 * fetched, subscribed, updated, written out as books, read back and removed through FeedContext.
 * startWeb runs once and writes every page, picture and feed into a temporary folder that the stub
 * serves. It then routes all HTTP traffic through the stub by making it the JVM proxy. Before each
 * test, context rewrites the shared RSS feed, deletes every stored feed and builds a fresh
 * FeedContext. Tests can therefore rely on an empty subscription list and the two-item feed.
 */
package unnamed;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import webstub.WebStub;

/** Feeds read, subscribed, updated, written as books and removed; the catalogue. */
public class FeedTest {
    /**
     * Shared by all tests; stopWeb clears the proxy settings that point at it and then stops it.
     */
    static HttpServer web;
    /**
     * Temporary folder whose files the stub serves; a path such as "a/1.html" here answers the
     * request for "/a/1.html" on any host.
     */
    static File folder;
    /**
     * Rebuilt before every test, so settings one test changes, such as the item count, do not
     * carry over through this field.
     */
    FeedContext ctx;

    @BeforeClass
    public static void startWeb() throws Exception {
        // The emulated device and file roots must be in place before FileStore or any record store
        // is used.
        TestDevice.start();
        FileStore.setRoots(new String[] {"c/"});
        FileStore.setHomeDir("c/MyStuff/ebooks/");
        new File(TestDevice.root(), "MyStuff/ebooks").mkdirs();
        // Feed code reads ParamStore's options; a test run may start without the program's own
        // start-up, so defaults are put in when nothing was loaded.
        if (ParamStore.getInstance().options == null) { // as the program's start leaves them: read, or defaults
            ParamStore.getInstance().options = new FeedSettings();
        }
        folder = Files.createTempDirectory("web").toFile();
        // The catalogue data comes from the stub's own folder; listsCatalogue's expected genres
        // and search results depend on this file.
        Files.copy(new File("stubs/webstub/web/catalog.txt").toPath(), new File(folder, "catalog.txt").toPath());
        // Picture sizes matter: tests expect the larger picture of a page to be chosen, for
        // example the 120x100 one.gif rather than the 40x30 logo.
        put("pics/logo.gif", gif(40, 30, Color.RED));
        put("pics/one.gif", gif(120, 100, Color.BLUE));
        put("a/pic2.gif", gif(130, 110, Color.GREEN));
        // Page 1 holds real paragraphs, which the extraction service accepts; pages 2 and 3 hold
        // none, so they are read locally.
        put("a/1.html", "<html><head><title>One</title></head><body><div id=\"nav\"><a href=\"/\">Home</a></div>\n"
                + "<div class=\"story\"><p>First paragraph of the first article.</p>\n<p>Second one with <b>bold</b> words.</p>\n"
                + "<img src=\"/pics/one.gif\" width=\"120\" height=\"100\"></div><div>Footer</div></body></html>");
        put("a/2.html", "<html><body><table><tr><td>menu</td></tr></table>\n<div>Local text of the second article,"
                + " a long block of words that the page itself holds without any paragraph, so the service refuses it.</div>\n"
                + "<div><img src=\"pic2.gif\" width=\"130\" height=\"110\"></div>\n<table><tr><td>end</td></tr></table></body></html>");
        // Capital tags and a relative picture address check that local extraction is
        // case-insensitive and resolves pictures against the page's folder.
        put("a/3.html", "<HTML><BODY><DIV>x</DIV><DIV>Third article, fresh today, in an old page with capital tags.</DIV>"
                + "<DIV><IMG SRC=\"pic3.gif\" WIDTH=\"120\" HEIGHT=\"100\"></DIV><TABLE><TR><TD>.</TD></TR></TABLE></BODY></HTML>");
        put("a/pic3.gif", gif(120, 100, Color.BLACK));
        put("feeds/europe.rdf", "<?xml version=\"1.0\"?>\n<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\""
                + " xmlns=\"http://purl.org/rss/1.0/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">\n"
                + "<channel rdf:about=\"http://news.example/\"><title>Europe Today</title><link>http://news.example/</link>"
                + "<description>Daily</description><dc:date>2026-12-07</dc:date><syn:updateFrequency>2</syn:updateFrequency></channel>\n"
                + "<item rdf:about=\"http://news.example/a/1.html\"><title>Rdf one</title><link>http://news.example/a/1.html</link>"
                + "<description>About one</description><dc:date>2026-12-06</dc:date></item>\n"
                + "<item rdf:about=\"http://news.example/a/2.html\"><title>Rdf two</title><link>http://news.example/a/2.html</link></item>\n"
                + "</rdf:RDF>");
        // The feed lives at a folder's index file, so readsRss2Rss1AndAtomFeeds can ask for the
        // folder address and follow the redirect.
        put("feeds/gadgets/index.xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<feed version=\"0.3\" xmlns=\"http://purl.org/atom/ns#\">\n"
                + "<title>Gadget Weekly</title><tagline>Small devices</tagline><link rel=\"alternate\" href=\"http://tech.example/\"/>\n"
                + "<entry><title>New phone</title><link rel=\"alternate\" href=\"http://tech.example/p/1.html\"/>"
                + "<issued>2026-12-01T10:00:00Z</issued><content type=\"text/html\">Text</content></entry>\n"
                + "<entry><title>Old phone</title><link rel=\"alternate\" href=\"http://tech.example/p/2.html\"/></entry>\n</feed>");
        web = proxy(folder);
    }

    /** The web stand-in on a free port, serving the folder, as the HTTP proxy of every connection. */
    static HttpServer proxy(File folder) throws IOException {
        // Port 0 lets the system choose a free port; the actual port is read back from the bound
        // address.
        HttpServer server = WebStub.start(0, folder);
        // The standard JDK proxy properties send every HttpURLConnection through the stub, so the
        // made-up host names in the feeds never need to resolve.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return server;
    }

    @AfterClass
    public static void stopWeb() {
        unproxy(web);
    }

    static void unproxy(HttpServer server) {
        // The properties are cleared before the stop, so later connections in the same JVM do not
        // go to a closed port.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    @Before
    public void context() throws Exception {
        // Rewritten before every test because updatesMergesExtractsAndTrims replaces this feed
        // with three items; the other tests expect exactly these two.
        rss("feeds/world.rss", "<item><title>First &amp; foremost</title><link>http://news.example/a/1.html</link>"
                + "<pubDate>Mon, 07 Dec 2026 08:00:00 GMT</pubDate></item>\n"
                + "<item><title>Second</title><link>http://news.example/a/2.html</link></item>\n");
        // Every stored feed is deleted so that subscribe can assert exactly one feed after saving.
        for (Object name : RecordStoreManager.getInstance().listFeeds()) {
            RecordStoreManager.getInstance().delete((String) name);
        }
        ctx = new FeedContext(RecordStoreManager.getInstance(), FileStore.getInstance(), new HttpRequest());
        // Twenty is above the item count of every feed here, so nothing is trimmed unless a test
        // lowers it.
        ctx.settings.itemCount = 20;
    }

    static void put(String path, Object data) throws Exception {
        File f = new File(folder, path);
        f.getParentFile().mkdirs();
        // Strings are stored as UTF-8; any other value must be a byte array or the cast fails.
        Files.write(f.toPath(), data instanceof String ? ((String) data).getBytes("UTF-8") : (byte[]) data);
    }

    static void rss(String path, String items) throws Exception {
        // The ttl of 30 and the logo picture are what the tests read back as the feed's rights,
        // update interval and cover.
        put(path, "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<rss version=\"2.0\">\n<channel>\n<title>World News</title>"
                + "<description>News from everywhere</description><link>http://news.example/</link><language>en</language>"
                + "<ttl>30</ttl><image><url>http://news.example/pics/logo.gif</url></image>\n" + items + "</channel>\n</rss>");
    }

    static byte[] gif(int w, int h, Color c) throws Exception {
        // An indexed image filled with one colour gives a small GIF whose exact bytes tests
        // compare with stored images through file().
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED);
        Graphics2D g = img.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, w, h);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "gif", out);
        return out.toByteArray();
    }

    /**
     * Reads back the served bytes, so tests can check that a stored picture is exactly the one on
     * the stub.
     */
    static byte[] file(String path) throws Exception {
        return Files.readAllBytes(new File(folder, path).toPath());
    }

    /** The update's progress, as a library row would show it. */
    static class Meter implements ProgressListener {
        /**
         * Counts the listener calls; every progress and advance call returns true, and the last
         * advance percent is kept.
         */
        int starts, fetched, finished, lastAdvance;
        public void start() { starts++; }
        public boolean progress(int percent) { return true; }
        public void stop() { }
        public void markFetched() { fetched++; }
        public boolean advance(int percent) { lastAdvance = percent; return true; }
        public void finish() { finished++; }
    }

    FeedEntry subscribe(String url) {
        // Relies on context having deleted all feeds, so the saved address is the only one listed.
        ctx.save(url);
        FeedEntry[] feeds = ctx.loadFeeds();
        assertEquals(1, feeds.length);
        return feeds[0];
    }

    @Test
    public void readsRss2Rss1AndAtomFeeds() throws Exception {
        BookDocument rss = ctx.fetcher.parse("http://news.example/feeds/world.rss", true, true, null).content;
        assertEquals("World News", rss.title);
        assertEquals("News from everywhere", rss.author);
        // The RSS 2.0 ttl shows up as the document's rights, and the channel image becomes the
        // cover bytes.
        assertEquals("30", rss.rights);
        assertArrayEquals(file("pics/logo.gif"), rss.coverImage);
        assertEquals(2, rss.getItemCount());
        // The title's entity is decoded here, while the written book keeps it escaped, as
        // writesFeedAsBookWithLinkedContents shows.
        assertEquals("First & foremost", rss.getItem(0).title);
        assertEquals("http://news.example/a/1.html", rss.getItem(0).link);
        assertEquals("Mon, 07 Dec 2026 08:00:00 GMT", rss.getItem(0).date);

        BookDocument rdf = ctx.fetcher.parse("http://news.example/feeds/europe.rdf", true, false, null).content;
        assertEquals("Europe Today", rdf.title);
        assertEquals("720", rdf.rights);
        assertEquals(2, rdf.getItemCount());
        assertEquals("About one", rdf.getItem(0).description);
        assertEquals("http://news.example/a/2.html", rdf.getItem(1).link);

        // A folder address is redirected to its index, which the reader follows.
        BookDocument atom = ctx.fetcher.parse("http://tech.example/feeds/gadgets", true, false, null).content;
        assertEquals("Gadget Weekly", atom.title);
        // For Atom, the tagline fills the author and the alternate link fills the publisher.
        assertEquals("Small devices", atom.author);
        assertEquals("http://tech.example/", atom.publisher);
        assertEquals(2, atom.getItemCount());
        assertEquals("http://tech.example/p/1.html", atom.getItem(0).link);
        assertEquals("2026-12-01T10:00:00Z", atom.getItem(0).date);
    }

    @Test
    public void subscribesAndListsAfterRestart() {
        BookItem preview = ctx.fetch("http://news.example/feeds/world.rss");
        assertEquals("World News", preview.title);
        assertEquals("News from everywhere", preview.description);
        assertNotNull(preview.image);
        subscribe("http://news.example/feeds/world.rss");

        // A second FeedContext over the same record store and file store stands in for a restart:
        // the subscription must come back from storage alone.
        FeedContext restarted = new FeedContext(RecordStoreManager.getInstance(), FileStore.getInstance(), new HttpRequest());
        FeedEntry[] feeds = restarted.loadFeeds();
        assertEquals(1, feeds.length);
        assertTrue(feeds[0].valid);
        // The id is the feed's title, and the update interval is the 30 taken from ttl.
        assertEquals("World News", feeds[0].getId());
        assertEquals("http://news.example/feeds/world.rss", feeds[0].getLink());
        assertEquals(30, feeds[0].getUpdateInterval());
        assertArrayEquals(preview.image, feeds[0].getImage());
        assertTrue(restarted.contains("http://news.example/feeds/world.rss"));
    }

    @Test
    public void updatesMergesExtractsAndTrims() throws Exception {
        FeedEntry feed = subscribe("http://news.example/feeds/world.rss");
        Meter meter = new Meter();
        // One fetch and one finish are counted for the whole update, and the last advance reaches
        // 100.
        assertTrue(feed.update(true, true, meter));
        assertEquals(1, meter.fetched);
        assertEquals(1, meter.finished);
        assertEquals(100, meter.lastAdvance);
        assertEquals(2, feed.getNewCount());

        // The item texts and pictures are read back from storage, not from the update's memory.
        new FeedStorage(feed, ctx.storage).load(true);
        BookItem one = feed.content.getItem(0), two = feed.content.getItem(1);
        // The service extracts the paragraphs and the largest picture of page 1.
        assertEquals("<p>First paragraph of the first article.</p><p>Second one with bold words.</p>", one.content);
        assertArrayEquals(file("pics/one.gif"), one.image);
        // It refuses page 2 (no paragraphs), which is then read locally.
        assertTrue(two.content, two.content.startsWith("Local text of the second article"));
        assertArrayEquals(file("a/pic2.gif"), two.image);

        // The new item is placed first; with the limit lowered to 2, only "Second" and "Third"
        // remain, and only "Third" counts as new.
        rss("feeds/world.rss", "<item><title>Third</title><link>http://news.example/a/3.html</link></item>\n"
                + "<item><title>First &amp; foremost</title><link>http://news.example/a/1.html</link></item>\n"
                + "<item><title>Second</title><link>http://news.example/a/2.html</link></item>\n");
        ctx.settings.itemCount = 2;
        assertTrue(feed.update(true, true, new Meter()));
        new FeedStorage(feed, ctx.storage).load(true);
        assertEquals(2, feed.getItemCount());
        assertEquals("Second", feed.getItemTitle(0));
        assertFalse(feed.isItemNew(0));
        assertEquals("Third", feed.getItemTitle(1));
        assertTrue(feed.isItemNew(1));
        assertTrue(feed.content.getItem(1).content.indexOf("Third article, fresh today, in an old page") != -1);
        // A relative picture address in capitals is taken from the page's folder too.
        assertArrayEquals(file("a/pic3.gif"), feed.content.getItem(1).image);
        assertEquals(1, feed.getNewCount());
    }

    @Test
    public void writesFeedAsBookWithLinkedContents() throws Exception {
        FeedEntry feed = subscribe("http://news.example/feeds/world.rss");
        assertTrue(feed.update(true, true, new Meter()));
        BookRecord book = feed.openBook();
        assertNotNull(book);
        BookPageReader reader = new BookPageReader(book, ctx.library, null);
        StringBuffer sb = new StringBuffer();
        // Pages are read back to back: each next position is the page's offset plus its span,
        // until the text length is reached.
        for (int pos = 0; pos < reader.index.textLength; ) {
            BookPageReader.PageText page = reader.getPage(pos);
            sb.append(page.text, 0, page.length);
            pos = page.offset + page.span;
        }
        reader.close();
        // FILEPOS values are byte offsets into the UTF-8 text, so the target is cut from the
        // encoded bytes rather than from the String.
        byte[] text = sb.toString().getBytes("UTF-8");
        Matcher link = Pattern.compile("<A FILEPOS=\"(\\d+)\">").matcher(sb);
        // The titles are matched in escaped form, as they appear in the book's HTML.
        String[] titles = {"First &amp; foremost", "Second"};
        for (String title : titles) {
            assertTrue(link.find());
            String target = new String(text, Integer.parseInt(link.group(1)), 200, "UTF-8");
            assertTrue(target, target.startsWith("<B>"));
            assertTrue(target, target.indexOf(title) != -1);
            // The title must come before the next page break, so each contents link lands on its
            // own article's heading.
            assertTrue(target, target.indexOf(title) < (target + "<mbp:pagebreak").indexOf("<mbp:pagebreak"));
        }
        assertFalse(link.find());
        assertTrue(sb.indexOf("First paragraph of the first article.") != -1);
        // The title icon, the cover, a "new" mark on each contents line and article, the two pictures.
        assertEquals(9, sb.toString().split("<img recindex").length);
    }

    /** A page the service refuses, read by the program: its picture, its next page, its text. */
    @Test
    public void extractsPictureNextPageAndTextLocally() throws Exception {
        put("b/big.gif", gif(120, 100, Color.ORANGE));
        put("b/wide.gif", gif(100, 150, Color.GRAY));
        // small.gif is never written, "auto" and "100%" are not plain sizes, and the expected
        // picture is the 120x100 big.gif.
        put("b/4.html", "<html><head><title>Four</title></head><body><div id=\"nav\"><a href=\"/\">Home</a></div>\n"
                + "<div><img src=\"small.gif\" height=\"auto\" width=\"50\"></div>\n"
                + "<div>Fourth article, read by the program itself from a page without any paragraph.</div>\n"
                + "<div>Hello<!-- ad --> world, see <a href=x>this</a>.\n<script>var x;</script>\n"
                + "<img src=\"wide.gif\" width=\"100%\" height=\"150\"><img width=\"120\" height=\"100\" src=\"http://news.example/b/big.gif\"/>\n"
                + "<div>Pages: <a href=\"4.html\">1</a> <a class=\"pg\" href=\"4b.html\">2</a></div></div></body></html>");
        put("b/4b.html", "<HTML><BODY><DIV>x</DIV><DIV>Its second page, added after the first.</DIV><TABLE><TR><TD>.</TD></TR></TABLE></BODY></HTML>");
        rss("feeds/local.rss", "<item><title>Four</title><link>http://news.example/b/4.html</link></item>\n");
        FeedEntry feed = subscribe("http://news.example/feeds/local.rss");
        assertTrue(feed.update(true, true, new Meter()));
        new FeedStorage(feed, ctx.storage).load(true);
        BookItem four = feed.content.getItem(0);
        // The expected text shows the HTML comment, the script and the link markup dropped, with
        // the next page, reached through its numbered link, joined after a newline.
        assertEquals("Fourth article, read by the program itself from a page without any paragraph.\n"
                + "Hello world, see this.\nIts second page, added after the first.", four.content);
        assertArrayEquals(file("b/big.gif"), four.image);
    }

    /** Pages read locally: text after a script, next pages in single quotes or gone, a gone page. */
    @Test
    public void extractsPastScriptsAndMissingPages() throws Exception {
        // Here the next-page links are in single quotes and sit inside a table rather than a div.
        put("c/6.html", "<html><head><script>var a;</script></head><body><div>Sixth article, whose text comes after a script.</div>\n"
                + "<table><tr><td>Pages: <a href='6.html'>1</a> <a href='6b.html'>2</a></td></tr></table></body></html>");
        put("c/6b.html", "<html><body><div>x</div><div>Its second page.</div><table><tr><td>.</td></tr></table></body></html>");
        put("c/7.html", "<html><body><div>x</div><div>Seventh article, whose second page is gone.</div>\n"
                + "<table><tr><td>Pages: <a href=\"7.html\">1</a> <a href=\"7b.html\">2</a></td></tr></table></body></html>");
        rss("feeds/more.rss", "<item><title>Six</title><link>http://news.example/c/6.html</link></item>\n"
                + "<item><title>Seven</title><link>http://news.example/c/7.html</link></item>\n"
                + "<item><title>Gone</title><link>http://news.example/c/gone.html</link></item>\n");
        FeedEntry feed = subscribe("http://news.example/feeds/more.rss");
        assertTrue(feed.update(true, true, new Meter()));
        new FeedStorage(feed, ctx.storage).load(true);
        assertEquals("Sixth article, whose text comes after a script.\nIts second page.", feed.content.getItem(0).content);
        // The missing second page adds nothing after the trailing newline; only the first two
        // items are checked.
        assertEquals("Seventh article, whose second page is gone.\n", feed.content.getItem(1).content);
    }

    /** A book that starts with a picture; a book that cannot be written is not opened and keeps its unread marks. */
    @Test
    public void writesBookStartingWithPictureAndReportsFailedWrite() throws Exception {
        MobiWriter writer = new MobiWriter(ctx.library);
        // The image data is stored before the reference to it is added; the first page must open
        // with that picture reference.
        writer.addImageRef(writer.addImageData(file("pics/one.gif")));
        writer.appendText("<p>After the picture.</p>");
        writer.write("c/MyStuff/ebooks/Picture.tmp", "Picture");
        BookPageReader reader = new BookPageReader(new BookRecord("c/MyStuff/ebooks/Picture.tmp", ctx.library), ctx.library, null);
        BookPageReader.PageText page = reader.getPage(0);
        assertEquals("<img recindex=\"0000000001\" ><p>After the picture.</p>", new String(page.text, 0, page.length));
        reader.close();
        // Removed so that no stray .tmp book is left in the library folder for later tests.
        new File(TestDevice.root(), "MyStuff/ebooks/Picture.tmp").delete();

        FeedEntry feed = subscribe("http://news.example/feeds/world.rss");
        assertTrue(feed.update(true, true, new Meter()));
        File blocker = new File(TestDevice.root(), "MyStuff/ebooks/World News.tmp");
        blocker.delete();
        // A folder with a child at the book's file path stops the book from being written.
        assertTrue(new File(blocker, "kept").mkdirs()); // a folder where the book goes
        try {
            assertNull(feed.openBook());
            // Without a written book, the two items stay unread.
            assertEquals(2, feed.getUnreadCount());
        } finally {
            // The child goes first because a folder must be empty before File.delete can remove
            // it.
            new File(blocker, "kept").delete();
            blocker.delete();
        }
    }

    /** Titles in CDATA laid out on lines of their own; feeds with no items give none. */
    @Test
    public void readsCdataTitlesAndEmptyFeeds() throws Exception {
        // A CDATA title spread over lines with spaces around it must come back trimmed, and a raw
        // ampersand inside CDATA stays as text.
        put("feeds/cdata.rss", "<?xml version=\"1.0\"?>\n<rss version=\"2.0\"><channel>\n<title>\n  <![CDATA[Hello]]>\n</title>\n"
                + "<item><title><![CDATA[Tom & Jerry]]></title><link>http://news.example/a/1.html</link></item>\n"
                + "<item><title>Plain</title><link>http://news.example/a/2.html</link></item>\n</channel></rss>");
        BookDocument rss = ctx.fetcher.parse("http://news.example/feeds/cdata.rss", true, false, null).content;
        assertEquals("Hello", rss.title);
        assertEquals(2, rss.getItemCount());
        assertEquals("Tom & Jerry", rss.getItem(0).title);
        assertEquals("Plain", rss.getItem(1).title);

        // The three formats without a declaration or namespaces must still be recognised and give
        // a title and no items.
        put("feeds/empty.rss", "<rss version=\"2.0\"><channel><title>Empty</title></channel></rss>");
        put("feeds/empty.rdf", "<rdf:RDF><channel><title>Empty</title></channel></rdf:RDF>");
        put("feeds/empty.atom", "<feed><title>Empty</title></feed>");
        for (String feed : new String[] {"empty.rss", "empty.rdf", "empty.atom"}) {
            BookDocument doc = ctx.fetcher.parse("http://news.example/feeds/" + feed, true, false, null).content;
            assertEquals(feed, "Empty", doc.title);
            assertEquals(feed, 0, doc.getItemCount());
        }
    }

    /** The feed book's title, beyond Latin-1, as the reader shows it. */
    @Test
    public void writesBookTitleInUtf8() throws Exception {
        put("feeds/cafe.rss", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<rss version=\"2.0\"><channel><title>Caf\u00e9 \u2014 News</title>"
                + "<item><title>One</title><link>http://news.example/a/1.html</link></item></channel></rss>");
        FeedEntry feed = subscribe("http://news.example/feeds/cafe.rss");
        assertTrue(feed.update(true, true, new Meter()));
        // The written book's type field holds the title, and characters outside Latin-1 must
        // survive the round trip.
        assertEquals("Caf\u00e9 \u2014 News", feed.openBook().type);
    }

    /** An update asked for without a progress meter. */
    @Test
    public void updatesWithoutMeter() throws Exception {
        FeedEntry feed = subscribe("http://news.example/feeds/world.rss");
        // A null listener must be accepted by update.
        assertTrue(feed.update(true, true, null));
        assertEquals(2, feed.getNewCount());
    }

    /** An Atom link's address after a longer name ending in href, or in single quotes. */
    @Test
    public void readsAtomLinkAttributes() throws Exception {
        // The data-href attribute comes first and must not be taken for href.
        put("feeds/links.atom", "<feed><title>Links</title><link data-href=\"http://old.example/\" href=\"http://tech.example/\"/>\n"
                + "<entry><title>One</title><link href='http://tech.example/p/1.html' rel=\"alternate\"/></entry></feed>");
        BookDocument atom = ctx.fetcher.parse("http://tech.example/feeds/links.atom", true, false, null).content;
        assertEquals("http://tech.example/", atom.publisher);
        assertEquals("http://tech.example/p/1.html", atom.getItem(0).link);
    }

    /** A number longer than an int reads as zero; an empty pattern replaces nothing. */
    @Test(timeout = 5000)
    public void readsLongNumbersAndEmptyPatterns() {
        assertEquals(120, StringUtil.parseIntOrZero("120"));
        // 12345678901 exceeds the int maximum of 2147483647, so it gives 0.
        assertEquals(0, StringUtil.parseIntOrZero("12345678901"));
        // An empty pattern leaves the string unchanged.
        assertEquals("a b", StringUtil.replaceAll("a b", "", "x"));
    }

    @Test
    public void listsCatalogue() {
        // Every result here comes from catalog.txt copied into the served folder.
        CatalogClient catalog = new CatalogClient(new HttpRequest());
        CatalogClient.Genre[] genres = catalog.getGenres();
        assertEquals("[News & Politics (3), Technology (3), Sports (2)]", Arrays.toString(genres));
        assertEquals("[Gadget Weekly, Football Results, Phone News, World News, Open Source Digest]",
                Arrays.toString(catalog.search("Best", "", "")));
        assertEquals("[Open Source Digest, City Council Notes, Football Results, Europe Today, World News]",
                Arrays.toString(catalog.search("New", "", "")));
        assertEquals("[World News, Phone News]", Arrays.toString(catalog.search("Search", "news", "")));
        assertEquals("[]", Arrays.toString(catalog.search("", "Phone&x", ""))); // the "&" is the keyword's
        // The third genre, Sports with two feeds, is searched by its id; its first result's
        // address is checked as well.
        CatalogClient.SearchItem[] sports = catalog.search("", "", genres[2].id);
        assertEquals("[Football Results, Chess World]", Arrays.toString(sports));
        assertEquals("http://sport.example/football.rss", sports[0].url);
    }

    @Test
    public void removesFeedWithItsBook() throws Exception {
        FeedEntry feed = subscribe("http://news.example/feeds/world.rss");
        assertTrue(feed.update(true, true, new Meter()));
        assertNotNull(feed.openBook());
        File book = new File(TestDevice.root(), "MyStuff/ebooks/World News.tmp");
        assertTrue(book.exists());
        // DictionaryLibrary is built with no first argument; removing the feed must delete its
        // book file and its stored entry.
        assertTrue(new DictionaryLibrary(null, ctx).remove(feed));
        assertFalse(book.exists());
        assertEquals(0, ctx.loadFeeds().length);
    }

    @Test
    public void unreachableFeedGivesNoPreviewAndNoUpdate() throws Exception {
        assertNull(ctx.fetch("http://news.example/feeds/missing.rss"));
        // The feed is served long enough to subscribe and then deleted, so the update runs against
        // a missing address.
        Files.copy(new File(folder, "feeds/world.rss").toPath(), new File(folder, "feeds/gone.rss").toPath());
        FeedEntry feed = subscribe("http://news.example/feeds/gone.rss");
        assertTrue(new File(folder, "feeds/gone.rss").delete());
        Meter meter = new Meter();
        assertFalse(feed.update(true, true, meter));
        // The listener still gets its finish call when the update fails.
        assertEquals(1, meter.finished);
    }
}
