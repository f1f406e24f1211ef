package solrafen.frameworks.httpclient.entity;

import solrafen.frameworks.httpclient.HttpClientConfig;

import java.io.InputStream;

import org.jets3t.service.Jets3tProperties;

/**
 * Upload entity that can be sent again after a failed attempt (it marks and resets the stream, or
 * buffers it), optionally computing the MD5 of the data it sends ({@code getMD5DigestOfData()}).
 * The work is jets3t's entity's, so jets3t also checks the ETag of such uploads; the HTTP client
 * config has no entity settings, so its stream-retry buffer and throttle keep their defaults.
 */
public class RepeatableRequestEntity extends org.jets3t.service.impl.rest.httpclient.RepeatableRequestEntity {

    public RepeatableRequestEntity(String pName, InputStream pIs, String pContentType, long pContentLength,
            HttpClientConfig pCfg, boolean pLiveMd5) {
        super(pName, pIs, pContentType, pContentLength, new Jets3tProperties(), pLiveMd5);
    }
}
