/*
 * Provides lookup tables and helpers for single-byte text in the Windows-1252 (cp1252) encoding:
 * decoding bytes to chars, encoding a String back to bytes, classifying chars for word splitting,
 * and reading hex digits. The static block fills CHAR_CLASS and both cp1252 tables when the class
 * initializes, before any method can run. decodeBytes and mapExtendedChar read EXTENDED_CHARS for
 * the 0x80 to 0x9F range. encodeString falls back to a binary search of CP1252_BYTES for chars
 * outside Latin-1, and charClass guards CHAR_CLASS so callers may pass any char.
 */
package unnamed;

public final class CharTables
{
    /**
     * Holds a class code for each char value below 256. Space and no-break space get 4,
     * punctuation and symbols get 3, and letters get 1 or 2. Anything left unset, such as digits
     * and control chars, keeps the array default of 0. PatternMatcher and TextSearcher treat
     * classes 3 and 4 as word separators, and class 4 alone as blank.
     */
    public static final byte[] CHAR_CLASS = new byte[256];
    /**
     * Indexed by byte value minus 128, so its 32 entries cover bytes 0x80 to 0x9F.
     */
    public static final char[] EXTENDED_CHARS;
    /**
     * Every char here is below 0x8000 and every byte below 0x100, so both fit in a short without
     * turning negative. The rows must stay sorted ascending by the first column, because
     * lookupByte depends on that order.
     */
    public static final short[][] CP1252_BYTES;
    
