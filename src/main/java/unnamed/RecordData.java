/*
 * Holds a byte array together with a size and an optional name.
 */
package unnamed;

public final class RecordData
{
	public byte[] data;
	public int length;
	public String name;

	public RecordData(byte[] rawData, int size)
	{
		data = rawData;
		length = size;
	}
}
