/*
 * Checks CloudStorageAccessParser, which binds a storage-access URI to a typed access object. The
 * scheme becomes the type, the authority the bucket and the path the path, while the query holds
 * snake_case JSON settings. Parsing also validates the result, throwing IllegalStateException with
 * a fixed message. JSON whose values cannot bind raises IOException, and unknown JSON fields are
 * ignored. toString keeps the key id but hides the secret.
 */
package solrafen.frameworks.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import solrafen.clouds.aws.s3.S3Options;
import solrafen.clouds.aws.s3.StorageAccess;
import solrafen.clouds.google.gs.GsAccess;
import solrafen.clouds.ibm.icos.IcosStorageAccess;

import java.io.IOException;
import java.net.URI;

import org.junit.jupiter.api.Test;

class CloudStorageAccessParserTest {

    private static <T extends CloudStorageAccess> T parse(Class<T> pClass, String pScheme, String pJson) throws Exception {
        // The five-argument URI constructor quotes the characters of the JSON that are illegal in
        // a query, so braces and quotes survive into the URI.
        return new CloudStorageAccessParser<>(pClass).parse(new URI(pScheme, "bkt", "/dir/f", pJson, null));
    }

    @Test
    void bindsUriAndSnakeCaseJsonAndMasksTheSecret() throws Exception {
        StorageAccess a = parse(StorageAccess.class, "aws-s3", "{\"endpoint\":\"127.0.0.1\",\"storage_class\":\"STANDARD_IA\","
                + "\"credentials\":{\"access_key_id\":\"id1\",\"secret_access_key\":\"s3cr3t\"},\"unknown\":1}");
        assertEquals("aws-s3", a.getType());
        assertEquals("bkt", a.mBucket);
        assertEquals("/dir/f", a.getPath());
        assertEquals("127.0.0.1", a.getEndpoint());
        assertEquals(S3Options.StorageClass.STANDARD_IA, a.getStorageClass());
        assertEquals("id1", a.getCredentials().getAccessKeyId());
        assertTrue(a.toString().contains("id1"));
        assertFalse(a.toString().contains("s3cr3t"));
    }

    @Test
    void validatesTheParsedAccess() {
        // Binding succeeds, but validation refuses the missing endpoint.
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> parse(StorageAccess.class, "ibm-s3",
                "{\"credentials\":{\"access_key_id\":\"id1\",\"secret_access_key\":\"s\"}}"));
        assertEquals("Null end point not allowed.", e.getMessage());
        // A null query, with no JSON at all, is also refused by validation.
        assertThrows(IllegalStateException.class, () -> parse(GsAccess.class, "aws-s3", null));
    }

    @Test
    void readsPolymorphicCredentials() throws Exception {
        IcosStorageAccess a = parse(IcosStorageAccess.class, "ibm-icos", "{\"endpoint\":\"127.0.0.1\","
                + "\"credentials\":{\"type\":\"access_key\",\"access_key_id\":\"id1\",\"secret_access_key\":\"s\"}}");
        assertTrue(a.getCredentials() instanceof IcosStorageAccess.AccessKeys);
        // For IcosStorageAccess the bucket is put in front of the path, while StorageAccess keeps
        // bucket and path apart.
        assertEquals("/bkt/dir/f", a.getPath());
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> parse(IcosStorageAccess.class, "ibm-icos",
                "{\"endpoint\":\"127.0.0.1\",\"credentials\":{\"type\":\"access_key\",\"access_key_id\":\"id1\"}}"));
        assertEquals("Secret access key must not be null or empty.", e.getMessage());
    }

    @Test
    void rejectsJsonThatDoesNotBind() {
        // GOLD is not a StorageClass constant, so binding fails with IOException before any
        // validation.
        assertThrows(IOException.class, () -> parse(StorageAccess.class, "aws-s3", "{\"storage_class\":\"GOLD\"}"));
    }
}
