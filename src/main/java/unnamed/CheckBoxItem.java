package unnamed;

import com.ralvavex.j2me.gui.MainMidlet;

import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Shows a label with a filled box at the right edge. checked is fixed at construction.
 */
public final class CheckBoxItem extends CustomItem {

    private final String label;

    private final int width;

    public final boolean checked;

    public int color;

    private static int boxSize = 12;

    public CheckBoxItem(String str, int i, int i2, boolean z) {
        super("");
        this.label = str;
        this.width = i;
        this.color = i2;
        this.checked = z;
        // The box size is static, so the newest item's width sets it for every instance. A width
        // of 192 gives 12.
        boxSize = i >> 4;
    }

    public final void setColor(int i) {
        this.color = i;
        repaint();
    }

    public final void paint(Graphics graphics, int i, int i2) {
        int color2 = graphics.getColor();
        int i3 = i - 2;
        Font font = graphics.getFont();
        Font font2 = Font.getFont(0);
        graphics.setFont(font2);
        graphics.setColor(MainMidlet.accentColor);
        graphics.drawString(this.label, 0, 0, 20);
        int i4 = i3 - boxSize;
        graphics.setColor(this.color);
        // vertical offset of the box relative to the text line
        int height = font2.getHeight();
        // Centres whichever is shorter, box or text, within the taller one.
        int top = height > boxSize ? (height - boxSize) >> 1 : (boxSize - height) >> 1;
        graphics.fillRect(i4 + 3 + 2, top + 2, boxSize - 5, boxSize - 5);
        graphics.setColor(11184810);
        graphics.drawLine(i4 + 3 + (boxSize - 2), top + 0 + (boxSize - 2), i4 + 3 + 3, top + 0 + (boxSize - 2));
        graphics.drawLine(i4 + 3 + (boxSize - 2), top + 0 + (boxSize - 2), i4 + 3 + (boxSize - 2), top + 0 + 3);
        graphics.setFont(font);
        graphics.setColor(color2);
    }

    public final int getMinContentWidth() {
        return this.width;
    }

    public final int getMinContentHeight() {
        return Math.max(boxSize, Font.getFont(0).getHeight());
    }

    public final int getPrefContentWidth(int i) {
        return this.width;
    }

    public final int getPrefContentHeight(int i) {
        int height = Font.getDefaultFont().getHeight();
        return height > boxSize ? height : boxSize;
    }
}
