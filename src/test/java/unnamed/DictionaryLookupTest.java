package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A dictionary book written here byte by byte (PDB, record 0 with the index fields,
 * INDX/TAGX/IDXT records, an inflection sub-index and its CNCX record), looked up through
 * Dictionary and walked through EntryLoader, on MicroEmulator's file system.
 */
public class DictionaryLookupTest {
    /**
     * Entries are split by <hr/>; entry() measures each up to the next <hr/>, the last to the end
     * of TEXT.
     */
    static final String TEXT = "<html><body><b>apple</b> a fruit.<hr/><b>banana</b> a long fruit.<hr/>"
            + "<b>cherry</b> a small fruit.<hr/><b>grape</b> a vine fruit.<hr/><b>lemon</b> a sour fruit.</body></html>";
    static final String[] WORDS = {"apple", "banana", "cherry", "grape", "lemon"};
    /**
     * The same file writeBook creates under TestDevice.root(), seen through the "c/" root.
     */
    static final String PATH = "c/MyStuff/ebooks/h1b-dict.prc";

    @BeforeClass
    public static void writeBook() throws IOException {
        // The device is started before FileStore is given its roots.
        TestDevice.start();
        FileStore.setRoots(new String[] {"c/"});
        FileStore.setHomeDir("c/MyStuff/ebooks/");
        File f = new File(TestDevice.root(), "MyStuff/ebooks/h1b-dict.prc");
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(dictionaryBook());
        out.close();
    }

    @Test
    public void looksUpHeadwordAndWalksIndex() throws Exception {
        Repository store = FileStore.getInstance();
        // 9 matches the input language written into record 0, so this dictionary is searched.
        IndexEntry[] hits = only(new Dictionary(store).lookup("banana", 9));
        assertEquals(1, hits.length);
        assertEquals(PATH, hits[0].bookPath);
        assertEquals("Test Dictionary", hits[0].bookTitle);
        assertEquals("banana", hits[0].text);
        // Positions are offsets of the <b> tag in TEXT, e.g. 12 for apple.
        assertEquals(TEXT.indexOf("<b>banana"), hits[0].position);
        assertEquals(9, hits[0].getInputLanguage());
        // 7 is the output language given to record0.
        assertEquals(7, hits[0].getOutputLanguage());

        ChunkSource src = store.openEntry(PATH);
        MobiHeader header = new MobiHeader(src.readHeader(), src.readChunk(0));
        IndexSearcher index = new IndexSearcher(src, header.ncxIndex);
        index.openSubIndex(header.inflectionIndex);
        EntryLoader loader = new EntryLoader(PATH, header, index);
        IndexEntry e = loader.findFirst();
        for (int i = 0; i < WORDS.length; i++) {
            assertEquals(WORDS[i], e.text);
            assertEquals(TEXT.indexOf("<b>" + WORDS[i]), e.position);
            // hasEntry() is false only after the last word.
            assertEquals(i < WORDS.length - 1, loader.hasEntry());
            e = loader.findNext();
        }
        // findNext() past the last entry gives null.
        assertNull(e);
        // A prefix finds the first headword that starts with it.
        assertEquals("grape", loader.findByName("gr").text);
        assertEquals("cherry", loader.findByName("c").text);
        src.disconnect();
    }

    @Test
    public void inflectionsLanguageAndMisses() throws Exception {
        Dictionary dict = new Dictionary(FileStore.getInstance());
        // the sub-index maps the ending "ies" to "y" and "s" to nothing
        IndexEntry[] hits = only(dict.lookup("cherries", 9));
        assertEquals(1, hits.length);
        assertEquals("cherry", hits[0].text);
        assertEquals(TEXT.indexOf("<b>cherry"), hits[0].position);
        assertEquals("apple", only(dict.lookup("apples", 9))[0].text);
        assertEquals(0, only(dict.lookup("melon", 9)).length);
        // another language skips the dictionary, or is refused when it is named
        assertEquals(0, only(dict.lookup("banana", 12)).length);
        BookRecord book = new BookRecord(PATH, FileStore.getInstance());
        assertEquals("lemon", dict.lookupIn("lemon", 9, book)[0].text);
        try {
            // A named dictionary in another language throws rather than returning nothing.
            dict.lookupIn("lemon", 12, book);
            fail();
        } catch (DictionaryException expected) {
        }
    }

