package solrafen.frameworks.remote;

/**
 * Gives the access id and secret key used to sign requests. Implementations may renew them, so
 * callers ask on each use.
 */
public interface IdAndKeyAuthProvider {

    String getAccessId();

    String getSecretKey();

    /**
     * Fixed id and key; either may be null.
     */
    class BasicS3AuthProvider implements IdAndKeyAuthProvider {
        private final String mAccessId;
        private final String mSecretKey;

        public BasicS3AuthProvider(String pAccessId, String pSecretKey) {
            mAccessId = pAccessId;
            mSecretKey = pSecretKey;
        }

        public String getAccessId() {
            return mAccessId;
        }

        public String getSecretKey() {
            return mSecretKey;
        }
    }
}
