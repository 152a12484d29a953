/*
 * Parses image headers held in byte arrays. readImageSize identifies GIF, BMP or JFIF data by its
 * signature and reads the pixel size. decodePixels turns palette BMP data into downscaled ARGB
 * pixels. stripComments removes application extensions from GIF data in place and reports the
 * shortened length. Sizes are passed through a Point, with the width in left and the height in
 * top.
 */
package unnamed;

public final class ImageHeaders
{
	public static final int IMAGE_TYPE_UNSUPPORTED = 99;
	public static final int IMAGE_TYPE_BMP = 1;
	public static final int IMAGE_TYPE_GIF = 2;
	public static final int IMAGE_TYPE_JPEG = 3;
	private static final byte JPEG_SOI0 = (byte) 0xFF; // marker: start of image
	private static final byte JPEG_SOI1 = (byte) 0xD8;
	private static final byte JPEG_SOI2 = (byte) 0xE0; // marker: APP0 (JFIF header)
	private static final byte JPEG_SOF0 = (byte) 0xC0; // marker: baseline DCT SOF
	private static final byte JPEG_SOF1 = (byte) 0xC1; // marker: extended sequential DCT SOF
	private static final byte JPEG_SOF2 = (byte) 0xC2; // marker: progressive DCT SOF
	private static final byte JPEG_SOF3 = (byte) 0xC3; // marker: lossless DCT SOF
	private static final byte JPEG_SOF5 = (byte) 0xC5; // marker: differential sequential DCT SOF
	private static final byte JPEG_SOF6 = (byte) 0xC6; // marker: differential progressive DCT SOF
	private static final byte JPEG_SOF7 = (byte) 0xC7; // marker: differential lossless DCT SOF
	private static final byte JPEG_SOF9 = (byte) 0xC9; // marker: extended sequential DCT SOF, arithmetic coding
	private static final byte JPEG_SOF10 = (byte) 0xCA; // marker: progressive DCT SOF, arithmetic coding
	private static final byte JPEG_SOF11 = (byte) 0xCB; // marker: lossless DCT SOF, arithmetic coding
	private static final byte JPEG_SOF13 = (byte) 0xCD; // marker: differential sequential DCT SOF, arithmetic coding
	private static final byte JPEG_SOF14 = (byte) 0xCE; // marker: differential progressive DCT SOF, arithmetic coding
	private static final byte JPEG_SOF15 = (byte) 0xCF; // marker: differential lossless DCT SOF, arithmetic coding
	private static final byte JPEG_SOS = (byte) 0xDA; // marker: start of scan

	private ImageHeaders() { }

