/*
 * Checks that StorageMetaData.toMetaData writes access and modify times into object metadata and
 * keeps the user entries. fromMetaData must still read the times after every key is upper-cased,
 * and it gives null for metadata without them.
 */
package solrafen.clouds.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import solrafen.frameworks.io.StatTimes;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class StorageMetaDataTest {

    @Test
    void timeStampsSurviveAServerThatChangesTheKeyCase() {
        Map<String, Object> meta = StorageMetaData.toMetaData(new StatTimes(1000L, 2000L, null), Map.of("k", "v"));
        assertEquals("v", meta.get("k"));
        Map<String, Object> fromServer = new HashMap<>();
        // Simulates a server that returns the metadata keys in another case.
        meta.forEach((k, v) -> fromServer.put(k.toUpperCase(), v));

        StatTimes t = StorageMetaData.fromMetaData(fromServer);
        assertEquals(1000L, t.getAccessTime());
        assertEquals(2000L, t.getModifyTime());
        assertNull(t.getChangeTime());
        assertNull(StorageMetaData.fromMetaData(Map.of("k", "v")));
    }
}
