package com.telmevo.pcf.core.network.http;

/**
 * Alias interface extending {@link IPcfHttpConnection}.
 */
public interface IPcfHttpConnectionAlias extends IPcfHttpConnection {

}
