package com.telmevo.pcf.core.network.ipstack;

import com.telmevo.commons.log.Log;

import java.io.IOException;
import java.io.InputStream;

/*
 * SLIP link layer: packets are framed with END (0xC0) characters.
 *
 */
public final class SlipLinkLayer extends LinkLayer {

  /* Special characters:

	  SLIP Sequence Character Hex Value Character
	  --------------------------------------------
		  ESC 0xDB
		  ESC_END 0xDC END
		  ESC_ESC 0xDD ESC
	*/

  /**
   * read buffer: a fixed 4096 Byte buffer.
   */
  private byte[] readBuffer = new byte[4096];
  private int readCount = 0;
  /**
   * readPos..readCount is the unread part of readBuffer. It is kept across calls, so bytes after
   * an END are saved for the next packet.
   */
  private int readPos = 0;

  /**
   * write buffer: every byte may be escaped to two bytes, plus two END characters.
   * <p>
   * Max Size: (1024 * 4) * 2 + 2.
   * </p>
   */
  private byte[] writeBuffer = new byte[8194]; // (Maximum Length * 2) + 2;
  /**
   * Reset at the start of every send, under writeLock.
   */
  private int outPos;

  /**
   * Recycle the received packet. Used in this class only. As the code is
   * synchronized, this does not cause any problem.
   */
  private Packet receivedPacket;

  /**
   * Store if we are discarding the packet if more than MAX CHARS have come....
   */
  private boolean discarding;

  /**
   * Time of the last packet sent, shared by all instances.
   */
  private static long tempLogger = 0;

  /**
   * The listener for notifying the data to.
   */
  private PacketListener packetListener;

  /**
   * The creates a new SlipLayer without any packet listener. This will act as a transparent IP Stack.
   */
  public SlipLinkLayer() {
    this(null);
  }

  /**
   * The non-default constructor for the Slip Layer. THis will register the packet listener.
   *
   * @param listener The listener to which the received and send data is notified to.
   */
  public SlipLinkLayer(PacketListener listener) {
    super();
    readBuffer = new byte[4096];
    readCount = 0;
    readPos = 0;
    // 8194 bytes holds a 4096-byte packet with every byte escaped, plus two ENDs. A longer packet
    // would overrun it.
    writeBuffer = new byte[8194]; // (Maximum Length * 2) + 2;
    // One packet object is reused for every receive. A caller must finish with it before calling
    // receivePacket again.
    receivedPacket = new Packet(1024 /* receiving buffer */);
    discarding = false;
    this.packetListener = listener;
  }

  /**
   * Framing ENDs pass escape=false so they go out raw. Data bytes 0xC0 and 0xDB become two-byte
   * escape sequences.
   */
  private void writeEscaped(int data, boolean escape) {
    // escape = true means special characters are escaped.
    if (escape) {
      if (data == 0xC0) {
        writeBuffer[outPos++] = (byte) 0xDB; // ESC
        writeBuffer[outPos++] = (byte) 0xDC; // ESC END => DBDC
      } else if (data == 0xDB) {
        writeBuffer[outPos++] = (byte) 0xDB; // ESC
        writeBuffer[outPos++] = (byte) 0xDD; // ESC DBDD
      } else {
        writeBuffer[outPos++] = (byte) data;
      }
    } else {
      writeBuffer[outPos++] = (byte) data;
    }
  }

