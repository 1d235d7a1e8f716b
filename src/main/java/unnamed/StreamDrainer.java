package unnamed;

import java.io.InputStream;

public class StreamDrainer {
  /**
   * The bytes read, e.g. a voice clip that TrackMixer plays.
   */
  public byte[] data;

  public StreamDrainer(InputStream stream, int length) throws Throwable {
    drainStream(stream, length);
  }

  /**
   * Allocates the full length at once, reads into it, then keeps it in data.
   */
  private void drainStream(InputStream stream, int length) throws Throwable {
    byte[] buffer = new byte[length];
    StreamUtil.readFully(stream, buffer, 0, length);
    data = buffer;
    System.gc();
  }
}
