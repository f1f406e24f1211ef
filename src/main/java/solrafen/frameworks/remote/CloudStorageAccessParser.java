package solrafen.frameworks.remote;

import solrafen.frameworks.util.json.Json;

import java.io.IOException;
import java.net.URI;

/**
 * Reads a storage-access URI into a validated access of class T.
 * <p>
 * Form: {@code <type>://<bucket>[/<path>]?<JSON>}. The scheme is the access type (aws-s3,
 * ibm-s3, google-gcs, ibm-icos), the host the bucket, the path a location inside it, and the
 * whole query is the percent-encoded JSON of the other settings, in snake_case, for example
 * {@code {"endpoint":"127.0.0.1","credentials":{"access_key_id":"id","secret_access_key":"s"}}}.
 * No query reads as {@code {}}. Unknown JSON properties are ignored. The multi-argument URI
 * constructors do the encoding: {@code new URI("aws-s3", "bucket", "/dir", json, null)}.
 */
public class CloudStorageAccessParser<T extends CloudStorageAccess> {
    private static final Json sJson = new Json(false, false);

    private final Class<T> mClass;

    public CloudStorageAccessParser(Class<T> pClass) {
        mClass = pClass;
    }

    /**
     * @throws IOException           when the JSON does not read into T
     * @throws IllegalStateException when the access is not valid
     */
    public T parse(URI pUri) throws IOException {
        String json = pUri.getQuery();
        T result = sJson.deserialize(json == null || json.isEmpty() ? "{}" : json, mClass);
        result.takeValuesFrom(pUri);
        result.validate();
        return result;
    }
}
