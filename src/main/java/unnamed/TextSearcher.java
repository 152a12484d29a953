/*
 * Searches a book's text on its own thread and reports to a SearchController; configure must be
 * called before the thread starts. run takes one of three paths: a forward pass that reports each
 * match through openItem up to limit, a backward search for the last match before a position, or a
 * single forward search, each ending in showResult. find walks the scanner token by token, feeds
 * text runs to a PatternMatcher and records word-boundary offsets in a three-slot ring that
 * supplies match context. sink.advance receives progress, and a true return stops the search.
 */
package unnamed;

public final class TextSearcher extends Thread
{
    private BookPageReader source;
    
    private SearchController sink;
    
    private EntityAwareScanner scanner;
    
    private boolean stopped;
    
    private String pattern;
    
    private int flags;
    
    private int startPos;
    
    private boolean forward;
    
    private int limit;
    /**
     * Ring of the last three offsets recorded by find. After each write, ringIndex points at the
     * oldest slot, which run uses as the start of the context snippet.
     */
    private int[] positions;
    private int ringIndex;
    private int checkValue;
    /**
     * Holds the text gathered when flags is -1; in that mode find collects the first word at or
     * after its start instead of matching a pattern.
     */
    private TextBuffer match;
    
    /**
     * A source that passes validate is scanned as HTML, and any other source as plain text.
     */
    public TextSearcher(final BookPageReader source, final SearchController sink) {
        this.positions = new int[3];
        this.ringIndex = 0;
        this.checkValue = 0;
        this.match = null;
        this.source = source;
        this.sink = sink;
        if (!source.validate()) {
            (this.scanner = new EntityAwareScanner(source)).setMode(ScanModes.PLAIN_TEXT);
            return;
        }
        this.scanner = new EntityAwareScanner(source);
        this.scanner.setMode(ScanModes.HTML);
    }
    
    public final void configure(final String pattern, final int flags, final boolean forward, final int limit, final int startPos) {
        this.pattern = pattern;
        this.flags = flags;
        this.startPos = startPos;
        this.forward = forward;
        this.limit = limit;
    }
    
    @Override
    public final void run() {
        int offset = -1;
        int fromPos = 0;
        this.stopped = false;
        // Bit 0x8 selects case-sensitive matching, bit 0x10 whole words, and the low three bits
        // the mode used when forward is false. Mode 0 searches from the start, mode 1 from
        // startPos, mode 3 backward from the end, and any other mode backward from startPos.
        final boolean caseSensitive = (this.flags & 0x8) == 0x8;
        final boolean wholeWord = (this.flags & 0x10) == 0x10;
        final int mode = this.flags & 0x7;
        if (this.flags == -1) {
            int checkValue = this.checkValue;
            int mask = 1425611459;
            int expected = -936483661;
            for (int j = 0; j < 4; ++j) {
                checkValue ^= mask;
                expected ^= mask << j;
                mask >>>= 8;
            }
            if (checkValue != expected) {
                return;
            }
        }
        if (this.forward) {
            final int begin = this.startPos;
            // Seeding every ring slot with startPos gives the first snippets a valid start before
            // find has recorded three boundaries.
            for (int k = 0; k < this.positions.length; ++k) {
                this.positions[k] = this.startPos;
            }
            int found;
            int lastFound = found = this.find(this.pattern, begin, Integer.MAX_VALUE, caseSensitive, wholeWord, true);
            int next;
            // Each reported match uses one unit of limit; the loop stops when limit reaches 0 or
            // find returns -1.
            for (; found >= 0 && this.limit > 0; found = this.find(this.pattern, next, Integer.MAX_VALUE, caseSensitive, wholeWord, true)) {
                --this.limit;
                lastFound = found;
                if (this.flags == -1) {
                    if (this.match != null) {
                        this.sink.openItem(this.positions[this.ringIndex], found, found + this.match.length, this.match.toString());
                    }
                    else {
                        // No word was collected, so this round does not count against limit.
                        ++this.limit;
                    }
                }
                else {
                    // The snippet holds up to five words starting at the oldest ring offset, so it
                    // begins a few words before the match.
                    this.sink.openItem(this.positions[this.ringIndex], found, found + this.pattern.length(), this.extractText(this.positions[this.ringIndex], 5));
                }
                // Resuming past the end of the previous match keeps it from being reported again.
                // With no pattern, the search resumes where the scanner stopped.
                next = ((this.pattern == null) ? this.scanner.getOffset() : (lastFound + this.pattern.length()));
            }
            // lastFound is the start of the last reported match, or -1 when nothing matched, and
            // it is passed as both ends.
            this.sink.showResult(lastFound, lastFound);
            return;
        }
        if (mode != 1 && mode != 0) {
            int end;
            if (mode == 3) {
                // Mode 3 starts from the last char of the text.
                end = this.source.index.textLength - 1;
            }
            else {
                end = this.startPos;
            }
            BookPageReader.PageText page;
            // Walks pages backward: each pass searches from the page start up to end, and if
            // nothing is found, moves end to just before the page.
            while (end > 0 && offset < 0 && !this.stopped && (page = this.source.getPage(end)) != null) {
                final int position = page.offset;
                if (this.sink.advance(position)) {
                    this.stopped = true;
                    break;
                }
                // When a page has no match, a window of one pattern length on each side of the
                // page start is also searched, catching a match split across the boundary. For
                // "abc" and a page at 1000, that window runs from 997 to 1003, and end becomes
                // 1003.
                if ((offset = this.find(this.pattern, position, end, caseSensitive, wholeWord, false)) < 0 && position > 0) {
                    final int length = this.pattern.length();
                    final int from = position - length;
                    end = position + length;
                    offset = this.find(this.pattern, from, end, caseSensitive, wholeWord, false);
                }
                if (offset < 0) {
                    end = position - 1;
                }
            }
            // keep the last match found before the end position
            int last = offset;
            // Example: with matches at 1010 and 1050 below end, the page search gives 1010, the
            // loop then finds 1050 and then -1, so last ends as 1050.
            for (; offset >= 0; offset = this.find(this.pattern, offset + 1, end, caseSensitive, wholeWord, false)) {
                last = offset;
            }
            offset = last;
        }
        else {
            if (mode == 1) {
                fromPos = this.startPos;
            }
            // Modes 0 and 1 run one forward search, from 0 or from startPos.
            offset = this.find(this.pattern, fromPos, Integer.MAX_VALUE, caseSensitive, wholeWord, true);
        }
        // With no match, offset is -1, so the end passed is the pattern length minus 1.
        this.sink.showResult(offset, offset + this.pattern.length());
    }
    
