package com.telmevo.pcf.core.network.ipstack;

import com.telmevo.commons.log.Log;
import com.telmevo.pcf.core.net.IpUtils;
import com.telmevo.pcf.core.network.socket.RingBuffer;

/*
 * Represents one TCP connection / socket. It is created by a specific TCP
 * application class.
 */
public abstract class TcpConnection {
   /** IP address of server. */
   private int remoteIp;

   /** IP address of local client. */
   private int localIp;

   /** The next sequence number expected from the remote side; sent as ACK number. */
   private int sequence;

   /** Which port the server is communicating with us on. */
   private int remotePort;

   /** Which port the CLIENT is communicating with the server. */
   private int localPort;

   /**
	* The Maximum segment size for the session. This defines the largest segment
	* to be sent to the client.
	*/

   private int mss;

   /** The current window size as seen by the client. */
   private int window;

   /** The next expected MIN ack as seen by the server. */
   private int expectedAck;

   /** The number of bytes sent so far. */
   private int bytesSent;

   /** The data length to transfer. */
   private int dataLength;

   /** Whether marked data is currently being resent. */
   private boolean transferring;

   /** The current state of the TCP connection. */
   private int state;

   /**
	* The send window size. This is the number of packets that will
	* (approximately) be sent in a go before pausing for an ack.
	*/
   private int sendWindow;

   /**
	* What is receive window on this terminal is...Will be sent in TCP
	* header.
	*/
   private int receiveWindow;

   /** Has this connection been aborted? */
   private boolean aborted;

   /** Is an ack required? Do not send the packet here. */
   private boolean ackRequested;

   /** The next packet to be sent out. */
   private Packet pendingPacket;

   /** Time after which unacknowledged data is resent. */
   private long retransmitDeadline;

   /**
	* Last time connection was active (rxd or txed something). This is
	* used to check if an idle too long...
	*/
   private long lastActivity;

   /**
	* Store the start time of the connection.
	*/
   protected long startTime = System.currentTimeMillis();

   /**
    * lastActivity starts now, so the 5-minute idle timeout counts from creation.
    */
   public TcpConnection(int localIp, int remoteIp, int localPort, int remotePort) {
	  Log.i("TcpConnection", "PL: remote PORT: " + remotePort + " Opened at " + startTime);
	  state = 1;
	  this.localIp = localIp;
	  this.remoteIp = remoteIp;
	  this.localPort = localPort;
	  this.remotePort = remotePort;
	  lastActivity = System.currentTimeMillis();

	  // DEFAULT VALUES:
	  mss = 4056;
	  // 65535 is the largest value the 16-bit TCP window field can hold.
	  window = 65535;
	  sendWindow = 20480;
	  receiveWindow = 20480;
   }

   /**
    * State 0 marks the connection closed for the handler. The pending packet is dropped so that
    * nothing is resent. bytesSent, sequence and the aborted flag are left as they are.
    */
   public void close() {
	  long closeTime = System.currentTimeMillis();
	  Log.i("TcpConnection", "PL: remote PORT: " + getRemotePort() + " Closed at " + closeTime);
	  Log.i("TcpConnection", "PL: Total connection time at remote PORT: " + getRemotePort() + " is "
			  + (closeTime - startTime));
	  state = 0;
	  pendingPacket = null;

	  mss = 4056;
	  window = 65535;
   }

   public final int getExpectedAck() {
	  return expectedAck;
   }

   /**
	* Get the IP of client.
	*
	* @return IP of client
	*/
   public final int getLocalIp() {
	  return localIp;
   }

   /**
	* Get the localPort of the connection.
	*
	* @return localPort the ID
	*/
   public final int getLocalPort() {
	  return localPort;
   }

   /**
	* Get the current window size, as seen by the server.
	*
	* @return the current window size.
	*/
   public final int getWindow() {
	  return window;
   }

   /**
	* Get the current mss.
	*
	* @return the mss
	*/
   public final int getMss() {
	  return mss;
   }

   /**
	* Get the TCP packet that is waiting to be sent.
	*
	* @return The packet to be sent, null if there is no pending Packet.
	*/
   public final Packet getPendingPacket() {
	  return pendingPacket;
   }

   /**
	* Get the current sequence number which the server wants us to send Ack
	* to.
	*
	* @return The next sequence that server expects to rx.
	*/
   public final int getSequence() {
	  return sequence;
   }

