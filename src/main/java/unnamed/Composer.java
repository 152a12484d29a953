/*
 * Paints a set of positioned text runs with highlight boxes behind them. Callers fill runs with
 * Element objects and highlights with Highlight ranges. paintRange draws the highlights first and
 * the runs on top, into an off-screen Content from the provider when one opens, or else into the
 * given Content. The drawn flag caches the off-screen result: clearHighlights and addHighlight
 * reset it, and reset clears runs, highlights, source fields and the flag. fontSize and zoom set
 * the padding above and below highlight boxes.
 */
package unnamed;

import java.util.Vector;

public final class Composer
{
	/**
	 * The highlight search scans these in order for the first index past a bound, so it relies on
	 * run indices ascending.
	 */
	public final Vector runs = new Vector();
	public final Vector selections = new Vector();
	public final Vector markers = new Vector();

	public boolean dirty = false;

	public final Vector highlights = new Vector();

	public int fontSize;
	public int zoom;

	/**
	 * Set through setSource or setSourceRuns; reset leaves it null rather than empty.
	 */
	public Vector sourceRuns = new Vector();
	public int sourceOffset = -1;
	public byte[] sourceData = null;
	public ParserState sourceListener;
	private ContentProvider sourceProvider;
	/**
	 * True once the off-screen bitmap holds the current runs and highlights; paintRange then skips
	 * drawing when it is given a target.
	 */
	public boolean drawn = false;

	/**
	 * Keeps the ContentProvider that p opens; paintRange opens a Content from it on every paint.
	 */
	public Composer(ThumbnailGenerator p, int f, int g){
		this.sourceProvider = p.open();
	}

	public final void reset(){
		this.runs.removeAllElements();
		this.selections.removeAllElements();
		this.markers.removeAllElements();
		this.dirty = false;
		this.sourceRuns = null;
		this.highlights.removeAllElements();
		this.sourceOffset = -1;
		this.sourceData = null;
		this.sourceListener = null;

		this.drawn = false;	
	}
	
	/**
	 * Clears everything and swaps in a new provider, so the next paintRange draws into the new
	 * target.
	 */
	public final void resetWith(ThumbnailGenerator p, int f, int g){
		reset();
		this.sourceProvider = p.open();
	}


	/**
	 * Clears first, then wraps the single item as a one-element source list.
	 */
	public final void setSource(ScaleItem p, int f, byte[] g, ParserState ref){
		reset();
		Vector source = new Vector(1);
		source.addElement(p);
		setSourceRuns(source, f, g, ref);
	}


	public final void setSourceRuns(Vector p, int f, byte[] g, ParserState ref){
		this.sourceRuns = p;
		this.sourceOffset = f;
		this.sourceData = g;
		this.sourceListener = ref;
	}


	/**
	 * Index of the first run, or 0 when there are no runs.
	 */
	public final int getStartOffset(){
		if (runs.size() > 0)
		{
			return ((Element)runs.elementAt(0)).index;
		}
		return 0;
	}
	
	public final void markDirty(){
		this.dirty = true;
	}
	
	/**
	 * Highlight changes reset drawn so the next paintRange redraws the off-screen copy; they lock
	 * the same object as paintRange.
	 */
	public final synchronized void clearHighlights(){
		this.highlights.removeAllElements();
		drawn = false;
	}


	public final synchronized void addHighlight(Highlight ctx){
		this.highlights.addElement(ctx);
		drawn = false;
	}
	
	/**
	 * The target is the provider's Content when it opens one, else content; with neither, nothing
	 * is drawn. Only a draw into a separate off-screen Content sets drawn, so direct draws are
	 * repeated every time.
	 */
	public final synchronized void paintRange(Content content, int width, int height, int backColor){
		Content context = null;
		int count = runs.size();

		// the off-screen copy is already up to date
		if (drawn && (null != content))
		{
			return;
		}

		if (null != sourceProvider)
			context = sourceProvider.open();
		
		if (null == context)
			context = content;
			
		if (null == context)	
			return;

		// Only the off-screen bitmap is cleared first.
		if (context != content)
		{
			context.setColor(backColor);
			context.fillRect(0, 0, width, height);
		}

		paintHighlights(context, highlights, false);
		paintRuns(0, count, context);

		if (content != context) {
			drawn = true;
		}
	}
	
	/**
	 * Draws runs from index from up to but not including end. For runs where isHyphen is true, it
	 * also joins them to the previous run on the same baseline, meaning equal accumulated plus
	 * level.
	 */
	private void paintRuns(int from, int end, Content context){
		Element.reset();

		Element lastFilled = null;
		Element lastUnderlined = null;

		for (int i = from; i < end; i++)
		{
			Element line = (Element)runs.elementAt(i);
			
			if (line.isHyphen())
			{
				if (line.style.font.isUnderlined())
				{
					// fill the gap to the previous run on the same baseline
					if ((lastFilled != null) && (lastFilled.accumulated + lastFilled.level == line.accumulated + line.level))
					{
						// count is the gap divided by the font's space width, plus one: a previous
						// run at x 10 with extent 30 and this run at x 52 leave a gap of 12, and a
						// space width of 4 gives 4.
						int gapStart = lastFilled.startX + lastFilled.extent;
						int gapWidth = line.startX - gapStart;
						TextStyle style = line.style;
						int count = gapWidth / style.font.getSpaceWidth() + 1;

						TextRun filler = new TextRun(count, style);
						filler.startX = gapStart;
						filler.accumulated = line.accumulated;
						filler.visit(context);
					}
					lastFilled = line;
				}
				else
				{
					lastFilled = null;
				}

				if (line.style.underlined)
				{
					// Addition binds tighter than the shift, so this is half the run's height
					// rounded up: level 15 gives 8.
					int y = line.accumulated + (line.level + 1 >> 1);
					context.drawLine(line.startX, y, line.startX + line.extent, y);

					// join the underline with the previous run on the same baseline
					if ((lastUnderlined != null) && (lastUnderlined.accumulated + lastUnderlined.level == line.accumulated + line.level))
					{
						context.drawLine(lastUnderlined.startX + lastUnderlined.extent, y, line.startX, y);
					}
					lastUnderlined = line;
				}
				else
				{
					lastUnderlined = null;
				}

			}

			line.visit(context);
		}
	}


