/*
 * Contract for a versioned table of services that resolves a string to a Service2 and accepts a
 * UrlFilter.
 */
package com.telmevo.servicediscovery;

import java.util.Hashtable;

public interface ServiceDirectory {
    public Service2 getService(String name);

    public Hashtable getServices();
    
    public void setUrlFilter(UrlFilter filter);

    public void setServices(Hashtable services);
    
    public String getVersion();
    
    public void setVersion(String version);
}
