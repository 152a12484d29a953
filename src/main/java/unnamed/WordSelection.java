package unnamed;

import java.util.Vector;

/**
 * The word cursor on the current page and the highlight stretched from it, drawn as a
 * Highlight over the page's runs (an outline for the cursor, filled for a highlight); and the
 * look-up of the chosen word in the dictionaries.
 */
public final class WordSelection {
    private final ReadingEngine engine;
    /** Index in the page's runs of the word under the cursor, -1 for none. */
    private int cursor = -1;
    /** Index of the word where the highlight began, -1 while only the cursor moves. */
    private int anchor = -1;
    private int colour;

    public WordSelection(ReadingEngine engine) {
        this.engine = engine;
    }

    /** -1 shows the cursor on the first word of the page; a colour begins a highlight at the cursor. */
    public final void start(int colour) {
        // With -1 only the cursor moves and the anchor is untouched. With no cursor, a colour
        // gives anchor -1, so no highlight begins.
        if (colour == -1)
            cursor = step(-1, 1);
        else {
            anchor = cursor;
            this.colour = colour;
        }
        show();
    }

    public final boolean isActive() {
        return cursor >= 0;
    }

    /** 0 right, 1 down, 2 left, 3 up. */
    public final void moveCursor(int direction) {
        int next;
        if (direction == 0)
            next = step(cursor, 1);
        else if (direction == 2)
            next = step(cursor, -1);
        else if (cursor < 0)
            next = step(-1, 1); // the page was laid out anew while selecting (key 3, 6...): back on its first word
        else
            next = wordOnLine(line(cursor) + (direction == 1 ? 1 : -1));
        // A step past the first or last word, or a line with no word, gives -1 and leaves the
        // cursor where it was.
        if (next >= 0)
            cursor = next;
        show();
    }

    public final void extend(int direction) {
        // The same as a cursor move: show() spans from the anchor, so the highlight grows or
        // shrinks.
        moveCursor(direction);
    }

    public final void cancel() {
        clear();
        engine.layout.refreshHighlights(null);
    }

    final void clear() {
        cursor = -1;
        anchor = -1;
    }

    /** Keeps the highlight in the book's .mbp. */
    public final void finish(int colour) {
        // Without both ends nothing is stored. cancel() below runs in either case, so the
        // selection is always cleared.
        if (anchor >= 0 && cursor >= 0) {
            // The cursor may lie before the anchor.
            int from = Math.min(anchor, cursor);
            int to = Math.max(anchor, cursor);
            int first = firstOffset(from);
            // A run's index is the offset just past it. A last run at 120 gives 119; with first at
            // 100 the length is 20.
            int last = ((Element) runs().elementAt(to)).index - 1;
            engine.annotations.database.insertRecord(first, last, first, last - first + 1,
                    engine.layout.textOf(from, to, Integer.MAX_VALUE), engine.layout.getStartData(), colour);
        }
        cancel();
    }

    /** The word under the cursor looked up in the dictionaries of the book's language, or in the one given. */
    public final IndexEntry[] findMatches(Dictionary dictionaries, BookRecord only) throws DictionaryException {
        String word = null;
        if (cursor >= 0) {
            // without the punctuation around it, as in "word," or "(word"
            word = engine.layout.textOf(cursor, cursor, Integer.MAX_VALUE);
            int from = 0;
            int to = word.length();
            // Characters of class 3 are stripped from both ends: "(word," becomes "word". A word
            // made only of them becomes "".
            while (from < to && CharTables.charClass(word.charAt(from)) == 3)
                from++;
            while (to > from && CharTables.charClass(word.charAt(to - 1)) == 3)
                to--;
            word = word.substring(from, to);
        }
        // Only the low 8 bits of locale are the language.
        int language = engine.pageReader.index.locale & 0xff;
        // With no cursor, word stays null.
        if (only == null)
            return dictionaries.lookup(word, language);
        return dictionaries.lookupIn(word, language, only);
    }

    private Vector runs() {
        return engine.layout.page.runs;
    }

    /** The next word from index i in direction, or -1. */
    private int step(int i, int direction) {
        // Starting at i + direction lets step(-1, 1) find the first word. Only runs whose
        // isHyphen() is true are stopped on.
        for (i += direction; i >= 0 && i < runs().size(); i += direction)
            if (((Element) runs().elementAt(i)).isHyphen())
                return i;
        return -1;
    }

    /** The line of run i: the number of line breaks at or before it. */
    private int line(int i) {
        int line = 0;
        Vector breaks = engine.layout.page.selections;
        for (int k = 0; k < breaks.size(); k++)
            if (((Integer) breaks.elementAt(k)).intValue() <= i)
                line++;
        return line;
    }

    /** The word of that line nearest the cursor's x, or -1. */
    private int wordOnLine(int line) {
        // Needs a cursor; moveCursor only calls this when cursor >= 0.
        int x = ((Element) runs().elementAt(cursor)).startX;
        int best = -1;
        // The strict < keeps the earlier word when two are equally near.
        for (int i = step(-1, 1); i >= 0; i = step(i, 1))
            if (line(i) == line && (best < 0 || Math.abs(((Element) runs().elementAt(i)).startX - x)
                    < Math.abs(((Element) runs().elementAt(best)).startX - x)))
                best = i;
        return best;
    }

    /** The offset of the first char of run i: where the item before it ends. */
    private int firstOffset(int i) {
        // Run 0 starts at the page's position.
        return i > 0 ? ((Element) runs().elementAt(i - 1)).index : engine.layout.getPosition();
    }

    private void show() {
        if (cursor < 0) {
            engine.layout.refreshHighlights(null);
            return;
        }
        // Without an anchor only the cursor's word is marked, with colour 0 for the outline.
        int from = anchor >= 0 ? Math.min(anchor, cursor) : cursor;
        int to = anchor >= 0 ? Math.max(anchor, cursor) : cursor;
        engine.layout.refreshHighlights(new Highlight(firstOffset(from), ((Element) runs().elementAt(to)).index - 1,
                anchor >= 0 ? colour : 0));
    }
}
