package solrafen.frameworks.remote;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Options given as properties (for example in a URI query) and applied to objects of type T.
 */
public abstract class QueryOptions<T> {

    /**
     * @return the options a subclass knows
     */
    protected abstract QueryOption<T>[] getAvailableQueryOptions();

    /**
     * Reads the query of pURI, "k1=v1&k2=v2", each part URL-decoded (UTF-8). A key without '='
     * gets the value "".
     *
     * @return the properties, empty when there is no query
     */
    public static Properties withURI(URI pURI) {
        Properties result = new Properties();
        String query = pURI.getRawQuery();
        if (query == null) {
            return result;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            result.setProperty(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return result;
    }

    /**
     * A value an option does not accept.
     */
    public static class InvalidQueryOptions extends Exception {
        public InvalidQueryOptions(String pMessage) {
            super(pMessage);
        }
    }

    /**
     * One option: its property name, and how its value configures an object.
     */
    public abstract static class QueryOption<T> {

        protected abstract String getPropName();

        protected abstract void configure(T pObject, String pValue) throws InvalidQueryOptions;

        protected void throwInvalid(String pValue) throws InvalidQueryOptions {
            throw new InvalidQueryOptions("Invalid value [" + pValue + "] for option [" + getPropName() + "]");
        }
    }
}
