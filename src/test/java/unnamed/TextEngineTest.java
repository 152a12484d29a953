package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/** The HTML and text engine (lexer, name tables, scanner, parsers, styles). */
public class TextEngineTest {
    static FontFactory fonts = new FontFactory();
    static CommandInterpreter base;
    static Repository store;
    static String dir;

    @BeforeClass
    public static void device() {
        dir = StorageTest.onDevice("storage/text/");
        store = FileStore.getInstance();
        new File(TestDevice.root().getParentFile(), dir).mkdirs();
        FontWrapper font = fonts.createFont(FontFactory.proportionalFaceName, Font.SIZE_MEDIUM, false, false, false);
        base = new CommandInterpreter(fonts, new TextStyle(font, false, 0, 0xFFFFFF, 0, 0), (short) 1);
    }

    /** A book written by MobiWriter (UTF-8, 4096-byte records). */
    static BookPageReader book(String name, String html) throws Exception {
        MobiWriter w = new MobiWriter(store);
        w.appendText(html);
        w.write(dir + name, name);
        return new BookPageReader(new BookRecord(dir + name, store), store, StorageTest.NO_PID);
    }

    /**
     * The token stream: [text], <id attr=value ...> (start tag with its attributes), </id>, <id/>
     * (empty element), _ (white space or break).
     */
    static String tokens(ParserBase p, int from) {
        return tokens(p, from, false);
    }

    static String tokens(ParserBase p, int from, boolean sync) {
        p.seek(from, sync, base);
        StringBuffer sb = new StringBuffer();
        boolean[] end = new boolean[1], empty = new boolean[1];
        // The cap of 100000 tokens makes a parser that never returns 0 fail the assertion instead
        // of hanging the test.
        for (int t, n = 0; (t = p.next()) != 0 && n < 100000; n++) {
            if (t == 1) {
                sb.append('[').append(p.currentBuffer()).append(']');
            } else if (t == 2) {
                short id = p.tag(end, empty);
                sb.append(end[0] ? "</" : "<").append(id);
                // Attribute ids 1 to 148 are probed on start tags only. An end tag prints no
                // attributes.
                for (short a = 1; !end[0] && a < 149; a++) {
                    if (p.styleStack().textOf(a) != null) {
                        sb.append(' ').append(a).append('=').append(p.styleStack().textOf(a));
                    }
                }
                sb.append(empty[0] ? "/>" : ">");
            } else if (t == 3) {
                sb.append('_');
            }
        }
        return sb.toString();
    }

    // ---- HTML into tokens
    @Test
    public void htmlBecomesTokens() throws Exception {
        BookPageReader r = book("tokens.prc", "<?xml version=\"1.0\"?><!DOCTYPE html><html><head><title>T</title>"
                + "</head><BODY><!-- a <b> comment --><h1 align=\"center\">Caf&eacute; &#233;t&eacute;&amp;co</h1>"
                + "<p>One<br/>two <font size=+1 color='re&#100;'>x</font><img recindex=00001 >"
                + "<p>Next<ul><li>a<li>b</ul></body></html>");
        assertEquals("<1><49></49><2><7 51=center>[Café]_[é][té&][co]</7><31>[One]<32/>[two]_"
                + "<48 52=red 109=+1>[x]</48><50 58=00001/></31><31>[Next]<38><40>[a]</40><40>[b]</40></38></31></2></1>",
                tokens(new TextTokenizer(r), 0));
        r.close();
    }

    // ---- plain text into lines and paragraphs
    @Test
    public void plainTextBecomesLinesAndParagraphs() throws Exception {
        // Tabs stop every 8 columns ("One" plus 5 spaces). Lines break at 30 characters, and empty
        // or blank lines give <32/>.
        BookPageReader r = book("plain.prc", "Title line\n\nOne\ttwo\nthree\n  \n"
                + "A line that is longer than thirty characters\nend");
        assertEquals("<1><2>[Title line]_<32/>[One     two]_[three]_<32/>"
                + "[A line that is longer than thi][rty characters]_[end]</2></1>", tokens(new LineBreakParser(r), 0));
        r.close();
    }

