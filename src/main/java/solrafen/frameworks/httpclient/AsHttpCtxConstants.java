package solrafen.frameworks.httpclient;

/** Names of the HttpContext attributes that the clients of {@link HttpClientFactory} set. */
public interface AsHttpCtxConstants {
    /** Long, ms: when the first execution of the request began. */
    String CTX_START_TIME = "x-asp-start-time";
    /** Long, ms: when the last execution ended. */
    String CTX_END_TIME = "x-asp-end-time";
    /** Integer: status code of the last response. */
    String CTX_HTTP_STATUS = "x-asp-http-status";
    /** StatusLine of the last response. */
    String CTX_HTTP_STATUS_LINE = "x-asp-http-status-line";
    /** Long: bytes transferred, set by the caller once the transfer finished. */
    String CTX_SIZE = "x-asp-size";
    /** String: address of the server the connection went to. */
    String CTX_REMOTE_ADDRESS = "x-asp-remote-address";
}