    static {
        CharTables.CHAR_CLASS[32] = 4;
        CharTables.CHAR_CLASS[33] = 3;
        CharTables.CHAR_CLASS[34] = 3;
        CharTables.CHAR_CLASS[35] = 3;
        CharTables.CHAR_CLASS[37] = 3;
        CharTables.CHAR_CLASS[38] = 3;
        CharTables.CHAR_CLASS[39] = 3;
        CharTables.CHAR_CLASS[40] = 3;
        CharTables.CHAR_CLASS[41] = 3;
        CharTables.CHAR_CLASS[42] = 3;
        CharTables.CHAR_CLASS[44] = 3;
        CharTables.CHAR_CLASS[45] = 3;
        CharTables.CHAR_CLASS[46] = 3;
        CharTables.CHAR_CLASS[47] = 3;
        CharTables.CHAR_CLASS[58] = 3;
        CharTables.CHAR_CLASS[59] = 3;
        CharTables.CHAR_CLASS[63] = 3;
        CharTables.CHAR_CLASS[64] = 3;
        // The letters A, E, I, O, U and Y get class 2 in both cases, and the remaining ASCII
        // letters get class 1.
        CharTables.CHAR_CLASS[65] = 2;
        CharTables.CHAR_CLASS[66] = 1;
        CharTables.CHAR_CLASS[67] = 1;
        CharTables.CHAR_CLASS[68] = 1;
        CharTables.CHAR_CLASS[69] = 2;
        CharTables.CHAR_CLASS[70] = 1;
        CharTables.CHAR_CLASS[71] = 1;
        CharTables.CHAR_CLASS[72] = 1;
        CharTables.CHAR_CLASS[73] = 2;
        CharTables.CHAR_CLASS[74] = 1;
        CharTables.CHAR_CLASS[75] = 1;
        CharTables.CHAR_CLASS[76] = 1;
        CharTables.CHAR_CLASS[77] = 1;
        CharTables.CHAR_CLASS[78] = 1;
        CharTables.CHAR_CLASS[79] = 2;
        CharTables.CHAR_CLASS[80] = 1;
        CharTables.CHAR_CLASS[81] = 1;
        CharTables.CHAR_CLASS[82] = 1;
        CharTables.CHAR_CLASS[83] = 1;
        CharTables.CHAR_CLASS[84] = 1;
        CharTables.CHAR_CLASS[85] = 2;
        CharTables.CHAR_CLASS[86] = 1;
        CharTables.CHAR_CLASS[87] = 1;
        CharTables.CHAR_CLASS[88] = 1;
        CharTables.CHAR_CLASS[89] = 2;
        CharTables.CHAR_CLASS[90] = 1;
        CharTables.CHAR_CLASS[91] = 3;
        CharTables.CHAR_CLASS[92] = 3;
        CharTables.CHAR_CLASS[93] = 3;
        CharTables.CHAR_CLASS[95] = 3;
        CharTables.CHAR_CLASS[97] = 2;
        CharTables.CHAR_CLASS[98] = 1;
        CharTables.CHAR_CLASS[99] = 1;
        CharTables.CHAR_CLASS[100] = 1;
        CharTables.CHAR_CLASS[101] = 2;
        CharTables.CHAR_CLASS[102] = 1;
        CharTables.CHAR_CLASS[103] = 1;
        CharTables.CHAR_CLASS[104] = 1;
        CharTables.CHAR_CLASS[105] = 2;
        CharTables.CHAR_CLASS[106] = 1;
        CharTables.CHAR_CLASS[107] = 1;
        CharTables.CHAR_CLASS[108] = 1;
        CharTables.CHAR_CLASS[109] = 1;
        CharTables.CHAR_CLASS[110] = 1;
        CharTables.CHAR_CLASS[111] = 2;
        CharTables.CHAR_CLASS[112] = 1;
        CharTables.CHAR_CLASS[113] = 1;
        CharTables.CHAR_CLASS[114] = 1;
        CharTables.CHAR_CLASS[115] = 1;
        CharTables.CHAR_CLASS[116] = 1;
        CharTables.CHAR_CLASS[117] = 2;
        CharTables.CHAR_CLASS[118] = 1;
        CharTables.CHAR_CLASS[119] = 1;
        CharTables.CHAR_CLASS[120] = 1;
        CharTables.CHAR_CLASS[121] = 2;
        CharTables.CHAR_CLASS[122] = 1;
        CharTables.CHAR_CLASS[123] = 3;
        CharTables.CHAR_CLASS[125] = 3;
        // Codes 128 to 159 get classes that agree with their characters in EXTENDED_CHARS: for
        // example 140 (Œ) gets 2 and 138 (Š) gets 1. The codes with no character of their own
        // (129, 141, 143, 144 and 157) stay 0.
        CharTables.CHAR_CLASS[130] = 3;
        CharTables.CHAR_CLASS[131] = 1;
        CharTables.CHAR_CLASS[132] = 3;
        CharTables.CHAR_CLASS[133] = 3;
        CharTables.CHAR_CLASS[134] = 3;
        CharTables.CHAR_CLASS[135] = 3;
        CharTables.CHAR_CLASS[137] = 3;
        CharTables.CHAR_CLASS[138] = 1;
        CharTables.CHAR_CLASS[139] = 3;
        CharTables.CHAR_CLASS[140] = 2;
        CharTables.CHAR_CLASS[142] = 1;
        CharTables.CHAR_CLASS[145] = 3;
        CharTables.CHAR_CLASS[146] = 3;
        CharTables.CHAR_CLASS[147] = 3;
        CharTables.CHAR_CLASS[148] = 3;
        CharTables.CHAR_CLASS[149] = 3;
        CharTables.CHAR_CLASS[150] = 3;
        CharTables.CHAR_CLASS[151] = 3;
        CharTables.CHAR_CLASS[154] = 1;
        CharTables.CHAR_CLASS[155] = 3;
        CharTables.CHAR_CLASS[156] = 2;
        CharTables.CHAR_CLASS[158] = 1;
        CharTables.CHAR_CLASS[159] = 2;
        // No-break space shares class 4 with the plain space, so both count as blanks.
        CharTables.CHAR_CLASS[160] = 4;
        CharTables.CHAR_CLASS[161] = 3;
        CharTables.CHAR_CLASS[171] = 3;
        CharTables.CHAR_CLASS[173] = 3;
        CharTables.CHAR_CLASS[181] = 1;
        CharTables.CHAR_CLASS[183] = 3;
        CharTables.CHAR_CLASS[187] = 3;
        CharTables.CHAR_CLASS[191] = 3;
        // Latin-1 letters from 192 up follow the ASCII split. Accented A, E, I, O, U, Y and Æ get
        // 2, while letters such as Ç, Ð, Ñ, Þ and ß get 1. 215 (×) and 247 (÷) stay 0.
        CharTables.CHAR_CLASS[192] = 2;
        CharTables.CHAR_CLASS[193] = 2;
        CharTables.CHAR_CLASS[194] = 2;
        CharTables.CHAR_CLASS[195] = 2;
        CharTables.CHAR_CLASS[196] = 2;
        CharTables.CHAR_CLASS[197] = 2;
        CharTables.CHAR_CLASS[198] = 2;
        CharTables.CHAR_CLASS[199] = 1;
        CharTables.CHAR_CLASS[200] = 2;
        CharTables.CHAR_CLASS[201] = 2;
        CharTables.CHAR_CLASS[202] = 2;
        CharTables.CHAR_CLASS[203] = 2;
        CharTables.CHAR_CLASS[204] = 2;
        CharTables.CHAR_CLASS[205] = 2;
        CharTables.CHAR_CLASS[206] = 2;
        CharTables.CHAR_CLASS[207] = 2;
        CharTables.CHAR_CLASS[208] = 1;
        CharTables.CHAR_CLASS[209] = 1;
        CharTables.CHAR_CLASS[210] = 2;
        CharTables.CHAR_CLASS[211] = 2;
        CharTables.CHAR_CLASS[212] = 2;
        CharTables.CHAR_CLASS[213] = 2;
        CharTables.CHAR_CLASS[214] = 2;
        CharTables.CHAR_CLASS[216] = 2;
        CharTables.CHAR_CLASS[217] = 2;
        CharTables.CHAR_CLASS[218] = 2;
        CharTables.CHAR_CLASS[219] = 2;
        CharTables.CHAR_CLASS[220] = 2;
        CharTables.CHAR_CLASS[221] = 2;
        CharTables.CHAR_CLASS[222] = 1;
        CharTables.CHAR_CLASS[223] = 1;
        CharTables.CHAR_CLASS[224] = 2;
        CharTables.CHAR_CLASS[225] = 2;
        CharTables.CHAR_CLASS[226] = 2;
        CharTables.CHAR_CLASS[227] = 2;
        CharTables.CHAR_CLASS[228] = 2;
        CharTables.CHAR_CLASS[229] = 2;
        CharTables.CHAR_CLASS[230] = 2;
        CharTables.CHAR_CLASS[231] = 1;
        CharTables.CHAR_CLASS[232] = 2;
        CharTables.CHAR_CLASS[233] = 2;
        CharTables.CHAR_CLASS[234] = 2;
        CharTables.CHAR_CLASS[235] = 2;
        CharTables.CHAR_CLASS[236] = 2;
        CharTables.CHAR_CLASS[237] = 2;
        CharTables.CHAR_CLASS[238] = 2;
        CharTables.CHAR_CLASS[239] = 2;
        CharTables.CHAR_CLASS[240] = 1;
        CharTables.CHAR_CLASS[241] = 1;
        CharTables.CHAR_CLASS[242] = 2;
        CharTables.CHAR_CLASS[243] = 2;
        CharTables.CHAR_CLASS[244] = 2;
        CharTables.CHAR_CLASS[245] = 2;
        CharTables.CHAR_CLASS[246] = 2;
        CharTables.CHAR_CLASS[248] = 2;
        CharTables.CHAR_CLASS[249] = 2;
        CharTables.CHAR_CLASS[250] = 2;
        CharTables.CHAR_CLASS[251] = 2;
        CharTables.CHAR_CLASS[252] = 2;
        CharTables.CHAR_CLASS[253] = 2;
        CharTables.CHAR_CLASS[254] = 1;
        CharTables.CHAR_CLASS[255] = 2;
        // cp1252 bytes 0x80-0x9F; the five unassigned ones stand for themselves.
        EXTENDED_CHARS = new char[] {
            '\u20AC', '\u0081', '\u201A', '\u0192', '\u201E', '\u2026', '\u2020', '\u2021',
            '\u02C6', '\u2030', '\u0160', '\u2039', '\u0152', '\u008D', '\u017D', '\u008F',
            '\u0090', '\u2018', '\u2019', '\u201C', '\u201D', '\u2022', '\u2013', '\u2014',
            '\u02DC', '\u2122', '\u0161', '\u203A', '\u0153', '\u009D', '\u017E', '\u0178'
        };
        // The reverse, sorted by char: {char, cp1252 byte}.
        CP1252_BYTES = new short[][] {
            {0x0152, 0x8C}, {0x0153, 0x9C}, {0x0160, 0x8A}, {0x0161, 0x9A}, {0x0178, 0x9F},
            {0x017D, 0x8E}, {0x017E, 0x9E}, {0x0192, 0x83}, {0x02C6, 0x88}, {0x02DC, 0x98},
            {0x2013, 0x96}, {0x2014, 0x97}, {0x2018, 0x91}, {0x2019, 0x92}, {0x201A, 0x82},
            {0x201C, 0x93}, {0x201D, 0x94}, {0x201E, 0x84}, {0x2020, 0x86}, {0x2021, 0x87},
            {0x2022, 0x95}, {0x2026, 0x85}, {0x2030, 0x89}, {0x2039, 0x8B}, {0x203A, 0x9B},
            {0x20AC, 0x80}, {0x2122, 0x99}
        };
    }
    
