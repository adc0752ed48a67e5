package com.telmevo.pcf.core;

import com.telmevo.commons.event.IEventRegistrar;

/**
 * Receives the life cycle calls of the PCF manager.
 */
public interface LinkLifecycle extends IEventRegistrar {
	/**
	 * Called when the manager is initialized.
	 */
	void onStart();
	
	/**
	 * Called when the manager is cleaned up.
	 */
	void onStop();
}
