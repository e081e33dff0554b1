package com.app.gfx;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.enhance.MIDPHelper;

public final class Gfx
{
	private static int[] gradientCache;
    private static Random random;
	
    static {
        Gfx.random = new Random(System.currentTimeMillis());
    }
    
    /**
     * An alpha of 255 fills the rect solid and an alpha of 0 draws nothing. Any other alpha blends
     * the colour row by row through a cached pixel buffer.
     */
    public static void drawFadedRect(final Graphics graphics, final int x, final int y, final int w, final int h, final int color, final int alpha) {
        if (alpha == 255) {
            graphics.setClip(x, y, w, h);
            graphics.setColor(color);
            graphics.fillRect(x, y, w, h);
            return;
        }
        if (alpha == 0) {
            return;
        }
        // The cache is rebuilt when the colour or alpha changes, both read back from its first
        // pixel, or when it is too short for two rows of this width.
        if (Gfx.gradientCache == null || color != (Gfx.gradientCache[0] & 0xFFFFFF) || alpha != Gfx.gradientCache[0] >>> 24 || Gfx.gradientCache.length < w << 1) {
            Gfx.gradientCache = new int[w << 1];
            // Each pixel is alpha << 24 | rgb, e.g. alpha 0x80 and colour 0x102030 give
            // 0x80102030.
            for (int pixel = alpha << 24 & 0xFF000000 | color, i = 0; i < Gfx.gradientCache.length; ++i) {
                Gfx.gradientCache[i] = pixel;
            }
        }
        // Draws two rows per step, and the last strip only the rows left inside the rect, as
        // MicroEmulator's drawRGB ignores the clip. For example, with h = 5 the strips start at
        // rows 0, 2 and 4, the last one row high.
        for (int j = 0; j < (h + 1) / 2; ++j) {
            graphics.setClip(x, y, w, h);
            graphics.drawRGB(Gfx.gradientCache, 0, w, x, y + (j << 1), w, Math.min(2, h - (j << 1)), true);
        }
    }
    
    /**
     * Blends from colour fromColor to colour toColor over steps lines. If vertical is true, it
     * draws vertical lines and divides by w; otherwise it draws horizontal lines and divides by h.
     * That divisor must not be zero. For example, red 0 to 255 with divisor 100 gives 127 at i = 50.
     */
    public static void drawGradientBar(final Graphics graphics, final int fromColor, final int toColor, final int x, final int y, final int w, final int steps, final int h, final boolean vertical) {
        final int fromR = fromColor >> 16;
        final int fromG = fromColor >> 8 & 0xFF;
        final int fromB = fromColor & 0xFF;
        final int toR = toColor >> 16;
        final int toG = toColor >> 8 & 0xFF;
        final int toB = toColor & 0xFF;
        for (int i = 0; i < steps; ++i) {
            if (vertical) {
                graphics.setColor((toR - fromR) * i / w + fromR & 0x7FFFFF, (toG - fromG) * i / w + fromG & 0x7FFFFF, (toB - fromB) * i / w + fromB & 0x7FFFFF);
                graphics.setClip(x + i - 1, y, 3, h + 1);
                graphics.drawLine(x + i, y + 1, x + i, y + 1 + h);
            }
            else {
                graphics.setColor((toR - fromR) * i / h + fromR & 0x7FFFFF, (toG - fromG) * i / h + fromG & 0x7FFFFF, (toB - fromB) * i / h + fromB & 0x7FFFFF);
                graphics.setClip(x, y + i - 1, w + 1, 3);
                graphics.drawLine(x + 1, y + i, x + 1 + w, y + i);
            }
        }
    }
    
    public static void drawImage(final Graphics graphics, final Image image, final int n, final int n2) {
        drawSprite(graphics, image, n, n2, 0, 0, image.getWidth(), image.getHeight());
    }
    
    public static void drawTiledImage(final Graphics graphics, final Image image, final int n, final int n2, final int n3, final int n4) {
        if (image == null) {
            return;
        }
        final int n5 = image.getHeight() / 20;
        final int width = image.getWidth();
        final int n6 = n3 * 20 / n4;
        for (int i = 0; i <= 0; ++i) {
            for (int j = 0; j < n5; ++j) {
                graphics.setClip(i * 20 + n, j * 20 + n2, width, n6);
                graphics.drawImage(image, n, n2, 20);
            }
        }
    }
    
