/*
 * Shows a grid of colours as a form item: sixteen fixed base colours followed by five generated
 * rows of sixteen hues, 96 cells in all. The constructor builds the palette and, when the starting
 * colour matches a cell, puts both selection and focus on it. traverse moves focus across a
 * 16-column grid, and traverseOut copies focus into the selection. paint draws every cell, raising
 * the selected one and enlarging the focused one.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Graphics;

/**
 * This class is used to display a color picker
 */
public final class ColorPicker extends CustomItem {
	private static int cellSize = 12;
	private final int width, height;
	private final int[] palette;
	private int selected, focus;
	private boolean firstTraverse;
	private static final int[] basePalette = {0x000000,
		0x7d7d7d, 0x900000, 0xff0000, 0xff8800, 0xffff00, 0x7dff00, 0x00ff00, 0x007D00, 0x0000ff, 0x007DFF, 0x00ffFF, 0xFFC3E6, 0xFF00ff, 0x900090, 0xFfffFF
	};
	
	/**
	 * Construct a new ColorPicker
	 */
	public ColorPicker(ColorChoiceForm ownerForm, int color) {
		super("");
		int x, y, index, R, add;
		width = ownerForm.getWidth();
		// One sixteenth of the form width, so sixteen cells fill a row; width 240 gives 15. The
		// field is static, so every picker shares the last value set.
		cellSize = width >> 4;
		// 96 cells make six rows of sixteen, plus a 3-pixel margin above and below.
		height = (6 * cellSize) + 6;
		selected = 0;
		focus = -1;
		palette = new int[(80 + basePalette.length)];
		for (y = 0; y < 5; y++) {
			for (x = 0; x < 16; x++) {
				// Generated cells follow the base colours, so row y, column x lands at 16 + y*16 +
				// x; row 2, column 3 is index 51.
				R = basePalette.length + (y * 16) + x;
				// lightness of the row
				switch (y) {
					case 1:
						add = 80;
						break;
					case 2:
						add = 130;
						break;
					case 3:
						add = 190;
						break;
					case 4:
						add = 220;
						break;
					default: // darkest row
						add = 45;
						break;
				}
				// Hue steps 15 per column on a 0..240 scale, with full saturation.
				palette[R] = hslToRgb(x * 15, 240, add);
				if (palette[R] == color)
					selected = focus = R;
			}
		}
		// This loop runs after the generated rows, so a base-colour match overrides an earlier
		// match in the grid.
		for (index = 0; index < basePalette.length; index++) {
			palette[index] = basePalette[index];
			if (palette[index] == color)
				selected = focus = index;
		}
		// Set only when the starting colour was found, so the traversal that enters the item
		// leaves focus where it is.
		firstTraverse = focus >= 0;
		setDefaultCommand(ownerForm.saveCommand);
		setItemCommandListener(ownerForm);
	}

	public final int getMinContentWidth() {
		return width;
	}

	public final int getMinContentHeight() {
		return height;
	}

	public final int getPrefContentWidth(int w) {
		return width;
	}

	public final int getPrefContentHeight(int h) {
		return height;
	}

	public final void paint(Graphics g, int w, int h) {
		// Centres the 16-cell row within w; y starts at the 3-pixel top margin.
		int x = ((w - (cellSize << 4)) >> 1), y = 3, originX = x, index;
		g.setColor(0x00FFFFFF);
		g.fillRect(0, 0, w, h);
		for (index = 0; index < palette.length; index++) {
			if (index == selected) {
				g.setColor(palette[index]);
				g.fillRect(x + 3, y + 3, cellSize - 5, cellSize - 5);
				g.setColor(0x00000000);
				g.drawLine(x + 1, y + 1, x + 1, y + cellSize - 2);
				g.drawLine(x + 1, y + 1, x + cellSize - 2, y + 1);
				g.setColor(0x00606060);
				g.drawLine(x + 2, y + 2, x + 2, y + cellSize - 2);
				g.drawLine(x + 2, y + 2, x + cellSize - 2, y + 2);
				g.setColor(0x00aaaaaa);
				g.drawLine(x + cellSize - 2, y + cellSize - 2, x + 3, y + cellSize - 2);
				g.drawLine(x + cellSize - 2, y + cellSize - 2, x + cellSize - 2, y + 3);
			} else {
				g.setColor(palette[index]);
				g.fillRect(x + 2, y + 2, cellSize - 5, cellSize - 5);
				g.setColor(0x00aaaaaa);
				g.drawLine(x + cellSize - 2, y + cellSize - 2, x + 3, y + cellSize - 2);
				g.drawLine(x + cellSize - 2, y + cellSize - 2, x + cellSize - 2, y + 3);
			}
			x += cellSize;
			// With width 240 and cellSize 15, x reaches 240 after sixteen cells, which exceeds 225
			// and wraps to the next row.
			if (x > width - cellSize) {
				x = originX;
				y += cellSize;
			}
		}

		// x now holds the column count, so focus 51 gives row 3 and column 3 below.
		x = width / cellSize;
		if (focus >= 0) {
			x = originX + (focus - ((int) (focus / x)) * x) * cellSize;
			y = 3 + (((int) (focus / ((int) width / cellSize))) * cellSize);
			g.setColor(palette[focus]);
			g.fillRect(x - 2, y - 2, cellSize + 4, cellSize + 4);
			g.setColor(0x00aaaaaa);
			g.drawRect(x - 3, y - 3, cellSize + 5, cellSize + 5);
		}
	}

