// Test stand-in for the head unit at the far end of the phone's Bluetooth RFCOMM link (a car device, outside this
// project). It is the peer of the phone's SLIP/IPv4/TCP stack on the two streams of the RFCOMM socket: it speaks as
// 192.168.1.2 to the phone at 192.168.1.1, answers nothing by itself, and offers ICMP echo, TCP connections that it
// opens (the phone is always the TCP server) and HTTP/1.1 requests over them. The addresses are protocol values
// inside the byte stream; no real socket is opened to them.
package standin.headunit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class HeadUnit {
	static final int FIN = 1, SYN = 2, RST = 4, PSH = 8, ACK = 0x10;
	/** 192.168.1.1 (the phone) and 192.168.1.2 (this head unit). */
	static final int PHONE = 0xC0A80101, SELF = 0xC0A80102;
	static final long TIMEOUT = 10000;
	private static final byte[] EMPTY = new byte[0], END_OF_STREAM = new byte[0];

	private final InputStream fromPhone;
	private final OutputStream toPhone;
	/** SLIP frames for the writer thread, which alone writes to the phone, in order. */
	private final BlockingQueue<byte[]> outgoing = new LinkedBlockingQueue<byte[]>();
	private final BlockingQueue<byte[]> echoReplies = new LinkedBlockingQueue<byte[]>();
	private final Map<Integer, Connection> connections = new ConcurrentHashMap<Integer, Connection>();
	private final AtomicInteger nextPort = new AtomicInteger(40000), ipId = new AtomicInteger(1);
	private int echoSequence = 1;
	/** Frames from the phone dropped for a wrong length or checksum. */
	public volatile int badFrames;

	public HeadUnit(InputStream fromPhone, OutputStream toPhone) {
		this.fromPhone = fromPhone;
		this.toPhone = toPhone;
		daemon(new Runnable() {
			public void run() {
				readLoop();
			}
		}, "head unit reader");
		daemon(new Runnable() {
			public void run() {
				writeLoop();
			}
		}, "head unit writer");
	}

	private static void daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	/** Ends the byte stream to the phone, as a head unit closing the RFCOMM link. */
	public void close() {
		outgoing.add(END_OF_STREAM);
	}

	/** Sends an ICMP echo request and returns the payload of the matching reply, or null after the timeout. */
	public byte[] ping(byte[] payload) throws InterruptedException {
		int sequence = echoSequence++;
		byte[] icmp = new byte[8 + payload.length];
		icmp[0] = 8;
		put16(icmp, 4, 0x1234);
		put16(icmp, 6, sequence);
		System.arraycopy(payload, 0, icmp, 8, payload.length);
		put16(icmp, 2, checksum(icmp, 0, icmp.length, 0));
		sendIp(1, icmp);
		long end = System.currentTimeMillis() + TIMEOUT;
		for (byte[] reply; (reply = echoReplies.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;) {
			if (reply[0] == 0 && get16(reply, 4) == 0x1234 && get16(reply, 6) == sequence) {
				return Arrays.copyOfRange(reply, 8, reply.length);
			}
		}
		return null;
	}

	/** Opens a TCP connection to the phone's port and waits for the handshake. */
	public Connection connect(int port) throws IOException, InterruptedException {
		Connection c = new Connection(nextPort.getAndIncrement(), port);
		connections.put(c.localPort, c);
		synchronized (c) {
			c.sendSegment(SYN, EMPTY);
			c.sndNext++;
			long end = System.currentTimeMillis() + TIMEOUT;
			while (!c.established && !c.reset && System.currentTimeMillis() < end) {
				c.wait(end - System.currentTimeMillis());
			}
			if (!c.established) {
				throw new IOException("No SYN-ACK from phone port " + port + " (bad frames: " + badFrames + ")");
			}
		}
		return c;
	}

	/** Sends one HTTP/1.1 request to the phone's port 80 on a new connection and reads the response up to the phone's FIN. */
	public Response request(String method, String target, String host, String body, String... headers)
			throws IOException, InterruptedException {
		byte[] content = body == null ? EMPTY : body.getBytes("UTF-8");
		StringBuilder head = new StringBuilder(method).append(' ').append(target).append(" HTTP/1.1\r\nHost: ").append(host).append("\r\n");
		for (String header : headers) {
			head.append(header).append("\r\n");
		}
		if (body != null) {
			head.append("Content-Length: ").append(content.length).append("\r\n");
		}
		head.append("Connection: close\r\n\r\n");
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		request.write(head.toString().getBytes("ISO-8859-1"));
		request.write(content);
		Connection c = connect(80);
		c.send(request.toByteArray());
		return new Response(c.awaitEnd());
	}

	public Response get(String target, String host, String... headers) throws IOException, InterruptedException {
		return request("GET", target, host, null, headers);
	}

	/** One TCP connection opened by this head unit. */
	public final class Connection {
		final int localPort, remotePort;
		int sndNext = 1000, rcvNext;
		boolean established, reset, finReceived, finSent;
		private final ByteArrayOutputStream received = new ByteArrayOutputStream();

		Connection(int localPort, int remotePort) {
			this.localPort = localPort;
			this.remotePort = remotePort;
		}

		public synchronized void send(byte[] data) {
			for (int off = 0; off < data.length; off += 1024) {
				byte[] chunk = Arrays.copyOfRange(data, off, Math.min(data.length, off + 1024));
				sendSegment(PSH | ACK, chunk);
				sndNext += chunk.length;
			}
		}

		/** Waits until at least n bytes came, or the phone ended or reset the connection, and returns what came. */
		public synchronized byte[] await(int n) throws InterruptedException {
			long end = System.currentTimeMillis() + TIMEOUT;
			while (received.size() < n && !finReceived && !reset && System.currentTimeMillis() < end) {
				wait(end - System.currentTimeMillis());
			}
			return received.toByteArray();
		}

		/** Waits for the phone's FIN and returns everything received. */
		public byte[] awaitEnd() throws InterruptedException {
			return await(Integer.MAX_VALUE);
		}

		/** Whether the phone has ended its side. */
		public synchronized boolean ended() {
			return finReceived;
		}

		/** Sends this side's FIN. */
		public synchronized void close() {
			if (!finSent) {
				sendSegment(FIN | ACK, EMPTY);
				sndNext++;
				finSent = true;
			}
		}

		synchronized void onSegment(int flags, int seq, byte[] data) {
			if ((flags & RST) != 0) {
				reset = true;
			} else if ((flags & SYN) != 0) {
				rcvNext = seq + 1;
				established = true;
				sendSegment(ACK, EMPTY);
			} else if (data.length > 0 || (flags & FIN) != 0) {
				if (seq == rcvNext && !finReceived) {
					received.write(data, 0, data.length);
					rcvNext += data.length;
					if ((flags & FIN) != 0) {
						rcvNext++;
						finReceived = true;
					}
				}
				if (finReceived && !finSent) {
					close();
				} else {
					sendSegment(ACK, EMPTY);
				}
			}
			notifyAll();
		}

		void sendSegment(int flags, byte[] data) {
			int headerLength = (flags & SYN) != 0 ? 24 : 20;
			byte[] t = new byte[headerLength + data.length];
			put16(t, 0, localPort);
			put16(t, 2, remotePort);
			put32(t, 4, sndNext);
			put32(t, 8, (flags & ACK) != 0 ? rcvNext : 0);
			t[12] = (byte) ((headerLength / 4) << 4);
			t[13] = (byte) flags;
			put16(t, 14, 65535);
			if ((flags & SYN) != 0) {
				t[20] = 2;
				t[21] = 4;
				put16(t, 22, 1460);
			}
			System.arraycopy(data, 0, t, headerLength, data.length);
			put16(t, 16, checksum(t, 0, t.length, pseudoSum(SELF, PHONE, t.length)));
			sendIp(6, t);
		}
	}

	/** An HTTP response as the head unit received it. */
	public static final class Response {
		public final int status;
		public final String reason;
		/** Header names upper-cased. */
		public final Map<String, String> headers = new HashMap<String, String>();
		public final String body;

		Response(byte[] raw) throws IOException {
			String text = new String(raw, "ISO-8859-1");
			int split = text.indexOf("\r\n\r\n");
			if (split < 0) {
				throw new IOException("Incomplete HTTP response: " + text);
			}
			String[] lines = text.substring(0, split).split("\r\n");
			String[] start = lines[0].split(" ", 3);
			status = Integer.parseInt(start[1]);
			reason = start.length > 2 ? start[2] : "";
			for (int i = 1; i < lines.length; i++) {
				int colon = lines[i].indexOf(':');
				headers.put(lines[i].substring(0, colon).trim().toUpperCase(Locale.ROOT), lines[i].substring(colon + 1).trim());
			}
			body = new String(raw, split + 4, raw.length - split - 4, "UTF-8");
		}

		public String header(String name) {
			return headers.get(name.toUpperCase(Locale.ROOT));
		}

		@Override
		public String toString() {
			return status + " " + reason + " " + headers + " " + body;
		}
	}

	private void sendIp(int protocol, byte[] payload) {
		byte[] p = new byte[20 + payload.length];
		p[0] = 0x45;
		put16(p, 2, p.length);
		put16(p, 4, ipId.getAndIncrement());
		p[8] = 64;
		p[9] = (byte) protocol;
		put32(p, 12, SELF);
		put32(p, 16, PHONE);
		put16(p, 10, checksum(p, 0, 20, 0));
		System.arraycopy(payload, 0, p, 20, payload.length);
		// SLIP (RFC 1055): END, the packet with END and ESC escaped, END.
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(0xC0);
		for (byte b : p) {
			int c = b & 0xFF;
			if (c == 0xC0) {
				frame.write(0xDB);
				frame.write(0xDC);
			} else if (c == 0xDB) {
				frame.write(0xDB);
				frame.write(0xDD);
			} else {
				frame.write(c);
			}
		}
		frame.write(0xC0);
		outgoing.add(frame.toByteArray());
	}

	private void writeLoop() {
		try {
			for (byte[] frame; (frame = outgoing.take()) != END_OF_STREAM;) {
				toPhone.write(frame);
				toPhone.flush();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (IOException e) {
			// the phone closed its end
		} finally {
			try {
				toPhone.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	private void readLoop() {
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		boolean escaped = false;
		byte[] buffer = new byte[4096];
		try {
			for (int n; (n = fromPhone.read(buffer)) != -1;) {
				for (int i = 0; i < n; i++) {
					int c = buffer[i] & 0xFF;
					if (escaped) {
						frame.write(c == 0xDC ? 0xC0 : c == 0xDD ? 0xDB : c);
						escaped = false;
					} else if (c == 0xDB) {
						escaped = true;
					} else if (c == 0xC0) {
						if (frame.size() > 0) {
							onPacket(frame.toByteArray());
						}
						frame.reset();
					} else {
						frame.write(c);
					}
				}
			}
		} catch (IOException e) {
			// the phone's writing threads ended with the link
		} finally {
			close(); // the phone's stream ended: a head unit closes its side of the link too
		}
	}

	private void onPacket(byte[] p) {
		int total = p.length >= 20 ? get16(p, 2) : 0;
		if ((p[0] & 0xFF) != 0x45 || total < 20 || total > p.length || checksum(p, 0, 20, 0) != 0
				|| get32(p, 12) != PHONE || get32(p, 16) != SELF) {
			badFrames++;
			return;
		}
		byte[] payload = Arrays.copyOfRange(p, 20, total);
		if (p[9] == 1) {
			if (checksum(payload, 0, payload.length, 0) != 0) {
				badFrames++;
			} else {
				echoReplies.add(payload);
			}
		} else if (p[9] == 6) {
			if (payload.length < 20 || checksum(payload, 0, payload.length, pseudoSum(PHONE, SELF, payload.length)) != 0) {
				badFrames++;
				return;
			}
			Connection c = connections.get(get16(payload, 2));
			if (c != null && get16(payload, 0) == c.remotePort) {
				int headerLength = ((payload[12] & 0xFF) >> 4) * 4;
				c.onSegment(payload[13] & 0xFF, get32(payload, 4), Arrays.copyOfRange(payload, headerLength, payload.length));
			}
		}
	}

	private static int pseudoSum(int source, int destination, int length) {
		return (source >>> 16) + (source & 0xFFFF) + (destination >>> 16) + (destination & 0xFFFF) + 6 + length;
	}

	/** Internet checksum (RFC 1071) of b[off, off+len) added to sum. */
	static int checksum(byte[] b, int off, int len, int sum) {
		for (int i = 0; i < len; i += 2) {
			sum += ((b[off + i] & 0xFF) << 8) | (i + 1 < len ? b[off + i + 1] & 0xFF : 0);
		}
		while ((sum >>> 16) != 0) {
			sum = (sum & 0xFFFF) + (sum >>> 16);
		}
		return ~sum & 0xFFFF;
	}

	static int get16(byte[] b, int off) {
		return ((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF);
	}

	static int get32(byte[] b, int off) {
		return (get16(b, off) << 16) | get16(b, off + 2);
	}

	static void put16(byte[] b, int off, int v) {
		b[off] = (byte) (v >>> 8);
		b[off + 1] = (byte) v;
	}

	static void put32(byte[] b, int off, int v) {
		put16(b, off, v >>> 16);
		put16(b, off + 2, v);
	}
}