    /**
     * Clips to a w by h box at (x, y) and shifts the image so its point (srcX, srcY) lands at (x,
     * y).
     */
    public static void drawSprite(final Graphics graphics, final Image image, final int x, final int y, final int srcX, final int srcY, final int w, final int h) {
        graphics.setClip(x, y, w, h);
        graphics.drawImage(image, x - srcX, y - srcY, 20);
    }
    
    /**
     * The array holds the source x, y, width and height in that order.
     */
    public static void drawSpriteRect(final Graphics graphics, final Image image, final int n, final int n2, final short[] array) {
        drawSprite(graphics, image, n, n2, array[0], array[1], array[2], array[3]);
    }
    
    public static void drawTextScreen(final Graphics graphics, final String s, final int n, final int n2) {
        // Resets the clip to a 240 by 320 area first, so earlier clips cannot hide the text.
        graphics.setClip(0, 0, 240, 320);
        graphics.drawString(s, n, n2, 20);
    }
    
    /**
     * Both boxes are given as x, y, width, height. Inequalities are strict, so boxes that only
     * share an edge do not intersect.
     */
    public static boolean intersects(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8) {
        return n2 + n4 > n6 && n2 < n6 + n8 && n + n3 > n5 && n < n5 + n7;
    }
    
    /**
     * Returns null if the resource cannot be opened or read.
     */
    public static byte[] readResource(final String s) {
        byte[] array = null;
        try {
            s.getClass();
            final InputStream inputStream = MIDPHelper.t(s);
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            for (int i = inputStream.read(); i >= 0; i = inputStream.read()) {
                byteArrayOutputStream.write(i);
            }
            inputStream.close();
            array = byteArrayOutputStream.toByteArray();
        }
        catch (Exception ex) {}
        return array;
    }
    
    /**
     * Reads one line of two-byte characters, low byte first, and splits it at any character in
     * separators. Reading stops at '\r'. An empty line still gives one empty field, and the end of the
     * stream before '\r' throws EOFException.
     */
    public static String[] readFields(final DataInputStream dataInputStream, final char[] separators) throws IOException {
        final ObjectList list = new ObjectList();
        final StringBuffer sb = new StringBuffer();
        while (true) {
            final int low = dataInputStream.read();
            final int high = dataInputStream.read();
            if (low == -1 || high == -1) {
                throw new EOFException();
            }
            // Low byte first, e.g. bytes 0x41 0x00 give 'A'.
            final char c = (char)((high << 8) + (low & 0xFF));
            if (c == '\r') {
                break;
            }
            boolean isSeparator = false;
            if (separators != null) {
                for (int i = 0; i < separators.length; ++i) {
                    if (c == separators[i]) {
                        isSeparator = true;
                        break;
                    }
                }
            }
            if (isSeparator) {
                list.addElement(sb.toString());
                sb.delete(0, sb.length());
            }
            else {
                sb.append(c);
            }
        }
        list.addElement(sb.toString());
        // skip the two-byte line feed that follows the carriage return
        dataInputStream.skip(2L);
        final String[] fields = new String[list.size()];
        for (int j = 0; j < fields.length; ++j) {
            fields[j] = (String)list.elementAt(j);
        }
        return fields;
    }
    
    public static int randomRange(final int min, final int max) {
        // The unsigned shift makes the value non-negative, so the result lies in [min, max]
        // inclusive. This needs max >= min; for example, 3 and 5 give 3, 4 or 5.
        return (Gfx.random.nextInt() >>> 1) % (max - min + 1) + min;
    }
    
    /**
     * exponent must be non-negative. Base 2 is done with a shift.
     */
    private static int power(final int base, final int exponent) {
        if (base == 2) {
            return 1 << exponent;
        }
        if (exponent == 0) {
            return 1;
        }
        int result = base;
        for (int i = 0; i < exponent - 1; ++i) {
            result *= base;
        }
        return result;
    }
    
    /**
     * Returns the Euclidean distance rounded down, e.g. (0,0) to (3,4) gives 5. Results are right
     * only while (dx² + dy²) * 100 fits in an int.
     */
    public static int approxDistance(final int x1, final int y1, final int x2, final int y2) {
        final int dx = Math.abs(x2 - x1);
        final int dy = Math.abs(y2 - y1);
        if (dx == 0 && dy == 0) {
            return 0;
        }
        if (dx == 0) {
            return dy;
        }
        if (dy == 0) {
            return dx;
        }
        // integer square root of the sum of squares scaled by 100, then divided by 10
        int high = 1;
        final int target = (power(dx, 2) + power(dy, 2)) * 100;
        while ((long) high * high < target) {
            high *= 3;
        }
        int low = high / 3;
        // Keeps low² <= target < high², so the loop ends with high - 1 as the floor of the square
        // root.
        while (high - low > 1) {
            final int mid = (high + low) / 2;
            if ((long) mid * mid > target) {
                high = mid;
            }
            else {
                low = mid;
            }
        }
        return (high - 1) / 10;
    }
    
