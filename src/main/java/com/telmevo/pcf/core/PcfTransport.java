package com.telmevo.pcf.core;

import com.telmevo.commons.event.IEventListener;
import com.telmevo.pcf.core.network.http.servlet.IPcfHttpServlet;
import com.telmevo.pcf.core.network.socket.SocketServerEndpoint;
import com.telmevo.pcf.core.network.socket.servlet.IPcfSocketServlet;

import java.io.IOException;
import java.util.Hashtable;

/**
 * <p>
 * Transport for the messaging operations between the client and the server/peer. The messaging
 * operations are performed through <i>http</i> and <i>socket</i> servlets.
 * </p>
 * 
 */
public interface PcfTransport {
  /**
   * <p>
   * Starts the transport.
   * </p>
   * 
   * @throws IOException
   *           If the transport could not be started.
   */
  void start() throws IOException;

  /**
   * <p>
   * Registers the event listener to the transport.
   * </p>
   * 
   * @param listener
   *          The object implementing <code>IEventListener</code> interface.
   */
  void setEventListener(IEventListener listener);

  /**
   * <p>
   * Sets <code>StreamConnection</code> object
   * </p>
   * 
   * @param connection
   *          The stream connection of the link.
   */
  void setConnection(StreamConnection connection);

  /**
   * <p>
   * Binds the <code>IPcfHttpServlet</code> servlet with the URI.
   * </p>
   * 
   * @param servlet
   *          An instance of <code>IPcfHttpServlet</code> servlet.
   * @return Registration status: <code>true</code> on success, else <code>false</code>.
   */
  boolean registerHttpServlet(IPcfHttpServlet servlet);

  /**
   * <p>
   * Unbinds the servlet with the URI.
   * </p>
   * 
   * @param uri
   *          The URI value against which the servlet is bound.
   * @return <code>true</code> on success; else <code>false</code>.
   */
  boolean unregisterServlet(String uri);

  /**
   * <p>
   * Returns the socket connection for the specified socket URL.
   * </p>
   * 
   * @param peerSocketURL
   *          The URL for the peer socket.
   * @return The <code>SocketServerEndpoint</code> object which is used for the communication.
   */
  SocketServerEndpoint getSocketConnection(String peerSocketURL);

  /**
   * <p>
   * Stops the transport.
   * </p>
   */
  void stop();

  /**
   * <p>
   * Returns the <code>IPcfHttpServlet</code> bound to the given URI.
   * </p>
   * 
   * @param uri
   *          The URI against which the PCF servlet was registered.
   * @return The <code>IPcfHttpServlet</code> object, bound against the specified <code>uri</code>.
   * @throws UnregisteredException
   *           When no <code>IPcfHttpServlet</code> is registered for the specific URI.
   */
  public IPcfHttpServlet getHttpServlet(String uri) throws UnregisteredException;

  /**
   * <p>
   * Registers the internal servlets and the socket services of the settings.
   * </p>
   */
  void registerInternalServlets();

  /**
   * <p>
   * Retrieves the socket servlet bound to the given <code>socketUrl</code>.
   * </p>
   * 
   * @param socketUrl
   *          Unique string bound with this socket.
   * @return Instance of <code>IPcfSocketServlet</code>.
   */
  IPcfSocketServlet getSocketServlet(String socketUrl);

  /**
   * <p>
   * Closes the transport.
   * </p>
   */
  void close();

  /**
   * <p>
   * Returns the registered socket services.
   * </p>
   * 
   * @return The registered socket services.
   */
  Hashtable getSocketServices();

}
