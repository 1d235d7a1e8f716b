/*
 * Stores a fixed number of on/off flags, packed 32 to each int word. set marks one flag, isSet
 * reads it and clear resets them all. write saves the word count, the size and then each word in
 * that order, so read must be given a stream laid out by write.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class FlagSet {
  private int[] bits;
  private int size;

  public FlagSet(int size) {
    this.size = size;
    // One extra word is always allocated, so a size of 64 gives 3 words.
    bits = new int[size / 32 + 1];
  }

  public boolean isSet(int index) {
    return getBit(index) == 1;
  }

  public void set(int index) {
    bits[wordIndex(index)] |= 1 << bitIndex(index);
  }

  public void clear() {
    for (int i = 0; i < bits.length; i++)
      bits[i] = 0;
  }

  public int getSize() {
    return size;
  }

  private int wordIndex(int index) {
    return index / 32;
  }

  private int bitIndex(int index) {
    return index % 32;
  }

  private int getBit(int index) {
    // Indices outside 0 to size-1 read as unset instead of throwing.
    if (index < 0 || index >= size)
      return 0;
    return bits[index / 32] >> index % 32 & 1;
  }

  public void write(DataOutputStream stream) throws IOException {
    stream.writeInt(bits.length);
    stream.writeInt(getSize());
    for (int i = 0; i < bits.length; i++)
      stream.writeInt(bits[i]);
  }

  public void read(DataInputStream stream) throws IOException {
    int wordCount = stream.readInt();
    size = stream.readInt();
    bits = new int[wordCount];
    for (int i = 0; i < bits.length; i++)
      bits[i] = stream.readInt();
  }
}
