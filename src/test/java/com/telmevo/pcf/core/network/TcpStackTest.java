package com.telmevo.pcf.core.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import com.telmevo.pcf.core.StreamConnection;
import com.telmevo.pcf.core.net.IpUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Vector;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import standin.headunit.HeadUnit;

/**
 * The phone's IP stack over SLIP, stopped and started on the next connection while its reader still waits on the
 * old stream, as stopLink and startLink leave it until the old head unit closes its side.
 */
public class TcpStackTest {

	@Test
	public void theOldStreamEndingAfterARestartLeavesTheNextConnectionToTheNewReader() throws Exception {
		Vector addresses = new Vector();
		addresses.addElement(Integer.valueOf(IpUtils.parseIp("192.168.1.1")));
		TcpStack stack = new TcpStack(addresses, null);
		PipedOutputStream oldPeer = new PipedOutputStream();
		stack.getHandler().setConnection(connection(new PipedInputStream(oldPeer), new ByteArrayOutputStream()));
		stack.start();
		Thread oldReader = ReflectionHelpers.getField(stack, "thread");
		while (oldReader.getState() != Thread.State.TIMED_WAITING) {
			Thread.sleep(10); // until it waits on the old stream
		}
		stack.stop();

		PipedInputStream fromPhone = new PipedInputStream();
		PipedOutputStream toPhone = new PipedOutputStream();
		stack.getHandler().setConnection(connection(new PipedInputStream(toPhone), new PipedOutputStream(fromPhone)));
		stack.start();
		HeadUnit headUnit = new HeadUnit(fromPhone, toPhone);
		oldPeer.close();
		oldReader.join(10000);

		assertFalse(oldReader.isAlive());
		assertArrayEquals("ping!".getBytes("UTF-8"), headUnit.ping("ping!".getBytes("UTF-8")));
		stack.stop();
		headUnit.close();
	}

	private static StreamConnection connection(final InputStream in, final OutputStream out) {
		return new StreamConnection() {
			public InputStream openInputStream() {
				return in;
			}

			public OutputStream openOutputStream() {
				return out;
			}

			public void close() {
			}
		};
	}
}
