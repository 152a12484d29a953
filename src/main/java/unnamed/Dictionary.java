/*
 * Finds books in a Repository, keeps those that have a format as the searchable dictionaries, and
 * looks words up in them. loadEntries builds one BookRecord for each repository entry and
 * refreshes the dictionaries cache, which lookup reads through getEntries. A lookup opens each
 * chosen book, parses its header with MobiHeader and searches its index with IndexSearcher,
 * turning each complete hit into an IndexEntry. removeEntry asks the repository to delete a book's
 * resolved path and then its plain path.
 */
package unnamed;

import java.util.Vector;

public final class Dictionary {

    private Repository repository;

    /**
     * Holds the records whose hasFormat is true, in repository order. It is null until loadEntries
     * first runs with a non-null entry list.
     */
    private BookRecord[] dictionaries;

    public Dictionary(Repository repository) {
        this.repository = repository;
        new DictionaryAccess(this, null);
    }

    /**
     * Returns every entry sorted by type, including records that failed to build, while the cache
     * keeps only formatted records and leaves them unsorted. A null entry list returns null and
     * leaves the cache as it was.
     */
    public final BookRecord[] loadEntries() {
        Vector entries = this.repository.getEntries();
        Vector found = new Vector();
        if (entries != null) {
            int size = entries.size();
            BookRecord[] records = new BookRecord[size];
            for (int i = 0; i < size; i++) {
                try {
                    // If building a record throws, it is replaced by a record made from the name
                    // alone. That record is returned but is never searched.
                    BookRecord record = new BookRecord((String) entries.elementAt(i), this.repository);
                    records[i] = record;
                    if (record.hasFormat()) {
                        found.addElement(record);
                    }
                } catch (Exception e) {
                    records[i] = new BookRecord((String) entries.elementAt(i));
                }
            }
            int count = found.size();
            this.dictionaries = new BookRecord[count];
            for (int i = 0; i < count; i++) {
                this.dictionaries[i] = (BookRecord) found.elementAt(i);
            }
            // selection sort on the type, ignoring case
            for (int i = 0; i < size - 1; i++) {
                String current = records[i].type.toLowerCase();
                String smallest = records[i + 1].type.toLowerCase();
                int smallestIndex = i + 1;
                for (int j = i + 2; j < size; j++) {
                    if (smallest.compareTo(records[j].type.toLowerCase()) > 0) {
                        smallest = records[j].type.toLowerCase();
                        smallestIndex = j;
                    }
                }
                // Each pass finds the smallest type after position i and swaps only when that type
                // sorts below position i. With types b, C, a the first pass swaps b and a, giving
                // a, C, b, and the second pass swaps C and b.
                if (current.compareTo(smallest) > 0) {
                    BookRecord swap = records[i];
                    records[i] = records[smallestIndex];
                    records[smallestIndex] = swap;
                }
            }
            return records;
        }
        return null;
    }

    /**
     * Loads the cache only on first use; later calls reuse it until loadEntries runs again.
     */
    private BookRecord[] getEntries() {
        if (this.dictionaries == null) {
            loadEntries();
        }
        return this.dictionaries;
    }

    public final IndexEntry[] lookup(String word, int language) throws DictionaryException {
        Vector vector = new Vector();
        if (word == null) {
            return null;
        }
        getEntries();
        // No formatted book, or no repository entries at all, is an error rather than an empty
        // result.
        if (this.dictionaries == null || this.dictionaries.length <= 0) {
            throw new DictionaryException("No dictionary available");
        }
        for (int i2 = 0; i2 < this.dictionaries.length; i2++) {
            // Bits 8 to 15 of a record's format hold its language. Format 0x0912 gives 0x09, which
            // matches language 9 and also 0x109, since only the low byte of language is compared.
            if ((language & 255) == ((this.dictionaries[i2].format >>> 8) & 255)) {
                lookupInDictionary(word, this.dictionaries[i2], vector);
            }
        }
        // Results from all matching dictionaries come back in dictionary order.
        IndexEntry[] fontEntryArr = new IndexEntry[vector.size()];
        for (int i3 = 0; i3 < vector.size(); i3++) {
            fontEntryArr[i3] = (IndexEntry) vector.elementAt(i3);
        }
        return fontEntryArr;
    }

    /**
     * Unlike lookup, this checks the single given dictionary and throws on a language mismatch
     * rather than skipping it.
     */
    public final IndexEntry[] lookupIn(String word, int language, BookRecord bookRecord) throws DictionaryException {
        if (word == null || bookRecord == null) {
            return null;
        }
        if ((language & 255) != ((bookRecord.format >>> 8) & 255)) {
            throw new DictionaryException("lookup(word, lang, dictionary):The given language does not match the dictionary language.");
        }
        Vector vector = new Vector();
        lookupInDictionary(word, bookRecord, vector);
        IndexEntry[] fontEntryArr = new IndexEntry[vector.size()];
        for (int i2 = 0; i2 < vector.size(); i2++) {
            fontEntryArr[i2] = (IndexEntry) vector.elementAt(i2);
        }
        return fontEntryArr;
    }

    private boolean lookupInDictionary(String word, BookRecord bookRecord, Vector vector) {
        boolean found = false;
        Vector hits = new Vector();
        try {
            String path = bookRecord.path;
            ChunkSource chunkSource = this.repository.openEntry(path);
            // The file header and record 0 are parsed before any search. A book with a negative
            // ncxIndex yields nothing.
            MobiHeader mobiHeader = new MobiHeader(chunkSource.readHeader(), chunkSource.readChunk(0));
            if (mobiHeader.ncxIndex < 0) {
                return false;
            }
            IndexSearcher indexSearcher = new IndexSearcher(chunkSource, mobiHeader.ncxIndex);
            // The inflection sub-index is opened before the block reader and the search are built
            // on this searcher.
            indexSearcher.openSubIndex(mobiHeader.inflectionIndex);
            BlockReader blockReader = new BlockReader(indexSearcher);
            indexSearcher.searchAll(word, hits, true);
            if (hits.size() > 0) {
                found = true;
            }
            for (int i = 0; i < hits.size(); i++) {
                int[] hit = (int[]) hits.elementAt(i);
                // stop at the first hit that is not a complete triple
                if (hit.length != 3) {
                    break;
                }
                // hit[0] and hit[1] locate both the headword string and its text block, and hit[2]
                // is passed through unchanged.
                vector.addElement(new IndexEntry(path, mobiHeader.text, indexSearcher.readString(hit[0], hit[1]), blockReader.search(hit[0], hit[1]), mobiHeader.inputLanguage, mobiHeader.outputLanguage, hit[2]));
            }
            return found;
        } catch (ParseException | DrmException e) {
            found = false;
        }
        return found;
    }

    public final boolean removeEntry(BookRecord bookRecord) {
        String str = bookRecord.path;
        // The resolved path is deleted first and that result is ignored; only deleting the plain
        // path decides the return value.
        this.repository.delete(this.repository.resolvePath(str));
        return this.repository.delete(str);
    }
}
