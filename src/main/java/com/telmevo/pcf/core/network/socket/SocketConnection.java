package com.telmevo.pcf.core.network.socket;

import com.telmevo.commons.log.Log;
import com.telmevo.pcf.core.network.DisconnectException;
import com.telmevo.pcf.core.network.ipstack.Packet;
import com.telmevo.pcf.core.network.ipstack.TcpConnection;

/**
 ** TCP connection with ring buffers for received and sent data.
 **/
public final class SocketConnection
    extends TcpConnection
    implements ISocketConnection
{
    /**
     * These monitors are used only for wait and notify between servlet threads and the TCP stack.
     * The buffer contents are guarded by the RingBuffer lock.
     */
    private Object readLock;

    private Object closeLock;

    private Object shutdownLock;

    private Object writeLock;

    /**
     * Set by markClosing and never cleared. Once set, read returns an empty array when no data is
     * left.
     */
    private boolean closing;

    /**
     ** Buffer of received data.
     **/
    private RingBuffer reader;

    /**
     ** Buffer of data to be sent.
     **/
    private RingBuffer writer;

    /**
     * Set by shutdown; isClosing also needs an empty, fully acknowledged send buffer.
     */
    private boolean shutdownFlag;

    /**
     ** Constructor.
     ** 
     ** @param  localIp        the local IP address.
     ** @param  localPort      the local TCP port.
     ** @param  remoteIp       the remote IP address.
     ** @param  remotePort     the remote TCP port.
     **/
    public SocketConnection(int localIp, int remoteIp, int localPort, int remotePort)
    {
        super(localIp, remoteIp, localPort, remotePort);
        
        this.readLock           = new Object();
        this.closeLock          = new Object();
        this.shutdownLock       = new Object();
        this.writeLock          = new Object();
    }

    /**
     ** Reads received data, waiting once if none is available.
     ** 
     ** @return the byte array.
     **/
    public final byte[] read()
    {
        // Waits at most once. After a wake-up it reads whatever is stored, which may be nothing,
        // so callers can get an empty array.
        synchronized (this.readLock)
        {
            if (this.reader.available() == 0)
            {
                if (this.closing)
                {
                    return new byte[0];
                }

                try
                {
                    this.readLock.wait();
                }
                catch (InterruptedException e)
                {
                    Log.d("TcpConnection", e.getMessage());
                }
            }
        }

        // Reads up to 65535 bytes per call, then reopens the receive window by the space just
        // freed.
        byte[] data = this.reader.read(65535);
        this.setWindow(this.reader.freeSpace());
        
        return data;
    }

    /**
     ** Queues data for sending, waiting while the buffer is full.
     ** 
     ** @param  data    the data.
     ** @param  length  the number of bytes to send.
     **
     ** @throws  DisconnectException  if the connection is closed.
     **/
    public final void write(byte[] data, int length)
        throws DisconnectException
    {
        // An empty array returns at once, even on a closed connection.
        if (data.length == 0) 
        {
            return;
        }
        
        // State 0 counts as disconnected. A writer blocked on a full buffer throws once it wakes
        // in that state.
        if (this.getState() == 0)
        {
            throw new DisconnectException();
        }
        
        int offset = 0;
        
        while (this.getState() != 0)
        {
            synchronized (this.writeLock)
            {
                // Each pass queues what fits, then waits for setExpectedAck or shutdown to wake it.
                offset += this.writer.write(data, offset, length);

                if (offset >= length)
                {
                    return;
                }

                if (this.getState() == 0)
                {
                    break;
                }

                try
                {
                    this.writeLock.wait();
                }
                catch (InterruptedException e)
                {
                    Log.d("TcpConnection", e.getMessage());
                }
            }
        }
        
        throw new DisconnectException();
    }

    /**
     ** Stores received bytes and wakes up waiting readers.
     ** 
     ** @param  bytes  The array of bytes to be written to the ring buffer.
     **
     ** @return the number of bytes stored.
     **/
    public final int onDataReceived(byte[] bytes)
    {
        int result = this.reader.write(bytes);
        this.setWindow(this.reader.freeSpace());

        // A zero receive window requests an acknowledgement.
        if (this.getWindow() == 0)
        {
            this.setAckRequested(true);
        }

        synchronized (this.readLock)
        {
            this.readLock.notifyAll();
        }
        
        return result;
    }

    /**
     * Must run before read, write or onDataReceived, all of which use the buffers. Each buffer
     * holds up to 20480 bytes.
     */
    public final void initBuffers()
    {
        this.reader = new RingBuffer();
        this.writer = new RingBuffer();

        this.reader.allocate(20480);
        this.writer.allocate(20480);
    }

    public final void close()
    {
        // Order matters: base close first, then readers are woken, then writers via shutdown.
        super.close();
        this.markClosing();
        this.shutdown();
    }

    /**
     ** Drops acknowledged bytes from the send buffer and wakes up waiting writers.
     ** 
     ** @param  expectedAck  the new expected acknowledgement number.
     **/
    public final void setExpectedAck(int expectedAck)
    {
        // The delta is taken before the base value changes. Example: the expected ack moves from
        // 1000 to 1500, so 500 sent bytes leave the send buffer.
        int expectedAckDelta = expectedAck - this.getExpectedAck();
        super.setExpectedAck(expectedAck);

        // The writer is null before initBuffers. A zero or negative delta drops nothing.
        if ((this.writer != null) && (expectedAckDelta > 0))
        {
            this.writer.skip(expectedAckDelta);
            
            synchronized (this.writeLock)
            {
                this.writeLock.notifyAll();
            }
        }

        // Every update pushes the retransmit deadline 5 seconds ahead.
        this.setRetransmitDeadline(System.currentTimeMillis() + 5000L);
    }

    public final boolean hasStreamData()
    {
        return this.writer.hasUnread();
    }

    public final boolean isClosing()
    {
        // True only when not aborted, shutdown was requested, and everything queued has been sent
        // and acknowledged.
        return (this.isAborted() == false) && 
               (this.shutdownFlag == true) && 
               (this.writer.available() == 0) && 
               (this.writer.hasUnread() == false);
    }

    /**
     ** 
     ** @return the next packet.
     */
    public final Packet pollPacket()
    {
        return this.nextPacket(this.writer);
    }

    public final void markClosing()
    {
        this.closing = true;
        
        synchronized (this.readLock)
        {
            this.readLock.notifyAll();
        }
        
        synchronized (this.closeLock)
        {
            this.closeLock.notifyAll();
        }
    }

    public final boolean isMarkedClosing() {
        return closing;
    }

    public final boolean isShutdown()
    {
        return this.shutdownFlag;
    }

    /**
     * Wakes blocked writers so they recheck the connection state.
     */
    public final void shutdown()
    {
        this.shutdownFlag = true;
        
        synchronized (this.shutdownLock)
        {
            this.shutdownLock.notifyAll();
        }
        
        synchronized (this.writeLock)
        {
            this.writeLock.notifyAll();
        }
    }
}