	/**
	 * Walks runs from start to end, growing one box while runs continue the same line and drawing
	 * it when a run starts left of the last one, or at the same x but below it.
	 */
	public final void paintSpan(Content context, int start, int end, Highlight high, boolean redrawRuns){
		// Requires 0 <= start <= end < runs.size(); anything else draws nothing.
		if ((start < 0) || (start >= runs.size()) || (end < 0) || (end >= runs.size()) || (end < start))
		{
			return;
		}

		if ((high != null) && (high.color > 0))
		{
			context.setColor(high.color);
		}

		Element current = (Element)runs.elementAt(start);
		Element previous = null;
		int baseX = current.startX;
		int minLevel = current.accumulated;
		int maxLevel = minLevel + current.level;
		int offs = 0;
		int lastX = baseX;
		
		for (int row = start + 1; row <= end; row++)
		{
			previous = current;
			current = (Element)runs.elementAt(row);

			// a run that does not continue the current line closes the box collected so far
			if ((lastX > current.startX) || ((lastX == current.startX) && (maxLevel <= current.accumulated)))
			{
				// Boxes are padded by fontSize*zoom/16 above and fontSize*zoom/8 below: fontSize
				// 12 and zoom 16 give 192, so 12 above and 24 below.
				int y = minLevel - (fontSize * zoom >> 4);
				int bottom = maxLevel + (fontSize * zoom >> 3);

				// A negative y lowers bottom by the same amount and becomes 0, so y -5 and bottom
				// 20 give 0 and 15. y is then pushed down to offs, the previous box's bottom, so
				// stacked boxes do not overlap, and bottom < y collapses the box to zero height.
				if (y < 0)
				{
					bottom += y;
					y = 0;
				}
				if (y < offs)
				{
					y = offs;
				}
				if (bottom < y)
				{
					y = bottom;
				}
				// Width runs from the box start to the right edge of the previous run; a box of
				// zero or negative width is neither drawn nor moves offs.
				if (lastX + previous.extent - baseX > 0)
				{
					// A positive color fills the box; otherwise only an outline is drawn.
					if ((high != null) && (high.color > 0))
					{
						context.fillRect(baseX, y, lastX + previous.extent - baseX, bottom - y);
					}
					else
					{
						context.drawBorder(baseX, y, lastX + previous.extent - baseX, bottom - y);
					}
				}
				if (lastX + previous.extent - baseX > 0)
				{
					offs = bottom;
				}

				baseX = current.startX;
				minLevel = current.accumulated;
				maxLevel = minLevel + current.level;
			}
			lastX = current.startX;

			int level = current.accumulated;
			minLevel = Math.min(minLevel, level);
			maxLevel = Math.max(maxLevel, level + current.level);
		}

		// The last box is drawn without the width check, using the current run's extent.
		int y = minLevel - (fontSize * zoom >> 4);
		int bottom = maxLevel + (fontSize * zoom >> 3);

		if (y < 0)
		{
			bottom += y;
			y = 0;
		}
		if (y < offs)
		{
			y = offs;
		}
		if (bottom < y)
		{
			y = bottom;
		}
		if ((high != null) && (high.color > 0))
		{
			context.fillRect(baseX, y, lastX + current.extent - baseX, bottom - y);
		}
		else
		{
			context.drawBorder(baseX, y, lastX + current.extent - baseX, bottom - y);
		}

		// Repaints the covered runs on top of the box when requested.
		if (redrawRuns)
		{
			paintRuns(start, end + 1, context);
		}
	}

	/**
	 * For each Highlight, finds the runs it covers by text index and paints them through
	 * paintSpan, passing kb on as redrawRuns.
	 */
	public final void paintHighlights(Content ref, Vector blocks, boolean kb)
	{
		int displacement = 0;
		int bottom = 0;
		int i = 0;
		int level = 0;
		int y1 = 0;
		
		int max = runs.size();

		// first and last are the first and last text index of each highlight. Blocks are painted
		// from last to first.
		for (i = blocks.size() - 1; i >= 0; i--)
		{
			Highlight ctx = (Highlight)blocks.elementAt(i);
			y1 = ctx.first;
			
			displacement = -1;
			bottom = -1;
			
			// The start is the first run whose index is past first. The end search continues after
			// it and finds the first run past last.
			for ( level = 0; (level < max) && (displacement < 0); level++)
			{
				if (((Element)runs.elementAt(level)).index > y1)
				{
					displacement = level;
				}
			}
			
			y1 = ctx.last;
			for (; (level < max) && (bottom < 0); level++)
			{
				if (((Element)runs.elementAt(level)).index > y1)
				{
					bottom = level;
				}
			}
			
			// No start run means no run lies past first, so -1 makes paintSpan draw nothing; a
			// start with no end extends to the last run.
			if (displacement < 0)
			{
				bottom = -1;
			}else if (bottom < 0) 
			{
				bottom = max - 1;
			}
			paintSpan(ref, displacement, bottom, ctx, kb);
		}
	}
}
