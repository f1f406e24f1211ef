package solrafen.frameworks.net;

import java.nio.charset.StandardCharsets;

/**
 * Percent-encoding of URI paths (RFC 3986): the unreserved characters stay as they are, every
 * other UTF-8 byte becomes %XX.
 */
public class UEncoding {

    /**
     * @return the path encoded, keeping its '/' separators
     */
    public static String urlEncode(String pPath) {
        return urlEncode(pPath, false);
    }

    /**
     * @param pSegment true to encode a single path segment, '/' included (as %2F)
     */
    public static String urlEncode(String pPath, boolean pSegment) {
        StringBuilder result = new StringBuilder();
        for (byte b : pPath.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || "-._~".indexOf(c) >= 0 || (c == '/' && !pSegment)) {
                result.append(c);
            } else {
                result.append(String.format("%%%02X", b & 0xff));
            }
        }
        return result.toString();
    }
}
