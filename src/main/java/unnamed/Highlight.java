/*
 * Holds an immutable first and last pair with a colour, and offers a static helper that mixes two
 * 0xRRGGBB colours channel by channel.
 */
package unnamed;

public final class Highlight
{

	public final int first;
	public final int last;
	public final int color;

	public Highlight(int first, int last, int color)
	{
		this.first = first;
		this.last = last;
		this.color = color;
	}

	public static int blendChannels(int colourA, int colourB)
	{
		int result = 0;

		// Walks the three low bytes, so the top byte of the result always stays zero; channels
		// 0xFF and 0x00 give (255 * 5 + 0) >>> 3 = 159 = 0x9F.
		for(int i = 0; i < 3; i++)
		{
			// 5:3 weighted average of one 8-bit channel
			int weightedA = (colourA & 0xFF) * 5;
			int weightedB = (colourB & 0xFF) * 3;
			int composite = (weightedA + weightedB) >>> 3;
			// i << 3 puts channel i back at bit 8 * i, and the shifts below bring the next channel
			// into the low byte.
			result |= (composite << (i << 3));
			colourA >>>= 8; colourB >>>= 8;
		}

		return result;
	}
}
