package com.app.gfx;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.enhance.MIDPHelper;

/**
 * Finds entries by a hash of their name in an index archive and opens the data from a numbered
 * part file. entryInfo holds {part, offset, size} of the last lookup and is shared, so a lookup
 * and the size read after it must not interleave with another lookup.
 */
public final class ArchiveReader
{
    private static int[] entryInfo;
    private static String archivePath;
    
    static {
        ArchiveReader.archivePath = "/map/map.JFS";
    }
    
    /**
     * Little-endian, e.g. bytes 01 00 00 00 give 1.
     */
    private static final int readInt32(final DataInputStream dataInputStream) throws IOException {
        return (dataInputStream.read() & 0xFF) | (dataInputStream.read() & 0xFF) << 8 | (dataInputStream.read() & 0xFF) << 16 | dataInputStream.read() << 24;
    }
    
    public static final Image loadImageFromArchive(final String s, final String s2) {
        Image image = null;
        try {
            image = Image.createImage(readBytes(s, s2), 0, getEntrySize());
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return image;
    }
    
    public static final byte[] readBytes(final String s, final String s2) {
        byte[] array = null;
        try {
            final DataInputStream entry = openEntry(s, s2);
            // Returns null when the entry is missing or has no data.
            if (entry == null || getEntrySize() <= 0) {
                return array;
            }
            array = new byte[getEntrySize()];
            entry.readFully(array);
            entry.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        System.gc();
        return array;
    }
    
    public static final DataInputStream openEntry(String s, final String archivePath) {
        // Every call replaces the shared archive path.
        ArchiveReader.archivePath = archivePath;
        ArchiveReader.entryInfo = new int[] { -1, -1, -1 };
        // Lookup ignores case and a leading slash, so "/A" and "a" find the same entry.
        s = s.toLowerCase();
        int n = 0;
        int n2 = 0;
        if (s.charAt(0) == '/') {
            n2 = 1;
        }
        // hash of the lower-case entry name without its leading slash
        while (n2 < s.length()) {
            // h = h * 33 + c, wrapping on overflow, e.g. "ab" gives 97, then 97 * 33 + 98 = 3299.
            n = n + (n << 5) + (s.charAt(n2) & '\uffff');
            ++n2;
        }
        DataInputStream dataInputStream = null;
        try {
            "a".getClass();
            dataInputStream = new DataInputStream(MIDPHelper.t(ArchiveReader.archivePath));
            int n3 = 0;
            final byte[] array = { 71, 84, 83, 80, 67 };
            int read = 0;
            // n3 reaches the last index only if every header byte matches.
            for (int i = 0; i < array.length; ++i) {
                read = dataInputStream.read();
                if (read != array[i]) {
                    break;
                }
                n3 = i;
            }
            if (n3 == array.length - 1) {
                // Skips four header bytes before the one-byte group count.
                dataInputStream.read();
                dataInputStream.read();
                dataInputStream.skipBytes(2);
                final int n5 = dataInputStream.read() & 0xFF;
                int j;
                int n6 = 0;
                int n7 = 0;
                search:
                for (j = 0; j < n5; ++j) {
                    final int low = dataInputStream.read() & 0xFF;
                    final int n8 = (dataInputStream.read() & 0xFF) << 8 | low;
                    for (int k = 0; k < n8; ++k) {
                        final int b0 = dataInputStream.read();
                        final int b1 = dataInputStream.read();
                        final int b2 = dataInputStream.read();
                        final int b3 = dataInputStream.read();
                        if ((b0 | b1 | b2 | b3) < 0) {
                            throw new EOFException();
                        }
                        // The first record with a matching hash wins.
                        if (b0 + ((b1 << 8) + ((b2 << 16) + (b3 << 24))) == n) {
                            n6 = readInt32(dataInputStream);
                            n7 = readInt32(dataInputStream);
                            break search;
                        }
                        dataInputStream.skipBytes(8);
                    }
                }
                // part files are numbered from 1
                ArchiveReader.entryInfo[0] = j + 1;
                ArchiveReader.entryInfo[1] = n6;
                ArchiveReader.entryInfo[2] = n7;
            }
        }
        catch (Exception ex) {}
        finally {
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                }
                catch (Exception ex) {}
            }
        }
        if (ArchiveReader.entryInfo != null && ArchiveReader.entryInfo[2] > 0) {
            // The part number is padded to two digits, e.g. part 3 opens the path plus ".03".
            final String string = (ArchiveReader.entryInfo[0] < 10) ? new StringBuffer("0").append(ArchiveReader.entryInfo[0]).toString() : String.valueOf(ArchiveReader.entryInfo[0]);
            final String string2 = new StringBuffer().append(ArchiveReader.archivePath).append(".").append(string).toString();
            DataInputStream entryStream;
            try {
                "a".getClass();
                entryStream = new DataInputStream(MIDPHelper.t(string2));
                // Positions the stream at the entry's offset in its part file.
                entryStream.skipBytes(ArchiveReader.entryInfo[1]);
            }
            catch (Exception ex) {
                return null;
            }
            System.gc();
            return entryStream;
        }
        return null;
    }
    
    private static int getEntrySize() {
        return (ArchiveReader.entryInfo == null) ? 0 : ArchiveReader.entryInfo[2];
    }
}
