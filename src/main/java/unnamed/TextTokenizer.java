/*
 * Turns book markup, read through an EntityAwareScanner, into a stream of typed tokens: text
 * (types 0, 1 and 3), tags (type 2) and a "nothing yet" result (4). scanToken drives the lexer
 * through a small state machine over tag names, attribute names and values. acceptTag checks each
 * tag against the stack of open tags using CharClassTable nesting classes, and next applies the
 * result as pushes and pops, first returning any implicit closes queued in buffer. While fallback
 * is set, pending keeps one CommandInterpreter style per open tag. seek or resume positions the
 * reader before next is used, and saveState writes the open-tag stack.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class TextTokenizer extends ParserBase {
    private EntityAwareScanner tokenReader;
    /**
     * Scanner state carried to the next scanToken call; after tag 49 opens it becomes 5, which
     * restarts the lexer in mode 0.
     */
    private int state;
    private ShortStack stack;
    private ElementStack pending;

    private CommandInterpreter fallback;
    private ShortStack buffer;
    private int bufferPos;
    /**
     * Reader offset up to which tags are not applied to stack and pending. seek sets it to -1 so
     * every tag counts, and resume sets it to the saved value.
     */
    private int parsed;
    private int lastType;
    private short lastTag;
    private boolean lastEnd;
    private boolean lastEmpty;
    public StyleStack output;
    private short currentTag;
    private boolean endTag;
    private boolean emptyTag;
    private final TextBuffer text;
    /**
     * One-element arrays shared with checkCombining: whether the previous character was held back
     * as '&' or a combining mark, and how many such characters came in a row.
     */
    public boolean[] flags;
    public int[] counts;

    public TextTokenizer(BookPageReader reader) {
        this.stack = new ShortStack();
        this.pending = new ElementStack();

        this.buffer = new ShortStack();
        this.text = new TextBuffer();
        this.output = new StyleStack();
        this.flags = new boolean[1];
        this.counts = new int[1];

        this.bufferPos = 0;
        this.tokenReader = new EntityAwareScanner(reader);
        this.tokenReader.setHandler(Options.defaultHandler);
        this.parsed = -1;
    }

    /**
     * Resets all parser state and seeks to position. When it is not zero, two entries are seeded
     * on both stacks so they stay the same depth, and false is returned if sync is set and
     * no tag can be reached.
     */
    public final boolean seek(int position, boolean sync, CommandInterpreter fallback) {
        this.stack.clear();
        this.buffer.clear();
        this.bufferPos = 0;
        this.pending.clear();
        this.fallback = fallback;
        this.currentTag = 0;

        // Clearing text and output drops any partly scanned token left from before the seek.
        this.clearText();
        this.resetOutput();

        this.tokenReader.clearNodes();
        this.tokenReader.seekTo(position);
        this.state = 0;
        this.parsed = -1;

        if (position != 0) {
            this.stack.push((short) 1);
            this.stack.push((short) 2);
            this.pending.push(new CommandInterpreter(fallback));
            this.pending.push(new CommandInterpreter(fallback));

            if (sync && !this.tokenReader.advanceToTag()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Continues from a saved point. position moves the reader, parsed marks the offset below which
     * tags were already applied, and the given stack and pending replace the current ones. Before
     * they are replaced, the loops trim whichever current stack is deeper to the depth of the
     * other.
     */
    public final void resume(int position, int parsed, CommandInterpreter fallback, ShortStack stack, ElementStack pending) {
        this.buffer.clear();
        this.bufferPos = 0;
        this.fallback = fallback;
        this.currentTag = 0;

        this.clearText();
        this.resetOutput();

        this.tokenReader.clearNodes();
        this.parsed = parsed;
        this.tokenReader.seekTo(position);
        this.state = 0;
        int delta = this.stack.size - this.pending.size;

        while (delta > 0) {
            this.stack.pop();
            delta--;
        }
        while (delta < 0) {
            this.pending.pop();
            delta++;
        }
        this.stack = stack;
        this.pending = pending;
    }

    public final int position() {
        return this.tokenReader.getOffset();
    }

    /**
     * Returns the type of the next token and records the tag details that tag() reports. Queued
     * closes come first. After that, a tag still held in currentTag is processed, and only
     * otherwise does scanToken read a new token.
     */
    public final int next() {
        int token;

        // Queued tags are returned first, each marked as an end tag and typed 2, before any
        // new token is scanned.
        if (this.bufferPos != this.buffer.size) {
            this.lastEnd = true;
            this.lastTag = this.buffer.get(this.bufferPos++);
            this.lastEmpty = false;

            if (this.bufferPos == this.buffer.size) {
                this.buffer.clear();
                this.bufferPos = 0;
            }

            // Past parsed the stacks are popped once for each queued tag returned.
            if (this.position() > this.parsed) {
                this.stack.pop();
                this.pending.pop();
            }

            this.lastType = 2;
            return 2;
        }
        if (this.currentTag == 0) {
            this.tokenReader.getOffset();
            token = this.scanToken();

            if (token == 2) {
                // A TABLE (44) becomes a DIV (36) and a TR (45) a BR (32); a TD (46) or TH (47) becomes a
                // space, type 3.
                if (this.currentTag == 44) {
                    this.currentTag = 36;
                } else if (this.currentTag == 45) {
                    this.currentTag = 32;
                } else if (this.currentTag == 46 || this.currentTag == 47) {
                    token = 3;
                    this.currentTag = 0;
                }
            }

            if (token == 0 || token == 1 || token == 3) {
                this.lastType = token;
                return token;
            }
            // Type 4 is returned without updating lastType, so tokenType still reports the
            // previous token.
            if (token == 4) {
                return 4;
            }
            // When acceptTag queues implicit closes it returns false but keeps currentTag. The
            // following calls then return each queued close and afterwards reach the else branch,
            // which pushes the held tag.
            if (!this.acceptTag()) {
                return 4;
            }
        } else {
            token = 2;
        }
        // Only pushes once the reader is past parsed, so tags before a restore point are
        // not pushed again. stack and pending grow together while fallback is set.
        if (this.endTag && this.position() > parsed) {
            // An end tag pops one entry from each stack. Empty tags are neither pushed nor popped.
            stack.pop();
            pending.pop();
        } else if (! this.emptyTag && this.position() > this.parsed) {
            this.stack.push(this.currentTag);
            if (this.fallback != null) {
                CommandInterpreter style;

                if (this.pending.size > 0) {
                    // The new style copies the innermost open tag's style, or fallback when none
                    // is open, and then applies this tag's opcode with the attributes collected in
                    // output, so styles nest.
                    style = new CommandInterpreter(this.pending.peek());
                } else {
                    style = new CommandInterpreter(this.fallback);
                }
                style.applyOpcode(this.currentTag, this.output);
                this.pending.push(style);
            }
        }

        this.lastType = token;
        this.lastTag = this.currentTag;
        this.lastEnd = this.endTag;
        this.lastEmpty = this.emptyTag;
        this.currentTag = 0;
        return 2;
    }

    public final int tokenType() {
        return this.lastType;
    }

    public final TextBuffer currentBuffer() {
        return this.text;
    }

    /**
     * The flags are returned through the one-element arrays passed in, and the tag code is the
     * return value.
     */
    public final short tag(boolean[] isEnd, boolean[] isEmpty) {
        isEnd[0] = this.lastEnd;
        isEmpty[0] = this.lastEmpty;
        return this.lastTag;
    }

    /**
     * The style in effect is the innermost pending entry, or fallback when no tag is open.
     */
    public final CommandInterpreter currentStyle() {
        if (this.pending.size > 0) {
            return this.pending.peek();
        }
        return this.fallback;
    }

    private void clearText() {
        this.text.clear();
    }

    private void resetOutput() {
        this.output.clear();
    }

    /**
     * Runs the lexer until a token completes. Token 4 or 5 starts a tag (4 an end tag) and enters
     * state 1. Token 11 is a name: the tag name in state 1, an attribute name in state 2, after
     * which state becomes 3. Token 8 moves state 3 to 4, and token 7 or 10 in state 4 decodes a
     * value. Token 1 or 9 closes the tag, with 9 marking it empty. isFinished marks a tag being
     * dropped. The result is 2 for a tag, the text result from checkCombining, 3 for token 18, and
     * otherwise 0.
     */
    private int scanToken() {
        int[] rule = new int[1];
        int[] token = new int[1];
        boolean isFinished = false;
        // The local state moves within this call, while the field is written only where a later
        // call must pick up from it.
        int state = this.state;
        if (this.state == 1) {
            this.endTag = true;
            this.tokenReader.setMode(1);
        } else if (this.state == 5) {
            this.tokenReader.setMode(0);
        } else {
            this.tokenReader.setMode(this.tokenReader.getMode());
        }

        int result;
        do {
            int limit = Integer.MAX_VALUE;

            // In its initial mode in state 0, the lexer takes at most 30 characters.
            if (this.tokenReader.getInitialMode() == this.tokenReader.getMode() && state == 0) {
                limit = 30;
            }

            result = this.tokenReader.scan(rule, limit);
            switch (result) {
                case 0:
                    if (this.tokenReader.nextToken(rule[0], token)) {
                        // Any token other than 16 or 6 ends a run of held characters, so the
                        // combining flags and counts are reset.
                        if (token[0] != 16 && token[0] != 6) {
                            this.flags[0] = false;
                            this.counts[0] = 0;
                        }
                        switch (token[0]) {
                            case 1:
                            case 9: {
                                this.emptyTag = token[0] == 9;

                                // A tag marked isFinished is dropped here: currentTag is cleared
                                // and scanning goes on in state 0 instead of returning 2.
                                if (!isFinished) {
                                    // Opening tag 49 sets the field state to 5, so the next call
                                    // starts the lexer in mode 0; closing it sets the state back
                                    // to 0.
                                    if (this.currentTag == 49) {
                                        this.state = this.endTag ? 0 : 5;
                                    }

                                    return 2;
                                }

                                this.currentTag = 0;
                                state = 0;
                                break;
                            }

                            case 4: {
                                this.endTag = true;
                                state = 1;
                                isFinished = false;
                                break;
                            }

                            case 5: {
                                this.endTag = false;
                                state = 1;
                                isFinished = false;
                                break;
                            }

                            case 6: {
                                // flags[0] tells decode whether the previous character was held
                                // back.
                                this.tokenReader.decode(this.text, false, false, this.flags[0]);

                                return this.checkCombining(1, this.flags, this.counts);
                            }

                            case 7:
                            case 10: {
                                switch (state) {
                                    case 1: {
                                        isFinished = true;
                                        this.tokenReader.setMode(3);
                                        break;
                                    }

                                    case 4: {
                                        // decodeValue writes the value into the newest attribute
                                        // entry in output, and drops that entry if decoding fails.
                                        this.decodeValue(true, true);
                                        state = 2;
                                        break;
                                    }

                                    default: {
                                        this.tokenReader.setMode(3);
                                        break;
                                    }
                                }

                                break;
                            }

                            case 8: {
                                // Outside state 3, token 8 puts the lexer in mode 3 and marks the
                                // tag as dropped.
                                if (state != 3) {
                                    this.tokenReader.setMode(3);
                                    isFinished = true;
                                } else {
                                    state = 4;
                                }

                                break;
                            }

                            case 11: {
                                // A name directly after an attribute name, with no token 8
                                // between, starts a new attribute.
                                if (state == 3) {
                                    state = 2;
                                }

                                switch (state) {
                                    case 1: {
                                        this.currentTag = this.tokenReader.lookupName();

                                        // Names that are no known tag become 0, which ends the
                                        // sequence.
                                        if (!CharClassTable.isKnownTag(this.currentTag)) {
                                            this.currentTag = 0;
                                        }

                                        if (this.endTag || this.currentTag == 0) {
                                            this.tokenReader.setMode(3);
                                            isFinished = this.currentTag == 0;
                                        } else {
                                            state = 2;
                                        }
                                        if (!isFinished) {
                                            this.resetOutput();
                                        }

                                        break;
                                    }

                                    case 2: {
                                        short value = this.tokenReader.lookupName();
                                        if (value == 0) {
                                            // A name that lookupName does not know switches the
                                            // lexer to mode 2 and leaves the state unchanged, so
                                            // no entry is added.
                                            this.tokenReader.setMode(2);
                                        } else {
                                            this.output.pushEntry(value);
                                            state = 3;
                                        }

                                        break;
                                    }

                                    case 4: {
                                        state = 2;
                                        break;
                                    }
                                }

                                break;
                            }

                            case 16: {
                                return this.checkCombining(this.tokenReader.decodeOne(this.text, this.flags[0]), this.flags, this.counts);
                            }

                            case 18: {
                                return 3;
                            }
                        }
                    }
                    break;

                case 1: {
                    // Lexer result 1 abandons the current token: the lexer goes to mode 3, the
                    // state returns to 0 and the combining run is reset.
                    this.tokenReader.setMode(3);
                    isFinished = true;
                    this.state = 0;
                    this.flags[0] = false;
                    this.counts[0] = 0;
                    break;
                }

                case 2:
                case 3: {
                    return 0;
                }

                case 4: {
                    break;
                }
            }
        } while (result != 2);

        return 0;
    }

    // Returns 4 while the current character is '&' or a combining mark (at most 5 in a row), else i.
    private int checkCombining(int i, boolean[] combiningFlags, int[] combiningCounts) {
        // The cap of 5 forces a run out; with six combining marks in a row, the first five give 4
        // and the sixth resets the count and gives i.
        char ch;
        if (((ch = this.tokenReader.currentChar()) == '&' || (ch >= '\u0300' && ch < '\u0370') || (ch >= '\u20D0' && ch < '\u2100') || (ch >= '\uFE20' && ch < '\uFE30')) && combiningCounts[0] < 5) {
            combiningFlags[0] = true;
            combiningCounts[0]++;

            return 4;
        }
        combiningFlags[0] = false;
        combiningCounts[0] = 0;
        return i;
    }

    /**
     * Decides whether the held tag is applied. A false result with currentTag cleared drops the
     * tag, while false with currentTag kept means closes were queued in buffer.
     */
    private boolean acceptTag() {
        // An end tag for an element that is always empty is dropped.
        if (this.endTag && CharClassTable.isEmptyElement(this.currentTag)) {
            this.discardToken();
            return false;
        }

        int len = this.stack.size;
        byte kind = CharClassTable.tagClass(this.currentTag);

        if (CharClassTable.isEmptyElement(this.currentTag)) {
            this.emptyTag = true;

            // With an empty stack, an empty element passes only when its class is 2; otherwise
            // the open element on top must be able to contain that class.
            if ((len != 0 && CharClassTable.mayContain(this.topClass(), kind))
                || (len == 0 && kind == 2)) {
                return true;
            }

            this.discardToken();
            return false;
        }

        // closes is true for end tags and for tags that close a matching open tag.
        boolean closes = (this.endTag || CharClassTable.closesMatching(this.currentTag)) ? true : false;

        if (len != 0) {
            boolean isPair = false;

            int idx;
            boolean isChar;
            short ch;
            // A start tag whose class matches by class searches for any open tag of the same
            // class; other tags search for the same tag code.
            isPair = CharClassTable.matchesByClass(kind) && !this.endTag;

            // Walks the stack from the top at index 0. It stops at a match, at an entry that the
            // pair table says cannot be crossed, or at the bottom entry.
            for (idx = 0;; idx++) {
                byte kind1 = CharClassTable.tagClass(ch = this.tagAt(idx));
                isChar = !isPair ? ch == this.currentTag : kind1 == kind;
                if (isChar || !CharClassTable.hasBitInPairTable(closes, kind, kind1) || idx + 1 >= len) {
                    break;
                }
            }

            if (isChar && (CharClassTable.closesMatching(this.currentTag) || this.endTag)) {
                // For a start tag, idx is raised so the matched entry is closed too. For an end
                // tag, only the entries above the match are queued, and the held end tag pops the
                // match itself. An end tag matching at index 2 queues entries 0 and 1; a start tag
                // matching at index 0 queues entry 0.
                if (!this.endTag) {
                    idx++;
                }

                // Queues the matched top entries so next returns them one at a time before
                // it scans again.
                for (int i3 = 0; i3 < idx; i3++) {
                    ch = this.tagAt(i3);
                    this.buffer.push(ch);
                }

                return false;
            } else if (this.endTag) {
                this.discardToken();
                return false;
            } else if (!CharClassTable.mayContain(this.topClass(), kind)) {
                this.discardToken();
                return false;
            } else if (this.currentTag == 44) {
                for (int i = 0; i < this.stack.size; i++) {
                    if (this.stack.get(i) == 44) {
                        this.discardToken();
                        return false;
                    }
                }

                this.discardToken();
                return false;
            } else {
                // Tags in the bit mask are pushed as open even when a token 9 marked them empty.
                if (CharClassTable.isInBitMask(this.currentTag)) {
                    this.emptyTag = false;
                }

                return true;
            }
        } else if (this.endTag) {
            this.discardToken();
            return false;
        } else if (kind != 8 && kind != 3) {
            this.discardToken();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Decodes the attribute value into the top output entry. On failure that entry is popped, so
     * no attribute name is left without a value.
     */
    private boolean decodeValue(boolean decodeEntities, boolean stripQuotes) {
        boolean committed = this.tokenReader.decode(this.output.topValue(), decodeEntities, stripQuotes);
        if (! committed) {
            this.output.pop();
        }
        return committed;
    }

    private void discardToken() {
        this.currentTag = 0;
        this.resetOutput();
    }

    private byte topClass() {
        return this.classAt(0);
    }
    private byte classAt(int index) {
        return CharClassTable.tagClass(this.tagAt(index));
    }

    private short tagAt(int index) {
        return this.stack.peek(index);
    }

    public final StyleStack styleStack() {
        return output;
    }

    // Layout: total size, position, element count, 0, one byte per element, padding to 4 bytes.
    public final byte[] saveState() throws IOException {
        int elemSize = 1;
        int headerSize = 12;
        int len = this.stack.size;
        // pad rounds the tag bytes up to a multiple of 4; five tags give 4 - 1 = 3, for 8 bytes,
        // while eight tags give 4, which becomes 0.
        int pad = 4 - (len * elemSize + 0) % 4;

        if (pad >= 4) {
            pad = 0;
        }

        // totalSize does not count the leading size int, so the stream is sized 4 + totalSize.
        int totalSize = headerSize + len * elemSize + 0 + pad;
        ByteArrayOutputStream s = new ByteArrayOutputStream(4 + totalSize);
        DataOutputStream t = new DataOutputStream(s);

        t.writeInt(totalSize);
        t.writeInt(this.position());
        t.writeInt(len);
        t.writeInt(0);

        for (int i = 0; i < len; i++) {
         // Each tag code is cut to its low 8 bits, and only the tag stack is written, not the
         // pending styles.
         t.writeByte((byte) this.stack.get(i));
        }
        for (int i = 0; i < pad; i++) {
            t.writeByte(0);
        }

        byte[] bs = s.toByteArray();
        return bs;
    }

    public final void restoreState(byte[] bytes) {
    }
}