    /**
     * Returns null if the image cannot be loaded.
     */
    public static Image loadImage(final String s) {
        Image image = null;
        try {
            image = Image.createImage(s);
        }
        catch (Exception ex) {}
        return image;
    }
    
    /**
     * Skips the first two bytes. The first field of the first line is the row count, and each
     * later line is one row split on commas or tabs. On failure it returns null or a partly filled
     * array.
     */
    public static String[][] readTable(final String s) {
        final char[] array = { ',', '\t' };
        String[][] array2 = null;
        try {
            "v".getClass();
            final DataInputStream dataInputStream = new DataInputStream(MIDPHelper.t(s));
            dataInputStream.skip(2L);
            array2 = new String[Integer.parseInt(readFields(dataInputStream, array)[0])][];
            for (int i = 0; i < array2.length; ++i) {
                array2[i] = readFields(dataInputStream, array);
            }
            dataInputStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return array2;
        }
        return array2;
    }
    
    /**
     * Digits come out most significant first, e.g. 307 gives {3, 0, 7}, for a non-negative i.
     */
    public static byte[] toDigits(final int i) {
        final int length = Integer.toString(i).length();
        final byte[] array = new byte[length];
        int n = i;
        for (int j = length; j > 0; --j) {
            final int power = power(10, j - 1);
            array[length - j] = (byte)(n / power);
            n %= power;
        }
        return array;
    }
    
    public static short[][] readShortTable(final String s) {
        final String[][] table = readTable(s);
        final short[][] rows = new short[table.length][];
        for (int i = 0; i < table.length; ++i) {
            final short[] row = new short[table[i].length];
            for (int j = 0; j < table[i].length; ++j) {
                row[j] = Short.parseShort(table[i][j]);
            }
            rows[i] = row;
        }
        return rows;
    }
    
    /**
     * Per row, cell 0 is read as decimal into [0]. The remaining cells are split in half and read
     * as hex into [1] and [2]. For example, "2,FF,10,A0,B0" gives {2}, {0xFF, 0x10} and {0xA0,
     * 0xB0}. An odd trailing cell is ignored.
     */
    public static int[][][] readPaletteTable(final String s) {
        final String[][] table = readTable(s);
        final int[][][] rows = new int[table.length][3][];
        for (int i = 0; i < table.length; ++i) {
            final int[] fromColors = new int[(table[i].length - 1) / 2];
            rows[i][0] = new int[] { Integer.parseInt(table[i][0]) };
            for (int j = 0; j < (table[i].length - 1) / 2; ++j) {
                fromColors[j] = Integer.parseInt(table[i][j + 1], 16);
            }
            rows[i][1] = fromColors;
            final int[] toColors = new int[(table[i].length - 1) / 2];
            for (int k = 0; k < (table[i].length - 1) / 2; ++k) {
                toColors[k] = Integer.parseInt(table[i][k + 1 + (table[i].length - 1) / 2], 16);
            }
            rows[i][2] = toColors;
        }
        return rows;
    }
    
    public static int[] readPixels(final String s) {
        int[] array = null;
        try {
            "v".getClass();
            int pos = 0;
            final DataInputStream dataInputStream = new DataInputStream(MIDPHelper.t(s));
            // Width is one byte at offset 18 and height one byte at offset 22, so each is at most
            // 255. Pixel data starts at offset 54.
            dataInputStream.skip(18L);
            final int width = dataInputStream.read();
            dataInputStream.skip(3L);
            final int height = dataInputStream.read();
            array = new int[height * width];
            dataInputStream.skip(31L);
            for (int i = 0; i < height * width; ++i) {
                // Three bytes per pixel, lowest first, packed as 0xRRGGBB with the top byte zero.
                array[pos++] = (dataInputStream.read() & 0xFF) + ((dataInputStream.read() << 8) & 0xFF00) + ((dataInputStream.read() << 16) & 0xFF0000);
            }
            dataInputStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return array;
    }
}
