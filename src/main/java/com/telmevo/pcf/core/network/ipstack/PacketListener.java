package com.telmevo.pcf.core.network.ipstack;

/**
 * Listener notified of the raw data read from and written to the link.
 */
public interface PacketListener {
  void onStart();

  /**
   * Called when data is received or sent.
   * 
   * @param buffer The byte stream.
   * @param length Length of the data in the buffer. Note that length is not equal to
   *        buffer.length
   * @param receiving True for receiving and False for sending.
   */
  void onData(byte[] buffer, int length, boolean receiving);

  void onStop();
}
