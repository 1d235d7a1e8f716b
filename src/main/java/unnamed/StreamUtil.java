package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers shared by the loaders.
 */
public class StreamUtil {

    /**
     * Opens a resource bundled in the jar, e.g. "/str.bin"; throws IOException if it is missing.
     */
    public static DataInputStream openResource(final String name) throws IOException {
        return MidiLoader.openStream(name);
    }

    /**
     * Reads exactly len bytes, throwing EOFException if the stream ends first.
     */
    public static void readFully(final InputStream in, final byte[] b, final int off, final int len) throws IOException {
        int done = 0;
        while (done < len) {
            final int n = in.read(b, off + done, len - done);
            if (n < 0)
                throw new EOFException();
            done += n;
        }
    }

    public static void readFully(final InputStream in, final byte[] b) throws IOException {
        readFully(in, b, 0, b.length);
    }

    /**
     * Skips exactly n bytes from the current position, throwing EOFException if the stream ends
     * first.
     */
    public static void skip(final InputStream in, final int n) throws IOException {
        long left = n;
        while (left > 0) {
            final long s = in.skip(left);
            if (s > 0) {
                left -= s;
            } else {
                // skip may return 0 before the end, so one byte is read to tell the two apart.
                if (in.read() < 0)
                    throw new EOFException();
                left--;
            }
        }
    }

    /**
     * Closes the stream if it is not null; every exception is ignored.
     */
    public static void close(final InputStream in) {
        try {
            if (in != null)
                in.close();
        } catch (final Exception e) {
        }
    }

    public static void close(final OutputStream out) {
        try {
            if (out != null)
                out.close();
        } catch (final Exception e) {
        }
    }
}
