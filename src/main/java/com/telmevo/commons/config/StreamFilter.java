package com.telmevo.commons.config;

import java.io.IOException;
import java.io.InputStream;

/**
 * Config stream connector.
 */
public interface StreamFilter {

	// filter the specify stream.
	public InputStream filter(InputStream p_in) throws IOException;
	
}
