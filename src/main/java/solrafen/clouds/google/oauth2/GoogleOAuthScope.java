package solrafen.clouds.google.oauth2;

/**
 * OAuth2 scopes of Google Cloud Storage.
 */
public enum GoogleOAuthScope
{
    READ_ONLY("https://www.googleapis.com/auth/devstorage.read_only"),
    READ_WRITE("https://www.googleapis.com/auth/devstorage.read_write"),
    FULL_CONTROL("https://www.googleapis.com/auth/devstorage.full_control");

    private final String mUrl;

    GoogleOAuthScope(String pUrl)
    {
        mUrl = pUrl;
    }

    /**
     * Scope URLs from a list separated by commas or blanks. An entry is a scope URL or a name of this enum in any
     * case, with '-' or '_' (an unknown name throws IllegalArgumentException). Null or blank gives FULL_CONTROL.
     */
    public static String[] parseProperty(String pProp)
    {
        if (pProp == null || pProp.isBlank())
            return new String[] { FULL_CONTROL.mUrl };
        final String[] scopes = pProp.trim().split("[,\\s]+");
        for (int i = 0; i < scopes.length; i++)
            if (!scopes[i].contains("/"))
                scopes[i] = valueOf(scopes[i].toUpperCase().replace('-', '_')).mUrl;
        return scopes;
    }
}
