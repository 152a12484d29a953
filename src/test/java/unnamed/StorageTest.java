package unnamed;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/** Books and their .mbp in MicroEmulator's file system, as the program uses them. */
public class StorageTest {
    static Repository store;
    static String dir; // the ebooks folder, as the program names it

    /**
     * A provider with no password, hint or hash, and status -1.
     */
    static final CredentialProvider NO_PID = new CredentialProvider() {
        public String requestPassword() { return null; }
        public int getStatus() { return -1; }
        public String getHint() { return null; }
        public String readPasswordHash() { return null; }
    };

    @BeforeClass
    public static void device() {
        dir = onDevice("storage/");
        store = FileStore.getInstance();
        // Files left by an earlier run are removed, so the assertions about listing and .mbp files
        // start from an empty folder.
        delete(file(dir)); // books and .mbp files of an earlier run
    }

    /** The device up and the file store set as MainMidlet sets it; the folder named under the ebooks folder. */
    static String onDevice(String folder) {
        TestDevice.start();
        StoragePaths paths = new StoragePaths();
        FileStore.setRoots(paths.getSearchPaths());
        FileStore.setHomeDir(paths.getDefaultRoot());
        return paths.getDefaultRoot() + folder;
    }

    static void delete(File f) {
        File[] files = f.listFiles();
        for (int i = 0; files != null && i < files.length; i++) delete(files[i]);
        f.delete();
    }

    // ---- the book list: title, type, size and read position
    @Test
    public void listsBooksWithTitleTypeSizeAndReadPosition() throws Exception {
        String mobi = writeMobi("list/a.prc", "Alpha Book", "<p>alpha</p>");
        String doc = put("list/b.pdb", palmDoc("Beta", 1, new byte[][] {"plain".getBytes()}, 5));
        // The first value given to setMetaData is what getPageCount reads back as the read
        // position.
        new AnnotationStore(store, mobi, "Alpha Book", 1).setMetaData(7, 0, new byte[1]);

        Vector entries = store.getEntries();
        assertTrue(entries.contains(mobi));
        assertTrue(entries.contains(doc));
        // A .mbp next to a book is not listed as a book.
        assertFalse(entries.contains(dir + "list/a.mbp"));

        BookRecord a = new BookRecord(mobi, store);
        assertEquals("Alpha Book", a.type);
        assertTrue(a.isTiny()); // MOBI type 2: a book
        assertEquals(file(mobi).length(), a.length);
        // "<p>alpha</p>" is 12 bytes.
        assertEquals(12, a.level); // text length
        assertEquals(7, a.getPageCount()); // read position from the .mbp
        BookRecord b = new BookRecord(doc, store);
        assertEquals("Beta", b.type);
        assertEquals(3, b.category); // PalmDOC
        assertEquals(0, b.getPageCount()); // no .mbp yet
    }

