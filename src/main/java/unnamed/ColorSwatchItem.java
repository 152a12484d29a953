/*
 * Draws a labelled colour sample for a form: the label at top left in the accent colour, and a
 * filled square of the current colour at the right edge with two edge lines drawn in a fixed
 * colour. The square's size comes from the item width and is shared by every instance. setColor
 * changes the sample and repaints it. Width and height requests report the given width and the
 * taller of the font line and the square.
 */
package unnamed;

import com.ralvavex.j2me.gui.MainMidlet;

import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ColorSwatchItem extends CustomItem {

    private final String label;

    private final int width;

    public final boolean checked;

    public int color;

    /**
     * Static, so each constructor overwrites it and the last swatch built sets the square size for
     * all swatches.
     */
    private static int boxSize = 12;

    public ColorSwatchItem(String label, int width, int color, boolean checked) {
        super("");
        this.label = label;
        this.width = width;
        this.color = color;
        this.checked = checked;
        // This is width / 16 rounded down. For example, a width of 240 gives a square of 15.
        boxSize = width >> 4;
    }

    public final void setColor(int color) {
        this.color = color;
        repaint();
    }

    public final void paint(Graphics graphics, int w, int h) {
        int oldColor = graphics.getColor();
        int right = w - 2;
        Font oldFont = graphics.getFont();
        Font font = Font.getFont(Font.FONT_STATIC_TEXT);
        graphics.setFont(font);
        graphics.setColor(MainMidlet.accentColor);
        graphics.drawString(this.label, 0, 0, Graphics.TOP | Graphics.LEFT);
        int boxLeft = right - boxSize;
        graphics.setColor(this.color);
        // vertical offset of the box relative to the text line
        int height = font.getHeight();
        // Moves the square down by half the height difference between the text line and the
        // square. For example, a font height of 20 and a square of 12 give top 4.
        int top = height > boxSize ? (height - boxSize) >> 1 : (boxSize - height) >> 1;
        // The fill is inset 5 px from boxLeft and 2 px from top, and is boxSize - 5 on each side.
        graphics.fillRect(boxLeft + 3 + 2, top + 2, boxSize - 5, boxSize - 5);
        graphics.setColor(11184810);
        // Draws the bottom edge of the square, followed by its right edge.
        graphics.drawLine(boxLeft + 3 + (boxSize - 2), top + 0 + (boxSize - 2), boxLeft + 3 + 3, top + 0 + (boxSize - 2));
        graphics.drawLine(boxLeft + 3 + (boxSize - 2), top + 0 + (boxSize - 2), boxLeft + 3 + (boxSize - 2), top + 0 + 3);
        graphics.setFont(oldFont);
        graphics.setColor(oldColor);
    }

    public final int getMinContentWidth() {
        return this.width;
    }

    public final int getMinContentHeight() {
        return Math.max(boxSize, Font.getFont(Font.FONT_STATIC_TEXT).getHeight());
    }

    public final int getPrefContentWidth(int height) {
        return this.width;
    }

    public final int getPrefContentHeight(int width) {
        // The preferred height uses the default font, while getMinContentHeight uses the
        // static-text font.
        int height = Font.getDefaultFont().getHeight();
        return height > boxSize ? height : boxSize;
    }
}
