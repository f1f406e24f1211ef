// Small replacement for the interface of the same name in the private jets3t fork the code was
// written against; jets3t 0.9.4 has none.
package org.jets3t.service.impl.rest.httpclient;

/**
 * A request entity that computes the MD5 digest of the data it sends.
 */
public interface HasMd5Digest {

    /**
     * @return the MD5 digest of the data sent so far, or null when it is not computed.
     */
    byte[] getMD5DigestOfData();
}
