/*
 * Checks that scrambleFile undoes itself when run twice with one key, and that ScrambleInputStream
 * decodes its output through both the array read and the single-byte read. The fixed seed makes
 * the 40000 random bytes repeatable, and they are long enough that readAllBytes needs several
 * array reads.
 */
package com.renlerex.resource;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;

class ContentHandlerTest {

    private static final byte KEY = (byte) 0xA7;

    private static byte[] scramble(byte[] input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ContentHandler.scrambleFile(new ByteArrayInputStream(input), out, KEY);
        return out.toByteArray();
    }

    @Test
    void scramblingTwiceWithTheSameKeyGivesTheInputBack() throws IOException {
        byte[] input = "Rules of the game".getBytes();
        byte[] scrambled = scramble(input);
        // Guards against scrambling being a no-op, which would let the round trip pass trivially.
        assertFalse(Arrays.equals(input, scrambled));
        assertArrayEquals(input, scramble(scrambled));
    }

    @Test
    void scrambleInputStreamReadsBackPastOneBufferThroughBothReads() throws IOException {
        byte[] input = new byte[40000];
        new Random(1).nextBytes(input);
        byte[] scrambled = scramble(input);

        // readAllBytes goes through read(byte[], int, int), while the loop below uses read(), so
        // each override is covered.
        assertArrayEquals(input, new ScrambleInputStream(new ByteArrayInputStream(scrambled), KEY).readAllBytes());

        InputStream in = new ScrambleInputStream(new ByteArrayInputStream(scrambled), KEY);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1;) {
            out.write(b);
        }
        assertArrayEquals(input, out.toByteArray());
    }
}
