package solrafen.frameworks.util.product;

/**
 * Product name and version, read from the Implementation-Title and Implementation-Version entries
 * of the manifest of the jar holding this class.
 */
public class ProductInfo {
    private final String mName;
    private final String mVersion;

    ProductInfo(String pName, String pVersion) {
        mName = pName;
        mVersion = pVersion;
    }

    /**
     * @return the product information, or null when the classes do not come from a jar whose
     *         manifest names the product
     */
    public static ProductInfo getProductInfo() {
        Package p = ProductInfo.class.getPackage();
        if (p == null || p.getImplementationTitle() == null) {
            return null;
        }
        return new ProductInfo(p.getImplementationTitle(), p.getImplementationVersion());
    }

    public String getName() {
        return mName;
    }

    /**
     * @return the leading numeric part of the version, for example "1.0.0" for "1.0.0-SNAPSHOT";
     *         "x.x.x" when there is none
     */
    public String getShortVersion() {
        String v = mVersion == null ? "" : mVersion.replaceFirst("^(\\d+(\\.\\d+)*).*$", "$1");
        return v.isEmpty() || !Character.isDigit(v.charAt(0)) ? "x.x.x" : v;
    }
}
