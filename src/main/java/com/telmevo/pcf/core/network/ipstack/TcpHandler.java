package com.telmevo.pcf.core.network.ipstack;

import com.telmevo.commons.log.Log;
import com.telmevo.pcf.core.network.TcpStack;

import java.io.IOException;
import java.util.Vector;

/*
 * Server side handler of the simulated TCP connections on one port. The
 * 'real' implementation needs to override and implement the handler methods
 * in this class.
 */
public abstract class TcpHandler {

  /**
   * Source of this port's connection pool (openPort, closePort) and of the handler that sends,
   * resends and builds segments.
   */
  private TcpStack connectionFactory;

  /**
   * The source Connection Pool Manager instance.
   */
  protected ConnectionPool manager;

  /**
   * The Maximum number of connections allowed on a port.
   */
  private int maxConnections;

  /**
   * The port no to which this handler is mapped.
   */
  private int port;

  /**
   * Boolean flag to indicate whether the handler is running or not.
   */
  protected boolean running;

  /**
   * Create a Connection handler instance.
   * 
   * @param connectionFactory Tcp Connection Factory backing this connection.
   * @param port The associated port on which the service is listening to.
   */
  public TcpHandler(TcpStack connectionFactory, int port) {
    this.connectionFactory = connectionFactory;
    this.port = port;
    // Keeps the default of 4 unless setMaxConnections is called before start, because the pool is
    // sized once, when start opens the port.
    this.maxConnections = 4; // Default is 4.
  }

  /**
   * Sets the maximum number of connections allowed to connect to this handler
   * (at any given time). Note that you can only set max connection as long as
   * the handler is not running. If it's running, calling this method will
   * result in IOException.
   * 
   * @param maxConn The maximum number of connections the handler is willing to
   *        handle.
   * @throws IOException If the handler is running.
   */
  public final void setMaxConnections(int maxConn) throws IOException {
    // maxConnections is read only in start, so a change made while running would never reach the
    // open pool. The change is refused instead.
    if (running) {
      throw new IOException("Can not change max connection size when running.");
    } else {
      maxConnections = maxConn;
    }
  }

  /**
   * Closes all connections of this handler. Only done when the handler is not
   * running.
   */
  public final void cleanup() {
    // While running, the handler thread still locks and processes these connections. They are
    // closed only after stop has cleared running.
    if (running) {
      Log.w("PCF_TcpHandler", "It's not safe to cleanup when running!");
    } else if (manager != null) {
      // Cleanup all connections...
      TcpConnection[] conns = manager.getConnections();

      // The pool array can hold empty slots, so null entries are skipped.
      for (int i = 0; i < conns.length; i++) {
        if (conns[i] != null) {
          conns[i].close();
        }
      }
    }
  }

  /**
   * Sync the sequence numbers with the remote handler. Called when you receive
   * an ACK.
   * 
   * @param connection The connection which is to be synced.
   */
  public void syncSequence(TcpConnection connection) {
    // ACK rxd already previously. Since ACK is cumulative, this works...
    connection.setExpectedAck(connection.getBytesSent());
  }

  /**
   * Returns the port number to which this handler is mapped.
   * 
   * @return Port number.
   */
  public final int getPort() {
    return port;
  }

  /**
   * Check the idle timeouts and the retransmission deadline.
   * <p>
   * Important: Called from the handler thread with the connection already locked.
   * 
   * @param connection The connection whose timeouts are to be checked.
   */
  protected final void checkTimeouts(TcpConnection connection) {
    // State 0 means the connection is closed.
    if (connection.getState() != 0) {
      // One timestamp is used for both the idle check and the retransmit check in this pass.
      long timeNow = System.currentTimeMillis();
      // 300000 ms is 5 minutes without activity. An idle close takes precedence, so a connection
      // being disconnected gets no resend in the same pass.
      if ((connection.getState() != 0)
          && (timeNow - connection.getLastActivity() > 300000 /* 5 min Timeout */)) {
        // Connection idle for too long. Close it.
        Log.w("PCF_TcpHandler", "Idle Timeout.Connection closed.");
        disconnect(connection);
      } else if ((connection.getPendingPacket() != null) && (connection.getPendingPacket() != null)) {
        // Check if retransmit time has passed.
        if (timeNow > connection.getRetransmitDeadline()) {
          Log.w("PCF_TcpHandler", "Retransmission Kicked in ");
          // Needed a retransmit now...
          connectionFactory.getHandler().resend(connection);
          // Rearms the timer so the resend repeats every 5 s while a pending packet stays set. For
          // example, a resend at t=10000 sets the next deadline to 15000.
          connection.setRetransmitDeadline(timeNow + 5000);
        }
      }
    }
  }

