/*
 * Implements the TCP side of the stack: a table of up to ten listening ports, each a
 * ConnectionPool, and a numbered state machine per connection that incoming segments drive.
 * processPacket checks the length and checksum, finds the pool by destination port and the
 * connection by address and port tuple, and then steps the state while holding that connection's
 * lock. It hands payload to the pool's TcpHandler and answers through sendSegment. Segments for
 * unknown ports or full pools get a reset from sendReset. sendSegment copies each SYN or FIN into
 * the connection's pending packet, which resend transmits again.
 */
package com.telmevo.pcf.core.network.ipstack;

import com.telmevo.commons.log.Log;
import com.telmevo.pcf.core.StreamConnection;
import com.telmevo.pcf.core.net.IpHeaderReader;
import com.telmevo.pcf.core.net.IpUtils;

import java.io.IOException;
import java.security.SecureRandom;

// TCP flags used below: FIN = 1, SYN = 2, RST = 4, PSH = 8, ACK = 0x10
public final class TcpPacketHandler {
	// maximum ports that can be registered at a time
	private static int MAX_PORTS = 10;
	/**
	 * Supplies the random low 16 bits of each new connection's initial send sequence.
	 */
	private static final SecureRandom SEQUENCE_RANDOM = new SecureRandom();
	/**
	 * A null slot is free; portCount counts the non-null slots.
	 */
	private ConnectionPool ports[];
	private int portCount;
	private IpLayer sender;
	/**
	 * Guards the scans of the port table in findPort and closePort.
	 */
	private Object lock;

	/**
	 * Constructs a new TcpPacketHandler
	 */
	public TcpPacketHandler( final IpLayer sender ) {
		this.sender = sender;
		ports = new ConnectionPool[MAX_PORTS];
		lock = new Object();
	}

	/**
	 * Rejects a port that is already open, then takes the first empty slot. The pool's controller
	 * is not set here, so the caller must set it before segments arrive for that port.
	 */
	public final ConnectionPool openPort( final int port, final int maxConnections ) throws IOException {
		if( findPort(port) != null ) {
			throw new IOException("Port" + port + " is inuse.");
		}
		// The slot scan runs only while portCount shows room; otherwise it falls through to the
		// full-pool exception.
		if( portCount < MAX_PORTS ) {
			for( int i = 0; i < MAX_PORTS; i++ ) {
				if( ports[i] == null ) {
					ports[i] = new ConnectionPool(maxConnections);
					ports[i].setPort(port);
					portCount++;
					return ports[i];
				}
			}
		}

		throw new IOException("Port pool is full.");
	}

	private ConnectionPool findPort( final int port ) {
		synchronized( lock ) {

			for( int i = 0; i < MAX_PORTS; i++ ) {
				if( ( ports[i] != null ) && ( ports[i].getPort() == port ) ) {
					return ports[i];
				}
			}
			return null;
		}
	}

