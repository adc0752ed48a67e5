package com.obdaren.UconnectAccess.connection;

import android.content.Context;

import com.obdaren.UconnectAccess.config.Config;
import com.obdaren.UconnectAccess.config.Log;
import com.obdaren.UconnectAccess.util.LoginUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reports a change of an in-vehicle app's account link to the gateway: action "C" = link created,
 * "M" = linked account modified, "D" = unlinked. Runs on the calling (worker) thread; the reply
 * is only logged, and a failure is logged, never thrown.
 */
public class MTSServiceTrack {
	private static final String TAG = "MTSServiceTrack";

	public void post(Context ctx, int serviceId, String action) {
		String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><request><credentials><userId>"
				+ LoginUtil.getAccountDNorFullUserName(ctx) + "</userId><serviceId>" + serviceId
				+ "</serviceId><action>" + action + "</action></credentials></request>";
		HttpURLConnection httprequest = null;
		try {
			httprequest = (HttpURLConnection) new URL(Config.getMDBServerAddress() + "/gateway/1.0/trackService?lang=").openConnection();
			httprequest.setReadTimeout(10000 /* milliseconds */);
			httprequest.setConnectTimeout(15000 /* milliseconds */);
			httprequest.setRequestMethod("POST");
			httprequest.setDoOutput(true);
			httprequest.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
			httprequest.setRequestProperty("X-partnerId", "PARTNER_ID");
			httprequest.setRequestProperty("X-partnerAuthToken", "PARTNER_AUTH_TOKEN");
			httprequest.setRequestProperty("Authorization",
					"Basic " + ViaMobileAppLinkStatus.encodeString("CLIENT_ID:CLIENT_SECRET"));
			httprequest.setRequestProperty("User-Agent", "UAA-TGT");
			OutputStream os = httprequest.getOutputStream();
			try {
				os.write(body.getBytes("UTF-8"));
			} finally {
				os.close();
			}
			Log.d(TAG, "post() service " + serviceId + " action " + action + ": " + httprequest.getResponseCode());
		} catch (IOException e) {
			Log.e(TAG, "post() service " + serviceId + " action " + action + " failed", e);
		} finally {
			if (httprequest != null) {
				httprequest.disconnect();
			}
		}
	}
}
