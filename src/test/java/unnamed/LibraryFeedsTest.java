/*
 * End-to-end tests of the library screen, driven from the program's start. startWeb writes two
 * feeds (one RSS 2.0, one RDF), two article pages and two GIF pictures into a temporary folder,
 * and the tests rely on the HttpServer from FeedTest.proxy serving them at the news.example
 * addresses. Each test saves its subscriptions through FeedContext, starts the program with
 * Screens.start, then sends commands, keys and menu choices to the current screen. Work runs off
 * the test thread, so the tests poll with until or waitFor before checking screens, rows and
 * stored files. clean runs around every test because books and subscriptions outlive it.
 */
package unnamed;

import static org.junit.Assert.*;

import java.awt.Color;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;


/** The library's feed, catalogue, import and delete commands, run from the program's start. */
public class LibraryFeedsTest {
    /**
     * Both paths match files that startWeb writes: WORLD is an RSS 2.0 feed with two items, EUROPE
     * an RDF feed with one.
     */
    static final String WORLD = "http://news.example/feeds/world.rss", EUROPE = "http://news.example/feeds/europe.rdf";
    static HttpServer web;
    static File folder;
    /**
     * Set by start, so it is only usable after a test has called start.
     */
    Screens s;

    @BeforeClass
    public static void startWeb() throws Exception {
        Screens.device();
        folder = Files.createTempDirectory("web").toFile();
        // The catalogue menu's expected names and genre counts come from this file.
        Files.copy(new File("stubs/webstub/web/catalog.txt").toPath(), new File(folder, "catalog.txt").toPath());
        // The 40-pixel logo width is checked in addsFeedByItsAddress, and the bytes of one.gif are
        // compared with the picture stored for the first article.
        put("pics/logo.gif", FeedTest.gif(40, 30, Color.RED));
        put("pics/one.gif", FeedTest.gif(120, 100, Color.BLUE));
        // Only the story div holds the paragraph and picture that the update is expected to keep;
        // the footer div sits outside it.
        put("a/1.html", "<html><body><div class=\"story\"><p>First paragraph of the first article.</p>"
                + "<img src=\"/pics/one.gif\" width=\"120\" height=\"100\"></div><div>Footer</div></body></html>");
        put("a/2.html", "<html><body><div><p>Second article.</p></div></body></html>");
        put("feeds/world.rss", "<?xml version=\"1.0\"?>\n<rss version=\"2.0\"><channel><title>World News</title>"
                + "<description>News from everywhere</description><link>http://news.example/</link><ttl>30</ttl>"
                + "<image><url>http://news.example/pics/logo.gif</url></image>\n"
                + "<item><title>One</title><link>http://news.example/a/1.html</link></item>\n"
                + "<item><title>Two</title><link>http://news.example/a/2.html</link></item>\n</channel></rss>");
        put("feeds/europe.rdf", "<?xml version=\"1.0\"?>\n<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\""
                + " xmlns=\"http://purl.org/rss/1.0/\"><channel><title>Europe Today</title><link>http://news.example/</link>"
                + "<description>Daily</description></channel>\n"
                + "<item><title>Rdf one</title><link>http://news.example/a/1.html</link></item>\n</rdf:RDF>");
        // Started only after every file exists, so no request can find a missing file.
        web = FeedTest.proxy(folder);
    }

    @AfterClass
    public static void stopWeb() {
        FeedTest.unproxy(web);
    }

    /** Subscriptions live in the device's record stores, which the other tests share. */
    @Before
    @After
    public void clean() throws Exception {
        // Removes every listed feed name, so a test that fails midway cannot leave subscriptions
        // for the next one.
        Screens.clearBooks();
        for (Object name : RecordStoreManager.getInstance().listFeeds()) {
            RecordStoreManager.getInstance().delete((String) name);
        }
    }

    /**
     * Creates missing parent folders and overwrites an existing file, which lets a test swap
     * europe.rdf and later put it back. Any data that is not a String must be a byte array, or the
     * cast throws.
     */
    static void put(String path, Object data) throws Exception {
        File f = new File(folder, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data instanceof String ? ((String) data).getBytes("UTF-8") : (byte[]) data);
    }

