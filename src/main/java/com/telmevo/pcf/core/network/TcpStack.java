/*
 * Builds a small IP stack over a SLIP link and runs one reader thread that dispatches incoming
 * packets. The constructor chains the link layer into an IP layer, and both the TCP handler and
 * the ICMP responder send through that IP layer. start claims the link and then loops: it receives
 * a packet, validates it at the IP layer, and passes protocol 1 to the responder and protocol 6 to
 * the TCP handler. stop clears the running flag and closes the link streams so the loop ends.
 */
package com.telmevo.pcf.core.network;

import com.telmevo.commons.event.IEventListener;
import com.telmevo.commons.log.Log;
import com.telmevo.pcf.core.network.ipstack.ConnectionPool;
import com.telmevo.pcf.core.network.ipstack.IpLayer;
import com.telmevo.pcf.core.network.ipstack.LinkLayer;
import com.telmevo.pcf.core.network.ipstack.Packet;
import com.telmevo.pcf.core.network.ipstack.PacketListener;
import com.telmevo.pcf.core.network.ipstack.PacketResponder;
import com.telmevo.pcf.core.network.ipstack.SlipLinkLayer;
import com.telmevo.pcf.core.network.ipstack.TcpPacketHandler;

import java.io.IOException;
import java.util.Vector;

public final class TcpStack {
	private PacketResponder protocolHandler;
	private TcpPacketHandler handler;
	private LinkLayer channel;
	private IpLayer filter;
	private boolean running;
	private Thread thread = null;

	public TcpStack( final Vector localAddresses, final PacketListener appHandler ) {
		channel = new SlipLinkLayer(appHandler);
		filter = new IpLayer(channel, localAddresses);

		// handles Tcp packets
		handler = new TcpPacketHandler(filter);

		// handles ICMP packets
		protocolHandler = new PacketResponder(filter);
	}

	public final TcpPacketHandler getHandler() {
		return handler;
	}

	/**
	 * Locking on the handler keeps port opening and closing from overlapping, since the handler's
	 * openPort does not lock its port table itself.
	 */
	public final ConnectionPool openPort( final int port, final int size ) throws IOException {
		synchronized( handler ) {
			return handler.openPort(port, size);
		}
	}

	public final void closePort( final int port ) {
		synchronized( handler ) {
			handler.closePort(port);
		}
	}

	public final void setEventListener( final IEventListener listener ) {
		channel.setEventListener(listener);
	}

	/**
	 * Clearing both running and the thread reference ends the reader loop at its next check.
	 */
	public final void stop() {
		if( running ) {
			running = false;
			channel.closeStreams();
			thread = null;
		}
	}

	public final synchronized void start() throws IOException {
		if( !running ) {
			// The connected mark is tested and set under the link's monitor, so only one start can
			// claim the link; a second claim throws.
			synchronized( channel ) {
				if( channel.isConnected() ) {
					throw new IOException("Slip is inuse.");
				} else {
					channel.markConnected();
				}
			}

			running = true;
			final TcpStack stack = this;

			thread = new Thread(new Runnable() {

				@Override
				public final void run() {
					Log.d("PCF_TcpStack", "TCPStack Started");
					// A loop whose stack was stopped and started again meanwhile ends too, so that
					// only the newest thread reads the link.
					while( running && stack.thread == Thread.currentThread() ) {
						// Packets that validateIp rejects are dropped, and protocol numbers other
						// than 1 and 6 are ignored.
						final Packet packet = stack.channel.receivePacket();
						if( stack.filter.validateIp(packet) ) {
							// dispatch on the IP protocol number
							switch( IpLayer.getProtocol(packet) ) {
								case 1: // ICMP
									stack.protocolHandler.swapAndReply(packet);
									break;
								case 6: // TCP
									stack.handler.processPacket(packet);
									break;
								default:
									break;
							}
						}
					}
					Log.d("PCF_TcpStack", "TCPStack stoped");
				}

			});
			thread.start();
		}
	}
}
