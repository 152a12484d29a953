/*
 * Loads and saves one feed, a FeedEntry's BookDocument, as a record database stored in the
 * Repository under the entry's title. Record 0 is a header holding a version byte, the time in
 * seconds, the item count, a cover flag and length-prefixed strings; record 1 holds the cover or
 * one placeholder byte; item n uses records 2 + 2n and 3 + 2n. load rebuilds store.content from
 * these records, save deletes and rewrites the whole entry, and saveItem overwrites one item
 * header; size holds the stored length.
 */
package unnamed;

import java.io.EOFException;
import java.util.Date;

public final class FeedStorage {

    public FeedEntry store;

    public Repository database;

    public int size;

    public FeedStorage(FeedEntry feed, Repository db) {
        size = 0;
        store = null;
        database = null;
        store = feed;
        database = db;
    }

    /**
     * resume decides whether item descriptions, content and images are read; when false, items get
     * only flags, title, link and date. Returns true only when a version 1 header parses; on
     * another version or any exception the document's title and author are set to error text and
     * false is returned.
     */
    public final boolean load(boolean resume) {
        ChunkSource con = null;
        boolean loaded = false;
        store.content = new BookDocument();
        BookDocument doc = store.content;
        try {
            con = database.openEntry(store.title);
            size = con.getContentLength();
            ByteReader in = new ByteReader(con.readChunk(0), true);
            byte version;
            if ((version = in.readByte()) == 1) {
                // The header stores seconds since the epoch; widening to long before multiplying
                // avoids int overflow, e.g. 1,700,000,000 seconds times 1000 is far beyond the int
                // range.
                doc.creationDate = new Date((long) in.readInt() * (long) (millisPerSecond));
                int itemCount = in.readInt();
                int flags = in.readByte();
                new StringBuffer("This feed contains ").append(itemCount).append(" items").toString();
                doc.title = readString(in);
                doc.uuid = readString(in);
                doc.author = readString(in);
                doc.description = readString(in);
                doc.language = readString(in);
                doc.publisher = readString(in);
                doc.subject = readString(in);
                doc.rights = readString(in);
                store.bookPath = readString(in);
                // An empty stored book path is the written form of null, see writeHeader.
                if (store.bookPath.length() == 0)
                    store.bookPath = null;
                // Only a flag of exactly 1 loads record 1; otherwise the document keeps no cover.
                if (flags == 1)
                    doc.coverImage = con.readChunk(1);
                for (int i = 0; i < itemCount; i++)
                    doc.addItem(readItem(con, i, resume));

                store.invalidate();
                new StringBuffer("Feed ").append(store.title).append(" sucessfully loaded. (").append(doc.getItemCount()).append(" items found in this feed)").toString();
                loaded = true;
            } else {
                new StringBuffer("file format version ").append(version).append(" is not supported").toString();

                doc.title = "ERROR 1";
                doc.author = (new StringBuffer("Version ")).append(version).append(" is not supported").toString();

            }
        } catch (Exception e) {
            new StringBuffer("Problem occured during PDB reading (").append(e.getMessage()).append(")").toString();

            e.printStackTrace();
            doc.title = "ERROR 2";
            doc.author = "Corrupted database";

        } finally {
            if (con != null)
                con.disconnect();
        }
        return loaded;
    }

    /**
     * Any exception while reading is swallowed, so a damaged or missing record yields an item
     * holding only the fields set before the failure, and load carries on.
     */
    private BookItem readItem(ChunkSource con, int pos, boolean readContent) {
        boolean hasImage = false;
        BookItem item = new BookItem();
        try {
            // Item pos starts at record 2 + 2*pos; for pos 3 that is record 8, with its image in
            // record 9.
            ByteReader in = new ByteReader(con.readChunk(2 + (pos * 2)), true);
            hasImage = in.readByte() == 1;
            item.isNew = in.readByte() == 1;
            item.isUnread = in.readByte() == 1;
            item.title = readString(in);
            item.link = readString(in);
            item.date = readString(in);
            if (readContent) {
                item.description = readString(in);
                item.content = readString(in);
                if (hasImage)
                    item.image = con.readChunk(3 + (pos * 2));
            }
        } catch (Exception e) {

        }

        return item;
    }

