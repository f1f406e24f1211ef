package solrafen.frameworks.net.util;

/**
 * HTTP header helpers.
 */
public class HttpUtil {

    /**
     * @param pContentRange a Content-Range value such as "bytes 0-99/1234"
     * @return the complete length (1234), or null when it is "*" or the value does not parse
     */
    public static Long totalSizeFromContentRange(String pContentRange) {
        int slash = pContentRange == null ? -1 : pContentRange.lastIndexOf('/');
        if (slash < 0) {
            return null;
        }
        try {
            return Long.valueOf(pContentRange.substring(slash + 1).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