   /**
	* If an ACK is requested to be sent by the handler.
	*
	* @return true if an ACK is requested by the handler.
	*/
   public final boolean isAckRequested() {
	  return ackRequested;
   }

   /**
	* Returns the remote IP to which we have opened connection.
	*
	* @return the remote IP to which a connection is maintained
	*/

   public final int getRemoteIp() {
	  return remoteIp;
   }

   /**
	* Get the size of the total data to be sent.
	*
	* @return dataLength
	*/
   public final int getDataLength() {
	  return dataLength;
   }

   /**
	* Get the number of bytes sent so far.
	*
	* @return bytesSent
	*/
   public final int getBytesSent() {
	  return bytesSent;
   }

   /**
	* Get the current state of the connection.
	*
	* @return The State
	*/
   public final int getState() {
	  return state;
   }

   /**
	* The send window size. This is the number of packets that will
	* (approximately) be sent in a go before pausing for an ack.
	*
	* @return The amount of bytes that can be sent before an ack has to
	*         come.
	*/
   public final int getSendWindow() {
	  return sendWindow;
   }

   public int getRemotePort() {
	  return remotePort;
   }

   /**
	* What is receive window on this terminal is...Will be sent in TCP
	* header.
	*
	* @return receiveWindow
	*/
   public final int getReceiveWindow() {
	  return receiveWindow;
   }

   /**
	* Get the last time this connection was active otherwise (either the
	* client rx'd or sent some packets).
	*
	* @return lastActivity
	*/
   public final long getLastActivity() {
	  return lastActivity;
   }

   /**
	* Sets the next expected ACK.
	*
	* @param minAck
	*          The next expected ACK.
	*/
   public void setExpectedAck(int minAck) {
	  expectedAck = minAck;
   }

   /**
	* Sets the window size as seen by the client, capped at 65535.
	*
	* @param window
	*          The maximum number of bytes that the client is prepared to
	*          receive.
	*/

   public final void setWindow(int window) {
	  // writeHeaders adds the window into the low 16 bits of word 8. A larger value would spill
	  // into the flag bits.
	  if (window < 65535) {
		 this.window = window;
	  } else {
		 this.window = 65535;
	  }
   }

   /**
	* Set the MSS/MTU for the connection.
	*
	* @param mss
	*          the mss to set
	*/
   public final void setMss(int mss) {
	  this.mss = mss;
   }

   /**
	* Set the next TCP packet that is going to be pending.
	*
	* @param packet
	*          the packet that is pending.
	*/
   public final void setPendingPacket(Packet packet) {
	  pendingPacket = packet;
   }

   /**
	* Set the current sequence number to anticipate on next packet from
	* server.
	*
	* @param sequence
	*          The sequence to set
	*/

   public final void setSequence(int sequence) {
	  this.sequence = sequence;
   }

   /**
	* Is an ack required? Do not send the packet here.
	*
	* @param ackRequested
	*          The ackRequested to set
	*/
   public final void setAckRequested(boolean ackRequested) {
	  this.ackRequested = ackRequested;
   }

   /**
	* Set the current data remaining to be sent.
	*
	* @param dataRemaining
	*          the data remaining
	*/
   public final void setDataLength(int dataRemaining) {
	  // We cant have dataRemaining=0. So at least keep 1 char...
	  if (dataRemaining == 0) {
		 // 0 is stored as 1. The field is therefore 0 only before this setter is first called, and
		 // nextPacket sends no data in that case.
		 this.dataLength = 1;
	  } else {
		 dataLength = dataRemaining;
	  }
   }

   /**
	* Set the number of bytes sent.
	*
	* @param bytesSent
	*          Correct number of bytes sent/acked
	*/
   public final void setBytesSent(int bytesSent) {
	  this.bytesSent = bytesSent;
   }

   /**
	* Set the current state of the connection.
	*
	* @param state
	*          The State
	*/
   public final void setState(int state) {
	  this.state = state;
   }

   /**
	* Set the last activity time.
	*
	* @param lastActivity
	*          The lastActivity to set
	*/
   public final void setLastActivity(long lastActivity) {
	  this.lastActivity = lastActivity;
   }

   /**
	* @return This can be used by Connection Providers to maintain
	*         retransmission timers.
	*/
   public final long getRetransmitDeadline() {
	  return retransmitDeadline;
   }

