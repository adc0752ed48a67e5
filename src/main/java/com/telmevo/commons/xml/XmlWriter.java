/*
 * Appends XML to a caller-supplied buffer. startElement writes an opening tag and pushes its name;
 * endElement pops the latest name and closes it; endAll closes every still-open element innermost
 * first. writeElement writes a whole element with escaped content without touching the stack, and
 * writeText appends unescaped text. Tag names are never escaped.
 */
package com.telmevo.commons.xml;

import java.util.Stack;

public final class XmlWriter {
	
	// attributes.
	private StringBuffer buffer;
	private Stack tags;
	
	/**
	 * Constructor.
	 */
	public XmlWriter(StringBuffer buffer) {
		super();
		this.buffer = buffer;
		this.tags = new Stack();
	}
	
	/**
	 * Open an element.
	 */
	public final void startElement(String tag) {
		this.tags.push(tag);
		this.buffer.append('<');
		this.buffer.append(tag);
		this.buffer.append('>');
	}

	/**
	 * Write element.
	 */
	public final void writeElement(String tag, String content) {
		this.buffer.append('<');
		this.buffer.append(tag);
		// Null content gives a self-closing "<tag/>", while an empty string gives "<tag></tag>".
		if (content == null) {
			this.buffer.append("/>");
		} else {
			this.buffer.append('>');
			// escape the special xml characters of the content.
			StringBuffer escaped = new StringBuffer(content.length());
			char[] chars = content.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				char c = chars[i];
				// For example "a<b" is written as "a&lt;b".
				switch (c) {
					case '"':
						escaped.append("&quot;");
						break;
					case '&':
						escaped.append("&amp;");
						break;
					case '\'':
						escaped.append("&apos;");
						break;
					case '<':
						escaped.append("&lt;");
						break;
					case '>':
						escaped.append("&gt;");
						break;
					default:
						escaped.append(c);
						break;
				}
			}
			this.buffer.append(escaped.toString());
			this.buffer.append("</");
			this.buffer.append(tag);
			this.buffer.append('>');
		}
	}

	/**
	 * Close the last opened element.
	 */
	public final void endElement() {
		this.buffer.append("</");
		// With no open element, Stack.pop throws EmptyStackException.
		this.buffer.append(this.tags.pop());
		this.buffer.append('>');
	}

	/**
	 * Write raw text.
	 */
	public final void writeText(String txt) {
		this.buffer.append(txt);
	}

	/**
	 * Close all opened elements.
	 */
	public final void endAll() {
		// For example after startElement("a") and startElement("b"), this writes "</b></a>".
		while (!this.tags.isEmpty()) {
			endElement();
		}
	}
	
}
