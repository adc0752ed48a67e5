/*
 * A single yes-or-no test of whether a URL is allowed.
 */
package com.telmevo.servicediscovery;

public interface UrlFilter {
    public boolean allows(String url);
}
