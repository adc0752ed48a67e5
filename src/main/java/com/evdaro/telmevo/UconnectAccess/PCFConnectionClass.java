/*
 * Builds an XML credential request from the signed-in account and its OAuth token, POSTs it to the
 * server from Config.getTelmevoServer, and returns the HTTP status. initiateConnection drives the
 * flow: CreationAuth supplies the body, getURI the target, and createHttpClient a client drawn
 * from a class-wide connection pool. That pool is built on the first call and shared by every
 * later call and instance. The response body is read and logged, and only the status code leaves
 * the method.
 */
package com.evdaro.telmevo.UconnectAccess;

import android.content.Context;

import com.obdaren.UconnectAccess.config.Config;
import com.obdaren.UconnectAccess.config.Log;

import com.obdaren.UconnectAccess.util.LoginUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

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

public class PCFConnectionClass {

	
	/**
	 * Both statics are created together inside the synchronized createHttpClient and then kept for
	 * the life of the class, so every client shares one pool.
	 */
	private static ThreadSafeClientConnManager sConnectionManager = null;
	private static HttpParams sParams = null;	

	Config confObj = new Config();

	public String CreationAuth(Context context)
	{
		String username = LoginUtil.getAccountDNorFullUserName(context);
		
		Log.d("PCFConnectionClass", "creationAuth - username [" + username + "]");

		// Only spaces are escaped, so "a b" becomes "a%20b"; every other character, including XML
		// markup characters, goes into the body unchanged.
		String rUsername = username.replace(" ", "%20");

		String credentials = "<request>" +
				"<credentials>" +
				"<userId>" + rUsername + "</userId>" +
				"<accessToken>" + LoginUtil.getOauthAccessToken(context) + "</accessToken>" +
				"<accessTokenExpiration>" + LoginUtil.getOauthAccessExpiryTime(context) + "</accessTokenExpiration>" +
				"<allowCreateUser>true</allowCreateUser>" +
				"</credentials>" +
				"</request>";
		
		return credentials;
		
	}

	public int initiateConnection(Context context)
	{
		// Stays 404 when execute throws, so the caller gets 404 both for a real not-found reply
		// and for a request that never got a response.
		int responsecode = 404;
		InputStream instream;
		HttpEntity entity;

		HttpClient httpclient = createHttpClient();
		HttpPost httppost = new HttpPost(getURI());
		String temp=CreationAuth(context);

		Log.d("PCFConnectionClass","initiateConnection() uri:" +getURI() );
		Log.d("PCFConnectionClass","initiateConnection() credential xml length:" +temp.length() );

		//passing the credential details
		try {
			// If encoding fails, the entity is never set and the POST still goes out with its
			// headers but no body.
			StringEntity strentity = new StringEntity(temp);
			httppost.setEntity(strentity);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} 

		/*
		 * Adding Header values
		 */
		httppost.addHeader("X-partnerId","<PARTNER_ID>");
		httppost.addHeader("X-partnerAuthToken", LoginUtil.getOauthAuthorizationToken(context));

		// Starts as "Start", so the logged body is that prefix followed by the response lines
		// joined with their line breaks removed.
		String tempbuffer= "Start";

		try {
			HttpResponse response = httpclient.execute(httppost);
			responsecode=response.getStatusLine().getStatusCode();
			entity = response.getEntity();

			if (entity != null) 
			{
				instream = entity.getContent();
				try
				{
					BufferedReader br = new BufferedReader(new InputStreamReader(instream));

					String tempread = br.readLine();
					while(tempread!=null){
						tempbuffer=tempbuffer.concat(tempread);
						tempread = br.readLine();
					}
					setData(tempbuffer);

					Log.d("PCFConnectionClass", "setaccesstoken  responsecode: " + responsecode
							+ " body: " + tempbuffer);
				} catch (IOException e) {
					e.printStackTrace();
				} 
				catch (Exception e) {
					e.printStackTrace();
				}
			}


		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return responsecode;
	}

	public String setData(String data)
	{
		return(data);
	}

	public String getURI() 
	{		
		String URI = Config.getTelmevoServer();
		return URI;


	}

	private static synchronized HttpClient createHttpClient()  {
		
		// The null check runs under the class lock, so two threads cannot each build a pool.
		if(sConnectionManager == null)
		{

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

		sParams = new BasicHttpParams();
		sParams.setParameter("http.conn-manager.max-total",30);
		// Caps total and per-route connections at 30 each, so up to 30 concurrent requests can
		// reach the one server.
		sParams.setParameter("http.conn-manager.max-per-route", new ConnPerRouteBean(30));
		// With expect-continue off, the XML body is sent at once instead of waiting for a 100
		// Continue reply.
		sParams.setParameter("http.protocol.expect-continue", false);
		HttpProtocolParams.setVersion(sParams, HttpVersion.HTTP_1_1);

		
			sConnectionManager = new ThreadSafeClientConnManager(sParams, schemeRegistry);
		}

		// Each call returns a new client, but it wraps the shared manager and params, so
		// connections are reused across calls.
		HttpClient httpclient = new DefaultHttpClient(sConnectionManager, sParams);
		return httpclient;
	}

}
