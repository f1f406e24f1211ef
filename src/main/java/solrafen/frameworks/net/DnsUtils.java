package solrafen.frameworks.net;

import java.util.regex.Pattern;

/**
 * DNS name checks.
 */
public class DnsUtils {
    private static final Pattern LABELS = Pattern.compile(
            "[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?)*", Pattern.CASE_INSENSITIVE);

    /**
     * @return true when pName is made of valid DNS labels (RFC 1123: letters, digits and inner
     *         hyphens, 1 to 63 characters each, separated by dots, 253 characters at most), so it
     *         can stand in a host name
     */
    public static boolean isNameValidDNSLabel(String pName) {
        return pName != null && pName.length() <= 253 && LABELS.matcher(pName).matches();
    }
}
