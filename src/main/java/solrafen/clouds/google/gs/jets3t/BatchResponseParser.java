package solrafen.clouds.google.gs.jets3t;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.message.BasicLineParser;
import org.apache.http.protocol.BasicHttpContext;

/**
 * Extract HttpResponse objects from multipart responses.
 */
public class BatchResponseParser
{
    /** Header preceding each part of a multipart response */
    private static final String HTTP_PART_TYPE_HEADER = "Content-Type: application/http\r\n\r\n";

    /** Pattern to extract boundary of multipart responses */
    private Pattern multipartBoundaryPattern = Pattern.compile(
            "(?:multipart/mixed; boundary=)(.+)");

    /** 
     * Extract HttpResponses from an HttpResponse's entity content, 
     * assuming its content type is multipart.
     * 
     * @param pHttpEntity Content of a multipart response
     * @return List of extracted HttpResponse objects
     * @throws ParseException
     * @throws IOException
     */
    public List<HttpResponse> extractResponses(HttpEntity pHttpEntity)
            throws ParseException, IOException
    {
        // An empty list is returned when the content type carries no multipart/mixed boundary.
        List<HttpResponse> responses = new ArrayList<HttpResponse>();
        List<String> parts = new ArrayList<String>();
        // The content type header must be present, since the part boundary is read from it.
        String contentType = pHttpEntity.getContentType().getValue();
        String entityContent = "";
        try
        {
            entityContent = getMultipartContent(pHttpEntity);
        }
        catch (Throwable t)
        {
            // IOExceptions pass through unchanged; any other Throwable, including Errors, is
            // wrapped so callers see only the declared exceptions.
            if (t instanceof IOException)
            {
                throw (IOException) t;
            }
            throw new IOException("Could not read from response " + t, t);
        }

        // Split content by boundary.
        Matcher matcher = this.multipartBoundaryPattern.matcher(contentType);
        if (matcher.find())
        {
            // The group takes everything after "boundary=" to the end of the header, e.g.
            // boundary=batch_x gives "--batch_x".
            String partBoundary = "--" + matcher.group(1);

            // Trim front and end boundaries, which are distinguishable by another '--' suffix
            entityContent = entityContent.replaceFirst(partBoundary + "\r\n", "");
            // The opening boundary must be removed first. The closing one ends in "--" before
            // CRLF, so the first removal cannot match it. Example: "--b\r\nA--b\r\nB--b--\r\n"
            // becomes "A--b\r\nB", which splits into ["A", "B"].
            String finalBoundary = partBoundary + "--" + "\r\n";
            entityContent = entityContent.replaceFirst(finalBoundary, "");

            // Add middle parts
            parts.addAll(Arrays.asList(entityContent.split(partBoundary + "\r\n")));
        }

        // Turn string parts into HttpResponse objects.
        for (String part : parts)
        {
            responses.add(parseHttpResponse(part));
        }

        return responses;
    }

    private String getMultipartContent(HttpEntity pHttpEntity) throws IOException
    {
        String entityContent;
        // An unknown length is reported as -1 and is clamped to 0, because a negative initial size
        // makes ByteArrayOutputStream throw.
        int contentLength = Math.max(0, (int) pHttpEntity.getContentLength());
        ByteArrayOutputStream outputStream
                = new ByteArrayOutputStream(contentLength);

        pHttpEntity.writeTo(outputStream);
        // Always decoded as UTF-8, whatever charset the content type names.
        entityContent = new String(outputStream.toByteArray(), Charset.forName("UTF-8"));

        return entityContent;
    }

    /**
     * Convert a string part of a multipart response into an HttpResponse object.
     * 
     * @param pResponseString the string part of the multi-part response
     * @return HttpResponse object
     * @throws UnsupportedEncodingException
     */
    private HttpResponse parseHttpResponse(String pResponseString)
            throws UnsupportedEncodingException
    {
        // Trim part header
        pResponseString = pResponseString.replaceFirst(
                HTTP_PART_TYPE_HEADER, "");

        // Split remaining lines
        String[] responseLines = pResponseString.split("\r\n");

        // Create basic response object with status line info.
        StatusLine statusLine = parseStatusLine(responseLines[0]);
        HttpResponse response = new DefaultHttpResponseFactory().newHttpResponse(
                statusLine, new BasicHttpContext());

        // Process response headers.
        int responseLineNumber = 1;
        for (; responseLineNumber < responseLines.length; responseLineNumber++)
        {
            // The blank line ends the headers. The manual increment steps past it, because break
            // skips the loop's own increment.
            if (responseLines[responseLineNumber].length() == 0)
            {
                // Skip known blank line before OPTIONAL response body.
                responseLineNumber++;
                break;
            }
            // Only the first colon splits, so values such as times keep their colons. A header
            // line without a colon leaves one element, and the next line then throws
            // ArrayIndexOutOfBoundsException.
            String[] headerParts = 
                responseLines[responseLineNumber].split(" *: *", 2);
            response.addHeader(headerParts[0], headerParts[1]);
        }

        // Process body content, if present.
        String content = "";
        for (; responseLineNumber < responseLines.length; responseLineNumber++)
        {
            // Body lines are joined with their CRLFs removed, e.g. "{" and "}" become "{}".
            // Trailing blank lines were already dropped by split.
            content += responseLines[responseLineNumber];
        }
        response.setEntity(new StringEntity(content));

        return response;
    }

    private StatusLine parseStatusLine(String pStatusLineString)
    {
        // A null parser makes the library use its default BasicLineParser.
        return BasicLineParser.parseStatusLine(pStatusLineString, null);
    }
}
