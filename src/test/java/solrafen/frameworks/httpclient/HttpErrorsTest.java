/*
 * Checks HttpErrors.hasRecoverableCause. A socket timeout wrapped in a jets3t ServiceException
 * counts as recoverable; a plain IOException does not, and neither does a timeout that sits
 * beneath a TruncatedPartException.
 */
package solrafen.frameworks.httpclient;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import solrafen.frameworks.io.gathering.TruncatedPartException;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.jets3t.service.ServiceException;
import org.junit.jupiter.api.Test;

class HttpErrorsTest {

    @Test
    void networkFailureAnywhereInTheChainIsRecoverable() {
        assertTrue(HttpErrors.hasRecoverableCause(new ServiceException("x", new SocketTimeoutException("Read timed out"))));
    }

    @Test
    void truncatedPartOrOtherIoErrorIsNot() {
        assertFalse(HttpErrors.hasRecoverableCause(new ServiceException("x", new IOException("Job context has been aborted"))));
        IOException truncated = new TruncatedPartException();
        // Although the timeout is still in the cause chain, the truncated part in front of it
        // makes the whole error unrecoverable.
        truncated.initCause(new SocketTimeoutException());
        assertFalse(HttpErrors.hasRecoverableCause(new ServiceException("x", truncated)));
    }
}