    // ---- pages read plain and compressed, in UTF-8 (chars cut at record ends) and cp1252
    @Test
    public void readsPagesUncompressedAndCompressedInUtf8AndCp1252() throws Exception {
        // chars cut at both record boundaries
        StringBuffer sb = new StringBuffer("<p>");
        for (int k = 1; k <= 2; k++) {
            while (sb.toString().getBytes("UTF-8").length < k * 4096 - 1) sb.append('x');
            sb.append("\u20ac \u201cGr\u00fc\u00dfe\u201d \u2014 ");
        }
        String html = sb.append("end</p>").toString();
        String path = writeMobi("read/utf8.prc", "UTF-8 book", html);
        assertEquals(html, readText(path));
        // a text position maps to its char on the page and back, also where a record starts inside a char
        int at = 4096 + 6; // "Gr" after the cut euro sign, a space and the opening quote
        assertEquals('G', html.getBytes("UTF-8")[at]);
        BookPageReader reader = new BookPageReader(new BookRecord(path, store), store, NO_PID);
        BookPageReader.PageText p = reader.getPage(at);
        assertEquals('G', p.text[p.position]);
        assertEquals(at, p.charLengths.byteOffset(p.offset, p.position));
        // Position 4096 falls inside the cut euro sign, and it maps to the first char of its page.
        assertEquals(0, reader.getPage(4096).position);
        reader.close();

        byte[][] recs = records(file(path));
        // About 8.2 KB of UTF-8 makes two full 4096-byte records and a shorter third one.
        assertEquals(4, recs.length); // record 0 and three text records
        byte[][] packed = new byte[recs.length][];
        packed[0] = recs[0];
        // Byte 1 of record 0 is the low byte of the compression type.
        packed[0][1] = 2; // PalmDOC compression
        for (int i = 1; i < recs.length; i++) {
            byte[] r = recs[i];
            // Going by the code, the text ends before the trailing bytes, whose count is the last
            // byte's low four bits plus that byte itself. Only the text is compressed, and the
            // trailing bytes are copied unchanged.
            int n = r.length - 1 - (r[r.length - 1] & 0xF); // text bytes before the trailing entry
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            o.write(compress(r, n));
            o.write(r, n, r.length - n);
            packed[i] = o.toByteArray();
        }
        assertEquals(html, readText(put("read/utf8z.prc", pdb("UTF-8 packed", "BOOKMOBI", packed))));

        StringBuffer tb = new StringBuffer();
        while (tb.length() < 9000) tb.append("\u201cQuoted\u201d \u2013 \u20ac5 \u2026 \u2018it\u2019s\u2019 \u0152uvre\u2122. ");
        String text = tb.toString();
        // windows-1252 uses one byte per char, so the 9000 to about 9040 chars fill two 4096-byte
        // chunks and part of a third.
        byte[] bytes = text.getBytes("windows-1252");
        byte[][] chunks = new byte[3][];
        for (int i = 0; i < 3; i++) {
            chunks[i] = new byte[Math.min(4096, bytes.length - i * 4096)];
            System.arraycopy(bytes, i * 4096, chunks[i], 0, chunks[i].length);
        }
        assertEquals(text, readText(put("read/cp1252.pdb", palmDoc("cp1252", 1, chunks, bytes.length))));
        for (int i = 0; i < 3; i++) chunks[i] = compress(chunks[i], chunks[i].length);
        assertEquals(text, readText(put("read/cp1252z.pdb", palmDoc("cp1252 packed", 2, chunks, bytes.length))));
    }

    // ---- the cover thumbnail
    @Test
    public void givesTheCoverThumbnail() throws Exception {
        // without EXTH the first image is taken, and one this small gives no thumbnail
        String plain = writeMobi("cover/c.prc", "Cover", "<p>text</p>", gif(10, 10), gif(64, 48));
        // The first image, 10 by 10, is too small, so no thumbnail is given.
        assertNull(new BookRecord(plain, store).loadPage(new ThumbnailGenerator(), new Point(30, 30)));

        // EXTH 202 names the second image
        byte[][] recs = records(file(plain));
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // 224 is record 0's 16 bytes plus the 208-byte MOBI header, so the EXTH block goes right
        // after the header.
        o.write(recs[0], 0, 224);
        // The block is 24 bytes: tag, length 24, one entry, then entry 202 of length 12 with value
        // 1, the second image counted from 0.
        o.write(new byte[] {'E', 'X', 'T', 'H', 0, 0, 0, 24, 0, 0, 0, 1, 0, 0, 0, (byte) 202, 0, 0, 0, 12, 0, 0, 0, 1});
        o.write(recs[0], 224, recs[0].length - 224);
        recs[0] = o.toByteArray();
        putInt(recs[0], 0x14, 208); // header length: EXTH follows the header
        // The title moves by the 24 inserted bytes, from 224 to 248.
        putInt(recs[0], 0x54, 248); // title after EXTH
        recs[0][0x83] = 0x40; // EXTH present
        String path = put("cover/exth.prc", pdb("Cover", "BOOKMOBI", recs));
        BookRecord book = new BookRecord(path, store);
        assertEquals("Cover", book.type);
        Thumbnail t = book.loadPage(new ThumbnailGenerator(), new Point(30, 30));
        assertNotNull(t);
        // 64 by 48 at every third pixel gives 21 by 16.
        assertEquals(21, t.getWidth()); // every third pixel
        assertEquals(16, t.getHeight());
        assertTrue(t.isDownScaled()); // reduced to fit
    }

