/*
 * Base class for calls to the app's server. A subclass supplies the URI and the connection type.
 * initiateConnection then builds the request, adds the common headers, sends it with a client from
 * createHttpClient and parses the reply body into a JSONObject. All clients share one connection
 * pool and one parameter set, built lazily and held in static fields. responsecode keeps the
 * latest status on the instance, CheckingConnection reduces a call to pass or fail, and alertbox
 * shows a plain message dialog.
 */
package com.obdaren.UconnectAccess.connection;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.obdaren.UconnectAccess.util.LoginUtil;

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
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ConnectionManager {
	/**
	 * This is a server connection class which abstracts out the connection
	 * functionalities.
	 */
	 public static final int HTTPGET  = 0x01;
	 /**
	  * Request-type codes returned by getConnectionType and switched on in
	  * getHttpRequestObjectType.
	  */
	 public static final int HTTPPUT  = 0x02;
	 public static final int HTTPPOST = 0x03;

	public String headerRequestType;
	public String headerInfo;
	/**
	 * Pool and parameters shared by every HttpClient that createHttpClient returns; both are set
	 * once, on the first call, while holding the class lock.
	 */
	private static ThreadSafeClientConnManager sConnectionManager;
	private static HttpParams sParams;
	/**
	 * Status code of the last response this instance received; 0 until one arrives, and left
	 * unchanged when a call fails before any response.
	 */
	public int responsecode = 0;

    public abstract int getConnectionType();
    
    /**
     * The tag is the runtime subclass's simple name, so a FetchingVehicleDetails instance logs
     * under "FetchingVehicleDetails".
     */
    public String getTag() {
    	String TAG = this.getClass().getSimpleName();
    	return TAG;
    }
   
	/**
	 * Builds a request for the subclass's URI; a type other than the three codes matches no case
	 * and yields null.
	 */
	public HttpRequestBase getHttpRequestObjectType(Integer type,Context ctx) {
		HttpRequestBase request = null;

		switch (type) {
		case HTTPGET:
			request = new HttpGet(getURI(ctx));
			break;

		case HTTPPUT:
			request = new HttpPut(getURI(ctx));
			break;

		case HTTPPOST:
			request = new HttpPost(getURI(ctx));
			break;
		}
		return request;
	}
	/**
	 * Full request URL; initiateConnection reads it twice per call, once to build the request and
	 * once to log it.
	 */
	public abstract String getURI(Context ctx);

	/** The JSON body of a POST; subclasses whose type is HTTPPOST supply it. */
	public JSONObject getHttpBody(Context ctx) {
		return new JSONObject();
	}

	public void getHttpHeader() {
	}
	/**
	 * Adds the headers every call sends. The bearer token and device id are read from stored login
	 * preferences on each call, and "no device id" is sent when none is saved. Content-Type says
	 * JSON even on a GET.
	 */
	public void getHttpHeaders(HttpRequestBase httpRequest, Context ctx) {
		httpRequest.addHeader("Locale", "en_US");
		httpRequest.addHeader("X-Originator-Type", "app");
		httpRequest.addHeader("Content-Type", "application/json");
		httpRequest.addHeader("Authorization", "Bearer ".concat(LoginUtil.getOauthAccessToken(ctx)));		
		httpRequest.addHeader("X-OS-Type", "Android");
		httpRequest.addHeader("Connection", "Keep-Alive");

		String deviceId = LoginUtil.getPreferenceValuString(ctx, "deviceID", "no device id"); 
		httpRequest.addHeader("X-via", deviceId);
	}
/**
	 * @Name    : covertIncomingStreamToString
	 * @params  : Takes the response stream and reads its content.
	 * @return  : String, or null when the stream is empty or cannot be read
*/
public String covertIncomingStreamToString(InputStream instream) {
		BufferedReader breader = null;
		String response = null, temp_str = "";
		String content = "";
		try {
			// Lines are joined with no separator, so a body "a\nb" comes back as "ab". An empty
			// body or a read error yields null, and the stream is closed in finally either way.
			breader = new BufferedReader(new InputStreamReader(instream));
			while ((temp_str = breader.readLine()) != null) {
				content += temp_str;
			}
			if (content.length() > 0) {
				response = content;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				instream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return response;

	}
	/**
	 * @Name    : initiateConnection
	 * @params  : ctx
	 * @return  : JSONObject
	 */
	public JSONObject initiateConnection(Context ctx) {
		// Start time for the run-time log lines written after the body is read.
		Long startTS=System.currentTimeMillis();
		com.obdaren.UconnectAccess.config.Log.d(getTag(), "initiateConnection - at start");
		HttpClient httpclient = createHttpClient();


		// A POST type sends getHttpBody as its body; every other type is sent as a GET.
		HttpRequestBase httpget = getConnectionType() == HTTPPOST ? getHttpRequestObjectType(HTTPPOST, ctx) : new HttpGet(getURI(ctx));
		com.obdaren.UconnectAccess.config.Log.d(getTag(), "initiateConnection - " + "server URI [" + getURI(ctx) + "]");
		
		getHttpHeaders(httpget, ctx);

		HttpResponse response;
		HttpEntity entity;
		String result;
		JSONObject jsonobj = null;
       
		try {
			// Taken before the body is attached, so request minus start covers building the
			// client, request and headers, and response minus request covers encoding, the network
			// exchange and reading the status.
			Long requestTS=System.currentTimeMillis();
			if (httpget instanceof HttpPost) ((HttpPost) httpget).setEntity(new StringEntity(getHttpBody(ctx).toString(), "UTF-8"));
		response = httpclient.execute(httpget);
		
		// Recorded for every status, error codes included; the body of an error response is still
		// read and parsed below.
		responsecode  =  response.getStatusLine().getStatusCode();
		Long responseTS=System.currentTimeMillis();
			// get the http response entity
			entity = response.getEntity();

			// A response with no entity is only logged and falls through to the null return.
			if (entity != null) {
				// Read the content stream
				InputStream instream = entity.getContent();
				result = covertIncomingStreamToString(instream);
				instream.close();
				
				try {
					Long finishTS=System.currentTimeMillis();
					Long diffTS=finishTS-startTS;
					
					com.obdaren.UconnectAccess.config.Log.d(getTag(), "initiateConnection - run times (in millis)");
					com.obdaren.UconnectAccess.config.Log.d(getTag(), "initiateConnection - start          [" + startTS  + "]");
					com.obdaren.UconnectAccess.config.Log.d(getTag(), "initiateConnection - request        [" + requestTS	+ "]");
					com.obdaren.UconnectAccess.config.Log.d(getTag(), "initiateConnection - response       [" + responseTS + "]");
					com.obdaren.UconnectAccess.config.Log.d(getTag(), "initiateConnection - finish         [" + finishTS + "]");					
					com.obdaren.UconnectAccess.config.Log.d(getTag(), "initiateConnection - elapsed        [" + (requestTS-startTS) + "] = request [" + requestTS + "] - start [" + startTS + "]");					
					com.obdaren.UconnectAccess.config.Log.d(getTag(), "initiateConnection - elapsed        [" + (responseTS-requestTS) + "] = response [" + responseTS + "] - request [" + requestTS + "]");					
					com.obdaren.UconnectAccess.config.Log.d(getTag(), "initiateConnection - total elapsed  [" + diffTS + "] = finish [" + finishTS + "] - start [" + startTS + "]");						
					// A body that is not a JSON object throws JSONException, which is printed and
					// leaves the method to return null.
					jsonobj = new JSONObject(result);
					return jsonobj;
				} catch (JSONException e) {
					e.printStackTrace();
				}

			} else {
				com.obdaren.UconnectAccess.config.Log.d(getTag(),"Response entity returns null value");
			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Reached on every failure path: no entity, unparsable body, or any exception while
		// sending or reading.
		return null;
	}

	/**
	 * Synchronized so that concurrent first calls build only one pool; each call still returns a
	 * new DefaultHttpClient over that shared pool and its parameters.
	 */
	protected static synchronized HttpClient createHttpClient() 
	     {
	         // Create and initialize HTTP parameters
	         if(sConnectionManager==null)
	         {
	        	 SchemeRegistry schemeRegistry = new SchemeRegistry();
	        	 schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	        	 schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
	             sParams = new BasicHttpParams();
	             // Allows up to 30 open connections in total and 30 to any single route.
	             ConnManagerParams.setMaxTotalConnections(sParams, 30);
	             ConnManagerParams.setMaxConnectionsPerRoute(sParams, new ConnPerRouteBean(30));
				
	 			// 30 * 1000 gives 30000 ms to connect and 30000 ms of socket silence before a read
	 			// fails.
	 			sParams.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 30*1000);
				sParams.setParameter(CoreConnectionPNames.SO_TIMEOUT,30*1000);
				// Request bodies are sent at once instead of waiting for a 100-continue reply.
				sParams.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
	             HttpProtocolParams.setVersion(sParams, HttpVersion.HTTP_1_1);

	             // Create an HttpClient with the ThreadSafeClientConnManager.
	             // This connection manager must be used if more than one thread will
	             // be using the HttpClient.
	             sConnectionManager  = new ThreadSafeClientConnManager(sParams,schemeRegistry); 
	         }
	         HttpClient httpclient = new DefaultHttpClient(sConnectionManager, sParams);
	         return httpclient;
	     }

	/**
	 * True whenever initiateConnection returned a parsed object, so an HTTP error status whose
	 * body is valid JSON still counts as connected.
	 */
	public boolean CheckingConnection(Context ctx) {
		JSONObject result = initiateConnection(ctx);
		boolean connected = false;
		if (result != null) {
			connected = true;
			com.obdaren.UconnectAccess.config.Log.d(getTag(), "Connection Successful");
		} else {
			com.obdaren.UconnectAccess.config.Log.d(getTag(), "Connection Failed");
		}
		return connected;
	}

	/**
	 * Shows a cancelable alert whose single OK button has an empty handler, so pressing it only
	 * dismisses the dialog; ctx must be able to host a dialog.
	 */
	public void alertbox(String title, String message, Context ctx) {

		new AlertDialog.Builder(ctx).setMessage(message).setTitle(title)
				.setIcon(android.R.drawable.ic_dialog_alert).setCancelable(true)
				.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
								}
				}).show();
	}
}
