package com.obdaren.UconnectAccess.connection;

import android.util.Base64;

import com.obdaren.UconnectAccess.config.Config;
import com.obdaren.UconnectAccess.config.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Business search by term around a position. The request is a GET with term and ll=lat,lng,
 * signed with OAuth 1.0a (HMAC-SHA1, two-legged with a fixed access token). The reply is the
 * JSON body with the "businesses" array, or "{}" when the search fails.
 */
public class YelpSearch {
	private static final String TAG = "YelpSearch";
	private static final String SEARCH_URL = "http://api.yelp.com/v2/search";
	private static final String CONSUMER_KEY = "YOUR_YELP_CONSUMER_KEY";
	private static final String CONSUMER_SECRET = "YOUR_YELP_CONSUMER_SECRET";
	private static final String TOKEN = "YOUR_YELP_TOKEN";
	private static final String TOKEN_SECRET = "YOUR_YELP_TOKEN_SECRET";

	/**
	 * Runs the search on the calling thread.
	 */
	public static String search(String term, double latitude, double longitude) {
		TreeMap<String, String> query = new TreeMap<String, String>();
		query.put("term", term);
		query.put("ll", latitude + "," + longitude);
		TreeMap<String, String> oauth = new TreeMap<String, String>();
		oauth.put("oauth_consumer_key", CONSUMER_KEY);
		oauth.put("oauth_token", TOKEN);
		oauth.put("oauth_signature_method", "HMAC-SHA1");
		oauth.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		oauth.put("oauth_nonce", Long.toHexString(new SecureRandom().nextLong()));
		oauth.put("oauth_version", "1.0");
		String url = Config.local(SEARCH_URL);
		try {
			// The signature covers the query and the oauth parameters together, sorted by name.
			TreeMap<String, String> all = new TreeMap<String, String>(query);
			all.putAll(oauth);
			String base = "GET&" + encode(url) + "&" + encode(join(all, "=", "&", false));
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec((encode(CONSUMER_SECRET) + "&" + encode(TOKEN_SECRET))
					.getBytes("UTF-8"), "HmacSHA1"));
			oauth.put("oauth_signature",
					Base64.encodeToString(mac.doFinal(base.getBytes("UTF-8")), Base64.NO_WRAP));
			return getJSON(url + "?" + join(query, "=", "&", false),
					"OAuth " + join(oauth, "=", ", ", true));
		} catch (GeneralSecurityException e) {
			Log.e(TAG, "search() could not sign the request", e);
		} catch (IOException e) {
			Log.e(TAG, "search() could not encode the request", e);
		}
		return "{}";
	}

	/**
	 * GETs the address and returns the body of a 200 reply, or "{}" for any other reply or an I/O
	 * error. The authorization header is sent when it is not null.
	 */
	static String getJSON(String address, String authorization) {
		HttpURLConnection httprequest = null;
		try {
			httprequest = (HttpURLConnection) new URL(address).openConnection();
			httprequest.setReadTimeout(10000 /* milliseconds */);
			httprequest.setConnectTimeout(15000 /* milliseconds */);
			httprequest.setRequestMethod("GET");
			if (authorization != null) {
				httprequest.setRequestProperty("Authorization", authorization);
			}
			int responsecode = httprequest.getResponseCode();
			Log.d(TAG, "The response is: " + responsecode);
			if (responsecode == 200) {
				StringBuilder builder = new StringBuilder();
				InputStream is = httprequest.getInputStream();
				try {
					BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
					String line;
					while ((line = reader.readLine()) != null) builder.append(line);
				} finally {
					is.close();
				}
				return builder.toString();
			}
		} catch (IOException e) {
			Log.e(TAG, "getJSON() failed", e);
		} finally {
			if (httprequest != null) {
				httprequest.disconnect();
			}
		}
		return "{}";
	}

	/**
	 * Percent-encodes as OAuth 1.0a asks (RFC 3986: only letters, digits and -._~ stay as they are).
	 */
	private static String encode(String value) throws IOException {
		return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A")
				.replace("%7E", "~");
	}

	private static String join(Map<String, String> params, String equals, String separator,
			boolean quoted) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (sb.length() > 0) sb.append(separator);
			String value = encode(e.getValue());
			sb.append(encode(e.getKey())).append(equals).append(quoted ? "\"" + value + "\"" : value);
		}
		return sb.toString();
	}
}
