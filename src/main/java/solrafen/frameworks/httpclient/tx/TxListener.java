package solrafen.frameworks.httpclient.tx;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

/** Hears of the requests of an HttpClientFactory client once each is over. */
public interface TxListener {

    void requestCompleted(HttpContext pContext, HttpUriRequest pRequest, HttpResponse pResponse);

    void requestFailed(HttpContext pContext, HttpUriRequest pRequest, Exception pError);

    /** Reports the requests still pending; may be called more than once. */
    void shutDown();
}
