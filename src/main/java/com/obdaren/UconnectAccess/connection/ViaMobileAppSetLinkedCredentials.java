/*
 * Builds an XML credentials request for one app service, fills in its markers and posts it to the
 * gateway's setLinkedCredentials endpoint, returning the status parsed from the reply.
 * CreationAuth picks the XML layout from appServiceId and leaves APP_ID, SERVICE_LOGINID and
 * PASSWORD in it as literal markers. initiateConnection replaces those markers with the service id
 * and the escaped login and password, adds fixed headers and sends the post. The HTTP client comes
 * from createHttpClient, which lazily builds one connection pool shared by every instance of the
 * class. The constructor chosen decides which of login, password and token are set; the rest stay
 * null or, for the token, empty.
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
import java.nio.charset.UnsupportedCharsetException;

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

public class ViaMobileAppSetLinkedCredentials {
	
	private static final String		TAG	= ViaMobileAppSetLinkedCredentials.class.getSimpleName();
	
	private final String	HTTP	= "http://";
	private final String	HTTPS	= "https://";
	Context mContext;
	Config confObj = new Config();
	/**
	 * Empty unless the four-argument constructor sets it; it goes into the serviceToken element as
	 * given for every service except 104.
	 */
	String serviceToken = "";
	/**
	 * Markers replaced in initiateConnection; they must match the literal text CreationAuth
	 * writes, and String.replace changes every occurrence, not just the first.
	 */
	private static final String REPLACE_PWD = "PASSWORD";
	private static final String REPLACE_APPID = "APP_ID";
	private static final String REPLACE_SERVICELOGINID = "SERVICE_LOGINID";
	public String[] appServiceIds = {"102","104","108","107"};

	int appServiceId;
	String pwd,userLoginId;
	
	/**
	 * Static, so one pool is shared by every instance of this class; null until the first request
	 * builds it.
	 */
	private static ThreadSafeClientConnManager	sConnectionManager	= null;
	private static HttpParams					sParams				= null;
	
	/**
	 * Leaves pwd null and serviceToken empty; escapeXml later turns the null password into an
	 * empty string.
	 */
	public ViaMobileAppSetLinkedCredentials(int appServiceId,String userLoginId) {
		this.appServiceId = appServiceId;
		this.userLoginId = userLoginId;
	}
	
	public ViaMobileAppSetLinkedCredentials(int appServiceId,String userLoginId,String pwd) {
		this.appServiceId = appServiceId;
		this.userLoginId = userLoginId;
		this.pwd = pwd;
	}
	
	public ViaMobileAppSetLinkedCredentials(int appServiceId,String userLoginId,String pwd,String serviceToken) {
		this.appServiceId = appServiceId;
		this.userLoginId = userLoginId;
		this.pwd = pwd;
		this.serviceToken = serviceToken;
	}
	
	/**
	 * Returns the XML with its markers still in place, so it is not ready to send alone. The user
	 * name from LoginUtil goes into userId as given. Any id other than 108 or 104, such as 102 or
	 * 107, takes the last branch.
	 */
	public String CreationAuth(Context context) {
		String username = LoginUtil.getAccountDNorFullUserName(context);
		String credentials;
		// Service 108 sends only the service token
		if(appServiceId == 108){			
			// No serviceLoginId or servicePassword elements here, so the later login and password
			// replacements find nothing to change.
			credentials ="<?xml version=\"1.0\" encoding=\"UTF-8\"?><request><credentials>"
					+ "<userId>" + username + "</userId>" + "<serviceId>APP_ID</serviceId>" + "<serviceToken>" + serviceToken + "</serviceToken>"
					+"<allowCreateUser>true</allowCreateUser></credentials></request>";
		}
		// Service 104 sends empty login and password, with the user name as token
		else if(appServiceId == 104){
			credentials ="<?xml version=\"1.0\" encoding=\"UTF-8\"?><request><credentials>"
					+ "<userId>" + username + "</userId>" + "<serviceId>APP_ID</serviceId>" + "<serviceLoginId></serviceLoginId>" + "<servicePassword></servicePassword>"
					+ "<serviceToken>"+ username +"</serviceToken>" +"<allowCreateUser>true</allowCreateUser></credentials></request>";
		}else{
			// Example: id 102, userLoginId "a&b" and pwd "x" end up as
			// <serviceId>102</serviceId><serviceLoginId>a&amp;b</serviceLoginId><servicePassword>x</servicePassword>
			// once initiateConnection fills the markers.
			credentials ="<?xml version=\"1.0\" encoding=\"UTF-8\"?><request><credentials>"
					+ "<userId>" + username + "</userId>" + "<serviceId>APP_ID</serviceId>" + "<serviceLoginId>SERVICE_LOGINID</serviceLoginId>" + "<servicePassword>PASSWORD</servicePassword>" 
					+ "<serviceToken>"+ serviceToken +"</serviceToken>" +"<allowCreateUser>true</allowCreateUser></credentials></request>";
		}
		return credentials;	
	}
	
	/**
	 * Posts the credential xml to the gateway and parses the returned status.
	 * 
	 * @param context
	 *            - context used to look up the user name
	 * @return the parsed status, or "-1" on failure
	 */
	public String initiateConnection(Context context) {
		// Stays "-1" unless a reply body is parsed, so any exception or a reply with no entity
		// returns it.
		String status = "-1";
		HttpClient httpclient = createHttpClient();

		///////create URI
		HttpPost httppost = new HttpPost(getURI());
		String temp = CreationAuth(context);			
		// The int becomes its decimal text, so 108 gives "108"; the login and password that follow
		// pass through escapeXml so characters such as & or < cannot break the XML.
		temp = temp.replace(REPLACE_APPID,  appServiceId + "");
		// String.replace throws NullPointerException for a null replacement, even when the
		// placeholder is absent, so escapeXml turns a null userLoginId or pwd into "".
		temp = temp.replace(REPLACE_SERVICELOGINID,  escapeXml(userLoginId));
		temp = temp.replace(REPLACE_PWD,  escapeXml(pwd));
		
		Log.d("ViaMobileAppSetLinkedCredentials", "initiateConnection() uri:" + getURI());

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
		// The partner id, partner token and Basic credentials are fixed values, the same for every
		// request and every service id.
		httppost.addHeader("X-partnerId", "PARTNER_ID");
		httppost.addHeader("X-partnerAuthToken", "PARTNER_AUTH_TOKEN");
		httppost.addHeader("Authorization", "Basic " + encodeString("CLIENT_ID:CLIENT_SECRET"));
		httppost.addHeader("User-Agent", "UAA-TGT");

		HttpResponse response;
		try {
			response = httpclient.execute(httppost);
			// The result depends only on the parsed body, whatever this HTTP status code is.
			response.getStatusLine().getStatusCode();

			HttpEntity entity = response.getEntity();

			if (entity != null) {
				InputStream instream = entity.getContent();
				try {
					ResponseXmlPullParser parser = ResponseXmlPullParser.getParser();
					// If parsing throws, the exception is printed and status keeps "-1".
					status = parser.parseForStatus(instream);

					Log.d(TAG, "linked : " + status);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Closing the content stream lets the connection return to the shared pool; an
					// IOException from close falls to the outer catch, and status is still
					// returned.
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
	 * Escapes the characters that have a special meaning in xml text.
	 */
	private static String escapeXml(String value) {
		if (value == null) {
			return "";
		}
		// "&" must be replaced first, or the entities made by the later calls would be escaped
		// again: "<" would become "&amp;lt;" instead of "&lt;".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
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

		// The lang query parameter is sent with no value; this method is called twice per request,
		// once for the post and once for the log line.
		URI = Config.getMDBServerAddress()+ "/gateway/1.0/setLinkedCredentials?lang=";

		return URI;
	}
		
	/**
	 * API to build An Http Connection
	 * 
	 * @return initialised HttpClient object
	 */
	private static synchronized HttpClient createHttpClient() {

		// The class lock makes racing first calls build only one manager; each later call reuses
		// it and its params.
		if (sConnectionManager == null) {

			// Create and initialize scheme registry
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			
			schemeRegistry.register(new Scheme("https",SSLSocketFactory.getSocketFactory(), 443));
			

			// Create an HttpClient with the ThreadSafeClientConnManager.
			// This connection manager must be used if more than one thread will
			// be using the HttpClient.
			sParams = new BasicHttpParams();

			// Up to 30 connections in all and 30 per route, so one gateway host may use the whole
			// pool.
			sParams.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 30);
			sParams.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE, new ConnPerRouteBean(30));

			// The body is sent straight after the headers, with no wait for a 100-continue reply
			// from the server.
			sParams.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
			HttpProtocolParams.setVersion(sParams, HttpVersion.HTTP_1_1);

			sConnectionManager = new ThreadSafeClientConnManager(sParams,schemeRegistry);
		}

		// A new client on each call, but each one wraps the shared pool, so connections are reused
		// across calls and instances.
		HttpClient httpclient = new DefaultHttpClient(sConnectionManager, sParams);

		return httpclient;
	}
	
	public static String encodeString(String authString) {
		String base64Str = null;
		try {
			// Base64.DEFAULT ends its output with a newline, which trim removes so the header
			// value has none; the 23-byte pair CLIENT_ID:CLIENT_SECRET gives 32 characters.
			base64Str = Base64.encodeToString(authString.getBytes("UTF-8"), Base64.DEFAULT);
			base64Str = base64Str.trim();
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		return base64Str;
	}
}
