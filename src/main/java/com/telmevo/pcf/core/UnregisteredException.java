/*
 * Checked exception with a fixed message; PcfStackControl reuses one shared instance.
 */
package com.telmevo.pcf.core;

public final class UnregisteredException extends Exception {

	private static final long serialVersionUID = 6856328822074731215L;

	public UnregisteredException() {
		super("Device unregistered.");
	}
}
