/*
 * Builds one HTTP POST that deletes many objects of one bucket through a batch endpoint. Each key
 * becomes its own multipart part whose body is the text of a DELETE request line. The request
 * carries a bearer token, and its Content-Type is rewritten from the form-data default to
 * multipart/mixed.
 */
package solrafen.clouds.google.gs.jets3t;

import solrafen.frameworks.net.UEncoding;

import com.google.api.client.util.Charsets;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.ContentBody;

public class BatchDeleteRequestBuilder {
    public static final String GOOGLE_BATCH_API_URI = "https://www.googleapis.com/batch";
    public static final String MULTIPART_FORM_DATA_TYPE = "multipart/form-data";
    public static final String MULTIPART_MIXED_TYPE = "multipart/mixed";
    
    public static final String APPLICATION_HTTP_TYPE = "application/http";

    public static final String HEADER_AUTHORIZATION = "Authorization";
    public static final String HEADER_CONTENT_TRANSFER_ENCODING = "Content-Transfer-Encoding";
    
    public static final String CR_LF = "\r\n";

    /**
     * Parts follow the order of pKeys, one per key, so duplicate keys give duplicate parts. An
     * empty array yields a POST with no parts.
     */
    public HttpPost build(String pBucketName, String[] pKeys, String pAccessToken) {
        HttpPost httpPost = new HttpPost(GOOGLE_BATCH_API_URI);
        MultipartEntity entity = new MultipartEntity();

        for (String key : pKeys) {
            entity.addPart(createDeletePart(pBucketName, key));
        }

        httpPost.addHeader(HEADER_AUTHORIZATION, "Bearer " + pAccessToken);
        httpPost.setEntity(entity);
        // entity's default content type is multipart/form-data, but we need multipart/mixed to send a batch request
        String contentType = entity.getContentType().getValue().replace(MULTIPART_FORM_DATA_TYPE, MULTIPART_MIXED_TYPE);
        httpPost.addHeader("Content-Type", contentType);

        return httpPost;
    }

    private FormBodyPart createDeletePart(String pBucket, String pKey) {
        String deleteRequest = createDeleteRequest(pBucket, pKey);
        ContentBody body = new ByteArrayBody(deleteRequest.getBytes(Charsets.UTF_8), APPLICATION_HTTP_TYPE, "filename");
        FormBodyPart formBodyPart = new FormBodyPart("name", body);
        // Dropping Content-Disposition keeps the placeholder part name and file name out of the
        // sent part.
        formBodyPart.getHeader().removeFields("Content-Disposition");

        return formBodyPart;
    }

    private String createDeleteRequest(String pBucket, String pKey) {
        StringBuilder requestBuilder = new StringBuilder();
        // Only the key goes through UEncoding; the bucket is inserted as given. The line ends with
        // CRLF and has no headers.
        requestBuilder.append("DELETE /storage/v1/b/").append(pBucket).append("/o/").append(UEncoding.urlEncode(pKey, true)).append(" HTTP/1.1").append(CR_LF);

        return requestBuilder.toString();
    }
}
