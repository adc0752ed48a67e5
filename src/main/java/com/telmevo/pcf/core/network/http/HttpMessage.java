/*
 * Parses an HTTP message that arrives as byte arrays and stores its bytes in the inherited ring
 * buffer, all under the inherited lock. write2 is the main entry: it scans for the blank line that
 * ends the header, hands the buffered header text to the subclass's parseStartLine, then sends the
 * body through one of two paths. One path is a chunked-decoding state machine; the other is a
 * plain copy that, for multipart bodies of unknown length, also tracks the closing boundary.
 * Parser state lives in fields and carries across calls, so one message may be split over any
 * number of arrays. checkComplete, supplied by the subclass, decides when complete is set, and
 * after that every write throws.
 */
package com.telmevo.pcf.core.network.http;

import com.telmevo.commons.text.StringUtils;
import com.telmevo.pcf.core.network.socket.RingBuffer;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public abstract class HttpMessage extends RingBuffer
{

    //~ Static fields/initializers -----------------------------------------------------------

    private static byte terminator[] = {
      13, 10, 13, 10
    };


    //~ Instance fields ----------------------------------------------------------------------

    private boolean boundaryCrlf;

    /**
     * Set by write2 once a multipart body of unknown length has matched a delimiter that ends in
     * two dashes after the boundary.
     */
    protected boolean boundaryEnd;
    /**
     * Set when a chunk size line of zero is read, so the subclass's checkComplete can end a
     * chunked body.
     */
    protected boolean chunkedEnd;
    protected boolean chunked;
    /**
     * Once true, writeRange and write2 throw instead of accepting bytes.
     */
    protected boolean complete;
    protected boolean headerParsed;
    protected boolean multipart;

    /**
     * Position in the boundary match: -4 and -3 expect CR and LF, -2 and -1 expect the two leading
     * dashes, 0 up to boundary length minus one index into the boundary, and the next two values
     * expect trailing dashes. Starting at -2 means the body must open with the delimiter and no
     * CRLF before it.
     */
    private int boundaryState   = -2;
    private int chunkRead;
    /**
     * Value of the hex size line being read; it stays -1 until the first digit, so an empty size
     * line can be rejected.
     */
    private int chunkSize       = -1;
    /**
     * -2 while reading hex size digits, -1 after the size line's CR, 0 while copying chunk data,
     * and 1 and 2 while expecting the CR and LF that follow the data.
     */
    private int chunkState      = -2;
    /**
     * Counts toward the CR LF CR LF header terminator and reaches 0 when it is complete; it is
     * kept between calls, so a terminator split across two arrays is still found.
     */
    private int crlfState       = -4;

    /**
     * Bytes of a non-chunked body the buffer accepted since the header ended; it is reset when the
     * header is parsed.
     */
    protected int bodyBytesRead;
    /**
     * -1 means no length is known; parseHeaders or setContentLength set it.
     */
    protected int contentLength = -1;

    /**
     * Keys are upper-case header names when stored through setHeader, and a later header with the
     * same name replaces an earlier one.
     */
    protected Hashtable headers         = new Hashtable();
    protected String    boundary;
    /**
     * Default charset, replaced by a CHARSET parameter of Content-Type or by setCharset.
     */
    protected String    charset         = "ISO-8859-1";
    protected String    contentType;
    protected String    protocolVersion = "HTTP/1.1";


    //~ Constructors -------------------------------------------------------------------------

    protected HttpMessage()
    {
    }


    //~ Methods ------------------------------------------------------------------------------

    // ----------------------------------------------------------
    private static String trimLeadingSpaces(String chars)
    {
        // Stops at the first character that is not a plain space, so tabs are kept; for example "
        // text/xml" gives "text/xml", and a string of only spaces gives the empty string.
        int i = 0;

        for (i = 0; i < chars.length(); i++)
        {
            if (chars.charAt(i) != ' ')
            {
                break;
            }
        }

        return chars.substring(i);
    }


    // ----------------------------------------------------------
    protected static boolean hasTrailingQuery(String str)
    {
        boolean flag = false;

        if (str.toLowerCase().startsWith("http://") || str.startsWith("/"))
        {
            int i    = str.indexOf("?");
            Vector  vec  = StringUtils.split(str, "?");
            // If split returns the pieces between each '?', pos is the index of the last '?', so
            // the flag holds when the first and last '?' coincide. For example "/a?b" gives i 2
            // and pos 4-1-1=2, so true, while "/a?b?c" gives i 2 and pos 6-1-1=4, so false. With a
            // single piece pos is -1, which equals i only when the string has no '?'.
            int     pos  = (vec.size() == 1)
                ? -1
                : str.length() - ((String) vec.elementAt(vec.size() - 1)).length() - "?".length();
            flag = i == pos;
        }

        return flag;
    }


    // ----------------------------------------------------------
    final public int writeFrom(byte[] aData, int start)
                        throws IOException
    {
        // This class uses the third argument of super.write as an end index (write2 passes k + j),
        // so this offers every byte from start to the end of aData; the return value is how many
        // bytes the ring buffer accepted.
        return writeRange(aData, start, aData.length);
    }


    // ----------------------------------------------------------
    public final int writeRange(byte[] aData, int start, int someBytes)
                         throws IOException
    {
        // Writes raw bytes with no header or chunk parsing, so an already serialized header can be
        // pushed in; the lock makes the complete check and the write a single step.
        synchronized (lock)
        {
            if (!complete)
            {
                return super.write(aData, start, someBytes);
            }
            else
            {
                throw new IOException("PCF HTTP ERROR: Content has alreay completed.");
            }
        }
    }


    final public String getBoundary()
    {
        return boundary;
    }


    @Override
    final public int available()
    {
        return size;
    }


    final public String getCharset()
    {
        return charset;
    }


    final public int getContentLength()
    {
        return contentLength;
    }


    final public String getContentType()
    {
        return contentType;
    }


    @Override
    final public int freeSpace()
    {
        // Reports one less than buffer length minus stored bytes; for example a 16-byte buffer
        // holding 5 bytes reports 10.
        return buffer.length - size - 1;
    }


    // ----------------------------------------------------------
    final public String getHeader(String name)
    {
        // The lookup is exact, while setHeader and parseHeaders store names in upper case, so
        // callers must pass the upper-case name, such as CONTENT-TYPE.
        return (String) headers.get(name);
    }


    // ----------------------------------------------------------
    final public Hashtable getHeaders()
    {
        // Returns the live table, so changes made through it show up in later lookups and in any
        // header the subclass serializes.
        return headers;
    }


    final public boolean isComplete()
    {
        return complete;
    }


    final public boolean isHeaderParsed()
    {
        return headerParsed;
    }


    // ----------------------------------------------------------
    abstract void checkComplete()
                         throws IOException;


    // ----------------------------------------------------------
    final protected void parseHeaders(String lines[])
                               throws IOException
    {
        // Starts at index 1 because index 0 is the start line, which the caller parses; empty
        // lines, such as those left by the closing blank line, are skipped.
        for (int i = 1; i < lines.length; i++)
        {
            if (lines[i].length() > 0)
            {
                boolean flag = lines[i].indexOf(":") != -1;

                if (flag)
                {
                    String values[] = StringUtils.splitToArray(lines[i], ":");
                    // Names are upper-cased so that lookups and the checks below ignore case.
                    String fieldName = values[0].toUpperCase();

                    // A name followed only by the colon is stored with an empty value.
                    if (values.length == 1)
                    {
                        setHeader(fieldName, "");
                    }
                    else
                    {
                        // Takes everything after the first colon, so colons inside the value
                        // survive; for example "Host: a:80" yields "a:80" once leading spaces are
                        // dropped. Trailing spaces are kept.
                        String fieldValue = lines[i].substring(lines[i].indexOf(":") + ":".length());
                        fieldValue = trimLeadingSpaces(fieldValue);
                        setHeader(fieldName, fieldValue);

                        if (fieldName.equals("CONTENT-LENGTH"))
                        {
                            // Integer.parseInt throws NumberFormatException, not IOException, for
                            // a non-numeric value, including one with trailing spaces.
                            contentLength = Integer.parseInt(fieldValue);
                        }
                        else if (fieldName.equals("CONTENT-TYPE"))
                        {
                            // The part before the first ';' is the media type and the rest are
                            // parameters; each parameter must contain '=' or the header is
                            // rejected.
                            String sValues[] = StringUtils.splitToArray(fieldValue, ";");
                            setContentType(sValues[0].toLowerCase());

                            if (contentType.startsWith("multipart/"))
                            {
                                multipart = true;
                            }

                            for (int j = 1; j < sValues.length; j++)
                            {
                                flag = sValues[j].indexOf("=") != -1;

                                if (flag)
                                {
                                    String sValue2[] = StringUtils.splitToArray(sValues[j], "=");
                                    // Parameter names are matched ignoring case, and a value is
                                    // taken only when the split on '=' gives exactly two pieces.
                                    String sub_fieldName = trimLeadingSpaces(sValue2[0]).toUpperCase();

                                    if (sub_fieldName.equals("CHARSET"))
                                    {
                                        if (sValue2.length == 2)
                                        {
                                            charset = trimLeadingSpaces(sValue2[1]);
                                        }
                                    }
                                    else if (sub_fieldName.equals("BOUNDARY"))
                                    {
                                        if (sValue2.length == 2)
                                        {
                                            boundary = trimLeadingSpaces(sValue2[1]);

                                            // Strips one pair of surrounding double quotes, so
                                            // "abc" in quotes becomes abc; the length test keeps a
                                            // single quote character from reaching substring(1,
                                            // 0), which would throw.
                                            if ((boundary.length() >= 2) && boundary.startsWith("\"")
                                                && boundary.endsWith("\""))
                                            {
                                                boundary = boundary.substring(1, boundary.length() - 1);
                                            }
                                        }
                                    }
                                }
                                else
                                {
                                    throw new IOException("PCF HTTP ERROR: HTTP domain invalid, Content-Type("
                                                          + fieldValue + ") invalid.");
                                }
                            }

                            // A multipart type is unusable without a boundary, because write2
                            // matches the body against it.
                            if (multipart && (boundary == null))
                            {
                                throw new IOException("PCF HTTP ERROR:HTTP domain invalid, Content-Type("
                                                      + fieldValue
                                                      + ") invalid. Content-Type is multipart but no boundary found.");
                            }
                        }
                        else if (fieldName.equals("TRANSFER-ENCODING"))
                        {
                            // The comparison is case-sensitive; identity is accepted and leaves
                            // the body unframed, while any other value, a list such as gzip,
                            // chunked included, is rejected.
                            if (fieldValue.equals("chunked"))
                            {
                                chunked         = true;
                            }
                            else if (!fieldValue.equals("identity"))
                            {
                                throw new IOException("PCF HTTP ERROR:HTTP domain invalid, Transfer-Encoding("
                                                      + fieldValue
                                                      + ") is not supported. We are now just support \"chunked\" and \"identity\" now");
                            }
                        }
                    }
                }
                else
                {
                    throw new IOException("PCF HTTP ERROR: HTTP domain invalid, header(" + lines[i] + ") invalid.");
                }
            }
        }
    }


    // ----------------------------------------------------------
    final public int write2(byte filledBytes[])
                     throws IOException
    {
        // All parsing state is changed under the lock shared with writeRange.
        synchronized (lock)
        {
            if (!complete)
            {
                int i = 0;

                if (!headerParsed)
                {
                    // findHeaderEnd only sees this array, but crlfState remembers a partial
                    // terminator from earlier calls, so i is an index into this array.
                    i = findHeaderEnd(filledBytes);

                    if (i == -1)
                    {
                        // No terminator yet, so the bytes are buffered as header text and the ring
                        // buffer's accepted count is returned.
                        return super.write(filledBytes);
                    }

                    super.write(filledBytes, 0, i);
                    // Decodes the buffer from index 0 through size with the platform default
                    // charset, so the header is expected to sit at the start of the buffer; the
                    // subclass parses the start line and headers from this text.
                    parseStartLine(new String(buffer, 0, size));
                    headerParsed    = true;
                    // Moving head past the header and zeroing size drops the header bytes, so only
                    // body bytes remain readable.
                    head            = size;
                    bodyBytesRead   = 0;
                    size            = 0;
                }

                if (chunked)
                {
                    // j walks filledBytes; each branch returns the index where it stopped, or -1
                    // once parseChunkSize runs out of bytes in the middle of a size line.
                    int j = i;

                    do
                    {
                        if (j >= filledBytes.length)
                        {
                            // Every byte of this array has been consumed, so the subclass can test
                            // chunkedEnd, and any partial state waits for the next call.
                            checkComplete();

                            return j;
                        }

                        if (chunkState < 0)
                        {
                            j = parseChunkSize(filledBytes, j);
                        }
                        else if (chunkState == 0)
                        {
                            // Copies no more than the rest of the current chunk and no more than
                            // what remains in the array; for example chunkSize 26, chunkRead 10
                            // and 5 bytes left copies 5.
                            int k = chunkSize - chunkRead;

                            if ((filledBytes.length - j) < k)
                            {
                                k = filledBytes.length - j;
                            }

                            // The buffer may accept fewer bytes than offered, so j and chunkRead
                            // advance by the accepted count l.
                            int l = super.write(filledBytes, j, k + j);
                            chunkRead += l;

                            if (chunkRead == chunkSize)
                            {
                                chunkState = 1;
                            }

                            j += l;
                        }
                        else
                        {
                            j = skipChunkCrlf(filledBytes, j);
                        }
                    }
                    while (j != -1); //EO while there are more chunks

                    // Reached only when parseChunkSize returned -1: all bytes went into a partial
                    // size line, and checkComplete is not called.
                    return filledBytes.length;
                } //EO if this is chunked transfer

                // Plain body: everything after the header goes to the buffer, and adding i makes
                // the return value the index in filledBytes up to which bytes were taken.
                int bytesWritten = super.write(filledBytes, i, filledBytes.length);
                bodyBytesRead  += bytesWritten;
                bytesWritten   += i;

                // Without a length, a multipart body ends at its closing delimiter, so only the
                // accepted bytes are scanned for it. With boundary xyz, an opening "--xyz" then CR
                // LF moves the state from -2 to 3, the CR moves it to 4, and the LF sets
                // boundaryCrlf. A later CR LF "--xyz--" runs the state from -4 to 5, which is
                // length + 2, and sets boundaryEnd.
                if ((contentLength == -1) && multipart)
                {
                    for (int m = i; m < bytesWritten; m++)
                    {
                        byte byte0 = filledBytes[m];
                        // 45 is '-', expected at -2, -1 and at or past the boundary length; CR and
                        // LF are expected at -4 and -3.
                        byte byte1 = 45;

                        if (boundaryState == -4)
                        {
                            byte1 = 13;
                        }
                        else if (boundaryState == -3)
                        {
                            byte1 = 10;
                        }
                        else if ((boundaryState >= 0)
                              && (boundaryState < boundary.length()))
                        {
                            byte1 = (byte) boundary.charAt(boundaryState);
                        }

                        if (byte0 == byte1)
                        {
                            boundaryState++;

                            if (boundaryState == (boundary.length() + 2))
                            {
                                boundaryEnd = true;
                            }
                        }
                        else if (!boundaryCrlf)
                        {
                            // This is a mismatch before the opening delimiter line is done; the
                            // body must start with the dashes and boundary followed by CR LF, so
                            // any other byte throws.
                            if (boundaryState < boundary.length())
                            {
                                throw new IOException("PCF HTTP ERROR: Error in multipart HttpDomain.");
                            }

                            if (boundaryState == boundary.length())
                            {
                                if (byte0 == 13)
                                {
                                    boundaryState++;
                                }
                                else
                                {
                                    throw new IOException("PCF HTTP ERROR: Error in multipart HttpDomain.");
                                }
                            }
                            else if (boundaryState == (boundary.length() + 1))
                            {
                                if (byte0 == 10)
                                {
                                    boundaryCrlf    = true;
                                    boundaryState   = -2;
                                }
                                else
                                {
                                    throw new IOException("PCF HTTP ERROR: Error in multipart HttpDomain.");
                                }
                            }
                        }
                        else
                        {
                            // After the opening line, a mismatch restarts the search for CR LF,
                            // dashes and boundary, and a CR here counts as the first byte of the
                            // next attempt.
                            boundaryState   = -4;

                            if (byte0 == 13)
                            {
                                boundaryState++;
                            }
                        }
                    } //EO while there are more bytes
                } //EO if we're multipart, b/c body ends with boundary

                // Runs even when nothing in this array ended the body, so the subclass can decide
                // from bodyBytesRead, boundaryEnd or chunkedEnd.
                checkComplete();

                return bytesWritten;
            } //EO if not complete
            else
            {
                throw new IOException("PCF HTTP ERROR: Content has alreay completed.");
            }
        } //EO synchronized(lock)
    }


    // ----------------------------------------------------------
    // Returns the index just past the blank line that ends the header,
    // or -1 if it has not been seen yet.
    private int findHeaderEnd(byte filledBytes[])
    {
        int i;
        label0:
        {
            i = 0;

            while (i < filledBytes.length)
            {
                byte byte0 = filledBytes[i];

                // States -4 and -2 expect CR, and -3 and -1 expect LF; each match adds one, so CR
                // LF CR LF takes the state from -4 to 0, and any other byte resets it to -4.
                switch (crlfState)
                {
                    case -1:

                    //fall through

                    case -3:
                        if (byte0 == 10)
                        {
                            crlfState++;
                        }
                        else
                        {
                            crlfState = -4;
                        }

                        break;

                    case -2:

                    //fall through
                    case -4:
                        if (byte0 == 13)
                        {
                            crlfState++;
                        }
                        else
                        {
                            crlfState = -4;
                        }

                        break;

                    default:
                }

                i++;

                if (crlfState == 0)
                {
                    break label0;
                }
            }

            // Reached only when the loop ends without finding the terminator, since the labeled
            // break skips this assignment.
            i = -1;
        }

        return i;
    }


    // ----------------------------------------------------------
    private int parseChunkSize(byte filledBytes[], int j)
                        throws IOException
    {
        int i, k;

        // Reads hex digits until CR, then requires LF; for example "1A" then CR LF gives 1, then
        // 1*16+10 = 26, and returns the index after the LF.
        for (i = j; i < filledBytes.length; i++)
        {
            k = filledBytes[i];

            if (chunkState == -2)
            {
                if (k == 13)
                {
                    // A CR before any digit means the size line is empty.
                    if (chunkSize < 0)
                    {
                        throw new IOException("PCF HTTP ERROR: Error in chunked HttpDomain.");
                    }

                    chunkState = -1;
                }
                else
                {
                    if ((k >= 48) && (k <= 57))
                    {
                        k -= 48;
                    }
                    else if ((k >= 65) && (k <= 70))
                    {
                        k -= 65;
                        k += 10;
                    }
                    else if ((k >= 97) && (k <= 102))
                    {
                        k -= 97;
                        k += 10;
                    }
                    else
                    {
                        // Any byte that is not hex is rejected, so chunk extensions after ';' and
                        // spaces before the CR are not accepted.
                        throw new IOException("PCF HTTP ERROR: Error in chunked HttpDomain.");
                    }

                    if (chunkSize < 0)
                    {
                        chunkSize = 0;
                    }

                    // Rejects a digit when chunkSize*16 + k would exceed Integer.MAX_VALUE, which
                    // keeps the value non-negative.
                    if (chunkSize > ((Integer.MAX_VALUE - k) >> 4))
                    {
                        throw new IOException("PCF HTTP ERROR: Error in chunked HttpDomain.");
                    }

                    chunkSize  = chunkSize << 4;
                    chunkSize += k;
                }
            }
            else if (chunkState == -1)
            {
                if (k == 10)
                {
                    chunkState = 0;
                    chunkRead  = 0;

                    // A zero size marks the last chunk; state 0 then copies nothing and moves on
                    // to the CR LF that follows.
                    if (chunkSize == 0)
                    {
                        chunkedEnd = true;
                    }

                    return i + 1;
                }

                // After the CR, only LF is allowed.
                throw new IOException("PCF HTTP ERROR: Error in chunked HttpDomain.");
            }
        }

        // Out of bytes in the middle of the line: the digits read so far stay in chunkSize for the
        // next call.
        i = -1;

        return i;
    }


    // ----------------------------------------------------------
    private int skipChunkCrlf(byte filledBytes[], int i)
                       throws IOException
    {
        // Stops as soon as the state leaves 1 or 2, so only the CR LF after chunk data is
        // consumed; returns the index after it, or the array length if the pair is split across
        // calls.
        for (; (i < filledBytes.length) && (chunkState > 0); i++)
        {
            byte byte0 = filledBytes[i];

            if (chunkState == 1)
            {
                if (byte0 == 13)
                {
                    chunkState = 2;
                }
                else
                {
                    throw new IOException("PCF HTTP ERROR: Error in chunked HttpDomain.");
                }
            }
            else if (chunkState == 2)
            {
                if (byte0 == 10)
                {
                    // Resets for the next size line, with chunkSize at -1 so that an empty line is
                    // caught.
                    chunkState  = -2;
                    chunkSize   = -1;
                }
                else
                {
                    throw new IOException("PCF HTTP ERROR: Error in chunked HttpDomain.");
                }
            }
        }

        return i;
    }


    // ----------------------------------------------------------
    abstract void parseStartLine(String s)
                          throws IOException;


    // ----------------------------------------------------------
    final public void setCharset(String s)
    {
        charset = s;
    }


    // ----------------------------------------------------------
    final public void markComplete()
    {
        complete = true;
    }


    // ----------------------------------------------------------
    final public void setContentLength(int contentLen)
    {
        contentLength = contentLen;
    }


    // ----------------------------------------------------------
    final public void setContentType(String value)
    {
        // Lowercases the value and can turn multipart on but never off, so a later non-multipart
        // type keeps the flag.
        contentType = value.toLowerCase();

        if (contentType.startsWith("multipart/"))
        {
            multipart = true;
        }
    }


    final public void setHeader(String name, String value)
    {
        // Upper-cases the name, so names that differ only in case overwrite each other.
        headers.put(name.toUpperCase(), value);
    }


    // ----------------------------------------------------------
    final public void markHeadersParsed()
    {
        headerParsed = true;
    }


    // ----------------------------------------------------------
    final public void setProtocolVersion(String s)
    {
        protocolVersion = s;
    }
}
