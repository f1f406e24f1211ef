/*
 * Checks how UploadTransfer works out how far an upload is stored contiguously from its parts,
 * with and without a TransferSection. Here every part is 10 bytes and named after its index. Final
 * parts must also be numbered from zero without gaps.
 */
package solrafen.frameworks.transfer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class UploadTransferTest {

    private static TransferPart[] parts(int... pIndexes) {
        TransferPart[] result = new TransferPart[pIndexes.length];
        for (int i = 0; i < pIndexes.length; i++) {
            result[i] = new TransferPart(pIndexes[i], 10, "p" + pIndexes[i]);
        }
        return result;
    }

    @Test
    void resumeKeepsThePartsBeforeTheFirstGap() {
        // Parts 3, 0 and 1 with resume: 0 and 1 are contiguous from the start, so 20 bytes and
        // those two parts are kept, while part 3 after the gap at 2 is dropped.
        UploadTransfer t = new UploadTransfer(null, null, null, null, parts(3, 0, 1), true);
        assertEquals(20, t.getLowestContiguousByte());
        assertArrayEquals(parts(0, 1), t.getParts());
    }

    @Test
    void sectionCountsFromItsFirstPartUpToItsEnd() {
        TransferSection s = new TransferSection("u", 20, 20, 10);
        // The section starts at byte 20, so part 0 does not count. Parts 2 and 3 reach 40, which
        // is the section's end; with part 3 missing, the count stops at 30.
        assertEquals(40, new UploadTransfer(null, null, null, s, parts(0, 2, 3, 4), false).getLowestContiguousByte());
        assertEquals(30, new UploadTransfer(null, null, null, s, parts(0, 1, 2, 4), false).getLowestContiguousByte());
    }

    @Test
    void finalPartsMustFollowFromPartZero() {
        UploadTransfer t = new UploadTransfer(null, null, null, null, null, false);
        assertThrows(IllegalStateException.class, () -> t.setFinalMultipartParts(parts(0, 2)));
    }

    @Test
    void firstPartRankIsMinusOneUnlessChunkAligned() {
        // Offset 30 over 10-byte chunks gives rank 3. An offset of 35, or a second argument of 25,
        // gives -1.
        assertEquals(3, new TransferSection("u", 30, 30, 10).getFirstPartRank(10, 30));
        assertEquals(-1, new TransferSection("u", 35, 30, 10).getFirstPartRank(10, 30));
        assertEquals(-1, new TransferSection("u", 30, 30, 10).getFirstPartRank(10, 25));
    }
}
