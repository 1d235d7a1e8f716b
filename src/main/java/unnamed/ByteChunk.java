package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * One encoded blob (an image or a small pack), kept as raw bytes until it is decoded.
 */
public class ByteChunk {

    public byte[] data;

    public int length;

    /**
     * Reads exactly length raw bytes; there is no header.
     */
    public ByteChunk(final InputStream in, final int length) throws IOException {
        this.data = new byte[length];
        this.length = length;
        StreamUtil.readFully(in, this.data, 0, length);
    }

    public DataInputStream openStream() {
        return new DataInputStream(new ByteArrayInputStream(this.data, 0, this.length));
    }

    /**
     * Drops the bytes to free memory.
     */
    public void clear() {
        this.data = null;
        this.length = 0;
    }
}
