/*
 * Models an HTTP response that is either parsed from incoming bytes or built with setters. Parsing
 * goes through the inherited write2, which hands the header text to parseStartLine; building ends
 * with toBytes, which serializes the header. finish pushes the serialized header into the ring
 * buffer when nothing was parsed, then marks the message complete. checkComplete tells write2 when
 * a parsed body is done.
 */
package com.telmevo.pcf.core.network.http;

import com.telmevo.commons.log.Log;
import com.telmevo.commons.text.StringUtils;

import java.io.IOException;
import java.util.Enumeration;

public final class HttpResponse2 extends HttpMessage
{

    //~ Instance fields ----------------------------------------------------------------------

    private String reasonPhrase;
    private int    statusCode;


    //~ Constructors -------------------------------------------------------------------------

    public HttpResponse2()
    {
        // These defaults make a response that is never configured serialize as a 500 error with
        // Connection: close and a text/xml type.
        contentType = "text/xml";
        statusCode  = 500;
        reasonPhrase =
            "PCF HTTP ERROR: Internal Server Error, servlet didn't set HTTP status code and/or HTTP status message";
        headers.put("CONNECTION", "close");
    }


    @Override
    final protected void checkComplete()
    {
        // A known length ends the body only when it is not multipart; for example Content-Length 0
        // completes right after the header, because bodyBytesRead is then 0.
        if ((contentLength != -1) && (bodyBytesRead == contentLength) && !multipart)
        {
            complete = true;
        }
        else if (multipart && boundaryEnd)
        {
            complete = true;
        }
        else if (chunked && chunkedEnd)
        {
            complete = true;
        }
    }


    public final void finish()
       throws IOException
    {
        if (!complete)
        {
            // Only a response that was not parsed is serialized; writeFrom may accept fewer bytes
            // than offered, so the loop resumes at the next unwritten index.
            if (!headerParsed)
            {
                byte b[] = toBytes();

                for (int i = 0; i < b.length; )
                {
                    int j = writeFrom(b, i);
                    i += j;
                }
            }

            markComplete();
        }
    }


    public final byte[] toBytes()
      throws IOException
    {
        StringBuffer stringbuffer = new StringBuffer(protocolVersion);
        stringbuffer.append(" ").append(statusCode).append(" ").append(foldLineBreaks(reasonPhrase)).append("\r\n");

        if (statusCode != 200)
        {
            Log.i("PCF_HTTPResponse", (new StringBuilder()).append("StatusCode: ").append(statusCode).toString());
        }

        // toBytes fills in missing CONTENT-LENGTH and CONTENT-TYPE entries in headers itself, so
        // calling it changes the table and possibly boundary.
        if (contentLength != -1 && headers.get("CONTENT-LENGTH") == null)
        {
            headers.put("CONTENT-LENGTH", String.valueOf(contentLength));
        }

        if (headers.get("CONTENT-TYPE") == null)
        {
            if (multipart)
            {
                if (boundary == null)
                {
                    boundary = "THIS IS A DEFAULT BOUNDARY AND YOU SHOULD BETTER DEFINE ONE";
                }

                // A multipart type gets a BOUNDARY parameter and no charset; other types get
                // CHARSET.
                headers.put("CONTENT-TYPE", (new StringBuilder()).append(foldLineBreaks(contentType)).append("; BOUNDARY=").append(boundary).toString());
            }
            else
            {
                headers.put("CONTENT-TYPE", (new StringBuilder()).append(foldLineBreaks(contentType)).append("; CHARSET=").append(foldLineBreaks(charset)).toString());
            }
        }

        // Headers come out in Hashtable enumeration order, with any CR LF pairs in their values
        // folded into spaces.
        for (Enumeration enumeration = headers.keys(); enumeration.hasMoreElements();)
        {
            String s = (String) enumeration.nextElement();
            String s1 = (String) headers.get(s);

            if (s.toUpperCase().equals("CONTENT-LENGTH") || s.toUpperCase().equals("X-PCF-Code") || s.toUpperCase().equals("X-PCF-Message"))
            {
                Log.i("PCF_HTTPResponse", (new StringBuilder()).append("Header: ").append(s).append(" Value: ").append(s1).toString());
            }

            stringbuffer.append(s).append(":").append(" ").append(foldLineBreaks(s1)).append("\r\n");
        }

        stringbuffer.append("\r\n");

        // Encoded with the message charset; an unknown charset name throws
        // UnsupportedEncodingException, which is an IOException.
        return stringbuffer.toString().getBytes(charset);
    }


    // ----------------------------------------------------------
    private static String foldLineBreaks(String str)
    {
        // Replaces each CR LF with two spaces so a value cannot end the header line early; for
        // example "a", CR LF, "b" becomes "a  b". A lone CR or LF is left alone.
        int i = str.indexOf("\r\n");

        while (i != -1)
        {
            str = str.substring(0, i) + "  " + str.substring("\r\n".length() + i);
            i   = str.indexOf("\r\n", i + "  ".length());
        }

        return str;
    }


    @Override
    final public void parseStartLine(String line)
                              throws IOException
    {
        // line holds the whole header block, and its first line must contain the version and the
        // status code.
        String headerLines[] = StringUtils.splitToArray(line, "\r\n");
        String values[]      = StringUtils.splitToArray(headerLines[0], " ");

        if (values.length >= 2)
        {
            protocolVersion = values[0];
            // Integer.parseInt throws NumberFormatException if the code is not a number.
            statusCode      = Integer.parseInt(values[1]);
            // The reason phrase is what remains after the version, the code and two spaces; for
            // example "HTTP/1.1 404 Not Found" starts at 8+3+2 = 13, giving "Not Found".
            reasonPhrase    = headerLines[0].substring(values[0].length() + values[1].length() + (" ".length() * 2));
            // parseHeaders skips index 0, the status line.
            parseHeaders(headerLines);
        }
        else
        {
            throw new IOException("PCF HTTP ERROR: Invalid response prefix." + line);
        }
    }


    // ----------------------------------------------------------
    final public void setStatusCode(int i)
    {
        statusCode = i;
    }


    // ----------------------------------------------------------
    final public void setReasonPhrase(String s)
    {
        reasonPhrase = s;
    }
}
