package unnamed;

import java.io.InputStream;

public class StreamDrainer {
  public StreamDrainer(InputStream stream, int length) throws Throwable {
    drainStream(stream, length);
  }

  /**
   * Allocates the full length at once, reads into it, then drops it.
   */
  private void drainStream(InputStream stream, int length) throws Throwable {
    byte[] buffer = new byte[length];
    StreamUtil.readFully(stream, buffer, 0, length);
    buffer = null;
    System.gc();
  }
}
