/*
 * Turns scanned text into a stream of token codes for a page reader: a fixed sequence of steps,
 * then text runs and breaks read from an EntityAwareScanner in line mode. Callers position it with
 * seek or resume, then call next repeatedly and read tokenType, tag and currentBuffer after each
 * step. count adds up text lengths since the last flag-15 token and is the starting position
 * expandTabs uses for tab stops.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Plain-text paragraph parser driven by a small state machine; state and count together are what
 * saveState and restoreState save and restore.
 */
public final class LineBreakParser extends ParserBase {

    /**
     * The scanner gets the default handler and line mode before any seek; flags is a one-slot
     * array that nextToken writes the token flag into.
     */
    public LineBreakParser(BookPageReader reader)
    {
        state = 0;
        count = 0;
        status = 0;
        flags = new int[1];
        buffer = new TextBuffer();
        lineBuffer = new TextBuffer();
        wordBuffer = new TextBuffer();
        source = new EntityAwareScanner(reader);
        source.setHandler(Options.defaultHandler);
        source.setMode(ScanEvent.LINES);
    }

    /**
     * Offset 0 restarts at state 0; any other offset jumps straight to state 5, the scanning
     * state. With newLine and a nonzero offset, one step is taken at once and its return value
     * dropped. Always returns true.
     */
    public final boolean seek(int offset, boolean newLine, CommandInterpreter h)
    {
        handler = h;
        if (offset == 0) {
            state = 0;
            status = 1;
        } else
        {
            state = 5;
            status = 1;
        }
        source.seekTo(offset);
        if (newLine && offset != 0)
            next();
        return true;
    }

    /**
     * Ignores node and both stacks; this is only a seek to offset without the extra step.
     */
    public final void resume(int offset, int node, CommandInterpreter h, ShortStack operand, ElementStack operator)
    {
        seek(offset, false, h);
    }

    public final int position()
    {
        return source.getOffset();
    }

    /**
     * Advances one step and returns tokenType for the new state; states 0 to 4 step through the
     * opening sequence 1, 2, 3, 4, 9. Returns 0 when the scan finds nothing more.
     */
    public final int next()
    {
        int operand[] = new int[1];
        boolean found = false;
        do
        {
            found = false;
            switch (state)
            {
            default:
                break;

            // Each of these states sets state 5 and falls through, so the same call goes on to
            // scan the next token.
            case 2: // '\002'
            case 6: // '\006'
            case 8: // '\b'
                state = 5;
            case 5: // '\005'
                status = source.scan(operand, 0x1e);
                switch (status)
                {
                // Status 0 means a token is ready; if nextToken yields nothing, the loop scans
                // again instead of returning.
                case 0: // '\0'
                    boolean flag = source.nextToken(operand[0], flags);
                    if (!flag)
                    {
                        found = true;
                        continue;
                    }
                    switch (flags[0])
                    {
                    case 15: // '\017'
                        state = 6;
                        count = 0;
                        break;

                    // Flag 13: with at most one character in the scanner only count grows by one;
                    // otherwise the text minus its last character is buffered, e.g. a 6-character
                    // run gives 5 characters and count grows by 5.
                    case 13: // '\r'
                        if (source.totalLength() <= 1)
                        {
                            count++;
                            break;
                        }
                        state = 7;
                        fillBuffer();
                        buffer.setRange(buffer, 0, buffer.length - 1);
                        count += buffer.length;
                        break;

                    // Flag 14 expands tabs from the current count before dropping the last
                    // character; if nothing remains, the step becomes state 8, which tokenType
                    // reports as 3.
                    case 14: // '\016'
                        state = 7;
                        fillBuffer();
                        expandTabs(count);
                        buffer.setRange(buffer, 0, buffer.length - 1);
                        if (buffer.length == 0)
                        {
                            state = 8;
                            count++;
                            break;
                        }
                        count += buffer.length;
                        break;

                    case 17: // '\021'
                        fillBuffer();
                        count += buffer.length;
                        break;
                    }
                    return tokenType();

                // Status 1 skips one input position and scans again; statuses 2 and 3 move to
                // state 3, from which the next calls go to 4 and then 9.
                case 1: // '\001'
                    source.seekTo(source.getOffset() + 1);
                    found = true;
                    break;

                case 2: // '\002'
                case 3: // '\003'
                    state = 3;
                    break;
                }
                if (!found)
                    return tokenType();
                break;

            case 0: // '\0'
                state = 1;
                return tokenType();

            case 1: // '\001'
                state = 2;
                return tokenType();

            case 3: // '\003'
                state = 4;
                return tokenType();

            case 4: // '\004'
                state = 9;
                return tokenType();

            // After text in state 7, the next call moves to state 8, which tokenType reports as 3,
            // and counts one position for it.
            case 7: // '\007'
                state = 8;
                count++;
                return tokenType();

            case 9: // '\t'
                return tokenType();
            }
        } while (found);
        return 0;
    }

