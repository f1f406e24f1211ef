package solrafen.frameworks.httpclient;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.RequestWrapper;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

/** Checks shared by the retry handlers of the services. */
public class HttpRetryHandler {

    /**
     * Whether the request the context executes may be sent again: it was not aborted and its
     * entity, if any, is repeatable.
     */
    @SuppressWarnings("deprecation")
    public static boolean canRetryBaseRequest(HttpContext pContext) {
        Object request = pContext.getAttribute(ExecutionContext.HTTP_REQUEST);
        if (request instanceof RequestWrapper) {
            request = ((RequestWrapper) request).getOriginal();
        }
        if (request instanceof HttpUriRequest && ((HttpUriRequest) request).isAborted()) {
            return false;
        }
        return !(request instanceof HttpEntityEnclosingRequest) || ((HttpEntityEnclosingRequest) request).getEntity() == null
                || ((HttpEntityEnclosingRequest) request).getEntity().isRepeatable();
    }
}
