/*
 * Holds one API key record with its related IAM and object-storage details, and offers equality, a
 * readable string form, copying and building. Every setter is private, so fields are set either by
 * Jackson (two setters carry explicit @JsonProperty names) or by the nested Builder, which fills
 * one instance in place and hands it out on build(). equals and hashCode both cover the same
 * eleven fields null-safely. clone gives the copy its own AccessKeys object, and copy() starts a
 * Builder from such a clone, so edits through it leave the source unchanged.
 */
package solrafen.clouds.ibm.icos.oauth;

import solrafen.clouds.ibm.icos.IcosStorageAccess;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

public class ApiKey
        implements Cloneable
{
    private String                          mName;
    private String                          mDescription;
    private Date                            mCreatedAt;
    /**
     * Both setApikey and setApiKey write this field, and toString passes it through Token.annon
     * rather than printing it directly.
     */
    private String                          mApikey;
    /**
     * clone replaces this reference with a new AccessKeys built from the same id and secret.
     */
    private IcosStorageAccess.AccessKeys    mCosS3StyleCredentials;
    private String                          mEndpoints;
    private String                          mIamApikeyDescription;
    private String                          mIamApikeyName;
    private String                          mIamRoleCrn;
    private String                          mIamServiceidCrn;
    private String                          mResourceInstanceId;

    public String getName()
    {
        return mName;
    }

    /**
     * Private like every setter here: outside code changes fields only through Builder, which is
     * nested and so may call them.
     */
    private void setName(String pName)
    {
        mName = pName;
    }

    public String getDescription()
    {
        return mDescription;
    }

    private void setDescription(String pDescription)
    {
        mDescription = pDescription;
    }

    public Date getCreatedAt()
    {
        return mCreatedAt;
    }

    /**
     * Binds the JSON key createdAt to this setter explicitly, so Jackson may use it even though it
     * is private.
     */
    @JsonProperty("createdAt")
    private void setCreatedAt(Date pCreatedAt)
    {
        mCreatedAt = pCreatedAt;
    }

    public String getApikey()
    {
        return mApikey;
    }

    private void setApikey(String pApikey)
    {
        mApikey = pApikey;
    }

    /**
     * Second writer for mApikey: it takes the JSON key apiKey (capital K), while setApikey keeps
     * the lowercase-k name that Builder uses; either one fills the same field.
     */
    @JsonProperty("apiKey")
    private void setApiKey(String pApikey)
    {
        mApikey = pApikey;
    }

    public IcosStorageAccess.AccessKeys getCosS3StyleCredentials()
    {
        return mCosS3StyleCredentials;
    }

    private void setCosS3StyleCredentials(IcosStorageAccess.AccessKeys pCosS3StyleCredentials)
    {
        mCosS3StyleCredentials = pCosS3StyleCredentials;
    }

    public String getEndpoints()
    {
        return mEndpoints;
    }

    private void setEndpoints(String pEndpoints)
    {
        mEndpoints = pEndpoints;
    }

    public String getIamApikeyDescription()
    {
        return mIamApikeyDescription;
    }

    private void setIamApikeyDescription(String pIamApikeyDescription)
    {
        mIamApikeyDescription = pIamApikeyDescription;
    }

    public String getIamApikeyName()
    {
        return mIamApikeyName;
    }

    private void setIamApikeyName(String pIamApikeyName)
    {
        mIamApikeyName = pIamApikeyName;
    }

    public String getIamRoleCrn()
    {
        return mIamRoleCrn;
    }

    private void setIamRoleCrn(String pIamRoleCrn)
    {
        mIamRoleCrn = pIamRoleCrn;
    }

    public String getIamServiceidCrn()
    {
        return mIamServiceidCrn;
    }

    private void setIamServiceidCrn(String pIamServiceidCrn)
    {
        mIamServiceidCrn = pIamServiceidCrn;
    }

    public String getResourceInstanceId()
    {
        return mResourceInstanceId;
    }

    private void setResourceInstanceId(String pResourceInstanceId)
    {
        mResourceInstanceId = pResourceInstanceId;
    }

    /**
     * Folds each field's hash into result with the 31 multiplier, nulls counting as 0; int
     * overflow simply wraps. It must use the same eleven fields as equals so that equal keys get
     * equal hashes.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Example: if mApikey hashes to 5, the running value becomes 31*1+5 = 36, and each later
        // line multiplies by 31 before adding its field's hash.
        result = prime * result + ((mApikey == null) ? 0 : mApikey.hashCode());
        result = prime * result + ((mCosS3StyleCredentials == null) ? 0 : mCosS3StyleCredentials.hashCode());
        result = prime * result + ((mCreatedAt == null) ? 0 : mCreatedAt.hashCode());
        result = prime * result + ((mDescription == null) ? 0 : mDescription.hashCode());
        result = prime * result + ((mEndpoints == null) ? 0 : mEndpoints.hashCode());
        result = prime * result + ((mIamApikeyDescription == null) ? 0 : mIamApikeyDescription.hashCode());
        result = prime * result + ((mIamApikeyName == null) ? 0 : mIamApikeyName.hashCode());
        result = prime * result + ((mIamRoleCrn == null) ? 0 : mIamRoleCrn.hashCode());
        result = prime * result + ((mIamServiceidCrn == null) ? 0 : mIamServiceidCrn.hashCode());
        result = prime * result + ((mName == null) ? 0 : mName.hashCode());
        result = prime * result + ((mResourceInstanceId == null) ? 0 : mResourceInstanceId.hashCode());
        return result;
    }

    /**
     * Requires the exact same class via getClass, so a subclass instance never equals an ApiKey.
     * After that, each field must be null on both sides or equal by its own equals.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ApiKey other = (ApiKey) obj;
        if (mApikey == null) {
            if (other.mApikey != null) {
                return false;
            }
        } else if (!mApikey.equals(other.mApikey)) {
            return false;
        }
        // Credentials compare through AccessKeys.equals, so that class decides when two key pairs
        // match.
        if (mCosS3StyleCredentials == null) {
            if (other.mCosS3StyleCredentials != null) {
                return false;
            }
        } else if (!mCosS3StyleCredentials.equals(other.mCosS3StyleCredentials)) {
            return false;
        }
        if (mCreatedAt == null) {
            if (other.mCreatedAt != null) {
                return false;
            }
        } else if (!mCreatedAt.equals(other.mCreatedAt)) {
            return false;
        }
        if (mDescription == null) {
            if (other.mDescription != null) {
                return false;
            }
        } else if (!mDescription.equals(other.mDescription)) {
            return false;
        }
        if (mEndpoints == null) {
            if (other.mEndpoints != null) {
                return false;
            }
        } else if (!mEndpoints.equals(other.mEndpoints)) {
            return false;
        }
        if (mIamApikeyDescription == null) {
            if (other.mIamApikeyDescription != null) {
                return false;
            }
        } else if (!mIamApikeyDescription.equals(other.mIamApikeyDescription)) {
            return false;
        }
        if (mIamApikeyName == null) {
            if (other.mIamApikeyName != null) {
                return false;
            }
        } else if (!mIamApikeyName.equals(other.mIamApikeyName)) {
            return false;
        }
        if (mIamRoleCrn == null) {
            if (other.mIamRoleCrn != null) {
                return false;
            }
        } else if (!mIamRoleCrn.equals(other.mIamRoleCrn)) {
            return false;
        }
        if (mIamServiceidCrn == null) {
            if (other.mIamServiceidCrn != null) {
                return false;
            }
        } else if (!mIamServiceidCrn.equals(other.mIamServiceidCrn)) {
            return false;
        }
        if (mName == null) {
            if (other.mName != null) {
                return false;
            }
        } else if (!mName.equals(other.mName)) {
            return false;
        }
        if (mResourceInstanceId == null) {
            if (other.mResourceInstanceId != null) {
                return false;
            }
        } else if (!mResourceInstanceId.equals(other.mResourceInstanceId)) {
            return false;
        }
        return true;
    }

    /**
     * Formats one attribute as name[value], or as an empty string when the value is null; e.g.
     * valueOf("name", "k1") gives name[k1]. A null field therefore leaves only its comma separator
     * in toString.
     */
    private String valueOf(String pAttribute, Object pValue)
    {
        if (pValue == null) {
            return "";
        }
        return pAttribute + "[" + pValue + "]";
    }

    @Override
    public String toString()
    {
        // Starts with apiKey and lists the eleven attributes in fixed order. The key goes through
        // Token.annon before formatting, and each other null field shows as an empty slot between
        // commas.
        return "apiKey " + valueOf("name", mName) + ", " + valueOf("description", mDescription) + ", " + valueOf("created-at", mCreatedAt)
                + ", " + valueOf("api-key", Token.annon(mApikey)) + ", " + valueOf("cos-s3-style-credentials", mCosS3StyleCredentials) + ", "
                + valueOf("endpoints", mEndpoints) + ", " + valueOf("api-key-description", mIamApikeyDescription) + ", "
                + valueOf("iam-api-key-name", mIamApikeyName) + ", " + valueOf("iam-role-crn", mIamRoleCrn) + ", "
                + valueOf("iam-serviceid-crn", mIamServiceidCrn) + ", " + valueOf("resource-instance-id", mResourceInstanceId);
    }

    /**
     * Object.clone copies every field reference, so the Strings and the Date are shared with the
     * source. Only the credentials get a new AccessKeys built from the copied id and secret, so
     * the two instances do not share that object.
     */
    @Override
    public ApiKey clone()
    {
        try {
            ApiKey result = (ApiKey) super.clone();
            if (mCosS3StyleCredentials != null) {
                result.mCosS3StyleCredentials = new IcosStorageAccess.AccessKeys(result.mCosS3StyleCredentials.getAccessKeyId(),
                        result.mCosS3StyleCredentials.getSecretAccessKey());
            }
            return result;
        } catch (CloneNotSupportedException ex) {
            // cannot happen, the class is Cloneable
            throw new IllegalStateException(ex);
        }
    }

    /**
     * The Builder wraps a clone, so its with-calls change the copy and never this instance.
     */
    public Builder copy()
    {
        return new Builder(clone());
    }

    public static Builder builder()
    {
        return new Builder();
    }

    /**
     * Fills one delegate instance in place. Each with-method calls the matching private setter and
     * returns this for chaining.
     */
    public static class Builder
    {
        /**
         * The instance being filled; build() sets this field to null.
         */
        private ApiKey mDelegate;

        private Builder()
        {
            this(new ApiKey());
        }

        private Builder(ApiKey p_Delegate)
        {
            mDelegate = p_Delegate;
        }

        /**
         * Clears the delegate before returning it, so later calls on this builder cannot reach the
         * returned instance; the builder is meant for a single build.
         */
        public ApiKey build()
        {
            final ApiKey tmp = mDelegate;
            mDelegate = null;
            return tmp;
        }

        public Builder withName(String pName)
        {
            mDelegate.setName(pName);
            return this;
        }

        public Builder withDescription(String pDescription)
        {
            mDelegate.setDescription(pDescription);
            return this;
        }

        public Builder withCreatedAt(Date pCreatedAt)
        {
            mDelegate.setCreatedAt(pCreatedAt);
            return this;
        }

        public Builder withApikey(String pApikey)
        {
            mDelegate.setApikey(pApikey);
            return this;
        }

        /**
         * Stores the given AccessKeys reference as is; a separate credentials object is made only
         * by clone.
         */
        public Builder withCosS3StyleCredentials(IcosStorageAccess.AccessKeys pCosS3StyleCredentials)
        {
            mDelegate.setCosS3StyleCredentials(pCosS3StyleCredentials);
            return this;
        }

        public Builder withEndpoints(String pEndpoints)
        {
            mDelegate.setEndpoints(pEndpoints);
            return this;
        }

        public Builder withIamApikeyDescription(String pIamApikeyDescription)
        {
            mDelegate.setIamApikeyDescription(pIamApikeyDescription);
            return this;
        }

        public Builder withIamApikeyName(String pIamApikeyName)
        {
            mDelegate.setIamApikeyName(pIamApikeyName);
            return this;
        }

        public Builder withIamRoleCrn(String pIamRoleCrn)
        {
            mDelegate.setIamRoleCrn(pIamRoleCrn);
            return this;
        }

        public Builder withIamServiceidCrn(String pIamServiceidCrn)
        {
            mDelegate.setIamServiceidCrn(pIamServiceidCrn);
            return this;
        }

        public Builder withResourceInstanceId(String pResourceInstanceId)
        {
            mDelegate.setResourceInstanceId(pResourceInstanceId);
            return this;
        }
    }
}
