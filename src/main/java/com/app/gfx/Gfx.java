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
    public static void drawFadedRect(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        if (n6 == 255) {
            graphics.setClip(n, n2, n3, n4);
            graphics.setColor(n5);
            graphics.fillRect(n, n2, n3, n4);
            return;
        }
        if (n6 == 0) {
            return;
        }
        // The cache is rebuilt when the colour or alpha changes, both read back from its first
        // pixel, or when it is too short for two rows of this width.
        if (Gfx.gradientCache == null || n5 != (Gfx.gradientCache[0] & 0xFFFFFF) || n6 != Gfx.gradientCache[0] >>> 24 || Gfx.gradientCache.length < n3 << 1) {
            Gfx.gradientCache = new int[n3 << 1];
            // Each pixel is alpha << 24 | rgb, e.g. alpha 0x80 and colour 0x102030 give
            // 0x80102030.
            for (int n7 = n6 << 24 & 0xFF000000 | n5, i = 0; i < Gfx.gradientCache.length; ++i) {
                Gfx.gradientCache[i] = n7;
            }
        }
        // Draws two rows per step, and the last strip only the rows left inside the rect, as
        // MicroEmulator's drawRGB ignores the clip. For example, with n4 = 5 the strips start at
        // rows 0, 2 and 4, the last one row high.
        for (int j = 0; j < (n4 + 1) / 2; ++j) {
            graphics.setClip(n, n2, n3, n4);
            graphics.drawRGB(Gfx.gradientCache, 0, n3, n, n2 + (j << 1), n3, Math.min(2, n4 - (j << 1)), true);
        }
    }
    
    /**
     * Blends from colour n to colour n2 over n6 lines. If b is true, it draws vertical lines and
     * divides by n5; otherwise it draws horizontal lines and divides by n7. That divisor must not
     * be zero. For example, red 0 to 255 with divisor 100 gives 127 at i = 50.
     */
    public static void drawGradientBar(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final boolean b) {
        final int n8 = n >> 16;
        final int n9 = n >> 8 & 0xFF;
        final int n10 = n & 0xFF;
        final int n11 = n2 >> 16;
        final int n12 = n2 >> 8 & 0xFF;
        final int n13 = n2 & 0xFF;
        for (int i = 0; i < n6; ++i) {
            if (b) {
                graphics.setColor((n11 - n8) * i / n5 + n8 & 0x7FFFFF, (n12 - n9) * i / n5 + n9 & 0x7FFFFF, (n13 - n10) * i / n5 + n10 & 0x7FFFFF);
                graphics.setClip(n3 + i - 1, n4, 3, n7 + 1);
                graphics.drawLine(n3 + i, n4 + 1, n3 + i, n4 + 1 + n7);
            }
            else {
                graphics.setColor((n11 - n8) * i / n7 + n8 & 0x7FFFFF, (n12 - n9) * i / n7 + n9 & 0x7FFFFF, (n13 - n10) * i / n7 + n10 & 0x7FFFFF);
                graphics.setClip(n3, n4 + i - 1, n5 + 1, 3);
                graphics.drawLine(n3 + 1, n4 + i, n3 + 1 + n5, n4 + i);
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
     * Clips to an n5 by n6 box at (n, n2) and shifts the image so its point (n3, n4) lands at (n,
     * n2).
     */
    public static void drawSprite(final Graphics graphics, final Image image, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        graphics.setClip(n, n2, n5, n6);
        graphics.drawImage(image, n - n3, n2 - n4, 20);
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
     * array. Reading stops at '\r'. An empty line still gives one empty field, and the end of the
     * stream before '\r' throws EOFException.
     */
    public static String[] readFields(final DataInputStream dataInputStream, final char[] array) throws IOException {
        final ObjectList list = new ObjectList();
        final StringBuffer sb = new StringBuffer();
        while (true) {
            final int read = dataInputStream.read();
            final int read2 = dataInputStream.read();
            if (read == -1 || read2 == -1) {
                throw new EOFException();
            }
            // Low byte first, e.g. bytes 0x41 0x00 give 'A'.
            final char c = (char)((read2 << 8) + (read & 0xFF));
            if (c == '\r') {
                break;
            }
            boolean b = false;
            if (array != null) {
                for (int i = 0; i < array.length; ++i) {
                    if (c == array[i]) {
                        b = true;
                        break;
                    }
                }
            }
            if (b) {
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
        final String[] array2 = new String[list.size()];
        for (int j = 0; j < array2.length; ++j) {
            array2[j] = (String)list.elementAt(j);
        }
        return array2;
    }
    
    public static int randomRange(final int n, final int n2) {
        // The unsigned shift makes the value non-negative, so the result lies in [n, n2]
        // inclusive. This needs n2 >= n; for example, 3 and 5 give 3, 4 or 5.
        return (Gfx.random.nextInt() >>> 1) % (n2 - n + 1) + n;
    }
    
    /**
     * n2 must be non-negative. Base 2 is done with a shift.
     */
    private static int power(final int n, final int n2) {
        if (n == 2) {
            return 1 << n2;
        }
        if (n2 == 0) {
            return 1;
        }
        int n3 = n;
        for (int i = 0; i < n2 - 1; ++i) {
            n3 *= n;
        }
        return n3;
    }
    
    /**
     * Returns the Euclidean distance rounded down, e.g. (0,0) to (3,4) gives 5. Results are right
     * only while (dx² + dy²) * 100 fits in an int.
     */
    public static int approxDistance(final int n, final int n2, final int n3, final int n4) {
        final int abs = Math.abs(n3 - n);
        final int abs2 = Math.abs(n4 - n2);
        if (abs == 0 && abs2 == 0) {
            return 0;
        }
        if (abs == 0) {
            return abs2;
        }
        if (abs2 == 0) {
            return abs;
        }
        // integer square root of the sum of squares scaled by 100, then divided by 10
        int n5 = 1;
        final int n6 = (power(abs, 2) + power(abs2, 2)) * 100;
        while ((long) n5 * n5 < n6) {
            n5 *= 3;
        }
        int n7 = n5 / 3;
        // Keeps n7² <= n6 < n5², so the loop ends with n5 - 1 as the floor of the square root.
        while (n5 - n7 > 1) {
            final int n8 = (n5 + n7) / 2;
            if ((long) n8 * n8 > n6) {
                n5 = n8;
            }
            else {
                n7 = n8;
            }
        }
        return (n5 - 1) / 10;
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
        final short[][] array = new short[table.length][];
        for (int i = 0; i < table.length; ++i) {
            final short[] array2 = new short[table[i].length];
            for (int j = 0; j < table[i].length; ++j) {
                array2[j] = Short.parseShort(table[i][j]);
            }
            array[i] = array2;
        }
        return array;
    }
    
    /**
     * Per row, cell 0 is read as decimal into [0]. The remaining cells are split in half and read
     * as hex into [1] and [2]. For example, "2,FF,10,A0,B0" gives {2}, {0xFF, 0x10} and {0xA0,
     * 0xB0}. An odd trailing cell is ignored.
     */
    public static int[][][] readIntTable3(final String s) {
        final String[][] table = readTable(s);
        final int[][][] array = new int[table.length][3][];
        for (int i = 0; i < table.length; ++i) {
            final int[] array2 = new int[(table[i].length - 1) / 2];
            array[i][0] = new int[] { Integer.parseInt(table[i][0]) };
            for (int j = 0; j < (table[i].length - 1) / 2; ++j) {
                array2[j] = Integer.parseInt(table[i][j + 1], 16);
            }
            array[i][1] = array2;
            final int[] array3 = new int[(table[i].length - 1) / 2];
            for (int k = 0; k < (table[i].length - 1) / 2; ++k) {
                array3[k] = Integer.parseInt(table[i][k + 1 + (table[i].length - 1) / 2], 16);
            }
            array[i][2] = array3;
        }
        return array;
    }
    
    public static int[] readPixels(final String s) {
        int[] array = null;
        try {
            "v".getClass();
            int n = 0;
            final DataInputStream dataInputStream = new DataInputStream(MIDPHelper.t(s));
            // Width is one byte at offset 18 and height one byte at offset 22, so each is at most
            // 255. Pixel data starts at offset 54.
            dataInputStream.skip(18L);
            final int read = dataInputStream.read();
            dataInputStream.skip(3L);
            final int n2 = dataInputStream.read();
            array = new int[n2 * read];
            dataInputStream.skip(31L);
            for (int i = 0; i < n2 * read; ++i) {
                // Three bytes per pixel, lowest first, packed as 0xRRGGBB with the top byte zero.
                array[n++] = (dataInputStream.read() & 0xFF) + ((dataInputStream.read() << 8) & 0xFF00) + ((dataInputStream.read() << 16) & 0xFF0000);
            }
            dataInputStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return array;
    }
}
