/*
 * Marks socket connections as channels, adding nothing to ISocketChannel.
 */
package com.telmevo.pcf.core.network.socket;

public interface ISocketConnection
    extends ISocketChannel
{
}
