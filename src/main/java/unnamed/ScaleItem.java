/*
 * A break element set up from a TextStyle according to kind. Kinds 5 and 0 copy level, column and
 * row from the style; other kinds use level 0. Kind 0 alone gets one space's width, and kind 3
 * starts with the paragraph indent.
 */
package unnamed;

/**
 * Pseudo element used to control the indentation level.
 */
public final class ScaleItem extends Element {

    public int kind;

    public int indent;

    public ScaleItem(final int kind, final TextStyle style, final int index) {
        this.kind = kind;
        this.index = index;
        this.style = style;

        if (kind == 5 || kind == 0) {
            level = style.getTop();
            column = style.getBottom();
            row = style.getMaxY();
        } else {
            level = 0;
        }

        if (kind == 0) {
            extent = style.font.getSpaceWidth();
        } else {
            extent = 0;
        }

        if (kind == 3) {
            indent = ParagraphLayout.paragraphIndent;
            return;
        }
        indent = 0;
    }

    /**
     * Always true, whatever the kind.
     */
    public final boolean isBreak() {
        return true;
    }

    /**
     * Passing -1 leaves the current level unchanged. Any other value goes through resolveSize with
     * the style's top value.
     */
    public final void updateHeight(final int level, final int max) {
        this.level = (level != -1) ? resolveSize(level, max, style.getTop())
                : this.level;
    }

    /**
     * Also treats -1 as no change, which leaves the indent from the constructor in place.
     */
    public final void updateIndent(final int indent, final int max) {
        if (indent != -1) {
            this.indent = resolveSize(indent, max, style.getTop());
        }
    }
}