   /**
	* @param retransmit
	*          This can be used to set the time for next retransmit.
	*/
   public final void setRetransmitDeadline(long retransmit) {
	  retransmitDeadline = retransmit;
   }

   /**
	* What is receive window on this terminal is...Will be sent in TCP
	* header.
	*
	* @param recWin
	*          the receive window to set
	*/
   public final void setReceiveWindow(int recWin) {
	  receiveWindow = recWin;
   }

   /**
	* Has this connection been aborted? If you wish to close the connection
	* and let the handler relay that information to TCP World, call {@link
	* #abort() } on this connection.
	*
	* @return aborted true if the connection has been aborted.
	*/
   public final boolean isAborted() {
	  return aborted;
   }

   /**
	* Returns the next packet, if it is to be sent out. This can transfer Big
	* amounts of data and slice it down to suitable packets of mss.
	*
	* @param sendBuffer
	*          The buffer holding the data to send.
	* @return The next packet to be sent. Null if there is nothing to be
	*         sent...
	*/
   public final Packet nextPacket(RingBuffer sendBuffer) {
	  // Priority order: an abort sends RST, a close sends FIN, and only otherwise is data sent.
	  Packet packet = null;
	  if (aborted) {
		 if (state != 0) {
			Log.i("TcpConnection", "Rest caused by connection aborted.");

			packet = new Packet(10);
			packet.setLength(40); // 20 (IP) + 20 (TCP) = 40.

			// Flag 4: RST.
			writeHeaders(packet, 0, bytesSent, 4);
			// Closing after building the RST sets state 0. Later calls find aborted still set and
			// return null, so RST is sent once.
			close();
		 }
	  } else if (isClosing()) {
		 // FIN is sent only from state 4 or 5. Other states send nothing while closing.
		 if ((state == 4) || (state == 5)) {
			packet = new Packet(10);
			packet.setLength(40); // 20 (IP) + 20 (TCP) = 40.

			// Flags 25: FIN | PSH | ACK.
			writeHeaders(packet, 0, bytesSent, 25);

			// FIN takes one sequence number, so bytesSent moves one past the last data byte.
			bytesSent++;

			// Set the appropriate state....
			if (state == 4) {
			   // 4 becomes 7 and 5 becomes 6. A repeated call matches neither state, so FIN goes
			   // out once.
			   state = 7;
			} else if (state == 5) {
			   state = 6;
			}
		 }
	  } else {
		 // OK. We have to send some data.
		 if (dataLength == 0) {
			packet = null;
		 } else {
			// Check if we can send pending messages which need to be ACKd
			// by server...
			if (hasStreamData() && (System.currentTimeMillis() > retransmitDeadline)) {
			   if (!transferring) {
				  // Resend mode starts once unacknowledged stream data is still present after the
				  // deadline. The mark is set and a new 5 s deadline is armed.
				  transferring = true;

				  // Mark it...
				  sendBuffer.setMark();
				  retransmitDeadline = System.currentTimeMillis() + 5000;
			   }
			}

			if (transferring) {
			   if (!hasStreamData()) {
				  // No stream data left; leave the resend mode.
				  transferring = false;
			   } else {
				  // Check if our timer has expired. If it has,
				  // jump to marked pos...
				  if (System.currentTimeMillis() > retransmitDeadline) {
					 // Each further expiry during resend mode sets the mark again and rearms the 5
					 // s timer.
					 sendBuffer.setMark();
					 retransmitDeadline = System.currentTimeMillis() + 5000;
				  }

				  int MarkLength = sendBuffer.markAvailable();

				  if (MarkLength <= 0) {
					 // Nothing to send. Just return.
					 return null;
				  } // if..
				  else {
					 int tempDataLength = MarkLength;
					 // Capped at mss. For example, 6000 bytes available with mss 4056 gives a
					 // 4056-byte segment.
					 if (MarkLength > mss) {
						tempDataLength = mss;
					 }

					 // Counts back from bytesSent. For example, bytesSent 5000 with 1200 available
					 // from the mark gives seq 3800.
					 int seq = (bytesSent - sendBuffer.markAvailable());

					 // 1024 words is 4096 bytes, which fits 40 header bytes plus the default mss
					 // of 4056. An mss above 4056 would make the length exceed the buffer.
					 packet = new Packet(1024);

					 int written = sendBuffer.peekWords(packet.getWords(), tempDataLength);
					 if (written == 0) {
						return null;
					 }

					 // Flags 24: PSH | ACK.
					 writeHeaders(packet, written, seq, 24);
					 // Resent bytes were already counted, so bytesSent is not advanced here.
					 return packet;
				  }
			   }
			}

			if (!transferring) {
			   // For example, dataLength 3000 and peekAvailable 1000 leave 2000 bytes to send,
			   // capped at mss.
			   int nonAckSentLen = dataLength - sendBuffer.peekAvailable();

			   if (nonAckSentLen <= 0) {
				  packet = null;
			   } else {
				  int tempDataLength = nonAckSentLen;
				  if (tempDataLength > mss) {
					 tempDataLength = mss;
				  }

				  packet = new Packet(1024);

				  int written = sendBuffer.readWords(packet.getWords(), tempDataLength);
				  if (written == 0) {
					 packet = null;
				  } else {
					 int seq = bytesSent;

					 // Flags 24: PSH | ACK.
					 writeHeaders(packet, written, seq, 24);

					 // The timer is armed only when this segment starts at expectedAck. Later
					 // segments do not push the deadline back.
					 if (seq == expectedAck) {
						// First unacknowledged segment: start the retransmit timer.
						retransmitDeadline = System.currentTimeMillis() + 5000;
					 }

					 // Advanced only after the headers have used the old value as the segment's
					 // sequence number.
					 bytesSent += written;
				  }
			   }
			}
		 }
	  }

	  return packet;
   }

