/*
 * Checks that QueryOptions.withURI turns each query pair into a property with percent-decoded name
 * and value. A bare name gets an empty value, and a URI without a query gives no properties.
 */
package solrafen.frameworks.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class QueryOptionsTest {

    @Test
    void readsTheDecodedQueryPairs() {
        Properties p = QueryOptions.withURI(URI.create("s3://127.0.0.1/b/k?s3service.s3-endpoint-http-port=9000&a%2Eb=x%20y%3Dz&flag"));
        assertEquals(3, p.size());
        assertEquals("9000", p.getProperty("s3service.s3-endpoint-http-port"));
        assertEquals("x y=z", p.getProperty("a.b"));
        assertEquals("", p.getProperty("flag"));
        assertEquals(0, QueryOptions.withURI(URI.create("s3://h/b/k")).size());
    }
}
