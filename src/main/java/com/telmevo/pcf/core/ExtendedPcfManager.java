/*
 * Manager contract that adds a session refresh to IPcfManager.
 */
package com.telmevo.pcf.core;

public interface ExtendedPcfManager extends IPcfManager
{

    void refreshSession();

}
