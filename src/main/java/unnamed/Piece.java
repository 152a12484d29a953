/*
 * Places an image built from a block of the book inside a line of text. load reads block index2
 * through pageReader and has generator make a thumbnail fitting a Point, taking its width as
 * extent and its height as level. computeOffsets then splits level into an upper part (column) and
 * a lower part (row) according to the alignment code. layout rebuilds the image for the line's
 * ascent, descent and height, and advance adds the image's offset within the line to accumulated.
 * visit then draws the image at startX and accumulated.
 */
package unnamed;

public final class Piece extends Element
{
    private final ThumbnailGenerator generator;
    
    private final BookPageReader pageReader;
    
    public final int index2;
    
    private final int alignment;
    
    private final int spacing;
    
    private Thumbnail piece;
    
    public Piece(final ThumbnailGenerator generator, final TextStyle style, final BookPageReader pageReader, final int index2, final int alignment, final int spacing, final Point point, final int index) {
        this.generator = generator;
        this.style = style;
        this.pageReader = pageReader;
        this.index2 = index2;
        this.alignment = alignment;
        this.spacing = spacing;
        this.index = index;
        // If the block cannot be read or scaled, the offsets are not computed and isLoaded reports
        // false.
        if (!this.load(point)) {
            return;
        }
        this.computeOffsets();
    }
    
    private boolean load(final Point point) {
        this.piece = null;
        final byte[] b;
        if ((b = this.pageReader.readBlock(this.index2)) == null) {
            this.piece = null;
            return false;
        }
        // Exceptions and OutOfMemoryError thrown while building the image both leave piece null
        // and return false instead of propagating.
        try {
            this.piece = this.generator.createThumbnailOfSize(b, point);
            this.extent = this.piece.getWidth();
            this.level = this.piece.getHeight();
            return true;
        }
        catch (Exception e) {
            this.piece = null;
            return false;
        }
        catch (OutOfMemoryError error) {
            this.piece = null;
            return false;
        }
    }
    
    public final boolean isLoaded() {
        return this.piece != null;
    }
    
    /**
     * Codes 23, 27 and 28 leave column and row unchanged; their placement comes from advance
     * instead.
     */
    private void computeOffsets() {
        switch (this.alignment) {
            case 23:
            case 27:
            case 28: {
                break;
            }
            // Example: with level 20, font baseline 12 and font height 16, column becomes 10 + 12
            // - 8 = 14 and row becomes 6.
            case 24: {
                this.column = this.level >> 1;
                this.column += this.style.font.getBaseline() - (this.style.font.getHeight() >> 1);
                this.row = this.level - this.column;
                break;
            }
            case 29: {
                this.column = this.style.font.getBaseline();
                this.row = this.level - this.column;
                break;
            }
            // Any other code puts the whole height into column and leaves row at 0.
            default: {
                this.column = this.level;
                this.row = this.level - this.column;
                break;
            }
        }
    }
    
    /**
     * Returns the alignment code.
     */
    public final int getLength() {
        return this.alignment;
    }
    
    public final void layout(final int lineAscent, final int lineDescent, final int lineHeight) {
        Point point2 = null;
        switch (this.alignment) {
            case 23:
            case 27:
            case 28: {
                point2 = new Point(this.extent, lineHeight);
                break;
            }
            case 24: {
                final int column;
                // Shift binds looser than subtraction, so this is 2 * (lineAscent - baseline) +
                // fontHeight, and the smaller of the two bounds is used. With ascent 14, descent
                // 4, baseline 12 and font height 16, the bounds are 20 and 16, so the height is
                // 16.
                column = (lineAscent - this.style.font.getBaseline() << 1) + this.style.font.getHeight();
                final int column2 = (lineDescent + this.style.font.getBaseline() << 1) - this.style.font.getHeight();
                point2 = new Point(this.extent, (column > column2) ? column2 : column);
                break;
            }
            case 29: {
                point2 = new Point(this.extent, lineDescent + this.style.font.getBaseline());
                break;
            }
            default: {
                point2 = new Point(this.extent, lineAscent);
                break;
            }
        }
        // The reload result is ignored. If the reload fails, piece becomes null while extent and
        // level keep their earlier values.
        this.load(point2);
        this.computeOffsets();
    }
    
    /**
     * Adds nothing for code 23, half the spare line height for 27, all of it for 28, and
     * lineAscent - column otherwise. For lineHeight 20 and level 12, code 27 adds 4 and code 28
     * adds 8.
     */
    public final void advance(final int lineAscent, final int lineHeight) {
        switch (this.alignment) {
            case 23: {
                break;
            }
            case 27: {
                this.accumulated += lineHeight - this.level >> 1;
                break;
            }
            case 28: {
                this.accumulated += lineHeight - this.level;
                break;
            }
            default: {
                this.accumulated += lineAscent - this.column;
                break;
            }
        }
    }
    
    public final void visit(final Content content) {
        content.drawImage(this.piece, this.startX, this.accumulated);
    }
    
    /**
     * Reports whether the generator scaled the image down, so it must only be called when isLoaded
     * is true.
     */
    public final boolean isEmpty() {
        return this.piece.isDownScaled();
    }
}
