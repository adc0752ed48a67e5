/*
 * Round-trips an object through Java serialization and Base64 so it fits in a preference string.
 * saveObjectToPref writes it and getSerializePref reads it back, and both log a failure and go on
 * instead of throwing.
 */
package com.obdaren.UconnectAccess.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import android.content.SharedPreferences;
import android.util.Base64;

import com.obdaren.UconnectAccess.config.Log;

/**
 * Keeps a Serializable value in the preferences as a Base64 String under its key.
 */
public class SerializeUtil {

	private static final String TAG = "SerializeUtil";

	public static void saveObjectToPref(Object value, String key, SharedPreferences pref) {
		// A null value removes the key, so a later read of it returns null.
		if (value == null) {
			pref.edit().remove(key).commit();
			return;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(value);
			out.close();
			// NO_WRAP keeps the text on one line, and the read side decodes it with the same flag.
			pref.edit().putString(key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)).commit();
		} catch (Exception e) {
			Log.e(TAG, "saveObjectToPref " + key, e);
		}
	}

	public static Object getSerializePref(String key, SharedPreferences pref) {
		String text = pref.getString(key, null);
		if (text == null) {
			return null;
		}
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP)));
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "getSerializePref " + key, e);
			// A stored text that cannot be decoded or read back gives null, the same as a missing
			// key.
			return null;
		}
	}
}
