package com.telmevo.pcf.pal.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import com.telmevo.commons.log.Log;
import com.telmevo.pcf.core.DeviceUnavailableException;
import com.telmevo.pcf.core.PcfDevice;
import com.telmevo.pcf.core.StreamConnection;
import com.telmevo.pcf.core.config.PcfConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Bluetooth RFCOMM based <B>PcfDevice</B> implementation.
 */
public final class BluetoothLink implements PcfDevice {
   
    private final BluetoothAdapter adapter;
    private BluetoothServerSocket serverSocket;
    private BluetoothConnection connection;
    private String serviceName;
    private UUID serviceUuid;
    
    /**
     * Create an instance.
     * @param config key-value properties
     * @throws DeviceUnavailableException if Bluetooth is null or not available.
     * @throws IllegalArgumentException for invalid uuid
     */
    public BluetoothLink(PcfConfig config) throws DeviceUnavailableException {
        adapter = BluetoothAdapter.getDefaultAdapter();
        serverSocket = null;
        connection = null;
        
        // The factory catches this exception and goes on without a Bluetooth link.
        if (adapter == null) {
            throw new DeviceUnavailableException("BluetoothAdapter.getDefaultAdapter returned null");
        }

        serviceName = (String) config.getValue("PCF_SERVICE_NAME");
        
        // Defaults apply when the configuration lacks PCF_SERVICE_NAME or ANDROID_BT_UUID.
        if (serviceName == null) {
            serviceName = "Peer Communication Framework";
        }
        
        String uuidString = (String) config.getValue("ANDROID_BT_UUID");
        
        if (uuidString == null) {
            uuidString = "00001101-0000-1000-8000-00805F9B34FB";
        }
        
        // UUID.fromString throws IllegalArgumentException for a malformed string. It leaves the
        // constructor uncaught, since the factory only catches DeviceUnavailableException.
        serviceUuid = UUID.fromString(uuidString);        
    }
    
    /**
     * Get the bluetooth device identifier.
     * @return bluetooth address of the connected device, or null if not connected
     */
    public final String getDeviceUniqueId() { 
        // This reflects the last accepted connection and is null again after disconnect.
        return (connection != null) ? connection.getDeviceAddress() : null;
    }

    public final String getDeviceName() { 
        // "???" stands for the name when no device is connected.
        return (connection != null) ? connection.getDeviceName() : "???";
    }
    
    /**
     * Check if the bluetooth adapter is enabled.
     * @return <B>true</B> if it is available for use or <B>false</B> if it is not available.
     */
    public final boolean isAvailable() {
        return (adapter != null) ? adapter.isEnabled() : false;
    }
    
    /**
     * Create a bluetooth listener of the service uuid and name.
     * @throws IOException along with listener creation error report.
     */
    public final void connect() throws IOException {
        if (adapter == null) { throw new IOException("BluetoothAdapter not defined"); }
        // serverSocket is assigned only when the listener is created; on failure the previous
        // value stays.
        try { serverSocket = adapter.listenUsingRfcommWithServiceRecord(this.serviceName, this.serviceUuid); }
        catch(IOException e) { throw e; }
    }
    
    /**
     * Wait for and open a connection with the listener.
     * @return the created and opened BluetoothConnection.
     * @throws IOException along with connection creation error report.
     */
    public final StreamConnection openConnection() throws IOException {
        // connect must succeed first. Without a server socket, all state is cleared before the
        // exception.
        if (this.serverSocket == null) { disconnect(); throw new IOException("Not open (serverSocket is null)"); }
        // Any failure here closes both the connection and the server socket, so connect must be
        // called again before the next openConnection.
        try { 
            // accept blocks until a remote device connects or the server socket is closed.
            BluetoothSocket socket = serverSocket.accept(); 
            connection = new BluetoothConnection(socket);
            return connection;
        } 
        catch(IOException e) { disconnect(); throw e; }
    }
    
    /**
     * Closes the connection and the server socket if they exist.
     */
    public final void disconnect() {
        // Each reference is set to null even when its close fails, so a second call does nothing.
        synchronized (this) {
            if (connection != null) {
                try { connection.close(); }    
                catch(IOException e) { 
                    Log.e("PCF_BluetoothLink", "close(): " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
                connection = null;
            }

            if (serverSocket != null) {
                try { serverSocket.close(); }
                catch(IOException e) {
                    Log.e("PCF_BluetoothLink", "close serverSocket: " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
                serverSocket = null;
            }
        }
    }

    /**
     * The Bluetooth socket based device connection implementation.
     */
    private final class BluetoothConnection implements StreamConnection {
        
        private BluetoothLink owner;
        private BluetoothSocket socket;
        private String deviceAddress;
        private String deviceName;
    
        /**
         * Create a new connection.
         * @param socket the system generated socket reference.
         */
        public BluetoothConnection(BluetoothSocket socket) {
            owner = BluetoothLink.this;
            this.socket = null;
            this.deviceName = "???";
            this.socket = socket;
            // The address and name are read once here, replacing the placeholder name with
            // whatever the remote device reports.
            this.deviceAddress = socket.getRemoteDevice().getAddress();
            this.deviceName = socket.getRemoteDevice().getName();
        }
        
        /** 
         * Open an InputStream for the socket.
         * @throws IOException error in creation.
         */
        public final InputStream openInputStream() throws IOException { return socket.getInputStream(); }

        /** 
         * Open an OutputStream for the socket.
         * @throws IOException error in creation.
         */
        public final OutputStream openOutputStream() throws IOException { return this.socket.getOutputStream(); }
        
        /**
         * Closes the socket but only if it wasn't previously closed.
         * @throws IOException error in closing the reference.
         */
        public final void close() throws IOException {
            // Closing twice is harmless, because the socket reference is cleared after the first
            // close.
            synchronized (this) {
                if (socket != null) {
                    socket.close();
                    socket = null;
                }
            }
        }

        public String getDeviceName() {
            return deviceName;
        }
        
        public String getDeviceAddress() {
            return deviceAddress;
        }
    }
}