   /**
	* Utility method to write headers to packet buffer. This assumes that the
	* IP header and TCP headers are clear. It writes the IP and TCP headers,
	* including both checksums.
	*
	* @param packet
	*          The packet to write headers to.
	* @param size
	*          Data size without the headers.
	* @param ackNumber
	*          The SEQ number to use.
	* @param flags
	*          The TCP flag to use.
	*/
   private void writeHeaders(Packet packet, int size, int ackNumber, int flags) {
	  int[] packetBuf = packet.getWords();
	  // Set before anything else, because word 0 and both checksums read this length.
	  packet.setLength(size + 20 + 20); // 20 (IP) + 20 (TCP) + DataSize

	  // TCP data offset, flags and window.
	  packetBuf[8] = (5 << 28) + (flags << 16) + window;

	  // Seen by IP (to gateway).
	  packetBuf[0] = (4 << 28) + (5 << 24) + packet.getLength();
	  packetBuf[1] = IpUtils.nextId();
	  packetBuf[3] = localIp;
	  packetBuf[4] = remoteIp;
	  // The local port goes in the upper 16 bits as the TCP source port, and the remote port in
	  // the lower 16 bits.
	  packetBuf[5] = (localPort << 16) + getRemotePort();
	  // Word 6 gets the segment's sequence number, passed in as ackNumber. Word 7 gets sequence,
	  // the next byte expected from the remote side.
	  packetBuf[6] = ackNumber;
	  packetBuf[7] = sequence;

	  // Checksum field must be zero while the checksum is computed.
	  packetBuf[9] = 0;

	  // TCP pseudo-header part: protocol TCP and TCP length.
	  packetBuf[2] = (6 << 16) + packet.getLength() - 20;
	  // Words 2-4 act as the pseudo-header (protocol with TCP length, then both addresses),
	  // followed by the TCP header and data. Words 0-1 are skipped, so a 40-byte packet sums 32
	  // bytes.
	  packetBuf[9] = IpUtils.computeChecksum(packetBuf, 2, packet.getLength() - 8) << 16; // TCP checksum

	  // TTL 32, protocol TCP, then the IP header checksum.
	  packetBuf[2] = (32 << 24) + (6 << 16);
	  // Word 2 can hold the real TTL and protocol only after the TCP checksum is computed. Being
	  // freshly assigned, its checksum bits are zero while the IP header sum runs.
	  packetBuf[2] |= IpUtils.computeChecksum(packetBuf, 0, 20);
   }

   /**
	* Marks the connection as aborted. The next call to nextPacket sends a
	* reset and closes the connection.
	*/
   public final void abort() {
	  // Only flags the connection. The RST and the close happen on the next nextPacket call.
	  aborted = true;
   }

   public abstract boolean hasStreamData();

   /**
    * processQueue calls this repeatedly until it returns null.
    */
   public abstract Packet pollPacket();

   public abstract boolean isClosing();
}