    /**
     * create chooses between appending records in call order, for a fresh database, and
     * overwriting records 0 and 1 in place. The array is sized from getBytes lengths, the same
     * bytes putString writes, so the last string ends exactly at the array's end.
     */
    private void writeHeader(RecordDatabase db, boolean create) {
        // 14 covers the version byte, the 4-byte time, the 4-byte item count, the cover flag byte
        // and the title's 4-byte length prefix; each later string adds its own 4-byte prefix.
        int headerLength = 14
                + store.content.title.getBytes().length
                + (4 + store.content.uuid.getBytes().length)
                + (4 + store.content.author.getBytes().length)
                + (4 + store.content.description.getBytes().length)
                + (4 + store.content.language.getBytes().length)
                + (4 + store.content.publisher.getBytes().length)
                + (4 + store.content.subject.getBytes().length)
                + (4 + store.content.rights.getBytes().length)
                + +4 + (store.bookPath == null ? 0 : store.bookPath.getBytes().length);

        byte[] header = new byte[headerLength];

        header[0] = 1;

        // Only a save during an update stamps the current time, so the stored date is the last update.
        if (store.updating)
            store.content.creationDate = new Date();

        int offset = 1;
        offset = putInt(header, offset, (int) (store.content.creationDate.getTime() / millisPerSecond));
        offset = putInt(header, offset, store.content.getItemCount());

        if (store.content.coverImage != null) {
            header[offset] = 1;
        } else {
            header[offset] = 0;
        }
        offset += 1;

        offset = putString(header, offset, store.content.title);
        offset = putString(header, offset, store.content.uuid);
        offset = putString(header, offset, store.content.author);
        offset = putString(header, offset, store.content.description);
        offset = putString(header, offset, store.content.language);
        offset = putString(header, offset, store.content.publisher);
        offset = putString(header, offset, store.content.subject);
        offset = putString(header, offset, store.content.rights);
        offset = putString(header, offset, store.bookPath == null ? "" : store.bookPath);
        // When creating, record numbers come from the order of addRecord calls, so the header must
        // be added first to become record 0.
        if (create)
            db.addRecord(header);
        else
            db.setRecord(header, 0);

        // record 1 holds the cover image, or a single placeholder byte
        if (store.content.coverImage != null)
            if (create)
                db.addRecord(store.content.coverImage);
            else
                db.setRecord(store.content.coverImage, 1);
        else
            db.addRecord(new byte[1]);
    }

    /**
     * Deletes any existing entry, then writes the header, the cover record and every item in
     * order, so records are numbered as readItem expects. The database label is the document title
     * cut to at most 27 characters, e.g. a 40-character title keeps its first 27.
     */
    public final void save() {
        database.delete(store.title);
        RecordDatabase db;
        db = new RecordDatabase(database, store.title, store.content.title.substring(0, Math.min(27, store.content.title.length())), "FEED", null);
        writeHeader(db, true);

        for (int i = 0; i < store.content.getItemCount(); i++)
            writeItem(db, i, true);

        db.save();
        // Reopened only to refresh size with the stored length.
        ChunkSource con = database.openEntry(store.title);
        size = con.getContentLength();
        con.disconnect();

        new StringBuffer("Created feed (").append(store.title).append(")").toString();

    }

    /**
     * Rewrites only item i's header, record 2 + 2i, through setRecord; its image record is left as
     * it is, because writeItem adds image records only when create is true.
     */
    public final void saveItem(int i) {
        RecordDatabase db = new RecordDatabase(database, store.title, store.content.title.substring(0, Math.min(27, store.content.title.length())), "FEED", null);
        writeItem(db, i, false);
        db.save();

        new StringBuffer("Updated item ").append(i).append(" in feed (").append(store.title).append(")").toString();

    }


    /**
     * Writes v big-endian at i and returns the offset just past it, so calls can be chained.
     */
    private int putInt(byte[] b, int i, int v) {
        encodeInt(b, i, v);
        i += 4;
        return i;
    }

    /**
     * Most significant byte first, e.g. 0x01020304 becomes the bytes 1, 2, 3, 4.
     */
    private static void encodeInt(byte[] arr, int pos, int i) {
        arr[pos + 3] = (byte) (i >> 0 & 0xff);
        arr[pos + 2] = (byte) (i >> 8 & 0xff);
        arr[pos + 1] = (byte) (i >> 16 & 0xff);
        arr[pos + 0] = (byte) (i >> 24 & 0xff);
    }

    private static String readString(ByteReader in) throws EOFException {
        int len = in.readInt();
        return in.readString(len);
    }

    /**
     * Writes the byte length as a 4-byte prefix, then the bytes; the caller must have sized b for
     * both, or arraycopy throws.
     */
    private int putString(byte b[], int i, String s) {
        byte bt[] = s.getBytes();
        encodeInt(b, i, bt.length);
        i += 4;
        System.arraycopy(bt, 0, b, i, bt.length);
        i += bt.length;
        return i;
    }


    // items use two records each: the item header at 2 + 2n, its image at 3 + 2n
    private void writeItem(RecordDatabase db, int itemNumber, boolean create) {
        BookItem item = store.content.getItem(itemNumber);

        // 3 counts the three flag bytes; each string adds 4 for its length prefix.
        int headerLength = 3 + (4 + item.title.getBytes().length)
                + (4 + item.link.getBytes().length)
                + (4 + item.date.getBytes().length)
                + (4 + item.description.getBytes().length)
                + (4 + item.content.getBytes().length);

        if (headerLength > 0xfff6) {
            new StringBuffer("WARNING : Header is too big. ").append(headerLength).append("bytes").toString();

        }
        byte header[] = new byte[headerLength];

        byte image[] = item.image;
        // The three flag bytes stay 0 unless set here, since a new byte array starts zeroed.
        if (image != null)
            header[0] = 1;

        if (item.isNew)
            header[1] = 1;

        if (item.isUnread)
            header[2] = 1;

        int offset = 3;

        offset = putString(header, offset, item.title);
        offset = putString(header, offset, item.link);
        offset = putString(header, offset, item.date);
        offset = putString(header, offset, item.description);
        offset = putString(header, offset, item.content);
        // recordNumber is used only for in-place updates; when creating, items must be added in
        // order so that item n lands at record 2 + 2n.
        int recordNumber = 2 + (itemNumber * 2);
        if (create)
            db.addRecord(header);
        else
            db.setRecord(header, recordNumber);

        if (image != null) {
            if (create)
                db.addRecord(image);

        } else if (create)
            db.addRecord(new byte[1]);
    }

    private int millisPerSecond = 1000;


}
