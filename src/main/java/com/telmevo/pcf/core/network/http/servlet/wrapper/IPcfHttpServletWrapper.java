package com.telmevo.pcf.core.network.http.servlet.wrapper;

import java.util.Vector;

/**
 * Gives access to a configured set of HTTP servlets as a raw Vector.
 */
public interface IPcfHttpServletWrapper
{
    /**
     ** Returns all configured HTTP servlets.
     **/
    public Vector getPcfHttpServlets();
}