    // ---- tokens across record ends, and cp1252
    @Test
    public void readsTokensAcrossRecordsAndCp1252() throws Exception {
        StringBuffer html = new StringBuffer("<html><body><p>");
        // a record ends inside each of these: in "lime", between the two bytes of \u00e9, in the entity
        String[] across = {"<font color=\"lime\">", "interrupt\u00e9d", "&eacute;"};
        // Before each piece there is only ASCII, so chars equal bytes until the é. "lime" starts
        // at 4081+13=4094, and the é lands on bytes 8191-8192. The entity needs -1 for the extra
        // byte of the earlier é.
        int[] target = {4096 - 15, 8192 - 10, 12288 - 4 - 1}; // (in chars: \u00e9 is 2 bytes)
        for (int i = 0; i < across.length; i++) {
            // "z " adds two chars, so padding stops at target-1 or target. The single space then
            // makes it exactly target.
            while (html.length() < target[i] - 1) {
                html.append("z ");
            }
            html.append(html.length() < target[i] ? " " : "").append(across[i]).append(' ');
        }
        BookPageReader r = book("across.prc", html.append("</font>").toString());
        TextTokenizer p = new TextTokenizer(r);
        String t = tokens(p, 0);
        // Drops the padding words so only the pieces across record ends are compared.
        t = t.replaceAll("(\\[z\\]_)+", "");
        assertEquals("<1><2><31><48 52=lime>_[interrupt\u00e9d]_[\u00e9]_</48>", t);

        // the offset after a token is where it ends in the book (in bytes)
        p.seek(0, false, base);
        while (p.next() != 1 || !p.currentBuffer().toString().startsWith("interrupt")) {
        }
        // Everything before "interrupt" is ASCII, so its char index is its byte index. 12 is the
        // 11 UTF-8 bytes of "interruptéd" plus one.
        assertEquals(html.toString().indexOf("interrupt") + 12, p.position());
        r.close();

        // &#151; is taken as the cp1252 character at that code, so it gives the same U+2014 as
        // &#8212;.
        byte[] text = "<body><p>\u201cQuoted\u201d \u2013 \u20ac5 &#151; &#8212;</p>".getBytes("Cp1252");
        r = new BookPageReader(new BookRecord(put("cp1252.pdb", palmDoc(text)), store), store, StorageTest.NO_PID);
        assertEquals("<2><31>[\u201cQuoted\u201d]_[\u2013]_[\u20ac5]_[\u2014]_[\u2014]</31>", tokens(new TextTokenizer(r), 0));
        r.close();
    }

    // ---- styles from tags and attributes
    @Test
    public void stylesFollowTagsAndAttributes() throws Exception {
        BookPageReader r = book("styles.prc", "<body><h1>H</h1><b>B</b><i>I</i><big>G</big><small>S</small><sub>D</sub>"
                + "<sup>U</sup><tt>M</tt><u><tt>W</tt></u><font color=\"#00f\">C</font><font color=#1a2b3c>E</font><font color=Lime>L</font>"
                + "<font size=+1>F</font><center>Z</center><p align=right width=\"50%\">P</p><p width=2em>Q</p>"
                + "<img width=12pt align=absmiddle><p valign=middle>T</p>");
        TextTokenizer p = new TextTokenizer(r);
        p.seek(0, false, base);
        // each text with its style: font size (8 small, 0 medium, 16 large), b bold, i italic, m monospace,
        // v/^ lowered/raised, #colour, @alignment (2 right, 3 centre); each start tag's attributes as
        // id:value (hex; 0x20000000 percent, 0x10000000 em, 0x40000000 relative)
        StringBuffer sb = new StringBuffer();
        boolean[] end = new boolean[1], empty = new boolean[1];
        for (int t; (t = p.next()) != 0; ) {
            if (t == 1) {
                TextStyle s = p.currentStyle().style;
                sb.append(p.currentBuffer()).append(s.font.getSize()).append(s.font.isBold() ? "b" : "")
                        .append(s.font.isItalic() ? "i" : "").append(s.font.font.getFace() == Font.FACE_MONOSPACE ? "m" : "")
                        .append(s.font.isUnderlined() ? "u" : "")
                        .append(s.offset > 0 ? "v" : s.offset < 0 ? "^" : "")
                        .append(s.originX != 0 ? "#" + Integer.toHexString(s.originX) : "")
                        .append(p.currentStyle().mode != 1 ? "@" + p.currentStyle().mode : "").append(' ');
            } else if (t == 2 && p.tag(end, empty) > 0 && !end[0]) {
                StyleStack a = p.styleStack();
                for (short id = 51; id < 149; id++) {
                    if (a.textOf(id) != null) {
                        sb.append(id).append(':').append(Integer.toHexString(a.valueOf(id))).append(' ');
                    }
                }
            }
        }
        // #00f widens to 0000ff and Lime is ff00. size=+1 is 0x40000000|1, 50% is 0x20000000|0x32,
        // 2em is 0x10000000|2, and 12pt is a bare c.
        assertEquals("H16 B0b I0i G16 S8 D8v U8^ M0m W0mu 52:ff C0#ff 52:1a2b3c E0#1a2b3c 52:ff00 L0#ff00 109:40000001 F16 "
                + "Z0@3 51:13 54:20000032 P0@2 54:10000002 Q0 51:1b 54:c 91:1 T0 ", sb.toString());
        r.close();
    }