    // ---- bookmarks, notes, highlights and read position kept in the .mbp
    @Test
    public void keepsBookmarksNotesHighlightsAndPositionInTheMbp() throws Exception {
        String path = writeMobi("notes/n.prc", "Notes", "<p>some text</p>");
        AnnotationStore db = new AnnotationStore(store, path, "Notes", 1);
        assertTrue(db.addRecord(0, 100, "page one", new byte[] {1}));
        assertTrue(db.addRecordPair(200, 300, 200, "excerpt", "my note", new byte[] {2}));
        assertTrue(db.insertRecord(400, 420, 400, 20, "marked", new byte[] {3}, 0xFF8000));
        assertTrue(db.setMetaData(250, 5, new byte[] {4}));
        assertTrue(new File(TestDevice.root().getParentFile(), dir + "notes/n.mbp").exists());

        db = new AnnotationStore(store, path, "Notes", 1);
        // setMetaData's first value is read back through getRecordCount, and its second through
        // getFlags.
        assertEquals(250, db.getRecordCount());
        assertEquals(5, db.getFlags());
        assertEquals(4, db.getData()[0]);
        Annotation[] items = db.getItems();
        // Each entry is shown as label/type: a bookmark is type 1, a note 2, a highlight 4.
        assertEquals("[page one/1, my note/2, marked/4]", describe(items));
        assertEquals(0xFF8000, items[2].getBackgroundColor());
        assertEquals(2, db.readRecordData(items[1])[0]);
        // Only the note, at 200 to 300, lies in 150 to 350.
        assertEquals("[my note/2]", describe(db.findRecords(150, 350)));

        // a highlight of the same colour that overlaps is merged into one
        assertTrue(db.insertRecord(410, 440, 410, 30, "+", new byte[] {5}, 0xFF8000));
        // The merged highlight runs from the first one's start, 400, to the second one's end, 440.
        // Its label joins both texts, so it reads "marked+".
        Annotation h = db.findRecords(400, 440)[0];
        assertEquals(400, h.left);
        assertEquals(440, h.top);

        long size = file(dir + "notes/n.mbp").length();
        assertTrue(db.delete(items[0])); // delete the bookmark
        assertTrue(db.setMetaData(250, 5, null)); // save
        db = new AnnotationStore(store, path, "Notes", 1);
        assertEquals("[my note/2, marked+/4]", describe(db.getItems()));
        assertTrue(file(dir + "notes/n.mbp").length() < size); // the shorter file is not padded with the old tail

        assertTrue(db.setText(db.getItems()[0], "edited"));
        assertTrue(db.setMetaData(260, 5, new byte[] {4}));
        db = new AnnotationStore(store, path, "Notes", 1);
        assertEquals("[edited/2, marked+/4]", describe(db.getItems()));
        assertEquals(260, db.getRecordCount());
        // each save's setWritable(true) leaves the .mbp and its folder writable by their owner, not by root alone
        for (String f : new String[] {"notes/n.mbp", "notes"}) {
            assertTrue(f, java.nio.file.Files.getPosixFilePermissions(file(dir + f).toPath())
                    .contains(java.nio.file.attribute.PosixFilePermission.OWNER_WRITE));
        }

        // the .mbp of another book (other unique id) starts empty
        assertEquals(0, new AnnotationStore(store, path, "Notes", 2).getItems().length);
    }

    // ---- a book deleted with its .mbp
    @Test
    public void deletesABookWithItsMbp() throws Exception {
        String path = writeMobi("del/d.prc", "Doomed", "<p>x</p>");
        BookRecord book = new BookRecord(path, store);
        new AnnotationStore(store, path, "Doomed", 1).setMetaData(3, 0, new byte[1]);
        assertTrue(file(dir + "del/d.mbp").exists());

        assertTrue(new Dictionary(store).removeEntry(book));
        assertFalse(file(path).exists());
        assertFalse(file(dir + "del/d.mbp").exists());
        assertFalse(store.getEntries().contains(path));
    }

