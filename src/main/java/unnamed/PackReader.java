package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Reads the header and the entries of a pack file.
 */
public class PackReader {

    private boolean compressed;

    private int count;

    private String label;

    public PackReader(final InputStream stream) throws Throwable {
        this.parse(stream);
    }

    private void parse(final InputStream stream) throws Throwable {
        final DataInputStream dataStream = new DataInputStream(stream);
        System.out.println(dataStream);
        // Read the packfile headers.
        this.count = dataStream.read();
        this.compressed = dataStream.read() == 1;
        String comment = null;
        // A nonzero flag byte means a UTF label follows; otherwise the label stays null.
        if (stream.read() != 0) {
            comment = dataStream.readUTF();
        }
        this.label = comment;
        // Read the entries in the package.
        for (int cnt = 0; cnt < this.count; cnt++) {
            // Each entry is a 4-byte big-endian length followed by that many bytes. The loop
            // consumes them all.
            final int entrySize = dataStream.readInt();
            // Read the entry.
            final byte[] entry = new byte[entrySize];
            StreamUtil.readFully(stream, entry, 0, entrySize);
            String path = null;
        }
    }

    public String getLabel() {
        return this.label;
    }

}
