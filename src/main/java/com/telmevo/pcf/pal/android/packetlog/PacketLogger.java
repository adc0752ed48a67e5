/*
 * Records packets handed to the PacketListener callbacks into a binary log, either a file under
 * external storage or a TCP socket, but only when an auth properties file permits it. onStart
 * reads that file through RsaConfigDecryptor, checks its expiry, opens the output and writes a
 * fixed header. onData appends one record per packet while started, and onStop closes everything
 * and resets the state. All three methods are synchronized and share the started flag, the stream
 * and the byte count, so onData writes nothing before a successful onStart or after onStop.
 */
package com.telmevo.pcf.pal.android.packetlog;

import android.os.Environment;

import com.telmevo.commons.log.Log;
import com.telmevo.commons.properties.PropertiesParser;
import com.telmevo.commons.text.StringUtils;
import com.telmevo.crypto.RsaConfigDecryptor;
import com.telmevo.pcf.core.network.ipstack.PacketListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

public final class PacketLogger implements PacketListener {
	/**
	 * Fixed 24-byte preamble written at the start of every output, whether file or socket, and
	 * counted in bytesWritten.
	 */
	private final static byte[] header = {(byte) 0xA1, (byte) 0xB2, (byte) 0xC3, (byte) 0xD4, 0x00, 0x02, 0x00, 0x04, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x40, 0x00, 0x00, 0x00, 0x00, (byte) 0x93};

	private boolean started;
	private OutputStream output;
	private Socket socket;
	private String filePath;
	/**
	 * Bytes in the current output including the header; compared with maxFileSize to decide when
	 * to split.
	 */
	private long bytesWritten;
	/**
	 * Suffix of the current split file; 0 means the first, unsuffixed file.
	 */
	private int fileIndex;
	private long maxFileSize;