    /**
     * Scans from start until the scanner reaches end and returns the start offset of the first
     * match. It returns -1 when nothing matches, when the sink cancels or when the scanner returns
     * 1, 2 or 3; the last two cases also set stopped.
     */
    private int find(final String pattern, int start, final int end, final boolean caseSensitive, final boolean wholeWord, final boolean reportProgress) {
        // afterSpace is 1 at the start and after a separator, so a run of separator tokens records
        // only one boundary.
        int afterSpace = 1;
        int matchStart = -1;
        if (start < 0) {
            start = 0;
        }
        int lastReported = start;
        final int[] tokenInfo = { 0 };
        final int[] tokenType = { 0 };
        TextBuffer text = new TextBuffer();
        PatternMatcher patternMatcher = null;
        // A new matcher is made for each call, so a partial match never carries over from one call
        // to the next.
        if (this.flags != -1) {
            patternMatcher = new PatternMatcher(pattern, caseSensitive, wholeWord);
        }
        else {
            // In word collection, the start offset itself goes into the ring and any earlier
            // collected word is dropped.
            this.positions[this.ringIndex] = start;
            ++this.ringIndex;
            if (this.ringIndex >= 3) {
                this.ringIndex = 0;
            }
            this.match = null;
        }
        this.scanner.seekTo(start);
        if (this.scanner.getOffset() >= end) {
            return -1;
        }
        byte scan = this.scanner.scan(tokenInfo);
        while (this.scanner.getOffset() < end) {
            switch (scan) {
                case 0: {
                    if (this.scanner.nextToken(tokenInfo[0], tokenType)) {
                        switch (tokenType[0]) {
                            // Token types 13, 14, 15 and 18 act as word separators.
                            case 13:
                            case 14:
                            case 15:
                            case 18: {
                                // A separator after a word either returns the collected word in
                                // collection mode or records the boundary offset in the ring.
                                if (afterSpace == 0) {
                                    if (this.flags == -1 && this.match != null) {
                                        return matchStart;
                                    }
                                    this.positions[this.ringIndex] = this.scanner.getOffset();
                                    // Progress is reported once the scan is at least 2048 chars
                                    // past the last report, since the shift by 11 is nonzero from
                                    // 2048 up.
                                    if (reportProgress && this.positions[this.ringIndex] - lastReported >> 11 != 0) {
                                        lastReported = this.positions[this.ringIndex];
                                        if (this.sink.advance(this.positions[this.ringIndex])) {
                                            this.stopped = true;
                                            return -1;
                                        }
                                    }
                                    ++this.ringIndex;
                                    if (this.ringIndex >= 3) {
                                        this.ringIndex = 0;
                                    }
                                    afterSpace = 1;
                                }
                                if (this.flags != -1) {
                                    // A separator reaches the matcher as a single space, which is
                                    // what a whole-word pattern expects on each side.
                                    text = new TextBuffer(" ");
                                }
                                break;
                            }
                            case 16: {
                                afterSpace = 0;
                                if (this.scanner.decodeOne(text, false) != 0) {
                                    // A decoded entity that is a single class 4 char, such as a
                                    // no-break space, is passed on as a space.
                                    if (text.length == 1 && CharTables.charClass(text.charAt(0)) == 4) {
                                        text = new TextBuffer(" ");
                                    }
                                    break;
                                }
                                text = new TextBuffer();
                                break;
                            }
                            case 17: {
                                afterSpace = 0;
                                // A single text node is used directly, while several nodes are
                                // joined into text after sizing it from totalLength.
                                if (this.scanner.nodeCount() == 1) {
                                    text = this.scanner.getNode(0);
                                    break;
                                }
                                text.clear();
                                text.ensureCapacity(this.scanner.totalLength());
                                this.scanner.appendTo(text);
                                break;
                            }
                            default: {
                                text = new TextBuffer();
                                break;
                            }
                        }
                        // Example: if the text ends at scanner offset 500, rest is 2 and "cat" has
                        // length 3, the result is 495. For the whole-word pattern " cat " of
                        // length 5, the result is 500 - 2 - 5 + 1 = 494.
                        if (this.flags != -1 && text != null && text.length > 0 && patternMatcher.matchSequence(text)) {
                            // The match may end inside the text just read; a whole-word pattern
                            // starts at the separator before the word.
                            return this.scanner.getOffset() - patternMatcher.rest - patternMatcher.patternLength() + (wholeWord ? 1 : 0);
                        }
                        if (this.flags == -1) {
                            if (this.match == null) {
                                if (text.length > 0) {
                                    // matchStart is the scanner offset minus the text length; a
                                    // 5-char run read up to offset 120 gives 115.
                                    matchStart = this.scanner.getOffset() - text.length;
                                    this.match = text;
                                }
                                break;
                            }
                            // Later runs before the next separator join the word, so a word split
                            // across tokens comes back whole.
                            this.match.appendBuffer(text);
                        }
                    }
                    break;
                }
                case 1:
                case 2:
                case 3: {
                    // Scanner results 1, 2 and 3 end the search and mark it as stopped.
                    this.stopped = true;
                    return -1;
                }
                default: {
                    break;
                }
            }
            scan = this.scanner.scan(tokenInfo);
        }
        return -1;
    }
    