    // ---- an encrypted book refused and kept
    @Test
    public void refusesAnEncryptedBookAndKeepsIt() throws Exception {
        byte[][] recs = records(file(writeMobi("drm/plain.prc", "Plain", "<p>secret</p>")));
        // The encryption type is a 16-bit value at 0x0C, and byte 13 is its low byte.
        recs[0][13] = 2; // encryption type 2 at 0x0C
        String path = put("drm/locked.prc", pdb("Locked", "BOOKMOBI", recs));
        BookRecord book = new BookRecord(path, store);
        new AnnotationStore(store, path, "Locked", 1).setMetaData(3, 0, new byte[1]);
        try {
            new BookPageReader(book, store, NO_PID);
            fail();
        } catch (DrmException e) {
            // assertSame checks that the message is the constant itself, not an equal string.
            assertSame(DrmException.errPid, e.getMessage());
        }
        // A refused book keeps its file, its .mbp and its place in the list.
        assertTrue(file(path).exists());
        assertTrue(file(dir + "drm/locked.mbp").exists());
        assertTrue(store.getEntries().contains(path));
        // the same book unencrypted opens
        new BookPageReader(new BookRecord(dir + "drm/plain.prc", store), store, NO_PID).close();
    }

    // ---- page map (DATP) blocks and the char table of a UTF-8 page
    @Test
    public void mapsPagesAcrossPageMapBlocksAndEndsTheCharTable() throws Exception {
        // three blocks of two pages (a checkpoint every second page): 100, 120 | 30, 50 | 40, 60 bytes
        byte[][] recs = {new byte[16], datp(3, 220, 300, 400, 0, 100, 120), datp(0, 220, 30, 50), datp(0, 300, 40, 60)};
        ChunkSource src = store.openEntry(put("map/datp.pdb", pdb("Map", "BOOKMOBI", recs)));
        PageOffsetTable map = new PageOffsetTable(src, 1, 3);
        // Page 3 is the first page of the second block, and its length is 30.
        assertEquals(30, map.uncompressedSize(3)); // the first page of the second block
        assertEquals(220, map.offsetForPage(3));
        assertEquals(300, map.offsetForPage(5));
        assertEquals(4, map.recordForPage(260));
        // 300 ends the second block, so it is where page 5 begins, not part of page 4.
        assertEquals(5, map.recordForPage(300)); // the end of the second block starts page 5
        src.disconnect();
        // the end position of four ASCII chars
        assertEquals(4, new CharLengthTable("abcd".getBytes(), 4, 0).byteOffset(0, 4));
    }

    /** A DATP record, checkpoint shift 1: block 0 lists blockCount block ends, then the checkpoints and the page lengths. */
    static byte[] datp(int blockCount, int... ints) {
        // n is what remains after the blockCount block ends and the one checkpoint: the page
        // lengths.
        int n = ints.length - blockCount - 1;
        byte[] r = new byte[12 + 4 * (blockCount + 1) + 2 * n];
        putInt(r, 0, 0x44415450);
        putInt(r, 4, 12);
        r[9] = 1;
        r[11] = (byte) n;
        for (int i = 0; i <= blockCount; i++) putInt(r, 12 + 4 * i, ints[i]);
        // Only the low byte of each 16-bit page length is written, so lengths must be below 256.
        for (int i = 0; i < n; i++) r[12 + 4 * (blockCount + 1) + 2 * i + 1] = (byte) ints[blockCount + 1 + i];
        return r;
    }

    // ---- broken and missing books refused as corrupted
    @Test
    public void refusesBrokenBooksAsCorrupted() throws Exception {
        String path = put("bad/short.pdb", palmDoc("Short", 1, new byte[][] {"abc".getBytes()}, 3));
        byte[] bytes = readFile(file(path));
        // Bytes 60 to 63 of the PDB header are the type, and byte 61 lies inside it.
        bytes[61] = 'X'; // type no longer BOOK or TEXt
        put("bad/short.pdb", bytes);
        try {
            new BookRecord(path, store);
            fail();
        } catch (DrmException e) {
            assertSame(DrmException.errBadFormat, e.getMessage());
        }
        try {
            // A book file that does not exist is refused as corrupted when it is opened for
            // reading.
            new BookPageReader(new BookRecord(dir + "bad/none.prc"), store, NO_PID);
            fail();
        } catch (DrmException e) {
            assertSame(DrmException.errCorrupted, e.getMessage());
        }
    }

