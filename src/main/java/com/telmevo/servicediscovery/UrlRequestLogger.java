/*
 * Buffers one XML logRequest entry per logged request and posts the entries in batches to a base
 * URL extended with the current user's credentials. Every public method synchronizes on a private
 * lock, and nothing is recorded while no user info is set; setting user info discards pending
 * entries. When ten entries have collected, or flush is called with at least one pending, the
 * entries are wrapped in a logRequests element, the buffer is cleared and a LogPoster thread sends
 * the POST, so callers do not wait on the network.
 */
package com.telmevo.servicediscovery;

import com.telmevo.commons.connection.DataStore;
import com.telmevo.commons.header.ServerHeaders;
import com.telmevo.commons.log.Log;
import com.telmevo.commons.text.UrlEncoder;
import com.telmevo.commons.user.IUserInfo;
import com.telmevo.commons.user.UserUnavailableException;
import com.telmevo.commons.xml.XmlWriter;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public final class UrlRequestLogger implements RequestLogger {
    private final int batchLimit = 15;

    private String baseUrl;

    private DataStore httpClient;
    private IUserInfo userInfo;
    /**
     * Entry count that triggers an automatic post: the ninth entry stays buffered, and the tenth
     * sends all ten.
     */
    private int flushThreshold;
    private StringBuffer pending;
    private int pendingCount;
    private Object lock;

    public UrlRequestLogger(String url, DataStore client) {
        baseUrl = url;
        httpClient = client;
        flushThreshold = 10;
        pending = new StringBuffer();
        pendingCount = 0;
        lock = new Object();
    }

    /**
     * Runs only while userInfo is set. Appends an &name=value pair to baseUrl for each credential,
     * with the value URL-encoded; a null credential table leaves baseUrl unchanged.
     */
    private String buildUrl() throws UserUnavailableException {
        StringBuffer url = new StringBuffer(baseUrl);

        Hashtable credentials = userInfo.getUserCredential(null, null);
        if (credentials != null) {
            Enumeration names = credentials.keys();
            while (names.hasMoreElements()) {
                String name = (String) names.nextElement();
                String value = (String) credentials.get(name);
                url.append("&").append(name).append("=").append(UrlEncoder.encode(value));
            }
        }

        return url.toString();
    }

    /**
     * Must run while holding lock because it changes pending and pendingCount. A null string only
     * checks the flush condition, which lets flush force a post without adding an entry.
     */
    private void appendAndMaybeFlush(String str, boolean forceFlush) {
        if (str != null) {
            pending.append(str);
            ++pendingCount;
        }

        if ((forceFlush && pendingCount > 0) || (pendingCount >= flushThreshold)) {
            StringBuffer message = new StringBuffer();

            XmlWriter writer = new XmlWriter(message);

            writer.startElement("logRequests");
            writer.writeText(pending.toString());
            writer.endElement();

            // The buffer is cleared before the URL is built, so if the user is unavailable this
            // batch is dropped and only logged.
            pendingCount = 0;
            pending.delete(0, pending.length());

            Log.d("PCF_URL_LOGGER", ">>>>>>>>>>Posting PCF Logs>>>>>>>>>>>>>");

            try {
                new LogPoster(buildUrl(), message.toString()).start();
            }
            catch (UserUnavailableException une) {
                Log.i("PCF_URL_LOGGER", une.toString());
            }
        }
    }

    @Override
    public final void logRequestDetailed(String url, String serviceName, String statusCode) {
        synchronized (lock) {
            if (userInfo != null) {
                StringBuffer message = new StringBuffer();

                XmlWriter writer = new XmlWriter(message);
                writer.startElement("logRequest");
                writer.writeElement("url", url);
                writer.writeElement("status", "0");
                writer.writeElement("serviceName", serviceName);
                writer.writeElement("metaInfo", statusCode);
                writer.writeElement("time", Long.toString(System.currentTimeMillis()));
                writer.endElement();

                appendAndMaybeFlush(message.toString(), false);
            }
        }
    }

    @Override
    public final void logRequest(String url, String serviceName) {
        synchronized (lock) {
            if (userInfo != null) {
                StringBuffer message = new StringBuffer();

                XmlWriter writer = new XmlWriter(message);
                writer.startElement("logRequest");
                writer.writeElement("url", url);
                writer.writeElement("status", "1");
                writer.writeElement("serviceName", serviceName);
                writer.writeElement("time", Long.toString(System.currentTimeMillis()));
                writer.endElement();

                appendAndMaybeFlush(message.toString(), false);
            }
        }
    }

    @Override
    public final void flush() {
        synchronized (lock) {
            if (userInfo != null) {
                appendAndMaybeFlush(null, true);
            }
        }
    }

    @Override
    public final void setUserInfo(IUserInfo info) {
        synchronized (lock) {
            pendingCount = 0;
            pending.delete(0, pending.length());
            userInfo = info;
        }
    }

    /**
     * Sends one batch on its own thread through the outer logger's httpClient; every batch gets a
     * new thread.
     */
    private final class LogPoster extends Thread {
        private String url;
        private String message;

        public LogPoster(String aUrl, String aMessage) {
            url = aUrl;
            message = aMessage;
        }

        @Override
        public final void run() {
            boolean success = false;
            // Encodes with the platform default charset.
            byte[] bytes = message.getBytes();

            Object connection = null;

            try {
                Log.d("PCF_URL_LOGGER", ">>>>>>>>>>calling Post PCF >>>>>>>>>>>>>");
                if (httpClient != null) {
                    connection = httpClient.openConnection(url);

                    httpClient.setRequestMethod(connection, "POST");
                    httpClient.setRequestProperty(connection, "CONTENT-TYPE", "text/xml");

                    // Each header in the shared ServerHeaders table is set on the request after
                    // the content type.
                    Hashtable headers = ServerHeaders.getInstance().getHeaders();

                    Enumeration headerKeys = headers.keys();
                    while (headerKeys.hasMoreElements()) {
                        String name = (String) headerKeys.nextElement();
                        String value = (String) headers.get(name);
                        httpClient.setRequestProperty(connection, name, value);
                    }

                    // write the actual message
                    httpClient.writeBody(connection, bytes);

                    // Only a 200 response counts as success. Any other code, a null httpClient or
                    // an IOException ends in the failure log line, and an opened connection is
                    // disconnected in the finally block.
                    if (httpClient.getResponseCode(connection) == 200) {
                        Log.d("PCF_URL_LOGGER", ">>>>>>>>>>Post PCF Logs Succes>>>>>>>>>>>>>");
                        success = true;
                    }
                }
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
            }
            finally {
                if (connection != null) {
                    httpClient.disconnect(connection);
                }
            }
            if (success == false) {
                Log.i("PCF_URL_LOGGER", ">>>>>>>>>>Post PCF Logs failed>>>>>>>>>>>>>");
            }
        }
    };
}
