/*
 * Draws a fixed text in small italic proportional type and the accent color, as an item that
 * cannot be selected and is one font line high.
 */
package unnamed;

import com.ralvavex.j2me.gui.MainMidlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class PanelLabel extends BaseItem
{
    private final String text;
    private final Navigator owner;
    private Font font;
    
    public PanelLabel(final Navigator owner, final Navigator parent, final String text) {
        super(null, owner, 0, parent, false);
        this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL);
        this.text = text;
        this.owner = owner;
    }
    
    /**
     * Restores the earlier color afterwards but leaves this font set on g.
     */
    public final void paintContent(final Graphics g, final int w) {
        final int oldColor = g.getColor();
        g.setFont(this.font);
        g.setColor(MainMidlet.accentColor);
        g.drawString(this.text, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setColor(oldColor);
    }
    
    public final int getMinContentHeight() {
        return this.font.getHeight();
    }
    
    public final boolean isSelectable() {
        return false;
    }
    
    /**
     * Moving down calls owner.showPrevious(), and every direction returns false.
     */
    public final boolean traverse(final int direction, final int viewportWidth, final int viewportHeight, final int[] visibleRect) {
        if (direction == Canvas.DOWN) {
            this.owner.showPrevious();
        }
        return false;
    }
}
