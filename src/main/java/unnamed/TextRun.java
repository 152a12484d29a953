/*
 * Element that draws a run of characters in one TextStyle and stores their pixel width in the
 * style's font as extent. A run can be built from text, as padding of non-breaking spaces, or by
 * splitting an existing run at a pixel width; in a split the existing run keeps the head and the
 * new run takes the tail. visit draws the characters through Content, setting color and font only
 * when they differ from the cached shared values.
 */
package unnamed;

public final class TextRun extends Element
{
    public final TextBuffer buffer;

    public TextRun(final TextBuffer textBuffer, final TextStyle style, final int index)
    {
        this.buffer = new TextBuffer(textBuffer);
        this.style = style;
        this.extent = measureLength(textBuffer, style.font);
        this.level = style.getTop();
        this.column = style.getBottom();
        this.row = style.getMaxY();
        this.index = index;
    }

    /**
     * Builds padding of n non-breaking spaces with index -1 instead of a caller-supplied index.
     */
    public TextRun(final int n, final TextStyle style)
    {
        final char[] chars = new char[n];
        for (int i = 0; i < n; ++i)
        {
            chars[i] = '\u00a0';
        }
        this.buffer = new TextBuffer(chars);
        this.style = style;
        this.extent = measureLength(this.buffer, style.font);
        this.level = style.getTop();
        this.column = style.getBottom();
        this.row = style.getMaxY();
        this.index = -1;
    }

    /**
     * Splits textRun at width n: trimToWidth shortens textRun's buffer in place until it fits n,
     * keeping at least one character, and this run takes the rest. For example, "hello" with room
     * for three characters leaves "hel" in textRun and "lo" here. textRun's extent is remeasured
     * because its buffer shrank.
     */
    public TextRun(final TextRun textRun, final int n)
    {
        this.buffer = trimToWidth(textRun.buffer, n, textRun.style.font);
        textRun.extent = measureLength(textRun.buffer, textRun.style.font);
        this.style = textRun.style;
        this.extent = measureLength(this.buffer, this.style.font);
        this.level = textRun.level;
        this.column = textRun.column;
        this.row = textRun.row;
        this.index = textRun.index;
    }

    @Override
    public final boolean isHyphen()
    {
        return true;
    }

    @Override
    public final void visit(final Content content)
    {
        // Color and font are cached in static fields so that consecutive runs skip redundant set
        // calls. A null lastFont forces the color to be set on first use.
        if (Element.lastColor != this.style.originX || Element.lastFont == null)
        {
            Element.lastColor = this.style.originX;
            content.setColor(Element.lastColor);
        }
        if (Element.lastFont != this.style.font)
        {
            Element.lastFont = this.style.font;
            content.setFont(Element.lastFont);
        }
        content.drawChars(this.buffer.chars, this.buffer.start, this.buffer.length, this.startX, this.accumulated);
    }

    private static int measureLength(final TextBuffer textBuffer, final FontWrapper fontWrapper)
    {
        return fontWrapper.getCharsWidth(textBuffer.chars, textBuffer.start, textBuffer.length);
    }

    // shortens the given buffer to fit the width and returns the cut-off remainder
    private static TextBuffer trimToWidth(final TextBuffer textBuffer, final int n, final FontWrapper fontWrapper)
    {
        final int length = textBuffer.length;
        // Drops characters from the end one at a time until the measured width fits.
        while (textBuffer.length > 0 && fontWrapper.getCharsWidth(textBuffer.chars, textBuffer.start, textBuffer.length) > n)
        {
            --textBuffer.length;
        }
        // Keeps at least one character even if it is wider than n, so the head is never empty.
        if (textBuffer.length < 1)
        {
            textBuffer.length = 1;
        }
        // The remainder starts where the shortened buffer ends and covers exactly the characters
        // that were cut off.
        return new TextBuffer(textBuffer.chars, textBuffer.start + textBuffer.length, length - textBuffer.length);
    }
}
