package com.telmevo.pcf.core;

import com.telmevo.commons.config.AuthorizationException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Managers are created from a settings stream plus either a device id or a key stream, and are
 * looked up or destroyed by device id. getPcfManager declares the unchecked NullPointerException,
 * so callers are not forced to catch it.
 */
public interface IPcfManagerFactory {

	/**
	 * Creates a PcfManager from the PcfSettings and the device unique
	 * identifier.
	 * 
	 * @param settingInputStream
	 * @param deviceUniqueId
	 * @throws AuthorizationException
	 * @throws DeviceUnavailableException
	 * @throws DuplicateEntryException
	 * @throws IOException
	 */
	IPcfManager createPcfManager(
		final InputStream settingInputStream,
		final String deviceUniqueId) throws AuthorizationException,
		DeviceUnavailableException, DuplicateEntryException, IOException;

	/**
	 * Creates a PcfManager from the PcfSettings and the keys.
	 * 
	 * @param settingInputStream
	 * @param keysInputStream
	 * @param keysContents
	 * @throws DeviceUnavailableException
	 * @throws AuthorizationException
	 * @throws DuplicateEntryException
	 * @throws IOException
	 */
	IPcfManager createPcfManager(
		final InputStream settingInputStream,
		final InputStream keysInputStream, final Hashtable keysContents)
		throws DeviceUnavailableException, AuthorizationException,
		DuplicateEntryException, IOException;

	/**
	 * Returns the PcfManager of the given device.
	 * 
	 * @param deviceUniqueId
	 */
	IPcfManager getPcfManager(final String deviceUniqueId) throws NullPointerException;

	/**
	 * Destroys the PcfManager of the given device.
	 * 
	 * @param deviceUniqueId
	 */
	void destroyPcfManager(final String deviceUniqueId);

}
