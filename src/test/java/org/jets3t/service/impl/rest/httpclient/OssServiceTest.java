/*
 * Checks that OssService signs a request in OSS V1 form: the Authorization header must equal "OSS
 * id-1:" plus the Base64 HMAC-SHA1, keyed with secret-1, of the string built below.
 */
package org.jets3t.service.impl.rest.httpclient;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.client.methods.HttpPut;
import org.jets3t.service.Jets3tProperties;
import org.jets3t.service.security.AWSCredentials;
import org.junit.jupiter.api.Test;

class OssServiceTest {

    @Test
    void signsOssV1OverUnencodedKeyAndSortedSubResources() throws Exception {
        Jets3tProperties props = new Jets3tProperties();
        props.setProperty("s3service.s3-endpoint", "oss.test");
        OssService service = new OssService(new AWSCredentials("id-1", "secret-1"), "test", null, props);
        // The bucket comes from the host name. The key and the query are percent-encoded, and they
        // appear decoded in the signed resource; max-parts is not among the signed sub-resources.
        HttpPut put = new HttpPut("http://bkt.oss.test/dir/my%20file.txt?uploadId=u%2B1&max-parts=5&partNumber=2");
        put.setHeader("Content-Type", "text/plain");
        put.setHeader("Content-MD5", "eB5eJF1ptWaXm4bijSPyxw==");
        put.setHeader("X-OSS-Meta-Author", "me");
        put.setHeader("x-oss-acl", "private");
        // Only the x-oss- headers are signed, lower-cased and sorted, and x-amz-date is left out.
        // The Date header read below is the one the signing call set.
        put.setHeader("x-amz-date", "ignored");

        service.authorizeHttpRequest(put, null, null);

        // The V1 string-to-sign of the OSS API documentation.
        String toSign = "PUT\neB5eJF1ptWaXm4bijSPyxw==\ntext/plain\n" + put.getFirstHeader("Date").getValue()
                + "\nx-oss-acl:private\nx-oss-meta-author:me\n/bkt/dir/my file.txt?partNumber=2&uploadId=u+1";
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec("secret-1".getBytes(UTF_8), "HmacSHA1"));
        assertEquals("OSS id-1:" + Base64.getEncoder().encodeToString(mac.doFinal(toSign.getBytes(UTF_8))),
                put.getFirstHeader("Authorization").getValue());
    }
}
