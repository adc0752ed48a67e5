/*
 * Posts the current user name to the gateway's getServiceList endpoint and returns the HTTP status
 * code of the reply. CreationAuth builds an XML request holding only userId. initiateConnection
 * attaches that XML with fixed partner and Basic authentication headers, reads the whole reply
 * body into one string and logs it, but returns only the code. The code is 404 when no response
 * arrives at all, for instance after a network or protocol exception. The HTTP client comes from
 * createHttpClient, which lazily builds one connection pool for this class and shares it across
 * calls.
 */
package com.obdaren.UconnectAccess.connection;

import android.content.Context;
import android.util.Base64;

import com.obdaren.UconnectAccess.config.Config;
import com.obdaren.UconnectAccess.config.Log;
import com.obdaren.UconnectAccess.util.LoginUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.UnsupportedCharsetException;
import java.net.UnknownHostException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class ViaMobileSetupConnection {
	
	private final String	HTTP	= "http://";
	private final String	HTTPS	= "https://";

	Context mContext;
	Config confObj = new Config();
	
	private static ThreadSafeClientConnManager	sConnectionManager	= null;
	private static HttpParams					sParams				= null;
	
	/**
	 * Holds no per-request state; each call reads the user name from the context it is given.
	 */
	public ViaMobileSetupConnection() {

	}
	
	/**
	 * The user name goes into userId as given; with no service id or markers, the XML is sent
	 * exactly as built.
	 */
	public String CreationAuth(Context context) {
		String username = LoginUtil.getAccountDNorFullUserName(context); 	
		
		String credentials ="<?xml version=\"1.0\" encoding=\"UTF-8\"?><request><credentials>"
			+  "<userId>" + username + "</userId>" + "</credentials></request>";
		
		return credentials;	
	}
	
	/**
	 * Posts the user id to the gateway's service list endpoint.
	 * 
	 * @param context
	 *            - context used to look up the user name
	 * @return the http response code, or 404 if no response was received
	 */
	public int initiateConnection(Context context) {
		// Stays 404 when execute throws, since the code is set only from a received status line,
		// so callers cannot tell this case from a real 404 reply.
		int responsecode = 404;
		HttpClient httpclient = createHttpClient();

		///////create URI
		HttpPost httppost = new HttpPost(getURI());
		String temp = CreationAuth(context);			
		
		Log.d("ViaMobileSetupConnection", "initiateConnection() uri:" + getURI());
		Log.d("ViaMobileSetupConnection", "initiateConnection() credential xml:" + temp);

		/////// attach the credential xml
		StringEntity strentity;
		try {
			// If the charset is rejected, the exception is only printed and the post goes out with
			// no body.
			strentity = new StringEntity(temp, "UTF-8");
			httppost.setEntity(strentity);
		} catch (UnsupportedCharsetException e1) {
			e1.printStackTrace();
		}
		httppost.addHeader("X-partnerId", "PARTNER_ID");
		httppost.addHeader("X-partnerAuthToken", "PARTNER_AUTH_TOKEN");
		httppost.addHeader("Authorization", "Basic " + encodeString("CLIENT_ID:CLIENT_SECRET"));
		httppost.addHeader("User-Agent", "UAA-TGT");

		HttpResponse response;
		// Starts as the text "Start", so the logged body carries that prefix; a body with lines
		// "a" and "b" becomes "Startab".
		String tempbuffer = "Start";
		

		try {
			response = httpclient.execute(httppost);

			// Set before the body is read, so a later failure while reading the body still returns
			// the server's code.
			responsecode = response.getStatusLine().getStatusCode();
			
			HttpEntity entity = response.getEntity();

			if (entity != null) {
				InputStream instream = entity.getContent();
				try {
					// No charset is given, so the platform default is used to decode the body.
					BufferedReader br = new BufferedReader(new InputStreamReader(instream));
					String tempread = br.readLine();
					
                    // readLine strips line terminators, so the lines are joined with no separator.
                    while (tempread != null ) {
                    	tempbuffer = tempbuffer.concat(tempread);
                        tempread = br.readLine();
                    }
                    setData(tempbuffer);					
                    Log.d("ViaMobileSetupConnection", "responsecode: " + responsecode + " body: " + tempbuffer);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (UnknownHostException uhe) {
			// UnknownHostException extends IOException, so this catch must stay above the
			// IOException one or the compiler rejects it as unreachable; execute failed here, so
			// responsecode stays 404.
			uhe.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return responsecode;

	}
	
	
	/**
	 * Returns the given data unchanged.
	 * 
	 * @param data
	 */
	public String setData(String data) {
		return data;
	}

	public void setURI(String uri) {
	}

	public String getProtocol() {
		return HTTP;
	}

	public String getURI() {
		String URI;

		// The same server address as the other gateway requests, with the getServiceList path and
		// an empty lang parameter.
		URI = Config.getMDBServerAddress()+ "/gateway/1.0/getServiceList?lang=";
		return URI;
	}
	
	/**
	 * API to build An Http Connection
	 * 
	 * @return initialised HttpClient object
	 */
	private static synchronized HttpClient createHttpClient() {

		// Built once under the class lock; later calls reuse the manager and params.
		if (sConnectionManager == null) {

			// Create and initialize scheme registry
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			
			schemeRegistry.register(new Scheme("https",SSLSocketFactory.getSocketFactory(), 443));	

			// Create an HttpClient with the ThreadSafeClientConnManager.
			// This connection manager must be used if more than one thread will
			// be using the HttpClient.
			sParams = new BasicHttpParams();

			// A cap of 30 connections, all of which may go to the one gateway host.
			sParams.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 30);
			sParams.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE, new ConnPerRouteBean(30));

			// The body is sent right after the headers instead of waiting for a 100-continue
			// reply.
			sParams.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
			HttpProtocolParams.setVersion(sParams, HttpVersion.HTTP_1_1);

			sConnectionManager = new ThreadSafeClientConnManager(sParams,schemeRegistry);
		}

		// A new client on each call, over the shared pool.
		HttpClient httpclient = new DefaultHttpClient(sConnectionManager, sParams);

		return httpclient;
	}
	
	public static String encodeString(String authString) {
		String base64Str = null;
		try {
			// trim removes the trailing newline that Base64.DEFAULT adds, keeping it out of the
			// Authorization header.
			base64Str = Base64.encodeToString(authString.getBytes("UTF-8"), Base64.DEFAULT);
			base64Str = base64Str.trim();
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		return base64Str;
	}
	
}
