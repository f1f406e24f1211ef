/*
 * Holds the fields of a token returned by an OAuth server and is built only through its nested
 * Builder. builder() starts from an empty Token, copy() starts from a clone of an existing one,
 * and each with* call writes through a private setter on that delegate until build() hands the
 * Token out and drops the builder's reference. Because the setters are private and built Tokens
 * are no longer reachable from a builder, a Token can't be changed through its own API after
 * build(). equals, hashCode and clone cover all eight fields, while toString masks the access
 * token, refresh token and cookie through annon.
 */
package solrafen.clouds.ibm.icos.oauth;

/**
 * represents a token from the ibm oauth server
 */
public class Token implements Cloneable {

    /**
     * Shallow field copy through Object.clone; every field is a String or a long, so the copy
     * shares only immutable values with the original.
     */
    @Override
    public Token clone() {
        try {
            // The class implements Cloneable, so super.clone() can't throw here; the catch exists
            // only because the exception is checked.
            return (Token) super.clone();
        } catch (CloneNotSupportedException e) {
            // may not happen
            throw new IllegalStateException();
        }
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }

    public String getTokenType() {
        return mTokenType;
    }

    public long getExpiresIn() {
        return mExpiresIn;
    }

    public String getIamCookie() {
        return mIamCookie;
    }

    public long getExpiration() {
        return mExpiration;
    }

    private void setAccessToken(String pAccessToken) {
        this.mAccessToken = pAccessToken;
    }

    private void setRefreshToken(String pRefreshToken) {
        this.mRefreshToken = pRefreshToken;
    }

    private void setTokenType(String pTokenType) {
        this.mTokenType = pTokenType;
    }

    private void setExpiresIn(long pExpiresIn) {
        this.mExpiresIn = pExpiresIn;
    }

    private void setIamCookie(String pIamCookie) {
        this.mIamCookie = pIamCookie;
    }

    private void setExpiration(long pExpiration) {
        this.mExpiration = pExpiration;
    }

    public String getUaaToken() {
        return mUaaToken;
    }

    private void setUaaToken(String pUaaToken) {
        this.mUaaToken = pUaaToken;
    }

    public String getImsToken() {
        return mImsToken;
    }

    private void setImsToken(String pImsToken) {
        this.mImsToken = pImsToken;
    }

