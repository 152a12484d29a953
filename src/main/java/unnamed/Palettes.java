/*
 * Fixed table of six four-colour palettes, looked up by index or by exact match of all four
 * values. Palette 0 holds the same values as ReaderSettings' default text, link, back and
 * highlight colours.
 */
package unnamed;

public final class Palettes {
    private static int[][] palettes = new int[][]{
        {0, 0xFF, 0xFFFFFF, 0xFFFF00},
        {0xFFFFFF, 0xFFFF00, 0, 0xFF},
        {0xFFFF00, 0xFF0000, 0, 0xAA0000},
        {0xFF, 0xFF0000, 0x94FFFF, 0xFF9494},
        {0xFFFFFF, 0xFFFF00, 0x55AA00, 0x007D00},
        {0xFF, 0xAA007F, 0xF1FF94, 0xFFFF}
    };

    /**
     * Returns the table's own array, so changing it changes the palette; an index outside 0 to 5
     * throws ArrayIndexOutOfBoundsException.
     */
    public static int[] getPalette(int index) {
        return palettes[index];
    }

    /**
     * Gives the first palette equal in all four slots, or -1; e.g. (0, 0xFF, 0xFFFFFF, 0xFFFF00)
     * gives 0.
     */
    public static int findPalette(int v0, int v1, int v2, int v3) {
        for (int i = 0; i < palettes.length; ++i) {
            if (v0 == palettes[i][0] && v1 == palettes[i][1] && v2 == palettes[i][2] && v3 == palettes[i][3]) {
                return i;
            }
        }
        return -1;
    }
}