    /**
     * The timeout turns a walk that never ends into a failure instead of a hang.
     */
    @Test(timeout = 20000)
    public void damagedRecordsAndLigatures() throws Exception {
        // a headword without a text position (no tag 1) is at -1
        byte[][] recs = dictionaryRecords();
        // Control byte 2 carries only tag 2 (mask 0x02), so apple gets a length and no start.
        recs[3] = indx(0, 3, 0, 0, null, new byte[][] {cat(key("apple"), new byte[] {2}, varint(9)), entry(1), entry(2)}, null);
        IndexSearcher index = new IndexSearcher(chunks(recs), 2);
        assertEquals(-1, new EntryLoader(PATH, new MobiHeader(null, recs[0]), index).findFirst().position);

        // a read error on the neighbour entry (apple's IDXT offset past the record's end) ends the walk
        recs = dictionaryRecords();
        // Offset 20 of an INDX record holds its IDXT offset, as indx() writes it.
        int idxt = StorageTest.readInt(recs[3], 20);
        // The two bytes after "IDXT" are the first entry's offset; 0xFFFF lies past the record.
        recs[3][idxt + 4] = recs[3][idxt + 5] = (byte) 0xFF;
        int[] pos = new int[2];
        assertTrue(new IndexSearcher(chunks(recs), 2).search("banana", pos, false, true));
        assertEquals(1, pos[1]);

        // an index record that cannot be read is not taken from the record read before it, also when asked again
        recs = dictionaryRecords();
        // chunks() returns null for this record, the one holding grape and lemon.
        recs[4] = null;
        index = new IndexSearcher(chunks(recs), 2);
        // The first argument counts index records from 1, so 1 is record 3 and 2 is record 4.
        assertEquals("cherry", index.readString(1, 2));
        // Asked twice, so the second failure cannot come from a copy kept after the first.
        for (int i = 0; i < 2; i++) {
            try {
                index.readString(2, 0);
                fail();
            } catch (ParseException expected) {
            }
        }

        // the inflection text record cannot be read: no hit
        recs = dictionaryRecords();
        // Record 7 is the CNCX holding "y".
        recs[7] = null;
        index = new IndexSearcher(chunks(recs), 2);
        // The sub-index records themselves are intact, so opening still succeeds.
        assertTrue(index.openSubIndex(5));
        java.util.Vector hits = new java.util.Vector();
        assertFalse(index.searchAll("cherries", hits, true));
        assertEquals(0, hits.size());

        // two ligatures for N: the first one counts, so "BNN" is "banana"
        recs = dictionaryRecords();
        // Offset 44 gets where the appended LIGT block starts, which is the record's present
        // length; offset 48 gets its 3 entries.
        put(recs[2], 44, recs[2].length);
        put(recs[2], 48, 3);
        // Each entry is a char, 0, then two chars: B gives "ba" and the first N gives "na", so
        // "BNN" reads "banana".
        recs[2] = cat(recs[2], "LIGT".getBytes("ISO-8859-1"), new byte[] {'B', 0, 'b', 'a', 'N', 0, 'n', 'a', 'N', 0, 'x', 'x'});
        pos = new int[2];
        assertTrue(new IndexSearcher(chunks(recs), 2).search("BNN", pos, true, false));
        assertArrayEquals(new int[] {1, 1}, pos);
    }

    /** The records as a chunk source; a null record cannot be read. */
    static ChunkSource chunks(final byte[][] recs) {
        return new ChunkSource() {
            public byte[] readHeader() { return null; }
            public byte[] readChunk(int i) { return recs[i]; }
            public int getContentLength() { return 0; }
            public int getRecordCount() { return recs.length; }
            public void disconnect() { }
        };
    }