	/**
	 * Returns an IMAGE_TYPE_ constant and writes the size into out. When size parsing throws, the
	 * size is zeroed but the detected type is still returned.
	 */
	public static int readImageSize(byte[] data, Point out)
	{
		int type;

		if(data == null)
			{
			out.left = 0;
			out.top = 0;
			return IMAGE_TYPE_UNSUPPORTED;
			}

		if(data[0] == 'G' && data[1] == 'I' && data[2] == 'F')
			{
			type = IMAGE_TYPE_GIF;
			ByteReader r = new ByteReader(data, false);

			try
				{
				// The GIF logical screen width and height follow the six-byte signature and
				// version.
				r.skip(6);
				out.left = r.readShort();
				out.top = r.readShort();
				}
			catch(Exception e)
				{
				out.left = 0;
				out.top = 0;
				}
			}
		else if(data[0] == 'B' && data[1] == 'M')
			{
			type = IMAGE_TYPE_BMP;
			ByteReader r = new ByteReader(data, false);

			try
				{
				// Skips to offset 10 and discards the pixel-data offset stored there and the
				// info-header size, which leaves the reader at the width and height at offsets 18
				// and 22.
				r.skip(10);
				r.readInt();
				r.skip(4);
				out.left = r.readInt();
				out.top = r.readInt();
				}
			catch(Exception e)
				{
				out.left = 0;
				out.top = 0;
				}
			}
		else if(data[0] == (byte) JPEG_SOI0 && data[1] == (byte) JPEG_SOI1
				&& data[2] == (byte) JPEG_SOI0 && data[3] == (byte) JPEG_SOI2
				&& data[6] == 'J' && data[7] == 'F'
				&& data[8] == 'I' && data[9] == 'F')
			{
			// Requires SOI, then an APP0 marker whose identifier at bytes 6 to 9 spells JFIF; any
			// other JPEG layout is reported as unsupported.
			type = IMAGE_TYPE_JPEG;
			ByteReader r = new ByteReader(data, true);

			try
				{
				// Moves past SOI, the APP0 marker, its length and the JFIF identifier, then scans
				// marker by marker.
				r.skip(10);
				boolean done = false;
				byte b = 0;

				while(!done)
					{
					// Scans forward to the next 0xFF. When b already holds 0xFF, a fill byte, the
					// following byte is read as the marker instead.
					while(b != JPEG_SOI0)
						{
						b = r.readByte();
						}
					b = r.readByte();

					switch(b)
						{
						case JPEG_SOF0:
						case JPEG_SOF1:
						case JPEG_SOF2:
							{
							// Skips the segment length and the sample precision. SOF stores the
							// height before the width, both unsigned 16-bit. continue goes to the
							// loop test with done set, so the segment skip below does not run.
							r.skip(3);
							out.top = r.readShort() & 0xFFFF;
							out.left = r.readShort() & 0xFFFF;
							done = true;
							continue;
							}

						case JPEG_SOF3:
						case JPEG_SOF5:
						case JPEG_SOF6:
						case JPEG_SOF7:
						case JPEG_SOF9:
						case JPEG_SOF10:
						case JPEG_SOF11:
						case JPEG_SOF13:
						case JPEG_SOF14:
						case JPEG_SOF15:
						case JPEG_SOS:
							{
							// Any other frame type, or a scan that starts before a baseline,
							// extended or progressive frame, leaves the size at zero and ends the
							// scan. break only leaves the switch, so the length skip below still
							// runs once.
							out.left = 0;
							out.top = 0;
							done = true;
							break;
							}
					}

					int marker = b & 0xFF;

					// Markers 0xC0 to 0xFE carry a 16-bit length that counts its own two bytes,
					// hence n - 2; a length of 0x0043 skips 65 more bytes. Other byte values carry
					// no length and are passed over.
					if(marker > 0xBF && marker < 0xFF)
						{
						int n = r.readShort() & 0xFFFF;
						r.skip(n - 2);
						}
					}
				}
			catch(Exception e)
				{
				out.left = 0;
				out.top = 0;
				}
			}
		else
			{
			type = IMAGE_TYPE_UNSUPPORTED;
			out.left = 0;
			out.top = 0;
			}
		return type;
	}