	public final int getSelectedColor() {
		return palette[focus < 0 ? selected : focus];
	}

	public final boolean traverse(int dir, int vw, int vh, int[] vis) {
		// The traversal that enters the item does not move: it sets focus to the current selection,
		// or with the colour found in the grid (focus already set) only clears the flag.
		if (focus < 0) // focus obtained
			focus = selected;
		else if (firstTraverse)
			firstTraverse = false;
		else {
			// The 96 palette cells; returning false at an edge lets the form move to another item.
			int limit = 80 + basePalette.length;
			switch (dir) {
				case Canvas.LEFT:
					if (focus - 1 < 0)
						return false;
					focus--;
					break;
				case Canvas.RIGHT:
					if (focus + 1 >= limit)
						return false;
					focus++;
					break;
				case Canvas.UP:
					if (focus - 16 < 0)
						return false;
					focus -= 16;
					break;
				case Canvas.DOWN:
					if (focus + 16 >= limit)
						return false;
					focus += 16;
					break;
			}
		}
		// Asks the form to keep the whole item visible.
		vis[0] = 0;
		vis[1] = 0;
		vis[2] = width;
		vis[3] = height;
		this.repaint();
		return true;
	}

	public final void traverseOut() {
		// The colour under focus stays selected; getSelectedColor reads it while unfocused.
		selected = focus;
		focus = -1;
	}
		
	/**
	 * All three inputs use a 0..240 scale, and 0x78 is its midpoint. Worked example: h=0, s=240,
	 * l=45 gives temp2=90 and temp1=0, so red is 255*90/240=95 and green and blue are 0, which is
	 * 0x5F0000.
	 */
	private static final int hslToRgb(int h, int s, int l) {
        int r = 0, g = 0, b = 0, temp1, temp2;
        
        if (l <= 0x78) {
            temp2 = (l * (240 + s)) / 240;
        } else {
            temp2 = l + s - ((l * s) / 240);
        }
        temp1 = 2 * l - temp2;
        
        r = (255 * hueComponent(temp1, temp2, h + 0x50)) / 240;
        g = (255 * hueComponent(temp1, temp2, h)) / 240;
        b = (255 * hueComponent(temp1, temp2, h - 0x50)) / 240;
        
        // Packs the components as 0xRRGGBB with a zero top byte.
        return (((0 << 24) + ((r & 0xff) << 16)) + ((g & 0xff) << 8)) + ((b & 0xff) << 0);
    }
    
    /**
     * Wraps c into 0..240, then rises from temp1 below 40, holds temp2 below 120, falls back below
     * 160, and stays at temp1 beyond that.
     */
    private static int hueComponent(int temp1, int temp2, int c) {
        if (c < 0) {
            c += 240;
        }
        
        if (c > 240) {
            c -= 240;
        }
        
        if (c * 6 < 240) {
            return temp1 + (temp2 - temp1) * c * 6 / 240;
        } else if (c * 2 < 240) {
            return temp2;
        } else if (c * 3 < 2 * 240) {
            return temp1 + (temp2 - temp1) * (160 - c) * 6 / 240;
        } else {
            return temp1;
        }
    }
}