    /** The hits from this test's book (other tests may leave dictionaries in c/). */
    static IndexEntry[] only(IndexEntry[] hits) {
        // Other dictionaries on the device could add hits, so only this book's are kept.
        java.util.List<IndexEntry> mine = new java.util.ArrayList<IndexEntry>();
        for (IndexEntry e : hits) if (PATH.equals(e.bookPath)) mine.add(e);
        return mine.toArray(new IndexEntry[0]);
    }

    // ---- the book's bytes ----

    static byte[] dictionaryBook() throws IOException {
        return StorageTest.pdb("TestDict", "BOOKMOBI", dictionaryRecords());
    }

    /** Records: 0 header, 1 text, 2-4 orthographic index, 5-6 inflection sub-index, 7 its CNCX. */
    static byte[][] dictionaryRecords() throws IOException {
        // 4 bytes of "ORDT", then 256 entries; bytes 32 to 255 map to themselves, the rest stay 0.
        byte[] ordt = new byte[260];
        ordt[0] = 'O'; ordt[1] = 'R'; ordt[2] = 'D'; ordt[3] = 'T';
        for (int b = 32; b < 256; b++) ordt[4 + b] = (byte) b;
        // entry() uses control byte 3, which sets masks 0x01 and 0x02: tag 1 start and tag 2
        // length.
        byte[] tagx = tagx(new int[][] {{1, 1, 0x01}, {2, 1, 0x02}, {25, 1, 0x04}});
        byte[][] recs = new byte[8][];
        recs[1] = TEXT.getBytes("ISO-8859-1");
        // Two index records: the first ends at "cherry" with 3 entries, the second at "lemon" with
        // 2; 5 in all.
        recs[2] = indx(0, 2, 5, 0, tagx, new byte[][] {masterEntry("cherry", 3), masterEntry("lemon", 2)}, ordt);
        recs[3] = indx(0, 3, 0, 0, null, new byte[][] {entry(0), entry(1), entry(2)}, null);
        recs[4] = indx(0, 2, 0, 0, null, new byte[][] {entry(3), entry(4)}, null);
        byte[] subTagx = tagx(new int[][] {{7, 2, 0x01}});
        // Type 2 with one CNCX record, which is record 7.
        recs[5] = indx(2, 1, 2, 1, subTagx, new byte[][] {masterEntry("s", 2)}, null);
        // Control byte 1 selects tag 7, which has two values per entry.
        recs[6] = indx(2, 2, 0, 0, null, new byte[][] {
            cat(key("ies"), new byte[] {1}, varint(1), varint(0)),
            cat(key("s"), new byte[] {1}, varint(0), varint(1))}, null);
        recs[7] = "y".getBytes("ISO-8859-1"); // the "ies" text ends at the record's end
        // The orthographic index starts at record 2, the inflection index at 5; the languages are
        // 9 in and 7 out.
        recs[0] = record0("Test Dictionary", recs[1].length, 2, 5, 9, 7);
        return recs;
    }

    /** An index entry of the orthographic index: start and length in the text. */
    static byte[] entry(int i) throws IOException {
        int start = TEXT.indexOf("<b>" + WORDS[i]);
        int end = TEXT.indexOf("<hr/>", start);
        // Apple starts at 12; its <hr/> is at 33, so the length is 21.
        return cat(key(WORDS[i]), new byte[] {3}, varint(start), varint((end < 0 ? TEXT.length() : end) - start));
    }

    static byte[] key(String k) throws IOException {
        // One length byte, so a key is at most 255 bytes.
        return cat(new byte[] {(byte) k.length()}, k.getBytes("ISO-8859-1"));
    }

    static byte[] masterEntry(String lastKey, int count) throws IOException {
        // Control byte 0, then the number of entries the record holds.
        return cat(key(lastKey), new byte[] {0, (byte) count});
    }

