/*
 * Checks that readFields consumes one CRLF-terminated UTF-16LE line per call, splits it at any of
 * the given separators, and leaves the stream at the start of the next line.
 */
package com.app.gfx;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class GfxTest {
    @Test
    public void readFieldsSplitsUtf16LeLineAtSeparators() throws Exception {
        byte[] bytes = "ab,c|d\r\nnext\r\n".getBytes("UTF-16LE");
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        assertArrayEquals(new String[] { "ab", "c", "d" }, Gfx.readFields(in, new char[] { ',', '|' }));
        assertArrayEquals(new String[] { "next" }, Gfx.readFields(in, new char[] { ',' }));
    }
}
