package com.telmevo.pcf.core.network.socket;

import com.telmevo.commons.log.Log;
import com.telmevo.commons.xml.XmlWriter;
import com.telmevo.pcf.core.PcfTransport;
import com.telmevo.pcf.core.network.TcpStack;
import com.telmevo.pcf.core.network.ipstack.TcpConnection;
import com.telmevo.pcf.core.network.ipstack.TcpHandler;
import com.telmevo.pcf.core.network.socket.servlet.IPcfSocketServlet;

import java.io.IOException;

/**
 ** TCP handler that passes accepted connections to a socket servlet.
 **/
public final class SocketServerEndpoint
    extends TcpHandler
{
    /**
     ** The socket server name.
     **/
    private String serverName;
    
    /**
     ** The name of the servlet handling the connections.
     **/
    private String servletName;
    
    /**
     ** Registry used to look up the servlet.
     **/
    private PcfTransport servletRegistry;
    
    /**
     * Serializes the creation and start of handler threads across connections.
     */
    private Object servletLock;
   
    /**
     ** The active flag.
     **/
    private boolean active;

    /**
     ** Constructor.
     ** 
     ** @param  tcpStack          The TCP stack.
     ** @param  serverPort        The TCP port.
     ** @param  servletRegistry   registry used to look up the servlet.
     ** @param  serverName        the socket server name.
     ** @param  servletName       the servlet name.
     ** @param  destinationHost   the target host.
     ** @param  destinationPort   the target port.
     ** @param  secure            the SSL flag.
     ** @param  active            the active flag.
     **/
    public SocketServerEndpoint(TcpStack tcpStack, int serverPort, PcfTransport servletRegistry, String serverName, String servletName, String destinationHost, int destinationPort, boolean secure, boolean active)
    {
        super(tcpStack, serverPort);
        
        this.serverName = serverName;
        this.servletName = servletName;
        this.servletLock = new Object();
        this.servletRegistry = servletRegistry;
        this.active = active;
        // Target host, port and SSL flag are read when each handler thread runs, so the setters
        // affect connections whose thread has not yet started.
        this.targetHost = destinationHost;
        this.targetPort = destinationPort;
        this.useSsl = secure;
    }

    /**
     ** Sets up the buffers of a new connection and hands it to the servlet on a new thread.
     ** 
     ** @param  connection  the TCP connection.
     **/
    public final void syncSequence(TcpConnection connection)
    {
        // Base setup runs first. The buffers are then created before the servlet or writeData can
        // touch them.
        super.syncSequence(connection);
        
        Log.d("SocketServer", "Establish Socket Server: " + serverName + " @ RemotePort: " + connection.getRemotePort());
        
        // The cast holds because createConnection only makes SocketConnection instances.
        final SocketConnection socketConnection = (SocketConnection) connection;
        socketConnection.initBuffers();
        
        // The servlet is looked up for each connection, so it is resolved by name at connect time.
        final IPcfSocketServlet servlet = servletRegistry.getSocketServlet(servletName);
        
        if (servlet != null)
        {
            synchronized (servletLock)
            {
                // Each connection gets its own thread, so a blocking read or write in the servlet
                // does not stall the TCP handler.
                Thread connectionHandlerThread = new Thread(
                    new Runnable()
                    {
                        public final void run()
                        {                            
                            Log.i("SocketServer", "TargetHost: " + targetHost + "; TargetPort" + targetPort + "; ssl: " + useSsl);
                            servlet.onConnection(socketConnection, targetHost, targetPort, useSsl);
                        }
                    }
                 );
                 connectionHandlerThread.start();
             }            
         }
         else
         {
             // With no servlet under this name, the connection is aborted rather than left open.
             socketConnection.abort();
         }
     }

    /**
     ** 
     ** @param  connection  the TCP connection.
     **/
    public final boolean isAlive(TcpConnection connection)
    {
        Log.d("SocketServer", "passiveClose");
        boolean result;
        
        // States below 4 count as alive. From state 4 on, the connection is marked closing, which
        // wakes blocked readers. It then stays alive until shutdown was requested and the send
        // buffer is drained.
        if (connection.getState() < 4)
        {
            result = true;
        }
        else
        {
            ((SocketConnection) connection).markClosing();
            result = connection.isClosing();
        }
          
        return result;
    }

    /**
     ** Passes received data to the connection; once it is closing, the data is discarded.
     ** 
     ** @param  connection  the TCP connection.
     ** @param  data        the received data.
     **/
    public final int writeData(TcpConnection connection, byte[] data)
    {
        SocketConnection socketConnection = (SocketConnection) connection;
        
        // Once closing, all bytes are reported as accepted but are dropped.
        return socketConnection.isMarkedClosing() ? data.length : socketConnection.onDataReceived(data);
    }
    
    /**
     ** Closes a reset connection and notifies the servlet.
     ** 
     ** @param  connection  the TCP connection.
     **/
    public final void disconnect(TcpConnection connection)
    {
        SocketConnection socketConnection;
        
        Log.w("SocketServer", "Connection reset. Socket Server: " + this.serverName + " @ RemotePort: " + connection.getRemotePort());
        // Closing first marks the connection closing and shut down, which wakes any blocked reader
        // or writer before the servlet is told.
        connection.close();
        
        socketConnection = (SocketConnection) connection;
        
        IPcfSocketServlet servlet = servletRegistry.getSocketServlet(servletName);
        
        if (servlet != null)
        {
            servlet.onDisconnection(socketConnection);
        }
    }

    /**
     ** Creates a new connection.
     ** 
     ** @param  localIp        the local IP address.
     ** @param  localPort      the local TCP port.
     ** @param  remoteIp       the remote IP address.
     ** @param  remotePort     the remote TCP port.
     ** 
     ** @return the <code>TcpConnection</code>.
     **/
    public final TcpConnection createConnection(int localIp, int remoteIp, int localPort, int remotePort)
    {
        return new SocketConnection(localIp, remoteIp, localPort, remotePort);
    }
    
    /**
     * Only a running server is stopped; a repeated call does nothing.
     */
    public final void stop()
    {
        if (this.running)
        {
            super.stop();
        }
    }

    /**
     ** Starts the server only if it is active and not already running.
     **/
    public final synchronized void start()
        throws IOException
    {
        // An inactive endpoint is never started, and setActive(true) alone does not start it.
        if (this.running == false && this.active)
        {
            super.start();
        }
    }

    public final synchronized boolean isActive()
    {
        return this.active;
    }
    
    public final synchronized void setActive(boolean state)
    {
        this.active = state;
    }
    
    /**
     * Package-visible; the handler thread reads these when it runs.
     */
    String targetHost;
    
    int targetPort;
    
    boolean useSsl;

    public final void setTargetHost(String host)
    {
        this.targetHost = host;
    }
    
    public final void setTargetPort(int port)
    {
        this.targetPort = port;
    }

    public final int getTargetPort()
    {
        return this.targetPort;
    }
    
    public final void setUseSsl(boolean ssl)
    {
        this.useSsl = ssl;
    }

    /**
     ** 
     ** @return the service description.
     **/
    public final Object describe()
    {
        // Yields a Service element with Name and Active children.
        StringBuffer sb = new StringBuffer();
        XmlWriter writer = new XmlWriter(sb);
        writer.startElement("Service");
        writer.writeElement("Name", this.serverName);
        writer.writeElement("Active", String.valueOf(isActive()));
        writer.endElement();
        
        return sb.toString();
    }
}
