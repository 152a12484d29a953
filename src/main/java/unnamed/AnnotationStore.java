/*
 * Keeps user annotations (single notes, text pairs and coloured highlights) in a RecordDatabase
 * whose record with key 0 is a 64-byte header of big-endian ints: a count, flags, a metadata
 * record key, a mode and a time code. The constructor opens the database and either keeps the
 * header or clears the whole store when the header is unreadable or was made for another mode.
 * Each annotation is a serialized AnnotationRecord holding the keys of separate records for its
 * byte data and up to two encoded texts. storeRecord writes those child records first and the main
 * record last, and deleteRecordAt removes them together. findRecords rebuilds Annotation objects
 * by scanning every record, and insertRecord uses it to merge or trim overlapping type-4
 * highlights before adding a new one.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class AnnotationStore extends AnnotationList
{
    /**
     * Backing database: the header sits under key 0, and every other record is either an
     * AnnotationRecord or a child record it points to by key.
     */
    private final RecordDatabase store;
    
    /**
     * Cached copy of the header record. The getters read fixed offsets from it (12 count, 16
     * flags, 20 metadata key, 32 mode, 36 time code), and setMetaData modifies it in place.
     */
    private byte[] header = null;
    
    public AnnotationStore(Repository repo, String baseDir, String dbName, int mode)
    {
        // Cutting the name to 27 characters keeps it at 31 or fewer once the four-character suffix
        // is added.
        String parDbName = (dbName.length() > 27) ? dbName.substring(0, 27) : dbName;
        parDbName = parDbName + "_PAR";        
        
        ByteComparator cmp = new ByteComparator();
        String path = repo.resolvePath(baseDir);
        store = new RecordDatabase(repo, path, parDbName, "BPAR", cmp);
        // A non-empty store is kept only if its header passes checkHeader for this mode. In every
        // other case, including an empty store, resetHeader clears it and writes a fresh header.
        if (store.getCount() > 0)
        {
            if (!checkHeader(mode))
            {
                resetHeader(mode);
            }
        }
        else
        {
            resetHeader(mode);
        }
    }
    
    /**
     * Returns false on a wrong first int, a mode mismatch or any exception, and each of these
     * makes the constructor clear the store. A short header is first rebuilt to 64 bytes and
     * written back.
     */
    private boolean checkHeader(int mode)
    {
        try
        {
            header = store.getRecordByKey(0);
            ByteReader reader = new ByteReader(header, true);
            if (reader.readInt() != 0x42504152)
            {
                return false;
            }
            int len = reader.readInt();
            // older, shorter headers are padded out with the defaults of a fresh header
            if (len < 56 || header.length < 64)
            {
                byte[] newHeader = createHeader(mode);
                
                // len counts the bytes after the 8-byte magic and length prefix, so len + 8 bytes
                // are kept, capped at the stored size. A 40-byte header with len 32 keeps all 40
                // bytes, and the last 24 bytes come from a fresh header; with len 56 but only 48
                // bytes stored, 48 are kept.
                if (len + 8 > header.length)
                {
                    len = header.length;
                }
                else
                {
                    len += 8;
                }
                byte[] finalHeader = new byte[64];
                System.arraycopy(header, 0, finalHeader, 0, len);
                System.arraycopy(newHeader, len, finalHeader, len, newHeader.length - len);
                header = finalHeader;
                // The widened header replaces record 0 before the mode is compared.
                store.setRecordByKey(header, 0);
            }
            if (getMode() != mode)
            {
                return false;
            }
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }
    
    /**
     * Picks the key of the text shown for an annotation. It prefers endParagraph, which
     * storeRecord sets from its dstData string, and falls back to startParagraph, which it sets
     * from dstOrig. When neither text was stored the result is -1.
     */
    private static int textKeyOf(AnnotationRecord rec)
    {
        int len = rec.endParagraph;
        if (len < 0)
        {
            len = rec.startParagraph;
        }
        return len;
    }
    
    /**
     * Scans records from the highest position down. It keeps those whose modifiedTime passes
     * Annotation.isValidType and, unless rangeEnd is -1, whose recordType < rangeEnd and recordId
     * >= rangeStart. A RecordFormatException ends the scan but keeps the matches found so far. Any
     * other exception clears the whole store back to a fresh header and returns null.
     */
    public final Annotation[] findRecords(int rangeStart, int rangeEnd)
    {
        Vector v = new Vector();
        
        boolean noFilter = (rangeEnd == -1);
        try
        {
            int i = store.getCount();
            while (i > 0)
            {
                i--;
                byte[] rawData = store.getRecord(i);
                AnnotationRecord rec = new AnnotationRecord(rawData);
                if (Annotation.isValidType(rec.modifiedTime))
                {
                    if (noFilter || (rec.recordType < rangeEnd && rec.recordId >= rangeStart))
                    {
                        // The database key, not the position, goes into the Annotation, so
                        // setText, delete and readRecordData can later fetch the record by key.
                        int idx = store.findKey(i);
                        
                        int key = textKeyOf(rec);
                        // Key 0 is the header and -1 means no text, so annotations without a text
                        // record are not returned.
                        if (key > 0)
                        {
                            // an undecodable text leaves out its annotation only, not the store
                            try
                            {
                                String decodedString = decodeString(store.getRecordByKey(key));
                                v.addElement(new Annotation(idx, rec, decodedString));
                            }
                            catch (IOException e) {}
                        }
                    }
                }
            }
        }
        catch (RecordFormatException e) {}                
        catch (Exception e)
        {
            resetHeader(getMode());
            return null;
        }
        
        // Matches were collected from the highest position down, so copying them in reverse gives
        // ascending order; matches at positions 5 and 3 come back as 3, 5.
        int n = v.size();
        Annotation[] items = new Annotation[n];
        int k = 0;
        for (; k < n; k++)
        {
            items[k] = (Annotation)v.elementAt(n - 1 - k);
        }
        return items;
    }
    
    /**
     * A rangeEnd of -1 turns off the range filter.
     */
    public final Annotation[] getItems()
    {
        return findRecords(0, -1);
    }
    
    /**
     * Offset 20 holds the key of the metadata record written by setMetaData. A fresh header stores
     * -1 there, giving null.
     */
    public final byte[] getData()
    {
        int key = ByteReader.peekInt(header, 20, true);
        if (key != -1)
        {
            return store.getRecordByKey(key);
        }
        return null;
    }
    
    /**
     * Count stored by setMetaData at offset 12; a fresh header holds 0.
     */
    public final int getRecordCount()
    {
        return ByteReader.peekInt(header, 12, true);
    }
    
    /**
     * Flags stored by setMetaData at offset 16; a fresh header holds 1.
     */
    public final int getFlags()
    {
        return ByteReader.peekInt(header, 16, true);
    }
    
    /**
     * Ninth header int, written from the mode argument by createHeader and compared by
     * checkHeader.
     */
    private int getMode()
    {
        return ByteReader.peekInt(header, 32, true);
    }
    
    /**
     * Writes 16 big-endian ints, 64 bytes in all. The second int, 56, is the length after the
     * 8-byte prefix. The later ints land at offsets 8 (-1), 12 (count 0), 16 (flags 1), 20
     * (metadata key -1), 24 (-1), 28 (127), 32 (mode) and 36 (time code).
     */
    private static byte[] createHeader(int mode)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try
        {
            dos.writeInt(0x42504152);
            dos.writeInt(56);
            
            dos.writeInt(-1);
            
            dos.writeInt(0);
            
            dos.writeInt(1);
            
            dos.writeInt(-1);
            dos.writeInt(-1);
            
            dos.writeInt(127);
            
            dos.writeInt(mode);
            
            // Java precedence applies the addition before the XOR; setMetaData uses the same
            // formula.
            dos.writeInt((int)(System.currentTimeMillis() / 60000L) + 12241610 ^ 0xDEADBEEF);
            
            dos.writeInt(-1);
            dos.writeInt(-1);
            dos.writeInt(-1);
            dos.writeInt(-1);
            
            dos.writeInt(0);
            dos.writeInt(0);
        }
        catch (IOException e) {}
        
        return baos.toByteArray();
    }
    
    /**
     * Removes every record, annotations included, before writing the new header.
     */
    private void resetHeader(int mode)
    {
        store.clear();
        header = createHeader(mode);
        store.addRecord(header);
    }
    
    /**
     * Stores a note as type 1 with flags 0. Its comment becomes the dstData text, and both
     * positions and the offset are paraStart, while paraEnd is passed in the srcLen slot.
     */
    public final boolean addRecord(int paraStart, int paraEnd, String comment, byte[] data)
    {
        return storeRecord(paraStart, paraStart, paraStart, paraEnd, null, comment, data, 0, 1);
    }
    
    /**
     * goodText is stored as startParagraph and badText as endParagraph, so findRecords shows
     * badText.
     */
    public final boolean addRecordPair(int paraStart, int paraEnd, int offset, String goodText, String badText, byte[] data)
    {
        return storeRecord(paraStart, paraEnd, paraStart, offset, goodText, badText, data, 32, 2);
    }
    
    /**
     * Adds a type-4 highlight. Its colour is packed with the low byte set to 0xF, so hlColor
     * 0x112233 gives 0x3322110F. Existing type-4 annotations returned for the range are first
     * removed, merged or trimmed.
     */
    public final boolean insertRecord(int paraStart, int paraEnd, int offset, int srcLen, String dstOrig, byte[] dstData, int hlColor)
    {
        // colour bytes moved into the upper three bytes in reverse order, low byte 0xF
        int colorFlags = 0xF | (hlColor & 0xFF) << 24 | (hlColor & 0xFF00) << 8 | (hlColor & 0xFF0000) >>> 8;
        Annotation[] notes = findRecords(paraStart, paraEnd);
        int k = 0;
        for (; notes != null && k < notes.length; k++)
        {
            if (notes[k].type == 4)
            {
                // Deletes the old highlight outright when its left..top range covers
                // paraStart..paraEnd or lies inside it.
                if ((notes[k].left <= paraStart && notes[k].top >= paraEnd) || (notes[k].left >= paraStart && notes[k].top <= paraEnd))
                {
                    delete(notes[k]);
                }
                else if (notes[k].getBackgroundColor() == hlColor)
                {
                    // A same-colour neighbour is absorbed. Old 10..20 labelled "ab" and new 15..30
                    // labelled "cd" become one highlight 10..30 labelled "abcd".
                    if (notes[k].left <= paraStart)
                    {
                        paraStart = notes[k].left;
                        dstOrig = notes[k].label + dstOrig;
                    }
                    else
                    {
                        paraEnd = notes[k].top;
                        dstOrig += notes[k].label;
                    }
                    delete(notes[k]);
                }
                else
                {
                    // For a different colour, only the part outside the new range survives: old
                    // 10..20 against new 15..30 is stored again as 10..15, keeping its right,
                    // bottom, label, bytes and flags.
                    int intersectionStart;
                    int intersectionEnd;
                    if (notes[k].left <= paraStart)
                    {
                        intersectionStart = notes[k].left;
                        intersectionEnd = paraStart;
                    }
                    else
                    {
                        intersectionStart = paraEnd;
                        intersectionEnd = notes[k].top;
                    }
                    String intersectedData = notes[k].label;
                    byte[] intersectedBytes = readRecordData(notes[k]);
                    storeRecord(intersectionStart, intersectionEnd, notes[k].right, notes[k].bottom, intersectedData, null,
                                intersectedBytes, notes[k].flags, 4);
                    delete(notes[k]);
                }
            }
        }
        // Stores the new highlight with the range and text as widened by any merges above.
        return storeRecord(paraStart, paraEnd, offset, srcLen, dstOrig, null, dstData, colorFlags, 4);
    }
    
    /**
     * Writes the data record, then the text records, then the serialized AnnotationRecord holding
     * their keys. It returns false without writing when srcEncoded is null, both texts are null,
     * or encoding fails. If serialization or the save fails, the records added so far are removed.
     */
    private boolean storeRecord(int paraStart, int paraEnd, int offset, int srcLen, String dstOrig, String dstData,
                                byte[] srcEncoded, int extra, int type)
    {
        byte[] dstOrigEncoded = null;
        if (dstOrig != null)
        {
            dstOrigEncoded = encodeString(dstOrig);
        }
        byte[] dstDataEncoded = null;
        if (dstData != null)
        {
            dstDataEncoded = encodeString(dstData);
        }
        if ((dstData != null && dstDataEncoded == null) || (dstOrig != null && dstOrigEncoded == null) ||
            (dstData == null && dstOrig == null) || (srcEncoded == null))
        {
            return false;
        }
        // startWord is the data record's key, which readRecordBytes later uses.
        int startWord = store.addRecord(srcEncoded);
        AnnotationRecord rec = new AnnotationRecord(paraStart, paraEnd, offset, srcLen, extra, type);
        rec.startWord = startWord;
        
        int startParagraph = -1;
        if (dstOrig != null)
        {
            startParagraph = store.addRecord(dstOrigEncoded);
            rec.startParagraph = startParagraph;
        }
        int endParagraph = -1;
        if (dstData != null)
        {
            endParagraph = store.addRecord(dstDataEncoded);
            rec.endParagraph = endParagraph;
        }
        // srcEncoded is reused to hold the serialized main record.
        srcEncoded = rec.serialize();
        if (srcEncoded == null)
        {
            store.removeRecord(startWord);
            if (endParagraph > 0)
            {
                store.removeRecord(endParagraph);
            }
            if (startParagraph > 0)
            {
                store.removeRecord(startParagraph);
            }
            return false;
        }
        // The main record is added last so every key it holds already exists. A failed save
        // removes all the records this call added.
        int encodedData = store.addRecord(srcEncoded);
        if (!store.save())
        {
            store.removeRecord(startWord);
            if (endParagraph > 0)
            {
                store.removeRecord(endParagraph);
            }
            if (startParagraph > 0)
            {
                store.removeRecord(startParagraph);
            }
            store.removeRecord(encodedData);
            return false;
        }
        return true;
    }
    
    /**
     * Overwrites the text record that findRecords shows and updates item.label to match. It
     * returns false when the annotation has no text record or its record cannot be parsed.
     */
    public final boolean setText(Annotation item, String text)
    {
        try
        {
            byte[] rawData = store.getRecordByKey(item.index);
            AnnotationRecord rec = new AnnotationRecord(rawData);
            int idx = textKeyOf(rec);
            if (idx > 0)
            {
                byte[] data = encodeString(text);
                store.setRecordByKey(data, idx);
                item.label = text;
                return true;
            }
            return false;
        }
        catch (RecordFormatException e) {}
        return false;
    }
    
    public final boolean delete(Annotation item)
    {
        return deleteRecordAt(item.index);
    }
    
    /**
     * Removes every child record whose key is not -1, then the main record. An exception returns
     * false, and removals made before it stay done.
     */
    private boolean deleteRecordAt(int idx)
    {
        try
        {
            byte[] rawData = store.getRecordByKey(idx);
            AnnotationRecord rec = new AnnotationRecord(rawData);
            int key = rec.startParagraph;
            if (key != -1)
            {
                store.removeRecord(key);
            }
            key = rec.endParagraph;
            if (key != -1)
            {
                store.removeRecord(key);
            }
            key = rec.startWord;
            if (key != -1)
            {
                store.removeRecord(key);
            }
            key = rec.endWord;
            if (key != -1)
            {
                store.removeRecord(key);
            }
            key = rec.noteStartOffset;
            if (key != -1)
            {
                store.removeRecord(key);
            }
            key = rec.noteEndOffset;
            if (key != -1)
            {
                store.removeRecord(key);
            }
            key = rec.noteFlags;
            if (key != -1)
            {
                store.removeRecord(key);
            }
            store.removeRecord(idx);
        }
        catch (Exception ex)
        {
            return false;
        }
        return true;
    }
    
    public final byte[] readRecordData(Annotation item)
    {
        return readRecordBytes(item.index);
    }
    
    /**
     * Returns the bytes of the record under startWord, or null when the main record cannot be read
     * or parsed.
     */
    private byte[] readRecordBytes(int idx)
    {
        AnnotationRecord rec;
        try
        {
            byte[] rawData = store.getRecordByKey(idx);
            rec = new AnnotationRecord(rawData);
        }
        catch (Exception ex)
        {
            return null;
        }
        return store.getRecordByKey(rec.startWord);
    }
    
    /**
     * Expects a marker int, a length int and then the characters. A wrong marker throws
     * IOException, which findRecords catches so it skips only that annotation.
     */
    private static String decodeString(byte[] data)
        throws IOException
    {
        ByteReader reader = new ByteReader(data, true);
        if (reader.readInt() != 0x44415441)
        {
            throw new IOException("record not good formated");
        }
        // encodeString writes this length as a byte count, two per character.
        int sLen = reader.readInt();
        return reader.readChars(sLen);
    }
    
    /**
     * "hi" becomes 12 bytes: the marker, the int 4, then two 16-bit characters.
     */
    private static byte[] encodeString(String str)
    {
        int strLen = str.length();
        int totalLen = 8 + strLen * 2;
        ByteArrayOutputStream baos = new ByteArrayOutputStream(totalLen);
        DataOutputStream dos = new DataOutputStream(baos);
        try
        {
            dos.writeInt(0x44415441);
            dos.writeInt(totalLen - 8);
            int i = 0;
            for (; i < strLen; i++)
            {
                dos.writeChar(str.charAt(i));
            }
        }
        catch (IOException e)
        {
            return null;
        }
        return baos.toByteArray();
    }
    
    /**
     * With null data it only saves. Otherwise it overwrites the metadata record, or adds one and
     * notes its key at offset 20. It then sets the count, the flags and a fresh time code in the
     * cached header, and saves.
     */
    public final boolean setMetaData(int count, int flags, byte[] data)
    {
        if (data == null)
        {
            return store.save();
        }
        store.getCount();
        int key = ByteReader.peekInt(header, 20, true);
        int dataKey;
        if (key != -1)
        {
            dataKey = key;
            store.setRecordByKey(data, dataKey);
        }
        else
        {
            dataKey = store.addRecord(data);
            ByteReader.pokeInt(header, 20, true, dataKey);
        }
        ByteReader.pokeInt(header, 12, true, count);
        ByteReader.pokeInt(header, 16, true, flags);
        
        int now = (int)(System.currentTimeMillis() / 60000L);
        int code = now + 12241610 ^ 0xDEADBEEF;
        ByteReader.pokeInt(header, 36, true, code);
        
        return store.save();
    }
}
