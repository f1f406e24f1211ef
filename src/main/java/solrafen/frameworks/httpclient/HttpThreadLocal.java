package solrafen.frameworks.httpclient;

import solrafen.frameworks.httpclient.tx.TxListener;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

/** Holds the {@link HttpLocalContext} of each thread's last request. */
public class HttpThreadLocal {

    private static final ThreadLocal<HttpLocalContext> sCurrent = new ThreadLocal<HttpLocalContext>();
    /** Contexts not yet reported to their listener. */
    private static final Set<HttpLocalContext> sOpen = ConcurrentHashMap.newKeySet();

    /** The context of this thread's last request, or null. */
    public static HttpLocalContext get() {
        return sCurrent.get();
    }

    /**
     * Makes the request this thread's current one. An execution within the current context reuses
     * it; otherwise the current one is disposed first.
     */
    static HttpLocalContext begin(HttpUriRequest pRequest, HttpContext pContext, TxListener pListener) {
        HttpLocalContext result = sCurrent.get();
        if (result != null && result.getHttpContext() == pContext) {
            result.restart(pRequest);
            return result;
        }
        if (result != null) {
            end(result);
        }
        result = new HttpLocalContext(pRequest, pContext, pListener);
        sCurrent.set(result);
        if (pListener != null) {
            sOpen.add(result);
        }
        return result;
    }

    private static void end(HttpLocalContext pContext) {
        sOpen.remove(pContext);
        pContext.dispose();
    }

    /** Disposes the open contexts of every thread that report to the listener. */
    public static void endAll(TxListener pListener) {
        for (HttpLocalContext c : sOpen) {
            if (c.mListener == pListener) {
                end(c);
            }
        }
    }
}
