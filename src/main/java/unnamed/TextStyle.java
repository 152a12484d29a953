/*
 * An immutable set of text drawing attributes: a font, an underline flag, two origins, an offset,
 * a width, and style and flags words. Each copy constructor takes every value from an existing
 * style and replaces only the font, the originX, the underline and offset pair, or the width with
 * style and flags. The getters derive line metrics from the font, adding offset to the baseline
 * and subtracting it from the descent.
 */
package unnamed;

public final class TextStyle
{
	public final FontWrapper font;
	public final boolean underlined;
	public final int originX;
	public final int originY;
	public final int offset;
	public final int width;
	public final short style;
	public final short flags;

	/**
	 * In a base style, style starts at 0 and flags at 1.
	 */
	public TextStyle(FontWrapper f,
			boolean u,
			int oX, int oY,
			int s, int w)
	{
		this.font = f;
		this.underlined = u;
		this.originX = oX;
		this.originY = oY;
		this.offset = s;
		this.width = w;
		this.style = 0x00;
		this.flags = 0x01;
	}

	public TextStyle(TextStyle cs, FontWrapper f)
	{
		this.font = f;
		this.underlined = cs.underlined;
		this.originX = cs.originX;
		this.originY = cs.originY;
		this.offset = cs.offset;
		this.width = cs.width;
		this.style = cs.style;
		this.flags = cs.flags;
	}

	public TextStyle(TextStyle cs, int oX)
	{
		this.font = cs.font;
		this.underlined = cs.underlined;
		this.originX = oX;
		this.originY = cs.originY;
		this.offset = cs.offset;
		this.width = cs.width;
		this.style = cs.style;
		this.flags = cs.flags;
	}

	public TextStyle(TextStyle cs, boolean cu, int off)
	{
		this.font = cs.font;
		this.underlined = cu;
		this.originX = cs.originX;
		this.originY = cs.originY;
		this.offset = off;
		this.width = cs.width;
		this.style = cs.style;
		this.flags = cs.flags;
	}

	public TextStyle(TextStyle cs, int w, short s, short f)
	{
		this.font = cs.font;
		this.underlined = cs.underlined;
		this.originX = cs.originX;
		this.originY = cs.originY;
		this.offset = cs.offset;
		this.width = w;
		this.style = s;
		this.flags = f;
	}

	public final int getTop()
	{
		return font.getHeight();
	}

	public final int getBottom()
	{
		// A baseline of 12, descent of 3 and offset of 2 give getBottom 14 and getMaxY 1.
		return font.getBaseline() + offset;
	}

	public final int getMaxY()
	{
		return font.getDescent() - offset;
	}
}
