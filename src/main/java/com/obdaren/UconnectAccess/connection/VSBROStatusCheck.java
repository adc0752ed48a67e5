/*
 * Asks the vehicle services server for the state of one remote operation, given by VIN and
 * correlation id. initiateConnection sets the correlation id and sends a GET to getURI with a
 * Basic authorization header. It returns the HTTP status code and keeps the response body for
 * getResponse. HTTP clients come from one lazily built connection manager shared by all instances.
 */
package com.obdaren.UconnectAccess.connection;

import android.content.Context;

import com.obdaren.UconnectAccess.config.Config;
import com.obdaren.UconnectAccess.config.Log;
import com.evdaro.vsb.common.util.OpUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class VSBROStatusCheck {
	
	private static ThreadSafeClientConnManager sConnectionManager = null;
	private static HttpParams	sParams = null;
	private String _vin = null;
	private String _correlationId = null;
	/**
	 * Holds the last body read. It is replaced only when a response entity is read, so after a
	 * failed call it still holds the previous body.
	 */
	private String tempbuffer = "";
	public VSBROStatusCheck( String vin, String correlationId) {
		_vin = vin;
		_correlationId = correlationId;

	}


	/**
	 * Returns 404 when the request throws before a status is read. Otherwise it returns the
	 * server's status code, even when the body can't be read.
	 */
	public int initiateConnection(Context context,String cid){
		int responsecode = 404;
		// The given id replaces the one from the constructor, so getURI and later calls use it.
		_correlationId = cid;
		org.apache.http.client.HttpClient httpclient = createHttpClient(); 
		HttpGet httpget = new HttpGet(getURI());
		Log.v("VSBROStatusCheck","initiateConnection() uri:" + getURI());
		httpget.addHeader("User-Agent", "UAA");
		httpget.addHeader("Authorization","Basic "+(OpUtil.encodeString("API_USER:API_PASSWORD")));  
		try {
			HttpResponse response = httpclient.execute(httpget);
			responsecode = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			if(entity != null){
				InputStream instream = entity.getContent();
				try {
					BufferedReader br = new BufferedReader(new InputStreamReader(instream)); 
					String tempread = br.readLine();
					tempbuffer = "";
					while (tempread != null)
					{
						// Lines are joined with no separator, because readLine strips line
						// endings.
						tempbuffer = tempbuffer.concat(tempread);
						tempread = br.readLine();
					}
					Log.v("VSBROStatusCheck","responsecode: " + responsecode + " body: " + tempbuffer);

					return responsecode;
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

	public String getURI(){
		// Example: VIN V1 and correlation id C7 give "<MDB
		// server>/vsb/vehicles/V1/remoteOperations/C7".
		String URI = new StringBuilder(String.valueOf(Config.getMDBServerAddress())).append("/vsb/vehicles/").append(_vin).append("/remoteOperations/").append(_correlationId).toString();
		return  URI;
	}

    public String getResponse(){
        return tempbuffer;
    }
	

	/**
	 * Synchronized so that only one thread builds the shared manager. Each call still returns a
	 * new DefaultHttpClient on that manager.
	 */
	private static synchronized HttpClient createHttpClient() {
		if (sConnectionManager == null) {
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

			sParams = new BasicHttpParams();
			// Allows up to 30 pooled connections in total and 30 per route. The expect-continue
			// handshake is turned off and HTTP/1.1 is used.
			sParams.setParameter("http.conn-manager.max-total", 30);
			
			sParams.setParameter("http.conn-manager.max-per-route",  new ConnPerRouteBean(30));
			
			
			sParams.setParameter("http.protocol.expect-continue", false);
			HttpProtocolParams.setVersion(sParams, HttpVersion.HTTP_1_1);
			
			sConnectionManager = new ThreadSafeClientConnManager(sParams, schemeRegistry);
			
		}
		HttpClient httpclient = new DefaultHttpClient(sConnectionManager, sParams);
		return httpclient;

	}	
}