    // ---- XML with entities
    @Test
    public void readsXmlWithEntities() {
        XmlTokenizer x = new XmlTokenizer(new StreamTextReader("<?xml version=\"1.0\"?><rss><channel>"
                + "<title>News &amp; more</title><item><title>&lt;b&gt; &#233;t&#xE9; &eacute; &bogus;</title>"
                + "<link href=\"http://x/?a=1&amp;b=2\"/></item></channel></rss>"), true);
        StringBuffer sb = new StringBuffer();
        while (x.next()) {
            sb.append(x.tagName).append(x.level).append('=').append(x.getText()).append('|');
            if (x.getAttribute("href") != null) {
                sb.append(x.getAttribute("href")).append('|');
            }
        }
        assertEquals("rss1=|channel2=|title3=News & more|item3=|title4=<b> été é &bogus;|link4=|http://x/?a=1&b=2|",
                sb.toString());
    }

    // ---- patterns matched in pieces
    @Test
    public void matchesPatternsFedInPieces() {
        // The second argument makes case matter and the third asks for whole words. A partial
        // match carries over from one piece to the next.
        assertEquals("[false, true]", feed(new PatternMatcher("Needle", false, false), "hay ne", "EDLE stack"));
        assertEquals("[false, false]", feed(new PatternMatcher("Needle", true, false), "hay ne", "EDLE stack"));
        assertEquals("[false, true]", feed(new PatternMatcher("Needle", true, false), "hay Nee", "dle"));
        assertEquals("[false]", feed(new PatternMatcher("cat", false, true), " concatenate "));
        assertEquals("[false, true]", feed(new PatternMatcher("cat", false, true), " the ca", "t, sat"));
        // After the third "a" fails the partial match, matching restarts inside it, so "aaab"
        // still finds "aab".
        assertEquals("[true]", feed(new PatternMatcher("aab", true, false), "aaab"));
    }

    static String feed(PatternMatcher m, String a) {
        return "[" + m.matchSequence(new TextBuffer(a)) + "]";
    }

    static String feed(PatternMatcher m, String a, String b) {
        return "[" + m.matchSequence(new TextBuffer(a)) + ", " + m.matchSequence(new TextBuffer(b)) + "]";
    }

    // ---- rules and edge cases

    @Test
    public void expandsEveryTabToItsColumn() throws Exception {
        // a line continues the column count of the lines before it in its paragraph
        BookPageReader r = book("tabs.prc", "a\tb\tc\n\td\n");
        // The column count runs on across the line break. "a       b       c" ends at 17 and the
        // break counts one, so the tab fills to 24 with 6 spaces.
        assertEquals("<1><2>[a       b       c]_[      d]_</2></1>", tokens(new LineBreakParser(r), 0));
        r.close();
    }

