package com.telmevo.pcf.core.network.ipstack;

/*
 * Wrapper around a packet for the IP Layer.
 *
 */

public final class Packet {

  /**
   * The words (4 bytes) in this packet.
   */
  private int[] words;

  /**
   * Length of this packet.
   */
  private int length;

  /**
   * Create a new Packet.
   *
   * @param size The number of words in the packet buffer.
   * @see #setLength(int)
   */
  public Packet(int size) {
    // size is in words, so capacity is size * 4 bytes. For example, 1024 words hold 4096 bytes.
    words = new int[size];
    length = 0;
  }

  /**
   * Get the words in this Packet.
   *
   * @return packets.
   */
  public final int[] getWords() {
    return words;
  }

  /**
   * Gets the length of this packet.
   *
   * @return length The length of the packet in bytes.
   */
  public final int getLength() {
    return length;
  }

  /**
   * Set the length of the this packet. This has to be kept legal with
   * respect to the actual number of bytes in this array, that is,
   * <pre>byteLength &lt;= (maxLength(words.length) &lt;&lt;2)</pre>
   * Fixing the length of the array over the `maximum` may cause exceptions.
   *
   * @param length Length of the packet.
   */
  public final void setLength(int length) {
    // Not checked against capacity. Callers must keep length at most words.length * 4.
    this.length = length;
  }
}
