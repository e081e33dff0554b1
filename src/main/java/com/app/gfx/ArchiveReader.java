/*
 * Finds named entries in an archive made of an index file plus numbered part files, and returns
 * their bytes, a stream or an Image. openEntry hashes the name, scans the index for a record with
 * that hash, and stores its part number, offset and size in the static entryInfo. It then opens
 * the part file positioned at the entry. readBytes and loadImageFromArchive read the size back
 * from that shared state, so it must come from the openEntry call just made. Failures are
 * swallowed and give null.
 */
package com.app.gfx;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.enhance.MIDPHelper;

public final class ArchiveReader
{
    /**
     * Part number, offset and size from the last openEntry. Each stays -1 if the index header or a
     * record could not be read, and the size is 0 when no record matched.
     */
    private static int[] entryInfo;
    /**
     * Index file path, replaced by every openEntry call and reused to build the part file name.
     */
    private static String archivePath;
    
    static {
        ArchiveReader.archivePath = "/map/map.JFS";
    }
    
    /**
     * Reads four bytes, low byte first; for example 0x10 0x00 0x00 0x00 gives 16.
     */
    private static final int readLittleEndianInt(final DataInputStream dataInputStream) throws IOException {
        return (dataInputStream.read() & 0xFF) | (dataInputStream.read() & 0xFF) << 8 | (dataInputStream.read() & 0xFF) << 16 | dataInputStream.read() << 24;
    }
    
    public static final Image loadImageFromArchive(final String name, final String archive) {
        Image image = null;
        try {
            // readBytes is evaluated before getEntrySize in the argument list, so the length comes
            // from this same lookup. Any exception is caught and leaves the result null.
            image = Image.createImage(readBytes(name, archive), 0, getEntrySize());
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return image;
    }
    
    /**
     * Returns null when the entry is missing or empty. Otherwise it reads exactly the entry's size
     * and closes the stream itself.
     */
    public static final byte[] readBytes(final String name, final String archive) {
        byte[] array = null;
        try {
            final DataInputStream entry = openEntry(name, archive);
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
    
    /**
     * The returned stream starts at the entry's first byte, and the caller must close it.
     */
    public static final DataInputStream openEntry(String name, final String archivePath) {
        ArchiveReader.archivePath = archivePath;
        ArchiveReader.entryInfo = new int[] { -1, -1, -1 };
        name = name.toLowerCase();
        int hash = 0;
        int pos = 0;
        if (name.charAt(0) == '/') {
            pos = 1;
        }
        // hash of the lower-case entry name without its leading slash
        while (pos < name.length()) {
            // hash + (hash << 5) is hash * 33, plus the character, wrapping on overflow. For
            // example, "ab" gives 97, then 97 * 33 + 98 = 3299.
            hash = hash + (hash << 5) + (name.charAt(pos) & '\uffff');
            ++pos;
        }
        DataInputStream dataInputStream = null;
        try {
            "a".getClass();
            dataInputStream = new DataInputStream(MIDPHelper.t(ArchiveReader.archivePath));
            int matched = 0;
            final byte[] magic = { 71, 84, 83, 80, 67 };
            int read = 0;
            // matched reaches the last index only if every header byte matches.
            for (int i = 0; i < magic.length; ++i) {
                read = dataInputStream.read();
                if (read != magic[i]) {
                    break;
                }
                matched = i;
            }
            // After the header, four bytes are skipped and one byte gives the group count. Each
            // group is a two-byte little-endian record count followed by 12-byte records of hash,
            // offset and size.
            if (matched == magic.length - 1) {
                dataInputStream.read();
                dataInputStream.read();
                dataInputStream.skipBytes(2);
                final int groupCount = dataInputStream.read() & 0xFF;
                int j;
                int offset = 0;
                int size = 0;
                search:
                for (j = 0; j < groupCount; ++j) {
                    final int low = dataInputStream.read() & 0xFF;
                    final int recordCount = (dataInputStream.read() & 0xFF) << 8 | low;
                    for (int k = 0; k < recordCount; ++k) {
                        final int b0 = dataInputStream.read();
                        final int b1 = dataInputStream.read();
                        final int b2 = dataInputStream.read();
                        final int b3 = dataInputStream.read();
                        // A stream end inside a record throws, which leaves entryInfo at -1 so no
                        // stream is returned.
                        if ((b0 | b1 | b2 | b3) < 0) {
                            throw new EOFException();
                        }
                        if (b0 + ((b1 << 8) + ((b2 << 16) + (b3 << 24))) == hash) {
                            offset = readLittleEndianInt(dataInputStream);
                            size = readLittleEndianInt(dataInputStream);
                            break search;
                        }
                        // Skips the offset and size of a record whose hash differs.
                        dataInputStream.skipBytes(8);
                    }
                }
                // part files are numbered from 1
                ArchiveReader.entryInfo[0] = j + 1;
                ArchiveReader.entryInfo[1] = offset;
                ArchiveReader.entryInfo[2] = size;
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
        // When nothing matched, j equals groupCount and the size stays 0, so this test fails and
        // null is returned.
        if (ArchiveReader.entryInfo != null && ArchiveReader.entryInfo[2] > 0) {
            // Part numbers below 10 get a leading zero: part 3 opens archivePath + ".03", and part
            // 12 opens archivePath + ".12".
            final String part = (ArchiveReader.entryInfo[0] < 10) ? new StringBuffer("0").append(ArchiveReader.entryInfo[0]).toString() : String.valueOf(ArchiveReader.entryInfo[0]);
            final String partPath = new StringBuffer().append(ArchiveReader.archivePath).append(".").append(part).toString();
            DataInputStream entryStream;
            try {
                "a".getClass();
                entryStream = new DataInputStream(MIDPHelper.t(partPath));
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
