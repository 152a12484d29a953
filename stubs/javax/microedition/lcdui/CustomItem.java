/*
 * Stand-in for MicroEmulator 2.0.4's javax.microedition.lcdui.CustomItem (the emulator that runs the
 * MIDlet; it comes first on the class path and replaces the emulator's class). The emulator's own
 * CustomItem never takes focus and never calls traverse, so on a Form of CustomItems (the library
 * rows, the colour picker) Fire and the arrows reach no item and nothing can be chosen by keys.
 * Nor does the emulator put a focused item's commands on the soft keys. This one does what MIDP 2.0
 * says: an item with commands takes focus, and its commands join the screen's menu while it has it;
 * traverse is called as focus enters the item and on each up/down while it has it, traverseOut as
 * focus leaves; Fire then runs the item's default command (Form and Item do that). Painting and
 * scrolling are as in the emulator, except that the clip an item sets in paint is undone after it
 * (the emulator's Form hands one Graphics to every item, so a row that clips itself, as a feed row
 * does, hid every item below it), and the focused item gets a frame. getPreferredHeight counts
 * the content too, as MIDP says (the emulator's counts only the label, so a feed row drew its
 * article list over its title), and an
 * empty label takes no line above the item (the emulator gave it one, which the program's rows,
 * all labelled "", do not count on). A focused item that is removed leaves its Form with no
 * focused item (the emulator's Form kept pointing at its place, so after the library was rebuilt
 * no row could take focus), and an arrow key then gives the focus to the first or last row seen.
 * Left and right reach traverse through keyPressed, unless the item
 * takes its keys itself (the emulator's Form passes only up and down to traverse).
 * Only the members the program and the emulator call are here.
 */
package javax.microedition.lcdui;

public abstract class CustomItem extends Item {
    int width;
    int height;

    protected CustomItem(String label) {
        super("".equals(label) ? null : label); // an empty label takes no line, as a null one
    }

    protected abstract int getMinContentHeight();

    protected abstract int getMinContentWidth();

    protected abstract int getPrefContentHeight(int width);

    protected abstract int getPrefContentWidth(int height);

    protected abstract void paint(Graphics g, int w, int h);

    /**
     * MIDP's invalidate also has the Form lay the item out and traverse it anew. This one only
     * repaints, and a changed content size is taken up when paint reads the preferred sizes again.
     */
    protected final void invalidate() {
        repaintOwner();
    }

    protected void keyPressed(int keyCode) {
        int dir = Display.getGameAction(keyCode);
        if (dir == Canvas.LEFT || dir == Canvas.RIGHT) { // the emulator's Form passes only up/down to traverse
            traverse(dir, width, height, new int[] {0, 0, width, height});
        }
    }

    protected final void repaint() {
        super.repaint();
    }

    protected boolean traverse(int dir, int viewportWidth, int viewportHeight, int[] visRect_inout) {
        return false;
    }

    protected void traverseOut() {
    }

    boolean isFocusable() {
        return !commands.isEmpty() || defaultCommand != null;
    }

    void setFocus(boolean state) {
        boolean had = hasFocus();
        super.setFocus(state);
        if (state != had) {
            for (int i = 0; i < commands.size(); i++) { // the focused item's commands join the screen's menu
                Command c = ((Command) commands.elementAt(i)).getItemCommand(this);
                if (state) {
                    owner.ui.addCommandUI(c.ui);
                } else {
                    owner.ui.removeCommandUI(c.ui);
                }
            }
        }
        if (state && !had) {
            traverse(0, width, height, new int[] {0, 0, width, height}); // entered with no direction (NONE)
        } else if (!state && had) {
            traverseOut();
        }
    }

    void setOwner(Screen owner) {
        if (owner == null) {
            if (hasFocus() && this.owner instanceof Form) { // the emulator's Form would go on pointing at it
                ((Form) this.owner).focusItemIndex = this.owner.isShown() ? -1 : -2; // none, or the first when shown
            }
            setFocus(false); // a removed item takes its commands off its screen's menu
        }
        super.setOwner(owner);
    }

    int paint(Graphics g) {
        width = getPrefContentWidth(-1);
        height = getPrefContentHeight(-1);
        super.paintContent(g);
        g.translate(0, super.getHeight());
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        paint(g, width, height);
        g.setClip(cx, cy, cw, ch); // the clip an item sets stays its own, so the next item is painted
        if (hasFocus()) {
            int c = g.getColor();
            g.setColor(0);
            g.drawRect(0, 0, width - 1, height - 1); // the focus frame, as the emulator marks its own items
            g.setColor(c);
        }
        return height;
    }

    int getHeight() {
        return super.getHeight() + height;
    }

    public int getPreferredHeight() {
        return super.getPreferredHeight() + getPrefContentHeight(-1); // the emulator's counts the label only
    }

    /**
     * Called by Form on up/down: a scroll amount, or Integer.MAX_VALUE to let focus go on to the
     * next item. top and bottom are the visible part, relative to the item.
     */
    int traverse(int gameKeyCode, int top, int bottom, boolean action) {
        if (!hasFocus() && isFocusable()) {
            return 0; // asked while its Form has no focused item: the Form gives it the focus
        }
        // Any change traverse makes to the rectangle is dropped here, whereas under MIDP the Form
        // would scroll to show the area the item asks for.
        if (traverse(gameKeyCode, width, bottom - top, new int[] {0, 0, width, height})) {
            return 0; // the item moved within itself and keeps focus
        }
        Font f = Font.getDefaultFont();
        if (gameKeyCode == Canvas.UP) {
            if (top > 0) {
                return top % f.getHeight() == 0 ? -f.getHeight() : -(top % f.getHeight());
            }
            return Integer.MAX_VALUE;
        }
        if (gameKeyCode == Canvas.DOWN) {
            if (bottom < getHeight()) {
                return getHeight() - bottom < f.getHeight() ? getHeight() - bottom : f.getHeight();
            }
            return Integer.MAX_VALUE;
        }
        return 0;
    }
}