    /** TAGX with one control byte: {tag, values per entry, mask}, then the end flag. */
    static byte[] tagx(int[][] tags) {
        // A 12-byte header, 4 bytes per tag and 4 for the end entry: 3 tags make 28 bytes.
        byte[] t = new byte[12 + 4 * (tags.length + 1)];
        // "TAGX" in ASCII, big-endian.
        put(t, 0, 0x54414758);
        put(t, 4, t.length);
        put(t, 8, 1);
        for (int i = 0; i < tags.length; i++) {
            t[12 + 4 * i] = (byte) tags[i][0];
            t[13 + 4 * i] = (byte) tags[i][1];
            t[14 + 4 * i] = (byte) tags[i][2];
        }
        // The last byte set to 1 marks the end entry.
        t[t.length - 1] = 1;
        return t;
    }

    /** An INDX record: 192-byte header, TAGX (master only), entries, IDXT, then tail (ORDT). */
    static byte[] indx(int type, int count, int total, int cncx, byte[] tagx, byte[][] entries, byte[] tail) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The header starts zeroed; its fields are written by put() once the body is complete.
        body.write(new byte[192]);
        if (tagx != null) body.write(tagx);
        int[] offsets = new int[entries.length];
        for (int i = 0; i < entries.length; i++) {
            offsets[i] = body.size();
            body.write(entries[i]);
        }
        int idxt = body.size();
        body.write("IDXT".getBytes("ISO-8859-1"));
        for (int i = 0; i < offsets.length; i++) {
            // Offsets are two bytes, big-endian, so entries must start below 65536.
            body.write(offsets[i] >> 8);
            body.write(offsets[i]);
        }
        // With no tail, the ORDT offset stays 0.
        int ordt = tail != null ? body.size() : 0;
        if (tail != null) body.write(tail);
        byte[] r = body.toByteArray();
        // "INDX" in ASCII.
        put(r, 0, 0x494E4458);
        put(r, 4, 192);
        put(r, 8, type);
        put(r, 20, idxt);
        put(r, 24, count);
        put(r, 28, 1252);
        put(r, 36, total);
        put(r, 40, ordt);
        put(r, 52, cncx);
        return r;
    }

    /** PalmDOC header and a version 3 MOBI header with the orthographic and inflection index. */
    static byte[] record0(String title, int textLength, int orth, int infl, int inLang, int outLang) throws IOException {
        // The title starts at 248 (16 + 232) and is followed by 2 spare bytes.
        byte[] r = new byte[16 + 232 + title.length() + 2];
        r[1] = 1;
        put(r, 4, textLength);
        r[9] = 1;
        r[10] = 0x10;
        // "MOBI" in ASCII.
        put(r, 16, 0x4D4F4249);
        put(r, 20, 232);
        put(r, 24, 2);
        put(r, 28, 1252);
        put(r, 32, 0x1234);
        put(r, 36, 3);
        put(r, 40, orth);
        put(r, 44, infl);
        // Nine fields, 48 to 80, set to -1.
        for (int o = 48; o < 84; o += 4) put(r, o, -1);
        // Where the title starts; its length follows at 88.
        put(r, 84, 248);
        put(r, 88, title.length());
        put(r, 92, inLang);
        put(r, 96, inLang);
        put(r, 100, outLang);
        put(r, 108, 8);
        System.arraycopy(title.getBytes("ISO-8859-1"), 0, r, 248, title.length());
        return r;
    }

    /** Forward variable-width integer: 7 bits a byte, the high bit marks the last byte. */
    static byte[] varint(int v) {
        int n = 1;
        while ((v >>> (7 * n)) != 0) n++;
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) ((v >>> (7 * (n - 1 - i))) & 0x7F);
        // 300 gives 0x02, 0xAC.
        b[n - 1] |= (byte) 0x80;
        return b;
    }

    static byte[] cat(byte[]... parts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p);
        return out.toByteArray();
    }

    static void put(byte[] b, int off, int v) {
        // Big-endian, the high byte first.
        b[off] = (byte) (v >> 24);
        b[off + 1] = (byte) (v >> 16);
        b[off + 2] = (byte) (v >> 8);
        b[off + 3] = (byte) v;
    }
}
