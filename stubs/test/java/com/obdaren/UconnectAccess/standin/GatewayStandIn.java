package com.obdaren.UconnectAccess.standin;

import com.obdaren.UconnectAccess.config.Config;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for two outside services of the in-vehicle apps, which can't be had here:
 * - the gateway's account-link calls (getServiceList, getLinkedCredentials, setLinkedCredentials,
 *   unlinkCredentials, trackService, and the sync POST to the bare base address, answered as
 *   getLinkedCredentials), keeping each user's linked accounts per service id and replying in the XML
 *   that util/ResponseXmlPullParser reads (the gateway's setAccessToken stays in StandInBackend);
 * - the music services' sign-ins: the activation-code calls (getCode, whose answer turns to "Device
 *   already registered" once the code is used on the activate page, login3rdParty, removeDeviceProfile)
 *   and the web login page whose form redirects to the redirect_uri with access_token.
 * It registers its paths on the StandInBackend's HttpServer, so the local setting reaches it.
 */
public class GatewayStandIn implements HttpHandler {

	private static final String[] PATHS = {
			"/gateway/1.0/getServiceList", "/gateway/1.0/getLinkedCredentials", "/gateway/1.0/setLinkedCredentials",
			"/gateway/1.0/unlinkCredentials", "/gateway/1.0/trackService", "/gateway/1.0",
			"/api/v1/account/getCode", "/api/v1/account/login3rdParty", "/api/v1/profile/removeDeviceProfile",
			"/simple/activate", "/OauthService/connect", "/OauthService/login", "/cvpcommerce/mobileprofile/processOAuthToken"
	};

	private static final String[][] SERVICES = { { "102", "Pandora" }, { "104", "iHeartRadio" }, { "108", "Aha" }, { "107", "Slacker" } };

	/** Linked accounts: user id to (service id to the service's login name). */
	private final Map<String, Map<String, String>> links = new HashMap<String, Map<String, String>>();
	/** Activation: a device ("externalUuid|deviceType") to its pending code, or to the account that used it. */
	private final Map<String, String> codes = new HashMap<String, String>();
	private final Map<String, String> registered = new HashMap<String, String>();
	/** Sessions from login3rdParty to their device, and each registered device's profile id. */
	private final Map<String, String> sessions = new HashMap<String, String>();
	private final Map<String, String> profiles = new HashMap<String, String>();
	/** Access tokens the web login issued, to the account that signed in. */
	private final Map<String, String> webTokens = new HashMap<String, String>();
	private final Random random = new Random();

	/** Adds the stand-in's paths, with a fresh state, to the server. */
	public static void register(HttpServer server) {
		GatewayStandIn standIn = new GatewayStandIn();
		for (String path : PATHS) {
			server.createContext(path, standIn);
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String body = StandInBackend.read(ex.getRequestBody());
			synchronized (this) {
				if (path.startsWith("/gateway/")) {
					reply(ex, 200, "text/xml", gateway(path, body));
				} else if (path.startsWith("/api/")) {
					reply(ex, 200, "application/json", music(path, form(path.endsWith("getCode") ? ex.getRequestURI().getRawQuery() : body)));
				} else {
					web(ex, path, form("GET".equals(ex.getRequestMethod()) ? ex.getRequestURI().getRawQuery() : body));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply(ex, 500, "text/plain", "");
		}
	}

	private String gateway(String path, String body) {
		String user = tag(body, "userId");
		String service = tag(body, "serviceId");
		Map<String, String> linked = links.get(user);
		if (linked == null) {
			linked = new HashMap<String, String>();
			links.put(user, linked);
		}
		if (path.endsWith("/getServiceList")) {
			StringBuilder list = new StringBuilder("<services>");
			for (String[] s : SERVICES) {
				list.append("<service><serviceId>").append(s[0]).append("</serviceId><name>").append(s[1]).append("</name></service>");
			}
			return results("0", "OK", list.append("</services>").toString());
		}
		if (path.endsWith("/trackService")) {
			return results("0", "OK", "");
		}
		if (path.endsWith("/getLinkedCredentials") || path.endsWith("/1.0")) {
			return linked.containsKey(service) ? results("0", "OK", credentials(service, linked.get(service)))
					: results("1", "No account linked for this service", "");
		}
		if (path.endsWith("/unlinkCredentials")) {
			return linked.remove(service) != null ? results("0", "OK", "") : results("1", "No account linked for this service", "");
		}
		String login;
		if (service.equals("108")) {
			login = webTokens.get(tag(body, "serviceToken"));
		} else if (service.equals("104")) {
			login = registeredAccount(tag(body, "serviceToken"));
		} else {
			login = tag(body, "serviceLoginId").length() > 0 && tag(body, "servicePassword").length() > 0 ? tag(body, "serviceLoginId") : null;
		}
		if (login == null) {
			return results("2", "The service did not accept the credentials", "");
		}
		linked.put(service, login);
		return results("0", "OK", credentials(service, login));
	}

	private String music(String path, Map<String, String> in) {
		String device = in.get("externalUuid") + "|" + in.get("deviceType");
		if (path.endsWith("/getCode")) {
			if (registered.containsKey(device)) {
				return error("Device already registered");
			}
			if (!codes.containsKey(device)) {
				codes.put(device, code());
			}
			return "{\"code\":\"" + codes.get(device) + "\"}";
		}
		if (path.endsWith("/login3rdParty")) {
			if (!registered.containsKey(device)) {
				return error("Device not registered");
			}
			if (!profiles.containsKey(device)) {
				profiles.put(device, String.valueOf(1000 + random.nextInt(9000)));
			}
			String session = UUID.randomUUID().toString();
			sessions.put(session, device);
			return "{\"sessionId\":\"" + session + "\",\"profileId\":\"" + profiles.get(device) + "\",\"oauths\":[{\"oauthUuid\":\""
					+ registered.get(device) + "\"}]}";
		}
		device = in.get("uuid") + "|" + in.get("deviceType");
		if (!device.equals(sessions.get(in.get("sessionId"))) || !String.valueOf(in.get("profileId")).equals(profiles.get(device))) {
			return error("Invalid session or profile");
		}
		registered.remove(device);
		profiles.remove(device);
		sessions.remove(in.get("sessionId"));
		return "{\"success\":true}";
	}

	/** The web pages: the activate page for a code, the web login and the page it redirects to. */
	private void web(HttpExchange ex, String path, Map<String, String> in) throws IOException {
		boolean post = "POST".equals(ex.getRequestMethod());
		if (path.startsWith("/simple/activate")) {
			String device = null;
			for (Map.Entry<String, String> pending : codes.entrySet()) {
				if (pending.getValue().equals(in.get("code"))) {
					device = pending.getKey();
				}
			}
			if (!post) {
				page(ex, 200, "Activate your device", "/simple/activate", "<input type=\"hidden\" name=\"code\" value=\"" + escape(String.valueOf(in.get("code")))
						+ "\"/><input name=\"email\"/><input type=\"password\" name=\"password\"/>");
			} else if (device == null || empty(in.get("email")) || empty(in.get("password"))) {
				page(ex, 400, "Unknown code, or no name or password", null, null);
			} else {
				codes.remove(device);
				registered.put(device, in.get("email"));
				page(ex, 200, "Your device is activated", null, null);
			}
		} else if (path.equals("/OauthService/connect")) {
			page(ex, 200, "Sign in", "/OauthService/login", "<input type=\"hidden\" name=\"redirect_uri\" value=\""
					+ escape(String.valueOf(in.get("redirect_uri"))) + "\"/><input name=\"username\"/><input type=\"password\" name=\"password\"/>");
		} else if (path.equals("/OauthService/login") && post && !empty(in.get("redirect_uri"))
				&& !empty(in.get("username")) && !empty(in.get("password"))) {
			String token = UUID.randomUUID().toString().replace("-", "");
			webTokens.put(token, in.get("username"));
			String back = Config.local(in.get("redirect_uri"));
			ex.getResponseHeaders().set("Location", back + (back.contains("?") ? "&" : "?") + "access_token=" + URLEncoder.encode(token, "UTF-8"));
			reply(ex, 302, "text/html", "");
		} else if (path.equals("/OauthService/login")) {
			page(ex, 401, "Wrong name or password", null, null);
		} else {
			page(ex, 200, "Your account is linked. You may close this page.", null, null);
		}
	}

	private String registeredAccount(String externalUuid) {
		for (Map.Entry<String, String> device : registered.entrySet()) {
			if (device.getKey().startsWith(externalUuid + "|")) {
				return device.getValue();
			}
		}
		return null;
	}

	private String code() {
		String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
		StringBuilder code = new StringBuilder();
		while (code.length() < 5) {
			code.append(letters.charAt(random.nextInt(letters.length())));
		}
		return codes.containsValue(code.toString()) ? code() : code.toString();
	}

	private static String results(String status, String message, String data) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><results><status>" + status + "</status><message>" + message
				+ "</message><data>" + data + "</data></results>";
	}

	private static String credentials(String service, String login) {
		return "<credentials><serviceId>" + service + "</serviceId><serviceLoginId>" + escape(login) + "</serviceLoginId></credentials>";
	}

	private static String error(String description) {
		return "{\"errors\":[{\"code\":1,\"description\":\"" + description + "\"}]}";
	}

	/** The unescaped text of the first element of that name, or "". */
	private static String tag(String xml, String name) {
		Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
		return m.find() ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
				.replace("&amp;", "&") : "";
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static boolean empty(String value) {
		return value == null || value.trim().length() == 0;
	}

	/** Form or query fields; the first value of a name counts. */
	private static Map<String, String> form(String encoded) throws UnsupportedEncodingException {
		Map<String, String> fields = new HashMap<String, String>();
		for (String pair : String.valueOf(encoded).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && !fields.containsKey(URLDecoder.decode(pair.substring(0, eq), "UTF-8"))) {
				fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return fields;
	}

	/** An HTML page with a message and, when action is given, a form posting the inputs to it. */
	private static void page(HttpExchange ex, int status, String message, String action, String inputs) throws IOException {
		String form = action == null ? "" : "<form method=\"post\" action=\"" + action + "\">" + inputs + "<input type=\"submit\"/></form>";
		reply(ex, status, "text/html", "<html><body><p>" + message + "</p>" + form + "</body></html>");
	}

	private static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
