package solrafen.frameworks.httpclient;

import solrafen.frameworks.io.gathering.TruncatedPartException;

import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.ConnectionClosedException;
import org.apache.http.NoHttpResponseException;
import org.apache.http.conn.ConnectTimeoutException;

/** Classification of HTTP errors. */
public class HttpErrors {

    /**
     * Whether the error or one of its causes is a transient network failure: a socket or connect
     * timeout, a reset, refused or closed connection, no or a cut response, or a slow stream.
     * A truncated part in the chain is never recoverable.
     */
    public static boolean hasRecoverableCause(Throwable pError) {
        for (Throwable t = pError; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (t instanceof TruncatedPartException) {
                return false;
            }
            if (t instanceof SocketTimeoutException || t instanceof ConnectTimeoutException || t instanceof SocketException
                    || t instanceof NoHttpResponseException || t instanceof ConnectionClosedException
                    || t instanceof SlowStreamException) {
                return true;
            }
        }
        return false;
    }
}
