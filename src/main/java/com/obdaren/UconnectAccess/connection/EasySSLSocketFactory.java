package com.obdaren.UconnectAccess.connection;

/**
 * The type of a field LayoutGenerator declares and never uses; it does no work. TLS connections
 * use the platform's verifying socket factories.
 */
public class EasySSLSocketFactory {
}
