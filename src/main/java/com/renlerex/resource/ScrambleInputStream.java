/*
 * Reads back what ContentHandler.scrambleFile wrote: every byte read is XOR-ed with the key byte.
 */
package com.renlerex.resource;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ScrambleInputStream extends FilterInputStream {

    private final byte key;

    public ScrambleInputStream(InputStream in, byte key) {
        super(in);
        this.key = key;
    }

    @Override
    public int read() throws IOException {
        int b = in.read();
        // Masking with 0xFF keeps the result in 0..255, since a negative key byte is sign-extended
        // by the XOR and a decoded byte must never read as -1, end of stream.
        return b == -1 ? -1 : (b ^ key) & 0xFF;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int count = in.read(b, off, len);
        // At end of stream count is -1, so the loop does not run and -1 passes through; only the
        // bytes actually read, starting at off, are decoded.
        for (int i = off; i < off + count; i++) {
            b[i] = (byte) (b[i] ^ key);
        }
        return count;
    }
}