    /**
     * Polls up to 400 times, 25 ms apart, so about 10 seconds. The final call turns a condition
     * that never held into a failed assertion instead of a hang.
     */
    static void until(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 400 && !done.call(); i++) {
            Thread.sleep(25);
        }
        assertTrue(done.call());
    }

    /** The program from its start with these feeds subscribed (and one book, so no empty-library alert). */
    Navigator start(String... feeds) throws Exception {
        // The program shows an alert on an empty library, so one book is always added.
        Screens.book("a.prc", "Alpha", "<p>a</p>");
        FeedContext ctx = new FeedContext(RecordStoreManager.getInstance(), FileStore.getInstance(), new HttpRequest());
        for (String url : feeds) {
            // Saved before Screens.start, so the library lists these feeds when it is first built.
            ctx.save(url);
        }
        s = Screens.start();
        return library();
    }

    Navigator library() throws Exception {
        return (Navigator) s.waitFor(Navigator.class);
    }

    List<String> rows(Navigator nav) {
        List<String> names = new ArrayList<String>();
        // The last row is left out. For example, after two downloads the navigator has 4 rows, but
        // only the three names Alpha, World News and Europe Today are returned.
        for (int i = 0; i < nav.size() - 1; i++) {
            Object c = ((BaseItem) nav.get(i)).content;
            // Feed rows are named by their id, which the tests compare with titles such as "World
            // News". Book rows are named by their type field, such as "Alpha".
            names.add(c instanceof FeedEntry ? ((FeedEntry) c).getId() : ((BookRecord) c).type);
        }
        return names;
    }

    FeedItem feedRow(Navigator nav, String title) {
        for (int i = 0; i < nav.size(); i++) {
            if (nav.get(i) instanceof FeedItem && ((FeedItem) nav.get(i)).feed.getId().equals(title)) {
                return (FeedItem) nav.get(i);
            }
        }
        // Fails the test when no feed row has this id.
        throw new AssertionError("no row " + title);
    }

    /** Answers the question on screen. */
    void answer(String label) throws Exception {
        // Sends the command only once the label is on the current screen, because the question is
        // shown asynchronously.
        until(() -> Screens.has(s.current(), label));
        s.command(label);
    }

    /** The row focused, as moving onto it does, for the command that follows. */
    <T extends Item> T row(T item) throws Exception {
        // Calls traverse with a down move and a 100 by 100 view through s.deliver, so the row
        // behaves as if focused before the next command reaches it.
        s.deliver(BaseItem.class.getMethod("traverse", int.class, int.class, int.class, int[].class), item,
                new Object[] {Canvas.DOWN, 100, 100, new int[4]});
        return item;
    }

    /**
     * Paints the row's content into an off-screen w by h image and returns its pixels row after
     * row, so index y * w + x is pixel (x, y).
     */
    static int[] pixels(FeedItem row, int w, int h) {
        Image img = Image.createImage(w, h);
        row.paintContent(img.getGraphics(), w);
        int[] rgb = new int[w * h];
        img.getRGB(rgb, 0, w, 0, 0, w, h);
        return rgb;
    }

    /** Chooses row i of the catalogue menu, as Select on it does. */
    void choose(MenuScreen menu, int i) throws Exception {
        // The list's select command is a private field, read by reflection. The code waits until
        // it is set, then delivers it to commandAction with that row selected.
        Field select = Screens.field(javax.microedition.lcdui.List.class, "selCommand");
        until(() -> select.get(menu) != null);
        menu.setSelectedIndex(i, true);
        s.deliver(CommandListener.class.getMethod("commandAction", Command.class, Displayable.class), menu,
                new Object[] {select.get(menu), menu});
    }

    /** The names a results form lists, once its search has come back. */
    String results() throws Exception {
        // A results form counts as ready once it offers Download.
        SearchResultsForm form = (SearchResultsForm) s.waitFor(SearchResultsForm.class);
        until(() -> Screens.has(form, "Download"));
        ChoiceGroup list = (ChoiceGroup) Screens.get(form, "resultList");
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.size(); i++) {
            names.add(list.getString(i));
        }
        // Joined in List.toString form, such as "[Phone News]", for direct comparison.
        return names.toString();
    }

    String texts(Form form) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            // Items that are not StringItems are written as their class name, so a form reads like
            // "Feed found:|Spacer|ImageItem|World News|...".
            sb.append(item instanceof StringItem ? ((StringItem) item).getText() : item.getClass().getSimpleName()).append('|');
        }
        return sb.toString();
    }

    // ---- the eNews catalogue: lists, search and download
    @Test
    public void catalogueListsFeedsAndDownloadsTheChosenOnes() throws Exception {
        Navigator nav = start();
        s.command(nav.get(0), "eNews");
        // Rows 0 and 1 of this menu open two catalogue listings, row 2 the genres, row 3 the
        // search form and row 4 the address form.
        MenuScreen menu = (MenuScreen) s.waitFor(MenuScreen.class);
        choose(menu, 0);
        assertEquals("[Gadget Weekly, Football Results, Phone News, World News, Open Source Digest]", results());
        s.command("Cancel");
        choose(menu, 1);
        assertEquals("[Open Source Digest, City Council Notes, Football Results, Europe Today, World News]", results());
        s.command("Cancel");

        choose(menu, 3);
        Form search = (Form) s.waitFor(SearchForm.class);
        until(() -> Screens.has(search, "Search"));
        assertTrue(search.get(0) instanceof ImageItem); // the eNews picture above the fields
        ((TextField) search.get(1)).setString("news");
        ((ChoiceGroup) search.get(2)).setSelectedIndex(2, true); // Technology
        // Searching "news" in the third category keeps one of the catalogue's feeds.
        s.command("Search");
        assertEquals("[Phone News]", results());
        s.command("Cancel");
        // The first Cancel goes back from the results to the search form, and the second leaves
        // the search form.
        s.waitFor(SearchForm.class);
        s.command("Cancel");

        s.command(library().get(0), "eNews");
        MenuScreen genres = (MenuScreen) s.waitFor(MenuScreen.class);
        choose(genres, 2);
        // Choosing row 2 replaces the menu's rows with the genres, so the test waits for their
        // count of 4.
        until(() -> genres.size() == 4);
        // The count in brackets matches the three feeds the genre then lists.
        assertEquals("News & Politics (3)", genres.getString(1));
        choose(genres, 1);
        assertEquals("[World News, Europe Today, City Council Notes]", results());
        ChoiceGroup list = (ChoiceGroup) Screens.get(s.current(), "resultList");
        // Only World News and Europe Today are chosen, so City Council Notes is not subscribed.
        list.setSelectedFlags(new boolean[] {true, true, false});
        s.command("Download");
        // Four rows: Alpha, the two new feeds and the last row that rows leaves out.
        until(() -> s.current() instanceof Navigator && ((Navigator) s.current()).size() == 4);
        assertEquals("[Alpha, World News, Europe Today]", rows(library()).toString());
    }

    // ---- a feed added by its address
    @Test
    public void addsFeedByItsAddress() throws Exception {
        Navigator nav = start();
        s.command(nav.get(0), "eNews");
        choose((MenuScreen) s.waitFor(MenuScreen.class), 4);
        RssUrlForm form = (RssUrlForm) s.waitFor(RssUrlForm.class);
        TextField url = (TextField) Screens.get(form, "urlField");
        // No file exists at this path, so the server finds no feed there.
        url.setString("http://news.example/feeds/none.rss");
        s.command("Go");
        until(() -> texts(form).contains("No feed found"));

        url.setString(WORLD);
        s.command("Go");
        until(() -> Screens.has(form, "OK"));
        // The form ends with the feed's logo, title and description.
        assertTrue(texts(form), texts(form).endsWith("Feed found:|Spacer|ImageItem|World News|News from everywhere|"));
        // The image third from the end is logo.gif, written 40 pixels wide.
        assertEquals(40, ((ImageItem) form.get(form.size() - 3)).getImage().getWidth());
        s.command("OK");
        assertEquals("[Alpha, World News]", rows(library()).toString());
    }

    // ---- feeds updated with progress on their rows; the row's details; a failed update
    @Test
    public void syncUpdatesEveryFeedWithProgressOnItsRow() throws Exception {
        Navigator nav = start(WORLD, EUROPE);
        FeedItem world = feedRow(nav, "World News"), europe = feedRow(nav, "Europe Today");
        // Saved but never updated, the feed has no items yet.
        assertEquals(0, world.feed.getItemCount());
        s.command(row(world), "Update feeds");
        boolean[] seen = new boolean[2];
        FeedItem[] rows = {world, europe};
        // A tight loop with yield, not until, because a row's progress only leaves -1 briefly and
        // 25 ms polls could miss it. seen records, per row, whether progress was ever shown, and
        // the loop ends once both rows have shown it and are back at -1 with no update running.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            for (int i = 0; i < 2; i++) {
                seen[i] |= (Integer) Screens.get(rows[i], "progress") != -1;
            }
            if (seen[0] && seen[1] && (Integer) Screens.get(europe, "progress") == -1 && !europe.feed.updating
                    && (Integer) Screens.get(world, "progress") == -1 && !world.feed.updating) {
                break;
            }
            Thread.yield();
        }
        assertTrue(seen[0] && seen[1]);
        assertEquals(-1, Screens.get(world, "progress"));
        // The new articles, as the row counts them, and their text and picture taken from their pages.
        assertEquals(2, world.feed.getNewCount());
        // The RDF feed has one item against World News's two.
        assertEquals(1, europe.feed.getNewCount());
        // Reads the stored content back into the feed before its first article is checked.
        new FeedStorage(world.feed, world.feed.context.storage).load(true);
        assertTrue(world.feed.content.getItem(0).content.contains("First paragraph of the first article."));
        assertArrayEquals(Files.readAllBytes(new File(folder, "pics/one.gif").toPath()), world.feed.content.getItem(0).image);

        // Details unfolds the changed articles under the row, and folds them again.
        // From the device's menu, on the row given the focus by the down key; the row keeps the focus.
        int height = world.getMinContentHeight(), w = nav.getWidth();
        // The folded row's pixels, kept to compare with the unfolded row.
        int[] title = pixels(world, w, height);
        s.key(Screens.keyOf(Canvas.DOWN));
        s.menu("Details");
        // Grows by one small-font line for each of the two new articles.
        assertEquals(height + 2 * world.smallFont.getHeight(), world.getMinContentHeight());
        int[] open = pixels(world, w, world.getMinContentHeight());
        // The widths are the same, so the first title.length pixels cover exactly the folded row's
        // height and must be unchanged.
        assertArrayEquals(title, Arrays.copyOf(open, title.length)); // the articles are listed under the title
        // More than one colour below the title shows that something was drawn there.
        assertTrue(Arrays.stream(open, title.length, open.length).distinct().count() > 1);
        s.menu("Details");
        assertEquals(height, world.getMinContentHeight());

        // An address that no longer gives a feed: its update fails, and the row can be updated again.
        byte[] rdf = Files.readAllBytes(new File(folder, "feeds/europe.rdf").toPath());
        // Served as HTML, so the next update finds no feed at this address.
        put("feeds/europe.rdf", "<html><body>Moved</body></html>");
        s.command(row(europe), "Update feeds");
        // Waits up to 10 seconds for each thread of a class whose name starts with
        // unnamed.LibraryActions, so the failed update has ended before the checks.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getName().startsWith("unnamed.LibraryActions")) {
                t.join(10000);
            }
        }
        // Puts the RDF feed back, because the folder and server are shared by every test in the
        // class.
        put("feeds/europe.rdf", rdf);
        assertFalse(europe.feed.updating);
        assertTrue(europe.error); // its title is drawn as failed
    }

    // ---- a feed opened as a book, asking first when stale
    @Test
    public void opensFeedAsBookAskingFirstWhenStale() throws Exception {
        Navigator nav = start(WORLD);
        FeedItem row = feedRow(nav, "World News");
        // Never updated: stale. Yes updates the feed, then its book opens.
        s.command(row(row), "Open");
        Form ask = (Form) s.waitFor(Form.class);
        // A feed never updated is stale, so Open first asks whether to update.
        assertEquals("Update", ask.getTitle());
        answer("Yes");
        ReaderScreen reader = (ReaderScreen) s.waitFor(ReaderScreen.class);
        assertEquals("World News", ((BookRecord) Screens.get(reader, "currentBook")).type);
        assertEquals(2, row.feed.getItemCount());
        // The book written from the feed is this .tmp file, named after the feed's title.
        File book = Screens.file("World News.tmp");
        assertTrue(book.exists());

        // Fresh: opens at once.
        s.command("Close");
        // Row 1 is World News, after the book Alpha.
        s.command(row(library().get(1)), "Open");
        s.waitFor(ReaderScreen.class);
        s.command("Close");

        // Stale again: No opens the book as it is.
        row.feed.content.creationDate = new Date(0);
        // With the creation date set to the epoch the content counts as stale again.
        s.command(row(library().get(1)), "Open");
        assertEquals("Update", ((Form) s.waitFor(Form.class)).getTitle());
        answer("No");
        reader = (ReaderScreen) s.waitFor(ReaderScreen.class);
        assertEquals("World News", ((BookRecord) Screens.get(reader, "currentBook")).type);
    }

    /** A feed last updated a month ago shows a full orange age bar, as any stale feed. */
    @Test
    public void ageBarOfFeedUpdatedLongAgo() throws Exception {
        FeedItem row = feedRow(start(WORLD), "World News");
        // Updates directly, without the screens, and must report success.
        assertTrue(row.feed.update(true, true, new FeedTest.Meter()));
        // Thirty days is 2,592,000,000 ms, more than Integer.MAX_VALUE, so 30L keeps the product
        // in long arithmetic.
        row.feed.content.creationDate = new Date(System.currentTimeMillis() - 30L * 24 * 3600 * 1000);
        row.setDisplayMode(1);
        int[] rgb = pixels(row, library().getWidth(), row.getMinContentHeight());
        // The alpha byte is masked off so that only the orange RGB value is compared.
        assertTrue(Arrays.stream(rgb).anyMatch(p -> (p & 0xffffff) == 0xff9624));
    }

    // ---- a book or feed deleted after a question
    @Test
    public void deletesBookOrFeedAfterAQuestion() throws Exception {
        Screens.book("b.prc", "Beta", "<p>b</p>");
        // Writing metadata creates b.mbp beside b.prc, which the next line checks.
        new AnnotationStore(FileStore.getInstance(), Screens.DIR + "b.prc", "Beta", 1).setMetaData(3, 0, new byte[1]);
        assertTrue(Screens.file("b.mbp").exists());
        Navigator nav = start(WORLD);
        assertEquals("[Alpha, Beta, World News]", rows(nav).toString());

        // No keeps the book; Yes deletes it with its .mbp.
        s.command(row(nav.get(1)), "Delete");
        // The question form holds one StringItem and nothing else.
        until(() -> texts(s.form()).equals("Delete this entry?|"));
        answer("No");
        // Still three rows plus the last one, so the book is kept.
        assertEquals(4, library().size());
        s.command(row(nav.get(1)), "Delete");
        answer("Yes");
        assertEquals("[Alpha, World News]", rows(library()).toString());
        assertFalse(Screens.file("b.prc").exists());
        assertFalse(Screens.file("b.mbp").exists());

        // A feed goes with the book written from it, also when it was updated after it was read.
        FeedItem row = feedRow(nav, "World News");
        // Opening a never-updated feed and answering Yes writes World News.tmp.
        s.command(row(row), "Open");
        answer("Yes");
        s.waitFor(ReaderScreen.class);
        s.command("Close");
        assertTrue(Screens.file("World News.tmp").exists());
        s.command(row(row), "Update feeds");
        // Waits until the update has ended.
        until(() -> row.feed.getNewCount() == 0 && !row.feed.updating);
        s.command(row(row), "Delete");
        answer("Yes");
        assertEquals("[Alpha]", rows(library()).toString());
        assertFalse(Screens.file("World News.tmp").exists());
        // Deleting the feed also removes its subscription record.
        assertEquals(0, RecordStoreManager.getInstance().listFeeds().size());

        // A book that is already gone cannot be deleted: its alert.
        assertTrue(Screens.file("a.prc").delete());
        s.command(row(nav.get(0)), "Delete");
        answer("Yes");
        // The alert's title is returned when it is dismissed.
        assertEquals("Cannot delete", s.dismiss());
    }

    // ---- books added since the library was built, imported
    @Test
    public void importShowsBooksAddedSinceTheLibraryWasBuilt() throws Exception {
        Navigator nav = start();
        // Added after the library was built, so the library does not list it yet.
        Screens.book("b.prc", "Beta", "<p>b</p>");
        s.command(nav.get(0), "Import");
        // The same navigator object now lists the imported book.
        assertEquals("[Alpha, Beta]", rows(nav).toString());
    }
}