    @Override
    public int hashCode() {
        // Mixes all eight fields in the same order equals checks them, multiplying by 31 at each
        // step; null strings add 0, so equal Tokens always get the same hash.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mAccessToken == null) ? 0 : mAccessToken.hashCode());
        // Folds the 64-bit value into an int by XOR-ing its high half onto its low half: for
        // 0x1_0000_0002 that gives 1 ^ 2 = 3 after the cast.
        result = prime * result + (int) (mExpiration ^ (mExpiration >>> 32));
        result = prime * result + (int) (mExpiresIn ^ (mExpiresIn >>> 32));
        result = prime * result + ((mIamCookie == null) ? 0 : mIamCookie.hashCode());
        result = prime * result + ((mImsToken == null) ? 0 : mImsToken.hashCode());
        result = prime * result + ((mRefreshToken == null) ? 0 : mRefreshToken.hashCode());
        result = prime * result + ((mTokenType == null) ? 0 : mTokenType.hashCode());
        result = prime * result + ((mUaaToken == null) ? 0 : mUaaToken.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class match rather than instanceof, so a subclass instance never equals a plain
        // Token even when every field matches.
        if (getClass() != obj.getClass()) {
            return false;
        }
        Token other = (Token) obj;
        // Each string field is compared null-safely: both null counts as equal, while only one
        // being null makes the Tokens unequal.
        if (mAccessToken == null) {
            if (other.mAccessToken != null) {
                return false;
            }
        } else if (!mAccessToken.equals(other.mAccessToken)) {
            return false;
        }
        if (mExpiration != other.mExpiration) {
            return false;
        }
        if (mExpiresIn != other.mExpiresIn) {
            return false;
        }
        if (mIamCookie == null) {
            if (other.mIamCookie != null) {
                return false;
            }
        } else if (!mIamCookie.equals(other.mIamCookie)) {
            return false;
        }
        if (mImsToken == null) {
            if (other.mImsToken != null) {
                return false;
            }
        } else if (!mImsToken.equals(other.mImsToken)) {
            return false;
        }
        if (mRefreshToken == null) {
            if (other.mRefreshToken != null) {
                return false;
            }
        } else if (!mRefreshToken.equals(other.mRefreshToken)) {
            return false;
        }
        if (mTokenType == null) {
            if (other.mTokenType != null) {
                return false;
            }
        } else if (!mTokenType.equals(other.mTokenType)) {
            return false;
        }
        if (mUaaToken == null) {
            if (other.mUaaToken != null) {
                return false;
            }
        } else if (!mUaaToken.equals(other.mUaaToken)) {
            return false;
        }
        return true;
    }

    /**
     * annonymyze (best effort) tokens for logging
     */
    static String annon(String pValue) {
        // Null and empty input give an empty string, and values of at most five characters are
        // replaced entirely by xxxxx so nothing of them shows.
        if (pValue != null && !pValue.isEmpty()) {
            if (pValue.length() <= 5) {
                return "xxxxx";
            }
            // Longer values keep their first five characters, e.g. "abcdefgh" becomes
            // "abcdexxxxx".
            return pValue.substring(0, 5) + "xxxxx";
        } else {
            return "";
        }
    }

    @Override
    public String toString() {
        // Token type and both long values are printed in clear, and the uaa and ims tokens are not
        // part of this text.
        return "Token  - access-token [" + annon(mAccessToken) + "], refresh-token [" + annon(mRefreshToken)
                + "], iam-cookie [" + annon(mIamCookie) + "], token-type [" + mTokenType + "], expires-in [" + mExpiresIn
                + "], expiration [" + mExpiration + "]";
    }

    /**
     * The builder works on a clone, so its with* calls change only the new Token and this one
     * stays as it was.
     */
    public Builder copy() {
        return new Builder(clone());
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * builder for immutble Token objects
     */
    public static class Builder {

        /**
         * Starts from a Token whose strings are all null and whose longs are 0.
         */
        private Builder() {
            this(new Token());
        }

        private Builder(Token pDelegate) {
            this.mDelegate = pDelegate;
        }

        /**
         * Returns the delegate and clears the builder's reference, so the builder can't alter the
         * Token afterwards; a later with* call throws NullPointerException and a second build()
         * returns null.
         */
        public Token build() {
            final Token tmp = mDelegate;
            mDelegate = null;
            return tmp;
        }

        /**
         * Each with* method calls the delegate's private setter, which the nested class may reach,
         * and returns this for chaining; calling one twice keeps the last value.
         */
        public Builder withAccessToken(String pAccessToken) {
            mDelegate.setAccessToken(pAccessToken);
            return this;
        }

        public Builder withRefreshToken(String pRefreshToken) {
            mDelegate.setRefreshToken(pRefreshToken);
            return this;
        }

        public Builder withTokenType(String pTokenType) {
            mDelegate.setTokenType(pTokenType);
            return this;
        }

        public Builder withIamCookie(String pIamCookie) {
            mDelegate.setIamCookie(pIamCookie);
            return this;
        }

        public Builder withExpiresIn(long pExpiresIn) {
            mDelegate.setExpiresIn(pExpiresIn);
            return this;
        }

        public Builder withExpiration(long pExpiration) {
            mDelegate.setExpiration(pExpiration);
            return this;
        }

        public Builder withUaaToken(String pUaaToken) {
            mDelegate.setUaaToken(pUaaToken);
            return this;
        }

        public Builder withImsToken(String pImsToken) {
            mDelegate.setImsToken(pImsToken);
            return this;
        }

        /**
         * The Token under construction, set by the constructors and null once build() has run.
         */
        private Token mDelegate;
    }

    private String mAccessToken;
    private String mRefreshToken;
    private String mTokenType;
    /**
     * mExpiresIn and mExpiration are stored exactly as given; nothing in this class derives one
     * from the other.
     */
    private long mExpiresIn;
    private String mIamCookie;
    private long mExpiration;
    private String mUaaToken;
    private String mImsToken;

}
