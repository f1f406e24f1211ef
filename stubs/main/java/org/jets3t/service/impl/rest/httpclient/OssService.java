// Small replacement for the class of the same name in the private jets3t fork the code was
// written against; jets3t 0.9.4 has none.
package org.jets3t.service.impl.rest.httpclient;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.NameValuePair;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.protocol.HttpContext;
import org.jets3t.service.Jets3tProperties;
import org.jets3t.service.ServiceException;
import org.jets3t.service.security.ProviderCredentials;
import org.jets3t.service.utils.RestUtils;
import org.jets3t.service.utils.ServiceUtils;

/**
 * The S3 REST service speaking to an OSS store: x-oss- is the header prefix, x-oss-meta- the
 * metadata prefix, the endpoint is s3service.s3-endpoint, and every request is signed
 * "OSS id:signature" with the V1 string-to-sign.
 */
public class OssService extends RestS3Service {

    /** The query parameters that name a resource, so they take part in the signature. */
    private static final List<String> RESOURCE_PARAMETERS = Arrays.asList("acl", "uploads",
            "location", "cors", "logging", "website", "referer", "lifecycle", "delete", "append",
            "tagging", "objectMeta", "uploadId", "partNumber", "security-token", "position",
            "symlink", "restore", "versionId", "versioning", "versions", "x-oss-process",
            "response-content-type", "response-content-language", "response-expires",
            "response-cache-control", "response-content-disposition", "response-content-encoding");

    public OssService(ProviderCredentials pCredentials, String pUserAgent,
            CredentialsProvider pCredentialsProvider, Jets3tProperties pProperties) {
        super(pCredentials, pUserAgent, pCredentialsProvider, pProperties);
    }

    /**
     * Sets the Date header and signs the request: the signature is the Base64 HMAC-SHA1, keyed by
     * the secret, of verb, Content-MD5, Content-Type and Date (one per line), the sorted x-oss-
     * headers ("name:value" lines) and the resource: /bucket/key with the key not URL-encoded,
     * then the sub-resources sorted by name, unencoded. The requested signature version is
     * ignored: an OSS store takes only this one here.
     */
    @Override
    public void authorizeHttpRequest(HttpUriRequest pRequest, HttpContext pContext,
            String pSignatureVersion) throws ServiceException {
        ProviderCredentials credentials = getProviderCredentials();
        if (credentials == null) {
            return;
        }
        pRequest.setHeader("Date", ServiceUtils.formatRfc822Date(getCurrentTimeWithOffset()));
        URI uri = pRequest.getURI();
        String bucket = ServiceUtils.findBucketNameInHostOrPath(uri, getEndpoint());
        // A virtual-host bucket is not in the path, so it goes in front.
        StringBuilder resource = new StringBuilder(
                bucket != null && uri.getHost().startsWith(bucket + ".") ? "/" + bucket : "");
        resource.append(uri.getPath());
        Map<String, String> subResources = new TreeMap<String, String>();
        for (NameValuePair param : URLEncodedUtils.parse(uri, StandardCharsets.UTF_8)) {
            if (RESOURCE_PARAMETERS.contains(param.getName())) {
                subResources.put(param.getName(), param.getValue());
            }
        }
        char separator = '?';
        for (Map.Entry<String, String> sub : subResources.entrySet()) {
            resource.append(separator).append(sub.getKey());
            if (sub.getValue() != null && sub.getValue().length() > 0) {
                resource.append('=').append(sub.getValue());
            }
            separator = '&';
        }
        // With an empty resource jets3t gives the verb and header lines only.
        String toSign = RestUtils.makeServiceCanonicalString(pRequest.getMethod(), "",
                new HashMap<String, Object>(RestUtils.convertHeadersToMap(pRequest.getAllHeaders())),
                null, getRestHeaderPrefix(), RESOURCE_PARAMETERS) + resource;
        pRequest.setHeader("Authorization", getSignatureIdentifier() + " "
                + credentials.getAccessKey() + ":"
                + ServiceUtils.signWithHmacSha1(credentials.getSecretKey(), toSign));
    }

    @Override
    protected String getSignatureIdentifier() {
        return "OSS";
    }

    @Override
    public String getRestHeaderPrefix() {
        return "x-oss-";
    }

    @Override
    public String getRestMetadataPrefix() {
        return "x-oss-meta-";
    }

    @Override
    public List<String> getResourceParameterNames() {
        return RESOURCE_PARAMETERS;
    }
}
