/*
 * Registers this mobile client for a user by POSTing a JSON auth body from JSONObjectAuth to the
 * server's per-user clients endpoint. initiateConnection builds the URI from Config's server
 * address and the user name, sends the request on the calling thread, and returns the HTTP status
 * code. The HTTP clients come from a single static thread-safe connection pool that is built
 * lazily on first use and shared by every instance.
 */
package com.obdaren.UconnectAccess;

import android.content.Context;

import com.obdaren.UconnectAccess.config.Config;
import com.obdaren.UconnectAccess.config.Log;


import java.io.IOException;
import java.io.UnsupportedEncodingException;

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
import org.json.JSONObject;

public 
class RegisterMobileClient {
	
	/**
	 * Both statics are set once inside synchronized createHttpClient and reused by every later
	 * client, whatever the instance.
	 */
	private static HttpParams sParams = null;
    private static ThreadSafeClientConnManager sConnectionManager = null;
    public Context _context;
    private String _username;
    
	public RegisterMobileClient (String username, Context context)
	{
		_username = username;
		_context = context;
	} 
	
	public String getTag() {
		String TAG = this.getClass().getSimpleName();
		
		return TAG; 
	}

	public String getURI() {
		String rURI = "";
		
		// Only spaces are escaped, so a user name "a b" yields ".../users/a%20b/clients"; other
		// reserved characters go into the path as they are.
		rURI = Config.getServerAddress().concat("/auth/if9/v1.0/users/").concat(_username).concat("/clients");
		rURI = rURI.replace(" ", "%20");
		
		return rURI;
	}

	/**
	 * Blocks until the server answers, so it must not run on the UI thread; the result is the HTTP
	 * status, or 0 when the request threw before a response came.
	 */
	public int initiateConnection() {
		Long timestart=System.currentTimeMillis();
		Log.d(getTag(), "initiateConnection - time - start millis ["+timestart+"]");
		int responsecode = 0;
		Log.d("Connected Server",getURI());
		HttpClient httpclient = createHttpClient();
		HttpPost httppost = new HttpPost(getURI());
		JSONObjectAuth jsonobj = new JSONObjectAuth(_context);
		JSONObject newObj = jsonobj.createAuthBody();
		
		try {
			// If the body cannot be encoded, the exception is only printed and the POST still goes
			// out with no body.
			StringEntity strentity = new StringEntity(newObj.toString());
			httppost.setEntity(strentity);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		httppost.addHeader("Content-Type", "application/json");
		try
		{
			HttpResponse response = httpclient.execute(httppost);
			responsecode = response.getStatusLine().getStatusCode();
			
		} catch (ClientProtocolException e) {
		// writing exception to log
			e.printStackTrace();
		} catch (IOException e) {
		// writing exception to log
			e.printStackTrace();
		}
		Long timefin=System.currentTimeMillis();
		Long diff = timefin - timestart;
		Log.d(getTag(), "initiateConnection - time - finish millis ["+timefin+"] - start millis ["+timestart+"] = total elapsed millis ["+diff+"]");
		return responsecode; 
	}

	/**
	 * Synchronized so concurrent first calls build just one pool; each call returns a new
	 * DefaultHttpClient wrapping that shared manager and params.
	 */
	private static synchronized HttpClient createHttpClient() {
		if (sConnectionManager == null) {
    		SchemeRegistry schemeRegistry = new SchemeRegistry();
    		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
    		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
    		
    		sParams = new BasicHttpParams();
     
    		sParams.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 30);
    		// The per-route limit equals the total limit of 30, so all pooled connections may go
    		// to the same host.
    		sParams.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE, new ConnPerRouteBean(30));
    		// Turns off Expect: 100-continue, so the JSON body goes out at once instead of waiting
    		// for the server's interim reply.
    		sParams.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
            HttpProtocolParams.setVersion(sParams, HttpVersion.HTTP_1_1);
     
    		sConnectionManager = new ThreadSafeClientConnManager(sParams, schemeRegistry);
    	}
    	
    	HttpClient httpclient = new DefaultHttpClient(sConnectionManager, sParams);
    	
    	return httpclient;
	}
	
}
