package com.telmevo.pcf.core.network.ipstack;

import com.telmevo.pcf.core.net.IpUtils;

/*
 * Responder that answers simple packets by sending them back with swapped
 * addresses.
 *
 */

public final class PacketResponder {

  private static int defaultPriority = 10;

  /**
   * The IP Layer processor.
   */
  private IpLayer ipLayer;

  /**
   * Create an instance of the packet responder.
   *
   * @param ipLayer The IP processor.
   */
  public PacketResponder(IpLayer ipLayer) {
    this.ipLayer = ipLayer;
  }

  /**
   * Put the packet back onto the queue for sending as a response. We simply
   * swap source and destination.
   *
   * @param packet The packet to reply to. The Packet will be modified by the
   *               method and queued.
   */
  public final void swapAndReply(Packet packet) {

    if (packet != null) {
      int[] packetBuffer = packet.getWords();
      // ICMP type 8, code 0 (echo request).
      if ((packetBuffer[5] >>> 16) == 0x800) {
        // Zeroing the word turns it into an echo reply; recompute the checksum.
        packetBuffer[5] = 0;
        // The zeroed word makes type 0 (echo reply) and clears the checksum field before it is
        // summed. The sum covers the ICMP message, which is the length minus the 20 header bytes.
        packetBuffer[5] = IpUtils.computeChecksum(packetBuffer, 5, (packet.getLength() - 20));
      } else {
        // A zero length makes sendIp drop the packet. The address swap below still runs on it.
        packet.setLength(0); // Dump the packet. Send is ignored..
      }

      // Swap the addresses.
      int temp = packetBuffer[3];
      // Swapping source and destination sends the reply back. sendIp rewrites words 0-2 and the IP
      // checksum, so the header sum is rebuilt after the swap.
      packetBuffer[3] = packetBuffer[4];
      packetBuffer[4] = temp;

      // Protocol 1: ICMP.
      ipLayer.sendIp(packet, 1);
    }
  }
}
