/*
 * Builds an XML results document from a string table and sends it over an HTTP connection, or
 * sends a result-code response instead when the table breaks a size limit. sendResponse writes
 * status 0 and a null message, then one item element per entry under data and items. sendError
 * wraps the caller's code in a 996 result response. Both methods hand their output to static
 * helpers on AppPropertiesHttpServlet and throw the same IO and disconnect exceptions.
 */
package com.telmevo.pcf.core;

import com.telmevo.commons.xml.XmlWriter;
import com.telmevo.pcf.core.network.DisconnectException;
import com.telmevo.pcf.core.network.http.IPcfHttpConnection;
import com.telmevo.pcf.core.network.http.servlet.AppPropertiesHttpServlet;

import java.io.IOException;
import java.util.Hashtable;

public final class AppResponseSender implements IAppPropertiesSender
{
    private IPcfHttpConnection connection;
    /**
     * Upper bound on the number of entries; with maxItems 3, a table of four entries is rejected
     * when the fourth is reached, and zero rejects any non-empty table.
     */
    private int maxItems;
    
    public AppResponseSender(IPcfHttpConnection conn, int maxItems) {
        this.connection = conn;
        this.maxItems = maxItems;
    }
    
    @Override
    public final int sendResponse(Hashtable<String, String> data) throws IOException, DisconnectException
    {
        int retVal = 0;
        
        StringBuffer sb = new StringBuffer();
        XmlWriter writer = new XmlWriter(sb);
        
        writer.startElement("results");
        writer.writeElement("status", String.valueOf(0));
        writer.writeElement("message", null);
        writer.startElement("data");
        writer.startElement("items");
        // Each limit check sends a 997 result and returns 997 at once, dropping the XML built so
        // far; Hashtable key order is unspecified, so which entries were written before a
        // rejection can vary.
        int count = 0;
        for (String key : data.keySet()) {
            count++;
            
            if (count > this.maxItems) {
                AppPropertiesHttpServlet.sendResultResponse(connection, 997,
                        "invalid response from application");
                retVal = 997;
                return retVal;
            }
            
            String value = data.get(key);
            
            // Keys longer than 256 characters and values longer than 1024 are rejected; a value
            // can't be null here because a Hashtable holds no null values.
            if (key.length() > 256) {
                AppPropertiesHttpServlet.sendResultResponse(connection, 997,
                        "invalid response from application");
                retVal = 997;
                return retVal;
            }
            
            if (value.length() > 1024) {
                AppPropertiesHttpServlet.sendResultResponse(connection, 997,
                        "invalid response from application");
                retVal = 997;
                return retVal;
            }
            
            writer.startElement("item");
            writer.writeElement("key", key);
            writer.writeElement("value", value);
            writer.endElement(); //item
        }

        // Called once after the loop so that the items, data and results elements opened above are
        // closed before sending; an empty table still produces an empty items element.
        writer.endAll();
        
        // getBytes() encodes with the platform default charset.
        AppPropertiesHttpServlet.sendXmlResponse(
                connection, sb.toString().getBytes());
        return retVal;
    }
    
    @Override
    public final int sendError(int errorCode) throws IOException, DisconnectException
    {
        AppPropertiesHttpServlet.sendResultResponse(
        		this.connection, 
        		996,
                String.valueOf(errorCode)
        );
        
        // Returns 0 whatever errorCode is, unless an exception propagates.
        return 0;
    }
}