    // ---- a note whose text is broken or missing, and the .mbp name in record stores
    @Test
    public void aBrokenNoteTextLosesNoOtherAnnotation() throws Exception {
        String path = writeMobi("broken/b.prc", "Broken", "<p>some text</p>");
        AnnotationStore db = new AnnotationStore(store, path, "Broken", 1);
        assertTrue(db.addRecord(0, 10, "first", new byte[] {1}));
        assertTrue(db.addRecord(20, 30, "second", new byte[] {2}));
        Annotation[] items = db.getItems();
        RecordDatabase raw = new RecordDatabase(store, store.resolvePath(path), "Broken_PAR", "BPAR", new ByteComparator());
        // The annotation's endParagraph holds the key of its text record. Eight zero bytes are put
        // there instead of text.
        int text = new AnnotationRecord(raw.getRecordByKey(items[0].index)).endParagraph;
        raw.setRecordByKey(new byte[8], text); // not a text record
        raw.save();
        db = new AnnotationStore(store, path, "Broken", 1);
        // The broken entry is dropped and the other one is still read. Its index moves down to 1.
        assertEquals("[second/1]", describe(db.getItems()));
        assertTrue(db.setMetaData(5, 0, new byte[1])); // saved, the other bookmark with it
        assertEquals("[second/1]", describe(new AnnotationStore(store, path, "Broken", 1).getItems()));

        // a text record that is missing: a highlight is still added
        raw = new RecordDatabase(store, store.resolvePath(path), "Broken_PAR", "BPAR", new ByteComparator());
        // Removing the text record leaves an annotation that points at nothing. Adding a highlight
        // must still succeed.
        raw.removeRecord(new AnnotationRecord(raw.getRecordByKey(items[1].index)).endParagraph);
        raw.save();
        assertTrue(new AnnotationStore(store, path, "Broken", 1).insertRecord(10, 40, 10, 30, "marked", new byte[] {3}, 0xFF8000));

        assertEquals("book.mbp", RecordStoreManager.getInstance().resolvePath("book.prc"));
    }

    // ---- helpers

    static String readText(String path) throws Exception {
        BookPageReader r = new BookPageReader(new BookRecord(path, store), store, NO_PID);
        assertTrue(r.validate());
        StringBuffer sb = new StringBuffer();
        BookPageReader.PageText p;
        // Pages are chained by offset plus span until getPage returns null past the end.
        for (int pos = 0; (p = r.getPage(pos)) != null; pos = p.offset + p.span) {
            sb.append(p.text, 0, p.length);
        }
        r.close();
        return sb.toString();
    }

    static String describe(Annotation[] items) {
        StringBuffer sb = new StringBuffer("[");
        for (int i = 0; i < items.length; i++) {
            sb.append(i > 0 ? ", " : "").append(items[i].label).append('/').append(items[i].type);
        }
        return sb.append(']').toString();
    }

