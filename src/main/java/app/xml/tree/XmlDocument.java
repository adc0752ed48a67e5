/*
 * Builds a document tree from an XmlPullParser: parse checks the start event, records the input
 * encoding and standalone flag, lets the parent class read the top-level children, and requires
 * END_DOCUMENT afterwards. addChild keeps the root element's index current so getRoot can return
 * it.
 */
package app.xml.tree;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class XmlDocument extends XmlNode
{
    private String inputEncoding;
    private Boolean standalone;
    private int rootIndex = -1;

    @Override
    public final void addChild(int index, int type, Object child)
    {
        // Type 2 is XmlPullParser.START_TAG, so the last element child added becomes the root. For
        // example, with the root at index 1, an insert at 0 moves it to 2, while an insert at 2
        // leaves it at 1.
        if (type == 2) {
            rootIndex = index;
        }
        else if (rootIndex >= index)
        {
            rootIndex++; // A child inserted before the root shifts its position.
        }
        super.addChild(index, type, child);
    }

    @Override
    public final void parse(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        parser.require(XmlPullParser.START_DOCUMENT, null, null);
        parser.nextToken();
        this.inputEncoding = parser.getInputEncoding();
        this.standalone = (Boolean) parser.getProperty("http://xmlpull.org/v1/doc/properties.html#xmldecl-standalone");
        super.parse(parser);
        if (parser.getEventType() != XmlPullParser.END_DOCUMENT)
        {
            throw new RuntimeException("Document end expected!");
        }
    }

    /**
     * Returns the root element of this document.
     *
     * @return the root element
     * @throws RuntimeException if there is no root element
     */
    public final XmlElement getRoot()
    {
        if (rootIndex == -1)
        {
            throw new RuntimeException("Document has no root element!");
        }
        return (XmlElement) getChild(rootIndex);
    }

}