	/**
	 * Decodes a BMP with 8-bit or 4-bit palette pixels, either uncompressed or run-length encoded
	 * (encoding 1 or 2), into ARGB ints downscaled to fit size. On entry size holds the maximum
	 * width and height, both non-zero; on return it holds the output dimensions. Other depth and
	 * encoding combinations return null.
	 */
	public static int[] decodePixels(byte[] imgData, Point size)
	{
		// Header fields are read at fixed offsets of the BMP file and info headers. The palette is
		// read from 0x36, which is 14 + 40 bytes in.
		int bmStart = ByteReader.peekInt(imgData, 0x0A, false);
		int width = ByteReader.peekInt(imgData, 0x12, false);
		int height = ByteReader.peekInt(imgData, 0x16, false);
		int trans = ByteReader.peekShort(imgData, 0x1A);
		int depth = ByteReader.peekShort(imgData, 0x1C);
		int enc = ByteReader.peekInt(imgData, 0x1E, false);
		int colours = ByteReader.peekInt(imgData, 0x2E, false);

		// Picks the smallest whole factor that makes both axes fit. A width of 300 into 100 gives
		// 299 / 100 = 2, so scale is 3 and the output width is 299 / 3 + 1 = 100. A width already
		// within the limit gives scale 1.
		int noScaleY = (height - 1) / size.top;
		int noScaleX = (width - 1) / size.left;
		int scale;

		if(noScaleX >= 0 && noScaleY >= 0)
			{
			scale = noScaleX > noScaleY ? noScaleX + 1 : noScaleY + 1;
			}
		else
			{
			scale = 1;
			}

		size.left = (width - 1) / scale + 1;
		size.top = (height - 1) / scale + 1;

		// A value of at least 2 at 0x1A, minus 2, is the palette index drawn fully transparent.
		// Below 2, no entry is transparent.
		if(trans >= 2)
			{
			trans -= 2;
			}
		else
			{
			trans = -1;
			}

		// A colours-used value of 0 means a full palette of 2^depth entries, for depths up to 8.
		if(colours == 0 && depth <= 8)
			{
			colours = 1 << depth;
			}

		int[] cp = null;

		if(colours > 0)
			{
			cp = new int[colours];

			for(int i = 0; i < colours; i++)
				{
				// Subtracting 0x01000000 from the 24-bit entry sets its alpha byte to 0xFF, so
				// 0x123456 becomes 0xFF123456. The transparent index becomes 0 instead.
				int c = ByteReader.peekInt(imgData, 0x36 + (i << 2), false) & 0xFFFFFF;

				if(i == trans)
					{
					cp[i] = 0x00000000;
					}
				else
					{
					cp[i] = c - 0x01000000;
					}
				}
			}

		if(enc == 0)
			{
			if(depth == 8)
				{
				int[] imgPixelData = new int[size.left * size.top];
				// Rows are stored bottom-up and padded to 4 bytes, so width 5 gives a stride of 8.
				// Output row y samples every scale-th stored row counting from the bottom, and
				// every scale-th byte within that row.
				int fillBytes = ((width + 3) & 0xFFFFFFFC);

				for(int y = 0; y < size.top; y++)
					{
					int off = bmStart + fillBytes * (size.top - 1 - y) * scale;
					for(int x = 0; x < size.left; x++)
						{
						imgPixelData[x + y * size.left] = cp[imgData[off] & 0xFF];
						off += scale;
						}
					}
				return imgPixelData;
				}
			else if(depth == 4)
				{
				int[] imgPixelData = new int[size.left * size.top];
				// Two pixels per byte, with the stride rounded up to 4 bytes: width 5 needs 3
				// bytes and gets (12 >> 1) & ~3 = 4. Each row is unpacked in full into buffer,
				// high nibble first, and then sampled every scale pixels.
				int fillBytes = ((width + 7) >> 1) & 0xFFFFFFFC;
				int bi = width >> 1, pi, i;
				int[] buffer = new int[width];

				for(int y = 0; y < size.top; y++)
					{
					int off = bmStart + fillBytes * (size.top - 1 - y) * scale;

					for(i = 0; i < bi; i++)
						{

						pi = imgData[off++] & 0xFF;
						buffer[i << 1] = cp[pi >> 4];
						buffer[(i << 1) + 1] = cp[pi & 0xF];
						}

					// An odd width leaves its last pixel in the high nibble of one more byte.
					if((width & 1) != 0)
						{

						pi = (imgData[off] & 0xFF) >> 4;
						buffer[width - 1] = cp[pi];
						}

					for(int x = 0; x < size.left; x++)
						{
						imgPixelData[x + y * size.left] = buffer[x * scale];
						}
					}
				return imgPixelData;
				}
			}
		else if(enc == 2 || enc == 1)
			{
			int color;
			int[] imgPixelData = new int[size.left * size.top];
			int[] buffer = new int[width];
			// Decoded pixels fill buffer one stored row at a time. y starts at the bottom output
			// row, because BMP stores the bottom row first, and counts up the image.
			int x = 0, y = height - 1, i = bmStart;

			main_loop:

			while(true)
				{
				// A zero first byte starts an escape whose kind is given by the second byte; any
				// other first byte is a repeat count.
				if(imgData[i] == 0)
					{
					i++;

					switch(imgData[i])
						{
						// End of line: the finished row is copied into the output only when y is a
						// multiple of scale, which samples rows the same way as the uncompressed
						// path.
						case 0:
							x = 0;
							if(y % scale == 0)
								{
								for(int xs = 0, ys = y / scale; xs < size.left; xs++)
									{
									imgPixelData[xs + ys * size.left] = buffer[xs * scale];
									}
								}
							y--;
							if(y < 0)
								{
								break main_loop;
								}
							i++;
							continue;

						case 1:
							// End of bitmap: rows not yet reached keep their default 0, which is
							// fully transparent.
							break main_loop;

						case 2:
							int dx, dy;

							// Delta escape: the next two bytes move right by dx and down by dy
							// rows. Each row passed is flushed, and its sampled positions are
							// cleared to 0 so skipped pixels stay transparent.
							i++;
							dx = imgData[i++] & 0xFF;
							dy = imgData[i++] & 0xFF;

							if(dy < 0)
								{
								dy = 0;
								}

							for(; dy > 0; dy--)
								{
								if(y % scale == 0)
									{
									for(int xs = 0, ys = y / scale; xs < size.left; xs++)
										{
										imgPixelData[xs + ys * size.left] = buffer[xs * scale];
										buffer[xs * scale] = 0;
										}
									}

								y--;
								if(y < 0)
									{
									break main_loop;
									}
								}

							x += dx;
							break;

						default:
							// Absolute mode: count literal pixel indices follow, one per byte for
							// encoding 1, or two per byte, high nibble first, for encoding 2.
							int count = imgData[i++] & 0xFF;

							if(enc == 1)
								{

								while(count > 0)
									{
									buffer[x++] = cp[imgData[i++] & 0xFF];
									count--;
									}
								}
							else
								{

								for(; count > 1; count -= 2)
									{
									int duo = imgData[i++] & 0xFF;

									if(x < width)
										{
										buffer[x++] = cp[duo >> 4];
										}
									if(x < width)
										{
										buffer[x++] = cp[duo & 0xF];
										}
									}

								if(count == 1)
									{

									if(x < width)
										{
										buffer[x++] = cp[(imgData[i++] & 0xFF) >> 4];
										}
									}
								}
							// Absolute runs are padded to an even length, so i is moved to an even
							// index before the next code pair.
							if((i & 1) != 0)
								{
								i++;
								}
							break;
						}
					}
				else
					{
					// Encoded mode gives rep copies of one colour for encoding 1. For encoding 2
					// it alternates the high and low nibble colours, so 05 12 gives colours 1, 2,
					// 1, 2, 1.
					int rep = imgData[i++] & 0xFF;

					if(enc == 1)
						{

						color = cp[imgData[i++] & 0xFF];

						while(rep > 0)
							{
							buffer[x++] = color;
							rep--;
							}
						}
					else
						{

						int pl = imgData[i++] & 0xFF;
						int pr = cp[pl >> 4];
						pl = cp[pl & 0xF];

						for(; rep > 1; rep -= 2)
							{
							if(x < width)
								{
								buffer[x++] = pr;
								}
							if(x < width)
								{
								buffer[x++] = pl;
								}
							}

						if(rep == 1 && x < width)
							{
							buffer[x++] = pr;
							}
						}
					}
				}

			return imgPixelData;
			}
		return null;
	}