    static byte[] gif(int w, int h) throws Exception {
        ByteArrayOutputStream gif = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "gif", gif);
        return gif.toByteArray();
    }

    static File file(String path) {
        return new File(TestDevice.root().getParentFile(), path);
    }

    static String writeMobi(String name, String title, String html, byte[]... images) throws Exception {
        file(dir + name).getParentFile().mkdirs();
        MobiWriter w = new MobiWriter(store);
        w.appendText(html);
        for (int i = 0; i < images.length; i++) {
            w.addImageRef(w.addImageData(images[i]));
        }
        w.write(dir + name, title);
        return dir + name;
    }

    static String put(String name, byte[] data) throws Exception {
        File f = file(dir + name);
        f.getParentFile().mkdirs();
        FileOutputStream o = new FileOutputStream(f);
        o.write(data);
        o.close();
        return dir + name;
    }

    static byte[] readFile(File f) throws Exception {
        RandomAccessFile in = new RandomAccessFile(f, "r");
        byte[] b = new byte[(int) in.length()];
        in.readFully(b);
        in.close();
        return b;
    }

    /** The records of a PDB file. */
    static byte[][] records(File f) throws Exception {
        byte[] b = readFile(f);
        // The record count is a big-endian 16-bit value at 76. Each 8-byte entry from 78 starts
        // with the record's offset, and the last record runs to the end of the file.
        int n = (b[76] & 0xFF) << 8 | (b[77] & 0xFF);
        byte[][] recs = new byte[n][];
        for (int i = 0; i < n; i++) {
            int from = readInt(b, 78 + 8 * i);
            int to = i + 1 < n ? readInt(b, 78 + 8 * (i + 1)) : b.length;
            recs[i] = new byte[to - from];
            System.arraycopy(b, from, recs[i], 0, to - from);
        }
        return recs;
    }

    static int readInt(byte[] b, int o) {
        return (b[o] & 0xFF) << 24 | (b[o + 1] & 0xFF) << 16 | (b[o + 2] & 0xFF) << 8 | (b[o + 3] & 0xFF);
    }

    static void putInt(byte[] b, int o, int v) {
        b[o] = (byte) (v >> 24);
        b[o + 1] = (byte) (v >> 16);
        b[o + 2] = (byte) (v >> 8);
        b[o + 3] = (byte) v;
    }

    static byte[] pdb(String name, String typeCreator, byte[][] recs) throws IOException {
        // The header is 78 bytes, plus 8 per record, plus 2 gap bytes. Only the low byte of the
        // count is written, so there must be fewer than 256 records.
        int off = 78 + 8 * recs.length + 2;
        byte[] h = new byte[off];
        System.arraycopy(name.getBytes(), 0, h, 0, name.length());
        System.arraycopy(typeCreator.getBytes(), 0, h, 60, 8);
        h[77] = (byte) recs.length;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (int i = 0; i < recs.length; i++) {
            putInt(h, 78 + 8 * i, off);
            // The record's unique id is its index, in the entry's last byte.
            h[78 + 8 * i + 7] = (byte) i;
            off += recs[i].length;
        }
        o.write(h);
        for (int i = 0; i < recs.length; i++) o.write(recs[i]);
        return o.toByteArray();
    }

    /** A PalmDOC book (TEXtREAd, cp1252) with the given text records. */
    static byte[] palmDoc(String name, int compression, byte[][] texts, int textLength) throws Exception {
        byte[][] recs = new byte[texts.length + 1][];
        recs[0] = new byte[16];
        recs[0][1] = (byte) compression;
        // The whole text length goes at offset 4, and the record count's low byte at 9.
        putInt(recs[0], 4, textLength);
        recs[0][9] = (byte) texts.length;
        // A record size of 0x1000, which is 4096 bytes.
        recs[0][10] = 0x10; // 4096
        System.arraycopy(texts, 0, recs, 1, texts.length);
        return pdb(name, "TEXtREAd", recs);
    }

    /** PalmDOC LZ77 of the first n bytes, greedy. */
    static byte[] compress(byte[] in, int n) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (int i = 0; i < n; ) {
            int best = 0, dist = 0;
            for (int d = 1; d <= Math.min(2047, i); d++) {
                int len = 0;
                while (len < 10 && i + len < n && in[i + len - d] == in[i + len]) len++;
                if (len > best) { best = len; dist = d; }
            }
            int b = in[i] & 0xFF;
            if (best >= 3) {
                // The top bit 0x8000 marks a pair: an 11-bit distance and a 3-bit length minus 3.
                int m = 0x8000 | dist << 3 | (best - 3);
                o.write(m >> 8);
                o.write(m);
                i += best;
            } else if (b == ' ' && i + 1 < n && (in[i + 1] & 0xFF) >= 0x40 && (in[i + 1] & 0xFF) < 0x80) {
                o.write(in[i + 1] ^ 0x80);
                i += 2;
            } else {
                // Bytes 1 to 8 and 0x80 and above would be read as codes, so a count of 1 before
                // them makes them a one-byte literal run.
                if (b >= 1 && b <= 8 || b >= 0x80) o.write(1);
                o.write(b);
                i++;
            }
        }
        return o.toByteArray();
    }
}
