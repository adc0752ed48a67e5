package com.telmevo.pcf.core.network.socket;

import com.telmevo.pcf.core.network.DisconnectException;

/**
 * Byte channel whose read and write may block while waiting for the peer or for buffer space.
 */
public interface ISocketChannel
{
    public boolean isShutdown();
    
    public void shutdown();
    
    /**
     ** 
     ** @param  bytes   the bytes.
     ** @param  length  the length.
     ** 
     ** @throws DisconnectException
     **/
    public void write(byte[] bytes, int length)
    	throws DisconnectException;
    
    public int getRemotePort();
    
    public void abort();
    
    /**
     ** 
     ** @return the bytes.
     */
    public byte[] read();
}
