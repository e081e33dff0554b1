/*
 * Loads PNG bytes once, finds the PLTE chunk and keeps its colours as 0xRRGGBB ints so callers can
 * recolour or grey them. toImage writes the palette back into the same byte array and recomputes
 * the chunk's CRC. It can also make entry 0 transparent through a tRNS chunk before asking the
 * platform to decode the bytes. Palette edits must come before toImage, and because palette and
 * bytes are changed in place, a later call starts from the already changed colours.
 */
package com.app.gfx;

import javax.microedition.lcdui.Image;

/**
 * Reads a PNG, from the jar or from a JFS archive, and lets the colours of its palette (PLTE
 * chunk) be changed before the Image is made: the chunk is rewritten with a new CRC. A PNG without
 * a palette comes out unchanged.
 */
public final class ImageReader
{
	/**
	 * A 16-step grey ramp from black to white.
	 */
	public static int[] defaultPalette;
	private static int[] crcTable;

	private byte[] data;
	/**
	 * Offset of the PLTE chunk's length field, -1 when there is none.
	 */
	private int paletteOffset = -1;
	private int[] palette;
	private int flags;

	static {
		defaultPalette = new int[16];
		for (int i = 0; i < defaultPalette.length; i++) {
			// v runs 0, 17, 34 up to 255, since 255 / 15 is 17. Each grey repeats v in red, green
			// and blue.
			int v = i * 255 / (defaultPalette.length - 1);
			defaultPalette[i] = v << 16 | v << 8 | v;
		}
	}

	public ImageReader(String path)
	{
		data = Gfx.readResource(path);
		readPalette();
	}

	/**
	 * name is looked up in archive the way ArchiveReader hashes names (/map/t.png in /map/map.JFS).
	 */
	public ImageReader(String name, String archive)
	{
		data = ArchiveReader.readBytes(name, archive);
		readPalette();
	}

	public final void setPalette(int[] colors)
	{
		setPalette(0, colors);
	}

	/**
	 * Palette entries from start on become colors (0xRRGGBB), as far as the palette reaches.
	 */
	public final void setPalette(int start, int[] colors)
	{
		if (palette == null)
			return;
		for (int i = 0; i < colors.length && start + i < palette.length; i++)
			palette[start + i] = colors[i] & 0xFFFFFF;
	}

	/**
	 * Every entry equal to from[k] becomes to[k].
	 */
	public final void replacePalette(int[] from, int[] to)
	{
		if (palette == null)
			return;
		for (int i = 0; i < palette.length; i++) {
			// The first matching pair wins and a changed entry is not compared again. Swapping A
			// to B and B to A in one call therefore exchanges them instead of undoing itself.
			for (int k = 0; k < from.length && k < to.length; k++) {
				if (palette[i] == (from[k] & 0xFFFFFF)) {
					palette[i] = to[k] & 0xFFFFFF;
					break;
				}
			}
		}
	}

	/**
	 * Turns the palette to greys of the same brightness.
	 */
	public final void adjust()
	{
		if (palette == null)
			return;
		for (int i = 0; i < palette.length; i++) {
			// Example: pure red 0xFF0000 becomes the grey 255 * 30 / 100 = 76.
			int v = (((palette[i] >> 16) & 0xFF) * 30 + ((palette[i] >> 8) & 0xFF) * 59 + (palette[i] & 0xFF) * 11) / 100;
			palette[i] = v << 16 | v << 8 | v;
		}
	}

	/**
	 * Applied when the image is made: 1 greys the palette (adjust), 2 makes palette entry 0
	 * transparent.
	 */
	public final void setFlags(int flags)
	{
		this.flags = flags;
	}

