/*
 * Copies one stream to another, XOR-ing each byte with the single key byte, so running it twice
 * with the same key gives back the input.
 */
package com.renlerex.resource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ContentHandler {

    public static void scrambleFile(InputStream inStream, OutputStream outStream, byte key)
            throws IOException {

        final byte[] inBuffer = new byte[16384];
        final byte[] outBuffer = new byte[16384];

        int count;
        while ((count = inStream.read(inBuffer, 0, inBuffer.length)) != -1) {

            for (int i = 0; i < count; i++) {

                outBuffer[i] = (byte) (inBuffer[i] ^ key);
            }
            // Only the first count bytes are written, so a short final read never writes stale
            // bytes from an earlier pass.
            outStream.write(outBuffer, 0, count);
        }
    }
}
