/*
 * Asks the gateway to unlink the current user from one app service. It builds a short XML request
 * holding the user name and service id, posts it to the unlinkCredentials endpoint and returns the
 * status parsed from the reply. CreationAuth leaves APP_ID as a marker, and initiateConnection
 * replaces it with appServiceId before sending, so the XML from CreationAuth alone is incomplete.
 * HTTP clients come from createHttpClient, which builds one connection pool on first use and
 * shares it across all instances of this class.
 */
package com.obdaren.UconnectAccess.connection;

import android.content.Context;
import android.util.Base64;

import com.obdaren.UconnectAccess.config.Config;
import com.obdaren.UconnectAccess.config.Log;
import com.obdaren.UconnectAccess.util.LoginUtil;
import com.obdaren.UconnectAccess.util.ResponseXmlPullParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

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

public class ViaMobileAppUnlink {
	
	private static final String		TAG	= ViaMobileAppUnlink.class.getSimpleName();
	
	private final String	HTTP	= "http://";
	private final String	HTTPS	= "https://";

	Context mContext;
	Config confObj = new Config();
	public String[] appServiceIds = {"102","104","108","107"};
	/**
	 * Set only by the constructor and written as decimal text into serviceId, so 104 gives
	 * <serviceId>104</serviceId>.
	 */
	int appServiceId;
	
	/**
	 * Static, so this class keeps its own pool, separate from the pools of the other request
	 * classes.
	 */
	private static ThreadSafeClientConnManager	sConnectionManager	= null;
	private static HttpParams					sParams				= null;
	
	public ViaMobileAppUnlink(int appServiceId) {
		this.appServiceId = appServiceId;
	}
	
	/**
	 * Sends only userId and serviceId, with no login, password or token element; the user name
	 * from LoginUtil is inserted as given.
	 */
	public String CreationAuth(Context context) {
		String username = LoginUtil.getAccountDNorFullUserName(context); 	
		
		String credentials ="<?xml version=\"1.0\" encoding=\"UTF-8\"?><request><credentials>"
			+  "<userId>" + username + "</userId>" + "<serviceId>APP_ID</serviceId>"
			+"<allowCreateUser>true</allowCreateUser></credentials></request>";
		
		return credentials;	
	}
	
	/**
	 * Posts the unlink request to the gateway and parses the returned status.
	 * 
	 * @param context
	 *            - context used to look up the user name
	 * @return the parsed status, or "-1" on failure
	 */
	public String initiateConnection(Context context) {
		// Returned unchanged on any exception or when the reply has no entity.
		String status = "-1";
		HttpClient httpclient = createHttpClient();

		///////create URI
		HttpPost httppost = new HttpPost(getURI());
		String temp = CreationAuth(context);			
		// Replaces every occurrence of APP_ID, so this text must match the marker written in
		// CreationAuth.
		temp = temp.replace("APP_ID",  appServiceId + "");
		
		Log.d("ViaMobileAppLinkStatus", "initiateConnection() uri:" + getURI());
		Log.d("ViaMobileAppLinkStatus", "initiateConnection() credential xml:" + temp);

		/////// attach the credential xml
		StringEntity strentity;
		try {
			// No charset is passed, so the library's default content charset is used; if the
			// encoding is rejected, the post goes out with no body.
			strentity = new StringEntity(temp);
			httppost.setEntity(strentity);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		// The same fixed partner and Basic authentication headers as the linking request.
		httppost.addHeader("X-partnerId", "PARTNER_ID");
		httppost.addHeader("X-partnerAuthToken", "PARTNER_AUTH_TOKEN");
		httppost.addHeader("Authorization", "Basic " + encodeString("CLIENT_ID:CLIENT_SECRET"));
		httppost.addHeader("User-Agent", "UAA-TGT");

		HttpResponse response;
		try {
			response = httpclient.execute(httppost);
			// The result depends only on the parsed body, whatever this status code is.
			response.getStatusLine().getStatusCode();

			HttpEntity entity = response.getEntity();

			if (entity != null) {
				InputStream instream = entity.getContent();
				try {
					ResponseXmlPullParser parser = ResponseXmlPullParser.getParser();
					// If parsing throws, the exception is printed and status stays "-1".
					status = parser.parseForStatus(instream);
					Log.d(TAG, "App Unlinked : " + status);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Closing the stream returns the connection to the shared pool; an IOException
					// here falls to the outer catch.
					instream.close();
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return status;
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

		// The same server address as the linking request, with the unlinkCredentials path and an
		// empty lang parameter.
		URI = Config.getMDBServerAddress()+ "/gateway/1.0/unlinkCredentials?lang=";
		return URI;
	}
	
	/**
	 * API to build An Http Connection
	 * 
	 * @return initialised HttpClient object
	 */
	private static synchronized HttpClient createHttpClient() {

		// Created lazily under the class lock, so only one manager is ever built for this class.
		if (sConnectionManager == null) {

			// Create and initialize scheme registry
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			
			schemeRegistry.register(new Scheme("https",SSLSocketFactory.getSocketFactory(), 443));

			// Create an HttpClient with the ThreadSafeClientConnManager.
			// This connection manager must be used if more than one thread will
			// be using the HttpClient.
			sParams = new BasicHttpParams();

			// A cap of 30 connections in all and 30 per route, so the one gateway host may take
			// the whole pool.
			sParams.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 30);
			sParams.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE, new ConnPerRouteBean(30));

			// The body follows the headers at once, with no wait for a 100-continue reply.
			sParams.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
			HttpProtocolParams.setVersion(sParams, HttpVersion.HTTP_1_1);

			sConnectionManager = new ThreadSafeClientConnManager(sParams,schemeRegistry);
		}

		// A new client on each call, sharing the pooled connections and params.
		HttpClient httpclient = new DefaultHttpClient(sConnectionManager, sParams);

		return httpclient;
	}
	
	public static String encodeString(String authString) {
		String base64Str = null;
		try {
			// trim drops the newline that Base64.DEFAULT appends, which would otherwise end the
			// header value.
			base64Str = Base64.encodeToString(authString.getBytes("UTF-8"), Base64.DEFAULT);
			base64Str = base64Str.trim();
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		return base64Str;
	}
	
}
