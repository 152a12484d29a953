package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class TextTokenizer extends ParserBase {
    private EntityAwareScanner tokenReader;
    private int state;
    private ShortStack stack;
    private ElementStack pending;

    private CommandInterpreter fallback;
    private ShortStack buffer;
    private int bufferPos;
    private int maxLine;
    private int lastType;
    private short lastChar;
    private boolean lastCombining;
    private boolean lastSpace;
    public StyleStack output;
    private short currentChar;
    private boolean inFirstWord;
    private boolean prevBreak;
    private final TextBuffer styleState;
    public boolean[] flags;
    public int[] counts;

    public TextTokenizer(BookPageReader reader) {
        this.stack = new ShortStack();
        this.pending = new ElementStack();

        this.buffer = new ShortStack();
        this.styleState = new TextBuffer();
        this.output = new StyleStack();
        this.flags = new boolean[1];
        this.counts = new int[1];

        this.bufferPos = 0;
        this.tokenReader = new EntityAwareScanner(reader);
        this.tokenReader.setHandler(Options.defaultHandler);
        this.maxLine = -1;
    }

    /**
     * Resets all parser state and seeks to startLine. When it is not zero, two entries are seeded
     * on both stacks so they stay the same depth, and false is returned if renderText is set and
     * no tag can be reached.
     */
    public final boolean seek(int startLine, boolean renderText, CommandInterpreter fallback) {
        this.stack.clear();
        this.buffer.clear();
        this.bufferPos = 0;
        this.pending.clear();
        this.fallback = fallback;
        this.currentChar = 0;

        this.clearStyleState();
        this.resetOutput();

        this.tokenReader.clearNodes();
        this.tokenReader.seekTo(startLine);
        this.state = 0;
        this.maxLine = -1;

        if (startLine != 0) {
            this.stack.push((short) 1);
            this.stack.push((short) 2);
            this.pending.push(new CommandInterpreter(fallback));
            this.pending.push(new CommandInterpreter(fallback));

            if (renderText && !this.tokenReader.advanceToTag()) {
                return false;
            }
        }
        return true;
    }

    public final void resume(int maxWidth, int pos, CommandInterpreter fallback, ShortStack stack, ElementStack pending) {
        this.buffer.clear();
        this.bufferPos = 0;
        this.fallback = fallback;
        this.currentChar = 0;

        this.clearStyleState();
        this.resetOutput();

        this.tokenReader.clearNodes();
        this.maxLine = pos;
        this.tokenReader.seekTo(maxWidth);
        this.state = 0;
        // Brings both stacks to the same depth before they are swapped for the caller's.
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

    public final int next() {
        int token;

        // Queued characters are returned first, each marked as combining and typed 2, before any
        // new token is scanned.
        if (this.bufferPos != this.buffer.size) {
            this.lastCombining = true;
            this.lastChar = this.buffer.get(this.bufferPos++);
            this.lastSpace = false;

            if (this.bufferPos == this.buffer.size) {
                this.buffer.clear();
                this.bufferPos = 0;
            }

            // Past maxLine the stacks are popped once for each queued character returned.
            if (this.position() > this.maxLine) {
                this.stack.pop();
                this.pending.pop();
            }

            this.lastType = 2;
            return 2;
        }
        if (this.currentChar == 0) {
            this.tokenReader.getOffset();
            token = this.scanToken();

            if (token == 2) {
                // Remaps comma to '$' and '-' to space; '.' and '/' end the token as type 3.
                if (this.currentChar == ',') {
                    this.currentChar = '$';
                } else if (this.currentChar == '-') {
                    this.currentChar = ' ';
                } else if (this.currentChar == '.' || this.currentChar == '/') {
                    token = 3;
                    this.currentChar = 0;
                }
            }

            if (token == 0 || token == 1 || token == 3) {
                this.lastType = token;
                return token;
            }
            if (token == 4) {
                return 4;
            }
            if (!this.isValidBreak()) {
                return 4;
            }
        } else {
            token = 2;
        }
        // Only pushes once the reader is past maxLine, so characters before a restore point are
        // not pushed again. stack and pending grow together while fallback is set.
        if (this.inFirstWord && this.position() > maxLine) {
            stack.pop();
            pending.pop();
        } else if (! this.prevBreak && this.position() > this.maxLine) {
            this.stack.push(this.currentChar);
            if (this.fallback != null) {
                CommandInterpreter flags;

                if (this.pending.size > 0) {
                    // New entries inherit state from the top pending entry, or from fallback when
                    // pending is empty.
                    flags = new CommandInterpreter(this.pending.peek());
                } else {
                    flags = new CommandInterpreter(this.fallback);
                }
                flags.applyOpcode(this.currentChar, this.output);
                this.pending.push(flags);
            }
        }

        this.lastType = token;
        this.lastChar = this.currentChar;
        this.lastCombining = this.inFirstWord;
        this.lastSpace = this.prevBreak;
        this.currentChar = 0;
        return 2;
    }

    public final int tokenType() {
        return this.lastType;
    }

    public final TextBuffer currentBuffer() {
        return this.styleState;
    }

    public final short tag(boolean[] combining, boolean[] space) {
        combining[0] = this.lastCombining;
        space[0] = this.lastSpace;
        return this.lastChar;
    }

    public final CommandInterpreter currentStyle() {
        if (this.pending.size > 0) {
            return this.pending.peek();
        }
        return this.fallback;
    }

    private void clearStyleState() {
        this.styleState.clear();
    }

    private void resetOutput() {
        this.output.clear();
    }

    /**
     * The state machine runs until the scanner reports 2, or a case returns early; flags and
     * counts reset on every token except types 16 and 6.
     */
    private int scanToken() {
        int[] tokenType = new int[1];
        int[] tokenStart = new int[1];
        boolean isFinished = false;
        int state = this.state;
        if (this.state == 1) {
            this.inFirstWord = true;
            this.tokenReader.setMode(1);
        } else if (this.state == 5) {
            this.tokenReader.setMode(0);
        } else {
            this.tokenReader.setMode(this.tokenReader.getEnd());
        }

        int result;
        do {
            int limit = Integer.MAX_VALUE;

            // When start equals end in state 0, the scan is limited to 30 units.
            if (this.tokenReader.getStart() == this.tokenReader.getEnd() && state == 0) {
                limit = 30;
            }

            result = this.tokenReader.scan(tokenType, limit);
            switch (result) {
                case 0:
                    if (this.tokenReader.nextToken(tokenType[0], tokenStart)) {
                        // Types 16 and 6 carry text, so the run of combining characters continues
                        // across them.
                        if (tokenStart[0] != 16 && tokenStart[0] != 6) {
                            this.flags[0] = false;
                            this.counts[0] = 0;
                        }
                        switch (tokenStart[0]) {
                            case 1:
                            case 9: {
                                this.prevBreak = tokenStart[0] == 9;

                                if (!isFinished) {
                                    if (this.currentChar == '1') {
                                        this.state = this.inFirstWord ? 0 : 5;
                                    }

                                    return 2;
                                }

                                this.currentChar = 0;
                                state = 0;
                                break;
                            }

                            case 4: {
                                this.inFirstWord = true;
                                state = 1;
                                isFinished = false;
                                break;
                            }

                            case 5: {
                                this.inFirstWord = false;
                                state = 1;
                                isFinished = false;
                                break;
                            }

                            case 6: {
                                this.tokenReader.decode(this.styleState, false, false, this.flags[0]);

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
                                        this.commitChar(true, true);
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
                                // Type 8 in state 3 moves to state 4; in any other state it ends
                                // the sequence.
                                if (state != 3) {
                                    this.tokenReader.setMode(3);
                                    isFinished = true;
                                } else {
                                    state = 4;
                                }

                                break;
                            }

                            case 11: {
                                // Type 11 treats state 3 as state 2.
                                if (state == 3) {
                                    state = 2;
                                }

                                switch (state) {
                                    case 1: {
                                        this.currentChar = this.tokenReader.lookupDefault();

                                        // Characters without flag 0x20 become 0, which ends the
                                        // sequence.
                                        if (!CharClassTable.hasFlag20(this.currentChar)) {
                                            this.currentChar = 0;
                                        }

                                        if (this.inFirstWord || this.currentChar == 0) {
                                            this.tokenReader.setMode(3);
                                            isFinished = this.currentChar == 0;
                                        } else {
                                            state = 2;
                                        }
                                        if (!isFinished) {
                                            this.resetOutput();
                                        }

                                        break;
                                    }

                                    case 2: {
                                        short value = this.tokenReader.lookupDefault();
                                        if (value == 0) {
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
                                return this.checkCombining(this.tokenReader.decodeOne(this.styleState, this.flags[0]), this.flags, this.counts);
                            }

                            case 18: {
                                return 3;
                            }
                        }
                    }
                    break;

                case 1: {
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
        char ch;
        // Up to five marks in a row from U+0300-036F, U+20D0-20FF or U+FE20-FE2F (or '&') give
        // type 4; the sixth returns i and the count resets.
        if (((ch = this.tokenReader.currentChar()) == '&' || (ch >= '\u0300' && ch < '\u0370') || (ch >= '\u20D0' && ch < '\u2100') || (ch >= '\uFE20' && ch < '\uFE30')) && combiningCounts[0] < 5) {
            combiningFlags[0] = true;
            combiningCounts[0]++;

            return 4;
        }
        combiningFlags[0] = false;
        combiningCounts[0] = 0;
        return i;
    }

    private boolean isValidBreak() {
        if (this.inFirstWord && CharClassTable.hasFlag80(this.currentChar)) {
            this.discardToken();
            return false;
        }

        int len = this.stack.size;
        byte kind = CharClassTable.getLowBits(this.currentChar);

        if (CharClassTable.hasFlag80(this.currentChar)) {
            this.prevBreak = true;

            // With an empty stack, a flag-0x80 character passes only when its kind is 2; otherwise
            // the top of the stack must allow that kind in the mask table.
            if ((len != 0 && CharClassTable.hasBitInMaskTable(this.peekByte(), kind))
                || (len == 0 && kind == 2)) {
                return true;
            }

            this.discardToken();
            return false;
        }

        boolean isFirstWord = (this.inFirstWord || CharClassTable.hasFlag40(this.currentChar)) ? true : false;

        if (len != 0) {
            boolean isPair = false;

            int idx;
            boolean isChar;
            short ch;
            isPair = CharClassTable.isInMask452(kind) && !this.inFirstWord;

            // Walks down the stack from the top until a match is found, the pair table rejects the
            // pair, or the bottom is reached; this needs len > 0.
            for (idx = 0;; idx++) {
                byte kind1 = CharClassTable.getLowBits(ch = this.charAt(idx));
                isChar = !isPair ? ch == this.currentChar : kind1 == kind;
                if (isChar || !CharClassTable.hasBitInPairTable(isFirstWord, kind, kind1) || idx + 1 >= len) {
                    break;
                }
            }

            if (isChar && (CharClassTable.hasFlag40(this.currentChar) || this.inFirstWord)) {
                if (!this.inFirstWord) {
                    idx++;
                }

                // Queues the matched top entries so next returns them one at a time before
                // it scans again.
                for (int i3 = 0; i3 < idx; i3++) {
                    ch = this.charAt(i3);
                    this.buffer.push(ch);
                }

                return false;
            } else if (this.inFirstWord) {
                this.discardToken();
                return false;
            } else if (!CharClassTable.hasBitInMaskTable(this.peekByte(), kind)) {
                this.discardToken();
                return false;
            } else if (this.currentChar == 44) {
                for (int i = 0; i < this.stack.size; i++) {
                    if (this.stack.get(i) == 44) {
                        this.discardToken();
                        return false;
                    }
                }

                this.discardToken();
                return false;
            } else {
                if (CharClassTable.isInBitMask(this.currentChar)) {
                    this.prevBreak = false;
                }

                return true;
            }
        } else if (this.inFirstWord) {
            this.discardToken();
            return false;
        } else if (kind != 8 && kind != 3) {
            this.discardToken();
            return false;
        } else {
            return true;
        }
    }

    private boolean commitChar(boolean lastOfPage, boolean pageBreak) {
        // When the entry is refused, it is popped so the output holds only applied entries.
        boolean committed = this.tokenReader.decode(this.output.topValue(), lastOfPage, pageBreak);
        if (! committed) {
            this.output.pop();
        }
        return committed;
    }

    private void discardToken() {
        this.currentChar = 0;
        this.resetOutput();
    }

    private byte peekByte() {
        return this.byteAt(0);
    }
    private byte byteAt(int index) {
        return CharClassTable.getLowBits(this.charAt(index));
    }

    private short charAt(int index) {
        return (short) this.stack.peek(index);
    }

    public final StyleStack styleStack() {
        return output;
    }

    // Layout: total size, position, element count, 0, one byte per element, padding to 4 bytes.
    public final byte[] saveState() throws IOException {
        int elemSize = 1;
        int headerSize = 12;
        int len = this.stack.size;
        // Pads the element bytes to a multiple of 4; e.g. 5 elements give pad 3 and totalSize
        // 12+5+3 = 20.
        int pad = 4 - (len * elemSize + 0) % 4;

        if (pad >= 4) {
            pad = 0;
        }

        int totalSize = headerSize + len * elemSize + 0 + pad;
        // The extra 4 bytes hold the leading size int, which totalSize does not count.
        ByteArrayOutputStream s = new ByteArrayOutputStream(4 + totalSize);
        DataOutputStream t = new DataOutputStream(s);

        t.writeInt(totalSize);
        t.writeInt(this.position());
        t.writeInt(len);
        t.writeInt(0);

        for (int i = 0; i < len; i++) {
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
