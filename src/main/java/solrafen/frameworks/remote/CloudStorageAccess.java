package solrafen.frameworks.remote;

import solrafen.frameworks.util.json.Json;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.util.HashMap;
import java.util.Objects;

/**
 * Describes the access to a cloud storage location: its type, bucket and path come from the
 * access URI, the other settings from the JSON the URI carries (see CloudStorageAccessParser).
 */
public abstract class CloudStorageAccess {
    private static final ObjectMapper sPrinter = new Json(false, false).getMapper().copy()
            .setVisibility(PropertyAccessor.GETTER, Visibility.ANY)
            .setVisibility(PropertyAccessor.IS_GETTER, Visibility.ANY);

    private String mType;
    protected String mBucket;
    private String mPath;

    protected CloudStorageAccess() {
    }

    public String getType() {
        return mType;
    }

    public String getPath() {
        return mPath;
    }

    protected void setPath(String pPath) {
        mPath = pPath;
    }

    /**
     * Takes the type from the URI scheme, the bucket from its host (its authority when the name
     * is not a valid host name) and the path from its decoded path.
     */
    protected void takeValuesFrom(URI pUri) {
        mType = pUri.getScheme();
        mBucket = pUri.getHost() != null ? pUri.getHost() : pUri.getAuthority();
        mPath = pUri.getPath();
    }

    /**
     * Checks the access once parsed.
     *
     * @throws IllegalStateException naming what is wrong
     */
    protected abstract void validate() throws IllegalStateException;

    protected void illegal(String pMsg) throws IllegalStateException {
        throw new IllegalStateException(pMsg);
    }

    protected static boolean isEmpty(String pValue) {
        return pValue == null || pValue.isEmpty();
    }

    /**
     * Masks the secrets of the access written as a map (snake_case keys, nested objects as maps),
     * in place.
     *
     * @return pMap
     */
    protected HashMap<String, Object> toSafeMap(HashMap<String, Object> pMap) {
        return pMap;
    }

    /**
     * @return the access as a map, secrets masked by toSafeMap
     */
    @Override
    public String toString() {
        try {
            @SuppressWarnings("unchecked")
            HashMap<String, Object> map = sPrinter.convertValue(this, HashMap.class);
            return getClass().getSimpleName() + toSafeMap(map);
        } catch (IllegalArgumentException e) {
            return getClass().getSimpleName() + "[" + mType + "://" + mBucket + mPath + "]";
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(mType, mBucket, mPath);
    }

    @Override
    public boolean equals(Object pObj) {
        if (this == pObj) {
            return true;
        }
        if (pObj == null || getClass() != pObj.getClass()) {
            return false;
        }
        CloudStorageAccess other = (CloudStorageAccess) pObj;
        return Objects.equals(mType, other.mType) && Objects.equals(mBucket, other.mBucket) && Objects.equals(mPath, other.mPath);
    }
}