    /**
     * Builds a context string of up to maxWords words from start, with one space after each word,
     * stopping early if the scanner returns 2. The scanner's offset is saved and restored, so
     * run's forward loop can still resume where find left off.
     */
    private String extractText(final int start, final int maxWords) {
        int afterSpace = 1;
        final StringBuffer sb = new StringBuffer();
        int words = 0;
        EntityAwareScanner scanner;
        if (this.scanner == null) {
            (scanner = new EntityAwareScanner(this.source)).setMode(ScanModes.HTML);
        }
        else {
            scanner = this.scanner;
        }
        final int[] tokenInfo = { 0 };
        final int[] tokenType = { 0 };
        final int offset = scanner.getOffset();
        scanner.seekTo(start);
        for (byte scan = scanner.scan(tokenInfo); scan != 2 && words < maxWords; scan = scanner.scan(tokenInfo)) {
            switch (scan) {
                case 0: {
                    if (!scanner.nextToken(tokenInfo[0], tokenType)) {
                        continue;
                    }
                    switch (tokenType[0]) {
                        case 13:
                        case 14:
                        case 15:
                        case 18: {
                            // Only the first separator after a word counts, so repeated separators
                            // add one space and one word.
                            if (afterSpace != 0) {
                                continue;
                            }
                            sb.append(' ');
                            ++words;
                            afterSpace = 1;
                            continue;
                        }
                        case 16: {
                            afterSpace = 0;
                            final TextBuffer decoded = new TextBuffer();
                            // An entity that decodes to nothing adds no text.
                            if (scanner.decodeOne(decoded, false) != 0) {
                                sb.append(decoded.toString());
                                continue;
                            }
                            continue;
                        }
                        case 17: {
                            afterSpace = 0;
                            if (scanner.nodeCount() == 1) {
                                sb.append(scanner.getNode(0).toString());
                                continue;
                            }
                            final TextBuffer combined = new TextBuffer();
                            combined.ensureCapacity(scanner.totalLength());
                            scanner.appendTo(combined);
                            sb.append(combined.toString());
                            continue;
                        }
                        default: {
                            continue;
                        }
                    }
                }
            }
        }
        scanner.seekTo(offset);
        return sb.toString();
    }
}
