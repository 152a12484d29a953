/*
 * Abstract CustomItem base for the rows of the owner's list form. The constructor attaches the
 * owner's shared commands and makes the item its own ItemCommandListener. commandAction,
 * keyPressed and left/right traversal are all passed on to handler. Width comes from the owner
 * form at construction, is replaced once by the first paint width, and serves as both minimum and
 * preferred width. Subclasses supply height, selectability and paintContent, and paint draws the
 * optional highlight band before calling paintContent.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

/**
 * Base for list items. Every item shares the owner's buy, info, settings, about, import, sync and
 * catalogue commands and forwards them to handler.
 */
public abstract class BaseItem extends CustomItem implements ItemCommandListener {
    private boolean highlighted;
    public int displayMode;
    public Navigator owner;
    private Navigator handler;
    public ValueProvider content;
    public boolean widthInitialized;
    public int width;

    public BaseItem(ValueProvider content, Navigator owner, int displayMode, Navigator handler, boolean highlighted) {
        super("");
        this.highlighted = false;
        this.displayMode = 0;
        this.owner = null;
        this.handler = null;
        this.content = null;
        this.widthInitialized = false;
        this.width = 0;
        this.content = content;
        this.owner = owner;
        this.handler = handler;
        this.highlighted = highlighted;
        // The owner must also be a Form, because its width seeds the item width before any paint
        // happens.
        this.width = ((Form)owner).getWidth();
        this.displayMode = displayMode;
        this.addCommand(this.owner.buyCommand);
        this.addCommand(this.owner.infoCommand);
        this.addCommand(this.owner.settingsCommand);
        this.addCommand(this.owner.aboutCommand);
        this.addCommand(this.owner.importCommand);
        this.addCommand(this.owner.syncCommand);
        this.addCommand(this.owner.newsCommand);
        this.setItemCommandListener(this);
    }

    public final int getMinContentWidth() {
        return this.width;
    }

    public abstract int getMinContentHeight();

    public final int getPrefContentWidth(int x) {
        return this.width;
    }

    /**
     * Height does not depend on the offered width; subclasses derive it from displayMode instead.
     */
    public final int getPrefContentHeight(int width) {
        return this.getMinContentHeight();
    }

    public final void paint(Graphics graphics, int paintWidth, int paintHeight) {
        // Only the first paint replaces the form width with the width actually granted. Later
        // paints keep that value, so the highlight band keeps its first width.
        if (!this.widthInitialized) {
            this.width = paintWidth;
            this.widthInitialized = true;
        }

        // The band needs both the settings flag pyjama and this item's highlighted flag. The
        // previous color is restored so paintContent starts with the caller's color.
        if (this.owner.midlet.settings.pyjama && this.highlighted) {
            int oldColor = graphics.getColor();
            graphics.setColor(12707839);
            graphics.fillRect(0, 0, this.width, paintHeight);
            graphics.setColor(oldColor);
        }

        this.paintContent(graphics, paintWidth);
    }

    public abstract void paintContent(Graphics graphics, int w);

    public final void commandAction(Command command, Item item) {
        // The item argument is dropped, so handler sees only the command, including commands that
        // subclasses add later.
        this.handler.handleMenuCommand(command);
    }

    /**
     * Only left and right are consumed; returning false for up and down lets focus leave the item.
     */
    public boolean traverse(int direction, int x, int y, int[] clip) {
        boolean handled = false;
        if (direction == Canvas.RIGHT) {
            this.handler.onRightKey();
            handled = true;
        }

        if (direction == Canvas.LEFT) {
            this.handler.onLeftKey();
            handled = true;
        }

        // Vertical moves only tell handler which item is being traversed. handled stays false for
        // them.
        if (this.handler != null && (direction == Canvas.DOWN || direction == Canvas.UP)) {
            this.handler.setFocusedItem(this);
        }
        return handled;
    }

    public final void traverseOut() {
    }

    public final void keyPressed(int keyCode) {
        this.handler.onKeyPressed(keyCode);
    }

    public final void setDisplayMode(int mode) {
        this.displayMode = mode;
        // invalidate makes the form ask for the size again, since subclass heights depend on
        // displayMode.
        this.invalidate();
    }

    public abstract boolean isSelectable();

    public final void refresh() {
        this.invalidate();
    }
}
