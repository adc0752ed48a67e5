package com.telmevo.pcf.core;

import com.telmevo.commons.build.IVersionable;

/**
 * Describes the version build info.
 */
public final class VersionInfo implements IVersionable {

	/**
	 * Constructor. An instance of {@link VersionInfo}.
	 */
	public VersionInfo() {
	}

	@Override
	public final String[] getVersion() {
		// Returns exactly one entry. PcfManagerImpl passes only the first element to the stack.
		return new String[]{(new StringBuffer())
			.append("PCF SDK: 2.0.")
			.append("249").append(".")
			.append("63422")
			.append("-R")
			.toString()
		};
	}
}
