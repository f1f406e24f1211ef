/*
 * Decides whether an S3 object in the GLACIER storage class currently has a usable restored copy.
 * isRestored reads the object's restore metadata and hands it to the nested XRestore parser. That
 * parser splits the value into header elements with the Apache HTTP header-value parser and
 * records the ongoing-request flag and the expiry date. The object counts as restored only when no
 * restore is in progress and the expiry lies in the future.
 */
package solrafen.clouds.aws.s3.model;

import java.text.ParseException;
import java.util.Date;

import org.apache.http.HeaderElement;
import org.apache.http.message.BasicHeaderValueParser;
import org.jets3t.service.model.StorageObject;
import org.jets3t.service.utils.ServiceUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GlacierUtils {

    private static final Logger sLog = LoggerFactory.getLogger(GlacierUtils.class);

    private static final String GLACIER_STORAGE_CLASS = "GLACIER";
    private static final String ONGOING_REQUEST = "ongoing-request";
    private static final String EXPIRY_DATE = "expiry-date";

    public static boolean hasGlacierStorageClass(StorageObject pObject) {
        if (pObject == null) { return false; }
        return GLACIER_STORAGE_CLASS.equals(pObject.getStorageClass());
    }

    /**
     * Returns false for a null or non-Glacier object, missing restore metadata, a parse failure
     * (logged as a warning), an ongoing restore or an absent expiry date. Otherwise it compares
     * the expiry with the current time, so an expiry that has already passed also gives false.
     */
    public static boolean isRestored(StorageObject pObject) {
        if (!hasGlacierStorageClass(pObject)) { return false; }
        String hValue = (String) pObject.getMetadata("restore");
        if (hValue == null) { return false; }
        XRestore xrestore = null;
        try {
            xrestore = new XRestore(hValue);
        }
        catch (Exception e) {
            sLog.warn("Error parsing 'x-amz-restore' header: "
                + hValue + "for object: " + pObject + ". Error: " + e);
            return false;
        }
        if (xrestore.isOnGoingRequest() || xrestore.getExpiryDate() == null) { return false; }
        return (new Date().compareTo(xrestore.getExpiryDate()) < 0);
    }

    static class XRestore {
        private boolean mIsOnGoingRequest;
        private Date     mExpiryDate;

        XRestore(final String pHeaderValue) {
            parse(pHeaderValue);
        }

        private void parse(final String pHeaderValue) {
            // A value without the ongoing-request token is left unparsed, keeping the defaults
            // false and null, and isRestored treats that as not restored.
            final int pos = pHeaderValue.indexOf(ONGOING_REQUEST);
            // Header elements expected: ongoing-request="...", expiry-date="..."
            if (pos < 0) { return; }
            final HeaderElement[] hvs = BasicHeaderValueParser.parseElements(pHeaderValue, null);
            for (final HeaderElement hv : hvs) {
                if (ONGOING_REQUEST.equals(hv.getName())) {
                    this.mIsOnGoingRequest = Boolean.parseBoolean(hv.getValue());
                }
                else if (EXPIRY_DATE.equals(hv.getName())) {
                    final String dateVal = hv.getValue();
                    // RFC 822 is tried first, then ISO 8601; if both fail, the expiry stays null
                    // and only a warning is logged, which makes isRestored return false.
                    try {
                        this.mExpiryDate = ServiceUtils.parseRfc822Date(dateVal);
                    }
                    catch (final ParseException pe) {
                        try {
                            this.mExpiryDate = ServiceUtils.parseIso8601Date(dateVal);
                        }
                        catch (final ParseException pe2) {
                            if (sLog.isWarnEnabled()) {
                                sLog.warn(
                                    "Date string is not RFC 822 compliant for metadata field "
                                        + pHeaderValue, pe);
                            }
                        }
                    }
                }
            }
        }

        boolean isOnGoingRequest() {
            return this.mIsOnGoingRequest;
        }

        Date getExpiryDate() {
            return this.mExpiryDate;
        }
    }
}