	/**
	 * process the given packet by passing it to the correct port. Port has to
	 * be registered (i.e., active) to receive data. If port is not found (not
	 * registered) then it sends reset back
	 *
	 * @param packet
	 *            Packet to be processed
	 */
	public final void processPacket( final Packet packet ) {
		boolean valid;
		if( packet != null ) {
			final int[] checkWords = packet.getWords();
			final int intOff = IpHeaderReader.getHeaderLength(packet);
			// A TCP header is at least 20 bytes, so a packet shorter than the IP header plus 20
			// bytes cannot hold one.
			if( packet.getLength() < ( intOff + 20 ) ) {
				valid = false;
				Log.w("PCF_Tcp", "Invalid Packet: Tcp Header Length less than 20");
			} else if( packet.getLength() < ( IpHeaderReader.getTcpHeaderLength(packet) + intOff ) ) {
				valid = false;
				Log.w("PCF_Tcp", "Invalid Packet: Tcp Header Length less than IP header length plus TCP header length");
			} else {
				// pseudo header (protocol and TCP length) for the checksum
				checkWords[2] = ( ( 6 << 16 ) + ( packet.getLength() ) - intOff );
				// The sum runs from byte 8 over length minus 8 bytes, covering the pseudo header
				// and the whole segment; a correct segment sums to zero.
				if( IpUtils.computeChecksum(checkWords, 2, packet.getLength() - 8) != 0 ) {
					Log.w("PCF_Tcp", "Invalid Packet: Wrong Checksum detected");
					valid = false;
				} else {
					valid = true;
				}
			}
		} else {
			valid = false;
			Log.w("PCF_Tcp", "Invalid Packet: Wrong Checksum detected");
		}

		if( valid ) {
			final int[] words = packet.getWords();
			// index and length are the IP header size in words and in bytes; wordCount and
			// byteCount are the TCP header size in words and in bytes.
			final int index = IpHeaderReader.getHeaderWords(packet);
			final int length = IpHeaderReader.getHeaderLength(packet);
			final int wordCount = IpHeaderReader.getTcpHeaderWords(packet);
			final int byteCount = IpHeaderReader.getTcpHeaderLength(packet);

			// TCP word 0 holds the source port in its upper half and the destination port in its
			// lower half; the destination port selects the local pool.
			final ConnectionPool pool = findPort(words[index + 0] & 0xFFFF);
			if( pool == null ) {
				Log.w("PCF_Tcp", "Port is not inuse.");
				// could not find the port thus send the reset to the other end
				sendReset(packet);
			} else {
				// The pool's controller receives the disconnect, writeData, isAlive and
				// syncSequence calls made below.
				final TcpHandler handler = pool.getController();

				final int portWord = words[index + 0];
				// Roles are swapped from the packet: the destination IP (word 4) and port are
				// local, and the source IP (word 3) and port are remote. A new peer takes a free
				// slot here; null means the pool is full.
				final TcpConnection connection = pool.findConnection(words[4], words[3], portWord & 0xFFFF,
						portWord >>> 16);

				if( connection == null ) {
					Log.w("PCF_Tcp", "No connection free.");
					final TcpConnection[] alives = pool.getConnections();
					TcpConnection conn;
					StringBuffer buffer = null;
					for( int i = 0; i < alives.length; i++ ) {
						conn = alives[i];
						if( conn != null ) {
							buffer = new StringBuffer();
							buffer.append("Port: ").append(conn.getRemotePort()).append("; status: ").append(
									conn.getState()).append("; Seq: ").append(conn.getBytesSent()).append("; Acked: ")
									.append(conn.getExpectedAck()).append("; NextRevSeq: ").append(conn.getSequence())
									.append("; LastAckTime: ").append(conn.getLastActivity());
							Log.w("PCF_Tcp", buffer.toString());
						}
					}
					sendReset(packet);
				} else {
					// Holding the connection's monitor keeps this step from interleaving with
					// resend on the same connection.
					synchronized( connection ) {
						final long now = System.currentTimeMillis();
						final int state = connection.getState();
						final int flagsIndex = index + 3;
						final int seqIndex = index + 1;
						final int ackIndex = index + 2;
						// Flags are bits 16 to 23 of TCP word 3; seqIndex is the peer's sequence
						// word and ackIndex its acknowledgment word.
						final int flags = words[flagsIndex] >>> 16 & 0xFF;
						// A reset from the peer ends the connection in any state without a reply.
						if( ( flags & 4 ) != 0 ) {
							// RST received
							handler.disconnect(connection);
						} else if( ( state > 3 ) && ( flags & 2 ) != 0 ) {

							// A SYN in state 4 or higher is answered with a reset. The reply
							// reuses the received buffer, cut to 40 bytes, and carries the current
							// send sequence.
							Log.w("PCF_Tcp", "RST Connection SYN Recieved in TCP State: " + state);
							packet.setLength(40);
							sendSegment(packet, connection, connection.getBytesSent(), 4);
							handler.disconnect(connection);
						} else {
							switch( state ) {
								// State 0 is closed again here, as state 10 is below.
								case 0:
									connection.close();
									break;
								case 1:
									// State 1 accepts only a SYN; anything else is reset and the
									// connection dropped.
									if( ( flags & 2 ) == 0 ) {
										Log.w("PCF_Tcp", "RST Connection NON SYN packet recieved in Listen State");
										sendReset(packet);
										handler.disconnect(connection);
									} else {
										// look for the MSS option (kind 2) of the other side
										boolean searching = true;
										// Options start at TCP word 5, after the 20-byte fixed
										// header, and each whole word is tested for kind 2 in its
										// top byte, whose low half is the MSS value. For example,
										// the word 0x020405B4 gives 1460, which lowers the
										// connection's MSS only if the MSS was larger.
										int i = 5;
										int temp;
										int data;
										while( searching && ( i < wordCount ) ) {
											data = words[index + i];
											temp = 0xFFFF & data;
											if( ( ( data >>> 24 ) & 0xFF ) == 2 ) {
												Log.d("PCF_Tcp", "MSS:" + temp);
												if( connection.getMss() > temp ) {
													connection.setMss(temp);
												}
												searching = false;
											} else {
												i++;
											}
										}
										if( searching ) {
											// With no MSS option, the MSS is set to 536 whatever
											// its earlier value.
											connection.setMss(536);
										}

										// The peer's SYN uses one sequence number, so the next
										// expected byte is its sequence plus one.
										connection.setSequence(words[seqIndex] + 1);
										// The initial send sequence is Integer.MIN_VALUE plus a
										// random 16-bit value, so it lies between 0x80000000 and
										// 0x8000FFFF. This leaves nearly 2^32 increments before
										// the signed value wraps, and the plain int comparisons of
										// acknowledgments below rely on that.
										connection.setBytesSent(Integer.MIN_VALUE + ( 0xFFFF & SEQUENCE_RANDOM.nextInt() ));

										packet.setLength(40);

										// off keeps the SYN's own sequence number while bytesSent
										// moves past it. The peer's handshake ACK must equal the
										// advanced value.
										final int off = connection.getBytesSent();
										connection.setState(2);
										connection.setBytesSent(connection.getBytesSent() + 1);
										// SYN + ACK + PSH
										sendSegment(packet, connection, off, 26);
									}
									break;
								case 2:
									// Only an ACK equal to bytesSent completes the handshake. The
									// pending SYN copy is then dropped, and the peer's window, the
									// low half of TCP word 3, is stored as dataLength.
									if( ( ( flags & 0x10 ) != 0 ) && ( words[ackIndex] == connection.getBytesSent() ) ) {
										connection.setPendingPacket(null);
										connection.setState(4);
										connection.setDataLength(words[flagsIndex] & 0xFFFF);
										handler.syncSequence(connection);
										connection.setLastActivity(now);
									}
									break;
								case 3:
									// State 3 expects a SYN; a SYN whose ACK does not match
									// bytesSent is also reset.
									if( ( flags & 2 ) == 0 ) {
										// send reset and disconnect
										final Packet q = new Packet(10);
										q.setLength(40);
										sendSegment(q, connection, connection.getBytesSent(), 4);
										handler.disconnect(connection);
									} else if( ( flags & 0x10 ) != 0 && ( words[ackIndex] != connection.getBytesSent() ) ) {
										final Packet q = new Packet(10);
										q.setLength(40);
										sendSegment(q, connection, connection.getBytesSent(), 4);
										handler.disconnect(connection);
									} else {
										// Fill in knowledge of other side.
										connection.setSequence(words[seqIndex] + 1);

										// now other side MSS
										boolean searching = true;
										int i = 5;
										int temp;
										int data;
										while( searching && ( i < wordCount ) ) {
											data = words[index + i];
											temp = 0xFFFF & data;
											if( ( ( data >>> 24 ) & 0xFF ) == 2 ) {
												Log.d("PCF_Tcp", "MSS:" + temp);
												if( connection.getMss() > temp ) {
													connection.setMss(temp);
												}
												searching = false;
											} else {
												i++;
											}
										}
										if( searching ) {
											connection.setMss(536);
										}

										if( ( flags & 0x10 ) == 0 ) {
											// Received only SYN but no ACK so send SYN + ACK
											final Packet q = new Packet(11);
											q.setLength(40);

											final int off = connection.getBytesSent();
											connection.setState(2);
											connection.setBytesSent(connection.getBytesSent() + 1);
											sendSegment(q, connection, off, 26);
											connection.setLastActivity(now);
										} else {
											// SYN + ACK received: connection established, send ACK
											connection.setPendingPacket(null);
											final Packet q = new Packet(10);
											q.setLength(40);
											connection.setState(4);
											sendSegment(q, connection, connection.getBytesSent(), 16);
											connection.setDataLength(words[flagsIndex] & 0xFFFF);
											handler.syncSequence(connection);
											connection.setLastActivity(now);

										}

									}
									break;
								case 4:
									if( ( flags & 0x10 ) != 0 ) { // Handle ACK

										// An acknowledgment beyond bytesSent covers data that was
										// never sent, and it is answered with a reset.
										final int tempO = words[ackIndex];
										if( tempO > connection.getBytesSent() ) {
											// Send Reset packet
											packet.setLength(40);
											Log.d("PCF_Tcp", "\r\n######################SEND RST: Ack number= "
													+ tempO + " connection.sndNxt = " + connection.getBytesSent()
													+ "###############################\r\n");
											sendSegment(packet, connection, connection.getBytesSent(), 4);
											handler.disconnect(connection);
											break;
										} else if( ( connection.getBytesSent() - tempO ) <= connection.getDataLength() ) {
											connection.setDataLength(words[flagsIndex] & 0xFFFF);
											connection.setLastActivity(now);
											// expectedAck only moves forward and keeps the highest
											// acknowledgment seen.
											if( connection.getExpectedAck() < tempO ) {
												connection.setExpectedAck(tempO);
											}
											// A segment starting after the next expected byte is
											// not read; one starting at or before it may overlap
											// bytes already taken.
											if( words[seqIndex] <= connection.getSequence() ) {
												// len is the payload size: the total length minus
												// both headers.
												final int len = packet.getLength() - length - byteCount;
												if( len > 0 ) {

													// Only a segment reaching past the expected sequence
													// carries new bytes. Extraction skips the overlap,
													// and the count writeData returns advances the
													// sequence. For example, with sequence 1004, a
													// 10-byte segment at 1000 skips 4 bytes and offers
													// 6; if all 6 are taken, the sequence becomes 1010.
													if( ( len + words[seqIndex] ) > connection.getSequence() ) {
														connection.setSequence(handler.writeData(connection,
																IpHeaderReader.extractBytes(packet,
																		length + byteCount
																		+ connection.getSequence()
																		- words[seqIndex]))
																+ connection.getSequence());
													}
													// ACK
													packet.setLength(40);
													// Every segment with payload is acknowledged,
													// duplicates included, with the current sequence as
													// the ACK number.
													sendSegment(packet, connection,
															connection.getBytesSent(), 16);
												}

												// When the local side is closing, a peer FIN is
												// answered with FIN+ACK (flags 25) and state 6.
												// Without a peer FIN, our own FIN is sent and the
												// state becomes 7.
												if( connection.isClosing() ) {
													if( ( flags & 1 ) != 0 ) {
														// The peer's FIN uses one sequence number after its
														// data.
														connection.setSequence(connection.getSequence() + 1);
														packet.setLength(40);
														final int off = connection.getBytesSent();

														connection.setState(6);
														connection.setBytesSent(connection.getBytesSent() + 1);
														// FIN + ACK + PSH
														sendSegment(packet, connection, off, 25);

													} else {
														// send own FIN
														packet.setLength(40);
														connection.setState(7);
														final int off = connection.getBytesSent();
														connection.setBytesSent(connection.getBytesSent() + 1);
														sendSegment(packet, connection, off, 25);
													}
												} else {
													// While the local side is not closing, a peer FIN
													// leads to state 6 with our FIN+ACK if the handler
													// reports the connection alive. Otherwise it leads
													// to state 5 with a bare ACK.
													if( ( flags & 1 ) != 0 ) {
														connection.setSequence(connection.getSequence() + 1);
														final Packet wait = new Packet(10);
														wait.setLength(40);
														if( handler.isAlive(connection) ) {
															connection.setLastActivity(now);
															final int off = connection.getBytesSent();
															connection.setState(6);
															connection.setBytesSent(connection.getBytesSent() + 1);
															sendSegment(wait, connection, off, 25);
														} else {
															// Send ACK
															connection.setState(5);
															sendSegment(wait, connection,
																	connection.getBytesSent(), 16);
														}
													}
												}
											}
										}
									} else if( ( flags & 1 ) != 0 ) { // Handle FIN

										// A FIN without ACK takes the sequence from the FIN's own
										// number, skipping any payload, and then makes the same
										// alive check.
										connection.setSequence(words[seqIndex] + 1);
										final Packet wait = new Packet(10);
										wait.setLength(40);
										if( handler.isAlive(connection) ) {
											connection.setLastActivity(now);
											connection.setState(6);
											final int off = connection.getBytesSent();
											connection.setBytesSent(connection.getBytesSent() + 1);
											sendSegment(wait, connection, off, 25);
										} else {
											// Send ACK
											connection.setState(5);
											sendSegment(wait, connection, connection.getBytesSent(), 16);
										}

									}
									break;
								case 5:
									// State 5 checks ACKs as state 4 does but reads no data. Once
									// the local side is closing, the next acceptable ACK sends our
									// FIN and moves to state 6.
									if( ( flags & 0x10 ) != 0 ) {
										final int ack = words[ackIndex];
										if( ack > connection.getBytesSent() ) {
											packet.setLength(40);
											sendSegment(packet, connection, connection.getBytesSent(), 4);
											handler.disconnect(connection);
										} else if( ( connection.getBytesSent() - ack ) <= connection.getDataLength() ) {
											connection.setLastActivity(now);
											if( connection.getExpectedAck() < ack ) {
												connection.setExpectedAck(ack);
											}
											if( ( words[seqIndex] <= connection.getSequence() ) && connection.isClosing() ) {
												connection.setDataLength(words[flagsIndex] & 0xFFFF);
												packet.setLength(40);
												connection.setState(6);
												final int off = connection.getBytesSent();
												connection.setBytesSent(connection.getBytesSent() + 1);
												sendSegment(packet, connection, off, 25);
											}
										}
									}
									break;
								case 6:
									if( ( flags & 0x10 ) != 0 ) {
										// Only the ACK of our FIN, equal to bytesSent, closes the
										// connection.
										if( words[ackIndex] == connection.getBytesSent() ) {
											connection.setSequence(words[seqIndex] + 1);
											// all connection freed
											connection.close();
										}
									}
									break;
								case 7:
									// State 7 follows our own FIN. A FIN that also acknowledges it
									// closes at once, while a FIN alone is acknowledged and moves
									// to state 9.
									if( ( flags & 1 ) != 0 ) {
										packet.setLength(40);
										if( ( flags & 0x10 ) != 0 && ( words[ackIndex] == connection.getBytesSent() ) ) {
											connection.setSequence(words[seqIndex] + 1);
											sendSegment(packet, connection, connection.getBytesSent(), 16);
											connection.close();
										} else {
											connection.setSequence(words[seqIndex] + 1);
											connection.setState(9);
											sendSegment(packet, connection, connection.getBytesSent(), 16);
											connection.setLastActivity(now);
										}
									} else if( ( flags & 0x10 ) != 0 ) {
										if( words[ackIndex] > connection.getBytesSent() ) {
											packet.setLength(40);
											sendSegment(packet, connection, connection.getBytesSent(), 4);
											handler.disconnect(connection);
										} else {
											// An ACK equal to bytesSent covers our FIN, so the
											// copy is dropped and state 8 waits for the peer's
											// FIN. Data is still read as in state 4.
											if( words[ackIndex] == connection.getBytesSent() ) {
												// own FIN acknowledged, wait for FIN
												connection.setPendingPacket(null);
												connection.setState(8);
												connection.setLastActivity(now);
											}
											if( words[seqIndex] <= connection.getSequence() ) { // Data Present
												final int len = packet.getLength() - length - byteCount;
												if( len > 0 ) {

													if( ( len + words[seqIndex] ) > connection.getSequence() ) {
														connection.setSequence(handler.writeData(connection,
																IpHeaderReader.extractBytes(packet,
																		length + byteCount
																		+ connection.getSequence()
																		- words[seqIndex]))
																+ connection.getSequence());
													}
													// ACK
													packet.setLength(40);
													sendSegment(packet, connection,
															connection.getBytesSent(), 16);
												}
											}
										}
									}
									break;
								case 8:
									// In state 8 a peer FIN is acknowledged and the connection
									// closed.
									if( ( flags & 1 ) != 0 ) {
										packet.setLength(40);
										connection.setSequence(words[seqIndex] + 1);
										sendSegment(packet, connection, connection.getBytesSent(), 16);
										connection.close();

									} else if( ( flags & 0x10 ) != 0 ) {
										// ACK received
										if( words[ackIndex] > connection.getBytesSent() ) {
											packet.setLength(40);
											sendSegment(packet, connection, connection.getBytesSent(), 4);
											handler.disconnect(connection);
										} else {
											if( words[ackIndex] == connection.getBytesSent() ) {
												// Freeup Memory from the
												// acknowledged packet
												connection.setPendingPacket(null);
												connection.setLastActivity(now);
											}
											if( words[seqIndex] <= connection.getSequence() ) { // Data Present
												final int len = packet.getLength() - length - byteCount;
												if( len > 0 ) {

													if( ( len + words[seqIndex] ) > connection.getSequence() ) {
														connection.setSequence(handler.writeData(connection,
																IpHeaderReader.extractBytes(packet,
																		length + byteCount
																		+ connection.getSequence()
																		- words[seqIndex]))
																+ connection.getSequence());
													}
													// ACK
													packet.setLength(40);
													sendSegment(packet, connection,
															connection.getBytesSent(), 16);
												}
											}

										}
									}
									break;
								case 9:
									// State 9 closes once the ACK of our FIN arrives.
									if( ( flags & 0x10 ) != 0 ) {
										// ACK Received
										if( words[ackIndex] == connection.getBytesSent() ) {
											connection.close();
										}
									}
									break;
								case 10:
									connection.close();
									break;
								default:
									break;
							}
						}
					}
				}
			}
		}
	}

