/*
 * Lays out and draws one decorative element: a centred horizontal rule for DECORATOR_KIND, or a
 * small list marker for the bullet kinds. The constructor fills the inherited Element geometry
 * from the style's font and the given widths. visit draws into a Content using that geometry and
 * restores the previous colour afterwards.
 */
package unnamed;

public final class ShapeIcon extends Element
{
	private final short kind;
	private final int color;
	private final int labelWidth;

	public ShapeIcon(short type, TextStyle format, int maxLineWidth, int responsiveWidth, int theme, int lineNum)
	{
		kind = type;

		// The rule spans the full line width and falls back to grey unless theme is positive.
		// Bullets take responsiveWidth, the font descent and the baseline, and fall back to black.
		if(kind == DECORATOR_KIND)
			{
			extent = maxLineWidth;
			accumulated = 0;
			column = level;
			color = theme > 0 ? theme : DECORATOR_COLOR;
			}
		else
			{
			extent = responsiveWidth;
			accumulated = format.font.getDescent();
			column = format.font.getBaseline();
			color = theme > 0 ? theme : BULLET_COLOR;
			}
		level = format.font.getHeight();
		style = format;

		// With no responsive width (-1), the rule length is nine tenths of the line, so 200 pixels
		// gives 180.
		if(responsiveWidth != -1)
			{
			labelWidth = Element.resolveSize(responsiveWidth, maxLineWidth, level);
			}
		else
			{

			labelWidth = 9 * maxLineWidth / 10;
			}
		index = lineNum;
	}

	public final void visit(Content r)
	{
		if(kind == DECORATOR_KIND)
			{
			int oldColor = r.getColor();
			r.setColor(color);
			int lineY = accumulated + (level >> 1);
			// The qualified form reaches the inherited startX, because the local of the same name
			// is already in scope in its own initialiser. This centres the rule: extent 200 with
			// labelWidth 180 starts it 10 pixels in.
			int startX = ShapeIcon.this.startX + ((extent - labelWidth) >> 1);
			r.drawLine(startX - 1, lineY, startX + labelWidth, lineY);
			// The second line sits one pixel lower and shifted right, drawn in a 5:3 mix of the
			// rule colour with DECORATOR_FADE.
			r.setColor(Highlight.blendChannels(color, DECORATOR_FADE));
			r.drawLine(startX, lineY + 1, startX + labelWidth + 1, lineY + 1);
			r.setColor(oldColor);
			}
			else
			{
			int baseClr = r.getColor();

			// The marker colour comes from the style's originX, not from the color field.
			r.setColor(style.originX);
			int cY = accumulated + (column >> 1);
			// The marker is a quarter of the font height square, placed half a font height left of
			// startX. Kinds other than the three listed draw nothing.
			int dim = level >> 2;

			if(kind == BULLET_KIND)
				{
				r.drawArc(startX - (level >> 1), cY, dim, dim, 0, 360);
				}
			else if(kind == SOLID_KIND)
				{
				r.fillArc(startX - (level >> 1), cY, dim, dim, 0, 360);
				}
			else if(kind == SQUARE_KIND)
				{
				r.fillRect(startX - (level >> 1), cY, dim, dim);
				}
			r.setColor(baseClr);
			}
	}

	public static final short DECORATOR_KIND = 1;
	public static final short BULLET_KIND = 2;
	public static final short SOLID_KIND = 3;
	public static final short SQUARE_KIND = 4;

	private static final int BULLET_COLOR = 0x000000;
	private static final int DECORATOR_COLOR = 0x888888;
	private static final int DECORATOR_FADE = 0x000000;
}