	/**
	 * kk gives hours 1 to 24; the stamp names the first log file.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_kkmmss.SSS");

	@Override
	public synchronized void onStart() {
		// Calls made while already started are ignored, so an open output is never replaced.
		if (!started) {
			Log.d(PacketLogger.class.getSimpleName(), "init");

			String expiryTimeString;
			String maxFileSizeString;
			String recordModule;
			String socketHost;
			String socketPort;
			String folderFullPath;
			Hashtable<String, String> properties;
			long now;
			long timeToExpire;
			int port;
			String fileName;
			File authFile;
			File path;
			File pathInfo;
			InputStream input = null;

			try {
				// Prefer the auth file on external storage, otherwise fall back to the bundled resource
				authFile = new File(Environment.getExternalStorageDirectory() + "/pcfsdk/telmevoDebug.auth");
				if (authFile.exists() && authFile.isFile()) {
					input = new FileInputStream(authFile);
					Log.i(PacketLogger.class.getSimpleName(), "Trying to read packet log auth file from SD card.");
				} else {
					input = getClass().getResourceAsStream("/telmevoDebug.auth");
					Log.i(PacketLogger.class.getSimpleName(), "Trying to read packet log auth file from resource file.");
				}

				// With no auth source, logging stays off; every early return below also leaves
				// started false.
				if (input == null) {
					return;
				}

				properties = PropertiesParser.parse(new RsaConfigDecryptor().filter(input));

				expiryTimeString = properties.get("EXPIRY_TIME");
				if (StringUtils.isEmpty(expiryTimeString)) {
					Log.w(PacketLogger.class.getSimpleName(), "Packet log auth expiry time is missing.");
					return;
				}

				if (!StringUtils.isDigits(expiryTimeString)) {
					Log.w(PacketLogger.class.getSimpleName(), "Packet log auth expiry time is not numeric.");
					return;
				}

				now = System.currentTimeMillis();
				// EXPIRY_TIME is an absolute time in epoch milliseconds; now 1000 with EXPIRY_TIME
				// 5000 leaves 4000 ms, which passes both checks.
				timeToExpire = Long.parseLong(expiryTimeString) - now;
				if (timeToExpire <= 0) {
					Log.w(PacketLogger.class.getSimpleName(), "Packet log auth expiry time expired.");
					return;
				}

				if (timeToExpire > 7 * 24 * 60 * 60 * 1000) {// 7 days
					Log.w(PacketLogger.class.getSimpleName(), "Packet log auth expiry time invalid.");
					return;
				}

				maxFileSizeString = properties.get("MAX_FILE_SIZE");
				// An absent size selects the 1GB default, while a present one must be a non-zero
				// integer.
				if (StringUtils.isEmpty(maxFileSizeString)) {
					maxFileSize = 1024 * 1024 * 1024;// 1GB
				} else if (!StringUtils.isNonZeroInteger(maxFileSizeString)) {
					Log.w(PacketLogger.class.getSimpleName(), "Max file size is not nature numberic.");
					return;
				} else {
					maxFileSize = Long.parseLong(maxFileSizeString);
				}

				recordModule = properties.get("RECORD_MODULE");
				fileName = "/Packet_" + dateFormat.format(new Date()) + ".pkl";
				// Any RECORD_MODULE other than socket, including a missing one, selects file mode.
				if ("socket".equals(recordModule)) {
					socketHost = properties.get("SOCKET_HOST");
					if (StringUtils.isEmpty(socketHost)) {
						Log.w(PacketLogger.class.getSimpleName(), "Socket host is missing.");
						return;
					}
					socketPort = properties.get("SOCKET_PORT");
					if (StringUtils.isEmpty(socketPort)) {
						Log.w(PacketLogger.class.getSimpleName(), "Socket port is missing.");
						return;
					}
					if (!StringUtils.isNonZeroInteger(socketPort)) {
						Log.w(PacketLogger.class.getSimpleName(), "Socket host is not nature numberic.");
						return;
					}
					port = Integer.parseInt(socketPort);
					socket = new Socket(socketHost, port);
					output = socket.getOutputStream();
				} else {
					folderFullPath = properties.get("FOLDER_FULL_PATH");
					if (StringUtils.isEmpty(folderFullPath)) {
						Log.w(PacketLogger.class.getSimpleName(), "Path is missing.");
						return;
					}

					// The configured folder is joined directly after the external storage root.
					folderFullPath = Environment.getExternalStorageDirectory() + folderFullPath;
					path = new File(folderFullPath);
					if (!path.exists()) {
						path.mkdirs();
					}

					pathInfo = new File(folderFullPath + fileName);
					output = new FileOutputStream(pathInfo);
					// filePath is set only in file mode; onData relies on a non-null filePath to
					// allow splitting.
					filePath = folderFullPath + fileName;
					fileIndex = 0;
				}
				output.write(header);
				bytesWritten = header.length;
				// started turns true only after the header is written, so a failed open or write
				// leaves onData inert.
				started = true;
			} catch (FileNotFoundException fnfEx) {
				Log.w(PacketLogger.class.getSimpleName(), fnfEx.toString());
			} catch (IOException ioEx) {
				Log.w(PacketLogger.class.getSimpleName(), ioEx.toString());
			} finally {
				if (input != null) {
					try {
						input.close();
					} catch (IOException ioEx) {
					}
				}
			}
		}
	}

	@Override
	public synchronized void onStop() {
		if (started) {
			Log.d(PacketLogger.class.getSimpleName(), "cleanup");

			if (output != null) {
				try {
					output.close();
				} catch (IOException ioEx) {
				}

				output = null;
			}

			if (socket != null) {
				try {
					socket.close();
				} catch (IOException ioEx) {
				}

				socket = null;
			}

			// Resetting these lets a later onStart begin a fresh log.
			filePath = null;
			bytesWritten = 0;
			fileIndex = 0;
			started = false;
		}
	}

	@Override
	public synchronized void onData(byte[] data, int dataLen, boolean inbound) {
		long now;
		long seconds;
		long miliSeconds;
		byte[] secondsByte;
		byte[] miliSecondsByte;
		byte[] lengthByte;
		File packetFile;

		if (started) {
			// Null data and lengths that are zero, negative or larger than the array are rejected
			// before anything is written.
			if (data == null || dataLen > data.length || dataLen <= 0) {
				Log.w(PacketLogger.class.getSimpleName(), "Invalid data.");
			} else {
				now = System.currentTimeMillis();
				try {
					// Time
					seconds = now / 1000;
					// Splits the time into whole seconds and a remainder; now 5123 gives seconds 5
					// and miliSeconds 123.
					miliSeconds = (now) - (1000 * seconds);
					secondsByte = ByteBuffer.allocate(8).putLong(seconds).array();
					// Bytes 4 to 7 of the big-endian long are its low 32 bits, so each time field
					// takes four bytes.
					for (int i = 4; i < secondsByte.length; i++)
						output.write(secondsByte[i]);

					miliSecondsByte = ByteBuffer.allocate(8).putLong(miliSeconds).array();
					for (int i = 4; i < miliSecondsByte.length; i++)
						output.write(miliSecondsByte[i]);

					// Data len
					lengthByte = ByteBuffer.allocate(4).putInt(dataLen + 1).array();
					// The length counts dataLen plus one flag byte and is written twice; dataLen
					// 100 writes 101 in both fields.
					output.write(lengthByte);
					output.write(lengthByte);

					// Flag
					if (inbound) {
						// 0 marks inbound, 1 outbound.
						output.write(0x00);
					} else {
						output.write(0x01);
					}

					// Data
					output.write(data, 0, dataLen);
					output.flush();
					// 17 is the fixed per-record overhead: four second bytes, four millisecond
					// bytes, two four-byte lengths and the flag byte.
					bytesWritten += (16 + 1);
					bytesWritten += dataLen;
					// The check runs after the record is written, so a file can exceed maxFileSize
					// by up to one record.
					if (bytesWritten >= maxFileSize) {
						Log.d(PacketLogger.class.getSimpleName(), "splitFile");
						// In socket mode filePath is null, so the stream is never split and
						// bytesWritten keeps growing.
						if (filePath != null) {
							fileIndex++;
							if (output != null) {
								try {
									output.close();
								} catch (IOException ioEx) {
								}
							}

							// Split files append the index to the first name, giving
							// Packet_x.pkl1, then Packet_x.pkl2.
							packetFile = new File(filePath + fileIndex);
							output = new FileOutputStream(packetFile);
							output.write(header);
							bytesWritten = header.length;
						}
					}
				} catch (IOException ioEx) {
					Log.w(PacketLogger.class.getSimpleName(), ioEx.toString());
					// A write failure stops logging: onStop closes the stream and socket and
					// clears started, and the nested synchronized call is allowed because the
					// monitor is reentrant.
					onStop();
				}
			}
		}
	}
}
