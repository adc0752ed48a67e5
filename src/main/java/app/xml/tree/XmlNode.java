package app.xml.tree;

import java.io.IOException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Base of XmlDocument and XmlElement: the ordered children of a node, each an XmlElement or the
 * text of a parser event, kept with its XmlPullParser event type.
 */
public class XmlNode
{
    private final Vector children = new Vector();
    private final Vector types = new Vector();

    public void addChild(int index, int type, Object child)
    {
        this.children.insertElementAt(child, index);
        this.types.insertElementAt(new Integer(type), index);
    }

    public final void addChild(int type, Object child)
    {
        addChild(getChildCount(), type, child);
    }

    public final int getChildCount()
    {
        return this.children.size();
    }

    /**
     * Returns the child at index i when it is an element, null when it is text.
     */
    public final XmlElement getChild(int i)
    {
        Object child = this.children.elementAt(i);
        return child instanceof XmlElement ? (XmlElement) child : null;
    }

    /**
     * Returns the first child element with this name in this namespace (null matches any), or null.
     */
    public XmlElement findChild(String namespace, String name)
    {
        for (int i = 0; i < getChildCount(); i++)
        {
            XmlElement child = getChild(i);
            if (child != null && name.equals(child.name) && (namespace == null || namespace.equals(child.namespace)))
            {
                return child;
            }
        }
        return null;
    }

    public final XmlElement findChild(String name)
    {
        return findChild(null, name);
    }

    /**
     * Returns the text, CDATA and entity children joined, untrimmed.
     */
    public final String getText()
    {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < getChildCount(); i++)
        {
            int type = ((Integer) this.types.elementAt(i)).intValue();
            if (type == XmlPullParser.TEXT || type == XmlPullParser.CDSECT || type == XmlPullParser.ENTITY_REF)
            {
                text.append((String) this.children.elementAt(i));
            }
        }
        return text.toString();
    }

    /**
     * Adds the events from the parser's current one up to END_TAG or END_DOCUMENT, which is left
     * unconsumed for the caller.
     */
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        while (parser.getEventType() != XmlPullParser.END_TAG && parser.getEventType() != XmlPullParser.END_DOCUMENT)
        {
            if (parser.getEventType() == XmlPullParser.START_TAG)
            {
                XmlElement element = new XmlElement();
                element.namespace = parser.getNamespace();
                element.name = parser.getName();
                addChild(XmlPullParser.START_TAG, element);
                element.parse(parser);
            }
            else
            {
                addChild(parser.getEventType(), parser.getText());
                parser.nextToken();
            }
        }
    }
}