    @Test
    public void skipsWhatItDoesNotKnowAndResumesInside() throws Exception {
        String html = "<html><body><foo x=1>t</foo><p bogus=\"a>b\" nowrap align=LEFT>&bogus; &#x41; &#150;&lt;"
                + "<span>\u00e9\u00e9 word</span> a < b<br /></p></body></html>";
        BookPageReader r = book("skip.prc", html);
        TextTokenizer p = new TextTokenizer(r);
        assertEquals("<1><2>[t]<31 51=LEFT>[&bogus;]_[&#x41;]_[\u2013<]<37>[\u00e9\u00e9]_[word]</37>_[a]_[<]_[b]<32/></31></2></1>",
                tokens(p, 0));
        // a UTF-8 book counts positions in bytes
        p.seek(0, false, base);
        while (p.next() != 1 || !"word".equals(p.currentBuffer().toString())) {
        }
        // Each of the two é adds one byte over its char. Bytes minus chars is therefore 2, and the
        // position after "word" is the byte index of "</span>".
        assertEquals(html.getBytes("UTF-8").length - html.length() + html.indexOf("</span>"), p.position());
        // from the middle of a word: inside html and body, from the space before the next tag on
        int from = new String(html.getBytes("UTF-8"), "ISO-8859-1").indexOf("<span>") + 8;
        assertEquals("_[word]_[a]_[<]_[b]<32/></2></1>", tokens(p, from, true));
        r.close();
    }

    @Test
    public void searchModesGiveWordsSpacesAndEntities() throws Exception {
        BookPageReader r = book("search.prc", "<p class=\"x\">Two  w&ouml;rds</p>\n<br/>");
        EntityAwareScanner s = new EntityAwareScanner(r);
        s.setMode(ScanModes.HTML);
        // In the output, 17 is a word, 18 a space and 16 an entity.
        assertEquals("17:Two 18 17:w 16:&ouml; 17:rds 18 ", scan(s));
        s.setMode(ScanModes.PLAIN_TEXT);
        assertEquals("17:<p 18 17:class=\"x\">Two 18 17:w&ouml;rds</p> 18 17:<br/> ", scan(s));
        // decode joins the segments left in nodes, so the two quotes split over two segments still
        // enclose "red".
        s.clearNodes(); // a quoted value whose opening quote ended the first segment
        s.nodes.addElement(new TextBuffer("\""));
        s.nodes.addElement(new TextBuffer("red\""));
        TextBuffer value = new TextBuffer();
        s.decode(value, false, true);
        assertEquals("red", value.toString());
        r.close();
    }

    static String scan(EntityAwareScanner s) {
        s.seekTo(0);
        StringBuffer sb = new StringBuffer();
        int[] rule = new int[1], id = new int[1];
        while (s.scan(rule) == 0) {
            if (s.nextToken(rule[0], id)) {
                TextBuffer t = new TextBuffer();
                s.decode(t, false, false);
                sb.append(id[0]).append(id[0] == 18 ? " " : ":" + t + " ");
            }
        }
        return sb.toString();
    }

    // ---- helpers

    static String put(String name, byte[] data) throws Exception {
        FileOutputStream o = new FileOutputStream(new File(TestDevice.root().getParentFile(), dir + name));
        o.write(data);
        o.close();
        return dir + name;
    }

    /** A PalmDOC book (TEXtREAd, cp1252, uncompressed) with one text record. */
    static byte[] palmDoc(byte[] text) throws Exception {
        // 78 bytes of PDB header, two 8-byte record entries, 2 pad bytes and the 16-byte PalmDOC
        // record 0. The text starts at 112.
        byte[] h = new byte[78 + 16 + 2 + 16];
        h[0] = 'c';
        System.arraycopy("TEXtREAd".getBytes(), 0, h, 60, 8);
        // Record count is 2, and the entries put record 0 at 96 and the text at 112.
        h[77] = 2;
        h[81] = 96;
        h[89] = 112;
        h[93] = 1;
        h[96 + 1] = 1; // no compression
        // Only the low 16 bits of the length are written, so text over 65535 bytes wraps.
        h[96 + 6] = (byte) (text.length >> 8);
        h[96 + 7] = (byte) text.length;
        // One text record, with a record size of 0x1000 = 4096 bytes.
        h[96 + 9] = 1;
        h[96 + 10] = 0x10;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(h);
        o.write(text);
        return o.toByteArray();
    }
}
