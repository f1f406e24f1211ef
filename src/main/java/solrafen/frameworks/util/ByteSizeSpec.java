package solrafen.frameworks.util;

/**
 * Human-readable byte sizes.
 */
public class ByteSizeSpec {
    private static final String[] UNITS = {"B", "KiB", "MiB", "GiB", "TiB", "PiB", "EiB"};

    /**
     * @return for example "512 B", "1.5 KiB" or "5.0 GiB"
     */
    public static String format(long pBytes) {
        if (pBytes < 1024) {
            return pBytes + " B";
        }
        int unit = (63 - Long.numberOfLeadingZeros(pBytes)) / 10;
        return String.format("%.1f %s", pBytes / (double) (1L << (unit * 10)), UNITS[unit]);
    }
}
