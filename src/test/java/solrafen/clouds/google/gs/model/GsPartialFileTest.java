package solrafen.clouds.google.gs.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.jets3t.service.model.GSObject;
import org.junit.jupiter.api.Test;

class GsPartialFileTest {

    @Test
    void jsonRoundTripKeepsTheRecordButNotTheStorageObject() throws Exception {
        GsPartialFile p = GsPartialFile.createPartialFile(URI.create("/b/dir/my%20file"), ".partial", "seg",
                                                          100L, 30L, "t-1");
        p.setTransferUniqueId("u-1");
        p.setStorageObject(new GSObject("dir/my file.partial"));
        byte[] json = p.toJsonBytes();
        assertFalse(new String(json, StandardCharsets.UTF_8).contains("my file.partial"));

        GsPartialFile q = GsPartialFile.fromJson(json, 42L);
        assertEquals(p.getTargetPath(), q.getTargetPath());
        assertEquals(p.getPartialPath(), q.getPartialPath());
        assertEquals("seg/dir/my file-t-1-", q.getSegmentPrefix());
        assertEquals(100L, q.getFinalSize());
        assertEquals(30L, q.getPartSize());
        assertEquals("t-1", q.getTransferId());
        assertEquals("u-1", q.getTransferUniqueId());
        assertEquals(42L, q.getInitiatedDate());
        assertNull(q.getStorageObject());
    }
}
