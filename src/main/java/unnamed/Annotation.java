/*
 * Holds one annotation: an index, four bounds, a type and a flags word, all fixed from an
 * AnnotationRecord, plus a label that can be changed later. getBackgroundColor derives a colour
 * from the flags word for one type only, and isValidType checks a type number against a three-bit
 * range.
 */
package unnamed;

public final class Annotation
{
	public final int index;
	public final int left;
	public final int top;
	public final int right;
	public final int bottom;
	public final int type;
	public final int flags;
	public String label;
	private static final int TRANSPARENT_COLOR = 0xFFFFFF;
	private static final int MASK_4 = 0xF;
	private static final int MASK_24 = 0xFFFFFF;
	private static final int MASK_ALL = 0x7;

	public Annotation(int count, AnnotationRecord rec, String name)
	{
		index = count;
		left = rec.recordType;
		top = rec.recordId;
		right = rec.startOffset;
		bottom = rec.endOffset;
		type = rec.modifiedTime;
		flags = rec.createdTime;
		label = name;
	}

	public final int getBackgroundColor()
	{
		// Only type 4 with all four low flag bits set yields a colour; every other case returns
		// TRANSPARENT_COLOR.
		if(type == 0x04)
			{
			if((flags & MASK_4) == MASK_4)
				{
				// Drops the low byte and reverses the upper three: flags 0x112233FF gives 0x11 |
				// 0x2200 | 0x330000 = 0x332211.
				return (flags & ~MASK_24) >>> 24
						| (flags & 0xFF0000) >>> 8
						| (flags & 0xFF00) << 8;
				}
			}
		return TRANSPARENT_COLOR;
	}

	public static boolean isValidType(int type)
	{
		// True when no bit outside the low three is set, so 0 through 7 pass and any negative
		// value fails.
		if((type & MASK_ALL) == type)
			{
			return true;
			}
		else
			{
			return false;
			}
	}
}