	/**
	 * Null when the PNG could not be read or decoded.
	 */
	public final Image toImage()
	{
		if (data == null)
			return null;
		if ((flags & 1) != 0)
			adjust();
		// png is the loaded array itself, so the palette is written into data.
		byte[] png = data;
		if (palette != null) {
			// The colours start after the chunk's 4-byte length and 4-byte type.
			int pos = paletteOffset + 8;
			for (int i = 0; i < palette.length; i++) {
				png[pos++] = (byte) (palette[i] >> 16);
				png[pos++] = (byte) (palette[i] >> 8);
				png[pos++] = (byte) palette[i];
			}
			// The CRC must match the new colours, because a PNG decoder checks chunk CRCs.
			writeCrc(png, paletteOffset);
			if ((flags & 2) != 0)
				png = clearFirstEntry(png);
		}
		try {
			return Image.createImage(png, 0, png.length);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private void readPalette()
	{
		if (data == null)
			return;
		// Chunks start after the 8-byte PNG signature. Each chunk is a 4-byte length, a 4-byte
		// type, its data and a 4-byte CRC, hence the step of 12 + length.
		int pos = 8;
		while (pos + 8 <= data.length) {
			int length = readInt(data, pos);
			if (data[pos + 4] == 'P' && data[pos + 5] == 'L' && data[pos + 6] == 'T' && data[pos + 7] == 'E') {
				paletteOffset = pos;
				// Each entry takes three bytes, so a 48-byte chunk gives 16 colours.
				palette = new int[length / 3];
				for (int i = 0; i < palette.length; i++) {
					palette[i] = (data[pos + 8 + i * 3] & 0xFF) << 16 | (data[pos + 9 + i * 3] & 0xFF) << 8 | (data[pos + 10 + i * 3] & 0xFF);
				}
				return;
			}
			pos += 12 + length;
		}
	}

	/**
	 * Sets the alpha of entry 0 in the tRNS chunk, or puts a one-entry tRNS chunk after PLTE.
	 */
	private byte[] clearFirstEntry(byte[] png)
	{
		int pos = 8;
		while (pos + 8 <= png.length) {
			int length = readInt(png, pos);
			if (png[pos + 4] == 't' && png[pos + 5] == 'R' && png[pos + 6] == 'N' && png[pos + 7] == 'S') {
				// An existing tRNS chunk keeps its length; only its first alpha byte becomes 0 and
				// its CRC is recomputed.
				if (length > 0) {
					png[pos + 8] = 0;
					writeCrc(png, pos);
				}
				return png;
			}
			pos += 12 + length;
		}
		// The new chunk goes right after PLTE, whose 12 bytes of framing plus palette.length * 3
		// bytes of colours end at at. It adds 13 bytes: the length, the type, one alpha byte of 0
		// and the CRC.
		int at = paletteOffset + 12 + palette.length * 3;
		byte[] out = new byte[png.length + 13];
		System.arraycopy(png, 0, out, 0, at);
		// The first three length bytes are already 0 in a new array, so the length reads as 1.
		out[at + 3] = 1;
		out[at + 4] = 't';
		out[at + 5] = 'R';
		out[at + 6] = 'N';
		out[at + 7] = 'S';
		out[at + 8] = 0;
		writeCrc(out, at);
		// Everything from the old position on, starting with the chunk that followed PLTE, moves
		// 13 bytes later.
		System.arraycopy(png, at, out, at + 13, png.length - at);
		return out;
	}

	private static int readInt(byte[] b, int pos)
	{
		return (b[pos] & 0xFF) << 24 | (b[pos + 1] & 0xFF) << 16 | (b[pos + 2] & 0xFF) << 8 | (b[pos + 3] & 0xFF);
	}

	/**
	 * The chunk at pos gets the CRC-32 of its type and data written after the data.
	 */
	private static void writeCrc(byte[] b, int pos)
	{
		// The 256-entry table is built once, on first use, and shared by all readers.
		if (crcTable == null) {
			crcTable = new int[256];
			for (int n = 0; n < 256; n++) {
				int c = n;
				for (int k = 0; k < 8; k++)
					c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
				crcTable[n] = c;
			}
		}
		int length = readInt(b, pos);
		int crc = 0xFFFFFFFF;
		// The CRC runs over the type and data, from pos + 4 up to the CRC field, and is stored
		// big-endian.
		for (int i = pos + 4; i < pos + 8 + length; i++)
			crc = crcTable[(crc ^ b[i]) & 0xFF] ^ (crc >>> 8);
		crc ^= 0xFFFFFFFF;
		int at = pos + 8 + length;
		b[at] = (byte) (crc >>> 24);
		b[at + 1] = (byte) (crc >>> 16);
		b[at + 2] = (byte) (crc >>> 8);
		b[at + 3] = (byte) crc;
	}
}