  /**
   * Process a single connection's send queue.
   * 
   * @param connection Connection object.
   */
  protected final void processQueue(TcpConnection connection) {
    // States below 4 send nothing. Their queued packets stay queued until the state reaches 4 or
    // higher.
    if (connection.getState() >= 4) {
      // Send all queued segments...
      while (true) {
        // Drains the whole queue in one pass and stops at the first null.
        Packet packet = connection.pollPacket();
        if (packet == null) {
          break;
        }
        connectionFactory.getHandler().sendPacket(packet);
      }

      // A bare ACK goes out only while the window is non-zero. The flag is cleared first, so each
      // request produces at most one ACK.
      if ((connection.isAckRequested()) && (connection.getWindow() > 0)) {
        connection.setAckRequested(false);

        // 10 words is 40 bytes, exactly the 20-byte IP header plus the 20-byte TCP header with no
        // data.
        Packet packet = new Packet(10);
        packet.setLength(40);
        // Flag 16: ACK.
        connectionFactory.getHandler()
            .sendSegment(packet, connection, connection.getBytesSent(), 16);
      }
    }
  }

  /**
   * Stops the connection Handler. Cleans up all TCP connections and so on.
   */
  public void stop() {
    // Runs only once per start. running is cleared first so that cleanup goes ahead, and so the
    // handler thread leaves its loop after its current pass.
    if (running) {
      running = false; // Stop the handler.

      // Clean up the connections.
      cleanup();

      // At this point we can go ahead and shut down.
      if (manager != null) {
        // The pool is closed only after every connection in it has been closed.
        manager.closeAll();
      }

      // Remove the handler from the handlers list...
      connectionFactory.closePort(port);
    }
  }

  /**
   * Starts the connection Handler. The connection handler will start listening
   * for connections from the Client and will create connections and handle
   * data.
   * 
   * @throws IOException If the TCP Connection Handler fails to start.
   */
  public synchronized void start() throws IOException {
    // Synchronized and guarded, so a second start while running opens no second port and starts no
    // second thread.
    if (!running) {
      running = true;

      // The pool is sized here, using the value of maxConnections at the time start is called.
      manager = connectionFactory.openPort(port, maxConnections);

      // Set this handler as the controller for the manager.
      manager.setController(this);

      final TcpHandler handler = this;

      Thread handlerThread = new Thread(new Runnable() {
        @Override
        public final void run() {
          // running is re-read on every pass. The loop therefore ends only after the pass and
          // sleep that follow stop.
          while (handler.running) {
            // wait for connections.
            Vector conns = handler.manager.waitForConnections();

            for (int i = 0; i < conns.size(); i++) {
              TcpConnection conn = ((TcpConnection) conns.elementAt(i));

              // The connection lock is held across both calls, as checkTimeouts requires, so that
              // queue and timer state cannot change between them.
              synchronized (conn) {
                handler.processQueue(conn);

                // Check timeouts...
                handler.checkTimeouts(conn);
              }
            }

            try {
              // Pauses 100 ms between passes, so timeouts and retransmits are seen at best 100 ms
              // after they fall due.
              Thread.sleep(100);
            } catch (InterruptedException e) {
              // An interrupt is only logged. The loop keeps going while running is true.
              e.printStackTrace();
            }
          }
        }
      });

      handlerThread.start();
    }
  }

  /**
   * Simulate the local app receiving data from the remote server. The remote
   * server sends a packet, writeData is called with this data.
   * 
   * @param connection The connection on which the data was received.
   * @param data The data received.
   * @return The amount of data handled.
   */
  public abstract int writeData(TcpConnection connection, byte[] data);

  /**
   * Create and return the actual TCP connection instance.
   * 
   * @param localIp The local IP address.
   * @param remoteIp The remote IP address.
   * @param localPort The local port no.
   * @param remotePort The remote port no.
   * @return The Created Connection.
   */
  public abstract TcpConnection createConnection(int localIp, int remoteIp, int localPort, int remotePort);

  /**
   * Check if the connection is alive or not.
   * 
   * @param cnx The connection which is to be tested for 'alive'ness.
   * @return true if connection alive, false otherwise.
   */
  public abstract boolean isAlive(TcpConnection cnx);

  /**
   * Performs the actual socket close on this connection. Called when the
   * connection was idle for too long.
   * 
   * @param cnx The connection to be closed.
   */
  public abstract void disconnect(TcpConnection cnx);
}
