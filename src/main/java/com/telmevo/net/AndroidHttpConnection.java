/*
 * Adapts HttpURLConnection to the DataStore interface, which passes each connection around as an
 * untyped Object that every method casts back. openConnection checks the active network, then
 * returns a GET connection with 60-second timeouts and the current redirect setting. Callers then
 * adjust the method, headers and timeouts, write any body, and read the status, headers and
 * response stream through the other methods. followRedirects is the only state kept between calls,
 * and it affects only connections opened after it changes.
 */
package com.telmevo.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.telmevo.commons.connection.ConnectionException;
import com.telmevo.commons.connection.DataStore;
import com.telmevo.commons.log.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AndroidHttpConnection implements DataStore {
    private boolean followRedirects = true;
    private int retryCount = 1;

    private Context context;

    public AndroidHttpConnection(Context context) {
        this.context = context;
        // Turns off HTTP connection reuse for the whole process, not just this instance.
        System.setProperty("http.keepAlive", "false");
    }

    @Override
    public final Object openConnection(final String url) throws IOException {
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();

        // With no active network, or one not yet connected, the call fails with
        // ConnectionException before any URL is opened.
        if ((info == null) || (!info.isConnected())) {
            throw new ConnectionException("Network Unavailable");
        }

        HttpURLConnection connection = (HttpURLConnection)(new URL(url)).openConnection();

        if (connection == null) {
            throw new IOException("openConnection returned NULL!");
        }

        connection.setConnectTimeout(60000);
        connection.setReadTimeout(60000);
        // GET is only the starting method; setRequestMethod may change it, and that must happen
        // before the connection connects.
        connection.setRequestMethod("GET");

        if (followRedirects) {
            connection.setInstanceFollowRedirects(true);
        } else {
            connection.setInstanceFollowRedirects(false);
        }

        connection.setDoInput(true);

        return connection;
    }

    @Override
    public final void setRequestMethod(Object conn, final String method) throws IOException {
        final String upperMethod = method.toUpperCase();

        ((HttpURLConnection)conn).setRequestMethod(upperMethod);

        // Only POST turns on doOutput, which HttpURLConnection needs before getOutputStream can
        // carry a request body.
        if ("POST".equals(upperMethod)) {
            ((HttpURLConnection)conn).setDoOutput(true);
        }
    }

    /**
     * Doubles the 60-second connect timeout set in openConnection; it matters only before the
     * connection is made.
     */
    @Override
    public final void extendConnectTimeout(Object conn) throws IOException {
        ((HttpURLConnection)conn).setConnectTimeout(120000);
    }

    /**
     * Doubles the 60-second read timeout, for responses expected to be slow.
     */
    @Override
    public final void extendReadTimeout(Object conn) throws IOException {
        ((HttpURLConnection)conn).setReadTimeout(120000);
    }

    @Override
    public final void setRequestProperty(Object conn, final String name, final String val) throws IOException {
        ((HttpURLConnection)conn).setRequestProperty(name, val);
    }

    @Override
    public final OutputStream openOutputStream(Object conn) throws IOException {
        return ((HttpURLConnection)conn).getOutputStream();
    }

    @Override
    public final int getResponseCode(Object conn) throws IOException {
        return ((HttpURLConnection)conn).getResponseCode();
    }

    @Override
    public final String getResponseMessage(Object conn) throws IOException {
        return ((HttpURLConnection)conn).getResponseMessage();
    }

    /**
     * getContentLength gives -1 when the length is unknown, and that value is widened to long
     * unchanged.
     */
    @Override
    public final long getContentLength(Object conn) {
        return ((HttpURLConnection)conn).getContentLength();
    }

    @Override
    public final Hashtable getHeaderFields(Object conn) {
        HttpURLConnection connection = (HttpURLConnection)conn;
        Hashtable result = new Hashtable();

        Map headerFields = connection.getHeaderFields();
        Set keys = headerFields.keySet();
        Iterator iterator = keys.iterator();

        while (iterator.hasNext()) {
            String key = (String)iterator.next();

            // HttpURLConnection maps the status line under a null key, so skipping null keys
            // leaves only real headers.
            if (key != null) {
                List values = (List)headerFields.get(key);

                if (values != null) {
                    Iterator valIterator = values.iterator();

                    while (valIterator.hasNext()) {
                        String value = (String)valIterator.next();

                        // Hashtable rejects null values, so a missing value is stored as "".
                        if (value == null) {
                            value = "";
                        }

                        // Repeated headers are joined with ", "; two values "a=1" and "b=2" become
                        // "a=1, b=2".
                        String presentKey = (String)result.get(key);

                        if (presentKey == null) {
                            result.put(key, value);
                        } else {
                            result.put(key, presentKey + ", " + value);
                        }
                    }
                } else {
                    result.put(key, "");
                }
            }
        }

        return result;
    }

    @Override
    public final InputStream openInputStream(Object conn) throws IOException {
        HttpURLConnection connection = (HttpURLConnection)conn;
        InputStream result = null;

        try {
            // getInputStream throws on error statuses, so the error stream is returned instead and
            // callers can read the error body; that stream may be null when the server sent none.
            result = connection.getInputStream();
        } catch (IOException e) {
            result = connection.getErrorStream();
        }

        return result;
    }

    @Override
    public final InputStream getErrorStream(Object conn) throws IOException {
        return ((HttpURLConnection)conn).getErrorStream();
    }

    @Override
    public final void disconnect(Object conn) {
        ((HttpURLConnection)conn).disconnect();
    }

    /* reports whether new connections follow redirects */
    @Override
    public final boolean isFollowRedirects() {
        return followRedirects;
    }

    /* stops following redirects on connections opened afterwards */
    @Override
    public final void stopFollowingRedirects() {
        followRedirects = false;
    }

    @Override
    public final void writeBody(Object conn, byte[] data) throws IOException {
        HttpURLConnection connection = (HttpURLConnection)conn;
        // The length header is set before getOutputStream, because request headers can no longer
        // change once output has started.
        connection.setRequestProperty("Content-Length", String.valueOf(data.length));
        Log.d("AndroidHttpConnectionManager", "Content-Length:" + data.length);

        OutputStream output = connection.getOutputStream();

        try {
            output.write(data);
        } finally {
            // Closing in finally ends the request body even when the write fails.
            output.close();
        }
    }

    @Override
    public final void addAcceptEncoding(Object conn, final String val) throws IOException {
        ((HttpURLConnection)conn).addRequestProperty("Accept-Encoding", val);
    }

    @Override
    public final void setChunkedStreamingMode(Object conn) {
        ((HttpURLConnection)conn).setChunkedStreamingMode(0);
    }

    @Override
    public final void setFixedLengthStreamingMode(Object conn, int size) {
        ((HttpURLConnection)conn).setFixedLengthStreamingMode(size);
    }
}
