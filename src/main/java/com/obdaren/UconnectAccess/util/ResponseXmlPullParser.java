package com.obdaren.UconnectAccess.util;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the gateway's XML replies, e.g.
 * &lt;results&gt;&lt;status&gt;0&lt;/status&gt;&lt;message&gt;OK&lt;/message&gt;&lt;data&gt;&lt;credentials&gt;
 * &lt;serviceId&gt;102&lt;/serviceId&gt;&lt;serviceLoginId&gt;user@example.com&lt;/serviceLoginId&gt;
 * &lt;/credentials&gt;&lt;/data&gt;&lt;/results&gt;. Status "0" means success.
 */
public class ResponseXmlPullParser {
	private static ResponseXmlPullParser parser;

	public static synchronized ResponseXmlPullParser getParser() {
		if (parser == null) {
			parser = new ResponseXmlPullParser();
		}
		return parser;
	}

	/**
	 * Returns the text of the first status element, or "-1" when the reply has none.
	 */
	public String parseForStatus(InputStream in) throws XmlPullParserException, IOException {
		return parseForStatusAndLoginName(in)[0];
	}

	/**
	 * Returns {status, login name}: the texts of the first status and serviceLoginId elements,
	 * "-1" and "" for a missing one.
	 */
	public String[] parseForStatusAndLoginName(InputStream in) throws XmlPullParserException, IOException {
		String[] result = { null, null };
		XmlPullParser xpp = Xml.newPullParser();
		xpp.setInput(in, null);
		for (int event = xpp.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xpp.next()) {
			if (event == XmlPullParser.START_TAG) {
				if (result[0] == null && "status".equals(xpp.getName())) {
					result[0] = xpp.nextText().trim();
				} else if (result[1] == null && "serviceLoginId".equals(xpp.getName())) {
					result[1] = xpp.nextText().trim();
				}
			}
		}
		if (result[0] == null) result[0] = "-1";
		if (result[1] == null) result[1] = "";
		return result;
	}
}
