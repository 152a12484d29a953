/*
 * Builds, once at class initialization, a fixed lookup table of 254 three-element short rows and
 * exposes it through one public static field. The class has no methods, so every read goes
 * straight to the array. Rows 1 to 253 hold codes in strictly ascending order with no duplicates.
 * Each code is paired with a category value from 0 to 3, and the third element is 0 in every row.
 * Row 0 sits ahead of the smallest real code, 34, so the whole array, row 0 included, stays
 * ascending by its first element.
 */
package unnamed;

/**
  * Table of character codes, each row holding a code, a small category value
  * and a trailing zero. Row 0 is all zeros.
  */

public final class CharEntityTable {
    /**
     * Indexed as entries[row][column]: column 0 is the code, column 1 the category value and
     * column 2 the trailing zero. The field is final, so the outer array reference cannot be
     * replaced after the static block runs. Class initialization completes before any access, so
     * readers see the table fully built. Every code is at most 9830, well under the short maximum
     * of 32767, so no value wraps when stored.
     */
    public static final short[][] entries;

    static {
        // The length 254 must equal the highest row index written below plus one. Rows 0 to 253
        // are all filled, so no slot is left null. Adding a row means raising this size and, to
        // keep the ascending order, shifting the index of every later row.
        entries = new short[254][]; 
        // Zero in all three columns; since 0 is below every other code, this row does not break
        // the ascending order of column 0.
        entries[0] = new short[] { 0, 0, 0 };
        // Rows 1 to 5 hold the only codes below 160. They are spaced unevenly (34, 38, 39, 60,
        // 62), so their positions cannot be computed from their codes.
        entries[1] = new short[] { 34, 1, 0 };
        entries[2] = new short[] { 38, 1, 0 };
        entries[3] = new short[] { 39, 1, 0 };
        entries[4] = new short[] { 60, 1, 0 };
        entries[5] = new short[] { 62, 1, 0 };
        // Rows 6 through 101 form an unbroken run of codes 160 to 255, so within it the code
        // equals the row index plus 154. For example, row 20 holds 20 + 154 = 174, and row 101
        // holds 255.
        entries[6] = new short[] { 160, 1, 0 };
        entries[7] = new short[] { 161, 1, 0 };
        entries[8] = new short[] { 162, 1, 0 };
        entries[9] = new short[] { 163, 1, 0 };
        entries[10] = new short[] { 164, 1, 0 };
        entries[11] = new short[] { 165, 1, 0 };
        entries[12] = new short[] { 166, 1, 0 };
        entries[13] = new short[] { 167, 1, 0 };
        entries[14] = new short[] { 168, 1, 0 };
        entries[15] = new short[] { 169, 1, 0 };
        entries[16] = new short[] { 170, 1, 0 };
        entries[17] = new short[] { 171, 1, 0 };
        entries[18] = new short[] { 172, 1, 0 };
        // Code 173 is the only row in the 160 to 255 run whose category is 0 rather than 1.
        entries[19] = new short[] { 173, 0, 0 };
        entries[20] = new short[] { 174, 1, 0 };
        entries[21] = new short[] { 175, 1, 0 };
        entries[22] = new short[] { 176, 1, 0 };
        entries[23] = new short[] { 177, 1, 0 };
        entries[24] = new short[] { 178, 1, 0 };
        entries[25] = new short[] { 179, 1, 0 };
        entries[26] = new short[] { 180, 1, 0 };
        entries[27] = new short[] { 181, 1, 0 };
        entries[28] = new short[] { 182, 1, 0 };
        entries[29] = new short[] { 183, 1, 0 };
        entries[30] = new short[] { 184, 1, 0 };
        entries[31] = new short[] { 185, 1, 0 };
        entries[32] = new short[] { 186, 1, 0 };
        entries[33] = new short[] { 187, 1, 0 };
        entries[34] = new short[] { 188, 1, 0 };
        entries[35] = new short[] { 189, 1, 0 };
        entries[36] = new short[] { 190, 1, 0 };
        entries[37] = new short[] { 191, 1, 0 };
        entries[38] = new short[] { 192, 1, 0 };
        entries[39] = new short[] { 193, 1, 0 };
        entries[40] = new short[] { 194, 1, 0 };
        entries[41] = new short[] { 195, 1, 0 };
        entries[42] = new short[] { 196, 1, 0 };
        entries[43] = new short[] { 197, 1, 0 };
        entries[44] = new short[] { 198, 1, 0 };
        entries[45] = new short[] { 199, 1, 0 };
        entries[46] = new short[] { 200, 1, 0 };
        entries[47] = new short[] { 201, 1, 0 };
        entries[48] = new short[] { 202, 1, 0 };
        entries[49] = new short[] { 203, 1, 0 };
        entries[50] = new short[] { 204, 1, 0 };
        entries[51] = new short[] { 205, 1, 0 };
        entries[52] = new short[] { 206, 1, 0 };
        entries[53] = new short[] { 207, 1, 0 };
        entries[54] = new short[] { 208, 1, 0 };
        entries[55] = new short[] { 209, 1, 0 };
        entries[56] = new short[] { 210, 1, 0 };
        entries[57] = new short[] { 211, 1, 0 };
        entries[58] = new short[] { 212, 1, 0 };
        entries[59] = new short[] { 213, 1, 0 };
        entries[60] = new short[] { 214, 1, 0 };
        entries[61] = new short[] { 215, 1, 0 };
        entries[62] = new short[] { 216, 1, 0 };
        entries[63] = new short[] { 217, 1, 0 };
        entries[64] = new short[] { 218, 1, 0 };
        entries[65] = new short[] { 219, 1, 0 };
        entries[66] = new short[] { 220, 1, 0 };
        entries[67] = new short[] { 221, 1, 0 };
        entries[68] = new short[] { 222, 1, 0 };
        entries[69] = new short[] { 223, 1, 0 };
        entries[70] = new short[] { 224, 1, 0 };
        entries[71] = new short[] { 225, 1, 0 };
        entries[72] = new short[] { 226, 1, 0 };
        entries[73] = new short[] { 227, 1, 0 };
        entries[74] = new short[] { 228, 1, 0 };
        entries[75] = new short[] { 229, 1, 0 };
        entries[76] = new short[] { 230, 1, 0 };
        entries[77] = new short[] { 231, 1, 0 };
        entries[78] = new short[] { 232, 1, 0 };
        entries[79] = new short[] { 233, 1, 0 };
        entries[80] = new short[] { 234, 1, 0 };
        entries[81] = new short[] { 235, 1, 0 };
        entries[82] = new short[] { 236, 1, 0 };
        entries[83] = new short[] { 237, 1, 0 };
        entries[84] = new short[] { 238, 1, 0 };
        entries[85] = new short[] { 239, 1, 0 };
        entries[86] = new short[] { 240, 1, 0 };
        entries[87] = new short[] { 241, 1, 0 };
        entries[88] = new short[] { 242, 1, 0 };
        entries[89] = new short[] { 243, 1, 0 };
        entries[90] = new short[] { 244, 1, 0 };
        entries[91] = new short[] { 245, 1, 0 };
        entries[92] = new short[] { 246, 1, 0 };
        entries[93] = new short[] { 247, 1, 0 };
        entries[94] = new short[] { 248, 1, 0 };
        entries[95] = new short[] { 249, 1, 0 };
        entries[96] = new short[] { 250, 1, 0 };
        entries[97] = new short[] { 251, 1, 0 };
        entries[98] = new short[] { 252, 1, 0 };
        entries[99] = new short[] { 253, 1, 0 };
        entries[100] = new short[] { 254, 1, 0 };
        entries[101] = new short[] { 255, 1, 0 };
        // Codes 338 and 339 are the first rows with category 2. Category 2 appears again at 8222,
        // 8243, 8482, 8592, 8594, 8656, 8658, 8800, 8804 and 8805, twelve rows in all.
        entries[102] = new short[] { 338, 2, 0 };
        entries[103] = new short[] { 339, 2, 0 };
        // After 255 the codes jump and become sparse, so from here on a row's index cannot be
        // derived from its code.
        entries[104] = new short[] { 352, 0, 0 };
        entries[105] = new short[] { 353, 0, 0 };
        entries[106] = new short[] { 376, 0, 0 };
        entries[107] = new short[] { 402, 1, 0 };
        entries[108] = new short[] { 710, 1, 0 };
        entries[109] = new short[] { 732, 1, 0 };
        // Codes 913 to 929 run consecutively in rows 110 to 126. Code 930 is then skipped, so row
        // 127 holds 931, not 930.
        entries[110] = new short[] { 913, 1, 0 };
        entries[111] = new short[] { 914, 1, 0 };
        entries[112] = new short[] { 915, 0, 0 };
        entries[113] = new short[] { 916, 0, 0 };
        entries[114] = new short[] { 917, 1, 0 };
        entries[115] = new short[] { 918, 1, 0 };
        entries[116] = new short[] { 919, 1, 0 };
        entries[117] = new short[] { 920, 0, 0 };
        entries[118] = new short[] { 921, 1, 0 };
        entries[119] = new short[] { 922, 1, 0 };
        entries[120] = new short[] { 923, 0, 0 };
        entries[121] = new short[] { 924, 1, 0 };
        entries[122] = new short[] { 925, 1, 0 };
        entries[123] = new short[] { 926, 0, 0 };
        entries[124] = new short[] { 927, 1, 0 };
        entries[125] = new short[] { 928, 0, 0 };
        entries[126] = new short[] { 929, 1, 0 };
        entries[127] = new short[] { 931, 0, 0 };
        entries[128] = new short[] { 932, 1, 0 };
        entries[129] = new short[] { 933, 1, 0 };
        entries[130] = new short[] { 934, 0, 0 };
        entries[131] = new short[] { 935, 1, 0 };
        entries[132] = new short[] { 936, 0, 0 };
        entries[133] = new short[] { 937, 0, 0 };
        // Code 945 follows 937 directly, skipping 938 to 944. The run from 945 continues to 969 in
        // row 158 before the next gap, to 977.
        entries[134] = new short[] { 945, 0, 0 };
        entries[135] = new short[] { 946, 1, 0 };
        entries[136] = new short[] { 947, 0, 0 };
        entries[137] = new short[] { 948, 0, 0 };
        entries[138] = new short[] { 949, 0, 0 };
        entries[139] = new short[] { 950, 0, 0 };
        entries[140] = new short[] { 951, 0, 0 };
        entries[141] = new short[] { 952, 0, 0 };
        entries[142] = new short[] { 953, 0, 0 };
        entries[143] = new short[] { 954, 0, 0 };
        entries[144] = new short[] { 955, 0, 0 };
        entries[145] = new short[] { 956, 1, 0 };
        entries[146] = new short[] { 957, 1, 0 };
        entries[147] = new short[] { 958, 0, 0 };
        entries[148] = new short[] { 959, 1, 0 };
        entries[149] = new short[] { 960, 0, 0 };
        entries[150] = new short[] { 961, 0, 0 };
        entries[151] = new short[] { 962, 0, 0 };
        entries[152] = new short[] { 963, 0, 0 };
        entries[153] = new short[] { 964, 0, 0 };
        entries[154] = new short[] { 965, 1, 0 };
        entries[155] = new short[] { 966, 0, 0 };
        entries[156] = new short[] { 967, 1, 0 };
        entries[157] = new short[] { 968, 0, 0 };
        entries[158] = new short[] { 969, 0, 0 };
        entries[159] = new short[] { 977, 0, 0 };
        entries[160] = new short[] { 978, 0, 0 };
        entries[161] = new short[] { 982, 0, 0 };
        // Codes above 8000 start here and keep ascending: row 162 holds 8194 and row 163 holds
        // 8195, but 8196 to 8200 are absent.
        entries[162] = new short[] { 8194, 1, 0 };
        entries[163] = new short[] { 8195, 1, 0 };
        entries[164] = new short[] { 8201, 1, 0 };
        entries[165] = new short[] { 8204, 0, 0 };
        entries[166] = new short[] { 8205, 0, 0 };
        entries[167] = new short[] { 8206, 0, 0 };
        entries[168] = new short[] { 8207, 0, 0 };
        entries[169] = new short[] { 8211, 1, 0 };
        entries[170] = new short[] { 8212, 1, 0 };
        entries[171] = new short[] { 8216, 1, 0 };
        entries[172] = new short[] { 8217, 1, 0 };
        entries[173] = new short[] { 8218, 1, 0 };
        entries[174] = new short[] { 8220, 1, 0 };
        entries[175] = new short[] { 8221, 1, 0 };
        entries[176] = new short[] { 8222, 2, 0 };
        entries[177] = new short[] { 8224, 1, 0 };
        entries[178] = new short[] { 8225, 1, 0 };
        entries[179] = new short[] { 8226, 1, 0 };
        // Category 3, the largest value in the table, occurs only here and at codes 8596 and 8660.
        entries[180] = new short[] { 8230, 3, 0 };
        entries[181] = new short[] { 8240, 1, 0 };
        entries[182] = new short[] { 8242, 1, 0 };
        entries[183] = new short[] { 8243, 2, 0 };
        entries[184] = new short[] { 8249, 1, 0 };
        entries[185] = new short[] { 8250, 1, 0 };
        entries[186] = new short[] { 8254, 0, 0 };
        entries[187] = new short[] { 8260, 1, 0 };
        entries[188] = new short[] { 8364, 1, 0 };
        entries[189] = new short[] { 8465, 1, 0 };
        entries[190] = new short[] { 8472, 1, 0 };
        entries[191] = new short[] { 8476, 1, 0 };
        entries[192] = new short[] { 8482, 2, 0 };
        entries[193] = new short[] { 8501, 0, 0 };
        // Codes 8592 to 8596 in rows 194 to 198 carry categories 2, 0, 2, 0, 3. The run 8656 to
        // 8660 in rows 200 to 204 repeats that same pattern.
        entries[194] = new short[] { 8592, 2, 0 };
        entries[195] = new short[] { 8593, 0, 0 };
        entries[196] = new short[] { 8594, 2, 0 };
        entries[197] = new short[] { 8595, 0, 0 };
        entries[198] = new short[] { 8596, 3, 0 };
        entries[199] = new short[] { 8629, 0, 0 };
        entries[200] = new short[] { 8656, 2, 0 };
        entries[201] = new short[] { 8657, 0, 0 };
        entries[202] = new short[] { 8658, 2, 0 };
        entries[203] = new short[] { 8659, 0, 0 };
        entries[204] = new short[] { 8660, 3, 0 };
        entries[205] = new short[] { 8704, 1, 0 };
        entries[206] = new short[] { 8706, 0, 0 };
        entries[207] = new short[] { 8707, 1, 0 };
        entries[208] = new short[] { 8709, 1, 0 };
        entries[209] = new short[] { 8711, 0, 0 };
        entries[210] = new short[] { 8712, 0, 0 };
        entries[211] = new short[] { 8713, 0, 0 };
        entries[212] = new short[] { 8715, 0, 0 };
        entries[213] = new short[] { 8719, 0, 0 };
        entries[214] = new short[] { 8721, 0, 0 };
        entries[215] = new short[] { 8722, 1, 0 };
        // Rows 230, 232 and 233 are the last rows with category 2; every later row has category 0.
        entries[216] = new short[] { 8727, 1, 0 };
        entries[217] = new short[] { 8730, 0, 0 };
        entries[218] = new short[] { 8733, 0, 0 };
        entries[219] = new short[] { 8734, 0, 0 };
        entries[220] = new short[] { 8736, 0, 0 };
        entries[221] = new short[] { 8743, 0, 0 };
        entries[222] = new short[] { 8744, 0, 0 };
        entries[223] = new short[] { 8745, 0, 0 };
        entries[224] = new short[] { 8746, 0, 0 };
        entries[225] = new short[] { 8747, 0, 0 };
        entries[226] = new short[] { 8756, 0, 0 };
        entries[227] = new short[] { 8764, 1, 0 };
        entries[228] = new short[] { 8773, 0, 0 };
        entries[229] = new short[] { 8776, 0, 0 };
        entries[230] = new short[] { 8800, 2, 0 };
        entries[231] = new short[] { 8801, 0, 0 };
        entries[232] = new short[] { 8804, 2, 0 };
        entries[233] = new short[] { 8805, 2, 0 };
        entries[234] = new short[] { 8834, 0, 0 };
        entries[235] = new short[] { 8835, 0, 0 };
        entries[236] = new short[] { 8836, 0, 0 };
        entries[237] = new short[] { 8838, 0, 0 };
        entries[238] = new short[] { 8839, 0, 0 };
        entries[239] = new short[] { 8853, 0, 0 };
        entries[240] = new short[] { 8855, 0, 0 };
        entries[241] = new short[] { 8869, 0, 0 };
        entries[242] = new short[] { 8901, 0, 0 };
        entries[243] = new short[] { 8968, 0, 0 };
        entries[244] = new short[] { 8969, 0, 0 };
        entries[245] = new short[] { 8970, 0, 0 };
        entries[246] = new short[] { 8971, 0, 0 };
        entries[247] = new short[] { 9001, 0, 0 };
        entries[248] = new short[] { 9002, 0, 0 };
        entries[249] = new short[] { 9674, 0, 0 };
        entries[250] = new short[] { 9824, 0, 0 };
        entries[251] = new short[] { 9827, 0, 0 };
        entries[252] = new short[] { 9829, 0, 0 };
        // Row 253 holds 9830, the largest code, so a code above 9830, or one falling between
        // listed codes, has no matching row. The third column is 0 here, as in every other row.
        entries[253] = new short[] { 9830, 0, 0 };
    }
}
