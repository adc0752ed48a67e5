/*
 * Fetches linked gateway login credentials for four app services by posting one XML credential
 * request per service id to the MDB gateway. CreationAuth builds the XML around the account name.
 * initiateConnection swaps each service id into that XML and sends it with partner and Basic
 * authorization headers. It then parses the status and login name from each reply. HTTP clients
 * come from one lazily built connection manager shared by all instances, and encodeString supplies
 * the Base64 value for the authorization header.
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
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class ViaMobileAppLinkStatus {
    private static final String TAG = ViaMobileAppLinkStatus.class.getSimpleName();
	private final String HTTP = "http://";
	private final String HTTPS = "https://";
	private static ThreadSafeClientConnManager sConnectionManager = null;
	private static HttpParams 			sParams = null;
	/**
	 * Order matters: row i of the array returned by initiateConnection belongs to
	 * appServiceIds[i].
	 */
	public String[] appServiceIds = {"102", "104", "108", "107"};
	Config confObj = new Config();
	Context mContext;
	
	public ViaMobileAppLinkStatus() {
	}
	public String CreationAuth(Context context){
		String AuthBody = "";
		String username = LoginUtil.getAccountDNorFullUserName(context);
		// APP_ID is a marker in the XML that initiateConnection replaces with each service id.
		AuthBody = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><request><credentials><userId>"
				+ username
				+ "</userId><serviceId>APP_ID</serviceId><option/><allowCreateUser>true</allowCreateUser></credentials></request>";
		return AuthBody;
	}
	/*
	 * This is only required when we want to get the Gateway Login credential.
	 */
	public String[][] initiateConnection(Context context) {

        // per app service id: [i][0] = response status, [i][1] = login name
        String[][] linkStatus = new String[4][2];

		// Runs once per service id. The bound 4 matches the length of appServiceIds and of
		// linkStatus.
		for (int i = 0; i < 4; i++) {
			org.apache.http.client.HttpClient httpclient = createHttpClient();
			HttpPost httppost = new HttpPost(getURI());
			String temp = CreationAuth(context);
			// Example: for i = 2 the request carries service id "108".
			temp = temp.replace("APP_ID", appServiceIds[i]);
			Log.d(TAG, "initiateConnection() uri:" + getURI());
			Log.d(TAG, "initiateConnection() credential xml:" + temp);
			StringEntity strentity = null;
			try {
				strentity = new StringEntity(temp, "UTF-8");
				httppost.setEntity(strentity);
			} catch (UnsupportedCharsetException e1) {
				e1.printStackTrace();
			}

			httppost.addHeader("X-partnerId",
					"PARTNER_ID");
			httppost.addHeader("X-partnerAuthToken",
					"PARTNER_AUTH_TOKEN");

			httppost.addHeader(
					"Authorization",
					"Basic "
							+ encodeString("GATEWAY_USER:GATEWAY_PASSWORD"));
			httppost.addHeader("User-Agent", "UAA-TGT");

			try {
				HttpResponse response = httpclient.execute(httppost);
				// The status code decides nothing here; each row comes from parsing the reply
				// body.
				response.getStatusLine().getStatusCode();
				HttpEntity entity = response.getEntity();
				// When a reply has no body, that row stays {null, null} and the loop continues.
				if (entity != null) {
					InputStream instream = entity.getContent();
					try {
						ResponseXmlPullParser parser = ResponseXmlPullParser
								.getParser();

						linkStatus[i] = parser.parseForStatusAndLoginName(instream);

                        Log.d(TAG,"linked App Login Name : " + linkStatus[i][1]);

					} catch (IOException e) {
						e.printStackTrace();
						// A parse failure abandons all services and returns null, dropping any
						// rows already filled.
						return null;
					}

					catch (Exception e) {
						e.printStackTrace();
						return null;
					} finally {
						instream.close();
					}
				}

			} catch (ClientProtocolException e) {
				e.printStackTrace();
				// A transport failure also makes the whole result null and stops the loop.
				linkStatus = null;
				break;
			} catch (IOException e) {
				e.printStackTrace();
				linkStatus = null;
				break;
			}
		}
		return linkStatus;

	}


	public String setData(String data) {
		return data;
	}
	public void setURI(String urI) {

	}

	public String getProtocol(){

		return HTTP;
	}
	public String getURI(){

		// The lang query parameter is sent empty.
		String URI = String.valueOf(Config.getMDBServerAddress()).concat("/gateway/1.0/getLinkedCredentials?lang=");

		return URI;
	}
	/**
	 * Synchronized so that only one thread builds this class's shared manager. Each call still
	 * returns a new client on it.
	 */
	private static synchronized HttpClient createHttpClient() {
		if (sConnectionManager == null) {
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

			sParams = new BasicHttpParams();
			sParams.setParameter("http.conn-manager.max-total", 30);
			sParams.setParameter("http.conn-manager.max-per-route",  new ConnPerRouteBean(30));
			sParams.setParameter("http.protocol.expect-continue", false);
			HttpProtocolParams.setVersion(sParams, HttpVersion.HTTP_1_1);

			sConnectionManager = new ThreadSafeClientConnManager( sParams, schemeRegistry);

		}
		HttpClient httpclient = new DefaultHttpClient(sConnectionManager, sParams);
		return httpclient;

	}
	public static String encodeString(String string) {
		String encodeString = null;
		try {
			// Base64.DEFAULT ends its output with a newline, and trim removes it so the header
			// value stays on one line. The method returns null if the UTF-8 encoding is
			// unsupported.
			encodeString = Base64.encodeToString(string.getBytes("UTF-8"), Base64.DEFAULT);
			encodeString = encodeString.trim();
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		return encodeString;
	}
}
