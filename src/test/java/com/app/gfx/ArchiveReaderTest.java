/*
 * Checks the archive reader end to end. It writes a small index file and its part file under the
 * class path root, then reads entries by name through ArchiveReader.readBytes.
 */
package com.app.gfx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

public class ArchiveReaderTest {
    /**
     * Writes n as four bytes, low byte first.
     */
    private static void int32(ByteArrayOutputStream out, int n) {
        out.write(n);
        out.write(n >> 8);
        out.write(n >> 16);
        out.write(n >> 24);
    }

    /**
     * Multiplies by 33 and adds each char, letting the int overflow; the index stores names only
     * by this hash.
     */
    private static int hash(String name) {
        int h = 0;
        for (int i = 0; i < name.length(); i++) {
            h = h * 33 + name.charAt(i);
        }
        return h;
    }

    /** Writes /test-jfs/t.JFS (one group of two entries) and its part file t.JFS.01 to the class path. */
    private static void writeArchive() throws Exception {
        File dir = new File(new File(ArchiveReaderTest.class.getResource("/").toURI()), "test-jfs");
        dir.mkdirs();
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        index.write("GTSPC".getBytes("US-ASCII"));
        int32(index, 0);
        index.write(1);
        index.write(2);
        index.write(0);
        // Each entry is a name hash, an offset and a length into the part file: a.txt takes bytes
        // 0 to 4 (hello), and b.bin takes bytes 5 to 7.
        int32(index, hash("maps/a.txt"));
        int32(index, 0);
        int32(index, 5);
        int32(index, hash("b.bin"));
        int32(index, 5);
        int32(index, 3);
        FileOutputStream out = new FileOutputStream(new File(dir, "t.JFS"));
        out.write(index.toByteArray());
        out.close();
        out = new FileOutputStream(new File(dir, "t.JFS.01"));
        out.write(new byte[] { 'h', 'e', 'l', 'l', 'o', 1, 2, 3 });
        out.close();
    }

    @Test
    public void findsEntryIgnoringCaseAndSlashAndGivesNullForMissingName() throws Exception {
        writeArchive();
        // The index holds the hash of maps/a.txt, so this passes only if the reader drops the
        // leading slash and lowers the case before hashing.
        assertArrayEquals("hello".getBytes("US-ASCII"), ArchiveReader.readBytes("/MAPS/A.txt", "/test-jfs/t.JFS"));
        assertArrayEquals(new byte[] { 1, 2, 3 }, ArchiveReader.readBytes("b.bin", "/test-jfs/t.JFS"));
        assertNull(ArchiveReader.readBytes("c.bin", "/test-jfs/t.JFS"));
    }
}
