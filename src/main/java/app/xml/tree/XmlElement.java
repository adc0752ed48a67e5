/*
 * Reads one element from an XmlPullParser positioned on its start tag. parse records the namespace
 * declarations made on that tag and its attributes, lets the parent class read the content, then
 * requires the end tag and steps past it, leaving the parser on the following token. findChild can
 * be redirected to another node through setDelegate.
 */
package app.xml.tree;

import java.io.IOException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class XmlElement extends XmlNode
{
    protected String namespace;
    protected String name;
    private Vector attributes;
    /**
     * Only findChild consults it; parse still fills this element's own children.
     */
    private XmlNode delegate;
    private Vector namespaceDecls;

    /**
     * Looks up a child element with the specified namespace and name,
     * through the delegate when one is set.
     */
    @Override
    public final XmlElement findChild(String namespace, String name)
    {
        if (this.delegate != null)
        {
            return this.delegate.findChild(namespace, name);
        }
        else
        {
            return super.findChild(namespace, name);
        }
    }


    /**
     * Returns the XML element name.
     *
     * @return element name
     */
    public final String getName()
    {
        return this.name;
    }

    @Override
    public final void parse(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        // The count of declarations in scope at the parent depth marks where this tag's own
        // declarations begin; for example, 2 at the parent and 3 here records only index 2.
        int namespaceCount = parser.getNamespaceCount(parser.getDepth() - 1);
        while (namespaceCount < parser.getNamespaceCount(parser.getDepth()))
        {
            String prefix = parser.getNamespacePrefix(namespaceCount);
            String namespace = parser.getNamespaceUri(namespaceCount);
            if (this.namespaceDecls == null)
            {
                this.namespaceDecls = new Vector();
            }
            this.namespaceDecls.addElement(new String[] { prefix, namespace });
            namespaceCount++;
        }
        for (int i = 0; i < parser.getAttributeCount(); i++)
        {
            this.setAttribute(parser.getAttributeNamespace(i),
                    parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        // The parser reports an END_TAG for an empty-element tag too, and this steps onto it.
        if (parser.isEmptyElementTag())
        {
            parser.nextToken();
        }
        else
        {
            parser.nextToken(); // Parse children now.
            super.parse(parser);
            // An element with a start and end tag but no content thus ends with one empty child,
            // unlike an empty-element tag, which gets none.
            if (getChildCount() == 0)
            {
                addChild(XmlPullParser.IGNORABLE_WHITESPACE, "");
            }
        }
        // require treats a null namespace or name as matching any.
        parser.require(XmlPullParser.END_TAG, this.namespace, this.name);
        parser.nextToken();
    }

    private void setAttribute(String namespace, String name, String value)
    {
        if (this.attributes == null)
        {
            this.attributes = new Vector();
        }
        if (namespace == null)
        {
            namespace = "";
        }
        // Entries are arrays of namespace, name and value. The search runs from the last entry: a
        // match is removed when value is null and overwritten otherwise, and a miss appends a new
        // entry.
        int i = this.attributes.size() - 1;
        while (i >= 0)
        {
            String[] m = (String[]) this.attributes.elementAt(i);
            if (!m[0].equals(namespace) || !m[1].equals(name))
            {
                i--;
            }
            else
            {
                if (value == null)
                {
                    this.attributes.removeElementAt(i);
                }
                else
                {
                    m[2] = value;
                }
                return;
            }
        }
        this.attributes.addElement(new String[] { namespace, name, value });
    }

    protected final void setDelegate(XmlNode delegate)
    {
        this.delegate = delegate;
    }


}