    /**
     * Returns the cp1252 character for codes 128 to 159 and the code itself otherwise: 128 gives
     * U+20AC and 65 stays 'A'.
     */
    public static char mapExtendedChar(final int c) {
        if (c >= 128 && c <= 159) {
            return CharTables.EXTENDED_CHARS[c - 128];
        }
        return (char)c;
    }
    
    /**
     * Decodes srcEnd bytes starting at s[srcBegin]. srcEnd is used as a count, so the bytes read
     * are s[srcBegin] through s[srcBegin + srcEnd - 1].
     */
    public static char[] decodeBytes(final byte[] s, final int srcBegin, final int srcEnd) {
        final char[] value = new char[srcEnd];
        for (int i = 0; i < srcEnd; ++i) {
            final byte b;
            // As signed bytes, -96 to 127 are the unsigned values 0 to 127 and 160 to 255, and
            // each maps to the same Unicode code point.
            if ((b = s[i + srcBegin]) >= -96) {
                value[i] = (char)(b & 0xFF);
            }
            else {
                // Only signed -128 to -97 (unsigned 0x80 to 0x9F) reach here, and adding 128 gives
                // an index from 0 to 31. For example, (byte)0x85 is -123, which gives index 5 and
                // U+2026.
                value[i] = CharTables.EXTENDED_CHARS[128 + b];
            }
        }
        return value;
    }
    
