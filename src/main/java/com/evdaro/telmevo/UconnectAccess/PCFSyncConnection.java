/*
 * Sends a fixed-service XML request for the signed-in user to the server from
 * Config.getTelmevoBaseServer and returns the HTTP status. Unlike the token-based request in
 * PCFConnectionClass, the body carries no access token. Authorization goes in headers built from
 * fixed partner and client values. The vehicle id given to the constructor is sent as X-hUniqueId.
 * The class keeps its own static connection pool, separate from PCFConnectionClass, and
 * createHttpClient creates it on first use.
 */
package com.evdaro.telmevo.UconnectAccess;

import android.content.Context;

import com.obdaren.UconnectAccess.config.Config;
import com.obdaren.UconnectAccess.config.Log;

import com.obdaren.UconnectAccess.util.LoginUtil;
import com.evdaro.vsb.common.util.OpUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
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

public class PCFSyncConnection 
{
	/**
	 * Set only by the one-argument constructor; with the no-argument constructor it stays null,
	 * and that null is what initiateConnection passes as the X-hUniqueId value.
	 */
	private String _vin;
	
	public PCFSyncConnection(String vin)
	{
		_vin = vin;
	}
	public PCFSyncConnection()
	{
		
	}
	
	private static ThreadSafeClientConnManager sConnectionManager = null;
	private static HttpParams sParams = null;	

	public String CreationBody(Context context)
	{
		String username = LoginUtil.getAccountDNorFullUserName(context);
		
		// Only spaces are escaped, so "a b" becomes "a%20b"; other characters go into the XML as
		// they are.
		String rUsername = username.replace(" ", "%20");

		// serviceId and allowCreateUser are fixed, so userId is the only part that differs between
		// users.
		String credentials = "<request>" +
				"<credentials>" +
				"<userId>" + rUsername + "</userId>" +
				"<serviceId>107</serviceId>" +
				"<allowCreateUser>false</allowCreateUser>" +
				"</credentials>" +
				"</request>";
		
		return credentials;
		
	}

	public int initiateConnection(Context context)
	{
		// Remains 404 if the request throws before a status line is read, so a failed call and a
		// real 404 look the same to the caller.
		int responsecode = 404;
		InputStream instream;
		HttpEntity entity;

		HttpClient httpclient = createHttpClient();
		HttpPost httppost = new HttpPost(getURI());
		String temp=CreationBody(context);

		Log.d("PCFSyncConnection","initiateConnection() uri:" +getURI() );
		Log.d("PCFSyncConnection","initiateConnection() credential xml:" +temp );

		//passing the credential details
		try {
			StringEntity strentity = new StringEntity(temp);
			httppost.setEntity(strentity);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} 

		/*
		 * Adding Header values
		 */
		httppost.addHeader("X-partnerId", "<PARTNER_ID>");
		httppost.addHeader("X-partnerAuthToken", "<PARTNER_AUTH_TOKEN>");
		// The client id and secret are joined with a colon, passed through OpUtil.encodeString,
		// and then prefixed with "Basic ".
		httppost.addHeader("Authorization", "Basic " + OpUtil.encodeString("<CLIENT_ID>" + ":"
				+ "<CLIENT_SECRET>"));
		httppost.addHeader("User-Agent", "UAA-TGT");
		httppost.addHeader("X-hUniqueId", _vin);
		
		// The loop runs after all five headers are added, so the log lists the full set that is
		// sent.
		Header[] headers = httppost.getAllHeaders();
		for(Header h:headers)
		{
			// only the header name, values may carry credentials
			Log.d("PCFSyncConnection", "Header:"+h.getName());
		}
		
		// The "Start" prefix ends up at the front of the logged body, and concat drops the line
		// breaks between response lines.
		String tempbuffer= "Start";

		try 
		{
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

					Log.d("PCFSyncConnection", "responsecode: " + responsecode + " body: "+tempbuffer);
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
		String URI = Config.getTelmevoBaseServer();
		return URI;

	}

	private static synchronized HttpClient createHttpClient() 
	{
		
		
		// Setup happens once, under the class lock; later calls skip straight to wrapping the
		// existing manager.
		if(sConnectionManager == null)
		{
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

			sParams = new BasicHttpParams();
			// Allows up to 30 connections in total and 30 per route; with expect-continue off, the
			// body goes out without waiting for a 100 Continue reply.
			sParams.setParameter("http.conn-manager.max-total",30);
			sParams.setParameter("http.conn-manager.max-per-route", new ConnPerRouteBean(30));
			sParams.setParameter("http.protocol.expect-continue", false);
			HttpProtocolParams.setVersion(sParams, HttpVersion.HTTP_1_1);
			sConnectionManager = new ThreadSafeClientConnManager(sParams, schemeRegistry);
		}

		HttpClient httpclient = new DefaultHttpClient(sConnectionManager, sParams);
		return httpclient;
	}



}
