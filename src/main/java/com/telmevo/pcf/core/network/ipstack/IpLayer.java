package com.telmevo.pcf.core.network.ipstack;

import com.telmevo.commons.log.Log;
import com.telmevo.pcf.core.StreamConnection;
import com.telmevo.pcf.core.net.IpHeaderReader;
import com.telmevo.pcf.core.net.IpUtils;

import java.io.IOException;
import java.util.Vector;

/*
 * Represents an IP Layer in the device. Validates incoming IP packets and
 * sets up the IP header of outgoing ones.
 */

public final class IpLayer {
  private static int MAX_RETRIES = 10;

  private static int MAX_TIMEOUT = 10;

  private static int MAX_PENDING_PACKETS = 10;

  private static int MAX_QUEUE_SIZE = 10;

  /**
   * The active Link-layer which owns this Ip layer.
   */
  private LinkLayer linkLayer;

  /**
   * The local addresses that the stack has to handle.
   */
  private Vector localAddresses;

  /**
   * Created a new IP layer for packets over serial source.
   *
   * @param linkLayer   The Link Layer.
   * @param localIpList The local IP addresses, as Integer values.
   */
  public IpLayer(LinkLayer linkLayer, Vector localIpList) {
    this.linkLayer = linkLayer;
    // Elements must be Integer, because validateIp casts them. With a null list, validateIp
    // accepts no packet.
    localAddresses = localIpList;
  }

  /**
   * If the Data layer gets connected, it registers that event with IP.
   *
   * @param conn an already created Cnx to physical layer (to the link)
   */

  public final void attachConnection(StreamConnection conn) {
    linkLayer.registerConnection(conn);
  }

  /**
   * Validates the IP Packet. This method ONLY 'fixes' the packet length.
   * <p/>
   * Rules for IP Validation:
   * <ol>
   * <li>IPv4 only.</li>
   * <li>IP Header Options are not supported.</li>
   * <li>Destination IP has to be one of the local IPS.</li>
   * <li>Checksum has to be correct.</li>
   * </ol>
   * </p>
   *
   * @param packet The request packet from the client.
   * @return true if packet is valid.
   */
  public final boolean validateIp(Packet packet) {
    boolean valid = false;

    if (packet == null) {
      // Packet ignored.
    } else if (packet.getLength() < 20) {
      // Fewer than 20 bytes cannot hold the minimum IPv4 header.
      Log.w("PCF_Ip", "Invalid IP Packet: Length less than 20");
    } else {

      int[] packetBuffer = packet.getWords();
      int headerLength = IpHeaderReader.getHeaderLength(packet);

      if (packet.getLength() < headerLength) {
        Log.w("PCF_Ip", "Invalid IP Packet: Length less than ip header len");
      } else {
        // Word 4 holds the destination address.
        int destIp = packetBuffer[4];
        boolean isDestIpInLocal = false;
        if (localAddresses != null) {
          for (int i = 0; i < localAddresses.size(); i++) {
            if (destIp == ((Integer) localAddresses.elementAt(i)).intValue()) {
              isDestIpInLocal = true;
              break;
            }
          }
        }

        if (!isDestIpInLocal) {
          try {
            // If formatIp throws, the raw integer is logged instead.
            Log.w("PCF_Ip", "How could you get here? Destination IP: " + IpUtils.formatIp(destIp));
          } catch (IOException ioex) {
            Log.w("PCF_Ip", "How could you get here? Invalid Destination IP: " + destIp);
          }
        } else {
          // The low 16 bits of word 0 are the IP total length.
          int totalPacketLength = packetBuffer[0] & 0xFFFF;

          // Version 4 with a 5 word header (no options) only.
          if ((totalPacketLength > packet.getLength()) || ((packetBuffer[0] >>> 24) != 0x45)) {
            Log.w("PCF_Ip", "IP options -> discard");
          } else {
            // Trims trailing bytes past the IP total length. This happens before the checksum
            // test, so the packet is changed even if it is then rejected.
            packet.setLength(totalPacketLength);
            int computedChecksum = IpUtils.computeChecksum(packetBuffer, 0, headerLength);

            // Only a result of 0 is accepted, computed over the header with its stored checksum in
            // place.
            if (computedChecksum != 0) {
              Log.w("PCF_Ip", "wrong IP checksum " + computedChecksum);
            } else {
              valid = true;
            }
          }
        }
      }
    }
    return valid;
  }

  public static int getProtocol(Packet packet) {
    int[] packetBuffer = packet.getWords();

    return (packetBuffer[2] >> 16) & 0xFF;
  }

  /**
   * Setup the IP header (id, TTL, protocol and checksum) and send it to data
   * link layer for further processing.
   *
   * @param packet The packet to be sent.
   * @param protocol The IP protocol number.
   */
  protected final void sendIp(Packet packet, int protocol) {
    if (packet == null) {
      //Empty packet. Do nothing...
    } else if (packet.getLength() == 0) {
      // A zero length also drops packets that PacketResponder has marked with setLength(0).
      Log.w("PCF_Ip", "Empty packet dumped.");
    } else {
      int[] packetWords = packet.getWords();

      // Top byte 0x45 (version 4, 5-word header) and the total length in the low 16 bits. The
      // flags and fragment offset become 0.
      packetWords[0] = (4 << 28) + (5 << 24) + packet.getLength();
      packetWords[1] = IpUtils.nextId();
      // TTL 32 and the protocol.
      packetWords[2] = (32 << 24) + (protocol << 16);
      packetWords[2] = packetWords[2] | (IpUtils.computeChecksum(packetWords, 0, 20));

      linkLayer.sendPacket(packet);
    }
  }
}
