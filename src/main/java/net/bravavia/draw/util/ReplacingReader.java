package net.bravavia.draw.util;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;

/**
 * A Reader that replaces every occurrence of one sequence with another while reading. The
 * sequences are given as bytes and compared one byte per character, so they must be plain ASCII,
 * as the RTF colour codes ("\cf0", "\cf1") that the help screens swap are.
 */
public class ReplacingReader extends Reader {

    private final PushbackReader in;

    private final char[] search;

    private final char[] replacement;

    /** The replacement characters still to be handed out, from index pending on. */
    private int pending;

    public ReplacingReader(Reader in, byte[] search, byte[] replacement) {
        this.search = toChars(search);
        this.replacement = toChars(replacement);
        this.pending = this.replacement.length;
        this.in = new PushbackReader(in, Math.max(1, search.length));
    }

    private static char[] toChars(byte[] bytes) {
        char[] chars = new char[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            chars[i] = (char) (bytes[i] & 0xFF);
        }
        return chars;
    }

    @Override
    public int read() throws IOException {
        while (true) {
            if (pending < replacement.length) {
                return replacement[pending++];
            }
            int c = in.read();
            if (c == -1 || search.length == 0 || c != search[0]) {
                return c;
            }
            // Read ahead for the rest of the sequence. On a mismatch the characters after the
            // first go back to the stream, so a match that starts inside them is still found.
            char[] ahead = new char[search.length - 1];
            int n = 0;
            boolean match = true;
            while (n < ahead.length) {
                int d = in.read();
                if (d == -1) {
                    match = false;
                    break;
                }
                ahead[n++] = (char) d;
                if (d != search[n]) {
                    match = false;
                    break;
                }
            }
            if (!match) {
                in.unread(ahead, 0, n);
                return c;
            }
            pending = 0;
        }
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        int count = 0;
        while (count < len) {
            int c = read();
            if (c == -1) {
                return (count == 0) ? -1 : count;
            }
            cbuf[off + count++] = (char) c;
        }
        return count;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }

}