	public final void setConnection( final StreamConnection connection ) {
		sender.attachConnection(connection);

	}

	/**
	 * Frees the slot of the given port and lowers portCount; an unknown port changes nothing. The
	 * pool's connections are not closed here.
	 */
	public final void closePort( final int port ) {
		synchronized( lock ) {
			for( int i = 0; i < MAX_PORTS; i++ ) {
				if( ( ports[i] != null ) && ( ports[i].getPort() == port ) ) {
					ports[i] = null;
					portCount--;
					return;
				}
			}
		}
	}

	/**
	 * Sends the stored SYN or FIN copy under the connection's monitor, so it cannot interleave
	 * with a processPacket step.
	 */
	public final void resend( final TcpConnection connection ) {
		synchronized( connection ) {
			Log.d("PCF_Tcp", "Auto resend packet");
			sender.sendIp(connection.getPendingPacket(), 6);
		}
	}

	/**
	 * Builds a fresh 40-byte RST+ACK that answers the given packet with addresses and ports
	 * swapped. It needs no connection, so it serves unknown ports and full pools.
	 */
	private void sendReset( final Packet packet ) {
		final Packet reset = new Packet(10);
		reset.setLength(40);
		final int[] r = reset.getWords();
		final int[] words = packet.getWords();

		r[0] = 0x45000000 + reset.getLength(); // version 4, header 5 words, total length
		r[1] = IpUtils.nextId(); // identification
		r[3] = words[4];
		r[4] = words[3];

		final int tcpIndex = IpHeaderReader.getHeaderWords(packet);
		final int seqIndex = tcpIndex + 1;
		final int ackIndex = tcpIndex + 2;
		final int ports = words[tcpIndex + 0]; // ports from
		final int port = ( ports >>> 16 );
		final int port2 = ports & 0xffff;
		final int flag = words[tcpIndex + 3] >>> 16 & 0xFF;
		if( ( flag & 0x10 ) != 0 ) {
			// The reset's sequence number is the peer's acknowledgment when the packet has one;
			// otherwise word 6 keeps its value from construction.
			r[6] = words[ackIndex];
		}
		if( ( flag & 2 ) != 0 ) {
			// The ACK number covers what the packet used: one for a SYN, otherwise its payload
			// length. For example, a SYN at 100 gives 101, and a 60-byte segment at 100 with two
			// 20-byte headers gives 120.
			r[7] = words[seqIndex] + 1;
		} else {
			r[7] = words[seqIndex] + packet.getLength() - IpHeaderReader.getHeaderLength(packet)
					- IpHeaderReader.getTcpHeaderLength(packet);
		}
		// data offset 5 words, flags RST + ACK
		r[8] = 0x50140000;

		// The packet's destination port becomes our source port in the upper half, and its source
		// port goes in the lower half.
		r[5] = ( port2 << 16 ) + port;
		r[9] = 0; // clear first: as checksum calculation includes checksum
		// Word 2 briefly holds the pseudo header (protocol 6, TCP length 20), so the TCP checksum
		// over bytes 8 to 39 includes it; the result fills the upper half of word 9.
		r[2] = ( 6 << 16 ) + ( reset.getLength() ) - 20;
		r[9] = ( IpUtils.computeChecksum(r, 2, reset.getLength() - 8) << 16 );

		// Word 2 is replaced by TTL 32 and protocol 6 only after the TCP checksum; the IP header
		// checksum then fills its low half.
		r[2] = 0x20060000; // ttl + protocol
		//set checksum now.
		r[2] |= IpUtils.computeChecksum(r, 0, 20); //checksum IP Header
		sender.sendIp(reset, 6);
	}