	/**
	 * For GIF data, removes every application extension in place by shifting the following bytes
	 * down, and returns the new usable length. Other data comes back as raw.length. Bytes past the
	 * returned length are stale, so callers must use that length. Running off the array end stops
	 * the walk and returns the length reached so far.
	 */
	public static int stripComments(byte[] raw)
	{
		int len = raw.length;

		try
			{

			if(raw[0] == 'G' && raw[1] == 'I' && raw[2] == 'F')
				{
				// Flags 0xF7 add 3 * 2^8 = 768 bytes after the 13-byte header and screen
				// descriptor, so the scan starts at 781.
				int header = 13 + ((raw[10] & 0x80) != 0 ? (1 << ((raw[10] & 7) + 1)) * 3 : 0); // the global colour table, when flagged

				// Loops while the next byte is the 0x21 extension introducer; any other byte ends
				// the scan.
				for(byte marker = raw[header]; marker == 0x21; marker = raw[header])
					{
					byte ext = raw[header + 1];
					header += 2;

					if(ext == (byte) 0xFF)
						{
						// drop the whole application extension, including its two introducer bytes
						int ws = skipBlocks(raw, header);
						System.arraycopy(raw, header + ws, raw, header - 2, raw.length - (header + ws));
						// header moves back to where the removed extension began, because the
						// following block now sits there.
						header -= 2;
						len -= ws + 2;
						}
						else
						{
						header += skipBlocks(raw, header);
						}
					}
				}
			}
		catch(IndexOutOfBoundsException ex) { }
		return len;
	}

	/**
	 * Returns the byte length of a chain of sub-blocks that starts at start. Each block is
	 * prefixed by its size byte, and a zero size ends the chain, so sizes 3 then 0 give 4 + 1 = 5.
	 */
	private static int skipBlocks(byte[] raw, int start)
	{
		boolean done = false;
		int i = 0;

		while(!done)
			{
			int bs = raw[start + i] & 0xFF;
			i += bs + 1;
			if(bs == 0)
				{
				done = true;
				}
			}
		return i;
	}

}
