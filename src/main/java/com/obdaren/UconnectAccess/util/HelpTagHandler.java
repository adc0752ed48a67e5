package com.obdaren.UconnectAccess.util;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

/**
 * Renders the list tags of the help texts that Html.fromHtml leaves to a tag handler: each
 * list item (li) starts a new line with a bullet, and a list (ul) ends with a line break.
 */
public class HelpTagHandler implements Html.TagHandler {

	@Override
	public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
		if (tag.equalsIgnoreCase("li") && opening) {
			if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
				output.append('\n');
			}
			output.append("\u2022 ");
		} else if (tag.equalsIgnoreCase("ul") && !opening) {
			output.append('\n');
		}
	}
}
