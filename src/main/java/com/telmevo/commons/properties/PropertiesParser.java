/*
 * Parses a byte stream of key/value lines into a Hashtable one byte at a time: a key ends at the
 * first '=' or space, '#' drops the rest of the line, and CR or LF stores the pending pair as
 * trimmed text. A later duplicate key replaces the earlier one.
 */
package com.telmevo.commons.properties;

import com.telmevo.commons.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class PropertiesParser {

	public static Hashtable parse(InputStream inputStream) throws IOException {

		if (inputStream == null) {
			throw new IOException("Null InputStream.");
		}

		Hashtable properties = new Hashtable();

		ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		int c;
		boolean ignore = false;
		String key = null;
		boolean incomingKey = true;

		while ((c = inputStream.read()) != -1) {
			if (!ignore) {
				if (c == '#') {
					if (incomingKey && (buffer.size() > 0)) {
						key = new String(buffer.toByteArray()).trim();
						buffer.reset();
					}

					ignore = true;
				} else if (incomingKey && ((c == '=') || (c == ' '))) {
					key = new String(buffer.toByteArray()).trim();

					if (key.length() == 0) {
						throw new IOException("Null key is not allowed.");
					}

					buffer.reset();
					incomingKey = false;
				} else {
					// Spaces and '=' right after the separator are skipped, so "k = v" gives key
					// "k" and value "v".
					if (!(((buffer.size() == 0)) && ((c == ' ') || (c == '=')))) {
						buffer.write(c);
					}
				}
			}

			// In "k=v\r\n", '\r' stores k, and '\n' then only sees an empty buffer, so CRLF adds
			// no entry.
			if ((c == '\r') || (c == '\n')) {
				if (incomingKey) {
					key = new String(buffer.toByteArray()).trim();
					if (key.length() == 0) {
						key = null;
					}
				}

				if (key != null) {
					String value = new String(buffer.toByteArray()).trim();
					Log.d("PropertiesParser", key + ": " + value);
					properties.put(key, value);
					key = null;
				}

				// done
				buffer.reset();
				ignore = false;
				incomingKey = true;
			}
		}

		// empty last value
		if (buffer.size() > 0) {
			if (incomingKey) {
				String value = new String(buffer.toByteArray()).trim();
				if (value.length() > 0) {
					Log.d("PropertiesParser", value + ": ");
					properties.put(value, "");
				}
			} else {
				String value = new String(buffer.toByteArray()).trim();
				Log.d("PropertiesParser", key + ": " + value);
				properties.put(key, value);
			}
		}

		buffer.close();

		return properties;
	}
}
