package com.telmevo.pcf.core.network.socket;

/**
 ** The socket server configuration.
 **/
public final class SocketServerConfig
{
    /**
     ** The TCP port.
     **/
    private int port;
    
    /**
     ** The target host name or IP address.
     **/
    private String host;
    
    /**
     ** The socket server name.
     **/
    private String name;
    
    /**
     ** The queue size.
     **/
    private int queueSize;
    
    /**
     ** The servlet name.
     **/
    private String servletName;
    
    /**
     ** The timeout.
     **/
    private int timeout;
    
    /**
     ** The secure flag.
     **/
    private boolean secure;
    
    /**
     ** The enable/disabled flag.
     **/
    private boolean enabled;
    
    /**
     ** Constructor.
     ** 
     ** @param  port       the TCP port.
     ** @param  host       the target host name or IP address.
     ** @param  name       the socket server name.
     ** @param  queueSize  the queue size.
     ** @param  servlet    the servlet name.
     ** @param  timeout    the timeout.
     ** @param  secure     the secure flag.
     ** @param  enabled    the enabled/disabled flag.
     **/
    public SocketServerConfig(int port, String host, String name, int queueSize, String servlet, int timeout, boolean secure, boolean enabled)
    {
        // Values are stored as given, with no range or null checks. There are no setters, so a
        // change needs a new instance.
        super();        
        this.port = port;
        // The parameter order is port, host, name; swapping host and name still compiles because
        // both are strings.
        this.name = name;
        this.host = host;
        this.queueSize = queueSize;
        // Stored only as a name; no servlet is resolved here.
        this.servletName = servlet;
        this.timeout = timeout;
        this.secure = secure;
        this.enabled = enabled;
    }
    
    /**
     ** Returns the TCP port.
     ** 
     ** @return an integer.
     **/
    public final int getPort()
    {
        return this.port;
    }
    
    /**
     ** Returns the target host name or IP address.
     ** 
     ** @return a string.
     **/
    public final String getHost()
    {
        return this.host;
    }

    /**
     ** Returns the socket server name.
     ** 
     ** @return a string.
     **/
    public final String getName()
    {
        return this.name;
    }
    
    /**
     ** Returns the queue size.
     ** 
     ** @return an integer.
     **/
    public final int getQueueSize()
    {
        return this.queueSize;
    }
    
    /**
     ** Returns the servlet name.
     ** 
     ** @return a string.
     **/
    public final String getServletName()
    {
        return this.servletName;
    }
    
    /**
     ** Returns the timeout.
     ** 
     ** @return an integer.
     **/
    public final int getTimeout()
    {
        // The unit of the timeout is not fixed by this class.
        return this.timeout;
    }
    
    /**
     ** Returns the enabled/disabled flag.
     ** 
     ** @return a boolean.
     **/
    public final boolean isEnabled()
    {
        return this.enabled;
    }
    
    /**
     ** Returns the secure flag.
     ** 
     ** @return a boolean.
     **/
    public final boolean isSecure()
    {
        return this.secure;
    }
}