    /**
     * Maps the current state, and in state 5 the last scan result and token flag, to the code
     * returned by next.
     */
    public final int tokenType()
    {
        switch (state)
        {
        case 0: // '\0'
            return 0;

        case 1: // '\001'
        case 2: // '\002'
        case 3: // '\003'
        case 4: // '\004'
        case 6: // '\006'
            return 2;

        case 5: // '\005'
            switch (status)
            {
            case 0: // '\0'
                switch (flags[0])
                {
                case 13: // '\r'
                case 14: // '\016'
                    return 3;

                case 17: // '\021'
                    return 1;

                case 15: // '\017'
                    return 2;
                }
                return 0;

            case 1: // '\001'
            case 2: // '\002'
            case 3: // '\003'
                return 0;
            }
            return 0;

        case 7: // '\007'
            return 1;

        case 8: // '\b'
            return 3;

        case 9: // '\t'
            return 0;

        case 10: // '\n'
        case 11: // '\013'
        case 12: // '\f'
        case 13: // '\r'
        default:
            return 0;
        }
    }

    public final TextBuffer currentBuffer()
    {
        return buffer;
    }

    /**
     * Fills the two one-element arrays as out-parameters. States 3 and 4 return the codes of
     * states 2 and 1 with firstFlag set, and state 6 returns 32 with secondFlag set; other states
     * return 0 and leave both arrays untouched.
     */
    public final short tag(boolean firstFlag[], boolean secondFlag[])
    {
        switch (state)
        {
        case 1: // '\001'
            firstFlag[0] = false;
            secondFlag[0] = false;
            return 1;

        case 2: // '\002'
            firstFlag[0] = false;
            secondFlag[0] = false;
            return 2;

        case 3: // '\003'
            firstFlag[0] = true;
            secondFlag[0] = false;
            return 2;

        case 4: // '\004'
            firstFlag[0] = true;
            secondFlag[0] = false;
            return 1;

        case 6: // '\006'
            firstFlag[0] = false;
            secondFlag[0] = true;
            return 32;

        case 5: // '\005'
        case 7: // '\007'
        case 8: // '\b'
        default:
            return 0;
        }
    }

    public final CommandInterpreter currentStyle()
    {
        return handler;
    }

    /**
     * A single scanner node is copied directly; several nodes are joined after reserving their
     * total length.
     */
    private void fillBuffer()
    {
        int i = source.nodeCount();
        int count;
        if (i == 1)
        {
            buffer.copyFrom(source.getNode(0));
            return;
        }
        count = source.totalLength();
        buffer.clear();
        buffer.ensureCapacity(count);
        source.appendTo(buffer);
    }

    // expands each tab in the buffer to spaces up to the next multiple of 8
    private void expandTabs(int count)
    {
        // The first pass only counts tabs, so the output can be sized for the largest growth of 7
        // extra characters per tab.
        int tabCount = 0;
        int n = 0;
        int tabPos = 0;
        boolean stop = false;
        boolean stop2 = false;
        int endIndex = buffer.length;
        for (int i = 0; i < endIndex && !stop; i++)
        {
            tabPos = buffer.indexOf('\t', i, -1);
            stop = tabPos == -1;
            if (!stop)
                tabCount++;
            i = tabPos;
        }

        lineBuffer.copyFrom(buffer);
        int l = buffer.length;
        int newLength = l + tabCount * 7;
        buffer.clear();
        buffer.ensureCapacity(newLength);
        endIndex = lineBuffer.length - 1;
        for (int i = 0; i < lineBuffer.length && !stop2; i++)
        {
            tabPos = lineBuffer.indexOf('\t', i, -1);
            stop2 = tabPos == -1;
            if (!stop2)
            {
                endIndex = tabPos;
                // Copies the text before the tab, then pads to the next multiple of 8 counted from
                // the incoming count; e.g. count 3 plus 2 characters gives 5, so 3 spaces bring it
                // to 8, and a tab already on a multiple of 8 gets a full 8 spaces.
                int nbChars = tabPos - i;
                wordBuffer.setRange(lineBuffer, i, nbChars);
                buffer.appendCopy(wordBuffer);
                count += nbChars;
                int j = count & 7;
                buffer.appendChars(SPACES, 8 - j);
                count += 8 - j;
            }
            i = tabPos;
        }

        // Appends the characters from endIndex + 1 to the end of the copy, the text after the last
        // tab found.
        wordBuffer.setRange(lineBuffer, endIndex + 1, lineBuffer.length - (endIndex + 1));
        buffer.appendCopy(wordBuffer);
    }

    public final StyleStack styleStack()
    {
        return new StyleStack();
    }

    /**
     * Writes four ints, 16 bytes: 12, the byte count of the three ints that follow, then position,
     * state and count.
     */
    public final byte[] saveState() throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(16);
        DataOutputStream dos = new DataOutputStream(baos);
        dos.writeInt(12);
        dos.writeInt(position());
        dos.writeInt(state);
        dos.writeInt(count);
        byte data[] = baos.toByteArray();
        return data;
    }

    public final void restoreState(byte data[]) throws IOException
    {
        // Expects just state and count, 8 bytes; the position is restored separately through
        // seek.
        if (data.length != 8)
        {
            throw new IOException("wrong parser state data");
        } else
        {
            ByteReader reader = new ByteReader(data, true);
            state = reader.readInt();
            count = reader.readInt();
            return;
        }
    }

    private int state;
    private int count;
    /**
     * Last result of source.scan, which tokenType reads while in state 5.
     */
    private int status;
    private int flags[];
    private CommandInterpreter handler;
    private final TextBuffer buffer;
    private final TextBuffer lineBuffer;
    private final TextBuffer wordBuffer;
    public static final char SPACES[] = {
        ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' '
    };

}
