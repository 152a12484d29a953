/*
 * Thin drawing wrapper around a MIDP Graphics. Callers set the public graphics field before any
 * call, and each method forwards to it. setFont and drawImage unwrap FontWrapper and Thumbnail.
 * drawBorder uses the ReaderSettings link color and then restores the previous color.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Content {
    public Graphics graphics;
    private final ReaderSettings settings;

    public Content(ReaderSettings settings) {
        this.settings = settings;
    }

    public final void setColor(int color) {
        graphics.setColor(color);
    }

    public final void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    public final void setFont(FontWrapper fontWrapper) {
        graphics.setFont(fontWrapper.font);
    }

    public final void drawChars(char[] chars, int offset, int length,
                                int x, int y) throws IndexOutOfBoundsException {
        // Text is anchored at its top-left corner, so y is the top of the line rather than the
        // baseline.
        graphics.drawChars(chars, offset, length, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawBorder(int x, int y, int w, int h) {
        int oldColor = graphics.getColor();
        graphics.setColor(this.settings.linkColor);
        graphics.drawRect(x, y, w, h);
        graphics.setColor(oldColor);
    }

    public final void drawImage(Thumbnail thumbnail, int x, int y) {
        // Anchor 0 means top-left in MIDP.
        graphics.drawImage(thumbnail.image, x, y, 0);
    }

    public final int getColor() {
        return graphics.getColor();
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    public final void drawArc(int x, int y, int w, int h, int startAngle, int arcAngle) {
        graphics.drawArc(x, y, w, h, startAngle, arcAngle);
    }

    public final void fillArc(int x, int y, int w, int h, int startAngle, int arcAngle) {
        graphics.fillArc(x, y, w, h, startAngle, arcAngle);
    }
}