    public static byte[] encodeString(final String s) {
        final byte[] b = new byte[s.length()];
        for (int i = 0; i < b.length; ++i) {
            final short c;
            // ASCII and Latin-1 chars from 160 up are their own cp1252 byte. The cast to short
            // makes chars from U+8000 up negative, so they fail both ranges and go to the lookup.
            if (((c = (short)s.charAt(i)) >= 0 && c <= 127) || (c >= 160 && c <= 255)) {
                b[i] = (byte)c;
            }
            else {
                // Any char with no cp1252 byte, such as U+0100, becomes a space (32). For U+2019
                // the table gives 0x92, which is stored as the signed byte -110.
                b[i] = lookupByte(c, CharTables.CP1252_BYTES, (byte)32);
            }
        }
        return b;
    }
    
    /**
     * Runs a binary search over a table sorted ascending by column 0 and returns column 1 of the
     * matching row, or fallback when no row matches. The table needs at least one row, because
     * both ends are read before the loop.
     */
    private static byte lookupByte(final short entity, final short[][] table, final byte fallback) {
        int i = 0;
        boolean found = false;
        int begin = 0;
        int end = table.length - 1;
        // The ends are tested first because the loop keeps begin and end as exclusive bounds and
        // never probes them itself.
        if (entity == table[begin][0]) {
            return (byte)table[begin][1];
        }
        if (entity == table[end][0]) {
            return (byte)table[end][1];
        }
        // Stops when the bounds are adjacent. Tracing U+2013 through the 27 rows: i = 13 is too
        // high, so end = 13; i = 6 is too low, so begin = 6; i = 9 is too low, so begin = 9; i =
        // 11 is too high, so end = 11. Then i = 10 matches and gives 0x96.
        while (!found && begin + 1 < end) {
            // Addition binds tighter than shift, so this is (begin + end) / 2.
            i = begin + end >> 1;
            if (entity == table[i][0]) {
                found = true;
            }
            else if (entity > table[i][0]) {
                begin = i;
            }
            else {
                end = i;
            }
        }
        if (!found) {
            return fallback;
        }
        return (byte)table[i][1];
    }
    
    /**
     * Returns 0 to 15 for a hex digit in either case, so 'c' and 'C' both give 12. Any other char
     * gives -1, which callers must check for.
     */
    public static int hexDigitValue(final char ch) {
        if (ch >= 'a' && ch <= 'f') {
            return ch - 'a' + 10;
        }
        if (ch >= 'A' && ch <= 'F') {
            return ch - 'A' + 10;
        }
        if (ch >= '0' && ch <= '9') {
            return ch - '0';
        }
        return -1;
    }
    
    /**
     * Chars from U+0100 up get class 0, which also keeps the array index within 0 to 255.
     */
    public static byte charClass(final char ch) {
        if (ch >= '\u0100') {
            return 0;
        }
        return CharTables.CHAR_CLASS[ch];
    }
}