  /**
   * Receives a packet from the SLIP link.
   * <p/>
   * Synchronized because it modifies the data buffer.
   *
   * @return The received packet, null if the link was closed.
   */
  @Override
  public final Packet receivePacket() {
    if (isRegistered()) {
      synchronized (readLock) {
        int escSequence = 0, ch;
        int[] packetBuffer;
        boolean receiving = false;

        packetBuffer = receivedPacket.getWords();
        int transIndex = 0; // Number of bytes stored in the packet buffer.
        // The stream of the connection this call reads, which a newer connection may replace.
        InputStream source = input;

        // When connected is cleared, the loop ends and null is returned.
        while (connected) {
          try {
            if (isRegistered()) {
              if (readCount == -1) {
                readPos = 0;
                readCount = 0;
                ch = -1;
              } else if (readPos < readCount) {
                ch = readBuffer[readPos++];

                // Masks out the sign extension of byte. Otherwise 0xC0 would read as -64 and miss
                // END, and 0xFF would read as -1, the end-of-stream value.
                ch = ch & 0xFF;
              } else {
                readCount = source.read(readBuffer);
                // The listener gets readCount unchanged, so length can be -1 at end of stream.
                if (packetListener != null) {
                  packetListener
                    .onData(readBuffer, readCount, true);
                }
                if (readCount != -1) {
                  ch = readBuffer[0];
                  readPos = 1;
                  ch = ch & 0xFF;
                } else {
                  readPos = 0;
                  readCount = 0;
                  ch = -1;
                }
              }
            } else {
              readPos = 0;
              readCount = 0;
              ch = -1;
            }

            if (ch == -1) {
              // Connection closed...
              Log.i("PCF_Slip", "Read ends with -1");
              notifyDisconnect(source);
              return null;
            }
          } catch (IOException ex) {
            Log.e("PCF_Slip", "revPacket Exception: " + ex.toString());
            // Return null to force the caller to drop the connection...
            notifyDisconnect(source);
            return null;
          }

          // if start of a packet, reset all the vars...
          if (!receiving) {
            // The buffer is zeroed at each packet start, so bytes past the packet end in its last
            // word read as 0.
            transIndex = 0;
            escSequence = 0;

            // Reset the packet buffer.
            for (int i = 0; i < packetBuffer.length; i++) {
              packetBuffer[i] = 0;
            }

            receiving = true;
          }

          // Byte index shifted right by 2 gives the word index. For example, byte 6 is in word 1.
          int wordIndex = (transIndex >> 2);

          /*
          * 4 bytes to a whole int, so the byte index shifted by 2 is the word index.
          */
          if (!discarding) {
            // More than 1024 words (4096 bytes) starts discarding. The flag is a field, so
            // discarding carries over into later calls until an END arrives.
            if ((wordIndex >= packetBuffer.length) && (ch != 0xC0)) {
              // Discard until the next END char.
              Log.e("PCF_Slip", "Packet length is larger than Max size. Packet dumped.");
              discarding = true;
            } else {
              // Bit position of the byte within its word (big endian).
              int shift = 24 - ((transIndex & 0x3) << 3);

              if (escSequence != 0) {
                if (ch == 0xDC) {
                  packetBuffer[wordIndex] &= ~(0xFF << shift);
                  packetBuffer[wordIndex] |= (0xC0 << shift);

                  transIndex++;
                  escSequence = 0;
                } else if (ch == 0xDD) {
                  packetBuffer[wordIndex] &= ~(0xFF << shift);
                  packetBuffer[wordIndex] |= (0xDB << shift);

                  transIndex++;
                  escSequence = 0;
                }
                else if (ch == 0xC0) {
                  // END still closes a packet right after ESC. An empty frame is skipped so that
                  // back-to-back ENDs yield no empty packet.
                  if (transIndex != 0) {
                    receivedPacket.setLength(transIndex);
                    Log.d("PCF_Slip", "** Received Time: " + System.currentTimeMillis() + "***");
                    return receivedPacket;
                  }
                } else if (ch != 0xDB) {
                  // Any other byte after ESC is stored as it is. A second ESC keeps the escape
                  // pending.
                  packetBuffer[wordIndex] &= ~(0xFF << shift);
                  packetBuffer[wordIndex] |= (ch << shift);

                  transIndex++;
                  escSequence = 0;
                }
              } else {
                if (ch == 0xDB) {
                  escSequence = 1;
                }
                // END signals end of packet.
                else if (ch == 0xC0) {
                  if (transIndex != 0) {
                    receivedPacket.setLength(transIndex);
                    return receivedPacket;
                  }
                } else {
                  packetBuffer[wordIndex] &= ~(0xFF << shift);
                  packetBuffer[wordIndex] = (ch << shift)
                    | packetBuffer[wordIndex];
                  transIndex++;
                }
              }
            }
          } else if (ch == 0xC0) {
            // End of the discarded packet; start a new one.
            discarding = false;
            // The next byte after the discarded frame resets the buffer and starts a new packet.
            receiving = false;
          } else {
            // discard the char...
          }
        }
      }
    } // end of registered check

    // Reached when the link is not registered or connected was cleared.
    return null;
  }

  /**
   * Sends a packet over serial line...
   *
   * @param packet The packet to send.
   */
  @Override
  protected final void sendPacket(Packet packet) {

    // Sends on an unregistered link are dropped without logging.
    if (!isRegistered() || (packet == null)) {
      // Packet ignored.
    } else if (packet.getLength() == 0) {
      Log.w("PCF_Slip", "Empty packet dumped.");
    } else {
      int[] packetBuffer = packet.getWords();
      synchronized (writeLock) {

        outPos = 0; // put this here for safety

        // Send the END....
        writeEscaped(0xC0, false);

        // Number of fully occupied words.
        int packetContentBytes = packet.getLength(), wordSize = packetContentBytes >>> 2, j;

        // Full words first. For example, length 42 gives 10 full words and 2 trailing bytes.
        for (int i = 0; i < wordSize; i++) {
          int iword = packetBuffer[i];

          // The most significant byte goes first (j=4 means shift 24).
          for (j = 4; j > 0; j--) {
            // Get each Byte...
            writeEscaped(((iword >>> ((j - 1) << 3)) & 0xFF), true);
          }
        }

        // Last word might be only partly occupied...
        int shaveShift = packetContentBytes & 0x3;
        // Only the leading bytes of the last word are sent. For 2 bytes, those are at shifts 24
        // and 16.
        if (shaveShift != 0) {
          int iword = packetBuffer[wordSize];

          /*
          * Write only the occupied leading bytes of the last word.
          */
          for (j = 4; j > 4 - shaveShift; j--) {
            writeEscaped(((iword >>> ((j - 1) << 3)) & 0xFF), true);
          }
        }

        // Now put the END at the very END;
        writeEscaped(0xC0, false);

        long temp = System.currentTimeMillis();
        // Logs only gaps over 5 s. tempLogger is static and starts at 0, so the first send of the
        // process always logs.
        if ((temp - tempLogger) > 5000) {
          Log.i("PCF_Slip",
            "*** Time Difference between 2 packet trasnmission: "
              + (temp - tempLogger));
        }
        tempLogger = temp;

        long ttemp1 = System.currentTimeMillis();

        try {
          if (packetListener != null) {
            // The listener sees the framed, escaped bytes before they are written.
            packetListener.onData(writeBuffer, outPos, false);
          }
          output.write(writeBuffer, 0, outPos);
          output.flush();

          temp = System.currentTimeMillis();
          if ((temp - ttemp1) > 1000) {
            Log.i("PCF_Slip",
              "*** Time took to Write to outputStream: "
                + (temp - ttemp1) + "******");
          }
        } catch (IOException ex) {
          Log.e("PCF_Slip", "sndData Exception: " + ex.toString());
          // A failed write loses this packet without retry and reports the link as disconnected.
          notifyDisconnect(output);
        }
      }
    }
  }

}
