package com.obdaren.UconnectAccess.util;

import android.content.Context;
import android.content.Intent;

import com.obdaren.UconnectAccess.config.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Collects this app's log (logcat) and hands it to an e-mail app for sending.
 */
public class LogCollector {

	private static final String TAG = "LogCollector";

	private Context _context;
	private String _log;

	public LogCollector(Context context) {
		_context = context;
	}

	/** Reads the log; runs off the UI thread. @return true when a log was read */
	public boolean collect() {
		StringBuilder log = new StringBuilder();
		try {
			Process process = Runtime.getRuntime().exec(new String[] {"logcat", "-d", "-v", "time"});
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				log.append(line).append('\n');
			}
			reader.close();
		} catch (IOException e) {
			Log.e(TAG, "collect failed", e);
			return false;
		}
		_log = log.toString();
		return log.length() > 0;
	}

	/** Opens the chooser of e-mail apps with the preface and the collected log as the text. */
	public void sendLog(String to, String subject, String preface) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] {to});
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, preface + "\n\n" + _log);
		_context.startActivity(Intent.createChooser(intent, subject));
	}
}
