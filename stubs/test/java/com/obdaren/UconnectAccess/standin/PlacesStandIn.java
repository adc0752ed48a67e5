// Stand-in for the map and place web services the vehicle finder calls, which can't be had here: the business
// search (GET /v2/search?term=..&ll=lat,lng, OAuth-signed), the place text search
// (GET /maps/api/place/textsearch/json?query=..) and the geocoding service (GET /maps/api/geocode/json with latlng=
// for reverse or address= for forward geocoding). It serves them on StandInBackend's server from the places in
// standin-places.json. Its nested Geocoding class stands in for the platform geocoder's backend under Robolectric
// (for tests: @Config(shadows = PlacesStandIn.Geocoding.class)), geocoding through the same service.
package com.obdaren.UconnectAccess.standin;

import android.location.Address;
import android.location.Geocoder;

import com.obdaren.UconnectAccess.config.Config;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class PlacesStandIn implements HttpHandler {

	private static final String DATA = "/standin-places.json";
	private static final String GEOCODE_URL = "https://maps.googleapis.com/maps/api/geocode/json";

	/** Each place: name, category, address [street, city line], lat, lng, phone, rating. */
	private final JSONArray places;

	private PlacesStandIn(JSONArray places) {
		this.places = places;
	}

	/** Adds the three services to the server. */
	public static void register(HttpServer server) throws IOException, JSONException {
		PlacesStandIn handler = new PlacesStandIn(new JSONArray(StandInBackend.read(PlacesStandIn.class.getResourceAsStream(DATA))));
		server.createContext("/v2/search", handler);
		server.createContext("/maps/api/place/textsearch/json", handler);
		server.createContext("/maps/api/geocode/json", handler);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		int status = 200;
		JSONObject body;
		try {
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			String path = ex.getRequestURI().getPath();
			if (path.equals("/v2/search")) {
				String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
				if (!auth.startsWith("OAuth ") || !auth.contains("oauth_signature=")) {
					status = 401;
					body = new JSONObject().put("error", new JSONObject().put("id", "MISSING_PARAMETER").put("text", "One or more parameters are missing in request").put("field", "oauth_signature"));
				} else if (q.get("term") == null || q.get("ll") == null) {
					status = 400;
					body = new JSONObject().put("error", new JSONObject().put("id", "MISSING_PARAMETER").put("text", "One or more parameters are missing in request"));
				} else {
					body = businesses(q.get("term"), q.get("ll"));
				}
			} else if (path.equals("/maps/api/place/textsearch/json")) {
				body = results(byWords(q.get("query")), true);
			} else if (q.containsKey("latlng")) {
				body = results(nearest(q.get("latlng")), false);
			} else {
				body = results(byWords(q.get("address")), false);
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			body = new JSONObject();
		}
		byte[] out = body.toString().getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	/** The places whose name or category holds the term, nearest to ll first, with their distance in metres. */
	private JSONObject businesses(String term, String ll) throws JSONException {
		String[] at = ll.split(",");
		double lat = Double.parseDouble(at[0]);
		double lng = Double.parseDouble(at[1]);
		String t = term.toLowerCase(Locale.US);
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (int i = 0; i < places.length(); i++) {
			JSONObject p = places.getJSONObject(i);
			if (p.getString("name").toLowerCase(Locale.US).contains(t) || p.getString("category").toLowerCase(Locale.US).contains(t)) {
				found.add(new JSONObject().put("name", p.getString("name")).put("phone", p.getString("phone")).put("rating", p.getDouble("rating"))
						.put("categories", new JSONArray().put(new JSONArray().put(p.getString("category"))))
						.put("distance", metres(lat, lng, p.getDouble("lat"), p.getDouble("lng")))
						.put("location", new JSONObject().put("display_address", p.getJSONArray("address"))
								.put("coordinate", new JSONObject().put("latitude", p.getDouble("lat")).put("longitude", p.getDouble("lng")))));
			}
		}
		found.sort((a, b) -> Double.compare(a.optDouble("distance"), b.optDouble("distance")));
		return new JSONObject().put("total", found.size()).put("businesses", new JSONArray(found.subList(0, Math.min(20, found.size()))));
	}

	/** The places whose name and address hold every word of the text. */
	private List<JSONObject> byWords(String text) throws JSONException {
		List<JSONObject> found = new ArrayList<JSONObject>();
		List<String> wanted = words(String.valueOf(text));
		for (int i = 0; i < places.length(); i++) {
			JSONObject p = places.getJSONObject(i);
			if (!wanted.isEmpty() && words(p.getString("name") + " " + p.getJSONArray("address").join(" ")).containsAll(wanted)) {
				found.add(p);
			}
		}
		return found;
	}

	/** The one place nearest to "lat,lng". */
	private List<JSONObject> nearest(String latlng) throws JSONException {
		String[] at = latlng.split(",");
		double lat = Double.parseDouble(at[0]);
		double lng = Double.parseDouble(at[1]);
		JSONObject best = null;
		for (int i = 0; i < places.length(); i++) {
			JSONObject p = places.getJSONObject(i);
			if (best == null || metres(lat, lng, p.getDouble("lat"), p.getDouble("lng")) < metres(lat, lng, best.getDouble("lat"), best.getDouble("lng"))) {
				best = p;
			}
		}
		return best == null ? new ArrayList<JSONObject>() : Arrays.asList(best);
	}

	/** A reply as the place and geocoding services give it: status and results with formatted_address and geometry. */
	private static JSONObject results(List<JSONObject> found, boolean withName) throws JSONException {
		JSONArray results = new JSONArray();
		for (JSONObject p : found) {
			JSONObject r = new JSONObject().put("formatted_address", formatted(p))
					.put("geometry", new JSONObject().put("location", new JSONObject().put("lat", p.getDouble("lat")).put("lng", p.getDouble("lng"))));
			results.put(withName ? r.put("name", p.getString("name")) : r);
		}
		return new JSONObject().put("status", found.isEmpty() ? "ZERO_RESULTS" : "OK").put("results", results);
	}

	private static String formatted(JSONObject p) throws JSONException {
		return p.getJSONArray("address").getString(0) + ", " + p.getJSONArray("address").getString(1) + ", USA";
	}

	private static List<String> words(String text) {
		List<String> list = new ArrayList<String>();
		for (String w : text.toLowerCase(Locale.US).split("[^a-z0-9]+")) {
			if (!w.isEmpty()) {
				list.add(w);
			}
		}
		return list;
	}

	/** Great-circle distance in metres. */
	private static double metres(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		for (String pair : String.valueOf(raw).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return q;
	}

	/** The platform geocoder's backend: forward geocoding through the geocoding service above. */
	@Implements(Geocoder.class)
	public static class Geocoding {

		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		@Implementation
		protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
			if (System.getProperty(Config.LOCAL_BASE) == null) {
				throw new IOException("No geocoding service");
			}
			HttpURLConnection c = (HttpURLConnection) new URL(Config.local(GEOCODE_URL) + "?address=" + URLEncoder.encode(locationName, "UTF-8")).openConnection();
			List<Address> list = new ArrayList<Address>();
			try {
				JSONArray results = new JSONObject(StandInBackend.read(c.getInputStream())).getJSONArray("results");
				for (int i = 0; i < results.length() && i < maxResults; i++) {
					JSONObject r = results.getJSONObject(i);
					Address a = new Address(Locale.getDefault());
					a.setAddressLine(0, r.getString("formatted_address"));
					a.setLatitude(r.getJSONObject("geometry").getJSONObject("location").getDouble("lat"));
					a.setLongitude(r.getJSONObject("geometry").getJSONObject("location").getDouble("lng"));
					list.add(a);
				}
			} catch (JSONException e) {
				throw new IOException(e);
			} finally {
				c.disconnect();
			}
			return list;
		}
	}
}