	public final void sendPacket( final Packet packet ) {
		sender.sendIp(packet, 6);
	}

	public final void sendSegment( final Packet packet, final TcpConnection connection, final int seq, final int flags ) {
		// A packet of length 0 is not sent.
		if( packet.getLength() != 0 ) {
			final int[] r = packet.getWords();

			// A SYN needs 11 words in the packet because word 10 holds the MSS option and the
			// length becomes 44. Other segments use data offset 5. The low half of word 8 takes
			// the connection's window.
			if( ( flags & 2 ) != 0 ) {
				// Syn: data offset 6 words, carrying the MSS option
				r[8] = ( 0x60000000 + ( flags << 16 ) + connection.getWindow() );
				packet.setLength(44);
				r[10] = 0x02040000 + connection.getMss();
			} else {
				r[8] = ( 0x50000000 + ( flags << 16 ) + connection.getWindow() );
			}

			r[0] = 0x45000000 + packet.getLength(); // version 4, header 5 words, total length
			r[1] = IpUtils.nextId(); // identification
			r[3] = connection.getLocalIp(); // Source IP
			r[4] = connection.getRemoteIp(); // Destination IP

			r[5] = ( connection.getLocalPort() << 16 ) + connection.getRemotePort(); // ports
			r[6] = seq;
			r[7] = ( ( flags & 0x10 ) != 0 ) ? connection.getSequence() : 0; // ACK number. if to be sent
			r[9] = 0; // clear first: as checksum calculation includes checksum
			// As in sendReset, word 2 holds the pseudo header only while the TCP checksum is
			// computed.
			r[2] = ( 6 << 16 ) + ( packet.getLength() ) - 20;
			r[9] = ( IpUtils.computeChecksum(r, 2, packet.getLength() - 8) << 16 );
			r[2] = 0x20060000; // ttl + protocol
			//set checksum now.
			r[2] |= IpUtils.computeChecksum(r, 0, 20); //checksum IP Header
			if( ( flags & 3 ) != 0 ) // SYN or FIN: keep a copy for retransmission
			{
				// The copy takes the length rounded up to whole words; for example, 44 bytes gives
				// 11 words. It becomes the pending packet that resend transmits.
				final int len = ( packet.getLength() + 3 ) >> 2;
				final Packet pending = new Packet(len);
				System.arraycopy(packet.getWords(), 0, pending.getWords(), 0, len);
				pending.setLength(packet.getLength());
				connection.setPendingPacket(pending);
				connection.setRetransmitDeadline(System.currentTimeMillis() + 5000L); // waiting for 5 secs
			}
			sender.sendIp(packet, 6);
		}
	}
}
