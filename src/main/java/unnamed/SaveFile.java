package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * A downloadable data file and its local copy. The copy lives in the record store "KTGD" +
 * variant + path (e.g. "KTGD1e3.dat"), as one record: the length recorded at download (s32),
 * then the file.
 */
public class SaveFile {

    /**
     * Rows of (kind, number, version) from the common data; a stored pack whose first byte
     * differs from its row's version is stale.
     */
    public static int[] table;

    /**
     * 0 = common data, 1 = scenario pack, 2 = picture/sound pack, 3 = voice pack.
     */
    private int kind;

    private int category;

    private int number;

    /**
     * Data variant (state[36], 1 or 2): each has its own set of local copies.
     */
    private int variant;

    /**
     * A handle bound to no data file, used to check the record store (getStatus).
     */
    public static SaveFile createDefault() {
        return new SaveFile();
    }

    /**
     * The common data file.
     */
    public static SaveFile forCommonData(final int number) {
        final SaveFile file = new SaveFile();
        file.set(0, 0, number);
        return file;
    }

    public void select(final int variant) {
        this.variant = variant;
    }

    public void set(final int kind, final int category, final int number) {
        this.kind = kind;
        this.category = category;
        this.number = number;
    }

    /**
     * Scenario pack "e" + number + ".dat", entry category - 1.
     */
    public void setScenario(final int number, final int category) {
        set(1, category, number);
    }

    /**
     * The scenario of an event: its values 2 and 3.
     */
    public void setScenarioOf(final StageInfo info) {
        setScenario(info.getValue(2), info.getValue(3));
    }

    /**
     * Voice pack "v" + n + ".dat".
     */
    public void setVoicePack(final int n) {
        set(3, 0, n);
    }

    /**
     * Picture and sound pack "w" + n + ".dat".
     */
    public void setMediaPack(final int n) {
        set(2, 0, n);
    }

    /**
     * True when the local copy is in the record store.
     */
    public boolean exists() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(getStoreName(), false);
            return store.getNumRecords() > 0;
        } catch (final RecordStoreException e) {
            return false;
        } finally {
            close(store);
        }
    }

    /**
     * Opens the local copy at the start of the file. With verify, a copy shorter than the length
     * recorded at download is broken, and a pack whose first byte (its version) differs from its
     * row in table is stale.
     */
    public DataInputStream openStream(final boolean verify) throws IOException, BrokenDataException, DataVersionException {
        byte[] record = null;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(getStoreName(), false);
            record = store.getRecord(1);
        } catch (final RecordStoreException e) {
            throw new IOException(e.toString());
        } finally {
            close(store);
        }
        final DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        final int length = in.readInt();
        if (verify) {
            if (record.length - 4 < length)
                throw new BrokenDataException();
            // The common data has no version byte.
            if (this.kind != 0 && table != null) {
                for (int i = 0; i + 2 < table.length; i += 3) {
                    if (table[i] == this.kind && table[i + 1] == this.number && table[i + 2] != (record[4] & 0xff))
                        throw new DataVersionException();
                }
            }
        }
        return in;
    }

    /**
     * 1 = the record store of this variant opens and has room, 3 = it has no room, 2 = it cannot
     * be used.
     */
    public int getStatus() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("KTGD" + this.variant, true);
            return store.getSizeAvailable() > 0 ? 1 : 3;
        } catch (final RecordStoreFullException e) {
            return 3;
        } catch (final RecordStoreException e) {
            return 2;
        } finally {
            close(store);
        }
    }

    /**
     * Entries of a scenario pack that come before this scenario.
     */
    public int getSkipCount() {
        return this.category - 1;
    }

    public int getNumber() {
        return this.number;
    }

    public int getCategory() {
        return this.category;
    }

    public int getKind() {
        return this.kind;
    }

    /**
     * The number in the file's name; the common data's name has none (0).
     */
    public int getFileNumber() {
        return this.kind == 0 ? 0 : this.number;
    }

    /**
     * The file's name on the data server, e.g. "e3.dat".
     */
    public String getPath() {
        switch (this.kind) {
            case 1:
                return "e" + this.number + ".dat";
            case 2:
                return "w" + this.number + ".dat";
            case 3:
                return "v" + this.number + ".dat";
            default:
                return "common.dat";
        }
    }

    /**
     * Fetches serverUrl + getPath() over HTTP and stores it as the local copy, with the length the
     * server announced (a copy cut short is then reported as broken).
     */
    public void download(final String serverUrl) throws IOException {
        HttpConnection connection = null;
        InputStream in = null;
        RecordStore store = null;
        try {
            connection = (HttpConnection) Connector.open(serverUrl + getPath());
            if (connection.getResponseCode() != HttpConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + getPath());
            in = connection.openInputStream();
            final ByteArrayOutputStream data = new ByteArrayOutputStream();
            final byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                data.write(buffer, 0, n);
            }
            final long length = connection.getLength();
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(length < 0 ? data.size() : (int) length);
            data.writeTo(out);
            final byte[] record = bytes.toByteArray();
            store = RecordStore.openRecordStore(getStoreName(), true);
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
        } catch (final RecordStoreException e) {
            throw new IOException(e.toString());
        } finally {
            close(store);
            StreamUtil.close(in);
            if (connection != null)
                connection.close();
        }
    }

    private String getStoreName() {
        return "KTGD" + this.variant + getPath();
    }

    private static void close(final RecordStore store) {
        try {
            if (store != null)
                store.closeRecordStore();
        } catch (final RecordStoreException e) {
        }
    }
}
